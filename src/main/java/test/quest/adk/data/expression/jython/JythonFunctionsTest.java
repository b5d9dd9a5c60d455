package test.quest.adk.data.expression.jython;

import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.ColumnDataTypeLocator;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.AbstractIdentifier;
import com.raldaro.adk.data.column.BooleanColumnImpl;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.DoubleColumnImpl;
import com.raldaro.adk.data.column.DuplicateTimestampException;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.column.MutableColumnImpl;
import com.raldaro.adk.data.column.StringColumnImpl;
import com.raldaro.adk.data.expression.Expression;
import com.raldaro.adk.data.expression.ExpressionException;
import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.data.expression.jython.JythonColumn;
import com.raldaro.adk.data.expression.jython.JythonDictionary;
import com.raldaro.adk.data.expression.jython.JythonFunctions;
import com.raldaro.adk.data.expression.jython.JythonInterpreter;
import com.raldaro.adk.data.expression.jython.JythonNumber;
import com.raldaro.adk.data.expression.jython.JythonRow;
import com.raldaro.adk.data.expression.jython.JythonUtils;
import com.raldaro.adk.data.expression.jython.PyDate;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.me.MonitoredEntityState;
import com.raldaro.adk.runtime.procedure.ProcedureHistory;
import com.raldaro.adk.util.TimeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.CyclicBarrier;
import java.util.regex.Pattern;

import org.jmock.Expectations;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.python.core.Py;
import org.python.core.PyFloat;
import org.python.core.PyFrame;
import org.python.core.PyInteger;
import org.python.core.PyLong;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PySystemState;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;
import test.quest.fixtures.UnitTestEnvironment;

/**
 * JUnit Tests for the class {@link JythonFunctions}.
 */
public class JythonFunctionsTest extends MockBaseClass {

	private static JythonInterpreter jythonInterpreter = null;
	private static JythonDictionary jythonDictionary;
	private static final String WMI_DATE_PATTERN = "\\d{14}\\.\\d{3}000(\\+|-)\\d{3}";
	private static UnitTestEnvironment env = new UnitTestEnvironment();
	private static DataService dataService;
	private static final int WMI_DATE_TESTER_COUNT = 14;

	@BeforeClass
	public static void staticInitializer() {
		
		// The Jython runtime must be initialised before any interpreter, dictionary or Py* object
		// below is created.
		PySystemState.initialize();

		// Must be done before instantiating DataService
		AbstractIdentifier.setColumnDataTypeLocator(new ColumnDataTypeLocator() {
			
			@Override
			public DataType findColumnDataType(Identifier identifier) {
				// Every identifier is reported as STRING. The tests that need DOUBLE columns stub
				// findColumnDataType() on their own mocked DataService instead.
				return DataType.STRING;
			}
		});
		
		dataService = env.getDataService();
		ExpressionFactory.getInstance().setDataService(dataService);

		jythonInterpreter = new JythonInterpreter();
		assertNotNull("JythonInterpreter was null", jythonInterpreter);

		// Set jythonDictionary for empty column creation where correct type of JythonColumn must be created (where the JythonDictionary that a JythonColumn came from is required for the constructor)
		jythonDictionary = new JythonDictionary("me", "package");
		// Functions that build a new empty JythonColumn look up the dictionary through the current
		// frame, so this frame must be in place before any test runs.
		Py.setFrame(new PyFrame(null, jythonDictionary));
	}
	
	@AfterClass
	public static void stopEnvironment() {
		env.stop();
	}

	@Before
	public void init() {
		// To enable Jython to work in a multithreaded environment.
		makeTestThreadSafe();
	}

	@Test
	public void testSubstring1() {
		
		PyFloat offset = new PyFloat(7.0f);
		PyFloat length = new PyFloat(4.0f);

		JythonColumn stringColumn = new JythonColumn(DataType.STRING);
		stringColumn.append("ThisIsATestString");

		// An offset of 7 and a length of 4 take characters 7 to 10, which is "Test" in
		// "ThisIsATestString".
		JythonColumn jythonColumn = JythonFunctions.substring(stringColumn, offset, length);
		// The value of the Jython column must be a PyString  
		PyString subString = (PyString)jythonColumn.getString(0);
		assertNotNull("SubString was null", subString);
		String result = subString.toString();
		assertEquals("SubString was not as expected", "Test", result);

		// Now try with a shorter string than expected ('offset' + 'length' over-run the end of it)
		JythonColumn shortStringColumn = new JythonColumn(DataType.STRING);
		shortStringColumn.append("ThisIsATest");
		jythonColumn = JythonFunctions.substring(shortStringColumn, offset, length);
		subString = (PyString)jythonColumn.getString(0);
		assertNotNull("SubString was null", subString);
		result = subString.toString();
		assertEquals("SubString was not as expected", "Test", result);

		// Now try with a much shorter string than expected ('offset' over-runs the end of it)
		JythonColumn shorterStringColumn = new JythonColumn(DataType.STRING);
		shorterStringColumn.append("TestMe");
		// The offset lies beyond the 6-character string, so the result is an empty string, not
		// null.
		jythonColumn = JythonFunctions.substring(shorterStringColumn, offset, length);
		subString = (PyString)jythonColumn.getString(0);
		assertNotNull("SubString was null", subString);
		result = subString.toString();
		assertEquals("SubString was not as expected", "", result);
		
		// Try with a null param column
		JythonColumn nullColumn = null;
		// A null input still gives a column, whose first value is null.
		jythonColumn = JythonFunctions.substring(nullColumn, offset, length);
		subString = (PyString)jythonColumn.getString(0);
		assertNull("SubString was not null", subString);

		// Try with a empty param column
		JythonColumn emptyColumn = new JythonColumn(DataType.STRING);
		jythonColumn = JythonFunctions.substring(emptyColumn, offset, length);
		subString = (PyString)jythonColumn.getString(0);
		assertNull("SubString was not null", subString);

		// Try with a column that contains an empty String
		JythonColumn zeroColumn = new JythonColumn(DataType.STRING);
		zeroColumn.append("");
		// An empty string gives an empty string back, unlike an empty column, which gives null.
		jythonColumn = JythonFunctions.substring(zeroColumn, offset, length);
		subString = (PyString)jythonColumn.getString(0);
		assertNotNull("SubString was null", subString);
		result = subString.toString();
		assertEquals("SubString was not as expected", "", result);
	}

	@Test
	public void testGetProperty() throws ExpressionException {
		
		// Other tests replace the ExpressionFactory's shared data service with mocks, so the
		// environment's real service is set again here.
		dataService = env.getDataService();
		ExpressionFactory.getInstance().setDataService(dataService);
		
		Expression ex = ExpressionFactory.getExpression("expr1", "co1", "pkg1");
		ex.setExpressionText("getProperty(\"ErrorLogDisabled\") == \"N\"");
		assertTrue("The expression is not valid", ex.isValid());

		Column c = ex.evaluate();
		assertEquals("Wrong number of rows", 1, c.size());
		// Without dictionary properties, getProperty() does not return "N", so the comparison
		// gives false.
		assertFalse("Wrong evaluation result", c.getBooleanValue(0));

		Map<String, String> props = new HashMap<String, String>();
		props.put("ErrorLogDisabled", "N");
		// Once the property is supplied, the same expression gives true without being recompiled.
		ex.setDictionaryProperties(props);
		c = ex.evaluate();
		assertEquals("Wrong number of rows", 1, c.size());
		assertTrue("Wrong evaluation result", c.getBooleanValue(0));
	}
	
	@Test
	public void testRound() throws Exception {
		
		String piString = "3.141592653589793";
		// One is subtracted for the decimal point, so the 16 digits give one entry for each of 0
		// to 15 decimal places.
		int piStringDecimalLength = piString.length() - 1;
		Double piDoubles[] = new Double[piStringDecimalLength];

		// Expected result of ROUND for each number of decimal places
		piDoubles[0] =  Double.valueOf("3");                // Position 0: round()
		piDoubles[1] =  Double.valueOf("3.1");              // Position 1: round(1)
		piDoubles[2] =  Double.valueOf("3.14");             // Position 2: round(2)
		piDoubles[3] =  Double.valueOf("3.142");            // Position 3: round(3)
		piDoubles[4] =  Double.valueOf("3.1416");           // Position 4: round(4)
		piDoubles[5] =  Double.valueOf("3.14159");          // Position 5: round(5)
		piDoubles[6] =  Double.valueOf("3.141593");         // Position 6: round(6)
		piDoubles[7] =  Double.valueOf("3.1415927");        // Position 7: round(7)
		piDoubles[8] =  Double.valueOf("3.14159265");       // Position 8: round(8)
		piDoubles[9] =  Double.valueOf("3.141592654");      // Position 9: round(9)
		piDoubles[10] = Double.valueOf("3.1415926536");     // Position 10: round(10)
		piDoubles[11] = Double.valueOf("3.14159265359");    // Position 11: round(11)
		piDoubles[12] = Double.valueOf("3.141592653590");   // Position 12: round(12)
		piDoubles[13] = Double.valueOf("3.1415926535898");  // Position 13: round(13)
		piDoubles[14] = Double.valueOf("3.14159265358979"); // Position 14: round(14)
		piDoubles[15] = Double.valueOf("3.141592653589793"); // Position 15: round(15)
		
		JythonColumn column = new JythonColumn(DataType.DOUBLE);
		column.append(Double.parseDouble(piString));
		for (int ic = 0; ic < piDoubles.length; ic++) {
			JythonColumn result = JythonFunctions.round(column, ic);
			assertEquals("Wrong number of values for index " + ic, column.__len__(), result.__len__());
			assertEquals("Unexpected rounding value for index " + ic, piDoubles[ic], Double.valueOf(result.get(0).toString()));
		}
	}

