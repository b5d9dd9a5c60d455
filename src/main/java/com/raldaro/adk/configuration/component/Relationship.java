package com.raldaro.adk.configuration.component;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.configuration.MessageHandlerImpl;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.xml.EnhancedElement;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A simple immutable class representing a relationship with another monitored entity.
 * Note that this relationship is distinct from a parent-child relationship, and does not count as one. The purpose
 * of a relationship is simply to define the consequences of a status change in a monitored entity on other MEs.
 * In some cases they propagate the status change when they compute their own type. e.g. OraInstance -> Status source -> OracleCluster
 * It also provides info required for further unplanned monitored entity changes and changes in status source relationships when a monitored entity
 * state or status changes.
 * A relationship is identified by both the name of a monitored entity it is related to, and its own <code>RelationshipType</code>.
 */
@Root
public class Relationship
{
    /**
     * JSON uses the key "ConnectionName", while XML uses the field name as the attribute name.
     */
    @Attribute
    @JsonProperty("ConnectionName")
    private String monitoredEntityName;

    @Attribute
    @JsonProperty("RelationshipType")
    private RelationshipType relationshipType;

    /**
     * Not annotated, so it is not serialized. Concurrent first calls may each build one; the last
     * assignment is kept.
     */
    private DefinitionPath meDefinitionPath; // lazy-initialized.

    /**
     * Used by deserialization. Both fields stay null until they are filled.
     */
    public Relationship()
    {
        // no arg constructor.
    }

    public Relationship(String pMonitoredEntityName, RelationshipType pType)
    {
        // These checks run only when assertions are enabled.
        assert pMonitoredEntityName != null : "pMonitoredEntityName must not be null";
        assert pType != null : "pType must not be null";
        monitoredEntityName = pMonitoredEntityName;
        relationshipType = pType;
    }

    /**
     * @return the name of the related monitored entity. This relationship belong to that ME. Never <code>null</code>.
     */
    public String getMonitoredEntityName()
    {
        return monitoredEntityName;
    }

    /**
     * @return the type of the relationship. Never <code>null</code>.
     */
    public RelationshipType getRelationshipType()
    {
        return relationshipType;
    }

    /**
     * @return true if the relationship is part of a status-source/dependent relationship.
     */
    public boolean isStatusSource()
    {
        return relationshipType.isStatusSource();
    }

    @Override
    public boolean equals(Object object)
    {
        if (object == null)
        {
            return false;
        }

        if (object == this)
        {
            return true;
        }

        if (object.getClass() != getClass())
        {
            return false;
        }

        Relationship other = (Relationship)object;

        // Identity is the type plus the entity name, compared case-sensitively.
        return other.relationshipType == relationshipType && other.monitoredEntityName.equals(monitoredEntityName);
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals().
        return monitoredEntityName.hashCode() ^ relationshipType.hashCode();
    }

    @Override
    public String toString()
    {
        return relationshipType + ":" + monitoredEntityName;
    }


    /**
     * @return The definition path of this relationship. Creates a new definition path if not already present, or returns a
     * previously created definition path.
     */
    public DefinitionPath getDefinitionPath()
    {
        if (meDefinitionPath == null)
        {
            // Built from the entity name, so the name must be set before the first call.
            meDefinitionPath = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, getMonitoredEntityName());
        }

        return meDefinitionPath;
    }

    /**
     * @return A representation of the relationship to be added to an xml element.
     */
    public EnhancedElement toXMLElement()
    {
        EnhancedElement element = new EnhancedElement("relationship");
        // Written with name(), independent of any toString() override.
        element.setAttribute("relationshipType", relationshipType.name());
        element.setAttribute("monitoredEntityName", monitoredEntityName);
        return element;
    }

    /**
     * Creates a CO Change message for the update of a relationship
     * @see MessageType#CO_CHANGED_NOTIFICATION
     * @param meName The name of the monitored entity
     * @param oldHostName the previous name of the host defining the entity
     * @param newHostName the new name of the defining host
     * @param type the type of relationship that has changed
     * @return a CO_CHANGED_NOTIFICATION message about the changed relationship.
     * Will never return <code>null</code>.
     */
    public static Message createRelationshipChangedMessage(String meName, String oldHostName, String newHostName, RelationshipType type)
    {
        Message message = new Message(MessageType.CO_CHANGED_NOTIFICATION);
        message.setProperty("monitoredEntity", meName);
        message.setProperty("status", MessageHandlerImpl.COChangeType.RELATIONSHIPS.name());
        // Host names are passed through toNonNullString so these properties are never null.
        message.setProperty("from", Strings.toNonNullString(oldHostName));
        message.setProperty("to", Strings.toNonNullString(newHostName));
        // The type property is left out when no type is given.
        if(type != null)
        {
            message.setProperty("type", Strings.toNonNullString(type.toString()));
        }

        return message;
    }
}
