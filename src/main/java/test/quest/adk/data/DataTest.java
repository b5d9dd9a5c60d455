/*
 * Exercises the column and column-history classes of the data package through JUnit 4 tests,
 * exposed also as a JUnit 3 suite. Single columns are filled and read back by index, then typed
 * columns are copied and compared. Most tests build a ColumnHistory keyed by a FixedIdentifier and
 * drive it through its TestAccessor, which sets the retention limits and adds columns. The checks
 * cover timestamp ordering, nearest and previous lookups, range queries, size and period trimming,
 * auto-tuning of retention, concurrent writers and readers, and an elapsed-time bound.
 */
package test.quest.adk.data;

import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.AbstractColumn;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.DateColumnImpl;
import com.raldaro.adk.data.column.DoubleColumnImpl;
import com.raldaro.adk.data.column.DuplicateTimestampException;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.LongColumnImpl;
import com.raldaro.adk.data.column.MutableColumnImpl;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.JUnit4TestAdapter;
import junit.framework.Test;

import test.quest.adk.MockBaseClass;

public class DataTest extends MockBaseClass {
	public static Test suite() {
        return new JUnit4TestAdapter(DataTest.class);
    }

	/**
	* Unit test in ad-hoc mode for simple value columns
	**/
	@org.junit.Test
	public void testColumn1() {
		// A mutable LONG column starts empty and grows by one entry for each addValue call, so
		// index i ends up holding the value i.
		Column col = new MutableColumnImpl("testCol1",DataType.LONG);

		for (int i=0; i<10; i++) {
			col.addValue((long)i);
		}
		assertEquals("Incorrect column size",10,col.size());
		for (int i=0; i<col.size(); i++) {
			Object value = col.getValue(i);
			assertTrue("Object was not a Long",value instanceof Long);
			// Checks the primitive accessor against the same index as the boxed getValue, so both
			// read paths agree on the stored long.
			assertEquals("Invalid long value",i,col.getLongValue(i));	
		}
		Object cval = col.getValue(5);
		assertTrue("Object (5) was not a Long",cval instanceof Long);
		assertEquals("Invalid long value",5,col.getLongValue(5));

		// Index 11 lies past the ten stored entries; the test expects a null result here rather
		// than an exception.
		cval = col.getValue(11);
		assertNull("Object (11) was not null",cval);

		// The variable is reused for a STRING column with the same name; the old LONG column is
		// simply dropped.
		col = new MutableColumnImpl("testCol1",DataType.STRING);

		for (int i=0; i<100; i++) {
			col.addValue(i+"");
		}
		assertEquals("Incorrect column size",100,col.size());
		for (int i=0; i<col.size(); i++) {
			Object value = col.getValue(i);
			assertTrue("Value ("+i+") was not a String",value instanceof String);
			assertTrue("Value ("+i+") was not correct",value.equals(i+""));
			// Compares with Integer.toString(i), which yields the same text as i+"" used when the
			// value was added.
			assertEquals("Invalid string value",Integer.toString(i),col.getValue(i));	
		}
	}

