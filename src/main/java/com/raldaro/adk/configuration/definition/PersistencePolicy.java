/*
 * Where a definition type is saved; DefinitionType.isPersistedToOwnFile interprets each value.
 */
package com.raldaro.adk.configuration.definition;

public enum PersistencePolicy {
  OWN_FILE,
  OWN_FILE_IF_TOP,
  OWN_FILE_IF_UNDER_AGENT,
  OWN_FILE_IF_IN_PACKAGE,
  PARENT_FILE,
  NEVER
}
