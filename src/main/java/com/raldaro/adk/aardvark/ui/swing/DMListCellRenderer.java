/*
 * List renderer that keeps the default list look and selection colours and then lets
 * DMObjectRenderer apply a DMObject's short text, icon and invalid colour.
 */
package com.raldaro.adk.aardvark.ui.swing;

import com.raldaro.adk.aardvark.ui.DMObjectRenderer;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * List and combo box renderer showing DMObjects by short text and icon, in red while invalid.
 * Other values are shown as their text.
 */
public class DMListCellRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // Runs first so selection colours and the default text are already set when render
        // overwrites them.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        DMObjectRenderer.render(this, value);
        return this;
    }
}
