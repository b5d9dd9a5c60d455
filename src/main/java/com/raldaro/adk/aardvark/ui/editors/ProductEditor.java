/*
 * Swing panel that lets the user tick which of the agent's packages a product includes. The
 * constructor builds one template DMProductPackage per agent package, keyed by definition path.
 * loadProperty copies those templates into a working list per product name and marks the ones the
 * product already lists, and loadChildren fills a two-column table sorted by description. Ticking
 * a checkbox or pressing a Reset button updates the live product's package paths at once and fires
 * data model events; saveProperty later rebuilds the path list from the working list and reports
 * whether its contents differ. Both table columns of a row hold the same DMProductPackage object.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMPackage;
import com.raldaro.adk.aardvark.datamodel.DMProduct;
import com.raldaro.adk.aardvark.datamodel.DMProductPackage;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.datamodel.DataModelException;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.aardvark.ui.swing.UIConstants;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Editor used to choose which packages belong to a product.
 */
public class ProductEditor extends JPanel implements PropertyEditor, ActionListener, ListSelectionListener {
    /**
     * The ordinals are used as model column indexes: OPERATION is 0 (the checkbox) and PACKAGE is
     * 1 (the description).
     */
    private enum ModelColumns {
        OPERATION, PACKAGE
    }

    /**
     * Read once from the data model's agent in the constructor.
     */
    private Collection<DMPackage> allPackages;
    /**
     * Template entries, one per agent package, keyed by definition path. loadProperty copies them
     * instead of editing them, so each product gets its own enabled flags.
     */
    private Map<DefinitionPath, DMProductPackage> allProductPackages = new HashMap<DefinitionPath, DMProductPackage>();
    /**
     * Working copies keyed by product name. Each is built on the first loadProperty for that name
     * and reused afterwards, so unsaved ticks survive switching between products; saveProperty
     * reads from here.
     */
    private Map<String, Collection<DMProductPackage>> productPackages = new HashMap<String, Collection<DMProductPackage>>();

    private DataModel dataModel;
    /**
     * Product last loaded. It is null until loadProperty runs, and the change, added and removed
     * helpers do nothing while it is null.
     */
    private DMProduct product;
    private PropertyChangeListener propertyChangeListener;

    protected final JTable tblPackages = new JTable();
    /**
     * Rows hold a DMProductPackage in both columns, so getValueAt returns the package whichever
     * column is asked.
     */
    private final DefaultTableModel tableModel = new DefaultTableModel(0, 2) {
        @Override
        public boolean isCellEditable(int row, int col) {
            DMProductPackage productPackage = (DMProductPackage) getValueAt(row, col);
            // Only the checkbox column of a row that holds a package can be edited. A package
            // named DiagnosticServer (compared without case) is locked in both columns, so its
            // inclusion cannot be toggled here.
            if ((null != productPackage) && (productPackage.getPackageName().equalsIgnoreCase("DiagnosticServer"))) {
                return false;
            }
            return ((col == 0) && (productPackage != null));
        }
    };

    private final JButton btnReset = new JButton("Reset");
    private final JButton btnResetAll = new JButton("Reset All");

    private static final Log log = new Log(ProductEditor.class);

    public ProductEditor(final DataModel dataModel) {
        this.dataModel = dataModel;
        allPackages = this.dataModel.getAgent().getPackages();
        for (DMPackage aPackage : allPackages) {
            try {
                DMProductPackage aProductPackage = new DMProductPackage();
                aProductPackage.setPackageDefinitionPath(aPackage.getDefinitionPath());
                aProductPackage.setPackageName(aPackage.getName());
                // Uses the package's description property when it is non-empty and otherwise falls
                // back to the name, so the table and the sort have text to show.
                if (!Strings.isNullOrEmpty(aPackage.getPropertyValue("description"))) {
                    aProductPackage.setPackageDescription(aPackage.getPropertyValue("description"));
                } else {
                    aProductPackage.setPackageDescription(aPackage.getName());
                }

                // A later package with the same definition path replaces the earlier template.
                allProductPackages.put(aProductPackage.getPackageDefinitionPath(), aProductPackage);
            } catch (DataModelException e) {
                // A package whose definition path cannot be read is logged and left out, so it
                // never appears in any product's list.
                log.error("Failed to get definition path.", e);
            }
        }
        initUI(true);
    }

