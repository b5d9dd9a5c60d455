/*
 * Keeps a table's tooltip equal to the text of the cell under the mouse. The handler registers
 * itself for motion and exit events in its constructor, so creating it is all a caller does.
 */
package com.raldaro.adk.aardvark.ui.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

/**
 * Shows the text of the table cell under the mouse as the table's tooltip, so truncated cells can
 * be read. Empty cells show no tooltip.
 */
public class TableToolTipHandler extends MouseAdapter {

    private JTable table;

    public TableToolTipHandler(JTable table) {
        this.table = table;
        table.addMouseMotionListener(this);
        table.addMouseListener(this);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        int row = table.rowAtPoint(e.getPoint());
        int col = table.columnAtPoint(e.getPoint());
        // rowAtPoint and columnAtPoint return -1 off the cells, which clears the tooltip; null or
        // empty text also clears it, since a null tooltip turns Swing's tooltip off.
        Object value = row < 0 || col < 0 ? null : table.getValueAt(row, col);
        String text = value == null ? null : value.toString();
        table.setToolTipText(text == null || text.length() == 0 ? null : text);
    }

    @Override
    public void mouseExited(MouseEvent e) {
        table.setToolTipText(null);
    }
}
