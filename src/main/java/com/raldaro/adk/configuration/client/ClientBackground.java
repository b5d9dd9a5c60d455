/*
 * Carries a procedure's background-run settings as a "background" element: enabled and editable
 * flags plus a schedule. getSchedule converts the stored schedule back into a
 * ScheduleConfiguration.
 */
package com.raldaro.adk.configuration.client;

import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="background")
public class ClientBackground
{
    @Attribute(name="enabled")
    boolean enabled = true;
    
    @Attribute(name="editable", required=false)
    boolean editable = true;
    
    /**
     * Stays null after the no-arg constructor until deserialization fills it; the required element
     * is normally present in the XML.
     */
    @Element
    ClientScheduleDetail schedule = null;
    
    public ClientBackground()
    {
    }

    public ClientBackground(boolean isEnabled, boolean isEditable, ScheduleConfiguration sched)
    {
        enabled = isEnabled;
        editable = isEditable;
        this.schedule = new ClientScheduleDetail(sched);
    }

    public boolean isEnabled()
    {
        return enabled;
    }
    
    public boolean isEditable()
    {
        return editable;
    }
    
    public ScheduleConfiguration getSchedule()
    {
        // Depends on schedule being set, by the three-argument constructor or by reading XML; if
        // it is null, this call throws NullPointerException.
        return schedule.toSchedule();
    }
}
