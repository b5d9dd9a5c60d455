/*
 * Shows every procedure of a package in a four-column table and lets the user attach, edit and
 * reset per-package schedules for them. Each row holds either the package procedure (no schedule
 * yet) or the matching DMProcedureSchedule from pkgProcedures, and the same object fills all four
 * cells. Opening a schedule cell on a procedure row creates a schedule, stores it in the row and
 * adds it to pkgProcedures at once. Reset and Reset All put the procedure back into the row and
 * remove the schedule. Each change to pkgProcedures is reported to the DataModel with an added,
 * removed, structure or properties event, and loadChildren must be called to fill the table after
 * construction.
 */
package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.aardvark.datamodel.DMAgent;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMPackage;
import com.raldaro.adk.aardvark.datamodel.DMPackageProcedures;
import com.raldaro.adk.aardvark.datamodel.DMProcedure;
import com.raldaro.adk.aardvark.datamodel.DMProcedureSchedule;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.editors.HyperRuleEditor;
import com.raldaro.adk.aardvark.ui.editors.PropertyChangeListener;
import com.raldaro.adk.aardvark.ui.editors.PropertyEditor;
import com.raldaro.adk.aardvark.ui.swing.DMTableCellRenderer;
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

/**
 * Work area for a list of procedures, enabling schedule modification.
 */