	@Test
	public void testBound() {

		JythonNumber lowerBound = new JythonNumber(0.0);
		JythonNumber upperBound = new JythonNumber(100.0);
		assertEquals("Unexpected value;", 0.0, JythonFunctions.bound(new JythonNumber(-1.0), lowerBound, upperBound).getValue(), 0.001);
		assertEquals("Unexpected value;", 0.0, JythonFunctions.bound(lowerBound, lowerBound, upperBound).getValue(), 0.001);
		assertEquals("Unexpected value;", 10.0, JythonFunctions.bound(new JythonNumber(10.0), lowerBound, upperBound).getValue(), 0.001);
		assertEquals("Unexpected value;", 100.0, JythonFunctions.bound(upperBound, lowerBound, upperBound).getValue(), 0.001);
		// Values above the upper bound are clamped to it, e.g. 100.003 becomes 100.
		assertEquals("Unexpected value;", 100.0, JythonFunctions.bound(new JythonNumber(100.003), lowerBound, upperBound).getValue(), 0.001);
	}

	@Test
	public void testIsAvailable() {

		Agent mockAgent = context.mock(Agent.class);
		ExpressionFactory.getInstance().setAgent(mockAgent);

		final MonitoredEntity mockMonitoredEntity = context.mock(MonitoredEntity.class);

		context.checking(new Expectations() {
			{
				oneOf(mockAgent).getMonitoredEntity("me");
				will(returnValue(mockMonitoredEntity));
				oneOf(mockMonitoredEntity).getMonitoredEntityState();
				// oneOf() means the state may be read only once. A second read would fail the
				// mock.
				will(returnValue(MonitoredEntityState.UNPLANNED_OUTAGE));
			}
		});

		PyObject isavailable = JythonFunctions.isavailable(new PyString("me"));
		assertNotNull("isavailable returned null", isavailable);
		assertEquals("isavailable returned an incorrect value;", JythonUtils.FALSE, isavailable);
	}

	@Test
	public void testIsAvailable2() {

		Agent mockAgent = context.mock(Agent.class);
		ExpressionFactory.getInstance().setAgent(mockAgent);

		final MonitoredEntity mockMonitoredEntity = context.mock(MonitoredEntity.class);

		context.checking(new Expectations() {
			{
				oneOf(mockAgent).getMonitoredEntity("me");
				will(returnValue(mockMonitoredEntity));
				oneOf(mockMonitoredEntity).getMonitoredEntityState();
				will(returnValue(MonitoredEntityState.CONNECTED));
			}
		});

		PyObject isavailable = JythonFunctions.isavailable(new PyString("me"));
		assertNotNull("isavailable returned null", isavailable);
		assertEquals("isavailable returned an incorrect value;", JythonUtils.TRUE, isavailable);
	}

	@Test
	public void testIsAvailableWithin() {

		Agent mockAgent = context.mock(Agent.class);
		ExpressionFactory.getInstance().setAgent(mockAgent);

		final MonitoredEntity mockMonitoredEntity = context.mock(MonitoredEntity.class);

		context.checking(new Expectations() {
			{
				oneOf(mockAgent).getMonitoredEntity("me");
				will(returnValue(mockMonitoredEntity));
				// allowing() is used because the state is polled repeatedly until the timeout.
				// INITIALISING never counts as available.
				allowing(mockMonitoredEntity).getMonitoredEntityState();
				will(returnValue(MonitoredEntityState.INITIALISING));
			}
		});

		long time = System.currentTimeMillis();
		PyObject isavailable = JythonFunctions.isavailablewithin(new PyString("me"), new PyFloat(1.0f));
		time = System.currentTimeMillis() - time;
		assertNotNull("isavailablewithin returned null", isavailable);
		assertEquals("isavailablewithin returned an incorrect value (should have timed out);", JythonUtils.FALSE, isavailable);
		// With a 1-second timeout, the elapsed time must be between 500 and 1500 ms. This catches
		// both an early return and a much later one.
		assertTrue("isavailablewithin returned too soon (should have timed out in 1 second);", time >= 500 && time <= 1500);
	}

	@Test
	public void testUniqueId() {
		
		// Create a column of long values (10001 of them)
		JythonColumn column = new JythonColumn(DataType.DOUBLE);
		for (long i = 0; i <= 10000L; i++) {
			// Appends the 10001 values 0 to 10000, so the last id checked is 10000.
			column.append(i);
		}

		// The function should return a column with the same length, where the nth value has an id value of n
		JythonColumn newColumn = JythonFunctions.uniqueid(column);
		assertNotNull("new column not created", newColumn);
		// Perform the check for 0 to length-1
		for (int i = 0; i <= 10000; i++) {
			assertEquals("Unique Id should be increasing at same rate as index", i, (int)JythonUtils.getDoubleValue(newColumn.get(i)));
		}
	}

	/**
	 * Checks that LOG10 returns the exponent for each power of ten from 1 to 1E8.
	 */
	@Test
	public void testLog10() {

		// setup
		JythonColumn column = new JythonColumn(DataType.DOUBLE);
		// Powers of ten from 1 to 1E8 give 9 rows, so each expected log10 result equals its row
		// index.
		for (long i = 1; i <= 100000000L; i = i * 10) {
			column.append(i);
		}

		JythonColumn newColumn = JythonFunctions.log10(column);
		assertNotNull("new column not created", newColumn);
		for (int i = 0; i < newColumn.__len__(); i++) {
			assertEquals("unexpected value at index " + i, i, (int)JythonUtils.getDoubleValue(newColumn.get(i)));
		}
	}

	@Test
	public void testWMIDate() {

		TimeZone defaultTImeZone = TimeZone.getDefault();
		try {
			for (String tzID : TimeZone.getAvailableIDs()) {

				// Every available zone is tried as the default, because the conversion to and from
				// the WMI form must give back the same instant whatever the local offset is.
				TimeZone.setDefault(TimeZone.getTimeZone(tzID));
				
				Date date1 = new Date();
				PyDate pyDate1 = new PyDate(date1.getTime());

				PyObject wmiDate1 = JythonFunctions.towmidate(pyDate1);
				assertNotNull("WMI date was null:", wmiDate1);
				
				// The pattern expects 14 digits, a dot, three millisecond digits followed by 000,
				// and then a sign and a three-digit offset.
				assertTrue(new StringBuilder().append("Date [")
						.append(wmiDate1)
						.append("] should match the WMI date pattern: ")
						.append(WMI_DATE_PATTERN)
						.toString(),
						Pattern.matches(WMI_DATE_PATTERN, wmiDate1.toString()));
				
				PyDate pyDate2 = JythonFunctions.fromwmidate(wmiDate1);
				assertNotNull("Python date was null:", pyDate2);
				Date date2 = new Date(pyDate2.getDateValue());

				// The round trip must be exact to the millisecond in every zone, with no one-hour
				// tolerance here.
				assertEquals("Dates should be equal:", date1, date2);
			}
		} finally {
			// The default time zone is global to the JVM. It is restored in finally so that later
			// tests do not run in whichever zone the loop set last.
			TimeZone.setDefault(defaultTImeZone);
		}
	}

	@Test
	public void testFromWMIDate() {
		// All three strings denote the same instant. The +600 offset is ten hours, so 10:30:15 at
		// +600 is 00:30:15 at offset 000, whether written as -000 or +000.
		PyDate pyDate = JythonFunctions.fromwmidate(new PyString("20100603003015.123-000"));
		long expectedDate = TimeUtils.fromDateTimeString("03/06/10 10:30:15.123");
		assertEquals("Dates should be equal:", expectedDate, pyDate.getDateValue());

		// Test with GMT +10:00
		pyDate = JythonFunctions.fromwmidate(new PyString("20100603103015.123+600"));
		expectedDate = TimeUtils.fromDateTimeString("03/06/10 10:30:15.123");
		assertEquals("Dates should be equal:", expectedDate, pyDate.getDateValue());

		// Test with GMT
		pyDate = JythonFunctions.fromwmidate(new PyString("20100603003015.123+000"));
		expectedDate = TimeUtils.fromDateTimeString("03/06/10 10:30:15.123");
		assertEquals("Dates should be equal:", expectedDate, pyDate.getDateValue());
	}

	@Test
	public void testWMIDateSynchronization() {
		final List<Throwable> errors = new ArrayList<Throwable>();

		final CyclicBarrier startBarrier = new CyclicBarrier(WMI_DATE_TESTER_COUNT);
		// One more party than there are workers, because the test thread itself also waits on this
		// barrier for all workers to finish.
		final CyclicBarrier endBarrier = new CyclicBarrier(WMI_DATE_TESTER_COUNT + 1);

		for (int i = 0; i < WMI_DATE_TESTER_COUNT; i++) {
			new Thread(new WMIDateTester(startBarrier, endBarrier, errors)).start();
		}

		try {
			endBarrier.await();
		} catch (Exception e) {
			fail(e.toString());
		}

		// Only the first recorded error is reported, even when several workers failed.
		if (!errors.isEmpty()) {
			fail(errors.get(0).toString());
		}
	}

	/**
	 * Worker for testWMIDateSynchronization(). It converts random dates to WMI strings and back,
	 * and records any failure in the shared errors collection instead of throwing, because an
	 * exception on a worker thread would not fail the test.
	 */
	private static class WMIDateTester implements Runnable {
		private final Random random = new Random(System.currentTimeMillis());
		private final CyclicBarrier startBarrier;
		private final CyclicBarrier endBarrier;
		private final Collection<Throwable> errors;

		public WMIDateTester(CyclicBarrier startBarrier, CyclicBarrier endBarrier, Collection<Throwable> errors) {
			this.startBarrier = startBarrier;
			this.endBarrier = endBarrier;
			this.errors = errors;
		}

		@Override
		public void run() {
			try {
				// All workers wait here until every one of them has started, so the conversions
				// run at the same time and put the most concurrent load on
				// towmidate()/fromwmidate().
				startBarrier.await();

				for (int i = 0; i < 5000; i++) {
					// This picks a random instant between the epoch and now, so each of the 5000
					// iterations per thread converts a different date.
					long time = (long) (random.nextDouble() * System.currentTimeMillis());
					PyObject wmiDate = JythonFunctions.towmidate(new PyDate(time));
					assertNotNull("wmiDate was null for: " + time, wmiDate);
					PyDate pyDate = JythonFunctions.fromwmidate(wmiDate);
					assertNotNull("pyDate was null for: " + wmiDate, pyDate);
					long pyTime = pyDate.getDateValue();
					// A round trip may differ from the input by exactly one hour (3600000 ms) and
					// still pass. Any other mismatch fails the worker.
					if (pyTime != time) {
						assertEquals("Incorrect time after executing fromWWMIDate(toWMIDate(time))", 3600000L, Math.abs(pyTime - time));	// 1 hour in msec
					}
				}
			} catch (VirtualMachineError vme) {
				// VM errors such as OutOfMemoryError are rethrown rather than recorded, so they
				// are not reported as an ordinary assertion failure.
				throw vme;
			} catch (Throwable e) {
				errors.add(e);
			} finally {
				try {
					// This sits in finally so that every worker reaches the end barrier even after
					// a failure. Otherwise the main thread would wait forever on endBarrier.
					endBarrier.await();
				} catch (Exception e) {
					errors.add(e);
				}
			}
		}
	}

