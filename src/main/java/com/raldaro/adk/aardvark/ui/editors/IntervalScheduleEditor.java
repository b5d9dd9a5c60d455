/*
 * Edits a time interval as a number plus a unit (seconds, minutes or hours) in a hyper rule,
 * converting to and from milliseconds.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.ui.swing.rule.JRule;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class IntervalScheduleEditor extends JPanel {
	private static int SECS_POS = 0;
	private static int UNITS_POS = 1;

	protected JRule rule;

	/**
	 * Creates the rule but neither adds it to the panel nor gives it a pattern.
	 */
	public IntervalScheduleEditor() {
		rule = new JRule();
	}

	public IntervalScheduleEditor(long pIntervalMSecs) {
		rule = new JRule();
		setLayout(new BorderLayout());
		setOpaque(true);
		add(rule);
		// Field 0 is the number and field 1 is the index into the unit list, matching SECS_POS and
		// UNITS_POS.
		rule.setHyperRule("%I[1-1000000]% %Li[seconds,minutes,hours]%");
		setInterval(pIntervalMSecs);
	}

	public void setInterval(long pIntervalMSecs) {
		// Picks the largest unit that divides evenly. For example, 7,200,000 ms gives 7200 s, then
		// 120 min, then 2 hours with unit 2, while 90,000 ms stays at 90 seconds. Sub-second parts
		// are truncated.
		int scheduleSeconds = (int) (pIntervalMSecs / 1000);
		int scheduleUnits = 0;
		if (scheduleSeconds % 60 == 0) {
			scheduleSeconds /= 60;
			scheduleUnits++;
		}
		if (scheduleSeconds % 60 == 0) {
			scheduleSeconds /= 60;
			scheduleUnits++;
		}

		rule.setValue(SECS_POS, scheduleSeconds);
		rule.setValue(UNITS_POS, scheduleUnits);
	}

	public long getInterval() {
		int scheduleSeconds = rule.getIntValue(SECS_POS);
		int scheduleUnits = rule.getIntValue(UNITS_POS);
		// Reverses setInterval; for example, 2 with unit 2 gives 7200 s, which is 7,200,000 ms.
		if (scheduleUnits == 2) {
			scheduleSeconds *= 60 * 60;
		} else if (scheduleUnits == 1) {
			scheduleSeconds *= 60;
		}

		return scheduleSeconds * 1000L;
	}

	/**
	 * Only toggles editability; the panel's own enabled state is not changed.
	 */
	public void setEnabled(boolean enabled) {
		rule.setEditable(enabled);
	}
}
