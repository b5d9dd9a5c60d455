/*
 * Holds a rule's ordered list of action configurations, persisted as a Simple XML element list,
 * and builds that list from a JDOM rule element. getActionsFromRuleXML reads each "action" child:
 * name and type are mandatory, the execute mode falls back to the rule's defaultExecuteMode
 * attribute, severities and arguments come from optional child lists, and the type decides which
 * configuration subclass is built. Content comparison walks both lists pairwise. A test accessor
 * can append actions straight to the backing list.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.configuration.MessageHandlerImpl;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.runtime.rule.action.RuleActionType;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.xml.XMLHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;
import org.simpleframework.xml.ElementList;

/**
 * 
 * RuleActionsComponent
 *
 * This component is used to contain a List of all actions which are associated with a rule.
 * 
 * @see RuleActionConfiguration
 */
public class RuleActionsComponent extends Component 
{
    /**
     * Starts as an empty list, so a component made by the serialisation constructor reports itself
     * empty.
     */
    @ElementList
    private List<RuleActionConfiguration> actions = new ArrayList<RuleActionConfiguration>();

    public RuleActionsComponent()
    {
        // for serialisation
    }

    
    /**
     * Constructor
     * 
     * The Rule Actions Component cannot contain any instances of a procedure call action
     * @param actions
     */
    public RuleActionsComponent(Collection<RuleActionConfiguration> actions)
    {
        // The assert runs only when the JVM has assertions enabled; otherwise actions of any type
        // are accepted.
        for (RuleActionConfiguration ruleActionConfiguration : actions) {
            assert (ruleActionConfiguration.getRuleActionType()
                        != RuleActionType.PROCEDURE_CALL) :
                    "Cannot add Procedure Call Action to RuleActionsComponent";
        }
            
        // Copies the given collection, so the caller's later changes do not affect this component.
        this.actions = new ArrayList<RuleActionConfiguration>(actions);
    }

    public ComponentType getComponentType()
    {
        return ComponentType.RULE_ACTIONS;
    }

    public List<RuleActionConfiguration> getActions()
    {
        // Read-only view; changes go only through the constructor or the test accessor.
        return Collections.unmodifiableList(actions);
    }

