package test.quest.adk.configuration.component;

import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.RuleOperationalContentComponent;
import com.raldaro.adk.configuration.component.RuleOperationalContentComponent.SourceType;
import com.raldaro.adk.util.collection.RandomGaggle;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * Tests for <code>RuleOperationalContentComponent</code> objects.<p>
 */
public class RuleOperationalContentComponentTest extends MockBaseClass {

  private RuleOperationalContentComponent rOCC;
  
  /**
   * Generic setup for all tests.
   */
  @Before
  public void setup() {
    // Argument order is source type, source, hyper text, hyper link. The four distinct values let
    // each getter be told apart.
    rOCC = new RuleOperationalContentComponent(
        SourceType.CONFIGURATION, "source", "hyperText", "hyperLink");
  }
  
  /**
   * Target: <code>getComponentType</code>.<p>
   * 
   * Description: check the type.<p>
   * 
   * Expectation: type is RULE_OPERATIONAL_CONTENT.<p>
   */
  @Test
  public final void testGetComponentType() {
    assertEquals("Wrong component type",
        ComponentType.RULE_OPERATIONAL_CONTENT,
        rOCC.getComponentType());
  }

  /**
   * Target: <code>isContentSameImpl</code>.<p>
   * 
   * Description: check compares work.<p>
   * 
   * Expectation: copies same, others different.<p>
   */
  @Test
  public final void testIsContentSameImpl() {
    // Create Gaggles of sources, hyperlinks, hypertexts, source types to choose from with enough variation 
    // to cause both same and different results when comparing the pairs.
    RandomGaggle<String> sources = new RandomGaggle<String>
        (new String[] { null, "cat", "dog", "banana"});
    // Every pool includes null, so null fields are compared as well as values. hyperTexts has five
    // entries, the others four or three.
    RandomGaggle<String> hyperLinks = new RandomGaggle<String>
        (new String[] {null, "maybe", "no", "yes"});
    RandomGaggle<String> hyperTexts = new RandomGaggle<String>
        (new String[] {null, "left", "down", "up", "right"});
    RandomGaggle<SourceType> sourceTypes = new RandomGaggle<SourceType>
        (new SourceType[] {null, SourceType.CONFIGURATION, SourceType.ENUM});
        
    // Create a random similarity checker.
    RandomGaggle.RandomGaggleSimilarityChecker checker = new RandomGaggle.RandomGaggleSimilarityChecker();
    
    // Pairs are random, so many iterations are needed for each of the four fields to be seen both
    // equal and differing.
    for (int index = 0; index < 40000; index ++) {
      // Set checker to validate same
      checker.setValuesSame(true);
      // Create random pair of each value type and validate these as being same
      RandomGaggle.RandomPair<SourceType> sourceType = sourceTypes.getRandomPair(checker);
      RandomGaggle.RandomPair<String> source = sources.getRandomPair(checker);
      RandomGaggle.RandomPair<String> hyperLink = hyperLinks.getRandomPair(checker);
      RandomGaggle.RandomPair<String> hyperText = hyperTexts.getRandomPair(checker);

      // Create random pair of RuleOperationalContentComponent objects in the pair 'states'.
      RuleOperationalContentComponent rOCC1 = new RuleOperationalContentComponent(
          sourceType.getFirstValue(), source.getFirstValue(), hyperText.getFirstValue(), 
          hyperLink.getFirstValue());
      // This is built from the second values in the same argument order, so any single differing
      // field must make isContentSame false.
      RuleOperationalContentComponent rOCC2 = new RuleOperationalContentComponent(
          sourceType.getSecondValue(), source.getSecondValue(), hyperText.getSecondValue(), 
          hyperLink.getSecondValue());
      // Compare One and Two
      boolean result = rOCC1.isContentSame(rOCC2);
      // If they were the same, a pass is expected.
      if (checker.wereValuesSame()) {
        assertTrue("call to isContentSame should return true when both have same content", result);
      } else {
        // They were different
        assertFalse("call to isContentSame should return false when both have different content", result);
      }
    }
  }

  /**
   * Target: <code>RuleOperationalContentComponent</code>.<p>
   * 
   * Description: check empty constructor.<p>
   * 
   * Expectation: object created.<p>
   */
  @Test
  public final void testRuleOperationalContentComponent() {
    // Only construction is checked. No defaults of the empty constructor are asserted.
    assertNotNull("Expected RuleOperationalContentComponent to be constructed",
        new RuleOperationalContentComponent());
  }

  /**
   * Target: <code>RuleOperationalContentComponent</code>.<p>
   * 
   * Description: check normal constructor.<p>
   * 
   * Expectation: object created.<p>
   */
  @Test
  public final void testRuleOperationalContentComponentSourceTypeStringStringString() {
    assertNotNull("Expected RuleOperationalContentComponent to be constructed", rOCC);
  }

  /**
   * Target: <code>get</code>.<p>
   * 
   * Description: check standard getters.<p>
   * 
   * Expectation: fields set correctly.<p>
   */
  @Test
  public final void testGetters() {
    // These values come from the fixture built in setup().
    assertEquals("Wrong source type", 
        SourceType.CONFIGURATION, rOCC.getSourceType());
    assertEquals("Wrong source", "source", rOCC.getSource());
    assertEquals("Wrong hyper text", "hyperText", rOCC.getHyperText());
    assertEquals("Wrong hyper link","hyperLink", rOCC.getHyperLink());
  }

}
