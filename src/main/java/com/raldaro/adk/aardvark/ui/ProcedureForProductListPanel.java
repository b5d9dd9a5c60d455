/*
 * Lists the procedures of a package as rows of a four-column table and lets the user override, for
 * one product, whether each procedure is used and its background, SSR and SE schedules. Each row
 * holds one DMProductProcedureSchedule in all four cells. That object is the override taken from
 * the product's DMProductPackageProcedures when one exists, otherwise a fresh default built from
 * the package procedure. Cell editors, bulk buttons and reset buttons change that object and then
 * compare it with a fresh default: one that now matches is dropped from the product container, one
 * that differs is added, and each change is announced through DataModel fire methods. The
 * container is attached to its product when it gains its first schedule and detached when it loses
 * its last.
 */
package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.aardvark.datamodel.DMAgent;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMPackage;
import com.raldaro.adk.aardvark.datamodel.DMProcedure;
import com.raldaro.adk.aardvark.datamodel.DMProduct;
import com.raldaro.adk.aardvark.datamodel.DMProductPackageProcedures;
import com.raldaro.adk.aardvark.datamodel.DMProductProcedureSchedule;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.editors.HyperRuleEditor;
import com.raldaro.adk.aardvark.ui.editors.PropertyChangeListener;
import com.raldaro.adk.aardvark.ui.editors.PropertyEditor;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.aardvark.ui.swing.UIConstants;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class ProcedureForProductListPanel extends WorkAreaPanel implements
		ListSelectionListener, ActionListener {

	/**
	 * Ordinals 0 to 3 are the model column indices given to the TableColumns in initUI, and they
	 * match the four columns the table model is created with.
	 */
	private enum ModelColumns {
		PROCEDURE_ENABLED, BACKGROUND_SCHEDULE, SSR_SCHEDULE, LUCY_SCHEDULE
	};


	/**
	 * Returns false for the WorkAreaPanel focus hook, so this panel does not ask for focus.
	 */
	@Override
	public boolean shouldRequestFocus() {
		return false;
	}
	
	private DataModel dataModel;
	private WorkArea workArea;
	/**
	 * Holds only the schedules that differ from their package defaults. The add and remove logic
	 * below keeps it that way by removing any schedule whose content matches a freshly built
	 * default.
	 */
	private DMProductPackageProcedures overrideProductPackageProcedures;
	/**
	 * The package in the agent whose name matches the override container. It supplies both the row
	 * list and the default each schedule is compared against.
	 */
	private DMPackage parentPkg;

	/**
	 * Title without the row count. loadChildren appends the count to it, so reloading does not
	 * stack counts.
	 */
	private String baseTitleText;

	private final JTable tblProcedures = new JTable();
	/**
	 * Every cell of a row holds the same schedule object, so reading column 0 gives the row's
	 * schedule whichever column is asked about.
	 */
	private final DefaultTableModel tableModel = new DefaultTableModel(0, 4) {
		@Override
		public boolean isCellEditable(int row, int col) {
			Object value = getValueAt(row, 0);
			if (value == null)
				return false;
			// A row whose procedure is ignored can only be switched back on through column 0. Its
			// schedule columns stay read-only until then.
			if (value instanceof DMProductProcedureSchedule) {
				DMProductProcedureSchedule productProcedureSchedule = (DMProductProcedureSchedule) value;
				if (productProcedureSchedule.isProcedureIgnored())
					return (col == 0);
				else
					return true;
			} else
				return false;
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			// After storing the value, a cell-updated event is fired for that cell so it repaints
			// through its renderer.
			super.setValueAt(value, row, col);
			fireTableCellUpdated(row, col);
		}

	};
	private final JButton btnReset = new JButton("Reset");
	private final JButton btnResetAll = new JButton("Reset All");
	private final JButton btnDisableAll = new JButton("Don't use Any");
	private final JButton btnEnableAll = new JButton("Use All");
	private JLabel lblTitle;

	private static final Log log = new Log(ProcedureForProductListPanel.class);

	public ProcedureForProductListPanel(WorkArea wa, DataModel dm,
			DMProductPackageProcedures pkg) {
		workArea = wa;
		dataModel = dm;
		overrideProductPackageProcedures = pkg;
		// Casts the container's root to DMAgent, so the container must belong to an agent tree.
		// The package is found by the container's name.
		parentPkg = ((DMAgent) pkg.getRoot()).findPackage(pkg.getName());
		initUI();
	}

	private void initUI() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(UIConstants.DEFAULT_PANEL_PADDING);

		// -- Title:
		baseTitleText = "Procedures contained in the package "
				+ overrideProductPackageProcedures.getName() + ":";
		lblTitle = new JLabel(baseTitleText);
		add(SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[] { lblTitle,
				Box.createHorizontalGlue() }));

		add(Box.createVerticalStrut(5));

		// -- Procedure list:
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.add(new JScrollPane(tblProcedures));
		add(p);

		add(Box.createVerticalStrut(5));

		p = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[] { btnEnableAll,
				Box.createHorizontalStrut(5), btnDisableAll,
				Box.createHorizontalStrut(5), btnReset,
				Box.createHorizontalStrut(5), btnResetAll,
				Box.createHorizontalGlue() });
		// Making preferred size equal to maximum size keeps the Y_AXIS BoxLayout from stretching
		// the button row taller than 22 pixels.
		p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
		p.setPreferredSize(p.getMaximumSize());
		add(p);

		add(Box.createVerticalStrut(5));

		// -- Procedure List table:
		DefaultTableColumnModel tcm = new DefaultTableColumnModel();
		// Each column gets two separate instances of its cell class, one as renderer and one as
		// editor. Each instance keeps its own panel and editor state.
		TableColumn col = new TableColumn(ModelColumns.PROCEDURE_ENABLED
				.ordinal());
		col.setHeaderValue("<html><center>Procedure Used</center></html>");
		col.setPreferredWidth(150);
		col.setCellRenderer(new ProcedureIgnoredCellEditor());
		col.setCellEditor(new ProcedureIgnoredCellEditor());
		tcm.addColumn(col);
		col = new TableColumn(ModelColumns.BACKGROUND_SCHEDULE.ordinal());
		col.setHeaderValue("<html><center>Background Schedule</center></html>");
		col.setPreferredWidth(200);
		col.setCellRenderer(new BackgroundScheduleCellEditor());
		col.setCellEditor(new BackgroundScheduleCellEditor());
		tcm.addColumn(col);
		col = new TableColumn(ModelColumns.SSR_SCHEDULE.ordinal());
		col.setHeaderValue("<html><center>SSR Schedule</center></html>");
		col.setPreferredWidth(300);
		col.setCellRenderer(new LTHScheduleCellEditor());
		col.setCellEditor(new LTHScheduleCellEditor());
		tcm.addColumn(col);
		col = new TableColumn(ModelColumns.LUCY_SCHEDULE.ordinal());
		col.setHeaderValue("<html><center>SE Schedule</center></html>");
		col.setPreferredWidth(300);
		col.setCellRenderer(new LucyScheduleCellEditor());
		col.setCellEditor(new LucyScheduleCellEditor());
		tcm.addColumn(col);

		// setAutoCreateColumnsFromModel(false) must come before setModel. Otherwise setModel would
		// rebuild default columns from the model and throw away this column model with its
		// renderers and editors.
		tblProcedures.setColumnModel(tcm);
		tblProcedures.setAutoCreateColumnsFromModel(false);
		tblProcedures.setCellSelectionEnabled(false);
		tblProcedures.setColumnSelectionAllowed(false);
		// Only whole rows can be selected. The Reset button and valueChanged work on selected row
		// indices.
		tblProcedures.setRowSelectionAllowed(true);
		tblProcedures.setModel(tableModel);
		tblProcedures.getSelectionModel().addListSelectionListener(this);
		((JComponent) tblProcedures.getTableHeader().getDefaultRenderer())
				.setPreferredSize(new Dimension(0, 36));

		// Reset starts disabled. valueChanged turns it on only when a selected row differs from
		// its default.
		btnReset.setEnabled(false);
		btnReset.addActionListener(this);
		btnResetAll.addActionListener(this);
		btnEnableAll.addActionListener(this);
		btnDisableAll.addActionListener(this);
	}

	@Override
	public void loadChildren() {
		// Clears the table before rebuilding so repeated loads do not duplicate rows.
		tableModel.setRowCount(0);
		for (DMProcedure proc : parentPkg.getProcedures()) {
			Object[] row = new Object[4];
			DMProductProcedureSchedule procedureSchedule = overrideProductPackageProcedures
					.findProductProcedureSchedule(proc.getName());
			// A procedure with no override gets a transient default schedule. It joins the
			// override container only once an edit makes it differ.
			if (procedureSchedule == null)
				procedureSchedule = new DMProductProcedureSchedule(proc);
			row[0] = procedureSchedule;
			row[1] = procedureSchedule;
			row[2] = procedureSchedule;
			row[3] = procedureSchedule;

			// Note: Need sorted insertion...
			boolean added = false;
			for (int i = 0; i < tableModel.getRowCount(); i++) {
				// Column 0 holds the row's schedule. Its short text serves as the sort key for
				// rows already placed.
				DMObject comp = (DMObject) tableModel.getValueAt(i, 0);
				if (String.CASE_INSENSITIVE_ORDER.compare(proc.getShortText(),
						comp.getShortText()) < 0) {
					added = true;
					tableModel.insertRow(i, row);
					break;
				}
			}
			if (!added)
				tableModel.addRow(row);
		}
		// The title ends with the row count, which equals the number of procedures in the parent
		// package.
		lblTitle.setText(baseTitleText + " " + tableModel.getRowCount());
	}

	/**
	 * Also called with null after bulk actions; the event argument is never read. Selected row
	 * indices are used directly as model indices, since no sorter is installed on the table here.
	 */
	@Override
	public void valueChanged(ListSelectionEvent e) {
		int[] selIds = tblProcedures.getSelectedRows();
		boolean enable = false;
		if (selIds != null) {
            for (int i=0; i<selIds.length; i++) {
				Object value = tableModel.getValueAt(selIds[i], 0);
				if (value instanceof DMProductProcedureSchedule) {
                    DMProductProcedureSchedule schedule = (DMProductProcedureSchedule) value;
                    // The default for comparison is rebuilt from the package procedure on every
                    // check, so edits to the package show up at once.
                    DMProductProcedureSchedule originalSchedule = new DMProductProcedureSchedule(
                            parentPkg.findProcedure(schedule.getName()));
					if (!schedule.isContentSame(originalSchedule)) {
                        enable = true;
                        break;
                    }
                }
            }
        }

		btnReset.setEnabled(enable);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Enable All and Don't use Any set the ignored flag on every row through
		// updateProcedureSchedule, then refresh the Reset button for the current selection.
		if (e.getSource() == btnEnableAll) {
			for (int i=0; i<tableModel.getRowCount(); i++) {
				Object value = tableModel.getValueAt(i, 0);
				if (value instanceof DMProductProcedureSchedule) {
					DMProductProcedureSchedule schedule = (DMProductProcedureSchedule) tableModel
							.getValueAt(i, 0);
					updateProcedureSchedule(schedule, true, i);
				}
			}
			valueChanged(null);
		} else if (e.getSource() == btnDisableAll) {
			for (int i=0; i<tableModel.getRowCount(); i++) {
				Object value = tableModel.getValueAt(i, 0);
				if (value instanceof DMProductProcedureSchedule) {
					DMProductProcedureSchedule schedule = (DMProductProcedureSchedule) tableModel
							.getValueAt(i, 0);
					updateProcedureSchedule(schedule, false, i);
				}
			}
			valueChanged(null);
		} else if (e.getSource() == btnReset) {
			// Reset works on the selected rows from last to first. Each modified row is replaced
			// by a fresh default and its override is dropped. The Reset button state is not
			// refreshed here.
			if (tblProcedures.getSelectedRowCount() <= 0)
				return;
			int[] selection = tblProcedures.getSelectedRows();
			for (int i = selection.length - 1; i >= 0; i--) {
				DMProductProcedureSchedule schedule = (DMProductProcedureSchedule) tblProcedures
						.getValueAt(selection[i], 0);
				resetProcedureSchedule(schedule, selection[i]);
			}
		} else if (e.getSource() == btnResetAll) {
			for (int i=0; i<tableModel.getRowCount(); i++) {
				Object value = tableModel.getValueAt(i, 0);
				if (value instanceof DMProductProcedureSchedule) {
                    DMProductProcedureSchedule schedule = (DMProductProcedureSchedule) tableModel
                            .getValueAt(i, 0);
                    resetProcedureSchedule(schedule, i);
                }
            }
            valueChanged(null);
        }
    }

    /**
     * Sets the ignored flag, then writes the same object back to all four cells. Before each
     * write, any edit open in that column is cancelled, so a pending editor cannot later write its
     * own state back. The row is then synced with the override container in the same way the cell
     * editors do it.
     */
    private void updateProcedureSchedule(
            DMProductProcedureSchedule productProcedureSchedule, boolean enabled, int row) {
        if (null != productProcedureSchedule) {

            productProcedureSchedule.setProcedureIgnored(!enabled);
            tblProcedures.getCellEditor(row, 0).cancelCellEditing();
            tableModel.setValueAt(productProcedureSchedule, row, 0);
            tblProcedures.getCellEditor(row, 1).cancelCellEditing();
            tableModel.setValueAt(productProcedureSchedule, row, 1);
            tblProcedures.getCellEditor(row, 2).cancelCellEditing();
            tableModel.setValueAt(productProcedureSchedule, row, 2);
            tblProcedures.getCellEditor(row, 3).cancelCellEditing();
            tableModel.setValueAt(productProcedureSchedule, row, 3);

            DMProductProcedureSchedule originalProcSchedule = new DMProductProcedureSchedule(
                    parentPkg.findProcedure(productProcedureSchedule
                            .getName()));
            // Matching the default means the override is no longer needed, so it is removed only
            // if the container actually holds one by that name.
            if (productProcedureSchedule.isContentSame(originalProcSchedule)) {
                if (overrideProductPackageProcedures
                        .findProductProcedureSchedule(productProcedureSchedule
                                .getName()) != null) {
                    overrideProductPackageProcedures
                            .removeProductProcedureSchedule(productProcedureSchedule);
                    procedureScheduleRemoved(productProcedureSchedule);
                }
            } else {
                // Update it:
                if (overrideProductPackageProcedures
                        .findProductProcedureSchedule(productProcedureSchedule
                                .getName()) == null) {
                    overrideProductPackageProcedures
                            .addProductProcedureSchedule(productProcedureSchedule);
                    procedureScheduleAdded(productProcedureSchedule);
                } else
                    procedureScheduleChanged(productProcedureSchedule, false);

            }

        }

    }

	/**
	 * Does nothing if the schedule already matches its default. Otherwise all four cells get a new
	 * default object, so the row stops referring to the override instance, and that instance is
	 * removed from the container and announced as removed.
	 */
	private void resetProcedureSchedule(
			DMProductProcedureSchedule procSchedule, int row) {
		DMProductProcedureSchedule originalProcSchedule = new DMProductProcedureSchedule(
				parentPkg.findProcedure(procSchedule.getName()));
		if (!procSchedule.isContentSame(originalProcSchedule)) {
			tblProcedures.getCellEditor(row, 0).cancelCellEditing();
			tableModel.setValueAt(originalProcSchedule, row, 0);
			tblProcedures.getCellEditor(row, 1).cancelCellEditing();
			tableModel.setValueAt(originalProcSchedule, row, 1);
			tblProcedures.getCellEditor(row, 2).cancelCellEditing();
			tableModel.setValueAt(originalProcSchedule, row, 2);
			tblProcedures.getCellEditor(row, 3).cancelCellEditing();
			tableModel.setValueAt(originalProcSchedule, row, 3);

			overrideProductPackageProcedures
					.removeProductProcedureSchedule(procSchedule);
			procedureScheduleRemoved(procSchedule);
		}

    }

    /**
     * Attaches the container to its product if the product does not hold it yet. The
     * container-added event is fired only when the product has no package rules of the same name.
     * The schedule-added event is always fired last, under the container.
     */
    private void procedureScheduleAdded(DMProductProcedureSchedule procSchedule) {
        DMProduct product = (DMProduct) overrideProductPackageProcedures.getParent();
        if (product.getProductPackageProcedures(overrideProductPackageProcedures.getName()) == null) {
            product.addProductPackageProcedures(overrideProductPackageProcedures);
            if (product.getProductPackageRules(overrideProductPackageProcedures.getName()) == null)
                dataModel.fireDataModelObjectAdded(product, overrideProductPackageProcedures);
        }
        dataModel.fireDataModelObjectAdded(overrideProductPackageProcedures, procSchedule);

    }

    /**
     * The removal event goes out first, while the schedule still counts as the container's child
     * in listeners' terms. If the container is now empty and still attached, it is detached from
     * the product. Its removal is announced only when the product's package rules of that name are
     * missing or empty.
     */
    private void procedureScheduleRemoved(DMProductProcedureSchedule procSchedule) {
        dataModel.fireDataModelObjectRemoved(overrideProductPackageProcedures, procSchedule);
        DMProduct product = (DMProduct) overrideProductPackageProcedures.getParent();
        if (overrideProductPackageProcedures.getChildren().isEmpty()
                && product.getProductPackageProcedures(overrideProductPackageProcedures.getName()) != null) {
            product.removeProductPackageProcedures(overrideProductPackageProcedures);
            if (product.getProductPackageRules(overrideProductPackageProcedures.getName()) == null
                    || product.getProductPackageRules(overrideProductPackageProcedures.getName()).getChildren()
                            .isEmpty()) {
                dataModel.fireDataModelObjectRemoved(product, overrideProductPackageProcedures);
            }
        }
    }

    /**
     * structuralChange chooses between a structure notification and a properties notification for
     * the same schedule.
     */
    private void procedureScheduleChanged(DMProductProcedureSchedule procSchedule, boolean structuralChange) {
        if (structuralChange) {
            dataModel.fireDataModelStructureChange(procSchedule);
        } else {
            dataModel.fireDataModelPropertiesChange(procSchedule);
        }
    }

    /**
     * Renders and edits the background schedule column through a HyperRuleEditor. The editor's
     * checkbox maps to the schedule's enabled flag, and rule position 0 maps to the background
     * schedule.
     */
    private class BackgroundScheduleCellEditor extends AbstractCellEditor implements 
            TableCellEditor, PropertyChangeListener, TableCellRenderer {

        private static final String RULE_TEXT = "%T%";

        /**
         * Index of the rule value read and written as a schedule by loadProperty and saveProperty.
         */
        protected static final int SCHEDULE_POS = 0;

        /**
         * The schedule of the row being edited. It is set in getTableCellEditorComponent and is
         * null until the first edit starts.
         */
        private DMProductProcedureSchedule schedule;
        private final JPanel panel = new JPanel();
        private final HyperRuleEditor ruleEditor = new HyperRuleEditor(RULE_TEXT) {

            @Override
            public void loadProperty(DMObject object) {
                if (object instanceof DMProductProcedureSchedule) {
                    DMProductProcedureSchedule schedule = (DMProductProcedureSchedule) object;
                    setChecked(schedule.getEnabled());
                    getHyperRule().setValue(SCHEDULE_POS, schedule.getBackgroundSchedule());
                }
            }

            @Override
            public boolean saveProperty(DMObject object) {
                // Casts without checking the type, so it must only be given
                // DMProductProcedureSchedule objects, as getCellEditorValue does.
                DMProductProcedureSchedule schedule = (DMProductProcedureSchedule) object;
                schedule.setEnabled(isChecked());
                schedule.setBackgroundSchedule(getHyperRule().getSchedule(SCHEDULE_POS));
                return true;
            }

        };

        public BackgroundScheduleCellEditor() {
            ruleEditor.setChangeListener(this);
            ruleEditor.setOpaque(false);
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.add(ruleEditor);
			panel.setOpaque(true);
        }

        /**
         * Copies the editor's current checkbox and rule into the row's schedule, then returns that
         * same object. The table's setValueAt stores the mutated instance back in the cell.
         */
        @Override
        public Object getCellEditorValue() {
            if (schedule != null)
                ruleEditor.saveProperty(schedule);
            return schedule;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column) {
            // Always uses selection colours, because an edited cell sits in the selected row. If
            // the value is not a schedule, the error is logged and the schedule from the previous
            // edit is kept.
            panel.setBackground(table.getSelectionBackground());
			ruleEditor.setForeground(table.getSelectionForeground());
			ruleEditor.setSelected(isSelected);
			// Note: Text is not made bold while editing.
            if (value instanceof DMProductProcedureSchedule) {
                schedule = (DMProductProcedureSchedule) value;
                ruleEditor.loadProperty(schedule);
                ruleEditor.setVisible(true);
            } else
                log.error("Schedule Cell Editor."
                        + "Unexpected schedule cell value: " + value);
            return panel;
        }

        /**
         * Called by the rule editor when the user changes something. stopCellEditing comes first
         * so the table pulls getCellEditorValue, which saves the editor into the schedule before
         * the comparison below. After that, the schedule is removed from, added to or updated in
         * the override container depending on whether it still differs from its default.
         */
        @Override
        public void propertyChanged(PropertyEditor editor, boolean structuralChange) {

            stopCellEditing();
            if (schedule != null) {

                DMProductProcedureSchedule originalProcSchedule = new DMProductProcedureSchedule(
                        parentPkg.findProcedure(schedule.getName()));
                if (schedule.isContentSame(originalProcSchedule)) {
                    if (overrideProductPackageProcedures.findProductProcedureSchedule
                            (schedule.getName()) != null) {
                        overrideProductPackageProcedures.removeProductProcedureSchedule(schedule);
                        procedureScheduleRemoved(schedule);
                    }
                } else {
                    if (overrideProductPackageProcedures.findProductProcedureSchedule
                            (schedule.getName()) == null) {
                        overrideProductPackageProcedures.addProductProcedureSchedule(schedule);
                        procedureScheduleAdded(schedule);
                    } else {
                        procedureScheduleChanged(schedule, structuralChange);
                    }
                }

            }

        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // The rendered panel is shared by all rows in the column, so colours, font and enabled
            // state are set again on every call.
            panel.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			ruleEditor.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
            ruleEditor.setSelected(isSelected);
            if (value instanceof DMProductProcedureSchedule) {
                DMProductProcedureSchedule schedule = (DMProductProcedureSchedule) value;
                ruleEditor.setVisible(true);
                ruleEditor.loadProperty(schedule);
                DMProductProcedureSchedule originalProcSchedule = new DMProductProcedureSchedule(
                        parentPkg.findProcedure(schedule.getName()));
                // Bold marks a row whose schedule differs from the package default.
                if (!schedule.isContentSame(originalProcSchedule)) {
                    ruleEditor.setFont(table.getFont().deriveFont(Font.BOLD));
                } else {
                    ruleEditor.setFont(table.getFont());
                }
                // Set after loadProperty, so the procedure's ignored flag decides whether the
                // rendered editor looks enabled.
                ruleEditor.setEnabled(!schedule.isProcedureIgnored());
            } else
                log.error("Schedule Cell Renderer."
                        + "Unexpected schedule cell value: " + value);
            return panel;
        }

    }

    /**
     * Same flow as the background column, but the checkbox maps to the Lucy enabled flag and
     * position 0 maps to the Lucy schedule. This class backs the column headed SE Schedule.
     */
    private class LucyScheduleCellEditor extends AbstractCellEditor implements 
            TableCellEditor, PropertyChangeListener, TableCellRenderer {

        private static final String RULE_TEXT = "%T%";

        /**
         * Rule position read and written as the Lucy schedule.
         */
        protected static final int SCHEDULE_POS = 0;

        private DMProductProcedureSchedule schedule;
        private final JPanel panel = new JPanel();
        private final HyperRuleEditor ruleEditor = new HyperRuleEditor(RULE_TEXT) {

            @Override
            public void loadProperty(DMObject object) {
                if (object instanceof DMProductProcedureSchedule) {
                    DMProductProcedureSchedule schedule = (DMProductProcedureSchedule) object;
                    setChecked(schedule.isLucyEnabled());
                    // Note: Only enable if the package procedure has a Lucy collection:
                    DMProcedure packageProcedure = parentPkg.findProcedure(schedule
                            .getName());
                    if (null != packageProcedure) {
                        // Enabled only when the package procedure names a non-empty Lucy
                        // collection. A procedure not found in the package leaves the editor
                        // disabled.
                        setEnabled(!Strings.isNullOrEmpty(packageProcedure.getLucyCollectionName()));
                    } else {
                        setEnabled(false);
                    }

                    // A null Lucy schedule shows the package procedure's; the rule editor is
                    // shared across rows.
                    if (schedule.getLucySchedule() != null)
                        getHyperRule().setValue(SCHEDULE_POS, schedule.getLucySchedule());
                    else if (null != packageProcedure)
                        getHyperRule().setValue(SCHEDULE_POS, packageProcedure.getLucySchedule());
                }
            }

            @Override
            public boolean saveProperty(DMObject object) {
                // Always writes the rule's schedule back, even when the row showed the package
                // procedure's schedule because its own was null. Saving can therefore turn a null
                // Lucy schedule into a set one.
                DMProductProcedureSchedule schedule = (DMProductProcedureSchedule) object;
                schedule.setLucyEnabled(isChecked());
                schedule.setLucySchedule(getHyperRule()
                        .getSchedule(SCHEDULE_POS));
                return true;
            }

        };

        public LucyScheduleCellEditor() {
            ruleEditor.setChangeListener(this);
            ruleEditor.setOpaque(false);
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.add(ruleEditor);
			panel.setOpaque(true);
        }

        /**
         * Saves editor state into the row's schedule and returns that instance for the table to
         * store back.
         */
        @Override
        public Object getCellEditorValue() {
            if (schedule != null)
                ruleEditor.saveProperty(schedule);
            return schedule;
        }

        /**
         * In the editor, the enabled state comes only from loadProperty's Lucy collection check.
         * No ignored-flag check follows it here.
         */
        @Override
        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column) {
            panel.setBackground(table.getSelectionBackground());
			ruleEditor.setForeground(table.getSelectionForeground());
			ruleEditor.setSelected(isSelected);
			// Note: Text is not made bold while editing.
            if (value instanceof DMProductProcedureSchedule) {
                schedule = (DMProductProcedureSchedule) value;
                ruleEditor.loadProperty(schedule);
                ruleEditor.setVisible(true);
            } else {
                log.error("Schedule Cell Editor."
                        + "Unexpected schedule cell value: " + value);
            }
            return panel;
        }

        /**
         * stopCellEditing saves the editor into the schedule through getCellEditorValue before the
         * schedule is compared with its default. The override container is then updated as in the
         * other schedule columns.
         */
        @Override
        public void propertyChanged(PropertyEditor editor, boolean structuralChange) {

            stopCellEditing();
            if (schedule != null) {

                DMProductProcedureSchedule originalProcSchedule = new DMProductProcedureSchedule(
                        parentPkg.findProcedure(schedule.getName()));
                if (schedule.isContentSame(originalProcSchedule)) {
                    if (overrideProductPackageProcedures.findProductProcedureSchedule
                            (schedule.getName()) != null) {
                        overrideProductPackageProcedures.removeProductProcedureSchedule(schedule);
                        procedureScheduleRemoved(schedule);
                    }
                } else {
                    if (overrideProductPackageProcedures.findProductProcedureSchedule
                            (schedule.getName()) == null) {
                        overrideProductPackageProcedures.addProductProcedureSchedule(schedule);
                        procedureScheduleAdded(schedule);
                    } else {
                        procedureScheduleChanged(schedule, structuralChange);
                    }
                }

            }

        }

        /**
         * Runs loadProperty and then overrides its enabled state with the ignored-flag check, so
         * the Lucy collection test has no effect on rendering.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            panel.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			ruleEditor.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
            ruleEditor.setSelected(isSelected);
            if (value instanceof DMProductProcedureSchedule) {
                DMProductProcedureSchedule schedule = (DMProductProcedureSchedule) value;
                ruleEditor.setVisible(true);
                ruleEditor.loadProperty(schedule);
                DMProductProcedureSchedule originalProcSchedule = new DMProductProcedureSchedule(
                        parentPkg.findProcedure(schedule.getName()));
                // Bold marks a schedule differing from the package default.
                if (!schedule.isContentSame(originalProcSchedule)) {
                    ruleEditor.setFont(table.getFont().deriveFont(Font.BOLD));
                } else {
                    ruleEditor.setFont(table.getFont());
                }
                ruleEditor.setEnabled(!schedule.isProcedureIgnored());
            } else {
                log.error("Schedule Cell Renderer."
                        + "Unexpected schedule cell value: " + value);
            }
            return panel;
        }

    }

    /**
     * Backs the column headed SSR Schedule. The checkbox maps to the LTH enabled flag, rule
     * position 0 to the LTH schedule, and position 1 to the retention day count as an int.
     */
    private class LTHScheduleCellEditor extends AbstractCellEditor implements 
            TableCellEditor, PropertyChangeListener, TableCellRenderer {

        private static final String RULE_TEXT = "Run %T% and retain for %I% days";

        private DMProductProcedureSchedule schedule;
        private final JPanel panel = new JPanel();
        private final HyperRuleEditor ruleEditor = new HyperRuleEditor(RULE_TEXT) {
            @Override
            public void loadProperty(DMObject object) {
                if (object instanceof DMProductProcedureSchedule) {
                    DMProductProcedureSchedule schedule = (DMProductProcedureSchedule) object;
                    // When the LTH schedule is null, position 0 is left unchanged. It keeps
                    // whatever the last row loaded into this shared editor put there.
                    if (null != schedule.getLthSchedule()) {
                        getHyperRule().setValue(0, schedule.getLthSchedule());
                    }
                    getHyperRule().setValue(1, schedule.getLthRetentionDays());
                    setChecked(schedule.getLthEnabled());
                }
            }

            @Override
            public boolean saveProperty(DMObject object) {
                DMProductProcedureSchedule schedule = (DMProductProcedureSchedule) object;
                // Writes all three LTH fields back, including the retention days read as an int
                // from position 1.
                schedule.setLthEnabled(super.isChecked());
                schedule.setLthSchedule(getHyperRule().getSchedule(0));
                schedule.setLthRetentionDays(getHyperRule().getIntValue(1));
                return true;
            }
        };

        public LTHScheduleCellEditor() {
            ruleEditor.setChangeListener(this);
            ruleEditor.setOpaque(false);
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.add(ruleEditor);
			panel.setOpaque(true);
        }

        /**
         * Saves editor state into the row's schedule and returns that instance, which the table
         * stores back in the cell.
         */
        @Override
        public Object getCellEditorValue() {
            if (schedule != null)
                ruleEditor.saveProperty(schedule);
            return schedule;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column) {
            panel.setBackground(table.getSelectionBackground());
			ruleEditor.setForeground(table.getSelectionForeground());
			ruleEditor.setSelected(isSelected);
			// Unlike the other schedule editors, this one always shows bold text while editing,
			// whether or not the row differs from its default.
			ruleEditor.setFont(table.getFont().deriveFont(Font.BOLD));
            if (value instanceof DMProductProcedureSchedule) {
                schedule = (DMProductProcedureSchedule) value;
                ruleEditor.setVisible(true);
                ruleEditor.loadProperty(schedule);
            } else {
                log.error("Schedule Cell Editor."
                        + "Unexpected schedule cell value: " + value);
            }
            return panel;
        }

        /**
         * stopCellEditing triggers getCellEditorValue and so saves the rule into the schedule
         * first. The schedule is then removed from, added to or changed in the override container
         * according to the comparison with a fresh default.
         */
        @Override
        public void propertyChanged(PropertyEditor editor, boolean structuralChange) {

            stopCellEditing();
            if (schedule != null) {

                DMProductProcedureSchedule originalProcSchedule = new DMProductProcedureSchedule(
                        parentPkg.findProcedure(schedule.getName()));
                if (schedule.isContentSame(originalProcSchedule)) {
                    if (overrideProductPackageProcedures.findProductProcedureSchedule
                            (schedule.getName()) != null) {
                        overrideProductPackageProcedures.removeProductProcedureSchedule(schedule);
                        procedureScheduleRemoved(schedule);
                    }
                } else {
                    if (overrideProductPackageProcedures.findProductProcedureSchedule
                            (schedule.getName()) == null) {
                        overrideProductPackageProcedures.addProductProcedureSchedule(schedule);
                        procedureScheduleAdded(schedule);
                    } else {
                        procedureScheduleChanged(schedule, structuralChange);
                    }
                }

            }

        }

        /**
         * The shared rendering panel is reconfigured on every call: colours, loaded values, bold
         * when differing from the default, and disabled when the procedure is ignored.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            panel.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			ruleEditor.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
            ruleEditor.setSelected(isSelected);
            if (value instanceof DMProductProcedureSchedule) {
                DMProductProcedureSchedule schedule = (DMProductProcedureSchedule) value;
                ruleEditor.setVisible(true);
                ruleEditor.loadProperty((DMProductProcedureSchedule) value);
                DMProductProcedureSchedule originalProcSchedule = new DMProductProcedureSchedule(
                        parentPkg.findProcedure(schedule.getName()));
                if (!schedule.isContentSame(originalProcSchedule)) {
                    ruleEditor.setFont(table.getFont().deriveFont(Font.BOLD));
                } else {
                    ruleEditor.setFont(table.getFont());
                }
                ruleEditor.setEnabled(!schedule.isProcedureIgnored());
            } else {
                log.error("Schedule Cell Renderer."
                        + "Unexpected schedule cell value: " + value);
            }
            return panel;
        }

    }

    /**
     * Column 0: a checkbox for whether the procedure is used, beside the procedure name. The
     * checkbox is ticked when the schedule is not ignored.
     */
    private class ProcedureIgnoredCellEditor extends AbstractCellEditor implements 
            TableCellEditor, TableCellRenderer {

        /**
         * The schedule of the row being edited. It is set when editing starts and read by the
         * checkbox listener.
         */
        private DMProductProcedureSchedule productProcedureSchedule;
        private JPanel panel = new JPanel();
        private JCheckBox enabledCheckBox = new JCheckBox();
        private JLabel procedureName;

        public ProcedureIgnoredCellEditor() {
            enabledCheckBox.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Ends the edit first; getCellEditorValue hands the same object back
                    // unchanged. Only then is the ignored flag flipped from the checkbox, and the
                    // override container is synced with a non-structural change notification.
                    stopCellEditing();
                    if (null != productProcedureSchedule) {
                        productProcedureSchedule.setProcedureIgnored(!enabledCheckBox.isSelected());
                        DMProductProcedureSchedule originalProcSchedule = new DMProductProcedureSchedule(
                                parentPkg.findProcedure(productProcedureSchedule.getName()));
                        if (productProcedureSchedule.isContentSame(originalProcSchedule)) {
                            if (overrideProductPackageProcedures.findProductProcedureSchedule
                                    (productProcedureSchedule.getName())
                                    != null) {
                                overrideProductPackageProcedures.removeProductProcedureSchedule(productProcedureSchedule);
                                procedureScheduleRemoved(productProcedureSchedule);
                            }
                        } else {
                            if (overrideProductPackageProcedures.findProductProcedureSchedule
                                    (productProcedureSchedule.getName())
                                    == null) {
                                overrideProductPackageProcedures.addProductProcedureSchedule(productProcedureSchedule);
                                procedureScheduleAdded(productProcedureSchedule);
                            } else {
                                procedureScheduleChanged(productProcedureSchedule, false);
                            }
                        }
                    }
                }

            });
            procedureName = new JLabel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.add(enabledCheckBox);
            panel.add(procedureName);
        }

        /**
         * Returns the edited row's schedule without copying anything into it. The checkbox
         * listener mutates the schedule directly.
         */
        @Override
        public Object getCellEditorValue() {
            return productProcedureSchedule;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column) {
            // Uses selection colours because the edited cell is in the selected row. If the value
            // is not a schedule, the error is logged and the previously stored schedule is used
            // for the checkbox and name.
            panel.setBackground(table.getSelectionBackground());
            panel.setForeground(table.getSelectionForeground());
            if (value instanceof DMProductProcedureSchedule) {
                productProcedureSchedule = (DMProductProcedureSchedule) value;
            } else {
                log.error("Schedule Cell Editor. Unexpected schedule cell value: "
                        + value);
            }
            enabledCheckBox.setSelected(!productProcedureSchedule.isProcedureIgnored());
            procedureName.setText(productProcedureSchedule.getName());
            return panel;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // The one rendering panel is repainted for each row: the checkbox shows whether the
            // procedure is used, and the name turns bold when the schedule differs from its
            // default.
            panel.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            panel.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
            if (value instanceof DMProductProcedureSchedule) {
                DMProductProcedureSchedule schedule = (DMProductProcedureSchedule) value;
                enabledCheckBox.setSelected(!schedule.isProcedureIgnored());
                procedureName.setText(schedule.getName());
                DMProductProcedureSchedule originalProcSchedule = new DMProductProcedureSchedule(
                        parentPkg.findProcedure(schedule.getName()));
                if (!schedule.isContentSame(originalProcSchedule)) {
                    procedureName.setFont(table.getFont().deriveFont(Font.BOLD));
                } else {
                    procedureName.setFont(table.getFont());
                }
            } else
                log.error("Schedule Cell Renderer."
                        + "Unexpected schedule cell value: " + value);
            return panel;
        }

    }

}
