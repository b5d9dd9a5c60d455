/*
 * Reconciles the node entities of an Oracle RAC cluster entity with the instances that a child
 * procedure reports. execute resolves the cluster entity named by the command and returns early,
 * marking the command valid, when the entity is not RAC or its UpdateRACConnection property
 * disables updating. Otherwise it stores the command and timestamp, which getRACNodes reads.
 * getRACNodes runs the RACNodes procedure and deletes contained entities that no reported instance
 * matches. It then creates a definition for each new node from the cluster's components, or
 * refreshes a known node, and saves the cluster definition. Outcomes are reported on the command
 * rather than thrown.
 */
package com.raldaro.adk.runtime.collector.oracle;

import com.raldaro.adk.configuration.MessageHandler;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.MEConnectionPropertiesComponent;
import com.raldaro.adk.configuration.component.MERelationshipsComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.Relationship;
import com.raldaro.adk.configuration.component.RelationshipType;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.JavaCollector;
import com.raldaro.adk.runtime.collector.sqlserver.DiagnoseCPU;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;
import com.raldaro.adk.util.log.Log;

import java.util.Collection;

public class UpdateRACConnection {

    private static final Log log = new Log(DiagnoseCPU.class);
    /**
     * Set by execute just before getRACNodes and read there, so they hold the state of the latest
     * execute call.
     */
    private Command command;
    private MonitoredEntity racConnectionME;
    private long overridingTimeStamp;
    
    private static final String nodeConnectionSuffix = ".soo";
    private static final String racConnectionSuffix = ".sorac";
    private static final String DATABASE_DISPLAY_NAME = "databaseDisplayName";
    /**
     * Looked up from the agent's environment only when an entity is about to be deleted.
     */
    private MessageHandler messageHandler;

    public void execute(Command command, Agent agent, long overridingTimeStamp) {

        if (log.isDebug()) {
            log.debug("execute(" + command + ", " + overridingTimeStamp + ")");
        }
        
        // A missing entity marks the command invalid with the not-found exit status and skips all
        // updates.
        racConnectionME = agent.getMonitoredEntity(command.getMonitoredEntityName());
        if (racConnectionME == null) {
            command.setErrorCode(ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitValue());
            command.setErrorText(ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitMessage());
            command.setValid(false);
            return;
        }
        
        //non-RAC instance won't do anything.
        if (! racConnectionME.isRACMonitoredEntity()) {
            // A non-RAC entity needs no node entities, so the command succeeds with no changes.
            command.setValid(true);
            return;
        }
        
        //check MEConnectionProperties whether user change old RAC instance to "non-RAC" instance.
        String updateRacConnProp = racConnectionME.getConnectionProperty("UpdateRACConnection");
        // An absent property counts as enabled; otherwise only a case-insensitive "true" enables,
        // so "TRUE" proceeds while "false" or "no" stops here with a valid command.
        boolean updateRacConn = updateRacConnProp == null ? true : "true".equalsIgnoreCase(updateRacConnProp);
        if (! updateRacConn) {
            command.setValid(true);
            return;
        }
        
        // These fields must be set before getRACNodes, which reads them instead of taking
        // parameters.
        this.command = command;
        this.overridingTimeStamp = overridingTimeStamp;

        getRACNodes(agent);

    }
    
