/*
 * Implements RuleOwner with fixed, inert answers. Every void method has an empty body. The only
 * non-null results are the monitored-entity names, the state, availability and tag values. Every
 * other getter returns null. No fields are kept, so nothing passed in through setState, raiseAlarm
 * or any other call affects a later result.
 */
package com.raldaro.adk.runtime.service.email;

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
import com.raldaro.adk.runtime.me.PublishedState;
import com.raldaro.adk.runtime.me.State;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.ProcedureException;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.runtime.service.snmp.SnmpService;
import com.raldaro.adk.util.Filter;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * Package-private and field-free, so instances carry no state, can be created freely within the
 * email package and all behave identically.
 */
class TestEmailRuleOwner implements RuleOwner {
    /**
     * Clearing alarms does nothing, and the alarm lookups below always return null whether or not
     * anything was raised or cleared.
     */
    @Override
    public void clearAlarm(DefinitionPath pDefinitionPath, String key) {

    }

    @Override
    public void clearAllAlarms(DefinitionPath definitionPath) {

    }

    @Override
    public void clearMatchingAlarms(DefinitionPath definitionPath, Filter<Alarm> filter) {

    }

    @Override
    public void clearOperationalAlarm(OperationalRuleType ruleType, KeyPair keyPair) {

    }

    /**
     * Returns null instead of a ProcedureResult and never throws ProcedureException, so a caller
     * that dereferences the result gets a NullPointerException.
     */
    @Override
    public ProcedureResult executeProcedure(DefinitionPath procedureDefinitionPath, Arguments passedArguments, long overridingFinishTime, Boolean persistResult, boolean calledFromAnotherME, Failure failure, RateReExecution rateReExecution, boolean ignoreRecentResults) throws ProcedureException {
        return null;
    }

    @Override
    public ColumnHistory getColumnHistory(Identifier identifier, Arguments arguments) {
        return null;
    }

    @Override
    public CommunicationsService getCommunicationsService() {
        return null;
    }

    @Override
    public ConfigurationStore getConfigurationStore() {
        return null;
    }

    /**
     * Returns null like the other service getters, so any code that asks this owner for its email,
     * SNMP, licence, thread or data service must cope with null.
     */
    @Override
    public EmailService getEmailService() {
        return null;
    }

    @Override
    public SnmpService getSnmpService() {
        return null;
    }

    @Override
    public LicenseService getLicenseService() {
        return null;
    }

    @Override
    public String getMETechnologyAndBrand() {
        return null;
    }

    /**
     * Display name and plain name are the same literal, which also matches the name inside the
     * State built by getState.
     */
    @Override
    public String getMonitoredEntityDisplayName() {
        return "Test Instance";
    }

    @Override
    public String getMonitoredEntityName() {
        return "Test Instance";
    }

    @Override
    public ThreadService getThreadService() {
        return null;
    }

    /**
     * Builds a new State on every call, stamped with the current clock, so two calls give distinct
     * objects whose timestamps may differ. The name matches getMonitoredEntityName, the published
     * state is CONNECTED and the severity HIGH.
     */
    @Override
    public State getState() {
        return new State(false, "Test Instance", PublishedState.CONNECTED, Severity.HIGH, System.currentTimeMillis());
    }

    /**
     * Reports the entity as available, consistent with the CONNECTED state that getState reports.
     */
    @Override
    public boolean isMonitoredEntityAvailable() {
        return true;
    }

    @Override
    public void procedureStopped(DefinitionPath procedurePath, Arguments arguments, long timeStamp, String reason) {

    }

    /**
     * Raising alarms does nothing here, as do outage, operational and batch raises and
     * executeAlarmActions, so no alarm is stored, persisted or sent.
     */
    @Override
    public void raiseAlarm(Rule rule, Alarm alarm, boolean snoozeStateChanged) {

    }

    @Override
    public void raiseOutageAlarm(Rule rule, Alarm alarm, State state, boolean snoozeStateChanged) {

    }

    @Override
    public void raiseOperationalAlarm(OperationalRuleType ruleType, KeyPair keyPair, String errorCode, String errorText, Rule failingRule, boolean persistent) {

    }

    /**
     * The given state is discarded, so getState keeps returning its built-in CONNECTED values.
     */
    @Override
    public void setState(State state) {

    }

    @Override
    public String getProperty(String name) {
        return null;
    }

    @Override
    public DefinitionPath getMEDefinitionPath() {
        return null;
    }

    @Override
    public Identifier getTableIdentifier() {
        return null;
    }

    @Override
    public List<ProcedureResult> getLatestProcedureResults() {
        return null;
    }

    @Override
    public String getKeyColumnName() {
        return null;
    }

    @Override
    public String getPrettyKeyColumnName() {
        return null;
    }

    @Override
    public DataService getDataService() {
        return null;
    }

    @Override
    public void raiseAlarms(Rule rule, List<Alarm> alarmList, boolean snoozeStateChanged, long timeStamp) {

    }

    @Override
    public Alarm getLatestAlarm(DefinitionPath pDefinitionPath, String key) {
        return null;
    }

    @Override
    public void applyAcknowledgementChange(DefinitionPath definitionPath, boolean requiresAcknowledgement) {

    }

    @Override
    public void applySnoozeToAlarmsRequiringAck(DefinitionPath definitionPath, RuleSnoozeComponent ruleSnoozeComponent) {

    }

    @Override
    public void applyExclusionsToAlarmsRequiringAck(DefinitionPath definitionPath, RuleExclusionsComponent ruleExclusionsComponent) {

    }

    /**
     * Echoes any tag name with a fixed suffix, e.g. "Region" gives "Region value goes here". A
     * null name yields "null value goes here" through string concatenation.
     */
    @Override
    public String getTagValue(String pTagName) {
        return pTagName + " value goes here";
    }

    /**
     * Returns null rather than an empty collection, even though getTagValue answers for any name
     * asked.
     */
    @Override
    public Collection<? extends String> getTags() {
        return null;
    }

    @Override
    public Alarm findExistingAlarm(Alarm pAlarm) {
        return null;
    }

    /**
     * The SQL text and key are ignored; nothing is executed.
     */
    @Override
    public void executeSQL(String sql, String key) {

    }

    @Override
    public void executeAlarmActions(Rule pRule, List<Alarm> pAlarmList, boolean pRaiseAlarms, boolean pSnoozeStateChanged, long pTimeStamp) {

    }

    @Override
    public void clearMatchingAlarms(Filter<Alarm> pFilter) {

    }

    /**
     * The generic return type lets a caller assign to any RuntimeObject subtype, and the null
     * returned fits every one of them.
     */
    @Override
    public <T extends RuntimeObject> T findRuntimeObject(DefinitionPath pRuntimeObjectDefinitionPath) {
        return null;
    }

    @Override
    public Alarm findLatestAlarm(Alarm pAlarm) {
        return null;
    }

    @Override
    public String getPropertyForTechnology(String pString, DefinitionPath pTechnologyPath) {
        return null;
    }

    @Override
    public Alarm getAlarm(DefinitionPath pDefinitionPath, String pKey, long pTimeFirstRaised) {
        return null;
    }

    /**
     * No directory is supplied, so code that builds paths from this result must handle null.
     */
    @Override
    public File getPersistedAlarmsDir() {
        return null;
    }

    /**
     * Returns null for every procedure name, so callers get no display name to show.
     */
    @Override
    public String getProcedureDisplayName(String pProcedureName) {
        return null;
    }
}