	/**
	 * Checks the functions <code>movingtimeaverage()</code>, <code>timesum()</code>, <code>timemax()</code>, <code>timemin()</code>,
	 * <code>movingsampleaverage()</code> and <code>rate()</code> against keyed data. The <code>JythonColumn</code> is refreshed with the
	 * latest data column, and the data and key histories (three cycles each) are provided by a mocked <code>DataService</code> and a mocked
	 * {@link ProcedureHistory}.
	 * <p>The expected values are:</p>
	 * <ul>
	 * <li><code>movingtimeaverage()</code>: [4, 3, 7, 5, 2].
	 * <li><code>timesum()</code>: [12, 9, 21, 15, 6]. 
	 * <li><code>timemax()</code>: [8, 9, 21, 5, 6]. 
	 * <li><code>timemin()</code>: [1, 0, -3, 5, 6]. 
	 * <li><code>movingsampleaverage()</code>: [5.5, 4.5, 9, 5, 3]. 
	 * <li><code>rate()</code>: [5, 0, 24, 0, 0]. 
	 * </ul>
	 * 
	 * @throws DuplicateTimestampException
	 */
	@Test
	public void testFunctionsForKeyedData() throws DuplicateTimestampException {
		// Keyed data case...

		// Get a mocked DataService object for KeyedData
		final DataService dataService = context.mock(DataService.class);

		// Set the data service so it can be available by jython when evaluating expressions
		ExpressionFactory.getInstance().setDataService(dataService);

		// Get a mocked ProcedureHistory object for KeyedData
		final ProcedureHistory procedureOutcome = mock(ProcedureHistory.class);

		// Create Identifiers for the data column and key column (in the real case, that would be defined by a 'sliced' column in a Cartesian product)
		// It is required to know the DataType for each column
		final Identifier dataID = new FixedIdentifier("me", "package", "table", "data");
		final Identifier keyID = new FixedIdentifier("me", "package", "table", "key");

		context.checking(new Expectations() {
			{
				// When queried this returns that the ProcedureHistory is keyed
				allowing(procedureOutcome).isKeyed();
				will(returnValue(Boolean.TRUE));
				
				// When the key-col-name is used to retrieve the name of the key column, a non-null value must be returned when the procedure data is keyed
				allowing(procedureOutcome).getKeyColumnName();
				will(returnValue("key"));
				
				// When the data service is used to query for the DataType of the 'data' column is DOUBLE
				allowing(dataService).findColumnDataType(dataID);
				will(returnValue(DataType.DOUBLE));

				// When the data service is used to query for the DataType of the 'key' column is STRING
				allowing(dataService).findColumnDataType(keyID);
				will(returnValue(DataType.STRING));
			}
		});

		// Create 'incoming column' used to create a JythonColumn to perform calculations against
		Column latestDataColumn = createDataColumn(2); 
		JythonColumn dataColumn = new JythonColumn(jythonDictionary, dataID);
		dataColumn.refresh(latestDataColumn);

		// Create ColumnHistory object to store historical data for a particular key column; this is returned from invocations of
		// DataService.getColumnHistory(keyID)
		ColumnHistory keyCTS = new ColumnHistory(keyID, procedureOutcome);
		// The history must hold all three cycles. A smaller size would drop the oldest cycle and
		// change every expected value.
		keyCTS.getTestAccessor().setHistorySize(3);
		for (int ri = 0; ri < 3; ri++) {
			keyCTS.addColumn(createKeyColumn(ri));
		}

		// Create ColumnHistory object to store historical data for a particular column history; this is returned from invocations of
		// DataService.getColumnHistory(dataID)
		final ColumnHistory dataCTS = new ColumnHistory(dataID, procedureOutcome);

		context.checking(new Expectations() {
			{
				allowing(dataService).getColumnHistory(dataID, Arguments.EMPTY_ARGUMENTS);
				will(returnValue(dataCTS));
				allowing(dataService).getColumnHistory(keyID, Arguments.EMPTY_ARGUMENTS);
				will(returnValue(keyCTS));

				// When the key column history is requested from the procedure outcome, a non-null value is returned
				allowing(procedureOutcome).getColumnHistory("key");
				will(returnValue(keyCTS));
				allowing(procedureOutcome).getKeyColumnHistory();
				will(returnValue(keyCTS));
			}
		});

		// Create test data: 3 cycles, starting with index 0, index 1 and then index 2 - which has the current data for that point in time
		dataCTS.getTestAccessor().setHistorySize(3);
		// Cycles 0 and 1 go in first and the latest column last, so the latest column is the
		// newest entry in the history. It is also the same object the JythonColumn was refreshed
		// with.
		for (int ri = 0; ri < 2; ri++) {
			dataCTS.addColumn(createDataColumn(ri));
		}
		dataCTS.addColumn(latestDataColumn);

		// Test data with type DOUBLE only
		JythonColumn movingTimeAverageColumn = JythonFunctions.movingtimeaverage(dataColumn, new JythonNumber(20000.0));
		// Sums per key over the three cycles, divided by three cycles even when a key is missing
		// from some of them. For example dog is (1+3+8)/3 = 4, cat is (0+9)/3 = 3 and mouse is 6/3
		// = 2.
		checkValues("JythonFunctions.movingtimeaverage()", movingTimeAverageColumn, 4.0, 3.0, 7.0, 5.0, 2.0);

		JythonColumn sumColumn = JythonFunctions.timesum(dataColumn, new JythonNumber(20000.0));
		// Per-key sums over all three cycles, which all fall inside the 20000 ms window. For
		// example pig is 3 + (-3) + 21 = 21 and sheep is 5+5+5 = 15.
		checkValues("JythonFunctions.timesum()", sumColumn, 12.0, 9.0, 21.0, 15.0, 6.0);

		JythonColumn maxColumn = JythonFunctions.timemax(dataColumn, new JythonNumber(20000.0));
		// Largest value per key, e.g. pig is max(3, -3, 21) = 21. A key seen only once, like
		// mouse, keeps its single value of 6.
		checkValues("JythonFunctions.timemax()", maxColumn, 8.0, 9.0, 21.0, 5.0, 6.0);

		JythonColumn minColumn = JythonFunctions.timemin(dataColumn, new JythonNumber(20000.0));
		// Smallest value per key, e.g. pig is -3 and cat is min(0, 9) = 0. Keys that are absent
		// from a cycle do not add a 0 here.
		checkValues("JythonFunctions.timemin()", minColumn, 1.0, 0.0, -3.0, 5.0, 6.0);

		JythonColumn movingSampleAverageColumn = JythonFunctions.movingsampleaverage(dataColumn, new JythonNumber(2.0));
		// The mean of the last two cycles is always divided by 2. So cat is (0+9)/2 = 4.5 (it
		// skips cycle 1), and mouse, seen only in the latest cycle, is 6/2 = 3.
		checkValues("JythonFunctions.movingsampleaverage()", movingSampleAverageColumn, 5.5, 4.5, 9.0, 5.0, 3.0);

		JythonColumn rateColumn = JythonFunctions.rate(dataColumn);
		// Change per second between the last two cycles, which are 1000 ms apart. Dog is 8-3 = 5
		// and pig is 21-(-3) = 24. Cat and mouse are absent from cycle 1, so they give 0.
		checkValues("JythonFunctions.rate()", rateColumn, 5.0, 0.0, 24.0, 0.0, 0.0);
	}

