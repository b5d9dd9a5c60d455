package com.raldaro.adk.data.expression.jython;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.configuration.component.Relationship;
import com.raldaro.adk.configuration.component.RelationshipType;
import com.raldaro.adk.configuration.component.Threshold;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.MutableColumnImpl;
import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.me.MonitoredEntityState;
import com.raldaro.adk.runtime.procedure.CustomCounter;
import com.raldaro.adk.runtime.product.Product;
import com.raldaro.adk.util.SharedObjectDispenser;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.i18n.I18n;
import com.raldaro.adk.util.i18n.LocaleManager;
import com.raldaro.adk.util.log.Log;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.python.core.ClassDictInit;
import org.python.core.Py;
import org.python.core.PyFloat;
import org.python.core.PyInteger;
import org.python.core.PyLong;
import org.python.core.PyObject;
import org.python.core.PyString;

/**
 * A wrapper class containing all of the known Jython functions.
 * 
 */

public class JythonFunctions implements ClassDictInit {

	private static final String JYTHON_FUNCTIONS_CLASSNAME = JythonFunctions.class.getName();

	/**
	 * An array of imported modules that the script engine needs to preload
	 */
	public static final String[] IMPORT_STRINGS = new String[] {
	// add the basic Jython built-in functions
			"from org.python.core.__builtin__ import *",
			// add the ADK/KiAgent functions
			"from " + JYTHON_FUNCTIONS_CLASSNAME + " import *",
			"import " + JYTHON_FUNCTIONS_CLASSNAME + ".trunc as int",
			"import " + JYTHON_FUNCTIONS_CLASSNAME + ".length as rowcount",
			"import " + JYTHON_FUNCTIONS_CLASSNAME + ".isequal as equals",
			"import " + JYTHON_FUNCTIONS_CLASSNAME + ".todouble as double",
			"import " + JYTHON_FUNCTIONS_CLASSNAME + ".toboolean as boolean" };

	/**
	 * The name of the variable containing the Dictionary object for Jython
	 * Evaluator
	 */
	public static final String DICTIONARY = "__jython__dictionary__";

	/**
	 * The name of the variable containing the PyInterpreter object for Jython
	 * Evaluator
	 */
	public static final String INTERPRETER = "__jython__interpreter__";

	/**
	 * The name of the variable containing the PyProperties object for Jython
	 * Evaluator
	 */
	public static final String PROPERTIES = "__properties__";

	/**
	 * Dictionary key from which getlucyinterval reads the interval.
	 */
	public static final String LUCY_INTERVAL = "__Lucy_interval__";

	/**
	 * Determine if diagnose collection is supported.
	 * 
	 * @return true if this is supported.
	 */
	public static PyObject isDiagnoseCollectionSupported() {
		return toJythonBoolean(Product.getProduct().isDiagnoseCollectionSupported());
	}

	/**
	 * Determine if the monitored entity is utilising the extended event
	 * collection facility. Returns true if it is, otherwise false.
	 * 
	 * @return true or false.
	 */
	public static PyObject isUsingExtendedEvents() {
		MonitoredEntity me = getME();
		return toJythonBoolean(me != null && me.isUsingExtendedEvents());
	}

	/**
	 * Is the currently monitored entity a dynamic host?
	 * 
	 * @return true or false.
	 */
	public static PyObject isDynamicHost() {
		MonitoredEntity me = getME();
		return toJythonBoolean(me != null && me.isDynamicHost());
	}

	/**
	 * Any failure, including a missing dictionary, yields null, so the predicates using it answer
	 * false instead of raising.
	 */
	private static MonitoredEntity getME() {
		try {
			PyObject dict = Py.getFrame().getglobal(DICTIONARY);
			if (!(dict instanceof JythonDictionary)) {
				return null;
			}
			return ExpressionFactory.getInstance().getAgent().getMonitoredEntity(((JythonDictionary) dict).getDefaultMonitoredEntityName());
		} catch (Exception exception) {
			return null;
		}
	}

	private static PyObject toJythonBoolean(boolean value) {
		if (value) {
			return JythonUtils.TRUE;
		}
		return JythonUtils.FALSE;
	}

	/**
	 * Jython calls this while it builds the class dictionary. The empty body leaves the public
	 * static methods exposed as they are.
	 */
	public static void classDictInit(PyObject dict) {
	}

	private final static Log log = new Log(JythonFunctions.class);

	/**
	 * Pattern of the date part of a WMI date string.
	 */
	private static final String WMI_DATE_PATTERN_PREFIX = "yyyyMMddHHmmss.SSS";

	/**
	 * Shared array of formatters for WMI dates. SimpleDateFormat is not
	 * thread safe so each shared instance is locked while it is in use.
	 */
	private static final SharedObjectDispenser<DateFormat> wmiDateFormatDispenser = new SharedObjectDispenser<DateFormat>(
			new DateFormat[] { new SimpleDateFormat(WMI_DATE_PATTERN_PREFIX), new SimpleDateFormat(WMI_DATE_PATTERN_PREFIX), new SimpleDateFormat(WMI_DATE_PATTERN_PREFIX),
					new SimpleDateFormat(WMI_DATE_PATTERN_PREFIX), new SimpleDateFormat(WMI_DATE_PATTERN_PREFIX), new SimpleDateFormat(WMI_DATE_PATTERN_PREFIX),
					new SimpleDateFormat(WMI_DATE_PATTERN_PREFIX), new SimpleDateFormat(WMI_DATE_PATTERN_PREFIX) });

	/**
	 * Shared array of formatters for WMI date offsets.
	 */
	private static final SharedObjectDispenser<NumberFormat> offsetFormatDispenser = new SharedObjectDispenser<NumberFormat>(
			new NumberFormat[] { createNumberFormat(), createNumberFormat(), createNumberFormat(), createNumberFormat(), createNumberFormat(), createNumberFormat(),
					createNumberFormat(), createNumberFormat() });

	/**
	 * Dispensers of shared date formatters, keyed by date pattern.
	 */
	private static final Map<String, SharedObjectDispenser<DateFormat>> dateFormatters = new HashMap<String, SharedObjectDispenser<DateFormat>>();

	/**
	 * When the map holds no dispenser for the pattern, a dispenser of ten SimpleDateFormat
	 * instances is built for it. Callers must lock the instance they receive.
	 */
	private static DateFormat getDateFormat(String pattern) {
		SharedObjectDispenser<DateFormat> dispenser = dateFormatters.get(pattern);
		if (dispenser == null) {
			List<DateFormat> formatters = new ArrayList<DateFormat>();
			for (int i = 0; i < 10; i++)
				formatters.add(new SimpleDateFormat(pattern));
			dispenser = new SharedObjectDispenser<DateFormat>(formatters.toArray(new DateFormat[formatters.size()]));
		}
		return dispenser.get();
	}

	private static NumberFormat createNumberFormat() {
		NumberFormat offsetFormat;
		offsetFormat = NumberFormat.getIntegerInstance();
		// A minimum and maximum of three integer digits give fixed-width offsets: 5 formats as
		// "005" and 600 as "600".
		offsetFormat.setMinimumIntegerDigits(3);
		offsetFormat.setMaximumIntegerDigits(3);
		return offsetFormat;
	}

	/**
	 * Set up some undocumented but necessary functions (mostly used in the auto
	 * generated code)
	 */

	/**
	 * Wraps the input string value in a string that is evaluated when used.
	 * 
	 * @param input
	 *            String to evaluate
	 * @return evaluable string
	 */
	public static PyString evalString(PyObject input) {
		// The text stays unevaluated until iff or isTrue evaluates it.
		return new PyEvaluableString(JythonUtils.getStringValue(input));
	}

	/**
	 * Creates the special agent MEDisplayName column based on the current ME
	 * properties.
	 * 
	 * @param jc
	 *            column whose row count gives the number of MEDisplayName
	 *            values to append
	 * @return New column containing MEDisplayNames
	 */
	public static JythonColumn createMEDisplayNameColumn(JythonColumn jc) {
		JythonColumn displayNameColumn = new JythonColumn(jc.getDictionary(), DataType.STRING);
		PyObject meDisplayName = getproperty(new PyString("monitoredEntityDisplayName"));

		// Only a Java null leaves the column empty. JythonUtils.NULL is appended like any other
		// value, once per row of jc.
		if (meDisplayName != null) {
			for (int row = 0; row < jc.__len__(); row++) {
				displayNameColumn.append(meDisplayName);
			}
		}

		return displayNameColumn;
	}

	/**
	 * Creates the special agent DSDomainID column based on the current Domain
	 * property.
	 * 
	 * @param jc
	 *            column whose row count gives the number of DSDomainID values
	 *            to append
	 * @return New column containing DSDomainID values
	 */
	public static JythonColumn createDSDomainIDColumn(JythonColumn jc) {
		JythonColumn domainColumn = new JythonColumn(jc.getDictionary(), DataType.STRING);
		PyString dsDomain = new PyString("");
		try {
			dsDomain = new PyString(ExpressionFactory.getInstance().getAgent().getDomain());
		} catch (ADKRuntimeException exception) { // keep the empty DSDomainID
		}
		// Every row gets the same domain, or an empty string when the agent lookup threw
		// ADKRuntimeException.
		for (int row = 0; row < jc.__len__(); row++) {
			domainColumn.append(dsDomain);
		}

		return domainColumn;
	}

	/**
	 * Creates a pseudo unique key for each row.
	 * 
	 * @param jc
	 *            column whose row count gives the number of keys to create
	 * @return New column containing the row numbers as keys
	 */
	public static JythonColumn createPseudoKeyColumn(JythonColumn jc) {
		JythonColumn pseudoKeyColumn = new JythonColumn(jc.getDictionary(), DataType.LONG);

		for (int row = 0; row < jc.__len__(); row++) {
			// Keys are the row numbers 0 to n-1, unique only within this evaluation.
			pseudoKeyColumn.append(new JythonNumber(row));
		}

		return pseudoKeyColumn;
	}

	public static JythonColumn createIntervalColumn(JythonColumn jc) {
		return jc.createIntervalColumn();
	}

