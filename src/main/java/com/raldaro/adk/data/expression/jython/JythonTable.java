/*
 * Exposes one data table to Jython scripts as a Python object: reading an attribute yields a
 * JythonColumn, which is created on first use, cached under a case-insensitive name and also
 * stored in the dictionary's local variables under its identifier string. Script method calls
 * arrive through the invoke overloads. execute runs a procedure or callable query through the
 * Agent and wraps the output columns in a new table. getorexecute reuses stored column history
 * while the _exit column is recent enough, and otherwise falls back to execute. append and
 * attribute assignment change columns only while the table is writable. Parsing mode cuts execute,
 * getorexecute, dataExists and __len__ short so scripts can be checked without data.
 */
package com.raldaro.adk.data.expression.jython;

import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.ColumnAccessor;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.column.MutableColumnImpl;
import com.raldaro.adk.data.column.MutableIdentifier;
import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;
import com.raldaro.adk.util.collection.SortedLinkedList;
import com.raldaro.adk.util.log.Log;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import org.python.core.Py;
import org.python.core.PyClass;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyJavaClass;
import org.python.core.PyObject;
import org.python.core.PyString;

public class JythonTable extends PyObject
{
    static final String METHOD_EXECUTE = "execute";

    static final String METHOD_GET_OR_EXECUTE = "getorexecute";

    /**
     * Message of the RuntimeError raised when the dictionary's interruptible reports cancellation;
     * execute and getorexecute check this before doing any work.
     */
    public static final String SCRIPT_EXECUTION_INTERRUPTED = "Script execution was interrupted";

    /**
     * Copied from the dictionary's __properties__ into every execute call. Each name is looked up
     * as written, then in lower case. These entries overwrite any value the script passed under
     * the same name.
     */
    public static final String[] PROPERTIES_PASSED_TO_DEPENDENTS = { "_reExecutionAllowed",
            "_OverrideFinishTime", "_useAuxiliaryConnection", "SSR_ARG",
            "HEALTH_CHECK_ARG", "MOBILE_MONITORING_ARG" };

    private static final Log log = new Log(JythonTable.class.getName());

    /**
     * Shared by all instances and filled lazily by getPyClass.
     */
    private static AtomicReference<PyClass> __my_class__ = new AtomicReference<PyClass>();

    private Identifier tableIdentifier = null;
    /**
     * Case-insensitive, so table.CPU and table.cpu resolve to the same JythonColumn. Filled by
     * createColumn and putColumn, and directly for the result tables built in invoke.
     */
    private Map<String, JythonColumn> columns = null;
    private JythonDictionary dictionary = null;
    /**
     * May be null; createColumn checks it before using it as a value source.
     */
    private ColumnAccessor columnAccessor;
    /**
     * Gates __setattr__ and append. It also stops createColumn from loading default values into
     * new columns, so a writable table's columns start empty.
     */
    private boolean writable = false;

    /**
     * Comparable pair of PyObjects.  Only uses the comparison of the first PyObject as the comparison or equals.
     */
    private static class PyObjectPair implements Comparable<PyObjectPair>
    {
        /**
         * Static, so one comparator serves every pair.
         */
        private static final PyObjectComparator pyObjectComparator = new PyObjectComparator();

        private PyObject key;
        private PyObject value;

        public PyObjectPair(PyObject key, PyObject value)
        {
            this.key = key;
            this.value = value;
        }

        public PyObject getKey()
        {
            return key;
        }

        public PyObject getValue()
        {
            return value;
        }

        public int compareTo(PyObjectPair o)
        {
            return pyObjectComparator.compare(getKey(), o.getKey());
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((key == null) ? 0 : key.hashCode());
            result = prime * result + ((value == null) ? 0 : value.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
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
            PyObjectPair other = (PyObjectPair) obj;
            return compareTo(other) == 0;
        }

        @Override
        public String toString()
        {
            return getClass().getSimpleName() + "[" + key + "=" + value + "]";
        }
    }

