/*
 * Exercises ProcedureResult against a mocked QueryOwner. Each test builds a result, usually the
 * shared one from before(), sets up the owner's answers with expectations, and then checks exit
 * status, error text, timing, output columns or the Facts that toFacts() produces. before() must
 * run first, because it initializes I18n and lets the owner answer getDefinitionPath any number of
 * times. Several tests call createOutput() or other test methods to reuse their setup, and these
 * replace the procedureResult field as a side effect. The column1 and column2 fields are shared
 * with the inner TestProcedureOutcome, which hands them back when columns are read back after
 * clearing.
 */
package test.quest.adk.runtime.procedure;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.ColumnDataType;
import com.raldaro.adk.configuration.component.ColumnExpression;
import com.raldaro.adk.configuration.component.ProcedureColumn;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataRow;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.ColumnAccessor;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.DoubleColumnImpl;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.column.StringColumnImpl;
import com.raldaro.adk.data.expression.ExpressionException;
import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.data.expression.ExpressionGroup;
import com.raldaro.adk.data.expression.jython.JythonExpressionGroup;
import com.raldaro.adk.data.store.ssr.Fact;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.ProcedureHistory;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.Query;
import com.raldaro.adk.runtime.procedure.QueryOwner;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.i18n.I18n;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Test methods for ProcedureResult
 */
public class ProcedureResultTest extends MockBaseClass
{
  
  /** A time stamp to use for the ProcedureResult */
  private static final long         PROC_RESULT_TIMESTAMP       = 315705600001L;
        
  /** Mock query owner */
  private com.raldaro.adk.runtime.procedure.QueryOwner  mockQueryOwner;                    
  
  /** The ProcedureResult for testing */
  private ProcedureResult           procedureResult;    
    
  // Test columns for procedureResult
  private ProcedureColumn           procedureColumn1;
  /**
   * Both definitions are DOUBLE columns named "one" and "two". The toFacts tests and
   * createOutput() pass them as the owner's procedure columns, and the generation tests return
   * them from getProcedureColumn by name.
   */
  private ProcedureColumn           procedureColumn2;

  /**
   * These are fields rather than locals so that testClearing() can store the generated columns
   * here, and TestProcedureOutcome.readColumnsFromDisk() can return the same objects after memory
   * is cleared. The toFacts tests declare locals of the same names, which shadow these fields.
   */
  private Column                    column1;
  private Column                    column2;
      