    @Override
    protected boolean isContentSameImpl(Component obj) 
    {
        RuleActionsComponent other = (RuleActionsComponent)obj;

        if (actions == null) {
            if (other.actions != null) {
                return false;
			}
        }
        else {
            if (other.actions == null) {
                return false;
			}

            if (actions.size() != other.actions.size()) {
                return false;
			}
            
            // Pairs are chosen by position through indexOf, so the same actions in a different
            // order compare unequal.
            for (RuleActionConfiguration action : actions) {
                RuleActionConfiguration otherAction =
                                other.actions.get(actions.indexOf(action));
                if (!action.isContentSameImpl(otherAction)) {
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

    public boolean containsCommandLineAction() 
    {
        // True as soon as any action has type COMMAND_LINE; an empty list gives false.
        for (RuleActionConfiguration action : actions) {
            if (action.getRuleActionType() == RuleActionType.COMMAND_LINE)
            {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public static RuleActionsComponent getActionsFromRuleXML(Element elmRule) throws ProcessMessageException
    {
        List<RuleActionConfiguration> actions = new ArrayList<RuleActionConfiguration>();

        // Mandatory even when every action sets its own mode; valueOf throws
        // IllegalArgumentException for a name that is not an ExecuteMode constant.
        ExecuteMode defaultExecuteMode = ExecuteMode
        .valueOf(MessageHandlerImpl.getMandatoryAttribute(elmRule, "defaultExecuteMode"));
        

        // Only direct children named "action" are read, in document order, which becomes the order
        // of the resulting list.
        List<Element> listActions = XMLHelper.cast(elmRule.getChildren("action"));
        for (Element elmAction : listActions) {
    
        	String actionName = MessageHandlerImpl.getMandatoryAttribute(elmAction, "name");
            String actionType = MessageHandlerImpl.getMandatoryAttribute(elmAction, "type");
            ExecuteMode executeMode;
            // No executeMode attribute means the rule's default applies; for example, a rule
            // default ON_SEVERITY_CHANGE with no attribute on the action gives ON_SEVERITY_CHANGE.
            if (elmAction.getAttribute("executeMode") == null) {
                executeMode = defaultExecuteMode;                
            }
            else {
                String executionModeStr = MessageHandlerImpl.
                                getMandatoryAttribute(elmAction, "executeMode");
                executeMode = ExecuteMode.valueOf(executionModeStr);
            }

            
            Element severitiesElm = elmAction.getChild("severities");
            List<Severity> severities = new ArrayList<Severity>();
            // A missing severities element leaves the list empty rather than failing.
            if (severitiesElm != null) {
                List<Element> severityElms = 
                    XMLHelper.cast(severitiesElm.getChildren("severity"));
                for (Element severityElm : severityElms) {
                    severities.add(CollectionUtils.findEnum(Severity.class, 
                                MessageHandlerImpl.getMandatoryAttribute(severityElm, "severity")));
                }
            }
            Element argumentsElm = elmAction.getChild("arguments");
            // Arguments are used only by procedure call actions; a repeated argument name
            // overwrites the earlier value in the HashMap.
            Map<String,String> arguments = new HashMap<String,String>();
            if (argumentsElm != null) {
                for (Element argumentElm : 
                           XMLHelper.cast(argumentsElm.getChildren("argument"))) {
                    arguments.put(MessageHandlerImpl.getMandatoryAttribute(argumentElm, "name"), 
                            MessageHandlerImpl.getMandatoryAttribute(argumentElm, "value"));
                }
            }
            
            // Without the attribute the action is enabled; parseBoolean yields true only for
            // "true" in any case, so any other text gives false.
            boolean disabled = false;
            Attribute disabledAttribute = elmAction.getAttribute("disabled");
            if (disabledAttribute != null) {
                disabled = Boolean.parseBoolean(disabledAttribute.getValue());
			}
            	// An unknown type name makes valueOf throw IllegalArgumentException, which aborts
            	// the parse of the whole rule.
            	RuleActionType ruleActionType = 
            					RuleActionType.valueOf(actionType);
                RuleActionConfiguration ruleActionConfiguration = null;
                switch (ruleActionType) {
                case COMMAND_LINE:
                    String commandLineText = getTextFromTextElement(elmAction);
                            ruleActionConfiguration = 
                            new CommandLineActionConfiguration(
                                            actionName, executeMode, 
                                            severities, commandLineText, disabled);
                    break;
                case EMAIL:
                    // Subject and recipient are optional: getAttributeValue returns null when the
                    // attribute is absent.
                    String subject = elmAction.getAttributeValue("subject");
                    String recipient = elmAction.getAttributeValue("recipient");
                    String message = getTextFromTextElement(elmAction);
                    ruleActionConfiguration = 
                        new EmailActionConfiguration(actionName, executeMode, 
                                    severities, recipient, message, subject, disabled);
                    break;
                case PROCEDURE_CALL:
                    
                    // All four attributes are mandatory here; persistent and callPerKey go through
                    // parseBoolean, so any text other than "true" means false.
                    String actionPackageName = MessageHandlerImpl.getMandatoryAttribute(elmAction, "package");
                    String persistent = MessageHandlerImpl.getMandatoryAttribute(elmAction, "persistent");
                    String callPerKey = MessageHandlerImpl.getMandatoryAttribute(elmAction, "callPerKey");
                    String procedureName = MessageHandlerImpl.getMandatoryAttribute(elmAction, "procedure");
                    ruleActionConfiguration = 
                        new ProcedureCallActionConfiguration(actionName, executeMode, 
                                severities, procedureName, actionPackageName, 
                                Boolean.parseBoolean(persistent), arguments, 
                                Boolean.parseBoolean(callPerKey));
                    break;
                // Types without a case leave the configuration null, so the check below skips
                // them.
                default:
                    break;
                }
                
                // Disabled actions are kept too; each configuration carries its own disabled
                // flag. A procedure call configuration has none, so a disabled one is left out.
                if((ruleActionConfiguration != null) && !(disabled && ruleActionType == RuleActionType.PROCEDURE_CALL)){
                	actions.add(ruleActionConfiguration);
                }
        }
        
        // The list goes through the constructor, which copies it and applies its assertion on
        // procedure call actions.
        return new RuleActionsComponent(actions);
    }
    

    /**
     * Returns null when there is no "text" child; otherwise returns the text content of the first
     * such child.
     */
    private static String getTextFromTextElement(Element parent) 
    {
        Element textElement = parent.getChild("text");
        if (textElement == null) {
            return null;
		}
        return textElement.getText();
    }

    public TestAccessor getTestAccessor() 
    {
        return new TestAccessor();
    }

    /**
     * Appends directly to this instance's backing list, bypassing the constructor's copy and
     * assertion.
     */
    public class TestAccessor {
        
        public void addAction(RuleActionConfiguration action) 
        {
            actions.add(action);
        }
    }



}
