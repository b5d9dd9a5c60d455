/*
 * Connects to an agent over a non-blocking socket channel, logs in, and then reads incoming
 * packets on a daemon reader thread. connect parses a location string into a host and port and
 * opens the channel with one selector for reads and another for writes. It then runs either the
 * compatibility handshake with authentication or, when a login token is present, a challenge-reply
 * fast login, and only then marks the client connected and starts the reader. The reader decodes
 * bytes as UTF-8, cuts off all text up to the last closing message tag, and queues it for a
 * separate extractor thread that parses and dispatches messages. Outgoing messages go through the
 * shared MessageOutputter under the instance lock, reconnecting to the last host and port when
 * needed, and a separate UDP broadcast routine discovers agents on the local network.
 */
package com.raldaro.adk.comm.client;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.Build;
import com.raldaro.adk.comm.CommsException;
import com.raldaro.adk.comm.CommunicationsServiceImpl;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageExtractor;
import com.raldaro.adk.comm.MessageOutputter;
import com.raldaro.adk.comm.SocketCommsUtils;
import com.raldaro.adk.comm.authentication.AuthenticationConnector;
import com.raldaro.adk.comm.authentication.Authenticator;
import com.raldaro.adk.comm.authentication.NoAuthenticator;
import com.raldaro.adk.comm.authentication.SSPIAuthenticator;
import com.raldaro.adk.comm.authentication.SocketAuthenticationConnector;
import com.raldaro.adk.comm.clientCompatibility.AgentCompatibilityResponse;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.AgentLogManager;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.security.Encryptor;
import com.raldaro.adk.util.xml.XMLHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Implements socket communications to the managed application via a client side connection.
 */
public class SocketClientComms extends AbstractClientComms implements Runnable, SocketCommsUtils.SocketCommsUtilsRecorder
{
	/** The default size for reading from the client.*/
    public static final int DEFAULT_READ_BUFFER_SIZE = 65536;
    
    /**
     * Tokens of the UDP discovery protocol: a query is leader, query word and reply port joined by
     * the delimiter, and a reply is accepted when its first two tokens are the leader and the
     * response word.
     */
    public static final String DISCOVERY_LEADER = "quest";
    public static final String DISCOVERY_QUERY = "discover";
    public static final String DISCOVERY_RESPONSE = "discovered";
    public static final String DISCOVERY_DELIMITER = ":";
    
    /**
     * The default timeout for waiting on a read to complete.  This should be long enough, since it will be used mostly during login.
     */
    public static final long DEFAULT_WAIT_ON_READ_TIMEOUT = 10000L;

	private static final Log log = new Log(SocketClientComms.class.getName());
	/**
	 * Used both by the reader thread's decoder and by the MessageOutputter for writes, so both
	 * directions use UTF-8.
	 */
	private static final Charset charset = Charset.forName("UTF-8");
    /**
     * Shared by all instances and read and set only inside a lock on SSPIAuthenticator.class, so
     * the SSPI initialisation runs once however many clients connect.
     */
    private static volatile boolean sspiInitialized = false;

    private SocketChannel socketChannel;
    /**
     * Set to this only when trace logging is enabled at connect time, so SocketCommsUtils gets the
     * hex dump and message callbacks; otherwise null.
     */
    private SocketCommsUtils.SocketCommsUtilsRecorder commsRecorder;
    /**
     * Milliseconds passed to SocketCommsUtils.getPacket for the handshake and fast login reads.
     */
    private long waitOnReadTimeout = DEFAULT_WAIT_ON_READ_TIMEOUT;
    /**
     * Thread running run(); it is interrupted and cleared in disconnect.
     */
    private Thread reader;
	/**
	 * Between reads this buffer is kept flipped, so bytes of a character split across reads stay
	 * in it until the next compact.
	 */
	private ByteBuffer readBuffer = ByteBuffer.allocate(DEFAULT_READ_BUFFER_SIZE);
    /**
     * Reads are selected here by the reader thread; writes use the separate writeSelector, which
     * is handed to the MessageOutputter.
     */
    private Selector socketSelector;
    private SelectionKey socketKey;
    private Selector writeSelector;
    private SelectionKey writeSelectionKey;
    private MessageOutputter messageOutputter;
    
    /**
     * Last host and port given to connect(String, int); sendMessage reconnects with them after the
     * connection is lost.
     */
    private String location;
    private int connectedPort;

