/*
 * Builds a Swing panel where the user picks a package, a monitored entity and a locale, enters
 * named expressions and optional procedure arguments, and sends them to the agent as an
 * expression-execution request. sendRequest builds an ADK.Data XML element from the two combos and
 * from the createElement methods of the two inner tables, then sends it over the ConnectManager
 * connection. Replies reach processMessage, which turns DATASET messages into a read-only table
 * model through makeDataEntry and shows it in the result table. init registers the panel for
 * messages, and dialogClosed removes that registration when the work area closes. Two actions save
 * and load the package, monitored entity and expressions as an XML file.
 */
package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.aardvark.ConnectManager;
import com.raldaro.adk.aardvark.GlobalSettings;
import com.raldaro.adk.aardvark.datamodel.DMArgument;
import com.raldaro.adk.aardvark.datamodel.DMMonitoredEntity;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMPackage;
import com.raldaro.adk.aardvark.datamodel.DMProcedure;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.editors.EditTable;
import com.raldaro.adk.aardvark.ui.editors.ExpressionCellEditor;
import com.raldaro.adk.aardvark.ui.help.HelpEnabledControl;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.BorderLessScrollPane;
import com.raldaro.adk.aardvark.ui.swing.DMListCellRenderer;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.aardvark.ui.swing.ResultTable;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.aardvark.ui.swing.TableToolTipHandler;
import com.raldaro.adk.aardvark.ui.swing.UIConstants;
import com.raldaro.adk.comm.CommsException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageListener;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.constants.GeneralConstants;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.i18n.I18n;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.XMLHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdom.Document;
import org.jdom.Element;

/**
 *
 * Implements the send expressions panel.
 *
 */
