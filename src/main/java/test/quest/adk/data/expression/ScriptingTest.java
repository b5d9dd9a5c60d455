/*
 * Runs script strings through the Jython-backed script processor against a mocked agent and a
 * mocked data service, then checks the named result columns the processor exposes. setUp puts the
 * mocks into the shared ExpressionFactory singleton, builds a processor for "Script", "Darthe",
 * "Pkg" and installs a static column data type locator. Each test then runs one or more scripts
 * and reads results through getColumnNames and getColumnValue. The jMock expectations fix how many
 * procedure calls, history lookups and cell reads the processor may make, so a change in how it
 * reads data fails the mocks as well as the values.
 */
package test.quest.adk.data.expression;

import com.raldaro.adk.ErrorInformation;
import com.raldaro.adk.data.AbstractTransaction;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.ColumnDataTypeLocator;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataTransaction;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.AbstractIdentifier;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.DoubleColumnImpl;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.column.MutableIdentifier;
import com.raldaro.adk.data.column.StringColumnImpl;
import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.data.expression.ScriptProcessor;
import com.raldaro.adk.data.expression.ScriptProcessorFactory;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.RateReExecution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.python.core.PySystemState;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Extends MockBaseClass, which supplies the jMock context, checking and mock helpers used
 * throughout; every test starts from the fresh mocks and processor built in setUp.
 */
public class ScriptingTest extends MockBaseClass {


	/**
	 * Mock data service installed on ExpressionFactory in setUp; tests add their own expectations
	 * for history lookups and column type queries on top of the tableExists stub.
	 */
	private DataService mockDataService;
	/**
	 * Mock agent installed on ExpressionFactory; procedure executions made by scripts arrive here
	 * as executeProcedure calls.
	 */
	private Agent mockAgent;
	/**
	 * Processor under test; several tests replace it partway through with one built for a
	 * different host and package.
	 */
	private ScriptProcessor processor;

	/**
	 * Runs once before any test in the class, because every processor here evaluates its scripts
	 * through Jython.
	 */
	@BeforeClass
	public static void setupClass() {
        // Sets up Jython's interpreter state once for the whole class.
        PySystemState.initialize();
	}

	@Before
	public void setUp() {
		makeTestThreadSafe();
		mockAgent = context.mock( Agent.class );
		// Factory settings are global, so this must happen before the processor is built below and
		// before any script runs.
		ExpressionFactory.getInstance().setAgent( mockAgent );
		mockDataService = context.mock( DataService.class );
		ExpressionFactory.getInstance().setDataService( mockDataService );
		// Permits any number of tableExists calls for any identifier, answered by retTrue, so no
		// test has to list these lookups itself.
		checking( new EnhancedExpectations() {{
			allowing( mockDataService ).tableExists( with( any( Identifier.class ) ) );
			retTrue();
		}} );
		// In the execution tests, procedures reached from this processor arrive at the agent with
		// "Darthe" as the first argument, while those from a processor built with "localhost"
		// arrive with "localhost".
		processor = ScriptProcessorFactory.getScriptProcessor( "Script", "Darthe", "Pkg" );
		// Static locator replaced for every test: a column named "key" in any case is STRING and
		// any other column is DOUBLE. testProperties, testPropertyFunctions and the and/or tests
		// install their own, and this line resets it before the next test.
		AbstractIdentifier.setColumnDataTypeLocator( new ColumnDataTypeLocator() {
			public DataType findColumnDataType( Identifier id ) {
				if ( id.getColumnName().equalsIgnoreCase( "key" ) ) {
					return DataType.STRING;
				}
				return DataType.DOUBLE;
			}
		} );
	}

	/**
	 * Asserts a STRING column whose cells match values in order; a null entry requires the cell to
	 * be null, so {"a", null} passes only if cell 1 reports isNull, while the four-letter string
	 * "null" must match as text.
	 */
	private void check( Column col, String[] values ) {
        assertNotNull( "Column was null", col );
        assertEquals( "Column length was not correct length", col.size(), values.length );
        assertEquals( "Data type was not STRING", DataType.STRING, col.getDataType() );
        for ( int i = 0; i < values.length; i++ ) {
            assertTrue( "Expected " + values[i] + " at " + i + " but got " + col.getStringValue( i ), values[i]==null ? col.isNull( i ) : col.getStringValue( i ).equals( values[i] ) );
        }
	}

    /**
     * Same checks as checkDouble in a different order, with the data type tested before the
     * length. Cells are compared with ==, so expected values must match the stored doubles
     * exactly.
     */
    private void checkDouble2( Column col, double[] values ) {
        assertNotNull( "Column was null", col );
        assertEquals("Data type was not DOUBLE", DataType.DOUBLE, col.getDataType());
        assertEquals("Column length was not correct", values.length, col.size() );
        for ( int i = 0; i < values.length; i++ ) {
            assertTrue( "Expected " + values[i] + " at " + i + " but got " + col.getDoubleValue( i ), col.getDoubleValue( i )==values[i] );
        }
    }

    /**
     * Asserts a DOUBLE column of exactly values.length cells, comparing each cell with == rather
     * than a tolerance.
     */
    private void checkDouble( Column col, double[] values ) {
        assertNotNull( "Column was null", col );
        assertEquals( "Column length was not correct length", col.size(), values.length );
        assertEquals( "Data type was not DOUBLE", DataType.DOUBLE, col.getDataType() );
        for ( int i = 0; i < values.length; i++ ) {
            assertTrue( "Expected " + values[i] + " at " + i + " but got " + col.getDoubleValue( i ), col.getDoubleValue( i )==values[i] );
        }
    }

    /**
     * Asserts a LONG column cell by cell with exact equality; testIterators uses it for a one-cell
     * count.
     */
    private void checkLong( Column col, long[] values ) {
        assertNotNull( "Column was null", col );
        assertEquals( "Column length was not correct length", col.size(), values.length );
        assertEquals( "Data type was not LONG", DataType.LONG, col.getDataType() );
        for ( int i = 0; i < values.length; i++ ) {
            assertTrue( "Expected " + values[i] + " at " + i + " but got " + col.getLongValue( i ), col.getLongValue( i )==values[i] );
        }
    }

    /**
     * Drains the iterator into a set so the tests can check column names without depending on the
     * order in which the processor reports them; repeated names collapse into one entry.
     */
    private Set<String> dumpToSet( Iterator<String> it ) {
		Set<String> ret = new HashSet<String>();
		while ( it.hasNext() ) {
			ret.add( it.next() );
		}
		return ret;
	}

