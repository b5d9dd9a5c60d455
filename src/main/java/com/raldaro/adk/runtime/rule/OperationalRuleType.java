package com.raldaro.adk.runtime.rule;

import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;

import java.util.HashMap;
import java.util.Map;

/**
 * The OperationalRuleType enum defines the operational rules. For every type of operational rule the name is defined
 * as well as the type of alarm it raises.
 */
public enum OperationalRuleType
{
    /**
     * Rule that detects abnormal termination of the monitor.
     */
    ABNORMAL_TERMINATION("AbnormalTermination", AlarmType.AGENT),
    /**
     * Rule that detects a failure to connect to a monitored entity.
     */
    CONNECTION_FAILURE("ConnectionFailure", AlarmType.CONNECTION),
    /**
     * Rule that detects an email failure.
     */
    EMAIL("Email", AlarmType.AGENT),
    /**
     * Rule that detects a SNMP sending an alert failure.
     */
    SNMP("SNMP", AlarmType.AGENT),
    /**
     * Rule that detects a missing host.
     */
    HOST_MISSING("HostMissing", AlarmType.AGENT),
    /**
     * Rule that detects a problem with the license.
     */
    LICENSE("License", AlarmType.AGENT),
    /**
     * Rule that detects a problem uploading the health check.
     */
    HEALTH_CHECK_DATA_UPLOAD_FAILURE("HealthCheckDataUploadFailure", AlarmType.AGENT),
    /**
     * Rule that detects a planned outage.
     */
    PLANNED_OUTAGE("PlannedOutage", AlarmType.MONITORED_ENTITY),
    /**
     * Rule that detects a playback failure.
     */
    PLAYBACK("Playback", AlarmType.AGENT),
    /**
     * Rule that detects a failure of one of the procedures in a monitored entity.
     */
    PROCEDURE_EXECUTION_FAILURE("ProcedureExecutionFailure", AlarmType.PROCEDURE),
    /**
     * Rule that detects a failure of one of the rule actions of a threshold or boolean rule.
     */
    RULE_ACTION_FAILURE("RuleActionFailure", AlarmType.RULE),
    /**
     * Rule that detects a failure of one of the threshold or boolean rules of a monitored entity.
     */
    RULE_EVALUATION_FAILURE("RuleEvaluationFailure", AlarmType.RULE),
    /**
     * Rule that detects a failure to connect to the repository.
     */
    SSR("Repository", AlarmType.AGENT),
    /**
     * Rule that detects a unplanned outage.
     */
    UNPLANNED_OUTAGE("UnplannedOutage", AlarmType.MONITORED_ENTITY),
    /**
     * Rule that detects a successful auto update of the monitor.
     */
    AUTO_UPDATE_SUCCESS("AutoUpdateSuccess", AlarmType.AGENT),
    /**
     * Rule that detects an unsuccessful auto update of the monitor.
     */
    AUTO_UPDATE_FAILURE("AutoUpdateFailure", AlarmType.AGENT),
    /**
     * Rule that detects failures to the mobile monitoring data transfer
     */
    MOBILE_MONITORING_DATA_TRANSFER_FAILURE("MobileMonitoringDataTransferFailure", AlarmType.AGENT);

    /**
     * Holds the static data the constructor needs. Enum constants are built before the enum's own
     * static fields are set, so a constructor cannot use them; fields of this nested class are set
     * up on its first use, from the first constructor call.
     */
    private static class InnerClass
    {
        /**
         * Each row is {technology, prefix}, and the prefix goes in front of the base rule name.
         * "database/oracle" with "Email" gives "_ORACLEEmail", "os/windows" gives "_Email", and
         * "application/ds" leaves "Email" unchanged.
         */
        private static final String[][] TECH_PREFIXES = {
            {"database/sqlserver", "_SQL"},
            {"database/oracle", "_ORACLE"},
            {"os/hyperv", "_HYPERV"},
            {"os/windows", "_"},
            {"os/vmware", "_VMWARE"},
            {"application/ds", ""},
            {"database/analysisservices", "_AS"},
            {"database/replication", "_REPL"},
            {"database/sqlazure", "_AZURE"},
            {"database/highavailability", "_HA"},
            {"database/reportingservices", "_RS"}
        };
        
