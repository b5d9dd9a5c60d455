/*
 * Exposes a data column to Jython expression scripts as a Python sequence, so scripts can index
 * it, compare it and do arithmetic on it row by row. Its rows come from one of three places: the
 * column history found through the identifier and the dictionary's current arguments (refresh), a
 * column handed in directly, or a fresh mutable column that operations append results to. Operator
 * methods route to performBinaryOperation or performUnaryOperation, which build a new JythonColumn
 * by pairing rows, broadcasting a one-row side and appending null wherever either input is null.
 * The history methods find the nearest, previous and key columns in a ColumnHistory and feed
 * delta, rate and period or sample aggregates. In parsing mode most lookups skip the history and
 * return the current values or placeholders.
 */
package com.raldaro.adk.data.expression.jython;

import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.FixedColumnFactory;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.column.MutableColumnImpl;
import com.raldaro.adk.data.column.StringColumnImpl;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.python.core.ClassDictInit;
import org.python.core.Py;
import org.python.core.PyClass;
import org.python.core.PyInteger;
import org.python.core.PyJavaClass;
import org.python.core.PyObject;
import org.python.core.PySequence;
import org.python.core.PyString;

/**
 * Instances are either bound to an identifier, whose rows are loaded by refresh, or computed, with
 * a null identifier and rows appended by operations. Most history methods fall back to the current
 * values for computed columns.
 */
public class JythonColumn extends PySequence implements ClassDictInit {

  /**
   * Zero-row string column shared by every instance. refresh installs it when the identifier names
   * "_arguments" and no history column exists.
   */
  private static final StringColumnImpl EMPTY_ARGUMENTS_COL = new StringColumnImpl("_arguments", 0);

  /**
   * Returned when no complete sample set exists, and passed as the type argument to List.toArray.
   */
  private static final Column[] EMPTY_COLUMN_ARRAY = new Column[0];

  private static final Log log = new Log(JythonColumn.class);

  /**
   * PyClass for this Java class, looked up lazily by getPyClass and then shared by all instances.
   */
  private static final AtomicReference<PyClass> __my_class__ = new AtomicReference<PyClass>();

  /**
   * Null for computed columns. When it is null, history lookups return the current values instead
   * of consulting a ColumnHistory.
   */
  private final Identifier identifier;

  /**
   * Null only when built with the DataType-only constructor. It supplies the arguments for history
   * lookups and the parsing-mode flag.
   */
  private final JythonDictionary dictionary;

  /**
   * Timestamp of the current values. It is copied from the column by refresh, or set to the
   * current time for freshly created columns, and it is what invoke("TimeStamp") reports.
   */
  private long timestamp;

  /**
   * Null until refresh runs for identifier-bound columns, and again after clear. __len__ treats
   * null as zero rows, and append calls are silently dropped while it is null.
   */
  private Column values = null;

  private final DataType dataType;

  /**
   * Optional. getKeyColumn uses it to find the key column by attribute name when the history has
   * none.
   */
  private JythonTable table = null;


  /**
   * Registers the inherited PySequence dictionary entries, so the class behaves as a Python
   * sequence.
   */
  public static void classDictInit(PyObject dict) {
    PySequence.classDictInit(dict);
  }

  /**
   * The data type comes from the identifier. Values stay null until refresh is called.
   */
  public JythonColumn(JythonDictionary dictionary, Identifier columnIdentifier) {
    assert columnIdentifier != null : "columnIdentifier is a required parameter";
    this.dictionary = dictionary;
    identifier = columnIdentifier;
    dataType = identifier.getDataType();
    assert dataType != null : "Unknown data type. Column lookup failed for identifier "
        + columnIdentifier + " Column " + columnIdentifier.getColumnName() + " does not exist";
  }

  /**
   * Uses an explicit data type instead of the identifier's own. Values still stay null until
   * refresh is called.
   */
  public JythonColumn(JythonDictionary dictionary, Identifier columnIdentifier, DataType pDataType) {
    assert columnIdentifier != null : "columnIdentifier is a required parameter";
    assert pDataType != null : "pDataType is a required parameter";
    this.dictionary = dictionary;
    identifier = columnIdentifier;
    dataType = pDataType;
  }

  /**
   * Computed column: starts with an empty mutable column of the given type, stamped with the
   * current time.
   */
  public JythonColumn(JythonDictionary dictionary, DataType pDataType) {
    assert pDataType != null : "pDataType is a required parameter";
    this.dictionary = dictionary;
    identifier = null;
    dataType = pDataType;
    values = new MutableColumnImpl(pDataType);
    timestamp = System.currentTimeMillis();
  }

  /**
   * Wraps an existing column. refresh(basis) sets both values and timestamp, so basis must not be
   * null.
   */
  public JythonColumn(JythonDictionary dictionary, Column basis) {
    assert basis != null : "col is a required parameter";
    this.dictionary = dictionary;
    identifier = null;
    dataType = basis.getDataType();
    refresh(basis);
  }

  /**
   * Has no dictionary. The backing store is a DOUBLE mutable column whatever pDataType is, while
   * getDataType reports pDataType. getDelta, getRate and createIntervalColumn build their results
   * with this constructor.
   */
  public JythonColumn(DataType pDataType) {
    assert pDataType != null : "pDataType is a required parameter";
    dictionary = null;
    identifier = null;
    dataType = pDataType;
    values = new MutableColumnImpl(DataType.DOUBLE);
    timestamp = System.currentTimeMillis();
  }

  public void setTable(JythonTable tbl) {
    table = tbl;
  }

  public JythonTable getTable() {
    return table;
  }

  public DataType getDataType() {
    return dataType;
  }

  /**
   * After this, __len__ is zero, and get returns null (or the empty string in parsing mode) until
   * refresh or refresh(Column) runs.
   */
  public void clear() {
    values = null;
  }

  /**
   * For identifier-bound columns this loads the latest history column. When there is none, it
   * installs a zero-row placeholder named after the column (EMPTY_ARGUMENTS_COL for "_arguments"),
   * so values is never null afterwards. Computed columns keep their values, and get a new empty
   * mutable column only if values was null.
   */
  public void refresh() {
    ColumnHistory columnHistory = null;
    if (identifier != null) {
      columnHistory = identifier.getColumnHistory(dictionary.getArguments());
      if (columnHistory != null) {
        values = columnHistory.getLastColumn();
      } else {
        values = null;
      }
      if (values == null) {
        String columnName = identifier.getColumnName();
        // The "_arguments" name gets the shared string placeholder, not one built from dataType.
        if (columnName.equals("_arguments")) {
          values = EMPTY_ARGUMENTS_COL;
        } else {
          values = FixedColumnFactory.createFixedColumn(dataType, columnName, 0, new Object[] {});
        }
      }
    }
    // The timestamp follows the column whenever one exists; only a freshly made empty column is
    // stamped with the current time.
    if (values == null) {
      values = new MutableColumnImpl(dataType);
      timestamp = System.currentTimeMillis();
    } else {
      timestamp = values.getTimeStamp();
    }
  }

