/*
 * Base for components that carry a required ignored flag in XML; subclasses supply the component
 * type.
 */
package com.raldaro.adk.configuration.component;

import org.simpleframework.xml.Attribute;

public abstract class IgnoredComponent extends Component
{
	@Attribute
	private boolean ignored;

	public IgnoredComponent()
	{

	}

	public IgnoredComponent(boolean pIsIgnored)
	{
		ignored = pIsIgnored;
	}

	@Override
	public abstract ComponentType getComponentType();

	public boolean isIgnored()
	{
		return ignored;
	}

	/**
	 * The other component must be this class or a subclass of it, and then only the ignored flags
	 * are compared.
	 */
	@Override
	protected boolean isContentSameImpl(Component other)
	{
		if (this == other)
		{
			return true;
		}
		if (other == null)
		{
			return false;
		}

		if (!getClass().isAssignableFrom(other.getClass()))
		{
			return false;
		}
		IgnoredComponent otherIgnored = (IgnoredComponent)other;

		if (ignored != otherIgnored.ignored)
		{
			return false;
		}
		return true;
	}

}