public class ProcedureScheduleListPanel
    extends WorkAreaPanel
    implements ListSelectionListener, ActionListener
{
    /**
     * Ordinals 0 to 3 are the model column indices given to each TableColumn in initUI;
     * loadChildren and the add/remove helpers write cells by these same positions, so the order
     * here must match them.
     */
    private enum ModelColumns
    {
        PROCEDURE,
        BACKGROUND_SCHEDULE,
        SSR_SCHEDULE,
        LUCY_SCHEDULE
    }

    private DataModel dataModel;
    private WorkArea workArea;

    private DMPackageProcedures pkgProcedures; // The list of procedures to modify
    private DMPackage parentPkg; // The package object that owns 'pkgProcedures'

    /**
     * Rows are selected as a whole; cell selection is turned off in initUI.
     */
    private final JTable tblProcedures = new JTable();
    /**
     * Starts with zero rows and four columns, one for each ModelColumns entry; rows are only
     * filled by loadChildren.
     */
    private final DefaultTableModel tableModel = new DefaultTableModel(0, 4) {
        @Override
        public boolean isCellEditable(int row, int col)
        {
            // Column 0 (procedure name) is never editable; a schedule column is editable only when
            // its cell holds an object, and loadChildren fills every cell of each row, so in
            // practice each schedule cell can be edited.
            return col > 0 && getValueAt(row, col) != null;
        }
    };
    private final JButton btnReset = new JButton("Reset");
    private final JButton btnResetAll = new JButton("Reset All");
    private JLabel lblTitle;
    /**
     * Kept apart from the label so loadChildren can append the row count again on each reload
     * without repeating an older count.
     */
    private String baseTitleText;

    private final static Log log = new Log(ProcedureScheduleListPanel.class);


    //----------------------------------------------------------------------------------------------------------
    // Initialization and UI construction
    //----------------------------------------------------------------------------------------------------------
    public ProcedureScheduleListPanel(WorkArea workArea, DataModel dataModel, DMPackageProcedures pkg)
    {
        super();
        this.workArea = workArea;
        this.dataModel = dataModel;
        this.pkgProcedures = pkg;
        // The package with the same name under the agent root supplies the full procedure list and
        // the fallback procedures used when a schedule is reset; the root is assumed to be a
        // DMAgent.
        this.parentPkg = ((DMAgent)pkg.getRoot()).findPackage(pkg.getName());

        initUI();
    }


    public boolean shouldRequestFocus()
    {
        return false;
    }


    /**
     * Builds the panel from top to bottom: title row, scrolling table, button row, then the column
     * model with a renderer and editor for each schedule column.
     */
    private void initUI()
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(UIConstants.DEFAULT_PANEL_PADDING);

        baseTitleText = "Procedures contained in the package " + pkgProcedures.getName() + ":";
        lblTitle = new JLabel(baseTitleText);
        add(SwingUtils.makePanel(BoxLayout.X_AXIS, lblTitle, Box.createHorizontalGlue()));
        add(Box.createVerticalStrut(5));

        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));

        p.add(new JScrollPane(tblProcedures));
        add(p);

        add(Box.createVerticalStrut(5));
        p = SwingUtils.makePanel(BoxLayout.X_AXIS,
            btnReset, Box.createHorizontalStrut(5), btnResetAll, Box.createHorizontalGlue());
        // Fixes the button row at 22 pixels high while letting it stretch sideways; with the
        // preferred size equal to the maximum, the vertical BoxLayout gives the extra height to
        // the table instead.
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
        p.setPreferredSize(p.getMaximumSize());
        add(p);

        add(Box.createVerticalStrut(5));
        // Columns are built by hand so each can map to a ModelColumns index and carry its own
        // renderer and editor.
        DefaultTableColumnModel tcm = new DefaultTableColumnModel();
        TableColumn col = new TableColumn(ModelColumns.PROCEDURE.ordinal());
        col.setHeaderValue("Procedure");
        // Bolds the procedure name when the row holds a schedule, so scheduled procedures stand
        // out from unscheduled ones.
        col.setCellRenderer(new DMTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column)
            {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (value instanceof DMProcedureSchedule) {
                    setFont(getFont().deriveFont(Font.BOLD));
                }
                return this;
            }
        });
        tcm.addColumn(col);

        col = new TableColumn(ModelColumns.BACKGROUND_SCHEDULE.ordinal());
        col.setHeaderValue("<html><center>Background Schedule</center></html>");
        col.setPreferredWidth(200);
        // The renderer and the editor are separate instances because each one reuses a single
        // panel and keeps one schedule field; sharing one instance would let painting other cells
        // reload the panel that is being edited.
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

        tblProcedures.setColumnModel(tcm);
        // Must be set before setModel, otherwise setting the model would rebuild the columns from
        // the model and drop the hand-built column model above.
        tblProcedures.setAutoCreateColumnsFromModel(false);
        tblProcedures.setCellSelectionEnabled(false);
        tblProcedures.setColumnSelectionAllowed(false);
        tblProcedures.setRowSelectionAllowed(true);
        tblProcedures.setModel(tableModel);

        // Selection changes only decide whether Reset is enabled; see valueChanged.
        tblProcedures.getSelectionModel().addListSelectionListener(this);

        ((JComponent)tblProcedures.getTableHeader().getDefaultRenderer()).setPreferredSize(new Dimension(0, 36));

        // Reset stays disabled until the selection includes a scheduled row; Reset All is always
        // available.
        btnReset.setEnabled(false);
        btnReset.addActionListener(this);
        btnResetAll.addActionListener(this);
    }

    /**
     * Joins the complete list of procedures with the specified procedure schedules, and displays
     * them in a table.
     */
    public void loadChildren()
    {
        // Clears the table so repeated calls rebuild it from the package instead of adding
        // duplicate rows.
        tableModel.setRowCount(0);

        // A row holds the schedule found by procedure name, or else the procedure itself; each
        // column's renderer then reads its own fields from that one object.
        for (DMProcedure proc : parentPkg.getProcedures()) {

            final Object[] row = new Object[4];
            DMProcedureSchedule procedureSchedule = pkgProcedures.findProcedureSchedule(proc.getName());
            if (procedureSchedule != null) {
                row[0] = procedureSchedule;
                row[1] = procedureSchedule;
                row[2] = procedureSchedule;
                row[3] = procedureSchedule;
            } else {
                row[0] = proc;
                row[1] = proc;
                row[2] = proc;
                row[3] = proc;
            }

            // insert the object - need to check the current contents
            boolean added = false;
            // Insertion sort by short text, ignoring case. Example: with rows "alpha" and "Gamma",
            // the procedure "beta" compares not less than "alpha" but less than "Gamma", so it
            // goes in at index 1. Equal names are never less, so they go after existing rows.
            for (int i = 0; i < tableModel.getRowCount(); i++) {
                DMObject comp = (DMObject)tableModel.getValueAt(i, 0);
                if (String.CASE_INSENSITIVE_ORDER.compare(proc.getShortText(), comp.getShortText()) < 0) {
                    added = true;
                    tableModel.insertRow(i, row);
                    break;
                }
            }

            // Reached when no existing row sorts after this procedure, including the first
            // procedure on an empty table.
            if (!added) {
                tableModel.addRow(row);
            }
        }
        // Appends the number of rows, which is the number of procedures in the parent package.
        lblTitle.setText(baseTitleText + " " + tableModel.getRowCount());
    }

    //----------------------------------------------------------------------------------------------------------
    // ListSelectionListener
    //----------------------------------------------------------------------------------------------------------

    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        // Ignores the event and reads the current selection, which lets actionPerformed call it
        // with null. Reset is enabled if at least one selected row holds a schedule.
        final int[] selIds = tblProcedures.getSelectedRows();
        boolean enable = false;
        if (selIds != null)
            for (int i = 0; i < selIds.length; i++) {
                if (tableModel.getValueAt(selIds[i], 0) instanceof DMProcedureSchedule) {
                    enable = true;
                    break;
                }
            }
        btnReset.setEnabled(enable);
    }

    //----------------------------------------------------------------------------------------------------------
    // ActionListener
    //----------------------------------------------------------------------------------------------------------
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // An open cell editor is closed first, so it cannot store a removed schedule back into
        // its cell.
        if (tblProcedures.isEditing()) {
            tblProcedures.getCellEditor().cancelCellEditing();
        }
        if (e.getSource() == btnReset) {

            // With nothing selected, Reset does nothing. Any open editor has already been
            // cancelled above.
            if (tblProcedures.getSelectedRowCount() <= 0) {
                return;
            }

            final int[] selection = tblProcedures.getSelectedRows();

            // remove objects from last to first
            for (int i = (selection.length - 1); i >= 0; i--) {

                // only DMProcedureSchedule objects can be removed
                Object selValue = tblProcedures.getValueAt(selection[i], 0);
                if (selValue instanceof DMProcedureSchedule) {
                    // No row sorter is set on the table, so the selected view row is also the
                    // model row given to the helper.
                    procedureScheduleRemoved((DMProcedureSchedule)selValue, selection[i]);
                }
            }
        } else if (e.getSource() == btnResetAll) {
            //-- remove all DMProcedureSchedule objects
            for (int i = 0; i < tableModel.getRowCount(); i++) {
                // Rows are never deleted, only their cells replaced, so index i stays valid
                // through the whole loop.
                final Object value = tableModel.getValueAt(i, 0);
                if (value instanceof DMProcedureSchedule) {
                    procedureScheduleRemoved((DMProcedureSchedule)value, i);
                }
            }
            // Updates the Reset button after the loop; no row holds a schedule any more, so Reset
            // is disabled.
            valueChanged(null);
        }
    }

    /**
     * Removes the instance of DMProcedureSchedule from the list of procedure schedules.
     *
     * @param row  table row that holds procedureSchedule.
     */
    private void procedureScheduleRemoved(DMProcedureSchedule procSchedule, int row)
    {
        // Looks up the package procedure with the schedule's name and puts it in all four cells,
        // so the row shows the procedure's own values in regular font. Then it removes the
        // schedule from pkgProcedures and reports the removal to the data model.
        DMProcedure proc = parentPkg.findProcedure(procSchedule.getName());

        tableModel.setValueAt(proc, row, 0);
        tableModel.setValueAt(proc, row, 1);
        tableModel.setValueAt(proc, row, 2);
        tableModel.setValueAt(proc, row, 3);

        pkgProcedures.removeProcedureSchedule(procSchedule);

        dataModel.fireDataModelObjectRemoved(pkgProcedures, procSchedule);
    }

    /**
     * Adds a new instance of DMProcedureSchedule to the list of procedure schedules.
     *
     * @param row  table row that will hold the new procedureSchedule. Procedure object will be replaced in the
     *             table.
     */
    private void procedureScheduleAdded(DMProcedureSchedule procSchedule, int row)
    {
        // Replaces the procedure in all four cells with the new schedule, adds it to
        // pkgProcedures, then reports the addition. Any later edit to one column then edits this
        // same schedule object.
        tableModel.setValueAt(procSchedule, row, 0);
        tableModel.setValueAt(procSchedule, row, 1);
        tableModel.setValueAt(procSchedule, row, 2);
        tableModel.setValueAt(procSchedule, row, 3);

        pkgProcedures.addProcedureSchedule(procSchedule);

        dataModel.fireDataModelObjectAdded(pkgProcedures, procSchedule);
    }

    /**
     * A structural change is reported on the schedule's parent; any other change is reported as a
     * property change on the schedule itself.
     */
    private void procedureScheduleChanged(DMProcedureSchedule procSchedule, boolean structuralChange)
    {
        if (structuralChange) {
            dataModel.fireDataModelStructureChange(procSchedule.getParent());
        } else {
            dataModel.fireDataModelPropertiesChange(procSchedule);
        }
    }

    /**
     * Renders and edits the background column with a one-slot HyperRuleEditor inside a panel; the
     * checkbox holds the enabled flag and slot SCHEDULE_POS holds the background schedule.
     */
    private class BackgroundScheduleCellEditor
        extends AbstractCellEditor
        implements TableCellEditor, PropertyChangeListener, TableCellRenderer
    {
        private static final String RULE_TEXT = "%T%";
        /**
         * Index in the hyper rule where the schedule value is set and read.
         */
        protected static final int SCHEDULE_POS = 0;

        /**
         * Set each time editing starts and written back by getCellEditorValue; it keeps its last
         * value after editing ends.
         */
        private DMProcedureSchedule schedule;
        private final JPanel panel = new JPanel();
        /**
         * A schedule row loads the schedule's enabled flag and background schedule. A procedure
         * row loads the procedure's background flag and schedule, so unscheduled rows show the
         * procedure's own settings.
         */
        private final HyperRuleEditor ruleEditor = new HyperRuleEditor(RULE_TEXT) {
            @Override
            public void loadProperty(DMObject object)
            {
                if (object instanceof DMProcedureSchedule) {
                    final DMProcedureSchedule schedule = (DMProcedureSchedule)object;
                    setChecked(schedule.getEnabled());
                    getHyperRule().setValue(SCHEDULE_POS, schedule.getBackgroundSchedule());
                }

                else if (object instanceof DMProcedure) {
                    final DMProcedure procedure = (DMProcedure)object;
                    setChecked(procedure.getBackground());
                    getHyperRule().setValue(SCHEDULE_POS, procedure.getBackgroundSchedule());
                }
            }

            @Override
            public boolean saveProperty(DMObject object)
            {
                // Only reached through getCellEditorValue with the editor's schedule, so the
                // object passed is a DMProcedureSchedule there.
                final DMProcedureSchedule schedule = (DMProcedureSchedule)object;
                schedule.setEnabled(isChecked());
                schedule.setBackgroundSchedule(getHyperRule().getSchedule(SCHEDULE_POS));
                return true;
            }
        };

        public BackgroundScheduleCellEditor()
        {
            // Edits in the rule editor call propertyChanged, which ends editing and reports the
            // change.
            ruleEditor.setChangeListener(this);
            // The rule editor is transparent so the panel's background colour shows through it.
            ruleEditor.setOpaque(false);

            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.add(ruleEditor);
            panel.setOpaque(true);
        }


        @Override
        public Object getCellEditorValue()
        {
            // Copies the editor state into the schedule before returning it; JTable then stores
            // the returned schedule back into the edited cell.
            if (schedule != null) {
                ruleEditor.saveProperty(schedule);
            }
            return schedule;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table,
            Object value,
            boolean isSelected,
            int row,
            int column)
        {
            // While editing, the cell is always painted in selection colours, whatever isSelected
            // says.
            panel.setBackground(table.getSelectionBackground());
            ruleEditor.setForeground(table.getSelectionForeground());
            ruleEditor.setSelected(isSelected);

            if (value instanceof DMProcedureSchedule) {
                schedule = (DMProcedureSchedule)value;
                ruleEditor.loadProperty(schedule);
                ruleEditor.setVisible(true);

            } else if (value instanceof DMProcedure) {

                // Opening the editor on a procedure row creates a schedule from that procedure and
                // adds it to the row and to pkgProcedures at once. Cancelling the edit does not
                // undo this; only Reset or Reset All do.
                schedule = new DMProcedureSchedule((DMProcedure)value);
                procedureScheduleAdded(schedule, row);
                ruleEditor.loadProperty(schedule);
                ruleEditor.setVisible(true);

            } else {
                // For any other value the panel keeps whatever the rule editor last loaded.
                log.error("Schedule Cell Editor.Unexpected schedule cell value: " + value);
            }

            return panel;
        }


        //-- PropertyChangeListener implementation ------------------------------------

        @Override
        public void propertyChanged(PropertyEditor editor, boolean structuralChange)
        {
            // Stops editing first so getCellEditorValue saves the editor state into the schedule
            // and the table stores it; only after that is the change reported, so listeners see
            // the new values.
            stopCellEditing();
            if (schedule != null) {
                procedureScheduleChanged(schedule, structuralChange);
            }
        }

        //-- TableCellRenderer implementation ------------------------------------

        /**
         * Renders the schedule cell according to the following rules:
         * <ul>
         * <li/>A cell which holds a DMProcedureSchedule instance is rendered in boldface, whereas.<li/>
         * <li/>A cell that holds a DMProcedure instance is rendered in regular font.<li/>
         * </ul>
         */
        @Override
        public Component getTableCellRendererComponent(JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column)
        {
            // Unlike the editor, the renderer uses the normal or selection colours depending on
            // isSelected.
            panel.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            ruleEditor.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
            ruleEditor.setSelected(isSelected);

            if (value instanceof DMProcedureSchedule) {
                ruleEditor.setVisible(true);
                ruleEditor.loadProperty((DMProcedureSchedule)value);
                ruleEditor.setFont(table.getFont().deriveFont(Font.BOLD));

            } else if (value instanceof DMProcedure) {
                ruleEditor.setVisible(true);
                ruleEditor.loadProperty((DMProcedure)value);
                ruleEditor.setFont(table.getFont());

            } else {
                log.error("Schedule Cell Renderer.Unexpected schedule cell value: " + value);
            }

            return panel;
        }
    }

    /**
     * Renders and edits the Lucy column with the same pattern as the background editor, using the
     * Lucy enabled flag and Lucy schedule in slot SCHEDULE_POS.
     */
    private class LucyScheduleCellEditor
        extends AbstractCellEditor
        implements TableCellEditor, PropertyChangeListener, TableCellRenderer
    {
        private static final String RULE_TEXT = "%T%";
        protected static final int SCHEDULE_POS = 0;

        private DMProcedureSchedule schedule;
        private final JPanel panel = new JPanel();
        private final HyperRuleEditor ruleEditor = new HyperRuleEditor(RULE_TEXT) {
            @Override
            public void loadProperty(DMObject object)
            {
                if (object instanceof DMProcedureSchedule) {
                    final DMProcedureSchedule schedule = (DMProcedureSchedule)object;
                    setChecked(schedule.isLucyEnabled());
                    // The editor is disabled when the object has no Lucy collection name; the
                    // stored values are still shown.
                    setEnabled(!Strings.isNullOrEmpty(schedule.getLucyCollectionName()));
                    // Position 0 always takes this schedule's Lucy schedule, or the package
                    // procedure's when it has none.
                    getHyperRule().setValue(SCHEDULE_POS, schedule.getLucySchedule() != null ? schedule.getLucySchedule()
                        : parentPkg.findProcedure(schedule.getName()).getLucySchedule());
                }

                else if (object instanceof DMProcedure) {
                    final DMProcedure procedure = (DMProcedure)object;
                    setChecked(procedure.isLucyEnabled());
                    // Same rule for procedure rows: no collection name leaves the editor disabled.
                    setEnabled(!Strings.isNullOrEmpty(procedure.getLucyCollectionName()));
                    getHyperRule().setValue(SCHEDULE_POS, procedure.getLucySchedule());
                }
            }

            @Override
            public boolean saveProperty(DMObject object)
            {
                final DMProcedureSchedule schedule = (DMProcedureSchedule)object;
                // Writes the Lucy enabled flag and whatever schedule the slot now holds, which may
                // be the package procedure's fallback value loaded above.
                schedule.setLucyEnabled(isChecked());
                schedule.setLucySchedule(getHyperRule().getSchedule(SCHEDULE_POS));
                return true;
            }
        };

        public LucyScheduleCellEditor()
        {
            ruleEditor.setChangeListener(this);
            ruleEditor.setOpaque(false);

            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.add(ruleEditor);
            panel.setOpaque(true);
        }


        @Override
        public Object getCellEditorValue()
        {
            if (schedule != null) {
                ruleEditor.saveProperty(schedule);
            }
            return schedule;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table,
            Object value,
            boolean isSelected,
            int row,
            int column)
        {
            // Editing always uses selection colours, as in the background editor.
            panel.setBackground(table.getSelectionBackground());
            ruleEditor.setForeground(table.getSelectionForeground());
            ruleEditor.setSelected(isSelected);

            if (value instanceof DMProcedureSchedule) {
                schedule = (DMProcedureSchedule)value;
                ruleEditor.loadProperty(schedule);
                ruleEditor.setVisible(true);

            } else if (value instanceof DMProcedure) {

                // As in the background editor, opening a procedure cell creates and registers a
                // schedule before any value is confirmed.
                schedule = new DMProcedureSchedule((DMProcedure)value);
                procedureScheduleAdded(schedule, row);
                ruleEditor.loadProperty(schedule);
                ruleEditor.setVisible(true);

            } else {
                log.error("Schedule Cell Editor.Unexpected schedule cell value: " + value);
            }

            return panel;
        }


        //-- PropertyChangeListener implementation ------------------------------------

        @Override
        public void propertyChanged(PropertyEditor editor, boolean structuralChange)
        {
            // Saves through stopCellEditing before reporting, so the schedule holds the edited
            // Lucy values when the data model is notified.
            stopCellEditing();
            if (schedule != null) {
                procedureScheduleChanged(schedule, structuralChange);
            }
        }

        //-- TableCellRenderer implementation ------------------------------------

        /**
         * Renders the schedule cell according to the following rules:
         * <ul>
         * <li/>A cell which holds a DMProcedureSchedule instance is rendered in boldface, whereas.<li/>
         * <li/>A cell that holds a DMProcedure instance is rendered in regular font.<li/>
         * </ul>
         */
        @Override
        public Component getTableCellRendererComponent(JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column)
        {
            // Colours follow the selection state; the font below shows whether the row holds a
            // schedule.
            panel.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            ruleEditor.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
            ruleEditor.setSelected(isSelected);

            if (value instanceof DMProcedureSchedule) {
                ruleEditor.setVisible(true);
                ruleEditor.loadProperty((DMProcedureSchedule)value);
                ruleEditor.setFont(table.getFont().deriveFont(Font.BOLD));

            } else if (value instanceof DMProcedure) {
                ruleEditor.setVisible(true);
                ruleEditor.loadProperty((DMProcedure)value);
                ruleEditor.setFont(table.getFont());

            } else {
                log.error("Schedule Cell Renderer.Unexpected schedule cell value: " + value);
            }

            return panel;
        }
    }

    /**
     * Renders and edits the SSR column with a two-slot rule: slot 0 holds the schedule and slot 1
     * the retention days as an integer, with the checkbox for the enabled flag.
     */
    private class LTHScheduleCellEditor
        extends AbstractCellEditor
        implements TableCellEditor, PropertyChangeListener, TableCellRenderer
    {
        private static final String RULE_TEXT = "Run %T% and retain for %I% days";

        private DMProcedureSchedule schedule;
        private final JPanel panel = new JPanel();
        private final HyperRuleEditor ruleEditor = new HyperRuleEditor(RULE_TEXT) {
            @Override
            public void loadProperty(DMObject object)
            {
                if (object instanceof DMProcedureSchedule) {
                    final DMProcedureSchedule schedule = (DMProcedureSchedule)object;
                    // A schedule row loads its own schedule, retention days and enabled flag.
                    getHyperRule().setValue(0, schedule.getLthSchedule());
                    getHyperRule().setValue(1, schedule.getLthRetentionDays());
                    setChecked(schedule.getLthEnabled());
                } else if (object instanceof DMProcedure) {
                    final DMProcedure dmProcedure = (DMProcedure)object;
                    // A procedure row shows the procedure's SSR schedule, retention days and
                    // enabled flag.
                    getHyperRule().setValue(0, dmProcedure.getSSRSchedule());
                    getHyperRule().setValue(1, dmProcedure.getLthRetentionDays());
                    setChecked(dmProcedure.getLthEnabled());
                }
            }

            @Override
            public boolean saveProperty(DMObject object)
            {
                final DMProcedureSchedule schedule = (DMProcedureSchedule)object;
                schedule.setLthEnabled(super.isChecked());
                schedule.setLthSchedule(getHyperRule().getSchedule(0));
                // Retention days are read back from slot 1 as an integer.
                schedule.setLthRetentionDays(getHyperRule().getIntValue(1));
                return true;
            }
        };

        public LTHScheduleCellEditor()
        {
            ruleEditor.setChangeListener(this);
            ruleEditor.setOpaque(false);

            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.add(ruleEditor);
            panel.setOpaque(true);
        }

        @Override
        public Object getCellEditorValue()
        {
            if (schedule != null) {
                ruleEditor.saveProperty(schedule);
            }
            return schedule;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table,
            Object value,
            boolean isSelected,
            int row,
            int column)
        {
            panel.setBackground(table.getSelectionBackground());
            ruleEditor.setForeground(table.getSelectionForeground());
            ruleEditor.setSelected(isSelected);

            // The editor is always bold because, once editing starts, the cell holds a schedule in
            // both branches below.
            ruleEditor.setFont(table.getFont().deriveFont(Font.BOLD));

            if (value instanceof DMProcedureSchedule) {
                schedule = (DMProcedureSchedule)value;
                ruleEditor.setVisible(true);
                ruleEditor.loadProperty(schedule);
            } else if (value instanceof DMProcedure) {
                // Creates and registers a schedule from the procedure as soon as editing starts,
                // like the other two editors.
                schedule = new DMProcedureSchedule((DMProcedure)value);
                procedureScheduleAdded(schedule, row);
                ruleEditor.setVisible(true);
                ruleEditor.loadProperty(schedule);
            } else {
                log.error("Schedule Cell Editor.Unexpected schedule cell value: " + value);
            }

            return panel;
        }

        //-- PropertyChangeListener implementation ------------------------------------

        @Override
        public void propertyChanged(PropertyEditor editor, boolean structuralChange)
        {
            // Ends editing so the schedule is saved and stored in the cell, then reports a
            // structure change on its parent or a property change on the schedule.
            stopCellEditing();
            if (schedule != null) {
                procedureScheduleChanged(schedule, structuralChange);
            }
        }

        //-- TableCellRenderer implementation ------------------------------------

        /**
         * Renders the schedule cell according to the following rules:
         * <ul>
         * <li/>A cell which holds a DMProcedureSchedule instance is rendered in boldface, whereas.<li/>
         * <li/>A cell that holds a DMProcedure instance is rendered in regular font.<li/>
         * </ul>
         */
        @Override
        public Component getTableCellRendererComponent(JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column)
        {
            // Same colour and font rules as the other two renderers: bold for schedule rows,
            // regular for procedure rows.
            panel.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            ruleEditor.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
            ruleEditor.setSelected(isSelected);

            if (value instanceof DMProcedureSchedule) {
                ruleEditor.setVisible(true);
                ruleEditor.loadProperty((DMProcedureSchedule)value);
                ruleEditor.setFont(table.getFont().deriveFont(Font.BOLD));

            } else if (value instanceof DMProcedure) {
                ruleEditor.setVisible(true);
                ruleEditor.loadProperty((DMProcedure)value);
                ruleEditor.setFont(table.getFont());

            } else {
                log.error("Schedule Cell Renderer.Unexpected schedule cell value: " + value);
            }

            return panel;
        }
    }
}
