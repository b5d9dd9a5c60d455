/*
 * Builds the property sheet for one alarm action. defineProperties fills three tabs: name and
 * order fields with one checkbox per criterion flag, one checkbox per action flag, and a
 * description row for every one of those flags. The private create methods turn the agent's
 * packages, monitored entities and rules into comma-joined option lists that are fixed into the
 * description editors' templates. Each description editor's loadProperty reads a DMAlarmAction,
 * shows or collapses its row from the matching flag, and fills its value slots. Its saveProperty
 * reads the slots back, stores the row's current visibility as the flag, and returns whether
 * anything differed.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMAlarmAction;
import com.raldaro.adk.aardvark.datamodel.DMMonitoredEntity;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMPackage;
import com.raldaro.adk.aardvark.datamodel.DMRule;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.configuration.alarmaction.MessageComparison;
import com.raldaro.adk.configuration.alarmaction.SetComparison;
import com.raldaro.adk.configuration.component.DaysOfWeek;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Property sheet for a DMAlarmAction. Each description editor loads from and saves to the same
 * object, and its visibility is the flag it writes back.
 */
public class PSAlarmAction extends PropertySheet {

	/**
	 * One instance clears every multi-select slot, since a zero-length array has no elements to
	 * change.
	 */
	private static final String[] EMPTY_STRING_ARRAY = new String[0];

	/**
	 * Hands the work area and data model to PropertySheet; the option-list builders below reach
	 * the agent through getDataModel().
	 */
	public PSAlarmAction (WorkArea workArea, DataModel dataModel){
		super(workArea,dataModel);
	}

	/**
	 * Each flag key on the first two tabs has exactly one editor on tab three that reads and
	 * writes the same flag, e.g. "TimeCriterionEnable" with TimeEditor and "SendEmail" with
	 * EmailActionEditor, twelve criteria and ten actions in all.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void defineProperties(){

		// Tab one holds criterion flags, tab two action flags, and tab three one editor per flag
		// that is shown only while that flag is set.
		startNewTab("Select alarms");
		addTextDisplay("Action ID","Name");
		addTextProperty("Action name","DisplayName");
		addNumericProperty("Order", "Order");
        // The twelve criterion checkboxes that follow are listed alphabetically by label, not in
        // the order their description rows take on tab three.
        addSeparator();
        addBooleanProperty("Active for longer than a time", "AlarmActiveCriterionEnable");
        addBooleanProperty("Cleared", "AlarmClearedCriterionEnable");
        addBooleanProperty("Connection name is/is not in a set of names", "MonitoredEntityCriterionEnable");
        addBooleanProperty("Connection tag is in a set of tags", "ConnectionTagCriterionEnable");
        addBooleanProperty("Connection type is/is not in a set of types", "ConnectionTypeCriterionEnable");
        addBooleanProperty("Date alarm raised is in a set of dates", "DateCriterionEnable");
        addBooleanProperty("Day of the week alarm raised is in a set of days", "DayOfWeekCriterionEnable");
        addBooleanProperty("Message is/is not in a set of phrases", "MessageCriterionEnable");
        addBooleanProperty("Name of alarm is/is not in a set of names", "AlarmNameCriterionEnable");
        addBooleanProperty("Severity is in a set of severities", "SeverityCriterionEnable");
        addBooleanProperty("Time of day when alarm raised within a time range", "TimeCriterionEnable");
        addBooleanProperty("Unacknowledged for a time", "UnacknowledgedAlarmCriterionEnable");

        // Ten action checkboxes, in the same order as the ten action editors under the second
        // heading on tab three.
        startNewTab("Do actions");
        addBooleanProperty("Decrease the severity","DecreaseSeverity");
        addBooleanProperty("Execute actions again", "RunActionsAgain");
        addBooleanProperty("Execute a SQL script", "ExecSqlScript");
        addBooleanProperty("Run a Powershell script", "RunPowershell");
        addBooleanProperty("Run a program", "RunProgram");
        addBooleanProperty("Send an email", "SendEmail");
        addBooleanProperty("Send SNMP trap", "SendTrap");
        addBooleanProperty("Stop processing actions", "StopProcessSubsequentActions");
        // Keys match the DMAlarmAction accessors the editors below use, including the spelling
        // SupressAlarm.
        addBooleanProperty("Suppress the alarm", "SupressAlarm");
        addBooleanProperty("Write to Windows event log", "WriteDetailToEventLog");

        startNewTab("Action Description");
        // Criterion rows follow their own order, which differs from the checkbox order:
        // MessageEditor is third here while its checkbox is eighth on tab one.
        addHeading("For all alarms");
        // This row and the other criterion rows are shown only while actionsSelected() also holds;
        // the cleared row next uses criterionSelected(), and only to decide its size.
        addPropertyEditor("", new AlarmActiveEditor());
        addPropertyEditor("", new AlarmClearedEditor("where alarms have been cleared"));
        addPropertyEditor("", new MessageEditor());
        // Option lists are built once here from the current data model and fixed into each
        // editor's template; connections, tags, packages or rules added later are offered only
        // after defineProperties runs again.
        addPropertyEditor("", new MonitoredEntityEditor(createMENames()));
        addPropertyEditor("", new MonitoredEntityTagsEditor(createTags()));
        addPropertyEditor("", new MonitoredEntityTypesEditor(createTypes()));
        addPropertyEditor("", new DateEditor());
        addPropertyEditor("", new DayOfWeekEditor());
        addPropertyEditor("", new AlarmNameEditor(createAlarmNameList()));
        addPropertyEditor("", new TimeEditor());
        addPropertyEditor("", new SeverityEditor());
        addPropertyEditor("", new UnacknowledgedAlarmEditor());
        // Most action rows are shown on their own flag alone, without the actionsSelected() test
        // the criterion rows apply; StopProcessingEditor and SuppressEditor are the two that apply
        // it as well.
        addHeading("Execute the action/s");
        addPropertyEditor("", new DecreaseSeverityEditor());
        addPropertyEditor("", new RunActionsAgainEditor());
        addPropertyEditor("", new ExecuteSqlEditor());
        addPropertyEditor("", new RunPowershellEditor());
        addPropertyEditor("", new RunProgramEditor());
        addPropertyEditor("", new EmailActionEditor());
        addPropertyEditor("", new SnmpActionEditor());
        addPropertyEditor("", new StopProcessingEditor("Stop processing actions"));
        addPropertyEditor("", new SuppressEditor("Suppress the alarm"));
        addPropertyEditor("", new WriteToEventLogEditor());

	}

    /**
     * Comma-joined package names sorted by name, e.g. packages "B" and "A" give "A,B"; no packages
     * give "". Duplicate names are kept.
     */
    private String createTypes() {
        // Package names serve as the connection type choices handed to MonitoredEntityTypesEditor.
        StringBuilder typeBuilder = new StringBuilder();
        // Copied before sorting so the sort never reorders the collection the agent returned.
        List<DMPackage> packages = new ArrayList<DMPackage>(getDataModel().getAgent().getPackages());
        Collections.sort(packages, new Comparator<DMPackage>() {
            @Override
			public int compare(DMPackage p1, DMPackage p2) {
                // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
                return p1.getName().compareTo(p2.getName());
            }
        });

        // Each name is followed by a comma, so packages "A" and "B" first build "A,B," and the
        // trim below removes the last comma.
        for (DMPackage aPackage : packages) {
            typeBuilder.append(aPackage.getName()).append(",");
        }
        String types = "";
        // Drops the trailing comma; skipped when empty so substring never gets an end index of -1.
        if (typeBuilder.length() > 0) {
            types = typeBuilder.substring(0, typeBuilder.length() - 1);
        }
        return types;
    }

