/*
 * Holds the editable state of one alarm action as flat fields that a user interface reads and
 * writes, and converts that state to and from a PersistentDefinition. load takes the definition's
 * ActionComponent apart, turning each criterion and operation object into an enable flag plus its
 * settings. toPersistentDefinition goes the other way and builds fresh criterion and operation
 * objects from whichever flags are set. doValidate checks that a name, at least one action and the
 * lists needed by enabled criteria are present. Connection types are stored as technology paths
 * and translated to and from package names through the owning DMAgent. copy produces an
 * independent duplicate with a new random id, and compareTo sorts actions by their order field.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.configuration.alarmaction.AbstractCriterion;
import com.raldaro.adk.configuration.alarmaction.AbstractOperation;
import com.raldaro.adk.configuration.alarmaction.AlarmActiveCriterion;
import com.raldaro.adk.configuration.alarmaction.AlarmClearedCriterion;
import com.raldaro.adk.configuration.alarmaction.AlarmKeyCriterion;
import com.raldaro.adk.configuration.alarmaction.AlarmNameCriterion;
import com.raldaro.adk.configuration.alarmaction.ConnectionTagCriterion;
import com.raldaro.adk.configuration.alarmaction.ConnectionTypeCriterion;
import com.raldaro.adk.configuration.alarmaction.DateCriterion;
import com.raldaro.adk.configuration.alarmaction.DayOfWeekCriterion;
import com.raldaro.adk.configuration.alarmaction.DecreaseSeverityOperation;
import com.raldaro.adk.configuration.alarmaction.EmailOperation;
import com.raldaro.adk.configuration.alarmaction.ExecuteSQLOperation;
import com.raldaro.adk.configuration.alarmaction.MessageComparison;
import com.raldaro.adk.configuration.alarmaction.MessageCriterion;
import com.raldaro.adk.configuration.alarmaction.MonitoredEntityCriterion;
import com.raldaro.adk.configuration.alarmaction.RunActionsAgainOperation;
import com.raldaro.adk.configuration.alarmaction.RunPowerShellScriptOperation;
import com.raldaro.adk.configuration.alarmaction.RunProgramOperation;
import com.raldaro.adk.configuration.alarmaction.SetComparison;
import com.raldaro.adk.configuration.alarmaction.SeverityCriterion;
import com.raldaro.adk.configuration.alarmaction.SnmpOperation;
import com.raldaro.adk.configuration.alarmaction.StopProcessingOperation;
import com.raldaro.adk.configuration.alarmaction.SuppressOperation;
import com.raldaro.adk.configuration.alarmaction.TimeCriterion;
import com.raldaro.adk.configuration.alarmaction.UnacknowledgedAlarmCriterion;
import com.raldaro.adk.configuration.alarmaction.WriteToEventLogOperation;
import com.raldaro.adk.configuration.component.ActionComponent;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.DaysOfWeek;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.swing.Icon;

/**
 * Data model object for an alarm action
 *
 * This class is responsible for the creation and coordination of data delivered to and received from the user
 * interface, it also provides a convenient way of working with and organising alarm action data
 *
 */
public class DMAlarmAction extends DMPropertiesObject implements DMLocalizationObject, Comparable<DMObject> {
    /**
     * A single logger shared by all instances; the loading constructor uses it for debug output
     * only.
     */
    private static final Log alarmActionLog = new Log(DMAlarmAction.class);

    /**
     * Identity written as the definition name on save. It is generated lazily as a random UUID
     * when empty, and it is separate from the user-visible name below.
     */
    private String id; // id of alarm action
    private String name; // name of alarm action
    /**
     * Ascending execution position. compareTo sorts on it and it is written into the
     * ActionComponent on save.
     */
    private int order; // order of execution of this alarm action

    // Criteria
    private boolean alarmActiveCriterionEnable = false;
    private boolean alarmClearedCriterionEnable = false;
    private boolean alarmKeyCriterionEnable = false;
    private boolean alarmNameCriterionEnable = false;
    /**
     * load never sets this flag, because its switch ignores AlarmValueCriterion. It changes only
     * through setAlarmValueCriterionEnable or copy.
     */
    private boolean alarmValueCriterionEnable = false;
    private boolean connectionTagCriterionEnable = false;
    private boolean connectionTypeCriterionEnable = false;
    private boolean dateCriterionEnable = false;
    private boolean dayOfWeekCriterionEnable = false;
    private boolean messageCriterionEnable = false;
    private boolean monitoredEntityCriterionEnable = false;
    private boolean severityCriterionEnable = false;
    private boolean timeCriterionEnable = false;
    private boolean unacknowledgedAlarmCriterionEnable = false;


    /**
     * Whole minutes. load divides the stored milliseconds by TimeUtils.MINUTE_MS, and
     * toPersistentDefinition multiplies back.
     */
    private int timeActive; // How long a state must be active in order to match
    private int timeUnacknowledged; // How long a state must be unacknowledged in order to match
    private String[] alarmNames; // The set of alarm names to match
    /**
     * Starts as an empty array rather than null, so getSeverities returns an array even before any
     * load. Enabling the criterion without filling it still fails validation.
     */
    private String[] severities = new String[0]; // The set of severities to match
    private String[] monitoredEntities; // The list of monitored entity names to match
    private String[] connectionTags; // The list of connection tags to match
    private String[] connectionTypes; // The list of connection types to match 

    // Inner fields
    private String typeComparison = SetComparison.IN.toString();
    /**
     * Holds the toString() text of a SetComparison, IN by default. It is turned back into the enum
     * with CollectionUtils.findEnum on save.
     */
    private String meComparison = SetComparison.IN.toString();

    // Default criteria state
    private int startHour; // 24hr clock start hour
    private int startMinute; // Minute
    private int endHour; // 24hr clock end hour
    private int endMinute; // Minute
    /**
     * Passed through load and save without any unit conversion, unlike the minute fields above.
     */
    private long timeUntilExecuteAgain; // Time to wait between executions

    private String[] dayOfWeek; // Set of week day names
    /**
     * Date values as longs, handed unchanged to DateCriterion. Null until loaded or set.
     */
    private List<Long> dates; // Set of dates in list
    // Inner fields
    private String dateComparison = SetComparison.IN.toString();

    private String[] alarmKeys; // The list of alarm keys to match
    private double value1; // The value to match
    private double value2; // The second value to match (for between)
    private String valueComparison; // The operative for matching

    // Actions
    private boolean sendEmail = false;
    private boolean sendTrap = false;
    private boolean runProgram = false;
    private boolean runPowershell = false;
    private boolean decreaseSeverity = false;
    private boolean supressAlarm = false;
    private boolean writeDetailToEventLog = false;
    private boolean execSqlScript = false;
    private boolean execShellScript = false;
    private boolean stopProcessSubsequentActions = false;
    private boolean runActionsAgain = false;

    // Inner fields
    private String recipient; // Email address of sendee
    private String subject; // Subject of email
    private String message; // Message within email
    private String host; // Host/IP/DNS name for SNMP
    private int port; // Port for SNMP
    private String operationSeverity; // Severity DEC operation
    private String sql; // for the SQL script operation
    private String commandLineText; // the command line for "run program"
    private String source;
    private String log;
    private String level;
    private String eventLogMessage;

