/*
 * Builds the property sheet for one query of a procedure. It covers general settings, the command
 * text, the command output columns, the procedure column mappings and the error actions, mostly
 * through nested editors. Those editors share one contract: loadProperty copies the query's state
 * into Swing controls, saveProperty writes it back and reports whether anything changed, and an
 * optional change listener is told about edits as they happen. Two editors talk to the connected
 * agent. One sends the query's procedure as an arbitrary-procedure request to a chosen monitored
 * entity and shows the returned dataset. The other fetches the versioned script files so they can
 * be viewed beside the command. Static helpers choose the monitored entities a query can be tested
 * against and turn a dataset message into table columns.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.aardvark.ConnectManager;
import com.raldaro.adk.aardvark.datamodel.DMAgent;
import com.raldaro.adk.aardvark.datamodel.DMColumn;
import com.raldaro.adk.aardvark.datamodel.DMConnection;
import com.raldaro.adk.aardvark.datamodel.DMErrorAction;
import com.raldaro.adk.aardvark.datamodel.DMMonitoredEntity;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMOutputColumn;
import com.raldaro.adk.aardvark.datamodel.DMPackage;
import com.raldaro.adk.aardvark.datamodel.DMProcedure;
import com.raldaro.adk.aardvark.datamodel.DMPropertiesObject;
import com.raldaro.adk.aardvark.datamodel.DMQuery;
import com.raldaro.adk.aardvark.datamodel.DMResultExpression;
import com.raldaro.adk.aardvark.datamodel.DMTechnology;
import com.raldaro.adk.aardvark.datamodel.DMTechnologyProperty;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.datamodel.DataModelException;
import com.raldaro.adk.aardvark.datamodel.ValidationException;
import com.raldaro.adk.aardvark.ui.NullDataTableCellRenderer;
import com.raldaro.adk.aardvark.ui.ProcedureArgumentsEditor;
import com.raldaro.adk.aardvark.ui.ProcedureExitLabel;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.aardvark.ui.swing.ADKGridBagConstraints;
import com.raldaro.adk.aardvark.ui.swing.DMListCellRenderer;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.aardvark.ui.swing.JPropertyEditor;
import com.raldaro.adk.aardvark.ui.swing.KeywordHighlightingEditor;
import com.raldaro.adk.aardvark.ui.swing.ResultTable;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.aardvark.ui.swing.TableToolTipHandler;
import com.raldaro.adk.aardvark.ui.swing.UIConstants;
import com.raldaro.adk.aardvark.ui.swing.rule.JRule;
import com.raldaro.adk.comm.CommsException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageListener;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.comm.client.StopDispatchingException;
import com.raldaro.adk.configuration.component.ActionFlowControl;
import com.raldaro.adk.configuration.component.TechnologyDefinitionType;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.constants.GeneralConstants;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.AbstractColumn;
import com.raldaro.adk.runtime.collector.script.ScriptCollector;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.ObjectUtil;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.log.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.jdom.Element;

/**
 * Most editors here cast the loaded object to DMQuery and walk getParent() from query to procedure
 * to package, so the object given to them must sit in that tree.
 */
public class PSQuery extends PropertySheet
{
	private static final Log log = new Log(PSQuery.class.getName());
	private ConnectionEditor connEditor;
	
	/**
	 * Count of version-file replies CommandTextEditor still waits for from a remote agent; it is
	 * set when the files are requested, decremented once per matching reply, and reaching zero
	 * triggers the text comparison.
	 */
	private volatile int filesRequested;
	/**
	 * Set by CommandTestActivator.loadProperty and passed to putResultsIntoModel, which looks the
	 * package and procedure up again by these names when a dataset arrives.
	 */
	public String packageName;
	public String procedureName;
	
	public PSQuery(WorkArea workArea, DataModel dataModel)
	{
		super(workArea, dataModel);
	}
	
	/**
	 * Each startNewTab call opens a group, and the editors added after it are shown under that
	 * name; the order of the calls is the order on screen.
	 */
	protected void defineProperties()
	{
		startNewTab("General");
		
		addPropertyEditor("Technology", 
			new QueryTechnologyEditor("Technology", getDataModel(), getWorkArea()));
		
		addPropertyEditor("", new CheckBoxEditor("Script", "Execute as script"));
		
		// The connection editor is kept in a field as well as being registered, so the sheet holds
		// a direct reference to it.
		connEditor = new ConnectionEditor();
		addPropertyEditor("Connection to use", connEditor);
		
		addPropertyEditor("", new MinimumExecutionIntervalEditor());
		addPropertyEditor("", new CallableNameEditor());
	
		addSeparator();
		addPropertyEditor("Guard expr (optional)", new GuardExpressionEditor(getDataModel(), getWorkArea(), "GuardExpression"));
		
		addSeparator();
		addPropertyEditor("Data dependencies", new DataDependencyEditor(getDataModel()));
		
		addSeparator();
		addPropertyEditor("Properties", new QueryPropertiesEditor());
		
		
		startNewTab("Command");
		addPropertyEditor("", new CommandTextEditor(getDataModel()));
		
		addPropertyEditor("", new CommandTestActivator());

		startNewTab("Command Output Columns");
		addPropertyEditor("", new OutputColumnEditor());
		
		startNewTab("Procedure Column Mappings");
		addPropertyEditor("", new ResultEditor(getDataModel(), getWorkArea()));

		startNewTab("Error Actions");
		addPropertyEditor("", new ErrorActionEditor());
	}
	
	/**
	 * Registers a plain properties editor after turning off the encryption-style and hidden
	 * options on its cell editor, which this code casts to JPropertyEditor; the registered editor
	 * is returned to the caller.
	 */
	protected PropertyEditor addGenericProperties()
	{
		PropertiesEditor extProp = new PropertiesEditor();
		JPropertyEditor tCell = (JPropertyEditor)extProp.getPropertyCellEditor();
		tCell.setEncryptionStyleEnabled(false);
		tCell.setHiddenEnabled(false);
		return addPropertyEditor("Properties", extProp);
	}
	/**
	 * Technology chooser that only lets the user pick technologies lying under the package's own
	 * technology path, and that also loads and saves the query's extended-version flag.
	 */
	private static class QueryTechnologyEditor extends TechnologyEditor
	{
		private DefinitionPath basePackagePath;


		public QueryTechnologyEditor(String methodName, DataModel dataModel, WorkArea workArea)
		{
			super(methodName, dataModel, workArea, true, true);
		}
		
		public void loadProperty(DMObject object)
		{
			super.loadProperty(object);
			// The base path comes from the package two levels above the query and is captured at
			// load time, so canSelectCurrent gives meaningful answers only after loadProperty has
			// run.
			DMPackage dmPackage = (DMPackage)object.getParent().getParent();
			basePackagePath = dmPackage.getTechnology();
			super.setExtendedVersion(((DMQuery)object).isExtendedVersion());
		}
		
		public boolean saveProperty(DMObject object)
		{
			DMQuery query = (DMQuery)object;
			boolean changed = super.saveProperty(object);
			// A flip of the extended-version flag alone counts as a change, even when the chosen
			// technology stayed the same.
			if (query.isExtendedVersion() != super.isExtendedVersion())
			{
				query.setExtendedVersion(super.isExtendedVersion());
				changed = true;
			}
			return changed;
		}
		
