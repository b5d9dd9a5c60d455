/*
 * Presents another TableModel's rows in sorted order without reordering the wrapped model. The
 * indexes array maps each visible row to a row of the real model, and every read, write or
 * editability query goes through it. sortColumns reorders that array with an in-place quicksort.
 * While the sort runs, it moves the selection together with the rows and detaches the selection
 * listeners so they see no intermediate states. When the real model changes, the mapping is
 * rebuilt as identity only if the row count changed, and it may be re-sorted with the remembered
 * column and order.
 */
package com.raldaro.adk.aardvark.ui.swing;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class TableColumnSorter extends AbstractTableModel implements TableModelListener {
    private TableModel realModel;
    protected ListSelectionModel selectionModel;
    protected int indexes[];
    /**
     * The row count that indexes was built for; comparing it to the real model's count decides
     * whether the mapping must be rebuilt.
     */
    protected int count;
    protected int lastColumnSorted = -1;
    /**
     * Positive sorts ascending and negative sorts descending, since every comparison is multiplied
     * by it; -1 together with column -1 means nothing has been sorted yet.
     */
    protected int lastSortOrder = -1;
    protected boolean resortOnChange = false;

    public void setResortOnChange(boolean resort) {
        resortOnChange = resort;
    }

    public TableColumnSorter(TableModel model, ListSelectionModel selModel) {
        this(model);
        this.selectionModel = selModel;
    }

    public TableColumnSorter(TableModel model) {
        this.realModel = model;
        realModel.addTableModelListener(this);
        allocateIndexes(null);
    }

    public TableModel getRealModel() {
        return realModel;
    }

    public void tableChanged(TableModelEvent e) {
        allocateIndexes(e);
        if (resortOnChange) {
            sortColumns(lastColumnSorted, lastSortOrder);
        }
    }

    protected void allocateIndexes(TableModelEvent e) {
        // With the same row count, the existing permutation is kept even if rows changed, so the
        // values shown may be stale until the next sort.
        if (count != getRowCount()) {
            count = getRowCount();
            indexes = new int[count];
            for (int i = 0; i < count; i++) {
                indexes[i] = i;
            }
        }
    }

    public void repeatLastSort() {
        sortColumns(lastColumnSorted, lastSortOrder);
    }

    public void sortColumns(int column, int order) {
        // Out-of-range columns are ignored silently, so repeatLastSort before any sort (column -1)
        // does nothing.
        if (column < 0 || column >= getColumnCount())
            return;
        lastColumnSorted = column;
        lastSortOrder = order;

        // remove any ListSelectionListeners from the selection model during the sort
        // and put them back again after finishing the sort
        ListSelectionListener[] listeners = null;
        // Only a DefaultListSelectionModel exposes getListeners, so other selection models keep
        // their listeners attached during the sort.
        if (selectionModel != null && selectionModel instanceof DefaultListSelectionModel) {
            DefaultListSelectionModel model = (DefaultListSelectionModel) selectionModel;
            listeners = model.getListeners(ListSelectionListener.class);
            for (int i = 0; i < listeners.length; i++) {
                selectionModel.removeListSelectionListener(listeners[i]);
            }
        }
        qSort(0, count - 1, column, order);
        if (listeners != null) {
            for (int i = 0; i < listeners.length; i++) {
                selectionModel.addListSelectionListener(listeners[i]);
            }
        }

        // Reports every row as updated, because any visible row may now map to a different real
        // row.
        fireTableRowsUpdated(0, count - 1);
    }


    protected void qSort(int start, int end, int column, int order) {
        if (end <= start)
            return;
        // mid is a position in indexes whose entry is the pivot; when a swap moves the pivot
        // entry, mid follows it to the new position.
        int i = start, j = end, mid = (i + j) / 2;
        while (i < j) {
            while (compare(indexes[i], indexes[mid], column, i, mid) * order > 0) i++;
            while (compare(indexes[mid], indexes[j], column, mid, j) * order > 0) j--;
            if (i <= j) {
                if (mid == i) {
                    mid = j;
                } else if (mid == j) {
                    mid = i;
                }
                swap(i, j);
                i++;
                j--;
            }
        }
        // Recurses into the left part first when j lies in the lower half, otherwise into the
        // right part first.
        if (j <= (start + end) / 2) {
            qSort(start, j, column, order);
            qSort(i, end, column, order);
        } else {
            qSort(i, end, column, order);
            qSort(start, j, column, order);
        }
    }

    private void swap(int i, int j) {
        int temp = indexes[i];
        indexes[i] = indexes[j];
        indexes[j] = temp;
        // A selection on exactly one of the two positions moves to the other position; when both
        // or neither are selected, the selection is unchanged.
        if (selectionModel != null && (selectionModel.isSelectedIndex(i) || selectionModel.isSelectedIndex(j))) {
            boolean bi = selectionModel.isSelectedIndex(i);
            boolean bj = selectionModel.isSelectedIndex(j);
            if (bi && !bj) {
                selectionModel.removeSelectionInterval(i, i);
                selectionModel.addSelectionInterval(j, j);
            } else if (bj && !bi) {
                selectionModel.removeSelectionInterval(j, j);
                selectionModel.addSelectionInterval(i, i);
            }
        }
    }

    protected int compare(int i, int j, int col, int row1, int row2) {
        // Compares row j's value to row i's value; with this reversal, qSort advances i past
        // smaller values, so order 1 gives ascending order.
        return compare(realModel.getValueAt(j, col), realModel.getValueAt(i, col), col, row1, row2);
    }

    @SuppressWarnings("unchecked")
    protected int compare(Object o1, Object o2, int col, int row1, int row2) {
        // A null counts as smaller than any value, and two nulls are equal.
        if (o1 == null || o2 == null)
            return o1 == null ? (o2 == null ? 0 : -1) : 1;
        if (o1 instanceof String && o2 instanceof String)
            return ((String) o1).compareToIgnoreCase((String) o2);
        if (o1 instanceof Comparable) {
            return ((Comparable) o1).compareTo(o2);
        } else {
            // Values that are not Comparable are ordered by their toString text, ignoring case.
            return o1.toString().compareToIgnoreCase(o2.toString());
        }
    }

    public Object getValueAt(int r, int c) {
        return realModel.getValueAt(indexes[r], c);
    }

    public void setValueAt(Object val, int r, int c) {
        realModel.setValueAt(val, indexes[r], c);
    }

    public int getRowCount() {
        return realModel.getRowCount();
    }

    public int getColumnCount() {
        return realModel.getColumnCount();
    }

    public String getColumnName(int c) {
        return realModel.getColumnName(c);
    }

    @SuppressWarnings("unchecked")
    public Class getColumnClass(int c) {
        return realModel.getColumnClass(c);
    }

    public boolean isCellEditable(int r, int c) {
        return realModel.isCellEditable(indexes[r], c);
    }

    public void addTableModelListener(TableModelListener l) {
        // Listeners go straight to the real model, so they receive its unsorted row events.
        realModel.addTableModelListener(l);
    }

    public void removeTableModelListener(TableModelListener l) {
        realModel.removeTableModelListener(l);
    }
}
