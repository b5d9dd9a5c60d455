/*
 * Table editor for the name/value properties of a data model object. It works either with a fixed
 * list of names whose values alone can be edited, or with an open list that also shows properties
 * inherited from ancestor objects. In the open mode, loadProperty puts keys from ancestors first,
 * labelled with a category suffix, and their count becomes minEditRow; below that row names cannot
 * be edited, and the object's remaining own properties follow. loadProperty also snapshots copies
 * of the object's own properties into lastValues. saveProperty rebuilds the object's properties
 * from the rows, drops values identical to an ancestor's, and compares the result with that
 * snapshot. Column 1 is drawn by PropertyCellRenderer and edited by a JPropertyEditor.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMAbstractPropertiesObject;
import com.raldaro.adk.aardvark.datamodel.DMAgent;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMPropertiesObject;
import com.raldaro.adk.aardvark.datamodel.DMProperty;
import com.raldaro.adk.aardvark.ui.swing.JPropertyEditor;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;

import java.awt.Color;
import java.awt.Component;
import java.awt.SystemColor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class PropertiesEditor extends EditTable {

    /**
     * Null means the open mode with editable names. When set, the rows are exactly these names in
     * this order.
     */
    protected String[] fixedPropertyList = null;
    /**
     * Copies of the object's own properties taken at load, keyed without case. saveProperty uses
     * them to detect changes and deletions.
     */
    protected Map<String, DMObject> lastValues = new CaseInsensitiveHashMap();
    /**
     * Number of leading inherited rows. Their name cells are locked, and getMinimumMoveableRow
     * reports this value.
     */
    protected int minEditRow = 0;
    /**
     * Set when an inherited row is removed, which forces saveProperty to report a change even if
     * the remaining rows match the snapshot.
     */
    protected boolean fireNextEvent = false;
    protected JPropertyEditor propertyCellEditor;
    protected TableCellEditor nameEditor;
    protected TableCellRenderer propertyCellRenderer;

    public PropertiesEditor() {
        this(new String[]{"Name", "Value"}, null);
    }

    public PropertiesEditor(String[] fixedPropertyList) {
        this(new String[]{"Name", "Value"}, fixedPropertyList);
    }

    public PropertiesEditor(String[] headers, String[] fixedList) {
        // The base class gets true as its first argument when no fixed list is given. Name/Value
        // headers are used when headers is null.
        super((fixedList == null), (headers != null) ? headers : new String[]{"Name", "Value"});

        if (fixedList != null) {
            this.fixedPropertyList = fixedList;
        }
        super.setFirstColumnIsKey(true);
    }

    @Override
    protected boolean isStructuralChange(int colID) {
        return false;
    }

    @Override
    protected boolean shouldExpandVertically() {
        return true;
    }

    @Override
    public boolean isEditable(int row, int column) {
        // A name cell is editable only in open mode and at row minEditRow or later, while value
        // cells pass this test on any row; both then also need the base class to agree. For
        // example, with minEditRow 3 the name at row 1 is locked, while its value is left to the
        // base check.
        boolean isEditable = isEditable(column) && (row >= minEditRow || column != 0);
        if (isEditable) {
            isEditable = super.isEditable(row, column);
        }
        return isEditable;
    }

    @Override
    protected TableCellEditor getCellEditor(int column) {
        switch (column) {
            case 1:
                return getPropertyCellEditor();
            default:
                return super.getCellEditor(column);
        }

    }

    @Override
    protected TableCellRenderer getCellRenderer(int column) {
        switch (column) {
            case 1:
                if (propertyCellRenderer == null) {
                    propertyCellRenderer = new PropertyCellRenderer();
                }
                return propertyCellRenderer;
            default:
                return super.getCellRenderer(column);
        }
    }

    protected TableCellEditor getPropertyCellEditor() {
        // Created lazily and shared by every value cell.
        if (propertyCellEditor == null) {
            propertyCellEditor = new JPropertyEditor();
        }
        return propertyCellEditor;
    }

    public boolean isEditable(int col) {
        // Column 0 holds the names, which are locked whenever a fixed list is in use.
        return ((fixedPropertyList == null) || (col != 0));
    }

    protected DMAbstractPropertiesObject<?> getProperties(DMObject object) {
        return (DMAbstractPropertiesObject<?>) object;
    }

    /**
     * Finds parent object with properties.
     *
     * @param object - the start point to search for parent
     * @return parent PropertiesObject or null if search fail
     */
    DMPropertiesObject findParentPropsObject(DMObject object) {
        // Walks up the parent chain and returns the nearest DMPropertiesObject. It stops without a
        // result at null or at a DMAgent, so a DMAgent is never returned.
        DMObject parent = object.getParent();
        while (parent != null && !(parent instanceof DMAgent)) {
            if (parent instanceof DMPropertiesObject) {
                return (DMPropertiesObject) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Creates array (path) of parents with properties.
     *
     * @param object - the start point to search for parent
     * @return array of parent PropertiesObject (path) or empty array (not null)
     */
    DMPropertiesObject[] findPropertiesFromAncestors(DMObject object) {
        List<DMPropertiesObject> ret = new ArrayList<DMPropertiesObject>();
        // Each step restarts from the ancestor just found and inserts it at the front, so the
        // array runs from the outermost ancestor to the nearest. For an object under C under B,
        // where both hold properties, the result is [B, C].
        for (DMPropertiesObject parent = findParentPropsObject(object); parent != null; parent = findParentPropsObject(parent)) {
            ret.add(0, parent);
        }
        return ret.toArray(new DMPropertiesObject[ret.size()]);
    }

    public void loadProperty(DMObject object) {
        super.clear();
        lastValues.clear();
        fireNextEvent = false;
        DMAbstractPropertiesObject<?> props = getProperties(object);

        if (fixedPropertyList != null) {
            for (int i = 0; i < fixedPropertyList.length; i++) {
                // Fixed mode expects every listed name to exist on the object, because a copy of
                // each is taken for the snapshot.
                addRow(fixedPropertyList[i], props.getProperty(fixedPropertyList[i]));
                lastValues.put(fixedPropertyList[i], props.getProperty(fixedPropertyList[i]).copy());
            }
        } else {
            minEditRow = 0;
            DMPropertiesObject[] ancestorProperties = findPropertiesFromAncestors(object);
            for (int i = 0; i < ancestorProperties.length; i++) {
                // Ancestors are visited outermost first, so each inherited key is first met at the
                // outermost ancestor that defines it.
                for (String key : ancestorProperties[i].getPropertyNames()) {
                    String value = null;  // own value, else the inherited one
                    String ancestorValue = null;
                    DMProperty property = props.getProperty(key);
                    // The object's own property wins and supplies the key's spelling.
                    // ancestorValue then stays null, so the label reads overriding unless the own
                    // value is null too.
                    if (property != null) {
                        key = property.getName();
                        value = property.getValue();
                    }
                    // Without an own property, the search runs from the nearest ancestor back to
                    // ancestor i. The first hit supplies both the shown value and ancestorValue,
                    // which gives the label defined in.
                    for (int j = ancestorProperties.length - 1; j >= i; j--) {
                        if (property != null) {
                            break;
                        }
                        property = ancestorProperties[j].getProperty(key);
                        if (property != null) {
                            ancestorValue = property.getValue();
                            if (value == null) {
                                value = ancestorValue;
                            }
                        }
                    }

                    // A key already defined by an outer ancestor was added when that ancestor was
                    // processed. It is skipped here so each key gets one row, labelled with the
                    // outermost category.
                    boolean moreThanOnceInHierarchy = false;
                    for (int j = 0; j < i; j++) {
                        if (ancestorProperties[j].getProperty(key) != null) {
                            moreThanOnceInHierarchy = true;
                            break;
                        }
                    }

                    if (!moreThanOnceInHierarchy) {
                        minEditRow++;
                        String what = "defined in ";
                        if (!Strings.isSame(value, ancestorValue)) {
                            what = "overriding from ";
                        }
                        // The row name becomes, for example, timeout [defined in Global], and the
                        // row value is a copy of the own property or of the nearest ancestor's
                        // property.
                        super.addRow(key + " [" + what + ancestorProperties[i].getCategory() + "]",
                                     (property != null) ? property.copy() : null);
                    }
                }
            }

            // Own properties not already shown as inherited rows are appended after them and hold
            // the object's own property instances. Every own property is snapshotted either way.
            for (String nkey : props.getPropertyNames()) {
                DMProperty property = props.getProperty(nkey);

                String key = property.getName();
                lastValues.put(key, property.copy());

                // check if table already contains the key i.e. is in parent list
                boolean found = false;
                for (int i = 0; i < getRowCount() && !found; i++) {
                    nkey = (String) getRowData(i)[0];
                    // Strips the label suffix, including the space before the bracket, to recover
                    // the bare key: timeout [defined in Global] becomes timeout.
                    if (nkey != null && nkey.indexOf('[') > 0) {
                        nkey = nkey.substring(0, nkey.indexOf('[') - 1);
                    }
                    if (key != null && key.equalsIgnoreCase(nkey)) {
                        found = true;
                    }
                }
                // add to table if not found
                if (!found) {
                    super.addRow(key, property);
                }
            }
        }
    }

    protected int getMinimumMoveableRow() {
        return minEditRow;
    }

    protected void rowRemoved(int row) {
        // Removing an inherited row is flagged because that key may not be an own property, in
        // which case the snapshot comparison alone would not notice the removal.
        if (row < minEditRow) {
            fireNextEvent = true;
        }
    }

    public boolean saveProperty(DMObject object) {
        super.finish();
        DMPropertiesObject props = (DMPropertiesObject) getProperties(object);
        // The existing properties are cleared first, so any row not stored below disappears from
        // the object.
        props.clearProperties();
        boolean ret = false;
        Map<String,DMObject> tLastValues = new CaseInsensitiveHashMap(lastValues);
        DMPropertiesObject[] path = findPropertiesFromAncestors(object);
        for (int i = 0; i < getRowCount(); i++) {
            Object[] rowData = getRowData(i);
            String key = (String) rowData[0];
            if (key != null && key.indexOf('[') > 0) {
                key = key.substring(0, key.indexOf('[') - 1);
            }
            DMProperty value = (DMProperty) rowData[1];
            // An empty value cell becomes a property with an empty value. Otherwise the row's
            // name, stripped of its label, is written back onto the property.
            if (value == null) {
                value = new DMProperty(key, "");
            } else {
                value.setNameWithoutException(key);
            }

            // don't save property if same on ancestor
            boolean found = false;
            // A value equal to one held by any ancestor in the path is not stored, so unchanged
            // inherited rows stay inherited. An own value that happens to equal an ancestor's is
            // dropped the same way, and because its snapshot entry then stays in tLastValues, the
            // save reports a change.
            for (int j = 0; j < path.length && !found; j++) {
                DMProperty property = path[j].getProperty(key);
                if (property != null && property.equals(value)) {
                    found = true;
                }
            }
            if (!found) {
                props.addProperty(value);
                if (key != null) {
                    // A change is any stored key that was absent from the snapshot, null there, or
                    // unequal to it. Each stored key is removed from the working copy of the
                    // snapshot.
                    if (!tLastValues.containsKey(key) || tLastValues.get(key) == null || !tLastValues.get(key).equals(value)) {
                        ret = true;
                    }
                    tLastValues.remove(key);
                }
            }
        }
        // Keys left over were in the snapshot but are not stored now, so they were removed. For
        // example, snapshot a=1, b=2 with only a=1 stored leaves b and returns true.
        if (tLastValues.size() > 0) {
            ret = true;
        }
        return ret || fireNextEvent;
    }

    protected static class PropertyCellRenderer extends DefaultTableCellRenderer {

        public PropertyCellRenderer() {
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (value instanceof DMProperty) {
                DMProperty prop = (DMProperty) value;
                super.getTableCellRendererComponent(table, prop.getValue(), isSelected, hasFocus, row, column);

                // Invalid values are drawn red, selected cells without focus use the highlight
                // text color, and all others use the normal text color.
                if (!prop.isValid()) {
                    setForeground(Color.red);
                } else if (isSelected && !hasFocus) {
                    setForeground(SystemColor.textHighlightText);
                } else {
                    setForeground(SystemColor.textText);
                }

                // Encrypted values are replaced by one asterisk per character, which hides the
                // content but keeps its length.
                if (prop.getEncryptStyle().isEncrypted() && prop.getValue() != null) {
                    // mask the value
                    StringBuffer sb = new StringBuffer(prop.getValue().length());
                    for (int i = 0; i < prop.getValue().length(); i++) {
                        sb.append('*');
                    }
                    setText(sb.toString());
                }
                return this;
            } else {
                // Values that are not properties are shown as their string form, and null as empty
                // text.
                return super.getTableCellRendererComponent(table, (value != null) ? value.toString() : "", isSelected, hasFocus, row, column);
            }
        }

    }

}
