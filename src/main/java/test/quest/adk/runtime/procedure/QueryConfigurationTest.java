/*
 * Unit tests for QueryConfiguration, built from fixed constants and shared collections. Plain
 * getters must return their constructor arguments. Error actions must be found by integer code,
 * and expressions and data types by column name, with null for unknown keys. isContentSame must
 * hold for equal content and fail when any one argument changes, in both directions. The *Filled
 * collections start empty and are filled once by beforeClass, which JUnit runs before any test, so
 * the tests that read them rely on that order.
 */
package test.quest.adk.runtime.procedure;

import com.raldaro.adk.configuration.component.ActionFlowControl;
import com.raldaro.adk.configuration.component.ColumnDataType;
import com.raldaro.adk.configuration.component.ColumnExpression;
import com.raldaro.adk.configuration.component.ErrorAction;
import com.raldaro.adk.configuration.component.ProcedureDependency;
import com.raldaro.adk.configuration.component.QueryConfiguration;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.DataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * assertTrue, assertEquals, assertNull and assertFalse are called here without a static import, so
 * they resolve through MockBaseClass.
 */
public class QueryConfigurationTest extends MockBaseClass {

    /**
     * Baseline constructor values, shared by every configuration below unless a test swaps one out
     * to create a difference.
     */
    private static final String CONNECTION_NAME = "ConnectionName";
    /**
     * testIsContentSame passes false in place of this value to build a configuration that differs
     * only in the script flag.
     */
    private static final boolean IS_SCRIPT = true;
    /**
     * testIsContentSame passes 1000 in place of this value to build a configuration that differs
     * only in the refresh interval.
     */
    private static final int MIN_REFRESH_TIME = 100;
    private static final String CALLABLE_NAME = "CallableName";
    private static final String GUARD_EXPR_TEXT = "ExprText";
    private static final String COMMAND_TEXT = "CommandText";
    /**
     * One shared instance, so configurations given tc hold the same object; qc9 passes null
     * instead to differ only in this argument.
     */
    private static final TechnologyComponent tc = new TechnologyComponent();
    /**
     * These collections stay empty; testSimpleGetters and the baseline configurations in
     * testIsContentSame pass them as they are.
     */
    private static final List<ProcedureDependency> dependencyList = new ArrayList<ProcedureDependency>();
    private static final Map<Integer, ErrorAction> errorActions = new HashMap<Integer, ErrorAction>();
    private static final List<ColumnExpression> columnExpressions = new ArrayList<ColumnExpression>();
    private static final List<ColumnDataType> columnDataTypes = new ArrayList<ColumnDataType>();
    /**
     * These collections are empty until beforeClass fills them, so any test that uses them depends
     * on beforeClass having run first.
     */
    private static final List<ProcedureDependency> dependencyListFilled = new ArrayList<ProcedureDependency>();
    private static final Map<Integer, ErrorAction> exitActionsFilled = new HashMap<Integer, ErrorAction>();
    private static final Map<Integer, ErrorAction> errorActionsFilled = new HashMap<Integer, ErrorAction>();
    private static final List<ColumnExpression> columnExpressionsFilled = new ArrayList<ColumnExpression>();
    private static final List<ColumnDataType> columnDataTypesFilled = new ArrayList<ColumnDataType>();

    /**
     * Three distinct procedure paths, each wrapped with a separate number in dp1 to dp3 below.
     */
    private static final DefinitionPath procDefPath1 = new DefinitionPath("/AGENT/PACKAGE=xxx/PROCEDURE=procName1");
    private static final DefinitionPath procDefPath2 = new DefinitionPath("/AGENT/PACKAGE=xxx/PROCEDURE=procName2");
    private static final DefinitionPath procDefPath3 = new DefinitionPath("/AGENT/PACKAGE=xxx/PROCEDURE=procName3");
    private static final ProcedureDependency dp1 = new ProcedureDependency(procDefPath1, 10);
    private static final ProcedureDependency dp2 = new ProcedureDependency(procDefPath2, 20);
    private static final ProcedureDependency dp3 = new ProcedureDependency(procDefPath3, 30);
    /**
     * Codes 1, 2 and 3 are the map keys that testComplexGetters looks up; erra3 carries STOP while
     * the other two carry IGNORE.
     */
    private static final ErrorAction erra1 = new ErrorAction(1, ActionFlowControl.IGNORE);
    private static final ErrorAction erra2 = new ErrorAction(2, ActionFlowControl.IGNORE);
    private static final ErrorAction erra3 = new ErrorAction(3, ActionFlowControl.STOP);
    private static final ErrorAction exita1 = new ErrorAction(10, ActionFlowControl.IGNORE);
    private static final ErrorAction exita2 = new ErrorAction(20, ActionFlowControl.IGNORE);
    private static final ErrorAction exita3 = new ErrorAction(30, ActionFlowControl.STOP);


