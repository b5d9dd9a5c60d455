/*
 * Lists which Java enums and constant classes are exported to native code, and runs the exporters.
 * main generates the Delphi files and then the C# files into subfolders of one output folder. Both
 * maps are LinkedHashMaps, so the generated sections follow the order of the put calls, while
 * fieldComparator sets the order of constants within each class. CSharpCommonFileGenerator reads
 * these public static maps and the comparator directly.
 */
package com.raldaro.adk.constants.generation;

import com.raldaro.adk.AgentExitState;
import com.raldaro.adk.Build;
import com.raldaro.adk.comm.ClientStatus;
import com.raldaro.adk.comm.CommunicationsServiceImpl;
import com.raldaro.adk.comm.MessageExtractor;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.configuration.ConfigurationChangeType;
import com.raldaro.adk.configuration.DocumentManager;
import com.raldaro.adk.configuration.MessageHandlerImpl;
import com.raldaro.adk.configuration.Singleton;
import com.raldaro.adk.configuration.alarmaction.MessageComparison;
import com.raldaro.adk.configuration.alarmaction.SetComparison;
import com.raldaro.adk.configuration.alarmaction.ValueComparison;
import com.raldaro.adk.configuration.client.RequestContentType;
import com.raldaro.adk.configuration.component.ActionFlowControl;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ConnectionType;
import com.raldaro.adk.configuration.component.DaysOfWeek;
import com.raldaro.adk.configuration.component.EncryptStyle;
import com.raldaro.adk.configuration.component.RelationshipType;
import com.raldaro.adk.configuration.component.schedule.ScheduleType;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.constants.AttributeNames;
import com.raldaro.adk.constants.ControlCommands;
import com.raldaro.adk.constants.ElementNames;
import com.raldaro.adk.constants.ErrorCodes;
import com.raldaro.adk.constants.GeneralConstants;
import com.raldaro.adk.constants.JSONConstants;
import com.raldaro.adk.constants.PropertyNames;
import com.raldaro.adk.constants.TechnologyNames;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataRow;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.HistoricalDataPublisher;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.data.alarm.StatusHistoryRequest;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.store.playback.PlaybackError;
import com.raldaro.adk.data.store.ssr.SSRError;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.PublishedState;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.rule.RuleStatus;
import com.raldaro.adk.runtime.rule.RuleType;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.runtime.rule.action.RuleActionType;
import com.raldaro.adk.util.DefaultableBoolean;
import com.raldaro.adk.util.i18n.I18n;
import com.raldaro.adk.util.security.Role;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommonFileGenerator {
    /**
     * Enumerations written out as native enums, keyed by name.
     *
     * A method annotated with CommonEnumGetNumVal supplies the numeric value
     * of each constant; otherwise the ordinal is used.
     */
    public static final Map<String, Class<? extends Enum<?>>> enumConstants = new LinkedHashMap<String, Class<? extends Enum<?>>>() {
        {

            // The double-brace block fills the map when the class is initialized. The C# generator
            // takes each enum's name from the class's simple name, here COChangeType, rather than
            // from the key.
            put("CO_CHANGE_TYPE", MessageHandlerImpl.COChangeType.class);
            put("DATA_TYPE", DataType.class);
            put("DEFAULTABLE_BOOLEAN", DefaultableBoolean.class);
            put("ERROR_ACTION_FLOW", ActionFlowControl.class);
            put("ROLE", Role.class);
            put("REPOSITORY_ALARM", SSRError.class);
            put("PLAYBACK_ALARM", PlaybackError.class);
            put("CONNECTION_TYPE", ConnectionType.class);
            put("SEVERITY", Severity.class);
            put("COMPONENT_TYPE", ComponentType.class);
            put("EXECUTE_MODE", ExecuteMode.class);
            put("RELATIONSHIP_TYPE", RelationshipType.class);
            put("ENCRYPT_STYLE", EncryptStyle.class);
            put("RULE_ACTION_TYPE", RuleActionType.class);
            put("CONFIGURATION_CHANGE_TYPE", ConfigurationChangeType.class);
            put("ALARM_TYPE", AlarmType.class);
            put("RULE_STATUS", RuleStatus.class);
            put("RULE_TYPE", RuleType.class);
            put("PACKAGE_REQUEST_TYPE", RequestContentType.class);
            put("AGENT_EXIT_STATE", AgentExitState.class);
            put("STATUS_HISTORY_MODE", StatusHistoryRequest.StatusHistoryMode.class);
            put("SCHEDULE_TYPE", ScheduleType.class);
            put("DAYS_OF_WEEK", DaysOfWeek.class);
            put("SERVICE_NAME", Singleton.class);
            put("DOCUMENT_ACTION", DocumentManager.DocumentAction.class);
            put("ME_STATE", PublishedState.class);
            put("EXIT_CODE", ExitStatus.class);
            put("CLIENT_STATUS", ClientStatus.class);
            put("MESSAGE_TYPE", MessageType.class);
            put("SET_COMPARISON", SetComparison.class);
            put("MESSAGE_COMPARISON", MessageComparison.class);
            put("VALUE_COMPARISON", ValueComparison.class);
        }
    };

    //Add the mapping for the classes you want to create constants from.
    public static final Map<Class<?>, String> constantClasses = new LinkedHashMap<Class<?>, String>() {
        {
            // The value is the prefix. In the shared C# Constants class, a field NAME of Agent
            // becomes AGENT_NAME, but a class marked CommonSeperateFile is written without it.
            put(Agent.class, "AGENT");
            // An empty prefix means the fields keep their own names, because the generator skips
            // prefixing for null or empty values.
            put(AgentProperties.class, "");
            put(AttributeNames.class, "ATTRIBUTE");
            put(Build.class, "BUILD");
            put(Column.class, "COLUMN");
            put(CommunicationsServiceImpl.class, "COMMS");
            put(ControlCommands.class, "CTRL_CMD");
            put(DataRow.class, "DATASET");
            put(ElementNames.class, "ELEMENT");
            put(ErrorCodes.class, "");
            put(GeneralConstants.class, "");
            put(HistoricalDataPublisher.class, "HIST_DATA_PUB");
            put(I18n.class, "IL8N");
            put(Identifier.class, "IDENTIFIER");
            put(JSONConstants.class, "JSON_CONSTANTS");
            put(MessageExtractor.class, "MSG_EXTRACTOR");
            put(PropertyNames.class, "PROPERTY");
            put(TechnologyNames.class, "TECH");
        }
    };

    // Sorts Fields by Name (ignoring case)
    public static final Comparator<Field> fieldComparator = new Comparator<Field>() {
        @Override
        public int compare(Field f1, Field f2) {
            // The comparison ignores case, so "Name" and "NAME" compare equal. Arrays.sort on
            // objects is stable, so such a pair keeps the order that getDeclaredFields returned.
            return f1.getName().compareToIgnoreCase(f2.getName());
        }
    };

    /**
     * The default folder is relative to the working directory, and the first argument replaces it.
     * Output goes to the "/delphi" and "/csharp" subfolders.
     */
    public static void main(String[] args) {

        // default output folder, overridden by the first argument
        String folder = "./native/common";
        try {
            if (args.length > 0) {
                folder = args[0];
            }

            // Delphi runs first. If it throws, the C# generation is skipped and control passes to
            // the catch below.
            DelphiCommonFileGenerator.writeConstantsFiles(folder + "/delphi");
            CSharpCommonFileGenerator.writeConstantsFiles(folder + "/csharp");

            System.out.println("\nAll native support files generated successfully.\n");
        }
        catch (Exception e) {
            // Failures are printed and not rethrown, so no exception escapes main and the success
            // line is skipped.
            System.out.println("error occurred while creating constant files...");
            e.printStackTrace();
        }
    }
}
