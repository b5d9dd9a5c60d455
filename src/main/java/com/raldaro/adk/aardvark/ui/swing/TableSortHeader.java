/*
 * Renders every JTable column header with one shared toggle button, and turns a press and release
 * on the same header into a sort request. The mouse handlers on the table header keep armed and
 * pressed flags per view column in two arrays. getTableCellRendererComponent copies those flags
 * into the button model each time a header cell is painted. A release over the column that was
 * pressed flips the sort direction and records the sort column. When the table model is a
 * TableColumnSorter, that release also calls sortColumns with the model index and 1 or -1. Column
 * model and property listeners rebuild the flag arrays and clear the sort column when the columns,
 * model or column model change.
 */
package com.raldaro.adk.aardvark.ui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A toggle button renderer that is suitable for use as the headers for
 * JTables and sorts the table when a header is clicked.  To use it you need to
 * take your JTable, set the default table header renderer to it...
 * TableSortHeader tsh = new TableSortHeader(myTable);
 * myTable.getTableHeader().setDefaultRenderer(tsh);
 */
public class TableSortHeader extends JToggleButton
        implements PropertyChangeListener, TableCellRenderer, TableColumnModelListener, MouseListener, MouseMotionListener {
    /**
     * The same button instance is returned for every header cell, so state kept per column has to
     * live in the arrays below, not in the button.
     */
    JTable table;
    /**
     * Pressed and armed flags are indexed by view column and sized to the column count by
     * setPressedArray; rebuilding them drops any press in progress.
     */
    boolean[] pressedBtn;
    boolean[] armedBtn;
    /**
     * Direction of the last sort. It is toggled on every accepted click, so clicking a different
     * column also reverses it: column 0 sorts with 1, then column 2 sorts with -1.
     */
    boolean sortDown;
    /**
     * True while the pointer is inside the table header; set by mouseEntered and cleared by
     * mouseExited.
     */
    boolean inHeader;
    /**
     * lastPos is the view column of the last press and sortColumn the view column showing an
     * arrow; both are -1 when there is none.
     */
    int lastPos = -1;
    int sortColumn = -1;

    public TableSortHeader(JTable tbl) {
        this(tbl, true);
    }

    /**
     * With sortable false the header still renders and follows column changes, but no mouse
     * listeners are added, so no sort is ever triggered.
     */
    public TableSortHeader(JTable tbl, boolean sortable) {
        table = tbl;

        setMargin(new Insets(0, 1, 0, 1));
        setHorizontalTextPosition(SwingConstants.LEFT);
        setHorizontalAlignment(SwingConstants.LEFT);

        if (sortable) {
            table.getTableHeader().addMouseListener(this);
            table.getTableHeader().addMouseMotionListener(this);
        }

        // Listen for changes in the table
        table.getColumnModel().addColumnModelListener(this);
        // Lets the renderer follow a replaced model or column model; see propertyChange.
        table.addPropertyChangeListener(this);

        setBorder(BorderFactory.createEtchedBorder());

        // The arrays must exist before the first paint, because the renderer and the mouse
        // handlers index them by column.
        setPressedArray();
    }

    /**
     * Height is fixed at 16 pixels whatever the font; only the width follows the text, icon and
     * margin.
     */
    public Dimension getPreferredSize() {
        return new Dimension(super.getPreferredSize().width, 16);
    }

    /**
     * Both arrays are reallocated at the current column count, so every flag goes back to false.
     */
    protected void setPressedArray() {
        pressedBtn = new boolean[table.getColumnCount()];
        armedBtn = new boolean[table.getColumnCount()];
    }

    public void propertyChange(PropertyChangeEvent e) {
        // A new data model only removes the arrow; the flag arrays stay, since the column model is
        // unchanged.
        if (e.getPropertyName().equals("model"))
            this.sortColumn = -1;
        // The listener moves from the old column model to the new one, so events from the
        // discarded model stop arriving.
        if (e.getPropertyName().equals("columnModel")) {
            ((TableColumnModel) e.getOldValue()).removeColumnModelListener(this);
            ((TableColumnModel) e.getNewValue()).addColumnModelListener(this);
            setPressedArray();
            sortColumn = -1;
        }
    }

    // These are required for the column model listener for changes in the table
    public void columnSelectionChanged(javax.swing.event.ListSelectionEvent e) {
    }

    public void columnMoved(TableColumnModelEvent e) {
    }

    public void columnMarginChanged(ChangeEvent e) {
    }

    /**
     * Adding or removing a column changes the column count, so the arrays are rebuilt to match it.
     */
    public void columnAdded(TableColumnModelEvent e) {
        setPressedArray();
    }

    public void columnRemoved(TableColumnModelEvent e) {
        setPressedArray();
    }

    /**
     * The arrows are 7 by 9 pixel triangles drawn with lines and shaded white and gray: this one
     * has its apex at the top, and iconDown has its apex at the bottom.
     */
    Icon iconUp = new Icon() {
        public int getIconWidth() {
            return 7;
        }

        public int getIconHeight() {
            return 9;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(Color.white);
            g.drawLine(x, y + getIconHeight() - 1, x + 6, y + getIconHeight() - 1);
            g.drawLine(x + 3, y, x + 6, y + getIconHeight() - 1);
            g.setColor(Color.gray);
            g.drawLine(x, y + getIconHeight() - 1, x + 3, y);
        }
    };

    Icon iconDown = new Icon() {
        public int getIconWidth() {
            return 7;
        }

        public int getIconHeight() {
            return 9;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(Color.gray);
            g.drawLine(x, y, x + 6, y);
            g.drawLine(x, y, x + 3, y + getIconHeight() - 1);
            g.setColor(Color.white);
            g.drawLine(x + 3, y + getIconHeight() - 1, x + 6, y);
        }
    };

    /**
     * Called for each header cell, where c is the view column. The header value gives both the
     * text and the tooltip.
     */
    public Component getTableCellRendererComponent(JTable table,
                                                   Object val, boolean sel, boolean hasFocus, int r, int c) {
        setText(val.toString());
        setToolTipText(val.toString());
        if (sortColumn == c)
            setIcon(sortDown ? iconUp : iconDown);
        else
            setIcon(null);

        // A column outside the arrays keeps whatever armed and pressed state the button model last
        // had.
        if (c >= 0 && c < pressedBtn.length) {
            getModel().setArmed(armedBtn[c]);
            getModel().setPressed(pressedBtn[c]);
        }
        // A disabled table gets disabled headers, matching the mouse handlers, which ignore input
        // while the table is disabled.
        setEnabled(table.isEnabled());
        return this;
    }

    /*---------------------------------------------------------------*/
    /*                     MouseListener implementation              */
    /*---------------------------------------------------------------*/
    public void mouseClicked(MouseEvent e)
    {
    }

    public void mouseMoved(MouseEvent e) {
    }

    /**
     * While dragging, the pressed column looks pressed only while the pointer is over that same
     * column and still inside the header, like an ordinary button.
     */
    public void mouseDragged(MouseEvent e) {
        if (!table.isEnabled())
            return;

        int cpos = getColumnIndex(e.getX());
        if (cpos >= 0 && cpos < pressedBtn.length) {
            if (lastPos >= 0 && armedBtn[lastPos])
                pressedBtn[lastPos] = cpos == lastPos && inHeader;
        }
        table.getTableHeader().repaint();
    }

    /**
     * Re-entering the header over the column that was pressed shows it pressed again.
     */
    public void mouseEntered(MouseEvent e) {
        if (!table.isEnabled())
            return;
        inHeader = true;
        int cpos = getColumnIndex(e.getX());
        if (lastPos >= 0 && lastPos < pressedBtn.length) {
            if (lastPos >= 0 && armedBtn[lastPos])
                pressedBtn[lastPos] = cpos == lastPos;
        }
        table.getTableHeader().repaint();
    }

    /**
     * Leaving the header clears the pressed look but keeps the armed flag, so re-entering can
     * restore it.
     */
    public void mouseExited(MouseEvent e) {
        if (!table.isEnabled())
            return;
        inHeader = false;
        if (lastPos >= 0 && lastPos < pressedBtn.length)
            pressedBtn[lastPos] = false;
        table.getTableHeader().repaint();
    }

    /**
     * A sort needs the release to be over the pressed column while it still shows pressed. For
     * example: press on column 2, drag to column 3 and back, release on 2, and the table sorts.
     */
    public void mouseReleased(MouseEvent e) {
        if (!table.isEnabled())
            return;

        int cpos = getColumnIndex(e.getX());

        if (cpos >= 0 && cpos < pressedBtn.length) {
            if (pressedBtn[cpos] && cpos == lastPos) {
                sortDown = !sortDown;

                sortColumn = cpos;

                // The arrow and the direction change even when the model is not a
                // TableColumnSorter; only the actual sort depends on it.
                if (table.getModel() instanceof TableColumnSorter) {
                    JRootPane rootpane = table.getRootPane();
                    // The wait cursor is set on this renderer, the table and the whole window,
                    // because the sort runs on the event thread and blocks repainting until it
                    // returns.
                    Window window = SwingUtilities.getWindowAncestor(rootpane);

                    // show a wait cursor while sorting
                    Cursor cursor = getCursor();
                    Cursor hand = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

                    setCursor(hand);
                    table.setCursor(hand);
                    window.setCursor(hand);

                    ((TableColumnSorter) table.getModel()).sortColumns(table.convertColumnIndexToModel(cpos), sortDown ? 1 : -1);

                    window.setCursor(cursor);
                    table.setCursor(cursor);
                    setCursor(cursor);

                    table.repaint(); //not the table header..
                }
            }
            // A release over any column clears the pressed and armed flags of the column that was
            // pressed, whether or not a sort happened.
            if (lastPos >= 0) {
                pressedBtn[lastPos] = false;
                armedBtn[lastPos] = false;
            }
        }
        table.getTableHeader().repaint();
    }

    /**
     * A press arms and presses the column under the pointer and remembers it in lastPos. A press
     * on a column border hits no column and changes nothing.
     */
    public void mousePressed(MouseEvent e) {
        if (!table.isEnabled())
            return;

        int cpos = getColumnIndex(e.getX());

        if (cpos >= 0 && cpos < pressedBtn.length) {
            armedBtn[cpos] = true;
            pressedBtn[cpos] = true;
            lastPos = cpos;
        }
        table.getTableHeader().repaint();
    }

    /** Returns the view index of the column under xpos, or -1 if it is on a column border or outside. */
    protected int getColumnIndex(int xpos) {
        int index = 0;
        int colX = 0;
        Enumeration<TableColumn> enumeration = table.getColumnModel().getColumns();
        while (enumeration.hasMoreElements()) {
            TableColumn aColumn = enumeration.nextElement();
            // Column width already includes the column margin. With widths of 100, x 3..96
            // gives 0, x 103..196 gives 1, and x 98 gives -1.
            int colWidth = aColumn.getWidth();

            if (xpos > (colX + 2) && xpos < (colX + colWidth - 3))
                return index;

            colX += colWidth;

            // Columns run left to right, so once the running edge passes xpos no later column can
            // contain it.
            if (colX > xpos)
                break;

            index++;
        }
        return -1;
    }

    /*---------------------------------------------------------------*/
    /*                      end MouseListener implementation         */
    /*---------------------------------------------------------------*/

}
