/*
 * Models an outage window during which isActive reports true. It is either a single window
 * starting at startTime and lasting duration milliseconds, or a recurring one whose occurrences
 * come from an interval, day-of-week or monthly schedule configuration, each handed to the
 * matching runtime schedule helper. A resumeUntil time skips any part of a window before it.
 * isActive is the core test and also refreshes the remaining duration and the
 * PENDING/IN_OUTAGE/DONE state, so getDurationRemainder, getMessageForAlarm and getState each call
 * it with the current clock first. getTimeUntilNextOutage gives the wait until suppression next
 * begins, which OutagesComponent uses to pick the soonest outage.
 */
package com.raldaro.adk.configuration.component;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.configuration.component.schedule.DailyScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.IntervalScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.MonthlyScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;
import com.raldaro.adk.runtime.service.concurrency.DailySchedule;
import com.raldaro.adk.runtime.service.concurrency.IntervalSchedule;
import com.raldaro.adk.runtime.service.concurrency.MonthlySchedule;
import com.raldaro.adk.util.TimeUtils;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Represents a scheduled outage.
 * <p/>
 * There are 2 types of outages:
 * 1 Reoccurring, driven by an interval, daily or monthly schedule
 * 2 Non-Reoccurring, a single outage starting at a fixed time
 */

@Root
public class Outage implements Comparable<Outage> {
	@Attribute
	@JsonProperty("id")
	private String id;
	
	@Attribute(required=false)
	@JsonProperty
	private String groupId;
	
	/**
	 * Epoch milliseconds, compared directly with System.currentTimeMillis(). A single outage's
	 * window is the half-open range from startTime to startTime + duration, and the interval
	 * schedule also receives it.
	 */
	@Attribute
	@JsonProperty("startTime")
	private long startTime;
	
	/**
	 * Length of each window in milliseconds; a single outage starting at 1000 with duration 500 is
	 * active for now from 1000 through 1499.
	 */
	@Attribute
	@JsonProperty("duration")
	private long duration;
	
	/**
	 * Chooses between the single-window logic and the schedule-driven logic in isActive and
	 * getTimeUntilNextOutage.
	 */
	@Attribute
	@JsonProperty("reoccurs")
	private boolean reoccurs; 
	
	/**
	 * Not read by the timing logic; only equals and toString use it.
	 */
	@Attribute(required=false)
	@JsonProperty("reoccurenceType")
	private ReoccurenceType reoccurenceType;

	/**
	 * Its runtime class picks the branch: interval and daily configurations are tested explicitly,
	 * and any other value is cast to MonthlyScheduleConfiguration.
	 */
	@Element(required=false)
	@JsonProperty("schedule")
	// non-null if reoccuring outage
	private ScheduleConfiguration schedule;

	@Element(required=false)
	@JsonProperty("description")
	private String description;

	/**
	 * Optional and 0 by default, which lies before any clock time. While now is before it an
	 * occurrence reports inactive, and getTimeUntilNextOutage measures to it instead of to the
	 * window start.
	 */
	@Attribute(required=false)
	private long resumeUntil;
	
	/**
	 * Carries no serialization annotation. Only isActive writes it, and only when it reports true;
	 * otherwise it keeps its last value, which is why getDurationRemainder rechecks activity
	 * first.
	 */
	private long durationRemainder;
	
	/**
	 * Serialized to JSON under the name connectionName and not bound to XML.
	 */
	@JsonProperty("connectionName")
	private String monitoredEntityName;
	
	/**
	 * Holds PENDING, IN_OUTAGE or DONE as last computed by isActive.
	 */
	private int state;
	
	public Outage() {
	}

