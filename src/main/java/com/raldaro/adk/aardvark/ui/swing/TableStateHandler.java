/*
 * Records a JTable's column widths by column name and the key of its selected row, so that both
 * can be applied again later, for example after the model reloads. saveState must run before
 * restoreState. restoreState sets the saved widths as preferred widths, then selects the first row
 * whose key column value equals the saved key and scrolls that row into view.
 */
package com.raldaro.adk.aardvark.ui.swing;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class TableStateHandler {
    /**
     * Width per column name. The map is cleared on each save, so only columns present at the last
     * save are restored.
     */
    private Map<String, Integer> columnState = new HashMap<String, Integer>();
    /**
     * Value in keyColumn of the selected row at the last save. A save with an empty selection
     * keeps the earlier key.
     */
    private Object selectionKey = null;
    private int keyColumn;
    private JTable table;

    public TableStateHandler(JTable table, int keyColumn) {
        this.table = table;
        this.keyColumn = keyColumn;
    }

    public void saveState() {

        columnState.clear();

        for (int i = 0; i < table.getColumnCount(); i++) {
            String colName = table.getColumnName(i);
            int colWidth = table.getColumn(colName).getWidth();
            columnState.put(colName, colWidth);
        }

        if (!table.getSelectionModel().isSelectionEmpty()) {
            try {
                selectionKey = table.getModel().getValueAt(table.getSelectedRow(), keyColumn);
            } catch (IndexOutOfBoundsException ignore) {
                ignore.printStackTrace();
                selectionKey = null;
            }
        }
    }

    public void restoreState() {

        for (Map.Entry<String, Integer> mapEntry : columnState.entrySet()) {
            try {
                // A name that no longer matches a column makes getColumn throw
                // IllegalArgumentException, which skips only that column.
                TableColumn column = table.getColumn(mapEntry.getKey());
                if (column != null) {
                    column.setPreferredWidth(mapEntry.getValue());
                }
            } catch (IllegalArgumentException ignore) {
                ignore.printStackTrace();
            }
        }

        if (selectionKey != null) {
            for (int i = 0; i < table.getRowCount(); i++) {
                // Keys are compared with equals, and the first matching row wins when keys repeat.
                if (selectionKey.equals(table.getModel().getValueAt(i, keyColumn))) {

                    table.getSelectionModel().setSelectionInterval(i, i);
                    table.scrollRectToVisible(table.getCellRect(i, keyColumn, true));
                    break;
                }
            }
        }
    }
}