    /**
     * A non-null token makes connect use fast login instead of the compatibility handshake and
     * authentication.
     */
    public SocketClientComms(byte[] pLoginToken)
    {
    	super(pLoginToken);
    }

    /**
     * Accepts host, host:port or host,suffix forms. Example: "agenthost:1234" gives host agenthost
     * and port 1234, while a non-numeric port keeps ENTERPRISE_COMMS_PORT. The colon split runs
     * first, so in "agenthost,SoO:99" the port 99 is then overridden by the SoO constant.
     */
    public void connect(String pLocation) throws CommsException
    {
        location = pLocation;
        int port = CommunicationsServiceImpl.ENTERPRISE_COMMS_PORT;
        int index = location.indexOf(':');
        // index > 0 means a colon at position 0 is not treated as a separator and stays part of
        // the host.
        if (index > 0)
        {
            try
            {
                port = Integer.parseInt(location.substring(index+1));
            }
            catch (NumberFormatException ignored) { }
            location = location.substring(0,index);
        }

        index = location.indexOf(",");
        if (index > 0)
        {
        	// Matching uses contains on the whole string, so the first branch in this order wins;
        	// an unrecognised suffix keeps the current port but is still cut off below.
        	if (location.contains(",SoSS"))
        	{
        		port = CommunicationsServiceImpl.SOSS_COMMS_PORT;
        	}
        	else if (location.contains(",Enterprise"))
        	{
        		port = CommunicationsServiceImpl.ENTERPRISE_COMMS_PORT;
        	}
        	else if (location.contains(",SSMS Plugin"))
        	{
        		port = CommunicationsServiceImpl.SSMS_COMMS_PORT;
        	}
        	else if (location.contains(",SoO"))
        	{
        		port = CommunicationsServiceImpl.SOO_COMMS_PORT;
        	}
        	else if (location.contains(",TSS"))
        	{
        		port = CommunicationsServiceImpl.TSS_COMMS_PORT;
        	}            	
            location = location.substring(0,index);
        }
        connect(location, port);
    }

    /**
     * Connects to the managed application using the specified host and port.
     * @param hostname
     * @param port
     * @throws CommsException if already connected, or if connecting or log-in fails.
     */
    public void connect(String hostname, int port) throws CommsException
    {
        if (isConnected())
        {
            throw new CommsException("Client already connected");
        }
        // Stored before anything is opened, so a later sendMessage reconnects to this endpoint
        // even if this attempt fails.
        location = hostname;
        connectedPort = port;
        if (log.isDebug())
        {
        	log.debug("Connecting SocketClientComms to " + hostname + ":" + port);
        }
        try
        {
            socketSelector = Selector.open();
            // This open blocks until the TCP connect completes; only afterwards is the channel
            // switched to non-blocking mode for selector use.
            socketChannel = SocketChannel.open(new InetSocketAddress(hostname,port));
            socketChannel.socket().setReceiveBufferSize(DEFAULT_READ_BUFFER_SIZE);
            socketChannel.configureBlocking(false);
            writeSelector = Selector.open();
            writeSelectionKey = socketChannel.register(writeSelector, SelectionKey.OP_WRITE);
			// The recorder choice is fixed here; changing the log level later does not affect it
			// until the next connect.
			commsRecorder = log.isTrace() ? this : null;

    		// With a wildcard local address the network id uses the loopback literal with the
    		// local port, otherwise the real local address; the remote host name follows in
    		// parentheses, as in "agenthost:51234 (server)".
    		if (socketChannel.socket().getLocalAddress().isAnyLocalAddress())
    		{
                setNetworkID("127.0.0.1:" + socketChannel.socket().getLocalPort()
                        + " (" + socketChannel.socket().getInetAddress().getHostName() + ")");
	        }
            else
            {
            	setNetworkID(socketChannel.socket().getLocalAddress().getHostAddress()
            			+ ":" + socketChannel.socket().getLocalPort()
                        + " (" + socketChannel.socket().getInetAddress().getHostName() + ")");
            }
            // The same channel is registered with both selectors, one for reads here and one for
            // writes above.
            socketKey = socketChannel.register(socketSelector, SelectionKey.OP_READ);

            messageOutputter = new MessageOutputter(socketChannel, writeSelector, charset);

            // Without a token the agent's compatibility response decides the authentication: SSPI,
            // none, or else failure. A response with no authenticationType property skips
            // authentication entirely.
            if (getLoginToken() == null)
            {
                AgentCompatibilityResponse response = performAgentClientCompatibilityHandshake();
                Authenticator authenticator = null;
                AuthenticationConnector authConnection = new SocketAuthenticationConnector(socketChannel);
                String authType = response.getProperty("authenticationType");
                if (authType != null)
                {
                    if (authType.equalsIgnoreCase("SSPI"))
                    {
                        // The class lock with the volatile flag keeps concurrent connects from
                        // initialising SSPI twice.
                        synchronized (SSPIAuthenticator.class)
                        {
                            if (!sspiInitialized)
                            {
                                SSPIAuthenticator.initialiseSSPIAuthenticator(true);
                                sspiInitialized = true;
                            }
                        }
                        authenticator = new SSPIAuthenticator();
                    }
                    else if (authType.equalsIgnoreCase("none"))
                    {
                        authenticator = new NoAuthenticator();
                    }
                    else
                    {
                        throw new CommsException("agent expects unknown type of authentication [" + authType + "]");
                    }
                    authenticator.doClientSideAuthentication(authConnection);
                }
            }
            else
            {
                // Fast login proves possession of the existing token instead of re-authenticating.
                fastLogin();
            }
        }
        catch (Exception ex)
        {
        	// Any failure, authentication errors included, closes whatever was opened and is
        	// rethrown as CommsException; connected() and the reader thread are reached only on
        	// success.
        	try { if (socketChannel != null) socketChannel.close(); } catch (IOException ignored) { }
        	try { if (socketSelector != null) socketSelector.close(); } catch (IOException ignored) { }
        	try { if (writeSelector != null) writeSelector.close(); } catch (IOException ignored) { }
        	throw new CommsException("Failed to connect socket to " + hostname + ":" + port + ": " + ex.getMessage(), ex);
        }
        // Must precede starting the reader, because run() loops only while isConnected() is true.
        connected();
        reader = new Thread(this);
        // As a daemon the reader does not keep the JVM running.
        reader.setDaemon(true);
        reader.setPriority(Thread.MIN_PRIORITY);
        reader.setName("SocketClientComms reader thread");
        reader.start();
    }

