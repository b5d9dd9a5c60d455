/*
 * Carries the settings of a trigger alarm rule for a triggerAlarm element. The rule's
 * DefinitionPath is a child element, and the relationship type, severity and execute mode are
 * attributes, all required by Simple XML. Values are set once, by the constructor or by
 * deserialization, and are only read after that. equals and hashCode cover the same four fields.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 *  An instance of this class represents the configuration data associated with a trigger alarm rule.
 */
@Root(name="triggerAlarm")
public class TriggerAlarmConfiguration {
    @Element private DefinitionPath rulePath;
    @Attribute private RelationshipType relationshipType;
    @Attribute private Severity severity;
    @Attribute private ExecuteMode executeMode;

    /**
     * Empty constructor for Simple XML to instantiate before setting the annotated fields.
     */
    public TriggerAlarmConfiguration() { }

    public TriggerAlarmConfiguration(DefinitionPath rulePath, RelationshipType relationshipType, Severity severity, ExecuteMode executeMode) {
        this.rulePath = rulePath;
        this.relationshipType = relationshipType;
        this.severity = severity;
        this.executeMode = executeMode;
    }

    public DefinitionPath getRulePath() {
        return rulePath;
    }

    public RelationshipType getRelationshipType() {
        return relationshipType;
    }

    public Severity getSeverity() {
        return severity;
    }

    public ExecuteMode getExecuteMode() {
        return executeMode;
    }


    @Override
    public String toString() {
        return getClass().getSimpleName() + "["
                + rulePath + ", " + relationshipType + ", "
                + severity + ", " + executeMode + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((relationshipType == null) ? 0 : relationshipType.hashCode());
        result = prime * result + ((rulePath == null) ? 0 : rulePath.hashCode());
        result = prime * result + ((severity == null) ? 0 : severity.hashCode());
        result = prime * result + ((executeMode == null) ? 0 : executeMode.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TriggerAlarmConfiguration other = (TriggerAlarmConfiguration) obj;
        // The three attribute fields are compared with !=, so they match only when both refer to
        // the same instance or both are null.
        if (relationshipType != other.relationshipType)
            return false;
        if (severity != other.severity)
            return false;
        if (executeMode != other.executeMode)
            return false;
        // Same reference, including both null, means equal; otherwise a null rulePath here fails
        // and DefinitionPath.equals decides.
        if (rulePath == other.rulePath)
            return true;
        return rulePath != null && rulePath.equals(other.rulePath);
    }

}
