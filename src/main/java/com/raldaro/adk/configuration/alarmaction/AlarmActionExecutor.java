/*
 * Runs configured alarm actions whenever a rule owner raises, clears, suppresses or deletes
 * alarms, and keeps per-action state that outlives a restart. The outer executor holds its actions
 * sorted by component order. Its public executeIfMatched pushes fresh work lists onto two stacks
 * and lets each Action test and run its operations. Those operations call back severityChanged or
 * alarmSuppressed, which move alarms from the to-raise list to the changed list; both lists then
 * go to the rule owner and the stacks are popped. Each Action stores previous severities plus
 * deferred check-later and run-again pairs keyed by alarm action key, and volatile dirty flags
 * tell persistData when to rewrite the .severities and .pairs files. On start, loadPersistedData
 * fills pending lists, applyPersistedData attaches entries whose alarms still exist, and
 * clearPersistedData drops the lists.
 */
package com.raldaro.adk.configuration.alarmaction;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.ActionComponent;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentTransaction;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.Storable;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.MEAlarms;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;
import com.raldaro.adk.util.log.AgentLogManager;
import com.raldaro.adk.util.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Uses alarm configurations to decide what to do with alarms.
 */
public class AlarmActionExecutor implements ActionInterface
{
    private static final Log log = new Log(MonitoredEntity.class);
      
    /**
     * Kept sorted by ActionComponent order through Collections.sort after every add or update, so
     * executeIfMatched always tries lower-order actions first and an action that sets the stop
     * flag skips every later one for that alarm.
     */
    private List<Action> actionList = new ArrayList<Action>();
    
    /**
     * Supplies runtime lookups, alarm lookups, raising and clearing of alarms, the entity name and
     * the persisted alarms directory.
     */
    private RuleOwner ruleOwner;
    /**
     * Root definition, kept so that addAction can build runtime definitions for actions added
     * after construction.
     */
    private DefinitionProvider definitionProvider;

    /**
     * We use a stack to manage changedAlarmsQueue and alarmsToRaise,
     * because we execute actions in recursive fashion. We need separate work queues 
     * for each level of recursion, so they don't clobber each other.
     */
    private Deque<List<Alarm>> changedAlarmsStack = new LinkedList<List<Alarm>>();
     
    /**
     * We use a stack to manage changedAlarmsQueue and alarmsToRaise,
     * because we execute actions in recursive fashion. We need separate work queues 
     * for each level of recursion, so they don't clobber each other.
     */
    private Deque<List<Alarm>> alarmsToRaiseStack = new LinkedList<List<Alarm>>();

    /**
     * Cleared before the write starts, so a write that fails is not tried again until some later
     * change sets the flag.
     */
    private volatile boolean persistPreviousSeverities = false; // when true, need to persist previousSeverities maps
    private volatile boolean persistPairs = false; // when true, need to persist runAgainActions and checkLater                                                   
    
    /**
     * Filled by loadPersistedData, read by applyPersistedData and set back to null by
     * clearPersistedData; null means no file was read.
     */
    private List<RuleAlarmPair> pairsToApply;
    /**
     * Same life cycle as pairsToApply, holding the severity records read from the .severities
     * file.
     */
    private List<PersistedSeverity> severitiesToApply;

    /**
     * Creates an action for each action definition in the configuration store, sorted by order.
     * 
     * @param ruleOwner
     * @param configurationStore
     * @throws ADKException
     */
    public AlarmActionExecutor(RuleOwner ruleOwner, ConfigurationStore configurationStore) throws ADKException
    {
        // Captured before the loop because every Action builds its ActionDefinition from this
        // provider.
        this.definitionProvider = configurationStore.getRootDefinition();
        this.ruleOwner = ruleOwner;
        for (PersistentDefinition persistentDefinition : configurationStore.findDefinitionsByType(DefinitionType.ACTION))
        {
            // Each Action gets this executor as its callback, so its severityChanged and
            // alarmSuppressed calls land on the outer work stacks.
            actionList.add(new Action(definitionProvider, this, persistentDefinition.getDefinitionPath()));
        }
        // Sorting once after the loop is enough, because nothing can run actions while the
        // constructor is still running.
        Collections.sort(actionList);
    }

    /**
     * Adds a runtime action for a newly created action definition and re-sorts so it runs at its
     * configured order. The assertion only checks anything when assertions are enabled; the Action
     * constructor reads the ACTION component again by itself.
     */
    public void addAction(Definition pActionDefinition) throws ADKException
    {
        ActionComponent actionComponent = ((ActionComponent) pActionDefinition.getComponent(ComponentType.ACTION));
        assert actionComponent != null : "Action definition must have a component of type ACTION";
        actionList.add(new Action(definitionProvider, this, pActionDefinition.getDefinitionPath()));
        Collections.sort(actionList);
    }

    /**
     * Removes the first action whose definition path matches; when none matches, nothing is
     * removed, but persistData still runs.
     */
    public void deleteAction(DefinitionPath pActionPath)
    {
        Iterator<Action> i = actionList.iterator();
        while (i.hasNext())
        {
            Action action = i.next();
            if (action.getDefinitionPath().equals(pActionPath))
            {
                // Operational alarms are cleared while the action and its component are still
                // available to build the alarm filter.
                action.clearOperationalAlarms();
                i.remove();
                break;
            }
        }
        // Only rewrites files whose dirty flag is set; otherwise it deletes a file that no
        // remaining action needs, which drops the removed action's stored severities and pairs
        // from disk.
        this.persistData();
    }

    /**
     * Applies a component transaction to the action with the given path. Its deferred pairs and
     * operational alarms are then dropped through clear(), while previous severities are kept. The
     * list is re-sorted afterwards because the transaction may have changed the action's order.
     */
    public void updateActions(DefinitionPath childPath, ComponentTransaction componentTransaction)
            throws ADKException
    {
        Iterator<Action> i = actionList.iterator();
        while (i.hasNext())
        {
            Action action = i.next();
            if (action.getDefinitionPath().equals(childPath))
            {
                action.updateRuntimeDefinition(componentTransaction);
                action.clear();
                break;
            }
        }
        Collections.sort(actionList);
    }

