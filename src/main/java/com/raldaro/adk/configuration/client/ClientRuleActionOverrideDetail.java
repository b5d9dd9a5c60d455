package com.raldaro.adk.configuration.client;

import com.raldaro.adk.configuration.component.RuleProcedureCallOverrideComponent;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Diagnostics element from Rule that is xml serialized to client
 * ClientRuleActionOverrideDetail representation is based on override rather than ruleProcedure reference
 */
@Root(name = "diagnostics")
public class ClientRuleActionOverrideDetail {

    /**
     * Both constructors overwrite this starting value, so it never reaches the XML unchanged.
     */
    @Attribute(name = "disabled", required = false)
    private boolean disabled = true;

    //disabled taken from the override component
    public ClientRuleActionOverrideDetail(RuleProcedureCallOverrideComponent ruleProcedureCallOverrides)
    {
        // The override component must not be null.
        disabled = ruleProcedureCallOverrides.isDisabled();
    }

    //disabled=false
    public ClientRuleActionOverrideDetail() {
        // Default diagnostics for rules that have no explicit override.
        disabled = false;
    }
}
