/*
 * Checks ProcedureCallActionsComponent, which is built from a list of RuleActionConfiguration
 * entries. The tests cover its component type, content comparison with another component,
 * emptiness, and the lowest severity across its actions. Every action is a
 * ProcedureCallActionConfiguration with a null argument map, so only names, modes, severities,
 * procedure and package take part.
 */
package test.quest.adk.configuration.component;

import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ProcedureCallActionConfiguration;
import com.raldaro.adk.configuration.component.ProcedureCallActionsComponent;
import com.raldaro.adk.configuration.component.RuleActionConfiguration;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class ProcedureCallActionsComponentTest extends MockBaseClass {

	@Test
	public final void testGetComponentType()
    {
		// A component built with no actions still reports the procedure-call actions type.
		assertEquals("Wrong component type", ComponentType.RULE_PROCEDURE_CALL_ACTIONS, new ProcedureCallActionsComponent().getComponentType());
	}

	@Test
    public final void testIsContentSameImpl()
    {
        // actionList1 and actionList2 hold equal actions built as separate objects, so
        // isContentSame must compare by content rather than identity.
        List<RuleActionConfiguration> actionList1 = new ArrayList<RuleActionConfiguration>();
        actionList1.add(new ProcedureCallActionConfiguration("one", ExecuteMode.ON_SEVERITY_CHANGE, Collections.<Severity> emptyList(), "dog", "pack", true, null, false));
        actionList1.add(new ProcedureCallActionConfiguration("two", ExecuteMode.ON_SEVERITY_CHANGE, Collections.<Severity> emptyList(), "dog", "pack", true, null, false));
        
        ProcedureCallActionsComponent pCAC1 = new ProcedureCallActionsComponent(actionList1);
        
        List<RuleActionConfiguration> actionList2 = new ArrayList<RuleActionConfiguration>();
        actionList2.add(new ProcedureCallActionConfiguration("one", ExecuteMode.ON_SEVERITY_CHANGE, Collections.<Severity> emptyList(), "dog", "pack", true, null, false));
        actionList2.add(new ProcedureCallActionConfiguration("two", ExecuteMode.ON_SEVERITY_CHANGE, Collections.<Severity> emptyList(), "dog", "pack", true, null, false));
        
        ProcedureCallActionsComponent pCAC2 = new ProcedureCallActionsComponent(actionList2);
        
        List<RuleActionConfiguration> actionList3 = new ArrayList<RuleActionConfiguration>();
        // The first action differs in name, mode, procedure and package while the second matches,
        // so one differing entry is enough to make the components unequal.
        actionList3.add(new ProcedureCallActionConfiguration("three", ExecuteMode.ON_SEVERITY_MATCH, Collections.<Severity> emptyList(), "cat", "alone", true, null, false));
        actionList3.add(new ProcedureCallActionConfiguration("two", ExecuteMode.ON_SEVERITY_CHANGE, Collections.<Severity> emptyList(), "dog", "pack", true, null, false));
        
        ProcedureCallActionsComponent pCAC3 = new ProcedureCallActionsComponent(actionList3);
        
        // Each component is first compared with itself, which must hold for any content.
        assertTrue("Expected content to be the same", pCAC1.isContentSame(pCAC1));
        assertTrue("Expected content to be the same", pCAC2.isContentSame(pCAC2));
        assertTrue("Expected content to be the same", pCAC3.isContentSame(pCAC3));
        assertTrue("Expected content to be the same", pCAC1.isContentSame(pCAC2));
        assertFalse("Expected content to be the different", pCAC1.isContentSame(pCAC3));
        assertFalse("Expected content to be the different", pCAC2.isContentSame(pCAC3));
    }

    @Test
    public final void testIsEmpty()
    {
        // A component from the no-argument constructor is empty, while one holding two actions is
        // not.
        assertTrue("isEmpty failed", new ProcedureCallActionsComponent().isEmpty());
        List<RuleActionConfiguration> actionList1 = new ArrayList<RuleActionConfiguration>();
        actionList1.add(new ProcedureCallActionConfiguration("one", ExecuteMode.ON_SEVERITY_CHANGE, Collections.<Severity> emptyList(), "dog", "pack", true, null, false));
        actionList1.add(new ProcedureCallActionConfiguration("two", ExecuteMode.ON_SEVERITY_CHANGE, Collections.<Severity> emptyList(), "dog", "pack", true, null, false));

        ProcedureCallActionsComponent pCAC1 = new ProcedureCallActionsComponent(actionList1);
        assertFalse("isEmpty failed", pCAC1.isEmpty());
    }

    @Test
    public final void testGetLowestSeverity()
    {
        ProcedureCallActionsComponent pCAC = new ProcedureCallActionsComponent();
        // An empty component yields null rather than a default severity.
        assertNull("Expect a null severity", pCAC.getLowestSeverity());

        List<RuleActionConfiguration> actionList = new ArrayList<RuleActionConfiguration>();
        // With one MEDIUM action the lowest severity is MEDIUM; the component is rebuilt from the
        // growing list after each addition.
        actionList.add(new ProcedureCallActionConfiguration("one", ExecuteMode.ON_SEVERITY_CHANGE, CollectionUtils.createList(new Severity[]{Severity.MEDIUM}), "dog", "pack", true, null, false));
        pCAC = new ProcedureCallActionsComponent(actionList);
        assertEquals("getLowestSeverity failed:", Severity.MEDIUM, pCAC.getLowestSeverity());

        // Adding a NORMAL action lowers the result to NORMAL, so NORMAL ranks below MEDIUM.
        actionList.add(new ProcedureCallActionConfiguration("two", ExecuteMode.ON_SEVERITY_CHANGE, CollectionUtils.createList(new Severity[]{Severity.NORMAL}), "dog", "pack", true, null, false));
        pCAC = new ProcedureCallActionsComponent(actionList);
        assertEquals("getLowestSeverity failed:", Severity.NORMAL, pCAC.getLowestSeverity());

        // Adding a HIGH action leaves NORMAL, which shows the result is the minimum across all
        // actions and not the severity of the action added last.
        actionList.add(new ProcedureCallActionConfiguration("thrww", ExecuteMode.ON_SEVERITY_CHANGE, CollectionUtils.createList(new Severity[]{Severity.HIGH}), "dog", "pack", true, null, false));
        pCAC = new ProcedureCallActionsComponent(actionList);
        assertEquals("getLowestSeverity failed:", Severity.NORMAL, pCAC.getLowestSeverity());
    }
}