    /**
     * Executes matching actions for the cleared alarm unless it is suppressed,
     * then removes any action state kept for the alarm.
     */
    public void alarmCleared(Alarm pAlarm)
    {
        if (!pAlarm.isSuppressed())
        {
            // Passing false for raising means the cleared alarm itself is not raised again; only
            // alarms whose severity an operation changed are handed back to the rule owner.
            executeIfMatched(pAlarm, false, false);
        }

        // State is removed only after the actions have run, so the run can still compare the alarm
        // against its stored previous severity.
        for (Action action : actionList)
        {
            action.removeStateForAlarm(pAlarm);
        }
    }

    /**
     * Drops every action's state for the alarm without running any action; dirty flags are set
     * only where something was actually removed.
     */
    public void alarmDeleted(Alarm pAlarm)
    {
        for (Action action : actionList)
        {
            action.removeStateForAlarm(pAlarm);
        }
    }

    /**
     * Clears the condition of a clearable alarm by executing matching actions
     * unless the alarm is suppressed. Action state for the alarm is kept.
     */
    public void alarmConditionCleared(Alarm pAlarm)
    {
        if (!pAlarm.isSuppressed())
        {
            executeIfMatched(pAlarm, false, false);
        }
    }

    /**
     * Clears the previous severities of all alarms except the given one and
     * those requiring acknowledgement.
     */
    public void clearAlarmSeverities(Alarm selectedAlarm, MEAlarms alarmStore)
    {
        // pairs are retained

        for (Action action : actionList)
        {
            // Each action receives the same selected alarm and alarm store and marks its
            // severities dirty for every alarm it skips.
            action.clearAlarmSeverities(selectedAlarm, alarmStore);
        }
    }

    /**
     * Loads persisted data. Call clearPersistedData later to remove references.
     */
    @SuppressWarnings("resource")
    public void loadPersistedData()
    {
        // Both files are named after the monitored entity, so each rule owner reads and writes its
        // own pair of files.
        String meName = ruleOwner.getMonitoredEntityName();
        File severitiesFile = new File(ruleOwner.getPersistedAlarmsDir(), toSeveritiesFileName(meName));
        File pairsFile = new File(ruleOwner.getPersistedAlarmsDir(), toPairsFileName(meName));

        // load severities
        if (severitiesFile.exists())
        {
            // For an entity named "_agent" (case ignored), the file is deleted without being read.
            if (meName.equalsIgnoreCase("_agent"))
            {
                severitiesFile.delete();
            } else
            {
                severitiesToApply = new ArrayList<>();
                // Records are read until the end marker; any exception is logged, and the records
                // read before the failure stay in the list.
                try (DataInputter in = new DataInputter(new FileInputStream(severitiesFile)))
                {
                    while (true)
                    {
                        PersistedSeverity persistedSeverity = new PersistedSeverity(in);
                        if (persistedSeverity.isEOFMarker())
                        {
                            break;
                        }
                        severitiesToApply.add(persistedSeverity);
                    }
                } catch (Exception ex)
                {
                    log.error("Loading persisted severities from " + severitiesFile + " failed : " + ADKException.getUserFriendlyMessage(ex), ex);
                }
                // The file is deleted whether or not reading succeeded, so its contents live only
                // in memory until persistData writes them again.
                severitiesFile.delete();
            }
        }

        // load pairs       
        if (pairsFile.exists())
        {
            // Same rule as for severities: "_agent" files are removed unread.
            if (meName.equalsIgnoreCase("_agent"))
            {
                pairsFile.delete();
            } else
            {
                pairsToApply = new ArrayList<>();
                try (DataInputter in = new DataInputter(new FileInputStream(pairsFile)))
                {
                    while (true)
                    {
                        // The RuleAlarmPair constructor reads the stream and resolves rule and
                        // alarm through this executor's rule owner straight away.
                        RuleAlarmPair ruleAlarmPair = new RuleAlarmPair(in);
                        if (ruleAlarmPair.isEOFMarker())
                        {
                            break;
                        }
                        pairsToApply.add(ruleAlarmPair);
                    }
                } catch (Exception ex)
                {
                    log.error("Loading persisted pairs from " + pairsFile + " failed : " + ADKException.getUserFriendlyMessage(ex), ex);
                }
                // Deleted after loading, like the severities file, even when reading failed part
                // way.
                pairsFile.delete();
            }
        }
    }

    /**
     * Reattaches loaded data to the runtime actions.
     * 
     */
    public void applyPersistedData(boolean pAcknowledgedOnly)
    {
        ruleOwner.getMonitoredEntityName();

        // Persisted records carry only the action id, so this id-to-Action map is how they find
        // their runtime action; it is built only when something was loaded.
        Map<String, Action> actionMap = null; 
        if (severitiesToApply != null || pairsToApply != null)
        {
            actionMap = new HashMap<>(); // to allow updates to action.previousSeverityMap
            for (Action action : actionList)
            {
                actionMap.put(action.getId(), action);
            }
        }
        
        if (severitiesToApply != null)
        {
            for (PersistedSeverity persistedSeverity : severitiesToApply)
            {
                // An entry is applied only when its alarm's isRequiringAcknowledgement equals
                // pAcknowledgedOnly, so one call with true and one with false together cover each
                // found alarm exactly once.
                persistedSeverity.reloadSeverity(actionMap, ruleOwner, pAcknowledgedOnly);
            }
        }
       
        if (pairsToApply != null)
        {
            for (RuleAlarmPair ruleAlarmPair : pairsToApply)
            {
                ruleAlarmPair.reloadPair(actionMap, ruleOwner, pAcknowledgedOnly);
            }
        }
    }

    /**
     * Removes references to loaded data
     */
    public void clearPersistedData()
    {
        // After this, applyPersistedData does nothing until loadPersistedData runs again.
        severitiesToApply = null;
        pairsToApply = null;
    }

