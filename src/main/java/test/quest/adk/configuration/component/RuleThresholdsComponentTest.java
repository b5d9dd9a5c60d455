/*
 * Unit tests for RuleThresholdsComponent that build components from shared static threshold
 * collections and check what each public operation is expected to return. A fresh set of
 * components is built before every test from unkeyed lists and from a keyed map. The tests cover
 * emptiness, component type, content comparison, lookup of a threshold by key and value, and
 * reading a component from hand-built XML through SimpleXMLUtils. The two isRemovable tests run
 * against a mocked owner that supplies a higher-level component and a rule content component.
 * There, each expectation block is registered just before the isRemovable call that should consume
 * it, so the order of steps matters.
 */
package test.quest.adk.configuration.component;

import static com.raldaro.adk.util.collection.CollectionUtils.createList;

import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.component.RuleThresholdsComponent;
import com.raldaro.adk.configuration.component.Threshold;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleType;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.xml.EnhancedElement;
import com.raldaro.adk.util.xml.SimpleXMLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jmock.Expectations;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Mock support such as context, mock and checking comes from MockBaseClass. Every test reads the
 * static fixtures below and the per-test components built in before().
 */
public class RuleThresholdsComponentTest extends MockBaseClass
{
    /**
     * The constructor is given a severity, a minimum, a maximum, a message and a final flag. The
     * messages match the ranges, so THRESHOLD1 to THRESHOLD3 tile 0 to 100, 100 to 1000 and 1000
     * upward with no gaps, meeting at 100.0 and 1000.0.
     */
    private static final Threshold THRESHOLD1 = new Threshold(Severity.HIGH,   0.0,              100.0,   "High in 0 to 100",       true);
    private static final Threshold THRESHOLD2 = new Threshold(Severity.MEDIUM, 100.0,            1000.0, "Medium in 100 to 1000",  true);
    /**
     * Integer.MAX_VALUE is widened to a double maximum, so this range is open-ended in practice.
     */
    private static final Threshold THRESHOLD3 = new Threshold(Severity.LOW,    1000.0,  Integer.MAX_VALUE, "Low in 1000 to Infinity", true);
    /**
     * Same values as THRESHOLD2 except for the final flag, which is false. The lookup and content
     * tests use it to show that this flag alone changes the result.
     */
    private static final Threshold THRESHOLD4 = new Threshold(Severity.MEDIUM, 100.0,            1000.0, "Medium in 100 to 1000", false);
    /**
     * Built with exactly the same arguments as THRESHOLD2, yet it is a separate instance. The
     * assertSame-style checks can therefore tell the two apart.
     */
    private static final Threshold THRESHOLD5 = new Threshold(Severity.MEDIUM, 100.0,            1000.0, "Medium in 100 to 1000", true);
    /**
     * Used only in THRESHOLDS5. Its range 4 to 44 overlaps THRESHOLD1.
     */
    private static final Threshold DEFAULT    = new Threshold(Severity.MEDIUM, 4.0,              44.0, "Medium in 4 to 44", false);

    /**
     * An empty collection. comp1, built from it, is expected to match the no-argument comp0 in
     * content.
     */
    private static final Collection<Threshold> THRESHOLDS1 = new ArrayList<>();

    /**
     * Double-brace initialisation creates an anonymous ArrayList subclass whose instance
     * initializer adds the elements in order.
     */
    private static final Collection<Threshold> THRESHOLDS2 = new ArrayList<Threshold>() {
        {
            add(THRESHOLD1);
            add(THRESHOLD2);
            add(THRESHOLD3);
        }
    };

    /**
     * Holds the same three thresholds in the same order as THRESHOLDS2, but as a separate list.
     * comp2.isContentSame(comp3) is therefore expected to compare contents rather than identity.
     */
    private static final Collection<Threshold> THRESHOLDS3 = new ArrayList<Threshold>() {
        {
            add(THRESHOLD1);
            add(THRESHOLD2);
            add(THRESHOLD3);
        }
    };

    /**
     * Four entries. THRESHOLD4 replaces THRESHOLD2 in the second slot, and THRESHOLD5 is appended.
     * Both the element count and the flag differ from THRESHOLDS2, so comp4 must not match comp2.
     */
    private static final Collection<Threshold> THRESHOLDS4 = new ArrayList<Threshold>() {
        {
            add(THRESHOLD1);
            add(THRESHOLD4);
            add(THRESHOLD3);
            add(THRESHOLD5);
        }
    };