	/**
	* Second unit test in ad-hoc mode for complex value columns
	**/
	@org.junit.Test
	public void testColumn3() {
		// Boxed Integer elements are passed, so a LONG column is built from Integer input; an
		// element could also be set to null.
		Integer[] ints = new Integer[]{0,1,2,3,4,5,6,7,8,9};
		Column colLong1 = new LongColumnImpl("TestLong",System.currentTimeMillis(),ints);
		// Builds a second column from the first plus an extra Long argument; compareWith on the
		// first is expected to report the two as matching.
		Column colLong2 = new LongColumnImpl(colLong1,Long.valueOf(777));

		assertTrue("Long columns are not the same",((AbstractColumn)colLong1).compareWith(colLong2));

		for (int ic=0; ic>ints.length; ic+=2) {
			ints[ic]=null;
		}
		// Rebuilds both columns from the same array so the copy and comparison run again for the
		// "nulls included" case.
		colLong1 = new LongColumnImpl("TestLong",System.currentTimeMillis(),ints);
		colLong2 = new LongColumnImpl(colLong1,Long.valueOf(888));

		assertTrue("Long columns are not the same (nulls included)",((AbstractColumn)colLong1).compareWith(colLong2));


		// The same copy-and-compare pattern is applied to a DOUBLE column fed from a Float array.
		Float [] floats = new Float[]{0f,1.1f,2.2f,3.3f,4.4f,5.5f,6.6f,7.7f,8.8f,9.9f};
		Column colDbl1 = new DoubleColumnImpl("TestDouble", System.currentTimeMillis(),floats);
		Column colDbl2 = new DoubleColumnImpl(colDbl1,Long.valueOf(9999));

		assertTrue("Float columns are not the same",((AbstractColumn)colDbl1).compareWith(colDbl2));

		for (int ic=0; ic>floats.length; ic+=2) {
			floats[ic]=null;
		}
		colDbl1 = new DoubleColumnImpl("TestDouble", System.currentTimeMillis(),floats);
		colDbl2 = new DoubleColumnImpl(colDbl1,Long.valueOf(9999));

		assertTrue("Double columns are not the same (nulls included)",((AbstractColumn)colDbl1).compareWith(colDbl2));


		// Ten dates one second apart; each entry calls currentTimeMillis separately, so the gaps
		// can be a few milliseconds off exactly 1000.
		Date dates[] = new Date[] {
			new Date(System.currentTimeMillis()),new Date(System.currentTimeMillis()+1000),new Date(System.currentTimeMillis()+2000),
			new Date(System.currentTimeMillis()+3000),new Date(System.currentTimeMillis()+4000),new Date(System.currentTimeMillis()+5000),
			new Date(System.currentTimeMillis()+6000),new Date(System.currentTimeMillis()+7000),new Date(System.currentTimeMillis()+8000),
			new Date(System.currentTimeMillis()+9000)};
		Column colDate1 = new DateColumnImpl("TestDate", System.currentTimeMillis(),dates);
		Column colDate2 = new DateColumnImpl(colDate1,Long.valueOf(888));

		assertTrue("Date columns are not the same",((AbstractColumn)colDate1).compareWith(colDate2));

		for (int ic=0; ic>dates.length; ic+=2) {
			dates[ic]=null;
		}
		colDate1 = new DateColumnImpl("TestDate", System.currentTimeMillis(),dates);
		colDate2 = new DateColumnImpl(colDate1,Long.valueOf(999));

		assertTrue("Date columns are not the same (nulls included)",((AbstractColumn)colDate1).compareWith(colDate2));
	}

	/**
	* Series test #1 - basic add with testAccessor
	**/
	@org.junit.Test
	public void testSeries1() throws DuplicateTimestampException {

		// Every series test builds a fresh history with the same identifier, so no state carries
		// over between tests.
		ColumnHistory series = new ColumnHistory(new FixedIdentifier("Fred","Pkg","Random","Number"));
		ColumnHistory.TestAccessor testAccessor = series.getTestAccessor();
		// Lifts the retention limit to 1000 so that no column added here is trimmed.
		testAccessor.setHistorySize(1000);
		// The odd timestamps 10, 30, 50, 70 and 90 go in first, and the even ones follow in the
		// next loop.
		for (int t=10; t<=100; t += 20) {
			Column col = new MutableColumnImpl(DataType.LONG,t);
			col.addValue((long)t);
			testAccessor.addColumn(col);
		}
		for (int t=20; t<=100; t += 20) {
			Column col = new MutableColumnImpl(DataType.LONG,t);
			col.addValue((long)t);
			testAccessor.addColumn(col);
		}
		// Although inserted out of order, the columns are expected back in ascending timestamp
		// order: 10, 20, ..., 100.
		Iterator<Column> it = series.getColumns().iterator();
		for (int ic=1; ic<11; ic++) {
			long expected = 10*ic;
			assertEquals("Column "+ic+" has unpexpected timestamp",expected,it.next().getTimeStamp());
		}
		assertFalse("There is another column",it.hasNext());

		assertNotNull("Last column is null",series.getLastColumn());
		// The last column is the one with the highest timestamp, 100, even though the odd ones
		// were added first.
		assertEquals("Last column has wrong timestamp",100,series.getLastColumn().getTimeStamp());
	}

