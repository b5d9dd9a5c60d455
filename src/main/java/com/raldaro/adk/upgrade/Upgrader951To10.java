/*
 * Converts the per-rule actions of an older agent configuration into agent-level alarm actions,
 * then numbers and names them so they run in a fixed order, and finally rewrites two service
 * definitions. doUpgradeAfterConfigLoaded drives the whole run, and all steps read and write
 * through the configuration store supplied by the base class. Template rules and monitored-entity
 * rules each become new ACTION definitions with order 0. sortActions then renames older converted
 * actions, sorts every action and hands out order values that skip those already in use. When
 * Launcher reports a bad earlier upgrade, adk.log files are scanned first and a note is added to
 * the agent report.
 */
package com.raldaro.adk.upgrade;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.Launcher;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.alarmaction.AbstractCriterion;
import com.raldaro.adk.configuration.alarmaction.AbstractOperation;
import com.raldaro.adk.configuration.alarmaction.AlarmNameCriterion;
import com.raldaro.adk.configuration.alarmaction.EmailOperation;
import com.raldaro.adk.configuration.alarmaction.MonitoredEntityCriterion;
import com.raldaro.adk.configuration.alarmaction.RunProgramOperation;
import com.raldaro.adk.configuration.alarmaction.SetComparison;
import com.raldaro.adk.configuration.alarmaction.SeverityCriterion;
import com.raldaro.adk.configuration.alarmaction.StopProcessingOperation;
import com.raldaro.adk.configuration.component.ActionComponent;
import com.raldaro.adk.configuration.component.AutoUpdateComponent;
import com.raldaro.adk.configuration.component.CommandLineActionConfiguration;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.EmailActionConfiguration;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.RuleActionConfiguration;
import com.raldaro.adk.configuration.component.RuleActionsComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Holds no state of its own beyond the logger; every step works on the store and report held by
 * the base class.
 */
public class Upgrader951To10 extends Upgrader
{
    private static final Log log = new Log(Upgrader951To10.class);

    /**
     * Both arguments go to the base class, whose getAgentReport and getCfgStore getters are what
     * every method below uses.
     */
    public Upgrader951To10(AgentReport pAgentReport, ConfigurationStore pCfgStore)
    {
        super(pAgentReport, pCfgStore);
    }

    /**
     * Step order matters: the two conversion passes create alarm actions with order 0, and
     * sortActions must come after them to give those actions real order values and stop-processing
     * operations.
     */
    @Override
    protected void doUpgradeAfterConfigLoaded() throws ADKException
    {
        if(log.isDebug()) log.debug(this + ".upgradeRuleActionToAlarmAction()");

        // Checked before any conversion so the log scan sees the configuration as the earlier
        // failed upgrade left it.
        if(Launcher.isBad10VersionDetected())
        {
            // A previous 10.0 upgrade failed to upgrade some actions
            // so go looking for failed configuration in the log files
            reportOnMissingConfig();
        }

        // Template rules are converted first, giving actions named "Alarm <rule>" with no " for "
        // part.
        upgradeTemplate();
        // Monitored-entity rules then give actions named "Alarm <rule> for <entity>", the form
        // sortActions groups on.
        upgradeMonitoredEntity();
        sortActions();
        upgradeService();
    }