    /**
     * Reorders THRESHOLD1 and THRESHOLD2 and appends THRESHOLD5 and DEFAULT, giving five entries
     * that must not match comp2.
     */
    private static final Collection<Threshold> THRESHOLDS5 = new ArrayList<Threshold>() {
        {
            add(THRESHOLD2);
            add(THRESHOLD1);
            add(THRESHOLD3);
            add(THRESHOLD5);
            add(DEFAULT);
        }
    };

    /**
     * Keyed thresholds. key3 holds three thresholds: THRESHOLD3 starts at 1000, while THRESHOLD4
     * and THRESHOLD5 both start at 100 and differ only in the final flag. That pair checks which
     * one a lookup returns.
     */
    private static final Map<String, List<Threshold>> THRESHOLDS_MAP = new HashMap<String, List<Threshold>>() {
        {
            put("key1", new ArrayList<Threshold>() {{ add(THRESHOLD1); }});
            put("key2", new ArrayList<Threshold>() {{ add(THRESHOLD2); }});
            put("key3", new ArrayList<Threshold>() {{ add(THRESHOLD3); add(THRESHOLD4); add(THRESHOLD5); }});
        }
    };

    /**
     * Recreated before every test, so one test cannot see components changed by another. The
     * static collections they are built from are shared across tests.
     */
    private RuleThresholdsComponent comp0;
    private RuleThresholdsComponent comp1;
    private RuleThresholdsComponent comp2;
    private RuleThresholdsComponent comp3;
    private RuleThresholdsComponent comp4;
    private RuleThresholdsComponent comp5;
    private RuleThresholdsComponent compKeyed;


    @Before public void before() 
    {
        comp0 = new RuleThresholdsComponent();
        comp1 = new RuleThresholdsComponent(THRESHOLDS1);
        comp2 = new RuleThresholdsComponent(THRESHOLDS2);
        comp3 = new RuleThresholdsComponent(THRESHOLDS3);
        comp4 = new RuleThresholdsComponent(THRESHOLDS4);
        comp5 = new RuleThresholdsComponent(THRESHOLDS5);
        compKeyed = new RuleThresholdsComponent(THRESHOLDS_MAP);
    }

    /**
     * The unkeyed and keyed collections are expected to be independent. compKeyed, built only from
     * the map, reports an empty getThresholds() but a non-empty getKeyedThresholds().
     */
    @Test public void testGetThresholds()
    {
        assertTrue("Thresholds list should be empty:", comp0.getThresholds().isEmpty());
        assertTrue("Thresholds list should be empty:", comp1.getThresholds().isEmpty());
        assertFalse("Thresholds list should not be empty:", comp2.getThresholds().isEmpty());
        assertFalse("Thresholds list should not be empty:", comp3.getThresholds().isEmpty());
        assertFalse("Thresholds list should not be empty:", comp4.getThresholds().isEmpty());
        assertFalse("Thresholds list should not be empty:", comp5.getThresholds().isEmpty());

        assertTrue("Thresholds list should be empty:", compKeyed.getThresholds().isEmpty());
        assertFalse("Keyed Thresholds list should not be empty:", compKeyed.getKeyedThresholds().isEmpty());
    }

    /**
     * Every construction path is expected to report RULE_THRESHOLDS, whether or not thresholds
     * were passed in.
     */
    @Test public void testGetComponentType()
    {
        assertEquals("Invalid component type:", ComponentType.RULE_THRESHOLDS, comp0.getComponentType());
        assertEquals("Invalid component type:", ComponentType.RULE_THRESHOLDS, comp1.getComponentType());
        assertEquals("Invalid component type:", ComponentType.RULE_THRESHOLDS, comp2.getComponentType());
    }

    /**
     * Expected results: two empty components match; identical element sequences match; a different
     * length, a different flag or a different order fails. For example, comp5 holds five entries
     * against comp2's three.
     */
    @Test public void testIsContentSame()
    {
        assertTrue("Content should be the same:", comp0.isContentSame(comp1));
        assertFalse("Content should not be the same:", comp0.isContentSame(comp2));
        assertFalse("Content should not be the same:", comp1.isContentSame(comp2));
        assertTrue("Content should be the same:", comp2.isContentSame(comp3));
        assertFalse("Content should not be the same:", comp2.isContentSame(comp4));
        assertFalse("Content should not be the same:", comp2.isContentSame(comp5));
    }

