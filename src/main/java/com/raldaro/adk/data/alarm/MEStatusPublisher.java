package com.raldaro.adk.data.alarm;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageSender;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.configuration.MessageHandlerImpl;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.data.DataMgmtException;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.runtime.service.event.ADKEvent;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.event.EventType;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.EnhancedElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

/**
 * Sends ME status XML to one subscriber. publishCurrentData sends a full snapshot, and
 * publishNewData sends only the statuses changed by queued alarm and status events. Status names
 * are looked up through a CaseInsensitiveHashMap.
 */
public class MEStatusPublisher extends StatusPublisher implements MEStatusCreator
{

	private final static Log	log					= new Log(MEStatusPublisher.class);
	private final Map<String, MEStatus> meStatusMap			= new CaseInsensitiveHashMap<MEStatus>();

	/**
	 * Constructor for a subscription based on a set of monitored entities or
	 * based on a set of rule definitions.
	 * 
	 * @param pSubscriberID
	 * @param pAgent
	 * @param pMessageSender
	 * @param pEventService
	 * @param pStatusSubscriptionRequest
	 * @param pScheduleManager
	 * @param pSequenceNumber
	 * @param pPublishCurrentOnStart
	 */
	public MEStatusPublisher(String pSubscriberID, Agent pAgent,
			MessageSender pMessageSender, EventService pEventService,
			StatusSubscriptionRequest pStatusSubscriptionRequest,
			ScheduleService pScheduleManager, int pSequenceNumber,
			boolean pPublishCurrentOnStart)
	{
		super(pSubscriberID, pAgent, pMessageSender, pEventService,
				pStatusSubscriptionRequest, pScheduleManager,
				pSequenceNumber, pPublishCurrentOnStart);

		if (log.isDebug())
		{
			log.debug(this + ".MEStatusPublisher()");
		}

		pEventService.registerEventHandler(this, EventType.ALARM_EVENT);
		pEventService.registerEventHandler(this, EventType.ALARM_DELETED_EVENT);
		pEventService.registerEventHandler(this, EventType.STATUS_EVENT);
	}

	/**
	 * Publishes the status of all matching monitored entities.
	 */
	public synchronized void publishCurrentData() throws ADKException
	{
		publishCurrentData(false);
	}

	/**
	 * Publishes the status of all matching monitored entities.
	 * 
	 * @param forceClearAlarms
	 *            - if true, alarms will be cleared.
	 */
	private synchronized void publishCurrentData(boolean forceClearAlarms)
	{
		if (log.isDebug())
		{
			log.debug(this + ".publishCurrentData(" + forceClearAlarms + ")");
		}

		Collection<MonitoredEntity> monitoredEntityAll = getAgent()
				.getAllMonitoredEntities();
		Element statusesElement = new Element("statuses");

		// A request for neither MEs nor rules sends an empty statuses element.
		if (getStatusSubscriptionRequest().isRequestForMEs())
		{
			// just ME
			// 1st, create one for each monitored entity (note that these are
			// created without links between them and are
			// only
			// created to those matching names specified in the ME status
			// request)
			Iterator<MonitoredEntity> iterator = monitoredEntityAll.iterator();
			MonitoredEntity monitoredEntity;
			while (iterator.hasNext())
			{
				monitoredEntity = iterator.next();

				if (getStatusSubscriptionRequest().matchesMeName(monitoredEntity.getMonitoredEntityName()))
				{
					// this will get it in our list for being sent
					createMEStatus(monitoredEntity, forceClearAlarms);
				}
			}

			// 2nd step is to loop and link the ME statuses to ME sources
			for (MEStatus meStatus: new ArrayList<MEStatus>(getMeStatusMap().values()))
			{
				meStatus.connectToSourceStatus();
				statusesElement.addContent(meStatus.toXML());
			}

		}
		else if (getStatusSubscriptionRequest().isRequestForRules())
		{
			// just for rules
			Iterator<MonitoredEntity> iterator = monitoredEntityAll.iterator();
			MonitoredEntity monitoredEntity;
			MEStatus meStatus;

			while (iterator.hasNext())
			{
				monitoredEntity = iterator.next();
				meStatus = null;
				Iterator<Alarm> iterator2 = monitoredEntity.getAllAlarms()
						.iterator();
				while (iterator2.hasNext())
				{
					Alarm alarm = iterator2.next();
					if (getStatusSubscriptionRequest().matchesAlarm(alarm))
					{
						// A status is created at most once per ME, on its first matching alarm.
						// MEs with no matching alarm are left out. The MEStatus constructor loads
						// the matching alarms itself.
						if (meStatus == null)
						{
							meStatus = createMEStatus(monitoredEntity,
									forceClearAlarms);
						}
					}
				}
				if (meStatus != null)
				{
					statusesElement.addContent(meStatus.toXML());
				}
			}
		}

		sendStatusMessage(statusesElement);

		if (log.isDebug())
		{
			log.debug(this + ".publishCurrentData() " + statusesElement);
		}
	}

