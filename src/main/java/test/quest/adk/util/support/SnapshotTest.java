/*
 * Checks the Snapshot registry: two stub elements are registered through static calls, and each is
 * looked up again by its description. Every test logs start and finish banners through one shared
 * Log inside try/finally, so the finish banner is written even when an assertion throws. setUp
 * gives each test a fresh mock support bundle and snapshot logger.
 */
package test.quest.adk.util.support;

import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.support.Snapshot;
import com.raldaro.adk.util.support.SnapshotLogger;
import com.raldaro.adk.util.support.SupportBundle;
import com.raldaro.adk.util.support.elements.SnapshotElement;

import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.util.support.MockSnapshotLogger;
import test.quest.fixtures.util.support.MockSupportBundle;

public class SnapshotTest extends MockBaseClass
{
    private static final String CLASS_VERSION = "$Revision: 6$ on $Date: 21/02/2012 1:55:58 PM$";

    /** @return class's Version. */
    public static String getClassVersion()
    {
        return CLASS_VERSION;
    }

    /**
     * Static, so every instance of this test class logs through one Log named after the class.
     */
    private static final Log log = new Log(SnapshotTest.class.getName());
    private MockSupportBundle bundle;
    private MockSnapshotLogger logger;

    /**
     * Minimal SnapshotElement whose only state is its description. Producing an element does
     * nothing, so registering one touches no bundle or logger.
     */
    private static class SnapshotElementTest implements SnapshotElement
    {
        private String description;

        /** @param description the element description */
        protected SnapshotElementTest(String description)
        {
            this.description = description;
        }

        /** @see com.raldaro.adk.util.support.elements.SnapshotElement#getSnapshotElementDescription() */
        @Override
        public String getSnapshotElementDescription()
        {
            return description;
        }

        /**
         * @see com.raldaro.adk.util.support.elements.SnapshotElement#produceSnapshotElement(com.raldaro.adk.util.support.SupportBundle,
         *      com.raldaro.adk.util.support.SnapshotLogger)
         */
        @Override
        public void produceSnapshotElement(SupportBundle bundle, SnapshotLogger snapshotLogger)
        {
        }
    }

    /**
     * Writes an opening banner so that one test's log lines can be told apart in the combined
     * output.
     */
    private void start(String testTitle)
    {
        String title = "----- Starting " + testTitle + " -----";
        log.info(title);
    }

    /**
     * Writes the closing banner that pairs with start for the same title.
     */
    private void finish(String testTitle)
    {
        String title = "----- Finished " + testTitle + " -----";
        log.info(title);
    }

    /**
     * JUnit runs this before each test, so the bundle and logger fields never carry state from one
     * test to the next.
     */
    @Before
    public void setUp()
    {
        bundle = new MockSupportBundle();
        logger = new MockSnapshotLogger();
    }

    /**
     * Test method for {@link com.raldaro.adk.util.support.Snapshot#addSnapshotElement(com.raldaro.adk.util.support.elements.SnapshotElement)}.
     */
    @Test
    public final void testAddFindSnapshotElement()
    {
        String testName = "testAddSnapshotElement";
        try
        {
            start(testName);
            SnapshotElement testElement1 = new SnapshotElementTest("test1");
            SnapshotElement testElement2 = new SnapshotElementTest("test2");
            // Both calls are static, so no Snapshot instance is created. findSnapshotElement looks
            // an element up by the same text its description returns.
            Snapshot.addSnapshotElement(testElement1);
            Snapshot.addSnapshotElement(testElement2);
            SnapshotElement element = Snapshot.findSnapshotElement("test1");
            // Elements are compared by description rather than by identity, so any registered
            // element described as "test1" passes.
            assertEquals("Wrong snapshot element returned", testElement1.getSnapshotElementDescription(), element.getSnapshotElementDescription());
            element = Snapshot.findSnapshotElement("test2");
            assertEquals("Wrong snapshot element returned", testElement2.getSnapshotElementDescription(), element.getSnapshotElementDescription());
        }
        finally
        {
            finish(testName);
        }
    }

    /**
     * Test method for {@link com.raldaro.adk.util.support.Snapshot#getSnapshotElementDescriptions()}.
     */
    @Ignore
    public final void testGetSnapshotElementDescriptions()
    {
        String testName = "testGetSnapshotElementDescriptions";
        try
        {
            start(testName);
            fail("Not yet implemented");
        }
        finally
        {
            finish(testName);
        }
    }

    /**
     * Test method for {@link com.raldaro.adk.util.support.Snapshot#getName()}.
     */
    @Ignore
    public final void testGetName()
    {
        String testName = "testGetName";
        try
        {
            start(testName);
            fail("Not yet implemented");
        }
        finally
        {
            finish(testName);
        }
    }

    /**
     * Test method for {@link com.raldaro.adk.util.support.Snapshot#produceSnapshot(com.raldaro.adk.util.support.SupportBundle, com.raldaro.adk.util.support.SnapshotLogger)}.
     */
    @Ignore
    public final void testProduceSnapshot()
    {
        String testName = "testProduceSnapshot";
        try
        {
            start(testName);
            fail("Not yet implemented");
        }
        finally
        {
            finish(testName);
        }
    }

}