    /**
     * Exercises the lookup with a mocked Rule. The order of the thresholds in each list and the
     * final flag both decide which instance comes back.
     */
    @Test public void testFindMatchingThreshold()
    {
        final Rule rule = context.mock(Rule.class);

        // allowing() lets the lookup call getThresholdExpressionMaximum any number of times,
        // including never, and it answers 100000.0 each time.
        context.checking(new Expectations()
        {{
            allowing(rule).getThresholdExpressionMaximum(); will(returnValue(new Double(100000.0)));
        }});

        // With no thresholds at all, the lookup must return null for a null key or any other key.
        assertNull("Threshold should be null:", comp0.findMatchingThreshold(rule, null, 0.0));
        assertNull("Threshold should be null:", comp1.findMatchingThreshold(rule, "xx", 0.0));

        // -1.0 lies below every minimum in THRESHOLDS2, so no range contains it and the result
        // must be null.
        assertNull("Threshold should be null:", comp2.findMatchingThreshold(rule, "blob", -1.0));
        // Each lookup uses a threshold's own minimum, so the minimum counts as inside its range.
        // At 100.0 the test expects THRESHOLD2 even though THRESHOLD1 also ends at 100.0, so the
        // shared boundary must resolve to the higher range.
        assertEquals("Threshold should be found:", THRESHOLD1, comp2.findMatchingThreshold(rule, "blob", THRESHOLD1.getMinimum()));
        assertEquals("Threshold should be found:", THRESHOLD2, comp2.findMatchingThreshold(rule, "blob", THRESHOLD2.getMinimum()));
        assertEquals("Threshold should be found:", THRESHOLD3, comp2.findMatchingThreshold(rule, "blob", THRESHOLD3.getMinimum()));
        // assertNotSame only checks that the result is a different instance from THRESHOLD4. It
        // would also pass if the result were null.
        assertNotSame("Threshold should not be found:", THRESHOLD4, comp2.findMatchingThreshold(rule, "blob", THRESHOLD3.getMinimum()));

        // An unknown key with a value below every range must return null in the keyed component.
        assertNull("Threshold should be null:", compKeyed.findMatchingThreshold(rule, "blob", -1.0));
        assertEquals("Threshold should be found:", THRESHOLD1, compKeyed.findMatchingThreshold(rule, "key1", THRESHOLD1.getMinimum()));
        // No entry is named keyWrong, so THRESHOLD1 must not come back. A null result also
        // satisfies this assertNotSame.
        assertNotSame("Threshold should not be found:", THRESHOLD1, compKeyed.findMatchingThreshold(rule, "keyWrong", THRESHOLD1.getMinimum()));
        // The key restricts the search to its own list. key1 holds only THRESHOLD1, so THRESHOLD2
        // can never be returned from it.
        assertNotSame("Threshold should not be found:", THRESHOLD2, compKeyed.findMatchingThreshold(rule, "key1", THRESHOLD1.getMinimum()));
        assertEquals("Threshold should be found:", THRESHOLD2, compKeyed.findMatchingThreshold(rule, "key2", THRESHOLD2.getMinimum()));
        assertNotSame("Threshold should not be found:", THRESHOLD2, compKeyed.findMatchingThreshold(rule, "keyWrong", THRESHOLD2.getMinimum()));
        assertEquals("Threshold should be found:", THRESHOLD3, compKeyed.findMatchingThreshold(rule, "key3", THRESHOLD3.getMinimum()));
        // In key3, THRESHOLD4 and THRESHOLD5 share the range 100 to 1000. At 100.0 the instance
        // built with a false final flag must not be returned.
        assertNotSame("Threshold should not be found:", THRESHOLD4, compKeyed.findMatchingThreshold(rule, "key3", THRESHOLD4.getMinimum()));
        // The same value 100.0 under key3 must return THRESHOLD5, the entry of the pair built with
        // a true final flag.
        assertEquals("Threshold should be found:", THRESHOLD5, compKeyed.findMatchingThreshold(rule, "key3", THRESHOLD5.getMinimum()));
        // THRESHOLD1 is not in key3's list, so a key3 lookup at 1000.0 cannot return it.
        assertNotSame("Threshold should not be found:", THRESHOLD1, compKeyed.findMatchingThreshold(rule, "key3", THRESHOLD3.getMinimum()));
    }
    