	protected synchronized MEStatus createMEStatus(
			MonitoredEntity monitoredEntity, boolean forceClearAlarms)
	{
		// The ME state is read only for ME requests. put replaces any earlier status of that name,
		// together with its sink links.
		MEStatus meStatus = new MEStatus(monitoredEntity, forceClearAlarms,
				getStatusSubscriptionRequest().isRequestForMEs(),
				getStatusSubscriptionRequest(), getAgent(), this);
		getMeStatusMap().put(monitoredEntity.getMonitoredEntityName(),
				meStatus);
		return meStatus;
	}

	public String toString()
	{
		return this.getClass().getSimpleName() + "("
				+ getStatusSubscriptionRequest().getClientSubject() + ")";
	}

	public synchronized void publishNewData() throws ADKException
	{
		// Drains the queue. Events of other types are consumed and ignored. Nothing is sent unless
		// some event reached a known ME.
		ADKEvent adkEvent = getEventQueue().poll();
		EventType eventType;
		MEStatus meStatus;
		Alarm alarm;
		AlarmAndState alarmAndState;
		String meName;
		boolean sendToClient = false;
		Map<String, MEStatus> meStatusMap = getMeStatusMap();
		Collection<MEStatus> knownStatuses = new ArrayList<MEStatus>(meStatusMap.values());

		while (adkEvent != null)
		{

			eventType = adkEvent.getEventType();

			if (eventType == EventType.ALARM_EVENT
					|| eventType == EventType.ALARM_DELETED_EVENT)
			{

				// it's an alarm
				alarm = (Alarm) adkEvent.getEventData();
				meName = alarm.getParentRuntimeDefnPath().getDefinitionNameForType(
						DefinitionType.MONITORED_ENTITY);

				if (meName == null)
				{
					log.error("Missing ME name in alarm " + alarm);
				}
				else
				{
					// Statuses are created on demand for any ME the agent knows, even one the
					// request never matched.
					meStatus = getOrCreateMEStatus(meName);
					if (meStatus != null)
					{
						meStatus.processAlarm(alarm);

						sendToClient = true; // this will cause a send to
												// happen
					}
				}
			}
			else
			{
				if (eventType == EventType.STATUS_EVENT)
				{
					alarmAndState = (AlarmAndState) adkEvent.getEventData();
					meName = alarmAndState.getState().getMonitoredEntityName();
					if (meName == null)
					{
						log.error("Missing ME name in AlarmAndState "
								+ alarmAndState);
					}
					else
					{
						meStatus = getOrCreateMEStatus(meName);
						if (meStatus != null)
						{
							meStatus.setAlarmAndState(alarmAndState);

							sendToClient = true; // this will cause a send to
													// happen
						}
					}
				}
			}

			adkEvent = getEventQueue().poll();
		}

		if (sendToClient)
		{
			EnhancedElement statusElement = new EnhancedElement("statuses");

			// Go through and make sure any MEStatus created are connected and
			// get their alarms and status
			for (MEStatus status: new ArrayList<MEStatus>(getMeStatusMap().values()))
			{
				status.createSourceMEs();
				if (!knownStatuses.contains(status))
				{
					status.connectToSourceStatus();
				}
			}

			for (MEStatus status: new ArrayList<MEStatus>(meStatusMap.values()))
			{

				if (status.isUpdated())
				{
					statusElement.addContent(status.toXML());
					// reset drops NORMAL alarms and clears the updated flag, so this status is
					// skipped until it changes again.
					status.reset();
				}
			}

			sendStatusMessage(statusElement);

			if (log.isDebug())
			{
				log.debug(this + ".publishNewData() " + statusElement);
			}
		}
	}