    /**
     * Starts with no columns and not writable; columns appear later through __findattr__, refresh
     * or putColumn.
     */
    public JythonTable(JythonDictionary dictionary, ColumnAccessor accessor, Identifier tableIdentifier)
    {
        this.tableIdentifier = tableIdentifier;
        this.dictionary = dictionary;
        this.columnAccessor = accessor;
        this.columns = new CaseInsensitiveHashMap<JythonColumn>(64);
    }

    public JythonDictionary getDictionary()
    {
        return dictionary;
    }

    public Identifier getIdentifier()
    {
        return tableIdentifier;
    }

    public ColumnAccessor getColumnAccessor()
    {
        return columnAccessor;
    }

    public boolean isWritable()
    {
        return writable;
    }

    public void setWritable(boolean b)
    {
        writable = b;
    }

    /**
     * Asks the DataService for the table's column names and creates each one not already cached,
     * with a forced load. Cached columns are left untouched, and a null name list leaves the table
     * unchanged.
     */
    public void refresh()
    {
        DataService ds = ExpressionFactory.getInstance().getDataService();
        List<String> columnNames = ds.getTableColumnNames(tableIdentifier);

        if (columnNames == null)
        {
            return;
        }

        for (String colName : columnNames)
        {
            // Checked only when assertions are enabled; otherwise a null name reaches
            // createColumn.
            assert colName != null : "Null column name for " + tableIdentifier;

            if (columns.get(colName) == null)
            {
                createColumn(colName, true);
            }
        }
    }

    @Override
    public String toString()
    {
        // Copying into a case-insensitive TreeMap makes the output list columns by name, whatever
        // order the hash map holds them in.
        SortedMap<String, JythonColumn> sortedColumns = new TreeMap<String, JythonColumn>(String.CASE_INSENSITIVE_ORDER);
        sortedColumns.putAll(columns);

        StringBuilder stringBuilder = new StringBuilder("JythonTable[");
        stringBuilder.append(tableIdentifier);
        stringBuilder.append(", \n\t");

        for (JythonColumn jythonColumn : sortedColumns.values())
        {
            stringBuilder.append(jythonColumn.toString());
            stringBuilder.append(",\n\t");
        }

        stringBuilder.append("]");

        return stringBuilder.toString();
    }

    /**
     * Any name yields a column: an unknown name becomes a new column through createColumn without
     * a forced load. This is how a script's table.name reads a column.
     */
    @Override
    public PyObject __findattr__(String name)
    {
        JythonColumn jc = columns.get(name);

        if (jc == null)
        {
            jc = createColumn(name, false);
        }

        return jc;
    }

    /**
     * Each column's local-variable entry is removed before the map is emptied, so the dictionary
     * stops holding these columns. Later attribute reads recreate them.
     */
    public void clear()
    {
        for (JythonColumn jc : columns.values())
        {
            // Must use the same key createColumn stored, which is the column identifier's
            // toString.
            dictionary.getLocalVariables().remove(jc.getIdentifier().toString());
            jc.clear();
        }

        columns.clear();
    }

    public Iterator<String> getColumnNames()
    {
        return columns.keySet().iterator();
    }

    public JythonColumn getColumnValue(String name)
    {
        return columns.get(name);
    }

    public int getColumnCount()
    {
        return columns.size();
    }

    /**
     * Unlike createColumn, this does not register the column in local variables or call setTable.
     */
    void putColumn(String name, JythonColumn jc)
    {
        columns.put(name, jc);
    }

    /**
     * Parsing mode reports data as present so that checks on it pass without querying the
     * DataService.
     */
    public boolean dataExists()
    {
        if (dictionary.getParsingMode())
        {
            return true;
        }

        DataService dataSvc = ExpressionFactory.getInstance().getDataService();

        return dataSvc.tableDataExists(tableIdentifier);
    }

