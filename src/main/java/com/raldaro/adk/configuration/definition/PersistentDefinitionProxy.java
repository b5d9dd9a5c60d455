/*
 * Stands in for a definition by holding only its type and name, and is resolved later through a
 * shared static resolver. By default the resolver deserializes the definition from its own file
 * under the regular directory names. setPersistableResolver swaps the resolver for every proxy at
 * once. A proxy reports itself as remote, saves itself unchanged and refuses resolveChildren.
 */
package com.raldaro.adk.configuration.definition;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.util.log.Log;

import java.io.File;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class PersistentDefinitionProxy implements Persistable {

  private static final Log log = new Log(PersistentDefinitionProxy.class.getName());

  /**
   * Static and shared by all proxies, so replacing it changes how every later resolution behaves.
   */
  private static PersistableResolver persistableResolver = getDefaultPersistableResolver();

  public final static PersistableResolver getDefaultPersistableResolver() {
    return new PersistableResolver() {
      @Override
      public PersistentDefinition resolvePersistentDefinition(File loadFromDir, DefinitionPath parentPath,
                                                              DefinitionType type, String name) throws ADKException {
        // Passes false for useDefaultDirectoryName, so only regular directory names are used.
        return PersistentDefinition.deserializeFromFile(loadFromDir, parentPath, type, name, false);
      }
    };
  }

  public static void setPersistableResolver(
      final PersistableResolver pPersistableResolver) {
    assert pPersistableResolver != null : "pTechnologyDefinitionType must not be null";
    persistableResolver = pPersistableResolver;
  }

  /**
   * The name and type fields are all a proxy stores when saved.
   */
  @Element
  private String name;
  @Element
  private DefinitionType type;

  /**
   * Needed by Simple XML, which fills the annotated fields directly.
   */
  public PersistentDefinitionProxy() {
    if (log.isTrace()) {
      log.trace("PersistentDefinitionProxy()");
    }
  }

  public PersistentDefinitionProxy(final PersistentDefinition persistentDefinition) {
    assert persistentDefinition != null : "pTechnologyDefinitionType must not be null";
    this.name = persistentDefinition.getName();
    this.type = persistentDefinition.getDefinitionType();
    if (log.isTrace()) {
      log.trace("PersistentDefinitionProxy(" + persistentDefinition + ")");
    }
  }

  @Override
  public PersistentDefinition resolvePersistentDefinition(File loadFromDir, DefinitionPath parentPath,
                                                          DefinitionType type, String name) throws ADKException {
    assert type != null : "type must not be null";
    assert name != null : "name must not be null";
    assert persistableResolver != null : "persistableResolver must not be null";
    if (log.isDebug()) {
      log.debug(this + ".resolvePersistentDefinition(" + loadFromDir
                    + ", " + type + ", " + name + ") - delegate to resolver");
    }
    return persistableResolver.resolvePersistentDefinition(loadFromDir, parentPath, type, name);
  }

  @Override
  public Persistable getPersistentDefinitionToSave() {
    if (log.isTrace()) {
      log.trace(this + ".getPersistentDefinitionToSave() - return this");
    }
    return this;
  }

  @Override
  public DefinitionType getDefinitionType() {
    return type;
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * Always throws: a proxy holds no children to resolve.
   */
  @Override
  public void resolveChildren(boolean useDefaultDirectoryName) throws ADKException {
    throw new ADKException("resolveChildren() should not be called for a PersistentDefinitionProxy");
  }

  @Override
  public boolean isRemote() {
    return true;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + type + "=" + name + "]";
  }

}
