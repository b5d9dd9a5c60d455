/*
 * Tests for ProcedureHistory. Each test hands it a ProcedureResult through its test accessor, then
 * checks the per-column ColumnHistory objects it builds, how clearing removes them, and how
 * expired column data leaves memory and comes back. Most tests use jMock mocks. In those, oneOf
 * marks a call expected exactly once and allowing permits any number of calls, so the expectation
 * blocks record which calls ProcedureHistory makes on a result and its columns.
 * testClearMemoryData uses real ProcedureResult and column objects instead, because it needs real
 * data that can be cleared and read back. Every test starts by building a ProcedureHistory from
 * the same five constructor arguments, except testClearData, which reuses the instance left in the
 * shared field by another test.
 */
package test.quest.adk.runtime.procedure;

import com.raldaro.adk.configuration.component.ColumnDataType;
import com.raldaro.adk.configuration.component.ColumnExpression;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.column.LongColumnImpl;
import com.raldaro.adk.data.column.StringColumnImpl;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.ProcedureHistory;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.QueryOwner;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.io.DataOutputter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jmock.Expectations;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Extends MockBaseClass, which supplies the mock and checking calls used by every mock-based test
 * here.
 */
public class ProcedureOutcomeTest extends MockBaseClass {

   
	/**
	 * Kept as a field rather than a local so that testClearData can see the history built when it
	 * calls testGetColumnTimeSeriesIdentifier directly.
	 */
	private ProcedureHistory procedureHistory;
	
	/**
	 * Checks only that construction with empty arguments succeeds.
	 */
	@Test
    public final void testProcedureOutcome() {
		procedureHistory = new ProcedureHistory("me", "pack", "proc", "key", Arguments.EMPTY_ARGUMENTS);
		assertNotNull(procedureHistory);
	}
	
