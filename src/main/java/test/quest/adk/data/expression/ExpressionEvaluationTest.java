/*
 * Exercises the expression language end to end against an in-memory data service. A one-time class
 * setup registers procedure definitions and commits timed, keyed and null-bearing sample columns.
 * Each test then evaluates expression strings bound to agent CO1 and package Pkg and checks the
 * resulting column's type, size and values. The check, checkNull, checkZero, checkDate and
 * checkRequired helpers each build a fresh Expression, set its arguments and text, and evaluate
 * it. All tests therefore share two pieces of state: the static data service and the column data
 * type locator installed before each test. Expected numbers are worked out by hand from the
 * committed samples and their timestamps.
 */
package test.quest.adk.data.expression;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.ProcedureColumn;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.component.ProcedureDependency;
import com.raldaro.adk.configuration.component.Relationship;
import com.raldaro.adk.configuration.component.RelationshipType;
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
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.DoubleColumnImpl;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.I18NColumnImpl;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.column.LongColumnImpl;
import com.raldaro.adk.data.column.MutableColumnImpl;
import com.raldaro.adk.data.column.MutableIdentifier;
import com.raldaro.adk.data.column.PropertiesColumnImpl;
import com.raldaro.adk.data.column.StringColumnImpl;
import com.raldaro.adk.data.expression.Expression;
import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.data.expression.jython.JythonInterpreter;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.util.i18n.I18n;
import com.raldaro.adk.util.security.Role;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Map;

import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;
import org.jmock.Expectations;
import org.jmock.api.Action;
import org.jmock.api.Invocation;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;
import test.quest.fixtures.UnitTestEnvironment;

/**
 * The unqualified assert and fail calls, along with context, mock and checking, resolve through
 * MockBaseClass, since no static import supplies them.
 */
public class ExpressionEvaluationTest extends MockBaseClass
{
    /**
     * One environment is shared by every test in the class and is stopped once in stopEnvironment.
     * Everything committed in staticInitializer stays in it for the whole run.
     */
    private static UnitTestEnvironment env = new UnitTestEnvironment();
    /**
     * Assigned in staticInitializer and read by commitColumn and testChooseMultiRow. It must be
     * set before commitColumn is first called.
     */
    private static DataService dataService;

