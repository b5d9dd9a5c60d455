/*
 * Component holding one required enabled flag and reporting the SSR component type; toString
 * appends the flag to the parent text.
 */
package com.raldaro.adk.configuration.component;

import org.simpleframework.xml.Attribute;

public class LongTermHistoryComponent extends Component
{
	public static final String DEFAULT = "DEFAULT";
	@Attribute
	private boolean enabled;
	
	public LongTermHistoryComponent()
	{
	}

	public LongTermHistoryComponent(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	@Override
	public ComponentType getComponentType()
	{
		return ComponentType.SSR;
	}

	/**
	 * Casts without a type check, so callers must pass a LongTermHistoryComponent; only the
	 * enabled flag is compared.
	 */
	@Override
	protected boolean isContentSameImpl(Component other)
	{
		return enabled == ((LongTermHistoryComponent)other).enabled;
	}
	
	@Override
	public String toString()
	{
		return super.toString() + "(enabled=" + enabled + ")";
	}
}
