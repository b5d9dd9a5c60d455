/*
 * An Identifier whose parts can be changed after construction, either by reparsing a whole text or
 * by setting one part at a time. Parsing, validation, hashing and flag evaluation are inherited.
 * Each part setter stores the validated value and then calls calcHash and evaluateIdentifierFlags,
 * so the derived state matches the new parts.
 */
package com.raldaro.adk.data.column;

public class MutableIdentifier extends AbstractIdentifier
{
	public MutableIdentifier()
	{
	}

	public MutableIdentifier(String identifierText)
	{
		super(identifierText);
	}

	public MutableIdentifier(Identifier identifier)
	{
		super(identifier);
	}

	/**
	 * Passes a null column name.
	 */
	public MutableIdentifier(String customerObject, String packageName, String tableName)
	{
		super(customerObject, packageName, tableName, null);
	}

	public MutableIdentifier(String customerObject, String packageName, String tableName, String columnName)
	{
		super(customerObject, packageName, tableName, columnName);
	}

	public void setText(String text)
	{
		parseIdentifierString(text);
	}

	public void setColumnName(String pColumnName)
	{
		// Checked only when assertions are enabled: column, table and package names may hold none
		// of the three delimiters.
		assert (pColumnName == null || (!pColumnName.contains(MONITORED_ENTITY_DELIMITER_STRING) && !pColumnName.contains(PACKAGE_DELIMITER_STRING) && !pColumnName
				.contains(TABLE_DELIMITER_STRING))) : "Invalid column name : " + pColumnName;
		columnName = validatedName(pColumnName);
		calcHash();
		evaluateIdentifierFlags();
	}

	public void setTableName(String pTableName)
	{
		assert (pTableName == null || (!pTableName.contains(MONITORED_ENTITY_DELIMITER_STRING) && !pTableName.contains(PACKAGE_DELIMITER_STRING) && !pTableName
				.contains(TABLE_DELIMITER_STRING))) : "Invalid table name : " + pTableName;
		tableName = validatedName(pTableName);
		calcHash();
		evaluateIdentifierFlags();
	}

	public void setMonitoredEntityName(String pMonitoredEntityName)
	{
		// A monitored-entity name is only barred from containing ':'; '$' and '.' pass this check,
		// unlike the other parts.
		assert (pMonitoredEntityName == null || !pMonitoredEntityName.contains(MONITORED_ENTITY_DELIMITER_STRING)) : "Invalid ME name : "
				+ pMonitoredEntityName;
		monitoredEntityName = validatedName(pMonitoredEntityName);
		calcHash();
		evaluateIdentifierFlags();
	}

	public void setPackageName(String pPackageName)
	{
		assert (pPackageName == null || (!pPackageName.contains(MONITORED_ENTITY_DELIMITER_STRING) && !pPackageName.contains(PACKAGE_DELIMITER_STRING) && !pPackageName
				.contains(TABLE_DELIMITER_STRING))) : "Invalid package name : " + pPackageName;
		packageName = validatedName(pPackageName);
		calcHash();
		evaluateIdentifierFlags();
	}

	@Override
	public Identifier getTableIdentifier()
	{
		// When the column is wild this same mutable instance is returned, so setter calls on the
		// result also change this identifier. Otherwise a new identifier is built from the other
		// three parts with a null column.
		if (isColumnWild())
		{
			return this;
		}
		return new MutableIdentifier(monitoredEntityName, packageName, tableName);
	}

	@Override
	public FixedIdentifier toFixedIdentifier()
	{
		return new FixedIdentifier(this);
	}
}
