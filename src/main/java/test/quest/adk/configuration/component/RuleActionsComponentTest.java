/*
 * Checks that RuleActionsComponent keeps the rule action configurations it is given and compares
 * them with isContentSame. It also checks that a procedure call action in the list is refused.
 * Static fixtures build single command-line and email actions and then group them into lists. The
 * lists either match the reference list or break it in exactly one way: no actions, a missing
 * action, swapped order, or a changed email subject. testCompare wraps each list in a component
 * and checks the result of isContentSame in both directions where it matters.
 */
package test.quest.adk.configuration.component;

import com.raldaro.adk.configuration.component.CollectorContentComponent;
import com.raldaro.adk.configuration.component.CommandLineActionConfiguration;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.EmailActionConfiguration;
import com.raldaro.adk.configuration.component.ProcedureCallActionConfiguration;
import com.raldaro.adk.configuration.component.RuleActionConfiguration;
import com.raldaro.adk.configuration.component.RuleActionsComponent;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * Test the rule actions component.
 *
 */
public class RuleActionsComponentTest extends MockBaseClass {

  private static final String CLA_NAME = "CommandLineName";
  private static final String COMMANDLINE_TEXT = "CommandLineText";
  private static final String PA_NAME = "Name";
  private static final String PROCEDURE_NAME = "ProcedureName";
  private static final String ARG1 = "arg1";
  private static final String ARG2 = "arg2";
  private static final String ARG3 = "arg3";
  private static final String ARGVAL1 = "argval1";
  private static final String ARGVAL2 = "argval2";
  private static final String ARGVAL3 = "argval3";
  /**
   * Filled with an instance initializer on an anonymous HashMap subclass, so the three argument
   * pairs are already present when the field is used.
   */
  private static final Map<String, String> ARGUMENTS = new HashMap<String, String>() {
    {
      put(ARG1, ARGVAL1);
      put(ARG2, ARGVAL2);
      put(ARG3, ARGVAL3);
    }
  };
  private static final String EA_NAME = "Name";
  private static final String RECIPIENT = "Recipient";
  private static final String MESSAGE = "Message";
  private static final String SUBJECT = "Subject";
  /**
   * Every action shares this empty severity collection, so severities never account for a
   * difference between fixtures.
   */
  private static final Collection<Severity> emptySevs = Collections.emptyList();
  static final CommandLineActionConfiguration commandLineAction =
      new CommandLineActionConfiguration(CLA_NAME, ExecuteMode.ON_SEVERITY_MATCH, emptySevs, COMMANDLINE_TEXT, false);
  static final EmailActionConfiguration emailAction =
      new EmailActionConfiguration(EA_NAME, ExecuteMode.ON_SEVERITY_CHANGE, emptySevs, RECIPIENT, MESSAGE, SUBJECT,
                                   false);
  static final CommandLineActionConfiguration commandLineActionDiff =
      new CommandLineActionConfiguration(CLA_NAME, ExecuteMode.ON_SEVERITY_MATCH, emptySevs, "junk", false);
  /**
   * Identical to emailAction except that the subject is "junk", so any mismatch it causes comes
   * from that one field.
   */
  static final EmailActionConfiguration emailActionDiff =
      new EmailActionConfiguration(EA_NAME, ExecuteMode.ON_SEVERITY_CHANGE, emptySevs, RECIPIENT, MESSAGE, "junk",
                                   false);
  static final ProcedureCallActionConfiguration procedureActionDiff =
                                                                    new ProcedureCallActionConfiguration(PA_NAME,
                                                                                                         ExecuteMode.ON_SEVERITY_MATCH,
                                                                                                         emptySevs,
                                                                                                         PROCEDURE_NAME,
                                                                                                         "junk", true,
                                                                                                         ARGUMENTS,
                                                                                                         false);

  /**
   * Reference list: the command-line action, then the email action.
   */
  static final List<RuleActionConfiguration> actionList = new ArrayList<RuleActionConfiguration>() {
    {
      add(commandLineAction);
      add(emailAction);
    }
  };

  /**
   * Holds the same two instances in the same order as actionList, but is a separate list object.
   */
  static final List<RuleActionConfiguration> actionListSame1 = new ArrayList<RuleActionConfiguration>() {
    {
      add(commandLineAction);
      add(emailAction);
    }
  };

