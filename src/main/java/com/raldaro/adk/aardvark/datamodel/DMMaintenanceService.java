/*
 * Holds a SERVICE definition's maintenance schedule plus two flags that say whether playback and
 * SSR are maintained. load reads these three values from the MAINTENANCE_SCHEDULE component after
 * the base load. toPersistentDefinition writes them back as a MaintenanceScheduleComponent, after
 * the saved properties and locale files. copy duplicates them and gives the copy its own schedule
 * object.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.DaysOfWeek;
import com.raldaro.adk.configuration.component.MaintenanceScheduleComponent;
import com.raldaro.adk.configuration.component.schedule.DailyScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.util.log.Log;

/**
 * Data model object corresponding to the definition: DefinitionType.SERVICE
 *
 */
public class DMMaintenanceService extends DMService
{
  private static final Log log = new Log(DMMaintenanceService.class);

  private boolean playbackMaintained = false;
  
  private boolean ssrMaintained = false;

  /**
   * Defaults to a daily schedule covering all seven days. It stays in force until a loaded
   * component or setSchedule replaces it.
   */
  private ScheduleConfiguration schedule = new DailyScheduleConfiguration(
      10800000L, new DaysOfWeek[]
      {
          DaysOfWeek.MON, DaysOfWeek.TUES, DaysOfWeek.WED, DaysOfWeek.THUR, DaysOfWeek.FRI, DaysOfWeek.SAT, DaysOfWeek.SUN
      });

  public DMMaintenanceService()
  {
    setFileRoot(true);
  }

  public DMMaintenanceService(PersistentDefinition defn) throws DataModelException
  {
    // The no-arg constructor runs first to set the file-root flag and the defaults, and load then
    // overwrites them from the definition.
    this();
    load(defn);
    if (log.isDebug())
      log.debug(getClass().getSimpleName() + " created from: " + defn);
  }

  @Override
  protected boolean isRenamingForbidden()
  {
    // Renaming is forbidden; the name keys both the saved definition and the definition path.
    return true;
  }

  @Override
  public PersistentDefinition toPersistentDefinition() throws DataModelException
  {
    // Always saved under the agent path constant with type SERVICE, keyed by the current name.
    PersistentDefinition defn = new PersistentDefinition(DefinitionPathConstants.AGENT, DefinitionType.SERVICE, getName());
    defn.setDisplayName(getDisplayName());

    saveProperties(defn);

    getLocaleFiles().save(defn);

    try
    {
      // The component bundles the schedule with both flags. If building it fails, the ADKException
      // is rethrown as DataModelException naming this object.
      defn.setComponent(new MaintenanceScheduleComponent(schedule, playbackMaintained, ssrMaintained));
    }
    catch (ADKException e)
    {
      throw new DataModelException("Failed to save maintenance: " + this, e);
    }
    return defn;
  }

  @Override
  public void load(PersistentDefinition defn) throws DataModelException
  {
    super.load(defn);

    MaintenanceScheduleComponent schedComp = (MaintenanceScheduleComponent) defn
        .getComponent(ComponentType.MAINTENANCE_SCHEDULE);
    // Without a MAINTENANCE_SCHEDULE component, the schedule and both flags keep their current
    // values.
    if (schedComp != null)
    {
      schedule = schedComp.getSchedule();
      playbackMaintained = schedComp.isPlaybackMaintained();
      ssrMaintained = schedComp.isSSRMaintained();
    }
  }

  @Override
  public DMObject copy() throws DataModelException
  {
    DMMaintenanceService copy = new DMMaintenanceService();
    copy.setName(getName());
    copy.setDisplayName(getDisplayName());
    copy.setLocaleFiles(getLocaleFiles());
    this.copyProperties(copy);

    // schedule.copy() gives the copy its own schedule, so editing one object's schedule does not
    // change the other. This line throws NullPointerException if the schedule was set to null.
    copy.schedule = schedule.copy();
    copy.playbackMaintained = playbackMaintained;
    copy.ssrMaintained = ssrMaintained;
    return copy;
  }

  @Override
  public DefinitionPath getDefinitionPath() throws DataModelException
  {
    // Built from the parent's path, so the service must have a parent when this is called.
    return new DefinitionPath(getParent().getDefinitionPath(), DefinitionType.SERVICE, getName());
  }

  public boolean isPlaybackMaintained()
  {
    return playbackMaintained;
  }

  public void setPlaybackMaintained(boolean playbackMaintained)
  {
    this.playbackMaintained = playbackMaintained;
  }
  
  public boolean isSSRMaintained()
  {
    return ssrMaintained;
  }
  
  public void setSSRMaintained(boolean ssrMaintained)
  {
    this.ssrMaintained = ssrMaintained;
  }
  
  public ScheduleConfiguration getSchedule()
  {
    return schedule;
  }

  public void setSchedule(ScheduleConfiguration pSchedule)
  {
    this.schedule = pSchedule;
  }
}
