/*
 * Tracks the alarms and latest state of one monitored entity for one status subscription, and
 * renders them as XML for messages or as JSON for the web snapshot. Two maps hold the alarms.
 * alarmMap keeps active non-normal alarms for severity counting. unSentAlarmMap queues every
 * processed alarm, clears included, until toXML writes it. Any change sets the updated flag and
 * passes it down the sink list to every status linked through connectToSourceStatus. Severity
 * counts recurse into source statuses fetched from the MEStatusCreator. Callers render with toXML
 * and then call reset.
 */
package com.raldaro.adk.data.alarm;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.me.PublishedState;
import com.raldaro.adk.runtime.me.State;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.JSONUtil;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.EnhancedElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.jdom.Element;

public class MEStatus
{
	private static final Log	log	= new Log(MEStatus.class);

	/**
	 * Each alarm is both key and value, so an alarm equal to one already held replaces it. With
	 * capacity 128 and load factor 0.5 the map resizes after 64 entries.
	 */
	private final Map<Alarm, Alarm>	alarmMap		= new HashMap<Alarm, Alarm>(128, 0.5f);
	/**
	 * Holds raises and normal clears alike. toXML empties it only when the subscription includes
	 * alarms; toJSON reads it without emptying.
	 */
	private final Map<Alarm, Alarm>	unSentAlarmMap	= new HashMap<Alarm, Alarm>(128, 0.5f);
	private final String			meName;

	private State					state;
	/**
	 * Set when a state that asks for clearing is applied; toXML hands it to State.toXML once and
	 * then resets it.
	 */
	private boolean					clearAlarms		= false;
	private boolean					updated			= false;
	/**
	 * Statuses that registered with this one as their source; each of them is marked updated
	 * whenever this one is.
	 */
	private List<MEStatus>			statusSinkList	= new ArrayList<MEStatus>();
	/**
	 * The source this status last registered with; connectToSourceStatus unregisters from it
	 * before relinking.
	 */
	private MEStatus				statusSource;
	private StatusSubscriptionRequest	statusSubscriptionRequest;
	private Agent					agent;
	private MEStatusCreator				meStatusCreator;

	private MonitoredEntity			monitoredEntity;

	/**
	 * Constructor.
	 * 
	 * @param pMonitoredEntity
	 *            - the monitored entity to status
	 * @param forceClearAlarms
	 *            - if true, alarms will be cleared
	 * @param requiresState
	 *            - if true, published ME state will be checked
	 * @param pStatusSubscriptionRequest
	 * @param pAgent
	 * @param pMEStatusCreator
	 */
	public MEStatus(MonitoredEntity pMonitoredEntity, boolean forceClearAlarms, boolean requiresState,
			StatusSubscriptionRequest pStatusSubscriptionRequest, Agent pAgent,
			MEStatusCreator pMEStatusCreator)
	{
		monitoredEntity = pMonitoredEntity;
		meStatusCreator = pMEStatusCreator;
		assert(pMonitoredEntity != null) : "pMEName is a required argument";
		statusSubscriptionRequest = pStatusSubscriptionRequest;
		agent = pAgent;

		meName = pMonitoredEntity.getMonitoredEntityName();

		// The publisher passes isRequestForMEs here, so rule subscriptions start with no state.
		if (requiresState)
		{
			// set up the initial state
			State state = pMonitoredEntity.getState();

			if (state != null)
			{
				// Wraps the entity's state in a clearing State, so setState sets clearAlarms for
				// the first render. The maps are still empty at this point, so the loop below
				// loads the current alarms regardless.
				if (forceClearAlarms && !state.isClearAlarms())
				{
					state = new State(forceClearAlarms, state);
				}
				setState(state);
			}
		}

		// set up the alarms
		Iterator<Alarm> iterator = pMonitoredEntity.getAllAlarms().iterator();

		while (iterator.hasNext())
		{
			Alarm alarm = iterator.next();
			// Only non-normal alarms that match the subscription are loaded; a normal one would
			// only clear something not yet held.
			if (alarm.getSeverity() != Severity.NORMAL
					&& statusSubscriptionRequest.matchesAlarm(alarm))
			{
				processAlarm(alarm);
			}
		}
		// processAlarm and setState both raised the flag; clearing it makes a new status count as
		// unchanged until a later event.
		updated = false; // clear flag
	}

	/**
	 * Registers this status as a sink of the status for each source entity, creating missing
	 * statuses through the creator. Names the agent doesn't know are skipped. With several
	 * sources, statusSource ends up as the last one linked.
	 */
	public void connectToSourceStatus()
	{
		if (log.isDebug())
		{
			log.debug(this + ".connectToHostStatus()");
		}
		// Drops this status from the previous source's sink list first, so a relink doesn't leave
		// it registered there twice.
		if (statusSource != null)
		{
			statusSource.removeStatusSink(this);
		}

		if (monitoredEntity != null)
		{
			for (String sourceMEName : monitoredEntity.getStatusSourceMEs())
			{
				MonitoredEntity me = agent.getMonitoredEntity(sourceMEName);
				if (me != null)
				{
					statusSource = meStatusCreator.getOrCreateMEStatus(sourceMEName);
					if (statusSource != null)
					{
						statusSource.addStatusSink(this);
					}
				}
			}
		}
	}

