/*
 * Edits a schedule value in a hyper editor by placing a SchedulePanel inside the base panel.
 * valueToUI and uiToValue move the schedule between the held field and the panel. Focus listeners
 * on the panel's child components report focus loss only when focus leaves the whole editor. The
 * constructor ignores its definition string, so every type string gives the same editor.
 */
package com.raldaro.adk.aardvark.ui.swing.rule;

import com.raldaro.adk.configuration.component.schedule.IntervalScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;

/**
 * Hyper editor for schedule fields. <p/> o Recognized types are:
 * T-anything <p/> o Here, all type characters are ignored.
 */
public class HEScheduleEditor extends BasicHE implements FocusListener {

    private static final int LENGTH = 440;
    private static final int HEIGHT = 100;

    /**
     * Null until setValue or uiToValue assigns it, so getDisplayValue needs one of them called
     * first.
     */
    protected ScheduleConfiguration schedule;
    private SchedulePanel editor = new SchedulePanel();

    public HEScheduleEditor(String hyperChar) {
    }

    @Override
    protected boolean initUI() {
        boolean b = super.initUI();
        if (!b) {
            return b;
        }

        mainPanel.setPreferredSize(new Dimension(LENGTH, HEIGHT));
        mainPanel.add(editor);
        // Insets the panel 3 pixels and makes it 10 pixels smaller than the preferred size, 430 by
        // 90, leaving a margin on each side.
        editor.setBounds(3, 3, LENGTH - 10, HEIGHT - 10);

        editor.setOpaque(false);

        // Only the panel's direct children present at this point get the listener; components
        // added later or nested deeper are not watched.
        for (Component comp : editor.getComponents()) {
            comp.addFocusListener(this);
        }

        return b;
    }

    @Override
    public void showEditor(JComponent parent, Rectangle hyperBounds) {
        super.showEditor(parent, hyperBounds);
        editor.setVisible(true);
        editor.grabFocus();
    }

    // from the schedule into the fields of the editor before display
    @Override
    protected void valueToUI() {
        editor.setSchedule(schedule);
    }

    // from the editor into the value
    @Override
    protected void uiToValue() {
        schedule = editor.getSchedule();
    }

    @Override
    public void focusGained(FocusEvent e) {
    }

    @Override
    public void focusLost(FocusEvent e) {
        // Temporary losses and moves between fields inside mainPanel are ignored, so tabbing
        // within the schedule panel does not end editing.
        if (!e.isTemporary() && !mainPanel.isAncestorOf(e.getOppositeComponent())) {
            fireFocusLost();
        }
    }

    @Override
    public Object getDefaultValue() {
        // five minutes in milliseconds
        return new IntervalScheduleConfiguration(300000L);
    }

    @Override
    public String getDisplayValue() {
        return schedule.toString();
    }

    @Override
    public Object getValue() {
        return schedule;
    }

    @Override
    public void setValue(Object o) {
        // Any non-null object that is not a ScheduleConfiguration throws ClassCastException here.
        schedule = (ScheduleConfiguration) o;
    }

    @Override
    public boolean testOptionString(String option) {
        return false;
    }

}
