/*
 * Drives Query against hand-built definitions, a mocked data service and three inner helpers.
 * TestCollector makes column values, TestConnection hands that collector to the query, and
 * TestProcedureOwner runs or fails dependent procedures and serves a stored exit history. The test
 * class is itself a QueryOwner and ConnectionOwner, answering properties, arguments and a data
 * lookup for substitution. Helpers and tests share mutable fields: a value counter, a failing
 * path, logs of executed paths and looked-up identifiers, and one stored history. The store must
 * be set before TestCollector is built, and testCollector before TestConnection, because their
 * constructors read those fields.
 */
package test.quest.adk.runtime.procedure;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.ConfigurationStoreImpl;
import com.raldaro.adk.configuration.component.ActionFlowControl;
import com.raldaro.adk.configuration.component.CollectorContentComponent;
import com.raldaro.adk.configuration.component.ColumnDataType;
import com.raldaro.adk.configuration.component.ColumnExpression;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ConnectionContentComponent;
import com.raldaro.adk.configuration.component.ConnectionType;
import com.raldaro.adk.configuration.component.EncryptStyle;
import com.raldaro.adk.configuration.component.ErrorAction;
import com.raldaro.adk.configuration.component.LucyScheduleComponent;
import com.raldaro.adk.configuration.component.ProcedureArgument;
import com.raldaro.adk.configuration.component.ProcedureColumn;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.component.ProcedureDependency;
import com.raldaro.adk.configuration.component.ProcedureLTHComponent;
import com.raldaro.adk.configuration.component.ProcedureMobileMonitoringComponent;
import com.raldaro.adk.configuration.component.ProcedureScheduleComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.QueryConfiguration;
import com.raldaro.adk.configuration.component.Relationship;
import com.raldaro.adk.configuration.component.RelationshipType;
import com.raldaro.adk.configuration.component.RuleExclusionsComponent;
import com.raldaro.adk.configuration.component.RuleSnoozeComponent;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.ColumnDataTypeLocator;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.data.column.AbstractIdentifier;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.DuplicateTimestampException;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.column.MutableColumnImpl;
import com.raldaro.adk.data.column.MutableIdentifier;
import com.raldaro.adk.data.expression.ExpressionException;
import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.collector.Collector;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.ConnectionException;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.connection.ConnectionOwner;
import com.raldaro.adk.runtime.me.State;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureDefinition;
import com.raldaro.adk.runtime.procedure.ProcedureException;
import com.raldaro.adk.runtime.procedure.ProcedureExecutionKey;
import com.raldaro.adk.runtime.procedure.ProcedureOwner;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.Query;
import com.raldaro.adk.runtime.procedure.QueryOwner;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.email.EmailService;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.runtime.service.snmp.SnmpService;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.Filter;
import com.raldaro.adk.util.i18n.I18n;
import com.raldaro.adk.util.security.Role;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jmock.Expectations;
import org.junit.BeforeClass;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Unit tests for the {@link Query} class.
 *
 */
public class QueryTest extends MockBaseClass implements QueryOwner, ConnectionOwner
{
	/**
	 * Connection name, script flag, minimum refresh time, callable name and command text are only
	 * fed to the configuration in testQueryGetters, which reads back just the command text.
	 */
	private static final String CONNECTION_NAME = "ConnectionName";

	private static final boolean IS_SCRIPT = true;

	private static final int MIN_REFRESH_TIME = 100;

	private static final String CALLABLE_NAME = "CallableName";

	/**
	 * Null here, unlike testExecute, where a guard text of badGuardExpressionText is expected to
	 * make execute throw ExpressionException.
	 */
	private static final String GUARD_EXPR_TEXT = null;

	private static final String COMMAND_TEXT = "CommandText";

	/**
	 * Default-constructed technology component with no path, used as the technology of the getters
	 * configuration.
	 */
	private static final TechnologyComponent tc = new TechnologyComponent();

	/**
	 * Static tables filled once in beforeClass and handed to the getters configuration; being
	 * static they live for the whole class, so anything added to them in a test stays for later
	 * tests.
	 */
	private static final List<ProcedureDependency> dependencyListFilled = new ArrayList<ProcedureDependency>();

	private static final Map<Integer, ErrorAction> exitActionsFilled = new HashMap<Integer, ErrorAction>();

	private static final Map<Integer, ErrorAction> errorActionsFilled = new HashMap<Integer, ErrorAction>();

	private static final List<ColumnExpression> columnExpressionsFilled = new ArrayList<ColumnExpression>();

	private static final List<ColumnDataType> columnDataTypesFilled = new ArrayList<ColumnDataType>();

	/**
	 * Three procedure paths under package xxx, one for each dependency below, so the filled
	 * dependency list names three distinct procedures.
	 */
	private static final DefinitionPath procDefPath1 = new DefinitionPath(
			"/AGENT/PACKAGE=xxx/PROCEDURE=procName1");

	private static final DefinitionPath procDefPath2 = new DefinitionPath(
			"/AGENT/PACKAGE=xxx/PROCEDURE=procName2");

	private static final DefinitionPath procDefPath3 = new DefinitionPath(
			"/AGENT/PACKAGE=xxx/PROCEDURE=procName3");

	/**
	 * Each dependency pairs one of the paths with a different number (10, 20, 30), so the three
	 * entries can be told apart.
	 */
	private static final ProcedureDependency dp1 = new ProcedureDependency(
			procDefPath1, 10);

	private static final ProcedureDependency dp2 = new ProcedureDependency(
			procDefPath2, 20);

	private static final ProcedureDependency dp3 = new ProcedureDependency(
			procDefPath3, 30);

	/**
	 * Error actions with codes 1 to 3, each with a different flow control; beforeClass keys them
	 * by getCode, giving 1 to IGNORE, 2 to DISABLE_PROCEDURE and 3 to STOP.
	 */
	private static final ErrorAction erra1 = new ErrorAction(1,
			ActionFlowControl.IGNORE);

	private static final ErrorAction erra2 = new ErrorAction(2,
			ActionFlowControl.DISABLE_PROCEDURE);

	private static final ErrorAction erra3 = new ErrorAction(3,
			ActionFlowControl.STOP);

	/**
	 * Exit actions reuse the same three flow controls under codes 10, 20 and 30, so none of their
	 * keys equals an error-action code.
	 */
	private static final ErrorAction exita1 = new ErrorAction(10,
			ActionFlowControl.IGNORE);

	private static final ErrorAction exita2 = new ErrorAction(20,
			ActionFlowControl.DISABLE_PROCEDURE);

	private static final ErrorAction exita3 = new ErrorAction(30,
			ActionFlowControl.STOP);


	/**
	 * Returned by TestQueryOwner and compared against what the query's getters report.
	 */
	private static final String MONITORED_ENTITY_NAME = "MonitoredEntityName";

	private static final String PACKAGE_NAME = "PackageName";

	/**
	 * Each of testExecute, testDependency and testSubstitution builds its own store here;
	 * TestCollector's constructor and getDefinitionProvider both read this field, so it is
	 * assigned before either is used.
	 */
	private ConfigurationStoreImpl configurationStoreImpl;

	/**
	 * Returned by TestProcedureOwner.findRuntimeObject, but only for the lower-case path
	 * /AGENT/PACKAGE=sqlserver/CONNECTION=ok; null until a test builds it.
	 */
	private TestConnection testConnection;

	/**
	 * Served by findCollector for the name ok and installed into every TestConnection when that
	 * connection is constructed.
	 */
	private TestCollector testCollector;

	/**
	 * Counter that TestCollector turns into column values and advances once per column; JUnit
	 * builds a new test instance per method, and tests still reset it to 100 so the first
	 * successful run gives a date of 100 and a name of I18NString101.
	 */
	public int intValue = 100;

	/**
	 * Path whose execution TestProcedureOwner turns into a ProcedureException. The agent root is
	 * the default because no dependency path equals it, so nothing fails until testDependency
	 * points this at test2.
	 */
	private DefinitionPath procedureFailPath = DefinitionPathConstants.AGENT;

	/**
	 * Log of dependency paths TestProcedureOwner ran without failure; a failing path is never
	 * added because the exception is thrown first.
	 */
	public List<DefinitionPath> executedProcedurePaths = new ArrayList<DefinitionPath>();

	/**
	 * The single history TestProcedureOwner can return; a lookup hits only when its ID equals the
	 * requested identifier, and while it is null every lookup misses.
	 */
	public ColumnHistory columnHistory = null;

	/**
	 * Every identifier passed to TestProcedureOwner.getColumnHistory, hit or miss, so tests can
	 * count data-store lookups.
	 */
	public List<Identifier> columnTimeSeriesLookedUp = new ArrayList<Identifier>();


	// For error action on Query tests
	private QueryOwner queryOwner;

	/**
	 * Mocked configuration whose getters supply command text, the column tables and the connection
	 * name; each error-action test adds its own getErrorAction answers on top.
	 */
	private QueryConfiguration queryConfiguration;

	/**
	 * One expression for a column named column, paired with a STRING output type in the list
	 * below.
	 */
	private ArrayList<ColumnExpression> columnExpressionList;

	private ArrayList<ColumnDataType> columnDataTypeList;

	/**
	 * Mocked connection reached through the mocked owner; it allows connect and getCollector and
	 * expects exactly one execute call.
	 */
	private Connection connection;

	/**
	 * Mocked collector, asked for an error action only when the configuration supplies none.
	 */
	private Collector collector;

	/**
	 * The owner's procedure columns, matching the single configured column.
	 */
	private ArrayList<ProcedureColumn> procedureColumnList;

	/**
	 * Mocked action with STOP flow control, returned by whichever source each error-action test
	 * makes answer.
	 */
	private ErrorAction errorAction;

	/**
	 * One ON_DEMAND connection component named ok, set on every connection definition and on
	 * TestConnection so both see the same settings.
	 */
	private ConnectionContentComponent connectionContentComponent = new ConnectionContentComponent(
			ConnectionType.ON_DEMAND, 333, "ok", null, null, null);


