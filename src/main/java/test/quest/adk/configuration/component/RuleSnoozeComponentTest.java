/*
 * Checks RuleSnoozeComponent built from a Snooze list and from a case-insensitive map, comparing
 * components, round-tripping them through XML, and its empty and removable flags. The static
 * fixtures hold five snoozes with clashing keys, two with a null key and two differing only in
 * letter case, so both constructors are expected to reduce them to three entries.
 */
package test.quest.adk.configuration.component;

import com.raldaro.adk.configuration.component.RuleSnoozeComponent;
import com.raldaro.adk.configuration.component.Snooze;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.xml.SimpleXMLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class RuleSnoozeComponentTest extends MockBaseClass {
    /**
     * snooze1 and snooze2 share the null key but differ in every other field, and snooze5 below
     * repeats snooze4's key2 in different letter case.
     */
    private static final Snooze snooze1 = new Snooze(null, true, "Person1", 1);
    private static final Snooze snooze2 = new Snooze(null, false, null, 2);
    private static final Snooze snooze3 = new Snooze("key1", true, "Person1", 1);
    private static final Snooze snooze4 = new Snooze("key2", true, "Person1", 2);
    private static final Snooze snooze5 = new Snooze("KeY2", true, "PeRsoN1", 2);

    /**
     * Keeps all five snoozes, duplicates included, in insertion order through an anonymous
     * ArrayList subclass.
     */
    private static final Collection<Snooze> snoozeList = new ArrayList<Snooze>() {{
            add(snooze1);
            add(snooze2);
            add(snooze3);
            add(snooze4);
            add(snooze5);
        }};
    
 /**
  * Map.put replaces the value for a key already present, so snooze2 takes the null key from
  * snooze1 and snooze5 takes key2 from snooze4, leaving three entries.
  */
 private static final Map<String, Snooze> snoozeMap = new CaseInsensitiveHashMap<Snooze>() {{
        put(snooze1.getKey(), snooze1);
        put(snooze2.getKey(), snooze2);
        put(snooze3.getKey(), snooze3);
        put(snooze4.getKey(), snooze4);
        put(snooze5.getKey(), snooze5);
    }};


    @Test
    public void testConstructor() {
        RuleSnoozeComponent rsc1 = new RuleSnoozeComponent(snoozeList);
        // Five snoozes go in and three are expected out, so the list constructor must merge the
        // same null-key and key2 clashes that the map does.
        assertEquals("Incorrect number of snoozes:", 3, rsc1.getSnoozes().size());

        assertEquals("Incorrect number of snoozes in snoozeMap:", 3, snoozeMap.size());
        RuleSnoozeComponent rsc2 = new RuleSnoozeComponent(snoozeMap);
        assertEquals("Incorrect number of snoozes:", 3, rsc2.getSnoozes().size());
        
        for (Snooze snooze : snoozeMap.values()) {
            // Each map entry must come back from the component under its own key and equal the
            // map's Snooze; for key2 that is snooze5.
            Snooze tmp = rsc2.getSnoozes().get(snooze.getKey());
            assertNotNull("Snooze from component was null for key: " + snooze.getKey(), tmp);
            assertEquals("Snooze from component wasn't equal:", snooze, tmp);
        }
    }
    
    @Test
    public void testIsContentSame() {
        RuleSnoozeComponent rsc1 = new RuleSnoozeComponent(snoozeList);
        RuleSnoozeComponent rsc2 = new RuleSnoozeComponent(snoozeMap);

        // Both directions are asserted, and they pass only if the list and map constructors settle
        // the null-key clash between snooze1 and snooze2 the same way.
        assertTrue("Snooze components should have the same content", rsc1.isContentSame(rsc2));
        assertTrue("Snooze components should have the same content", rsc2.isContentSame(rsc1));
    }
    
    @Test
    public void testXML() {
        try {
            RuleSnoozeComponent rsc = new RuleSnoozeComponent(snoozeList);
            // Each component is written to XML and parsed back, then compared with its source both
            // ways, and the two rebuilt components are finally compared with each other.
            String rscString = SimpleXMLUtils.toString(rsc);
            assertNotNull("Simple XML should not be null", rscString);
            RuleSnoozeComponent newRSC = SimpleXMLUtils.fromXML(rscString, RuleSnoozeComponent.class);
            assertNotNull("Recreated component should not be null", newRSC);
            assertTrue("Recreated component should have the same content as original", newRSC.isContentSame(rsc));
            assertTrue("Recreated component should have the same content as original", rsc.isContentSame(newRSC));
            
            RuleSnoozeComponent rsc2 = new RuleSnoozeComponent(snoozeMap);
            String rscString2 = SimpleXMLUtils.toString(rsc2);
            assertNotNull("Simple XML should not be null", rscString2);
            RuleSnoozeComponent newRSC2 = SimpleXMLUtils.fromXML(rscString2, RuleSnoozeComponent.class);
            assertNotNull("Recreated component should not be null", newRSC2);
            assertTrue("Recreated component should have the same content as original", newRSC2.isContentSame(rsc2));
            assertTrue("Recreated component should have the same content as original", rsc2.isContentSame(newRSC2));
            
            assertTrue("Recreated components should have the same content", newRSC.isContentSame(newRSC2));
            assertTrue("Recreated components should have the same content", newRSC2.isContentSame(newRSC));
        } catch (Exception e) {
            // Any serialisation or parsing exception becomes a test failure carrying the exception
            // text.
            fail(e.toString());
        }
    }
    
    @Test
    public void testIsEmpty() {
        RuleSnoozeComponent rsc = new RuleSnoozeComponent();
        assertTrue("isEmpty failed", rsc.isEmpty());
        
        // Even a single default-constructed Snooze is enough to make the component non-empty.
        rsc = new RuleSnoozeComponent(CollectionUtils.createList(new Snooze()));
        assertFalse("isEmpty failed", rsc.isEmpty());
    }
    
    @Test
    public void testIsRemovable() {
        RuleSnoozeComponent rsc = new RuleSnoozeComponent();
        assertTrue("isRemovable failed", rsc.isRemovable());
        
        // Removability mirrors emptiness in these two cases: the empty component is removable, the
        // one with a snooze is not.
        rsc = new RuleSnoozeComponent(CollectionUtils.createList(new Snooze()));
        assertFalse("isRemovable failed", rsc.isRemovable());
    }
}