    /**
     * On a table that is not writable, assignment is silently ignored. Otherwise the value becomes
     * a column stamped with the current time and replaces the column's contents, creating the
     * column first if needed.
     */
    @Override
    public void __setattr__(String name, PyObject value)
    {
        if (writable)
        {
            JythonColumn jc = (JythonColumn) __findattr__(name);

            if (jc == null)
            {
                return;
            }

            jc.refresh(JythonUtils.toColumn(name, value, System.currentTimeMillis()));
        }
    }

    @Override
    public void __delattr__(String name)
    {
        // Cannot delete table attributes (i.e. columns)
    }

    /**
     * The row count is the length of the longest column: columns of lengths 3 and 5 give 5. It is
     * 0 in parsing mode or when no column exists.
     */
    @Override
    public int __len__()
    {
        if (dictionary.getParsingMode())
        {
            return 0;
        }

        int rc = 0;

        for (Iterator<JythonColumn> it = columns.values().iterator(); it.hasNext();)
        {
            rc = Math.max(rc, it.next().__len__());
        }

        return rc;
    }

    /**
     * Zero-argument method calls. execute is forwarded with a null argument, so the procedure gets
     * only property-derived arguments. The other names read underscore-prefixed columns through
     * __findattr__, which creates them if they are absent.
     */
    @Override
    public PyObject invoke(String name)
    {
        if (log.isDebug())
        {
            log.debug(tableIdentifier + ".invoke1(" + name + ")");
        }

        if (name.equalsIgnoreCase(METHOD_EXECUTE))
        {
            return invoke(name, (PyObject) null);
        }
        else if ("errorcode".equalsIgnoreCase(name))
        {
            return new JythonNumber(JythonUtils.getDoubleValue(__findattr__("_errorcode")));
        }
        else if ("errortext".equalsIgnoreCase(name))
        {
            PyObject po = __findattr__("_errortext");
            if (po == null)
            {
                return null;
            }
            else if (po instanceof JythonColumn)
            {
                // po is always a JythonColumn here, because __findattr__ never returns any other
                // type.
                return JythonFunctions.localize(null, (JythonColumn) po);
            }
            else if (po instanceof PyString)
            {
                return JythonFunctions.localize(null, (PyString) po);
            }
            return null;
        }
        else if ("exit".equalsIgnoreCase(name))
        {
            return new JythonNumber(JythonUtils.getDoubleValue(__findattr__("_exit")));
        }
        else if ("executetime".equalsIgnoreCase(name))
        {
            return new JythonNumber(JythonUtils.getDoubleValue(__findattr__("_executetime")));
        }
        else if ("rowcount".equalsIgnoreCase(name))
        {
            return new JythonNumber(__len__());
        }
        else if ("TimeStamp".equalsIgnoreCase(name))
        {
            // The cast holds because __findattr__ only returns JythonColumns. TimeStamp is the
            // _exit column's timestamp wrapped as a PyDate.
            JythonColumn exit = (JythonColumn) __findattr__("_exit");
            return exit != null ? new PyDate(exit.getTimestamp()) : null;
        }

        // Names not handled here fall back to PyObject's normal method lookup.
        return super.invoke(name);
    }