	/**
	 * Commits one column under id, then reads back its history and the table's column names,
	 * asserting only that neither is null. Against the mock service each call counts toward the
	 * exactly(3) expectations in testLookup, so this helper must run once per identifier there.
	 */
	private void doThisColumn( DataService dataSvc, Identifier id, Column col ) {
		// The transaction's timestamp is taken from the column itself, so the committed data and
		// the transaction share one time.
		DataTransaction dt = new DataTransaction( id, col.getTimeStamp() );
		dt.addColumn( col );
		dataSvc.commitTransaction( dt );
		ColumnHistory series = dataSvc.getColumnHistory( id, null );
		assertNotNull( series );
		List<String> colNames = dataSvc.getTableColumnNames( id.getTableIdentifier() );
		assertNotNull( colNames );
	}


	/**
	 * Checks three ways a script names a table: Table1.Column1 with the processor's own host and
	 * package, getTable with a package and table, and getTable with host, package and table in a
	 * different letter case from the stored identifier. Each lookup reverses the five cells into
	 * its own result column.
	 */
	@Test
	public void testLookup() throws Exception {
		final long time = System.currentTimeMillis();
		final Column mockColumn;
		final Collection<Column> resultColumns;
		final ColumnHistory mockColumnTimeSeries;
		final ArrayList<String> tableNames;
		mockColumn = context.mock( Column.class );
		resultColumns = new ArrayList<Column>( 1 );
		mockColumnTimeSeries = context.mock( ColumnHistory.class );
		tableNames = new ArrayList<String>( 1 );
		// The three identifiers differ only in host and package, so each form of lookup in the
		// script has its own stored column.
		final Identifier id = new FixedIdentifier( "Darthe", "Pkg", "Table1", "Column1" );
		Identifier id2 = new FixedIdentifier( "Darthe", "Pkg2", "Table1", "Column1" );
		Identifier id3 = new FixedIdentifier( "Woogle", "Pkg2", "Table1", "Column1" );
		resultColumns.add( mockColumn );
		context.checking( new EnhancedExpectations() {{
			// Three commits and three column name queries, one of each per doThisColumn call
			// below.
			exactly( 3 ).of( mockDataService ).commitTransaction( with( any( AbstractTransaction.class ) ) );
			// Every history lookup returns the same mock series, whatever the identifier; which
			// values come back depends only on the order of the reads.
			allowing( mockDataService ).getColumnHistory( with( any( Identifier.class ) ), with( any( Arguments.class ) ) );
			will( returnValue( mockColumnTimeSeries ) );
			exactly( 3 ).of( mockDataService ).getTableColumnNames( with( any( Identifier.class ) ) );
			will( returnValue( tableNames ) );
			allowing( mockDataService ).findColumnDataType( with( any( Identifier.class ) ) );
			will( returnValue( DataType.DOUBLE ) );

			// Each of the three blocks that follow serves one lookup. getLastColumn hands back
			// mockColumn, size gives 5, and each index is read twice because the script's loop
			// reads source[i] into xx and again for append. For index 4, jMock uses the earliest
			// unused matching oneOf, so the reads give 5.5, 5.5, then 55.0, 55.0, then 555.0,
			// 555.0.
			oneOf( mockColumnTimeSeries ).getLastColumn();
			will( returnValue( mockColumn ) );
			oneOf( mockColumn ).getTimeStamp();
			will( returnValue( time ) );
			// Five cells, so the script's range(4, -1, -1) visits indexes 4, 3, 2, 1 and 0 in that
			// order, which matches the order of the getDoubleValue expectations.
			allowing( mockColumn ).size();
			will( returnValue( 5 ) );
			allowing( mockColumn ).isNull( with( any( Integer.class ) ) );
			will( returnValue( false ) );
			oneOf( mockColumn ).getDoubleValue( 4 );
			will( returnValue( 5.5 ) );
			oneOf( mockColumn ).getDoubleValue( 4 );
			will( returnValue( 5.5 ) );
			oneOf( mockColumn ).getDoubleValue( 3 );
			will( returnValue( 4.4 ) );
			oneOf( mockColumn ).getDoubleValue( 3 );
			will( returnValue( 4.4 ) );
			oneOf( mockColumn ).getDoubleValue( 2 );
			will( returnValue( 3.3 ) );
			oneOf( mockColumn ).getDoubleValue( 2 );
			will( returnValue( 3.3 ) );
			oneOf( mockColumn ).getDoubleValue( 1 );
			will( returnValue( 2.2 ) );
			oneOf( mockColumn ).getDoubleValue( 1 );
			will( returnValue( 2.2 ) );
			oneOf( mockColumn ).getDoubleValue( 0 );
			will( returnValue( 1.1 ) );
			oneOf( mockColumn ).getDoubleValue( 0 );
			will( returnValue( 1.1 ) );

			oneOf( mockColumnTimeSeries ).getLastColumn();
			will( returnValue( mockColumn ) );
			oneOf( mockColumn ).getTimeStamp();
			will( returnValue( time ) );
			oneOf( mockColumn ).getDoubleValue( 4 );
			will( returnValue( 55.0 ) );
			oneOf( mockColumn ).getDoubleValue( 4 );
			will( returnValue( 55.0 ) );
			oneOf( mockColumn ).getDoubleValue( 3 );
			will( returnValue( 44.0 ) );
			oneOf( mockColumn ).getDoubleValue( 3 );
			will( returnValue( 44.0 ) );
			oneOf( mockColumn ).getDoubleValue( 2 );
			will( returnValue( 33.0 ) );
			oneOf( mockColumn ).getDoubleValue( 2 );
			will( returnValue( 33.0 ) );
			oneOf( mockColumn ).getDoubleValue( 1 );
			will( returnValue( 22.0 ) );
			oneOf( mockColumn ).getDoubleValue( 1 );
			will( returnValue( 22.0 ) );
			oneOf( mockColumn ).getDoubleValue( 0 );
			will( returnValue( 11.0 ) );
			oneOf( mockColumn ).getDoubleValue( 0 );
			will( returnValue( 11.0 ) );

			oneOf( mockColumnTimeSeries ).getLastColumn();
			will( returnValue( mockColumn ) );
			oneOf( mockColumn ).getTimeStamp();
			will( returnValue( time ) );
			oneOf( mockColumn ).getDoubleValue( 4 );
			will( returnValue( 555.0 ) );
			oneOf( mockColumn ).getDoubleValue( 4 );
			will( returnValue( 555.0 ) );
			oneOf( mockColumn ).getDoubleValue( 3 );
			will( returnValue( 444.0 ) );
			oneOf( mockColumn ).getDoubleValue( 3 );
			will( returnValue( 444.0 ) );
			oneOf( mockColumn ).getDoubleValue( 2 );
			will( returnValue( 333.0 ) );
			oneOf( mockColumn ).getDoubleValue( 2 );
			will( returnValue( 333.0 ) );
			oneOf( mockColumn ).getDoubleValue( 1 );
			will( returnValue( 222.0 ) );
			oneOf( mockColumn ).getDoubleValue( 1 );
			will( returnValue( 222.0 ) );
			oneOf( mockColumn ).getDoubleValue( 0 );
			will( returnValue( 111.0 ) );
			oneOf( mockColumn ).getDoubleValue( 0 );
			will( returnValue( 111.0 ) );
		}} );

		Column col;
		// These columns reach only the mock service, where they are never read back. The values
		// seen by the script come from mockColumn's expectations, so the float literals here do
		// not affect the results.
		col = new DoubleColumnImpl( "column1", 10000, new double[] {1.1f, 2.2f, 3.3f, 4.4f, 5.5f} );
		doThisColumn( mockDataService, id, col );
		col = new DoubleColumnImpl( "column1", 10000, new double[] {11.0, 22.0, 33.0, 44.0, 55.0} );
		doThisColumn( mockDataService, id2, col );
		col = new DoubleColumnImpl( "column1", 10000, new double[] {111.0, 222.0, 333.0, 444.0, 555.0} );
		doThisColumn( mockDataService, id3, col );

		// execute returns null when the script ends without an error (testSetError shows the error
		// case). The three flip calls run in order, and that order decides which block of canned
		// values each lookup uses.
		assertNull(processor.execute("def flip(source, dest): \n" +
                "  for i in range(len(source)-1,-1,-1): \n" +
                "    xx = source[i] \n" +
                "    append(dest, source[i]) \n" +
                "\n" +
                "flip( Table1.Column1, Result.Flipped1 ) \n" +
                "flip( getTable( \"Pkg2\", \"Table1\" ).Column1, Result.Flipped2 ) \n" +
                "t = getTable(\"Woogle\", \"pkg2\", \"table1\") \n" +
                "flip( t.column1, Result.Flipped3 ) \n",
                new HashMap<String, String>(), Collections.<String, Argument>emptyMap(), null, null));
		// Result names come back in lower case: Flipped1 is reported as "flipped1".
		Set<String> set = dumpToSet( processor.getColumnNames() );
		assertEquals( 3, set.size() );
		assertTrue( set.contains( "flipped3" ) );
		assertTrue( set.contains( "flipped2" ) );
		assertTrue( set.contains( "flipped1" ) );
		checkDouble( processor.getColumnValue( "flipped1" ), new double[] {5.5, 4.4, 3.3, 2.2, 1.1} );
		checkDouble( processor.getColumnValue( "flipped2" ), new double[] {55.0, 44.0, 33.0, 22.0, 11.0} );
		checkDouble( processor.getColumnValue( "flipped3" ), new double[] {555.0, 444.0, 333.0, 222.0, 111.0} );
	}