    /**
     * Runs once before any test. It registers two extra I18n bundles, declares the procedure
     * definitions, wires the data service into ExpressionFactory, then commits all sample columns.
     * Order matters: history sizes and key column names are set through getColumnHistory after a
     * column's first commit. The later commits then add the samples that the delta, rate and timed
     * tests read.
     */
    @BeforeClass
    public static void staticInitializer() throws ADKException
    {
        // setup the extra I18n bundles
        I18n.I18nTestAccessor whiteBoxTestAccessor = I18n.getInstance().getTestAccessor();
        // Entries for the default locale. Two_params and the three-argument key are patterns that
        // localize fills with arguments.
        whiteBoxTestAccessor.addLocaleBundle(Locale.getDefault(), new ListResourceBundle() {
            @Override protected Object[][] getContents() {
                return new Object[][] {
                    {"Translate_this", "TRANSLATED!!!"},
                    {"Translate_{0}_this", "{0} was translated!"},
                    {"Test_message", "Tested the message"},
                    {"Testing_agent", "Agent tested succesfully!"},
                    {"Two_params", "Parameters are {0} and {1}."},
                    {"{1},_please,_{0}_translate_-_{2}", "Translation arguments (en) - {0}, {1}, {2}"}
                };
            }
        });
        // Russian entries. Here Two_params swaps its placeholders, so testLocalize expects the
        // stored arguments Gerry, Matt to come out as Matt then Gerry.
        whiteBoxTestAccessor.addLocaleBundle(new Locale("ru"), new ListResourceBundle() {
            @Override protected Object[][] getContents() {
                return new Object[][] {
                    {"Translate_this", "ПЕРЕВЕДЕНО!!!"},
                    {"Translate_{0}_this", "{0} был переведен!"},
                    {"alphabet", "йцукенгшщзхъфывапролджэячсмитьбюё"},
                    {"alphabet_upper_case", "ЙЦУКЕНГШЩЗХЪФЫВАПРОЛДЖЭЯЧСМИТЬБЮЁ"},
                    {"Testing_agent", "манжетах что? Пишем - профитроли"},
                    {"Two_params", "Ze not-Russian params art {1} und {0}."},
                    {"{1},_please,_{0}_translate_-_{2}", "Аргументы перевода (ру) - {0}, {1}, {2}"}
                };
            }
        });

        // Both stores come from the shared environment: definitions go into the configuration
        // store, samples into the data service.
        dataService = env.getDataService();
        ConfigurationStore configurationStore = env.getConfigurationStore();

        
        // Setup the data service so that we have values on which to perform the operations
        
        // set up the test definition store
        DefinitionPath packageDefinitionPath = new DefinitionPath( DefinitionPathConstants.AGENT, DefinitionType.PACKAGE, "Pkg" );
        // The package definition Pkg gets a technology component, and each procedure definition
        // below is added to it as a child.
        TechnologyComponent packageTechnologyComponent = new TechnologyComponent( new DefinitionPath( "/AGENT/TECHNOLOGY=Application/TECHNOLOGY=DiagnosticServer"));
        PersistentDefinition packageDefinition = new PersistentDefinition( packageDefinitionPath );
        packageDefinition.setComponent( packageTechnologyComponent );
        configurationStore.addDefinition( packageDefinition );
        
        // Empty dependency lists reused by every procedure component below.
        List<ProcedureDependency> procedureDependencyList = Collections.emptyList();
        List<DefinitionPath> ruleDependencyList = Collections.emptyList();
        
        // Table1 has two DOUBLE columns and passes null where the keyed tables pass "Key". Its
        // rows are therefore addressed by position, as in Table1.Column1[0].
        PersistentDefinition procedureDefinition1 = new PersistentDefinition( new DefinitionPath( packageDefinitionPath, DefinitionType.PROCEDURE, "Table1" ) );
        packageDefinition.addDefinition( procedureDefinition1 );
        List<ProcedureColumn> columns = new ArrayList<>();
        columns.add( new ProcedureColumn( "Column1", DataType.DOUBLE, false, false, false, false, false, false ) );
        columns.add( new ProcedureColumn( "Column2", DataType.DOUBLE, false, false, false, false, false, false ) );
        // The long positional argument list is the same for every table here; only the key slot
        // and the column list change from one procedure to the next.
        procedureDefinition1.setComponent( new ProcedureContentComponent( "ContextHelpKeyword", false, 
            procedureDependencyList, ruleDependencyList, null, null, Role.NONE, null, columns, null, null, null, 0L, true, false, false, false, null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false ) );
    
        // Table2 is the main keyed table: Column1 is DOUBLE, Column2 and Column3 are STRING in the
        // definition, and Key is passed in the key slot.
        PersistentDefinition procedureDefinition2 = new PersistentDefinition( new DefinitionPath( packageDefinitionPath, DefinitionType.PROCEDURE, "Table2" ) );
        packageDefinition.addDefinition( procedureDefinition2 );
        List<ProcedureColumn> columns1 = new ArrayList<>();
        columns1.add( new ProcedureColumn( "Column1", DataType.DOUBLE, false, false, false, false, false, false ) );
        columns1.add( new ProcedureColumn( "Column2", DataType.STRING, false, false, false, false, false, false ) );
        columns1.add( new ProcedureColumn( "Column3", DataType.STRING, false, false, false, false, false, false ) );
        columns1.add( new ProcedureColumn( "Key", DataType.STRING, false, false, false, false, false, false ) );
        procedureDefinition2.setComponent( new ProcedureContentComponent( "ContextHelpKeyword", false, 
            procedureDependencyList, ruleDependencyList, "Key", null, Role.NONE, null, columns1, null, null, null, 0L, true, false, false, false, null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false ) );

        // Table3 is keyed by Key. Its data commits Key as the doubles 1 to 6, yet the tests expect
        // string lookups such as Table3.Column1["3"] to find them.
        PersistentDefinition procedureDefinition3 = new PersistentDefinition( new DefinitionPath( packageDefinitionPath, DefinitionType.PROCEDURE, "Table3" ) );
        packageDefinition.addDefinition( procedureDefinition3 );
        List<ProcedureColumn> columns2 = new ArrayList<>();
        columns2.add( new ProcedureColumn( "Column1", DataType.DOUBLE, false, false, false, false, false, false ) );
        columns2.add( new ProcedureColumn( "Key", DataType.STRING, false, false, false, false, false, false ) );
        procedureDefinition3.setComponent( new ProcedureContentComponent( "ContextHelpKeyword", false, 
            procedureDependencyList, ruleDependencyList, "Key", null, Role.NONE, null, columns2, null, null, null, 0L, true, false, false, false, null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false ) );
        
        // Table4 pairs a Text column with two numeric columns for the row-by-row iff tests.
        PersistentDefinition procedureDefinition4 = new PersistentDefinition( new DefinitionPath( packageDefinitionPath, DefinitionType.PROCEDURE, "Table4" ) );
        packageDefinition.addDefinition( procedureDefinition4 );
        List<ProcedureColumn> columns3 = new ArrayList<>();
        columns3.add( new ProcedureColumn( "Text", DataType.STRING, false, false, false, false, false, false ) );
        columns3.add( new ProcedureColumn( "Column1", DataType.DOUBLE, false, false, false, false, false, false ) );
        columns3.add( new ProcedureColumn( "Column2", DataType.DOUBLE, false, false, false, false, false, false ) );
        columns3.add( new ProcedureColumn( "Key", DataType.STRING, false, false, false, false, false, false ) );
        procedureDefinition4.setComponent( new ProcedureContentComponent( "ContextHelpKeyword", false, 
            procedureDependencyList, ruleDependencyList, "Key", null, Role.NONE, null, columns3, null, null, null, 0L, true, false, false, false, null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false ) );
        
        // Table6 receives only one sample in the data below, so every delta and rate on it is
        // expected to be zero.
        PersistentDefinition procedureDefinition6 = new PersistentDefinition( new DefinitionPath( packageDefinitionPath, DefinitionType.PROCEDURE, "Table6" ) );
        packageDefinition.addDefinition( procedureDefinition6 );
        List<ProcedureColumn> columns4 = new ArrayList<>();
        columns4.add( new ProcedureColumn( "Column1", DataType.DOUBLE, false, false, false, false, false, false ) );
        columns4.add( new ProcedureColumn( "Key", DataType.STRING, false, false, false, false, false, false ) );
        procedureDefinition6.setComponent( new ProcedureContentComponent( "ContextHelpKeyword", false, 
            procedureDependencyList, ruleDependencyList, "Key", null, Role.NONE, null, columns4, null, null, null, 0L, true, false, false, false, null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false ) );
        
        // NullTable's Column1 holds one real null and one literal "null" string for the isnull
        // tests.
        PersistentDefinition procedureDefinitionNT = new PersistentDefinition( new DefinitionPath( packageDefinitionPath, DefinitionType.PROCEDURE, "NullTable" ) );
        packageDefinition.addDefinition( procedureDefinitionNT );
        List<ProcedureColumn> columns5 = new ArrayList<>();
        columns5.add( new ProcedureColumn( "Column1", DataType.DOUBLE, false, false, false, false, false, false ) );
        columns5.add( new ProcedureColumn( "Key", DataType.STRING, false, false, false, false, false, false ) );
        procedureDefinitionNT.setComponent( new ProcedureContentComponent( "ContextHelpKeyword", false, 
            procedureDependencyList, ruleDependencyList, "Key", null, Role.NONE, null, columns5, null, null, null, 0L, true, false, false, false, null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false ) );
        
        // Services has no key slot set. Its two string columns are combined row by row by
        // andcolumns and orcolumns.
        PersistentDefinition procedureDefinitionServices = new PersistentDefinition( new DefinitionPath( packageDefinitionPath, DefinitionType.PROCEDURE, "Services" ) );
        packageDefinition.addDefinition( procedureDefinitionServices );
        List<ProcedureColumn> columns6 = new ArrayList<>();
        columns6.add( new ProcedureColumn( "StartType", DataType.STRING, false, false, false, false, false, false ) );
        columns6.add( new ProcedureColumn( "CurrentState", DataType.STRING, false, false, false, false, false, false ) );
        procedureDefinitionServices.setComponent( new ProcedureContentComponent( "ContextHelpKeyword", false, 
            procedureDependencyList, ruleDependencyList, null, null, Role.NONE, null, columns6, null, null, null, 0L, true, false, false, false, null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false ) );
        
        // A one-column LONG procedure, used by the single-row andcolumns and orcolumns tests.
        PersistentDefinition procedureDefinitionTest = new PersistentDefinition( new DefinitionPath( packageDefinitionPath, DefinitionType.PROCEDURE, "TEst" ) );
        packageDefinition.addDefinition( procedureDefinitionTest );
        List<ProcedureColumn> columns7 = new ArrayList<>();
        columns7.add( new ProcedureColumn( "ShortColumn", DataType.LONG, false, false, false, false, false, false ) );
        procedureDefinitionTest.setComponent( new ProcedureContentComponent( "ContextHelpKeyword", false, 
            procedureDependencyList, ruleDependencyList, null, null, Role.NONE, null, columns7, null, null, null, 0L, true, false, false, false, null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false ) );
        
        // Expressions resolve table references through this data service, so it must be set before
        // any test builds an expression.
        ExpressionFactory.getInstance().setDataService( dataService );
        
        // Size passed to every setHistorySize call below.
        int historySize = 10;
        
        // Add data to the data service
        Identifier id = new FixedIdentifier( "CO1", "Pkg", "Table1", "Column1" );
        // First Table1.Column1 sample, at timestamp 10000. The float literals widen to double,
        // which is why the expected values in the tests also use f literals.
        Column col1 = new DoubleColumnImpl( "column1", 10000, new double[] { 1.1f, 2.2f, 3.3f, 4.4f, 5.5f } );
        commitColumn( id, col1 );
        
        // The history size is set between the first and second samples. With the second sample at
        // 15000, delta row 0 is 10.1 - 1.1 = 9.0 and rate row 0 is 9.0 / 5, the 5000 gap expressed
        // in thousands.
        dataService.getColumnHistory( id, null ).getTestAccessor().setHistorySize( historySize );
        
        col1 = new DoubleColumnImpl( "column1", 15000, new double[] { 10.1, 9.9, 8.8, 7.7, 6.6 } );
        commitColumn( id, col1 );
        
        id = new FixedIdentifier( "CO1", "Pkg", "Table1", "Column2" );
        // Values arrive as strings through a DOUBLE-typed MutableColumnImpl. Six samples follow,
        // at 20000, 50000, 80000, 110000, 115000 and 120000 (the last inside the transaction
        // below); the timed tests window over this history.
        Column col2 = new MutableColumnImpl( "Column2", DataType.DOUBLE, 20000 );
        col2.addValue( "11" );
        col2.addValue( "12" );
        col2.addValue( "13" );
        col2.addValue( "14" );
        col2.addValue( "15" );
        commitColumn( id, col2 );
        
        dataService.getColumnHistory( id, null ).getTestAccessor().setHistorySize( historySize );
        
        col2 = new MutableColumnImpl( "Column2", DataType.DOUBLE, 50000 );
        col2.addValue( "21" );
        col2.addValue( "22" );
        col2.addValue( "23" );
        col2.addValue( "24" );
        col2.addValue( "25" );
        commitColumn( id, col2 );
        
        // The 80000 sample (51 to 55) is the one that timesum's window of 40 first reaches: 120000
        // - 40000 = 80000.
        col2 = new MutableColumnImpl( "Column2", DataType.DOUBLE, 80000 );
        col2.addValue( "51" );
        col2.addValue( "52" );
        col2.addValue( "53" );
        col2.addValue( "54" );
        col2.addValue( "55" );
        commitColumn( id, col2 );
        
        // The 110000 values 121 to 125 are far above their neighbours. Any timemax window that
        // reaches back to 110000 returns them.
        col2 = new MutableColumnImpl( "Column2", DataType.DOUBLE, 110000 );
        col2.addValue( "121" );
        col2.addValue( "122" );
        col2.addValue( "123" );
        col2.addValue( "124" );
        col2.addValue( "125" );
        commitColumn( id, col2 );
        
        // The 115000 sample is the one just before the latest. Plain delta and rate on Column2
        // compare the 120000 values against it: row 0 is 60.6 - 10.1 = 50.5 over a 5-unit gap.
        col2 = new MutableColumnImpl( "Column2", DataType.DOUBLE, 115000 );
        col2.addValue( "10.1" );
        col2.addValue( "20.2" );
        col2.addValue( "30.3" );
        col2.addValue( "40.4" );
        col2.addValue( "50.5" );
        commitColumn( id, col2 );
        
        // Column3 strings for Table2 at 120000. Table2's latest keys put Fred, Bob, Matt, Gerry
        // and Rupert at rows 4, 3, 2, 1 and 0, so keyed lookups give Shoe, My, Buckle, Two and
        // One.
        Column col3 = new MutableColumnImpl( "Column3", DataType.STRING, 120000 );
        col3.addValue( "One" );
        col3.addValue( "Two" );
        col3.addValue( "Buckle" );
        col3.addValue( "My" );
        col3.addValue( "Shoe" );
        commitColumn( new FixedIdentifier( "CO1", "Pkg", "Table2" ), col3 );
        
        // One transaction at 120000 carries the latest Column2 together with _exit 0 and
        // _executetime 123. Table1.exit(), Table1.executeTime() and inerror(Table1) read these,
        // and timestamp(Table1) is expected to be 120000.
        DataTransaction dt = new DataTransaction( new FixedIdentifier( "CO1", "Pkg", "Table1" ), 120000 );
        col2 = new MutableColumnImpl( "Column2", DataType.DOUBLE, 120000 );
        col2.addValue( "60.6" );
        col2.addValue( "70.7" );
        col2.addValue( "80.8" );
        col2.addValue( "90.9" );
        col2.addValue( "100.1" );
        dt.addColumn( col2 );
        
        FixedIdentifier exitId = new FixedIdentifier( "CO1", "Pkg", "Table1", "_exit" );
        col2 = new LongColumnImpl( "_exit", 120000, 0 );
        dt.addColumn( col2 );
        
        FixedIdentifier timeId = new FixedIdentifier( "CO1", "Pkg", "Table1", "_executetime" );
        col2 = new LongColumnImpl( "_executetime", 120000, 123 );
        dt.addColumn( col2 );
        dataService.commitTransaction( dt );
        
        // History sizes for the two bookkeeping columns are set only after the transaction that
        // created them.
        dataService.getColumnHistory( exitId, null ).getTestAccessor().setHistorySize( historySize );
        dataService.getColumnHistory( timeId, null ).getTestAccessor().setHistorySize( historySize );
        
        // keyed table
        Identifier kid = new FixedIdentifier( "CO1", "Pkg", "Table2", "Key" );
        // Table2's first sample at 15000 lists the keys Fred, Bob, Matt, Gerry, Rupert with
        // Column1 values 100 to 500 in that order.
        dt = new DataTransaction( new FixedIdentifier( "CO1", "Pkg", "Table2" ), 15000 );
        col3 = new StringColumnImpl( "Key", 15000, new String[] { "Fred", "Bob", "Matt", "Gerry", "Rupert" } );
        dt.addColumn( col3 );
        col3 = new DoubleColumnImpl( "Column1", 15000, new double[] { 100, 200, 300, 400, 500 } );
        id = new FixedIdentifier( "CO1", "Pkg", "Table2", "Column1" );
        dt.addColumn( col3 );
        dataService.commitTransaction( dt );
        // History size and key column name are set after this first sample, so the 20000 sample
        // that follows can be paired with it by key.
        dataService.getColumnHistory( kid, null ).getTestAccessor().setHistorySize( historySize );
        dataService.getColumnHistory( id, null ).getTestAccessor().setHistorySize( historySize );
        dataService.getColumnHistory( id, null ).getTestAccessor().setKeyColumnName( kid.getColumnName() );
        
        // The second sample at 20000 reverses the key order. Keyed deltas pair rows by key, not by
        // position: Fred goes from 100 to 610, a delta of 510, and Matt from 300 to 830, a delta
        // of 530. The five deltas sum to 2650.
        dt = new DataTransaction( new FixedIdentifier( "CO1", "Pkg", "Table2" ), 20000 );
        col3 = new StringColumnImpl( "Key", 20000, new String[] { "Rupert", "Gerry", "Matt", "Bob", "Fred" } );
        dt.addColumn( col3 );
        col3 = new DoubleColumnImpl( "Column1", 20000, new double[] { 1050, 940, 830, 720, 610 } );
        dt.addColumn( col3 );
        // Column2 appears only in this sample, with values 144, 606, 44, 1.1 and 0. The trailing 0
        // is what makes the last row of boolean(Table2.Column2) false.
        col3 = new DoubleColumnImpl( "Column2", 20000, new double[] { 144, 606, 44, 1.1, 0 } );
        dt.addColumn( col3 );
        id = new FixedIdentifier( "CO1", "Pkg", "Table2", "_exit" );
        // _exit is 13 here. testInError expects Table2 and all its columns, including missing
        // ones, to report being in error.
        col2 = new LongColumnImpl( "_exit", 20000, 13 );
        dt.addColumn( col2 );
        dataService.commitTransaction( dt );
        
        id = new FixedIdentifier( "CO1", "Pkg", "Table2", "Column2" );
        dataService.getColumnHistory( id, null ).getTestAccessor().setKeyColumnName( kid.getColumnName() );
        
        dt = new DataTransaction( new FixedIdentifier( "CO1", "Pkg", "Table3" ), 123456 );
        // Key is committed as doubles, while lookups such as Table3.Column1["3"] pass strings. The
        // tests expect these to match: key "3" gives -33, and abs of that is 33.
        Column col4 = new DoubleColumnImpl( "Key", 123456, new double[] { 1, 2, 3, 4, 5, 6 } );
        dt.addColumn( col4 );
        col4 = new DoubleColumnImpl( "Column1", 123456, new double[] { -11, 22, -33, 44, -55, 66 } );
        dt.addColumn( col4 );
        dataService.commitTransaction( dt );
        
        kid = new FixedIdentifier( "CO1", "Pkg", "Table3", "Key" );
        id = new FixedIdentifier( "CO1", "Pkg", "Table3", "Column1" );
        dataService.getColumnHistory( id, null ).getTestAccessor().setKeyColumnName( kid.getColumnName() );
        
        id = new FixedIdentifier( "CO1", "Pkg", "Table3", "_exit" );
        // _exit -3 is committed at 20000, after Table3's data at 123456. testInError still expects
        // Table3 to be in error.
        col2 = new LongColumnImpl( "_exit", 20000, -3 );
        commitColumn( id, col2 );
        
        dt = new DataTransaction( new FixedIdentifier( "CO1", "Pkg", "NullTable" ), 12345 );
        col4 = new StringColumnImpl( "Key", 12345, new String[] { "Key1", "Key2", "Key3", "Key4" } );
        dt.addColumn( col4 );
        
        id = new FixedIdentifier( "CO1", "Pkg", "NullTable", "Column1" );
        // Row 2 is a real null and row 4 is the literal text "null". isnull is expected to be true
        // for Key2 and Key4 and false for Key1 and Key3.
        col4 = new StringColumnImpl( "Column1", 12345, new String[] { "Value1", null, "Value3", "null" } );
        dt.addColumn( col4 );
        dataService.commitTransaction( dt );
        
        id = new FixedIdentifier( "CO1", "Pkg", "NullTable", "Column1" );
        kid = new FixedIdentifier( "CO1", "Pkg", "NullTable", "Key" );
        dataService.getColumnHistory( id, null ).getTestAccessor().setKeyColumnName( kid.getColumnName() );
        
        // The same table name holds distinct values under each agent and package (11, 111 and 1111
        // series), so every getTable form can be told apart by its result.
        id = new FixedIdentifier( "CO2", "Pkg", "Table1", "Column1" );
        Column col = new DoubleColumnImpl( "column1", 10000, new double[] { 11, 22, 33, 44, 55 } );
        commitColumn( id, col );
        
        id = new FixedIdentifier( "CO2", "Pkg2", "Table1", "Column1" );
        col = new DoubleColumnImpl( "column1", 10000, new double[] { 111, 222, 333, 444, 555 } );
        // Committed through a copy of col built with 7777. getTable("CO2", "Pkg2",
        // "Table1").Column1 is expected to return these 111 to 555 values.
        commitColumn( id, new DoubleColumnImpl( col, 7777 ) );
        
        id = new FixedIdentifier( "CO1", "Pkg2", "Table1", "Column1" );
        col = new DoubleColumnImpl( "column1", 10000, new double[] { 1111, 2222, 3333, 4444, 5555 } );
        commitColumn( id, col );
        
        // throw some data into the I18n table
        id = new FixedIdentifier( "CO1", "Pkg", "I18nTable", "Text" );
        // The I18n column stores the key Two_params followed by its two arguments as one delimited
        // string, which localize expands for each locale.
        col = new I18NColumnImpl( "Text", 1, I18n.toDelimitedString( new String[] { "Two_params", "Gerry", "Matt" } ) );
        commitColumn( id, col );
        
        // Key-ColumnData table
        // keyed columns are tricky, so make sure they work.
        kid = new FixedIdentifier( "CO1", "Pkg", "Table4", "Key" );
        // Table4's columns are committed one at a time at the same timestamp 12345, and each
        // non-key column is then tied to Key.
        col = new StringColumnImpl( "Key", 12345, new String[] { "Key1", "Key2", "Key3", "Key4" } );
        commitColumn( kid, col );
        
        id = new FixedIdentifier( "CO1", "Pkg", "Table4", "Text" );
        // The Text rows Yes, No, No, Yes make iff(Table4.Text == "Yes", Column1, Column2) pick 1,
        // 6, 7, 4.
        col = new StringColumnImpl( "Text", 12345, new String[] { "Yes", "No", "No", "Yes" } );
        commitColumn( id, col );
        
        dataService.getColumnHistory( id, null ).getTestAccessor().setKeyColumnName( kid.getColumnName() );
        
        id = new FixedIdentifier( "CO1", "Pkg", "Table4", "Column1" );
        col = new DoubleColumnImpl( "Column1", 12345, new double[] { 1, 2, 3, 4 } );
        commitColumn( id, col );
        
        dataService.getColumnHistory( id, null ).getTestAccessor().setKeyColumnName( kid.getColumnName() );
        
        id = new FixedIdentifier( "CO1", "Pkg", "Table4", "Column2" );
        col = new DoubleColumnImpl( "Column2", 12345, new double[] { 5, 6, 7, 8 } );
        commitColumn( id, col );
        
        dataService.getColumnHistory( id, null ).getTestAccessor().setKeyColumnName( kid.getColumnName() );
        
        kid = new FixedIdentifier( "CO1", "Pkg", "Table6", "Key" );
        col4 = new StringColumnImpl( "Key", 12345, new String[] { "Key1", "Key2", "Key3", "Key4" } );
        commitColumn( kid, col4 );
        
        id = new FixedIdentifier( "CO1", "Pkg", "Table6", "Column1" );
        // Table6 gets only this one sample. Delta, rate, their sums and their percentages all come
        // out as zero, including when looked up by key.
        col4 = new DoubleColumnImpl( "Column1", 12345, new double[] { 123, 456, 789, 123 } );
        commitColumn( id, col4 );
        
        dataService.getColumnHistory( id, null ).getTestAccessor().setKeyColumnName( kid.getColumnName() );
        
        id = new FixedIdentifier( "CO1", "Pkg", "OneTable", "Column1" );
        // One-row table. Multiplying it by Table1's five-row column applies its 10 to every row,
        // e.g. 10.1 * 10 = 101.
        Column col5 = new DoubleColumnImpl( "Column1", 12345, new double[] { 10 } );
        commitColumn( id, col5 );
        
        dt = new DataTransaction( new FixedIdentifier( "CO1", "Pkg", "UnixTable" ), 12345 );
        // Unit-suffixed strings, committed together as one transaction.
        col = new StringColumnImpl( "Column", 12345, new String[] { "1m", "2M", "4.2M" } );
        dt.addColumn( col );
        col = new StringColumnImpl( "Column2", 12345, new String[] { "Gerry", "Matt", "Bob" } );
        dt.addColumn( col );
        dataService.commitTransaction( dt );
        
        // this is an empty table, there are no rows.
        id = new FixedIdentifier( "CO1", "Pkg", "EmptyTable", "Column1" );
        // An empty string array commits a column with no rows.
        col = new StringColumnImpl( "Column", 12345, new String[] {} );
        commitColumn( id, col );
        
        
        
        // Now some arg tables
        id = new FixedIdentifier( "CO1", "Pkg", "ArgTable", "Column1" );
        // ArgTable gets four samples, at 10000, 20000, 30000 and 40000, alongside _arguments
        // property columns committed at the same timestamps.
        col = new DoubleColumnImpl( "Column1", 10000, new double[] { 100, 200, 300, 400, 500 } );
        commitColumn( id, col );
        
        dataService.getColumnHistory( id, null ).getTestAccessor().setHistorySize( historySize );
        
        col = new DoubleColumnImpl( "Column1", 20000, new double[] { 600, 700, 800, 900, 1000 } );
        commitColumn( id, col );
        
        col = new DoubleColumnImpl( "Column1", 30000, new double[] { 1100, 1200, 1300, 1400, 1500 } );
        commitColumn( id, col );
        
        col = new DoubleColumnImpl( "Column1", 40000, new double[] { 2100, 2200, 2300, 2400, 2500 } );
        commitColumn( id, col );
        
        // The two argument maps agree on ArgName1 and differ on ArgName2. The _arguments samples
        // alternate args1, args2, args1, args2.
        Map<String, String> args1 = new HashMap<>();
        Map<String, String> args2 = new HashMap<>();
        args1.put( "ArgName1", "FirstValue" );
        args1.put( "ArgName2", "SomeValue" );
        args2.put( "ArgName1", "FirstValue" );
        args2.put( "ArgName2", "AnotherValue" );
        
        kid = new FixedIdentifier( "CO1", "Pkg", "ArgTable", "_arguments" );
        col = new PropertiesColumnImpl( "_arguments", 10000, args1 );
        commitColumn( kid, col );
        // History size is set after the first _arguments sample and before the three that follow.
        dataService.getColumnHistory( kid, null ).getTestAccessor().setHistorySize( historySize );
        
        col = new PropertiesColumnImpl( "_arguments", 20000, args2 );
        commitColumn( kid, col );
        col = new PropertiesColumnImpl( "_arguments", 30000, args1 );
        commitColumn( kid, col );
        col = new PropertiesColumnImpl( "_arguments", 40000, args2 );
        commitColumn( kid, col );
        
        
        
        // Keyed Arg Tables tables
        id = new FixedIdentifier( "CO1", "Pkg", "KeyedArgTable", "Column1" );
        // KeyedArgTable repeats ArgTable's values and arguments and adds a Key column whose row
        // order changes in every sample.
        col = new DoubleColumnImpl( "Column1", 10000, new double[] { 100, 200, 300, 400, 500 } );
        commitColumn( id, col );
        dataService.getColumnHistory( id, null ).getTestAccessor().setHistorySize( historySize );
        
        col = new DoubleColumnImpl( "Column1", 20000, new double[] { 600, 700, 800, 900, 1000 } );
        commitColumn( id, col );
        col = new DoubleColumnImpl( "Column1", 30000, new double[] { 1100, 1200, 1300, 1400, 1500 } );
        commitColumn( id, col );
        col = new DoubleColumnImpl( "Column1", 40000, new double[] { 2100, 2200, 2300, 2400, 2500 } );
        commitColumn( id, col );
        
        kid = new FixedIdentifier( "CO1", "Pkg", "KeyedArgTable", "_arguments" );
        col = new PropertiesColumnImpl( "_arguments", 10000, args1 );
        commitColumn( kid, col );
        dataService.getColumnHistory( kid, null ).getTestAccessor().setHistorySize( historySize );
        
        col = new PropertiesColumnImpl( "_arguments", 20000, args2 );
        commitColumn( kid, col );
        col = new PropertiesColumnImpl( "_arguments", 30000, args1 );
        commitColumn( kid, col );
        col = new PropertiesColumnImpl( "_arguments", 40000, args2 );
        commitColumn( kid, col );
        
        kid = new FixedIdentifier( "CO1", "Pkg", "KeyedArgTable", "Key" );
        col = new StringColumnImpl( "Key", 10000, new String[] { "Matt", "Gerry", "Bob", "Fred", "Rupert" } );
        commitColumn( kid, col );
        dataService.getColumnHistory( kid, null ).getTestAccessor().setHistorySize( historySize );

        col = new StringColumnImpl( "Key", 20000, new String[] { "Gerry", "Matt", "Fred", "Bob", "Rupert" } );
        commitColumn( kid, col );
        col = new StringColumnImpl( "Key", 30000, new String[] { "Bob", "Rupert", "Gerry", "Matt", "Fred" } );
        commitColumn( kid, col );
        col = new StringColumnImpl( "Key", 40000, new String[] { "Fred", "Bob", "Rupert", "Gerry", "Matt" } );
        commitColumn( kid, col );
        
        // Column1 is tied to Key only after all four key samples are committed.
        dataService.getColumnHistory( id, null ).getTestAccessor().setKeyColumnName( kid.getColumnName() );
        
        /*
         * Now specifically test some of the special conditions for tables
         */
        // Single row table
        id = new FixedIdentifier( "CO1", "Pkg", "SingleTable", "Column1" );
        // SingleTable.Column1 is 1.1. The next commit reuses the Column1 identifier, but its
        // column is named column2, and commitColumn keeps the column's own name. The result is
        // SingleTable.Column2 = 10.1 at the same timestamp.
        col1 = new DoubleColumnImpl( "column1", 10000, new double[] { 1.1f} );
        commitColumn( id, col1 );
        dataService.getColumnHistory( id, null ).getTestAccessor().setHistorySize( historySize );
        
        // same timestamp/transaction. 
        col1 = new DoubleColumnImpl( "column2", 10000, new double[] { 10.1f } );
        commitColumn( id, col1 );
        
        // underscore table - and column
        id = new FixedIdentifier( "CO1", "Pkg", "_UnderscoreTable", "_Column1" );
        // Leading underscores in both the table and column names, read back by testTableLookups.
        col1 = new DoubleColumnImpl( "_column1", 10000, new double[] { 1.1f} );
        commitColumn( id, col1 );
        
        // same transaction,
        col1 = new DoubleColumnImpl( "_column2", 10000, new double[] { 10.1f } );
        commitColumn( id, col1 );

        // Ten start types paired row for row with the ten states below. Row 7 is the only Auto
        // service that is not Running.
        Column startTypeCol = new MutableColumnImpl( "StartType", DataType.STRING, 120000 );
        startTypeCol.addValue( "Auto" );
        startTypeCol.addValue( "Disabled" );
        startTypeCol.addValue( "Manual" );
        startTypeCol.addValue( "Manual" );
        startTypeCol.addValue( "Manual" );
        startTypeCol.addValue( "Auto" );
        startTypeCol.addValue( "Auto" );
        startTypeCol.addValue( "Auto" );
        startTypeCol.addValue( "Auto" );
        startTypeCol.addValue( "Manual" );
        commitColumn( new FixedIdentifier( "CO1", "Pkg", "Services" ), startTypeCol );
        
        Column currentStateCol = new StringColumnImpl( "CurrentState", 120000, new String[] {"Running", "Stopped", "Running", "Running", "Stopped", "Running", "Running", "Stopped", "Running", "Running"} );
        commitColumn( new FixedIdentifier( "CO1", "Pkg", "Services" ), currentStateCol );
        
        // A single LONG value of 6 for the Test table, at timestamp 1234.
        Column shortCol = new LongColumnImpl( "ShortColumn", 1234, 6 );
        commitColumn( new FixedIdentifier( "CO1", "Pkg", "Test" ), shortCol );
    }
    
    /**
     * Stops the shared environment once, after every test has run.
     */
    @AfterClass
    public static void stopEnvironment()
    {
        env.stop();
    }
    
    
    /**
     * Accepts only identifiers that name a column, so the locator stubbed in before() answers
     * column-level lookups and no others.
     */
    private static class ColumnIdentifierMatcher extends BaseMatcher<Identifier>
    {
        @Override public boolean matches( Object item )
        {
            return item instanceof Identifier && !((Identifier)item).isColumnWild();
        }
        
        @Override public void describeTo( Description description )
        {
            description.appendText( "matches column identifiers" );
        }
    }
    
    /**
     * jMock action that answers findColumnDataType using the identifier's column name.
     */
    private static class ColumnDataTypeAction implements Action
    {
        public void describeTo( Description description )
        {
            description.appendText( "return column data type" );
        }