    /**
     * Sets two results in turn and looks up the same column by Identifier after each one. After
     * the second result, minimum and maximum timestamps are both 4000, so the first result's 2000
     * entry no longer counts in that history.
     */
    @Test
    public final void testGetColumnTimeSeriesIdentifier() throws IOException {
    	procedureHistory = new ProcedureHistory("me", "pack", "proc", "key", Arguments.EMPTY_ARGUMENTS);
    	
    	// The fourth part is the column name, so this identifier selects col1 of the me/pack/proc
    	// procedure.
    	Identifier id = new FixedIdentifier("me", "pack", "proc", "col1");
    	
    	// Each mock is given a name so that expectation failures say which result or column was
    	// involved.
    	final ProcedureResult procedureResult1 = mock(ProcedureResult.class, "procedureResult1");
		final Column col1 = mock(Column.class, "col1");
		final Column col2 = mock(Column.class, "col2");
		final ProcedureResult procedureResult2 = mock(ProcedureResult.class, "procedureResult2");
		final Column col3 = mock(Column.class, "col3");
		final Column col4 = mock(Column.class, "col4");
		
		// Output columns of the first result, in the order getOutputColumns hands them back.
		final List<Column> colList = new ArrayList<Column>();
		colList.add(col1);
		colList.add(col2);
		
		final List<Column> colList2 = new ArrayList<Column>();
		colList2.add(col3);
		colList2.add(col4);
		
		// EnhancedExpectations is used here because it provides retTrue, which the plain
		// Expectations block in the next test does not use.
		checking(new EnhancedExpectations() {{
			// Each result is asked for its column list once and then for each column by name, once
			// per name.
			oneOf (procedureResult1).getOutputColumns();
			will(returnValue(colList));
			
			oneOf (procedureResult1).getProcedureOutputColumn("col1");
			will(returnValue(col1));
			oneOf (procedureResult1).getProcedureOutputColumn("col2");
			will(returnValue(col2));
			// Each result is also asked once for its exit status and its refresh time, here set 77
			// ms in the future. It is then told once, through setProcedureOutcome, which history
			// now owns it.
			oneOf(procedureResult1).getExitStatus(); will(returnValue(ExitStatus.EXECUTION_SUCCESS));
			oneOf(procedureResult1).getTimeWhenRefreshAllowed(); will(returnValue(new Long(new Date().getTime()+77)));
			oneOf(procedureResult1).setProcedureOutcome(procedureHistory);
			
			allowing (procedureResult1).hasGeneratedOutputColumns(); retTrue();
			
			// col3 and col4 report the names col1 and col2 but timestamp 4000, so they act as the
			// second-round values of the same two columns.
			allowing(col1).getName(); will(returnValue("col1"));
			allowing(col1).getTimeStamp(); will(returnValue(2000L));
			allowing(col1).getDataType(); will(returnValue(DataType.STRING));
			// store may be called any number of times with any DataOutputter, so the test does not
			// depend on when or how often columns are written out.
			allowing(col1).store(with(any(DataOutputter.class)));
			allowing(col2).getName(); will(returnValue("col2"));
			allowing(col2).getTimeStamp(); will(returnValue(2000L));
			allowing(col2).getDataType(); will(returnValue(DataType.STRING));
			allowing(col2).store(with(any(DataOutputter.class)));
			allowing(col3).getName(); will(returnValue("col1"));
			allowing(col3).getTimeStamp(); will(returnValue(4000L));
			allowing(col3).getDataType(); will(returnValue(DataType.STRING));
			allowing(col3).store(with(any(DataOutputter.class)));
			allowing(col4).getName(); will(returnValue("col2"));
			allowing(col4).getTimeStamp(); will(returnValue(4000L));
			allowing(col4).getDataType(); will(returnValue(DataType.STRING));
			allowing(col4).store(with(any(DataOutputter.class)));
			
			oneOf (procedureResult2).getProcedureOutputColumn("col1");
			will(returnValue(col3));
			oneOf (procedureResult2).getProcedureOutputColumn("col2");
			will(returnValue(col4));
			oneOf (procedureResult2).getOutputColumns();
			will(returnValue(colList2));
			// Expected once, but only the test itself calls it, in the final assertion on the
			// returned result.
			oneOf (procedureResult2).getFinishTime();
			will(returnValue(4000L));
			oneOf(procedureResult2).getExitStatus(); will(returnValue(ExitStatus.EXECUTION_SUCCESS));
			oneOf(procedureResult2).getTimeWhenRefreshAllowed(); will(returnValue(new Long(new Date().getTime()+77)));
			oneOf(procedureResult2).setProcedureOutcome(procedureHistory);
			allowing (procedureResult2).hasGeneratedOutputColumns(); retTrue();
		}});
		
		
		// Setting the result makes the history read its columns. That read is what uses up the
		// oneOf expectations above.
		procedureHistory.getTestAccessor().setProcedureResult(procedureResult1);
		ColumnHistory columnHistory = procedureHistory.getColumnHistory(id);
		assertNotNull("getColumnTimeSeries failed", columnHistory);
		// With a single result stored, both bounds equal that result's column timestamp, 2000.
		assertEquals("Wrong time stamp; ", 2000L, columnHistory.getMaximumTimeStamp());
		assertEquals("Wrong time stamp; ", 2000L, columnHistory.getMinimumTimeStamp());
		// Looks up the stored column by its exact timestamp. Here the column is the col1 mock from
		// the first result.
		Column columnByTimestamp = columnHistory.getTestAccessor().getColumnByTimestamp(2000L);
		assertNotNull("getColumnByTimestamp failed", columnByTimestamp);
		assertEquals("Wrong column name; ", "col1", columnByTimestamp.getName());
		
		// The second result must be set only after the first-round assertions, because the
		// history's state is checked between the two.
		procedureHistory.getTestAccessor().setProcedureResult(procedureResult2);
		ColumnHistory columnTimeSeries2 = procedureHistory.getColumnHistory(id);
		assertNotNull("getColumnTimeSeries failed", columnTimeSeries2);
		assertEquals("Wrong time stamp; ", 4000L, columnTimeSeries2.getMaximumTimeStamp());
		assertEquals("Wrong time stamp; ", 4000L, columnTimeSeries2.getMinimumTimeStamp());
		// Found at 4000 and named col1, so this column came from col3 of the second result.
		Column columnByTimestamp2 = columnTimeSeries2.getTestAccessor().getColumnByTimestamp(4000L);
		assertNotNull("getColumnByTimestamp failed", columnByTimestamp2);
		assertEquals("Wrong column name; ", "col1", columnByTimestamp2.getName());
		
		// The accessor now returns the second result. The 4000 finish time tells it apart from the
		// first, whose finish time is never stubbed.
		ProcedureResult procedureResult = procedureHistory.getTestAccessor().getProcedureResult();
		assertNotNull("getProcedureResult failed", procedureResult);
		assertEquals("Wrong procedureResult; ", 4000L, procedureResult.getFinishTime());
	}
	