  /**
   * True only when an identifier is set and it has no history for the current arguments. Parsing
   * mode always reports false, so scripts are treated as having data while they are parsed.
   */
  public boolean isNull() {
    if (dictionary.getParsingMode()) {
      return false;
    }
    return identifier != null && identifier.getColumnHistory(dictionary.getArguments()) == null;
  }

  /**
   * The column must be non-null, because its timestamp is read right away.
   */
  public void refresh(Column column) {
    values = column;
    timestamp = column.getTimeStamp();
  }

  public long getTimestamp() {
    return timestamp;
  }

  /**
   * Returns a detached column holding the snapshot nearest historicalTime, via getColumn. It gets
   * an empty FixedIdentifier.
   */
  public JythonColumn history(long historicalTime) {
    JythonColumn jc = new JythonColumn(dictionary, new FixedIdentifier(""));
    Column c = getColumn(historicalTime);

    jc.refresh(c);
    return jc;
  }

  /**
   * Number of snapshots in this column's history for the current arguments. Zero when there is no
   * identifier or no history.
   */
  public int getColumnCount() {
    int ret = 0;
    if (identifier != null) {
      ColumnHistory columnHistory = identifier.getColumnHistory(dictionary.getArguments());
      if (columnHistory != null) {
        ret = columnHistory.size();
      }
    }
    return ret;
  }

  /**
   * Picks the current or the previous key column for the given time, then finds the row holding
   * keyValue in it.
   */
  public int getRowNumberForKeyValue(String keyValue, long historicalTime,
                                     boolean getPreviousColumn) {
    Column keyColumn;
    if (getPreviousColumn) {
      keyColumn = getPreviousKeyColumn(historicalTime);
    } else {
      keyColumn = getKeyColumn(historicalTime);
    }

    return JythonUtils.findKeyInColumn(keyColumn, keyValue);
  }

  /**
   * Collects the current and previous data and key columns for the time, then lets
   * JythonUtils.computeDeltaColumn fill a new DOUBLE result. The debug-only block does not change
   * which columns are used, except for the retried previous key lookup.
   */
  public JythonColumn getDelta(long historicalTime) {
    JythonColumn result = new JythonColumn(DataType.DOUBLE);

    Column dataColumn;
    Column previousDataColumn;
    Column keyColumn;
    Column previousKeyColumn;
    dataColumn = getColumn(historicalTime);
    previousDataColumn = getPreviousColumn(historicalTime);
    keyColumn = getKeyColumn(historicalTime);
    previousKeyColumn = getPreviousKeyColumn(historicalTime);

    // retry the previous key column lookup when only it is missing
    if (log.isDebug() && !dictionary.getParsingMode()) {
      if (dataColumn != null && previousDataColumn != null && keyColumn != null &&
          previousKeyColumn == null) {
        log.debug(identifier + " is missing the previous key column but has current key, data " +
                      "and previous data columns");
        previousKeyColumn = getPreviousKeyColumn(historicalTime);
      }

      // Logs when the data and key snapshots are more than 5000 ms apart. For example, data at
      // 12000 and key at 6000 differ by 6000 and are logged.
      if (dataColumn != null && keyColumn != null) {
        long diff = Math.abs(dataColumn.getTimeStamp() - keyColumn.getTimeStamp());
        if (diff > 5000) {
          log.debug(identifier + " has differing data and key column times; data : " + new Date(
              dataColumn.getTimeStamp()) + " key : " + new Date(keyColumn.getTimeStamp()));
        }
      }

      if (previousDataColumn != null && previousKeyColumn != null) {
        long diff = Math.abs(previousDataColumn.getTimeStamp() - previousKeyColumn.getTimeStamp());
        if (diff > 5000) {
          log.debug(
              identifier + " has differing previous data and key column time; data : " + new Date(
                  previousDataColumn.getTimeStamp()) + " key : " + new Date(
                  previousKeyColumn.getTimeStamp()));
        }
      }
    }

    // The parsing-mode flag is passed through, so the delta computation can handle parse-time
    // evaluation itself.
    JythonUtils.computeDeltaColumn(dictionary.getParsingMode(), result, dataColumn, previousDataColumn,
                                   keyColumn, previousKeyColumn);

    if (log.isDebug() && !dictionary.getParsingMode()) {
      log.debug("getdelta() @ " + historicalTime);
      log.debug("dataColumn         = " + dataColumn);
      log.debug("keyColumn          = " + keyColumn);
      log.debug("previousDataColumn = " + previousDataColumn);
      log.debug("previousKeyColumn  = " + previousKeyColumn);
      log.debug("result             = " + result);
    }

    return result;
  }


  /**
   * Same column gathering and debug checks as getDelta, but the result is filled by
   * JythonUtils.computeRateColumn.
   */
  public JythonColumn getRate(long historicalTime) {
    JythonColumn result = new JythonColumn(DataType.DOUBLE);

    Column dataColumn;
    Column previousDataColumn;
    Column keyColumn;
    Column previousKeyColumn;
    dataColumn = getColumn(historicalTime);
    previousDataColumn = getPreviousColumn(historicalTime);
    keyColumn = getKeyColumn(historicalTime);
    previousKeyColumn = getPreviousKeyColumn(historicalTime);

    // retry the previous key column lookup when only it is missing
    if (log.isDebug() && !dictionary.getParsingMode()) {
      if (dataColumn != null && previousDataColumn != null && keyColumn != null &&
          previousKeyColumn == null) {
        log.debug(identifier + " is missing the previous key column but has current key, data " +
                      "and previous data columns");
        previousKeyColumn = getPreviousKeyColumn(historicalTime);
      }

      // Data and key snapshots more than 5000 ms apart are logged, and the computation still runs.
      if (dataColumn != null && keyColumn != null) {
        long diff = Math.abs(dataColumn.getTimeStamp() - keyColumn.getTimeStamp());
        if (diff > 5000) {
          log.debug(identifier + " has differing data and key column times; data : " + new Date(
              dataColumn.getTimeStamp()) + " key : " + new Date(keyColumn.getTimeStamp()));
        }
      }

      if (previousDataColumn != null && previousKeyColumn != null) {
        long diff = Math.abs(previousDataColumn.getTimeStamp() - previousKeyColumn.getTimeStamp());
        if (diff > 5000) {
          log.debug(
              identifier + " has differing previous data and key column time; data : " + new Date(
                  previousDataColumn.getTimeStamp()) + " key : " + new Date(
                  previousKeyColumn.getTimeStamp()));
        }
      }
    }

    JythonUtils.computeRateColumn(dictionary.getParsingMode(), result, dataColumn, previousDataColumn,
                                  keyColumn, previousKeyColumn);

    if (log.isDebug() && !dictionary.getParsingMode()) {
      log.debug("getrate() @ " + historicalTime);
      log.debug("arguments " + dictionary.getArguments());
      log.debug("dataColumn         = " + dataColumn);
      log.debug("keyColumn          = " + keyColumn);
      log.debug("previousDataColumn = " + previousDataColumn);
      log.debug("previousKeyColumn  = " + previousKeyColumn);
      log.debug("result             = " + result);
    }

    return result;
  }

