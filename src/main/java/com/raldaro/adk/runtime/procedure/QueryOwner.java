package com.raldaro.adk.runtime.procedure;

import com.raldaro.adk.configuration.component.ProcedureColumn;
import com.raldaro.adk.configuration.component.ProcedureDependency;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.util.collection.CombiningMapSupplier;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A QueryOwner is typically a wrapper for a query session. For example an
 * instance of this interface might wrap the query session of
 * a ProcedureExecution, whilst another query session might have the
 * ProcedureExecution as an owner element.
 */

public interface QueryOwner extends CombiningMapSupplier
{
    /**
     * @return needs to return the argument value from either the query session or the owner.
     */
    Argument getArgument(String argumentName);

    /**
     * @return needs to return the map of the arguments for the query session.
     */
    Map<String, Argument> getArguments();

    /**
     * Returns the package name that owns the procedure being executed or the query either being compiled or executed.
     * @return the package name.
     */
    public String getPackageName();

    /**
     * Returns name of the Monitored Entity on which the procedure is executed
     * @return name of the Monitored Entity
     */
    public String getMonitoredEntityName();

    /**
     * This needs to return the value of the field requested from either the owner or the query session itself.
     * @param path definition path to a runtime object
     * @return runtime object
     */
    RuntimeObject findRuntimeObject(final DefinitionPath path);

    /**
     * Returns data for the requested column.
     *
     * @param columnIdentifier column identifier
     * @param pArguments procedure arguments
     *
     * @return column history
     */
    public ColumnHistory getColumnHistory(Identifier columnIdentifier, Arguments pArguments);

    /**
     * Executes an external procedure.
     *
     * @param definitionPath path of procedure to be executed.
     * @param overridingFinishTime finish time to give the result, or 0 for none.
     * @param arguments arguments that may be passed to the procedure
     * @param failure whether a failure of the procedure is noisy or silent
     * @param rateReExecution indicates that re-execution from rate alone is allowed
     * @return the result from procedure
     */
    ProcedureResult executeProcedure(final DefinitionPath definitionPath, final long overridingFinishTime, final Arguments arguments, final Failure failure, final RateReExecution rateReExecution) throws ProcedureException;

    /**
     * @return a definition path object describing the identity of the QueryOwner
     */
    DefinitionPath getDefinitionPath();

    /**
     * A plain procedure name, as opposed to the full path from getDefinitionPath.
     */
    String getProcedureName();

    /**
     * Returns a technology property with the name pPropertyName. If no such property is
     * found null is returned.
     *
     * @param pPropertyName property name
     *
     * @return value of property
     */
    public String getProperty(String pPropertyName);

    boolean hasArguments();

    ProcedureColumn getProcedureColumn(String pColumnName);
    
    Identifier getTableIdentifier();

    Collection<ProcedureColumn> getProcedureColumns();

    void disableProcedure();

    List<ProcedureDependency> getDependencies();
    
    boolean isSavedToPlayback();
    
    /**
     * Qualified and unqualified forms of the same key column name.
     */
    String getQualifiedKeyColumnName();
    String getKeyColumnName();
    
    /**
     * Returns Object, unlike getProperty and getTechnologyProperty, so callers must cast the
     * value.
     */
    Object getPackageProperty(String propertyName);
    
    String getDisplayName();
    
    String getTechnologyProperty(String propertyName);

    /**
     * Resolves the correct sql file version and returns the string representation.
     *
     * @param packageName Package that holds the file
     * @param fileName File to resolve
     *
     * @return String containing sql file
     */
    String resolveFileVersion(String packageName, String fileName) throws FileNotFoundException;

    /**
     * Resolves a file to an SQL string and substitutes any version
     * parameters if necessary.
     *
     * @param packageName Package that holds the file
     * @param fileName File to resolve
     *
     * @return SQL string
     */
    String resolveAndDecryptedSql(String packageName, String fileName) throws IOException;

    /**
     * Used to figure out how many sql statements we can store in the text collector.
     * @return limit integer
     */
    int getSSRTextLimit();
    
    boolean isColumnCreationEnabled();
    void createColumn(String columnName, DataType dataType);
    /**
     * Returned as a string rather than a JDOM element.
     */
    String getCollectorWritingXMLInfo();

    Connection getAuxiliaryConnection();
    
    /**
     * Get most recent procedure result given the arguments to use for lookup.
     *
     * @param arguments arguments used for the lookup
     * @return ProcedureResult
     */
    ProcedureResult getLatestProcedureResult(Map<String, Argument> arguments);

}