	/**
	 * Runs once for the class. Fills the static tables, initialises I18n and installs a data-type
	 * locator, all global state the tests below rely on.
	 */
	@BeforeClass
	public static void beforeClass()
	{
		// Fill the dependency table
		dependencyListFilled.add(dp1);
		dependencyListFilled.add(dp2);
		dependencyListFilled.add(dp3);

		// Fill the error and exit action tables
		errorActionsFilled.put(erra1.getCode(), erra1);
		errorActionsFilled.put(erra2.getCode(), erra2);
		errorActionsFilled.put(erra3.getCode(), erra3);

		exitActionsFilled.put(exita1.getCode(), exita1);
		exitActionsFilled.put(exita2.getCode(), exita2);
		exitActionsFilled.put(exita3.getCode(), exita3);

		// Fill column expression table
		columnExpressionsFilled.add(new ColumnExpression("ColName1", "Exp1"));
		columnExpressionsFilled.add(new ColumnExpression("ColName2", "Exp2"));
		columnExpressionsFilled.add(new ColumnExpression("ColName3", "Exp3"));

		// Fill column data type table
		columnDataTypesFilled
				.add(new ColumnDataType("ColName1", DataType.BOOLEAN));
		columnDataTypesFilled
				.add(new ColumnDataType("ColName2", DataType.DATE));
		columnDataTypesFilled.add(new ColumnDataType("ColName3",
				DataType.DOUBLE));

		// Expected messages are read back through getErrorAsLocalizedString, so I18n is
		// initialised here; several tests repeat the call.
		I18n.getInstance().initialize();

		/*
		 * Just establish a basic default
		 */
		AbstractIdentifier
				.setColumnDataTypeLocator(new ColumnDataTypeLocator() {

					// Answers STRING for every identifier, so any identifier-based type lookup in
					// these tests sees STRING.
					public DataType findColumnDataType(Identifier identifier)
					{
						return DataType.STRING;
					}
				});
	}


	/**
	 * Argument with a fixed BOOLEAN type and a value derived from its name that cannot be changed.
	 */
	private static class MockArgumentImpl implements Argument
	{
		private String name;


		public MockArgumentImpl(String name)
		{
			this.name = name;
		}


		public DataType getDataType()
		{
			return DataType.BOOLEAN;
		}


		public int getDataTypeAsInt()
		{
			return 0;
		}


		public String getDefaultValue()
		{
			return null;
		}


		public String getName()
		{
			return name;
		}


		/**
		 * Derived from the name: an argument named arg1 reports arg1Value.
		 */
		public String getValue()
		{
			return name + "Value";
		}


		public boolean isRequired()
		{
			return false;
		}


		/**
		 * Ignores the new value, so getValue keeps returning the name-derived text.
		 */
		public void setValue(String pArgumentValue)
		{
		}


		/**
		 * Returns null for any input and reports that no SQL-injection check applies.
		 */
		public String possiblyCheckForSQLInjection(String valueToCheck)
		{
			return null;
		}


		public boolean isCheckedForSQLInjection()
		{
			return false;
		}
	}


	/**
	 * Minimal query owner for testQueryGetters and testHexRepresentation: it names the ME and
	 * package, offers three arguments, and answers null, false, zero or empty for everything else.
	 */
	private static class TestQueryOwner implements QueryOwner
	{

		public Argument getArgument(String name)
		{
			// Builds a new argument for any name, so this lookup never returns null.
			return new MockArgumentImpl(name);
		}


		public Map<String, Argument> getArguments()
		{
			// A new map on each call with keys arg1, arg2 and arg3, so a change to one returned
			// map never shows in the next.
			Map<String, Argument> map = new HashMap<String, Argument>();
			map.put("arg1", new MockArgumentImpl("arg1"));
			map.put("arg2", new MockArgumentImpl("arg2"));
			map.put("arg3", new MockArgumentImpl("arg3"));
			return map;
		}


		public String getMonitoredEntityName()
		{
			return MONITORED_ENTITY_NAME;
		}


		public String getPackageName()
		{
			return PACKAGE_NAME;
		}


		/**
		 * Nothing is found by path through this owner.
		 */
		public RuntimeObject findRuntimeObject(
				DefinitionPath pDefinitionPath)
		{
			return null;
		}


		public ProcedureResult executeProcedure(
			DefinitionPath pProcedureDefinitionPath,
			long timestamp,
			Arguments arguments,
			Failure failure,
			RateReExecution rateReExecution)
				throws ProcedureException
		{
			return null;
		}


		public DefinitionPath getDefinitionPath()
		{
			return null;
		}


		public String getProcedureName()
		{
			return null;
		}


		public String getProperty(String pName)
		{
			return null;
		}


		public boolean hasArguments()
		{
			return false;
		}


		public ProcedureColumn getProcedureColumn(String pName)
		{
			return null;
		}


		public Identifier getTableIdentifier()
		{
			return null;
		}


		public boolean isSavedToPlayback()
		{
			return false;
		}


		public Collection<ProcedureColumn> getProcedureColumns()
		{
			// Raw empty list: this owner declares no procedure columns.
			return new ArrayList();
		}


		public void disableProcedure()
		{
		}


		public List<ProcedureDependency> getDependencies()
		{
			return Collections.emptyList();
		}


		public String getQualifiedKeyColumnName()
		{

			return null;
		}


		public Object getPackageProperty(String name)
		{

			return null;
		}


		public ColumnHistory getColumnHistory(
				Identifier identifier,
				Arguments arguments)
		{

			return null;
		}


		public String getKeyColumnName()
		{

			return null;
		}


		public String getDisplayName()
		{

			return null;
		}


		public String getTechnologyProperty(String name)
		{

			return null;
		}


		public String resolveFileVersion(String packageName, String fileName)
		{
			return null;
		}


		public String getValueForCombiningMap(String key)
		{
			return null;
		}


		@Override
		public int getSSRTextLimit()
		{
			return 0;
		}


		@Override
		public boolean isColumnCreationEnabled()
		{
			return false;
		}


		@Override
		public void createColumn(String pName, DataType pDataType)
		{

		}


		@Override
		public String getCollectorWritingXMLInfo()
		{
			return null;
		}


		@Override
		public String resolveAndDecryptedSql(String pPackageName, String pShortFileName) throws IOException
		{
			return null;
		}


		@Override
		public Connection getAuxiliaryConnection()
		{
			// Test does not exercise this method
			return null;
		}

		@Override
		public ProcedureResult getLatestProcedureResult(Map<String, Argument> pArguments) {
			return null;
		}
	}


	/**
	 * Test getters.
	 */
	@Test
	public void testQueryGetters()
	{
		// Checks that the query reports the owner's ME and package names, a non-null but empty
		// argument set, and the configured command text.
		I18n.getInstance().initialize();

		// Built from the static filled tables, so the configuration carries three dependencies,
		// three error actions and three column expressions and types.
		QueryConfiguration qc = new QueryConfiguration(
				CONNECTION_NAME,
				IS_SCRIPT,
				MIN_REFRESH_TIME,
				CALLABLE_NAME,
				GUARD_EXPR_TEXT,
				COMMAND_TEXT,
				tc,
				dependencyListFilled,
				errorActionsFilled,
				columnExpressionsFilled,
				columnDataTypesFilled,
				new ArrayList<Property>());

		QueryOwner qo = new TestQueryOwner();

		Query query = new Query(qc, qo);

		assertTrue("Returned incorrect ME name.",
				MONITORED_ENTITY_NAME.equals(query.getMonitoredEntityName()));

		assertTrue("Returned incorrect package name.",
				PACKAGE_NAME.equals(query.getPackageName()));

		assertNotNull("Did not return correct arguments.", query.getArguments());
		// The owner offers three arguments, yet the query is expected to report none.
		assertTrue("No arguments expected", query.getArguments().size() == 0);

		// Only the command text is read back from the configuration; the other settings are not
		// checked here.
		assertTrue("",
				COMMAND_TEXT.equals(query.getCommandText()));
	}


