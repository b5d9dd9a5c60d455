package com.raldaro.adk.data.column;

import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.ColumnDataTypeLocator;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.expression.ExpressionFactory;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Base implementation of the {@link Identifier} interface.
 */
public abstract class AbstractIdentifier implements Identifier, Serializable
{
    /**
     * Regex for validating identifiers
     */
    private static final Pattern IDENTIFIER_REGEX_PATTERN = Pattern.compile("(\\w+:)?(\\w+\\$)?\\w+\\.\\w+");
    /**
     * Shared by all identifiers. It must be set through setColumnDataTypeLocator before
     * getDataType is called.
     */
    private static ColumnDataTypeLocator columnDataTypeLocator;
    /**
     * "*" is the wildcard. validatedName never returns null, so these four fields stay non-null.
     */
    protected String columnName = "*";
    protected String tableName = "*";
    protected String monitoredEntityName = "*";
    protected String packageName = "*";
    /**
     * def path of the table is cached in the identifier
     */
    private transient DefinitionPath tableDefinitionPath;
    /**
     * Cached hash; calcHash must run after any name field changes.
     */
    protected int hashCode;
    protected boolean statusTable = false;

    /**
     * Constructor.
     */
    public AbstractIdentifier()
    {
    }

    /**
     * Constructor.
     *
     * @param identifierText The string form of the identifier
     */
    public AbstractIdentifier(String identifierText)
    {
        parseIdentifierString(identifierText);
    }

    /**
     * Copy constructor
     *
     * @param identifier The identifier to copy
     */
    public AbstractIdentifier(Identifier identifier)
    {
        this(identifier.getMonitoredEntityName(), identifier.getPackageName(), identifier.getTableName(),
                identifier.getColumnName());
    }

    /**
     * Constructor.
     *
     * @param meName      The name of the monitored entity
     * @param packageName The name of the package within the monitored entity
     * @param tableName   The name of the table within the package
     */
    public AbstractIdentifier(String meName, String packageName, String tableName)
    {
        // A null column name becomes "*", giving a table-level identifier.
        this(meName, packageName, tableName, null);
    }

    /**
     * Constructor.
     *
     * @param meName      The name of the monitored entity
     * @param packageName The name of the package within the monitored entity
     * @param tableName   The name of the table within the package
     * @param columnName  The name of the column within the table
     */
    public AbstractIdentifier(String meName, String packageName, String tableName, String columnName)
    {
        this.columnName = validatedName(columnName);
        this.tableName = validatedName(tableName);
        this.packageName = validatedName(packageName);
        this.monitoredEntityName = validatedName(meName);
        // The hash is computed only after all four names are set.
        this.calcHash();
        evaluateIdentifierFlags();
    }

    /**
     * Evaluates flags for the column name e.g. status table
     */
    protected void evaluateIdentifierFlags()
    {
        // tableName is already trimmed and lowercased by validatedName, so "_STATUS" also matches.
        this.statusTable = tableName.equals("_status");
    }

    @Override
    public DataService getDataService()
    {
        return ExpressionFactory.getInstance().getDataService();
    }

    @Override
    public ColumnHistory getColumnHistory(Arguments arguments)
    {
        // Returns null when there is no data service. Null or empty arguments are replaced by
        // EMPTY_ARGUMENTS.
        if (getDataService() == null)
        {
            return null;
        }
        else
        {
            if (arguments != null && !arguments.isEmpty())
            {
                return getDataService().getColumnHistory(this, arguments);
            }
        }
        return getDataService().getColumnHistory(this, Arguments.EMPTY_ARGUMENTS);
    }

    /**
     * Parses a string representation of an identifier.
     *
     * @param ident The string representation to parse
     */
    protected void parseIdentifierString(String ident)
    {
        // ident must be non-null. The form is "me:pkg$table.column", and any part left out keeps
        // its current value ("*" for a new identifier).
        int endPos = ident.indexOf(':');
        int startPos = 0;
        if (endPos > 0)
        {
            monitoredEntityName = ident.substring(0, endPos);
            monitoredEntityName = validatedName(monitoredEntityName);
            startPos = endPos + 1;
        }
        else
        {
            // A leading ':' is skipped, and the monitored entity stays as it was.
            if (endPos == 0)
            {
                startPos = 1;
            }
        }

        endPos = ident.indexOf('$', startPos);
        if (endPos > startPos)
        {
            packageName = ident.substring(startPos, endPos);
            packageName = validatedName(packageName);
            startPos = endPos + 1;
        }

        // The column is everything after the first '.' from here on. For example, "a$t.c.d" gives
        // table "t" and column "c.d".
        endPos = ident.indexOf('.', startPos);
        if (endPos > startPos)
        {
            tableName = ident.substring(startPos, endPos);
            tableName = validatedName(tableName);
            columnName = ident.substring(endPos + 1);
            columnName = validatedName(columnName);
        }
        else
        {
            // With no '.', the rest is the table name, and the column keeps its current value.
            tableName = ident.substring(startPos);
            tableName = validatedName(tableName);
        }

        calcHash();
        evaluateIdentifierFlags();
    }

