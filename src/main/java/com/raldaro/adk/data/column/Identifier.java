/*
 * Declares the contract for a name built from monitored entity, package, table and column parts.
 * It covers wildcard tests per part, conversion to table-level, fixed, wild-entity and
 * definition-path forms, and lookups of data type, data service and column history. It also
 * defines the delimiter characters that separate the parts, both as chars and as one-character
 * strings.
 */
package com.raldaro.adk.data.column;

import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataType;

public interface Identifier extends Comparable<Identifier>, Cloneable
{
	public static final char MONITORED_ENTITY_DELIMITER = ':';
	public static final char PACKAGE_DELIMITER = '$';
	public static final char TABLE_DELIMITER = '.';

	public static final String ALL_APPLICABLE_ITEMS = "*";

	/**
	 * The string forms let callers use String.contains, as MutableIdentifier's setters do to
	 * reject part names that hold a delimiter.
	 */
	public static final String MONITORED_ENTITY_DELIMITER_STRING = new String(new char[] {MONITORED_ENTITY_DELIMITER});
	public static final String PACKAGE_DELIMITER_STRING = new String(new char[] {PACKAGE_DELIMITER});
	public static final String TABLE_DELIMITER_STRING = new String(new char[] {TABLE_DELIMITER});

	public String getColumnName();

	public String getTableName();

	public String getMonitoredEntityName();

	public String getPackageName();

	public boolean isTable();

	public boolean isColumnWild();

	public boolean isMonitoredEntityWild();

	public boolean isPackageWild();

	public boolean isTableWild();

	public boolean isWild();

	public boolean isStatusTable();

	public Identifier getTableIdentifier();

	public DefinitionPath getTableDefinitionPath();

	public boolean contains(Identifier pIdentifier);

	public ColumnHistory getColumnHistory(Arguments pArguments);

	public DataService getDataService();

	public FixedIdentifier toFixedIdentifier();

	public DataType getDataType();

	public DefinitionPath toDefinitionPath();

	public Identifier toWildMEIdentifier();
}
