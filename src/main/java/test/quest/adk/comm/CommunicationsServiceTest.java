/*
 * Tests the communications service both over real sockets and through mocked clients. Before each
 * test a service is created on a random port and the local canonical host name is resolved. Some
 * tests connect SocketClientComms clients to that host and port. Others inject mocked Client
 * objects through the service's test accessor and call messageReceived directly. Messages pass
 * from a client through the service to the registered message listeners, and connection events
 * reach the connection listeners. Results are recorded in counters, atomic references or queues,
 * and waitForCondition polls them until they match or the timeout expires. After each test the
 * environment is stopped.
 */
package test.quest.adk.comm;

import com.raldaro.adk.comm.Client;
import com.raldaro.adk.comm.ClientNotConnectedException;
import com.raldaro.adk.comm.ClientStatus;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.comm.CommunicationsServiceImpl;
import com.raldaro.adk.comm.ConnectionListener;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageListener;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.comm.authentication.Authenticator;
import com.raldaro.adk.comm.client.SocketClientComms;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.util.Condition;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.security.Role;
import com.raldaro.adk.util.xml.XMLHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.adk.TestInitializer;
import test.quest.fixtures.EnhancedExpectations;
import test.quest.fixtures.UnitTestEnvironment;
import test.quest.fixtures.UnitTestUtilities;

/**
 * <p>Description: Tests for {@link CommunicationsServiceImpl} </p>
 */
public class CommunicationsServiceTest extends MockBaseClass
{

	private static final Log log = new Log(CommunicationsServiceTest.class);

	/**
	 * Shared by all instances and used only by getPortNumber to choose each test's listening port.
	 */
	private static Random random = new Random();
	/**
	 * The "localhost" value lasts only until setup replaces it with the canonical local host name,
	 * which is what the socket tests connect to.
	 */
	private String hostname = "localhost";
	private final UnitTestEnvironment env = new UnitTestEnvironment();
	private CommunicationsServiceImpl commsService;
	/**
	 * Chosen anew before every test, so each service instance listens on its own port.
	 */
	private int port;

	public static int getPortNumber()
	{
		// nextInt(50000) yields 0 to 49999, so the port falls between 10000 and 59999 inclusive;
		// for example, 0 gives 10000 and 49999 gives 59999.
		return 10000 + random.nextInt(50000);
	}

	@BeforeClass
	public static void staticInitializer()
	{
		// Initialize the test environment
		TestInitializer.initTest();
	}

	@Before
	public void initCommsPlugin() throws Exception
	{
		// set up arrangements
		makeTestThreadSafe();
		// The port has to be chosen before the service is created, because the service is built to
		// listen on it.
		this.port = getPortNumber();

		// The cast to the implementation class is needed because tests call getTestAccessor and
		// messageReceived, which are used here only on CommunicationsServiceImpl; the empty
		// Property array supplies no extra settings.
		this.commsService = (CommunicationsServiceImpl) env.getOrCreateCommunicationsService(this.port, new Property[0]);
		this.hostname = InetAddress.getLocalHost().getCanonicalHostName();
	}

	@After
	public void tearDown()
	{
		// Stops the environment that created the service before the references are cleared.
		env.stop();

		this.commsService = null;
		this.hostname = null;
	}