	/**
	 * Test execute in particular substitution of parameters.
	 *
	 * @throws Exception
	 *             when there's a problem execution the test
	 */
	@Test
	public void testExecute() throws Exception
	{
		// Reset because TestCollector advances this on each successful run, and the expected
		// values start at 100.
		intValue = 100;

		// A store of this test's own; TestCollector and getDefinitionProvider read this field, so
		// it is set before either is used.
		this.configurationStoreImpl = new ConfigurationStoreImpl();

		final DataService mockDataService = mock(DataService.class);

		// The expression factory is a shared singleton; installing the mock lets expressions read
		// data through the expectations below.
		ExpressionFactory.getInstance().setDataService(mockDataService);

		I18n.getInstance().initialize();

		// Lower-case package segment: TestProcedureOwner resolves only this exact path, and the
		// expected failure messages show the query's paths in this lower-case form.
		DefinitionPath connectionDefinitionPath = new DefinitionPath(
				"/AGENT/PACKAGE=sqlserver/CONNECTION=ok");

		// Create a testProcedure with the following signature
		DefinitionPath procedurePath = new DefinitionPath(
				"/AGENT/PACKAGE=SQLServer/PROCEDURE=test");

		PersistentDefinition procedurePersistentDefinition = new PersistentDefinition(
				procedurePath);

		// LTH, content and schedule components are all set on the procedure definition before
		// ProcedureDefinition reads it from the root.
		procedurePersistentDefinition.setComponent(new ProcedureLTHComponent());

		// The procedure declares two columns, name as BOOLEAN and date as DATE.
		List<ProcedureColumn> procedureColumns = new ArrayList<ProcedureColumn>();
		procedureColumns.add(new ProcedureColumn( "name", DataType.BOOLEAN, true, true, false, false, false, false));
		procedureColumns.add(new ProcedureColumn( "date", DataType.DATE, true, true, false, false, false, false));

		procedurePersistentDefinition.setComponent(new ProcedureContentComponent("help", true, new ArrayList(), new ArrayList(), "name", "name", Role.NONE, null, procedureColumns, new HashMap(), new ArrayList(), new ArrayList(), 0, true, false, false, false, null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false));
		procedurePersistentDefinition.setComponent(new ProcedureScheduleComponent(true, true, 1));

		// The package is attached to the root before the procedure and connection are added under
		// it, so both are reachable from the root.
		PersistentDefinition packagePersistentDefinition = new PersistentDefinition(
				new DefinitionPath("/AGENT/PACKAGE=SQLServer"));

		this.configurationStoreImpl.getRootDefinition().addDefinition(packagePersistentDefinition);

		packagePersistentDefinition.addDefinition(procedurePersistentDefinition);

		// Create the connection
		PersistentDefinition connectionPersistentDefinition = new PersistentDefinition(
				packagePersistentDefinition, DefinitionType.CONNECTION, "ok");

		packagePersistentDefinition.addDefinition(connectionPersistentDefinition);

		connectionPersistentDefinition.setComponent(this.connectionContentComponent);

		// Reads the procedure back from the root, so the package and procedure must already be
		// attached.
		ProcedureDefinition procedureDefinition = new ProcedureDefinition(
				this.configurationStoreImpl.getRootDefinition(), procedurePath);

		DefinitionPath techPath = new DefinitionPath("/AGENT/TECHNOLOGY=tech");
		// Registers collector definition ok in the same store TestCollector is constructed from.
		this.configurationStoreImpl.getRootDefinition().addDefinition(
				createCollectorDefinition("ok", techPath));

		// Assigned before TestConnection is built, since its constructor installs this field. It
		// is not started yet, which the third execute below depends on.
		testCollector = new TestCollector("ok");

		testConnection = new TestConnection(this, connectionDefinitionPath);

		// Gives the runtime connection the same component as its definition.
		testConnection.setComponent(this.connectionContentComponent);

		TestProcedureOwner procedureOwner = new TestProcedureOwner();

		// The procedure is the query owner here; TestProcedureOwner is the procedure's owner and
		// is the one that resolves testConnection.
		Procedure procedure = new Procedure(procedureDefinition,
				procedureOwner, null);

		// Use the test accessor for the procedure
		Procedure.ProcedureTestAccessor procedureAccessor = procedure
				.getTestAccessorForProcedure();

		TechnologyComponent technologyComponent = new TechnologyComponent(
				new DefinitionPath(
						"/AGENT/TECHNOLOGY=database/TECHNOLOGY=SQLServer/TECHNOLOGY=2003"));

		// Create the query
		ArrayList<ProcedureDependency> dependencies = new ArrayList<ProcedureDependency>();
		HashMap<Integer, ErrorAction> errorActions = new HashMap<Integer, ErrorAction>();
		List<ColumnDataType> outputColumnDataTypes = new ArrayList<ColumnDataType>();
		List<ColumnExpression> procedureColumnExpressions = new ArrayList<ColumnExpression>();
		ArrayList<Property> properties = new ArrayList<Property>();

		// No arguments are passed to any execute call in this test.
		Arguments passedArguments = Arguments.createArguments(new HashMap());

		final List<String> colNames = new ArrayList<String>();
		colNames.add("name");
		colNames.add("date");

		// jMock needs distinct names for two mocks of the same type, hence nameCTS and dateCTS,
		// nameColumn and dateColumn.
		final ColumnHistory mockNameCTS = mock(ColumnHistory.class, "nameCTS");
		final Column mockNameColumn = mock(Column.class, "nameColumn");

		final ColumnHistory mockDateCTS = mock(ColumnHistory.class, "dateCTS");
		final Column mockDateColumn = mock(Column.class, "dateColumn");

		// Identifiers are given lower-cased under ME test and package sqlserver; every expectation
		// is allowing, so none of these calls has to happen.
		checking(new EnhancedExpectations() {
			{

				allowing(mockDataService).getTableColumnNames(
						new FixedIdentifier("test:sqlserver$badguardexpressiontext"));

				will(returnValue(colNames));

				allowing(mockDataService).getColumnHistory(
						new FixedIdentifier("test:sqlserver$badguardexpressiontext.name"),
						Arguments.EMPTY_ARGUMENTS);

				will(returnValue(mockNameCTS));

				allowing(mockNameCTS).getLastColumn();

				will(returnValue(mockNameColumn));

				allowing(mockNameColumn).getDataType();

				will(returnValue(DataType.STRING));

				allowing(mockNameColumn).getTimeStamp();

				// Both column mocks report timestamp 1.
				will(returnValue(new Long(1)));

				allowing(mockDataService).getColumnHistory(
						new FixedIdentifier("test:sqlserver$badguardexpressiontext.date"),
						Arguments.EMPTY_ARGUMENTS);

				will(returnValue(mockDateCTS));

				// Every table is reported to exist.
				allowing(mockDataService).
					tableExists(with(any(Identifier.class)));

				retTrue();

				allowing(mockDateCTS).getLastColumn();

				will(returnValue(mockDateColumn));

				allowing(mockDateColumn).getDataType();

				will(returnValue(DataType.DATE));

				allowing(mockDateColumn).getTimeStamp();

				will(returnValue(new Long(1)));

			}
		});

		// Guard text badGuardExpressionText must make execute throw ExpressionException rather
		// than record a failure in the result.
		Query query = new Query(new QueryConfiguration("connectionName",
				false, 0, null, "badGuardExpressionText", "commandText",
				technologyComponent, dependencies, errorActions,
				procedureColumnExpressions, outputColumnDataTypes, properties), procedure);

		procedureAccessor.setQuery(query);

		ProcedureResult procedureResult = new ProcedureResult(this, 0);

		try
		{
			// Reaching fail means no exception was thrown.
			query.getTestAccessor().execute(passedArguments, procedureResult);
			fail("Expected invalid guard expression to throw a ExpressionException");
		}
		catch(ExpressionException expressionException)
		{
			// OK
		}

		// No connection named badconnectionName exists; the failure is expected in the result, not
		// thrown: status FAILED_TO_GET_CONNECTION and a message naming the lower-cased path.
		query = new Query(new QueryConfiguration("badconnectionName",
				false, 0, null, null, "commandText",
				technologyComponent, dependencies, errorActions,
				procedureColumnExpressions, outputColumnDataTypes, properties), procedure);

		// Each new query replaces the previous one on the procedure before execute.
		procedureAccessor.setQuery(query);

		// A new result per run, so statuses and errors from an earlier run cannot carry over.
		ProcedureResult errorResult = new ProcedureResult(this, 0);

		query.getTestAccessor().execute(passedArguments, errorResult);

		assertNotNull("Expected execute to return a procedureResult", errorResult);
		assertEquals("Expected procedureResult to be 'Failed to get testConnection'",
				ExitStatus.FAILED_TO_GET_CONNECTION,
				errorResult.getExitStatus());
		assertEquals(
				"Expected procedureResult error message to be 'Execution Failure'",
				"No connection matches /AGENT/PACKAGE=sqlserver/CONNECTION=badconnectionname",
				errorResult.getErrorAsLocalizedString());

		// We get here if the guard expression is good, something that
		// tests the positive flow

		query = new Query(new QueryConfiguration("ok",
				false, 0, null, null, "commandText",
				technologyComponent, dependencies, errorActions,
				procedureColumnExpressions, outputColumnDataTypes, properties), procedure);

		procedureAccessor.setQuery(query);

		procedureResult = new ProcedureResult(this, 0);

		query.getTestAccessor().execute(passedArguments, procedureResult);

		assertNotNull("Expected execute to return a procedureResult", procedureResult);
		assertEquals("Expected procedureResult to be 'Execution Failure'",
				ExitStatus.EXECUTION_FAILURE,
				procedureResult.getExitStatus());
		assertEquals(
				"Expected procedureResult error message to be 'Execution Failure'",
				"Collector 'TestCollector' is unable to connect; it is not started",
				procedureResult.getErrorAsLocalizedString());

		// Now we have a testConnection, so we'll try the testCollector.start(),
		// after which
		// the testCollector is valid, and we'll get to the point we try to
		// execute some SQL and get something back
		query = new Query(new QueryConfiguration("ok",
				false, 0, null, null, "commandText",
				technologyComponent, dependencies, errorActions,
				procedureColumnExpressions, outputColumnDataTypes, properties), procedure);

		// Started through the connection, which holds the same TestCollector instance as the
		// field.
		testConnection.getCollector().start();

		procedureAccessor.setQuery(query);

		procedureResult = new ProcedureResult(this, 0);

		// Command text commandText is not test1, so TestCollector throws, and the expected message
		// shows the command as Query(path).
		query.getTestAccessor().execute(passedArguments, procedureResult);

		assertNotNull("Expected execute to return a procedureResult", procedureResult);
		assertEquals("Expected procedureResult to be 'Execution Failure'",
				ExitStatus.EXECUTION_FAILURE,
				procedureResult.getExitStatus());
		assertEquals(
				"Expected procedureResult error message to be 'Execution Failure'",
				"Unable to execute Query(/AGENT/PACKAGE=sqlserver/PROCEDURE=test)",
				procedureResult.getErrorAsLocalizedString());

		// We get here if the guard expression is good, something that
		// tests the positive flow
		outputColumnDataTypes.add(new ColumnDataType("name",  DataType.I18N_STRING));
		outputColumnDataTypes.add(new ColumnDataType("date", DataType.DATE));

		procedureColumnExpressions.add(new ColumnExpression("name", "name"));
		procedureColumnExpressions.add(new ColumnExpression("date", "date"));

		query = new Query(new QueryConfiguration("ok",
				false, 0, null, null, "test1",
				technologyComponent, dependencies, errorActions,
				procedureColumnExpressions, outputColumnDataTypes, properties), procedure);

		procedureAccessor.setQuery(query);

		procedureResult = new ProcedureResult(this, 0);

		// With intValue at 100 and columns sorted, date gets 100 and intValue becomes 101; name
		// then gets I18NString101 and intValue becomes 102.
		query.getTestAccessor().execute(passedArguments, procedureResult);

		assertNotNull("Expected execute to return a procedureResult", procedureResult);
		assertEquals("Expected procedureResult to be 'Execution Success'",
				ExitStatus.EXECUTION_SUCCESS,
				procedureResult.getExitStatus());
		// getErrorText returns an array; a length of 0 means no errors were recorded.
		assertEquals(
				"Expected procedureResult error message to be empty", 0,
				procedureResult.getErrorText().length);

		assertNotNull("Expected name column to contain a value", procedureResult
				.getProcedureOutputColumn("name"));
		assertEquals("Expected name column to contain I18NString101",
				"I18NString101", procedureResult
						.getProcedureOutputColumn("name").getStringValue(0));
		assertEquals("Expected date column to contain 100", 100, procedureResult
				.getProcedureOutputColumn("date").getLongValue(0));

		// This identifies those cases where there are unexpected exception and
		// when
		// the build the query we have dud values

		procedure = new Procedure(procedureDefinition, procedureOwner, null);

		procedureAccessor = procedure.getTestAccessorForProcedure();

		outputColumnDataTypes.add(new ColumnDataType("name",  DataType.I18N_STRING));
		outputColumnDataTypes.add(new ColumnDataType("date", DataType.DATE));

		// Expressions wow and ;;; for the two columns; the expected message names ;;;.
		List<ColumnExpression> dudProcedureColumnExpressions = new ArrayList<ColumnExpression>();
		dudProcedureColumnExpressions.add(new ColumnExpression("name", "wow"));
		dudProcedureColumnExpressions.add(new ColumnExpression("date", ";;;"));

		query = new Query(new QueryConfiguration("ok",
				false, 0, null, null, "test1",
				technologyComponent, dependencies, errorActions,
				dudProcedureColumnExpressions, outputColumnDataTypes, properties), procedure);

		procedureAccessor.setQuery(query);

		procedureResult = new ProcedureResult(this, 0);

		// intValue is not reset, so the collector continues from 102; no assertion reads those
		// values.
		query.getTestAccessor().execute(passedArguments, procedureResult);

		assertNotNull("Expected execute to return a procedureResult", procedureResult);
		// The evaluation failure is expected as status EXPRESSION_ERROR in the result, not as an
		// exception.
		assertEquals("Expected procedureResult to be 'Expression Evaluation Error'",
				ExitStatus.EXPRESSION_ERROR,
				procedureResult.getExitStatus());
		assertEquals(
				"Unexpected procedureResult error message", "Failed to evaluate expression: ;;;",
				procedureResult.getErrorAsLocalizedString());

	}

