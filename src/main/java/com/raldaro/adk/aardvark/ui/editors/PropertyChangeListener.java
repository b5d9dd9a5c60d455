package com.raldaro.adk.aardvark.ui.editors;

/**
 * Listener notified when a property editor sees a change.
 */
public interface PropertyChangeListener {
    /**
     * Called with the reporting editor and whether it now holds a change.
     */
    public void propertyChanged(PropertyEditor editor, boolean hasChanged);
}