    /**
     * For each action, write previous severities and deferred pairs to disk
     */
    public void persistData()
    {
        // persist severities
        File severitiesFile = new File(ruleOwner.getPersistedAlarmsDir(), toSeveritiesFileName(ruleOwner.getMonitoredEntityName()));
        // When the flag is set, the whole file is rewritten from every action's current
        // severities, not just the ones that changed.
        if (this.persistPreviousSeverities)
        {
            this.persistPreviousSeverities = false;
            try (DataOutputter out = new DataOutputter(new FileOutputStream(severitiesFile)))
            {
                for (Action action : actionList)
                {
                    action.persistPreviousSeverities(out);
                }
                
                // write eof marker
                PersistedSeverity psEOF = new PersistedSeverity(); 
                // The end marker is a record whose ordinal is Integer.MIN_VALUE, which is how
                // loadPersistedData knows where to stop.
                psEOF.store(out);
            }
            catch (Exception ex)
            {
                log.error("Saving severities to " + severitiesFile + " failed : " + ADKException.getUserFriendlyMessage(ex), ex);
            }
        } 
        else if (severitiesFile.exists())
        {
            // With nothing new to write, an existing file is kept only if at least one action
            // still holds a severity.
            boolean fileIsNeeded= false;
            for (Action action : actionList)
            {
                fileIsNeeded |= action.isAnySeverityPresent();
            }
            if (!fileIsNeeded)
            {
                severitiesFile.delete();
            }
        }
        
        
        File pairsFile = new File(ruleOwner.getPersistedAlarmsDir(), toPairsFileName(ruleOwner.getMonitoredEntityName()));
        if (this.persistPairs)
        {
            this.persistPairs = false;
            // Records whether any real pair was written, apart from the end marker.
            boolean persistedSome = false;
            try (DataOutputter out = new DataOutputter(new FileOutputStream(pairsFile)))
            {
                for (Action action : actionList)
                {
                    persistedSome |= action.persistPairs(out);
                }
                
                // write eof marker
                RuleAlarmPair rapEOF = new RuleAlarmPair(); 
                rapEOF.store(out);
            }
            catch (Exception ex)
            {
                log.error("Saving pairs to " + pairsFile + " failed : " + ADKException.getUserFriendlyMessage(ex), ex);
            }
            // avoid keeping a file without pairs
            if (!persistedSome)
            {
                // A file holding only the end marker is deleted. This also happens when the write
                // failed before any pair was stored.
                pairsFile.delete();
            }
        }
        else if (pairsFile.exists())
        {
            // Same keep-or-delete check as for severities, using each action's check-later and
            // run-again maps.
            boolean fileIsNeeded= false;
            for (Action action : actionList)
            {
                fileIsNeeded |= action.isAnyPairPresent();
            }
            if (!fileIsNeeded)
            {
                pairsFile.delete();
            }
        }
        
    }

    /**
     * Deletes the persisted severities file from disk.
     */
    public void deletePersistedData()
    {
        // Only the severities file is removed; the pairs file is left in place.
        File file = new File(ruleOwner.getPersistedAlarmsDir(), toSeveritiesFileName(ruleOwner.getMonitoredEntityName()));
        if (file.exists())
        {
            file.delete();
        }
    }

    private String toSeveritiesFileName(String name)
    {
        // Example: for an entity name N, the file is the safe form of N with ".severities" added,
        // stored next to the matching ".pairs" file in the persisted alarms directory.
        return FileUtils.convertToSafeFileName(name, true) + ".severities";
    }

    private String toPairsFileName(String name)
    {
        return FileUtils.convertToSafeFileName(name, true) + ".pairs";
    }

    /**
     * Executes any actions matching the given alarm, using the alarm's rule and
     * its last raised time.
     * 
     * @param pAlarm
     */
    private void executeIfMatched(Alarm pAlarm, boolean pRaiseAlarm, boolean pSnoozeStateChanged)
    {
        // The rule is looked up from the alarm's rule runtime path. The alarm is then wrapped in a
        // one-element list, and its last raised time is used as the timestamp.
        Rule rule = (Rule) ruleOwner.findRuntimeObject(pAlarm.getRuleRuntimeDefnPath());
        executeIfMatched(rule, CollectionUtils.createList(pAlarm), pRaiseAlarm, pSnoozeStateChanged, pAlarm.getTimeLastRaised());
    }

    
    /**
     * Runs every matching action, in order, for each alarm, then reports to the rule owner. When
     * raising is requested, unchanged alarms are raised; alarms whose severity changed or that
     * were suppressed with a previous severity are raised separately. Example: for alarms [A, B],
     * if an action calls severityChanged(A), then raiseAlarms gets [B] when pRaiseAlarms is true,
     * followed by a second call with [A].
     */
    public void executeIfMatched(Rule pRule, List<Alarm> pAlarms, boolean pRaiseAlarms, boolean pSnoozeStateChanged, long pAlarmsTimestamp)
    {
        AgentLogManager.logAction(AgentLogManager.LogLevel.DEBUG, pRule, null, null, null, "check for actions");
        // A new frame per call keeps nested calls, made from inside an action's operations, from
        // mixing their alarms into this call's lists.
        changedAlarmsStack.push(new ArrayList<Alarm>());
        // The to-raise list starts as a copy of pAlarms, so callbacks can remove alarms without
        // touching the caller's list.
        alarmsToRaiseStack.push(new ArrayList<>(pAlarms));
        try
        {   
            AtomicBoolean stopActions = new AtomicBoolean(false);
                        
            // Shared by all alarms in the batch and used only to log that no action qualified.
            AtomicBoolean executedActions = new AtomicBoolean(false);
            
            for (Alarm alarm : pAlarms)
            {     
                // Execute Actions
                // Note: execute any pending alarm changes, but only raise the alarms after.
                stopActions.set(false);
                // The stop flag is reset for each alarm above, so a stop ends the remaining
                // actions only for the current alarm.
                for (Action action : actionList)
                {
                    action.executeIfMatched(pRule, alarm, stopActions, executedActions);
                    if (stopActions.get())
                    {
                        AgentLogManager.logAction(AgentLogManager.LogLevel.INFO, pRule, alarm, action.getActionComponent(), null, "stopped");
                        break;
                    }
                }
            }
                
            // finally after all actions dealt with, raise any appropriate alarms
            if (pRaiseAlarms)
            {
                // Only alarms still in the to-raise list are raised here; those moved to the
                // changed list are raised in the next step.
                ruleOwner.raiseAlarms(pRule, alarmsToRaiseStack.peek(), pSnoozeStateChanged, pAlarmsTimestamp);
            }

            // Changed alarms are reported even when pRaiseAlarms is false, so a severity change
            // made during a clear still reaches the rule owner.
            if (!changedAlarmsStack.isEmpty() && changedAlarmsStack.peek().size() != 0)
            {
                ruleOwner.raiseAlarms(pRule, changedAlarmsStack.peek(), pSnoozeStateChanged, pAlarmsTimestamp);
            }

            if (!executedActions.get())
            {
                AgentLogManager.logAction(AgentLogManager.LogLevel.DEBUG, pRule, null, null, null, "no actions qualified");
            }
         
        }
        finally
        {
            // Popping in finally keeps both stacks balanced for outer calls even if an action
            // throws.
            changedAlarmsStack.pop();
            alarmsToRaiseStack.pop();
        }
    }