		/**
		 * Returns false when nothing is selected, when the selected node carries no technology, or
		 * when reading its definition path throws DataModelException; otherwise the superclass
		 * check must also pass.
		 */
		protected boolean canSelectCurrent()
		{
			TreePath path = getTreeValues().getSelectionPath();
			if (path != null)
			{
				DMTechnology technology = (DMTechnology)((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
				if (technology != null)
				{
					try
					{
						return super.canSelectCurrent() && technology.getDefinitionPath().startsWith(basePackagePath);
					}
					catch(DataModelException e)
					{ /* don't care */ }
				}
			}
			return false;
		}
		
	}

	/**
	 * Known-properties editor whose list of names, and whose inherited values, include those of
	 * the connection the query uses.
	 */
	private static class QueryPropertiesEditor extends KnownPropertiesEditor
	{

		public QueryPropertiesEditor()
		{
			super();
		}

		@Override
		public void loadProperty(DMObject object)
		{
			super.loadProperty(object);
			// The names are copied into an ArrayList because the list from Arrays.asList has a
			// fixed size and would reject addAll.
			final List<String> propertyNames = new ArrayList<String>(Arrays.asList(PSProcedure.PROCEDURE_PROPERTIES));
			DMPropertiesObject connection = getConnectionProperties(object);
			if(connection != null)
			{
				propertyNames.addAll(connection.getPropertyNames());
			}
			setPropertyNames(propertyNames.toArray(new String[0]));
		}

		DMPropertiesObject[] findPropertiesFromAncestors(DMObject pObject)
		{
			DMPropertiesObject[] ancestors = super.findPropertiesFromAncestors(pObject);
			DMPropertiesObject connection = getConnectionProperties(pObject);
			if(connection != null)
			{
				// The connection goes at index 0, ahead of every ancestor the superclass found;
				// without a matching connection the ancestor array is returned unchanged.
				final DMPropertiesObject[] combined = new DMPropertiesObject[ancestors.length + 1];
				combined[0] = connection;
				System.arraycopy(ancestors, 0, combined, 1, ancestors.length);
				return combined;
			}
			else
			{
				return ancestors;
			}
		}

		/**
		 * Matches the query's connection name against the package connections, ignoring case, and
		 * returns null when none matches; a null connection name never matches because
		 * equalsIgnoreCase(null) is false.
		 */
		private DMPropertiesObject getConnectionProperties(final DMObject object)
		{
			final DMQuery query = (DMQuery) object;
			final String connectionName = query.getConnectionName();
			final DMPackage dmPackage = (DMPackage) query.getParent().getParent();
			for(final DMConnection dmConnection : dmPackage.getConnections())
			{
				if(dmConnection.getName().equalsIgnoreCase(connectionName))
				{
					return dmConnection;
				}
			}
			return null;
		}
		
		
	}

	/**
	 * Edits the query's minimum execution interval, which the query stores in milliseconds and the
	 * rule shows in whole seconds; a cleared checkbox means an interval of 0.
	 */
	private static class MinimumExecutionIntervalEditor extends JPanel
			implements PropertyEditor
	{
		protected PropertyChangeListener changeListener;
		protected JCheckBox chkTick = new JCheckBox();
		protected JRule rule = new JRule();
		/**
		 * A 5 by 5 black dot that serves as the bullet on the two explanatory labels.
		 */
		protected Icon bulletIcon = new Icon()
		{
			public int getIconHeight()
			{ return 5; }

			public int getIconWidth()
			{ return 5; }

			public void paintIcon(Component c, Graphics g, int x, int y)
			{
				g.setColor(Color.black);
				g.fillOval(x, y, 5, 5);
			}
		};

		public MinimumExecutionIntervalEditor()
		{
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

			add(SwingUtils.makePanel(BoxLayout.Y_AXIS,
					chkTick,
					Box.createVerticalGlue()));

			add(Box.createHorizontalStrut(5));
			
			rule.setHyperRule("Do not allow execution more often than every %I[1-9999999]% seconds");
			add(SwingUtils.makePanel(BoxLayout.Y_AXIS,
					rule,
					new JLabel("Other executions starting within this time will "
						+ "return previously cached results", bulletIcon, JLabel.LEFT),
					new JLabel("Clients cannot subscribe at a faster rate", bulletIcon, JLabel.RIGHT)));
			
			add(Box.createHorizontalGlue());

			// Edits in the rule field and clicks on the checkbox both notify the listener with a
			// non-structural change.
			rule.addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					if (changeListener != null)
						changeListener.propertyChanged(MinimumExecutionIntervalEditor.this, false);
				}
			});

