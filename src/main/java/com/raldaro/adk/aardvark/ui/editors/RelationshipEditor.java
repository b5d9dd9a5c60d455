/*
 * Edits a monitored entity's relationships as a two-column table of entity name and relationship
 * type. loadProperty copies each relationship into a row, and saveProperty builds a new
 * relationship list from the rows and replaces the entity's list. getCellEditor supplies a text
 * field for names and a combo box listing every relationship type.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMMonitoredEntity;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.configuration.component.Relationship;
import com.raldaro.adk.configuration.component.RelationshipType;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

public class RelationshipEditor extends EditTable {

	private enum Column {
		ME_NAME("Monitored Entity Name"),
		RELTIONSHIP_TYPE("Relationship Type");
		
		public String columnName;
		
		Column(String columnName) {
			this.columnName = columnName;
		}
	}
	
	/**
	 * COLUMN_NAMES is filled in enum declaration order, so each column's ordinal equals its table
	 * index; saveProperty and getCellEditor both rely on that.
	 */
	private static final Column[] COLUMNS = Column.values();
	private static final String[] COLUMN_NAMES = new String[COLUMNS.length];

	static {
		int n = 0;
		for (Column column : COLUMNS) {
			COLUMN_NAMES[n++] = column.columnName;
		}
	}
	
	private TableCellEditor meNameEditor;
	private TableCellEditor relationshipTypeEditor;
	
	public RelationshipEditor() {
		super(COLUMN_NAMES);
	}

	@Override
	public void loadProperty(DMObject object) {
		// Assertions run only when enabled; otherwise a different object fails at the cast below
		// with a ClassCastException.
		assert object instanceof DMMonitoredEntity : "Relationships editor requires DMMonitoredEntity object";
		clear();
		for (Relationship relationship : ((DMMonitoredEntity)object).getRelationships()) {
			addRow(relationship.getMonitoredEntityName(),
					relationship.getRelationshipType());
		}
	}

	@Override
	public boolean saveProperty(DMObject object) {
		assert object instanceof DMMonitoredEntity : "Relationships editor requires DMMonitoredEntity object";
		List<Relationship> relationships = new ArrayList<Relationship>();
		for (int rowIndex=0; rowIndex<getRowCount(); rowIndex++) {
			Object[] row = getRowData(rowIndex);
			// Cells are cast straight back to String and RelationshipType, the types that
			// loadProperty adds and that the text field and combo box editors return.
			Relationship relationship = new Relationship((String)row[Column.ME_NAME.ordinal()],
					(RelationshipType)row[Column.RELTIONSHIP_TYPE.ordinal()]);
			relationships.add(relationship);
		}
		((DMMonitoredEntity)object).setRelationships(relationships);
		return true;
	}

	@Override
	protected boolean isStructuralChange(int colID) {
		return true;
	}
	
	@Override
	protected TableCellEditor getCellEditor(int column) {
		// Editors are built on first request and then reused; column 0 gets the name field, column
		// 1 the type combo, and any other index returns null.
		TableCellEditor editor = null;
		switch (column) {
		case 0:
			if (meNameEditor == null) {
				JTextField nameField = new JTextField();
				meNameEditor = new DefaultCellEditor(nameField);
			}
			editor = meNameEditor;
			break;
		case 1:
			if (relationshipTypeEditor == null) {
				JComboBox<RelationshipType> executionLoadCombo = new JComboBox<RelationshipType>(RelationshipType.values());
				relationshipTypeEditor = new DefaultCellEditor(executionLoadCombo);
			}
			editor = relationshipTypeEditor;
			break;
		}
		return editor;
	}

}
