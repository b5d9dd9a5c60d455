package com.raldaro.adk.runtime.me;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.LucyProcedureComponent;
import com.raldaro.adk.configuration.component.Outage;
import com.raldaro.adk.configuration.component.OutagesComponent;
import com.raldaro.adk.configuration.component.RuleThresholdsComponent;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.alarm.AlarmOwner;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.connection.ConnectionOwner;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureDefinition;
import com.raldaro.adk.runtime.procedure.ProcedureExecutionKey;
import com.raldaro.adk.runtime.procedure.ProcedureOwner;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.ProcedureResultHandler;
import com.raldaro.adk.runtime.procedure.ProcedureSubscription;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.JobFilter;
import com.raldaro.adk.runtime.service.concurrency.RemovalJobFilter;
import com.raldaro.adk.runtime.service.lucy.LucyService;
import com.raldaro.adk.util.collection.CombiningMapSupplier;
import com.raldaro.adk.util.log.Log;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

@SuppressWarnings( { "MethodNamingConvention", "MethodParameterNamingConvention" } )
public class MonitoredEntity extends RuntimeObject
        implements ConnectionOwner, ProcedureOwner, RuleOwner, AlarmOwner, CombiningMapSupplier, ProcedureResultHandler {
    private static final Log log = new Log( MonitoredEntity.class );
    // runtime map of DefinitionPath to Procedure objects
    private final Map<DefinitionPath, Procedure> procedures = new HashMap<DefinitionPath, Procedure>( 64, .5f );
    private final Map<String, Outage> outages = new HashMap<String, Outage>( 16 );
    private final Map<DefinitionPath, Rule> rules = new HashMap<DefinitionPath, Rule>( 64, .5f );
    // runtime map of procedure subscriptions
    private final Map<ProcedureExecutionKey, ProcedureSubscriptions> procedureSubscriptionsMap =
            new HashMap<ProcedureExecutionKey, ProcedureSubscriptions>( 64, .5f );
    private final ConcurrentMap<ProcedureExecutionKey, Long> procedurePlaybackTimes =
            new ConcurrentHashMap<ProcedureExecutionKey, Long>( 64, .5f );
    private final MonitoredEntityOwner meOwner;
    private final DataService dataService;
    private final SSRService ssrService;
    private final JobOwner jobOwner = new MonitoredEntityJobOwner();
    private final LucyService lucyService;

    // Registers a subscription for its execution key. When not connected, an empty result is fed
    // back first and the subscription is still stored. When connected, a procedure disabled by its
    // on-error action gets no subscription at all.
    private void doSubscribe( ProcedureSubscription procedureSubscription ) {
        if ( log.isDebug() ) {
            log.debug( toDebugString() + ".doSubscribe(" + procedureSubscription + ")" );
        }
        Procedure procedure = procedures.get( procedureSubscription.getDefinitionPath() );
        if ( procedure == null ) {
            log.error( "Subscription error; procedure " + procedureSubscription.getDefinitionPath() + " not found" );
            return;
        }
        // If not connected then feed back an empty result so that the subscriber knows the current state
        if ( getMonitoredEntityState() != MonitoredEntityState.CONNECTED ) {
            procedureSubscription.handleProcedureResult(
                    procedure.getDefinitionPath(), createEmptyProcedureResult( procedure ), null, null );
        }
        else {
            // don't allow subscriptions to be made to procedures that are disabled.
            if ( procedure.isDisabledByOnErrorAction() ) {
                log.debug( procedure + " is disabled by on error action; subscriptions not allowed" );
                return;
            }
        }
        ProcedureSubscriptions procedureSubscriptions =
                procedureSubscriptionsMap.get( procedureSubscription.getProcedureExecutionKey() );
        if ( procedureSubscriptions == null ) {
            if ( log.isDebug() ) {
                log.debug( toDebugString() + ".doSubscribe(" + procedureSubscription + ") - create new ProcedureSubscriptions" );
            }
            procedureSubscriptions = new ProcedureSubscriptions( procedureSubscription, procedure );
            procedureSubscriptionsMap.put( procedureSubscription.getProcedureExecutionKey(), procedureSubscriptions );
            // A job is only created when the entity is enabled, not destroyed and not in an
            // outage; otherwise the subscriptions stay in the map with no job.
            if ( !isDisabled() && !getMonitoredEntityState().isDestroyed() && !getMonitoredEntityState()
                    .inOutage() ) {
                findOrCreateJobForSubscriptions( procedure, procedureSubscriptions );
            }
        }
        else {
            if ( log.isDebug() ) {
                log.debug( toDebugString() + ".doSubscribe(" + procedureSubscription + ") - found existing ProcedureSubscriptions" );
            }
            // if not available queue up subscription so that when we get back to available
            // then the subscription will be taken care of
            if ( getMonitoredEntityState() == MonitoredEntityState.CONNECTED ) {
                NonInteractiveProcedureJob job = findJobForSubscriptions( procedureSubscriptions );
                if ( job == null ) {
                    if ( log.isDebug() ) {
                        log.debug( toDebugString() + ".doSubscribe(" + procedureSubscription +
                                ") - created new Job for first subscription " + job );
                    }
                    procedureSubscriptions.addSubscription( procedureSubscription );
                    if ( procedure.isRescheduledDueToSubscription() ) {
                        procedureSubscriptions.createAndQueueProcedureJob();
                    }
                    else if ( log.isDebug() ) {
                        log.debug( toDebugString() + ".doSubscribe(" + procedureSubscription + ") - procedure too heavy to start" );
                    }
                }
                else {
                    // we may either be able to reschedule
                    procedureSubscriptions.addSubscription( procedureSubscription );
                    if ( procedure.isRescheduledDueToSubscription() ) {
                        long oldExecutionInterval = job.timeUntilNextExecution();
                        long newInterval = job.timeUntilNextExecution();
                        if ( oldExecutionInterval == newInterval ) {
                            if ( log.isDebug() ) {
                                log.debug( toDebugString() + ".doSubscribe(" + procedureSubscription +
                                        ") - Job already has required interval " + newInterval + " " + job );
                            }
                        }
                        else {
                            if ( log.isDebug() ) {
                                log.debug( toDebugString() + ".doSubscribe(" + procedureSubscription +
                                        ") - reschedule Job with interval " + newInterval + " " + job );
                            }
                            // A running or cancelled job is left alone; only a waiting job is
                            // rescheduled.
                            if ( !job.isRunning() && !job.isCancelled() ) {
                                job.reschedule();
                            }
                        }
                    }
                    else if ( log.isDebug() ) {
                        log.debug( toDebugString() + ".doSubscribe(" + procedureSubscription +
                                ") - job is too heavy to reschedule" + job );
                    }
                }
            }
            else // queue up until it becomes available
            {
                if ( log.isDebug() ) {
                    log.debug( toDebugString() + ".doSubscribe(" + procedureSubscription + ") - ME not available" );
                }
                procedureSubscriptions.addSubscription( procedureSubscription );
            }
        }
    }

    // The procedure may be null, in which case it is looked up by the subscriptions' path, and
    // nothing happens if it is not registered.
    private void findOrCreateJobForSubscriptions( Procedure pProcedure, ProcedureSubscriptions procedureSubscriptions ) {
        Procedure procedure = pProcedure;
        if ( procedure == null ) {
            procedure = getProcedure( procedureSubscriptions.getDefinitionPath() );
            if ( procedure == null ) { return; }
        }

        // procedures that may be rescheduled reuse an existing job or get a new one
        if ( procedure.isRescheduledDueToSubscription() ) {
            NonInteractiveProcedureJob job = findJobForSubscriptions( procedureSubscriptions );
            if ( job == null ) {
                if ( log.isDebug() ) {
                    log.debug( toDebugString() + ".doSubscribe(" + procedureSubscriptions +
                            ") - created new Job for subsequent subscription" );
                }
                job = procedureSubscriptions.createAndQueueProcedureJob();
            }
            else {
                if ( !job.isRunning() && !job.isCancelled() ) {
                    job.reschedule();
                }
                if ( log.isDebug() ) {
                    log.debug( toDebugString() + ".findJobForSubscriptions(" + procedureSubscriptions +
                            ") - rescheduled Job for subsequent subscription" );
                }
            }
        }
        else {
            if ( log.isDebug() ) {
                log.debug( toDebugString() + ".doSubscribe(" + procedureSubscriptions + ") - heavy procedure cannot be rescheduled" );
            }
            // We can't reschedule heavy procedures therefore prepare the feedback of the current/latest status
            ProcedureResult procedureResult = getLatestProcedureResult( procedureSubscriptions.getProcedureExecutionKey() );
            // If not currently available then build a new report otherwise return status that we have cached.
            if ( procedureResult == null ) {
                // With no cached result, a result stamped with time 0 is built so the subscribers
                // still receive a status.
                procedureResult = new ProcedureResult( procedure, 0L );
            }
            procedureSubscriptions.handleProcedureResult( procedureSubscriptions.getDefinitionPath(), procedureResult,
                    procedureSubscriptions.getProcedureExecutionKey().getArguments(), procedure );
        }
    }

    // Cancelled jobs are excluded and active ones included. If more than one matches, the error is
    // logged and the first match is used anyway; returns null when none match.
    private NonInteractiveProcedureJob findJobForSubscriptions( ProcedureSubscriptions procedureSubscriptions ) {
        final ProcedureExecutionKey procedureExecutionKey = procedureSubscriptions.getProcedureExecutionKey();
        List<Job> matchingJobs = findMatchingJobsIncludingActive( new JobFilter() {
            public boolean matches( Job job ) {
                return !job.isCancelled() && NonInteractiveProcedureJob.isProcedureJobWithKey( job, procedureExecutionKey );
            }
        } );
        if ( matchingJobs.isEmpty() ) { return null; }
        if ( matchingJobs.size() > 1 ) {
            log.error( this + " found more than one NonInteractiveProcedureJob with key " +
                    procedureSubscriptions.getProcedureExecutionKey() );
        }
        return (NonInteractiveProcedureJob) matchingJobs.get( 0 );
    }

    // Writes a stopped result for the procedure and returns it
    private ProcedureResult writeStoppedRecord( Procedure procedure, Arguments arguments, long timeStamp, String reason ) {
        // The stopped result goes straight to the data service rather than through this entity's
        // own result handling.
        ProcedureResult stoppedResult = procedure.createStoppedResult( arguments, timeStamp, reason );
        dataService.handleProcedureResult( procedure.getDefinitionPath(), stoppedResult, arguments, procedure );
        return stoppedResult;
    }

    // A stopped record is written only when no matching job is found for this path and argument
    // set, and only for a registered procedure. The path is made ME-relative first so it compares
    // equal to the job paths and the procedure map keys.
    public void procedureStopped( DefinitionPath pProcedurePath, final Arguments arguments,
                                  long timeStamp, String reason ) {
        DefinitionPath procedurePath = toPathWithME( pProcedurePath );
        final DefinitionPath procedurePathFinal = procedurePath;

        // If we can't find a running job for this data then we will write a stopped record to the SSR
        List<Job> procedureJobs = findMatchingJobs( new JobFilter() {
            public boolean matches( Job job ) {
                return job instanceof NonInteractiveProcedureJob && ((NonInteractiveProcedureJob) job).getDefinitionPath()
                        .equals( procedurePathFinal ) && ((NonInteractiveProcedureJob) job).getArguments()
                        .equals( arguments );
            }
        } );
        if ( procedureJobs.isEmpty() ) {
            Procedure procedure = procedures.get( procedurePath );
            if ( procedure != null ) {
                writeStoppedRecord( procedure, arguments, timeStamp, reason );
            }
        }
    }

    private ProcedureSubscriptions findProcedureSubscriptions( ProcedureExecutionKey procedureSubscriptionKey ) {
        return procedureSubscriptionsMap.get( procedureSubscriptionKey );
    }

    // Called when we want to turn off a particular subscription collection
    public void unsubscribe( final ProcedureSubscription procedureSubscription ) {
        if ( log.isDebug() ) {
            log.debug( toDebugString() + ".unsubscribe(" + procedureSubscription + ")" );
        }
        assert procedureSubscription.getDefinitionPath()
                .containsType( DefinitionType.MONITORED_ENTITY ) : "Procedure subscription path (" +
                procedureSubscription.getDefinitionPath() + ") must contain a monitored entity type";

        if ( !getMonitoredEntityState().isDestroyed() ) {
            // remove all SubscribeJobs for this subscription
            int removedJobCount = removeMatchingJobs( new RemovalJobFilter() {
                public boolean matches( Job job ) {
                    boolean matches = job instanceof SubscribeJob && ((SubscribeJob) job)
                            .isForProcedureSubscription( procedureSubscription );
                    if ( log.isDebug() && matches ) {
                        log.debug( MonitoredEntity.this.toDebugString() + ".unsubscribe() - removed job " + job );
                    }
                    return matches;
                }

                public String getRemovalReason() {
                    return "unsubscribed";
                }
            } );
            if ( removedJobCount == 0 ) {
                queueJob( new UnsubscribeJob( jobOwner, procedureSubscription ), "unsubscribe" );
            }
        }
    }

    private void doUnsubscribe( ProcedureSubscription procedureSubscription ) {
        if ( log.isDebug() ) {
            log.debug( toDebugString() + ".doUnsubscribe(" + procedureSubscription + ")" );
        }
        ProcedureSubscriptions procedureSubscriptions =
                procedureSubscriptionsMap.get( procedureSubscription.getProcedureExecutionKey() );
        if ( procedureSubscriptions == null ) {
            if ( log.isDebug() ) {
                log.debug( toDebugString() + ".doUnsubscribe(" + procedureSubscription + ") - no subscriptions found" );
            }
            return;
        }
        // The job is looked up before the subscription is removed so it can still be rescheduled
        // or cancelled after the map entry is dropped.
        NonInteractiveProcedureJob job = findJobForSubscriptions( procedureSubscriptions );
        // The collection's entry is dropped from the map only when removeSubscription returns
        // true.
        if ( procedureSubscriptions.removeSubscription( procedureSubscription ) ) {
            procedureSubscriptionsMap.remove( procedureSubscription.getProcedureExecutionKey() );
            if ( log.isDebug() ) {
                log.debug( toDebugString() + ".doUnsubscribe(" + procedureSubscription + ") - removed last subscription from " + job );
            }
        }
        if ( log.isDebug() ) {
            log.debug( toDebugString() + ".doUnsubscribe(" + procedureSubscription + ") - reschedule job " + job );
        }
        if ( getMonitoredEntityState() == MonitoredEntityState.CONNECTED ) {
            if ( job != null ) {
                Procedure procedure = getProcedure( procedureSubscription.getDefinitionPath() );
                if ( procedure.isRescheduledDueToSubscription() ) {
                    // Both argument sets are filled with the procedure's defaults so that omitted
                    // and explicitly defaulted arguments compare equal.
                    Arguments procedureArguments = Arguments.createArguments( procedure.getArguments(), true );
                    procedureArguments = procedureArguments.toArgumentsWithDefaults( procedure );
                    Arguments jobArguments = job.getArguments().toArgumentsWithDefaults( procedure );
                    // A running job is not touched. A waiting job with the procedure's own
                    // arguments is rescheduled, and one with other arguments is cancelled.
                    if ( job.isRunning() ) {
                        if ( log.isDebug() ) {
                            log.debug( toDebugString() + ".doUnsubscribe(" + procedureSubscription + ") - job still running " + job );
                        }
                    }
                    else if ( jobArguments.equals( procedureArguments ) ) {
                        job.reschedule();
                    }
                    else // arguments have changed therefore cancel the job
                    {
                        job.cancelWithReason( "unsubscribed" );
                    }
                }
            }
        }
    }

    private void doAddProcedure( Definition procedureDefinition, DefinitionPath procedurePath )
            throws ADKException {
        if ( log.isDebug() ) {
            log.debug( toDebugString() + ".doAddProcedure(" + procedurePath + ")" );
        }
        // Procedures are keyed by their ME-relative path, the same form getProcedure looks up.
        DefinitionPath meRelativePath = toPathWithME( procedurePath );
        Procedure procedure = new Procedure(
                new ProcedureDefinition( getDefinitionProvider(), meRelativePath ), this,
                getRuntimeDefinition().getDefinitionProvider() );
        putProcedure( procedure );

        if ( getMonitoredEntityState() == MonitoredEntityState.CONNECTED ) {
            // A job is queued on add only for background procedures and only while connected.
            if ( procedure.isRunInBackground() ) {
                queueJob( new NonInteractiveProcedureJob( jobOwner, procedure,
                        Boolean.TRUE ), getMonitoredEntityName() );
                if ( log.isDebug() ) {
                    log.debug( toDebugString() + ".doAddProcedure(" + procedure + ") - queued" );
                }
            }
            else {
                if ( log.isDebug() ) {
                    log.debug( toDebugString() + ".doAddProcedure(" + procedure + ") - not background job" );
                }
            }
        }
    }

    private void saveResultToSSR( ProcedureResult procedureResult, Procedure procedure, Arguments pArguments,
                                  boolean updateProcedureHistory ) {
        if ( procedureResult != null && ssrService != null ) {

            // Failed results are never written to the SSR or its history.
            if ( procedureResult.hasFailed() ) {
                return;
            }

            ssrService.addFacts( procedureResult.toFacts() );
            // The current-state facts are always added; history is written only when asked for.
            if ( !updateProcedureHistory ) { return; } // only persist the 'current state' to the SSR
            saveResultToHistory( procedureResult, procedure, pArguments );
        }
    }

    private void saveResultToHealthCheck( ProcedureResult procedureResult, Procedure procedure, Arguments arguments,
                                          boolean saveToHistory ) {
        if ( procedureResult != null && lucyService != null ) {
            if ( procedureResult.hasFailed() ) {
                return;
            }

            LucyProcedureComponent procedureLucyComponent =
                    (LucyProcedureComponent) procedure.getRuntimeDefinition().getComponent(
                            ComponentType.LUCY_PROCEDURE );
            assert procedureLucyComponent != null : "Lucy component is missing";
            // The result goes to the health check only when the collector is not writing XML.
            if ( !procedureLucyComponent.isCollectorWritingXML() ) {
                lucyService.addProcedureResultToHealthCheck( procedureResult, procedureLucyComponent
                        .getCollectionName() );
            }
            // History is kept unless the procedure's retention mode is NEVER.
            if ( procedure.getDataRetentionMode() != Procedure.DataRetentionMode.NEVER ) {
                saveResultToHistory( procedureResult, procedure, arguments );
            }
        }
    }

    private void saveResultToMobileMonitoring( final ProcedureResult procedureResult, final Procedure procedure,
                                               final Arguments arguments, final boolean saveToHistory ) {

        if ( null != procedureResult && null != lucyService ) {
            // Failed results are skipped entirely, and history is written only when saveToHistory
            // is set.
            if ( procedureResult.hasFailed() ) { return; }

            lucyService.addProcedureResultToMobileMonitoring( procedureResult, procedure );

            if ( saveToHistory ) {
                saveResultToHistory( procedureResult, procedure, arguments );
            }
        }
    }

    // Returns whether the result was passed to the owner's handler. The key is the execution key,
    // so each argument set of a procedure is throttled separately.
    private boolean savedToPlayback( Procedure procedure, ProcedureResult procedureResult,
                                     ProcedureExecutionKey procedureExecutionKey ) {
        boolean persistNow;
        Long lastTimeDataWasPersisted = procedurePlaybackTimes.get( procedureExecutionKey );
        // With no earlier entry, the last persist time counts as 0, so the first result for a key
        // is persisted whenever its finish time plus 1000 reaches the minimum period.
        if ( lastTimeDataWasPersisted == null ) {
            lastTimeDataWasPersisted = 0L;
        }

        // The 1000 slack lets a result that finishes up to 1000 before the full minimum period
        // still be persisted. Example: last persisted at 5000 with a minimum period of 6000; a
        // finish time of 10000 gives 10000 - 5000 + 1000 = 6000 >= 6000, so it is persisted, while
        // 9999 is skipped.
        persistNow = procedureResult.getFinishTime() - lastTimeDataWasPersisted + 1000L >= procedure
                .getMinimumPersistencePeriod();
        if ( !persistNow ) {
            // A change of exit status since the latest result forces persistence, so a status
            // transition is recorded even inside the minimum period.
            ProcedureResult latestProcedureResult = getLatestProcedureResult( procedureExecutionKey );
            // persist anyway when the exit status has changed since the latest result
            if ( latestProcedureResult != null
                    && latestProcedureResult.getExitStatus() != procedureResult.getExitStatus() ) {
                persistNow = true;
            }
        }

        if ( persistNow ) { // has minPeriod elapsed since last time we recorded this
            if ( meOwner.getProcedureResultHandler() != null ) {
                meOwner.getProcedureResultHandler().handleProcedureResult( procedure.getDefinitionPath(),
                        procedureResult, null, null );
            }
            // The time is stored only when a result is persisted, so the period is measured from
            // the last saved result rather than from the last one seen.
            procedurePlaybackTimes.put( procedureExecutionKey, new Long( procedureResult.getFinishTime() ) );
            if ( log.isDebug() ) {
                log.debug( this + ".possiblySaveToPlayback(" + procedureExecutionKey + ") - persisted" );
            }
        }
        else {
            if ( log.isDebug() ) {
                log.debug( this + ".possiblySaveToPlayback(" + procedureExecutionKey + ") - skipped" );
            }
        }
        return persistNow;
    }

    public Collection<Procedure> getProcedures() {
        // A read-only view over the live map, so it reflects later additions and removals.
        return Collections.unmodifiableCollection( procedures.values() );
    }

    public Map<String, Outage> getOutages() {
        // Returns the live map itself, not a copy.
        return outages;
    }

    private void initOutages() {
        // get outages from me definition, readd to outages map.
        OutagesComponent outageComponent = (OutagesComponent) getRuntimeDefinition()
                .getComponent( ComponentType.OUTAGES );

        if ( outageComponent != null ) {
            // get the outages from the component and then build map
            // first clear out all existing outages.
            Collection<Outage> outageCollection = outageComponent.getOutages();
            // Existing outages are cleared only when the definition has an outages component;
            // without one the previous map is kept.
            outages.clear();

            for ( Outage outage : outageCollection ) {
                // set the monitored entity for the outage
                outage.setMonitoredEntityName( getMonitoredEntityName() );
                // put into outage map.
                outages.put( outage.getId(), outage );
            }
        }
    }

    private void putProcedure( Procedure procedure ) {
        assert procedure.getDefinitionPath()
                .containsType( DefinitionType.MONITORED_ENTITY ) : "Procedure path (" +
                procedure.getDefinitionPath() + ") must contain a monitored entity type";
        // Ignored procedures are kept out of the procedure map, and their rules are not added.
        if ( procedure.isIgnored() ) {
            if ( log.isDebug() ) {
                log.debug( this + ".putProcedure - skipped ignored procedure " +
                        procedure.getDefinitionPath() );
            }
        }
        else {
            procedures.put( procedure.getDefinitionPath(), procedure );
            procedure.addRulesToMap( rules );
        }
    }

    public Procedure getProcedure( DefinitionPath procedurePath ) {
        return procedures.get( toPathWithME( procedurePath ) );
    }

    // Looks the rule up in the single package for this entity's technology, then in the template
    // definition if the package's rule has no thresholds component. If no package, rule or
    // thresholds are found, Double.MAX_VALUE is returned.
    public double getHighestThresholdValue( String ruleName ) {
        // if no threshold found for this rule return maximum value to ensure that
        // any value will be under required threshold.
        double highestThresholdValue = Double.MAX_VALUE;
        MonitoredEntityDefinition monitoredEntityDefinition = (MonitoredEntityDefinition) getRuntimeDefinition();

        // use the technology to find the package holding the rule
        DefinitionPath technologyPath = monitoredEntityDefinition.getTechnologyPath();

        Collection<PersistentDefinition> packagesByTechnology = meOwner.getPackagesByTechnology( technologyPath );
        if ( packagesByTechnology.size() > 0 ) {
            // With assertions disabled, the first package is used when there are several.
            assert packagesByTechnology.size() == 1 : "Expected only one package";
            PersistentDefinition packageDefinition = packagesByTechnology.iterator().next();
            String packageName = packageDefinition.getName();
            DefinitionPath rulePath = new DefinitionPath( DefinitionPathConstants.AGENT, DefinitionType.PACKAGE,
                    packageName, DefinitionType.RULE, ruleName );
            PersistentDefinition definition = monitoredEntityDefinition.getDefinitionProvider()
                    .findDefinitionInHierarchy( rulePath );
            if ( definition != null ) {
                RuleThresholdsComponent ruleThresholdsComponent =
                        (RuleThresholdsComponent) definition.getComponent( ComponentType.RULE_THRESHOLDS );
                if ( ruleThresholdsComponent == null ) {
                    definition = getTemplateDefinition().findDefinitionInHierarchy( rulePath );
                    if ( definition != null ) {
                        ruleThresholdsComponent =
                                (RuleThresholdsComponent) definition.getComponent( ComponentType.RULE_THRESHOLDS );
                    }
                }
                if ( ruleThresholdsComponent != null ) {
                    highestThresholdValue = ruleThresholdsComponent.getHighestThresholdValue();
                }
            }
        }
        return highestThresholdValue;
    }
}