  /**
   * Returns 0 when no snapshot exists for the time; otherwise the sum of the rows as computed by
   * JythonUtils.columnSum.
   */
  public double getSum(long historicalTime) {
    Column c = getColumn(historicalTime);
    return c != null ? JythonUtils.columnSum(c) : 0D;
  }


  /**
   * The percentage column is built by JythonUtils from the snapshot at the given time, which may
   * be null.
   */
  public JythonColumn getPct(long historicalTime) {
    Column firstColumn = getColumn(historicalTime);
    return JythonUtils.columnPct(firstColumn, dictionary);
  }


  /**
   * Sum divided by row count; for example, rows 10, 20 and 30 give 60 / 3 = 20. Returns 0 only
   * when there is no snapshot at all.
   */
  public double getAvg(long historicalTime) {
    Column firstColumn = getColumn(historicalTime);
    if (firstColumn != null) {
      double sum = JythonUtils.columnSum(firstColumn);
      return sum / firstColumn.size();
    }
    return 0D;
  }

  /**
   * An empty column gives the empty string in parsing mode, so parse-time expressions do not fail,
   * and null otherwise. Indexes outside 0..len-1 also give null.
   */
  public PyObject get(int n) {
    if (values == null || __len__() == 0) {
      if (dictionary != null && dictionary.getParsingMode()) {
        return JythonUtils.emptyString;
      }
      return null;
    }
    if (n >= 0 && n < __len__()) {
      // Null cells become Py.None. Numeric types are wrapped as JythonNumber, booleans map to the
      // shared TRUE or FALSE objects, and everything else goes through getStringValue.
      if (values.isNull(n)) {
        return Py.None;
      }
      if (isNumeric()) {
        return new JythonNumber(values.getDoubleValue(n));
      } else if (dataType == DataType.BOOLEAN) {
        return values.getBooleanValue(n) ? JythonUtils.TRUE : JythonUtils.FALSE;
      }
      return getStringValue(n);
    }
    return null;
  }

  /**
   * Matches by string form, so a numeric PyObject is looked up by its text.
   */
  public int findRow(PyObject value) {
    return values.findRow(JythonUtils.getStringValue(value));
  }

  /**
   * Like get, but always returns the string form, so numeric rows come back as text.
   */
  public PyObject getString(int n) {
    if (values == null || __len__() == 0) {
      if (dictionary != null && dictionary.getParsingMode()) {
        return JythonUtils.emptyString;
      }
      return null;
    }
    return getStringValue(n);
  }

  /**
   * Slices are not supported; every slice yields the empty string.
   */
  @Override public PyObject getslice(int value1, int value2, int value3) {
    return JythonUtils.emptyString;
  }

  @Override public synchronized PyObject __finditem__(int i) {
    return get(i);
  }

  /**
   * A string index is treated as a row key and resolved through lookupkey, and an integer index as
   * a row number. Any other index type yields the empty string.
   */
  @Override public PyObject __finditem__(PyObject o) {
    if (o instanceof PyString) {
      return JythonFunctions.lookupkey(this, o);
    }
    if (o instanceof PyInteger) {
      return get(((PyInteger) o).getValue());
    }
    return JythonUtils.emptyString;
  }

  /**
   * Shows the rows when loaded; otherwise the class name, identifier and data type.
   */
  @Override public String toString() {
    if (values != null) {
      return values.toString();
    }
    StringBuilder sb = new StringBuilder(256);
    sb.append(getClass().getSimpleName()).append("[");
    sb.append(identifier).append(", ").append(dataType).append("]");
    return sb.toString();
  }

  /**
   * Appends only when a backing column exists. Operation results always have one, because their
   * constructors create it.
   */
  public void append(String stringValue) {
    if (values != null) {
      values.addValue(stringValue);
    }
  }

  public void appendNull() {
    if (values != null) {
      values.addValue((String) null);
    }
  }

  public void append(double numericValue) {
    if (values != null) {
      values.addValue(numericValue);
    }
  }

  public void append(PyObject value) {
    JythonUtils.appendValue(this, value);
  }

  /**
   * Returns a row as a double. For booleans, a null string gives 0, and the result is 1 only when
   * the stored double is nonzero and the text is not "false" (in any case). Other non-numeric
   * types are parsed from their string form.
   */
  public double getValue(int row) {
    if (dataType.isNumeric()) {
      return values.getDoubleValue(row);
    } else if (dataType == DataType.BOOLEAN) {
      String value = values.getStringValue(row);
      if (value == null) {
        return 0D;
      }
      if (values.getDoubleValue(row) != 0 && !value.equalsIgnoreCase("false")) {
        return 1D;
      }
      return 0D;
    } else {
      return JythonUtils.parseDouble(values.getStringValue(row));
    }
  }


  /**
   * With no values loaded, every row counts as null.
   */
  public boolean isNull(int row) {
    if (values == null) {
      return true;
    }
    return values.isNull(row);
  }


  @Override public int __len__() {
    return values != null ? values.size() : 0;
  }

  // A column has no truth value; combining columns with and/or is rejected,
  // & and | must be used instead.
  public boolean __nonzero__() {
    // An empty column gets its own message, so scripts can tell missing data apart from misuse of
    // and/or.
    if (__len__() == 0) {
      throw new UnsupportedOperationException("Unsupported column operation. Column is empty");
    }
    throw new UnsupportedOperationException("Unsupported column operation. " +
                                                "Possible causes: attempt to and/or columns " +
                                                "(use & | instead), un-indexed reference to " +
                                                "column where index should be used");
  }

  /**
   * Forward and reflected operators map onto BinaryOperator values. Each returns a new column and
   * leaves this one unchanged.
   */
  public PyObject __add__(PyObject generic_other) {
    return performBinaryOperation(BinaryOperator.ADD, generic_other);
  }

  public PyObject __radd__(PyObject generic_other) {
    return performBinaryOperation(BinaryOperator.RADD, generic_other);
  }

  public PyObject __sub__(PyObject generic_other) {
    return performBinaryOperation(BinaryOperator.SUBTRACT, generic_other);
  }

  public PyObject __rsub__(PyObject generic_other) {
    return performBinaryOperation(BinaryOperator.RSUBTRACT, generic_other);
  }

  public PyObject __div__(PyObject generic_other) {
    return performBinaryOperation(BinaryOperator.DIVIDE, generic_other);
  }

  public PyObject __rdiv__(PyObject generic_other) {
    return performBinaryOperation(BinaryOperator.RDIVIDE, generic_other);
  }

  public PyObject __mul__(PyObject generic_other) {
    return performBinaryOperation(BinaryOperator.MULTIPLY, generic_other);
  }