    /**
     * Created for every instance at construction. load fills it, toPersistentDefinition saves it
     * and copy duplicates it.
     */
    private FileCollection localeFiles = FileCollectionImpl.createLocaleFiles();
    /**
     * No default. Filled from the enum's name() on load and resolved with CollectionUtils.findEnum
     * on save.
     */
    private String alarmNameComparison;
    private String powerShellScript;
    /**
     * Owning agent. Only the connection-type accessors use it, and it stays null for an instance
     * made with the no-argument constructor unless copy assigns it.
     */
    private DMAgent dmAgent;

    /**
     * Defaults to ALL, so a new action has a comparison even before a message criterion is loaded.
     */
    private MessageComparison messageComparison = MessageComparison.ALL;
    /**
     * Null until loaded or set. doValidate rejects an enabled message criterion whose list is null
     * or empty.
     */
    private List<String> phrases;

    /**
     * Constructor for an empty alarm action
     */
    public DMAlarmAction() {
        // Every instance, including those made by the loading constructor and by copy, passes
        // through this call.
        setFileRoot(true);
    }

    /**
     * Constructor for an alarm action loaded from the supplied definition
     *
     * @throws DataModelException
     */
    public DMAlarmAction(DMAgent pDmAgent, PersistentDefinition pChildDef) throws DataModelException {
        // Delegating keeps the setFileRoot(true) call for loaded actions. dmAgent is stored before
        // load so the agent is in place for the connection-type accessors used later.
        this();

        dmAgent = pDmAgent;
        load(pChildDef);

        // The guard avoids building the message string, which includes the definition's toString,
        // when debug logging is off.
        if (alarmActionLog.isDebug()) {
            alarmActionLog.debug(this.getClass().getSimpleName() + " created from: " + pChildDef);
        }
    }

    /**
     * Orders ascending by order: an action with order 3 compared with one of order 5 yields -2, so
     * it sorts first. The argument must be a DMAlarmAction, otherwise the cast throws
     * ClassCastException.
     */
    @Override
    public int compareTo(DMObject pOther) {
        return order - ((DMAlarmAction) pOther).order;
    }

