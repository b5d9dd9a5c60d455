package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMObject;

import javax.swing.JComponent;

/**
 * An editor for the properties of a data model object.
 */
public interface PropertyEditor {
    public JComponent getPropertyEditor();

    public void loadProperty(DMObject object);

    /**
     * Writes edits into object. The editors here return true only when something differs from what
     * was loaded.
     */
    public boolean saveProperty(DMObject object);

    public void setChangeListener(PropertyChangeListener listener);

    public void close();
}
