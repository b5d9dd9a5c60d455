package com.raldaro.adk.configuration.component;

import com.raldaro.adk.data.DataType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

/**
 * The configuration of a query.
 */
@Root
public class QueryConfiguration extends PropertiesComponent
{
    /**
     * The initial values remain when optional XML parts are absent, so the strings and lists are
     * non-null after loading.
     */
    @Attribute private String connectionName = "";
    @Attribute private boolean isScript = false;
    @Attribute private long minimumRefreshInterval = 0l;
    @Attribute (required = false) private String callableName = "";
    @Element (required = false) private String guardExpressionText = "";
    /**
     * Written as a CDATA section so command text keeps its characters unescaped.
     */
    @Element (required = false, data=true) private String commandText = "";
    @Element private TechnologyComponent technology;

    @ElementList private List<ProcedureDependency> dependencyList = new ArrayList<>();

    /**
     * TreeMap keeps the error codes in ascending order.
     */
    @ElementMap private Map<Integer, ErrorAction> errorActions = new TreeMap<>();
    @ElementList private List<ColumnExpression> procedureColumnExpressionList = new ArrayList<>();
    @ElementList private List<ColumnDataType> outputColumnDataTypeList = new ArrayList<>();

    /**
     * Not serialized. It is set by commit() and by the constructors that copy from a basis; the
     * other constructors leave it false.
     */
    private boolean hasRatesOrDeltas;

    public QueryConfiguration()
    {
    }

    /**
     * The column, data type and dependency lists are stored by reference, so later changes by the
     * caller show through here.
     */
    public QueryConfiguration(String connectionName, boolean isScript, long minimumRefreshInterval, String callableName, String guardExpressionText, String commandText,
                              TechnologyComponent technology, List<ProcedureDependency> dependencyList, Map<Integer, ErrorAction> errorActions, List<ColumnExpression> procColumnExpressions,
                              List<ColumnDataType> outputColumnDataTypes, Collection<Property> properties)
    {
        super(properties);
        this.connectionName = connectionName;
        this.isScript = isScript;
        this.minimumRefreshInterval = minimumRefreshInterval;
        this.callableName = callableName;
        this.guardExpressionText = guardExpressionText;
        this.commandText = commandText;
        this.technology = technology;
        this.dependencyList = dependencyList;
        // Copied into a new TreeMap, so the map is sorted and independent of the caller's. A null
        // map throws.
        this.errorActions = new TreeMap<>(errorActions);
        procedureColumnExpressionList = procColumnExpressions;
        outputColumnDataTypeList = outputColumnDataTypes;
    }

    /**
     * Constructor. Enhances the given basis by a new entry in the list of procedure expressions and a matching entry in the list of column types.
     * @param basis a QueryConfiguration. Must not be <code>null</code>.
     * @param additionalColumn the columns to add.
     * @param dataType the data type for the new column.
     */
    public QueryConfiguration(QueryConfiguration basis, ColumnExpression additionalColumn, DataType dataType)
    {
        // Properties, dependencies and technology are shared with basis. The two column lists are
        // new unmodifiable copies, so basis is left unchanged.
        super(basis.getProperties());
        connectionName = basis.getConnectionName();
        isScript = basis.isScript();
        minimumRefreshInterval = basis.getMinimumRefreshInterval();
        callableName = basis.getCallableName();
        guardExpressionText = basis.getGuardExpressionText();
        commandText = basis.getCommandText();
        technology = basis.getTechnology();
        dependencyList = basis.getDependencies();
        errorActions = new TreeMap<>(basis.getErrorActions());
        List<ColumnExpression> columnExpressionList = new ArrayList<>(basis.getProcedureColumnExpressions());
        // The expression and data type are appended at the same index, keeping both lists aligned.
        // For example, a basis with 3 columns yields 4, with the new one last in both.
        columnExpressionList.add(additionalColumn);
        procedureColumnExpressionList = Collections.unmodifiableList(columnExpressionList);
        hasRatesOrDeltas = !getRateOrDeltaColumnNames().isEmpty();
        List<ColumnDataType> columnDataTypeList = new ArrayList<>(basis.getOutputColumnDataTypes());
        columnDataTypeList.add(new ColumnDataType(additionalColumn.getColumnName(), dataType));
        outputColumnDataTypeList = Collections.unmodifiableList(columnDataTypeList);
    }