			chkTick.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Ticking the box unlocks the field and resets it to 1; unticking only locks
					// the field and leaves the old number showing.
					rule.setEditable(chkTick.isSelected());
					if(chkTick.isSelected())
					{
						rule.setValue(0, 1);
					}
					if (changeListener != null)
						changeListener.propertyChanged(MinimumExecutionIntervalEditor.this, false);
				}
			});
		}


		public JComponent getPropertyEditor()
		{
			return this;
		}

		/**
		 * Converts milliseconds to seconds by integer division, so a stored 45500 shows as 45; a
		 * stored 0 leaves the box clear and the field locked.
		 */
		public void loadProperty(DMObject object)
		{
			DMQuery query = (DMQuery)object;
			chkTick.setSelected(query.getMinimumExecutionInterval() != 0);
			rule.setValue(0, (int)(query.getMinimumExecutionInterval() / 1000L));
			rule.setEditable(chkTick.isSelected());
		}

		public boolean saveProperty(DMObject object)
		{
			DMQuery query = (DMQuery)object;
			boolean changed;
			if(chkTick.isSelected())
			{
				// Seconds are converted back by multiplying by 1000L, so 30 in the field is
				// compared with, and then stored as, 30000.
				changed = query.getMinimumExecutionInterval() != rule.getIntValue(0) * 1000L;
				query.setMinimumExecutionInterval((int)(rule.getIntValue(0) * 1000L));
			}
			else
			{
				// With the box cleared the interval becomes 0, and that counts as a change only if
				// it was nonzero before.
				changed = query.getMinimumExecutionInterval() != 0;
				query.setMinimumExecutionInterval(0);
			}
			return changed;
		}

		public void setChangeListener(PropertyChangeListener listener)
		{
			this.changeListener = listener;
		}

		public void close()
		{
		}
	}

	/**
	 * Edits the query's callable name, which makes the query run only for a matching 'queryName'
	 * argument; a cleared checkbox stores an empty name.
	 */
	private static class CallableNameEditor extends JPanel
			implements PropertyEditor
	{

		private PropertyChangeListener changeListener;
		private final JCheckBox chkTick = new JCheckBox();
		private final JRule rule = new JRule();

		public CallableNameEditor()
		{
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

			rule.setHyperRule("Query is only executed when the 'queryName' argument is %S%");
			
			add(chkTick);
			add(Box.createHorizontalStrut(5));
			add(rule);
			add(Box.createHorizontalGlue());

			rule.addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					if (changeListener != null)
						changeListener.propertyChanged(CallableNameEditor.this, false);
				}
			});

			chkTick.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					rule.setEditable(chkTick.isSelected());
					if (changeListener != null)
						changeListener.propertyChanged(CallableNameEditor.this, false);
				}
			});
		}

		public JComponent getPropertyEditor()
		{
			return this;
		}

		public void loadProperty(DMObject object)
		{
			DMQuery query = (DMQuery)object;
			// The checkbox reflects isCallable(), and the rule field is editable only while the
			// box is ticked.
			chkTick.setSelected(query.isCallable());
			rule.setValue(0, query.getCallableName());
			rule.setEditable(chkTick.isSelected());
		}

		public boolean saveProperty(DMObject object)
		{
			DMQuery query = (DMQuery)object;

			// b becomes true only when a non-null name equals the stored one, and the method
			// returns !b, so every other path, including a cleared box or an empty field, reports
			// a change.
			boolean b = false;
			if (chkTick.isSelected())
			{
				String name = rule.getStringValue(0);
				if(name == null)
				{
					// An empty field writes null as the callable name.
					query.setCallableName(null);
				}
				else
				{
					b  = name.equals(query.getCallableName());
					query.setCallableName(name);
				}
			}
			else
			{
				query.setCallableName("");
			}
			return !b;
		}

		public void setChangeListener(PropertyChangeListener listener)
		{
			this.changeListener = listener;
		}

		public void close()
		{
		}
	}

	/**
	 * Drop-down of the package's connection names, with a "no connection" entry fixed at index 0.
	 */
	private static class ConnectionEditor extends ChoiceEditor
	{
		public void loadProperty(DMObject object)
		{
			DMQuery query = (DMQuery)object;
			DMProcedure proc = (DMProcedure)query.getParent();
			DMPackage pkg = (DMPackage)proc.getParent();

			// The editor's own action listener is detached while the model is replaced and the
			// selection set, so loading does not count as a user choice; it is attached again at
			// the end.
			removeActionListener(this);
			DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<Object>();

			model.addElement("< No Connection>");
			for(DMConnection conn : pkg.getConnections())
			{
				model.addElement(conn.getName());
			}
			setModel(model);
			if (!Strings.isNullOrEmpty(query.getConnectionName()))
				setSelectedItem(query.getConnectionName());
			else
				setSelectedIndex(0);
			addActionListener(this);
		}

		/**
		 * Index 0 saves an empty connection name, and any other entry saves its string form; this
		 * method always reports a change.
		 */
		public boolean saveProperty(DMObject object)
		{
			DMQuery query = (DMQuery)object;
			if (getSelectedIndex() == 0)
			{
				query.setConnectionName("");
			}
			else
			{
				query.setConnectionName("" + getSelectedItem());
			}
			return true;
		}
	}

	/**
	 * Guard expression editor whose changes are always reported as structural, including a value
	 * picked through the browse button.
	 */
	private static class GuardExpressionEditor extends ExpressionEditor
	{
		public GuardExpressionEditor(DataModel dm, WorkArea wa, String method)
		{
			super(dm, wa, method);
			structuralChange = true;
		}

		public void actionPerformed(ActionEvent e)
		{
			super.actionPerformed(e);
			// The browse button is first handled by the superclass, and only afterwards is the
			// listener told, so it sees the value the browse produced.
			if (e.getSource() == btnBrowse)
			{
				changeListener.propertyChanged(this, structuralChange);
			}
		}

		public void loadProperty(DMObject object)
		{
			DMQuery query = (DMQuery)object;
			DMObject dmo = query.getParent();
			// The scope is narrowed to a package only when the query's direct parent is a
			// DMPackage; in every other case the superclass keeps its own scope.
			if(dmo instanceof DMPackage)
			{
				setScope((DMPackage) dmo);
			}
			super.loadProperty(object);
		}
	}
	/**
	 * Table mapping each result column of the procedure to an expression over the command's
	 * output; column 0 holds the procedure column name, and only column 1 can be edited.
	 */
	private static class ResultEditor extends StringTableEditor
	{
		private DataModel dataModel;
		private WorkArea workArea;
		private ExpressionCellEditor expEditor;
		/**
		 * This button is placed inside the expression cell editor and copies the selected row's
		 * procedure column name into its expression.
		 */
		private JButton useCmdColNameButton = new JButton("Procedure Column Name");
		
		public ResultEditor(DataModel model, WorkArea area)
		{
			super("ResultExpression",
					DMResultExpression.class,
					new String[] { "Procedure Column", "Output Column Expression" },
					new String[] { "Name", "Expression" },
					false);
			dataModel = model;
			workArea = area;
			useCmdColNameButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent actionEvent)
				{
					int row = table.getSelectedRow();
					// The row index is checked against lastValues so that a stale or missing
					// selection cannot index outside the recorded rows.
					if(row >= 0 && row < lastValues.size())
					{
						Object[] rowData = lastValues.get(row);
						if(rowData[0] != null)
						{
							// The row array in lastValues is changed in place and the open dialog
							// text is updated too, so the copied name is visible at once.
							rowData[1] = rowData[0];
							expEditor.setDialogText(rowData[0].toString());
						}
					}
				}
			});

			initUI(true);
		}

		public Dimension getMaximumSize()
		{
			return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
		}

		protected boolean isStructuralChange(int colID)
		{
			return true;
		}

		public boolean isEditable(int col)
		{
			return col == 1;
		}

		protected boolean isAppendable()
		{
			return false;
		}

		protected boolean isOrderable()
		{
			return true;
		}

		/**
		 * The expression editor is created on first request and reused afterwards; loadProperty
		 * calls setScope on it, so it must already exist when a query is loaded.
		 */
		protected TableCellEditor getCellEditor(int column)
		{
			if (column == 1)
			{
				if (expEditor == null)
					expEditor = new ExpressionCellEditor(dataModel, workArea, useCmdColNameButton);
				return expEditor;
			}
			else
			{
				return super.getCellEditor(column);
			}
		}

		/**
		 * Finds the query's expression for a procedure column by name, ignoring case and skipping
		 * unnamed expressions; returns null when none matches.
		 */
		private DMResultExpression findChild(DMQuery query, String colName)
		{
			for (DMResultExpression re : query.getResultExpressions())
			{
				if (re.getName() != null && re.getName().equalsIgnoreCase(colName))
					return re;
			}
			return null;
		}

		/**
		 * Builds the rows in two passes. For example, with procedure columns A, B and C, and query
		 * expressions for B and X, the first pass adds B with its expression and drops X because
		 * the procedure no longer has that column. The second pass adds A and C with blank
		 * expressions, which gives the rows B, A, C.
		 */
		public void loadProperty(DMObject object)
		{
			clear();
			lastValues.clear();

			DMQuery query = (DMQuery)object;
			DMProcedure proc = (DMProcedure)dataModel.findParent(query);
			expEditor.setScope(query);
			
			for (DMResultExpression re : query.getResultExpressions())
			{
				// check for Procedure column removed
				if (proc.findColumn(re.getName()) != null)
				{
					Object[] rowData = new Object[2];
					rowData[0] = re.getName();
					if (re.getExpression() != null)
					{
						rowData[1] = re.getExpression();
					}
					else
					{
						rowData[1] = "";
					}
					addRow(rowData);
					try
					{
						// A failed validation does not stop the row from being shown; it only
						// highlights the row that was just added, and only when the expression
						// reports itself invalid.
						re.validate();
					}
					catch (ValidationException ve)
					{
						if (!re.isValid())
						{
							super.setRowHighlight(getRowCount() - 1, true);
						}
					}
					addLastValue(rowData);
				}
			}
			for (DMColumn col : proc.getResultColumns())
			{
				DMResultExpression expr = findChild(query, col.getText());
				if (expr == null)
				{
					Object[] rowData = { col.getText(), "" };
					addRow(rowData);
					addLastValue(rowData);
				}
			}
			repaint();
		}
	}
	
	/**
	 * Test panel that sends the query's procedure to a chosen monitored entity and shows the
	 * dataset that comes back; it is an inner class because it uses the sheet's packageName,
	 * procedureName, data model and work area.
	 */
	private class CommandTestActivator extends JPanel
			implements PropertyEditor, MessageListener, ActionListener
	{
		private final JButton btnTest = new JButton("Test Command Against");
		private final JComboBox<Object> cmbExecutionTarget = new JComboBox<Object>();
		/**
		 * Request XML is rebuilt on every load; the request-details child is kept as a field so
		 * that actionPerformed can add the target entity to it just before sending.
		 */
		private Element messageRequest;
		private Element requestDetails;
		/**
		 * The last chosen target is kept across reloads and reselected when the combo is refilled.
		 */
		private Object lastSelection;
		/**
		 * Sequence number of the most recent request; only a DATASET carrying this number is taken
		 * as its result.
		 */
		private String requestId;
		private final ResultTable resultsTable = new ResultTable();
		private JScrollPane resultsScroll = null;
		private final JButton btnClose = new JButton("Hide");
		private final JCheckBox chkTranspose = new JCheckBox("Transpose");
		private final ProcedureExitLabel exitLabel = new ProcedureExitLabel();
		private final ProcedureArgumentsEditor argsEditor = new ProcedureArgumentsEditor();
		private DMQuery dmQuery;
		
		public CommandTestActivator()
		{
			initUI();
		}

		private void initUI()
		{
			setLayout(new BorderLayout());

			JPanel eastPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
			eastPanel.add(chkTranspose);
			eastPanel.add(btnClose);
			
			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new BorderLayout(3,3));

			btnTest.setMinimumSize(new Dimension(64,22));
			buttonPanel.add(btnTest, BorderLayout.WEST);
			buttonPanel.add(cmbExecutionTarget, BorderLayout.CENTER);
			buttonPanel.add(argsEditor, BorderLayout.SOUTH);
			buttonPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
			buttonPanel.setMinimumSize(buttonPanel.getMaximumSize());
			
			resultsScroll = new JScrollPane(resultsTable);
			resultsScroll.setMinimumSize(new Dimension(Integer.MAX_VALUE, 100));
			resultsScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
			resultsScroll.setPreferredSize(new Dimension(Integer.MAX_VALUE, 200));
			resultsScroll.setVisible(false);

			// Without a connection at build time the test controls start disabled; loadProperty
			// enables them again once a connection exists.
			if (ConnectManager.getConnection() == null)
			{
				btnTest.setEnabled(false);
				cmbExecutionTarget.setEnabled(false);
			}

			buttonPanel.add(eastPanel, BorderLayout.EAST);
			
			add(buttonPanel, BorderLayout.CENTER);
			add(resultsScroll, BorderLayout.NORTH);

			cmbExecutionTarget.setRenderer(new DMListCellRenderer());
			// The combo and the panel are capped at the test button's preferred height so the row
			// stays compact until results are shown.
			cmbExecutionTarget.setMaximumSize(new Dimension(Integer.MAX_VALUE, btnTest.getPreferredSize().height));
			setMaximumSize(new Dimension(Integer.MAX_VALUE, btnTest.getPreferredSize().height));
			
			btnTest.addActionListener(this);
			btnTest.setMnemonic('t');
			
			resultsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			resultsTable.setDefaultRenderer(Object.class, new NullDataTableCellRenderer());
			new TableToolTipHandler(resultsTable);
			
			chkTranspose.setVisible(false);
			// The transpose box starts from the shared ResultTable setting, and toggling it
			// re-lays out the current results.
			chkTranspose.setSelected(ResultTable.isTransposed());
			chkTranspose.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					resultsTable.transposeTable(chkTranspose.isSelected());
				}
			});

			btnClose.setVisible(false);
			// Hide removes the result area and its two controls, then re-lays out the sheet; the
			// next dataset shows them again.
			btnClose.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					resultsScroll.setVisible(false);
					btnClose.setVisible(false);
					chkTranspose.setVisible(false);
					resultsScroll.revalidate();
					updatePanelSizes();
				}
			});

		}
		
		public JComponent getPropertyEditor()
		{
			return this;
		}

		public void loadProperty(DMObject object)
		{
			dmQuery = (DMQuery)object;
			DMProcedure dmProcedure = (DMProcedure)dmQuery.getParent();
			DMPackage dmPackage = (DMPackage)dmProcedure.getParent();
			argsEditor.loadProperty(dmProcedure);

			packageName = dmPackage.getName();
			procedureName = dmProcedure.getName();

			// The targets are the monitored entities chosen by createCompatibileMEsModel; the
			// previous choice is restored only if one exists.
			DefaultComboBoxModel<Object> model = createCompatibileMEsModel(getDataModel(), dmProcedure, dmQuery);

			cmbExecutionTarget.setModel(model);
			if (lastSelection != null)
				cmbExecutionTarget.setSelectedItem(lastSelection);
			
			// The root "ADK.Data" gets request-details with the package, procedure and, when one
			// is set, queryname attributes, followed by the procedure's own XML.
			messageRequest = new Element("ADK.Data");
			requestDetails = new Element("request-details");

			if (dmPackage.getName() != null)
				requestDetails.setAttribute("package", dmPackage.getName());
			if (dmProcedure.getName() != null)
				requestDetails.setAttribute("procedure", dmProcedure.getName());
			if(!Strings.isNullOrEmpty(dmQuery.getCallableName()))
			{
				requestDetails.setAttribute("queryname", dmQuery.getCallableName());
			}
			messageRequest.addContent(requestDetails);

			try
			{
				// The procedure XML is detached first because JDOM refuses to add an element that
				// still has a parent; if toXML fails, the request goes out without it and only a
				// log entry is written.
				messageRequest.addContent(dmProcedure.toXML().detach());
			}
			catch (DataModelException e)
			{
				log.error("failed to create procedure for query test button", e);
			}

			resultsTable.setModel(new DefaultTableModel());

			if (ConnectManager.getConnection() != null)
			{
				// With a connection present, the test button is enabled only when at least one
				// compatible target exists.
				btnTest.setEnabled(model.getSize() > 0);
				cmbExecutionTarget.setEnabled(true);
			}
		}

		public void actionPerformed(ActionEvent e)
		{
			// Earlier results are cleared and the panels resized before anything is sent, so a
			// failed attempt leaves no stale data behind.
			resultsTable.setModel(new DefaultTableModel());
			updatePanelSizes();

			Message request = new Message(MessageType.ARBITRARY_PROCEDURE);
			requestDetails.setAttribute("monitoredEntity", ((DMMonitoredEntity)cmbExecutionTarget.getSelectedItem()).getName());

			final Element argsElement = argsEditor.createElement();
			// Any "arguments" child from an earlier test is removed and replaced with the editor's
			// current arguments, so repeated tests do not pile up argument elements.
			messageRequest.removeChild("arguments");
			if(argsElement != null)
			{
				messageRequest.addContent(argsElement);
			}

			request.setXMLData(messageRequest);
			lastSelection = cmbExecutionTarget.getSelectedItem();

			try
			{
				if(ConnectManager.getConnection() != null)
				{
					// The listener is registered before the request goes out, and the sequence
					// number that sendMessage assigned is read back afterwards.
					ConnectManager.getConnection().addMessageListener(this);
					ConnectManager.getConnection().sendMessage(request);
					requestId = request.getProperty("SequenceNumber");
				}
			}
			catch (CommsException ex)
			{
				Dialogs.showErrorDialog(this,
						"An error occurred while communicating with the agent",
						ex,
						"Communications Error");
				// When sending fails, an error dialog is shown and the waiting dialog never opens.
				return;
			}
			
			// Cancelling only closes the waiting dialog; the listener stays registered until an
			// error response or the matching dataset arrives.
			Dialogs.showWaitingDialog(getWorkArea(), "Waiting for results", new Dialogs.CancelListener()
			{
				public void waitingCancelled()
				{
					Dialogs.hideWaitingDialog();
				}
			});
		}
		
		/**
		 * An ERROR_RESPONSE ends the wait whatever its sequence number, and the exception stops it
		 * from reaching other listeners. A DATASET is used only when its SequenceNumber equals
		 * requestId; every other message is ignored and null is returned.
		 */
		public Message processMessage(Message msg)
		{
			if (msg.getMessageType().equals(MessageType.ERROR_RESPONSE))
			{
				Dialogs.hideWaitingDialog();
				stopListening();
				Dialogs.showErrorDialog(this, msg, "Agent error");
				throw new StopDispatchingException("Don't dispatch this message to any other listeners");
			}
			else if (msg.getMessageType().equals(MessageType.DATASET)
					&& msg.getProperty("SequenceNumber") != null
					&& msg.getProperty("SequenceNumber").equals(requestId))
			{
				Dialogs.hideWaitingDialog();
				stopListening();
				
				javax.swing.table.DefaultTableModel model = new javax.swing.table.DefaultTableModel();
				
				String strNewData = msg.getProperty("newData");
				// The data counts as new when the newData property is missing or equals
				// GeneralConstants.BOOLEAN_TRUE, ignoring case; results that are not new are drawn
				// in gray instead of black.
				boolean newData = strNewData == null || strNewData.equalsIgnoreCase(GeneralConstants.BOOLEAN_TRUE);
				
				final String errorMessage = putResultsIntoModel(msg, model, getDataModel(), packageName, procedureName);
				exitLabel.load(model);
				
				if (newData)
				{
					resultsTable.setForeground(Color.BLACK);
				}
				else
				{
					resultsTable.setForeground(Color.GRAY);
				}
				
				resultsTable.setModel(model);
				SwingUtils.sizeTableColumns(resultsTable, 300);

				// The first result reveals the scroll area together with the Hide and Transpose
				// controls; later results simply replace the model.
				if (!resultsScroll.isVisible())
				{
					btnClose.setVisible(true);
					chkTranspose.setVisible(true);
					resultsScroll.setVisible(true);
					updatePanelSizes();
				}
				
				// Warnings about key columns are shown only after the table has been filled, so
				// the user can see the rows they refer to.
				if(errorMessage != null)
				{
					Dialogs.showErrorDialog(errorMessage);
				}
			}
			return null;
		}
		
		private void stopListening()
		{
			if(ConnectManager.getConnection() != null )
			{
				ConnectManager.getConnection().removeMessageListener(CommandTestActivator.this);
			}
		}
		
		/**
		 * Only remembers the chosen target; the test panel never changes the query, so it always
		 * reports no change.
		 */
		public boolean saveProperty(DMObject obj)
		{
			lastSelection = cmbExecutionTarget.getSelectedItem();
			return false;
		}
		
		public void setChangeListener(PropertyChangeListener listener)
		{
			// no changes 
		}
		public void close()
		{
			// no-op
		}
	}

	/**
	 * Editor for the query's command text that, for queries kept in external files, also shows the
	 * file of every compatible technology version in its own tab, read from local disk or fetched
	 * from a remote agent.
	 */
	private class CommandTextEditor extends JPanel
		implements PropertyEditor, FocusListener, MessageListener, KeyListener
	{
		private final DataModel dataModel;
		private PropertyChangeListener changeListener;
		/**
		 * Maps the sequence number of each outstanding file request to the panel that will show
		 * the reply; registration and reply handling both lock on this map.
		 */
		private final Map<Integer, VersionEditorPanel> messageVersionMap = new ConcurrentHashMap<Integer, VersionEditorPanel>();
		/**
		 * Set by saveProperty so that the reload that follows a save can be skipped once.
		 */
		private boolean justSaved = false;
		private final KeywordHighlightingEditor commandEditor = new KeywordHighlightingEditor();
		private final JTabbedPane versionsTabs = new JTabbedPane();
		private final JPanel editorsPanel = new JPanel();
		private List<String> versions;
		private List<VersionEditorPanel> versionEditorPanelList = new ArrayList<VersionEditorPanel>();
		
		public CommandTextEditor(DataModel dataModel)
		{
			this.dataModel = dataModel;
			setLayout(new BorderLayout());
			commandEditor.setFont(UIConstants.MONOSPACED_FONT);
			commandEditor.setMinimumSize(new Dimension(200, 50));
			commandEditor.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
			commandEditor.setPreferredSize(commandEditor.getMinimumSize());
			versionsTabs.setMinimumSize(new Dimension(200, 100));
			versionsTabs.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
			versionsTabs.setPreferredSize(versionsTabs.getMinimumSize());
			versionsTabs.setBorder(BorderFactory.createTitledBorder(" View of versioned files on local disk "));
			editorsPanel.setLayout(new BorderLayout());
			editorsPanel.setBorder(BorderFactory.createEmptyBorder());
			add(editorsPanel);
			commandEditor.addFocusListener(this);
			commandEditor.getEditor().addKeyListener(this);
		}

		public JComponent getPropertyEditor()
		{
			return this;
		}

		public void loadProperty(DMObject object)
		{
			DMQuery query = (DMQuery)object;
			// When the editor already holds the text that was just saved, reloading is skipped, so
			// the caret is not moved back to the start; the flag is cleared so the next load runs
			// in full.
			if (ObjectUtil.equal(commandEditor.getText(), query.getCommandText()) && justSaved)
			{	// Skip reloading the text that was just saved
				justSaved = false;
				return;
			}
			
			DMProcedure proc = (DMProcedure)query.getParent();
			DMPackage pkg = (DMPackage)proc.getParent();
			DMConnection conn = pkg.findConnection(query.getConnectionName());
			
			// Tabs, window-focus listeners and pending requests from the previous load are
			// discarded first; replies to old requests then find no map entry and are ignored.
			versionsTabs.removeAll();
			removeWindowFocusListeners();
			synchronized (messageVersionMap)
			{
				messageVersionMap.clear();
			}
			if (query.isExternalFile())
			{
				try 
				{				
					DMTechnology queryTechnology = dataModel.getAgent().findTechnology(query.getTechnology());
					if (queryTechnology != null)
					{
						DMTechnology brandTech;
						// For a VERSION technology the parent is used as the brand, so all sibling
						// versions are listed; any other technology is taken as the brand itself.
						if (queryTechnology.getType() == TechnologyDefinitionType.VERSION)
							brandTech = (DMTechnology)queryTechnology.getParent();
						else
							brandTech = queryTechnology;
						DMAgent agent = (DMAgent) pkg.getParent();
						// For a remote agent the directory is empty, so local paths begin with the
						// file separator and the tab title omits the agent directory.
						String agentDir = agent.isRemote() ? "" : agent.getAgentDirectoryName();
						versionsTabs.setBorder(BorderFactory.createTitledBorder(" View of versioned files from " + agentDir + File.separator + Package.class.getSimpleName() + File.separator + pkg.getName() + " "));
							
						versions = new ArrayList<String>();
						// A child version is listed only if no other query of the same procedure
						// targets it and isCompatibleWith accepts it; the names are then sorted,
						// and that order is also the tab order.
						for (DMTechnology childTech : brandTech.getTechnologyChildren())
							if (isPreferredQuery(proc, query, childTech) && isCompatibleWith(queryTechnology, childTech, query.isExtendedVersion()))
								versions.add(childTech.getName());
						Collections.sort(versions);
						// Only a remote agent answers through messages, so only then does the
						// editor listen; local files are read straight away inside requestData.
						if (agent.isRemote() && ConnectManager.getConnection() != null)
							ConnectManager.getConnection().addMessageListener(this);
						filesRequested = versions.size();
						versionEditorPanelList.clear();
						int tab = 0;
						for (String version : versions)
						{
							VersionEditorPanel versionEditorPanel = new VersionEditorPanel(version, agent, conn, pkg, query, agentDir, versionsTabs, tab++);
							versionEditorPanelList.add(versionEditorPanel);
							versionsTabs.addTab(version, versionEditorPanel);									
							versionEditorPanel.requestData();
						}
						// For a local agent every file was loaded synchronously in the loop above,
						// so the texts can be compared straight away.
						if (!agent.isRemote())
							compareCommandText();
					}
				}
				catch (DataModelException e)
				{ 
					log.error("loadProperty(" + object + ")", e); 
				}
			}


			// The collector name is what the highlighting editor is given: the connection's
			// collector, the script collector for script queries, or none.
			if (conn != null)
			{
				commandEditor.setCollectorName(conn.getCollectorName());
			}
			else if (query.isScript())
			{
				commandEditor.setCollectorName(ScriptCollector.class.getSimpleName());
			}
			else
			{
				commandEditor.setCollectorName(null);
			}
			commandEditor.setText(query.getCommandText());
			commandEditor.getEditor().setCaretPosition(0);
			editorsPanel.removeAll();
			// External-file queries show the command above the version tabs in a vertical split;
			// other queries show only the command editor.
			if (query.isExternalFile())
			{
			    JSplitPane splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			    splitter.setTopComponent(commandEditor);
			    splitter.setBottomComponent(versionsTabs);
			    editorsPanel.add(splitter);
			}
			else
			    editorsPanel.add(commandEditor);
		}

		/**
		 * Rejects b when its "hidden" property is "true", ignoring case. Accepts b when its path
		 * starts with a's path. For two versions sharing a parent, accepts b only when a is
		 * extended and b's version is at least a's, so with a at version 2 and extended, versions
		 * 2 and 3 pass and version 1 does not.
		 */
		private boolean isCompatibleWith(DMTechnology a, DMTechnology b, boolean aExtended) throws DataModelException
		{
			DMTechnologyProperty property = b.getProperty("hidden");
			if (property != null && property.getValue().equalsIgnoreCase("true"))
				return false;
			if (b.getDefinitionPath().startsWith(a.getDefinitionPath()))
				return true;
			if (a.getParent().getDefinitionPath().equals(b.getParent().getDefinitionPath()))
				return (aExtended && b.getVersion() >= a.getVersion());
			return false;
		}
		
		/**
		 * Returns false as soon as another query of the procedure, other than this one, has a
		 * technology equal to tech's definition path; the query itself is skipped by identity.
		 */
		private boolean isPreferredQuery(DMProcedure proc, DMQuery query, DMTechnology tech) throws DataModelException
		{
			for (Iterator<DMQuery> it = proc.getQueries().iterator(); it.hasNext();)
			{
				DMQuery q = it.next();
				if (q == query)
					continue;
				if (q.getTechnology().equals(tech.getDefinitionPath()))
					return false;
			} 
			return true;
		}
		
		/**
		 * Writes the text only when it differs, and sets justSaved so that the reload which
		 * follows keeps the editor as it is.
		 */
		public boolean saveProperty(DMObject object)
		{
			DMQuery query = (DMQuery)object;
			if (!commandEditor.getText().equals(query.getCommandText()))
			{
				query.setCommandText(commandEditor.getText());
				justSaved = true;
				return true;
			}
			return false;
		}

		public void setChangeListener(PropertyChangeListener listener)
		{
			this.changeListener = listener;
		}

		public void close()
		{
			commandEditor.removeFocusListener(this);
			removeWindowFocusListeners();
		}

		/**
		 * Detaches every version panel from the dialog parent's window focus, so panels from
		 * earlier loads stop reacting to window focus.
		 */
		private void removeWindowFocusListeners()
		{
			for (VersionEditorPanel panel : versionEditorPanelList)
				getWorkArea().getDialogParent().removeWindowFocusListener(panel);
		}

		public void focusGained(FocusEvent e) {}
		/**
		 * Temporary focus losses, such as a popup opening, are ignored; only a permanent loss
		 * reports an edit.
		 */
		public void focusLost(FocusEvent e)
		{
			if (!e.isTemporary() && changeListener != null)
				changeListener.propertyChanged(this, false);
		}
		
		/**
		 * Handles only replies whose sequence number is in the map, removing the entry so each
		 * reply is used once. A document reply fills the panel and records the reported file path.
		 * A simple response shows its exitStatus, or the no-script note when that status contains
		 * "cannot find the file specified".
		 */
		public Message processMessage(Message message) throws ProcessMessageException
		{
			Integer seqNum = message.getSequenceNumber();
			synchronized (messageVersionMap) 
			{
				if (messageVersionMap.containsKey(seqNum))
				{
					VersionEditorPanel versionEditorPanel = messageVersionMap.remove(seqNum);
					if (message.getMessageType() == MessageType.CONFIG_DOCUMENT_REPLY)
					{					
						Element doc = message.getXMLData().getChild("document");
						versionEditorPanel.setText(doc.getText());
						versionEditorPanel.setFileName(message.getProperty("File", ""));
					}
					else if (message.getMessageType() == MessageType.SIMPLE_RESPONSE)
					{
						String errMsg = message.getProperty("exitStatus");
						if (errMsg.contains("cannot find the file specified"))
							errMsg = "# No script for this version";
						versionEditorPanel.setText(errMsg);
					}
					// The counter goes down only for replies to this editor's own requests; when
					// the last one arrives, listening stops and the versions are compared.
					if (--filesRequested == 0)
					{
						if (ConnectManager.getConnection() != null)
							ConnectManager.getConnection().removeMessageListener(this);
						compareCommandText();
					}
				}
			}	
			return null;
		}

		/**
		 * Labels each version after the first with the earlier versions whose text is identical
		 * once whitespace is removed. For example, if versions v1, v2 and v3 all have the same
		 * text, v3 gets "* Same as v1, v2 (excluding whitespace)", and v2 gets "* Same as v1
		 * (excluding whitespace)".
		 */
		void compareCommandText() 
		{
			for (int vi=1; vi<versionEditorPanelList.size(); vi++)
			{
				String same = "* Same as ";
				boolean someSame = false;
				for (int sameIx=0; sameIx<vi; sameIx++)
				{
					if (isSameText(sameIx, vi))
					{
						if (someSame)
							same += ", ";
						someSame = true;
						same += versions.get(sameIx);
					}
				}
				if (someSame)
					versionEditorPanelList.get(vi).setSameLabel(same + " (excluding whitespace)");
				else
					versionEditorPanelList.get(vi).setSameLabel("");
			}
		}

		private boolean isSameText(int firstIndex, int secondIndex)
		{
			String first = removeWhitespace(versionEditorPanelList.get(firstIndex).getText());
			String second = removeWhitespace(versionEditorPanelList.get(secondIndex).getText());
			return first.equals(second);
		}

		/**
		 * Deletes newlines, carriage returns, tabs, spaces and the other character listed in the
		 * class, so differences in layout alone do not count.
		 */
		private String removeWhitespace(String text) 
		{
			return text.replaceAll("[\\n\\r\\t \32]", "");
		}


		public void keyPressed(KeyEvent e)
		{ 
		}
		/**
		 * Every key release reports a non-structural change, so the sheet learns of typing without
		 * waiting for focus to leave.
		 */
		public void keyReleased(KeyEvent e)
		{
			if (changeListener != null)
				changeListener.propertyChanged(this, false);
		}
		public void keyTyped(KeyEvent e)
		{ 
		}

		/**
		 * One version tab: a read-only view of that version's script file, an Edit or Duplicate
		 * button, and a label naming earlier versions with the same text.
		 */
		private class VersionEditorPanel extends JPanel implements FocusListener, WindowFocusListener
		{
			private JButton editButton;
			private final String version;
			private String fileName;
			private KeywordHighlightingEditor versionEditor;
			private JLabel sameLabel;
			private long lastModified;
			private JTabbedPane versionsTabs;
			private int tab;
			private DMAgent agent;
			private String shortFileName;
	
			VersionEditorPanel(String pVersion, DMAgent agent, DMConnection conn, DMPackage pPackage, DMQuery pQuery, String pAgentDir, JTabbedPane pVersionsTabs, int pTab)
			{ 
				super();
				this.version = pVersion;
				this.agent = agent;
				this.versionsTabs = pVersionsTabs;
				this.tab = pTab;
				this.setLayout(new GridBagLayout());
				ADKGridBagConstraints cons = new ADKGridBagConstraints();
				versionEditor = new KeywordHighlightingEditor();
				versionEditor.setFont(UIConstants.MONOSPACED_FONT);
				if (conn != null)
				{
					versionEditor.setCollectorName(conn.getCollectorName());
				}
				else
				{
					versionEditor.setCollectorName(ScriptCollector.class.getSimpleName());
				}
				versionEditor.setEditable(false);
				// The relative path is Package/<package>/<version>/<external file>, using the
				// simple name of Package and the platform separator; the full path puts the agent
				// directory in front of it.
				this.shortFileName = Package.class.getSimpleName() + File.separator + pPackage.getName() + File.separator + version + File.separator + pQuery.getExternalFileName();
				this.fileName = pAgentDir + File.separator + shortFileName;
				versionEditor.setFilePath(shortFileName);
				add(versionEditor, cons.constrainFillBoth().setGridwidth(3));
				versionEditor.getEditor().addFocusListener(this);
				// Every panel listens for the dialog window regaining focus, so edits made in an
				// outside editor are picked up; the listener is removed by
				// removeWindowFocusListeners or finalize.
				getWorkArea().getDialogParent().addWindowFocusListener(this);
				editButton = new JButton("Edit");
				editButton.addActionListener(new ActionListener()
				{
					public void actionPerformed( final ActionEvent e )
					{
						if (editButton.getText().equals("Edit"))
							editFile();
						else
							duplicateFile();
					}
				} );
				// For a remote agent, Edit starts disabled; setFileName enables it only when the
				// path reported back exists on this machine.
				editButton.setEnabled(!agent.isRemote());
				add(editButton, cons.nextY().constrainLabel());
				sameLabel = new JLabel();
				add(sameLabel, cons.nextX().constrainLabel());
				add(new JLabel(), cons.nextX().constrainFillHoriz());
				versionEditor.getEditor().setCaretPosition(0);
			}

			/**
			 * A remote agent gets a message request and a "Loading..." placeholder, and a send
			 * failure shows the exception text in its place; a local agent has its file read at
			 * once.
			 */
			public void requestData()
			{
				if (agent.isRemote())
				{
					versionEditor.setText("Loading...");
					try
					{
						requestFile(shortFileName);
					}
					catch(CommsException e)
					{
						versionEditor.setText(e.getMessage()); 
					}
					editButton.setText("Edit");
				}
				else
				{
					loadFromFile();
				}
			}

			public void setFileName(final String pFileName)
			{
				// The reported path is taken only if it is non-empty and exists locally; the
				// button update is posted to the Swing event thread because this runs from message
				// processing.
				if (Strings.isNotEmpty(pFileName) && new File(pFileName).exists())
				{
					fileName = pFileName; 
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run() 
						{
							editButton.setEnabled(true);
							editButton.setText("Edit");				
						}
					});
				}
			}

			/**
			 * Detaches this panel from window focus events when it is garbage-collected, in case
			 * it was never detached earlier.
			 */
			protected void finalize() throws Throwable
			{
				getWorkArea().getDialogParent().removeWindowFocusListener(this);
			}

			public String getText()
			{
				return versionEditor.getText();
			}

			private void loadFromFile()
			{
				try
				{
					File file = new File(fileName);
					if (!file.exists())
					{
						File parentDirectory = file.getParentFile();
						file = new File(parentDirectory + "\\..\\..\\..\\..\\scripts\\SQL\\Procedure\\"
							+ parentDirectory.getParentFile().getName()
							+ "\\"
							+ parentDirectory.getName()
							+ "\\" 
							+ file.getName());
						if (file.exists())
						{
							fileName = file.getCanonicalPath();
						}
					}
					setText(FileUtils.readFileContents(fileName));
					editButton.setText("Edit");				
					// The modification time is recorded so that checkForFileChanges can tell when
					// the file was edited outside the tool.
					lastModified = new File(fileName).lastModified();
				}
				catch (IOException e)
				{
					setText("# No script for this version");
					editButton.setText("Duplicate");
					// A read failure leaves the no-script note, switches the button to Duplicate
					// and sets lastModified to 0, which turns off change checks.
					lastModified = 0;
				}
			}

			/**
			 * Tabs whose content is a real script get " *" added to their title once; the
			 * no-script note never marks a tab.
			 */
			public void setText(String text)
			{
				versionEditor.setText(text);
				if (tab<versionsTabs.getTabCount() && !text.trim().equalsIgnoreCase("# No script for this version") 
						&& !versionsTabs.getTitleAt(tab).endsWith(" *"))
					versionsTabs.setTitleAt(tab, versionsTabs.getTitleAt(tab) + " *");
			}

			public void setSameLabel(String text)
			{
				sameLabel.setText(text);
			}

			/**
			 * Hands the path to cmd /C, which opens the file with the program the Windows shell
			 * associates with it; a failure is shown in a dialog.
			 */
			private void editFile()
			{
				try
				{						
					Runtime.getRuntime().exec(new String[] { "cmd", "/C", fileName });
				}
				catch (IOException exception)
				{
					Dialogs.showErrorDialog(this, "Editing failed: " + fileName, exception, "Edit Error");
				}
			}

			/**
			 * Searches the versions that sort before this one, nearest first, copies the first
			 * existing file into this path, reloads and re-compares, and then opens the file for
			 * editing. The search relies on versions and versionEditorPanelList sharing the same
			 * index order.
			 */
			private void duplicateFile()
			{
				try
				{						
					for (int vi=versions.size()-1; vi>=0; vi--)
						if (versions.get(vi).compareTo(version) < 0)
							if (versionEditorPanelList.get(vi).isCopiedTo(fileName))
							{
								editButton.setText("Edit");
								loadFromFile();
								compareCommandText();
								break;
							}
					editFile();
				}
				catch (IOException exception)
				{
					Dialogs.showErrorDialog(this, "Editing failed: " + fileName, exception, "Edit Error");
				}
			}

			/**
			 * Copies this panel's file to target and returns true, or returns false without
			 * copying when this panel's file does not exist.
			 */
			private boolean isCopiedTo(String target) throws IOException
			{
				File file = new File(fileName); 
				if (file.exists())
				{
					FileUtils.copyFile(file,  new File(target));
					return true;
				}
				else
					return false;		
			}

			/**
			 * Registration happens while holding the map lock, so a reply handled in
			 * processMessage, which takes the same lock, cannot be looked up before its entry
			 * exists.
			 */
			private void requestFile(final String fileName) throws CommsException
			{
				synchronized (messageVersionMap)
				{
					Message msg = new Message(MessageType.CONFIG_DOCUMENT_REQUEST);
					msg.setProperty("File", fileName);
					// With no connection, or a connection that is not connected, no request is
					// sent, and the CommsException is shown in the editor by requestData.
					if ((ConnectManager.getConnection() != null) && (ConnectManager.getConnection().isConnected()))
						messageVersionMap.put(ConnectManager.getConnection().sendMessage(msg), this);
					else
						throw new CommsException("Cannot connect to agent");
				}
			}

			public void focusGained(FocusEvent e)
			{
				checkForFileChanges();
			}

			/**
			 * Does nothing when lastModified is 0. A file that has disappeared is treated as
			 * newer, so the reload replaces its text with the no-script note.
			 */
			private void checkForFileChanges()
			{
				if (lastModified > 0)
				{ 
					File file = new File(fileName);
					long modified = file.exists() ? file.lastModified() : lastModified+1;
					if (modified > lastModified)
					{
						loadFromFile();
						compareCommandText();
					}
				}
			}

			public void focusLost(FocusEvent e)
			{ 	}

			public void windowGainedFocus(WindowEvent e)
			{
				checkForFileChanges();
			}

			public void windowLostFocus(WindowEvent e)
			{ }
		}

	}

	/**
	 * Table of error codes and the flow control to apply for each one; the first column is the
	 * key.
	 */
	private static class ErrorActionEditor extends StringTableEditor
	{
		private TextAreaCellEditor cellEditor;
		private TableCellEditor flowEditor;
		
		public ErrorActionEditor()
		{
			super("ErrorAction", DMErrorAction.class, 
					new String[] { "Error code", "Flow" }, new String[] { "Code", "FlowControlAsString" });
			setFirstColumnIsKey(true);
		}

		protected boolean isStructuralChange(int colID)
		{
			return true;
		}
			
		protected void initUI(boolean firstTime)
		{
			super.initUI(firstTime);
			setMinimumSize(new Dimension(0, 100));
			setPreferredSize(new Dimension(getPreferredSize().width, 200));
			setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
			
			// After every model change, any row shorter than 18 pixels is raised to 18 so that
			// edited rows stay readable.
			table.getModel().addTableModelListener(new TableModelListener()
			{
				public void tableChanged(TableModelEvent e)
				{
					for (int i = 0; i < table.getRowCount(); i++)
						if (table.getRowHeight(i) < 18)
							table.setRowHeight(i, 18);
				}
			});
		}
		
		protected int getColumnWidth(int col)
		{
			switch (col)
			{
				case 0 : return 100;
				case 1 : return 125;
				case 2 : return super.getColumnWidth(col);
				default : return 70;
			}
		}
		
		protected int getMaxColumnWidth(int col)
		{
			switch (col)
			{
				case 0 : return 100;
				case 1 : return 125;
				case 2 : return super.getMaxColumnWidth(col);
				default : return 70;
			}
		}
		
		/**
		 * Column 1 shows the flow control by its display name, and a missing flow control shows as
		 * null.
		 */
		protected Object getProperty(int idx, Object object)
		{
			switch (idx)
			{
				case 1:
					ActionFlowControl flow = ((DMErrorAction)object).getFlowControl();
					return flow != null ? flow.getDisplayName() : null;
				default: return super.getProperty(idx, object);
			}
		}
		
		/**
		 * Column 1 turns the chosen display name back into an ActionFlowControl through
		 * CollectionUtils.fromDisplayName.
		 */
		protected void setProperty(int idx, Object object, Object value)
		{
			switch (idx)
			{
				case 1:
					((DMErrorAction)object).setFlowControl(CollectionUtils.fromDisplayName(ActionFlowControl.class, (String)value));
					break;
				default:super.setProperty(idx, object, value);
				break;
			}
		}
		
		protected TableCellEditor getCellEditor(int column)
		{
			switch (column)
			{
				case 1: 
					// The flow combo is built once from the display names of the allowed
					// error-action flow controls and then reused.
					if (flowEditor == null)
						flowEditor = new ListComboCellEditor(CollectionUtils.getDisplayNames(DMErrorAction.getErrorActionFlowControls()));
					return flowEditor; 
				case 2:
					if (cellEditor == null)
						cellEditor = new TextAreaCellEditor();
					return cellEditor;
				default: return super.getCellEditor(column); 
			}
		}
		
		protected TableCellRenderer getCellRenderer(int column)
		{
			switch (column)
			{
				case 3: 
					if (cellEditor == null)
						cellEditor = new TextAreaCellEditor();
					return cellEditor;
					default: return super.getCellRenderer(column); 
			}
		}
	}
	
	/**
	 * Table of the command's output columns, each with a name and a data type; saving rebuilds the
	 * query's whole list from the rows.
	 */
	private static class OutputColumnEditor extends EditTable
	{
		private TableCellEditor dataTypeEditor;
		private TableCellEditor nameEditor;
		/**
		 * Maps column names to the output column objects last loaded or saved.
		 */
		private final Map<String, DMOutputColumn> outputCols = new HashMap<String, DMOutputColumn>();
		
		public OutputColumnEditor()
		{
			super(new String[] { "Name", "Data Type" });
			super.setFirstColumnIsKey(true);
		}
		
		protected boolean isStructuralChange(int colID)
		{
			return true;
		}
		
		public boolean isEditable(int column)
		{
			return column == 0 || column == 1;
		}
		
		protected int getColumnWidth(int col)
		{
			switch (col)
			{
				case 0 : return 300;
				case 1 : return 200;
				default : return 50;
			}
		}
		
		protected int getMaxColumnWidth(int col)
		{
			switch (col)
			{
				case 0 : return Integer.MAX_VALUE;
				case 1 : return 300;
				default : return 50;
			}
		}
		
		public Dimension getMaximumSize()
		{
			return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
		}
	
		protected int getPreferredTableHeight()
		{
			return 200;
		}
		
		protected int getPreferredTableWidth()
		{
			return 300;
		}
		
		protected TableCellEditor getCellEditor(int column)
		{
			switch (column)
			{
				case 0 : 
					// Names are edited through an identifier document, which limits what can be
					// typed into the name cell.
					if (nameEditor == null)
						nameEditor = new StringCellEditor(new TextEditor.IdentifierDocument()); 
					return nameEditor;
				case 1 : 
					// Only data types that are not obsolete are offered in the data type combo.
					if (dataTypeEditor == null)
						dataTypeEditor = new ListComboCellEditor(DataType.getNonObsoleteDataTypes());
					return dataTypeEditor;
				default: return super.getCellEditor(column);
			}
		}
		
		protected TableCellRenderer getCellRenderer(int column)
		{
			// Cell text is top-aligned so rows of different heights line up.
			DefaultTableCellRenderer renderer = (DefaultTableCellRenderer)super.getCellRenderer(column);
			renderer.setVerticalTextPosition(DefaultTableCellRenderer.TOP);
			renderer.setVerticalAlignment(DefaultTableCellRenderer.TOP);
			return renderer;
		}
		
		private void setRowHeights()
		{
			// The default row height is set to 18 first, and then rows past the editor's own row
			// count are given 18 explicitly.
			table.setRowHeight(18);
			for (int i = 0; i < table.getRowCount(); i++)
				if (i >= getRowCount())
					table.setRowHeight(i, 18);
			table.revalidate();
			table.repaint();
		}
		
		public void loadProperty(DMObject object)
		{
			clear();
			outputCols.clear();
			DMQuery query = (DMQuery)object;
			for (DMOutputColumn col : query.getCommandOutputColumns())
			{
				Object[] rowData = new Object[2];
				rowData[0] = col.getName();
				rowData[1] = col.getDataType();
				addRow(rowData);
				outputCols.put(col.getName(), col);
			}
			setRowHeights();
			repaint();
		}
		
		/**
		 * Clears the query's output columns and recreates one column per row in table order; the
		 * method always reports a change.
		 */
		public boolean saveProperty(DMObject object)
		{
			super.finish();
			outputCols.clear();
			DMQuery command = (DMQuery)object;
			command.clearOutputColumns();
			for (int i = 0; i < getRowCount(); i++)
			{
				Object[] rowData = getRowData(i);
				DMOutputColumn col = new DMOutputColumn();
				col.setParent(command);
				// A blank or whitespace-only name is not applied, so that column keeps whatever
				// name a new DMOutputColumn has; a null type is skipped the same way.
				if (rowData[0] != null && rowData[0].toString().trim().length() > 0)
					col.setNameWithoutException((String)rowData[0]);
				if (rowData[1] != null)
					col.setDataType((DataType)rowData[1]);
				command.addCommandOutputColumn(col);
				outputCols.put(col.getName(), col);
			}
			return true;
		}
	}
	
	/**
	 * Collects the monitored entities a query can be tested against, sorted by name.
	 */
	public static DefaultComboBoxModel<Object> createCompatibileMEsModel(final DataModel dataModel,
			final DMProcedure dmProcedure, final DMQuery dmQuery)
	{
		List<DMMonitoredEntity> sortedMEs = null;
		// An extended query keeps exactly the entities for which the data model says it will run
		// in the package.
		if(dmQuery.isExtendedVersion())
		{
			sortedMEs = new ArrayList<DMMonitoredEntity>();
			for(final DMMonitoredEntity me : dataModel.getAgent().getMonitoredEntities())
			{
				if(dataModel.willRunInPackage(me, dmQuery))
				{
					sortedMEs.add(me);
				}
			}			
		}
		else
		{
			// A non-extended query starts from every entity and keeps only those that are enabled
			// and whose technology has a getMatchCount of at least 3 with the query's technology.
			sortedMEs = new ArrayList<DMMonitoredEntity>(dataModel.getAgent().getMonitoredEntities());
			for(final Iterator<com.raldaro.adk.aardvark.datamodel.DMMonitoredEntity> iterator = sortedMEs.iterator(); iterator.hasNext();)
			{
				final com.raldaro.adk.aardvark.datamodel.DMMonitoredEntity dmMonitoredEntity = iterator.next();
				if (dmMonitoredEntity.getTechnology().getMatchCount(dmQuery.getTechnology()) >= 3 && dmMonitoredEntity.getEnabled())
					;
				else
					iterator.remove();
			}
			// Entities are then removed when another query of the procedure already claims them.
			// An extended query removes all entities it would run for; a non-extended query other
			// than this one removes them only when its technology has size 4.
			for(final DMQuery dmOtherQuery : dmProcedure.getQueries())
			{
				for(final Iterator<com.raldaro.adk.aardvark.datamodel.DMMonitoredEntity> iterator = sortedMEs.iterator(); iterator.hasNext();)
				{
					final com.raldaro.adk.aardvark.datamodel.DMMonitoredEntity dmMonitoredEntity = iterator.next();
					if(dmOtherQuery.isExtendedVersion())
					{
						if(dataModel.willRunInPackage(dmMonitoredEntity, dmOtherQuery))
						{
							iterator.remove();
						}
					}
					else
					{
						if(dmOtherQuery != dmQuery && dmOtherQuery.getTechnology().size() == 4)
						{
							if(dataModel.willRunInPackage(dmMonitoredEntity, dmOtherQuery))
							{
								iterator.remove();
							}
						}
					}
				}
			}
			// When the query's own technology has size 4, only entities whose technology is
			// exactly equal to it are kept.
			if(dmQuery.getTechnology().size() == 4)
			{
				for(final Iterator<com.raldaro.adk.aardvark.datamodel.DMMonitoredEntity> iterator = sortedMEs.iterator(); iterator.hasNext();)
				{
					final com.raldaro.adk.aardvark.datamodel.DMMonitoredEntity dmMonitoredEntity = iterator.next();
					if (!dmMonitoredEntity.getTechnology().equals(dmQuery.getTechnology()))
						iterator.remove();
				}
			}			
		}
		Collections.sort(sortedMEs, new Comparator<com.raldaro.adk.aardvark.datamodel.DMMonitoredEntity>()
		{
			public int compare(com.raldaro.adk.aardvark.datamodel.DMMonitoredEntity o1, com.raldaro.adk.aardvark.datamodel.DMMonitoredEntity o2)
			{
				return o1.getName().compareTo(o2.getName());
			}
		});
		final DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<Object>();
		for(final DMMonitoredEntity monitoredEntity : sortedMEs)
			model.addElement(monitoredEntity);
		return model;
	}
	
	/**
	 * Turns a dataset message into table columns and returns a warning about key columns, or null
	 * when there is nothing to warn about.
	 */
	public static String putResultsIntoModel(Message msg, DefaultTableModel tableModel, DataModel dataModel, 
			String packageName, String procedureName)
	{
		String message = null;
		try
		{
			DMAgent dmAgent = dataModel.getAgent();
			DMPackage dmPackage = dmAgent.findPackage(packageName);
			if (dmPackage == null)
				throw new ADKException("Package " + packageName + " not found");
			DMProcedure dmProcedure = dmPackage.findProcedure(procedureName); 
			if (dmProcedure == null)
				throw new ADKException("Procedure" + procedureName + " not found in package " + packageName);
		
			// A procedure counts as keyed when it has a non-empty key column name; this decides
			// which of the two warnings can arise.
			String keyColumnName = dmProcedure.getKeyColumnName();
			boolean keyed = !Strings.isNullOrEmpty(keyColumnName);
			
			Element root = msg.getXMLData();
			// Columns are ordered by name ignoring case, so a later column whose name differs only
			// by case replaces the earlier one.
			SortedMap<String, Object[]> sortedColumns = new TreeMap<String, Object[]>(String.CASE_INSENSITIVE_ORDER);
			int largestColumnSize = 0;
			// First pass over the "c" elements: counts each column's "v" and "vn" children and
			// sizes every column array from the largest count found.
			for(Element columnElement : CollectionUtils.cast(root.getChildren("c"), Element.class))
			{
				List<Element> values = CollectionUtils.cast(columnElement.getChildren(), Element.class);
				int size = 0;
				if (values != null)
				{
					for(Element valueElement : values)
					{
						if(valueElement.getName().equalsIgnoreCase("v") || valueElement.getName().equalsIgnoreCase("vn"))
						{
							size++;
						}
					}
					if(size > largestColumnSize)
					{
						largestColumnSize = values.size();
					}
				}
			}
			
			Set<String> keys = null;
			boolean keyColumn = false;
			String nonUniqueKeys = "";
			boolean shouldHaveKey = false;
			// Second pass: fills one array per column, with "v" text as the value and "vn" as
			// null, in document order.
			for(Element columnElement : CollectionUtils.cast(root.getChildren("c"), Element.class))
			{
				String columnName = columnElement.getAttributeValue("n");
				if(columnName.equalsIgnoreCase(keyColumnName))
				{
					keys = new HashSet<String>();
					keyColumn = true;
				}
				else
					keyColumn = false;
				Object[] rowData = new Object[largestColumnSize];
				int i = 0;
				String type = columnElement.getAttributeValue("tn");
				for(Element valueElement : CollectionUtils.cast(columnElement.getChildren(), Element.class))
				{
					if(valueElement.getName().equalsIgnoreCase("v"))
					{
						String value = valueElement.getText();
						// For a column whose "tn" attribute is "5", values that parse to a
						// positive long are formatted with TimeUtils.toDeveloperDateTimeString;
						// other values are kept as text.
						if ("5".equals(type))
						{
							long t = NumberUtils.parseLong(value, -1);
							if (t > 0)
								rowData[i++] = TimeUtils.toDeveloperDateTimeString(t);
							else
								rowData[i++] = value;
						}
						else
							rowData[i++] = value;
						// Repeated key values are collected in order of appearance. For example, a
						// key column with values a, b, a, a gives "a, a", because each repeat is
						// appended.
						if(keyColumn)
						{
							if(keys.contains(value))
							{
								if(nonUniqueKeys.length() > 0)
									nonUniqueKeys += ", " + value;
								else
									nonUniqueKeys = value;
							}
							else
								keys.add(value);
						}
					}
					else if(valueElement.getName().equalsIgnoreCase("vn"))
					{
						rowData[i++] = null;
					}
					// Once an unkeyed procedure shows a second value in a non-standard column, the
					// data has more than one row and a key column is requested.
					if(i > 1 && !keyed && !AbstractColumn.isStandardColumn(columnName))
					{
						shouldHaveKey = true;
					}
				}
				// Shorter columns are padded with EMPTY_CELL so that every column has the same
				// length.
				for(; i < largestColumnSize; i++)
				{
					rowData[i] = NullDataTableCellRenderer.EMPTY_CELL;
				}
				sortedColumns.put(columnName, rowData);
			}
			for(Map.Entry<String, Object[]> mapEntry : sortedColumns.entrySet())
			{
				tableModel.addColumn(mapEntry.getKey(), mapEntry.getValue());
			}
			
			if(shouldHaveKey)
			{
				message = "A key column must be defined because there are multiple rows of data";
			}
			// This assignment comes after the missing-key one, so when both apply, the non-unique
			// message is the one returned.
			if(nonUniqueKeys.length() > 0)
			{
				message = "The key column " + keyColumnName + " contains non-unique values (" + nonUniqueKeys + ")"; 
			}
		}
		catch(Exception ex)
		{
			Dialogs.showErrorDialog("Processing result failed : " + ADKException.getUserFriendlyMessage(ex), ex);
		}
		return message;
	}
}
