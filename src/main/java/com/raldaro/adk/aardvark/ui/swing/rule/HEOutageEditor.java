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
 * Hyper editor for editing outage schedules.
 */
public class HEOutageEditor extends BasicHE implements FocusListener
{
    private static final int LENGTH = 520;
    private static final int HEIGHT = 180;
        
    protected ScheduleConfiguration schedule;
    private OutageSchedulePanel editor;
    
    // one day in milliseconds
    private long defaultValue = 86400000L; 
    
	/**
	 * Constructor for HEOutageEditor.
	 * @param hyperChar hyper string (not used)
	 */
	public HEOutageEditor(String hyperChar)
	{
		super();
		// The panel is built here rather than in initUI, so it exists before initUI runs.
		this.editor = new OutageSchedulePanel();
	}
    
    protected boolean initUI()
    {
    	
        boolean b = super.initUI();
        if (!b)
        {
            return b;
        }
        mainPanel.setPreferredSize(new Dimension(LENGTH, HEIGHT));
        mainPanel.add(editor);
        // 3 px inset and 8 px smaller than the panel: 512x172.
        editor.setBounds(3, 3, LENGTH-8, HEIGHT-8);
        editor.setOpaque(false);
        // Only direct children get the listener. Moving focus between them does not commit,
        // because focusLost ignores targets inside mainPanel.
        for (Component comp : editor.getComponents())
        	comp.addFocusListener(this);

        return b;
    }
    
    @Override
    public void showEditor(JComponent parent, Rectangle hyperBounds)
    {
        super.showEditor(parent, hyperBounds);
        editor.setVisible(true);
        editor.grabFocus();
    }

    protected void valueToUI()
    {
    	editor.setSchedule(schedule);
    }

    protected void uiToValue()
    {
        schedule = editor.getSchedule();
    }

	/* (non-Javadoc)
	 * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
	 */
	public void focusGained(FocusEvent e) {}
    
	/* (non-Javadoc)
	 * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
	 */
	public void focusLost(FocusEvent e)
	{
        // Commits only on permanent focus loss to a component outside mainPanel. With no opposite
        // component, isAncestorOf is false, so it also commits.
        if (!e.isTemporary() && !mainPanel.isAncestorOf(e.getOppositeComponent()))
            fireFocusLost();
	}

	/**
	 * @return new scedule with period equals one day
	 */
	public Object getDefaultValue() {
		// Builds a new object on each call, so callers never share one default.
		return new IntervalScheduleConfiguration(defaultValue);
	}

	/**
	 * @return human-readable description of the schedule
	 */
	public String getDisplayValue() {
		return schedule.toString();
	}

	/**
	 * @return current schedule configuration
	 */
	public Object getValue() {
		return schedule;
	}

	/**
	 * Sets the schedule configuration
	 * @param schedule
	 */
	public void setValue(Object schedule) {
		// Anything other than a ScheduleConfiguration throws ClassCastException.
		this.schedule = (ScheduleConfiguration) schedule;
	}
    
	/**
	 * Method not for use. Instead getValue and setValue methods must be used.
	 * @return false
	 */
	public boolean testOptionString(String option) {
		return false;
	}

}
