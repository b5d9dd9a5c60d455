/*
 * Holds one required boolean, stored as an XML attribute through Simple XML, that says whether a
 * rule needs acknowledgement. Content equality compares only that flag, the component never
 * reports itself empty, and whether it may be removed depends on the owning definition's component
 * of the same type higher in its hierarchy.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.configuration.definition.PersistentDefinition;

import org.simpleframework.xml.Attribute;

/**
 * 
 * RuleAcknowledgementComponent
 *
 */
public class RuleAcknowledgementComponent extends Component 
{
    @Attribute(required=true)
    private boolean requiringAcknowledgement;

    public RuleAcknowledgementComponent()
    {
        // for serialisation
    }
    
    public RuleAcknowledgementComponent(boolean pRequiringAcknowledgement)
    {
		super();
        requiringAcknowledgement = pRequiringAcknowledgement;
	}

    @Override
	public ComponentType getComponentType()
    {
        return ComponentType.RULE_ACKNOWLEDGEMENT;
    }

    /**
     * @return Returns the requiringAcknowledgement.
     */
    public boolean isRequiringAcknowledgement()
    {
        return requiringAcknowledgement;
    }

    @Override
    protected boolean isContentSameImpl(Component other) 
    {
        // The cast throws ClassCastException if other is not a RuleAcknowledgementComponent.
        RuleAcknowledgementComponent otherRAC = (RuleAcknowledgementComponent)other;
        return requiringAcknowledgement == otherRAC.requiringAcknowledgement;
    }

    @Override
    public boolean isEmpty()
    {
        return false;
    }

    @Override
    public boolean isRemovable()
    {
    	// The owner must be a PersistentDefinition or this cast throws. With nothing above, a
    	// false flag may be dropped and a true one must stay; with a component above, this one may
    	// be dropped only when it repeats that component's content.
    	Component higherComp = ((PersistentDefinition) getOwner()).findComponentHigherInHierarchy(getComponentType());
    	
    	if(higherComp == null)
    		return !requiringAcknowledgement;
    	else 
    		return higherComp.isContentSame(this);
    	
    }

	@Override
	public String toString()
	{
		return "RuleAcknowledgementComponent("+requiringAcknowledgement+")";
	}
}
