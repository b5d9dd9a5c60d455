/*
 * Tests that StartupAction keeps its class and action names and renders toString as the simple
 * class name with those two names in brackets. Also tests that equals and hashCode depend on all
 * three constructor strings.
 */
package test.quest.adk;

import com.raldaro.adk.StartupAction;

import org.junit.Test;

/**
 * Basic tests of a StartupAction.
 */
public class StartupActionTest extends MockBaseClass
{
  @Test
  public void testStartup()
  {
    // The getters show the second string is the class name and the third the action name; the
    // first string is only exercised by the equality test below.
    StartupAction action = new StartupAction("actionType", "className", "actionName");
    assertTrue("should be the same", action.getActionName().equals("actionName"));
    assertTrue("should be the same", action.getClassName().equals("className"));
    // toString leaves out the first constructor string.
    assertTrue("should be the same", action.toString().equals(
        StartupAction.class.getSimpleName() + "[className, actionName]"));
  }

  /**
   * Test of equals and hashCode
   */
  @Test
  public void testEqualsAndHashcode()
  {
    // these have the same values
    StartupAction action1 = new StartupAction("actionType", "className", "actionName");
    // Built from identical strings, so it must be equal to action1 and share its hash code.
    StartupAction action1same = new StartupAction("actionType", "className", "actionName");

    // these each differ from action1 in one value
    StartupAction action2 = new StartupAction("actionTypeX", "className", "actionName");
    StartupAction action3 = new StartupAction("actionType", "classNameX", "actionName");
    StartupAction action4 = new StartupAction("actionType", "className", "actionNameX");

    // equals must return false for null and for other types rather than throw.
    assertFalse("should not be equal", action1.equals(null));
    assertFalse("should not be equal", action1.equals(Integer.valueOf(1)));
    assertTrue("should be equal", action1.equals(action1));
    assertTrue("should be equal", action1.equals(action1same));
    assertTrue("should be equal", action1same.equals(action1));
    // Changing any single string breaks equality, checked in both directions.
    assertFalse("should not be equal", action1.equals(action2));
    assertFalse("should not be equal", action1.equals(action3));
    assertFalse("should not be equal", action1.equals(action4));
    assertFalse("should not be equal", action2.equals(action1));
    assertFalse("should not be equal", action3.equals(action1));
    assertFalse("should not be equal", action4.equals(action1));
    assertTrue("should be equal", action1.hashCode() == action1same.hashCode());
    assertTrue("should be equal", action1same.hashCode() == action1.hashCode());

    // Stricter than the general equals and hashCode rule: these specific differing instances are
    // also expected to hash differently.
    assertFalse("should not be equal", action1.hashCode() == action2.hashCode());
    assertFalse("should not be equal", action1.hashCode() == action3.hashCode());
    assertFalse("should not be equal", action1.hashCode() == action4.hashCode());

    assertFalse("should not be equal", action2.hashCode() == action1.hashCode());
    assertFalse("should not be equal", action3.hashCode() == action1.hashCode());
    assertFalse("should not be equal", action4.hashCode() == action1.hashCode());

  }

}