	@Test
	public void testBinary() throws Exception
	{
		// Add a custom message add listener for BINARY_LOAD messages
		// only so that the handling of this message type does not
		// get intercepted in the communications plugin hierarchy.
		final CountingMessageListener list1 = new CountingMessageListener(MessageType.BINARY_LOAD);
		// The listener is registered for BINARY_LOAD only, and it throws on any other type, so a
		// misrouted message fails instead of being counted.
		this.commsService.addMessageListener(list1, MessageType.BINARY_LOAD);

		// Create the test client
		SocketClientComms client = new SocketClientComms(null);
		client.connect(this.hostname, this.port);

		// Fills the 100 bytes with the values 0 to 99, so a byte found at index i must equal i.
		ByteBuffer binArray = ByteBuffer.allocate(100);
		for (int i = 0; i < 100; i++)
		{
			binArray.put((byte) i);
		}
		// flip sets the limit to 100 and the position to 0; without it, no bytes would remain
		// between position and limit for the message to carry.
		binArray.flip();

		// Construct the message.
		Message msg = new Message(MessageType.BINARY_LOAD);
		msg.setBinaryData(binArray);

		// Send the message
		client.sendMessage(msg);

		// Wait for the message
		UnitTestUtilities.waitForCondition(new Condition()
		{
			@Override
			public boolean isTrue()
			{
				// count is written by the service's delivery thread and read here, so the
				// condition is polled until it reaches 1 or 5000 ms pass.
				return list1.count == 1;
			}
		}, 5000, "Timed out waiting for messages");

		// Ensure the correct message was received.
		assertEquals(1, list1.count);

		// Retrieve the last message
		Message recv = list1.lastMessage;
		assertEquals(MessageType.BINARY_LOAD, recv.getMessageType());

		// Assert correctness of the binary data
		ByteBuffer binData = recv.getBinaryData();
		assertNotNull("Binary data is null", binData);
		// A limit of exactly 100 shows that no bytes were lost or added on the way.
		assertEquals(100, binData.limit());

		for (int i = 0; i < 100; i++)
		{
			// The relative get advances the position one byte at a time, so the bytes are compared
			// in the order they were sent.
			assertEquals("Wrong byte at i = " + i, (byte) i, binData.get());
		}
	}

	@Test
	public void testLargeNonAsciiRoundTrip() throws Exception
	{
		// 3-byte and 4-byte UTF-8 characters: reads and 8192-char send blocks split some of them.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 20000; i++)
		{
			// Each pass adds three chars that take seven UTF-8 bytes (3 for the first char, 4 for
			// the surrogate pair), so 20000 passes give 60000 chars and 140000 bytes; at 8192
			// chars per block that is about eight send blocks.
			sb.append("\u20AC\uD834\uDD1E");
		}
		final String text = sb.toString();
		// The agent answers only the intact text, with the text as raw XML data.
		final Message reply = new Message(MessageType.HISTORICAL_SNAPSHOT);
		// The reply carries the text inside an ADK.Data element, and the client reads it back with
		// getXMLData().getText().
		reply.setXMLCharSequence("<ADK.Data>" + text + "</ADK.Data>");
		// The listener returns null unless the property matches exactly, and a null return sends
		// no reply, so any corruption on the way in shows up as a timeout.
		this.commsService.addMessageListener(message -> text.equals(message.getProperty("Text")) ? reply : null, MessageType.SIMPLE_MESSAGE);
		// An AtomicReference is used because the client's listener runs on a different thread from
		// the assertion.
		final AtomicReference<String> echo = new AtomicReference<>();
		SocketClientComms client = new SocketClientComms(null);
		client.connect(this.hostname, this.port);
		client.addMessageListener(message -> {
			if (message.getXMLData() != null) echo.set(message.getXMLData().getText());
			return null;
		});
		Message msg = new Message(MessageType.SIMPLE_MESSAGE);
		msg.setProperty("Text", text);
		client.sendMessage(msg);
		UnitTestUtilities.waitForCondition(() -> echo.get() != null, 10000, "Timed out waiting for the reply");
		// The reply travels back from the service to the client, so an exact match shows the text
		// survived the trip in both directions.
		assertEquals(text, echo.get());
		client.disconnect("test");
	}

	@Test
	public void testConnectionListeners() throws Exception
	{
		log.info("---- testConnectionListeners() ----");
		assertNotNull(this.commsService);
		assertTrue("Invalid plugin state", this.commsService.isStarted());

		// Add a couple connection listeners
		final CountingConnectionListener list1 = new CountingConnectionListener();
		final CountingConnectionListener list2 = new CountingConnectionListener();
		// Both listeners are registered before the client connects, so each one should see the
		// connect exactly once.
		this.commsService.addConnectionListener(list1);
		this.commsService.addConnectionListener(list2);

		// Create the test client
		SocketClientComms client = new SocketClientComms(null);
		client.connect(this.hostname, this.port);

		// Wait for it to connect.
		UnitTestUtilities.waitForCondition(new Condition()
		{
			@Override
			public boolean isTrue()
			{
				// The counts rise from 0 to 1 in both listeners only after the service has
				// accepted the socket client.
				return list1.clients == 1 && list2.clients == 1;
			}
		}, 5000, "Timed out waiting for messages");

		// Ensure that both listeners received the message
		assertEquals(1, list1.clients);
		assertEquals(1, list2.clients);

		// Remove one of the listeners and tear down the client
		this.commsService.removeConnectionListener(list2);
		client.disconnect("test");

		// Wait for client to disconnect.
		UnitTestUtilities.waitForCondition(new Condition()
		{
			@Override
			public boolean isTrue()
			{
				return list1.clients == 0 && list2.clients == 1;
			}
		}, 5000, "Timed out waiting for disconnect");

		// Assert correct disconnect noticed
		assertEquals(0, list1.clients);
		assertEquals(1, list2.clients);
	}

