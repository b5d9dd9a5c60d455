/*
 * Edits a rule override, or a rule, as a property sheet with one Overrides tab. The tab holds
 * boolean flags, a range widget for the thresholds with no key, a tree-table of thresholds grouped
 * by key, and a list of ignored keys. Each editor works the same way: loadProperty copies values
 * out of a DMRuleOverride into its controls, user edits call the registered
 * PropertyChangeListener, and saveProperty writes the controls back into the override and reports
 * whether it did. A null threshold key is shown as the "<Default>" group and turned back into null
 * on save. encode and decode show ±Double.MAX_VALUE, the unbounded ends of a threshold range, as
 * "infinity" text.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMRule;
import com.raldaro.adk.aardvark.datamodel.DMRuleOverride;
import com.raldaro.adk.aardvark.datamodel.DMThreshold;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.aardvark.ui.swing.JRangeEditor;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.aardvark.ui.swing.UIConstants;
import com.raldaro.adk.runtime.rule.RuleType;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.ObjectUtil;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;
import com.raldaro.adk.util.collection.CaseInsensitiveHashSet;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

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
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.jdesktop.swingx.renderer.FormatStringValue;
import org.jdesktop.swingx.renderer.StringValues;
import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.MutableTreeTableNode;
import org.jdesktop.swingx.treetable.TreeTableNode;

/**
 * This property sheet is used for both rule overrides as well as the rule.
 */
public class PSRuleOverride extends PropertySheet implements UIConstants {
    public PSRuleOverride(WorkArea pWorkArea, DataModel pModel) {
        super(pWorkArea, pModel);
    }

    @Override
    protected void defineProperties() {
        // Registers every control of the single Overrides tab, in this sequence: three boolean
        // flags, a separator, the range widget for the default thresholds, the keyed threshold
        // tree-table, and the ignored-keys table.
        startNewTab("Overrides");
        addBooleanProperty("Enabled", "Enabled");
        addBooleanProperty("Collect additional diagnostic information", "CollectDiagnosticInformation");
        addBooleanProperty("Requires acknowledgement", "RequiringAcknowledgement");
        addSeparator();
        // The range widget only loads the thresholds whose key is null, which is why it is
        // labelled "<Default>".
        addPropertyEditor("<Default>", new ThresholdWidgetEditor());
        addPropertyEditor("Thresholds", new ThresholdEditor());
        addPropertyEditor("Ignored keys", new IgnoredKeysEditor());
    }

    /**
     * Turns a bound into display text; ±Double.MAX_VALUE mark an open end. For example
     * encode(Double.MAX_VALUE) gives "infinity", encode(-Double.MAX_VALUE) gives "-infinity" and
     * encode(1.5) gives "1.5". decode reverses it.
     */
    static String encode(double pDouble) {
        if (pDouble == -Double.MAX_VALUE) {
            return "-infinity";
        } else if (pDouble == Double.MAX_VALUE) {
            return "infinity";
        }
        return Double.toString(pDouble);
    }

    /**
     * Parses text produced by encode, or typed by the user, back into a bound. The infinity words
     * match ignoring case, so "INFINITY" gives Double.MAX_VALUE rather than
     * Double.POSITIVE_INFINITY, which parseDouble would have returned for "Infinity".
     */
    static double decode(String pString) {
        if ("-infinity".equalsIgnoreCase(pString)) {
            return -Double.MAX_VALUE;
        }
        if ("infinity".equalsIgnoreCase(pString)) {
            return Double.MAX_VALUE;
        }
        // Any parse failure gives 0.0 instead of an exception: "abc" gives 0.0, and so does null,
        // because the NullPointerException from parseDouble is caught too.
        try {
            return Double.parseDouble(pString);
        } catch (Exception e) {
            return 0.0;
        }
    }

    /*
     * The threshold editor is a tree-table consisting of two support column types:  keyed item, and threshold item.
     * The basic structure of the threshold tree-table looks like:
     *
     * root
     * |
     * +-<default> key
     * | |
     * | +-<default> severe
     * | |
     * | +-<default> moderate
     * | |
     * | +-<default> healthy
     * |
     * +-key 1
     *   |
     *   +-severe 1
     *   |
     *   +-moderate 1
     *   |
     *   +-healthy 1
     *
     * The "root" node is wrapped by the table; it's really not visible.  The first child of the root node is required, and
     * is considered the "default" key.  All other keys are optional.
     */
    /*
     * This class is the "user object" of the tree table entries.  Each entry can be either a key node (see above
     * for a visual representation of the node structure), or a threshold.  This tells us which type of node we
     * have, and provides an accessor referencing the right bit of data.
     */
    private static class ThresholdEntry implements Comparable<ThresholdEntry> {
        /**
         * Only one half of this entry is meaningful: a threshold entry holds a DMThreshold and a
         * null key, while a key entry holds a key name and a null threshold; keyNode tells which.
         */
        private DMThreshold threshold;
        private boolean keyNode;
        private String key;

        public ThresholdEntry(DMThreshold pThreshold) {
            threshold = pThreshold;
            keyNode = false;
        }

