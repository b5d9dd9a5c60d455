/*
 * Shows the rules of one package as table rows and lets the user override two settings per rule
 * for a product: whether the rule is used and whether it requires acknowledgement. The constructor
 * looks up the parent package by the override container's name, and loadChildren fills the table
 * with the existing override for each rule or a fresh copy built from the package rule. Each edit,
 * whether from a checkbox editor or a button, changes a DMProductPackageRule and then compares it
 * with a fresh default built from the package rule. A rule that matches its default is removed
 * from the override container, and one that differs is added or reported as changed. The helper
 * methods attach or detach the container on its product and fire the matching data model events.
 */
package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.aardvark.datamodel.DMAgent;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMPackage;
import com.raldaro.adk.aardvark.datamodel.DMProduct;
import com.raldaro.adk.aardvark.datamodel.DMProductPackageRule;
import com.raldaro.adk.aardvark.datamodel.DMProductPackageRules;
import com.raldaro.adk.aardvark.datamodel.DMRule;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.aardvark.ui.swing.UIConstants;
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

public class RuleForProductListPanel extends WorkAreaPanel implements ListSelectionListener, ActionListener {

    /**
     * Ordinals double as model column indexes, so RULE_IGNORED is column 0 and
     * RULE_REQUIRING_ACKNOWLEDGEMENT is column 1.
     */
    private enum ModelColumns {
        RULE_IGNORED,
        RULE_REQUIRING_ACKNOWLEDGEMENT
    }

    private DataModel dataModel;
    private WorkArea workArea;
    /**
     * Product-level overrides being edited; the edit paths add a rule here when it differs from
     * its package default and remove it when it matches again.
     */
    private DMProductPackageRules overrideProductPackageRules;
    /**
     * Package resolved by name in the constructor; it supplies the default rules for every
     * comparison and is used without a null check afterwards.
     */
    private DMPackage parentPkg;
    /**
     * Label text without the row count; loadChildren appends the count on every reload.
     */
    private String baseTitleText;
    private final JTable tblRules = new JTable();
    /**
     * Both columns of a row hold the same DMProductPackageRule object, so the two cells always
     * show and edit one shared rule.
     */
    private final DefaultTableModel tableModel = new DefaultTableModel(0, 2) {
        @Override
        public boolean isCellEditable(int row, int col) {
            Object value = getValueAt(row, 0);
            if (value == null) {
                return false;
            }
            if (value instanceof DMProductPackageRule) {
                DMProductPackageRule productPackageRule = (DMProductPackageRule) value;
                if (productPackageRule.isIgnored()) {
                    return col == 0;
                } else {
                    return true;
                }

            } else {
                return false;
            }
        }

        @Override
        public void setValueAt(Object v, int row, int col) {
            super.setValueAt(v, row, col);
            this.fireTableCellUpdated(row, col);
        }

    };
    private final JButton btnReset = new JButton("Reset");
    private final JButton btnResetAll = new JButton("Reset All");
    private final JButton btnDisableAll = new JButton("Don't use Any");
    private final JButton btnEnableAll = new JButton("Use All");
    private JLabel lblTitle;

    /**
     * Precondition: the container's root must be a DMAgent and its name must match one of that
     * agent's packages, because parentPkg is dereferenced unguarded in loading and comparisons.
     */
    public RuleForProductListPanel(WorkArea workArea, DataModel dataModel, DMProductPackageRules productPackageRules) {
        super();
        this.workArea = workArea;
        this.dataModel = dataModel;
        this.overrideProductPackageRules = productPackageRules;

        DMAgent dmAgent = (DMAgent) productPackageRules.getRoot();
        this.parentPkg = dmAgent.findPackage(productPackageRules.getName());

        // Runs after the fields are set because the title text is built from the override
        // container's name.
        initUI();
    }

    @Override
    public boolean shouldRequestFocus() {
        return false;
    }

    /**
     * Builds a vertical stack: a title row, the table in a scroll pane, and a fixed-height button
     * row, separated by 5 px struts.
     */
    private void initUI() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(UIConstants.DEFAULT_PANEL_PADDING);