	/**
	 * Checks the functions <code>movingtimeaverage()</code>, <code>timesum()</code>, <code>timemax()</code>, <code>timemin()</code>,
	 * <code>movingsampleaverage()</code> and <code>rate()</code> against unkeyed data. The <code>JythonColumn</code> is refreshed with the
	 * latest data column, and the data history (three cycles) is provided by a mocked <code>DataService</code>.
	 * <p>The expected values are:</p>
	 * <ul>
	 * <li><code>movingtimeaverage()</code>: [4, 2, 9.6667, 3.3333, 2].
	 * <li><code>timesum()</code>: [12, 6, 29, 10, 6]. 
	 * <li><code>timemax()</code>: [8, 9, 21, 5, 6]. 
	 * <li><code>timemin()</code>: [1, -3, 3, 0, 0]. 
	 * <li><code>movingsampleaverage()</code>: [5.5, 3, 13, 2.5, 3]. 
	 * <li><code>rate()</code>: [5, 12, 16, 0, 0]. 
	 * </ul>
	 * @throws DuplicateTimestampException
	 */
	@Test
	public void testFunctionsForUnkeyedData() throws DuplicateTimestampException {
		// Unkeyed data case...

		// Get a mocked DataService object for unKeyedData
		final DataService dataServiceUnKeyed = context.mock(DataService.class, "dataServiceUnKeyed");

		// Set the data service so it can be available by jython when evaluating expressions
		ExpressionFactory.getInstance().setDataService(dataServiceUnKeyed);

		// Get a mocked ProcedureHistory object for UnKeyedData
		final ProcedureHistory procedureOutcome = mock(ProcedureHistory.class);

		// Create Identifiers for the data column (in the real case, that would be defined by a 'sliced' column in a Cartesian product)
		// It is required to know the DataType for each column
		final Identifier dataID = new FixedIdentifier("me", "package", "table", "data");

		context.checking(new Expectations() {
			{
				// When queried this returns that the ProcedureHistory is unkeyed
				allowing(procedureOutcome).isKeyed();
				will(returnValue(Boolean.FALSE));

				// When the key-col-name is used to retrieve the name of the key column, a null value must be returned when the procedure data is unkeyed
				allowing(procedureOutcome).getKeyColumnName();
				will(returnValue(null));
				
				// When the data service is used to query for the DataType of the 'data' column, it will return DOUBLE
				allowing(dataServiceUnKeyed).findColumnDataType(dataID);
				will(returnValue(DataType.DOUBLE));
			}
		});

		// Create 'incoming column' used to create a JythonColumn to perform calculations against
		Column latestDataColumn = createDataColumn(2);
		JythonColumn dataColumn = new JythonColumn(jythonDictionary, dataID);
		dataColumn.refresh(latestDataColumn);

		// Create ColumnHistory object to store historical data for a particular column history; this is returned from invocations of
		// DataService.getColumnHistory(dataID)
		ColumnHistory dataCTS = new ColumnHistory(dataID, procedureOutcome);

		// Create test data: 3 cycles, starting with index 0, index 1 and then index 2 - which has the current data for that point in time
		dataCTS.getTestAccessor().setHistorySize(3);
		for (int ri = 0; ri < 2; ri++) {
			dataCTS.addColumn(createDataColumn(ri));
		}
		dataCTS.addColumn(latestDataColumn);

		context.checking(new Expectations() {
			{
				allowing(dataServiceUnKeyed).getColumnHistory(dataID, Arguments.EMPTY_ARGUMENTS);
				will(returnValue(dataCTS));
			}
		});
		
		// Perform evaluation of expected results...
		
		// Test data with type DOUBLE only
		JythonColumn movingTimeAverageColumn = JythonFunctions.movingtimeaverage(dataColumn, new JythonNumber(20000.0));
		// Unkeyed rows line up by position, and a missing row counts as 0. Row 2 is (3+5+21)/3 =
		// 9.667 and row 3 is (5+0+5)/3 = 3.333. checkValues() allows 0.01 of difference.
		checkValues("JythonFunctions.movingtimeaverage()", movingTimeAverageColumn, 4.0, 2.0, 9.666, 3.333, 2.0);

		JythonColumn sumColumn = JythonFunctions.timesum(dataColumn, new JythonNumber(20000.0));
		// Per-position sums: row 1 is 0 + (-3) + 9 = 6, row 4 is 6 because cycles 0 and 1 have no
		// row 4.
		checkValues("JythonFunctions.timesum()", sumColumn, 12.0, 6.0, 29.0, 10.0, 6.0);

		JythonColumn maxColumn = JythonFunctions.timemax(dataColumn, new JythonNumber(20000.0));
		checkValues("JythonFunctions.timemax()", maxColumn, 8.0, 9.0, 21.0, 5.0, 6.0);

		JythonColumn minColumn = JythonFunctions.timemin(dataColumn, new JythonNumber(20000.0));
		// Missing positions count as 0 here, unlike in the keyed case. So row 3 is min(5, 0, 5) =
		// 0 and row 4 is min(0, 0, 6) = 0.
		checkValues("JythonFunctions.timemin()", minColumn, 1.0, -3.0, 3.0, 0.0, 0.0);

		JythonColumn movingSampleAverageColumn = JythonFunctions.movingsampleaverage(dataColumn, new JythonNumber(2.0));
		// The mean of the last two cycles by position: row 2 is (5+21)/2 = 13 and row 3 is (0+5)/2
		// = 2.5.
		checkValues("JythonFunctions.movingsampleaverage()", movingSampleAverageColumn, 5.5, 3.0, 13.0, 2.5, 3.0);

		JythonColumn rateColumn = JythonFunctions.rate(dataColumn);
		// Row 0 is 8-3 = 5, row 1 is 9-(-3) = 12 and row 2 is 21-5 = 16. Rows 3 and 4 have no
		// value in cycle 1, so their rate is 0.
		checkValues("JythonFunctions.rate()", rateColumn, 5.0, 12.0, 16.0, 0.0, 0.0);
	}

	/**
	 * Creates the _index'th mocked data column to populate the ColumnHistory object returned by a call to DataService.getColumnHistory(). 
	 * @param index
	 * 		What 'point in time' (index) the history is for
	 * @return
	 * 		Column with data required to simulate  
	 */
	private Column createDataColumn(int index) {
		// The assertion only runs when assertions are enabled; otherwise an out-of-range index
		// reaches createData() and gets null.
		assert (0 <= index && index <= 2) : "index must be in range 0-2";
		// Timestamps are 0, 1000 and 2000 ms. These one-second steps make rate() results plain
		// differences, and the 20000 ms window covers all three cycles.
		return new DoubleColumnImpl("data", index*1000, createData(index));
	}

	/**
	 * Creates the mocked data column to populate the ColumnHistory object returned by a call to DataService.getColumnHistory() as the keyed historical data. 
	 * @param index
	 * 		What 'point in time' (index) the history is for
	 * @return
	 * 		Column with column data required to simulate  
	 */
	private Column createKeyColumn(int index) {
		assert (0 <= index && index <= 2) : "index must be in range 0-2";
		return new StringColumnImpl("key", index*1000, createKey(index));
	}

	/**
	 * Defines the set of values that the mocked data column in the ColumnHistory object returned by a call to DataService.getColumnHistory()
	 * will contain for specific historical 'points in time'.
	 * 
	 * @param index
	 * 		What 'point in time' (index) to generate data for: 0, 1 or 2
	 * @return
	 * 		Array of Double objects containing column data to simulate, or null for any other index
	 */
	private Object[] createData(int index) {
		switch (index) {
		// Per row: cycle 0 is dog=1, cat=0, pig=3, sheep=5. Cycle 1 is dog=3, pig=-3, sheep=5.
		// Cycle 2 is dog=8, cat=9, pig=21, sheep=5, mouse=6. The keys come from createKey() with
		// the same index.
		case 0: return new Object[] {new Double(1.0), new Double(0.0), new Double(3.0), new Double(5.0)};
		case 1: return new Object[] {new Double(3.0), new Double(-3.0), new Double(5.0)};
		case 2: return new Object[] {new Double(8.0), new Double(9.0), new Double(21.0), new Double(5.0), new Double(6.0)};
		default: return null;
		}
	}

	/**
	 * Defines the set of values that the mocked key column in the ColumnHistory object returned by a call to DataService.getColumnHistory()
	 * will contain at specific historical 'points in time'.
	 * 
	 * @param index
	 * 		What 'point in time' (index) to generate data for: 0, 1 or 2
	 * @return
	 * 		Array of String objects containing key column data to simulate, or null for any other index
	 */
	private String[] createKey(int index) {
		switch (index) {
		// Cat is absent from cycle 1 and mouse appears only in cycle 2. This tests keys that are
		// missing from some cycles.
		case 0: return new String[] {"dog", "cat", "pig", "sheep"};
		case 1: return new String[] {"dog", "pig", "sheep"};
		case 2: return new String[] {"dog", "cat", "pig", "sheep", "mouse"};
		default: return null;
		}
	}

	/**
	 * Utility method to check the value in a JythonColumn against expected values. 
	 * @param functionName
	 * 		The name of the function that was used to create the passed it {@link JythonColumn} to check values for (This is only for logging purposes)
	 * @param jythonColumn
	 * 		The JythonColumn that was returned by the function to check (it must be non-null)
	 * @param expectedValues
	 * 		The columnar double values to compare the inner derived Column of jythonColumn against
	 */
	private void checkValues(String functionName, JythonColumn jythonColumn, double...expectedValues) {
		assertNotNull(functionName + " failed to create a column", jythonColumn);
		assertEquals(functionName + " failed to create a column of the correct size", expectedValues.length, jythonColumn.__len__());
		Column column = jythonColumn.getColumn(-1L);
		assertEquals(functionName + " failed to create a column of the correct size", expectedValues.length, column.size());
		for (int row = 0; row < expectedValues.length; row++) {
			// The 0.01 tolerance lets rounded expectations such as 9.666 match 29/3.
			assertEquals(functionName + " failed to calculate correct value at row #" + row + ";", expectedValues[row], column.getDoubleValue(row), 0.01);
		}
	}

	/**
	 * <p>Checks that <code>movingtimeaverage()</code> on a <code>JythonRow</code> averages the current
	 * value of each row with the previous value held in the (unkeyed) column history.</p>
	 * @throws DuplicateTimestampException 
	 */
	@Test
	public void testMovingTimeAverageJythonRow() throws DuplicateTimestampException {
		DataService mockDataService = context.mock(DataService.class,"mockDataService");
		ExpressionFactory.getInstance().setDataService(mockDataService);
		JythonDictionary jythonDictionary = new JythonDictionary("me", "package");
		// Create the Testing and Average Columns. 
		final Identifier testID = new FixedIdentifier("me", "package", "table", "testingTime");

		// The current cycle holds 10, 20, 30, 40, 50 and the previous one 5, 15, 25, 35, 45. So
		// the expected averages are 7.5, 17.5, 27.5, 37.5 and 47.5.
		Column testTimeCol = createAverageTestingCol(10,2000, testID.getColumnName());
		Column previousColumnValues = createAverageTestingCol(5, 1000, testID.getColumnName());
		final Column expectedAverageColumnValues = createAverageValues(testTimeCol, previousColumnValues);

		context.checking(new Expectations() {
			{
				allowing(mockDataService).findColumnDataType(testID);
				will(returnValue(DataType.DOUBLE));
			}
		});
		// Average column - short circuit to just test the ColumnHistory access
		JythonColumn jythonAverageTestColumn = new JythonColumn(jythonDictionary,testID);
		jythonAverageTestColumn.refresh(testTimeCol);
		// Get a mocked ProcedureHistory object for Average column 
		final ProcedureHistory procedureOutcome = mock(ProcedureHistory.class,"averageProcedureHistory");
		// Now create ColumnHistory object to simulate DataService.getColumnHistory() 
		final ColumnHistory averageCTS = new ColumnHistory(testID, procedureOutcome);
		context.checking(new Expectations() {
			{
				allowing(mockDataService).getColumnHistory(testID, Arguments.EMPTY_ARGUMENTS);
				will(returnValue(averageCTS));
				// For simplicity, not testing the keyed version in this test method
				allowing(procedureOutcome).getKeyColumnName();
				will(returnValue(null));
				allowing(procedureOutcome).isKeyed();
				will(returnValue(Boolean.FALSE));
			}
		});
		// Prime the Column History with average values
		averageCTS.getTestAccessor().setHistorySize(2);
		// The older column is added first, so testTimeCol at 2000 ms is the newest entry. The
		// history size of 2 keeps exactly these two cycles.
		averageCTS.addColumn(previousColumnValues);
		averageCTS.addColumn(testTimeCol);
		// Return the primed Column History from the data service
		context.checking(new Expectations() {
			{
				allowing(mockDataService).getColumnHistory(testID, Arguments.EMPTY_ARGUMENTS);
				will(returnValue(averageCTS));
			}
		});
		// So based on incoming column, produce corresponding average 
		for (int row=0;row<(expectedAverageColumnValues.size());row++) {
			// Create a JythonRow at a particular point in time
			JythonRow testRow = new JythonRow(jythonAverageTestColumn,2000L,row);
			PyObject average = JythonFunctions.movingtimeaverage(testRow, new PyInteger(2));
			assertNotNull("Derived average column was null", average);
			assertTrue("Unexpected type", average instanceof JythonNumber);
			JythonNumber avg = (JythonNumber) average;
			assertEquals("Wrong average value detected", expectedAverageColumnValues.getValue(row), Double.valueOf(avg.getValue()));
		}
	}
	
