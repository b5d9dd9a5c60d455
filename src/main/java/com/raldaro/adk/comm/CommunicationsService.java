package com.raldaro.adk.comm;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.service.concurrency.QueueFullException;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.util.security.Role;

import java.util.List;

import org.picocontainer.Startable;

/**
 * Lifecycle start and stop come from Startable. Accepting connections is controlled separately
 * through acceptConnections and stopAcceptingConnections. Only the untimed sendTo declares
 * ClientNotConnectedException; the timed overload declares no checked exception. Statistics are
 * written with int amounts through incStat and maxStat, but getStat returns long, so totals can
 * grow beyond int range.
 */
public interface CommunicationsService extends Startable, MessageSender
{

    // Statistics keys
    static final String STAT_BYTES_RECEIVED = "Bytes Received";
    /**
     * The string values themselves are the statistic keys passed to incStat, maxStat and getStat.
     * Changing a text changes which statistic is read or written.
     */
    static final String STAT_BYTES_SENT = "Bytes Sent";
    static final String STAT_CONNECTIONS_ABORTED = "Connections Aborted";
    static final String STAT_CONNECTIONS_CURRENT = "Connections Current";
    static final String STAT_CONNECTIONS_TOTAL = "Connections Total";
    static final String STAT_DISCONNECTIONS = "Disconnections";
    static final String STAT_READS = "Reads";
    static final String STAT_READ_ERRORS = "Read Errors";
    static final String STAT_RECEIVE_BUFFER_AVERAGE_SIZE = "Receive Buffer Average Size";
    static final String STAT_RECEIVE_BUFFER_COMBINED_SIZE = "Receive Buffer Combined Size";
    static final String STAT_RECEIVE_BUFFER_MAXIMUM_SIZE = "Receive Buffer Maximum Size";
    static final String STAT_RECEIVE_BUFFER_RESIZES = "Receive Buffer Resizes";
    static final String STAT_OUT_QUEUE_AVERAGE_SIZE = "Outgoing Queue(s) Average Size";
    static final String STAT_OUT_QUEUE_MAXIMUM_SIZE = "Outgoing Queue(s) Maximum Size";
    static final String STAT_OUT_QUEUE_PROCESSED = "Outgoing Queue(s) Processed";
    static final String STAT_OUT_QUEUE_TOTAL_SIZE = "Outgoing Queue(s) Total Size";
    static final String STAT_MESSAGES_RECEIVED = "Messages Received";
    static final String STAT_MESSAGES_SENT = "Messages Sent";

    static final String STAT_AGENT_ADDRESS = "Agent Address";
    static final String STAT_REMOTE = "Is remote";

    static final String STAT_STARTS = "Starts";
    static final String STAT_STOPS = "Stops";

    /**
     * This method is called when the agent runtime is ready to receive connections from clients. Before this the service should remain totally passive.
     */
    public abstract void acceptConnections() throws CommsException;

    /**
     * This method is called when the agent runtime is being shutdown and no new connections should be accepted. In this case the service should stop accepting
     * connections but not close existing connections unless this is requested separately.
     */
    public abstract void stopAcceptingConnections();

    /**
     * Callers must handle QueueFullException when installing the license service.
     */
    public abstract void setLicenseService(LicenseService service) throws QueueFullException;

    /**
     * Sends a message to all connected clients.
     * 
     * @param message
     */
    public abstract void broadcastMessage(Message message);

    /**
     * @see com.raldaro.adk.comm.MessageSender#sendTo(java.lang.String, com.raldaro.adk.comm.Message)
     */
    @Override
    public abstract void sendTo(String clientID, Message message) throws ClientNotConnectedException;

    /**
     * Sends a message to a client, with a timeout.
     * 
     * @param clientID
     * @param message
     * @param timeout
     */
    public abstract void sendTo(String clientID, Message message, long timeout);

    /**
     * Add a MessageListener to receive notifications for a single MessageType
     * 
     * @param listener
     * @param messageType
     */
    public abstract void addMessageListener(MessageListener listener, MessageType messageType);

