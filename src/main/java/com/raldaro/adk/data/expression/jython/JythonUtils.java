/*
 * Static helpers that connect Jython expression values (PyObject, JythonColumn, JythonRow,
 * JythonTable) to ADK columns and plain Java values. getDoubleValue, getStringValue,
 * isNumericValue and parseDouble are the core converters, and appendValue, toColumn, concat,
 * equals and the min/max helpers build on them. Other groups normalize SQL text, turn Jython
 * errors into expression exceptions that carry a line and column, and compute per-row rate or
 * delta columns from a column and its previous snapshot. Snapshots are fetched with getColumn and
 * getPreviousColumn. The only shared state is immutable constants and the logger.
 */
package com.raldaro.adk.data.expression.jython;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.BooleanColumnImpl;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.DateColumnImpl;
import com.raldaro.adk.data.column.DoubleColumnImpl;
import com.raldaro.adk.data.column.LongColumnImpl;
import com.raldaro.adk.data.column.MutableColumnImpl;
import com.raldaro.adk.data.column.StringColumnImpl;
import com.raldaro.adk.data.expression.ExpressionException;
import com.raldaro.adk.data.expression.ExpressionParseException;
import com.raldaro.adk.util.log.Log;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Map;
import java.util.regex.Pattern;

import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyFloat;
import org.python.core.PyInteger;
import org.python.core.PyJavaInstance;
import org.python.core.PyList;
import org.python.core.PyLong;
import org.python.core.PyObject;
import org.python.core.PySequence;
import org.python.core.PyString;

public class JythonUtils {

	public static final PyString emptyString = new PyString("");
	public static final JythonNumber zero 	= new JythonNumber(0.0);
	public static final JythonNumber pi 	= new JythonNumber( Math.PI );
	public static final JythonNumber e 		= new JythonNumber( Math.E  );
    /**
     * Sentinel for historicalTime in getColumn: selects the latest column in the history instead
     * of the column nearest a timestamp.
     */
    public static final int HISTORICAL_INDEX_LATEST_ENTRY = -1;
	
	private static final String UNKNOWN_ERROR_TEXT = "Unknown Error";

    /**
     * Compared by identity (==) in getStringValue, toColumn and anyNullValues, so only this
     * instance counts as NULL; another PyString whose text is "null" is treated as ordinary text.
     */
    public static final PyObject NULL = new PyString("null");

    /**
     * TRUE and FALSE are the shared Py.One and Py.Zero objects; toColumn checks them by identity
     * before its PyInteger branch, so these exact instances become boolean columns while other
     * integers become long columns.
     */
    public static final PyObject TRUE = Py.One;

    public static final PyObject FALSE = Py.Zero;

