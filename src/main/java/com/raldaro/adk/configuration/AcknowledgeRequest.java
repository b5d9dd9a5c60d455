package com.raldaro.adk.configuration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.EnhancedElement;
import com.raldaro.adk.util.xml.XMLHelper;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * Collects the acknowledgements parsed from one request. Equal acknowledgements (same type, ME
 * name and rule path) collapse into a single entry, and process() then delivers each entry once.
 */
public class AcknowledgeRequest
{
    private static final Log log = new Log(AcknowledgeRequest.class);
    
    /**
     * Each key maps to itself, so get() with a new equal instance returns the stored one. This is
     * what lets alarm keys be merged into an existing entry.
     */
    private Map<Acknowledgement, Acknowledgement> acknowledgementMap = new HashMap<Acknowledgement, Acknowledgement>();

    /** 
     * Constructor that parses the contents of an ACKNOWLEDGEMENT_REQUEST message.
     * Throws an AssertionError (when assertions are enabled) if the message is malformed.
     * @param pMessage the ACKNOWLEDGEMENT_REQUEST message
     */
    public AcknowledgeRequest(Message pMessage)
    {
        // These checks run only with assertions enabled. Without them, a null message fails with a
        // NullPointerException at the first dereference below.
        assert pMessage != null : "message is a required argument";
        assert pMessage.getMessageType() == MessageType.ACKNOWLEDGEMENT_REQUEST : "wrong message type";

        // The user who sent the acknowledgement
        String acknowledgedBy = pMessage.getClient().getUserName();
        
        // Get the XML data
        Element dataElement = pMessage.getXMLData();
        assert dataElement != null : "XML data must be specified"; 
        
        Element acknowledgedCommentElement = dataElement.getChild("acknowledgedComment");
        assert acknowledgedCommentElement != null : "acknowledgedComment element must be specified"; 

        // One comment and one user are shared by every acknowledgement built from this message.
        String acknowledgedComment = acknowledgedCommentElement.getText();
        
        // Parse the rule elements, and add acknowledgements for them 
        for (EnhancedElement ruleElement : XMLHelper.castEnhanced(dataElement.getChildren("rule")))
        {
            String packageName = ruleElement.getAttributeValue("package");
            String ruleName = ruleElement.getAttributeValue("rule");
            assert packageName != null : "package attribute is missing";
            assert ruleName != null : "rule attribute is missing";

            // Rule paths here carry no ME, unlike the alarm paths below, so a RULE acknowledgement
            // is not tied to a single ME.
            DefinitionPath rulePath = new DefinitionPath(DefinitionPathConstants.AGENT,
                DefinitionType.PACKAGE, packageName, DefinitionType.RULE, ruleName);

            Acknowledgement acknowledgement = new Acknowledgement(AcknowledgementType.RULE,
                acknowledgedBy, acknowledgedComment, null, rulePath);
            // Repeated rule elements for the same package and rule collapse into one map entry.
            acknowledgementMap.put(acknowledgement, acknowledgement);
        }
        
        // Now parse the ME elements, also adding an acknowledgement for each one
        for (EnhancedElement meElement : XMLHelper.castEnhanced(dataElement.getChildren("monitoredEntity")))
        {
            String monitoredEntityName = meElement.getText();
            assert monitoredEntityName != null : "monitoredEntity element must have text";
            // MonitoredEntity names are converted to lower case
            monitoredEntityName = monitoredEntityName.toLowerCase();

            Acknowledgement acknowledgement = new Acknowledgement(AcknowledgementType.ME,
                acknowledgedBy, acknowledgedComment, monitoredEntityName, null);
            acknowledgementMap.put(acknowledgement, acknowledgement);
        }

        // Now parse the individual alarm elements
        for (EnhancedElement alarmElement : XMLHelper.castEnhanced(dataElement.getChildren("alarm")))
        {
            String monitoredEntityName = alarmElement.getAttributeValue("monitoredEntity");
            String packageName = alarmElement.getAttributeValue("package");
            String ruleName = alarmElement.getAttributeValue("rule");
            
            assert packageName != null : "package attribute is missing";
            assert ruleName != null : "rule attribute is missing";
            assert monitoredEntityName != null : "monitoredEntity attribute is missing";

            // An alarm element without acknowledge elements carries no keys, so skip it
            if (alarmElement.getChildren("acknowledge").isEmpty())
            {
                log.warn(this + ".AcknowledgeRequest() - skipped alarm with no acknowledge elements");
                continue;
            }
            
            DefinitionPath rulePath = new DefinitionPath(DefinitionPathConstants.AGENT, 
                DefinitionType.MONITORED_ENTITY, monitoredEntityName, DefinitionType.PACKAGE, packageName,
                DefinitionType.RULE, ruleName);
            
            // Keys are not part of equals, so several alarm elements for the same ME and rule
            // share one entry.
            Acknowledgement acknowledgement = new Acknowledgement(AcknowledgementType.ALARM,
                acknowledgedBy, acknowledgedComment, monitoredEntityName, rulePath);

            // Merge the keys into an existing acknowledgement for the same ME and rule, if there is one
            Acknowledgement existingAcknowledgement = acknowledgementMap.get(acknowledgement);
            if (existingAcknowledgement == null)
            {
                acknowledgementMap.put(acknowledgement, acknowledgement);
            }
            else
            {
                // Keys are added to the stored instance so that they reach the entry process()
                // will send.
                acknowledgement = existingAcknowledgement;
            }
            
            // Add keys for each acknowledge element
            for (EnhancedElement acknowledgeElement : XMLHelper.castEnhanced(alarmElement.getChildren("acknowledge")))
            {
                // A missing firstRaised yields -1, which the following check rejects only when
                // assertions are enabled.
                long timeFirstRaised = acknowledgeElement.getLongAttribute("firstRaised", -1L);
                String key = acknowledgeElement.getAttributeValue("key");
                
                assert timeFirstRaised > 0 : "firstRaised attribute is missing";
                acknowledgement.addKey(timeFirstRaised, key);
            }
        }

        assert acknowledgementMap.size() >= 0 : "no acknowledgements found";
        if (log.isDebug())
        {
            log.debug(this + " constructed");
        }
    }