  /**
   * Multiplication commutes, so the reflected form reuses MULTIPLY instead of a separate reflected
   * operator.
   */
  public PyObject __rmul__(PyObject generic_other) {
    return performBinaryOperation(BinaryOperator.MULTIPLY, generic_other);
  }

  public PyObject __not__() {
    return performUnaryOperation(UnaryOperator.NOT);
  }

  public PyObject __abs__() {
    return performUnaryOperation(UnaryOperator.ABS);
  }

  /**
   * Bitwise invert is treated the same as logical not on columns.
   */
  public PyObject __invert__() {
    return performUnaryOperation(UnaryOperator.NOT);
  }

  public PyObject __mod__(PyObject other) {
    return performBinaryOperation(BinaryOperator.MOD, other);
  }

  public PyObject __rmod__(PyObject other) {
    return performBinaryOperation(BinaryOperator.RMOD, other);
  }

  public PyObject __pow__(PyObject other) {
    return performBinaryOperation(BinaryOperator.POW, other);
  }

  public PyObject __rpow__(PyObject other) {
    return performBinaryOperation(BinaryOperator.RPOW, other);
  }

  public PyObject __and__(PyObject other) {
    return performBinaryOperation(BinaryOperator.AND, other);
  }

  public PyObject __rand__(PyObject other) {
    // since & commutes
    return performBinaryOperation(BinaryOperator.AND, other);
  }

  public PyObject __or__(PyObject other) {
    return performBinaryOperation(BinaryOperator.OR, other);
  }

  public PyObject __ror__(PyObject other) {
    // since | commutes
    return performBinaryOperation(BinaryOperator.OR, other);
  }

  /**
   * The in-place, shift, xor, divmod and three-argument pow forms all throw, so scripts must use
   * the plain operators, which return new columns.
   */
  public PyObject __imul__(PyObject generic_other) {
    throw new UnsupportedOperationException("JythonColumn does not implement __imul__");
  }

  @Override
  public PyObject __pow__(PyObject o2, PyObject o3) {
    throw new UnsupportedOperationException("JythonColumn does not implement __pow__");
  }

  @Override
  public PyObject __iadd__(PyObject other) {
    throw new UnsupportedOperationException("JythonColumn does not implement __iadd__");
  }

  @Override
  public PyObject __isub__(PyObject other) {
    throw new UnsupportedOperationException("JythonColumn does not implement __isub__");

  }

  @Override
  public PyObject __idiv__(PyObject other) {
    throw new UnsupportedOperationException("JythonColumn does not implement __idiv__");
  }

  @Override
  public PyObject __imod__(PyObject other) {
    throw new UnsupportedOperationException("JythonColumn does not implement __imod__");
  }

  @Override
  public PyObject __divmod__(PyObject other) {
    throw new UnsupportedOperationException("JythonColumn does not implement __divmod__");
  }

  @Override
  public PyObject __rdivmod__(PyObject other) {
    throw new UnsupportedOperationException("JythonColumn does not implement __rdivmod__");
  }

  public PyObject __idivmod__(PyObject other) {
    throw new UnsupportedOperationException("JythonColumn does not implement __idivmod__");
  }

  @Override
  public PyObject __ipow__(PyObject other) {
    throw new UnsupportedOperationException("JythonColumn does not implement __ipow__");
  }

  @Override
  public PyObject __lshift__(PyObject other) {
    throw new UnsupportedOperationException("JythonColumn does not implement __lshift__");
  }

  @Override
  public PyObject __rlshift__(PyObject other) {
    throw new UnsupportedOperationException("JythonColumn does not implement __rlshift__");
  }

  @Override
  public PyObject __ilshift__(PyObject other) {
    throw new UnsupportedOperationException("JythonColumn does not implement __ilshift__");
  }

  @Override
  public PyObject __rshift__(PyObject other) {
    throw new UnsupportedOperationException("JythonColumn does not implement __rshift__");
  }

  @Override
  public PyObject __rrshift__(PyObject other) {
    throw new UnsupportedOperationException("JythonColumn does not implement __rrshift__");
  }

  @Override
  public PyObject __irshift__(PyObject other) {
    throw new UnsupportedOperationException("JythonColumn does not implement __irshift__");
  }

  @Override
  public PyObject __iand__(PyObject other) {
    throw new UnsupportedOperationException("JythonColumn does not implement __iand__");
  }

  @Override
  public PyObject __ior__(PyObject other) {
    throw new UnsupportedOperationException("JythonColumn does not implement __ior__");
  }

  @Override
  public PyObject __xor__(PyObject other) {
    throw new UnsupportedOperationException("JythonColumn does not implement __xor__");
  }

  @Override
  public PyObject __rxor__(PyObject other) {
    throw new UnsupportedOperationException("JythonColumn does not implement __rxor__");
  }

  @Override
  public PyObject __ixor__(PyObject other) {
    throw new UnsupportedOperationException("JythonColumn does not implement __ixor__");
  }

  /**
   * Sequence repetition with an integer is turned into multiplying every row by n.
   */
  @Override
  public PyObject repeat(int n) {
    return performBinaryOperation(BinaryOperator.MULTIPLY, new PyInteger(n));
  }

  public JythonDictionary getDictionary() {
    return dictionary;
  }

  public Identifier getIdentifier() {
    return identifier;
  }

  public boolean isNumeric() {
    return dataType.isNumeric();
  }

  /**
   * Collects the snapshots from period seconds before the snapshot at historicalTime up to it,
   * then appends that snapshot itself. Returns null when there is no snapshot. In parsing mode,
   * without an identifier, or without history, only the latest snapshot is returned.
   */
  public Column[] getColumnHistoryForPeriod(long historicalTime, int period) {
    Column latest = getColumn(historicalTime);
    if (latest == null) {
      return null;
    }
    if (dictionary.getParsingMode() || identifier == null) {
      return new Column[] {latest};
    } else {
      ColumnHistory columnHistory = identifier.getColumnHistory(dictionary.getArguments());
      if (columnHistory != null) {
        // The window is in milliseconds. For example, period 60 with the latest snapshot at
        // 1,000,000 asks for 940,000..1,000,000.
        List<Column> tempList = columnHistory
            .getColumnsInRange(latest.getTimeStamp() - (period * TimeUtils.SECOND_MS), latest.getTimeStamp());
        tempList.add(latest);
        Column[] ret = new Column[tempList.size()];
        for (int i = 0; i < ret.length; i++) {
          ret[i] = tempList.get(i);
        }
        return ret;
      } else {
        return new Column[] {latest};
      }
    }
  }

