package com.raldaro.adk.configuration.component;

import com.raldaro.adk.configuration.component.schedule.DailyScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleType;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.core.Commit;

 /**
 * <p>MaintenanceScheduleComponent class.</p>
 *
 */
public class MaintenanceScheduleComponent extends Component {
    /**
     * -1 marks the value as not read.
     */
    @Attribute(required = false)
    // read from definitions without a schedule element - maps to a DailyScheduleConfiguration.
    private long timePastMidnight = -1L;
    
    @Element(required = false)
    private ScheduleConfiguration schedule;
    
    /**
     * Both flags are required attributes, so reading fails if either is missing.
     */
    @Attribute
    private boolean playbackMaintained;
    @Attribute
    private boolean ssrMaintained;
    
    /**
     * <p>Constructor for MaintenanceScheduleComponent.</p>
     */
    public MaintenanceScheduleComponent() {
    }
    
    /**
     * <p>commit.</p>
     */
    @Commit
    public void commit() {
        // Simple calls this after all fields are read. If neither the schedule element nor
        // timePastMidnight was present, the daily schedule is built from -1.
        if(this.schedule == null) {
            // no schedule element was read: build a daily schedule from timePastMidnight
           this.schedule  = new DailyScheduleConfiguration(this.timePastMidnight, 
                   DaysOfWeek.MON, DaysOfWeek.TUES, DaysOfWeek.WED, DaysOfWeek.THUR, DaysOfWeek.FRI, 
                   DaysOfWeek.SAT, DaysOfWeek.SUN);
        }
        
        // After commit the field is always -1, so the schedule is the only holder of the start
        // time.
        this.timePastMidnight = -1L; // reset once converted into the schedule
    }
    
    /**
     * <p>Constructor for MaintenanceScheduleComponent.</p>
     *
     * @param pStartTime a long.
     * @param pPlaybackMaintained a boolean.
     * @param pSSRMaintained a boolean.
     */
    public MaintenanceScheduleComponent(long pStartTime, boolean pPlaybackMaintained, boolean pSSRMaintained) {
        // Runs every day of the week; timePastMidnight stays -1 here as well.
        this.schedule = new DailyScheduleConfiguration(pStartTime, 
                DaysOfWeek.MON, DaysOfWeek.TUES, DaysOfWeek.WED, DaysOfWeek.THUR, DaysOfWeek.FRI, 
                DaysOfWeek.SAT, DaysOfWeek.SUN);
        
        this.playbackMaintained = pPlaybackMaintained;
        this.ssrMaintained = pSSRMaintained;
    }
    
    /**
     * <p>Constructor for MaintenanceScheduleComponent.</p>
     *
     * @param pSchedule a 
     * {@link com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration} object.
     * @param pPlaybackMaintained a boolean.
     * @param pSSRMaintained a boolean.
     */
    public MaintenanceScheduleComponent(ScheduleConfiguration pSchedule, boolean pPlaybackMaintained, boolean pSSRMaintained) {
        // Not null-checked. A null schedule makes getScheduleType and timeUntilNextExecution throw
        // NullPointerException, while content comparison tolerates it.
        this.schedule = pSchedule;
        this.playbackMaintained = pPlaybackMaintained;
        this.ssrMaintained = pSSRMaintained;
    }
    
    /** {@inheritDoc} */
    @Override
    public ComponentType getComponentType() {
        return ComponentType.MAINTENANCE_SCHEDULE;
    }
    
    /**
     * <p>getScheduleType.</p>
     *
     * @return a {@link com.raldaro.adk.configuration.component.schedule.ScheduleType} object.
     */
    public ScheduleType getScheduleType() {
        return this.schedule.getScheduleType();
    }
    
    /**
     * <p>Getter for the field <code>schedule</code>.</p>
     *
     * @return a {@link com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration} object.
     */
    public ScheduleConfiguration getSchedule() {
        return this.schedule;
    }

    /**
     * <p>isPlaybackMaintained.</p>
     *
     * @return a boolean.
     */
    public boolean isPlaybackMaintained() {
        return this.playbackMaintained;
    }

    /**
     * <p>isSSRMaintained.</p>
     *
     * @return a boolean.
     */
    public boolean isSSRMaintained() {
        return this.ssrMaintained;
    }
    
    /**
     * <p>isAnyMaintained.</p>
     *
     * @return a boolean.
     */
    public boolean isAnyMaintained() {
        return this.playbackMaintained || this.ssrMaintained;
    }
    
    /**
     * <p>timeUntilNextExecution.</p>
     *
     * @return a long.
     */
    public long timeUntilNextExecution() {
        return this.schedule.timeUntilNext(false);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isContentSameImpl(Component pOther) {
        MaintenanceScheduleComponent other = (MaintenanceScheduleComponent) pOther;
        
        // Schedules are ignored only when neither side maintains anything. Otherwise both flags
        // must match and the schedules must be equal or both null.
        if(!this.playbackMaintained && !other.playbackMaintained && 
                !this.ssrMaintained && !other.ssrMaintained) {
            // if not maintaining either playback or ssrs, then no reason why these have to be different
            return true;
        }
        
        if(this.playbackMaintained != other.playbackMaintained) {
            return false;
        }
        
        if(this.ssrMaintained != other.ssrMaintained) {
            return false;
        }
        
        // Two null schedules count as the same.
        if(this.schedule == null) {
            if(other.schedule != null) {
                return false;
            }
        } else if(!this.schedule.equals(other.schedule)) {
            return false;
        }
        
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + 
                this.schedule + ", " + 
                this.playbackMaintained + ", " + 
                this.ssrMaintained +
                "]";
    }
}
