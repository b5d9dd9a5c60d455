package com.raldaro.adk.data;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.raldaro.adk.ServerMessageListener;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.store.playback.PlaybackHistory;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.procedure.ProcedureResultHandler;

import java.util.List;
import java.util.Map;

import org.picocontainer.Startable;

/**
 * Service giving access to table data, column history and playback history
 *
 */
public interface DataService extends ProcedureResultHandler, ServerMessageListener, Startable {

    /**
     * Implemented by {@link DataServiceImpl#getColumnHistory(com.raldaro.adk.data.column.Identifier, com.raldaro.adk.data.Arguments)}
     *
     * @param identifier      {@link Identifier} of column to recall from persistence
     * @param arguments       {@link Arguments} of column to recall from persistence
     * @return                {@link ColumnHistory} of given {@link Identifier} and {@link Arguments}.
     *
     */
    ColumnHistory getColumnHistory(Identifier identifier, Arguments arguments);

    /**
     * Implemented by {@link DataServiceImpl#tableDataExists(com.raldaro.adk.data.column.Identifier)}
     * @param id {@link com.raldaro.adk.data.column.Identifier}
     * @return true if the relevant data table contains data
     */
    boolean tableDataExists(final Identifier id);

    /**
     * Implemented by {@link DataServiceImpl#tableExists(com.raldaro.adk.data.column.Identifier)}
     * @param id {@link Identifier}
     * @return true if the relevant data table exists
     */
    boolean tableExists(final Identifier id);

    /**
     * Callers hand over a transaction that was built elsewhere. The method returns nothing, so any
     * failure can only surface as an unchecked exception.
     */
    void commitTransaction(AbstractTransaction dataTransaction);

    /**
     * Return the package playback history
     * @return PlaybackHistory
     */
    PlaybackHistory getPlaybackHistory();

    /**
     * Get the name of the key column for a table.
     *
     * @return The name of the key column
     */
    String getKeyColumnName(Identifier tableId);

    /**
     * Fetch all procedure arguments.
     * @return A map of {@link Argument} in the table, keyed by arguments name
     */
    Map<String, Argument> getArguments(Identifier tableId);

    /**
     * Gets the names of the columns of the table.
     * @return List of String names of the columns.
     */
    List<String> getTableColumnNames(Identifier tableId);

    /**
     * Check if the columns are normalised
     * @return true if columns in the table are normalised, false otherwise
     */
    boolean isNormalised(Identifier tableId);


    /**
     * See {@link DataServiceImpl#getRuntimeDefinition()}
     */
    <T extends RuntimeDefinition> T getRuntimeDefinition();

    /**
     * The signature returns a nested type of DataServiceImpl, which ties every implementation of
     * this interface to that class.
     */
    DataServiceImpl.DataServiceImplTestAccessor getTestAccessor();

    /**
     * This is separate from the start() and stop() lifecycle inherited from picocontainer's
     * Startable. It takes no arguments and returns nothing, so callers get no result back.
     */
    void startMaintenance();

    /**
     * Finds the data type of a column
     */
    DataType findColumnDataType(Identifier columnId);

    /**
     * Converts this data service to JSON
     */
    ObjectNode toJSON();
}