	public static PyObject avg(PyObject[] values) {
		// When every input is empty, an empty DOUBLE column marks the result as having no value.
		if (JythonUtils.allEmptyValues(values)) {
			return new JythonColumn((JythonDictionary) Py.getFrame().getglobal(DICTIONARY), DataType.DOUBLE);
		}

		// Starts at 1 so that calls with only scalars count as one row.
		int maxRowCount = 1;

		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof JythonColumn) {
				maxRowCount = Math.max(maxRowCount, values[i].__len__());
			}
		}

		// Scalar path, taken when no column has more than one row or there is a single argument.
		// Each column adds its whole sum and row count, so avg(column 2, 4, 6) is 12 / 3 = 4 and
		// avg(column 5, 7) is 6.
		if ((maxRowCount == 1) || (values.length == 1)) {
			double total = 0.0;
			int count = 0;

			for (int i = 0; i < values.length; i++) {
				if (values[i] instanceof JythonColumn && !((JythonColumn) values[i]).isNull()) {
					total += ((JythonColumn) values[i]).getSum(-1);
					count += values[i].__len__();
				} else {
					if (values[i] != JythonUtils.NULL) {
						total += JythonUtils.getDoubleValue(values[i]);
						count++;
					}
				}
			}
			return (count > 0) ? new JythonNumber(total / count) : new JythonNumber(0.0);
		}

		// Row-wise path: a column shorter than the longest repeats its last value, so avg(column
		// 1, 2, 3, column 10) gives 5.5, 6 and 6.5.
		double[] result = new double[maxRowCount];

		for (int j = 0; j < maxRowCount; j++) {
			double total = 0.0;
			int count = 0;

			for (int i = 0; i < values.length; i++) {
				if (values[i] instanceof JythonColumn) {
					// Null or empty columns and NULL scalars are left out of both the total and
					// the count.
					if (!((JythonColumn) values[i]).isNull() && values[i].__len__() > 0) {
						if (j < values[i].__len__()) {
							total += ((JythonColumn) values[i]).getValue(j);
						} else {
							total += ((JythonColumn) values[i]).getValue(values[i].__len__() - 1);
						}
						count++;
					}
				} else {
					if (values[i] != JythonUtils.NULL) {
						total += JythonUtils.getDoubleValue(values[i]);
						count++;
					}
				}
			}

			// A row with nothing counted becomes 0.0 instead of NaN.
			if (count > 0) {
				result[j] = total / count;
			} else {
				result[j] = 0.0;
			}
		}

		return JythonUtils.toDoubleColumn(values, result);
	}

	public static PyObject average(PyObject[] values) {
		return avg(values);
	}

	/***************************************************************************
	 * Jython calls sometimes go through to the Java static methods.
	 **************************************************************************/

	/**
	 * choose(c1, "*", 1000, 2000, 3000)
	 */
	public static PyObject choose(PyObject[] values) {

		PyObject result = JythonUtils.NULL;

		// Arguments after the first are read as (match, result) pairs. With an even total count,
		// the final argument is the default: choose(2, 1, "a", 2, "b", "c") gives "b", and
		// choose(3, 1, "a", 2, "b", "c") gives "c".
		if (values.length > 1) {
			if (!(values[0] instanceof JythonColumn)) {
				// single lastvalues case
				if (JythonUtils.isNumericValue(values[0])) {
					double match = JythonUtils.getDoubleValue(values[0]);
					// Stopping before the last element keeps i + 1 in range, so a default is never
					// read as a match. The first matching pair wins.
					for (int i = 1; i < (values.length - 1); i += 2) {
						if (JythonUtils.getDoubleValue(values[i]) == match) {
							result = values[i + 1];
							break;
						}
					}
				} else {
					String match = JythonUtils.getStringValue(values[0]);
					for (int i = 1; i < (values.length - 1); i += 2) {
						if (JythonUtils.getStringValue(values[i]).equals(match)) {
							result = values[i + 1];
							break;
						}
					}
				}
			} else {
				// A column selector is handled per row by the column overload, given the remaining
				// arguments.
				PyObject[] rowValues = new PyObject[values.length - 1];
				System.arraycopy(values, 1, rowValues, 0, values.length - 1);
				result = choose((JythonColumn) values[0], rowValues);
			}

			// No pair matched, so the default applies if one is present. With an odd count the
			// result stays JythonUtils.NULL.
			if (result == JythonUtils.NULL) {
				if ((values.length % 2) == 0) {
					// this is the last default value picker
					result = values[values.length - 1];
				}
			}
		}

		if (log.isDebug()) {
			log.debug("choose1(" + Arrays.toString(values) + "): " + result);
		}
		return result;
	}

	/**
	 * choose(c1, 100, "Small", 200, "Large")
	 */
	public static PyObject choose(JythonColumn column, PyObject[] values) {
		if (log.isDebug()) {
			log.debug("choose2(" + column + "\n" + Arrays.toString(values) + ")");
		}
		// Slot 0 is reserved for each row's selector value; the pairs are copied after it.
		PyObject[] rowValues = new PyObject[values.length + 1];
		System.arraycopy(values, 0, rowValues, 1, values.length);
		// Keyed evaluation picks one row by key. If the chosen result is itself a multi-row
		// column, only the entry at that row's number is returned.
		if (column.getDictionary().isKeyedEvaluation()) {
			JythonRow keyRow = lookupkey(column, column.getDictionary().getKeyedEvaluationKey());
			rowValues[0] = keyRow;
			PyObject result = choose(rowValues);
			if ((result instanceof JythonColumn) && (((JythonColumn) result).__len__() > 1)) {
				JythonColumn jc = (JythonColumn) result;
				result = jc.get(keyRow.getRowNumber());
			}
			return result;
		}
		boolean numeric = true;
		DataType dataType = DataType.DOUBLE;
		// Only result positions 1, 3, and so on are checked. The column is DOUBLE only when every
		// such result is numeric, otherwise STRING; a trailing default at an even index is not
		// checked.
		for (int i = 1; i < values.length; i += 2) {
			if (!JythonUtils.isNumericValue(values[i])) {
				numeric = false;
				break;
			}
		}
		if (!numeric) {
			dataType = DataType.STRING;
		}
		JythonColumn result = new JythonColumn(column.getDictionary(), dataType);
		for (int i = 0; i < column.__len__(); i++) {
			rowValues[0] = column.get(i);
			result.append(choose(rowValues));
		}
		return result;
	}

	public static JythonColumn compare(JythonColumn jc1, PyObject value2) {
		JythonColumn ret = new JythonColumn(jc1.getDictionary(), DataType.DOUBLE);
		int max = jc1.__len__();
		if (value2 instanceof JythonColumn) {
			// With two columns, only the shorter length is compared and the extra rows are
			// dropped.
			max = Math.min(max, ((JythonColumn) value2).__len__());
		}
		for (int i = 0; i < max; i++) {
			if (value2 instanceof JythonColumn) {
				// compareTo returns the character or length difference, not just -1, 0 or 1: "a"
				// against "c" gives -2.
				ret.append(JythonUtils.getStringValue(jc1.get(i)).compareTo(JythonUtils.getStringValue(((JythonColumn) value2).get(i))));
			} else {
				ret.append(JythonUtils.getStringValue(jc1.get(i)).compareTo(JythonUtils.getStringValue(value2)));
			}
		}
		return ret;
	}

	public static JythonNumber compare(PyObject value1, PyObject value2) {
		return new JythonNumber(JythonUtils.getStringValue(value1).compareTo(JythonUtils.getStringValue(value2)));
	}

	public static JythonColumn compareignorecase(JythonColumn jc1, PyObject value2) {
		JythonColumn ret = new JythonColumn(jc1.getDictionary(), DataType.DOUBLE);
		int max = jc1.__len__();
		if (value2 instanceof JythonColumn) {
			max = Math.min(max, ((JythonColumn) value2).__len__());
		}
		for (int i = 0; i < max; i++) {
			if (value2 instanceof JythonColumn) {
				ret.append(JythonUtils.getStringValue(jc1.get(i)).compareToIgnoreCase(JythonUtils.getStringValue(((JythonColumn) value2).get(i))));
			} else {
				ret.append(JythonUtils.getStringValue(jc1.get(i)).compareToIgnoreCase(JythonUtils.getStringValue(value2)));
			}
		}
		return ret;
	}

	/**
	 * Determine the difference, in full days, between the specified time and
	 * the current time.
	 * 
	 * @param param
	 *            date column to calculate how many days until now.
	 * @return number of full days between the date and now.
	 */
	public static PyObject daystonow(PyObject param) {
		if (param instanceof JythonColumn) {
			JythonColumn col = (JythonColumn) param;

			// Only the first row of a DATE column is used; any other input returns None.
			if (col.__len__() > 0 && col.getDataType() == DataType.DATE) {
				PyObject pyObject = col.__finditem__(0);
				if (pyObject instanceof JythonNumber) {
					JythonNumber date = (JythonNumber) pyObject;
					// Integer division by 86,400,000 ms truncates toward zero: 36 hours ago gives
					// 1, and 12 hours in the future gives 0.
					long diff = (System.currentTimeMillis() - (long) date.getValue()) / TimeUtils.DAY_MS;
					if (log.isDebug()) {
						log.debug("daystonow(): days from " + new Date((long) date.getValue()) + " to now is " + diff);
					}
					return new JythonNumber(diff);
				}
			}
		}
		return Py.None;
	}

	public static JythonNumber compareignorecase(PyObject value1, PyObject value2) {
		return new JythonNumber(JythonUtils.getStringValue(value1).compareToIgnoreCase(JythonUtils.getStringValue(value2)));
	}

	public static PyObject concat(PyObject[] values) {
		return JythonUtils.concat(values, false);
	}

	public static PyObject concatex(PyObject[] values) {
		return JythonUtils.concat(values, true);
	}

	public static JythonNumber count(JythonColumn jc) {
		return new JythonNumber(jc.__len__());
	}

	public static JythonNumber count(JythonRow jr) {
		// A row counts as 1 unless it is null.
		return new JythonNumber(jr.isNull() ? 0.0 : 1.0);
	}

	public static JythonColumn delta(JythonColumn jc) {
		return jc.getDelta(-1);
	}

	public static PyObject delta(JythonRow jr) {
		// Without the key or a previous sample there is nothing to subtract from, so an empty
		// DOUBLE column marks "no value".
		return jr.keyExists() && jr.hasPreviousValue() ? jr.getDelta() : new JythonColumn(jr.getOriginatingColumn().getDictionary(), DataType.DOUBLE);
	}

	/**
	 * Computes the delta over the given period.
	 */
	public static JythonColumn delta(JythonColumn jc, PyObject period) {
		return timedelta(jc, period);
	}

	public static PyObject delta(JythonRow jr, PyObject period) {
		return timedelta(jr, period);
	}

	public static JythonColumn deltapct(JythonColumn jc) {
		return delta(jc).getPct(-1);
	}

	public static PyObject deltapct(JythonRow jr) {
		// The percentage is taken from the whole column's result at this row's number.
		return jr.keyExists() && jr.hasPreviousValue() ? new JythonNumber(deltapct(jr.getOriginatingColumn()).getValue(jr.getRowNumber()))
				: new JythonColumn(jr.getOriginatingColumn().getDictionary(), DataType.DOUBLE);
	}

	public static JythonColumn deltapct(JythonColumn jc, PyObject period) {
		return timedeltapct(jc, period);
	}

	public static PyObject deltapct(JythonRow jr, PyObject period) {
		return timedeltapct(jr, period);
	}

	public static PyObject deltasum(PyObject[] values) {
		PyObject deltas[] = new PyObject[values.length];
		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof JythonColumn) {
				deltas[i] = delta((JythonColumn) values[i]);
			} else if (values[i] instanceof JythonRow) {
				deltas[i] = ((JythonRow) values[i]).getDelta();
			} else {
				// Arguments that are neither columns nor rows add nothing.
				deltas[i] = new JythonNumber(0.0);
			}
		}

		return sum(deltas);
	}

	public static PyObject todouble(PyObject obj) {
		if (obj instanceof JythonNumber) {
			// An existing number is returned as the same instance.
			return obj;
		}
		if (isnull(obj)) {
			return Py.None;
		} else {
			return new JythonNumber(JythonUtils.parseDouble(JythonUtils.getStringValue(obj)));
		}
	}

	/**
	 * Returns the passed value bounded between the lower bound and the upper
	 * bound. I.e. If the value is less than the lower bound, then the lower
	 * bound will be returned otherwise if the value is greater than the upper
	 * bound then the upper bound will be returned.
	 * 
	 * @param obj
	 *            JythonNumber
	 * @param lowerBound
	 *            JythonNumber
	 * @param upperBound
	 *            JythonNumber
	 * @return bounded value
	 */
	public static JythonNumber bound(PyObject obj, PyObject lowerBound, PyObject upperBound) {
		double value = JythonUtils.parseDouble(JythonUtils.getStringValue(obj));
		double lower = JythonUtils.parseDouble(JythonUtils.getStringValue(lowerBound));
		double upper = JythonUtils.parseDouble(JythonUtils.getStringValue(upperBound));
		// Lower is tested first, so when lower exceeds upper, bound(5, 10, 0) gives 10 and
		// bound(15, 10, 0) gives 0.
		if (value < lower) {
			value = lower;
		} else if (value > upper) {
			value = upper;
		}
		return new JythonNumber(value);
	}

	public static JythonColumn todouble(JythonColumn jc) {
		JythonColumn ret = new JythonColumn(jc.getDictionary(), DataType.DOUBLE);
		for (int i = 0; i < jc.__len__(); i++) {
			ret.append(todouble(jc.get(i)));
		}
		return ret;
	}

	public static PyObject toboolean(PyObject obj) {
		if (isnull(obj)) {
			return Py.None;
		} else {
			return JythonUtils.parseBoolean(JythonUtils.getStringValue(obj));
		}
	}

	public static JythonColumn toboolean(JythonColumn jc) {
		JythonColumn ret = new JythonColumn(jc.getDictionary(), DataType.BOOLEAN);
		for (int i = 0; i < jc.__len__(); i++) {
			ret.append(toboolean(jc.get(i)));
		}
		return ret;
	}

	public static boolean inerror(JythonColumn jc) {
		JythonTable table = (JythonTable) jc.getDictionary().__finditem__(jc.getIdentifier().getTableName());
		// The table's "_exit" column holds the status. An empty column means no error; any
		// non-zero first value means an error.
		JythonColumn jcError = (JythonColumn) table.__findattr__("_exit");
		if (jcError.__len__() == 0) {
			return false;
		}
		return jcError.getValue(0) != 0.0;
	}

	public static boolean inerror(JythonTable jt) {
		JythonColumn jcError = (JythonColumn) jt.__findattr__("_exit");
		if (jcError.__len__() == 0) {
			return false;
		}
		return jcError.getValue(0) != 0.0;
	}

	public static JythonColumn isequal(JythonColumn jc1, PyObject value2) {
		return JythonUtils.equals(jc1, value2, false);
	}

	public static JythonColumn isnotequal(JythonColumn jc1, PyObject value2) {
		return JythonUtils.equals(jc1, value2, true);
	}

	public static boolean isequal(PyObject value1, PyObject value2) {
		// The string forms are compared, case-sensitively.
		return JythonUtils.getStringValue(value1).equals(JythonUtils.getStringValue(value2));
	}

	public static JythonColumn equalsignorecase(JythonColumn jc1, PyObject value2) {
		JythonColumn ret = new JythonColumn(jc1.getDictionary(), DataType.BOOLEAN);
		int max = jc1.__len__();
		if (value2 instanceof JythonColumn) {
			// With two columns, only the shorter length is compared and the extra rows are
			// dropped.
			max = Math.min(max, ((JythonColumn) value2).__len__());
		}
		for (int i = 0; i < max; i++) {
			if (value2 instanceof JythonColumn) {
				ret.append(JythonUtils.getStringValue(jc1.get(i)).equalsIgnoreCase(JythonUtils.getStringValue(((JythonColumn) value2).get(i))) ? JythonUtils.TRUE
						: JythonUtils.FALSE);
			} else {
				ret.append(JythonUtils.getStringValue(jc1.get(i)).equalsIgnoreCase(JythonUtils.getStringValue(value2)) ? JythonUtils.TRUE : JythonUtils.FALSE);
			}
		}
		return ret;
	}

	public static boolean equalsignorecase(PyObject value1, PyObject value2) {
		return JythonUtils.getStringValue(value1).equalsIgnoreCase(JythonUtils.getStringValue(value2));
	}

	public static int findRow(PyObject column, PyObject value) {
		if (!(column instanceof JythonColumn)) {
			return -1; // No row found
		}
		return ((JythonColumn) column).findRow(value);
	}

	public static JythonTable gettable(PyObject tableName) {
		PyObject dict = Py.getFrame().getglobal(DICTIONARY);
		// With no dictionary in the frame, the result is null.
		if (!(dict instanceof JythonDictionary)) {
			return null;
		}
		JythonDictionary jd = (JythonDictionary) dict;
		return jd.findTable(JythonUtils.getStringValue(tableName));
	}

	public static JythonTable gettable(PyObject packageName, PyObject tableName) {
		PyObject dict = Py.getFrame().getglobal(DICTIONARY);
		if (!(dict instanceof JythonDictionary)) {
			return null;
		}
		JythonDictionary jd = (JythonDictionary) dict;
		// Qualified names take the form package$table, and with an owner the form
		// customerObject:package$table.
		return jd.findTable(JythonUtils.getStringValue(packageName) + '$' + JythonUtils.getStringValue(tableName));
	}

	public static JythonTable gettable(PyObject customerObjectName, PyObject packageName, PyObject tableName) {
		PyObject dict = Py.getFrame().getglobal(DICTIONARY);
		if (!(dict instanceof JythonDictionary)) {
			return null;
		}
		JythonDictionary jd = (JythonDictionary) dict;

		return jd.findTable(JythonUtils.getStringValue(customerObjectName) + ':' + JythonUtils.getStringValue(packageName) + '$' + JythonUtils.getStringValue(tableName));
	}

	public static PyObject iff(PyObject condition, PyObject trueObject, PyObject falseObject) {
		PyObject result = null;
		// Only the chosen branch's evaluable string is evaluated, so an expression wrapped by
		// evalString in the other branch never runs.
		if (isTrue(condition)) {
			result = trueObject instanceof PyEvaluableString ? ((PyEvaluableString) trueObject).evaluate() : trueObject;
		} else {
			result = falseObject instanceof PyEvaluableString ? ((PyEvaluableString) falseObject).evaluate() : falseObject;
		}
		if (log.isDebug()) {
			log.debug("iff1()\nCondition: " + condition + "\ntObject:   " + trueObject + "\nfObject:   " + falseObject + "\nResult:    " + result);
		}
		return result;
	}

	public static PyObject iff(JythonColumn conditionColumn, PyObject trueObject, PyObject falseObject) {
		if (conditionColumn == null)
			return null;
		if (conditionColumn.__len__() == 0) {
			return new JythonColumn(conditionColumn.getDictionary(), DataType.STRING);
		}
		// A single-row condition is treated as a scalar, so the result is the branch value itself
		// rather than a column.
		if (conditionColumn.__len__() == 1) {
			return iff(conditionColumn.get(0), trueObject, falseObject);
		}
		// Both branches are evaluated once up front, not per row.
		PyObject trueResult = trueObject instanceof PyEvaluableString ? ((PyEvaluableString) trueObject).evaluate() : trueObject;
		boolean trueCol = trueResult instanceof JythonColumn;
		int trueLen = trueCol ? ((JythonColumn) trueResult).__len__() : 0;
		PyObject falseResult = falseObject instanceof PyEvaluableString ? ((PyEvaluableString) falseObject).evaluate() : falseObject;
		boolean falseCol = falseResult instanceof JythonColumn;
		int falseLen = falseCol ? ((JythonColumn) falseResult).__len__() : 0;
		List<Object> resultList = new ArrayList<Object>();
		DataType dataType = DataType.STRING;
		// Raw stored values are read here, not PyObjects. That is why the Number, PyObject, null
		// and other cases are handled when the result is built below.
		for (int i = 0; i < conditionColumn.getValues().size(); i++) {
			Object result = null;
			if (isTrue(conditionColumn.getValues().getValue(i))) {
				if (trueCol) {
					// A column branch shorter than the condition yields null for the missing rows.
					if (trueLen > i) {
						result = ((JythonColumn) trueResult).getValues().getValue(i);
					}
				} else {
					result = trueResult;
				}
			} else {
				if (falseCol) {
					if (falseLen > i) {
						result = ((JythonColumn) falseResult).getValues().getValue(i);
					}
				} else {
					result = falseResult;
				}
			}
			if (result instanceof Number) {
				resultList.add(new Double(((Number) result).doubleValue()));
				// One numeric result makes the whole result column DOUBLE; non-numeric entries are
				// still appended to it.
				dataType = DataType.DOUBLE;
			} else {
				resultList.add(result);
			}
		}
		JythonColumn ret = new JythonColumn(conditionColumn.getDictionary(), dataType);
		for (Object result : resultList) {
			if (result instanceof Number) {
				ret.append(((Number) result).doubleValue());
			} else if (result instanceof PyObject) {
				ret.append((PyObject) result);
			} else if (result == null) {
				ret.append((String) null);
			} else {
				ret.append(result.toString());
			}
		}
		if (log.isDebug()) {
			log.debug("iff2()\nCondition: " + conditionColumn + "\ntObject:   " + trueObject + "\nfObject:   " + falseObject + "\nResult:    " + ret);
		}
		return ret;
	}

	/**
	 * Convert the object passed to a boolean value.
	 * 
	 * @param value
	 *            to interpret.
	 * @return true or false depending on the interpretation of the string value
	 *         or double value != 0.
	 */
	public static boolean isTrue(Object value) {
		if (value == null)
			return false;
		// Order matters: identity with the shared TRUE and FALSE comes first, then the words
		// "true" and "false" in any case, and only then evaluation or numeric checks.
		if (value == JythonUtils.TRUE) {
			return true;
		}
		if (value == JythonUtils.FALSE) {
			return false;
		}
		String stringValue = value.toString();
		if ("true".equalsIgnoreCase(stringValue)) {
			return true;
		}
		if ("false".equalsIgnoreCase(stringValue)) {
			return false;
		}
		// An evaluable string whose text is not "true" or "false" is evaluated and counts as true
		// when the result is non-zero.
		if (value instanceof PyEvaluableString) {
			return JythonUtils.getDoubleValue(((PyEvaluableString) value).evaluate()) != 0.0;
		}
		if (value instanceof PyObject) {
			PyObject pyObject = (PyObject) value;
			if (JythonUtils.isNumericValue(pyObject)) {
				return JythonUtils.getDoubleValue((PyObject) value) != 0.0;
			}
			// A non-numeric PyObject is true only for the text "true". The check above already
			// caught that text, so such objects end as false here.
			return "true".equalsIgnoreCase(pyObject.toString());
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0.0;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		// A plain String is parsed as a double: "1.5" is true, "0" is false, and "yes" falls
		// through to false.
		if (value instanceof String) {
			try {
				return Double.parseDouble(stringValue) != 0.0;
			} catch (NumberFormatException exception) {
				// Nothing to do here. Just fall through.
			}
		}
		return false;
	}

	/**
	 * Is the passed data object "NULL" or doesn't exist?
	 * 
	 * @param po
	 *            to test.
	 * @return true if the PyObject is null or is Py.None otherwise false.
	 */
	public static boolean isnull(PyObject po) {
		// These three forms all mean "no value". Rows, columns and tables have their own emptiness
		// tests, and anything else is not null.
		if (po == null || po == Py.None || po == JythonUtils.NULL) {
			return true;
		} else {
			if (po instanceof JythonRow) {
				return ((JythonRow) po).isNull();
			}
			if (po instanceof JythonColumn) {
				return ((JythonColumn) po).isNull();
			}
			if (po instanceof JythonTable) {
				return !((JythonTable) po).dataExists();
			}
			return false;
		}
	}

	/**
	 * Is the currently monitored entity hosted by vmWare?
	 */
	public static boolean isHostVMWare() {
		return isHost("vmware");
	}

	/**
	 * Is the currently monitored entity hosted by hyperV?
	 */
	public static boolean isHostHyperV() {
		return isHost("hyperv");
	}

	private static boolean isHost(String brand) {
		if (log.isDebug()) {
			log.debug("isHost()");
		}
		PyObject dict = Py.getFrame().getglobal(DICTIONARY);
		if (dict instanceof JythonDictionary) {
			// In parsing mode no entity is consulted and the answer is false.
			if (((JythonDictionary) dict).getParsingMode()) {
				return false;
			}
			MonitoredEntity me = ExpressionFactory.getInstance().getAgent().getMonitoredEntity(((JythonDictionary) dict).getDefaultMonitoredEntityName());

			if (null != me) {
				MonitoredEntity hostedByMe = me.getHostME();
				if (null != hostedByMe) {
					// The brand is compared exactly, so case must match the lowercase names passed
					// in.
					return hostedByMe.getTechnologyComponent().getBrand().equals(brand);
				}
			}
		}
		return false;
	}

	/**
	 * Search a column to determine if the unique value of the key is contained
	 * within it.
	 * 
	 * @param jc
	 *            Column of data to search.
	 * @param keyValue
	 *            key to find.
	 * @return true or false based on if the key is found within the column data
	 *         or not.
	 */
	public static boolean keyexists(JythonColumn jc, PyString keyValue) {
		// A non-negative row number means the key was found.
		return jc.getRowNumberForKeyValue(keyValue.toString(), -1, false) >= 0;
	}

	/**
	 * Get the length of a column.
	 * 
	 * @return length of the column.
	 */
	public static JythonNumber length(PyObject obj) {
		return new JythonNumber(obj.__len__());
	}

	/**
	 * Localize a column
	 */
	public static JythonColumn localize(PyString locale, JythonColumn jc) {
		JythonColumn ret = new JythonColumn(jc.getDictionary(), DataType.STRING);
		// Columns that are not I18N strings are copied as plain text.
		if (jc.getValues().getDataType() != DataType.I18N_STRING) {
			for (int i = 0; i < jc.__len__(); i++) {
				ret.append(JythonUtils.getStringValue(jc.get(i)));
			}
		} else {
			for (int i = 0; i < jc.__len__(); i++) {
				String params = JythonUtils.getStringValue(jc.get(i));
				Object[] values = I18n.toArray(params);
				String message = I18n.toLocalizedString(LocaleManager.getLocale(JythonUtils.getStringValue(locale)), values);
				ret.append(message);
			}
		}
		return ret;
	}

	public static PyString localize(PyString locale, PyString params) {
		String paramsString = JythonUtils.getStringValue(params);
		Object[] values = I18n.toArray(paramsString);
		String message = I18n.toLocalizedString(LocaleManager.getLocale(JythonUtils.getStringValue(locale)), values);
		return new PyString(message);
	}

	/**
	 * localize()
	 * "<parametrized message in the template with named parameters indicated as '<key>'>, k1, v1, k2, v2, ... "
	 */
	public static PyObject localize(PyObject[] params) {
		// Fewer than a locale and one parameter gives an empty string.
		if (params.length < 2) {
			return new PyString("");
		}

		// A locale plus a single column gives the localized first row.
		if (params[0] instanceof PyString && params[1] instanceof JythonColumn && params.length == 2) {
			return localize((PyString) params[0], (JythonColumn) params[1]).get(0);
		}

		// Assign parameter values to the message pattern.
		String[] values = new String[params.length - 1];

		for (int i = 1; i < params.length; i++) {
			values[i - 1] = JythonUtils.getStringValue(params[i]);
		}

		return new PyString(I18n.toLocalizedString(LocaleManager.getLocale(JythonUtils.getStringValue(params[0])), values));
	}

	public static JythonColumn log10(JythonColumn jc) {
		JythonColumn newList = new JythonColumn(jc.getDictionary(), DataType.DOUBLE);

		for (int i = 0; i < jc.__len__(); i++) {
			double value = jc.getValue(i);
			// Math.log10 gives -Infinity for 0 and NaN for negative values.
			newList.append(Math.log10(value));
		}

		return newList;
	}

	public static JythonRow lookupkey(JythonColumn jc, PyObject keyValue) {
		return new JythonRow(jc, -1, JythonUtils.getStringValue(keyValue));
	}

	public static JythonRow lookupkey(JythonColumn jc, String keyValue) {
		return new JythonRow(jc, -1, keyValue);
	}

	public static JythonRow lookupkey(JythonColumn jc, PyString keyValue, PyObject defaultValue) {
		return new JythonRow(jc, -1, JythonUtils.getStringValue(keyValue), JythonUtils.getStringValue(defaultValue));
	}

	/**
	 * Use java.util.regex.Pattern to perform the match.
	 * 
	 * @param jc
	 *            Column of data values to check.
	 * @param regex
	 *            string (i.e. '.*ABC.*')
	 * @return Column containing true or false indicating a match or a
	 *         not-match.
	 */
	public static JythonColumn match(JythonColumn jc, PyString regex) {
		// The pattern is compiled once per call. matches() requires the whole string to match, so
		// a contains test needs ".*ABC.*".
		Pattern matcher = Pattern.compile(regex.toString());
		JythonColumn ret = new JythonColumn(jc.getDictionary(), DataType.BOOLEAN);
		for (int i = 0; i < jc.__len__(); i++) {
			if (matcher.matcher(JythonUtils.getStringValue(jc.get(i))).matches()) {
				ret.append(JythonUtils.TRUE);
			} else {
				ret.append(JythonUtils.FALSE);
			}
		}
		return ret;
	}

	/**
	 * Use java.util.regex.Pattern.matches() to perform the match.
	 * 
	 * @param value
	 *            String to check.
	 * @param regex
	 *            string (i.e. '.*ABC.*')
	 * @return true or false to indicate a match or a not-match.
	 */
	public static boolean match(PyObject value, PyObject regex) {
		// The whole value must match, not just a part of it.
		return Pattern.matches(JythonUtils.getStringValue(regex), JythonUtils.getStringValue(value));
	}

	public static PyObject max(PyObject[] values) {
		// Any empty or NULL argument makes the whole result an empty DOUBLE column. This is
		// checked before the string case.
		if (JythonUtils.anyEmptyValues(values) || JythonUtils.anyNullValues(values)) {
			return new JythonColumn((JythonDictionary) Py.getFrame().getglobal(DICTIONARY), DataType.DOUBLE);
		}

		// If any argument is a string, the comparison is lexicographic on text, so "9" is greater
		// than "10".
		if (JythonUtils.anyStringValues(values)) {
			if (values.length == 0) {
				return new PyString("");
			}

			String max = JythonUtils.getMaxStringValue(values[0]);

			for (int i = 1; i < values.length; i++) {
				String str = JythonUtils.getMaxStringValue(values[i]);
				if (str.compareTo(max) > 0) {
					max = str;
				}
			}

			return new PyString(max);
		}

		if (values.length == 0) {
			return new JythonNumber(0.0);
		}

		int maxRowCount = 1;

		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof JythonColumn) {
				maxRowCount = Math.max(maxRowCount, values[i].__len__());
			}
		}

		if ((maxRowCount == 1) || (values.length == 1)) {
			double max = JythonUtils.getMaxDoubleValue(values[0]);

			for (int i = 1; i < values.length; i++) {
				max = Math.max(max, JythonUtils.getMaxDoubleValue(values[i]));
			}

			return new JythonNumber(max);
		}

		// Row-wise path as in sum: max(column 1, 5, 2, column 3) gives 3, 5 and 3.
		double[] result = new double[maxRowCount];

		for (int j = 0; j < maxRowCount; j++) {
			double max = Double.NEGATIVE_INFINITY;

			for (int i = 0; i < values.length; i++) {
				if (values[i] instanceof JythonColumn) {
					if (j < values[i].__len__()) {
						max = Math.max(max, ((JythonColumn) values[i]).getValue(j));
					} else {
						max = Math.max(max, ((JythonColumn) values[i]).getValue(values[i].__len__() - 1));
					}
				} else {
					if (values[i] != JythonUtils.NULL) {
						max = Math.max(JythonUtils.getDoubleValue(values[i]), max);
					}
				}
			}

			result[j] = max;
		}

		return JythonUtils.toDoubleColumn(values, result);
	}

	public static PyObject first(JythonColumn column) {
		// An empty column gives NULL.
		if (column.__len__() == 0) {
			return JythonUtils.NULL;
		}
		return column.get(0);
	}

	public static PyObject min(PyObject[] values) {
		if (JythonUtils.anyEmptyValues(values) || JythonUtils.anyNullValues(values)) {
			return new JythonColumn((JythonDictionary) Py.getFrame().getglobal(DICTIONARY), DataType.DOUBLE);
		}

		// A string argument switches to lexicographic text comparison, so "10" is less than "9".
		if (JythonUtils.anyStringValues(values)) {
			if (values.length == 0) {
				return new PyString("");
			}

			String min = JythonUtils.getMinStringValue(values[0]);

			for (int i = 1; i < values.length; i++) {
				String str = JythonUtils.getMinStringValue(values[i]);
				if (str.compareTo(min) < 0) {
					min = str;
				}
			}

			return new PyString(min);
		}

		if (values.length == 0) {
			return new JythonNumber(0.0);
		}

		int maxRowCount = 1;

		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof JythonColumn) {
				maxRowCount = Math.max(maxRowCount, values[i].__len__());
			}
		}

		if ((maxRowCount == 1) || (values.length == 1)) {
			double min = JythonUtils.getMinDoubleValue(values[0]);

			for (int i = 1; i < values.length; i++) {
				min = Math.min(min, JythonUtils.getMinDoubleValue(values[i]));
			}

			return new JythonNumber(min);
		}

		double[] result = new double[maxRowCount];

		for (int j = 0; j < maxRowCount; j++) {
			// Starts at the largest finite double. This path is reached only when some column has
			// more than one row, so every row gets at least one column value.
			double min = Double.MAX_VALUE;

			for (int i = 0; i < values.length; i++) {
				if (values[i] instanceof JythonColumn) {
					if (j < values[i].__len__()) {
						min = Math.min(min, ((JythonColumn) values[i]).getValue(j));
					} else {
						min = Math.min(min, ((JythonColumn) values[i]).getValue(values[i].__len__() - 1));
					}
				} else {
					if (values[i] != JythonUtils.NULL) {
						min = Math.min(JythonUtils.getDoubleValue(values[i]), min);
					}
				}
			}

			result[j] = min;
		}

		return JythonUtils.toDoubleColumn(values, result);
	}

	public static JythonColumn movingtimeaverage(JythonColumn jythonColumn, PyObject period) {
		return jythonColumn.deriveColumnForPeriod(period, JythonColumnOperation.AVERAGE);
	}

	public static PyObject movingtimeaverage(JythonRow jythonRow, PyObject period) {
		int iPeriod = (int) JythonUtils.getDoubleValue(period);
		JythonRow[] rows = jythonRow.getRowHistoryForPeriod(-1, iPeriod);
		// With no history in the period, an empty column marks "no value"; otherwise the mean of
		// the samples is returned.
		if ((rows == null) || (rows.length == 0)) {
			return new JythonColumn(jythonRow.getOriginatingColumn().getDictionary(), DataType.DOUBLE);
		}
		double sum = 0;
		for (int i = 0; i < rows.length; i++) {
			sum += rows[i].getValue();
		}
		return new JythonNumber(sum / rows.length);
	}

	public static JythonColumn movingsampleaverage(JythonColumn jythonColumn, PyObject numberOfSamples) {
		return jythonColumn.deriveColumnForSamples(numberOfSamples, JythonColumnOperation.AVERAGE);
	}

	public static PyObject movingsampleaverage(JythonRow jythonRow, PyObject numberOfSamples) {
		int samples = (int) JythonUtils.getDoubleValue(numberOfSamples);
		JythonRow[] rows = jythonRow.getRowHistoryForSamples(-1, samples);
		if ((rows == null) || (rows.length == 0)) {
			return new JythonColumn(jythonRow.getOriginatingColumn().getDictionary(), DataType.DOUBLE);
		}
		double sum = 0;
		for (int i = 0; i < rows.length; i++) {
			sum += rows[i].getValue();
		}
		return new JythonNumber(sum / rows.length);
	}

	public static PyObject pct(JythonRow jr) {
		// A row with a default still gives a number when its key is missing.
		return (jr.keyExists() || jr.hasDefault()) ? new JythonNumber(jr.getPct()) : new JythonColumn(jr.getOriginatingColumn().getDictionary(), DataType.DOUBLE);
	}

	public static JythonColumn pct(JythonColumn jc) {
		return jc.getPct(-1);
	}

	public static JythonColumn pos(JythonColumn jc, PyString match) {
		JythonColumn ret = new JythonColumn(jc.getDictionary(), DataType.DOUBLE);
		String str = match.toString();
		for (int i = 0; i < jc.__len__(); i++) {
			int idx = JythonUtils.getStringValue(jc.get(i)).indexOf(str);
			// A missing substring gives -1; otherwise the zero-based index is used.
			if (idx < 0) {
				ret.append(-1.0);
			} else {
				ret.append(idx);
			}
		}
		return ret;
	}

	public static PyObject pos(PyObject value, PyString match) {
		int idx = JythonUtils.getStringValue(value).indexOf(match.toString());
		if (idx < 0) {
			return new JythonNumber(-1.0);
		}
		return new JythonNumber(idx);
	}

	private static final Random rnd = new Random();

	public static PyObject random() {
		// Values lie in [0, 1); java.util.Random can be shared between threads.
		return new JythonNumber(rnd.nextDouble());
	}

	private static JythonColumn toPositive(JythonColumn col) {
		JythonColumn ret = new JythonColumn(col.getDictionary(), DataType.DOUBLE);
		for (int i = 0; i < col.__len__(); i++) {
			// Negative values become 0.0: -3 gives 0.0, and 4 stays 4.
			ret.append(Math.max(0.0, col.getValue(i)));
		}
		return ret;
	}

	private static PyObject toPositive(PyObject value) {
		if (value instanceof JythonNumber) {
			return new JythonNumber(Math.max(0.0, ((JythonNumber) value).getValue()));
		}
		// Only numbers are clamped. The empty column that the row functions use for "no value"
		// passes through unchanged.
		return value;
	}

	public static JythonColumn positiveRate(JythonColumn jc) {
		return toPositive(rate(jc));
	}

	public static PyObject positiveRate(JythonRow jr) {
		return toPositive(rate(jr));
	}

	public static JythonColumn positiveRate(JythonColumn jc, PyObject period) {
		return toPositive(rate(jc, period));
	}

	public static PyObject positiveRate(JythonRow jr, PyObject period) {
		return toPositive(rate(jr, period));
	}

	public static JythonColumn positiveDelta(JythonColumn jc) {
		return toPositive(delta(jc));
	}

	public static PyObject positiveDelta(JythonRow jr) {
		return toPositive(delta(jr));
	}

	public static JythonColumn positiveDelta(JythonColumn jc, PyObject period) {
		return toPositive(delta(jc, period));
	}

	public static PyObject positiveDelta(JythonRow jr, PyObject period) {
		return toPositive(delta(jr, period));
	}

	public static JythonColumn positiveRatePct(JythonColumn jc) {
		return toPositive(ratepct(jc));
	}

	public static PyObject positiveRatePct(JythonRow jr) {
		return toPositive(ratepct(jr));
	}

	public static JythonColumn positiveRatePct(JythonColumn jc, PyObject period) {
		return toPositive(ratepct(jc, period));
	}

	public static PyObject positiveRatePct(JythonRow jr, PyObject period) {
		return toPositive(ratepct(jr, period));
	}

	public static JythonColumn rate(JythonColumn jc) {
		return jc.getRate(-1);
	}

	public static PyObject rate(JythonRow jr) {
		return jr.keyExists() && jr.hasPreviousValue() ? jr.getRate() : new JythonColumn(jr.getOriginatingColumn().getDictionary(), DataType.DOUBLE);
	}

	public static JythonColumn rate(JythonColumn jc, PyObject period) {
		return timerate(jc, period);
	}

	public static PyObject rate(JythonRow jr, PyObject period) {
		return timerate(jr, period);
	}

	public static JythonColumn ratepct(JythonColumn jc) {
		return rate(jc).getPct(-1);
	}

	public static PyObject ratepct(JythonRow jr) {
		return jr.keyExists() && jr.hasPreviousValue() ? new JythonNumber(ratepct(jr.getOriginatingColumn()).getValue(jr.getRowNumber())) : new JythonColumn(jr
				.getOriginatingColumn().getDictionary(), DataType.DOUBLE);
	}

	public static JythonColumn ratepct(JythonColumn jc, PyObject period) {
		return timeratepct(jc, period);
	}

	public static PyObject ratepct(JythonRow jr, PyObject period) {
		return timeratepct(jr, period);
	}

	public static PyObject ratesum(PyObject[] values) {
		PyObject rates[] = new PyObject[values.length];
		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof JythonColumn) {
				rates[i] = rate((JythonColumn) values[i]);
			} else if (values[i] instanceof JythonRow) {
				rates[i] = ((JythonRow) values[i]).getRate();
			} else {
				// Arguments that are neither columns nor rows add nothing.
				rates[i] = new JythonNumber(0.0);
			}
		}

		return sum(rates);
	}

	public static JythonColumn replace(JythonColumn jc, PyString match, PyString replacement) {
		JythonColumn ret = new JythonColumn(jc.getDictionary(), DataType.STRING);
		String sMatch = match.toString();
		String sReplacement = replacement.toString();
		for (int i = 0; i < jc.__len__(); i++) {
			// replaceAll treats match as a regular expression and gives $ and \ special meaning in
			// the replacement, so "." matches any character.
			ret.append(JythonUtils.getStringValue(jc.get(i)).replaceAll(sMatch, sReplacement));
		}
		return ret;
	}

	public static PyObject replace(PyObject value, PyString match, PyString replacement) {
		return new PyString(JythonUtils.getStringValue(value).replaceAll(match.toString(), replacement.toString()));
	}

	public static JythonNumber round(PyObject value) {
		// floor(x + 0.5) rounds halves upward: 2.5 gives 3 and -2.5 gives -2.
		return new JythonNumber(Math.floor(JythonUtils.getDoubleValue(value) + 0.5));
	}

	public static JythonColumn round(JythonColumn value, int numDecPoints) {
		JythonColumn ret = new JythonColumn(value.getDictionary(), DataType.DOUBLE);
		// Scaling by 10 to the power numDecPoints comes before rounding. 1.2345 with 2 gives
		// round(123.45) / 100 = 1.23; 1234 with -1 gives round(123.4) * 10 = 1230.
		double mult = Math.pow(10, numDecPoints);
		for (int i = 0; i < value.__len__(); i++) {
			ret.append((((double) Math.round(value.getValue(i) * mult)) / mult));
		}
		return ret;
	}

	public static JythonColumn round(JythonColumn value) {
		JythonColumn ret = new JythonColumn(value.getDictionary(), DataType.DOUBLE);
		for (int i = 0; i < value.__len__(); i++) {
			// Math.round also rounds halves upward, matching round(PyObject).
			ret.append(Math.round(value.getValue(i)));
		}
		return ret;
	}

	public static PyString string(PyObject value) {
		return new PyString(JythonUtils.getStringValue(value));
	}

	public static PyString substring(PyObject value, PyObject offset) {
		String text = JythonUtils.getStringValue(value);
		int textOffset = (int) JythonUtils.getDoubleValue(offset);
		// The offset is truncated to an int. An offset outside the text gives "" instead of
		// throwing.
		if ((textOffset < 0) || (textOffset >= text.length())) {
			return new PyString("");
		}
		return new PyString(text.substring(textOffset));
	}

	public static PyString substring(PyObject value, PyObject offset, PyObject length) {
		String text = JythonUtils.getStringValue(value);
		int textOffset = (int) JythonUtils.getDoubleValue(offset);
		int textLength = (int) JythonUtils.getDoubleValue(length);
		if ((textOffset < 0) || (textOffset >= text.length())) {
			return new PyString("");
		}
		if (textLength <= 0) {
			return new PyString("");
		}
		// The length is clamped to the end of the text: "abcdef" from 4 for 5 gives "ef".
		if (textLength + textOffset > text.length()) {
			textLength = text.length() - textOffset;
		}
		return new PyString(text.substring(textOffset, textOffset + textLength));
	}

	public static JythonColumn substring(JythonColumn value, PyObject offset) {
		int textOffset = (int) JythonUtils.getDoubleValue(offset);
		JythonColumn ret = new JythonColumn(value.getDictionary(), DataType.STRING);
		for (int i = 0; i < value.__len__(); i++) {
			String text = JythonUtils.getStringValue(value.get(i));
			if ((textOffset < 0) || (textOffset >= text.length())) {
				ret.append("");
			} else {
				ret.append(text.substring(textOffset));
			}
		}
		return ret;
	}

	public static JythonColumn substring(JythonColumn value, PyObject offset, PyObject length) {
		JythonColumn ret = null;
		if (value == null) {
			// A null column gives an empty STRING column with no dictionary.
			ret = new JythonColumn(DataType.STRING);
		} else {
			int textOffset = (int) JythonUtils.getDoubleValue(offset);
			int textLength = (int) JythonUtils.getDoubleValue(length);
			ret = new JythonColumn(value.getDictionary(), DataType.STRING);

			for (int i = 0; i < value.__len__(); i++) {
				String text = JythonUtils.getStringValue(value.get(i));
				if ((textOffset < 0) || (textOffset >= text.length())) {
					ret.append("");
				} else {
					if (textLength <= 0) {
						ret.append("");
					} else {
						int copy = textLength;
						if (textLength + textOffset > text.length()) {
							copy = text.length() - textOffset;
						}

						ret.append(text.substring(textOffset, textOffset + copy));
					}
				}
			}
		}

		return ret;
	}

	public static void sleep(PyObject obj) {
		try {
			// Negative or interrupted sleeps are swallowed. InterruptedException clears the
			// thread's interrupt status, and it is not restored here.
			Thread.sleep((long) (JythonUtils.getDoubleValue(obj)));
		} catch (Exception ex) {
		}
	}

	public static JythonColumn string(JythonColumn jc) {
		JythonColumn ret = new JythonColumn(jc.getDictionary(), DataType.STRING);
		for (int i = 0; i < jc.__len__(); i++) {
			ret.append(JythonUtils.getStringValue(jc.get(i)));
		}
		return ret;
	}

	public static PyString tostring(JythonColumn jc) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < jc.__len__(); i++) {
			// Values are joined without a separator: "a" and "b" give "ab".
			result.append(JythonUtils.getStringValue(jc.get(i)));
		}
		return new PyString(result.toString());
	}

	public static PyObject sum(PyObject[] values) {
		JythonDictionary dict = (JythonDictionary) Py.getFrame().getglobal(DICTIONARY);
		// In parsing mode no data is read; 0.0 lets the expression be checked without values.
		if (dict != null && dict.getParsingMode()) {
			return new JythonNumber(0.0);
		}

		if (JythonUtils.allEmptyValues(values)) {
			return new JythonColumn(dict, DataType.DOUBLE);
		}

		int maxRowCount = 1;

		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof JythonColumn) {
				maxRowCount = Math.max(maxRowCount, values[i].__len__());
			}
		}

		// Scalar path: each column adds its whole sum, so sum(column 1, 2, 3) is 6.
		if ((maxRowCount == 1) || (values.length == 1)) {
			double total = 0.0;

			for (int i = 0; i < values.length; i++) {
				if (values[i] instanceof JythonColumn) {
					total += ((JythonColumn) values[i]).getSum(-1);
				} else {
					if (values[i] != JythonUtils.NULL) {
						total += JythonUtils.getDoubleValue(values[i]);
					}
				}
			}

			return new JythonNumber(total);
		}

		// Row-wise path: shorter columns repeat their last value, so sum(column 1, 2, 3, column
		// 10) gives 11, 12 and 13. NULL scalars add nothing.
		double[] result = new double[maxRowCount];

		for (int j = 0; j < maxRowCount; j++) {
			double total = 0.0;

			for (int i = 0; i < values.length; i++) {
				if (values[i] instanceof JythonColumn) {
					if (j < values[i].__len__()) {
						total += ((JythonColumn) values[i]).getValue(j);
					} else {
						total += ((JythonColumn) values[i]).getValue(values[i].__len__() - 1);
					}
				} else {
					if (values[i] != JythonUtils.NULL) {
						total += JythonUtils.getDoubleValue(values[i]);
					}
				}
			}

			result[j] = total;
		}

		return JythonUtils.toDoubleColumn(values, result);
	}

	public static boolean tableexists(JythonTable table) {
		return table.dataExists();
	}

	public static JythonColumn timedelta(JythonColumn jc, PyObject period) {
		// The period is truncated to an int before the history is fetched.
		int iPeriod = (int) JythonUtils.getDoubleValue(period);
		JythonColumn ret = new JythonColumn(jc.getDictionary(), DataType.DOUBLE);
		Column[] cols = jc.getColumnHistoryForPeriod(-1, iPeriod);
		if ((cols == null) || (cols.length == 0)) {
			return ret;
		}
		// A single history column has no earlier sample, so each row gets 0.0.
		if (cols.length == 1) {
			for (int i = 0; i < cols[0].size(); i++) {
				ret.append(0.0);
			}
			return ret;
		}
		// Newest and oldest columns are paired through the key columns at their own timestamps, so
		// rows are matched by key rather than by position.
		JythonUtils.computeDeltaColumn(false, ret, cols[cols.length - 1], cols[0], jc.getKeyColumn(cols[cols.length - 1].getTimeStamp()), jc.getKeyColumn(cols[0]
				.getTimeStamp()));
		return ret;
	}

	public static PyObject timedelta(JythonRow jr, PyObject period) {
		int iPeriod = (int) JythonUtils.getDoubleValue(period);
		JythonRow[] rows = jr.getRowHistoryForPeriod(-1, iPeriod);
		// Fewer than two samples cannot form a difference; the empty DOUBLE column marks "no
		// value".
		if ((rows == null) || (rows.length <= 1)) {
			return new JythonColumn(jr.getOriginatingColumn().getDictionary(), DataType.DOUBLE);
		}
		return new JythonNumber(rows[rows.length - 1].getValue() - rows[0].getValue());
	}

	public static JythonColumn timedeltapct(JythonColumn jc, PyObject period) {
		return timedelta(jc, period).getPct(-1);
	}

	public static PyObject timedeltapct(JythonRow jr, PyObject period) {
		int iPeriod = (int) JythonUtils.getDoubleValue(period);
		JythonRow[] rows = jr.getRowHistoryForPeriod(-1, iPeriod);
		if ((rows == null) || (rows.length <= 1)) {
			return new JythonColumn(jr.getOriginatingColumn().getDictionary(), DataType.DOUBLE);
		}
		// The whole column's percentages are computed, and the entry at this row's number is
		// returned.
		return new JythonNumber(timedeltapct(jr.getOriginatingColumn(), period).getValue(jr.getRowNumber()));
	}

	public static JythonColumn timemax(JythonColumn jc, PyObject period) {
		return jc.deriveColumnForPeriod(period, JythonColumnOperation.MAXIMUM);
	}

	public static JythonNumber timemax(JythonRow jr, PyObject period) {
		int iPeriod = (int) JythonUtils.getDoubleValue(period);
		JythonRow[] rows = jr.getRowHistoryForPeriod(-1, iPeriod);
		// Unlike the delta functions, no history gives 0.0 rather than an empty column.
		if ((rows == null) || (rows.length == 0)) {
			return new JythonNumber(0.0);
		}
		// -Double.MAX_VALUE is the lowest finite start, so any sample replaces it.
		double max = -Double.MAX_VALUE;
		for (int i = 0; i < rows.length; i++) {
			max = Math.max(max, rows[i].getValue());
		}
		return new JythonNumber(max);
	}

	public static JythonColumn timemin(JythonColumn jc, PyObject period) {
		return jc.deriveColumnForPeriod(period, JythonColumnOperation.MINIMUM);
	}

	public static JythonNumber timemin(JythonRow jr, PyObject period) {
		int iPeriod = (int) JythonUtils.getDoubleValue(period);
		JythonRow[] rows = jr.getRowHistoryForPeriod(-1, iPeriod);
		if ((rows == null) || (rows.length == 0)) {
			return new JythonNumber(0.0);
		}
		double min = Double.MAX_VALUE;
		for (int i = 0; i < rows.length; i++) {
			min = Math.min(min, rows[i].getValue());
		}
		return new JythonNumber(min);
	}

	public static JythonColumn timerate(JythonColumn jc, PyObject period) {
		int iPeriod = (int) JythonUtils.getDoubleValue(period);
		JythonColumn ret = new JythonColumn(jc.getDictionary(), DataType.DOUBLE);
		Column[] cols = jc.getColumnHistoryForPeriod(-1, iPeriod);
		if ((cols == null) || (cols.length == 0)) {
			return ret;
		}
		// As in timedelta, a single history column gives 0.0 for every row.
		if (cols.length == 1) {
			for (int i = 0; i < cols[0].size(); i++) {
				ret.append(0.0);
			}
			return ret;
		}
		JythonUtils.computeRateColumn(false, ret, cols[cols.length - 1], cols[0], jc.getKeyColumn(cols[cols.length - 1].getTimeStamp()), jc.getKeyColumn(cols[0]
				.getTimeStamp()));
		return ret;
	}

	public static PyObject timerate(JythonRow jr, PyObject period) {
		int iPeriod = (int) JythonUtils.getDoubleValue(period);
		JythonRow[] rows = jr.getRowHistoryForPeriod(-1, iPeriod);
		if ((rows == null) || (rows.length <= 1)) {
			return new JythonColumn(jr.getOriginatingColumn().getDictionary(), DataType.DOUBLE);
		}
		// Timestamps are in milliseconds; dividing by 1000 gives a rate per second.
		double timeBetweenSamples = (rows[rows.length - 1].getTimeStamp() - rows[0].getTimeStamp()) / 1000.;
		// Samples with the same timestamp would divide by zero, so one second is used instead. 100
		// rising to 160 over 30,000 ms gives 2.0 per second.
		if (timeBetweenSamples == 0.0) {
			timeBetweenSamples = 1.0;
		}
		return new JythonNumber((rows[rows.length - 1].getValue() - rows[0].getValue()) / timeBetweenSamples);
	}

	public static JythonColumn timeratepct(JythonColumn jc, PyObject period) {
		return timerate(jc, period).getPct(-1);
	}

	public static PyObject timeratepct(JythonRow jr, PyObject period) {
		int iPeriod = (int) JythonUtils.getDoubleValue(period);
		JythonRow[] rows = jr.getRowHistoryForPeriod(-1, iPeriod);
		if ((rows == null) || (rows.length <= 1)) {
			return new JythonColumn(jr.getOriginatingColumn().getDictionary(), DataType.DOUBLE);
		}
		return new JythonNumber(timeratepct(jr.getOriginatingColumn(), period).getValue(jr.getRowNumber()));
	}

	public static PyObject timestamp(JythonTable table) {
		return table.invoke("TimeStamp");
	}

	public static PyObject timestamp(JythonColumn jc) {
		return jc.invoke("TimeStamp");
	}

	public static PyObject timestamp(JythonRow jr) {
		return jr.invoke("TimeStamp");
	}

	public static JythonColumn timesum(JythonColumn jc, PyObject period) {
		return jc.deriveColumnForPeriod(period, JythonColumnOperation.SUM);
	}

	public static JythonNumber timesum(JythonRow jr, PyObject period) {
		int iPeriod = (int) JythonUtils.getDoubleValue(period);
		JythonRow[] rows = jr.getRowHistoryForPeriod(-1, iPeriod);
		// With no history, the sum is 0.0.
		if ((rows == null) || (rows.length == 0)) {
			return new JythonNumber(0.0);
		}
		double sum = 0;
		for (int i = 0; i < rows.length; i++) {
			sum += rows[i].getValue();
		}
		return new JythonNumber(sum);
	}

	public static JythonNumber trunc(PyObject value) {
		// The long cast truncates toward zero, so -2.7 gives -2. Values beyond the long range
		// clamp to its limits.
		return new JythonNumber((long) JythonUtils.getDoubleValue(value));
	}

	public static JythonColumn trunc(JythonColumn value) {
		JythonColumn ret = new JythonColumn(value.getDictionary(), DataType.DOUBLE);
		for (int i = 0; i < value.__len__(); i++) {
			ret.append((long) value.getValue(i));
		}
		return ret;
	}

	/**
	 * Is the configured property in the monitored entity a boolean value
	 * indicating true/positive. The implementation of this method uses
	 * toboolean() so the valid values are the same as that method.
	 * 
	 * @see #toboolean
	 * @see #getproperty
	 * 
	 * @param propertyName
	 *            of the value to get.
	 * @return true or false. If the property can't be found then false will be
	 *         returned.
	 */
	public static PyObject ispropertytrue(PyObject propertyName) {
		PyObject value = getproperty(propertyName);
		// A missing property counts as false before any conversion.
		if (value == null || value == Py.None || value == JythonUtils.NULL) {
			return JythonUtils.FALSE;
		}
		return toboolean(value);
	}

	/**
	 * A wrapper for the getproperty function in Jython
	 */
	public static PyObject getproperty(PyObject key) {
		// Lookup order: the frame's __properties__ attribute first, then through the dictionary a
		// parsing-mode placeholder, the dictionary's __properties__ entry, and last a dictionary
		// item named by the key. Only the first source can return a Java null for a missing key;
		// the later ones give JythonUtils.NULL.
		PyObject po = Py.getFrame().__findattr__(PROPERTIES);
		if (po instanceof PyProperties) {
			PyProperties properties = (PyProperties) po;
			PyObject value = properties.__finditem__(JythonUtils.getStringValue(key));
			if (log.isTrace()) {
				// The exception is created only to record the caller's stack in the trace log; it
				// is never thrown.
				log.trace("getproperty<prop>(\"" + key + "\"): " + value, new Exception("Caller trace"));
			} else if (log.isDebug()) {
				log.debug("getproperty<prop>(\"" + key + "\"): " + value);
			}

			return value;
		} else {
			po = Py.getFrame().getglobal(DICTIONARY);
			if (po instanceof JythonDictionary) {
				JythonDictionary jd = (JythonDictionary) po;
				if (jd.getParsingMode()) {
					if (log.isTrace()) {
						log.trace("getproperty<dict>(\"" + key + "\"): " + "We are in parsing mode!!! Fudge the value...", new Exception("Caller trace"));
					} else if (log.isDebug()) {
						log.debug("getproperty<dict>(\"" + key + "\"): " + "We are in parsing mode!!! Fudge the value...");
					}
					// In parsing mode no real properties exist, so a placeholder built from the
					// key is returned: key "port" yields "port_VALUE".
					return new PyString(key.toString() + "_VALUE");
				}

				PyObject po1 = jd.__finditem__(PROPERTIES);
				if (po1 instanceof PyProperties) {
					PyProperties properties = (PyProperties) po1;
					PyObject value = properties.__finditem__(JythonUtils.getStringValue(key));
					if (log.isTrace()) {
						log.trace("getproperty<dict_prop>(\"" + key + "\"): " + value, new Exception("Caller trace"));
					} else if (log.isDebug()) {
						log.debug("getproperty<dict_prop>(\"" + key + "\"): " + value);
					}

					if (value == null) {
						return JythonUtils.NULL;
					}
					return value;
				} else {
					PyObject po2 = jd.__finditem__(key);
					if (po2 != null) {
						if (log.isTrace()) {
							log.trace("getproperty<dict>(\"" + key + "\"): " + po2, new Exception("Caller trace"));
						} else if (log.isDebug()) {
							log.debug("getproperty<dict>(\"" + key + "\"): " + po2);
						}
						return po2;
					}
				}
			}

			if (log.isTrace()) {
				log.trace("getproperty(\"" + key + "\"): " + "JythonUtils.NULL", new Exception("Caller trace"));
			} else if (log.isDebug()) {
				log.debug("getproperty(\"" + key + "\"): " + "JythonUtils.NULL");
			}

			return JythonUtils.NULL;
		}
	}

	/**
	 * A wrapper for the isavailable function in Jython
	 */
	public static PyObject isavailable(PyObject pCOName) {
		if (log.isTrace()) {
			log.trace("isAvailable(" + pCOName + ")");
		}
		// A zero wait reads the current state with at most one short poll.
		return isavailablewithin(pCOName, new PyFloat(0.0f));
	}

	/**
	 * A wrapper for the isavailablewithin function in Jython
	 */
	public static PyObject isavailablewithin(PyObject pMEName, PyObject pSecondsToWait) {
		if (log.isTrace()) {
			log.trace("isavailablewithin(" + pMEName + ", " + pSecondsToWait + ")");
		}

		String meName = JythonUtils.getStringValue(pMEName);

		if (!Strings.isNullOrEmpty(meName)) {
			// Seconds are truncated to a whole number before conversion, so 2.9 waits at most
			// 2,000 ms.
			final long wait = ((int) JythonUtils.getDoubleValue(pSecondsToWait)) * TimeUtils.SECOND_MS;
			try {
				MonitoredEntity me = ExpressionFactory.getInstance().getAgent().getMonitoredEntity(meName);

				if (me != null) {
					boolean available = false;

					long start = System.currentTimeMillis();
					while (!available) {
						MonitoredEntityState state = me.getMonitoredEntityState();
						available = (state == MonitoredEntityState.CONNECTED);
						// Polling stops once the entity leaves a startup state or the wait has run
						// out. With a wait of 0 it stops after at most one 100 ms sleep.
						if (!state.isStartupState() || (System.currentTimeMillis() - start > wait)) {
							break;
						}
						TimeUtils.deepSleep(100);
					}
					if (log.isDebug()) {
						log.debug("isavailablewithin(" + meName + "): " + available);
					}

					return available ? JythonUtils.TRUE : JythonUtils.FALSE;
				}
			} catch (Exception ae) {
				log.error("isavailablewithin(): Failed to retrieve customer object manager", ae);
			}
		}

		if (log.isDebug()) {
			log.debug("isavailablewithin(" + meName + ") is false");
		}

		return JythonUtils.FALSE;
	}

	/**
	 * Returns true if any value in the column is greater than zero.
	 */
	public static PyObject isAnyValueTrue(JythonColumn jythonColumn) {
		for (int i = 0; i < jythonColumn.__len__(); i++) {
			// Strictly greater than zero, so a negative value counts as false here, unlike isTrue,
			// where any non-zero number is true.
			if (jythonColumn.getValue(i) > 0d) {
				return JythonUtils.TRUE;
			}
		}
		return JythonUtils.FALSE;
	}

	/**
	 * A wrapper for the getavailablemessage function in Jython
	 * 
	 * Returns a message describing why the named monitored entity is not
	 * available, or an empty string if it is connected.
	 */
	public static PyString getAvailableMessage(PyObject pMEName) {
		if (log.isTrace()) {
			log.trace("getavailablemessage(" + pMEName + ")");
		}

		String meName = JythonUtils.getStringValue(pMEName);

		if (Strings.isNullOrEmpty(meName)) {
			return new PyString("a linked OS connection is not defined");
		}

		try {
			MonitoredEntity me = ExpressionFactory.getInstance().getAgent().getMonitoredEntity(meName);

			if (me == null) {
				return new PyString("there is no linked OS connection named '" + meName + "'");
			}

			// A disabled entity is reported before its connection state is looked at.
			if (me.isDisabled()) {
				return new PyString("the linked OS connection is disabled");
			}

			MonitoredEntityState state = me.getMonitoredEntityState();
			if (state == MonitoredEntityState.CONNECTED) {
				return new PyString("");
			} else {
				if (state == MonitoredEntityState.UNPLANNED_OUTAGE) {
					return new PyString("the linked OS connection cannot connect : " + me.getUnplannedOutageReason());
				} else {
					return new PyString("the linked OS connection is not ready");
				}
			}
		} catch (Exception ae) {
			log.error("getavailablemessage() failed", ae);
			return new PyString("obtaining the linked OS connection status failed : " + ADKException.getUserFriendlyMessage(ae));
		}
	}

	/**
	 * Returns a column containing the names of the monitored entities related
	 * to the current monitored entity by a HOST_TO relationship.
	 * 
	 * @see RelationshipType
	 * 
	 * @return column with the relationships.
	 */
	public static JythonColumn gethosttorelationships() {
		if (log.isDebug()) {
			log.debug("getHostToRelationships()");
		}
		PyObject dict = Py.getFrame().getglobal(DICTIONARY);
		if (dict instanceof JythonDictionary) {
			Column col = new MutableColumnImpl("relationships", DataType.STRING, System.currentTimeMillis());
			MonitoredEntity me = ExpressionFactory.getInstance().getAgent().getMonitoredEntity(((JythonDictionary) dict).getDefaultMonitoredEntityName());
			if (me != null) {
				Collection<Relationship> relationships = me.getRelationships(RelationshipType.HOST_TO);

				for (Relationship rel : relationships) {
					col.addValue(rel.getMonitoredEntityName());
				}
			}

			if (log.isDebug()) {
				log.debug("getHostToRelationships(): " + col);
			}
			return new JythonColumn((JythonDictionary) dict, col);
		} else {
			log.warn("Unable to find dictionary", new Exception());
		}
		// With no dictionary, the result is an empty column of the default type that has no
		// dictionary.
		return new JythonColumn(DataType.getDefault());
	}

	/**
	 * Returns a string containing the host machine relationship for the current
	 * monitored entity. The returned value is the host's monitored entity name
	 * or null if not hosted by another monitored entity.
	 * 
	 * @return a host
	 */
	public static PyString gethostedbyrelationship() {
		if (log.isDebug()) {
			log.debug("getHostedByRelationship()");
		}

		PyObject dict = Py.getFrame().getglobal(DICTIONARY);
		if (dict instanceof JythonDictionary) {
			if (((JythonDictionary) dict).getParsingMode()) {
				// In parsing mode a placeholder name is returned instead of a lookup.
				return new PyString("host");
			}

			PyString result = null;
			MonitoredEntity me = ExpressionFactory.getInstance().getAgent().getMonitoredEntity(((JythonDictionary) dict).getDefaultMonitoredEntityName());

			if (me != null) {
				Collection<Relationship> relationships = me.getRelationships(RelationshipType.HOSTED_BY);
				// The assertion is checked only when assertions are enabled; otherwise the first
				// relationship is used.
				assert (relationships.size() < 2) : "There can be at most one host";
				if (!relationships.isEmpty()) {
					result = new PyString(relationships.iterator().next().getMonitoredEntityName());
				}
			}

			if (log.isDebug()) {
				log.debug(me + ".getHostedByRelationship(): " + result);
			}
			return result;
		} else {
			log.warn("Unable to find dictionary", new Exception());
		}
		return null;
	}

	/**
	 * Sets the physical host machine name into the current monitored entity.
	 */
	public static void setphysicalhost(PyString hostName) {
		if (log.isDebug()) {
			log.debug("setphysicalhost()");
		}
		PyObject dict = Py.getFrame().getglobal(DICTIONARY);
		if (dict instanceof JythonDictionary) {
			// In parsing mode nothing is changed.
			if (((JythonDictionary) dict).getParsingMode()) {
				return;
			}
			MonitoredEntity me = ExpressionFactory.getInstance().getAgent().getMonitoredEntity(((JythonDictionary) dict).getDefaultMonitoredEntityName());

			if (me != null) {
				me.setPhysicalHost(hostName.toString());
			}
		} else {
			log.warn("Unable to find dictionary", new Exception());
		}
	}

	/**
	 * This provides the lucy management interval which is stored in the
	 * dictionary of the jython interpreter.
	 * 
	 * @return the LUCY_INTERVAL
	 */
	public static JythonNumber getlucyinterval() {
		PyObject dict = Py.getFrame().getglobal(DICTIONARY);
		if (dict instanceof JythonDictionary) {
			JythonDictionary jythonDictionary = (JythonDictionary) dict;

			if (jythonDictionary.getParsingMode()) {
				return new JythonNumber(0.0);
			}

			return (JythonNumber) dict.__finditem__(LUCY_INTERVAL);
		}

		return null;
	}

	/**
	 * Gets the highest alarm threshold value for the specified rule. If no
	 * monitored entity is found, <code>Double.MAX_VALUE</code> is returned.
	 * 
	 * @param ruleName
	 *            the name of the rule to check in the (threshold) rulebase.
	 * @return the threshold value from the rule, or {@link Double#MAX_VALUE}
	 *         if no monitored entity is found.
	 */
	public static JythonNumber gethighestthreshold(PyString ruleName) {
		PyObject dict = Py.getFrame().getglobal(DICTIONARY);
		if (dict instanceof JythonDictionary) {
			JythonDictionary jythonDictionary = (JythonDictionary) dict;

			if (jythonDictionary.getParsingMode()) {
				// In parsing mode 0.0 is returned without a lookup.
				return new JythonNumber(0.0);
			}

			MonitoredEntity me = ExpressionFactory.getInstance().getAgent().getMonitoredEntity(jythonDictionary.getDefaultMonitoredEntityName());

			if (me != null) {
				return new JythonNumber(me.getHighestThresholdValue(ruleName.toString()));
			}
		}

		// With no dictionary or no entity, Double.MAX_VALUE is returned, so ordinary values stay
		// below it.
		return new JythonNumber(Double.MAX_VALUE);
	}

	public static PyObject ishighestthresholdalarmraised(PyString ruleName) {
		PyObject dict = Py.getFrame().getglobal(DICTIONARY);
		if (dict instanceof JythonDictionary) {
			JythonDictionary jythonDictionary = (JythonDictionary) dict;

			if (jythonDictionary.getParsingMode()) {
				// In parsing mode the number 0.0 is returned, not FALSE.
				return new JythonNumber(0.0);
			}

			MonitoredEntity me = ExpressionFactory.getInstance().getAgent().getMonitoredEntity(jythonDictionary.getDefaultMonitoredEntityName());

			if (me != null && me.isHighestThresholdAlarmRaised(ruleName.toString())) {
				return JythonUtils.TRUE;
			}
		}

		return JythonUtils.FALSE;
	}

	/**
	 * Allocate memory in the current script engines context
	 */
	public static PyObject allocmem(PyObject value) {
		int mem = (int) JythonUtils.getDoubleValue(value);
		// A negative size makes ByteBuffer.allocate throw IllegalArgumentException.
		ByteBuffer buffer = ByteBuffer.allocate(mem);
		// Each buffer stays referenced by the static list, so its memory is held while it remains
		// there.
		memBuffers.add(buffer);
		return new PyString("Allocated " + buffer.capacity());
	}

	private static Collection<ByteBuffer> memBuffers = new ArrayList<ByteBuffer>();

	public static Collection<ByteBuffer> getMemBuffers() {
		return memBuffers;
	}

	/**
	 * Returns the unique agent Id
	 * 
	 * @return the unique agent id
	 */
	public static PyObject agentid() {
		CommunicationsService commsPlugin;

		try {
			commsPlugin = ExpressionFactory.getInstance().getCommunicationsService();
		} catch (Exception ae) {
			commsPlugin = null;
		}
		// If the communications service can't be obtained, the id is "Undefined".
		return new PyString(commsPlugin != null ? commsPlugin.getUniqueAgentID() : "Undefined");
	}

	/**
	 * Looks up a given table and creates an output column with the top 'count
	 * CO-s based on the data in the 'result_column_name' returned in the order
	 * indicated by the data in the 'compare_column_name' <table_nickname>,
	 * <compare_column_name>, <result_column_name>, <count>
	 */
	public static JythonColumn top(JythonTable table, PyObject compareColumnName, PyObject resultColumnName, PyObject count) {
		if (log.isDebug()) {
			log.debug("top(" + table.getIdentifier() + ", " + compareColumnName + ", " + resultColumnName + ", " + count + ")");
		}

		// nothing is skipped
		return table.top(JythonUtils.getStringValue(compareColumnName), JythonUtils.getStringValue(resultColumnName), (int) JythonUtils.getDoubleValue(count), null);
	}

	/**
	 * As above, just with an additional parameter holding a comma separated
	 * list of the table entities that are to be ignored.
	 */
	public static JythonColumn top(JythonTable table, PyObject compareColumnName, PyObject resultColumnName, PyObject count, PyObject ignoreResults) {
		if (log.isDebug()) {
			log.debug("top(" + table.getIdentifier() + ", " + compareColumnName + ", " + resultColumnName + ", " + count + ", " + ignoreResults + ")");
		}

		Collection<String> ignoreResultList = null;
		// Null or empty input leaves the list null, so nothing is skipped.
		if (ignoreResults != null) {
			String str = JythonUtils.getStringValue(ignoreResults);
			if (!Strings.isNullOrEmpty(str)) {
				// Entries are split on commas, with the whitespace around them removed: "a , b,c"
				// gives a, b and c.
				ignoreResultList = Arrays.asList(str.split("\\s*,\\s*"));
			}
		}
		return table.top(JythonUtils.getStringValue(compareColumnName), JythonUtils.getStringValue(resultColumnName), (int) JythonUtils.getDoubleValue(count),
				ignoreResultList);
	}

	/**
	 * Sleep for the specified number of milliseconds
	 * 
	 * @param ms
	 *            The number of millisecond to sleep for
	 */
	public static void sleep(int ms) {
		TimeUtils.deepSleep(ms);
	}

	/**
	 * Dequote the string values of a column, keeping only the text between the
	 * first and the last quote. NULL values stay NULL.
	 * 
	 * @param col
	 *            of data to dequote.
	 * @return a new column with the dequoted values, or the input column if it
	 *         is null or empty.
	 */
	public static JythonColumn dequote(JythonColumn col) {
		if (log.isTrace()) {
			log.trace("dequote():\n" + col);
		}

		// A null or empty column is returned itself, not copied.
		if (col == null || col.__len__() == 0) {
			return col;
		}

		JythonColumn resCol = new JythonColumn(DataType.STRING);

		for (int i = 0; i < col.__len__(); i++) {
			PyObject value = col.get(i);
			if (isnull(value)) {
				resCol.append((String) null);
			} else {
				String str = value.toString();
				int ndx1 = str.indexOf("\"");
				int ndx2 = str.lastIndexOf("\"");
				// Only the text strictly between the first and last quote is kept: x"ab"c gives
				// ab, and "a"b" gives a"b. A string with one quote or none is left as it is.
				if (ndx1 < ndx2) {
					str = str.substring(ndx1 + 1, ndx2);
				}

				resCol.append(str);
			}
		}

		return resCol;
	}

	/**
	 * Wrapper for converting a long value to a pretty printed duration string.
	 * The input value is assumed to be in seconds.
	 * 
	 * @see #toprettyduration(PyInteger)
	 * @param duration
	 *            in seconds
	 */
	public static PyString toprettyduration(PyLong duration) {
		// Seconds to milliseconds: 90 gives 90,000.
		return new PyString(TimeUtils.toPrettyDuration((long) (duration.doubleValue() * TimeUtils.SECOND_MS), true, true));
	}

	/**
	 * Wrapper for converting an integer value to a pretty printed duration
	 * string. The input value is assumed to be in seconds.
	 * 
	 * @see #toprettyduration(PyLong)
	 * @param duration
	 *            in seconds
	 */
	public static PyString toprettyduration(PyInteger duration) {
		// SECOND_MS is a long, so 3,000,000 seconds gives 3,000,000,000 ms without int
		// overflow.
		return new PyString(TimeUtils.toPrettyDuration(duration.getValue() * TimeUtils.SECOND_MS, true, true));
	}

	/**
	 * Convert a column of data into a pretty duration string.
	 * 
	 * @param col
	 *            of data to convert.
	 * @return converted data as a string.
	 */
	public static PyObject toprettyduration(JythonColumn col) {
		if (log.isTrace()) {
			log.trace("toprettyduration():\n" + col);
		}

		if (col == null || col.__len__() == 0) {
			return col;
		}

		// In keyed evaluation only the key's row is converted, giving a single string.
		if (col.getDictionary() != null && col.getDictionary().isKeyedEvaluation()) {
			JythonRow keyRow = lookupkey(col, col.getDictionary().getKeyedEvaluationKey());
			if (keyRow == null) {
				return col;
			}
			return toprettyduration(new PyLong(keyRow.getValue()));
		}

		// A single row gives a string rather than a column; a non-number returns the input column
		// as it is.
		if (col.__len__() == 1) {
			PyObject value = col.get(0);
			if (isnull(value)) {
				return col;
			}
			if (value instanceof JythonNumber) {
				return toprettyduration(new PyLong(((JythonNumber) value).getValue()));
			}
			return col;
		}

		JythonColumn resCol = new JythonColumn(DataType.STRING);

		for (int i = 0; i < col.__len__(); i++) {
			PyObject value = col.get(i);
			if (isnull(value)) {
				resCol.append((String) null);
			} else if (value instanceof JythonNumber) {
				resCol.append(toprettyduration(new PyLong(((JythonNumber) value).getValue())));
			} else {
				// Non-numeric rows become null.
				resCol.append((String) null);
			}
		}

		return resCol;
	}

	/**
	 * Convert a column of data to a date.
	 * 
	 * @param col
	 *            of data to convert.
	 * @return KiScript data converted to a date or the original column if
	 *         invalid.
	 */
	public static PyObject todate(JythonColumn col) {
		if (log.isTrace()) {
			log.trace("todate():\n" + col);
		}

		if (col == null || col.__len__() == 0) {
			return col;
		}

		// In keyed evaluation only the key's row is converted, giving a single date string.
		if (col.getDictionary() != null && col.getDictionary().isKeyedEvaluation()) {
			JythonRow keyRow = lookupkey(col, col.getDictionary().getKeyedEvaluationKey());
			if (keyRow == null) {
				return col;
			}
			return todate(new PyLong(keyRow.getValue()));
		}

		if (col.__len__() == 1) {
			PyObject value = col.get(0);
			if (isnull(value)) {
				return col;
			}
			if (value instanceof JythonNumber) {
				return todate(new PyLong(((JythonNumber) value).getValue()));
			}
			return col;
		}

		JythonColumn resCol = new JythonColumn(DataType.STRING);

		for (int i = 0; i < col.__len__(); i++) {
			PyObject value = col.get(i);
			if (isnull(value)) {
				resCol.append((String) null);
			} else if (value instanceof JythonNumber) {
				resCol.append(todate(new PyLong(((JythonNumber) value).getValue())));
			} else {
				resCol.append((String) null);
			}
		}

		return resCol;
	}

	/**
	 * Convert a long date representation into text format.
	 * 
	 * @param date
	 * @return the date in text format.
	 */
	public static PyString todate(PyLong date) {
		return new PyString(TimeUtils.toDateTimeString((long) date.doubleValue()));
	}

	/**
	 * Provide some pretty printing for hours. The value of the property is
	 * assumed to be in hours.
	 * 
	 * @param duration
	 *            in hours.
	 * @return duration string in pretty format.
	 */
	public static PyString prettyHours(PyFloat duration) {
		// 1.5 hours becomes 5,400,000 ms; anything below one millisecond is dropped by the long
		// cast.
		return new PyString(TimeUtils.toPrettyDuration((long) (duration.getValue() * TimeUtils.HOUR_MS), false, true));
	}

	/**
	 * Provide some pretty printing for hours. The value of the property is
	 * assumed to be in hours.
	 * 
	 * @param duration
	 *            in hours.
	 * @return duration string in pretty format.
	 */
	public static PyString prettyHours(PyInteger duration) {
		// Widening to long before multiplying avoids int overflow: 1000 hours is 3,600,000,000 ms,
		// which exceeds 2,147,483,647.
		return new PyString(TimeUtils.toPrettyDuration((long) duration.getValue() * TimeUtils.HOUR_MS, false, true));
	}

	/**
	 * Convert a column of data into a pretty duration string. The duration
	 * should be in hours.
	 * 
	 * @param col
	 *            of data to convert.
	 * @return converted data as a string.
	 */
	public static PyObject prettyHours(JythonColumn col) {
		if (log.isTrace()) {
			log.trace("prettyHours():\n" + col);
		}

		if (col == null || col.__len__() == 0) {
			return col;
		}

		// In keyed evaluation only the key's row is converted, giving a single string.
		if (col.getDictionary() != null && col.getDictionary().isKeyedEvaluation()) {
			JythonRow keyRow = lookupkey(col, col.getDictionary().getKeyedEvaluationKey());
			if (keyRow == null) {
				return col;
			}
			return prettyHours(new PyFloat(keyRow.getValue()));
		}

		if (col.__len__() == 1) {
			PyObject value = col.get(0);
			if (isnull(value)) {
				return col;
			}
			if (value instanceof JythonNumber) {
				return prettyHours(new PyFloat(((JythonNumber) value).getValue()));
			}
			return col;
		}

		JythonColumn resCol = new JythonColumn(DataType.STRING);

		for (int i = 0; i < col.__len__(); i++) {
			PyObject value = col.get(i);
			if (isnull(value)) {
				resCol.append((String) null);
			} else if (value instanceof JythonNumber) {
				resCol.append(prettyHours(new PyFloat(((JythonNumber) value).getValue())));
			} else {
				resCol.append((String) null);
			}
		}

		return resCol;
	}

	/**
	 * Convert a date to a WMI date stamp in String format. The date is written
	 * in local time followed by the offset of the local time zone in minutes.
	 * 
	 * @param pyDate
	 *            to convert.
	 * @return the date in WMI format.
	 */
	public static PyObject towmidate(PyDate pyDate) {
		if (log.isTrace()) {
			log.trace("towmidate(" + pyDate + ")");
		}
		Date date = new Date(pyDate.getDateValue());
		String prefix = null;
		DateFormat wmiDateFormat = wmiDateFormatDispenser.get();
		// Instances from the dispenser are shared between callers and SimpleDateFormat keeps state
		// while formatting, so each one is used only inside a lock on itself.
		synchronized (wmiDateFormat) {
			prefix = wmiDateFormat.format(date);
		}
		// The offset is taken at the date's own instant, so daylight saving in force at that
		// moment counts. 36,000,000 ms becomes 600 minutes and -18,000,000 ms becomes -300.
		long offsetMinutes = TimeZone.getDefault().getOffset(date.getTime()) / TimeUtils.MINUTE_MS;
		String suffix = null;
		NumberFormat offsetFormat = offsetFormatDispenser.get();
		synchronized (offsetFormat) {
			// The sign is written separately, so only the magnitude is formatted here, padded to
			// three digits: 60 becomes "060".
			suffix = offsetFormat.format(Math.abs(offsetMinutes));
		}
		// The seconds fraction from the pattern has three digits, so "000" pads it to six,
		// followed by the sign and a three-digit minute offset. A time ending in ".123" at
		// UTC+10:00 becomes ".123000+600".
		String result = prefix + "000" + (offsetMinutes >= 0 ? "+" : "-") + suffix;
		return new PyString(result);
	}

	/**
	 * Convert a long millisecond date value to a WMI date stamp in String
	 * format. The value is read as a double, e.g. '123456789.0'.
	 * 
	 * @param pyDate
	 *            to convert, supports: JythonNumber or PyFloat.
	 * @return the date in WMI format.
	 */
	public static PyObject towmidate(PyObject pyDate) {
		if (log.isTrace()) {
			log.trace("towmidate(" + pyDate + ")");
		}
		long value = (long) JythonUtils.getDoubleValue(pyDate);
		return towmidate(new PyDate(value));
	}

	/**
	 * Get the current system time on the agents machine and convert it to a WMI
	 * date stamp.
	 * 
	 * @see #fromwmidate(PyObject)
	 * @see #towmidate(PyObject)
	 * 
	 * @return the current system time as a WMI date object.
	 */
	public static PyObject towmidate() {
		if (log.isTrace()) {
			log.trace("towmidate()");
		}

		return towmidate(new PyDate(System.currentTimeMillis()));
	}

	/**
	 * Convert from a WMI date to a Python Date. The date part is read in local
	 * time; if the offset is '-000' or '+000' the local time zone offset is
	 * added, otherwise the offset is ignored.
	 * 
	 * @param wmiDate
	 *            to convert.
	 * @return the date or null if something went wrong.
	 */
	public static PyDate fromwmidate(PyObject wmiDate) {
		if (log.isTrace()) {
			log.trace("fromwmidate(" + wmiDate + ")");
		}
		try {
			boolean isUTC = false;
			String wmiDateAsString = wmiDate.toString();
			// Only an offset of exactly "+000" or "-000" changes the result. Any other offset is
			// ignored, and the date part is taken as local time.
			if (wmiDateAsString.endsWith("-000") || // This is UTC or GMT for
													// all
													// intents and purposes.
					wmiDateAsString.endsWith("+000")) { // This is UTC or GMT
														// for all intents and
														// purposes.
				isUTC = true;
			}
			// The first 18 characters, the length of the pattern, hold the date part. A shorter
			// string makes substring throw StringIndexOutOfBoundsException, which is not one of
			// the two exceptions caught below.
			String datePart = wmiDateAsString.substring(0, WMI_DATE_PATTERN_PREFIX.length());
			long time = 0;
			DateFormat wmiDateFormat = wmiDateFormatDispenser.get();
			synchronized (wmiDateFormat) {
				time = wmiDateFormat.parse(datePart).getTime();
				if (isUTC) { // the date part was parsed as local time, so add
								// the local system offset.
					time += TimeZone.getDefault().getOffset(time);
				}
			}
			return new PyDate(time);
		} catch (ParseException e) {
			log.error("Failed to convert from WMI date: " + wmiDate.toString(), e);
			return null;
		} catch (NumberFormatException e) {
			log.error("Failed to convert from WMI date: " + wmiDate.toString(), e);
			return null;
		}
	}

	/**
	 * Convert a column of WMI date strings to a column of dates.
	 * 
	 * @see #fromwmidate(PyObject)
	 * @see #towmidate(PyObject)
	 * 
	 * @param col
	 *            of data to convert.
	 * @return KiScript data converted to a date or the original column if
	 *         invalid.
	 */
	public static JythonColumn fromwmidate(JythonColumn col) {
		if (log.isTrace()) {
			log.trace("fromwmidate():\n" + col);
		}

		if (col == null || col.__len__() == 0) {
			return col;
		}

		// The result is a DATE column with no dictionary; each value is converted on its own.
		JythonColumn resCol = new JythonColumn(DataType.DATE);

		for (int i = 0; i < col.__len__(); i++) {
			PyObject value = col.get(i);
			if (isnull(value)) {
				resCol.append((String) null);
			} else {
				resCol.append(fromwmidate(value));
			}
		}

		return resCol;
	}

	/**
	 * Convert a column of text into a date using the provided format to parse
	 * the text.
	 * 
	 * @param format
	 *            of the text.
	 * @param col
	 *            of data to convert.
	 * @return KiScript data converted to a date or the original column if
	 *         invalid.
	 */
	public static PyObject parsedate(PyString format, JythonColumn col) {
		if (log.isTrace()) {
			log.trace("parsedate(" + format + "):\n" + col);
		}

		if (col == null || col.__len__() == 0) {
			return col;
		}

		JythonColumn resCol = new JythonColumn(DataType.DATE);

		for (int i = 0; i < col.__len__(); i++) {
			PyObject value = col.get(i);
			if (isnull(value)) {
				resCol.append((String) null);
			} else {
				resCol.append(parsedate(format, value));
			}
		}

		return resCol;
	}

	/**
	 * Convert from a textual date to a Python Date. The returned value will be
	 * in the defined local time as per the current time zone.
	 * 
	 * @param aText
	 *            data to parse.
	 * @return the date or null if something went wrong.
	 */
	public static PyDate parsedate(PyString format, PyObject aText) {
		if (log.isTrace()) {
			log.trace("parsedate(" + format + ", " + aText + ")");
		}

		String text;
		// Null or empty text gives null without parsing.
		if (aText == null || Strings.isNullOrEmpty(text = aText.toString())) {
			return null;
		} else {
			try {
				long time = 0;
				DateFormat dateFormat = getDateFormat(format.toString());
				// The formatter may be handed to other callers at the same time, so parsing
				// happens under its lock.
				synchronized (dateFormat) {
					// DateFormat.parse reads from the start of the text and may ignore trailing
					// characters.
					time = dateFormat.parse(text).getTime();
				}
				return new PyDate(time);
			} catch (ParseException e) {
				// A failed parse is only logged at debug level and yields null.
				if (log.isDebug()) {
					log.debug("Failed to convert from date: " + text, e);
				}
				return null;
			} catch (NumberFormatException e) {
				if (log.isDebug()) {
					log.debug("Failed to convert from date: " + text, e);
				}
				return null;
			}
		}
	}

	/**
	 * Returns the local date for now.
	 * 
	 * @return current date for now.
	 */
	public static PyObject now() {
		return new PyDate(System.currentTimeMillis());
	}

	/**
	 * Split the input string into a column of strings based on the delimiter
	 * passed, If no delimiter found then the input string is returned as and
	 * only column item.
	 */
	public static PyObject split(PyString str, PyString delimiter) {
		return str.split(delimiter.toString());
	}

	/**
	 * Returns a version of the input string with all single backslashes doubled
	 * 
	 * @param str
	 *            String, with single backslashes
	 * @return String with doubled backslashes
	 */
	public static PyObject doubleSlashes(PyString str) {
		String s = str.toString();
		// As regex and as replacement, these literals mean one and two backslashes respectively,
		// so a\b becomes a\\b.
		s = s.replaceAll("\\\\", "\\\\\\\\");
		return new PyString(s);
	}

	/**
	 * Normalize a given SQL statement. For example -
	 * [select][min][(][col_a][)][from][tab_a][where][col_b][=][\'][abc][\']
	 * 
	 * This will convert this into - select min(col_a) from tab_a where col_b =
	 * 'abc'
	 * 
	 * This is a really simple and not a complete SQL parser - if
	 * "[" or "]" occurs in a string as a constant, it does not work.
	 * May handle normalization of SQL statements in some cases.
	 * It is mainly used on JDBC Statements.
	 * 
	 * @param sql
	 *            statement to normalize
	 * @return the normalized statement or null
	 */
	public static PyObject normalizesql(PyObject sql) {
		String normSQL = JythonUtils.normalizeSQL(sql.toString());
		return normSQL != null ? new PyString(normSQL) : null;
	}

	/**
	 * Same as above, except handles a JythonColumn rather than a PyObject.
	 */
	public static PyObject normalizesql(JythonColumn col) {
		JythonColumn result = new JythonColumn(col.getDictionary(), DataType.STRING);
		for (int i = 0; i < col.__len__(); i++) {
			result.append(normalizesql(col.get(i)));
		}
		return result;
	}

	/**
	 * Returns the hashcode of the input string (as obtained by the hashCode
	 * function for a string object in Java.)
	 * 
	 * @param obj
	 *            PyObject
	 * @return the corresponding JythonNumber
	 */
	public static JythonNumber hashcode(PyObject obj) {
		JythonNumber result;
		if (obj == null) {
			// A null input gives the shared zero.
			result = JythonUtils.zero; // Return 0 if hashcode of null is asked
										// for
		} else {
			// Java String.hashCode of the text: "a" gives 97 and "ab" gives 3105.
			result = new JythonNumber(obj.toString().hashCode());
		}
		if (log.isDebug()) {
			log.debug("hashcode(" + obj + "): " + result);
		}
		return result;
	}

	/**
	 * Same as above, except handles a JythonColumn rather than a PyObject.
	 */
	public static PyObject hashcode(JythonColumn col) {
		JythonColumn result = new JythonColumn(col.getDictionary(), DataType.LONG);
		for (int i = 0; i < col.__len__(); i++) {
			result.append(hashcode(col.get(i)));
		}
		return result;
	}

	/**
	 * Return a number for each row in the input column from 0 to size-1. Can be
	 * used as a unique id for each row.
	 * 
	 * @param col
	 *            of data to convert.
	 * @return new column of data of length equal to the input column with each
	 *         value a distinct integer value from 0 to size-1.
	 */
	public static JythonColumn uniqueid(JythonColumn col) {
		if (log.isTrace()) {
			log.trace("uniqueid():\n" + col);
		}

		JythonColumn resCol = new JythonColumn(DataType.DOUBLE);

		if (col == null) {
			return resCol;
		}

		for (int i = 0; i < col.__len__(); i++) {
			// Values run from 0 to size-1 in row order and are unique only within this column.
			resCol.append(i);
		}

		return resCol;
	}

	/**
	 * Provide a list of available CustomCounters for the specified monitored
	 * entity as a delimited String.
	 * 
	 * @return List of custom counters.
	 */
	public static PyString getcustomcounters(PyObject pCoName) {
		if (log.isDebug()) {
			log.debug("getcustomcounters(" + pCoName + ")");
		}

		String coName = JythonUtils.getStringValue(pCoName);

		String customCounters = CustomCounter.getMonitoredEntityCustomCounters(coName);

		if (log.isDebug()) {
			log.debug("getcustomcounters(" + coName + "): " + customCounters);
		}

		return new PyString(customCounters.toString());
	}

	private static Double parseDouble(String value) {
		if (value == null) {
			return null;
		}
		try {
			// Double.valueOf ignores leading and trailing whitespace and accepts forms such as
			// "NaN" and "Infinity". Any other failure gives null.
			return Double.valueOf(value);
		} catch (Exception e) {
			return null;
		}
	}

	private static Boolean parseBoolean(String value) {
		if (value == null) {
			return null;
		}
		if (value.toLowerCase().equals("true")) {
			return true;
		} else if (value.toLowerCase().equals("false")) {
			return false;
		}
		return null;
	}

	/**
	 * Returns the double value of the supplied PyObject, 1 or 0 for a boolean
	 * value, otherwise NULL.
	 */
	public static PyObject todoubleornull(PyObject obj) {
		// A number is tried first, then the words true and false in any case as 1 or 0. "1e3"
		// gives 1000.0, "TRUE" gives 1.0 and "abc" gives NULL.
		Double doubleResult = parseDouble(JythonUtils.getStringValue(obj));
		if (doubleResult != null) {
			return new JythonNumber(doubleResult);
		}
		Boolean booleanResult = parseBoolean(JythonUtils.getStringValue(obj));
		if (booleanResult != null) {
			return new JythonNumber(booleanResult ? 1.0 : 0.0);
		}
		return JythonUtils.NULL;
	}

	/**
	 * Returns the double value of the supplied PyObject, 1 or 0 for a boolean
	 * value, otherwise 0.
	 */
	public static PyObject todoubleorzero(PyObject obj) {
		Double doubleResult = parseDouble(JythonUtils.getStringValue(obj));
		if (doubleResult != null) {
			return new JythonNumber(doubleResult);
		}
		Boolean booleanResult = parseBoolean(JythonUtils.getStringValue(obj));
		if (booleanResult != null) {
			return new JythonNumber(booleanResult ? 1.0 : 0.0);
		}
		// Input that is neither a number nor true or false gives 0.0 here instead of NULL.
		return new JythonNumber(0.0);
	}

	/**
	 * Used to combine boolean column A and boolean column B depending on the
	 * input sizes. If both columns are empty then an empty boolean column is
	 * returned. If one is empty it will be considered a false column of one row
	 * which will consider the remaining column items to be false as well. The
	 * result is the boolean AND of both columns.
	 * 
	 * @see #orcolumns
	 * 
	 * @param jc1
	 *            Column 1
	 * @param jc2
	 *            Column 2
	 * @return the result of the boolean binary AND operation applied to the
	 *         supplied columns.
	 */
	public static JythonColumn andcolumns(JythonColumn jc1, JythonColumn jc2) {
		if (log.isDebug()) {
			log.debug("andcolumns(" + jc1 + ", " + jc2 + ")");
		}

		if (jc1.__len__() == 0 && jc2.__len__() == 0) {
			// The same static instance goes to every caller, so callers must not append to it.
			return emptyBooleanColumn;
		}

		// An empty side is replaced by the shared one-row FALSE column.
		return (jc1.__len__() > 0 ? jc1 : falseColumn).andColumn((jc2.__len__() > 0 ? jc2 : falseColumn));
	}

	/**
	 * Used to combine boolean column A and boolean column B depending on the
	 * input sizes. If both columns are empty then an empty boolean column is
	 * returned. If one is empty it will be considered a false column of one row
	 * which will consider the remaining column items to be false as well. The
	 * result is the boolean AND of both columns.
	 * 
	 * @see #orcolumns
	 * @param po1
	 *            PyObject, could be a boolean based object, e.g. Column,
	 *            Number, etc/
	 * @param po2
	 *            same as po1
	 * @return the resulting column
	 */
	public static PyObject andcolumns(PyObject po1, PyObject po2) {
		return andcolumns(toColumn(po1, DataType.BOOLEAN), toColumn(po2, DataType.BOOLEAN));
	}

	/**
	 * Convert a PyObject to a column of values if it is not already a column.
	 * Typically this will be a BooleanColumn of the relevant typed PyObject
	 * value.
	 * 
	 * @param po
	 *            input value
	 * @param dataType
	 *            of the object to store.
	 * @return a column containing the value of the input parameter.
	 */
	private static JythonColumn toColumn(PyObject po, DataType dataType) {
		if (po instanceof JythonColumn) {
			return (JythonColumn) po;
		}
		// Scalars are wrapped into a one-row column that has no dictionary.
		JythonColumn jc = new JythonColumn(dataType);
		jc.append(po);
		return jc;
	}

	/**
	 * Shared single FALSE row used in place of an empty operand. Like emptyBooleanColumn, it must
	 * stay unmodified.
	 */
	private static final JythonColumn falseColumn = new JythonColumn(DataType.BOOLEAN) {
		{
			this.append(JythonUtils.FALSE);
		}
	};

	private static final JythonColumn emptyBooleanColumn = new JythonColumn(DataType.BOOLEAN);

	/**
	 * Used to combine boolean column A and boolean column B depending on the
	 * input sizes. If both columns are empty then an empty boolean column is
	 * returned. If one is empty it will be considered a false column of one row
	 * which will consider the remaining column items to be false as well. The
	 * result is the boolean OR of both columns.
	 * 
	 * @see #andcolumns
	 * 
	 * @param jc1
	 *            Column 1
	 * @param jc2
	 *            Column 2
	 * @return the result of the boolean binary OR operation applied to the
	 *         supplied columns.
	 */
	public static JythonColumn orcolumns(JythonColumn jc1, JythonColumn jc2) {
		if (log.isDebug()) {
			log.debug("orcolumns(" + jc1 + ", " + jc2 + ")");
		}

		if (jc1.__len__() == 0 && jc2.__len__() == 0) {
			return emptyBooleanColumn;
		}

		return (jc1.__len__() > 0 ? jc1 : falseColumn).orColumn((jc2.__len__() > 0 ? jc2 : falseColumn));
	}

	/**
	 * Used to combine boolean column A and boolean column B depending on the
	 * input sizes. If both columns are empty then an empty boolean column is
	 * returned. If one is empty it will be considered a false column of one row
	 * which will consider the remaining column items to be false as well. The
	 * result is the boolean OR of both columns.
	 * 
	 * @see #andcolumns
	 * 
	 * @param po1
	 *            PyObject 1
	 * @param po2
	 *            PyObject 2
	 * @return the result of the boolean binary OR operation applied to the
	 *         supplied values.
	 */
	public static PyObject orcolumns(PyObject po1, PyObject po2) {
		return orcolumns(toColumn(po1, DataType.BOOLEAN), toColumn(po2, DataType.BOOLEAN));
	}

	/**
	 * Returns a column where each value from the original column appears exactly
	 * once and the values are in undetermined order.
	 * 
	 * @param source
	 *            column.
	 * @return the new unique column.
	 */
	public static JythonColumn unique(JythonColumn source) {
		JythonColumn ret = new JythonColumn(source.getDataType());
		// The HashSet drops duplicates by PyObject equality and hash, and loses row order.
		Set<PyObject> items = new HashSet<PyObject>();
		for (int i = 0; i < source.__len__(); i++) {
			items.add(source.get(i));
		}
		for (PyObject object : items) {
			ret.append(object);
		}
		return ret;
	}

	/**
	 * Get a component of the version string. The second parameter specifies
	 * which component should be output
	 * (e.g. getversionpart(jcTest::ProductVersion, 1) would produce "7" for
	 * Ver="6.7.8"
	 **/
	public static PyString getversionpart(JythonColumn column, PyInteger at) {
		if (column.__len__() == 0) {
			return new PyString();
		}
		// Only the first row is read.
		PyObject value = column.get(0);
		if (value == null) {
			return new PyString();
		}
		String string = value.toString();
		// Split on a literal dot: "6.7.8" with 1 gives "7". An index past the last part gives an
		// empty string, and a negative index throws ArrayIndexOutOfBoundsException.
		String[] strings = string.split("\\.");
		final int n = at.getValue();
		if (strings.length > n) {
			return new PyString(strings[n]);
		} else {
			return new PyString();
		}
	}

	public static JythonColumn hextolong(JythonColumn col) {
		JythonColumn result = new JythonColumn(col.getDictionary(), DataType.STRING);
		for (int i = 0; i < col.__len__(); i++) {
			String hex = col.get(i).toString();
			// An "0x" prefix in either case is stripped.
			if (hex.toLowerCase().startsWith("0x")) {
				hex = hex.substring(2);
			}
			try {
				// BigInteger accepts values beyond 64 bits: "ff" gives "255" and "0x1F" gives
				// "31". Text that is not hex, including an empty string after the prefix, becomes
				// null.
				result.append(new BigInteger(hex, 16).toString());
			} catch (NumberFormatException notANumber) {
				result.appendNull();
			}
		}
		return result;
	}

	/**
	 * Trim all the white space of strings in the column.
	 * 
	 * @param col
	 *            of data to trim.
	 * @return a new column of trimmed values.
	 */
	public static JythonColumn trim(JythonColumn col) {
		JythonColumn result = new JythonColumn(col.getDictionary(), DataType.STRING);

		for (int i = 0; i < col.__len__(); i++) {
			// String.trim removes leading and trailing characters up to U+0020.
			result.append(col.get(i).toString().trim());
		}

		return result;
	}

	/**
	 * Checks to see if there exists an alarm thresholds (critical, severe,
	 * warning) other than normal.
	 * 
	 * @param ruleName
	 *            the name of the rule to check in the (threshold) rulebase.
	 * @return true if a non-normal threshold exists (critical, severe or
	 *         warning)
	 */
	public static PyObject isNonNormalThresholdDefined(PyString ruleName) {
		PyObject dict = Py.getFrame().getglobal(DICTIONARY);
		if (dict instanceof JythonDictionary) {
			JythonDictionary jythonDictionary = (JythonDictionary) dict;

			if (jythonDictionary.getParsingMode()) {
				// In parsing mode the number 0.0 is returned, not FALSE.
				return new JythonNumber(0.0);
			}

			MonitoredEntity me = ExpressionFactory.getInstance().getAgent().getMonitoredEntity(jythonDictionary.getDefaultMonitoredEntityName());

			if (me != null) {
				Threshold threshold = me.getHighestThreshold(ruleName.toString());
				// The assertion is checked only when assertions are enabled.
				assert threshold != null : "Rule " + ruleName + " does not exist";
				if (threshold != null && threshold.getSeverity().isError()) {
					return JythonUtils.TRUE;
				}
			}
		}

		return JythonUtils.FALSE;
	}

}
