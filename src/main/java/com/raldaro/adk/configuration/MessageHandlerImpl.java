/*
 * Routes configuration messages from connected clients to one handler method per message type and
 * turns the outcome into reply messages. processMessage filters by MESSAGE_TYPES, dispatch calls
 * the current MessageProcessor, and process wraps each handler so failures leave as
 * ProcessMessageExceptions. Handlers read and write definitions through the ConfigurationStore,
 * reach running monitored entities through the Agent, and reach documents through the
 * DocumentManager. Three concurrent maps hold per-client state: status publishers, dataset
 * subscriptions, and listeners for monitored-entity changes. The store's persistence callbacks
 * feed these listeners and clientDisconnected empties them. start must run before store changes or
 * disconnects reach this handler.
 */
package com.raldaro.adk.configuration;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.EnvironmentalException;
import com.raldaro.adk.comm.ClientNotConnectedException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.comm.ConnectionListener;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.configuration.client.ClientAncestorDetail;
import com.raldaro.adk.configuration.client.ClientPackageDetail;
import com.raldaro.adk.configuration.client.ClientPropertyDetail;
import com.raldaro.adk.configuration.client.ClientRequestDetail;
import com.raldaro.adk.configuration.client.ClientResponseDetail;
import com.raldaro.adk.configuration.client.RequestContentType;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentTransaction;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.MEConnectionPropertiesComponent;
import com.raldaro.adk.configuration.component.MEEnabledComponent;
import com.raldaro.adk.configuration.component.MERelationshipsComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.Relationship;
import com.raldaro.adk.configuration.component.RelationshipType;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.component.TagsComponent;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.component.TechnologyContentComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistenceListener;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.constants.ElementNames;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataMgmtException;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataSetMessageContent;
import com.raldaro.adk.data.alarm.StatusCurrentRequest;
import com.raldaro.adk.data.alarm.StatusHistoryRequest;
import com.raldaro.adk.data.alarm.StatusPublisher;
import com.raldaro.adk.data.alarm.StatusSubscriptionRequest;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.expression.Expression;
import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.InteractiveProcedureRequest;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureDefinition;
import com.raldaro.adk.runtime.procedure.ProcedureSubscription;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.EnhancedElement;
import com.raldaro.adk.util.xml.SimpleXMLUtils;
import com.raldaro.adk.util.xml.XMLHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jdom.Element;

/**
 * Answers the configuration requests of clients such as Aardvark: it reads, adds, changes and
 * removes definitions, creates, updates, enables and deletes monitored entities, keeps their
 * relationships in step, serves the application documents and the dataset and status
 * subscriptions, and tells the listeners registered for monitored-entity configuration changes.
 * Each message type is handled by one method of the MessageProcessor, which tests may replace.
 */
public class MessageHandlerImpl implements MessageHandler, ConnectionListener, PersistenceListener {
    private static final Log log = new Log(MessageHandlerImpl.class);

    /**
     * The kind of change a CO_CHANGED_NOTIFICATION reports in its status property.
     */
    public enum COChangeType { ADDED, CHANGED, DELETED, RELATIONSHIPS }

    /**
     * The types handled here; each one is routed to exactly one MessageProcessor method.
     */
    private static final Set<MessageType> MESSAGE_TYPES = Collections.unmodifiableSet(EnumSet.of(
            MessageType.ACKNOWLEDGEMENT_REQUEST, MessageType.CONFIGURATION_REQUEST, MessageType.CONFIGURATION_UPDATE,
            MessageType.PACKAGE_DETAIL_REQUEST, MessageType.INTERACTIVE_PROCEDURE,
            MessageType.CUSTOMEROBJECT_CONFIGURATION_REQUEST, MessageType.GET_CONFIGURATION_LIST_REQUEST,
            MessageType.SET_CONFIGURATION_LIST_REQUEST, MessageType.EXPRESSION_EXECUTION_REQUEST,
            MessageType.APPLICATION_CONFIGURATION_REQUEST, MessageType.CO_CHANGED_SUBSCRIPTION_REQUEST,
            MessageType.CREATE_CUSTOMER_OBJECT, MessageType.DELETE_CUSTOMER_OBJECT, MessageType.DELETE_CUSTOMER_OBJECTS,
            MessageType.ENABLE_CUSTOMER_OBJECT, MessageType.GET_CUSTOMER_OBJECT, MessageType.LIST_CUSTOMER_OBJECTS,
            MessageType.REMOVE_APPLICATION_ELEMENT, MessageType.RENAME_APPLICATION_ELEMENT,
            MessageType.TECHNOLOGY_DEFINITION_REQUEST, MessageType.UPDATE_APPLICATION_ELEMENT,
            MessageType.UPDATE_CUSTOMER_OBJECT, MessageType.ARBITRARY_PROCEDURE, MessageType.GET_KEYS_REQUEST,
            MessageType.TECHNOLOGY_PROPERTY_REQUEST, MessageType.SNOOZE_REQUEST, MessageType.DATASET_SUBSCRIBE,
            MessageType.DATASET_UNSUBSCRIBE, MessageType.STATUS_SUBSCRIBE, MessageType.STATUS_UNSUBSCRIBE,
            MessageType.STATUS_HISTORY_REQUEST, MessageType.STATUS_CURRENT_REQUEST, MessageType.CONFIG_DOCUMENT_REQUEST,
            MessageType.TEST_EMAIL, MessageType.TEST_CUSTOMER_OBJECT, MessageType.TEST_SNMP));

    /**
     * The store is read and written by the handlers and, after start, also watched through the
     * PersistenceListener callbacks below.
     */
    private final ConfigurationStore cfgStore;
    private final Agent agent;
    private final CommunicationsService commService;
    private final DataService dataService;
    private final ScheduleService scheduleService;
    private final EventService eventService;
    /**
     * Read once at construction and stamped on every monitored-entity listing as its agent
     * attribute.
     */
    private final String agentID;
    private final DocumentManager documentManager;

    /** Status publishers by their unique subject ("status/sender/subject"). */
    private final ConcurrentMap<String, StatusPublisher> statusPublishers = new ConcurrentHashMap<>();
    /** Dataset subscriptions by their unique subject ("sender/subject"). */
    private final ConcurrentMap<String, ProcedureSubscription> datasetSubscriptions = new ConcurrentHashMap<>();
    /**
     * Holds two kinds of listener side by side: one ClientMEConfigurationListener per subscribing
     * client, keyed by that class and the client ID, and status publishers that want change
     * notices, keyed by their createListenerKey. Both kinds are removed on unsubscribe or
     * disconnect.
     */
    private final ConcurrentMap<MEConfigurationListenerKey, MEConfigurationListener> meConfigurationListeners = new ConcurrentHashMap<>();

    /**
     * Not final so TestAccessor can swap it; dispatch reads it once per message.
     */
    private MessageProcessor messageProcessor = new MessageProcessor();

    public MessageHandlerImpl(ConfigurationStore cfgStore, Agent agent, CommunicationsService commService,
                              DataService dataService, ScheduleService scheduleService, EventService eventService) {
        this.cfgStore = cfgStore;
        this.agent = agent;
        this.commService = commService;
        this.dataService = dataService;
        this.scheduleService = scheduleService;
        this.eventService = eventService;
        this.agentID = commService.getUniqueAgentID();
        this.documentManager = new DocumentManager(commService);
    }

    /**
     * Reads a mandatory attribute of a request element.
     *
     * @throws ProcessMessageException when the attribute is missing
     */
    public static String getMandatoryAttribute(Element element, String name) throws ProcessMessageException {
        // Only an absent attribute fails; an empty value is returned as it is.
        String value = element.getAttributeValue(name);
        if (value == null) {
            throw ProcessMessageException.invalidRequestException("Mandatory attribute " + name + " is missing from element " + element.getName());
        }
        return value;
    }

    @Override
    public List<MessageType> getMessageTypes() {
        // A new list is built on each call, in the enum's declaration order that EnumSet iterates,
        // so callers may change it without touching MESSAGE_TYPES.
        return new ArrayList<MessageType>(MESSAGE_TYPES);
    }

    @Override
    public Message processMessage(Message message) throws ProcessMessageException {
        if (log.isDebug()) {
            log.debug("processMessage(" + message.toCompleteString() + ")");
        }
        // Unhandled types are answered with null rather than an error, and dispatch is never
        // reached for them.
        if (!MESSAGE_TYPES.contains(message.getMessageType())) {
            log.warn("Ignoring message not handled here: " + message);
            return null;
        }
        Message reply = dispatch(message);
        // The reply answers the request's sequence number, when it has one.
        String sequenceNumber = message.getProperty("SequenceNumber");
        // Copied only when both exist; a null reply or a request without a number is left as it
        // is.
        if (reply != null && sequenceNumber != null) {
            reply.setProperty("SequenceNumber", sequenceNumber);
        }
        return reply;
    }