    /**
     * Same flow as the Identifier test, but columns are looked up by plain name. This version does
     * not allow hasGeneratedOutputColumns or getFinishTime on the results.
     */
    @Test
    public final void testGetColumnTimeSeriesString() throws IOException {
    	procedureHistory = new ProcedureHistory("me", "pack", "proc", "key", Arguments.EMPTY_ARGUMENTS);
    	
    	final ProcedureResult procedureResult1 = mock(ProcedureResult.class, "procedureResult1");
		final Column col1 = mock(Column.class, "col1");
		final Column col2 = mock(Column.class, "col2");
		final ProcedureResult procedureResult2 = mock(ProcedureResult.class, "procedureResult2");
		final Column col3 = mock(Column.class, "col3");
		final Column col4 = mock(Column.class, "col4");
		
		final List<Column> colList = new ArrayList<Column>();
		colList.add(col1);
		colList.add(col2);
		
		final List<Column> colList2 = new ArrayList<Column>();
		colList2.add(col3);
		colList2.add(col4);
		
		checking(new Expectations() {{
			oneOf (procedureResult1).getOutputColumns();
			will(returnValue(colList));
			
			oneOf (procedureResult1).getProcedureOutputColumn("col1");
			will(returnValue(col1));
			oneOf (procedureResult1).getProcedureOutputColumn("col2");
			will(returnValue(col2));
			oneOf(procedureResult1).getExitStatus(); will(returnValue(ExitStatus.EXECUTION_SUCCESS));
			oneOf(procedureResult1).getTimeWhenRefreshAllowed(); will(returnValue(new Long(new Date().getTime()+77)));
			oneOf(procedureResult1).setProcedureOutcome(procedureHistory);
			allowing(col1).getName(); will(returnValue("col1"));
			allowing(col1).getTimeStamp(); will(returnValue(2000L));
			allowing(col1).getDataType(); will(returnValue(DataType.STRING));
			allowing(col1).store(with(any(DataOutputter.class)));
			allowing(col2).getName(); will(returnValue("col2"));
			allowing(col2).getTimeStamp(); will(returnValue(2000L));
			allowing(col2).getDataType(); will(returnValue(DataType.STRING));
			allowing(col2).store(with(any(DataOutputter.class)));
			allowing(col3).getName(); will(returnValue("col1"));
			allowing(col3).getTimeStamp(); will(returnValue(4000L));
			allowing(col3).getDataType(); will(returnValue(DataType.STRING));
			allowing(col3).store(with(any(DataOutputter.class)));
			allowing(col4).getName(); will(returnValue("col2"));
			allowing(col4).getTimeStamp(); will(returnValue(4000L));
			allowing(col4).getDataType(); will(returnValue(DataType.STRING));
			allowing(col4).store(with(any(DataOutputter.class)));
			
			oneOf (procedureResult2).getProcedureOutputColumn("col1");
			will(returnValue(col3));
			oneOf (procedureResult2).getProcedureOutputColumn("col2");
			will(returnValue(col4));
			oneOf (procedureResult2).getOutputColumns();
			will(returnValue(colList2));
			oneOf(procedureResult2).getExitStatus(); will(returnValue(ExitStatus.EXECUTION_SUCCESS));
			oneOf(procedureResult2).getTimeWhenRefreshAllowed(); will(returnValue(new Long(new Date().getTime()+77)));
			oneOf(procedureResult2).setProcedureOutcome(procedureHistory);
		}});
		
		procedureHistory.getTestAccessor().setProcedureResult(procedureResult1);
		// Lookup by column name string instead of by Identifier.
		ColumnHistory columnHistory = procedureHistory.getColumnHistory("col1");
		assertNotNull("getColumnTimeSeries failed", columnHistory);
		assertEquals("Wrong time stamp; ", 2000L, columnHistory.getMaximumTimeStamp());
		assertEquals("Wrong time stamp; ", 2000L, columnHistory.getMinimumTimeStamp());
		Column columnByTimestamp = columnHistory.getTestAccessor().getColumnByTimestamp(2000L);
		assertNotNull("getColumnByTimestamp failed", columnByTimestamp);
		assertEquals("Wrong column name; ", "col1", columnByTimestamp.getName());
		
		// Once the second result is set, the same name gives timestamps of 4000 only.
		procedureHistory.getTestAccessor().setProcedureResult(procedureResult2);
		ColumnHistory columnTimeSeries2 = procedureHistory.getColumnHistory("col1");
		assertNotNull("getColumnTimeSeries failed", columnTimeSeries2);
		assertEquals("Wrong time stamp; ", 4000L, columnTimeSeries2.getMaximumTimeStamp());
		assertEquals("Wrong time stamp; ", 4000L, columnTimeSeries2.getMinimumTimeStamp());
		Column columnByTimestamp2 = columnTimeSeries2.getTestAccessor().getColumnByTimestamp(4000L);
		assertNotNull("getColumnByTimestamp failed", columnByTimestamp2);
		assertEquals("Wrong column name; ", "col1", columnByTimestamp2.getName());
	}