    /**
     * Builds by hand the XML form the component is expected to deserialize from. The root carries
     * a class attribute naming the component type. The thresholds child is an empty ArrayList, and
     * the keyedThresholds child is a HashMap with one entry holding one threshold.
     */
    @Test
    public void testCommit() throws Exception {
        Rule rule = mock(Rule.class);

        EnhancedElement ruleThresholdsComponentElement = new EnhancedElement("RuleThresholdsComponent");
        ruleThresholdsComponentElement.setAttribute("class", "com.raldaro.adk.configuration.component.RuleThresholdsComponent");
        ruleThresholdsComponentElement.createChildElement("thresholds").setAttribute("class", "java.util.ArrayList");
        EnhancedElement keyedThresholdsElement = ruleThresholdsComponentElement.createChildElement("keyedThresholds");
        keyedThresholdsElement.setAttribute("class", "java.util.HashMap");
        EnhancedElement entryElement = keyedThresholdsElement.createChildElement("entry");
        // The entry key is kept exactly as written. The lookup below passes the same text with its
        // first letter upper-cased.
        entryElement.setAttribute("key", "d\u00ef\u00bf\u00bd");
        EnhancedElement thresholdListElement = entryElement.createChildElement("thresholdList");
        // The only threshold in the map: MEDIUM from 0.0 to 1.0 with the flag true. The value 0.5
        // used below falls inside it.
        EnhancedElement thresholdElement = thresholdListElement.createChildElement("threshold");
        thresholdElement.setAttribute("severity", "MEDIUM");
        thresholdElement.setAttribute("minimum", "0.0");
        thresholdElement.setAttribute("maximum", "1.0");
        thresholdElement.setAttribute("enabled", "true");
        thresholdElement.setAttribute("message", "message from d\u00ef\u00bf\u00bd");

        // fromXML turns the element tree into a RuleThresholdsComponent, so the assertions below
        // test deserialisation as well as lookup.
        RuleThresholdsComponent rtc = SimpleXMLUtils.fromXML(ruleThresholdsComponentElement, RuleThresholdsComponent.class);
        assertNotNull("expected RuleThresholdsComponent to be deserialized", rtc);

        // The key differs from the stored key only in the case of its first letter. According to
        // the assertion message, the deserialised map is expected to ignore case, so 0.5 finds the
        // single threshold.
        Threshold matchingThreshold = rtc.findMatchingThreshold(rule, "D\u00ef\u00bf\u00bd", 0.5);
        assertNotNull("expected map to be case insensitive now", matchingThreshold);
        assertEquals("Wrong threshold found", "message from d\u00ef\u00bf\u00bd", matchingThreshold.getMessage());
    }
    
    /**
     * isEmpty is expected to be true only when both the unkeyed list and the keyed map are empty.
     * One default-constructed Threshold in either of them, or in both, makes it false.
     */
    @Test
    public void testISEmpty() {
        RuleThresholdsComponent rtc = new RuleThresholdsComponent();
        assertTrue("isEmpty failed", rtc.isEmpty());
        
        rtc = new RuleThresholdsComponent(createList(new Threshold()));
        assertFalse("isEmpty failed", rtc.isEmpty());
        
        Map<String, List<Threshold>> keyedThresholds = new HashMap<String, List<Threshold>>();
        keyedThresholds.put("one", createList(new Threshold()));
        
        rtc = new RuleThresholdsComponent(keyedThresholds);
        assertFalse("isEmpty failed", rtc.isEmpty());
        
        rtc = new RuleThresholdsComponent(createList(new Threshold()), keyedThresholds);
        assertFalse("isEmpty failed", rtc.isEmpty());
    }
    
