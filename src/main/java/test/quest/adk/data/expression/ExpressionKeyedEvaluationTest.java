/*
 * Exercises expression evaluation in keyed mode. Each expression is bound to the Key column of a
 * primary table and the key value Matt, so references such as Table2.Column1[currentkey] resolve
 * to the row whose key is Matt. A one-time class setup registers a package with two procedure
 * definitions. It then commits timestamped column snapshots for several tables into one shared
 * data service and marks which columns are keyed. Each check helper builds a fresh expression for
 * controller CO1 and package Pkg, binds the key, sets the text, evaluates it and asserts on the
 * result's type, size and values. Setup must finish before any test runs, because every helper
 * reads the data it committed.
 */
package test.quest.adk.data.expression;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.ProcedureColumn;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.component.ProcedureDependency;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.ColumnDataTypeLocator;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataTransaction;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.AbstractIdentifier;
import com.raldaro.adk.data.column.DoubleColumnImpl;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.I18NColumnImpl;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.column.LongColumnImpl;
import com.raldaro.adk.data.column.MutableColumnImpl;
import com.raldaro.adk.data.column.PropertiesColumnImpl;
import com.raldaro.adk.data.column.StringColumnImpl;
import com.raldaro.adk.data.expression.Expression;
import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.util.i18n.I18n;
import com.raldaro.adk.util.security.Role;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.UnitTestEnvironment;

/**
 * Tests keyed evaluation of expressions.
 */
public class ExpressionKeyedEvaluationTest extends MockBaseClass {
    /**
     * Shared environment for every test. Its data service and configuration store are read during
     * setup, and it is stopped once after all tests have run.
     */
    private static UnitTestEnvironment env = new UnitTestEnvironment();
    /**
     * Set once at the start of setup. It is used by doThisColumn for every commit and by each call
     * that marks a column history as keyed.
     */
    protected static DataService dataService;
    /**
     * Runs once before any test. It configures type resolution, wires the factory to the data
     * service, registers definitions and then commits all fixture data. The order matters:
     * doThisColumn needs dataService, and each key-marking call reads the history of an identifier
     * committed just before it.
     */
    @BeforeClass
    public static void staticInitializer() throws ADKException {
		dataService = env.getDataService();
        
        // Resolves column types by name alone. Any column named key, in any letter case, is
        // STRING, and every other column, including _exit, _arguments or Text, is reported as
        // DOUBLE whatever data was committed for it.
        AbstractIdentifier.setColumnDataTypeLocator (new ColumnDataTypeLocator () {
            @Override
            public DataType findColumnDataType(Identifier identifier) {
                if (identifier.getColumnName().equalsIgnoreCase ("key")) {
                    return DataType.STRING;
                }
                return DataType.DOUBLE;
            }
        });
        
        // Expressions created later by the factory read column data through this same service, so
        // it is set before any test builds one.
        ExpressionFactory.getInstance().setDataService(dataService);
        
		ConfigurationStore configurationStore = env.getConfigurationStore();
		// Package Pkg under the agent root. Both procedure definitions below are added as its
		// children, so their paths extend this one.
		DefinitionPath packageDefinitionPath = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.PACKAGE, "Pkg");
		TechnologyComponent technologyComponent = new TechnologyComponent(new DefinitionPath("/AGENT/TECHNOLOGY=Application/TECHNOLOGY=DiagnosticServer"));

		PersistentDefinition packageDefinition = new PersistentDefinition(packageDefinitionPath);
		packageDefinition.setComponent(technologyComponent);

		configurationStore.addDefinition(packageDefinition);

		// Both procedure definitions below share these empty dependency lists.
		List<ProcedureDependency> procedureDependencyList = Collections.emptyList();
		List<DefinitionPath> ruleDependencyList = Collections.emptyList();
		