public class EvaluateExpressionPanel extends WorkAreaPanel implements MessageListener,
                                                          WorkArea.ClosureListener,
                                                          ActionListener,
                                                          HelpEnabledControl
{
	private static final Log log = new Log(SubscriptionPanel.class.getName());

	/**
	 * Supplies the agent's packages, monitored entities and procedures that fill the combos and
	 * the argument tree.
	 */
	private final DataModel dataModel;
	private final WorkArea workArea;
	/**
	 * Filled in doInitUI with the import and export actions, in that order, and returned as is by
	 * getPanelActions.
	 */
	private final List<Action> actionList = new ArrayList<Action>(2);

	/** Package selector combo box */
	private final JComboBox<DMPackage> cmbPackage = new JComboBox<DMPackage>();

	/** Customer object selector combo box */
	private final JComboBox<DMMonitoredEntity> cmbMonitoredEntity = new JComboBox<DMMonitoredEntity>();

	/** Expression table */
	private ExpressionsTable tblExpressions;

	/** Expression arguments table */
	private ArgumentsTable tblArguments;

	/** Button to cause a single evaluation of the expressions */
	private final JButton btnSend = new JButton("Evaluate", ImageFinder.getImage("adk-icn-execute.gif"));

	/** Check box for transposing the result table */
	private final JCheckBox chkTranspose = new JCheckBox("Transpose");

	/** Table of results received from the agent */
	private final ResultTable resultTable = new ResultTable();

	/** The locale of the expressions to be evaluated */
	private final JComboBox<String> evalLocale = new JComboBox<String>();

	/**
	 * Creates the panel.
	 */
	public EvaluateExpressionPanel(WorkArea wa, DataModel dm)
	{
		dataModel = dm;
		workArea = wa;
		// tblArguments is only created inside doInitUI, so its setInterfaces call can only come
		// after it.
		doInitUI();
		tblArguments.setInterfaces(wa, dm);
	}

	/* (non-Javadoc)
	 * @see com.raldaro.adk.aardvark.ui.help.HelpEnabledControl#getHelpContextID()
	 */
	public String getHelpContextID()
	{
		return "SubscriptionPanel";
	}

	private void doInitUI()
	{
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(createExpressionsPanel());
		add(Box.createVerticalStrut(5));
		add(createResultPanel(this));
		// Field initializers run before the constructor body, so both actions declared at the end
		// of the class are already non-null here.
		actionList.add(importFlashlightAction);
		actionList.add(exportFlashlightAction);
	}

	/* (non-Javadoc)
	 * @see com.raldaro.adk.aardvark.ui.WorkAreaPanel#getPanelActions()
	 */
	public List<Action> getPanelActions()
	{
		return actionList;
	}

	private JComponent createExpressionsPanel()
	{
		JPanel pane = new JPanel();
		pane.setBorder(UIConstants.DEFAULT_PANEL_PADDING);
		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));

		// Create packages combo
		JLabel lbl = new JLabel("Default package:");
		// A fixed width of 100 lines up the combo rows; the height stays at the label's natural
		// height.
		lbl.setPreferredSize(new Dimension(100, lbl.getPreferredSize().height));

		JPanel p = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[] { lbl, cmbPackage, Box.createHorizontalGlue() });

		DefaultComboBoxModel<DMPackage> model = new DefaultComboBoxModel<DMPackage>();
		// insertSorted keeps the model ordered as items are added, so index 0 afterwards is the
		// first package in that order.
		for (DMPackage pkg : dataModel.getAgent().getPackages())
		{
			SwingUtils.insertSorted(model, pkg);
		}
		cmbPackage.setModel(model);
		cmbPackage.setRenderer(new DMListCellRenderer());
		cmbPackage.setMaximumSize(UIConstants.DEFAULT_COMBO_BOX_SIZE);
		cmbPackage.setPreferredSize(UIConstants.DEFAULT_COMBO_BOX_SIZE);
		// The selection is made before the listener is added, so no event reaches actionPerformed
		// now; tblExpressions is only created further down and would still be null.
		cmbPackage.setSelectedIndex(0);
		cmbPackage.addActionListener(this);

		pane.add(p);
		pane.add(Box.createVerticalStrut(5));

		// Create the default monitored entity combo
		lbl = new JLabel("Monitored entity:");
		lbl.setPreferredSize(new Dimension(100, lbl.getPreferredSize().height));

		p = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[] { lbl, cmbMonitoredEntity, Box.createHorizontalGlue() });

		DefaultComboBoxModel<DMMonitoredEntity> modelME = new DefaultComboBoxModel<DMMonitoredEntity>();
		for (DMMonitoredEntity me : dataModel.getAgent().getMonitoredEntities())
		{
			SwingUtils.insertSorted(modelME, me);
		}
		cmbMonitoredEntity.setModel(modelME);
		cmbMonitoredEntity.setRenderer(new DMListCellRenderer());
		cmbMonitoredEntity.setPreferredSize(UIConstants.DEFAULT_COMBO_BOX_SIZE);
		cmbMonitoredEntity.setMaximumSize(UIConstants.DEFAULT_COMBO_BOX_SIZE);
		// Select the first monitored entity (if any are defined).
		if (cmbMonitoredEntity.getItemCount() > 0)
		{
			cmbMonitoredEntity.setSelectedIndex(0);
		}

		pane.add(p);
		pane.add(Box.createVerticalStrut(4));
		pane.add(SwingUtils.makeHorizontalSeparator());
		pane.add(Box.createVerticalStrut(3));

		// Create the expressions table panel
		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.add(new JLabel("Expressions to evaluate in the data set:"));
		p.add(Box.createHorizontalGlue());
		// The height cap stops the vertical BoxLayout from stretching this label row; the width is
		// left unbounded.
		p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));

		pane.add(p);

		tblExpressions = new ExpressionsTable();
		pane.add(tblExpressions);
		pane.add(Box.createVerticalStrut(5));

		// The locale selector for interpreting expressions as they will be evaluated by the agent
		lbl = new JLabel("Expression locale:");
		lbl.setPreferredSize(new Dimension(100, lbl.getPreferredSize().height));

		p = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[] { lbl, Box.createHorizontalStrut(10), evalLocale, Box.createHorizontalGlue() });
		evalLocale.setMaximumSize(new Dimension(160, 22));
		Locale[] locs = Locale.getAvailableLocales();
		DefaultComboBoxModel<String> cmodel = new DefaultComboBoxModel<String>();
		// Locales are listed by display string; sendRequest turns the chosen string back into a
		// locale id with I18n.toLocaleId.
		for (int i = 0; i < locs.length; i++)
		{
			SwingUtils.insertSorted(cmodel, I18n.toDisplayString(locs[i]));
		}
		evalLocale.setModel(cmodel);
		// A non-editable JComboBox selects the string only when an equal entry is in the model.
		evalLocale.setSelectedItem(I18n.toDisplayString(Locale.getDefault()));

		pane.add(p);

		pane.add(Box.createVerticalStrut(4));
		pane.add(SwingUtils.makeHorizontalSeparator());
		pane.add(Box.createVerticalStrut(3));

		// The arguments table
		p = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[] { new JLabel("Expression arguments:"), Box.createHorizontalGlue() });
		p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
		pane.add(p);

		tblArguments = new ArgumentsTable();
		pane.add(tblArguments);

		pane.add(Box.createVerticalStrut(5));

		// Send button
		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.add(btnSend);
		p.add(Box.createHorizontalGlue());
		// Capping the maximum size at the preferred size keeps the BoxLayout from widening the
		// button.
		btnSend.setMaximumSize(btnSend.getPreferredSize());
		btnSend.addActionListener(this);
		btnSend.setMnemonic('S');

		pane.add(p);

		pane.add(Box.createVerticalGlue());

		// The whole input area scrolls as one component.
		return new BorderLessScrollPane(pane);
	}

	private JComponent createResultPanel(final JComponent parent)
	{
		JPanel pane = new JPanel();
		pane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
		// The preferred height of 200 gives the results area its starting share of the vertical
		// layout.
		pane.setPreferredSize(new Dimension(parent.getWidth(), 200));

		JPanel p = new JPanel();
		p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));

		p.add(chkTranspose, BorderLayout.EAST);
		pane.add(p);
		pane.add(Box.createVerticalStrut(5));

		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		resultTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		resultTable.setDefaultRenderer(Object.class, new NullDataTableCellRenderer());
		p.add(new JScrollPane(resultTable));
		pane.add(p);

		// Constructed only for its effect on resultTable; the instance is not kept.
		new TableToolTipHandler(resultTable);

		// Add a transpose checkbox
		chkTranspose.setSelected(true);
		// Set up after setSelected(true), so only later user changes are passed to transposeTable.
		chkTranspose.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				resultTable.transposeTable(chkTranspose.isSelected());
			}
		});

		return pane;
	}

	/**
	 * Calling this method will allow the panel to start receiving
	 * messages.
	 */
	public void init()
	{
		// With no connection the panel is not registered for messages, but the closure listener is
		// still added, so dialogClosed runs later all the same.
		if (ConnectManager.getConnection() != null)
		{
			ConnectManager.getConnection().addMessageListener(this);
		}
		workArea.addClosureListener(this);
	}

	/**
	 * Undoes both registrations made in init; the panel argument is not used.
	 */
	public void dialogClosed(JPanel main)
	{
		workArea.removeClosureListener(this);
		if (ConnectManager.getConnection() != null)
		{
			ConnectManager.getConnection().removeMessageListener(this);
		}
	}

	/**
	 * For DATASET messages each "c" child becomes one column named by its "n" attribute, sorted
	 * case-insensitively, and each child of a column fills one row; the newest "t" timestamp
	 * becomes the entry time. Other message types get no table model and use the "Received"
	 * property as the time.
	 */
	public static DataEntry makeDataEntry(Message msg)
	{
		if (msg == null)
			throw new NullPointerException("msg");
		DataEntry entry = new DataEntry();
		long time = -1;
		String noChange = null;

		// Handle message
		if (msg.getMessageType().equals(MessageType.DATASET))
		{
			String strNewData = msg.getProperty("newData");
			// A missing property counts as new data; any value other than
			// GeneralConstants.BOOLEAN_TRUE (ignoring case) marks the data as cached.
			entry.newData = (strNewData == null) || strNewData.equalsIgnoreCase(GeneralConstants.BOOLEAN_TRUE);

			Element root = msg.getXMLData();
			// Results are read-only, so every cell refuses editing.
			entry.dataModel = new DefaultTableModel(0, 0)
			{
				public boolean isCellEditable(int r, int c)
				{
					return false;
				}
			};
			if (root != null)
			{
				// Sort list into alphabetical name order
				List<Element> cols = new ArrayList<Element>();
				for (Element col : CollectionUtils.cast(root.getChildren("c"), Element.class))
				{
					// The clones go into a separate list, so sorting reorders only that list and
					// not the live child list of the message's XML.
					cols.add((Element) col.clone());
				}
				Collections.sort(cols, new ResultElementComparator());

				for (Element col : cols)
				{
					// A missing or non-numeric "t" yields -1, which can never raise time.
					long ts = NumberUtils.parseLong(col.getAttributeValue("t"), -1);
					if (ts > time)
						time = ts;
					List<Element> values = CollectionUtils.cast(col.getChildren(), Element.class);
					Object[] rowData = new Object[values.size()];
					int i = 0;
					for (Iterator<Element> it = values.iterator(); it.hasNext();)
					{
						Element elt = it.next();
						if (elt.getName().equalsIgnoreCase("v"))
						{
							rowData[i] = elt.getText();
						}
						// i advances for every child, so a non-"v" child leaves a null cell at its
						// place: children v="a", x, v="b" give {"a", null, "b"}.
						i++;
					}
					// DefaultTableModel grows the row count to the longest column added so far and
					// pads shorter columns with null cells.
					entry.dataModel.addColumn(col.getAttributeValue("n"), rowData);
				}
			}
		}
		else
		{
			// Attempt to parse the time received from the agent (it is sent with no-change messages)
			try
			{
				// A missing or non-numeric "Received" throws and ends up as -1 in the catch below.
				time = Long.parseLong(msg.getProperty("Received"));
			}
			catch (Exception ex)
			{
				time = -1;
			}
			noChange = " (no change)";
		}

		// Show the time for which the data was valid
		if (time < 0)
			time = System.currentTimeMillis();

		StringBuilder myText = new StringBuilder(TimeUtils.toDeveloperDateTimeString(time));
		// Cached outranks no-change; non-DATASET messages keep the default newData of true, so
		// they always get " (no change)". A DATASET with newData="false" shows "<time> [cached]".
		if (!entry.newData)
		{
			myText.append(" [cached]");
		}
		else if (noChange != null)
		{
			myText.append(noChange);
		}
		entry.text = myText.toString();

		return entry;
	}

	/**
	 * Called for each message the connection delivers after init has registered the panel; it
	 * always returns null. New data is drawn in black and cached data in gray.
	 */
	public Message processMessage(Message msg) throws ProcessMessageException
	{

		Message ret = null;

		switch (msg.getMessageType())
		{

			case DATASET:
				DataEntry entry = makeDataEntry(msg);
				if (entry.dataModel != null)
				{
					resultTable.setModel(entry.dataModel);
					resultTable.setForeground(entry.newData ? Color.BLACK : Color.GRAY);
					SwingUtils.sizeTableColumns(resultTable, 300);
				}
				else
				{
					resultTable.setModel(new DefaultTableModel());
				}
				break;

			case ERROR_RESPONSE:
				// The whole error message is handed to the error dialog.
				Dialogs.showErrorDialog(this, msg, "Agent error");
				break;

			default:
				ret = null;
		}
		return ret;
	}

	/**
	 * Shared by the Evaluate button and the package combo; the instanceof check skips a null
	 * package selection.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == btnSend)
		{
			sendRequest();
		}
		// Scope the expression editor to the selected package
		else if (e.getSource() == cmbPackage && cmbPackage.getSelectedItem() instanceof DMPackage)
		{
			tblExpressions.setPackage((DMPackage) cmbPackage.getSelectedItem());
		}
	}

	/**
	 * Builds ADK.Data holding request-details (package and monitoredEntity names), the expressions
	 * element and an optional arguments element, and sends it with the chosen locale id in the
	 * "Locale" property. Expressions are required; an empty arguments table just leaves out that
	 * element.
	 */
	private void sendRequest()
	{
		if (cmbPackage.getSelectedItem() != null && cmbMonitoredEntity.getSelectedItem() != null)
		{
			Element root = new Element("ADK.Data");

			Element req = new Element("request-details");
			Object selection = cmbPackage.getSelectedItem();
			// Items that aren't DMPackage fall back to their toString text.
			req.setAttribute("package", (selection instanceof DMPackage) ? ((DMPackage) selection).getName() : selection.toString());
			selection = cmbMonitoredEntity.getSelectedItem();
			req.setAttribute("monitoredEntity", (selection instanceof DMMonitoredEntity) ? ((DMMonitoredEntity) selection).getName() : selection
					.toString());
			root.addContent(req);

			Element exprs = null;
			try
			{
				// A row with a missing name or expression throws, and its message goes straight
				// into the validation dialog.
				exprs = tblExpressions.createElement();
			}
			catch (Exception e)
			{
				Dialogs.showErrorDialog(this, e.getMessage(), "Validation error");
				return;
			}
			if (exprs == null)
			{
				Dialogs.showErrorDialog(this, "At least one expression must be defined for the data set", "Validation error");
				return;
			}
			root.addContent(exprs);

			Element args = null;
			try
			{
				args = tblArguments.createElement();
			}
			catch (Exception e)
			{
				Dialogs.showErrorDialog(this, e.getMessage(), "Validation error");
				return;
			}
			if (args != null)
			{
				root.addContent(args);
			}

			Message request = new Message(MessageType.EXPRESSION_EXECUTION_REQUEST);
			request.setXMLData(root);

			String localeDisplayString = (String) evalLocale.getSelectedItem();
			request.setProperty("Locale", I18n.toLocaleId(localeDisplayString));

			// Clear the results table
			resultTable.setModel(new DefaultTableModel());

			// A copy of the request is stored in SubscriptionDetail before sending; with no
			// connection the request is stored but not sent.
			SubscriptionDetail.getInstance().putTemp((Element) root.clone());
			try
			{
				if (ConnectManager.getConnection() != null)
				{
					ConnectManager.getConnection().sendMessage(request);
				}
			}
			catch (CommsException ex)
			{
				log.error("Failed to send message to agent", ex);
				// On a send failure the stored entry is read back through getTemp before the error
				// is shown.
				SubscriptionDetail.getInstance().getTemp();
				Dialogs.showErrorDialog(this, "Failed to send message to agent", ex, "Communications error");
			}
		}
		else
		{
			Dialogs.showErrorDialog(this, "Undefined package or customer object", "Validation error");
		}
	}

	/**
	 * A table of expression names and values
	 */
	private class ExpressionsTable extends EditTable
	{
		// Cell editor for expressions
		private ExpressionCellEditor expEditor;

		public ExpressionsTable()
		{
			// Two columns, Name and Expression, each row holding one named expression.
			super(true, new String[] { "Name", "Expression" }, false);
			initUI(true);
		}

		protected boolean isAppendable()
		{
			return true;
		}

		protected int getPreferredTableHeight()
		{
			// Sizes the table for seven rows.
			return table.getRowHeight() * 7;
		}

		protected boolean shouldExpandVertically()
		{
			return true;
		}

		protected int getColumnWidth(int col)
		{
			// The Name column is held at 100 pixels, as both its default and its maximum width.
			return col == 0 ? 100 : super.getColumnWidth(col);
		}

		protected int getMaxColumnWidth(int col)
		{
			return col == 0 ? 100 : super.getMaxColumnWidth(col);
		}

		protected TableCellEditor getCellEditor(int column)
		{
			if (column == 1)
			{
				// Created on first use and then reused, so setScope on it keeps its effect for
				// later edits.
				if (expEditor == null)
				{
					expEditor = createExpEditor();
				}
				return expEditor;
			}
			return super.getCellEditor(column);
		}

		private ExpressionCellEditor createExpEditor()
		{
			return new ExpressionCellEditor(dataModel, workArea, null);
		}

		/**
		 * Returns null for an empty table, which sendRequest reports as needing at least one
		 * expression. Any row missing a name or expression throws with a 1-based row number, so
		 * the third row gives "Invalid expression on row 3". The expression goes in as element
		 * text.
		 */
		private Element createElement() throws Exception
		{
			if (getRowCount() == 0)
				return null;
			Element exprs = new Element("expressions");
			for (int i = 0; i < getRowCount(); i++)
			{
				Object[] data = getRowData(i);
				if (data[0] == null || data[1] == null)
				{
					throw new Exception("Invalid expression on row " + (i + 1));
				}
				else
				{
					Element expr = new Element("expression");
					expr.setAttribute("name", data[0].toString());
					expr.setText(data[1].toString());
					exprs.addContent(expr);
				}
			}
			return exprs;
		}

		private void loadExpressions(List<Element> elementList)
		{
			// Existing rows are removed first, so an import replaces the list instead of adding to
			// it.
			clear();
			// Add the new ones
			for (Element elt : elementList)
			{
				String name = elt.getAttributeValue("name");
				String text = elt.getAttributeValue("text");
				// Elements lacking a name or text attribute are skipped, so a file with only such
				// entries leaves the table empty.
				if (name != null && text != null)
				{
					addRow(name, text);
				}
			}
		}

		/**
		 * Writes name and text as attributes, the same form loadExpressions reads back on import.
		 */
		private void populateFlashlightExpressions(Element rootElt)
		{
			for (int i = 0; i < getRowCount(); i++)
			{
				Object[] data = getRowData(i);
				Element elt = new Element("expression");
				elt.setAttribute("name", data[0].toString());
				elt.setAttribute("text", data[1].toString());
				rootElt.addContent(elt);
			}
		}

		/**
		 * No-op hooks required by EditTable; the table is not bound to a DMObject.
		 */
		public void loadProperty(DMObject obj)
		{
			// Do nothing
		}

		public boolean saveProperty(DMObject obj)
		{
			return false;
		}

		/**
		 * Narrows the expression editor to the chosen package through setScope.
		 */
		private void setPackage(DMPackage pkg)
		{
			expEditor.setScope(pkg);
		}
	}

	/**
	 * The value held in column 0 of the arguments table; toString returns argumentName, which is
	 * what ArgumentsTable.createElement sends as the argument name.
	 */
	private static class ArgumentDescriptor
	{
		/** The owning package name */
		public String packageName;

		/** The owning procedure name */
		public String procedureName;

		/** The argument name */
		public String argumentName;

		/** True if an argument is required */
		public boolean isRequired;

		/** The text representation of the argument data type */
		public String dataType;

		public String toString()
		{
			return argumentName;
		}
	}

	/**
	 * Acts as both editor and renderer for column 0 of the arguments table. Editing shows the
	 * current argument name and a "..." button that opens a modal tree of packages, procedures and
	 * arguments; OK on an argument node stores a new descriptor and stops editing, and every other
	 * way out cancels.
	 */
	private static class ArgDescEditor extends AbstractCellEditor implements TableCellEditor, TableCellRenderer, ActionListener
	{
		private JPanel editorPane;
		private final JLabel title = new JLabel();
		private final JButton btnPopup = new JButton("...");
		/**
		 * Returned by getCellEditorValue; replaced by each edit start and by each accepted OK.
		 */
		private ArgumentDescriptor desc;
		private final DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();

		/** The argument selection dialog */
		private JDialog dialog;

		/** The argument selection tree */
		private final JTree tree = new JTree();
		private final JButton btnOk = new JButton("OK");
		private final JButton btnCancel = new JButton("Cancel");

		public ArgDescEditor()
		{
			editorPane = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[] { title, Box.createHorizontalGlue(), btnPopup });
			btnPopup.setMargin(new Insets(0, 0, 0, 0));
			editorPane.setOpaque(false);
			btnPopup.addActionListener(this);
		}

		/**
		 * Builds the modal dialog and its tree. Only packages that have at least one procedure
		 * with arguments appear, and under them only those procedures, each with its arguments as
		 * leaves, all inserted sorted.
		 */
		private void setInterfaces(WorkArea workArea, DataModel dataModel)
		{
			dialog = new JDialog(workArea.getDialogParent(), "Select arguments to send", true);
			dialog.addWindowListener(new java.awt.event.WindowAdapter()
			{
				// Closing the dialog from its title bar counts as Cancel.
				public void windowClosing(WindowEvent e)
				{
					dialog.setVisible(false);
					cancelCellEditing();
				}
			});
			dialog.setSize(300, 300);
			JComponent cp = (JComponent) dialog.getContentPane();
			cp.setLayout(new BorderLayout());
			cp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			cp.add(new JScrollPane(tree));
			JPanel p = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[] { Box.createHorizontalGlue(), btnOk, Box.createHorizontalStrut(5),
					btnCancel });
			p.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
			cp.add(p, BorderLayout.SOUTH);
			btnOk.addActionListener(this);
			btnCancel.addActionListener(this);

			// Populate the tree
			tree.setRootVisible(false);
			tree.setShowsRootHandles(true);
			// Single selection lets OK read one path only.
			tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			tree.setCellRenderer(new DMObjectRenderer.DMTreeCellRenderer());
			DefaultMutableTreeNode root = new DefaultMutableTreeNode();

			for (DMPackage pkg : dataModel.getAgent().getPackages())
			{
				DefaultMutableTreeNode pkgNode = null;
				for (DMProcedure proc : pkg.getProcedures())
				{
					Collection<DMArgument> args = proc.getArguments();
					if (!args.isEmpty())
					{
						// The package node is made only when the first procedure with arguments is
						// found, so packages without one get no node.
						if (pkgNode == null)
						{
							pkgNode = new DefaultMutableTreeNode(pkg);
							SwingUtils.insertSorted(root, pkgNode);
						}
						DefaultMutableTreeNode procNode = new DefaultMutableTreeNode(proc);
						SwingUtils.insertSorted(pkgNode, procNode);
						for (DMArgument arg : args)
						{
							SwingUtils.insertSorted(procNode, new DefaultMutableTreeNode(arg));
						}
					}
				}
			}
			tree.setModel(new DefaultTreeModel(root));
		}

		public Object getCellEditorValue()
		{
			return desc;
		}

		public void actionPerformed(ActionEvent e)
		{
			if (e.getSource() == btnPopup)
			{
				SwingUtils.centreDialog(dialog);
				// A modal dialog blocks in setVisible(true) until OK, Cancel or closing hides it.
				dialog.setVisible(true);
			}
			else if (e.getSource() == btnCancel)
			{
				dialog.setVisible(false);
				cancelCellEditing();
			}
			else if (e.getSource() == btnOk)
			{
				dialog.setVisible(false);
				DefaultMutableTreeNode node = null;
				if (!tree.isSelectionEmpty())
				{
					node = (DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent();
				}
				// An empty selection, or a package or procedure node, ends in cancelCellEditing
				// below, leaving the cell as it was.
				if (node != null && node.getUserObject() != null && node.getUserObject() instanceof DMArgument)
				{
					desc = new ArgumentDescriptor();
					DMArgument arg = (DMArgument) node.getUserObject();
					desc.argumentName = arg.getName();
					desc.dataType = arg.getDataType().name();
					desc.isRequired = arg.isRequired();
					// In the tree built by setInterfaces an argument's parent is its procedure and
					// its grandparent its package; the instanceof checks leave a name null
					// otherwise.
					node = (DefaultMutableTreeNode) node.getParent();
					if (node.getUserObject() instanceof DMProcedure)
					{
						desc.procedureName = ((DMProcedure) node.getUserObject()).getName();
					}
					node = (DefaultMutableTreeNode) node.getParent();
					if (node.getUserObject() instanceof DMPackage)
					{
						desc.packageName = ((DMPackage) node.getUserObject()).getName();
					}
					// Stopping the edit notifies listeners, among them
					// ArgumentsTable.editingStopped, which clears the value cell.
					stopCellEditing();
				}
				else
				{
					cancelCellEditing();
				}
			}
		}

		/**
		 * Descriptors are shown as name, data type and a required marker: "count", "INTEGER" and
		 * required give "count INTEGER (Required)". Any other value keeps the default renderer's
		 * text.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value instanceof ArgumentDescriptor)
			{
				ArgumentDescriptor argDesc = (ArgumentDescriptor) value;
				String text = argDesc.argumentName + (argDesc.dataType != null ? " " + argDesc.dataType : "")
						+ (argDesc.isRequired ? " (Required)" : "");
				renderer.setText(text);
			}
			return renderer;
		}

		/**
		 * Searches only the direct children of root and returns the first whose label from the
		 * tree's cell renderer equals text, or null. Matching therefore depends on that renderer's
		 * label text being the stored name.
		 */
		private DefaultMutableTreeNode findPath(DefaultMutableTreeNode root, String text)
		{
			for (int i = 0; i < root.getChildCount(); i++)
			{
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) root.getChildAt(i);
				// use the tree renderer to generate the text
				String str = ((JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree, node.getUserObject(), false, false, false, 0, false))
						.getText();
				if (str.equals(text))
					return node;
			}
			return null;
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			// Clear the previous tree selection
			tree.clearSelection();
			// Update from the passed value
			if (value instanceof ArgumentDescriptor)
			{
				desc = (ArgumentDescriptor) value;
				title.setText(desc.argumentName);

				// Walks package, then procedure, then argument, so the dialog opens on the current
				// argument; a miss at any level leaves nothing selected.
				DefaultMutableTreeNode node = findPath((DefaultMutableTreeNode) tree.getModel().getRoot(), desc.packageName);
				if (node != null)
				{
					node = findPath(node, desc.procedureName);
					if (node != null)
					{
						node = findPath(node, desc.argumentName);
					}
				}
				if (node != null)
				{
					tree.setSelectionPath(new TreePath(node.getPath()));
				}
			}
			else
			{
				// With no descriptor, getCellEditorValue returns null until OK picks an argument.
				desc = null;
				title.setText("");
			}
			return editorPane;
		}
	}

	/**
	 * The table to obtain the arguments to pass with the expressions message
	 */
	private static class ArgumentsTable extends EditTable implements CellEditorListener
	{
		private ArgDescEditor argEditor;

		public ArgumentsTable()
		{
			// Two columns: the argument chosen through ArgDescEditor, and its value.
			super(true, new String[] { "Name", "Value" }, false);
			super.initUI(true);
		}

		private void setInterfaces(WorkArea wa, DataModel dm)
		{
			// Passes the work area and data model on so the shared editor can build its dialog and
			// tree.
			argEditor.setInterfaces(wa, dm);
		}

		protected boolean isAppendable()
		{
			return true;
		}

		protected TableCellEditor getCellEditor(int column)
		{
			switch (column)
			{
				case 0:
					// getCellEditor and getCellRenderer both create the same single instance, so
					// renderer and editor are one object and the listener is added once.
					if (argEditor == null)
					{
						argEditor = new ArgDescEditor();
						argEditor.addCellEditorListener(this);
					}
					return argEditor;
				default:
					return super.getCellEditor(column);
			}
		}

		protected TableCellRenderer getCellRenderer(int column)
		{
			switch (column)
			{
				case 0:
					if (argEditor == null)
					{
						argEditor = new ArgDescEditor();
						argEditor.addCellEditorListener(this);
					}
					return argEditor;
				default:
					return super.getCellRenderer(column);
			}
		}

		/**
		 * After a new argument is accepted, a value cell that isn't a String is reset to an empty
		 * string: a String[] such as {"a","b"}, or null, becomes "". A String value is kept. The
		 * selected row and column are used, not the event.
		 */
		public void editingStopped(ChangeEvent e)
		{
			int row = table.getSelectedRow();
			int col = table.getSelectedColumn();
			if (col == 0 && !(table.getValueAt(row, 1) instanceof String))
			{
				// Clear the existing value, because it does not apply to the new argument
				tableModel.setValueAt("", row, 1);
			}
		}

		public void editingCanceled(ChangeEvent e)
		{
			// Do nothing
		}

		public void loadProperty(DMObject obj)
		{
			// Do nothing
		}

		public boolean saveProperty(DMObject obj)
		{
			return false;
		}

		/**
		 * Returns null for an empty table, so sendRequest leaves out the arguments element. A row
		 * missing either cell throws with a 1-based row number. A String[] value becomes repeated
		 * value children, so name "ids" with {"1","2"} gives two value elements; any other value
		 * becomes element text.
		 */
		private Element createElement() throws Exception
		{
			if (getRowCount() == 0)
				return null;
			Element elt = new Element("arguments");
			for (int i = 0; i < getRowCount(); i++)
			{
				Element arg = new Element("argument");
				Object[] rowData = getRowData(i);
				if (rowData[0] == null || rowData[1] == null)
				{
					throw new Exception("Invalid argument on row " + (i + 1));
				}
				arg.setAttribute("name", rowData[0].toString());
				if (rowData[1] instanceof String[])
				{
					String[] values = (String[]) rowData[1];
					for (int j = 0; j < values.length; j++)
					{
						Element valElt = new Element("value");
						valElt.setText(values[j]);
						arg.addContent(valElt);
					}
				}
				else
				{
					arg.setText(rowData[1].toString());
				}

				elt.addContent(arg);
			}
			return elt;
		}
	}

	/**
	 * Carries makeDataEntry's result: text is the timestamp label returned by toString, dataModel
	 * is null for non-DATASET messages, and newData defaults to true.
	 */
	private static class DataEntry
	{
		private String text;
		private DefaultTableModel dataModel;
		private boolean newData = true;

		public String toString()
		{
			return text;
		}
	}

	private static class ResultElementComparator implements Comparator<Element>
	{
		/**
		 * Orders result columns case-insensitively by their "n" attribute, so "beta" and "Alpha"
		 * sort as Alpha, beta.
		 */
		public int compare(Element a, Element b)
		{
			String nameA = a.getAttributeValue("n");
			String nameB = b.getAttributeValue("n");
			return nameA.compareToIgnoreCase(nameB);
		}
	}

	private final Action importFlashlightAction = new AbstractAction()
	{
		{
			putValue(SHORT_DESCRIPTION, "Import XML data set definition");
			putValue(MNEMONIC_KEY, KeyEvent.VK_I);
			putValue(SMALL_ICON, ImageFinder.getImage("adk-icn-xml.gif"));
		}

		// Opens in the last directory stored under "FileDir" when it still exists, and stores the
		// approved directory back. The root's package and monitoredEntity attributes are matched
		// case-insensitively against the combo names; an unmatched name leaves the current
		// selection. Expressions come from bindings/expression children. Any failure is only
		// printed to the stack trace.
		public void actionPerformed(ActionEvent e)
		{
			JFileChooser chooser = new JFileChooser();
			String dir = GlobalSettings.getValue("FileDir");
			if (dir != null)
			{
				File dirFile = new File(dir);
				if (dirFile.exists())
				{
					chooser.setCurrentDirectory(dirFile);
				}
			}
			chooser.setFileView(Dialogs.FILE_VIEW);
			chooser.setFileFilter(Dialogs.XML_FILE_FILTER);
			chooser.setMultiSelectionEnabled(false);
			if (chooser.showOpenDialog(EvaluateExpressionPanel.this) == JFileChooser.APPROVE_OPTION)
			{
				GlobalSettings.setValue("FileDir", chooser.getCurrentDirectory().getAbsolutePath());
				File f = chooser.getSelectedFile();
				try
				{
					Document doc = XMLHelper.build(f, false);

					String pkg = doc.getRootElement().getAttributeValue("package");

					if (pkg != null)
					{
						for (int i = 0; i < cmbPackage.getModel().getSize(); i++)
						{
							DMPackage dmp = cmbPackage.getModel().getElementAt(i);
							if (dmp.getName().equalsIgnoreCase(pkg))
							{
								// setSelectedItem fires the combo's action event, which
								// actionPerformed handles by scoping the expression editor to this
								// package.
								cmbPackage.setSelectedItem(dmp);
								break;
							}
						}
					}

					String co = doc.getRootElement().getAttributeValue("monitoredEntity");
					if (co != null)
					{
						for (int i = 0; i < cmbMonitoredEntity.getModel().getSize(); i++)
						{
							DMMonitoredEntity dmco = cmbMonitoredEntity.getModel().getElementAt(i);
							if (dmco.getName().equalsIgnoreCase(co))
							{
								cmbMonitoredEntity.setSelectedItem(dmco);
								break;
							}
						}
					}

					Element bindingsElt = doc.getRootElement().getChild("bindings");
					if (bindingsElt != null)
					{
						List<Element> expressionElements = CollectionUtils.cast(bindingsElt.getChildren("expression"), Element.class);
						if (expressionElements != null)
						{
							// Replaces all current expression rows with those from the file.
							tblExpressions.loadExpressions(expressionElements);
						}
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	};

	private final Action exportFlashlightAction = new AbstractAction()
	{
		{
			// The instance initializer sets the tooltip, the Alt+S mnemonic and the icon.
			putValue(SHORT_DESCRIPTION, "Save XML data set definition");
			putValue(MNEMONIC_KEY, KeyEvent.VK_S);
			putValue(SMALL_ICON, ImageFinder.getImage("save_16.gif"));
		}

		// Writes a root element named by the DATASET message type's description, with package and
		// monitoredEntity attributes and a bindings element holding the expressions in the form
		// the import action reads. An IOException is printed and also shown in an error dialog.
		public void actionPerformed(ActionEvent e)
		{
			JFileChooser chooser = new JFileChooser();
			String dir = GlobalSettings.getValue("FileDir");
			if (dir != null)
			{
				File dirFile = new File(dir);
				if (dirFile.exists())
				{
					chooser.setCurrentDirectory(dirFile);
				}
			}
			chooser.setFileView(Dialogs.FILE_VIEW);
			chooser.setFileFilter(Dialogs.XML_FILE_FILTER);
			chooser.setMultiSelectionEnabled(false);
			if (chooser.showSaveDialog(EvaluateExpressionPanel.this) == JFileChooser.APPROVE_OPTION)
			{
				GlobalSettings.setValue("FileDir", chooser.getCurrentDirectory().getAbsolutePath());
				try
				{
					Element eltRoot = new Element(MessageType.DATASET.getDescription());
					eltRoot.setAttribute("package", ((DMPackage) cmbPackage.getSelectedItem()).getName());
					eltRoot.setAttribute("monitoredEntity", ((DMMonitoredEntity) cmbMonitoredEntity.getSelectedItem()).getName());
					Element eltBind = new Element("bindings");
					tblExpressions.populateFlashlightExpressions(eltBind);
					eltRoot.addContent(eltBind);
					File f = chooser.getSelectedFile();
					// The check is case-sensitive, so "set.XML" becomes "set.XML.xml" while
					// "set.xml" is kept.
					if (!f.getCanonicalPath().endsWith(".xml"))
					{
						f = new File(f.getCanonicalPath() + ".xml");
					}

					// try-with-resources closes the stream even when writing fails.
					try (FileOutputStream out = new FileOutputStream(f))
					{
						XMLHelper.getNiceXMLWriter().output(eltRoot, out);
					}
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					Dialogs.showErrorDialog(EvaluateExpressionPanel.this, "Failed to save data set definition", ex, "File error");
				}
			}
		}
	};
}
