package com.raldaro.adk.configuration;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.data.alarm.MEAlarms;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * An acknowledgement at rule, ME or alarm level. Its identity is the type, ME name and rule path
 * only; keys, user and comment are ignored by equals and hashCode, which AcknowledgeRequest relies
 * on to merge alarm keys.
 */
public class Acknowledgement
{

    private final AcknowledgementType acknowledgementType;
    private String acknowledgedBy;
    private String acknowledgedComment;
 
    private final String meName;
    private final DefinitionPath rulePath;
    /**
     * Created on the first addKey call. acknowledge() for ALARM iterates this list, so at least
     * one key must be added before it is called.
     */
    private List<AcknowledgementKey> keyList = null;


    /**
     * Construct an acknowledgement with keys not yet filled in
     * @param pAcknowledgementType acknowledgement type (rule, ME, or alarm)
     * @param pAcknowledgedBy who acknowledged the alarm
     * @param pAcknowledgedComment the comment the user provided when acknowledging the alarm
     * @param pMEName the ME name. Must be specified for ME and ALARM acknowledgements
     * @param pRulePath rule path. Must be specified for ALARM or RULE acknowledgements
     */
    public Acknowledgement(AcknowledgementType pAcknowledgementType, String pAcknowledgedBy,
        String pAcknowledgedComment, String pMEName, DefinitionPath pRulePath)
    {
        acknowledgementType = pAcknowledgementType;
        acknowledgedBy = pAcknowledgedBy;
        acknowledgedComment = pAcknowledgedComment;
        meName = pMEName;
        rulePath = pRulePath;
    }

    /**
     * Use the acknowledgement type, ME name, and rule path for the hashCode
     * @return the hash code
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // The fields used are final, so the hash stays stable while the instance is a map key.
        // This must stay consistent with equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((acknowledgementType == null) ? 0 : acknowledgementType.hashCode());
        result = prime * result + ((meName == null) ? 0 : meName.hashCode());
        result = prime * result + ((rulePath == null) ? 0 : rulePath.hashCode());
        return result;
    }

    /**
     * Use the acknowledgement type, ME name, and rule path for equality
     * @param obj the other object
     * @return true if the two objects are equal
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison means an instance of a subclass is never equal to an instance of
        // this class.
        if (getClass() != obj.getClass())
            return false;
        
        Acknowledgement other = (Acknowledgement) obj;
        if (acknowledgementType != other.acknowledgementType)
            return false;
        if (meName == null)
        {
            if (other.meName != null)
                return false;
        }
        else if (!meName.equals(other.meName))
            return false;
        if (rulePath == null)
        {
            if (other.rulePath != null)
                return false;
        }
        else if (!rulePath.equals(other.rulePath))
            return false;
        return true;
    }

    /**
     * Add an acknowledgement key (if this acknowledgement is for specific alarms)
     * @param timeFirstRaised the time the alarm was first raised
     * @param key the alarm key
     */
    public void addKey(long timeFirstRaised, String key)
    {
        if (keyList == null)
        {
            keyList = new ArrayList<AcknowledgementKey>();
        }
        keyList.add(new AcknowledgementKey(timeFirstRaised, key));
    }

    /**
     * Send the acknowledgement to the individual monitored entity
     * @param agent The Agent
     */
    void sendToME(Agent agent)
    {
        if (acknowledgementType == AcknowledgementType.RULE)
        {
            // Rule-level acknowledgements are sent to every ME
            for (MonitoredEntity monitoredEntity : agent.getAllMonitoredEntities())
            {
                monitoredEntity.acknowledge(this);
            }
        }
        else
        {
            // ME and alarm-level acknowledgements are sent to a single ME
            MonitoredEntity monitoredEntity = agent.getMonitoredEntity(meName);
            // If no ME has this name, for example because it was deleted, the acknowledgement is
            // dropped without notice.
            if (monitoredEntity != null)
            {
                monitoredEntity.acknowledge(this);
            }
        }
    }

    /** 
     * toString
     * @return toString string
     */
    @Override
    public String toString()
    {
        return "Acknowledgement(" + acknowledgementType + ", " + meName + ", " + rulePath + ")";
    }

    public void acknowledge(MEAlarms meAlarms) throws ADKException
    {
        switch (acknowledgementType)
        {
        case ALARM:
            for (AcknowledgementKey acknowledgementKey : keyList)
            {
                acknowledgementKey.acknowledge(meAlarms);
            }
            break;
        case ME:
            meAlarms.acknowledgeAll(acknowledgedBy, acknowledgedComment);
            break;
        case RULE:
            // The stored rule path has no ME, so it is passed with the AGENT and MONITORED_ENTITY
            // types and this MEAlarms owner name. One RULE acknowledgement is thereby applied per
            // ME.
            meAlarms.acknowledgeRule(rulePath.toPathWithType(DefinitionType.AGENT, DefinitionType.MONITORED_ENTITY, meAlarms.getOwnerName()), acknowledgedBy,
                acknowledgedComment);
            break;
        default:
            break;
        }
    }

    // This is just a local data class to hold acknowledgement keys
    class AcknowledgementKey
    {
        /**
         * Inner class: each key uses the outer rulePath, acknowledgedBy and acknowledgedComment,
         * so all keys of one acknowledgement share them.
         */
        private final long time;
        private final String key;
        
        /**
         * @param pTime the time the alarm was first raised
         * @param pKey the alarm key
         */
        public AcknowledgementKey(long pTime, String pKey)
        {
            time = pTime;
            key = pKey;
        }

        public void acknowledge(MEAlarms meAlarms)
        {
            meAlarms.acknowledgeAlarm(rulePath, key, time, acknowledgedBy, acknowledgedComment);
           
        }
    }
}