		// Table2 is declared with two DOUBLE columns, Column1 and Column2, and with the string Key
		// passed in the fifth constructor position.
		PersistentDefinition procedureDefinition2 = new PersistentDefinition(new DefinitionPath(packageDefinitionPath, DefinitionType.PROCEDURE, "Table2"));
		packageDefinition.addDefinition(procedureDefinition2);
		List<ProcedureColumn> columns = new ArrayList<>();
		columns.add(new ProcedureColumn("Column1", DataType.DOUBLE, false, false, false, false, false, false));
		columns.add(new ProcedureColumn("Column2", DataType.DOUBLE, false, false, false, false, false, false));
		procedureDefinition2.setComponent(new ProcedureContentComponent(
				"ContextHelpKeyword",
				false,
				procedureDependencyList,
				ruleDependencyList,
				"Key",
				null,
				Role.ADMIN,
				null,
				columns,
				null,
				null,
				null,
				0L,
				true,
				false,
				false,
				false,
				null,
				0,
				Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS,
				0,
				false, 
				false,
				false,
				null, 
				false
				));
		
		// Table3 repeats Table2's definition argument for argument, with its own column list.
		PersistentDefinition procedureDefinition3 = new PersistentDefinition(new DefinitionPath(packageDefinitionPath, DefinitionType.PROCEDURE, "Table3"));
		packageDefinition.addDefinition(procedureDefinition3);
		List<ProcedureColumn> columns1 = new ArrayList<>();
		columns1.add(new ProcedureColumn("Column1", DataType.DOUBLE, false, false, false, false, false, false));
		columns1.add(new ProcedureColumn("Column2", DataType.DOUBLE, false, false, false, false, false, false));
		procedureDefinition3.setComponent(new ProcedureContentComponent(
				"ContextHelpKeyword",
				false,
				procedureDependencyList,
				ruleDependencyList,
				"Key",
				null,
				Role.ADMIN,
				null,
				columns1,
				null,
				null,
				null,
				0L,
				true,
				false,
				false,
				false,
				null,
				0,
				Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS,
				0,
				false, 
				false,
				false,
				null, 
				false
				));
		
		// Table1 gets no Key column, and none of its histories is marked keyed. The arrays hold
		// float literals widened to double, so 1.1f is stored as 1.100000023841858, not 1.1, while
		// whole numbers such as 100.0f stay exact.
		Identifier id = new FixedIdentifier("CO1", "Pkg", "Table1", "Column1");
        Column col1 = new DoubleColumnImpl ("column1", 10000L, new double [] {1.1f, 2.2f, 3.3f, 4.4f, 5.5f}); 
        doThisColumn(id, col1);   
        col1 = new DoubleColumnImpl ("column1", 15000L, new double [] {10.1f, 9.9f, 8.8f, 7.7f, 6.6f}); 
        doThisColumn (id, col1);
            
        id = new FixedIdentifier("CO1", "Pkg", "Table1", "Column2");
        // Column2 snapshots at 20000 through 120000 switch between DOUBLE and STRING typed
        // columns, and all their values are added as text. The history of this one identifier
        // therefore mixes types.
        Column col2 = new MutableColumnImpl ("Column2", DataType.DOUBLE, 20000L);
        col2.addValue ("11");
        col2.addValue ("12");
        col2.addValue ("13");
        col2.addValue ("14");
        col2.addValue ("15");
        doThisColumn (id, col2);
            
        col2 = new MutableColumnImpl ("Column2", DataType.STRING, 50000L);
        col2.addValue ("21");
        col2.addValue ("22");
        col2.addValue ("23");
        col2.addValue ("24");
        col2.addValue ("25");
        doThisColumn (id, col2);
        col2 = new MutableColumnImpl ("Column2", DataType.DOUBLE, 80000L);
        col2.addValue ("51");
        col2.addValue ("52");
        col2.addValue ("53");
        col2.addValue ("54");
        col2.addValue ("55");
        doThisColumn (id, col2);
            
        col2 = new MutableColumnImpl ("Column2", DataType.DOUBLE, 110000L);
        col2.addValue ("121");
        col2.addValue ("122");
        col2.addValue ("123");
        col2.addValue ("124");
        col2.addValue ("125");
        doThisColumn (id, col2);
        
