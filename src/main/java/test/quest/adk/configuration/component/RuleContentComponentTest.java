package test.quest.adk.configuration.component;

import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.runtime.rule.RuleType;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.util.collection.RandomGaggle;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * Tests for <code>RuleContentComponent</code> objects.<p>
 */

public class RuleContentComponentTest extends MockBaseClass {

  /**
   * Checks the field values of <code>RuleContentComponent</code> objects.
   */
  public void checkRuleContentComponent(
      RuleContentComponent rCC,
      RuleType pRuleType,
      String pContextHelpKeyword,
      ExecuteMode pDefaultExecuteMode,
      boolean pInternal,
      DefinitionPath pTriggerProcedure,
      boolean pIsKeyed,
      String pKeyDescription,
      boolean pIsAlwaysSavedToPlayback) {
    // Checks the component type plus eight constructor values. The fifth constructor boolean and
    // the six expression arguments after the key description are not read back here.
    assertEquals("Wrong component type;",
        ComponentType.RULE_CONTENT, rCC.getComponentType());
    assertEquals("Wrong rule type;",
        pRuleType, rCC.getRuleType());
    assertEquals("Wrong help keyword;",
        pContextHelpKeyword, rCC.getContextHelpKeyword());
    assertEquals("Wrong default execute mode;",
        pDefaultExecuteMode, rCC.getDefaultExecuteMode());
    assertEquals("Wrong read only flag;",
        pInternal, rCC.isInternal());
    assertEquals("Wrong trigger procedure;",
        pTriggerProcedure, rCC.getTriggerProcedurePath());
    assertEquals("Wrong key flag;",
        pIsKeyed, rCC.isKeyed());
    assertEquals("Wrong key description;",
        pKeyDescription, rCC.getKeyDescription());
    // The last parameter is compared with isEventRule(). The construction test passes the final
    // constructor argument here.
    assertEquals("Wrong eventAlarm flag;",
        pIsAlwaysSavedToPlayback, rCC.isEventRule());
  }

  /**
   * Target: <code>RuleContentComponent()</code> and the full
   *         <code>RuleContentComponent</code> constructor.<p>
   * 
   * Description: check all can be constructed in correct state.<p>
   * 
   * Expectation: all set correctly.<p>
   */
  @Test
  public final void testConstruction() {
    // Test empty constructor.
    RuleContentComponent rCC = new RuleContentComponent();
    // The empty constructor's defaults are THRESHOLD and ON_SEVERITY_CHANGE, with no help keyword,
    // trigger procedure or key description, and every flag false.
    checkRuleContentComponent(rCC, RuleType.THRESHOLD, null,
        ExecuteMode.ON_SEVERITY_CHANGE, false, null, false, null, false);
    // Test constructors with content.
    RuleContentComponent rCC2 = new RuleContentComponent(RuleType.BOOLEAN,
        "help", ExecuteMode.ON_SEVERITY_MATCH,
        true, false, new DefinitionPath("/AGENT/PACKAGE=w/PROCEDURE=p"),
        true, null, null, null, null, null, null, null, false);
    // The fifth constructor argument (false) has no matching check. The expected DefinitionPath is
    // a new instance, so the path is compared by equals rather than identity.
    checkRuleContentComponent(rCC2,
        RuleType.BOOLEAN, "help", ExecuteMode.ON_SEVERITY_MATCH,
        true, new DefinitionPath("/AGENT/PACKAGE=w/PROCEDURE=p"), true, null, false);
    // This is the same as rCC2 apart from the key description and the final flag, so it shows both
    // are taken from the arguments.
    RuleContentComponent rCC3 = new RuleContentComponent(RuleType.BOOLEAN,
        "help", ExecuteMode.ON_SEVERITY_MATCH,
        true, false, new DefinitionPath("/AGENT/PACKAGE=w/PROCEDURE=p"),
        true, "testKeyDescription", null, null, null, null, null, null, true);
    checkRuleContentComponent(rCC3,
        RuleType.BOOLEAN, "help", ExecuteMode.ON_SEVERITY_MATCH,
        true, new DefinitionPath("/AGENT/PACKAGE=w/PROCEDURE=p"), 
        true, "testKeyDescription", true);
  }

