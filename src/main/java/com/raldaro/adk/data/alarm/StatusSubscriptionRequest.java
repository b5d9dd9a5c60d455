package com.raldaro.adk.data.alarm;

import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageSender;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.DataMgmtException;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.runtime.service.event.ADKEvent;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.event.EventType;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class represents the request by a DataStore client who wants to receive
 * periodic alarm status information for either one or more Monitored Entities
 * or Rules.
 */
public class StatusSubscriptionRequest {
	private final String clientSubject;
	private String meName;
	private final String ruleName;
	private final String subject;
	private final boolean includeAlarms;
	private boolean topAlarms = false;
	private int numberOfTopAlarms = 20;
	
	/**
	 * The requested ME name followed by the names of its hosting MEs.
	 */
	private final String[] meNames;

	private String packageName;

	private DefinitionPath ruleDefinitionPath;

	/**
	 * Creates a new status subscription request from the given message.
	 * @param agent Must not be null.
	 * @param message Must not be null. Must contain a sender property.
	 * @throws DataMgmtException If required properties are missing or values are invalid.
	 */
	public StatusSubscriptionRequest(Agent agent, Message message) throws DataMgmtException {
		this.clientSubject = message.getProperty("subject");
		this.meName = message.getProperty("monitoredEntity");
		String ruleNameProperty = message.getProperty("ruleName");
		this.includeAlarms = message.getBooleanProperty("includeAlarms");
		String topProperty = message.getProperty("top");
		
		if (Strings.isNullOrEmpty(clientSubject)) {
			throw new DataMgmtException("Mandatory property subject missing");
		}
		// The two emptiness tests must differ, so a message with both properties or with neither
		// is rejected, and after this exactly one of meName and the rule name is set.
		if (Strings.isNullOrEmpty(meName) == Strings.isNullOrEmpty(ruleNameProperty)) {
			throw new DataMgmtException(
					"One and only one of the properties monitoredEntity and ruleName can be present");
		}
		if (Strings.isNullOrEmpty(ruleNameProperty)) {
			this.ruleName = null;
		} else if (ruleNameProperty.equals("*")) {
			if (includeAlarms) {
				if (Strings.isNullOrEmpty(topProperty)) {
					throw new DataMgmtException("The top property must be present when subscribing to all Rules and includeAlarms is true");
				}
				// A missing or non-numeric value parses to -1, and zero is rejected as well, so
				// numberOfTopAlarms is at least 1 whenever topAlarms is true. When includeAlarms
				// is false, topAlarms stays false and the default of 20 is never used for
				// matching.
				numberOfTopAlarms = NumberUtils.parseInt(topProperty, -1);
				if (numberOfTopAlarms <= 0) {
					throw new DataMgmtException("The top property must be numeric but got '" + topProperty + "'");
				}
				topAlarms = true;
			}
			this.ruleName = ruleNameProperty;
		} else {
			// The name is split at the first '$' only, so "Pkg$Rule$X" gives package "Pkg" and
			// rule "Rule$X". Empty parts are not rejected here and fail only if no such definition
			// exists.
			int delimiterIndex = ruleNameProperty.indexOf('$');
			if (delimiterIndex == -1) {
				throw new DataMgmtException("Expected rule name property to be in the format PackageName$RuleName but got : " + ruleNameProperty);
			}
			this.packageName = ruleNameProperty.substring(0, delimiterIndex);
			this.ruleName = ruleNameProperty.substring(delimiterIndex + 1);
			
			this.ruleDefinitionPath = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.PACKAGE, packageName,
					DefinitionType.RULE, ruleName);
			// The rule must already be defined. The path built above is also what matchesAlarm
			// compares against.
			if (agent.getEnvironment().getConfigurationStore().findDefinitionByPath(ruleDefinitionPath) == null) {
				throw new DataMgmtException("Rule does not exist: " + ruleNameProperty);
			}
		}
		// This runs after the rule handling. For rule requests meName is empty, so meNames is an
		// empty array.
		this.meNames = createMENames(agent);
		