    @BeforeClass
    public static void beforeClass()
    {
    	dependencyListFilled.add(dp1);
    	dependencyListFilled.add(dp2);
    	dependencyListFilled.add(dp3);
        errorActionsFilled.put(erra1.getCode(), erra1);
        errorActionsFilled.put(erra2.getCode(), erra2);
        errorActionsFilled.put(erra3.getCode(), erra3);
        exitActionsFilled.put(exita1.getCode(), exita1);
        exitActionsFilled.put(exita2.getCode(), exita2);
        exitActionsFilled.put(exita3.getCode(), exita3);
        // The column names here match those in the data-type list, so the same name, for example
        // ColName2, resolves to Exp2 for its expression and to DATE for its data type.
        columnExpressionsFilled.add(new ColumnExpression("ColName1", "Exp1"));
        columnExpressionsFilled.add(new ColumnExpression("ColName2", "Exp2"));
        columnExpressionsFilled.add(new ColumnExpression("ColName3", "Exp3"));
        columnDataTypesFilled.add(new ColumnDataType("ColName1", com.raldaro.adk.data.DataType.BOOLEAN));
        columnDataTypesFilled.add(new ColumnDataType("ColName2", com.raldaro.adk.data.DataType.DATE));
        columnDataTypesFilled.add(new ColumnDataType("ColName3", com.raldaro.adk.data.DataType.DOUBLE));
    }
    
    /**
     * Builds a configuration from the constants and the empty collections, then checks that each
     * scalar getter returns its constructor argument.
     */
    @Test
    public void testSimpleGetters()
    {
        QueryConfiguration qc = new QueryConfiguration(CONNECTION_NAME, IS_SCRIPT, MIN_REFRESH_TIME, CALLABLE_NAME,
                GUARD_EXPR_TEXT, COMMAND_TEXT, tc, dependencyList, errorActions, columnExpressions, columnDataTypes, new ArrayList<>());

        // Calling equals on the constant means a null result from the getter fails the assertion
        // instead of throwing.
        assertTrue("Getter returned wrong value.", CONNECTION_NAME.equals(qc.getConnectionName()));
        assertTrue("Getter returned wrong value.", IS_SCRIPT == qc.isScript());
        // Both sides are boxed to Long so that assertEquals compares values; 100 on one side and
        // the getter's 100 on the other give equal Longs whatever integral type the getter
        // returns.
        assertEquals("Getter returned wrong value.", Long.valueOf(MIN_REFRESH_TIME), Long.valueOf(qc.getMinimumRefreshInterval()));
        assertTrue("Getter returned wrong value.", CALLABLE_NAME.equals(qc.getCallableName()));
        assertTrue("Getter returned wrong value.", GUARD_EXPR_TEXT.equals(qc.getGuardExpressionText()));
        assertTrue("Getter returned wrong value.", COMMAND_TEXT.equals(qc.getCommandText()));

    }

