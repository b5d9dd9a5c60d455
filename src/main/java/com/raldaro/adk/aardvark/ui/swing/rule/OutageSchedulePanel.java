/*
 * Lets the user edit a schedule as one of three kinds (interval, days of the week at a time of
 * day, or monthly) and converts between the widgets and ScheduleConfiguration objects. Three radio
 * buttons on the left pick the kind. The right side holds one panel per kind, and the
 * enable*Controls helpers show the chosen panel and hide the others. setSchedule fills the widgets
 * from a configuration and selects the matching kind, and getSchedule builds a new configuration
 * from whichever kind is selected. actionPerformed, registered on the panel's own buttons and
 * check boxes, keeps panels, rule editability and day boxes consistent as the user clicks.
 */
package com.raldaro.adk.aardvark.ui.swing.rule;

import com.raldaro.adk.aardvark.ui.editors.DayIntervalScheduleEditor;
import com.raldaro.adk.aardvark.ui.editors.IntervalScheduleEditor;
import com.raldaro.adk.aardvark.ui.editors.TimeOfDayEditor;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.aardvark.ui.swing.UIConstants;
import com.raldaro.adk.configuration.component.DaysOfWeek;
import com.raldaro.adk.configuration.component.schedule.DailyScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.DayOfMonth;
import com.raldaro.adk.configuration.component.schedule.IntervalScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.MonthlyScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleType;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class OutageSchedulePanel extends JPanel implements ActionListener {

	/**
	 * Copy of the last schedule passed to setSchedule; it stays null until that call.
	 */
	protected ScheduleConfiguration originalSchedule;
	/**
	 * Labelled "daily" but selects the interval kind: setSchedule selects it for
	 * ScheduleType.INTERVAL, and getSchedule then returns an IntervalScheduleConfiguration.
	 */
	private JRadioButton dayScheduleBtn;
	/**
	 * Labelled "weekly"; setSchedule selects it for ScheduleType.DAILY, the kind made of days of
	 * the week plus a time of day.
	 */
	private JRadioButton weeklyScheduleBtn;
	private JRadioButton monthlyScheduleBtn;
	private JPanel dailyPanel; // for panel editing daily schedule
	private IntervalScheduleEditor intervalScheduleEditor = new DayIntervalScheduleEditor(
			86400000L);
	private JPanel weeklyPanel; // for panel editing weekly schedule
	/**
	 * The same check boxes in two views. The list keeps DaysOfWeek.values() order for layout and
	 * scans, and the map finds a box by its day in setSchedule and getSchedule.
	 */
	private List<JCheckBox> daysOfWeekButtons = new ArrayList<JCheckBox>();
	private Map<DaysOfWeek, JCheckBox> daysOfWeekButtonsMap = new HashMap<DaysOfWeek, JCheckBox>();
	private TimeOfDayEditor timeOfDayEditor = new TimeOfDayEditor(10800000L); // 0:0:0.0
																				// - 3:0:0.0
	private JPanel monthlyPanel; // for panel editing monthly schedule
	private JRadioButton fixedDayBtn;
	private JRadioButton unFixedDayBtn; // The xxx day in every xx month(s)
	/**
	 * Day-of-month field for the fixed-day monthly form, read back with getIntValue(0).
	 */
	private JRule fixedDayRule;
	/**
	 * Two text fields, the ordinal at index 0 and the kind of day at index 1, which getSchedule
	 * reads back with getStringValue.
	 */
	private JRule unFixedDayRule;
	/**
	 * Month count shared by both monthly forms, read back with getIntValue(0).
	 */
	private JRule monthIntervalRule;
	private TimeOfDayEditor timeOfDayEditorForMonthly = new TimeOfDayEditor(
			10800000L); // 0:0:0.0 - 3:0:0.0

	public OutageSchedulePanel() {
		super();

		// Laid out left to right: the column of kind buttons, a separator, then the container
		// holding the three schedule panels.
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		JPanel leftPanelForThreeButton = new JPanel();

		dayScheduleBtn = new JRadioButton("daily");
		dayScheduleBtn.setMnemonic(KeyEvent.VK_D);
		dayScheduleBtn.setActionCommand("Schedule every");
		dayScheduleBtn.addActionListener(this);
		SwingUtils
				.setComponentSize(dayScheduleBtn, UIConstants.MEDIUM_BUTTON_SIZE);

		weeklyScheduleBtn = new JRadioButton("weekly");
		weeklyScheduleBtn.setMnemonic(KeyEvent.VK_W);
		weeklyScheduleBtn.setActionCommand("weekly");
		weeklyScheduleBtn.addActionListener(this);
		SwingUtils.setComponentSize(weeklyScheduleBtn,
				UIConstants.MEDIUM_BUTTON_SIZE);
		
		monthlyScheduleBtn = new JRadioButton("monthly");
		monthlyScheduleBtn.addActionListener(this);
		SwingUtils.setComponentSize(monthlyScheduleBtn,
				UIConstants.MEDIUM_BUTTON_SIZE);

		leftPanelForThreeButton.add(SwingUtils.makePanel(BoxLayout.Y_AXIS, new Component[]{
			Box.createVerticalStrut(35),dayScheduleBtn,Box.createVerticalStrut(10),
			weeklyScheduleBtn,Box.createVerticalStrut(10),monthlyScheduleBtn
			}));
		add(leftPanelForThreeButton);

		final JSeparator separator = new JSeparator();
		separator.setOrientation(SwingConstants.VERTICAL);
		separator.setForeground(Color.GRAY);
		separator.setBounds(2, 2, 1, 170);
		add(separator);
		
		JPanel rightPanelForThreeSchedule = new JPanel();

		// No card is ever shown by name; which panel is visible is set only by the enable*Controls
		// methods through setVisible.
		rightPanelForThreeSchedule.setLayout(new CardLayout());

		dailyPanel = SwingUtils
				.makePanel(BoxLayout.X_AXIS, new Component[] {
						Box.createHorizontalStrut(20), intervalScheduleEditor,
						Box.createHorizontalGlue() });
		rightPanelForThreeSchedule.add(dailyPanel);
		
		// Weekly Schedule Panel

		daysOfWeekButtons.clear();
		daysOfWeekButtonsMap.clear();
		// One box per DaysOfWeek value, so setSchedule finds a map entry for every day a
		// configuration can hold.
		for (DaysOfWeek day : DaysOfWeek.values()) {
			JCheckBox dayBtn = new JCheckBox(day.getShortName());
			SwingUtils.setComponentSize(dayBtn, UIConstants.SMALL_BUTTON_SIZE);
			dayBtn.addActionListener(this);
			daysOfWeekButtons.add(dayBtn);
			daysOfWeekButtonsMap.put(day, dayBtn);           
		}		
		
		JPanel timeOfDayPanel = SwingUtils.makePanel(BoxLayout.X_AXIS);
		timeOfDayPanel.add(Box.createHorizontalStrut(34));
		final JLabel label=new JLabel(" at");
		timeOfDayPanel.add(label);
		timeOfDayPanel.add(Box.createHorizontalStrut(10));
		timeOfDayPanel.add(timeOfDayEditor);
	

		JPanel daysPanel = SwingUtils.makePanel(BoxLayout.X_AXIS);
		daysPanel.add(new JLabel("on"));
		for (JCheckBox day : daysOfWeekButtons) {
			daysPanel.add(Box.createHorizontalStrut(4));
			daysPanel.add(day);
		}
		daysPanel.add(Box.createHorizontalStrut(40));
		weeklyPanel = SwingUtils.makePanel(BoxLayout.Y_AXIS,
				new Component[] {Box.createVerticalStrut(40),
						               timeOfDayPanel,
						               daysPanel,
						               Box.createVerticalStrut(55),
						               Box.createVerticalGlue() });
		rightPanelForThreeSchedule.add(weeklyPanel);
		
		// Monthly Editor
		 final JPanel timeOfDayPanelForMonthly = SwingUtils
                .makePanel(BoxLayout.X_AXIS);
		 timeOfDayPanelForMonthly.add(Box.createHorizontalStrut(20));
		timeOfDayPanelForMonthly.add(new JLabel("at"));
		timeOfDayPanelForMonthly.add(Box.createHorizontalStrut(10));
		timeOfDayPanelForMonthly.add(timeOfDayEditorForMonthly); 
		
		fixedDayBtn = new JRadioButton(" Day");
		fixedDayBtn.setMnemonic(KeyEvent.VK_F);
		fixedDayBtn.setActionCommand("fixed day");
		fixedDayBtn.addActionListener(this);
		SwingUtils.setComponentSize(fixedDayBtn, UIConstants.MEDIUM_BUTTON_SIZE);
     
		JPanel fixedDayPanel;

		fixedDayPanel = SwingUtils.makePanel(BoxLayout.X_AXIS);
      fixedDayPanel.add(Box.createHorizontalStrut(18));
		fixedDayPanel.add(fixedDayBtn);
		fixedDayRule = new JRule();
		fixedDayRule.setHyperRule("%I[1-31]%");
		fixedDayPanel.add(fixedDayRule);
		// Starts at day 1, so the fixed-day form has a value even before any setSchedule call.
		fixedDayRule.setValue(0, 1);

		unFixedDayBtn = new JRadioButton(" The");
		unFixedDayBtn.setMnemonic(KeyEvent.VK_U);
		unFixedDayBtn.setActionCommand("fixed day");
		// actionPerformed tells the two month-form buttons apart by event source, so the action
		// command plays no part.
		unFixedDayBtn.addActionListener(this);
		SwingUtils.setComponentSize(unFixedDayBtn, UIConstants.MEDIUM_BUTTON_SIZE);

		final JPanel unFixedDayPanel = SwingUtils.makePanel(BoxLayout.X_AXIS);
		unFixedDayPanel.add(Box.createHorizontalStrut(18));
		unFixedDayPanel.add(unFixedDayBtn);
		unFixedDayRule = new JRule();
		unFixedDayRule
				.setHyperRule("%L[first,second,third,fourth,last]%   %L[day,weekday,weekend day,Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday]%");
		unFixedDayPanel.add(unFixedDayRule);

		final JPanel monthsPanel1 = SwingUtils
	            .makePanel(BoxLayout.X_AXIS);
		monthsPanel1.add(Box.createHorizontalStrut(18));
		monthsPanel1.add(new JLabel("on every "));
		monthIntervalRule = new JRule();
		monthIntervalRule.setHyperRule(" %I[1-99]% ");
		monthsPanel1.add(monthIntervalRule);
		// Defaults to every 1 month.
		monthIntervalRule.setValue(0, 1);
		monthsPanel1.add(new JLabel(" month(s)"));
		monthsPanel1.add(Box.createHorizontalStrut(300));
		
		monthlyPanel = SwingUtils
				.makePanel(BoxLayout.Y_AXIS, new Component[] { 
						Box.createVerticalStrut(15),
						timeOfDayPanelForMonthly,
						Box.createVerticalStrut(4),
						fixedDayPanel,
						Box.createVerticalStrut(4),
						unFixedDayPanel, 
						Box.createVerticalStrut(4),
						monthsPanel1, 
						Box.createVerticalStrut(30),
						Box.createHorizontalGlue() });
		rightPanelForThreeSchedule.add(monthlyPanel);
		add(rightPanelForThreeSchedule);
		// Two groups make the three kind buttons, and the two month-form buttons, mutually
		// exclusive. None is selected until setSchedule runs or the user clicks.
		ButtonGroup scheduleTypes = new ButtonGroup();
		scheduleTypes.add(dayScheduleBtn);
		scheduleTypes.add(weeklyScheduleBtn);
		scheduleTypes.add(monthlyScheduleBtn);
		
		add(Box.createVerticalStrut(5));
		ButtonGroup monthTypes = new ButtonGroup();
		monthTypes.add(fixedDayBtn);
		monthTypes.add(unFixedDayBtn);
		
		add(Box.createVerticalStrut(5));
		add(Box.createHorizontalStrut(5));
		add(Box.createHorizontalGlue());

	}

	/**
	 * Set the specified schedule. Does nothing if pSchedule is null.
	 * 
	 * @param pSchedule
	 *            schedule
	 */
	public void setSchedule(final ScheduleConfiguration pSchedule) {
		if (pSchedule == null) {
			return;
		}

		originalSchedule = pSchedule.copy();

		// INTERVAL maps to the "daily" button and DAILY to "weekly". Any other type falls into the
		// monthly branch, where the cast throws ClassCastException unless the object is a
		// MonthlyScheduleConfiguration.
		if (pSchedule.getScheduleType() == ScheduleType.INTERVAL) {
			IntervalScheduleConfiguration intervalSchedule = (IntervalScheduleConfiguration) pSchedule;
			intervalScheduleEditor.setInterval(intervalSchedule.getInterval());
			dayScheduleBtn.setSelected(true);

			enableDailyControls(false);
			enableIntervalControls(true);
			enableMonthlyControls(false);

		} else if (pSchedule.getScheduleType() == ScheduleType.DAILY) {
			 weeklyScheduleBtn.setSelected(true);
			DailyScheduleConfiguration dailySchedule = (DailyScheduleConfiguration) pSchedule;
			timeOfDayEditor.setTimeOfDay(dailySchedule.getTimeOfDay());

			// Clear days first
			for (JCheckBox btn : daysOfWeekButtons) {
				// Unchecking first drops days left over from an earlier schedule; without it, days
				// would pile up across calls.
				btn.setSelected(false);
			}

			// Now make sure the right days are selected.
			for (DaysOfWeek day : dailySchedule.getSortedDays()) {
				// get cannot return null here because the constructor mapped every DaysOfWeek
				// value to a box.
				daysOfWeekButtonsMap.get(day).setSelected(true);
			}

			enableDailyControls(true);
			enableIntervalControls(false);
			enableMonthlyControls(false);

		} else {
			monthlyScheduleBtn.setSelected(true);
			MonthlyScheduleConfiguration monthlySchedule = (MonthlyScheduleConfiguration) pSchedule;

			timeOfDayEditorForMonthly.setTimeOfDay(monthlySchedule.getTimeOfDay());
			// Selecting one month form makes its rule editable and locks the other, which matches
			// what actionPerformed does on a click.
			if (monthlySchedule.isFixedDay()) {
				fixedDayRule.setEditable(true);
				fixedDayRule.setValue(0, monthlySchedule.getDay());
				
				fixedDayBtn.setSelected(true);
				unFixedDayBtn.setSelected(false);
				unFixedDayRule.setEditable(false);
			} else {
				// getFirstName fills field 0 and getLastName fills field 1; getSchedule joins
				// those two fields with a space to look the DayOfMonth up again.
				DayOfMonth dayOfMonth = monthlySchedule.getDayOfMonth();
				unFixedDayRule.setEditable(true);
				unFixedDayRule.setValue(0, dayOfMonth.getFirstName());
				unFixedDayRule.setValue(1, dayOfMonth.getLastName());

				unFixedDayBtn.setSelected(true);
				fixedDayBtn.setSelected(false);
				fixedDayRule.setEditable(false);
			}
			
			

			monthIntervalRule.setEditable(true);
			// The month interval applies to both forms, so it is set outside the fixed/unfixed
			// branch.
			monthIntervalRule.setValue(0, monthlySchedule.getMonthInterval());

			enableDailyControls(false);
			enableIntervalControls(false);
			enableMonthlyControls(true);
		}

		// Runs for every kind of schedule. After an interval or monthly schedule, or a daily one
		// with no days, every day box ends up checked, so switching to weekly never starts from an
		// empty set of days.
		if (noneDaysOfWeekChecked()) {
			for (JCheckBox checkBox : daysOfWeekButtons) {
				checkBox.setSelected(true);
			}
		}
	}

	/**
	 * Return the schedule (interval, weekly or monthly) as selected in this panel.
	 */

	public ScheduleConfiguration getSchedule() {
		// The selected kind button decides the result. If no kind button is selected, control
		// reaches the last branch and a DailyScheduleConfiguration is built from the day boxes.
		if (dayScheduleBtn.isSelected()) {
			return new IntervalScheduleConfiguration(intervalScheduleEditor
					.getInterval());
		}else if(monthlyScheduleBtn.isSelected()) {
			 // Fixed form passes the day from the rule and 0 as the day-of-month code. For
			 // example, day 15 every 2 months becomes (time, true, 15, 0, 2).
			 if(fixedDayBtn.isSelected()) {
				return new MonthlyScheduleConfiguration(
						timeOfDayEditorForMonthly.getTimeOfDay(), true, fixedDayRule
								.getIntValue(0), 0, monthIntervalRule
								.getIntValue(0));
			}else {
				 String firstName = unFixedDayRule.getStringValue(0);
				String lastName = unFixedDayRule.getStringValue(1);
				DayOfMonth day = null;
				int unfixedDayCode = 0;
	
				// Fields "second" and "Monday" give the key "second Monday". If getDayOfMonth
				// returns null, the code stays 0, and the fixed-day argument is also 0.
				day =DayOfMonth.getDayOfMonth(firstName + " " + lastName);
				if (day != null) {
					unfixedDayCode = day.getCode();
				}
				return new MonthlyScheduleConfiguration(timeOfDayEditorForMonthly.getTimeOfDay(), false, 0,
							unfixedDayCode,monthIntervalRule.getIntValue(0));
			 }  	
		}else {
		// The order follows HashMap iteration over daysOfWeekButtonsMap, which is not guaranteed
		// to match DaysOfWeek.values().
		List<DaysOfWeek> selectedDays = new ArrayList<DaysOfWeek>();
		for (Map.Entry<DaysOfWeek, JCheckBox> entry : daysOfWeekButtonsMap
				.entrySet()) {         
			if (entry.getValue().isSelected()) {
				selectedDays.add(entry.getKey());
			}
		}
		return new DailyScheduleConfiguration(timeOfDayEditor.getTimeOfDay(),
				selectedDays);}
	}

	/**
	 * Shows or hides the weekly panel. JPanel.setEnabled does not pass down to children, so the
	 * time editor and each day box are toggled one by one.
	 */
	private void enableDailyControls(final boolean enabled) {
		timeOfDayEditor.setEnabled(enabled);
		weeklyPanel.setEnabled(enabled);
		weeklyPanel.setVisible(enabled);
		
		for (JCheckBox checkBox : daysOfWeekButtons)
			checkBox.setEnabled(enabled);

	}

	/**
	 * Shows or hides the interval panel and toggles its editor.
	 */
	private void enableIntervalControls(final boolean enabled) {
		intervalScheduleEditor.setEnabled(enabled);
		dailyPanel.setEnabled(enabled);
		dailyPanel.setVisible(enabled);
	}
	
	/**
	 * Shows or hides the monthly panel. Only the time editor is toggled here; the three rules keep
	 * the editability that setSchedule or actionPerformed gave them.
	 */
	private void enableMonthlyControls(final boolean enabled) {
		timeOfDayEditorForMonthly.setEnabled(enabled);
		monthlyPanel.setEnabled(enabled);
		monthlyPanel.setVisible(enabled);
	}

	/**
	 * True when no day box is selected; callers use it to keep at least one day checked.
	 */
	private boolean noneDaysOfWeekChecked() {
		for (JCheckBox dailyButton : daysOfWeekButtons) {
			if (dailyButton.isSelected()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Dispatch compares event sources by identity. Each kind button shows its own panel and
		// hides the other two.
		if ((e.getSource()==weeklyScheduleBtn)) {
			enableDailyControls(true);
			enableIntervalControls(false);
			enableMonthlyControls(false);

		} else if ((e.getSource()==dayScheduleBtn)) {
			enableDailyControls(false);
			enableIntervalControls(true);
			enableMonthlyControls(false);
		} else if ((e.getSource()==monthlyScheduleBtn)) {
			enableDailyControls(false);
			enableIntervalControls(false);
			enableMonthlyControls(true);
			// If neither month form has been chosen yet, the unfixed form is selected by default,
			// so exactly one of the two day rules is editable.
			if(fixedDayBtn.isSelected()){
				fixedDayRule.setEditable(true);
				unFixedDayRule.setEditable(false);			
			}else {
				unFixedDayBtn.setSelected(true);
				fixedDayRule.setEditable(false);
				unFixedDayRule.setEditable(true);
			}
			
			} else if ((e.getSource()==fixedDayBtn)) {
			fixedDayRule.setEditable(true);
			unFixedDayRule.setEditable(false);
		}else if (e.getSource()==unFixedDayBtn){
				fixedDayRule.setEditable(false);
				unFixedDayRule.setEditable(true);
		}else if (daysOfWeekButtons.contains(e.getSource())) {
			// Keep at least one day of the week checked
			if(noneDaysOfWeekChecked()){
			// The clicked box was the last one checked, so re-checking it keeps a weekly schedule
			// from having no days.
			final JCheckBox checkBox = (JCheckBox) e.getSource();
			checkBox.setSelected(true);
			}
		}

	}  
}