	@Test
	public void testErrorActionOnQuery() throws ADKException
	{
		// The configuration answers with its own action for the EXECUTION_FAILURE code, and no
		// collector lookup is stubbed, so any call to the collector for an action would fail under
		// jMock.
		setupErrorActionTest();
		// Added on top of setupErrorActionTest's expectations; the context keeps both sets.
		context.checking(new EnhancedExpectations() {

			{
				// expect to ask the query
				allowing(queryConfiguration).getErrorAction(
						ExitStatus.EXECUTION_FAILURE.ordinal());
				ret(errorAction);

				// since dependency interval is zero
				allowing(queryConfiguration).getMinimumRefreshInterval();
				ret(Long.valueOf(0L));

				allowing(queryConfiguration).getProperty("timeout");
				// The timeout property is given as type LONG with value 0.
				ret(new Property("timeout", DataType.LONG, "", "", EncryptStyle.NONE, false, "0"));

				allowing(queryOwner).getTableIdentifier();
				// Table identifier me/package/procedure, matching the owner's ME, package and
				// procedure names.
				ret(new FixedIdentifier("me", "package", "procedure"));

				allowing(queryOwner).getProcedureColumn("column");
				ret(new ProcedureColumn("column", DataType.STRING, false,
						false, false, false, false, false));
			}
		});
		// Built directly on the mocks, so every call the query makes must match an expectation or
		// jMock fails the test.
		Query query = new Query(queryConfiguration, queryOwner);
		ProcedureResult procedureResult = new ProcedureResult(queryOwner, 0L);
		// connection.execute is a mock that does nothing, and the result is expected to end with
		// the EXECUTION_FAILURE code and status.
		query.getTestAccessor().execute(Arguments.EMPTY_ARGUMENTS, procedureResult);

		assertEquals("Unexpected error code", procedureResult.getErrorCode(),
				ExitStatus.EXECUTION_FAILURE.ordinal());
		assertEquals("Query execute failed", procedureResult.getExitStatus(),
				ExitStatus.EXECUTION_FAILURE);
	}

	/**
	 * Creates new mocks for an error-action test and allows everything the query needs to reach
	 * connection.execute once. Each test then adds only its error-action lookups, so both checking
	 * calls run before the query executes.
	 */
	private void setupErrorActionTest() throws ConnectionException
	{
		// Mocks are recreated on each call, replacing the fields left by any earlier test.
		queryOwner =  context.mock(QueryOwner.class);

		queryConfiguration = context.mock(QueryConfiguration.class);
		columnExpressionList = new ArrayList<ColumnExpression>();
		columnExpressionList.add(new ColumnExpression("column", "column"));
		columnDataTypeList = new ArrayList<ColumnDataType>();
		columnDataTypeList.add(new ColumnDataType("column", DataType.STRING));
		connection = context.mock(Connection.class);
		collector = context.mock(Collector.class);
		procedureColumnList = new ArrayList<ProcedureColumn>();
		procedureColumnList.add(new ProcedureColumn("column", DataType.STRING, false, false, false, false, false, false));
		errorAction = context.mock(ErrorAction.class);

		context.checking(new Expectations()
		{
			{
				allowing(queryConfiguration).getDependencies();
				will(returnValue(Collections.emptyList()));

				allowing(queryConfiguration).getCommandText();
				will(returnValue("go"));

				allowing(queryConfiguration).getGuardExpressionText();
				will(returnValue(null));

				allowing(queryConfiguration).getCallableName();
				will(returnValue(null));

				allowing(queryConfiguration).getProcedureColumnExpressions();
				will(returnValue(columnExpressionList));

				allowing(queryConfiguration).getOutputColumnDataTypes();
				will(returnValue(columnDataTypeList));

				// With owner package package, this name is expected to resolve to
				// /AGENT/PACKAGE=package/CONNECTION=testConnection, the only path
				// findRuntimeObject is stubbed for.
				allowing(queryConfiguration).getConnectionName();
				will(returnValue("testConnection"));

				allowing(queryOwner).getDependencies();
				will(returnValue(Collections.emptyList()));

				allowing(queryOwner).isSavedToPlayback();
				will(returnValue(Boolean.FALSE));

				allowing(queryOwner).getDefinitionPath();
				will(returnValue(new DefinitionPath(
						"/AGENT/PACKAGE=package/PROCEDURE=procedure")));

				allowing(queryOwner).getPackageName();
				will(returnValue("package"));

				// A lookup of any other path is an unexpected call and fails the test.
				allowing(queryOwner).findRuntimeObject(
						new DefinitionPath(
								"/AGENT/PACKAGE=package/CONNECTION=testConnection"));
				will(returnValue(connection));

				allowing(queryOwner).getArguments();
				will(returnValue(Collections.emptyMap()));

				allowing(queryOwner).hasArguments();
				will(returnValue(Boolean.FALSE));

				allowing(queryOwner).getProcedureColumns();
				will(returnValue(procedureColumnList));

				allowing(queryOwner).getMonitoredEntityName();
				will(returnValue("me"));

				allowing(queryOwner).getProcedureName();
				will(returnValue("procedure"));

				allowing(connection).getConnectionType();
				will(returnValue(ConnectionType.AVAILABILITY));

				allowing(connection).connect();
				allowing(connection).getCollector();
				will(returnValue(collector));

				// oneOf: a second execute call fails the test; the call returns nothing and writes
				// nothing into the result.
				oneOf(connection).execute(
						with(any(Command.class)),
						with(any(ProcedureResult.class)),
						with(any(Failure.class)));

				// STOP flow control for whichever source returns this action.
				allowing(errorAction).getFlowControl();
				will(returnValue(ActionFlowControl.STOP));


			}
		});
	}


	@Test
	public void testDefaultErrorActionOnQuery() throws ADKException
	{
		// Neither the configuration nor the collector has an action for the EXECUTION_FAILURE
		// code, so the configuration's default-code action is the one supplied.
		setupErrorActionTest();
		context.checking(new EnhancedExpectations()
		{
			{
				// We will use error action since no exit action specified
				oneOf(queryConfiguration).getErrorAction(
						ExitStatus.EXECUTION_FAILURE.ordinal());
				ret(null);

				// Since dependency refresh interval is 0
				oneOf(queryConfiguration).getMinimumRefreshInterval();
				ret((long) 0);

				// Try getting the collector
				oneOf(collector).getErrorAction(
						ExitStatus.EXECUTION_FAILURE.ordinal());
				ret(null);

				// Ask the query for its default
				oneOf(queryConfiguration).getErrorAction(ErrorAction.DEFAULT_ERROR_CODE);
				ret(errorAction);

				allowing(queryConfiguration).getProperty("timeout");
				ret(new Property("timeout", DataType.LONG, "", "",
						EncryptStyle.NONE, false, "0"));

				allowing(queryOwner).getTableIdentifier();
				ret(new FixedIdentifier("me", "package", "procedure"));

				allowing(queryOwner).getProcedureColumn("column");
				ret(new ProcedureColumn("column", DataType.STRING, false,
						false, false, false, false, false));
			}
		});
		Query query = new Query(queryConfiguration, queryOwner);
		ProcedureResult procedureResult = new ProcedureResult(queryOwner, 0L);
		query.getTestAccessor().execute(Arguments.EMPTY_ARGUMENTS, procedureResult);

		assertEquals("Query execute failed", procedureResult.getExitStatus(),
				ExitStatus.EXECUTION_FAILURE);
	}


	@Test
	public void testErrorActionOnCollector() throws ADKException
	{
		// The collector supplies the action for the EXECUTION_FAILURE code, so no default-code
		// lookup is stubbed and none may happen.
		setupErrorActionTest();
		context.checking(new Expectations()
		{

			{
				// We will use error action since no exit action specified
				oneOf(queryConfiguration).getErrorAction(
						ExitStatus.EXECUTION_FAILURE.ordinal());
				will(returnValue(null));

				// Since dependency refresh interval is 0
				oneOf(queryConfiguration).getMinimumRefreshInterval();
				will(returnValue(0L));

				// Get collector to give us back the action
				oneOf(collector).getErrorAction(
						ExitStatus.EXECUTION_FAILURE.ordinal());
				will(returnValue(errorAction));


				allowing(queryConfiguration).getProperty("timeout");
				will(returnValue(new Property("timeout", DataType.LONG, "", "",
						EncryptStyle.NONE, false, "0")));
			}
		});
		Query query = new Query(queryConfiguration, queryOwner);
		ProcedureResult procedureResult = new ProcedureResult(queryOwner, 0L);
		query.getTestAccessor().execute(Arguments.EMPTY_ARGUMENTS, procedureResult);

		assertEquals("Query execute failed", procedureResult.getExitStatus(),
				ExitStatus.EXECUTION_FAILURE);
	}


	@Test
	public void testDefaultErrorActionOnCollector() throws ADKException
	{
		// Full fallback: configuration then collector for the code, then configuration then
		// collector for the default code, where the collector finally answers.
		setupErrorActionTest();
		context.checking(new Expectations()
		{

			{
				// We will use error action since no exit action specified
				oneOf(queryConfiguration).getErrorAction(
						ExitStatus.EXECUTION_FAILURE.ordinal());
				will(returnValue(null));

				// Since dependency refresh interval is 0
				oneOf(queryConfiguration).getMinimumRefreshInterval();
				will(returnValue((long) 0));

				// Try getting the collector
				oneOf(collector).getErrorAction(
						ExitStatus.EXECUTION_FAILURE.ordinal());
				will(returnValue(null));

				// Ask the query for its default
				oneOf(queryConfiguration).getErrorAction(ErrorAction.DEFAULT_ERROR_CODE);
				will(returnValue(null));

				// Collector supplies the default
				oneOf(collector).getErrorAction(ErrorAction.DEFAULT_ERROR_CODE);
				will(returnValue(errorAction));

				allowing(queryConfiguration).getProperty("timeout");
				will(returnValue(new Property("timeout", DataType.LONG, "", "",
						EncryptStyle.NONE, false, "0")));
			}
		});
		Query query = new Query(queryConfiguration, queryOwner);
		ProcedureResult procedureResult = new ProcedureResult(queryOwner, 0L);
		query.getTestAccessor().execute(Arguments.EMPTY_ARGUMENTS, procedureResult);

		assertEquals("Query execute failed", procedureResult.getExitStatus(),
				ExitStatus.EXECUTION_FAILURE);
	}

	/**
	 * Definition at /AGENT/COLLECTOR= followed by the name, with an empty
	 * CollectorContentComponent, returned for the caller to attach.
	 */
	private PersistentDefinition createCollectorDefinition(String name,
			DefinitionPath techPath) throws ADKException
	{
		PersistentDefinition defn = new PersistentDefinition(
				new DefinitionPath("/AGENT/COLLECTOR=" + name));
		defn.setComponent(new CollectorContentComponent());
		return defn;
	}