	/**
	 * <p>Checks that <code>movingtimeaverage()</code> on a <code>JythonRow</code> returns zero
	 * averages when the whole column history holds zero values.</p>
	 */
	@Test
	public void testMovingAverageJythonRowZeroValues() {
		try {
			DataService mockDataService = context.mock(DataService.class,"mockDataService");
			ExpressionFactory.getInstance().setDataService(mockDataService);
			JythonDictionary jythonDictionary = new JythonDictionary("me", "package");
			// Create the Testing and Average Columns. 
			final Identifier testID = new FixedIdentifier("me", "package", "table", "testingTime");
	
			Column testTimeCol = createZeroTestingCol(5,2000, testID.getColumnName());
			Column previousColumnValues = createZeroTestingCol(5, 1000, testID.getColumnName());
			final Column expectedAverageColumnValues = createAverageValues(testTimeCol, previousColumnValues);
	
			context.checking(new Expectations() {
				{
					allowing(mockDataService).findColumnDataType(testID);
					will(returnValue(DataType.DOUBLE));
				}
			});
			// Average column - short circuit to just test the ColumnHistory access
			JythonColumn jythonAverageTestColumn = new JythonColumn(jythonDictionary,testID);
			jythonAverageTestColumn.refresh(testTimeCol);
			// Get a mocked ProcedureHistory object for Average column 
			final ProcedureHistory procedureOutcome = mock(ProcedureHistory.class,"averageProcedureHistory");
			// Now create ColumnHistory object to simulate DataService.getColumnHistory() 
			final ColumnHistory averageCTS = new ColumnHistory(testID, procedureOutcome);
			context.checking(new Expectations() {
				{
					allowing(mockDataService).getColumnHistory(testID, Arguments.EMPTY_ARGUMENTS);
					will(returnValue(averageCTS));
					// For simplicity, not testing the keyed version in this test method
					allowing(procedureOutcome).isKeyed();
					will(returnValue(Boolean.FALSE));
				}
			});
			// Prime the Column History with average values
			averageCTS.getTestAccessor().setHistorySize(2);
			averageCTS.addColumn(previousColumnValues);
			averageCTS.addColumn(testTimeCol);
			// Return the primed Column History from the data service
			context.checking(new Expectations() {
				{
					allowing(mockDataService).getColumnHistory(testID, Arguments.EMPTY_ARGUMENTS);
					will(returnValue(averageCTS));
				}
			});
			// So based on incoming column, produce corresponding average 
			for (int row=0;row<(expectedAverageColumnValues.size());row++) {
				// Create a JythonRow at a particular point in time
				JythonRow testRow = new JythonRow(jythonAverageTestColumn,2000L,row);
				PyObject average = JythonFunctions.movingtimeaverage(testRow, new PyInteger(2));
				assertNotNull("Derived average column was null", average);
				assertTrue("Unexpected type", average instanceof JythonNumber);
				JythonNumber avg = (JythonNumber) average;
				// Both cycles are all zeros, so every average must be exactly 0.0 and not NaN.
				assertEquals("Wrong average value detected", expectedAverageColumnValues.getValue(row), Double.valueOf(avg.getValue()));
			}
		} catch (DuplicateTimestampException dte) {
			fail("Got unexpected DuplicateTimestampException");
		}
		catch (Exception e) {
			e.printStackTrace();
			fail("Got unexpected exception");
		}
	}

	/**
	 * <p>A utility method to create a simple Testing Column. The historical column
	 * will contain five consecutive rows, starting at the given initialRowValue.
	 * For example, if createAverageTestingCol(10,1000,"foo") is called, the 
	 * column "foo" is returned, with values as follows:</p>
	 * <ul>
	 * <li>index 0 = 10</li>
	 * <li>index 1 = 20</li>
	 * <li>index 2 = 30</li>
	 * <li>...</li>
	 * <li>index 4 = 50</li>
	 * </ul>
	 * @param initialRowValue
	 * 		Initial value for the first row in the Testing Column
	 * @param timestamp
	 * 		Timestamp for the column
	 * @param colName
	 * 		Name of the column
	 * @return
	 * 		The generated Column, as specified above
	 */
	private Column createAverageTestingCol(int initialRowValue, long timestamp, String colName) {
	    Double[] values = { new Double(initialRowValue), new Double(initialRowValue+10), new Double(initialRowValue+20), new Double(initialRowValue+30), new Double(initialRowValue+40) };
		return new DoubleColumnImpl(colName, timestamp, values);
	}

	/**
	 * <p>A utility method to create a simple Testing Column. The returned
	 * column will contain numRows rows, with each row having a value
	 * of 0. Note that this assumes the numRows will be a positive number.</p>
	 * <p>For example, if createZeroTestingCol(5,timestamp,"foo") is called, 
	 * the column "foo" is returned, with values as follows:</p>
	 * <ul>
	 * <li>index 0 = 0</li>
	 * <li>index 1 = 0</li>
	 * <li>index 2 = 0</li>
	 * <li>...</li>
	 * <li>index 4 = 0</li>
	 * </ul>
	 * @param numRows
	 * 		Number of rows required
	 * @param timestamp
	 * 		Timestamp for the column
	 * @param colName
	 * 		Name of the column
	 * @return
	 * 		The generated Column, as specified above
	 */
	private Column createZeroTestingCol(int numRows, long timestamp, String colName) {
		// The Object[] reference holds a Double[], so only Double values can be stored.
		// Arrays.fill() boxes 0.0 as a Double; any other type would throw ArrayStoreException.
		Object[] values = new Double[numRows];
		Arrays.fill(values, 0.0);
		return new DoubleColumnImpl(colName, timestamp, values);
	}


	/**
	 * <p>A utility method to average the Testing Column with the AverageColumn history.
	 * So given the following:</p>
	 * <p>Testing Column Values:<br>
	 * {1,2,3} (at timestamp 1)</p>
	 * and
	 * <p>Average Column Values:<br>
	 * {4,5,6} (at timestamp 2)</p>
	 * <p>the testing average should be:
	 * {2.5, 3.5, 4.5}</p>
	 * @param col1
	 * 		Column to average against col2
	 * @param col2
	 * 		Column to average against col1
	 * @return
	 * 		The generated average Column, if the pre-conditions are met
	 */
	private Column createAverageValues(Column col1, Column col2) {
		assertEquals("Uneven number of values", col1.size(), col2.size());
		Column avg = new MutableColumnImpl(DataType.DOUBLE, -1L);
		for (int iCount = 0; iCount < col1.size(); iCount++) {
			// This is the mean per row, e.g. rows 10 and 5 give 7.5. Both columns must have the
			// same size, which the assertion above checks.
			double avgD = (col1.getDoubleValue(iCount) + col2.getDoubleValue(iCount)) / 2.0;
			avg.addValue(new Double(avgD));
		}
		return avg;
	}
	@Test
	public void testToDoubleOrNull() {
		// Integers
		assertEquals(new PyLong(0), JythonFunctions.todoubleornull(new PyString("0")));
		assertEquals(new PyLong(-999), JythonFunctions.todoubleornull(new PyString("-999")));
		assertEquals(new PyLong(999), JythonFunctions.todoubleornull(new PyString("999")));

		// Doubles
		assertEquals(new PyLong(0.001), JythonFunctions.todoubleornull(new PyString("0")));

		// Longs
		assertEquals(new PyLong(Long.MAX_VALUE), JythonFunctions.todoubleornull(new PyString(Long.toString(Long.MAX_VALUE))));
		assertEquals(new PyLong(Long.MIN_VALUE), JythonFunctions.todoubleornull(new PyString(Long.toString(Long.MIN_VALUE))));
		
		// Booleans
		assertEquals(new PyLong(1), JythonFunctions.todoubleornull(new PyString("true")));
		// Boolean text is matched regardless of case and maps to 1 or 0.
		assertEquals(new PyLong(1), JythonFunctions.todoubleornull(new PyString("TRUE")));
		assertEquals(new PyLong(1), JythonFunctions.todoubleornull(new PyString("True")));
		assertEquals(new PyLong(1), JythonFunctions.todoubleornull(new PyString(Boolean.TRUE.toString())));
		assertEquals(new PyLong(0), JythonFunctions.todoubleornull(new PyString("false")));
		assertEquals(new PyLong(0), JythonFunctions.todoubleornull(new PyString("FALSE")));
		assertEquals(new PyLong(0), JythonFunctions.todoubleornull(new PyString("False")));
		assertEquals(new PyLong(0), JythonFunctions.todoubleornull(new PyString(Boolean.FALSE.toString())));

		// Errors
		assertEquals(JythonUtils.NULL, JythonFunctions.todoubleornull(new PyString("junk")));

		// Null values
		assertEquals(JythonUtils.NULL, JythonFunctions.todoubleornull(null));
	}
	
