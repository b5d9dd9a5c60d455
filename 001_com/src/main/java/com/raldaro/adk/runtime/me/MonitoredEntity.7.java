package com.raldaro.adk.runtime.me;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.alarmaction.AlarmActionExecutor;
import com.raldaro.adk.configuration.component.ComponentTransaction;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.MEConnectionPropertiesComponent;
import com.raldaro.adk.configuration.component.MERelationshipsComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Relationship;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmOwner;
import com.raldaro.adk.data.alarm.MEAlarms;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.collector.Collector;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.ConnectionException;
import com.raldaro.adk.runtime.collector.ConnectionState;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.connection.ConnectionOwner;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.NullQueryOwner;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureException;
import com.raldaro.adk.runtime.procedure.ProcedureExecutionKey;
import com.raldaro.adk.runtime.procedure.ProcedureOwner;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.ProcedureResultHandler;
import com.raldaro.adk.runtime.procedure.QueryOwner;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.runtime.procedure.RuleEvaluation;
import com.raldaro.adk.runtime.product.Product;
import com.raldaro.adk.runtime.rule.OperationalRule;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CombiningMapSupplier;
import com.raldaro.adk.util.log.Log;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A runtime monitored entity. It owns its connections, procedures and operational rules, keyed by
 * definition path. It moves between connected, reconnecting and outage states, and runs procedures
 * directly, through its job queue, or through related entities.
 */
