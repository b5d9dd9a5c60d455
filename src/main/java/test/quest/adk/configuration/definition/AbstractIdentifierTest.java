/*
 * Tests AbstractIdentifier through TestIdentifier, a minimal concrete subclass, covering how it
 * parses and formats the four-part text form, its wildcards, containment, equality and ordering. A
 * fresh four-part identifier parsed from "me:pack$table.col" is rebuilt before each test and
 * serves as the reference value. The data-service tests install a jMock DataService through
 * ExpressionFactory.getInstance() before they query the identifier. The identifier is then
 * expected to return that service, and to forward column-history lookups to it with the identifier
 * and its arguments.
 */
package test.quest.adk.configuration.definition;

import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.column.AbstractIdentifier;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.util.collection.CollectionUtils;

import org.jmock.Expectations;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class AbstractIdentifierTest extends MockBaseClass {

	private AbstractIdentifier identifier ;
	
	@Before
	public final void before() {
		makeTestThreadSafe();
		// In the text form, ':' ends the monitored entity name, '$' separates package from table,
		// and '.' precedes the column, as testAbstractIdentifierString confirms.
		identifier = new TestIdentifier("me:pack$table.col");
	}
	
	@Test
	public final void testHashCode() {
		// Only requires a non-zero hash for this identifier, not any particular value.
		assertTrue("hashCode failed", identifier.hashCode() != 0) ;
	}

	@Test
	public final void testAbstractIdentifier() {
		AbstractIdentifier another = new TestIdentifier() ;
		assertNotNull("no-arg constructor failed", another) ;
	}

	@Test
	public final void testAbstractIdentifierString() {
		assertNotNull("constructor failed", identifier) ;
		assertEquals("constructor failed to set monitored entity name", 
			"me", identifier.getMonitoredEntityName()) ;
		assertEquals("constructor failed to set package name", 
			"pack", identifier.getPackageName()) ;
		assertEquals("constructor failed to set table name", 
			"table", identifier.getTableName()) ;
		assertEquals("constructor failed to set column name", 
			"col", identifier.getColumnName()) ;
	}

	@Test
	public final void testAbstractIdentifierIdentifier() {
		AbstractIdentifier another = new TestIdentifier(identifier) ;
		assertNotNull("constructor failed", another) ;
		assertEquals("constructor failed to set monitored entity name", 
			identifier.getMonitoredEntityName(), another.getMonitoredEntityName()) ;
		assertEquals("constructor failed to set package name", 
			identifier.getPackageName(), another.getPackageName()) ;
		assertEquals("constructor failed to set table name", 
			identifier.getTableName(), another.getTableName()) ;
		assertEquals("constructor failed to set column name", 
			identifier.getColumnName(), another.getColumnName()) ;
	}

	@Test
	public final void testAbstractIdentifierStringStringString() {
		// The three-part constructor passes a null column, and the assertion below shows it reads
		// back as the wildcard "*".
		AbstractIdentifier another = new TestIdentifier("me2", "pack2", "table2") ;
		assertNotNull("constructor failed", another) ;
		assertEquals("constructor failed to set monitored entity name", 
			"me2", another.getMonitoredEntityName()) ;
		assertEquals("constructor failed to set package name", 
			"pack2", another.getPackageName()) ;
		assertEquals("constructor failed to set table name", 
			"table2", another.getTableName()) ;
		assertEquals("constructor failed to set column name", 
			"*", another.getColumnName()) ;
	}

	@Test
	public final void testAbstractIdentifierStringStringStringString() {
		AbstractIdentifier another = new TestIdentifier("me2", "pack2", "table2", "col2") ;
		assertNotNull("constructor failed", another) ;
		assertEquals("constructor failed to set monitored entity name", 
			"me2", another.getMonitoredEntityName()) ;
		assertEquals("constructor failed to set package name", 
			"pack2", another.getPackageName()) ;
		assertEquals("constructor failed to set table name", 
			"table2", another.getTableName()) ;
		assertEquals("constructor failed to set column name", 
			"col2", another.getColumnName()) ;
	}

	@Test
	public final void testGetDataService() {
		// we want to set this as the default impl
		//	of this interface for the duration of
		//	this set of tests
		DataService mockDataService = mock(DataService.class);
		// The service must be installed on the factory before getDataService is called, because
		// the identifier is expected to return that very instance.
		ExpressionFactory.getInstance().setDataService(mockDataService);

		assertNotNull("getDataService failed", identifier.getDataService()) ;
		assertSame("getDataService failed", identifier.getDataService(), mockDataService) ;
	}

	@Test
	public final void testGetColumnTimeSeries() {
		DataService mockDataService = mock(DataService.class);
		ColumnHistory mockColumnTimeSeries1 = mock(ColumnHistory.class, "ColumnTimeSeries1");
		ColumnHistory mockColumnTimeSeries2 = mock(ColumnHistory.class, "ColumnTimeSeries2");
		ColumnHistory mockColumnTimeSeries3 = mock(ColumnHistory.class, "ColumnTimeSeries3");

		Arguments arguments1 = Arguments.createArguments(CollectionUtils.createMap("a", "b"));
		Arguments arguments2 = Arguments.createArguments(CollectionUtils.createMap("e", "eee", "x", "xxx"));

		// we want to set this as the default impl for the duration of this method
		ExpressionFactory.getInstance().setDataService(mockDataService);

		// Each oneOf expectation must be met exactly once, so each lookup below must reach the
		// data service once with exactly these arguments.
		checking(new Expectations() {
			{
				//  Trying to validate that the AbstractIdentifier's getColumnHistory
				//	method was in fact returning the ColumnHistory object returned from
				//	DataService.getColumnHistory ...
				oneOf (mockDataService).getColumnHistory(identifier, Arguments.EMPTY_ARGUMENTS);
					will(returnValue(mockColumnTimeSeries1));
				oneOf (mockDataService).getColumnHistory(identifier, arguments1);
					will(returnValue(mockColumnTimeSeries2));
				oneOf (mockDataService).getColumnHistory(identifier, arguments2);
					will(returnValue(mockColumnTimeSeries3));
			}
		});

		// The cast selects the Arguments overload. A null argument must reach the data service as
		// Arguments.EMPTY_ARGUMENTS, because that is the only expectation that returns
		// mockColumnTimeSeries1.
		ColumnHistory columnTimeSeriesFound1 = identifier.getColumnHistory((Arguments)null);
		assertNotNull("getColumnTimeSeries failed", columnTimeSeriesFound1) ;
		assertSame("wrong ColumnHistory returned", mockColumnTimeSeries1, columnTimeSeriesFound1) ;

		ColumnHistory columnTimeSeriesFound2 = identifier.getColumnHistory(arguments1);
		assertNotNull("getColumnTimeSeries failed", columnTimeSeriesFound2) ;
		assertSame("wrong ColumnHistory returned", mockColumnTimeSeries2, columnTimeSeriesFound2) ;

		ColumnHistory columnTimeSeriesFound3 = identifier.getColumnHistory(arguments2);
		assertNotNull("getColumnTimeSeries failed", columnTimeSeriesFound3) ;
		assertSame("wrong ColumnHistory returned", mockColumnTimeSeries3, columnTimeSeriesFound3) ;
	}

	@Test
	public final void testIsValidColumnName() {
		// Only the plain "table.col" form is valid here; a doubled colon, stray leading or
		// trailing dots, and a string of separators alone are all rejected.
		assertTrue("isValidColumnIdentifier() failed", AbstractIdentifier.isValidColumnIdentifier("table.col")) ;
		assertFalse("isValidColumnIdentifier() failed", AbstractIdentifier.isValidColumnIdentifier("x::col")) ;
		assertFalse("isValidColumnIdentifier() failed", AbstractIdentifier.isValidColumnIdentifier("col..")) ;
		assertFalse("isValidColumnIdentifier() failed", AbstractIdentifier.isValidColumnIdentifier(".col.")) ;
		assertFalse("isValidColumnIdentifier() failed", AbstractIdentifier.isValidColumnIdentifier("$:.")) ;
	}

	@Test
	public final void testGetColumnName() {
		assertNotNull("getColumnName failed", identifier.getColumnName()) ;
		assertEquals("getColumnName failed", "col", identifier.getColumnName()) ;
	}

	@Test
	public final void testGetTableName() {
		assertNotNull("getTableName failed", identifier.getTableName()) ;
		assertEquals("getTableName failed", "table", identifier.getTableName()) ;
	}

	@Test
	public final void testGetMonitoredEntityName() {
		assertNotNull("getMonitoredEntityName failed", identifier.getMonitoredEntityName()) ;
		assertEquals("getMonitoredEntityName failed", "me", identifier.getMonitoredEntityName()) ;
	}

	@Test
	public final void testGetPackageName() {
		assertNotNull("getPackageName failed", identifier.getPackageName()) ;
		assertEquals("getPackageName failed", "pack", identifier.getPackageName()) ;
	}

	@Test
	public final void testGetTableDefinitionPath() {
		DefinitionPath tableDefinitionPath = identifier.getTableDefinitionPath() ;
		assertNotNull("getTableDefinitionPath failed", tableDefinitionPath) ;
		// The path is built from package and table alone; the entity name and column play no part
		// in it.
		DefinitionPath expec = new DefinitionPath("/AGENT/PACKAGE=pack/PROCEDURE=table") ;
		assertEquals("getTableDefinitionPath failed", expec, tableDefinitionPath) ;
	}

	@Test
	public final void testIsStatusTable() {
		assertFalse("isStatusTable failed", identifier.isStatusTable()) ;
		// A table named "_status" marks a status table, whatever the other parts are.
		AbstractIdentifier another = new TestIdentifier("me2", "pack2", "_status", "col2") ;
		assertTrue("isStatusTable failed", another.isStatusTable()) ;
	}

	@Test
	public final void testAsStringStringStringStringString() {
		// asString is the inverse of the parsing constructor: the three-part form yields
		// "me:pack$table", with no column suffix.
		assertEquals("asString failed", "me:pack$table", AbstractIdentifier.asString("me", "pack", "table")) ;
	}

	@Test
	public final void testAsStringStringStringString() {
		assertEquals("asString failed", "me:pack$table.col", AbstractIdentifier.asString("me", "pack", "table", "col")) ;
	}

	@Test
	public final void testIsTable() {
		// A four-part identifier with a named column is not a table; the three-part form, whose
		// column defaults to "*", is one.
		assertFalse("isTable failed", identifier.isTable()) ;
		AbstractIdentifier another = new TestIdentifier("me2", "pack2", "table2") ;
		assertTrue("isTable failed", another.isTable()) ;
	}

	@Test
	public final void testIsColumnWild() {
		assertFalse("isColumnWild failed", identifier.isColumnWild()) ;
		AbstractIdentifier another = new TestIdentifier("me2", "pack2", "table2", "*") ;
		assertTrue("isColumnWild failed", another.isColumnWild()) ;
	}

	@Test
	public final void testIsMonitoredEntityWild() {
		assertFalse("isMonitoredEntityWild failed", identifier.isMonitoredEntityWild()) ;
		AbstractIdentifier another = new TestIdentifier("*", "pack2", "table2", "col2") ;
		assertTrue("isMonitoredEntityWild failed", another.isMonitoredEntityWild()) ;
	}

	@Test
	public final void testIsPackageWild() {
		assertFalse("isPackageWild failed", identifier.isPackageWild()) ;
		AbstractIdentifier another = new TestIdentifier("me2", "*", "table2", "col2") ;
		assertTrue("isPackageWild failed", another.isPackageWild()) ;
	}

	@Test
	public final void testIsTableWild() {
		assertFalse("isTableWild failed", identifier.isTableWild()) ;
		AbstractIdentifier another = new TestIdentifier("me2", "pack2", "*", "col2") ;
		assertTrue("isTableWild failed", another.isTableWild()) ;
	}

	@Test
	public final void testIsWild() {
		assertFalse("isWild failed", identifier.isWild()) ;
		AbstractIdentifier another = new TestIdentifier("me2", "pack2", "table2", "*") ;
		assertTrue("isWild failed", another.isWild()) ;
		another = new TestIdentifier("*", "pack2", "table2", "col2") ;
		assertTrue("isWild failed", another.isWild()) ;
		another = new TestIdentifier("me2", "*", "table2", "col2") ;
		assertTrue("isWild failed", another.isWild()) ;
		another = new TestIdentifier("me2", "pack2", "*", "col2") ;
		assertTrue("isWild failed", another.isWild()) ;
		// isWild holds when any one of the four parts is "*", and also when several or all of them
		// are.
		another = new TestIdentifier("me2", "*", "*", "col2") ;
		assertTrue("isWild failed", another.isWild()) ;
		another = new TestIdentifier("*", "*", "*", "col2") ;
		assertTrue("isWild failed", another.isWild()) ;
		another = new TestIdentifier("*", "*", "*", "*") ;
		assertTrue("isWild failed", another.isWild()) ;
	}

	@Test
	public final void testContains() {
		// The three-part form has a wildcard column, so it contains every column of the same
		// entity, package and table.
		AbstractIdentifier another = new TestIdentifier("me", "pack", "table") ;
		assertTrue("contains failed", another.contains(identifier)) ;
		// A different entity name breaks containment even though the column is a wildcard.
		another = new TestIdentifier("me2", "pack", "table") ;
		assertFalse("contains failed", another.contains(identifier)) ;
		another = new TestIdentifier("me", "pack", "table", "col") ;
		assertTrue("contains failed", another.contains(identifier)) ;
		// With a named column, containment requires the same column; "col2" does not contain
		// "col".
		another = new TestIdentifier("me", "pack", "table", "col2") ;
		assertFalse("contains failed", another.contains(identifier)) ;
	}

	@Test
	public final void testEqualsString() {
		// equals also accepts a String and compares it with the identifier's text form.
		assertFalse("equals failed", identifier.equals("me:pack$table.col2")) ;
		assertTrue("equals failed", identifier.equals("me:pack$table.col")) ;
	}

	@Test
	public final void testEqualsObject() {
		assertTrue("equals failed", identifier.equals(identifier)) ;
		assertTrue("equals failed", identifier.equals(new TestIdentifier("me:pack$table.col"))) ;
		assertFalse("equals failed", identifier.equals(new TestIdentifier("me:pack$table.col2"))) ;
	}

	@Test
	public final void testCompareTo() {
		assertEquals("compareTo failed", 0, identifier.compareTo(identifier)) ;
		// The entity name "me" sorts after "aa", giving a positive result. With equal entity
		// names, "pack" sorts before "pack2", giving a negative one.
		assertTrue("compareTo failed", identifier.compareTo(new TestIdentifier("aa:pack$table.col")) > 0) ;
		assertTrue("compareTo failed", identifier.compareTo(new TestIdentifier("me:pack2$table.col")) < 0) ;
	}
	
	/**
	 * Forwards every constructor to AbstractIdentifier, so the tests exercise only the base
	 * class's parsing and accessors.
	 */
	class TestIdentifier extends AbstractIdentifier {
		public TestIdentifier() {
			super() ;
		}

		public TestIdentifier(String text) {
			super(text) ;
		}

		public TestIdentifier(Identifier identifier) {
			super(identifier) ;
		}

		public TestIdentifier(String meName, String packageName, String tableName) {
			// Passing a null column here is what yields the "*" column and the isTable result the
			// tests check.
			super(meName, packageName, tableName, null) ;
		}

		public TestIdentifier(String meName, String packageName, String tableName, String columnName) {
			super(meName, packageName, tableName, columnName) ;
		}

		@Override
		public Identifier getTableIdentifier() {
			// The table-level identifier keeps entity, package and table and drops the column,
			// which the three-part constructor then turns into "*".
			return new TestIdentifier(getMonitoredEntityName(), getPackageName(), getTableName()) ;
		}

		@Override
		public FixedIdentifier toFixedIdentifier() {
			// Wraps this identifier in a FixedIdentifier through the constructor that takes an
			// identifier.
			return new FixedIdentifier(this) ;
		}
	}
}