    /**
     * Checks whether the passed in string is a valid column identifier
     *
     * @param columnName Name of the column
     * @return true if columnName is a valid ColumnIdentifier.
     */
    public static boolean isValidColumnIdentifier(String columnName)
    {
        // The whole string must match, so a table.column part is required. For example, "h:p$t.c"
        // and "t.c" match, but "p$t" does not. A null argument throws.
        return IDENTIFIER_REGEX_PATTERN.matcher(columnName).matches();
    }

    /**
     * Gets a valid name. Returns a wildcard if the name is null, empty or only a wildcard,
     * otherwise returns the trimmed lower case version.
     *
     * @param name string to validate
     * @return A valid name
     */
    protected static String validatedName(String name)
    {
        if (name == null)
        {
            return "*";
        }

        // For example, "  CPU " becomes "cpu", and a blank or null name becomes "*".
        String s = name.trim();
        if ((s.length() == 0) || "*".equals(s))
        {
            return "*";
        }

        return s.toLowerCase().intern();
    }

    /**
     * @return The column name
     */
    @Override
    public String getColumnName()
    {
        return this.columnName;
    }

    /**
     * @return The table name
     */
    @Override
    public String getTableName()
    {
        return this.tableName;
    }

    /**
     * @return The monitored entity name
     */
    @Override
    public String getMonitoredEntityName()
    {
        return this.monitoredEntityName;
    }

    /**
     * @return The package name
     */
    @Override
    public String getPackageName()
    {
        return this.packageName;
    }