    /**
     * Challenge-response login: sends a challenge request with the build version, expects a
     * handshake-response element with a hex challenge attribute, and answers with the encrypted
     * hex of the token bytes followed by the challenge bytes. Example: token {1,2} and challenge
     * "0A0B" give reply bytes {1,2,10,11}.
     */
    private void fastLogin() throws IOException, ADKException
    {
        // create a challenge request
        sendString("<handshake-request clientVersion='"+ Build.getBuildVersion() +"' " + "type" +"='challenge'/>");

        // A null packet is treated as a timeout and aborts the login, which connect turns into a
        // CommsException.
        String packet = receiveString();
        if (packet == null)
        {
            throw new ADKException("Timed out waiting for fast login response");
        }
        // <handshake-response challenge='XYZ' />
        Element element = XMLHelper.parse(packet);
        if (!element.getName().equals("handshake-response"))
        {
            throw new ADKException("Wrong element name in fast login response");
        }
        Attribute attribute = element.getAttribute("challenge");
        if (attribute == null)
        {
            throw new ADKException("Missing challenge attribute in fast login response");
        }
        byte[] challengeBytes = null;
        try
        {
            challengeBytes = Strings.toBytes(attribute.getValue());
        }
        catch (ADKException adkex)
        {
            throw new ADKException("Reply property does not contain hex but '" + attribute.getValue() + "'");
        }
        // The reply array is exactly token length plus challenge length, filled by the two copies
        // below in that order.
        int replyLength = getLoginToken().length + challengeBytes.length;
        byte[] reply = new byte[replyLength];

        // the reply is the login token followed by the challenge bytes
        System.arraycopy(getLoginToken(), 0, reply, 0, getLoginToken().length);
        System.arraycopy(challengeBytes, 0, reply, getLoginToken().length, challengeBytes.length);
        sendString("<handshake-request reply='" + Encryptor.getInstance().encrypt(Strings.toHex(reply)) + "'/>");
    }

    /**
     * Decodes with the platform default charset, unlike the reader thread, which uses UTF-8.
     */
    private String receiveString() throws IOException
    {
        byte[] bytes = receiveBytes(waitOnReadTimeout);
        if (bytes != null)
        {
            return new String(bytes);
        }
        return null;
    }