    private Message dispatch(Message message) throws ProcessMessageException {
        // Read once, so a processor replaced through TestAccessor during a call cannot split one
        // message across two processors.
        MessageProcessor p = messageProcessor;
        switch (message.getMessageType()) {
            case ACKNOWLEDGEMENT_REQUEST: return p.acknowledgementRequest(message);
            case CONFIGURATION_REQUEST: return p.configurationRequest(message);
            case CONFIGURATION_UPDATE: return p.configurationUpdate(message);
            case PACKAGE_DETAIL_REQUEST: return p.packageDetailRequest(message);
            case INTERACTIVE_PROCEDURE: return p.interactiveProcedure(message);
            case CUSTOMEROBJECT_CONFIGURATION_REQUEST: return p.monitoredEntityConfigRequest(message);
            case GET_CONFIGURATION_LIST_REQUEST: return p.getConfigurationListRequest(message);
            case SET_CONFIGURATION_LIST_REQUEST: return p.setConfigurationListRequest(message);
            case EXPRESSION_EXECUTION_REQUEST: return p.expressionExecutionRequest(message);
            case APPLICATION_CONFIGURATION_REQUEST: return p.applicationConfigurationRequest(message);
            case CO_CHANGED_SUBSCRIPTION_REQUEST: return p.meChangedSubscriptionRequest(message);
            // The handler's result is computed before relationshipsChanged is called, so for this
            // case and the delete and update cases the relationships are uploaded again only when
            // the handler returned without throwing.
            case CREATE_CUSTOMER_OBJECT: return relationshipsChanged(p.createCustomerObject(message));
            case DELETE_CUSTOMER_OBJECT: return relationshipsChanged(p.deleteMonitoredEntity(message));
            case DELETE_CUSTOMER_OBJECTS: return relationshipsChanged(p.deleteMonitoredEntities(message));
            case ENABLE_CUSTOMER_OBJECT: return p.enableMonitoredEntity(message);
            case GET_CUSTOMER_OBJECT: return p.getMonitoredEntity(message);
            case LIST_CUSTOMER_OBJECTS: return p.listMonitoredEntities(message);
            case REMOVE_APPLICATION_ELEMENT: return p.removeApplicationElement(message);
            case RENAME_APPLICATION_ELEMENT: return p.renameApplicationElement(message);
            case TECHNOLOGY_DEFINITION_REQUEST: return p.technologyDefinitionRequest(message);
            case UPDATE_APPLICATION_ELEMENT: return p.updateApplicationElement(message);
            case UPDATE_CUSTOMER_OBJECT: return relationshipsChanged(p.updateMonitoredEntity(message));
            case ARBITRARY_PROCEDURE: return p.arbitraryProcedure(message);
            case GET_KEYS_REQUEST: return p.getKeysRequest(message);
            case TECHNOLOGY_PROPERTY_REQUEST: return p.technologyPropertyRequest(message);
            case SNOOZE_REQUEST: return p.snoozeRequest(message);
            case DATASET_SUBSCRIBE: return p.datasetSubscribe(message);
            case DATASET_UNSUBSCRIBE: return p.datasetUnsubscribe(message);
            case STATUS_SUBSCRIBE: return p.statusSubscribe(message);
            case STATUS_UNSUBSCRIBE: return p.statusUnsubscribe(message);
            case STATUS_HISTORY_REQUEST: return p.statusHistoryRequest(message);
            case STATUS_CURRENT_REQUEST: return p.statusCurrentRequest(message);
            case CONFIG_DOCUMENT_REQUEST: return p.getConfigDocumentRequest(message);
            case TEST_EMAIL: return p.testEmail(message);
            case TEST_CUSTOMER_OBJECT: return p.testCustomerObject(message);
            case TEST_SNMP: return p.testSNMP(message);
            // Reached only for a type listed in MESSAGE_TYPES that has no case above; such a
            // message is answered with null.
            default: return null;
        }
    }

    /**
     * Creating, changing or deleting monitored entities may change their relationships, which are
     * uploaded again.
     */
    private Message relationshipsChanged(Message reply) {
        // Runs for every reply passed in, including a deletion reply that lists failures or an
        // update reply with success false, since the reply's content is not inspected.
        agent.uploadMERelationshipsToSpotlightEssentials();
        return reply;
    }

    @Override
    public void start() {
        // Both registrations are undone in stop; until start runs, no disconnect or store change
        // reaches this handler.
        commService.addConnectionListener(this);
        cfgStore.registerPersistenceListener(this);
    }

    @Override
    public void stop() {
        commService.removeConnectionListener(this);
        cfgStore.deregisterPersistenceListener(this);
    }

    /**
     * Nothing is kept per client until it subscribes, so a new connection needs no setup.
     */
    @Override
    public void clientConnected(String handle) {
    }

    /**
     * Drops every subscription the client held.
     */
    @Override
    public void clientDisconnected(String handle) {
        // The client's change subscription goes first. The key matches the one
        // meChangedSubscriptionRequest stored only when the handle equals the Sender ID used when
        // subscribing.
        meConfigurationListeners.remove(new MEConfigurationListenerKey(ClientMEConfigurationListener.class, handle));
        // Iterator.remove on a ConcurrentHashMap view removes the entry without a
        // ConcurrentModificationException, so the map can be pruned while other threads use it.
        for (Iterator<StatusPublisher> it = statusPublishers.values().iterator(); it.hasNext();) {
            StatusPublisher publisher = it.next();
            if (publisher.isUsedBySubscriber(handle)) {
                // The publisher is taken out of both maps before it is stopped, so new change
                // notices and unsubscribe requests no longer find it.
                it.remove();
                meConfigurationListeners.remove(publisher.createListenerKey());
                publisher.stop();
            }
        }
        for (Iterator<ProcedureSubscription> it = datasetSubscriptions.values().iterator(); it.hasNext();) {
            ProcedureSubscription subscription = it.next();
            // Subscriptions are matched on their subscriber string; calling equals on the handle
            // also copes with a null subscriber.
            if (handle.equals(subscription.getSubscriber())) {
                it.remove();
                subscription.unsubscribe();
            }
        }
    }

    @Override
    public void persistentDefinitionAdded(PersistentDefinition definition) throws ADKException {
        // The three persistence callbacks share notifyMEChange and differ only in the status they
        // report; the ComponentTransaction of a change is not looked at.
        notifyMEChange(definition, COChangeType.ADDED);
    }

    @Override
    public void persistentDefinitionChanged(PersistentDefinition definition, ComponentTransaction transaction) throws ADKException {
        notifyMEChange(definition, COChangeType.CHANGED);
    }

    @Override
    public void persistentDefinitionRemoved(PersistentDefinition definition) throws ADKException {
        notifyMEChange(definition, COChangeType.DELETED);
    }

    private void notifyMEChange(PersistentDefinition definition, COChangeType changeType) throws DataMgmtException {
        // Definitions of any other type, such as packages or technologies, produce no notice.
        if (definition.getDefinitionType() == DefinitionType.MONITORED_ENTITY) {
            Message message = new Message(MessageType.CO_CHANGED_NOTIFICATION);
            // For a monitored entity db1 being removed, the notice carries monitoredEntity=db1 and
            // status=DELETED.
            message.setProperty("monitoredEntity", definition.getName());
            message.setProperty("status", changeType.name());
            fireMEConfigurationChange(message);
        }
    }

    /**
     * Passes the change to every registered listener: status publishers and the clients that
     * subscribed with CO_CHANGED_SUBSCRIPTION_REQUEST.
     */
    @Override
    public void fireMEConfigurationChange(Message msg) throws DataMgmtException {
        if (log.isDebug()) {
            log.debug("fireMEConfigurationChange(" + msg + ")");
        }
        // Iteration over a ConcurrentHashMap's values is weakly consistent, so a
        // ClientMEConfigurationListener may remove itself during this loop. A DataMgmtException
        // from one listener ends the loop, and the remaining listeners are not told.
        for (MEConfigurationListener listener : meConfigurationListeners.values()) {
            listener.configurationChanged(msg);
        }
    }

    /**
     * Builds the definition of a new monitored entity of the technology at the given technology
     * path ("database/sqlserver/2005"), with the given connection properties, named by the
     * technology's nameFormat and linked to its template. It is not added to the store.
     */
    @Override
    public DefinitionProvider createMEDefinition(String type, Map<String, String> keyProperties, String rootUrl)
            throws ADKException, ProcessMessageException {
        if (log.isDebug()) {
            log.debug("createMEDefinition(" + type + ", " + keyProperties.keySet() + ", " + rootUrl + ")");
        }
        // The name and components come from buildMEDefinition; only the enabled flag is added
        // here, so every entity created this way starts enabled.
        DefinitionProvider meDefinition = buildMEDefinition(type, keyProperties);
        meDefinition.setComponentWithoutPropagating(new MEEnabledComponent(true));
        DefinitionProvider.setMonitoredEntityDefinitionProvider(cfgStore, meDefinition);
        return meDefinition;
    }

