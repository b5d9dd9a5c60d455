/*
 * Checks that a definition path fragment built from its string form ("TYPE" or "TYPE=Name")
 * matches one built from a type and a name. The constructor builds three such pairs. testEquals,
 * testHashCode and testToString then expect the members of each pair to agree and fragments from
 * different pairs to differ. testXML writes each fragment to XML with the Simple XML Persister,
 * reads it back and expects an equal fragment.
 */
package test.quest.adk.configuration.definition;

import com.raldaro.adk.configuration.definition.DefinitionPathFragment;
import com.raldaro.adk.configuration.definition.DefinitionType;

import java.io.StringWriter;

import org.junit.Test;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import test.quest.adk.MockBaseClass;

/**
 * Tests the <code>DefinitionPathFragment</code> class.
 */
public class DefinitionPathFragmentTest extends MockBaseClass {

    /**
     * Fragments are built in pairs (1,2), (3,4) and (5,6). Each pair uses one string-parsed form
     * and one type-plus-name form of the same fragment.
     */
    private DefinitionPathFragment dpf1, dpf2, dpf3, dpf4, dpf5, dpf6;
    /**
     * Holds all six fragments so testXML can round-trip them in one loop.
     */
    private DefinitionPathFragment[] dpfs;

    /**
     * Initialises the tests.
     */
    public DefinitionPathFragmentTest() {
        // The string has no "=" part, so this fragment has no name; it must match dpf2, whose name
        // is null.
        this.dpf1 = new DefinitionPathFragment("AGENT");
        this.dpf2 = new DefinitionPathFragment(DefinitionType.AGENT, null);
        // "TYPE=Name" form: the type and the name are split at the "=".
        this.dpf3 = new DefinitionPathFragment("SERVICE=Service1");
        this.dpf4 = new DefinitionPathFragment(DefinitionType.SERVICE, "Service1");
        // Same type as dpf1 but with a name, so comparing it with dpf1 shows that the name takes
        // part in equality.
        this.dpf5 = new DefinitionPathFragment(DefinitionType.AGENT, "Agent");
        this.dpf6 = new DefinitionPathFragment("AGENT=Agent");
        this.dpfs = new DefinitionPathFragment[] { this.dpf1, this.dpf2, this.dpf3, this.dpf4, this.dpf5, this.dpf6 };
    }

    /**
     * Tests the <code>equals</code> method.
     */
    @Test
    public void testEquals() {
        // Each equal pair is asserted in both orders so that equals stays symmetric between the
        // string-parsed and the constructed forms.
        assertEquals("dpf1 and dpf2 should be equal", this.dpf1, this.dpf2);
        assertEquals("dpf2 and dpf1 should be equal", this.dpf2, this.dpf1);
        assertEquals("dpf3 and dpf4 should be equal", this.dpf3, this.dpf4);
        assertEquals("dpf4 and dpf3 should be equal", this.dpf4, this.dpf3);
        assertEquals("dpf5 and dpf6 should be equal", this.dpf5, this.dpf6);
        assertEquals("dpf6 and dpf5 should be equal", this.dpf6, this.dpf5);
        // Cross-pair checks cover a different type (dpf3, dpf4) and the same type with and without
        // a name (dpf5, dpf6).
        assertFalse("dpf1 and dpf3 should not be equal", this.dpf1.equals(this.dpf3));
        assertFalse("dpf1 and dpf4 should not be equal", this.dpf1.equals(this.dpf4));
        assertFalse("dpf1 and dpf5 should not be equal", this.dpf1.equals(this.dpf5));
        assertFalse("dpf1 and dpf6 should not be equal", this.dpf1.equals(this.dpf6));
        assertFalse("dpf2 and dpf3 should not be equal", this.dpf2.equals(this.dpf3));
        assertFalse("dpf2 and dpf4 should not be equal", this.dpf2.equals(this.dpf4));
        assertFalse("dpf2 and dpf5 should not be equal", this.dpf2.equals(this.dpf5));
        assertFalse("dpf2 and dpf6 should not be equal", this.dpf2.equals(this.dpf6));
        assertFalse("dpf3 and dpf5 should not be equal", this.dpf3.equals(this.dpf5));
        assertFalse("dpf3 and dpf6 should not be equal", this.dpf3.equals(this.dpf6));
        assertFalse("dpf4 and dpf5 should not be equal", this.dpf4.equals(this.dpf5));
        assertFalse("dpf4 and dpf6 should not be equal", this.dpf4.equals(this.dpf6));
    }

