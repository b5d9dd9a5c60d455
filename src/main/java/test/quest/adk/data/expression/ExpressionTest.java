/*
 * Tests the expression engine: each test builds a UnitTestEnvironment, commits column data for two
 * keyed tables (Parameter and stuff) to its DataService, and evaluates expression text through the
 * shared expr field. setUp must run first: it registers configuration definitions, replaces the
 * column type locator, wires the ExpressionFactory to the data service and fills the expression
 * lists. stopEnvironment tears the environment down after each test. Results come back as Column
 * objects, which the checkResult overloads compare row by row against expected values, where a
 * null expected value demands a null cell; bad input must raise ExpressionException or
 * ExpressionParseException.
 */
package test.quest.adk.data.expression;

import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.ColumnDataTypeLocator;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataTransaction;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.AbstractIdentifier;
import com.raldaro.adk.data.column.BooleanColumnImpl;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.DoubleColumnImpl;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.column.MutableColumnImpl;
import com.raldaro.adk.data.column.MutableIdentifier;
import com.raldaro.adk.data.column.StringColumnImpl;
import com.raldaro.adk.data.expression.Expression;
import com.raldaro.adk.data.expression.ExpressionException;
import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.data.expression.ExpressionGroup;
import com.raldaro.adk.data.expression.ExpressionParseException;
import com.raldaro.adk.data.expression.jython.JythonExpressionGroup;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.util.security.Role;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.UnitTestEnvironment;
import test.quest.fixtures.UnitTestUtilities;

@SuppressWarnings("boxing")
public class ExpressionTest extends MockBaseClass
{
  /**
   * A fresh environment is created with each test instance; it supplies the DataService and
   * ConfigurationStore that setUp wires together, and is stopped in stopEnvironment.
   */
  private UnitTestEnvironment env = new UnitTestEnvironment();
  private DataService dataService = null;
  /**
   * Filled in setUp; every entry must evaluate to a non-null column in testValidExpressions, and
   * the same list feeds testExpressionGroup.
   */
  private List<String> validExpressions = new ArrayList<>();
  /**
   * Filled in setUp; every entry must make evaluation throw ExpressionException in
   * testInvalidExpressions.
   */
  private List<String> invalidExpressions = new ArrayList<>();
  private List<String> testCompExpressions = new ArrayList<>();
  /**
   * The single expression object every test reuses, changing only its text and keyed-evaluation
   * settings between evaluations; it is bound to the same "test" and "Windows" names that the
   * committed identifiers use.
   */
  private Expression  expr = ExpressionFactory.getExpression("MyExpression", "test", "Windows");
  /**
   * Present in both Name columns (row 2 of Parameter, row 3 of stuff), so a lookup by this key
   * finds a row in each table.
   */
  private static String COMMON_KEY_VALUE = "key_value";

  @After
  public void stopEnvironment()
  {
    // Runs after every test, including failing ones, so each test starts against a new
    // environment.
    env.stop();
  }