	/**
	 * Ignored, so it is not run. It describes copyResults copying each output column of a
	 * procedure result into the results under its own name, with integer cells 3, 6 and 9 expected
	 * to come out as doubles.
	 */
	@Test
	@Ignore
	public void testCopyResults() throws Exception {
		final long time = System.currentTimeMillis();
		final ProcedureResult mockProcedureResult;
		final Column mockColumn;
		final Collection<Column> resultColumns;
		mockProcedureResult = context.mock( ProcedureResult.class );
		mockColumn = context.mock( Column.class );
		resultColumns = new ArrayList<Column>();
		resultColumns.add( mockColumn );
		context.checking( new EnhancedExpectations() {{
			oneOf( mockProcedureResult ).hasFailedLoudly();
			will( returnValue( false ) );
			oneOf( mockProcedureResult ).hasFailed();
			will( returnValue( false ) );
			oneOf( mockProcedureResult ).getOutputColumns();
			will( returnValue( resultColumns ) );
			exactly( 2 ).of( mockColumn ).getName();
			will( returnValue( "value" ) );
			oneOf( mockColumn ).getDataType();
			will( returnValue( DataType.DOUBLE ) );
			oneOf( mockColumn ).getDataType();
			will( returnValue( DataType.DOUBLE ) );
			oneOf( mockColumn ).getTimeStamp();
			will( returnValue( time ) );
			exactly( 5 ).of( mockColumn ).size();
			will( returnValue( 3 ) );
			oneOf( mockColumn ).getValue( 0 );
			will( returnValue( 3 ) );
			oneOf( mockColumn ).getValue( 1 );
			will( returnValue( 6 ) );
			oneOf( mockColumn ).getValue( 2 );
			will( returnValue( 9 ) );
			// The host, package and procedure are expected in lower case although the script
			// writes "Demo" and "Increment".
			oneOf( mockAgent )
				.executeProcedure( with( equal( "localhost" ) ),
						with( equal( "localhost" ) ),
						with( equal( "demo" ) ),
						with( equal( "increment" ) ),
						with( any( Arguments.class ) ),
						with( any( Long.class ) ), with( aNull( Boolean.class ) ), Failure.IS_NOISY,
						RateReExecution.DISALLOWED );
			will( returnValue( mockProcedureResult ) );
		}} );
		// The script reassigns t1 from the table to the result of executing it; copyResults then
		// takes that result as a whole rather than a single named column.
		assertNull( "Expected null result did not happen", processor.execute( "t1 = getTable( \"localhost\", \"Demo\", \"Increment\" ) \n" +
				"t1 = t1.execute( { 'start' : '0', 'increment' : '3', 'maximum' : '100' }) \n" +
				"if (t1==null): \n" +
				"  seterror( 100, \"Failed\" ) \n" +
				"else: \n" +
				"  copyResults( t1 ) \n",
				new HashMap<String, String>(), Collections.<String, Argument>emptyMap(), null, null ) );
		Set<String> set = dumpToSet( processor.getColumnNames() );
		assertEquals( 1, set.size() );
		assertTrue( set.contains( "value" ) );
		checkDouble2( processor.getColumnValue( "value" ), new double[] {3, 6, 9} );
	}

