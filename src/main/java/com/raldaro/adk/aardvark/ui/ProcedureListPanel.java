/*
 * Displays the procedures of one package as a read-only table and lets the user add, edit, remove
 * or dump them to a CSV file. Each model row holds six values: the procedure itself and five of
 * its schedule and retention settings. Most view columns are bound to model column 0 and draw one
 * field of that procedure, so the renderers pick what to show from the view column index. The
 * constructor builds the UI, but the table stays empty until loadChildren fills it, sorted by
 * short text. Selection changes decide which buttons are enabled, and the buttons route through
 * actionPerformed.
 */
package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMPackage;
import com.raldaro.adk.aardvark.datamodel.DMProcedure;
import com.raldaro.adk.aardvark.datamodel.DMProperty;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.actions.ActionFinder;
import com.raldaro.adk.aardvark.ui.editors.PropertySheetFactory;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.DMTableCellRenderer;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.aardvark.ui.swing.UIConstants;
import com.raldaro.adk.aardvark.ui.swing.rule.JRule;
import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.AgentLogManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * The panel is its own listener both for table selection changes and for clicks on its four
 * buttons.
 */
public class ProcedureListPanel extends WorkAreaPanel implements ListSelectionListener, ActionListener {
	/**
	 * Integer field and unit list used by the minimum-save column; the unit list order matches the
	 * unit index that convertToValueUnit returns, 0 for seconds up to 3 for days.
	 */
	private static final String VALUE_UNIT_HYPERTEXT = "    %I[1-999999]% %Li[seconds,minutes,hours,days]%";

	private static final String SCHEDULE_HYPERTEXT = "    %T%";
	private static final String DAYS_HYPERTEXT = "    %I[1-999999]% days";

	/**
	 * View column order: the ordinals are compared with view column indexes by checkCellRenderer
	 * and by the double-click handler, so the entries must follow the order in which initUI adds
	 * columns, trailing END column included.
	 */
	private enum Columns {
		PROCEDURE_NAME,
		DISPLAY_NAME,
		READ_ONLY,
		RUN_ON_AUXILIARY,
		BACKGROUND,
		BACKGROUND_USER_EDITABLE,
		SCHEDULE,
		SAVED_TO_PLAYBACK,
		PLAYBACK_SAVE_INTERVAL,
		SAVED_TO_SSR,
		SSR_USER_EDITABLE,
		SSR_SAVE_INTERVAL,
		SSR_RETENTION,
		LUCY_ENABLED,
		LUCY_EDITABLE,
		LUCY_SCHEDULE,
		LUCY_NAME,
		TIMEOUT,
		END
	}
	
	/**
	 * Model column layout; the row array built in loadChildren must list its values in exactly
	 * this order.
	 */
	private enum ModelColumns {
		PROCEDURE,
		BACKGROUND_SCHEDULE,
		MIN_PERSISTENCE_PERIOD,
		LTH_SCHEDULE,
		LTH_RETENTION_DAYS,
		LUCY_SCHEDULE
	}

	/**
	 * Six, used both to size the table model and to check each row array before it is inserted.
	 */
	private final static int NUMBER_OF_COLUMNS_IN_MODEL = ModelColumns.values().length;

	/**
	 * Field indexes inside the JRule hypertext: the value comes first and the unit second.
	 */
	private static int VALUE_POSITION = 0;
	private static int UNIT_POSITION = 1;

	private static int SCHEDULE_POSITION = 0;

	private static final int CHECK_COL_WIDTH = 65;

	private DataModel dataModel = null;
	private WorkArea workArea = null;
	private DMPackage parentPkg = null;
	private Action creator = null;
	private Action deletor = null;
	private String baseTitleText;
	
	/**
	 * Picks the largest unit that divides the duration exactly and returns {value, unit index}.
	 * Example: 7200000 ms gives 7200 s, then 120 min, then 2 h; 2 is not a multiple of 24, so the
	 * result is {2, 2}. 90000 ms gives {90, 0} because 90 is not a multiple of 60, and 1500 ms is
	 * truncated to {1, 0}.
	 */
	private static int[] convertToValueUnit(long milliseconds) {
		// Convert from milliseconds
		int value = (int) (milliseconds / 1000);
		int unit = 0;
	
		// Zero or negative input skips the reduction and stays in seconds.
		if (milliseconds > 0) {
			if ((value % 60) == 0) {
				// x seconds is n minutes
				value = value / 60;
				++unit;

				if ((value % 60) == 0) {
					// x minutes is n hours
					value = value / 60;
					++unit;

					if ((value % 24) == 0) {
						// x hours is n days
						value = value / 24;
						++unit;
					}
				}
			}
		}

		return new int[] { value, unit };
	}

