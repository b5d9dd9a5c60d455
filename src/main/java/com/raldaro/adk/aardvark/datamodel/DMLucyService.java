/*
 * Holds the settings of a SERVICE definition: health-check enablement and upload schedule, proxy
 * host, test-server flag, user token, landing page state and the mobile-monitoring upload and
 * download schedules. load runs the base load first and then copies every setting out of the
 * definition's LUCY component. toPersistentDefinition writes the settings back as a new
 * LucyComponent, next to the saved properties and locale files. copy builds a fresh instance field
 * by field. When a definition has no LUCY component, the fields keep whatever values they already
 * hold.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.DaysOfWeek;
import com.raldaro.adk.configuration.component.LucyComponent;
import com.raldaro.adk.configuration.component.schedule.DailyScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.IntervalScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.util.Date;

/**
 * Data model object corresponding to the definition: DefinitionType.SERVICE
 *
 */
public class DMLucyService extends DMService
{
  private static final Log log = new Log(DMLucyService.class);

  private String proxyHostName;

  private boolean testServer;

  private String userToken;

  private boolean healthCheckEnabled;

  /**
   * Defaults to a daily schedule covering all seven days. It stays in force until load finds a
   * LUCY component or setHealthCheckUploadSchedule replaces it.
   */
  private ScheduleConfiguration healthCheckUploadSchedule = new DailyScheduleConfiguration(10800000L,
      new DaysOfWeek[]
      {
          DaysOfWeek.MON, DaysOfWeek.TUES, DaysOfWeek.WED, DaysOfWeek.THUR, DaysOfWeek.FRI, DaysOfWeek.SAT, DaysOfWeek.SUN
      });

  private boolean landingPageDisplayed;

  /**
   * Null until it is set or loaded. After any load that finds a LUCY component it is never null,
   * because load always wraps the stored millisecond value in a Date.
   */
  private Date landingPageDate;

  private boolean mobileMonitoringEnabled = false;

  /**
   * Both mobile-monitoring schedules default to a one-minute interval, which is used when no LUCY
   * component overrides them.
   */
  private ScheduleConfiguration mobileMonitoringUploadSchedule = new IntervalScheduleConfiguration(TimeUtils.MINUTE_MS);

  private ScheduleConfiguration mobileMonitoringDownloadSchedule = new IntervalScheduleConfiguration(TimeUtils.MINUTE_MS);

  public DMLucyService()
  {
    // Every instance is flagged as a file root, including instances built by the loading
    // constructor through this().
    setFileRoot(true);
  }

  public DMLucyService(PersistentDefinition defn) throws DataModelException
  {
    // Runs the no-arg constructor first, so the file-root flag and the field defaults are in place
    // before load may overwrite them.
    this();
    this.load(defn);
    if (log.isDebug())
      log.debug(getClass().getSimpleName() + " created from: " + defn);
  }

  public final boolean isHealthCheckEnabled()
  {
    return healthCheckEnabled;
  }

  public boolean isTestServer()
  {
    return testServer;
  }

  public void setTestServer(boolean pTestServer)
  {
    testServer = pTestServer;
  }

  public final void setHealthCheckEnabled(boolean healthCheckEnabled)
  {
    this.healthCheckEnabled = healthCheckEnabled;
  }

  public final String getUserToken()
  {
    return userToken;
  }

  public final void setUserToken(String userToken)
  {
    this.userToken = userToken;
  }

  public String getProxyHostName()
  {
    return proxyHostName;
  }

  public void setProxyHostName(String proxyHostName)
  {
    this.proxyHostName = proxyHostName;
  }

  public boolean isLandingPageDisplayed()
  {
    return landingPageDisplayed;
  }

  public void setLandingPageDisplayed(boolean landingPageDisplayed)
  {
    this.landingPageDisplayed = landingPageDisplayed;
  }

  public Date getLandingPageDate()
  {
    return landingPageDate;
  }

  public void setLandingPageDate(Date landingPageDate)
  {
    this.landingPageDate = landingPageDate;
  }

  public final boolean isMobileMonitoringEnabled()
  {
    return mobileMonitoringEnabled;
  }

  public final void setMobileMonitoringEnabled(boolean mobileMonitoringEnabled)
  {
    this.mobileMonitoringEnabled = mobileMonitoringEnabled;
  }

  public ScheduleConfiguration getMobileMonitoringUploadSchedule()
  {
    return mobileMonitoringUploadSchedule;
  }

  public void setMobileMonitoringUploadSchedule(ScheduleConfiguration mobileMonitoringUploadSchedule)
  {
    this.mobileMonitoringUploadSchedule = mobileMonitoringUploadSchedule;
  }

  public ScheduleConfiguration getMobileMonitoringDownloadSchedule()
  {
    return mobileMonitoringDownloadSchedule;
  }

  public void setMobileMonitoringDownloadSchedule(ScheduleConfiguration mobileMonitoringDownloadSchedule)
  {
    this.mobileMonitoringDownloadSchedule = mobileMonitoringDownloadSchedule;
  }