        public Object invoke( Invocation invocation ) throws Throwable 
        {
            Identifier colId = (Identifier) invocation.getParameter( 0 );
            // Java assert, which only runs when assertions are enabled in the JVM.
            assert (!colId.isColumnWild()) : "Column name must be specified";
            // The tests run in this order and are case-sensitive. column3 is STRING; any other
            // name containing column is DOUBLE; names starting with _ex, such as _exit and
            // _executetime, are LONG; names ending in lower-case key or equal to text are STRING.
            // Everything else gets DataType.getDefault(), so a capitalised name such as Column1
            // gets the default.
            String colName = colId.getColumnName();
            
            // Guesses the column type from the column name alone.
            if (colName.equals( "column3" ))
            {
                return DataType.STRING;
            }
            else if (colName.contains( "column" ))
            {
                return DataType.DOUBLE;
            }
            else if (colName.startsWith( "_ex" ))
            {
                return DataType.LONG;
            }
            else if (colName.endsWith( "key" ) || colName.equals( "text" ))
            {
                return DataType.STRING;
            }
            else
            {
                return DataType.getDefault();
            }
        }
    }
    
    /**
     * Runs before each test. It also undoes any locator that a previous test, such as
     * testArithmeticKeyed or testOtherKeyedFunctions, installed.
     */
    @Before
    public void before()
    {
        makeTestThreadSafe();
        
        final ColumnDataTypeLocator dataTypeLocator = mock( ColumnDataTypeLocator.class );
        // Static setter shared by the whole class. The keyed tests call it again with their own
        // locator, which holds only until this method runs for the next test.
        AbstractIdentifier.setColumnDataTypeLocator( dataTypeLocator );
        
        context.checking( new Expectations()
        {
            {
                // allowing puts no limit on how often the locator is called. Every matching call
                // is answered by ColumnDataTypeAction.
                allowing( dataTypeLocator ).findColumnDataType( with( new ColumnIdentifierMatcher() ) );
                will( new ColumnDataTypeAction() );
            }
        });
    }
    
    /**
     * Evaluates with no arguments and asserts exactly length rows, each of them null. For example,
     * checkNull("boolean(null)", 1) expects one null row.
     */
    private void checkNull( String expressionText, int length ) throws Exception
    {
        // Every helper binds the expression to agent CO1 and package Pkg. An unqualified table
        // such as Table3 therefore resolves to CO1:Pkg$Table3, as checkRequired expects.
        Expression expr = ExpressionFactory.getExpression( "Test", "CO1", "Pkg" );
        expr.setArguments( null );
        expr.setExpressionText( expressionText );
        Column col = expr.evaluate();
        assertNotNull( col );
        assertEquals( length, col.size() );
        for ( int i = 0; i < length; i++ )
        {
            assertTrue( "Value was not null", col.isNull( i ) );
        }
    }
    
    /**
     * Commits one column as its own transaction at the column's own timestamp. The identifier is
     * copied and its column name cleared, so the transaction targets the table. The stored column
     * name comes from col, so a column named column2 committed under a Column1 identifier lands as
     * Column2.
     */
    private static void commitColumn( Identifier pId, Column col )
    {
        // This column will be committed with the procedure name
        Identifier id = new MutableIdentifier( pId );
        ((MutableIdentifier) id).setColumnName( null );
        DataTransaction dt = new DataTransaction( id, col.getTimeStamp() );
        if ( col.getName() == null )
        {
            col.setName( id.getColumnName() );
        }
        // The column must carry a name before it is added to the transaction.
        assertNotNull( col.getName() );
        dt.addColumn( col );
        dataService.commitTransaction( dt );
    }
    
    /**
     * Collects the required columns and tables. The table list must match the expected tables
     * exactly in count, but columns are only checked for presence, so extra required columns would
     * still pass. Identifiers use the agent:package$table.column form.
     */
    private void checkRequired( String expressionText, String[] tables, String[] columns ) throws Exception
    {
        Expression expr = ExpressionFactory.getExpression( "Test", "CO1", "Pkg" );
        expr.setExpressionText( expressionText );
        List<Identifier> col = new ArrayList<>();
        List<Identifier> tbl = new ArrayList<>();
        for ( Identifier id : expr.getRequiredColumns() )
        {
            col.add( id );
        }
        
        for ( Identifier id : expr.getRequiredTables() )
        {
            tbl.add( id );
        }
        
        assertEquals( tables.length, tbl.size() );
        for ( int i = 0; i < tables.length; i++ )
        {
            assertTrue( "Does not contain table " + tables[i],
                        tbl.contains( new FixedIdentifier( tables[i] ) ) );
        }
        for ( int i = 0; i < columns.length; i++ )
        {
            assertTrue( "Does not contain column " + columns[i],
                        col.contains( new FixedIdentifier( columns[i] ) ) );
        }
    }
    
    /**
     * Single-value numeric check with no arguments.
     */
    private void check( String expressionText, double value ) throws Exception
    {
        check( expressionText, null, value );
    }
    
    /**
     * Accepts a DOUBLE or LONG result with one row, within 0.0001. Integer literals such as
     * check("2+2", 4) land here, because Java tries fixed-arity overloads before any varargs one.
     */
    private void check( String expressionText, Arguments args, double value )
            throws Exception
    {
        Expression expr = ExpressionFactory.getExpression( "Test", "CO1", "Pkg" );
        expr.setArguments( args );
        expr.setExpressionText( expressionText );
        Column col = expr.evaluate();
        assertNotNull( col );
        assertTrue( expressionText + " returned a column of the wrong type; expected a double or long but got : " + col.getDataType(),
            col.getDataType() == DataType.DOUBLE || col.getDataType() == DataType.LONG );
        assertEquals( expressionText + " returned the wrong column size;", 1, col.size() );
        assertEquals( expressionText + " returned an incorrect value;", value, col.getDoubleValue( 0 ), 0.0001 );
    }
    
    /**
     * Single-value BOOLEAN check with no arguments.
     */
    private void check( String expressionText, boolean value ) throws Exception
    {
        check( expressionText, null, value );
    }
    
    /**
     * The result must be typed BOOLEAN. Numeric 1 or 0 results, such as those from the | operator,
     * are tested through the double overloads instead.
     */
    private void check( String expressionText, Arguments args, boolean value )
            throws Exception
    {
        Expression expr = ExpressionFactory.getExpression( "Test", "CO1", "Pkg" );
        expr.setArguments( args );
        expr.setExpressionText( expressionText );
        Column col = expr.evaluate();
        assertNotNull( col );
        assertEquals( "Invalid column data type", DataType.BOOLEAN, col.getDataType() );
        assertEquals( expressionText + " returned the wrong column size;", 1, col.size() );
        assertEquals( expressionText + " returned an incorrect value;", value, col.getBooleanValue( 0 ) );
    }
    
    /**
     * Single-string check. An expected null needs a (String) cast so that this overload is chosen
     * over String[] and the others.
     */
    private void check( String expressionText, String value ) throws Exception
    {
        check( expressionText, null, DataType.STRING, value );
    }
    
    /**
     * An expected null means the one row must be null. Otherwise the row must be non-null and
     * equal by String.equals, which is case-sensitive.
     */
    private void check( String expressionText, Arguments args, DataType dataType, String value )
            throws Exception
    {
        Expression expr = ExpressionFactory.getExpression( "Test", "CO1", "Pkg" );
        expr.setArguments( args );
        expr.setExpressionText( expressionText );
        Column col = expr.evaluate();
        assertNotNull( col );
        assertEquals( dataType, col.getDataType() );
        assertEquals( 1, col.size() );
        if ( value == null )
        {
            assertTrue( "Expected null value", col.isNull( 0 ) );
        }
        else
        {
            assertFalse( "Expected " + value + " but got null row", col.isNull( 0 ) );
            assertTrue( "Expected " + value + " but got " + col.getStringValue( 0 ), value.equals( col.getStringValue( 0 ) ) );
        }
    }
    
    /**
     * Requires a one-row DATE column whose long value equals the expected timestamp.
     */
    private void checkDate( String expressionText, long value ) throws Exception
    {
        Expression expr = ExpressionFactory.getExpression( "Test", "CO1", "Pkg" );
        expr.setExpressionText( expressionText );
        Column col = expr.evaluate();
        assertNotNull( col );
        assertEquals( DataType.DATE, col.getDataType() );
        assertEquals( 1, col.size() );
        assertTrue( "Expected " + value + " but got " + col.getLongValue( 0 ),
            Double.compare( value, col.getLongValue( 0 ) ) == 0 );
    }
    
    /**
     * Asserts only that the result exists and has no rows; its type is not checked.
     */
    private void checkZero( String expressionText ) throws Exception
    {
        Expression expr = ExpressionFactory.getExpression( "Test", "CO1", "Pkg" );
        expr.setExpressionText( expressionText );
        Column col = expr.evaluate();
        assertNotNull( col );
        assertEquals( 0, col.size() );
    }
    
    /**
     * Multi-row check that requires type DOUBLE exactly, unlike the single-value overload, which
     * also accepts LONG.
     */
    private void check( String expressionText, double... values ) throws Exception
    {
        check( expressionText, null, DataType.DOUBLE, values );
    }
    
    /**
     * Lets a BOOLEAN column be compared as 1 and 0, because each row is read through
     * getDoubleValue.
     */
    private void check( String expressionText, DataType dataType, double... values ) throws Exception
    {
        check( expressionText, null, dataType, values );
    }

    /**
     * The size must equal values.length, and each row must match within 0.0001.
     */
    private void check( String expressionText, Arguments args, DataType dataType, double... values )
            throws Exception
    {
        Expression expr = ExpressionFactory.getExpression( "Test", "CO1", "Pkg" );
        expr.setArguments( args );
        expr.setExpressionText( expressionText );
        Column col = expr.evaluate();
        assertNotNull( col );
        assertEquals( dataType, col.getDataType() );
        assertEquals( values.length, col.size() );
        for ( int i = 0; i < values.length; i++ )
        {
            assertEquals( "Expected " + values[i] + " but got " + col.getDoubleValue( i ) + " at " + i,
                    values[i], col.getDoubleValue( i ), 0.0001 );
        }
    }
    
    /**
     * Multi-row BOOLEAN check.
     */
    private void check( String expressionText, boolean... values ) throws Exception
    {
        check( expressionText, null, DataType.BOOLEAN, values );
    }
    
    private void check( String expressionText, Arguments args, DataType dataType, boolean... values )
            throws Exception
    {
        Expression expr = ExpressionFactory.getExpression( "Test", "CO1", "Pkg" );
        expr.setArguments( args );
        expr.setExpressionText( expressionText );
        Column col = expr.evaluate();
        assertNotNull( col );
        assertEquals( dataType, col.getDataType() );
        assertEquals( values.length, col.size() );
        for ( int i = 0; i < values.length; i++ )
        {
            assertEquals( "Invalid value for index: " + i, values[i], col.getBooleanValue( i ) );
        }
    }
    
    /**
     * Taking a String[] rather than varargs keeps this overload apart from the single-string one.
     * An empty array checks for a zero-row STRING column.
     */
    private void check( String expressionText, String[] values ) throws Exception
    {
        check( expressionText, null, DataType.STRING, values );
    }
    
    /**
     * Rows expected as null must be null; the others must be non-null and equal.
     */
    private void check( String expressionText, Arguments arguments, DataType dataType, String... values )
            throws Exception
    {
        Expression expr = ExpressionFactory.getExpression( "Test", "CO1", "Pkg" );
        expr.setArguments( arguments );
        expr.setExpressionText( expressionText );
        Column col = expr.evaluate();
        assertNotNull( col );
        assertEquals( dataType, col.getDataType() );
        assertEquals( values.length, col.size() );
        for ( int i = 0; i < values.length; i++ )
        {
            if ( values[i] == null )
            {
                assertTrue( "Expected null value at " + i, col.isNull( i ) );
            }
            else
            {
                assertFalse( "Expected " + values[i] + " but got null row " + i, col.isNull( i ) );
                assertTrue( "Expected " + values[i] + " but got " + col.getStringValue( i ) + " at " + i,
                        values[i].equals( col.getStringValue( i ) ) );
            }
        }
    }
    
    /**
     * Constant operands give one row. A column operand applies the operation to each of Table1's
     * five latest rows, and two columns combine row by row.
     */
    @Test
    public void testArithmetic() throws Exception
    {
        // addition
        check( "2+2", 4 );
        check( "1+1+1+1", 4 );
        check( "Table1.Column1", new double[] { 10.1f, 9.9f, 8.8f, 7.7f, 6.6f } );
        check( "Table1.Column1 + 2", new double[] { 10.1f + 2, 9.9f + 2, 8.8f + 2, 7.7f + 2, 6.6f + 2 } );
        check( "1 + Table1.Column1 + 1", new double[] { 10.1f + 2, 9.9f + 2, 8.8f + 2, 7.7f + 2, 6.6f + 2 } );
        check( "Table1.Column1 + Table1.Column2", new double[] { 10.1f + 60.6f, 9.9f + 70.7f, 8.8f + 80.8f, 7.7f + 90.9f, 6.6f + 100.1f } );
        
        // subtraction
        check( "2-2", 0 );
        check( "2-1-1-1", -1 );
        check( "Table1.Column1 - 2.2", new double[] { 10.1f - 2.2f, 9.9f - 2.2f, 8.8f - 2.2f, 7.7f - 2.2f, 6.6f - 2.2f } );
        check( "Table1.Column1 - Table1.Column2", new double[] { 10.1f - 60.6f, 9.9f - 70.7f, 8.8f - 80.8f, 7.7f - 90.9f, 6.6f - 100.1f } );
        
        // multiplication
        check( "2*2", 4 );
        check( "Table1.Column1 * 10", new double[] { 10.1f * 10, 9.9f * 10, 8.8f * 10, 7.7f * 10, 6.6f * 10 } );
        check( "10 * Table1.Column1", new double[] { 10.1f * 10, 9.9f * 10, 8.8f * 10, 7.7f * 10, 6.6f * 10 } );
        check( "2 * Table1.Column1 * 5", new double[] { 10.1f * 10, 9.9f * 10, 8.8f * 10, 7.7f * 10, 6.6f * 10 } );
        check( "Table1.Column1*Table1.Column2", new double[] { 10.1f * 60.6f, 9.9f * 70.7f, 8.8f * 80.8f, 7.7f * 90.9f, 6.6f * 100.1f } );
        
        // division
        check( "4/2", 2 );
        check( "Table1.Column1 / 3", new double[] { 10.1f / 3, 9.9f / 3, 8.8f / 3, 7.7f / 3, 6.6f / 3 } );
        // Division by zero is expected to give 0 in every row.
        check( "Table1.Column2/0", new double[] { 0, 0, 0, 0, 0 } );
        check( "2 / Table1.Column2", new double[] { 2.0f / 60.6f, 2.0f / 70.7f, 2.0f / 80.8f, 2.0f / 90.9f, 2.0f / 100.1f } );
        check( "Table1.Column2/Table1.Column1", new double[] { 60.6f / 10.1f, 70.7f / 9.9f, 80.8f / 8.8f, 90.9f / 7.7f, 100.1f / 6.6f } );
        
        // abs
        check( "abs(1)", Math.abs( 1 ) );
        check( "abs(-23)", Math.abs( -23 ) );
        check( "abs(Table3.Column1)", new double[] { Math.abs( -11.0 ), Math.abs( 22.0 ), Math.abs( -33.0 ),
                Math.abs( 44.0 ), Math.abs( -55.0 ), Math.abs( 66.0 ) } );
        
        
        // negative numbers
        check( "-1", -1 );
        
        // negated column and negative table lookup
        check( "-Table1.Column1", new double[] {-10.1f, -9.9f, -8.8f, -7.7f, -6.6f} );
        // Double negation restores the original values.
        check( "--Table1.Column1", new double[] {10.1f, 9.9f, 8.8f, 7.7f, 6.6f} );
        check( "abs(-Table1.Column1)", new double[] {10.1f, 9.9f, 8.8f, 7.7f, 6.6f} );
        check( "-abs(-Table1.Column1)", new double[] {-10.1f, -9.9f, -8.8f, -7.7f, -6.6f} );
        
        // Boolean conversion checks
        check( "boolean(\"6.7\")", true );
        check( "boolean(\"cat\")", false );
        check( "boolean(\"0\")", false );
        check( "boolean(\"true\")", true );
        check( "boolean(\"TRUE\")", true );
        check( "boolean(\"false\")", false );
        check( "boolean(\"FALSE\")", false );
        checkNull( "boolean(null)", 1 );
        check( "boolean(true)", true );
        check( "boolean(false)", false );
        // Table2.Column2 is 144, 606, 44, 1.1, 0, so only the last row is false.
        check( "boolean(Table2.Column2)", new boolean[] {true, true, true, true, false} );
        check( "boolean(Table2.Column1)", new boolean[] {true, true, true, true, true} );
        check( "iff( boolean(\"true\"), 10, 66)", 10 );
        check( "iff( boolean(\"FALSE\"), 10, 66)", 66 );
        
        // Double conversion checks
        check( "double(\"6.7\")", 6.7f );
        // Non-numeric text converts to 0 rather than null.
        check( "double(\"cat\")", 0 );
        checkNull( "double(null)", 1 );
        check( "double(true)", 1.0 );
        check( "double(false)", 0.0 );
        check( "double(Table2.Column2)", new double[] { 144d, 606d, 44d, 1.1d, 0d } );
        check( "double(Table2.Column1)", new double[] { 1050d, 940d, 830d, 720d, 610d } );
        
        // test pairing up of values when one table has more rows than the others (lookup)
        check( "Table1.Column1 * OneTable.Column1", new double[] { 101d, 99d, 88d, 77d, 66d } );
        check( "OneTable.Column1 * Table1.Column1", new double[] { 101d, 99d, 88d, 77d, 66d } );
    }
    