	/**
	 * Runs the same procedure three times: once through getTable from the default processor, and
	 * twice by bare name from a processor built for "localhost" and "Demo". Each run gets its own
	 * slice of the canned values.
	 */
	@Test
	public void testExecute2() throws Exception {
		final long time = System.currentTimeMillis();
		final ProcedureResult mockProcedureResult;
		final Column mockColumn;
		final Collection<Column> resultColumns;
		mockProcedureResult = context.mock( ProcedureResult.class );
		mockColumn = context.mock( Column.class );
		resultColumns = new ArrayList<Column>();
		resultColumns.add( mockColumn );
		context.checking( new EnhancedExpectations() {{
			// Exactly one execution is allowed with "Darthe" first (from the setUp processor) and
			// exactly two with "localhost" first (from the processor built at the later step).
			exactly( 1 ).of( mockAgent )
				.executeProcedure( with( equal( "Darthe" ) ),
						with( equal( "localhost" ) ),
						with( equal( "demo" ) ),
						with( equal( "increment" ) ),
						with( any( Arguments.class ) ),
						with( any( Long.class ) ), with( aNull( Boolean.class ) ), with( any( Failure.class ) ),
						with( any( RateReExecution.class ) ) );
			will( returnValue( mockProcedureResult ) );
			exactly( 2 ).of( mockAgent )
				.executeProcedure( with( equal( "localhost" ) ),
						with( equal( "localhost" ) ),
						with( equal( "demo" ) ),
						with( equal( "increment" ) ),
						with( any( Arguments.class ) ),
						with( any( Long.class ) ), with( aNull( Boolean.class ) ), with( any( Failure.class ) ),
						with( any( RateReExecution.class ) ) );
			will( returnValue( mockProcedureResult ) );
			allowing( mockDataService ).findColumnDataType( with( any( Identifier.class ) ) );
			will( returnValue( DataType.DOUBLE ) );
			// Per execution the processor fetches the output columns once, reads the name twice,
			// the timestamp once and the size five times, so three runs give 3, 6, 3 and 15.
			exactly( 3 ).of( mockProcedureResult ).getOutputColumns();
			will( returnValue( resultColumns ) );
			exactly( 6 ).of( mockColumn ).getName();
			will( returnValue( "value" ) );
			allowing( mockColumn ).getDataType();
			will( returnValue( DataType.DOUBLE ) );
			exactly( 3 ).of( mockColumn ).getTimeStamp();
			will( returnValue( time ) );
			exactly( 15 ).of( mockColumn ).size();
			will( returnValue( 3 ) );
			// Each run reads cells 0, 1 and 2 once, and jMock hands out these oneOf values in
			// declaration order: 98, 96, 94 for the first run, then 92, 90, 88, then 81, 80, 87.
			// The argument maps in the scripts never reach these values.
			oneOf( mockColumn ).getValue( 0 );
			will( returnValue( 98.0 ) );
			oneOf( mockColumn ).getValue( 1 );
			will( returnValue( 96.0 ) );
			oneOf( mockColumn ).getValue( 2 );
			will( returnValue( 94.0 ) );
			oneOf( mockColumn ).getValue( 0 );
			will( returnValue( 92.0 ) );
			oneOf( mockColumn ).getValue( 1 );
			will( returnValue( 90.0 ) );
			oneOf( mockColumn ).getValue( 2 );
			will( returnValue( 88.0 ) );
			oneOf( mockColumn ).getValue( 0 );
			will( returnValue( 81.0 ) );
			oneOf( mockColumn ).getValue( 1 );
			will( returnValue( 80.0 ) );
			oneOf( mockColumn ).getValue( 2 );
			will( returnValue( 87.0 ) );
		}} );
		// .Value picks the output column the mock names "value", so the field lookup on the result
		// ignores letter case.
		assertNull( processor.execute( "t1 = getTable( \"localhost\", \"Demo\", \"Increment\" ) \n" +
				"result.Increment = execute( t1, { 'start' : 98, 'maximum' : 98, 'increment' : 2 } ).Value \n" +
				"",
				new HashMap<String, String>(), Collections.<String, Argument>emptyMap(), null, null ) );
		// Exactly one result column, "increment", lower-cased from result.Increment.
		Iterator<String> it = processor.getColumnNames();
		assertTrue( it.hasNext() );
		assertEquals( "increment", it.next() );
		assertFalse( it.hasNext() );
		checkDouble2( processor.getColumnValue( "increment" ), new double[] {98, 96, 94} );


		// With host "localhost" and package "Demo", the bare name Increment resolves to the same
		// procedure that getTable reached above.
		processor = ScriptProcessorFactory.getScriptProcessor( "Script", "localhost", "Demo" );
		assertNull( processor.execute( "result.Inc = execute( Increment ).Value \n" +
				"",
				new HashMap<String, String>(), Collections.<String, Argument>emptyMap(), null, null ) );
		it = processor.getColumnNames();
		assertTrue( it.hasNext() );
		assertEquals( "inc", it.next() );
		assertFalse( it.hasNext() );
		checkDouble2( processor.getColumnValue( "inc" ), new double[] {92, 90, 88} );

		// After this run only "incre" is listed, so each execute replaces the columns left by the
		// previous one rather than adding to them.
		assertNull( processor.execute( "result.Incre = execute( Increment, { \"increment\" : 7, \"minimum\" : 80} ).Value \n" +
				"",
				new HashMap<String, String>(), Collections.<String, Argument>emptyMap(), null, null ) );
		it = processor.getColumnNames();
		assertTrue( it.hasNext() );
		assertEquals( "incre", it.next() );
		assertFalse( it.hasNext() );
		checkDouble2( processor.getColumnValue( "incre" ), new double[] {81, 80, 87} );
	}