    /**
     * Copies identity, order and every criterion and operation of the definition into this
     * object's fields, then loads the locale files. Each entry is dispatched on its simple class
     * name, and an unmatched name only raises an error dialog before the loop moves on. Flags are
     * only ever set to true here, never cleared. A second entry of the same type overwrites the
     * settings of the first.
     */
    @Override
    public void load(PersistentDefinition pInDef) throws DataModelException {
        // Display name
        name = pInDef.getDisplayName();
        id = pInDef.getName();

        // Without an action component only identity and locale files are read, and every flag
        // keeps its current value.
        ActionComponent pInActionComp = (ActionComponent) pInDef.getComponent(ComponentType.ACTION);
        if (pInActionComp != null) {
            order = pInActionComp.getOrder();

            // Criteria
            List<AbstractCriterion> pInActionCriterion = pInActionComp.getCriteria();

            for (AbstractCriterion criterion : pInActionCriterion) {
            	
            	// Dispatch uses the class's simple name as a string, so a subclass of a known
            	// criterion type with a different simple name reaches the default branch.
            	final String className = criterion.getClass().getSimpleName();
            	
            	switch (className) {
            	
                case "AlarmActiveCriterion": 

                	AlarmActiveCriterion alarmActiveCriterion = (AlarmActiveCriterion) criterion;
                    alarmActiveCriterionEnable = true;
                    // Stored durations are milliseconds but the model keeps whole minutes. Integer
                    // division drops the remainder, so 150000 ms becomes 2 minutes, and saving
                    // then writes back 120000 ms.
                    timeActive = (int) (alarmActiveCriterion.getTimeActive() / TimeUtils.MINUTE_MS);
                    break;
                    
                case "AlarmClearedCriterion":

                    alarmClearedCriterionEnable = true;
                    break;
                    
                case "AlarmKeyCriterion": 

                	AlarmKeyCriterion alarmKeyCriterion = (AlarmKeyCriterion) criterion;
                    alarmKeyCriterionEnable = true;
                    // toArray with a zero-length array yields a new array sized to the key list.
                    alarmKeys = alarmKeyCriterion.getKeys().toArray(new String[0]);
                    break;
                    
                case "AlarmNameCriterion": 

                	AlarmNameCriterion alarmNameCriterion = (AlarmNameCriterion) criterion;
                    alarmNameCriterionEnable = true;
                    // The comparison is kept by name() here, whereas the other set comparisons
                    // below use toString(). Both are resolved back into SetComparison by
                    // CollectionUtils.findEnum on save.
                    alarmNameComparison = alarmNameCriterion.getComparison().name();
                    alarmNames = alarmNameCriterion.getNames().toArray(new String[0]);
                    break;
                    
                // No settings are read and alarmValueCriterionEnable stays false, so value1,
                // value2 and valueComparison keep whatever they held.
                case "AlarmValueCriterion": 

                    // Ignored
                    break;
                    
                case "ConnectionTagCriterion": 

                    ConnectionTagCriterion connectionTagCriterion = (ConnectionTagCriterion) criterion;
                    connectionTagCriterionEnable = true;
                    connectionTags = connectionTagCriterion.getTags().toArray(new String[0]);
                    break;
                    
                case "ConnectionTypeCriterion": 

                    ConnectionTypeCriterion connectionTypeCriterion = (ConnectionTypeCriterion) criterion;
                    connectionTypeCriterionEnable = true;
                    connectionTypes = connectionTypeCriterion.getTypes().toArray(new String[0]);
                    // Kept as the enum's toString() text and resolved again in
                    // toPersistentDefinition.
                    typeComparison = connectionTypeCriterion.getComparison().toString();
                    break;
                    
                case "DateCriterion":

                    DateCriterion dateCriterion = (DateCriterion) criterion;
                    dateCriterionEnable = true;
                    // The list returned by the criterion is stored as is. Phrases, by contrast,
                    // are copied into a new list.
                    dates = dateCriterion.getDates();
                    dateComparison = dateCriterion.getComparison().toString();
                    break;
                    
                case "DayOfWeekCriterion": 

                	DayOfWeekCriterion dayOfWeekCriterion = (DayOfWeekCriterion) criterion;
                    dayOfWeekCriterionEnable = true;
                    // Each DaysOfWeek is stored by its toString() text. toPersistentDefinition
                    // converts the strings back with CollectionUtils.findEnum.
                    List<DaysOfWeek> dayList = dayOfWeekCriterion.getDays();
                    List<String> strDayList = new ArrayList<String>();
                    for (DaysOfWeek day : dayList) {
                    	strDayList.add(day.toString());
                    }
                    dayOfWeek = strDayList.toArray(new String[0]);
                    break;
                    
                case "MessageCriterion":

                    MessageCriterion messageCriterion = (MessageCriterion) criterion;
                    messageCriterionEnable = true;
                    messageComparison = messageCriterion.getComparison();
                    // Wrapping the phrases in a new ArrayList gives this object its own list, so
                    // later edits through setPhrases or getPhrases do not reach the criterion's
                    // list.
                    phrases = new ArrayList<String>(messageCriterion.getPhrases());
                    break;
                    
                case "MonitoredEntityCriterion":

                    MonitoredEntityCriterion meCriterion = (MonitoredEntityCriterion) criterion;
                    monitoredEntityCriterionEnable = true;
                    meComparison = meCriterion.getComparison().toString();
                    monitoredEntities = meCriterion.getMonitorEntityNames().toArray(new String[0]);
                    break;
                    
                case "SeverityCriterion":

                    SeverityCriterion severityCriterion = (SeverityCriterion) criterion;
                    List<Severity> severityList = severityCriterion.getSeverities();
                    // Replaces the previous array, including the empty default, with one sized to
                    // the criterion's list; list order is kept.
                    severities = new String[severityList.size()];
                    int si = 0;
                    for (Severity severity : severityList) {
                        severities[si++] = severity.toString();
                    }
                    severityCriterionEnable = true;
                    break;
                    
                case "TimeCriterion": 
                	
                    TimeCriterion timeCriterion = (TimeCriterion) criterion;
                    // The four time values are copied without range checks and written back
                    // unchanged on save.
                    startHour = timeCriterion.getStartHour();
                    startMinute = timeCriterion.getStartMinute();
                    endHour = timeCriterion.getEndHour();
                    endMinute = timeCriterion.getEndMinute();
                    timeCriterionEnable = true;
                    break;
                    
                case "UnacknowledgedAlarmCriterion":

                    UnacknowledgedAlarmCriterion unackAlarmCriterion = (UnacknowledgedAlarmCriterion) criterion;
                    unacknowledgedAlarmCriterionEnable = true;
                    // Same truncating millisecond-to-minute conversion as for the alarm-active
                    // duration.
                    timeUnacknowledged = (int) (unackAlarmCriterion.getTimeUnacknowledged() / TimeUtils.MINUTE_MS);
                    break;
                    
                default:
                	
                    // An unknown criterion is reported to the user rather than thrown, so loading
                    // finishes with that criterion simply absent.
                    Dialogs.showErrorDialog("Unsupported criterion " + criterion.getClass().getSimpleName());
                    break;
                    
            	}
            }

            // Actions
            List<AbstractOperation> pInActionOper = pInActionComp.getOperations();
            // Operations use the same simple-name dispatch as criteria. Each case sets one action
            // flag plus its settings.
            for (AbstractOperation operation : pInActionOper) {
            	
            	final String className = operation.getClass().getSimpleName();
            	
            	switch (className) {
            		
                case "DecreaseSeverityOperation":

                	DecreaseSeverityOperation severityOperation = (DecreaseSeverityOperation) operation;
                    // Stored by toString(). toPersistentDefinition resolves it back into a
                    // Severity with CollectionUtils.findEnum.
                    operationSeverity = severityOperation.getSeverity().toString();
                    decreaseSeverity = true;
                    break;
                    
                case "EmailOperation": 

                	EmailOperation emailOperation = (EmailOperation) operation;
                    recipient = emailOperation.getRecipient();
                    subject = emailOperation.getSubject();
                    message = emailOperation.getMessage();
                    sendEmail = true;
                    break;
                    
                case "SnmpOperation": 

                	SnmpOperation snmpOperation = (SnmpOperation) operation;
                    host = snmpOperation.getHost();
                    port = snmpOperation.getPort();
                    sendTrap = true;
                    break;
                    
                case "ExecuteSQLOperation": 

                	ExecuteSQLOperation sqlOperation = (ExecuteSQLOperation) operation;
                    sql = sqlOperation.getSql();
                    execSqlScript = true;
                    break;
                    
                case "RunProgramOperation": 

                	RunProgramOperation runProgramOperation = (RunProgramOperation) operation;
                    commandLineText = runProgramOperation.getCommandLineText();
                    runProgram = true;
                    break;
                    
                case "RunPowerShellScriptOperation":

                	RunPowerShellScriptOperation runPowerShellScriptOperation = (RunPowerShellScriptOperation) operation;
                    powerShellScript = runPowerShellScriptOperation.getScript();
                    runPowershell = true;
                    break;
                    
                case "RunActionsAgainOperation":

                	RunActionsAgainOperation runActionsAgainOperation = (RunActionsAgainOperation) operation;
                    // Kept exactly as read, with no conversion to minutes, so the same value is
                    // written back on save.
                    timeUntilExecuteAgain = runActionsAgainOperation.getTimeUntilRunAgain();
                    runActionsAgain = true;
                    break;
                    
                case "StopProcessingOperation": 

	                stopProcessSubsequentActions = true;
	                break;
	                
                case "SuppressOperation":

	                supressAlarm = true;
	                break;
	                
                case "WriteToEventLogOperation":

                	WriteToEventLogOperation eventLogOperation = (WriteToEventLogOperation) operation;
                    eventLogMessage = eventLogOperation.getMessage();
                    source = eventLogOperation.getSource();
                    log = eventLogOperation.getLog();
                    level = eventLogOperation.getLevel();
                    writeDetailToEventLog = true;
                    break;
                    
                default:
                	
                    // As with criteria, an unknown operation only shows an error dialog, and the
                    // remaining operations still load.
                    Dialogs.showErrorDialog("Unsupported operation " + operation.getClass().getSimpleName());
                    break;
                    
            	}
            }
        }

        // Load any Locale properties files
        localeFiles.load(pInDef);
    }

    /**
     * Returning false allows this action to be renamed.
     */
    @Override
    protected boolean isRenamingForbidden() {
        return false;
    }

    /**
     * Lazily assigns a random UUID when id is null or empty. The first call therefore fixes the
     * identity, and later calls, including those from getDefinitionPath and
     * toPersistentDefinition, see the same value.
     */
    @Override
    public String getName() {
        if (Strings.isNullOrEmpty(id)) {
            id = UUID.randomUUID().toString();
        }

        return id;
    }

    /**
     * The short text is the display name, not the id that getName returns.
     */
    @Override
    public String getShortText() {
        return name;
    }

    /**
     * id changes only after super.setName accepts the name. A ValidationException leaves id as it
     * was and is shown in an error dialog instead of reaching the caller.
     */
    @Override
    public void setName(String pName) {
        try {
            super.setName(pName);
            id = pName;
        }
        catch (ValidationException ve) {
            Dialogs.showErrorDialog("Setting name failed", ve);
        }
    }

    /**
     * Display name only; changing it through setDisplayName leaves id and the definition path
     * untouched.
     */
    public String getDisplayName() {
        return name;
    }

    public void setDisplayName(String pName) {
        name = pName;
    }

    /*
     * Criteria
     */

    public boolean isAlarmActiveCriterionEnable() {
        return alarmActiveCriterionEnable;
    }

    /**
     * Criterion flags decide what toPersistentDefinition writes, and the settings of a disabled
     * criterion are not saved.
     */
    public void setAlarmActiveCriterionEnable(boolean pAlarmActiveCriterionEnable) {
        alarmActiveCriterionEnable = pAlarmActiveCriterionEnable;
    }