    /**
     * Every column is treated as DOUBLE for this test. Bracket lookups and lookupkey read Table2's
     * latest sample by key: Rupert 1050, Gerry 940, Matt 830, Bob 720, Fred 610.
     */
    @Test
    public void testArithmeticKeyed() throws Exception
    {
        AbstractIdentifier.setColumnDataTypeLocator( new ColumnDataTypeLocator() {
            @Override public DataType findColumnDataType( Identifier identifier )
            {
                return DataType.DOUBLE;
            }
        });
        
        // strings
        check( "Table2.Column1[\"Gerry\"]", 940 );
        check( "Table2.Column1[\"Matt\"]", 830 );
        check( "lookupkey( Table2.Column1, \"Rupert\" )", 1050 );
        
        // addition
        check( "Table2.Column1[\"Fred\"] + lookupkey(Table2.Column1, \"Bob\")", 610 + 720 );
        // (610 + 720) / 10 = 133, a whole number, so Java's integer division and the expression
        // agree.
        check( "( Table2.Column1[\"Fred\"] + lookupkey(Table2.Column1, \"Bob\") ) / 10", (610 + 720) / 10 );
        
        // subtraction
        check( "Table2.Column1[\"Fred\"] - 2.2", 610 - 2.2f );
        check( "lookupkey(Table2.Column1, \"Fred\") - Table2.Column1[\"Bob\"]", 610 - 720 );
        
        // multiplication
        check( "Table2.Column1[\"Gerry\"] * 10", 940 * 10 );
        check( "10 * lookupkey(Table2.Column1, \"Rupert\")", 10 * 1050 );
        check( "Table2.Column1[\"Matt\"]*lookupkey(Table2.Column1, \"Bob\")", 830 * 720 );
        
        // division
        check( "Table2.Column1[\"Fred\"] / 3", 610f / 3 );
        // Division by zero on a keyed value gives 0, as it does for a whole column.
        check( "lookupkey(Table2.Column1, \"Bob\")/0", 0 );
        check( "lookupkey(Table2.Column1,\"Gerry\")/Table2.Column1[\"Gerry\"]", 940f / 940 );
        
        // abs
        check( "abs(Table2.Column1[\"Fred\"])", 610 );
        // Table3's keys were committed as numbers, yet the string "3" finds -33.
        check( "abs(Table3.Column1[\"3\"])", 33 );
        check( "abs(Table3.Column1[\"2\"])", 22 );
        check( "abs(Table3.Column1[\"1\"])", 11 );
        check( "abs(lookupkey(Table3.Column1, \"5\"))", 55 );
        
        // negated column and negative table lookup
        check( "-Table2.Column1[\"Gerry\"]", -940 );
        check( "--lookupkey(Table2.Column1,\"Bob\")", 720 );
        check( "abs(-Table2.Column1[\"Rupert\"])", 1050 );

        check( "-abs(-lookupkey(Table2.Column1, \"Fred\"))", -610 );
        
        // Now for missing key stuff
        check( "lookupKey(Table2.Column1, \"Alf\", 46)", 46 );
        check( "lookupKey(Table2.Column1, \"Bob\", 46)", 720 );
    
        check( "lookupKey(Table2.Column1, \"Bob\", 46) + lookupKey(Table2.Column1, \"Alf\", 46)", 720 + 46 );

        check( "lookupKey(Table2.Column1, \"Alf\", 46) + lookupKey(Table2.Column1, \"Bob\", 46)", 46 + 720 );
    
        // converting data to doubles
        check( "double(lookupkey(Table2.Column1, \"Matt\"))", 830 );
        // Table2.Column2 for Fred is the last row, 0.
        check( "double(Table2.Column2[\"Fred\"])", 0 );
    }
    
    @Test
    public void testBooleanOperations() throws Exception
    {
        // Table1 has no key, so [0] and [1] index rows, giving 10.1 and 9.9.
        check( "Table1.Column1[0]", 10.1f );
        check( "Table1.Column1[1]", 9.9f );
        
        check( "Table1.Column1[0] > 10", true );
        check( "Table1.Column1[1] > 10", false );
        
        check( "Table1.Column1[0] < 10", false );
        check( "Table1.Column1[1] < 10", true );
        
        // 10.1 is above 10, so the second half of the or is true.
        check( "Table1.Column1[0] < 10 or Table1.Column1[0] > 10 ", true );
        
        
        check( "(Table1.Column1[0] < 10) or (Table1.Column1[1] < 10)", true );
        check( "(Table1.Column1[0] > 10) or (true)", true );
        check( "(Table1.Column1[0] > 10) or (Table1.Column1[1] > 10)", true );
        check( "(Table1.Column1[0] > 10) or (Table1.Column1[1] < 10)", true );
        // (10.1 < 10) or (9.9 > 10) is false or false.
        check( "(Table1.Column1[0] < 10) or (Table1.Column1[1] > 10)", false );

        // different rows in different tables
        check( "SingleTable.Column1", 1.1f );
        // SingleTable holds Column1 = 1.1 and Column2 = 10.1, from the two same-timestamp commits
        // in setup.
        check( "SingleTable.Column2", 10.1f );
        
        check( "SingleTable.Column1 > 5", false );
        check( "SingleTable.Column2 > 5", true );

        check( "SingleTable.Column1 < 5", true );
        check( "SingleTable.Column2 < 5", false );
        
        // | on two comparisons yields a number, here 1 because 10.1 > 5. That is why the double
        // overload is used.
        check( "(SingleTable.Column2 > 5) | (SingleTable.Column1 > 5)", 1d );
        
        check( "false or true", true );
        check( "false or SingleTable.Column2 > 5", true );
        check ("(SingleTable.Column1[0] > 5) or true", true );
        check( "(0==1) or true", true );
        
        // some boolean ops on constants
        check( "1 or true", 1.0 );
        // The results follow Python's and/or rules: or returns the first true operand, and and
        // returns the first false operand or the last one. So 1 or true is 1, 0 or true is true, 1
        // and true is true, and 0 and true is 0.
        check( "0 or true", true );
        check( "1 and true", true );
        check( "0 and true", (double) 0 );
        check( "(SingleTable.Column1 > 5) | true", 1.0 );
        check( "1 | true", 1.0 );
        check( "(SingleTable.Column1 > 5) | true", 1.0 );
        
        // now test booleans operations on bit ops 
        check( "(SingleTable.Column1 > 5) | (SingleTable.Column2 > 5)", 1.0 );
        // Trace: 1.1 < 5 is true, so each form gives 1.0 regardless of the other side.
        check( "(SingleTable.Column1 < 5) | (SingleTable.Column2 < 5)", 1.0 );
        check( "(5 > SingleTable.Column1) | (5 > SingleTable.Column2)", 1.0 );
        check( "(SingleTable.Column2 < 5) | (SingleTable.Column1 < 5)", 1.0 );
        
        // Trace: 1.1 > 5 is false and 10.1 < 5 is false, so the bitwise or is 0 in both operand
        // orders.
        check( "(SingleTable.Column1 > 5) | (SingleTable.Column2 < 5)", 0.0 );
        check( "(SingleTable.Column2 < 5) | (SingleTable.Column1 > 5)", 0.0 );
        check( "(SingleTable.Column1 < 5) | (SingleTable.Column2 > 5)", 1.0 );        
        check( "(SingleTable.Column2 > 5) | (SingleTable.Column1 < 5)", 1.0 );
    }
    /**
     * choose takes a selector followed by key and value pairs; a trailing unpaired value is the
     * default.
     */
    @Test
    public void testChoose() throws Exception
    {
        check( "choose(2, 1, \"First\", 2, \"Second\")", "Second" );
        check( "choose(9, 9, \"IX\", 10, \"X\", 11, \"XI\")", "IX" );
        // Selector 1 matches none of the keys 9, 10 and 11, and there is no default, so the result
        // is a single null STRING row.
        check( "choose(1, 9, \"IX\", 10, \"X\", 11, \"XI\")", (String) null );
        check( "choose(3, 1, \"a\", 2, null, 3, 42)", 42 );
        // A matched pair whose value is null also gives a null row, while the pair keyed 3 yields
        // the number 42.
        check( "choose(2, 1, \"a\", 2, null, 3, 42)", (String) null );

        // use of a constant value as a key, and using default value
        check( "choose( Table2.Column1[\"Fred\"], 600, \"Wrong\", 610, \"Right\")", "Right");
        // No key matches 7, so the trailing "Default" is used. The constant form of the selector
        // is shown just above, where Fred's 610 matches the second pair.
        check( "choose(7, 1, \"First\", 2, \"Second\", \"Default\")", "Default" );

    }

    /**
     * Builds the choose expression from stored data rather than literals. For each row it appends
     * that row's Table2.Column1 value as a long and Column2's value as a quoted string. Each row's
     * selector then finds its own pair, so the result should equal Column2 row by row.
     */
    @Test
    public void testChooseMultiRow() throws Exception
    {
        // rather than hard-coding the strings and check against them, 
        // make it calculate them from the data in the table.

        Identifier kid = new FixedIdentifier( "CO1", "Pkg", "Table2", "Key" );
        // Reads the latest stored columns directly from the data service. Each history must exist
        // before the text can be built.
        ColumnHistory kts = dataService.getColumnHistory( kid, null );
        assertNotNull(kts);
        Column kc = kts.getLastColumn();
        assertNotNull(kc );
        Identifier c1id = new FixedIdentifier( "CO1", "Pkg", "Table2", "Column1" );
        ColumnHistory c1ts = dataService.getColumnHistory( c1id, null );
        assertNotNull(c1ts);
        Column c1  = c1ts.getLastColumn();
        assertNotNull(c1);
        Identifier c2id = new FixedIdentifier( "CO1", "Pkg", "Table2", "Column2" );
        ColumnHistory c2ts = dataService.getColumnHistory( c2id, null );
        assertNotNull(c2ts);
        Column c2  = c2ts.getLastColumn();
        assertNotNull(c2);

        StringBuilder expressionText = new StringBuilder(256);
        expressionText.append( "choose(Table2.Column1");

        for (int i = 0; i < c1.size(); i++ )
        {
            expressionText.append( ", ");
            // getLongValue truncates, which is exact here because Column1's latest values, 1050
            // down to 610, are whole numbers.
            expressionText.append( c1.getLongValue(i ));
            expressionText.append( ", \"");
            expressionText.append( c2.getStringValue(i ));
            expressionText.append( "\"" );

        }
        expressionText.append(")");


        Expression expr = ExpressionFactory.getExpression( "Test", "CO1", "Pkg" );
        expr.setExpressionText( expressionText.toString() );
        Column col = expr.evaluate();
        assertNotNull( "Choose result is null", col );
        assertEquals( "Invalid column length", c1.size(), col.size() );
        for (int i = 0; i < col.size(); i++ )
        {
            // Length was checked just above, so each row can be compared by getValue equality.
            assertTrue( "Invalid choose result", c2.getValue(i ).equals(col.getValue(i ) ) );
        }

    }

    /**
     * Table2's latest keys are Rupert, Gerry, Matt, Bob and Fred at rows 0 to 4. findRow returns
     * that index.
     */
    @Test
    public void testFindRow() throws Exception
    {
        check( "Table2.Key.findRow( \"Matt\" )", 2 );
        check( "Table2.Key.findRow( \"Gerry\" )", 1 );
        check( "Table2.Key.findRow( \"Rupert\" )", 0 );
        check( "Table2.Key.findRow( \"Bob\" )", 3 );
        check( "Table2.Key.findRow( \"Fred\" )", 4 );
        check( "Table2.Key.findRow( \"Greg\" )", -1 );
        // Matching ignores case, so BOB finds Bob at row 3.
        check( "Table2.Key.findRow( \"BOB\" )", 3 );
        // A missing column, and on the next line a missing table, both give -1 rather than an
        // error.
        check( "Table2.AKey.findRow( \"Matt\" )", -1 );
        check( "Table22.Key.findRow( \"Matt\" )", -1 );
        
        // check the old form
        check( "findRow( Table2.Key, \"Matt\" )", 2 );
        // The function-call form takes the key column as its first argument. A key that is absent
        // gives -1.
        check( "findRow( Table2.Key, \"asdf\" )", -1 );
    }
    
    @Test
    public void testGetTable() throws Exception
    {
        // Boolean checks
        check( "isnull(getTable(\"Pkg2\", \"Table1\"))", false );
        // With two names, getTable looks in the current agent CO1. isnull is true when the package
        // or table has no data there.
        check( "isnull(getTable(\"Pkg2\", \"Table2\"))", true );
        check( "isnull(getTable(\"Pkg3\", \"Table1\"))", true );
        
        // With three names, the agent comes first. A missing agent or package makes the table
        // null.
        check( "isnull(getTable(\"CO2\", \"Pkg2\", \"Table1\"))", false );
        check( "isnull(getTable(\"CO3\", \"Pkg2\", \"Table1\"))", true );
        check( "isnull(getTable(\"CO2\", \"Pkg3\", \"Table1\"))", true );
        
        // Column checks
        check( "getTable(\"Pkg2\", \"Table1\").Column1", new double[] { 1111, 2222, 3333, 4444, 5555 } );
        // An explicit CO1 reads the same Pkg2 table as the two-name form, 1111 to 5555.
        check( "getTable(\"CO1\", \"Pkg2\", \"Table1\").Column1", new double[] { 1111, 2222, 3333, 4444, 5555 } );
        check( "getTable(\"CO2\", \"Pkg2\", \"Table1\").Column1", new double[] { 111, 222, 333, 444, 555 } );
        check( "getTable(\"CO2\", \"Pkg\", \"Table1\").Column1", new double[] { 11, 22, 33, 44, 55 } );
        // A single agent:package$table string is accepted as well.
        check( "getTable(\"CO2:Pkg$Table1\").Column1", new double[] { 11, 22, 33, 44, 55 } );
        // A bare table name resolves to the expression's own agent and package, so Table1 here is
        // CO1:Pkg$Table1.
        check( "getTable(\"Table1\").Column1", new double[] { 10.1f, 9.9f, 8.8f, 7.7f, 6.6f } );        
    }

    @Test
    public void testAndOrColumns() throws Exception
    {
        // check out that we get the right results from the mock data.
        check( "Services.StartType", new String[] {"Auto", "Disabled", "Manual", "Manual", "Manual", "Auto", "Auto", "Auto", "Auto", "Manual"} );
        // Both Services columns come straight back as committed, ten rows each.
        check( "Services.CurrentState", new String[] {"Running", "Stopped", "Running", "Running", "Stopped", "Running", "Running", "Stopped", "Running", "Running"} );
        
        // and passes only row 7 (Auto and Stopped). or fails only where the service is not Auto
        // and is Running: rows 2, 3 and 9.
        check( "andcolumns(Services.StartType == \"Auto\", Services.CurrentState != \"Running\")", new boolean[] {false, false, false, false, false, false, false, true, false, false} );
        check( "orcolumns((Services.StartType == \"Auto\"), (Services.CurrentState != \"Running\"))", new boolean[] {true, true, false, false, true, true, true, true, true, false} );
        
        // single-row long column
        check( "andcolumns(Test.ShortColumn >= 6, Test.ShortColumn <= 6)", true);
        // With the single value 6, 6 >= 6 and 6 <= 6 is true on the previous line, while 6 < 6
        // makes this and false.
        check( "andcolumns(Test.ShortColumn >= 2, Test.ShortColumn < 6)", false);
        check( "orcolumns(Test.ShortColumn == 5, Test.ShortColumn != 6)", false);
        // 6 == 6 is true, so or holds even though 6 != 6 is false.
        check( "orcolumns(Test.ShortColumn == 6, Test.ShortColumn != 6)", true);
        
        check( "andcolumns(true, true)", true);
        check( "andcolumns(true, false)", false);
        check( "orcolumns(false, false)", false);
        check( "orcolumns(true, false)", true);
    }

