/*
 * Property sheet for a DMAction, covering its name, severity range and execution mode, then
 * package, procedure, flags and procedure arguments. The chosen package fills the procedure list,
 * and the chosen package and procedure decide which argument rows appear. Each argument row is
 * filled from the action's stored value or, failing that, the argument's default. When an action's
 * execution mode differs from the last one seen, the sheet's properties are redefined before
 * values are loaded.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMAction;
import com.raldaro.adk.aardvark.datamodel.DMArgument;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMPackage;
import com.raldaro.adk.aardvark.datamodel.DMProcedure;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.constants.GeneralConstants;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.util.Strings;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class PSAction extends PropertySheet {
	/**
	 * Starts at ON_SEVERITY_CHANGE, so the first action with any other mode triggers a
	 * redefinition.
	 */
	private ExecuteMode lastExecuteMode = ExecuteMode.ON_SEVERITY_CHANGE;

	public PSAction(final WorkArea pWorkArea, final DataModel pDataModel) {
		super(pWorkArea, pDataModel);
	}

	@Override
	protected void loadProperties(DMObject pObject) {
		DMAction action = (DMAction) pObject;

		// A null mode keeps the current definition. Redefinition runs before super.loadProperties
		// so that values load into the rebuilt editors.
		if (action.getExecuteMode() != null && action.getExecuteMode() != lastExecuteMode) {
			lastExecuteMode = action.getExecuteMode();
			redefineProperties();
		}

		super.loadProperties(pObject);
	}

	@Override
	protected void defineProperties() {

		addIdentifierProperty("Name", "Name");
		// Passing true makes every severity toggle report a structural change.
		addPropertyEditor("Severity range", new SeverityListEditor(true));
		addChoiceProperty("Execution mode", "ExecuteMode", ExecuteMode.values(), false);

		addSeparator();

		addPropertyEditor("Package", new PackageEditor(getDataModel()));
		addPropertyEditor("Procedure", new ProcedureEditor(getDataModel()));
		addBooleanProperty("Persistent", "Persistent");
		addBooleanProperty("CallPerKey", "CallPerKey");
		addPropertyEditor("Arguments", new ProcedureArgumentsEditor(getDataModel()));
	}

	private static class ProcedureArgumentsEditor extends EditTable {
		private DataModel dataModel;

		public ProcedureArgumentsEditor(final DataModel pDataModel) {
			// Four columns, of which only Value (index 3) can be edited, as isEditable shows.
			super(false, new String[] { "Name", "Type", "Required", "Value" }, false);

			dataModel = pDataModel;
			initUI(true);
		}

		protected boolean shouldExpandVertically() {
			return true;
		}

		public void loadProperty(DMObject pObject) {
			DMAction action = (DMAction) pObject;

			// Cleared first so that an action without a usable package and procedure shows no
			// rows.
			clear();

			String pkgName = action.getPackageName();
			String procName = action.getProcedureName();
			// A blank or missing package or procedure name, an unknown package or an unknown
			// procedure all leave the table empty.
			if (pkgName == null || pkgName.trim().length() == 0 || procName == null || procName.trim().length() == 0) {
				return;
			}

			DMPackage pkg = dataModel.getAgent().findPackage(pkgName);
			if (pkg == null) {
				return;
			}

			DMProcedure proc = pkg.findProcedure(procName);
			if (proc == null) {
				return;
			}

			for (DMArgument arg : proc.getArguments()) {
				Object value = action.getArgument(arg.getName());

				// When the action holds no value for an argument, its default is shown instead.
				addRow(arg.getName(), arg.getDataType(), arg.isRequired() ? GeneralConstants.BOOLEAN_TRUE : GeneralConstants.BOOLEAN_FALSE, value != null ? value : arg.getDefaultValue());
			}
		}

		public boolean saveProperty(DMObject pObject) {
			super.finish();

			DMAction action = (DMAction) pObject;

			// All existing arguments are replaced by the table rows. A String[] value is joined
			// into one string by Strings.toString, and any other value is cast to String.
			action.removeAllArguments();
			for (int i = 0; i < getRowCount(); ++i) {
				Object[] rowData = getRowData(i);
				String value = rowData[3] instanceof String[] ? Strings.toString((String[]) rowData[3]) : (String) rowData[3];

				action.addArgument((String) rowData[0], value);
			}

			return true;
		}

		/**
		 * Any column edit counts as structural.
		 */
		protected boolean isStructuralChange(int pColID) {
			return true;
		}

		public boolean isEditable(int col) {
			return col == 3;
		}
	}

	private static class ProcedureEditor extends ChoiceEditor {
		protected DataModel peDataModel;

		public ProcedureEditor(final DataModel pDataModel) {
			peDataModel = pDataModel;
		}

		public void loadProperty(final DMObject pObject) {
			DMAction action = (DMAction) pObject;
			DMPackage pkg;

			String packageName;
			packageName = action.getPackageName();
			// An unknown package returns early with an empty procedure list.
			pkg = peDataModel.getAgent().findPackage(packageName);
			// The listener is detached while the model is swapped so that the swap does not reach
			// this editor's own action handler; it is reattached afterwards.
			if (pkg == null) {
				removeActionListener(this);
				setModel(new DefaultComboBoxModel<Object>());
				addActionListener(this);
				return;
			}

			DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<Object>();
			for (DMProcedure proc : pkg.getProcedures()) {
				// insertSorted keeps the procedure names in order as they are added.
				SwingUtils.insertSorted(model, proc.getName());
			}

			removeActionListener(this);
			setModel(model);
			if (action.getProcedureName() != null && action.getProcedureName().length() > 0) {
				setSelectedItem(action.getProcedureName());
			} else {
				// An empty procedure name leaves nothing selected.
				setSelectedItem(null);
			}
			addActionListener(this);
		}

		public boolean saveProperty(final DMObject pObject) {
			DMAction action = (DMAction) pObject;

			// Stores whatever is selected, which can be null.
			action.setProcedureName((String) getSelectedItem());
			return true;
		}
	}

	private static class PackageEditor extends ChoiceEditor {
		protected DataModel peDataModel;

		public PackageEditor(final DataModel pDataModel) {
			peDataModel = pDataModel;
		}

		public void loadProperty(final DMObject pObject) {
			DMAction action = (DMAction) pObject;

			DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<Object>();
			// Lists every package of the agent, sorted, whatever the action currently holds.
			for (DMPackage pkg : peDataModel.getAgent().getPackages()) {
				SwingUtils.insertSorted(model, pkg.getName());
			}

			removeActionListener(this);
			setModel(model);
			// Re-enabled on every load.
			setEnabled(true);
			if (action.getPackageName() != null && action.getPackageName().length() > 0) {
				setSelectedItem(action.getPackageName());
			} else {
				setSelectedItem(null);
			}
			addActionListener(this);
		}

		public boolean saveProperty(final DMObject pObject) {
			DMAction action = (DMAction) pObject;

			action.setPackageName((String) getSelectedItem());
			return true;
		}
	}

	/**
	 * One check box per Severity constant, laid out in a grid; the checked boxes form the action's
	 * severity list.
	 */
	private static class SeverityListEditor extends JPanel implements PropertyEditor, ActionListener {
		protected PropertyChangeListener changeListener;
		protected boolean structuralChange;
		protected JCheckBox checkBoxes[];

		public SeverityListEditor(final boolean pStructuralChange) {
			structuralChange = pStructuralChange;
			initUI();
		}

		public JComponent getPropertyEditor() {
			return this;
		}

		public void loadProperty(final DMObject pObject) {
			DMAction action = (DMAction) pObject;

			// Listeners are removed while the boxes are reset and reselected so that loading fires
			// no change notifications; they are added back at the end.
			for (int i = 0; i < checkBoxes.length; ++i) {
				checkBoxes[i].removeActionListener(this);
				checkBoxes[i].setSelected(false);
			}

			for (Severity severity : action.getSeverities()) {
				String sev = severity.toString();
				for (int i = 0; i < checkBoxes.length; ++i) {
					// Matches the severity's text against the box label, ignoring case.
					if (checkBoxes[i].getText().equalsIgnoreCase(sev)) {
						checkBoxes[i].setSelected(true);
					}
				}
			}

			for (int i = 0; i < checkBoxes.length; ++i) {
				checkBoxes[i].addActionListener(this);
			}
		}

		public boolean saveProperty(final DMObject pObject) {
			DMAction action = (DMAction) pObject;

			action.removeAllSeverities();
			for (int i = 0; i < checkBoxes.length; ++i) {
				if (checkBoxes[i].isSelected()) {
					// valueOf reads back the box label, which initUI built from each constant's
					// toString.
					action.addSeverity(Severity.valueOf(checkBoxes[i].getText()));
				}
			}

			return true;
		}

		public void setChangeListener(final PropertyChangeListener pChangeListener) {
			changeListener = pChangeListener;
		}

		public void close() {
		}

		public void actionPerformed(final ActionEvent e) {
			// There is no null check, so setChangeListener must be called before the first click.
			changeListener.propertyChanged(this, structuralChange);
		}

		protected void initUI() {
			// Two rows of three; a GridLayout with a fixed row count adds columns if there are
			// more constants.
			setLayout(new GridLayout(2, 3, 0, 0));

			Severity[] values = Severity.values();
			checkBoxes = new JCheckBox[values.length];
			for (int i = 0; i < checkBoxes.length; ++i) {
				checkBoxes[i] = new JCheckBox(values[i].toString());
			}

			// Every box gets the widest preferred width plus 10 and a height of 22, so all cells
			// are the same size.
			int width = 0;
			for (int i = 0; i < checkBoxes.length; ++i) {
				width = Math.max(width, checkBoxes[i].getPreferredSize().width);
			}
			width += 10;
			Dimension d = new Dimension(width, 22);

			for (int i = 0; i < checkBoxes.length; ++i) {
				checkBoxes[i].setPreferredSize(d);
				checkBoxes[i].setMaximumSize(d);
				checkBoxes[i].setMinimumSize(d);

				checkBoxes[i].addActionListener(this);
				add(checkBoxes[i]);
			}

			// Fixes the panel at its preferred size so it neither stretches nor shrinks.
			setMinimumSize(getPreferredSize());
			setMaximumSize(getPreferredSize());
		}
	}
}
