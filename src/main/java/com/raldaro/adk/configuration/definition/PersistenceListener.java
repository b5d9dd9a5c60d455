package com.raldaro.adk.configuration.definition;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.ComponentTransaction;

/**
 * Provides events of interest to a definition level listener of changes to persistent definitions.
 */
public interface PersistenceListener {
  void persistentDefinitionAdded(PersistentDefinition definition) throws ADKException;

  /**
   * Receives the transaction that made the change along with the changed definition.
   */
  void persistentDefinitionChanged(PersistentDefinition definition, ComponentTransaction transaction)
      throws ADKException;

  /**
   * Each event may throw ADKException back to the code that reported the change.
   */
  void persistentDefinitionRemoved(PersistentDefinition definition) throws ADKException;


}