  /**
   * Returns exactly numberOfSamples snapshots ending with the latest, or an empty array when the
   * history cannot supply that many. Unlike the period variant, parsing mode gives an empty array
   * here.
   */
  public Column[] getColumnHistoryForSamples(long historicalTime, int numberOfSamples) {
    Column latest = getColumn(historicalTime);
    if (latest == null) {
      return null;
    }
    if (dictionary.getParsingMode() || identifier == null) {
      return EMPTY_COLUMN_ARRAY;
    } else {
      ColumnHistory columnHistory = identifier.getColumnHistory(dictionary.getArguments());
      if (columnHistory != null) {
        // For example, with 3 samples: if getNColumns gives 3, adding latest makes 4 and the first
        // is dropped, so 3 are returned. If it gives only 1, the list holds 2, which is not 3, so
        // the empty array is returned.
        List<Column> tempList = columnHistory.getNColumns(latest.getTimeStamp(), numberOfSamples);
        tempList.add(latest);
        if (tempList.size() > numberOfSamples) {
          // keep only the requested number of samples
          tempList.remove(0);
        }
        if (tempList.size() == numberOfSamples) {
          Column[] ret = new Column[tempList.size()];
          for (int i = 0; i < ret.length; i++) {
            ret[i] = tempList.get(i);
          }
          return ret;
        }
      }
    }
    return EMPTY_COLUMN_ARRAY;
  }

  /**
   * Key snapshots of this column's key history over the same seconds window as the data, anchored
   * at the key snapshot nearest historicalTime. Returns null at every missing step, which makes
   * createDerivedColumnFromData aggregate by row position instead.
   */
  private Column[] getKeyColumnsForPeriod(long historicalTime, int period) {
    Column lastKeyColumn = null;
    if (dictionary.getParsingMode() || identifier == null) {
      return null;
    } else {
      ColumnHistory columnHistory = identifier.getColumnHistory(dictionary.getArguments());
      if (columnHistory == null) {
        return null;
      }
      ColumnHistory keyColumnHistory = columnHistory.getKeyColumnHistory();
      if (keyColumnHistory == null) {
        return null;
      }
      // use the key column nearest to the requested time
      lastKeyColumn = keyColumnHistory.findNearestColumn(historicalTime);
      if (lastKeyColumn == null) {
        return null;
      }
      List<Column> columnList =
          keyColumnHistory
              .getColumnsInRange(lastKeyColumn.getTimeStamp() - period * 1000, lastKeyColumn
                  .getTimeStamp());
      columnList.add(lastKeyColumn);
      return columnList.toArray(EMPTY_COLUMN_ARRAY);
    }
  }

  /**
   * Key counterpart of getColumnHistoryForSamples. It trims to at most numberOfSamples, but does
   * not require the count to be exact.
   */
  private Column[] getKeyColumnsForSamples(long historicalTime, int numberOfSamples) {
    Column lastKeyColumn = null;
    if (dictionary.getParsingMode() || identifier == null) {
      return null;
    } else {
      ColumnHistory columnHistory = identifier.getColumnHistory(dictionary.getArguments());
      if (columnHistory == null) {
        return null;
      }
      ColumnHistory keyColumnHistory = columnHistory.getKeyColumnHistory();
      if (keyColumnHistory == null) {
        return null;
      }

      lastKeyColumn = keyColumnHistory.findNearestColumn(historicalTime);

      if (lastKeyColumn == null) {
        return null;
      }

      List<Column> columnList =
          keyColumnHistory.getNColumns(lastKeyColumn.getTimeStamp(), numberOfSamples);
      columnList.add(lastKeyColumn);

      if (columnList.size() > numberOfSamples) {
        // keep only the requested number of samples
        columnList.remove(0);
      }
      return columnList.toArray(EMPTY_COLUMN_ARRAY);
    }
  }

  /**
   * A requested time equal to the loaded snapshot's time returns it without a history lookup. -1
   * means the current values. Otherwise the nearest history snapshot is returned, falling back to
   * values when there is no history.
   */
  public Column getColumn(long historicalTime) {
    if (values != null && values.getTimeStamp()==historicalTime){
      return values;
    }
    if (historicalTime == -1 || dictionary.getParsingMode() || identifier == null) {
      return values;
    } else {
      ColumnHistory columnHistory = identifier.getColumnHistory(dictionary.getArguments());
      if (columnHistory != null) {
        return columnHistory.findNearestColumn(historicalTime);
      } else {
        return values;
      }
    }
  }

  /**
   * For -1: if values is the latest snapshot and the history holds more than one, the snapshot
   * before it is returned; otherwise the latest is returned. For example, history [A, B] with
   * values B gives A, while values A gives B. For any other time, the result is the predecessor of
   * values, not of historicalTime.
   */
  public Column getPreviousColumn(long historicalTime) {
    if (values == null) {
      return null;
    } else if (dictionary.getParsingMode() || identifier == null) {
      return values;
    } else {
      ColumnHistory columnHistory = identifier.getColumnHistory(dictionary.getArguments());
      if (columnHistory != null) {
        if (historicalTime == -1) {
          Column latestValues = columnHistory.getLastColumn();
          if (values == latestValues && columnHistory.size() > 1) {
            return columnHistory.findPreviousColumn(latestValues);
          } else {
            return latestValues;
          }
        } else {
          return columnHistory.findPreviousColumn(values);
        }
      } else {
        return values;
      }
    }
  }

  /**
   * Lookup order: the column accessor's key column (only for -1), the key history at the time, the
   * table attribute named by the data service, and finally the keyed-evaluation key column. The
   * first non-null result wins.
   */
  public Column getKeyColumn(long historicalTime) {
    // for the latest time, prefer the key column from the column accessor
    if (historicalTime == -1 && dictionary.getColumnAccessor() != null) {
      Column keyColumn = dictionary.getColumnAccessor().getColumn(dictionary.getColumnAccessor().getKeyColumnName());
      if (keyColumn != null) {
        return keyColumn;
      }
    }
    // Without loaded values there is nothing to key, so the later sources are not consulted. The
    // accessor check above is the one exception.
    if (values == null) {
      return null;
    }

    Column result = null;
    if (!dictionary.getParsingMode() && identifier != null) {
      ColumnHistory columnHistory = identifier.getColumnHistory(dictionary.getArguments());
      if (columnHistory != null) {
        ColumnHistory keyColumnHistory = columnHistory.getKeyColumnHistory();
        if (keyColumnHistory != null) {
          result = JythonUtils.getColumn(keyColumnHistory, historicalTime);
        }
      }
    }

    // if the result is null, try to look up the key column through the table
    if ((result == null) && (identifier != null) && (table != null)
        && !dictionary.getParsingMode()) {
      String key = identifier.getDataService().getKeyColumnName(identifier);
      if (!Strings.isNullOrEmpty(key)) {
        JythonColumn jc = (JythonColumn) table.__findattr__(key);
        if (jc != null) {
          result = jc.getValues();
        }
      }
    }

    // fall back to the key column of a keyed evaluation
    if (result == null && !dictionary.getParsingMode() &&
        dictionary.getKeyedEvaluationKeyColumn() != null) {
      ColumnHistory columnHistory = dictionary.getKeyedEvaluationKeyColumn().getColumnHistory(
          dictionary.getArguments());
      if (columnHistory != null) {
        result = JythonUtils.getColumn(columnHistory, historicalTime);
      }
    }

    return result;
  }

