package com.raldaro.adk.data.alarm;

import com.raldaro.adk.comm.MessageSender;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.runtime.service.event.ADKEvent;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.event.EventType;
import com.raldaro.adk.util.collection.SortedLinkedList;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.EnhancedElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The Top Status Publisher handles subscriptions to the top N alarms.
 */
public class TopStatusPublisher extends StatusPublisher {
	/**
	 * Logging.
	 */
	private static final Log log = new Log(TopStatusPublisher.class);

	/**
	 * Alarms that have been received.
	 */
	private Map<AlarmWrapper, AlarmWrapper> alarmMap = new HashMap<AlarmWrapper, AlarmWrapper>();

	/**
	 * The previous top alarms that were published.
	 */
	private Map<AlarmWrapper, AlarmWrapper> oldTopAlarmMap = new HashMap<AlarmWrapper, AlarmWrapper>();

	/**
	 * Records the alarms sent, when set in test mode.
	 */
	private List<Alarm> testList;

	/**
	 * Handles both the initial publication and ongoing periodic publications.
	 * @param pSubscriberID must not be null
	 * @param pAgent must not be null
	 * @param pMessageSender must not be null
	 * @param pEventService must not be null
	 * @param pStatusSubscriptionRequest must not be null
	 * @param pScheduleManager must not be null
	 * @param pSequenceNumber
	 *            The status sequence number for the status messages.
	 * @param pPublishCurrentOnStart
	 *            If true, the status publisher will publish the current status when subscribing to the service
	 */
	public TopStatusPublisher(String pSubscriberID, Agent pAgent, MessageSender pMessageSender, EventService pEventService,
			StatusSubscriptionRequest pStatusSubscriptionRequest, ScheduleService pScheduleManager, int pSequenceNumber, boolean pPublishCurrentOnStart) {
		super(pSubscriberID, pAgent, pMessageSender, pEventService, pStatusSubscriptionRequest, pScheduleManager, pSequenceNumber, pPublishCurrentOnStart);
		if (log.isDebug()) {
			log.debug(this + ".TopStatusPublisher()");
		}
		pEventService.registerEventHandler(this, EventType.ALARM_EVENT);
		pEventService.registerEventHandler(this, EventType.ALARM_DELETED_EVENT);
		pEventService.registerEventHandler(this, EventType.STATUS_EVENT);

		// Seeds alarmMap with the current alarms of every enabled ME, so the first publication is
		// complete.
		Collection<MonitoredEntity> monitoredEntities = getAgent().getEnabledMonitoredEntities();
		for (MonitoredEntity monitoredEntity : monitoredEntities) {
			for (Alarm alarm : monitoredEntity.getAllAlarms()) {
				processAlarm(alarm);
			}
		}
	}

	/**
	 * Process an alarm.
	 *
	 * @param alarm
	 *            The alarm.
	 */
	private void processAlarm(Alarm alarm) {
		AlarmWrapper alarmWrapper = new AlarmWrapper(alarm);
		// Only non-NORMAL alarms are kept. Wrapper equality ignores severity, so an alarm
		// returning to NORMAL removes its earlier entry. put keeps the first key object but
		// replaces the value, and only values() is read, so the newest Alarm object is the one
		// used.
		if (alarm.getSeverity() == Severity.NORMAL) {
			alarmMap.remove(alarmWrapper);
		} else {
			alarmMap.put(alarmWrapper, alarmWrapper);
		}
	}
	/**
	 * Publishes the current data.
	 */
	@Override
	public synchronized void publishCurrentData() {
		// This is kept as the last-sent snapshot that publishNewData compares against.
		oldTopAlarmMap = createTopAlarmsMap();
		// With no alarms nothing is sent at all, whereas sendAlarms with an empty list would still
		// send an empty statuses element.
		if (!oldTopAlarmMap.isEmpty()) {
			List<Alarm> alarmsToSend = new ArrayList<Alarm>(oldTopAlarmMap.size());
			for (AlarmWrapper alarmWrapper : oldTopAlarmMap.values()) {
				alarmsToSend.add(alarmWrapper.getAlarm());
			}
			sendAlarms(alarmsToSend);
		}
	}