        col2 = new MutableColumnImpl ("Column2", DataType.STRING, 115000L);
        col2.addValue ("10.1");
        col2.addValue ("20.2");
        col2.addValue ("30.3");
        col2.addValue ("40.4");
        col2.addValue ("50.5");
        doThisColumn (id, col2);
        

        col2 = new MutableColumnImpl ("Column2", DataType.STRING, 120000L);
        col2.addValue ("60.6");
        col2.addValue ("70.7");
        col2.addValue ("80.8");
        col2.addValue ("90.9");
        col2.addValue ("100.1");
        doThisColumn (id, col2);
        
        
        //_exit column
		id = new FixedIdentifier("CO1", "Pkg", "Table1", "_exit");
		// The _exit and _executetime columns share Table1's latest timestamp, 120000.
		col2 = new LongColumnImpl("_exit", 120000L, 0);
		doThisColumn(id, col2);

		//_executetime column
		id = new FixedIdentifier("CO1", "Pkg", "Table1", "_executetime");
		col2 = new LongColumnImpl("_executetime", 120000L, 123);
		doThisColumn(id, col2);		
		
        
        //Table2 Key column. This is a string
    	Identifier kid = new FixedIdentifier("CO1", "Pkg", "Table2", "Key");

		// First Table2 key snapshot, at 15000. Matt sits at index 2 and pairs with the Column1
		// value 300 committed next at the same timestamp.
		Column col3 = new StringColumnImpl(
				"Key", 
				15000L, 
				new String [] {"Fred", "Bob", "Matt", "Gerry", "Rupert"});
    	doThisColumn (kid, col3);
        
		//Table2 Column1			
    	col3 = new DoubleColumnImpl(
    			"Column1", 
    			15000L, 
    			new double [] {100.0f, 200.0f, 300.0f, 400.0f, 500.0f});
		id = new FixedIdentifier("CO1", "Pkg", "Table2", "Column1");
        doThisColumn (id, col3);
        
        // Marks the history of Table2.Column1, the id just reassigned, as keyed by the column
        // named Key. It must follow that reassignment and the Column1 commit.
        dataService.getColumnHistory(id, null).getTestAccessor().setKeyColumnName(kid.getColumnName());
        
        //Table2 Key column
		col3 = new StringColumnImpl(
				"Key", 
				20000L, 
				new String [] {"Rupert", "Gerry", "Matt", "Bob", "Fred"});
    	// Newer key snapshot at 20000, in reversed order. Matt stays at index 2 while Gerry moves
    	// to index 1. With the Column1 values below, Matt maps to 830 and Gerry to 940, the values
    	// testKeyedArithmetic expects.
    	doThisColumn (kid, col3);
        
    	//Table2 Column1
		col3 = new DoubleColumnImpl(
				"Column1", 
				20000L, 
				new double [] {1050f, 940f, 830f, 720f, 610f});
		id = new FixedIdentifier("CO1", "Pkg", "Table2", "Column1");
        doThisColumn (id, col3);


		// Column2 exists only at 20000. It holds one string per key, in the same order as the
		// 20000 key snapshot, so index 2 reads Value of Matt.
		col3 = new StringColumnImpl("Column2", 20000L, new String[] {"Value of Rupert", "Value of Gerry", "Value of Matt", "Value of Bob", "Value of Fred"});
		id = new FixedIdentifier("CO1", "Pkg", "Table2", "Column2");
        doThisColumn (id, col3);
        
        // Marks Table2.Column2's history as keyed by the same Key column as Column1.
        dataService.getColumnHistory(id, null).getTestAccessor().setKeyColumnName(kid.getColumnName());

		//Table2 _exit column
		id = new FixedIdentifier("CO1", "Pkg", "Table2", "_exit");
		col2 = new LongColumnImpl("_exit", 20000L, 13);
		doThisColumn(id, col2);


		// Table3's key column holds the doubles 1.0 to 6.0 rather than strings. A lookup with the
		// string "6" is expected to reach the sixth row.
		kid = new FixedIdentifier("CO1", "Pkg", "Table3", "Key");