    /**
     * Tests the <code>hashCode</code> method.
     */
    @Test
    public void testHashCode() {
        // Equal fragments must give equal hash codes, whichever way they were built.
        assertEquals("Hash codes for dpf1 and dpf2 should be equal", this.dpf1.hashCode(), this.dpf2.hashCode());
        assertEquals("Hash codes for dpf2 and dpf1 should be equal", this.dpf2.hashCode(), this.dpf1.hashCode());
        assertEquals("Hash codes for dpf3 and dpf4 should be equal", this.dpf3.hashCode(), this.dpf4.hashCode());
        assertEquals("Hash codes for dpf4 and dpf3 should be equal", this.dpf4.hashCode(), this.dpf3.hashCode());
        assertEquals("Hash codes for dpf5 and dpf6 should be equal", this.dpf5.hashCode(), this.dpf6.hashCode());
        assertEquals("Hash codes for dpf6 and dpf5 should be equal", this.dpf6.hashCode(), this.dpf5.hashCode());
        // These asserts demand distinct hash codes for every unequal pair. So a hashCode change
        // that lets any of these pairs collide fails here, even though the hashCode contract would
        // allow it.
        assertFalse("Hash codes for dpf1 and dpf3 should not be equal",
            this.dpf1.hashCode() == this.dpf3.hashCode());
        assertFalse("Hash codes for dpf1 and dpf4 should not be equal",
            this.dpf1.hashCode() == this.dpf4.hashCode());
        assertFalse("Hash codes for dpf1 and dpf5 should not be equal",
            this.dpf1.hashCode() == this.dpf5.hashCode());
        assertFalse("Hash codes for dpf1 and dpf6 should not be equal",
            this.dpf1.hashCode() == this.dpf6.hashCode());
        assertFalse("Hash codes for dpf2 and dpf3 should not be equal",
            this.dpf2.hashCode() == this.dpf3.hashCode());
        assertFalse("Hash codes for dpf2 and dpf4 should not be equal",
            this.dpf2.hashCode() == this.dpf4.hashCode());
        assertFalse("Hash codes for dpf2 and dpf5 should not be equal",
            this.dpf2.hashCode() == this.dpf5.hashCode());
        assertFalse("Hash codes for dpf2 and dpf6 should not be equal",
            this.dpf2.hashCode() == this.dpf6.hashCode());
        assertFalse("Hash codes for dpf3 and dpf5 should not be equal",
            this.dpf3.hashCode() == this.dpf5.hashCode());
        assertFalse("Hash codes for dpf3 and dpf6 should not be equal",
            this.dpf3.hashCode() == this.dpf6.hashCode());
        assertFalse("Hash codes for dpf4 and dpf5 should not be equal",
            this.dpf4.hashCode() == this.dpf5.hashCode());
        assertFalse("Hash codes for dpf4 and dpf6 should not be equal",
            this.dpf4.hashCode() == this.dpf6.hashCode());
    }

    /**
     * Tests the <code>toString</code> method.
     */
    @Test
    public void testToString() {
        assertEquals("String representation is not equal", this.dpf1.toString(), this.dpf2.toString());
        // A fragment without a name renders as the bare type, with no trailing "=".
        assertEquals("String representation is not equal", this.dpf1.toString(), "AGENT");
        assertEquals("String representation is not equal", this.dpf3.toString(), this.dpf4.toString());
        // The name is expected in lower case: "Service1" is given to the constructor and
        // "SERVICE=service1" is expected back.
        assertEquals("String representation is not equal", this.dpf3.toString(), "SERVICE=service1");
        assertEquals("String representation is not equal", this.dpf5.toString(), this.dpf6.toString());
        // Same lower-casing with the AGENT type: "Agent" becomes "agent".
        assertEquals("String representation is not equal", this.dpf5.toString(), "AGENT=agent");

    }

    /**
     * Tests the construction and retrieval of <code>DefinitionPathFragment</code>s to and from XML.
     */
    @Test
    public void testXML() {

        try {
            // Every fragment is round-tripped, including dpf1 and dpf2, which have no name, so
            // serialisation must cope with an absent name.
            for (DefinitionPathFragment dpf : this.dpfs) {
                StringWriter writer = new StringWriter();
                // A fresh Persister per fragment keeps each round trip independent of the previous
                // one.
                Serializer serializer = new Persister();
                serializer.write(dpf, writer);
                // Reads the XML back from the string just written and builds a new instance, which
                // must equal the original.
                DefinitionPathFragment dpfNew = serializer.read(DefinitionPathFragment.class, writer.toString());
                assertEquals("Definition paths fragments are not equal", dpf, dpfNew);
            }
        } catch (Exception e) {
            // Any exception from writing or reading is reported as a test failure that carries the
            // exception text.
            fail(e.toString());
        }
    }
}
