/*
 * Date entry panel with a day spin box, a month combo box and a year spin box, laid out by hand.
 * Changing the month or year recomputes the day spinner's maximum from Calendar, so the allowed
 * day follows the length of the chosen month. setDate and getDate convert through a default-zone
 * Calendar. Layout is recomputed when the panel is added to a hierarchy and on every resize.
 */
package com.raldaro.adk.aardvark.ui.swing.rule;

import com.raldaro.adk.aardvark.ui.swing.JSpinBox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DateInput extends JPanel implements ActionListener, ChangeListener, ComponentListener {
    protected JSpinBox day = new JSpinBox();
    protected JSpinBox year = new JSpinBox();
    protected JComboBox<String> month = new JComboBox<String>();

    public DateInput() {
        setLayout(null);
        // Months are added in calendar order so the combo index equals the zero-based
        // Calendar.MONTH value.
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>();
        model.addElement("January");
        model.addElement("February");
        model.addElement("March");
        model.addElement("April");
        model.addElement("May");
        model.addElement("June");
        model.addElement("July");
        model.addElement("August");
        model.addElement("September");
        model.addElement("October");
        model.addElement("November");
        model.addElement("December");
        month.setModel(model);
        day.setMinimum(1);
        // Limits the year to four digits.
        year.setMinimum(1000);
        year.setMaximum(9999);
        add(day);
        add(month);
        add(year);
        month.addActionListener(this);
        // Listens to the year spinner's model rather than the spin box itself.
        year.getModel().addChangeListener(this);
        addComponentListener(this);
        setDate(new Date());
    }

    public void setDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        day.setValue(cal.get(Calendar.DAY_OF_MONTH));
        month.setSelectedIndex(cal.get(Calendar.MONTH));
        year.setValue(cal.get(Calendar.YEAR));
        setMaxDays();
    }

    public Date getDate() {
        Calendar cal = Calendar.getInstance();
        // The calendar starts at the current instant, so the returned date keeps the current time
        // of day. Only day, month and year come from the fields.
        cal.set(Calendar.DAY_OF_MONTH, day.getValue());
        cal.set(Calendar.YEAR, year.getValue());
        cal.set(Calendar.MONTH, month.getSelectedIndex());
        return cal.getTime();
    }

    public void actionPerformed(ActionEvent e) {
        setMaxDays();
    }

    public void stateChanged(ChangeEvent e) {
        setMaxDays();
    }

    protected void setMaxDays() {
        Calendar cal = Calendar.getInstance();
        // Day 1 keeps the calendar from rolling into the next month. For example, on the 31st,
        // selecting February would otherwise resolve to early March and report 31 days.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.YEAR, year.getValue());
        cal.set(Calendar.MONTH, month.getSelectedIndex());
        // February 2024 gives 29, and February 2023 gives 28.
        day.setMaximum(cal.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    public void addNotify() {
        super.addNotify();
        // Lays out once when the panel becomes displayable; componentResized repeats this on later
        // size changes.
        layoutComponents();
    }

    protected void layoutComponents() {
        // The controls are 20 pixels high and centred vertically. At width 210, the month combo
        // spans x 55 to 145 (width 90) and the year spinner spans x 150 to 210.
        day.setBounds(0, (getSize().height - 20) / 2, 50, 20);
        month.setBounds(55, (getSize().height - 20) / 2, getSize().width - 120, 20);
        year.setBounds(getSize().width - 60, (getSize().height - 20) / 2, 60, 20);
    }

    public void componentShown(ComponentEvent e) {
    }

    public void componentHidden(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentResized(ComponentEvent e) {
        layoutComponents();
    }

    public JComboBox<String> getMonthField() {
        return month;
    }

    public JSpinBox getDayField() {
        return day;
    }

    public JSpinBox getYearField() {
        return year;
    }
}
