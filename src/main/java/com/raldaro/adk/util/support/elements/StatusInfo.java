package com.raldaro.adk.util.support.elements;

import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.util.support.SnapshotLogger;
import com.raldaro.adk.util.support.SupportBundle;

import org.jdom.Element;

/**
 * Status information for alarms in the support elements. The file created is called StatusInfo.xml
 * the format of the file is as follows:
 * <pre>
 * <statuses>
 *     <monitoredEntity name="Client Session Agent">
 *         <alarm name="MFG" origin="Gauge Alarm" severity="A_OK">
 *             <happened encoded="false">HH:MM:SS launching</happened>
 *             <reported encoded="false">...</reported>
 *             <description encoded="false"/>
 *             <dismissed encoded="false"/>
 *             <message encoded="false"></message>
 *             <gaugeupdate encoded="false"/>
 *             <formatoptions encoded="false"></formatoptions>
 *         </alarm>
 *         <alarm name="MRTM" origin="Gauge Alarm" severity="A_OK">HH:MM:SS launching...</alarm>
 *         <alarm .... </alarm>
 *     </monitoredEntity>
 *     <monitoredEntity .... </monitoredEntity>
 * </statuses>
 * </pre>
 */
public class StatusInfo implements SnapshotElement {

    /** Description fixed as "StatusInfo" */
    public static final String DESCRIPTION = "StatusInfo";

    @Override
    public String getSnapshotElementDescription() {
        return DESCRIPTION;
    }

    /**
     * Add a snapshot element to the bundle with status information from all alarms.
     * 
     * @param bundle
     *            The bundle to which to add your element.
     * @param snapshotLogger
     *            Logger used to report problems.
     */
    @Override
    public void produceSnapshotElement(final SupportBundle bundle, final SnapshotLogger snapshotLogger) {
        // No catch is needed here because addStatusInfo catches every Exception itself.
        try {
            snapshotLogger.logTrace(getSnapshotElementDescription(), " started");

            addStatusInfo(bundle, snapshotLogger);
        } finally {
            snapshotLogger.logTrace(getSnapshotElementDescription(), "finished");
        }
    }

    /**
     * The whole document is built in memory. One exception from any entity or alarm drops the
     * entire file and records the exception under "addStatusInfo".
     */
    private void addStatusInfo(final SupportBundle bundle, final SnapshotLogger snapshotLogger) {
        try {
            Element statusesElement = new Element("statuses");
            for (MonitoredEntity me : bundle.getEnvironment().getAgent().getAllMonitoredEntities()) {
                Element meElement = new Element("monitoredEntity");
                meElement.setAttribute("name", me.getMonitoredEntityName());
                // The entity is added before its alarms, so an entity with no alarms still appears
                // as an empty element.
                statusesElement.addContent(meElement);

                for (Alarm alarm : me.getAllAlarms()) {
                    meElement.addContent(alarm.toXML());
                }
            }
            // No directory is set here, so the file goes to whatever current directory the bundle
            // already has.
            bundle.addElement("StatusInfo.xml", statusesElement);
        }
        catch (final Exception e) {
            try {
                bundle.addException("addStatusInfo", e);
            }
            catch (final Exception dontIgnore) {
                // The original exception e is logged, and only the message of the recording
                // failure is kept.
                snapshotLogger.logErrorException(getSnapshotElementDescription(), "Error adding exception info: " + dontIgnore.getMessage(), e);
            }
        }
    }

}