	/**
	 * Creates a panel to display a list of procedures.
	 *
	 * @param wa the work area
	 * @param dm the data model
	 * @param pkg the package whose procedures are listed
	 */
	public ProcedureListPanel(WorkArea wa, DataModel dm, DMPackage pkg) {
		super();

		workArea = wa;
		dataModel = dm;
		parentPkg = pkg;

		//reuse actions
		creator = new ActionFinder.ChildCreateAction(DMProcedure.class, parentPkg);
		// The create action reads its context from these named values; DMObject is the package
		// that will own the new procedure.
		creator.putValue("WorkArea", workArea);
		creator.putValue("DataModel", dataModel);
		creator.putValue("DMObject", parentPkg);

		// The delete action gets its DMObject per row at removal time, in actionPerformed.
		deletor = new ActionFinder.DeleteAction();
		deletor.putValue("WorkArea", workArea);
		deletor.putValue("DataModel", dataModel);

		// The instance fields declared at the bottom of the class, such as the table, buttons and
		// renderers, are initialized before this constructor body runs, so initUI can use them.
		initUI();
	}

	public boolean shouldRequestFocus() {
		return false;
	}

	/**
	 * Sets up the UI elements.
	 */
	private void initUI() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(UIConstants.DEFAULT_PANEL_PADDING);

		//build interface
		JPanel p;