	private void addStatusSink(MEStatus meStatus)
	{
		if (log.isDebug())
		{
			log.debug(this + ".addFromHostToList(" + meStatus + ")");
		}
		statusSinkList.add(meStatus);
	}

	private void removeStatusSink(MEStatus meStatus)
	{
		if (log.isDebug())
		{
			log.debug(this + ".removeFromHostToList(" + meStatus + ")");
		}
		statusSinkList.remove(meStatus);
	}

	/**
	 * Reset the status after it has been converted to XML. The updated flag will
	 * be cleared and any normal severity alarms removed.
	 */
	public void reset()
	{
		if (log.isDebug())
		{
			log.debug(this + ".reset()");
		}

		updated = false;

		// remove any normal severity alarms, now no longer of interest
		Iterator<Alarm> iterator = alarmMap.values().iterator();
		while (iterator.hasNext())
		{
			Alarm alarm = iterator.next();
			if (alarm.getSeverity() == Severity.NORMAL)
			{
				iterator.remove();
			}
		}
	}

	/**
	 * Apply a new state and an optional alarm. This status object and the
	 * statuses that depend on it are marked as needing to be published.
	 */
	public void setAlarmAndState(AlarmAndState alarmAndState)
	{
		if (log.isDebug())
		{
			log.debug(this + ".setAlarmAndState(" + alarmAndState + ")");
		}

		updated();

		setState(alarmAndState.getState());
		Alarm alarm = alarmAndState.getAlarm();

		// A status event may carry only a state; in that case only the state and the updated flag
		// change.
		if (alarm != null)
		{
			processAlarm(alarm);
		}
	}

	public boolean isUpdated()
	{
		return updated;
	}

	public void setState(State pState)
	{
		if (log.isDebug())
		{
			log.debug(this + ".setState(" + pState + ")");
		}

		updated();

		state = pState;

		// Alarms that require acknowledgement survive the clear in both maps; all others are
		// removed without a clear being queued.
		if (pState.isClearAlarms())
		{
			// if the state says clear, just clear and don't keep record of the
			// clean out
			clearAlarms = true;
			clearAllExceptAck(alarmMap);
			clearAllExceptAck(unSentAlarmMap);
		}
	}

	/**
	 * Removes through the iterator so the map can be changed while it is being walked.
	 */
	private void clearAllExceptAck(Map<Alarm, Alarm> mapToClear)
	{
		Iterator<Alarm> alarms = mapToClear.values().iterator();
		while (alarms.hasNext())
		{
			Alarm alarm = alarms.next();
			if (!alarm.isRequiringAcknowledgement())
			{
				alarms.remove();
			}
		}
	}

	public void processAlarm(Alarm alarm)
	{
		if (log.isDebug())
		{
			log.debug(this + ".processAlarm(" + alarm + ")");
		}

		updated();

		if (alarm.getSeverity() == Severity.NORMAL)
		{
			// clear if there is one to clear
			alarmMap.remove(alarm);
		}
		else
		{
			alarmMap.put(alarm, alarm);
		}
		// Clears are queued too, so the next toXML tells the client the alarm has gone.
		unSentAlarmMap.put(alarm, alarm);
	}

	/**
	 * Recurses into every sink, so a dependent entity is republished whenever any of its sources
	 * changes.
	 */
	private void updated()
	{
		if (log.isDebug())
		{
			log.debug(this + ".updated()");
		}

		updated = true;
		for (MEStatus meStatus : statusSinkList)
		{
			meStatus.updated();
		}
	}

	/**
	 * Adds one per alarm in alarmMap at its severity's ordinal, so the array must be
	 * Severity.values().length long. Example: a snoozed major and an active critical add 1 to
	 * normal and 1 to critical. Source statuses get a throwaway counter, so the caller's outage
	 * count covers only this entity.
	 */
	public void addAlarmSeverityCounts(int[] alarmSeverityCounts,
			AtomicInteger activeOutageAlarmCount)
	{
		activeOutageAlarmCount.set(0);
		for (Alarm alarm : alarmMap.values())
		{

			// treat snoozed alarms as normal
			if (alarm.isSnoozed())
			{
				alarmSeverityCounts[Severity.NORMAL.ordinal()]++;
			}
			else
			{
				alarmSeverityCounts[alarm.getSeverity().ordinal()]++;
			}

			if (alarm.isActiveOutageAlarm())
			{
				activeOutageAlarmCount.incrementAndGet();
			}
		}

		// do source stuff
		for (String meName : monitoredEntity.getStatusSourceMEs())
		{
			// May create and register a source status as a side effect.
			MEStatus status = meStatusCreator.getOrCreateMEStatus(meName);
			if (status != null)
			{
				status.addAlarmSeverityCounts(alarmSeverityCounts, new AtomicInteger());
			}
		}
	}

