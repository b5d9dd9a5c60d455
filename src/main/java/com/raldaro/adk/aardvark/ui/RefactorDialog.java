/*
 * Provides a modal dialog with three tabs: it finds data-model objects of one kind (monitored
 * entities, procedures or queries), lists them, and sets one property to a new value on each
 * listed object. The candidate property names come from reflection on the chosen class. They are
 * stored in three sets by value type, and those sets drive which editor row is shown, how
 * matchSearchProperty compares values and which setter Refactor invokes. A single actionPerformed
 * handler dispatches on the event source for buttons and combos. The Results and Refactor tabs are
 * enabled only after a search finds something, and resultSet is the collection that Remove shrinks
 * and Refactor writes to.
 */
package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.aardvark.datamodel.DMMonitoredEntity;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMPackage;
import com.raldaro.adk.aardvark.datamodel.DMPackageRules;
import com.raldaro.adk.aardvark.datamodel.DMProcedure;
import com.raldaro.adk.aardvark.datamodel.DMPropertiesObject;
import com.raldaro.adk.aardvark.datamodel.DMQuery;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.DMListCellRenderer;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.aardvark.ui.swing.UIConstants;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

public class RefactorDialog extends JDialog implements ActionListener {
    private final DataModel dataModel;
    /**
     * Class whose public getters and setters are looked up by name for matching and refactoring;
     * populateSearchProperties replaces it whenever the object type changes.
     */
    private Class<?> rootObjectClass;
    /**
     * Getter suffixes such as "Name" for which the class has a String getter and a matching String
     * setter; the other two sets hold the Integer and primitive boolean pairs.
     */
    private final Set<String> stringProperties = new HashSet<String>();
    private final Set<String> intProperties = new HashSet<>();
    private final Set<String> boolProperties = new HashSet<>();

    /**
     * Objects found by the last search; Find clears it first, Remove deletes from it, and Refactor
     * invokes the setter on each member.
     */
    private final Set<DMObject> resultSet = new HashSet<>();

    /**
     * Tab indices are 0 Search, 1 Results and 2 Refactor, and the enable and select calls below
     * rely on them.
     */
    private final JTabbedPane tab = new JTabbedPane();

    // Search components
    private final JButton btnClose = new JButton("Close");

    /**
     * Item order must match the switch cases on its selected index in actionPerformed and the icon
     * cases in objectTypeRenderer.
     */
    private final JComboBox<Object> cbObjectType = new JComboBox<>();
    /**
     * Index 0 is a plain string meaning no package filter, and every later item is a DMPackage, so
     * code casts only when the index is not 0.
     */
    private final JComboBox<Object> cbFindPackage = new JComboBox<>();
    private final JCheckBox chkProperty = new JCheckBox("Where the property ");
    private final JComboBox<Object> cbPropertyName = new JComboBox<>();
    private final JComboBox<Object> cbMatchType = new JComboBox<>();
    private final JTextField txtFindValue = new JTextField();
    private final JButton btnFind = new JButton("Find");
    private final JComboBox<Object> cbFindBoolValue = new JComboBox<>();
    /**
     * Holds either otherEditorPane (match type plus text) or boolEditorPane (true or false),
     * swapped by the cbPropertyName handler.
     */
    private JPanel propertyEditorPane;
    private JPanel boolEditorPane;
    private JPanel otherEditorPane;
    /**
     * Filters on a free-form named property read through DMPropertiesObject rather than through a
     * reflected getter.
     */
    private final JCheckBox chkGenericProp = new JCheckBox("Where the extended property ");
    private final JTextField txtGenericProp = new JTextField();
    /**
     * Its item order is mirrored by case numbers 0 to 6 in the extended-property switch of
     * matchSearchProperty.
     */
    private final JComboBox<Object> cbGenericType = new JComboBox<>();
    private final JTextField txtGenericValue = new JTextField();

