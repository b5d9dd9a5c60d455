/*
 * Checks RuleBooleanContentComponent: its component type, both constructors, the stored boolean
 * expression, and isContentSame. The content check runs on many random pairs drawn from a small
 * pool of strings that includes null. A fresh component built with "boo" is created before each
 * test.
 */
package test.quest.adk.configuration.component;

import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.RuleBooleanContentComponent;
import com.raldaro.adk.util.collection.RandomGaggle;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * test for RuleBooleanContentComponent
 * 
 */
public class RuleBooleanContentComponentTest extends MockBaseClass {
  private RuleBooleanContentComponent rBCC;

  /**
   * Fixture initialization (common initialization for all tests).
   */
  @Before
  public void setup() {
    // Recreated before every test, so a test cannot see changes another test made.
    rBCC = new RuleBooleanContentComponent("boo");  
  }

  /**
   * Test method for
   * {@link com.raldaro.adk.configuration.component.RuleBooleanContentComponent#getComponentType()}.
   */
  @Test
  public final void testGetComponentType() {
    assertEquals("Wrong component type", ComponentType.RULE_BOOLEAN_CONTENT, rBCC.getComponentType());
  }

  /**
   * Test method for
   * {@link com.raldaro.adk.configuration.component.RuleBooleanContentComponent#isContentSameImpl(com.raldaro.adk.configuration.component.RuleBooleanContentComponent)}.
   */
  @Test
  public final void testIsContentSameImpl() {
    // The pool includes null, so random draws also cover null-vs-null and null-vs-string
    // comparisons.
    RandomGaggle<String> booleanExpressions =
        new RandomGaggle<String>(new String[] {null, "cat", "dog", "banana"});
    RandomGaggle.RandomGaggleSimilarityChecker checker = new RandomGaggle.RandomGaggleSimilarityChecker();
    for (int index = 0; index < 40000; index++) {
      // The checker is set before each draw and read back after it. The expected result therefore
      // comes from the checker, not from comparing the two strings here.
      checker.setValuesSame(true);
      RandomGaggle.RandomPair<String> booleanExpression = booleanExpressions.getRandomPair(checker);
      RuleBooleanContentComponent rBCC1 = new RuleBooleanContentComponent(booleanExpression.getFirstValue() );
      RuleBooleanContentComponent rBCC2 = new RuleBooleanContentComponent(booleanExpression.getSecondValue() );
      boolean result = rBCC1.isContentSame(rBCC2);
      if (checker.wereValuesSame()) {
        assertTrue("call to isContentSame should return true when both have same content",result);
      } else {
        assertFalse("call to isContentSame should return false when both have different content",result);
      }
    }
  }

  /**
   * Test method for {@link com.raldaro.adk.configuration.component.RuleBooleanContentComponent#RuleBooleanContentComponent()}.
   */
  @Test
  public final void testRuleBooleanContentComponent() {
    assertNotNull("Expected RuleBooleanContentComponent to be constructed", new RuleBooleanContentComponent());
  }

  /**
   * Test method for {@link com.raldaro.adk.configuration.component.RuleBooleanContentComponent#RuleBooleanContentComponent(java.lang.String)}.
   */
  @Test
  public final void testRuleBooleanContentComponentString() {
    assertNotNull("Expected RuleBooleanContentComponent to be constructed", rBCC);
  }

  /**
   * Test method for {@link com.raldaro.adk.configuration.component.RuleBooleanContentComponent#getBooleanExpression()}.
   */
  @Test
  public final void testGetBooleanExpression() {
    // Confirms the constructor argument from setup is returned unchanged.
    assertEquals("Wrong threshold expression", "boo", rBCC.getBooleanExpression());
  }

}