    public boolean isUnacknowledgedAlarmCriterionEnable() {
        return unacknowledgedAlarmCriterionEnable;
    }

    public void setUnacknowledgedAlarmCriterionEnable(boolean pUnacknowledgedAlarmCriterionEnable) {
        unacknowledgedAlarmCriterionEnable = pUnacknowledgedAlarmCriterionEnable;
    }

    public boolean isAlarmNameCriterionEnable() {
        return alarmNameCriterionEnable;
    }

    public void setAlarmNameCriterionEnable(boolean pAlarmNameCriterionEnable) {
        alarmNameCriterionEnable = pAlarmNameCriterionEnable;
    }

    public boolean isSeverityCriterionEnable() {
        return severityCriterionEnable;
    }

    public void setSeverityCriterionEnable(boolean pSeverityCriterionEnable) {
        severityCriterionEnable = pSeverityCriterionEnable;
    }

    public boolean isMonitoredEntityCriterionEnable() {
        return monitoredEntityCriterionEnable;
    }

    public void setMonitoredEntityCriterionEnable(boolean pMonitoredEntityCriterionEnable) {
        monitoredEntityCriterionEnable = pMonitoredEntityCriterionEnable;
    }

    public boolean isConnectionTagCriterionEnable() {
        return connectionTagCriterionEnable;
    }

    public void setConnectionTagCriterionEnable(boolean pConnectionTagCriterionEnable) {
        connectionTagCriterionEnable = pConnectionTagCriterionEnable;
    }

    public boolean isConnectionTypeCriterionEnable() {
        return connectionTypeCriterionEnable;
    }

    public void setConnectionTypeCriterionEnable(boolean pConnectionTypeCriterionEnable) {
        connectionTypeCriterionEnable = pConnectionTypeCriterionEnable;
    }

    /**
     * Returns the toString() text of a SetComparison, IN unless loaded or set otherwise.
     */
    public String getTypeComparison() {
        return typeComparison;
    }

    /**
     * The string must match a SetComparison constant as found by CollectionUtils.findEnum when
     * saving.
     */
    public void setTypeComparison(String pTypeComparison) {
        typeComparison = pTypeComparison;
    }

    public boolean isTimeCriterionEnable() {
        return timeCriterionEnable;
    }

    public void setTimeCriterionEnable(boolean pTimeCriterionEnable) {
        timeCriterionEnable = pTimeCriterionEnable;
    }

    public boolean isDayOfWeekCriterionEnable() {
        return dayOfWeekCriterionEnable;
    }

    /**
     * When enabled, doValidate requires dayOfWeek to be non-null and non-empty.
     */
    public void setDayOfWeekCriterionEnable(boolean pDayOfWeekCriterionEnable) {
        dayOfWeekCriterionEnable = pDayOfWeekCriterionEnable;
    }

    public boolean isDateCriterionEnable() {
        return dateCriterionEnable;
    }

    public void setDateCriterionEnable(boolean pDateCriterionEnable) {
        dateCriterionEnable = pDateCriterionEnable;
    }

    public boolean isAlarmValueCriterionEnable() {
        return alarmValueCriterionEnable;
    }

    public void setAlarmValueCriterionEnable(boolean pAlarmValueCriterionEnable) {
        alarmValueCriterionEnable = pAlarmValueCriterionEnable;
    }

    public boolean isAlarmKeyCriterionEnable() {
        return alarmKeyCriterionEnable;
    }

    public void setAlarmKeyCriterionEnable(boolean pAlarmKeyCriterionEnable) {
        alarmKeyCriterionEnable = pAlarmKeyCriterionEnable;
    }

    public boolean isAlarmClearedCriterionEnable() {
        return alarmClearedCriterionEnable;
    }

    public void setAlarmClearedCriterionEnable(boolean pAlarmClearedCriterionEnable) {
        alarmClearedCriterionEnable = pAlarmClearedCriterionEnable;
    }

    public boolean isMessageCriterionEnable() {
        return messageCriterionEnable;
    }

    /**
     * When enabled, doValidate requires a non-empty phrases list, and toPersistentDefinition
     * converts that list to an array.
     */
    public void setMessageCriterionEnable(boolean pMessageCriterionEnable) {
        messageCriterionEnable = pMessageCriterionEnable;
    }

    /**
     * Get number of minutes an alarm state must be active in order to match
     *
     * @return number of minutes
     */
    public int getTimeActive() {
        return timeActive;
    }

    /**
     * Set number of minutes an alarm state must be active in order to match
     *
     * @param pTimeActive number of minutes
     */
    public void setTimeActive(int pTimeActive) {
        // No range check is made. On save the minutes are multiplied by TimeUtils.MINUTE_MS in
        // long arithmetic.
        timeActive = pTimeActive;
    }

    /**
     * Get number of minutes an alarm state must be unacknowledged in order to match
     *
     * @return number of minutes
     */
    public int getTimeUnacknowledged() {
        return timeUnacknowledged;
    }

    /**
     * Set number of minutes an alarm state must be unacknowledged in order to match
     *
     * @param pTimeUnacknowledged number of minutes
     */
    public void setTimeUnacknowledged(int pTimeUnacknowledged) {
        timeUnacknowledged = pTimeUnacknowledged;
    }

    /**
     * Returns the field itself, which is null until loaded or set; edits to the array change this
     * object.
     */
    public String[] getAlarmNames() {
        return alarmNames;
    }

    /**
     * Holds the enum name() text read by load.
     */
    public String getAlarmNameComparison() {
        return alarmNameComparison;
    }

    public void setAlarmNameComparison(String pAlarmNameMembership) {
        alarmNameComparison = pAlarmNameMembership;
    }

    public void setAlarmNames(String[] pAlarmNames) {
        alarmNames = pAlarmNames;
    }

    /**
     * Strings produced by Severity.toString(), or the empty default array before any load or set.
     */
    public String[] getSeverities() {
        return severities;
    }

    public void setSeverities(String[] pSeverity) {
        severities = pSeverity;
    }

    /**
     * compareTo and the saved ActionComponent both use this value.
     */
    public int getOrder() {
        return order;
    }

    public void setOrder(int pOrder) {
        order = pOrder;
    }

    /**
     * When enabled, doValidate requires this array to be non-null and non-empty.
     */
    public String[] getMonitoredEntities() {
        return monitoredEntities;
    }

    public void setMonitoredEntities(String[] pMonitoredEntities) {
        monitoredEntities = pMonitoredEntities;
    }

    /**
     * SetComparison toString() text, IN by default, deciding whether the entity names are included
     * or excluded.
     */
    public String getMeComparison() {
        return meComparison;
    }

    public void setMeComparison(String pMeComparison) {
        meComparison = pMeComparison;
    }

    /**
     * Connection tags carry no comparison of their own and are saved as the array stands.
     */
    public String[] getConnectionTags() {
        return connectionTags;
    }

    public void setConnectionTags(String[] pConnectionTags) {
        connectionTags = pConnectionTags;
    }