  /**
   * Runs before each test and leaves a fresh result stamped with PROC_RESULT_TIMESTAMP in the
   * procedureResult field.
   */
  @Before
  public final void before()
  {
    // I18n must be initialized before any localized error string is read, for example by
    // getErrorAsLocalizedString() in the error and fail() tests.
    I18n.getInstance().initialize();

    procedureColumn1 = new ProcedureColumn("one", DataType.DOUBLE, true, true, false, false, false, false);
    procedureColumn2 = new ProcedureColumn("two", DataType.DOUBLE, true, true, false, false, false, false);

    mockQueryOwner = mock(com.raldaro.adk.runtime.procedure.QueryOwner.class);
    // allowing permits any number of getDefinitionPath() calls, including none, so tests that
    // never reach the definition path still pass their expectation checks.
    checking(new EnhancedExpectations()
      {{
        allowing(mockQueryOwner).getDefinitionPath();
          will(returnValue(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=windows/PROCEDURE=proc")));
      }});
    // Timestamp constructor: as testOverridingFinishTimeConstructor shows, a positive timestamp T
    // becomes the finish time and T - 1 the start time.
    procedureResult = new ProcedureResult(mockQueryOwner, PROC_RESULT_TIMESTAMP);
  }
  
  /**
   * Test the {@link ProcedureResult#toFacts()} method.
   */
  @Test
  public void testToFactsNoKeyColumn()
  {
    // The test accessor exposes initialize(), which must be called before toFacts() or before
    // generating output columns in these tests.
    ProcedureResult.ProcedureResultTestAccessor testAccessor = procedureResult.getTestAccessor();
    assertNotNull("Test accessor was null", testAccessor);

    // oneOf means exactly one call, so initialize() is expected to ask the owner once whether the
    // result is saved to playback.
    context.checking(new EnhancedExpectations() 
      {{
      oneOf(mockQueryOwner).isSavedToPlayback();
        will(returnValue(Boolean.TRUE));
      }});
    // The expression and data-type lists are empty, so the only columns are those supplied by
    // setColumn() below, with no evaluated expressions.
    testAccessor.initialize(Collections.<ColumnExpression>emptyList(), Collections.<ColumnDataType>emptyList());

    List<ProcedureColumn> procColumns = new ArrayList<ProcedureColumn>();
    procColumns.add(procedureColumn1);
    procColumns.add(procedureColumn2);

    // Two rows per column. With two value columns this gives the 4 facts counted below.
    Column column1 = new DoubleColumnImpl("one", 1L, new double[] { 1.0, 2.0 });
    Column column2 = new DoubleColumnImpl("two", 1L, new double[] { 3.0, 4.0 });
    procedureResult.setColumn(column1);
    procedureResult.setColumn(column2);

    final Identifier procIdentifier = new FixedIdentifier("me", "windows", "proc");
    context.checking(new EnhancedExpectations()
      {{
        // Each owner query is expected exactly once per toFacts() call. A null key column name
        // means every fact has null key fields, as asserted in the loop.
        oneOf(mockQueryOwner).getTableIdentifier(); will(returnValue(procIdentifier));
        oneOf(mockQueryOwner).getKeyColumnName();   will(returnValue(null));
        oneOf(mockQueryOwner).getProcedureColumns();      will(returnValue(procColumns));
        // A text limit of 0 does not empty the strings. testToFactsWithTextLimitZero shows that
        // long strings are then cut at 2000 characters.
        oneOf(mockQueryOwner).getSSRTextLimit();        ret(0);
      }});

    Collection<Fact> facts = procedureResult.toFacts();
    assertNotNull("Facts were null", facts);
    // One fact per cell: 2 columns × 2 rows = 4 facts.
    assertEquals("Invalid number of facts", 4, facts.size());

    for (Fact fact : facts)
    {
      assertEquals("Invalid data type", DataType.DOUBLE, fact.getDataType());
      assertEquals("Invalid identifier", procIdentifier, fact.getIdentifier());
      assertEquals("Invalid timestamp", PROC_RESULT_TIMESTAMP, fact.getTimestamp());
      assertNull("Invalid key column name", fact.getKeyColumnName());
      assertNull("Invalid key data type", fact.getKeyDataType());
      assertNull("Invalid key value", fact.getKeyValue());

      Object value = fact.getValue();
      String colName = fact.getColumnName();

      // Facts are matched by column name and value because the order of the collection is not
      // asserted. Each of the four must hold one of its column's two row values.
      if ("one".equalsIgnoreCase(colName))
      {
        assertTrue("Invalid value: " + value, Double.valueOf(1.0).equals(value) || Double.valueOf(2.0).equals(value));
      }
      else if ("two".equalsIgnoreCase(colName))
      {
        assertTrue("Invalid value: " + value, Double.valueOf(3.0).equals(value) || Double.valueOf(4.0).equals(value));
      }
      else
      {
        fail("Invalid column name: " + colName);
      }
    }
  }

  /**
   * Test the {@link ProcedureResult#toFacts()} method.
   */
  @Test
  public void testToFactsWithKeyColumn()
  {
    ProcedureResult.ProcedureResultTestAccessor testAccessor = procedureResult.getTestAccessor();
    assertNotNull("Test accessor was null", testAccessor);

    context.checking(new EnhancedExpectations() 
      {{
      oneOf(mockQueryOwner).isSavedToPlayback();
        will(returnValue(Boolean.TRUE));
      }});
    testAccessor.initialize(Collections.<ColumnExpression>emptyList(), Collections.<ColumnDataType>emptyList());

    // The key column is a STRING column, unlike the DOUBLE value columns, and is listed first
    // among the owner's procedure columns.
    ProcedureColumn keyProcedureColumn = new ProcedureColumn("key", DataType.STRING, true, false, false, false, false, false);

    List<ProcedureColumn> procColumns = new ArrayList<ProcedureColumn>();
    procColumns.add(keyProcedureColumn);
    procColumns.add(procedureColumn1);
    procColumns.add(procedureColumn2);

    Column keyColumn = new StringColumnImpl("key", 1L, new String[] { "key1", "key2" });
    Column column1 = new DoubleColumnImpl("one", 1L, new double[] { 1.0, 2.0 });
    Column column2 = new DoubleColumnImpl("two", 1L, new double[] { 3.0, 4.0 });
    // Three columns of two rows are set, yet only 4 facts are expected. The key column supplies
    // each fact's key and gives no facts of its own: 2 value columns × 2 rows = 4, not 3 × 2 = 6.
    procedureResult.setColumn(keyColumn);
    procedureResult.setColumn(column1);
    procedureResult.setColumn(column2);

    final Identifier procIdentifier = new FixedIdentifier("me", "windows", "proc");
    context.checking(new EnhancedExpectations()
    {{
        // The owner returns a separate FixedIdentifier built from the same parts, and the
        // assertion against procIdentifier still holds, so identifiers compare equal by their
        // parts.
        oneOf(mockQueryOwner).getTableIdentifier(); will(returnValue(new FixedIdentifier("me", "windows", "proc")));
        oneOf(mockQueryOwner).getKeyColumnName();   will(returnValue("key"));
        oneOf(mockQueryOwner).getProcedureColumns();      will(returnValue(procColumns));
        oneOf(mockQueryOwner).getSSRTextLimit();        ret(0);
      }});
    
    Collection<Fact> facts = procedureResult.toFacts();
    assertNotNull("Facts were null", facts);
    assertEquals("Invalid number of facts", 4, facts.size());

    for (Fact fact : facts)
    {
      assertEquals("Invalid data type", DataType.DOUBLE, fact.getDataType());
      assertEquals("Invalid identifier", procIdentifier, fact.getIdentifier());
      assertEquals("Invalid timestamp", PROC_RESULT_TIMESTAMP, fact.getTimestamp());
      // Every fact carries the key column's name "key" and the key column's STRING data type, even
      // though the fact's own type is DOUBLE.
      assertEquals("Invalid key column name", "key", fact.getKeyColumnName());
      assertEquals("Invalid key data type", DataType.STRING, fact.getKeyDataType());

      Object value = fact.getValue();
      String colName = fact.getColumnName();

      if ("one".equalsIgnoreCase(colName))
      {
        // Keys pair by row index. Values 1.0 and 3.0 sit in row 0 and carry "key1"; values 2.0 and
        // 4.0 sit in row 1 and carry "key2".
        if (Double.valueOf(1.0).equals(value))
        {
          assertEquals("Invalid key value", "key1", fact.getKeyValue());
        }
        else if (Double.valueOf(2.0).equals(value))
        {
          assertEquals("Invalid key value", "key2", fact.getKeyValue());
        }
        else
        {
          fail("Invalid value: " + value);
        }
      }
      else if ("two".equalsIgnoreCase(colName))
      {
        if (Double.valueOf(3.0).equals(value))
        {
          assertEquals("Invalid key value", "key1", fact.getKeyValue());
        }
        else if (Double.valueOf(4.0).equals(value))
        {
          assertEquals("Invalid key value", "key2", fact.getKeyValue());
        }
        else
        {
          fail("Invalid value: " + value);
        }
      }
      else
      {
        fail("Invalid column name: " + colName);
      }
    }
  }

  /**
   * Test the {@link ProcedureResult#toFacts()} method.
   */
  @Test
  public void testToFactsWithTextLimit()
  {
    ProcedureResult.ProcedureResultTestAccessor testAccessor = procedureResult.getTestAccessor();
    assertNotNull("Test accessor was null", testAccessor);

    context.checking(new EnhancedExpectations()
      {{
      oneOf(mockQueryOwner).isSavedToPlayback();
        will(returnValue(Boolean.TRUE));
      }});
    testAccessor.initialize(Collections.<ColumnExpression>emptyList(), Collections.<ColumnDataType>emptyList());

    // Both definitions are DOUBLE, but only a STRING column named "one" is set. The facts below
    // therefore take their type from the column data, and definition "two" has no column and so
    // yields no facts.
    List<ProcedureColumn> procColumns = new ArrayList<ProcedureColumn>();
    procColumns.add(procedureColumn1);
    procColumns.add(procedureColumn2);

    // With a limit of 3, "dog" (3 characters) fits and stays whole, while "catastrophe" (11
    // characters) is cut to its first three characters followed by "...", giving "cat...".
    Column column1 = new StringColumnImpl("one", 1L, new String[] { "dog", "catastrophe" });
    procedureResult.setColumn(column1);

    final Identifier procIdentifier = new FixedIdentifier("me", "windows", "proc");
    context.checking(new EnhancedExpectations()
    {{
        oneOf(mockQueryOwner).getTableIdentifier(); will(returnValue(procIdentifier));
        oneOf(mockQueryOwner).getKeyColumnName();   will(returnValue(null));
        oneOf(mockQueryOwner).getProcedureColumns();      will(returnValue(procColumns));
        // The limit is read once from the owner during toFacts().
        oneOf(mockQueryOwner).getSSRTextLimit();        ret(3);
      }});
    
    Collection<Fact> facts = procedureResult.toFacts();
    assertNotNull("Facts were null", facts);
    // One column with two rows gives 2 facts.
    assertEquals("Invalid number of facts", 2, facts.size());

    boolean foundDog = false;
    boolean foundCat = false;
    for (Fact fact : facts)
    {
      assertEquals("Invalid data type", DataType.STRING, fact.getDataType());
      assertEquals("Invalid identifier", procIdentifier, fact.getIdentifier());
      assertEquals("Invalid timestamp", PROC_RESULT_TIMESTAMP, fact.getTimestamp());
      assertNull("Invalid key column name", fact.getKeyColumnName());
      assertNull("Invalid key data type", fact.getKeyDataType());
      assertNull("Invalid key value", fact.getKeyValue());

      Object value = fact.getValue();
      String colName = fact.getColumnName();

      if ("one".equalsIgnoreCase(colName))
      {
        String valueString = value.toString();
        // Values are told apart by their first letter because fact order is not fixed.
        if (valueString.startsWith("c"))
        {
          assertEquals("Invalid value: ", "cat...", valueString);
          foundCat = true;
        }
        else if (valueString.startsWith("d"))
        {
          assertEquals("Invalid value: ", "dog", valueString);
          foundDog = true;
        }
        else
        {
          fail("Invalid column value: " + valueString);
        }
      }
      else
      {
        fail("Invalid column name: " + colName);
      }
    }

    // The two flags keep the test from passing if either value is missing, which the loop alone
    // would not catch.
    assertTrue("Missing cat value", foundCat);
    assertTrue("Missing dog value", foundDog);
  }

  /**
   * Test the {@link ProcedureResult#toFacts()} method.
   */
  @Test
  public void testToFactsWithTextLimitZero()
  {
    ProcedureResult.ProcedureResultTestAccessor testAccessor = procedureResult.getTestAccessor();
    assertNotNull("Test accessor was null", testAccessor);

    context.checking(new EnhancedExpectations()
      {{
      oneOf(mockQueryOwner).isSavedToPlayback();
        will(returnValue(Boolean.TRUE));
      }});
    
    testAccessor.initialize(Collections.<ColumnExpression>emptyList(), Collections.<ColumnDataType>emptyList());

    List<ProcedureColumn> procColumns = new ArrayList<ProcedureColumn>();
    procColumns.add(procedureColumn1);
    procColumns.add(procedureColumn2);

    // 200 repetitions of the 10-character block make 2000 characters, and "cat" brings the string
    // to 2003. The builder's capacity is sized to match.
    StringBuilder builder = new StringBuilder(2003);
    for (int i = 0; i < 200; ++i)
    {
      builder.append("1234567890");
    }
    builder.append("cat");
    
    Column column1 = new StringColumnImpl("one", 1L, new String[] {"dog", builder.toString() });
    procedureResult.setColumn(column1);

    final Identifier procIdentifier = new FixedIdentifier("me", "windows", "proc");
    context.checking(new EnhancedExpectations()
    {{
        oneOf(mockQueryOwner).getTableIdentifier(); will(returnValue(procIdentifier));
        oneOf(mockQueryOwner).getKeyColumnName();   will(returnValue(null));
        oneOf(mockQueryOwner).getProcedureColumns();      will(returnValue(procColumns));
        // A limit of 0 still truncates. The expected value keeps the first 2000 characters, which
        // end with the block's final "0", then appends "...", so "cat" is gone.
        oneOf(mockQueryOwner).getSSRTextLimit();        ret(0);
      }});
    
    Collection<Fact> facts = procedureResult.toFacts();
    assertNotNull("Facts were null", facts);
    assertEquals("Invalid number of facts", 2, facts.size());

    boolean foundDog = false;
    boolean foundLong = false;
    for (Fact fact : facts)
    {
      assertEquals("Invalid data type", DataType.STRING, fact.getDataType());
      assertEquals("Invalid identifier", procIdentifier, fact.getIdentifier());
      assertEquals("Invalid timestamp", PROC_RESULT_TIMESTAMP, fact.getTimestamp());
      assertNull("Invalid key column name", fact.getKeyColumnName());
      assertNull("Invalid key data type", fact.getKeyDataType());
      assertNull("Invalid key value", fact.getKeyValue());

      Object value = fact.getValue();
      String colName = fact.getColumnName();

      if ("one".equalsIgnoreCase(colName))
      {
        String valueString = value.toString();
        if (valueString.startsWith("1"))
        {
          assertFalse("Invalid value: " + valueString, valueString.contains("cat"));
          assertTrue("Invalid value: " + valueString, valueString.startsWith("1234567890"));
          assertTrue("Invalid value: " + valueString, valueString.endsWith("0..."));
          // The result is 2003 characters long, the same as the input, only because "..." and the
          // dropped "cat" are both three characters; the content differs.
          assertEquals("Invalid value length: ", 2003, valueString.length());
          foundLong = true;
        }
        else if (valueString.startsWith("d"))
        {
          assertEquals("Invalid value: ", "dog", valueString);
          foundDog = true;
        }
        else
        {
          fail("Invalid column value: " + valueString);
        }
      }
      else
      {
        fail("Invalid column name: " + colName);
      }
    }

    // Both flags must be set, so a missing long value or a missing "dog" value fails even though
    // each fact in the loop passed.
    assertTrue("Missing long string value", foundLong);
    assertTrue("Missing dog value", foundDog);
  }

  /**
   * Test the
   * {@link ProcedureResult#ProcedureResult(QueryOwner, long)}
   * constructor.
   */
  @Test
  public final void testProcedureResultQueryOwnerLong()
  {
    // Uses the result built in before() with the timestamp constructor.
    assertNotNull("Constructor failed", procedureResult);
    assertNotNull("Constructor failed to store query owner", procedureResult.getTestAccessor().getQueryOwner());
  }

  /**
   * Test the
   * {@link ProcedureResult#ProcedureResult(QueryOwner, ExitStatus, String, Failure)}
   * constructor.
   */
  @Test
  public final void testProcedureResultQueryOwnerExitStatusString()
  {
    // The error constructors may read the owner's arguments and procedure columns. These calls are
    // allowed rather than required, and they return empty values.
    checking(new EnhancedExpectations()
    {{
        allowing(mockQueryOwner).hasArguments();                      will(returnValue(Boolean.FALSE));
        allowing(mockQueryOwner).getArguments();                      ret(Arguments.EMPTY_ARGUMENTS.toArgumentMapWithoutDefaults());
        allowing(mockQueryOwner).getProcedureColumns();                     ret(Collections.<ProcedureColumn>emptyList());
    }});
    // A string message given to the constructor is returned unchanged by
    // getErrorAsLocalizedString(), and the exit status is stored as given.
    ProcedureResult procedureResult = new ProcedureResult(mockQueryOwner, ExitStatus.COLLECTOR_ERROR, "Bad collector", Failure.IS_NOISY);
    assertNotNull("Constructor failed", procedureResult);
    assertNotNull("Constructor failed to store query owner", procedureResult.getTestAccessor().getQueryOwner());
    assertNotNull("Constructor failed to store exit status", procedureResult.getExitStatus());
    assertEquals("Constructor failed to store correct exit status;", ExitStatus.COLLECTOR_ERROR, procedureResult.getExitStatus());
    assertNotNull("Constructor failed to store error message", procedureResult.getErrorAsLocalizedString());
    assertEquals("Constructor failed to store correct error message;", "Bad collector", procedureResult.getErrorAsLocalizedString());
  }

  /**
   * Test the
   * {@link ProcedureResult#ProcedureResult(QueryOwner, ExitStatus, Throwable, Failure)} 
   * constructor.
   */
  @Test
  public final void testProcedureResultQueryOwnerExitStatusThrowable()
  {
    checking(new EnhancedExpectations()
    {{
        allowing(mockQueryOwner).hasArguments();                      will(returnValue(Boolean.FALSE));
        allowing(mockQueryOwner).getArguments();                      ret(Arguments.EMPTY_ARGUMENTS.toArgumentMapWithoutDefaults());
        allowing(mockQueryOwner).getProcedureColumns();                     ret(Collections.<ProcedureColumn>emptyList());
    }});
    Exception throwable = new ADKException("wrong");
    // With a Throwable, the localized error text is the exception's message, "wrong", and the same
    // exception object is returned by getException().
    ProcedureResult procedureResult = new ProcedureResult(mockQueryOwner, ExitStatus.EXECUTION_FAILURE, throwable, Failure.IS_NOISY);
    assertNotNull("Constructor failed", procedureResult);
    assertNotNull("Constructor failed to store query owner", procedureResult.getTestAccessor().getQueryOwner());
    assertNotNull("Constructor failed to store exit status", procedureResult.getExitStatus());
    assertEquals("Constructor failed to store correct exit status;", ExitStatus.EXECUTION_FAILURE, procedureResult.getExitStatus());
    assertNotNull("Constructor failed to store error message", procedureResult.getErrorAsLocalizedString());
    assertEquals("Constructor failed to store correct error message;", "wrong", procedureResult.getErrorAsLocalizedString());
    assertNotNull("Constructor failed to store throwable", procedureResult.getException());
    assertEquals("Constructor failed to store correct throwable;", throwable, procedureResult.getException());
  }

  /**
   * Tests the {@link ProcedureResult#setError(int, Object[])} method.
   */
  @Test
  public final void testSetError()
  {
    // A freshly built result starts as EXECUTION_UNDEFINED.
    assertEquals("Constructor failed to set correct exit status;", ExitStatus.EXECUTION_UNDEFINED, procedureResult.getExitStatus());
    
    // setError records both the code and the text, and also moves the status to EXECUTION_FAILURE.
    // The single array element becomes the message "my bad".
    procedureResult.setError(999, new String[] { "my bad" });    
    assertEquals("setError failed to set exit status;", ExitStatus.EXECUTION_FAILURE, procedureResult.getExitStatus());
    assertEquals("setError failed to set exit code;", 999, procedureResult.getErrorCode());
    assertNotNull("setError failed to store error message", procedureResult.getErrorAsLocalizedString());
    assertEquals("setError failed to store correct error message;", "my bad", procedureResult.getErrorAsLocalizedString());
  }

  /**
   * Test the {@link ProcedureResult#getFinishTime()} method.
   */
  @Test
  public final void testGetTimestamp()
  {
    // The finish time is the timestamp passed to the constructor in before().
    assertEquals("getTimestamp failed;", PROC_RESULT_TIMESTAMP, procedureResult.getFinishTime());
  }

  /**
   * Test the {@link ProcedureResult#isCollectedWithinMiniumRefreshInterval()} method.
   */
  @Test
  public final void testIsCollectedWithinMiniumRefreshInterval()
  {
    // The shared result is replaced with one stamped at the current time, so the refresh window
    // below is measured from roughly now.
    final Query mockQuery = mock(Query.class);
    final List<ColumnExpression> columnExpressionList = new ArrayList<ColumnExpression>();
    final List<ColumnDataType> dataTypeList = new ArrayList<ColumnDataType>();
    final List<ProcedureColumn> procedureColumnExpressionList = new ArrayList<ProcedureColumn>();
    
    checking(new EnhancedExpectations()
      {{
      allowing(mockQueryOwner).isSavedToPlayback(); will(returnValue(Boolean.TRUE));
      allowing(mockQueryOwner).hasArguments(); will(returnValue(Boolean.FALSE));
      allowing(mockQueryOwner).getProcedureColumns();  will(returnValue(procedureColumnExpressionList));
      allowing(mockQueryOwner).getMonitoredEntityName(); will(returnValue("me"));
      allowing(mockQueryOwner).getProcedureName();       will(returnValue("proc"));
      }});
    
    procedureResult = new ProcedureResult(mockQueryOwner, System.currentTimeMillis());
    procedureResult.getTestAccessor().initialize(columnExpressionList, dataTypeList);
    // The 1000L argument is the interval checked below: within 1000 ms of collection the result
    // counts as collected within the minimum refresh interval.
    procedureResult.generateProcedureOutputColumns(mockQuery, Collections.<String,Argument> emptyMap(), 1000L, Failure.IS_NOISY);

    assertTrue("isCollectedWithinMiniumRefreshInterval failed", procedureResult.isCollectedWithinMiniumRefreshInterval());
    // Sleeping 1100 ms, 100 ms past the interval, turns the check false. As a result this test
    // takes more than a second.
    TimeUtils.deepSleep(1100L);
    assertFalse("isCollectedWithinMiniumRefreshInterval failed", procedureResult.isCollectedWithinMiniumRefreshInterval());
  }

  /**
   * Tests the {@link ProcedureResult#setErrorCode(int)} method.
   */
  @Test
  public final void testSetErrorCode()
  {
    assertEquals("Constructor failed to set correct exit status;", ExitStatus.EXECUTION_UNDEFINED, procedureResult.getExitStatus());
    
    // Setting only a code also marks the result as failed. The localized error text is then the
    // empty string, not null.
    procedureResult.setErrorCode(505);    
    assertEquals("setError failed to set exit status;", ExitStatus.EXECUTION_FAILURE, procedureResult.getExitStatus());
    assertEquals("setError failed to set exit code;", 505, procedureResult.getErrorCode());
    assertNotNull("setError failed to store error message", procedureResult.getErrorAsLocalizedString());
    assertEquals("setError failed to store correct error message;", "", procedureResult.getErrorAsLocalizedString());
  }

  /**
   * Tests the {@link ProcedureResult#setErrorText(Object[])} method.
   */
  @Test
  public final void testSetErrorTextStringArray()
  {
    // The first element is the message pattern and the rest fill its placeholders: "{0}" takes
    // "Blast", giving "Damn and Blast".
    procedureResult.setErrorText(new String[] { "Damn and {0}", "Blast" });    
    assertNotNull("setError failed to store error message", procedureResult.getErrorAsLocalizedString());
    assertEquals("setError failed to store correct error message;", "Damn and Blast", procedureResult.getErrorAsLocalizedString());
  }

  /**
   * Tests the {@link ProcedureResult#setErrorText(String)} method.
   */
  @Test
  public final void testSetErrorTextString()
  {
    procedureResult.setErrorText("No good");    
    assertNotNull("setError failed to store error message", procedureResult.getErrorAsLocalizedString());
    assertEquals("setError failed to store correct error message;", "No good", procedureResult.getErrorAsLocalizedString());
  }

  /**
   * Tests the {@link ProcedureResult#setExitStatus(ExitStatus)} method.
   */
  @Test
  public final void testSetExitStatus()
  {
    // setExitStatus stores the status as given; only the getter is checked here.
    procedureResult.setExitStatus(ExitStatus.GUARD_EXPRESSION_FAILED);    
    assertEquals("setExitStatus failed to set exit status;", ExitStatus.GUARD_EXPRESSION_FAILED, procedureResult.getExitStatus());
  }

  /**
   * Tests the {@link ProcedureResult#setPersistent(boolean)} method.
   */
  @Test
  public final void testSetPersistent()
  {
    // Results start out non-persistent.
    assertFalse("ProcedureResult should not be persistent yet", procedureResult.isPersistent());
    procedureResult.setPersistent(true);    
    assertTrue("ProcedureResult should be persistent now", procedureResult.isPersistent());
  }

  /**
   * Tests the {@link ProcedureResult#getErrorCodeAsString()} method.
   */
  @Test
  public final void testGetErrorCodeAsString()
  {
    // The numeric code is rendered as its decimal string, so 412 becomes "412".
    procedureResult.setErrorCode(412);
    
    assertNotNull("getErrorCodeAsString failed", procedureResult.getErrorCodeAsString());
    assertEquals("getErrorCodeAsString failed", "412", procedureResult.getErrorCodeAsString());
  }

  /**
   * Tests the {@link ProcedureResult#getErrorText()} method.
   */
  @Test
  public final void testGetErrorText()
  {
    // getErrorText() returns the raw elements, unformatted. Both sides are turned into lists, so
    // the contents are compared rather than array identity.
    procedureResult.setErrorText(new String[] { "not good enough", " mate" });
    
    assertNotNull("getErrorText failed", procedureResult.getErrorText());
    assertEquals("getErrorText failed", com.raldaro.adk.util.collection.CollectionUtils.createList(new String[] { "not good enough", " mate" }), com.raldaro.adk.util.collection.CollectionUtils.createList(procedureResult.getErrorText()));
  }
  
  /**
   * Shared expectations for the fail() tests: fail() may read arguments and procedure columns
   * while it generates output columns. Each call adds another set of permissive expectations, so
   * calling it again from chained tests is harmless.
   */
  private void initCheckingForFail()
  {
    checking(new EnhancedExpectations()
    {{
        allowing(mockQueryOwner).hasArguments();                       will(returnValue(Boolean.FALSE));
        allowing(mockQueryOwner).getArguments();                       ret(Arguments.EMPTY_ARGUMENTS.toArgumentMapWithoutDefaults());
        allowing(mockQueryOwner).getProcedureColumns();                      ret(Collections.<ProcedureColumn>emptyList());
    }});    
  }

  /**
   * Tests the {@link ProcedureResult#hasFailedLoudly()} method.
   */
  @Test
  public final void testHasFailedLoudly()
  {
    initCheckingForFail();
    
    // Starting from EXECUTION_SUCCESS gives a known successful status for the first false check.
    procedureResult.setExitStatus(ExitStatus.EXECUTION_SUCCESS);
    assertFalse("hasFailedLoudly should be false initially", procedureResult.hasFailedLoudly());
    
    // The five-argument fail() takes the argument map, the noisiness, the status, a throwable
    // (null here) and a message. Failure.IS_NOISY makes the failure loud, and the accessor check
    // below shows that output columns are generated as part of failing.
    procedureResult.fail(Arguments.EMPTY_ARGUMENTS.toArgumentMapWithoutDefaults(), Failure.IS_NOISY, ExitStatus.COLLECTOR_EXCEPTION, null, "failed");
    assertTrue("hasFailedLoudly failed",  procedureResult.hasFailedLoudly());
    assertTrue("Expected output columns to be generated", procedureResult.getTestAccessor().hasGeneratedOutputColumns());
  }

  /**
   * Tests the {@link ProcedureResult#hasFailedSilently()} method.
   */
  @Test
  public final void testHasFailedSilently()
  {
    initCheckingForFail();
    
    procedureResult.setExitStatus(ExitStatus.EXECUTION_SUCCESS);
    assertFalse("hasFailedSilently should be false initially", procedureResult.hasFailedLoudly());
    
    // Failure.IS_SILENT selects silent failure. hasFailedSilently() becomes true while the status
    // is set to COLLECTOR_EXCEPTION as before.
    procedureResult.fail(Arguments.EMPTY_ARGUMENTS.toArgumentMapWithoutDefaults(), Failure.IS_SILENT, ExitStatus.COLLECTOR_EXCEPTION, null, "failed");
    assertTrue("hasFailedSilently failed",  procedureResult.hasFailedSilently());
    assertTrue("Expected output columns to be generated", procedureResult.getTestAccessor().hasGeneratedOutputColumns());
  }

  /**
   * Tests the {@link ProcedureResult#hasFailed()} method.
   */
  @Test
  public final void testHasFailed()
  {
    initCheckingForFail();
    
    procedureResult.setExitStatus(ExitStatus.EXECUTION_SUCCESS);
    assertFalse("hasFailed failed",  procedureResult.hasFailed());
    
    // The loud and silent tests are reused as steps, and each runs fail() on the shared result.
    // Resetting to EXECUTION_SUCCESS between them shows that hasFailed() follows the current
    // status and turns false again.
    testHasFailedLoudly();    
    assertTrue("hasFailed failed",   procedureResult.hasFailed());

    procedureResult.setExitStatus(ExitStatus.EXECUTION_SUCCESS);
    assertFalse("hasFailed failed",  procedureResult.hasFailed());
    
    testHasFailedSilently();
    assertTrue("hasFailed failed",  procedureResult.hasFailed());
    
    assertTrue("Expected output columns to be generated", procedureResult.getTestAccessor().hasGeneratedOutputColumns());
  }

  /**
   * Tests the {@link ProcedureResult#fail(Map, Failure, ExitStatus, Throwable)}
   * method.
   */
  @Test
  public final void testFailExitStatusThrowable()
  {
    initCheckingForFail();
    
    Exception throwable = new ADKException("bzzzz");
    // The four-argument fail() takes a throwable instead of a message. The exception is stored as
    // given, and the status becomes EXECUTION_DISABLED.
    procedureResult.fail(Arguments.EMPTY_ARGUMENTS.toArgumentMapWithoutDefaults(), Failure.IS_NOISY, ExitStatus.EXECUTION_DISABLED, throwable);
    assertNotNull("fail() failed to store exit status", procedureResult.getExitStatus());
    assertEquals("fail() failed to store correct exit status;", ExitStatus.EXECUTION_DISABLED, procedureResult.getExitStatus());
    assertNotNull("fail() failed to store throwable", procedureResult.getException());
    assertEquals("fail() failed to store correct throwable;", throwable, procedureResult.getException());
    assertTrue("Expected output columns to be generated", procedureResult.getTestAccessor().hasGeneratedOutputColumns());
  }

  /**
   * Tests the {@link ProcedureResult#fail(Map, Failure, ExitStatus, Throwable)}
   * method.
   */
  @Test
  public final void testFailExitStatus()
  {
    initCheckingForFail();
    
    procedureResult.fail(Arguments.EMPTY_ARGUMENTS.toArgumentMapWithoutDefaults(), Failure.IS_NOISY, ExitStatus.BAD_ARGUMENT, null, "failed");
    assertNotNull("fail() failed to store exit status", procedureResult.getExitStatus());
    assertEquals("fail() failed to store correct exit status;", ExitStatus.BAD_ARGUMENT, procedureResult.getExitStatus());
    assertTrue("fail() failed", procedureResult.hasFailed());
    assertTrue("fail() failed", procedureResult.hasFailedLoudly());
    assertTrue("Expected output columns to be generated", procedureResult.getTestAccessor().hasGeneratedOutputColumns());
  }

  /**
   * Tests the {@link ProcedureResult#fail(Map, Failure, ExitStatus, Throwable)}
   * method.
   */
  @Test
  public final void testFailExitStatusString()
  {
    initCheckingForFail();
    
    procedureResult.fail(Arguments.EMPTY_ARGUMENTS.toArgumentMapWithoutDefaults(), Failure.IS_NOISY, ExitStatus.BAD_ARGUMENT, null, "failed");
    assertNotNull("fail() failed to store exit status", procedureResult.getExitStatus());
    assertEquals("fail() failed to store correct exit status;", ExitStatus.BAD_ARGUMENT, procedureResult.getExitStatus());
    assertTrue("fail() failed", procedureResult.hasFailed());
    assertTrue("fail() failed", procedureResult.hasFailedLoudly());
    assertTrue("Expected output columns to be generated", procedureResult.getTestAccessor().hasGeneratedOutputColumns());
  }

  /**
   * Tests the {@link ProcedureResult#fail(Map, Failure, ExitStatus, Throwable)}
   * method.
   */
  @Test
  public final void testFailSilentlyExitStatusSilentProcedureFailureException()
  {
    initCheckingForFail();
    
    Throwable throwable = new ADKException("silent");
    Exception exception = new Exception(throwable);
    // The wrapping Exception is what getException() returns, not its ADKException cause. A silent
    // failure sets hasFailedSilently() but not hasFailedLoudly().
    procedureResult.fail(Arguments.EMPTY_ARGUMENTS.toArgumentMapWithoutDefaults(), Failure.IS_SILENT, ExitStatus.INTERNAL_EXCEPTION, exception);

    assertTrue("failSilently() failed", procedureResult.hasFailed());
    assertTrue("failSilently() failed", procedureResult.hasFailedSilently());
    assertFalse("failSilently() failed", procedureResult.hasFailedLoudly());
    assertNotNull("failSilently() failed to store exit status", procedureResult.getExitStatus());
    assertEquals("failSilently() failed to store correct exit status;", ExitStatus.INTERNAL_EXCEPTION, procedureResult.getExitStatus());
    assertNotNull("failSilently() failed to store throwable", procedureResult.getException());
    assertEquals("failSilently() failed to store correct throwable;", exception, procedureResult.getException());
    assertTrue("Expected output columns to be generated", procedureResult.getTestAccessor().hasGeneratedOutputColumns());
  }

  /**
   * Tests the {@link ProcedureResult#fail(Map, Failure, ExitStatus, Throwable)}
   * method.
   */
  @Test
  public final void testFailSilentlyExitStatusString()
  {
    initCheckingForFail();
    
    // A silent failure with a message and no throwable: getException() stays null and the message
    // "shhhh" becomes the localized error.
    procedureResult.fail(Arguments.EMPTY_ARGUMENTS.toArgumentMapWithoutDefaults(), Failure.IS_SILENT, ExitStatus.CUSTOMER_OBJECT_OUT, null, "shhhh");
    assertTrue("failSilently() failed", procedureResult.hasFailed());
    assertTrue("failSilently() failed", procedureResult.hasFailedSilently());
    assertFalse("failSilently() failed", procedureResult.hasFailedLoudly());
    assertNotNull("failSilently() failed to store exit status", procedureResult.getExitStatus());
    assertEquals("failSilently() failed to store correct exit status;", ExitStatus.CUSTOMER_OBJECT_OUT, procedureResult.getExitStatus());
    assertNull("failSilently() stored a throwable", procedureResult.getException());
    assertEquals("failSilently() failed to store correct error message;", "shhhh", procedureResult.getErrorAsLocalizedString());
    assertTrue("Expected output columns to be generated", procedureResult.getTestAccessor().hasGeneratedOutputColumns());
  }

  /**
   * Tests the {@link ProcedureResult#fail(Map, Failure, ExitStatus, Throwable)}
   * method.
   */
  @Test
  public final void testFailSilentlyExitStatus()
  {
    initCheckingForFail();
    
    procedureResult.fail(Arguments.EMPTY_ARGUMENTS.toArgumentMapWithoutDefaults(), Failure.IS_SILENT, ExitStatus.CUSTOMER_OBJECT_INITIALIZING, null, "failed");
    assertTrue("hasFailed() is false",     procedureResult.hasFailed());
    assertTrue("hasFailedSilently() is false",   procedureResult.hasFailedSilently());
    assertFalse("hasFailedLoudly() is true", procedureResult.hasFailedLoudly());
    assertNotNull("failSilently() failed to store exit status", procedureResult.getExitStatus());
    assertEquals("failSilently() failed to store correct exit status;", ExitStatus.CUSTOMER_OBJECT_INITIALIZING, procedureResult.getExitStatus());
    assertNull("failSilently() stored a throwable", procedureResult.getException());
    assertEquals("failSilently() failed to store correct error message;", "failed", procedureResult.getErrorAsLocalizedString());
    assertTrue("Expected output columns to be generated", procedureResult.getTestAccessor().hasGeneratedOutputColumns());
  }

  /**
   * Builds a fresh result with columns "one" and "two", whose expressions are the constants 1.0
   * and 2.0 and whose types are both DOUBLE, and stores it in the shared field. Passing true also
   * generates the output columns with a 100 ms interval. Callers passing false get only the query
   * output columns that initialize() creates.
   */
  private void createOutput(boolean generateProcedureOutputColumns)
  {
    final Query mockQuery = mock(Query.class);
    List<ColumnExpression> columnExpressionList = new ArrayList<ColumnExpression>();
    columnExpressionList.add(new ColumnExpression("one", "1.0"));
    columnExpressionList.add(new ColumnExpression("two", "2.0"));

    List<ColumnDataType> dataTypeList = new ArrayList<ColumnDataType>();
    dataTypeList.add(new ColumnDataType("one", DataType.DOUBLE));
    dataTypeList.add(new ColumnDataType("two", DataType.DOUBLE));

    final List<ProcedureColumn> procedureColumnExpressionList = new ArrayList<ProcedureColumn>();
    procedureColumnExpressionList.add(procedureColumn1);
    procedureColumnExpressionList.add(procedureColumn2);
    
    checking(new EnhancedExpectations()
    {{
        // These owner answers are allowed any number of times, because both initialize() and
        // generation consult them.
        allowing(mockQueryOwner).isSavedToPlayback(); will(returnValue(Boolean.TRUE));
        allowing(mockQueryOwner).hasArguments(); will(returnValue(Boolean.FALSE));
        allowing(mockQueryOwner).getProcedureColumns();  will(returnValue(procedureColumnExpressionList));
        allowing(mockQueryOwner).getMonitoredEntityName(); will(returnValue("me"));
        allowing(mockQueryOwner).getProcedureName();       will(returnValue("proc"));
      }});

    // Uses the constructor without a timestamp; as testNotResettingFinishTime shows, such a result
    // takes its finish time from generation.
    procedureResult = new ProcedureResult(mockQueryOwner);
    procedureResult.setExitStatus(ExitStatus.EXECUTION_SUCCESS);
    // initialize() creates the query output columns from the expression and type lists; the
    // getQueryOutputColumn tests rely on this even when nothing is generated.
    procedureResult.getTestAccessor().initialize(columnExpressionList, dataTypeList);
    if (generateProcedureOutputColumns)
    {
      procedureResult.generateProcedureOutputColumns(mockQuery, Collections.<String,Argument> emptyMap(), 100L, Failure.IS_NOISY);
    }
  }
  
  /**
   * Tests the {@link ProcedureResult#getQueryOutputColumn(String)} method.
   */
  @Test
  public final void testGetQueryOutputColumnString()
  {
    createOutput(false);
    Column queryOutputColumn = procedureResult.getQueryOutputColumn("one");
    assertNotNull("getQueryOutputColumn() failed to return column 'one'", queryOutputColumn);
    assertEquals("getQueryOutputColumn() returned wrong column;", "one", queryOutputColumn.getName());
    Column queryOutputColumn2 = procedureResult.getQueryOutputColumn("two");
    assertNotNull("getQueryOutputColumn() failed to return column 'two'", queryOutputColumn2);
    assertEquals("getQueryOutputColumn() returned wrong column;", "two", queryOutputColumn2.getName());
    Column queryOutputColumn3 = procedureResult.getQueryOutputColumn("three");
    assertNull("getQueryOutputColumn() returned non-existent column 'three'", queryOutputColumn3);
  }

  /**
   * Test the 
   * {@link ProcedureResult#getQueryOutputColumnCount()}
   * method.
   */
  @Test
  public final void testGetQueryOutputColumnCount()
  {
    // The result from before() was never initialized, so it has no query output columns; after
    // createOutput() there are two.
    assertEquals("getQueryOutputColumnCount() returned wrong count;",  0L, procedureResult.getQueryOutputColumnCount());
    
    createOutput(false);
    assertEquals("getQueryOutputColumnCount() returned wrong count;", 2L, procedureResult.getQueryOutputColumnCount());
  }

  /**
   * Test the {@link ProcedureResult#getQueryOutputColumns()} method.
   */
  @Test
  public final void testGetQueryOutputColumns()
  {
    Collection<Column> queryOutputColumns = procedureResult.getQueryOutputColumns();
    assertNotNull("getQueryOutputColumns() failed to return columns", queryOutputColumns);
    assertEquals("getQueryOutputColumns() returned wrong number of columns;", 0, queryOutputColumns.size());
    
    createOutput(false);
    queryOutputColumns = procedureResult.getQueryOutputColumns();
    assertNotNull("getQueryOutputColumns() failed to return columns", queryOutputColumns);
    assertEquals("getQueryOutputColumns() returned wrong number of columns;", 2, queryOutputColumns.size());
    Iterator<Column> iterator = queryOutputColumns.iterator();
    Column colA = iterator.next();
    Column colB = iterator.next();
    assertFalse("Wrong output columns", colA.getName().equals(colB.getName()));
    String names = colA.getName() + colB.getName();
    // The iteration order is asserted exactly, with "two" before "one", so a change in the
    // ordering of the returned collection would fail this check.
    assertEquals("getQueryOutputColumns() returned wrong columns;", "twoone", names);    
  }

  /**
   * Test the 
   * {@link ProcedureResult#generateProcedureOutputColumns}
   * method.
   */
  @Test
  public final void testGenerateProcedureOutputColumns()
  {
    final Query mockQuery = mock(Query.class, "mockQuery2");
    final DataService mockDataService = mock(DataService.class);
    final Identifier tableID = new FixedIdentifier("me", "windows","proc");
    
    // Mocks of the same type get distinct names so that two ColumnHistory mocks and two Column
    // mocks can coexist in one test.
    final ColumnHistory mockColumnTimeSeries1 = mock(ColumnHistory.class, "ColumnTimeSeries1");
    final ColumnHistory mockColumnTimeSeries2 = mock(ColumnHistory.class, "ColumnTimeSeries2");
    
    final Column mockColumn1 = mock(Column.class, "Column1");
    final Column mockColumn2 = mock(Column.class, "Column2");
    
    checking(new EnhancedExpectations()
    {{
      allowing(mockQueryOwner).getPackageName(); will(returnValue("windows"));
      allowing(mockQueryOwner).getProcedureColumn("one");    will(returnValue(procedureColumn1));
      allowing(mockQueryOwner).getProcedureColumn("two");    will(returnValue(procedureColumn2));
      allowing(mockQueryOwner).getTableIdentifier();         will(returnValue(tableID));
      // The query has no expression group, and the expectations allow a JythonExpressionGroup to
      // be set on it during generation.
      allowing(mockQuery).getExpressionGroup(); will(returnValue(null));
      allowing(mockQuery).setExpressionGroup(with(any(JythonExpressionGroup.class)));
      // The data service reports "one" and "two" as the table's columns. The two column-history
      // requests are each expected once, in order: the first returns the history ending in 1.1 and
      // the second the one ending in 2.2.
      allowing(mockDataService).getTableColumnNames(tableID); will(returnValue(CollectionUtils.createList("one", "two")));

      oneOf(mockDataService).getColumnHistory(with(any(Identifier.class)), with(any(Arguments.class))); will(returnValue(mockColumnTimeSeries1));
      oneOf(mockDataService).getColumnHistory(with(any(Identifier.class)), with(any(Arguments.class))); will(returnValue(mockColumnTimeSeries2));

      allowing(mockColumnTimeSeries1).getLastColumn(); will(returnValue(mockColumn1));
      allowing(mockColumnTimeSeries2).getLastColumn(); will(returnValue(mockColumn2));
      
      // Each mocked column is an immutable, single-row DOUBLE column whose row 0 is not null.
      allowing(mockColumn1).isMutable();               will(returnValue(Boolean.FALSE));
      allowing(mockColumn1).size();                    will(returnValue(1));
      allowing(mockColumn1).getDataType();             will(returnValue(DataType.DOUBLE));
      allowing(mockColumn1).isNumericColumnType();     will(returnValue(Boolean.TRUE));
      allowing(mockColumn1).isNull(0);                 will(returnValue(Boolean.FALSE));
      allowing(mockColumn1).getDoubleValue(0);         will(returnValue(1.1));
      allowing(mockColumn1).getName();                 will(returnValue("one"));


      allowing(mockColumn2).isMutable();               will(returnValue(Boolean.FALSE));
      allowing(mockColumn2).size();                    will(returnValue(1));
      allowing(mockColumn2).getDataType();             will(returnValue(DataType.DOUBLE));
      allowing(mockColumn2).isNumericColumnType();     will(returnValue(Boolean.TRUE));
      allowing(mockColumn2).isNull(0);                 will(returnValue(Boolean.FALSE));
      allowing(mockColumn2).getDoubleValue(0);         will(returnValue(2.2));
      allowing(mockColumn2).getName();                 will(returnValue("two"));
    }});
    // ExpressionFactory is a singleton, so this data service stays set for any later test in the
    // same run.
    ExpressionFactory.getInstance().setDataService(mockDataService);
    
    Collection<Column> outputColumns = procedureResult.getOutputColumns();
    assertNotNull("getOutputColumns() failed to return columns", outputColumns);
    assertEquals("getOutputColumns() returned wrong number of columns;", 0, outputColumns.size());

    // createOutput(false) replaces the shared result without generating, so generation below runs
    // against this test's own query and data service mocks.
    createOutput(false);
    procedureResult.setExitStatus(ExitStatus.EXECUTION_SUCCESS);
    procedureResult.generateProcedureOutputColumns(mockQuery, Collections.<String,Argument> emptyMap(), 100L, Failure.IS_NOISY);
    outputColumns = procedureResult.getOutputColumns();
    assertNotNull("getOutputColumns() failed to return columns", outputColumns);
    // Six columns: the two procedure columns plus _exit, _errorcode, _errortext and _executetime.
    assertEquals("getOutputColumns() returned wrong number of columns;", 6, outputColumns.size());
    
    Column col1Found = null;
    Column col2Found = null;
    String names = "";
    for (Column column : outputColumns)
    {
      names += column.getName() + ",";
      if (column.getName().equals("one"))
      {
        col1Found = column;  
      }
      else if (column.getName().equals("two"))
      {
        col2Found = column;  
      }
    }
    // The concatenated names fix the exact iteration order of getOutputColumns().
    assertEquals("getOutputColumns() returned wrong columns;", "_errortext,two,_exit,_errorcode,_executetime,one,", names);    
    assertNotNull("getOutputColumns() failed to return column 'one'", col1Found);
    assertNotNull("getOutputColumns() failed to return column 'two'", col2Found);
  }
  
  /**
   * Test the {@link ProcedureResult#getQueryOutputColumn(int)} method.
   */
  @Test
  public final void testGetQueryOutputColumnInt()
  {
    createOutput(false);
    // Index order follows the expression list built in createOutput(): index 0 is "one" and index
    // 1 is "two".
    Column queryOutputColumn1 = procedureResult.getQueryOutputColumn(0);
    assertNotNull("getQueryOutputColumn() failed to return column 'one'", queryOutputColumn1);
    assertEquals("getQueryOutputColumn() returned wrong column;", "one", queryOutputColumn1.getName());

    Column queryOutputColumn2 = procedureResult.getQueryOutputColumn(1);
    assertNotNull("getQueryOutputColumn() failed to return column 'two'", queryOutputColumn2);
    assertEquals("getQueryOutputColumn() returned wrong column;", "two", queryOutputColumn2.getName());
  }

  /**
   * Test the {@link ProcedureResult#ignoreFailure()} method.
   */
  @Test
  public final void testIgnoreFailure()
  {
    // The loud-failure test leaves the shared result failed with COLLECTOR_EXCEPTION.
    testHasFailedLoudly();    
    
    assertEquals("wrong exit status", ExitStatus.COLLECTOR_EXCEPTION, procedureResult.getExitStatus());
    // ignoreFailure() clears the loud failure and sets the status to EXECUTION_SUCCESS.
    procedureResult.ignoreFailure();
    assertFalse("hasFailedLoudly should be false now", procedureResult.hasFailedLoudly());
    assertEquals("ignoreFailure should reset exit status", ExitStatus.EXECUTION_SUCCESS, procedureResult.getExitStatus());
  }

  /**
   * Test the {@link ProcedureResult#getProcedureOutputColumn(String)} method.
   */
  @Test
  public final void testGetProcedureOutputColumn()
  {
    // Relies on the previous test to leave a result with generated output columns.
    testGenerateProcedureOutputColumns();
    
    Column procedureOutputColumn1 = procedureResult.getProcedureOutputColumn("one");
    assertNotNull("getProcedureOutputColumn failed to return column 'one'", procedureOutputColumn1);
    Column procedureOutputColumn2 = procedureResult.getProcedureOutputColumn("two");
    assertNotNull("getProcedureOutputColumn failed to return column 'two'", procedureOutputColumn2);
    // An unknown name returns null rather than throwing.
    Column procedureOutputColumn3 = procedureResult.getProcedureOutputColumn("three");
    assertNull("getProcedureOutputColumn return non-existent column 'three'", procedureOutputColumn3);
  }

  /**
   * Test the 
   * {@link ProcedureResult#getProcedureColumnDefinitions()}
   * method.
   */
  @Test
  public final void testGetProcedureColumnDefinitions()
  {
    // Only a non-null collection is checked here.
    createOutput(false);
    Collection<ProcedureColumn> procedureColumnDefinitions = procedureResult.getProcedureColumnDefinitions();
    assertNotNull("getProcedureColumnDefinitions failed to return column definitions", procedureColumnDefinitions);
  }

  /**
   * Test the
   * {@link ProcedureResult#getColumn(String)}
   * method.
   */
  @Test
  public final void testGetColumn()
  {
    createOutput(false);
    // getColumn accepts a bare column name or one qualified with the procedure name "proc". An
    // expression such as "100 - proc.one" resolves to null.
    Column column1 = procedureResult.getColumn("one");
    assertNotNull("getColumn failed to return column 'one'", column1);
    assertEquals("getColumn() returned wrong column;", "one", column1.getName());
    
    Column column2 = procedureResult.getColumn("two");
    assertNotNull("getColumn failed to return column 'two'", column2);
    assertEquals("getColumn() returned wrong column;", "two", column2.getName());

    Column column3 = procedureResult.getColumn("proc.one");
    assertNotNull("getColumn failed to return column 'one'", column3);
    assertEquals("getColumn() returned wrong column;", "one", column3.getName());
    
    Column column4 = procedureResult.getColumn("100 - proc.one");
    assertNull("getColumn returned column unexpectedly", column4);
  }

  /**
   * tests the
   * {@link ProcedureResult#getKeyColumnName()} method.
   */
  @Test
  public final void testGetKeyColumnName()
  {
    checking(new EnhancedExpectations() 
    {{
        // The two oneOf expectations are used in order, so the first call gets null and the second
        // "proc.key". getKeyColumnName() returns the owner's qualified name unchanged, including
        // null.
        oneOf(mockQueryOwner).getQualifiedKeyColumnName(); will(returnValue(null));
        oneOf(mockQueryOwner).getQualifiedKeyColumnName(); will(returnValue("proc.key"));
      }});

    String keyColumnName = procedureResult.getKeyColumnName();
    assertNull("getKeyColumnName returned a name", keyColumnName);
    
    keyColumnName = procedureResult.getKeyColumnName();
    assertNotNull("getKeyColumnName returned null", keyColumnName);
    assertEquals("getKeyColumnName() returned wrong name;", "proc.key", keyColumnName);

  }

  /**
   * tests the
   * {@link ProcedureResult#getTableIdentifier()} method.
   */
  @Test
  public final void testGetTableIdentifier()
  {
    final Identifier tableID = new FixedIdentifier("me", "windows", "proc");
    
    checking(new EnhancedExpectations() 
    {{
        // Exactly one call: the identifier comes from the owner, and it compares equal to a
        // freshly built identifier with the same parts.
        oneOf(mockQueryOwner).getTableIdentifier(); will(returnValue(tableID));
    }});

    Identifier tableIdentifier = procedureResult.getTableIdentifier();
    assertNotNull("getTableIdentifier() failed to return an identifier", tableIdentifier);
    assertEquals("getTableIdentifier() returned wrong identifier;", new FixedIdentifier("me", "windows", "proc"), tableIdentifier);
  }

  /**
   * Tests the {@link ProcedureResult#setColumn(Column)} method.
   */
  @Test
  public final void testSetColumn()
  {
    testGenerateProcedureOutputColumns();
    
    Column column1 = procedureResult.getProcedureOutputColumn("one");
    final Column mockColumn1 = mock(Column.class, "Column1Extra");
    checking(new EnhancedExpectations() 
    {{
        // setColumn reads the new column's name exactly once to find which column to replace.
        oneOf(mockColumn1).getName(); will(returnValue("one"));
      }});
    procedureResult.setColumn(mockColumn1);
    Column column1After = procedureResult.getProcedureOutputColumn("one");
    // After replacement, getProcedureOutputColumn("one") returns a different object from before.
    assertNotSame("Column 'one' was not replaced;", column1, column1After);
  }

  /**
   * Tests the {@link ProcedureResult#populateFromDataSet(DataRow)}
   * method.
   */
  @Test
  public final void testPopulateFromDataSet()
  {
    final DataRow mockDataSet = mock(DataRow.class);
    final Column mockColumn1 = mock(Column.class, "Column1Extra");
    final Column mockColumn2 = mock(Column.class, "Column2Extra");
    final List<Column> columnList = CollectionUtils.createList(mockColumn1, mockColumn2);

    // The shared result has no procedure output columns yet.
    assertNull("Expected no columns", procedureResult.getProcedureOutputColumn("one"));
    assertNull("Expected no columns", procedureResult.getProcedureOutputColumn("two"));

    checking(new EnhancedExpectations() 
    {{
        // The data row's columns are read once and each column's timestamp once; names may be read
        // any number of times.
        oneOf(mockDataSet).getColumns();       will(returnValue(columnList));

        allowing(mockColumn1).getName();       will(returnValue("one"));
        oneOf(mockColumn1).getTimeStamp();     will(returnValue(new Long(PROC_RESULT_TIMESTAMP)));
        
        allowing(mockColumn2).getName();       will(returnValue("two"));
        oneOf(mockColumn2).getTimeStamp();     will(returnValue(new Long(PROC_RESULT_TIMESTAMP)));
    }});
    
    // A local result shadows the field, so the populated columns are checked on this instance.
    ProcedureResult procedureResult = new ProcedureResult(mockQueryOwner, PROC_RESULT_TIMESTAMP);
    procedureResult.setExitStatus(ExitStatus.EXECUTION_SUCCESS);
    procedureResult.populateFromDataSet(mockDataSet);

    Column column1After = procedureResult.getProcedureOutputColumn("one");
    assertNotNull("populateFromDataSet() failed to fill columns", column1After);
    Column column2After = procedureResult.getProcedureOutputColumn("two");
    assertNotNull("populateFromDataSet() failed to fill columns", column2After);
  }

  /**
   * Checks how the constructor's timestamp argument decides the finish and start times.
   */
  @Test
  public void testOverridingFinishTimeConstructor()
  {
    long time = System.currentTimeMillis();
    // A timestamp of 0 sets no finish time: getFinishTime() returns -1, and the start time is not
    // earlier than the clock reading taken before construction.
    procedureResult = new ProcedureResult(mockQueryOwner, 0L);
    assertTrue("", procedureResult.getFinishTime() == -1L);
    assertTrue("", procedureResult.getStartTime() >= time);

    // A positive timestamp T gives finish time T and start time T - 1.
    procedureResult = new ProcedureResult(mockQueryOwner, PROC_RESULT_TIMESTAMP);
    assertTrue("", procedureResult.getFinishTime() == PROC_RESULT_TIMESTAMP);
    assertTrue("", procedureResult.getStartTime() == PROC_RESULT_TIMESTAMP - 1L);

    time = System.currentTimeMillis();
    // A future timestamp is kept as the finish time, and the start time is still at or after the
    // earlier clock reading.
    procedureResult = new ProcedureResult(mockQueryOwner, time + 10000L);
    assertTrue("", procedureResult.getFinishTime() == time + 10000L);
    assertTrue("", procedureResult.getStartTime() >= time);
  }
  
  /**
   * Tests that the finish time does not reset when you call generate outputs
   * with an override time.
   */
  @Test
  public void testResettingFinishTime()
  {
    ColumnExpression colExp = new ColumnExpression("col", "exp");
    List<ColumnExpression> cols = new ArrayList<ColumnExpression>();
    cols.add(colExp);
    List<ColumnDataType> colTypes = new ArrayList<ColumnDataType>();
    colTypes.add(new ColumnDataType("col", DataType.STRING));
    final Query mockQuery = mock(Query.class);

    // Built with an explicit timestamp, so the generation below must keep that value as the finish
    // time.
    procedureResult = new ProcedureResult(mockQueryOwner, PROC_RESULT_TIMESTAMP);
    
    final Map<String, String> expressions = new HashMap<String, String>();
    expressions.put("exp", "e1");

    checking(new EnhancedExpectations()
      {{
      oneOf(mockQueryOwner).isSavedToPlayback(); will(returnValue(Boolean.FALSE));
      oneOf(mockQueryOwner).getMonitoredEntityName(); will(returnValue("monEn"));
      oneOf(mockQueryOwner).getProcedureName(); will(returnValue("proc"));
      oneOf(mockQueryOwner).getProcedureColumns();
    }});

    procedureResult.getTestAccessor().initialize(cols, colTypes);
    // Interval 0 and empty arguments. The finish time set by the constructor survives generation.
    procedureResult.generateProcedureOutputColumns(mockQuery, new HashMap<String, Argument>(), 0, Failure.IS_NOISY);
    assertEquals("timestamp should not change from override", PROC_RESULT_TIMESTAMP, procedureResult.getFinishTime());
  }
  
  /**
   * Tests that the finish time does change if we don't set an override timestamp
   * 
   * @throws ExpressionException
   */
  @Test
  public void testNotResettingFinishTime() throws ExpressionException
  {
    ColumnExpression colExp = new ColumnExpression("col", "exp");
    List<ColumnExpression> cols = new ArrayList<ColumnExpression>();
    cols.add(colExp);
    List<ColumnDataType> colTypes = new ArrayList<ColumnDataType>();
    colTypes.add(new ColumnDataType("col", DataType.STRING));
    final Query mockQuery = mock(Query.class);
    // No timestamp is given here, so generation is expected to stamp the finish time with the
    // current time.
    procedureResult = new ProcedureResult(mockQueryOwner);
    final ExpressionGroup mockExprGroup = context.mock(ExpressionGroup.class);
    final Map<String, String> expressions = new HashMap<String, String>();
    expressions.put("exp", "e1");

    checking(new EnhancedExpectations() {{

      oneOf(mockQueryOwner).isSavedToPlayback(); will(returnValue(Boolean.FALSE));
      // The query's own expression group is used: its expressions are read once, arguments may be
      // set, evaluation runs once against a ColumnAccessor, and results are fetched once.
      oneOf(mockQuery).getExpressionGroup(); will(returnValue(mockExprGroup));
      oneOf(mockExprGroup).getExpressions(); will(returnValue(expressions));
      allowing(mockExprGroup).setArguments(with(any(Map.class)));
      oneOf(mockExprGroup).evaluate(with(any(ColumnAccessor.class)));
      oneOf(mockExprGroup).getResults();
      oneOf(mockQueryOwner).getMonitoredEntityName(); will(returnValue("monEn"));
      oneOf(mockQueryOwner).getProcedureName(); will(returnValue("proc"));
    }});

    procedureResult.getTestAccessor().initialize(cols, colTypes);
    // The clock is read before generation so the new finish time can be shown to be at or after
    // it.
    long time = System.currentTimeMillis();
    procedureResult.generateProcedureOutputColumns(mockQuery, new HashMap<String, Argument>(), 0, Failure.IS_NOISY);
    assertFalse("timestamp should change from override", procedureResult.getFinishTime() == PROC_RESULT_TIMESTAMP);
    assertTrue("timstamp should be set to current time", procedureResult.getFinishTime() >= time);
    
  }
  
  /**
   * Repeats the generation setup of testGenerateProcedureOutputColumns so that the copy is made
   * from a result with generated columns.
   */
  @Test
  public void testDuplicatingConstructor()
  {
    final Query mockQuery = mock(Query.class, "mockQuery2");
    final DataService mockDataService = mock(DataService.class);
    final Identifier tableID = new FixedIdentifier("me", "windows","proc");
    
    final ColumnHistory mockColumnTimeSeries1 = mock(ColumnHistory.class, "ColumnTimeSeries1");
    final ColumnHistory mockColumnTimeSeries2 = mock(ColumnHistory.class, "ColumnTimeSeries2");
    
    final Column mockColumn1 = mock(Column.class, "Column1");
    final Column mockColumn2 = mock(Column.class, "Column2");
    
    checking(new EnhancedExpectations()
    {{
      allowing(mockQueryOwner).getPackageName(); will(returnValue("windows"));
      allowing(mockQueryOwner).getProcedureColumn("one");    will(returnValue(procedureColumn1));
      allowing(mockQueryOwner).getProcedureColumn("two");    will(returnValue(procedureColumn2));
      allowing(mockQueryOwner).getTableIdentifier();         will(returnValue(tableID));
      allowing(mockQuery).getExpressionGroup(); will(returnValue(null));
      allowing(mockQuery).setExpressionGroup(with(any(JythonExpressionGroup.class)));
      allowing(mockDataService).getTableColumnNames(tableID); will(returnValue(CollectionUtils.createList("one", "two")));

      oneOf(mockDataService).getColumnHistory(with(any(Identifier.class)), with(any(Arguments.class))); will(returnValue(mockColumnTimeSeries1));
      oneOf(mockDataService).getColumnHistory(with(any(Identifier.class)), with(any(Arguments.class))); will(returnValue(mockColumnTimeSeries2));

      allowing(mockColumnTimeSeries1).getLastColumn(); will(returnValue(mockColumn1));
      allowing(mockColumnTimeSeries2).getLastColumn(); will(returnValue(mockColumn2));
      
      allowing(mockColumn1).isMutable();               will(returnValue(Boolean.FALSE));
      allowing(mockColumn1).size();                    will(returnValue(1));
      allowing(mockColumn1).getDataType();             will(returnValue(DataType.DOUBLE));
      allowing(mockColumn1).isNumericColumnType();     will(returnValue(Boolean.TRUE));
      allowing(mockColumn1).isNull(0);                 will(returnValue(Boolean.FALSE));
      allowing(mockColumn1).getDoubleValue(0);         will(returnValue(1.1));
      allowing(mockColumn1).getName();                 will(returnValue("one"));


      allowing(mockColumn2).isMutable();               will(returnValue(Boolean.FALSE));
      allowing(mockColumn2).size();                    will(returnValue(1));
      allowing(mockColumn2).getDataType();             will(returnValue(DataType.DOUBLE));
      allowing(mockColumn2).isNumericColumnType();     will(returnValue(Boolean.TRUE));
      allowing(mockColumn2).isNull(0);                 will(returnValue(Boolean.FALSE));
      allowing(mockColumn2).getDoubleValue(0);         will(returnValue(2.2));
      allowing(mockColumn2).getName();                 will(returnValue("two"));
    }});
    ExpressionFactory.getInstance().setDataService(mockDataService);
    
    Collection<Column> outputColumns = procedureResult.getOutputColumns();
    assertNotNull("getOutputColumns() failed to return columns", outputColumns);
    assertEquals("getOutputColumns() returned wrong number of columns;", 0, outputColumns.size());

    createOutput(false);
    procedureResult.setExitStatus(ExitStatus.EXECUTION_SUCCESS);
    procedureResult.generateProcedureOutputColumns(mockQuery, Collections.<String,Argument> emptyMap(), 100L, Failure.IS_NOISY);

    // A copy made with timestamp 0 keeps the source's finish time.
    ProcedureResult copy = new ProcedureResult(procedureResult, 0L);
    
    assertTrue("", copy.getFinishTime() == procedureResult.getFinishTime());
  }
  /**
   * Same setup as above, with hasArguments() also allowed, then checks field by field that a copy
   * made with timestamp 0 matches its source.
   */
  @Test
  public void testDuplicatingConstructorSucceeds1()
  {
    final Query mockQuery = mock(Query.class, "mockQuery2");
    final DataService mockDataService = mock(DataService.class);
    final Identifier tableID = new FixedIdentifier("me", "windows","proc");
    
    final ColumnHistory mockColumnTimeSeries1 = mock(ColumnHistory.class, "ColumnTimeSeries1");
    final ColumnHistory mockColumnTimeSeries2 = mock(ColumnHistory.class, "ColumnTimeSeries2");
    
    final Column mockColumn1 = mock(Column.class, "Column1");
    final Column mockColumn2 = mock(Column.class, "Column2");
    
    checking(new EnhancedExpectations()
    {{
      allowing(mockQueryOwner).getPackageName(); will(returnValue("windows"));
      allowing(mockQueryOwner).getProcedureColumn("one");    will(returnValue(procedureColumn1));
      allowing(mockQueryOwner).getProcedureColumn("two");    will(returnValue(procedureColumn2));
      allowing(mockQueryOwner).getTableIdentifier();         will(returnValue(tableID));
      allowing(mockQueryOwner).hasArguments(); will(returnValue(Boolean.FALSE));
      
      allowing(mockQuery).getExpressionGroup(); will(returnValue(null));
      allowing(mockQuery).setExpressionGroup(with(any(JythonExpressionGroup.class)));
      allowing(mockDataService).getTableColumnNames(tableID); will(returnValue(CollectionUtils.createList("one", "two")));

      oneOf(mockDataService).getColumnHistory(with(any(Identifier.class)), with(any(Arguments.class))); will(returnValue(mockColumnTimeSeries1));
      oneOf(mockDataService).getColumnHistory(with(any(Identifier.class)), with(any(Arguments.class))); will(returnValue(mockColumnTimeSeries2));

      allowing(mockColumnTimeSeries1).getLastColumn(); will(returnValue(mockColumn1));
      allowing(mockColumnTimeSeries2).getLastColumn(); will(returnValue(mockColumn2));
      
      allowing(mockColumn1).isMutable();               will(returnValue(Boolean.FALSE));
      allowing(mockColumn1).size();                    will(returnValue(1));
      allowing(mockColumn1).getDataType();             will(returnValue(DataType.DOUBLE));
      allowing(mockColumn1).isNumericColumnType();     will(returnValue(Boolean.TRUE));
      allowing(mockColumn1).isNull(0);                 will(returnValue(Boolean.FALSE));
      allowing(mockColumn1).getDoubleValue(0);         will(returnValue(1.1));
      allowing(mockColumn1).getName();                 will(returnValue("one"));


      allowing(mockColumn2).isMutable();               will(returnValue(Boolean.FALSE));
      allowing(mockColumn2).size();                    will(returnValue(1));
      allowing(mockColumn2).getDataType();             will(returnValue(DataType.DOUBLE));
      allowing(mockColumn2).isNumericColumnType();     will(returnValue(Boolean.TRUE));
      allowing(mockColumn2).isNull(0);                 will(returnValue(Boolean.FALSE));
      allowing(mockColumn2).getDoubleValue(0);         will(returnValue(2.2));
      allowing(mockColumn2).getName();                 will(returnValue("two"));
    }});
    ExpressionFactory.getInstance().setDataService(mockDataService);
    
    Collection<Column> outputColumns = procedureResult.getOutputColumns();
    assertNotNull("getOutputColumns() failed to return columns", outputColumns);
    assertEquals("getOutputColumns() returned wrong number of columns;", 0, outputColumns.size());

    createOutput(false);
    procedureResult.setExitStatus(ExitStatus.EXECUTION_SUCCESS);
    procedureResult.generateProcedureOutputColumns(mockQuery, Collections.<String,Argument> emptyMap(), 100L, Failure.IS_NOISY);

    // The copy matches the source on finish and start times, error code, exit status, query output
    // column count and exception.
    ProcedureResult copy = new ProcedureResult(procedureResult, 0L);
    
    assertEquals("Wrong finish time:", procedureResult.getFinishTime(), copy.getFinishTime());
    assertEquals("Wrong start time:", procedureResult.getStartTime(), copy.getStartTime());
    assertEquals("Wrong error code:", procedureResult.getErrorCode(), copy.getErrorCode());
    assertEquals("Wrong exit status:", procedureResult.getExitStatus(), copy.getExitStatus());
    
    assertEquals("Wrong number of output columns:",procedureResult.getQueryOutputColumnCount(), copy.getQueryOutputColumnCount() );
    assertEquals("Wrong exception:",procedureResult.getException(), copy.getException() );
  }

  /**
   * Same setup, but the copy is given a positive timestamp.
   */
  @Test
  public void testDuplicatingConstructorSucceeds2()
  {
    final Query mockQuery = mock(Query.class, "mockQuery2");
    final DataService mockDataService = mock(DataService.class);
    final Identifier tableID = new FixedIdentifier("me", "windows","proc");
    
    final ColumnHistory mockColumnTimeSeries1 = mock(ColumnHistory.class, "ColumnTimeSeries1");
    final ColumnHistory mockColumnTimeSeries2 = mock(ColumnHistory.class, "ColumnTimeSeries2");
    
    final Column mockColumn1 = mock(Column.class, "Column1");
    final Column mockColumn2 = mock(Column.class, "Column2");
    
    checking(new EnhancedExpectations()
    {{
      allowing(mockQueryOwner).getPackageName(); will(returnValue("windows"));
      allowing(mockQueryOwner).getProcedureColumn("one");    will(returnValue(procedureColumn1));
      allowing(mockQueryOwner).getProcedureColumn("two");    will(returnValue(procedureColumn2));
      allowing(mockQueryOwner).getTableIdentifier();         will(returnValue(tableID));
      allowing(mockQueryOwner).hasArguments(); will(returnValue(Boolean.FALSE));
      
      allowing(mockQuery).getExpressionGroup(); will(returnValue(null));
      allowing(mockQuery).setExpressionGroup(with(any(JythonExpressionGroup.class)));
      allowing(mockDataService).getTableColumnNames(tableID); will(returnValue(CollectionUtils.createList("one", "two")));

      oneOf(mockDataService).getColumnHistory(with(any(Identifier.class)), with(any(Arguments.class))); will(returnValue(mockColumnTimeSeries1));
      oneOf(mockDataService).getColumnHistory(with(any(Identifier.class)), with(any(Arguments.class))); will(returnValue(mockColumnTimeSeries2));

      allowing(mockColumnTimeSeries1).getLastColumn(); will(returnValue(mockColumn1));
      allowing(mockColumnTimeSeries2).getLastColumn(); will(returnValue(mockColumn2));
      
      allowing(mockColumn1).isMutable();               will(returnValue(Boolean.FALSE));
      allowing(mockColumn1).size();                    will(returnValue(1));
      allowing(mockColumn1).getDataType();             will(returnValue(DataType.DOUBLE));
      allowing(mockColumn1).isNumericColumnType();     will(returnValue(Boolean.TRUE));
      allowing(mockColumn1).isNull(0);                 will(returnValue(Boolean.FALSE));
      allowing(mockColumn1).getDoubleValue(0);         will(returnValue(1.1));
      allowing(mockColumn1).getName();                 will(returnValue("one"));


      allowing(mockColumn2).isMutable();               will(returnValue(Boolean.FALSE));
      allowing(mockColumn2).size();                    will(returnValue(1));
      allowing(mockColumn2).getDataType();             will(returnValue(DataType.DOUBLE));
      allowing(mockColumn2).isNumericColumnType();     will(returnValue(Boolean.TRUE));
      allowing(mockColumn2).isNull(0);                 will(returnValue(Boolean.FALSE));
      allowing(mockColumn2).getDoubleValue(0);         will(returnValue(2.2));
      allowing(mockColumn2).getName();                 will(returnValue("two"));
    }});
    ExpressionFactory.getInstance().setDataService(mockDataService);
    
    Collection<Column> outputColumns = procedureResult.getOutputColumns();
    assertNotNull("getOutputColumns() failed to return columns", outputColumns);
    assertEquals("getOutputColumns() returned wrong number of columns;", 0, outputColumns.size());

    createOutput(false);
    procedureResult.setExitStatus(ExitStatus.EXECUTION_SUCCESS);
    procedureResult.generateProcedureOutputColumns(mockQuery, Collections.<String,Argument> emptyMap(), 100L, Failure.IS_NOISY);

    // The copy's finish time becomes PROC_RESULT_TIMESTAMP and its start time one millisecond
    // earlier, as with the timestamp constructor. Status, code, column count and exception still
    // come from the source.
    ProcedureResult copy = new ProcedureResult(procedureResult, PROC_RESULT_TIMESTAMP);
    
    assertFalse("", copy.getFinishTime() == procedureResult.getFinishTime());
    assertEquals("", PROC_RESULT_TIMESTAMP, copy.getFinishTime());
    assertEquals("", PROC_RESULT_TIMESTAMP - 1L, copy.getStartTime());
    assertEquals("", copy.getErrorCode(), procedureResult.getErrorCode());
    assertEquals("", copy.getExitStatus(), procedureResult.getExitStatus());
    
    assertEquals("", copy.getQueryOutputColumnCount(), procedureResult.getQueryOutputColumnCount() );
    assertEquals("", copy.getException(), procedureResult.getException() );
  }
  
  @Test
  public void testClearing()
  {
    // A ProcedureHistory whose disk writes do nothing and whose disk reads restore the column1 and
    // column2 fields; the key column name is null.
    ProcedureHistory procedureHistory = new TestProcedureOutcome("me", "pakage", "procedure", null, Arguments.EMPTY_ARGUMENTS);
    
    testGenerateProcedureOutputColumns();
    // The history is given this result so that clearing its expired data applies to these columns.
    procedureHistory.getTestAccessor().setProcedureResult(procedureResult);

    // The generated columns are stored in the fields so that TestProcedureOutcome can return these
    // same objects later.
    column1 = procedureResult.getProcedureOutputColumn("one");
    assertNotNull("getColumn failed to return column 'one'", column1);
    column2 = procedureResult.getProcedureOutputColumn("two");
    assertNotNull("getColumn failed to return column 'two'", column2);
    
    // Force clearing
    TimeUtils.deepSleep(18000L);
    // After the 18-second wait, both columns are cleared and the history drops expired memory
    // data; the test accessor must then find neither column in memory.
    procedureResult.clearColumn("one");
    procedureResult.clearColumn("two");
    procedureHistory.clearExpiredMemoryData();
    assertNull("clearColumn failed to clear column 'one'", procedureResult.getTestAccessor().getColumn("one"));
    assertNull("clearColumn failed to clear column 'one'", procedureResult.getTestAccessor().getColumn("two"));

    // Columns are read back through the procedure history after clearing
    procedureResult.setProcedureOutcome(procedureHistory);
    // With the history attached, getProcedureOutputColumn finds the cleared columns again by way
    // of readColumnsFromDisk().
    assertNotNull("getColumn failed to return column 'one'", procedureResult.getProcedureOutputColumn("one"));
    assertNotNull("getColumn failed to return column 'two'", procedureResult.getProcedureOutputColumn("two"));
  }

  /**
   * A non-static inner class, so readColumnsFromDisk() can reach the outer test's column1 and
   * column2 fields.
   */
  class TestProcedureOutcome extends ProcedureHistory
  {
    /**
     * Left empty, so clearing never writes files during the test.
     */
    @Override
    protected void writeColumnsToDisk()
    {
    }

    /**
     * Restores the columns saved in the outer fields through the history's test accessor, in place
     * of reading a file.
     */
    @Override
    public synchronized void readColumnsFromDisk()
    {
      getTestAccessor().setColumn(column1);
      getTestAccessor().setColumn(column2);
    }

    /**
     * Passes the monitored entity, package, procedure, key column name and arguments straight to
     * ProcedureHistory.
     */
    public TestProcedureOutcome(String monitoredEntityName, String packageName, String procedureName, String keyColumnName, Arguments arguments)
    {
      super(monitoredEntityName, packageName, procedureName, keyColumnName, arguments);
    }
  }
}