    @Override
    public PyObject invoke(String name, PyObject arg1)
    {
        if (log.isDebug())
        {
            log.debug(tableIdentifier + ".invoke(" + name + ", " + arg1 + ")");
        }

        // One-argument execute runs the table's procedure; arg1 may be a Python dict of procedure
        // arguments.
        if (name.equalsIgnoreCase(METHOD_EXECUTE))
        {
            if (dictionary.getParsingMode())
            {
                // Parsing mode returns an empty table, so attribute access on the result still
                // works without running anything.
                return new JythonTable(dictionary, columnAccessor, tableIdentifier);
            }

            if (isInterrupted())
            {
                throw Py.RuntimeError(SCRIPT_EXECUTION_INTERRUPTED);
            }

            Agent agent = ExpressionFactory.getInstance().getAgent();

            if (agent == null)
            {
                log.error(this + " - no agent set in ExpressionFactory");
                // A missing agent is logged and yields NULL rather than a Python error.
                return JythonUtils.NULL;
            }

            Map<String, String> procedureArguments = new CaseInsensitiveHashMap<String>();

            // An argument that is not a PyDictionary is ignored rather than rejected.
            if (arg1 instanceof PyDictionary)
            {
                JythonUtils.readMap((PyDictionary) arg1, procedureArguments);
            }
            
            PyObject properties = dictionary.__finditem__("__properties__");
            if (properties instanceof PyProperties)
            {
                for (String propName : PROPERTIES_PASSED_TO_DEPENDENTS)
                {
                    Object value = ((PyProperties) properties).getProperties().get(propName);
                    if (value == null)
                    {
                        value = ((PyProperties) properties).getProperties().get(propName.toLowerCase());
                    }
                    if (value == null)
                    {
                        // A missing property is recorded with a null value, which clears any value
                        // the script supplied. Procedure-type arguments are skipped instead.
                        if (!Arguments.isProcedureTypeArg(propName)) 
                        {
                            procedureArguments.put(propName, null);
                        }
                    }
                    else
                    {
                        procedureArguments.put(propName, value.toString());
                    }
                }
            }
            
            try
            {
                // An absent "persistent" argument passes null. Otherwise Boolean.valueOf applies,
                // so only a case-insensitive "true" gives TRUE.
                Object persistentObject = procedureArguments.get("persistent");

                Boolean persistResult = (persistentObject == null) ? null : Boolean.valueOf(persistentObject.toString());
                
                ProcedureResult procedureResult = null;

                // An absent override falls back to 0.
                long overridingFinishTime = NumberUtils.parseLong(procedureArguments.get("_OverrideFinishTime"), 0);

                // An absent flag is treated as "false".
                String reExecutionProperty = procedureArguments.get("_reExecutionAllowed");
                if (reExecutionProperty == null)
                {
                    reExecutionProperty = String.valueOf(false);
                }

                RateReExecution rateReExecution = RateReExecution.toRateReExecution(Boolean
                        .parseBoolean(reExecutionProperty));

                // A queryName argument switches to executeCallableQuery. That path gets neither
                // the default monitored entity, the persist flag nor the silent-failure mode.
                Object queryNameObject = procedureArguments.get("queryName");
                if (queryNameObject == null)
                {
                    if (log.isTrace())
                    {
                        log.trace("JythonTable.invoke " + tableIdentifier);
                    }

                    procedureResult = agent.executeProcedure(dictionary.getDefaultMonitoredEntityName(),
                            tableIdentifier.getMonitoredEntityName(), tableIdentifier.getPackageName(), tableIdentifier
                                    .getTableName(), Arguments.createArgumentsWithAll(procedureArguments),
                            overridingFinishTime, persistResult, Failure.IS_SILENT, rateReExecution);
                }
                else
                {
                    String callableQueryName = queryNameObject.toString();

                    if (log.isTrace())
                    {
                        log.trace("JythonTable.invoke " + tableIdentifier + "->" + callableQueryName);
                    }

                    procedureResult = agent.executeCallableQuery(tableIdentifier.getMonitoredEntityName(),
                            tableIdentifier.getPackageName(), tableIdentifier.getTableName(), callableQueryName,
                            Arguments.createArgumentsWithAll(procedureArguments), overridingFinishTime, rateReExecution);
                }
                
                // Output goes into a new table, so this table's cached columns stay as they were.
                // These result columns are not added to the dictionary's local variables.
                JythonTable jythonResultTable = new JythonTable(dictionary, columnAccessor, tableIdentifier);

                for (Column column : procedureResult.getOutputColumns())
                {
                    JythonColumn jythonColumn = new JythonColumn(dictionary, new FixedIdentifier(tableIdentifier
                            .getMonitoredEntityName(), tableIdentifier.getPackageName(), tableIdentifier.getTableName(),
                            column.getName()));
                    jythonColumn.setTable(jythonResultTable);

                    jythonColumn.refresh(column);
                    
                    jythonResultTable.columns.put(column.getName(), jythonColumn);
                }
                
                return jythonResultTable;
            }
            catch (PyException pyException)
            {
                throw pyException;
            }
            catch (Exception exception)
            {
                if (log.isError())
                {
                    log.error("Failed to execute " + tableIdentifier, exception);
                }
                throw Py.RuntimeError(
                        exception.getMessage() != null ? exception.getMessage() : "Failed to execute "
                                + tableIdentifier);
            }
        }
        else if (name.equalsIgnoreCase(METHOD_GET_OR_EXECUTE))
        {
            // One-argument getorexecute treats the argument as the maximum age and passes no
            // parameters.
            return invoke(name, null, arg1);
        }

        return super.invoke(name, arg1);
    }