	/**
	 * Leaves groupId, monitoredEntityName and resumeUntil at their defaults, so resumeUntil is 0
	 * and blocks no window.
	 */
	public Outage( final String pId, final long pStartTime, 
							  final long pDuration, final boolean pReoccurs, 
							  final ReoccurenceType pReoccurenceType,  
							  final ScheduleConfiguration pScheduleConfiguration,
							  final String pDescription ) {
		id = pId;
		startTime = pStartTime;
		duration = pDuration;
		reoccurs = pReoccurs;
		reoccurenceType = pReoccurenceType;
		schedule = pScheduleConfiguration;
		description = pDescription;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	@Override
	public int compareTo( final Outage otherOutage ) {
		// Orders by startTime alone, so outages sharing a start time compare as 0 whatever their
		// other fields.
		if(  startTime < otherOutage.startTime )
			return -1;
		else if( startTime == otherOutage.startTime )
			return 0;
		return 1;
	}

	public String getDescription() {
		return description;
	}
	
	/**
	 * Example: description db patch with 90000 ms left gives 'db patch' until the current time
	 * plus 90 seconds. When the outage is inactive the remainder is 0 and the shown time is simply
	 * now.
	 */
	public String getMessageForAlarm() {
		return "'" + getDescription() + "' until "
				+ TimeUtils.toDateTimeString(System.currentTimeMillis() + getDurationRemainder());
	}

	/**
	 * @return the duration 
	 */
	public long getDuration() {
		return duration;
	}
	
	/**
	 * @return the total duration minus the time it's been active, e.g. minus the 
	 * 		   time that's past
	 */
	public long getDurationRemainder() {
		// isActive refreshes durationRemainder as a side effect, and an inactive outage reports 0
		// rather than a stale remainder.
		if ( isActive(System.currentTimeMillis()) == true)
			return durationRemainder;
		else
			return 0;
	}

	/**
	 * @return the reoccurring status, true if reoccurs
	 */
	public boolean IsReoccurs() {
		return reoccurs ;
	}

	public void setReoccurs(final boolean pReoccurs) {
		reoccurs = pReoccurs;
	}
	
	/**
	 * Values that isActive writes to state and that getState exposes.
	 */
	static private final int PENDING = 0;
	static private final int IN_OUTAGE = 1;
	static private final int DONE = 2;
	
	/**
	 * @param now the current time in millis
	 * @return true if this outage is active, i.e. should suppress notifications
	 * 		   Also records the remaining duration of an active outage
	 */
	public boolean isActive( final long now )
	{	
		// Reset on every call so that a state from an earlier evaluation never survives.
		state = PENDING;
		
		if ( reoccurs == false ) {
			// The window is half-open: at now == startTime + duration the outage is already over.
			if ( startTime <= now  &&  now < startTime + duration )  {
				// Inside the window but before resumeUntil, the window counts as finished rather
				// than pending. Example: start 1000, duration 500, resumeUntil 1300: now 1200
				// gives DONE and false, while now 1300 gives IN_OUTAGE with remainder 200.
				if ( now >= resumeUntil ) {
					durationRemainder = startTime + duration - now;
					state = IN_OUTAGE;
					return true;
				} else {
					state =  DONE;
					return false ;
				}
			} else  {
				// Before the window starts, the state stays PENDING.
				if (startTime + duration <= now ) {
					state =  DONE;
				}
				return false ;
			}
		} // non-reoccurring
			
		// now must be reoccurring
			
			long startTimeInMillis = -1;
			// The chosen helper supplies the occurrence start that the window test below compares
			// with now. The interval helper also receives startTime; the day-based helpers work
			// from now and the configuration.
			if ( schedule instanceof IntervalScheduleConfiguration ) {
				startTimeInMillis = IntervalSchedule.getStartTimeInMillisIfActive(startTime, now, duration);
				
			} else if( schedule instanceof DailyScheduleConfiguration ) {
				final DailyScheduleConfiguration dailySchedule = (DailyScheduleConfiguration) schedule;
				startTimeInMillis = DailySchedule.getStartTimeInMillisIfActive(now, duration, 
						dailySchedule.getSortedDays(), dailySchedule.getTimeOfDay() );

			} else {
				// Any schedule that is neither an interval nor a daily schedule is taken as
				// monthly.
				final MonthlyScheduleConfiguration monthyConf = (MonthlyScheduleConfiguration) schedule;
				startTimeInMillis = MonthlySchedule.getStartTimeInMillisIfActive( now, duration, 
						monthyConf.isFixedDay(), 
						monthyConf.getDay(), 
						monthyConf.getDayOfMonthCode(),
						monthyConf.getCreateTimeMillis(),
						monthyConf.getMonthInterval(), 
						monthyConf.getTimeOfDay() );
			}

			// A recurring outage is marked DONE only when resumeUntil lies beyond the start the
			// helper returned; otherwise the state stays PENDING.
			if ( resumeUntil <= now ) {
				if (startTimeInMillis <= now  &&  now < startTimeInMillis + duration) {
					// The remainder runs to the end of the current occurrence, not to the end of
					// the whole series.
					durationRemainder = startTimeInMillis + duration - now;
					state = IN_OUTAGE;
					return true;
				} else {
					return false;
				}
				
			} else {
				// resumed past the current occurrence
				if ( startTimeInMillis != -1 && resumeUntil > startTimeInMillis )
					state =  DONE;
				return false;
			}	
	}

	/**
	 * @return the current state of the Outage, only really valid after isActive has been called
	 */
	@JsonProperty
	public int getState() {
		// Reading the state re-evaluates it against the clock, so a value stored with setState is
		// replaced on the next call and the JSON property reflects the current time.
		isActive(System.currentTimeMillis());
		return state;
	}
	
	public void setState(final int state) {
		this.state = state;
	}
	
	/**
	 * Returns 0 when suppression is in effect now, or the milliseconds until it next starts. A
	 * single outage returns -1 once no part of its window at or after resumeUntil remains. Each
	 * window counts only from the later of its start and resumeUntil.
	 */
	public long getTimeUntilNextOutage()
	{	
		long now = System.currentTimeMillis();
		if ( reoccurs == false ) {
			// if it's in the future
			if ( startTime > now ) {
				// Example: now 0, start 1000, duration 500. resumeUntil 0 gives 1000, resumeUntil
				// 1200 gives 1200, and resumeUntil 1500 or later gives -1 because the whole window
				// is skipped.
				if ( resumeUntil < startTime )
					return startTime - now;
				// if resume until is within the outage
				else if ( startTime <= resumeUntil && resumeUntil < startTime + duration)
					return resumeUntil - now;
				// or it's in the past
				else return -1;
			} else if ( startTime <= now  &&  now < startTime + duration ) {
				// it's active
				if ( now >= resumeUntil )
					return 0;
				else if ( now < resumeUntil && resumeUntil < startTime + duration ) {
					// resumeUntil falls later in the same window, so suppression begins at that
					// time.
					return resumeUntil - now;
				} else
					return -1;
				
			} else // outage is in the past
				return -1;
		} else { // must be reoccurring
			
			// The recurring branches never return -1. When resumeUntil skips an occurrence, the
			// wait runs to resumeUntil or to the first run after it.
			long startTimeInMillis = -1;
			// if active
			if ( schedule instanceof IntervalScheduleConfiguration ) {
				startTimeInMillis = IntervalSchedule.getStartTimeInMillisIfActive(startTime, now, duration);
				// The code treats a positive start as an occurrence that covers now.
				if ( startTimeInMillis > 0)
				{
					if ( resumeUntil <= now )
						return 0L;
							
					// resumeUntil lands inside the current occurrence, so suppression resumes at
					// that time.
					if ( now < resumeUntil && resumeUntil < startTimeInMillis + duration )
						return resumeUntil - now;
					else {
						// resumeUntil is past this occurrence. If another occurrence covers
						// resumeUntil, wait until resumeUntil; otherwise wait until the first run
						// after it.
						if ( IntervalSchedule.getStartTimeInMillisIfActive(startTime, resumeUntil, duration) > 0) {
							return resumeUntil - now;
						} else {
							final long nextRunTimeFromResumeUntil =
									IntervalSchedule.calcNextRunTimeForDailyInterval(resumeUntil, startTime);
							return nextRunTimeFromResumeUntil - now;
						}
					}
					
				} else {
					final long nextRunTime =
							IntervalSchedule.calcNextRunTimeForDailyInterval( now, startTime );
					// The test is strictly greater, so a resumeUntil equal to the next run does
					// not skip that run.
					if ( resumeUntil > nextRunTime ) {
						if ( IntervalSchedule.getStartTimeInMillisIfActive(startTime, resumeUntil, duration) > 0 )
							return resumeUntil - now;
						else {
							final long nextRunTimeFromResumeUntil =
									IntervalSchedule.calcNextRunTimeForDailyInterval(resumeUntil, startTime);
							return nextRunTimeFromResumeUntil - now;
						}
					} else
						return nextRunTime - now;	
				}
			} 
			
			// day of the week
			else if( schedule instanceof DailyScheduleConfiguration ) {
				// Follows the same decision sequence as the interval branch, using the day-of-week
				// helpers with the sorted days and the time of day.
				DailyScheduleConfiguration dailySchedule = (DailyScheduleConfiguration) schedule;
				startTimeInMillis = DailySchedule.getStartTimeInMillisIfActive( now, duration, 
						dailySchedule.getSortedDays(), dailySchedule.getTimeOfDay() );
				
				if ( startTimeInMillis > 0 )
				{	
					if ( resumeUntil <= now )
						return 0L;
					// resume until straddles now & the start of the outage
					else if (  now < resumeUntil  &&  resumeUntil < startTimeInMillis + duration )
						return resumeUntil - now;
					// or resume until is within a duration
					else if (DailySchedule.getStartTimeInMillisIfActive(resumeUntil, duration, 
							dailySchedule.getSortedDays(), dailySchedule.getTimeOfDay() ) > 0) {
						return resumeUntil - now;
					}
					else {
						final long nextRunTimeFromResumeUntil = 
								DailySchedule.calcNextRunTime(resumeUntil, dailySchedule.getSortedDays(), 
								dailySchedule.getTimeOfDay() );
						return nextRunTimeFromResumeUntil - now;
					}
				}
				else {
					final long nextRunTime = 
							DailySchedule.calcNextRunTime( now, dailySchedule.getSortedDays(), 
							dailySchedule.getTimeOfDay() );
					if ( resumeUntil > nextRunTime ) { 
						if ( DailySchedule.getStartTimeInMillisIfActive(resumeUntil, duration, 
								dailySchedule.getSortedDays(), dailySchedule.getTimeOfDay() ) > 0 )
							return resumeUntil - now;
						else {
							final long nextRunTimeFromResumeUntil =
									DailySchedule.calcNextRunTime(resumeUntil, dailySchedule.getSortedDays(), 
									dailySchedule.getTimeOfDay() );
							return nextRunTimeFromResumeUntil - now;
						}
					} else
						return nextRunTime - now;
				}
			} else {
				// Follows the same decision sequence again with the monthly helpers. These take
				// the fixed-day flag, day, day-of-month code, creation time, month interval and
				// time of day.
				final MonthlyScheduleConfiguration monthyConf = (MonthlyScheduleConfiguration) schedule;
				startTimeInMillis = MonthlySchedule.getStartTimeInMillisIfActive( now, duration, 
						monthyConf.isFixedDay(), 
						monthyConf.getDay(), 
						monthyConf.getDayOfMonthCode(),
						monthyConf.getCreateTimeMillis(),
						monthyConf.getMonthInterval(), 
						monthyConf.getTimeOfDay() );
				
				if ( startTimeInMillis > 0 ) {
					if ( resumeUntil <= now )
						return 0L;
					// resume until straddles now & the start of the outage
					else if ( now < resumeUntil && resumeUntil < startTimeInMillis + duration )
						return resumeUntil - now;
					// or resume until is within a duration
					else if ( MonthlySchedule.getStartTimeInMillisIfActive( resumeUntil, duration, 
							monthyConf.isFixedDay(), monthyConf.getDay(), monthyConf.getDayOfMonthCode(),
							monthyConf.getCreateTimeMillis(),monthyConf.getMonthInterval(), monthyConf.getTimeOfDay() ) > 0) {
						return resumeUntil - now;
					} else {
						final long nextRunTimeFromResumeUntil = 
								MonthlySchedule.calcNextRunTime( resumeUntil, monthyConf.isFixedDay(), monthyConf.getDay(), monthyConf.getDayOfMonthCode(),
										monthyConf.getCreateTimeMillis(), monthyConf.getMonthInterval(), monthyConf.getTimeOfDay() );
						return nextRunTimeFromResumeUntil - now;
					}		
				} else {
					final long nextRunTime = 
							MonthlySchedule.calcNextRunTime( now, monthyConf.isFixedDay(), monthyConf.getDay(), monthyConf.getDayOfMonthCode(),
							monthyConf.getCreateTimeMillis(), monthyConf.getMonthInterval(), monthyConf.getTimeOfDay() );
					if ( resumeUntil > nextRunTime ) { 
						if ( MonthlySchedule.getStartTimeInMillisIfActive( resumeUntil, duration, 
								monthyConf.isFixedDay(), monthyConf.getDay(), monthyConf.getDayOfMonthCode(),
								monthyConf.getCreateTimeMillis(),monthyConf.getMonthInterval(), monthyConf.getTimeOfDay() ) > 0 )
							return resumeUntil - now;
						else {
							final long nextRunTimeFromResumeUntil =
									MonthlySchedule.calcNextRunTime( resumeUntil, monthyConf.isFixedDay(), monthyConf.getDay(), monthyConf.getDayOfMonthCode(),
											monthyConf.getCreateTimeMillis(), monthyConf.getMonthInterval(), monthyConf.getTimeOfDay() );
							return nextRunTimeFromResumeUntil - now;
						}
					} else
						return nextRunTime - now;				
				}
			}
		}					
	}

	public ScheduleConfiguration getSchedule() {
		return schedule;
	}
	
	public void setSchedule(final ScheduleConfiguration pSchedule) {
		schedule = pSchedule;
	}

	public ReoccurenceType getReoccurenceType() {
		return reoccurenceType;
	}
	
	public void setReoccurenceType(final ReoccurenceType pReoccurenceType) {
		reoccurenceType = pReoccurenceType;
	}
	
	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(final long pStartTime) {
		startTime = pStartTime;
	}

	public long getResumeUntil() {
		return resumeUntil;
	}

	public void setResumeUntil(final long pResumeUntil) {
		resumeUntil = pResumeUntil;
	}

	public String getMonitoredEntityName() {
		return monitoredEntityName;
	}

	public void setMonitoredEntityName(final String pMonitoredEntityName) {
		monitoredEntityName = pMonitoredEntityName;
	}

	public String getGroupId() {
		return groupId;
	}
	
	public void setGroupId(final String pGroupId) {
		groupId = pGroupId;
	}

	@Override
	public int hashCode() {
		// Hashes only description, duration and startTime, all of which equals requires to match,
		// so equal outages hash alike; each long is folded to an int by xoring its two halves.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + (int) (duration ^ (duration >>> 32));
		result = prime * result + (int) (startTime ^ (startTime >>> 32));
		return result;
	}

	/**
	 * id, groupId, reoccurs, resumeUntil and monitoredEntityName are not compared. schedule and
	 * reoccurenceType are compared only when this instance's value is non-null.
	 */
	@Override
	public boolean equals(Object obj) {
		if ( this == obj )
			return true;
		if ( obj == null )
			return false;
		if ( getClass() != obj.getClass() )
			return false;

		final Outage other = (Outage) obj;
		if ( description == null ) {
			if ( other.description != null )
				return false;
		} else if ( !description.equals(other.description) )
			return false;
		if ( duration != other.duration )
			return false;
		
		if ( schedule != null ) {
			if (!schedule.equals(other.schedule))
				return false;
		}
		if ( reoccurenceType != null ) {
			if (reoccurenceType != other.reoccurenceType )
				return false;		
		}
		if ( startTime != other.startTime )
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder(300);
		stringBuilder.append("Outage(");
			stringBuilder.append("id:");
			stringBuilder.append(id);
			stringBuilder.append(", description: ");
			stringBuilder.append(description);
			stringBuilder.append(" : starts on ");
			stringBuilder.append( TimeUtils.toDeveloperDateTimeString(startTime));
			stringBuilder.append(" for ");
			stringBuilder.append( TimeUtils.toPrettyDuration(duration, false) );
			stringBuilder.append(" reoccurs:");
			stringBuilder.append( reoccurs );
			stringBuilder.append(" ");
			stringBuilder.append( reoccurenceType );
			stringBuilder.append(" schedule:");
			stringBuilder.append(schedule);
		stringBuilder.append(")");
		return stringBuilder.toString();
	}
}