    /**
     * Works in three passes over one list of ACTION definitions: rename older converted actions
     * and note the order values of the others, sort the list, then renumber and save every action
     * whose name starts with "Alarm ".
     */
    private void sortActions() throws ADKException
    {
        // Each set bit is an order value held by an action that is not renumbered, so the
        // renumbering loop steps over it.
        BitSet reservedOrder = new BitSet();

        // The same definition objects are renamed in place, sorted and then renumbered, so later
        // passes see names set by the first pass.
        List<PersistentDefinition> actions = getCfgStore().findDefinitionsByType(DefinitionType.ACTION);

        // Rename the converted 9.5 actions whose rules still exist and
        // reserve the order values of all other non-alarm actions
        for(PersistentDefinition persistentDefinition : actions)
        {
            ActionComponent ac  = (ActionComponent)persistentDefinition.getComponent(ComponentType.ACTION);

            // Matches names such as "action 2 from rule CPUHigh for DB1".
            if(ac.getName().startsWith("action ") &&
               (ac.getName().contains(" from rule ") || ac.getName().contains(" for rule ")))
            {
                // This is a converted 9.5 rule action
                String newName = null;

                // 1. rename if necessary to prevent name clash
                int ruleIndex = ac.getName().indexOf(" rule ");
                // For "action 2 from rule CPUHigh for DB1" this is the index of " rule ", and the
                // rule name read below is "CPUHigh".
                if(ruleIndex > 0)
                {
                    // Keeps only the text up to the next space, so a rule name is taken to be a
                    // single word.
                    String ruleName = ac.getName().substring(ruleIndex+" rule ".length());
                    int spaceIndex = ruleName.indexOf(" ");
                    ruleName = ruleName.substring(0, spaceIndex);

                    // find rule and check for match for this action
                    List<PersistentDefinition> packageDefinitions =  getCfgStore().findDefinitionsByType(DefinitionType.PACKAGE);
                    // Each package at the agent is searched for a RULE child with that name; the
                    // first match wins.
                    for(PersistentDefinition packageDef : packageDefinitions)
                    {
                        // The rule path is built under the package's own path, so only rules
                        // directly inside that package are found.
                        DefinitionPath rulePath = new DefinitionPath(packageDef.getDefinitionPath(), DefinitionType.RULE, ruleName);
                        PersistentDefinition ruleDef = packageDef.findDescendantDefinition(rulePath);
                        if(ruleDef != null)
                        {
                            // rule with this name exists so we need to rename the action we are upgrading
                            newName = "Alarm " + ruleDef.getDisplayName();
                            // Once a rule is found, no further packages are searched.
                            break;
                        }
                    }
                }

                // 2. Remove the connection type so we get the correct order for entire tree
                String name = ac.getName();
                // Actions whose names mention " for template" keep the plain "Alarm <rule>" name,
                // like converted template actions.
                if(!name.contains(" for template"))
                {
                    // Takes the text after the first " for " following " rule " as a monitored entity name under the
                    // agent. E.g. "...rule CPU for DB1" looks up "DB1". If no such entity exists,
                    // the new name has no " for " part and is sorted and ended like a template
                    // action.
                    int forIndex = name.indexOf(" for ", ruleIndex + " rule ".length());
                    if((forIndex >= 0) && (newName != null))
                    {
                        // rule has a clashing name so we can substitute the connection name for the monitored entity name for the sort
                        forIndex += " for ".length();
                        // From here name holds everything after " for ", such as "DB1".
                        name = name.substring(forIndex);

                        DefinitionPath path = new DefinitionPath(DefinitionPath.AGENT, DefinitionType.MONITORED_ENTITY, name);
                        PersistentDefinition me = getCfgStore().findDefinitionByPath(path);
                        // Appending the display name gives the same "Alarm <rule> for <entity>"
                        // form produced by upgradeRuleActionComponentForMonitoredEntity, so both
                        // sort and group together.
                        if(me != null) newName += " for " + me.getDisplayName();
                    }
                }

                // An action whose rule was not found keeps its old name and, falling through both
                // branches, neither reserves its order nor is renumbered later.
                if(newName != null)
                {
                    // We've already decided this must be renamed so do it now
                    persistentDefinition.setComponent(new ActionComponent(ac, newName));
                    // The renamed action now starts with "Alarm ", so the renumbering loop below
                    // gives it a new order.
                    getCfgStore().updateDefinition(persistentDefinition);
                }
            }
            else if(!ac.getName().startsWith("Alarm "))
            {
                // Actions not converted by this upgrade keep their current order; for example,
                // orders 1, 2 and 4 held here make the alarm actions take 3, 5, 6 and onwards.
                reservedOrder.set(ac.getOrder());
            }
        }

        // Sort the actions by name, and by severity for alarm actions with the same connection name
        Collections.sort(actions, new Comparator<PersistentDefinition>()
        {
            // Orders by name, with two special cases used only when both names start with "Alarm
            // ".
            @Override
            public int compare(PersistentDefinition pd1, PersistentDefinition pd2)
            {
                ActionComponent ac1 = (ActionComponent)pd1.getComponent(ComponentType.ACTION);
                ActionComponent ac2 = (ActionComponent)pd2.getComponent(ComponentType.ACTION);

                String name1 = ac1.getName();
                String name2 = ac2.getName();

                // Any pair with a name outside the "Alarm " prefix is compared as plain strings.
                if(name1.startsWith("Alarm ") && name2.startsWith("Alarm "))
                {
                    // When either name lacks " for ", a longer name that starts with the other
                    // returns -1 and sorts first, so "Alarm CPU for DB1" comes before "Alarm CPU";
                    // otherwise names compare as plain strings.
                    if(name1.contains(" for ") && name2.contains(" for "))
                    {
                        // Equal names, such as two "Alarm CPU for DB1" actions, fall back to
                        // severity, with the larger getSeverity value placed first since enum
                        // comparison follows declaration order.
                        int compare = name1.compareTo(name2);

                        if(compare != 0) return compare;
                        else return getSeverity(ac2).compareTo(getSeverity(ac1));
                    }
                    else
                    {
                        // A name sorts before any longer name it is the start of, e.g. Alarm Response before Alarm Response C1
                        if(name1.startsWith(name2) && (name1.length() > name2.length())) return -1;
                        else if(name2.startsWith(name1) && (name2.length() > name1.length())) return 1;
                        else return name1.compareTo(name2);
                    }
                }
                else return name1.compareTo(name2);
            }
        });

        // Starts at 0 and is raised before each use, so the first order handed out is 1 unless
        // that value is reserved.
        int newOrder = 0;
        for(int ai=0; ai < actions.size(); ai++)
        {
            PersistentDefinition persistentDefinition = actions.get(ai);
            ActionComponent ac  = (ActionComponent)persistentDefinition.getComponent(ComponentType.ACTION);
            // Non-alarm actions are left as they are; their order values are already in
            // reservedOrder.
            if(ac.getName().startsWith("Alarm "))
            {
                // The last action has no successor, so nextName stays empty and its alarm name
                // compares as "", which always differs.
                String nextName = "";
                if(ai < actions.size() - 1)
                {
                    ActionComponent acNext = (ActionComponent)actions.get(ai + 1).getComponent(ComponentType.ACTION);
                    nextName = acNext.getName();
                }

                // Raises newOrder at least once, then keeps going while the value is reserved:
                // with reserved {1,2} the first alarm action gets 3.
                do
                {
                    //Skip past any order value already used by another action
                    newOrder++;
                }
                while(reservedOrder.get(newOrder));

                // Builds a fresh component carrying the new order; the rename and stop operation
                // below are applied to this copy.
                ac = new ActionComponent(ac, newOrder);

                // Alarm and connection names of this action and the next one, e.g. "Alarm CPU" and
                // "DB1" for "Alarm CPU for DB1".
                String alarmName = getAlarmName(ac.getName());
                String nextAlarmName = getAlarmName(nextName);
                String connectionName = getConnectionName(ac.getName());
                String nextConnectionName = getConnectionName(nextName);

                // Template actions, whose names have no " for ", never get a stop-processing
                // operation.
                if(ac.getName().contains(" for "))
                {
                    // Stop processing after the last action for each alarm name and connection
                    if((alarmName.equals(nextAlarmName) && !connectionName.equals(nextConnectionName)) || !alarmName.equals(nextAlarmName))
                    {
                        // The test reduces to: the next action differs in alarm name or in
                        // connection name. "Alarm CPU for DB1" followed by "Alarm CPU for DB1"
                        // gets no stop; followed by "Alarm CPU for DB2", by "Alarm Disk for DB1"
                        // or by nothing, it does.
                        ac = new ActionComponent(ac, new StopProcessingOperation());
                    }
                }

                persistentDefinition.setComponent(ac);
                // Every alarm action is saved here, even when only its order changed.
                getCfgStore().updateDefinition(persistentDefinition);
            }
        }

    }