    /**
     * Add a MessageListener to receive notifications for all MessageType
     * 
     * @param listener
     */
    public abstract void addMessageListener(MessageListener listener);

    /**
     * Add an OutgoingMessageListener to receive notifications for a single MessageType sent from the Server
     * 
     * @param listener
     * @param messageType
     */
    public abstract void addOutgoingMessageListener(MessageListener listener, MessageType messageType);

    /**
     * Add an OutgoingMessageListener to receive notifications for all MessageType sent from the Server
     * 
     * @param listener
     */
    public abstract void addOutgoingMessageListener(MessageListener listener);

    /**
     * Remove listener for MessageEvents
     * 
     * @param listener
     */
    public abstract void removeMessageListener(MessageListener listener);

    /**
     * Remove listener for OutGoingMessageEvents. This will remove all instances that use this listener, irrespective of the message.
     * 
     * @param listener
     */
    public abstract void removeOutgoingMessageListener(MessageListener listener);

    /**
     * Add listener for status changes on our connections.
     * 
     * @param listener
     */
    public abstract void addConnectionListener(ConnectionListener listener);

    /**
     * Removes selected ConnectionListener
     * 
     * @param listener
     */
    public abstract void removeConnectionListener(ConnectionListener listener);

    /*
     * get the unique Agent ID. This is used to identify "this process".
     */
    public abstract String getUniqueAgentID();

    /**
     * get a display address for the agent, suitable to tell another client how to connect to us.
     * 
     * @return the agent address
     */
    public abstract String getAgentAddress();

    public abstract String getAgentHostName(boolean fullyQualified);

    /**
     * Removes the client immediately
     * 
     * @param client
     */
    public abstract void removeClient(Client client);

    /**
     * Used by clients to send initial error notifications
     * 
     * @param client the client
     * @param message the message
     * @param exception the exception
     */
    public abstract void sendClientError(Client client, Message message, ProcessMessageException exception);

    /**
     * Used by clients to access the queues and notify any messageListeners that a valid message has been received
     * 
     * @param clientId the client that received the message
     * @param message the actual message
     * @param connection the connection itself
     */
    public abstract void messageReceived(String clientId, Message message, Client connection);

    /**
     * Add some value to the named statistic.
     * 
     * @param name
     *            The statistic to change.
     * @param amount
     *            The amount to add.
     */
    public abstract void incStat(String name, int amount);

    /**
     * Set the named statistic to a given value if it is greater than the current value.
     * 
     * @param name
     *            The statistic to be changed.
     * @param value
     *            The value to be applied.
     */
    public abstract void maxStat(String name, int value);

    /**
     * Get the current value of a statistic.
     * 
     * @param name
     *            Retrieve the statistic with this name.
     * @return The current statistic value.
     */
    public abstract long getStat(String name);

    /**
     * Return queue with the given name, create it if doesn't exist already.
     * 
     * @param queueName
     *            New or existing queue name
     * @param maxQueueSizeIfCreating
     *            applied to a new queue only
     * @param maxConcurrencyIfCreating
     *            applied to a new queue only
     */
    public abstract void findOrCreateNamedQueue(String queueName, int maxQueueSizeIfCreating, int maxConcurrencyIfCreating);

    /**
     * Destroy a named queue
     * 
     * @param queueName the queue to destroy
     */
    public abstract void destroyNamedQueue(String queueName);

    /**
     * Convenience method to run a disconnector
     * 
     * @param clientDisconnector
     * @return the result of running the disconnector
     */
    public abstract boolean runDisconnector(ClientDisconnector clientDisconnector);

    /**
     * Disconnects client. If clientId is null, disconnect all.
     * 
     * @param clientId
     */
    public abstract void disconnectRemoteClients(String clientId);

    /**
     * Convenience method that gets users role.
     * 
     * @param userName
     * @return the user's role
     */
    public Role getUserRole(String userName) throws ADKException, Exception;

    /**
     * Retrieves a list of handlers that are interested in messageType or allMessages.
     * 
     * @param messageType
     * @return the interested handlers
     */
    public List<MessageListener> getMessageListeners(MessageType messageType);

}
