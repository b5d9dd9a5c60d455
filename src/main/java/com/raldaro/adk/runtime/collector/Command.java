package com.raldaro.adk.runtime.collector;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.service.concurrency.Cancellable;

import java.util.Collection;
import java.util.Map;

/**
 * An exposed interface of the command object for implementations of the Collector abstract class
 */
public interface Command extends Cancellable
{
    /**
     * Get the  argument
     *
     * @param name the name of the argument
     * @return argument
     */
    Argument getArgument(String name);

    /**
     * Gets all of the arguments for a calc.
     * <p/>
     * Note: The order of the map is not guaranteed.
     *
     * @return A read-only map of the arguments or an empty map if there are no arguments.
     */
     Map<String,Argument> getArguments();

    /**
     * Get the value of a named column. There must be a Column object associated
     * with this command with the same name, data type and overflow policy. No
     * conversions from one type to another are attempted and if a match cannot
     * be made then null is return.
     *
     * @param name       the name of the column
     * @return the result or null if the column name does not exist or if the
     *         column is not the correct data type.
     */
    Column getColumn(String name);

    /**
     * Get a mandatory column from the command
     * @param name - name of the column
     * @return the column - has to be found, if not then will be an exception.
     */
    Column getMandatoryColumn(String name) throws ADKException;

    /**
     * Get all of the columns for a given command. For getting an individual column use
     * {@link #getColumn(String)} or {@link #getColumn(int)}
     *
     * @return columns or an empty collection, not null.
     */
    Collection<Column> getColumns();

    /**
     * Get the number of columns for the command.
     */
    int getColumnCount();

    /**
     * Set the error code.
     *
     * @param errorCode the error code.
     */
    void setErrorCode(int errorCode);

    /**
     * Get the error code.
     */
    int getErrorCode();
    
    /**
     * Get the error text.
     */
    String[] getErrorText();

    /**
     * Set the error text
     */
    void setErrorText(String[] errorText);
    /**
     * Set the error text
     * @param errorText
     */
    void setErrorText(String errorText);

    /**
     * Get the command text
     *
     * @return the command text
     */
    String getCommandText();

    /**
     * The name of the monitored entity. Is the monitored entity is undefined then the name of the data provider will be returned
     *
     * @return the full name of the monitored entity (data provider[.name])
     */
    String getName();

    /**
     * Get the full name of the command, either the name, or the data provider followed by the name of the command.
     *
     * @return the full name of the command.
     */
    String getFullName();

    /**
     * Gets the property for the name of this command.
     *
     * @param propName the name of the property to get.
     * @return the value
     */
    String getProperty(String propName);

    /**
     * Gets the property for the name of this command and returns an integer value for it.
     *
     * @param propName the name of the property to get.
     * @param pDefault the default value to return if the property is missing or invalid.
     * @return the value
     */
    int getIntegerProperty(String propName, int pDefault);

    /**
     * Gets the property for the name of this command and returns a long value for it.
     *
     * @param propName the name of the property to get.
     * @param pDefault the default value to return if the property is missing or invalid.
     * @return the value
     */
    public long getLongProperty(String propName, long pDefault);

    /**
     * Get the monitored entity name for the current command.
     *
     * @return the monitored entity that this command is a part of.
     */
    String getMonitoredEntityName();

    /**
     * Get the package name for the current command.
     *
     * @return the package this command is a part of null if it is not part of a
     *         package.
     */
    String getPackageName();

    /**
     * Returns the relevant value for this command. This is typically  false for setup and tear down commands
     * but is dependent upon the content of the calc
     *
     * @return true if the command is interactive, false otherwise
     */
    boolean isInteractive();

    /**
     * Is this command collecting a result set or an individual row.
     *
     * @return true if returning a result, false if executing a command.
     */
    boolean isCollection();

    /**
     * Get the value of the Nth column.
     *
     * @param columnNumber starting from 0
     * @return result or default value if column number is outside the range.
     */
    Column getColumn(int columnNumber);

    /**
     * Set number of further rows available.
     *
     * @param furtherRowsAvailable number of further rows available. <=0 means no more rows.
     */
    void setFurtherRowsAvailable(int furtherRowsAvailable);

    /**
     * Number of further rows available.
     *
     * @return number of further rows available. <=0 means no more rows.
     */
    int getFurtherRowsAvailable();

    /**
     * Returns the connection with which the command is associated. Will always be non-null. If a command has no connection then it will return the stub
     * connection.
     *
     * @return the connection.
     */
    Connection getConnection();

    /**
     * This command is notified whether any iterator wishes the source query to break out.
     *
     * @return true if this source of data requests an abort.
     */
    boolean isInterrupted();

    /**
     * This command contains setup commands or not.
     *
     * @return true if this command is a setup command.
     */
    boolean isSetup();

    /**
     * Whether this command is a Tear Down command or not.
     *
     * @return true if this command is a tear down command.
     */
    boolean isTearDown();

    /**
     * Invalidate the command by the execution mechanism eg collector.
     * 
     * @param valid the command to set the valid flag.
     */
    void setValid(boolean valid);


    /**
     * Return true if this commandResult was a valid command execution
     *
     * @return true if commandResult was a valid command execution, false otherwise
     */
    boolean isValid();

    /**
     * Name of the compute request to be called in agent if the collector script hits an error
     */
    String getRequestCustomerObjectName();

    /**
     * Set the command to use last results
     */
    void setUseLastResults( boolean useLastResults );

    /**
     * Determine if the argument is defined on the command.
     */
    boolean hasArgument( String name );
    
    /**
     * Return the timeout value (in ms) allowed to execute the command
     *
     * @return timeout value 
     */
    long getTimeout();

    /**
     * Get the display name of the service that collected the result. Returns the user friendly DisplayName from the service definition if one can be found, otherwise
     * it reverts to {@link #getMonitoredEntityName() monitored entity}.
     */
    String getDisplayName();
    
    /**
     * When this is false, createColumn is not expected to add a column.
     */
    boolean isColumnCreationEnabled();

    /**
     * Create a column from the name, but only if the columns are set up to be added.
     *
     * @param columnName
     * @param dataType data type of the column that is being added,
     *
     */
    void createColumn(String columnName, DataType dataType);

    /**
     * @return the collector xml file location(full path) which will be used for writing service definition xml file if user making database changes.
     */
    String getCollectorWritingXMLInfo();
}