        /**
         * Maps technology to rule to prefixed name. It is filled for every technology in
         * TECH_PREFIXES once all constants exist, and grows when getRuleName meets other
         * technologies.
         */
        private static final Map<String, Map<OperationalRuleType, String>> ruleNames = new CaseInsensitiveHashMap<Map<OperationalRuleType, String>>();
    }

    private final String ruleName;

    private final AlarmType alarmType;

    private OperationalRuleType(final String ruleName, final AlarmType pAlarmType)
    {
        this.ruleName = ruleName;
        
        this.alarmType = pAlarmType;
        
        // Register the prefixed rule name of this rule for every known technology
        synchronized(InnerClass.ruleNames) {
            // Every constant adds its own entry to every listed technology, so each of these
            // technology maps ends up with one name per constant.
            for (String[] prefixes : InnerClass.TECH_PREFIXES) {
                Map<OperationalRuleType, String> techMap = InnerClass.ruleNames.get(prefixes[0]);
                if (techMap == null) {
                    techMap = new HashMap<OperationalRuleType, String>();
                    InnerClass.ruleNames.put(prefixes[0], techMap);
                }
                techMap.put(this, prefixes[1] + ruleName);
            }
        }
    }

    /**
     * Get the name of this rule.
     * 
     * @param technology
     *        the technology of the monitored entity
     * @return the name of this rule.
     */
    public String getRuleName(final String technology)
    {
        // A technology not seen before must have exactly two "/"-separated parts, so "a/b/c" or
        // "oracle" throws IllegalArgumentException.
        if (!InnerClass.ruleNames.containsKey(technology)) {
            String[] parts = technology.split("/");
            if (parts.length != 2) {
                throw new IllegalArgumentException("Unsupported technology: " + technology);
            }
            InnerClass.ruleNames.put(technology, new HashMap<OperationalRuleType, String>());
        }
        
        // For listed technologies this is always found. It is null only for technologies added on
        // first use, and then the name is built once and cached.
        String name = InnerClass.ruleNames.get(technology).get(this);
        if (name == null) {
            String[] parts = technology.split("/");
            if (parts.length != 2) {
                throw new IllegalArgumentException("Unsupported technology: " + technology);
            }
            String brand = parts[1];
            // The brand is the second part, upper-cased: "database/mysql" with "License" gives
            // "_MYSQLLicense".
            name = "_" + brand.toUpperCase() + ruleName;
            InnerClass.ruleNames.get(technology).put(this, name);
        }
        
        return name;
    }
    
    /**
     * @return the type of alarm for this rule
     */
    public AlarmType getAlarmType()
    {
        return this.alarmType;
    }

    /**
     * Get the DefinitionPath for this operational rule.
     * 
     * @param definitionPath
     *        the DefinitionPath of a rule whose parent path is used.
     * @param technology
     *        the technology of the monitored entity
     * @return the DefinitionPath for this operational rule.
     */
    public DefinitionPath getDefinitionPath(final DefinitionPath definitionPath, final String technology)
    {
        assert definitionPath != null : "definitionPath is a required parameter";
        assert definitionPath.getDefinitionType() == DefinitionType.RULE : "definitionPath must be a path of a rule";

        // Keeps the parent of the given rule path and swaps in only the prefixed name of this
        // operational rule.
        return new DefinitionPath(definitionPath.getParentPath(), DefinitionType.RULE, getRuleName(technology));
    }

    /**
     * @return Test accessor for internal state.
     */
    public static TestAccessor getTestAccessor()
    {
        return new TestAccessor();
    }

    /**
     * Test accessor for internal state.
     */
    public static class TestAccessor
    {
        /**
         * @return returns the rule names.
         */
        public Map<String, Map<OperationalRuleType, String>> getRuleNames()
        {
            return InnerClass.ruleNames;
        }
        
        /**
         * @return returns the array of technology and prefixes
         */
        public String[][] getTechPrefixes()
        {
            return InnerClass.TECH_PREFIXES;
        }
        
        /**
         * @param ruleType    the rule type
         * @return            returns the rule name
         */
        public String getRuleName(OperationalRuleType ruleType)
        {
            // The base name, without any technology prefix.
            return ruleType.ruleName;
        }
    }

}