  @Override
  protected boolean isRenamingForbidden()
  {
    // Renaming is forbidden for this service. The name is also the last element of both the saved
    // definition and getDefinitionPath().
    return true;
  }

  @Override
  protected void doValidate() throws ValidationException
  {
    // The base checks run before the children are validated, so a ValidationException from the
    // base stops validation before any child is visited.
    super.doValidate();
    validateChildren();
  }

  @Override
  public PersistentDefinition toPersistentDefinition() throws DataModelException
  {
    // The definition is always created under the agent path constant, with type SERVICE and the
    // current name. getDefinitionPath(), by contrast, starts from the parent's path.
    PersistentDefinition defn = new PersistentDefinition(DefinitionPathConstants.AGENT,
        DefinitionType.SERVICE, getName());
    defn.setDisplayName(getDisplayName());

    saveProperties(defn);

    getLocaleFiles().save(defn);

    try
    {
      // landingPageDate stays null unless set or loaded; a null date is saved as 0.
      defn.setComponent(new LucyComponent(healthCheckEnabled, healthCheckUploadSchedule, proxyHostName,
          landingPageDisplayed, landingPageDate == null ? 0L : landingPageDate.getTime(), userToken, testServer,
          mobileMonitoringEnabled, mobileMonitoringUploadSchedule, mobileMonitoringDownloadSchedule));
    }
    catch (ADKException e)
    {
      // Any ADKException from building the component is rethrown as DataModelException. Its
      // message includes this object's string form.
      throw new DataModelException("Failed to save : " + this, e);
    }

    return defn;
  }

  @Override
  public void load(PersistentDefinition defn) throws DataModelException
  {
    // The base fields load first. If the definition carries no LUCY component, every field below
    // keeps its current value.
    super.load(defn);

    LucyComponent lucyComponent = (LucyComponent) defn.getComponent(ComponentType.LUCY);
    if (lucyComponent != null)
    {
      healthCheckEnabled = lucyComponent.isEnabled();
      try
      {
        // The token getter can throw ADKException, which is rethrown as DataModelException. By
        // that point healthCheckEnabled has already been updated, while all later fields still
        // hold their earlier values.
        userToken = lucyComponent.getUserToken();
      }
      catch (ADKException adkException)
      {
        throw new DataModelException("Decryption failure", adkException);
      }
      healthCheckUploadSchedule = lucyComponent.getHealthCheckUploadSchedule();
      proxyHostName = lucyComponent.getProxyHostName();
      landingPageDisplayed = lucyComponent.isLandingPageDisplayed();
      // A stored 0 becomes new Date(0), not null. So a service saved with no landing page date
      // reloads with a non-null date at the epoch.
      landingPageDate = new Date(lucyComponent.getLandingPageDate());
      testServer = lucyComponent.isTestServer();
      mobileMonitoringEnabled = lucyComponent.isMobileMonitoringEnabled();
      mobileMonitoringUploadSchedule = lucyComponent.getMobileMonitoringUploadSchedule();
      mobileMonitoringDownloadSchedule = lucyComponent.getMobileMonitoringDownloadSchedule();
    }
  }

  @Override
  public DMObject copy() throws DataModelException
  {
    // The copy comes from the no-arg constructor, so it is also a file root. Locale files, the
    // three schedule objects and the landing page Date are assigned by reference, so the copy
    // shares them with this instance.
    DMLucyService copy = new DMLucyService();
    copy.setName(getName());
    copy.setDisplayName(getDisplayName());
    copy.setLocaleFiles(getLocaleFiles());
    this.copyProperties(copy);

    copy.healthCheckEnabled = healthCheckEnabled;
    copy.testServer = testServer;
    copy.userToken = userToken;
    copy.healthCheckUploadSchedule = healthCheckUploadSchedule;
    copy.proxyHostName = proxyHostName;
    copy.landingPageDisplayed = landingPageDisplayed;
    copy.landingPageDate = landingPageDate;
    copy.mobileMonitoringEnabled = mobileMonitoringEnabled;
    copy.mobileMonitoringUploadSchedule = mobileMonitoringUploadSchedule;
    copy.mobileMonitoringDownloadSchedule = mobileMonitoringDownloadSchedule;
    return copy;
  }

  @Override
  public DefinitionPath getDefinitionPath() throws DataModelException
  {
    // Built from the parent's path, so the service must have a parent when this is called.
    return new DefinitionPath(getParent().getDefinitionPath(), DefinitionType.SERVICE, getName());
  }

  public ScheduleConfiguration getHealthCheckUploadSchedule()
  {
    return healthCheckUploadSchedule;
  }

  public void setHealthCheckUploadSchedule(ScheduleConfiguration healthCheckUploadSchedule)
  {
    this.healthCheckUploadSchedule = healthCheckUploadSchedule;
  }
}