        baseTitleText = "Rules contained in the package " + overrideProductPackageRules.getName() + ":";
        lblTitle = new JLabel(baseTitleText);
        add(SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[]{
            lblTitle, Box.createHorizontalGlue()}));
        add(Box.createVerticalStrut(5));

        JPanel scrollPanel;
        scrollPanel = new JPanel();
        scrollPanel.setLayout(new BoxLayout(scrollPanel, BoxLayout.X_AXIS));
        scrollPanel.add(new JScrollPane(tblRules));
        add(scrollPanel);
        add(Box.createVerticalStrut(5));

        final JPanel buttonPanel = SwingUtils.makePanel(BoxLayout.X_AXIS,
                new Component[]{
                    btnEnableAll, Box.createHorizontalStrut(5),
                    btnDisableAll, Box.createHorizontalStrut(5),
                    btnReset, Box.createHorizontalStrut(5),
                    btnResetAll,
                    Box.createHorizontalGlue()
                });
        // A height cap of 22 px with unbounded width, mirrored in the preferred size, keeps
        // BoxLayout from stretching the button row vertically.
        buttonPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
        buttonPanel.setPreferredSize(buttonPanel.getMaximumSize());
        add(buttonPanel);
        add(Box.createVerticalStrut(5));

        // Columns are built by hand so each one gets its own renderer and editor instead of the
        // table's default ones.
        DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
        TableColumn column;

        column = new TableColumn(ModelColumns.RULE_IGNORED.ordinal());
        column.setHeaderValue("<html><center>Rule Used</center></html>");
        // The renderer and the editor are separate instances because each instance keeps one panel
        // and one stored rule; sharing them would let painting overwrite the live editing
        // component.
        column.setCellRenderer(new RuleIgnoredCellEditor());
        column.setCellEditor(new RuleIgnoredCellEditor());

        columnModel.addColumn(column);

        column = new TableColumn(ModelColumns.RULE_REQUIRING_ACKNOWLEDGEMENT.ordinal());
        column.setHeaderValue("<html><center>Rule Requires Acknowledgement</center></html>");
        column.setCellRenderer(new RuleAcknowledgementCellEditor());
        column.setCellEditor(new RuleAcknowledgementCellEditor());

        columnModel.addColumn(column);

        tblRules.setColumnModel(columnModel);
        // Automatic column creation is turned off before setModel, otherwise setting the model
        // would rebuild default columns and discard the custom renderers and editors.
        tblRules.setAutoCreateColumnsFromModel(false);
        tblRules.setCellSelectionEnabled(false);
        tblRules.setColumnSelectionAllowed(false);
        tblRules.setRowSelectionAllowed(true);
        tblRules.setModel(tableModel);
        tblRules.getSelectionModel().addListSelectionListener(this);
        ((JComponent) tblRules.getTableHeader().getDefaultRenderer()).setPreferredSize(new Dimension(0, 36));

        // Reset stays disabled until valueChanged finds a selected row that differs from its
        // default.
        btnReset.setEnabled(false);
        btnReset.addActionListener(this);
        btnResetAll.addActionListener(this);
        btnEnableAll.addActionListener(this);
        btnDisableAll.addActionListener(this);

    }

    @Override
    public void loadChildren() {
        tableModel.setRowCount(0);

        for (DMRule rule : parentPkg.getRules()) {
            Object[] row = new Object[2];
            //insert in alphabetical order

            DMProductPackageRule productPackageRule = overrideProductPackageRules.findProductPackageRule(rule.getName());
            if (productPackageRule == null) {
                productPackageRule = new DMProductPackageRule(rule);
            } else {
                // For overrides flagged this way, the acknowledgement setting is refreshed from
                // the current package rule on each load instead of keeping the stored value.
                if (productPackageRule.isRequiringLoadAckFromRule()) {
                    productPackageRule.setRequiringAcknowledgement(rule.isRequiringAcknowledgement());
                }
            }
            row[0] = productPackageRule;
            row[1] = productPackageRule;

            // Insertion sort by short text, ignoring case: the row goes before the first existing
            // row that sorts after it. With rows "alpha" and "Gamma", "beta" sorts after "alpha"
            // and before "Gamma", so it lands at index 1; equal texts go after existing rows.
            boolean added = false;
            for (int i = 0; i < tableModel.getRowCount(); i++) {
                DMObject other = (DMObject) tableModel.getValueAt(i, 0);

                if (String.CASE_INSENSITIVE_ORDER.compare(rule.getShortText(), other.getShortText()) < 0) {
                    added = true;
                    tableModel.insertRow(i, row);
                    break;
                }
            }

            if (!added) {
                tableModel.addRow(row);
            }
        }

        // Appends the row count, for example "Rules contained in the package P: 7".
        lblTitle.setText(baseTitleText + " " + tableModel.getRowCount());
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        int[] selIds = tblRules.getSelectedRows();
        boolean enable = false;

        if (selIds != null) {
            for (int i = 0; i < selIds.length; i++) {
                Object value = tableModel.getValueAt(selIds[i], 0);

                if (value instanceof DMProductPackageRule) {
                    DMProductPackageRule rule = (DMProductPackageRule) value;
                    // A new DMProductPackageRule built from the package rule serves as the default
                    // baseline for comparison.
                    DMProductPackageRule originalRule = new DMProductPackageRule(parentPkg.findRule(rule.getName()));
                    if (!rule.isContentSame(originalRule)) {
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
        // Use All marks every row as not ignored. Rows that end up matching their defaults leave
        // the override container, and the others are added or reported as changed.
        if (e.getSource() == btnEnableAll) {
            for (int i = 0; i < tableModel.getRowCount(); i++) {
                tableModel.getValueAt(i, 0);
                DMProductPackageRule rule = (DMProductPackageRule) tableModel.getValueAt(i, 0);
                updateProductPackageRule(rule, false, i);
            }
            valueChanged(null);
        } else if (e.getSource() == btnDisableAll) {
            for (int i = 0; i < tableModel.getRowCount(); i++) {
                tableModel.getValueAt(i, 0);
                DMProductPackageRule rule = (DMProductPackageRule) tableModel.getValueAt(i, 0);
                updateProductPackageRule(rule, true, i);
            }
            valueChanged(null);
        } else if (e.getSource() == btnReset) {
            // Does nothing without a selection; otherwise resets the selected rows from the last
            // selected to the first.
            if (tblRules.getSelectedRowCount() <= 0) {
                return;
            }

            int[] selection = tblRules.getSelectedRows();
            for (int i = selection.length - 1; i >= 0; i--) {
                DMProductPackageRule rule = (DMProductPackageRule) tblRules.getValueAt(selection[i], 0);
                resetProductPackageRule(rule, selection[i]);
            }

        } else if (e.getSource() == btnResetAll) {
            // Reset All restores every row to its package default, skipping rows that already
            // match.
            for (int i = 0; i < tableModel.getRowCount(); i++) {
                tableModel.getValueAt(i, 0);
                DMProductPackageRule rule = (DMProductPackageRule) tableModel.getValueAt(i, 0);
                resetProductPackageRule(rule, i);
            }
            valueChanged(null);
        }
    }

    /**
     * Applies an ignored flag to one row and keeps the override container consistent. For example,
     * setting ignored on a rule that is used by default makes it differ, so it is added; clearing
     * the flag later makes it match again, so it is removed. Null rows are skipped.
     */
    private void updateProductPackageRule(DMProductPackageRule productPackageRule, boolean ignored, int row) {
        if (null != productPackageRule) {
            productPackageRule.setIgnored(ignored);

            // Any open editor on the cell is cancelled first so a pending edit cannot write its
            // value back over the one stored next; the same object is stored again so the cell
            // repaints.
            tblRules.getCellEditor(row, 0).cancelCellEditing();
            tableModel.setValueAt(productPackageRule, row, 0);

            tblRules.getCellEditor(row, 1).cancelCellEditing();
            tableModel.setValueAt(productPackageRule, row, 1);

            DMProductPackageRule originalProductPackageRule = new DMProductPackageRule(parentPkg.findRule(productPackageRule.getName()));
            if (productPackageRule.isContentSame(originalProductPackageRule)) {
                if (overrideProductPackageRules.findProductPackageRule(productPackageRule.getName()) != null) {
                    overrideProductPackageRules.removeProductPackageRule(productPackageRule);
                    productPackageRuleRemoved(productPackageRule);
                }
            } else {
                if (overrideProductPackageRules.findProductPackageRule(productPackageRule.getName()) == null) {
                    overrideProductPackageRules.addProductPackageRule(productPackageRule);
                    productPackageRuleAdded(productPackageRule);
                } else {
                    // The rule was already an override and still differs, so only a properties
                    // change is fired.
                    productPackageRuleChanged(productPackageRule, false);
                }
            }
        }
    }

    /**
     * Replaces both cells with a fresh default object and drops the old override. Later edits on
     * this row therefore act on the new object, which joins the container only once it differs
     * again.
     */
    private void resetProductPackageRule(DMProductPackageRule productPackageRule, int row) {
        DMProductPackageRule originalProductPackageRule = new DMProductPackageRule(parentPkg.findRule(productPackageRule.getName()));
        if (!productPackageRule.isContentSame(originalProductPackageRule)) {

            tblRules.getCellEditor(row, 0).cancelCellEditing();
            tableModel.setValueAt(originalProductPackageRule, row, 0);

            tblRules.getCellEditor(row, 1).cancelCellEditing();
            tableModel.setValueAt(originalProductPackageRule, row, 1);

            overrideProductPackageRules.removeProductPackageRule(productPackageRule);
            productPackageRuleRemoved(productPackageRule);
        }
    }

    private void productPackageRuleAdded(DMProductPackageRule productPackageRule) {
        // The container's parent must be a DMProduct. The container is attached to the product
        // only if it is not already there.
        DMProduct product = (DMProduct) overrideProductPackageRules.getParent();
        if (product.getProductPackageRules(overrideProductPackageRules.getName()) == null) {
            product.addProductPackageRules(overrideProductPackageRules);
            // The container-added event fires only when the product has no procedures entry under
            // the same name. The rule-added event below always fires.
            if (product.getProductPackageProcedures(overrideProductPackageRules.getName()) == null) {
                dataModel.fireDataModelObjectAdded(product, overrideProductPackageRules);
            }
        }
        dataModel.fireDataModelObjectAdded(overrideProductPackageRules, productPackageRule);
    }

    private void productPackageRuleRemoved(DMProductPackageRule productPackageRule) {
        // Fires the rule removal first. When the container becomes empty, it is detached from the
        // product, and the container removal is announced only if no non-empty procedures entry of
        // the same name remains.
        dataModel.fireDataModelObjectRemoved(overrideProductPackageRules, productPackageRule);
        DMProduct product = (DMProduct) overrideProductPackageRules.getParent();
        if (overrideProductPackageRules.getChildren().isEmpty()) {
            if (product.getProductPackageRules(overrideProductPackageRules.getName()) != null) {
                product.removeProductPackageRules(overrideProductPackageRules);
                if (product.getProductPackageProcedures(overrideProductPackageRules.getName()) == null
                        || product.getProductPackageProcedures(overrideProductPackageRules.getName()).getChildren().isEmpty()) {
                    dataModel.fireDataModelObjectRemoved(product, overrideProductPackageRules);
                }
            }
        }
    }

    private void productPackageRuleChanged(DMProductPackageRule productPackageRule, boolean structuralChange) {
        // Every call in this class passes false, so only properties-change events are fired from
        // here.
        if (structuralChange) {
            dataModel.fireDataModelStructureChange(productPackageRule);
        } else {
            dataModel.fireDataModelPropertiesChange(productPackageRule);
        }
    }

    /**
     * Column 0 cell: a checkbox that is checked when the rule is used, next to the rule name. The
     * name is bold while the rule differs from its package default.
     */
    private class RuleIgnoredCellEditor extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {

        private DMProductPackageRule productPackageRule;
        private JPanel panel;
        private JCheckBox enabledCheckBox;
        private JLabel ruleName;

        public RuleIgnoredCellEditor() {
            panel = new JPanel();
            enabledCheckBox = new JCheckBox();
            enabledCheckBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Stopping the edit first makes the table store getCellEditorValue, which is
                    // this same rule object, back into the model. The mutation below is then
                    // visible through the model, and the add, remove or change logic matches
                    // updateProductPackageRule.
                    stopCellEditing();
                    if (null != productPackageRule) {
                        productPackageRule.setIgnored(!enabledCheckBox.isSelected());

                        DMProductPackageRule originalProductPackageRule = new DMProductPackageRule(parentPkg.findRule(productPackageRule.getName()));
                        if (productPackageRule.isContentSame(originalProductPackageRule)) {
                            if (overrideProductPackageRules.findProductPackageRule(productPackageRule.getName()) != null) {
                                overrideProductPackageRules.removeProductPackageRule(productPackageRule);
                                productPackageRuleRemoved(productPackageRule);
                            }
                        } else {
                            if (overrideProductPackageRules.findProductPackageRule(productPackageRule.getName()) == null) {
                                overrideProductPackageRules.addProductPackageRule(productPackageRule);
                                productPackageRuleAdded(productPackageRule);
                            } else {
                                productPackageRuleChanged(productPackageRule, false);
                            }
                        }
                    }
                }
            });
            ruleName = new JLabel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.add(enabledCheckBox);
            panel.add(ruleName);
        }

        @Override
        public Object getCellEditorValue() {
            return productPackageRule;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // While editing, the panel always uses the selection colours.
            panel.setBackground(table.getSelectionBackground());
            panel.setForeground(table.getSelectionForeground());

            if (value instanceof DMProductPackageRule) {
                productPackageRule = (DMProductPackageRule) value;
            } else {
                log.error("Rule Cell Editor. Unexpected Rule cell value: " + value);
            }

            enabledCheckBox.setSelected(!productPackageRule.isIgnored());
            ruleName.setText(productPackageRule.getName());

            return panel;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // One panel is shared by every rendered cell, so each call resets the colours, the
            // checkbox, the text and the font.
            panel.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            panel.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());

            if (value instanceof DMProductPackageRule) {
                DMProductPackageRule productPackageRule = (DMProductPackageRule) value;
                enabledCheckBox.setSelected(!productPackageRule.isIgnored());
                ruleName.setText(productPackageRule.getName());

                // Bold marks any difference from the default that isContentSame detects, not just
                // a difference in the ignored flag.
                DMProductPackageRule originalProductPackageRule = new DMProductPackageRule(parentPkg.findRule(productPackageRule.getName()));
                if (!productPackageRule.isContentSame(originalProductPackageRule)) {
                    ruleName.setFont(table.getFont().deriveFont(Font.BOLD));
                } else {
                    ruleName.setFont(table.getFont());
                }

            } else {
                log.error("Rule Cell Renderer.Unexpected rule cell value: " + value);
            }

            return panel;
        }
    }

    /**
     * Column 1 cell: a checkbox mirroring requiringAcknowledgement next to a fixed label. The
     * label is bold while the rule differs from its default in any compared content, so ignoring a
     * rule also bolds this cell.
     */
    private class RuleAcknowledgementCellEditor extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {

        private DMProductPackageRule productPackageRule;
        private JPanel panel;
        private JCheckBox requiringCheckBox;
        private JLabel text;

        public RuleAcknowledgementCellEditor() {
            panel = new JPanel();
            requiringCheckBox = new JCheckBox();
            requiringCheckBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Same sequence as the ignored editor: store the edited object back, copy the
                    // checkbox state into the rule, then add, remove or report the override
                    // depending on whether it still differs from the default.
                    stopCellEditing();
                    if (null != productPackageRule) {
                        productPackageRule.setRequiringAcknowledgement(requiringCheckBox.isSelected());

                        DMProductPackageRule originalProductPackageRule = new DMProductPackageRule(parentPkg.findRule(productPackageRule.getName()));
                        if (productPackageRule.isContentSame(originalProductPackageRule)) {
                            if (overrideProductPackageRules.findProductPackageRule(productPackageRule.getName()) != null) {
                                overrideProductPackageRules.removeProductPackageRule(productPackageRule);
                                productPackageRuleRemoved(productPackageRule);
                            }
                        } else {
                            if (overrideProductPackageRules.findProductPackageRule(productPackageRule.getName()) == null) {
                                overrideProductPackageRules.addProductPackageRule(productPackageRule);
                                productPackageRuleAdded(productPackageRule);
                            } else {
                                productPackageRuleChanged(productPackageRule, false);
                            }
                        }
                    }
                }
            });

            text = new JLabel("Requires acknowledgement");
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.add(requiringCheckBox);
            panel.add(text);
        }

        @Override
        public Object getCellEditorValue() {
            return productPackageRule;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            panel.setBackground(table.getSelectionBackground());
            panel.setForeground(table.getSelectionForeground());

            if (value instanceof DMProductPackageRule) {
                productPackageRule = (DMProductPackageRule) value;
            } else {
                log.error("Rule Cell Editor. Unexpected Rule cell value: " + value);
            }

            // If the value was unexpected, this reads the rule kept from an earlier call.
            requiringCheckBox.setSelected(productPackageRule.isRequiringAcknowledgement());

            return panel;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            panel.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            panel.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());

            if (value instanceof DMProductPackageRule) {
                DMProductPackageRule productPackageRule = (DMProductPackageRule) value;
                requiringCheckBox.setSelected(productPackageRule.isRequiringAcknowledgement());

                // The default is rebuilt from the package rule on each paint so the bold state
                // always reflects the current comparison.
                DMProductPackageRule originalProductPackageRule = new DMProductPackageRule(parentPkg.findRule(productPackageRule.getName()));
                if (!productPackageRule.isContentSame(originalProductPackageRule)) {
                    text.setFont(table.getFont().deriveFont(Font.BOLD));
                } else {
                    text.setFont(table.getFont());
                }
            } else {
                log.error("Rule Cell Renderer.Unexpected rule cell value: " + value);
            }
            return panel;
        }
    }
    /**
     * Shared logger used by both inner editors to report unexpected cell values.
     */
    private static final Log log = new Log(RuleForProductListPanel.class);
}
