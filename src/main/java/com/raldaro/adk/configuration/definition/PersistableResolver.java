/*
 * Turns a load directory, parent path, type and name into a loaded PersistentDefinition for a
 * proxy.
 */
package com.raldaro.adk.configuration.definition;

import com.raldaro.adk.ADKException;

import java.io.File;

public interface PersistableResolver {
  PersistentDefinition resolvePersistentDefinition(File loadFromDir, DefinitionPath parentPath,
                                                   DefinitionType type, String name) throws ADKException;
}
