/*
 * Holds mobile monitoring settings for a procedure, read by Simple XML: an enabled flag, a flag
 * for copying background data to mobile monitoring, and an optional schedule. There is no commit
 * step here, so the schedule can stay null. The two timing methods need a non-null schedule.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class ProcedureMobileMonitoringComponent extends Component
{
	@Attribute(required = false)
	private boolean enabled = false;

	@Attribute(required = false)
	private boolean copyBackgroundToMobileMonitoring = false;

	@Element(required = false)
	private ScheduleConfiguration schedule = null;

	public ProcedureMobileMonitoringComponent() {
	}

	public ProcedureMobileMonitoringComponent(boolean enabled, boolean copyBackgroundToMobileMonitoring, ScheduleConfiguration schedule) {
		this.enabled = enabled;
		this.copyBackgroundToMobileMonitoring = copyBackgroundToMobileMonitoring;
		// Keeps the caller's schedule instance as given.
		this.schedule = schedule;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isCopyBackgroundToMobileMonitoring() {return copyBackgroundToMobileMonitoring;}

	public ScheduleConfiguration getSchedule() {
		return schedule;
	}

	public long timeUntilNextExecution() {
		return schedule.timeUntilNext(true);
	}

	public long getNextExecutionTime(long prevExecutionTime) {
		return schedule.getNextTime(prevExecutionTime, true);
	}

	@Override
	public ComponentType getComponentType() {
		return ComponentType.PROCEDURE_MOBILE_MONITORING;
	}

	@Override
	protected boolean isContentSameImpl(Component other) {
		if (null == other) {
			return false;
		}

		if (this == other) {
			return true;
		}

		if (!getClass().isAssignableFrom(other.getClass())) {
			return false;
		}

		ProcedureMobileMonitoringComponent otherProcedureMobileMonitoringComponent = (ProcedureMobileMonitoringComponent) other;

		if (enabled != otherProcedureMobileMonitoringComponent.enabled) {
			return false;
		}

		if (copyBackgroundToMobileMonitoring != otherProcedureMobileMonitoringComponent.copyBackgroundToMobileMonitoring) {
			return false;
		}

		// Two null schedules count as equal. Otherwise the result rests on the schedule's equals.
		if (null == schedule) {
			if (null != otherProcedureMobileMonitoringComponent.schedule) {
				return false;
			}
		} else if (!schedule.equals(otherProcedureMobileMonitoringComponent.schedule)) {
			return false;
		}

		return true;
	}
}
