/*
 * Edits a list of rows, each an Object array, in a Swing JTable, with Remove, Up and Down buttons
 * below it. The anonymous table model reads the rows from tableData, and typing into a trailing
 * blank row appends a new row. TableHighlight is kept index for index beside tableData, and it is
 * updated on every add, remove and swap. Subclasses feed rows through addRow and clear, and they
 * override the protected hooks for editors, widths, editability and row events. Data edits and
 * button moves report to the PropertyChangeListener. The buttons report nothing when nothing has
 * changed.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.ui.swing.JArrowButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.text.Document;

/**
 * Abstract base class that is itself the editor component, the listener for the three buttons and
 * the table's selection listener.
 */
public abstract class EditTable extends JPanel implements PropertyEditor, ActionListener, ListSelectionListener {
	protected final JTable table = new JTable();
	private JScrollPane scroll;

	private final JButton btnRemove = new JButton("Remove");
	private final JButton btnUp = new JArrowButton(SwingConstants.NORTH);
	private final JButton btnDown = new JArrowButton(SwingConstants.SOUTH);
	protected String[] columnNames;

	/**
	 * Rows may be shorter than the column count; getValueAt catches the resulting index error and
	 * getColumnData pads with null.
	 */
	protected List<Object[]> tableData = new ArrayList<Object[]>();
	private final List<Boolean> TableHighlight = new ArrayList<Boolean>();

	private PropertyChangeListener changeListener;

	private DefaultCellEditor StringCellEditor;
	private DefaultTableCellRenderer defaultRenderer;

	/**
	 * Synchronized list that fireRowSelected copies before dispatch, so a listener may add or
	 * remove listeners while it is being notified.
	 */
	private final List<ListSelectionListener> listeners = Collections.synchronizedList(new ArrayList<ListSelectionListener>());
	
	private boolean Appendable = true;
	private boolean firstColumnIsKey = false;
	
	public EditTable(String[] cols) {
		this(true, cols, true);
	}
	public EditTable(boolean appendable, String[] cols) { 
		this(appendable, cols, true);
	}
	/**
	 * With doInit false, initUI is skipped, so layout, model, listeners and sizes stay unset until
	 * initUI is called.
	 */
	protected EditTable(boolean appendable, String[] cols, boolean doInit) {
		Appendable = appendable;
		columnNames = cols;
		
		if (doInit) {
			initUI(true);
		}
	}
	
	public void addSelectionListener(ListSelectionListener listener){
		listeners.add(listener);
	}
	public void removeSelectionListener(ListSelectionListener listener) {
		listeners.remove(listener);
	}
	protected void fireRowSelected(int row) {
		// The event spans only the given row; -1 signals that no data row is selected.
		ListSelectionEvent evt = new ListSelectionEvent(this, row, row, false);
		for (ListSelectionListener listener : new ArrayList<ListSelectionListener>(listeners))
			listener.valueChanged(evt);
	}

	protected void addExtraButtons(JPanel panel) {}

	/**
	 * firstTime guards listener registration, so calling initUI again does not attach duplicate
	 * listeners. The button panel is built only when the table is appendable or orderable, and
	 * orderable follows appendable by default.
	 */
	protected void initUI(boolean firstTime) {
		setLayout(new BorderLayout());		
		scroll = new JScrollPane(table);
		add(scroll);
	
		JPanel buttons = null;
		if (isAppendable() || isOrderable()) {
			buttons = new JPanel();
			buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));

			if (isAppendable()) {
				buttons.add(btnRemove);
				buttons.add(Box.createHorizontalStrut(5));
			}
			if (isOrderable()) {
			    buttons.add(btnUp);
			    buttons.add(Box.createHorizontalStrut(5));
			    buttons.add(btnDown);
			}
			buttons.add(Box.createHorizontalGlue());
			addExtraButtons(buttons);
			add(buttons, BorderLayout.SOUTH);

