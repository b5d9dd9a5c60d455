/*
 * Tests Client against jMock mocks of its socket channel wrapper, socket, selectors and
 * communications service. createClientConnection declares exactly what building a client calls and
 * then builds one. createConnection adds the connected and open answers and fetches the client's
 * test accessor. Later tests use that accessor to clear the outgoing queue, swap in a write
 * selector and send the next message. The tests cover connection state, naming, sending,
 * disconnecting and remote-address detection.
 */
package test.quest.adk.comm;

import com.raldaro.adk.comm.Client;
import com.raldaro.adk.comm.ClientDisconnector;
import com.raldaro.adk.comm.ClientStatus;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageOutput;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.util.security.Role;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;

import org.apache.log4j.Logger;
import org.jmock.Expectations;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class ClientTest extends MockBaseClass
{
	private static final String	HOST_ADDRESS	= "1_2_3_4";

	private static final String	HOST_NAME		= "host";

	private static final String	USER				= "user";

	private static final int		PORT				= 54321;

	private CommunicationsService	commsService;

	private Client.SocketChannelWrapper	socketChannelWrapper;

	private Selector				readSelector;

	private Socket					socket;

	private InetAddress			inetAddress;

	private Client						client;

	private Client.ClientTestAccessor	testAccessor;

	/**
	 * Returned by the mocked getHostAddress. Its value is read when createClientConnection
	 * declares its expectations, so testIsRemote2 must change it before creating the connection.
	 */
	private String					address	= "1.2.3.4";

	private SocketChannel		socketChannel;

	private Selector				selector;

	private Role					role				= Role.NONE;

	private OutputStream			outputStream;
	

	@Before
	public void before()
	{
		makeTestThreadSafe();
		
		commsService = context.mock(CommunicationsService.class);

		socketChannelWrapper = context.mock(Client.SocketChannelWrapper.class);

		// This is named because several Selector mocks exist, and jMock needs distinct names for
		// mocks of the same type.
		readSelector = context.mock(Selector.class, "ReadSelector");

		socket = context.mock(Socket.class);

		socketChannel = mock(SocketChannel.class);

		inetAddress = context.mock(InetAddress.class);

		selector = mock(Selector.class);
		
		outputStream = mock(OutputStream.class);
	}

	/**
	 * Calls counted with oneOf or exactly fail the test if Client makes them more often. Adding or
	 * removing a socket lookup or a statistic update in Client therefore means changing these
	 * counts. The channel is set non-blocking and registered once for writing and once for
	 * reading.
	 */
	private Client createClientConnection() throws Exception
	{
		checking(new EnhancedExpectations()
		{
			{
				oneOf(socketChannelWrapper).configureBlocking(false);
				oneOf(socketChannelWrapper).register(with(any(Selector.class)), with(equal(SelectionKey.OP_WRITE)));
				oneOf(socketChannelWrapper).register(with(any(Selector.class)), with(equal(SelectionKey.OP_READ)));
				oneOf(socketChannelWrapper).getSocketChannel();
				ret(socketChannel);
				exactly(3).of(commsService).incStat(with(any(String.class)), with(any(Integer.class)));
				exactly(3).of(socketChannelWrapper).socket();
				will(returnValue(socket));
				oneOf(socket).getPort();
				will(returnValue(PORT));
				exactly(2).of(socket).getInetAddress();
				will(returnValue(inetAddress));
				oneOf(inetAddress).getHostName();
				will(returnValue(HOST_NAME));
				// allowing permits any number of calls, so only the counted expectations above
				// constrain the client.
				allowing(inetAddress).getHostAddress();
				ret(address);
				allowing(selector).select();
				ret(0);
				allowing(socketChannel).socket();
				ret(socket);
				allowing(socket).getOutputStream();
				ret(outputStream);
			}
		});

		return new Client(commsService, socketChannelWrapper, readSelector, USER, role, selector);
	}

	@Test
	public void testIsConnected1() throws Exception
	{
		createConnection(true, true);

		assertTrue("Connection was not connected:", client.isConnected());
	}
	
	/**
	 * An open answer of false alone makes the client report not connected, even though the channel
	 * says it is connected.
	 */
	@Test
	public void testIsConnected2() throws Exception
	{
		createConnection(true, false);

		assertFalse("Connection was connected:", client.isConnected());
	}
	
	@Test
	public void testIsConnected3() throws Exception
	{
		createConnection(false, false);

		assertFalse("Connection was connected:", client.isConnected());
	}

	/**
	 * Some basic expectations - used in most tests.
	 */
	private void createConnection(final boolean isConnected, final boolean isOpen) throws Exception
	{
		// allowing sets no limit on how often the client asks these questions, so the tests do not
		// depend on how many state checks it makes.
		checking(new Expectations()
		{
			{
				allowing(socketChannelWrapper).isConnected();
				will(returnValue(isConnected));
				allowing(socketChannelWrapper).isOpen();
				will(returnValue(isOpen));
			}
		});

		client = createClientConnection();

		assertNotNull("Client connection is null:", client);
		
		testAccessor = client.getClientTestAccessor();
		
		assertNotNull("Client connection test accessor is null:", testAccessor);

	}

	@Test
	public void testInitialize() throws Exception
	{
		createConnection(true, true);

		// For example "user (" + role + ") at 1_2_3_4/54321 (host)", built from the user, the
		// role, the underscored address, the port and the host name from the mocks.
		String fullName = USER + " ("+Role.NONE+") at " + HOST_ADDRESS + "/" + PORT + " (" + HOST_NAME + ")";

		assertEquals("Wrong client connection name:", fullName, client.getUniqueName());

		String toStringResult = client.getClass().getSimpleName() + "[" + fullName + "]" + " remote";

		assertEquals("Wrong toString result:", toStringResult, client.toString());
	}
	
	/**
	 * Clearing first drops anything queued while the client was built, so the count after
	 * addMessage is exactly 1. sendNextMessage must then flush the socket output stream once and
	 * make each listed statistic call once with exactly these values.
	 */
	@Test
	public void testSendMessage() throws Exception
	{
		createConnection(true, true);
		
		// Force clear outgoing queue so we have known state before the actual test.
		testAccessor.clearOutgoingMessageQueue();
		
		// Test behaviour of addMessage
		
		Message msg = createMessage();
		client.addMessage(msg);
		
		assertEquals("Invalid outgoing message queue size:", 1, client.getOutgoingMessageCount());
		
		// Add expectations related to send selector
		final Selector writeSelector = context.mock(Selector.class, "WriteSelector");
		
		// The named mock receives any select calls made while sending.
		testAccessor.setWriteSelector(writeSelector);
		
		context.checking(new Expectations()
		{
			{
				allowing(writeSelector).select();
				
				allowing(socketChannel).write(with(any(ByteBuffer.class))); 
				will(returnValue(1));
				allowing(socketChannel).socket(); 
				will(returnValue(socket));
				oneOf(outputStream).flush();
				oneOf(commsService).incStat("Bytes Sent", 107);
				oneOf(commsService).incStat("Messages Sent", 1);
				oneOf(commsService).incStat("Outgoing Queue(s) Total Size", 0);
				oneOf(commsService).incStat("Outgoing Queue(s) Processed", 1);
				oneOf(commsService).maxStat("Outgoing Queue(s) Maximum Size", 0);
			}
		});
		
		testAccessor.sendNextMessage();
		
	}
	
	/**
	 * removeClient must be called with this client exactly once; closing the channel and the
	 * selector is allowed but not required.
	 */
	@Test
	public void testDisconnectClosesConnectionLog() throws Exception
	{
		createConnection(true, true);

		checking(new Expectations()
		{
			{
				// Refused, so the disconnect runs on this thread.
				oneOf(commsService).runDisconnector(with(any(ClientDisconnector.class)));
				will(returnValue(false));
				allowing(socketChannelWrapper).close();
				allowing(selector).close();
				oneOf(commsService).removeClient(client);
			}
		});

		client.disconnect(null, ClientStatus.UNSPECIFIED, false);

		// The connection's log file (logger clients.<address>_<port> (<host name>)) is closed with it.
		assertFalse("Connection log file left open", Logger.getLogger("clients.1-2-3-4_" + PORT + " (" + HOST_NAME + ")").getAllAppenders().hasMoreElements());
	}
	
	private Message createMessage()
	{
		Message msg = new Message(MessageType.SIMPLE_MESSAGE);
		msg.setProperty("Message", "Unit test");
		return msg;
	}
	
	@Test
	public void testIsRemote1() throws Exception
	{
		createConnection(false, false);
		
		assertTrue("Wrong isRemoteConnection result:", client.isRemoteConnection());
		
		Enumeration<NetworkInterface> nicEnumerator = NetworkInterface.getNetworkInterfaces();
		while (nicEnumerator.hasMoreElements())
		{
			NetworkInterface networkInterface = nicEnumerator.nextElement();
			if (networkInterface.isUp())
			{
				Enumeration<InetAddress> addressEnumerator = networkInterface.getInetAddresses();
				while (addressEnumerator.hasMoreElements())
				{
					InetAddress inetAddress = addressEnumerator.nextElement();
					
					address = inetAddress.getHostAddress();
				}
			}
		}
	}
	
	/**
	 * Takes the last address of the last up network interface on this machine and has the mocked
	 * socket report it, so the client sees a local peer and must not count as remote. If no up
	 * interface has an address, address stays 1.2.3.4.
	 */
	@Test
	public void testIsRemote2() throws Exception
	{
		Enumeration<NetworkInterface> nicEnumerator = NetworkInterface.getNetworkInterfaces();
		while (nicEnumerator.hasMoreElements())
		{
			NetworkInterface networkInterface = nicEnumerator.nextElement();
			if (networkInterface.isUp())
			{
				Enumeration<InetAddress> addressEnumerator = networkInterface.getInetAddresses();
				while (addressEnumerator.hasMoreElements())
				{
					InetAddress inetAddress = addressEnumerator.nextElement();
					
					address = inetAddress.getHostAddress();
				}
			}
		}

		createConnection(false, false);
		
		assertFalse("Wrong isRemoteConnection result:", client.isRemoteConnection());
	}
	
	/**
	 * Keeps all text written to it in memory. write reports the whole text length as written and
	 * flush does nothing, so getTextWritten returns everything written so far.
	 */
	static class MessageOutputter implements MessageOutput
	{
		StringBuilder stringBuilder = new StringBuilder();

		@Override
		public void flush() throws IOException
		{
			// Ignore
		}

		@Override
		public int write(CharSequence text) throws IOException
		{
			stringBuilder.append(text);
			return text.length();
		}
		
		public String getTextWritten()
		{
			return stringBuilder.toString();
		}
	}
}