	/**
	 * Test execute with dependent procedures.
	 *
	 * @throws Exception
	 *             when there's a problem execution the test
	 */
	@Test
	public void testDependency() throws Exception
	{
		// Reset so the first success gives the same 100 and I18NString101 values as testExecute.
		intValue = 100;

		// This is the configuration/definition /runtime area
		this.configurationStoreImpl = new ConfigurationStoreImpl();

		I18n.getInstance().initialize();

		// Same definitions as testExecute; only this lower-case connection path resolves through
		// TestProcedureOwner.
		DefinitionPath connectionDefinitionPath = new DefinitionPath(
				"/AGENT/PACKAGE=sqlserver/CONNECTION=ok");

		// Create a testProcedure with the following signature
		DefinitionPath procedurePath = new DefinitionPath(
				"/AGENT/PACKAGE=SQLServer/PROCEDURE=test");

		PersistentDefinition procedurePersistentDefinition = new PersistentDefinition(
				procedurePath);

		procedurePersistentDefinition.setComponent(new ProcedureLTHComponent());

		List<ProcedureColumn> procedureColumns = new ArrayList<ProcedureColumn>();
		procedureColumns.add(new ProcedureColumn( "name", DataType.BOOLEAN, true, true, false, false, false, false));
		procedureColumns.add(new ProcedureColumn("date", DataType.DATE, true, true, false, false, false, false));

		procedurePersistentDefinition.setComponent(new ProcedureContentComponent("help", true, new ArrayList(), new ArrayList(), "name", "name", Role.NONE, null, procedureColumns, new HashMap(), new ArrayList(), new ArrayList(), 0, true, false, false, false, null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false));

		procedurePersistentDefinition.setComponent(new ProcedureScheduleComponent(true, true, 1));

		PersistentDefinition packagePersistentDefinition = new PersistentDefinition(
				new DefinitionPath("/AGENT/PACKAGE=SQLServer"));

		this.configurationStoreImpl.getRootDefinition().addDefinition(packagePersistentDefinition);

		packagePersistentDefinition.addDefinition(procedurePersistentDefinition);

		// Create the connection
		PersistentDefinition connectionPersistentDefinition = new PersistentDefinition(
				packagePersistentDefinition, DefinitionType.CONNECTION, "ok");

		packagePersistentDefinition.addDefinition(connectionPersistentDefinition);

		connectionPersistentDefinition.setComponent(this.connectionContentComponent);

		ProcedureDefinition procedureDefinition = new ProcedureDefinition(
				this.configurationStoreImpl.getRootDefinition(), procedurePath);

		DefinitionPath techPath = new DefinitionPath("/AGENT/TECHNOLOGY=tech");
		this.configurationStoreImpl.getRootDefinition().addDefinition(
				createCollectorDefinition("ok", techPath));

		// Started before TestConnection is built, so every query in this test reaches a started
		// collector.
		testCollector = new TestCollector("ok");

		testCollector.start();

		testConnection = new TestConnection(this, connectionDefinitionPath);

		testConnection.setComponent(this.connectionContentComponent);

		TestProcedureOwner procedureOwner = new TestProcedureOwner();

		Procedure procedure = new Procedure(procedureDefinition,
				procedureOwner, null);

		// Use the test accessor for the testProcedure
		Procedure.ProcedureTestAccessor procedureAccessor = procedure
				.getTestAccessorForProcedure();

		TechnologyComponent technologyComponent = new TechnologyComponent(
				new DefinitionPath(
						"/AGENT/TECHNOLOGY=database/TECHNOLOGY=SQLServer/TECHNOLOGY=2003"));

		// Create the query
		Map<Integer, ErrorAction> errorActions = new HashMap<Integer, ErrorAction>();
		List<ColumnDataType> outputColumnDataTypes = new ArrayList<ColumnDataType>();
		List<ColumnExpression> procedureColumnExpressions = new ArrayList<ColumnExpression>();
		List<Property> properties = new ArrayList<Property>();
		List<ProcedureDependency> dependencies = new ArrayList<ProcedureDependency>();
		// test2 is not defined in the store; TestProcedureOwner answers for it anyway.
		DefinitionPath dependencyPath = new DefinitionPath("/AGENT/PACKAGE=SQLServer/PROCEDURE=test2");

		dependencies.add(new ProcedureDependency(dependencyPath, 1000));

		outputColumnDataTypes.add(new ColumnDataType("name",  DataType.I18N_STRING));
		outputColumnDataTypes.add(new ColumnDataType("date", DataType.DATE));

		procedureColumnExpressions.add(new ColumnExpression("name", "name"));
		procedureColumnExpressions.add(new ColumnExpression("date", "date"));

		Arguments passedArguments = Arguments
				.createArguments(new HashMap());

		// We get here if the guard expression is good, that
		// tests the positive flow
		Query query = new Query(new QueryConfiguration("ok",
				false, 0, null, null, "test1",
				technologyComponent, dependencies, errorActions,
				procedureColumnExpressions, outputColumnDataTypes, properties), procedure);

		// Cleared so the counts below reflect this run only.
		executedProcedurePaths.clear();

		procedureAccessor.setQuery(query);

		ProcedureResult procedureResult = new ProcedureResult(this, 0);

		// columnHistory is still null, so no stored result exists and test2 is expected to run
		// once.
		query.getTestAccessor().execute(passedArguments, procedureResult);

		assertNotNull("Expected execute to return a procedureResult", procedureResult);
		assertEquals("Expected procedureResult to be 'Execution Success'",
				ExitStatus.EXECUTION_SUCCESS,
				procedureResult.getExitStatus());
		assertEquals(
				"Expected procedureResult error message to be empty", 0,
				procedureResult.getErrorText().length);

		assertNotNull("Expected name column to contain a value", procedureResult
				.getProcedureOutputColumn("name"));
		assertEquals("Expected name column to contain I18NString101",
				"I18NString101", procedureResult
						.getProcedureOutputColumn("name").getStringValue(0));
		assertEquals("Expected date column to contain 100", 100, procedureResult
				.getProcedureOutputColumn("date").getLongValue(0));
		assertEquals("Expected dependent procedure to be executed", 1, executedProcedurePaths.size());
		assertEquals("Expected correct dependent procedure to be executed", dependencyPath, executedProcedurePaths.get(0));

		// Make dependent procedure execution fail
		this.procedureFailPath = dependencyPath;

		// This time the dependent procedure will fail so we expect the query to fail
		query = new Query(new QueryConfiguration("ok",
				false, 0, null, null, "test1",
				technologyComponent, dependencies, errorActions,
				procedureColumnExpressions, outputColumnDataTypes, properties), procedure);

		executedProcedurePaths.clear();

		procedureAccessor.setQuery(query);

		procedureResult = new ProcedureResult(this, 0);

		// test2 now throws inside TestProcedureOwner before being logged; the query is expected to
		// report DEPENDENCIES_NOT_AVAILABLE with the called procedure's name and the exception
		// text.
		query.getTestAccessor().execute(passedArguments, procedureResult);

		assertNotNull("Expected execute to return a procedureResult", procedureResult);
		assertEquals("Expected procedureResult to be 'Dependencies not available'",
				ExitStatus.DEPENDENCIES_NOT_AVAILABLE,
				procedureResult.getExitStatus());
		assertEquals(
				"Unexpected procedureResult error message", "Called procedure 'test2' failed. Failed to execute /AGENT/PACKAGE=sqlserver/PROCEDURE=test2",
				procedureResult.getErrorAsLocalizedString());
		// Empty because the throw comes before the add in TestProcedureOwner.executeProcedure.
		assertEquals("Expected no dependent procedures to be executed", 0, executedProcedurePaths.size());

		// Stop dependent procedure from failing
		procedureFailPath = DefinitionPathConstants.AGENT;

		// This time the historic results of the dependent procedure are in the data store, so we
		// expect the query to succeed without executing it

		query = new Query(new QueryConfiguration("ok",
				false, 0, null, null, "test1",
				technologyComponent, dependencies, errorActions,
				procedureColumnExpressions, outputColumnDataTypes, properties), procedure);

		executedProcedurePaths.clear();
		columnTimeSeriesLookedUp.clear();
		// Stored history for test2's _exit column with one LONG sample, stamped now, holding the
		// success exit value; the query is expected to find it and not run test2.
		columnHistory = new ColumnHistory(new FixedIdentifier("test", "sqlserver", "test2", "_exit"));
		columnHistory.getTestAccessor().addColumn(new MutableColumnImpl(
				DataType.LONG,
				System.currentTimeMillis(),
				Long.valueOf(ExitStatus.EXECUTION_SUCCESS.getExitValue())));
		procedureAccessor.setQuery(query);

		procedureResult = new ProcedureResult(this, 0);

		query.getTestAccessor().execute(passedArguments, procedureResult);

		assertNotNull("Expected execute to return a procedureResult", procedureResult);
		assertEquals("Expected procedureResult to be 'Execution Success'",
				ExitStatus.EXECUTION_SUCCESS,
				procedureResult.getExitStatus());
		assertEquals(
				"Expected procedureResult error message to be empty", 0,
				procedureResult.getErrorText().length);
		assertEquals("Expected no dependent procedures to be executed", 0, executedProcedurePaths.size());
		// One lookup, keyed by ME test, lower-case package sqlserver, procedure test2 and column
		// _exit.
		assertEquals("Expected 1 dependent procedures to be looked up in data store", 1, columnTimeSeriesLookedUp.size());
		assertEquals("Expected correct dependent procedure to be looked up in data store",
				new MutableIdentifier("test", "sqlserver", "test2", "_exit"), columnTimeSeriesLookedUp.get(0));

		executedProcedurePaths.clear();
		columnHistory = null;

		// Now add another dependent procedure
		DefinitionPath dependencyPath3 = new DefinitionPath("/AGENT/PACKAGE=SQLServer/PROCEDURE=test3");
		// Added through the procedure's accessor rather than to the dependencies list, and the
		// next run is expected to look up both test2 and test3.
		procedure.getTestAccessorForProcedure().addDependency(new ProcedureDependency(dependencyPath3, 1000));

		// This time only test3 is available in the data store so test2 should be executed
		query = new Query(new QueryConfiguration("ok",
				false, 0, null, null, "test1",
				technologyComponent, dependencies, errorActions,
				procedureColumnExpressions, outputColumnDataTypes, properties), procedure);

		executedProcedurePaths.clear();
		columnTimeSeriesLookedUp.clear();
		// Only test3 has a stored success now, so test2 is expected to run and both are looked up.
		columnHistory = new ColumnHistory(new FixedIdentifier("test", "sqlserver", "test3", "_exit"));
		columnHistory.getTestAccessor().addColumn(new MutableColumnImpl(
				DataType.LONG,
				System.currentTimeMillis(),
				Long.valueOf(ExitStatus.EXECUTION_SUCCESS.getExitValue())));
		procedureAccessor.setQuery(query);

		procedureResult = new ProcedureResult(this, 0);

		query.getTestAccessor().execute(passedArguments, procedureResult);

		assertNotNull("Expected execute to return a procedureResult", procedureResult);
		assertEquals("Expected procedureResult to be 'Execution Success'",
				ExitStatus.EXECUTION_SUCCESS,
				procedureResult.getExitStatus());
		assertEquals(
				"Expected procedureResult error message to be empty", 0,
				procedureResult.getErrorText().length);
		assertEquals("Expected dependent procedure to be executed", 1, executedProcedurePaths.size());
		assertEquals("Expected correct dependent procedure to be executed",
				dependencyPath, executedProcedurePaths.get(0));
		assertEquals("Expected 2 dependent procedures to be looked up in data store", 2, columnTimeSeriesLookedUp.size());

		List<MutableIdentifier> expectedMutableIdentifiers = new ArrayList<MutableIdentifier>();
		expectedMutableIdentifiers.add(new MutableIdentifier("test", "sqlserver", "test2", "_exit"));
		expectedMutableIdentifiers.add(new MutableIdentifier("test", "sqlserver", "test3", "_exit"));

		// containsAll, because the order of the two lookups is not asserted.
		assertTrue("Expected correct dependent procedures to be looked up in data store",
				columnTimeSeriesLookedUp.containsAll(expectedMutableIdentifiers));

		// Leaves the shared log and history empty at the end.
		executedProcedurePaths.clear();
		columnHistory = null;
	}


