/*
 * Holds the list of rule action configurations for procedure calls on a rule, read from and
 * written to XML as an element list. The list constructor checks each action's type only when Java
 * assertions are enabled, then copies the collection, so later changes to the caller's collection
 * do not reach this component.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.RuleActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.ElementList;

public class ProcedureCallActionsComponent extends Component
{
	@ElementList
	private List<RuleActionConfiguration> actions;
	
	/**
	 * Starting with an empty list lets isEmpty and getLowestSeverity run before any action is
	 * added.
	 */
	public ProcedureCallActionsComponent()
	{
		actions = new ArrayList<RuleActionConfiguration>();
	}
	
	/**
	 * Creates the component from the given Rule Actions.
	 * 
	 * @param pActions The Rule Actions to store in this component. This list must contain Procedure Call actions, or an assertion 
	 * error will be generated.
	 */
	public ProcedureCallActionsComponent(Collection<RuleActionConfiguration> pActions)
	{
		for (RuleActionConfiguration c: pActions)
		{
			assert c.getRuleActionType() == RuleActionType.PROCEDURE_CALL :
				"Can only add Procedure Call Action to ProcedureCallActionsComponent";
		}
		actions = new ArrayList<RuleActionConfiguration>(pActions);
	}
	
	@Override
	public ComponentType getComponentType()
	{
		return ComponentType.RULE_PROCEDURE_CALL_ACTIONS;
	}

	public List<RuleActionConfiguration> getActions()
	{
		return Collections.unmodifiableList(actions);
	}

	/**
	 * Keeps the smallest of the actions' lowest severities by compareTo, and returns null when
	 * there are no actions.
	 */
	public Severity getLowestSeverity()
	{
		Severity lLowestSeverityOverall = null;
		for (RuleActionConfiguration ac: actions)
		{
			Severity lLowestSeverityFromAction = ac.getLowestSeverity();
			if (lLowestSeverityOverall == null || lLowestSeverityFromAction.compareTo(lLowestSeverityOverall) < 0)
			{
				lLowestSeverityOverall = lLowestSeverityFromAction;
			}
		}
		return lLowestSeverityOverall;
	}

	@Override
	protected boolean isContentSameImpl(Component obj)
	{
		// The cast assumes obj is a ProcedureCallActionsComponent; any other Component type throws
		// ClassCastException.
		ProcedureCallActionsComponent other = (ProcedureCallActionsComponent) obj;
		if(actions == null)
		{
			if(other.actions != null)
			{
				return false;
			}
		}
		else
		{
			if(other.actions == null)
			{
				return false;
			}
			if(actions.size() != other.actions.size())
			{
				return false;
			}
			// Each action is paired with the other list's element at its own indexOf position, so
			// both lists must hold equivalent actions in the same order.
			for (RuleActionConfiguration action : actions)
			{
				//assumes order of actions is the same for both lists
				RuleActionConfiguration otherAction = other.actions.get(actions.indexOf(action));
				if(!action.isContentSameImpl(otherAction))
				{
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public boolean isEmpty()
	{
		return actions.isEmpty();
	}

}
