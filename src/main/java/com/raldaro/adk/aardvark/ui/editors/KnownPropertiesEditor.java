/*
 * A properties table whose first column edits names through an editable combo box offering a known
 * set of names; every other column uses the inherited editor.
 */
package com.raldaro.adk.aardvark.ui.editors;

import javax.swing.table.TableCellEditor;

public class KnownPropertiesEditor extends PropertiesEditor {
	protected String[] allowedProperties;
	protected ListComboCellEditor<String> propertyNameEditor;

	public KnownPropertiesEditor() {
	}

	public KnownPropertiesEditor(String... properties) {
		allowedProperties = properties;
	}

	/**
	 * If the combo does not exist yet, the names are only stored and are applied when
	 * getCellEditor first builds it.
	 */
	public void setPropertyNames(String... pPropertyNames) {
		allowedProperties = pPropertyNames;
		if (propertyNameEditor != null) {
			if (allowedProperties != null) {
				propertyNameEditor.setValues(pPropertyNames);
			}
		}
	}

	protected TableCellEditor getCellEditor(int column) {
		TableCellEditor editor;

		switch (column) {
		case 0:
			if (propertyNameEditor == null) {
				// Built lazily on first use and then shared by every row; it starts with a single
				// empty entry until names are supplied.
				propertyNameEditor = new ListComboCellEditor<String>(new String[]{ "" });
				propertyNameEditor.setEditable(true);
				if (allowedProperties != null) {
					propertyNameEditor.setValues(allowedProperties);
				}
			}
			editor = propertyNameEditor;
			break;
		default: {
			editor = super.getCellEditor(column);
			break;
		}
		}

		return editor;
	}
}