    @Override
    public DefinitionPath getTableDefinitionPath()
    {
        // Built once and cached. The field is transient, so it is rebuilt after deserialization.
        // The asserts run only when assertions are enabled.
        if (this.tableDefinitionPath == null)
        {
            assert !isPackageWild() : "cannot get table definition path if package is wild: " + this;
            assert !isTableWild() : "cannot get table definition path if table is wild: " + this;
            this.tableDefinitionPath = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.PACKAGE,
                    this.packageName, DefinitionType.PROCEDURE, this.tableName);
        }
        return this.tableDefinitionPath;
    }

    @Override
    public boolean isStatusTable()
    {
        return this.statusTable;
    }

    /**
     * Recalculates the hash code. Assumes all fields are valid.
     */
    protected void calcHash()
    {
        int hash = 17;
        hash = hash * 37 + (this.monitoredEntityName != null ? this.monitoredEntityName.hashCode() : 0);
        hash = hash * 37 + (this.packageName != null ? this.packageName.hashCode() : 0);
        hash = hash * 37 + (this.tableName != null ? this.tableName.hashCode() : 0);
        hash = hash * 37 + (this.columnName != null ? this.columnName.hashCode() : 0);
        this.hashCode = hash;
    }

    @Override
    public int hashCode()
    {
        return this.hashCode;
    }

    @Override
    public String toString()
    {
        // Always the full form. For example, a new identifier from "t.c" prints "*:*$t.c".
        return asString(this.monitoredEntityName, this.packageName, this.tableName, this.columnName);
    }

    /**
     * Returns an identifier as a string based of the parts given.
     *
     * @param meName      The name of the monitored entity
     * @param packageName The name of the package
     * @param tableName   The table name
     * @param columnName  The column name
     * @return The identifier as a string
     */
    public static String asString(String meName, String packageName, String tableName, String columnName)
    {
        String coName = validatedName(meName);
        String pkgName = validatedName(packageName);
        String tblName = validatedName(tableName);
        // The +2 covers ':' and '$', and the +1 covers the '.' before a column. The column name is
        // appended unvalidated, so it keeps its case.
        StringBuilder sb = new StringBuilder(coName.length() + pkgName.length() + tblName.length()
                + (columnName != null ? columnName.length() + 1 : 0) + 2);
        sb.append(coName).append(':').append(pkgName).append('$').append(tblName);
        if (!(columnName == null || columnName.equals("*")))
        {
            sb.append('.').append(columnName);
        }

        // Interned, so equal identifier strings share one instance.
        return sb.toString().intern();
    }

    /**
     * Returns a table identifier as a string based on the parts given.
     *
     * @param meName      The name of the monitored entity
     * @param packageName The name of the package
     * @param tableName   The table name
     * @return The identifier as a string
     */
    public static String asString(String meName, String packageName, String tableName)
    {
        String coName = validatedName(meName);
        String pkgName = validatedName(packageName);
        String tblName = validatedName(tableName);
        StringBuilder sb = new StringBuilder(coName.length() + pkgName.length() + tblName.length() + 2);
        sb.append(coName).append(':').append(pkgName).append('$').append(tblName);

        return sb.toString().intern();
    }

    @Override
    public boolean isTable()
    {
        return (this.columnName.equals("*") || this.columnName.equals(""));
    }

    @Override
    public boolean isColumnWild()
    {
        return (this.columnName.equals("*"));
    }

    @Override
    public boolean isMonitoredEntityWild()
    {
        return (this.monitoredEntityName.equals("*"));
    }

    @Override
    public boolean isPackageWild()
    {
        return (this.packageName.equals("*"));
    }

    @Override
    public boolean isTableWild()
    {
        return (this.tableName.equals("*"));
    }

    @Override
    public boolean isWild()
    {
        return isMonitoredEntityWild() || isPackageWild() || isTableWild() || isColumnWild();
    }

    @Override
    public boolean contains(Identifier id)
    {
        // we assume that both ids are valid, that is, column or table level
        if (this == id)
        {
            return true;
        }
        // A wildcard on this side matches anything, but a wildcard in id matches only a wildcard
        // here. For example, "*:*$cpu" contains "h:p$cpu.load".
        return ((isMonitoredEntityWild() || id.getMonitoredEntityName().equals(this.monitoredEntityName))
                && (isPackageWild() || id.getPackageName().equals(this.packageName))
                && (isTableWild() || id.getTableName().equals(this.tableName))
                && (isColumnWild() || id.getColumnName().equals(this.columnName)));
    }

    /**
     * Compares against the canonical lowercase, fully qualified form, so "t.c" does not equal an
     * identifier printed as "*:*$t.c".
     */
    public boolean equals(String identifierText)
    {
        return this.toString().equals(identifierText);
    }

    @Override
    public final boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }
        if (!(object instanceof AbstractIdentifier))
        {
            return false;
        }
        AbstractIdentifier other = (AbstractIdentifier) object;
        // Compares the same four names that calcHash uses, keeping equals and hashCode consistent.
        // statusTable is derived from tableName.
        return (other.monitoredEntityName.equals(this.monitoredEntityName)
                && other.packageName.equals(this.packageName) && other.tableName.equals(this.tableName)
                && other.columnName.equals(this.columnName));
    }

    @Override
    public int compareTo(Identifier otherID)
    {
        // Comparison null is considered "less than"
        if (otherID == null)
        {
            return -1;
        }

        int cmp = 0;
        // Ordered by monitored entity, then package, then table, then column. "*" sorts before
        // every letter, digit and '_'.
        if ((cmp = monitoredEntityName.compareTo(otherID.getMonitoredEntityName())) == 0
                && (cmp = packageName.compareTo(otherID.getPackageName())) == 0
                && (cmp = tableName.compareTo(otherID.getTableName())) == 0)
        {
            cmp = columnName.compareTo(otherID.getColumnName());
        }

        return cmp;
    }

    @Override
    public Identifier toWildMEIdentifier()
    {
        // Already wild in the monitored entity, so no new object is made.
        if (isMonitoredEntityWild())
        {
            return this;
        }
        return new FixedIdentifier("*", getPackageName(), getTableName(), getColumnName());
    }

    @Override
    public DataType getDataType()
    {
        assert columnDataTypeLocator != null : "DataTypeLocator is not set; cannot get data type for column " + this;
        // Asserts only when assertions are enabled; otherwise a missing locator throws
        // NullPointerException.
        return columnDataTypeLocator.findColumnDataType(this);
    }

    @Override
    public DefinitionPath toDefinitionPath()
    {
        assert !isPackageWild() : "Cannot get definition path when package is wildcard for column " + this;
        assert !isTableWild() : "Cannot get definition path when table is wildcard for column " + this;

        return new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.PACKAGE, this.packageName,
                DefinitionType.PROCEDURE, this.tableName);
    }

    /**
     * Sets the one instance of a ColumnDataTypeLocator to be used to locate all column data types
     *
     * @param locator locator
     */
    public static void setColumnDataTypeLocator(ColumnDataTypeLocator locator)
    {
        columnDataTypeLocator = locator;
    }

    /**
     * Returns the column name without the table name.
     *
     * @param columnName the possibly table-qualified column name
     * @return column name without the table name
     */
    public static String toUnqualifiedColumnName(String columnName)
    {
        // Only the text before the first '.' is removed. For example, "t.c.d" gives "c.d", and a
        // name with no '.' is returned unchanged.
        int dotIndex = columnName.indexOf(".");
        if (dotIndex >= 0)
        {
            return columnName.substring(dotIndex + 1);
        }
        return columnName;
    }
}