    @Override
    public PyObject invoke(String name, PyObject arg1, PyObject arg2)
    {
        if (log.isDebug())
        {
            log.debug(tableIdentifier + ".invoke3(" + name + ", " + arg1 + ", " + arg2 + ")");
        }

        // append takes either a JythonColumn or a column name, resolved or created through
        // __findattr__. It answers TRUE or FALSE from appendValue. On a table that is not
        // writable, append falls through to the superclass.
        if (writable && name.equalsIgnoreCase("append"))
        {
            JythonColumn jc;

            if (arg1 instanceof JythonColumn)
            {
                jc = (JythonColumn) arg1;
            }
            else
            {
                String columnName = JythonUtils.getStringValue(arg1);
                jc = (JythonColumn) __findattr__(columnName);
            }

            if (jc == null)
            {
                return JythonUtils.FALSE;
            }

            return JythonUtils.appendValue(jc, arg2) ? JythonUtils.TRUE : JythonUtils.FALSE;
        }
        else if (name.equalsIgnoreCase(METHOD_GET_OR_EXECUTE))
        {
            // Parsing mode returns NULL here, while execute returns an empty table.
            if (dictionary.getParsingMode())
            {
                return JythonUtils.NULL;
            }

            if (isInterrupted())
            {
                throw Py.RuntimeError(SCRIPT_EXECUTION_INTERRUPTED);
            }

            Map<String, String> params = new CaseInsensitiveHashMap<String>();

            if (arg1 instanceof PyDictionary)
            {
                JythonUtils.readMap((PyDictionary) arg1, params);
            }

            // The cast binds before the multiplication, so fractional seconds are dropped: an arg2
            // of 90.7 gives 90 * SECOND_MS.
            long maxAge = (long) JythonUtils.getDoubleValue(arg2) * TimeUtils.SECOND_MS;

            // Freshness is judged by the history of the _exit column under the given parameters.
            // id is reused below for every other column.
            MutableIdentifier id = new MutableIdentifier(tableIdentifier);
            id.setColumnName("_exit");

            DataService dataSvc = ExpressionFactory.getInstance().getDataService();
            ColumnHistory series = dataSvc.getColumnHistory(id, Arguments.createArguments(params));

            if (series == null)
            {
                if (log.isDebug())
                {
                    log.debug(tableIdentifier + ".invoke(" + name + ", " + arg1 + ", " + arg2
                            + ") - no ColumnHistory; calling invoke()");
                }

                return invoke(METHOD_EXECUTE, arg1);
            }

            Column lastColumn = series.getLastColumn();

            // Stored data is reused when the last _exit value is no older than maxAge. With a 60 s
            // maxAge, a value 30 s old is reused and one 90 s old triggers execute. A maxAge of 0
            // reuses only a timestamp at or after now.
            if (lastColumn != null && lastColumn.getTimeStamp() >= System.currentTimeMillis() - maxAge)
            {
                JythonTable jythonResultTable = new JythonTable(dictionary, columnAccessor, tableIdentifier);

                // Each column's value is taken from its history at the point nearest the _exit
                // timestamp, so all values come as close as the history allows to the same run.
                // Columns without history or without a nearest value are left out.
                List<String> columnNames = dataSvc.getTableColumnNames(tableIdentifier);

                if (columnNames != null)
                {
                    for (String colName : columnNames)
                    {
                        // This overwrites the _exit name set earlier; the same params are reused
                        // for every column.
                        id.setColumnName(colName);
                        series = dataSvc.getColumnHistory(id, Arguments.createArguments(params));

                        if (series == null)
                        {
                            continue;
                        }

                        Column column = series.findNearestColumn(lastColumn.getTimeStamp());

                        if (column != null)
                        {
                            JythonColumn jc = new JythonColumn(dictionary, new FixedIdentifier(tableIdentifier
                                    .getMonitoredEntityName(), tableIdentifier.getPackageName(), tableIdentifier
                                    .getTableName(), colName));
                            jc.setTable(jythonResultTable);

                            jc.refresh(column);

                            jythonResultTable.columns.put(colName, jc);
                        }
                    }
                }

                return jythonResultTable;
            }
            else
            {
                if (log.isDebug())
                {
                    if (lastColumn == null)
                    {
                        log.debug(tableIdentifier + ": lastColumn(exit) was null in getorexecute, so re-running");
                    }
                    else
                    {
                        log.debug(tableIdentifier + ": lastColumn(exit) was too old in getorexecute, so re-running");
                    }
                }

                return invoke(METHOD_EXECUTE, arg1);
            }
        }

        return super.invoke(name, arg1, arg2);
    }