        public ThresholdEntry(String pKey) {
            key = pKey;
            keyNode = true;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof ThresholdEntry)) {
                return false;
            }
            ThresholdEntry that = (ThresholdEntry) obj;
            if (this.keyNode != that.keyNode) {
                return false;
            }
            // Key entries compare by key through Strings.isSame and threshold entries through
            // ObjectUtil.equal on their DMThreshold; entries of different kinds are never equal.
            return this.keyNode ? Strings.isSame(this.key, that.key, false) : ObjectUtil.equal(threshold, that.threshold);
        }

        @Override
        public int hashCode() {
            // Starts from the same two constants Boolean.hashCode uses for true and false, then
            // mixes in key and threshold the usual 31-multiplier way, treating null as 0.
            int hashCode = this.keyNode ? 1231 : 1237;
            hashCode = 31 * hashCode + (key == null ? 0 : this.key.hashCode());
            hashCode = 31 * hashCode + (threshold == null ? 0 : this.threshold.hashCode());
            return hashCode;
        }

        public boolean isKeyNode() {
            return keyNode;
        }

        public DMThreshold getThreshold() {
            return threshold;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String pKey) {
            key = pKey;
        }

        @Override
        public String toString() {
            return this.getClass().getSimpleName() + "[" + key + ", " + keyNode + ", " + threshold + "]";
        }

        /**
         * Orders entries by key, ignoring case, with a null key sorting first: "alpha" comes
         * before "Beta". Threshold entries normally have a null key, so any two of them compare as
         * 0. A null argument sorts after this entry.
         */
        @Override
        public int compareTo(ThresholdEntry to) {
            if (this == to) {
                return 0;
            }
            if (to == null) {
                return -1;
            }
            if (key == null && to.key == null) {
                return 0;
            }
            if (key == null) {
                return -1;
            }
            if (to.key == null) {
                return 1;
            }
            return key.compareToIgnoreCase(to.key);
        }
    }

    /*
     * This is a helper enum that is used for control of the column layout for the threshold tree table.  If the rule
     * type is something other than "Threshold", then columns that are only available in threshold style rules must
     * be hidden.
     */
    private enum ThresholdColumn {
        /**
         * Two layouts come from these constants. With the optional columns shown, positions 0 to 5
         * follow the declaration order. Without them, only KEY_SEVERITY, SEVERITY and MESSAGE are
         * used, at positions 0, 1 and 2. The last two numbers are the minimum and maximum column
         * widths.
         */
        KEY_SEVERITY("Key / Severity", String.class, false, 0, 0, 120, 200),
        SEVERITY("Severity", Severity.class, false, 1, 1, 100, 100),
        ENABLED("Enabled", Boolean.class, true, 2, -1, 70, 70),
        MINIMUM("Minimum", Double.class, true, 3, -1, 70, 200),
        MAXIMUM("Maximum", Double.class, true, 4, -1, 70, 200),
        MESSAGE("Message", String.class, false, 5, 2, 200, Integer.MAX_VALUE);

        /**
         * Header text and value class reported to the table for this column.
         */
        String colName;
        Class<?> colClass;
        /**
         * True for columns that only appear when the optional columns are shown.
         */
        boolean optionalColumn;
                        // The position of this column when
                        // the optional columns are shown.
        int optionalColumnPos;
                        // The position of this column when
                        // only the required columns are
                        // shown; -1 for optional columns.
        int requiredColumnPos;
        /**
         * Width limits applied to the TableColumn by resetColumnModel.
         */
        int minWidth;
        int maxWidth;

        ThresholdColumn(String pCol, Class<?> pClass, boolean pOptional, int pPosOptional, int pPosRequired, int pMinWidth, int pMaxWidth) {
            colName = pCol;
            colClass = pClass;
            optionalColumn = pOptional;
            optionalColumnPos = pPosOptional;
            requiredColumnPos = pPosRequired;
            minWidth = pMinWidth;
            maxWidth = pMaxWidth;
        }

        /**
         * Linear search by position within the chosen layout. For example (true, 2) gives ENABLED,
         * (false, 2) gives MESSAGE, and (false, 3) gives null because the short layout has only
         * three columns.
         */
        public static ThresholdColumn getThresholdColumn(boolean pShowingOptional, int pPos) {
            for (ThresholdColumn col : ThresholdColumn.values()) {
                if (pShowingOptional && col.optionalColumnPos == pPos) {
                    return col;
                } else if (!pShowingOptional && !col.optionalColumn && col.requiredColumnPos == pPos) {
                    return col;
                }
            }
            return null;
        }

        /**
         * Gives 6 when the optional columns are shown, and otherwise counts the non-optional
         * constants, which is 3.
         */
        public static int getColumnCount(boolean pShowingOptional) {
            if (pShowingOptional) {
                return ThresholdColumn.values().length;
            } else {
                int i = 0;
                for (ThresholdColumn col : ThresholdColumn.values()) {
                    if (!col.optionalColumn) {
                        i++;
                    }
                }
                return i;
            }
        }

        /**
         * A position with no column falls back to a width of 200.
         */
        public static int getMinWidth(boolean pShowingOptional, int pPos) {
            ThresholdColumn col = getThresholdColumn(pShowingOptional, pPos);
            return col == null ? 200 : col.minWidth;
        }

        /**
         * Same fallback of 200 as getMinWidth when the position has no column.
         */
        public static int getMaxWidth(boolean pShowingOptional, int pPos) {
            ThresholdColumn col = getThresholdColumn(pShowingOptional, pPos);
            return col == null ? 200 : col.maxWidth;
        }

        /**
         * Gives null when the position has no column in the chosen layout.
         */
        public static Class<?> getClass(boolean pShowingOptional, int pPos) {
            ThresholdColumn col = getThresholdColumn(pShowingOptional, pPos);
            return col == null ? null : col.colClass;
        }

        /**
         * Gives null when the position has no column in the chosen layout.
         */
        public static String getName(boolean pShowingOptional, int pPos) {
            ThresholdColumn col = getThresholdColumn(pShowingOptional, pPos);
            return col == null ? null : col.colName;
        }
    }

    /*
     * The data model for the threshold tree table.  It's a wrapper around a normal default tree-table model of
     * mutable tree table nodes.  For the internal usage, this is just a three level tree: root, keys and thresholds.
     */
    private static class ThresholdTreeTableModel extends DefaultTreeTableModel {
        /**
         * Passed back as the source when the change listener is told about an edit.
         */
        private PropertyEditor propertyEditor;// The property editor "owning"
                        // this model
        private PropertyChangeListener changeListener;
        /**
         * Fixed at construction: true only for RuleType.THRESHOLD, which selects the six-column
         * layout; any other type, including null, gives the three-column layout.
         */
        private boolean showingOptionalColumns;

        /**
         * pRoot may be null: initTable builds an empty model this way before any rule is loaded.
         */
        public ThresholdTreeTableModel(TreeTableNode pRoot, RuleType pRuleType, PropertyEditor pPropertyEditor, PropertyChangeListener pListener) {
            super(pRoot);
            propertyEditor = pPropertyEditor;
            changeListener = pListener;
            showingOptionalColumns = pRuleType == RuleType.THRESHOLD;
        }

        /**
         * Passing a null rule type selects the three-column layout.
         */
        public ThresholdTreeTableModel(TreeTableNode pRoot, PropertyEditor pPropertyEditor, PropertyChangeListener pListener) {
            this(pRoot, null, pPropertyEditor, pListener);
        }

        @Override
        public String getColumnName(int pos) {
            // Positions outside the current layout are left to DefaultTreeTableModel.
            if (pos >= 0 && pos < getColumnCount()) {
                return ThresholdColumn.getName(showingOptionalColumns, pos);
            }
            return super.getColumnName(pos);
        }

        @Override
        public int getColumnCount() {
            return ThresholdColumn.getColumnCount(showingOptionalColumns);
        }

        @Override
        public Class<?> getColumnClass(int pos) {
            if (pos >= 0 && pos < getColumnCount()) {
                return ThresholdColumn.getClass(showingOptionalColumns, pos);
            }
            return super.getColumnClass(pos);
        }

        /**
         * Key rows allow only column 0, the key name, and never for the exact text "<Default>".
         * Threshold rows allow every column except column 0 and MAXIMUM. So the three-column
         * layout allows columns 1 and 2, and the six-column layout allows 1, 2, 3 and 5.
         */
        @Override
        public boolean isCellEditable(Object pNode, int pos) {
            if (pNode instanceof TreeTableNode) {
                TreeTableNode node = (TreeTableNode) pNode;
                ThresholdEntry entry = (ThresholdEntry) node.getUserObject();
                if (entry.isKeyNode()) {
                    // The "<Default>" key is not editable.
                    return (pos == 0 && !ThresholdEditor.DEFAULT_KEY.equals(entry.getKey()));
                } else {
                    // Thresholds can be edited in every column but the
                    // first one and the maximum
                    ThresholdColumn col = ThresholdColumn.getThresholdColumn(showingOptionalColumns, pos);
                    // The maximum is not edited by hand; ThresholdEditor.saveProperty sets it from
                    // the next enabled threshold's minimum.
                    return pos > 0 && (col == null || col != ThresholdColumn.MAXIMUM);
                }
            }
            return false;
        }

        /**
         * Key rows show only their name, in column 0, and give null elsewhere. Threshold rows show
         * the severity's display name both in column 0 and in the SEVERITY column. An argument
         * that is not a tree node is shown through String.valueOf.
         */
        @Override
        public Object getValueAt(Object pNode, int pos) {
            if (pNode instanceof DefaultMutableTreeTableNode) {
                DefaultMutableTreeTableNode node = (DefaultMutableTreeTableNode) pNode;
                Object userObject = node.getUserObject();
                if (userObject instanceof ThresholdEntry) {
                    ThresholdEntry entry = (ThresholdEntry) userObject;
                    ThresholdColumn col = ThresholdColumn.getThresholdColumn(showingOptionalColumns, pos);
                    switch (col) {
                    case KEY_SEVERITY:
                        return entry.isKeyNode() ? entry.getKey() : entry.getThreshold().getSeverity().getDisplayName();
                    case SEVERITY:
                        return entry.isKeyNode() ? null : entry.getThreshold().getSeverity().getDisplayName();
                    case ENABLED:
                        return entry.isKeyNode() ? null : entry.getThreshold().getEnabled();
                    case MINIMUM:
                        return entry.isKeyNode() ? null : entry.getThreshold().getMinimum();
                    case MAXIMUM:
                        return entry.isKeyNode() ? null : entry.getThreshold().getMaximum();
                    case MESSAGE:
                        return entry.isKeyNode() ? null : entry.getThreshold().getMessage();
                    default:
                        return null;
                    }
                }
            }
            return String.valueOf(pNode);
        }

        /**
         * Null values are ignored. The table only lets key nodes edit column 0, so the
         * KEY_SEVERITY branch renames a key, unless the new name is "<Default>" or another key's
         * name, ignoring case, in which case nothing changes. Renaming a key also writes the new
         * name into the key of every threshold under it. A path-changed event and the listener
         * call are sent only when something was actually set.
         */
        @Override
        public void setValueAt(Object pValue, Object pNode, int pos) {
            if (pValue == null) {
                return;
            }
            if (pNode instanceof DefaultMutableTreeTableNode) {
                DefaultMutableTreeTableNode node = (DefaultMutableTreeTableNode) pNode;
                Object userObject = node.getUserObject();
                if (userObject instanceof ThresholdEntry) {
                    boolean changed = false;
                    ThresholdEntry entry = (ThresholdEntry) userObject;
                    ThresholdColumn col = ThresholdColumn.getThresholdColumn(showingOptionalColumns, pos);
                    // The column is looked up in the same layout that getColumnCount reports, so a
                    // given position always means the same field for reading and for writing.
                    switch (col) {
                    case KEY_SEVERITY:
                        // A refused rename breaks out with changed still false, so no event or
                        // listener call follows.
                        if (isKeyNameTaken(node, pValue.toString())) {
                            break;
                        }
                        entry.setKey(pValue.toString());
                        // Sync all the children of this node with the same
                        // key
                        Enumeration<? extends MutableTreeTableNode> thresholdNodes = node.children();
                        // Every threshold below the key gets the new name too, so the thresholds
                        // saved later carry the key shown on their parent row.
                        while (thresholdNodes.hasMoreElements()) {
                            MutableTreeTableNode thresholdNode = thresholdNodes.nextElement();
                            ThresholdEntry thresholdEntry = (ThresholdEntry) thresholdNode.getUserObject();
                            thresholdEntry.getThreshold().setKey(pValue.toString());
                        }
                        changed = true;
                        break;
                    case SEVERITY:
                        // The value comes from the severity combo editor as display text; when
                        // findEnum finds no match, the threshold is left as it is.
                        Severity severity = CollectionUtils.findEnum(Severity.class, pValue.toString());
                        if (severity != null) {
                            entry.getThreshold().setSeverity(severity);
                            changed = true;
                        }
                        break;
                    case ENABLED:
                        // Any text other than "true", ignoring case, sets the threshold to
                        // disabled.
                        boolean enabled = Boolean.parseBoolean(pValue.toString());
                        entry.getThreshold().setEnabled(enabled);
                        changed = true;
                        break;
                    case MINIMUM:
                        // Text that does not parse throws NumberFormatException here, before the
                        // threshold is changed.
                        double min = Double.parseDouble(pValue.toString());
                        entry.getThreshold().setMinimum(min);
                        changed = true;
                        break;
                    // Only reached by direct calls: isCellEditable refuses MAXIMUM, so the table
                    // never edits it.
                    case MAXIMUM:
                        double max = Double.parseDouble(pValue.toString());
                        entry.getThreshold().setMaximum(max);
                        changed = true;
                        break;
                    case MESSAGE:
                        entry.getThreshold().setMessage(pValue.toString());
                        changed = true;
                        break;
                    default:
                        break;
                    }
                    // The path event makes the tree-table repaint the edited row. The listener is
                    // told only after the model has actually changed.
                    if (changed) {
                        modelSupport.firePathChanged(new TreePath(getPathToRoot(node)));
                        if (changeListener != null) {
                            changeListener.propertyChanged(propertyEditor, false);
                        }
                    }
                }
            }
        }

        public void setChangeListener(PropertyChangeListener pChangeListener) {
            changeListener = pChangeListener;
        }

        /**
         * Returns true for "<Default>" in any case, or for a sibling key equal to pKey ignoring
         * case. The node itself is skipped, so a change of case is allowed. With keys "<Default>",
         * "Disk" and "Net", renaming "Net" to "disk" is refused while renaming it to "NET" is
         * accepted. pNode must have a parent.
         */
        private static boolean isKeyNameTaken(TreeTableNode pNode, String pKey) {
            if (ThresholdEditor.DEFAULT_KEY.equalsIgnoreCase(pKey)) {
                return true;
            }
            Enumeration<? extends TreeTableNode> siblings = pNode.getParent().children();
            while (siblings.hasMoreElements()) {
                TreeTableNode sibling = siblings.nextElement();
                if (sibling != pNode && pKey.equalsIgnoreCase(((ThresholdEntry) sibling.getUserObject()).getKey())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Width limits for the current layout; resetColumnModel copies them onto the table
         * columns.
         */
        public int getMinColumnWidth(int pCol) {
            return ThresholdColumn.getMinWidth(showingOptionalColumns, pCol);
        }

        public int getMaxColumnWidth(int pCol) {
            return ThresholdColumn.getMaxWidth(showingOptionalColumns, pCol);
        }
    }

    /**
     * Key rows give null for the Enabled column. Such cells go to the null renderer, which draws
     * nothing, instead of to the check box renderer.
     */
    private static class BooleanCellRenderer implements TableCellRenderer {
        private TableCellRenderer booleanRenderer;
        private TableCellRenderer nullRenderer;

        public BooleanCellRenderer(TableCellRenderer pBooleanRenderer, TableCellRenderer pNullRenderer) {
            booleanRenderer = pBooleanRenderer;
            nullRenderer = pNullRenderer;
        }

        @Override
        public Component getTableCellRendererComponent(JTable parent, Object value, boolean isSelected, boolean hasFocus, int row, int pos) {
            // The choice is made again for every cell, so one instance serves both key rows and
            // threshold rows.
            return value != null ? booleanRenderer.getTableCellRendererComponent(parent, value, isSelected, hasFocus, row, pos) : nullRenderer
                    .getTableCellRendererComponent(parent, value, isSelected, hasFocus, row, pos);
        }
    }

    /*
     * The threshold editor, a tree-table control.  The editor consists of a root node (+) containing keyed children (..that
     * contain leafs).  Keys are used to represent items that are grouped together in some manner, and have unique threshold
     * expressions that should apply over just that group of items.
     */
    static class ThresholdEditor extends JPanel implements PropertyEditor, ActionListener, ListSelectionListener {
        /**
         * Display name of the group of thresholds whose key is null. saveProperty turns it back
         * into null, ignoring case, and renames to it are refused.
         */
        private static final String DEFAULT_KEY = "<Default>";
        /**
         * Base name for new keys; actionPerformed adds " (2)", " (3)" and so on until the name is
         * unused.
         */
        private static final String NEW_KEY_NAME = "New Key";

        /**
         * Registered for Number, so it draws the Double minimum and maximum columns.
         * ±Double.MAX_VALUE are shown as words; everything else goes through a locale
         * NumberFormat, which is created on first use when the inherited format field is still
         * null.
         */
        private static final FormatStringValue THRESHOLD_FORMATTER = new FormatStringValue() {
            @Override
            public String getString(Object pValue) {
                if (pValue instanceof Double) {
                    double dValue = (Double) pValue;
                    if (dValue == Double.MAX_VALUE) {
                        return "infinity";
                    } else if (dValue == -Double.MAX_VALUE) {
                        return "-infinity";
                    }
                }
                if (format == null) {
                    format = NumberFormat.getNumberInstance();
                }
                return super.getString(pValue);
            }
        };
        /**
         * Holds the empty model built by initTable. loadProperty installs a fresh model in the
         * table without storing it here, and setChangeListener passes the listener to the model
         * held here.
         */
        private ThresholdTreeTableModel tableModel;
        private JXTreeTable table;
        private JButton btnAddKey = new JButton("Add Key");
        private JButton btnRemoveKey = new JButton("Remove Key");
        private JButton btnAddThreshold = new JButton("Add Threshold");
        private JButton btnRemoveThreshold = new JButton("Remove Threshold");
        private PropertyChangeListener changeListener;
        /**
         * Path recorded by a button action so that the next loadProperty can select the matching
         * row in the rebuilt tree; loadProperty clears it after use.
         */
        private TreePath nextSelection;
        /**
         * Rule type of the last loaded override; resetColumnModel uses it to pick the column
         * layout.
         */
        private RuleType ruleType;

        public ThresholdEditor() {
            initUI();
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            // Add Key: gathers every existing key name and copies of the "<Default>" thresholds,
            // then adds a new key holding those copies under the root.
            if (source == btnAddKey) {
                // Sniff to find what existing keys are out there, so that we
                // can create some unique rolling things
                // as well as look for the <Default> key.
                List<DMThreshold> defaultsCopy = new ArrayList<DMThreshold>();
                // Case-insensitive, so an existing "new key" also blocks the name "New Key".
                Set<String> set = new CaseInsensitiveHashSet();
                DefaultMutableTreeTableNode root = (DefaultMutableTreeTableNode) table.getTreeTableModel().getRoot();
                Enumeration<? extends TreeTableNode> keyNodes = root.children();
                while (keyNodes.hasMoreElements()) {
                    TreeTableNode keyNode = keyNodes.nextElement();
                    ThresholdEntry keyEntry = (ThresholdEntry) keyNode.getUserObject();
                    assert (keyEntry.isKeyNode()) : "Root child must be a key node";
                    set.add(keyEntry.getKey());
                    if (DEFAULT_KEY.equals(keyEntry.getKey())) {
                        Enumeration<? extends TreeTableNode> defaultNodes = keyNode.children();
                        while (defaultNodes.hasMoreElements()) {
                            TreeTableNode defaultNode = defaultNodes.nextElement();
                            ThresholdEntry defaultEntry = (ThresholdEntry) defaultNode.getUserObject();
                            // Copies are taken so that later edits under the new key do not touch
                            // the default thresholds.
                            defaultsCopy.add(defaultEntry.getThreshold().copy());
                        }
                    }
                }
                String keyName = NEW_KEY_NAME;
                int ndx = 2;
                // With "New Key" and "New Key (2)" present, the loop tries "New Key (2)" and stops
                // at "New Key (3)".
                while (set.contains(keyName)) {
                    keyName = NEW_KEY_NAME + " (" + ndx++ + ")";
                }

                // Add a key, and add the unkeyed thresholds to the key with
                // sane defaults...
                DefaultMutableTreeTableNode keyNode = new DefaultMutableTreeTableNode(new ThresholdEntry(keyName));
                root.add(keyNode);
                for (DMThreshold threshold : defaultsCopy) {
                    // Each copy takes the new key's name, so on save it is grouped under that key
                    // and not under the default.
                    threshold.setKey(keyName);
                    keyNode.add(new DefaultMutableTreeTableNode(new ThresholdEntry(threshold)));
                }
                // The new key row becomes the selection to restore after the next load.
                nextSelection = new TreePath(((DefaultTreeTableModel) table.getTreeTableModel()).getPathToRoot(keyNode));
                // Trigger a change
                if (changeListener != null) {
                    changeListener.propertyChanged(this, false);
                }
            } else if (source == btnAddThreshold) {
                // Find the key node of the selection, then add a new
                // threshold under it
                DefaultMutableTreeTableNode keyNode = getSelectedNode();
                if (keyNode != null) {
                    ThresholdEntry keyEntry = (ThresholdEntry) keyNode.getUserObject();
                    if (!keyEntry.isKeyNode()) {
                        keyNode = (DefaultMutableTreeTableNode) keyNode.getParent();
                        keyEntry = (ThresholdEntry) keyNode.getUserObject();
                    }
                    // Build a new threshold, and add it to the selected key
                    DMThreshold threshold = new DMThreshold();
                    // Under "<Default>" the new threshold keeps whatever key the DMThreshold
                    // constructor gives it, so that saveProperty files it by its parent row.
                    if (!DEFAULT_KEY.equalsIgnoreCase(keyEntry.getKey())) {
                        threshold.setKey(keyEntry.getKey());
                    }
                    DefaultMutableTreeTableNode node = new DefaultMutableTreeTableNode(new ThresholdEntry(threshold));
                    keyNode.add(node);
                    nextSelection = new TreePath(((DefaultTreeTableModel) table.getTreeTableModel()).getPathToRoot(node));
                    if (changeListener != null) {
                        changeListener.propertyChanged(this, false);
                    }
                }
            } else if (source == btnRemoveKey || source == btnRemoveThreshold) {
                // Removing a key or threshold is easy, just lop off the node
                DefaultMutableTreeTableNode selectedNode = getSelectedNode();
                if (selectedNode != null) {
                    TreeTableNode parentNode = selectedNode.getParent();
                    // Find the index of the child we are removing so that we
                    // can figure out the next highlighted child
                    int ndx = parentNode.getIndex(selectedNode);
                    selectedNode.removeFromParent();
                    if (ndx >= parentNode.getChildCount()) {
                        ndx = parentNode.getChildCount() - 1;
                    }
                    // If we have children, select the
                    // correct one; otherwise, select the parent
                    TreeTableNode childNode = ndx >= 0 ? parentNode.getChildAt(ndx) : null;
                    nextSelection = (childNode != null ? new TreePath(((DefaultTreeTableModel) table.getTreeTableModel()).getPathToRoot(childNode)) : new TreePath((
                            (DefaultTreeTableModel) table.getTreeTableModel()).getPathToRoot(parentNode)));
                    if (changeListener != null) {
                        changeListener.propertyChanged(this, false);
                    }
                }
            }
        }

        /**
         * initTable must run before the scroll pane is built, because the scroll pane wraps the
         * table field.
         */
        private void initUI() {
            setLayout(new BorderLayout());
            setMinimumSize(new Dimension(100, 50));
            setPreferredSize(new Dimension(600, 400));
            setMaximumSize(MAXIMUM_SIZE);
            initTable();
            add(new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS), BorderLayout.CENTER);
            add(createButtonsPanel(), BorderLayout.SOUTH);
        }

        private JPanel createButtonsPanel() {
            SwingUtils.setComponentSize(btnAddKey, LARGE_BUTTON_SIZE);
            SwingUtils.setComponentSize(btnRemoveKey, LARGE_BUTTON_SIZE);
            SwingUtils.setComponentSize(btnAddThreshold, LARGE_BUTTON_SIZE);
            SwingUtils.setComponentSize(btnRemoveThreshold, LARGE_BUTTON_SIZE);
            SwingUtils.addActionListener(this, btnAddKey, btnRemoveKey, btnAddThreshold, btnRemoveThreshold);
            // Nothing is selected at first, so only Add Key starts enabled.
            enableButtons(null);
            return SwingUtils.makePanel(0, true, new Component[] { btnAddKey, btnRemoveKey, btnAddThreshold, btnRemoveThreshold, Box.createHorizontalGlue() });
        }

        /**
         * Add Key is always on. Remove Key needs a key row other than "<Default>". Add Threshold
         * needs any row. Remove Threshold needs a threshold row that has at least one sibling, so
         * every key keeps at least one threshold.
         */
        private void enableButtons(DefaultMutableTreeTableNode pSelectedNode) {
            btnAddKey.setEnabled(true);
            if (pSelectedNode == null) {
                btnRemoveKey.setEnabled(false);
                btnAddThreshold.setEnabled(false);
                btnRemoveThreshold.setEnabled(false);
            } else {
                ThresholdEntry selection = (ThresholdEntry) pSelectedNode.getUserObject();
                btnRemoveKey.setEnabled(selection != null && selection.isKeyNode() && !DEFAULT_KEY.equals(selection.getKey()));
                btnAddThreshold.setEnabled(selection != null);
                btnRemoveThreshold.setEnabled(selection != null && !selection.isKeyNode() && pSelectedNode.getParent().getChildCount() > 1);
            }
        }

        /**
         * The model starts with a null root. changeListener is still null here, because the
         * constructor runs this before setChangeListener can be called.
         */
        private void initTable() {
            // Start with an empty model until a rule is loaded
            tableModel = new ThresholdTreeTableModel(null, this, changeListener);
            table = new JXTreeTable(tableModel);
            table.setRootVisible(false);
            table.setShowsRootHandles(true);
            table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            table.getSelectionModel().addListSelectionListener(this);
            table.setShowGrid(false, true);
            table.getTableHeader().setReorderingAllowed(false);
            table.setLeafIcon(ImageFinder.getImage("adk-icn-rule-generic.gif"));
            table.setOpenIcon(ImageFinder.getImage("adk-icn-key.gif"));
            table.setClosedIcon(ImageFinder.getImage("adk-icn-key.gif"));

            // Number also covers the Double minimum and maximum columns, since JTable looks up
            // renderers through superclasses.
            table.setDefaultRenderer(Number.class, new DefaultTableRenderer(THRESHOLD_FORMATTER, JLabel.CENTER));
            table.setDefaultRenderer(
                    Boolean.class,
                    new BooleanCellRenderer(table.getDefaultRenderer(Boolean.class), new DefaultTableRenderer(StringValues.EMPTY, JLabel.CENTER)));
            table.setDefaultRenderer(Severity.class, new DefaultTableRenderer(StringValues.TO_STRING, JLabel.CENTER));
            resetColumnModel(tableModel);
        }

        /**
         * Applies the width limits of each position. Whichever column is SEVERITY in the layout
         * chosen by ruleType gets a combo editor listing the severity display names; that is
         * position 1 in both layouts.
         */
        private void resetColumnModel(ThresholdTreeTableModel pModel) {
            // Adjust the column widths and sizes
            for (int i = 0; i < pModel.getColumnCount(); i++) {
                TableColumn tableColumn = table.getColumnModel().getColumn(i);
                tableColumn.setMinWidth(pModel.getMinColumnWidth(i));
                tableColumn.setMaxWidth(pModel.getMaxColumnWidth(i));
                if (ThresholdColumn.getThresholdColumn(ruleType == RuleType.THRESHOLD, i) == ThresholdColumn.SEVERITY) {
                    tableColumn.setCellEditor(new ListComboCellEditor<>(Severity.getDisplayNames()));
                }
            }
        }

        @Override
        public void close() {
            // Nothing to be done here...
        }

        @Override
        public JComponent getPropertyEditor() {
            return this;
        }

        /*
         * Called to load the property in the editor with the given
         * dataModel object.
         */
        @Override
        public void loadProperty(DMObject pDataModel) {
            // Rebuilds the whole tree from the override's thresholds, so every load throws away
            // nodes and edits not yet saved.
            DMRuleOverride rule = (DMRuleOverride) pDataModel;
            ruleType = rule.getRuleType();
            DefaultMutableTreeTableNode root = new DefaultMutableTreeTableNode(null);
            Map<String, List<DMThreshold>> thresholds = rule.getThresholds();
            for (Map.Entry<String, List<DMThreshold>> entry : thresholds.entrySet()) {
                // The null-key group is handled after the loop, so that the "<Default>" node
                // exists even when there are no default thresholds.
                if (entry.getKey() == null) {
                    continue;
                }
                ThresholdEntry keyEntry = new ThresholdEntry(entry.getKey());
                DefaultMutableTreeTableNode keyNode = new DefaultMutableTreeTableNode(keyEntry);
                // Keyed groups are inserted in sorted order.
                SwingUtils.insertSorted(root, keyNode);
                for (DMThreshold threshold : entry.getValue()) {
                    // The tree holds copies, so edits do not reach the override until saveProperty
                    // writes them back.
                    keyNode.add(new DefaultMutableTreeTableNode(new ThresholdEntry(threshold.copy())));
                }
            }
            DefaultMutableTreeTableNode keyNode = new DefaultMutableTreeTableNode(new ThresholdEntry(DEFAULT_KEY));
            // Inserted at index 0 after the others, which keeps "<Default>" the first child of the
            // root whatever order the keyed groups have.
            root.insert(keyNode, 0);
            List<DMThreshold> defaultThresholds = thresholds.get(null);
            if (defaultThresholds != null) {
                for (DMThreshold threshold : defaultThresholds) {
                    keyNode.add(new DefaultMutableTreeTableNode(new ThresholdEntry(threshold.copy())));
                }
            }
            // The local model shadows the field. Its column count follows this rule's type, which
            // is why resetColumnModel runs again afterwards.
            ThresholdTreeTableModel tableModel = new ThresholdTreeTableModel(root, rule.getRuleType(), this, changeListener);
            table.setTreeTableModel(tableModel);
            resetColumnModel(tableModel);
            table.expandAll();
            // Restores the selection recorded by the last button action by finding equivalent
            // nodes in the new tree.
            if (nextSelection != null) {
                setSelectedNode(nextSelection);
                nextSelection = null;
            }
        }

        /*
         * Called to let the editor save the changes to the data model.
         * Return true if changes were made.
         */
        @Override
        public boolean saveProperty(DMObject pDataModel) {
            DMRuleOverride rule = (DMRuleOverride) pDataModel;
            Map<String, List<DMThreshold>> newThresholds = new CaseInsensitiveHashMap();
            // Build up the new set of thresholds
            TreeTableNode root = (TreeTableNode) table.getTreeTableModel().getRoot();
            Enumeration<? extends TreeTableNode> keyNodes = root.children(); // The
            // keyed
            // nodes
            // of
            // this
            // tree
            while (keyNodes.hasMoreElements()) {
                TreeTableNode keyNode = keyNodes.nextElement();
                ThresholdEntry keyEntry = (ThresholdEntry) keyNode.getUserObject();
                assert (keyEntry.isKeyNode()) : "Root child must be a key node";
                List<DMThreshold> thresholds = new ArrayList<DMThreshold>();
                // The "<Default>" row, in any case, is stored under the null key.
                newThresholds.put(DEFAULT_KEY.equalsIgnoreCase(keyEntry.getKey()) ? null : keyEntry.getKey(), thresholds);
                Enumeration<? extends TreeTableNode> thresholdNodes = keyNode.children();
                while (thresholdNodes.hasMoreElements()) {
                    // Add the actual threshold to the array of thresholds for
                    // the current key.
                    TreeTableNode thresholdNode = thresholdNodes.nextElement();
                    ThresholdEntry thresholdEntry = (ThresholdEntry) thresholdNode.getUserObject();
                    assert (!thresholdEntry.isKeyNode()) : "Key node child must be a threshold node";
                    thresholds.add(thresholdEntry.getThreshold());
                }

                // Sort the thresholds by minimum, since that must be
                // monotonically increasing
                Collections.sort(thresholds, DMRuleOverride.thresholdComparator);

                // Try to set the maximum thresholds correctly so that this is
                // a sane "ladder"
                for (int i = 0; i < thresholds.size() - 1; i++) {
                    DMThreshold threshold = thresholds.get(i);

                    // Updating the maximum in these ranges is weird...
                    // you want to find the very next threshold thas is also
                    // enabled.
                    // then set the maximum as that minimum.
                    if (threshold.getEnabled()) {
                        for (DMThreshold nextThreshold : thresholds.subList(i + 1, thresholds.size())) {
                            if (nextThreshold.getEnabled()) {
                                threshold.setMaximum(nextThreshold.getMinimum());
                                break;
                            }
                        }
                    }
                }

                // Finally, set the max of the last enabled threshold
                // to infinite
                for (int i = thresholds.size() - 1; i >= 0; i--) {
                    DMThreshold threshold = thresholds.get(i);
                    if (threshold.getEnabled()) {
                        threshold.setMaximum(Double.MAX_VALUE);
                        break;
                    }
                }
            }

            // If the thresholds have changed, reset them all
            if (!rule.getThresholds().equals(newThresholds)) {
                rule.removeAllThresholds();
                for (List<DMThreshold> thresholds : newThresholds.values()) {
                    for (DMThreshold threshold : thresholds) {
                        rule.addThreshold(threshold);
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public void setChangeListener(PropertyChangeListener pListener) {
            // Also passed to the model held in tableModel, which calls it from setValueAt.
            changeListener = pListener;
            tableModel.setChangeListener(pListener);
        }

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Runs on every selection change, so the button states always match the current row.
            enableButtons(getSelectedNode());
        }

        /**
         * Gives null when no row is selected, that is when getSelectedRow returns -1.
         */
        private DefaultMutableTreeTableNode getSelectedNode() {
            int row = table.getSelectedRow();
            if (row != -1) {
                TreePath pathForRow = table.getPathForRow(row);
                return (DefaultMutableTreeTableNode) pathForRow.getLastPathComponent();
            }
            return null;
        }

        /**
         * Paths recorded before a load point at nodes that no longer exist, so the path is first
         * translated into the current tree. Nothing is selected when no match is found.
         */
        private void setSelectedNode(TreePath pPath) {
            TreePath path = findMatchingPath(pPath);
            if (path != null) {
                int row = table.getRowForPath(path);
                table.getSelectionModel().setSelectionInterval(row, row);
                table.scrollPathToVisible(path);
                table.repaint();
                table.revalidate();
            }
        }

        /**
         * Walks down from the current root, skipping the old root at index 0 of pTreePath. At each
         * level it takes the first child similar to that level's old node. A level with no match,
         * such as a key removed since the path was taken, gives null.
         */
        private TreePath findMatchingPath(TreePath pTreePath) {
            Object root = table.getTreeTableModel().getRoot();
            TreePath treePath = new TreePath(root);
            for (int i = 1; i < pTreePath.getPathCount(); i++) {
                Object o = pTreePath.getPathComponent(i);
                boolean found = false;
                for (int j = 0; j < table.getTreeTableModel().getChildCount(root) && !found; j++) {
                    Object child = table.getTreeTableModel().getChild(root, j);
                    if (similarNodes(child, o)) {
                        // root is reused as the parent for the next level of the search.
                        root = child;
                        treePath = treePath.pathByAddingChild(child);
                        found = true;
                    }
                }
                if (!found) {
                    return null;
                }
            }
            return treePath;
        }

        /**
         * Nodes match when they are identical or equal, or when their user objects are. For
         * ThresholdEntry that means key rows match by key name, and threshold rows through
         * DMThreshold's equals, since the tree holds fresh copies after every load.
         */
        private boolean similarNodes(Object pNode1, Object pNode2) {
            if (pNode1 == pNode2 || pNode1.equals(pNode2)) {
                return true;
            } else if (pNode1 instanceof DefaultMutableTreeTableNode && pNode2 instanceof DefaultMutableTreeTableNode) {
                Object o1 = ((DefaultMutableTreeTableNode) pNode1).getUserObject();
                Object o2 = ((DefaultMutableTreeTableNode) pNode2).getUserObject();
                return o1 == null ? o2 == null : (o1 == o2 || o1.equals(o2));
            }
            return false;
        }
    }

    /*
     * The threshold editor widget.
     */
    static class ThresholdWidgetEditor extends JPanel implements PropertyEditor, ChangeListener {
        /**
         * Must be set before the range widget fires, because stateChanged calls it without a null
         * check.
         */
        private PropertyChangeListener changeListener;
        /**
         * Each range carries its DMThreshold as an argument, so saveProperty can pair ranges with
         * thresholds.
         */
        private final JRangeEditor range = new JRangeEditor();

        /**
         * The listener is added before initUI, so changes made while setting up also reach
         * stateChanged.
         */
        public ThresholdWidgetEditor() {
            // Listen to changes in the model; these should pass up to any
            // listening
            // property changelisteners
            range.addChangeListener(this);
            initUI();
        }

        /**
         * Precision 2 is only a starting value; loadProperty sets it again. Ranges cannot be
         * removed, which keeps one range for each threshold loaded.
         */
        protected void initUI() {
            setLayout(new BorderLayout());
            range.setPrecision(2);
            range.setEditable(true);
            range.setCanRemoveRanges(false);
            add(range);
            setMaximumSize(range.getMaximumSize());
        }

        @Override
        public JComponent getPropertyEditor() {
            return this;
        }

        @Override
        public void loadProperty(DMObject pDataModel) {
            DMRuleOverride rule = (DMRuleOverride) pDataModel;
            // Cleared first, so ranges from an earlier override do not remain.
            range.clear();

            if (rule instanceof DMRule) {
                range.setPrecision(((DMRule) rule).getThresholdExpressionPrecision());
            } else {
                range.setPrecision(2);
            }

            // Only the thresholds with a null key appear in this widget.
            for (DMThreshold threshold : rule.getThresholds(null)) {
                if (rule.getRuleType() != RuleType.THRESHOLD) {
                    // Rules other than threshold rules get a single range
                    // covering the entire number range
                    range.addRange(-Double.MAX_VALUE, Double.MAX_VALUE, threshold.getSeverity().getColor(), threshold);
                    break;
                } else if (threshold.getEnabled() && threshold.getMinimum() < threshold.getMaximum()) {
                    range.addRange(threshold.getMinimum(), threshold.getMaximum(), threshold.getSeverity().getColor(), threshold);
                }
            }
        }

        @Override
        public boolean saveProperty(DMObject pDataModel) {
            // Copies the range bounds back onto the threshold objects that loadProperty gave to
            // the range, and always returns true.
            DMRuleOverride rule = (DMRuleOverride) pDataModel;

            // Scan over the thresholds; for each one, find the equivalent
            // threshold on the data model
            // and reset the minimum and maximums.
            int ndx = 0;
            for (DMThreshold threshold : rule.getThresholds(null)) {
                // ndx moves on only when the threshold is the argument of range ndx, so thresholds
                // skipped at load, such as disabled ones, are left unchanged.
                if (threshold == range.getRangeArgument(ndx)) {
                    double min = range.getRangeElementMinimum(ndx);
                    // The first range always starts at the override's threshold-expression
                    // minimum, whatever was dragged.
                    if (ndx == 0 && min != rule.getThreshExpMin()) {
                        min = rule.getThreshExpMin();
                    }
                    threshold.setMinimum(min);
                    double max = range.getRangeElementMaximum(ndx);
                    // The last range always ends at the override's threshold-expression maximum.
                    // With three ranges, range 0's minimum and range 2's maximum are forced this
                    // way.
                    if (ndx == range.getRangeCount() - 1 && max != rule.getThreshExpMax()) {
                        max = rule.getThreshExpMax();
                    }
                    threshold.setMaximum(max);
                    ndx++;
                }
            }
            return true;
        }

        @Override
        public void setChangeListener(PropertyChangeListener l) {
            changeListener = l;
        }

        @Override
        public void close() {
            // Nothing to be done here...
        }

        @Override
        public void stateChanged(ChangeEvent pEvent) {
            // Every change in the range widget is passed on at once, with true as the flag.
            changeListener.propertyChanged(this, true);
        }
    }

    /*
     * This class is used to render the key column.
     * When the first data row (<Default>) is displayed, its key is shown in bold.
     */
    private static class ExtendedStringCellRenderer extends EditTable.StringCellRenderer {
        public ExtendedStringCellRenderer(EditTable pEditTable) {
            super(pEditTable);
        }

        /**
         * Row 0 is the "<Default>" row, so its key is bold. Every other cell is set back to plain
         * because the renderer component is reused between cells.
         */
        @Override
        public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pSelected, boolean pHasFocus, int pRow, int pColumn) {
            Component comp = super.getTableCellRendererComponent(pTable, pValue, pSelected, pHasFocus, pRow, pColumn);
            if (pColumn == 0 && pRow == 0) {
                comp.setFont(UIConstants.BOLD_FONT);
            } else {
                comp.setFont(UIConstants.PLAIN_FONT);
            }
            return comp;
        }
    }

    /*
     * This class is used to provide a combination check-box/edit-field cell
     * editor.
     */
    private static class ThresholdCellEditor extends AbstractCellEditor implements TableCellEditor {
        /**
         * The threshold being edited. getCellEditorValue changes it in place and returns it as the
         * cell value.
         */
        private DMThreshold threshold;
        private final JPanel panel = new JPanel();
        private final JCheckBox chkEnabled = new JCheckBox((String) null, true);
        private final JTextField txtValue = new JTextField();

        public ThresholdCellEditor() {
            initUI();
        }

        private void initUI() {
            chkEnabled.setOpaque(false);
            txtValue.setOpaque(true);
            panel.setOpaque(true);
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.add(chkEnabled);
            panel.add(Box.createHorizontalStrut(2));
            panel.add(txtValue);
            // A click on the check box ends the edit at once, so the enabled flag is stored
            // without leaving the cell.
            chkEnabled.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent pEvent) {
                    stopCellEditing();
                }
            });
            txtValue.addFocusListener(new FocusListener() {
                @Override
                public void focusGained(FocusEvent pEvent) {
                    // Selecting the whole text lets a typed value replace the old one.
                    txtValue.selectAll();
                }

                @Override
                public void focusLost(FocusEvent pEvent) {
                    // Stopping the edit parses the text back into a double.
                    stopCellEditing();
                }
            });
        }

        @Override
        public Component getTableCellEditorComponent(JTable pTable, Object pValue, boolean pSelected, int pRow, int pColumn) {
            // The editor always uses the selection colours, since only the active cell shows it.
            panel.setBackground(pTable.getSelectionBackground());
            chkEnabled.setForeground(pTable.getSelectionForeground());
            txtValue.setForeground(pTable.getForeground());

            if (pValue instanceof DMThreshold) {
                threshold = (DMThreshold) pValue;
                chkEnabled.setSelected(threshold.getEnabled());
                // The text goes through encode, so an open bound appears as "infinity".
                txtValue.setText(PSRuleOverride.encode(threshold.getMinimum()));
            }
            return panel;
        }

        @Override
        public Object getCellEditorValue() {
            // Writes both controls into the threshold. Text decode cannot read, such as "abc",
            // becomes a minimum of 0.0.
            if (threshold != null) {
                threshold.setEnabled(chkEnabled.isSelected());
                threshold.setMinimum(PSRuleOverride.decode(txtValue.getText()));
            }
            return threshold;
        }
    }

    /*
     * This class is used to provide the key aware threshold editor.
     * The editor shows a set of rows that are keyed (the first column) by a textual column, with the
     * following columns being the thresholds associated with that key.  The first row in the table
     * is the default row (<Default> key) that is used for all other rows in the table by default.
     */
    static class KeyAwareThresholdListEditor extends EditTable {
        /**
         * Message of each default threshold, in column order; only loadProperty fills it.
         */
        private final List<String> messages = new ArrayList<String>();
        private TableCellRenderer keyCellRenderer;
        private TableCellRenderer thresholdCellRenderer;
        private TableCellEditor thresholdCellEditor;
        /**
         * Parent window for the error dialog shown when loading fails.
         */
        private final WorkArea workArea;

        public KeyAwareThresholdListEditor(WorkArea pWorkArea) {
            super(true, new String[] { "Key" }, false);
            workArea = pWorkArea;
            initUI(true);
            // Marks column 0 of the superclass table as the key column.
            setFirstColumnIsKey(true);
        }

        @Override
        public void loadProperty(DMObject pObject) {
            try {
                clear();
                messages.clear();

                // Column 0 is "Key", followed by one column for each default threshold, headed
                // with its severity's display name.
                DMRuleOverride rule = (DMRuleOverride) pObject;
                List<String> columns = new ArrayList<String>();
                List<DMThreshold> values = new ArrayList<DMThreshold>();
                columns.add("Key");

                // Add the thresholds as the columns in the table.  The displayed header is the
                // name of the severity; the messages are tracked separately.
                for (DMThreshold threshold : rule.getThresholds(null)) {
                    messages.add(threshold.getMessage());
                    columns.add(threshold.getSeverity().getDisplayName());
                    values.add(threshold);
                }
                // columnNames and tableModel come from EditTable; the names are set before the
                // structure event so that the rebuilt columns read the new names, and
                // resetColumnModel runs after it.
                columnNames = columns.toArray(new String[columns.size()]);
                ((AbstractTableModel) tableModel).fireTableStructureChanged();
                resetColumnModel();

                // The first row in the table is the default threshold for all of the keys (the <Default>)
                // row.  It is highlighted when its thresholds are invalid.
                Object[] rowData = new Object[columns.size()];
                rowData[0] = ThresholdEditor.DEFAULT_KEY;
                // Row 0 holds the default threshold objects themselves, in the same order as the
                // columns.
                System.arraycopy(values.toArray(), 0, rowData, 1, values.size());
                addRow(rowData);
                // The row is highlighted when validateThresholds rejects its thresholds.
                setRowHighlight(0, !validateThresholds(values, rule.getThreshExpMax()));

                // Populate all the rows of the table; each row contains a key and thresholds
                // specific to that row.  A row with a blank key or invalid thresholds is highlighted.
                Set<String> keysWithNull = new HashSet<String>(rule.getThresholds().keySet());
                keysWithNull.remove(null);
                SortedSet<String> keys = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                keys.addAll(keysWithNull);
                for (String key : keys) {
                    values.clear();
                    for (DMThreshold threshold : rule.getThresholds().get(key)) {
                        values.add(threshold);
                    }
                    rowData = new Object[columns.size()];
                    rowData[0] = key;
                    // A key with fewer thresholds than there are default columns leaves its last
                    // cells null, which the renderer draws empty. A key with more throws
                    // IndexOutOfBoundsException here, which the catch below reports.
                    System.arraycopy(values.toArray(), 0, rowData, 1, values.size());
                    addRow(rowData);
                    // A blank key, such as "  ", also highlights the row.
                    boolean valid = key.trim().length() > 0 && validateThresholds(values, rule.getThreshExpMax());
                    setRowHighlight(getRowCount() - 1, !valid);
                }
            } catch (Exception e) {
                Dialogs.showErrorDialog(workArea.getDialogParent(), "Failed to load: " + pObject, e, "Failed to load configuration");
            }
        }

        /**
         * An empty list is valid. Otherwise at least one threshold must be enabled. Each enabled
         * threshold after the first needs a minimum above the previous enabled minimum and below
         * pMaximum. With pMaximum 100, enabled minimums 0, 50, 80 pass; 0, 50, 50 fail; 0, 50, 120
         * fail. The first enabled threshold is not checked against pMaximum.
         */
        private boolean validateThresholds(List<DMThreshold> pThresholds, double pMaximum) {
            if (pThresholds.isEmpty()) {
                return true;
            }

            DMThreshold prevThreshold = null;
            int ndx;
            // Finds the first enabled threshold; if there is none, ndx ends at the list size and
            // prevThreshold stays null.
            for (ndx = 0; ndx < pThresholds.size(); ndx++) {
                DMThreshold temp = pThresholds.get(ndx);
                if (temp.getEnabled()) {
                    prevThreshold = temp;
                    break;
                }
            }

            // Disabled thresholds are skipped, so each check compares a threshold with the last
            // enabled one before it.
            for (int i = ndx + 1; i < pThresholds.size() && prevThreshold != null; i++) {
                DMThreshold temp = pThresholds.get(i);
                if (temp.getEnabled()) {
                    if (temp.getMinimum() >= pMaximum || temp.getMinimum() <= prevThreshold.getMinimum()) {
                        return false;
                    }
                    prevThreshold = temp;
                }
            }

            return prevThreshold != null;
        }

        @Override
        public boolean saveProperty(DMObject pObject) {
            DMRuleOverride rule = (DMRuleOverride) pObject;
            /*
             * The algorithm for saving the data is:
             * 1) Remove all thresholds
             * 2) For each key
             * 3) For each enabled threshold
             * 4) Set the maximum on each threshold to the same as the minimum of the next
             * 5) Set the maximum of the last threshold to the same as the override's max
             */

            rule.removeAllThresholds();
            // Row 0 becomes the default group. For example, with a threshold-expression range of 0
            // to 100 and enabled minimums 10, 40 and 70, a row saves as 0 to 40, 40 to 70 and 70
            // to 100; disabled thresholds keep their bounds.
            for (int i = 0; i < getRowCount(); i++) {
                Object[] row = getRowData(i);
                String key = i == 0 ? null : (String) row[0]; // Always use null
                                            // for the default key row

                // We save off the enabled thresholds for this row, as these are
                // the ones we use for the rule override.
                List<DMThreshold> enabledThresholds = new ArrayList<DMThreshold>();
                for (int j = 1; j < columnNames.length; j++) {
                    // A cell that holds no DMThreshold, such as a null cell from a short key,
                    // reports an error and is skipped.
                    if (!(row[j] instanceof DMThreshold)) {
                        Dialogs.showErrorDialog("Invalid threshold editor cell value: " + row[j]);
                    } else {
                        DMThreshold t = (DMThreshold) row[j];
                        t.setKey(key); // Set the object key
                        rule.addThreshold(t);
                        if (t.getEnabled()) {
                            enabledThresholds.add(t);
                        }
                    }
                }

                if (!enabledThresholds.isEmpty()) {
                    DMThreshold t1 = enabledThresholds.get(0);
                    t1.setMinimum(rule.getThreshExpMin());
                    for (int j = 1; j < enabledThresholds.size(); j++) {
                        DMThreshold t2 = enabledThresholds.get(j);
                        t1.setMaximum(t2.getMinimum());
                        t1 = t2;
                    }
                    t1.setMaximum(rule.getThreshExpMax());
                }
            }
            // Always reports a change, since every threshold was removed and added again.
            return true;
        }

        /*
         * This override fills the cells of a row appended at the end with copies of the first row (the <Default> row).
         */
        @Override
        protected void rowAdded(int pRow) {
            // Only a row appended at the end is filled. Copies are made so that editing the new
            // row does not change the default row. Every cell of row 0 must hold a DMThreshold.
            if (pRow == tableData.size() - 1) {
                Object[] defRow = getRowData(0); // The default threshold row
                Object[] newRow = getRowData(pRow);
                for (int i = 1; i < newRow.length; i++) {
                    newRow[i] = ((DMThreshold) defRow[i]).copy();
                }
            }
        }

        @Override
        protected int getMinColumnWidth(int pCol) {
            return 50;
        }

        @Override
        protected boolean shouldExpandVertically() {
            return false;
        }

        @Override
        public boolean isEditable(int pRow, int pCol) {
            // Row 0 can be edited in every threshold column but not in its key column; the other
            // rows follow the superclass.
            return pRow == 0 && pCol != 0 || pRow > 0 && super.isEditable(pRow, pCol);
        }

        @Override
        protected int getMinimumMoveableRow() {
            // Row 0, the default row, can never be moved.
            return 1;
        }

        @Override
        protected boolean isOrderable() {
            return false;
        }

        @Override
        protected int getMinimumRemoveableRow() {
            // Row 0, the default row, can never be removed.
            return 1;
        }

        @Override
        protected boolean isReorderingAllowed() {
            return false;
        }

        @Override
        protected boolean isStructuralChange(int pColID) {
            return true;
        }

        @Override
        protected int getPreferredTableHeight() {
            return this.table.getRowHeight() * 5;
        }

        @Override
        protected TableCellEditor getCellEditor(int pCol) {
            // Every threshold column shares one ThresholdCellEditor, created on first use.
            if (pCol > 0) {
                // All the threshold columns get an editor showing their
                // enabled/disabled status as well as value.
                if (thresholdCellEditor == null) {
                    thresholdCellEditor = new ThresholdCellEditor();
                }
                return thresholdCellEditor;
            }
            return super.getCellEditor(pCol);
        }

        @Override
        protected TableCellRenderer getCellRenderer(int pCol) {
            // Key column and threshold columns each share one renderer, created on first use.
            if (pCol == 0) {
                if (keyCellRenderer == null) {
                    keyCellRenderer = new ExtendedStringCellRenderer(this);
                }
                return keyCellRenderer;
            }
            if (thresholdCellRenderer == null) {
                thresholdCellRenderer = new ThresholdCellRenderer(this);
            }
            return thresholdCellRenderer;
        }
    }

    /*
     * This class provides an editor for ignored keys in the rule override.
     */
    static class IgnoredKeysEditor extends EditTable {
        public IgnoredKeysEditor() {
            super(true, new String[] { "Key" }, false);
            initUI(true);
        }

        @Override
        protected boolean isStructuralChange(int pColID) {
            return true;
        }

        @Override
        protected boolean shouldExpandVertically() {
            return true;
        }

        @Override
        protected int getPreferredTableHeight() {
            return this.table.getRowHeight() * 5;
        }

        @Override
        public void loadProperty(DMObject pObject) {
            DMRuleOverride rule = (DMRuleOverride) pObject;
            clear();
            // One row for each ignored key, in the order the override gives them.
            for (String key : rule.getIgnoredKeys()) {
                addRow(key);
            }
        }

        @Override
        public boolean saveProperty(DMObject pObject) {
            // super.finish() runs before the column is read, so its rows are what gets compared.
            super.finish();
            DMRuleOverride rule = (DMRuleOverride) pObject;
            Collection<String> oldKeys = rule.getIgnoredKeys();
            Collection<Object> newKeys = getColumnData(0);

            // Compared as sets in both directions, so order and duplicates do not count: old [a,
            // b] against new [b, a, a] writes nothing and returns false.
            if (oldKeys.containsAll(newKeys) && newKeys.containsAll(oldKeys)) {
                return false;
            }
            rule.removeAllIgnoredKeys();
            for (Object key : newKeys) {
                // Otherwise the whole list is replaced with the table's column 0, each cell cast
                // to String.
                rule.addIgnoredKey((String) key);
            }
            return true;
        }
    }

    /*
     * This class is used to render a checkbox with a threshold
     * value; both are hidden when the cell holds no threshold.
     */
    private static class ThresholdCellRenderer implements TableCellRenderer {
        private final JPanel panel = new JPanel();
        private final JCheckBox chkEnabled = new JCheckBox((String) null, true);
        private final JLabel lblValue = new JLabel();
        /**
         * Supplies the row highlight and editability that decide the text colour.
         */
        private EditTable parent;

        public ThresholdCellRenderer(EditTable pParent) {
            parent = pParent;
            initUI();
        }

        private void initUI() {
            chkEnabled.setOpaque(false);
            lblValue.setOpaque(false);
            panel.setOpaque(true);
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.add(chkEnabled);
            panel.add(Box.createHorizontalStrut(2));
            panel.add(lblValue);
        }

        @Override
        public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pSelected, boolean pHasFocus, int pRow, int pColumn) {
            // Colour precedence is red for a highlighted, invalid row, then gray for a cell that
            // cannot be edited, then the normal or selected foreground.
            panel.setBackground(pSelected ? pTable.getSelectionBackground() : pTable.getBackground());
            if (parent.isRowHighlighted(pRow)) {
                chkEnabled.setForeground(Color.red);
                lblValue.setForeground(Color.red);
            } else if (!parent.isEditable(pRow, pColumn)) {
                chkEnabled.setForeground(Color.gray);
                lblValue.setForeground(Color.gray);
            } else {
                chkEnabled.setForeground(pSelected ? pTable.getSelectionForeground() : pTable.getForeground());
                lblValue.setForeground(pSelected ? pTable.getSelectionForeground() : pTable.getForeground());
            }

            // Cells without a threshold, such as the null cells of a key with fewer thresholds,
            // hide both controls and show only the background.
            if (pValue instanceof DMThreshold) {
                chkEnabled.setVisible(true);
                lblValue.setVisible(true);
                DMThreshold threshold = (DMThreshold) pValue;
                chkEnabled.setSelected(threshold.getEnabled());
                // Shows the minimum through encode, so an open bound reads "infinity".
                lblValue.setText(PSRuleOverride.encode(threshold.getMinimum()));
            } else {
                chkEnabled.setVisible(false);
                lblValue.setVisible(false);
            }
            return panel;
        }
    }
}