	/**
	 * Makes sure a status exists for every source entity, which in the publisher adds it to the
	 * publisher's map.
	 */
	public void createSourceMEs()
	{
		for (String meName : monitoredEntity.getStatusSourceMEs())
		{
			meStatusCreator.getOrCreateMEStatus(meName);
		}
	}

	/**
	 * Builds a monitoredEntity element with name, severity-count attributes, any pending state and
	 * the unsent alarms. It consumes the state, clearAlarms and the alarm queue, so each is
	 * written once.
	 */
	public Element toXML()
	{
		if (log.isDebug())
		{
			log.debug(this + ".toXML()");
		}

		AtomicInteger activeOutageAlarmCount = new AtomicInteger();
		EnhancedElement meElement = new EnhancedElement("monitoredEntity");
		// A null name gives an empty name attribute and no count attributes.
		if (meName == null)
		{
			meElement.setAttribute("name", "");
		}
		else
		{
			meElement.setAttribute("name", meName);
			MonitoredEntity monitoredEntity = agent.getMonitoredEntity(meName);
			if (monitoredEntity != null)
			{
				int[] alarmSeverityCounts = new int[Severity.values().length];
				Arrays.fill(alarmSeverityCounts, 0);
				addAlarmSeverityCounts(alarmSeverityCounts, activeOutageAlarmCount);

				MEStatusPublisher.addSeverityCountAttributes(meElement, alarmSeverityCounts);
			}
		}

		if (state != null)
		{
			// The second argument is true when no active outage alarm was counted. If counting was
			// skipped above, the counter stays 0 and true is passed.
			meElement.addContent(state.toXML(clearAlarms, activeOutageAlarmCount.get() == 0));
		}

		if (statusSubscriptionRequest.isIncludingAlarms())
		{
			if (!unSentAlarmMap.isEmpty())
			{
				Iterator<Alarm> iterator = unSentAlarmMap.values().iterator();
				while (iterator.hasNext())
				{
					Alarm alarm = iterator.next();

					// ME subscriptions write every unsent alarm; rule subscriptions write only
					// those matching the request.
					if (statusSubscriptionRequest.isRequestForMEs()
							|| (statusSubscriptionRequest.isRequestForRules() && statusSubscriptionRequest
									.matchesAlarm(alarm)))
					{
						meElement.addContent(alarm.toXML());
					}
				}
			}
			// Cleared even when alarms were filtered out above, so those alarms are dropped rather
			// than kept. Without alarm inclusion the queue keeps growing.
			unSentAlarmMap.clear();
		}

		clearAlarms = false;
		// The next render includes a state only if a new one arrives.
		state = null;

		return meElement;
	}

	public String toString()
	{
		return "MEStatus(" + meName + ")";
	}

	/**
	 * Reads the pending state, or else the entity's own, without consuming either. The alarm queue
	 * is listed but not cleared, so alarms already listed appear again in later calls.
	 */
	public ObjectNode toJSON() throws IOException
	{
		ObjectNode node = JSONUtil.mapper.createObjectNode();
		
		node.put("ConnectionName", meName);
		node.put("DisplayName", monitoredEntity.getMonitoredEntityDisplayName());
		node.put("Technology", monitoredEntity.getTechnologyAndBrand());
		node.put("Enabled", !monitoredEntity.isDisabled());

		AtomicInteger activeOutageAlarmCount = new AtomicInteger();

		int[] alarmSeverityCounts = new int[Severity.values().length];
		Arrays.fill(alarmSeverityCounts, 0);
		addAlarmSeverityCounts(alarmSeverityCounts, activeOutageAlarmCount);

		State currentState = (state != null) ? state : monitoredEntity.getState();
		boolean inOutage = currentState != null
				&& currentState.getPublishedState() == PublishedState.OUTAGE;
		node.put("InOutage", inOutage);
		// True only when the state is OUTAGE and no active outage alarm was counted. For example,
		// an outage with 0 outage alarms gives true.
		node.put(
				"OutageIgnored",
				(inOutage && activeOutageAlarmCount
						.get() == 0));

		List<ObjectNode> alarms = new ArrayList<ObjectNode>();
		for (Alarm alarm : unSentAlarmMap.values())
		{
			alarms.add(alarm.toJSON());
		}
		// The Alarms key is omitted when the queue is empty.
		if(alarms.size() > 0 )
		{
			node.putPOJO("Alarms", alarms);
		}
		return node;
	}

	/**
	 * Class that provides access to the private methods for testing.
	 */
	public class MEStatusTestAccessor
	{

		public void testUpdated()
		{
			updated();
		}

	}

}
