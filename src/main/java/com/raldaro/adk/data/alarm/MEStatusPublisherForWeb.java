/*
 * Keeps a JSON snapshot of monitored-entity statuses for web readers instead of sending messages.
 * publishCurrentData rebuilds the snapshot with every status in the map. publishNewData drains the
 * event queue into the MEStatus objects and rebuilds the snapshot header every time. It adds only
 * statuses marked updated, which are then reset. getJsonData returns the latest snapshot and
 * records the access time, which getTimeLastAccessed exposes.
 */
package com.raldaro.adk.data.alarm;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.service.event.ADKEvent;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.event.EventType;
import com.raldaro.adk.util.JSONUtil;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class MEStatusPublisherForWeb extends MEStatusPublisher
{
	private static final Log	log	= new Log(MEStatusPublisherForWeb.class);

	private ObjectNode	jsonData;
	private long	timeLastAccessed;

	/**
	 * Constructor
	 * 
	 * @param pSubscriberID
	 * @param pAgent
	 * @param pEventService
	 * @param pStatusSubscriptionRequest
	 */
	public MEStatusPublisherForWeb(String pSubscriberID, Agent pAgent,
			EventService pEventService,
			StatusSubscriptionRequest pStatusSubscriptionRequest)
	{
		// Passes no message sender or schedule service; the overridden publish methods fill
		// jsonData rather than send.
		super(pSubscriberID, pAgent, null, pEventService,
				pStatusSubscriptionRequest, null, 1, true);
	}

	/**
	 * Return the JSON object containing all devices and their statuses
	 * 
	 * @return
	 */
	public synchronized ObjectNode getJsonData()
	{
		// Every read refreshes the access time, even when the snapshot is null because nothing has
		// been built yet.
		timeLastAccessed = System.currentTimeMillis();
		return jsonData;
	}

	public long getTimeLastAccessed()
	{
		return timeLastAccessed;
	}

	/**
	 * Builds the JSON data for all matching monitored entities.
	 * 
	 * @throws ADKException
	 */
	@Override
	public synchronized void publishCurrentData() throws ADKException
	{
		// The parent's overload is private, so this calls the package-private version declared
		// here.
		publishCurrentData(false);
	}

	/**
	 * Builds the JSON data for all matching monitored entities.
	 * 
	 * @param forceClearAlarms
	 *            - if true, alarms will be cleared.
	 * @throws ADKException
	 */
	synchronized void publishCurrentData(boolean forceClearAlarms)
			throws ADKException
	{

		if (log.isDebug())
		{
			log.debug(this + ".publishCurrentData(" + forceClearAlarms + ")");
		}

		try
		{
			Collection<MonitoredEntity> monitoredEntityAll = getAgent()
					.getAllMonitoredEntities();

			// Replaces the previous snapshot, so entries from earlier builds vanish.
			createJSONData();

			Iterator<MonitoredEntity> iterator = monitoredEntityAll.iterator();
			MonitoredEntity monitoredEntity;

			while (iterator.hasNext())
			{
				monitoredEntity = iterator.next();
				if (getStatusSubscriptionRequest().matchesMeName(
						monitoredEntity.getMonitoredEntityName()))
				{
					// this will create MEStatus and then we can iterate the
					// MEStatus list
					createMEStatus(monitoredEntity, forceClearAlarms);
				}
			}

			List<ObjectNode> list = new ArrayList<ObjectNode>();
			// Iterates a copy because toJSON can add statuses to the map through
			// getOrCreateMEStatus. Statuses left from earlier calls are also included.
			for (MEStatus status : new ArrayList<MEStatus>(getMeStatusMap().values()))
			{
				list.add(status.toJSON());
			}

			// The MonitoredServers key is omitted when the map is empty.
			if(list.size() != 0) {
				jsonData.putPOJO("MonitoredServers", list);
			}

		}
		catch (IOException exception)
		{
			throw new ADKException("Creating JSON data failed : "
					+ ADKException.getUserFriendlyMessage(exception), exception);
		}
	}

	@Override
	public synchronized void publishNewData() throws ADKException
	{
		// Unlike the parent, this method does no source linking for newly created statuses.
		ADKEvent adkEvent = getEventQueue().poll();
		EventType eventType;
		MEStatus meStatus;
		Alarm alarm;
		AlarmAndState alarmAndState;
		String meName;
		boolean alarmsProcessed = false;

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
					// Creates the status when missing; a name the agent doesn't know gives null
					// and the event is dropped.
					meStatus = getOrCreateMEStatus(meName);
					if (meStatus != null)
					{
						meStatus.processAlarm(alarm);
						alarmsProcessed =true;
					}
				}

			}
			else if (eventType == EventType.STATUS_EVENT)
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

						alarmsProcessed = true;
					}
				}
			}

			adkEvent = getEventQueue().poll();
		}

		try
		{
			// create JSON data even though there are no new alarms or state changes.
			createJSONData();

			// With no events the snapshot holds only the host and timestamp, so a poll between
			// changes sees no MonitoredServers key.
			if (alarmsProcessed)
			{
				List<ObjectNode> list = new ArrayList<ObjectNode>(); // updated servers
				for (MEStatus status : new ArrayList<MEStatus>(getMeStatusMap().values()))
				{
					if (status.isUpdated())
					{
						list.add(status.toJSON());
						// Clears the updated flag, so the next round lists only statuses changed
						// since then.
						status.reset();
					}
				}
				if(list.size() > 0) {
					jsonData.putPOJO("MonitoredServers", list);
				}

				if (log.isDebug())
				{
					log.debug(this + ".publishNewData() " + jsonData);
				}
			}
		}
		catch (IOException exception)
		{
			throw new ADKException("Creating JSON data failed : "
					+ ADKException.getUserFriendlyMessage(exception), exception);
		}
	}

	/**
	 * Remove this MEStatusPublisherForWeb from listening to ADKEvents.
	 */
	public void deregister()
	{
		// Stops events reaching this publisher.
		getEventService().deregisterEventHandler(this);
	}

	private void createJSONData() throws IOException
	{
		jsonData = JSONUtil.mapper.createObjectNode();
		jsonData.put("DiagnosticServerHost", getAgent().getAgentID());
		// The current time in milliseconds, divided by TimeUtils.SECOND_MS with integer division.
		jsonData.put("DatasetTimestampUTC", System.currentTimeMillis()/TimeUtils.SECOND_MS);
	}

}
