/*
 * Holds a procedure's execution schedule settings: enabled and editable flags, a
 * subscriptionIgnoredByScheduling flag and a schedule. As in the LTH component, commit turns a
 * legacy executionInterval attribute into an interval schedule after Simple XML reads the object.
 * Timing queries go to the schedule with false as their flag. getInterval serves callers that
 * still expect a plain interval.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.schedule.IntervalScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleType;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.core.Commit;

/**
 * Procedure schedule metadata
 * 
 */
public class ProcedureScheduleComponent extends Component {

	@Attribute(required = false)
	private boolean enabled = false;

	@Attribute(required = false)
	private boolean editable = true;

	@Attribute(required = false)
	private boolean subscriptionIgnoredByScheduling = false;

	/** Superseded by schedule; converted into a schedule on commit. */
	@Attribute(required = false)
	private long executionInterval = -1;

	@Element(required = false)
	private ScheduleConfiguration schedule = null;

	public ProcedureScheduleComponent() {
	}

	/** Commit is called after the deserialization, but before the object is returned to the caller. */
	@Commit
	public void commit() {
		// Either a schedule element or the legacy executionInterval must have been read. This
		// assertion fires only when assertions are enabled.
		assert schedule != null || executionInterval != -1 : "Component instantiated without executionInterval or schedule";
		if (schedule == null) {
			schedule = new IntervalScheduleConfiguration(executionInterval);
		}
		// Cleared after conversion, so only the schedule drives timing from here on.
		executionInterval = -1;
	}

	public ProcedureScheduleComponent(boolean pEnabled) {
		// default to 5 minutes
		schedule = new IntervalScheduleConfiguration(300000L);
		enabled = pEnabled;
	}

	public ProcedureScheduleComponent(boolean pEnabled, boolean pEditable, ScheduleConfiguration pSchedule) {
		assert pSchedule != null : "cannot create a ProcedureScheduleComponent with a null schedule";
		enabled = pEnabled;
		editable = pEditable;
		// Stores the result of the schedule's copy() rather than the caller's instance.
		schedule = pSchedule.copy();
	}

	public ProcedureScheduleComponent(boolean pEnabled, boolean pEditable, long pExecutionInterval)
	throws ADKException {
		enabled = pEnabled;
		editable = pEditable;
		// The interval is checked only for enabled components. (false, true, 0) succeeds and
		// builds an interval schedule of 0, while (true, true, 0) throws ADKException.
		if (enabled && pExecutionInterval <= 0) {
			throw new ADKException("Execution interval must be greater than zero");
		}
		schedule = new IntervalScheduleConfiguration(pExecutionInterval);
	}

	public ComponentType getComponentType() {
		return ComponentType.PROCEDURE_SCHEDULE;
	}

	public ScheduleType getScheduleType() {
		return schedule.getScheduleType();
	}

	public ScheduleConfiguration getSchedule() {
		return schedule;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isEditable() {
		return editable;
	}

	@Override
	protected boolean isContentSameImpl(Component pOther) {
		ProcedureScheduleComponent other = pOther.cast();
		// Two disabled components always compare as the same, whatever their editable flag or
		// schedule.
		if (!enabled && !other.enabled) return !(enabled != other.enabled);
		if (enabled != other.enabled) return false;
		if (editable != other.editable) return false;
		if (schedule == null) {
			if (other.schedule != null) return false;
		} else if (!schedule.equals(other.schedule)) return false;
		return true;
	}

	public long timeUntilNextExecution() {
		// Passes false here, whereas the LTH and mobile monitoring components pass true.
		return schedule.timeUntilNext(false);
	}

	public long getNextExecutionTime(long prevExecutionTime) {
		return schedule.getNextTime(prevExecutionTime, false);
	}

	/** @deprecated use {@link #getSchedule()} */
	@Deprecated
	public long getInterval() {
		// Any schedule that is not an IntervalScheduleConfiguration, including a null one, falls
		// through to the RuntimeException below.
		if (schedule instanceof IntervalScheduleConfiguration) {
			return ((IntervalScheduleConfiguration) schedule).getInterval();
		}
		throw new RuntimeException("asked for interval from non-interval schedule");
	}

	public String toString() {
		return super.toString() + "(enabled = " + enabled + ", editable = " + editable + ", " + schedule + ")";
	}

}