    /**
     * Mocks an agent and its monitored entity and installs the agent on the factory. Each
     * evaluation is expected to fetch entity CO1 once and its HOSTED_BY relationships once. One
     * relationship yields its name, two yield an error mentioning at most one host, and none
     * yields a single null row.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Test
    public void testGetHostedByRelationship() throws Exception
    {
        Agent mockAgent = context.mock( Agent.class );
        ExpressionFactory.getInstance().setAgent( mockAgent );
        MonitoredEntity mockMonitoredEntity = context.mock( MonitoredEntity.class );
        // The same mutable collection is returned to every evaluation, so adding to it or clearing
        // it changes what the next expectation hands back.
        Collection<Relationship> relationships = new ArrayList<>();
        
        // check that it works correctly
        relationships.add( new Relationship( "host", RelationshipType.HOSTED_BY ) );
        context.checking( new Expectations()
        {
            {
                oneOf( mockAgent ).getMonitoredEntity( "CO1" ); will( returnValue( mockMonitoredEntity ) );
                oneOf( mockMonitoredEntity ).getRelationships( RelationshipType.HOSTED_BY ); will( returnValue( relationships ) );
            }
        } );
        check( "getHostedByRelationship()", "host" );
        
        // check that it catches a bad case
        relationships.add( new Relationship( "host2", RelationshipType.HOSTED_BY ) );
        context.checking( new Expectations()
        {
            {
                oneOf( mockAgent ).getMonitoredEntity( "CO1" ); will( returnValue( mockMonitoredEntity ) );
                oneOf( mockMonitoredEntity ).getRelationships( RelationshipType.HOSTED_BY ); will( returnValue( relationships ) );
            }
        } );
        // If the evaluation did not throw, fail's AssertionError would land in the Throwable
        // handler. Its message lacks the expected text, so the assertTrue there would still fail
        // the test.
        try
        {
            check( "getHostedByRelationship()", (String) null );
            fail( "Expected an assertion error for too many relationships" );
        }
        catch ( VirtualMachineError e ) 
        { 
            // Errors such as OutOfMemoryError are rethrown rather than mistaken for the expected
            // failure.
            throw e; 
        }
        catch ( Throwable e )
        {
            // expected.
            assertTrue( "Wrong error text: " + e.getMessage(), 
                        e.getMessage().contains( "There can be at most one host" ) );
        }
        
        // check it returns null correctly
        relationships.clear();
        context.checking( new Expectations()
        {
            {
                oneOf( mockAgent ).getMonitoredEntity( "CO1" ); will( returnValue( mockMonitoredEntity ) );
                oneOf( mockMonitoredEntity ).getRelationships( RelationshipType.HOSTED_BY ); will( returnValue( relationships ) );
            }
        } );   
        // With no relationships, the function gives one null row rather than zero rows.
        checkNull( "getHostedByRelationship()", 1 );
    }
    
    /**
     * The expectations require exactly two calls each of getMonitoredEntity and getRelationships
     * per evaluation. Each HOST_TO relationship becomes one STRING row.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Test
    public void testGetHostToRelationships() throws Exception
    {
        Agent mockAgent = context.mock( Agent.class );
        ExpressionFactory.getInstance().setAgent( mockAgent );
        MonitoredEntity mockMonitoredEntity = context.mock( MonitoredEntity.class );
        Collection<Relationship> relationships = new ArrayList<>();
        
        // check that it works correctly
        relationships.add( new Relationship( "child", RelationshipType.HOST_TO ) );
        context.checking( new Expectations()
        {
            {
                exactly( 2 ).of( mockAgent ).getMonitoredEntity( "CO1" ); will( returnValue( mockMonitoredEntity ) );
                exactly( 2 ).of( mockMonitoredEntity ).getRelationships( RelationshipType.HOST_TO ); will( returnValue( relationships ) );
            }
        } );
        check( "getHostToRelationships()", "child" );
        
        // check with two relationships
        relationships.add( new Relationship( "child2", RelationshipType.HOST_TO ) );
        context.checking( new Expectations()
        {
            {
                exactly( 2 ).of( mockAgent ).getMonitoredEntity( "CO1" ); will( returnValue( mockMonitoredEntity ) );
                exactly( 2 ).of( mockMonitoredEntity ).getRelationships( RelationshipType.HOST_TO ); will( returnValue( relationships ) );
            }
        } );
        // Two relationships give two rows, in the collection's iteration order.
        check( "getHostToRelationships()", new String[] { "child", "child2" } );
        
        // check with no relationships
        relationships.clear();
        context.checking( new Expectations()
        {
            {
                exactly( 2 ).of( mockAgent ).getMonitoredEntity( "CO1" ); will( returnValue( mockMonitoredEntity ) );
                exactly( 2 ).of( mockMonitoredEntity ).getRelationships( RelationshipType.HOST_TO ); will( returnValue( relationships ) );
            }
        } ); 
        // check empties.
        check( "getHostToRelationships()", new String[] { } );
    }
    
    @Test
    public void testIff() throws Exception
    {
        // vanilla constants
        check( "iff(true, 1, 0)", 1.0 );
        check( "iff(false, 1, 0)", 0.0 );
        
        // boolean operations
        check( "iff(true and true, 1, 0)", 1.0 );
        check( "iff(true and false, 1, 0)", 0.0 );
        check( "iff(false and true, 1, 0)", 0.0 );
        check( "iff(false and false, 1, 0)", 0.0 );
        
        // Comparisons may serve as the operands of and; only when both hold is the first branch
        // taken.
        check( "iff(1==1 and 1==1, 1, 0)", 1.0 );
        check( "iff(1==1 and 1==2, 1, 0)", 0.0 );
        check( "iff(1==2 and 1==1, 1, 0)", 0.0 );
        check( "iff(1==2 and 1==2, 1, 0)", 0.0 );

        // == on string literals compares contents, so "A"=="A" and "B"=="B" is true.
        check( "iff(\"A\"==\"A\" and \"B\"==\"B\", 1, 0)", 1.0 );
        check( "iff(\"A\"==\"A\" and \"B\"==\"Z\", 1, 0)", 0.0 );
        check( "iff(\"B\"==\"Z\" and \"A\"==\"A\", 1, 0)", 0.0 );
        check( "iff(\"A\"==\"Z\" and \"B\"==\"B\", 1, 0)", 0.0 );
        check( "iff(\"A\"==\"Z\" and \"A\"==\"Z\", 1, 0)", 0.0 );
        
        check( "iff(\"thisString\"==\"thisString\" and \"thisString\"==\"thisString\", 1, 0)", 1.0 );
        check( "iff(\"thisString\"==\"thisString\" and \"thisString\"==\"thatString\", 1, 0)", 0.0 );
        check( "iff(\"thisString\"==\"thatString\" and \"thisString\"==\"thisString\", 1, 0)", 0.0 );
        check( "iff(\"thisString\"==\"thatString\" and \"thisString\"==\"thatString\", 1, 0)", 0.0 );
        
        check( "iff(true or true, 1, 0)", 1.0 );
        check( "iff(true or false, 1, 0)", 1.0 );
        
        // boolean arguments
        check( "iff(1==1 or 1==1, 1, 0)", 1.0 );
        check( "iff(1==1 or 1==2, 1, 0)", 1.0 );

        check( "iff(\"A\"==\"A\" or \"A\"==\"A\", 1, 0)", 1.0 );
        check( "iff(\"A\"==\"A\" or \"A\"==\"B\", 1, 0)", 1.0 );
        
        // the branch that is not taken is not evaluated
        check( "iff(true, 1, adsads + a324)", 1.0 );
        check( "iff(false, 24da + f34, 32)", 32.0 );
        
        // cheeky nested if-then-else
        check( "iff( iff(1>2, false, true), \"gobble\", 'gook' )", "gobble" );
        // The inner iff returns the string "false", which the outer iff treats as false. The outer
        // iff therefore returns its third argument, the text iff( 1, 2, 3), verbatim.
        check( "iff( iff(true, \"false\", 'true'), \"iff(yo, bo, bo)\", \"iff( 1, 2, 3)\")", "iff( 1, 2, 3)" );


        // NOTE: most of these tests are dependent on the exact pre-processing method in 
        // JythonInterpreter for dealing with strings!!
        assertEquals( "iff( iff(true, evalString( \" &quot;false&quot;\" ), evalString( \" 'true'\" )), evalString( \" &quot;iff(yo, bo, bo)&quot;\" ), evalString( \" &quot;iff( 1, 2, 3)&quot;\" ))",
                JythonInterpreter.preProcess( "iff( iff(true, \"false\", 'true'), \"iff(yo, bo, bo)\", \"iff( 1, 2, 3)\")" ) );
        
        // preProcess leaves the condition as it is and wraps each branch in evalString(" ... ").
        // Inner double quotes become &quot;, single quotes are left alone, and the whitespace
        // around a branch, a trailing space included, goes inside the quotes.
        assertEquals( "MAX(1, iff(isnull(lookupkey(Parameter.NumValue, \"lgwr_io_slaves\", 0)), evalString( \" iff(lookupkey(parameter.NumValue, &quot;dbwr_io_slaves&quot;, 0)+0>0, 4, 1)\" ), evalString( \" lookupkey(Parameter.NumValue, &quot;lgwr_io_slave&quot;, 0)+0 \" )) )",
                JythonInterpreter.preProcess( "MAX(1, iff(isnull(lookupkey(Parameter.NumValue, \"lgwr_io_slaves\", 0)), iff(lookupkey(parameter.NumValue, \"dbwr_io_slaves\", 0)+0>0, 4, 1), lookupkey(Parameter.NumValue, \"lgwr_io_slave\", 0)+0 ) )" ) );
        
        // Here nested iff and MAX calls sit inside the branches. They stay unrewritten inside the
        // quoted text with their quotes escaped, while the lookups in the outer condition keep
        // their plain quotes.
        assertEquals( "iff((lookupkey(Parameter.NumValue, \"log_archive_max_processes\", 0) + lookupkey(Parameter.NumValue, \"arch_io_slaves\", 0) ) < 1, evalString( \" iff(lookupkey(parameter.NumValue, &quot;dbwr_io_slave&quot;, 0) > 0, 4, 1)\" ), evalString( \" MAX(lookupkey(Parameter.NumValue, &quot;log_archive_max_processes&quot;, 0)+0, lookupkey(Parameter.NumValue, &quot;arch_io_slaves&quot;, 0) + lookupkey(Parameter.Value, &quot;log_mode&quot;, 0)+0) \" ))",
                JythonInterpreter.preProcess( "iff((lookupkey(Parameter.NumValue, \"log_archive_max_processes\", 0) + lookupkey(Parameter.NumValue, \"arch_io_slaves\", 0) ) < 1, iff(lookupkey(parameter.NumValue, \"dbwr_io_slave\", 0) > 0, 4, 1), MAX(lookupkey(Parameter.NumValue, \"log_archive_max_processes\", 0)+0, lookupkey(Parameter.NumValue, \"arch_io_slaves\", 0) + lookupkey(Parameter.Value, \"log_mode\", 0)+0) )") );
    }
    
    /**
     * A constant condition selects a whole column.
     */
    @Test
    public void testIff2() throws Exception
    {
        // equality
        check( "iff(\"Yes\" == \"Yes\", Table4.Column1, Table4.Column2)", 1d, 2d, 3d, 4d );
        check( "iff(equals(\"Yes\", \"Yes\"), Table4.Column1, Table4.Column2)", 1d, 2d, 3d, 4d );
        check( "iff(\"Yes\" != \"Yes\", Table4.Column1, Table4.Column2)", 5d, 6d, 7d, 8d );
        check( "iff(not equals(\"Yes\", \"Yes\"), Table4.Column1, Table4.Column2)", 5d, 6d, 7d, 8d );
        check( "iff(\"Yes\" != \"No\", Table4.Column1, Table4.Column2)", 1d, 2d, 3d, 4d );
        check( "iff(\"Yes\" == \"No\", Table4.Column1, Table4.Column2)", 5d, 6d, 7d, 8d );
        check( "iff(equals(\"Yes\", \"No\"), Table4.Column1, Table4.Column2)", 5d, 6d, 7d, 8d );
        check( "iff(not equals(\"Yes\", \"No\"), Table4.Column1, Table4.Column2)", 1d, 2d, 3d, 4d);
        // Table4.Text as the condition selects per row: Yes, No, No, Yes gives 1, 6, 7, 4.
        check( "iff(Table4.Text == \"Yes\", Table4.Column1, Table4.Column2)", 1d, 6d, 7d, 4d );
        check( "iff(equals(Table4.Text, \"Yes\"), Table4.Column1, Table4.Column2)", 1d, 6d, 7d, 4d );
        check( "iff(Table4.Text != \"Yes\", Table4.Column1, Table4.Column2)", 5d, 2d, 3d, 8d );
        // A column compared with itself is true in every row, so all of Column1 is taken; != gives
        // all of Column2.
        check( "iff(Table4.Text == Table4.Text, Table4.Column1, Table4.Column2)", 1d, 2d, 3d, 4d );
        check( "iff(equals(Table4.Text, Table4.Text), Table4.Column1, Table4.Column2)", 1d, 2d, 3d, 4d );
        check( "iff(Table4.Text != Table4.Text, Table4.Column1, Table4.Column2)", 5d, 6d, 7d, 8d );
    }

    @Test
    public void testIff3() throws Exception
    {
        // combinations of multi-row columns and just constants
        check( "iff(not equals(Table4.Text, \"Yes\"), Table4.Column1, Table4.Column2)", 5d, 2d, 3d, 8d );
        // not applied to a column-valued equals still negates row by row. Text compared with
        // itself is always equal, so every row takes Column2: 5, 6, 7, 8.
        check( "iff(not equals(Table4.Text, Table4.Text), Table4.Column1, Table4.Column2)", 5d, 6d, 7d, 8d );
    }

    @Test
    public void testInError() throws Exception
    {
        // a table that is not in error, and its columns
        check( "inerror(Table1.Column1)", false );
        // inerror uses the table's _exit value: Table1's is 0, so neither the table nor its
        // columns are in error.
        check( "inerror(Table1)", false );
        
        // a table that is in error should return true for the table, and the in error cols. 
        check( "inerror(Table2.Key)", true );
        // Table2's _exit is 13.
        check( "inerror(Table2)", true );
        
        // Same behavior for checking a non-in error col of a in-error table
        check( "inerror(Table3.Column1)", true );
        // Table3's _exit is -3, so a non-zero negative code also counts as an error.
        check( "inerror(Table3)", true );
        
        // non existent columns follow the state of their table
        check( "inerror(Table1.Column66)", false );
        check( "inerror(Table2.Column66)", true );           
        
        // these are non existent things, still shouldn't be in error.
        check( "inerror(Table69)", false );
        check( "inerror(Table69.Column32)", false );    
    }

    @Test
    public void testLocalize() throws Exception
    {
        // test Localization of things
        check( "localize( \"en_AU\", \"Translate_{0}_this\", \"Gerry\")", "Gerry was translated!" );
        // The ru bundle fills the same placeholder with Gerry.
        check( "localize( \"ru\", \"Translate_{0}_this\", \"Gerry\")", "Gerry был переведен!" );
        check( "localize( \"en\", I18nTable.Text )", "Parameters are Gerry and Matt." );
        // full round trip
        check( "localize( \"ru\", I18nTable.Text )", "Ze not-Russian params art Matt und Gerry." );
    }
    
    @Test
    public void testOtherFunctions() throws Exception
    {
        // Average tests
        float sum = 43.1f;
        // Table1.Column1 sums to 10.1 + 9.9 + 8.8 + 7.7 + 6.6 = 43.1, so avg is 8.62.
        check( "avg(Table1.Column1)", sum / 5 );
        sum = 403.1f;
        check( "avg(Table1.Column2)", sum / 5 );
        
        // average is an alias for avg taking multiple arguments
        check( "average(Table1.Column1, Table1.Column2)", 
               new double[] { ( 10.1f + 60.6f ) / 2, ( 9.9f + 70.7f ) / 2, ( 8.8f + 80.8f ) / 2,
                              ( 7.7f + 90.9f ) / 2, ( 6.6f + 100.1f ) / 2 } );
        
        // Null arguments are skipped, so each row is the mean of the two columns. Row 0 is (10.1 +
        // 60.6) / 2 = 35.35.
        check( "avg(null, Table1.Column1, null, Table1.Column2)", 
               new double[] { ( 10.1f + 60.6f ) / 2, ( 9.9f + 70.7f ) / 2, ( 8.8f + 80.8f ) / 2,
                              ( 7.7f + 90.9f ) / 2, ( 6.6f + 100.1f ) / 2 } );
        
        // average with a nonexistent column
        check( "avg(Table1.Column1, Table1.Column2, Table1.Column66)", 
               new double[] { ( 10.1f + 60.6f ) / 2, ( 9.9f + 70.7f ) / 2, ( 8.8f + 80.8f ) / 2,
                              ( 7.7f + 90.9f ) / 2, ( 6.6f + 100.1f ) / 2 } );  
        
        // Constants join every row's average: row 0 is (10.1 + 2 + 3 + 4 + 5) / 5 = 4.82.
        check( "average(Table1.Column1, 2, 3, 4, 5)", 
               new double[] { ( 10.1f + 2 + 3 + 4 + 5 ) / 5, ( 9.9f + 2 + 3 + 4 + 5 ) / 5, ( 8.8f + 2 + 3 + 4 + 5 ) / 5,
                              ( 7.7f + 2 + 3 + 4 + 5 ) / 5, ( 6.6f + 2 + 3 + 4 + 5 ) / 5 } );
        
        // Seven operands per row, with Table1.Column1 counted twice: row 0 is (14 + 10.1 + 60.6 +
        // 10.1) / 7.
        check( "avg(2, 3, 4, 5, Table1.Column1, Table1.Column2, Table1.Column1)", 
               new double[] { ( 10.1f + 2 + 3 + 4 + 5 + 60.6f + 10.1f ) / 7, ( 9.9f + 2 + 3 + 4 + 5 + 70.7f + 9.9f ) / 7, 
                   ( 8.8f + 2 + 3 + 4 + 5 + 80.8f + 8.8f ) / 7, ( 7.7f + 2 + 3 + 4 + 5 + 90.9f + 7.7f ) / 7, 
                   ( 6.6f + 2 + 3 + 4 + 5 + 100.1f + 6.6f ) / 7 } );
        
        // max tests
        check( "max(1,2,3,4,5)", 5.0 );
        // With one column argument, max reduces the column to a single value.
        check( "max(Table1.Column1)", 10.1f );
        check( "max(Table1.Column2)", 100.1f );
        // distribution tests
        check( "max(Table1.Column2, Table1.Column1)", new double[] {60.6f, 70.7f, 80.8f, 90.9f, 100.1f} );
        // With several arguments, max works per row. The constants' maximum, 12, beats every
        // Table1.Column1 value.
        check( "max(Table1.Column1, 12, 3, 2, 3, 6, 2, 5, 8, 2, 8,9)", new double[] {12, 12, 12, 12, 12} );
        // Row by row, 80 wins until Column2 exceeds it at 80.8.
        check( "max(80, Table1.Column2)", new double[] {80, 80, 80.8f, 90.9f, 100.1f} );
        // Non-numeric strings compare as text, so donkey is the greatest.
        check( "max( \"donkey\", \"cat\", \"dog\" )", "donkey" );
        // Numeric strings compare as numbers, so "100" wins; compared as text, "4" would sort
        // above "100".
        check( "max( 1, 2, 3, \"4\", \"100\" )", 100.0 );
        
        
        // min tests
        check( "min(1,2,3,4,5)", 1.0 );
        // 6.6 is the smallest value in Table1.Column1.
        check( "min(Table1.Column1)", 6.6f );
        check( "min(Table1.Column2)", 60.6f );
        // distribution tests
        check( "min(Table1.Column2, Table1.Column1)", new double[] {10.1f, 9.9f, 8.8f, 7.7f, 6.6f} );
        check( "min(Table1.Column1, 12, 3, 2, 3, 6, 2, 5, 8, 2, 8,9)", new double[] {2, 2, 2, 2, 2} );
        // 8 is the row minimum until Column1 drops below it, at 7.7.
        check( "min(Table1.Column1, 8)", new double[] {8, 8, 8, 7.7f, 6.6f} );
        // Text ordering puts cat first.
        check( "min( \"dog\", \"donkey\", \"cat\" )", "cat" );
        // "2" is the numeric minimum, although as text "100" would sort first.
        check( "min( \"100\", \"2\", 3, 6, 8 )", 2.0 );
        // if statements. (takes bools and ints)
        check( "iff(1,2,3)", 2 );
        // A numeric condition of 0 counts as false.
        check( "iff(0,2,3)", 3 );
        check( "iff(true,2,3)", 2 );
        check( "iff(false,2,3)", 3 );
        check( "iff( 2>1, Table1.Column1, Table1.Column2 )", new double[] { 10.1f, 9.9f, 8.8f, 7.7f, 6.6f } );
        // A false condition selects all of Column2.
        check( "iff( 1>2, Table1.Column1, Table1.Column2 )", new double[] { 60.6, 70.7, 80.8, 90.9, 100.1 } );
        // round tests
        check( "round(1)", Math.round( 1 ) );
        // Expected values come from Math.round, so 3.14 rounds to 3.
        check( "round(3.141592654)", Math.round( 3.141592654 ) );
        check( "round(3.9999999999)", Math.round( 3.9999999999 ) );
        check( "round(Table1.Column1)", new double[] {Math.round( 10.1f ), Math.round( 9.9 ), Math.round( 8.8 ),
                                                      Math.round( 7.7 ), Math.round( 6.6 ) });
        check( "round(Table1.Column2)", new double[] { Math.round( 60.6 ), Math.round( 70.7 ), Math.round( 80.8 ),
                                                       Math.round( 90.9 ), Math.round( 100.1 ) } );
        // int tests
        check( "int(1)", 1 );
        // Expected values come from a Java int cast, which truncates toward zero.
        check( "int(3.141592654)", (int) 3.141592654 );
        check( "int(3.98)", (int) 3.98 );
        check( "int(Table1.Column1)", new double[] {(int) 10.1f, (int) 9.9, (int) 8.8, (int) 7.7, (int) 6.6} );
        check( "int(Table1.Column2)", new double[] { (int) 60.6, (int) 70.7, (int) 80.8, (int) 90.9, (int) 100.1 } );
        // nulls
        check( "isnull(Table1.Column1)", false );
        // A missing column is null.
        check( "isnull(Table1.Column66)", true );
        check( "isnull(null)", true );
        
        // counts
        check( "count(Table1.Column1)", 5 ); // table1 has 5 values
        check( "count(Table1.Column66)", 0 ); // no such column
        
        // Rates per row from both columns. Row 0 is max(9.0 / 5, 50.5 / 5) = 10.1.
        check( "max( rate(Table1.Column1), rate(Table1.Column2) )", 
               new double[] { 
                   Math.max( (10.1f - 1.1f) / 5, (60.6f - 10.1f) / 5 ),
                   Math.max( (9.9f - 2.2f) / 5, (70.7f - 20.2f) / 5 ), 
                   Math.max( (8.8f - 3.3f) / 5, (80.8f - 30.3f) / 5 ),
                   Math.max( (7.7f - 4.4f) / 5, (90.9f - 40.4f) / 5 ),
                   Math.max( (6.6f - 5.5f) / 5, (100.1f - 50.5f) / 5 )
               } );
        
        // Deltas per row. Row 0 is min(50.5, 9.0) = 9.0.
        check( "min( delta(Table1.Column2), delta(Table1.Column1) )",
               new double[] {
                   Math.min( 60.6f - 10.1f, 10.1f - 1.1f ),
                   Math.min( 70.7f - 20.2f, 9.9f - 2.2f ),
                   Math.min( 80.8f - 30.3f, 8.8f - 3.3f ),
                   Math.min( 90.9f - 40.4f, 7.7f - 4.4f ),
                   Math.min( 100.1f - 50.5f, 6.6f - 5.5f )
               } );
        
        // test sums with single functions
        sum = 5.3199997f + 50.32f;
        // Sum of each rate column, then added: 26.6 / 5 = 5.32 and 251.6 / 5 = 50.32.
        check( "sum( rate(Table1.Column1) ) + sum( rate(Table1.Column2) )", sum );
        // and with multiple functions
        check( "sum( rate(Table1.Column1), rate(Table1.Column2) )", new double[] {
            ( 10.1f - 1.1f ) / 5f + ( 60.6f - 10.1f ) / 5f, ( 9.9f - 2.2f ) / 5f + ( 70.7f - 20.2f ) / 5f,
            ( 8.8f - 3.3f ) / 5f + ( 80.8f - 30.3f ) / 5f, ( 7.7f - 4.4f ) / 5f + ( 90.9f - 40.4f ) / 5f,
            ( 6.6f - 5.5f ) / 5f + ( 100.1f - 50.5f ) / 5f
       } );
         
        // some multi-level functions. 
        check( "min(1, max(3,4))", 1 );
        // Inner calls evaluate first: min(2,4) = 2 and min(3,5) = 3, so max gives 3.
        check( "max( min(2,4), min(3,5) )", 3 );
        
        // nested function
        check( "concat(\"c\", \"a\", \"t\", concat( \"d\",\"o\",\"g\"))", "catdog");
    }

