/*
 * Property editor that pairs a 12-hour time spinner with a date picker and reads and writes one
 * Date property through SetterGetter. loadProperty fills both controls with their listeners
 * detached. saveProperty merges the picker's day with the spinner's hour and minute before
 * writing. Any change event from either control is passed to the change listener with the
 * structural flag given to the constructor, so setChangeListener must be called before the user
 * edits.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMObject;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

import org.jdesktop.swingx.JXDatePicker;

public class DateEditor extends JPanel implements PropertyEditor, java.beans.PropertyChangeListener, ActionListener {
    private PropertyChangeListener changeListener;
    private boolean causesStructuralChange = false;
    private SetterGetter setterGetter;
    private JXDatePicker datePicker;
    private JSpinner timeSpinner;
    /**
     * Reports spinner value changes, in addition to the property-change events caught below.
     */
    private final javax.swing.event.ChangeListener spinnerListener = new javax.swing.event.ChangeListener() {
        public void stateChanged(javax.swing.event.ChangeEvent changeEvent) {
            changeListener.propertyChanged(DateEditor.this, causesStructuralChange);
        }
    };



    public DateEditor(String methodName, boolean causesStructuralChange) {
        datePicker = new JXDatePicker();
        timeSpinner = new JSpinner(new SpinnerDateModel());
        // The spinner shows only hours, minutes and AM/PM; its date part is not used by
        // saveProperty.
        timeSpinner.setEditor(new JSpinner.DateEditor(timeSpinner, "hh:mm aa"));
        datePicker.getEditor().setBorder(BorderFactory.createLoweredBevelBorder());
        setterGetter = new SetterGetter(methodName);
        this.causesStructuralChange = causesStructuralChange;
        datePicker.addPropertyChangeListener(this);
        timeSpinner.addPropertyChangeListener(this);
        timeSpinner.addChangeListener(spinnerListener);
        setLayout(new javax.swing.BoxLayout(this, BoxLayout.X_AXIS));
        add(timeSpinner);
        add(Box.createRigidArea(new Dimension(5, 5)));
        add(datePicker);

    }

    public JComponent getPropertyEditor() {
        return this;
    }

    public void loadProperty(DMObject object) {
        // All three listeners are removed while values are set, so loading is not reported as an
        // edit, and are added back afterwards.
        datePicker.removePropertyChangeListener(this);
        timeSpinner.removePropertyChangeListener(this);
        timeSpinner.removeChangeListener(spinnerListener);
        Object value = setterGetter.getValue(object);
        // The instanceof test already rejects null; values that are not a Date leave both controls
        // unchanged.
        if (value != null && value instanceof Date) {
            timeSpinner.setValue(value);
            datePicker.setDate((Date) value);
        }
        datePicker.addPropertyChangeListener(this);
        timeSpinner.addPropertyChangeListener(this);
        timeSpinner.addChangeListener(spinnerListener);
    }

    public boolean saveProperty(DMObject object) {
        Date date = datePicker.getDate();
        if (date != null) {
            // E.g. a spinner value of 2:30 PM sets HOUR_OF_DAY 14 and MINUTE 30 on the picker's
            // day.
            Date time = (Date) timeSpinner.getValue();
            GregorianCalendar timeCalendar = new GregorianCalendar();
            timeCalendar.setTime(time);
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE));
            // Seconds and milliseconds are zeroed, so the saved time has minute precision.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            date = calendar.getTime();
            // The picker is updated to show the merged value.
            datePicker.setDate(date);
        }
        // An empty picker passes null to the setter; the result comes from SetterGetter.
        return setterGetter.setValue(object, date);
    }

    public void setChangeListener(PropertyChangeListener listener) {
        changeListener = listener;
    }

    public void close() {
        timeSpinner.removePropertyChangeListener(this);
        timeSpinner.removeChangeListener(spinnerListener);
        datePicker.removePropertyChangeListener(this);
    }

    @Override
    public Dimension getMaximumSize() {
        // Fixed at 150 x 22 pixels, whatever the parent layout offers.
        return new Dimension(150, 22);
    }

    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        // Property names are not filtered, so any property change on the picker or spinner counts
        // as an edit.
        changeListener.propertyChanged(this, causesStructuralChange);
    }

    public void actionPerformed(ActionEvent actionEvent) {
        changeListener.propertyChanged(this, causesStructuralChange);
    }
}