    /**
     * Uses the filled collections, so it passes only after beforeClass has run; it checks keyed
     * lookups, including misses.
     */
    @Test
    public void testComplexGetters()
    {
        QueryConfiguration qc = new QueryConfiguration(CONNECTION_NAME, IS_SCRIPT, MIN_REFRESH_TIME, CALLABLE_NAME,
                GUARD_EXPR_TEXT, COMMAND_TEXT, tc, dependencyListFilled, errorActionsFilled, columnExpressionsFilled, columnDataTypesFilled, new ArrayList<>());
               
        assertEquals("Failed to get proper error action.", qc.getErrorAction(1), erra1);
        assertEquals("Failed to get proper error action.", qc.getErrorAction(2), erra2);
        assertEquals("Failed to get proper error action.", qc.getErrorAction(3), erra3);
        // 10000 is not among the keys 1, 2 and 3, so the lookup must give null rather than throw.
        assertNull("should return null value.", qc.getErrorAction(10000));
        // The literal comes first, so a null expression fails the assertion cleanly.
        assertTrue("Failed to get proper result column.", "Exp1".equals(qc.getExpression("ColName1")));
        assertTrue("Failed to get proper result column.", "Exp2".equals(qc.getExpression("ColName2")));
        assertTrue("Failed to get proper result column.", "Exp3".equals(qc.getExpression("ColName3")));
        assertNull("should return null value.", qc.getExpression("junk"));
        assertEquals("Failed to get proper output column.", qc.getDataType("ColName1"), com.raldaro.adk.data.DataType.BOOLEAN);
        assertEquals("Failed to get proper output column.", qc.getDataType("ColName2"), com.raldaro.adk.data.DataType.DATE);
        assertEquals("Failed to get proper output column.", qc.getDataType("ColName3"), com.raldaro.adk.data.DataType.DOUBLE);
        assertNull("should return null value.", qc.getDataType("junk"));
    }
    