		// The Key and Column1 snapshots share timestamp 123456, while Table3's _exit uses 20000.
		// Column1 alternates signs, and key 6 maps to 66.
		Column col4 = new DoubleColumnImpl(
				"Key", 
				123456L, 
				new double [] {1.0f, 2.0f, 3.0f, 4.0f, 5.0f, 6.0f});
        doThisColumn (kid, col4);
        
		//Table3 Column1			
    	col4 = new DoubleColumnImpl(
    			"Column1", 
				123456L, 
    			new double [] {-11.0f, 22.0f, -33.0f, 44.0f, -55.0f, 66.0f});
		id = new FixedIdentifier("CO1", "Pkg", "Table3", "Column1");
        doThisColumn (id, col4);
        
        dataService.getColumnHistory(id, null).getTestAccessor().setKeyColumnName(kid.getColumnName());
        
		//Table3 _exit column
		id = new FixedIdentifier("CO1", "Pkg", "Table3", "_exit");
		col2 = new LongColumnImpl("_exit", 20000L, -3);
		doThisColumn(id, col2);

		
		//Control1/Pkg/NullTable. This has null & "null" values
	    kid = new FixedIdentifier("CO1", "Pkg", "NullTable", "Key");
	    col4 = new StringColumnImpl("Column1", 12345, new String[] {"Key1", "Key2", "Key3", "Key4"});
	    doThisColumn(kid, col4);
	    
	    id = new FixedIdentifier("CO1", "Pkg", "NullTable", "Column1");
	    col4 = new StringColumnImpl("Column1", 12345, new String[] {"Value1", null, "Value3", "null"});
	    doThisColumn(id, col4);
	    
	    dataService.getColumnHistory(id, null).getTestAccessor().setKeyColumnName(kid.getColumnName());
	    
 
        //to test for non key column implementation
        
        //	Control2/Pkg/Table1
        id = new FixedIdentifier("CO2", "Pkg", "Table1", "Column1");
        col1 = new DoubleColumnImpl ("column1", 10000, new double [] {11.0f, 22.0f, 33.0f, 44, 55}); 
        doThisColumn(id, col1);
        
        //Control2/Pkg2/Table1
        id = new FixedIdentifier("CO2", "Pkg2", "Table1", "Column1");
        col1 = new DoubleColumnImpl ("column1", 10000, new double [] {111.0f, 222.0f, 333.0f, 444, 555}); 
        doThisColumn(id, col1);

        //Control1/Pkg2/Table1
        id = new FixedIdentifier("CO1", "Pkg2", "Table1", "Column1");
        col1 = new DoubleColumnImpl ("column1", 10000, new double [] {1111.0f, 2222.0f, 3333.0f, 4444, 5555}); 
        doThisColumn(id, col1);

        
        //Control1/Pkg/I18nTable
        id = new FixedIdentifier("CO1", "Pkg", "I18nTable", "Text");
        // A single-row internationalised text value, built by delimiting a message key and two
        // parameters.
        Column col = new I18NColumnImpl ("Text", 1, I18n.toDelimitedString (new String[] {"Two_params","Gerry", "Matt"})); 
        doThisColumn(id, col);

		
		// Table6 pairs four string keys with doubles, and 123 appears twice, at Key1 and Key4. Its
		// Column1 history is marked keyed below.
		kid = new FixedIdentifier("CO1", "Pkg", "Table6", "Key");
	    col4 = new StringColumnImpl("Column1", 12345, new String[] {"Key1", "Key2", "Key3", "Key4"});
	    doThisColumn(kid, col4);

		id = new FixedIdentifier("CO1", "Pkg", "Table6", "Column1");
	    col4 = new DoubleColumnImpl("Column1", 12345, new double[] {123.0, 456, 789, 123});
	    doThisColumn(id, col4);
	    
	    dataService.getColumnHistory(id, null).getTestAccessor().setKeyColumnName(kid.getColumnName());

