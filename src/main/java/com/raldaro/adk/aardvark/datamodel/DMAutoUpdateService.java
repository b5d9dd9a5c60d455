/*
 * Service model that adds auto-update settings to the inherited service state. The settings are an
 * enabled flag, a check interval, a test-server flag, and two sets of config, version and hash
 * URIs, one plain and one with a test prefix. load reads them from the definition's AUTO_UPDATE
 * component after the base service load. toPersistentDefinition builds a new SERVICE definition
 * and stores them back as an AutoUpdateComponent. DMAgent.addChild creates this class for a
 * service named AutoUpdateService, matched without regard to case.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.AutoUpdateComponent;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;

public class DMAutoUpdateService extends DMService
{
  /**
   * These fields stay at Java defaults (false, 0, null) until a load finds an AUTO_UPDATE
   * component.
   */
  private boolean enabled;

  private String configURI;
  private String versionURI;
  private String hashURI;

  private String testConfigURI;
  private String testVersionURI;
  private String testHashURI;

  private long checkInterval;
  private boolean testServer;

  public DMAutoUpdateService()
  {
    setFileRoot(true);
  }

  public DMAutoUpdateService(PersistentDefinition defn) throws DataModelException
  {
    this();
    load(defn);
  }

  @Override
  public void load(PersistentDefinition defn) throws DataModelException
  {
    // The base service load runs first; the component fields are read afterwards.
    super.load(defn);
    final AutoUpdateComponent autoUpdateComponent = (AutoUpdateComponent) defn.getComponent(ComponentType.AUTO_UPDATE);
    // Without the component the fields keep their current values: the defaults on a new object, or
    // whatever an earlier load set.
    if (autoUpdateComponent != null)
    {
      enabled = autoUpdateComponent.isEnabled();
      checkInterval = autoUpdateComponent.getCheckInterval();
      configURI = autoUpdateComponent.getConfigURI();
      versionURI = autoUpdateComponent.getVersionURI();
      hashURI = autoUpdateComponent.getHashURI();
      testConfigURI = autoUpdateComponent.getTestConfigURI();
      testVersionURI = autoUpdateComponent.getTestVersionURI();
      testHashURI = autoUpdateComponent.getTestHashURI();
      testServer = autoUpdateComponent.isTestServer();
    }
  }

  @Override
  public PersistentDefinition toPersistentDefinition() throws DataModelException
  {
    // Built here instead of through the inherited method. The parent path is always the fixed
    // agent path and the definition name is this service's name.
    final PersistentDefinition serviceDefinition = new PersistentDefinition(DefinitionPathConstants.AGENT,
            DefinitionType.SERVICE, getName());

    serviceDefinition.setDisplayName(getDisplayName());
    // set service properties
    saveProperties(serviceDefinition);
    try
    {
      // An ADKException from building or attaching the component is rethrown as
      // DataModelException, so no half-built definition is returned.
      serviceDefinition.setComponent(new AutoUpdateComponent(enabled, checkInterval, configURI, versionURI,
        hashURI, testConfigURI, testVersionURI, testHashURI, testServer));
      return serviceDefinition;
    }
    catch (ADKException e)
    {
      throw new DataModelException("Failed to save : " + this, e);
    }
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean pEnabled)
  {
    enabled = pEnabled;
  }

  public String getConfigURI()
  {
    return configURI;
  }

  public void setConfigURI(String pConfigURI)
  {
    configURI = pConfigURI;
  }

  public String getVersionURI()
  {
    return versionURI;
  }

  public String getHashURI()
  {
    return hashURI;
  }

  public void setHashURI(String pHashURI)
  {
    hashURI = pHashURI;
  }

  public String getTestConfigURI()
  {
    return testConfigURI;
  }

  public void setTestConfigURI(String pTestConfigURI)
  {
    testConfigURI = pTestConfigURI;
  }

  public String getTestVersionURI()
  {
    return testVersionURI;
  }

  public void setTestVersionURI(String pTestVersionURI)
  {
    testVersionURI = pTestVersionURI;
  }

  public String getTestHashURI()
  {
    return testHashURI;
  }

  public void setTestHashURI(String pTestHashURI)
  {
    testHashURI = pTestHashURI;
  }

  public void setVersionURI(String pVersionURI)
  {
    versionURI = pVersionURI;
  }

  public boolean isTestServer()
  {
    return testServer;
  }

  public void setTestServer(boolean pUsingTest)
  {
    testServer = pUsingTest;
  }
  
  public long getCheckInterval()
  {
    return checkInterval;
  }

  public void setCheckInterval(long pCheckInterval)
  {
    checkInterval = pCheckInterval;
  }

  @Override
  public DMObject copy() throws DataModelException
  {
    // Built with the no-arg constructor, so the copy is also a file root. The inherited name,
    // display name, locale files and properties are copied first, then the fields declared here.
    final DMAutoUpdateService copy = new DMAutoUpdateService();
    copy.setName(getName());
    copy.setDisplayName(getDisplayName());
    copy.setLocaleFiles(getLocaleFiles().copy());
    copyProperties(copy);
    copy.enabled = enabled;
    copy.checkInterval = checkInterval;
    copy.configURI = configURI;
    copy.versionURI = versionURI;
    copy.hashURI = hashURI;
    copy.testConfigURI = testConfigURI;
    copy.testVersionURI = testVersionURI;
    copy.testHashURI = testHashURI;
    copy.testServer = testServer;

    return copy;
  }

  @Override
  public DefinitionPath getDefinitionPath() throws DataModelException
  {
    // Needs a parent, since getParent() is used directly; DMAgent.addService sets it when the
    // service is added. The result is the parent's path extended by SERVICE and this service's
    // name.
    return new DefinitionPath(getParent().getDefinitionPath(), DefinitionType.SERVICE, getName());
  }
}