    /**
     * Gives the severity used to order actions with equal names: the severity of smallest ordinal
     * in the first SeverityCriterion, never above HIGH since that is the starting value.
     */
    private Severity getSeverity(ActionComponent ac)
    {
        // A severity whose ordinal is not below HIGH's never replaces this starting value.
        Severity lowest = Severity.HIGH;
        for(AbstractCriterion criterion : ac.getCriteria())
        {
            if(criterion instanceof  SeverityCriterion)
            {
                SeverityCriterion sc = (SeverityCriterion)criterion;
                for(Severity severity : sc.getSeverities())
                {
                    if(severity.ordinal() < lowest.ordinal())
                    {
                        lowest = severity;
                    }
                }
                // Only the first SeverityCriterion is examined; later ones are ignored.
                return lowest;
            }
        }
        // Actions with no severity criterion sort as DISABLED.
        return Severity.DISABLED;
    }

    /**
     * Returns the part before " for ": "Alarm CPU for DB1" gives "Alarm CPU", "Alarm CPU" gives
     * itself, and a name not starting with "Alarm " (including "") gives "".
     */
    private String getAlarmName(String text)
    {
        if(!text.startsWith("Alarm ")) return "";

        int forIndex = text.indexOf(" for ");
        if(forIndex < 0) return text;
        else
        {
            return text.substring(0, forIndex);
        }
    }