    /**
     * Set connection types by package name, stored as technology paths
     *
     * @param pConnectionTypes package names
     */
    public void setConnectionTypes(String[] pConnectionTypes) {
        // Each package name is looked up in dmAgent and replaced by its technology path, and a
        // name with no package becomes an empty string. The result therefore always has the
        // input's length. dmAgent and the argument must both be non-null, or a
        // NullPointerException follows.
        String[] techPaths = new String[pConnectionTypes.length];
        int ci = 0;
        for (String type : pConnectionTypes) {
            DMPackage aPackage = dmAgent.findPackage(type);
            if (aPackage == null) {
                techPaths[ci] = "";
            }
            else {
                techPaths[ci] = TechnologyComponent.toTechnologyPath(aPackage.getTechnology());
            }
            ci++;
        }

        connectionTypes = techPaths;
    }

    /**
     * Get connection types as package names resolved from the stored technology paths
     *
     * @return package names
     */
    public String[] getConnectionTypes() {
        // A null field yields an empty array rather than null.
        if (connectionTypes == null) {
            return new String[0];
        }
        else {
            String[] packageNames = new String[connectionTypes.length];
            int ci = 0;
            for (String type : connectionTypes) {
                // A stored path maps back to a package name only when exactly one package of the
                // agent has that technology. With none or several the entry is an empty string, so
                // a name saved through setConnectionTypes reads back unchanged only while its
                // technology stays unique in the agent.
                Collection<DMPackage> packagesByTechnology = dmAgent.getPackagesByTechnology(TechnologyComponent
                        .toDefinitionPath(type));
                if (packagesByTechnology.size() == 1) {
                    packageNames[ci] = packagesByTechnology.iterator().next().getName();
                }
                else {
                    packageNames[ci] = "";
                }
                ci++;
            }
            return packageNames;
        }
    }

    /**
     * Get start hour for time criterion, this is based on a 24hr clock
     *
     * @return start hour
     */
    public int getStartHour() {
        return startHour;
    }

    /**
     * Set start hour for time criterion, this is based on a 24hr clock
     *
     * @param pStartHour start hour
     */
    public void setStartHour(int pStartHour) {
        // The time fields are not range-checked here; they go unchanged into TimeCriterion on
        // save.
        startHour = pStartHour;
    }

    /**
     * Get start minute for time criterion
     *
     * @return start minute
     */
    public int getStartMinute() {
        return startMinute;
    }

    /**
     * Set start minute for time criterion
     *
     * @param pStartMinute start minute
     */
    public void setStartMinute(int pStartMinute) {
        startMinute = pStartMinute;
    }

    /**
     * Get end hour for time criterion, this is based on a 24hr clock
     *
     * @return end hour
     */
    public int getEndHour() {
        return endHour;
    }

    /**
     * Set end hour for time criterion, this is based on a 24hr clock
     *
     * @param pEndHour end hour
     */
    public void setEndHour(int pEndHour) {
        endHour = pEndHour;
    }

    /**
     * Get end minute for time criterion
     *
     * @return end minute
     */
    public int getEndMinute() {
        return endMinute;
    }

    /**
     * Set end minute for time criterion
     *
     * @param pEndMinute end minute
     */
    public void setEndMinute(int pEndMinute) {
        endMinute = pEndMinute;
    }

    /**
     * Get days of week for criterion
     *
     * @return day of week
     */
    public String[] getDayOfWeek() {
        return dayOfWeek;
    }

    /**
     * Each string must match a DaysOfWeek constant as resolved by CollectionUtils.findEnum in
     * toPersistentDefinition.
     */
    public void setDayOfWeek(String[] pDayOfWeek) {
        dayOfWeek = pDayOfWeek;
    }

    /**
     * Returns the stored list itself, so caller changes alter this object; null until loaded or
     * set.
     */
    public List<Long> getDates() {
        return dates;
    }

    public void setDates(List<Long> pDates) {
        dates = pDates;
    }

    /**
     * Get name of comparison used for date criterion
     *
     * @return comparison name
     */
    public String getDateComparison() {
        return dateComparison;
    }

    /**
     * Set name of comparison used for date criterion
     *
     * @param pDateComparison comparison name
     */
    public void setDateComparison(String pDateComparison) {
        dateComparison = pDateComparison;
    }

    /**
     * Get array of alarm keys used for the criterion
     *
     * @return array of key names
     */
    public String[] getAlarmKeys() {
        return alarmKeys;
    }

    /**
     * Set array of alarm keys used for the criterion
     *
     * @param pAlarmKeys alarm key array
     */
    public void setAlarmKeys(String[] pAlarmKeys) {
        alarmKeys = pAlarmKeys;
    }

    /**
     * Get the first value used for comparison
     *
     * @return first operand value
     */
    public double getValue1() {
        return value1;
    }

    /**
     * Set the first value used for comparison
     *
     * @param pValue operand value
     */
    public void setValue1(double pValue) {
        value1 = pValue;
    }

    /**
     * Get the second value used for comparison
     *
     * @return second operand
     */
    public double getValue2() {
        return value2;
    }

    /**
     * Set the second value used for comparison
     *
     * @param pValue operand value
     */
    public void setValue2(double pValue) {
        value2 = pValue;
    }

    /**
     * Get name of comparison used for alarm value criterion
     *
     * @return comparison name
     */
    public String getValueComparison() {
        return valueComparison;
    }

    /**
     * Set name of comparison used for alarm value criterion
     *
     * @param pValueComparison comparison name
     */
    public void setValueComparison(String pValueComparison) {
        valueComparison = pValueComparison;
    }

    /*
     * Actions
     */

    public boolean isSendEmail() {
        return sendEmail;
    }

    /**
     * Enabling e-mail makes doValidate require non-empty recipient, subject and message.
     */
    public void setSendEmail(boolean pSendEmail) {
        sendEmail = pSendEmail;
    }

    public boolean isSendTrap() {
        return sendTrap;
    }

    /**
     * The trap is saved with host and port as they stand; neither is checked by doValidate.
     */
    public void setSendTrap(boolean pSendTrap) {
        sendTrap = pSendTrap;
    }

    public boolean isRunProgram() {
        return runProgram;
    }

    public void setRunProgram(boolean pRunProgram) {
        runProgram = pRunProgram;
    }

    public boolean isRunPowershell() {
        return runPowershell;
    }

    public void setRunPowershell(boolean pRunPowershell) {
        runPowershell = pRunPowershell;
    }

    /**
     * Saved only when runPowershell is set.
     */
    public void setPowerShellScript(String pPowerShellScript) {
        powerShellScript = pPowerShellScript;
    }

    public String getPowerShellScript() {
        return powerShellScript;
    }

    public boolean isDecreaseSeverity() {
        return decreaseSeverity;
    }

    /**
     * On save operationSeverity is resolved into a Severity, so it should hold a Severity
     * constant's text.
     */
    public void setDecreaseSeverity(boolean pDecreaseSeverity) {
        decreaseSeverity = pDecreaseSeverity;
    }

    public boolean isSupressAlarm() {
        return supressAlarm;
    }

    public void setSupressAlarm(boolean pSupressAlarm) {
        supressAlarm = pSupressAlarm;
    }