    @Test
    public void testOtherKeyedFunctions() throws Exception
    {
        // Replaces the locator so that a column named key in any case is STRING and every other
        // column is DOUBLE.
        AbstractIdentifier.setColumnDataTypeLocator( new ColumnDataTypeLocator() {

            @Override
            public DataType findColumnDataType( Identifier identifier )
            {
                // equalsIgnoreCase lets the capitalised Key column match.
                if ( identifier.getColumnName().equalsIgnoreCase( "key" ) )
                {
                    return DataType.STRING;
                }
                return DataType.DOUBLE;
            }            
        });
        
        
        // now test lookups on strings
        check( "lookupkey(Table2.Column1, \"Matt\", 666)", 830 );
        // The default is used only when the key is missing.
        check( "lookupkey(Table2.Column1, \"George\", 696)", 696 );
        // A numeric string default, "2.2", comes back as the number 2.2.
        check( "lookupkey(Table2.Column1, \"George\", \"2.2\")", 2.2 );
        
        // table lookup (both existent and nonexistent)
        // AVG
        check( "avg(Table2.Column1[\"Fred\"], lookupkey(Table2.Column1,\"Bob\"))", 
               (610 + 720 ) / 2f  );
        check( "average(Table2.Column1[\"Fred\"], lookupkey(Table2.Column1,\"Bob\"))", 
               (610 + 720 ) / 2f  );
        
        // MAX
        check( "max(Table2.Column1)", 1050 );
        // Gerry's 940 beats Matt's 830.
        check( "max(Table2.Column1[\"Gerry\"], lookupkey(Table2.Column1,\"Matt\"))", 
               940  );
        // max over the string key column compares as text, giving Rupert.
        check( "max(Table2.Key)", "Rupert" );
        // A constant joins the comparison: Zylophone sorts after every key.
        check( "max(Table2.Key, \"Zylophone\")", "Zylophone" );
        
        // MIN
        check( "min(Table2.Column1)", 610 );
        // Matt's 830 against Bob's 720, so 720.
        check( "min(lookupkey(Table2.Column1,\"Matt\"), Table2.Column1[\"Bob\"])", 
               720 );
        // 234 is below Gerry's 940.
        check( "min(Table2.Column1[\"Gerry\"], 234)", 234 );
        check( "min(Table2.Key)", "Bob" );
        // min over the key column is Bob, and Aardvark sorts before it.
        check( "min(\"Aardvark\", Table2.Key)", "Aardvark" );
        
        // If statements
        check( "iff( 2>1, Table2.Column1[\"Matt\"], lookupkey(Table2.Column1,\"Gerry\") )", 830 );
        check( "iff( 1>2, Table2.Column1[\"Matt\"], lookupkey(Table2.Column1,\"Gerry\") )", 940 );        
        check( "iff( Table2.Column1[\"Matt\"] >= lookupkey(Table2.Column1, \"Gerry\"), \"Woohoo!\", \"D'oh\" )", "D'oh" ); // 830 >= 940
        
        // ROUND
        check( "round(Table2.Column1[\"Fred\"])", Math.round( 610 ) );

        // NULL
        check( "isnull(Table2.Column1[\"Rupert\"])", false );
        // Fred's value exists, so it is not null.
        check( "isnull(lookupkey(Table2.Column1, \"Fred\"))", false );
        
        // A missing key gives null, just as a missing column does.
        check( "isnull(Table2.Column1[\"Olaf\"])", true );
        check( "isnull(lookupkey(Table2.Column1, \"Bumblebee\"))", true );
        
        check( "isnull(Table2.Column66[\"Matt\"])", true ); // non existent column
        check( "isnull(lookupkey(Table2.Column66, \"Gerry\"))", true ); // non existent column

        // Key1 is Value1 and is not null, while Key2 holds a real null.
        check( "isnull(NullTable.Column1[\"Key1\"])", false );
        check( "isnull(NullTable.Column1[\"Key2\"])", true );
        check( "isnull(lookupkey(NullTable.Column1,\"Key3\"))", false );
        // Key4 holds the text null, which is expected to count as null. Key5, next, does not exist
        // at all.
        check( "isnull(lookupkey(NullTable.Column1,\"Key4\"))", true );
        check( "isnull(NullTable.Column1[\"Key5\"])", true );
        
        // count of nonexistent things should be 0
        check( "count(Table2.Column1[\"Matt\"])", 1 ); // exists
        check( "count(lookupkey(Table2.Column1, \"Rupert\"))", 1 ); // exists
        
        check( "count(Table2.Column1[\"George\"])", 0 ); // key doesn't exist
        check( "count(Table2.Column66[\"Fred\"])", 0 ); // non existent column
        
        // now check for existance using function
        check( "keyexists(Table2.Column1, \"Fred\")", true );
        // keyexists is a plain boolean test with no default value.
        check( "keyexists(Table2.Column1, \"George\")", false );
    }
    
    /**
     * delta subtracts the previous sample from the latest in each row, and rate divides that by
     * the gap in thousands of timestamp units.
     */
    @Test
    public void testRateDeltas() throws Exception
    {
        // Delta tests
        check( "delta(Table1.Column1)", new double[] { 10.1f - 1.1f, 9.9f - 2.2f, 8.8f - 3.3f, 7.7f - 4.4f, 6.6f - 5.5f } );
        // Column2's previous sample is the one at 115000, so row 0 is 60.6 - 10.1 = 50.5.
        check( "delta(Table1.Column2)", new double[] { 60.6f - 10.1f, 70.7f - 20.2f, 80.8f - 30.3f, 90.9f - 40.4f, 100.1f - 50.5f } );
        
        // Rate tests.
        check( "rate(Table1.Column1)", 
               new double[] { (10.1f - 1.1f) / 5, (9.9f - 2.2f) / 5, (8.8f - 3.3f) / 5, (7.7f - 4.4f) / 5, (6.6f - 5.5f) / 5 } );
        check( "rate(Table1.Column2)",
               new double[] { (60.6f - 10.1f) / 5, (70.7f - 20.2f) / 5, (80.8f - 30.3f) / 5, (90.9f - 40.4f) / 5, (100.1f - 50.5f) / 5 } );
        
        // sum tests
        float sum = 43.1f;
        check( "sum(Table1.Column1)", sum );
        // pct is each row's share of the column sum, times 100: 10.1 * 100 / 43.1 is about 23.43.
        check( "pct(Table1.Column1)", new double[] { 10.1f * 100 / sum, 9.9f * 100 / sum, 8.8f * 100 / sum,
                                                     7.7f * 100 / sum, 6.6f * 100 / sum } );
        sum = 403.1f;
        // 60.6 + 70.7 + 80.8 + 90.9 + 100.1 = 403.1.
        check( "sum(Table1.Column2)", sum );
        check( "pct(Table1.Column2)", new double[] { 60.6f * 100 / sum, 70.7f * 100 / sum, 80.8f * 100 / sum,
                                                     90.9f * 100 / sum, 100.1f * 100 / sum } );
        
        // delta sums add up the deltas of all rows.
        sum = 26.6f;
        // deltasum adds the row deltas: 9.0 + 7.7 + 5.5 + 3.3 + 1.1 = 26.6. deltapct is each
        // delta's share of that total.
        check( "deltasum(Table1.Column1)", sum );
        check( "deltapct(Table1.Column1)", new double[] { (10.1f - 1.1f) * 100 / sum,  
                                                          (9.9f - 2.2f) * 100 / sum,
                                                          (8.8f - 3.3f) * 100 / sum, 
                                                          (7.7f - 4.4f) * 100 / sum,
                                                          (6.6f - 5.5f) * 100 / sum } );

        sum = 251.6f;
        // Column2's deltas against 115000 are 50.5 four times and 49.6 once, totalling 251.6.
        check( "deltasum(Table1.Column2)", sum );
        check( "deltapct(Table1.Column2)", new double[] { (60.6f - 10.1f) * 100 / sum,  
                                                          (70.7f - 20.2f) * 100 / sum,
                                                          (80.8f - 30.3f) * 100 / sum, 
                                                          (90.9f - 40.4f) * 100 / sum,
                                                          (100.1f - 50.5f) * 100 / sum } );
        
        // multiple delta sums work differently; they add together values on a per-row basis
        check( "deltasum(Table1.Column1, Table1.Column2)", new double[] {
            (10.1f - 1.1f) + (60.6f - 10.1f), (9.9f - 2.2f) + (70.7f - 20.2f), (8.8f - 3.3f) + (80.8f - 30.3f),
            (7.7f - 4.4f) + (90.9f - 40.4f), (6.6f - 5.5f) + (100.1f - 50.5f)
        } );
       
        // rate sums work similarly
        sum = 5.3199997f;
        // ratesum is deltasum divided by the gap of 5: 26.6 / 5 = 5.32. ratepct divides each row's
        // rate by it.
        check( "ratesum(Table1.Column1)", sum );
        check( "ratepct(Table1.Column1)", new double[] { ((10.1f - 1.1f) * 100f) / (5 * sum ),
                                                         (( 9.9f - 2.2f) * 100f) / (5 * sum ),
                                                         (( 8.8f - 3.3f) * 100f) / (5 * sum ),
                                                         (( 7.7f - 4.4f) * 100f) / (5 * sum ),
                                                         (( 6.6f - 5.5f) * 100f) / (5 * sum ) } );
        
        sum = 50.32f;
        // 251.6 / 5 = 50.32.
        check( "ratesum(Table1.Column2)", sum );
        check( "ratepct(Table1.Column2)", new double[] { ((60.6f - 10.1f) * 100f) / (5 * sum ),
                                                          ((70.7f - 20.2f) * 100f) / (5 * sum ),
                                                          ((80.8f - 30.3f) * 100f) / (5 * sum ),
                                                          ((90.9f - 40.4f) * 100f) / (5 * sum ),
                                                          ((100.1f - 50.5f) * 100f) / (5 * sum )} );
        // Like deltasum, ratesum with several columns adds values per row.
        check( "ratesum(Table1.Column1, Table1.Column2)", new double[] {
                ((10.1f - 1.1f) / 5 + (60.6f - 10.1f) / 5),
                ((9.9f - 2.2f) / 5 + (70.7f - 20.2f) / 5),
                ((8.8f - 3.3f) / 5 + (80.8f - 30.3f) / 5),
                ((7.7f - 4.4f) / 5 + (90.9f - 40.4f) / 5),
                ((6.6f - 5.5f) / 5 + (100.1f - 50.5f) / 5)}
        );
        
        // Test some 0 delta, rate and sum on single high values
        check( "delta(Table6.Column1)", 0, 0, 0, 0 );
        // With one sample there is no earlier value to subtract, and every expected value is 0.
        check( "rate(Table6.Column1)", 0, 0, 0, 0 );
        check( "deltasum(Table6.Column1)", 0 );
        check( "ratesum(Table6.Column1)", 0 );
        check( "deltapct(Table6.Column1)", 0, 0, 0, 0 );
        // Percentages are expected to be 0 rather than the result of dividing by the zero sum.
        check( "ratepct(Table6.Column1)", 0, 0, 0, 0 );
    }
    
    @Test
    public void testRateDeltasKeyed() throws Exception
    {
        // Delta tests
        check( "delta(Table2.Column1[\"Matt\"])", 930 - 400 );
        // Keyed rows are matched by key between Table2's samples at 15000 and 20000: Fred goes
        // from 100 to 610, written here as 1160 - 650 = 510.
        check( "delta(lookupKey(Table2.Column1,\"Fred\"))", 1160 - 650 );
        
        // Rate tests.
        check( "rate(Table2.Column1[\"Bob\"])", (720 - 200) / 5 );
        // Rupert goes from 500 to 1050, so the rate is 550 / 5 = 110. Bob, just above, gives 520 /
        // 5 = 104.
        check( "rate(lookupkey(Table2.Column1, \"Rupert\"))", (1320 - 770) / 5 );        
        
        // sum tests
        float sum = 5 * 830f;
        // The latest Column1 values average 830, so their sum is 5 * 830 = 4150.
        check( "sum(Table2.Column1)", sum );
        // The sum of a single keyed value is the value itself.
        check( "sum(Table2.Column1[\"Gerry\"])", 940 );
        // pct of a keyed value uses the whole column's sum: 610 * 100 / 4150.
        check( "pct(Table2.Column1[\"Fred\"])", 610f * 100 / sum );
        check( "pct( lookupkey(Table2.Column1, \"Matt\") )", 830f * 100 / sum );
        
        sum = 610 + 720;
        check( "sum(Table2.Column1[\"Fred\"], lookupkey(Table2.Column1,\"Bob\"))", sum );
        // The constant adds in: 42 + 610 + 720.
        check( "sum( 42, Table2.Column1[\"Fred\"], lookupkey(Table2.Column1,\"Bob\"))", 
               sum + 42 );
        
        // delta sums are the total of the deltas of all rows.
        sum = 2650;
        // Per-key deltas of 510, 520, 530, 540 and 550 total 2650.
        check( "deltasum(Table2.Column1)", sum );
        // Rupert alone: 1050 - 500 = 550. The next line adds Matt's 530.
        check( "deltasum(Table2.Column1[\"Rupert\"])", 1320 - 770 );
        check( "deltasum(Table2.Column1[\"Rupert\"], lookupkey(Table2.Column1, \"Matt\"))", 
               550 + 530 );
     
        // Fred's 510 as a share of the column's 2650. Gerry, on the next line, contributes 540.
        check( "deltapct(Table2.Column1[\"Fred\"])", 510f * 100 / sum );
        check ( "deltapct(lookupkey(Table2.Column1, \"Gerry\"))", 540f * 100 / sum );
        
        // rate sums work similarly
        sum /= 5;
        // The whole column's ratesum is 2650 / 5 = 530. Rupert's rate of 110 is 110 * 100 / 530
        // percent of it.
        check( "ratesum(Table2.Column1)", sum );
        check( "ratesum(Table2.Column1[\"Matt\"])", 530 / 5 );
        check( "ratesum(Table2.Column1[\"Fred\"] , lookupkey(Table2.Column1, \"Bob\"))", 
               (510 + 520) / 5 );
        
        check( "ratepct(Table2.Column1[\"Rupert\"])", 110f * 100 / sum );        
        check( "ratepct(lookupkey(Table2.Column1,\"Rupert\"))", 110f * 100 / sum );
        
        
        // single-valued columns
        check( "delta(Table6.Column1[\"Key2\"])", 0 );
        // Table6's single sample gives 0 for every keyed delta, rate, sum and percentage.
        check( "rate(Table6.Column1[\"Key1\"])", 0 );
        check( "deltasum(Table6.Column1[\"Key3\"])", 0 );
        check( "ratesum(Table6.Column1[\"Key4\"])", 0 );
        check( "deltapct(Table6.Column1[\"Key2\"])", 0 );
        check( "ratepct(Table6.Column1[\"Key1\"])", 0 );
        
        // the same using lookupkey
        check( "delta(lookupkey(Table6.Column1,\"Key1\"))", 0 );
        // The lookupkey forms behave the same as the bracket forms.
        check( "rate(lookupkey(Table6.Column1,\"Key4\"))", 0 );
        check( "deltasum(lookupkey(Table6.Column1,\"Key2\"))", 0 );
        check( "ratesum(lookupkey(Table6.Column1,\"Key3\"))", 0 );
        check( "deltapct(lookupkey(Table6.Column1,\"Key4\"))", 0 );
        check( "ratepct(lookupkey(Table6.Column1,\"Key1\"))", 0 );
    }
    