	/**
	 * Executes the procedure once through getTable with an argument map and once by bare name with
	 * no arguments, checking the "value" column each run returns.
	 */
	@Test
	public void testExecution() throws Exception {
		final long time = System.currentTimeMillis();
		final ProcedureResult mockProcedureResult;
		final Column mockColumn;
		final Collection<Column> resultColumns;
		mockProcedureResult = context.mock( ProcedureResult.class );
		mockColumn = context.mock( Column.class );
		resultColumns = new ArrayList<Column>();
		resultColumns.add( mockColumn );
		context.checking( new EnhancedExpectations() {{
			exactly( 1 ).of( mockAgent )
				.executeProcedure( with( equal( "Darthe" ) ),
						with( equal( "localhost" ) ),
						with( equal( "demo" ) ),
						with( equal( "increment" ) ),
						with( any( Arguments.class ) ),
						with( any( Long.class ) ), with( aNull( Boolean.class ) ), with( any( Failure.class ) ),
						with( any( RateReExecution.class ) ) );
			will( returnValue( mockProcedureResult ) );
			exactly( 1 ).of( mockAgent )
				.executeProcedure( with( equal( "localhost" ) ),
						with( equal( "localhost" ) ),
						with( equal( "demo" ) ),
						with( equal( "increment" ) ),
						with( any( Arguments.class ) ),
						with( any( Long.class ) ), with( aNull( Boolean.class ) ), with( any( Failure.class ) ),
						with( any( RateReExecution.class ) ) );
			will( returnValue( mockProcedureResult ) );
			allowing( mockDataService ).findColumnDataType( with( any( Identifier.class ) ) );
			will( returnValue( DataType.DOUBLE ) );
			// Two executions at one output column fetch, two name reads, one timestamp and five
			// size reads each, giving the counts 2, 4, 2 and 10.
			exactly( 2 ).of( mockProcedureResult ).getOutputColumns();
			will( returnValue( resultColumns ) );
			exactly( 4 ).of( mockColumn ).getName();
			will( returnValue( "value" ) );
			allowing( mockColumn ).getDataType();
			will( returnValue( DataType.DOUBLE ) );
			exactly( 2 ).of( mockColumn ).getTimeStamp();
			will( returnValue( time ) );
			exactly( 10 ).of( mockColumn ).size();
			will( returnValue( 3 ) );
			// First run reads 3, 6, 9 and second run 12, 15, 18, in the order jMock consumes the
			// oneOf expectations.
			oneOf( mockColumn ).getValue( 0 );
			will( returnValue( 3.0 ) );
			oneOf( mockColumn ).getValue( 1 );
			will( returnValue( 6.0 ) );
			oneOf( mockColumn ).getValue( 2 );
			will( returnValue( 9.0 ) );
			oneOf( mockColumn ).getValue( 0 );
			will( returnValue( 12.0 ) );
			oneOf( mockColumn ).getValue( 1 );
			will( returnValue( 15.0 ) );
			oneOf( mockColumn ).getValue( 2 );
			will( returnValue( 18.0 ) );
		}} );
		// The null test only decides whether seterror runs; the mock never returns null, so the
		// else branch always assigns the "value" column.
		assertNull( processor.execute( "t1 = getTable( \"localhost\", \"Demo\", \"Increment\" ) \n" +
				"t1 = t1.execute( { 'start': 0, 'increment' : 3, 'minimum' : 0 } ) \n" +
				"if (t1==null): \n" +
				"  seterror( 100, \"Failed\" ) \n" +
				"else: \n" +
				"  result.Increment = t1.Value \n" +
				"",
				new HashMap<String, String>(), Collections.<String, Argument>emptyMap(), null, null ) );
		Iterator<String> it = processor.getColumnNames();
		assertTrue( it.hasNext() );
		assertEquals( "increment", it.next() );
		assertFalse( it.hasNext() );
		// The float literals 3f, 6f and 9f convert to exactly 3.0, 6.0 and 9.0, so the ==
		// comparison in checkDouble2 holds.
		checkDouble2( processor.getColumnValue( "increment" ), new double[] {3f, 6f, 9f} );

		processor = ScriptProcessorFactory.getScriptProcessor( "Script", "localhost", "Demo" );
		// Increment.execute() with no argument map still counts as one of the two executions
		// allowed with "localhost" first.
		assertNull( processor.execute( "t1 = Increment.execute() \n" +
				"if (t1==null): \n" +
				"  seterror( 100, \"Failed\" ) \n" +
				"result.Incremented = t1.Value \n" +
				"",
				new HashMap<String, String>(), Collections.<String, Argument>emptyMap(), null, null ) );
		it = processor.getColumnNames();
		assertTrue( it.hasNext() );
		assertEquals( "incremented", it.next() );
		assertFalse( it.hasNext() );
		checkDouble2( processor.getColumnValue( "incremented" ), new double[] {12f, 15f, 18f} );

	}