    public boolean isConnected()
    {
        // Short-circuits, so the channel is consulted only while the base class reports connected.
        return super.isConnected() && socketChannel.isConnected();
    }

    /**
     * Sends the compatibility packet length-prefixed, reads the reply within waitOnReadTimeout and
     * rejects incompatible agents. Every failure, including the incompatibility CommsException
     * itself, is wrapped in a new CommsException.
     */
    private AgentCompatibilityResponse performAgentClientCompatibilityHandshake() throws CommsException
    {
        String clientCompatibilityString = constructCompatibilityHandshakePacket();
        byte [] clientCompatibilityBytes = clientCompatibilityString.getBytes();
        AgentCompatibilityResponse response = null;
        try
		{
			if (log.isTrace()) log.trace("Sending: " + clientCompatibilityString);
			sendBytes(clientCompatibilityBytes, true);

			if (log.isTrace()) log.trace("Receiving...");
			response = new AgentCompatibilityResponse(receiveBytes(waitOnReadTimeout));
			if (!isClientAcceptable(response))
			{
				throw new CommsException("Diagnostic Server is not compatible with this client: "+response.getResponseText());
			}
            return response;
		}
		catch (Exception ie)
		{
			throw new CommsException("Error connecting with Diagnostic Server", ie);
		}
    }

    private byte[] receiveBytes(long waitTime) throws IOException
    {
		// Passes the recorder only when trace logging was on at connect time.
		return SocketCommsUtils.getPacket(socketChannel, waitTime, commsRecorder);
    }

    /**
     * Sends the text as a packet prefixed with its length.
     * @param text
     * @throws IOException
     */
    public void sendString(String text) throws IOException
    {
        sendBytes(text.getBytes(), true);
    }

    /**
     * sendLength true asks SocketCommsUtils to prefix the packet with its length. The trace branch
     * logs every byte and the whole text, so it grows with the payload size.
     */
    public void sendBytes(byte[] bytes, boolean sendLength) throws IOException
    {
    	if (log.isTrace())
    	{
			log.trace("Sending "+bytes.length+" bytes: " +Arrays.toString(bytes) +"\nas string: "+new String(bytes));
    	}
		SocketCommsUtils.sendPacket(socketChannel, bytes, bytes.length, commsRecorder, sendLength, log.getLogLevel());
    }

    public Socket getSocket()
    {
        return socketChannel.socket();
    }

    /**
     * Calls disconnected(reason) first, then cancels keys and closes both selectors and the
     * channel. The read selector is woken before it is closed so a select blocked in the reader
     * returns. A second call skips the channel block because socketChannel is null by then.
     */
    public void disconnect(String reason)
    {
        if (log.isTrace())
        {
            log.trace("Disconnecting client comms", new Exception("Back Trace"));
        }
        else if (log.isDebug()) 
    	{
    		log.debug("Disconnecting client comms");
    	}
        disconnected(reason);
        if (socketChannel != null && socketChannel.isConnected())
        {
            try
            {
                if (writeSelectionKey != null)
                {
                    writeSelectionKey.cancel();
                }
                if (writeSelector != null)
                {
                    writeSelector.close();
                }
                if (socketKey != null)
                {
                    socketKey.cancel();
                }
                if (socketSelector != null) {
                    socketSelector.wakeup();
                    socketSelector.close();
                }
                if (socketChannel != null)
                {
                	socketChannel.close();
                }
                socketSelector = null;
            }
            catch (IOException ex)
            {
                log.error("Failed to disconnect socket properly", ex);
            }
            socketChannel = null;
        }
        if (reader != null)
        {
	        // Interrupting breaks the reader out of its 250 ms sleep; the reference is dropped
	        // either way.
	        reader.interrupt();
        }
        reader = null;
    }

