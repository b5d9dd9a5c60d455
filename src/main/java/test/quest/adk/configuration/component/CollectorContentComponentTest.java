/*
 * Checks a collector content component: first its getters and error action map, then content
 * comparison over many random pairs of constructor arguments. In the second test, a shared
 * similarity checker records whether each random pair drew equal values. The outcome of
 * isContentSame must agree with that record.
 */
package test.quest.adk.configuration.component;

import com.raldaro.adk.configuration.component.ActionFlowControl;
import com.raldaro.adk.configuration.component.CollectorContentComponent;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ErrorAction;
import com.raldaro.adk.util.collection.RandomGaggle;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class CollectorContentComponentTest extends MockBaseClass
{
    @Test
    public void testGetterMethods()
    {
        // ea1 and ea2 are separate objects with the same code and flow control. Only ea2 goes into
        // the map, but the contains check below looks for ea1, so it passes only if ErrorAction
        // equality compares values.
        ErrorAction ea1 = new ErrorAction(1, ActionFlowControl.IGNORE);
        ErrorAction ea2 = new ErrorAction(1, ActionFlowControl.IGNORE);

        Map<Integer, ErrorAction> errorActionMap = new HashMap<Integer, ErrorAction>();
        errorActionMap.put(ea2.getCodeAsInteger(), ea2);
        // The arguments are the library name, the thread-safe flag, the class name and the error
        // action map keyed by integer code.
        CollectorContentComponent cdp = new CollectorContentComponent("runtimeLibrary", true,
                                                                      "runtimeClassname", errorActionMap);

        assertEquals("Component Type not set correctly", cdp.getComponentType(), ComponentType.COLLECTOR_CONTENT);
        assertEquals("Collector library not correct", "runtimeLibrary", cdp.getRuntimeLibrary());
        assertTrue("Collector thread safe not correct", cdp.isThreadsafe());
        // Check Errors Actions
        assertTrue("Component properties not set correctly", cdp.getErrorActions().size() == 1);
        // Contains uses equals, so this verifies the stored ea2 counts as equal to ea1.
        assertTrue("Component properties not set correctly", cdp.getErrorActions().values().contains(ea1));
    }

    @Test
    public void testIsContentSame()
    {
        ErrorAction ea1 = new ErrorAction(1, ActionFlowControl.IGNORE);
        ErrorAction ea2 = new ErrorAction(1, ActionFlowControl.IGNORE);

        Map<Integer, ErrorAction> errorActionMap1 = new HashMap<Integer, ErrorAction>();
        errorActionMap1.put(ea1.getCodeAsInteger(), ea1);
        Map<Integer, ErrorAction> errorActionMap2 = new HashMap<Integer, ErrorAction>();
        errorActionMap2.put(ea2.getCodeAsInteger(), ea2);

        // Each pool includes null where the argument is an object, so comparisons with null fields
        // on one side or both are exercised.
        RandomGaggle<String> libraryNames = new RandomGaggle<String>(new String[] { null, "cat", "dog", "banana" });
        RandomGaggle<Boolean> threadSafes = new RandomGaggle<Boolean>(new Boolean[] { true, false });
        RandomGaggle<String>  classNames = new RandomGaggle<String>(new String[] { null, "same", "differ" });
        // The two maps are different instances with equal contents, both keyed by code 1.
        RandomGaggle<Map<Integer, ErrorAction>> errorActionMaps = new RandomGaggle<Map<Integer, ErrorAction>>(new Map[]
        {
            null, errorActionMap1, errorActionMap2
        });

        // One checker is shared by all four getRandomPair calls, so its flag covers the combined
        // result for all constructor arguments.
        RandomGaggle.RandomGaggleSimilarityChecker checker = new RandomGaggle.RandomGaggleSimilarityChecker();
        CollectorContentComponent ccc1;
        CollectorContentComponent ccc2;

        // 20000 random draws are used to cover the combinations of the four pools, with null,
        // equal and differing values.
        for (int index = 0; index < 20000; index++)
        {
            // The flag is reset to true at the start of each iteration so an earlier difference
            // does not carry into this one.
            checker.setValuesSame(true);
            RandomGaggle.RandomPair<String> libraryName = libraryNames.getRandomPair(checker);
            RandomGaggle.RandomPair<Boolean> threadSafe = threadSafes.getRandomPair(checker);
            RandomGaggle.RandomPair<String> className = classNames.getRandomPair(checker);
            RandomGaggle.RandomPair<Map<Integer, ErrorAction>> errorActionMap = errorActionMaps.getRandomPair(checker);

            // The first values of each pair build one component and the second values build the
            // other.
            ccc1 = new CollectorContentComponent(libraryName.getFirstValue(), threadSafe.getFirstValue(),
                                                 className.getFirstValue(), errorActionMap.getFirstValue());
            ccc2 = new CollectorContentComponent(libraryName.getSecondValue(), threadSafe.getSecondValue(),
                                                 className.getSecondValue(), errorActionMap.getSecondValue());
            boolean result = ccc1.isContentSame(ccc2);
            // After all four pairs are drawn, the checker's flag decides whether a match or a
            // mismatch is expected.
            if (checker.wereValuesSame())
                assertTrue("call to isContentSame should return true when both have same content", result);
            else
                assertFalse("call to isContentSame should return false when both have different content", result);

        }
    }

}