	/**
	 * Asserts the result of series.findNearestColumn(value): when expectNull is true the result
	 * must be null, otherwise it must be non-null with timestamp expectedValue.
	 */
	private void findNearestColumn(final ColumnHistory series, final long value, final long expectedValue, final boolean expectNull) {
		assertNotNull("series was null", series);
		Column column = series.findNearestColumn(value);
		if (!expectNull) {
			assertNotNull("Nearest column for value " + value + " was null", column);
			assertEquals("Unexpected nearest column to " + value, expectedValue, column.getTimeStamp());
		} else {
			assertNull("Nearest column for value " + value + " was NOT null", column);
		}
	}

	/**
	* Series test #2 - more advanced series test including findNearestColumn and findPreviousColumn
	**/
	@org.junit.Test
	public void testSeries2() throws DuplicateTimestampException {

		ColumnHistory series = new ColumnHistory(new FixedIdentifier("Fred","Pkg","Random","Number"));
		ColumnHistory.TestAccessor testAccessor = series.getTestAccessor();
		testAccessor.setHistorySize(1000);

		for (int t=10; t<=100; t += 10) {
			// This constructor takes type, timestamp and the initial value, so each column holds
			// one value equal to its timestamp.
			Column col = new MutableColumnImpl(DataType.LONG, t, Long.valueOf(t));
			testAccessor.addColumn(col);
		}
		
		// The cases show a floor lookup: the nearest column is the last one at or before the
		// value, e.g. 99 and 95 both give 90, 1234 gives 100.
		findNearestColumn(series, 101, 100, false);
		findNearestColumn(series, 100, 100, false);
		findNearestColumn(series, 99, 90, false);
		findNearestColumn(series, 92, 90, false);
		findNearestColumn(series, 95, 90, false);
		findNearestColumn(series, 50, 50, false);
		findNearestColumn(series, 10, 10, false);
		findNearestColumn(series, 1234, 100, false);
		// 3 is earlier than the first column (10), so no column qualifies and null is expected;
		// the 100 passed in is not checked.
		findNearestColumn(series, 3, 100, true);
		
		// Walks backwards from the newest column, expecting timestamps 100, 90, ..., 10, then null
		// once findPreviousColumn passes the oldest one.
		Column col = series.getLastColumn();
		for (int ic=10; ic>0;ic--) {
			long expectedValue = ic*10;
			assertEquals("Wrong value for previous column ("+ic+")",expectedValue,col.getTimeStamp());
			col = series.findPreviousColumn(col);
		}
		assertNull("Column was not null after last getPrevious",col);
	}

