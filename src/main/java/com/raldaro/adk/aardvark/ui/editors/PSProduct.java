/*
 * Defines the property sheet for a product: the product number, stored as the Name identifier, a
 * display name, a ProductEditor built from the sheet's data model for enabling packages, and the
 * generic properties.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.WorkArea;

public class PSProduct extends PropertySheet {

    /**
     * constructor
     **/
    public PSProduct(WorkArea workArea, DataModel dataModel) {
        super(workArea, dataModel);
    }

    protected void defineProperties() {
        this.startNewTab("General");
        addIdentifierProperty("Product Number", "Name");
        addTextProperty("Display name", "DisplayName");
        addSeparator();

        addPropertyEditor("Enable Package", new ProductEditor(getDataModel()));
        addSeparator();

        addGenericProperties();
    }
}