        //Control1/Pkg/OneTable
        id = new FixedIdentifier("CO1", "Pkg", "OneTable", "Column1");
        // OneTable holds a single row, 10.0.
        Column col5 = new DoubleColumnImpl ("Column1", 12345, new double [] {10.0}); 
        doThisColumn(id, col5);
		
		
        // UnixTable's first column holds size strings with lower- and upper-case suffixes. The
        // second holds names. Both column objects are named Column but are committed under
        // different identifiers.
        id = new FixedIdentifier("CO1", "Pkg", "UnixTable", "Column");
        col = new StringColumnImpl ("Column", 12345, new String [] {"1m", "2M", "4.2M"}); 
        doThisColumn(id, col);
        
        
        id = new FixedIdentifier("CO1", "Pkg", "UnixTable", "Column2");
        col = new StringColumnImpl ("Column", 12345, new String [] {"Gerry", "Matt", "Bob"}); 
        doThisColumn(id, col);
        
        // EmptyTable's column has zero rows, the empty case a result of size zero comes from.
        id = new FixedIdentifier("CO1", "Pkg", "EmptyTable", "Column1");
        col = new StringColumnImpl("Column", 12345, new String[0]);
        doThisColumn(id, col);
		
		
        // ArgTable has four Column1 snapshots, at 10000, 20000, 30000 and 40000. Each is paired
        // below with an _arguments snapshot at the same timestamp.
        id = new FixedIdentifier("CO1", "Pkg", "ArgTable", "Column1");
        col = new DoubleColumnImpl ("Column1", 10000, new double [] {100.0f, 200.0f, 300.0f, 400f, 500f}); 
        doThisColumn(id, col);
        col = new DoubleColumnImpl ("Column1", 20000, new double [] {600.0f, 700.0f, 800.0f, 900f, 1000f}); 
        doThisColumn(id, col);
        col = new DoubleColumnImpl ("Column1", 30000, new double [] {1100.0f, 1200.0f, 1300.0f, 1400f, 1500f}); 
        doThisColumn(id, col);
        col = new DoubleColumnImpl ("Column1", 40000, new double [] {2100.0f, 2200.0f, 2300.0f, 2400f, 2500f}); 
        doThisColumn(id, col);
		
		// args1 and args2 share ArgName1 and differ only in ArgName2. They alternate across
		// timestamps: 10000 and 30000 get args1, and 20000 and 40000 get args2.
		Map<String, String> args1 = new HashMap<>();
		Map<String, String> args2 = new HashMap<>();
		
		args1.put("ArgName1", "FirstValue");
		args1.put("ArgName2",  "SomeValue");
		args2.put("ArgName1", "FirstValue");
		args2.put("ArgName2",  "AnotherValue");
        kid = new FixedIdentifier("CO1", "Pkg", "ArgTable", "_arguments");
        col = new PropertiesColumnImpl ("_arguments", 10000, args1); 
        doThisColumn(kid, col);
        col = new PropertiesColumnImpl ("_arguments", 20000, args2); 
        doThisColumn(kid, col);
        col = new PropertiesColumnImpl ("_arguments", 30000, args1); 
        doThisColumn(kid, col);
        col = new PropertiesColumnImpl ("_arguments", 40000, args2);
        doThisColumn(kid, col);
		
		
        // KeyedArgTable repeats ArgTable's values and arguments and adds one Key snapshot per
        // timestamp.
        id = new FixedIdentifier("CO1", "Pkg", "KeyedArgTable", "Column1");
        col = new DoubleColumnImpl ("Column1", 10000, new double [] {100.0f, 200.0f, 300.0f, 400f, 500f}); 
        doThisColumn(id, col);
        col = new DoubleColumnImpl ("Column1", 20000, new double [] {600.0f, 700.0f, 800.0f, 900f, 1000f}); 
        doThisColumn(id, col);
        col = new DoubleColumnImpl ("Column1", 30000, new double [] {1100.0f, 1200.0f, 1300.0f, 1400f, 1500f}); 
        doThisColumn(id, col);
        col = new DoubleColumnImpl ("Column1", 40000, new double [] {2100.0f, 2200.0f, 2300.0f, 2400f, 2500f}); 
        doThisColumn(id, col);
		