  @Before
  public void setUp() throws Exception
  {
    dataService = env.getDataService();

    // make sure keyed evaluation is off
    expr.setKeyedEvaluation(null, null);

    // The package definition and its two procedures are registered before any data is committed.
    ConfigurationStore configurationStore = env.getConfigurationStore();

    // create windows package
    PersistentDefinition packageDefinition = new PersistentDefinition(new DefinitionPath("/AGENT/PACKAGE=windows"));
    packageDefinition.setComponent(new TechnologyComponent(new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=windows")));
    configurationStore.addDefinition(packageDefinition);

    PersistentDefinition procedureDefinition = new PersistentDefinition(new DefinitionPath( "/AGENT/PACKAGE=windows/PROCEDURE=parameter" ) );
    procedureDefinition.setComponent(new ProcedureContentComponent("help", false, null, null, "name", "name", Role.ADMIN, null, null, null, null, null, 0, true, true, true, true, null, 0, Procedure.DataRetentionMode.ALWAYS, 0, true, false, false, null, false));
    packageDefinition.addDefinition(procedureDefinition);
    PersistentDefinition procedureDefinition2 = new PersistentDefinition(new DefinitionPath( "/AGENT/PACKAGE=windows/PROCEDURE=stuff" ) );
    procedureDefinition2.setComponent(new ProcedureContentComponent("help", false, null, null, "name", "name", Role.ADMIN, null, null, null, null, null, 0, true, true, true, true, null, 0, Procedure.DataRetentionMode.ALWAYS, 0, true, false, false, null, false));
    packageDefinition.addDefinition(procedureDefinition2);

    // override locator to avoid using the default one which uses configuration store and table 1 and 2 don't have
    // definitions
    AbstractIdentifier.setColumnDataTypeLocator(new ColumnDataTypeLocator()
    {
      // Column types are chosen by name alone, ignoring case: key and string1 are STRING, boolean1
      // and boolean2 are BOOLEAN, and every other name, including Name and Value, is reported as
      // DOUBLE.
      @Override
      public DataType findColumnDataType(Identifier identifier)
      {
        String columnName = identifier.getColumnName();
        if (columnName.equalsIgnoreCase("key") || columnName.equalsIgnoreCase("string1"))
          return DataType.STRING;
        if (columnName.equalsIgnoreCase("boolean1") || columnName.equalsIgnoreCase("boolean2"))
          return DataType.BOOLEAN;
        return DataType.DOUBLE;
      }
    });

    // The factory singleton needs the data service so expressions can read committed column
    // histories; it is then installed as the creator the static factory methods use.
    ExpressionFactory expressionFactory = ExpressionFactory.getInstance();
    expressionFactory.setDataService(dataService);
    ExpressionFactory.setExpressionCreator(expressionFactory);

    UnitTestUtilities.waitForClockToTick();
    long timeStamp = System.currentTimeMillis();


    // The Name column holds the keys that the Value column of the same table is looked up by.
    Column nameColumn = new MutableColumnImpl("Name", DataType.STRING, timeStamp);
    nameColumn.addValue("tracefile_identifier");
    nameColumn.addValue("processes");
    nameColumn.addValue(COMMON_KEY_VALUE);
    nameColumn.addValue("pga_aggregate_target");
    // The identifier names only the table while the transaction is committed; the column name is
    // set afterwards so the same identifier then addresses the Name column's history.
    MutableIdentifier nameId = new MutableIdentifier("test", "Windows", "Parameter");
    commitColumnToDataService( nameId, nameColumn);
    nameId.setColumnName("Name");
    ColumnHistory nameCts = dataService.getColumnHistory(nameId, null);

    // Table 1
    Column valueColumn = new MutableColumnImpl("Value", DataType.DOUBLE, timeStamp);
    // An empty entry in a DOUBLE column; reading it back as a double throws
    // IllegalArgumentException in the loop further down, which substitutes zero.
    valueColumn.addValue("");
    valueColumn.addValue("35");
    valueColumn.addValue("12345.12345");
    valueColumn.addValue("134217728");
    MutableIdentifier valueId = new MutableIdentifier("test", "Windows", "Parameter");
    commitColumnToDataService( valueId, valueColumn);
    valueId.setColumnName("Value");
    ColumnHistory valueCts = dataService.getColumnHistory(valueId, null);
    assertNotNull("columnHistory not found for " + valueId, valueCts);
    // Links the Value history to the Name history, so a bracketed key such as
    // Parameter.Value["processes"] selects the row whose Name equals that key.
    valueCts.getTestAccessor().setKeyColumnName(nameCts.getName());

    // Table 2
    Column stuffNameColumn = new MutableColumnImpl("Name", DataType.STRING, timeStamp);
    stuffNameColumn.addValue("logons cumulative");
    stuffNameColumn.addValue("logons current");
    stuffNameColumn.addValue("opened cursors cumulative");
    stuffNameColumn.addValue(COMMON_KEY_VALUE);
    stuffNameColumn.addValue("opened cursors current");
    stuffNameColumn.addValue("user commits");
    stuffNameColumn.addValue("user rollbacks");
    stuffNameColumn.addValue("user calls");
    stuffNameColumn.addValue("recursive calls");
    stuffNameColumn.addValue("recursive cpu usage");
    stuffNameColumn.addValue("session logical reads");
    stuffNameColumn.addValue("session stored procedure space");
    stuffNameColumn.addValue("CPU used when call started");
    stuffNameColumn.addValue("CPU used by this session");
    MutableIdentifier stuffNameId = new MutableIdentifier("test", "Windows", "stuff");
    commitColumnToDataService( stuffNameId, stuffNameColumn);
    stuffNameId.setColumnName("Name");
    ColumnHistory stuffNameCts = dataService.getColumnHistory(stuffNameId, null);

    Column stuffValueColumn = new MutableColumnImpl("Value", DataType.DOUBLE, timeStamp);
    stuffValueColumn.addValue("452");
    stuffValueColumn.addValue("18");
    stuffValueColumn.addValue("17959");
    stuffValueColumn.addValue("100");
    stuffValueColumn.addValue("44");
    stuffValueColumn.addValue("10");
    stuffValueColumn.addValue("0");
    stuffValueColumn.addValue("2307782");
    stuffValueColumn.addValue("193002");
    stuffValueColumn.addValue("662");
    stuffValueColumn.addValue("6546462");
    stuffValueColumn.addValue("0");
    stuffValueColumn.addValue("55369");
    stuffValueColumn.addValue("55385");
    MutableIdentifier stuffValueId = new MutableIdentifier("test", "Windows", "stuff");
    commitColumnToDataService(stuffValueId, stuffValueColumn);
    stuffValueId.setColumnName("Value");
    ColumnHistory stuffValueCts = dataService.getColumnHistory(stuffValueId, null);
    assertNotNull("columnHistory not found for " + stuffValueId, stuffValueCts);
    // Same linking for the stuff table, so stuff.Value[key_value] resolves through row 3 of its
    // Name column to 100.
    stuffValueCts.getTestAccessor().setKeyColumnName(stuffNameCts.getName());

    // add some time slat so we have different timestamps
    timeStamp += 5000;

    // add 2nd columns for stuffValueCts, valueCts
    Column stuffValueColumn2 = new MutableColumnImpl(DataType.DOUBLE, 300L);
    Column valueColumn2 = new MutableColumnImpl(DataType.DOUBLE, 300L);

    // add 2nd columns to stuff, parameter.
    for (int i = 0; i < stuffValueColumn.size(); ++i)
    {
      stuffValueColumn2.addValue(stuffValueColumn.getDoubleValue(i) + 13.0);
    }

    // Each Parameter value plus 13: "", 35, 12345.12345 and 134217728 become 0, 48, 12358.12345
    // and 134217741, the first through the catch below.
    for (int i = 0; i < valueColumn.size(); ++i)
    {
      try
      {
        valueColumn2.addValue(valueColumn.getDoubleValue(i) + 13.0);
      }
      catch (IllegalArgumentException iae)
      {
        valueColumn2.addValue(0.0f);
      }
    }
    // All four columns are stamped 5000 ms after the committed data, so appending them makes them
    // the newest entries in their histories.
    stuffValueColumn2.setTimeStamp(timeStamp);
    stuffNameColumn.setTimeStamp(timeStamp);
    nameColumn.setTimeStamp(timeStamp);
    valueColumn2.setTimeStamp(timeStamp);
    // Only valueColumn2 among the value columns is appended, so Parameter.Value now reads 0, 48,
    // 12358.12345, 134217741, while stuff.Value keeps its committed values (100 at key_value); the
    // Name columns are appended again at the later time stamp.
    stuffNameCts.addColumn(stuffNameColumn);
    nameCts.addColumn(nameColumn);
    valueCts.addColumn(valueColumn2);

    // Add valid expressions
    // Just numbers
    validExpressions.add("10.23 * 43 / 2019");
    validExpressions.add("15 * 23 + 4 > 10");

    // Single column
    validExpressions.add("Parameter.Name");
    validExpressions.add("Parameter.Name[:]");
    validExpressions.add("Parameter.Name[2:5]");
    validExpressions.add("Parameter.Value");

    // Pairs of columns
    validExpressions.add("stuff.value + Parameter.Value");
    validExpressions.add("stuff.value  - Parameter.Value");
    validExpressions.add("stuff.value  / Parameter.Value");
    validExpressions.add("stuff.value  * Parameter.Value");

    // Numbers and Columns
    validExpressions.add("6 + stuff.value ");
    validExpressions.add("stuff.value  + 6");
    validExpressions.add("6 - stuff.value");
    validExpressions.add("stuff.value  - 6");
    validExpressions.add("6 / stuff.value ");
    validExpressions.add("stuff.value  / 6");
    validExpressions.add("6 * stuff.value ");
    validExpressions.add("stuff.value  * 6");
    validExpressions.add("6.01 * stuff.value ");

    // built in functions
    validExpressions.add("max(Parameter.Value) * Parameter.Value");
    validExpressions.add("Parameter.Value * max(Parameter.Value)");
    validExpressions.add("(stuff.Value / Parameter.Value) * 100");
    validExpressions.add("((stuff.Value + stuff.Value) / Parameter.Value) * 100");
    validExpressions.add("max(stuff.Value)");
    validExpressions.add("min(((stuff.Value + Parameter.Value) / Parameter.Value) * 100)");
    validExpressions.add("max(((stuff.Value + Parameter.Value) / Parameter.Value) * 100)");
    validExpressions.add("Parameter.Value");
    validExpressions.add("delta(Parameter.Value)");
    validExpressions.add("delta(Parameter.Value * 10)");
    validExpressions.add("rate(Parameter.Value)");
    validExpressions.add("max(Parameter.Value)");
    validExpressions.add("iff(max(Parameter.Value)>50,'Hot','Cold')");
    validExpressions.add("isnull(Parameter.Value)");
    validExpressions.add("sum(Parameter.Value)");
    validExpressions.add("lookupkey(Parameter.Value,\"machine1\")");

    validExpressions.add("delta(lookupkey(Parameter.Value,\"machine1\"))");
    validExpressions.add("rate(lookupkey(Parameter.Value,\"machine1\"))");
    validExpressions.add("10 + rate(lookupkey(Parameter.Value,\"machine1\"))/100");
    validExpressions.add("max(1,5)");
    // nested functions
    validExpressions.add("max(sum(Parameter.Value),rate(lookupkey(Parameter.Value,\"machine1\")))");
    validExpressions.add("Parameter.Value[\"machine1\"]");

    validExpressions.add("( ( sum(SgaStat.SharedPoolKb) - SgaStat.Kb[\"free memory\"] ) * 100 ) / sum(SgaStat.SharedPoolKb)");

    // Add invalid expressions
    invalidExpressions.add("Parameter.Value.historyLength"); //Invalid syntax
    invalidExpressions.add("Parameter.Value.history(0*&)");
    invalidExpressions.add("Parameter.Value.history(Parameter.Value.historyLength - 2)");
    invalidExpressions.add("Parameter.Value.history(Sys$#tem.CPUPerc.historyLength - 2) - Parameter.Value");

    testCompExpressions.add("Parameter.Name > Parameter.Value");
    testCompExpressions.add("Parameter.Name > 10");
    testCompExpressions.add("Parameter.Value  > 10");
  }

  /**
   * Wraps one column in a transaction stamped with the column's own time stamp and commits it, so
   * the column becomes readable through the identifier's column history.
   */
  private void commitColumnToDataService(Identifier id, Column col)
  {
    DataTransaction dt = new DataTransaction(id, col.getTimeStamp());
    dt.addColumn(col);
    dataService.commitTransaction(dt);
  }
  /**
   * Evaluates whatever text expr already holds and fails the test if no column comes back; returns
   * the column for the caller to inspect.
   */
  private Column doEvaluate(Expression expr) throws ExpressionException {
    Column resultCol = expr.evaluate();
    assertNotNull("Column returned from expression is null", resultCol);
    return resultCol;
  }

  /**
   * Sets the text and evaluates it, checking only that a column is produced; the result itself is
   * discarded.
   */
  private void doEvaluate(Expression expr, String expressionText) throws ExpressionException {
    expr.setExpressionText(expressionText);
    Column resultCol = expr.evaluate();
    assertNotNull("Column returned from expression is null", resultCol);
  }

  /**
   * Test that expressions in our expression database are still valid
   * @throws ExpressionException
   */
  @Test
  public void testValidExpressions() throws ExpressionException{
    for (String expressionText : validExpressions) {
      expr.setExpressionText(expressionText);
      doEvaluate(expr);
    }
  }

  /**
   * Test that expressions in our expression database are still invalid
   */
  @Test
  public void testInvalidExpressions() {
    // The failing assertion raises an AssertionError, not an ExpressionException, so it escapes
    // the catch and fails the test when an invalid expression evaluates cleanly.
    for (String expressionText : invalidExpressions) {
      try {
        expr.setExpressionText(expressionText);
        doEvaluate(expr);
        assertTrue("Invalid expression not detected: " + expressionText, false); // fail
      } catch (ExpressionException iee) {
        // success
      }
    }
  }

  @Test
  public void testExpressionKeyedEvaluation() throws ExpressionException {
    // Passed as the key column identifier for every keyed evaluation below.
    MutableIdentifier keyColID = new MutableIdentifier("KeyedEvals.name");

    // expr.evaluate() with no key column set
    checkResult("Parameter.Value[\"processes\"]", 48.0d);

    expr.setKeyedEvaluation(keyColID, "processes");
    // With the key set to "processes", a plain column reference yields that row alone: 35 + 13 =
    // 48, the same as the bracketed form above.
    checkResult("Parameter.Value", 48.0d);
    // A null key value makes the following expressions evaluate unkeyed again, picking rows only
    // through their own brackets.
    expr.setKeyedEvaluation(keyColID, null);
    checkResult("Parameter.Value[\""+COMMON_KEY_VALUE+"\"]", 12358.12345);
    checkResult("stuff.Value[\""+COMMON_KEY_VALUE+"\"]", 100.0);
    // Subtracting the two keyed lookups: 12358.12345 − 100 = 12258.12345.
    checkResult("Parameter.Value[\""+COMMON_KEY_VALUE+"\"] - stuff.Value[\""+COMMON_KEY_VALUE+"\"]", 12258.12345);
    checkResult("Parameter.Value[\""+COMMON_KEY_VALUE+"\"] < stuff.Value[\""+COMMON_KEY_VALUE+"\"]", false);
    checkResult("Parameter.Value[\""+COMMON_KEY_VALUE+"\"] > stuff.Value[\""+COMMON_KEY_VALUE+"\"]", true);

    // Comparing whole columns of different lengths yields null for the rows missing from one side
    checkResult("Parameter.Value <= stuff.Value", true, false, true, false, null, null, null, null, null, null, null, null, null, null);
    checkResult("stuff.Value > Parameter.Value", true, false, true, false, null, null, null, null, null, null, null, null, null, null);

    // Check that a keyed evaluation works
    expr.setKeyedEvaluation(keyColID, COMMON_KEY_VALUE);
    checkResult("Parameter.Value", 12358.12345);
    checkResult("stuff.Value", 100.0);

    // arithmetic computations on unkeyed table columns will fail
    try{
    	// fail throws an AssertionError, which catch(Exception) does not catch, so the test fails
    	// if the combined expression evaluates without an exception.
    	checkResult("Parameter.Value - stuff.Value", 12258.12345);
        fail("Expected arithmetic with keyed evaluation to throw an exception");
      }catch(Exception ignore){
    }
    try{
    	checkResult("Parameter.Value < stuff.Value", false);
        fail("Expected arithmetic with keyed evaluation to throw an exception");
      }catch(Exception ignore){
    }
    try{
    	checkResult("Parameter.Value > stuff.Value", true);
        fail("Expected arithmetic with keyed evaluation to throw an exception");
      }catch(Exception ignore){
    }

    // Keyed evaluation and only checking for successful evaluations
    expr.setKeyedEvaluation(keyColID, "processes");
    doEvaluate(expr,"Parameter.Value");
    doEvaluate(expr,"stuff.Value");
  }

  @Test
  public void testExpressionGroup() throws ExpressionException {
    // Each valid expression is added under a unique name, expression1, expression2 and so on,
    // since expNo is incremented after use; the whole group is then evaluated in one call.
    ExpressionGroup expGroup = new JythonExpressionGroup("test", "Windows");
    int expNo = 1;
    for (String expressionText : validExpressions) {
      expGroup.addExpression("expression" + expNo++, expressionText);
    }
    expGroup.evaluate();
  }

  @Test
  public void testToColumn() throws ExpressionException {
    // A single-row LONG column holding 404, used to check that the data type and the boxed Long
    // value reach the result unchanged.
    Column column = new MutableColumnImpl("Column", DataType.LONG, System.currentTimeMillis(), 404L);
    commitColumnToDataService(new FixedIdentifier("test", "Windows", "table", "column"), column);
    expr.setExpressionText("table.column");
    Column result = doEvaluate(expr);

    assertEquals("Wrong column type;", DataType.LONG, result.getDataType());
    Object value = result.getValue(0);
    assertTrue("Wrong column value;", value instanceof Long);
    assertEquals("Wrong column value;", 404L, value);
  }

  @Test
  public void testColumnOperators() throws ExpressionException {
    // numeric1 and numeric2 have four rows with nulls in different places, numeric3 has one row,
    // boolean1 and boolean2 six, and string1 four, so the operators are checked against nulls and
    // against columns of unequal length.
    commitColumnToDataService(new FixedIdentifier("test", "Windows", "table", "numeric1"),
                      new DoubleColumnImpl("numeric1", 2000, new Double[] {6.1, null, 0.0, -22.55}));
    commitColumnToDataService(new FixedIdentifier("test", "Windows", "table", "numeric2"),
                      new DoubleColumnImpl("numeric2", 2000, new Double[] {4.7, 0.06, -7070.05, null}));
    commitColumnToDataService(new FixedIdentifier("test", "Windows", "table", "numeric3"),
                      new DoubleColumnImpl("numeric3", 2000, new Double[] {3.3}));
    commitColumnToDataService(new FixedIdentifier("test", "Windows", "table", "boolean1"),
                      new BooleanColumnImpl("boolean1", 2000, new Boolean[] {true, null, false, true, false, true}));
    commitColumnToDataService(new FixedIdentifier("test", "Windows", "table", "boolean2"),
                      new BooleanColumnImpl("boolean2", 2000, new Boolean[] {true, true, true, false, false, null}));
    commitColumnToDataService(new FixedIdentifier("test", "Windows", "table", "string1"),
                      new StringColumnImpl("string1", 2000, new String[] {"cat", null, "dog", null}));

    // Verify the tables were populated correctly
    checkResult("(Length(table.string1) > 0) & (table.string1[0] != null)", 1L);
    // The following just to make debugging easier
    checkResult("abs(table.numeric1)", 6.1, null, 0.0, 22.55);
    // Row by row: 6.1 + 4.7 = 10.8; a null on either side gives null (rows 1 and 3); 0.0 +
    // −7070.05 = −7070.05.
    checkResult("table.numeric1 + table.numeric2", 10.8, null, -7070.05, null);
    checkResult("table.numeric2 + table.numeric1", 10.8, null, -7070.05, null);
    // The one-row numeric3 is applied to every row: 6.1 + 3.3 = 9.4, null stays null, 0.0 + 3.3 =
    // 3.3, −22.55 + 3.3 = −19.25.
    checkResult("table.numeric1 + table.numeric3", 9.4, null, 3.3, -19.25);
    checkResult("table.numeric3 + table.numeric1", 9.4, null, 3.3, -19.25);
    checkResult("table.numeric1 + 2.3", 8.4, null, 2.3, -20.25);
    checkResult("2.3 + table.numeric1", 8.4, null, 2.3, -20.25);
    checkResult("14 - table.numeric1", 7.9, null, 14.0, 36.55);
    checkResult("table.numeric1 * table.numeric2", 28.67, null, 0.0, null);
    checkResult("table.numeric1 - table.numeric3", 2.8, null, -3.3, -25.85);
    checkResult("table.numeric3 - table.numeric1", -2.8, null, 3.3, 25.85);
    checkResult("table.numeric1 * 2", 12.2, null, 0.0, -45.1);
    checkResult("2 * table.numeric1 ", 12.2, null, 0.0, -45.1);
    // ** is exponentiation: 6.1² = 37.21 and (−22.55)² = 508.5025.
    checkResult("table.numeric1 ** 2", 37.21, null, 0.0, 508.5025);
    checkResult("~table.boolean1", false, null, true, false, true, false);
    // Null tests never yield null themselves; each row becomes true or false.
    checkResult("table.string1 != null", true, false, true, false);
    checkResult("table.string1 == null", false, true, false, true);
    checkResult("table.boolean2 == null", false, false, false, false, false, true);
    checkResult("table.boolean2 != null", true, true, true, true, true, false);

    checkResult("table.numeric1 != null", true, false, true, true);
    checkResult("table.numeric1 == null", false, true, false, false);

    // A null on either side gives null even where the other side would decide the answer: row 5 is
    // true & null = null, and in the OR case below true | null is also null.
    checkResult("table.boolean1 & table.boolean2", true, null, false, false, false, null);
    checkResult("table.boolean1 | table.boolean2", true, null, true, true, false, null);
    checkResult("not table.boolean1", false, null, true, false, true, false);

    checkResult("table.string1 + \" and kitty\"", "cat and kitty", null, "dog and kitty", null);
    // A numeric-looking string is treated as a number, so the result is a DOUBLE column equal to
    // table.numeric1 + 2.3.
    checkResult("table.numeric1 + \"2.3\"", 8.4, null, 2.3, -20.25);
    checkResult("\"[\" + table.string1 + \"]\"", "[cat]", null, "[dog]", null);
    checkResult("\"2.3\" + table.numeric1", 8.4, null, 2.3, -20.25);
  }

  @Test(expected = ExpressionParseException.class)
  public void testInvalidColumnOperators1() throws ExpressionException {
      // The word operators and and or must be rejected when parsed; the expected values are never
      // reached.
      checkResult("table.boolean1 and table.boolean2", true, null, false, false, false, null);
  }

  @Test(expected = ExpressionParseException.class)
  public void testInvalidColumnOperators2() throws ExpressionException {
      checkResult("table.boolean1 or table.boolean2", true, null, false, false, false, null);
  }

  @Test(expected = ExpressionParseException.class)
  public void testInvalidColumnOperators3() throws ExpressionException {
    // Augmented assignment operators such as +=, -=, /=, *= and %= must all be rejected when
    // parsed.
    checkResult("table.boolean1 += 1", true, null, false, false, false, null);
  }

  @Test(expected = ExpressionParseException.class)
  public void testInvalidColumnOperators4() throws ExpressionException {
    checkResult("table.boolean1 -= 1", true, null, false, false, false, null);
  }

  @Test(expected = ExpressionParseException.class)
  public void testInvalidColumnOperators5() throws ExpressionException {
    checkResult("table.boolean1 /= 1", true, null, false, false, false, null);
  }

  @Test(expected = ExpressionParseException.class)
  public void testInvalidColumnOperators6() throws ExpressionException {
    checkResult("table.boolean1 *= 1", true, null, false, false, false, null);
  }

  @Test(expected = ExpressionParseException.class)
  public void testInvalidColumnOperators7() throws ExpressionException {
    checkResult("table.boolean1 %= 1", true, null, false, false, false, null);
  }

  @Test(expected = ExpressionException.class)
  public void testInvalidColumnOperators8() throws ExpressionException {
    // Multiplying string operands must raise ExpressionException; JUnit's expected also accepts
    // any subclass of it.
    commitColumnToDataService(new FixedIdentifier("test", "Windows", "table", "string1"),
                      new StringColumnImpl("string1", 2000, new String[] {"cat", null, "dog", null}));
    checkResult("\"[\" * table.string1 * \"]\"", "[cat]", null, "[dog]", null);
  }

  /**
   * Overload chosen when the expected values are Doubles: the result must be a DOUBLE column of
   * exactly that many rows, with each row within 0.0001 of its expected value, or null where null
   * is expected.
   */
  private void checkResult(String expression, Double... values) throws ExpressionException {
    expr.setExpressionText(expression);
    Column result = doEvaluate(expr);
    assertEquals("Wrong column type;", DataType.DOUBLE, result.getDataType());
    assertEquals("Wrong column size;", values.length, result.size());

    int row = 0;
    for (Double value : values) {
      if (value == null) {
        assertTrue("Wrong column value for row " + row + " expected null", result.isNull(row));
      } else {
        assertEquals("Wrong column value for row " + row + ";", value, result.getDoubleValue(row), 0.0001);
      }
      row++;
    }
  }

  /**
   * Same check for LONG columns; comparing the longs with a delta compares them as doubles.
   */
  private void checkResult(String expression, Long... values) throws ExpressionException {
    expr.setExpressionText(expression);
    Column result = doEvaluate(expr);
    assertEquals("Wrong column type;", DataType.LONG, result.getDataType());
    assertEquals("Wrong column size;", values.length, result.size());

    int row = 0;
    for (Long value : values) {
      if (value == null) {
        assertTrue("Wrong column value for row " + row + " expected null", result.isNull(row));
      } else {
        assertEquals("Wrong column value for row " + row + ";", value.longValue(), result.getLongValue(row), 0.0001);
      }
      row++;
    }
  }

  /**
   * Same check for BOOLEAN columns; a row that is unexpectedly null is reported by its own message
   * before getBooleanValue is called on it.
   */
  private void checkResult(String expression, Boolean... values) throws ExpressionException {
    expr.setExpressionText(expression);
    Column result = doEvaluate(expr);
    assertNotNull("Result is unexpectedly null", result);
    assertEquals("Wrong column type;", DataType.BOOLEAN, result.getDataType());
    assertEquals("Wrong column size;", values.length, result.size());

    int row = 0;
    for (Boolean value : values) {
      if (value == null) {
        assertTrue("Wrong column value for row " + row + " expected null", result.isNull(row));
      } else {
        if (result.isNull(row)) {
          fail("Wrong column value for row " + row + "; expected a null not " + value);
        }
        assertEquals("Wrong column value for row " + row + ";", value.booleanValue(), result.getBooleanValue(row));
      }
      row++;
    }
  }

  /**
   * Same check for STRING columns, comparing each non-null row with equals on the stored value.
   */
  private void checkResult(String expression, String... values) throws ExpressionException {
    expr.setExpressionText(expression);
    Column result = doEvaluate(expr);
    assertNotNull("Result is unexpectedly null", result);
    assertEquals("Wrong column type;", DataType.STRING, result.getDataType());
    assertEquals("Wrong column size;", values.length, result.size());

    int row = 0;
    for (String value : values) {
      if (value == null) {
        assertTrue("Wrong column value for row " + row + " expected null", result.isNull(row));
      } else {
        if (result.isNull(row)) {
          fail("Wrong column value for row " + row + "; expected a null not " + value);
        }
        assertEquals("Wrong column value for row " + row + ";", value, result.getValue(row));
      }
      row++;
    }
  }
}
