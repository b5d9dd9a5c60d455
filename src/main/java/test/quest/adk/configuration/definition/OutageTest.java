/*
 * Runs Outage through its natural ordering, `isActive` for one-time, daily-interval, weekly and
 * monthly schedules, and `getTimeUntilNextOutage` combined with `setResumeUntil` and
 * `getDurationRemainder`. Most start times are placed relative to the shared static `now`, so
 * expected gaps are whole hours from that instant. The private helpers keep no state of their own;
 * two `@Test` methods run them in a fixed sequence, and sorting has its own test. Time-until
 * checks accept a result up to 10 seconds below the expected value, since the method takes no time
 * argument and is called after `now` was fixed.
 */
package test.quest.adk.configuration.definition;

import com.raldaro.adk.configuration.component.DaysOfWeek;
import com.raldaro.adk.configuration.component.Outage;
import com.raldaro.adk.configuration.component.ReoccurenceType;
import com.raldaro.adk.configuration.component.schedule.DailyScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.IntervalScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.MonthlyScheduleConfiguration;
import com.raldaro.adk.util.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * `assertEquals`, `assertTrue` and `assertFalse` are called unqualified with no static import, so
 * they come from `MockBaseClass` or its supertypes.
 */
public class OutageTest extends MockBaseClass{
	
	/**
	 * Captured once when the class is initialised; every relative start time and expected gap
	 * below is measured from this instant, not from when each assertion runs.
	 */
	public static long now = System.currentTimeMillis();
	
	@Test
	public void   testSort(){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		c.add(Calendar.DAY_OF_YEAR, 2);
		
		// Arguments are used throughout as: a string, start millis, duration millis, a recurrence
		// flag, a recurrence type, a schedule and a label; one-time outages pass false and two
		// nulls. Here the start is two days ahead and the duration 2 h = 7,200,000 ms.
		Outage outage1 = new Outage("", c.getTimeInMillis(), 2*60*60*1000, false,null,null, "outage1");
		
		c.setTimeInMillis(now);
		c.add(Calendar.DAY_OF_YEAR, -2);
		Outage outage2 = new Outage("", c.getTimeInMillis(), 2*60*60*1000, false,null,null,"outage2");
		
		c.setTimeInMillis(now);
		c.add(Calendar.DAY_OF_YEAR, -1);
		Outage outage3 = new Outage("", c.getTimeInMillis(), 2*60*60*1000, false,null,null,"outage3");
		
		ArrayList<Outage> list = new ArrayList<Outage>();
		list.add(outage1);
		list.add(outage2);
		list.add(outage3);
		
		// The list is inserted in order 1, 2, 3 but starts are +2 d, -2 d and -1 d. The expected
		// result 2, 3, 1 therefore only holds if `compareTo` orders by start time ascending.
		Collections.sort(list);
		
		
		assertEquals("Outage compareTo is wrong",outage2,list.get(0));
		assertEquals("Outage compareTo is wrong",outage3,list.get(1));
		assertEquals("Outage compareTo is wrong",outage1,list.get(2));
	}
	
	private void testNoReoccur(){
		
		// Start 6000 and duration 300 give the window [6000, 6300). The checks at 6300 and 6301
		// show that the end instant itself is outside.
		Outage outage1 = new Outage("", 6000, 300,
				false,null,null,"outage1");
		assertFalse("Outage should start at time 6000",outage1.isActive(5999));
		assertTrue("Outage should start at time 6000",outage1.isActive(6000));
		assertFalse("Outage should end at time 6300",outage1.isActive(6300));
		assertFalse("Outage should end at time 6301",outage1.isActive(6301));
		
        //INACTIVE (state 0: PENDING)
		Outage outage2 = new Outage("", now+5*60*60*1000, 4*60*60*1000, false, null, null,"outage2");
		assertFalse("Outage should not active",outage2.isActive(now));
		assertTrue("state of outage should be PENDING",outage2.getState()== 0);
		
		// for one time Outage : Outage is DONE (state 2)
		Outage outage3 = new Outage("", now-5*60*60*1000, 5*60*60*1000, false, null, null,"outage3");
		// This window runs from `now` minus 5 h for exactly 5 h, so it ends at `now` and, with an
		// exclusive end, is already over.
		assertFalse("Outage should not active",outage3.isActive(now));
		assertTrue("state of outage should be DONE",outage3.getState()== 2);
		
		//ACTIVE (state 1: IN_OUTAGE)
		Outage outage4 = new Outage("", now-5*60*60*1000, 5*60*60*1000+10*1000, false, null, null,"outage4");
		// The extra 10 s makes the window end 10 s after `now`, so `now` falls inside it.
		assertTrue("Outage should active",outage4.isActive(now));
		assertTrue("state of outage should be IN_OUTAGE",outage4.getState()== 1);
		// Resuming until `now`+1 suppresses the outage at `now` but not at `now`+1, so the resume
		// instant itself counts as active again.
		outage4.setResumeUntil(now+1);
		assertFalse("Outage should not active",outage4.isActive(now));
		assertTrue("Outage should active",outage4.isActive(now+1));
	}
	