		String sender = message.getProperty("Sender");
		if (Strings.isNullOrEmpty(sender)) {
			throw new DataMgmtException("Mandatory property missing: Sender");
		}
		// Sender is checked above because createUniqueSubject only asserts it, and asserts may be
		// disabled.
		subject = createUniqueSubject(message);
	}

	/**
	 * Constructor for making the global subscription request for all Rules and all MEs.
	 * @param pClientSubject must not be null
	 */
	public StatusSubscriptionRequest(Agent agent, String pClientSubject) throws DataMgmtException {
		this.clientSubject = pClientSubject;
		this.meName = "*";
		this.ruleName = null;
		this.includeAlarms = true;
		this.meNames = createMENames(agent);
		// There is no message and so no Sender here, so a fixed subject is used instead of
		// createUniqueSubject. An ME name of "*" with no rule makes this an ME request that
		// matches every ME.
		subject = "status//ds/" + clientSubject;
	}

	/**
	 * Constructor for making a copy of another statusSubscriptionrequest with a new agent.
	 * @param agent must not be null
	 * @param basis must not be null
	 */
	public StatusSubscriptionRequest(Agent agent, StatusSubscriptionRequest basis) throws DataMgmtException {
		this.clientSubject = basis.clientSubject;
		this.meName = basis.meName;
		this.ruleName = basis.ruleName;
		this.subject = basis.subject;
		this.includeAlarms = basis.includeAlarms;
		this.topAlarms = basis.topAlarms;
		this.numberOfTopAlarms = basis.numberOfTopAlarms;
		this.packageName = basis.packageName;
		this.ruleDefinitionPath = basis.ruleDefinitionPath;
		// ME names are rebuilt rather than copied because the hosting chain comes from the given
		// agent.
		this.meNames = createMENames(agent);
	}

	/**
	 * @param agent must not be null
	 * @throws DataMgmtException if the meName is invalid
	 */
	private String[] createMENames(Agent agent) throws DataMgmtException {
		String[] names = null;
		if (Strings.isNullOrEmpty(meName)) {
			names = new String[0];
		} else {
			if (meName.equals("*")) {
				names = new String[] { meName };
			} else {
				List<String> meNamesList = new ArrayList<String>();
				meNamesList.add(meName);
				String hostME = meName;
				// This walks up the hosting chain until the agent returns null. The array holds
				// the requested ME first, then each host in turn.
				while ((hostME = agent.getHostMonitoredEntityName(hostME)) != null) {
					meNamesList.add(hostME);
				}
				names = meNamesList.toArray(new String[meNamesList.size()]);
			}
			
			if (names.length == 0) {
				throw new DataMgmtException("Property monitoredEntity invalid :" + meName);
			}
			// Rejects an empty name returned anywhere in the hosting chain.
			for (String checkName: names) {
				if (checkName.length() == 0) {
					throw new DataMgmtException("Property monitoredEntity invalid :" + meName);				
				}
			}
		}
		return names;
	}

	/**
	 * Creates the status publisher that fits this request.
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
	 * @return StatusPublisher
	 */
	public StatusPublisher createStatusPublisher(String pSubscriberID, Agent pAgent, MessageSender pMessageSender, EventService pEventService,
			StatusSubscriptionRequest pStatusSubscriptionRequest, ScheduleService pScheduleManager, int pSequenceNumber, boolean pPublishCurrentOnStart) {
		// topAlarms is only set for a "*" rule with includeAlarms. Named-rule requests and all ME
		// requests fall through to MEStatusPublisher.
		if (isRequestForTopAlarms()) {
			return new TopStatusPublisher(pSubscriberID, pAgent, pMessageSender, pEventService, pStatusSubscriptionRequest, pScheduleManager, pSequenceNumber, pPublishCurrentOnStart);		
		} else if (isRequestForGlobalRules()) {
			return new RuleStatusPublisher(pSubscriberID, pAgent, pMessageSender, pEventService, pStatusSubscriptionRequest, pScheduleManager, pSequenceNumber, pPublishCurrentOnStart);		
		} else {
			return new MEStatusPublisher(pSubscriberID, pAgent, pMessageSender, pEventService, pStatusSubscriptionRequest, pScheduleManager, pSequenceNumber, pPublishCurrentOnStart);
		}	
	}

	/**
	 * Returns a unique message bus subject that the status will be published to.
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * Returns the subject we received from the DataStore.
	 */
	public String getClientSubject() {
		return this.clientSubject;
	}

	/**
	 * @return true if this subscription request is for MEs false if the request is for Rules.
	 */
	public boolean isRequestForMEs() {
		return Strings.isNullOrEmpty(ruleName);
	}

	/**
	 * @return true if this subscription request is for Rules.
	 */
	public boolean isRequestForRules() {
		return !Strings.isNullOrEmpty(ruleName);
	}

	/**
	 * @return true if this subscription request is global for all Rules.
	 */
	public boolean isRequestForGlobalRules() {
		// A "*" rule request without includeAlarms is global. With includeAlarms it is a
		// top-alarms request instead.
		return (!this.topAlarms && "*".equals(this.ruleName));
	}

	public boolean isRequestForTopAlarms() {
		return this.topAlarms;
	}

	
	/**
	 * @return True if the request is for all MEs/Rules, false otherwise
	 */
	public boolean isRequestGlobal() {
		return "*".equals(ruleName) || "*".equals(meName);		
	}
	
	/**
	 * Returns true if this subscription request matches the given ME name.
	 * 
	 * @param monitoredEntityName
	 *            The name of the ME that owns the Alarm we are checking.
	 */
	public boolean matchesMeName(String monitoredEntityName) {
		assert meNames != null: "Cannot match ME names to " + this;
		for (String meName: meNames) {
			// A "*" entry matches any name, including null. Other names compare
			// case-insensitively, and a null name never matches them.
			if (meName.equals("*") || meName.equalsIgnoreCase(monitoredEntityName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true if the given status subscription request has exactly the same set of ME names as this one.
	 * @param other must not be null
	 */
	public boolean isMENamesEqual(StatusSubscriptionRequest other) {
		// The comparison is order-sensitive, with the requested ME first and its hosts after it.
		return Arrays.equals(meNames, other.meNames);
	}

	/**
	 * Returns true if this subscription request matches the given ADKEvent. Only
	 * alarm events and status events can be matched, other event types (such as
	 * custom events) will return false.
	 * 
	 * @param adkEvent
	 *            Must not be null.
	 */
	public boolean matches(ADKEvent adkEvent) {
		assert adkEvent != null : "adkEvent is a required parameter";
		boolean alarmEvent = adkEvent.getEventType() == EventType.ALARM_EVENT || adkEvent.getEventType() == EventType.ALARM_DELETED_EVENT;
		Alarm alarm = null;
		// Top-alarm requests accept every alarm event regardless of ME or rule, and never status
		// events. The cut to the top N is made by the publisher.
		if (isRequestForTopAlarms()) {
			return alarmEvent;
		} else if (isRequestForRules()) {
			if (alarmEvent) {
				alarm = (Alarm) adkEvent.getEventData();
				// A named-rule request without includeAlarms never matches. A global rule request
				// matches whether or not it includes alarms.
				if (alarm != null && (includeAlarms || isRequestForGlobalRules())) {
					return matchesAlarm(alarm);
				} else {
					return false;
				}
			} else if (adkEvent.getEventType() == EventType.STATUS_EVENT) {
				AlarmAndState alarmAndState = (AlarmAndState) adkEvent.getEventData();
				alarm = alarmAndState.getAlarm();
				if (alarm != null && (includeAlarms || isRequestForGlobalRules())) {
					return matchesAlarm(alarm);
				}
			}
			return false;
		} else if (isRequestForMEs()) {
			if (alarmEvent) {
				alarm = (Alarm) adkEvent.getEventData();
				if (alarm != null) {
					// The owner is checked against the requested ME and all its hosts, so alarms
					// owned by a hosting ME also match.
					return matchesMeName(alarm.getOwningMeName());
				} else {
					return false;
				}
			} else if (adkEvent.getEventType() == EventType.STATUS_EVENT) {
				AlarmAndState alarmAndState = (AlarmAndState) adkEvent.getEventData();
				return matchesMeName(alarmAndState.getState().getMonitoredEntityName());
			}
			return false;
		}
		return false;
	}

	/**
	 * Returns true if this subscription request matches the given Alarm. Note
	 * that we do not consider the severity of the Alarm as a means to match
	 * either a Rule or a Monitored Entity.
	 * 
	 * @param alarm
	 *            Must not be null.
	 */
	public boolean matchesAlarm(Alarm alarm) {
		assert alarm != null : "alarm is a required parameter";
		// A null ruleName means an ME request, so every alarm matches. Otherwise the alarm's
		// runtime path, with its ME level removed, must equal the rule's definition path.
		return ruleName == null || ruleName.equals("*") || (alarm.getRuleRuntimeDefnPath().toPathWithoutType(DefinitionType.MONITORED_ENTITY).equals(ruleDefinitionPath));
	}

	/**
	 * Returns a description of the subject, ME names, rule name and alarm inclusion.
	 */
	@Override
	public String toString() {
		return "StatusSubscriptionRequest(" + "subject= " + subject + ", me=" + Arrays.toString(meNames) + ", alarm=" + ruleName + ", include alarms="
																											+ includeAlarms + ")";
	}

	public boolean isIncludingAlarms() {
		return this.includeAlarms;
	}

	/**
	 * Returns a unique subject based on a Status Subscription Request.
	 * @param subscriptionRequest must not be null and must have a sender property.
	 */
	public static String createUniqueSubject(Message subscriptionRequest) {
		String sender = subscriptionRequest.getProperty("Sender");
		assert !Strings.isNullOrEmpty(sender): "Mandatory property Sender missing.";

		String clientSubject = subscriptionRequest.getProperty("subject");
		assert !Strings.isNullOrEmpty(sender): "Mandatory property subject missing.";
		// For example, Sender "a1" and subject "x" give "status/a1/x".
		return "status/" + sender + "/" + clientSubject;
	}

	public int getNumberOfTopAlarms() {
		return numberOfTopAlarms;
	}
	
}