    protected void initUI(final boolean firstTime) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(UIConstants.DEFAULT_PANEL_PADDING);

        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.add(new JScrollPane(tblPackages));
        add(p);
        add(Box.createVerticalStrut(5));

        p = SwingUtils.makePanel(BoxLayout.X_AXIS,
                new Component[]{btnReset, Box.createHorizontalStrut(5), btnResetAll, Box.createHorizontalGlue()});
        // Caps the button row at 22 pixels high while letting it stretch sideways, so the vertical
        // BoxLayout gives the spare height to the table.
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
        p.setPreferredSize(p.getMaximumSize());
        add(p);

        add(Box.createVerticalStrut(5));

        DefaultTableColumnModel tcm = new DefaultTableColumnModel();

        // TableColumn takes the model index, so this column shows model column 0.
        TableColumn col = new TableColumn(ModelColumns.OPERATION.ordinal());
        col.setHeaderValue("");
        col.setPreferredWidth(20);
        col.setCellRenderer(new ProductPackageCellRender());
        col.setCellEditor(new ProductPackageCellEditor());
        tcm.addColumn(col);

        col = new TableColumn(ModelColumns.PACKAGE.ordinal());
        col.setHeaderValue("Package");
        col.setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
                DMProductPackage productPackage = (DMProductPackage) value;
                setText(productPackage.getPackageDescription());
                // Bold marks a package whose hasChanged is true, which is the same test
                // valueChanged and the Reset buttons use.
                if (productPackage.hasChanged()) {
                    setFont(table.getFont().deriveFont(Font.BOLD));
                } else {
                    setFont(table.getFont());
                }

