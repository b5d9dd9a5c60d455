/*
 * Tests that ConnectionContentComponent's getters return its constructor arguments and that
 * isContentSame agrees with a randomized oracle. Each iteration draws a pair of values for every
 * constructor argument from small RandomGaggle pools. It builds one component from the first
 * values and one from the second, then expects isContentSame to be true exactly when the shared
 * similarity checker reports that every pair matched. Several pools include null, so null handling
 * is exercised on both sides.
 */
package test.quest.adk.configuration.component;

import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ConnectionContentComponent;
import com.raldaro.adk.configuration.component.ConnectionType;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.collection.RandomGaggle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class ConnectionContentComponentTest extends MockBaseClass {
    @Test
    public void testGetterMethods () {
        // The two raw lists and the DefinitionPath only satisfy the constructor; the assertions
        // cover the component type, connection type, idle timeout and collector name.
        ConnectionContentComponent cct = new ConnectionContentComponent(ConnectionType.AVAILABILITY, 10L, "collectorNameTest", new ArrayList(), new ArrayList(), new DefinitionPath());
        // Routine
        assertEquals ("getter returned incorrect value", cct.getComponentType(), ComponentType.CONNECTION_CONTENT);
        assertEquals ("getter returned incorrect value", cct.getConnectionType(), ConnectionType.AVAILABILITY);
        // Compares the returned timeout numerically against the 10L passed in.
        assertTrue ("getter returned incorrect value", cct.getIdleTimeoutMS() == 10L);
        assertEquals ("getter returned incorrect value", cct.getCollectorName(), "collectorNameTest");
    }

	@Test
	public final void testIsContentSame() {
	    // Each pool holds the candidate values for one argument. Null is included for the
	    // connection type, collector name, path lists and version detect path, but the idle
	    // timeout pool has no null because its values are unboxed with longValue.
	    RandomGaggle<ConnectionType> connectionTypes = new RandomGaggle<ConnectionType> (null, ConnectionType.AVAILABILITY, ConnectionType.ON_DEMAND, ConnectionType.VERSION_DETECT);
	    RandomGaggle<Long> idleTimeouts = new RandomGaggle<Long> (0L, 25L, 4000L);
        RandomGaggle<String> collectorNames = new RandomGaggle<String> (null, "cat", "dog", "banana");
        RandomGaggle<List<DefinitionPath>> onConnectPaths = new RandomGaggle<List<DefinitionPath>> ();
        // The list pool receives null twice and four distinct two-path lists, so a drawn pair can
        // match by both being null as well as by equal content.
        onConnectPaths.add (null);
        onConnectPaths.add (CollectionUtils.createList(
            new DefinitionPath ("/AGENT/PACKAGE=x/PROCEDURE=y"), new DefinitionPath ("/AGENT/PACKAGE=x/PROCEDURE=w")));
        onConnectPaths.add (CollectionUtils.createList(new DefinitionPath ("/AGENT/PACKAGE=t/PROCEDURE=a"), new DefinitionPath ("/AGENT/PACKAGE=t/PROCEDURE=b")));
        new RandomGaggle<List<DefinitionPath>> ();
        onConnectPaths.add (null);
        onConnectPaths.add (CollectionUtils.createList(
            new DefinitionPath ("/AGENT/PACKAGE=x/PROCEDURE=e"), new DefinitionPath ("/AGENT/PACKAGE=x/PROCEDURE=q")));
        onConnectPaths.add (CollectionUtils.createList(new DefinitionPath ("/AGENT/PACKAGE=t/PROCEDURE=t"), new DefinitionPath ("/AGENT/PACKAGE=t/PROCEDURE=x")));
        RandomGaggle<DefinitionPath> versionDetectPaths = new RandomGaggle<DefinitionPath> (null, new DefinitionPath ("/AGENT/PACKAGE=t/PROCEDURE=a"), new DefinitionPath ("/AGENT/PACKAGE=t/PROCEDURE=b"));

        RandomGaggle.RandomGaggleSimilarityChecker checker = new RandomGaggle.RandomGaggleSimilarityChecker();
        for (int index = 0; index < 20000; ++index) {
            // Reset to true at the start of every iteration, so the verdict read after the draws
            // covers only this iteration's six pairs. The test relies on each getRandomPair call
            // recording a mismatch in the shared checker.
            checker.setValuesSame (true);
            RandomGaggle.RandomPair<ConnectionType> connectionType = connectionTypes.getRandomPair (checker);
            RandomGaggle.RandomPair<Long> idleTimeout = idleTimeouts.getRandomPair (checker);
            RandomGaggle.RandomPair<String> collectorName = collectorNames.getRandomPair (checker);
            RandomGaggle.RandomPair<List<DefinitionPath>> onConnectPath = onConnectPaths.getRandomPair (checker);
            // The disconnect lists are drawn from the same pool as the connect lists, but as an
            // independent pair.
            RandomGaggle.RandomPair<List<DefinitionPath>> onDisconnectPath = onConnectPaths.getRandomPair (checker);
            RandomGaggle.RandomPair<DefinitionPath> versionDetectPath = versionDetectPaths.getRandomPair (checker);
            ConnectionContentComponent ccc1 = new ConnectionContentComponent(
                    connectionType.getFirstValue(),
                    idleTimeout.getFirstValue().longValue(),
                    collectorName.getFirstValue(),
                    onConnectPath.getFirstValue(),
                    onDisconnectPath.getFirstValue(),
                    versionDetectPath.getFirstValue());
            ConnectionContentComponent ccc2 = new ConnectionContentComponent(
                    connectionType.getSecondValue(),
                    idleTimeout.getSecondValue().longValue(),
                    collectorName.getSecondValue(),
                    onConnectPath.getSecondValue(),
                    onDisconnectPath.getSecondValue(),
                    versionDetectPath.getSecondValue());

            // Routine
            boolean result = ccc1.isContentSame (ccc2);

            // Validation
            if (checker.wereValuesSame()) {
                assertTrue ("call to isContentSame should return true when both have same content", result);
            }
            else {
                // A single differing argument among the six is enough to expect false, so
                // isContentSame must compare every argument, including the lists and the version
                // detect path.
                assertFalse ("call to isContentSame should return false when both have different content", result);
            }
        }
	}
}
