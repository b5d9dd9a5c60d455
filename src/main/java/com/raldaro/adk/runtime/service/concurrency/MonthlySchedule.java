/*
 * Computes when a monthly schedule runs: every monthInterval months counted from the creation
 * month, at timeOfDay milliseconds after local midnight, on either a fixed day clamped to the
 * month's length or a day picked by a numeric day code. getStartTimeInMillisIfActive tells whether
 * a given instant falls inside a run window of length duration. The static calcNextRunTime finds
 * the first run strictly after a reference instant. Both walk month by month with a Calendar and
 * call setDayOfMonth, which uses getDayOfMonthFromField to turn a code into a date. Both loops
 * give up and return -1 after 999 steps.
 */
package com.raldaro.adk.runtime.service.concurrency;

import java.util.Calendar;

public class MonthlySchedule extends AbstractSchedule {
	@Override
	protected long calcNextRunTime(long pRefTime) {
		return 0;
	}

	/**
	 * Returns the start of the run window containing now, or -1. It steps a counter through the
	 * scheduled months from the creation month until it reaches now's month. Windows are
	 * half-open, [start, start + duration). With monthInterval 1, a window that began in the
	 * previous month is also checked, because a long duration can run past the month boundary.
	 */
	public static long getStartTimeInMillisIfActive(long now, long duration, boolean isFixedDay, int outageDay, int dayOfMonthCode, long createTimeMillis, int monthInterval, long timeOfDay){
		Calendar nowCalendar = Calendar.getInstance();
		nowCalendar.setTimeInMillis(now);
		int currentYear = nowCalendar.get(Calendar.YEAR); 
		int currentMonth = nowCalendar.get(Calendar.MONTH);

		// The day is set to 1 here, and only the counter's year and month are compared.
		// setDayOfMonth replaces the day before any start time is computed.
		Calendar counterCalendar = Calendar.getInstance();
		counterCalendar.setTimeInMillis(createTimeMillis);
		counterCalendar.set(Calendar.DAY_OF_MONTH, 1);
		
		int loopCounter = 0;
		
		// Runs at most 999 times, which bounds the work when the creation time is far in the past
		// or the interval is tiny.
		while((++loopCounter)!=1000){
			int counterYear = counterCalendar.get(Calendar.YEAR); 
			int counterMonth = counterCalendar.get(Calendar.MONTH);

			if(currentYear==counterYear){
				if(counterMonth < currentMonth){
					// 前月から月間隔1で実行中の場合
					if(counterMonth==currentMonth-1 && monthInterval==1){
						setDayOfMonth(counterCalendar, isFixedDay, outageDay, dayOfMonthCode);
						counterCalendar.set(Calendar.HOUR_OF_DAY, 0);
						counterCalendar.set(Calendar.MINUTE, 0);
						counterCalendar.set(Calendar.SECOND, 0);
						// Calendar is lenient, so a millisecond value over 999 rolls into the
						// higher fields. For example, 32,400,000 ms becomes 09:00:00.000 on the
						// chosen day.
						counterCalendar.set(Calendar.MILLISECOND, (int)timeOfDay);
						
						long startMillis = counterCalendar.getTimeInMillis();
						if(startMillis <= now && now < startMillis + duration){
							return startMillis;
						}
					}
					// The month is advanced even after a failed previous-month check, so the loop
					// can still reach the current month.
					counterCalendar.add(Calendar.MONTH, monthInterval);
					continue;
				}else if(counterMonth==currentMonth){
					setDayOfMonth(counterCalendar, isFixedDay, outageDay, dayOfMonthCode);
					counterCalendar.set(Calendar.HOUR_OF_DAY, 0);
					counterCalendar.set(Calendar.MINUTE, 0);
					counterCalendar.set(Calendar.SECOND, 0);
					counterCalendar.set(Calendar.MILLISECOND, (int)timeOfDay);

					long startMillis = counterCalendar.getTimeInMillis();
					if(startMillis <= now && now < startMillis + duration){
						return startMillis;
					}else{
						return -1;
					}
				}
				// The counter passed now's month without landing on it, so no run is scheduled
				// this month.
				return -1;
				
			}else if(counterYear >= currentYear){
				return -1;
				
			}else{

				// 前回実行時が12月、当該が1月で月間隔分だけ進んだ場合
				if(counterYear==currentYear - 1 && monthInterval==1 &&
						counterMonth == Calendar.DECEMBER && currentMonth == Calendar.JANUARY){
					setDayOfMonth(counterCalendar, isFixedDay, outageDay, dayOfMonthCode);
					counterCalendar.set(Calendar.HOUR_OF_DAY, 0);
					counterCalendar.set(Calendar.MINUTE, 0);
					counterCalendar.set(Calendar.SECOND, 0);
					counterCalendar.set(Calendar.MILLISECOND, (int)timeOfDay);
					
					long startMillis = counterCalendar.getTimeInMillis();
					if(startMillis <= now && now < startMillis + duration){
						return startMillis;
					}
				}
				
				counterCalendar.add(Calendar.MONTH, monthInterval);
				
			}
		}
		
		return -1;
	}

