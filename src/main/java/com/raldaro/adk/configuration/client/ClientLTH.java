/*
 * Carries long-term-history settings: retention days, enabled and editable flags, and a schedule.
 * The class has no @Root, so the XML element name comes from the containing field, which
 * ClientProcedureDetail names "lth".
 */
package com.raldaro.adk.configuration.client;

import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class ClientLTH
{
    /**
     * The 365-day default, like the two true flags, only survives when the no-arg constructor is
     * used and the XML does not override it.
     */
    @Attribute(name="retentionDays")
    int retentionDays = 365;
    
    @Attribute(name="enabled")
    boolean enabled = true;
    
    @Attribute(name="editable", required=false)
    boolean editable = true;
    
    @Element
    ClientScheduleDetail schedule;
    
    public ClientLTH()
    {
    }
    
    public ClientLTH(int retentionDays, boolean isEnabled, boolean isEditable, ScheduleConfiguration sched)
    {
        this.retentionDays = retentionDays;
        enabled = isEnabled;
        editable = isEditable;
        this.schedule = new ClientScheduleDetail(sched);
    }

    public int getRetentionDays()
    {
        return retentionDays;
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
        // Needs schedule to be set, by the four-argument constructor or by deserialization, before
        // this call.
        return schedule.toSchedule();
    }
}