	/**
	 * The identifier is built from the first three constructor arguments. Neither "key" nor the
	 * arguments appear in it.
	 */
	@Test
    public final void testGetIdentifier() {
    	procedureHistory = new ProcedureHistory("me", "pack", "proc", "key", Arguments.EMPTY_ARGUMENTS);
    	Identifier identifier = procedureHistory.getIdentifier();
    	assertNotNull("getIdentifier failed", identifier);
    	assertEquals("Wrong identifier; ", new FixedIdentifier("me", "pack", "proc"), identifier);
	}

	/**
	 * Checks that clearData drops the current result while keeping the column histories, emptied.
	 */
	@Test
    public final void testClearData() throws IOException {
		// Runs another test first to fill the shared field with a history that already holds two
		// results. Its mock expectations also apply to this test.
		testGetColumnTimeSeriesIdentifier();
		
    	procedureHistory.clearData();
    	
    	// The accessor returns null once clearData has run.
    	ProcedureResult procedureResult = procedureHistory.getTestAccessor().getProcedureResult();
    	assertNull("clear failed; expected ProcedureResult to be null", procedureResult);
    	
    	// The col1 history still exists afterwards, but holds zero columns.
    	ColumnHistory columnHistory = procedureHistory.getColumnHistory("col1");
    	assertNotNull("clear failed; ColumnHistory should not be removed", columnHistory);
    	assertEquals("Clear failed to set ColumnHistory to zero size", 0, columnHistory.size());
	}
	
