/*
 * Holds the transport-independent part of a client connection: connection state, listener
 * registries, the login token, sequence numbering and the routing of inbound messages. Subclasses
 * provide connect and sending, and use protected hooks to record connection changes, decorate
 * outgoing messages and feed inbound ones to messageReceived. dispatch gives error responses to
 * the error listeners or to a forced disconnect, absorbs login token messages, and passes
 * everything else to message listeners in registration order. Any listener can halt the chain by
 * throwing StopDispatchingException.
 */
package com.raldaro.adk.comm.client;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.ClientStatus;
import com.raldaro.adk.comm.CommsException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageListener;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.clientCompatibility.AgentClientCompatibility;
import com.raldaro.adk.comm.clientCompatibility.AgentCompatibilityResponse;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractClientComms implements ClientCommunications {
    private static final Log log = new Log(AbstractClientComms.class.getName());
    private boolean connected = false;
    /**
     * Synchronized so registration can overlap dispatch. Dispatch works on a copy, so listeners
     * added or removed mid-dispatch only affect later messages.
     */
    private final List<MessageListener> listeners = Collections.synchronizedList(new ArrayList<MessageListener>());
    private String networkId;
    /**
     * Sequence numbers start at 1, and getAndIncrement keeps them unique within one instance.
     */
    private final AtomicInteger sequenceId = new AtomicInteger(1);
    /**
     * Built with a null argument; only its compatibility version is read here, for the handshake
     * packet.
     */
    private final AgentClientCompatibility agentClientCompatibility = new AgentClientCompatibility(null);
    private SendMessageListener sendMessageListener;
    private String disconnectReason;
    private byte[] loginToken;
    /**
     * Error listeners take priority over ordinary listeners for error and insufficient-privilege
     * messages.
     */
    private final List<ErrorMessageListener> errorMessageListeners = new ArrayList<ErrorMessageListener>();

    public AbstractClientComms(byte[] pLoginToken) {
        this.loginToken = pLoginToken;
    }

    public abstract void connect(String host) throws CommsException;

    public boolean isConnected() {
        return connected;
    }

    protected void connected() {
        this.connected = true;
    }

    protected void disconnected(String reason) {
        // The assertion runs only with -ea; otherwise a null reason is stored as given.
        assert reason != null : "reason is a required argument";
        this.connected = false;
        disconnectReason = reason;
    }

    public void addMessageListener(MessageListener listener) {
        listeners.add(listener);
    }

    @Override
    public void addErrorMessageListener(ErrorMessageListener errorMessageListener)
    {
        this.errorMessageListeners.add(errorMessageListener);

    }

    public String getDisconnectReason() {
        return disconnectReason;
    }

    public void setSendMessageListener(SendMessageListener listener) {
        sendMessageListener = listener;
    }

    /**
     * Only one send listener is kept; setting another replaces it, and null disables the callback.
     */
    protected void fireSendingMessage(Message msg) {
        if (sendMessageListener != null) {
            sendMessageListener.sendingMessage(msg);
        }
    }

    public void removeMessageListener(MessageListener listener) {
        listeners.remove(listener);
    }

    public byte[] getLoginToken() {
        return loginToken;
    }

    public void setLoginToken(byte[] pLoginToken) {
        loginToken = pLoginToken;
    }

    protected void messageReceived(Message msg) {
        if (msg == null) {
            return;
        }
        // Null messages are dropped. Each error response is dispatched on its own new thread, so
        // error listeners, or the disconnect they may trigger, don't block the receiving thread.
        // Other messages dispatch on the caller's thread, in arrival order.
        if ((msg.getMessageType() != null) && (msg.getMessageType().equals(MessageType.ERROR_RESPONSE))) {
            // error responses are dispatched on a thread of their own
            new Thread(new Runnable() {
                public void run() {
                    dispatch(msg);
                }
            }).start();
        } else {
            this.dispatch(msg);
        }
    }

    protected void dispatch(Message message) {
        // Stamps the arrival time as epoch milliseconds in text before any routing, so every
        // listener sees it.
        message.setProperty("Received", System.currentTimeMillis() + "");

        if (message.getMessageType() == MessageType.ERROR_RESPONSE) {
            String property = message.getProperty("ErrorCodeInternal");
            // An error whose internal code matches REMOTE_NOT_ALLOWED's status code ends the
            // connection, using the ErrorInformation text as the reason, and reaches no listener.
            if ((property != null) && property.equals(Integer.toString(ClientStatus.REMOTE_NOT_ALLOWED.getStatusCode()))) {
                disconnect(message.getProperty("ErrorInformation"));
                return;
            }

            // When error listeners exist, they receive the error exclusively; without any, the
            // error falls through to the ordinary listeners.
            if (!this.errorMessageListeners.isEmpty())
            {
                sendToErrorMessageListeners(message);
                return;
            }
        }

        // Login token messages update the stored token and are never passed on. An empty or
        // missing token keeps the old one, and a conversion failure is only logged.
        if (message.getMessageType() == MessageType.LOGIN_TOKEN) {
            String loginTokenString = message.getProperty("loginToken");
            if (!Strings.isNullOrEmpty(loginTokenString)) {
                try {
                    loginToken = Strings.toBytes(loginTokenString);
                } catch (ADKException adkException) {
                    log.error("Error processing message from " + message.getProperty("Sender"), adkException);
                }
            }
            return;

        }

        if (message.getMessageType() == MessageType.INSUFFICIENT_PRIVILEGES_RESPONSE
                && !this.errorMessageListeners.isEmpty()) {
            // InsufficientPrivileges message to be handled by ErrorMessageListener (if exists)
            sendToErrorMessageListeners(message);
            return;
        }

        // Copying under the list's lock keeps iteration from throwing
        // ConcurrentModificationException if listeners change meanwhile.
        List<MessageListener> copy = null;
        synchronized (listeners) {
            copy = new ArrayList<MessageListener>(listeners);
        }
        for (MessageListener listener : copy) {
            try {
                listener.processMessage(message);
            } catch (StopDispatchingException ex) {
                break;
            } catch (Exception ex) {
                log.error("Error processing message from " + message.getProperty("Sender"), ex);
            }
        }
    }

    private void sendToErrorMessageListeners(Message message)
    {
        List<ErrorMessageListener> copy = null;
        synchronized (errorMessageListeners) {
            copy = new ArrayList<ErrorMessageListener>(errorMessageListeners);
        }
        for (ErrorMessageListener listener : copy) {
            try {
                listener.errorMessageReceived(message);
            }catch (StopDispatchingException ex) {
                break;
            } catch (Exception ex) {
                log.error("Error processing error message from " + message.getProperty("Sender"), ex);
            }
        }
    }

    /**
     * Decorate the message with locale and sequence number
     *
     * @param msg message to decorate
     * @return the message's sequence number
     */
    protected int prepareMessage(Message msg) {

        // set stated locale
        String locale = msg.getProperty("Locale");
        // A blank or missing locale becomes the JVM default language, e.g. en.
        if ((locale == null) || (locale.trim().length() == 0)) {
            msg.setProperty("Locale", Locale.getDefault().getLanguage());
        }

        // set sequence number
        String sequence = msg.getProperty("SequenceNumber");
        // A message that already carries a number keeps it, and no counter value is consumed.
        if (Strings.isNullOrEmpty(sequence)) {
            msg.setProperty("SequenceNumber", Integer.toString(sequenceId.getAndIncrement()));
        }
        // Returns the number actually on the message; a pre-set non-numeric value makes parseInt
        // throw NumberFormatException.
        return Integer.parseInt(msg.getProperty("SequenceNumber"));
    }

    public String getNetworkID() {
        return this.networkId;
    }

    protected void setNetworkID(String networkId) {
        this.networkId = networkId;
    }

    public void discoverLocalAgents(int discoveryPort, DiscoveryListener listener) {
        // Does nothing for this instance
    }

    protected String constructCompatibilityHandshakePacket() {
        return AgentClientCompatibility.constructCompatibilityHandshakePacket(agentClientCompatibility
                .getCompatibilityVersion());
    }

    protected boolean isClientAcceptable(AgentCompatibilityResponse response) {
        return AgentClientCompatibility.isClientAcceptable(response);
    }

    /**
     * Wraps a single message so its dispatch can run as a Job rather than inline.
     */
    class MessageDispatcher extends Job {
        private final Message message;

        MessageDispatcher(Message pMessage) {
            super("Client Comms Message Dispatcher");
            this.message = pMessage;
        }

        public void runJob() {
            dispatch(message);
        }
    }
}
