package com.raldaro.adk.data.column;

/**
 * Represents a fixed identifier.
 */
public class FixedIdentifier extends AbstractIdentifier {
	public FixedIdentifier() {
		super();
	}

	public FixedIdentifier(String identifierText) {
		super(identifierText);
	}
	
	public FixedIdentifier(Identifier identifier) {
		super(identifier);
	}

	public FixedIdentifier(String meName, String packageName, String tableName) {
		super(meName, packageName, tableName);
	}

	public FixedIdentifier(String meName, String packageName, String tableName, String columnName) {
		super(meName, packageName, tableName, columnName);
	}

	/**
	 * Returns the table identifier that pertains to this identifier.  If the column
	 * part is wild, this identifier itself is returned.
	 * @return an Identifier (sans column) based from this identifier
	 */
	public Identifier getTableIdentifier() {
		// A wild column part means this already identifies the table, so no new object is made.
		if (isColumnWild()) {
			return this;
		}

		// Drops the column part and keeps the other three names.
		return new FixedIdentifier(monitoredEntityName, packageName, tableName);
	}
	
	/**
	 * Simply returns this object as a FixedIdentifier
	 * @return this object
	 */
	public FixedIdentifier toFixedIdentifier() {
		return this;
	}
}
