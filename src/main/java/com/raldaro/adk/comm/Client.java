package com.raldaro.adk.comm;

import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.i18n.I18n;
import com.raldaro.adk.util.i18n.LocaleManager;
import com.raldaro.adk.util.log.AgentLogManager;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.security.Role;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Level;

/**
 * Client class for the Communications Service. Handles all interaction with the connected client, including connection, data transfer and disconnection all handled by this class, operating in its own thread.
 *
 */
public class Client extends Job {

    /**
     * IPv4 loopback.
     */
    private static final String LOCAL_HOST_ADDRESS = "127.0.0.1";

    /**
     * Maximum number of messages to queue for sending to client. If there are more than this number then the queue is cleared.
     */
    public static final int MAX_CONNECTION_MESSAGE_QUEUE_SIZE = 1024;

    /**
     * Threshold for the number of messages waiting to be sent to a client.
     */
    public static final int WAITED_MSG_QUEUE_THRESHOLD = (int) (0.75d * (double) MAX_CONNECTION_MESSAGE_QUEUE_SIZE);

    public static final String STATUS_DISCONNECT = "DISCONNECT";

    public static final int MAX_DYNAMIC_BUFFER_CAPACITY = 65536;

    public static final int DEFAULT_DYNAMIC_BUFFER_CAPACITY = 8192;

    /**
     * Run time statistics for this connection.
     */
    private final Map<String, AtomicLong> stats = new HashMap<>();

    private static final Log log = new Log(Client.class.getName());
    private static final Charset charset = Charset.forName("UTF-8");

    private final SocketChannelWrapper socketChannel;

    private SelectionKey readSelectionKey;
    private Selector writeSelector;
    private SelectionKey writeSelectionKey;

    private String name = null;

    private ByteBuffer readBuffer = ByteBuffer.allocate(16384);

    /**
     * Never reset, so a client goes through disconnect only once.
     */
    private final AtomicBoolean disconnecting = new AtomicBoolean(false);

    private CharsetDecoder decoder;

    private final LinkedBlockingDeque<Message> outgoingMessageQueue = new LinkedBlockingDeque<>(MAX_CONNECTION_MESSAGE_QUEUE_SIZE);

    private StringBuilder packetBuffer = new StringBuilder(DEFAULT_DYNAMIC_BUFFER_CAPACITY);

    private String userName = "unknown";
    private Role userRole = Role.NONE;

    private final CommunicationsService commsService;

    /**
     * Volatile because doDisconnect reads it from other threads.
     */
    private volatile Thread messageSendingThread = null;

    private String threadQueueName = null;

    private String lastFailedWriteMessage = null;

    private Log connectionLog = null;
    private String connectionLogID = null;
    private boolean reportedEmptyQueue;
    private boolean testClient;

    /**
     * Create a new client.
     *
     * @param commsService Communications service that this client is connected to.
     * @param socketChannelWrapper socket to communicate with client
     * @param incomingSelector
     * @param userName user name of logging in user
     * @param userRole user role of logging in user
     * @param pSelector Optional new selector for use with new server port
     * @throws IOException If channel configuration fails.
     */
    public Client(CommunicationsService commsService, SocketChannelWrapper socketChannelWrapper, Selector incomingSelector, String userName, Role userRole, Selector pSelector) throws IOException {
        // The thread name is set twice below: first from the socket wrapper, then from the user
        // and address once they are known.
        super("");
        assert (userName != null) : "userName argument cannot be null";
        assert (userRole != null) : "userRole argument cannot be null";

        this.decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);

        this.commsService = commsService;

        super.setName("Client[" + socketChannelWrapper + "]");

        this.socketChannel = socketChannelWrapper;

        // The channel must be non-blocking before it can be registered with a selector.
        socketChannelWrapper.configureBlocking(false);

        // Writes use the selector passed in and reads use the shared incoming selector; the read
        // key carries this client as its attachment.
        this.writeSelector = pSelector;
        this.writeSelectionKey = socketChannelWrapper.register(this.writeSelector, SelectionKey.OP_WRITE);
        messageOutputter = new MessageOutputter(socketChannelWrapper.getSocketChannel(), writeSelector, charset);

