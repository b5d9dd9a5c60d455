/*
 * Defines the property sheet for a DMMonitoredEntity, combining a name editor limited to machine
 * identifiers, a technology picker, an enabled flag, an SSR collection choice and editors for
 * relationships, connection properties and tags. The connection properties editor reuses the
 * generic properties table but points it at the entity's own connection property set rather than
 * at the entity.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMMonitoredEntity;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.util.DefaultableBoolean;

public class PSMonitoredEntity extends PropertySheet {

    /**
     * constructor
     **/
    public PSMonitoredEntity(WorkArea workArea, DataModel dataModel) {
        super(workArea, dataModel);
    }

    protected void defineProperties() {
        this.startNewTab("General");
        addPropertyEditor("Monitored entity name", new TextEditor("Name", TextEditor.DocumentType.MACHINE_IDENTIFIER));
        addPropertyEditor("Technology", new TechnologyEditor("Technology", getDataModel(), getWorkArea()));
        addBooleanProperty("Enabled", "Enabled");
        // The choices come from DefaultableBoolean.values(), so the list follows that enum's
        // constants and order.
        addPropertyEditor("Collect SSR", new ChoiceEditor("CollectSSR", DefaultableBoolean.values(), false));

        addSeparator();
        addPropertyEditor("Relationships", new RelationshipEditor());

        addSeparator();
        addPropertyEditor("Connection properties", new ConnectionPropertiesEditor());

        addSeparator();
        addPropertyEditor("Tags", new TagsEditor());

        addSeparator();
        addGenericProperties();
    }

    /**
     * Load and save hand the object returned by getConnectionProperties to the inherited table
     * editor, so edits land in that set, not on the entity itself.
     */
    private static class ConnectionPropertiesEditor extends PropertiesEditor {
        public void loadProperty(DMObject newPropertyObject) {
            DMMonitoredEntity propertyObject = (DMMonitoredEntity) newPropertyObject;
            super.loadProperty(propertyObject.getConnectionProperties());
        }

        public boolean saveProperty(DMObject newPropertyObject) {
            DMMonitoredEntity propertyObject = (DMMonitoredEntity) newPropertyObject;
            return super.saveProperty(propertyObject.getConnectionProperties());
        }

        protected boolean shouldExpandVertically() {
            return false;
        }

        /**
         * The table is sized to ten rows at the current row height and reports that it should not
         * expand vertically.
         */
        protected int getPreferredTableHeight() {
            return (table.getRowHeight() * 10);
        }
    }

}
