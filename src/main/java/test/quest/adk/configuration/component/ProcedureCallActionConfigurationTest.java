/*
 * Exercises ProcedureCallActionConfiguration, a rule action that names a procedure, its package
 * and a map of argument templates, through three paths: constructor and getters, content
 * comparison, and execution. The first two use plain instances with an empty severity list. The
 * execution test uses jMock to mock a RuleEvaluationResult and its Rule, so each argument template
 * goes through injectParametersIntoText before the built Arguments are read back. The mock context
 * and assertion helpers are inherited from MockBaseClass.
 */
package test.quest.adk.configuration.component;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.ProcedureCallActionConfiguration;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleEvaluationResult;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.runtime.rule.action.RuleActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jmock.Expectations;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class ProcedureCallActionConfigurationTest extends MockBaseClass {

    private static final String NAME = "Name";
    private static final String PROCEDURE_NAME = "ProcedureName";
    private static final String PACKAGE_NAME = "PackageName";
    protected static final String ARG1 = "arg1";
    protected static final String ARG2 = "arg2";
    protected static final String ARG3 = "arg3";
    protected static final String ARGVAL1 = "argval1";
    protected static final String ARGVAL2 = "argval2";
    protected static final String ARGVAL3 = "argval3";
    /**
     * Built as an anonymous HashMap subclass with an instance initializer, holding three key/value
     * pairs.
     */
    private static final Map<String, String> ARGUMENTS = new HashMap<String, String>() {{ put(ARG1, ARGVAL1); put(ARG2, ARGVAL2); put(ARG3, ARGVAL3); }};
    /**
     * Holds the same three pairs as ARGUMENTS, inserted in a different order, so comparison must
     * go by map content and not by insertion order.
     */
    private static final Map<String, String> SAME_ARGUMENTS = new HashMap<String, String>() {{ put(ARG2, ARGVAL2); put(ARG1, ARGVAL1); put(ARG3, ARGVAL3); }};
    /**
     * Lacks the arg3 entry, so it differs from ARGUMENTS by one missing pair only.
     */
    private static final Map<String, String> DIFF_ARGUMENTS = new HashMap<String, String>() {{ put(ARG1, ARGVAL1); put(ARG2, ARGVAL2); }};

    @Test
    public void testGetters()
    {
        // The no-argument constructor is only checked for producing an instance; none of its
        // getters are asserted.
        assertNotNull("Constructor fails", new ProcedureCallActionConfiguration());
        // Constructor order is name, execute mode, severities, procedure name, package name,
        // persistent flag, argument map, then a final boolean left false here.
        ProcedureCallActionConfiguration action = new ProcedureCallActionConfiguration(NAME, ExecuteMode.ON_SEVERITY_MATCH, Collections.<Severity> emptyList(), PROCEDURE_NAME, PACKAGE_NAME, true, ARGUMENTS, false);
        assertEquals("action not identified correctly", RuleActionType.PROCEDURE_CALL,  action.getRuleActionType());
        assertTrue("value set incorrectly", NAME.equals(action.getName()));
        assertTrue("value set incorrectly", ExecuteMode.ON_SEVERITY_MATCH == action.getExecuteMode());
        assertTrue("value set incorrectly", PROCEDURE_NAME.equals(action.getProcedureName()));
        assertTrue("value set incorrectly", PACKAGE_NAME.equals(action.getPackageName()));
        // The sixth constructor argument, true, is what isPersistent reports.
        assertTrue("value set incorrectly", action.isPersistent());
        assertNotNull("value set incorrectly", action.getArgumentsMap());
        // The size check plus separate containsKey and containsValue calls confirm every key and
        // value is present, but not that each value sits under its matching key.
        assertTrue("value set incorrectly", action.getArgumentsMap().size() == 3);
        assertTrue("value set incorrectly", action.getArgumentsMap().containsKey(ARG1));
        assertTrue("value set incorrectly", action.getArgumentsMap().containsValue(ARGVAL1));
        assertTrue("value set incorrectly", action.getArgumentsMap().containsKey(ARG2));
        assertTrue("value set incorrectly", action.getArgumentsMap().containsValue(ARGVAL2));
        assertTrue("value set incorrectly", action.getArgumentsMap().containsKey(ARG3));
        assertTrue("value set incorrectly", action.getArgumentsMap().containsValue(ARGVAL3));
    }

    @Test
    public void testCompare()
    {
        Collection<Severity> emptySevs = Collections.emptyList();
        // The baseline; action1 to action6 each change exactly one constructor argument in turn:
        // name, execute mode, procedure name, package name, persistent flag and argument map.
        ProcedureCallActionConfiguration action = new ProcedureCallActionConfiguration(NAME, ExecuteMode.ON_SEVERITY_MATCH, emptySevs, PROCEDURE_NAME, PACKAGE_NAME, true, ARGUMENTS, false);
        ProcedureCallActionConfiguration actionLike1 = new ProcedureCallActionConfiguration(NAME, ExecuteMode.ON_SEVERITY_MATCH, emptySevs, PROCEDURE_NAME, PACKAGE_NAME, true, SAME_ARGUMENTS, false);
        ProcedureCallActionConfiguration action1 = new ProcedureCallActionConfiguration("test", ExecuteMode.ON_SEVERITY_MATCH, emptySevs, PROCEDURE_NAME, PACKAGE_NAME, true, ARGUMENTS, false);
        ProcedureCallActionConfiguration action2 = new ProcedureCallActionConfiguration(NAME, ExecuteMode.ON_SEVERITY_CHANGE, emptySevs, PROCEDURE_NAME, PACKAGE_NAME, true, ARGUMENTS, false);
        ProcedureCallActionConfiguration action3 = new ProcedureCallActionConfiguration(NAME, ExecuteMode.ON_SEVERITY_MATCH, emptySevs, "test", PACKAGE_NAME, true, ARGUMENTS, false);
        ProcedureCallActionConfiguration action4 = new ProcedureCallActionConfiguration(NAME, ExecuteMode.ON_SEVERITY_MATCH, emptySevs, PROCEDURE_NAME, "test", true, ARGUMENTS, false);
        ProcedureCallActionConfiguration action5 = new ProcedureCallActionConfiguration(NAME, ExecuteMode.ON_SEVERITY_MATCH, emptySevs, PROCEDURE_NAME, PACKAGE_NAME, false, ARGUMENTS, false);
        ProcedureCallActionConfiguration action6 = new ProcedureCallActionConfiguration(NAME, ExecuteMode.ON_SEVERITY_MATCH, emptySevs, PROCEDURE_NAME, PACKAGE_NAME, true, DIFF_ARGUMENTS, false);

        assertTrue("Compare should say these are the same", action.isContentSameImpl(action));
        // actionLike1 differs only in map insertion order and is compared in both directions to
        // check that the result is symmetric.
        assertTrue("Compare should say these are the same", action.isContentSameImpl(actionLike1));
        assertTrue("Compare should say these are the same", actionLike1.isContentSameImpl(action));
        assertFalse("Compare should say these are different", action.isContentSameImpl(action1));
        assertFalse("Compare should say these are different", action.isContentSameImpl(action2));
        assertFalse("Compare should say these are different", action.isContentSameImpl(action3));
        assertFalse("Compare should say these are different", action.isContentSameImpl(action4));
        assertFalse("Compare should say these are different", action.isContentSameImpl(action5));
        assertFalse("Compare should say these are different", action.isContentSameImpl(action6));

    }

    @Test
    public void testCreateArguments() throws ADKException
    {
        // A single HIGH severity is paired with ON_SEVERITY_MATCH; the assertions below only
        // inspect the built arguments.
        Collection<Severity> severities = new ArrayList<>();
        severities.add(Severity.HIGH);
        Map<String, String> arguments = new HashMap<>();
        // Four templates: an empty string, a literal, and lower-case and upper-case placeholders.
        // Each key is distinct, so each template must reach injection on its own.
        arguments.put("arg1", "");
        arguments.put("arg2", "test1");
        arguments.put("arg3", "{{value}}");
        arguments.put("arg4", "{{VALUE}}");
        ProcedureCallActionConfiguration action = new ProcedureCallActionConfiguration("name", ExecuteMode.ON_SEVERITY_MATCH, severities, "procName", "packageName", false,
                                                                                       arguments, true);
        final RuleEvaluationResult result = context.mock(RuleEvaluationResult.class);
        final Rule rule = context.mock(Rule.class);

        context.checking(new Expectations() {{
            allowing(result).getRule();
                will(returnValue(rule));
            // executeProcedure is allowed with any values, so this test does not pin what the
            // action passes to the rule; the call only has to be accepted.
            allowing(rule).executeProcedure(with(any(DefinitionPath.class)), with(any(Arguments.class)), with(any(Long.class)), with(any(Boolean.class)), with(any(RateReExecution.class)), with(any(Boolean.class)));

            // Each template is expected exactly once with both flags FALSE, and an unexpected or
            // repeated call fails the mock context. Every returned text differs from its input, so
            // the assertions below prove the stored arguments came from injection. For example,
            // "{{value}}" must end up stored as "argval3".
            oneOf(result).injectParametersIntoText("", Boolean.FALSE, Boolean.FALSE); will(returnValue("argval1"));
            oneOf(result).injectParametersIntoText("test1", Boolean.FALSE, Boolean.FALSE); will(returnValue("argval2"));
            oneOf(result).injectParametersIntoText("{{value}}", Boolean.FALSE, Boolean.FALSE); will(returnValue("argval3"));
            oneOf(result).injectParametersIntoText("{{VALUE}}", Boolean.FALSE, Boolean.FALSE); will(returnValue("argval4"));

            // The timestamp is expected once during execute and returns the current time.
            oneOf(result).getTimestamp(); will(returnValue(System.currentTimeMillis()));
        }});

        // Only the result is given; the other four parameters are null, and no expectation depends
        // on them.
        action.execute(result, null, null, null, null);

        // Read after execute so that it holds the injected values rather than the raw templates.
        Arguments args = action.getArguments();
        assertNotNull(args);
        assertFalse(args.isEmpty());
        assertEquals(args.getArgument("arg1"), "argval1");
        assertEquals(args.getArgument("arg2"), "argval2");
        assertEquals(args.getArgument("arg3"), "argval3");
        assertEquals(args.getArgument("arg4"), "argval4");

    }

}