	/**
	 * Passes argument maps in several forms, including a negative increment, and lets a single
	 * script run two executions. The results depend only on the order of the canned cells.
	 */
	@Test
	public void testParamExecution() throws Exception {
		final long time = System.currentTimeMillis();
		final ProcedureResult mockProcedureResult;
		final Column mockColumn;
		final Collection<Column> resultColumns;
		mockProcedureResult = context.mock( ProcedureResult.class );
		mockColumn = context.mock( Column.class );
		resultColumns = new ArrayList<Column>();
		resultColumns.add( mockColumn );
		context.checking( new EnhancedExpectations() {{
			exactly( 1 ).of( mockAgent )
				.executeProcedure( with( equal( "Darthe" ) ),
						with( equal( "localhost" ) ),
						with( equal( "demo" ) ),
						with( equal( "increment" ) ),
						with( any( Arguments.class ) ),
						with( any( Long.class ) ), with( aNull( Boolean.class ) ), with( any( Failure.class ) ),
						with( any( RateReExecution.class ) ) );
			will( returnValue( mockProcedureResult ) );
			exactly( 2 ).of( mockAgent )
				.executeProcedure( with( equal( "localhost" ) ),
						with( equal( "localhost" ) ),
						with( equal( "demo" ) ),
						with( equal( "increment" ) ),
						with( any( Arguments.class ) ),
						with( any( Long.class ) ), with( aNull( Boolean.class ) ), with( any( Failure.class ) ),
						with( any( RateReExecution.class ) ) );
			will( returnValue( mockProcedureResult ) );
			allowing( mockDataService ).findColumnDataType( with( any( Identifier.class ) ) );
			will( returnValue( DataType.DOUBLE ) );
			// Three blocks, one per execution in script order, each allowing one output column
			// fetch, two name reads, one timestamp and one read per cell.
			oneOf( mockProcedureResult ).getOutputColumns();
			will( returnValue( resultColumns ) );
			exactly( 2 ).of( mockColumn ).getName();
			will( returnValue( "value" ) );
			oneOf( mockColumn ).getTimeStamp();
			will( returnValue( time ) );
			allowing( mockColumn ).size();
			will( returnValue( 3 ) );
			// Integer cells such as 43 must come out as doubles in the result column; the maps in
			// the scripts have no effect on these values.
			oneOf( mockColumn ).getValue( 0 );
			will( returnValue( 43 ) );
			oneOf( mockColumn ).getValue( 1 );
			will( returnValue( 68 ) );
			oneOf( mockColumn ).getValue( 2 );
			will( returnValue( 93 ) );

			oneOf( mockProcedureResult ).getOutputColumns();
			will( returnValue( resultColumns ) );
			exactly( 2 ).of( mockColumn ).getName();
			will( returnValue( "value" ) );
			oneOf( mockColumn ).getTimeStamp();
			will( returnValue( time ) );
			oneOf( mockColumn ).getValue( 0 );
			will( returnValue( 98 ) );
			oneOf( mockColumn ).getValue( 1 );
			will( returnValue( 100 ) );
			oneOf( mockColumn ).getValue( 2 );
			will( returnValue( 95 ) );

			oneOf( mockProcedureResult ).getOutputColumns();
			will( returnValue( resultColumns ) );
			exactly( 2 ).of( mockColumn ).getName();
			will( returnValue( "value" ) );
			// These allowing expectations apply to every execution, not only to this third block,
			// because jMock checks them regardless of where they are declared.
			allowing( mockColumn ).getDataType();
			will( returnValue( DataType.DOUBLE ) );
			oneOf( mockColumn ).getTimeStamp();
			will( returnValue( time ) );
			oneOf( mockColumn ).getValue( 0 );
			will( returnValue( 97 ) );
			oneOf( mockColumn ).getValue( 1 );
			will( returnValue( 99 ) );
			oneOf( mockColumn ).getValue( 2 );
			will( returnValue( 100 ) );
		}} );
		assertNull( processor.execute( "t1 = getTable( \"localhost\", \"Demo\", \"Increment\" ) \n" +
				"t1 = t1.execute( { 'start' : 18, \"increment\" : 25 } ) \n" +
				"if (t1==null): \n" +
				"  seterror( 100, \"Failed\" ) \n" +
				"result.Increment = t1.Value \n" +
				"",
				new HashMap<String, String>(), Collections.<String, Argument>emptyMap(), null, null ) );
		Iterator<String> it = processor.getColumnNames();
		assertTrue( it.hasNext() );
		assertEquals( "increment", it.next() );
		assertFalse( it.hasNext() );
		checkDouble2( processor.getColumnValue( "increment" ), new double[] {43f, 68f, 93f} );

		// This script runs two executions, so both results must be listed after one execute:
		// "incremented" gets 98, 100, 95 and "anotherinc" gets 97, 99, 100.
		processor = ScriptProcessorFactory.getScriptProcessor( "Script", "localhost", "Demo" );
		assertNull( processor.execute( "t1 = Increment.execute( { \"maximum\" : 100, \"increment\" : 5 } ) \n" +
				"if (t1==null): \n" +
				"  seterror( 100, \"Failed\" ) \n" +
				"result.Incremented = t1.Value \n" +
				"result.AnotherInc = Increment.execute( { \"increment\" : -2 } ).Value \n" +
				"",
				new HashMap<String, String>(), Collections.<String, Argument>emptyMap(), null, null ) );
		Set<String> set = dumpToSet( processor.getColumnNames() );
		assertEquals( 2, set.size() );
		assertTrue( set.contains( "incremented" ) );
		assertTrue( set.contains( "anotherinc" ) );
		checkDouble2( processor.getColumnValue( "incremented" ), new double[] {98f, 100f, 95f} );
		checkDouble2( processor.getColumnValue( "anotherinc" ), new double[] {97f, 99f, 100f} );
	}

	/**
	 * Counts the cells of a procedure's output column: len(tc.Value) on a column of three cells
	 * must give a LONG result column holding the single value 3.
	 */
	@Test
	public void testIterators() throws Exception {
		final long time = System.currentTimeMillis();
		final ProcedureResult mockProcedureResult;
		final Column mockColumn;
		final Collection<Column> resultColumns;
		final ColumnHistory mockColumnTimeSeries;


		mockProcedureResult = context.mock( ProcedureResult.class );
		mockColumn = context.mock( Column.class );
		resultColumns = new ArrayList<Column>( 1 );
		mockColumnTimeSeries = context.mock( ColumnHistory.class );
		resultColumns.add( mockColumn );
		context.checking( new EnhancedExpectations() {{
			exactly( 1 ).of( mockAgent )
				.executeProcedure( with( equal( "Darthe" ) ),
						with( equal( "localhost" ) ),
						with( equal( "demo" ) ),
						with( equal( "increment" ) ),
						with( any( Arguments.class ) ),
						with( any( Long.class ) ), with( aNull( Boolean.class ) ), with( any( Failure.class ) ),
						with( any( RateReExecution.class ) ) );
			will( returnValue( mockProcedureResult ) );
			allowing( mockDataService ).findColumnDataType( with( any( Identifier.class ) ) );
			will( returnValue( DataType.DOUBLE ) );
			allowing( mockProcedureResult ).hasFailedLoudly();
			will( returnValue( false ) );
			allowing( mockProcedureResult ).hasFailed();
			will( returnValue( false ) );
			oneOf( mockProcedureResult ).getOutputColumns();
			will( returnValue( resultColumns ) );
			// Alongside the execution, one history lookup and one getLastColumn are allowed, each
			// returning the same three-cell mock column.
			oneOf( mockColumnTimeSeries ).getLastColumn();
			will( returnValue( mockColumn ) );
			allowing( mockColumn ).getDataType();
			// The output column reports LONG, and every one of its cells reports not null.
			will( returnValue( DataType.LONG ) );
			allowing( mockColumn ).size();
			will( returnValue( 3 ) );
			allowing( mockColumn ).isNull( with( any( Integer.class ) ) );
			will( returnValue( Boolean.valueOf( "false" ) ) );
			exactly( 2 ).of( mockColumn ).getName();
			will( returnValue( "count" ) );
			oneOf( mockColumn ).getTimeStamp();
			will( returnValue( time ) );
			oneOf( mockColumn ).getTimeStamp();
			will( returnValue( time ) );
			oneOf( mockDataService ).getColumnHistory( with( any( Identifier.class ) ), with( any( Arguments.class ) ) );
			will( returnValue( mockColumnTimeSeries ) );
		}} );

		assertNull( processor.execute( "t1 = getTable( \"localhost\", \"Demo\", \"Increment\" ) \n" +
				"tc = execute( t1 ) \n" +
				"result.Count = len(tc.Value)\n",
				new HashMap<String, String>(), Collections.<String, Argument>emptyMap(), null, null ) );
		checkLong( processor.getColumnValue( "count" ), new long[] {3} );
	}

