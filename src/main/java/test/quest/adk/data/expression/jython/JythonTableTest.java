/*
 * Checks how JythonTable resolves attributes and handles invoked commands by building tables over
 * jMock mocks of the data service, agent, column accessor and identifiers. A class-level setup
 * installs a column data type locator as static state, and each test's setUp registers that test's
 * fresh mocks on the ExpressionFactory singleton. Most tests make no assertions on return values
 * and pass or fail through their mock expectations. The execute tests capture the Arguments handed
 * to the agent and check the SSR flag, which depends on what the dictionary holds under
 * "__properties__".
 */
package test.quest.adk.data.expression.jython;

import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.ColumnDataTypeLocator;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.AbstractColumn;
import com.raldaro.adk.data.column.AbstractIdentifier;
import com.raldaro.adk.data.column.ColumnAccessor;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.column.MutableIdentifier;
import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.data.expression.jython.JythonColumn;
import com.raldaro.adk.data.expression.jython.JythonDictionary;
import com.raldaro.adk.data.expression.jython.JythonInterpreter;
import com.raldaro.adk.data.expression.jython.JythonTable;
import com.raldaro.adk.data.expression.jython.PyProperties;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.jmock.Expectations;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.python.core.PyLong;
import org.python.core.PyObject;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Test the JythonTable class
 */

public class JythonTableTest extends MockBaseClass {
	/**
	 * JUnit creates a new test instance per method, so each test gets a new mock; setUp puts it on
	 * the ExpressionFactory and tests declare the calls they expect on it.
	 */
	private DataService dataService = mock(DataService.class);
	/**
	 * Rebuilt in every setUp; the tests shown only check that it is non-null.
	 */
	private JythonInterpreter jythonInterpreter;
	/**
	 * Registered with the ExpressionFactory in setUp; the execute tests capture the Arguments
	 * passed to its executeProcedure.
	 */
	private Agent agent = mock(Agent.class);

	/**
	 * Runs once for the class, and the locator it sets is static on AbstractIdentifier, so it
	 * stays in effect for any later code in the same JVM.
	 */
	@BeforeClass
	public static void setUpBeforeClass() {
		// Resolves in a fixed order: standard column names use their standard type, then "key" in
		// any case is STRING, and every other name is DOUBLE, e.g. "KEY" gives STRING and
		// "Column1" gives DOUBLE.
		ColumnDataTypeLocator columnDataTypeFactory = new ColumnDataTypeLocator() {

			@Override
			public DataType findColumnDataType(Identifier columnIdentifier) {
				String columnName = columnIdentifier.getColumnName();
				if (AbstractColumn.isStandardColumn(columnName)) {
					return AbstractColumn
							.getStandardColumnDataType(columnName);
				}
				if (columnName.equalsIgnoreCase("key")) {
					return DataType.STRING;
				}
				return DataType.DOUBLE;
			}
		};

		AbstractIdentifier.setColumnDataTypeLocator(columnDataTypeFactory);
	}

	@Before
	public void setUp() {
		// The singleton outlives the test, so it is reset here to point at this test's mocks
		// rather than a previous test's.
		ExpressionFactory.getInstance().setDataService(dataService);
		ExpressionFactory.getInstance().setAgent(agent);

		jythonInterpreter = new JythonInterpreter();

		assertNotNull("JythonInterpreter was null", jythonInterpreter);

		checking(new EnhancedExpectations() {
			{
				// Allowed any number of times, including none, so every table reads as existing
				// and no test needs to cover a missing table.
				allowing(dataService).tableExists(with(any(Identifier.class)));
				retTrue();
			}
		});
	}

	/**
	 * Test method for
	 * {@link com.raldaro.adk.data.expression.jython.JythonTable#__findattr__(java.lang.String)}
	 * .
	 */
	@SuppressWarnings("deprecation")
	@Test
	public void test__findattr__() {
		String customerObjectName = "TestCustomerObject";
		String packageName = "TestPackage";
		String procedureName = "TestProcedure";

		JythonDictionary jythonDictionary = new JythonDictionary(
				customerObjectName, packageName);

		ColumnAccessor accessor = context.mock(ColumnAccessor.class);

		final Identifier tableIdentifier = context.mock(Identifier.class,
				"tableIdentifier");

		// These allowances let the table read its monitored entity, package and table name as
		// often as it needs while being built or looked up.
		checking(new EnhancedExpectations() {
			{
				allowing(tableIdentifier).getMonitoredEntityName();
				ret(customerObjectName);
				allowing(tableIdentifier).getPackageName();
				ret(packageName);
				allowing(tableIdentifier).getTableName();
				ret(procedureName);
			}
		});

		JythonTable table = new JythonTable(jythonDictionary, accessor,
				tableIdentifier);

		PyObject dataObject;

		// Every standard column must resolve to a JythonColumn whose values carry the same data
		// type that AbstractColumn reports, which the static locator also returns for standard
		// names.
		for (String columnName : Column.STANDARD_COLUMNS) {
			dataObject = table.__findattr__(columnName);
			assertNotNull("Failed to lookup " + columnName + " column",
					dataObject);
			assertTrue("Lookup of " + columnName
					+ " column returned wrong type of PyObject",
					dataObject instanceof JythonColumn);
			assertEquals("Wrong column type for " + columnName + " ;",
					AbstractColumn.getStandardColumnDataType(columnName),
					((JythonColumn) dataObject).getValues().getDataType());
		}
	}