    // Results components
    private final JList<Object> results = new JList<>();
    private final JButton btnRemove = new JButton("Remove from list");
    private final JLabel lblObjectCount = new JLabel();

    // Modify components
    private final JComboBox<Object> cbNewPropertyName = new JComboBox<>();
    private final JTextField txtNewValue = new JTextField();
    private final JButton btnRefactor = new JButton("Refactor");
    private final JComboBox<Object> cbNewBoolValue = new JComboBox<>();
    /**
     * Holds either newBoolEditorPane or newOtherEditorPane, swapped by the cbNewPropertyName
     * handler.
     */
    private JPanel newEditorPane;
    private JPanel newBoolEditorPane;
    private JPanel newOtherEditorPane;

    /**
     * Builds the UI first so the dialog size is known, then centres it on the parent. For example,
     * a parent at x=100 with width 900 and the dialog's width of 500 gives x = 100 + (900 - 500) /
     * 2 = 300.
     */
    public RefactorDialog(final WorkArea workArea, final DataModel dataModel) {
        super(workArea.getDialogParent(), "Refactor", true);
        this.dataModel = dataModel;
        this.initUI();
        this.setLocation(
                workArea.getDialogParent().getLocation().x + (workArea.getDialogParent().getSize().width - this.getSize().width) / 2,
                workArea.getDialogParent().getLocation().y + (workArea.getDialogParent().getSize().height - this.getSize().height) / 2
        );
    }

