/*
 * Declares what a monitored entity job calls on its owning entity; it holds no logic of its own.
 * Results travel as a ProcedureResult together with the Procedure and Arguments that produced it,
 * and most save methods take that same trio. Several of those save methods also take a flag that
 * decides whether history is updated too. ProcedureExecutionKey is the shared lookup key for
 * subscriptions, earlier results, playback and scheduled SSR jobs. Services above the entity are
 * reached one step further, through getMonitoredEntityOwner.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.configuration.Acknowledgement;
import com.raldaro.adk.configuration.component.ComponentTransaction;
import com.raldaro.adk.configuration.component.Outage;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureExecutionKey;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.ProcedureResultHandler;
import com.raldaro.adk.runtime.procedure.ProcedureSubscription;
import com.raldaro.adk.util.security.Principal;

/**
 * What a monitored entity job needs from the entity that owns it: state, results, history and
 * scheduling.
 */
public interface JobOwner {
    
    MonitoredEntityState getState();

    String getShortName();

    void checkExpirations();

    /**
     * Children are addressed by DefinitionPath: addChild takes the new definition and its path,
     * deleteChild and updateChild take an existing path, and updateConfig applies a
     * ComponentTransaction with no path at all.
     */
    void addChild(Definition pDefinition, DefinitionPath childPath);

    void resumeMonitoring();

    void deleteChild(DefinitionPath path);

    void updateChild(DefinitionPath path, ComponentTransaction pComponentTransaction);

    void updateConfig(ComponentTransaction pComponentTransaction);

    void putIntoInitialisingState();

    /**
     * InteractiveProcedureJob sends its results here when it is asked to persist them.
     */
    ProcedureResultHandler getDataService();

    void logToAdminAuditLog(Principal pPrincipal, Procedure pProcedure, Arguments pArguments, String pMessage);

    /**
     * Jobs call this after each execution they perform.
     */
    void clearExpiredProcedureHistoryMemoryData();

    void saveResultToHistory(ProcedureResult pProcedureResult, Procedure pProcedure, Arguments pArguments);
    
    /**
     * The boolean decides whether procedure history is updated as well; saveResultToCloud takes
     * the same flag, and saveResultToHealthCheck takes a matching saveToHistory flag.
     */
    void saveResultToSSR(ProcedureResult pProcedureResult, Procedure pProcedure, Arguments pArguments, boolean updateProcedureHistory);

    void verifyConnections();

    /**
     * The ProcedureSubscriptions type is nested in MonitoredEntity; subscribe and unsubscribe
     * below take one ProcedureSubscription at a time.
     */
    MonitoredEntity.ProcedureSubscriptions findProcedureSubscriptions(ProcedureExecutionKey pProcedureExecutionKey);

    /**
     * A non-null return lets InteractiveProcedureJob reuse the result instead of running the
     * procedure again.
     */
    ProcedureResult getRecentProcedureResult(ProcedureExecutionKey pProcedureExecutionKey);

    ProcedureResult getLatestProcedureResult(ProcedureExecutionKey pProcedureExecutionKey);

    MonitoredEntityOwner getMonitoredEntityOwner();

    /**
     * The written record is returned to the caller as a ProcedureResult, and its timestamp is
     * supplied by the caller rather than read here.
     */
    ProcedureResult writeStoppedRecord(Procedure pProcedure, Arguments pArguments, long timestamp, String pReason);

    void putIntoPlannedOutageState(Outage pSelectedOutage);

    void putIntoAvailableState();

    void restart();

    /**
     * The MEStopType here is the same type that MonitoredEntityOwner.stopMonitoredEntity takes;
     * sendMessage selects whether stopping also sends a message.
     */
    void stop(MonitoredEntity.MEStopType pStopType, boolean sendMessage);

    void subscribe(ProcedureSubscription pProcedureSubscription);

    void unsubscribe(ProcedureSubscription pProcedureSubscription);

    void reevaluateOverallSeverity(long pTimestamp);

    void makeAvailable();

    String getProperty(String pKey);

    void doStartOutage(String pReason);

    void saveResultToHealthCheck(ProcedureResult pProcedureResult, Procedure pProcedure, Arguments pArguments,
            boolean saveToHistory);

    boolean possiblySaveToPlayback(Procedure pProcedure, ProcedureResult pProcedureResult,
            ProcedureExecutionKey pProcedureExecutionKey);

    boolean isSSREnabled();

    void updateSSRProcedures();

    void updateHealthCheckProcedures();

    void updateMobileMonitoringProcedures();
    
    void acknowledgeAlarms(Acknowledgement acknowledgement);

    void clusterHostCreated();

    /**
     * Answers for one execution key, while isSSREnabled answers for the entity as a whole.
     */
    boolean isSSRJobScheduled(ProcedureExecutionKey executionKey);

    /**
     * Takes the same arguments as ProcedureResultHandler.handleProcedureResult.
     */
    boolean saveResultToAll(DefinitionPath procedurePath, ProcedureResult procedureResult,
            com.raldaro.adk.data.Arguments arguments, Procedure procedure);

    boolean isHealthCheckEnabled();

    long getAuxiliaryTimeout();

    /**
     * Mobile monitoring jobs check this both before running and before requeueing themselves.
     */
    boolean isMobileMonitoringEnabled();

    void saveResultToCloud(ProcedureResult pProcedureResult, Procedure pProcedure,
			Arguments pArguments, boolean updateProcedureHistory);

}
