/*
 * Holds the LTH settings of a procedure: enabled and editable flags, a retention period in days
 * and a schedule. An older XML form that gives only aggregationPeriod is turned into an interval
 * schedule in commit. Simple XML calls commit after reading, so later code reads only the
 * schedule. Timing queries go to the schedule with true as their flag, and the component reports
 * its type as PROCEDURE_SSR.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.configuration.component.schedule.IntervalScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleType;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.core.Commit;

/**
 * Procedure LTH metadata
 *
 */
public class ProcedureLTHComponent extends Component {
    
    // default to 4 hours
    private static final long DEFAULT_TIME = (60 * 60 * 4 * 1000);
	
	@Attribute(required = false)
    private boolean enabled = false;

	@Attribute(required = false)
	private boolean editable = true;

    /** Superseded by schedule; converted into a schedule on commit. */
	@Attribute(required = false)
	private long aggregationPeriod = -1;

	@Element(required = false)
	private ScheduleConfiguration schedule;
	
	/**
	 * Required in XML. The constructor taking only pEnabled leaves the default of 30.
	 */
	@Attribute
    private int retentionDays = 30;
    
    public ProcedureLTHComponent() {}
    
    /** Commit is called after the deserialization, but before the object is returned to the caller. */
    @Commit
    public void commit() {
        assert schedule != null || aggregationPeriod != -1 : "Component instantiated without executionInterval or schedule";
        // Here only the legacy attribute was read, so its value becomes an interval schedule.
        if (schedule == null) {
            schedule = new IntervalScheduleConfiguration(aggregationPeriod);
        }
        // Reset so that the legacy value plays no further part once a schedule exists.
        aggregationPeriod = -1;
    }
    
    public ProcedureLTHComponent(boolean pEnabled) {
    	enabled = pEnabled;
    	// DEFAULT_TIME works out to 60 * 60 * 4 * 1000 = 14,400,000.
    	schedule = new IntervalScheduleConfiguration(DEFAULT_TIME);
    }

	public ProcedureLTHComponent(boolean pEnabled, boolean pEditable, long pAggregationPeriod, int pRetentionDays) {
        schedule = new IntervalScheduleConfiguration(pAggregationPeriod);
        retentionDays = pRetentionDays;
        enabled = pEnabled;
        editable = pEditable;
    }

    public ProcedureLTHComponent(boolean pEnabled, boolean pEditable, ScheduleConfiguration pSchedule, int pRetentionDays) {
        assert pSchedule != null : "cannot create a ProcedureLTHComponent with a null schedule";
        // Stores the result of the schedule's copy() rather than the caller's instance.
        schedule = pSchedule.copy();
        retentionDays = pRetentionDays;
        enabled = pEnabled;
        editable = pEditable;
    }

    public ComponentType getComponentType() {
        return ComponentType.PROCEDURE_SSR;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isEditable() {
        return editable;
    }

    public ScheduleType getScheduleType() {
        return schedule.getScheduleType();
    }

    public ScheduleConfiguration getSchedule() {
        return schedule;
    }

    public long timeUntilNextExecution() {
        // Passes true to the schedule, where ProcedureScheduleComponent passes false for the same
        // query.
        return schedule.timeUntilNext(true);
    }
    
    public long getNextExecutionTime(long prevExecutionTime) {
        return schedule.getNextTime(prevExecutionTime, true);
    }

    public int getRetentionDays() {
        return retentionDays;
    }
    
    @Override
    protected boolean isContentSameImpl(Component pOther) {
        ProcedureLTHComponent other = pOther.cast();
        // When both sides are disabled this expression is always true, so editable, retention and
        // schedule differences are ignored. For example, two disabled components with 30 and 90
        // retention days compare as the same.
        if (!enabled && !other.enabled) return !(enabled != other.enabled);
        
		// Reached only when at least one side is enabled, so this catches a mismatch in enabled.
		if (enabled != other.enabled) return false;
		if (editable != other.editable) return false;
		if (retentionDays != other.retentionDays) return false;
		// A null schedule matches only a null schedule on the other side.
		if (schedule == null) {
            if (other.schedule != null) return false;
        } else if (!schedule.equals(other.schedule)) return false;
		return true;
    }
    
    public String toString() {
    	return super.toString()+"("+enabled+")";
    }

}