    /**
     * Constructor. sets the supplied technology, keeps the rest from the Basis.
     * @param basis a QueryConfiguration. Must not be <code>null</code>.
     * @param pTechnologyComponent a TechnologyComponent. Must not be <code>null</code>.
     */
    public QueryConfiguration(QueryConfiguration basis, TechnologyComponent pTechnologyComponent)
    {
        // The column lists are shared by reference with basis; only the technology is replaced.
        super(basis.getProperties());
        connectionName = basis.getConnectionName();
        isScript = basis.isScript();
        minimumRefreshInterval = basis.getMinimumRefreshInterval();
        callableName = basis.getCallableName();
        guardExpressionText = basis.getGuardExpressionText();
        commandText = basis.getCommandText();
        dependencyList = basis.getDependencies();
        errorActions = new TreeMap<>(basis.getErrorActions());
        procedureColumnExpressionList = basis.procedureColumnExpressionList;
        outputColumnDataTypeList = basis.outputColumnDataTypeList;
        hasRatesOrDeltas = !getRateOrDeltaColumnNames().isEmpty();
        technology = pTechnologyComponent;
    }

    @Override
    public ComponentType getComponentType()
    {
        return null;
    }

    /**
     * @return the name of the connection.
     */
    public String getConnectionName()
    {
        return connectionName;
    }

    /**
     * @return <code>true</code> if this is a procedure query configuration related to a script.
     */
    public boolean isScript()
    {
        return isScript;
    }

    /**
     * @return the minimum refresh interval.
     */
    public long getMinimumRefreshInterval()
    {
        return minimumRefreshInterval;
    }

    /**
     * @return The procedure callable name
     */
    public String getCallableName()
    {
        return callableName;
    }

    /**
     * @return The guard expression text that is used to guard this query.
     */
    public String getGuardExpressionText()
    {
        return guardExpressionText;
    }

    /**
     * @return The command text.
     */
    public String getCommandText()
    {
        return commandText;
    }

    /**
     * @return The technology.
     */
    public TechnologyComponent getTechnology()
    {
        return technology;
    }

    /**
     * Looks up and returns the error action for the given code.
     * @return the error action for the given code; <code>null</code> if there is no error action for the given code.
     */
    public ErrorAction getErrorAction(int errorCode)
    {
        // The int code is autoboxed for the lookup. An unknown code gives null.
        return errorActions.get(errorCode);
    }

    /**
     * Looks up and returns the calculation expression for the given column name.
     * @return the calculation expression for the given column name; <code>null</code> if there is no expression for the given column name.
     */
    public String getExpression(String columnName)
    {
        // Case-insensitive match. If names repeat, the first matching entry wins.
        for (ColumnExpression columnExpression : procedureColumnExpressionList)
        {
            if (columnExpression.getColumnName().equalsIgnoreCase(columnName))
            {
                return columnExpression.getExpression();
            }
        }

        return null;
    }

    /**
     * Looks up and returns the output data type for the given column name.
     * @return the data type for the given column name; <code>null</code> if there is no data type for the given column name.
     */
    public DataType getDataType(String columnName)
    {
        // Case-insensitive match. If names repeat, the first matching entry wins.
        for (ColumnDataType columnDataType : outputColumnDataTypeList)
        {
            if (columnDataType.getColumnName().equalsIgnoreCase(columnName))
            {
                return columnDataType.getDataType();
            }
        }

        return null;
    }

    /**
     * @return the error actions
     */
    public Map<Integer, ErrorAction> getErrorActions()
    {
        // Returns the live map, so changes to it alter this configuration.
        return errorActions;
    }

    /**
     * @return the procedure column expression list.
     */
    public List<ColumnExpression> getProcedureColumnExpressions()
    {
        return procedureColumnExpressionList;
    }