	/**
	 * Checks that getProperty and the __properties__ map return the property values passed to
	 * execute, and that a missing property comes back as text.
	 */
	@Test
	public void testProperties() throws Exception {
		// Types every column STRING for this test only; setUp installs its own locator again
		// before the next test.
		AbstractIdentifier.setColumnDataTypeLocator( new ColumnDataTypeLocator() {
			public DataType findColumnDataType( Identifier id ) {
				return DataType.STRING;
			}
		} );
		context.checking( new EnhancedExpectations() {{
			allowing( mockDataService ).findColumnDataType( with( any( Identifier.class ) ) );
			will( returnValue( DataType.STRING ) );
		}} );

		Map<String,String> props = new HashMap<String, String>();
		props.put( "Property1", "Value1" );
		props.put( "MyProperty", "Value2" );
		// Values, values and VALUES all name one column, so the four appends go to a single column
		// in order. A missing property is appended as the string "null", not as a null cell.
		assertNull( processor.execute( "result.Values.append( getProperty(\"Property1\") ) \n" +
				"result.values.append( getProperty(\"unknown\") ) \n" +
				"result.VALUES.append( getProperty(\"MyProperty\") ) \n" +
				"result.values.append( __properties__[\"Property1\"] ) \n" +
				"", props, Collections.<String, Argument>emptyMap(), null, null ) );
		Iterator<String> it = processor.getColumnNames();
		assertTrue( it.hasNext() );
		assertEquals( "values", it.next() );
		assertFalse( it.hasNext() );
		// Lookup by "VALUES" finds the column listed as "values", so getColumnValue ignores letter
		// case as well.
		check( processor.getColumnValue( "VALUES" ), new String[] {"Value1", "null", "Value2", "Value1"} );
	}

	/**
	 * Calls getProperty from inside a function the script defines, and appends through both
	 * result.V1.append and result.append("V1", ...) into one column.
	 */
	@Test
	public void testPropertyFunctions() throws Exception {
		AbstractIdentifier.setColumnDataTypeLocator( new ColumnDataTypeLocator() {
			public DataType findColumnDataType( Identifier id ) {
				return DataType.STRING;
			}
		} );
		context.checking( new EnhancedExpectations() {{
			allowing( mockDataService ).findColumnDataType( with( any( Identifier.class ) ) );
			will( returnValue( DataType.STRING ) );
		}} );

		Map<String, String> props = new HashMap<String, String>();
		props.put( "Property1", "Value1" );
		props.put( "MyProperty", "Value2" );
		// myFunction("Value1") looks up a property named Value1, which does not exist, so the
		// third cell is "hellonull".
		assertNull( processor.execute( "def myFunction( name ): \n" +
				"  return \"hello\"+getProperty(name) \n" +
				" \n" +
				"result.V1.append( myFunction(\"Property1\") ) \n" +
				"result.V1.append( myFunction(\"MyProperty\") ) \n" +
				"result.append( \"V1\", myFunction(\"Value1\") ) \n" +
				"", props, Collections.<String, Argument>emptyMap(), null, null ) );
		check( processor.getColumnValue( "V1" ), new String[] {"helloValue1", "helloValue2", "hellonull"} );
	}

	/**
	 * Builds two result columns through different spellings of result and different append forms.
	 * A list of strings gives a STRING column, while integers and numeric strings appended to Age
	 * all end up as doubles.
	 */
	@Test
	public void testResults() throws Exception {
		context.checking( new EnhancedExpectations() {{
			allowing( mockDataService ).findColumnDataType( with( any( Identifier.class ) ) );
			will( returnValue( DataType.DOUBLE ) );
		}} );

		// result, Result and RESULT, and Age and aGE, name the same column, so the five appends
		// give 32, 46, 24, 147 and 3 in script order.
		assertNull( processor.execute( "result.Name = [ \"Fred\", \"Bob\", \"Matt\", \"Gerry\", \"Rupert\" ] \n" +
				"result.append( \"Age\", 32 ) \n" +
				"Result.Age.append( 46 ) \n" +
				"result.append( \"Age\", \"24\" ) \n" +
				"append( Result.Age, 147 ) \n" +
				"RESULT.aGE.append( \"3\" ) \n",
				new HashMap<String, String>(), new HashMap<String, Argument>(), null, null ) );
		Set<String> set = dumpToSet( processor.getColumnNames() );
		assertEquals( 2, set.size() );
		assertTrue( set.contains( "age" ) );
		assertTrue( set.contains( "name" ) );
		check( processor.getColumnValue( "name" ), new String[] {"Fred", "Bob", "Matt", "Gerry", "Rupert"} );
		checkDouble2( processor.getColumnValue( "age" ), new double[] {32, 46, 24, 147, 3} );
	}

	/**
	 * The error comes back as the return value of execute: code 100 and a text array holding the
	 * template unchanged, followed by each extra argument as a string, so 1234 becomes "1234".
	 */
	@Test
	public void testSetError() throws Exception {
		Map<String, String> props = new HashMap<String, String>();
		props.put( "ThrowError", "true" );
		ErrorInformation msg = processor.execute( "if (getProperty(\"ThrowError\")==\"true\"): \n" +
				"  setError( 100, \"Invalid {1} in {2}\", 1234, getProperty(\"ThrowError\") ) \n" +
				"", props, Collections.<String, Argument>emptyMap(), null, null );
		assertNotNull( msg );
		assertEquals( 100, msg.getErrorCode() );
		assertEquals( 3, msg.getErrorText().length );
		assertEquals( "Invalid {1} in {2}", msg.getErrorText()[0] );
		assertEquals( "1234", msg.getErrorText()[1] );
		assertEquals( "true", msg.getErrorText()[2] );
		// The same props map is changed and reused, so the second run takes the false branch and
		// returns null.
		props.put( "ThrowError", "false" );
		assertNull( processor.execute( "if (getProperty(\"ThrowError\")==\"true\"): \n" +
				"  setError( 100, \"Invalid {1} in {2}\", 1234, getProperty(\"ThrowError\") ) \n" +
				"", props, Collections.<String, Argument>emptyMap(), null, null ) );
	}