    /**
     * Returns the part after the first " for ": "Alarm CPU for DB1" gives "DB1"; names without "
     * for " or without the "Alarm " prefix give "".
     */
    private String getConnectionName(String text)
    {
        if(!text.startsWith("Alarm ")) return "";
        int forIndex = text.indexOf(" for ");
        if(forIndex < 0) return "";
        else
        {
            // 5 is the length of " for ".
            return text.substring(forIndex + 5);
        }
    }

    /**
     * Scans the agent's adk.log files for lines written by a 10.0 build that report a missing
     * configuration path, and adds a note to the agent report for the first such definition still
     * in the store. Nothing is changed in the configuration.
     */
    private void reportOnMissingConfig()
    {
        // A missing log directory means nothing is scanned and nothing is reported.
        File logDirectory = new File(AgentProperties.getLogDirectory());
        if(logDirectory.exists())
        {
            File[] adkLogFiles = logDirectory.listFiles(new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String name)
                {
                    // The case-insensitive prefix also matches rolled-over files such as
                    // "adk.log.1".
                    return name.toLowerCase().startsWith("adk.log");
                }
            });

            // File.listFiles gives no ordering guarantee, so which file holds the "first" failure
            // depends on the platform's listing order.
            for(File adkLogFile : adkLogFiles)
            {
                log.debug("Reading log file " + adkLogFile);
                try(BufferedReader reader = new BufferedReader(new FileReader(adkLogFile)))
                {
                    // reading10Log becomes true at the first "Framework build: 10.0." line;
                    // failure lines before that in the file are passed over.
                    boolean reading10Log = false;
                    boolean keepReadingThisLog = true;
                    for(String line; (line = reader.readLine()) != null;)
                    {
                        // A build line marks which framework version wrote the log lines that
                        // follow it.
                        if(line.contains("Framework build: "))
                        {
                            log.debug("Reading log - found build number in " + line);
                            if(line.contains("Framework build: 10.0."))
                            {
                                reading10Log = true;
                            }
                            else
                            {
                                keepReadingThisLog = false;
                            }
                        }
                        else if(reading10Log && line.contains("Failed to find requested configuration with path"))
                        {
                            // The return below leaves the whole method, so later lines and any
                            // remaining log files are not read once one failure line is found.
                            log.debug("Reading log - found config failure in " + line);
                            // find the 10.0 path in the error
                            int agentIndex = line.indexOf("/AGENT/");
                            // The path is taken from "/AGENT/" to the end of the line, so text
                            // after the path on the same line would become part of it.
                            if(agentIndex > 0)
                            {
                                String pathString = line.substring(agentIndex).trim();
                                DefinitionPath path = new DefinitionPath(pathString);
                                // The logged path may include a template segment; it is removed
                                // before the lookup.
                                path = path.toPathWithoutType(DefinitionType.TEMPLATE);
                                PersistentDefinition definition = getCfgStore().findDefinitionByPath(path);
                                // A definition that no longer exists is only logged, with nothing
                                // added to the report.
                                if(definition == null)
                                {
                                    log.error("Missing definition for " + path);
                                }
                                else
                                {
                                    String type = "connection";
                                    if(path.getDefinitionType() == DefinitionType.PACKAGE)
                                    {
                                    }
                                    type = "connection type";
                                    // Blank entries are added around the message to set it apart
                                    // from other report text.
                                    getAgentReport().addComments("");
                                    getAgentReport().addComments("In the previous upgrade to 10.0 the actions in alarms for " + type + " " + definition.getDisplayName() + " were not converted into alarm actions");
                                    getAgentReport().addComments("");
                                    getAgentReport().addComments("All other " + type + "s have been converted in this upgrade");
                                    getAgentReport().addComments("");
                                    getAgentReport().addComments("");
                                }
                            }

                            // only the first configuration failure found is reported
                            return;
                        }
                    }
                }
                catch(IOException exception)
                {
                    // A read failure is logged and the loop moves on to the next log file.
                    log.error("Reading log" + adkLogFile + " failed: " + exception, exception);
                }
            }

        }
    }

    /**
     * Runs last, after all action work, and touches only the two service definitions at the agent.
     */
    private void upgradeService() throws ADKException
    {
        // upgrade the existing Auto Update service
        upgradeAutoUpdateService();

        // upgrade the port setting for the web service
        upgradeWebService();
    }

    private void upgradeAutoUpdateService() throws ADKException
    {
        // Looks up the "AutoUpdateService" definition directly under the agent; its component is
        // rebuilt through AutoUpdateComponent's copy constructor and saved back.
        PersistentDefinition autoUpdateServiceDefinition =
                getCfgStore().findDefinitionByPath(new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.SERVICE, "AutoUpdateService"));

        AutoUpdateComponent oldAuc = (AutoUpdateComponent)autoUpdateServiceDefinition.getComponent(ComponentType.AUTO_UPDATE);
        AutoUpdateComponent newAuc = new AutoUpdateComponent(oldAuc);
        autoUpdateServiceDefinition.setComponent(newAuc);
        // The new component replaces the old one before the definition is written to the store.
        getCfgStore().updateDefinition(autoUpdateServiceDefinition);
    }

    private void upgradeWebService() throws ADKException
    {
        // Looks up the "WebService" definition under the agent and rewrites its properties
        // component.
        PersistentDefinition webServiceDefinition =
                getCfgStore().findDefinitionByPath(new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.SERVICE, "WebService"));

        PropertiesComponent oldPc = (PropertiesComponent)webServiceDefinition.getComponent(ComponentType.PROPERTIES);
        Property oldPort = oldPc.getProperty("port");
        // The port property gets the fixed value "40403" whatever its earlier value was; the new
        // Property is built from the old one.
        Property newPort = new Property(oldPort, "40403");
        // Builds a new properties component from the old one with the new port property.
        PropertiesComponent newPc = new PropertiesComponent(oldPc, newPort);
        webServiceDefinition.setComponent(newPc);
        getCfgStore().updateDefinition(webServiceDefinition);
    }

    /**
     * Visits every rule of every package under every template definition and converts its rule
     * actions.
     */
    private void upgradeTemplate() throws ADKException
    {
        List<PersistentDefinition> templateDefinitions = getCfgStore().findDefinitionsByType(DefinitionType.TEMPLATE);
        for(PersistentDefinition templateDefinition: templateDefinitions)
        {
            Collection<PersistentDefinition> packageDefinitions = templateDefinition.getChildren(DefinitionType.PACKAGE);
            for(PersistentDefinition packageDefinition : packageDefinitions)
            {
                Collection<PersistentDefinition> ruleDefinitions = packageDefinition.getChildren(DefinitionType.RULE);
                for(PersistentDefinition ruleDefinition : ruleDefinitions)
                {
                    // Each call may remove the rule or save its package, so the store changes
                    // while these child collections are walked.
                    upgradeRuleActionComponentForTemplate(templateDefinition, packageDefinition, ruleDefinition);
                }
            }
        }
    }


    /**
     * Same walk as upgradeTemplate but over monitored entities, whose converted actions carry an
     * entity criterion and a " for <entity>" name.
     */
    private void upgradeMonitoredEntity() throws ADKException
    {
        List<PersistentDefinition> meDefinitions = getCfgStore().findDefinitionsByType(DefinitionType.MONITORED_ENTITY);
        for(PersistentDefinition meDefinition : meDefinitions)
        {
            Collection<PersistentDefinition> packageDefinitions = meDefinition.getChildren(DefinitionType.PACKAGE);
            for(PersistentDefinition packageDefinition : packageDefinitions)
            {
                Collection<PersistentDefinition> ruleDefinitions = packageDefinition.getChildren(DefinitionType.RULE);
                for(PersistentDefinition ruleDefinition : ruleDefinitions)
                {
                    upgradeRuleActionComponentForMonitoredEntity(meDefinition, packageDefinition, ruleDefinition);
                }
            }
        }
    }

    /**
     * Turns a template rule's RULE_ACTIONS component into one or more agent-level ACTION
     * definitions matched by alarm name and severity, then removes that component from the rule.
     */
    private void upgradeRuleActionComponentForTemplate(PersistentDefinition templateDefinition,
                                                     PersistentDefinition packageDefinition,
                                                     PersistentDefinition ruleDefinition) throws ADKException
    {
        RuleActionsComponent component = (RuleActionsComponent)ruleDefinition.getComponent(ComponentType.RULE_ACTIONS);
        // A rule with no rule actions, or an empty list, is left untouched and is neither saved
        // nor removed.
        if(component == null) return;

        List<RuleActionConfiguration> ruleActions = component.getActions();
        if(ruleActions.size() == 0) return;

        String ruleName = ruleDefinition.getName();
        String packageName = packageDefinition.getName();
        String meName = templateDefinition.getName();
        String ruleDisplayName = ruleDefinition.getDisplayName();
        String meDisplayName = templateDefinition.getDisplayName();

        // Alarms are matched on "<package>$<rule>", built from the internal names, not the display
        // names.
        AlarmNameCriterion alarmNameCriterion = new AlarmNameCriterion(SetComparison.IN, packageName + "$" + ruleName);
        List<AbstractCriterion> criteria = new ArrayList<>();
        criteria.add(alarmNameCriterion);

        List<AbstractOperation> operations = new ArrayList<>();
        // Template actions get no " for " part, which sortActions relies on to tell them from
        // entity actions.
        String alarmActionName = "Alarm " + ruleDisplayName;
        // Only the first two entries are compared; when their lowest severities match, every entry
        // is merged under the first entry's severities into one action with several operations.
        if((ruleActions.size() > 1) && (ruleActions.get(0).getLowestSeverity().equals(ruleActions.get(1).getLowestSeverity())))
        {
            // In templates each connection can have an action at multiple severities and multiple actions at the same severity
            if(ruleActions.get(0).getLowestSeverity().equals(ruleActions.get(1).getLowestSeverity()))
            {
                // create one action with multiple operations (the combination of the upgraded defs on the individual connections)
                // create one alarm criteria and one severity criteria
                SeverityCriterion severityCriterion =  new SeverityCriterion(ruleActions.get(0).getSeverities());
                // The same criteria list holds the alarm-name and severity criteria for the single
                // merged action.
                criteria.add(severityCriterion);

                // Only command-line and email rule actions become operations; entries of any other
                // type are skipped.
                for(RuleActionConfiguration ruleAction : ruleActions)
                {
                    if(ruleAction instanceof CommandLineActionConfiguration)
                    {
                        CommandLineActionConfiguration commandLineConf = (CommandLineActionConfiguration)ruleAction;
                        RunProgramOperation runProgramOperation = new RunProgramOperation(commandLineConf.getCommandLineText());
                        operations.add(runProgramOperation);
                    }
                    else if(ruleAction instanceof EmailActionConfiguration)
                    {
                        EmailActionConfiguration emailConf = (EmailActionConfiguration)ruleAction;
                        EmailOperation emailOperation = new EmailOperation(null, emailConf.getRecipient(), emailConf.getMessage(), emailConf.getSubject(), false);
                        operations.add(emailOperation);
                    }
                }
                // The random id serves both as the component id and as the name in the new
                // definition's path.
                String id = UUID.randomUUID().toString();

                // Order 0 is a placeholder; sortActions assigns the real order later.
                ActionComponent actionComponent = new ActionComponent(id, alarmActionName, 0, criteria, operations);
                PersistentDefinition actionDefinition = new PersistentDefinition(new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.ACTION, id), actionComponent);
                actionDefinition.setDisplayName(alarmActionName);
                getCfgStore().addDefinition(actionDefinition);
            }
        }
        else
        {
            //iterate round the list and create one alarm action for each individual action
            for(RuleActionConfiguration ruleAction : ruleActions)
            {
                // Each rule action here gets its own ACTION definition with fresh lists, all
                // sharing the single alarm-name criterion object.
                if(ruleAction instanceof CommandLineActionConfiguration)
                {
                    CommandLineActionConfiguration commandLineConf = (CommandLineActionConfiguration)ruleAction;
                    RunProgramOperation runProgramOperation = new RunProgramOperation(commandLineConf.getCommandLineText());

                    operations = new ArrayList<>();
                    operations.add(runProgramOperation);

                    // Severities come from this rule action itself, not from the first entry as in
                    // the merged case.
                    SeverityCriterion severityCriterion =  new SeverityCriterion(commandLineConf.getSeverities());

                    criteria = new ArrayList<>();
                    criteria.add(alarmNameCriterion);
                    criteria.add(severityCriterion);

                    String id = UUID.randomUUID().toString();

                    ActionComponent actionComponent = new ActionComponent(id, alarmActionName, 0, criteria, operations);
                    PersistentDefinition actionDefinition = new PersistentDefinition(new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.ACTION, id), actionComponent);

                    getCfgStore().addDefinition(actionDefinition);
                }
                else if(ruleAction instanceof EmailActionConfiguration)
                {
                    EmailActionConfiguration emailConf = (EmailActionConfiguration)ruleAction;
                    EmailOperation emailOperation = new EmailOperation(null, emailConf.getRecipient(), emailConf.getMessage(), emailConf.getSubject(), false);

                    operations = new ArrayList<>();
                    operations.add(emailOperation);

                    SeverityCriterion severityCriterion =  new SeverityCriterion(emailConf.getSeverities());

                    criteria = new ArrayList<>();
                    criteria.add(alarmNameCriterion);
                    criteria.add(severityCriterion);

                    String id = UUID.randomUUID().toString();

                    ActionComponent actionComponent = new ActionComponent(id, alarmActionName, 0, criteria, operations);
                    PersistentDefinition actionDefinition = new PersistentDefinition(new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.ACTION, id), actionComponent);
                    actionDefinition.setDisplayName(alarmActionName);
                    getCfgStore().addDefinition(actionDefinition);
                }
            }
        }

        // delete the RULE_ACTIONS component
        ruleDefinition.removeComponentWithoutPropagating(ComponentType.RULE_ACTIONS);

        // With RULE_ACTIONS gone, a removable rule is deleted from the store; otherwise the owning
        // package definition is written back instead.
        if(ruleDefinition.isRemovable()) getCfgStore().removeDefinition(ruleDefinition.getDefinitionPath());
        else getCfgStore().updateDefinition(packageDefinition);
    }

    /**
     * Same conversion as the template version, but each action also requires the monitored entity
     * and is named "Alarm <rule> for <entity>".
     */
    private void upgradeRuleActionComponentForMonitoredEntity(PersistentDefinition meDefinition,
                                                     PersistentDefinition packageDefinition,
                                                     PersistentDefinition ruleDefinition) throws ADKException
    {
        RuleActionsComponent component = (RuleActionsComponent)ruleDefinition.getComponent(ComponentType.RULE_ACTIONS);
        if(component == null) return;

        List<RuleActionConfiguration> ruleActions = component.getActions();
        if(ruleActions.size() == 0) return;

        String ruleName = ruleDefinition.getName();
        String packageName = packageDefinition.getName();
        String meName = meDefinition.getName();
        String ruleDisplayName = ruleDefinition.getDisplayName();
        String meDisplayName = meDefinition.getDisplayName();

        List<AbstractCriterion> criteria = new ArrayList<>();
        List<AbstractOperation> operations = new ArrayList<>();

        AlarmNameCriterion alarmNameCriterion = new AlarmNameCriterion(SetComparison.IN, packageName + "$" + ruleName);
        criteria.add(alarmNameCriterion);

        // Alarms are matched to the entity by its internal name, while the action name uses its
        // display name.
        MonitoredEntityCriterion meCriterion = new MonitoredEntityCriterion(SetComparison.IN, meName);
        criteria.add(meCriterion);

        // The " for " form lets sortActions group these actions by rule and entity and add
        // stop-processing after each group.
        String alarmActionName = "Alarm " + ruleDisplayName + " for " + meDisplayName;
        // As for templates, the first two entries decide whether all rule actions merge into one
        // action under the first entry's severities.
        if((ruleActions.size() > 1) && (ruleActions.get(0).getLowestSeverity().equals(ruleActions.get(1).getLowestSeverity())))
        {
            if(ruleActions.get(0).getLowestSeverity().equals(ruleActions.get(1).getLowestSeverity()))
            {
                    // create one action with multiple operations (the combination of the upgraded defs on the individual connections)
                    // create one alarm criteria and one severity criteria
                    SeverityCriterion severityCriterion =  new SeverityCriterion(ruleActions.get(0).getSeverities());
                    criteria.add(severityCriterion);

                    for(RuleActionConfiguration ruleAction : ruleActions)
                    {
                        if(ruleAction instanceof CommandLineActionConfiguration)
                        {
                            CommandLineActionConfiguration commandLineConf = (CommandLineActionConfiguration)ruleAction;
                            RunProgramOperation runProgramOperation = new RunProgramOperation(commandLineConf.getCommandLineText());
                            operations.add(runProgramOperation);
                        }
                        else if(ruleAction instanceof EmailActionConfiguration)
                        {
                            EmailActionConfiguration emailConf = (EmailActionConfiguration)ruleAction;
                            EmailOperation emailOperation = new EmailOperation(null, emailConf.getRecipient(), emailConf.getMessage(), emailConf.getSubject(), false);
                            operations.add(emailOperation);
                        }
                    }

                    // A single action carries the alarm-name, entity and severity criteria
                    // together with every operation gathered above.
                    String id = UUID.randomUUID().toString();
                    ActionComponent actionComponent = new ActionComponent(id, alarmActionName, 0, criteria, operations);
                    PersistentDefinition actionDefinition = new PersistentDefinition(new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.ACTION, id), actionComponent);
                    getCfgStore().addDefinition(actionDefinition);
            }
        }
        else
        {
            //iterate round the list and create one alarm action for each individual action
            for(RuleActionConfiguration ruleAction : ruleActions)
            {
                if(ruleAction instanceof CommandLineActionConfiguration)
                {
                    CommandLineActionConfiguration commandLineConf = (CommandLineActionConfiguration)ruleAction;
                    RunProgramOperation runProgramOperation = new RunProgramOperation(commandLineConf.getCommandLineText());

                    operations = new ArrayList<>();
                    operations.add(runProgramOperation);

                    SeverityCriterion severityCriterion =  new SeverityCriterion(commandLineConf.getSeverities());

                    // Rebuilt for each rule action so the actions do not share criteria lists.
                    criteria = new ArrayList<>();
                    criteria.add(alarmNameCriterion);
                    criteria.add(meCriterion);
                    criteria.add(severityCriterion);

                    String id = UUID.randomUUID().toString();
                    ActionComponent actionComponent = new ActionComponent(id, alarmActionName, 0, criteria, operations);
                    PersistentDefinition actionDefinition = new PersistentDefinition(new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.ACTION, id), actionComponent);
                    getCfgStore().addDefinition(actionDefinition);
                }
                else if(ruleAction instanceof EmailActionConfiguration)
                {
                    EmailActionConfiguration emailConf = (EmailActionConfiguration)ruleAction;
                    EmailOperation emailOperation = new EmailOperation(null, emailConf.getRecipient(), emailConf.getMessage(), emailConf.getSubject(), false);

                    operations = new ArrayList<>();
                    operations.add(emailOperation);

                    SeverityCriterion severityCriterion =  new SeverityCriterion(emailConf.getSeverities());

                    criteria = new ArrayList<>();
                    criteria.add(alarmNameCriterion);
                    criteria.add(meCriterion);
                    criteria.add(severityCriterion);

                    String id = UUID.randomUUID().toString();
                    ActionComponent actionComponent = new ActionComponent(id, alarmActionName, 0, criteria, operations);
                    PersistentDefinition actionDefinition = new PersistentDefinition(new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.ACTION, id), actionComponent);
                    actionDefinition.setDisplayName(alarmActionName);
                    getCfgStore().addDefinition(actionDefinition);
                }
            }
        }
        // delete the RULE_ACTIONS component
        ruleDefinition.removeComponentWithoutPropagating(ComponentType.RULE_ACTIONS);

        // Same ending as the template version: delete a removable rule, otherwise save its
        // package.
        if(ruleDefinition.isRemovable()) getCfgStore().removeDefinition(ruleDefinition.getDefinitionPath());
        else getCfgStore().updateDefinition(packageDefinition);
    }

    /**
     * Each call returns a new accessor bound to this upgrader.
     */
    public TestAccessor getTestAccessor()
    {
        return new TestAccessor();
    }

    /**
     * Inner class, so its method runs the upgrade on the enclosing instance and its store.
     */
    public class TestAccessor
    {

        public void doUpgrade() throws ADKException
        {
            // Runs the steps straight away, skipping whatever the base class does before calling
            // this hook.
            Upgrader951To10.this.doUpgradeAfterConfigLoaded();
        }
    }
}