    @Test
    public void testRequired() throws Exception
    {
        // Use, and confirm the standards for determining what is required to perform equations which contain these functions.
        checkRequired( "abs(Table3.Column1)", new String[]{"CO1:Pkg$Table3"}, new String[]{"CO1:Pkg$Table3.Column1"} );                
        // Both columns of one table give a single required table.
        checkRequired( "Table1.Column2/Table1.Column1", new String[]{"CO1:Pkg$Table1"}, 
                                                        new String[]{"CO1:Pkg$Table1.Column2", "CO1:Pkg$Table1.Column1"} );
        // The lookupkey and bracket forms name the same column, which appears once among the
        // required columns, and Table2 once among the tables.
        checkRequired( "lookupkey(Table2.Column1,\"Gerry\")/Table2.Column1[\"Gerry\"]", new String[]{"CO1:Pkg$Table2"}, 
                                                                                        new String[]{"CO1:Pkg$Table2.Column1"} );
        checkRequired( "ratepct(lookupkey(Table2.Column1,\"Rupert\"))", new String[]{"CO1:Pkg$Table2"}, 
                                                                        new String[]{"CO1:Pkg$Table2.Column1"} );
        checkRequired( "min( delta(Table1.Column2), delta(Table1.Column1) )", new String[]{"CO1:Pkg$Table1"}, 
                                                                              new String[]{"CO1:Pkg$Table1.Column1", "CO1:Pkg$Table1.Column2"});
        // Columns inside iff's condition are still required, although the branches hold only
        // constants.
        checkRequired( "iff( Table2.Column1[\"Matt\"] >= lookupkey(Table2.Column1, \"Gerry\"), \"Woohoo!\", \"D'oh\" )", new String[]{"CO1:Pkg$Table2"}, 
                                                                                                                          new String[]{"CO1:Pkg$Table2.Column1"});
        
        // Even though these are 'non existent column references', these 'false requirements' must still be reported.
        checkRequired( "isnull(Table2.Column66[\"Matt\"])", new String[]{"CO1:Pkg$Table2"}, 
                                                            new String[]{"CO1:Pkg$Table2.Column66"});
        checkRequired( "inerror(Table69.Column32)", new String[]{"CO1:Pkg$Table69"}, 
                                                    new String[]{"CO1:Pkg$Table69.Column32"});
        
        // A windowed function reports its column like any other reference.
        checkRequired( "timeratepct(Table1.Column2, 70)", new String[]{"CO1:Pkg$Table1"}, new String[]{"CO1:Pkg$Table1.Column2"} );
        
        // getTable() checks.
        checkRequired( "isnull(getTable(\"Pkg2\", \"Table1\"))", new String[]{"CO1:Pkg2$Table1"}, new String[0] );
        // getTable with constant names reports the named table, in agent CO1 when no agent is
        // given, and no columns unless one is read from it.
        checkRequired( "isnull(getTable(\"CO2\", \"Pkg2\", \"Table1\"))", new String[]{"CO2:Pkg2$Table1"}, new String[0] );
        // Reading Column1 from the table adds that column to the requirements.
        checkRequired( "getTable(\"CO1\", \"Pkg2\", \"Table1\").Column1", new String[]{"CO1:Pkg2$Table1"}, 
                                                                          new String[]{"CO1:Pkg2$Table1.Column1"} );
        checkRequired( "getTable(\"CO2\", \"Pkg2\", \"Table1\").Column1", new String[]{"CO2:Pkg2$Table1"}, 
                                                                          new String[]{"CO2:Pkg2$Table1.Column1"} );
    }

    @Test
    public void testStringFunctions() throws Exception
    {
        // Concat tests
        check( "concat( \"cat\", \"dog\" )", "catdog" );
        // Numbers are concatenated as text.
        check( "concat( \"1\", 2, \"three\" )", "12three" );
        
        // Compare tests
        check( "compare( \"a\", \"c\" )", (double) "a".compareTo( "c" ) );
        // Expected values are Java compareTo results, the difference of the first differing
        // characters: 'd' - 'c' = 1.
        check( "compare( \"dog\", \"cat\" )", (double) "dog".compareTo( "cat" ) );
        check( "compare( \"donkey\", \"dog\" )", (double) "donkey".compareTo( "dog" ) );
        check( "compare( Table1.Column1, Table1.Column1 )", new double[] { 0, 0, 0, 0, 0 } );
        // compare works on the values' text. 10.1 against 60.6 differs at the first character, '1'
        // - '6' = -5; 8.8 against 80.8 differs at the second, '.' - '0' = -2; 6.6 against 100.1
        // gives '6' - '1' = 5.
        check( "compare( Table1.Column1, Table1.Column2 )", new double[] { -5, 2, -2, -2, 5 } );
        
        // compare ignore case tests
        check( "compareIgnoreCase( \"c\", \"C\" )", (double) "c".compareToIgnoreCase( "C" ) );
        // The function name is matched regardless of case, as compareIgnoreCase on the line above
        // shows.
        check( "compareignorecase( \"dog\", \"cat\" )", (double) "dog".compareToIgnoreCase( "cat" ) );
    
        // equal tests
        check( "equals(\"a\", \"a\")", true );      
        // isequal is case-sensitive, so b and B differ.
        check( "isequal(\"b\", \"B\")", false );
        // Boolean columns are read as 1 or 0 through the overload that takes DataType.BOOLEAN.
        check( "isequal( Table1.Column1, Table1.Column1 )", DataType.BOOLEAN, 1, 1, 1, 1, 1 );
        check( "equals( Table1.Column1, Table1.Column2 )", DataType.BOOLEAN, 0, 0, 0, 0, 0 );
        
        // equal ignore case tests
        check( "equalsignorecase(\"a\", \"a\")", true );        
        // equalsignorecase treats b and B as equal.
        check( "equalsignorecase(\"b\", \"B\")", true );
        check( "equalsignorecase( Table1.Column1, Table1.Column1 )", DataType.BOOLEAN, 1, 1, 1, 1, 1 );
        check( "equalsignorecase( Table1.Column1, Table1.Column2 )", DataType.BOOLEAN, 0, 0, 0, 0, 0 );
        
        // length tests
        check( "length(\"cat\")", 3 );
        // On a numeric column, length counts rows, as length(Table2) does, rather than characters.
        check( "length(Table2.Column1)", 5 );
        check( "length(Table3.Column1)", 6 );
        
        // match  tests - NB: TOTALLY dependent on the implementation details of the underlying Java code!
        check( "match(\"acb\", \".*b\")", true );
        // match needs the whole string to fit the pattern: ".*b" fits acb on the previous line,
        // "a.c" does not.
        check( "match(\"acb\", \"a.c\")", false );
        // Only 1050 and 610 contain a 1.
        check( "match(Table2.Column1, \".*1.*\")", DataType.BOOLEAN, 1, 0, 0, 0, 1 );
        
        // pos tests
        check( "pos(\"acb\", \"cb\")", 1 );
        check( "pos(\"acb\", \"bc\")", -1 );
        // pos is the zero-based index of the substring, or -1 when absent: "1050" has a 1 at index
        // 0 and "610" at index 1.
        check( "pos(Table2.Column1, \"1\")",  new double[] { 0, -1, -1, -1, 1 } );
        
        // replace tests
        check( "replace( \"acb\", \"b\", \"z\" )", "acz" );
        // A missing target leaves the text unchanged. The next line shows that the pattern is a
        // regular expression: [gG] turns Genny into Jenny.
        check( "replace( \"acb\", \"d\", \"z\" )", "acb" );
        // two in a row.
        check( "replace( replace( \"Gerry\", \"r\", \"n\" ), \"[gG]\", \"J\")", "Jenny" );
        
        
        
        // string tests - convert things to strings
        check( "string(5.3)", "5.3" );
        check( "string(\"cat\")", "cat" );
        // Booleans convert to "1" and "0".
        check( "string(true)", "1" );
        check( "string(false)", "0" );
        // string nulls return nothing (nulls are represented by empty strings to outside functions)
        check( "string(null)", "" );
        // and multiple values
        check( "string(Table2.Column1)", new String[] { "1050", "940", "830", "720", "610" } );
        
        // substrings.
        check( "substring(\"acb\", 2, 2)", "b" );
        // substring takes a start and a length, cut short at the end of the string: "acb" from 1
        // for 2 is "cb", and from 2 is just "b".
        check( "substring(\"acb\", 1, 2)", "cb" );
        // A negative start, a start at the end, or a negative length each give the empty string.
        check( "substring(\"abc\", -1, 2)", "" );
        check( "substring(\"abc\", 3, 2)", "" );
        check( "substring(\"abc\", 0, -34)", "" );
        // Applied per row to Column3: My from 1 for 2 is just "y".
        check( "substring(Table2.Column3, 1, 2)", new String[] { "ne", "wo", "uc", "y", "ho" } );
        check( "substring(Table2.Column3, 0, 1)", new String[] { "O", "T", "B", "M", "S"} );

        // substring with only a start index
        check( "substring(\"abc\", 1)", "bc" );
        // Without a length the rest of the string is returned, or the empty string when the start
        // is past the end.
        check( "substring(\"abc\", 5)", "" );
    }
    
    @Test
    public void testStringKeyedFunctions() throws Exception
    {
        // Table lookups
        check( "Table2.Column3[\"Fred\"]", "Shoe" );
        // Table2.Column3 is found through Table2's keys: Fred is Shoe, Bob is My, Matt is Buckle,
        // Gerry is Two, Rupert is One.
        check( "lookupkey(Table2.Column3, \"Bob\")", "My" );
        
        // concat test (and can confirm Table lookups above)
        check( "concat(Table2.Column3[\"Matt\"] , Table2.Column3[\"Rupert\"])", "BuckleOne" );
        // if test (using string comparison)
        check( "iff( Table2.Column3[\"Matt\"] >= Table2.Column3[\"Gerry\"], \"Woohoo\", \"Doh\")", "Doh" );
        
        // Shoe sorts after My, and on the next line after One, so both comparisons are false.
        check( "lookupkey(Table2.Column3, \"Fred\") < Table2.Column3[\"Bob\"]", false );                
        check( "lookupkey(Table2.Column3, \"Fred\") < Table2.Column3[\"Rupert\"]", false );
        
        // Constants, a string lookup and a numeric lookup concatenate as text; 1050 appears
        // without a decimal part.
        check( "concat( \"1\", Table2.Column3[\"Fred\"], \"three\", lookupkey(Table2.Column1, \"Rupert\") )", "1Shoethree1050" );
        
        // compare tests
        check( "compare( Table2.Column3[\"Fred\"], lookupkey(Table2.Column3, \"Bob\") )", (double) "Shoe".compareTo( "My" ) );
        // Matt's value is Buckle, so comparing it with Buckle gives 0.
        check( "compare( Table2.Column3[\"Matt\"], \"Buckle\")", 0 );
        // A numeric value compares equal to the string of its digits, "610".
        check( "compare( \"610\", lookupkey(Table2.Column1, \"Fred\") )", 0 );
        
        // and for the entire column of 'keys' 
        check( "compare( Table2.Key, \"Henry\" )", 
               (double) "Rupert".compareTo( "Henry" ),
               (double) "Gerry".compareTo( "Henry" ),
               (double) "Matt".compareTo( "Henry" ),
               (double) "Bob".compareTo( "Henry" ),
               (double) "Fred".compareTo( "Henry" ) );
        
        // compare ignore case tests
        check( "compareignorecase( Table2.Key, \"Henry\" )", 
               (double) "rupert".compareToIgnoreCase( "Henry" ),
               (double) "gerry".compareToIgnoreCase( "Henry" ),
               (double) "matt".compareToIgnoreCase( "Henry" ),
               (double) "bob".compareToIgnoreCase( "Henry" ),
               (double) "fred".compareToIgnoreCase( "Henry" ) );
        // Only Bob, at row 3, compares equal to "bob" once case is ignored.
        check( "compareignorecase( Table2.Key, \"bob\" )", 
               (double) "rupert".compareToIgnoreCase( "bob" ),
               (double) "gerry".compareToIgnoreCase( "bob" ),
               (double) "matt".compareToIgnoreCase( "bob" ),
               (double) "bob".compareToIgnoreCase( "bob" ),
               (double) "fred".compareToIgnoreCase( "bob" ) );
        
        // equal tests
        check( "equals( Table2.Column3[\"Fred\"], lookupkey(Table2.Column3, \"Bob\") )", false );
        check( "equals( Table2.Column3[\"Matt\"], \"Buckle\")", true );
        // As with compare, Fred's 610 equals the string "610".
        check( "equals( \"610\", lookupkey(Table2.Column1, \"Fred\") )", true );
        
        check( "isequal( Table2.Key, \"Henry\" )", DataType.BOOLEAN, 0, 0, 0, 0, 0 );
        // Key comparisons are case-sensitive: only row 3 matches "Bob", and "bOB" on the next line
        // matches no row.
        check( "equals( Table2.Key, \"Bob\" )", DataType.BOOLEAN, 0, 0, 0, 1, 0 );
        check( "isequal( Table2.Key, \"bOB\" )", DataType.BOOLEAN, 0, 0, 0, 0, 0 );

        // equal ignore case tests
        check( "equalsignorecase( Table2.Key, \"bOB\" )", DataType.BOOLEAN, 0, 0, 0, 1, 0 );

        // length tests
        check( "length( Table2.Column3[\"Fred\"] )", 4 );
        // Rupert's value is One, three characters long.
        check( "length(lookupkey(Table2.Column3, \"Rupert\"))", 3 );
        
        // match tests
        check( "match(Table2.Column3[\"Matt\"], \".*Buckle\")", true );
        // Gerry's value is Two, which does not fit ".*Gerry.".
        check( "match(lookupkey(Table2.Column3, \"Gerry\"), \".*Gerry.\")", false );
        // same test, but now on the result of a boolean
        check( "iff( match(Table2.Column3[\"Matt\"], \".*Buckle\")==true, \"Yes\", \"No\")", "Yes" );
        
        // pos tests
        check( "pos(Table2.Column3[\"Fred\"], \"e\")", 3 );
        // Rupert maps to One, where n is at index 1.
        check( "pos(lookupkey(Table2.Column3,\"Rupert\"), \"n\")", 1 );
        // A missing substring gives -1.
        check( "pos(Table2.Column3[\"Gerry\"], \"bob\")", -1 );
        
        // replace tests.
        check( "replace(Table2.Column3[\"Matt\"], \"u\", \"_\")", "B_ckle" );
        check( "replace(Table2.Column3[\"Matt\"], \"q\", \"z\")", "Buckle" );
        // Replacing inside a number works on its text: 1050 becomes 9050.
        check( "replace(lookupkey(Table2.Column1, \"Rupert\"), \"1\", \"9\")", "9050" );
        
        // string tests
        check( "string(Table2.Column3[\"Fred\"])", "Shoe" );
        // A whole-number double converts without a decimal part.
        check( "string(lookupkey(Table2.Column1, \"Matt\"))", "830" );
        
        // substr tests
        check( "substring(Table2.Column3[\"Fred\"], 1, 2)", "ho" );
        // 1050 from index 1 for 2 characters is 05.
        check( "substring(lookupkey(Table2.Column1, \"Rupert\"), 1, 2)", "05" );
        
        // negative values.
        check( "substring(Table3.Column1[\"3\"],0)", "-33" );
    }

    @Test
    public void testTableFunctions() throws Exception
    {
        // rowcount
        check( "length(Table2)", 5 );
        // rowCount counts rows, as length does on the previous line: Table2 has 5 and Table3 has
        // 6.
        check( "rowCount(Table3)", 6 );
        
        // new function instance forms
        check( "Table1.rowcount()", 5 );
        // exit() and executeTime() read the _exit 0 and _executetime 123 committed with Table1's
        // last transaction.
        check( "Table1.exit()", 0 );
        check( "Table1.executeTime()", 123 );
    }
    
    /**
     * Stubs the agent's executeCallableQuery and evaluates an execute call whose JobName is a
     * Python u'' literal. The doubled backslash puts the escape itself into the expression text,
     * so the interpreter decodes it. The JobName it passes on must then equal the Java string
     * built from the same escape.
     */
    @SuppressWarnings( "unchecked" )
    @Test
    public void testUnicode()
    {
        final Agent agent = mock( Agent.class );
        final ProcedureResult result = mock( ProcedureResult.class );
        final List<Arguments> arguments = new ArrayList<>();
        final String jobName = "a\u00f6b";
        
        ExpressionFactory.getInstance().setAgent( agent );
        checking( new EnhancedExpectations() {
            {
                
                // Any arguments are accepted. capture is given the arguments list, which the
                // assertions afterwards read, and the query result reports no output columns.
                allowing( agent ).executeCallableQuery( with( any( String.class ) ),
                                                        with( any( String.class ) ),
                                                        with( any( String.class ) ),
                                                        with( any( String.class ) ),
                                                        with( capture( any( Arguments.class ), arguments ) ),
                                                        with( any( Long.class ) ),
                                                        with( any( RateReExecution.class ) ) );
                ret( result );
                allowing( result ).getOutputColumns(); ret( Collections.emptyList() );
            }
        });
        // Any Exception from the evaluation is discarded; the assertions after this block check
        // only the captured arguments.
        try
        {
            check( "Table1.execute( { \"queryName\"  : \"test\",  \"JobName\" : u'a\\u00f6b' } )", 123 );
        }
        catch ( Exception ignore ){}
        
        // One evaluation is expected to make exactly one query call.
        assertEquals( "Wrong number of arguments", 1, arguments.size() );
        String jobNameFromArguments = arguments.get( 0 ).getArgument( "JobName" );
        assertNotNull( "Expected a JobName argument", jobNameFromArguments );
        assertEquals( "Wrong JobName", "a\u00f6b", jobNameFromArguments );
    }
    
    @Test
    public void testTableLookups() throws Exception
    {
        // case insensitivity is normally a pain and has to be tested everywhere, but we can test it here quite easily.
        check( "table1.column1", new double[] { 10.1f, 9.9f, 8.8f, 7.7f, 6.6f } );
        // The table name is given with different capitalisation from _UnderscoreTable, and it
        // still resolves.
        check( "_UnderScoreTable._Column1", 1.1f );
        check( "_UnderScoreTable._Column2", 10.1f );
    }
    