    /**
     * Replacement token that normalizeSQL writes in place of each literal value.
     */
    private static final String NORM_SQL_TOKEN 	  = "!VAL";
	private static final Pattern normSQLTwoQuotes = Pattern.compile("N?''", Pattern.CASE_INSENSITIVE);
	private static final Pattern normSQLLiteral   = Pattern.compile("N?'.*?'", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern normSQLNumber 	  = Pattern.compile("(-|\\+)?\\b\\d+(\\.\\d+)?\\b");
	private static final Pattern normSQLHexNumber = Pattern.compile("\\b0x(\\d|[a-f])+\\b", Pattern.CASE_INSENSITIVE);
	private static final Pattern normSQLSci 	  = Pattern.compile("(-|\\+)?\\b\\d+(\\.\\d+)?E(-|\\+)?\\d+\\b", Pattern.CASE_INSENSITIVE);
	private static final Pattern normSQLNull 	  = Pattern.compile("\\bNULL\\b", Pattern.CASE_INSENSITIVE);
	
	private static final Log log = new Log(JythonUtils.class.getName());

	/**
	 * Long.MAX_VALUE has 19 digits, so this is 17. Any numeric string of at most 17 characters,
	 * sign included, parses into a long, and the difference of two such values cannot overflow.
	 */
	private static final int SAFE_MAX_LONG_LENGTH = Long.toString( Long.MAX_VALUE).length() - 2;

	/**
	 * Replaces literal values with !VAL so statements that differ only in constants give the same
	 * text. Example: "select * from t1 where a = 'x' and b = -12" becomes "select * from t1 where
	 * a = !VAL and b = !VAL"; the 1 in t1 is kept because no word boundary precedes it. A null
	 * input returns null.
	 */
	public static String normalizeSQL( String sql) {
		if (sql == null) {
			return null;
		}

        String result = sql.trim();
        // Doubled quotes go first so an escaped quote stays inside its literal. With this step,
        // 'it''s' becomes 'it!VALs' and then one !VAL. Without it, the lazy literal pattern would
        // match 'it' and 's' separately and give !VAL!VAL.
        result = normSQLTwoQuotes.matcher( result).replaceAll( NORM_SQL_TOKEN);
        result = normSQLLiteral.matcher( result).replaceAll( NORM_SQL_TOKEN);
        // Scientific notation runs before plain numbers so mantissa and exponent are replaced as
        // one token; otherwise "1.5E10" would leave ".5E10" behind after the number pattern took
        // the leading 1.
        result = normSQLSci.matcher( result).replaceAll( NORM_SQL_TOKEN);
        result = normSQLNumber.matcher( result).replaceAll( NORM_SQL_TOKEN);
        result = normSQLHexNumber.matcher( result).replaceAll( NORM_SQL_TOKEN);
        // Bare NULL keywords are tokenized as values too, so "a IS NULL" becomes "a IS !VAL".
        result = normSQLNull.matcher( result).replaceAll( NORM_SQL_TOKEN);

        if (log.isDebug()) {
			log.debug( "normalizeSQL()\n\tfrom: " + sql + "\n\tto: " + result);
		}

		return result;
	}
	
	/**
	 * Appends a value to the column and reports success; sequences other than strings are
	 * flattened recursively, one element per append. Any exception is logged and turned into
	 * false.
	 */
	public static boolean appendValue( JythonColumn column, PyObject value) {
		try {
			if (JythonFunctions.isnull(value)) {
				column.append( (String)null);
				return true;
			}
			else if ((value instanceof PySequence) && !(value instanceof PyString)) {
				// Stops at the first element that fails, leaving the elements appended before it
				// in the column.
				for (int i = 0; i < value.__len__(); i++) {
					if (!appendValue( column, value.__getitem__( i))) {
						return false;
					}
				}
				return true;
			}
			
			// Blank text passes isNumericValue because numericConvertible treats it as 0, so the
			// trim check sends blanks to the string branch instead of appending 0.0.
			if (column.isNumeric() && isNumericValue( value) && getStringValue(value).trim().length() != 0) {
				column.append( getDoubleValue( value));
				return true;
			} else {
				column.append( getStringValue( value));
				return true;
			}
		} catch (Exception ex) {
			log.error("Failed to append value to " + column.getIdentifier(), ex);
			return false;
		}
	}

	/**
	 * Null or unparseable text yields 0.0. A trailing l or L, as in a Python long literal, is
	 * stripped and the rest parsed as a long, so "12L" gives 12.0 and "abc" gives 0.0.
	 */
	public static double parseDouble( String value) {
		if (value == null) {
			return 0.0;
		}
		try {
			if (value.endsWith("l") || value.endsWith("L")) {
				return Long.parseLong( value.substring( 0, value.length() - 1));
			} else {
				return Double.parseDouble( value);
			}
		} catch (Exception e) {
			if (log.isDebug()) {
				log.debug("parseDouble could not parse " + value);
			}
			return 0.0;
		}
	}

	/**
	 * "true" in any case gives TRUE; otherwise the text is read as a number, so "0", "no" and null
	 * give FALSE while "2.5" gives TRUE.
	 */
	public static PyObject parseBoolean( String value) {
		return Boolean.parseBoolean( value) ? TRUE : (parseDouble( value) == 0 ? FALSE : TRUE);
	}
	
	/**
	 * Accepts whatever Double.parseDouble accepts, such as "1e3" or "NaN"; null and blank strings
	 * count as convertible because they are later read as 0.
	 */
	public static boolean numericConvertible( String s) {

		if (s == null || s.trim().length() == 0) {
			// NULL and empty string can be promoted to 0
			return true;
		}
		try {
			Double.parseDouble( s);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Largest size among the columns; an empty array gives 0.
	 */
	public static int maxRowCount( Column[] cols) {
		int max = 0;
		for (int i = 0; i < cols.length; i++) {
			if (cols[i].size() > max) {
				max = cols[i].size();
			}
		}
		return max;
	}
	
	/**
	 * A column is numeric if its type is numeric or every element is, so an empty non-numeric
	 * column counts as numeric. A generic sequence counts if at least one element's text converts,
	 * so an empty sequence does not. Strings and other objects are judged by their text.
	 */
	public static boolean isNumericValue( PyObject value) {
		if (value instanceof JythonColumn) {
			if (((JythonColumn) value).isNumeric()) {
				return true;
			} else {
				for (int j = 0; j < value.__len__(); j++) {
					if (!isNumericValue(((JythonColumn)value).get(j))) {
						return false;
					}
				}
				return true;
			}
		} else if (value instanceof JythonRow) {
			return ((JythonRow) value).isNumeric() == false ? numericConvertible( ((JythonRow) value).getStringValue()) : true;
		} else if (value instanceof PyString) {
			return numericConvertible( value.toString());
		} else if (value instanceof PySequence) {
			for (int j = 0; j < ((PySequence)value).__len__(); j++) {
				if (numericConvertible( ((PySequence)value).__finditem__( j).toString())) {
					return true;
				}
			}
			return false;
		} else if (value instanceof JythonNumber) {
			return true;
		} else if (value instanceof PyFloat) {
			return true;
		} else if (value instanceof PyInteger) {
			return true;
		} else {
			return numericConvertible( value.toString());
		}
	}
	

	/**
	 * True at the first value that isNumericValue rejects; an empty array gives false.
	 */
	public static boolean anyStringValues( PyObject[] values) {
		for (int i = 0; i < values.length; i++) {
			if (!isNumericValue( values[i])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The result column takes the dictionary of the last JythonColumn among the arguments, since
	 * later matches overwrite ret. Without any column argument the computed results are not used
	 * and a scalar 0.0 is returned.
	 */
	public static PyObject toDoubleColumn( PyObject[] values, double[] result) {
		
		JythonColumn ret = null;
		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof JythonColumn) {
				ret = new JythonColumn( ((JythonColumn) values[i]).getDictionary(), DataType.DOUBLE);
			}
		}

		if (ret != null) {
			for (int j = 0; j < result.length; j++) {
				ret.append( result[j]);
			}
			return (PyObject) ret;
		} else {
			return new JythonNumber( 0.0);
		}
	}
	
	// Converter from ADK expression results to columns for result storage
	public static Column toColumn( String name, Object element, long timestamp) {
		if (element instanceof JythonColumn) {
			return ((JythonColumn)element).toColumn(name, timestamp);
		} else if (element instanceof JythonRow) {
			return ((JythonRow)element).toColumn( name, timestamp);
		} else if (element instanceof JythonTable) {
			// FIXME: multiple columns returned from an expression are not handled
			if (log.isWarn()) {
				log.warn("toColumn(" + name + ") called on table: " + element, new Exception());
			}
			// A table cannot map to one column; the warning carries a new Exception so the log
			// shows the calling stack. The returned column has neither the name nor the timestamp.
			return new MutableColumnImpl( DataType.getDefault());
		} else if (element instanceof PyDate) {
			return new DateColumnImpl(name, timestamp, ((PyDate)element).getDateValue());
		} else if (element instanceof JythonNumber) {
			return new DoubleColumnImpl(name, timestamp, ((JythonNumber)element).getValue());
		} else if (element instanceof PyFloat) {
			return new DoubleColumnImpl( name, timestamp, ((PyFloat)element).getValue());
		} else if (element == TRUE || element == FALSE) {
			return new BooleanColumnImpl( name, timestamp, element == TRUE);
		} else if (element instanceof PyInteger) {
			return new LongColumnImpl(name, timestamp, ((PyInteger)element).getValue());
		} else if (element instanceof PyLong) {
			return new LongColumnImpl(name, timestamp, (long)((PyLong)element).doubleValue());
		} else if (element == NULL || element == null || element == Py.None) {
			return new StringColumnImpl(name, timestamp, (String)null);
		} else if (element instanceof PyString) {
			return new StringColumnImpl(name, timestamp, element.toString());
		} else if (element instanceof PySequence) {
			// Generic sequences become string columns holding each element's toString text.
			String[] values = new String[((PySequence)element).__len__()];
			for (int i = 0; i < ((PySequence)element).__len__(); i++) {
				values[i] = ((PySequence)element).__finditem__(i).toString();
			}
			return new StringColumnImpl(name, timestamp, values);
		} else if (element instanceof PyObject && isNumericValue( (PyObject)element)) {
			return new DoubleColumnImpl(name, timestamp, getDoubleValue( (PyObject)element));
		} else {
			return new StringColumnImpl(name, timestamp, element.toString());
		}
	}

	/**
	 * Null column gives 0.0; each row contributes its getDoubleValue.
	 */
	public static double columnSum( Column column) {
		double sum = 0.0;
		if (column != null) {
			for (int iFirst = 0; iFirst < column.size(); iFirst++) {
				sum += column.getDoubleValue( iFirst);
			}
		}
		return sum;
	}

    /**
     * Each row as a percentage of the column total. Example: values 1 and 3 sum to 4, giving 25.0
     * and 75.0. A zero sum gives 0.0 on every row, and a null column gives an empty result column.
     */
    public static JythonColumn columnPct(Column column, JythonDictionary dict) {
        double sum = columnSum(column);
        JythonColumn resultList = new JythonColumn(dict, DataType.DOUBLE);
        if (column != null) {
            for (int i = 0; i < column.size(); i++) {
                if (sum != 0){
                    resultList.append(column.getDoubleValue(i) * 100 / sum);
                } else {
                    resultList.append(0.0);
                }
            }
        }
        return resultList;
    }
	
	// build a simplified exception from a Throwable
	// the returned exception will only contain an error message line number and column number 
	// ExpressionParseException is only appropriate during input validation
	// ExpressionException is only appropriate during expression evaluation
	public static ExpressionException buildExpressionException( Throwable exception, String expressionText) {
		
		// Line and column stay 0 when no position can be recovered.
		String message = null;
		int line = 0;
		int column = 0;
		
		if( exception instanceof PyException) {
			PyException pyException = (PyException) exception;
			if( pyException.value != null) {
				try {
					if( pyException.value instanceof PyString) {
						message = ((PyString) pyException.value).toString();
					} else {
						
						// For tuple-style values, item 0 is the message and item 1 a tuple whose
						// items 1 and 2 are line and offset, the layout of a Python SyntaxError's
						// arguments.
						PyObject po = pyException.value.__finditem__( 0);
						message = po == null ? UNKNOWN_ERROR_TEXT : po.toString();
						po = pyException.value.__finditem__( 1);
						if( po != null) {
							line = Integer.parseInt( po.__finditem__( 1).toString());
							column = Integer.parseInt( po.__finditem__( 2).toString());
						}
					}
				} 
				catch( Exception ignore) { 
				}
			}

			if( message == null) {
				message = pyException.toString();
			}
			
			// if the line still hasn't been found, pry it out of the Jython debug traceback object
			if( line == 0 && pyException.traceback != null) {
				// The traceback line is used only when the error value gave no line; the column
				// stays 0 in that case.
				line = pyException.traceback.tb_lineno;
			}
			
		} else {
			// Non-Jython throwables keep their own message, which may be null.
			message = exception.getMessage();
		}
		
		return new ExpressionException( expressionText, message, line, column, exception);
		
	}

	// build a simplified exception from a Throwable
	// the returned exception will only contain an error message line number and column number 
	// ExpressionParseException is only appropriate during input validation
	// ExpressionException is only appropriate during expression evaluation
	public static ExpressionParseException buildParseException( Exception exception, String expressionText) {
		
		String message = null;
		int line = 0;
		int column = 0;
		
		if( exception instanceof PyException) {
			PyException pyException = (PyException) exception;
			if( pyException.value != null) {
				try {
					if( pyException.value instanceof PyString) {
						message = ((PyString) pyException.value).toString();
					} else {
                        
                        // A wrapped Java exception supplies a user-friendly message; when it does,
                        // the tuple parsing below is skipped, so line and column come only from
                        // the traceback.
                        if (pyException.value instanceof PyJavaInstance) {
                            Object javaObject = ((PyJavaInstance)pyException.value).__tojava__(Exception.class);
                            if (javaObject instanceof Exception) {
                                message = ADKException.getUserFriendlyMessage(((Exception)javaObject));
                            }
                        } 
                        
                        if (message == null) {
                            PyObject po = pyException.value.__finditem__( 0);
                            message = po == null ? UNKNOWN_ERROR_TEXT : po.toString();
                            po = pyException.value.__finditem__( 1);
                            if( po != null) {
                                line = Integer.parseInt( po.__finditem__( 1).toString());
                                column = Integer.parseInt( po.__finditem__( 2).toString());
                            }
                        }
					}
				} 
				catch( Exception ignore) { 
				}
			}

			if( message == null) {
				message = pyException.toString();
			}
			
			// if the line still hasn't been found, pry it out of the Jython debug traceback object
			if( line == 0 && pyException.traceback != null) {
				line = pyException.traceback.tb_lineno;
			}
			
		} else {
			// Unlike buildExpressionException, non-Jython exceptions get fixed text rather than
			// their own message.
			message = "error message unavailable";
		}
		
		return new ExpressionParseException( expressionText, message, line, column, exception);
		
	}
	
    /**
     * Null history gives null; the sentinel -1 picks the last column; any other value picks the
     * column nearest that time.
     */
    public static Column getColumn(ColumnHistory columnTimeSeries, long historicalTime)
    {
        if (columnTimeSeries == null) {
            return null;
        } else {
            if (historicalTime == HISTORICAL_INDEX_LATEST_ENTRY) {
                return columnTimeSeries.getLastColumn();
            }
            return columnTimeSeries.findNearestColumn(historicalTime);
        }
    }

    /**
     * The column just before whatever getColumn selects for the same time, or null when the
     * history or that column is missing.
     */
    public static Column getPreviousColumn(ColumnHistory columnTimeSeries, long historicalTime)
    {
        if (columnTimeSeries != null) {
            Column current = getColumn(columnTimeSeries, historicalTime);
            if (current != null) {
                return columnTimeSeries.findPreviousColumn(current);
            }
        }

        return null;
    }

    /**
     * Expects a non-null object. Rows give their value; columns and other sequences give their
     * first element, or 0 when empty; other objects are parsed from their text, so unparseable
     * text gives 0.0.
     */
    public static double getDoubleValue( PyObject object) {
		if (object instanceof JythonRow) {
			return ((JythonRow)object).getValue();
		} else if (object instanceof JythonColumn) {
		    return object.__len__() > 0 ? ((JythonColumn)object).getValue(0) : 0;
		} else if (object.isSequenceType() && !(object instanceof PyString) ) {
			return object.__len__() > 0 ? parseDouble( object.__finditem__(0).toString()) : 0;
		} else if (object instanceof PyLong) {
			return ((PyLong)object).doubleValue();
		} else if (object instanceof PyFloat) {
			return ((PyFloat)object).getValue();
		} else if (object instanceof PyInteger) {
			return ((PyInteger)object).getValue();
		} else {
			return parseDouble( object.toString());
		}
	}
	
	public static String getStringValue( PyObject object) {
		// Null, NULL and None all become an empty string, which is why equals treats a null
		// element as equal to "".
		if (object == null || object == NULL || object == Py.None) {
			return "";
		} else if (object instanceof JythonRow) {
			return ((JythonRow)object).getStringValue();
		} else if (object instanceof JythonColumn) {
			return object.__len__() > 0 ? ((JythonColumn)object).get(0).toString() : "";
		} else if (object instanceof PyString) {
			return object.toString();
		} else if (object instanceof JythonTable) {
			// A table is represented by its identifier, not by its contents.
			return ((JythonTable)object).getIdentifier().toString();
		} else if (object.isSequenceType()) {
			return object.__len__() > 0 ? object.__finditem__(0).__str__().toString() : "";
		} else {
			return object.__str__().toString();
		}
	}

    /**
     * Columns are read through getValue. Other sequences are parsed item by item with parseDouble,
     * so unparseable items count as 0: [3, "x", -1] gives a max of 3 and a min of -1. Scalars fall
     * back to getDoubleValue. Empty sequences give 0.
     */
    public static double getMaxDoubleValue( PyObject object) {
        if (object instanceof JythonColumn) {
            if (object.__len__() == 0) {
                return 0;
            }
            double max = ((JythonColumn)object).getValue(0);
            for (int i = 1; i < object.__len__(); i++) {
                max = Math.max(max, ((JythonColumn)object).getValue(i));
            }
            return max;
        } else if (object.isSequenceType() && !(object instanceof PyString) ) {
            if (object.__len__() == 0) {
                return 0;
            }
            double max = parseDouble( object.__finditem__(0).toString());
            for (int i = 1; i < object.__len__(); i++) {
                max = Math.max(max, parseDouble( object.__finditem__(i).toString()));
            }
            return max;
        } else {
            return getDoubleValue(object);
        }
    }

    public static double getMinDoubleValue( PyObject object) {
        if (object instanceof JythonColumn) {
            if (object.__len__() == 0) {
                return 0;
            }
            double min = ((JythonColumn)object).getValue(0);
            for (int i = 1; i < object.__len__(); i++) {
                min = Math.min(min, ((JythonColumn)object).getValue(i));
            }
            return min;
        } else if (object.isSequenceType() && !(object instanceof PyString) ) {
            if (object.__len__() == 0) {
                return 0;
            }
            double min = parseDouble( object.__finditem__(0).toString());
            for (int i = 1; i < object.__len__(); i++) {
                min = Math.min(min, parseDouble( object.__finditem__(i).toString()));
            }
            return min;
        } else {
            return getDoubleValue(object);
        }
    }

    /**
     * Comparison is lexicographic by String.compareTo, so among "10" and "9" the max is "9". An
     * empty sequence gives "", and a string is returned whole.
     */
    public static String getMaxStringValue( PyObject object) {
        if (object instanceof PyString) {
            return object.toString();
        } else if (object.isSequenceType() && !(object instanceof PyString) ) {
            if (object.__len__() == 0) {
                return "";
            }
            String max = object.__finditem__(0).toString();
            for (int i = 1; i < object.__len__(); i++) {
                String str = object.__finditem__(i).toString();
                if (str.compareTo(max) > 0) max = str;
            }
            return max;
        } else {
            return object.toString();
        }
    }

    public static String getMinStringValue( PyObject object) {
        if (object instanceof PyString) {
            return object.toString();
        } else if (object.isSequenceType() && !(object instanceof PyString) ) {
            if (object.__len__() == 0) {
                return "";
            }
            String min = object.__finditem__(0).toString();
            for (int i = 1; i < object.__len__(); i++) {
                String str = object.__finditem__(i).toString();
                if (str.compareTo(min) < 0) min = str;
            }
            return min;
        } else {
            return object.toString();
        }
    }

    /**
     * -1 means not found, both when there is no key column and, as computeRateColumn relies on,
     * when findRow has no match.
     */
    public static int findKeyInColumn( Column keyColumn, String keyValue) {
		if (keyColumn == null) {
			return -1;
		} else {
			return keyColumn.findRow( keyValue);
		}
	}
	
	// column difference operations
	public static void computeRateColumn( boolean parsing,
		JythonColumn result, Column dataColumn, Column previousDataColumn, Column keyColumn, Column previousKeyColumn) {

		// Produces one result entry per current row: the per-second change (current - previous) /
		// seconds between the two snapshots. Example: 100 now and 40 before, with timestamps 10000
		// and 4000, gives 60 / 6.0 = 10.0.
		if (dataColumn == null || previousDataColumn == null) {
			// if only one data column exists, the result is filled with nulls
			if (dataColumn != null || previousDataColumn != null) {
				// With only one snapshot, the result has that snapshot's length, all nulls.
				int len = dataColumn != null ? dataColumn.size() : previousDataColumn.size();
				for (int i = 0; i < len; i++) {
					result.append( (String)null);
				}
			}
			return;
		}

		// Keys are used only when both snapshots have them; exactly one key column leads to nulls
		// for every current row.
		if ((keyColumn == null) != (previousKeyColumn == null)) {
			// one key column is missing, write nulls
			for (int i = 0; i < dataColumn.size(); i++) {
				result.append( (String)null);
			}
            if (log.isDebug() && !parsing) {
                log.debug("missing key column " + keyColumn + " " + previousKeyColumn);
            }
			return;
		}

		int dataRow = 0;
		int previousDataRow = 0;
		// The timestamp difference is divided by 1000, giving seconds when timestamps are in
		// milliseconds.
		double timeBetweenSamples = (dataColumn.getTimeStamp() - previousDataColumn.getTimeStamp()) / 1000.0;

		// Equal timestamps make the divisor 1, so the result is the raw difference.
		if (timeBetweenSamples == 0) {
			// prevents divide by zero
			timeBetweenSamples = 1;
		}

		while (dataRow < dataColumn.size()) {
			// Without keys, rows pair by position; previousDataRow advances with dataRow, so
			// current rows past the previous column's size get null.
			if (keyColumn == null || previousKeyColumn == null) { 
				// we have no key, just dump matching values
				if (previousDataRow < previousDataColumn.size() && 
					!previousDataColumn.isNull(previousDataRow) &&
					!dataColumn.isNull( dataRow)) {
					
					result.append( (dataColumn.getDoubleValue(dataRow) -
									previousDataColumn.getDoubleValue(previousDataRow)) /
									timeBetweenSamples);

				} else {
					result.append( (String)null);
				}
				previousDataRow++;
				
			} else { // key and previous key, do key match
				
				// With keys, each current row is matched to the previous row with the same key, in
				// any order. Example: key "b" on row 0 now and row 2 before compares those two
				// rows. A null key, a missing key or a null value on either side gives null.
				String keyValue = keyColumn.getStringValue( dataRow);
				if (keyValue == null) {
					result.append( (String)null);
				} else {
					previousDataRow = findKeyInColumn( previousKeyColumn, keyValue);
					
					if (previousDataRow >= 0 && 
						!previousDataColumn.isNull(previousDataRow) &&
						!dataColumn.isNull( dataRow)) {
						
						result.append( (dataColumn.getDoubleValue(dataRow) -
										previousDataColumn.getDoubleValue(previousDataRow)) /
										timeBetweenSamples);

					} else {
						result.append( (String)null);
					}
				}
			}
			dataRow++;
		}
	}

	/**
	 * Both strings must be integer text; anything else throws NumberFormatException to the caller.
	 * Long inputs go through BigInteger, and longValue keeps only the low 64 bits of the
	 * difference.
	 */
	private static long deltaStrings( String first, String second) {
		if (first.length() <= SAFE_MAX_LONG_LENGTH && second.length() <= SAFE_MAX_LONG_LENGTH) {
			return Long.parseLong( first) - Long.parseLong( second);
		} else {
			return new BigInteger( first).subtract( new BigInteger( second)).longValue();
		}
	}
	/**
	 * Same pairing rules as computeRateColumn, but the result is the plain difference with no time
	 * scaling and no null checks on the data values.
	 */
	public static void computeDeltaColumn( boolean parsing,
		JythonColumn result, Column dataColumn, Column previousDataColumn, Column keyColumn, Column previousKeyColumn) {

		if (dataColumn == null || previousDataColumn == null) {
			// if only one data column exists, the result is filled with nulls
			if (dataColumn != null || previousDataColumn != null) {
				int len = dataColumn != null ? dataColumn.size() : previousDataColumn.size();
				for (int i = 0; i < len; i++) {
					result.append( (String)null);
				}
			}
			return;
		}

		if ((keyColumn == null) != (previousKeyColumn == null)) {
			// one key column is missing, write nulls
			for (int i = 0; i < dataColumn.size(); i++) {
				result.append( (String)null);
			}
            if (log.isDebug() && !parsing) {
                log.debug("missing key column " + keyColumn + " " + previousKeyColumn);
            }
			return;
		}

		int dataRow = 0;
		int previousDataRow = 0;
		// String columns are treated as integer text and subtracted by deltaStrings; other types
		// use double subtraction.
		boolean isString = dataColumn.getDataType().isString();

		while (dataRow < dataColumn.size()) {
			if (keyColumn == null || previousKeyColumn == null) { 
				// we have no key, just dump matching values
				if (previousDataRow < previousDataColumn.size()) {
					if (isString) {
						result.append( deltaStrings( 
										dataColumn.getStringValue(dataRow),
										previousDataColumn.getStringValue(previousDataRow++)));
					} else {
						result.append( dataColumn.getDoubleValue(dataRow) -
										previousDataColumn.getDoubleValue(previousDataRow++));
					}
				} else {
					result.append( (String)null);
				}
				
			} else { // key and previous key, do key match
				
				String keyValue = keyColumn.getStringValue( dataRow);
				if (keyValue == null) {
					result.append( (String)null);
				} else {
					previousDataRow = findKeyInColumn( previousKeyColumn, keyValue);
					
					if (previousDataRow >= 0) {
						
						if (isString) {
							result.append( deltaStrings( 
											dataColumn.getStringValue(dataRow),
											previousDataColumn.getStringValue(previousDataRow)));
						} else {
							result.append( dataColumn.getDoubleValue(dataRow) -
											previousDataColumn.getDoubleValue(previousDataRow));
						}
					} else {
						result.append( (String)null);
					}
				}
			}
			dataRow++;
		}
	}

    /**
     * True when any column argument is empty or any row argument has neither a matching key nor a
     * default; other argument types are ignored.
     */
    public static boolean anyEmptyValues( Object[] values) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof JythonColumn) {
				if (((JythonColumn)values[i]).__len__() == 0) {
					return true;
				}
			} else if (values[i] instanceof JythonRow) {
				if (!((JythonRow)values[i]).keyExists() && !((JythonRow)values[i]).hasDefault()) {
					return true;
				}
			}
		}
		return false;
	}
	
    /**
     * Any argument that is neither a column nor a row makes the result false; an empty array gives
     * true.
     */
    public static boolean allEmptyValues( Object[] values) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof JythonColumn) {
				if (((JythonColumn)values[i]).__len__() > 0) {
					return false;
				}
			} else if (values[i] instanceof JythonRow) {
				if (((JythonRow)values[i]).keyExists() || ((JythonRow)values[i]).hasDefault()) {
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
    }

	/**
	 * Element-wise string comparison; negate swaps the TRUE and FALSE outputs. Example: ["a","b"]
	 * against "a" gives [TRUE, FALSE], or [FALSE, TRUE] when negated. Two columns are compared
	 * only up to the shorter length.
	 */
	public static JythonColumn equals(JythonColumn jythonColumn, PyObject value, boolean negate) {
		PyObject equalVal = negate ? FALSE : TRUE;
		PyObject notEqualVal = negate ? TRUE : FALSE;
	    JythonColumn ret = new JythonColumn(jythonColumn.getDictionary(), DataType.BOOLEAN);
	    int max = jythonColumn.__len__();
	    if (value instanceof JythonColumn) {
	        max = Math.min(max, ((JythonColumn)value).__len__());
	    }
	    for (int i = 0; i < max; i++) {
	        if (value instanceof JythonColumn) {
                ret.append(getStringValue(jythonColumn.get(i)).equals(getStringValue(((JythonColumn)value).get(i))) ? equalVal : notEqualVal);
	        } else {
                ret.append(getStringValue(jythonColumn.get(i)).equals(getStringValue(value)) ? equalVal : notEqualVal);
	        }
	    }
	    return ret;	    
	}
	
	/**
	 * Elements are converted by getStringValue, so null elements become "".
	 */
	public static String[] toStringArray(PyList list) {
		int arraySize = list.__len__();
		String[] array = new String[arraySize];
		for (int j = 0; j < arraySize; j++) {
			array[j] = getStringValue(list.__finditem__(j));
		}
		return array;
	}
	
	/**
	 * Keys and values are stored as strings and overwrite existing map entries with the same key;
	 * list values are logged and skipped.
	 */
	public static void readMap(PyDictionary dict, Map<String, String> map) {
		PyList keys = dict.keys();
		for (int i = 0; i < keys.__len__(); i++) {
			PyObject key = keys.__finditem__( i);
			String keyName = getStringValue( key);
			PyObject value = dict.get( key);
			if (!(value instanceof PyList)) {
				map.put( keyName, getStringValue( value));	
			} else {
                log.error("Unsupported String[] procedure argument: " + value);
			}
		}
	}
	
	/**
	 * Without sequence arguments, the string forms of all values are joined into one PyString,
	 * with nulls contributing "".
	 */
	public static PyObject concat( PyObject[] values, boolean resetNulls) {
		boolean sequence = false;
		for (int i = 0; i < values.length; i++) {
			if (values[i].isSequenceType() && !(values[i] instanceof PyString) ) {
				sequence = true;
				break;
			}
		}
		// If any argument is a non-string sequence the result is a string column. Its length is
		// that of the longest sequence argument, and scalar arguments are repeated on every
		// row.
		if (sequence) {
			// The result takes the dictionary of the first JythonColumn argument; if only other
			// sequences such as lists are present, a column without a dictionary is created.
			JythonColumn ret = null;
			int length = 0;
			for (int i = 0; i < values.length; i++) {
				if (values[i] instanceof JythonColumn) {
					if (ret == null) {
						ret = new JythonColumn( (((JythonColumn)values[i]).getDictionary()), DataType.STRING);
					}
				}
				if (values[i].isSequenceType() && !(values[i] instanceof PyString) ) {
					length = Math.max(length, values[i].__len__());
				}
			}
			if (ret == null) {
				ret = new JythonColumn( DataType.STRING);
			}

            String[] str = new String[length];
            Arrays.fill(str, "");
            // With resetNulls, a null in any sequence at row j marks that row; later pieces for it
            // are skipped and the row becomes null. Example: ["a", None] + "-" + ["x","y"] gives
            // ["a-x", null]. Without resetNulls the null contributes getStringValue's "", giving
            // ["a-x", "-y"].
            BitSet nullValues = new BitSet(length);

            for (int i = 0; i < values.length; i++) {
                if (values[i].isSequenceType() && !(values[i] instanceof PyString) ) {
                    // Shorter sequences add nothing past their own length, so those rows keep only
                    // the text from other arguments.
                    for (int j = 0; j < values[i].__len__(); j++) {
                        if (!resetNulls || !nullValues.get(j)) {
                            PyObject jItem = values[i].__finditem__(j);
                            if (resetNulls && JythonFunctions.isnull(jItem)) {
                                nullValues.set(j);
                            } else {
                                 str[j] = str[j] + getStringValue(jItem);
                            }
                        }

                    }
                } else {
                    // Scalars are appended to every row up to the longest sequence length.
                    for (int j = 0; j < length; j++) {
                        if (!resetNulls || !nullValues.get(j)) {
                            str[j] = str[j] + getStringValue(values[i]);
                        }
                    }
                }
            }

            for (int i = 0; i < length; i++) {
                if (resetNulls && nullValues.get(i)) {
                    ret.append((String)null);
                } else {
                    ret.append(str[i]);
                }
            }
			
			return ret;
		} else {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < values.length; i++) {
				sb.append( getStringValue( values[i]));
			}
			return new PyString( sb.toString());
		}
	}
	
	/**
	 * Checks by identity, so a PyString that reads "null" but is not the NULL instance does not
	 * count.
	 */
	public static boolean anyNullValues( PyObject[] values) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == null || values[i] == NULL || values[i] == Py.None) {
				return true;
			}
		}
		return false;
	}

}