    public boolean isWriteDetailToEventLog() {
        return writeDetailToEventLog;
    }

    public void setWriteDetailToEventLog(boolean pWriteDetailToEventLog) {
        writeDetailToEventLog = pWriteDetailToEventLog;
    }

    public boolean isExecSqlScript() {
        return execSqlScript;
    }

    public void setExecSqlScript(boolean pExecSqlScript) {
        execSqlScript = pExecSqlScript;
    }

    public boolean isExecShellScript() {
        return execShellScript;
    }

    public void setExecShellScript(boolean pExecShellScript) {
        execShellScript = pExecShellScript;
    }

    public boolean isStopProcessSubsequentActions() {
        return stopProcessSubsequentActions;
    }

    public boolean isRunActionsAgain() {
        return runActionsAgain;
    }

    /**
     * Enabling this writes a RunActionsAgainOperation carrying timeUntilExecuteAgain unchanged.
     */
    public void setRunActionsAgain(boolean pExecuteAgain) {
        runActionsAgain = pExecuteAgain;
    }

    /**
     * Enabling this saves a StopProcessingOperation, which has no settings of its own.
     */
    public void setStopProcessSubsequentActions(boolean pStopProcessSubsequentConditions) {
        stopProcessSubsequentActions = pStopProcessSubsequentConditions;
    }

    /**
     * Same value that load read from RunActionsAgainOperation, with no unit conversion.
     */
    public long getTimeUntilExecuteAgain() {
        return timeUntilExecuteAgain;
    }

    public void setTimeUntilExecuteAgain(long pTimeUntilExecuteAgain) {
        timeUntilExecuteAgain = pTimeUntilExecuteAgain;
    }

    /**
     * Get email address of sendee
     *
     * @return email address
     */
    public String getRecipient() {
        return recipient;
    }

    /**
     * Set email address of sendee
     *
     * @param pRecipient email address
     */
    public void setRecipient(String pRecipient) {
        recipient = pRecipient;
    }

    /**
     * Get host/IP/DNS name for SNMP
     *
     * @return host name
     */
    public String getHost() {
        return host;
    }

    /**
     * Set host/IP/DNS name for SNMP
     *
     * @param pHost host name
     */
    public void setHost(String pHost) {
        host = pHost;
    }

    /**
     * Get port number for SNMP
     *
     * @return port number
     */
    public int getPort() {
        // Port for the SNMP operation, copied unchanged into SnmpOperation.
        return port;
    }

    /**
     * Set port number for SNMP
     *
     * @param pPort port number
     */
    public void setPort(int pPort) {
        port = pPort;
    }

    /**
     * Get email subject
     *
     * @return subject text
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Set email subject
     *
     * @param pSubject subject text
     */
    public void setSubject(String pSubject) {
        subject = pSubject;
    }

    /**
     * Get message within email
     *
     * @return message text
     */
    public String getMessage() {
        return message;
    }

    /**
     * Set message within email
     *
     * @param pMessage text
     */
    public void setMessage(String pMessage) {
        message = pMessage;
    }

    /**
     * Get severity for DEC operation
     *
     * @return severity name
     */
    public String getOperationSeverity() {
        // Text form of a Severity, read from Severity.toString() on load and resolved back on
        // save.
        return operationSeverity;
    }

    /**
     * Set severity for DEC operation
     *
     * @param pNewSeverity severity name
     */
    public void setOperationSeverity(String pNewSeverity) {
        operationSeverity = pNewSeverity;
    }

    /**
     * Return the SQL for the SQL script operation
     *
     * @return
     */
    public String getSql() {
        return sql;
    }

    /**
     * Set the SQL
     *
     * @param pSql
     */
    public void setSql(String pSql) {
        sql = pSql;
    }

    /**
     * Return the command line text
     *
     * @return
     */
    public String getCommandLineText() {
        return commandLineText;
    }

    /**
     * Set the command line text
     *
     * @param pText
     */
    public void setCommandLineText(String pText) {
        commandLineText = pText;
    }

    /**
     * Return the Event log source
     *
     * @return
     */
    public String getSource() {
        return source;
    }

    /**
     * Set the Event log source
     *
     * @param pText
     */
    public void setSource(String pText) {
        source = pText;
    }

    /**
     * Return the Event log log
     *
     * @return
     */
    public String getLog() {
        return log;
    }

    /**
     * Set the Event log log
     *
     * @param pText
     */
    public void setLog(String pText) {
        log = pText;
    }

    /**
     * Return the Event log level
     *
     * @return
     */
    public String getLevel() {
        return level;
    }

    /**
     * Set the Event log level
     *
     * @param pText
     */
    public void setLevel(String pText) {
        level = pText;
    }

    /**
     * Return the Event log message
     *
     * @return
     */
    public String getEventLogMessage() {
        return eventLogMessage;
    }

    /**
     * Set the Event log message
     *
     * @param pText
     */
    public void setEventLogMessage(String pText) {
        eventLogMessage = pText;
    }

    /**
     * ALL unless loaded or set; passed directly into MessageCriterion on save.
     */
    public MessageComparison getMessageComparison() {
        return messageComparison;
    }

    public void setMessageComparison(MessageComparison pMessageComparison) {
        messageComparison = pMessageComparison;
    }

    /**
     * Returns the stored list itself, so caller changes alter this object; null until loaded or
     * set.
     */
    public List<String> getPhrases() {
        return phrases;
    }

    public void setPhrases(List<String> pPhrases) {
        phrases = pPhrases;
    }

    /**
     * Get enable state of actions
     *
     * @return actions enabled
     */
    public boolean actionsSelected() {
    	
        // Any single action flag suffices. doValidate rejects an action for which this returns
        // false.
        return sendEmail || sendTrap || supressAlarm || runProgram || decreaseSeverity || writeDetailToEventLog
                || execSqlScript || execShellScript || stopProcessSubsequentActions || runActionsAgain ||runPowershell;
    }

    /**
     * True when any of the fourteen criterion flags is set. doValidate does not call this method,
     * so an action with no criteria can still validate.
     */
    public boolean criterionSelected() {
    	
        return alarmActiveCriterionEnable || alarmClearedCriterionEnable || alarmKeyCriterionEnable
                || alarmNameCriterionEnable || alarmValueCriterionEnable || connectionTagCriterionEnable
                || dayOfWeekCriterionEnable || dateCriterionEnable || monitoredEntityCriterionEnable
                || severityCriterionEnable || timeCriterionEnable || unacknowledgedAlarmCriterionEnable
                || connectionTypeCriterionEnable || messageCriterionEnable;
    }

    /**
     * The same collection that load fills and toPersistentDefinition saves. copy gives the
     * duplicate its own copy of it.
     */
    @Override
    public FileCollection getLocaleFiles() {
        return localeFiles;
    }

    public final void setLocaleFiles(FileCollection pFileCollection) {
        localeFiles = pFileCollection;
    }