	@Test
	public void testToPrettyDuration() {
		
		// Test the usual case
		assertEquals(new PyString("2 hours 46 minutes"), JythonFunctions.toprettyduration(new PyLong(10000L)));
		
		assertEquals(new PyString("2 hours 46 minutes"), JythonFunctions.toprettyduration(new PyInteger(10000)));
		
		// Empty column supplied
		JythonColumn col = new JythonColumn(DataType.DOUBLE);
		// An empty column, or one holding only null, is returned as the same instance and not
		// converted.
		assertSame(col, JythonFunctions.toprettyduration(col));
		
		// Column with null value
		col.append((String)null);		// Cast to make sure null is not taken as a JythonDictionary
		assertSame(col, JythonFunctions.toprettyduration(col));
		
		// Columns supplied
		col = new JythonColumn(DataType.DOUBLE);
		col.append(new PyLong(10000L));

		assertEquals(new PyString("2 hours 46 minutes"), JythonFunctions.toprettyduration(col));
		
		// Try again with a 'small' numeric
		col = new JythonColumn(DataType.DOUBLE);
		col.append(new PyInteger(10000));
		
		assertEquals(new PyString("2 hours 46 minutes"), JythonFunctions.toprettyduration(col));
		
		// Try with a column that has a String
		col = new JythonColumn(DataType.STRING);
		col.append(new PyString("junk"));			// Prove that any non-numeric value will cause the original column to be returned
		assertSame(col, JythonFunctions.toprettyduration(col));

		// Try with a column that has a null value in it
		col = new JythonColumn(DataType.DOUBLE);
		col.append(new PyLong(1));
		col.append((String)null);		// Cast to make sure null is not taken as a JythonDictionary
		col.append(new PyLong(3));
		// When numeric values are mixed with null, a new column is built. A null row becomes None
		// and the others are converted with singular or plural units.
		JythonColumn newCol = (JythonColumn)JythonFunctions.toprettyduration(col);
		// A new column is returned rather than the original one
		assertNotSame(col, newCol);
		assertEquals(3, newCol.__len__());
		assertEquals(new PyString("1 second"), newCol.get(0));
		assertEquals(Py.None, newCol.get(1));
		assertEquals(new PyString("3 seconds"), newCol.get(2));
	}

	@Test
	public void testDeQuote() {
		assertNull(JythonFunctions.dequote(null));
		
		// Test with an column of doubles
		JythonColumn col = new JythonColumn(DataType.DOUBLE);
		
		// Will just get the same one back...
		JythonColumn newCol = JythonFunctions.dequote(col);
		// A non-string column is returned unchanged as the same instance.
		assertSame(col, newCol);

		// Do a mixture of strings with embedded quotes
		col = new JythonColumn(DataType.STRING);
		col.append((String)null);		// Cast to make sure null is not taken as a JythonDictionary
		col.append("100");
		col.append("AAAA");
		col.append("BBBB\"");
		col.append("\"CCCC");
		col.append("\"DDDD\"");
		col.append("EE\"EE");
		col.append("FF\"X\"FF");
		newCol = JythonFunctions.dequote(col);
		
		assertEquals(8, newCol.__len__());
		assertEquals(Py.None, newCol.get(0));
		assertEquals(new PyString("100"), newCol.get(1));
		assertEquals(new PyString("AAAA"), newCol.get(2));
		assertEquals(new PyString("BBBB\""), newCol.get(3));
		assertEquals(new PyString("\"CCCC"), newCol.get(4));
		assertEquals(new PyString("DDDD"), newCol.get(5));
		assertEquals(new PyString("EE\"EE"), newCol.get(6)); // Unchanged as embedded quote
		// The text between the first and last quote is kept when the value starts with something
		// else. A value with only a leading or only a trailing quote is left as it is.
		assertEquals(new PyString("X"), newCol.get(7));
	}

	@Test
	public void testParseDate() throws Exception {
		
		String dateFormat = "yyyyMMdd HH:mm:ss.SSS";
		PyString pyDateFormat = new PyString(dateFormat);
		DateFormat dateFormatter = new SimpleDateFormat(dateFormat);

		// Both overloads return null for null input rather than an empty column.
		assertNull("Result wasn't null", JythonFunctions.parsedate(pyDateFormat, (JythonColumn) null));
		assertNull("Result wasn't null", JythonFunctions.parsedate(pyDateFormat, (PyObject) null));

		Date date;
		String text;

		date = new Date();

		// subtract a month to get a date in the past 
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.MONTH, -1);
		date = calendar.getTime();

		text = dateFormatter.format(date);

		PyObject pyDate = JythonFunctions.parsedate(pyDateFormat, new PyString(text));
		assertNotNull("pyDate was null", pyDate);
		assertTrue("Invalid pyDate class", pyDate instanceof PyDate);
		Date newDate = new Date(((PyDate)pyDate).getDateValue());
		// The pattern keeps milliseconds, so the parsed date must equal the original exactly.
		assertEquals("Invalid new date", date, newDate);

		String texts[] = new String[] {
				"20030116 01:26:09.827",
				"20050410 16:26:09.827",
				"20070801 11:26:09.827",
				"20091121 16:26:09.827",
				"20101231 21:26:09.827",
				"20151231 23:59:59.999"
				};

		JythonColumn col = new JythonColumn(DataType.STRING);

		for (String t : texts) {
			col.append(new PyString(t));
		}
		JythonColumn retCol = (JythonColumn) JythonFunctions.parsedate(pyDateFormat, col);

		assertEquals("Invalid return column data type", DataType.DATE, retCol.getDataType());
		assertNotNull("Return column was null", retCol);
		assertEquals("Invalid return column size", texts.length, retCol.__len__());