  /**
   * For a specific time, or when there is no accessor, this returns the key snapshot before that
   * time, or the one at it when there is no earlier one. For -1 with an accessor key column
   * present, getKeyColumn returns the accessor's column, so the last key history snapshot serves
   * as the previous one.
   */
  public Column getPreviousKeyColumn(long historicalTime) {
    if (values == null) {
      return null;
    } else if (!dictionary.getParsingMode() && identifier != null) {
      ColumnHistory columnHistory = identifier.getColumnHistory(dictionary.getArguments());
      if (columnHistory != null) {
        ColumnHistory keyColumnHistory = columnHistory.getKeyColumnHistory();
        if (keyColumnHistory != null) {
          if (historicalTime != -1 || dictionary.getColumnAccessor() == null) {
            Column col = JythonUtils.getPreviousColumn(keyColumnHistory, historicalTime);
            if (col == null) {
              return JythonUtils.getColumn(keyColumnHistory, historicalTime);
            }
            return col;
          } else {
            Column keyColumn =
                dictionary.getColumnAccessor().getColumn(
                    dictionary.getColumnAccessor().getKeyColumnName());
            if (keyColumn != null) {
              return keyColumnHistory.getLastColumn();
            }
          }
        }
      }
    }
    return null;
  }

  public Column getValues() {
    return values;
  }

  /**
   * Re-reads the timestamp from the current values. values must be non-null.
   */
  public void setValues() {
    refresh(values);
  }

  /**
   * Comparisons produce a column of results. A one-row result is unwrapped to its single value, so
   * a scalar comparison can be used directly as a condition.
   */
  public synchronized PyObject __ge__(PyObject o) {
    JythonColumn jc = performBinaryOperation(BinaryOperator.GE, o);
    return jc.__len__() == 1 ? jc.get(0) : jc;
  }

  public synchronized PyObject __gt__(PyObject o) {
    JythonColumn jc = performBinaryOperation(BinaryOperator.GT, o);
    return jc.__len__() == 1 ? jc.get(0) : jc;
  }

  public synchronized PyObject __le__(PyObject o) {
    JythonColumn jc = performBinaryOperation(BinaryOperator.LE, o);
    return jc.__len__() == 1 ? jc.get(0) : jc;
  }

  public synchronized PyObject __lt__(PyObject o) {
    JythonColumn jc = performBinaryOperation(BinaryOperator.LT, o);
    return jc.__len__() == 1 ? jc.get(0) : jc;
  }

  /**
   * Numeric columns compare row by row. Other types are delegated to JythonFunctions.isnotequal.
   */
  public synchronized PyObject __ne__(PyObject o) {
    if (isNumeric()) {
      JythonColumn jc = performBinaryOperation(BinaryOperator.NE, o);
      return jc.__len__() == 1 ? jc.get(0) : jc;
    } else {
      return JythonFunctions.isnotequal(this, o);
    }
  }

  public synchronized PyObject __neg__() {
    return performUnaryOperation(UnaryOperator.NEG);
  }

  /**
   * Numeric columns compare row by row. Other types are delegated to JythonFunctions.isequal.
   */
  public synchronized PyObject __eq__(PyObject o) {
    if (isNumeric()) {
      JythonColumn jc = performBinaryOperation(BinaryOperator.EQ, o);
      return jc.__len__() == 1 ? jc.get(0) : jc;
    } else {
      return JythonFunctions.isequal(this, o);
    }
  }

  /**
   * "TimeStamp", in any case, returns the column's timestamp as a PyDate. Every other name is
   * handled by the superclass.
   */
  @Override public PyObject invoke(String s) {
    if ("TimeStamp".equalsIgnoreCase(s)) {
      return new PyDate(timestamp);
    }
    return super.invoke(s);
  }

  /**
   * compareAndSet keeps the first stored class if two threads race, and both then return that same
   * instance.
   */
  protected PyClass getPyClass() {
    if (__my_class__.get() == null) {
      __my_class__.compareAndSet(null, PyJavaClass.lookup(getClass()));
    }
    return __my_class__.get();
  }

  /**
   * Null strings map to JythonUtils.NULL, not Py.None. The null checks in performBinaryOperation
   * test for both.
   */
  private PyObject getStringValue(int n) {
    String str = values.getStringValue(n);
    if (str == null) {
      return JythonUtils.NULL;
    }
    return new PyString(str);
  }

  /**
   * The result type comes from the operator. A string column paired with a string column takes the
   * string path; any other column pairing is computed numerically. Scalars are broadcast to every
   * row, and null rows stay null. Right-hand sequences that are not columns or strings give null.
   */
  private JythonColumn performBinaryOperation(BinaryOperator operator, PyObject rightObject) {
    assert (dictionary == null || !dictionary.isKeyedEvaluation()) :
        "Column operations are not supported with keyed evaluation";

    JythonColumn result = new JythonColumn(dictionary, operator.getResultantDataType(dataType));

    if (rightObject instanceof JythonColumn) {
      JythonColumn otherJythonColumn = (JythonColumn) rightObject;
      if ((getDataType() == DataType.STRING) && otherJythonColumn.getDataType() == DataType.STRING) {
        return binaryOperationOnStringCols(operator, otherJythonColumn);
      }

      return binaryOperationOnNumericCols(operator, result, otherJythonColumn);
    }

    // A JythonNumber is read once and applied to every row. For example, [1, null, 3] + 2 gives
    // [3, null, 5].
    if (rightObject instanceof JythonNumber) {
      double right = ((JythonNumber) rightObject).getValue();
      for (int row = 0; row < __len__(); row++) {
        if (isNull(row) || rightObject == null) {
          result.appendNull();
        } else {
          double left = getValue(row);

          result.append(operator.operate(left, right));
        }
      }
      return result;
    }

    // Other non-sequence objects, such as Python ints and floats, are converted with __float__ and
    // broadcast the same way.
    if (!rightObject.isSequenceType()) {
      double right = rightObject.__float__().getValue();
      for (int row = 0; row < __len__(); row++) {
        if (isNull(row) || rightObject == null) {
          result.appendNull();
        } else {
          double left = getValue(row);
          result.append(operator.operate(left, right));
        }
      }
      return result;
    }

    if (rightObject instanceof PyString) {
      // Comparing against a null marker with a boolean operator turns each row into 1 when null
      // and 0 otherwise, and compares that with 1.0. This lets scripts test rows for null.
      if ((operator.isBoolean()) && JythonFunctions.isnull(rightObject)) {
        double right = 1.0;
        for (int row = 0; row < __len__(); row++) {
          double left = isNull(row) ? 1 : 0;
          result.append(operator.operate(left, right));
        }
      } else if (JythonUtils.isNumericValue(rightObject)) {
        double right = JythonUtils.parseDouble(((PyString) rightObject).toString());
        for (int row = 0; row < __len__(); row++) {
          if (isNull(row) || rightObject == null || rightObject == Py.None || rightObject == JythonUtils.NULL) {
            result.appendNull();
          } else {
            double left = getValue(row);
            result.append(operator.operate(left, right));
          }
        }
      } else {
        for (int row = 0; row < __len__(); row++) {
          if (isNull(row) || rightObject == null || rightObject == Py.None || rightObject == JythonUtils.NULL) {
            result.appendNull();
          } else {
            PyObject leftObject = getStringValue(row);
            if (leftObject == null) {
              result.appendNull();
            } else {
              result.append(operator.operate(leftObject, rightObject));
            }
          }
        }
      }
      return result;
    }
    return null;
  }

