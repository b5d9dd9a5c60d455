/*
 * Checks that hasRateOrDelta finds a rate or delta function call in a column expression. The call
 * is found when the word is followed by an opening parenthesis, with optional spaces between them,
 * in any letter case. The word must stand at the start, after spaces, or after a non-letter such
 * as a closing parenthesis.
 */
package test.quest.adk.configuration.component;

import com.raldaro.adk.configuration.component.ColumnExpression;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class ColumnExpressionTest extends MockBaseClass
{
    @Test
    public void testHasRatesOrDeltas()
    {
        assertTrue(new ColumnExpression("test1", "rate(").hasRateOrDelta());
        // Spaces between the word and the parenthesis are allowed, and so are spaces or other text
        // before the word.
        assertTrue(new ColumnExpression("test2", "rate  (").hasRateOrDelta());
        assertTrue(new ColumnExpression("test3", "  rate(").hasRateOrDelta());
        assertTrue(new ColumnExpression("test4", "test rate(").hasRateOrDelta());
        assertTrue(new ColumnExpression("test4", ")rate(").hasRateOrDelta());
        // Matching ignores case: RATE and Rate count the same as rate.
        assertTrue(new ColumnExpression("test4", ")RATE(").hasRateOrDelta());
        assertTrue(new ColumnExpression("test4", ")Rate(").hasRateOrDelta());
        // now for delta
        assertTrue(new ColumnExpression("test1", "delta(").hasRateOrDelta());
        assertTrue(new ColumnExpression("test2", "delta  (").hasRateOrDelta());
        assertTrue(new ColumnExpression("test3", "  delta(").hasRateOrDelta());
        assertTrue(new ColumnExpression("test4", "test delta(").hasRateOrDelta());
        assertTrue(new ColumnExpression("test4", ")delta(").hasRateOrDelta());
        assertTrue(new ColumnExpression("test4", ")Delta(").hasRateOrDelta());
        assertTrue(new ColumnExpression("test4", ")DELTA(").hasRateOrDelta());
        // checking negatives
        assertFalse(new ColumnExpression("test", "").hasRateOrDelta());
        assertFalse(new ColumnExpression("test", null).hasRateOrDelta());
        // Any other text between the word and "(" prevents a match, and so does a ")" there.
        assertFalse(new ColumnExpression("test", "rate X (").hasRateOrDelta());
        assertFalse(new ColumnExpression("test", "rate)(").hasRateOrDelta());
        // A letter directly before the word makes it part of a longer name, so no match is found.
        assertFalse(new ColumnExpression("test", "Xrate(").hasRateOrDelta());
    }
}
