/*
 * Enabled flag for a rule that reuses MEEnabledComponent's state and reports its type as
 * RULE_ENABLED; it can be removed when isSameAsHigher, inherited from MEEnabledComponent, holds.
 */
package com.raldaro.adk.configuration.component;

/**
 * RuleEnabledComponent
 *
 */
public class RuleEnabledComponent extends MEEnabledComponent {

    public RuleEnabledComponent(){
        // for serialization
    }
    
    public RuleEnabledComponent(boolean enabled) {
        super(enabled);
    }
    
    @Override
    public ComponentType getComponentType() {
        return ComponentType.RULE_ENABLED;
    }

    @Override
    public boolean isRemovable() {
        return isSameAsHigher();
    }
    
}