        kid = new FixedIdentifier("CO1", "Pkg", "KeyedArgTable", "_arguments");
        col = new PropertiesColumnImpl ("_arguments", 10000, args1); 
        doThisColumn(kid, col);
        col = new PropertiesColumnImpl ("_arguments", 20000, args2); 
        doThisColumn(kid, col);
        col = new PropertiesColumnImpl ("_arguments", 30000, args1); 
        doThisColumn(kid, col);
        col = new PropertiesColumnImpl ("_arguments", 40000, args2);
        doThisColumn(kid, col);
		
        // Matt's position changes in each snapshot: index 0 at 10000 gives Column1 100, index 1 at
        // 20000 gives 700, index 3 at 30000 gives 1400, and index 4 at 40000 gives 2500.
        kid = new FixedIdentifier("CO1", "Pkg", "KeyedArgTable", "Key");
        col = new StringColumnImpl ("Key", 10000, new String [] {"Matt", "Gerry", "Bob", "Fred", "Rupert"}); 
        doThisColumn(kid, col);
        col = new StringColumnImpl ("Key", 20000, new String [] {"Gerry", "Matt", "Fred", "Bob", "Rupert"}); 
        doThisColumn(kid, col);
        col = new StringColumnImpl ("Key", 30000, new String [] {"Bob", "Rupert", "Gerry", "Matt", "Fred"}); 
        doThisColumn(kid, col);
        col = new StringColumnImpl ("Key", 40000, new String [] {"Fred", "Bob", "Rupert", "Gerry", "Matt"}); 
        doThisColumn(kid, col);
        
        
        // At this point id and kid both come from the KeyedArgTable block, so this marks
        // KeyedArgTable.Column1 as keyed by Key. ArgTable stays unkeyed.
        dataService.getColumnHistory(id, null).getTestAccessor().setKeyColumnName(kid.getColumnName());
        
	}
	
	  /**
	   * Stops the shared environment once, after all tests in the class have run.
	   */
	  @AfterClass
	  public static void stopEnvironment () {
	  		env.stop();
	  }

  
	  /**
	   * Checks dependency discovery rather than evaluation. It parses the text under the same
	   * keyed binding and compares the tables and columns the expression reports needing. The
	   * table count must match exactly, but columns are only checked for inclusion, so extra
	   * required columns still pass. Each expected entry is a string parsed by FixedIdentifier's
	   * one-argument constructor.
	   */
	  protected void checkRequired(String primaryTable, String expressionText, String[] tables, String[] columns) throws Exception {
    	Expression expr = ExpressionFactory.getExpression("Test", "CO1", "Pkg");
    	Identifier kid = new FixedIdentifier("CO1", "Pkg", primaryTable, "Key");
    	expr.setKeyedEvaluation(kid, "Matt");
        expr.setExpressionText(expressionText); 
        
        List<Identifier> col = new ArrayList<>();
        List<Identifier> tbl = new ArrayList<>();
        
        for (Identifier id : expr.getRequiredColumns()) {
        	col.add (id);
        }
        
        for (Identifier id : expr.getRequiredTables()) {
            tbl.add (id);
        }
        
        
        assertEquals (tables.length, tbl.size());
        for (int i = 0; i < tables.length; i++) {
            assertTrue ("Does not contain table " + tables[i], tbl.contains (new FixedIdentifier (tables[i])));
        }
        
        for (int i = 0; i < columns.length; i++) {
            assertTrue ("Does not contain column " + columns[i], col.contains (new FixedIdentifier (columns[i])));
        }
    }
	  
    /**
     * Numeric check without arguments. It delegates with null Arguments.
     */
    protected void check (String primaryTable, String expressionText, double value) throws Exception {
        check (primaryTable, expressionText, null, value);
    }
    
    /**
     * Evaluates a fresh keyed expression and asserts only row 0, so later rows are ignored. The
     * result may be DOUBLE or LONG. Double.compare makes the comparison exact: 830d / 940d must
     * match bit for bit, 0.0 and -0.0 count as different, and NaN matches NaN.
     */
    protected void check (String primaryTable, String expressionText, Arguments args, double value) throws Exception {
    	Identifier kid = new FixedIdentifier("CO1", "Pkg", primaryTable, "Key");

    	Expression expr = ExpressionFactory.getExpression("Test", "CO1", "Pkg");
        expr.setArguments(args);
        expr.setKeyedEvaluation(kid, "Matt");
        expr.setExpressionText(expressionText);
        
        Column col = expr.evaluate();
        assertNotNull (col);
        assertTrue (col.getDataType() == DataType.DOUBLE || col.getDataType() == DataType.LONG);
        assertTrue ("Expected " + value +" but got " + col.getDoubleValue(0), Double.compare (value, col.getDoubleValue(0)) == 0);
    }

    /**
     * String check without arguments. It delegates with null Arguments.
     */
    protected void check (String primaryTable, String expressionText, String value) throws Exception {
        check (primaryTable, expressionText, null, value);
    }

    /**
     * Expects exactly one STRING row. A null expected value requires the row to be null, which is
     * not the same as the text null. Otherwise the row must be non-null and equal the expected
     * text exactly.
     */
    protected void check (String primaryTable, String expressionText, Arguments args, String value) throws Exception {
        Expression expr = ExpressionFactory.getExpression("Test", "CO1", "Pkg");
        
    	Identifier kid = new FixedIdentifier("CO1", "Pkg", primaryTable, "Key");

    	expr.setKeyedEvaluation(kid, "Matt");
        expr.setArguments (args);
        expr.setExpressionText(expressionText);

        Column col = expr.evaluate();
        assertNotNull (col);
        assertEquals (col.getDataType(), DataType.STRING);
        assertEquals (1, col.size());
        if (value == null) {
            assertTrue ("Expected null value", col.isNull(0));
        }
        else {
            assertFalse ("Expected " + value + " but got null row", col.isNull(0));
            assertTrue ("Expected " + value +" but got " + col.getStringValue(0), value.equals(col.getStringValue(0)));
        }
    }
    
    /**
     * Expects a single DATE row whose long value equals value. Double.compare widens both longs to
     * double, which is exact up to 2^53.
     */
    protected void checkDate (String primaryTable, String expressionText, long value) throws Exception {
        Expression expr = ExpressionFactory.getExpression("Test", "CO1", "Pkg");
        
    	Identifier kid = new FixedIdentifier("CO1", "Pkg", primaryTable, "Key");
    	expr.setKeyedEvaluation(kid, "Matt");
        expr.setExpressionText(expressionText);

        Column col = expr.evaluate();
        assertNotNull (col);
        assertTrue (col.getDataType() == DataType.DATE);
        assertEquals (1, col.size());
        assertTrue ("Expected " + value +" but got " + col.getLongValue(0), Double.compare (value, col.getLongValue(0)) == 0);
    }
    
    /**
     * Passes when evaluation returns a non-null column with zero rows. The column's type is not
     * checked.
     */
    protected void checkZero (String primaryTable, String expressionText) throws Exception {
        Expression expr = ExpressionFactory.getExpression("Test", "CO1", "Pkg");
        
    	Identifier kid = new FixedIdentifier("CO1", "Pkg", primaryTable, "Key");
    	expr.setKeyedEvaluation(kid, "Matt");
        expr.setExpressionText(expressionText);
        
        Column col = expr.evaluate();
        assertNotNull (col);
        assertEquals (0, col.size());
    }
    
    /**
     * Float-array check without arguments. It delegates with null Arguments.
     */
    protected void check (String primaryTable, String expressionText, float[] values) throws Exception {
        check (primaryTable, expressionText, null, values);
    }
    
    /**
     * Expects a DOUBLE column with exactly one row per expected float. Each float is widened to
     * double before the exact comparison. A non-integral result therefore matches only if it
     * equals the widened float; for example, 1.1f expects 1.100000023841858.
     */
    protected void check (String primaryTable, String expressionText, Arguments args, float [] values) throws Exception {
    	Expression expr = ExpressionFactory.getExpression("Test", "CO1", "Pkg");
        
    	Identifier kid = new FixedIdentifier("CO1", "Pkg", primaryTable, "Key");
    	expr.setKeyedEvaluation(kid, "Matt");
        expr.setArguments (args);
    	expr.setExpressionText(expressionText);

        Column col = expr.evaluate();
        assertNotNull (col);
        assertEquals(DataType.DOUBLE, col.getDataType());
        assertEquals(values.length, col.size());
        for (int i = 0; i < values.length; i++) {
            assertTrue ("Expected " + values[i] + " but got " + col.getDoubleValue(i) + " at " + i, Double.compare (values[i], col.getDoubleValue(i)) == 0);
        }
    }
    
    /**
     * String-array check without arguments. It delegates with null Arguments.
     */
    protected void check (String primaryTable, String expressionText, String[] values) throws Exception {
        check (primaryTable, expressionText, null, values);
    }
    
    /**
     * Row-by-row STRING check over a column whose size must equal the expected count. A null entry
     * requires that row to be null, and any other entry requires a non-null row with exactly that
     * text.
     */
    protected void check (String primaryTable, String expressionText, Arguments arguments, String[] values) throws Exception {
    	Expression expr = ExpressionFactory.getExpression("Test", "CO1", "Pkg");
        
    	Identifier kid = new FixedIdentifier("CO1", "Pkg", primaryTable, "Key");
    	expr.setKeyedEvaluation(kid, "Matt");
    	expr.setArguments (arguments);
    	expr.setExpressionText(expressionText);
        Column col = expr.evaluate();
        assertNotNull (col);
        assertEquals (DataType.STRING, col.getDataType());
        assertEquals(values.length, col.size());
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) {
                assertTrue ("Expected null value at " + i, col.isNull(i));
            }
            else {
                assertFalse ("Expected " + values[i] + " but got null row " + i, col.isNull(i));
                assertTrue ("Expected " + values[i] +" but got " + col.getStringValue(i) + " at " + i, values[i].equals(col.getStringValue(i)));
            }
        }        
    }
    
    /**
     * Commits one column as its own transaction, stamped with that column's timestamp. Repeated
     * calls for one identifier at different timestamps, as for ArgTable, each commit a separate
     * snapshot.
     */
    private static void doThisColumn (Identifier id, Column col) {
        DataTransaction dt = new DataTransaction(id, col.getTimeStamp());
        dt.addColumn(col);
        dataService.commitTransaction(dt);        
    }
	
	  