	/**
	 * Given a list of alarms, construct a statuses target and send it.
	 *
	 * @param alarms Must not be null.
	 */
	private void sendAlarms(Collection<Alarm> alarms) {
		// If we are in test mode, then clear the testList
		if (testList != null) {
			testList.clear();
		}
		EnhancedElement statusesElement = new EnhancedElement("statuses");
		if (alarms.size() > 0) {
			List<Alarm> sortedAlarms = new ArrayList<Alarm>(alarms.size());
			sortedAlarms.addAll(alarms);
			// Sort the Alarms by ME.
			Collections.sort(sortedAlarms, new Comparator<Alarm>() {
				public int compare(Alarm alarm1, Alarm alarm2) {
					return alarm1.getOwningMeName().compareTo(alarm2.getOwningMeName());
				}});
			// Go through the Alarms, which are now sorted by ME, and create the statuses/monitoredEntity/alarm XML elements.
			Iterator<Alarm> iterator = sortedAlarms.iterator();
			Alarm alarm = null;
			// The size check above guarantees at least one element here.
			alarm = iterator.next();
			while (alarm != null) {
				String meName = alarm.getOwningMeName();
				EnhancedElement meElement = new EnhancedElement("monitoredEntity");
				if (meName == null) {
					meElement.setAttribute("name", "");
				} else {
					meElement.setAttribute("name", meName);
				}
				statusesElement.addContent(meElement);
				// Consumes every consecutive alarm of this ME before the outer loop opens the next
				// element.
				while (alarm != null && alarm.getOwningMeName().equals(meName)) {
					// Add the Alarm to the list if in test mode
					if (testList != null) {
						testList.add(alarm);
					}
					// Add the status to the target status/monitoredEntity/alarm element
					meElement.addContent(alarm.toXML());
					if (iterator.hasNext()) {
						alarm = iterator.next();
					} else {
						alarm = null;
					}
				}
			}
		}
		sendStatusMessage(statusesElement);
	}

	/**
	 * Returns the new top alarms.
	 * @return A map of alarm wrappers
	 */
	private Map<AlarmWrapper, AlarmWrapper> createTopAlarmsMap() {
		if (alarmMap.isEmpty()) {
			return Collections.emptyMap();
		} else {
			// This relies on SortedLinkedList keeping ascending compareTo order on add, so getLast
			// is the largest. The list fills to N, then the last entry is swapped out only for a
			// smaller alarm. Example with N=2 and a<b<c added as a, c, b: the list is [a,c], then
			// b<c, so it becomes [a,b].
			LinkedList<AlarmWrapper> topAlarmList = new SortedLinkedList<AlarmWrapper>();
			for (AlarmWrapper alarmWrapper : alarmMap.values()) {
				if (topAlarmList.size() < getStatusSubscriptionRequest().getNumberOfTopAlarms()) {
					topAlarmList.add(alarmWrapper);
				} else if (alarmWrapper.compareTo(topAlarmList.getLast()) < 0) {
					topAlarmList.removeLast();
					topAlarmList.add(alarmWrapper);
				}
			}
			assert topAlarmList.size() <= getStatusSubscriptionRequest().getNumberOfTopAlarms(): "Top alarms too big : " + topAlarmList.size();
			HashMap<AlarmWrapper, AlarmWrapper> map = new HashMap<AlarmWrapper, AlarmWrapper>(topAlarmList.size() * 2);
			for (AlarmWrapper alarmWrapper : topAlarmList) {
				map.put(alarmWrapper, alarmWrapper);
			}
			return map;
		}
	}