	private void testDailyScheduleOutage(){
		Calendar c = Calendar.getInstance();
		// 5 hours before now, 10 days ago
		c.setTimeInMillis(now-5*60*60*1000);
        // Start is 10 days back at `now` minus 5 h. With a 24 h interval, each day's window opens
        // 5 h before `now`'s time of day.
        c.add(Calendar.DAY_OF_YEAR, -10);
        // 1 hour, ends 4 hours before now
		Outage outage = new Outage("", c.getTimeInMillis(), 1*60*60*1000, true,ReoccurenceType.DAILY,
				new IntervalScheduleConfiguration(24*60*60*1000), "outage");
		assertFalse("Outage should not active",outage.isActive(now));
		
		// 5 hours, ends exactly now
		outage = new Outage("", c.getTimeInMillis(), 5*60*60*1000, true,ReoccurenceType.DAILY,
				new IntervalScheduleConfiguration(24*60*60*1000), "outage");
		// 5 h from the start ends exactly at `now`, and the exclusive end keeps `now` outside.
		assertFalse("Outage should not active",outage.isActive(now));
		
		// 6 hours, covers now
		outage = new Outage("", c.getTimeInMillis(), 6*60*60*1000, true,ReoccurenceType.DAILY,
				new IntervalScheduleConfiguration(24*60*60*1000), "outage");
		assertTrue("Outage should  active",outage.isActive(now));
		
		
		// 5 hours before now, 10 months ago
		c = Calendar.getInstance();
		c.setTimeInMillis(now-5*60*60*1000);
        // Repeats the boundary checks from 10 months back, so the 24 h interval must line up
        // across many more repetitions.
        c.add(Calendar.MONTH, -10);
        
        // 1 hour, ends 4 hours before now
		outage = new Outage("", c.getTimeInMillis(), 1*60*60*1000, true,ReoccurenceType.DAILY,
				new IntervalScheduleConfiguration(24*60*60*1000), "outage");
		assertFalse("Outage should not active",outage.isActive(now));
		
		// 5 hours, ends exactly now
		outage = new Outage("", c.getTimeInMillis(), 5*60*60*1000, true,ReoccurenceType.DAILY,
				new IntervalScheduleConfiguration(24*60*60*1000), "outage");
		assertFalse("Outage should not active",outage.isActive(now));
		
		// 5 hours and 1ms, ends just after now
		outage = new Outage("", c.getTimeInMillis(), 5*60*60*1000+1, true,ReoccurenceType.DAILY,
				new IntervalScheduleConfiguration(24*60*60*1000), "outage");
		// One extra millisecond moves the end just past `now`, so the boundary is checked to the
		// millisecond.
		assertTrue("Outage should active",outage.isActive(now));
		
		// 6 hours, covers now
		outage = new Outage("", c.getTimeInMillis(), 6*60*60*1000, true,ReoccurenceType.DAILY,
				new IntervalScheduleConfiguration(24*60*60*1000), "outage");
		assertTrue("Outage should active",outage.isActive(now));
		
		//resume the outage
		outage.setResumeUntil(now);
		// Resuming until an instant that is not after the queried time leaves the outage active
		// and its state at 1.
		assertTrue("Outage should active",outage.isActive(now));
		
		assertTrue("Outage should be at state:IN_OUTAGE",outage.getState()==1);
		
		
		//resume the outage for 100ms.
		outage.setResumeUntil(now+100);
		// Resuming 100 ms past `now` suppresses the outage at `now` even though the window covers
		// it.
		assertFalse("Outage should not active",outage.isActive(now));
		
		
	}
	
