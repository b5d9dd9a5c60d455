package com.raldaro.adk.aardvark.ui.swing;

import com.raldaro.adk.aardvark.GlobalSettings;
import com.raldaro.adk.aardvark.ui.NullDataTableCellRenderer;
import com.raldaro.adk.util.Strings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Results table that supports popup menu allowing copying and viewing of content
 */
public class ResultTable extends JTable implements ActionListener {
	/**
	 * Shared by all instances and cached once read; null means the setting has not yet been loaded
	 * from GlobalSettings.
	 */
	private static Boolean transpose = null;
	
	private JPopupMenu popupMenu;
	private JMenuItem copyCellItem;
	private JMenuItem copyRowItem;
	private JMenuItem displayCellItem;
	private JButton closeButton;
	private JDialog cellContentsDialog;
	
	/**
	 * Cell under the last mouse release or popup-trigger press, or -1 when off the rows or columns;
	 * the menu actions read these rather than the selection.
	 */
	private int eventRow;
	private int eventCol;
	private TableToolTipHandler tableToolTipHandler;
	
	public ResultTable() {
		// Set up the table
		setShowGrid(false);
		// With the grid hidden this leaves no gaps between cells.
		setIntercellSpacing(new Dimension(0,0));
		
		// Set up popup menu
		popupMenu = new JPopupMenu();
		
		copyCellItem = new JMenuItem("Copy cell");
		copyCellItem.addActionListener(this);
		copyCellItem.setMnemonic('c');
		popupMenu.add(copyCellItem);
		
		copyRowItem = new JMenuItem("Copy row");
		copyRowItem.addActionListener(this);
		copyRowItem.setMnemonic('r');
		popupMenu.add(copyRowItem);
		
		displayCellItem = new JMenuItem("Display cell contents");
		displayCellItem.addActionListener(this);
		displayCellItem.setMnemonic('d');
		popupMenu.add(displayCellItem);
		
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		tableToolTipHandler = new TableToolTipHandler(this);
		
		// Set up hook for popup menu invocation
		addMouseListener(new MouseAdapter() {
			// Some platforms report the popup trigger on press rather than release.
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger())
					mouseReleased(e);
			}
			
			// Runs on every release, not only for popups, so the stored cell always tracks the
			// latest click.
			public void mouseReleased(MouseEvent e) {
				eventRow = rowAtPoint(e.getPoint());
				eventCol = columnAtPoint(e.getPoint());
				
				// Make sure a cell has been selected
				if (eventRow >= 0 && eventRow != getSelectedRow()) {
					// Selects the clicked row first so the selection check below passes for a
					// right-click on an unselected row.
					getSelectionModel().setSelectionInterval(eventRow,eventRow);
				}
				
				// See if a popup needs to be displayed
				if (e.isPopupTrigger() && ResultTable.this.getSelectedRow() >= 0 && ResultTable.this.getSelectedColumn() >= 0) {
					popupMenu.show(ResultTable.this,e.getX(),e.getY());
				}
			}
		});
	}
	
	/**
	 * When transposition is on, the incoming model must be a DefaultTableModel or the cast fails.
	 */
	public void setModel(TableModel model) {
		if (isTransposed())
			super.setModel(transposeModel(true, (DefaultTableModel)model));
		else
			super.setModel(model);
	}
	
	public void transposeTable(boolean columnsToRows) {
		super.setModel(transposeModel(columnsToRows, (DefaultTableModel)this.getModel()));
		SwingUtils.sizeTableColumns(this, 300);
	}
	
	/**
	 * Swaps rows and columns. Example: columns A, B, C with two rows become three rows under
	 * "Column Name", "Value 1", "Value 2". The reverse turns row [A, a1, a2] back into column A
	 * holding a1, a2. Also stores columnsToRows as the transpose setting.
	 */
	public TableModel transposeModel(boolean columnsToRows, DefaultTableModel from) {
		Vector<?> rowData = from.getDataVector();
		
		// Abandon previous model and get a new one with no rows defined
		DefaultTableModel to = new DefaultTableModel();

		if (columnsToRows) {
			// Put all old column names in a new column
			Vector<String> columnNames = new Vector<String>();
			for (int n=0; n<from.getColumnCount(); n++)
				columnNames.add(from.getColumnName(n));
			to.addColumn("Column Name", columnNames);
			int rowNumber = 1;
			
			// Create a column corresponding to each old row
			for (Enumeration<?> rows=rowData.elements(); rows.hasMoreElements(); ) {
				Vector<?> row = (Vector<?>) rows.nextElement();
				to.addColumn("Value " + Integer.toString(rowNumber), row);
				rowNumber++;
			}
		}
		else {
			// Use the first entry of each row as a column name and the remainder as that column's data
			for (Enumeration<?> rows=rowData.elements(); rows.hasMoreElements(); ) {
				Vector<?> row = (Vector<?>) rows.nextElement();
				// Removes the entry from the source row vector itself, so the old model loses its
				// first column; these entries must be Strings.
				String columnName = (String)row.remove(0);
				to.addColumn(columnName, row);
			}
		}
		
		// Save the transposed setting
		saveTransposeSetting(columnsToRows);
		
		return to;
	}
	
	/**
	 * On first call an absent setting is stored as false; any stored text other than "true",
	 * ignoring case, reads as false.
	 */
	public static boolean isTransposed() {
		if (transpose == null) {
			String setting = GlobalSettings.getValue("TransposeResultOutput");

			if (setting == null)
				saveTransposeSetting(false);
			else
				transpose = Boolean.valueOf(setting);
		}
		return transpose;
	}
	
	/**
	 * Updates the cache and the stored setting together.
	 */
	public static void saveTransposeSetting(boolean value) {
		transpose = value;
		GlobalSettings.setValue("TransposeResultOutput", transpose.toString());
	}
	
	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == copyCellItem) {
			copySelectedCell();
		}
		else if (e.getSource() == copyRowItem) {
			copySelectedRow();
		}
		else if (e.getSource() == displayCellItem) {
			displayCell();
		}
		else if (e.getSource() == closeButton) {
			// Close the cell contents dialog
			cellContentsDialog.dispose();
		}
	}
	
	/**
	 * eventRow and eventCol are view indices; a null cell opens no dialog.
	 */
	private void displayCell() {
		if (eventRow >= 0 && eventRow < getModel().getRowCount() &&
				eventCol >= 0 && eventCol < getModel().getColumnCount()) {
			Object value = getValueAt(eventRow, eventCol);
			
			if (value != null) {
				// Display the dialog of cell contents
				cellContentsDialog = Dialogs.getDialog(this, "Cell Contents", true);
				SwingUtils.mapEscToDispose(cellContentsDialog);
				
				JTextArea textArea = new JTextArea(200, 100);
				textArea.setWrapStyleWord(true);
				textArea.setLineWrap(true);
				textArea.setText(value.toString());
				textArea.setMinimumSize(new Dimension(300,500));
				JScrollPane scrollPane = new JScrollPane(textArea);
				cellContentsDialog.setLayout(new BorderLayout());
				cellContentsDialog.getContentPane().add(scrollPane,BorderLayout.CENTER);
				
				closeButton = new JButton("Close");
				closeButton.addActionListener(this);
				JPanel buttonPanel = new JPanel();
				buttonPanel.setLayout(new FlowLayout());
				buttonPanel.add(closeButton);
				cellContentsDialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
				
				cellContentsDialog.setResizable(true);
				SwingUtils.sizeAndCentreDialog(cellContentsDialog, 80.0);
				// Moves the caret so the view opens at the start of the text rather than where
				// setText left it.
				textArea.setCaretPosition(0);
				cellContentsDialog.setVisible(true);
			}
		}
	}
	
	/**
	 * A null cell leaves the clipboard unchanged.
	 */
	private void copySelectedCell() {
		// Get the value from the cell
		if (eventRow >= 0 && eventRow < getModel().getRowCount() &&
				eventCol >= 0 && eventCol < getModel().getColumnCount()) {
			Object value = getValueAt(eventRow, eventCol);
			
			if (value != null) {
				// Put it on the clipboard
				StringSelection selection = new StringSelection(value.toString());
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection,selection);
			}
		}
	}
	
	/**
	 * EMPTY_CELL entries are dropped, so the CSV can hold fewer fields than there are columns;
	 * nulls become "<null>".
	 */
	private void copySelectedRow() {
		if (eventRow >= 0 && eventRow < getModel().getRowCount()) {
			List<String> cells = new ArrayList<String>();
			for (int col=0; col<getModel().getColumnCount(); col++) {
				Object value = getModel().getValueAt(eventRow, col);
				
				if (value != NullDataTableCellRenderer.EMPTY_CELL) {
					if (value == null)
						cells.add("<null>");
					else
						cells.add(value.toString());
				}
			}
			StringSelection selection = new StringSelection(Strings.toCSV(cells));
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection,selection);
		}
	}
}