    /**
     * Tags of all monitored entities, de-duplicated and sorted by the TreeSet: entities tagged {b,
     * a} and {a, c} give "a,b,c".
     */
    private String createTags() {
        StringBuilder tagBuilder = new StringBuilder();
        // The TreeSet keeps one copy of each tag and orders them with String.compareTo, which is
        // case-sensitive, so "Prod" sorts before "db".
        Set<String> tagSet = new TreeSet<String>();
        for (DMMonitoredEntity me : getDataModel().getAgent().getMonitoredEntities()) {
            // Each entity's getTags() must return a collection, because addAll throws
            // NullPointerException when given null.
            tagSet.addAll(me.getTags());

        }
        String tags = "";
        // Same trailing-comma trim as createTypes, with the guard on the set size: a single tag
        // "a" builds "a," and returns "a", and no tags return "".
        if (tagSet.size() > 0) {
            for(String name : tagSet) {
                tagBuilder.append(name).append(",");
            }
            tags = tagBuilder.substring(0, tagBuilder.length() - 1);
        }

        return tags;
    }

    /**
     * Entity names sorted but not de-duplicated, so two entities sharing a name list it twice.
     */
    private String createMENames() {
        StringBuilder nameBuilder = new StringBuilder();
        // Copied into a new list so the sort leaves the agent's own collection untouched; entities
        // named "web", "db", "web" come out as "db,web,web".
        List<DMMonitoredEntity> monitoredEntities = new ArrayList<DMMonitoredEntity>(getDataModel().getAgent().getMonitoredEntities());
        Collections.sort(monitoredEntities, new Comparator<DMMonitoredEntity>() {
            @Override
			public int compare(DMMonitoredEntity me1, DMMonitoredEntity me2) {
                return me1.getName().compareTo(me2.getName());
            }
        });

        String meNames = "";
        // The guard tests the entity list, so an agent with no monitored entities returns "" and
        // substring is never reached.
        if (monitoredEntities.size() > 0) {
            for(DMMonitoredEntity me : monitoredEntities) {
                nameBuilder.append(me.getName()).append(",");
            }
            meNames = nameBuilder.substring(0, nameBuilder.length() - 1);
        }

        return meNames;
    }

    /**
     * Long names of every rule in every package, de-duplicated and sorted by the TreeSet.
     */
    private String createAlarmNameList() {
        // Rules from all packages go into one TreeSet, so a long name used by rules in two
        // packages is offered only once.
        Set<String> ruleSet = new TreeSet<String>();
        for (DMPackage pac : getDataModel().getAgent().getPackages()){
            for (DMRule rule : pac.getRules()){
                // Long names are the option texts AlarmNameEditor offers, so the alarm names it
                // stores are these long names.
                ruleSet.add(rule.getLongName());
            }
        }
        StringBuilder paramBuilder = new StringBuilder();
        String alarmNames = "";
        if (ruleSet.size() > 0) {
            for(String name : ruleSet) {
                paramBuilder.append(name).append(",");
            }
            // Rules with long names "r2" and "r1" are iterated as r1 then r2 by the set, giving
            // "r1,r2".
            alarmNames = paramBuilder.substring(0, paramBuilder.length() - 1);
        }
        return alarmNames;
    }

    /**
     * Edits the script for the ExecSqlScript action through one template field. The row is shown,
     * enabled and sized by the same flag that saveProperty writes back.
     */
    private static class ExecuteSqlEditor extends HyperRuleEditor {
        /**
         * Index of the template's only field.
         */
        private static int POS = 0;

        public ExecuteSqlEditor() {
            super("Execute the SQL script %E[2000]%", false);
        }

        @Override
        public void loadProperty(DMObject object) {
            // The cast requires the sheet to pass DMAlarmAction objects only; any other DMObject
            // throws ClassCastException here.
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            // Restored to one 20-pixel row on each load, because a disabled load shrinks it to
            // 0x0.
            setMaximumSize( new Dimension(Integer.MAX_VALUE,20));
            boolean enable = dmAlarmAction.isExecSqlScript();
            // Visibility and enabled state both follow ExecSqlScript, and saveProperty later reads
            // isVisible() back as that flag.
            super.setVisible(enable);
            super.setEnabled(enable);
            // Cleared before loading so a null or empty stored script shows blank instead of the
            // text left from the previous object.
            getHyperRule().setValue(POS, "");
            if (enable) {
                String sql = dmAlarmAction.getSql();
                if (!Strings.isNullOrEmpty(sql)) {
                    getHyperRule().setValue(POS, sql);
                }
            } else {
                // A zero maximum size collapses the hidden row in layouts that respect maximum
                // sizes, so it takes no height.
                setMaximumSize( new Dimension(0,0));
            }
        }

