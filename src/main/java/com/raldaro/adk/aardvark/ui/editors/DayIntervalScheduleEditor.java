/*
 * Edits a repeat interval as a whole number of days through one rule field, converting between
 * that day count and milliseconds.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.ui.swing.rule.JRule;

import java.awt.BorderLayout;

/**
 * An editor for per-day scheduling rules.
 */
public class DayIntervalScheduleEditor extends IntervalScheduleEditor {
    protected JRule dayRule = new JRule();

	public DayIntervalScheduleEditor(long interval) {
		setLayout(new BorderLayout());
		setOpaque(true);
        add(dayRule);
        dayRule.setHyperRule(" every %I[1-100]%  Day(s)");
        setInterval(interval);
	}

	@Override
	public void setInterval(long interval) {
		// 86400000 milliseconds per day
		int day = (int) (interval / 86400000L);
        // Integer division drops any part day, so 129600000 ms (36 hours) is shown as 1.
        dayRule.setValue(0, day);
	}

	@Override
    public long getInterval() {
		int scheduleDays = dayRule.getIntValue(0);
		// The long literal makes the multiplication run in long, so large day counts cannot
		// overflow int.
		return scheduleDays * 86400000L;
	}

    @Override
    public void setEnabled(boolean enabled) {
        dayRule.setEditable(enabled);
    }
}