			if (firstTime) {
				btnRemove.addActionListener(this);
				btnUp.addActionListener(this);
				btnDown.addActionListener(this);
				btnRemove.setRequestFocusEnabled(false);
			}
		}
	
		// The model is set first because JTable builds its columns from the model, and
		// resetColumnModel then indexes those columns.
		table.setModel(tableModel);
		resetColumnModel();
		// StringCellEditor is created lazily by createCellEditor during resetColumnModel, so it
		// stays null only when overridden editors never call it.
		if (StringCellEditor != null) StringCellEditor.setClickCountToStart(1);
	
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		if (firstTime) table.getSelectionModel().addListSelectionListener(this);

		table.getTableHeader().setReorderingAllowed(isReorderingAllowed());

		table.setRowHeight(18);
		
		// Example: row height 18 times 4 rows gives 72, plus the scroll insets and header height.
		// Then 26 is added when there are no buttons, or the button panel height otherwise.
		int h = getPreferredTableHeight() + scroll.getInsets().top + scroll.getInsets().bottom + table.getTableHeader().getPreferredSize().height;
		if ((!isAppendable()) || (buttons == null))
		{
			h += 26; // assume buttons would have taken up some space.
		}
		else
		{
			h += buttons.getPreferredSize().height;
		}
	
		setMinimumSize(new Dimension(0, h));

		// The width is the larger of the table width with insets and the button panel width.
		setPreferredSize(new Dimension(
				Math.max(getPreferredTableWidth() + scroll.getInsets().left + scroll.getInsets().right,
						(isAppendable() && (buttons != null)) ? buttons.getPreferredSize().width : 0),
				h));
		
		if (shouldExpandVertically()) {
			this.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
		}
		else {
			setMaximumSize(new Dimension(Integer.MAX_VALUE, h));
		}
	
		setButtonEnablement();
	}
	/**
	 * columnNames must not be longer than the table's column model, or getColumn throws.
	 */
	protected void resetColumnModel() {
		for (int i = 0; i < columnNames.length; ++i) {
			table.getColumnModel().getColumn(i).setCellEditor(getCellEditor(i));
			table.getColumnModel().getColumn(i).setCellRenderer(getCellRenderer(i));	
			table.getColumnModel().getColumn(i).setPreferredWidth(getColumnWidth(i));
			table.getColumnModel().getColumn(i).setMinWidth(getMinColumnWidth(i));
			table.getColumnModel().getColumn(i).setMaxWidth(getMaxColumnWidth(i));
		}
	}
	
	/**
	 * Also sets the whole table to AUTO_RESIZE_OFF, so columns no longer stretch to fill the
	 * viewport.
	 */
	public void setColumnResizable(int col) {
		table.getColumnModel().getColumn(col).setResizable(true);
		table.getTableHeader().setResizingAllowed(true);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	}

	protected boolean shouldExpandVertically() {
		return false;
	}
	/**
	 * The model's getRowCount adds one blank row when this returns true, and that row is where new
	 * entries are typed.
	 */
	protected boolean shouldDrawEmptyRow() {
		return isAppendable();
	}
	protected int getColumnWidth(int col) {
		// The default keeps the column's current width.
		return table.getColumnModel().getColumn(col).getWidth();
	}
	protected int getMinColumnWidth(int col) {
		return 30;
	}
	protected int getMaxColumnWidth(int col) {
		return table.getColumnModel().getColumn(col).getMaxWidth();
	}
	/**
	 * Default height is 4 table rows 
	 * Override to change
	 */
	protected int getPreferredTableHeight() {
		return table.getRowHeight() * 4; 
	}
	protected int getPreferredTableWidth() {
		return table.getPreferredSize().width;
	}
	
	/**
	 * Tells the change listener whether editing the given column is a structural change to the property.
	 * Default is false.
	 */
	protected boolean isStructuralChange(int colID) {
		return false;
	}
	
	protected boolean isAppendable() {
		return Appendable;
	}

	protected boolean isOrderable() {
		return isAppendable();
	}
	
	protected void setFirstColumnIsKey(boolean isKey) {
		firstColumnIsKey = isKey;
	}
	
	public boolean isEditable(int row, int column) {
		boolean isEditable = isEditable(column);
		//if the first column is a key, the other columns are only editable once the key is non-empty.
		if (this.firstColumnIsKey && column > 0 && isEditable) {
			Object[] cols = this.getRowData(row);
			isEditable = (cols.length > 0) && (cols[0] != null) &&
				( ! (cols[0] instanceof String) || ((String)cols[0]).trim().length() > 0 ); 
		}
		return isEditable;
	}
	/**
	 * override to allow some cells to be edited and others not.
	 */
	public boolean isEditable(int column) {
		return true;
	}
	protected boolean isReorderingAllowed() {
		return true;
	}
	
	protected void clear() {
		// Neither clear nor addRow notifies the change listener or fires model events; both rely
		// on revalidate and repaint to refresh.
		this.tableData.clear();
		this.TableHighlight.clear();
		table.revalidate();
		table.repaint();
	}
	protected void addRow(Object... rowData) {
		tableData.add(rowData);
		TableHighlight.add(Boolean.FALSE);
		table.revalidate();
		table.repaint();
	}
	protected void replaceRow(int row, Object... rowData) {
		// row must already exist in tableData, or set throws.
		tableData.set(row, rowData);
		TableHighlight.add(Boolean.FALSE);
		table.revalidate();
		table.repaint();
	}
	protected void setRowHighlight(int row, boolean b) {
		// row must be within TableHighlight, or set throws.
		TableHighlight.set(row, (b? Boolean.TRUE : Boolean.FALSE));
	}

	public boolean isRowHighlighted(int row) {
		// The bounds check makes the blank row and out-of-range rows report false.
		return row < TableHighlight.size() && row >= 0 && TableHighlight.get(row);
	}

	protected int getRowCount() {
		return tableData.size();
	}
	
	protected Object[] getRowData(int row) {
		Object[] columns = null;
		// Rows past the end, including the blank row, give an empty array rather than null.
		if (row < this.tableData.size()) {
			columns = this.tableData.get(row);
		} else {
			columns = new Object[0];
		}
		
		return columns;
	}
	
	protected Collection<Object> getColumnData(int col) {
		// The result has one entry per data row, with null where a row lacks that column.
		List<Object> column = new ArrayList<Object> (this.tableData.size());
		for (Object[] row : this.tableData) {
			column.add((row != null && row.length > col) ? row[col] : null);
		}
		return column;
	}
	
	protected TableCellEditor getCellEditor(int column) {
		return createCellEditor(); // override in subclasses to declare different types.
	}
	protected TableCellEditor createCellEditor() {
		// One editor instance is shared by every column that uses the default.
		if (StringCellEditor == null)
			StringCellEditor = new StringCellEditor();
		
		return StringCellEditor;
	}
	protected TableCellRenderer getCellRenderer(int column) {
		if (defaultRenderer == null)
			defaultRenderer = new StringCellRenderer(this);
		return defaultRenderer;
	}
	
	/**
	 * Rows below this index are fixed: Up needs selRow above it, so no row can move into the fixed
	 * region.
	 */
	protected int getMinimumMoveableRow() {
		return 0;
	}
	protected int getMinimumRemoveableRow() {
		return 0;
	}
	
	public void finish() {
		// firingFinish is true while setValueAt notifies the listener, so a finish call made
		// during that notification does not re-enter stopCellEditing.
		if (table.isEditing() && !firingFinish) {
			table.getCellEditor().stopCellEditing();
		}
	}
	protected boolean firingFinish;

	@Override
	public void actionPerformed(ActionEvent e) {
		
		int selRow = table.getSelectedRow();
		// Falls back to the editing row, then finish commits the pending edit before the list
		// changes, so the value lands in the intended row.
		if (selRow < 0 && table.isEditing()) selRow = table.getEditingRow();

		finish();
		// The blank row's index equals tableData.size(), so it is ignored here.
		if (selRow < 0 || selRow >= this.tableData.size()) return;

		if (e.getSource() == btnRemove) {
			if (selRow >= getMinimumRemoveableRow()) {
				// The hook runs before removal, so it still sees the row's data.
				rowRemoved(selRow);
				
				this.tableData.remove(selRow);
				this.TableHighlight.remove(selRow);
				
				rowOrderChanged();
				if (changeListener != null)
					changeListener.propertyChanged(this, false);

				revalidate();
				repaint();
			}
		} else if (e.getSource() == btnUp) {
			// Example: with selRow 3 and minimum 0, rows 3 and 2 swap along with their highlights,
			// and the selection moves to 2.
			if (selRow > getMinimumMoveableRow()) {
				Object[] row = tableData.get(selRow);
				tableData.set(selRow, tableData.get(selRow - 1));
				tableData.set(selRow - 1, row);
				Boolean high = TableHighlight.get(selRow);
				TableHighlight.set(selRow, TableHighlight.get(selRow - 1));
				TableHighlight.set(selRow - 1, high);
				rowsSwapped(selRow, selRow - 1);

				if (changeListener != null)
					changeListener.propertyChanged(this, false);

				// Moving the selection triggers valueChanged, which tells the selection listeners
				// about the row's new index.
				table.getSelectionModel().setSelectionInterval(selRow - 1, selRow - 1);
				rowOrderChanged();

				revalidate();
				repaint();
			}
		} else if (e.getSource() == btnDown) {
			// The last data row cannot move down.
			if (selRow >= getMinimumMoveableRow() && selRow < tableData.size() - 1) {
				Object[] row = tableData.get(selRow);
				tableData.set(selRow, tableData.get(selRow + 1));
				tableData.set(selRow + 1, row);
				Boolean high = TableHighlight.get(selRow);
				TableHighlight.set(selRow, TableHighlight.get(selRow + 1));
				TableHighlight.set(selRow + 1, high);
				rowsSwapped(selRow, selRow + 1);

				if (changeListener != null)
					changeListener.propertyChanged(this, false);

				table.getSelectionModel().setSelectionInterval(selRow + 1, selRow + 1);
				rowOrderChanged();

				revalidate();
				repaint();
			}
		}

		setButtonEnablement();
	}
	
	protected void rowRemoved(int row) {}
	protected void rowAdded(int row) {}
	protected void rowOrderChanged() {}
	protected void rowsSwapped(int ndx1, int ndx2) {}

	// PropertyEditor interface
	public JComponent getPropertyEditor() {
		return this;
	}

	public void setChangeListener(PropertyChangeListener listener) {
		changeListener = listener;
	}
	
	protected PropertyChangeListener getChangeListener() {
		return changeListener;
	}

	public void close() {
	}

	public void setEnabled(boolean enabled) {
		// The early return skips redundant work. Disabling cancels any edit, discarding it, and
		// clears the selection.
		if (isEnabled() == enabled) return;
		super.setEnabled(enabled);
		table.setEnabled(enabled);
		if (!enabled) {
			if (table.isEditing()) table.getCellEditor().cancelCellEditing();
			table.clearSelection();
		}
		setButtonEnablement();
	}
	
	protected TableModel tableModel = new AbstractTableModel() {
		@Override
		public int getColumnCount() {
			return columnNames.length;
		}
		@Override
		public String getColumnName(int i) { 
			return columnNames[i]; 
		}
		@Override
		public int getRowCount() {
			// Counts the blank row on top of the data rows when shouldDrawEmptyRow is true.
			return tableData.size() + (shouldDrawEmptyRow()? 1 : 0);
		}
		@Override
		public Object getValueAt(int row, int col) {
			if (row < tableData.size()) {
				try {
					Object[] arow = tableData.get(row);
					return arow[col];
				} catch (ArrayIndexOutOfBoundsException e) {
					System.err.println("\nTableData[row=" + row + ", col=" + col + "]:");
					for (int i = 0; i < tableData.size(); ++i) {
						System.err.println("\t" + Arrays.toString(tableData.get(i)));
					}
					e.printStackTrace();
					return "";
				}
			}
			// The blank row shows as an empty string.
			return "";
		}
		@Override
		public void setValueAt(Object value, int row, int col) {
			// Typing into the blank row: an empty or whitespace-only value is dropped. Otherwise a
			// fresh array sized to the column count is appended, and the code falls through to
			// store the value in it.
			if (shouldDrawEmptyRow() && row == tableData.size()) {
				if (value == null || value.toString().trim().length() == 0)
					return;
				tableData.add(new Object[columnNames.length]);
				TableHighlight.add(Boolean.FALSE);
				rowAdded(row);
				table.revalidate();
				scroll.revalidate();
				// Reports the insertion at index tableData.size(), where the new trailing blank
				// row now sits.
				this.fireTableRowsInserted(tableData.size(), tableData.size());
				revalidate();
				repaint();
				setButtonEnablement();
			}

			// Rows past the data, such as the blank row when none is drawn, are ignored.
			if (row >= tableData.size()) return;

			Object[] arow = tableData.get(row);
			arow[col] = value;

			// The flag prevents re-entrant notification if the listener itself triggers another
			// setValueAt.
			if (changeListener != null && !firingFinish) {
				firingFinish = true;
				changeListener.propertyChanged(EditTable.this, isStructuralChange(col));
				firingFinish = false;
			}
		}
		@Override
		public boolean isCellEditable(int row, int col) {
			return isEditable(row, col);
		}
	};

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Selecting the blank row, or clearing the selection, is reported as -1.
		if (table.getSelectedRow() >= 0 && table.getSelectedRow() < tableData.size())
			fireRowSelected(table.getSelectedRow());
		else
			fireRowSelected(-1);

		setButtonEnablement();
	}
	protected void setButtonEnablement() {
		// Uses this class's getRowCount, the data size, so selecting the blank row disables every
		// button.
		int selRow = table.getSelectedRow();
		if (selRow < 0 && table.isEditing()) selRow = table.getEditingRow();
		int maxRow = getRowCount();

		btnUp.setEnabled(selRow >= getMinimumMoveableRow() && selRow < maxRow);
		btnDown.setEnabled(selRow >= getMinimumMoveableRow() && selRow < maxRow);

		btnRemove.setEnabled(selRow >= getMinimumRemoveableRow() && selRow < maxRow);
	}

	/**
	 * Losing focus commits the edit, so a value typed before clicking elsewhere is kept.
	 */
	static class StringCellEditor extends DefaultCellEditor implements FocusListener {
		public StringCellEditor() {
			super(new JTextField());
			editorComponent.addFocusListener(this);
		}
		/**
		 * The text field edits the supplied Document directly.
		 */
		public StringCellEditor(final Document doc) {
			super(new JTextField(doc, "", 0));
			editorComponent.addFocusListener(this);
		}

		@Override
		public void focusGained(FocusEvent e) {} // do nothing.
		@Override
		public void focusLost(FocusEvent e) {
			super.stopCellEditing();
		}
	}
	
	static class StringCellRenderer extends DefaultTableCellRenderer {
		protected EditTable edTable;
		public StringCellRenderer(EditTable et) { edTable = et; }
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// The component returned is this renderer, and its setForeground also records the
			// colour that super reads for unselected cells, so without this reset a red or gray
			// from an earlier cell would carry over.
			this.setForeground(SystemColor.textText);
			Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Red for highlighted rows takes precedence over gray for cells that cannot be edited.
			if (this.edTable.isRowHighlighted(row)) {
				comp.setForeground(Color.red);
			}
			else if (!this.edTable.isEditable(row, column)) {
				comp.setForeground(Color.gray);
			}
			return comp;
		}
	}

}