    /**
     * Each block below gives the owner a higher-level component and a BOOLEAN rule content
     * component. It then asks whether a lower component adds nothing over that higher one. The
     * owner expects one findComponentHigherInHierarchy and one getComponent call per block, so
     * each block must be registered right before its isRemovable call.
     */
    @Test
    public void testIsRemovable() {
        final PersistentDefinition owner = mock(PersistentDefinition.class);
        // The second argument names the mock, and that name identifies it in failure messages.
        final RuleContentComponent rccBoolean = mock(RuleContentComponent.class, "Boolean RuleContentComponent");
        
        checking(new EnhancedExpectations() {{
            // allowing() lets getRuleType answer BOOLEAN for every block in this test, however
            // often it is called.
            allowing(rccBoolean).getRuleType(); ret(RuleType.BOOLEAN);
        }});
        
        final RuleThresholdsComponent higherRTC = new RuleThresholdsComponent();
        higherRTC.setOwner(owner);
        
        checking(new EnhancedExpectations() {{
            one(owner).findComponentHigherInHierarchy(ComponentType.RULE_THRESHOLDS); ret(higherRTC);
            one(owner).getComponent(ComponentType.RULE_CONTENT); ret(rccBoolean);
        }});
        
        RuleThresholdsComponent rtc = new RuleThresholdsComponent(createList(new Threshold()));
        rtc.setOwner(owner);
        // The higher component is empty while this one holds a threshold, so this one carries data
        // of its own and must not be removable.
        assertFalse("isRemovable failed", rtc.isRemovable());
        
        Map<String, List<Threshold>> otherKeyedThresholds = new HashMap<String, List<Threshold>>();
        otherKeyedThresholds.put("one", createList(new Threshold(Severity.HIGH, 1, 3, "mess", true)));
        final RuleThresholdsComponent higherRTC1 = new RuleThresholdsComponent(otherKeyedThresholds);
        higherRTC1.setOwner(owner);
        
        checking(new EnhancedExpectations() {{
            one(owner).findComponentHigherInHierarchy(ComponentType.RULE_THRESHOLDS); ret(higherRTC1);
            one(owner).getComponent(ComponentType.RULE_CONTENT); ret(rccBoolean);
        }});
        
        Map<String, List<Threshold>> keyedThresholds = new HashMap<String, List<Threshold>>();
        keyedThresholds.put("two", createList(new Threshold(Severity.HIGH, 1, 3, "mess", true)));
        RuleThresholdsComponent rtc1 = new RuleThresholdsComponent(keyedThresholds);
        rtc1.setOwner(owner);
        // The thresholds are identical but the keys differ (two against one), so the lower
        // component adds a key the higher one lacks. It is not removable.
        assertFalse("isRemovable failed", rtc1.isRemovable());
        
        otherKeyedThresholds = new HashMap<String, List<Threshold>>();
        otherKeyedThresholds.put("one", createList(new Threshold(Severity.HIGH, 1, 3, "mess", true)));
        final RuleThresholdsComponent higherRTC2 = new RuleThresholdsComponent(otherKeyedThresholds);
        higherRTC2.setOwner(owner);
        
        checking(new EnhancedExpectations() {{
            one(owner).findComponentHigherInHierarchy(ComponentType.RULE_THRESHOLDS); ret(higherRTC2);
            one(owner).getComponent(ComponentType.RULE_CONTENT); ret(rccBoolean);
        }});
        
        Map<String, List<Threshold>> keyedThresholds1 = new HashMap<String, List<Threshold>>();
        keyedThresholds1.put("one", createList(new Threshold(Severity.HIGH, 1, 7, "mess", true)));
        RuleThresholdsComponent rtc2 = new RuleThresholdsComponent(keyedThresholds1);
        rtc2.setOwner(owner);
        // Same key, severity, message and flag, but the maximum is 7 here and 3 above. With a
        // BOOLEAN rule type the component is still expected to be removable, so range limits are
        // not compared in this case.
        assertTrue("isRemovable failed", rtc2.isRemovable());
        
        List<Threshold> otherThresholds = createList(new Threshold(Severity.LOW, 0, 6, "dog", false));
        
        otherKeyedThresholds = new HashMap<String, List<Threshold>>();
        otherKeyedThresholds.put("one", createList(new Threshold(Severity.HIGH, 1, 3, "mess", true)));
        // The higher component now has an unkeyed list as well. It is built with the two-argument
        // constructor, which takes a list and a map.
        final RuleThresholdsComponent higherRTC3 = new RuleThresholdsComponent(otherThresholds, otherKeyedThresholds);
        higherRTC3.setOwner(owner);
        
        checking(new EnhancedExpectations() {{
            one(owner).findComponentHigherInHierarchy(ComponentType.RULE_THRESHOLDS); ret(higherRTC3);
            one(owner).getComponent(ComponentType.RULE_CONTENT); ret(rccBoolean);
        }});
        
        List<Threshold> thresholds = createList(new Threshold(Severity.LOW, 0, 9, "dog", false));
        Map<String, List<Threshold>> keyedThresholds2 = new HashMap<String, List<Threshold>>();
        keyedThresholds2.put("one", createList(new Threshold(Severity.HIGH, 1, 7, "mess", true)));
        RuleThresholdsComponent rtc3 = new RuleThresholdsComponent(thresholds, keyedThresholds2);
        rtc3.setOwner(owner);
        // Both the unkeyed and the keyed thresholds differ from the higher ones only in their
        // maxima: 9 against 6 and 7 against 3. Under BOOLEAN this is still expected to be
        // removable.
        assertTrue("isRemovable failed", rtc3.isRemovable());
        
        List<Threshold> otherThresholds1 = createList(new Threshold(Severity.LOW, 0, 6, "dog", false), new Threshold(Severity.MEDIUM, 0, 6, "cat", false));
        
        otherKeyedThresholds = new HashMap<String, List<Threshold>>();
        otherKeyedThresholds.put("one", createList(new Threshold(Severity.HIGH, 1, 3, "mess", true)));        
        // The higher list now holds two thresholds, LOW and MEDIUM, while the lower list keeps
        // one.
        final RuleThresholdsComponent higherRTC4 = new RuleThresholdsComponent(otherThresholds1, otherKeyedThresholds);
        higherRTC4.setOwner(owner);
        
        checking(new EnhancedExpectations() {{
            one(owner).findComponentHigherInHierarchy(ComponentType.RULE_THRESHOLDS); ret(higherRTC4);
            one(owner).getComponent(ComponentType.RULE_CONTENT); ret(rccBoolean);
        }});
        
        List<Threshold> thresholds1 = createList(new Threshold(Severity.LOW, 0, 9, "dog", false));
        Map<String, List<Threshold>> keyedThresholds3 = new HashMap<String, List<Threshold>>();
        keyedThresholds3.put("one", createList(new Threshold(Severity.HIGH, 1, 7, "mess", true)));
        RuleThresholdsComponent rtc4 = new RuleThresholdsComponent(thresholds1, keyedThresholds3);
        rtc4.setOwner(owner);
        // The unkeyed lists differ in length (one against two), so the component is not removable
        // even under BOOLEAN.
        assertFalse("isRemovable failed", rtc4.isRemovable());
        
        List<Threshold> otherThresholds2 = createList(new Threshold(Severity.LOW, 0, 6, "dog", false), new Threshold(Severity.MEDIUM, 0, 6, "cat", false));
        
        otherKeyedThresholds = new HashMap<String, List<Threshold>>();
        otherKeyedThresholds.put("one", createList(new Threshold(Severity.HIGH, 1, 3, "mess", true)));        
        // Same setup as the block above, rebuilt with fresh objects and a fresh pair of owner
        // expectations for the next call.
        final RuleThresholdsComponent higherRTC5 = new RuleThresholdsComponent(otherThresholds2, otherKeyedThresholds);
        higherRTC5.setOwner(owner);
        
        checking(new EnhancedExpectations() {{
            one(owner).findComponentHigherInHierarchy(ComponentType.RULE_THRESHOLDS); ret(higherRTC5);
            one(owner).getComponent(ComponentType.RULE_CONTENT); ret(rccBoolean);
        }});
        
        List<Threshold> thresholds2 = createList(new Threshold(Severity.LOW, 0, 9, "dog", false));
        Map<String, List<Threshold>> keyedThresholds4 = new HashMap<String, List<Threshold>>();
        keyedThresholds4.put("one", createList(new Threshold(Severity.HIGH, 1, 7, "mess", true)));
        RuleThresholdsComponent rtc5 = new RuleThresholdsComponent(thresholds2, keyedThresholds4);
        rtc5.setOwner(owner);
        // With the same inputs the result must again be false, which shows that repeated checks
        // against an owner give the same answer.
        assertFalse("isRemovable failed", rtc5.isRemovable());
    }
    
