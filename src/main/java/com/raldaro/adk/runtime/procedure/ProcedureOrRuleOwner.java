package com.raldaro.adk.runtime.procedure;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.RuleExclusionsComponent;
import com.raldaro.adk.configuration.component.RuleSnoozeComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.me.State;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.email.EmailService;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.runtime.service.snmp.SnmpService;
import com.raldaro.adk.util.Filter;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * Everything a running procedure or rule reaches through its owner: alarm raising and clearing,
 * execution, history lookup and shared services.
 */
public interface ProcedureOrRuleOwner {

    /** Clears the specified alarm. */
    void clearAlarm(DefinitionPath path, String key);

    /** Clears all alarms for the specified path. */
    void clearAllAlarms(DefinitionPath path);

    /**
     * Clears every alarm under the path that the filter accepts.
     */
    void clearMatchingAlarms(DefinitionPath path, Filter<Alarm> filter);
    /**
     * Same as the path form, but with no path to narrow the alarms the filter is applied to.
     */
    void clearMatchingAlarms(Filter<Alarm> filter);
    /**
     * Operational alarms are addressed by rule type plus key pair, the same pair
     * raiseOperationalAlarm takes.
     */
    void clearOperationalAlarm(OperationalRuleType operationalRuleType, KeyPair keyPair);
    
    /** Executes the procedure.
     * This method should be used by all sub-classes to execute a procedure and centralize the
     * handling of the result of a procedure.  Backgrounds should directly use this method. */
    ProcedureResult executeProcedure(DefinitionPath procedurePath, Arguments arguments, long overridingFinishTime, Boolean persistResult, 
        boolean calledFromAnotherME, Failure failure, RateReExecution rateReExecution, boolean ignoreRecentResults) throws ProcedureException;

    /** Finds the latest alarm for the specified alarm path and key.  Returns null if
     * the alarm cannot be found.
     * This is to be used by executors to retrieve a prior known interesting alarm to base the
     * state it has internally. */

    Alarm getLatestAlarm(DefinitionPath alarmPath, String key);
    
    /** Gets the an historical alarm even though it may have recently been cleared.  This
     * will not find any alarm that would be found by the <code>getLatestAlarm</code>. */
    Alarm getAlarm(DefinitionPath alarmPath, String key, long timeFirstRaised);
    
    /** Gets a column's history for a particular column.  This function will connect to the
     * ADKService and then load the history for the column when the history has not yet been
     * loaded. */
    ColumnHistory getColumnHistory(Identifier identifier, Arguments arguments);

    /** Gets the Communications service. */
    CommunicationsService getCommunicationsService();

    /** Gets the configuration store.
     * @return the configuration store associated with this runtime object owner. */
    ConfigurationStore getConfigurationStore();

    /**
     * Service accessors through which procedures and rules reach email, SNMP, data, licensing and
     * threads.
     */
    EmailService getEmailService();
    SnmpService getSnmpService();
    DataService getDataService();
    LicenseService getLicenseService();
    /**
     * Monitored-entity identity and availability as seen by this owner.
     */
    String getMETechnologyAndBrand();
    String getMonitoredEntityDisplayName();
    String getMonitoredEntityName();
    ThreadService getThreadService();
    State getState();
    boolean isMonitoredEntityAvailable();

    /** Raises the specified alarms if they are not already raised.  Executing the alarm actions associated with the alarm among the rules.
     * Any deemed not relevant by surpressions will not be raised. */
    void raiseAlarms(Rule rule, List<Alarm> alarms, boolean snoozeStateChanged, long timestamp);

    /**
     * Reports a stopped procedure together with the time stamp and the reason given.
     */
    void procedureStopped(DefinitionPath procedurePath, Arguments arguments, long timeStamp, String reason);

    /**
     * Single-alarm raise; snoozeStateChanged says whether the raise comes from a change of snooze
     * state.
     */
    void raiseAlarm(Rule rule, Alarm alarm, boolean snoozeStateChanged);

    /**
     * Outage variant that also carries the state the outage concerns.
     */
    void raiseOutageAlarm(Rule outageRule, Alarm alarm, State state, boolean snoozeStateChanged);

    /**
     * Builds and raises an operational alarm from error code and error text, keyed the same way
     * clearOperationalAlarm expects.
     */
    void raiseOperationalAlarm(OperationalRuleType operationalRuleType, KeyPair keyPair, String errorCode, String errorText,
        Rule failingRule, boolean persistent);

    /** Used internally by alarms so that any actions associated with the alarms raised are executed. */
    void executeAlarmActions(Rule rule, List<Alarm> alarms, boolean raiseAlarms, boolean snoozeStateChanged, long timestamp);

    /** Sets the specified state */
    void setState(State newState);

    /** Gets the specified property.  Returns null if not found. */
    String getProperty(String key);

    /** Applies the acknowledgment change to the alarms for the specified rule.
     * @param path the path where the rule resides */
    void applyAcknowledgementChange(DefinitionPath path, boolean requiresAcknowledgement);

    /** Applies the specified snooze to the specified rule path effecting all alarm..
     * @param path the path where the rule resides */
    void applySnoozeToAlarmsRequiringAck(DefinitionPath path, RuleSnoozeComponent snooze);

    /**
     * Exclusions counterpart of applySnoozeToAlarmsRequiringAck, for the rule at the given path.
     */
    void applyExclusionsToAlarmsRequiringAck(DefinitionPath path, RuleExclusionsComponent exclusions); 

    /** Gets a tag value.  Returns null if not found. */
    String getTagValue(String key);

    /** Gets all of the tags known for the runtime object */
    Collection<? extends String> getTags();

    /** Finds the latest alarm already found the <code>sourceAlarm</code> or returns null. */
    Alarm findLatestAlarm(Alarm sourceAlarm);
    
    /** Finds an alarm with the same identity as the <code>alarm</code>.  */
    Alarm findExistingAlarm(Alarm alarm);

    /**
     * Runs SQL with the given key value and surfaces failures as ADKException.
     */
    void executeSQL(String sql, String key) throws ADKException;

    <T extends RuntimeObject> T findRuntimeObject(DefinitionPath path);

    
    /** Retrieves a property from the the ProcedureOwner's Technology or its parent's Technology. Returns null if not 
     * found.
     */
    String getPropertyForTechnology(String propertyName, DefinitionPath relativeTechnology);

    /**
     * Directory under which this owner's alarms are persisted.
     */
    File getPersistedAlarmsDir();
}
