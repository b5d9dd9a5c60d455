/*
 * Defines the property sheet for a DMOutage: identifiers, description and start time, a duration
 * split into days, hours and minutes, and an optional recurrence schedule. DurationEditor converts
 * the model's millisecond duration to and from three integer slots of a rule widget and forwards
 * the rule's change events to the sheet's listener. RecurrencePatternEditor ties the rule's
 * checked state to the outage's recurrence flag and keeps a schedule only while the outage recurs.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMOutage;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.aardvark.ui.swing.rule.JRule;
import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PSOutage extends PropertySheet {

    /**
     * Set through DurationEditor.setChangeListener; being an inner class, that editor keeps its
     * listener here on the enclosing sheet and reads it back on each rule change.
     */
    private PropertyChangeListener propertyChangeListener;

    /**
     * constructor
     **/
    public PSOutage(WorkArea workArea, DataModel dataModel) {
        super(workArea, dataModel);
    }

    protected void defineProperties() {
        this.startNewTab("General");
        // The outage ID is shown for display only, while the group ID below it is editable.
        addTextDisplay("outage ID", "Id");
        addTextProperty("group ID", "GroupId");
        addTextProperty("Description", "Description");
        addPropertyEditor("Start Time", new DateEditor("StartTime", false));
        addPropertyEditor("", new DurationEditor());
        addHeading("Recurrence Pattern");
        addPropertyEditor("", new RecurrencePatternEditor());
    }

    /**
     * The three %I% slots in the rule pattern are read back by position: 0 for days, 1 for hours,
     * 2 for minutes.
     */
    private class DurationEditor extends JPanel implements PropertyEditor, ChangeListener {
        private static final int DAYS_POS = 0;
        private static final int HOURS_POS = 1;
        private static final int MINS_POS = 2;

        protected JRule rule;

        public DurationEditor() {
            rule = new JRule();
            setMaximumSize(new Dimension(200, 30));
            setLayout(new BorderLayout());
            setOpaque(true);
            add(rule);

            rule.setHyperRule("Duration   Days %I[0-10]%    Hours %I[0-23]%    Mins %I[0-59]%");
            // Every edit in the rule is reported to the sheet's listener, so setChangeListener
            // must have run before the user can edit.
            rule.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    propertyChangeListener.propertyChanged(DurationEditor.this, false);
                }
            });
        }

        public void loadProperty(DMObject newPropertyObject) {
            DMOutage propertyObject = (DMOutage) newPropertyObject;

            long duration = propertyObject.getDuration();
            // Splits milliseconds into whole days, hours and minutes; for example 93,780,000 gives
            // 1 day, its remainder 7,380,000 gives 2 hours, and 93,780,000 mod 3,600,000 = 180,000
            // gives 3 minutes. Anything below a minute is dropped.
            int days = (int) (duration / (24 * 60 * 60 * 1000));
            int hours = (int) ((duration % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000));
            int mins = (int) ((duration % (60 * 60 * 1000)) / (60 * 1000));

            rule.setValue(DAYS_POS, days);
            rule.setValue(HOURS_POS, hours);
            rule.setValue(MINS_POS, mins);
        }

        public boolean saveProperty(DMObject newPropertyObject) {
            DMOutage propertyObject = (DMOutage) newPropertyObject;

            int days = rule.getIntValue(DAYS_POS);
            int hours = rule.getIntValue(HOURS_POS);
            int mins = rule.getIntValue(MINS_POS);

            // The L suffixes make each product a long, so large counts cannot overflow int; 1 day,
            // 2 hours and 3 minutes give back 93,780,000.
            long duration = days * (24 * 60 * 60 * 1000L) + hours * (60 * 60 * 1000L) + mins * (60 * 1000L);

            boolean changed = (duration != propertyObject.getDuration());
            if (changed) {
                propertyObject.setDuration(duration);
            }

            return changed;
        }

        public JComponent getPropertyEditor() {
            return this;
        }

        public void setChangeListener(PropertyChangeListener listener) {
            propertyChangeListener = listener;
        }

        public void close() {
        }

        public void stateChanged(ChangeEvent e) {
            propertyChangeListener.propertyChanged(this, false);
        }
    }

    /**
     * Edits whether the outage recurs and, if so, its schedule, held in slot 0 of the "Recur %O%"
     * rule whose checked state stands for the recurrence flag.
     */
    private static class RecurrencePatternEditor extends HyperRuleEditor {
        private static int SCHEDULE_POS = 0;

        public RecurrencePatternEditor() {
            super("Recur  %O%");
        }

        public void loadProperty(DMObject newPropertyObject) {
            DMOutage propertyObject = (DMOutage) newPropertyObject;
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
            super.setChecked(propertyObject.isReoccurs());
            // When the outage does not recur the slot is not written and keeps whatever it last
            // held.
            if (propertyObject.isReoccurs()) {
                getHyperRule().setValue(SCHEDULE_POS, propertyObject.getSchedule());
            }
        }

        public boolean saveProperty(DMObject newPropertyObject) {
            DMOutage propertyObject = (DMOutage) newPropertyObject;
            ScheduleConfiguration newScheduleConfig = null;
            if (super.isChecked()) {
                newScheduleConfig = getHyperRule().getSchedule(SCHEDULE_POS);
            }

            // a non-recurring outage stores a null schedule
            boolean changed = ((propertyObject.isReoccurs() != super.isChecked()) || !((propertyObject.getSchedule() == null) ? (null == newScheduleConfig)
                    : propertyObject.getSchedule().equals(newScheduleConfig)));
            // The test above is true when the checked state differs from the recurrence flag or
            // the schedules differ, treating two nulls as equal; both fields are then written
            // together so flag and schedule stay in step.
            if (changed) {
                propertyObject.setReoccurs(super.isChecked());
                propertyObject.setSchedule(newScheduleConfig);
            }

            return changed;
        }
    }
}