                return this;
            }
        });
        tcm.addColumn(col);

        tblPackages.setColumnModel(tcm);
        // Turned off so that setModel, a few lines below, keeps this hand-built column model
        // instead of generating columns from the table model.
        tblPackages.setAutoCreateColumnsFromModel(false);
        tblPackages.setCellSelectionEnabled(false);
        tblPackages.setColumnSelectionAllowed(false);
        tblPackages.setRowSelectionAllowed(true);
        tblPackages.setModel(tableModel);
        // Selection changes drive valueChanged, which decides whether Reset is enabled.
        tblPackages.getSelectionModel().addListSelectionListener(this);
        ((JComponent) tblPackages.getTableHeader().getDefaultRenderer()).setPreferredSize(new Dimension(0, 36));

        // general setup
        btnReset.setEnabled(false);
        // Both buttons share actionPerformed, which tells them apart by event source.
        btnReset.addActionListener(this);
        btnResetAll.addActionListener(this);
    }

    /**
     * Replaces all rows with the given packages, kept in case-insensitive description order by
     * insertion. Each package goes before the first row whose description sorts after it, or at
     * the end. For example, with rows Alpha and Gamma, beta is inserted at index 1, and a
     * description equal to an existing one goes after it. Each insert scans the rows, so loading n
     * packages costs up to n squared comparisons.
     */
    public void loadChildren(final Collection<DMProductPackage> productPackages) {
        tableModel.setRowCount(0);

        for (DMProductPackage productPackage : productPackages) {
            Object[] row = new Object[2];
            row[0] = productPackage;
            row[1] = productPackage;

            boolean added = false;
            for (int i = 0; i < tableModel.getRowCount(); i++) {
                DMProductPackage comp = (DMProductPackage) tableModel.getValueAt(i, 0);
                if (String.CASE_INSENSITIVE_ORDER.compare(productPackage.getPackageDescription(), comp.getPackageDescription()) < 0) {
                    added = true;
                    tableModel.insertRow(i, row);
                    break;
                }
            }

            if (!added) {
                tableModel.addRow(row);
            }
        }
    }

    /**
     * Enables Reset when at least one selected row holds a changed package. The event argument is
     * not read, so actionPerformed can call this with null.
     */
    public void valueChanged(final ListSelectionEvent e) {
        int[] selIds = tblPackages.getSelectedRows();
        boolean enable = false;
        if (selIds != null) {
            for (int i = 0; i < selIds.length; i++) {
                if (tableModel.getValueAt(selIds[i], 0) instanceof DMProductPackage) {
                    DMProductPackage productPackage = (DMProductPackage) tableModel.getValueAt(selIds[i], 0);
                    if (productPackage.hasChanged()) {
                        enable = true;
                        break;
                    }
                }
            }
        }

        btnReset.setEnabled(enable);
    }

    public void actionPerformed(final ActionEvent e) {
        if (e.getSource() == btnReset) {
            if (tblPackages.getSelectedRowCount() <= 0) {
                return;
            }

            int[] selection = tblPackages.getSelectedRows();
            // For each selected changed package: reset it and push the restored state into the
            // product's paths. Cancel any edit in progress so the shared checkbox editor does not
            // write a stale value back. Set the same object into both model cells so the table
            // fires update events and repaints the checkbox and the font. Finally, fire an added
            // or removed event that matches the restored state.
            for (int i = selection.length - 1; i >= 0; i--) {
                DMProductPackage productPackage = (DMProductPackage) tblPackages.getValueAt(selection[i], 0);
                if (productPackage.hasChanged()) {
                    productPackage.reset();
                    productPackageChanged(productPackage);
                    tblPackages.getCellEditor(selection[i], 0).cancelCellEditing();
                    tableModel.setValueAt(productPackage, selection[i], 0);
                    tableModel.setValueAt(productPackage, selection[i], 1);
                    if (productPackage.isPackageEnabled()) {
                        productPackageAdded(productPackage);
                    } else {
                        productPackageRemoved(productPackage);
                    }
                }
            }
        } else if (e.getSource() == btnResetAll) {
            // Runs the same steps for every row whatever the selection. Afterwards
            // valueChanged(null) recomputes the Reset button, which would otherwise stay enabled
            // for rows that are no longer changed.
            for (int i = 0; i < tableModel.getRowCount(); i++) {
                DMProductPackage productPackage = (DMProductPackage) tblPackages.getValueAt(i, 0);
                if (productPackage.hasChanged()) {
                    productPackage.reset();
                    productPackageChanged(productPackage);
                    tblPackages.getCellEditor(i, 0).cancelCellEditing();
                    tableModel.setValueAt(productPackage, i, 0);
                    tableModel.setValueAt(productPackage, i, 1);
                    if (productPackage.isPackageEnabled()) {
                        productPackageAdded(productPackage);
                    } else {
                        productPackageRemoved(productPackage);
                    }
                }
            }

            valueChanged(null);
        }
    }

    public JComponent getPropertyEditor() {
        return this;
    }

    public void loadProperty(final DMObject pProduct) {
        product = (DMProduct) pProduct;
        Collection<DMProductPackage> aProductPackages = null;
        // The cache is keyed by product name, so two products with the same name share one working
        // list, and a renamed product gets a fresh one.
        if (!productPackages.containsKey(product.getName())) {
            List<DefinitionPath> packagePaths = product.getPackagePaths();

            // copy every known product package for this product
            aProductPackages = new ArrayList<DMProductPackage>();
            for (DMProductPackage originalProductPackage : allProductPackages.values()) {
                DMProductPackage newProductPackage = new DMProductPackage(originalProductPackage);
                // Copies whose definition path the product already lists start out both enabled
                // and originally enabled.
                if (packagePaths.contains(newProductPackage.getPackageDefinitionPath())) {
                    newProductPackage.setPackageEnabled(true);
                    newProductPackage.setOriginalPackageEnabled(true);
                }

                newProductPackage.setParent(product);
                aProductPackages.add(newProductPackage);
            }

            productPackages.put(product.getName(), aProductPackages);
        } else {
            aProductPackages = productPackages.get(product.getName());
        }

        loadChildren(aProductPackages);
    }

    public boolean saveProperty(final DMObject object) {
        DMProduct saveProduct = (DMProduct) object;
        List<DefinitionPath> originalPackagePaths = saveProduct.getPackagePaths();
        List<DefinitionPath> newPackagePaths = new ArrayList<DefinitionPath>();
        // Reads the working list cached under the product's name. loadProperty must already have
        // run for a product of that name; otherwise the lookup yields null and the loop fails.
        for (DMProductPackage aProductPackage : productPackages.get(saveProduct.getName())) {
            if (aProductPackage.isPackageEnabled()) {
                newPackagePaths.add(aProductPackage.getPackageDefinitionPath());
            }
        }

        saveProduct.setPackagePaths(newPackagePaths);
        // Mutual containsAll compares the two lists as sets, ignoring order and duplicates.
        // Original [A, B] and new [B, A] return false (no change), while [A] and [A, B] return
        // true.
        if ((newPackagePaths.containsAll(originalPackagePaths)) && (originalPackagePaths.containsAll(newPackagePaths))) {
            return false;
        } else {
            return true;
        }
    }

    protected PropertyChangeListener getPropertyChangeListener() {
        return propertyChangeListener;
    }

    public void setChangeListener(final PropertyChangeListener l) {
        propertyChangeListener = l;
    }

    public void close() {
    }

    /**
     * Applies the package's current enabled flag to the live product's path list and fires a
     * structure change, so edits reach the data model at once instead of waiting for saveProperty.
     */
    private void productPackageChanged(final DMProductPackage productPackage) {
        if (null != product) {
            if (productPackage.isPackageEnabled()) {
                product.addPackagePath(productPackage.getPackageDefinitionPath());
            } else {
                product.removePackagePath(productPackage.getPackageDefinitionPath());
            }

            dataModel.fireDataModelStructureChange(product);
        }
    }

    /**
     * Called only from the Reset buttons, after a reset, to announce the restored state as an
     * object added to or removed from the product; the method below is its counterpart.
     */
    private void productPackageAdded(final DMProductPackage productPackage) {
        if (null != product) {
            dataModel.fireDataModelObjectAdded(product, productPackage);
        }
    }

    private void productPackageRemoved(final DMProductPackage productPackage) {
        if (null != product) {
            dataModel.fireDataModelObjectRemoved(product, productPackage);
        }
    }

    /**
     * One editor instance serves every row of the checkbox column. getTableCellEditorComponent
     * stores the row's package and loads its enabled flag into the shared checkbox, and a click
     * writes the checkbox state back to that package.
     */
    private class ProductPackageCellEditor extends AbstractCellEditor implements TableCellEditor {
        private DMProductPackage productPackage;
        private JCheckBox chkSelected = new JCheckBox();

        public ProductPackageCellEditor() {
            chkSelected.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    // stop cell editing before applying the change
                    stopCellEditing();
                    // getCellEditorValue returns the same package object, so when editing stops
                    // the table's write-back leaves the model cell holding the package it already
                    // held.
                    if (null != productPackage) {
                        productPackage.setPackageEnabled(chkSelected.isSelected());
                        productPackageChanged(productPackage);
                    }
                }
            });
        }

        public Object getCellEditorValue() {
            return productPackage;
        }

        public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected, final int row, final int column) {
            productPackage = (DMProductPackage) value;
            chkSelected.setSelected(productPackage.isPackageEnabled());
            return chkSelected;
        }
    }

    /**
     * Renderer stamp: one checkbox reused for every row and set to the row's enabled flag before
     * each paint.
     */
    private class ProductPackageCellRender extends JCheckBox implements TableCellRenderer {
        public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
            DMProductPackage productPackage = (DMProductPackage) value;
            setSelected(productPackage.isPackageEnabled());
            return this;
        }
    }
}