	@SuppressWarnings("deprecation")
	@Test
	public final void testInvokeStringPyObjectPyObject() {

		String customerObjectName = "TestCustomerObject";
		String packageName = "TestPackage";
		String procedureName = "TestProcedure";
		String columnName = "TestColumn";

		JythonDictionary jythonDictionary = new JythonDictionary(
				customerObjectName, packageName);

		ColumnAccessor mockAccessor = context.mock(ColumnAccessor.class);
		Identifier mockTableIdentifier = context.mock(Identifier.class);
		PyObject mockPyObject1 = context.mock(PyObject.class, "Object1");
		PyLong arg2 = new PyLong(86400L);
		ColumnHistory mockColumnTimeSeries = context.mock(ColumnHistory.class,
				"ColumnHistory");
		ColumnHistory mockColumnTimeSeries1 = context.mock(ColumnHistory.class,
				"ColumnTimeSeries1");
		ColumnHistory mockColumnTimeSeries2 = context.mock(ColumnHistory.class,
				"ColumnTimeSeries2");
		Column mockColumn = context.mock(Column.class);
		// The same timestamp is returned by the last column and expected by both findNearestColumn
		// calls, so the test only passes if the table reuses the last column's timestamp for each
		// column lookup.
		final Long now = new Long(System.currentTimeMillis());
		ArrayList<String> columnNames = new ArrayList<String>();
		columnNames.add("Column1");
		columnNames.add("Column2");

		// Expectations match arguments by equality, so these must equal the identifiers the table
		// builds for Column1 and Column2 under the same entity, package and table.
		final Identifier column1_Ident = new MutableIdentifier(
				customerObjectName, packageName, procedureName, "Column1");
		final Identifier column2_Ident = new MutableIdentifier(
				customerObjectName, packageName, procedureName, "Column2");

		// jMock sends each call to the first expectation that matches and can still take calls, so
		// the first getColumnHistory goes to the broad any-argument entry and yields the history
		// used for getLastColumn. The two specific entries then take the per-column calls for
		// Column1 and Column2 after the column names are fetched. Each oneOf allows exactly one
		// call, and any unexpected call fails the test.
		checking(new Expectations() {
			{
				allowing(mockTableIdentifier).getMonitoredEntityName();
				will(returnValue("TestCustomerObject"));
				allowing(mockTableIdentifier).getPackageName();
				will(returnValue("TestPackage"));
				allowing(mockTableIdentifier).getTableName();
				will(returnValue("TestProcedure"));
				oneOf(mockTableIdentifier).getColumnName();
				will(returnValue("TestColumn"));
				oneOf(dataService).getColumnHistory(
						with(any(Identifier.class)), with(any(Arguments.class)));
				will(returnValue(mockColumnTimeSeries));
				oneOf(mockColumnTimeSeries).getLastColumn();
				will(returnValue(mockColumn));
				allowing(mockColumn).getTimeStamp();
				will(returnValue(now));
				oneOf(dataService).getTableColumnNames(
						with(any(Identifier.class)));
				will(returnValue(columnNames));
				allowing(dataService).findColumnDataType(
						with(any(Identifier.class)));
				will(returnValue(DataType.STRING));
				oneOf(dataService).getColumnHistory(column1_Ident,
						Arguments.ANY_ARGUMENTS);
				will(returnValue(mockColumnTimeSeries1));
				oneOf(mockColumnTimeSeries1).findNearestColumn(now);
				will(returnValue(mockColumn));
				oneOf(dataService).getColumnHistory(column2_Ident,
						Arguments.ANY_ARGUMENTS);
				will(returnValue(mockColumnTimeSeries2));
				oneOf(mockColumnTimeSeries2).findNearestColumn(now);
				will(returnValue(mockColumn));
			}
		});

		JythonTable table = new JythonTable(jythonDictionary, mockAccessor,
				mockTableIdentifier);
		// No return value is asserted; the test rests entirely on the expectations above being
		// met.
		table.invoke("getorexecute", mockPyObject1, arg2);
	}