        this.readSelectionKey = socketChannelWrapper.register(incomingSelector, SelectionKey.OP_READ);
        this.readSelectionKey.attach(this);

        // Initialise statistics.
        incStat("Receive Buffer Resizes", 1);
        // Together with the resize count above, this puts the initial 8192-char buffer into the
        // resize totals.
        incStat("Receive Buffer Combined Size", packetBuffer.capacity());
        incStat("Connections Total", 1);

        // Set user details
        this.userRole = userRole;
        this.userName = userName;

        // Get the address of the connecting client.
        InetAddress clientInetAddress = socketChannelWrapper.socket().getInetAddress();
        String hostAddress = clientInetAddress.getHostAddress();

        String address = hostAddress + ":" + socketChannelWrapper.socket().getPort();

        // Try resolving remote hostname, might fail.
        try {
            // Any exception here leaves the address as ip:port and is only logged.
            String hostname = socketChannelWrapper.socket().getInetAddress().getHostName();
            address = address + " (" + hostname + ")";
        } catch (Exception e) {
            log.error("Failed to retrieve remote hostname", e);
        }

        this.name = userName + " (" + userRole + ") at " + address.replace('.', '_').replace(':', '/');
        super.setName("Client[" + this.name + "]");

        connectionLogID = address;
        connectionLog = ConnectionLogFactory.getLogger(address);
        if (connectionLog.isDebug()) {
            connectionLog.debug("Client connection established: " + this);
        }

        // Is this a remote connection?
        // We assume remote only if the client is connecting from a different machine as the server.
        if (clientInetAddress.getHostAddress().equals(LOCAL_HOST_ADDRESS)) {
            remoteConnection = false;
        } else {
            remoteConnection = true;
            try {
                // Stays remote unless the client address equals an address on one of this
                // machine's interfaces that is up; if the interfaces cannot be listed, it stays
                // remote.
                Enumeration<NetworkInterface> nicEnumerator = NetworkInterface.getNetworkInterfaces();
                while (nicEnumerator.hasMoreElements()) {
                    NetworkInterface networkInterface = nicEnumerator.nextElement();
                    if (networkInterface.isUp()) {
                        Enumeration<InetAddress> addressEnumerator = networkInterface.getInetAddresses();
                        while (addressEnumerator.hasMoreElements()) {
                            InetAddress inetAddress = addressEnumerator.nextElement();
                            if (inetAddress.getHostAddress().equalsIgnoreCase(clientInetAddress.getHostAddress())) {
                                this.remoteConnection = false;
                                break;
                            }
                        }
                    }
                }
            } catch (SocketException socketException) {
                log.error("Error obtaining network card details", socketException);
            }
        }