    private void getRACNodes(Agent agent) {

        // ||=======================================================================
        // ||getRACNodes
        // ||
        // || This Procedure returns the list of the nodes of Oracle RAC environment
        // ||=====================================================

        try {

            // *********** Child-Procedure execution ************************
            ProcedureResult pr = JavaCollector.executeChildProcedure(command, racConnectionME, "oracle", "RACNodes",
                    overridingTimeStamp);

            // Rows are counted from inst_number, and host and instance are read at the same
            // indexes, so those columns must hold at least as many rows.
            Column idColumn = JavaCollector.getColumn(pr, "inst_number");
            Column hostColumn = JavaCollector.getColumn(pr, "host");
            Column instanceColumn = JavaCollector.getColumn(pr, "instance");

            //Delete an existing ME from environment if its instance does not exist anymore
            DefinitionProvider racDefinition = racConnectionME.getDefinitionProvider();
            String racConnectionMEName = racConnectionME.getMonitoredEntityName();
        
            // When the cluster has no relationships component, the deletion pass is skipped
            // entirely.
            MERelationshipsComponent rsComponent = (MERelationshipsComponent)racDefinition.getComponent(ComponentType.ME_RELATIONSHIPS);
            // A related entity is deleted unless its name equals the node entity name built from
            // one of the returned instance values, trimmed and lower-cased.
            if (rsComponent != null) {
                Collection<Relationship> oneToManyRelationships = rsComponent.getRelationshipsByType(RelationshipType.RAC_CLUSTER_CONTAINING);
                for (Relationship relationship : oneToManyRelationships) {
                    String relatedMEName = relationship.getMonitoredEntityName();
                    boolean meExist = false;

                    // Compares case-sensitively against node names built from every row; the loop
                    // keeps scanning after a match, which only sets the flag.
                    for (int i = 0; i < idColumn.size(); i++) {
                        String instance = instanceColumn.getStringValue(i).trim().toLowerCase();
                        if(relatedMEName.equals(nodeMEName(racConnectionMEName, instance))){
                            meExist = true;
                        }    
                    }
                    if(!meExist){
                        // The handler is fetched for each entity to delete, and deletion is by
                        // entity name.
                        messageHandler = (MessageHandler) agent.getEnvironment().findSingleton(MessageHandler.class.getSimpleName());                        
                        messageHandler.deleteMonitoredEntity(relatedMEName);
                    }               
                }
            }
          
            // Second pass: for each reported row, a node entity is created when absent, or
            // refreshed when it is known on the same host.
            for (int i = 0; i < idColumn.size(); i++) {

                // Lower-casing makes the node name independent of how the procedure cases instance
                // names; the host is only trimmed.
                String instance = instanceColumn.getStringValue(i).trim().toLowerCase();
                String host = hostColumn.getStringValue(i).trim();
                long racInstanceNum = idColumn.getLongValue(i);

                // **** New Connection Generation and Assignement
                // The RAC MonitoredEntity ran the Child-Procedure to get the RAC nodes List;
                // its MEConnectionProperties are copied to the node MonitoredEntities.
                
                // | Build consequently RAC Node's MonitoredEntity Connection Name with DatabaseName and suffix: '.soo'
                //
                // full name to avoid duplicates:
                // remove trailing .sorac if exists; otherwise original name is used
                if (!Strings.isNullOrEmpty(instance)) {//instance_name may be null if running on single instance.
                    
                    // This is the same name the deletion pass compares against, so kept nodes and
                    // created nodes line up.
                    String nodeMEName = nodeMEName(racConnectionMEName, instance);

                    MonitoredEntity me = agent.getMonitoredEntity(nodeMEName);
                    // No entity has that name yet, so a new node definition is built and
                    // persisted.
                    if (me == null) {

                        // Create the definition in the environment
                        // Set environment properties to the 'RAC Node ME'-MonitoredEntity.
                        // Run-time properties are removed. Only definition properties are stored.
                        DefinitionProvider nodeDefinition = (DefinitionProvider) DefinitionType.MONITORED_ENTITY.createPersistentDefinition(
                                DefinitionPathConstants.AGENT, nodeMEName);

                        // Every cluster component is copied to the node; only the connection
                        // properties component is rewritten.
                        Collection<Component> components = racDefinition.getComponents();
                        
                        for (Component component : components) {
                            if (component.getComponentType().equals(ComponentType.ME_CONNECTION_PROPERTIES)) {
                                CaseInsensitiveHashMap<Property> racProperty = ((MEConnectionPropertiesComponent) component).asPropertiesMap();

                                // delete run-time properties from definition
                                if (racProperty.containsKey("host")) {
                                    // host, rac and connectionName are dropped from the cluster's
                                    // connection properties before the node's own values are put.
                                    racProperty.remove("host");
                                }

                                if (racProperty.containsKey("rac")) {
                                    racProperty.remove("rac");
                                }

                                if (racProperty.containsKey("connectionName")) {
                                    racProperty.remove("connectionName");
                                }

                                // For displayName "Sales" and instance orcl1, the node gets
                                // databaseDisplayName "Sales" and displayName "Sales orcl1";
                                // without a cluster displayName, the node's displayName is just
                                // orcl1.
                                String nodeDislayName = instance;
                                Property displayName = racProperty.get("displayName");
                                if (displayName != null) {
                                    racProperty.put(DATABASE_DISPLAY_NAME, new Property(DATABASE_DISPLAY_NAME,
                                            displayName.getValue()));
                                    nodeDislayName = displayName.getValue() + " " + nodeDislayName;
                                    racProperty.remove("displayName");
                                }

                                // replace with instance run-time specifics
                                // this will allow translation to produce correct Instances
                                // names for RAC nodes
                                racProperty.put("host", new Property("host", host));

                                // assign instance and connection name properties
                                racProperty.put("instance_name", new Property(
                                        "instance_name", instance));
                                racProperty.put("connectionName", new Property("connectionName", nodeMEName));
                                // The instance number is stored as text; the known-node branch
                                // parses it back to detect a change.
                                racProperty.put("RACInstanceNumber", new Property("RACInstanceNumber", String.valueOf(racInstanceNum)));
                                racProperty.put("displayName", new Property("displayName", nodeDislayName));
                                // Built from the edited map's values, so it carries the removals
                                // and replacements made above.
                                nodeDefinition.setComponent(new MEConnectionPropertiesComponent(racProperty.values()));
                            } else {
                                // just set all the other components, do not change them
                                nodeDefinition.setComponent(component);
                            }
                        }
                          
                        // SET new RAC_MEMBER_OF_CLUSTER relationship
                        MERelationshipsComponent relationshipComponent = new MERelationshipsComponent(
                                new Relationship(racConnectionME.getMonitoredEntityName(), RelationshipType.RAC_MEMBER_OF_CLUSTER));
                        // Links the node back to the cluster as a member.
                        nodeDefinition.setComponent(relationshipComponent);

                        // The node definition is registered as an entity definition provider with
                        // the configuration store, then added as a definition.
                        DefinitionProvider.setMonitoredEntityDefinitionProvider(agent.getEnvironment().getConfigurationStore(), nodeDefinition);
                        agent.getEnvironment().getConfigurationStore().addDefinition(nodeDefinition);

                        // **** Relationship RACR (Oracle RAC Container--> contains for rac nodes of the cluster)
                        Relationship relationship = new Relationship(nodeMEName, RelationshipType.RAC_CLUSTER_CONTAINING);
                        // The cluster gets a containing relationship to the new node, passed
                        // together with the cluster's current relationships component.
                        MERelationshipsComponent component = new MERelationshipsComponent(
                                (MERelationshipsComponent) racDefinition.getComponent(ComponentType.ME_RELATIONSHIPS), relationship);
                        racDefinition.setComponent(component);
                    } else {
                        // node is known on the same host: refresh instance number and relationship
                        if (host.equals(me.getProperty("host"))) {
                            String oldRacInstanceNumText = me.getMEPropertyOnly("RACInstanceNumber");
                            // A missing or non-numeric stored number makes parseLong throw, and
                            // the catch below turns that into an invalid command.
                            if (Long.parseLong(oldRacInstanceNumText) != racInstanceNum) {
                                DefinitionProvider provider = me.getDefinitionProvider(); 
                               
                                MEConnectionPropertiesComponent oldComponent = (MEConnectionPropertiesComponent) provider.getComponent(ComponentType.ME_CONNECTION_PROPERTIES);
                                CaseInsensitiveHashMap<Property> racProperty = oldComponent.asPropertiesMap();
                                
                                //Update the instance number if the value is different with the stored one.
                                racProperty.put("RACInstanceNumber", new Property("RACInstanceNumber", String.valueOf(racInstanceNum)));

                                provider.setComponent(new MEConnectionPropertiesComponent(racProperty.values()));

                                // Only the node's connection properties change, and the update
                                // goes through the node entity's own configuration store.
                                me.getConfigurationStore().updateDefinition(provider);
                            }
                            boolean relationshipExist = false;
                            MERelationshipsComponent relationshipCom = (MERelationshipsComponent)racDefinition.getComponent(ComponentType.ME_RELATIONSHIPS);
                            
                            if (relationshipCom != null) {
                                // check to make sure that relationship doesn't already exist
                                Collection<Relationship> shipList = relationshipCom.getRelationshipsByType(RelationshipType.RAC_CLUSTER_CONTAINING);
                                for (Relationship ship : shipList) {
                                    // Case-insensitive here, unlike the case-sensitive match in
                                    // the deletion pass.
                                    if (nodeMEName.equalsIgnoreCase(ship.getMonitoredEntityName())) {
                                        relationshipExist = true;
                                        break;
                                    }
                                }
                            }
                            
                            // Adds the cluster-to-node containing link for a known node that the
                            // cluster does not yet list.
                            if (!relationshipExist) {
                                // **** Relationship RACR (Oracle RAC Container--> contains for rac nodes of the cluster)
                                Relationship relationship = new Relationship(nodeMEName, RelationshipType.RAC_CLUSTER_CONTAINING);
                                MERelationshipsComponent component = new MERelationshipsComponent(
                                        (MERelationshipsComponent) racDefinition.getComponent(ComponentType.ME_RELATIONSHIPS), relationship);
                                racDefinition.setComponent(component);
                            }
                        }

                    }

                    // Saved once per non-empty instance row, whether or not the cluster definition
                    // changed in this iteration.
                    agent.getEnvironment().getConfigurationStore().updateDefinition(racDefinition);
                
                }
            }

            // Reached only when every step above completed without throwing.
            command.setValid(true);

        } catch (Exception e) {
            // Any exception from the steps above marks the command invalid with code 300 and the
            // exception text; deletions and saves already made are not undone.
            if (log.isDebug()) {
                log.debug("Command execution failure: " + command, e);
            }
            command.setErrorCode(300);
            command.setErrorText(e.toString());
            command.setValid(false);
        }
    
    }

    /**
     * Builds a node entity name by cutting the cluster name at the first .sorac and appending the
     * instance and .soo, with no separator; for prod.sorac and orcl1 this gives prodorcl1.soo, and
     * for prod with no suffix it also gives prodorcl1.soo.
     */
    private static String nodeMEName(String racConnectionMEName, String instance) {
        if (racConnectionMEName.endsWith(racConnectionSuffix)) {
            return racConnectionMEName.substring(0, racConnectionMEName.indexOf(racConnectionSuffix))
                    + instance + nodeConnectionSuffix;
        }
        return racConnectionMEName + instance + nodeConnectionSuffix;
    }
}