    /**
     * These callbacks write to the top frame, so they must be called while executeIfMatched or
     * possiblyExecuteDeferredStuff has a frame pushed; with empty stacks peek returns null. A
     * suppressed alarm with no previous severity is left where it is.
     */
    @Override
    public void alarmSuppressed(Alarm pAlarm)
    {
        // to indicate a change in state, add to the changed alarms to force an update to ruleOwner
        if (pAlarm.getPreviousSeverity() != null)
        {
            changedAlarmsStack.peek().add(pAlarm);
            alarmsToRaiseStack.peek().remove(pAlarm);
        }
    }

    @Override
    public void severityChanged(Alarm pAlarm)
    {
        // Moving the alarm means it is raised once, in the changed-alarms call, rather than in
        // both calls.
        changedAlarmsStack.peek().add(pAlarm);
        alarmsToRaiseStack.peek().remove(pAlarm);
    }    
    
    /**
     * The executor acts only as the collector of alarm changes; deferral, operational alarms and
     * names are supported only by each Action, so these calls throw.
     */
    @Override
    public void runActionAgainLater(Rule pRule, Alarm pAlarm, long timeToRunAt)
    {
        throw new UnsupportedOperationException("runActionAgainLater() is not implemented by " + this.getClass());
    }

    @Override
    public void checkAlarmLater(Rule pRule, Alarm pAlarm, long pTimeToCheckAt)
    {
        throw new UnsupportedOperationException("checkAlarmLater() is not implemented by " + this.getClass());
    }

    @Override
    public void raiseOperationalAlarm(AbstractOperation pAbstractOperation, String pKey, String pMessage)
    {
        throw new UnsupportedOperationException("raiseOperationalAlarm() is not implemented by " + this.getClass());
    }

    @Override
    public void clearOperationalAlarm(AbstractOperation pAbstractOperation, String pKey)
    {
        throw new UnsupportedOperationException("clearOperationalAlarm() is not implemented by " + this.getClass());
    }

    @Override
    public ActionComponent getActionComponent()
    {
        throw new UnsupportedOperationException("getActionComponent() is not implemented by " + this.getClass());
    }

    @Override
    public String getName()
    {
        throw new UnsupportedOperationException("getName() is not implemented by " + this.getClass());
    }

    /**
     * Runtime definition for one action, built from the shared provider and the action's
     * definition path.
     */
    class ActionDefinition extends RuntimeDefinition
    {
        public ActionDefinition(DefinitionProvider pDefinitionProvider, DefinitionPath pDefinitionPath) throws ADKException
        {
            super(pDefinitionProvider, pDefinitionPath);
        }
    }

    /**
     * Wrapper of ActionComponent that adds runtime specific behaviour.
     */
    public class Action extends RuntimeObject implements ActionInterface, Comparable<Action>
    {
        /**
         * Replaced in applyConfiguration when a new ACTION component arrives; order, id, matching
         * and operations all come from it.
         */
        private ActionComponent actionComponent;
        /**
         * The outer executor, which receives forwarded severity and suppression callbacks.
         */
        private ActionInterface actionInterface;

        /**
         * Keyed by alarm action key, so each action holds at most one run-again pair per alarm.
         */
        private Map<String, RuleAlarmPair> runAgainActionPairs = new HashMap<String, RuleAlarmPair>();
        /**
         * Also keyed by alarm action key; checkAlarmLater keeps the first pair stored for a key.
         */
        private Map<String, RuleAlarmPair> checkLaterPairs = new HashMap<String, RuleAlarmPair>();
        /**
         * Last severity for which alarm-preserving operations ran, per alarm action key; it gates
         * the next run.
         */
        private Map<String,Severity> previousSeverities = new HashMap<>();

        Action(DefinitionProvider pDefinitionProvider, ActionInterface pActionInterface,
                DefinitionPath pActionDefinitionPath)
            throws ADKException
        {
            super(new ActionDefinition(pDefinitionProvider, pActionDefinitionPath));
            this.actionInterface = pActionInterface;
            // The ACTION component is read once here and later replaced only through
            // applyConfiguration.
            actionComponent = (ActionComponent) this.getRuntimeDefinition().getComponent(ComponentType.ACTION);
        }

        /**
         * Fires this action's due deferred pairs. Check-later pairs repeat the full match and all
         * three operation phases, while run-again pairs repeat only the alarm-preserving
         * operations. Pairs fired or dropped are removed from their maps, and persistPairs is set.
         */
        void possiblyExecuteDeferredStuff(boolean deleteIfNoAlarm)
        {
            if (AgentLogManager.isActionLogDebug())
            {
                AgentLogManager.logAction(AgentLogManager.LogLevel.INFO, null, null, actionComponent, null, "possiblyExecuteDeferredStuff");
            } 

            List<RuleAlarmPair> pairsList = null;
            
            // check checkAlarmLater pairs
            if (!checkLaterPairs.isEmpty())
            {
               // Each due pair runs in its own stack frame with an empty to-raise list, so only
               // alarms whose severity changed are passed on to the rule owner.
               pairsList = getPairsToExecute(checkLaterPairs.values(), deleteIfNoAlarm);
               if (pairsList != null)
               {
                   // One stop flag and one executed flag serve every pair in the batch and are not
                   // reset between pairs.
                   AtomicBoolean stopActions = new AtomicBoolean(false);
                   AtomicBoolean executed = new AtomicBoolean();
                   for (RuleAlarmPair ruleAlarmPair : pairsList)
                   {
                       changedAlarmsStack.push(new ArrayList<Alarm>());
                       alarmsToRaiseStack.push(new ArrayList<Alarm>());
                       try
                       {
                           executeIfMatched(ruleAlarmPair.getRule(), ruleAlarmPair.getAlarm(), stopActions, executed);
                           if (!changedAlarmsStack.peek().isEmpty())
                           {
                               ruleOwner.raiseAlarms(ruleAlarmPair.getRule(), changedAlarmsStack.peek(), false, ruleAlarmPair.getAlarm().getTimeLastRaised());
                           }
                       }
                       finally
                       {
                           changedAlarmsStack.pop();
                           alarmsToRaiseStack.pop();
                       }
                   }
               }
            }

            // check runAgain pairs
            if (!runAgainActionPairs.isEmpty())
            {
                // Run-again pairs skip the matching check and the severity comparison here;
                // getPairsToExecute has already checked matching.
                pairsList = getPairsToExecute(runAgainActionPairs.values(), deleteIfNoAlarm);
                if (pairsList != null)
                {
                    AtomicBoolean stopActions = new AtomicBoolean(false);
                    AtomicBoolean executed = new AtomicBoolean();                  
                    for (RuleAlarmPair ruleAlarmPair : pairsList)
                    {
                        // The operations run whatever the stored severity is, and the alarm's
                        // current severity is then recorded as the new previous severity.
                        actionComponent.executeAlarmPreservingOperations(this, ruleOwner, ruleAlarmPair.getRule(), ruleAlarmPair.getAlarm(), stopActions, executed);
                        previousSeverities.put(ruleAlarmPair.getAlarm().getActionKey(), ruleAlarmPair.getAlarm().getSeverity());
                        AlarmActionExecutor.this.persistPreviousSeverities = true;
                    }
                }    
            }   
        }
        
