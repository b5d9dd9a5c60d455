/*
 * Reuses IgnoredComponent's ignored flag, given through its constructor, but reports the
 * RULE_IGNORED component type.
 */
package com.raldaro.adk.configuration.component;

public class RuleIgnoredComponent extends IgnoredComponent
{
	public RuleIgnoredComponent()
	{}

	public RuleIgnoredComponent(boolean ignored)
	{
		super(ignored);
	}

	@Override
	public ComponentType getComponentType()
	{
		return ComponentType.RULE_IGNORED;
	}


}