    private DefinitionProvider buildMEDefinition(String technologyPath, Map<String, String> keyProperties)
            throws ADKException {
        // Technology paths are looked up in lower case, so a mixed-case path finds the same
        // definition as its lower-case form; the spelling as sent is still the one passed to the
        // name derivation below.
        PersistentDefinition techDefinition = cfgStore.findDefinitionByPath(TechnologyComponent.toDefinitionPath(technologyPath.toLowerCase()));
        PropertiesComponent techProperties = techDefinition == null ? null : (PropertiesComponent) techDefinition.getComponent(ComponentType.PROPERTIES);
        // This covers both an unknown path and a technology definition that has no PROPERTIES
        // component.
        if (techProperties == null) {
            throw ProcessMessageException.invalidRequestException("Unknown technology " + technologyPath);
        }
        // From here on the overlaid properties returned for the store supply both the per-property
        // settings and the nameFormat.
        techProperties = techProperties.getOverlaidProperties(cfgStore);
        // The technology's property supplies type and encryption for each value sent.
        List<Property> properties = new ArrayList<Property>();
        for (Map.Entry<String, String> entry : keyProperties.entrySet()) {
            Property techProperty = techProperties.getProperty(entry.getKey());
            // A key the technology does not know still becomes a plain property, so unknown keys
            // are kept rather than refused.
            properties.add(techProperty == null ? new Property(entry.getKey(), entry.getValue()) : new Property(techProperty, entry.getValue()));
        }
        MEConnectionPropertiesComponent connectionProperties = new MEConnectionPropertiesComponent(properties);
        // The name is derived before the definition exists because it is part of the definition
        // path. Without a nameFormat property the format is "{0}". Two requests that derive the
        // same name address the same path, which createCustomerObject checks for.
        String name = MonitoredEntity.deriveMonitoredEntityName(techProperties.getPropertyValue("nameFormat", "{0}"), connectionProperties, technologyPath);
        DefinitionProvider meDefinition = new DefinitionProvider(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, name);
        // The technology is stored by its definition path, not by the slash-separated path the
        // client sent.
        meDefinition.setComponentWithoutPropagating(new TechnologyComponent(techDefinition.getDefinitionPath()));
        meDefinition.setComponentWithoutPropagating(connectionProperties);
        return meDefinition;
    }

    /**
     * Sets the relationships of parent to relationshipList, without saving parent, and gives each
     * related monitored entity that is gained or lost the corresponding relationship back.
     */
    @Override
    public void updateRelationships(PersistentDefinition parent, List<Relationship> relationshipList) throws ADKException {
        String meName = parent.getName();
        // Nothing is saved for parent here. Callers add or update it afterwards, and its own new
        // relationships are stored only then, while the related entities are saved at once.
        MERelationshipsComponent current = parent.getComponent(ComponentType.ME_RELATIONSHIPS);
        // A missing component counts as having no relationships, so on a new entity every listed
        // relationship is treated as gained.
        Collection<Relationship> oldRelationships = current == null ? Collections.<Relationship>emptyList() : current.getRelationships();
        for (Relationship relationship : oldRelationships) {
            // Membership is decided by Relationship.equals, so an entry found in both lists is
            // neither removed nor added again.
            if (!relationshipList.contains(relationship)) {
                removeReverseRelationship(meName, relationship);
                // A loss reports the related entity in the second name argument with an empty
                // third one, and a gain does the reverse, so listeners can tell the two apart.
                fireMEConfigurationChange(Relationship.createRelationshipChangedMessage(meName, relationship.getMonitoredEntityName(), "", relationship.getRelationshipType()));
            }
        }
        for (Relationship relationship : relationshipList) {
            if (!oldRelationships.contains(relationship)) {
                PersistentDefinition related = cfgStore.findDefinitionByPath(relationship.getDefinitionPath());
                // An unknown related entity is only logged: the notice below is still sent, and
                // the relationship is still kept on parent.
                if (related == null) {
                    log.warn("Relationship of " + meName + " to unknown monitored entity " + relationship);
                } else {
                    // The related entity gets the corresponding relationship type pointing back at
                    // meName, added to whatever relationships it already has, and is saved
                    // immediately.
                    related.setComponent(new MERelationshipsComponent((MERelationshipsComponent) related.getComponent(ComponentType.ME_RELATIONSHIPS),
                            new Relationship(meName, relationship.getRelationshipType().getCorrespondingRelationShipType())));
                    cfgStore.updateDefinition(related);
                }
                fireMEConfigurationChange(Relationship.createRelationshipChangedMessage(meName, "", relationship.getMonitoredEntityName(), relationship.getRelationshipType()));
            }
        }
        // An empty list removes the component instead of storing an empty one, which matches how a
        // missing component is read above.
        if (relationshipList.isEmpty()) {
            parent.removeComponentWithoutPropagating(ComponentType.ME_RELATIONSHIPS);
        } else {
            parent.setComponentWithoutPropagating(new MERelationshipsComponent(relationshipList));
        }
    }

    /**
     * Removes the relationships to meName from the monitored entity the relationship points at.
     */
    private void removeReverseRelationship(String meName, Relationship relationship) throws ADKException {
        PersistentDefinition related = cfgStore.findDefinitionByPath(relationship.getDefinitionPath());
        // A missing related definition, or one without relationships, leaves nothing to do.
        MERelationshipsComponent relationships = related == null ? null : (MERelationshipsComponent) related.getComponent(ComponentType.ME_RELATIONSHIPS);
        if (relationships != null) {
            MERelationshipsComponent remaining = relationships.toMERelationshipsComponentWithout(meName);
            // When nothing remains after dropping meName, the component is removed instead of
            // stored empty; either way the related entity is saved.
            if (remaining.getRelationships().isEmpty()) {
                related.removeComponent(ComponentType.ME_RELATIONSHIPS);
            } else {
                related.setComponent(remaining);
            }
            cfgStore.updateDefinition(related);
        }
    }

    /**
     * Deletes the monitored entity of that name, unless a running monitored entity depends on it.
     *
     * @return null when deleted (or already absent), otherwise why it was not
     */
    @Override
    public String deleteMonitoredEntity(String meName) {
        DefinitionPath mePath = mePath(meName);
        try {
            PersistentDefinition meDefinition = cfgStore.findDefinitionByPath(mePath);
            // An absent entity counts as deleted, so repeating a delete reports success.
            if (meDefinition == null) {
                return null;
            }
            MERelationshipsComponent relationships = meDefinition.getComponent(ComponentType.ME_RELATIONSHIPS);
            if (relationships != null) {
                // All one-to-many relationships are checked before anything changes, so a refused
                // delete leaves every definition as it was.
                for (Relationship relationship : relationships.getOneToManyRelationships()) {
                    // A relationship blocks the delete only when the agent returns a monitored
                    // entity for that name.
                    MonitoredEntity dependent = agent.getMonitoredEntity(relationship.getMonitoredEntityName());
                    if (dependent != null) {
                        return "Cannot delete " + meName + " because it is being used by the monitored server " + dependent.getRuntimeDefinition().getDisplayName();
                    }
                }
                // Many-to-one partners lose their relationships to meName before this entity's
                // definition is removed.
                for (Relationship relationship : relationships.getManyToOneRelationships()) {
                    removeReverseRelationship(meName, relationship);
                }
            }
            cfgStore.removeDefinition(mePath);
            return null;
        } catch (ADKException exception) {
            log.error("Failed to delete monitored entity " + meName, exception);
            return exception.getMessage();
        }
    }

    /**
     * Each call returns a new accessor, but every accessor works on this handler's live state.
     */
    public TestAccessor getTestAccessor() {
        return new TestAccessor();
    }

    public class TestAccessor {
        public ConcurrentMap<String, StatusPublisher> getStatusPublishers() {
            // Returns the map itself, so tests see and change the handler's publishers directly.
            return statusPublishers;
        }

        public void setMessageProcessor(MessageProcessor processor) {
            messageProcessor = processor;
        }
    }

    /**
     * Identifies a registered MEConfigurationListener by its class and subject.
     */
    public static final class MEConfigurationListenerKey {
        private final Class<?> listenerClass;
        private final String subject;

        public MEConfigurationListenerKey(Class<?> listenerClass, String subject) {
            this.listenerClass = listenerClass;
            this.subject = subject;
        }

        @Override
        public boolean equals(Object object) {
            // Classes are compared by identity, and subjects through String.valueOf, so a null
            // subject does not throw.
            return object instanceof MEConfigurationListenerKey && ((MEConfigurationListenerKey) object).listenerClass == listenerClass
                    && String.valueOf(subject).equals(String.valueOf(((MEConfigurationListenerKey) object).subject));
        }

        @Override
        public int hashCode() {
            // Uses the same String.valueOf form as equals, so equal keys hash alike; for a class
            // hash h and subject "c1", the result is h * 31 + "c1".hashCode().
            return listenerClass.hashCode() * 31 + String.valueOf(subject).hashCode();
        }

        @Override
        public String toString() {
            return listenerClass.getSimpleName() + "(" + subject + ")";
        }
    }

    /**
     * Forwards monitored-entity configuration changes to a client that subscribed to them.
     */
    private class ClientMEConfigurationListener implements MEConfigurationListener {
        private final String clientID;

        ClientMEConfigurationListener(String clientID) {
            this.clientID = clientID;
        }

        @Override
        public void configurationChanged(Message message) throws DataMgmtException {
            try {
                // Only ClientNotConnectedException is caught here; anything else thrown by the
                // send leaves this method.
                commService.sendTo(clientID, message);
            } catch (ClientNotConnectedException exception) {
                // A client that went away without a disconnect callback is dropped on its first
                // failed send, using the same key under which it subscribed.
                meConfigurationListeners.remove(new MEConfigurationListenerKey(ClientMEConfigurationListener.class, clientID));
            }
        }
    }

    /** One step of request processing; failures become ProcessMessageExceptions. */
    private interface Processing {
        Message run() throws Exception;
    }