        /**
         * Writes one record per stored severity, tagged with this action's id so it can be
         * reattached on reload.
         */
        private void persistPreviousSeverities(DataOutputter pOut)  throws IOException
        {
            for (Map.Entry<String, Severity> entry : previousSeverities.entrySet())
            {
                new PersistedSeverity(this, entry.getKey(), entry.getValue()).store(pOut);
            }
        }
        
        /**
         * Check-later and run-again pairs go into the same stream; on reload each pair's isRepeat
         * flag decides which map it returns to.
         */
        private boolean persistPairs(DataOutputter pOut) throws IOException
        {
            boolean persistedSome = persistPairs(pOut, checkLaterPairs);
            persistedSome |= persistPairs(pOut, runAgainActionPairs);
            return persistedSome;
        }
        
        private boolean persistPairs(DataOutputter pOut, Map<String, RuleAlarmPair> ruleAlarmPairs) throws IOException
        {
            boolean persistedSome = false;
            for (RuleAlarmPair ruleAlarmPair : ruleAlarmPairs.values())
            {
                ruleAlarmPair.store(pOut);
                persistedSome = true;
            }
            return persistedSome;
        }
        
        /**
         * Removes the pairs whose time has come and returns those whose alarm still
         * exists and matches this action. Returns null if there are none.
         * 
         * @return
         */
        private List<RuleAlarmPair> getPairsToExecute(Collection<RuleAlarmPair> ruleAlarmPairs, boolean deleteIfNoAlarm)
        {
            List<RuleAlarmPair> matchingPairs = null;
            
            for (Iterator<RuleAlarmPair> i = ruleAlarmPairs.iterator(); i.hasNext();)
            {
                RuleAlarmPair ruleAlarmPair = i.next();
                
                // Pairs not yet due are left in the map untouched.
                if (ruleAlarmPair.isTimeToExecute())
                {
                    //look up the alarm
                    Alarm alarm = ruleAlarmPair.findExistingAlarm(ruleOwner);
                    
                    // If the alarm is gone, the pair is either dropped (deleteIfNoAlarm) or kept
                    // to try again on a later pass.
                    if (alarm == null)
                    {
                        if (deleteIfNoAlarm)
                        {
                            i.remove();
                            // Refers to the outer executor's pairs flag, since Action has no flag
                            // of its own.
                            persistPairs = true;
                        }
                        else 
                        {
                            continue;
                        }
                    }
                    else
                    {
                        // A found alarm removes the pair whether or not it still matches, so each
                        // pair fires at most once.
                        i.remove();
                        persistPairs = true;
                        
                        // Does alarm match the action criteria? If not then the pair is dropped
                        if (!actionComponent.isAlarmMatched(this, ruleOwner, ruleAlarmPair.getRule(), alarm))
                        {
                            continue;
                        }
                        else 
                        {
                            if (matchingPairs == null)
                            {
                                matchingPairs = new ArrayList<>();
                            }
                            ruleAlarmPair.setAlarm(alarm); // could be latest alarm
                            matchingPairs.add(ruleAlarmPair);
                        }
                    }
                }        
            }
            
            return matchingPairs;
            
        }

        /**
         * Remove any previous state information that relates to the given alarm. 
         * @param pAlarm
         */
        void removeStateForAlarm(Alarm pAlarm)
        {
            // All three maps share the same action key, and each dirty flag is set only when
            // something was actually removed.
            if (previousSeverities.remove(pAlarm.getActionKey()) != null)
            {
                persistPreviousSeverities = true;
            }
            if (checkLaterPairs.remove(pAlarm.getActionKey()) != null)
            {
                persistPairs = true;
            }
            if (runAgainActionPairs.remove(pAlarm.getActionKey()) != null)
            {
                persistPairs = true;
            }
        }
        
        /**
         * clear all stored pairs and operational alarms for this action
         */
        void clear()
        {
            // Previous severities are kept; only deferred pairs and the operational alarms under
            // this action's filter are removed.
            if (!checkLaterPairs.isEmpty())
            {
                checkLaterPairs.clear();
                persistPairs = true;
            }
            if (!runAgainActionPairs.isEmpty())
            {
                runAgainActionPairs.clear();
                persistPairs = true;
            }
            clearOperationalAlarms();   
        }
        
        void clearAlarmSeverities(Alarm selectedAlarm, MEAlarms alarmStore)
        {
            for (Alarm alarm : alarmStore.getAlarms())
            {
                // The flag is set for every skipped alarm, even when this action held no severity
                // for it.
                if (!(alarm.equals(selectedAlarm) || alarm.isRequiringAcknowledgement())) // keep the selected alarm and those requiring acknowledgement
                {
                    previousSeverities.remove(alarm.getActionKey());
                    persistPreviousSeverities = true;
                }
            }
        }

