/*
 * Converts between a schedule configuration and its XML form, storing times in seconds. A DAILY
 * schedule keeps its sorted day names and its time of day; any other type is treated as an
 * interval and keeps only the interval length. toSchedule rebuilds a configuration by reversing
 * these conversions.
 */
package com.raldaro.adk.configuration.client;

import com.raldaro.adk.configuration.component.DaysOfWeek;
import com.raldaro.adk.configuration.component.schedule.DailyScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.IntervalScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleType;
import com.raldaro.adk.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "schedule")
public class ClientScheduleDetail {  
	@Attribute(name="type")
	ScheduleType type;
	@Attribute(name="numSeconds", required=false)
	long numSeconds;
	@ElementList(inline=true,entry="day",required=false)
	List<String> days;

	public ClientScheduleDetail() {}
	
	public ClientScheduleDetail(ScheduleConfiguration schedule) {
		this.type = schedule.getScheduleType();
		// Any type other than DAILY is cast to the interval configuration, so another
		// configuration class would fail the cast.
		if (type == ScheduleType.DAILY) {
			DailyScheduleConfiguration dailySchedule = (DailyScheduleConfiguration)schedule;
			days = new ArrayList<String>(7);
			for (DaysOfWeek day : dailySchedule.getSortedDays()) {
				days.add(day.name());
			}
			// Dividing by SECOND_MS here and multiplying in toSchedule are inverse steps; with
			// integer values, any remainder below one SECOND_MS is dropped.
			numSeconds = dailySchedule.getTimeOfDay()/TimeUtils.SECOND_MS;
		} else {
			IntervalScheduleConfiguration intervalSchedule = (IntervalScheduleConfiguration)schedule;
			this.numSeconds = intervalSchedule.getInterval()/TimeUtils.SECOND_MS;
			this.days = null;
		}
	}
	
	public ScheduleConfiguration toSchedule() {
		if (type == ScheduleType.DAILY) {
			List<DaysOfWeek> daysList = new ArrayList<DaysOfWeek>();
			// days must be present for a DAILY schedule, and each name must match a DaysOfWeek
			// constant exactly, or valueOf throws IllegalArgumentException.
			for (String day : days) {
				daysList.add(DaysOfWeek.valueOf(day));
			}
			return new DailyScheduleConfiguration(numSeconds*TimeUtils.SECOND_MS, daysList);
		} else {
			return new IntervalScheduleConfiguration(numSeconds*TimeUtils.SECOND_MS);
		}
	}

	public ScheduleType getType() {
		return type;
	}
}
