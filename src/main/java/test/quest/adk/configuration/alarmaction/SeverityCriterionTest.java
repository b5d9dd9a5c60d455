/*
 * Checks that a severity criterion matches an alarm only when the alarm's effective severity is
 * one of the severities it was built with, and how two criteria compare by content. Each matching
 * test queues six severities, DISABLED through HIGH, as successive replies of getEffectiveSeverity
 * and then calls isMatched six times. Each call therefore reads the severity once, and the
 * assertions line up with those replies in order. The rule owner is passed as null, so each
 * decision rests on the alarm.
 */
package test.quest.adk.configuration.alarmaction;

import com.raldaro.adk.configuration.alarmaction.ActionInterface;
import com.raldaro.adk.configuration.alarmaction.SeverityCriterion;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.Severity;

import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class SeverityCriterionTest extends MockBaseClass {
    
    @Test
    public void testIsMatch1() {
        final Alarm alarm = mock(Alarm.class);
        ActionInterface ai = mock(ActionInterface.class);
        Rule rule = mock(Rule.class);
        
        // With a single MEDIUM entry, only the fifth reply matches and HIGH is rejected. This
        // shows the criterion tests membership, not a minimum level.
        SeverityCriterion sc = new SeverityCriterion(Severity.MEDIUM);
        checking (new EnhancedExpectations() {{
            // Replies are used one per isMatched call, in this order. Adding or removing a call
            // below would shift every later assertion onto a different severity.
            oneOf(alarm).getEffectiveSeverity(); ret(Severity.DISABLED);
            oneOf(alarm).getEffectiveSeverity(); ret(Severity.NORMAL);
            oneOf(alarm).getEffectiveSeverity(); ret(Severity.INFORMATION);
            oneOf(alarm).getEffectiveSeverity(); ret(Severity.LOW);
            oneOf(alarm).getEffectiveSeverity(); ret(Severity.MEDIUM);
            oneOf(alarm).getEffectiveSeverity(); ret(Severity.HIGH);
        }});
        
        assertFalse("isMatch failed", sc.isMatched(ai, null, rule, alarm));
        assertFalse("isMatch failed", sc.isMatched(ai, null, rule, alarm));
        assertFalse("isMatch failed", sc.isMatched(ai, null, rule, alarm));
        assertFalse("isMatch failed", sc.isMatched(ai, null, rule, alarm));
        assertTrue("isMatch failed", sc.isMatched(ai, null, rule, alarm));
        assertFalse("isMatch failed", sc.isMatched(ai, null, rule, alarm));
    }
    
    @Test
    public void testIsMatch2() {
        final Alarm alarm = mock(Alarm.class);
        ActionInterface ai = mock(ActionInterface.class);
        Rule rule = mock(Rule.class);
        
        // With three severities listed, the third, fourth and fifth replies (INFORMATION, LOW,
        // MEDIUM) match, while DISABLED, NORMAL and HIGH do not.
        SeverityCriterion sc = new SeverityCriterion(Severity.INFORMATION, Severity.LOW, Severity.MEDIUM);
        checking (new EnhancedExpectations() {{
            oneOf(alarm).getEffectiveSeverity(); ret(Severity.DISABLED);
            oneOf(alarm).getEffectiveSeverity(); ret(Severity.NORMAL);
            oneOf(alarm).getEffectiveSeverity(); ret(Severity.INFORMATION);
            oneOf(alarm).getEffectiveSeverity(); ret(Severity.LOW);
            oneOf(alarm).getEffectiveSeverity(); ret(Severity.MEDIUM);
            oneOf(alarm).getEffectiveSeverity(); ret(Severity.HIGH);
        }});
        
        assertFalse("isMatch failed", sc.isMatched(ai, null, rule, alarm));
        assertFalse("isMatch failed", sc.isMatched(ai, null, rule, alarm));
        assertTrue("isMatch failed", sc.isMatched(ai, null, rule, alarm));
        assertTrue("isMatch failed", sc.isMatched(ai, null, rule, alarm));
        assertTrue("isMatch failed", sc.isMatched(ai, null, rule, alarm));
        assertFalse("isMatch failed", sc.isMatched(ai, null, rule, alarm));
    }
    
    @Test
    public void testIsMatch3() {
        final Alarm alarm = mock(Alarm.class);
        ActionInterface ai = mock(ActionInterface.class);
        Rule rule = mock(Rule.class);
        
        // With MEDIUM and HIGH listed, only the last two replies match. Everything below MEDIUM
        // fails, even though it is the lower end of the list.
        SeverityCriterion sc = new SeverityCriterion(Severity.MEDIUM, Severity.HIGH);
        checking (new EnhancedExpectations() {{
            oneOf(alarm).getEffectiveSeverity(); ret(Severity.DISABLED);
            oneOf(alarm).getEffectiveSeverity(); ret(Severity.NORMAL);
            oneOf(alarm).getEffectiveSeverity(); ret(Severity.INFORMATION);
            oneOf(alarm).getEffectiveSeverity(); ret(Severity.LOW);
            oneOf(alarm).getEffectiveSeverity(); ret(Severity.MEDIUM);
            oneOf(alarm).getEffectiveSeverity(); ret(Severity.HIGH);
        }});
        
        assertFalse("isMatch failed", sc.isMatched(ai, null, rule, alarm));
        assertFalse("isMatch failed", sc.isMatched(ai, null, rule, alarm));
        assertFalse("isMatch failed", sc.isMatched(ai, null, rule, alarm));
        assertFalse("isMatch failed", sc.isMatched(ai, null, rule, alarm));
        assertTrue("isMatch failed", sc.isMatched(ai, null, rule, alarm));
        assertTrue("isMatch failed", sc.isMatched(ai, null, rule, alarm));
    }
    
    @Test
    public void testCompare() {
        SeverityCriterion sc1 = new SeverityCriterion(Severity.MEDIUM);
        SeverityCriterion sc2 = new SeverityCriterion();
        SeverityCriterion sc3 = new SeverityCriterion(Severity.MEDIUM);
        SeverityCriterion sc4 = new SeverityCriterion(Severity.HIGH);
        
        // An empty criterion differs from one holding MEDIUM, and so does one holding HIGH. A
        // second criterion holding only MEDIUM compares as the same.
        assertTrue("isContentSame failed", sc1.isContentSameImpl(sc1));
        assertFalse("isContentSame failed", sc1.isContentSameImpl(sc2));
        assertTrue("isContentSame failed", sc1.isContentSameImpl(sc3));
        assertFalse("isContentSame failed", sc1.isContentSameImpl(sc4));
    }
    
}