        @Override
        public boolean saveProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            // The slot always holds a string after loadProperty, which clears it first; sql is
            // dereferenced in the comparison below, so a save needs a load before it.
            String sql = (String) getHyperRule().getValue(POS);
            // The script is compared exactly, letter case included.
            boolean updated = (dmAlarmAction.isExecSqlScript() != super.isVisible()) || !sql.equals(dmAlarmAction.getSql());
            if (updated) {
                dmAlarmAction.setExecSqlScript(super.isVisible());
                // A hidden row holds "", so saving an object whose flag is off but which stores a
                // script such as "select 1" reports an update and replaces that script with "".
                dmAlarmAction.setSql(sql);
            }
            return updated;
        }
    }

    /**
     * Edits source, log, level and details for the WriteDetailToEventLog action; log and level are
     * chosen from the fixed lists written in the template.
     */
    private static class WriteToEventLogEditor extends HyperRuleEditor {
        private static int SOURCE_POS = 0;
        private static int LOG_POS = 1;
        private static int LEVEL_POS = 2;
        private static int MESSAGE_POS = 3;

        /**
         * Slots follow the template's %...% fields in order: 0 source, 1 log, 2 level, 3 details.
         */
        public WriteToEventLogEditor() {
            super("Write the alarm details to the Windows event log with source %S[100]% , log %L[APPLICATION,SYSTEM]% , level %L[ERROR,WARNING,INFORMATION]% ,  details:%E[1000]% ", false);
        }

        @Override
        public void loadProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            setMaximumSize( new Dimension(Integer.MAX_VALUE,20));
            boolean enable = dmAlarmAction.isWriteDetailToEventLog();
            super.setVisible(enable);
            super.setEnabled(enable);
            // Null or empty stored values load as blank.
            if (enable) {
                String message = dmAlarmAction.getEventLogMessage();
                String source = dmAlarmAction.getSource();
                String log = dmAlarmAction.getLog();
                String level = dmAlarmAction.getLevel();
                // Each stored value goes to its own slot, with null turned into "" so that
                // saveProperty's equals calls always run on a string.
                getHyperRule().setValue(SOURCE_POS, Strings.isNullOrEmpty(source) ? "" : source);
                getHyperRule().setValue(LOG_POS, Strings.isNullOrEmpty(log) ? "" : log);
                getHyperRule().setValue(LEVEL_POS, Strings.isNullOrEmpty(level) ? "" : level);
                getHyperRule().setValue(MESSAGE_POS, Strings.isNullOrEmpty(message) ? "" : message);
            } else {
                setMaximumSize( new Dimension(0,0));
                // The hidden branch also fills all four slots with "", keeping them non-null for
                // the equals calls in saveProperty.
                getHyperRule().setValue(SOURCE_POS, "");
                getHyperRule().setValue(LOG_POS, "");
                getHyperRule().setValue(LEVEL_POS, "");
                getHyperRule().setValue(MESSAGE_POS, "");
            }
        }

        @Override
        public boolean saveProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            String message  = (String) getHyperRule().getValue(MESSAGE_POS);
            String source  = (String) getHyperRule().getValue(SOURCE_POS);
            String log = (String) getHyperRule().getValue(LOG_POS);
            String level = (String) getHyperRule().getValue(LEVEL_POS);
            // All four texts are compared exactly, letter case included.
            boolean updated = (dmAlarmAction.isWriteDetailToEventLog() != super.isVisible()) ||
                    !message.equals(dmAlarmAction.getEventLogMessage()) ||
                    !source.equals(dmAlarmAction.getSource()) ||
                    !log.equals(dmAlarmAction.getLog()) ||
                    !level.equals(dmAlarmAction.getLevel());
            // With the flag on and no stored source, the slot loaded as "" and "".equals(null) is
            // false, so the first save reports an update and stores "" as the source.
            if (updated) {
                dmAlarmAction.setWriteDetailToEventLog(super.isVisible());
                dmAlarmAction.setEventLogMessage(message);
                // The flag and all four texts are written together, so a change in any one
                // rewrites every field.
                dmAlarmAction.setSource(source);
                dmAlarmAction.setLog(log);
                dmAlarmAction.setLevel(level);
            }
            return updated;
        }
    }

    /**
     * Edits the command line of the RunProgram action in one text field.
     */
    private static class RunProgramEditor extends HyperRuleEditor {
        private static int POS = 0;

        public RunProgramEditor() {
            super("Run program %E[200]%", false);
        }

        @Override
        public void loadProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            setMaximumSize( new Dimension(Integer.MAX_VALUE,20));
            boolean enable = dmAlarmAction.isRunProgram();
            super.setVisible(enable);
            super.setEnabled(enable);
            // Cleared before loading so a null or empty stored command shows blank instead of the
            // previous object's text.
            getHyperRule().setValue(POS, "");
            if (enable) {
                String commandText = dmAlarmAction.getCommandLineText();
                if (!Strings.isNullOrEmpty(commandText)) {
                    getHyperRule().setValue(POS, commandText);
                }
            } else {
                setMaximumSize( new Dimension(0,0));
            }
        }

        @Override
        public boolean saveProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            // Read back as a string; loadProperty clears the slot on every call, so after a load
            // it is never null.
            String commandLine  = (String) getHyperRule().getValue(POS);
            // Compared ignoring case, so an edit that only changes letter case reports no update
            // and is not written.
            boolean updated = (dmAlarmAction.isRunProgram() != super.isVisible()) || !commandLine.equalsIgnoreCase(dmAlarmAction.getCommandLineText());
            // A null stored command loads as "", and "".equalsIgnoreCase(null) is false, so the
            // first save of such an object reports an update and writes "" as the command text.
            if (updated) {
                dmAlarmAction.setRunProgram(super.isVisible());
                dmAlarmAction.setCommandLineText(commandLine);
            }
            return updated;
        }
    }

    /**
     * Edits the PowerShell script of the RunPowershell action. It loads and saves like
     * RunProgramEditor but uses the script accessors.
     */
    private static class RunPowershellEditor extends HyperRuleEditor {
        private static int POS = 0;

        public RunPowershellEditor() {
            super("Run Powershell %E[200]%", false);
        }

        @Override
        public void loadProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            setMaximumSize( new Dimension(Integer.MAX_VALUE,20));
            boolean enable = dmAlarmAction.isRunPowershell();
            super.setVisible(enable);
            super.setEnabled(enable);
            // Cleared before loading so a null or empty stored script shows blank instead of the
            // previous object's text.
            getHyperRule().setValue(POS, "");
            if (enable) {
                String commandText = dmAlarmAction.getPowerShellScript();
                if (!Strings.isNullOrEmpty(commandText)) {
                    getHyperRule().setValue(POS, commandText);
                }
            } else {
                // With RunPowershell off, the slot was cleared above, so a later save replaces any
                // stored script such as "Get-Date" with "" and reports an update.
                setMaximumSize( new Dimension(0,0));
            }
        }

        @Override
        public boolean saveProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            String script  = (String) getHyperRule().getValue(POS);
            // Compared ignoring case, so a case-only edit to the script reports no update and is
            // not written.
            boolean updated = (dmAlarmAction.isRunPowershell() != super.isVisible()) || !script.equalsIgnoreCase(dmAlarmAction.getPowerShellScript());
            if (updated) {
                dmAlarmAction.setRunPowershell(super.isVisible());
                dmAlarmAction.setPowerShellScript(script);
            }
            return updated;
        }
    }

    /**
     * Edits the delay before actions run again; the template field is in seconds while the model
     * stores milliseconds.
     */
    private static class RunActionsAgainEditor extends HyperRuleEditor {
        private static int POS = 0;
        /**
         * Last delay loaded or saved, in milliseconds. saveProperty compares against this cache
         * rather than the model, and a disabled load leaves it unchanged.
         */
        private long time;
        public RunActionsAgainEditor() {
            super("Execute actions again after %I[0-99999]% seconds", false);
        }

        @Override
        public void loadProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            setMaximumSize( new Dimension(Integer.MAX_VALUE,20));
            boolean enable = dmAlarmAction.isRunActionsAgain();
            super.setVisible(enable);
            super.setEnabled(enable);
            if (enable) {
                // The stored milliseconds are cached for saveProperty's comparison before being
                // shown in seconds.
                time = dmAlarmAction.getTimeUntilExecuteAgain();
                // Milliseconds are shown as whole seconds: 90000 shows as 90, and 1500 truncates
                // to 1, which a later save writes back as 1000.
                getHyperRule().setValue(POS, new Integer((int) (time / 1000)));
            } else {
                setMaximumSize( new Dimension(0,0));
                // A hidden row shows 0 seconds, so the next save writes a delay of 0 whatever was
                // stored.
                getHyperRule().setValue(POS, new Integer(0));
            }
        }

        @Override
        public boolean saveProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            // Seconds back to milliseconds, e.g. a slot of 90 gives 90000. The cast needs an
            // Integer in the slot, which both load branches supply.
            long updatedTime = ((Integer) getHyperRule().getValue(POS)).longValue() * 1000;
            // The delay is written on every save, changed or not; this editor never writes the
            // RunActionsAgain flag itself.
            dmAlarmAction.setTimeUntilExecuteAgain(updatedTime);
            // Compared with the cached time, not the model: after a hidden load that follows an
            // object with 60000 ms, the save writes 0 and reports an update even if this object
            // already stored 0.
            boolean updated = time != updatedTime;
            time = updatedTime;
            return updated;
        }
    }

    /**
     * Edits the target severity for the DecreaseSeverity action, chosen from one fixed list.
     */
    private static class DecreaseSeverityEditor extends HyperRuleEditor {
        private static int POS = 0;

        public DecreaseSeverityEditor() {
            // Targets run from DISABLED to HIGH; the chosen name is kept as the operation severity
            // string.
            super("Decrease the severity to %L[" +
                    Severity.DISABLED + "," +
                    Severity.NORMAL + "," +
                    Severity.INFORMATION+ "," +
                    Severity.LOW + "," +
                    Severity.MEDIUM + "," +
                    Severity.HIGH +
                    "]%", false);
        }

        @Override
        public void loadProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            setMaximumSize( new Dimension(Integer.MAX_VALUE,20));
            boolean enable = dmAlarmAction.isDecreaseSeverity();
            super.setVisible(enable);
            super.setEnabled(enable);
            if (enable) {
                String severity = dmAlarmAction.getOperationSeverity();
                // The stored operation severity goes into the slot as is; saveProperty calls
                // equalsIgnoreCase on the slot's text, so a save needs a value there.
                getHyperRule().setValue(POS, severity);
            } else {
                setMaximumSize( new Dimension(0,0));
                // A disabled editor defaults to NORMAL.
                getHyperRule().setValue(POS, Severity.NORMAL);
            }
        }

        @Override
        public boolean saveProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            String severity  = (String) getHyperRule().getValue(POS);
            // Compared ignoring case, so a case-only difference in the stored severity is not
            // rewritten.
            boolean updated = (dmAlarmAction.isDecreaseSeverity() != super.isVisible()) || !severity.equalsIgnoreCase(dmAlarmAction.getOperationSeverity());
            // Flag and target severity are written together, and only when either differs.
            if (updated) {
                dmAlarmAction.setDecreaseSeverity(super.isVisible());
                dmAlarmAction.setOperationSeverity(severity);
            }
            return updated;
        }
    }

    /**
     * Edits recipient, subject and message text for the SendEmail action.
     */
    private static class EmailActionEditor extends HyperRuleEditor {
        private static int RECIPIENT_POS = 0;
        private static int SUBJECT_POS = 1;
        private static int MESSAGE_POS = 2;

        public EmailActionEditor() {
            // Slots: 0 recipient, 1 subject, 2 message text.
            super("Send an email to: Recipient: %Er[50]% , Subject: %S[200]% , Message text:%E[2000]% ", false);
        }

        @Override
        public void loadProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            setMaximumSize( new Dimension(Integer.MAX_VALUE,20));
            boolean enable = dmAlarmAction.isSendEmail();
            super.setVisible(enable);
            super.setEnabled(enable);
            if (enable && dmAlarmAction.isSendEmail()) {
                String recipient = dmAlarmAction.getRecipient();
                // A null or empty stored recipient loads as blank.
                getHyperRule().setValue(RECIPIENT_POS, Strings.isNullOrEmpty(recipient) ? "" : recipient);
                String subject = dmAlarmAction.getSubject();
                // Null subject and message load as "" so the slots never hold null.
                if (dmAlarmAction.getSubject() == null) {
                    subject = "";
                }
                getHyperRule().setValue(SUBJECT_POS, subject);
                String message = dmAlarmAction.getMessage();
                if (dmAlarmAction.getMessage() == null) {
                    message = "";
                }

                getHyperRule().setValue(MESSAGE_POS, message);
            } else {
                setMaximumSize( new Dimension(0,0));
                getHyperRule().setValue(RECIPIENT_POS, "");
                getHyperRule().setValue(SUBJECT_POS, "");
                getHyperRule().setValue(MESSAGE_POS, "");
            }
        }

        @Override
        public boolean saveProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            String recipient  = (String) getHyperRule().getValue(RECIPIENT_POS);
            String subject  = (String) getHyperRule().getValue(SUBJECT_POS);
            String message  = (String) getHyperRule().getValue(MESSAGE_POS);
            // All three texts are compared ignoring case, so case-only edits report no update and
            // are not written.
            boolean updated = (dmAlarmAction.isSendEmail() != super.isVisible() ||
                    !recipient.equalsIgnoreCase(dmAlarmAction.getRecipient()) ||
                    !subject.equalsIgnoreCase(dmAlarmAction.getSubject()) ||
                    !message.equalsIgnoreCase(dmAlarmAction.getMessage()));
            // A stored null subject loads as "", and "".equalsIgnoreCase(null) is false, so the
            // first save of such an object reports an update and stores "" as the subject.
            if (updated) {
                dmAlarmAction.setSendEmail(super.isVisible());
                dmAlarmAction.setRecipient(recipient);
                dmAlarmAction.setSubject(subject);
                dmAlarmAction.setMessage(message);
            }
            return updated;
        }
    }

    /**
     * Edits host and port for the SendTrap action; the port is an int in the model but text in the
     * template.
     */
    private static class SnmpActionEditor extends HyperRuleEditor {
        private static int HOST_POS = 0;
        private static int PORT_POS = 1;

        public SnmpActionEditor() {
            // Slot 0 is the host and slot 1 the port, both held as text.
            super("Send snmp trap to host: %S[100]% , port: %Si+[5]% ", false);
        }

        @Override
        public void loadProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            setMaximumSize( new Dimension(Integer.MAX_VALUE,20));
            boolean enable = dmAlarmAction.isSendTrap();
            super.setVisible(enable);
            super.setEnabled(enable);
            if (enable && dmAlarmAction.isSendTrap()) {
                String host = dmAlarmAction.getHost();
                getHyperRule().setValue(HOST_POS, Strings.isNullOrEmpty(host) ? "" : host);
                // Port 0 means no port; the slot is then blank rather than showing "0".
                int port = dmAlarmAction.getPort();
                // 0 loads as "" and "" saves back as 0, so an unset port round-trips without
                // reporting a change, while 162 loads as "162".
                getHyperRule().setValue(PORT_POS, port != 0 ? String.valueOf(port) : "");
            } else {
                setMaximumSize( new Dimension(0,0));
                getHyperRule().setValue(HOST_POS, "");
                getHyperRule().setValue(PORT_POS, "");
            }
        }

        @Override
        public boolean saveProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            String host  = (String) getHyperRule().getValue(HOST_POS);
            String temp  = (String) getHyperRule().getValue(PORT_POS);
            // Blank port text saves as 0, e.g. "" gives 0 and "162" gives 162; the port field
            // takes only digits, at most five, after an optional leading +.
            int port = 0;
            if (!Strings.isNullOrEmpty(temp)) {
                // Integer.parseInt accepts an optional leading plus sign, so "+162" also saves as
                // 162.
                port = Integer.parseInt(temp);
            }
            // The host is compared ignoring case, so a case-only edit reports no update and is not
            // written.
            boolean updated = (dmAlarmAction.isSendTrap() != super.isVisible() || !host.equalsIgnoreCase(dmAlarmAction.getHost()) || port != dmAlarmAction.getPort());
            if (updated) {
                // Host and port are written together with the flag when any of the three differs.
                dmAlarmAction.setSendTrap(super.isVisible());
                dmAlarmAction.setHost(host);
                dmAlarmAction.setPort(port);
            }
            return updated;
        }
    }

    /**
     * Criterion row for alarms active longer than the given number of minutes.
     */
    private static class AlarmActiveEditor extends HyperRuleEditor {
        private static int MINUTES_POS = 0;

        public AlarmActiveEditor() {
            super("Where the alarm has been active for more than %I[0-99999]% minutes", false);
        }

        @Override
        public void loadProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction)object;
            setMaximumSize( new Dimension(Integer.MAX_VALUE,20));
            boolean enable = dmAlarmAction.isAlarmActiveCriterionEnable();
            // Shown only when the criterion flag is set and actionsSelected() holds, while enabled
            // follows the flag alone, so a flagged row on an object with no action selected is
            // enabled but hidden.
            super.setVisible(enable && dmAlarmAction.actionsSelected());
            super.setEnabled(enable);

            if (enable && dmAlarmAction.actionsSelected()){
                // The stored minutes go straight into the integer slot.
                getHyperRule().setValue(MINUTES_POS, dmAlarmAction.getTimeActive());
            }else{
                setMaximumSize( new Dimension(0,0));
                // Hidden rows show 0, so a hidden save writes 0 minutes: a stored 30 becomes 0 and
                // the save reports an update.
                getHyperRule().setValue(MINUTES_POS, 0);
            }
        }

        @Override
        public boolean saveProperty(DMObject object){
            DMAlarmAction dmAlarmAction = (DMAlarmAction)object;
            // getIntValue reads the slot as an int, so no cast is needed here, unlike the text
            // editors.
            int criterion = getHyperRule().getIntValue(MINUTES_POS);
            // The row's visibility doubles as the saved enable flag. loadProperty set it from the
            // flag and actionsSelected(), so saving an object with no action selected writes this
            // criterion as disabled.
            boolean updated = dmAlarmAction.isAlarmActiveCriterionEnable() != super.isVisible() || dmAlarmAction.getTimeActive() != criterion;
            // Both values are written on every save; updated only reports whether either one
            // differed.
            dmAlarmAction.setAlarmActiveCriterionEnable(super.isVisible());
            dmAlarmAction.setTimeActive(criterion);
            return updated;
        }
    }

    /**
     * Criterion row for alarms left unacknowledged longer than the given number of minutes. It
     * loads and saves the same way as AlarmActiveEditor.
     */
    private static class UnacknowledgedAlarmEditor extends HyperRuleEditor {
        private static int MINUTES_POS = 0;

        public UnacknowledgedAlarmEditor() {
            super("Where the alarm hasn't been acknowledged for more than %I[0-99999]% minutes", false);
        }

        @Override
        public void loadProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            boolean enable = dmAlarmAction.isUnacknowledgedAlarmCriterionEnable();
            setMaximumSize( new Dimension(Integer.MAX_VALUE,20));
            super.setVisible(enable && dmAlarmAction.actionsSelected());
            super.setEnabled(enable);
            // The same two conditions as the visibility line decide which branch runs, so the
            // filled slot and the row's visibility always agree.
            if (enable && dmAlarmAction.actionsSelected()) {
                getHyperRule().setValue(MINUTES_POS, dmAlarmAction.getTimeUnacknowledged());
            } else {
                setMaximumSize( new Dimension(0,0));
                // 0 minutes while hidden; the save then stores 0 and a false flag, since both
                // setters run on every save.
                getHyperRule().setValue(MINUTES_POS, 0);
            }
        }

        @Override
        public boolean saveProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            int timeUnacknowledged = getHyperRule().getIntValue(MINUTES_POS);
            boolean updated = (dmAlarmAction.isUnacknowledgedAlarmCriterionEnable() != super.isVisible()) || (dmAlarmAction.getTimeUnacknowledged() != timeUnacknowledged);
            dmAlarmAction.setUnacknowledgedAlarmCriterionEnable(super.isVisible());
            dmAlarmAction.setTimeUnacknowledged(timeUnacknowledged);
            return updated;
        }
    }

    /**
     * Criterion row matching alarms whose name is, or is not, among the chosen rule long names.
     */
    private static class AlarmNameEditor extends HyperRuleEditor {
        private static int SET_POS = 0;
        private static int NAMES_POS = 1;

        public AlarmNameEditor(String names) {
            // names is the comma-joined list from createAlarmNameList, fixed when the editor is
            // built.
            super("Where the alarm name is %L[" + SetComparison.IN +"," + SetComparison.NOT_IN + "]% the list %M1[" + names + "]%", false);
        }

        @Override
        public void loadProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            boolean enable = dmAlarmAction.isAlarmNameCriterionEnable();
            setMaximumSize( new Dimension(Integer.MAX_VALUE,20));
            super.setVisible(enable && dmAlarmAction.actionsSelected());
            super.setEnabled(enable);
            if (enable && dmAlarmAction.actionsSelected()) {
                // The comparison goes into slot 0 and the selected names into slot 1, both
                // straight from the model.
                getHyperRule().setValue(SET_POS, dmAlarmAction.getAlarmNameComparison());
                getHyperRule().setValue(NAMES_POS, dmAlarmAction.getAlarmNames());
            } else {
                setMaximumSize( new Dimension(0,0));
                getHyperRule().setValue(SET_POS, "");
                getHyperRule().setValue(NAMES_POS, "");
            }
        }

        @Override
        public boolean saveProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            // Read as an array of chosen names; Arrays.equals below counts a null array equal only
            // to another null.
            String[] names = (String[]) getHyperRule().getValue(NAMES_POS);
            Object value = getHyperRule().getValue(SET_POS);
            // With nothing chosen the comparison saves as IN.
            String comparison = SetComparison.IN.toString();
            if (value != null) {
                comparison = value.toString();
            }
            // Arrays.equals is order-sensitive, so the same names picked in another order count as
            // a change; the comparison text is checked through Strings.isSame.
            boolean updated = (dmAlarmAction.isAlarmNameCriterionEnable() != super.isVisible()) ||
                                !Arrays.equals(names, dmAlarmAction.getAlarmNames()) ||
                                !Strings.isSame(comparison, dmAlarmAction.getAlarmNameComparison());
            if(updated) {
                // Flag, names and comparison are written together, and only when one of them
                // differs.
                dmAlarmAction.setAlarmNameCriterionEnable(super.isVisible());
                dmAlarmAction.setAlarmNames(names);
                dmAlarmAction.setAlarmNameComparison(comparison);
            }
            return updated;
        }
    }

    /**
     * Criterion row matching alarms from the connections chosen in its one multi-select field.
     */
    private static class MonitoredEntityEditor extends HyperRuleEditor {
        private static int ARRAY_POS = 0;

        public MonitoredEntityEditor(String mes) {
            super("Where the connection is %M1[" + mes + "]%", false);
        }

        @Override
        public void loadProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            boolean enable = dmAlarmAction.isMonitoredEntityCriterionEnable();
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
            super.setVisible(enable && dmAlarmAction.actionsSelected());
            super.setEnabled(enable);
            if (enable && dmAlarmAction.actionsSelected()) {
                // The stored name array is handed to the slot directly; no copy is made here.
                getHyperRule().setValue(ARRAY_POS, dmAlarmAction.getMonitoredEntities());
            } else {
                setMaximumSize(new Dimension(0, 0));
                // A hidden row selects nothing, so a hidden save stores that empty selection and a
                // false flag.
                getHyperRule().setValue(ARRAY_POS, PSAlarmAction.EMPTY_STRING_ARRAY);
            }
        }

        @Override
        public boolean saveProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            String[] mes = (String[]) getHyperRule().getValue(ARRAY_POS);
            // Arrays.equals compares element by element in order, so the same connections selected
            // in a different order count as a change.
            boolean updated = (dmAlarmAction.isMonitoredEntityCriterionEnable() != super.isVisible()) || !Arrays.equals(mes, dmAlarmAction.getMonitoredEntities());
            // Flag and list are written on every save; the return value only reports a difference.
            dmAlarmAction.setMonitoredEntityCriterionEnable(super.isVisible());
            dmAlarmAction.setMonitoredEntities(mes);
            return updated;
        }
    }

    /**
     * Criterion row whose choices are the de-duplicated tags built by createTags.
     */
    private static class MonitoredEntityTagsEditor extends HyperRuleEditor {
        private static int ARRAY_POS = 0;

        public MonitoredEntityTagsEditor(String meTags) {
            super("Where the connection has a tag of %M1[" + meTags + "]%", false);
        }

        @Override
        public void loadProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            boolean enable = dmAlarmAction.isConnectionTagCriterionEnable();
            setMaximumSize( new Dimension(Integer.MAX_VALUE,20));
            super.setVisible(enable && dmAlarmAction.actionsSelected());
            super.setEnabled(enable);
            if (enable && dmAlarmAction.actionsSelected()) {
                getHyperRule().setValue(ARRAY_POS, dmAlarmAction.getConnectionTags());
            } else {
                setMaximumSize( new Dimension(0,0));
                getHyperRule().setValue(ARRAY_POS, PSAlarmAction.EMPTY_STRING_ARRAY);
            }
        }

        @Override
        public boolean saveProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            String[] meTags = (String[]) getHyperRule().getValue(ARRAY_POS);
            // Order matters: stored {"prod","db"} against a selection of {"db","prod"} reports an
            // update.
            boolean updated = (dmAlarmAction.isConnectionTagCriterionEnable() != super.isVisible()) || !Arrays.equals(meTags, dmAlarmAction.getConnectionTags());
            // Flag and list are written on every save; the return value only reports a difference.
            dmAlarmAction.setConnectionTagCriterionEnable(super.isVisible());
            dmAlarmAction.setConnectionTags(meTags);
            return updated;
        }
    }

    /**
     * Criterion row with an IN/NOT_IN choice over connection types, whose options are the package
     * names from createTypes.
     */
    private static class MonitoredEntityTypesEditor extends HyperRuleEditor {
        private static int COMPARISON_POS = 0;
        private static int TYPES_POS = 1;

        public MonitoredEntityTypesEditor(String meTypes) {
            super("Where the connection is %L[" + SetComparison.IN + "," + SetComparison.NOT_IN + "]% the types %M1[" + meTypes + "]%", false);
        }

        @Override
        public void loadProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            boolean enable = dmAlarmAction.isConnectionTypeCriterionEnable();
            setMaximumSize( new Dimension(Integer.MAX_VALUE,20));
            super.setVisible(enable && dmAlarmAction.actionsSelected());
            super.setEnabled(enable);
            if (enable && dmAlarmAction.actionsSelected()) {
                // Slot 0 gets the stored comparison text and slot 1 the stored type array.
                getHyperRule().setValue(COMPARISON_POS, dmAlarmAction.getTypeComparison());
                getHyperRule().setValue(TYPES_POS, dmAlarmAction.getConnectionTypes());
            } else {
                setMaximumSize( new Dimension(0,0));
                getHyperRule().setValue(COMPARISON_POS, "");
                getHyperRule().setValue(TYPES_POS, "");
            }
        }

        @Override
        public boolean saveProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            // The comparison slot is read as a String and dereferenced, so it must hold a value
            // when saved.
            String comparison = (String) getHyperRule().getValue(COMPARISON_POS);
            String[] meTypes = (String[]) getHyperRule().getValue(TYPES_POS);
            // The comparison is matched ignoring letter case, while the types are matched element
            // by element in order.
            boolean updated = (dmAlarmAction.isConnectionTypeCriterionEnable() != super.isVisible()) || !Arrays.equals(meTypes, dmAlarmAction.getConnectionTypes()) || !comparison.equalsIgnoreCase(dmAlarmAction.getTypeComparison());
            // Flag, types and comparison are written on every save; the return value only reports
            // a difference.
            dmAlarmAction.setConnectionTypeCriterionEnable(super.isVisible());
            dmAlarmAction.setConnectionTypes(meTypes);
            dmAlarmAction.setTypeComparison(comparison);
            return updated;
        }
    }

    /**
     * Criterion row matching alarms raised on the chosen weekdays.
     */
    private static class DayOfWeekEditor extends HyperRuleEditor {
        private static int ARRAY_POS = 0;

        public DayOfWeekEditor() {
            // Options are the short day names, Monday first.
            super("Where the day of week when the alarm was raised is %M1[" +
                    DaysOfWeek.MON.getShortName() + "," +
                    DaysOfWeek.TUES.getShortName() + "," +
                    DaysOfWeek.WED.getShortName() + "," +
                    DaysOfWeek.THUR.getShortName() + "," +
                    DaysOfWeek.FRI.getShortName() + "," +
                    DaysOfWeek.SAT.getShortName() + "," +
                    DaysOfWeek.SUN.getShortName() +
                    "]%", false);
        }

        @Override
        public void loadProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            boolean enable = dmAlarmAction.isDayOfWeekCriterionEnable();
            setMaximumSize( new Dimension(Integer.MAX_VALUE,20));
            super.setVisible(enable && dmAlarmAction.actionsSelected());
            super.setEnabled(enable);
            if (enable && dmAlarmAction.actionsSelected()) {
                // The stored day array goes into the slot directly; a hidden row uses the shared
                // empty array instead.
                getHyperRule().setValue(ARRAY_POS, dmAlarmAction.getDayOfWeek());
            } else {
                setMaximumSize( new Dimension(0,0));
                getHyperRule().setValue(ARRAY_POS, PSAlarmAction.EMPTY_STRING_ARRAY);
            }
        }

        @Override
        public boolean saveProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            String[] dayOfWeeks = (String[]) getHyperRule().getValue(ARRAY_POS);
            // Unlike the connection editors, this one writes the flag and days only when something
            // differs.
            boolean updated = (dmAlarmAction.isDayOfWeekCriterionEnable() != super.isVisible()) || !Arrays.equals(dayOfWeeks, dmAlarmAction.getDayOfWeek());
            if (updated) {
                dmAlarmAction.setDayOfWeekCriterionEnable(super.isVisible());
                dmAlarmAction.setDayOfWeek(dayOfWeeks);
            }
            return updated;
        }
    }

    /**
     * Criterion row with an IN/NOT_IN choice and up to three dates, which the model stores as
     * epoch milliseconds.
     */
    private static class DateEditor extends HyperRuleEditor {
        private static int COMPARISON_POS = 0;
        private static int DATE_POS = 1;

        public DateEditor() {
            // Slot 0 is the comparison and slots 1 to 3 are the three date fields, hence DATE_POS
            // + 1 and DATE_POS + 2 below.
            super("Where the date when the alarm was raised is %L[" + SetComparison.IN + "," + SetComparison.NOT_IN + "]% %D% or %D% or %D%", false);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void loadProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            boolean enable = dmAlarmAction.isDateCriterionEnable();
            setMaximumSize( new Dimension(Integer.MAX_VALUE,20));
            super.setVisible(enable && dmAlarmAction.actionsSelected());
            super.setEnabled(enable);
            // Three fixed slots, with the epoch, Date(0), marking an empty one. Stored dates
            // beyond the third are not shown, so a save then finds the lists unequal and writes
            // only the three.
            Date[] dates = {new Date(0), new Date(0), new Date(0)};
            // The dates array is built even for a hidden row, but only the enabled branch uses it.
            if (dmAlarmAction.getDates() != null) {
                int di = 0;
                // Stops after three entries so a longer stored list cannot run past the array.
                for(Long dateAsLong : dmAlarmAction.getDates()) {
                    // Each stored Long becomes a Date; two stored values fill slots 1 and 2 and
                    // leave slot 3 at the epoch.
                    dates[di++] = new Date(dateAsLong);
                    if (di == dates.length) {
                        break;
                    }
                }

            }
            if (enable && dmAlarmAction.actionsSelected()) {
                getHyperRule().setValue(COMPARISON_POS, dmAlarmAction.getDateComparison());
                getHyperRule().setValue(DATE_POS, dates[0]);
                getHyperRule().setValue(DATE_POS + 1, dates[1]);
                getHyperRule().setValue(DATE_POS + 2, dates[2]);
            } else {
                setMaximumSize( new Dimension(0,0));
                // A disabled editor resets to IN and three empty dates so nothing from the
                // previous object remains.
                getHyperRule().setValue(COMPARISON_POS, SetComparison.IN.toString());
                getHyperRule().setValue(DATE_POS, new Date(0));
                getHyperRule().setValue(DATE_POS + 1, new Date(0));
                getHyperRule().setValue(DATE_POS + 2, new Date(0));
            }
        }

        @Override
        public boolean saveProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            // Each date slot must hold a Date, since getTime() is called on it directly.
            Date date = (Date) getHyperRule().getValue(DATE_POS);
            List<Long> dates = new ArrayList<Long>();
            // Only times after the epoch are kept, so empty slots drop out and the list closes up:
            // slots empty, 5000, 7000 save as [5000, 7000], which reload into the first two slots.
            if (date.getTime() > 0) {
                dates.add(new Long(date.getTime()));
            }
            date = (Date) getHyperRule().getValue(DATE_POS + 1);
            if (date.getTime() > 0) {
                dates.add(new Long(date.getTime()));
            }
            date = (Date) getHyperRule().getValue(DATE_POS + 2);
            if (date.getTime() > 0) {
                dates.add(new Long(date.getTime()));
            }
            // Read as a String and compared with equals, so unlike the type editor letter case
            // counts here.
            String comparison = (String) getHyperRule().getValue(COMPARISON_POS);
            // List equality is order-sensitive, so the same dates in different slots count as a
            // change.
            boolean updated = (dmAlarmAction.isDateCriterionEnable() != super.isVisible()) || !dates.equals(dmAlarmAction.getDates()) || !comparison.equals(dmAlarmAction.getDateComparison());
            // A hidden row saves an empty list and IN, so stored dates or a NOT_IN comparison are
            // replaced; a stored null list also differs from the empty list and is replaced.
            if (updated) {
                dmAlarmAction.setDateCriterionEnable(super.isVisible());
                dmAlarmAction.setDates(dates);
                dmAlarmAction.setDateComparison(comparison);
            }
            return updated;
        }
    }

    /**
     * Criterion row matching alarm messages against up to three words under ALL, ANY or NONE.
     */
    private static class MessageEditor extends HyperRuleEditor {
        private static int COMPARISON_POS = 0;
        private static int WORD_POS = 1;

        public MessageEditor() {
            // Slot 0 is the ALL/ANY/NONE choice and slots 1 to 3 hold the words.
            super("Where the message contains %L[" + MessageComparison.ALL + "," + MessageComparison.ANY + "," + MessageComparison.NONE + "]%" +
                    " of the words %S%, %S%, %S%", false);
        }

        @Override
        public void loadProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            boolean enable = dmAlarmAction.isMessageCriterionEnable();
            setMaximumSize( new Dimension(Integer.MAX_VALUE,20));
            super.setVisible(enable && dmAlarmAction.actionsSelected());
            super.setEnabled(enable);
            // Three word slots prefilled with "" so missing phrases show blank rather than null.
            String[] words = new String[3];
            Arrays.fill(words, "");
            // Phrases are copied whether or not the row is shown; only the enabled branch uses
            // them.
            if (dmAlarmAction.getPhrases() != null) {
                int di = 0;
                // Copies at most three stored phrases; any beyond the third are not shown, and a
                // save then finds the lists unequal and writes only the three.
                for(String phrase : dmAlarmAction.getPhrases()) {
                    // Two stored phrases fill words[0] and words[1] and leave words[2] as "".
                    words[di++] = phrase;
                    if (di == words.length) {
                        break;
                    }
                }

            }
            if (enable && dmAlarmAction.actionsSelected()) {
                // getMessageComparison() is dereferenced here, so an enabled criterion needs a
                // non-null comparison.
                getHyperRule().setValue(COMPARISON_POS, dmAlarmAction.getMessageComparison().toString());
                getHyperRule().setValue(WORD_POS, words[0]);
                getHyperRule().setValue(WORD_POS + 1, words[1]);
                getHyperRule().setValue(WORD_POS + 2, words[2]);
            } else {
                setMaximumSize( new Dimension(0,0));
                // A disabled editor defaults to ANY with three empty words.
                getHyperRule().setValue(COMPARISON_POS, MessageComparison.ANY.toString());
                getHyperRule().setValue(WORD_POS, "");
                getHyperRule().setValue(WORD_POS + 1, "");
                getHyperRule().setValue(WORD_POS + 2, "");
            }
        }

        @Override
        public boolean saveProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            // Empty or null slots are skipped, so words keep their slot order but gaps close up:
            // "", "disk", "full" saves as [disk, full].
            List<String> words = new ArrayList<String>();
            // Slot order decides list order: words in slots 1, 2 and 3 become list items in that
            // order.
            String word = (String) getHyperRule().getValue(WORD_POS);
            if (!Strings.isNullOrEmpty(word)) {
                words.add(word);
            }
            word = (String) getHyperRule().getValue(WORD_POS + 1);
            if (!Strings.isNullOrEmpty(word)) {
                words.add(word);
            }
            word = (String) getHyperRule().getValue(WORD_POS + 2);
            if (!Strings.isNullOrEmpty(word)) {
                words.add(word);
            }
            // The comparison is dereferenced in the check below, so the slot needs a value; both
            // load branches set one.
            String comparison = (String) getHyperRule().getValue(COMPARISON_POS);
            // The stored comparison is compared as text through String.valueOf, so a null stored
            // comparison reads as "null" and counts as a change.
            boolean updated = (dmAlarmAction.isMessageCriterionEnable() != super.isVisible()) || !words.equals(dmAlarmAction.getPhrases()) || !comparison.equals(String.valueOf(dmAlarmAction.getMessageComparison()));
            if (updated) {
                dmAlarmAction.setMessageCriterionEnable(super.isVisible());
                dmAlarmAction.setPhrases(words);
                // The chosen text is mapped back to its MessageComparison constant.
                dmAlarmAction.setMessageComparison(CollectionUtils.findEnum(MessageComparison.class, comparison));
            }
            return updated;
        }
    }

    /**
     * Criterion row matching alarms whose severity is among those chosen.
     */
    private static class SeverityEditor extends HyperRuleEditor {
        private static int SEVERITY_POS = 0;

        public SeverityEditor() {
            // Criterion choices run from INFORMATION to HIGH; DISABLED and NORMAL, offered by the
            // decrease editor, cannot be chosen here.
            super("Where the alarm severity is %M1[" +
                    Severity.INFORMATION + "," +
                    Severity.LOW + "," +
                    Severity.MEDIUM + "," +
                    Severity.HIGH +
                    "]%", false);
        }

        @Override
        public void loadProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            boolean enable = dmAlarmAction.isSeverityCriterionEnable();
            setMaximumSize( new Dimension(Integer.MAX_VALUE,20));
            super.setVisible(enable && dmAlarmAction.actionsSelected());
            super.setEnabled(enable);
            if (enable && dmAlarmAction.actionsSelected()) {
                // The stored severity array goes in directly; a hidden row uses the shared empty
                // array instead.
                getHyperRule().setValue(SEVERITY_POS, dmAlarmAction.getSeverities());
            } else {
                setMaximumSize( new Dimension(0,0));
                getHyperRule().setValue(SEVERITY_POS, PSAlarmAction.EMPTY_STRING_ARRAY);
            }
        }

        @Override
        public boolean saveProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            String[] severities = (String[]) getHyperRule().getValue(SEVERITY_POS);
            // Order-sensitive like the other multi-select editors, but flag and list are written
            // only when something differs.
            boolean updated = (dmAlarmAction.isSeverityCriterionEnable() != super.isVisible()) || !Arrays.equals(severities, dmAlarmAction.getSeverities());
            if (updated) {
                dmAlarmAction.setSeverityCriterionEnable(super.isVisible());
                dmAlarmAction.setSeverities(severities);
            }
            return updated;
        }
    }

    /**
     * Criterion row matching alarms raised within an hh:mm range.
     */
    private static class TimeEditor extends HyperRuleEditor {
        private static int START_HOUR_POS = 0;
        private static int START_MINU_POS = 1;
        private static int END_HOUR_POS = 2;
        private static int END_MINU_POS = 3;

        public TimeEditor() {
            // Slots: 0 start hour, 1 start minute, 2 end hour, 3 end minute.
            super("Where the time when the alarm was raised is in the range %I[0-23]{0 : }% %I[0-59]% " +
                    " to  %I[0-23]{0 : }% %I[0-59]%  (hh:mm)", false);
        }

        @Override
        public void loadProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            boolean enable = dmAlarmAction.isTimeCriterionEnable();
            setMaximumSize( new Dimension(Integer.MAX_VALUE,20));
            super.setVisible(enable && dmAlarmAction.actionsSelected());
            super.setEnabled(enable);
            if (enable && dmAlarmAction.actionsSelected()) {
                // Each model part goes to its own slot, because the model also keeps hours and
                // minutes apart.
                getHyperRule().setValue(START_HOUR_POS, dmAlarmAction.getStartHour());
                getHyperRule().setValue(START_MINU_POS, dmAlarmAction.getStartMinute());
                getHyperRule().setValue(END_HOUR_POS, dmAlarmAction.getEndHour());
                getHyperRule().setValue(END_MINU_POS, dmAlarmAction.getEndMinute());
            } else {
                setMaximumSize( new Dimension(0,0));
                // A disabled editor resets the range to 00:00 to 00:00.
                getHyperRule().setValue(START_HOUR_POS, 0);
                getHyperRule().setValue(START_MINU_POS, 0);
                getHyperRule().setValue(END_HOUR_POS, 0);
                getHyperRule().setValue(END_MINU_POS, 0);
            }
        }

        @Override
        public boolean saveProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            // Nothing here requires the start to come before the end, so a range such as 22:00 to
            // 06:00 saves as entered.
            int startHour = getHyperRule().getIntValue(START_HOUR_POS);
            int startMinu = getHyperRule().getIntValue(START_MINU_POS);
            int endHour = getHyperRule().getIntValue(END_HOUR_POS);
            int endMinu = getHyperRule().getIntValue(END_MINU_POS);
            // The flag and all four parts are written together when any one differs.
            boolean updated = (dmAlarmAction.isTimeCriterionEnable() != super.isVisible()) ||
                    startHour != dmAlarmAction.getStartHour() ||
                    startMinu != dmAlarmAction.getStartMinute() ||
                    endHour != dmAlarmAction.getEndHour() ||
                    endMinu != dmAlarmAction.getEndMinute();
            if (updated) {
                // All five values are written at once, so a changed end minute alone still
                // rewrites the start hour, start minute and end hour.
                dmAlarmAction.setTimeCriterionEnable(super.isVisible());
                dmAlarmAction.setStartHour(startHour);
                dmAlarmAction.setStartMinute(startMinu);
                dmAlarmAction.setEndHour(endHour);
                dmAlarmAction.setEndMinute(endMinu);
            }
            return updated;
        }
    }

    private static class AlarmKeyEditor extends HyperRuleEditor {
        private static int ARRAY_POS = 0;

        public AlarmKeyEditor() {
            super("Where the alarm key is %M1[key1,key2]%", false);
        }

        @Override
        public void loadProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            boolean enable = dmAlarmAction.isAlarmKeyCriterionEnable();
            setMaximumSize( new Dimension(Integer.MAX_VALUE,20));
            super.setVisible(enable && dmAlarmAction.actionsSelected());
            super.setEnabled(enable);
            if (enable && dmAlarmAction.actionsSelected()) {
                getHyperRule().setValue(ARRAY_POS, dmAlarmAction.getAlarmKeys());
            } else {
                setMaximumSize( new Dimension(0,0));
                getHyperRule().setValue(ARRAY_POS, PSAlarmAction.EMPTY_STRING_ARRAY);
            }
        }

        @Override
        public boolean saveProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            String[] keys = (String[]) getHyperRule().getValue(ARRAY_POS);
            boolean updated = (dmAlarmAction.isAlarmKeyCriterionEnable() != super.isVisible()) || !Arrays.equals(keys, dmAlarmAction.getAlarmKeys());
            if (updated) {
                dmAlarmAction.setAlarmKeyCriterionEnable(super.isVisible());
                dmAlarmAction.setAlarmKeys(keys);
            }
            return updated;
        }
    }

    /**
     * Label-only editor with no value slots; it only mirrors the SupressAlarm flag.
     */
    private static class SuppressEditor extends JPanel implements PropertyEditor {
        /**
         * Holds the caption passed to the constructor; this class never changes the text
         * afterwards.
         */
        private JLabel textLabel;

        public SuppressEditor(String text) {
            // A horizontal BoxLayout keeps the label on one row, to match the 20-pixel height that
            // loadProperty sets.
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            textLabel = new JLabel(text);
            add(textLabel);
        }

        @Override
        public JComponent getPropertyEditor() {
            // Returns the panel itself, so the component shown for this row is this JPanel with
            // its label.
            return this;
        }

        @Override
        public void loadProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            boolean enable = dmAlarmAction.isSupressAlarm();
            setMaximumSize( new Dimension(Integer.MAX_VALUE,20));
            // Visibility combines the flag with actionsSelected(); saveProperty writes that
            // visibility back as the SupressAlarm flag.
            super.setVisible(enable && dmAlarmAction.actionsSelected());
            super.setEnabled(enable);
            // Collapses the row in exactly the cases that hide it, so a hidden row takes no space.
            if (!enable || !dmAlarmAction.actionsSelected()) {
                setMaximumSize( new Dimension(0,0));
            }
        }

        @Override
        public boolean saveProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            // E.g. SupressAlarm true but no action selected: the load hid the row, so this sees
            // false against true and writes false.
            boolean updated = dmAlarmAction.isSupressAlarm() != super.isVisible();
            if (updated) {
                dmAlarmAction.setSupressAlarm(super.isVisible());
            }
            return updated;
        }

        /**
         * No listener is kept, because the label offers nothing to edit and so no change to
         * report.
         */
        @Override
        public void setChangeListener(PropertyChangeListener listener) {
        }

        /**
         * Nothing to release; the panel owns only its label.
         */
        @Override
        public void close() {

        }
    }

    /**
     * Label-only editor with no value slots; it only mirrors the StopProcessSubsequentActions
     * flag.
     */
    private static class StopProcessingEditor extends JPanel implements PropertyEditor {
        private JLabel textLabel;

        public StopProcessingEditor(String text) {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            textLabel = new JLabel(text);
            add(textLabel);
        }

        @Override
        public JComponent getPropertyEditor() {
            return this;
        }

        @Override
        public void loadProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            boolean enable = dmAlarmAction.isStopProcessSubsequentActions();
            setMaximumSize( new Dimension(Integer.MAX_VALUE,20));
            // Visibility combines the flag with actionsSelected(); saveProperty writes that
            // visibility back as the StopProcessSubsequentActions flag.
            super.setVisible(enable && dmAlarmAction.actionsSelected());
            super.setEnabled(enable);
            // Same rule as SuppressEditor: hidden and collapsed together whenever the flag is off
            // or no action is selected.
            if (!enable || !dmAlarmAction.actionsSelected()) {
                setMaximumSize( new Dimension(0,0));
            }
        }

        @Override
        public boolean saveProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            // A stop flag set on an object with no action selected is saved back as false, because
            // the row was hidden at load.
            boolean updated = dmAlarmAction.isStopProcessSubsequentActions() != super.isVisible();
            if (updated) {
                dmAlarmAction.setStopProcessSubsequentActions(super.isVisible());
            }
            return updated;
        }

        /**
         * No listener is kept; the row has no value the user can change.
         */
        @Override
        public void setChangeListener(PropertyChangeListener listener) {
        }

        @Override
        public void close() {

        }
    }

    /**
     * Label-only editor with no value slots; it only mirrors the AlarmClearedCriterionEnable flag.
     */
    private static class AlarmClearedEditor extends JPanel implements PropertyEditor {
        private JLabel textLabel;

        public AlarmClearedEditor(String text) {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            textLabel = new JLabel(text);
            add(textLabel);
        }

        @Override
        public JComponent getPropertyEditor() {
            return this;
        }

        @Override
        public void loadProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            boolean enable = dmAlarmAction.isAlarmClearedCriterionEnable();
            setMaximumSize( new Dimension(Integer.MAX_VALUE,20));
            // Visibility, and so the saved flag, follows the cleared flag alone, without
            // actionsSelected(); criterionSelected() only decides whether the row is collapsed.
            super.setVisible(enable);
            super.setEnabled(enable);
            // A row can be visible yet collapsed: a cleared flag set with no criterion selected
            // leaves isVisible() true at 0x0, so the save keeps the flag true.
            if (!enable || !dmAlarmAction.criterionSelected()) {
                setMaximumSize( new Dimension(0,0));
            }
        }

        @Override
        public boolean saveProperty(DMObject object) {
            DMAlarmAction dmAlarmAction = (DMAlarmAction) object;
            // Only the flag is compared, since this row has no value slot to read.
            boolean updated = dmAlarmAction.isAlarmClearedCriterionEnable() != super.isVisible();
            if (updated) {
                dmAlarmAction.setAlarmClearedCriterionEnable(super.isVisible());
            }
            return updated;
        }

        @Override
        public void setChangeListener(PropertyChangeListener listener) {
        }

        @Override
        public void close() {

        }
    }
}
