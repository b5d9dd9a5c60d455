/*
 * Reuses every schedule field and conversion inherited from ClientScheduleDetail, and changes only
 * the root element name to "mobileMonitoringDownloadSchedule".
 */
package com.raldaro.adk.configuration.client;

import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;

import org.simpleframework.xml.Root;

@Root(name="mobileMonitoringDownloadSchedule")
public class ClientMobileMonitoringDownloadScheduleDetail extends ClientScheduleDetail
{
    public ClientMobileMonitoringDownloadScheduleDetail()
    {
        super();
    }

    public ClientMobileMonitoringDownloadScheduleDetail( ScheduleConfiguration schedule )
    {
        super( schedule );
    }
}