  /**
   * An empty list, used to compare the reference against no actions at all.
   */
  static final List<RuleActionConfiguration> actionListDiff1 = new ArrayList<RuleActionConfiguration>();
  static final List<RuleActionConfiguration> actionListDiff2 = new ArrayList<RuleActionConfiguration>() {
    {
      add(commandLineAction);
    }
  };
  /**
   * The same two actions as the reference but in reverse order. The test expects a mismatch here,
   * so the order of actions counts.
   */
  static final List<RuleActionConfiguration> actionListDiff3 = new ArrayList<RuleActionConfiguration>() {
    {
      add(emailAction);
      add(commandLineAction);
    }
  };
  /**
   * Matches the reference except that the second action has a different subject.
   */
  static final List<RuleActionConfiguration> actionListDiff4 = new ArrayList<RuleActionConfiguration>() {
    {
      add(commandLineAction);
      add(emailActionDiff);
    }
  };

  /**
   * Test the constructor and getter.
   */
  @Test
  public void testGetters() {
    assertNotNull("Constructor should work", new RuleActionsComponent());
    RuleActionsComponent actions = new RuleActionsComponent(actionList);
    // Each stored action is checked against the constructor's list by position with
    // isContentSameImpl, so content and order are both checked, not object identity.
    List<RuleActionConfiguration> testActionList = actions.getActions();
    assertNotNull("action list has been set in constructor", testActionList);
    assertTrue("action list should be same as action list in constructor", testActionList.size() == actionList.size());
    assertTrue("action list should be same as action list in constructor",
               testActionList.get(0).isContentSameImpl(actionList.get(0)));
    assertTrue("action list should be same as action list in constructor",
               testActionList.get(1).isContentSameImpl(actionList.get(1)));
    assertEquals("Component should know it's type", actions.getComponentType(), ComponentType.RULE_ACTIONS);
  }

  /**
   * Test the compare method.
   */
  @Test
  public void testCompare() {
    RuleActionsComponent actions = new RuleActionsComponent(actionList);
    RuleActionsComponent emptyActions = new RuleActionsComponent();
    RuleActionsComponent actionsSame = new RuleActionsComponent(actionListSame1);
    RuleActionsComponent actionsDiff1 = new RuleActionsComponent(actionListDiff1);
    RuleActionsComponent actionsDiff2 = new RuleActionsComponent(actionListDiff2);
    RuleActionsComponent actionsDiff3 = new RuleActionsComponent(actionListDiff3);
    RuleActionsComponent actionsDiff4 = new RuleActionsComponent(actionListDiff4);

    // Comparing a component with itself, or with a copy built from an equal list, must report the
    // same content in either direction.
    assertTrue("These action lists should be the same", actions.isContentSame(actions));
    assertTrue("These action lists should be the same", actions.isContentSame(actionsSame));
    assertTrue("These action lists should be the same", actionsSame.isContentSame(actions));
    // null, an empty component, and a component of another type (CollectorContentComponent) must
    // all compare as different.
    assertFalse("These action lists should be different", actions.isContentSame(null));
    assertFalse("These action lists should be different", actions.isContentSame(emptyActions));
    assertFalse("These action lists should be different", emptyActions.isContentSame(actions));
    assertFalse("These action lists should be different", actions.isContentSame(new CollectorContentComponent()));
    assertFalse("These action lists should be different", actions.isContentSame(actionsDiff1));
    assertFalse("These action lists should be different", actions.isContentSame(actionsDiff2));
    // Swapped order and a changed email subject must each be enough to make the content differ.
    assertFalse("These action lists should be different", actions.isContentSame(actionsDiff3));
    assertFalse("These action lists should be different", actions.isContentSame(actionsDiff4));
  }

  /**
   * Assert that the constructor throws an {@link AssertionError} if any {@link ProcedureCallActionConfiguration}
   * instances appear in the list.
   */
  @Test(expected = AssertionError.class)
  public void testProcedureCallActionNotAllowed() {
    // The list mixes a procedure call action with an allowed command-line action. The constructor
    // must raise AssertionError even though the list is not made up only of procedure calls.
    List<RuleActionConfiguration> actions = new ArrayList<RuleActionConfiguration>();
    actions.add(new ProcedureCallActionConfiguration());
    actions.add(new CommandLineActionConfiguration());

    new RuleActionsComponent(actions);
  }
}