	/**
	 * Publishes the New Data.
	 */
	@Override
	protected synchronized void publishNewData() {
		boolean alarmsReceived = false;
		ADKEvent adkEvent = getEventQueue().poll();
		Alarm alarm = null;
		while (adkEvent != null) {
			// Status events are registered too, but they are drained and ignored here. Only alarm
			// adds and deletes trigger a recompute.
			switch (adkEvent.getEventType()) {
			case ALARM_EVENT:
				alarm = (Alarm) adkEvent.getEventData();
				processAlarm(alarm);
				alarmsReceived = true;
				break;
			case ALARM_DELETED_EVENT:
				alarm = (Alarm) adkEvent.getEventData();
				alarmMap.remove(new AlarmWrapper(alarm));
				alarmsReceived = true;
				break;
			}
			adkEvent = getEventQueue().poll();
		}
		if (alarmsReceived) {
			Map<AlarmWrapper, AlarmWrapper> newTopAlarmMap = createTopAlarmsMap();
			List<Alarm> alarmsToSend = new ArrayList<Alarm>(getStatusSubscriptionRequest().getNumberOfTopAlarms());
			/*
			 * Work out which alarms have changed and need sending.
			 */
			for (AlarmWrapper alarmWrapper : newTopAlarmMap.values()) {
				AlarmWrapper existingAlarmWrapper = oldTopAlarmMap.get(alarmWrapper);
				// New entries in the top set are sent. An alarm that stays in the set is re-sent
				// only when its snooze state or severity changed; other changes are not
				// sent.
				if (existingAlarmWrapper == null || (existingAlarmWrapper.getAlarm().isSnoozed() != alarmWrapper.getAlarm().isSnoozed())
						|| existingAlarmWrapper.getAlarm().getSeverity() != alarmWrapper.getAlarm().getSeverity()) {
					alarmsToSend.add(alarmWrapper.getAlarm());
				}
			}
			
			/*
			 * Send as Normal any alarms that were previously in the list, but are no longer in the list.
			 */
			for (AlarmWrapper alarmWrapper: oldTopAlarmMap.values()) {
				if (!newTopAlarmMap.containsKey(alarmWrapper)) {
					// Alarms that dropped out of the top set, whether deleted, cleared or
					// outranked, are sent as NORMAL copies so the client removes them.
					alarmsToSend.add(new Alarm(alarmWrapper.getAlarm(), Severity.NORMAL));
				}
			}
			
			/*
			 * Set the old top alarm map to the new map.
			 */
			oldTopAlarmMap = newTopAlarmMap;
			// No message is sent when the recompute changed nothing.
			if (!alarmsToSend.isEmpty()) {
				sendAlarms(alarmsToSend);
			}
		}
	}

	/**
	 * Test accessor for top status publisher.
	 */
	public TestAccessor getTopStatusPublisherTestAccessor() {
		return new TestAccessor();
	}

	/**
	 * Test accessor for top status publisher.
	 */
	public class TestAccessor {
		/**
		 * @param pAlarmList list that records the alarms sent
		 */
		public void setTestList(List<Alarm> pAlarmList) {
			testList = pAlarmList;
		}
	}
	
	/**
	 * Used to wrap alarms to add a natural ordering.
	 */
	static class AlarmWrapper implements Comparable<AlarmWrapper> {
		/**
		 * Alarm.
		 */
		private final Alarm alarm;
		
		/**
		 * @param pAlarm must not be null
		 */
		public AlarmWrapper(Alarm pAlarm) {
			this.alarm = pAlarm;
		}
		
		/**
		 * @return Returns the alarm.
		 */
		public Alarm getAlarm() {
			return alarm;
		}

		/**
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			// Uses the same four fields as equals, so equal wrappers hash alike. The long
			// first-raised time is folded by XORing its high and low halves.
			int result = alarm.getKey() == null ? 0 : alarm.getKey().hashCode();
			result = prime * result + ((alarm.getOwningMeName() == null) ? 0 : alarm.getOwningMeName().hashCode());
			result = prime * result + ((alarm.getRuleRuntimeDefnPath() == null) ? 0 : alarm.getRuleRuntimeDefnPath().hashCode());
			result = prime * result + (int) (alarm.getTimeFirstRaised() ^ (alarm.getTimeFirstRaised() >>> 32));
			return result;
		}

		/**
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final AlarmWrapper other = (AlarmWrapper)obj;
			if (alarm.getKey() == null) {
				if (other.alarm.getKey() != null)
					return false;
			} else if (!alarm.getKey().equals(other.alarm.getKey()))
				return false;
			if (alarm.getOwningMeName() == null) {
				if (other.alarm.getOwningMeName() != null)
					return false;
			} else if (!alarm.getOwningMeName().equals(other.alarm.getOwningMeName()))
				return false;
			if (alarm.getRuleRuntimeDefnPath() == null) {
				if (other.alarm.getRuleRuntimeDefnPath() != null)
					return false;
			} else if (!alarm.getRuleRuntimeDefnPath().equals(other.alarm.getRuleRuntimeDefnPath()))
				return false;
			if (alarm.getTimeFirstRaised() != other.alarm.getTimeFirstRaised())
				return false;
			return true;
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "AlarmWrapper(" + alarm + ")\n";
		}

		/**
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		public int compareTo(AlarmWrapper otherAlarmWrapper) {
			// Ordering comes from Alarm's natural order, which decides which alarms count as top.
			return alarm.compareTo(otherAlarmWrapper.getAlarm());
		}
		
	}
}