  /**
   * Target: <code>getComponentType()</code>.<p>
   * 
   * Description: check the type.<p>
   * 
   * Expectation: type is RULE_CONTENT.<p>
   */
  @Test
  public final void testGetComponentType() {
    assertEquals("RuleContentComponent type should be RULE_CONTENT",
        ComponentType.RULE_CONTENT, new RuleContentComponent().getComponentType());
  }

  /**
   * Target: <code>isContentSame</code>.<p>
   * 
   * Description: Run random comparisons of two <code>RuleContentComponent</code> objects with different
   *              field values specifically to test the isContentSame function. Test that the 
   * isContentSame call returns true or false correctly.<p>
   * 
   * Expectation: correct return of isContentSame.<p>
   */
  @Test
  public final void testIsContentSame() {
    // Create Gaggles of RuleTypes, HelpKeywords and Execute modes to choose from with enough variation 
    // to cause both same and different results when comparing the pairs.
    RandomGaggle<RuleType> ruleTypes = new RandomGaggle<RuleType>(new RuleType[] {RuleType.THRESHOLD, RuleType.BOOLEAN,
        RuleType.OPERATIONAL});
    // Null is in each nullable pool so that null-against-null and null-against-value pairs are
    // compared too.
    RandomGaggle<String> helpKeywords = new RandomGaggle<String>(new String[] { null, "cat", "dog", "banana" });
    RandomGaggle<ExecuteMode> modes = new RandomGaggle<ExecuteMode>(new ExecuteMode[] { null,
        ExecuteMode.ON_SEVERITY_CHANGE, ExecuteMode.ON_SEVERITY_MATCH });
    RandomGaggle<Boolean> internalValues = new RandomGaggle<Boolean>(new Boolean[] {true, false });
    RandomGaggle<DefinitionPath> triggerProcedures = new RandomGaggle<DefinitionPath>(
        new DefinitionPath[] { null, new DefinitionPath("/AGENT"), new DefinitionPath("/AGENT/PACKAGE=bla") });
    RandomGaggle<String> additionalTextExpressions = new RandomGaggle<String>(
        new String[] {null, "less", "is", "more"});
    RandomGaggle<String> drilldownLocationExpressions = new RandomGaggle<String>(
        new String[] {null, "Home", "SQLActivity", "Databases"});
    RandomGaggle<Boolean> alwaysCreatingNewAlarms = new RandomGaggle<Boolean>(
        new Boolean[] {true, false});
        
    // Create a random similarity checker.
    RandomGaggle.RandomGaggleSimilarityChecker checker = new RandomGaggle.RandomGaggleSimilarityChecker();
    
    // Pairs are random, so many iterations are needed for every field to be seen both equal and
    // differing.
    for (int index = 0; index < 40000; index ++) {
      // Set checker to validate same
      checker.setValuesSame(true);
      // Create random pair of each value type and validate these as being same
      RandomGaggle.RandomPair<RuleType> ruleType = ruleTypes.getRandomPair(checker);
      RandomGaggle.RandomPair<String> helpKeyword = helpKeywords.getRandomPair(checker);
      RandomGaggle.RandomPair<ExecuteMode> executeMode = modes.getRandomPair(checker);
      RandomGaggle.RandomPair<Boolean> internal = internalValues.getRandomPair(checker);
      // This shares the true/false pool with internal but draws its own pair.
      RandomGaggle.RandomPair<Boolean> alwaysEnabled = internalValues.getRandomPair(checker);
      RandomGaggle.RandomPair<DefinitionPath> triggerProcedure = triggerProcedures.getRandomPair(checker);
      RandomGaggle.RandomPair<String> additionalTextExpression = additionalTextExpressions.getRandomPair(checker);
      RandomGaggle.RandomPair<String> drilldownLocationExpression = drilldownLocationExpressions.getRandomPair(checker);
      // Every pair must be drawn through the same checker. A field drawn without it could differ
      // without wereValuesSame() reflecting it.
      RandomGaggle.RandomPair<Boolean> alwaysCreatingNewAlarm = alwaysCreatingNewAlarms.getRandomPair(checker);

      // Create random pair of RuleContentComponent objects in the pair 'states'.
      RuleContentComponent rcc1 = new RuleContentComponent(ruleType.getFirstValue(), helpKeyword.getFirstValue(), 
          executeMode.getFirstValue(), internal.getFirstValue(), alwaysEnabled.getFirstValue(), 
          triggerProcedure.getFirstValue(), false, null, additionalTextExpression.getFirstValue(), 
          drilldownLocationExpression.getFirstValue(), null, null, null, null, alwaysCreatingNewAlarm.getFirstValue());
      // Both objects fix keyed to false and the key description and four later arguments to null,
      // so only the randomised fields can make them differ.
      RuleContentComponent rcc2 = new RuleContentComponent(ruleType.getSecondValue(), helpKeyword.getSecondValue(), 
          executeMode.getSecondValue(), internal.getSecondValue(), alwaysEnabled.getSecondValue(), 
          triggerProcedure.getSecondValue(), false, null, additionalTextExpression.getSecondValue(), 
          drilldownLocationExpression.getSecondValue(), null, null, null, null, alwaysCreatingNewAlarm.getSecondValue());
      // Compare One and Two
      boolean result = rcc1.isContentSame(rcc2);
      // If they were the same, a pass is expected.
      if (checker.wereValuesSame()) {
        // wereValuesSame() covers every pair drawn since the reset at the top of this iteration,
        // so a single differing field must make isContentSame false.
        assertTrue("call to isContentSame should return true when both have same content", result);
      } else {
        // They were different
        assertFalse("call to isContentSame should return false when both have different content", result);
      }
    }
  }