    /**
     * Calls with one or two arguments go to the typed overloads, which handle execute,
     * getorexecute and append. Any other count goes to the superclass.
     */
    @Override
    public PyObject invoke(String name, PyObject[] args)
    {
        if (log.isDebug())
        {
            log.debug(tableIdentifier + ".invoke4(" + name + ", " + Strings.toString(args) + ")");
        }

        if (args.length == 1)
        {
            return invoke(name, args[0]);
        }
        else if (args.length == 2)
        {
            return invoke(name, args[0], args[1]);
        }

        return super.invoke(name, args);
    }

    /**
     * Pairs compareColumn[i] with resultColumn[i], drops rows whose key is None or null, and
     * orders the pairs by key. It then takes up to count result values, skipping any whose string
     * form is in ignoreResults. For example, with compare [5, None, 9, 7], result [a, b, c, d],
     * count 2 and ignoreResults {c}, row b is dropped and a and d fill the column. A missing
     * column is logged and answered with an empty column of the default type.
     */
    public JythonColumn top(String compareColumnName, String resultColumnName, int count, Collection<String> ignoreResults)
    {
        if (log.isDebug())
        {
            log.debug(getIdentifier() + ": top(" + compareColumnName + ", " + resultColumnName + ", " + count + ", "
                    + ignoreResults + ")");
        }

        // Only a table with no cached columns is loaded. Otherwise a name not yet cached gives
        // null below and is not created.
        if (columns.isEmpty())
        {
            refresh();
        }

        JythonColumn compareColumn = getColumnValue(compareColumnName);
        JythonColumn resultColumn = getColumnValue(resultColumnName);

        if (compareColumn == null)
        {
            log.error(getIdentifier() + ": top(): Unable to find compare column: " + compareColumnName);

            return new JythonColumn(dictionary, DataType.getDefault());
        }

        if (resultColumn == null)
        {
            log.error(getIdentifier() + ": top(): Unable to find result column: " + resultColumnName);

            return new JythonColumn(dictionary, DataType.getDefault());
        }

        if (log.isTrace())
        {
            log.trace(getIdentifier() + ": top(): compareColumn: " + compareColumn);
            log.trace(getIdentifier() + ": top(): resultColumn: " + resultColumn);
        }

        // The pairs are ordered through PyObjectPair.compareTo, which compares keys only.
        SortedLinkedList<PyObjectPair> sortedResults = new SortedLinkedList<PyObjectPair>(true);

        // Rows beyond the shorter column's length are ignored.
        int len = Math.min(compareColumn.__len__(), resultColumn.__len__());

        for (int i = 0; i < len; i++)
        {
            PyObject key = compareColumn.get(i);
            PyObject value = resultColumn.get(i);

            if (key != Py.None && key != null)
            {
                sortedResults.add(new PyObjectPair(key, value));
            }
        }

        if (log.isTrace())
        {
            log.trace(getIdentifier() + ": top(): Sorted results: " + sortedResults);
        }

        int i = 0;

        Column column = new MutableColumnImpl("top", resultColumn.getValues().getDataType(), System
                .currentTimeMillis());

        for (PyObjectPair pop : sortedResults)
        {
            if (ignoreResults == null || !ignoreResults.contains(JythonUtils.getStringValue(pop.getValue())))
            {
                // i counts only values that are not ignored, and the loop stops once count is
                // reached; a count of 0 or less gives an empty column.
                if (++i <= count)
                {
                    // Numeric result columns store Double values; all others store the value's
                    // string form.
                    column.addValue(resultColumn.isNumeric() ? Double
                            .valueOf(JythonUtils.getDoubleValue(pop.getValue())) : (Object) JythonUtils
                            .getStringValue(pop.getValue()));
                }
                else
                {
                    break;
                }
            }
            else
            {
                if (log.isTrace())
                {
                    log.trace(getIdentifier() + ": top(): ignored result: "
                            + JythonUtils.getStringValue(pop.getValue()));
                }
            }
        }

        return new JythonColumn(dictionary, column);
    }