    /**
     * Builds four column histories with different history period and size settings, then checks
     * which ones clearNonHistoricData removes.
     */
    @Test
    public final void testClearNonHistoricData() throws IOException {
    	procedureHistory = new ProcedureHistory("me", "pack", "proc", "key", Arguments.EMPTY_ARGUMENTS);
    	
    	// A single result supplies all four columns. Each is looked up once by name and stamped
    	// 2000.
    	final ProcedureResult procedureResult1 = mock(ProcedureResult.class, "procedureResult1");
		final Column colDelete1 = mock(Column.class, "delete1");
		final Column colDontDelete1 = mock(Column.class, "dontdelete1");
		final Column colDontDelete2 = mock(Column.class, "dontdelete2");
		final Column colDontDelete3 = mock(Column.class, "dontdelete3");
		
		final List<Column> colList = new ArrayList<Column>();
		colList.add(colDelete1);
		colList.add(colDontDelete1);
		colList.add(colDontDelete2);
		colList.add(colDontDelete3);
		
		checking(new Expectations() {{
			// getColumn() commands, for creating ColumnHistory
			oneOf (procedureResult1).getOutputColumns(); will(returnValue(colList));
			
			allowing(colDelete1).getName(); will(returnValue("delete1"));
			oneOf (procedureResult1).getProcedureOutputColumn("delete1");
			will(returnValue(colDelete1));
			
			allowing(colDelete1).getTimeStamp(); will(returnValue(2000L));
			allowing(colDelete1).getDataType(); will(returnValue(DataType.STRING));
			allowing(colDelete1).store(with(any(DataOutputter.class)));
			// The history registers itself with the result exactly once, whatever the number of
			// columns.
			oneOf(procedureResult1).setProcedureOutcome(procedureHistory);
			
			allowing(colDontDelete1).getName(); will(returnValue("dontdelete1"));
			oneOf (procedureResult1).getProcedureOutputColumn("dontdelete1");
			will(returnValue(colDontDelete1));
			
			allowing(colDontDelete1).getTimeStamp(); will(returnValue(2000L));
			allowing(colDontDelete1).getDataType(); will(returnValue(DataType.STRING));
			allowing(colDontDelete1).store(with(any(DataOutputter.class)));
			
			allowing(colDontDelete2).getName(); will(returnValue("dontdelete2"));
			oneOf (procedureResult1).getProcedureOutputColumn("dontdelete2");
			will(returnValue(colDontDelete2));
			
			allowing(colDontDelete2).getTimeStamp(); will(returnValue(2000L));
			allowing(colDontDelete2).getDataType(); will(returnValue(DataType.STRING));
			allowing(colDontDelete2).store(with(any(DataOutputter.class)));
			
			allowing(colDontDelete3).getName(); will(returnValue("dontdelete3"));
			oneOf (procedureResult1).getProcedureOutputColumn("dontdelete3");
			will(returnValue(colDontDelete3));
			
			allowing(colDontDelete3).getTimeStamp(); will(returnValue(2000L));
			allowing(colDontDelete3).getDataType(); will(returnValue(DataType.STRING));
			allowing(colDontDelete3).store(with(any(DataOutputter.class)));
			
			// Exit status and refresh time are each read once, as in the other mock-based tests.
			oneOf(procedureResult1).getExitStatus(); will(returnValue(ExitStatus.EXECUTION_SUCCESS));
			oneOf(procedureResult1).getTimeWhenRefreshAllowed(); will(returnValue(new Long(new Date().getTime()+77)));
		}});
		
		// Setting the result creates the four histories that the following lookups return.
		procedureHistory.getTestAccessor().setProcedureResult(procedureResult1);
		
		ColumnHistory delColTimeSeries1 = procedureHistory.getColumnHistory("delete1");
		// Period 0 and size 1 is the only combination here that leads to removal.
		delColTimeSeries1.getTestAccessor().setHistoryPeriod(0L);
		delColTimeSeries1.getTestAccessor().setHistorySize(1);
		
		ColumnHistory dontDelColTimeSeries1 = procedureHistory.getColumnHistory("dontdelete1");
		// The other three settings are period 5 with size 5, period 0 with size 5, and period 5
		// with size 1. All three are kept, so a history survives when its period is above 0 or its
		// size is above 1.
		dontDelColTimeSeries1.getTestAccessor().setHistoryPeriod(5L);
		dontDelColTimeSeries1.getTestAccessor().setHistorySize(5);
		
		ColumnHistory dontDelColTimeSeries2 = procedureHistory.getColumnHistory("dontdelete2");
		dontDelColTimeSeries2.getTestAccessor().setHistoryPeriod(0L);
		dontDelColTimeSeries2.getTestAccessor().setHistorySize(5);
		
		ColumnHistory dontDelColTimeSeries3 = procedureHistory.getColumnHistory("dontdelete3");
		dontDelColTimeSeries3.getTestAccessor().setHistoryPeriod(5L);
		dontDelColTimeSeries3.getTestAccessor().setHistorySize(1);
		
		// Removes only the history whose settings, traced above, mark it as non-historic.
		procedureHistory.clearNonHistoricData();
		
		// Checked through hasColumnHistory rather than a lookup.
		assertFalse("should be deleted", procedureHistory.getTestAccessor().hasColumnHistory("delete1"));
		// assertEquals against the objects fetched before clearing checks that kept histories are
		// the same instances, not rebuilt ones.
		assertEquals("should not be deleted", dontDelColTimeSeries1, procedureHistory.getColumnHistory("dontdelete1"));
		assertEquals("should not be deleted", dontDelColTimeSeries2, procedureHistory.getColumnHistory("dontdelete2"));
		assertEquals("should not be deleted", dontDelColTimeSeries3, procedureHistory.getColumnHistory("dontdelete3"));
	}
	
