package com.raldaro.adk.runtime.procedure;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ErrorInformation;
import com.raldaro.adk.Launcher;
import com.raldaro.adk.configuration.component.ColumnDataType;
import com.raldaro.adk.configuration.component.ColumnExpression;
import com.raldaro.adk.configuration.component.ProcedureColumn;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataRow;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.AbstractColumn;
import com.raldaro.adk.data.column.ColumnAccessor;
import com.raldaro.adk.data.column.DateColumnImpl;
import com.raldaro.adk.data.column.FixedColumnFactory;
import com.raldaro.adk.data.column.I18NCompressedColumnImpl;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.column.LongColumnImpl;
import com.raldaro.adk.data.column.MutableColumnImpl;
import com.raldaro.adk.data.column.PropertiesColumnImpl;
import com.raldaro.adk.data.column.StringColumnImpl;
import com.raldaro.adk.data.expression.ExpressionException;
import com.raldaro.adk.data.expression.ExpressionGroup;
import com.raldaro.adk.data.expression.ExpressionUtils;
import com.raldaro.adk.data.expression.jython.JythonExpressionGroup;
import com.raldaro.adk.data.store.ssr.Fact;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;
import com.raldaro.adk.util.collection.CombiningMap;
import com.raldaro.adk.util.i18n.I18n;
import com.raldaro.adk.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ProcedureResult implements ColumnAccessor, Serializable {

    private static final Log log = new Log(ProcedureResult.class);
    private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    private static Map<String, Argument> ensureNonNullMap(QueryOwner pQueryOwner) {

        return (pQueryOwner == null) ? Collections.<String, Argument>emptyMap() : pQueryOwner.getArguments();
    }

    /**
     * This map is shared by all results, so each table identifier triggers at most one
     * developer-mode key warning.
     */
    private static ConcurrentMap<Identifier, Boolean> keyWarnings = new ConcurrentHashMap<>();

    /**
     * Time in ms. after which a result may be cleared from memory.
     *
     * @see #setClearedAfter(long)
     */
    private static long clearedAfter = 17000L;
    private boolean clearedFromMemory = false;
    /**
     * The description is built once. It does not later reflect clearing from memory or a changed
     * start time.
     */
    private final String description;
    private ErrorInformation errorInformation;
    private Exception exception;

    private long executionTime = 0L;

    private long finishTime = -1L;
    private transient boolean hasGeneratedOutputColumns = false;
    private boolean persistent = false;
    private final Map<String, Column> procedureColumnMap = new CaseInsensitiveHashMap<>(64, 0.5f);
    /**
     * Keeps track of which ProcedureColumn defns have an associated
     * non-empty expression string.
     */
    private List<ColumnExpression> procedureExpressionList = Collections.emptyList();
    /**
     * Used to reload the columns from disk after they have been
     * cleared from memory.
     */
    private ProcedureHistory procedureHistory;
    /**
     * Contains query data type and expression columns.
     */
    private final List<Column> queryColumnList = new ArrayList<>();
    private final Map<String, Column> queryColumnMap = new CaseInsensitiveHashMap<>(64, 0.5f);
    /**
     * queryOwner and hasGeneratedOutputColumns are transient. A deserialized result has a null
     * owner and the flag is false, so getColumn then reads queryColumnMap.
     */
    private transient QueryOwner queryOwner;
    private boolean silentFailure = false;
    private long startTime = System.currentTimeMillis();
    /**
     * This is evaluated when the result is constructed, using clearedAfter at that moment.
     * computeTimes moves it again when output is generated.
     */
    private long timeWhenClearAllowed = System.currentTimeMillis() + clearedAfter;
    private long timeWhenRefreshAllowed = 0;
    private Object attachObject;

    /**
     * Creates a procedure result with a successful exit status.
     *
     * @param pQueryOwner
     */
    public ProcedureResult(QueryOwner pQueryOwner) {

        queryOwner = pQueryOwner;
        errorInformation = new ErrorInformation(ExitStatus.EXECUTION_SUCCESS);

        description = createDescription();
    }

    /**
     * Constructor for taking a copy of another ProcedureResult.  Assumes the basis for the copy
     * already has generated output columns, so those are simply copied over.
     *
     * @param basis the ProcedureResult on which this will be based.  Must have already generated output columns in memory, not just loaded from disk.
     */
    public ProcedureResult(ProcedureResult basis) {

        this(basis, 0L);
    }

    /**
     * Constructor for taking a copy of another ProcedureResult.  Assumes the basis for the copy
     * already has generated output columns, so those are simply copied over.
     *
     * @param basis              the ProcedureResult on which this will be based.  Must have already generated output columns in memory, not just loaded from disk.
     * @param overrideFinishTime the NEW finish time for the new result.
     */
    public ProcedureResult(ProcedureResult basis, long overrideFinishTime) {

        // The copy shares the basis's ErrorInformation, exception, expression list, history and
        // Column objects by reference, so a later setErrorCode or setExitStatus on either result
        // changes both. Only the two column maps and the column list are new containers.
        assert basis.hasGeneratedOutputColumns() : "Cannot use this ProcedureResult constructor based on another procedure result that has not had its columns generated";

        clearedFromMemory = basis.clearedFromMemory;
        description = basis.description;
        errorInformation = basis.errorInformation;
        exception = basis.exception;
        executionTime = basis.executionTime;
        finishTime = basis.finishTime;
        hasGeneratedOutputColumns = basis.hasGeneratedOutputColumns;
        persistent = basis.persistent;
        procedureColumnMap.putAll(basis.getProcedureOutputColumns());
        procedureExpressionList = basis.procedureExpressionList;
        procedureHistory = basis.procedureHistory;
        queryColumnList.addAll(basis.queryColumnList);
        queryColumnMap.putAll(basis.queryColumnMap);
        queryOwner = basis.queryOwner;
        silentFailure = basis.silentFailure;
        startTime = basis.startTime;
        timeWhenClearAllowed = basis.timeWhenClearAllowed;
        timeWhenRefreshAllowed = basis.timeWhenRefreshAllowed;

        // An override of 0 keeps the basis's finish time, because setFinishTime ignores 0.
        setFinishTime(overrideFinishTime);

        attachObject = basis.attachObject;
    }

    public boolean hasGeneratedOutputColumns() {

        return hasGeneratedOutputColumns;
    }

    /**
     * Special "empty" procedure result that has all the fields set but
     * zero output columns.
     *
     * @param pQueryOwner
     * @param overrideFinishTime
     */
    public ProcedureResult(QueryOwner pQueryOwner, long overrideFinishTime) {

        // errorInformation is left null here. getErrorCode, getErrorText and
        // getErrorAsLocalizedString then return 0, an empty array and "" without creating one.
        queryOwner = pQueryOwner;

        setFinishTime(overrideFinishTime);

        description = createDescription();
    }

    /**
     * Special "empty" procedure result that has all the fields set and
     * optionally a "TimeGenerated" output column.
     *
     * @param pQueryOwner
     * @param time          the same time to use as finish time and "TimeGenerated" output column value.
     * @param addTimeColumn whether to add the "TimeGenerated" output column
     */
    public ProcedureResult(QueryOwner pQueryOwner, long time, boolean addTimeColumn) {
        // Without the time column, errorInformation stays null until getErrorInformation() first
        // creates a default one.
        if (addTimeColumn) {
            Column timeColumn = new DateColumnImpl("TimeGenerated", time, time);
            procedureColumnMap.put("TimeGenerated", timeColumn);
            hasGeneratedOutputColumns = true;
            errorInformation = new ErrorInformation(ExitStatus.EXECUTION_SUCCESS);
        }
        queryOwner = pQueryOwner;

        setFinishTime(time);

        description = createDescription();
    }

    /**
     * Special "empty" procedure result that has failure information.
     *
     * @param pQueryOwner
     * @param pExitStatus
     * @param pErrorMessage
     */
    public ProcedureResult(QueryOwner pQueryOwner, ExitStatus pExitStatus, String pErrorMessage, Failure failure) {

        queryOwner = pQueryOwner;

        description = createDescription();

        // fail() generates output columns, so this result is complete when the constructor
        // returns. The failure must not be null, because fail() calls isSilent() on it.
        fail(ProcedureResult.ensureNonNullMap(pQueryOwner), failure, pExitStatus, (Exception) null, pErrorMessage);
    }

    /**
     * Special "empty" procedure result that has failure information.
     *
     * @param pQueryOwner
     * @param pExitStatus
     * @param pErrorMessage
     * @param pOverrideFinishTime
     */
    public ProcedureResult(QueryOwner pQueryOwner, ExitStatus pExitStatus, String pErrorMessage, long pOverrideFinishTime, Failure failure) {

        queryOwner = pQueryOwner;

        setFinishTime(pOverrideFinishTime);

        description = createDescription();

        fail(ProcedureResult.ensureNonNullMap(pQueryOwner), failure, pExitStatus, (Exception) null, pErrorMessage);
    }

    /**
     * Special "empty" procedure result that has failure information.
     *
     * @param pQueryOwner
     * @param pExitStatus
     * @param throwable
     */
    public ProcedureResult(QueryOwner pQueryOwner, ExitStatus pExitStatus, Exception throwable, Failure failure) {

        queryOwner = pQueryOwner;

        // fail() already generates output columns, which sets hasGeneratedOutputColumns. The call
        // below then rewrites the standard columns; with null arguments it leaves the _arguments
        // column from fail() in place.
        fail(ProcedureResult.ensureNonNullMap(pQueryOwner), failure, pExitStatus, throwable);

        description = createDescription();

        putStandardColumns(null);

        hasGeneratedOutputColumns = true;//this empty ProcedureResult must have had all its columns generated

    }

    /**
     * Special "empty" procedure result that has failure information.
     *
     * @param pQueryOwner
     * @param pExitStatus
     * @param throwable
     * @param overrideFinishTime
     */
    public ProcedureResult(QueryOwner pQueryOwner, ExitStatus pExitStatus, Exception throwable, long overrideFinishTime, Failure failure) {

        queryOwner = pQueryOwner;

        setFinishTime(overrideFinishTime);
        fail(ProcedureResult.ensureNonNullMap(pQueryOwner), failure, pExitStatus, throwable);

        description = createDescription();

        putStandardColumns(null);

        hasGeneratedOutputColumns = true;//this empty ProcedureResult must have had all its columns generated
    }

    private void setFinishTime(long time) {
        // A time of 0 means no override, so constructors pass 0 to keep the default finish time of
        // -1.
        if (time == 0) {
            return;
        }
        assert time > 315705600000L : "Wrong time set: " + time + "(" + new Date(time) + ")"; // 3 Jan 1980 -- that's really, really early

        finishTime = time;

        // Keeps startTime from being later than finishTime. For example, start 5000 and finish
        // 4000 moves start to 3999.
        if (startTime > finishTime) {
            startTime = finishTime - 1;
        }
    }

    public String getQueryOwnerDisplayName() {

        return queryOwner.getDisplayName();
    }

    public void setProcedureOutcome(ProcedureHistory pProcedureOutcome) {

        procedureHistory = pProcedureOutcome;
    }

    //possibly upgrade status to a more specific one as indicated by the column
    private void possiblyUseColumnValueAsStatus(Column column) {

        // Only the _exit column can change the status, and only the value in row 0 is used. A
        // value that matches no ExitStatus leaves the status unchanged. A non-numeric value throws
        // NumberFormatException.
        if (column.getName().equals("_exit")) {

            Object value = column.getValue(0);

            if (value != null) {

                int exitValue = Integer.parseInt(value.toString());

                for (ExitStatus standardExitStatus : ExitStatus.values()) {

                    if (standardExitStatus.getExitValue() == exitValue) {

                        getErrorInformation().setExitStatus(standardExitStatus);

                        return;
                    }
                }
            }
        }
    }

    /**
     * Initialize the procedure result by adding all the query output
     * column definitions.
     * @param pProcedureExpressionList
     * @param queryDataTypeList
     */
    synchronized void initialize(List<ColumnExpression> pProcedureExpressionList, List<ColumnDataType> queryDataTypeList) {

        assert pProcedureExpressionList != null : "pProcedureExpressionMap is a required parameter";
        assert queryDataTypeList != null : "queryDataTypeMap is a required parameter";

        procedureExpressionList = pProcedureExpressionList;

        for (ColumnDataType columnDataType : queryDataTypeList) {

            String columnName = columnDataType.getColumnName();

            // A timestamp of -1 marks the column as not yet stamped. evaluateExpressions sets the
            // finish time on it before evaluating.
            MutableColumnImpl queryOutputColumn = new MutableColumnImpl(columnName, columnDataType.getDataType(), -1L);

            queryColumnMap.put(columnName, queryOutputColumn);
            queryColumnList.add(queryOutputColumn);
        }

        // This overwrites any earlier setPersistent call with the owner's playback setting.
        persistent = queryOwner.isSavedToPlayback();
    }

    /**
     * Set the collection error in the procedure result structure.
     *
     * @param pErrorCode
     * @param pErrorText
     */
    public void setError(int pErrorCode, String[] pErrorText) {

        if (log.isDebug()) {
            log.debug(this + ".setError(" + pErrorCode + ", " + Arrays.toString(pErrorText) + ")");
        }

        // Any error code or text forces EXECUTION_FAILURE, whatever status was set before.
        getErrorInformation().setErrorCode(pErrorCode);
        getErrorInformation().setErrorText(pErrorText);

        getErrorInformation().setExitStatus(ExitStatus.EXECUTION_FAILURE);
    }

    /**
     * @return time in ms. since The Epoch when execution of the query finished.
     */
    public long getFinishTime() {

        return finishTime;
    }

    /**
     * @return time in ms. since The Epoch when execution of the query started.
     */
    public long getStartTime() {

        return startTime;
    }

    public boolean isCollectedWithinMiniumRefreshInterval() {

        return System.currentTimeMillis() <= timeWhenRefreshAllowed;
    }

    public long getTimeWhenRefreshAllowed() {

        return timeWhenRefreshAllowed;
    }

    /**
     * @return the error information structure.
     */
    public ErrorInformation getErrorInformation() {

        if (errorInformation == null) {
            errorInformation = new ErrorInformation();
        }

        return errorInformation;
    }

    /**
     * Set the collection error code in the procedure result structure.
     *
     * @param pErrorCode
     */
    public void setErrorCode(int pErrorCode) {

        if (log.isDebug()) {
            log.debug(this + ".setErrorCode(" + pErrorCode + ")");
        }

        getErrorInformation().setErrorCode(pErrorCode);

        getErrorInformation().setExitStatus(ExitStatus.EXECUTION_FAILURE);
    }

    /**
     * Set the collection error message in the procedure result
     * structure.
     *
     * @param pErrorText
     */
    public void setErrorText(String[] pErrorText) {

        if (log.isDebug()) {
            log.debug(this + ".setErrorText(" + Arrays.toString(pErrorText) + ")");
        }

        getErrorInformation().setErrorText(pErrorText);

        getErrorInformation().setExitStatus(ExitStatus.EXECUTION_FAILURE);
    }

    /**
     * Set the collection error message in the procedure result
     * structure.
     *
     * @param pErrorText
     */
    public void setErrorText(String pErrorText) {

        if (log.isDebug()) {
            log.debug(this + ".setErrorText(" + pErrorText + ")");
        }

        setErrorText(new String[]{pErrorText});
    }

    public void setExitStatus(ExitStatus pExitStatus) {

        if (log.isDebug()) {
            log.debug(this + ".setExitStatus(" + pExitStatus + ")");
        }

        getErrorInformation().setExitStatus(pExitStatus);
    }

    public void setPersistent(boolean persistent) {

        this.persistent = persistent;
    }

    /**
     * The exit status structure is a standard output column
     * representing the exit status of the query.
     *
     * @return the query exit status
     */
    public ExitStatus getExitStatus() {

        return getErrorInformation().getExitStatus();
    }

    /**
     * @return the collection error code.
     */
    public int getErrorCode() {

        if (errorInformation == null) {
            return 0;
        }

        return getErrorInformation().getErrorCode();
    }

    public String getErrorCodeAsString() {

        if (errorInformation == null) {
            return null;
        }

        return getErrorInformation().getErrorCodeAsString();
    }

    /**
     * @return the collection error message.
     */
    public String[] getErrorText() {

        if (errorInformation == null) {
            return Strings.EMPTY_STRING_ARRAY;
        }

        return getErrorInformation().getErrorText();
    }

    public Exception getException() {

        return exception;
    }

    public boolean isPersistent() {

        return persistent;
    }

    public boolean hasFailedLoudly() {

        return !doesStatusImplySuccess() && !silentFailure;
    }

    public boolean hasFailedSilently() {

        return !doesStatusImplySuccess() && silentFailure;

    }

    public boolean hasFailed() {

        return !doesStatusImplySuccess();
    }

    //a failed guard expression also counts as success
    //
    private boolean doesStatusImplySuccess() {

        return getExitStatus() == ExitStatus.EXECUTION_SUCCESS ||
                getExitStatus() == ExitStatus.GUARD_EXPRESSION_FAILED;
    }

    public String getErrorAsLocalizedString() {

        if (errorInformation == null) {
            return "";
        }

        return getErrorInformation().toLocalizedString(null, true);
    }

    /**
     * @param pArguments
     * @param failure
     * @param errorInformation
     * @param pExitStatus
     */
    public ProcedureResult fail(Map<String, Argument> pArguments, Failure failure, ErrorInformation errorInformation, ExitStatus pExitStatus) {

        assert pExitStatus != null : "pExitStatus is a required parameter";

        silentFailure = failure.isSilent();

        // The status is set after copyFrom, so pExitStatus replaces any status copied from
        // errorInformation.
        getErrorInformation().copyFrom(errorInformation);

        setExitStatus(pExitStatus);

        generateProcedureOutputColumns(pArguments, 0L);

        return this;
    }

    /**
     * Records a failure in this result and generates the output
     * columns. The error text is taken from the failure messages, or
     * from the exception if no messages are given.
     *
     * @param pArguments
     * @param failure
     * @param pExitStatus
     * @param exception
     * @param failureMessages
     */
    public ProcedureResult fail(Map<String, Argument> pArguments, Failure failure, ExitStatus pExitStatus, Exception exception, String... failureMessages) {

        assert pExitStatus != null : "pExitStatus is a required parameter";

        assert exception != null || (failureMessages != null && failureMessages.length > 0) : "Either a throwable or a message parameter must be passed";

        silentFailure = failure.isSilent();

        setExitStatus(pExitStatus);

        getErrorInformation().setErrorText(failureMessages);

        this.exception = exception;

        // Explicit messages take precedence over the exception. Without messages, the exception
        // message is used, or its toString() when the message is null.
        if (exception != null && (failureMessages == null || failureMessages.length == 0)) {
            if (exception.getMessage() == null) {
                getErrorInformation().setErrorText(exception.toString());
            } else {
                getErrorInformation().setErrorText(exception.getMessage());
            }
        }

        generateProcedureOutputColumns(pArguments, 0L);

        return this;
    }

    /**
     * Get a query data type output columns by name.
     *
     * @param pName column name.
     * @return the output column that matches.
     */
    public Column getQueryOutputColumn(String pName) {

        return queryColumnMap.get(pName);
    }

    public int getQueryOutputColumnCount() {

        return queryColumnMap.size();
    }

    public Collection<Column> getQueryOutputColumns() {

        return Collections.unmodifiableCollection(queryColumnMap.values());
    }

    private void emptyTransientFields() {

        queryColumnList.clear();
        queryColumnMap.clear();

        procedureExpressionList = Collections.emptyList();

        hasGeneratedOutputColumns = true;
    }

    /**
     * This method is called internally by the ProcedureResult
     * following the execution of a query to create the procedure result
     * output columns.
     *
     * @param arguments
     * @param pMinimumRefreshInterval
     */
    public synchronized void generateProcedureOutputColumns(Map<String, Argument> arguments, long pMinimumRefreshInterval) {

        // This runs only once per result. emptyTransientFields sets the flag, and a nested call
        // from fail() also sets it, so a second call does nothing.
        if (!hasGeneratedOutputColumns) {

            computeTimes(pMinimumRefreshInterval);

            putStandardColumns(arguments);
            putEmptyColumns();

            emptyTransientFields();

            hasGeneratedOutputColumns = true;
        }
    }

    //for shared code by 2 public methods
    //
    private void computeTimes(long pMinimumRefreshInterval) {

        long now = System.currentTimeMillis();

        // Both 0 and -1 count as an unset finish time. Any other value comes from an override and
        // is kept even if it is earlier than now.
        if (finishTime == 0 || finishTime == -1) {
            finishTime = now;
        }

        timeWhenClearAllowed = now + clearedAfter;
        // Execution time is measured up to now, not up to finishTime, so an override finish time
        // does not change it.
        executionTime = now - startTime;

        if (pMinimumRefreshInterval > 0) {

            // The refresh window counts from the start of execution and ends half a second early.
            // For example, start 10000 and an interval of 60000 give 69500.
            timeWhenRefreshAllowed = startTime + pMinimumRefreshInterval - 500;

            if (log.isDebug()) {
                log.debug(this + " timeWhenRefreshAllowed=" + new Date(timeWhenRefreshAllowed));
            }
        }

    }

    /**
     * This method is called internally by the ProcedureResult
     * following the execution of a query to create the procedure result
     * output columns.
     *
     * @param query
     * @param arguments
     * @param pMinimumRefreshInterval
     * @param failure
     */
    public synchronized void generateProcedureOutputColumns(Query query, Map<String, Argument> arguments, long pMinimumRefreshInterval, Failure failure) {

        assert query != null : "query cannot be null";
        assert queryOwner != null : "queryOwner cannot be null";

        if (log.isDebug()) {
            log.debug(this + ".processResults()");
        }

        if (hasGeneratedOutputColumns) {
            return;
        }

        // Standard columns are put before expressions are evaluated. putStandardColumn also writes
        // to queryColumnMap, and getColumn reads that map until generation finishes, so
        // expressions can see _exit and _arguments.
        computeTimes(pMinimumRefreshInterval);

        putStandardColumns(arguments);

        if (getExitStatus() == ExitStatus.EXECUTION_SUCCESS) {

            // If evaluation fails, fail() re-enters generateProcedureOutputColumns(Map, long) on
            // the same thread. The monitor is reentrant, and the flag is still false at that
            // point, so the failure columns are generated there first.
            evaluateExpressions(query, arguments, failure);

            if (getExitStatus() != ExitStatus.EXECUTION_SUCCESS) {
                //expression attributes failed...
                putStandardColumns(arguments);//record failure in standard columns
                // Overwrites any expression outputs already stored with empty columns of the
                // configured types, so a failed result carries no partial expression data.
                putEmptyColumns();
            }
        } else {
            putEmptyColumns();
        }

        if (log.isDebug()) {

            if (hasFailedLoudly()) {
                log.debug(this + ".generateProcedureOutputColumns() failed " + getErrorAsLocalizedString(), exception);
            }

            final StringBuilder columnTextBuilder = new StringBuilder(2000);
            columnTextBuilder.append("\nProcedure ")
                    .append(queryOwner.getMonitoredEntityName())
                    .append(":")
                    .append(queryOwner.getProcedureName())
                    .append("\n");

            for (Column column : procedureColumnMap.values()) {

                columnTextBuilder.append(" Column = ")
                        .append(column)
                        .append("\n");
            }

            log.debug(columnTextBuilder);
        }

        // Drops the query columns and the expression list once the output is built. From here on
        // getColumn reads only procedureColumnMap.
        emptyTransientFields();
    }

    void putStandardColumns(Map<String, Argument> arguments) {

        putStandardColumn(new LongColumnImpl("_exit", finishTime, getExitStatus().getExitValue()));
        putStandardColumn(new LongColumnImpl("_executetime", finishTime, (int) executionTime));

        // On success, _errorcode and _errortext are put without values. Without any error
        // information, a failure is reported with code 100 and "Unknown error".
        if (getExitStatus() == ExitStatus.EXECUTION_SUCCESS) {

            putStandardColumn(new LongColumnImpl("_errorcode", finishTime));
            putStandardColumn(new I18NCompressedColumnImpl("_errortext", finishTime));
        } else if (errorInformation == null) {

            putStandardColumn(new LongColumnImpl("_errorcode", finishTime, 100L));
            putStandardColumn(new StringColumnImpl("_errortext", finishTime, "Unknown error"));
        } else {

            putStandardColumn(new LongColumnImpl("_errorcode", finishTime, errorInformation, 5));
            putStandardColumn(new I18NCompressedColumnImpl("_errortext", finishTime, errorInformation, 5));
        }

        if ((arguments != null) && !arguments.isEmpty()) {

            putArgumentsColumn(arguments);
        }
    }

    void putArgumentsColumn(Map<String, Argument> arguments) {
        if (arguments != null) {
            // "_OverrideFinishTime" is never shown in the _arguments column. If it is the only
            // argument, no _arguments column is added at all.
            if (arguments.containsKey("_OverrideFinishTime")) {
                //the "_OverrideFinishTime" argument is hidden from the arguments column
                if (arguments.size() > 1) {
                    // The copy is case-insensitive, so removing the key also removes any other
                    // casing of it.
                    Map<String, Argument> argumentsCopy = new CaseInsensitiveHashMap<>(arguments);
                    argumentsCopy.remove("_OverrideFinishTime");
                    putStandardColumn(new PropertiesColumnImpl("_arguments", finishTime, argumentsCopy.values()));
                }
            } else {
                this.putStandardColumn(new PropertiesColumnImpl("_arguments", finishTime, arguments.values()));
            }
        }
    }

    /**
     * This method is called internally by the ProcedureResult to add
     * "standard" columns to its set of output columns, i.e. the exit
     * status of the procedure and other columns that are common to all
     * procedure results.
     *
     * @param column
     */
    protected synchronized void putStandardColumn(Column column) {

        procedureColumnMap.put(column.getName(), column);
        queryColumnMap.put(column.getName(), column);
    }

    /**
     * Package-private variant of putStandardColumn.
     *
     * @param column
     */
    synchronized void putColumn(Column column) {

        procedureColumnMap.put(column.getName(), column);
        queryColumnMap.put(column.getName(), column);
    }

    private static Map<String, String> toMapOfStringString(Map<String, Argument> arguments) {

        if (arguments.size() == 0) {
            return Collections.emptyMap();
        } else {
            Map<String, String> convertedMap = new HashMap<>(arguments.size());
            for (Map.Entry<String, Argument> entry : arguments.entrySet()) {
                convertedMap.put(entry.getKey(), entry.getValue().getValue());
            }
            return convertedMap;
        }
    }

    private synchronized void evaluateExpressions(Query query, Map<String, Argument> arguments, Failure failure) {

        assert query != null : "query cannot be null";
        assert queryOwner != null : "queryOwner cannot be null";

        if (log.isDebug()) {
            log.debug(this + ".evaluateExpressions()");
        }

        try {
            ExpressionGroup expressionGroup = query.getExpressionGroup();

            //create the ExpressionGroup once and keep it in the Query
            if (expressionGroup == null) {

                if (log.isDebug()) {
                    log.debug(this + ".evaluateExpressions() - create ExpressionGroup");
                }

                expressionGroup = new JythonExpressionGroup(queryOwner.getMonitoredEntityName(), queryOwner.getPackageName());
                expressionGroup.setName(queryOwner.getProcedureName().intern());
                expressionGroup.setPushBackResults(true);

                // first determine the expressions
                for (ColumnExpression expressionEntry : procedureExpressionList) {

                    String expressionText = expressionEntry.getExpression();

                    // An expression that is null or empty adds no entry, so that column is filled
                    // only from query data or by putEmptyColumns.
                    if (expressionText == null || expressionText.length() <= 0) {//nothing to do
                    } else {
                        if (log.isTrace()) {
                            log.trace(this + " add expression " + expressionEntry.getColumnName() + " = " + expressionText);
                        }

                        expressionGroup.addExpression(expressionEntry.getColumnName(), expressionText);
                    }
                }
                query.setExpressionGroup(expressionGroup);
            }

            if (expressionGroup.getExpressions().isEmpty()) {
                if (log.isDebug()) {
                    log.debug(this + ".evaluateExpressions() - no expressions to evaluate");
                }
            } else {//expressions to evaluate

                //call evaluate on the expression group with the current columns.
                //Note: a result is not necessarily generated from this expression
                //evaluation.
                for (Column column : queryColumnList) {
                    //mutable query columns get the finish time as their timestamp
                    if (column.isMutable()) {
                        column.setTimeStamp(finishTime);
                    }
                }

                expressionGroup.setArguments(new CombiningMap(queryOwner, ProcedureResult.toMapOfStringString(arguments)));

                // The group reads inputs through this ColumnAccessor. Because output columns are
                // not yet generated, getColumn serves them from queryColumnMap.
                expressionGroup.evaluate(this);

                Iterator<Map.Entry<String, Column>> expressionResultsIterator = expressionGroup.getResults();

                while (expressionResultsIterator.hasNext()) {
                    Map.Entry<String, Column> entry = expressionResultsIterator.next();
                    String name = entry.getKey();
                    Column expressionColumn = entry.getValue();

                    ProcedureColumn procedureColumn = queryOwner.getProcedureColumn(name);

                    // An expression result that has no matching procedure column aborts the whole
                    // evaluation. The generic catch below then turns it into EXPRESSION_ERROR.
                    if (procedureColumn == null) {
                        throw new ADKException(this + " - no column named '" + name + "' in which to store expression output");
                    }

                    Column originalColumn = expressionColumn;
                    // Each result is coerced to the data type declared on the procedure column and
                    // stamped with the finish time.
                    expressionColumn = FixedColumnFactory.createFixedColumn(expressionColumn, procedureColumn.getDataType(), name, finishTime);

                    if (log.isTrace()) {
                        log.trace("Coerced column from " + originalColumn.getName() + " " + originalColumn.getDataType() + " to " + expressionColumn.getName() + " " + expressionColumn.getDataType());
                    }

                    expressionColumn.setNormalised(procedureColumn.isNormalised());

                    procedureColumnMap.put(expressionColumn.getName(), expressionColumn);

                    if (log.isTrace()) {
                        log.trace(this + " store expression output " + expressionColumn);
                    }

                    if (Launcher.isDeveloperMode() && query.getQueryOwner().getKeyColumnName() == null && expressionColumn.size() > 1) {
                        Identifier identifer = query.getQueryOwner().getTableIdentifier();
                        // keyWarnings is static and keyed by table, so at most one warning per
                        // table is logged for the life of the class. A multi-valued warning here
                        // also stops the duplicate-key check below for that table.
                        if (keyWarnings.putIfAbsent(identifer, true) == null) {
                            log.warn(query.getQueryOwner().getTableIdentifier() + " has multi-valued column (" + originalColumn.getName() + ") but no key column");
                        }
                    }
                }
            }

            if (Launcher.isDeveloperMode()) {// the duplicate key check is only done in developer mode
                if (query.getQueryOwner().getKeyColumnName() != null && query.getQueryOwner().getKeyColumnName().length() > 0) {
                    Identifier identifer = query.getQueryOwner().getTableIdentifier();
                    if (!keyWarnings.containsKey(identifer)) {
                        Column keyColumn = procedureColumnMap.get(query.getQueryOwner().getKeyColumnName());
                        if (keyColumn == null) {
                            keyColumn = queryColumnMap.get(query.getQueryOwner().getKeyColumnName());
                        }
                        if (keyColumn != null && keyColumn.size() > 1) {
                            Set<String> valueSet = new HashSet<>();
                            // Values are compared by toString(), and null values are skipped. The
                            // loop stops at the first duplicate found, so only one duplicate value
                            // is reported.
                            for (int row = 0; row < keyColumn.size(); ++row) {
                                Object value = keyColumn.getValue(row);
                                if (value != null) {
                                    String valueString = value.toString();
                                    if (!valueSet.add(valueString)) {
                                        if (keyWarnings.putIfAbsent(identifer, true) == null) {
                                            log.warn(query.getQueryOwner().getTableIdentifier() + " has key column that contains duplicate values (" + valueString + ")");
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (ExpressionException expressionException) {
            // The failure text is a message pattern whose {0} is filled with the localized
            // expression text. Because a message is given, the exception's own message is not used
            // as the error text.
            fail(arguments, failure, ExitStatus.EXPRESSION_ERROR, expressionException, "Failed to evaluate expression: {0}", I18n.toLocalizedString(null, expressionException.getExpressionText()));
            ExpressionUtils.logExpressionException(log, "Error in expression for Procedure " + queryOwner, expressionException);
        } catch (Exception exception) {
            fail(arguments, failure, ExitStatus.EXPRESSION_ERROR, exception);
            log.error(this, exception);
        }
    }

    /**
     * In the event of an exception occurring it is convenient to
     * populate the procedure result with "empty" output columns of the
     * correct type.
     */
    synchronized void putEmptyColumns() {

        assert queryOwner != null : "queryOwner must set";

        for (ProcedureColumn procedureColumn : queryOwner.getProcedureColumns()) {
            final Column column = FixedColumnFactory.createFixedColumn(procedureColumn.getDataType(), procedureColumn.getName(), finishTime, EMPTY_OBJECT_ARRAY);
            procedureColumnMap.put(column.getName(), column);
        }
    }

    /**
     * @param pIndex
     * @return the query output column for the zero relative index.
     */
    public Column getQueryOutputColumn(int pIndex) {

        Column column = null;

        // An out-of-range index returns null instead of throwing.
        if (pIndex >= 0 && pIndex < queryColumnList.size()) {

            column = queryColumnList.get(pIndex);
        }

        if (log.isDebug()) {
            log.debug(this + ".getQueryOutputColumn(" + pIndex + ") = " + column);
        }

        return column;
    }

    @Override
    public String toString() {

        return description;
    }

    private String createDescription() {

        final StringBuilder stringBuilder = new StringBuilder(200);
        stringBuilder.append("ProcedureResult(");

        if (queryOwner == null) {
            stringBuilder.append("???");
        } else {
            stringBuilder.append(queryOwner.getDefinitionPath());
        }

        stringBuilder.append(" @ ");
        stringBuilder.append(TimeUtils.toDeveloperDateTimeString(startTime));

        if (isClearedFromMemory()) {
            stringBuilder.append(" ! cleared !");
        }

        stringBuilder.append(")");

        return stringBuilder.toString();
    }

    /**
     * Clears any failure and marks the result as successful.
     */
    public void ignoreFailure() {

        this.silentFailure = false;

        // Resets code and text as well as status, so getErrorCode returns 0 afterwards.
        getErrorInformation().setExitStatus(ExitStatus.EXECUTION_SUCCESS);
        getErrorInformation().setErrorCode(0);
        getErrorInformation().setErrorText((String[]) null);
    }

    public synchronized Column getProcedureOutputColumn(String name) {

        reloadDataIfRequired();

        return procedureColumnMap.get(name);
    }

    /**
     * @return the standard column plus the expression results.
     */
    public synchronized Collection<Column> getOutputColumns() {

        reloadDataIfRequired();

        return new ArrayList<>(procedureColumnMap.values());
    }

    /**
     * Return columns that should be persisted to short term history.
     *
     * @return the list of columns to save to disk.
     */
    public synchronized Collection<Column> getPersistentOutputColumns() {

        reloadDataIfRequired();

        List<Column> persistentColumnList = new ArrayList<>(procedureColumnMap.size());

        // Standard columns come first, in the order of Column.STANDARD_COLUMNS, followed by
        // columns whose definitions are marked for short-term history.
        for (String standardColumnName : Column.STANDARD_COLUMNS) {

            Column column = getProcedureOutputColumn(standardColumnName);

            if (column != null) {

                persistentColumnList.add(column);
            }
        }

        for (ProcedureColumn colDefn : getProcedureColumnDefinitions()) {

            if (colDefn.isPersistedToShortTermHistory()) {

                Column column = getProcedureOutputColumn(colDefn.getName());

                if (column != null) {

                    persistentColumnList.add(column);
                }
            }
        }

        return persistentColumnList;
    }

    public Collection<ProcedureColumn> getProcedureColumnDefinitions() {

        return Collections.unmodifiableCollection(queryOwner.getProcedureColumns());
    }

    /**
     * Looks up a column of this procedure only; a name qualified with
     * another procedure's name yields null.
     */
    @Override
    public synchronized Column getColumn(String pName) {

        if (pName == null) {
            return null;
        }

        Column column = null;
        String columnName = pName;

        // Only the first dot splits the name. For example, "Proc.a.b" looks up column "a.b" in
        // procedure "Proc", and a procedure name that does not match returns null rather than
        // falling back.
        int dotIndex = pName.indexOf(".");

        if (dotIndex >= 0) {

            columnName = pName.substring(dotIndex + 1);

            String procedureName = pName.substring(0, dotIndex);

            if (!procedureName.equalsIgnoreCase(queryOwner.getProcedureName())) {
                return null;
            }
        }

        // Before output is generated, lookups go to the query columns used during expression
        // evaluation. After that they go to the procedure output columns.
        if (hasGeneratedOutputColumns) {

            reloadDataIfRequired();

            column = procedureColumnMap.get(columnName);
        } else {
            column = queryColumnMap.get(columnName);
        }

        if (log.isDebug()) {
            log.debug(this + ".QueryColumnAccessor.getColumn(" + pName + ") = " + column);
        }

        return column;
    }

    private synchronized Map<? extends String, ? extends Column> getProcedureOutputColumns() {

        reloadDataIfRequired();

        return new CaseInsensitiveHashMap<>(procedureColumnMap);
    }

    private void reloadDataIfRequired() {

        if (log.isDebug()) {
            log.debug(this + ".reloadDataIfRequired()");
        }

        // A reload happens only when both this result and its history are marked as cleared. A
        // null history means nothing is reloaded.
        if (clearedFromMemory) {

            if (procedureHistory != null && procedureHistory.isClearedFromMemory()) {

                procedureHistory.readColumnsFromDisk();
            }
        }
    }

    @Override
    public String getKeyColumnName() {

        assert queryOwner != null : "queryOwner cannot be null";

        return queryOwner.getQualifiedKeyColumnName();
    }

    public Object getAttachObject() {

        return attachObject;
    }

    public void setAttachObject(Object attachObject) {

        this.attachObject = attachObject;
    }

    @Override
    public Identifier getTableIdentifier() {

        assert queryOwner != null : "queryOwner cannot be null";

        return queryOwner.getTableIdentifier();
    }

    public synchronized void setColumn(Column column) {

        if (column != null) {

            // Unlike putColumn, this writes only the output map, so the column is not visible to
            // getColumn before output is generated.
            procedureColumnMap.put(column.getName(), column);
        }
    }

    public void setSilentFailure(boolean pSilentFailure) {

        silentFailure = pSilentFailure;
    }

    public synchronized void populateFromDataSet(DataRow dataSet) {

        procedureColumnMap.clear();

        for (Column column : dataSet.getColumns()) {

            procedureColumnMap.put(column.getName(), column);

            // The finish time ends up as the timestamp of the last column in the data set. The map
            // is cleared first, so columns that are not in the data set are dropped.
            finishTime = column.getTimeStamp();

            possiblyUseColumnValueAsStatus(column);
        }
    }

    /**
     * Get the key column name unqualified with the procedure name.
     * The column is taken from the QueryOwner configuration dependent
     * on the query configuration defined in the config file.
     *
     * @return
     */
    public String getUnqualifiedKeyColumnName() {

        String keyColumnName = queryOwner.getKeyColumnName();

        assert keyColumnName == null || keyColumnName.indexOf('.') < 0 : "key column name cannot contain a .";

        return keyColumnName;
    }

    /**
     * Convert all the output columns marked persistent to facts.
     *
     * @return
     */
    public synchronized Collection<Fact> toFacts() {

        List<Fact> facts = new ArrayList<>();
        Identifier tableID = queryOwner.getTableIdentifier();
        int textLimit = queryOwner.getSSRTextLimit();
        Column keyColumn = null;
        DataType keyDataType = null;
        String keyColumnName = getUnqualifiedKeyColumnName();

        if (keyColumnName != null) {

            keyColumnName = keyColumnName.toLowerCase();
            keyColumn = getProcedureOutputColumn(keyColumnName);

            if (keyColumn != null) {

                keyDataType = keyColumn.getDataType();
            }
        }

        for (ProcedureColumn colDefn : getProcedureColumnDefinitions()) {

            if (colDefn.isPersistedToLongTermHistory()) {

                Column column = getProcedureOutputColumn(colDefn.getName());

                if (column != null) {

                    String columnName = column.getName();
                    DataType columnDataType = column.getDataType();

                    for (int i = 0; i < column.size(); ++i) {

                        // The key value for a fact is taken from the same row index as the column
                        // value. When there is no key column, the key value is null while the
                        // lowercased key name is still passed on.
                        Fact fact = new Fact(tableID, columnName, columnDataType, column.getValue(i), finishTime, keyColumnName, keyDataType, keyColumn != null ? keyColumn.getValue(i) : null, textLimit, colDefn.isWideStringInSSR());
                        facts.add(fact);
                    }
                }
            }
        }

        return facts;
    }

    public synchronized boolean isClearedFromMemory() {

        return clearedFromMemory;
    }

    public synchronized void clearColumn(String columnName) {

        // Removing any single column marks the whole result as cleared, so later reads try a
        // reload through procedureHistory.
        clearedFromMemory = true;

        procedureColumnMap.remove(columnName);
    }

    public boolean isTimeToClear() {
        return (System.currentTimeMillis() >= timeWhenClearAllowed);
    }

    public synchronized void setClearedFromMemory(boolean isCleared) {

        this.clearedFromMemory = isCleared;

        // Un-clearing a result restarts its clear timer from now, using the current clearedAfter.
        if (!isCleared) {
            timeWhenClearAllowed = System.currentTimeMillis() + clearedAfter;
        }
    }

    /**
     * @return number of rows the output columns (excluding standard columns)
     */
    public int getRowCount() {

        // Standard columns are ignored. The count is the longest remaining column, and 0 if there
        // are none.
        int rowCount = 0;

        for (Column column : procedureColumnMap.values()) {

            if (!AbstractColumn.isStandardColumn(column.getName())) {

                int size = column.size();

                if (size > rowCount) {

                    rowCount = size;
                }
            }
        }
        return rowCount;
    }

    /**
     * This affects results created afterwards and any later computeTimes or
     * setClearedFromMemory(false) call. Clear deadlines already computed keep their old value.
     */
    public static void setClearedAfter(long value) {
        clearedAfter = value;
    }

    /**
     * Test hook to allow private and protected methods to be accessed.
     */
    public ProcedureResultTestAccessor getTestAccessor() {

        return new ProcedureResultTestAccessor();
    }

    public class ProcedureResultTestAccessor {

        public QueryOwner getQueryOwner() {

            return queryOwner;
        }

        public void initialize(List<ColumnExpression> pProcedureExpressionList, List<ColumnDataType> queryDataTypeList) {

            ProcedureResult.this.initialize(pProcedureExpressionList, queryDataTypeList);
        }

        public void putStandardColumns(Map<String, Argument> arguments) {

            ProcedureResult.this.putStandardColumns(arguments);
        }

        public void putColumns(Column... columns) {

            for (Column column : columns) {

                // This writes to both maps without taking the result's monitor.
                procedureColumnMap.put(column.getName(), column);
                queryColumnMap.put(column.getName(), column);
            }
        }

        public Column getColumn(String columnName) {

            return procedureColumnMap.get(columnName);
        }

        public boolean hasGeneratedOutputColumns() {

            return hasGeneratedOutputColumns;
        }
    }
}