    /**
     * Registers the new column in local variables, then fills it. Because && binds before ||,
     * values are loaded when forceRefresh is set, or when the table is not writable, default
     * values are enabled and parsing mode is off. The columnAccessor supplies the column if it
     * covers this identifier and has it; otherwise the column's own refresh loads it. In every
     * other case the column starts empty, stamped with the current time.
     */
    @SuppressWarnings("deprecation")
    private JythonColumn createColumn(String name, boolean forceRefresh)
    {
        Identifier columnIdentifier = new FixedIdentifier(tableIdentifier.getMonitoredEntityName(), tableIdentifier
                .getPackageName(), tableIdentifier.getTableName(), name);

        // Checked only when assertions are enabled.
        assert !columnIdentifier.isColumnWild() : "Cannot create column when column name is wildcard for "
                + columnIdentifier;

        JythonColumn jc = new JythonColumn(dictionary, columnIdentifier);

        dictionary.getLocalVariables().put(columnIdentifier.toString(), jc);

        if (forceRefresh || !writable && dictionary.isEnableDefaultValues() && !dictionary.getParsingMode())
        {
            if (columnAccessor != null && columnAccessor.getTableIdentifier().contains(columnIdentifier))
            {
                Column c = columnAccessor.getColumn(name);

                if (c != null)
                {
                    jc.refresh(c);
                }
                else
                {
                    jc.refresh();
                }
            }
            else
            {
                jc.refresh();
            }
        }
        else
        {
            jc.refresh(new MutableColumnImpl(jc.getDataType(), System.currentTimeMillis()));
        }

        // Linked and cached only after loading, so a failed refresh leaves the column out of the
        // map.
        jc.setTable(this);
        columns.put(name, jc);

        return jc;
    }

    /**
     * Reads __interruptible__ from the dictionary. A missing entry, another type or a null
     * Cancellable all count as not interrupted.
     */
    protected boolean isInterrupted()
    {
        PyObject py = dictionary.__finditem__("__interruptible__");

        if (py != null && py instanceof PyInterruptible && ((PyInterruptible) py).getInterruptible() != null)
        {
            return ((PyInterruptible) py).getInterruptible().isCancelled();
        }

        return false;
    }

    /**
     * The first caller stores the looked-up class with compareAndSet. Concurrent first calls may
     * each look it up, but all of them return the single stored instance.
     */
    @Override
    protected PyClass getPyClass()
    {
        if (__my_class__.get() == null)
        {
            __my_class__.compareAndSet(null, PyJavaClass.lookup(getClass()));
        }

        return __my_class__.get();
    }
}