	/**
	* Series test #3 - check on getColumnsInRange column range algorithm
	**/
	@org.junit.Test
	public void testSeries3() throws DuplicateTimestampException {

		ColumnHistory series = new ColumnHistory(new FixedIdentifier("Fred","Pkg","Random","Number"));
		ColumnHistory.TestAccessor testAccessor = series.getTestAccessor();
		testAccessor.setHistorySize(1000);

		// A range query on an empty history must return an empty list, not null.
		List<Column> list = series.getColumnsInRange(0,100);
		assertEquals("Series was not empty",0,list.size());

		Column col = new MutableColumnImpl(DataType.LONG, (long)10, Long.valueOf(10));
		testAccessor.addColumn(col);
		list = series.getColumnsInRange(0,100);
		assertEquals("Series (0-100) had unexpected size",1,list.size());
		assertEquals("Timestamp was not 10",10,list.get(0).getTimeStamp());
		
		for (int t=20; t<=100; t += 10) {
			col = new MutableColumnImpl(DataType.LONG, t, Long.valueOf(t));
			testAccessor.addColumn(col);
		}
		// Range results include the start and exclude the end: (20,50) gives 20, 30, 40 but not
		// 50.
		list = series.getColumnsInRange(20,50);
		assertTrue("Series (20-50) is empty",list.size() > 0);
		assertEquals("Wrong timestamp for column",20,list.get(0).getTimeStamp());
		assertEquals("Wrong timestamp for column",30,list.get(1).getTimeStamp());
		assertEquals("Wrong timestamp for column",40,list.get(2).getTimeStamp());
		assertFalse("Series (20-50) has more columns",list.size() > 3);	

		list = series.getColumnsInRange(50,90);
		assertTrue("Series (50-90) is empty",list.size() > 0);
		assertEquals("Wrong timestamp for column",50,list.get(0).getTimeStamp());
		assertEquals("Wrong timestamp for column",60,list.get(1).getTimeStamp());
		assertEquals("Wrong timestamp for column",70,list.get(2).getTimeStamp());
		assertEquals("Wrong timestamp for column",80,list.get(3).getTimeStamp());
		assertFalse("Series (50-90) has more columns",list.size() > 4);	

		// (0,21) gives 10 and 20; (0,11) gives only 10; (0,9) ends before the first column and is
		// empty.
		list = series.getColumnsInRange(0,21);
		assertTrue("Series (0-21) is empty",list.size() > 0);
		assertEquals("Wrong timestamp for column",10,list.get(0).getTimeStamp());
		assertEquals("Wrong timestamp for column",20,list.get(1).getTimeStamp());
		assertFalse("Series (0-21) has more columns",list.size() > 2);	

		list = series.getColumnsInRange(0,11);
		assertTrue("Series (0-11) is empty",list.size() > 0);
		assertEquals("Wrong timestamp for column",10,list.get(0).getTimeStamp());
		assertFalse("Series (0-11) has more columns",list.size() > 1);	

		list = series.getColumnsInRange(0,9);
		assertFalse("Series (0-9) has columns",list.size() > 0);

		// An end past the newest column is fine: (81,200) and (81,101) both give 90 and 100.
		list = series.getColumnsInRange(81,200);
		assertTrue("Series (81-200) is empty",list.size() > 0);
		assertEquals("Wrong timestamp for column",90,list.get(0).getTimeStamp());
		assertEquals("Wrong timestamp for column",100,list.get(1).getTimeStamp());
		assertFalse("Series (81-200) has more columns",list.size() > 2);	

		list = series.getColumnsInRange(81,101);
		assertTrue("Series (81-101) is empty",list.size() > 0);
		assertEquals("Wrong timestamp for column",90,list.get(0).getTimeStamp());
		assertEquals("Wrong timestamp for column",100,list.get(1).getTimeStamp());
		assertFalse("Series (81-101) has more columns",list.size() > 2);	

		// (91,99) falls between 90 and 100 and is empty; (99,100) is empty because the end 100 is
		// excluded.
		list = series.getColumnsInRange(91,99);
		assertFalse("Series (91-99) has columns",list.size() > 0);

		list = series.getColumnsInRange(91,101);
		assertTrue("Series (91-101) is empty",list.size() > 0);
		assertEquals("Wrong timestamp for column",100,list.get(0).getTimeStamp());
		assertFalse("Series (91-101) has more columns",list.size() > 1);	

		// A start after the newest column returns an empty list.
		list = series.getColumnsInRange(101,200);
		assertFalse("Series (101-200) has columns",list.size() > 0);

		list = series.getColumnsInRange(99,100);
		assertFalse("Series (99-100) has columns",list.size() > 0);
	}