	private void testWeeklySchedule(){
		List<DaysOfWeek> dayOfWeekList = new ArrayList<DaysOfWeek>();
		dayOfWeekList.add(DaysOfWeek.MON);
		dayOfWeekList.add(DaysOfWeek.WED);
		long timeOfDay = 10*60*60*1000;
		// Start -1 is used for scheduled outages, where the schedule supplies the time of day
		// (10:00 here) and the days. The window is 10:00–11:00 on Monday and Wednesday.
		Outage outage = new Outage("",-1, 1*60*60*1000, true,ReoccurenceType.WEEKLY,
				new DailyScheduleConfiguration(timeOfDay, dayOfWeekList),"outage");
		
		
		Calendar c = Calendar.getInstance();
		// `Calendar` numbers Sunday as 1, so 2 is Monday. Minutes and seconds keep the current
		// clock values, so "9 o'clock" means 9:mm.
		c.set(Calendar.DAY_OF_WEEK, 2);
		//9,not activate
		c.set(Calendar.HOUR_OF_DAY, 9);
		assertFalse("Outage should not active at 9 o'clock monday",outage.isActive(c.getTimeInMillis()));
		
		//10: o'clock ,activate
		c.set(Calendar.HOUR_OF_DAY, 10);
		assertTrue("Outage should active at 10 o'clock monday",outage.isActive(c.getTimeInMillis()));
		
		//10:20 ,activate
		c.set(Calendar.MINUTE, 20);
		assertTrue("Outage should active at 10:20 o'clock monday",outage.isActive(c.getTimeInMillis()));
		
		// 11:00 not activate for weekly, duration is 1 hour
		c.set(Calendar.HOUR_OF_DAY, 11);
		// With minutes set to 20, this is 11:20, past the 1 h window that ended at 11:00.
		assertFalse("Outage should not active at 11 o'clock monday",outage.isActive(c.getTimeInMillis()));
		
		//12:00 not activate for weekly, duration is 1 hour
		c.set(Calendar.HOUR_OF_DAY, 12);
		assertFalse("Outage should not active at 12 o'clock monday",outage.isActive(c.getTimeInMillis()));
	    
		//-----Tuesday------
		//Tuesday , 10:00 not activate (time match, but day not match)
		c.set(Calendar.DAY_OF_WEEK, 3);
		// 3 is Tuesday. The hour matches but the day is not in the list.
		c.set(Calendar.HOUR_OF_DAY, 10);
		assertFalse("Outage should not active at TUESDAY",outage.isActive(c.getTimeInMillis()));
				
		
		// Next Monday, 10 clock activate
		c.add(Calendar.DAY_OF_WEEK, 6);
		// Adding six days to Tuesday lands on the following Monday, still at 10:20.
		assertTrue("Outage should active at 10 o'clock monday",outage.isActive(c.getTimeInMillis()));
		
		//Wednesday 
		c.set(Calendar.DAY_OF_WEEK, 4);
		// 4 is Wednesday in the same week as that Monday.
		assertTrue("Outage should active at WEDNESDAY 10 o'clock",outage.isActive(c.getTimeInMillis()));
	    
		
		//every day except Monday from 23:00 to 2:00
	    dayOfWeekList.clear();
	    for (DaysOfWeek d : DaysOfWeek.values()) {
			dayOfWeekList.add(d);
		}
	    // Every day except Monday, starting 23:00 for 3 h, so each window crosses midnight and
	    // runs until 02:00 the next day.
	    dayOfWeekList.remove(DaysOfWeek.MON);
	    timeOfDay = 23*60*60*1000;
		outage = new Outage("",-1, 3*60*60*1000, true,ReoccurenceType.WEEKLY,
				new DailyScheduleConfiguration(timeOfDay, dayOfWeekList),"outage");
	    
	    c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_WEEK, 4);
		//1:00 AM
		c.set(Calendar.HOUR_OF_DAY, 1);
		// Wednesday 1:00 and 0:00 are covered by Tuesday's 23:00 window spilling over midnight.
		assertTrue("Outage should active",outage.isActive(c.getTimeInMillis()));
		