	/**
	 * Uses real objects to check that column data older than the cleared-after limit leaves memory
	 * and is read back on the next lookup.
	 */
	@Test
	public final void testClearMemoryData() {
		// Set through a static method on ProcedureResult, with no instance, before any result is
		// built. The 500 ms value is compared against the 600 ms sleep below.
		ProcedureResult.setClearedAfter(500);
		
		procedureHistory = new ProcedureHistory("me", "pack", "proc", "key", Arguments.EMPTY_ARGUMENTS);
		
		// The owner gives the result a procedure name, a definition path and a playback flag of
		// false.
		final QueryOwner queryOwner = mock(QueryOwner.class);
		checking(new Expectations() {{
			allowing (queryOwner).getProcedureName(); will(returnValue("test"));
			allowing (queryOwner).isSavedToPlayback(); will(returnValue(Boolean.FALSE));
			allowing (queryOwner).getDefinitionPath(); will(returnValue(new DefinitionPath("/AGENT/PACKAGE=test/PROCEDURE=test")));
		}});

		// A real result is needed here, because clearing and re-reading act on actual column data.
		ProcedureResult procedureResult1 = new ProcedureResult(queryOwner);
		// Every column has timestamp 1000 and three rows. Only col2 holds Long values; the rest
		// hold strings.
		Column col1 = new StringColumnImpl(
				"col1", 1000L, new String[]{"size","does","matter"});
		Column col2 = new LongColumnImpl(
				"col2", 1000L, new Object[]{new Long(1000),new Long(2000),new Long(3000)});
		Column col3 = new StringColumnImpl(
				"col3", 1000L, new String[]{"or", "maybe", "not"});
		Column col4 = new StringColumnImpl(
				"col4", 1000L, new String[]{"yacht", "sailor", "moon"});
		// The column expressions and data types are given in the same col1 to col4 order as the
		// columns set below.
		procedureResult1.getTestAccessor().initialize(
				CollectionUtils.createList(new ColumnExpression[] {
						new ColumnExpression("col1", ""), new ColumnExpression("col2", ""), 
						new ColumnExpression("col3", ""), new ColumnExpression("col4", "")}),
				CollectionUtils.createList(new ColumnDataType[] {
						new ColumnDataType("col1", DataType.STRING), new ColumnDataType("col2", DataType.LONG),
						new ColumnDataType("col3", DataType.STRING), new ColumnDataType("col4", DataType.STRING)}));
		
		// Each column is attached to the result by its own call.
		procedureResult1.setColumn(col1);
		procedureResult1.setColumn(col2);
		procedureResult1.setColumn(col3);
		procedureResult1.setColumn(col4);
		
		procedureHistory.getTestAccessor().setProcedureResult(procedureResult1);
		
		// This runs right after setup, well within 500 ms, so col1 is not yet cleared.
		procedureHistory.clearExpiredMemoryData();
		assertFalse("Expected col1 to be still in memory", procedureHistory.getTestAccessor().isColumnCleared("col1"));
		
		// Sleeps 600 ms, which is past the 500 ms limit, so the next clearing call finds the data
		// expired.
		TimeUtils.deepSleep(600);
		
		// After expiry, the string columns col1, col3 and col4 are cleared, while the Long column
		// col2 stays in memory.
		procedureHistory.clearExpiredMemoryData();
		assertTrue("Expected col1 to be cleared from memory", 
				procedureHistory.getTestAccessor().isColumnCleared("col1"));
		assertFalse("Expected col2 to be still in memory", 
				procedureHistory.getTestAccessor().isColumnCleared("col2"));
		assertTrue("Expected col3 to be cleared from memory",
				procedureHistory.getTestAccessor().isColumnCleared("col3"));
		assertTrue("Expected col4 to be cleared from memory",
				procedureHistory.getTestAccessor().isColumnCleared("col4"));
		
		// A single lookup of col1 is enough to bring all four columns back into memory, as the
		// next four assertions show.
		procedureHistory.getColumnHistory("col1");
		assertFalse("Expected col1 to be re-read into memory", 
				procedureHistory.getTestAccessor().isColumnCleared("col1"));
		assertFalse("Expected col2 to be re-read into memory", 
				procedureHistory.getTestAccessor().isColumnCleared("col2"));
		assertFalse("Expected col3 to be re-read into memory", 
				procedureHistory.getTestAccessor().isColumnCleared("col3"));
		assertFalse("Expected col4 to be re-read into memory", 
				procedureHistory.getTestAccessor().isColumnCleared("col4"));
		
		// Each column read back equals the original object set on the result.
		assertEquals("Wrong column contents", col1, procedureHistory.getColumnHistory("col1").getLastColumn());
		assertEquals("Wrong column contents", col2, procedureHistory.getColumnHistory("col2").getLastColumn());
		assertEquals("Wrong column contents", col3, procedureHistory.getColumnHistory("col3").getLastColumn());
		assertEquals("Wrong column contents", col4, procedureHistory.getColumnHistory("col4").getLastColumn());
	}	

}