    /**
     * qc1 is the baseline, and every other configuration except qcJustLike1 changes exactly one
     * constructor argument, so each failed comparison points to one field that isContentSame
     * checks.
     */
    @Test
    public void testIsContentSame()
    {
        // Each configuration gets its own new empty dependency list, so no two configurations
        // share that list instance.
        QueryConfiguration qc1 = new QueryConfiguration(CONNECTION_NAME, IS_SCRIPT, MIN_REFRESH_TIME, CALLABLE_NAME,
                GUARD_EXPR_TEXT, COMMAND_TEXT, tc, new ArrayList<ProcedureDependency>(), errorActions, columnExpressions, columnDataTypes, new ArrayList<>());
        
        // Differs from qc1 only in connection name.
        QueryConfiguration qc2 = new QueryConfiguration("Test", IS_SCRIPT, MIN_REFRESH_TIME, CALLABLE_NAME,
                GUARD_EXPR_TEXT, COMMAND_TEXT, tc, new ArrayList<ProcedureDependency>(), errorActions, columnExpressions, columnDataTypes, new ArrayList<>());
        
        // Differs only in the script flag.
        QueryConfiguration qc3 = new QueryConfiguration(CONNECTION_NAME, false, MIN_REFRESH_TIME, CALLABLE_NAME,
                GUARD_EXPR_TEXT, COMMAND_TEXT, tc, new ArrayList<ProcedureDependency>(), errorActions, columnExpressions, columnDataTypes, new ArrayList<>());
        
        // Differs only in the refresh interval, 1000 against 100.
        QueryConfiguration qc4 = new QueryConfiguration(CONNECTION_NAME, IS_SCRIPT, 1000, CALLABLE_NAME,
                GUARD_EXPR_TEXT, COMMAND_TEXT, tc, new ArrayList<ProcedureDependency>(), errorActions, columnExpressions, columnDataTypes, new ArrayList<>());
        
        // Differs only in the callable name.
        QueryConfiguration qc5 = new QueryConfiguration(CONNECTION_NAME, IS_SCRIPT, MIN_REFRESH_TIME, "test",
                GUARD_EXPR_TEXT, COMMAND_TEXT, tc, new ArrayList<ProcedureDependency>(), errorActions, columnExpressions, columnDataTypes, new ArrayList<>());
        
        // Differs only in the guard expression text.
        QueryConfiguration qc6 = new QueryConfiguration(CONNECTION_NAME, IS_SCRIPT, MIN_REFRESH_TIME, CALLABLE_NAME,
                "test", COMMAND_TEXT, tc, new ArrayList<ProcedureDependency>(), errorActions, columnExpressions, columnDataTypes, new ArrayList<>());
        
        // Differs only in the command text.
        QueryConfiguration qc8 = new QueryConfiguration(CONNECTION_NAME, IS_SCRIPT, MIN_REFRESH_TIME, CALLABLE_NAME,
                GUARD_EXPR_TEXT, "test", tc, new ArrayList<ProcedureDependency>(), errorActions, columnExpressions, columnDataTypes, new ArrayList<>());

        // Differs only by a null technology component, so the comparison must handle null on
        // either side.
        QueryConfiguration qc9 = new QueryConfiguration(CONNECTION_NAME, IS_SCRIPT, MIN_REFRESH_TIME, CALLABLE_NAME,
                GUARD_EXPR_TEXT, COMMAND_TEXT, null, new ArrayList<ProcedureDependency>(), errorActions, columnExpressions, columnDataTypes, new ArrayList<>());
        
        // Differs only in using the three-entry error-action map in place of the empty one.
        QueryConfiguration qc12 = new QueryConfiguration(CONNECTION_NAME, IS_SCRIPT, MIN_REFRESH_TIME, CALLABLE_NAME,
                GUARD_EXPR_TEXT, COMMAND_TEXT, tc, new ArrayList<ProcedureDependency>(), errorActionsFilled, columnExpressions, columnDataTypes, new ArrayList<>());
        
        // Differs only in using the filled column-expression list.
        QueryConfiguration qc13 = new QueryConfiguration(CONNECTION_NAME, IS_SCRIPT, MIN_REFRESH_TIME, CALLABLE_NAME,
                GUARD_EXPR_TEXT, COMMAND_TEXT, tc, new ArrayList<ProcedureDependency>(), errorActions, columnExpressionsFilled, columnDataTypes, new ArrayList<>());
        
        // Differs only in using the filled column-data-type list.
        QueryConfiguration qc14 = new QueryConfiguration(CONNECTION_NAME, IS_SCRIPT, MIN_REFRESH_TIME, CALLABLE_NAME,
                GUARD_EXPR_TEXT, COMMAND_TEXT, tc, new ArrayList<ProcedureDependency>(), errorActions, columnExpressions, columnDataTypesFilled, new ArrayList<>());

        // Same arguments as qc1 but a separate object with its own empty dependency list, so
        // matching it tests content rather than identity.
        QueryConfiguration qcJustLike1 = new QueryConfiguration(CONNECTION_NAME, IS_SCRIPT, MIN_REFRESH_TIME, CALLABLE_NAME,
                GUARD_EXPR_TEXT, COMMAND_TEXT, tc, new ArrayList<ProcedureDependency>(), errorActions, columnExpressions, columnDataTypes, new ArrayList<>());
        
        // A configuration must be content-same with itself.
        assertTrue("compared queries should have same values.", qc1.isContentSame(qc1));
        
        // Checked both ways, so a comparison that depends on which side calls it would fail.
        assertTrue("compared queries should have same values.", qc1.isContentSame(qcJustLike1));
        assertTrue("compared queries should have same values.", qcJustLike1.isContentSame(qc1));
        
        // Every difference is asserted from both sides, so isContentSame must give false whichever
        // configuration is the receiver.
        assertFalse("compared queries should not have same values.", qc1.isContentSame(qc2));
        assertFalse("compared queries should not have same values.", qc2.isContentSame(qc1));
        
        assertFalse("compared queries should not have same values.", qc1.isContentSame(qc3));
        assertFalse("compared queries should not have same values.", qc3.isContentSame(qc1));
        
        assertFalse("compared queries should not have same values.", qc1.isContentSame(qc4));
        assertFalse("compared queries should not have same values.", qc4.isContentSame(qc1));
        
        assertFalse("compared queries should not have same values.", qc1.isContentSame(qc5));
        assertFalse("compared queries should not have same values.", qc5.isContentSame(qc1));
        
        assertFalse("compared queries should not have same values.", qc1.isContentSame(qc6));
        assertFalse("compared queries should not have same values.", qc6.isContentSame(qc1));
        
        assertFalse("compared queries should not have same values.", qc1.isContentSame(qc8));
        assertFalse("compared queries should not have same values.", qc8.isContentSame(qc1));
        
        // Null against tc must give false with null on either side, which also means neither call
        // may throw.
        assertFalse("compared queries should not have same values.", qc1.isContentSame(qc9));
        assertFalse("compared queries should not have same values.", qc9.isContentSame(qc1));       
        
        // Three error actions against none must give false in both directions.
        assertFalse("compared queries should not have same values.", qc1.isContentSame(qc12));
        assertFalse("compared queries should not have same values.", qc12.isContentSame(qc1));  
        
        assertFalse("compared queries should not have same values.", qc1.isContentSame(qc13));
        assertFalse("compared queries should not have same values.", qc13.isContentSame(qc1));          
        
        // A filled data-type list against an empty one must give false in both directions.
        assertFalse("compared queries should not have same values.", qc1.isContentSame(qc14));
        assertFalse("compared queries should not have same values.", qc14.isContentSame(qc1));          
    }
    
}
