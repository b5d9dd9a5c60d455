/*
 * Defines the property sheet for a DMLucyService: a General tab of identity, connection and token
 * fields, then two upload groups, each with an enable flag and schedule editors, followed by the
 * generic properties. Simple fields are bound to a model property by the name given as their
 * second argument. The three schedule fields instead use small editors that copy a
 * ScheduleConfiguration between the model object and position 0 of a one-slot hyper rule. Each
 * editor's saveProperty writes only when the edited schedule differs and reports whether it did.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMLucyService;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;

public class PSLucyService extends PropertySheet {

    /**
     * constructor
     **/
    public PSLucyService(WorkArea workArea, DataModel dataModel) {
        super(workArea, dataModel);
    }

    /**
     * Rows appear on the tab in the order they are added, separators included, so reordering these
     * calls reorders the sheet.
     */
    protected void defineProperties() {
        this.startNewTab("General");

        addIdentifierProperty("Service name", "Name");
        addTextProperty("Display name", "DisplayName");

        addSeparator();
        addBooleanProperty("Use test server", "TestServer");
        addTextProperty("Proxy host name", "ProxyHostName");
        addTextProperty("User Token", "UserToken");
        addSeparator();
        addBooleanProperty("Upload health check data to Spotlight Essentials", "HealthCheckEnabled");
        addBooleanProperty("Landing page displayed", "LandingPageDisplayed");
        addDateProperty("Landing page date", "LandingPageDate");
        // This "Upload at" row belongs to the health check group above it; the same label is
        // reused below for the mobile monitoring upload, so only position tells the two apart.
        addPropertyEditor("Upload at", new HealthCheckUploadScheduleEditor());

        addSeparator();
        addBooleanProperty("Upload mobile monitoring data to Spotlight Essentials", "MobileMonitoringEnabled");
        addPropertyEditor("Upload at", new MobileMonitoringUploadScheduleEditor());
        addPropertyEditor("Download at", new MobileMonitoringDownloadScheduleEditor());

        addSeparator();
        addGenericProperties();
    }

    /**
     * Edits the health check upload schedule; the object passed to load and save must be a
     * DMLucyService or the cast throws.
     */
    private static class HealthCheckUploadScheduleEditor extends HyperRuleEditor {
        /**
         * The rule pattern holds a single %T% slot, so the schedule always lives at position 0.
         */
        private static int SCHEDULE_POS = 0;

        public HealthCheckUploadScheduleEditor() {
            super("%T%", false);
        }

        public void loadProperty(DMObject newPropertyObject) {
            DMLucyService propertyObject = (DMLucyService) newPropertyObject;
            getHyperRule().setValue(SCHEDULE_POS, propertyObject.getHealthCheckUploadSchedule());
        }

        public boolean saveProperty(DMObject newPropertyObject) {
            DMLucyService propertyObject = (DMLucyService) newPropertyObject;
            ScheduleConfiguration newScheduleConfig = getHyperRule().getSchedule(SCHEDULE_POS);

            // Change is detected with equals called on the stored schedule, so that schedule must
            // not be null; an equal schedule leaves the model untouched and false is returned.
            boolean changed = !propertyObject.getHealthCheckUploadSchedule().equals(newScheduleConfig);
            if (changed) {
                propertyObject.setHealthCheckUploadSchedule(newScheduleConfig);
            }

            return changed;
        }
    }

    /**
     * Same load and compare-then-save pattern as the health check editor, bound to the mobile
     * monitoring upload schedule instead.
     */
    private static class MobileMonitoringUploadScheduleEditor extends HyperRuleEditor {
        private static int SCHEDULE_POS = 0;

        public MobileMonitoringUploadScheduleEditor() {
            super("%T%", false);
        }

        public void loadProperty(DMObject newPropertyObject) {
            DMLucyService propertyObject = (DMLucyService) newPropertyObject;
            getHyperRule().setValue(SCHEDULE_POS, propertyObject.getMobileMonitoringUploadSchedule());
        }

        public boolean saveProperty(DMObject newPropertyObject) {
            DMLucyService propertyObject = (DMLucyService) newPropertyObject;
            ScheduleConfiguration newScheduleConfig = getHyperRule().getSchedule(SCHEDULE_POS);

            boolean changed = !propertyObject.getMobileMonitoringUploadSchedule().equals(newScheduleConfig);
            if (changed) {
                propertyObject.setMobileMonitoringUploadSchedule(newScheduleConfig);
            }

            return changed;
        }
    }

    /**
     * Same pattern again, bound to the mobile monitoring download schedule.
     */
    private static class MobileMonitoringDownloadScheduleEditor extends HyperRuleEditor {
        private static int SCHEDULE_POS = 0;

        public MobileMonitoringDownloadScheduleEditor() {
            super("%T%", false);
        }

        public void loadProperty(DMObject newPropertyObject) {
            DMLucyService propertyObject = (DMLucyService) newPropertyObject;
            getHyperRule().setValue(SCHEDULE_POS, propertyObject.getMobileMonitoringDownloadSchedule());
        }

        public boolean saveProperty(DMObject newPropertyObject) {
            DMLucyService propertyObject = (DMLucyService) newPropertyObject;
            ScheduleConfiguration newScheduleConfig = getHyperRule().getSchedule(SCHEDULE_POS);

            boolean changed = !propertyObject.getMobileMonitoringDownloadSchedule().equals(newScheduleConfig);
            if (changed) {
                propertyObject.setMobileMonitoringDownloadSchedule(newScheduleConfig);
            }

            return changed;
        }
    }

}
