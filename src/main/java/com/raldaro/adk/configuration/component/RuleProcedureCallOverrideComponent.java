package com.raldaro.adk.configuration.component;

import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.util.xml.EnhancedElement;

import org.simpleframework.xml.Attribute;

/**
 * Carries a single disabled flag, which stays false when the attribute is absent from the XML.
 */
public class RuleProcedureCallOverrideComponent extends Component
{
    /*
     * Note - the attribute is optional in the XML, because disabled defaults to false.
     */

    @Attribute(required = false)
    private boolean disabled = false;


    public RuleProcedureCallOverrideComponent()
    {
    }

    public RuleProcedureCallOverrideComponent(boolean pDisabled)
    {
        this.disabled = pDisabled;
    }


    public RuleProcedureCallOverrideComponent(EnhancedElement diagnosticsElement)
    {
        this.disabled = diagnosticsElement.getBooleanAttribute("disabled");
    }



    /**
     * @return the component type for this component
     */
    public ComponentType getComponentType()
    {
        return ComponentType.RULE_PROCEDURE_CALL_OVERRIDE;
    }

    @Override
    protected boolean isContentSameImpl(Component obj)
    {
        // Only the disabled flag decides sameness. A null or a component of another class counts
        // as different.
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (!(obj instanceof RuleProcedureCallOverrideComponent))
        {
            return false;
        }
        RuleProcedureCallOverrideComponent other = (RuleProcedureCallOverrideComponent) obj;
        if (this.disabled != other.disabled)
        {
            return false;
        }
        return true;
    }



    public boolean isDisabled()
    {
        return this.disabled;
    }


    /**
     * The component is removable if it matches the component higher in the hierarchy,
     * or if there is none and this component does not disable anything.
     */
    @Override
    public boolean isRemovable()
    {
        // The owner must be a PersistentDefinition; any other owner type fails this cast.
        Component higherComp = ((PersistentDefinition) this.getOwner()).findComponentHigherInHierarchy(this.getComponentType());
        if (higherComp == null) // there is no higher component.
            return !this.disabled; // If there is no higher component we don't need it, unless it is disabling something.
        // Otherwise it is kept only while its flag differs from the nearest ancestor's.
        return higherComp.isContentSame(this);
    }


    @Override
    public String toString()
    {
        return super.toString() + (this.disabled ? "[disabled]" : "[enabled]");
    }

}
