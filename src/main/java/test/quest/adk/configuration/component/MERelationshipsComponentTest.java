/*
 * Exercises MERelationshipsComponent through its constructors, its lookups by relationship type,
 * its content comparison and its removal by name. Most tests build the component from jMock
 * Relationship mocks, collect them with CollectionUtils.createList, then read back
 * getRelationships or a filtered view and check its size and membership. Where the component must
 * ask each relationship for its type, an Expectations block passed to checking scripts the
 * answers, so it has to be registered before the query under test runs. The content-comparison and
 * removal tests use real Relationship objects built from a name string and a type.
 */
package test.quest.adk.configuration.component;

import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.MERelationshipsComponent;
import com.raldaro.adk.configuration.component.Relationship;
import com.raldaro.adk.configuration.component.RelationshipType;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.collection.RandomGaggle;

import java.util.Collection;
import java.util.List;

import org.jmock.Expectations;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class MERelationshipsComponentTest extends MockBaseClass {
    /**
	 * Test method for {@link MERelationshipsComponent#getComponentType()}.
	 */
	@Test public final void testGetComponentType() {
		// The no-argument constructor is enough here because the component type does not depend on
		// any relationships being present.
		MERelationshipsComponent meRelationshipsComponent = new MERelationshipsComponent();
        assertEquals("Wrong component type", ComponentType.ME_RELATIONSHIPS, meRelationshipsComponent.getComponentType());
	}

    /**
     * Test method for {@link MERelationshipsComponent#MERelationshipsComponent()}.
     */
    @Test public final void testMERelationshipsComponent() {
        MERelationshipsComponent meRelationshipsComponent = new MERelationshipsComponent();
        assertNotNull("Construction failed", meRelationshipsComponent);
    }

    /**
     * Test method for {@link MERelationshipsComponent#MERelationshipsComponent(com.raldaro.adk.configuration.component.Relationship)}.
     */
    @Test public final void testMERelationshipsComponentRelationship() {
        // A single mock is enough: the one-argument constructor must leave exactly that instance
        // as the only element, so the size of 1 and the contains check together pin it down.
        Relationship relationship = mock(Relationship.class);
        MERelationshipsComponent meRelationshipsComponent = new MERelationshipsComponent(relationship);
        assertNotNull("Construction failed", meRelationshipsComponent);
        Collection<Relationship> relationships = meRelationshipsComponent.getRelationships();
        assertNotNull("Expected some relationships", relationships);
        assertEquals("Wrong number of relationships;", 1, relationships.size());
        assertTrue("Relationship missing", relationships.contains(relationship));
    }

    /**
     * Test method for {@link MERelationshipsComponent#MERelationshipsComponent(java.util.Collection)}.
     */
    @Test public final void testMERelationshipsComponentCollectionOfRelationship() {
        // The mocks are given names because jMock needs distinct names when two mocks of the same
        // type exist in one test.
        Relationship relationship1 = mock(Relationship.class, "relationship1");
        Relationship relationship2 = mock(Relationship.class, "relationship2");
        MERelationshipsComponent meRelationshipsComponent =
            new MERelationshipsComponent(CollectionUtils.createList(relationship1, relationship2));
        assertNotNull("Construction failed", meRelationshipsComponent);
        Collection<Relationship> relationships = meRelationshipsComponent.getRelationships();
        assertNotNull("Expected some relationships", relationships);
        assertEquals("Wrong number of relationships;", 2, relationships.size());
        assertTrue("Relationship missing", relationships.contains(relationship1));
        assertTrue("Relationship missing", relationships.contains(relationship2));
    }

    /**
     * Test method for {@link MERelationshipsComponent#MERelationshipsComponent(com.raldaro.adk.configuration.component.MERelationshipsComponent, com.raldaro.adk.configuration.component.Relationship)}.
     */
    @Test public final void testMERelationshipsComponentMERelationshipsComponentRelationship() {
        Relationship relationship1 = mock(Relationship.class, "relationship1");
        Relationship relationship2 = mock(Relationship.class, "relationship2");
        // The first component holds only relationship1; the second is built from it plus
        // relationship2, so it must report both, two in all.
        MERelationshipsComponent meRelationshipsComponent = new MERelationshipsComponent(relationship1);
        assertNotNull("Construction failed", meRelationshipsComponent);
        MERelationshipsComponent meRelationshipsComponent2 =
            new MERelationshipsComponent(meRelationshipsComponent, relationship2);
        Collection<Relationship> relationships = meRelationshipsComponent2.getRelationships();
        assertNotNull("Expected some relationships", relationships);
        assertEquals("Wrong number of relationships;", 2, relationships.size());
        assertTrue("Relationship missing", relationships.contains(relationship1));
        assertTrue("Relationship missing", relationships.contains(relationship2));
    }

    /**
     * Test method for {@link MERelationshipsComponent#getRelationships()}.
     */
    @Test public final void testGetRelationships() {
        // Only the count is checked here; membership of each mock is covered by the constructor
        // test above.
        Relationship relationship1 = mock(Relationship.class, "relationship1");
        Relationship relationship2 = mock(Relationship.class, "relationship2");
        MERelationshipsComponent meRelationshipsComponent =
            new MERelationshipsComponent(CollectionUtils.createList(relationship1, relationship2));
        assertNotNull("Construction failed", meRelationshipsComponent);
        Collection<Relationship> relationships = meRelationshipsComponent.getRelationships();
        assertNotNull("Expected some relationships", relationships);
        assertEquals("Wrong number of relationships;", 2, relationships.size());
    }

    /**
     * Test method for {@link MERelationshipsComponent#getRelationshipsByType(com.raldaro.adk.configuration.component.RelationshipType)}.
     */
    @Test public final void testGetRelationshipsByType() {
        final Relationship relationship1 = mock(Relationship.class, "relationship1");
        final Relationship relationship2 = mock(Relationship.class, "relationship2");
        final Relationship relationship3 = mock(Relationship.class, "relationship3");
        MERelationshipsComponent meRelationshipsComponent =
            new MERelationshipsComponent(CollectionUtils.createList(relationship1, relationship2, relationship3));
        assertNotNull("Construction failed", meRelationshipsComponent);
        // oneOf declares that each mock is asked for its type once; with two HOST_TO and one
        // HOSTED_BY, filtering by HOST_TO must return relationship1 and relationship2 and nothing
        // else.
        checking(new Expectations() {{
            oneOf(relationship1).getRelationshipType(); will(returnValue(RelationshipType.HOST_TO));
            oneOf(relationship2).getRelationshipType(); will(returnValue(RelationshipType.HOST_TO));
            oneOf(relationship3).getRelationshipType(); will(returnValue(RelationshipType.HOSTED_BY));
        }});
        Collection<Relationship> relationships = meRelationshipsComponent.getRelationshipsByType(RelationshipType.HOST_TO);
        assertNotNull("Expected some relationships", relationships);
        assertEquals("Wrong number of relationships;", 2, relationships.size());
        assertTrue("Relationship missing", relationships.contains(relationship1));
        assertTrue("Relationship missing", relationships.contains(relationship2));
    }

    /**
     * Test method for {@link MERelationshipsComponent#getManyToOneRelationshipByType(com.raldaro.adk.configuration.component.RelationshipType)}.
     */
    @Test public final void testGetManyToOneRelationshipByType() {
        final Relationship relationship1 = mock(Relationship.class, "relationship1");
        final Relationship relationship2 = mock(Relationship.class, "relationship2");
        final Relationship relationship3 = mock(Relationship.class, "relationship3");
        MERelationshipsComponent meRelationshipsComponent =
            new MERelationshipsComponent(CollectionUtils.createList(relationship1, relationship2, relationship3));
        assertNotNull("Construction failed", meRelationshipsComponent);
        // Same scripted types as the previous test; HOSTED_BY matches only relationship3, so the
        // single-result lookup must return that one mock.
        checking(new Expectations() {{
            oneOf(relationship1).getRelationshipType(); will(returnValue(RelationshipType.HOST_TO));
            oneOf(relationship2).getRelationshipType(); will(returnValue(RelationshipType.HOST_TO));
            oneOf(relationship3).getRelationshipType(); will(returnValue(RelationshipType.HOSTED_BY));
        }});
        Relationship relationshipFound = meRelationshipsComponent.getManyToOneRelationshipByType(RelationshipType.HOSTED_BY);
        assertNotNull("Expected a relationship", relationshipFound);
        assertEquals("Wrong of relationship;", relationship3, relationshipFound);
    }

    /**
     * Test method for {@link MERelationshipsComponent#getOneToManyRelationships()}.
     * Test method for {@link MERelationshipsComponent#getManyToOneRelationships()}.
     */
    @Test public final void testGetOneToManyAndManyToOneRelationships() {
        final Relationship relationship1 = mock(Relationship.class, "relationship1");
        final Relationship relationship2 = mock(Relationship.class, "relationship2");
        final Relationship relationship3 = mock(Relationship.class, "relationship3");
        final Relationship relationship4 = mock(Relationship.class, "relationship4");
        MERelationshipsComponent meRelationshipsComponent =
            new MERelationshipsComponent(CollectionUtils.createList(relationship1, relationship2, relationship3, relationship4));
        assertNotNull("Construction failed", meRelationshipsComponent);
        // allowing permits any number of type queries, since two separate lookups below may each
        // read the types. The test expects two of the four relationships in the one-to-many group
        // and two in the many-to-one group, and checks only those counts, not which relationships
        // land where.
        checking(new Expectations() {{
            allowing(relationship1).getRelationshipType(); will(returnValue(RelationshipType.HOST_TO));
            allowing(relationship2).getRelationshipType(); will(returnValue(RelationshipType.RAC_CLUSTER_CONTAINING));
            allowing(relationship3).getRelationshipType(); will(returnValue(RelationshipType.HOSTED_BY));
            allowing(relationship4).getRelationshipType(); will(returnValue(RelationshipType.RAC_MEMBER_OF_CLUSTER));
        }});
        Collection<Relationship> relationships = meRelationshipsComponent.getOneToManyRelationships();
        assertEquals("Wrong number of relationship(one to many);", 2, relationships.size());
        Collection<Relationship> manyToOne = meRelationshipsComponent.getManyToOneRelationships();
        assertEquals("Wrong number of relationship(one to many);", 2, manyToOne.size());
    }

    /**
     * Test method for {@link MERelationshipsComponent#isContentSame}.
     */
    @Test public final void testIsContentSame() {
        // List one holds two HOST_TO entries named me1 and me2; list two differs in both names and
        // in one type, so a pair drawn from different lists must compare unequal.
        List<Relationship> relationshipList1 = CollectionUtils.createList(new Relationship("me1", RelationshipType.HOST_TO), new Relationship("me2", RelationshipType.HOST_TO));
        List<Relationship> relationshipList2 = CollectionUtils.createList(new Relationship("me3", RelationshipType.HOST_TO), new Relationship("me4", RelationshipType.HOSTED_BY));
        RandomGaggle<List<Relationship>> relationships = new RandomGaggle<List<Relationship>>(relationshipList1, relationshipList2);
        RandomGaggle.RandomGaggleSimilarityChecker checker = new RandomGaggle.RandomGaggleSimilarityChecker();
        // Repeats 2000 random draws so that both the same-list case and the different-list case
        // are very likely to be exercised.
        for (int index = 0; index < 2000; ++index) {
            // The flag is reset before each draw so getRandomPair can record on the checker
            // whether the two values it returned were the same; wereValuesSame then selects which
            // assertion applies.
            checker.setValuesSame(true);
            RandomGaggle.RandomPair<List<Relationship>> relationship = relationships.getRandomPair(checker);
            // Each component is built from whichever list was drawn, so a same-list draw gives two
            // components with identical relationship content.
            MERelationshipsComponent merc1 = new MERelationshipsComponent(relationship.getFirstValue());
            MERelationshipsComponent merc2 = new MERelationshipsComponent(relationship.getSecondValue());
            boolean result = merc1.isContentSame(merc2);
            if (checker.wereValuesSame()) {
                assertTrue("call to isContentSame should return true when both have same content", result);
            } else {
                assertFalse("call to isContentSame should return false when both have different content", result);
            }
        }
    }

    /**
     * Test method for {@link MERelationshipsComponent#toMERelationshipsComponentWithout(java.lang.String)}.
     */
    @Test public final void testToMERelationshipsComponentWithout() {
        Relationship relationship1 = new Relationship("a", RelationshipType.HOST_TO);
        Relationship relationship2 = new Relationship("b", RelationshipType.HOST_TO);
        Relationship relationship3 = new Relationship("c", RelationshipType.HOST_TO);
        MERelationshipsComponent meRelationshipsComponent =
            new MERelationshipsComponent(CollectionUtils.createList(relationship1, relationship2, relationship3));
        // The string argument matches the name given to relationship2, so only that entry is
        // dropped; relationship1 and relationship3 must remain in the returned component, two of
        // the three.
        MERelationshipsComponent lesserRelationshipsComponent = meRelationshipsComponent.toMERelationshipsComponentWithout("b");
        Collection<Relationship> relationships = lesserRelationshipsComponent.getRelationships();
        assertEquals("Wrong number of relationships;", 2, relationships.size());
        assertTrue("Wrong relationship removed;", relationships.contains(relationship1));
        assertTrue("Wrong relationship removed;", relationships.contains(relationship3));
    }
}