//------------------------------------------------Tests--------------------------------------

	  /**
	   * Tests for non collection based operations that should still be supported.
	   */
	  @Test
	  public void testArithmetic() throws Exception {
	    // Constant expressions reference no keyed column, yet they must still evaluate while
	    // currentkey is bound.
	    check("Table2", "2+2", 4.0);
	    check("Table2", "1+1+1+1", 4.0);
	  }

	  
	  /**
	   * Tests arithmetic on values looked up from keyed columns.
	   */
	  @Test
	  public void testKeyedArithmetic() throws Exception {
		    // currentkey is Matt, at index 2 in the 20000 Table2 key snapshot, whose Column1 value
		    // there is 830. The older 15000 snapshot would give 300 instead.
		    check("Table2", "Table2.Column1[currentkey]", 830d);
		    // The same text on a fresh expression must give the same value a second time.
		    check("Table2", "Table2.Column1[currentkey]", 830d);
		    check("Table2", "Table2.Column1[currentkey] + Table2.Column1[currentkey]", 1660d);
		    check("Table2", "abs(Table2.Column1[currentkey])", 830d);		    
		    // lookupKey with the column and currentkey must agree with the bracket form above.
		    check("Table2", "lookupKey(Table2.Column1,currentkey)", 830d);

		    //no arguments test	 
		    check("Table2", "Table2.Column1[currentkey]/Table3.Column1[\"6\"]", 830d / 66d);
		    // Matt looked up by currentkey and by name divides to 1. The int literal widens to
		    // double, which selects the numeric check.
		    check("Table2", "Table2.Column1[currentkey]/Table2.Column1[\"Matt\"]", 1);
		    // Gerry is at index 1 of the 20000 key snapshot, giving 940, so the expected result is
		    // 830 / 940.
		    check("Table2", "Table2.Column1[currentkey]/Table2.Column1[\"Gerry\"]", 830d / 940d);
	  }
	 
}
