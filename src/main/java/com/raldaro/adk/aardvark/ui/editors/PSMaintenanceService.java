/*
 * Defines the property sheet for a DMMaintenanceService: name, display name, two flags for whether
 * playback and SSR are maintained, and a single schedule edited through a hyper rule whose text
 * reads "run maintenance" followed by a time slot.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMMaintenanceService;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;

public class PSMaintenanceService extends PropertySheet {

    /**
     * constructor
     **/
    public PSMaintenanceService(WorkArea workArea, DataModel dataModel) {
        super(workArea, dataModel);
    }

    protected void defineProperties() {
        this.startNewTab("General");
        addIdentifierProperty("Service name", "Name");
        addTextProperty("Display name", "DisplayName");
        addSeparator();
        addBooleanProperty("Is playback maintained", "PlaybackMaintained");

        addBooleanProperty("Is SSR maintained", "SSRMaintained");

        // The label is empty because the rule's own text describes the row.
        addPropertyEditor("", new MaintenanceScheduleEditor());

        addSeparator();
        addGenericProperties();
    }

    /**
     * Loads the model's schedule into rule slot 0 and, on save, writes the rule's schedule back
     * only when it is not equal to the stored one, returning true just in that case. The stored
     * schedule must be non-null because equals is called on it, and the object must be a
     * DMMaintenanceService.
     */
    private static class MaintenanceScheduleEditor extends HyperRuleEditor {
        private static int SCHEDULE_POS = 0;

        public MaintenanceScheduleEditor() {
            super("run maintenance %T%", false);
        }

        public void loadProperty(DMObject newPropertyObject) {
            DMMaintenanceService propertyObject = (DMMaintenanceService) newPropertyObject;
            getHyperRule().setValue(SCHEDULE_POS, propertyObject.getSchedule());
        }

        public boolean saveProperty(DMObject newPropertyObject) {
            DMMaintenanceService propertyObject = (DMMaintenanceService) newPropertyObject;
            ScheduleConfiguration newScheduleConfig = getHyperRule().getSchedule(SCHEDULE_POS);

            boolean changed = !propertyObject.getSchedule().equals(newScheduleConfig);
            if (changed) {
                propertyObject.setSchedule(newScheduleConfig);
            }

            return changed;
        }
    }

}