	/**
	 * Test execute in particular substitution of parameters.
	 *
	 * @throws Exception
	 *             when there's a problem execution the test
	 */
	@Test
	public void testSubstitution() throws Exception
	{
		this.configurationStoreImpl = new ConfigurationStoreImpl();
		// Auto-save is switched off on this new store before definitions are added.
		this.configurationStoreImpl.getTestAccessor().setAutoSave(false);

		final DataService mockDataService = mock(DataService.class);

		ExpressionFactory.getInstance().setDataService(mockDataService);

		// No __properties__ table exists for ME test and package test, the names this class
		// returns as owner.
		checking(new EnhancedExpectations() {
			{
				allowing(mockDataService).tableExists(new FixedIdentifier("test", "test", "__properties__"));

				retFalse();
			}
		});

		// The test class is the owner, so owner properties, arguments and data lookups come from
		// its own methods below.
		Query query = new Query(new QueryConfiguration("connectionName",
				false, 0, "query1", "guardExpressionText",
				"commandText", new TechnologyComponent(new DefinitionPath(
						"/TECHNOLOGY=zz")), new ArrayList(), new HashMap(),
				new ArrayList(), new ArrayList(), new ArrayList()), this);

		PersistentDefinition collectorDefinition = new PersistentDefinition(
				new DefinitionPath("/AGENT/COLLECTOR=testCollector"));
		collectorDefinition.setComponent(new CollectorContentComponent());
		// Defines testCollector in the store before the anonymous Collector with that name is
		// built.
		configurationStoreImpl.addDefinition(collectorDefinition);

		Query.QueryTestAccessor testAccessor = query.getTestAccessor();

		// A collector whose execute, start and stop do nothing; here it serves only as a holder of
		// component properties.
		Collector collector = new Collector(this.configurationStoreImpl, "testCollector")
		{

			@Override
			public void execute(Connection pConnection, Command pCommand, long pOveridingTimeStamp)
					throws ADKException
			{
			}


			@Override
			protected void doStart() throws ADKException
			{
			}


			@Override
			protected void doStop() throws ADKException
			{
			}


		};
		// Set directly through the accessor instead of being resolved from a connection.
		testAccessor.setCollector(collector);

		PersistentDefinition packageDefinition = new PersistentDefinition(
				new DefinitionPath("/AGENT/PACKAGE=test"));

		this.configurationStoreImpl.getRootDefinition().addDefinition(packageDefinition);

		DefinitionPath connectionDefinitionPath = new DefinitionPath(
				"/AGENT/PACKAGE=test/CONNECTION=test");

		PersistentDefinition connectionDefinition = new PersistentDefinition(
				connectionDefinitionPath);

		connectionDefinition.setComponent(this.connectionContentComponent);

		packageDefinition.addDefinition(connectionDefinition);

		// Built with this class as ConnectionOwner, so getConnectionProperty below answers
		// connectionproperty.
		Connection connection = new Connection(this, connectionDefinitionPath);

		testAccessor.setConnection(connection);

		// Substitutions
		String result;

		// Do an argument test
		testAccessor.stuffArgument("argument1", "from argument");
		// Stuffed arguments are found by the name inside the braces.
		result = testAccessor.substitute("Hello {{argument1}} boy");
		assertNotNull(result);
		assertEquals("Substitution from argument failed", "Hello from argument boy", result);

		// Do an argument test with the unicode: prefix but without unicode characters
		testAccessor.stuffArgument("argumentNoUnicode", "from argument");
		// With no non-ASCII text, the unicode: prefix leaves the value unchanged.
		result = testAccessor.substitute("Hello {{unicode:argumentNoUnicode}} boy");
		assertNotNull(result);
		assertEquals("Substitution from argument failed", "Hello from argument boy", result);

		// Do an argument test with unicode
		testAccessor.stuffArgument("argumentHasUnicode", "from argument \uabcd\u0101");
		result = testAccessor.substitute("Hello {{unicode:argumentHasUnicode}} boy");
		assertNotNull(result);
		// Each non-ASCII character becomes a backslash, u and four hex digits, the same form
		// testHexRepresentation checks.
		assertEquals("Substitution from argument failed", "Hello from argument \\uabcd\\u0101 boy", result);

		// Try an argument that's not present
		result = testAccessor.substitute("Hello {{argument2}} boy");
		assertNotNull(result);
		// argument2 was never stuffed, and the expected text drops the token entirely, leaving two
		// spaces.
		assertEquals("Substitution from argument failed", "Hello  boy", result);

		// Do a property test
		testAccessor.setProperty("queryproperty1", "from query property");
		// setProperty stores a property on the query itself.
		result = testAccessor.substitute("Hello {{queryproperty1}} boy");
		assertNotNull(result);
		assertEquals("Substitution from query property failed", "Hello from query property boy", result);

		// Do another property test with property from owner
		result = testAccessor.substitute("Hello {{queryownerproperty1}} boy");
		assertNotNull(result);
		// Answered by getProperty on this class as the query owner.
		assertEquals("Substitution from query owner property failed", "Hello from query owner property boy", result);

		// Do another property test with property from connection
		result = testAccessor.substitute("Hello {{connectionproperty}} boy");
		assertNotNull(result);
		// Answered by getConnectionProperty on this class as the connection's owner.
		assertEquals("Substitution from testCollector property failed", "Hello from testConnection property boy", result);

		// Do another property test with property from component
		collector.getTestAccessorForRuntimeObject().setComponent(
				new PropertiesComponent(new Property("componentproperty", "from component property")));
		result = testAccessor.substitute("Hello {{componentproperty}} boy");
		assertNotNull(result);
		// The PropertiesComponent is set on the collector only now, so componentproperty is first
		// expected to resolve here.
		assertEquals("Substitution from testCollector property failed", "Hello from component property boy", result);

		// Try a data lookup
		result = testAccessor.substitute("Hello {{table1.column2}} boy");
		assertNotNull(result);
		// table1.column2 is answered by getColumnHistory on this class, which knows only
		// test/test/table1/column2 and returns a history holding from column data.
		assertEquals("Substitution from data value failed", "Hello from column data boy", result);

		// Try a non existent substitution
		result = testAccessor.substitute("Hello {{dolly}} boy");
		assertNotNull(result);
		// No source knows dolly, so its token also becomes empty.
		assertEquals("Substitution from nowhere failed", "Hello  boy", result);

		// Try a complex substitution
		result = testAccessor.substitute("{{unicode:argumentHasUnicode}}. "
				+ "The {{table1.column2}} was"
				+ " {{queryownerproperty1}}"
				+ " and so the {{queryproperty1}}"
				+ " felt {{connectionproperty}}"
				+ " but {{argument1}} had a {{componentproperty}}");

		assertNotNull(result);

		// Every token in one string: each resolves as it did alone and the text between them is
		// kept.
		assertEquals(
				"Substitution from all sources failed",
				"from argument \\uabcd\\u0101."
						+ " The from column data was"
						+ " from query owner property"
						+ " and so the from query property"
						+ " felt from testConnection property"
						+ " but from argument had a"
						+ " from component property",
				result);

		// Test filename from config directory
		String oldConfDir = System.getProperty("com.raldaro.adk.conf");
		// Points the configuration directory at the working directory, writes test.tmp under a
		// Package/test folder there, and expects filename:test.tmp to expand to that file's full
		// path; Package is java.lang.Package, so the folder is named Package.
		try
		{
			// Ensure we can find the test files in the conf dir
			File currentDir = new File(".");
			System.setProperty("com.raldaro.adk.conf",
					currentDir.getCanonicalPath());

			// Write a test script file
			String dirName = FileUtils.getConfigurationDirectory()
					.getAbsolutePath()
					+ "\\" + Package.class.getSimpleName() + "\\test";
			String fileName = dirName + "\\test.tmp";
			File testFileDir = new File(dirName);
			testFileDir.mkdirs();
			File testFile = new File(fileName);
			// Deleted when the JVM exits.
			testFile.deleteOnExit();
			FileUtils.writeFile(testFile, "Hello");

			// Do an argument test
			testAccessor.stuffArgument("argument1", "from argument");
			result = testAccessor.substitute("{{filename:test.tmp}}");
			assertNotNull(result);
			assertEquals("Substitution from argument failed", fileName, result);
		}
		finally // Restore the conf directory
		{
			// Restored only if it had a value before; otherwise the working-directory setting
			// stays in place.
			if (oldConfDir != null)
			{
				System.setProperty("com.raldaro.adk.conf", oldConfDir);
			}
		}

		// Write a script file containing a substitution into the config directory
		try {
			// Ensure we can find the test files in the conf dir
			File currentDir = new File(".");
			// Writes test.sql containing the argument1 token into the same Package/test folder.
			System.setProperty("com.raldaro.adk.conf",
					currentDir.getCanonicalPath());

			// Write a test script file
			String dirName = FileUtils.getConfigurationDirectory().getAbsolutePath() + "\\" + Package.class.getSimpleName() + "\\test";
			String fileName = dirName + "\\test.sql";
			File testFileDir = new File(dirName);
			testFileDir.mkdirs();
			File testFile = new File(fileName);
			testFile.deleteOnExit();
			FileUtils.writeFile(testFile, "{{argument1}}");

		} finally
		{
			if (oldConfDir != null) {
				System.setProperty("com.raldaro.adk.conf", oldConfDir);
			}
		}
	}