    /**
     * Checks run in a fixed order and the first failure throws: display name, superclass rules, at
     * least one action, e-mail fields, then the lists of enabled criteria. For example, an action
     * whose only setting is an enabled severity criterion fails at the action check before its
     * severities are examined.
     */
    @Override
    protected void doValidate() throws ValidationException {
    	
        if (Strings.isNullOrEmpty(name)) {
            throw new ValidationException(this, "Alarm action name must be defined");
        }

        // The superclass rules run after the name check, so a missing display name is reported
        // first.
        super.doValidate();

        if (!actionsSelected()) {
            throw new ValidationException(this, "Alarm action [" + name + "]: one or more action/s must be selected");
        }
        
        // Only an enabled e-mail action needs these fields, and each one must be non-null and
        // non-empty.
        if (sendEmail
        		&&
        		(Strings.isNullOrEmpty(recipient) || Strings.isNullOrEmpty(subject) || Strings.isNullOrEmpty(message))
           ) {
            throw new ValidationException(this, "Alarm action [" + name + "]: recipient/subject/message must be defined");
        }

        if (messageCriterionEnable && (phrases == null || phrases.size() == 0)) {
            throw new ValidationException(this, "Alarm action ["
            		+ name
            		+ "]: list of words  must be defined once alarm 'Message is/is not in a set of phrases' is selected"
            );
        }

        if (monitoredEntityCriterionEnable && (monitoredEntities == null || monitoredEntities.length == 0)) {
            throw new ValidationException(this, "Alarm action ["
            		+ name
            		+ "]: list of connections must be defined once alarm 'Connection name is/is not in a set of names' is selected"
            );
        }

        // Checks the stored technology paths, so entries that setConnectionTypes turned into empty
        // strings still count toward the length.
        if (connectionTypeCriterionEnable && (connectionTypes == null || connectionTypes.length == 0)) {
            throw new ValidationException(this, "Alarm action ["
            		+ name
            		+ "]: list of connection types must be defined once alarm 'Connection type is/is not in a set of types' is selected"
            );
        }

        if (connectionTagCriterionEnable && (connectionTags == null || connectionTags.length == 0)) {
            throw new ValidationException(this, "Alarm action ["
            		+ name
            		+ "]: list of connection tags must be defined once alarm 'Connection tag is in a set of tags' is selected"
            );
        }

        if (dayOfWeekCriterionEnable && (dayOfWeek == null || dayOfWeek.length == 0)) {
            throw new ValidationException(this, "Alarm action ["
            		+ name
            		+ "]: days of week must be defined once alarm 'Day of the week alarm raised is in a set of days' is selected"
            );
        }

        if (alarmNameCriterionEnable && (alarmNames == null || alarmNames.length == 0)) {
            throw new ValidationException(this, "Alarm action ["
            		+ name
            		+ "]: list of alarm name must be defined once alarm 'Name of alarm is in a set of names' is selected");
        }

        // The default empty severities array makes an enabled criterion with no chosen severities
        // fail here.
        if (severityCriterionEnable && (severities == null || severities.length == 0)) {
            throw new ValidationException(this, "Alarm action ["
            		+ name
            		+ "]: list of alarm severity must be defined once alarm 'Severity is in a set of severities' is selected");
        }
    }

    /**
     * Returns a new list holding the superclass's children and adds none of its own, so callers
     * can change the list without affecting the superclass.
     */
    @Override
    public Collection<? extends DMObject> getChildren() {
        List<DMObject> ret = new ArrayList<DMObject>();

        ret.addAll(super.getChildren());                // Add Super's children

        return ret;
    }

    /**
     * Appends an ACTION segment named by getName to the parent's path, so a parent must be set.
     * The call can also generate the id.
     */
    @Override
    public DefinitionPath getDefinitionPath() throws DataModelException {
        return new DefinitionPath(getParent().getDefinitionPath(), DefinitionType.ACTION, getName());
    }

    /**
     * Builds a definition at DefinitionPathConstants.AGENT named by getName, then adds one
     * criterion or operation object for each enabled flag. Objects are added in the fixed order of
     * the checks below, not the order they were loaded in, and settings of disabled entries are
     * not written.
     */
    @Override
    public PersistentDefinition toPersistentDefinition() throws DataModelException {
        PersistentDefinition defn = new PersistentDefinition(DefinitionPathConstants.AGENT,
                                                             DefinitionType.ACTION,
                                                             getName());
        // The display name travels separately from the definition name, matching how load reads
        // them back.
        defn.setDisplayName(name);

        // Criteria
        List<AbstractCriterion> criteria = new ArrayList<AbstractCriterion>();

        if (alarmActiveCriterionEnable) {
            // Multiplying by a long constant keeps the product in long arithmetic, so large minute
            // counts do not wrap around int; 5 minutes becomes 300000 ms.
            criteria.add(new AlarmActiveCriterion(timeActive * TimeUtils.MINUTE_MS)); // milliseconds
        }

        if (alarmKeyCriterionEnable) {
            criteria.add(new AlarmKeyCriterion(alarmKeys));
        }

        if (alarmNameCriterionEnable) {
        	// The stored comparison text is resolved back into a SetComparison before the
        	// criterion is built.
        	SetComparison alarmNameSetComparison = CollectionUtils.findEnum(SetComparison.class, alarmNameComparison);
        	
            criteria.add(new AlarmNameCriterion(alarmNameSetComparison, alarmNames));
        }

        if (connectionTagCriterionEnable) {
            criteria.add(new ConnectionTagCriterion(connectionTags));
        }

        if (connectionTypeCriterionEnable) {
        	SetComparison setComparisonType = CollectionUtils.findEnum(SetComparison.class, typeComparison);
        	
            criteria.add(new ConnectionTypeCriterion(connectionTypes, setComparisonType));
        }

        if (dayOfWeekCriterionEnable) {
            List<DaysOfWeek> dayList = new ArrayList<DaysOfWeek>();
            
            // Each day string is resolved into a DaysOfWeek. dayOfWeek must be non-null here,
            // which doValidate ensures for an enabled criterion.
            for (String day : dayOfWeek) {
            	DaysOfWeek daysOfWeek = CollectionUtils.findEnum(DaysOfWeek.class, day);
                dayList.add(daysOfWeek);
            }
            criteria.add(new DayOfWeekCriterion(dayList));
        }

        if (dateCriterionEnable) {
        	// The date list is passed as stored, together with its resolved comparison.
        	SetComparison setComparisonDate = CollectionUtils.findEnum(SetComparison.class, dateComparison);
            criteria.add(new DateCriterion(setComparisonDate, dates));
        }

        if (monitoredEntityCriterionEnable) {
        	SetComparison setComparisonMeComparison = CollectionUtils.findEnum(SetComparison.class, meComparison);
            criteria.add(new MonitoredEntityCriterion(setComparisonMeComparison, monitoredEntities));
        }

        if (alarmClearedCriterionEnable) {
            criteria.add(new AlarmClearedCriterion());
        }

        if (severityCriterionEnable) {
            criteria.add(new SeverityCriterion(severities));
        }

        if (timeCriterionEnable) {
            criteria.add(new TimeCriterion(startHour, startMinute, endHour, endMinute));
        }

        if (unacknowledgedAlarmCriterionEnable) {
            // Same minute-to-millisecond conversion as the alarm-active duration: 2 minutes
            // becomes 120000 ms.
            criteria.add(new UnacknowledgedAlarmCriterion(timeUnacknowledged  * TimeUtils.MINUTE_MS)); // milliseconds
        }

        if (messageCriterionEnable) {
            // phrases must be non-null here, which doValidate ensures for an enabled message
            // criterion.
            criteria.add(new MessageCriterion(messageComparison, phrases
                    .toArray(new String[0])));
        }

        // Actions
        List<AbstractOperation> operations = new ArrayList<AbstractOperation>();

        if (sendEmail) {
            operations.add(new EmailOperation(subject, recipient, message, subject, true));
        }

        if (sendTrap) {
            operations.add(new SnmpOperation(host, port));
        }

        if (supressAlarm) {
            operations.add(new SuppressOperation());
        }

        if (stopProcessSubsequentActions) {
            operations.add(new StopProcessingOperation());
        }

        if (decreaseSeverity) {
            // The stored text is resolved into a Severity before the operation is created.
            operations.add(new DecreaseSeverityOperation(CollectionUtils.findEnum(Severity.class, operationSeverity)));
        }

        if (execSqlScript) {
            operations.add(new ExecuteSQLOperation(sql));
        }

        if (runProgram) {
            operations.add(new RunProgramOperation(commandLineText));
        }

        if (runPowershell) {
            operations.add(new RunPowerShellScriptOperation(powerShellScript));
        }

        if (writeDetailToEventLog) {
            operations.add(new WriteToEventLogOperation(source, log, level, eventLogMessage));
        }

        if (runActionsAgain) {
            // The wait value goes in exactly as held, matching what load read.
            operations.add(new RunActionsAgainOperation(timeUntilExecuteAgain));
        }

        if (Strings.isNullOrEmpty(id)) {
            id = UUID.randomUUID().toString();
        }

        // Set Action component of definition
        ActionComponent actionCoponent = new ActionComponent(id, name, order, criteria, operations);
        // A failure to attach the component is rethrown as a DataModelException that names this
        // action.
        try {
            defn.setComponent(actionCoponent);
        }
        catch (ADKException adke) {
            throw new DataModelException("Failed to save definition for: " + this, adke);
        }

        // Locale files are saved into the same definition after the action component is set.
        localeFiles.save(defn);

        return defn;
    }

