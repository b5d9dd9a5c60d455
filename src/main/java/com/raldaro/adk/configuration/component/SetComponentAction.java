package com.raldaro.adk.configuration.component;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.Definition;

/**
 * Describes a simple update of the content of a {@link Component} in a definition.
 */
public class SetComponentAction implements ChangeComponentAction
{
	/**
	 * The component whose content is applied to each definition this action updates.
	 */
	private Component component;


	/**
	 * Creates a new instance of this class
	 *
	 * @param component New {@link Component} value with the wanted content.
	 */
	public SetComponentAction(Component component)
	{
		// Checked only when assertions are enabled. Without them, a null surfaces later in
		// getComponentType or toString.
		assert component != null : "Component is a mandatory parameter";
		this.component = component;
	}

	/**
	 * Updates the given definition with content of the new component.
	 *
	 * @param definition Definition to be updated
	 *
	 * @throws ADKException If the component cannot be updated with the new component content.
	 */
	public void updateDefinition(final Definition definition) throws ADKException
	{
		// The same component instance is handed to every definition passed to this method.
		definition.setComponentWithoutPropagating(this.component);
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "(" + this.component + ")";
	}

	public TestAccessor getTestAccessor()
	{
		return new TestAccessor();
	}

	public class TestAccessor
	{
		public Component getComponent()
		{
			return SetComponentAction.this.component;
		}
	}

	public ComponentType getComponentType()
	{
		// The action's type is that of the held component.
		return this.component.getComponentType();
	}


}
