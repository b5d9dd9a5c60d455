/*
 * Component pairing an enabled flag with a required schedule element. It delegates next-run timing
 * to that schedule, passing true as the second argument in both calls.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class LucyScheduleComponent extends Component
{
	@Attribute
	private boolean enabled;
	
	@Element
	private ScheduleConfiguration schedule;

	public LucyScheduleComponent()
	{
		
	}

	public LucyScheduleComponent(boolean pEnabled, ScheduleConfiguration pSchedule)
	{
		enabled = pEnabled;
		schedule = pSchedule;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public ScheduleConfiguration getSchedule()
	{
		return schedule;
	}

	/**
	 * Needs a schedule: with a null one, this method and getNextExecutionTime throw
	 * NullPointerException.
	 */
	public long timeUntilNextExecution()
	{
		return schedule.timeUntilNext(true);
	}

	public long getNextExecutionTime(long prevExecutionTime)
	{
		return schedule.getNextTime(prevExecutionTime, true);
	}
	
	
	
	@Override
	public ComponentType getComponentType()
	{
		return ComponentType.LUCY_SCHEDULE;
	}

	/**
	 * The argument is cast without a check. Components count as the same when their enabled flags
	 * match and their schedules are both null or equal by ScheduleConfiguration.equals.
	 */
	@Override
	protected boolean isContentSameImpl(Component otherComponent)
	{
		LucyScheduleComponent other = (LucyScheduleComponent) otherComponent;

		if (enabled != other.enabled)
		{
			return false;
		}
		
		if (schedule == null)
		{
			if (other.schedule != null)
			{
				return false;
			}
		}
		else if (!schedule.equals(other.schedule))
		{
			return false;
		}
		
		return true;
	}


}
