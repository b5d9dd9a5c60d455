/*
 * Lists the alarm attributes shown as table columns, each with its attribute name (returned by
 * toString), a header, a preferred width and a formatter for raw values. A mutable display
 * position, starting at the ordinal, can be changed with setOrder and is read back through
 * getAlarmColumnsInOrder.
 */
package com.raldaro.adk.aardvark.alarmcache;

import com.raldaro.adk.util.i18n.I18n;

public enum AlarmColumn {
	
	SEVERITY("severity", AlarmColumnFormatter.SEVERITY_FORMATTER, "Severity", 50),
	ERROR_TEXT("errorText", AlarmColumnFormatter.STRING_FORMATTER, "Error", 350),
	KEY("key", AlarmColumnFormatter.STRING_FORMATTER, "Key", 90),
	DISPLAY_NAME("displayName", AlarmColumnFormatter.STRING_FORMATTER, "Name", 200),
	FIRST_RAISED("firstRaised", AlarmColumnFormatter.TIME_FORMATTER, "First raised", 115),
	LAST_RAISED("lastRaised", AlarmColumnFormatter.TIME_FORMATTER, "Last raised", 115),
	TIME_CONDITION_CLEARED("timeConditionCleared", AlarmColumnFormatter.TIME_FORMATTER, "Cond cleared", 115),
	OCCURENCES("occurrences", AlarmColumnFormatter.STRING_FORMATTER, "Occurs", 40),
	REQUIRES_ACKNOWLEDGEMENT("requiresAcknowledgement", AlarmColumnFormatter.STRING_FORMATTER, "Needs Ack", 40),
	NAME("name", AlarmColumnFormatter.STRING_FORMATTER, "Name", 200),
	SNOOZED("snoozed", AlarmColumnFormatter.STRING_FORMATTER, "Snoozed", 60),
	ERROR_CODE("errorCode", AlarmColumnFormatter.STRING_FORMATTER, "Error code", 80),
	TYPE("type", AlarmColumnFormatter.STRING_FORMATTER, "Type", 80),
	ACKNOWLEDGED("acknowledged", AlarmColumnFormatter.STRING_FORMATTER, "Ack'ed", 40),
	ACKNOWLEDGED_BY("acknowledgedBy", AlarmColumnFormatter.STRING_FORMATTER, "Ack'ed By", 80),
	ACKNOWLEDGED_COMMENT("acknowledgedComment", AlarmColumnFormatter.STRING_FORMATTER, "Ack'ed Comment", 80),
	ACKNOWLEDGED_AT("timeAcknowledged", AlarmColumnFormatter.TIME_FORMATTER, "Ack'ed @", 115),
	KEY_WORD("keyword", AlarmColumnFormatter.STRING_FORMATTER, "Help", 100);
	
	private final String attributeName;
	private final String header;
	private final int preferredWidth;
	/**
	 * Not final: a value set through setOrder is kept on the enum constant and seen by every
	 * caller.
	 */
	private int order;
	private final AlarmColumnFormatter dataFormatter;
	
	public static AlarmColumn[] getAlarmColumnsInOrder() {
		AlarmColumn[] values = values();
		AlarmColumn[] acs = new AlarmColumn[values.length];
		for(AlarmColumn col:values) {
			// Each column goes to the index given by its order, so the orders must cover 0 to n-1
			// exactly once; if SEVERITY is set to 2 and KEY to 0, the array starts KEY,
			// ERROR_TEXT, SEVERITY.
			acs[col.order] = col;
		}
		return acs;
	}
	
	
	AlarmColumn(String attName, AlarmColumnFormatter formatter, String pHeader, int pPreferredWidth) {
		this.attributeName = attName;
		this.header = pHeader;
		this.preferredWidth = pPreferredWidth;
		order = this.ordinal();
		this.dataFormatter = formatter;
	}

	
	
	public String getHeader() {
		return header;
	}

	public int getPreferredWidth() {
		return preferredWidth;
	}

	public void setOrder(int idx) {
		this.order = idx;
	}

	/**
	 * Format an attribute value for display
	 */
	public Object formatValue(String value) {
		if (value == null) {
			return null;
		}
		// Error text is localized instead of being passed to its formatter.
		if (this == ERROR_TEXT) {
			return I18n.toLocalizedString(null, value.toString());
		} else {
			return dataFormatter.format(value);
		}
	}
	
	@Override
	public String toString() {
		return attributeName;
	}
	
	
}