	@Ignore
	@Test
	public void testMessageQueue() throws Exception
	{
		// Ten clients each connect and send one message, then the service sends 15 messages to
		// each client from a separate thread per client; the test passes when every client has
		// queued more than 10.
		assertNotNull("Communications service can't be null", this.commsService);
		assertTrue("Communications service must be started", this.commsService.isStarted());

		SocketClientComms[] clients = new SocketClientComms[10];
		final List<ArrayBlockingQueue<String>> input = new ArrayList<>(clients.length);

		for (int i = 0; i < clients.length; i++)
		{
			clients[i] = new SocketClientComms(null);

			SocketClientComms client = clients[i];
			client.connect(this.hostname, this.port);
			assertTrue(client.isConnected());

			// The capacity of 1024 is well above the 15 pushed messages, so put does not block the
			// client's delivery thread.
			final ArrayBlockingQueue<String> q = new ArrayBlockingQueue<>(1024);
			input.add(q);

			Message message = new Message(MessageType.SIMPLE_MESSAGE);
			message.setProperty("SequenceNumber", "1");

			client.addMessageListener(new MessageListener()
			{
				@Override
				public Message processMessage(Message msg) throws ProcessMessageException
				{
					try
					{
						q.put(XMLHelper.toNiceString(msg.toXMLElement()));
					} catch (Exception e)
					{
						throw new ProcessMessageException("toXMLElement failed:", e);
					}
					return null;
				}
			});

			client.sendMessage(message);
		}

		final CommunicationsServiceImpl.TestAccessor testAccessor = this.commsService.getTestAccessor();
		UnitTestUtilities.waitForCondition(new Condition()
		{
			@Override
			public boolean isTrue()
			{
				// The test waits until the service has registered all ten connections before it
				// takes the list of clients.
				return testAccessor.getClientsCount() >= clients.length;
			}
		}, 10000);

		// Get the set of client connections
		final List<Client> clientList = testAccessor.getClients();
		assertEquals("Wrong number of clients", clients.length, clientList.size());

		// All sender threads share this single Message instance.
		final Message msg = new Message(MessageType.SIMPLE_MESSAGE);

		for (int ci = 0; ci < clientList.size(); ci++)
		{
			// A copy of the loop index is made because the anonymous Runnable can only capture a
			// value that does not change.
			final int ciCopy = ci;
			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					for (int i = 0; i < 15; i++)
					{
						try
						{
							CommunicationsServiceTest.this.commsService.sendTo(clientList.get(ciCopy).getUniqueName(), msg);
						} catch (ClientNotConnectedException e)
						{
							fail(e.toString());
						}
					}
				}
			});
			thread.start();
		}

		// Wait for each client to receive some messages.
		UnitTestUtilities.waitForCondition(new Condition()
		{
			@Override
			public boolean isTrue()
			{
				for (int i = 0; i < clients.length; i++)
				{
					// A size of 10 or fewer counts as not done, so each client needs at least 11
					// of its 15 messages.
					if (input.get(i).size() <= 10)
					{
						return false;
					}
				}
				return true;
			}
		}, 10000);

		assertTrue("service should be running", this.commsService.isStarted());

		for (int i = 0; i < clients.length; i++)
		{
			assertTrue("Client " + i + " received too few messages; only " + input.get(i).size() + ", messages: " + input.get(i), input.get(i).size() > 10);
			Socket socket = clients[i].getSocket();
			// Checks that the socket is still connected and open in both directions after the
			// burst of messages.
			assertTrue("Client " + i + " disconnected",
					socket.isConnected() && socket.isBound() && !socket.isInputShutdown() && !socket.isOutputShutdown());
			clients[i].disconnect("disconnect");
		}
	}

	@Test
	public void testGetAgentHostName() throws Exception
	{
		// Assure existence of comms plugin
		assertNotNull("CommunicationsPlugin not found", this.commsService);

		// Obtain the host name information from the API
		InetAddress localhost = InetAddress.getLocalHost();
		String simpleHostName = localhost.getHostName();
		assertNotNull("failed to get simple local host name", simpleHostName);
		String qualifiedHostName = localhost.getCanonicalHostName();
		assertNotNull("failed to get fully qualified local host name", qualifiedHostName);

		// Assert correctness against plugin API
		assertEquals("error getting simple host name", simpleHostName, this.commsService.getAgentHostName(false));
		assertEquals("error getting simple host name", qualifiedHostName, this.commsService.getAgentHostName(true));
	}

	@Test
	public void testReadOnlyUsers() throws ProcessMessageException
	{

		// The mock has TestClient's type, and only the expectations below decide how it behaves.
		final Client client = this.mock(TestClient.class);
		final AtomicReference<Message> messageRef = new AtomicReference<>();
		this.checking(new EnhancedExpectations()
		{
			{
				allowing(client).getUniqueName();
				ret("client");
				allowing(client).getUserName();
				ret("Bob");
				allowing(client).isConnected();
				retTrue();
				allowing(client).disconnect(with(any(String.class)), with(any(ClientStatus.class)), with(any(Boolean.class)));
				// oneOf means a second addMessage in this phase fails the mock expectations, and
				// capture stores the delivered reply in messageRef.
				oneOf(client).addMessage(with(capture(any(Message.class), messageRef)));
			}
		});

		// Simulate a message from this username that lacks the needed privileges
		this.commsService.getTestAccessor().addClient(client);

		Message msg = new Message(MessageType.CONFIGURATION_UPDATE);
		msg.setProperty("role", Role.READ_ONLY.toString());
		msg.setProperty("Sender", "client");

		// A CONFIGURATION_UPDATE from a read-only sender must be answered with a refusal, not
		// delivered.
		this.commsService.messageReceived("client", msg, client);

		// Expect response message of INSUFFICIENT_PRIVILEGES_RESPONSE
		assertNotNull("Expected a message", messageRef.get());

		Message message = messageRef.get();
		assertEquals("Wrong message type", MessageType.INSUFFICIENT_PRIVILEGES_RESPONSE, message.getMessageType());
		// The error text is built from getUserName, which the mock answers with "Bob".
		assertEquals("Wrong message", "Bob has insufficient privileges for this operation", message.getProperty("ErrorInformation"));

		// Register a message listener
		MessageListener messageListener = this.mock(MessageListener.class);
		// The listener is added only now, so it could not have received the refused update above.
		this.commsService.addMessageListener(messageListener);

		// Simulate a message is able to be received by a user that doesn't have permission

		Message msg2 = new Message(MessageType.CONFIGURATION_REQUEST);
		msg2.setProperty("role", Role.READ_ONLY.toString());
		msg2.setProperty("Sender", "client");

		// Message callback listener
		messageRef.set(null);
		final AtomicReference<Message> replyRef = new AtomicReference<>();
		this.checking(new EnhancedExpectations()
		{
			{
				oneOf(client).addMessage(with(capture(any(Message.class), replyRef)));
				oneOf(messageListener).processMessage(with(capture(any(Message.class), messageRef)));
				// The SIMPLE_RESPONSE returned by the listener is what the client's addMessage is
				// expected to receive into replyRef.
				ret(new Message(MessageType.SIMPLE_RESPONSE));
			}
		});

		commsService.messageReceived(hostname, msg2, client);

		UnitTestUtilities.waitForCondition(new Condition()
		{
			@Override
			public boolean isTrue()
			{
				return replyRef.get() != null;
			}
		}, 1000 * 60 * 60, "Expected a reply message");

		// Expect response message of CONFIGURATION_REQUEST
		assertEquals("Wrong message type", MessageType.CONFIGURATION_REQUEST, messageRef.get().getMessageType());
	}

	@Test
	public void testDisconnectRemoteClients()
	{
		// Mock up some clients
		final Client client1 = mock(Client.class, "client1");
		final Client client2 = mock(Client.class, "client2");
		final Client client3 = mock(Client.class, "client3");

		try
		{
			// Register some clients with the communcations plugin. There are three clients:
			// 1. local plugin (client1)
			// 2. remote connections (client2, and client3)
			checking(new EnhancedExpectations()
			{
				{
					// client1 is the local plugin
					allowing(client1).getUniqueName();
					ret("client1");
					allowing(client2).getUniqueName();
					ret("client2");
					allowing(client3).getUniqueName();
					ret("client3");
					// client1 is not remote and has no disconnect expectation, so any disconnect
					// call on it would break the mock expectations.
					allowing(client1).isConnected();
					retTrue();
					allowing(client1).isRemoteConnection();
					retFalse();
					allowing(client2).isConnected();
					retTrue();
					allowing(client2).isRemoteConnection();
					retTrue();
					allowing(client3).isConnected();
					retTrue();
					allowing(client3).isRemoteConnection();
					retTrue();

					// Make sure client2 and client3 were sent a disconnect
					oneOf(client2).disconnect("so long suckers", ClientStatus.REMOTE_NOT_ALLOWED, true);
					oneOf(client3).disconnect("so long suckers", ClientStatus.REMOTE_NOT_ALLOWED, true);
				}
			});

			commsService.getTestAccessor().addClient(client1);
			commsService.getTestAccessor().addClient(client2);
			commsService.getTestAccessor().addClient(client3);

			// Method under test
			commsService.disconnectRemoteClients("so long suckers");
		} finally
		{
			// Make sure the clients are removed from the communications plugin
			commsService.getTestAccessor().removeClient(client1);
			commsService.getTestAccessor().removeClient(client2);
			commsService.getTestAccessor().removeClient(client3);
		}
	}

	//--------------------------------------------------------------------------------
	// CLASS - TestClient
	//--------------------------------------------------------------------------------

	static class TestClient extends Client
	{
		public TestClient(CommunicationsService pCommsService, SocketChannelWrapper pSocketChannelWrapper
		                , Selector pIncomingSelector, Authenticator pAuthenticator, Selector pSelector) throws IOException
		{
			// Every instance gets the fixed user name "user" and the ADMIN role, and
			// pAuthenticator is not passed on.
			super(pCommsService, pSocketChannelWrapper, pIncomingSelector, "user", Role.ADMIN, pSelector);
		}

		@Override
		public void disconnect(String pReason, ClientStatus pStatus, boolean pSendReason)
		{
		}
	}

	//--------------------------------------------------------------------------------
	// CLASS - CountingMessageListener
	//--------------------------------------------------------------------------------

	private static class CountingMessageListener implements MessageListener
	{
		/**
		 * Raised by one for each message of the accepted type and read by the test thread while it
		 * waits.
		 */
		protected int count = 0;
		protected MessageType acceptType;
		protected Message lastMessage;

		public CountingMessageListener(MessageType accept)
		{
			this.acceptType = accept;
		}

		@Override
		public Message processMessage(Message message) throws ProcessMessageException
		{
			// Reject messages of the wrong type
			if (!message.getMessageType().equals(this.acceptType))
			{
				throw new IllegalArgumentException("Wrong message type received");
			}

			this.lastMessage = message;
			this.count++;
			// Returning null sends no reply to the sender.
			return null;
		}
	}

	//--------------------------------------------------------------------------------
	// CLASS - CountingConnectionListener
	//--------------------------------------------------------------------------------

	static class CountingConnectionListener implements ConnectionListener
	{
		/**
		 * volatile makes updates from the service's notification thread visible to the waiting
		 * test thread.
		 */
		protected volatile int clients = 0;

		@Override
		public void clientConnected(String uniqueName)
		{
			// Connects add one and disconnects subtract one, so the value is the number of clients
			// this listener currently sees as connected.
			this.clients++;
		}

		@Override
		public void clientDisconnected(String uniqueName)
		{
			this.clients--;
		}
	}
}