		for (int i = 0; i < texts.length; i++) {
			PyObject pyDate1 = retCol.get(i);
			assertNotNull("pyDate was null", pyDate1);
			assertTrue("Invalid pyDate class: " + pyDate1.getClass(), pyDate1 instanceof JythonNumber);
			// Each row of the DATE column holds epoch milliseconds as a JythonNumber and not as a
			// PyDate.
			Date newDate1 = new Date((long) ((JythonNumber) pyDate1).getValue());
			assertEquals("Invalid new date", dateFormatter.parse(texts[i]), newDate1);

		}
	}

	@Test
	public void testConcat() {

		
		JythonColumn col1 = new JythonColumn(DataType.DOUBLE);
		JythonColumn col2 = new JythonColumn(DataType.STRING);

		PyObject ret = JythonFunctions.concat(new PyObject[] {col1, col2});
		assertTrue("Invalid concat result object, expected JythonColumn, but was: " + ret, ret instanceof JythonColumn);
		JythonColumn retCol = (JythonColumn) ret;
		// Concatenating a DOUBLE column with a STRING column gives a STRING column. With both
		// empty, it has 0 rows.
		assertEquals("Invalid column data type", DataType.STRING, retCol.getDataType());
		assertEquals("Invalid column length", 0, retCol.__len__());

		ret = JythonFunctions.concat(new PyObject[] {col1, new PyString("."), col2});
		assertTrue("Invalid concat result object, expected JythonColumn, but was: " + ret, ret instanceof JythonColumn);
		retCol = (JythonColumn) ret;
		assertEquals("Invalid column data type", DataType.STRING, retCol.getDataType());
		// A scalar argument in the middle does not add rows when every column argument is empty.
		assertEquals("Invalid column length", 0, retCol.__len__());
	}

	@Test
	public void testChoose() {

		
		JythonColumn col = new JythonColumn(new JythonDictionary(null, null), DataType.STRING);

		// After the condition column, the arguments come in value and result pairs. An empty
		// condition gives an empty STRING column.
		PyObject ret = JythonFunctions.choose(new PyObject[] {col, new PyInteger(0), new PyString("zero"), new PyInteger(1), new PyString("one"), new PyInteger(2), new PyString("two")});
		assertTrue("Invalid choose result object, expected JythonColumn, but was: " + ret, ret instanceof JythonColumn);
		JythonColumn retCol = (JythonColumn) ret;
		assertEquals("Invalid column data type", DataType.STRING, retCol.getDataType());
		assertEquals("Invalid column length", 0, retCol.__len__());
	}
	
	/**
	 * Test that the andcolumns() and orcolumns() functions handle different length columns sensibly
	 */
	@Test
	public void testAndOrColumns() {
		
		JythonColumn aColumn;
		JythonColumn bColumn;
		JythonColumn orColumn;
		JythonColumn andColumn;

		// Set up a with values 0,1,0,1:
		aColumn = new JythonColumn(new JythonDictionary(null, null), DataType.BOOLEAN);
		aColumn.append(JythonUtils.FALSE);
		aColumn.append(JythonUtils.TRUE);
		aColumn.append(JythonUtils.FALSE);
		aColumn.append(JythonUtils.TRUE);

		// Set up b with values 0,0,1,1
		bColumn = new JythonColumn(new JythonDictionary(null, null), DataType.BOOLEAN);
		bColumn.append(JythonUtils.FALSE);
		bColumn.append(JythonUtils.FALSE);
		bColumn.append(JythonUtils.TRUE);
		bColumn.append(JythonUtils.TRUE);
		
		// Perform the or: operator that takes the rows of the MOST columns (so we expect a column of length 4)
		orColumn = JythonFunctions.orcolumns(aColumn, bColumn);
		assertEquals("Invalid column length", 4, orColumn.__len__());
		assertEquals("Invalid result from orColumn()", JythonUtils.FALSE, orColumn.get(0));
		assertEquals("Invalid result from orColumn()", JythonUtils.TRUE,  orColumn.get(1));
		assertEquals("Invalid result from orColumn()", JythonUtils.TRUE,  orColumn.get(2));
		assertEquals("Invalid result from orColumn()", JythonUtils.TRUE,  orColumn.get(3));
		
		// Perform the and: (so we expect a column of length 4 to be returned)
		andColumn = JythonFunctions.andcolumns(aColumn, bColumn);
		assertEquals("Invalid column length", 4, andColumn.__len__());
		assertEquals("Invalid result from andColumn()", JythonUtils.FALSE, andColumn.get(0));
		assertEquals("Invalid result from andColumn()", JythonUtils.FALSE, andColumn.get(1));
		assertEquals("Invalid result from andColumn()", JythonUtils.FALSE, andColumn.get(2));
		assertEquals("Invalid result from andColumn()", JythonUtils.TRUE,  andColumn.get(3));

		// Set up a column that has only one value
		JythonColumn aOneValueColumn = new JythonColumn(new JythonDictionary(null, null), DataType.BOOLEAN);
		aOneValueColumn.append(JythonUtils.FALSE);
		
		// or() where aColumn has 4 rows; and aOneValueColumn has 1
		orColumn = JythonFunctions.orcolumns(aColumn, aOneValueColumn);
		assertEquals("Invalid column length", 4, orColumn.__len__());
		assertEquals("Invalid result from orColumn()", JythonUtils.FALSE, orColumn.get(0));
		assertEquals("Invalid result from orColumn()", JythonUtils.TRUE,  orColumn.get(1));
		assertEquals("Invalid result from orColumn()", JythonUtils.FALSE, orColumn.get(2));
		assertEquals("Invalid result from orColumn()", JythonUtils.TRUE,  orColumn.get(3));

		// and() where aColumn has 4 rows; and aOneValueColumn has 1
		andColumn = JythonFunctions.andcolumns(aColumn, aOneValueColumn);
		// With the one-row FALSE column, every AND result is FALSE.
		assertEquals("Invalid column length", 4, andColumn.__len__());
		assertEquals("Invalid result from andColumn()", JythonUtils.FALSE, andColumn.get(0));
		assertEquals("Invalid result from andColumn()", JythonUtils.FALSE, andColumn.get(1));
		assertEquals("Invalid result from andColumn()", JythonUtils.FALSE,  andColumn.get(2));
		assertEquals("Invalid result from andColumn()", JythonUtils.FALSE,  andColumn.get(3));

		// Set up a no-value column
		JythonColumn aNoValueColumn = new JythonColumn(new JythonDictionary(null, null), DataType.BOOLEAN);
		
		// or() where aColumn has 4 rows; and aNoValueColumn has 0
		orColumn = JythonFunctions.orcolumns(aColumn, aNoValueColumn);
		assertEquals("Invalid column length", 4, orColumn.__len__());
		assertEquals("Invalid result from orColumn()", JythonUtils.FALSE, orColumn.get(0));
		assertEquals("Invalid result from orColumn()", JythonUtils.TRUE,  orColumn.get(1));
		assertEquals("Invalid result from orColumn()", JythonUtils.FALSE, orColumn.get(2));
		assertEquals("Invalid result from orColumn()", JythonUtils.TRUE,  orColumn.get(3));

		// and() where aColumn has 4 rows; and aNoValueColumn has 0
		andColumn = JythonFunctions.andcolumns(aColumn, aNoValueColumn);
		assertEquals("Invalid column length", 4, andColumn.__len__());
		assertEquals("Invalid result from andColumn()", JythonUtils.FALSE, andColumn.get(0));
		assertEquals("Invalid result from andColumn()", JythonUtils.FALSE, andColumn.get(1));
		assertEquals("Invalid result from andColumn()", JythonUtils.FALSE,  andColumn.get(2));
		assertEquals("Invalid result from andColumn()", JythonUtils.FALSE, andColumn.get(3));
		
		// or() where aNoValueColumn has 0 rows; and aColumn has 4 rows
		orColumn = JythonFunctions.orcolumns(aNoValueColumn, aColumn);
		assertEquals("Invalid column length", 4, orColumn.__len__());
		assertEquals("Invalid result from orColumn()", JythonUtils.FALSE, orColumn.get(0));
		assertEquals("Invalid result from orColumn()", JythonUtils.TRUE,  orColumn.get(1));
		assertEquals("Invalid result from orColumn()", JythonUtils.FALSE, orColumn.get(2));
		assertEquals("Invalid result from orColumn()", JythonUtils.TRUE,  orColumn.get(3));

		// and() where aNoValueColumn has 0 rows; and aColumn has 4 rows
		andColumn = JythonFunctions.andcolumns(aNoValueColumn, aColumn);
		assertEquals("Invalid column length", 4, andColumn.__len__());
		assertEquals("Invalid result from andColumn()", JythonUtils.FALSE, andColumn.get(0));
		assertEquals("Invalid result from andColumn()", JythonUtils.FALSE, andColumn.get(1));
		assertEquals("Invalid result from andColumn()", JythonUtils.FALSE,  andColumn.get(2));
		assertEquals("Invalid result from andColumn()", JythonUtils.FALSE, andColumn.get(3));

		// or() when both input columns are no-value
		orColumn = JythonFunctions.orcolumns(aNoValueColumn, aNoValueColumn);
		// Two empty inputs give an empty result and not a single default row.
		assertEquals("Invalid column length", 0, orColumn.__len__());
		
		// and() when both input columns are no-value
		andColumn = JythonFunctions.andcolumns(aNoValueColumn, aNoValueColumn);
		assertEquals("Invalid column length", 0, andColumn.__len__());
	}
	
	@Test
	public void testToString() {
		JythonColumn aColumn;
		PyString result;

		// Test on a boolean column
		aColumn = new JythonColumn(new JythonDictionary(null, null), DataType.BOOLEAN);
		aColumn.append(JythonUtils.FALSE);
		aColumn.append(JythonUtils.TRUE);
		aColumn.append(JythonUtils.FALSE);
		aColumn.append(JythonUtils.TRUE);
		result = JythonFunctions.tostring(aColumn);
		// Values are joined with no separator, and booleans are written as 0 and 1.
		assertEquals("toString failed", "0101", result.toString());
		
		// Test on a string column
		JythonColumn bColumn;
		bColumn = new JythonColumn(new JythonDictionary(null, null), DataType.STRING);
		bColumn.append("the ");
		bColumn.append("cat ");
		bColumn.append("sat ");
		bColumn.append("matter");
		result = JythonFunctions.tostring(bColumn);
		assertEquals("toString failed", "the cat sat matter", result.toString());
		
		// Test on a long column
		JythonColumn cColumn;
		cColumn = new JythonColumn(new JythonDictionary(null, null), DataType.LONG);
		cColumn.append(15.0);
		cColumn.append(44.0);
		cColumn.append(1002.0);
		result = JythonFunctions.tostring(cColumn);
		// Whole LONG values are written without a decimal part, e.g. 15.0 becomes "15".
		assertEquals("toString failed", "15441002", result.toString());
	}
	
	@Test
	public void testFirst() {
		JythonColumn aColumn;
		
		// Get the first value of an empty column
		aColumn = new JythonColumn(new JythonDictionary(null, null), DataType.BOOLEAN);
		// An empty column gives JythonUtils.NULL, not None and not an exception.
		assertEquals("first failed", JythonUtils.NULL, JythonFunctions.first(aColumn));
		
		// Get the first value of a column
		JythonColumn bColumn;
		bColumn = new JythonColumn(new JythonDictionary(null, null), DataType.STRING);
		bColumn.append("the ");
		bColumn.append("cat ");
		bColumn.append("sat ");
		bColumn.append("matter");
		assertEquals("first failed", new PyString("the "), JythonFunctions.first(bColumn));
	}

	@Test
	public void testMovingSampleAverage() throws DuplicateTimestampException {
		final Identifier identifier = mock(Identifier.class);
		checking(new EnhancedExpectations(){{
			allowing(identifier).getMonitoredEntityName();
			ret("me");
			allowing(identifier).getPackageName();
			ret("windows");
			allowing(identifier).getTableName();
			ret("processor");
			allowing(identifier).getColumnName();
			ret("column");
		}});
		checking(new EnhancedExpectations() {{
		    // The mocked identifier must give a FixedIdentifier built from the names stubbed
		    // above, because it is used when the column is built and refreshed.
		    allowing(identifier).toFixedIdentifier(); ret(new FixedIdentifier(identifier));
		}});
		final JythonColumn column = new JythonColumn(new JythonDictionary(null, null), identifier, DataType.DOUBLE);
		final PyInteger numberOfSampes = new PyInteger(3);
		checking(new EnhancedExpectations() {{
		    // three() allows exactly three calls, all made for the empty-history refresh. Later
		    // calls fall through to the allowing expectation added below, which returns the
		    // populated history.
		    three(identifier).getColumnHistory(null);
		    ret(new ColumnHistory(identifier, null));
		    allowing(identifier).getColumnName();
		    ret("column");
		}});
		column.refresh();
		JythonColumn movingsampleaverage = JythonFunctions.movingsampleaverage(column, numberOfSampes );
		// With 3 samples requested, the result stays empty until the history holds at least three
		// columns.
		assertTrue("Expected movingsampleaverage to return an empty column", movingsampleaverage.__len__() == 0);
		
		final ColumnHistory columnHistory = new ColumnHistory(identifier, null);
		columnHistory.addColumn(new DoubleColumnImpl ("column", 2000L, 4.0d));
		checking(new EnhancedExpectations() {{
		    allowing(identifier).getColumnHistory(null);
		    ret(columnHistory);
		}});
		column.refresh();
		movingsampleaverage = JythonFunctions.movingsampleaverage(column, numberOfSampes );
		
		assertTrue("Expected movingsampleaverage to return an empty column", movingsampleaverage.__len__() == 0);
		
		columnHistory.addColumn(new DoubleColumnImpl ("column", 3000L, 12.0d));
		column.refresh();
		movingsampleaverage = JythonFunctions.movingsampleaverage(column, numberOfSampes );
		
		assertTrue("Expected movingsampleaverage to return an empty column", movingsampleaverage.__len__() == 0);
		
		columnHistory.addColumn(new DoubleColumnImpl ("column", 4000L, 2.0d));
		column.refresh();
		movingsampleaverage = JythonFunctions.movingsampleaverage(column, numberOfSampes );
		
		assertTrue("Expected movingsampleaverage to return an non-empty column", movingsampleaverage.__len__() > 0);
		double average = movingsampleaverage.getValue(0);
		// The three samples give (4 + 12 + 2) / 3 = 6.
		assertEquals("Expected movingsampleaverage to return 6", 6d, average, 0.01);
	}

	@Test
	public void testMax() {
		assertEquals("max returned wrong value", new PyInteger(2), JythonFunctions.max(new PyObject[] { new PyInteger(1), new PyInteger(2) }));
		// A null anywhere in the arguments gives an empty DOUBLE column rather than a partial
		// maximum.
		checkEmptyColumnReturned(JythonFunctions.max(new PyObject[] { null, new PyInteger(2) }));
		checkEmptyColumnReturned(JythonFunctions.max(new PyObject[] { new PyInteger(2), null }));
		checkEmptyColumnReturned(JythonFunctions.max(new PyObject[] { null, null, null }));
	}
	
	@Test
	public void testMin() {
		assertEquals("min returned wrong value", new PyInteger(1), JythonFunctions.min(new PyObject[] { new PyInteger(1), new PyInteger(2) }));
		checkEmptyColumnReturned(JythonFunctions.min(new PyObject[] { null, new PyInteger(2) }));
		checkEmptyColumnReturned(JythonFunctions.min(new PyObject[] { new PyInteger(2), null }));
		checkEmptyColumnReturned(JythonFunctions.min(new PyObject[] { null, null, null }));
	}
	
	@Test
	public void testIsTrue() {
		
		// Try using a null object
		assertFalse("isTrue() failed", JythonFunctions.isTrue(null));
		
		// Check for Strings which represent booleans
		assertTrue("isTrue() failed", JythonFunctions.isTrue("true"));
		assertFalse("isTrue() failed", JythonFunctions.isTrue("false"));
		
		// Check for String which represent numbers
		assertTrue("isTrue() failed", JythonFunctions.isTrue("1.1"));
		// Numeric strings count as true when their value is not zero, so "0.0" is false.
		assertFalse("isTrue() failed", JythonFunctions.isTrue("0.0"));
		
		// Check for booleans
		assertTrue("isTrue() failed", JythonFunctions.isTrue(JythonUtils.TRUE));
		assertFalse("isTrue() failed", JythonFunctions.isTrue(JythonUtils.FALSE));
		
		// Check for PyFloat objects
		assertTrue("isTrue() failed", JythonFunctions.isTrue(new PyFloat(44.0f)));
		assertTrue("isTrue() failed", JythonFunctions.isTrue(new PyFloat(-888.0f)));
		// Negative numbers are true; only zero is false.
		assertFalse("isTrue() failed", JythonFunctions.isTrue(new PyFloat(0.0)));
		
		// check for Float types
		assertTrue("isTrue() failed", JythonFunctions.isTrue(new Float(44.0f)));
		assertTrue("isTrue() failed", JythonFunctions.isTrue(new Float(-505.0f)));
		assertFalse("isTrue() failed", JythonFunctions.isTrue(new Float(0.0)));
		
		// check for Integer types
		assertTrue("isTrue() failed", JythonFunctions.isTrue(new Integer(44)));
		assertTrue("isTrue() failed", JythonFunctions.isTrue(new Integer(-66)));
		assertFalse("isTrue() failed", JythonFunctions.isTrue(new Integer(0)));
		
		// Check for Boolean types
		assertTrue("isTrue() failed", JythonFunctions.isTrue(Boolean.TRUE));
		assertFalse("isTrue() failed", JythonFunctions.isTrue(Boolean.FALSE));
	}

	@Test
	public void testIff() {

		// Should not fail (just return One)
		assertEquals("iff failed", JythonFunctions.iff(new PyString("true"), Py.One, Py.Zero), Py.One);
		assertEquals("iff failed", JythonFunctions.iff(new PyString("false"), Py.One, Py.Zero), Py.Zero);
		
		// Try using a null object
		assertNull("iff failed", JythonFunctions.iff(null, Py.One, Py.Zero));
		
		// Check for Strings which represent numbers
		assertEquals("iff failed", JythonFunctions.iff(new PyString("7.7"), Py.One, Py.Zero), Py.One);
		assertEquals("iff failed", JythonFunctions.iff(new PyString("-4.4"), Py.One, Py.Zero), Py.One);
		// Numeric strings follow the rule of isTrue(): any non-zero value, including a negative
		// one, picks the first branch.
		assertEquals("iff failed", JythonFunctions.iff(new PyString("0.0"), Py.One, Py.Zero), Py.Zero);
		
		// Check for booleans
		assertEquals("iff failed", JythonFunctions.iff(JythonUtils.TRUE, Py.One, Py.Zero), Py.One);
		assertEquals("iff failed", JythonFunctions.iff(JythonUtils.FALSE, Py.One, Py.Zero), Py.Zero);
		
		// Check for PyFloat objects
		assertEquals("iff failed", JythonFunctions.iff(new PyFloat(1.5), Py.One, Py.Zero), Py.One);
		assertEquals("iff failed", JythonFunctions.iff(new PyFloat(-88.5), Py.One, Py.Zero), Py.One);
		assertEquals("iff failed", JythonFunctions.iff(new PyFloat(0.0), Py.One, Py.Zero), Py.Zero);
	}
	
	@Test
	public void testIff2() {
		
		// The 'actual' test condition; with null entry to test edge case handling
		JythonColumn conditionCol = new JythonColumn(jythonDictionary, new StringColumnImpl("test", 999L, new String[] { "true", "false", "1.7", "0.0", null }));
		JythonColumn trueCol = new JythonColumn(jythonDictionary, new StringColumnImpl("true", 999L, new String[] { "0 is true", "1 is true", "2 is true", "3 is true", "4 is true" }));
		JythonColumn falseCol = new JythonColumn(jythonDictionary, new StringColumnImpl("false", 999L, new String[] { "0 is false", "1 is false", "2 is false", "3 is false", "4 is false" }));

		// Should not fail
		Object result = JythonFunctions.iff(conditionCol, trueCol, falseCol);

		// Result must be a String column
		assertTrue("Expected a JythonColumn", result instanceof JythonColumn);
		JythonColumn resultColumn = (JythonColumn)result; 
		assertEquals("JythonColumn has wrong data type;", DataType.STRING, resultColumn.getDataType());
		
		// Non-zero numeric strings pick the true branch. A null condition picks the false branch,
		// as "4 is false" shows.
		checkIffResult(resultColumn, "0 is true", "1 is false", "2 is true", "3 is false", "4 is false");
	}
	
	@Test
	public void testIff3() {
		
		// The 'actual' test condition; with null entry to test edge case handling
		JythonColumn conditionCol = new JythonColumn(jythonDictionary, new StringColumnImpl("test", 999L, new String[] { "true", "false", "1.7", "0.0", null }));

		// Should not fail
		Object result = JythonFunctions.iff(conditionCol, new PyString("yes"), new PyString("no"));

		// Result must be a String column
		assertTrue("Expected a JythonColumn", result instanceof JythonColumn);
		JythonColumn resultColumn = (JythonColumn)result; 
		assertEquals("JythonColumn has wrong data type;", DataType.STRING, resultColumn.getDataType());
		
		// Scalar branches are repeated for every row of the condition column.
		checkIffResult(resultColumn, "yes", "no", "yes", "no", "no");
	}

	@Test
	public void testIff4() {
		
		// Empty condition column...
		JythonColumn conditionCol = new JythonColumn(jythonDictionary, DataType.STRING);

		// Should not fail
		Object result = JythonFunctions.iff(conditionCol, new PyString("yes"), new PyString("no"));

		// Result must be a String column
		assertTrue("Expected a JythonColumn", result instanceof JythonColumn);
		JythonColumn resultColumn = (JythonColumn)result; 
		assertEquals("JythonColumn has wrong data type;", DataType.STRING, resultColumn.getDataType());
		// An empty condition gives an empty STRING column, even though the branches are strings.
		assertEquals("JythonColumn has wrong size;", 0, resultColumn.__len__());
	}
	
	
	@Test
	public void testIff5() {
		
		// The 'actual' test condition; with null entry to test edge case handling
		JythonColumn conditionCol = new JythonColumn(jythonDictionary, 
				new BooleanColumnImpl("test", 999L, new Boolean[] { Boolean.TRUE, Boolean.FALSE, Boolean.TRUE, Boolean.FALSE, null }));
		JythonColumn trueCol = new JythonColumn(jythonDictionary, new StringColumnImpl("true", 999L, new String[] { "0 is true", "1 is true", "2 is true", "3 is true", "4 is true" }));
		JythonColumn falseCol = new JythonColumn(jythonDictionary, new StringColumnImpl("false", 999L, new String[] { "0 is false", "1 is false", "2 is false", "3 is false", "4 is false" }));

		// Should not fail
		Object result = JythonFunctions.iff(conditionCol, trueCol, falseCol);

		// Result must be a String column
		assertTrue("Expected a JythonColumn", result instanceof JythonColumn);
		JythonColumn resultColumn = (JythonColumn)result; 
		assertEquals("JythonColumn has wrong data type;", DataType.STRING, resultColumn.getDataType());
		
		// A null Boolean condition selects the false branch, the same as a null string.
		checkIffResult(resultColumn, "0 is true", "1 is false", "2 is true", "3 is false", "4 is false");
	}
	
	/**
	 * Check the result of iff() as a String column 
	 * @param column
	 * 		The String column to check
	 * @param expectedValues
	 * 		The values expected at each corresponding index
	 */
	private void checkIffResult(JythonColumn column, String...expectedValues) {
		assertEquals("JythonColumn has wrong size;", expectedValues.length, column.__len__());
		int index = 0;
		for (String expected : expectedValues) { 
			// Every row must hold a value, so null conditions must not leave null results.
			assertNotNull("JythonColumn[" + index + "] has a null value;", column.getString(index));
			assertEquals("JythonColumn[" + index + "] has wrong value;", expected, column.getString(index).toString());
			index++;
		}
		
	}
	
	/**
	 * <p>Asserts if parameter value:</p>
	 * <ul>
	 * <li>Was not null</li>
	 * <li>Is a JythonColumn instance</li>
	 * <li>Has a data type of DataType.DOUBLE</li>
	 * <li>Is length '0'</li>
	 * </ul>
	 * @param value
	 * 		The object to detect is an empty JythonColumn instance
	 */
	private void checkEmptyColumnReturned(PyObject value) {
		assertNotNull("Expected a value", value);
		assertTrue("Expected a JythonColumn", value instanceof JythonColumn);
		JythonColumn maxColumn = (JythonColumn)value;
		// Empty results still carry the DOUBLE type, which callers can use to tell them apart from
		// a null result.
		assertEquals("Expected a JythonColumn of type Double", DataType.DOUBLE, maxColumn.getDataType());
		assertEquals("Expected an empty JythonColumn", 0, maxColumn.__len__());
	}
}
