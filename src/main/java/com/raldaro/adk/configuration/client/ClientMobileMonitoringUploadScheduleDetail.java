/*
 * Reuses every schedule field and conversion inherited from ClientScheduleDetail, and changes only
 * the root element name to "mobileMonitoringUploadSchedule".
 */
package com.raldaro.adk.configuration.client;

import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;

import org.simpleframework.xml.Root;

@Root(name="mobileMonitoringUploadSchedule")
public class ClientMobileMonitoringUploadScheduleDetail extends ClientScheduleDetail
{
    public ClientMobileMonitoringUploadScheduleDetail()
    {
        super();
    }

    public ClientMobileMonitoringUploadScheduleDetail( ScheduleConfiguration schedule )
    {
        super( schedule );
    }
}