    /**
     * @return the list of output data column types.
     */
    public List<ColumnDataType> getOutputColumnDataTypes()
    {
        return outputColumnDataTypeList;
    }

    /**
     * @return Returns the dependencies.
     */
    public List<ProcedureDependency> getDependencies()
    {
        return dependencyList;
    }

    /**
     * Exact class match, so an instance of a subclass is never content-same. hasRatesOrDeltas is
     * derived and not compared.
     */
    @Override
    protected boolean isContentSameImpl(Component obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        if (!super.isContentSameImpl(obj))
        {
            return false;
        }
        QueryConfiguration other = (QueryConfiguration) obj;
        if (callableName == null)
        {
            if (other.callableName != null)
            {
                return false;
            }
        }
        else if (!callableName.equals(other.callableName))
        {
            return false;
        }
        if (commandText == null)
        {
            if (other.commandText != null)
            {
                return false;
            }
        }
        else if (!commandText.equals(other.commandText))
        {
            return false;
        }
        if (connectionName == null)
        {
            if (other.connectionName != null)
            {
                return false;
            }
        }
        else if (!connectionName.equals(other.connectionName))
        {
            return false;
        }
        if (dependencyList == null)
        {
            if (other.dependencyList != null)
            {
                return false;
            }
        }
        else if (!dependencyList.equals(other.dependencyList))
        {
            return false;
        }
        if (errorActions == null)
        {
            if (other.errorActions != null)
            {
                return false;
            }
        }
        else if (!errorActions.equals(other.errorActions))
        {
            return false;
        }
        if (guardExpressionText == null)
        {
            if (other.guardExpressionText != null)
            {
                return false;
            }
        }
        else if (!guardExpressionText.equals(other.guardExpressionText))
        {
            return false;
        }
        if (isScript != other.isScript)
        {
            return false;
        }
        if (minimumRefreshInterval != other.minimumRefreshInterval)
        {
            return false;
        }
        if (outputColumnDataTypeList == null)
        {
            if (other.outputColumnDataTypeList != null)
            {
                return false;
            }
        }
        else if (!outputColumnDataTypeList.equals(other.outputColumnDataTypeList))
        {
            return false;
        }
        if (procedureColumnExpressionList == null)
        {
            if (other.procedureColumnExpressionList != null)
            {
                return false;
            }
        }
        else if (!procedureColumnExpressionList.equals(other.procedureColumnExpressionList))
        {
            return false;
        }
        if (technology == null)
        {
            if (other.technology != null)
            {
                return false;
            }
        }
        else if (!technology.equals(other.technology))
        {
            return false;
        }
        return true;
    }

    /**
     * Is called after the object is de-serialized. Determines if there is any calculated expression using rates or deltas.
     */
    @Commit
    public void commit()
    {
        // Interning makes configurations with the same connection name share one String instance.
        if (connectionName != null)
        {
            connectionName = connectionName.intern();
        }

        // Reset before the scan, which stops at the first expression that uses a rate or delta.
        hasRatesOrDeltas = false;

        for (ColumnExpression expr : procedureColumnExpressionList)
        {
            if (expr.hasRateOrDelta())
            {
                hasRatesOrDeltas = true;
                break;
            }
        }
    }

    /**
     * @return the list of columns that have a calculated expression using rates or deltas. Never returns <code>null</code>, but might return an empty list.
     */
    public Collection<String> getRateOrDeltaColumnNames()
    {
        // A new list on every call, in the order of the expression list.
        List<String> columns = new ArrayList<>();

        for (ColumnExpression expr : procedureColumnExpressionList)
        {
            if (expr.hasRateOrDelta())
            {
                columns.add(expr.getColumnName());
            }
        }

        return columns;
    }

    /**
     * @return <code>true</code> if any of the calculated columns have an expression with a rate or delta.
     */
    public boolean hasRatesOrDeltas()
    {
        // Reflects the last commit(), or the scan made when copying from a basis.
        return hasRatesOrDeltas;
    }
}