		// The base text is kept so that loadChildren can append the current row count without
		// building the title again.
		baseTitleText = "Procedures contained in the package " + parentPkg.getName() + ":";
		lblTitle = new JLabel(baseTitleText);
		add(SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[] { lblTitle, Box.createHorizontalGlue() }));
		add(Box.createVerticalStrut(5));

		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.add(new JScrollPane(tblProcedures));
		add(p);
		add(Box.createVerticalStrut(5));

		p = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[] { btnAdd, Box.createHorizontalStrut(5), btnEdit,
				Box.createHorizontalStrut(5), btnRemove, Box.createHorizontalStrut(5), btnDump, Box.createHorizontalGlue() });
		// Gives the button row a fixed height of 22 so the BoxLayout leaves the spare vertical
		// space to the table.
		p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
		p.setPreferredSize(p.getMaximumSize());
		add(p);
		add(Box.createVerticalStrut(5));
		
		DefaultTableColumnModel tcm = new DefaultTableColumnModel();
		TableColumn col;

		//Procedure
		col = new TableColumn(ModelColumns.PROCEDURE.ordinal());
		col.setHeaderValue("Procedure");
		col.setPreferredWidth(120);
		col.setCellRenderer(new DMTableCellRenderer());
		col.setResizable(true);
		tcm.addColumn(col);
		
		//Display name
		col = new TableColumn(ModelColumns.PROCEDURE.ordinal());
		col.setHeaderValue("<html><center>Display name</center></html>");
		col.setPreferredWidth(120);
		// The later foreground assignments win. An invalid procedure shows red, otherwise a
		// read-only one shows dark gray even if it has warnings, otherwise warnings show orange,
		// and otherwise the normal or selection color is used.
		col.setCellRenderer(new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (value instanceof DMProcedure) {
					DMProcedure obj = (DMProcedure) value;
					setText(obj.getDisplayName());
					if (isSelected) {
						setForeground(table.getSelectionForeground());
					} else {
						setForeground(table.getForeground());
					}
					if (obj.isReadOnly()) {
						setForeground(Color.darkGray);
					}
					if (obj.hasWarnings(false)) {
						setForeground(Color.orange.darker());
					}
					if (obj.isReadOnly()) {
						setForeground(Color.darkGray);
					}
					if (!obj.isValid()) {
						setForeground(Color.red);
					}
				}
				return this;
			}
		});
		col.setResizable(true);
		tcm.addColumn(col);

		//Read only
		col = new TableColumn(ModelColumns.PROCEDURE.ordinal());
		col.setHeaderValue("<html><center>Read-only</center></html>");
		col.setPreferredWidth(CHECK_COL_WIDTH);
		col.setMaxWidth(CHECK_COL_WIDTH);
		col.setCellRenderer(checkCellRenderer);
		col.setResizable(true);
		tcm.addColumn(col);
		
		col = new TableColumn(ModelColumns.PROCEDURE.ordinal());
		col.setHeaderValue("<html><center>Run on<br>auxiliary</center></html>");
		col.setPreferredWidth(CHECK_COL_WIDTH);
		col.setMaxWidth(CHECK_COL_WIDTH);
		col.setCellRenderer(checkCellRenderer);
		col.setResizable(true);
		tcm.addColumn(col);

		//background
		col = new TableColumn(ModelColumns.PROCEDURE.ordinal());
		col.setHeaderValue("<html><center>Background</center></html>");
		col.setPreferredWidth(CHECK_COL_WIDTH);
		col.setMaxWidth(CHECK_COL_WIDTH);
		col.setCellRenderer(checkCellRenderer);
		col.setResizable(true);
		tcm.addColumn(col);

		col = new TableColumn(ModelColumns.PROCEDURE.ordinal());
		col.setHeaderValue("<html><center>Background<br>Editable</center></html>");
		col.setPreferredWidth(CHECK_COL_WIDTH);
		col.setMaxWidth(CHECK_COL_WIDTH);
		col.setCellRenderer(checkCellRenderer);
		col.setResizable(true);
		tcm.addColumn(col);
		
		// Reads the background schedule from its own model column and stays blank when the
		// procedure has background off.
		col = new TableColumn(ModelColumns.BACKGROUND_SCHEDULE.ordinal());
		col.setHeaderValue("<html><center>Background<br>Schedule</center></html>");
		col.setPreferredWidth(90);
		col.setWidth(90);
		col.setMaxWidth(250);
		col.setCellRenderer(new ScheduleRuleCellRenderer(new CellInformant() {
			@Override
			public boolean isBlank(JTable jTable, int row, int column) {
				// The view row is used directly as a model row; this holds because the table has
				// no sorter or filter.
				DMProcedure procedure = (DMProcedure) tableModel.getValueAt(row, 0);
				return(!procedure.getBackground());
			}
		}));
		col.setResizable(true);
		tcm.addColumn(col);


		// Save locally
		col = new TableColumn(ModelColumns.PROCEDURE.ordinal());
		col.setHeaderValue("<html><center>Save to<br>Playback</center></html>");
		col.setPreferredWidth(CHECK_COL_WIDTH);
		col.setMaxWidth(CHECK_COL_WIDTH);
		col.setCellRenderer(checkCellRenderer);
		col.setResizable(true);
		tcm.addColumn(col);

		// Shows the minimum persistence period stored in the model as milliseconds, converted by
		// convertToValueUnit; the cell is blank unless the procedure saves to playback.
		col = new TableColumn(ModelColumns.MIN_PERSISTENCE_PERIOD.ordinal());
		col.setHeaderValue("<html><center>Minimum<br>save</center></html>");
		col.setPreferredWidth(85);
		col.setWidth(85);
		col.setMaxWidth(85);
		col.setCellRenderer(new MultiUnitRuleCellRenderer(new CellInformant() {
			@Override
			public boolean isBlank(JTable jTable, int row, int column) {
				DMProcedure procedure = (DMProcedure) tableModel.getValueAt(row, 0);
				return(!procedure.isSavedToPlayback());
			}
		}));
		col.setResizable(true);
		tcm.addColumn(col);
		
		// Save to SSR
		col = new TableColumn(ModelColumns.PROCEDURE.ordinal());
		col.setHeaderValue("<html><center>Save to<br>SSR</center></html>");
		col.setPreferredWidth(CHECK_COL_WIDTH - 5);
		col.setMaxWidth(CHECK_COL_WIDTH - 5);
		col.setCellRenderer(checkCellRenderer);
		col.setResizable(true);
		tcm.addColumn(col);
		
		col = new TableColumn(ModelColumns.PROCEDURE.ordinal());
		col.setHeaderValue("<html><center>SSR User<br>Editable</center></html>");
		col.setPreferredWidth(CHECK_COL_WIDTH - 5);
		col.setMaxWidth(CHECK_COL_WIDTH - 5);
		col.setCellRenderer(checkCellRenderer);
		col.setResizable(true);
		tcm.addColumn(col);
		
		// The SSR schedule and retention columns are both blank when getLthEnabled is false.
		col = new TableColumn(ModelColumns.LTH_SCHEDULE.ordinal());
		col.setHeaderValue("<html><center>SSR<br>schedule</center></html>");
		col.setPreferredWidth(90);
		col.setWidth(90);
		col.setMaxWidth(250);
		col.setCellRenderer(new ScheduleRuleCellRenderer(new CellInformant() {
			@Override
			public boolean isBlank(JTable jTable, int row, int column) {
				DMProcedure procedure = (DMProcedure) tableModel.getValueAt(row, 0);
				return(!procedure.getLthEnabled());
			}
		}));
		col.setResizable(true);
		tcm.addColumn(col);
		
		col = new TableColumn(ModelColumns.LTH_RETENTION_DAYS.ordinal());
		col.setHeaderValue("<html><center>SSR retention<br>period</center></html>");
		col.setPreferredWidth(85);
		col.setWidth(85);
		col.setMaxWidth(85);
		// Shows the retention value as a plain day count through the single-field day hypertext.
		col.setCellRenderer(new DayRuleCellRenderer(new CellInformant() {
			@Override
			public boolean isBlank(JTable jTable, int row, int column) {
				DMProcedure procedure = (DMProcedure) tableModel.getValueAt(row, 0);
				return(!procedure.getLthEnabled());
			}
		}));
		col.setResizable(true);
		tcm.addColumn(col);

		// Save to SE
		col = new TableColumn(ModelColumns.PROCEDURE.ordinal());
		col.setHeaderValue("<html><center>SE<br>Enabled</center></html>");
		col.setPreferredWidth(CHECK_COL_WIDTH - 5);
		col.setMaxWidth(CHECK_COL_WIDTH - 5);
		col.setCellRenderer(checkCellRenderer);
		col.setResizable(true);
		tcm.addColumn(col);

		col = new TableColumn(ModelColumns.PROCEDURE.ordinal());
		col.setHeaderValue("<html><center>SE User<br>Editable</center></html>");
		col.setPreferredWidth(CHECK_COL_WIDTH - 5);
		col.setMaxWidth(CHECK_COL_WIDTH - 5);
		col.setCellRenderer(checkCellRenderer);
		col.setResizable(true);
		tcm.addColumn(col);

		col = new TableColumn(ModelColumns.LUCY_SCHEDULE.ordinal());
		col.setHeaderValue("<html><center>SE<br>schedule</center></html>");
		col.setPreferredWidth(90);
		col.setWidth(90);
		col.setMaxWidth(250);
		col.setCellRenderer(new ScheduleRuleCellRenderer(new CellInformant() {
			@Override
			public boolean isBlank(JTable jTable, int row, int column) {
				DMProcedure procedure = (DMProcedure) tableModel.getValueAt(row, 0);
				return(!procedure.isLucyEnabled());
			}
		}));
		col.setResizable(true);
		tcm.addColumn(col);
		
		col = new TableColumn(ModelColumns.PROCEDURE.ordinal());
		col.setHeaderValue("<html><center>SE Name</center></html>");
		col.setPreferredWidth(90);
		col.setWidth(90);
		col.setMaxWidth(250);
		col.setResizable(true);
		tcm.addColumn(col);
		
		// The renderer is attached after addColumn, which still works because col refers to the
		// same TableColumn object the column model holds.
		col.setCellRenderer(new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				// Casts the cell value directly; it works here because the column is bound to
				// model column 0, which holds the procedure.
				setText( ((DMProcedure) value).getLucyCollectionName());
				return this;
			}
		});
		
		col = new TableColumn(ModelColumns.PROCEDURE.ordinal()); // Timeout
		col.setHeaderValue("<html><center>Timeout</center></html>");
		col.setPreferredWidth(90);
		col.setWidth(90);
		col.setMaxWidth(250);
		// The timeout text comes from the procedure's "timeout" property, not from a model column.
		col.setCellRenderer(timeoutCellRenderer);
		col.setResizable(true);
		tcm.addColumn(col);
		
		// Narrow trailing column that renders nothing
		col = new TableColumn(ModelColumns.PROCEDURE.ordinal());
		col.setPreferredWidth(10);
		col.setCellRenderer(new TableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				return null;
			}
		});
		tcm.addColumn(col);

		// Popup option to dump the table contents as CSV
		PopupMenu popup = new PopupMenu("Options");
		MenuItem mnuLogging = new MenuItem("Dump as .csv");
		mnuLogging.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Writing runs on a new thread so the menu action returns at once.
				new Thread(new Runnable() {
					public void run() {
						try {

							FileWriter fw = new FileWriter(new File(AgentLogManager.getLogDir(), "procedures.csv"));

							for (int rowPos = 0; rowPos < tblProcedures.getRowCount(); ++rowPos) {
								for (int colPos = 0; colPos < tblProcedures.getColumnCount(); ++colPos) {
									// Writes the toString of each model value in view order;
									// columns bound to model column 0 all write the procedure
									// object. Each line ends with a trailing comma before CRLF.
									fw.write(tblProcedures.getValueAt(rowPos, colPos).toString() + ",");
								}
								fw.write("\r\n");
							}
							fw.close();
						} catch (IOException ex) {
						}
					}
				}).start();
			}
		});
		popup.add(mnuLogging);
		tblProcedures.add(popup);

		// Column auto-creation is turned off before setModel; otherwise setting the model would
		// rebuild the columns from the model and discard the custom column model.
		tblProcedures.setColumnModel(tcm);
		tblProcedures.setAutoCreateColumnsFromModel(false);

		tblProcedures.setCellSelectionEnabled(false);
		tblProcedures.setColumnSelectionAllowed(false);
		tblProcedures.setRowSelectionAllowed(true);

		((JComponent) tblProcedures.getTableHeader().getDefaultRenderer()).setPreferredSize(new Dimension(0, 36));
		// The renderers and the double-click check read view indexes against the Columns order.
		tblProcedures.getTableHeader().setReorderingAllowed(false);

		tblProcedures.setModel(tableModel);
		tblProcedures.getSelectionModel().addListSelectionListener(this);

		// Adding procedures is allowed only in a writable package; Edit and Remove wait for a
		// selection.
		btnAdd.setEnabled(!parentPkg.isReadOnly());
		btnEdit.setEnabled(false);
		btnRemove.setEnabled(false);
		btnDump.setEnabled(true);
		
		btnAdd.addActionListener(this);
		btnEdit.addActionListener(this);
		btnRemove.addActionListener(this);
		btnDump.addActionListener(this);

		//add double click edit
		tblProcedures.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Both coordinates come from the same point, so row and col name the clicked cell;
				// row is -1 for clicks below the last row.
				int row = tblProcedures.rowAtPoint(new Point(e.getX(), e.getY()));
				int col = tblProcedures.columnAtPoint(new Point(e.getX(), e.getY()));

				if (row < 0) {
					return;
				}

				// Selecting the clicked row fires valueChanged, which updates Edit and Remove
				// before the double-click check.
				tblProcedures.setRowSelectionInterval(row, row);

				if (tblProcedures.getSelectedRowCount() <= 0) {
					return;
				}

				// Only a double click on the procedure name column opens the editor, through the
				// same path as the Edit button.
				if (e.getClickCount() == 2 && col == Columns.PROCEDURE_NAME.ordinal()) {
					btnEdit.doClick();
				}
			}

			public void mousePressed(MouseEvent e) {
			}

			public void mouseReleased(MouseEvent e) {
			}
		});
	}

	/**
	 * Loads the procedures into the table.
	 */
	public void loadChildren() {
		// Clears all rows so that repeated calls rebuild the list without duplicates.
		tableModel.setRowCount(0);

		for (DMProcedure procedure : parentPkg.getProcedures()) {

			ScheduleConfiguration backgroundSchedule = procedure.getBackgroundSchedule();
			// The period is narrowed to int because the minimum-save renderer accepts only Integer
			// values.
			Integer minPersistencePeriod = (int)procedure.getMinimumPersistencePeriod();
			ScheduleConfiguration lthSchedule = procedure.getSSRSchedule();
			Integer lthRetentionDays = procedure.getLthRetentionDays();
			ScheduleConfiguration lucySchedule = procedure.getLucySchedule();

			Object[] row = new Object[] { procedure,
					backgroundSchedule,
					minPersistencePeriod,
					lthSchedule,
					lthRetentionDays,
					lucySchedule };

			// Guards against the row array drifting out of step with ModelColumns.
			if (row.length != NUMBER_OF_COLUMNS_IN_MODEL) {
				throw new IllegalStateException("Must put data for " + NUMBER_OF_COLUMNS_IN_MODEL + "values into each row in the model");
			}

			// Sort the procedures by their short text
			boolean added = false;
			// Insertion sort: the new row goes before the first row whose short text is greater,
			// ignoring case. Equal texts keep their arrival order. Example: with alpha and gamma
			// already listed, Beta compares greater than alpha and less than gamma, so it is
			// inserted at index 1.
			for (int i = 0; i < tableModel.getRowCount(); ++i) {
				DMProcedure comp = (DMProcedure) tableModel.getValueAt(i, 0);
				if (String.CASE_INSENSITIVE_ORDER.compare(procedure.getShortText(), comp.getShortText()) < 0) {
					added = true;
					tableModel.insertRow(i, row);
					break;
				}
			}

			// No existing row sorts after the procedure, including when the table is empty, so it
			// is appended at the end.
			if (!added) {
				tableModel.addRow(row);
			}
		}
		// The title shows the number of procedures listed, for example ": 3".
		lblTitle.setText(baseTitleText + " " + tableModel.getRowCount());
	}

	/**
	 * Runs on every selection change, including the one made by a mouse click.
	 */
	public void valueChanged(ListSelectionEvent e) {
		int[] selIds = tblProcedures.getSelectedRows();

		// Editing opens a single property sheet, so it needs exactly one selected row.
		btnEdit.setEnabled(selIds != null && selIds.length == 1);

		boolean readOnly = false;

		if (selIds != null && selIds.length > 0) {
			for (int i = 0; i < selIds.length; ++i) {
				// One read-only procedure in the selection is enough to disable Remove for the
				// whole selection.
				readOnly = readOnly || ((DMObject) tblProcedures.getValueAt(selIds[i], 0)).isReadOnly();
			}
		}

		btnRemove.setEnabled(selIds != null && selIds.length > 0 && !readOnly);
	}

	/**
	 * Handles the four buttons, identified by the event source.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == btnAdd) {
			// The create action already holds the package, work area and data model set up in the
			// constructor.
			creator.actionPerformed(null);

		} else if (e.getSource() == btnEdit) {
			if (tblProcedures.getSelectedRowCount() != 1) {
				return;
			}
			// Column 0 holds the DMProcedure for the row; view and model rows coincide since
			// nothing sorts the table.
			DMObject selection = (DMObject) tblProcedures.getValueAt(tblProcedures.getSelectedRow(), 0);
			PropertySheetFactory.showPropertySheet(workArea, dataModel, selection);

		} else if (e.getSource() == btnRemove) {
			if (tblProcedures.getSelectedRowCount() <= 0) {
				return;
			}

			int[] selection = tblProcedures.getSelectedRows();

			// getSelectedRows returns ascending indexes, so rows are removed from the last one
			// back. Removing row 5 before row 2 keeps index 2 valid, while the reverse order would
			// shift row 5 to 4.
			for (int i = selection.length - 1; i >= 0; --i) {
				Object selValue = tblProcedures.getValueAt(selection[i], 0);
				// The delete action is reused, so its target object is replaced before each call.
				deletor.putValue("DMObject", selValue);
				deletor.actionPerformed(null);
				tableModel.removeRow(selection[i]);
			}

			// Dump the procedures as CSV into the log directory
		} else if (e.getSource() == btnDump) {
			try {

				// FileWriter without the append flag replaces any earlier procedures.csv in the
				// log directory.
				FileWriter fw = new FileWriter(new File(AgentLogManager.getLogDir(), "procedures.csv"));

				fw.write("Procedure Name");
				fw.write(",");
				fw.write("Display Name");
				fw.write(",");
				fw.write("Background");
				fw.write(",");
				fw.write("Background Editable");
				fw.write(",");
				fw.write("Background Schedule");
				fw.write(",");
				fw.write("Save To Playback");
				fw.write(",");
				fw.write("Save No More Often Than");
				fw.write(",");
				fw.write("Save To SSR");
				fw.write(",");
				fw.write("SSR User Editable");
				fw.write(",");
				fw.write("SSR Schedule");
				fw.write(",");
				fw.write("SSR Retention Period");
				fw.write(",");
				fw.write("Read Only");
				fw.write(",");
				fw.write("Has arguments");
				fw.write(",");
				fw.write("Has procedures");
				fw.write(",");
				fw.write("Run on auxiliary");
				fw.write(",");
				fw.write("\r\n");


				// Loops over model rows but reads through the table, which is equivalent while no
				// sorter is set.
				for (int rowPos = 0; rowPos < tblProcedures.getModel().getRowCount(); ++rowPos) {
					DMProcedure proc = (DMProcedure) tblProcedures.getValueAt(rowPos, 0);
					fw.write(proc.getName()); 
					fw.write(",");
					fw.write(proc.getDisplayName()); 
					fw.write(",");
					fw.write(new Boolean(proc.getBackground()).toString());
					fw.write(",");
					fw.write(new Boolean(proc.getBackgroundEditable()).toString());
					fw.write(",");
					// An empty schedule field is written when background is off, and the comma
					// after it keeps the fields in place.
					if (proc.getBackground()) {
						fw.write(proc.getBackgroundSchedule().toString());
					}
					fw.write(",");
					fw.write(new Boolean(proc.isSavedToPlayback()).toString());
					fw.write(",");
					fw.write(new Long(proc.getMinimumPersistencePeriod()).toString());
					fw.write(",");
					fw.write(new Boolean(proc.getLthEnabled()).toString());
					fw.write(",");
					fw.write(new Boolean(proc.getLthEditable()).toString());
					fw.write(",");
					// When SSR is off, the two schedule and retention fields are written empty as
					// ",," so that later fields stay in their header positions.
					if (proc.getLthEnabled()) {
						fw.write(proc.getSSRSchedule().toString());
						fw.write(",");
						fw.write(new Integer(proc.getLthRetentionDays()).toString());
						fw.write(",");
					} else {
						fw.write(",,");
					}
					fw.write(new Boolean(proc.isReadOnly()).toString());
					fw.write(",");
					// Fills the Has arguments column; the Has procedures column after it is filled
					// from getDependentRules.
					fw.write(new Boolean(proc.getArguments().size() > 0).toString());
					fw.write(",");
					fw.write(new Boolean(proc.getDependentRules().size() > 0).toString());
					fw.write(",");
					fw.write(new Boolean(proc.isUsingAuxiliaryConnection()).toString());
					fw.write(",");
					fw.write("\r\n");

				}
				fw.close();
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * One JLabel is shared by every check cell; JTable paints the returned component and then
	 * reuses it, so each call must reset the background and icon.
	 */
	private final TableCellRenderer checkCellRenderer = new TableCellRenderer() {
		protected JLabel tick = new JLabel();

		{
			tick.setVerticalAlignment(SwingConstants.CENTER);
			tick.setHorizontalAlignment(SwingConstants.CENTER);
			tick.setOpaque(true);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if (isSelected) {
				tick.setBackground(table.getSelectionBackground());
			} else {
				tick.setBackground(table.getBackground());
			}

			if (value instanceof DMProcedure) {
				boolean ticked = false;
				// Maps the view column index to Columns; this relies on header reordering being
				// disabled and on the columns being added in enum order.
				switch(Columns.values()[column]) {
				case BACKGROUND:
					ticked = ((DMProcedure) value).getBackground();
					break;
				case READ_ONLY:
					// The Read-only column shows getProtected, while the Display name colour and
					// the Remove button use isReadOnly.
					ticked = ((DMProcedure) value).getProtected();
					break;
				case RUN_ON_AUXILIARY:
					ticked = ((DMProcedure) value).isUsingAuxiliaryConnection();
					break;
				case BACKGROUND_USER_EDITABLE:
					ticked = ((DMProcedure) value).getBackgroundEditable();
					break;
				case SAVED_TO_PLAYBACK:
					ticked = ((DMProcedure) value).isSavedToPlayback();
					break;
				case SAVED_TO_SSR:
					ticked = ((DMProcedure) value).getLthEnabled();
					break;
				case SSR_USER_EDITABLE:
					ticked = ((DMProcedure) value).getLthEditable();
					break;
				case LUCY_ENABLED:
					ticked = ((DMProcedure) value).isLucyEnabled();
					break;
				case LUCY_EDITABLE:
					ticked = ((DMProcedure) value).isLucyEditable();
					break;
				}
				
				// Any procedure value gets either a tick or a cross; non-procedure values leave
				// the icon from the previous cell in place.
				if (ticked) {
					tick.setIcon(ImageFinder.getImage("tick_18.gif"));
				} else {
					tick.setIcon(ImageFinder.getImage("crossed_18.gif"));
				}		
			}
			return tick;
		}
	};

	/**
	 * Shows a procedure's timeout property in normalized form, or nothing when the property is
	 * absent.
	 */
	private final TableCellRenderer timeoutCellRenderer =  new TableCellRenderer() {
		private JLabel textField = new JLabel();

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if (isSelected) {
				textField.setBackground(table.getSelectionBackground());
			} else {
				textField.setBackground(table.getBackground());
			}

			if(value instanceof DMProcedure) {

				DMProcedure procedure = (DMProcedure)value;
				DMProperty property = procedure.getProperty("timeout");

				if(property == null) {
					textField.setText("");
				}
				else {
					String timeoutText = property.getValue();
					try {
						// Parsing and then formatting again gives one display format for any
						// accepted input, and input that fails to parse is shown with an error
						// prefix.
						textField.setText(TimeUtils.toPrettyDuration(TimeUtils.fromPrettyDuration(timeoutText),true));
					} catch (ADKException exception) {
						textField.setText("Invalid timeout value : " +timeoutText );
					}
				}
			}

			return textField;
		}

	};

	/**
	 * Each schedule, duration or day column supplies its own rule for when its cell is blank,
	 * usually because the feature that uses the value is off.
	 */
	private interface CellInformant {
		/**
		 * Test if the cell should be blank.
		 * @param jTable the table to be checked
		 * @param row row of the cell to be checked
		 * @param column column of the cell to be checked
		 * @return true if cell should be blank, false otherwise.
		 */
		public boolean isBlank(JTable jTable, int row, int column);
	}

	// Inner class to render a multi-unit time
	private final class MultiUnitRuleCellRenderer implements TableCellRenderer {
		/**
		 * A single panel and rule are shared across cells, and blankPanel is returned whenever the
		 * informant reports the feature as off.
		 */
		private JPanel rulePanel;
		private JPanel blankPanel;
		private JRule rule;
		private final CellInformant cellInformant;

		public MultiUnitRuleCellRenderer(CellInformant pCellInformant) {
			rulePanel = new JPanel();
			blankPanel = new JPanel();
			rule = new JRule();
			cellInformant = pCellInformant;
			rule.setHyperRule(VALUE_UNIT_HYPERTEXT);
			rulePanel.setLayout(new BoxLayout(rulePanel, BoxLayout.X_AXIS));
			rulePanel.add(rule);
			rulePanel.setOpaque(true);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// The blank check comes first, so a disabled feature hides its value even when the
			// model holds one.
			if (cellInformant.isBlank(table, row, column)) {
				blankPanel.setBackground(table.getBackground());
				return (blankPanel);
			}

			rule.setSelected(isSelected);

			if (isSelected) {
				rulePanel.setBackground(table.getSelectionBackground());
				rule.setForeground(table.getSelectionForeground());
			} else {
				rulePanel.setBackground(table.getBackground());
				rule.setForeground(table.getForeground());
			}

			if (value instanceof Integer) {
				rule.setVisible(true);

				// Convert from milliseconds
				int[] valueUnit = convertToValueUnit(((Integer)value).intValue());
				rule.setValue(VALUE_POSITION, valueUnit[0]);
				rule.setValue(UNIT_POSITION, valueUnit[1]);
			} else {
				rule.setVisible(false);
			}

			return rulePanel;
		}
	}

	// Inner class to render a schedule
	private final class ScheduleRuleCellRenderer implements TableCellRenderer {
		private JPanel rulePanel;
		private JPanel blankPanel;
		private JRule rule;
		private final CellInformant cellInformant;

		/**
		 * Shows a ScheduleConfiguration in a one-field schedule rule.
		 */
		public ScheduleRuleCellRenderer(CellInformant pCellInformant) {
			rulePanel = new JPanel();
			blankPanel = new JPanel();
			rule = new JRule();
			cellInformant = pCellInformant;
			rule.setHyperRule(SCHEDULE_HYPERTEXT);
			rulePanel.setLayout(new BoxLayout(rulePanel, BoxLayout.X_AXIS));
			rulePanel.add(rule);
			rulePanel.setOpaque(true);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if (cellInformant.isBlank(table, row, column)) {
				blankPanel.setBackground(table.getBackground());
				return (blankPanel);
			}

			rule.setSelected(isSelected);

			if (isSelected) {
				rulePanel.setBackground(table.getSelectionBackground());
				rule.setForeground(table.getSelectionForeground());
			} else {
				rulePanel.setBackground(table.getBackground());
				rule.setForeground(table.getForeground());
			}

			// A null schedule from the model hides the rule instead of showing stale data from a
			// previous cell.
			if (value instanceof ScheduleConfiguration) {
				rule.setVisible(true);

				rule.setValue(SCHEDULE_POSITION, value);
			} else {
				rule.setVisible(false);
			}

			return rulePanel;
		}
	}

	// Inner class to render a simple day selector
	private final class DayRuleCellRenderer implements TableCellRenderer {
		private JPanel rulePanel;
		private JPanel blankPanel;
		private JRule rule;
		private final CellInformant cellInformant;

		/**
		 * Shows an integer count in the one-field day rule used for the SSR retention column.
		 */
		public DayRuleCellRenderer(CellInformant pCellInformant) {
			rulePanel = new JPanel();
			blankPanel = new JPanel();
			rule = new JRule();
			cellInformant = pCellInformant;
			rule.setHyperRule(DAYS_HYPERTEXT);
			rulePanel.setLayout(new BoxLayout(rulePanel, BoxLayout.X_AXIS));
			rulePanel.add(rule);
			rulePanel.setOpaque(true);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if (cellInformant.isBlank(table, row, column)) {
				blankPanel.setBackground(table.getBackground());
				return (blankPanel);
			}

			rule.setSelected(isSelected);

			if (isSelected) {
				rulePanel.setBackground(table.getSelectionBackground());
				rule.setForeground(table.getSelectionForeground());
			} else {
				rulePanel.setBackground(table.getBackground());
				rule.setForeground(table.getForeground());
			}

			// A null retention value hides the rule instead of showing a leftover value.
			if (value instanceof Integer) {
				rule.setVisible(true);
				rule.setValue(0, value); // Only one field in a day hypertext so access directly
			} else {
				rule.setVisible(false);
			}

			return rulePanel;
		}
	}

	/**
	 * The model is read-only; all changes go through the add, edit and remove actions and
	 * loadChildren.
	 */
	private final DefaultTableModel tableModel = new DefaultTableModel(0, ProcedureListPanel.NUMBER_OF_COLUMNS_IN_MODEL) {
		public boolean isCellEditable(int row, int col) {
			return false;
		}
	};

	/**
	 * Declared after the renderers but still initialized before the constructor body, as are all
	 * field initializers.
	 */
	private final JTable tblProcedures = new JTable();
	private final JButton btnAdd = new JButton("Add");
	private final JButton btnRemove = new JButton("Remove");
	private final JButton btnEdit = new JButton("Edit");
	private final JButton btnDump = new JButton("Dump To File");
	/**
	 * Not final because initUI creates it, and loadChildren updates its text with the row count.
	 */
	private JLabel lblTitle;

}
