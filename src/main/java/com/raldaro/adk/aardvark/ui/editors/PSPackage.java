/*
 * Defines the property sheet for a package: a General tab with name, display name, connection
 * description, technology and generic properties, and a second tab showing its dependency graph.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.WorkArea;

public class PSPackage extends PropertySheet {

    /**
     * constructor
     **/
    public PSPackage(WorkArea workArea, DataModel dataModel) {
        super(workArea, dataModel);
    }

    protected void defineProperties() {
        this.startNewTab("General");
        addIdentifierProperty("Package name", "Name");
        addTextProperty("Display name", "DisplayName");
        addSeparator();
        addTextProperty("Connection description", "ConnectionDescription");
        addSeparator();
        addPropertyEditor("Technology", new TechnologyEditor("Technology", getDataModel(), getWorkArea(), false, false));
        addSeparator();
        addGenericProperties();

        // Editors added after startNewTab go on the new tab, so the graph viewer sits alone there
        // with an empty label.
        this.startNewTab("Dependency graph");
        addPropertyEditor("", new DependencyGraphViewer());
    }
}