    /**
     * Builds a duplicate through the no-argument constructor and copies each field by hand, so a
     * new field must also be added here. Arrays and lists get new containers holding the same
     * elements, locale files are copied through their own copy method, and dmAgent is shared. The
     * duplicate gets a fresh random id but keeps the display name and order.
     */
    @Override
    public DMObject copy() throws DataModelException {
        DMAlarmAction copy = new DMAlarmAction();
        copy.dmAgent = dmAgent;

        copy.alarmActiveCriterionEnable = alarmActiveCriterionEnable;
        copy.alarmClearedCriterionEnable = alarmClearedCriterionEnable;
        copy.alarmKeyCriterionEnable = alarmKeyCriterionEnable;
        copy.alarmKeys = copy(alarmKeys);
        copy.alarmNameCriterionEnable = alarmNameCriterionEnable;
        copy.alarmNameComparison = alarmNameComparison;
        copy.alarmNames = copy(alarmNames);
        copy.alarmValueCriterionEnable = alarmValueCriterionEnable;
        copy.commandLineText = commandLineText;
        copy.connectionTagCriterionEnable = connectionTagCriterionEnable;
        copy.connectionTags = copy(connectionTags);
        copy.connectionTypeCriterionEnable = connectionTypeCriterionEnable;
        copy.connectionTypes = copy(connectionTypes);
        copy.dateCriterionEnable = dateCriterionEnable;
        copy.dateComparison = dateComparison;

        // A null dates list stays null in the copy, while a non-null one gets a new list.
        if (dates != null) {
            copy.dates = new ArrayList<Long>(dates);
        }

        copy.dayOfWeek = copy(dayOfWeek);
        copy.dayOfWeekCriterionEnable = dayOfWeekCriterionEnable;
        copy.decreaseSeverity = decreaseSeverity;
        copy.endHour = endHour;
        copy.endMinute = endMinute;
        copy.eventLogMessage = eventLogMessage;
        copy.execShellScript = execShellScript;
        copy.execSqlScript = execSqlScript;
        // A new UUID keeps the copy's identity and definition path apart from the original's.
        copy.id = UUID.randomUUID().toString();
        copy.level = level;
        copy.localeFiles = localeFiles.copy();
        copy.log = log;
        copy.meComparison = meComparison;
        copy.message = message;
        copy.messageComparison = messageComparison;
        copy.monitoredEntities = copy(monitoredEntities);
        copy.monitoredEntityCriterionEnable = monitoredEntityCriterionEnable;
        copy.name = name;
        copy.operationSeverity = operationSeverity;
        copy.order = order;

        if (phrases != null) {
            copy.phrases = new ArrayList<String>(phrases);
        }

        copy.powerShellScript = powerShellScript;
        copy.recipient = recipient;
        copy.runActionsAgain = runActionsAgain;
        copy.runPowershell = runPowershell;
        copy.runProgram = runProgram;
        copy.sendEmail = sendEmail;
        copy.sendTrap = sendTrap;
        copy.severities = copy(severities);
        copy.severityCriterionEnable = severityCriterionEnable;
        copy.source = source;
        copy.sql = sql;
        copy.startHour = startHour;
        copy.startMinute = startMinute;
        copy.stopProcessSubsequentActions = stopProcessSubsequentActions;
        copy.subject = subject;
        copy.host = host;
        copy.port = port;
        copy.supressAlarm = supressAlarm;
        copy.timeActive = timeActive;
        copy.timeCriterionEnable = timeCriterionEnable;
        copy.timeUnacknowledged = timeUnacknowledged;
        copy.timeUntilExecuteAgain = timeUntilExecuteAgain;
        copy.typeComparison = typeComparison;
        copy.unacknowledgedAlarmCriterionEnable = unacknowledgedAlarmCriterionEnable;
        copy.value1 = value1;
        copy.value2 = value2;
        copy.valueComparison = valueComparison;
        copy.writeDetailToEventLog = writeDetailToEventLog;

        return copy;
    }

    /**
     * Null stays null. Otherwise a new array of the same length holds the same string references.
     */
    private String[] copy(String[] pFrom) {
        if (pFrom == null) {
            return null;
        }

        String[] ret = new String[pFrom.length];
        System.arraycopy(pFrom, 0, ret, 0, pFrom.length);
        return ret;
    }

    /**
     * Category text for this kind of data model object.
     */
    @Override
    public String getCategory() {
        return "alarm action";
    }

    /**
     * Single-character mnemonic paired with the category.
     */
    @Override
    public char getCategoryMnemonic() {
        return 'a';
    }

    /**
     * Icon loaded by file name through ImageFinder for creating a new alarm action.
     */
    @Override
    public Icon getNewInstanceIcon() {
        return ImageFinder.getImage("adk-icn-new-alarm-action.gif");
    }
}
