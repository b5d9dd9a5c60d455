/*
 * Checks Relationship as a value made from a monitored entity name and a relationship type. The
 * constructor must keep both and throw AssertionError when either is null. equals must compare
 * both fields, and toXMLElement must write them as attributes of a "relationship" element. One
 * shared instance, named "parent" with type HOSTED_BY, is the reference for the construction and
 * equality checks.
 */
package test.quest.adk.runtime;

import com.raldaro.adk.configuration.component.Relationship;
import com.raldaro.adk.configuration.component.RelationshipType;
import com.raldaro.adk.util.xml.EnhancedElement;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * Validate the invariants of {@code Relationship}.
 */
public class RelationshipTest extends MockBaseClass {

    private final String meName = "parent";
    private final RelationshipType type = RelationshipType.HOSTED_BY;
    private final Relationship relationship = new Relationship(meName, type);


    @Test
    public void testConstruction()
    {
        assertEquals("relationship has wrong ME name:", meName,
                     relationship.getMonitoredEntityName());
        assertEquals("relationship has wrong type:", type,
                     relationship.getRelationshipType());
    }

    /**
     * Passes only if a null name makes the constructor throw AssertionError; no exception, or any
     * other exception, fails the test.
     */
    @SuppressWarnings("unused")
    @Test(expected = AssertionError.class)
    public void testConstructionNullName()
    {
        new Relationship(null, type);
    }

    @SuppressWarnings("unused")
    @Test(expected = AssertionError.class)
    public void testConstructionNullType()
    {
        new Relationship("parent", null);
    }

    @Test
    public void testEquality()
    {
        assertTrue("relationship does not equal itself",
                   relationship.equals(relationship));
        // Comparing with an object of another class must return false rather than throw.
        assertFalse("relationship should not equal different class",
                    relationship.equals(type));
        Relationship other = new Relationship("parent", type);
        assertTrue("relationship does not equal similar",
                   relationship.equals(other));

        // Only one field changes at a time, which shows that the name and the type each affect
        // equality on their own.
        other = new Relationship("fubar", type);
        assertFalse("relationship should not equal different ME name",
                    relationship.equals(other));

        other = new Relationship("parent", RelationshipType.HOST_TO);
        assertFalse("relationship should not equal different type",
                    relationship.equals(other));
    }

    @Test
    public void testToXML()
    {
        Relationship r = new Relationship("a", RelationshipType.HOSTED_BY);
        EnhancedElement element = r.toXMLElement();

        assertNotNull("Failed to create XML element", element);

        assertEquals("Wrong XML element name", "relationship",
                     element.getName());

        assertNotNull("Failed to create XML attribute monitoredEntityName",
                      element.getAttribute("monitoredEntityName"));

        assertEquals("Wrong name in XML attribute monitoredEntityName", "a",
                     element.getAttributeValue("monitoredEntityName"));

        assertNotNull("Failed to create XML attribute relationshipType",
                      element.getAttribute("relationshipType"));

        // The type is written as the enum constant's name, so HOSTED_BY appears as "HOSTED_BY".
        assertEquals("Wrong name in XML attribute relationshipType", "HOSTED_BY",
                     element.getAttributeValue("relationshipType"));
    }
}
