package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.aardvark.ConnectManager;
import com.raldaro.adk.aardvark.GlobalSettings;
import com.raldaro.adk.aardvark.datamodel.DMMonitoredEntity;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMPackage;
import com.raldaro.adk.aardvark.datamodel.DMProcedure;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.editors.EditTable;
import com.raldaro.adk.aardvark.ui.editors.NumericDocument;
import com.raldaro.adk.aardvark.ui.editors.PSQuery;
import com.raldaro.adk.aardvark.ui.help.HelpEnabledControl;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.BorderLessScrollPane;
import com.raldaro.adk.aardvark.ui.swing.DMListCellRenderer;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.aardvark.ui.swing.ResultTable;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.aardvark.ui.swing.UIConstants;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageListener;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.constants.GeneralConstants;
import com.raldaro.adk.util.Strings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.jdom.Element;

/**
 * The panel control which implements interactive procedure execution.
 */
public class ProcedureExecutionPanel extends WorkAreaPanel
		implements ActionListener, ListSelectionListener, MessageListener, WorkArea.ClosureListener, WorkArea.ClosureVetoable, HelpEnabledControl {
	private final DataModel dataModel;

	private final WorkArea workArea;
	/**
	 * Holds the request last built by sendExecuteRequest; it is replaced on every execution.
	 */
	private Element eltProcRequest;
	private final StringBuffer messageLog = new StringBuffer(1024); // Buffer
																	// as we
																	// progress
																	// (real
																	// string
																	// when we
																	// have a
																	// dataset)
	private boolean gotDataSet = false;

	/**
	 * Creates a <code>ProcedureExecutionPanel</code>.
	 *
	 * @param dm
	 *            The <code>DataModel</code> model.
	 * @param wa
	 *            The work area hosting the panel.
	 */
	public ProcedureExecutionPanel(DataModel dm, WorkArea wa) {
		dataModel = dm;
		workArea = wa;
		initUI();
	}

	@Override
	public List<Action> getPanelActions() {
		return Collections.singletonList(refreshAction);
	}

	@Override
	public String getHelpContextID() {
		// Index 1 is the results tab, because initUI adds the request tab first and the results
		// tab second.
		switch (tab.getSelectedIndex()) {
		case 1:
			return "ProcedureExecutionPanel.Results";
		default:
			return "ProcedureExecutionPanel";
		}
	}

	public void loadProcedure(DMProcedure proc, DMMonitoredEntity cust) {
		// Pick the package...
		DMPackage pkg = (DMPackage) dataModel.findParent(proc);
		// Selecting the package fires actionPerformed, which rebuilds the procedure list. It must
		// run before the procedure is selected, or the procedure would not be found in the list.
		cmbPackage.setSelectedItem(pkg);

		// Select the procedure...
		lstProcedures.setSelectedValue(proc, true);

		// Select the monitored entity...
		cmbMonitoredEntity.setSelectedItem(cust);

		// Reset the timeout...
		txtTimeout.setText("300");

		// If the procedure has required arguments then this is a template
		// request so
		// do not submit it - otherwise submit away...
		if (proc.hasRequiredArguments()) {
			// Procedures with required arguments are not sent. The user is taken to the request
			// tab to fill in the arguments and must execute the procedure manually.
			Dialogs.showInfoDialog(workArea.getDialogParent(), "This procedure has required arguments that must be specified before execution.",
					"Arguments Required");
			tab.setSelectedIndex(0);
		} else
			sendExecuteRequest();
	}

	/**
	 * Initialise the panel.
	 */
	public void init() {
		// The listener is registered only if a connection exists at this moment; dialogClosed
		// undoes both registrations made here.
		if (ConnectManager.getConnection() != null)
			ConnectManager.getConnection().addMessageListener(this);
		// Add us to the closure vetoable listeners.
		workArea.addClosureListener(this);
	}

	/**
	 * Always allows the panel to close.
	 *
	 * @return <code>true</code> to allow closure.
	 */
	public boolean canClose() {
		return true;
	}

	/**
	 * Handles the dialog being closed on a frame.
	 *
	 * @param main
	 *            The container of the main panel.
	 */
	public void dialogClosed(JPanel main) {
		workArea.removeClosureListener(this);
		if (ConnectManager.getConnection() != null)
			ConnectManager.getConnection().removeMessageListener(this);
	}

	/**
	 * Initialise the UI.
	 */
	private void initUI() {
		setLayout(new java.awt.BorderLayout());
		add(tab);

		tab.add(createRequestPanel(), "Procedure Request Details");
		tab.add(createResultsPanel(), "Execution Results");
		// sendExecuteRequest enables the results tab and switches to it, so results stay hidden
		// until something has been executed.
		tab.setEnabledAt(1, false); // Enabled on first submit...
	}

	private JTabbedPane tab = new JTabbedPane();

	// Request panel information.
	private JComboBox<DMPackage> cmbPackage = new JComboBox<>();
	private JComboBox<DMMonitoredEntity> cmbMonitoredEntity = new JComboBox<>();
	private JList<DMProcedure> lstProcedures = new JList<>();
	private ProcedureArgumentsEditor argEditor;

	private PropsEditor propsEditor = new PropsEditor();
	private JButton btnExecute = new JButton("Execute procedure", ImageFinder.getImage("adk-icn-execute.gif"));
	private JTextField txtTimeout = new JTextField(new NumericDocument(), "300", 6);
	private JCheckBox chkTranspose = new JCheckBox("Transpose");

	// Result panel information.
	private JList<ResultEntry> lstResults = new JList<>();
	private ResultTable tblData = new ResultTable();
	private JTextArea txtDebugLog = new JTextArea();
	private ProcedureExitLabel exitLabel = new ProcedureExitLabel();

	/**
	 * Sequence numbers of the outstanding request. Only replies carrying one of these ids are
	 * processed, and the set is cleared on each new execution, so it holds at most one id.
	 */
	private final Set<Integer> sequenceIds = new HashSet<>();

	// Table popup menu.
	private JPopupMenu popupMenu;
	private JMenuItem exportItem;
	private JMenuItem viewItem;
	/**
	 * Row and column under the pointer at the last mouse release or popup-trigger press on the
	 * table, read by viewCell. Either is -1 when that event was outside any cell.
	 */
	private int eventRow;
	private int eventCol;

	/**
	 * Creates the request section of the panel.
	 *
	 * @return The panel.
	 */
	private JComponent createRequestPanel() {
		JPanel pane = new JPanel();
		pane.setBorder(UIConstants.DEFAULT_PANEL_PADDING);

		// Layout component.
		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));

		// Package (and standard padding).
		JLabel lbl = new JLabel("Package:");
		lbl.setPreferredSize(new Dimension(100, lbl.getPreferredSize().height));
		JPanel p = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[] { lbl, cmbPackage, Box.createHorizontalGlue() });

		// Create list of packages
		DefaultComboBoxModel<DMPackage> model = new DefaultComboBoxModel<>();
		for (DMPackage pkg : dataModel.getAgent().getPackages()) {
			// Insert sorted to keep track of order of list.
			SwingUtils.insertSorted(model, pkg);
		}
		cmbPackage.setModel(model);
		cmbPackage.setRenderer(new DMListCellRenderer());
		cmbPackage.setPreferredSize(UIConstants.DEFAULT_COMBO_BOX_SIZE);
		cmbPackage.setMaximumSize(UIConstants.DEFAULT_COMBO_BOX_SIZE);
		cmbPackage.addActionListener(this);

		pane.add(p);
		pane.add(Box.createVerticalStrut(5));

		// Monitored entity.
		lbl = new JLabel("Monitored entity:");
		lbl.setPreferredSize(new Dimension(100, lbl.getPreferredSize().height));
		p = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[] { lbl, cmbMonitoredEntity, Box.createHorizontalGlue() });

		// Create list of monitored entities
		DefaultComboBoxModel<DMMonitoredEntity> meModel = new DefaultComboBoxModel<>();
		for (DMMonitoredEntity me : dataModel.getAgent().getMonitoredEntities()) {
			// Insert sorted to keep track of order of list.
			SwingUtils.insertSorted(meModel, me);
		}
		cmbMonitoredEntity.setModel(meModel);
		cmbMonitoredEntity.setRenderer(new DMListCellRenderer());
		cmbMonitoredEntity.setPreferredSize(UIConstants.DEFAULT_COMBO_BOX_SIZE);
		cmbMonitoredEntity.setMaximumSize(UIConstants.DEFAULT_COMBO_BOX_SIZE);

		pane.add(p);
		pane.add(Box.createVerticalStrut(4));

		pane.add(SwingUtils.makeHorizontalSeparator());
		pane.add(Box.createVerticalStrut(3));

		// Procedure selection list.
		lstProcedures.setVisibleRowCount(5);
		JScrollPane scroll = new JScrollPane(lstProcedures);

		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.add(new JLabel("Procedure to execute:"));
		p.add(Box.createHorizontalStrut(10));
		p.add(Box.createHorizontalGlue());
		p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));

		lstProcedures.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lstProcedures.addListSelectionListener(this);
		lstProcedures.setCellRenderer(new DMListCellRenderer());

		pane.add(p);
		// The package selection that follows fires actionPerformed and fills the procedure list.
		// The agent must have at least one package, because setSelectedIndex(0) on an empty combo
		// box model throws IllegalArgumentException. No procedure is selected at that point, so
		// valueChanged does not reach argEditor, which is not yet created.
		pane.add(scroll);

		// Populate things (select package 0).
		cmbPackage.setSelectedIndex(0);

		p = new JPanel();

		// Timeout.
		lbl = new JLabel("Idle time-out:");
		lbl.setPreferredSize(new Dimension(100, lbl.getPreferredSize().height));

		p = SwingUtils.makePanel(BoxLayout.X_AXIS,
				new Component[] { lbl, Box.createHorizontalStrut(10), txtTimeout, Box.createHorizontalStrut(5), new JLabel("seconds"), Box.createHorizontalGlue() });
		txtTimeout.setMaximumSize(new Dimension(200, 22));
		p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));

		pane.add(Box.createVerticalStrut(5));
		pane.add(p);

		pane.add(Box.createVerticalStrut(4));

		pane.add(SwingUtils.makeHorizontalSeparator());
		pane.add(Box.createVerticalStrut(3));

		// Procedure argument editor.
		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.add(new JLabel("Procedure arguments:"));
		p.add(Box.createHorizontalGlue());

		pane.add(p);

		argEditor = new ProcedureArgumentsEditor();

		pane.add(argEditor);

		pane.add(Box.createVerticalStrut(5));

		// Property editor.
		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.add(new JLabel("Supplementary request properties:"));
		p.add(Box.createHorizontalGlue());

		pane.add(p);

		pane.add(propsEditor);

		pane.add(Box.createVerticalStrut(4));

		pane.add(SwingUtils.makeHorizontalSeparator());
		pane.add(Box.createVerticalStrut(6));

		// Execute button.
		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.add(btnExecute);
		p.add(Box.createHorizontalGlue());

		btnExecute.addActionListener(this);
		btnExecute.setMnemonic('x');

		pane.add(p);
		return new BorderLessScrollPane(pane);
	}

	/**
	 * Creates the results section of the panel.
	 *
	 * @return The panel.
	 */
	private JComponent createResultsPanel() {
		JPanel listPanel = new JPanel();
		listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
		listPanel.setBorder(UIConstants.DEFAULT_PANEL_PADDING);

		// Results list panel.
		JPanel p = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[] { new JLabel("Received NEW results:"), Box.createHorizontalGlue() });
		p.setMaximumSize(UIConstants.MAXIMUM_SLIM_SIZE);
		listPanel.add(p);
		listPanel.add(Box.createVerticalStrut(5));
		listPanel.add(new JScrollPane(lstResults));

		lstResults.setModel(new DefaultListModel<ResultEntry>());
		lstResults.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lstResults.addListSelectionListener(this);

		// Data table panel.
		JPanel dataPanel = new JPanel();
		dataPanel.setLayout(new BoxLayout(dataPanel, BoxLayout.Y_AXIS));
		dataPanel.setBorder(UIConstants.DEFAULT_PANEL_PADDING);
		chkTranspose.setSelected(ResultTable.isTransposed());
		chkTranspose.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The choice is saved in GlobalSettings, and ResultTable.isTransposed supplies the
				// initial state of the check box.
				GlobalSettings.setValue("TransposeResultOutput", Boolean.toString(chkTranspose.isSelected()));
				tblData.transposeTable(chkTranspose.isSelected());
			}
		});
		p = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[] { exitLabel, Box.createHorizontalGlue(), chkTranspose });
		p.setMaximumSize(UIConstants.MAXIMUM_SLIM_SIZE);
		dataPanel.add(p);
		dataPanel.add(Box.createVerticalStrut(5));
		dataPanel.add(new JScrollPane(tblData));

		dataPanel.add(Box.createVerticalStrut(10));

		tblData.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		tblData.setDefaultRenderer(Object.class, new NullDataTableCellRenderer());

		// Split between table and lists...
		JSplitPane splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, listPanel, dataPanel);
		// The divider starts near the top, so the data table gets most of the space.
		splitter.setDividerLocation(30);

		JPanel resultsPanel = new JPanel();
		resultsPanel.setLayout(new BoxLayout(resultsPanel, BoxLayout.Y_AXIS));
		resultsPanel.add(splitter);

		// Create the table popup menu.
		popupMenu = new JPopupMenu();

		exportItem = new JMenuItem("Export as CSV file");
		exportItem.addActionListener(this);
		exportItem.setMnemonic('e');
		popupMenu.add(exportItem);
		viewItem = new JMenuItem("View cell contents");
		viewItem.addActionListener(this);
		viewItem.setMnemonic('v');
		popupMenu.add(viewItem);

		tblData.addMouseListener(new MouseAdapter() {
			// Some platforms report the popup trigger on press rather than release.
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger())
					mouseReleased(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				eventRow = tblData.rowAtPoint(e.getPoint());
				eventCol = tblData.columnAtPoint(e.getPoint());

				// A right-click with no selection first selects the row under the pointer, so the
				// popup can appear. If the pointer is outside every row, rowAtPoint returns -1,
				// setSelectionInterval(-1, -1) changes nothing, and no popup is shown.
				if (tblData.getSelectionModel().isSelectionEmpty()) {
					int eventRow = tblData.rowAtPoint(e.getPoint());
					tblData.getSelectionModel().setSelectionInterval(eventRow, eventRow);
				}

				if (e.isPopupTrigger() && tblData.getSelectedRow() >= 0)
					popupMenu.show(tblData, e.getX(), e.getY());
			}
		});
		return resultsPanel;
	}

	/**
	 * Handle actions.
	 *
	 * @param e
	 *            The action event.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Rebuilds the procedure list sorted by name with an insertion sort. Each procedure goes
		// before the first entry whose name compares greater. For example, adding "b" to [a, c]
		// gives [a, b, c].
		if (e.getSource() == cmbPackage) {
			// Recreate the list of procedures.
			DefaultListModel<DMProcedure> model = new DefaultListModel<>();
			DMPackage pkg = (DMPackage) cmbPackage.getSelectedItem();
			for (DMProcedure proc : pkg.getProcedures()) {
				boolean found = false;
				// The comparison is strict and case-sensitive, so a procedure with the same name
				// as an existing entry is placed after it. Upper-case names sort before lower-case
				// ones.
				for (int i = 0; i < model.getSize() && !found; i++)
					if (proc.getName().compareTo(model.get(i).getName()) < 0) {
						model.add(i, proc);
						found = true;
					}

				// Add at end in case the given procedure is the largest...
				if (!found)
					model.addElement(proc);
			}
			lstProcedures.setModel(model);
		} else if (e.getSource() == btnExecute) {
			// Ensure we have latest argument and property values.
			argEditor.finish();
			propsEditor.finish();

			// Validate that everything is selected and enabled.
			if (cmbPackage.getSelectedItem() == null) {
				Dialogs.showErrorDialog(this, "Package must be selected", "Validation error");
				return;
			}
			if (lstProcedures.getSelectedValue() == null) {
				Dialogs.showErrorDialog(this, "Procedure must be selected", "Validation error");
				return;
			}
			if (cmbMonitoredEntity.getSelectedItem() == null) {
				Dialogs.showErrorDialog(this, "Monitored entity must be selected", "Validation error");
				return;
			}
			sendExecuteRequest();
		} else if (e.getSource() == exportItem)
			exportCells();
		else if (e.getSource() == viewItem)
			viewCell();
	}

	private void viewCell() {
		// Nothing happens when the last release was outside the cells.
		if (eventRow >= 0 && eventCol >= 0) {
			Object value = tblData.getValueAt(eventRow, eventCol);
			String valueAsString = "";
			// A null cell is shown as "<null>" and EMPTY_CELL as an empty string; exportCells uses
			// the same mapping.
			if (value == null) {
				valueAsString = "<null>";
			} else if (value == NullDataTableCellRenderer.EMPTY_CELL) {
				valueAsString = "";
			} else {
				valueAsString = value.toString();
			}

			JTextArea textArea = new JTextArea(valueAsString);
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			textArea.setEditable(false);
			textArea.setFont(UIConstants.MONOSPACED_FONT);
			textArea.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
			JScrollPane scrollPane = new JScrollPane(textArea);
			scrollPane.setMinimumSize(new Dimension(450, 30));
			scrollPane.setPreferredSize(new Dimension(450, Integer.MAX_VALUE));
			JDialog dialog = new JDialog(workArea.getDialogParent(), "Value @ " + eventRow + ", " + eventCol, true);
			dialog.getContentPane().setLayout(new BorderLayout());
			dialog.getContentPane().add(scrollPane);
			JButton btnClose = new JButton("Close");
			btnClose.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dialog.setVisible(false);
					dialog.dispose();
				}
			});
			dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			SwingUtils.mapEscToDispose(dialog);
			dialog.getContentPane().add(SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[] { Box.createHorizontalGlue(), btnClose }), BorderLayout.SOUTH);
			SwingUtils.sizeAndCentreDialog(dialog, 80.0);
			dialog.setVisible(true);
		}
	}

	private void exportCells() {

		// Answering No to the overwrite prompt re-opens the chooser, Cancel leaves the method, and
		// Yes goes on to write the file.
		while (true) {
			JFileChooser chooser = new JFileChooser();
			chooser.setFileView(Dialogs.FILE_VIEW);
			chooser.setMultiSelectionEnabled(false);
			chooser.setDialogTitle("Export to CSV file");
			chooser.setDialogType(JFileChooser.SAVE_DIALOG);
			chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			chooser.setApproveButtonText("Export");
			chooser.setSelectedFile(new File("Execution.csv"));

			if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
				File file = chooser.getSelectedFile();
				// Check if the file exists and whether we should overwrite it.
				if (file.exists()) {
					int option = JOptionPane.showConfirmDialog(this, "File " + file + " exists.\n\nDo you want to overwrite it?");
					switch (option) {
					case JOptionPane.NO_OPTION:
						continue; // Re-run the loop.

					case JOptionPane.CLOSED_OPTION:
					case JOptionPane.CANCEL_OPTION:
						return; // Just exit.
					}
				}

				// We have got a valid file to overwrite, go for it.

				try (PrintWriter writer = new PrintWriter(file);) {
					// Opening the writer fails when the path is a directory or cannot be written.
					// The catch below reports the failure, and the method then returns.
					List<String> colValues = new ArrayList<String>();
					// Write the column headers.
					for (int col = 0; col < tblData.getColumnCount(); col++) {
						colValues.add(tblData.getColumnName(col));
					}
					// The headers and the cells both use view column indices, so the file follows
					// the column order shown on screen.
					writer.println(Strings.toCSV(colValues));
					for (int row = 0; row < tblData.getRowCount(); row++) {
						colValues = new ArrayList<String>();
						for (int col = 0; col < tblData.getColumnCount(); col++) {
							Object o = tblData.getValueAt(row, col);
							// The same null and EMPTY_CELL mapping as viewCell is used, so the
							// export matches what the viewer shows.
							if (o == null) {
								colValues.add("<null>");
							} else if (o == NullDataTableCellRenderer.EMPTY_CELL) {
								colValues.add("");
							} else {
								colValues.add(o.toString());
							}
						}
						writer.println(Strings.toCSV(colValues));
					}
				} catch (IOException exception) {
					JOptionPane.showMessageDialog(this, "Export failed : " + exception, "Export Failure", JOptionPane.ERROR_MESSAGE);
				}

				return;
			}
			return; // Chooser cancelled or closed.
		}

	}

	/**
	 * Handles the process of executing the current request specification.
	 */
	private void sendExecuteRequest() {
		// Clear data set...
		lstResults.clearSelection();

		// Construct a procedure request.
		eltProcRequest = new Element("ADK.Data");

		Element reqDetails = new Element("request-details");
		// All three selections must be non-null here. actionPerformed checks them, but
		// loadProcedure calls this method directly.
		reqDetails.setAttribute("package", ((DMPackage) cmbPackage.getSelectedItem()).getName());
		reqDetails.setAttribute("procedure", lstProcedures.getSelectedValue().getName());
		reqDetails.setAttribute("monitoredEntity", ((DMMonitoredEntity) cmbMonitoredEntity.getSelectedItem()).getName());
		// Debug output is requested on every execution.
		reqDetails.setAttribute("debug", GeneralConstants.BOOLEAN_TRUE); // Enable
																			// debugging.

		// Setup the idle timeout.
		try {
			// The field holds seconds and the attribute holds milliseconds: "300" becomes 300000.
			// Empty or non-numeric text, zero, and negative values all leave idleTimeout out of
			// the request.
			int value = Integer.parseInt(txtTimeout.getText()) * 1000;
			if (value > 0)
				reqDetails.setAttribute("idleTimeout", "" + value);
		} catch (Exception e) {
		}
		eltProcRequest.addContent(reqDetails);

		// Check if there are parameters we can add...
		Element elt = argEditor.createElement();
		// The arguments and properties elements are added only when their editors return one; an
		// empty properties table contributes nothing.
		if (elt != null)
			eltProcRequest.addContent(elt);

		// Add in additional properties...
		elt = propsEditor.createElement();
		if (elt != null)
			eltProcRequest.addContent(elt);

		// Build the request message.
		Message msg = new Message(MessageType.INTERACTIVE_PROCEDURE);
		msg.setXMLData(eltProcRequest);

		// Send the message
		sequenceIds.clear();
		// The set was just cleared. If there is no connection or the send throws, it stays empty
		// and no reply will be accepted for this execution.
		try {
			if (ConnectManager.getConnection() != null)
				sequenceIds.add(ConnectManager.getConnection().sendMessage(msg));
		} catch (Exception ex) {
			Dialogs.showErrorDialog(this, "Failed to send interactive procedure request", ex, "Communications error");
		}

		tab.setEnabledAt(1, true);
		tab.setSelectedIndex(1);

		// Initialise for new result set.
		messageLog.setLength(0);
		// The log and the data-set flag are reset after the send. Every message received before
		// the first data set is then collected into this execution's log.
		gotDataSet = false;
	}

	/**
	 * Handle value changed events for the procedure list and results list.
	 *
	 * @param e
	 *            The list change event.
	 */
	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (e.getSource() == lstProcedures) {
			// Populate the interactive argument list.
			argEditor.loadProperty(lstProcedures.getSelectedValue());
		} else if (e.getSource() == lstResults) {
			ResultEntry entry = lstResults.getSelectedValue();

			if (entry == null) {
				// No selection happens when sendExecuteRequest clears the list selection; the
				// table, the exit label and the debug log are then blanked.
				tblData.setModel(new DefaultTableModel());
				exitLabel.clear();
				txtDebugLog.setText("");
			} else {
				// The entry's own model is installed, so switching between results keeps each data
				// set separate.
				tblData.setModel(entry.dataModel);
				tblData.setForeground(entry.newData ? Color.BLACK : Color.GRAY); // Show
																					// obsolete
																					// data
																					// in
																					// a
																					// lighter
																					// colour.
				SwingUtils.sizeTableColumns(tblData, 300); // Limit in case
															// large numbers of
															// entries in a
															// column.
				exitLabel.load(entry.dataModel);
				txtDebugLog.setText(entry.debugText);
			}
		}
	}

	/**
	 * Handles the processing of a message for data set retrieval.
	 *
	 * @param msg
	 *            The message (of appropriate type).
	 * @return Always null.
	 */
	@Override
	public Message processMessage(Message msg) throws ProcessMessageException {
		// Only DATASET and SIMPLE_MESSAGE replies are matched against the sequence number; every
		// ERROR_RESPONSE is shown whichever request it belongs to.
		if (msg.getMessageType().equals(MessageType.DATASET)) {
			String id = msg.getProperty("SequenceNumber");
			// Replies to an earlier request, or replies with no SequenceNumber, are dropped here
			// because sendExecuteRequest cleared the set before recording the new id.
			if (id == null || !sequenceIds.contains(Integer.valueOf(id)))
				return null;

			// The result table is filled using the package and procedure of the request that was
			// sent, not the ones selected when the data set arrives.
			ResultEntry entry = new ResultEntry();

			long time = -1;

			String strNewData = msg.getProperty("newData");
			// A missing newData property counts as new data; only an explicit value other than
			// BOOLEAN_TRUE marks the set as cached.
			entry.newData = strNewData == null || strNewData.equalsIgnoreCase(GeneralConstants.BOOLEAN_TRUE);

			// Read-only model for the result data.
			entry.dataModel = new DefaultTableModel(0, 0) {
				@Override
				public boolean isCellEditable(int r, int c) {
					return false;
				}
			};

			// Use PSQuery to push the message results into the model.
			Element sentDetails = eltProcRequest.getChild("request-details");
			String errorMessage = PSQuery.putResultsIntoModel(msg, entry.dataModel, dataModel, sentDetails.getAttributeValue("package"),
					sentDetails.getAttributeValue("procedure"));

			// time is never assigned from the message, so the entry label always shows the arrival
			// time.
			if (time < 0)
				time = System.currentTimeMillis(); // Default to current time.
			entry.text = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(new Date(time));

			// Add in show more if there are more rows.
			try {
				// A missing or non-numeric FurtherRows makes parseInt throw and leaves the label
				// unchanged; a negative count produces the "cannot determine" suffix. For example,
				// 250 gives "< 250 more rows available >".
				int rows = Integer.parseInt(msg.getProperty("FurtherRows"));

				if (rows >= 0)
					entry.text = entry.text + " < " + rows + " more rows available >";
				else
					entry.text = entry.text + " < Cannot determine # of rows available >";
			} catch (Exception e) {
			}

			// Initialise the log - set the message accordingly so it is always
			// visible.
			if (entry.newData)
				messageLog.append("<< New Data Set received from procedure execution >>\n");
			else
				messageLog.append("<< Current Data Set received from datastore cache >>\n");

			// From here until the next execution, later simple messages go to the newest result
			// entry instead of messageLog. The log is snapshotted into this entry and then
			// emptied, so the next data set starts its own log.
			gotDataSet = true;
			entry.debugText = messageLog.toString();
			messageLog.setLength(0);

			// Add to list and select it...
			((DefaultListModel<ResultEntry>) lstResults.getModel()).addElement(entry);
			int idx = lstResults.getModel().getSize() - 1;
			// Selecting the new entry fires valueChanged, which loads its table, exit label and
			// debug text.
			lstResults.setSelectedIndex(idx);
			lstResults.scrollRectToVisible(lstResults.getCellBounds(idx, idx));

			if (errorMessage != null)
				Dialogs.showErrorDialog(errorMessage);
		} else if (msg.getMessageType().equals(MessageType.SIMPLE_MESSAGE)) {
			String id = msg.getProperty("SequenceNumber");
			if (id == null || !sequenceIds.contains(Integer.valueOf(id)))
				return null;

			String msgText = msg.getProperty("Message");

			// Before the first data set, messages build up in messageLog and are shown live. After
			// it, they are appended to the newest entry and are redrawn only when that entry is
			// the one selected.
			if (!gotDataSet) // Still collecting the execution messages from
								// the procedure execution.
			{
				messageLog.append(msgText);
				messageLog.append("\n");
				txtDebugLog.setText(messageLog.toString());
			} else if (lstResults.getModel().getSize() > 0) {
				// The newest entry is always the last element, because entries are only ever
				// appended.
				ResultEntry entry = lstResults.getModel().getElementAt(lstResults.getModel().getSize() - 1);

				entry.debugText = entry.debugText + msgText + "\n";
				if (lstResults.getSelectedValue() == entry)
					txtDebugLog.setText(entry.debugText);
			}
		} else if (msg.getMessageType().equals(MessageType.ERROR_RESPONSE))
			Dialogs.showErrorDialog(this, msg, "Agent error");

		return null;
	}

	/**
	 * The refresh action.
	 */
	private final Action refreshAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			// Refresh goes through the Execute button, so it gets the same validation and sends
			// the same kind of request.
			btnExecute.doClick();
		}
		{
			putValue(SHORT_DESCRIPTION, "Refresh View");
			putValue(SMALL_ICON, ImageFinder.getImage("refresh_16.gif"));
			putValue(MNEMONIC_KEY, KeyEvent.VK_R);
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("F5"));
		}
	};

	/**
	 * A private class to hold result entries in the list.
	 */
	private static class ResultEntry {
		private String text;
		private DefaultTableModel dataModel;
		private String debugText;
		private boolean newData = true;

		/**
		 * The results list has no custom renderer, so this text is the label shown for each entry.
		 */
		public String toString() {
			return text;
		}
	}

	/**
	 * An editor control used to edit additional properties.
	 */
	private class PropsEditor extends EditTable {
		public PropsEditor() {
			super(new String[] { "Name", "Value" });
		}

		protected boolean isAppendable() {
			return true;
		}

		protected int getColumnWidth(int col) {
			return col == 0 ? 100 : super.getColumnWidth(col);
		}

		protected int getMaxColumnWidth(int col) {
			return col == 0 ? 100 : super.getMaxColumnWidth(col);
		}

		public Element createElement()

		{
			// An empty table yields null, and sendExecuteRequest then omits the properties
			// element.
			if (getRowCount() == 0)
				return null; // Nothing.

			Element exprs = new Element("properties");

			// Loop through rows create and then add into exprs...
			for (int i = 0; i < getRowCount(); i++) {
				Object[] data = getRowData(i);
				Element expr = new Element("property");
				expr.setAttribute("name", data[0].toString());
				// Each row becomes one property element, with the first column as its name and the
				// second as its text.
				expr.setText(data[1].toString());
				exprs.addContent(expr);
			}

			return exprs;
		}

		/**
		 * The properties table does not depend on the selected object, so loading does nothing and
		 * saving reports no change.
		 */
		@Override
		public void loadProperty(DMObject obj) {
		}

		@Override
		public boolean saveProperty(DMObject obj) {
			return false;
		}
	}
}
