/*
 * Carries a rule's boolean expression as a required XML attribute; two components have the same
 * content when Strings.isSame holds for their expressions.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.util.Strings;

import org.simpleframework.xml.Attribute;

/**
 * 
 * RuleBooleanContentComponent
 *
 */
public class RuleBooleanContentComponent extends Component 
{
	@Attribute
	private String booleanExpression;

	public RuleBooleanContentComponent()
	{
		// for serialization
	}
	
	public RuleBooleanContentComponent(String pBooleanExpression)
	{
		booleanExpression = pBooleanExpression;
	}
	
	public String getBooleanExpression()
	{
		return booleanExpression;
	}
	
    @Override
    public ComponentType getComponentType()
    {
        return ComponentType.RULE_BOOLEAN_CONTENT;
    }

	@Override
	protected boolean isContentSameImpl(Component other)
	{
		// The cast throws ClassCastException if other is a different component class.
		RuleBooleanContentComponent rBCC = (RuleBooleanContentComponent)other;
		return Strings.isSame(booleanExpression, rBCC.booleanExpression);
	}


}
