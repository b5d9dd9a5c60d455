/*
 * Lets the user choose between an interval schedule and a schedule of days of the week at a time
 * of day, and converts between the widgets and ScheduleConfiguration objects. Both sections stay
 * visible, stacked vertically; the two radio buttons only enable one section's controls and
 * disable the other's. setSchedule fills the widgets and selects the matching button, and
 * getSchedule builds a new configuration from the selected button. actionPerformed keeps the
 * enabling, and the rule that at least one day stays checked, in step with clicks.
 */
package com.raldaro.adk.aardvark.ui.swing.rule;

import com.raldaro.adk.aardvark.ui.editors.IntervalScheduleEditor;
import com.raldaro.adk.aardvark.ui.editors.TimeOfDayEditor;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.aardvark.ui.swing.UIConstants;
import com.raldaro.adk.configuration.component.DaysOfWeek;
import com.raldaro.adk.configuration.component.schedule.DailyScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.IntervalScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleType;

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

public class SchedulePanel extends JPanel implements ActionListener {

	/**
	 * Copy of the last schedule given to setSchedule; it is null before that call.
	 */
	protected ScheduleConfiguration originalSchedule;
	private JRadioButton dailyScheduleBtn;
	private JRadioButton intervalScheduleBtn;
	private List<JCheckBox> dailyButtons = new ArrayList<JCheckBox>();
	private Map<DaysOfWeek, JCheckBox> dailyButtonsMap = new HashMap<DaysOfWeek, JCheckBox>();
	/**
	 * Supplied through the constructor; the no-argument constructor creates its own.
	 */
	private IntervalScheduleEditor intervalScheduleEditor;
	private TimeOfDayEditor timeOfDayEditor = new TimeOfDayEditor(10800000L); // 0:0:0.0
																				// -
																				// 3:0:0.0

	public SchedulePanel() {
		this(new IntervalScheduleEditor(300000L));
	}

	public SchedulePanel(final IntervalScheduleEditor pIntervalScheduleEditor) {
		super();
		intervalScheduleEditor = pIntervalScheduleEditor;

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		intervalScheduleBtn = new JRadioButton("every");
		intervalScheduleBtn.setMnemonic(KeyEvent.VK_E);
		intervalScheduleBtn.setActionCommand("Schedule every");
		intervalScheduleBtn.addActionListener(this);
		SwingUtils.setComponentSize(intervalScheduleBtn,
				UIConstants.MEDIUM_BUTTON_SIZE);

		dailyScheduleBtn = new JRadioButton("at");
		dailyScheduleBtn.setMnemonic(KeyEvent.VK_O);
		dailyScheduleBtn.setActionCommand("at");
		dailyScheduleBtn.addActionListener(this);
		SwingUtils.setComponentSize(dailyScheduleBtn,
				UIConstants.MEDIUM_BUTTON_SIZE);

		// Only one of the two kinds can be selected, and neither is until setSchedule runs or the
		// user clicks.
		final ButtonGroup scheduleTypes = new ButtonGroup();
		scheduleTypes.add(intervalScheduleBtn);
		scheduleTypes.add(dailyScheduleBtn);

		add(Box.createVerticalStrut(5));

		final JPanel intervalSchedulePanel = SwingUtils
				.makePanel(BoxLayout.X_AXIS, new Component[] { intervalScheduleBtn,
						Box.createHorizontalStrut(5), intervalScheduleEditor,
						Box.createHorizontalGlue() });

		dailyButtons.clear();
		dailyButtonsMap.clear();
		// One box per DaysOfWeek value, so every day a schedule can hold has an entry in
		// dailyButtonsMap.
		for (DaysOfWeek day : DaysOfWeek.values()) {
			JCheckBox dayBtn = new JCheckBox(day.getShortName());
			SwingUtils.setComponentSize(dayBtn, UIConstants.SMALL_BUTTON_SIZE);
			dayBtn.addActionListener(this);
			dailyButtons.add(dayBtn);
			dailyButtonsMap.put(day, dayBtn);
		}

		final JPanel daysPanel = SwingUtils.makePanel(BoxLayout.X_AXIS);
		daysPanel.add(Box.createHorizontalStrut(20));
		daysPanel.add(new JLabel("on"));
		daysPanel.add(Box.createHorizontalStrut(20));
		for (JCheckBox day : dailyButtons) {
			daysPanel.add(Box.createHorizontalStrut(5));
			daysPanel.add(day);
		}

		final JPanel dailyScheduleButtonPanel = SwingUtils.makePanel(
				BoxLayout.X_AXIS, new Component[] { dailyScheduleBtn,
						Box.createHorizontalStrut(5), timeOfDayEditor,
						Box.createHorizontalGlue() });

		final JPanel dailySchedulePanel = SwingUtils.makePanel(BoxLayout.Y_AXIS,
				new Component[] { dailyScheduleButtonPanel,
						Box.createVerticalStrut(5), daysPanel,
						Box.createVerticalGlue() });

		add(SwingUtils.makePanel(BoxLayout.Y_AXIS, new Component[] {
												intervalSchedulePanel, dailySchedulePanel }));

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

		// Any type other than INTERVAL is handled as daily; the cast throws ClassCastException if
		// the object is not a DailyScheduleConfiguration.
		if (pSchedule.getScheduleType() == ScheduleType.INTERVAL) {
			IntervalScheduleConfiguration intervalSchedule = (IntervalScheduleConfiguration) pSchedule;
			intervalScheduleEditor.setInterval(intervalSchedule.getInterval());
			intervalScheduleBtn.setSelected(true);

			enableDailyControls(false);
			enableIntervalControls(true);

		} else {
			dailyScheduleBtn.setSelected(true);
			DailyScheduleConfiguration dailySchedule = (DailyScheduleConfiguration) pSchedule;
			timeOfDayEditor.setTimeOfDay(dailySchedule.getTimeOfDay());

			// Clear days first
			for (JCheckBox btn : dailyButtons) {
				// Without this step, days from an earlier call would stay checked alongside the
				// new ones.
				btn.setSelected(false);
			}

			// Now make sure the right days are selected.
			for (DaysOfWeek day : dailySchedule.getSortedDays()) {
				dailyButtonsMap.get(day).setSelected(true);
			}

			enableDailyControls(true);
			enableIntervalControls(false);
		}

		// Runs for both kinds. After an interval schedule, or a daily one with no days, every day
		// box is checked, so switching to "at" starts from a full week.
		if (noneChecked()) {
			for (JCheckBox checkBox : dailyButtons) {
				checkBox.setSelected(true);
			}
		}
	}