    /**
     * The size is set here, before the constructor computes the centred location, so that location
     * uses 500x300 rather than an unsized dialog.
     */
    protected void initUI() {
        this.getContentPane().setLayout(new BorderLayout());
        ((JComponent) this.getContentPane()).setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        this.getContentPane().add(this.tab);
        this.tab.add("Search", this.createFindPanel());
        this.tab.add("Results", this.createResultsPanel());
        this.tab.add("Refactor", this.createModifyPanel());
        // Results and Refactor stay unusable until a search returns at least one object.
        this.tab.setEnabledAt(1, false);
        this.tab.setEnabledAt(2, false);

        final JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.add(Box.createHorizontalGlue());
        p.add(this.btnClose);
        this.getContentPane().add(p, BorderLayout.SOUTH);
        p.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));

        this.btnClose.addActionListener(this);

        this.setSize(500, 300);
    }

    protected JPanel createFindPanel() {
        final JPanel pane = new JPanel();
        pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
        pane.setBorder(UIConstants.DEFAULT_PANEL_PADDING);

        JPanel p = SwingUtils.makePanel(BoxLayout.X_AXIS,
                new Component[]{
                        new JLabel("Find all "),
                        this.cbObjectType,
                        Box.createHorizontalGlue()
                }
        );
        pane.add(p);
        // Capping the maximum height at the preferred height keeps the vertical BoxLayout from
        // stretching this row when the dialog grows.
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, p.getPreferredSize().height));

        pane.add(Box.createVerticalStrut(3));

        DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<>();
        model.addElement("monitored entities");
        model.addElement("procedures");
        model.addElement("queries");
        this.cbObjectType.setModel(model);
        this.cbObjectType.setRenderer(this.objectTypeRenderer);
        this.cbObjectType.addActionListener(this);
        // Calls the handler directly so the property sets and combos are filled for the default
        // first type. The model must already be set at this point, and it runs before
        // cbPropertyName gets its listener.
        this.actionPerformed(new ActionEvent(this.cbObjectType, 0, ""));

        p = SwingUtils.makePanel(BoxLayout.X_AXIS,
                new Component[]{
                        Box.createHorizontalStrut(15),
                        new JLabel("for package "),
                        this.cbFindPackage,
                        Box.createHorizontalGlue()
                }
        );
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, p.getPreferredSize().height));
        pane.add(p);
        model = new DefaultComboBoxModel<>();
        model.addElement("<All packages>");
        // Each package of the agent becomes a selectable filter after the placeholder at index 0.
        for (final DMPackage pkg : dataModel.getAgent().getPackages()) model.addElement(pkg);
        this.cbFindPackage.setModel(model);
        this.cbFindPackage.setRenderer(new DMListCellRenderer());

        pane.add(Box.createVerticalStrut(5));

        p = SwingUtils.makePanel(BoxLayout.X_AXIS,
                new Component[]{
                        this.chkProperty,
                        this.cbPropertyName
                }
        );
        pane.add(p);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, p.getPreferredSize().height));
        pane.add(Box.createVerticalStrut(3));

        // The checkbox toggles the whole property filter row, including the boolean combo even
        // when the text editor is the one shown.
        this.chkProperty.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                RefactorDialog.this.cbPropertyName.setEnabled(RefactorDialog.this.chkProperty.isSelected());
                RefactorDialog.this.cbMatchType.setEnabled(RefactorDialog.this.chkProperty.isSelected());
                RefactorDialog.this.txtFindValue.setEnabled(RefactorDialog.this.chkProperty.isSelected());
                RefactorDialog.this.cbFindBoolValue.setEnabled(RefactorDialog.this.chkProperty.isSelected());
            }
        });
        // The dialog's own handler swaps the editor row to match the chosen property's type.
        this.cbPropertyName.addActionListener(this);

        this.propertyEditorPane = new JPanel(new BorderLayout());
        pane.add(this.propertyEditorPane);

        this.otherEditorPane = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[]{
                Box.createHorizontalStrut(15),
                this.cbMatchType,
                Box.createHorizontalStrut(5),
                this.txtFindValue
        });
        this.otherEditorPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, this.otherEditorPane.getPreferredSize().height));

        // Indices 0, 1 and 2 are matched by the case numbers in the property-filter switch of
        // matchSearchProperty.
        model = new DefaultComboBoxModel<>();
        model.addElement("Starts with");
        model.addElement("Equals");
        model.addElement("Contains");
        this.cbMatchType.setModel(model);

        this.propertyEditorPane.add(this.otherEditorPane);
        this.propertyEditorPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, this.otherEditorPane.getPreferredSize().height));

        this.boolEditorPane = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[]{
                Box.createHorizontalStrut(15),
                new JLabel("equals"),
                Box.createHorizontalStrut(5),
                this.cbFindBoolValue
        });
        this.boolEditorPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, this.boolEditorPane.getPreferredSize().height));

        // Autoboxed Boolean items let equals compare them directly with the boxed result of a
        // boolean getter.
        model = new DefaultComboBoxModel<>();
        model.addElement(true);
        model.addElement(false);
        this.cbFindBoolValue.setModel(model);

        // Disable non-active fields
        this.cbPropertyName.setEnabled(false);
        this.cbMatchType.setEnabled(false);
        this.txtFindValue.setEnabled(false);
        this.cbFindBoolValue.setEnabled(false);

        pane.add(Box.createVerticalStrut(5));
        p = SwingUtils.makePanel(BoxLayout.X_AXIS,
                new Component[]{
                        this.chkGenericProp,
                        this.txtGenericProp
                }
        );
        pane.add(p);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, p.getPreferredSize().height));
        pane.add(Box.createVerticalStrut(3));

        p = SwingUtils.makePanel(BoxLayout.X_AXIS,
                new Component[]{
                        Box.createHorizontalStrut(15),
                        this.cbGenericType,
                        Box.createHorizontalStrut(5),
                        this.txtGenericValue
                }
        );
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, p.getPreferredSize().height));
        pane.add(p);

        // Fill generic compare type list
        model = new DefaultComboBoxModel<>();
        model.addElement("Starts with");
        model.addElement("Equals");
        model.addElement("Contains");
        // Entries 3 to 6 compare as integers, and they only accept when both the stored value and
        // the typed value parse as int.
        model.addElement(" > ");
        model.addElement(" < ");
        model.addElement(" >= ");
        model.addElement(" <= ");
        this.cbGenericType.setModel(model);

        // Disable non-active fields
        this.chkGenericProp.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                RefactorDialog.this.txtGenericProp.setEnabled(RefactorDialog.this.chkGenericProp.isSelected());
                RefactorDialog.this.cbGenericType.setEnabled(RefactorDialog.this.chkGenericProp.isSelected());
                RefactorDialog.this.txtGenericValue.setEnabled(RefactorDialog.this.chkGenericProp.isSelected());
            }
        });
        this.txtGenericProp.setEnabled(false);
        this.cbGenericType.setEnabled(false);
        this.txtGenericValue.setEnabled(false);

        pane.add(Box.createVerticalStrut(2));
        pane.add(Box.createVerticalGlue());
        pane.add(Box.createVerticalStrut(3));
        pane.add(SwingUtils.makePanel(BoxLayout.X_AXIS,
                new Component[]{
                        Box.createHorizontalGlue(),
                        this.btnFind
                }
        ));

        this.btnFind.addActionListener(this);

        return pane;
    }


    protected JPanel createResultsPanel() {
        final JPanel pane = new JPanel();
        pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
        pane.setBorder(UIConstants.DEFAULT_PANEL_PADDING);

        pane.add(SwingUtils.makePanel(BoxLayout.X_AXIS,
                new Component[]{
                        new JLabel("The following objects matching the search criteria were found:"),
                        Box.createHorizontalGlue()
                }
        ));
        pane.add(Box.createVerticalStrut(5));
        pane.add(new JScrollPane(this.results));
        this.results.setCellRenderer(this.resultsRenderer);
        // Multiple selection lets Remove take out several results at once.
        this.results.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        pane.add(Box.createVerticalStrut(3));
        pane.add(SwingUtils.makePanel(BoxLayout.X_AXIS,
                new Component[]{
                        this.lblObjectCount,
                        Box.createHorizontalGlue(),
                        this.btnRemove
                }
        ));
        this.btnRemove.addActionListener(this);
        pane.add(Box.createVerticalStrut(2));
        return pane;
    }


    /**
     * The property combo here shares its model with the search combo, both filled by
     * populateSearchProperties.
     */
    protected JPanel createModifyPanel() {
        final JPanel pane = new JPanel();
        pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
        pane.setBorder(UIConstants.DEFAULT_PANEL_PADDING);

        JPanel p = SwingUtils.makePanel(BoxLayout.X_AXIS,
                new Component[]{
                        new JLabel("Set the following property "),
                        this.cbNewPropertyName
                }
        );
        pane.add(p);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, p.getPreferredSize().height));

        pane.add(Box.createVerticalStrut(5));

        // Starts with the text editor and is switched to the boolean combo by the
        // cbNewPropertyName handler.
        this.newEditorPane = new JPanel();
        this.newEditorPane.setLayout(new BoxLayout(this.newEditorPane, BoxLayout.X_AXIS));
        p = SwingUtils.makePanel(BoxLayout.X_AXIS,
                new Component[]{
                        new JLabel("to the value: "),
                        this.newEditorPane
                }
        );
        pane.add(p);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, p.getPreferredSize().height));

        this.newBoolEditorPane = new JPanel(new BorderLayout());
        this.newBoolEditorPane.add(this.cbNewBoolValue);

        DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<>();
        model.addElement(true);
        model.addElement(false);
        this.cbNewBoolValue.setModel(model);

        this.newOtherEditorPane = new JPanel(new BorderLayout());
        this.newOtherEditorPane.add(this.txtNewValue);

        this.newEditorPane.add(this.newOtherEditorPane);

        this.cbNewPropertyName.addActionListener(this);

        pane.add(Box.createVerticalGlue());
        pane.add(SwingUtils.makePanel(BoxLayout.X_AXIS,
                new Component[]{
                        Box.createHorizontalGlue(),
                        this.btnRefactor
                }
        ));
        this.btnRefactor.addActionListener(this);

        return pane;
    }

    /**
     * Scans public methods, inherited ones included, for "get" methods returning String, Integer
     * or primitive boolean. A property is kept only if a "set" method with the same suffix takes
     * that exact type; for example getName() plus setName(String) adds "Name". Getters prefixed
     * "is" are not picked up.
     */
    protected void populateSearchProperties(final Class<?> rootClass) {
        this.rootObjectClass = rootClass;
        this.stringProperties.clear();
        this.intProperties.clear();
        this.boolProperties.clear();
        Method[] mtds = this.rootObjectClass.getMethods();
        for (int i = 0; i < mtds.length; ++i) {
            if (mtds[i].getReturnType().equals(String.class) && mtds[i].getName().startsWith("get")) {
                final String propName = mtds[i].getName().substring(3);
                try {
                    // getMethod throws NoSuchMethodException instead of returning null when no
                    // setter exists, so the empty catch is what drops read-only properties.
                    if (this.rootObjectClass.getMethod("set" + propName, String.class) != null) {
                        this.stringProperties.add(propName);
                    }
                } catch (Exception ex) {
                }
            } else if (mtds[i].getReturnType().equals(Integer.class) && mtds[i].getName().startsWith("get")) {
                final String propName = mtds[i].getName().substring(3);
                try {
                    if (this.rootObjectClass.getMethod("set" + propName, Integer.class) != null) {
                        this.intProperties.add(propName);
                    }
                } catch (Exception ex) {
                }
            }
            // A separate if, not an else-if, but a getter has only one return type, so at most one
            // of the three branches adds a name.
            if (mtds[i].getReturnType().equals(boolean.class) && mtds[i].getName().startsWith("get")) {
                final String propName = mtds[i].getName().substring(3);
                try {
                    if (this.rootObjectClass.getMethod("set" + propName, boolean.class) != null) {
                        this.boolProperties.add(propName);
                    }
                } catch (Exception ex) {
                }
            }
        }
        // These two names are taken out so they are never offered for filtering or refactoring.
        this.stringProperties.remove("SchemaLocation");
        this.boolProperties.remove("Modified");

        // Names are listed as strings first, then integers, then booleans; within each group the
        // order follows HashSet iteration and is not alphabetical.
        DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<>();
        for (final String propName : this.stringProperties) model.addElement(propName);
        for (final String propName : this.intProperties) model.addElement(propName);
        for (final String propName : this.boolProperties) model.addElement(propName);
        this.cbPropertyName.setModel(model);
        // The same model backs both combos, and DefaultComboBoxModel keeps the selected item, so
        // both show the same selected property.
        this.cbNewPropertyName.setModel(model);
        // setModel fires no action event, so the first property is selected again to run each
        // combo's handler and show the editor row that fits it. On the first fill, from
        // createFindPanel, no handler is registered yet and the rows start as text editors.
        this.cbPropertyName.setSelectedIndex(0);
        this.cbNewPropertyName.setSelectedIndex(0);
    }

    /**
     * Packages are compared by identity for procedures (parent) and queries (grandparent, through
     * their procedure). Monitored entities are instead matched by name, case-insensitively,
     * against their package rules. Any other object type never matches.
     */
    protected boolean matchPackage(final DMObject object, final DMPackage pkg) {
        if (object instanceof DMProcedure) {
            return object.getParent() == pkg;
        } else if (object instanceof DMQuery) {
            return object.getParent() != null && object.getParent().getParent() == pkg;
        } else if (object instanceof DMMonitoredEntity) {
            for (final DMPackageRules pkgRules : ((DMMonitoredEntity) object).getPackageRules()) {
                if (pkgRules.getName().equalsIgnoreCase(pkg.getName())) return true;
            }
            return false;
        } else return false;
    }

    /**
     * Applies the reflected-property filter if ticked (otherwise it accepts), then the
     * extended-property filter on top of it. A getter that throws or returns null is caught and
     * rejects the object.
     */
    protected boolean matchSearchProperty(final DMObject object) {
        boolean accept = false;
        if (this.chkProperty.isSelected()) {
            final String propName = (String) this.cbPropertyName.getSelectedItem();
            if (this.boolProperties.contains(propName)) {
                try {
                    final Object value = this.rootObjectClass.getMethod("get" + propName).invoke(object);
                    // Both sides are Booleans, so the comparison is by value.
                    accept = value.equals(this.cbFindBoolValue.getSelectedItem());
                } catch (Exception ex) {
                    accept = false;
                }
            } else {
                try {
                    // Integer properties also go through this text path via toString; for example,
                    // value 42 with "Starts with" and "4" is accepted. An empty search text with
                    // "Starts with" or "Contains" accepts every non-null value.
                    final String value = this.rootObjectClass.getMethod("get" + propName).invoke(object).toString();
                    switch (this.cbMatchType.getSelectedIndex()) {
                        case 0: // Starts with
                            accept = value.toLowerCase().startsWith(this.txtFindValue.getText().toLowerCase());
                            break;
                        case 1: // Equals
                            accept = value.equalsIgnoreCase(this.txtFindValue.getText());
                            break;
                        case 2: // Contains
                            accept = value.toLowerCase().indexOf(this.txtFindValue.getText().toLowerCase()) >= 0;
                            break;
                    }
                } catch (Exception ex) {
                    accept = false;
                }
            }
        } else accept = true;
        // Objects that are not DMPropertiesObject skip this filter and keep the earlier result.
        if (accept && this.chkGenericProp.isSelected() && object instanceof DMPropertiesObject) {
            final String value = ((DMPropertiesObject) object).getPropertyValue(this.txtGenericProp.getText());
            // A missing extended property rejects the object whatever the comparison.
            if (value != null) {
                final String compare = this.txtGenericValue.getText().toLowerCase();
                try {
                    switch (this.cbGenericType.getSelectedIndex()) {
                        case 0: // Starts with
                            accept = value.toLowerCase().startsWith(compare);
                            break;
                        case 1: // Equals
                            accept = value.equalsIgnoreCase(compare);
                            break;
                        case 2: // Contains
                            accept = value.toLowerCase().indexOf(compare) >= 0;
                            break;
                        case 3: // Greater than
                            // For example, stored "10" with " > " and typed "9" gives 10 > 9, so
                            // it is accepted; a stored "abc" throws NumberFormatException and is
                            // rejected.
                            accept = Integer.valueOf(value) > Integer.valueOf(compare);
                            break;
                        case 4: // Less than
                            accept = Integer.valueOf(value) < Integer.valueOf(compare);
                            break;
                        case 5: // Greater or equal than
                            accept = Integer.valueOf(value) >= Integer.valueOf(compare);
                            break;
                        case 6: // Less or equal than
                            accept = Integer.valueOf(value) <= Integer.valueOf(compare);
                            break;
                    }
                } catch (NumberFormatException ex) {
                    accept = false;
                }
            } else accept = false;
        }
        return accept;
    }

    public void actionPerformed(final ActionEvent e) {
        if (e.getSource() == this.btnClose) {
            this.setVisible(false);
            this.dispose();
        } else if (e.getSource() == this.cbObjectType) {
            switch (this.cbObjectType.getSelectedIndex()) {
                case 0:
                    this.populateSearchProperties(DMMonitoredEntity.class);
                    break;
                case 1:
                    this.populateSearchProperties(DMProcedure.class);
                    break;
                case 2:
                    this.populateSearchProperties(DMQuery.class);
                    break;
            }
        } else if (e.getSource() == this.btnFind) {
            // Each search starts from empty, so results never carry over from an earlier search.
            this.resultSet.clear();
            switch (this.cbObjectType.getSelectedIndex()) {
                case 0: // monitored entities
                {
                    for (final DMMonitoredEntity me : this.dataModel.getAgent().getMonitoredEntities()) {
                        if ((this.cbFindPackage.getSelectedIndex() == 0 || this.matchPackage(me, (DMPackage) this.cbFindPackage.getSelectedItem())) &&
                                this.matchSearchProperty(me)) this.resultSet.add(me);
                    }
                }
                break;
                case 1: // procedures
                {
                    // Procedures are reached through every package, and the package filter then
                    // narrows them by parent.
                    for (final DMPackage pkg : this.dataModel.getAgent().getPackages()) {
                        for (final DMProcedure proc : pkg.getProcedures()) {
                            if ((this.cbFindPackage.getSelectedIndex() == 0 || this.matchPackage(proc, (DMPackage) this.cbFindPackage.getSelectedItem())) &&
                                    this.matchSearchProperty(proc)) this.resultSet.add(proc);
                        }
                    }
                }
                break;
                case 2: // queries
                {
                    // Queries are reached through package, then procedure, then query.
                    for (final DMPackage pkg : this.dataModel.getAgent().getPackages()) {
                        for (final DMProcedure proc : pkg.getProcedures()) {
                            for (final DMQuery query : proc.getQueries()) {
                                if ((this.cbFindPackage.getSelectedIndex() == 0 || this.matchPackage(query, (DMPackage) this.cbFindPackage.getSelectedItem())) &&
                                        this.matchSearchProperty(query)) this.resultSet.add(query);
                            }
                        }
                    }
                }
                break;
            }

            // An empty result disables the two later tabs again and returns to Search before
            // showing the error.
            if (this.resultSet.isEmpty()) {
                this.tab.setEnabledAt(1, false);
                this.tab.setEnabledAt(2, false);
                this.tab.setSelectedIndex(0);
                Dialogs.showErrorDialog(this, "Failed to find any matching objects", "No results found");
                return; // Finished with failure
            } else {
                this.tab.setEnabledAt(1, true);
                this.tab.setEnabledAt(2, true);
                this.tab.setSelectedIndex(1);

                // Insertion-sorts the results by their rendered text, comparing case-sensitively.
                // Each object goes before the first entry whose text is greater; for example,
                // inserting "Alpha" into ["Beta"] gives ["Alpha", "Beta"]. Query texts include the
                // procedure prefix from resultsRenderer.
                final DefaultListModel<Object> model = new DefaultListModel<>();
                for (final DMObject obj : this.resultSet) {
                    final String objText = ((DefaultListCellRenderer) this.resultsRenderer.getListCellRendererComponent(this.results, obj, 0, false, false)).getText();
                    boolean added = false;
                    for (int i = 0; i < model.getSize() && !added; ++i) {
                        final DMObject cmp = (DMObject) model.getElementAt(i);
                        final String cmpText = ((DefaultListCellRenderer) this.resultsRenderer.getListCellRendererComponent(this.results, cmp, 0, false, false)).getText();
                        if (objText.compareTo(cmpText) < 0) {
                            model.add(i, obj);
                            added = true;
                        }
                    }
                    if (!added) model.addElement(obj);
                }
                this.results.setModel(model);
                // One object gives "1 object to refactor" and two give "2 objects to refactor".
                this.lblObjectCount.setText(this.resultSet.size() + " object" + (this.resultSet.size() > 1 ? "s" : "") + " to refactor");
            }
        } else if (e.getSource() == this.btnRefactor) {
            // The setter is looked up on rootObjectClass, the class last chosen in the object type
            // combo.
            final String propName = (String) this.cbNewPropertyName.getSelectedItem();
            Object newValue = null;
            Method setMethod = null;
            try {
                if (this.stringProperties.contains(propName)) {
                    setMethod = this.rootObjectClass.getMethod("set" + propName, String.class);
                    newValue = this.txtNewValue.getText();
                } else if (this.intProperties.contains(propName)) {
                    setMethod = this.rootObjectClass.getMethod("set" + propName, Integer.class);
                    // Text that is not an int throws here, which leaves newValue null and leads to
                    // the error dialog below.
                    newValue = Integer.valueOf(this.txtNewValue.getText());
                } else if (this.boolProperties.contains(propName)) {
                    setMethod = this.rootObjectClass.getMethod("set" + propName, boolean.class);
                    newValue = this.cbNewBoolValue.getSelectedItem();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (setMethod == null || newValue == null) {
                Dialogs.showErrorDialog(this, "Failed to locate object property " + propName, "Error");
            } else {
                // A setter failure on one object is printed and the loop goes on with the rest, so
                // some objects can be changed and others not.
                for (final DMObject obj : this.resultSet) {
                    try {
                        setMethod.invoke(obj, newValue);
                        // Each changed object is announced to the data model individually.
                        this.dataModel.fireDataModelPropertiesChange(obj);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                Dialogs.showInfoDialog(this, "Refactoring operation complete!\nPlease check the validation for the modified objects.", "Done");
                // resultSet keeps its contents, but the next Find clears it before searching.
                this.tab.setSelectedIndex(0);
                this.tab.setEnabledAt(1, false);
                this.tab.setEnabledAt(2, false);
            }
        } else if (e.getSource() == this.btnRemove) {
            // Removes the selected objects from both resultSet and the list model so they stay in
            // step.
            if (!this.results.isSelectionEmpty()) {
                for (final Object object : this.results.getSelectedValuesList()) {
                    this.resultSet.remove(object);
                    ((DefaultListModel) this.results.getModel()).removeElement(object);
                }
                this.lblObjectCount.setText(this.resultSet.size() + " object" + (this.resultSet.size() > 1 ? "s" : "") + " to refactor");
            }
        } else if (e.getSource() == this.cbPropertyName) {
            final String propName = (String) this.cbPropertyName.getSelectedItem();
            // Swaps the editor row for the chosen property; revalidate and repaint are needed
            // because children change after the panel is shown.
            this.propertyEditorPane.removeAll();
            if (this.boolProperties.contains(propName)) {
                this.propertyEditorPane.add(this.boolEditorPane);
            } else {
                this.propertyEditorPane.add(this.otherEditorPane);
            }
            this.propertyEditorPane.revalidate();
            this.propertyEditorPane.repaint();
        } else if (e.getSource() == this.cbNewPropertyName) {
            final String propName = (String) this.cbNewPropertyName.getSelectedItem();
            this.newEditorPane.removeAll();
            if (this.boolProperties.contains(propName)) {
                this.newEditorPane.add(this.newBoolEditorPane);
            } else {
                this.newEditorPane.add(this.newOtherEditorPane);
            }
            this.newEditorPane.revalidate();
            this.newEditorPane.repaint();
        }
    }

    //region Renderers
    protected ListCellRenderer<Object> objectTypeRenderer = new DefaultListCellRenderer() {
        // Index -1 is what a combo passes when painting its closed display, so the selected type
        // shows without an icon there and with one in the open list.
        public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            switch (index) {
                case 0:
                    setIcon(ImageFinder.getImage("adk-icn-c-obejcts-generic.gif"));
                    break;
                case 1:
                    setIcon(ImageFinder.getImage("adk-icn-proc.gif"));
                    break;
                case 2:
                    setIcon(ImageFinder.getImage("adk-icn-proc-query.gif"));
                    break;
                case 3:
                    setIcon(ImageFinder.getImage("adk-icn-proc-comand.gif"));
                    break;
                default:
                    setIcon(null);
            }
            return this;
        }
    };

    /**
     * Prefixes queries with their parent's short text, giving text such as "parent : query", so
     * queries from different procedures can be told apart.
     */
    protected ListCellRenderer<Object> resultsRenderer = new DMListCellRenderer() {
        public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof DMQuery) {
                setText(((DMObject) value).getParent().getShortText() + " : " + getText());
            }
            return this;
        }
    };
    //endregion
}
