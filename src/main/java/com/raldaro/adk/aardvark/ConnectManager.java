/*
 * Holds the tool's single static agent connection and a bounded log of the messages sent and
 * received over it. connect first closes any earlier connection, clears the log, then opens a
 * socket client seeded with the login token saved at the last close, and registers one logging
 * listener for both directions. closeConnection saves that token, disconnects and clears both the
 * log and the subscription panel. getMessageHistory hands out a snapshot copy, so callers can
 * iterate it while the listener keeps adding entries.
 */
package com.raldaro.adk.aardvark;

import com.raldaro.adk.aardvark.ui.SubscriptionPanel;
import com.raldaro.adk.aardvark.ui.actions.ProcedureActions;
import com.raldaro.adk.comm.CommsException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageListener;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.comm.client.ClientCommunications;
import com.raldaro.adk.comm.client.DiscoveryListener;
import com.raldaro.adk.comm.client.SendMessageListener;
import com.raldaro.adk.comm.client.SocketClientComms;
import com.raldaro.adk.util.xml.EnhancedElement;

import java.util.Iterator;
import java.util.LinkedList;

public class ConnectManager {
	
	
	private static ClientCommunications connection = null;
	protected final static int LOG_LIMIT = 200;
	protected final static LinkedList<Message> messageLog = new LinkedList<Message>();
	private static String connectionURL;

	/**
	 * Null until a connection has been closed once; then it carries that connection's token into
	 * the next SocketClientComms.
	 */
	private static byte[] loginToken = null;
	
	public static ClientCommunications getConnection() {
		return connection;
	}
	
	public static void closeConnection(String reason) {
		if (connection != null) {
			// The token is read before disconnecting so the next connect can reuse it.
			loginToken = connection.getLoginToken();
			connection.disconnect(reason);
			connection = null;
			synchronized (messageLog) { messageLog.clear(); }
			SubscriptionPanel.clearSubscriptions();
		}
	}
	
	public static String getConnectionURL() {
		return connectionURL;
	}
	
	public static boolean connect(String address) throws CommsException {
		closeConnection("before connect");
		// Cleared here as well, because closeConnection only clears the log when a connection
		// existed.
		synchronized (messageLog) { messageLog.clear(); }
		ProcedureActions.resetLatestME();
		try {
			connection = new SocketClientComms(loginToken);
			connection.connect(address);
			LoggingMessageListener lml = new LoggingMessageListener();
			connection.addMessageListener(lml);
			connection.setSendMessageListener(lml);
			
			// Set only after connect succeeds, so a failed attempt leaves the earlier URL in
			// place.
			connectionURL = "socket://" + address;
		} catch (CommsException cex) {
			// Reset so getConnection never returns a half-opened client; a CommsException is
			// rethrown as is, and any other exception is wrapped in one.
			connection = null;
			throw cex;
		} catch (Exception ex) {
			connection = null;
			throw new CommsException("Failed to connect", ex);
		}
		// Any failure has already thrown, so on reaching here this returns true.
		return connection != null;
	}
	
	public static void discoverLocalAgents(int discoveryPort, DiscoveryListener listener) {
		try {
			// A throwaway client with no login token; any exception from it is swallowed without
			// logging.
			ClientCommunications client = new SocketClientComms(null);
			client.discoverLocalAgents(discoveryPort, listener);
		} catch (Exception ignore) {
			// DO nothing
		}
	}
	
	public static Iterator<Message> getMessageHistory() {
		// Iterates a snapshot of the list, which the listener keeps appending to.
		synchronized (messageLog) { return new LinkedList<Message>(messageLog).iterator(); }
	}
	
	
	/**
	 * One instance serves as both the receive and send listener, so the log holds both directions
	 * in the order they occur.
	 */
	protected static class LoggingMessageListener implements MessageListener, SendMessageListener {
		public Message processMessage(Message message) throws ProcessMessageException {
			synchronized (messageLog) {
				// Trims the oldest entries until there is room, so the log never exceeds
				// LOG_LIMIT; with 200 entries, one is removed and then one added, leaving 200.
				while (messageLog.size() >= LOG_LIMIT) {
					messageLog.removeFirst();
				}
				// For a monitor control command, a clone with its XML data replaced by a
				// placeholder element is logged, and the received message itself is left
				// unchanged.
				if (message.getMessageType().equals(MessageType.CONTROL_COMMAND) && message.getProperty("Command").equalsIgnoreCase("monitor")) {
					Message msgClone = message.clone(false, false);
					EnhancedElement adkDataElement = new EnhancedElement("ADK.Data");
					adkDataElement.setText("XML data withheld");
					msgClone.setXMLData(adkDataElement);
					messageLog.add(msgClone);
				} else {
					messageLog.add(message);
				}
			}
			return null;
		}
		
		public void sendingMessage(Message msg) {
			synchronized (messageLog) {
				while (messageLog.size() >= LOG_LIMIT) {
					messageLog.removeFirst();
				}
				messageLog.add(msg);
			}
		}
	}
}