	@SuppressWarnings("deprecation")
	@Test
	public final void testInvokeStringPyObject() {

		final String customerObjectName = "TestCustomerObject";
		String packageName = "TestPackage";
		String procedureName = "TestProcedure";

		JythonDictionary jythonDictionary = new JythonDictionary(
				customerObjectName, packageName);

		// The key is lower-cased, so the map holds "ssr_arg" mapped to "SSR_ARG".
		PyProperties pyProperties = new PyProperties(CollectionUtils
				.createMap("SSR_ARG".toLowerCase(), "SSR_ARG"));

		// Properties set on the dictionary before the table is built are what the execute test
		// expects to be reflected in the Arguments as the SSR flag.
		jythonDictionary.__setitem__("__properties__", pyProperties);

		ColumnAccessor mockAccessor = context.mock(ColumnAccessor.class);
		final Identifier mockTableIdentifier = context
				.mock(Identifier.class);
		PyObject mockPyObject1 = context.mock(PyObject.class, "Object1");
		Column mockColumn = context.mock(Column.class);
		final Long now = new Long(System.currentTimeMillis());
		ArrayList<String> columnNames = new ArrayList<String>();
		columnNames.add("Column1");
		columnNames.add("Column2");

		// Holder the capture matcher fills with the Arguments passed to executeProcedure, so they
		// can be inspected after invoke returns.
		final AtomicReference<Arguments> passedArgRef = new AtomicReference<Arguments>();

		checking(new EnhancedExpectations() {
			{
				allowing(mockTableIdentifier).getMonitoredEntityName();
				will(returnValue("TestCustomerObject"));
				allowing(mockTableIdentifier).getPackageName();
				will(returnValue("TestPackage"));
				allowing(mockTableIdentifier).getTableName();
				will(returnValue("TestProcedure"));
				// Only allowances are set up besides executeProcedure, so the table's other reads
				// may happen any number of times without failing the test.
				allowing(mockColumn).getTimeStamp();
				will(returnValue(now));
				allowing(dataService).findColumnDataType(
						with(any(Identifier.class)));
				will(returnValue(DataType.STRING));

				// expect ssr data
				one(agent).executeProcedure(with(any(String.class)),
						with(any(String.class)), with(any(String.class)),
						with(any(String.class)),
						with(capture(any(Arguments.class), passedArgRef)),
						with(any(Long.class)), withBoolean(any(Boolean.class)),
						with(any(Failure.class)),
						with(any(RateReExecution.class)));

			}
		});

		JythonTable table = new JythonTable(jythonDictionary, mockAccessor,
				mockTableIdentifier);

		// With one argument, "execute" must call executeProcedure on the agent exactly once, as
		// the expectation above requires.
		table.invoke("execute", mockPyObject1);

		// Stays null if executeProcedure was never reached, which the next assertion catches.
		Arguments arguments = passedArgRef.get();

		assertNotNull("expected some arguments", arguments);

		// assert ssr data
		assertTrue("expected SSR_ARG to be set", arguments.hasSSR());

	}

	@SuppressWarnings("deprecation")
	@Test
	public final void testInvokeStringPyObject2() {

		final String customerObjectName = "TestCustomerObject";
		String packageName = "TestPackage";
		String procedureName = "TestProcedure";

		JythonDictionary jythonDictionary = new JythonDictionary(
				customerObjectName, packageName);

		// we have empty props.
		PyProperties pyProperties = new PyProperties(Collections.emptyMap());

		// With an empty properties map in the dictionary, the Arguments passed on must report no
		// SSR, the opposite case of the previous test.
		jythonDictionary.__setitem__("__properties__", pyProperties);

		ColumnAccessor mockAccessor = context.mock(ColumnAccessor.class);
		final Identifier mockTableIdentifier2 = context
				.mock(Identifier.class);
		PyObject mockPyObject1 = context.mock(PyObject.class, "Object1");
		Column mockColumn = context.mock(Column.class);
		final Long now = new Long(System.currentTimeMillis());
		ArrayList<String> columnNames = new ArrayList<String>();
		columnNames.add("Column1");
		columnNames.add("Column2");

		final AtomicReference<Arguments> passedArgRef = new AtomicReference<Arguments>();

		// Same setup as the previous test except for the properties, so the only difference in
		// outcome is the hasSSR result.
		checking(new EnhancedExpectations() {
			{
				allowing(mockTableIdentifier2).getMonitoredEntityName();
				will(returnValue("TestCustomerObject"));
				allowing(mockTableIdentifier2).getPackageName();
				will(returnValue("TestPackage"));
				allowing(mockTableIdentifier2).getTableName();
				will(returnValue("TestProcedure"));
				allowing(mockColumn).getTimeStamp();
				will(returnValue(now));
				allowing(dataService).findColumnDataType(
						with(any(Identifier.class)));
				will(returnValue(DataType.STRING));
				// expect no ssr data
				oneOf(agent).executeProcedure(with(any(String.class)),
						with(any(String.class)), with(any(String.class)),
						with(any(String.class)),
						with(capture(any(Arguments.class), passedArgRef)),
						with(any(Long.class)), withAnyBooleanObject(),
						with(any(Failure.class)),
						with(any(RateReExecution.class)));

			}
		});

		// A separate identifier mock and table keep this test independent of the previous test's
		// mocks.
		JythonTable table2 = new JythonTable(jythonDictionary,
				mockAccessor, mockTableIdentifier2);
		table2.invoke("execute", mockPyObject1);

		Arguments arguments = passedArgRef.get();

		// Arguments must still be passed even though no properties are set, so the assertion below
		// checks a real value and not a missing one.
		assertNotNull("expected some arguments", arguments);

		// assert no ssr data
		assertFalse("expected SSR_ARG to be not set", arguments.hasSSR());
	}
}
