/*
 * Tests RuleThresholdContentComponent: its component type, the getters against the values given to
 * the eight-argument constructor, the no-argument constructor, and isContentSame. The content test
 * draws 40000 random pairs of field values from RandomGaggle pools and relies on a shared
 * RandomGaggleSimilarityChecker to learn whether every drawn pair matched, which decides whether
 * the two built components must compare equal or unequal. The fixture rTCC is rebuilt before each
 * test, so no test sees another's changes.
 */
package test.quest.adk.configuration.component;

import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.RuleThresholdContentComponent;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.collection.RandomGaggle;
import com.raldaro.adk.util.collection.RandomGaggle.RandomGaggleSimilarityChecker;
import com.raldaro.adk.util.collection.RandomGaggle.RandomPair;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * The Class RuleThresholdContentComponentTest.
 */
public class RuleThresholdContentComponentTest extends MockBaseClass {

    /** The component. */
    private RuleThresholdContentComponent rTCC;

    /**
     * Setup.
     */
    @Before
    public void setup() {
        // Argument order, as testGetters confirms: threshold text, decimal places 2, minimum 1.1,
        // maximum 3.3, guard text, guard failure message and severity HIGH; the final argument is
        // null.
        rTCC = new RuleThresholdContentComponent("threshold", 2, 1.1, 3.3, "guard", "guard failed", Severity.HIGH, null);
    }

    @Test
    public final void testGetComponentType() {
        assertEquals("Wrong component type", ComponentType.RULE_THRESHOLD_CONTENT, rTCC.getComponentType());
    }

    @Test
    public final void testIsContentSameImpl() {
        // The two expression pools include null, so isContentSame is also exercised with a null
        // text on one or both sides.
        RandomGaggle<String> thresholdExpressions = new RandomGaggle<String>(new String[] { null, "cat", "dog", "banana" });
        RandomGaggle<String> guardExpressions = new RandomGaggle<String>(new String[] { null, "spoon", "knife", "fork" });
        RandomGaggle<Double> maximums = new RandomGaggle<Double>(new Double[] { new Double(-1.1), new Double(0), new Double(2.2) });
        RandomGaggle<Double> minimums = new RandomGaggle<Double>(new Double[] { new Double(10.7), new Double(77.7), new Double(3.008) });
        RandomGaggle<Integer> decimalPlaces = new RandomGaggle<Integer>(new Integer[] { new Integer(10), new Integer(50), new Integer(12) });
        RandomGaggle<String> guardFailureMessages = new RandomGaggle<String>(new String[] { "ok", "now", "baby" });
        RandomGaggle<Severity> guardFailureSeverities = new RandomGaggle<Severity>(new Severity[] { Severity.LOW, Severity.INFORMATION, Severity.MEDIUM });
        RandomGaggleSimilarityChecker checker = new RandomGaggleSimilarityChecker();

        // 40000 rounds make it likely that both all-matching and partly differing field
        // combinations occur many times.
        for (int index = 0; index < 40000; index++) {
            // The checker is reset at the start of each round because all seven getRandomPair
            // calls below share it, and wereValuesSame is read only after all of them.
            checker.setValuesSame(true);

            RandomPair<String> thresholdExpression = thresholdExpressions.getRandomPair(checker);
            RandomPair<String> guardExpression = guardExpressions.getRandomPair(checker);
            RandomPair<Double> maximum = maximums.getRandomPair(checker);
            RandomPair<Double> minimum = minimums.getRandomPair(checker);
            RandomPair<Integer> decimalPlace = decimalPlaces.getRandomPair(checker);
            RandomPair<String> guardFailureMessage = guardFailureMessages.getRandomPair(checker);
            RandomPair<Severity> guardFailureSeverity = guardFailureSeverities.getRandomPair(checker);

            // rcc1 takes every first value and rcc2 every second value, with minimum passed before
            // maximum as the constructor expects; the final null is the same for both, so it never
            // causes a difference.
            RuleThresholdContentComponent rcc1 = new RuleThresholdContentComponent(thresholdExpression.getFirstValue(), decimalPlace.getFirstValue().intValue(), minimum.getFirstValue().doubleValue(), maximum.getFirstValue().doubleValue(), guardExpression.getFirstValue(), guardFailureMessage.getFirstValue(), guardFailureSeverity.getFirstValue(), null);

            RuleThresholdContentComponent rcc2 = new RuleThresholdContentComponent(thresholdExpression.getSecondValue(), decimalPlace.getSecondValue().intValue(), minimum.getSecondValue().doubleValue(), maximum.getSecondValue().doubleValue(), guardExpression.getSecondValue(), guardFailureMessage.getSecondValue(), guardFailureSeverity.getSecondValue(), null);

            boolean result = rcc1.isContentSame(rcc2);
            // The expected outcome comes from the checker rather than from comparing fields here:
            // if any pair differed, for example cat against dog as threshold texts with all else
            // equal, the components must not be content-same.
            if (checker.wereValuesSame()) {
                assertTrue("call to isContentSame should return true when both have same content", result);
            } else {
                assertFalse("call to isContentSame should return false when both have different content", result);
            }
        }
    }

    /**
     * Test rule threshold content component.
     */
    @Test
    public final void testRuleThresholdContentComponent() {
        assertNotNull("Expected RuleThresholdContentComponent to be constructed", new RuleThresholdContentComponent());
    }

    /**
     * Test rule threshold content component string int double double string string
     * severity.
     */
    @Test
    public final void testRuleThresholdContentComponentStringIntDoubleDoubleStringStringSeverity() {
        assertNotNull("Expected RuleThresholdContentComponent to be constructed", rTCC);
    }

    /**
     * Test getters.
     */
    @Test
    public final void testGetters() {
        assertEquals("Wrong threshold expression", "threshold", rTCC.getThresholdExpressionText());
        assertEquals("Wrong threshold decimal places", 2, rTCC.getThresholdExpressionDecimalPlaces());
        // Doubles are compared with a 0.01 tolerance, so 1.1 and 3.3 need not match bit for bit.
        assertEquals("Wrong threshold minimum", 1.1, rTCC.getThresholdExpressionMinimum(), 0.01);
        assertEquals("Wrong threshold maximum", 3.3, rTCC.getThresholdExpressionMaximum(), 0.01);
        assertEquals("Wrong guard expression", "guard", rTCC.getGuardExpressionText());
        assertEquals("Wrong guard failure message", "guard failed", rTCC.getGuardFailureMessage());
        assertEquals("Wrong guard failure severity", Severity.HIGH, rTCC.getGuardFailureSeverity());

    }

}