        /**
         * Runs the three operation phases in a fixed order once the alarm matches. A changing
         * operation that calls severityChanged stores the new severity, unless it is NORMAL. The
         * preserving step then finds previous and current equal and skips, except for event
         * alarms.
         */
        void executeIfMatched(Rule pRule, Alarm pAlarm, AtomicBoolean pStopActions, AtomicBoolean pExecutedActions)
        {
            if (!actionComponent.isAlarmMatched(this, ruleOwner, pRule, pAlarm))
            {
                return;
            }

            actionComponent.executeAlarmChangingOperations(this, ruleOwner, pRule, pAlarm, pStopActions, pExecutedActions );
            executeAlarmPreservingOperations(pRule, pAlarm, pStopActions, pExecutedActions );
            actionComponent.executeSeverityChangeIgnoringOperations(this, ruleOwner, pRule, pAlarm, pStopActions, pExecutedActions );
        }

        private void executeAlarmPreservingOperations(Rule pRule, Alarm pAlarm, AtomicBoolean pStopActions, AtomicBoolean pExecutedActions)
        {
            Severity previousSeverity = previousSeverities.get(pAlarm.getActionKey());
            // Example: stored MAJOR, alarm now MAJOR and not an event, so nothing runs; alarm now
            // CRITICAL, so the operations run and CRITICAL is stored. With no stored severity, or
            // for an event alarm, they always run.
            if (pAlarm.isEventAlarm() || previousSeverity == null || previousSeverity.compareTo(pAlarm.getSeverity()) != 0)
            {
                actionComponent.executeAlarmPreservingOperations(this, ruleOwner, pRule, pAlarm, pStopActions, pExecutedActions);
                previousSeverities.put(pAlarm.getActionKey(), pAlarm.getSeverity());
                persistPreviousSeverities = true;
            }   
        }       

        private void clearOperationalAlarms()
        {
            // Clears every alarm the component's operational alarm filter selects through the rule
            // owner.
            ruleOwner.clearMatchingAlarms(actionComponent.createOperationalAlarmFilter());
        }

        @Override
        public void runActionAgainLater(Rule pRule, Alarm pAlarm, long timeToRunAt)
        {
            // Replaces any pair already stored for this alarm, so the latest requested time wins.
            runAgainActionPairs.put(pAlarm.getActionKey(), 
                                    new RuleAlarmPair(this, pRule, pAlarm, timeToRunAt, true));
            persistPairs = true;
            
        }        

        @Override
        public void alarmSuppressed(Alarm pAlarm)
        {
            // Forwarding first moves the alarm on the outer stacks; removing the stored severity
            // makes the next occurrence count as a change.
            actionInterface.alarmSuppressed(pAlarm);
            previousSeverities.remove(pAlarm.getActionKey());
            persistPreviousSeverities = true;
            AgentLogManager.logAction(AgentLogManager.LogLevel.INFO, null, pAlarm, actionComponent, null, "suppressed");
        }
        
        @Override
        public void severityChanged(Alarm pAlarm)
        {
            actionInterface.severityChanged(pAlarm);
            // NORMAL is removed instead of stored, so a later non-normal raise always counts as a
            // change.
            if (pAlarm.getSeverity() == Severity.NORMAL)
            {
                previousSeverities.remove(pAlarm.getActionKey());
            } 
            else 
            {
                previousSeverities.put(pAlarm.getActionKey(), pAlarm.getSeverity());
            }
            persistPreviousSeverities = true;
            AgentLogManager.logAction(AgentLogManager.LogLevel.INFO, null, pAlarm, actionComponent, null, "changed severity from " + pAlarm.getPreviousSeverity() + " to " + pAlarm.getSeverity());
        }

        @Override
        public void checkAlarmLater(Rule pRule, Alarm pAlarm, long pTimeToCheckAt)
        {
            // An existing pair for the alarm is kept, so the earliest scheduled check wins and
            // repeat requests are ignored until it fires or is removed.
            if (!checkLaterPairs.containsKey(pAlarm.getActionKey()))
            {
                checkLaterPairs.put(pAlarm.getActionKey(), new RuleAlarmPair(this, pRule, pAlarm, pTimeToCheckAt, false));
                persistPairs = true;
            }
        }

        @Override
        public void raiseOperationalAlarm(AbstractOperation pAbstractOperation, String pKey, String pMessage)
        {
            // The rule key comes from the component, the operation and pKey, so
            // clearOperationalAlarm with the same arguments targets the same alarm.
            ruleOwner.raiseOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE,
                                            actionComponent.createOperationalRuleKey(pAbstractOperation, pKey),
                                            "",
                                            pMessage,
                                            null,
                                            true);
        }