    /**
     * The data fit a window measured in thousands of timestamp units, back from the latest sample:
     * a sample counts when its timestamp is at least the latest minus the window times 1000. For
     * Table1.Column2 (latest 120000), a window of 39 reaches 81000 and misses the 80000 sample,
     * while 40 reaches exactly 80000 and includes it.
     */
    @Test
    public void testTimedFunctions() throws Exception
    {
        // These functions return a column with a value for every row.
        
        // TIMESUM coverage
        check( "timesum(Table1.Column1,3)",        // only the last value is within the time period
               new double[] { 10.1f, 9.9f, 8.8f, 7.7f, 6.6f } );
        // Table1.Column1's latest sample is at 15000, so a window of 5 reaches back to 10000.
        check( "timesum(Table1.Column1, 5)",      // two values are within the time period
               new double[] { 10.1f + 1.1f, 9.9f + 2.2f, 8.8f + 3.3f, 7.7f + 4.4f, 6.6f + 5.5f  } );
        
        check( "timesum(Table1.Column2, 5)",
               new double[] { 60.6f + 10.1f, 70.7f + 20.2f, 80.8f + 30.3f, 90.9f + 40.4f, 100.1f + 50.5f } );
        
        // A window of 10 reaches 110000 and adds the 121 to 125 sample. Windows of 12 and 39,
        // next, add nothing more.
        check( "timesum(Table1.Column2, 10)",
               new double[] { 60.6f + 10.1f + 121, 70.7f + 20.2f + 122, 80.8f + 30.3f + 123,
                              90.9f + 40.4f + 124, 100.1f + 50.5f + 125 } );
        
        check( "timesum(Table1.Column2, 12)",
               new double[] { 60.6f + 10.1f + 121, 70.7f + 20.2f + 122, 80.8f + 30.3f + 123,
                              90.9f + 40.4f + 124, 100.1f + 50.5f + 125 } );
        check( "timesum(Table1.Column2, 39)",
               new double[] { 60.6f + 10.1f + 121, 70.7f + 20.2f + 122, 80.8f + 30.3f + 123,
                              90.9f + 40.4f + 124, 100.1f + 50.5f + 125 } );
        
        // A window of 40 adds the 80000 sample, 51 to 55.
        check( "timesum(Table1.Column2, 40)",
               new double[] { 60.6f + 10.1f + 121 + 51,
                              70.7f + 20.2f + 122 + 52,
                              80.8f + 30.3f + 123 + 53,
                              90.9f + 40.4f + 124 + 54,
                              100.1f + 50.5f + 125 + 55 } );
        
        // a period covering the whole history
        check( "timesum(Table1.Column2, 4321)",
                new double[] { 60.6f + 10.1f + 121 + 51 + 21 + 11, 70.7f + 20.2f + 122 + 52 + 22 + 12,
                               80.8f + 30.3f + 123 + 53 + 23 + 13, 90.9f + 40.4f + 124 + 54 + 24 + 14,
                               100.1f + 50.5f + 125 + 55 + 25 + 15 } );
        
        // TIMEMIN coverage
        // test a simple, single col case.
        check( "timemin(Table1.Column1,3)", 
               new double[] { 10.1f, 9.9f, 8.8f, 7.7f, 6.6f } );  // only the last value is within the time period
        // Both Column1 samples are in the window, and the older 1.1 to 5.5 are smaller in every
        // row.
        check( "timemin(Table1.Column1, 5)",
               new double[] { 1.1f, 2.2f, 3.3f, 4.4f, 5.5f } ); // two values are within the time period
        check( "timemin(Table1.Column2,5)",
               new double[] { 10.1f, 20.2f, 30.3f, 40.4f, 50.5f } );
        
        check( "timemin(Table1.Column2,10)",
                new double[] { 10.1f, 20.2f, 30.3f, 40.4f, 50.5f } );
        
        // Windows of 41 and 50 add the 80000 sample, but 51 to 55 never beat the 115000 values.
        check( "timemin(Table1.Column2,41)",
               new double[] { 10.1f, 20.2f, 30.3f, 40.4f, 50.5f } );
        
        check( "timemin(Table1.Column2,50)",
               new double[] { 10.1f, 20.2f, 30.3f, 40.4f, 50.5f } );
        
        // 70 reaches 50000. Row 0 keeps 10.1, but from row 2 onward the 50000 values 23, 24 and 25
        // are lower than anything newer.
        check( "timemin(Table1.Column2,70)",
               new double[] { 10.1f, 20.2f, 23, 24, 25 } );
        
        check( "timemin(Table1.Column2,99)", 
               new double[] { 10.1f, 20.2f, 23, 24, 25 } );
        
        // 100 reaches 20000, whose 12 to 15 become the minimum for rows 1 to 4. A window of 99
        // stops at 21000 and misses it.
        check( "timemin(Table1.Column2,100)",
                new double[] { 10.1f, 12, 13, 14, 15 } );
        
        
        // TIMEMAX Coverage
        // test a simple, single col case.
        check( "timemax(Table1.Column1,3)", 
               new double[] { 10.1f, 9.9f, 8.8f, 7.7f, 6.6f } );  // only the last value is within the time period
        // The newer Column1 values are the larger ones, so widening the window changes nothing.
        check( "timemax(Table1.Column1, 5)",
               new double[] { 10.1f, 9.9f, 8.8f, 7.7f, 6.6f } ); // two values are within the time period
        check( "timemax(Table1.Column2,3)",
               new double[] { 60.6f, 70.7f, 80.8f, 90.9f, 100.1f } );
        
        check( "timemax(Table1.Column2,6)",
                new double[] { 60.6f, 70.7f, 80.8f, 90.9f, 100.1f } );
        
        // Once 110000 is inside the window, its 121 to 125 are the maximum for every wider window.
        check( "timemax(Table1.Column2,10)",
               new double[] { 121, 122, 123, 124, 125 } );
        
        check( "timemax(Table1.Column2,36)",
               new double[] { 121, 122, 123, 124, 125 } );
        
        check( "timemax(Table1.Column2,75)",
               new double[] { 121, 122, 123, 124, 125 } );
        
        check( "timemax(Table1.Column2,97)", 
               new double[] { 121, 122, 123, 124, 125 } );
        
        check( "timemax(Table1.Column2,104)",
               new double[] { 121, 122, 123, 124, 125 } );
        
        check( "timemax(Table1.Column2,42)",
               new double[] { 121, 122, 123, 124, 125 } );
        
        // MOVINGTIMEAVERAGE Coverage
       
        // test a simple single value, within history.
        check( "movingtimeaverage(Table1.Column1,3)",
               new double[] { 10.1f, 9.9f, 8.8f, 7.7f, 6.6f } );
        
        // A window of 8 covers both Column1 samples, so each row averages two values: (10.1 + 1.1)
        // / 2 = 5.6.
        check( "movingtimeaverage(Table1.Column1, 8)",
               new double[] { (10.1f + 1.1f)/2, (9.9f + 2.2f)/2, (8.8f + 3.3f)/2, (7.7f + 4.4f)/2, (6.6f + 5.5f)/2 } );
        
        check( "movingtimeaverage(Table1.Column2,3)",
               new double[] { 60.6f, 70.7f, 80.8f, 90.9f, 100.1f } );
        
        // 6 reaches 114000, one sample back. 10, next, reaches 110000, two samples back.
        check( "movingtimeaverage(Table1.Column2,6)",
               new double[] { (60.6f + 10.1f)/2, (70.7f + 20.2f)/2, (80.8f + 30.3f)/2, (90.9f + 40.4f)/2, (100.1f + 50.5f)/2 } );
        
        check( "movingtimeaverage(Table1.Column2, 10)",
               new double[] { (60.6f + 10.1f + 121)/3, (70.7f + 20.2f + 122)/3,
                   (80.8f + 30.3f + 123)/3, (90.9f + 40.4f + 124)/3,
                   (100.1f + 50.5f + 125)/3 } );
        
        // 40 brings in a fourth sample, at 80000; 70 and 100 bring in 50000 and 20000.
        check( "movingtimeaverage(Table1.Column2, 40)",
                new double[] { (60.6f + 10.1f + 121 + 51)/4, (70.7f + 20.2f + 122 + 52)/4, (80.8f + 30.3f + 123 + 53)/4,
                               (90.9f + 40.4f + 124 + 54)/4, (100.1f + 50.5f + 125 + 55)/4, } );
        
        check( "movingtimeaverage(Table1.Column2, 70)",
                new double[] { (60.6f + 10.1f + 121 + 51 + 21)/5, (70.7f + 20.2f + 122 + 52 + 22)/5, 
                               (80.8f + 30.3f + 123 + 53 + 23)/5, (90.9f + 40.4f + 124 + 54 + 24)/5,
                               (100.1f + 50.5f + 125 + 55 + 25)/5 } );
                
        
        check( "movingtimeaverage(Table1.Column2, 100)",
                new double[] { (60.6f + 10.1f + 121 + 51 + 21 + 11)/6, (70.7f + 20.2f + 122 + 52 + 22 + 12)/6, 
                               (80.8f + 30.3f + 123 + 53 + 23 + 13)/6, (90.9f + 40.4f + 124 + 54 + 24 + 14)/6,
                               (100.1f + 50.5f + 125 + 55 + 25 + 15)/6} );

        
        // TIMERATE Coverage
        // test a single item, e.g rate test.
        check( "timerate(Table1.Column1,3)",
               new double[] { 0, 0, 0, 0, 0 } );
        
        // rate with a window acts like timerate. A window of 8 covers both Column1 samples, 5000
        // apart, so row 0 is 9.0 / 5; a window holding one sample gives 0.
        check( "rate(Table1.Column1, 8)",
               new double[] { (10.1f - 1.1f) / 5, (9.9f - 2.2f) / 5, (8.8f - 3.3f) / 5, (7.7f - 4.4f) / 5, (6.6f - 5.5f) / 5 } );
        
        // The divisor is the span from the oldest sample inside the window to the latest: window
        // 10 spans 110000 to 120000, so row 0 is (60.6 - 121) / 10 = -6.04.
        check( "timerate(Table1.Column2,10)",
                new double[] { (60.6f - 121) / 10, (70.7f - 122) / 10, (80.8f - 123) / 10, 
                               (90.9f - 124) / 10, (100.1f - 125) / 10 } );
        
        // Window 75 reaches 45000, but its oldest sample is at 50000, so the divisor is 70, not
        // 75.
        check( "rate(Table1.Column2,75)",
                new double[] { (60.6f - 21) / 70, (70.7f - 22) / 70, (80.8f - 23) / 70,
                               (90.9f - 24) / 70, (100.1f - 25) / 70 } );
        
        // TIMEDELTA
        check( "timedelta(Table1.Column1,3)",
               new double[] { 0, 0, 0, 0, 0 } );
        
        check( "delta(Table1.Column1, 8)",
               new double[] { 10.1f - 1.1f, 9.9f - 2.2f, 8.8f - 3.3f, 7.7f - 4.4f, 6.6f - 5.5f } );
        
        // timedelta subtracts the oldest sample in the window: 60.6 - 121 for a window of 10, and
        // 60.6 - 11 for 100.
        check( "timedelta(Table1.Column2,10)",
               new double[] { 60.6f - 121, 70.7f - 122, 80.8f - 123, 90.9f - 124, 100.1f - 125 } );
        
        check( "delta(Table1.Column2,100)", 
                new double[] { 60.6f - 11, 70.7f - 12, 80.8f - 13, 90.9f - 14, 100.1f - 15 } );
        
        float sum = 26.6f;
        // A window of 5 covers the same two Column1 samples as plain deltapct, so the sum is again
        // 26.6.
        check( "deltapct(Table1.Column1, 5)",
               new double[] { (10.1f - 1.1f) * 100 / sum, (9.9f - 2.2f) * 100 / sum, (8.8f - 3.3f) * 100 / sum, 
                              (7.7f - 4.4f) * 100 / sum, (6.6f - 5.5f) * 100 / sum } );
        
        sum = 138.1f;
        // A window of 40 makes 80000 the base. The deltas 9.6, 18.7, 27.8, 36.9 and 45.1 sum to
        // 138.1.
        check( "timedeltapct(Table1.Column2, 40)",
                new double[] { (60.6f - 51) * 100 / sum, (70.7f - 52) * 100 / sum, (80.8f - 53) * 100 / sum,
                               (90.9f - 54) * 100 / sum, (100.1f - 55) * 100 / sum } );
        
        
        // rate percentages
        sum = -21.189999f;
        // A window of 12 uses 110000 as the base. The rates -6.04, -5.13, -4.22, -3.31 and -2.49
        // sum to -21.19, and each percentage divides by that negative sum.
        check( "ratepct(Table1.Column2,12)", 
               new double[] { (60.6f - 121) / 10 * 100 / sum, (70.7f - 122) / 10 * 100 / sum, (80.8f - 123) / 10 * 100 / sum,
                              (90.9f - 124) / 10 * 100 / sum, (100.1f - 125) / 10 * 100 / sum } );
        
        // test different spread period
        sum = 4.115714f;
        // A window of 70 uses 50000. The deltas 39.6, 48.7, 57.8, 66.9 and 75.1 over 70 give rates
        // summing to 288.1 / 70, about 4.1157.
        check( "timeratepct(Table1.Column2, 70)",
               new double[] { (60.6f - 21) / 70 * 100 / sum, (70.7f - 22) / 70 * 100 / sum,
                              (80.8f - 23) / 70 * 100 / sum, (90.9f - 24) / 70 * 100 / sum, (100.1f - 25) / 70 * 100 / sum } );        
    }
    
    @Test
    public void testTimeFunctionsKeyed() throws Exception
    {
        // TIMESUM
        check( "timesum(Table2.Column1[\"Fred\"], 3)",
               610 );
        // Table2's keyed samples are at 15000 and 20000. A window of 5 sees both, so Fred's 610
        // gains the older 100.
        check( "timesum(lookupkey(Table2.Column1,\"Fred\"), 5)",
               610 + 100 );
        // Rupert: 1050 now and 500 earlier.
        check( "timesum(Table2.Column1[\"Rupert\"], 33)",
               1050 + 500 );
        
        // TIMEMIN
        check( "timemin(Table2.Column1[\"Bob\"], 3)",
               720 );
        // Gerry's older 400 becomes the minimum once the window reaches 15000.
        check( "timemin(lookupkey(Table2.Column1, \"Gerry\"), 5)",
               400 );
        
        // TIMEMAX
        check( "timemax(Table2.Column1[\"Matt\"], 1)",
               830 );
        
        // Matt's 830 beats his older 300 in any window.
        check( "timemax(lookupkey(Table2.Column1, \"Matt\"), 12)",
                830 );
        
        // MOVINGTIMEAVERAGE
        check( "movingtimeaverage(Table2.Column1[\"Rupert\"], 3)",
               1050 );
        
        // Bob averages 720 and 200, giving 460.
        check( "movingtimeaverage(lookupkey(Table2.Column1, \"Bob\"),5)",
               (720 + 200)/2 );
        
        // TIMERATE
        checkZero("timerate(Table2.Column1[\"Gerry\"],1)");
        
        // A window of 1 holds one sample, and the tests expect zero rows from timerate and delta
        // there. A window of 10 covers both of Bob's samples: (720 - 200) / 5 = 104.
        check( "rate(lookupkey(Table2.Column1,\"Bob\"),10)", 
               (720 - 200) / 5 );
        
        
        // TIMEDELTA
        checkZero("delta(Table2.Column1[\"Matt\"],4)");
        
        // Matt's delta over both samples is 830 - 300 = 530, written here as 930 - 400.
        check( "timedelta(lookupkey(Table2.Column1,\"Matt\"),25)", 
               930 - 400 );
        
        float sum = 2650;
        // Percentages use the whole column's deltasum of 2650: Rupert's 550 here, and Bob's 520 on
        // the next check.
        check( "deltapct(Table2.Column1[\"Rupert\"], 5)",
               550f * 100 / sum );
        
        check( "timedeltapct(lookupkey(Table2.Column1, \"Bob\"),12345)",
                520f * 100 / sum );
               
        sum /= 5;
        // With ratesum 2650 / 5 = 530, Matt's rate of 106 and Gerry's 108 give their percentages.
        check( "ratepct(lookupkey(Table2.Column1,\"Matt\"),8)",
                106f * 100 / sum );
        
        check( "timeratepct(Table2.Column1[\"Gerry\"],5)",
                108f * 100 / sum );        
    }
    
    @Test
    public void testTimestamp() throws Exception
    {
        // timestamp accepts a table, a column or a single keyed value. Table1's latest transaction
        // is at 120000, even though Column1's newest sample is at 15000.
        checkDate( "timestamp( Table1 )", 120000 );
        checkDate( "Table2.timestamp()", 20000);
        // A column reports its own sample time, 123456.
        checkDate( "Table3.Column1.timestamp()", 123456 );
        checkDate( "timestamp( NullTable.Key )", 12345);
        // A keyed value keeps its column's timestamp.
        checkDate( "Table3.Column1[\"3\"].timestamp()", 123456 );
        checkDate( "lookupKey( Table3.Column1, \"1\" ).timestamp()", 123456 );        
        checkDate( "timestamp( Table2.Column1[\"Matt\"] )", 20000 );
        // Even the real null row, Key2, reports the column's timestamp of 12345.
        checkDate( "timestamp( lookupKey(NullTable.Column1, \"Key2\") )", 12345 );
    }
    
    @Test
    public void testZeroRowed() throws Exception
    {
        // non existent column
        checkZero( "Table1.Column66" );
        // A missing column on either side of an operator gives zero rows rather than null or an
        // error.
        checkZero( "Table1.Column66 + Table32.Column363" );
        
        // non-existent column division
        checkZero( "Table1.Column66 / 69" );
        
        // above 0s, called in a functions
        checkZero( "min( Table1.Column66, Table1.Column69 )" );
        
        // A zero-row operand also stays empty through max, including when a constant is added to
        // one.
        checkZero( "max( Table1.Column66, Table1.Column69, Table1.Column696 + 43 )" );

        // also check in some common functions
        checkZero( "abs(Table1.Column69)" );
        
        checkZero( "int(Table1.Column69)" );
        
        // rate/delta forms
        checkZero( "rate(Table1.Column69)" );
        checkZero( "delta(Table1.Column69)" );
        checkZero( "pct(Table1.Column69)" );
        
        // Nested functions keep the empty result.
        checkZero( "rate(pct(Table1.Column69))" );
        
        // and now for a known empty (no rows) table
        checkZero( "rate(EmptyTable.Column1)" );
        
        // A table with no rows behaves the same as a missing column.
        checkZero( "delta(EmptyTable.Column1)" );
        checkZero( "pct(EmptyTable.Column1)" );
        checkZero( "deltapct(EmptyTable.Column1)" );
        
        // keyed look up of non existent key
        checkZero( "Table1.Column69[\"636\"]" );
        // A keyed lookup on a missing column stays empty through arithmetic with a constant.
        checkZero( "Table1.Column69[\"636\"] / 42" );
        
        checkZero( "rate(Table1.Column69[\"636\"])" );
        checkZero( "rate(Table1.Column69[\"636\"]) * 79" ); // functions with float modifiers
        
        // Nesting delta inside pct on a zero-row lookup still gives an empty column.
        checkZero( "pct(delta(Table1.Column69[\"636\"]))" ); // nested functions on a zero-row lookup
        
        // timed functions on non existent keys
        checkZero( "delta(Table1.Column69[\"636\"], 42)" );
        // The windowed forms also pass an empty lookup through.
        checkZero( "ratepct(Table1.Column69[\"636\"], 42)" );
        
        // mix zero-row arguments in a multi-argument function
        checkZero( "avg( rate(Table1.Column66[\"Bob\"]), lookupKey(Table1.Column69, \"Fred\") )" );
        
        // A constant divisor applied after a multi-argument function whose every argument is empty
        // still leaves zero rows.
        checkZero( "avg( rate(Table1.Column66[\"Bob\"]), lookupKey(Table1.Column69, \"Fred\") ) / 79" ); // same test, float argument at end
    }
}
