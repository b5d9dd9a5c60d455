/*
 * Checks how a monitored-entity criterion, built from a comparison mode and a list of names,
 * decides matches, and how it compares its content with other criteria. Each matching test queues
 * four entity names as replies from a mock rule owner and then calls isMatched four times. Every
 * call is therefore expected to read the name once, taking the replies in the order they are
 * declared. The assertions show that matching ignores letter case and that NOT_IN gives the
 * inverse of IN.
 */
package test.quest.adk.configuration.alarmaction;

import com.raldaro.adk.configuration.alarmaction.ActionInterface;
import com.raldaro.adk.configuration.alarmaction.MonitoredEntityCriterion;
import com.raldaro.adk.configuration.alarmaction.SetComparison;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;

import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class MonitoredEntityCriterionTest extends MockBaseClass {
    
    @Test
    public void testIsMatched() {
        final RuleOwner ruleOwner = mock(RuleOwner.class);
        ActionInterface ai = mock(ActionInterface .class);
        Rule rule = mock(Rule.class);
        
        MonitoredEntityCriterion mec = new MonitoredEntityCriterion(SetComparison.IN, "melTest1", "mel2", "mel3");
        checking (new EnhancedExpectations() {{
            oneOf(ruleOwner).getMonitoredEntityName(); ret ("meltest1");
            oneOf(ruleOwner).getMonitoredEntityName(); ret ("Mel2");
            oneOf(ruleOwner).getMonitoredEntityName(); ret ("mel100");
            oneOf(ruleOwner).getMonitoredEntityName(); ret ("mel4");
        }});
        
        // The alarm argument is null, so the result rests on the rule owner's entity name alone.
        // "meltest1" and "Mel2" match despite their case, while "mel100" and "mel4" are not in the
        // list.
        assertTrue("isMatch failed", mec.isMatched(ai, ruleOwner, rule, null));
        assertTrue("isMatch failed", mec.isMatched(ai, ruleOwner, rule, null));
        assertFalse("isMatch failed", mec.isMatched(ai, ruleOwner, rule, null));
        assertFalse("isMatch failed", mec.isMatched(ai, ruleOwner, rule, null));
    }
    
    @Test
    public void testIsMatched2() {
        final RuleOwner ruleOwner = mock(RuleOwner.class);
        ActionInterface ai = mock(ActionInterface .class);
        Rule rule = mock(Rule.class);
        
        MonitoredEntityCriterion mec = new MonitoredEntityCriterion(SetComparison.NOT_IN, "melTest1", "mel2", "mel3");
        checking (new EnhancedExpectations() {{
            oneOf(ruleOwner).getMonitoredEntityName(); ret ("meltest1");
            oneOf(ruleOwner).getMonitoredEntityName(); ret ("Mel2");
            oneOf(ruleOwner).getMonitoredEntityName(); ret ("mel100");
            oneOf(ruleOwner).getMonitoredEntityName(); ret ("mel4");
        }});
        
        // The names and replies are the same as above but the mode is NOT_IN, so each of the four
        // results is flipped.
        assertFalse("isMatch failed", mec.isMatched(ai, ruleOwner, rule, null));
        assertFalse("isMatch failed", mec.isMatched(ai, ruleOwner, rule, null));
        assertTrue("isMatch failed", mec.isMatched(ai, ruleOwner, rule, null));
        assertTrue("isMatch failed", mec.isMatched(ai, ruleOwner, rule, null));
    }

    @Test
    public void testCompare(){
         MonitoredEntityCriterion oc = new MonitoredEntityCriterion(SetComparison.IN, "melTest1", "mel2", "mel3");
         MonitoredEntityCriterion oc2 = new MonitoredEntityCriterion();
         MonitoredEntityCriterion oc3 = new MonitoredEntityCriterion(SetComparison.IN, "melTest1", "mel2", "mel3");
         MonitoredEntityCriterion oc4 = new MonitoredEntityCriterion(SetComparison.IN, "melTest2", "mel2", "mel3");
         
         // The same instance, and a criterion with the identical mode and names, compare as the
         // same. A default-constructed criterion, and one that differs only in its first name, do
         // not.
         assertTrue("isContentSame failed", oc.isContentSameImpl(oc));
         assertFalse("isContentSame failed", oc.isContentSameImpl(oc2));
         assertTrue("isContentSame failed", oc.isContentSameImpl(oc3));
         assertFalse("isContentSame failed", oc.isContentSameImpl(oc4));
     }
    
}
