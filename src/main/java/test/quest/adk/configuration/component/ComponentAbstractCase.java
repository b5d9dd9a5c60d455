/*
 * Provides shared tests for component types. Subclasses supply the expected component type and
 * three factories: a new instance, an instance with equal content, and an instance with different
 * content. The inherited tests check the reported type and that isContentSame agrees in both
 * directions for every pair of the three instances.
 */
package test.quest.adk.configuration.component;

import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public abstract class ComponentAbstractCase extends MockBaseClass
{
    @Test
    public void testGetComponentType()
    {
        // A new instance built with defaults set to false must report the type the subclass
        // expects.
        assertEquals("component type not as expected", expectedComponentType(), getNewInstance(false).getComponentType());
    }

    protected abstract ComponentType expectedComponentType();

    /**
     * The method is final so subclasses cannot override the comparison checks, only supply the
     * instances.
     */
    @Test
    public final void testIsEqual()
    {
        Component dc1 = getNewInstance(false);
        assertNotNull("dc1 is null and shouldn't be", dc1);

        // The equal and different instances are both derived from dc1, so each factory receives
        // the instance it must match or differ from.
        Component dc2 = getEqualInstance(dc1);
        assertNotNull("dc2 is null and shouldn't be", dc2);

        Component dc3 = getDifferentInstance(dc1);
        assertNotNull("dc3 is null and shouldn't be", dc3);

        // Each comparison is made in both directions, so isContentSame must give the same answer
        // whichever component it is called on.
        assertTrue("dc1 and dc2 should be equal", dc1.isContentSame(dc2));
        assertTrue("dc1 and dc2 should be equal", dc2.isContentSame(dc1));
        assertFalse("dc1 and dc3 should not be equal", dc1.isContentSame(dc3));
        assertFalse("dc1 and dc3 should not be equal", dc3.isContentSame(dc1));
        assertFalse("dc2 and dc3 should not be equal", dc2.isContentSame(dc3));
        assertFalse("dc2 and dc3 should not be equal", dc3.isContentSame(dc2));
    }

    /**
     * The defaults flag is passed through to the subclass. The inherited tests only ever pass
     * false.
     */
    protected abstract Component getNewInstance(boolean defaults);

    protected abstract Component getEqualInstance(Component component);

    protected abstract Component getDifferentInstance(Component component);
}
