/*
 * Converts raw alarm attribute strings for display: unchanged text, a millisecond time shown as a
 * day/month/year timestamp, or a Severity value.
 */
package com.raldaro.adk.aardvark.alarmcache;

import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.NumberUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public interface AlarmColumnFormatter {
	final AlarmColumnFormatter STRING_FORMATTER = new AlarmColumnFormatter() {
		@Override
		public String format(String value) {
			return value;
		}
	};
	
	final AlarmColumnFormatter TIME_FORMATTER = new AlarmColumnFormatter() {
		protected final DateFormat timestampFormatter = new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSS");

		@Override
		public Object format(String value) {
			// A zero value, or any value the parse maps to its 0L default, shows as an empty
			// string.
			long time = NumberUtils.parseLong(value, 0L);
			if (time == 0L) {
				return "";
			}
			return timestampFormatter.format(new Date(time));
		}
	
	};
	
	final AlarmColumnFormatter SEVERITY_FORMATTER = new AlarmColumnFormatter() {
		@Override
		public Object format(String value) {
			return Severity.valueOf(value);
		}
	};

	Object format(String value);
}