	/**
	 * Returns the first run time strictly after prevTime, using the current clock when prevTime is
	 * 0. The first run is the creation month's chosen day at timeOfDay; if that is still ahead, it
	 * is returned directly.
	 */
	public static long calcNextRunTime(long prevTime, boolean fixedDay, int outageDay, int dayOfMonthCode, long createTimeMillis, int monthInterval, long timeOfDay){

		Calendar firstTime = Calendar.getInstance();
		firstTime.setTimeInMillis(createTimeMillis);

		setDayOfMonth(firstTime, fixedDay, outageDay, dayOfMonthCode);
		firstTime.set(Calendar.HOUR_OF_DAY, 0);
		firstTime.set(Calendar.MINUTE, 0);
		firstTime.set(Calendar.SECOND, 0);
		firstTime.set(Calendar.MILLISECOND, (int)timeOfDay);

		Calendar currentTime = Calendar.getInstance();
		if (prevTime == 0) {
			currentTime.setTimeInMillis(System.currentTimeMillis());
		} else {
			currentTime.setTimeInMillis(prevTime);
		}
		
		if (firstTime.getTimeInMillis() > currentTime.getTimeInMillis())
			return firstTime.getTimeInMillis();

		int currentYear = currentTime.get(Calendar.YEAR); 
		int currentMonth = currentTime.get(Calendar.MONTH);

		// Works on a clone so firstTime stays unchanged. The clone keeps its time-of-day fields,
		// so later results keep timeOfDay without setting it again.
		Calendar calculateTime = (Calendar)firstTime.clone();
		int loopCounter = 0;
		
		while((++loopCounter)!=1000){
			int year = calculateTime.get(Calendar.YEAR); 
			int month = calculateTime.get(Calendar.MONTH);

			// Months before the reference month are skipped in steps of monthInterval. The day may
			// be clamped by add, but it is recomputed before any value is returned.
			if(year < currentYear){
				calculateTime.add(Calendar.MONTH, monthInterval);	
				continue;		
				
			}else if(year==currentYear){
				if(month < currentMonth){
					calculateTime.add(Calendar.MONTH, monthInterval);
					continue;
				}else if(month==currentMonth){
					// The day is recomputed for this month. If the result is not strictly after
					// the reference, e.g. equal to prevTime, the search moves on to the next
					// scheduled month.
					setDayOfMonth(calculateTime, fixedDay, outageDay, dayOfMonthCode);
					if(calculateTime.getTimeInMillis() <= currentTime.getTimeInMillis()){
						calculateTime.add(Calendar.MONTH, monthInterval);
						continue;
					}else{
						return calculateTime.getTimeInMillis();
					}				
				}else{
					// Any scheduled month after the reference month is in the future, so its
					// chosen day is the answer.
					setDayOfMonth(calculateTime, fixedDay, outageDay, dayOfMonthCode);							
					return calculateTime.getTimeInMillis();					
				}
			}else{
				setDayOfMonth(calculateTime, fixedDay, outageDay, dayOfMonthCode);							
				return calculateTime.getTimeInMillis();
			}
		}
		
		// Reached only when 999 steps pass without passing the reference time.
		return -1;
	
	}
	
	
	/**
	 * Sets the calendar's day in its current month, leaving other fields alone. In fixed-day mode,
	 * outageDay is clamped to the month length. For example, 31 gives 30 in April and 28 or 29 in
	 * February. Otherwise the day comes from dayOfMonthCode.
	 */
	public static void setDayOfMonth(Calendar calendar, boolean fixedDay, int outageDay, int dayOfMonthCode){
		if(fixedDay){
			int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			if(lastDay < outageDay){
				calendar.set(Calendar.DAY_OF_MONTH, lastDay);
			}else{
				calendar.set(Calendar.DAY_OF_MONTH, outageDay);
			}
		}else{
			calendar.set(Calendar.DAY_OF_MONTH, getDayOfMonthFromField(dayOfMonthCode, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)));
		}
	}
	
	
	/**
	 * Maps a day code to a 1-based day in the given 0-based month. The hundreds digit is the
	 * ordinal: 1 to 4 count from the month start, 5 means last. The last two digits choose the
	 * kind: 01 is a plain date, 02 a weekday, 03 a weekend day, and 04 to 10 are Sunday through
	 * Saturday. Many codes are built by recursion on lower codes.
	 */
	public static int getDayOfMonthFromField(int dayOfMonthCode, int year, int month){

		// Any code not matched by the switch yields day 1.
		int result = 1;
		
		Calendar cal = Calendar.getInstance();
		// SUNDAYを選択 & 最初の日と着目月を設定
		cal.setFirstDayOfWeek(Calendar.SUNDAY);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		// Java的に、 SUNDAY=1, MONDAY=2, TUESDAY=3, WEDNESDAY=4, THURSDAY=5, FRIDEAY=6, SATURDAY=7
		int dayOfWeek =  cal.get(Calendar.DAY_OF_WEEK);
		// For codes above 501, dayOfWeek and lastDay describe the month's last day instead of its
		// first, because the "last" cases count backward from it.
		int lastDay = 31;
		if(dayOfMonthCode>501){
			lastDay = getDayOfMonthFromField(501, year, month);
		    cal.set(Calendar.DAY_OF_MONTH, lastDay);
			dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		}
	    
	    
		switch(dayOfMonthCode){
			case 101: // 1日を指定する		
				result = 1;
				break;
			case 102: // 個月の最初の平日を設定
				// The first weekday is found by skipping a leading weekend. A month starting on
				// Saturday gives 3, which is Monday.
				if(dayOfWeek==Calendar.SUNDAY){
					// 最初の日が日曜日の場合、翌日の月曜日
					result = 2;
				}else if(dayOfWeek==Calendar.SATURDAY){
					// 最初の日が土曜日の場合、約二日
					result = 3;	
				}else{
					// 最初の日が平日の場合、初日
					result = 1;			
				}
				break;
			case 103: // 個月の最初の週末を設定
				// A month starting on Wednesday (4) gives 1+(7-4)=4, its first Saturday.
				if(dayOfWeek==Calendar.SUNDAY || dayOfWeek==Calendar.SATURDAY){	
					result = 1;
				}else{
					result = 1+(7-dayOfWeek);				
				}
				break;
			case 104: // 個月の最初の日曜日を設定			
				// This yields the first Sunday. A month starting on Monday (2) gives 1+(1+7-2)=7.
				if(dayOfWeek==Calendar.SUNDAY){
					result = 1;
				}else{
					result = 1+(1+7-dayOfWeek);						
				}
				break;
				
			case 105: // 個月の最初の月曜日を設定
				if(dayOfWeek==Calendar.MONDAY){
					result = 1;
				}else{
					// Each first weekday from Monday to Saturday is the previous day's first
					// occurrence plus one, unless the month starts on it. For a Thursday start:
					// Sunday is 4, Monday 5, Tuesday 6, Wednesday 7.
					result = getDayOfMonthFromField(104, year, month) + 1;
				}
				break;
				
			case 106: // 個月の最初の火曜日を設定
				if(dayOfWeek==Calendar.TUESDAY){
					result = 1;
				}else{
					result = getDayOfMonthFromField(105, year, month) + 1;
				}
				break;
				
			case 107: // 個月の最初の水曜日を設定
				if(dayOfWeek==Calendar.WEDNESDAY){
					result = 1;
				}else{
					result = getDayOfMonthFromField(106, year, month) + 1;
				}
				break;
				
			case 108: // 個月の最初の木曜日を設定
				if(dayOfWeek==Calendar.THURSDAY){
					result = 1;
				}else{
					result = getDayOfMonthFromField(107, year, month) + 1;
				}
				break;
				
			case 109: // 個月の最初の金曜日を設定
				if(dayOfWeek==Calendar.FRIDAY){
					result = 1;
				}else{
					result = getDayOfMonthFromField(108, year, month) + 1;
				}
				break;
				
			case 110: // 個月の最初の土曜日を設定
				if(dayOfWeek==Calendar.SATURDAY){
					result = 1;
				}else{
					result = getDayOfMonthFromField(109, year, month) + 1;
				}
				break;
	
			case 201: // 個月の2日を指定する			
				result = 2;
				break;
			case 202: //  個月の2日後の含む平日を設定するを
				{
					int y;
					int x = getDayOfMonthFromField(102, year, month);	
					// From a weekday, the next weekday is three days later after Friday and one
					// day later otherwise. For a Friday start, cases 102, 202, 302 and 402 give 1,
					// 4, 5 and 6.
					if(getDayOfWeek(year, month, x)==Calendar.FRIDAY){
						y=3;
					}else{
						y=1;
					}
					result = x + y;			
				}
				break;
	
			case 203: // 個月の2日後の含む週末を設定します得
				{
					int y;
					int x = getDayOfMonthFromField(103, year, month);	
					// From a weekend day, Saturday is followed by Sunday (+1), and Sunday by the
					// next Saturday (+6). For a Sunday start, 103, 203, 303 and 403 give 1, 7, 8
					// and 14.
					if(getDayOfWeek(year, month, x)==Calendar.SATURDAY){
						y=1;
					}else{
						y=6;
					}
					result = x + y;			
				}
				break;
	
			case 204: // 個月の最初の日曜日の設定した後の日曜日のセット
			case 205: // 個月の月曜日の設定した後の最初の月曜日
			case 206: // 個月の最初の火曜日セットの日、火曜日の2週目にセットします。
			case 207: // 個月の水曜日の設定した後の最初の水曜日
			case 208: // 個月の木曜日の設定した後に木曜日
			case 209: // 個月の最初の金曜日セットの日、金曜日の2週間の設定を
			case 210: // 個月の第2土曜日
				// The second occurrence of a named weekday is one week after its first occurrence.
				// The 3xx and 4xx cases add 14 and 21 to the same first occurrence.
				result = 7+getDayOfMonthFromField(dayOfMonthCode-100, year, month);
				break;
	
			case 301: // 個月の3日を指定する			
				result = 3;
				break;
			case 302: // 個月の3日後の含む平日を設定する
				{
					int y;
					int x = getDayOfMonthFromField(202, year, month);	
					if(getDayOfWeek(year, month, x)==Calendar.FRIDAY){
						y=3;
					}else{
						y=1;
					}
					result = x + y;			
				}
				break;
	
			case 303: // 個月の3日後の含む週末を設定します得
				{
					int y;
					int x = getDayOfMonthFromField(203, year, month);	
					if(getDayOfWeek(year, month, x)==Calendar.SATURDAY){
						y=1;
					}else{
						y=6;
					}
					result = x + y;			
				}
				break;

			case 304: // 個月の最初の日曜日の設定した後に3つの日曜日(第3週目)にセットします
			case 305: // 個月の月曜日の設定した後の最初の月曜日に3つの(第3週目)設定します
			case 306: // 個月の最初の火曜日セットの日、火曜日の3日(第3週)にセットします。
			case 307: // 個月の水曜日の設定した後の最初の水曜日、3つの(第3週目)に設定します
			case 308: // 個月の木曜日の設定した後に木曜日に3つの(第3週目)を設定します
			case 309: // 個月の最初の金曜日セットの日、金曜日の3番目の設定(第3週)
			case 310: // 個月の最初の日セット土曜日土曜日3番目の設定(第3週)のに
				result = 14+getDayOfMonthFromField(dayOfMonthCode-200, year, month);
				break;


			case 401: // 個月の4日を指定する			
				result = 4;
				break;
			case 402: // 個月の4日後の含む平日を設定する
				{
					int y;
					int x = getDayOfMonthFromField(302, year, month);	
					if(getDayOfWeek(year, month, x)==Calendar.FRIDAY){
						y=3;
					}else{
						y=1;
					}
					result = x + y;			
				}
				break;
	
			case 403: // 個月の4日後の含む週末を設定します得
				{
					int y;
					int x = getDayOfMonthFromField(303, year, month);	
					if(getDayOfWeek(year, month, x)==Calendar.SATURDAY){
						y=1;
					}else{
						y=6;
					}
					result = x + y;			
				}
				break;


			case 404: // 個月の最初の日曜日の設定した後に4つの日曜日(第4週目)にセットします
			case 405: // 個月の月曜日の設定した後の最初の月曜日に4つの(第4週目)設定します
			case 406: // 個月の最初の火曜日セットの日、火曜日の4日(第4週)にセットします。
			case 407: // 個月の水曜日の設定した後の最初の水曜日、4つの(第4週目)に設定します
			case 408: // 個月の木曜日の設定した後に木曜日に4つの(第4週目)を設定します
			case 409: // 個月の最初の金曜日をセット金曜日、セット後の積の日が第4週目
			case 410: // 個月の最初の日セット土曜日土曜日4番目の設定(第4週)のに
				result = 21+getDayOfMonthFromField(dayOfMonthCode-300, year, month);
				break;
			
			case 501: // 個月の最終日
				// cal is still on day 1 here, so this is the month's length.
				result = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
				break;
				
			case 502: //月末平日
				// The last weekday backs off a trailing weekend. A month ending on Sunday the 30th
				// gives Friday the 28th.
				if(dayOfWeek==Calendar.SUNDAY){ 	// 月末が日曜の場合 → 金曜
					result = lastDay - 2;
				}else if(dayOfWeek==Calendar.SATURDAY){ // 月末が土曜の場合 → 金曜
					result = lastDay - 1;				
				}else{	// 平日の場合 → 月末
					result = lastDay;
				}
				break;
				
			case 503: // 個月の間、週末
				if(dayOfWeek==Calendar.SUNDAY || dayOfWeek==Calendar.SATURDAY){ // 月末が週末の場合、その日
					result = lastDay;
				}else{ // 月末が平日の場合、月末の前の週末
					// When the month ends on a weekday, the latest weekend day is the Sunday of
					// that week: lastDay minus (dayOfWeek - 1).
					result = lastDay - dayOfWeek + 1;
				}
				break;

			case 504: // 月最後の日曜日
				if(dayOfWeek==Calendar.SUNDAY){
					result = lastDay;
				}else{
					result = lastDay - dayOfWeek + 1;
				}
				break;

			case 505: // 月最後の月曜日
				if(dayOfWeek==Calendar.MONDAY){
					// When the month ends after Monday, the last Monday follows the last Sunday.
					// When it ends on Sunday, the last Monday is six days earlier. A month ending
					// Sunday the 30th gives the 24th.
					result = lastDay;
				}else if(dayOfWeek>Calendar.MONDAY){
					result = getDayOfMonthFromField(504, year, month)+1;
				}else{
					result = lastDay-(6);
				}
				break;
			case 506: // 月最後の火曜日
				if(dayOfWeek==Calendar.TUESDAY){
					result = lastDay;
				}else if(dayOfWeek>Calendar.TUESDAY){
					// A month ending Monday the 31st has its last Sunday on the 30th, so the
					// Tuesday before it is 30-5=25.
					result = getDayOfMonthFromField(504, year, month)+2;
				}else{
					result = getDayOfMonthFromField(504, year, month)-(5);
				}
				break;
			case 507: // 月最後の水曜日
				if(dayOfWeek==Calendar.WEDNESDAY){
					result = lastDay;
				}else if(dayOfWeek>Calendar.WEDNESDAY){
					result = getDayOfMonthFromField(504, year, month)+3;
				}else{
					result = getDayOfMonthFromField(504, year, month)-(4);
				}
				break;
			case 508: // 月最後の木曜日
				if(dayOfWeek==Calendar.THURSDAY){
					result = lastDay;
				}else if(dayOfWeek>Calendar.THURSDAY){
					result = getDayOfMonthFromField(504, year, month)+4;
				}else{
					result = getDayOfMonthFromField(504, year, month)-(3);
				}
				break;
			case 509: // 月最後の金曜日
				if(dayOfWeek==Calendar.FRIDAY){
					result = lastDay;
				}else if(dayOfWeek>Calendar.FRIDAY){
					result = getDayOfMonthFromField(504, year, month)+5;
				}else{
					result = getDayOfMonthFromField(504, year, month)-(2);
				}
				break;
			case 510: // 月最後の土曜日
				if(dayOfWeek==Calendar.SATURDAY){
					result = lastDay;
				}else if(dayOfWeek>Calendar.SATURDAY){
					result = getDayOfMonthFromField(504, year, month)+6;
				}else{
					// Saturday is the highest weekday value, so this case takes the day before the
					// last Sunday. For a month ending Wednesday the 30th: 27-1=26.
					result = getDayOfMonthFromField(504, year, month)-(1);
				}
				break;
		}
	    
	    return result;
	}
	
	/**
	 * Returns the Calendar weekday (SUNDAY=1 to SATURDAY=7) of a date. The Calendar is lenient, so
	 * a day beyond the month's end rolls into the next month.
	 */
	private static int getDayOfWeek(int year, int month, int dayOfMonth){
		
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		return c.get(Calendar.DAY_OF_WEEK);
		// Java side, the → SUNDAY = 1, MONDAY = 2, TUESDAY = 3, WEDNESDAY = 4, THURSDAY = 5, FRIDEAY = 6, SATURDAY = 7
	}
	
	
	@Override
	public String toString() {
		// Passes the runtime class name to the parent's string builder.
		return super.toString(this.getClass().getName());
	}

}