        @Override
        public void clearOperationalAlarm(AbstractOperation pAbstractOperation, String pKey)
        {
            ruleOwner.clearOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE,
                                            actionComponent.createOperationalRuleKey(pAbstractOperation, pKey));
        }

        @Override
        public ActionComponent getActionComponent()
        {
            return actionComponent;
        }

        @Override
        public String getName()
        {
            return actionComponent.getName();
        }

        @Override
        public int compareTo(Action pAction)
        {
            // Negative when this action's order is lower, so sorting puts lower orders first.
            // Equal orders compare as 0, and Collections.sort is stable, so such actions keep
            // their current relative order.
            return actionComponent.getOrder() - pAction.actionComponent.getOrder();
        }

        @Override
        public String toString()
        {
            return "Action(" + actionComponent.getId() + ", " + actionComponent.getName() + ", "
                    + actionComponent.getOrder() + ")";
        }

        /**
         * When a new ACTION component arrives, the old component's operational alarms are cleared
         * with the old filter before the swap. clear() then drops pairs and clears again with the
         * new filter. Previous severities are kept.
         */
        @Override
        public void applyConfiguration(final Map<ComponentType, Component> pComponents) throws ADKException
        {
            for (Component component : pComponents.values())
            {
                if (component.getComponentType() == ComponentType.ACTION)
                {
                    ruleOwner.clearMatchingAlarms(actionComponent.createOperationalAlarmFilter());
                    actionComponent = (ActionComponent) component.cast();
                    this.clear();                    
                    
                }
            }
        }

        public List<RuleAlarmPair>  getRunAgainActionPairs()
        {
            // Returns a copy, so callers can iterate while the map changes.
            return new ArrayList<>(runAgainActionPairs.values());
        }

        @Override
        public void logAction(AgentLogManager.LogLevel pLogLevel, Rule pRule, Alarm pAlarm, ActionComponent pActionComponent, AbstractOperation pAbstractOperation, String pMessage)
        {
            AgentLogManager.logAction(pLogLevel, pRule, pAlarm, pActionComponent, pAbstractOperation, pMessage);
        }
        
        public void setPreviousSeverity(String pActionKey, Severity pSeverity)
        {
            // Used when persisted severities are reloaded; marks the severities dirty so they are
            // written back out.
            previousSeverities.put(pActionKey, pSeverity);
            persistPreviousSeverities = true;
        }

        public String getId()
        {
            return actionComponent.getId();
        }

        /**
         * Stores a pair whose action is to be run again later.
         * @param pRuleAlarmPair
         */
        public void putRunAgainAction(RuleAlarmPair pRuleAlarmPair)
        {
            // Unlike runActionAgainLater, takes a pair that already exists, as built from
            // persisted data, and replaces any pair already stored under its key.
            runAgainActionPairs.put(pRuleAlarmPair.getActionKey(),  pRuleAlarmPair);
            persistPairs = true;
        }

        /**
         * @param pRuleAlarmPair
         */
        public void putCheckLater(RuleAlarmPair pRuleAlarmPair)
        {
            // Unlike checkAlarmLater, this replaces an existing check-later pair under the same
            // key.
            checkLaterPairs.put(pRuleAlarmPair.getActionKey(), pRuleAlarmPair);
            persistPairs = true;
        }

        public boolean isAnySeverityPresent()
        {
            // Used by persistData to decide whether an existing severities file must be kept.
            return !previousSeverities.isEmpty();
        }

        public boolean isAnyPairPresent()
        {
            return !checkLaterPairs.isEmpty() || !runAgainActionPairs.isEmpty();
        }
    }

    /**
     * Storable, so that it can be persisted between restarts
     * 
     * This allows the recreation of runAgain commands after an agent restart,
     * because we can remember the target rule and alarm.
     */
    public class RuleAlarmPair implements Storable
    {
        /**
         * Written at the start of each record; the reading constructor reads it and ignores it.
         */
        private final static int VERSION = 1;

        /**
         * Live objects while running; after a reload they come from lookups by path and key.
         */
        private Rule rule;
        private Alarm alarm;
        /**
         * Captured at construction, so the alarm can still be found by key after the alarm object
         * has been replaced or reloaded.
         */
        private String actionKey; 
        /**
         * Compared with System.currentTimeMillis(), so it uses the same millisecond clock.
         */
        private long timeToCheckAt;
        /**
         * True for run-again pairs and false for check-later pairs; it decides which map
         * reloadPair puts the pair into.
         */
        private boolean isRepeat;
        /**
         * Lets reloadPair attach the pair to the same Action through the id map.
         */
        private String actionId;
        
        public RuleAlarmPair(Action pAction, Rule pRule, Alarm pAlarm, long pTimeToCheckAt, boolean pIsRepeat)
        {
            assert (pRule != null) : "pRule is a required argument";
            assert (pAlarm != null) : "pAlarm is a required argument";
            this.actionId = pAction.getId();
            this.rule = pRule;
            this.alarm = pAlarm;
            actionKey = alarm.getActionKey();
            this.timeToCheckAt = pTimeToCheckAt;
            this.isRepeat = pIsRepeat;
        }
        
        public Alarm findExistingAlarm(RuleOwner pRuleOwner)
        {
            // With a live alarm, the rule owner returns its current version; without one, the
            // alarm is resolved from the stored action key.
            if (alarm != null)
            {
                return pRuleOwner.findExistingAlarm(alarm);
            }
            return findAlarmUsingActionKey(actionKey);
        }

        public String getActionKey()
        {
            return actionKey;
        }
        
        public RuleAlarmPair()
        {
            // Integer.MIN_VALUE is widened to long here and tested by isEOFMarker.
            timeToCheckAt = Integer.MIN_VALUE; // marks the end of the persisted pairs
        }

        /**
         * Constructor from persisted form.
         * 
         * @param dataInputter
         * @throws IOException
         */
        public RuleAlarmPair(DataInputter dataInputter) throws IOException
        {
            // Fields are read in the same order store writes them: version, action id, optional
            // rule path, optional action key, isRepeat, time.
            dataInputter.readInt(); // version
            
            actionId = dataInputter.readString();
            
            if (dataInputter.isNextObjectNotNull())
            {
                // The rule path is resolved through the outer executor's rule owner at load time.
                rule = (Rule) ruleOwner.findRuntimeObject(new DefinitionPath(dataInputter.readString()));
            }
            if (dataInputter.isNextObjectNotNull())
            {
                actionKey = dataInputter.readString();
                alarm = findAlarmUsingActionKey(actionKey);
            }
            isRepeat = dataInputter.readBoolean();
            timeToCheckAt = dataInputter.readLong();
        }

        @Override
        public void store(DataOutputter pDataOutputter) throws IOException
        {
            pDataOutputter.writeInt(VERSION);
            pDataOutputter.writeString(actionId);
            // A null marker comes before each optional field, so the reader knows whether a value
            // follows.
            if (pDataOutputter.nullMarkerWrittenWasNotNull(rule))
            {
                pDataOutputter.writeString(rule.getDefinitionPath().toString());
            }
            if (pDataOutputter.nullMarkerWrittenWasNotNull(actionKey))
            {
                pDataOutputter.writeString(actionKey);
            }
            pDataOutputter.writeBoolean(isRepeat);
            pDataOutputter.writeLong(timeToCheckAt);
        }

        public void reloadPair(Map<String, Action> pActionMap, RuleOwner pRuleOwner, boolean pAcknowledgedOnly)
        {
            // The alarm is looked up again from the key, because the alarm found at load time may
            // have changed by the time data is applied.
            alarm = findAlarmUsingActionKey(actionKey);
            // Attached only when its alarm exists, its acknowledgement state equals the requested
            // pass, and its action is still configured.
            if (alarm != null && alarm.isRequiringAcknowledgement() == pAcknowledgedOnly)
            {
                Action action = pActionMap.get(actionId);
                if (action != null)
                {
                    if (isRepeat)
                    {
                        action.putRunAgainAction(this);
                    }
                    else
                    {
                        action.putCheckLater(this);
                    }
                }
            }
        }

        boolean isEOFMarker(){return timeToCheckAt == Integer.MIN_VALUE;} // see how this pair is loaded and saved

        /**
         * @return the isRepeat
         */
        public boolean isRepeat()
        {
            return isRepeat;
        }

        /**
         * @param pAlarm the alarm to set
         */
        public void setAlarm(Alarm pAlarm)
        {
            alarm = pAlarm;
        }

        /**
         * Returns the alarm of this pair, which may have been replaced by the
         * alarm found with findExistingAlarm().
         * @return
         */
        public Alarm getAlarm()
        {
            return alarm;
        }

        public Rule getRule()
        {
            return rule;
        }

        /**
         * @return
         */
        public boolean isTimeToExecute()
        {
            // Due once the current time reaches timeToCheckAt; for example, a time one minute
            // ahead stays false until that minute has passed.
            return System.currentTimeMillis() >= timeToCheckAt;
        }

        public long getTimeToCheckAt()
        {
            return timeToCheckAt;
        }
        
        @Override
        public String toString()
        {
            // rule and alarm could be null if loaded after an agent restart
            return "RuleAlarmPair(" + rule.getDefinitionPath() + ", " + alarm.getKey() + ")";
        }

    }

    
    /**
     * One persisted previous severity, holding the action id, the alarm action key and the
     * Severity ordinal.
     */
    class PersistedSeverity implements Storable
    {
        private final static int VERSION = 1;

        private String actionId;
        private String actionKey;
        /**
         * Stored as the enum ordinal, so a record's meaning depends on the order of Severity's
         * constants.
         */
        private int severityOrdinal;
        
        public PersistedSeverity()
        {
            // for eofMarker
            this.actionId   = ""; 
            this.actionKey  = ""; 
            // Only this marker uses Integer.MIN_VALUE, and isEOFMarker tests for it.
            this.severityOrdinal = Integer.MIN_VALUE;
        }

        PersistedSeverity(Action pAction, String pActionKey, Severity pSeverity)
        {
            this.actionId  = pAction.getId(); 
            this.actionKey = pActionKey;
            this.severityOrdinal = pSeverity.ordinal();
        }
        
        PersistedSeverity(DataInputter in) throws IOException
        {
            // Read order matches store: version (ignored), action id, action key, ordinal.
            in.readInt(); // version
            this.actionId  = in.readString();
            this.actionKey = in.readString();
            this.severityOrdinal = in.readInt();
        }

        @Override
        public void store(DataOutputter out) throws IOException
        {
            out.writeInt(VERSION);
            out.writeString(actionId);
            out.writeString(actionKey);
            out.writeInt(severityOrdinal);
        }
        
        boolean isEOFMarker(){return severityOrdinal == Integer.MIN_VALUE;}

        void reloadSeverity(Map<String, Action> pActionMap, RuleOwner ruleOwner, boolean acknowledgedOnly)
        {
            Alarm alarm = findAlarmUsingActionKey(actionKey);
            // Same gate as reloadPair: the alarm must exist, match the acknowledgement pass, and
            // belong to a configured action.
            if (alarm != null && alarm.isRequiringAcknowledgement() == acknowledgedOnly)
            {
                Action action = pActionMap.get(actionId);
                if (action != null)
                {
                   // The ordinal indexes Severity.values(); for example, a stored 2 becomes the
                   // third constant. It is stored under the found alarm's current action key
                   // rather than the stored text.
                   action.setPreviousSeverity(alarm.getActionKey(), Severity.values()[severityOrdinal]);
                }
            }
        }
    }
    
    /**
     * Creates an accessor for tests.
     *
     * @return
     */
    public AlarmActionExecutorTestAccessor getTestAccessor()
    {
        // Each call returns a new accessor over this executor's live action list.
        return new AlarmActionExecutorTestAccessor();
    }


    public class AlarmActionExecutorTestAccessor
    {
        public Action getFirstAction()
        {
            // Requires at least one action; an empty list makes get(0) throw.
            return actionList.get(0);
        }

        public List<RuleAlarmPair> getRunAgainPairs()
        {
            return actionList.get(0).getRunAgainActionPairs();
        }

        public int getActionCount()
        {
            return actionList.size();
        }
    }

    /**
     * Find alarm that matches the data in the key. 
     * @param pActionKey
     * @return
     */
    Alarm findAlarmUsingActionKey(String pActionKey)
    {
        // Parses the key by splitting on "~": part 0 is the rule runtime path, part 1 the alarm
        // key, where a reserved marker stands for no key, and part 2 the first-raised time.
        // Example: "p~k~500" calls getAlarm(p, "k", 500). "p~k", or a time that does not parse and
        // so falls back to -1, calls getLatestAlarm(p, "k").
        Alarm alarm = null;
        String[] split = pActionKey.split("~");
        if (split.length > 0)
        {
            long timeFirstRaised = -1;
            String alarmKey = null;
            DefinitionPath ruleRuntimeDefnPath = new DefinitionPath(split[0]);
            if (split.length > 1)
            {
                alarmKey = split[1];
                if (alarmKey.equals("!!!!!!!!!!EMPTY_KEY$$$$$$$$$$$$$"))
                {
                    alarmKey = null;
                }
            }
            if (split.length > 2)
            {
                timeFirstRaised = NumberUtils.parseLong(split[2], -1);
            }

            if (timeFirstRaised < 0)
            {
                alarm = ruleOwner.getLatestAlarm(ruleRuntimeDefnPath, alarmKey);
            } 
            else
            {
                alarm = ruleOwner.getAlarm(ruleRuntimeDefnPath, alarmKey, timeFirstRaised);
            }
        }
        return alarm;
    }

    /**
     * Fires due deferred pairs for every action in order, then writes the files once for all
     * actions rather than once per action.
     */
    public void possiblyExecuteDeferredStuff(boolean deleteIfNoAlarm)
    {
        for (Action action : actionList)
        {
            action.possiblyExecuteDeferredStuff(deleteIfNoAlarm);
        }
        this.persistData();
    }
    
    @Override
    public String toString()
    {
        return "AlarmActionExecutor(" + ruleOwner.getMonitoredEntityName() + ")";
    }

    @Override
    public void logAction(AgentLogManager.LogLevel pLogLevel, Rule pRule, Alarm pAlarm, ActionComponent pActionComponent, AbstractOperation pOperation, String pMessage)
    {
        // Forwards to the shared log manager without changing the arguments.
        AgentLogManager.logAction(pLogLevel, pRule, pAlarm, pActionComponent, pOperation, pMessage);
    }
}
