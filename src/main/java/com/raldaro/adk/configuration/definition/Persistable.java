package com.raldaro.adk.configuration.definition;

import com.raldaro.adk.ADKException;

import java.io.File;

import org.simpleframework.xml.Root;

/**
 * A persistable definition. PersistentDefinitionProxy implements this to stand in for a
 * definition that is resolved to the actual PersistentDefinition when loaded.
 */
@Root
public interface Persistable {
  /**
   * Returns the actual definition, loaded from loadFromDir under parentPath with this type and
   * name.
   */
  PersistentDefinition resolvePersistentDefinition(File loadFromDir, DefinitionPath parentPath,
                                                   DefinitionType type, String name) throws ADKException;
  /**
   * The object that is written when saving. A proxy returns itself.
   */
  Persistable getPersistentDefinitionToSave();
  DefinitionType getDefinitionType();
  String getName();
  void resolveChildren(boolean useDefaultDirectoryName) throws ADKException;
  /**
   * True for a proxy.
   */
  boolean isRemote();
}