    private static Message process(String what, Processing processing) throws ProcessMessageException {
        try {
            return processing.run();
        } catch (ProcessMessageException exception) {
            // Rethrown unchanged, so an invalid-request exception raised by a handler keeps its
            // kind and message instead of being wrapped.
            throw exception;
        } catch (Exception exception) {
            // Everything else, including runtime exceptions such as a NullPointerException on a
            // message without XML data, becomes a generic failure named after the step, for
            // example "Dataset subscribe failed".
            throw ProcessMessageException.genericProcessMessageException(what + " failed", exception);
        }
    }

    private static Message simpleResponse(boolean success, String exitStatus) {
        Message reply = new Message(MessageType.SIMPLE_RESPONSE);
        reply.setBooleanProperty("success", success);
        // exitStatus is left out, rather than set empty, when there is nothing to report.
        if (exitStatus != null) {
            reply.setProperty("exitStatus", exitStatus);
        }
        return reply;
    }

    private static DefinitionPath mePath(String meName) {
        // Monitored entities sit directly below the agent, so a name alone fixes the path.
        return new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, meName);
    }

    private PersistentDefinition findDefinition(DefinitionPath path) throws ProcessMessageException {
        PersistentDefinition definition = cfgStore.findDefinitionByPath(path);
        // Unlike cfgStore.findDefinitionByPath, a missing definition ends the request as an
        // invalid request instead of returning null.
        if (definition == null) {
            throw ProcessMessageException.invalidRequestException("No configuration found at " + path);
        }
        return definition;
    }

    private MonitoredEntity findMonitoredEntity(String meName) throws ProcessMessageException {
        MonitoredEntity monitoredEntity = agent.getMonitoredEntity(meName);
        if (monitoredEntity == null) {
            throw ProcessMessageException.invalidRequestException("The monitored entity '" + meName + "' does not exist or is disabled");
        }
        return monitoredEntity;
    }

    private static Element requestDetails(Message message) throws ProcessMessageException {
        // A message without XML data and one without the request-details child fail alike.
        Element details = message.getXMLData() == null ? null : message.getXMLData().getChild("request-details");
        if (details == null) {
            throw ProcessMessageException.invalidRequestException("The request-details element was not supplied");
        }
        return details;
    }

    private static Arguments requestArguments(Element root) {
        Map<String, String> arguments = new HashMap<String, String>();
        XMLHelper.extractArgumentValues(arguments, root);
        return Arguments.createArguments(arguments);
    }

    /**
     * "/applications/connections/test" becomes "connections/test", relative to the document
     * directory; other paths are refused.
     */
    private static String toDocumentPath(String method, String path) throws ProcessMessageException {
        String prefix = "/" + ElementNames.APPLICATIONS;
        // Adding "/" to both sides makes the prefix match whole segments. The prefix path itself
        // passes, while a longer first segment that begins with the same letters fails, as does a
        // null path.
        if (path == null || !(path + "/").startsWith(prefix + "/")) {
            throw ProcessMessageException.invalidRequestException("Unsupported path in " + method + ": " + path);
        }
        // Slashes left after the prefix are stripped, so a doubled slash gives the same document
        // path; the bare prefix maps to ".", the document directory itself.
        String documentPath = path.substring(prefix.length()).replaceFirst("^/+", "");
        return documentPath.isEmpty() ? "." : documentPath;
    }

    private static String parentOf(String documentPath) {
        int index = documentPath.lastIndexOf('/');
        // For "connections/test" the parent is "connections"; a single name such as "test" has the
        // parent ".".
        return index < 0 ? "." : documentPath.substring(0, index);
    }

    private static String nameOf(String documentPath) {
        // lastIndexOf gives -1 when there is no slash, so the whole path is the name: "test" stays
        // "test" and "." stays ".".
        return documentPath.substring(documentPath.lastIndexOf('/') + 1);
    }

    private static Map<String, String> requestProperties(Message message) {
        // LinkedHashMap keeps the properties in request order, and buildMEDefinition carries that
        // order into the connection properties.
        Map<String, String> properties = new LinkedHashMap<String, String>();
        if (message.getXMLData() != null) {
            XMLHelper.extractProperties(properties, message.getXMLData());
        }
        return properties;
    }

    /**
     * @return the relationships sent, or null when the request has no relationships element
     */
    private static List<Relationship> requestRelationships(Message message) throws ProcessMessageException {
        Element relationshipsElement = message.getXMLData() == null ? null : message.getXMLData().getChild("relationships");
        // Callers read null as "leave the relationships as they are", while an empty relationships
        // element yields an empty list that removes them all.
        if (relationshipsElement == null) {
            return null;
        }
        List<Relationship> relationships = new ArrayList<Relationship>();
        for (Element element : XMLHelper.cast(relationshipsElement.getChildren("relationship"))) {
            // An unknown relationshipType name makes valueOf throw IllegalArgumentException, which
            // process turns into a generic failure; a missing attribute is an invalid request.
            relationships.add(new Relationship(getMandatoryAttribute(element, "monitoredEntityName"),
                    RelationshipType.valueOf(getMandatoryAttribute(element, "relationshipType"))));
        }
        return relationships;
    }

    private EnhancedElement toMEElement(PersistentDefinition meDefinition, boolean getProperties) {
        EnhancedElement meElement = new EnhancedElement("monitoredEntity");
        meElement.setAttribute("name", meDefinition.getName());
        MEEnabledComponent enabled = meDefinition.getComponent(ComponentType.ME_ENABLED);
        // A definition without the enabled component is reported as disabled.
        meElement.setAttribute("enabled", enabled != null && enabled.isEnabled());
        TechnologyComponent technology = meDefinition.getComponent(ComponentType.TECHNOLOGY);
        // Without getProperties, only the name, enabled state, relationships and tags are sent.
        if (getProperties) {
            if (technology != null) {
                meElement.setAttribute("technologyPath", TechnologyComponent.toTechnologyPath(technology.getPath()));
            }
            PropertiesComponent properties = meDefinition.getComponent(ComponentType.PROPERTIES);
            if (properties != null && properties.getPropertyValue("FullVersion") != null) {
                meElement.setAttribute("version", properties.getPropertyValue("FullVersion"));
            }
            MEConnectionPropertiesComponent connectionProperties = meDefinition.getComponent(ComponentType.ME_CONNECTION_PROPERTIES);
            Map<String, String> values = new LinkedHashMap<String, String>();
            if (connectionProperties != null) {
                for (Property property : connectionProperties.getProperties()) {
                    // The reply carries each connection property's getEncryptedValue, not its
                    // plain value.
                    values.put(property.getName(), property.getEncryptedValue());
                }
            }
            XMLHelper.populateProperties(values, meElement, true);
        }
        MERelationshipsComponent relationships = meDefinition.getComponent(ComponentType.ME_RELATIONSHIPS);
        if (relationships != null) {
            EnhancedElement relationshipsElement = meElement.createChildElement("relationships");
            for (Relationship relationship : relationships.getRelationships()) {
                relationshipsElement.addContent(relationship.toXMLElement());
            }
        }
        TagsComponent tags = meDefinition.getComponent(ComponentType.TAGS);
        if (tags != null) {
            meElement.addContent(tags.toXMLElement());
        }
        return meElement;
    }

    private Message monitoredEntitiesReply(Collection<PersistentDefinition> meDefinitions, boolean getProperties) {
        EnhancedElement data = new EnhancedElement(ElementNames.ADK_DATA);
        // Every listing is tagged with this agent's unique ID, so a client can tell which agent it
        // came from.
        EnhancedElement monitoredEntities = data.createChildElement("monitoredEntities").setAttribute("agent", agentID);
        for (PersistentDefinition meDefinition : meDefinitions) {
            monitoredEntities.addContent(toMEElement(meDefinition, getProperties));
        }
        return new Message(MessageType.LIST_CUSTOMER_OBJECTS_REPLY, null, data, null, null);
    }

    private Message deletionReply(List<String> meNames) {
        EnhancedElement data = new EnhancedElement(ElementNames.ADK_DATA);
        EnhancedElement monitoredEntities = data.createChildElement("monitoredEntities");
        for (String meName : meNames) {
            // Each name is deleted on its own, so one failure does not stop the others.
            // deletionStatus is true exactly when deleteMonitoredEntity returned null, and
            // otherwise the failure text becomes the element's text.
            String failure = deleteMonitoredEntity(meName);
            EnhancedElement meElement = monitoredEntities.createChildElement("monitoredEntity").setAttribute("name", meName).setAttribute("deletionStatus", failure == null);
            if (failure != null) {
                meElement.setText(failure);
            }
        }
        return new Message(MessageType.DELETE_CUSTOMER_OBJECTS_REPLY, null, data, null, null);
    }

    /**
     * Adds the package details of the packages, each overridden by the package definition of the
     * same name below overrides, if given.
     */
    private void addPackageDetails(Collection<PersistentDefinition> packages, PersistentDefinition overrides,
                                   RequestContentType contentType, List<ClientPackageDetail> details) throws ADKException {
        for (PersistentDefinition packageDefinition : packages) {
            // The flag passed to the constructor is true exactly when overrides are applied
            // afterwards.
            ClientPackageDetail detail = new ClientPackageDetail(packageDefinition, cfgStore, overrides != null, true, contentType);
            if (overrides != null) {
                // Each package is paired with the child of overrides, of type PACKAGE, that has
                // the same name.
                detail.override(overrides.getChild(DefinitionType.PACKAGE, packageDefinition.getName()), false, contentType);
            }
            details.add(detail);
        }
    }

    private Collection<PersistentDefinition> packagesOf(PersistentDefinition meDefinition) {
        TechnologyComponent technology = meDefinition.getComponent(ComponentType.TECHNOLOGY);
        // An entity with no technology has no packages, which gives an empty list rather than an
        // error.
        return technology == null ? Collections.<PersistentDefinition>emptyList() : agent.getPackagesByTechnology(technology.getPath());
    }

    private void addTechnologyElements(PersistentDefinition definition, EnhancedElement parent) {
        // Recurses depth first, so the XML nesting mirrors the technology tree, with each
        // technology element holding those below it.
        for (PersistentDefinition technology : definition.getChildren(DefinitionType.TECHNOLOGY)) {
            EnhancedElement element = parent.createChildElement("technology").setAttribute("name", technology.getName())
                    .setAttribute("path", TechnologyComponent.toTechnologyPath(technology.getDefinitionPath()));
            if (technology.getDisplayName() != null) {
                element.setAttribute("displayName", technology.getDisplayName());
            }
            TechnologyContentComponent content = technology.getComponent(ComponentType.TECHNOLOGY_CONTENT);
            if (content != null) {
                element.setAttribute("type", content.getTechnologyDefinitionType().name());
                // Double.toString writes a version of 2 as "2.0".
                element.setAttribute("version", Double.toString(content.getVersion()));
            }
            addTechnologyElements(technology, element);
        }
    }

    /**
     * Handles the messages, one method per message type.
     */
    public class MessageProcessor {

        public Message acknowledgementRequest(final Message message) throws ProcessMessageException {
            return process("Acknowledgement", () -> {
                // Whatever AcknowledgeRequest throws becomes a failure through process; otherwise
                // the answer is always a plain success.
                new AcknowledgeRequest(message).process(agent);
                return simpleResponse(true, null);
            });
        }

        /**
         * Answers with the definition at the definitionPath property (or XPath), serialized.
         */
        public Message configurationRequest(final Message message) throws ProcessMessageException {
            return process("Configuration request", () -> {
                String path = message.getProperty("definitionPath");
                // definitionPath wins; XPath is read only when definitionPath is absent, and it is
                // then mandatory.
                DefinitionPath definitionPath = path == null ? DefinitionPath.fromXPath(message.getMandatoryProperty("XPath")) : new DefinitionPath(path);
                Message reply = new Message(MessageType.CONFIGURATION_VALUE);
                // The reply echoes the path as the client sent it, or the string form of the path
                // converted from the XPath.
                reply.setProperty("definitionPath", path == null ? definitionPath.toString() : path);
                reply.setXMLData(SimpleXMLUtils.toXML(findDefinition(definitionPath)));
                return reply;
            });
        }

        /**
         * Adds, changes or deletes the definition at definitionPath, as the Action property says;
         * the store persists the result.
         */
        public Message configurationUpdate(final Message message) throws ProcessMessageException {
            return process("Configuration update", () -> {
                DefinitionPath path = new DefinitionPath(message.getMandatoryProperty("definitionPath"));
                ConfigurationChangeType action = ConfigurationChangeType.parseAction(message.getProperty("Action"));
                if (log.isInfo()) {
                    log.info(action + " of " + path + " by " + message.getPrincipal());
                }
                // A delete needs no XML data; only add and change read a definition from the
                // message.
                if (action == ConfigurationChangeType.DELETE) {
                    cfgStore.removeDefinition(path);
                    return simpleResponse(true, null);
                }
                List<Element> children = message.getXMLData() == null ? Collections.<Element>emptyList() : XMLHelper.cast(message.getXMLData().getChildren());
                if (children.isEmpty()) {
                    throw ProcessMessageException.invalidRequestException("No definition supplied for " + path);
                }
                // Only the first child element is read, deserialized into the persistent class
                // that the path's definition type names.
                PersistentDefinition definition = SimpleXMLUtils.fromXML(children.get(0), path.getDefinitionType().getPersistentClass());
                if (action == ConfigurationChangeType.ADD) {
                    cfgStore.addDefinition(definition);
                } else {
                    // Any action other than ADD or DELETE is a change, and the definition must
                    // already exist; the stored one is updated from the one sent.
                    cfgStore.updateDefinition(findDefinition(path), definition);
                }
                return simpleResponse(true, null);
            });
        }

        public Message packageDetailRequest(final Message message) throws ProcessMessageException {
            return process("Package detail request", () -> {
                String packageName = message.getProperty("Package");
                List<PersistentDefinition> packages = new ArrayList<PersistentDefinition>();
                for (PersistentDefinition packageDefinition : cfgStore.getRootDefinition().getChildren(DefinitionType.PACKAGE)) {
                    // The package name matches case-insensitively, and without a Package property
                    // every package is returned.
                    if (packageName == null || packageName.equalsIgnoreCase(packageDefinition.getName())) {
                        packages.add(packageDefinition);
                    }
                }
                List<ClientPackageDetail> details = new ArrayList<ClientPackageDetail>();
                addPackageDetails(packages, null, RequestContentType.PACKAGE, details);
                Message reply = new Message(MessageType.PACKAGE_DETAIL_RESPONSE, null, new EnhancedElement(ElementNames.ADK_DATA), null, null);
                for (ClientPackageDetail detail : details) {
                    // detach is needed because JDOM refuses to add an element that still has a
                    // parent.
                    reply.getXMLData().addContent(SimpleXMLUtils.toXML(detail).detach());
                }
                // success is false when no package matched, for example after a misspelled name,
                // rather than raising an error.
                reply.setBooleanProperty("success", !details.isEmpty());
                return reply;
            });
        }

        /**
         * Runs the procedure on the monitored entity; the result goes to the sender as a DATASET
         * once the reply has been dispatched.
         */
        public Message interactiveProcedure(final Message message) throws ProcessMessageException {
            return process("Interactive procedure", () -> {
                // Called only to fail early with a clear error when request-details is missing;
                // its result is not used.
                requestDetails(message);
                InteractiveProcedureRequest request = new InteractiveProcedureRequest(agent, commService, message, message.getXMLData());
                Message reply = simpleResponse(true, null);
                // findMonitoredEntity fails for an unknown or disabled entity before any procedure
                // is started.
                reply.setDispatchListener(findMonitoredEntity(request.getMonitoredEntityName())
                        .executeProcedureInteractively(request.getDefinitionPath(), request.getParameters(), request, request.getPrincipal()));
                return reply;
            });
        }

        /**
         * Answers with the package details of the named monitored entity, with its own overrides.
         */
        public Message monitoredEntityConfigRequest(final Message message) throws ProcessMessageException {
            return process("Monitored entity configuration request", () -> {
                String meName = message.getMandatoryProperty("name");
                // Unlike the package request, an unknown entity is an invalid request here. The
                // packages come from the entity's technology and are paired with the entity's own
                // package definitions.
                PersistentDefinition meDefinition = findDefinition(mePath(meName));
                List<ClientPackageDetail> details = new ArrayList<ClientPackageDetail>();
                addPackageDetails(packagesOf(meDefinition), meDefinition, RequestContentType.PACKAGE, details);
                EnhancedElement data = new EnhancedElement(ElementNames.ADK_DATA);
                EnhancedElement meElement = data.createChildElement("monitoredEntity").setAttribute("name", meName);
                for (ClientPackageDetail detail : details) {
                    meElement.addContent(SimpleXMLUtils.toXML(detail).detach());
                }
                return new Message(MessageType.CUSTOMEROBJECT_CONFIGURATION_RESPONSE, null, data, null, null);
            });
        }

        /**
         * Answers each request-details element with a response holding the ancestors, package
         * details and property values asked for.
         */
        public Message getConfigurationListRequest(final Message message) throws ProcessMessageException {
            return process("Get configuration list request", () -> {
                EnhancedElement data = new EnhancedElement(ElementNames.ADK_DATA);
                // Every request-details element must resolve: one unknown path fails the whole
                // message, and no partial response is sent.
                for (Element requestElement : XMLHelper.cast(message.getXMLData().getChildren("request-details"))) {
                    ClientRequestDetail request = SimpleXMLUtils.fromXML(requestElement, ClientRequestDetail.class);
                    PersistentDefinition definition = findDefinition(request.getDefinitionPath());
                    ClientResponseDetail response = new ClientResponseDetail(request);
                    if (request.isIncludeAncestor()) {
                        // Walks up from the parent and stops before the agent, so ancestors are
                        // listed nearest first and the agent itself is never included.
                        for (PersistentDefinition ancestor = definition.getParent(); ancestor != null && ancestor.getDefinitionType() != DefinitionType.AGENT; ancestor = ancestor.getParent()) {
                            response.addAncestor(new ClientAncestorDetail(ancestor.getDefinitionPath().to2xXPath(), ancestor.getDisplayName(), false));
                        }
                    }
                    // Without a type, package details are built with NONE.
                    RequestContentType contentType = request.getType() == null ? RequestContentType.NONE : request.getType();
                    List<ClientPackageDetail> details = new ArrayList<ClientPackageDetail>();
                    // Only packages and monitored entities have package details; other definition
                    // types are answered with ancestors and properties only.
                    if (definition.getDefinitionType() == DefinitionType.PACKAGE) {
                        addPackageDetails(Collections.singletonList(definition), null, contentType, details);
                    } else if (definition.getDefinitionType() == DefinitionType.MONITORED_ENTITY) {
                        addPackageDetails(packagesOf(definition), definition, contentType, details);
                    }
                    for (ClientPackageDetail detail : details) {
                        response.addPackage(detail);
                    }
                    // Values are searched up the hierarchy, so a property not set on the
                    // definition may come from an ancestor. If no PROPERTIES component is found,
                    // every value is null.
                    PropertiesComponent properties = definition.findComponentInHeirarchy(ComponentType.PROPERTIES);
                    for (ClientPropertyDetail property : request.getProperties()) {
                        // Cloned so the request detail is not changed while the response is built.
                        ClientPropertyDetail value = property.clone();
                        value.setValue(properties == null ? null : properties.getPropertyValue(property.getName()));
                        response.addProperty(value);
                    }
                    data.addContent(SimpleXMLUtils.toXML(response).detach());
                }
                return new Message(MessageType.GET_CONFIGURATION_LIST_RESPONSE, null, data, null, null);
            });
        }

        /**
         * Sets the property values of each request-details element on the definition at its path.
         */
        public Message setConfigurationListRequest(final Message message) throws ProcessMessageException {
            return process("Set configuration list request", () -> {
                for (Element requestElement : XMLHelper.cast(message.getXMLData().getChildren("request-details"))) {
                    ClientRequestDetail request = SimpleXMLUtils.fromXML(requestElement, ClientRequestDetail.class);
                    PersistentDefinition definition = findDefinition(request.getDefinitionPath());
                    PropertiesComponent existing = definition.getComponent(ComponentType.PROPERTIES);
                    List<Property> changed = new ArrayList<Property>();
                    for (ClientPropertyDetail property : request.getProperties()) {
                        // An existing property keeps its settings and only takes the new value; an
                        // unknown name becomes a plain new property.
                        Property old = existing == null ? null : existing.getProperty(property.getName());
                        changed.add(old == null ? new Property(property.getName(), property.getValue()) : new Property(old, property.getValue()));
                    }
                    // When properties already exist the changed ones are merged into them;
                    // otherwise the changed list becomes the whole component.
                    definition.setComponentWithoutPropagating(existing == null ? new PropertiesComponent(changed)
                            : new PropertiesComponent(existing, changed.toArray(new Property[changed.size()])));
                    // Each definition is saved as soon as it is built, so if a later
                    // request-details element fails, the earlier ones stay saved.
                    cfgStore.updateDefinition(definition);
                }
                return simpleResponse(true, null);
            });
        }

        /**
         * Evaluates the expressions of the request for the monitored entity and package, and
         * answers with a DATASET of the results.
         */
        public Message expressionExecutionRequest(final Message message) throws ProcessMessageException {
            return process("Expression execution", () -> {
                Element details = requestDetails(message);
                String meName = getMandatoryAttribute(details, "monitoredEntity");
                String packageName = getMandatoryAttribute(details, "package");
                // One Arguments object, read from the whole message, is shared by every
                // expression.
                Arguments arguments = requestArguments(message.getXMLData());
                DataSetMessageContent content = new DataSetMessageContent(message.getProperty("Locale"), false);
                Element expressions = message.getXMLData().getChild("expressions");
                // A missing expressions element gives a dataset with no columns rather than an
                // error.
                for (Element expressionElement : XMLHelper.cast(expressions == null ? Collections.emptyList() : expressions.getChildren("expression"))) {
                    String name = getMandatoryAttribute(expressionElement, "name");
                    Expression expression = ExpressionFactory.getExpression(name, meName, packageName);
                    expression.setArguments(arguments);
                    expression.setExpressionText(expressionElement.getText());
                    // Each result becomes a column named after its expression, in request order.
                    content.addColumn(name, expression.evaluate());
                }
                Message reply = new Message(MessageType.DATASET, null, content.getXML(), null, null);
                reply.setProperty("monitoredEntity", meName);
                reply.setBooleanProperty("newData", true);
                return reply;
            });
        }

        /**
         * Reads an application document, a directory of them, their names only (childrenOnly), or
         * only whether it exists (availabilityOnly).
         */
        public Message applicationConfigurationRequest(final Message message) throws ProcessMessageException {
            return process("Application configuration request", () -> {
                String path = message.getProperty("path");
                String documentPath = toDocumentPath("applicationConfigurationRequest", path);
                boolean childrenOnly = message.getBooleanProperty("childrenOnly", false);
                Message reply = new Message(message.getBooleanProperty("availabilityOnly") ? MessageType.SIMPLE_RESPONSE : MessageType.APPLICATION_CONFIGURATION_VALUE);
                reply.setProperty("path", path);
                // childrenOnly is tested first, so it wins when availabilityOnly is set too.
                if (childrenOnly) {
                    EnhancedElement data = new EnhancedElement(ElementNames.ADK_DATA);
                    EnhancedElement children = data.createChildElement(ElementNames.SOSSE);
                    // Each document name becomes the name of an empty child element below the
                    // SOSSE element.
                    for (String name : documentManager.listDocumentsInDirecory(documentPath)) {
                        children.createChildElement(name);
                    }
                    reply.setXMLData(data);
                    reply.setBooleanProperty("success", true);
                } else if (message.getBooleanProperty("availabilityOnly", false)) {
                    reply.setBooleanProperty("success", documentManager.isDirectoryOrFilePresent(documentPath));
                } else {
                    Element document = documentManager.readDocument(parentOf(documentPath), nameOf(documentPath));
                    reply.setXMLData(document);
                    // A missing document gives success false with no XML data, not an error.
                    reply.setBooleanProperty("success", document != null);
                }
                return reply;
            });
        }

        /**
         * Subscribes (Subscribe "true") or unsubscribes the sender to CO_CHANGED_NOTIFICATION
         * messages.
         */
        public Message meChangedSubscriptionRequest(final Message message) throws ProcessMessageException {
            return process("CO changed subscription", () -> {
                // The client is identified by the Sender property, which must match the handle
                // clientDisconnected later receives for the subscription to be dropped there.
                String clientID = message.getMandatoryProperty("Sender");
                MEConfigurationListenerKey key = new MEConfigurationListenerKey(ClientMEConfigurationListener.class, clientID);
                if (message.getBooleanProperty("Subscribe")) {
                    // Subscribing again replaces the listener under the same key, so a client is
                    // notified once per change.
                    meConfigurationListeners.put(key, new ClientMEConfigurationListener(clientID));
                } else {
                    // Unsubscribing without a subscription is still answered with success.
                    meConfigurationListeners.remove(key);
                }
                return simpleResponse(true, null);
            });
        }

        /**
         * Creates and stores a monitored entity from the technology path, properties and
         * relationships sent.
         */
        public Message createCustomerObject(final Message message) throws ProcessMessageException {
            return process("Create monitored entity", () -> {
                // applicationSubPath is passed to createMEDefinition as its rootUrl argument.
                DefinitionProvider meDefinition = createMEDefinition(message.getMandatoryProperty("technologyPath"), requestProperties(message),
                        message.getProperty("applicationSubPath"));
                // The duplicate check comes before relationships are touched, so a refused create
                // changes no related entity.
                if (cfgStore.findDefinitionByPath(meDefinition.getDefinitionPath()) != null) {
                    throw ProcessMessageException.invalidRequestException("The monitored entity " + meDefinition.getName() + " already exists");
                }
                List<Relationship> relationships = requestRelationships(message);
                if (relationships != null) {
                    // Runs before addDefinition: related entities are saved now, and the new
                    // entity's own relationships are stored with it when it is added.
                    updateRelationships(meDefinition, relationships);
                }
                cfgStore.addDefinition(meDefinition);
                Message reply = new Message(MessageType.CREATE_CUSTOMER_OBJECT_REPLY);
                reply.setProperty("name", meDefinition.getName());
                reply.setBooleanProperty("success", true);
                return reply;
            });
        }

        public Message deleteMonitoredEntity(final Message message) throws ProcessMessageException {
            // A single name goes through the same deletionReply as a batch, so a failure shows in
            // deletionStatus and not as an exception.
            return process("Delete monitored entity", () -> deletionReply(Collections.singletonList(message.getMandatoryProperty("name"))));
        }

        /**
         * Deletes the monitored entities listed as monitoredEntities/monitoredEntity name="...".
         */
        public Message deleteMonitoredEntities(final Message message) throws ProcessMessageException {
            return process("Delete monitored entities", () -> {
                List<String> meNames = new ArrayList<String>();
                Element monitoredEntities = message.getXMLData() == null ? null : message.getXMLData().getChild("monitoredEntities");
                if (monitoredEntities != null) {
                    for (Element meElement : XMLHelper.cast(monitoredEntities.getChildren("monitoredEntity"))) {
                        // All names are read before any delete, so a missing name attribute
                        // refuses the whole batch with nothing deleted.
                        meNames.add(getMandatoryAttribute(meElement, "name"));
                    }
                }
                return deletionReply(meNames);
            });
        }

        public Message enableMonitoredEntity(final Message message) throws ProcessMessageException {
            return process("Enable monitored entity", () -> {
                String meName = message.getMandatoryProperty("name");
                PersistentDefinition meDefinition = cfgStore.findDefinitionByPath(mePath(meName));
                if (meDefinition == null) {
                    // A missing entity is answered with a failed simple response and an
                    // exitStatus, not with an invalid request.
                    return simpleResponse(false, "The monitored entity " + meName + " does not exist");
                }
                // Without an enabled property the entity is enabled.
                meDefinition.setComponentWithoutPropagating(new MEEnabledComponent(message.getBooleanProperty("enabled", true)));
                cfgStore.updateDefinition(meDefinition);
                return simpleResponse(true, null);
            });
        }

        public Message getMonitoredEntity(final Message message) throws ProcessMessageException {
            return process("Get monitored entity", () -> {
                PersistentDefinition meDefinition = cfgStore.findDefinitionByPath(mePath(message.getMandatoryProperty("name")));
                // An unknown name yields an empty list, not an error.
                return monitoredEntitiesReply(meDefinition == null ? Collections.<PersistentDefinition>emptyList() : Collections.singletonList(meDefinition),
                        message.getBooleanProperty("getProperties"));
            });
        }

        /**
         * Lists the monitored entities, only those of the technologyPath when it is given.
         */
        public Message listMonitoredEntities(final Message message) throws ProcessMessageException {
            return process("List monitored entities", () -> {
                String technologyPath = message.getProperty("technologyPath");
                List<PersistentDefinition> meDefinitions = new ArrayList<PersistentDefinition>();
                for (PersistentDefinition meDefinition : cfgStore.findDefinitionsByType(DefinitionType.MONITORED_ENTITY)) {
                    TechnologyComponent technology = meDefinition.getComponent(ComponentType.TECHNOLOGY);
                    // The agent's own entity, named Agent.ME_NAME, is never listed. The filter is
                    // a startsWith test against the lower-cased technology path, so a higher-level
                    // path also lists entities of technologies below it. Entities without a
                    // technology are listed only when no filter is given.
                    if (!Agent.ME_NAME.equals(meDefinition.getName()) && (technologyPath == null
                            || technology != null && technology.getPath().startsWith(TechnologyComponent.toDefinitionPath(technologyPath.toLowerCase())))) {
                        meDefinitions.add(meDefinition);
                    }
                }
                return monitoredEntitiesReply(meDefinitions, message.getBooleanProperty("getProperties"));
            });
        }

        public Message removeApplicationElement(final Message message) throws ProcessMessageException {
            return process("Remove application element", () -> {
                String documentPath = toDocumentPath("removeApplicationElement", message.getProperty("path"));
                // success is the DocumentManager's own result; a missing document is not an error
                // here.
                return simpleResponse(documentManager.removeDocument(parentOf(documentPath), nameOf(documentPath)), null);
            });
        }

        public Message renameApplicationElement(final Message message) throws ProcessMessageException {
            return process("Rename application element", () -> simpleResponse(documentManager.renameDocument(
                    toDocumentPath("renameApplicationElement", message.getProperty("parentPath")),
                    message.getMandatoryProperty("oldName"), message.getMandatoryProperty("newName")), null));
        }

        /**
         * Answers with the technology tree below the technology path ("" for all).
         */
        public Message technologyDefinitionRequest(final Message message) throws ProcessMessageException {
            return process("Technology definition request", () -> {
                // An empty or absent path lists every technology from the root; otherwise the
                // lower-cased path must exist.
                String path = message.getProperty("path", "");
                PersistentDefinition root = path.isEmpty() ? cfgStore.getRootDefinition() : findDefinition(TechnologyComponent.toDefinitionPath(path.toLowerCase()));
                EnhancedElement data = new EnhancedElement(ElementNames.ADK_DATA);
                addTechnologyElements(root, data);
                Message reply = new Message(MessageType.TECHNOLOGY_DEFINITION_REPLY, null, data, null, null);
                reply.setProperty("path", path);
                return reply;
            });
        }

        /**
         * Stores each child of the request as a document under the path.
         */
        public Message updateApplicationElement(final Message message) throws ProcessMessageException {
            return process("Update application element", () -> {
                String documentPath = toDocumentPath("updateApplicationElement", message.getProperty("path"));
                // Each child element's name is the document name and its text is the content; all
                // go below the same document path.
                for (Element document : XMLHelper.cast(message.getXMLData().getChildren())) {
                    documentManager.saveDocument(documentPath, document.getName(), document.getText());
                }
                return simpleResponse(true, null);
            });
        }

        /**
         * Changes the technology, connection properties and (when sent) relationships of an
         * existing monitored entity, named by the name property or else by its derived name.
         */
        public Message updateMonitoredEntity(final Message message) throws ProcessMessageException {
            return process("Update monitored entity", () -> {
                // The definition is rebuilt from the request as for a create, but it is never
                // stored itself; only two of its components are copied.
                DefinitionProvider changed = buildMEDefinition(message.getMandatoryProperty("technologyPath"), requestProperties(message));
                // The name property wins; without it, the name derived from the new properties
                // selects the entity.
                String meName = message.getProperty("name", changed.getName());
                PersistentDefinition meDefinition = cfgStore.findDefinitionByPath(mePath(meName));
                Message reply = new Message(MessageType.UPDATE_CUSTOMER_OBJECT_REPLY);
                reply.setProperty("name", meName);
                reply.setBooleanProperty("success", meDefinition != null);
                // A missing entity returns this reply with success false and a Message property,
                // not an exception.
                if (meDefinition == null) {
                    reply.setProperty("Message", "The monitored entity " + meName + " does not exist");
                    return reply;
                }
                // Enabled state, tags and other components stay as they were, and relationships
                // change only when the request has a relationships element.
                meDefinition.setComponentWithoutPropagating(changed.getComponent(ComponentType.TECHNOLOGY));
                meDefinition.setComponentWithoutPropagating(changed.getComponent(ComponentType.ME_CONNECTION_PROPERTIES));
                List<Relationship> relationships = requestRelationships(message);
                if (relationships != null) {
                    updateRelationships(meDefinition, relationships);
                }
                cfgStore.updateDefinition(meDefinition);
                return reply;
            });
        }

        /**
         * Runs the procedure definition sent with the request on the monitored entity and answers
         * with its result as a DATASET.
         */
        public Message arbitraryProcedure(final Message message) throws ProcessMessageException {
            return process("Arbitrary procedure", () -> {
                String meName = getMandatoryAttribute(requestDetails(message), "monitoredEntity");
                MonitoredEntity monitoredEntity = findMonitoredEntity(meName);
                Element procedureElement = null;
                for (Element child : XMLHelper.cast(message.getXMLData().getChildren())) {
                    // The last child other than request-details and arguments is taken as the
                    // procedure; earlier candidates are ignored.
                    if (!child.getName().equals("request-details") && !child.getName().equals("arguments")) {
                        procedureElement = child;
                    }
                }
                if (procedureElement == null) {
                    throw ProcessMessageException.invalidRequestException("No procedure supplied");
                }
                PersistentDefinition procedureDefinition = SimpleXMLUtils.fromXML(procedureElement, DefinitionType.PROCEDURE.getPersistentClass());
                DefinitionProvider provider = monitoredEntity.getDefinitionProvider();
                Procedure procedure = new Procedure(new ProcedureDefinition(provider, procedureDefinition), monitoredEntity, provider);
                // The procedure is queued on the entity and run with the request's arguments, and
                // its result is wrapped as the dataset.
                DataSetMessageContent content = new DataSetMessageContent(message.getProperty("Locale"),
                        monitoredEntity.executeProcedureViaQueue(procedure, requestArguments(message.getXMLData())), false);
                Message reply = new Message(MessageType.DATASET, null, content.getXML(), null, null);
                reply.setProperty("monitoredEntity", meName);
                return reply;
            });
        }

        /**
         * Answers with the keys the rule's key column currently has on the monitored entity.
         */
        public Message getKeysRequest(final Message message) throws ProcessMessageException {
            return process("Get keys request", () -> {
                Element details = requestDetails(message);
                String meName = getMandatoryAttribute(details, "monitoredEntity");
                String packageName = getMandatoryAttribute(details, "package");
                // The rule is found below its package, under the agent; an unknown package or rule
                // is an invalid request.
                PersistentDefinition ruleDefinition = findDefinition(new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.PACKAGE, packageName,
                        DefinitionType.RULE, getMandatoryAttribute(details, "rule")));
                RuleContentComponent ruleContent = ruleDefinition.getComponent(ComponentType.RULE_CONTENT);
                // Without rule content or a key column, the answer is an empty keys element.
                String keyColumn = ruleContent == null ? null : ruleContent.getPrettyKeyColumnName(cfgStore);
                // A TreeSet removes keys repeated across the history and returns them sorted.
                Set<String> keys = new TreeSet<String>();
                if (keyColumn != null) {
                    // The column is identified as meName:package$column, for example
                    // db1:Sales$Region for entity db1, package Sales and key column Region.
                    for (Column column : agent.getColumnHistory(new FixedIdentifier(meName + ":" + packageName + "$" + keyColumn),
                            requestArguments(message.getXMLData())).getColumns()) {
                        for (int index = 0; index < column.size(); index++) {
                            // Null values are skipped.
                            if (column.getStringValue(index) != null) {
                                keys.add(column.getStringValue(index));
                            }
                        }
                    }
                }
                EnhancedElement data = new EnhancedElement(ElementNames.ADK_DATA);
                EnhancedElement keysElement = data.createChildElement("keys");
                for (String key : keys) {
                    keysElement.createChildElement("key").setAttribute("value", key);
                }
                return new Message(MessageType.GET_KEYS_RESPONSE, null, data, null, null);
            });
        }

        /**
         * Answers with the connection properties a technology asks for.
         */
        public Message technologyPropertyRequest(final Message message) throws ProcessMessageException {
            return process("Technology property request", () -> {
                String path = message.getMandatoryProperty("path");
                PropertiesComponent properties = findDefinition(TechnologyComponent.toDefinitionPath(path.toLowerCase())).getComponent(ComponentType.PROPERTIES);
                EnhancedElement data = new EnhancedElement(ElementNames.ADK_DATA);
                // A technology without PROPERTIES is answered with an empty properties element;
                // otherwise the overlaid properties are sent, the same ones buildMEDefinition
                // uses.
                Property.addPropertiesElement(properties == null ? Collections.<Property>emptyList() : properties.getOverlaidProperties(cfgStore).getProperties(), data);
                Message reply = new Message(MessageType.TECHNOLOGY_PROPERTY_REPLY, null, data, null, null);
                reply.setProperty("path", path);
                return reply;
            });
        }

        public Message snoozeRequest(final Message message) throws ProcessMessageException {
            return process("Snooze request", () -> {
                new SnoozeRequest(message, agent, cfgStore).process();
                return simpleResponse(true, null);
            });
        }

        /**
         * Registers a dataset subscription; the monitored entity is subscribed once the reply has
         * been dispatched. A missing or disabled monitored entity is reported in the reply.
         */
        public Message datasetSubscribe(final Message message) throws ProcessMessageException {
            return process("Dataset subscribe", () -> {
                String subject = ProcedureSubscription.createUniqueSubject(message);
                // A second subscribe to the same subject is refused rather than replacing the
                // first.
                if (datasetSubscriptions.containsKey(subject)) {
                    throw ProcessMessageException.invalidRequestException("Already subscribed to " + subject);
                }
                ProcedureSubscription subscription;
                try {
                    subscription = new ProcedureSubscription(agent, commService, message);
                } catch (EnvironmentalException exception) {
                    // An EnvironmentalException from the constructor is a reported failure:
                    // nothing is stored, and the reply carries its message.
                    return simpleResponse(false, exception.getMessage());
                }
                // Stored before the reply is built, so an unsubscribe or disconnect that arrives
                // after the reply finds it.
                datasetSubscriptions.put(subject, subscription);
                Message reply = simpleResponse(true, null);
                reply.setDispatchListener(subscription);
                return reply;
            });
        }

        public Message datasetUnsubscribe(final Message message) throws ProcessMessageException {
            return process("Dataset unsubscribe", () -> {
                // success tells whether a subscription was found and ended.
                ProcedureSubscription subscription = datasetSubscriptions.remove(ProcedureSubscription.createUniqueSubject(message));
                if (subscription != null) {
                    subscription.unsubscribe();
                }
                return simpleResponse(subscription != null, null);
            });
        }

        /**
         * Creates the status publisher for the request; it starts publishing once the reply has
         * been dispatched.
         */
        public Message statusSubscribe(final Message message) throws ProcessMessageException {
            return process("Status subscribe", () -> {
                StatusSubscriptionRequest request;
                try {
                    request = new StatusSubscriptionRequest(agent, message);
                } catch (DataMgmtException exception) {
                    // A bad status subscription request becomes an invalid request that carries
                    // the original message and cause.
                    throw ProcessMessageException.invalidRequestException(exception.getMessage(), exception);
                }
                // The subscriber is the client's unique name when the message has a client,
                // otherwise the Sender property; clientDisconnected matches publishers through it.
                String subscriberID = message.getClient() == null ? message.getProperty("Sender") : message.getClient().getUniqueName();
                StatusPublisher publisher = request.createStatusPublisher(subscriberID, agent, commService, eventService, request,
                        scheduleService, message.getIntProperty("SequenceNumber", 0), true);
                // A new subscription to the same subject replaces the old publisher, which is
                // stopped. datasetSubscribe, by contrast, refuses duplicates.
                StatusPublisher previous = statusPublishers.put(request.getSubject(), publisher);
                if (previous != null) {
                    previous.stop();
                }
                // Only publishers that ask for it receive monitored-entity change notices.
                if (publisher.isMEConfigurationChangeListener()) {
                    meConfigurationListeners.put(publisher.createListenerKey(), publisher);
                }
                Message reply = simpleResponse(true, null);
                reply.setDispatchListener(publisher);
                return reply;
            });
        }

        public Message statusUnsubscribe(final Message message) throws ProcessMessageException {
            return process("Status unsubscribe", () -> {
                // The removed publisher leaves the listener map before it is stopped, and success
                // tells whether one was found.
                StatusPublisher publisher = statusPublishers.remove(StatusSubscriptionRequest.createUniqueSubject(message));
                if (publisher != null) {
                    meConfigurationListeners.remove(publisher.createListenerKey());
                    publisher.stop();
                }
                return simpleResponse(publisher != null, null);
            });
        }

        public Message statusHistoryRequest(final Message message) throws ProcessMessageException {
            return process("Status history request", () -> new StatusHistoryRequest(message).createReply(agent, dataService));
        }

        public Message statusCurrentRequest(final Message message) throws ProcessMessageException {
            return process("Status current request", () -> new StatusCurrentRequest(message).createReply(agent));
        }

        /**
         * Answers with the text of a file below the configuration directory, such as
         * "Package/name/version/file".
         */
        public Message getConfigDocumentRequest(final Message message) throws ProcessMessageException {
            return process("Configuration document request", () -> {
                String fileName = message.getMandatoryProperty("File");
                // Both the directory and the requested file are made canonical, which resolves "."
                // and ".." segments, before they are compared.
                File directory = cfgStore.getRootDefinition().getPersistenceDirectory().getCanonicalFile();
                File file = new File(directory, fileName).getCanonicalFile();
                // Path.startsWith compares whole name elements, so a name such as "../other" that
                // resolves outside is refused, and so is a sibling directory whose name merely
                // begins the same way.
                if (!file.toPath().startsWith(directory.toPath())) {
                    throw ProcessMessageException.invalidRequestException("File is outside the configuration directory: " + fileName);
                }
                // A missing file, or a name that is a directory, gives success false with the
                // message as exitStatus.
                if (!file.isFile()) {
                    return simpleResponse(false, "The system cannot find the file specified: " + fileName);
                }
                EnhancedElement data = new EnhancedElement(ElementNames.ADK_DATA);
                data.createChildElement(ElementNames.DOCUMENT, FileUtils.readUTF8FileContents(file, true));
                Message reply = new Message(MessageType.CONFIG_DOCUMENT_REPLY, null, data, null, null);
                reply.setProperty("File", fileName);
                return reply;
            });
        }

        public Message testEmail(final Message message) throws ProcessMessageException {
            // The email service's answer goes back as exitStatus, and success is always true here.
            return process("Test email", () -> simpleResponse(true, agent.getEnvironment().getEmailService().testEmail(message)));
        }

        /**
         * Connects a temporary test monitored entity built from the request, then removes it.
         */
        public Message testCustomerObject(final Message message) throws ProcessMessageException {
            return process("Test monitored entity", () -> {
                Map<String, String> properties = requestProperties(message);
                // The testconnection flag travels as an ordinary connection property of the
                // temporary entity.
                properties.put("testconnection", "true");
                DefinitionProvider built = buildMEDefinition(message.getMandatoryProperty("technologyPath"), properties);
                // The _test suffix keeps the temporary entity's path apart from a real entity with
                // the derived name.
                DefinitionProvider testDefinition = new DefinitionProvider(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, built.getName() + "_test");
                for (Component component : new ArrayList<Component>(built.getComponents())) {
                    testDefinition.setComponentWithoutPropagating(component);
                }
                testDefinition.setComponentWithoutPropagating(new MEEnabledComponent(true));
                DefinitionProvider.setMonitoredEntityDefinitionProvider(cfgStore, testDefinition);
                // Added as a test definition; findMonitoredEntity then fails as an invalid request
                // if the agent has no entity under the test name.
                cfgStore.addTestDefinition(testDefinition);
                try {
                    Properties result = findMonitoredEntity(testDefinition.getName()).testConnection();
                    Message reply = new Message(MessageType.TEST_CUSTOMER_OBJECT_REPLY);
                    reply.setProperty("success", result.getProperty("success"));
                    reply.setProperty("Message", result.getProperty("Message"));
                    return reply;
                } finally {
                    // The finally block removes the temporary definition whether the test
                    // succeeds, fails or throws.
                    cfgStore.removeDefinition(testDefinition.getDefinitionPath());
                }
            });
        }

        public Message testSNMP(final Message message) throws ProcessMessageException {
            // As with testEmail, the service's answer becomes the exitStatus of a reply that
            // always reports success.
            return process("Test SNMP", () -> simpleResponse(true, agent.getEnvironment().getSnmpService().testSnmpTrap(message)));
        }
    }
}