	/**
	 * Test conversion of strings to their Python unicode representation.
	 */
	@Test
	public void testHexRepresentation()
	{
		// A query with a default configuration and TestQueryOwner, used only to reach the
		// accessor.
		Query query = new Query(new QueryConfiguration(), new TestQueryOwner());
		assertEquals(null, query.getTestAccessor().toPythonUnicodeString(null));
		assertEquals("", query.getTestAccessor().toPythonUnicodeString(""));
		assertEquals("test", query.getTestAccessor()
				.toPythonUnicodeString("test"));
		assertEquals("test\\u0ab2", query.getTestAccessor()
				.toPythonUnicodeString("test\u0ab2"));
		assertEquals("test\\u2192", query.getTestAccessor()
				.toPythonUnicodeString("test\u2192"));
	}


	/**
	 * Nothing is found by path through this class.
	 */
	public RuntimeObject findRuntimeObject(DefinitionPath pDefinitionPath)
	{
		return null;
	}


	/**
	 * Only argument1 and argument2 are known, both BOOLEAN with value from argument; any other
	 * name gives null.
	 */
	public Argument getArgument(String pName)
	{
		if ( pName.equals("argument1") )
		{
			ProcedureArgument procedureArgument = new ProcedureArgument("argument1", DataType.BOOLEAN, null, false, false);
			procedureArgument.setValue("from argument");
			return procedureArgument;
		}
		else if ( pName.equals("argument2") )
		{
			ProcedureArgument procedureArgument = new ProcedureArgument("argument2", DataType.BOOLEAN, null, false, false);
			procedureArgument.setValue("from argument");
			return procedureArgument;
		}

		return null;
	}


	public Map<String, Argument> getArguments()
	{
		return Collections.emptyMap();
	}


	/**
	 * ME and package are both test, matching the test/test prefix used by getColumnHistory and the
	 * __properties__ expectation.
	 */
	public String getMonitoredEntityName()
	{
		return "test";
	}


	public String getPackageName()
	{
		return "test";
	}


	public ProcedureResult executeProcedure(
			DefinitionPath pProcedureDefinitionPath,
			long timestamp,
			Arguments arguments,
			Failure failure,
			RateReExecution rateReExecution)
				throws ProcedureException
	{
		return null;
	}


	/**
	 * Answers only the table1.column2 lookup from testSubstitution: a new history on each call
	 * holding one STRING sample, stamped now, with value from column data; any other identifier
	 * gives null.
	 */
	public ColumnHistory getColumnHistory(
			Identifier pIdentifier,
			Arguments arguments)
	{
		MutableIdentifier queryIdentifier = new MutableIdentifier("test","test","table1", "column2");

		if ( pIdentifier.equals(queryIdentifier))
		{
			ColumnHistory columnHistory = new ColumnHistory(queryIdentifier.toFixedIdentifier());
			try
			{
				columnHistory.getTestAccessor().addColumn(new MutableColumnImpl(
						DataType.STRING,
						System.currentTimeMillis(),
						"from column data"));
			}
			catch(DuplicateTimestampException exception)
			{
				exception.printStackTrace();
			}
			return columnHistory;
		}
		return null;
	}



	@Override
	public DefinitionPath getDefinitionPath()
	{
		return DefinitionPathConstants.AGENT;
	}



	@Override
	public String getProcedureName()
	{
		return "test";
	}



	/**
	 * Only the name ok resolves, to the current testCollector; any other name gives null.
	 */
	@Override
	public Collector findCollector(String pCollectorName)
	{
		if ( "ok".equals(pCollectorName))
		{
			return this.testCollector;
		}
		return null;
	}



	/**
	 * Only connectionproperty is known; its text is what testSubstitution expects.
	 */
	@Override
	public String getConnectionProperty(String pName)
	{
		if ( pName.equals("connectionproperty"))
		{
			return "from testConnection property";
		}
		return null;
	}



	/**
	 * Root of whichever store the running test last assigned, so tests set configurationStoreImpl
	 * before anything calls this.
	 */
	@Override
	public DefinitionProvider getDefinitionProvider()
	{
		return this.configurationStoreImpl.getRootDefinition();
	}



	@Override
	public void raiseAlarm(Rule rule, Alarm pAlarm)
	{
		// Do nothing
	}



	/**
	 * Only queryownerproperty1 is known; other names give null.
	 */
	@Override
	public String getProperty(String pName)
	{
		if ( pName.equals("queryownerproperty1"))
		{
			return "from query owner property";
		}
		return null;
	}



	@Override
	public boolean hasArguments()
	{
		return false;
	}



	/**
	 * Case-insensitive: name maps to I18N_STRING and date to DATE, the same types the success
	 * cases configure as output types.
	 */
	@Override
	public ProcedureColumn getProcedureColumn(String pName)
	{
		if ( "name".equalsIgnoreCase(pName))
			return new ProcedureColumn( pName, DataType.I18N_STRING, true, true, false, false, false, false);
		if ( "date".equalsIgnoreCase(pName))
			return new ProcedureColumn( pName, DataType.DATE, true, true, false, false, false, false);
		return null;
	}



	@Override
	public Identifier getTableIdentifier()
	{
		// Identifies the table in our 'database'
		return new FixedIdentifier("test", "sqlserver", "test");
	}



	@Override
	public boolean isSavedToPlayback()
	{
		return false;
	}



	@Override
	public Collection<ProcedureColumn> getProcedureColumns()
	{
		return Collections.emptyList();
	}

	/**
	 * Collector built on the current store; as an inner class it reads and advances the test's
	 * intValue.
	 */
	class TestCollector extends Collector
	{

		public TestCollector(String name) throws ADKException
		{
			super(configurationStoreImpl, name);
		}


		@Override
		public void execute(Connection pConnection, Command pCommand, long OverridingTimestamp)
				throws ADKException
		{
			// Only command text test1 produces data; any other text ends in the exception at the
			// bottom.
			if (pCommand.getCommandText().equals("test1"))
			{
				// Sort the columns by name so the order of values is deterministic
				List<Column> sortedColumns = new ArrayList<Column>(20);

				// Copies the command's columns into a new list so they can be sorted without
				// reordering the command.
				int columnCount = pCommand.getColumnCount();

				for ( int ci = 0; ci < columnCount; ci++)
				{
					Column column = pCommand.getColumn(ci);
					sortedColumns.add(column);
				}

				// Alphabetical by name, so date is filled before name whatever order the command
				// holds them in.
				Collections.sort(sortedColumns, new Comparator<Column>() {

					public int compare(Column column1, Column column2)
					{
						return column1.getName().compareTo(column2.getName());
					}
				});


				for ( int ci = 0; ci < sortedColumns.size(); ci++)
				{
					Column column = sortedColumns.get(ci);

					DataType dataType = column.getDataType();
					// DATE gets intValue as a Long, STRING gets String plus the number,
					// I18N_STRING gets I18NString plus the number; any other type gets no value.
					switch(dataType) {
					case DATE:
						column.addValue(Long.valueOf(intValue));
						break;

					case STRING:
						column.addValue("String" + intValue);
						break;

					case I18N_STRING:
						column.addValue("I18NString" + intValue);
						break;

					default:
						break;
					}

					// Advanced for every column, including ones that received no value, so two
					// columns starting from 100 leave it at 102.
					intValue++;
				}
				// Marks the command valid once it is filled; other command texts throw before
				// reaching this.
				pCommand.setValid(true);
				return;
			}
			// The message is Unable to execute followed by the command's string form, which the
			// tests expect as Query(path).
			throw new ADKException("Unable to execute " + pCommand);
		}

		/**
		 * Nothing to do on start, yet start() must still be called before the collector counts as
		 * started, as the not-started case in testExecute shows.
		 */
		@Override
		protected void doStart() throws ADKException
		{
		}

		@Override
		protected void doStop() throws ADKException
		{
		}

	}

	/**
	 * Connection whose collector is taken from the test's testCollector field at construction.
	 */
	class TestConnection extends Connection
	{
		public TestConnection(
			ConnectionOwner connectionOwner,
			DefinitionPath pRuntimeObjectDefinitionPath)
					throws ADKException
		{
			super(connectionOwner, pRuntimeObjectDefinitionPath);

			// Reads testCollector now, so it must already be assigned; a later reassignment of the
			// field does not reach this connection.
			getTestAccessor().setCollector(testCollector);
		}


		/**
		 * Writes a component into this connection's runtime definition.
		 */
		public void setComponent(Component component) throws ADKException
		{
			getRuntimeDefinition().setComponent(component);
		}

	}

	/**
	 * Procedure owner for testExecute and testDependency: it resolves the ok connection, runs or
	 * fails dependent procedures, serves the stored exit history and logs every lookup; the
	 * remaining methods return null, false, zero or do nothing.
	 */
	class TestProcedureOwner implements ProcedureOwner
	{

		/**
		 * jMock mock created when the owner is built, so the context must exist by then; its
		 * behaviour is set in getTechnologyVersionComparator.
		 */
		private TechnologyComponent.TechnologyVersionComparator verComp = context.mock(TechnologyComponent.TechnologyVersionComparator.class);
		/**
		 * Returns the test connection for its definition path, null for any other path.
		 */
		@SuppressWarnings("unchecked")
		public <T extends RuntimeObject> T findRuntimeObject(DefinitionPath pRuntimeObjectDefinitionPath)
		{
			if ( pRuntimeObjectDefinitionPath.equals(new DefinitionPath("/AGENT/PACKAGE=sqlserver/CONNECTION=ok")))
			{
				return (T)testConnection;
			}
			return null;
		}



		public void clearAlarm(DefinitionPath pDefinitionPath)
		{

		}


		public String getMonitoredEntityName()
		{
			return "test";
		}



		public String getProperty(String pName)
		{
			return null;
		}



		public DefinitionPath getTechnologyPath()
		{

			return null;
		}



		public void raiseAlarm(
			Rule rule,
			Alarm pAlarm,
			boolean snoozeStateChanged)
		{
		}



		public DefinitionPath getProcedureOwnersPath()
		{
			return null;
		}



		public DataService getDataService()
		{
			return null;
		}



		public EventService getEventService()
		{
			return null;
		}



		public Collection<Relationship> getRelationships(
			RelationshipType relationshipType)
		{
			return Collections.emptyList();
		}



		public CommunicationsService getCommunicationsService()
		{
			return null;
		}



		public EmailService getEmailService()
		{
			return null;
		}



