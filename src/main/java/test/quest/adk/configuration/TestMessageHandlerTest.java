/*
 * Checks that TestMessageHandlerImpl reports TEST_CLIENT as its only message type, and that
 * processing such a message returns a SIMPLE_RESPONSE and marks the message's client as a test
 * client.
 */
package test.quest.adk.configuration;

import com.raldaro.adk.comm.Client;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.configuration.TestMessageHandlerImpl;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class TestMessageHandlerTest extends MockBaseClass {
	
	@Before
    public void beforeTest() {
       
    }
	
	@Test
	public final void testGetMessageTypes() {
		TestMessageHandlerImpl testMessageHandlerImpl = new TestMessageHandlerImpl();
		
		// Each check calls getMessageTypes again; the collection must be non-null and hold exactly
		// one entry, TEST_CLIENT.
		assertNotNull("Expected some message types", testMessageHandlerImpl.getMessageTypes());
		assertEquals("Expected one message type", 1, testMessageHandlerImpl.getMessageTypes().size());
		assertTrue("Expected message type of TEST_CLIENT", testMessageHandlerImpl.getMessageTypes().contains(MessageType.TEST_CLIENT));
		
		
		
	}

	
	@Test
	public final void testProcessTestClientMessage() throws ProcessMessageException {
		
		TestMessageHandlerImpl testMessageHandlerImpl = new TestMessageHandlerImpl();
		
		Client mockClient = mock (Client.class);
		
		Message message = new Message(MessageType.TEST_CLIENT);
		// The client is attached through the message's test accessor so the handler can reach it,
		// and the flag assertion later reads it back from that same mock.
		message.getTestAccessor().setClient(mockClient);
		
		Message response = testMessageHandlerImpl.processMessage(message);
		assertNotNull("Expected a response", response);
		assertEquals("Expected a response of type ", MessageType.SIMPLE_RESPONSE, response.getMessageType());
		
		assertTrue("Expected client to have test client flag set", mockClient.isTestClient());
		
	}


}
