/*
 * Keeps alarm state for each monitored entity from the agent connection and reports changes to
 * registered listeners. It is a lazily created singleton: initialize attaches it to the data
 * model, and subscribe registers it as a message listener and sends a status-subscribe request.
 * Each STATUS_DATASET message is walked entity by entity: an MEAlarms is created and announced on
 * first sight, then its states and alarms are updated from the XML. unsubscribe sends the matching
 * request, detaches from the connection and data model, unsubscribes and discards every MEAlarms
 * and drops the singleton, so the next getInstance builds a fresh cache.
 */
package com.raldaro.adk.aardvark.alarmcache;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.aardvark.ConnectManager;
import com.raldaro.adk.aardvark.datamodel.DMMonitoredEntity;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.datamodel.DataModelListener;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.comm.CommsException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageListener;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.comm.client.ClientCommunications;
import com.raldaro.adk.runtime.me.State;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.i18n.I18n;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.XMLHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdom.Element;

public class AlarmCache implements MessageListener, DataModelListener {
	protected final static String ALARMSCACHE_AGENTNAME = "agent";
	/**
	 * In a plain String comparison the leading space sorts this name before names that start with
	 * a letter or digit.
	 */
	protected final static String ALARMSCACHE_AGENTSORTNAME = " agent";
	private static final String GLOBAL_STATE_SUBSCRIPTION = "GlobalStateSubscription";
	private static final Log log = new Log(AlarmCache.class.getName());
	private static final Object instanceCreationLock = new Object();
	private static AlarmCache theInstance = null;
	
	/**
	 * The second null check under the lock stops two threads that both saw null from creating two
	 * caches.
	 */
	public static AlarmCache getInstance() {
		if (theInstance == null) {
			synchronized (instanceCreationLock) {
				if (theInstance == null) {
					theInstance = new AlarmCache();
				}
			}
		}
		return theInstance;
	}
	
	
	private DataModel dataModel;
	private final List<AlarmCacheListener> listeners = new ArrayList<AlarmCacheListener>(); 
	private final Map<String, MEAlarms> meAlarmsMap = new HashMap<String, MEAlarms>();
	/**
	 * Set by subscribe, cleared by unsubscribe and by an agent error response; volatile so a
	 * change made on one thread is seen by the others.
	 */
	private volatile boolean subscribed = false;
	
	private AlarmCache() {
	}
	
	public void initialize(DataModel model) {
		if (log.isDebug()) log.debug("Initialising...");
		dataModel = model;
		dataModel.addDataModelListener(this);
	}
	
	public void addListener(AlarmCacheListener listener) {
		// A listener already registered is not added again.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public void removeListener(AlarmCacheListener listener) {
		listeners.remove(listener);
	}
	
	
	public void subscribe() {
		if (log.isDebug()) log.debug("subscribe()");
		// Repeated calls do nothing until unsubscribe or an error response clears the flag.
		if (subscribed) {
			return;
		}
		// With no connection, no listener is added and sendMessage sends nothing, yet the flag
		// below is still set.
		if (ConnectManager.getConnection() != null) {
			ConnectManager.getConnection().addMessageListener(this);
		}
		Message request = new Message(MessageType.STATUS_SUBSCRIBE);
		request.setProperty("Locale", I18n.toLocaleId(Locale.getDefault()));
		// processDatasetMessage compares a message's subject with this name to tell global-state
		// data apart.
		request.setProperty("subject", GLOBAL_STATE_SUBSCRIPTION);
		request.setProperty("monitoredEntity", "*");
		sendMessage(request);
		subscribed = true;
	}
	
	
	/**
	 * Sends only over a live connection; a send failure is logged and shown in a dialog, not
	 * thrown to the caller.
	 */
	private void sendMessage(Message request) {
		try {
			ClientCommunications conn = ConnectManager.getConnection();
			if (conn != null && conn.isConnected()) {
				conn.sendMessage(request);
			}
		} catch (CommsException ex) {
			log.error("Failed to send message to agent", ex);
			Dialogs.showErrorDialog("Failed to send message to the agent", ex);
		}
	}
	
	
	public void unsubscribe() {
		if (log.isDebug()) log.debug("unsubscribe()");
		Message request = new Message(MessageType.STATUS_UNSUBSCRIBE);
		request.setProperty("Locale", I18n.toLocaleId(Locale.getDefault()));
		request.setProperty("subject", GLOBAL_STATE_SUBSCRIPTION);
		sendMessage(request);
		subscribed = false;
		synchronized(instanceCreationLock) {
			if (ConnectManager.getConnection() != null) {
				ConnectManager.getConnection().removeMessageListener(this);
			}
			if (dataModel != null) {
				dataModel.removeDataModelListener(this);
			}
			
			for(MEAlarms meAlarms:meAlarmsMap.values()) {
				meAlarms.unsubscribe();
			}
			meAlarmsMap.clear();
			// After this the old object is detached, and getInstance returns a new cache that
			// needs initialize again.
			theInstance = null;
		}
	}
	
	
	/**
	 * Returns a copy, so a caller holding the list is not affected by later changes to the map.
	 */
	public List<MEAlarms> getMeAlarmsList() {
		List<MEAlarms> mes = new ArrayList<MEAlarms>();
		mes.addAll(meAlarmsMap.values());
		return mes;
	}
	