		public ThreadService getThreadService()
		{
			return null;
		}



		public void clearAllAlarms(DefinitionPath pDefinitionPath)
		{

		}



		public Object getPackageProperty(
			DefinitionPath procedureDefinitionPath,
			String name)
		{

			return null;
		}



		public void updateProcedureScheduling(
			DefinitionPath procedureDefinitionPath,
			ProcedureScheduleComponent procedureScheduleComponent)
		{

		}



		public void spawnProcedure(Procedure registeredProcedure, long time)
		{

		}



		public DefinitionPath toPathWithME(DefinitionPath definitionPath)
		{
			return null;
		}



		public ProcedureResult executeProcedure(
			DefinitionPath procedureDefinitionPath,
			Arguments passedArguments,
			long timestamp,
			Boolean persistResult,
			boolean calledFromAnotherME,
			Failure failure,
			RateReExecution rateReExecution,
			boolean ignoreRecentResults)
					throws ProcedureException
		{
			// Throws for the configured failing path before logging anything; otherwise logs the
			// path and returns an empty result with no query owner.
			if (procedureFailPath.equals(procedureDefinitionPath))
			{
				throw new ProcedureException(procedureDefinitionPath, "Failed to execute " + procedureDefinitionPath);
			}
			else
			{
				executedProcedurePaths.add(procedureDefinitionPath);

				return new ProcedureResult((QueryOwner) null);
			}
		}



		@Override
		public ColumnHistory getColumnHistory(Identifier identifier, Arguments arguments)
		{
			// Logged before matching, so misses are counted as well as hits.
			columnTimeSeriesLookedUp.add(identifier);

			// While columnHistory is null every lookup misses.
			if (columnHistory != null && columnHistory.getID().equals(identifier))
			{
				return columnHistory;
			}
			else
			{
				return null;
			}
		}



		@Override
		public List<ProcedureResult> getLatestProcedureResults(DefinitionPath procedurePath)
		{
			return null;
		}



		@Override
		public void clearAlarm(DefinitionPath definitionPath, String key)
		{
		}



		@Override
		public String getMonitoredEntityDisplayName()
		{
			return "test";
		}



		@Override
		public String getTechnologyProperty(String name)
		{
			return null;
		}


		@Override
		public void procedureStopped(
			DefinitionPath procedurePath,
			Arguments arguments,
			long timeStamp,
			String reason)
		{
		}



		@Override
		public void clearMatchingAlarms(DefinitionPath definitionPath, Filter<Alarm> filter)
		{
		}



		@Override
		public String getMETechnologyAndBrand()
		{
			return null;
		}



		@Override
		public void clearOperationalAlarm(
			OperationalRuleType ruleType,
			KeyPair keyPair)
		{
		}



		@Override
		public void raiseOperationalAlarm(
			OperationalRuleType ruleType,
			KeyPair keyPair,
			String errorCode,
			String text,
			Rule rule,
				boolean persistent)
		{
		}



		@Override
		public boolean isMonitoredEntityAvailable()
		{
			return false;
		}


		@Override
		public TechnologyComponent.TechnologyVersionComparator getTechnologyVersionComparator()
		{
			// Adds allowing expectations on each call, handing compare and isBrand to
			// ProcedureTest's actions; the same mock is returned every time.
			context.checking(new Expectations() {
				{
					// Delegate version comparison to the ProcedureTest action
					allowing(TestProcedureOwner.this.verComp)
							.compare(with(any(TechnologyComponent.class)), with(any(TechnologyComponent.class)));
					will(new ProcedureTest.TechnologyCompareAction());

					// Delegate the brand check to the ProcedureTest action
					allowing(TestProcedureOwner.this.verComp).isBrand(with(any(TechnologyComponent.class)));
					will(new ProcedureTest.TechnologyIsBrandAction());
				}
			});

			return this.verComp;
		}



		@Override
		public double getTechnologyVersion()
		{
			return 0;
		}



		@Override
		public void updateSSRProcedureScheduling(
			DefinitionPath procedureDefinitionPath,
			ProcedureLTHComponent procedureLTHComponent)
		{
		}


		@Override
		public void updateHealthCheckProcedureScheduling(DefinitionPath definitionPath, LucyScheduleComponent lsc)
		{

		}


		@Override
		public void updateMobileMonitoringProcedureScheduling(DefinitionPath definitionPath, ProcedureMobileMonitoringComponent pmmc)
		{
		}


		@Override
		public ConfigurationStore getConfigurationStore()
		{
			return null;
		}


		@Override
		public ProcedureResult getLatestProcedureResult(ProcedureExecutionKey procedureExecutionKey)
		{
			return null;
		}



		@Override
		public void saveResultToHistory(
				ProcedureResult procedureResult,
				Procedure procedure,
				Arguments arguments)
		{
		}


		@Override
		public LicenseService getLicenseService()
		{
			return null;
		}


		@Override
		public String resolveFileVersion(String packageName, String fileName)
		{
			return null;
		}


		@Override
		public void raiseOutageAlarm(Rule rule, Alarm pAlarm, State state, boolean stateTransitioned)
		{

		}


		@Override
		public State getState()
		{
			return null;
		}


		@Override
		public void setState(State state)
		{
			// do nothing
		}


		@Override
		public void raiseAlarms(
			Rule rule,
			List<Alarm> alarmList,
			boolean stateTransitioned,
			long timestamp)
		{
			// no op
		}


		@Override
		public Alarm getLatestAlarm(DefinitionPath pDefinitionPath, String key)
		{
			// no op
			return null;
		}


		@Override
		public void applyAcknowledgementChange(DefinitionPath definitionPath, boolean requiresAcknowledgement)
		{
			// no-op
		}


		@Override
		public void applySnoozeToAlarmsRequiringAck(DefinitionPath definitionPath, RuleSnoozeComponent ruleSnoozeComponent)
		{
			// no-op
		}


		@Override
		public void applyExclusionsToAlarmsRequiringAck(DefinitionPath definitionPath,
				RuleExclusionsComponent ruleExclusionsComponent)
		{
			// no-op
		}


		@Override
		public String getTagValue(String pTagName)
		{
			return null;
		}


		@Override
		public Collection<? extends String> getTags()
		{
			return null;
		}


		@Override
		public Alarm findExistingAlarm(Alarm pAlarm) {
			return null;
		}

		@Override
		public void executeSQL(String sql, String key) {}

		@Override
		public void executeAlarmActions(Rule pRule, List<Alarm> pAlarmList, boolean pRaiseAlarms,
				boolean pSnoozeStateChanged, long pTimeStamp) {

		}

		@Override
		public void clearMatchingAlarms(Filter<Alarm> pFilter) {

		}

		@Override
		public Alarm findLatestAlarm(Alarm pAlarm) {
			return null;
		}

		@Override
		public String getPropertyForTechnology(String pString,
				DefinitionPath pTechnologyPath) {
			return null;
		}

		@Override
		public String getDomain() {
			return null;
		}

		@Override
		public Alarm getAlarm(DefinitionPath pDefinitionPath, String pKey, long pTimeFirstRaised) {
			return null;
		}

		@Override
		public File getPersistedAlarmsDir()
		{
			return null;
		}


		@Override
		public String resolveAndDecryptSql(String pPackageName, String pFileName) throws IOException, ADKException
		{
			return null;
		}


		@Override
		public Connection getAuxiliaryConnection()
		{
			// Test does not exercise this method
			return null;
		}

		@Override
		public SnmpService getSnmpService() {
			return null;
		}
	}



	/**
	 * Ignores the request; no test here checks disabling.
	 */
	@Override
	public void disableProcedure()
	{
	}



	@Override
	public List<ProcedureDependency> getDependencies()
	{
		return Collections.emptyList();
	}



	/**
	 * Outage callback from a connection, ignored here.
	 */
	@Override
	public void startUnplannedOutage(
		Connection connection,
		ConnectionException exception)
	{
	}



	@Override
	public String getQualifiedKeyColumnName()
	{
		return null;
	}



	@Override
	public Object getPackageProperty(String name)
	{
		return null;
	}



	/**
	 * Returns null; the dependency runs checked in testDependency go through TestProcedureOwner,
	 * which logs them.
	 */
	@Override
	public ProcedureResult executeProcedure(
			DefinitionPath procedureDefinitionPath,
			Arguments arguments,
			long timstamp,
			Boolean persistResult,
			boolean calledFromAnotherME,
			Failure failure,
			RateReExecution rateReExecution,
			boolean ignoreRecentResults) throws ADKException
	{
		return null;
	}



	@Override
	public String getKeyColumnName()
	{
		return null;
	}



	@Override
	public String getDisplayName()
	{
		return null;
	}



	@Override
	public String getTechnologyProperty(String name)
	{
		return null;
	}



	@Override
	public void clearOperationalAlarm(
		OperationalRuleType ruleType,
		KeyPair keyPair)
	{
	}



	@Override
	public void raiseOperationalAlarm(
		OperationalRuleType ruleType,
		KeyPair keyPair,
		String errorCode,
		String text,
		Rule rule,
		boolean persistent)
	{
	}



	@Override
	public String resolveFileVersion(String packageName, String fileName)
	{
		return null;
	}


	@Override
	public String getValueForCombiningMap(String key)
	{
		return null;
	}


	@Override
	public String getTechnologyAndBrand()
	{
		return null;
	}



	/**
	 * Zero text limit and column creation off for this owner.
	 */
	@Override
	public int getSSRTextLimit()
	{
		return 0;
	}


	@Override
	public boolean isColumnCreationEnabled()
	{
		return false;
	}



	@Override
	public void createColumn(String pName, DataType pDataType)
	{

	}


	@Override
	public String getCollectorWritingXMLInfo()
	{
		return null;
	}


	@Override
	public String resolveAndDecryptedSql(String pPackageName, String pShortFileName) throws IOException
	{
		return null;
	}


	/**
	 * This class reports no procedure as scheduled for SSR, health check or mobile monitoring, and
	 * none as ignored.
	 */
	@Override
	public boolean isProcedureScheduledForSSR(DefinitionPath definitionPath)
	{
		return false;
	}


	@Override
	public boolean isProcedureScheduledForHealthCheck(DefinitionPath definitionPath)
	{
		return false;
	}


	public boolean isProcedureScheduledForMobileMonitoring(DefinitionPath definitionPath)
	{
		return false;
	}


	@Override
	public boolean isProcedureIgnored(DefinitionPath definitionPath)
	{
		return false;
	}


	/**
	 * No auxiliary connection is offered.
	 */
	@Override
	public Connection getAuxiliaryConnection()
	{
		return null;
	}

	/**
	 * No latest result exists for any arguments.
	 */
	@Override
	public ProcedureResult getLatestProcedureResult(Map<String, Argument> pArguments) {
		return null;
	}
}
