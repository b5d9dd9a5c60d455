/*
 * Shows a millisecond time of day as 12-hour hour, minute and am/pm fields of a JRule, and
 * converts it back. Any whole days in the input are dropped.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.ui.swing.rule.JRule;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class TimeOfDayEditor extends JPanel
{
	/**
	 * Indexes of the rule's three fields, in the order the rule string declares them.
	 */
	private static int HOURS_POS = 0;
	private static int MINS_POS = 1;
	private static int AM_PM_POS = 2;
	
	protected JRule rule = new JRule();

	public TimeOfDayEditor(final long timeOfDay)
	{
		setLayout(new BorderLayout());
		setOpaque(true);
		add(rule);
		rule.setHyperRule("%I[1-12]%:%I{00}[0-59]% %Li[am,pm]%");
		setTimeOfDay(timeOfDay);
	}	
	
	public void setTimeOfDay(final long pTimeOfDay)
	{
		// For 48,600,000 ms this gives 810 minutes and hour 13, so the PM flag is set, minutes are
		// 30 and the display hour is 1; midnight gives hour 0, shown as 12 AM.
		long timeOfDay = pTimeOfDay % (24*60*60*1000);
		long numMins = (timeOfDay / 60000);
		final long numHours = numMins / 60;
		final boolean isAM = numHours < 12;
		numMins = numMins % 60;
		long h = numHours > 12 ? numHours - 12 : numHours;
		if (h == 0)
			h = 12;
		rule.setValue(HOURS_POS, (int)h);
		rule.setValue(MINS_POS, (int)numMins);
		rule.setValue(AM_PM_POS, isAM ? 0 : 1);
	}
	
	public long getTimeOfDay()
	{
		final boolean isAM = rule.getIntValue(AM_PM_POS) == 0;
		int hours = rule.getIntValue(HOURS_POS);
		// Reverses the 12-hour display: 1 PM with 30 minutes becomes (1+12)*60+30 = 810 minutes,
		// which is 48,600,000 ms, and 12 AM maps to 0.
		if (hours == 12)
			hours = 0;
		int mins = isAM ? hours * 60 : (hours + 12) * 60;
		mins += rule.getIntValue(MINS_POS);
		return (mins * 60000L) % (24*60*60*1000L);
	}


	@Override
	public void setEnabled(final boolean enabled)
	{
		// Only toggles editability of the rule and does not call the superclass.
		rule.setEditable(enabled);
	}

	

}