	public boolean isSubscribed() {
		return subscribed;
	}
	
	
	public Message processMessage(Message message) throws ProcessMessageException {
		// Late messages are dropped once the cache is unsubscribed.
		if (!isSubscribed()) {
			if (log.isDebug()) log.debug("Message received after unsubscribe");
			return null;
		}
		if (log.isDebug()) log.debug("New message received: \n" + message.toCompleteString());

		if (message.getMessageType().equals(MessageType.STATUS_DATASET)) {
			try {
				processDatasetMessage(message);
			} catch (ADKException adke) {
				throw new ProcessMessageException(adke.getUserFriendlyMessage());
			}
		} else if (message.getMessageType().equals(MessageType.ERROR_RESPONSE)) {
			// Clears the flag so subscribe can send a new request, then reports the error to the
			// caller.
			subscribed = false;
			throw new ProcessMessageException("Agent Error: ", message.toString());
		}
		return null;
	}
	
	private void processDatasetMessage(Message message) throws ADKException {
		// Tells setState whether the states came from the global subscription.
		boolean globalStateSubscription = message.getProperty("subject").equals(GLOBAL_STATE_SUBSCRIPTION);
		Element root = message.getXMLData();
		Element statusesElement = root.getChild("statuses");
		// A dataset without a statuses element changes nothing.
		if(statusesElement != null) {
			// A missing or non-numeric Received property makes parseLong throw
			// NumberFormatException.
			long timestamp = Long.parseLong(message.getProperty("Received"));
			for(Element meElement:XMLHelper.cast(statusesElement.getChildren("monitoredEntity")))
			{				
				processMEElement(meElement, timestamp, globalStateSubscription);
			}
		}
	}
	
	/**
	 * Returns the existing entry for the name or creates one; the agent entry gets its own sort
	 * name and icon, and the created event fires only when a new entry is made.
	 */
	private MEAlarms getOrCreateMonitoredEntityAlarms(String meName) {
		String sortName = meName;
		String icon = "adk-icn-c-obejcts-generic.gif";
		if (meName.equals(ALARMSCACHE_AGENTNAME)) {
			sortName = ALARMSCACHE_AGENTSORTNAME;
			icon = "adk-icn-agent.gif";
		}
		
		MEAlarms meAlarms = meAlarmsMap.get(meName);
		if (meAlarms == null) {
			meAlarms = new MEAlarms(meName, sortName, icon);
			meAlarmsMap.put(meName, meAlarms);
			fireMEAlarmsCreated(meAlarms);
		}
		return meAlarms;
	}
	
	private void processMEElement(Element meElement, long timestamp, boolean globalStateSubscription) throws ADKException {
		String meName = meElement.getAttributeValue("name");
		// A nameless entity aborts the rest of the message; entities earlier in the same message
		// have already been updated.
		if (Strings.isNullOrEmpty(meName)) {
			throw new ADKException("Missing name attribute");
		}
		
		MEAlarms monitoredEntityAlarms = getOrCreateMonitoredEntityAlarms(meName);
		
		List<Element> list = XMLHelper.cast(meElement.getChildren("state"));
		for (Element stateElement : list) {
			// States are applied before the alarms of the same entity are processed.
			monitoredEntityAlarms.setState(new State(stateElement), globalStateSubscription);
		}
		
		monitoredEntityAlarms.processAlarmsXML(meElement, timestamp);
	}

	/**
	 * These fire methods are public, unlike fireMEAlarmsCreated, so code outside this class can
	 * raise these events.
	 */
	public void fireAlarmGroupCreated(AlarmGroup alarms, MEAlarms meAlarms) {
		for(AlarmCacheListener listener:listeners) {
			listener.alarmGroupCreated(alarms, meAlarms);
		}
	}

	public void fireAlarmGroupModified(AlarmGroup alarmGroup, MEAlarms meAlarms) {
		for(AlarmCacheListener listener:listeners) {
			listener.alarmGroupModified(alarmGroup, meAlarms);
		}
	}
	
	private void fireMEAlarmsCreated(MEAlarms meAlarms) {
		for(AlarmCacheListener listener:listeners) {
			listener.meAlarmsCreated(meAlarms);
		}
	}

	public void fireAlarmAdded(AlarmDetail alarmDetail, MEAlarms meAlarms) {
		for(AlarmCacheListener listener:listeners) {
			listener.alarmAdded(alarmDetail, meAlarms);
		}
	}

	public void fireAlarmChanged(AlarmDetail alarmDetail, MEAlarms meAlarms) {
		for(AlarmCacheListener listener:listeners) {
			listener.alarmChanged(alarmDetail, meAlarms);
		}
	}

	public void fireAlarmRemoved(AlarmDetail alarmDetail, MEAlarms meAlarms) {
		for(AlarmCacheListener listener:listeners) {
			listener.alarmRemoved(alarmDetail, meAlarms);
		}
	}
	
	public void fireSeverityChanged(AlarmGroup alarmGroup, MEAlarms meAlarms) {
		for(AlarmCacheListener listener:listeners) {
			listener.severityChanged(alarmGroup, meAlarms);
		}
	}
	
	// ---- DataModelListener
	@Override
	public void dataModelObjectAdded(DataModel model, DMObject parent, DMObject child) {
		// N/A
	}

	@Override
	public void dataModelObjectRemoved(DataModel model, DMObject parent, DMObject object) {
		// The entry is removed by entity name and no listener is notified.
		if (object instanceof DMMonitoredEntity) {
			DMMonitoredEntity dmMonitoredEntity = (DMMonitoredEntity) object.cast();
			
			String name = dmMonitoredEntity.getName();
			meAlarmsMap.remove(name);
		}
	}

	@Override
	public void dataModelPropertiesChanged(DataModel model, DMObject object) {
		// N/A	
	}

	@Override
	public void dataModelStructureChanged(DataModel model, DMObject parent) {
	}
	
}