	/**
	 * Return the schedule (daily or interval) as selected in this panel.
	 */

	public ScheduleConfiguration getSchedule() {
		// If neither button is selected, control falls through and a DailyScheduleConfiguration is
		// built from the day boxes.
		if (intervalScheduleBtn.isSelected()) {
			return new IntervalScheduleConfiguration(intervalScheduleEditor
					.getInterval());
		}
		// The list order follows HashMap iteration, which is not guaranteed to match
		// DaysOfWeek.values().
		List<DaysOfWeek> selectedDays = new ArrayList<DaysOfWeek>();
		for (Map.Entry<DaysOfWeek, JCheckBox> entry : dailyButtonsMap
				.entrySet()) {
			if (entry.getValue().isSelected()) {
				selectedDays.add(entry.getKey());
			}
		}
		return new DailyScheduleConfiguration(timeOfDayEditor.getTimeOfDay(),
				selectedDays);
	}

	/**
	 * Each control is toggled on its own because JPanel.setEnabled does not reach children;
	 * nothing is hidden here.
	 */
	private void enableDailyControls(final boolean enabled) {
		timeOfDayEditor.setEnabled(enabled);
		for (JCheckBox checkBox : dailyButtons)
			checkBox.setEnabled(enabled);

	}

	private void enableIntervalControls(final boolean enabled) {
		intervalScheduleEditor.setEnabled(enabled);
	}

	private boolean noneChecked() {
		for (JCheckBox dailyButton : dailyButtons) {
			if (dailyButton.isSelected()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Buttons are matched by source identity, so their action commands do not matter here.
		if ((e.getSource()==dailyScheduleBtn)) {
			enableDailyControls(true);
			enableIntervalControls(false);

		} else if ((e.getSource()==intervalScheduleBtn)) {
			enableDailyControls(false);
			enableIntervalControls(true);
		} else if (dailyButtons.contains(e.getSource())) {
			// Keep at least one day checked
			if (noneChecked()) {
				// When a click unchecks the last checked day, re-checking the clicked box undoes
				// it.
				final JCheckBox checkBox = (JCheckBox) e.getSource();
				checkBox.setSelected(true);
			}

		}

	}
}