    /**
     * Writes the message, reconnecting first if the connection was lost.
     *
     * @param msg
     * @return
     * @throws CommsException
     */
    public synchronized int sendMessage(Message msg) throws CommsException
    {
        if (log.isDebug())
        {
        	log.debug("SocketClient sending " + msg.getMessageType());
        }
        if (log.isTrace())
        {
            log.debug("SocketClient sending " + msg);
        }
        // A lost connection triggers a reconnect to the stored endpoint; if that fails, its
        // CommsException reaches the caller and nothing is sent.
        if (!isConnected())
        {
            connect(location, connectedPort);
        }
        // Still needed after the reconnect attempt, which can leave the channel closed if the
        // agent drops it at once.
        checkState();

        // The value from prepareMessage is what the caller gets back once the write succeeds.
        int ret = prepareMessage(msg);

        fireSendingMessage(msg);
        try
        {
            // Any write failure is wrapped in a CommsException; the connection is not closed here.
            msg.writeMessage(messageOutputter);
            return ret;
        }
        catch (Exception ex)
        {
        	throw new CommsException("Failed to send message", ex);
        }
    }

    private void checkState() throws CommsException
    {
        if (!isConnected())
        {
            throw new CommsException("Not connected to agent");
        }
    }

    /**
     * Runs on the extractor thread: parses the complete messages from the builder and passes each
     * to messageReceived in order. A null or empty result returns at once.
     */
    private void extractAndDispatchMessages(StringBuilder packetBuffer)
    {
        List<Message> messages = MessageExtractor.extractMessages(packetBuffer);
        if (messages == null || messages.size() == 0) {
            return;
        }
        for (Message message : messages)
        {
            messageReceived(message);
        }
        if (packetBuffer.length() < 8192 && packetBuffer.capacity() > DEFAULT_READ_BUFFER_SIZE)
        {
            if (log.isDebug()) log.debug("extractMessages: Shrinking buffer (capacity="+packetBuffer.capacity()+", length="+packetBuffer.length()+") for client "+this);
            packetBuffer.setLength(8192);
            if (log.isDebug()) log.debug("Shrinked buffer (capacity="+packetBuffer.capacity()+", length="+packetBuffer.length()+") for client "+this);
        }
    }   
    
    /**
     * Inner class that takes incomplete StringBuilder inputs off the main Thread and then
     * dispatches the messages to the application.
     */
    private class Extractor implements Runnable
    {
        /**
         * Unbounded queue of text chunks, each ending at a closing message tag. The single
         * extractor thread takes them in arrival order, so messages are dispatched in the order
         * received.
         */
        private final LinkedBlockingQueue<StringBuilder> queue = new LinkedBlockingQueue<StringBuilder>();

        /** Flag that controls the MessageExtractor shutdown. */
        private volatile boolean stopped = false;
        
        /**
         * Simple call that adds an incomplete XML packet to an internal queue for 
         * later async handling.
         * @param buffer the StringBuilder that contains one or more messages and/or partial messages.
         */
        protected void addToQueue(StringBuilder buffer)
        {
            // Never blocks, since the queue has no capacity limit, so the reader thread is not
            // slowed by slow dispatch.
            queue.add(buffer);
        }
        