public class MonitoredEntity extends RuntimeObject
    implements ConnectionOwner, ProcedureOwner, RuleOwner, AlarmOwner, CombiningMapSupplier, ProcedureResultHandler
{
    private static final QueryOwner NULL_QUERY_OWNER = new NullQueryOwner();

    private static final Log log = new Log(MonitoredEntity.class);

    // The monitoredEntityState determines the state of the monitored entity as a whole.
    private volatile MonitoredEntityState monitoredEntityState = MonitoredEntityState.INITIALISING;

    private final MEAlarms meAlarms;

    private final Map<DefinitionPath, Connection> connections = new HashMap<DefinitionPath, Connection>( 16 );
    private final Map<DefinitionPath, Procedure> procedures = new HashMap<DefinitionPath, Procedure>( 64, 0.5f );
    private final Map<DefinitionPath, OperationalRule> operationalRules = new HashMap<DefinitionPath, OperationalRule>( 8, 0.5f );

    private final MonitoredEntityOwner meOwner;

    private volatile String hostedByName;
    private volatile String displayName;

    private final ConfigurationStore configurationStore;

    private final JobOwner jobOwner = new MonitoredEntityJobOwner();

    private long timeLastConnected;

    private boolean justReloadedAlarms = false;
    private String unplannedOutageReason;

    private AtomicReference<String> clusterHostName = new AtomicReference<String>();

    private AlarmActionExecutor alarmActionExecutor;

    private String latestAlarmMessage;


    /**
     * Entry point for a connection failure. Every other connection is dropped quietly first, then
     * the entity is marked as reconnecting. The outage is only raised if the retry policy does not
     * recover the connection. Nothing happens for a disabled entity.
     */
    private void possiblyPutIntoUnplannedOutageState( Connection connectionCausingOutage,
                                                      ConnectionException pConnectionException )
    {
        if ( log.isDebug() )
        {
            log.debug( this.toDebugString() + ".putIntoUnplannedOutageState(" + connectionCausingOutage + ")" );
        }
        // This early return is required because doOutageTasks asserts that the entity is not
        // disabled.
        if ( isDisabled() )
        {
            if ( log.isDebug() )
            {
                log.debug( this.toDebugString() + ".putIntoUnplannedOutageState() - ME disabled; do nothing" );
            }
            return;
        }

        // The failing connection is skipped here. It is disconnected later, and only when a retry
        // is about to take over; otherwise its error information is still needed for the outage
        // reason.
        for ( Connection connection : connections.values() )
        {
            if ( connection != connectionCausingOutage )
            {
                try
                {
                    connection.disconnectWithoutRaisingAlarm();
                }
                catch ( ConnectionException connectionException )
                {
                    log.debug( "Unplanned outage; error disconnecting " + connection, connectionException );
                }
            }
        }

        // The state is changed before the retry decision, so anything reading it while
        // retryConnection runs sees TRYING_TO_RECONNECT rather than CONNECTED.
        setMonitoredEntityStateOnly( MonitoredEntityState.TRYING_TO_RECONNECT );

        // retriesBeforeOutage is looked up in the connection properties first, including the
        // hosting entity's, then in the general properties. If neither is set, retryConnection is
        // never called and the outage is raised straight away.
        String retriesProperty = getConnectionProperty( "retriesBeforeOutage" );
        if ( retriesProperty == null )
        {
            retriesProperty = getProperty( "retriesBeforeOutage" );
        }
        if ( retriesProperty != null && retryConnection( retriesProperty ) )
        {
            try
            {
                connectionCausingOutage.disconnectWithoutRaisingAlarm();
            }
            catch ( ConnectionException connectionException )
            {
                log.debug( "Unplanned outage; error disconnecting " + connectionCausingOutage, connectionException );
            }
            return;
        }

        logConnectionFailure( getMonitoredEntityName(), connectionCausingOutage, pConnectionException );

        // A connection that must be reconnected manually still enters the outage state, but no
        // reconnect job is queued for it.
        if ( connectionCausingOutage.getState() == ConnectionState.DISCONNECTED_RECONNECT_MANUALLY )
        {
            putIntoUnplannedOutageState( connectionCausingOutage.getErrorInformation().toLocalizedString( null, false ),
                                         false );
        }
        else
        {
            putIntoUnplannedOutageState( connectionCausingOutage.getErrorInformation().toLocalizedString( null, false ),
                                         true );
        }
    }

    /**
     * clearRuleData runs only on the transition into UNPLANNED_OUTAGE. A second outage while
     * already in that state keeps the rule data that is already cleared. The state is set before
     * the outage alarm is raised and the jobs are pruned.
     */
    private void putIntoUnplannedOutageState( String reason, boolean reconnect )
    {
        // Alarm reload tracking starts over once an outage begins.
        justReloadedAlarms = false;
        if ( monitoredEntityState != MonitoredEntityState.UNPLANNED_OUTAGE )
        {
            clearRuleData();
        }
        setMonitoredEntityStateOnly( MonitoredEntityState.UNPLANNED_OUTAGE );
        unplannedOutageReason = reason;
        // The cluster host name is reset to empty while the entity is in outage.
        clusterHostName.set( "" );
        checkForExpiredSnoozes();
        doOutageTasks( OperationalRuleType.UNPLANNED_OUTAGE,
                       ExitStatus.CUSTOMER_OBJECT_NOT_AVAILABLE.getExitValueAsString(), reason, PublishedState.OUTAGE );
        if ( reconnect )
        {
            // A reconnect job is queued only when the caller asks for one.
            queueJob( new ReconnectJob( jobOwner, 60000L ), "reconnect" );
        }
    }

    /**
     * The outage alarm is raised before its severities are cleared, because clearAlarmSeverities
     * works from that alarm. Resetting timeLastConnected to 0 marks the entity as not connected.
     * Test entities always report HIGH, whatever the alarm severity.
     */
    private Severity doOutageTasks( OperationalRuleType ruleType,
                                    String errorCode,
                                    String errorText,
                                    PublishedState publishedState )
    {
        assert !isDisabled() : "attempt to do outage tasks for the disabled monitored entity : " + this;
        timeLastConnected = 0L;
        Alarm outageAlarm = raiseOperationalMEAlarm( ruleType, errorCode, errorText, publishedState );
        alarmActionExecutor.clearAlarmSeverities( outageAlarm, meAlarms );
        alarmActionExecutor.clearPersistedData();
        clearProcedureHistory();
        removeJobsCancelledByOutage();
        if ( isTestME() )
        {
            return Severity.HIGH;
        }
        return outageAlarm.getSeverity();
    }

    private void clearRuleData()
    {
        for ( Procedure procedure : procedures.values() )
        {
            procedure.clearRuleData();
        }
        for ( OperationalRule opRule : operationalRules.values() )
        {
            opRule.clearData();
        }
    }

    // The technology's displayNameFormat is a MessageFormat pattern followed by the
    // names of the connection properties that fill its {1}, {2}, ... placeholders.
    @Override
    @JsonProperty( "DisplayName" )
    public String getMonitoredEntityDisplayName()
    {
        // The result is cached in displayName and rebuilt only while it is null or empty. The
        // pattern is split on commas, so the MessageFormat part itself cannot contain a comma.
        // Example: "{1} ({2}),host,port" with host "db1 " and port "1521" gives "db1 (1521)".
        // values[0] is never filled, so a {0} in the pattern would format as null.
        if ( Strings.isNullOrEmpty( displayName ) )
        {
            TechnologyComponent techComp = getTechnologyComponent();
            assert techComp != null : "Monitored entity technology component must be defined: "
                + getMonitoredEntityName();
            PersistentDefinition techDefinition = configurationStore.findDefinitionByPath( techComp.getPath() );
            assert techDefinition != null : "Technology definition not found: " + techComp.getPath();
            PropertiesComponent techProps = (PropertiesComponent) techDefinition.getComponent( ComponentType.PROPERTIES );
            assert techProps != null : "Technology properties not found: " + techDefinition;
            techProps = techProps.getOverlaidProperties( configurationStore );
            // When the technology has no displayNameFormat, the entity name itself is used as the
            // pattern, with no properties to fill.
            String displayNameFormat = techProps.getPropertyValue( "displayNameFormat", getMonitoredEntityName() );
            MEConnectionPropertiesComponent connProps = (MEConnectionPropertiesComponent) getRuntimeDefinition()
                .getComponent( ComponentType.ME_CONNECTION_PROPERTIES );
            assert connProps != null : "Connection properties must be defined";
            String[] formatElements = displayNameFormat.split( "," );
            Object[] values = new String[formatElements.length];
            for ( int n = 1; n < formatElements.length; n++ )
            {
                String value = connProps.getPropertyValue( formatElements[n] );
                if ( value == null )
                {
                    log.warn( "Property '" + formatElements[n] + "' is required to derive the display name for: "
                              + getMonitoredEntityName() );
                    // A missing property does not stop the name being built. The warning is logged
                    // and the placeholder text is used instead.
                    value = "<undefined>";
                }
                values[n] = value.trim();
            }
            displayName = MessageFormat.format( formatElements[0], values );
        }
        return displayName;
    }

    public List<Alarm> getPersistentAlarms()
    {
        List<Alarm> persistentAlarms = new ArrayList<Alarm>();
        meAlarms.collectPersistentAlarms( persistentAlarms );
        return persistentAlarms;
    }

    public List<Alarm> getAllAlarms()
    {
        return meAlarms.getAlarms();
    }

    public String getLatestAlarmMessage()
    {
        return latestAlarmMessage;
    }

    public void getAlarmSeverityCounts( int[] alarmSeverityCounts )
    {
        meAlarms.getAlarmSeverityCounts( alarmSeverityCounts );
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + getMonitoredEntityName() + "]";
    }

    private String toDebugString()
    {
        return "[" + getMonitoredEntityName() + ":" + monitoredEntityState + "]";
    }

    @Override
    public Collector findCollector( String collectorName )
    {
        return meOwner.findCollector( collectorName );
    }

    @Override
    public DefinitionProvider getDefinitionProvider()
    {
        return getRuntimeDefinition().getDefinitionProvider();
    }

    @Override
    public DefinitionPath getDefinitionPath()
    {
        return getRuntimeDefinition().getDefinitionPath();
    }

    @Override
    public void startUnplannedOutage( Connection connection, ConnectionException connectionException )
    {
        possiblyPutIntoUnplannedOutageState( connection, connectionException );
    }

    /**
     * Child changes are applied by queued jobs, not on the calling thread.
     */
    public void addChild( Definition childDefinition, DefinitionPath childPath )
    {
        queueJob( new AddChildJob( jobOwner, childDefinition, childPath ), "child add job" );
    }

    public void updateChild( DefinitionPath childPath, ComponentTransaction componentTransaction )
    {
        if ( log.isDebug() )
        {
            log.debug( this.toDebugString() + ": propagateChildChanges(" + childPath + ")" );
        }
        // Package paths are not expected here. They are logged with a stack trace and no job is
        // queued for them.
        if ( childPath.getDefinitionType() == DefinitionType.PACKAGE )
        {
            log.warn( getMonitoredEntityName() + " updateChild() called with an unexpected path " + childPath,
                      new Exception( "Debug stack trace" ) );
        }
        else
        {
            queueJob( new UpdateChildJob( jobOwner, childPath, componentTransaction ), "child update job" );
        }
    }

    public void deleteChild( DefinitionPath childPath )
    {
        if ( log.isDebug() )
        {
            log.debug( this.toDebugString() + ": propagateChildChanges(" + childPath + ")" );
        }
        queueJob( new DeleteChildJob( jobOwner, childPath ), "child delete job" );
    }

    // Falls back to the hosting monitored entity when the property is not set here.
    @Override
    public String getConnectionProperty( String propertyName )
    {
        String name = propertyName;
        // Two aliases are applied only for the local lookup: "authentication" reads "winAuth", and
        // "name" reads "address".
        if ( propertyName.equals( "authentication" ) )
        {
            name = "winAuth";
        }
        else if ( propertyName.equals( "name" ) )
        {
            name = "address".toLowerCase();
        }
        PropertiesComponent component = (PropertiesComponent) getRuntimeDefinition()
            .getComponent( ComponentType.ME_CONNECTION_PROPERTIES );
        String value = component != null ? component.getEncryptedPropertyValue( name ) : null;
        if ( value == null )
        {
            String hostedByName = getHostedByName();
            if ( hostedByName != null )
            {
                MonitoredEntity monitoredEntity = meOwner.getMonitoredEntity( hostedByName );
                if ( monitoredEntity != null )
                {
                    // The hosting entity receives the original name, so it applies the same
                    // aliases and may fall back further along its own hostedBy chain.
                    value = monitoredEntity.getConnectionProperty( propertyName );
                }
            }
        }
        if ( log.isDebug() )
        {
            log.debug( this + ".getConnectionProperty(" + propertyName + "): " + value );
        }
        return value;
    }

    /**
     * The result carries the exit status of the entity's current state and is stamped with the
     * current time. It is returned instead of running the procedure.
     */
    private ProcedureResult createEmptyProcedureResult( Procedure procedure )
    {
        return new ProcedureResult( procedure, getMonitoredEntityState().getExitStatus(),
                                    getMonitoredEntityState().getExitStatus().getExitMessage(),
                                    System.currentTimeMillis(), Failure.IS_NOISY );
    }

    /**
     * Command-driven execution always persists the result, may reuse a recent result, and allows
     * rate re-execution.
     */
    public ProcedureResult executeProcedure( Command command, String procedureName, long overridingTimeStamp )
                    throws ProcedureException
    {
        DefinitionPath path = new DefinitionPath( getPackagePath(), DefinitionType.PROCEDURE, procedureName );
        return executeProcedure( path, Arguments.copySystemArguments( command.getArguments() ), overridingTimeStamp,
                                 Boolean.TRUE, false, Failure.IS_NOISY, RateReExecution.ALLOWED, false );
    }

    @Override
    public ProcedureResult executeProcedure( DefinitionPath procedureDefinitionPath,
                                             Arguments pArguments,
                                             long overridingFinishTime,
                                             Boolean persistResult,
                                             boolean calledFromAnotherME,
                                             Failure failure,
                                             RateReExecution rateReExecution,
                                             boolean ignoreRecentResults )
                    throws ProcedureException
    {
        assert procedureDefinitionPath != null : "Parameter procedureDefinitionPath is a required parameter";
        assert pArguments != null : "Parameter arguments is a required parameter";

        String procedureName = procedureDefinitionPath.getDefinitionNameForType( DefinitionType.PROCEDURE );
        Procedure procedure = getProcedure( procedureDefinitionPath );
        // A procedure not defined here is handed to the first related entity that defines it. This
        // delegation happens before the disabled check, so it also happens for a disabled entity.
        if ( procedure == null )
        {
            // Not defined here: delegate to the first related monitored entity that has it.
            MERelationshipsComponent meRelationshipsComponent = (MERelationshipsComponent) getRuntimeDefinition()
                .getComponent( ComponentType.ME_RELATIONSHIPS );
            if ( meRelationshipsComponent != null )
            {
                for ( Relationship relationship : meRelationshipsComponent.getRelationships() )
                {
                    MonitoredEntity relatedME = null;
                    try
                    {
                        // A lookup failure aborts the whole call. A relationship that resolves to
                        // null is skipped, and the next one is tried.
                        relatedME = (MonitoredEntity) meOwner.getRuntimeObject( relationship.getDefinitionPath() );
                    }
                    catch ( ADKException adkException )
                    {
                        throw new ProcedureException( procedureDefinitionPath,
                                                      "Collection '" + procedureName + "' failed : "
                                                          + adkException.getMessage(),
                                                      adkException );
                    }
                    if ( relatedME == null )
                    {
                        if ( log.isDebug() )
                        {
                            log.debug( this.toDebugString() + " has a relationship to non-existent monitored entity "
                                       + relationship.getMonitoredEntityName() );
                        }
                        continue;
                    }
                    if ( relatedME.hasProcedure( procedureDefinitionPath ) )
                    {
                        ProcedureResult procedureResult = relatedME.executeProcedureViaQueue( procedureDefinitionPath,
                                                                                              pArguments,
                                                                                              overridingFinishTime,
                                                                                              persistResult,
                                                                                              failure,
                                                                                              ignoreRecentResults );
                        // An empty result from a delegate is an error. Not finding any delegate is
                        // not an error: it returns a CUSTOMER_OBJECT_NOT_FOUND result.
                        if ( procedureResult == null )
                        {
                            throw new ProcedureException( procedureDefinitionPath,
                                                          "Collection " + procedureName
                                                              + " failed : no result was returned" );
                        }
                        return procedureResult;
                    }
                }
            }
            String message = "Collection " + procedureName + "(" + procedureDefinitionPath
                + ") failed : there is no related instance that can execute it";
            log.debug( message );
            return new ProcedureResult( NULL_QUERY_OWNER, ExitStatus.CUSTOMER_OBJECT_NOT_FOUND, message,
                                        overridingFinishTime, failure );
        }

        if ( isDisabled() )
        {
            return createEmptyProcedureResult( procedure );
        }

        // Defaults are filled in before the cache key is built, so calls that omit defaulted
        // arguments reuse the same recent result.
        Arguments arguments = pArguments.toArgumentsWithDefaults( procedure );
        if ( !ignoreRecentResults )
        {
            ProcedureResult recentProcedureResult =
                getRecentProcedureResult( new ProcedureExecutionKey( procedure, arguments ) );
            if ( recentProcedureResult != null )
            {
                return recentProcedureResult;
            }
        }

        // Calls from another entity are served through this entity's queue instead of running on
        // the caller's thread.
        if ( calledFromAnotherME )
        {
            return executeProcedureViaQueue( procedureDefinitionPath, arguments, overridingFinishTime, persistResult,
                                             failure, ignoreRecentResults );
        }

        // A null persistResult means the procedure's playback setting decides, or the product-wide
        // setting when that forces persistence. Rules are evaluated only when the result is
        // persisted.
        Boolean persist = persistResult != null ? persistResult
            : Boolean.valueOf( procedure.isSavedToPlayback()
                               || Product.getProduct().isAlwaysPersistsProcedureResults() );
        RuleEvaluation ruleEvaluation = persist.booleanValue() ? RuleEvaluation.DONE : RuleEvaluation.SKIPPED;
        ProcedureResult procedureResult = procedure.execute( arguments, persist, this, overridingFinishTime, null,
                                                             ruleEvaluation, failure, rateReExecution, 0L, -1L );
        return procedureResult;
    }

    @Override
    public boolean handleProcedureResult( DefinitionPath procedurePath,
                                          ProcedureResult procedureResult,
                                          Arguments arguments,
                                          Procedure procedure )
    {
        return saveResultToAll( procedurePath, procedureResult, arguments, procedure );
    }

    /**
     * History is always written. SSR, health check and mobile monitoring are written only when the
     * procedure's own flags ask for them. The return value is true only when the playback save
     * reports that it persisted.
     */
    public boolean saveResultToAll( DefinitionPath procedurePath,
                                    ProcedureResult procedureResult,
                                    Arguments arguments,
                                    Procedure procedure )
    {
        saveResultToHistory(procedureResult,procedure, arguments );

        if ( procedure.isAlwaysSaveToSSR() )
        {
            saveResultToSSR( procedureResult, procedure, arguments, false );
        }
        if ( procedure.isAlwaysSaveToHealthCheck() )
        {
            saveResultToHealthCheck( procedureResult, procedure, arguments, false );
        }

        if ( procedure.isCopyBackgroundToMobileMonitoring() )
        {
            saveResultToMobileMonitoring( procedureResult, procedure, arguments, false );
        }
        boolean persisted = false;
        if ( procedure.isSavedToPlayback() )
        {
            persisted = savedToPlayback(procedure,procedureResult,new ProcedureExecutionKey( procedure, arguments ));
        }

        return persisted;
    }

    /**
     * Unlike executeProcedure, a procedure missing here is never delegated to related entities. It
     * raises ProcedureException instead.
     */
    public ProcedureResult executeCallableQuery( DefinitionPath procedureDefinitionPath,
                                                 String callableQueryName,
                                                 Arguments pArguments,
                                                 long overridingFinishTime,
                                                 RateReExecution rateReExecution )
                    throws ProcedureException
    {
        assert procedureDefinitionPath != null : "Parameter procedureDefinitionPath is a required parameter";
        assert callableQueryName != null : "Parameter callableQueryName is a required parameter";
        assert pArguments != null : "Parameter arguments is a required parameter";


        Procedure procedure = getProcedure( procedureDefinitionPath );
        if ( procedure == null )
        {
            throw new ProcedureException( procedureDefinitionPath,
                                          "Collection " + procedureDefinitionPath.getDefinitionNameForType( DefinitionType.PROCEDURE ) + " not found" );
        }

        if ( isDisabled() )
        {
            return createEmptyProcedureResult( procedure );
        }
        return procedure.executeCallableQuery( callableQueryName, pArguments.toArgumentsWithDefaults( procedure ),
                                               overridingFinishTime, rateReExecution, -1 );
    }

    private boolean hasProcedure( DefinitionPath pProcedureDefinitionPath )
    {
        return getProcedure( pProcedureDefinitionPath ) != null;
    }

    /**
     * This is a linear, case-insensitive match on procedure names, unlike the path-keyed lookup
     * used for execution.
     */
    public boolean hasProcedure( String procName )
    {
        Iterator<Procedure> iProcedures = procedures.values().iterator();
        while ( iProcedures.hasNext() )
        {
            Procedure proc = iProcedures.next();
            if ( procName.equalsIgnoreCase( proc.getProcedureName() ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The arguments are used as given for the recent-result key, without defaults. A fresh run
     * blocks, uses finish time 0, and does not persist.
     */
    public ProcedureResult executeProcedureViaQueue( Procedure procedure, Arguments passedArguments )
    {
        assert procedure != null : "procedure is a required parameter";
        assert procedure.getDefinitionPath().containsType( DefinitionType.MONITORED_ENTITY ) :
            "Procedure path (" + procedure.getDefinitionPath() + ") must contain a monitored entity type";
             if ( log.isDebug() )
             {
                 log.debug( this.toDebugString() + ".executeProcedureInteractively(" + procedure + ")" );
             }
         if ( isDisabled() )
         {
             return createEmptyProcedureResult( procedure );
         }
         ProcedureResult procedureResult =
             getRecentProcedureResult( new ProcedureExecutionKey( procedure, passedArguments ) );

         if ( procedureResult != null )
         {
             return procedureResult;
         }
         else
         {
             return blockingProcedureExecution( procedure, passedArguments, 0L, Boolean.FALSE, Failure.IS_NOISY );
         }


    }


    /**
     * Spawned procedures are queued only while CONNECTED. In any other state the request is
     * dropped without a result.
     */
    @Override
    public void spawnProcedure( Procedure procedure, long overridingFinishTime )
    {
        assert procedure != null : "procedure is a required parameter";
        assert procedure.getDefinitionPath().containsType( DefinitionType.MONITORED_ENTITY ) :
            "Procedure path (" + procedure.getDefinitionPath() + ") must contain a monitored entity type";

        // Queues the procedure as a non-blocking job, only while connected.


        if ( log.isDebug() )
        {
            log.debug( this.toDebugString() + ".spawnProcedure(" + procedure + ")" );
        }

        if ( monitoredEntityState == MonitoredEntityState.CONNECTED )
        {
            queueJob( new InteractiveProcedureJob( jobOwner, procedure, overridingFinishTime ),
                      "non-blocking interactive procedure" );
        }
    }

    /**
     * The path is rewritten with toPathWithME before lookup so it matches the keys in procedures.
     * A missing procedure gives an INTERNAL_ERROR result instead of throwing.
     */
    public ProcedureResult executeProcedureViaQueue( DefinitionPath pProcedureDefinitionPath,
                                                     Arguments arguments,
                                                     long overridingFinishTime,
                                                     Boolean persistenceOverride,
                                                     Failure failure,
                                                     boolean ignoreRecentResults )
    {
        if ( log.isDebug() )
        {
            log.debug( this.toDebugString() + ".executeProcedureViaQueue(" + pProcedureDefinitionPath + ")" );
        }
        DefinitionPath procedureDefinitionPath =
            toPathWithME( pProcedureDefinitionPath );
        Procedure procedure =
            getProcedure( procedureDefinitionPath );

        if ( procedure == null )
        {

            return new ProcedureResult( NULL_QUERY_OWNER,
                                        ExitStatus.INTERNAL_ERROR,
                                        new ProcedureException( procedureDefinitionPath,
                                                                "Collection not found" ), failure );

        }
        else if ( isDisabled() )
        {
            return createEmptyProcedureResult( procedure );
        }

        ProcedureResult procedureResult = null;

        if ( !ignoreRecentResults )
        {
            procedureResult = getRecentProcedureResult( new ProcedureExecutionKey( procedure, arguments ) );
        }

        if ( procedureResult == null )
        {
            procedureResult = blockingProcedureExecution( procedure, arguments, overridingFinishTime,
                                                          persistenceOverride, failure );
        }
        else
        {
            // A reused recent result is wrapped in a new ProcedureResult that carries this
            // caller's finish time.
            procedureResult = new ProcedureResult( procedureResult, overridingFinishTime );
        }

        return procedureResult;
    }

}
