/*
 * Holds one boolean flag, read from a required XML attribute by the Simple framework, and presents
 * it as the ME_ENABLED component of a definition. The static isEnabled looks that component up on
 * a Definition, so callers need not handle a missing component themselves. Content comparison and
 * toString both depend on the flag alone.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.configuration.definition.Definition;

import org.simpleframework.xml.Attribute;

 /**
 * <p>MEEnabledComponent class.</p>
 *
 */
public class MEEnabledComponent extends Component {
    @Attribute
    private boolean enabled = false;
    
    /**
     * <p>Constructor for MEEnabledComponent.</p>
     */
    public MEEnabledComponent() {
    }
    
    /**
     * <p>Constructor for MEEnabledComponent.</p>
     *
     * @param enabled a boolean.
     */
    public MEEnabledComponent(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * <p>isEnabled.</p>
     *
     * @return a boolean.
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /** {@inheritDoc} */
    @Override
    public ComponentType getComponentType() {
        return ComponentType.ME_ENABLED;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isContentSameImpl(Component other) {
        // Only the flag is compared; the cast expects the caller to pass a component of this same
        // class.
        return enabled == ((MEEnabledComponent) other).enabled;
    }

    /**
     * <p>isEnabled.</p>
     *
     * @param pDefinition a
     * {@link com.raldaro.adk.configuration.definition.Definition} object.
     * @return a boolean.
     */
    public static boolean isEnabled(Definition pDefinition) {
        // If the definition has no ME_ENABLED component, getComponent's null passes through the
        // cast unchanged.
        MEEnabledComponent lMEEnabledComponent = (MEEnabledComponent) pDefinition.getComponent(ComponentType.ME_ENABLED);
        // A missing component counts as disabled, the same as an explicit false.
        return lMEEnabledComponent != null && lMEEnabledComponent.isEnabled();
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return super.toString() + "=" + this.enabled;
    }
}