  /**
   * Broadcasting rules: a one-row right side is applied to every left row; otherwise a one-row
   * left side is applied to every right row; otherwise rows pair by position. When both sides have
   * one row, the first branch handles them.
   */
  private JythonColumn binaryOperationOnNumericCols(BinaryOperator operator,
                                                    JythonColumn result,
                                                    JythonColumn otherJythonColumn) {
    if (otherJythonColumn.__len__() == 1) {
      double right = otherJythonColumn.getValue(0);
      for (int row = 0; row < __len__(); row++) {
        if (otherJythonColumn.isNull(0) || isNull(row)) {
          result.appendNull();
        } else {
          double left = getValue(row);
          result.append(operator.operate(left, right));
        }
      }
    } else if (__len__() == 1) {
      double left = getValue(0);
      for (int row = 0; row < otherJythonColumn.__len__(); row++) {
        if (otherJythonColumn.isNull(row) || isNull(0)) {
          result.appendNull();
        } else {
          double right = otherJythonColumn.getValue(row);
          result.append(operator.operate(left, right));
        }
      }
    } else {
      // Rows beyond the shorter column become null, so the result is as long as the longer column.
      // For example, lengths 3 and 5 give 3 computed rows and 2 nulls.
      int row = 0;
      for (; row < __len__(); row++) {
        double left = getValue(row);
        if (row < otherJythonColumn.__len__()) {
          if (otherJythonColumn.isNull(row) || isNull(row)) {
            result.appendNull();
          } else {
            double right = otherJythonColumn.getValue(row);
            result.append(operator.operate(left, right));
          }
        } else {
          result.appendNull();
        }
      }
      for (; row < otherJythonColumn.__len__(); row++) {
        result.appendNull();
      }
    }
    return result;
  }

  /**
   * Same broadcasting and padding rules as the numeric path, but both sides are combined through
   * their string values and the result is a STRING column.
   */
  private JythonColumn binaryOperationOnStringCols(BinaryOperator operator,
                                                   JythonColumn otherJythonColumn) {
    assert getDataType() == DataType.STRING :
        "binaryOperationOnStringCols; this column must be a string column";
    assert otherJythonColumn.getDataType() == DataType.STRING :
        "binaryOperationOnStringCols; other column must be a string column";

    JythonColumn result = new JythonColumn(dictionary, DataType.STRING);

    if (otherJythonColumn.__len__() == 1) {
      PyObject right = otherJythonColumn.getStringValue(0);
      for (int row = 0; row < __len__(); row++) {
        if (otherJythonColumn.isNull(0) || isNull(row)) {
          result.appendNull();
        } else {
          PyObject left = getStringValue(row);
          result.append(operator.operate(left, right));
        }
      }
    } else if (__len__() == 1) {
      PyObject left = getStringValue(0);
      for (int row = 0; row < otherJythonColumn.__len__(); row++) {
        if (otherJythonColumn.isNull(row) || isNull(0)) {
          result.appendNull();
        } else {
          PyObject right = otherJythonColumn.getStringValue(row);
          result.append(operator.operate(left, right));
        }
      }
    } else {
      int row = 0;
      for (; row < __len__(); row++) {
        PyObject left = getStringValue(row);
        if (row < otherJythonColumn.__len__()) {
          if (otherJythonColumn.isNull(row) || isNull(row)) {
            result.appendNull();
          } else {
            PyObject right = otherJythonColumn.getStringValue(row);
            result.append(operator.operate(left, right));
          }
        } else {
          result.appendNull();
        }
      }
      for (; row < otherJythonColumn.__len__(); row++) {
        result.appendNull();
      }
    }
    return result;
  }

  /**
   * Applies the operator to each row's double value. Null rows are kept as null by appending a
   * null string.
   */
  private JythonColumn performUnaryOperation(UnaryOperator operator) {
    assert ((dictionary == null) || !dictionary.isKeyedEvaluation()) :
        "Column operations are not supported with keyed evaluation";

    JythonColumn result = new JythonColumn(dictionary, operator.getResultantDataType(dataType));

    for (int row = 0; row < __len__(); row++) {
      if (isNull(row)) {
        result.append((String) null);
      } else {
        result.append(operator.operate(getValue(row)));
      }
    }
    return result;
  }

  /**
   * The period is truncated to whole seconds. Data comes from the current snapshot, and the key
   * window is anchored at the timestamp of the last data column, which is the latest snapshot; 0
   * is used when there is no data.
   */
  public JythonColumn deriveColumnForPeriod(PyObject pPeriod,
                                            JythonColumnOperation jythonColumnOperation) {
    int period = (int) JythonUtils.getDoubleValue(pPeriod);

    Column[] data = getColumnHistoryForPeriod(-1, period);
    Column[] keys =
        getKeyColumnsForPeriod(data == null || data.length == 0 ? 0
            : data[data.length - 1].getTimeStamp(), period);
    return createDerivedColumnFromData(data, keys, jythonColumnOperation);
  }

  /**
   * Same as deriveColumnForPeriod, but with a sample count. The data array is either exactly
   * samples long or empty.
   */
  public JythonColumn deriveColumnForSamples(PyObject numberOfSamples,
                                             JythonColumnOperation jythonColumnOperation) {
    int samples = (int) JythonUtils.getDoubleValue(numberOfSamples);

    Column[] data = getColumnHistoryForSamples(-1, samples);
    Column[] keys =
        getKeyColumnsForSamples(data == null || data.length == 0 ? 0
            : data[data.length - 1].getTimeStamp(), samples);
    return createDerivedColumnFromData(data, keys, jythonColumnOperation);
  }

