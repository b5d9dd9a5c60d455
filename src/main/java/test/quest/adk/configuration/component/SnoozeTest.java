/*
 * Tests Snooze: its getters, equality, toString format, and XML serialisation and parsing through
 * SimpleXMLUtils. Five fixed snoozes cover a null key, a null snoozedBy, two identical keyed
 * snoozes, and a copy that differs only in the letter case of key and snoozedBy, which the
 * equality checks treat as equal.
 */
package test.quest.adk.configuration.component;

import com.raldaro.adk.configuration.component.Snooze;
import com.raldaro.adk.util.ObjectUtil;
import com.raldaro.adk.util.xml.SimpleXMLUtils;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

@SuppressWarnings("nls")
public class SnoozeTest extends MockBaseClass {
    private static final Snooze snooze1 = new Snooze(null, true, "Person1", 1);
    private static final Snooze snooze2 = new Snooze(null, false, null, 2);
    private static final Snooze snooze3 = new Snooze("key1", true, "Person1", 1);
    private static final Snooze snooze4 = new Snooze("key1", true, "Person1", 1);
    /**
     * snooze5 matches snooze4 except for letter case in key and snoozedBy, which testEquals
     * expects equals to ignore.
     */
    private static final Snooze snooze5 = new Snooze("KeY1", true, "PeRsOn1", 1);
    
    @Test
    public void testGetters() {
        assertTrue("Incorrect key: " + snooze1.getKey(), ObjectUtil.equal(snooze1.getKey(), null));
        assertTrue("Incorrect snoozed: " + snooze1.isSnoozed(), snooze1.isSnoozed());
        assertTrue("Incorrect snoozedBy: " + snooze1.getSnoozedBy(), ObjectUtil.equal(snooze1.getSnoozedBy(), "Person1"));
        assertTrue("Incorrect snoozedUnitl: " + snooze1.getSnoozedUntil(), snooze1.getSnoozedUntil() == 1);

        assertTrue("Incorrect key: " + snooze2.getKey(), ObjectUtil.equal(snooze2.getKey(), null));
        assertTrue("Incorrect snoozed: " + snooze2.isSnoozed(), !snooze2.isSnoozed());
        assertTrue("Incorrect snoozedBy: " + snooze2.getSnoozedBy(), ObjectUtil.equal(snooze2.getSnoozedBy(), null));
        assertTrue("Incorrect snoozedUnitl: " + snooze2.getSnoozedUntil(), snooze2.getSnoozedUntil() == 2);
    }
    
    @Test
    public void testEquals() {
        assertFalse("Snoozes should not be equal", snooze1.equals(snooze2));
        // snooze1 and snooze3 differ only in key, null against key1, so a null key must not match
        // a non-null one; snooze4 has the same fields as snooze3, so it must fail too.
        assertFalse("Snoozes should not be equal", snooze1.equals(snooze3));
        assertFalse("Snoozes should not be equal", snooze1.equals(snooze4));
        
        assertTrue("Snoozes should be equal", snooze1.equals(snooze1));
        
        // snooze4 equalling snooze5 shows that key and snoozedBy are compared ignoring case.
        assertTrue("Snoozes should be equal", snooze3.equals(snooze4));
        assertTrue("Snoozes should be equal", snooze4.equals(snooze5));
    }
    
    @Test
    public void testToString() {
        // The format is Snooze[key, snoozed, snoozedBy, snoozedUntil], with null fields written as
        // the word null.
        assertEquals("Incorrect snooze.toString():", "Snooze[null, true, Person1, 1]", snooze1.toString());
        assertEquals("Incorrect snooze.toString():", "Snooze[null, false, null, 2]", snooze2.toString());
        assertEquals("Incorrect snooze.toString():", "Snooze[key1, true, Person1, 1]", snooze3.toString());
        assertEquals("Incorrect snooze.toString():", "Snooze[key1, true, Person1, 1]", snooze4.toString());
        assertEquals("Incorrect snooze.toString():", snooze3.toString(), snooze4.toString());
    }

    @Test
    public void testXML() {
        try {
            String snoozeString = SimpleXMLUtils.toString(snooze1);
            // Snooze doesn't specify a key, so one should not be specified in the XML
            assertEquals("Incorrect snooze XML:", "<snooze snoozed=\"true\" snoozedBy=\"Person1\" snoozedUntil=\"1\"/>", snoozeString);
            // snooze2 also has a null snoozedBy, so that attribute is left out as well, leaving
            // only snoozed and snoozedUntil.
            snoozeString = SimpleXMLUtils.toString(snooze2);
            // Snooze doesn't specify a key, so one should not be specified in the XML
            assertEquals("Incorrect snooze XML:", "<snooze snoozed=\"false\" snoozedUntil=\"2\"/>", snoozeString);
            
            snoozeString = SimpleXMLUtils.toString(snooze3);
            // Snooze specifies a key, so one should be specified in the XML
            assertEquals("Incorrect snooze XML:", "<snooze key=\"key1\" snoozed=\"true\" snoozedBy=\"Person1\" snoozedUntil=\"1\"/>", snoozeString);

            String snoozeString2 = SimpleXMLUtils.toString(snooze4);
            // Snooze specifies a key, so one should be specified in the XML
            assertEquals("Incorrect snooze XML:", "<snooze key=\"key1\" snoozed=\"true\" snoozedBy=\"Person1\" snoozedUntil=\"1\"/>", snoozeString2);
            
            // Snoozes with identical fields must serialise to identical text, so attribute order
            // is stable.
            assertEquals("XMLs should be identical:", snoozeString, snoozeString2);

            // Parsing the keyed XML back must give snoozes equal to the originals, so key,
            // snoozed, snoozedBy and snoozedUntil all survive the round trip.
            Snooze newSnooze = SimpleXMLUtils.fromXML(snoozeString, Snooze.class);
            assertNotNull("Snooze was null", newSnooze);
            Snooze newSnooze2 = SimpleXMLUtils.fromXML(snoozeString2, Snooze.class);
            assertNotNull("Snooze2 was null", newSnooze2);
            
            assertEquals("Recreated snooze should be equal to the original:", snooze3, newSnooze);
            assertEquals("Recreated snooze should be equal to the original:", snooze4, newSnooze2);
            
            assertEquals("Recreated snoozes should be equal:", newSnooze, newSnooze2);

        } catch (Exception e) {
            // Any XML exception is turned into a failure message rather than a test error.
            fail(e.toString());
        }
    }
}