        if (log.isDebug()) {
            log.debug("Received connection from " + this);
        }
    }

    /**
     * The token, as hex, and the role are sent only when sendToken is set; keep-alive is allowed
     * only after the acknowledgement has been queued.
     */
    public void sendLoginAcknowledgement(byte[] loginToken, boolean sendToken) {
        Message message = new Message(MessageType.SIMPLE_MESSAGE);
        if (sendToken) {
            message.setProperty("loginToken", Strings.toHex(loginToken));
            message.setProperty("role", this.userRole.toString());
        }
        addMessage(message);
        keepAliveAllowed = true;
    }

    private volatile boolean keepAliveAllowed;

    public boolean isKeepAliveAllowed() {
        return keepAliveAllowed;
    }

    /**
     * Returns the name of the host this connection is from.
     *
     * @return The name of the host this connection is from.
     */
    private String getClientHost() {
        return socketChannel.socket().getInetAddress().getHostName();
    }

    /**
     * Returns an indication of whether this client is connected.
     *
     * @return True if connected.
     */
    public boolean isConnected() {
        // Needs the channel to be both connected and open.
        return socketChannel != null && socketChannel.isConnected() && socketChannel.isOpen();
    }

    /**
     * Closes this client.
     */
    private void close() {
        if (log.isDebug()) {
            log.debug("Closing connection for " + this);
        }
        // Selection keys are cancelled before the channel and the write selector are closed;
        // errors are logged, not thrown.
        try {
            if (readSelectionKey != null) {
                readSelectionKey.cancel();
            }
            if (writeSelectionKey != null) {
                writeSelectionKey.cancel();
            }
        } catch (Exception e) {
            log.error("Error closing selection keys", e);
        }

        try {
            socketChannel.close();
            writeSelector.close();
        } catch (Exception e) {
            log.error("Error closing socket for " + this, e);
        }
    }

    /**
     * Returns this connection as a string
     *
     * @return Returns this connection as a string
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + (name != null ? name : "<unknown_client_connection>") + "] " + (isRemoteConnection() ? "remote" : "local");
    }

    /**
     * Does the inital reading of messages.
     *
     */
    void readMessages() {

        boolean readError = false;
        int bytesRead = 0;

        if (isConnected()) {

            try {
                // The read buffer is reused for each read and holds at most 16384 bytes; bytes of
                // an incomplete character stay in it for the next read. Decoded text is appended
                // to packetBuffer, which carries incomplete input over to the next read.

                // Read text from the channel.
                bytesRead = this.socketChannel.read(this.readBuffer);

                if (log.isDebug()) {
                	AgentLogManager.printHexDump(log, Level.TRACE, "Received", this.readBuffer.array(), bytesRead);
                }
                
                readBuffer.flip();
                // The decoder reports bad UTF-8 instead of replacing it, so invalid input throws
                // here and the bytes of this read are not appended.
                CharBuffer chars = CharBuffer.allocate(this.readBuffer.remaining());
                CoderResult result = decoder.decode(this.readBuffer, chars, false);
                this.readBuffer.compact();
                if (result.isError()) {
                    result.throwException();
                }
                chars.flip();
                packetBuffer.append(chars);

                incStat("Bytes Received", bytesRead);
                incStat("Reads", 1);
            } catch (CharacterCodingException characterCodingException) {
                // Error decoding client's stream
                log.error("Error decoding data read from " + this, characterCodingException);
                log.error(this.readBuffer + "");
                this.readBuffer.clear();
                decoder.reset();
            } catch (IOException ioe) {
                if (log.isDebug()) {
                    log.debug("IOException reading from " + this, ioe);
                }
                // Socket error.
                bytesRead = -1;
                incStat("Read Errors", 1);
            }

            // A read of zero bytes does nothing. After a decoding error bytesRead is still
            // positive, so text already buffered is processed.
            if (bytesRead > 0) {
                if (log.isDebug()) {
                    log.debug("decoded input = " + packetBuffer.toString());
                }
                // We got a message so process it.
                processMessages();
            } else if (bytesRead < 0) {
                readError = true;
                incStat("Connections Aborted", 1);
            }
        }

        if (log.isDebug()) {
            log.debug("Received " + bytesRead + " bytes of data from " + this);
        }
        if (readError) {
            disconnectSilently();
        }
    }

    void disconnectSilently() {
        disconnect(null, ClientStatus.UNSPECIFIED, false);
    }

    /**
     * Disconnect this client, in a separate thread, letting go of any remaining messages.
     *
     * @param reason reason for disconnection
     * @param status
     */
    public void disconnect(final String reason, final ClientStatus status, final boolean sendReason) {

        if(log.isDebug()) {
            log.debug(this.getName() + ".disconnect(" + reason + ", " + status + ", " +sendReason + ")");
        }

        // Only the first caller gets past this; every later call, from any thread, returns at
        // once, so the disconnect work runs at most once per client.
        if (disconnecting.getAndSet(true)) {
            if(log.isDebug()) {
                log.debug(this.getName() + ".disconnect: already disconnecting");
            }
            return;
        }

        // Cancelling the read key before any handoff stops the incoming selector from offering
        // this channel for more reads.
        if (this.readSelectionKey != null) {
            this.readSelectionKey.cancel();
        }

        // When the service does not accept the disconnector, the disconnect runs on the calling
        // thread instead.
        if (!this.commsService.runDisconnector(new ClientDisconnector(this, reason, status, sendReason))) {
            // Couldn't disconnect with a separate thread so actually disconnect.
            doDisconnect(reason, status, sendReason);
        }

    }

    void doDisconnect(final String pReason, final ClientStatus status, final boolean sendReason) {

        if (log.isDebug()) {
            log.debug(this + " - doDisconnect started");
        }

        if (this.readSelectionKey != null) {
            this.readSelectionKey.cancel();
        }

        // The status's default text is used only when no reason was given and the status is not
        // compatible; a null reason with a compatible status sends nothing.
        final String reason = pReason == null && !status.isCompatible() ? status.getDefaultText() : pReason;

        if (reason != null && sendReason) {
            Message errorMessage = new Message(MessageType.ERROR_RESPONSE);
            String locale = Locale.getDefault().toString();
            errorMessage.setProperty("Locale", locale);
            errorMessage.setProperty("ErrorMessageKey", reason);
            errorMessage.setProperty("ErrorInformation", I18n.toLocalizedString(LocaleManager.getLocale(locale), reason));
            errorMessage.setProperty("ErrorDetails", "");
            errorMessage.setProperty("ErrorCodeInternal", Integer.toString(status.getStatusCode()));
            errorMessage.setProperty("ErrorCategory", "");

            try {
                if (log.isDebug()) {
                    log.debug(this + " - about to write disconnect reason " + errorMessage);
                }
                int bytesWritten = errorMessage.writeMessage(messageOutputter);
                incStat("Bytes Sent", bytesWritten);
                this.logClientMessage(errorMessage);
                if (bytesWritten > 0) {
                    // The half-second pause happens only after a non-empty write, and always
                    // before the socket is closed further down.
                    Thread.sleep(500);
                }
                assert errorMessage.getMessageType() != null : "Message type must be specified: " + errorMessage.toCompleteString();
                errorMessage.getMessageType().addProcessingTime(0);
            } catch (Exception ignore) {
                // ignore, we're disconnecting anyway.
            }
        }

        // The sending thread itself skips this block, since a thread joining itself would only
        // wait out the timeout. Other callers stop the send loop, drop pending messages, interrupt
        // any blocked poll or write and wait at most 5 s.
        if (this.messageSendingThread != null && Thread.currentThread() != this.messageSendingThread) {
            if (log.isDebug()) {
                log.debug("Notifying reader thread for " + this);
            }
            this.cancel();
            this.outgoingMessageQueue.clear();
            boolean toInterrupt = this.isRunning();
            if (toInterrupt) {
                if (log.isDebug()) {
                    log.debug("Reader thread has to be interrupted for " + this);
                }
                this.messageSendingThread.interrupt();
                try {
                    this.messageSendingThread.join(5000);
                } catch (InterruptedException ex) {
                }
            }
            // Cleared whether or not the join finished, so a later call will not interrupt the
            // thread again.
            this.messageSendingThread = null;
        }
        // allow waiting message sending threads to terminate while we give them half a second to complete (sleep isn't interrupted).
        TimeUtils.deepSleep(500);

        // Close any connection.
        close();

        if (log.isDebug()) {
            log.debug(this + " -disconnecting client");
        }
        // Always reached, whether or not the socket was still connected above.
        this.commsService.removeClient(this);

        if (connectionLog.isDebug()) {
            connectionLog.debug(this + " - connection closed");
        }
        ConnectionLogFactory.releaseLogger(connectionLogID);
    }

    /**
     * Returns the unique name assigned to this client (if there is one) and indicates that this client has registered successfully.
     *
     * @return The unique name assigned to this client (if there is one) and indicates that this client has registered successfully.
     */
    public String getUniqueName() {
        return name;
    }

    /**
     * @param role the role to set
     */
    void setRole(Role role) {
        userRole = role;
    }

    private CommunicationsServiceImpl.LoginDetails loginDetails;

    public void setLoginDetails(CommunicationsServiceImpl.LoginDetails pLoginDetails) {
        this.loginDetails = pLoginDetails;
    }

    public CommunicationsServiceImpl.LoginDetails getLoginDetails() {
        return this.loginDetails;
    }

    /**
     * Returns an indication of whether this client is connected remotely.
     *
     * @return true if this client is connected remotely.
     */
    public boolean isRemoteConnection() {
        return remoteConnection;
    }

    private boolean remoteConnection = false;

    private MessageOutputter messageOutputter;

    /**
     * Message sending thread.
     */
    @Override
    public void runJob() {
        synchronized (this) {
            // Recorded so doDisconnect can interrupt and join this thread.
            messageSendingThread = Thread.currentThread();
        }

        while (!isCancelled()) {
            try {
                sendNextMessage();
            } catch (Exception ex) {
                // The same failure text is logged only once in a row; a successful send resets
                // lastFailedWriteMessage.
                if (lastFailedWriteMessage == null || !lastFailedWriteMessage.equalsIgnoreCase(ex.getMessage())) {
                    if (log.isDebug()) {
                        log.debug("Error occured sending message to client " + this, ex);
                    }
                    lastFailedWriteMessage = ex.getMessage();
                }
                // Any failure ends the loop: a disconnect is requested with the failure text to be
                // sent as the reason, and this thread returns.
                disconnect(ex.getMessage() != null ? ex.getMessage() : ex.toString(), ClientStatus.UNSPECIFIED, true);
                return;
            }
        }
    }

    /**
     * Add a new message to the outgoing queue.
     *
     * @param msg New message to add
     * @return true if connected
     */
    public boolean addMessage(Message msg) {
        // if this client has disconnected and is in the process of shutting down its services, don't attempt to send it any more messages.
        if (!this.isConnected()) {
            // This is the only path that returns false: the channel is closed or not connected.
            return false;
        }

        if (log.isDebug()) {
            log.debug(this + ": adding " + msg.getMessageType() + " message" + "\n\t\toutgoingMessageCount is " + getOutgoingMessageCount());
        }

        // offer never blocks. When all 1024 slots are taken, the new message and every queued one
        // are discarded and a single error message takes their place; the method still returns
        // true.
        if (!outgoingMessageQueue.offer(msg)) {
            log.error("More than " + MAX_CONNECTION_MESSAGE_QUEUE_SIZE + " messages queued for client " + this + ". Truncating message queue and attempting to inform client.");

            Message errMsg = new Message(MessageType.ERROR_RESPONSE);
            errMsg.setProperty("ErrorInformation", "Message Queue size limit exceeded");
            errMsg.setProperty("ErrorDetails", "More than " + MAX_CONNECTION_MESSAGE_QUEUE_SIZE + " messages were queued for " + this + ". These messages have been discarded.");
            errMsg.setProperty("ErrorCategory", "Communications");
            errMsg.setProperty("ErrorCodeInternal", "201");

            outgoingMessageQueue.clear();
            // This can only fail if other threads refill the queue between the clear and this
            // offer.
            if (!outgoingMessageQueue.offer(errMsg)) {
                log.error("Client " + this + " is being flooded with so many messages that clearing the message queue failed.");
            }
        }

        return true;
    }

    /**
     * Obtain and send on the next message to the client.
     *
     * @throws Exception if a problem occurs sending the next message.
     */
    private void sendNextMessage() throws Exception {
        // Wait for the next message to send.
        Message msg = null;

        try {
            // The 200 ms timeout makes the loop in runJob recheck isCancelled at least that often;
            // an interrupt or an empty queue returns without sending.
            msg = this.outgoingMessageQueue.poll(200L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return;
        }

        if (msg == null) {
            return;
        }

        // An empty queue is logged once until messages appear again. The count is taken after this
        // message was removed, so 0 means it was the last one.
        if (log.isDebug()) {
            int outgoingMessageCount = getOutgoingMessageCount();
            if (outgoingMessageCount == 0) {
                if (!reportedEmptyQueue) {
                    reportedEmptyQueue = true;
                    log.debug(this + ": outgoingMessageCount is 0");
                }
            } else {
                reportedEmptyQueue = false;
                log.debug(this + ": outgoingMessageCount is " + outgoingMessageCount);
            }
        }

        // Calculate message queue statistics
        incStat("Outgoing Queue(s) Total Size", this.getOutgoingMessageCount());
        incStat("Outgoing Queue(s) Processed", 1);
        maxStat("Outgoing Queue(s) Maximum Size", this.getOutgoingMessageCount());

        try {
            int bytesWritten = msg.writeMessage(messageOutputter);
            incStat("Bytes Sent", bytesWritten);
            this.logClientMessage(msg);
            assert msg.getMessageType() != null : "Message type must be specified: " + msg.toCompleteString();
            msg.getMessageType().addProcessingTime(0);
        } catch (ClosedByInterruptException ignore) {
            // NIO closes the channel when the writing thread is interrupted; this is treated as
            // the end of sending, not as a failure, so nothing is rethrown.
            lastFailedWriteMessage = null;
            return;
        } catch (Exception exception) {
            assert msg.getMessageType() != null : "Message type must be specified: " + msg.toCompleteString();
            msg.getMessageType().addException(0);
            if ((lastFailedWriteMessage == null || !lastFailedWriteMessage.equalsIgnoreCase(exception.getMessage())) && log.isWarn()) {
                log.warn("sendNextMessage() failed:\n" + msg.toString(), exception);
            }
            lastFailedWriteMessage = exception.getMessage();
            // Rethrown so runJob disconnects the client with this failure text as the reason.
            throw exception;
        }
        lastFailedWriteMessage = null;

        incStat("Messages Sent", 1);
    }

    /**
     * log message send.
     *
     * @param msg
     */
    private void logClientMessage(Message msg) {
        // Logging of messages.
        if (log.isTrace()) {
            // Full dump
            log.trace("Send: " + this + " msg=" + msg.toString());
        } else if (log.isDebug()) {
            // Shortened dump
            log.debug("Send: " + this + " msg=" + Strings.shortenedString(msg.toString(), 128));
        }

        if (connectionLog.isTrace() && ConnectionLogFactory.shouldTrace(msg)) {
            // Full dump
            connectionLog.trace("Sent: " + msg.toCompleteString());
        } else if (connectionLog.isDebug()) {
            // Shortened dump
            connectionLog.debug("Sent: " + Strings.shortenedString(msg.toString(), 128));
        }
    }

    /**
     * Try to wait for all messages to be sent.
     */
    public void waitForQueueToEmpty() {
        // expected is the service-wide sent count plus this client's queue size, so sends to any
        // client count toward it; there is no timeout.
        long expected = this.commsService.getStat("Messages Sent") + this.outgoingMessageQueue.size();
        while (this.commsService.getStat("Messages Sent") < expected && isConnected()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Increase a named statistic/metric.
     *
     * @param statName Statistic to increase
     * @param value Value to increase statistic by.
     */
    private void incStat(String statName, int value) {
        // The first call for a name creates the entry with the given value; every call is also
        // added to the communications service totals.
        AtomicLong val = stats.get(statName);

        if (val == null) {
            val = new AtomicLong(value);
            stats.put(statName, val);
        } else {
            val.addAndGet(value);
        }

        this.commsService.incStat(statName, value);
    }

    /**
     * Sets a maximum value for named stats.
     *
     * @param statName Stat to set
     * @param value Value to set
     */
    private void maxStat(String statName, int value) {

        // Keeps the largest value seen per name; the service is given every value for its own
        // maximum.
        AtomicLong val = stats.get(statName);

        if (val == null) {
            val = new AtomicLong(value);
            stats.put(statName, val);
        } else if (val.get() < value) {
            val.set(value);
        }

        this.commsService.maxStat(statName, value);
    }

    /**
     * Return count of outgoing messages - i.e. messages waiting to be sent to client.
     *
     * @return Count of outgoing messages.
     */
    public int getOutgoingMessageCount() {
        return this.outgoingMessageQueue.size();
    }

    /**
     * Return user's name.
     *
     * @return User name
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Set user name.
     *
     * @param userName Name to set
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Extract messages from incoming message buffer.
     */
    private void processMessages() {

        for (Message msg : MessageExtractor.extractMessages(this.packetBuffer)) {

            incStat("Messages Received", 1);

            if (connectionLog.isTrace() && ConnectionLogFactory.shouldTrace(msg)) {
                // Full dump
                connectionLog.trace("----------------------------------------------------------------------");
                connectionLog.trace("Received: " + msg.toCompleteString());
            } else if (connectionLog.isDebug()) {
                // Shortened dump
                connectionLog.debug("Received: " + Strings.shortenedString(msg.toString(), 128));
            }

            if (msg.getMessageType() == MessageType.CLIENT_STATUS_UPDATE) {
                MessageType.CLIENT_STATUS_UPDATE.addProcessingTime(0);
                // A DISCONNECT status ends processing at once; any messages extracted after it are
                // not dispatched.
                if (STATUS_DISCONNECT.equals(msg.getProperty("status"))) {
                    if (log.isDebug()) {
                        log.debug(this + ": disconnect message received");
                    }
                    disconnectSilently();
                    return;
                } else {
                    log.error(this + ": client status update message received with unknown status: " + msg.getProperty("status"));
                }
            } else {
                // Sender, host, role and user name come from this connection, not from the
                // received message.
                msg.setProperty("Sender", getUniqueName());
                msg.setProperty("SenderHost", this.getClientHost());
                msg.setClient(this);

                // Set user details
                if (this.userRole == null) {
                    // setRole accepts null, so a null role is reset to NONE before it is copied
                    // onto the message.
                    log.warn("User role was null - set to NONE");
                    this.userRole = Role.NONE;
                }

                msg.setProperty("role", this.userRole.toString());
                msg.setProperty("username", this.userName);

                // messages handled sequentially to maintain message order
                synchronized (this) {
                    // The named queue is created only on the first dispatched message and is named
                    // after getUniqueName().
                    if (this.threadQueueName == null) {
                        this.createThreadQueue();
                    }
                }
                this.commsService.messageReceived(this.threadQueueName, msg, this);
            }
        }

        // Shrinks only a buffer whose capacity has grown past 65536 but which now holds fewer than
        // 8192 chars; the leftover text is copied into a new 8192-capacity builder. For example,
        // capacity 131072 with 300 chars left becomes capacity 8192 with the same 300 chars. The
        // stats record the old capacity.
        if (packetBuffer.length() < DEFAULT_DYNAMIC_BUFFER_CAPACITY && packetBuffer.capacity() > MAX_DYNAMIC_BUFFER_CAPACITY) {
            if (log.isDebug()) {
                log.debug("Shrinking buffer (capacity=" + packetBuffer.capacity() + ", length=" + packetBuffer.length() + ") for client " + this);
            }
            incStat("Receive Buffer Resizes", 1);
            incStat("Receive Buffer Combined Size", this.packetBuffer.capacity());
            maxStat("Receive Buffer Maximum Size", packetBuffer.capacity());
            packetBuffer = new StringBuilder(DEFAULT_DYNAMIC_BUFFER_CAPACITY).append(packetBuffer);
            if (log.isDebug()) {
                log.debug("Shrank buffer (capacity=" + packetBuffer.capacity() + ", length=" + packetBuffer.length() + ") for client " + this);
            }
        }
    }

    /**
     * Create message thread queue (Ensures that there is only one reader per client)
     */
    private void createThreadQueue() {
        if (this.getUniqueName() != null) {
            this.threadQueueName = this.getUniqueName();
            if (log.isDebug()) {
                log.debug("Creating queue " + this.threadQueueName);
            }
            this.commsService.findOrCreateNamedQueue(this.threadQueueName, 200, 1);
        }
    }

    /**
     * Set indication of whether this client is a test client.
     *
     * @param pTestClient Should be set to true if this connection has been made by a test client
     */
    public final void setIsTestCLient(boolean pTestClient) {
        this.testClient = pTestClient;
    }

    /**
     * Return indication of whether this is a test client.
     *
     * @return Returns true if this connection has been made by a test client
     */
    public final boolean isTestClient() {
        return this.testClient;
    }

    /**
     * Return a map of run time statistics for this connection.
     *
     * @return Map of statistics
     */
    public Map<String, AtomicLong> getRunTimeStatistics() {
        return this.stats;
    }

    /**
     * Does nothing if no message was ever dispatched, since the queue is created lazily.
     */
    public void deleteQueue(ThreadService threadService) {
        if (this.threadQueueName != null) {
            if (log.isDebug()) {
                log.debug("Destroying queue " + this.threadQueueName);
            }
            threadService.deleteQueue(this.threadQueueName);
        }
    }

    /**
     * Wrapper around a socket channel.
     *
     */
    public static class SocketChannelWrapper {

        /**
         * Socket channel to wrap.
         */
        private SocketChannel socketChannel;

        /**
         * Create wrapper around specified socketChannel.
         *
         * @param socketChannel Channel to wrap
         */
        public SocketChannelWrapper(SocketChannel socketChannel) {

            assert socketChannel != null : "Socket channel must not be null";

            this.socketChannel = socketChannel;
        }

        /**
         * Read from this channel.
         *
         * @param readBuffer Buffer to read into
         * @return Bytes read
         * @throws IOException Thrown on failure
         */
        public int read(ByteBuffer readBuffer) throws IOException {
            return socketChannel.read(readBuffer);
        }

        /**
         * Write the specified ByteBuffer.
         *
         * @param buffer data to write
         * @return Bytes written
         * @throws IOException thrown on write errors
         */
        public int write(ByteBuffer buffer) throws IOException {
            int bytesToWrite = buffer.limit();
            int bytesWritten = socketChannel.write(buffer);
            // A non-blocking channel may take fewer bytes than offered; the shortfall is only
            // logged, and the caller gets the count actually written.
            if (bytesWritten < bytesToWrite) {
                log.warn("Failed to write all bytes");
            }
            return bytesWritten;
        }

        /**
         * Close this channel.
         *
         * @throws IOException Thrown on error
         */
        public void close() throws IOException {
            socketChannel.close();
        }

        /**
         * Determine whether this channel is open.
         *
         * @return true if open
         */
        public boolean isOpen() {
            return socketChannel.isOpen();
        }

        /**
         * Determine whether this channel is connected.
         *
         * @return true if connected
         */
        public boolean isConnected() {
            return socketChannel.isConnected();
        }

        /**
         * Returns underlying socket.
         *
         * @return socket.
         */
        public Socket socket() {
            return socketChannel.socket();
        }

        /**
         * Register a new selector for this channel.
         *
         * @param selector New selector
         * @param op
         * @return SelectionKey
         * @throws ClosedChannelException Thrown if channel closed
         */
        public SelectionKey register(Selector selector, int op) throws ClosedChannelException {
            // Serializes registration with any other code that synchronizes on the same selector.
            synchronized (selector) {
                return socketChannel.register(selector, op);
            }
        }

        /**
         * Configure the channel to be blocking or non-blocking.
         *
         * @param block Block if true
         * @return SelectableChannel
         * @throws IOException Thrown on error
         */
        public SelectableChannel configureBlocking(boolean block) throws IOException {
            return socketChannel.configureBlocking(block);
        }

        public SocketChannel getSocketChannel() {
            return socketChannel;
        }
    }

    public ClientTestAccessor getClientTestAccessor() {
        return new ClientTestAccessor();
    }

    /**
     * Gives test code access to private sending and queue state.
     */
    public class ClientTestAccessor {
        public void sendNextMessage() throws Exception {
            Client.this.sendNextMessage();
        }

        public void setWriteSelector(Selector selector) {
            Client.this.writeSelector = selector;
        }

        public void clearOutgoingMessageQueue() {
            Client.this.outgoingMessageQueue.clear();
        }
    }
}
