/*
 * Registers itself on the list in its constructor. On every mouse move it works out the tooltip
 * from the item under the pointer, and it clears the tooltip when the pointer is outside every
 * item or leaves the list.
 */
package com.raldaro.adk.aardvark.ui.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;

/**
 * Shows the text of the list item under the mouse as the list's tooltip, so truncated items can be
 * read.
 */
public class ListToolTipHandler extends MouseAdapter {

    private JList<?> list;

    public ListToolTipHandler(JList<?> list) {
        this.list = list;
        list.addMouseMotionListener(this);
        list.addMouseListener(this);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        int index = list.locationToIndex(e.getPoint());
        // locationToIndex gives the nearest item, so the point must also lie inside its bounds.
        boolean over = index >= 0 && list.getCellBounds(index, index).contains(e.getPoint());
        // A null element gives no tooltip rather than the text "null".
        Object value = over ? list.getModel().getElementAt(index) : null;
        list.setToolTipText(value == null ? null : value.toString());
    }

    @Override
    public void mouseExited(MouseEvent e) {
        list.setToolTipText(null);
    }
}