    /**
     * Repeats the scenarios of testIsRemovable with a THRESHOLD rule type and adds one case where
     * both sides are identical. Cases that were removable under BOOLEAN because only the maxima
     * differed are now expected to be not removable.
     */
    @Test
    public void testIsRemovable2() {
        final PersistentDefinition owner = mock(PersistentDefinition.class);
        final RuleContentComponent rccThreshold = mock(RuleContentComponent.class, "Threshold RuleContentComponent");

        checking(new EnhancedExpectations() {{
            // Every block in this test sees the rule type THRESHOLD.
            allowing(rccThreshold).getRuleType(); ret(RuleType.THRESHOLD);
        }});

        final RuleThresholdsComponent higherRTC = new RuleThresholdsComponent();
        higherRTC.setOwner(owner);

        checking(new EnhancedExpectations() {{
            one(owner).findComponentHigherInHierarchy(ComponentType.RULE_THRESHOLDS); ret(higherRTC);
            one(owner).getComponent(ComponentType.RULE_CONTENT); ret(rccThreshold);
        }});

        RuleThresholdsComponent rtc = new RuleThresholdsComponent(createList(new Threshold()));
        rtc.setOwner(owner);
        assertFalse("isRemovable failed", rtc.isRemovable());

        Map<String, List<Threshold>> otherKeyedThresholds = new HashMap<String, List<Threshold>>();
        otherKeyedThresholds.put("one", createList(new Threshold(Severity.HIGH, 1, 3, "mess", true)));

        final RuleThresholdsComponent higherRTC1 = new RuleThresholdsComponent(otherKeyedThresholds);
        higherRTC1.setOwner(owner);

        checking(new EnhancedExpectations() {{
            one(owner).findComponentHigherInHierarchy(ComponentType.RULE_THRESHOLDS); ret(higherRTC1);
            one(owner).getComponent(ComponentType.RULE_CONTENT); ret(rccThreshold);
        }});

        Map<String, List<Threshold>> keyedThresholds = new HashMap<String, List<Threshold>>();
        keyedThresholds.put("two", createList(new Threshold(Severity.HIGH, 1, 3, "mess", true)));
        RuleThresholdsComponent rtc1 = new RuleThresholdsComponent(keyedThresholds);
        rtc1.setOwner(owner);
        assertFalse("isRemovable failed", rtc1.isRemovable());

        otherKeyedThresholds = new HashMap<String, List<Threshold>>();
        otherKeyedThresholds.put("one", createList(new Threshold(Severity.HIGH, 1, 3, "mess", true)));        
        final RuleThresholdsComponent higherRTC2 = new RuleThresholdsComponent(otherKeyedThresholds);
        higherRTC2.setOwner(owner);

        checking(new EnhancedExpectations() {{
            one(owner).findComponentHigherInHierarchy(ComponentType.RULE_THRESHOLDS); ret(higherRTC2);
            one(owner).getComponent(ComponentType.RULE_CONTENT); ret(rccThreshold);
        }});

        Map<String, List<Threshold>> keyedThresholds1 = new HashMap<String, List<Threshold>>();
        keyedThresholds1.put("one", createList(new Threshold(Severity.HIGH, 1, 7, "mess", true)));
        RuleThresholdsComponent rtc2 = new RuleThresholdsComponent(keyedThresholds1);
        rtc2.setOwner(owner);
        // Same key and thresholds apart from the maximum (7 against 3). Under THRESHOLD the ranges
        // must match, so this is not removable, unlike the BOOLEAN case.
        assertFalse("isRemovable failed", rtc2.isRemovable());

        List<Threshold> otherThresholds = createList(new Threshold(Severity.LOW, 0, 6, "dog", false));

        otherKeyedThresholds = new HashMap<String, List<Threshold>>();
        otherKeyedThresholds.put("one", createList(new Threshold(Severity.HIGH, 1, 3, "mess", true)));        
        final RuleThresholdsComponent higherRTC3 = new RuleThresholdsComponent(otherThresholds, otherKeyedThresholds);
        higherRTC3.setOwner(owner);

        checking(new EnhancedExpectations() {{
            one(owner).findComponentHigherInHierarchy(ComponentType.RULE_THRESHOLDS); ret(higherRTC3);
            one(owner).getComponent(ComponentType.RULE_CONTENT); ret(rccThreshold);
        }});

        List<Threshold> thresholds = createList(new Threshold(Severity.LOW, 0, 9, "dog", false));
        Map<String, List<Threshold>> keyedThresholds2 = new HashMap<String, List<Threshold>>();
        keyedThresholds2.put("one", createList(new Threshold(Severity.HIGH, 1, 7, "mess", true)));
        RuleThresholdsComponent rtc3 = new RuleThresholdsComponent(thresholds, keyedThresholds2);
        rtc3.setOwner(owner);
        // The maxima differ in both places (9 against 6 and 7 against 3), so this is not removable
        // under THRESHOLD.
        assertFalse("isRemovable failed", rtc3.isRemovable());

        List<Threshold> otherThresholds1 = createList(new Threshold(Severity.LOW, 0, 6, "dog", false), new Threshold(Severity.MEDIUM, 0, 6, "cat", false));

        otherKeyedThresholds = new HashMap<String, List<Threshold>>();
        otherKeyedThresholds.put("one", createList(new Threshold(Severity.HIGH, 1, 3, "mess", true)));        
        final RuleThresholdsComponent higherRTC4 = new RuleThresholdsComponent(otherThresholds1, otherKeyedThresholds);
        higherRTC4.setOwner(owner);

        checking(new EnhancedExpectations() {{
            one(owner).findComponentHigherInHierarchy(ComponentType.RULE_THRESHOLDS); ret(higherRTC4);
            one(owner).getComponent(ComponentType.RULE_CONTENT); ret(rccThreshold);
        }});

        List<Threshold> thresholds1 = createList(new Threshold(Severity.LOW, 0, 9, "dog", false));
        Map<String, List<Threshold>> keyedThresholds3 = new HashMap<String, List<Threshold>>();
        keyedThresholds3.put("one", createList(new Threshold(Severity.HIGH, 1, 7, "mess", true)));
        RuleThresholdsComponent rtc4 = new RuleThresholdsComponent(thresholds1, keyedThresholds3);
        rtc4.setOwner(owner);
        // The unkeyed lists differ in length as well as in range, so this is not removable.
        assertFalse("isRemovable failed", rtc4.isRemovable());

        List<Threshold> otherThresholds2 = createList(new Threshold(Severity.LOW, 0, 6, "dog", false), new Threshold(Severity.MEDIUM, 0, 6, "cat", false));

        otherKeyedThresholds = new HashMap<String, List<Threshold>>();
        otherKeyedThresholds.put("one", createList(new Threshold(Severity.HIGH, 1, 3, "mess", true)));        
        final RuleThresholdsComponent higherRTC5 = new RuleThresholdsComponent(otherThresholds2, otherKeyedThresholds);
        higherRTC5.setOwner(owner);

        checking(new EnhancedExpectations() {{
            one(owner).findComponentHigherInHierarchy(ComponentType.RULE_THRESHOLDS); ret(higherRTC5);
            one(owner).getComponent(ComponentType.RULE_CONTENT); ret(rccThreshold);
        }});

        List<Threshold> thresholds2 = createList(new Threshold(Severity.LOW, 0, 9, "dog", false));
        Map<String, List<Threshold>> keyedThresholds4 = new HashMap<String, List<Threshold>>();
        keyedThresholds4.put("one", createList(new Threshold(Severity.HIGH, 1, 7, "mess", true)));
        RuleThresholdsComponent rtc5 = new RuleThresholdsComponent(thresholds2, keyedThresholds4);
        rtc5.setOwner(owner);
        assertFalse("isRemovable failed", rtc5.isRemovable());

        List<Threshold> otherThresholds3 = createList(new Threshold(Severity.LOW, 0, 6, "dog", false));

        otherKeyedThresholds = new HashMap<String, List<Threshold>>();
        otherKeyedThresholds.put("one", createList(new Threshold(Severity.HIGH, 1, 3, "mess", true)));        
        // The higher component for the final case: one unkeyed LOW 0 to 6 threshold and key one
        // mapped to HIGH 1 to 3.
        final RuleThresholdsComponent higherRTC6 = new RuleThresholdsComponent(otherThresholds3, otherKeyedThresholds);
        higherRTC6.setOwner(owner);

        checking(new EnhancedExpectations() {{
            one(owner).findComponentHigherInHierarchy(ComponentType.RULE_THRESHOLDS); ret(higherRTC6);
            one(owner).getComponent(ComponentType.RULE_CONTENT); ret(rccThreshold);
        }});

        List<Threshold> thresholds3 = createList(new Threshold(Severity.LOW, 0, 6, "dog", false));
        Map<String, List<Threshold>> keyedThresholds5 = new HashMap<String, List<Threshold>>();
        keyedThresholds5.put("one", createList(new Threshold(Severity.HIGH, 1, 3, "mess", true)));
        RuleThresholdsComponent rtc6 = new RuleThresholdsComponent(thresholds3, keyedThresholds5);
        rtc6.setOwner(owner);
        // Every severity, range, message, flag and key matches the higher component, so this is
        // the only THRESHOLD case expected to be removable.
        assertTrue("isRemovable failed", rtc6.isRemovable());
    }
}
