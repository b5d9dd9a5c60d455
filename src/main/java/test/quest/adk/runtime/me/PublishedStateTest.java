/*
 * Checks the PublishedState constants: their numeric values, the lookup from a value back to a
 * constant, and the isConnectedTransition truth table, where the receiver is the new state and the
 * argument is the old one.
 */
package test.quest.adk.runtime.me;

import com.raldaro.adk.runtime.me.PublishedState;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class PublishedStateTest extends MockBaseClass {

    @Test
    public final void testGetValue() {
        // Values run 1 to 4 in the order CONNECTED, DELETED, DISABLED, OUTAGE.
        assertEquals("Wrong value", 1, PublishedState.CONNECTED.getValue());
        assertEquals("Wrong value", 2, PublishedState.DELETED.getValue());
        assertEquals("Wrong value", 3, PublishedState.DISABLED.getValue());
        assertEquals("Wrong value", 4, PublishedState.OUTAGE.getValue());
    }

    @Test
    public final void testFindPublishedStateByValue() {
        // Each value from testGetValue must map back to the same constant.
        assertEquals("findPublishedStateByValue() failed", PublishedState.findPublishedStateByValue(1), PublishedState.CONNECTED);
        assertEquals("findPublishedStateByValue() failed", PublishedState.findPublishedStateByValue(2), PublishedState.DELETED);
        assertEquals("findPublishedStateByValue() failed", PublishedState.findPublishedStateByValue(3), PublishedState.DISABLED);
        assertEquals("findPublishedStateByValue() failed", PublishedState.findPublishedStateByValue(4), PublishedState.OUTAGE);
    }

    @Test
    public final void testIsConnectedTransition() {
        //   newState              OldState()
        //                   null    CONNECTED DELETED DISABLED OUTAGE 
        // CONNECTED          T         F         T       T        T
        // DELETED            T         T         F       F        F
        // DISABLED           T         T         F       F        F
        // OUTAGE             T         T         F       F        F
        
    	// null
    	assertTrue("isConnectedTransition() failed", PublishedState.CONNECTED.isConnectedTransition(null));
    	
    	// CONNECTED
    	assertFalse("isConnectedTransition() failed", PublishedState.CONNECTED.isConnectedTransition(PublishedState.CONNECTED));
     	// Moving into CONNECTED from any other state counts as a connected transition.
     	assertTrue("isConnectedTransition() failed", PublishedState.CONNECTED.isConnectedTransition(PublishedState.DELETED));
     	assertTrue("isConnectedTransition() failed", PublishedState.CONNECTED.isConnectedTransition(PublishedState.DISABLED));
     	assertTrue("isConnectedTransition() failed", PublishedState.CONNECTED.isConnectedTransition(PublishedState.OUTAGE));

    	// DELETED
     	assertTrue("isConnectedTransition() failed", PublishedState.DELETED.isConnectedTransition(PublishedState.CONNECTED));
    	// Between the three non-connected states, including a state paired with itself, the result
    	// is false.
    	assertFalse("isConnectedTransition() failed", PublishedState.DELETED.isConnectedTransition(PublishedState.DELETED));
     	assertFalse("isConnectedTransition() failed", PublishedState.DELETED.isConnectedTransition(PublishedState.DISABLED));
     	assertFalse("isConnectedTransition() failed", PublishedState.DELETED.isConnectedTransition(PublishedState.OUTAGE));

    	// DISABLED
     	assertTrue("isConnectedTransition() failed", PublishedState.DISABLED.isConnectedTransition(PublishedState.CONNECTED));
    	assertFalse("isConnectedTransition() failed", PublishedState.DISABLED.isConnectedTransition(PublishedState.DELETED));
     	assertFalse("isConnectedTransition() failed", PublishedState.DISABLED.isConnectedTransition(PublishedState.DISABLED));
     	assertFalse("isConnectedTransition() failed", PublishedState.DISABLED.isConnectedTransition(PublishedState.OUTAGE));

    	// OUTAGE
     	assertTrue("isConnectedTransition() failed", PublishedState.OUTAGE.isConnectedTransition(PublishedState.CONNECTED));
    	assertFalse("isConnectedTransition() failed", PublishedState.OUTAGE.isConnectedTransition(PublishedState.DELETED));
     	assertFalse("isConnectedTransition() failed", PublishedState.OUTAGE.isConnectedTransition(PublishedState.DISABLED));
     	assertFalse("isConnectedTransition() failed", PublishedState.OUTAGE.isConnectedTransition(PublishedState.OUTAGE));
    }
}
