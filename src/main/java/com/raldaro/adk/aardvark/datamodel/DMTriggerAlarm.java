package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.configuration.component.RelationshipType;
import com.raldaro.adk.configuration.component.TriggerAlarmConfiguration;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.util.ObjectUtil;

/**
 * Editable model of a trigger alarm action. All four fields start null until set or loaded, so a
 * fresh instance fails validation.
 */
public class DMTriggerAlarm extends DMObject
{
	private DefinitionPath rulePath;
	private RelationshipType relationshipType;
	private Severity severity;
	private ExecuteMode executeMode;

	/**
	 * Construct a <code>DMTriggerAlarm</code>
	 */
	public DMTriggerAlarm()
	{
	}

	/**
	 * Construct a <code>DMTriggerAlarm</code>
	 * @param pConfiguration a <code>TriggerAlarmConfiguration</code> from which to initialise this object
	 */
	public DMTriggerAlarm(TriggerAlarmConfiguration pConfiguration)
	{
		// pConfiguration must not be null.
		rulePath = pConfiguration.getRulePath();
		relationshipType = pConfiguration.getRelationshipType();
		severity = pConfiguration.getSeverity();
		executeMode = pConfiguration.getExecuteMode();
	}

	/**
	 * Save this to a <code>TriggerAlarmConfiguration</code>
	 * @return the updated <code>TriggerAlarmConfiguration</code>
	 */
	public TriggerAlarmConfiguration save()
	{		
		return new TriggerAlarmConfiguration(rulePath, relationshipType, severity, executeMode);
	}

	/**
	 * Get the Rule path that this trigger alarm will cause to be run
	 * @return rulePath
	 */
	public DefinitionPath getRulePath()
	{
		return rulePath;
	}

	/**
	 * Set the Rule path that this trigger alarm will cause to be run
	 * @param rulePath the Rule path
	 */
	public void setRulePath(DefinitionPath rulePath)
	{
		this.rulePath = rulePath;
	}

	/**
	 * Get the {@link RelationshipType} to use when deciding which related alarms to trigger
	 * @return relationshipType
	 */
	public RelationshipType getRelationshipType()
	{
		return relationshipType;
	}

	/**
	 * Set the {@link RelationshipType} to use when deciding which related alarms to trigger
	 * @param relationshipType 
	 */
	public void setRelationshipType(RelationshipType relationshipType)
	{
		this.relationshipType = relationshipType;
	}

	/**
	 * Get the alarm severity to set the triggered alarm to
	 * @return value
	 */
	public Severity getSeverity()
	{
		return severity;
	}

	/**
	 * Set the alarm severity to set the triggered alarm to
	 * @param value
	 */
	public void setSeverity(Severity value)
	{
		severity = value;
	}

	/**
	 * Get the execute mode
	 * @return executeMode
	 */
	public ExecuteMode getExecuteMode()
	{
		return executeMode;
	}

	/**
	 * Set the execute mode
	 * @param executeMode
	 */
	public void setExecuteMode(ExecuteMode executeMode)
	{
		this.executeMode = executeMode;
	}

	/**
	 * Copy this <code>DMTriggerAlarm</code>
	 */
	@Override public DMObject copy() throws DataModelException
	{
		DMTriggerAlarm copy = new DMTriggerAlarm();
		// Shallow copy: the copy shares the same DefinitionPath instance as this object.
		copy.rulePath = rulePath;
		copy.relationshipType = relationshipType;
		copy.severity = severity;
		copy.executeMode = executeMode;
		return copy;
	}

	@Override protected void doValidate() throws ValidationException
	{
		// Checks run in field order, so only the first missing field is reported.
		if (rulePath == null)
		{
			throw new ValidationException(this, "Trigger alarm: rule definition path must be specified");
		}
		if (relationshipType == null)
		{
			throw new ValidationException(this, "Trigger alarm: relationship type must be specified");
		}
		if (severity == null)
		{
			throw new ValidationException(this, "Trigger alarm: severity must be specified");
		}
		if (executeMode == null)
		{
			throw new ValidationException(this, "Trigger alarm: execution mode must be specified");
		}
	}

	/**
	 * Compares all elements of this <code>DMTriggerAlarm</code>, except the Execute Mode, with another DM object
	 */
	public boolean equalsIgnoringExecuteMode(DMTriggerAlarm other)
	{
		if (other == null)
		{
			return false;
		}
		if (other == this)
		{
			return true;
		}
		// Enums are compared by identity. rulePath goes through ObjectUtil.equal, so two null
		// paths are treated as equal here.
		return ObjectUtil.equal(rulePath, other.rulePath) && relationshipType == other.relationshipType && severity == other.severity;
	}

}