		//0:00 AM
		c.set(Calendar.HOUR_OF_DAY, 0);
		assertTrue("Outage should active",outage.isActive(c.getTimeInMillis()));
		
		//tuesday
		c.set(Calendar.DAY_OF_WEEK, 3);
		
		//1:00 AM
		c.set(Calendar.HOUR_OF_DAY, 1);
		// Tuesday 1:00 is inactive because Monday has no window to spill into Tuesday.
		assertFalse("Outage should not active",outage.isActive(c.getTimeInMillis()));
		
		//23:00
		c.set(Calendar.HOUR_OF_DAY, 23);
		assertTrue("Outage should active",outage.isActive(c.getTimeInMillis()));
	}
	
	private void testMonthlySchedule(){
		Calendar c = Calendar.getInstance();
		long timeOfDay = 10*60*60*1000;//10:00
		// Per the comment below, this is every month from the 22nd at 10:00; the last argument is
		// the period in months. The 1-day duration means the window ends on the 23rd at 10:00.
		MonthlyScheduleConfiguration monthlyConf = new MonthlyScheduleConfiguration(timeOfDay, true, 22, 0, 1);
		
		/**every month, start from the 22nd 10:00, duration 1 day*/
		
		Outage outage = new Outage("1",-1, 1*24*60*60*1000, true,ReoccurenceType.MONTHLY,
				monthlyConf,"outage");
		
		
		//21d not activate
		c.set(Calendar.DATE, 21);
		// Hour and minute still hold the current clock values here, so this is some time on the
		// 21st, before the window opens.
		assertFalse("Outage should not active at day 21",outage.isActive(c.getTimeInMillis()));
		
		//22d 9: 00, not activate
		c.set(Calendar.DATE, 22);
		c.set(Calendar.HOUR_OF_DAY, 9);
		assertFalse("Outage should not active at day 22, 9 o'clock",outage.isActive(c.getTimeInMillis()));
		
		//22d 10:00, activate
		c.set(Calendar.HOUR_OF_DAY, 10);
		assertTrue("Outage should active at day 22, 10 o'clock",outage.isActive(c.getTimeInMillis()));
		
		//22d 13:00, activate
		c.set(Calendar.HOUR_OF_DAY, 13);
		assertTrue("Outage should active at day 22, 13 o'clock",outage.isActive(c.getTimeInMillis()));
		
		//22d 23 :00,activate
		c.set(Calendar.HOUR_OF_DAY, 23);
		assertTrue("Outage should active at day 22, 23 o'clock",outage.isActive(c.getTimeInMillis()));
		
		//23d 9 clock, activate
		c.set(Calendar.DATE, 23);
		c.set(Calendar.HOUR_OF_DAY, 9);
		assertTrue("Outage should active at day 23, 9 o'clock",outage.isActive(c.getTimeInMillis()));
		
		//23d 10 clock,not activate
		c.set(Calendar.HOUR_OF_DAY, 10);
		// 10:mm on the 23rd is at or past the 24 h end of the window that opened on the 22nd at
		// 10:00.
		assertFalse("Outage should not active at day 23, 10 o'clock",outage.isActive(c.getTimeInMillis()));
		
		//next month, not activate
		c.add(Calendar.MONTH, 1);
		assertFalse("Outage should not active at day 23, 10 o'clock",outage.isActive(c.getTimeInMillis()));
		
		//23d 9:59
		c.set(Calendar.HOUR_OF_DAY, 9);
		c.set(Calendar.MINUTE, 59);
		// A month later, 9:59 on the 23rd is again one minute before that month's window closes.
		assertTrue("Outage should active at day 23, 9:59",outage.isActive(c.getTimeInMillis()));
		
		// a year ago
		c.add(Calendar.YEAR, -1);
		// `setCreateTimeMillis` is not called for this schedule, so the creation time the
		// constructor assigns applies. A time a year earlier is expected to fall before it and
		// never be active.
		assertFalse("Outage should not active if currentTime < createTime of MonthlyScheduleConfiguration Illegal data. "
				         + "Schudule createTime should be later than currentTime",
				        outage.isActive(c.getTimeInMillis()));
		
		c.add(Calendar.YEAR, 2);
		// Two years forward from the year-ago point is one year after creation; twelve monthly
		// periods have passed, so the window applies again.
		assertTrue("Outage should active at day 23, 9:59 a year later then create time",outage.isActive(c.getTimeInMillis()));
		
		/*Every two months a day start from 22nd 10:00*/
		monthlyConf = new MonthlyScheduleConfiguration(timeOfDay, true, 22, 0, 2);
		outage = new Outage("1",-1, 1*24*60*60*1000, true,ReoccurenceType.MONTHLY,
				monthlyConf,"outage");
		c = Calendar.getInstance();
		
		// a month ago
		c.add(Calendar.MONTH, -1);
		c.set(Calendar.DATE, 23);
		c.set(Calendar.HOUR_OF_DAY, 9);
		// With a 2-month period, active months are counted from the creation month. One month
		// before it is rejected as earlier than creation.
		assertFalse("Outage should not active because: Illegal data. "
				     + "Schudule createTime should be later than currentTime"
				        ,outage.isActive(c.getTimeInMillis()));
		
		
		c.add(Calendar.MONTH, 2);
		// Creation month plus 1 is odd, so it is inactive; plus 2 is active; plus 3 is inactive
		// again.
		assertFalse("Outage should not active if current month is one more than create month",
				        outage.isActive(c.getTimeInMillis()));
		
		c.add(Calendar.MONTH, 1);
		assertTrue("Outage should active if current month is two more than create month",
				        outage.isActive(c.getTimeInMillis()));
		
		c.add(Calendar.MONTH, 1);
		assertFalse("Outage should not active if current month is three more than create month",
				        outage.isActive(c.getTimeInMillis()));
		
		
		/*Every two months a day, created 2014.09.30*/
		monthlyConf = new MonthlyScheduleConfiguration(timeOfDay, false, 0, 304, 2);
		c = Calendar.getInstance();
		// `Calendar` months are zero-based, so 8 is September and 10 below is November. November
		// is two months after the creation month and so falls in the 2-month cycle.
		c.set(Calendar.YEAR, 2014);
		c.set(Calendar.MONTH, 8);
		c.set(Calendar.DATE, 30);
		monthlyConf.setCreateTimeMillis(c.getTimeInMillis());
		// The day is chosen by the 304 argument rather than a day-of-month, since the flag is
		// false and the day argument is 0. The assertions place the window from the 16th at 10:00
		// to the 17th at 10:00.
		outage = new Outage("1",-1, 1*24*60*60*1000, true,ReoccurenceType.MONTHLY,
				monthlyConf,"outage");
		
		//2014 November
		c.set(Calendar.MONTH, 10);
		c.set(Calendar.DATE, 16);
		c.set(Calendar.HOUR_OF_DAY, 9);
		assertFalse("Outage should not active at day 16 2014.11, 9 o'clock",outage.isActive(c.getTimeInMillis()));
		
		c.set(Calendar.DATE, 16);
		c.set(Calendar.HOUR_OF_DAY, 10);
		c.set(Calendar.MINUTE, 59);
		// 10:59 rather than exactly 10:00; the minute is set after the hour so the instant is
		// inside the window.
		assertTrue("Outage should active at day 16 2014.11, 10:00",outage.isActive(c.getTimeInMillis()));
		
		c.set(Calendar.DATE, 17);
		c.set(Calendar.HOUR_OF_DAY, 9);
		c.set(Calendar.MINUTE, 55);
		assertTrue("Outage should active at day 17 2014.11, 9:55 because duration is one day",
				outage.isActive(c.getTimeInMillis()));
		
		c.set(Calendar.DATE, 17);
		c.set(Calendar.HOUR_OF_DAY, 10);
		c.set(Calendar.MINUTE, 0);
		// Minute 0 puts this exactly at the 24 h end of the window, which is excluded.
		assertFalse("Outage should not active at day 17 2014.11, 10:00",outage.isActive(c.getTimeInMillis()));
	}
	
	/**
	 * The helpers run in order in one test, so a failing assertion stops the ones that follow.
	 */
	@Test
	public void testIsActive(){
		//activate when [startTime, start+duration)
		testNoReoccur();
		
		testDailyScheduleOutage();
		
		testWeeklySchedule();
	
		testMonthlySchedule();
	}
	
	private void testTimeUntilNextOutageForNoReoccur(){
		Outage outage = new Outage("", now+5*60*60*1000, 4*60*60*1000, false, null, null,"outage");
		// Start is `now`+5 h and the window ends at `now`+9 h. A resume ending exactly at the
		// start leaves the next outage 5 h away.
		outage.setResumeUntil(now+5*60*60*1000);
		long timeUntilStart = outage.getTimeUntilNextOutage();
		assertTrue("TimeUntilNextOutage should be 5 hours "
				,5*60*60*1000- 10*1000 < timeUntilStart && timeUntilStart <= 5*60*60*1000);
		
		outage.setResumeUntil(now+6*60*60*1000);
		timeUntilStart = outage.getTimeUntilNextOutage();
		// A resume ending at `now`+6 h falls inside the window, so the outage next starts when the
		// resume ends.
		assertTrue("TimeUntilNextOutage should be 6 hours "
				,6*60*60*1000- 10*1000 < timeUntilStart && timeUntilStart <= 6*60*60*1000);
		
		outage.setResumeUntil(now+9*60*60*1000);
		// A resume reaching `now`+9 h covers the whole one-time window, so -1 signals that it will
		// not occur again.
		timeUntilStart = outage.getTimeUntilNextOutage();
		//will not occur again
		assertTrue("TimeUntilNextOutage should be -1 ",timeUntilStart == -1);
		
		
		// time until nex outage is -1 , this outage will not occur again.
		outage = new Outage("", now-5*60*60*1000, 4*60*60*1000, false, null, null,"outage");
		// Ended an hour ago with no recurrence, so again -1.
		timeUntilStart = outage.getTimeUntilNextOutage();
		assertTrue("TimeUntilNextOutage should be -1, the outage will not happen again."
				,timeUntilStart == -1);
	}
	
	
	private void testTimeUntilNextOutageForDaily(){
		Calendar c = Calendar.getInstance();
		// 5 hours before now, 10 days ago
		c.setTimeInMillis(now-5*60*60*1000);
        c.add(Calendar.DAY_OF_YEAR, -10);
     
		Outage outage = new Outage("", c.getTimeInMillis(), 1*60*60*1000, true,ReoccurenceType.DAILY,
				new IntervalScheduleConfiguration(24*60*60*1000), "outage");
		// next start is 19 hours from now
		long timeUntilStart = outage.getTimeUntilNextOutage();
		// Windows open 5 h before `now`'s time of day, so the next start is 24 − 5 = 19 h ahead.
		assertTrue("Outage should start 19 hours later",19*60*60*1000- 10*1000 < timeUntilStart 
				           && timeUntilStart <= 19*60*60*1000);
		
		outage = new Outage("", c.getTimeInMillis(), 7*60*60*1000, true,ReoccurenceType.DAILY,
				new IntervalScheduleConfiguration(24*60*60*1000), "outage");
		
		// With 7 h the window runs from `now`−5 h to `now`+2 h. A 1 h resume defers it to `now`+1
		// h, and the remainder is 0 because it is not active now.
		outage.setResumeUntil(now+1*60*60*1000);
		timeUntilStart = outage.getTimeUntilNextOutage();
		assertTrue("Outage should start 1 hours later",1*60*60*1000- 10*1000 < timeUntilStart 
		           && timeUntilStart <= 1*60*60*1000);
		assertTrue("DurationRemainder == 0 because is not active now", outage.getDurationRemainder()==0);
		
		outage.setResumeUntil(now+2*60*60*1000);
		timeUntilStart = outage.getTimeUntilNextOutage();
		// Resuming to the window end at `now`+2 h skips today's window entirely, so the next start
		// is tomorrow's at 19 h.
		assertTrue("Outage should start 19 hours later",19*60*60*1000- 10*1000 < timeUntilStart 
		           && timeUntilStart <= 19*60*60*1000);
		
		outage.setResumeUntil(now+20*60*60*1000);
		timeUntilStart = outage.getTimeUntilNextOutage();
		// `now`+20 h lies inside tomorrow's window (`now`+19 h to `now`+26 h), so the outage
		// restarts when the resume ends.
		assertTrue("Outage should start 20 hours later",20*60*60*1000- 10*1000 < timeUntilStart 
		           && timeUntilStart <= 20*60*60*1000);
		
		outage.setResumeUntil(now+26*60*60*1000);
		timeUntilStart = outage.getTimeUntilNextOutage();
		// Resuming to `now`+26 h covers all of tomorrow's window, so the next start is 19 + 24 =
		// 43 h away.
		assertTrue("Outage should start 19+24 hours later",43*60*60*1000- 10*1000 < timeUntilStart 
		           && timeUntilStart <= 43*60*60*1000);
	}
	
	private void testTimeUntilNextOutageForWeekly(){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		List<DaysOfWeek> dayOfWeekList = new ArrayList<DaysOfWeek>();
		dayOfWeekList.add(DaysOfWeek.getDayFromCalendarPos(c.get(Calendar.DAY_OF_WEEK)));
		
		Calendar cClone = (Calendar)c.clone();
		cClone.add(Calendar.DAY_OF_YEAR, 2);
		// The schedule days are today and the day two days later, so the next window after today's
		// is 48 h on.
		dayOfWeekList.add(DaysOfWeek.getDayFromCalendarPos(cClone.get(Calendar.DAY_OF_WEEK)));
		
		boolean startInFuture = true; 
		long timeOfDay = TimeUtils.getTimeOfDay(c) +60*60*1000;
		if(timeOfDay >= 24*60*60*1000){
			// If an hour ahead would reach midnight, the start is moved an hour back instead. The
			// outage is then already running, and the other branch of assertions applies.
			timeOfDay = TimeUtils.getTimeOfDay(c) -60*60*1000;
			startInFuture = false;
		}
		
		Outage outage = new Outage("",-1, 2*60*60*1000, true,ReoccurenceType.WEEKLY,
				new DailyScheduleConfiguration(timeOfDay, dayOfWeekList),"outage");
		
		long timeUntilStart = outage.getTimeUntilNextOutage();
		if(startInFuture){
			assertTrue("Outage should be start an hour later",1*60*60*1000-10*1000 < timeUntilStart 
	        && timeUntilStart <= 1*60*60*1000);
			
	        //resume for 3 hours
			outage.setResumeUntil(now+3*60*60*1000);
			timeUntilStart = outage.getTimeUntilNextOutage();
			// A 3 h resume covers today's window (`now`+1 h to `now`+3 h), leaving the window two
			// days later: 48 + 1 = 49 h.
			assertTrue("Outage should be start 49 hours later",49*60*60*1000 - 10*1000 < timeUntilStart 
	        && timeUntilStart <= 49*60*60*1000);
		}else{
			//active now
			assertTrue("Outage is active", timeUntilStart == 0);
			long durationR = outage.getDurationRemainder();
			// The window started 1 h ago with a 2 h duration, so about 1 h remains.
			assertTrue("Duration Remainder should be about an hour", 
					1*60*60*1000-10*1000 < durationR  
			        && durationR <= 1*60*60*1000);
			
			outage.setResumeUntil(now+30*60*1000);
			timeUntilStart = outage.getTimeUntilNextOutage();
			assertTrue("Outage should be start half an hour later",0.5*60*60*1000-10*1000 < timeUntilStart 
	        && timeUntilStart <= 0.5*60*60*1000);
			
			outage.setResumeUntil(now+1*60*60*1000);
			timeUntilStart = outage.getTimeUntilNextOutage();
			// Resuming to the window end skips it. The next window, two days later, opened an hour
			// before `now`'s time, giving 48 − 1 = 47 h.
			assertTrue("Outage should be start 47 hour laters",47*60*60*1000- 10*1000  < timeUntilStart 
			        && timeUntilStart <= 47*60*60*1000);
		}
	}
	
	
	private void testTimeUntilNextOutageForMonthly(){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		//Calendar.DATE 1-31
		long timeOfDay = TimeUtils.getTimeOfDay(c);
		
		int currentDayOfMonth = c.get(Calendar.DATE);
		MonthlyScheduleConfiguration monthlyConf = new MonthlyScheduleConfiguration(timeOfDay, true, currentDayOfMonth, 0, 1);
		
		Outage outage = new Outage("1",-1, 24*60*60*1000, true,ReoccurenceType.MONTHLY,
				monthlyConf,"outage");
		long timeUntilNext = outage.getTimeUntilNextOutage();
		// The schedule starts at today's date and current time of day with a 24 h duration, so the
		// outage is running and the result is 0.
		assertTrue("Outage should be active now",timeUntilNext == 0);
		
		c.add(Calendar.HOUR_OF_DAY, 2);
		timeOfDay = TimeUtils.getTimeOfDay(c);
		// The day is re-read after adding 2 h because the addition may roll into the next day.
		currentDayOfMonth = c.get(Calendar.DATE);
		monthlyConf = new MonthlyScheduleConfiguration(timeOfDay, true, currentDayOfMonth, 0, 1);
		outage = new Outage("1",-1, 2*60*60*1000, true,ReoccurenceType.MONTHLY,
				monthlyConf,"outage");
		timeUntilNext = outage.getTimeUntilNextOutage();
		assertTrue("Outage should be start 2 hours later",2*60*60*1000- 10*1000  < timeUntilNext 
		        && timeUntilNext <= 2*60*60*1000);
		
		outage.setResumeUntil(now+3*60*60*1000);
		timeUntilNext = outage.getTimeUntilNextOutage();
		// A 3 h resume ends inside the `now`+2 h to `now`+4 h window, so the next start is when
		// the resume ends.
		assertTrue("Outage should be start 3 hours later",3*60*60*1000- 10*1000  < timeUntilNext 
		        && timeUntilNext <= 3*60*60*1000);
		
		outage.setResumeUntil(now+4*60*60*1000);
		timeUntilNext = outage.getTimeUntilNextOutage();
		// A resume to the window end pushes it to next month. The `L` suffix is needed because 28
		// days is 2,419,200,000 ms and 31 days is 2,678,400,000 ms, both above the int maximum of
		// 2,147,483,647.
		assertTrue("Outage should be start next month, but "+timeUntilNext,28L*24*60*60*1000  < timeUntilNext 
		        && timeUntilNext <= 31L*24*60*60*1000 + 2*60*60*1000);
		
		
		//2 hour ago
		c.setTimeInMillis(now);
		c.add(Calendar.HOUR_OF_DAY, -2);
		timeOfDay = TimeUtils.getTimeOfDay(c);
		currentDayOfMonth = c.get(Calendar.DATE);
		monthlyConf = new MonthlyScheduleConfiguration(timeOfDay, true, currentDayOfMonth, 0, 1);
		outage = new Outage("1",-1, 1*60*60*1000, true,ReoccurenceType.MONTHLY,
				monthlyConf,"outage");
		timeUntilNext = outage.getTimeUntilNextOutage();
		// This window opened 2 h ago and closed 1 h ago, so the next one is about a month away.
		// The lower bound allows the shortest month minus the 2 h offset and the clock tolerance.
		assertTrue("Outage should be start about 1 month later",
				   28L*24*60*60*1000- 2*60*60*1000- 10*1000  < timeUntilNext 
		            && timeUntilNext <= 31L*24*60*60*1000);
	}
	
	@Test
	public void testGetTimeUntilNextOutage(){
		testTimeUntilNextOutageForNoReoccur();
		
		testTimeUntilNextOutageForDaily();
		
		testTimeUntilNextOutageForWeekly();
		
		testTimeUntilNextOutageForMonthly();
	}
}
