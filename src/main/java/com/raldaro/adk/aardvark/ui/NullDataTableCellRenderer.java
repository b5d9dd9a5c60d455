/*
 * Renders table cells in three ways: a blank, panel-coloured gap for the shared EMPTY_CELL marker,
 * an italic "<null>" on light grey for null, and plain text otherwise. Cells that are not gaps
 * draw grid edges at the bottom and right.
 */
package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.aardvark.ui.swing.UIConstants;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

public class NullDataTableCellRenderer extends DefaultTableCellRenderer
{
    /**
     * Sentinel compared by identity (==), so only this exact object renders as a gap. Put it into
     * a model to leave a cell visually empty.
     */
    public static Object EMPTY_CELL = new Object();
    private static Border EMPTY_BORDER = BorderFactory.createEmptyBorder();
    private static Border BOTTOM_RIGHT_BORDER = new BottomRightBorder(new Color(128, 128, 128));
    private static Border BOTTOM_LERT_RIGHT_BORDER = new BottomLeftRightBorder(new Color(128, 128, 128));

    private static Color PANEL_COLOR = UIManager.getColor("Panel.background");

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        if (value == EMPTY_CELL)
        {
            setText("");
            setBackground(PANEL_COLOR);
            setBorder(EMPTY_BORDER);
        }
        else
        {
            if (value == null)
            {
                setText("<null>");
                setBackground(Color.lightGray);
                setFont(UIConstants.ITALIC_FONT);
            }
            else
            {
                setText(value.toString());
                setFont(UIConstants.PLAIN_FONT);
            }

            // Selection overrides both colours. An unselected null keeps the light grey set above.
            if (isSelected)
            {
                setBackground(table.getSelectionBackground());
            }
            else if (value != null)
            {
                setBackground(table.getBackground());
            }

            // A gap draws no border, so the cell just right of one also draws its own left edge.
            // For example, if column 1 holds EMPTY_CELL, column 2 gets left, right and bottom
            // lines.
            if (column > 0 && table.getModel().getValueAt(row, column - 1) == EMPTY_CELL)
            {
                setBorder(BOTTOM_LERT_RIGHT_BORDER);
            }
            else
            {
                setBorder(BOTTOM_RIGHT_BORDER);
            }
        }

        return this;
    }
}
