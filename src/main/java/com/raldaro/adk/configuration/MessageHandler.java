/*
 * Combines PicoContainer's Startable lifecycle with ServerMessageListener and adds configuration
 * operations. It fires an ME configuration change for a Message and builds a DefinitionProvider
 * for a type from key properties and a root URL. It also updates a parent definition's
 * relationships and deletes a monitored entity by path, returning a String.
 */
package com.raldaro.adk.configuration;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ServerMessageListener;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.configuration.component.Relationship;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.DataMgmtException;

import java.util.List;
import java.util.Map;

import org.picocontainer.Startable;

public interface MessageHandler extends Startable, ServerMessageListener {
    void fireMEConfigurationChange(Message msg) throws DataMgmtException;

    DefinitionProvider createMEDefinition(String type, Map<String, String> keyProperties, String rootUrl) throws ADKException, ProcessMessageException;

    void updateRelationships(PersistentDefinition parent, List<Relationship> relationshipList) throws ADKException;

    String deleteMonitoredEntity(String path);
}