        @Override
        public void run()
        {
            StringBuilder stringBuilder = null;            
            // The one-second poll timeout lets the loop see stopped within about a second after
            // run() sets it in its finally block.
            while (!stopped)
            {                
                try
                {
                    // Poll the queue for work. This will wait for work but also have
                    // a timeout to allow checking for shutdown.
                    stringBuilder = queue.poll(1, TimeUnit.SECONDS);
                    if (stringBuilder != null)
                    {
                        extractAndDispatchMessages(stringBuilder);
                    }
                }
                catch (InterruptedException ie)
                {
                    // An interrupt is ignored unless stopped is set, so only the flag ends this
                    // thread.
                    if (!stopped)
                    {
                        // keep polling unless shutting down
                        continue;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Reader thread loop: starts a MessageExtractor thread, then waits on the read selector and,
     * for each readable key, drains the channel until read returns zero or less. End of stream, a
     * closed channel or any read or decode error clears the login token and disconnects.
     */
    public void run()
    {
    	// Counts consecutive selects that returned no ready keys.
    	int selectorError = 0;
    	// A separate, dedicated thread for pulling messages
    	// out of the incoming StringBuilder
        Extractor extractor = new Extractor();
        Thread extractorThread  = new Thread(extractor);
        extractorThread.setName("MessageExtractor");
        extractorThread.start();
        // fields used to extract messages from the packet received
        final int endMessageLength = "</ADK.Message>".length();
		StringBuilder stringBuilder = new StringBuilder(10000);
        // decoder to turn the ByteBuffer into a {@link CharBuffer}; malformed and
        // unmappable input is reported rather than replaced
        final CharsetDecoder decoder = charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
        // Bytes of a character split across reads stay in readBuffer until the rest arrives. Any
        // decoding failure is caught below and handled like end of stream, which drops the
        // connection.
        readBuffer.clear();
        // Clearing then flipping leaves an empty buffer in read mode, the state every compact
        // below expects.
        readBuffer.flip();
        try
        {
	        while (isConnected() && socketSelector.isOpen())
	        {
	            try
	            {

	            	if (log.isDebug()) log.debug("Waiting on socketSelector.select()");
	            	try
	                {
	                	// Blocks until the channel is readable or the selector is woken, as
	                	// disconnect does.
	                	int i = socketSelector.select();
			            if (log.isDebug()) log.debug("socketSelector.select() returned "+i);
	                	// No ready keys, as after a wakeup, leads to a 250 ms sleep; 120 in a row,
	                	// about 30 seconds of sleeping, logs a warning and restarts the count.
	                	if (i == 0)
	                	{
	                		selectorError++;
	                		if (selectorError >= 120)
	                		{
			                    log.warn("Agent seems unresponsive...");
			                    selectorError = 0;
	                		}
	                		try
	    	            	{
	    	            		Thread.sleep(250);
	    	            	}
	    	            	catch (InterruptedException ie)
	    	            	{
	    	            	}
	                        continue;
	                	}
	                	else if ( i < 0 )
	                	{
	                		log.warn("Lost connection to agent... Disconnecting...");
	                		disconnect("Lost connection to agent");
	                		break;
	                	}
	                }
	            	catch (NullPointerException ex)
	            	{
	            		// This arises when disconnect has already set socketSelector to null; the
	            		// loop ends.
	            		log.error("Client "+this+" has disconnected.");
	            		break;
	            	}
	            	selectorError = 0;
	            	if (socketSelector == null)
	                {
	                	break;
	                }

	                Iterator<SelectionKey> it = socketSelector.selectedKeys().iterator();
	                while (it.hasNext())
	                {
	                    SelectionKey selKey = it.next();
	                    if (selKey.isReadable())
	                    {
	                        // Becomes false on end of stream or error, which triggers the
	                        // disconnect below.
	                        boolean lastConnected = socketChannel.isConnected() && socketChannel.isOpen();
	                        if (lastConnected)
	                        {
	                        	int read = 0;
	                            try
	                            {
	                            	do
	                            	{
	    	                            // compact moves leftover undecoded bytes to the front and
	    	                            // switches to write mode; flip after the read returns to
	    	                            // read mode. Example: 2 leftover bytes of a 3-byte
	    	                            // character plus 100 new bytes give 102 readable bytes.
	    	                            readBuffer.compact();
	    	                            read = socketChannel.read(readBuffer);
	    	                            readBuffer.flip();
	    	                            if (read > 0)
	    	                            {
	    	                                 // The flipped buffer starts at position 0, so its
	    	                                 // limit serves as the length in the append below.
	    	                                 CharBuffer charBuffer = CharBuffer.allocate(readBuffer.remaining());
	    	                                 // endOfInput false keeps an incomplete trailing
	    	                                 // character in readBuffer instead of treating it as
	    	                                 // malformed. A CharBuffer sized to the remaining
	    	                                 // bytes is large enough, since UTF-8 never yields
	    	                                 // more chars than bytes.
	    	                                 CoderResult result = decoder.decode(readBuffer, charBuffer, false);
	    	                                 if (result.isError())
	    	                                 {
	    	                                	 result.throwException();
	    	                                 }
	    	                                 charBuffer.flip();
	    	                                 if (charBuffer != null)
	    	                                 {
	    	                                	 // append the decoded bytes to the incoming stringBuilder 
	    	                                	 stringBuilder.append(charBuffer.array(), charBuffer.position(), charBuffer.limit());
	    	                                	 // need to check if there is a message or messages - so look for the
	    	                                	 // last location of </ADK.Message> in the stringBuilder - start at the back
	    	                                	 int endMessageIndex = stringBuilder.lastIndexOf("</ADK.Message>");
	    	                                	 // found a message, push it onto the queue and create a new stringBuilder
	    	                                	 // with the left over characters for the next incoming message
	    	                                	 if (endMessageIndex > -1)
	    	                                	 {
	    	                                		 // Example: for
	    	                                		 // "<ADK.Message>a</ADK.Message><ADK.Mes" the last
	    	                                		 // tag starts at 14, so len is 28, the first 28
	    	                                		 // characters are queued, and "<ADK.Mes" starts the
	    	                                		 // new builder.
	    	                                		 StringBuilder extractedStringBuilder = stringBuilder;
	    	                                		 // end of the last complete message
	    	                                		 int len = endMessageIndex + endMessageLength;
		    	                                	 // create new builder from the left overs
		    	                                	 stringBuilder = new StringBuilder(extractedStringBuilder.substring(len));
		    	                                	 // keep only the complete messages and hand them over
		    	                                	 extractedStringBuilder.setLength(len);
		    	                                	 // Ownership passes to the extractor; the reader
		    	                                	 // never touches this builder again because
		    	                                	 // stringBuilder now refers to the new one.
		    	                                	 extractor.addToQueue(extractedStringBuilder);
	    	                                	 }
	    	                                 }
	    	                            }
	                            	}
	    	                        while ( read > 0);

	                            }
	                            catch (Exception ioe)
	                            {
	                                log.error("SocketClientComms.run()",ioe);
	                                // Counting any exception in the drain loop as end of stream
	                                // makes it lead to a disconnect.
	                                read = -1;
	                            }
	                            
	                            if (log.isDebug()) log.debug("SocketClientComms received " + read + " bytes");
	                            if (read < 0)
	                            {
	                                lastConnected = false;
	                            }
	                        }
	                        if (!lastConnected)
	                        {
	                        	//we've seen an EOF - the connection is closed
	                            setLoginToken(null);    //We need to clear the login token here as we are forcibly disconnected from the client
	                            // With the token cleared, a later reconnect through sendMessage
	                            // runs the compatibility handshake instead of fast login.
	                            disconnect("lost connection");
	                        }
	                    }
	                    // The key must be removed from the selected set, or it stays there and is
	                    // processed again after the next select.
	                    it.remove();
	                }
	            }
	            catch (Exception ex)
	            {
	                // Errors outside the drain loop are logged and the loop goes on while the
	                // client is still connected.
	                log.error("Problem in SocketClientComms.run()", ex);
	            }
	        }
        }
        finally
        {
        	// Make sure we tell the extractor thread to stop
            extractor.stopped = true;
        }
    }

    /**
	 * Broadcasts a UDP discovery query and waits for replies from agents
	 * available on a local network.
	 * 
	 * @param discoveryPort
	 *            the UDP port used for discovery queries.
	 * @param listener
	 *            the discovery listener to be notified of any discovered agents.
	 */
	public void discoverLocalAgents(int discoveryPort, final DiscoveryListener listener)
	{
        // Replies arrive on a socket bound to a fixed local port; a bind failure lands in the
        // IOException handler and the method returns with no callbacks.
        DatagramSocket replySocket = null;
        DatagramSocket sendSocket = null;
        try
        {
        	// note that port MUST match expected discovery query port on the agent(s)
        	
        	// assume discovery responses occur within this number of milliseconds:
        	int socketTimeoutMS = 2500;
        	
        	// listen for discovery replies on this port:
        	int replyPort = 3844;
        	replySocket = new DatagramSocket(replyPort);
        	// assign a receive buffer that is reused for each reply packet
    		byte[] data = new byte[1024];
    		final DatagramPacket packetIn = new DatagramPacket(data, data.length);
        	
    		// build the discovery query message:
    		String query = DISCOVERY_LEADER + DISCOVERY_DELIMITER
    				+ DISCOVERY_QUERY + DISCOVERY_DELIMITER + replyPort;
    		
        	// The query goes out from an unbound socket to the broadcast address on discoveryPort;
        	// agents reply to the port named in the query text.
        	sendSocket = new DatagramSocket();
        	InetAddress broadcastAddress = InetAddress.getByName("255.255.255.255");
        	final DatagramPacket packetOut = new DatagramPacket(query.getBytes(), query.length(),
        			broadcastAddress, discoveryPort);
        	sendSocket.send(packetOut);
        	// Closed right after the single send; the finally block closes it again.
        	sendSocket.close();
        	if (log.isDebug())
        	{
        		log.debug("sending UDP discovery query to "+ packetOut.getAddress() + ":" + packetOut.getPort());
        		log.debug("receiving UDP discovery replies on "+ replySocket.getLocalAddress() + ":" + replySocket.getLocalPort());
        	}
        	
        	// Waits 2500 ms in all: after each packet or timeout the socket timeout is reset to
        	// the time left. Example: a reply at 1000 ms leaves a 1500 ms timeout for the next
        	// receive.
        	long currTimeMS = System.currentTimeMillis();
    		final long endTimeMS = currTimeMS + socketTimeoutMS;
    		
    		// wait for discovery responses from available agents:
    		while(currTimeMS < endTimeMS)
    		{
    			try
    			{
    				replySocket.setSoTimeout(socketTimeoutMS);
    				replySocket.receive(packetIn);
    				String message = new String(packetIn.getData(), packetIn.getOffset(), packetIn.getLength());
    				// Replies with five or more tokens carry host and port in tokens 2 and 3 and a
    				// description in token 4; shorter ones carry only a description in token 2,
    				// and the sender's address is used. Example:
    				// "quest:discovered:agenthost:9000:main" reports agenthost:9000.
    				String[] tokens = message.split(DISCOVERY_DELIMITER);
    				
    				// Host name and source port of the sender, used for logging and as the
    				// fallback address for short replies.
    				String address = packetIn.getAddress().getHostName() + ":" + packetIn.getPort();
    				
    				if (log.isDebug())
    				{
    					log.debug("UDP reply from "+ address + ": " + message);
    				}
    				
					// Packets whose first token is not the leader are ignored without logging.
					if (tokens[0].equalsIgnoreCase(DISCOVERY_LEADER))
					{
						if (tokens[1].equalsIgnoreCase(DISCOVERY_RESPONSE))
						{
							// If the token length is >= 5 we're dealing with a
							// newer client - previous clients build the message
							// differently.
							String description = tokens.length >= 5 ? tokens[4] : tokens[2];
							
							// If the token length is >= 5 we're dealing with a
							// newer client - previous clients build the message
							// differently.
							String advertisedAddress = tokens.length >= 5 ? (tokens[2]+":"+tokens[3]) : address;
							
							if (log.isDebug())
							{
								log.debug("    discovered agent at "+ advertisedAddress + ": "+ description);
							}
							// Only the address reaches the listener; the description is just
							// logged.
							listener.discoveredAgent(advertisedAddress);
						}
						else if (log.isDebug())
						{
							log.debug("unknown UDP message received from "+ address + ": ["+message +"]");
						}
					}
    			}
    			catch(SocketTimeoutException ignore)
    			{
    				// no more replies within the remaining time
                }
                finally
                {
                    // Runs after every receive, successful or timed out, so the loop always
                    // advances toward endTimeMS.
                    currTimeMS = System.currentTimeMillis();
                    socketTimeoutMS = (int)(endTimeMS - currTimeMS);
                }
            }
	    	replySocket.close();
		}
		catch (IOException ex)
		{
			// Failures end discovery at debug level only; the listener gets no error callback.
			log.debug("Discovery failed: "+ ex.getMessage());
		}
		finally
		{
			if (replySocket != null) replySocket.close();
			if (sendSocket != null) sendSocket.close();
		}
	}

	public void printHexDump(String label, byte[] bytes, int size)
	{
		// Recorder callback used by SocketCommsUtils when this instance is the commsRecorder;
		// dumps at TRACE level.
		AgentLogManager.printHexDump(log, Level.TRACE, label, bytes, size);
	}

	public void logMessage(String message)
	{
		// Recorder callback; output appears only while trace logging is on.
		if (log.isTrace())
		{
            log.trace(message);
		}
	}

    /**
     * Each call returns a new accessor bound to this instance.
     */
    public TestAccessor getTestAccessor()
    {
        return new TestAccessor();
    }

    /**
     * Gives tests access to internal state.
     */
    public class TestAccessor
    {

        /**
         * Injects a channel and marks the client connected without opening selectors or starting
         * the reader thread.
         */
        public void setSocketChannel(SocketChannel pSocketChannel)
        {
            socketChannel = pSocketChannel;
            connected();
        }

        public void setWriteSelector(Selector pWriteSelector)
        {
            writeSelector = pWriteSelector;
        }

        public void createMessageOutputter() throws IOException
        {
            // Built from the current fields, so setSocketChannel and setWriteSelector must be
            // called first.
            messageOutputter = new MessageOutputter(socketChannel, writeSelector, charset);
        }
    }
}