	/**
	* Series test #4 - modifying history size up and down
	**/
	@org.junit.Test
	public void testSeriesHistorySize() throws DuplicateTimestampException {

		ColumnHistory series = new ColumnHistory(new FixedIdentifier("Fred","Pkg","Random","Number"));
		ColumnHistory.TestAccessor testAccessor = series.getTestAccessor();
		testAccessor.setHistorySize(1000);
		
		for (int t=10; t<=100; t += 10) {
			Column col = new MutableColumnImpl(DataType.LONG, t, Long.valueOf(t));
			testAccessor.addColumn(col);
		}
		// Lowering the size from 1000 to 5 trims at once, keeping the five newest columns, 60 to
		// 100.
		testAccessor.setHistorySize(5);
		assertEquals("Wrong history size",5,series.getHistorySize());
		assertEquals("Wrong column size",5,series.size());

		Iterator<Column> it = series.getColumns().iterator();
		assertEquals("Wrong timestamp for column",60,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",70,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",80,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",90,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",100,it.next().getTimeStamp());
		assertFalse("Series has more columns",it.hasNext());

		// Each add beyond the size limit drops the oldest column: after 110 and 120 the history
		// holds 80 to 120.
		Column col = new MutableColumnImpl(DataType.LONG, (long)110, Long.valueOf(110));
		testAccessor.addColumn(col);
		col = new MutableColumnImpl(DataType.LONG, (long)120, Long.valueOf(120));
		testAccessor.addColumn(col);

		it = series.getColumns().iterator();
		assertEquals("Wrong timestamp for column",80,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",90,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",100,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",110,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",120,it.next().getTimeStamp());
		assertFalse("Series has more columns",it.hasNext());

		// Raising the limit to 6 drops nothing; the next add fills the new slot, so 80 to 130 (six
		// columns) remain.
		testAccessor.setHistorySize(6);

		col = new MutableColumnImpl(DataType.LONG, (long)130, Long.valueOf(130));
		testAccessor.addColumn(col);

		it = series.getColumns().iterator();
		assertEquals("Wrong timestamp for column",80,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",90,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",100,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",110,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",120,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",130,it.next().getTimeStamp());
		assertFalse("Series has more columns",it.hasNext());
	}

	/**
	* Series test #5 - fully auto-tuning history retention policy
	**/
	@org.junit.Test
	public void testSeriesHistoryTuning() throws DuplicateTimestampException {

		ColumnHistory series = new ColumnHistory(new FixedIdentifier("Fred","Pkg","Random","Number"));
		ColumnHistory.TestAccessor testAccessor = series.getTestAccessor();

		// A new history defaults to keeping one column with a period of 0, i.e. no time-based
		// retention.
		assertEquals("History size doesn't default to 1",1,series.getHistorySize());
		assertEquals("History period doesn't default to 0",0,series.getHistoryPeriod());

		Column col = null;
		for (int t=10; t<=50; t += 10) {
			col = new MutableColumnImpl(DataType.LONG, t, Long.valueOf(t));
			testAccessor.addColumn(col);
		}
		// With the default size of 1, each add replaces the previous column, leaving only 50.
		assertEquals("More than one value kept for default series",1,series.size());

		// No earlier column is kept, so this returns null; the call is also expected to raise the
		// history size from 1 to 2.
		Column previous = series.findPreviousColumn(col);
		assertNull("Previous column was not null on first invocation",previous);

		assertEquals("History size not adjusted to 2",2,series.getHistorySize());
		assertEquals("History period incorrectly adjusted",0,series.getHistoryPeriod());

		for (int timestamp=60; timestamp<=100; timestamp += 10) {
			col = new MutableColumnImpl(DataType.LONG, timestamp, Long.valueOf(timestamp));
			testAccessor.addColumn(col);
		}
		// With size 2 only the two newest remain, 90 and 100.
		assertEquals("Should be keeping 2 history values",2,series.size());

		// A range query is expected to set the history period to the range width, 100 - 50 = 50;
		// with the end excluded, only 90 comes back.
		List<Column> list = series.getColumnsInRange(50,100);
		assertEquals("History period not adjusted to 50 ms",50,series.getHistoryPeriod());
		assertEquals("Wrong timestamp dropped from history",90,list.get(0).getTimeStamp());
		assertFalse("Extra values in history",list.size() > 1);

		for (int timestamp=110; timestamp<=150; timestamp += 10) {
			col = new MutableColumnImpl(DataType.LONG, timestamp, Long.valueOf(timestamp));
			testAccessor.addColumn(col);
		}
		// The period of 50 now sets retention: measured from the newest column, 150, it keeps 100
		// to 150, six columns.
		assertEquals("Should be keeping 6 history values",6,series.size());

		// This range is only 40 wide, and the period is expected to stay at 50 rather than shrink;
		// the result is 110 to 140.
		list = series.getColumnsInRange(110,150);
		assertEquals("Historical period incorrectly adjusted down",50,series.getHistoryPeriod());
		assertEquals("Wrong timestamp dropped from history",110,list.get(0).getTimeStamp());
		assertEquals("Wrong timestamp dropped from history",120,list.get(1).getTimeStamp());
		assertEquals("Wrong timestamp dropped from history",130,list.get(2).getTimeStamp());
		assertEquals("Wrong timestamp dropped from history",140,list.get(3).getTimeStamp());
		assertFalse("Extra values in history",list.size() > 4);
	}

	/**
	* Series test #6 - modifying history period down and up
	**/
	@org.junit.Test
	public void testSeriesHistoryPeriod() throws DuplicateTimestampException {

		ColumnHistory series = new ColumnHistory(new FixedIdentifier("Fred","Pkg","Random","Number"));
		ColumnHistory.TestAccessor testAccessor = series.getTestAccessor();
		// A 200 ms period is wider than all ten timestamps (10 to 100), so none are trimmed.
		testAccessor.setHistoryPeriod(200);
		assertEquals("History period not set to 200 ms",200,series.getHistoryPeriod());

		for (int t=10; t<=100; t += 10) {
			Column col = new MutableColumnImpl(DataType.LONG, t, Long.valueOf(t));
			testAccessor.addColumn(col);
		}
		assertEquals("Series does not contain correct number of initial values",10,series.size());

		// Shrinking the period to 50 trims at once; 100 - 50 = 50 is kept, giving 50 to 100, six
		// columns.
		testAccessor.setHistoryPeriod(50);
		assertEquals("History period not adjusted to 50 ms",50,series.getHistoryPeriod());
		assertEquals("History was not truncated to six values",6,series.size());

		Iterator<Column> it = series.getColumns().iterator();
		assertEquals("Wrong timestamp for column",50,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",60,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",70,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",80,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",90,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",100,it.next().getTimeStamp());
		assertFalse("Series has more columns",it.hasNext());

		// Adds 105, 110, 115 and 120; the newest is then 120, so the cutoff moves to 70 and eight
		// columns remain.
		for (int t=105; t<=120; t += 5) {
			Column col = new MutableColumnImpl(DataType.LONG, t, Long.valueOf(t));
			testAccessor.addColumn(col);
		}
		assertEquals("Series does not contain correct number of values",8,series.size());
		
		it = series.getColumns().iterator();
		assertEquals("Wrong timestamp for column",70,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",80,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",90,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",100,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",105,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",110,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",115,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",120,it.next().getTimeStamp());
		assertFalse("Series has more columns",it.hasNext());

		// Widening the period to 60 does not restore dropped columns; after adding 130 the cutoff
		// is 130 - 60 = 70, so 70 to 130 (nine columns) are kept.
		testAccessor.setHistoryPeriod(60);
		Column col = new MutableColumnImpl(DataType.LONG, (long)130, Long.valueOf(130));
		testAccessor.addColumn(col);

		it = series.getColumns().iterator();
		assertEquals("Wrong timestamp for column",70,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",80,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",90,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",100,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",105,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",110,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",115,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",120,it.next().getTimeStamp());
		assertEquals("Wrong timestamp for column",130,it.next().getTimeStamp());
		assertFalse("Series has more columns",it.hasNext());
	}

	/**
	* Series test #7 - multi-threaded insertion and extraction from multiple threads
	**/
	@org.junit.Test
	public void testSeriesMultiThreaded() {

		ColumnHistory series = new ColumnHistory(new FixedIdentifier("Fred","Pkg","Random","Number"));
		ColumnHistory.TestAccessor testAccessor = series.getTestAccessor();
		testAccessor.setHistorySize(100);

		// 30 writers and 30 readers share one history that keeps at most 100 columns.
		int readerCount = 30;
		int writerCount = 30;

		Thread[] threads = new Thread[readerCount+writerCount];
		// startBarrier counts only the worker threads; endBarrier has one extra party so the test
		// thread waits there for all workers.
		CyclicBarrier startBarrier = new CyclicBarrier(readerCount+writerCount);
		CyclicBarrier endBarrier = new CyclicBarrier(readerCount+writerCount+1);
		final Object LOCK = new Object();
		// counter gives each written column a unique timestamp; errorCounter collects failures
		// from every thread, since an assertion thrown in a worker thread would not fail the test.
		final AtomicInteger counter = new AtomicInteger();
		final AtomicInteger errorCounter = new AtomicInteger();

		/*************** begin threads logic *************************/
		class WriterRunnable implements Runnable {
			@Override
			public void run() {
				try {
					startBarrier.await();//Start all threads together
				}
				catch (Exception ex) {
					//Ignore
				}
				for (int i=0; i<1000; i++) {
					Column col = new MutableColumnImpl(DataType.LONG);
					long t = 0;
					// Timestamps are drawn and set under LOCK, so they are unique and rise by 10
					// in counter order (110, 120, ...); addColumn runs outside the lock, so
					// columns can reach the history out of timestamp order.
					synchronized (LOCK) {
						t = 100+counter.incrementAndGet()*10;
						col.setTimeStamp(t);
						col.addValue(t);
					}
					try {
						testAccessor.addColumn(col);
					} catch (VirtualMachineError vme) {
						throw vme;
					} catch (Throwable t2) {
						t2.printStackTrace();
						errorCounter.incrementAndGet();
					}
				}
				try {
					endBarrier.await();//Wait until all threads and the test thread are done
				}
				catch (Exception ex) {
					//Ignore
				}
			}
		}

		class ReaderRunnable implements Runnable {
			@Override
			public void run() {
				try {
					startBarrier.await();//Start all threads together
				}
				catch (Exception ex) {
					//Ignore
				}
				try {
					// The pause lets writers add columns first, so getLastColumn should not run
					// against an empty history.
					Thread.sleep(50);//Sleep for a bit to get some items in the history
				}
				catch (Exception ex) {
					//Ignore
				}
				for (int i=0; i<1000; i++) {
					try {
						Column col = series.getLastColumn();
						// An AssertionError here is a Throwable, so it is caught below and counted
						// rather than ending the thread.
						assertNotNull(col);
					} catch (VirtualMachineError vme) {
						throw vme;
					} catch (Throwable t) {
						t.printStackTrace();
						errorCounter.incrementAndGet();
					}	
				}
				try {
					endBarrier.await();//Wait until all threads and the test thread are done
				}
				catch (Exception ex) {
					//Ignore
				}
			}
		}

		/*************** end threads logic ***************************/

		//Set up threads
		for (int i=0; i<writerCount; i++) {
			// Writers fill slots 0 to 29 and readers slots 30 to 59 of the same array.
			threads[i] = new Thread(new WriterRunnable());
		}
		for (int i=0; i<readerCount; i++) {
			threads[i+writerCount] = new Thread(new ReaderRunnable());
		}

		for (int i=0; i<threads.length; i++) {
			threads[i].start();
		}
		try {
			// Blocks until all 60 workers reach endBarrier, so errorCounter is final when it is
			// read.
			endBarrier.await();
		}
		catch (Exception ex) {
			//Ignore
		}
		
		assertEquals(errorCounter.get(),0);
	}

	/**
	* Series test #8 - performance test
	**/
	@org.junit.Test
	public void testSeriesPerformance() throws Exception {

		ColumnHistory series = new ColumnHistory(new FixedIdentifier("Fred","Pkg","Random","Number"));
		ColumnHistory.TestAccessor testAccessor = series.getTestAccessor();
		// ct starts at the negated start time; adding the end time later leaves the elapsed
		// milliseconds.
		long ct = -System.currentTimeMillis();
		// Adds 9999 one-value columns with timestamps 1 to 9999; the history keeps its default
		// retention because no size or period is set.
		for (int t=1; t<10000; t++) {
			Column col = new MutableColumnImpl(DataType.LONG, t, Long.valueOf(t));
			testAccessor.addColumn(col);
		}
		for (Column c: series.getColumns()) {
			assertNotNull("Column is null", c);
		};
		// The elapsed time covers both the inserts and the full iteration; the bound is 2000 ms.
		ct += System.currentTimeMillis();
		// This assertion might be an issue if the underlying processor is very slow.
		assertTrue("Iterator is too slow", ct < 2000);
	}

}