	/**
	 * Fetch a status object given a meName or create one if it isn't already
	 * there (and if we have a corresponding monitored entity).
	 * 
	 * @param meName
	 * @return
	 */
	public synchronized MEStatus getOrCreateMEStatus(String meName)
	{
		// Returns null when the agent has no such ME. Creation never forces an alarm clear.
		MEStatus meStatus = getMeStatusMap().get(meName);

		if (meStatus == null)
		{
			MonitoredEntity monitoredEntity = getAgent().getMonitoredEntity(
					meName);
			if (monitoredEntity == null)
			{
				if (log.isDebug())
				{
					log.debug(this + ".getOrCreateMEStatus - no me for "
							+ meName);
				}
			}
			else
			{
				meStatus = createMEStatus(monitoredEntity, false);
			}
		}
		return meStatus;
	}

	public synchronized void configurationChanged(Message message)
			throws DataMgmtException
	{
		if (log.isDebug())
		{
			log.debug(this + ".configurationChanged(" + message + ")");
		}
		// Only relationship changes are handled. Absent properties read as "".
		if ( (message.getMessageType() == MessageType.CO_CHANGED_NOTIFICATION)
				&& (message.getProperty("status", "").equals(MessageHandlerImpl.COChangeType.RELATIONSHIPS.name())))
		{
			String meName = message.getProperty("monitoredEntity", "");
			String fromRelated = message.getProperty("from", "");
			String toRelated = message.getProperty("to", "");

			if ( (getStatusRequest().matchesMeName(meName))
					|| (getStatusRequest().matchesMeName(fromRelated))
					|| (getStatusRequest().matchesMeName(toRelated)))
			{
				// may need to refresh our list
				StatusSubscriptionRequest modifiedRequest = new StatusSubscriptionRequest(
						getAgent(), getStatusRequest());

				// The request is replaced only when the rebuilt set of ME names differs.
				if (!modifiedRequest.isMENamesEqual(getStatusRequest()))
				{
					setStatusRequest(modifiedRequest);
				}
			}

			// get rid of the ME statuses we created in the past and rebuild
			getMeStatusMap().clear();
			publishCurrentData(true); // force clear alarms
		}
	}

	public boolean isMEConfigurationChangeListener()
	{
		// Global requests do not listen for ME configuration changes.
		return !getStatusRequest().isRequestGlobal();
	}

	public static void addSeverityCountAttributes(EnhancedElement element, int[] alarmSeverityCounts)
	{

		for (Severity severity : Severity.values())
		{
			// Slots are read by ordinal, so the array needs Severity.values().length entries.
			// Example: display name "Xy" gives attribute "xyAlarmCount".
			String attributeName = severity.getDisplayName().toLowerCase() + "AlarmCount";
			element.setAttribute(attributeName, Integer.toString(alarmSeverityCounts[severity.ordinal()]));
		}
	}

	public Map<String, MEStatus> getMeStatusMap()
	{
		return meStatusMap;
	}

}
