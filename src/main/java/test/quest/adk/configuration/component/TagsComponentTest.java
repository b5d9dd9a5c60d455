/*
 * Tests TagsComponent: building it from a tags element whose tag children carry the tag text, its
 * component type, order-insensitive content comparison, and tag value lookup. Tags take the form
 * #name.value, and getTagValue collects the value parts of every tag whose name matches, joining
 * them with a comma and a space, or reports the name as not found.
 */
package test.quest.adk.configuration.component;

import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.TagsComponent;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.xml.EnhancedElement;

import java.util.Collection;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * The Class TagsComponentTest.
 */
public class TagsComponentTest extends MockBaseClass {


    @Test
    public void testConstructor() {
        EnhancedElement tagsElement = new EnhancedElement("tags");
        tagsElement.addContent(new EnhancedElement("tag", "#dog.black"));
        tagsElement.addContent(new EnhancedElement("tag", "#dog.white"));
        tagsElement.addContent(new EnhancedElement("tag", "#so.what"));
        // The constructor reads the text of each tag child, so three children give three tags.
        TagsComponent tagsComponent = new TagsComponent(tagsElement);
        Collection<? extends String> tags = tagsComponent.getTags();
        assertEquals("Wrong number of tags:", 3, tags.size());
        assertTrue("Constructor failed to add tag", tags.contains("#dog.black"));
        assertTrue("Constructor failed to add tag", tags.contains("#dog.white"));
        assertTrue("Constructor failed to add tag", tags.contains("#so.what"));
    }
    
    @Test
    public void testGetComponentType() {
        assertEquals("Wrong component type:", ComponentType.TAGS, new TagsComponent().getComponentType());
    }
    
    @Test
    public void testIsContentSameImpl() {
        TagsComponent c1 = new TagsComponent();
        TagsComponent c2 = new TagsComponent();
        assertTrue("IsContentSameImpl failed", c1.isContentSame(c2));
        
        TagsComponent c11 = new TagsComponent(CollectionUtils.createList("#what.the", "#dog.barks"));
        TagsComponent c21 = new TagsComponent(CollectionUtils.createList("#what.the", "#dog.barks"));
        assertTrue("IsContentSameImpl failed", c11.isContentSame(c21));
        
        // The same tags in a different order still match, so the comparison ignores order, as c13
        // and c23 also show for three tags.
        TagsComponent c12 = new TagsComponent(CollectionUtils.createList("#dog.barks", "#what.the"));
        TagsComponent c22 = new TagsComponent(CollectionUtils.createList("#what.the", "#dog.barks"));
        assertTrue("IsContentSameImpl failed", c12.isContentSame(c22));
        
        TagsComponent c13 = new TagsComponent(CollectionUtils.createList("#dog.barks", "#what.the", "#bell.rings"));
        TagsComponent c23 = new TagsComponent(CollectionUtils.createList("#what.the", "#bell.rings", "#dog.barks"));
        assertTrue("IsContentSameImpl failed", c13.isContentSame(c23));
        
        // An empty side against a non-empty side fails in either direction, as c14/c24 and c15/c25
        // check.
        TagsComponent c14 = new TagsComponent(CollectionUtils.createList("#what.the", "#dog.barks"));
        TagsComponent c24 = new TagsComponent();
        assertFalse("IsContentSameImpl failed", c14.isContentSame(c24));
        
        TagsComponent c15 = new TagsComponent();
        TagsComponent c25 = new TagsComponent(CollectionUtils.createList("#what.the", "#dog.barks"));
        assertFalse("IsContentSameImpl failed", c15.isContentSame(c25));
        
        // One differing tag is enough: #what.the against #what.now gives false.
        TagsComponent c16 = new TagsComponent(CollectionUtils.createList("#dog.barks", "#what.the"));
        TagsComponent c26 = new TagsComponent(CollectionUtils.createList("#what.now", "#dog.barks"));
        assertFalse("IsContentSameImpl failed", c16.isContentSame(c26));
        
        // c17's tags are a subset of c27's, which must still give false, so extra tags on one side
        // count as a difference.
        TagsComponent c17 = new TagsComponent(CollectionUtils.createList("#dog.barks", "#bell.rings"));
        TagsComponent c27 = new TagsComponent(CollectionUtils.createList("#what.the", "#bell.rings", "#dog.barks"));
        assertFalse("IsContentSameImpl failed", c17.isContentSame(c27));
        
        // Here two of the three tags differ, including ones written without a leading #.
        TagsComponent c18 = new TagsComponent(CollectionUtils.createList("#dog.barks", "#bell.rings", "the.man"));
        TagsComponent c28 = new TagsComponent(CollectionUtils.createList("#what.the", "smell.rings", "#dog.barks"));
        assertFalse("IsContentSameImpl failed", c18.isContentSame(c28));
    }
    
    @Test
    public void testGetTagValue() {
        TagsComponent c1 = new TagsComponent(CollectionUtils.createList("#dog.barks", "#what.the", "#bell.rings"));
        // #dog.barks splits at the dot into the name #dog and the value barks, so looking up #dog
        // gives barks.
        assertEquals("getTagValue failed to get correct value:", "barks", c1.getTagValue("#dog"));

        TagsComponent c11 = new TagsComponent(CollectionUtils.createList("#dog.barks", "#what.the", "#bell.rings"));
        // A name that no tag carries gives the name followed by not found, here #cat not found.
        assertEquals("getTagValue failed to return missing message", "#cat not found", c11.getTagValue("#cat"));

        TagsComponent c12 = new TagsComponent(CollectionUtils.createList("#dog.barks", "#what.the", "#dog.rings"));
        // Two #dog tags give their values in list order joined by a comma and a space: barks,
        // rings.
        assertEquals("getTagValue failed to get correct value:", "barks, rings", c12.getTagValue("#dog"));

        TagsComponent c13 = new TagsComponent(CollectionUtils.createList("#dog", "#what.the", "#bell.rings"));
        // A tag with no dot has no value part, so #dog alone does not count and the lookup reports
        // not found.
        assertEquals("getTagValue failed to return missing message", "#dog not found", c13.getTagValue("#dog"));
    }
}