	/**
	 * Compares a column of strings with string constants and combines the two boolean columns cell
	 * by cell with andcolumns. Only index 7, with "Auto" and "Stopped", satisfies both sides.
	 */
	@Test
	public void testAndColumns() {
		Connection mockConnection = mock( Connection.class );
		Command mockCommand = mock( Command.class );
		final ColumnHistory ctsStartType = mock( ColumnHistory.class, "StartType" );
		final ColumnHistory ctsCurrentState = mock( ColumnHistory.class, "CurrentState" );
		// Services.StartType and Services.CurrentState must resolve to these identifiers, built
		// from the processor's own host and package, and must be fetched with
		// Arguments.EMPTY_ARGUMENTS. No other history lookup has a matching expectation.
		final Identifier idStartType = new MutableIdentifier( "Darthe", "Pkg", "Services", "StartType" );
		final Identifier idCurrentState = new MutableIdentifier( "Darthe", "Pkg", "Services", "CurrentState" );
		String expression = "Result.ss = andcolumns(Services.StartType == \"Auto\", Services.CurrentState != \"Running\");\n";
		// A mock locator that types every column STRING, so both comparisons are made against
		// text.
		final ColumnDataTypeLocator mockDataTypeLocator = mock( ColumnDataTypeLocator.class, "locator" );

		AbstractIdentifier.setColumnDataTypeLocator( mockDataTypeLocator );
		try {
			context.checking(new EnhancedExpectations() {{
				allowing(mockDataTypeLocator).findColumnDataType(with(any(Identifier.class)));
				will( returnValue( DataType.STRING ) );

				allowing( mockDataService ).getColumnHistory( with( equal( idStartType ) ), with( equal( Arguments.EMPTY_ARGUMENTS ) ) );
				will( returnValue( ctsStartType ) );
				allowing( mockDataService ).getColumnHistory( with( equal( idCurrentState ) ), with( equal( Arguments.EMPTY_ARGUMENTS ) ) );
				will( returnValue( ctsCurrentState ) );

				// Each history serves its last column once, so each column may be read only once
				// during the run.
				oneOf( ctsStartType ).getLastColumn();
				will( returnValue( getStartTypeColumn() ) );
				oneOf( ctsCurrentState ).getLastColumn();
				will( returnValue( getCurrentStateColumn() ) );
			}} );
			// Passes mock Connection and Command objects where the other tests pass null.
			ErrorInformation errorInfo = processor.execute( expression, Collections.<String, String>emptyMap(), Collections.<String, Argument>emptyMap(), mockConnection, mockCommand);
            assertNull("Execution failed: "+errorInfo, errorInfo);
			Column ssColumn = processor.getColumnValue("ss");
            assertNotNull("Result column was null", ssColumn);
            assertEquals("Invalid column size", AND_RESULTS.length, ssColumn.size());
            // Trace: index 0 is "Auto" and "Running", giving true and false, so false; index 7 is
            // "Auto" and "Stopped", giving true and true, so true.
            for (int i = 0; i < ssColumn.size(); i++) {
                assertEquals("Invalid and[" + i + "] result", AND_RESULTS[i], ssColumn.getBooleanValue(i));
            }
		} catch (Exception e) {
			fail(e.toString());
		}
	}

	/**
	 * Same setup as testAndColumns with orcolumns. A cell is false only where the type is not
	 * "Auto" and the state is "Running", as at indexes 2, 3 and 9.
	 */
	@Test
	public void testOrColumns() {
        Connection mockConnection = mock(Connection.class);
        Command mockCommand = mock(Command.class);
		final ColumnHistory ctsStartType = mock( ColumnHistory.class, "StartType" );
		final ColumnHistory ctsCurrentState = mock( ColumnHistory.class, "CurrentState" );
		final Identifier idStartType = new MutableIdentifier( "Darthe", "Pkg", "Services", "StartType" );
		final Identifier idCurrentState = new MutableIdentifier( "Darthe", "Pkg", "Services", "CurrentState" );
        String expression = "Result.ss = orcolumns(Services.StartType == \"Auto\", Services.CurrentState != \"Running\");\n";
        final ColumnDataTypeLocator mockDataTypeLocator = mock( ColumnDataTypeLocator.class, "locator" );

        AbstractIdentifier.setColumnDataTypeLocator( mockDataTypeLocator );
        try {
            context.checking(new EnhancedExpectations() {{
                allowing(mockDataTypeLocator).findColumnDataType(with(any(Identifier.class)));
				will( returnValue( DataType.STRING ) );

				allowing( mockDataService ).getColumnHistory( with( equal( idStartType ) ), with( equal( Arguments.EMPTY_ARGUMENTS ) ) );
				will( returnValue( ctsStartType ) );
				allowing( mockDataService ).getColumnHistory( with( equal( idCurrentState ) ), with( equal( Arguments.EMPTY_ARGUMENTS ) ) );
				will( returnValue( ctsCurrentState ) );

				oneOf( ctsStartType ).getLastColumn();
				will( returnValue( getStartTypeColumn() ) );
				oneOf( ctsCurrentState ).getLastColumn();
				will( returnValue( getCurrentStateColumn() ) );
            }} );
            ErrorInformation errorInfo = processor.execute(expression, Collections.<String, String>emptyMap(), Collections.<String, Argument>emptyMap(), mockConnection, mockCommand);
            assertNull("Execution failed: "+errorInfo, errorInfo);
            Column ssColumn = processor.getColumnValue( "ss" );
            assertNotNull("Result column was null", ssColumn);
            assertEquals("Invalid column size", OR_RESULTS.length, ssColumn.size());
            for (int i = 0; i < ssColumn.size(); i++) {
                assertEquals("Invalid and[" + i + "] result", OR_RESULTS[i], ssColumn.getBooleanValue(i));
            }
		}catch ( Exception e ) {
			fail( e.toString() );
		}
	}

	/**
	 * Ten start types, index-aligned with getCurrentStateColumn, so cell i of each describes the
	 * same row.
	 */
	private static Column getStartTypeColumn() {
		String[] startTypes = new String[] { "Auto", "Disabled", "Manual", "Manual", "Manual", "Auto", "Auto", "Auto", "Auto", "Manual" };
		return new StringColumnImpl( "StartType", System.currentTimeMillis(), startTypes );
	}

	/**
	 * Ten states aligned by index with the start types.
	 */
	private static Column getCurrentStateColumn() {
		String[] currentStates = new String[] { "Running", "Stopped", "Running", "Running", "Stopped", "Running", "Running", "Stopped", "Running", "Running"	};
        return new StringColumnImpl( "CurrentState", System.currentTimeMillis(), currentStates );
	}

	/**
	 * Expected values worked out from the two columns: the AND is true only at index 7. The OR is
	 * true wherever the type is "Auto" or the state is not "Running", which gives index 1
	 * ("Disabled", "Stopped") true and index 2 ("Manual", "Running") false.
	 */
	private static boolean[] AND_RESULTS = new boolean[] { false, false, false, false, false, false, false, true, false, false };
	private static boolean[] OR_RESULTS = new boolean[] { true, true, false, false, true, true, true, true, true, false };

}