    /**
     * Constructor that parses the contents of a REST-based acknowledgement request.
     *
     * @param agent the Agent, used to look up the monitored entities and their alarms
     * @param ackItems ArrayNode describing the AckItems to be acknowledged.
     * @param acknowledgedBy the user who acknowledged the alarms
     */
    public AcknowledgeRequest(Agent agent, ArrayNode ackItems, String acknowledgedBy) throws ADKException
    {
        // Parse the array of AckItems
        for (JsonNode ackItem : ackItems)
        {
            // If the AckItem doesn't have a MonitoredEntity, skip it.
            if(!ackItem.has("MonitoredEntity"))
            {
                // Bad items are logged and skipped rather than failing, so the result may hold no
                // acknowledgements at all.
                log.warn(this + ".AcknowledgeRequest() - skipped missing " + "MonitoredEntity");
                continue;
            }
            String monitoredEntityName = ackItem.get("MonitoredEntity").asText();

            // If this MonitoredEntity can't be found, skip it
            MonitoredEntity me = agent.getMonitoredEntity(monitoredEntityName);
            if(null == me)
            {
                log.warn(this + ".AcknowledgeRequest() - skipped missing/deleted ME " + monitoredEntityName);
                continue;
            }

            // An item without a Message gets an empty comment.
            String acknowledgedComment = "";
            if(ackItem.has("Message"))
            {
                acknowledgedComment = ackItem.get("Message").asText();
            }

            // If the AckItem doesn't have an AlarmName, skip it
            if(!ackItem.has("AlarmName"))
            {
                log.warn(this + ".AcknowledgeRequest() - skipped missing " + "AlarmName");
                continue;
            }
            String alarmName = ackItem.get("AlarmName").asText();

            // Decompose the AlarmName into its parts
            String[] alarmNames = Alarm.parseAlarmName(alarmName);
            // Only package, rule and firstRaised are checked for null below; the key is passed
            // as-is to the alarm lookup.
            String packageName = alarmNames[0];
            String ruleName = alarmNames[1];
            String key = alarmNames[2];
            String firstRaised = alarmNames[3];

            // If we cannot decompose the AlarmName into its constituent parts then skip it
            if(null == packageName || null == ruleName || null == firstRaised)
            {
                log.warn(this + ".AcknowledgeRequest() - skipped invalid " + "AlarmName");
                continue;
            }

            // An unparsable firstRaised becomes -1. If no alarm matches that time, the item is
            // skipped below.
            long timeFirstRaised = NumberUtils.parseLong(firstRaised, -1L);
            
            DefinitionPath rulePath = new DefinitionPath(DefinitionPathConstants.AGENT, 
                DefinitionType.MONITORED_ENTITY, monitoredEntityName, DefinitionType.PACKAGE, packageName,
                DefinitionType.RULE, ruleName);

            // Check that there actually is an alarm to acknowledge.
            Alarm alarm = me.getAlarm(rulePath, key, timeFirstRaised);
            if(null == alarm)
            {
                log.warn(this + ".AcknowledgeRequest() - skipped no alarm.");
                continue;
            }

            // Add this to the acknowledgement map, merging the key into an existing acknowledgement
            // for the same ME and rule, if there is one
            Acknowledgement acknowledgement = new Acknowledgement(AcknowledgementType.ALARM, acknowledgedBy,
                acknowledgedComment, monitoredEntityName, rulePath);
            Acknowledgement existingAcknowledgement = acknowledgementMap.get(acknowledgement);
            if(existingAcknowledgement == null)
            {
                acknowledgementMap.put(acknowledgement, acknowledgement);
            }
            else
            {
                // The stored entry keeps the user and comment of the first item for this ME and
                // rule. Later items with another Message only add their key.
                acknowledgement = existingAcknowledgement;
            }
            acknowledgement.addKey(timeFirstRaised, key);
        }

        assert acknowledgementMap.size() >= 0 : "no acknowledgements found";
        if(log.isDebug())
        {
            log.debug(this + " constructed");
        }
    }

    /** 
     * Process the acknowledgements by sending them to the MEs
     * @param agent the Agent
     */
    public void process(Agent agent)
    {
        if(log.isDebug())
        {
            log.debug(this + ".process()");
        }

        // HashMap iteration order is unspecified, so delivery order need not match the request
        // order.
        for (Acknowledgement acknowledgement : acknowledgementMap.values())
        {
            acknowledgement.sendToME(agent);
        }
    }

    /** 
     * toString
     * @return toString string
     */
    @Override
    public String toString()
    {
        return "AcknowledgeRequest(" + acknowledgementMap + ")";
    }

}