  /**
   * Without keys, row i of the result folds row i of every snapshot. With keys, output rows follow
   * the last key snapshot, and each key's value is gathered from whatever row it held in each
   * snapshot. finalValue always receives data.length as the count.
   */
  private JythonColumn createDerivedColumnFromData(Column[] data,
                                                   Column[] keys,
                                                   JythonColumnOperation jythonColumnOperation) {
    // without data, return an empty column rather than null
    if (data == null || data.length == 0) {
      return new JythonColumn(getDictionary(), DataType.getDefault());
    }

    // Without data, the default type is used. Here the type is taken from the oldest snapshot.
    JythonColumn result = new JythonColumn(getDictionary(), data[0].getDataType());
    int maxNumberOfRows = JythonUtils.maxRowCount(data);
    if (keys == null) {
      for (int rowIndex = 0; rowIndex < maxNumberOfRows; rowIndex++) {
        double computedValue = jythonColumnOperation.initialValue();
        for (int historyIndex = 0; historyIndex < data.length; historyIndex++) {
          computedValue = jythonColumnOperation
              .computedValue(computedValue, data[historyIndex].getDoubleValue(rowIndex));
        }
        result.append(jythonColumnOperation.finalValue(computedValue, data.length));
      }
    } else {
      // For example, with an adding operation, snapshot 0 with keys [a, b] and data [1, 2] and
      // snapshot 1 with keys [b, a] and data [5, 3] give rows in order [b, a]: b = 2 + 5 = 7 and a
      // = 1 + 3 = 4.
      Column lastKeyColumn = keys[keys.length - 1];
      int numberOfKeys = lastKeyColumn.size();
      String[] keyValues = new String[numberOfKeys];
      double[] computedValues = new double[numberOfKeys];
      // fill computedValues
      Arrays.fill(computedValues, jythonColumnOperation.initialValue());
      for (int keyIndex = 0; keyIndex < keyValues.length; keyIndex++) {
        keyValues[keyIndex] = lastKeyColumn.getStringValue(keyIndex);
      }

      for (int historyIndex = 0; historyIndex < data.length; historyIndex++) {
        for (int keyIndex = 0; keyIndex < keyValues.length; keyIndex++) {
          // A snapshot without a matching key column, or a key absent from it, leaves that key's
          // running value unchanged.
          if (historyIndex < keys.length) {
            int keyRowNumber = keys[historyIndex].findRow(keyValues[keyIndex]);
            if (keyRowNumber >= 0) {
              computedValues[keyIndex] = jythonColumnOperation
                  .computedValue(computedValues[keyIndex], data[historyIndex]
                      .getDoubleValue(keyRowNumber));
            }
          }
        }
      }

      for (int keyIndex = 0; keyIndex < keyValues.length; keyIndex++) {
        result.append(jythonColumnOperation.finalValue(computedValues[keyIndex], data.length));
      }
    }
    return result;
  }

  /**
   * In keyed evaluation, a column with more than one row is reduced to the row for the evaluation
   * key. Otherwise the rows are wrapped in a new named column with the given timestamp.
   */
  public Column toColumn(String name, long columnTimestamp) {
    JythonDictionary jythonDictionary = getDictionary();
    if (jythonDictionary != null && jythonDictionary.isKeyedEvaluation() && __len__() > 1) {
      JythonRow jythonRow = JythonFunctions.lookupkey
          (this, jythonDictionary.getKeyedEvaluationKey());
      return JythonUtils.toColumn(name, jythonRow, columnTimestamp);
    } else {
      return new MutableColumnImpl(name, columnTimestamp, values);
    }
  }

  /**
   * Broadcasts like the numeric operations, but mismatched lengths are checked only by an
   * assertion. Each cell is converted with toboolean before andOrNull combines them.
   */
  public JythonColumn andColumn(JythonColumn other) {
    JythonColumn result = new JythonColumn(getDictionary(), DataType.BOOLEAN);
    if (other.__len__() == 1) {
      PyObject b = JythonFunctions.toboolean(other.get(0));
      for (int i = 0; i < __len__(); i++) {
        PyObject a = JythonFunctions.toboolean(get(i));
        result.append(andOrNull(a, b));
      }
    } else if (__len__() == 1) {
      PyObject a = JythonFunctions.toboolean(get(0));
      for (int i = 0; i < other.__len__(); i++) {
        PyObject b = JythonFunctions.toboolean(other.get(i));
        result.append(andOrNull(a, b));
      }
    } else {
      assert __len__() == other.__len__() :
          "Columns must be of the same length: " + __len__() + " != " + other.__len__();
      for (int i = 0; i < __len__(); i++) {
        PyObject a = JythonFunctions.toboolean(get(i));
        PyObject b = JythonFunctions.toboolean(other.get(i));
        result.append(andOrNull(a, b));
      }
    }
    if (log.isDebug()) {
      log.debug("addColumn(): " + result);
    }
    return result;
  }

  /**
   * A None on either side gives None. Otherwise the result is TRUE only when both sides are the
   * shared TRUE object, which relies on toboolean returning those shared instances.
   */
  private static PyObject andOrNull(PyObject a, PyObject b) {
    return a == Py.None || b == Py.None ? Py.None : (a == JythonUtils.TRUE && b == JythonUtils.TRUE) ? JythonUtils.TRUE : JythonUtils.FALSE;
  }

  /**
   * Mirror of andColumn: the same broadcasting, with the cells combined by orOrNull.
   */
  public JythonColumn orColumn(JythonColumn other) {
    JythonColumn result = new JythonColumn(getDictionary(), DataType.BOOLEAN);
    if (other.__len__() == 1) {
      PyObject b = JythonFunctions.toboolean(other.get(0));
      for (int i = 0; i < __len__(); i++) {
        PyObject a = JythonFunctions.toboolean(get(i));
        result.append(orOrNull(a, b));
      }
    } else if (__len__() == 1) {
      PyObject a = JythonFunctions.toboolean(get(0));
      for (int i = 0; i < other.__len__(); i++) {
        PyObject b = JythonFunctions.toboolean(other.get(i));
        result.append(orOrNull(a, b));
      }
    } else {
      assert __len__() == other.__len__() :
          "Columns must be of the same length: " + __len__() + " != " + other.__len__();
      for (int i = 0; i < __len__(); i++) {
        PyObject a = JythonFunctions.toboolean(get(i));
        PyObject b = JythonFunctions.toboolean(other.get(i));
        result.append(orOrNull(a, b));
      }
    }
    if (log.isDebug()) {
      log.debug("orColumn(): " + result);
    }
    return result;
  }


  /**
   * Every row gets the milliseconds between the current and the previous snapshot. For example,
   * 1,060,000 - 1,000,000 gives 60000. The interval is 0 when no distinct previous snapshot
   * exists, and the result is empty when there is no current snapshot.
   */
  public JythonColumn createIntervalColumn() {
    JythonColumn result = new JythonColumn(DataType.LONG);
    Column dataColumn = getColumn(-1);
    if (dataColumn != null) {
      double interval = 0;
      Column previousDataColumn = getPreviousColumn(-1);
      if (previousDataColumn != null && previousDataColumn != dataColumn) {
        interval = dataColumn.getTimeStamp() - previousDataColumn.getTimeStamp(); // Assume each column was created periodically.
      }

      for (int row = 0; row < dataColumn.size(); row++) {
        result.append(interval);
      }
    }
    return result;
  }

  /**
   * A None on either side gives None. Otherwise the result is TRUE when either side is the shared
   * TRUE object.
   */
  private static PyObject orOrNull(PyObject a, PyObject b) {
    return a == Py.None || b == Py.None ? Py.None : (a == JythonUtils.TRUE || b == JythonUtils.TRUE) ? JythonUtils.TRUE : JythonUtils.FALSE;
  }
}