  /**
   * Target: <code>getContextHelpKeyword()</code>.<p>
   * 
   * Description: check the keyword is as expected.<p>
   * 
   * Expectation: correct return for each case, including null.<p>
   */
  @Test
  public final void testGetContextHelpKeyword() {
    // Only the help keyword varies here. The other arguments mirror the empty constructor's
    // defaults.
    assertEquals("Call to getContextHelpKeyword() should return 'dog'", "dog",
        new RuleContentComponent(RuleType.THRESHOLD, "dog",
            ExecuteMode.ON_SEVERITY_CHANGE, false, false, null, false, null, null, null, null, null, null, 
            null, false).getContextHelpKeyword());
    assertNull("Call to getContextHelpKeyword() should return null",
        new RuleContentComponent(). getContextHelpKeyword());
 }

  /**
   * Target: <code>getDefaultExecuteMode()</code>.<p>
   * 
   * Description: check that we get back the statitic defined execute mode.<p>
   * 
   * Expectation: correct execute mode returned.<p>
   */
  @SuppressWarnings("deprecation")
  @Test
  public void testGetDefaultExecuteMode() {
    assertEquals("call to getDefaultExecuteMode should return ON_SEVERITY_CHANGE", 
        ExecuteMode.ON_SEVERITY_CHANGE, 
        new RuleContentComponent(RuleType.THRESHOLD, "cat", ExecuteMode.ON_SEVERITY_CHANGE, 
            false, false, null, false, null, null, null, null, null, null, null, false).getDefaultExecuteMode());
    // ON_SEVERITY_MATCH differs from the default ON_SEVERITY_CHANGE, so this shows the getter
    // returns the argument rather than a fixed value.
    assertEquals("call to getDefaultExecuteMode should return ON_SEVERITY_MATCH", 
        ExecuteMode.ON_SEVERITY_MATCH, 
        new RuleContentComponent(RuleType.THRESHOLD, "cat", ExecuteMode.ON_SEVERITY_MATCH, 
            false, false, null, false, null, null, null, null, null, null, null, false)
            .getDefaultExecuteMode());
   }

}
