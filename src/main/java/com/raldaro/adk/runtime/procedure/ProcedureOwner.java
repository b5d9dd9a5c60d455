package com.raldaro.adk.runtime.procedure;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.LucyScheduleComponent;
import com.raldaro.adk.configuration.component.ProcedureLTHComponent;
import com.raldaro.adk.configuration.component.ProcedureMobileMonitoringComponent;
import com.raldaro.adk.configuration.component.ProcedureScheduleComponent;
import com.raldaro.adk.configuration.component.Relationship;
import com.raldaro.adk.configuration.component.RelationshipType;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.service.event.EventService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Owner of scheduled procedures, adding scheduling updates, technology details and result history
 * on top of the shared owner operations.
 */
public interface ProcedureOwner extends ProcedureOrRuleOwner {
    
    /** Updates the execution scheduling for the specified procedure scheduling name. */
    void updateProcedureScheduling(DefinitionPath name, ProcedureScheduleComponent schedulingDetails);

    /** Updates the specified SSR scheduling information. */
    void updateSSRProcedureScheduling(DefinitionPath name, ProcedureLTHComponent schedulingDetails);
    
    /** Updates the health check info */
    void updateHealthCheckProcedureScheduling(DefinitionPath name, LucyScheduleComponent schedulingDetails);
    
    /**
     * Mobile-monitoring counterpart of the other scheduling updates, replacing the schedule for
     * the named procedure.
     */
    void updateMobileMonitoringProcedureScheduling(DefinitionPath name, ProcedureMobileMonitoringComponent schedulingDetails);

    /** Spawns a logically child procedure. */
    void spawnProcedure(Procedure procedure, long targetExecutionTime);
    
    /**
     * Path-only overload, unlike the inherited form that also takes a key.
     */
    void clearAlarm(DefinitionPath definitionPath);
    /**
     * Technology this owner belongs to, with its numeric version and a comparator for versions.
     */
    DefinitionPath getTechnologyPath();
    double getTechnologyVersion();
    TechnologyComponent.TechnologyVersionComparator getTechnologyVersionComparator();

    /** Gets the definition path for the owner of this set. */
    DefinitionPath getProcedureOwnersPath();

    /** Gets a property.  Returns null if not found. */
    @Override
    String getProperty(String key);

    /** Gets the data service so that it can be used by procedures. */
    @Override
    DataService getDataService();
    
    /** Gets the event service so that it can be used by procedures. */
    EventService getEventService();
    
    /**
     * Relationships of the requested type held by this owner.
     */
    Collection<Relationship> getRelationships(RelationshipType procedureOwnerRelationship);
    
    Object getPackageProperty(DefinitionPath procedurePath, String propertyName);
    DefinitionPath toPathWithME(DefinitionPath objectPath);
    /**
     * All latest results under a logical path, while getLatestProcedureResult looks up one result
     * by execution key.
     */
    List<ProcedureResult> getLatestProcedureResults(DefinitionPath fullyLogicalPath);
    String getTechnologyProperty(String technologyPropertyName);
    ProcedureResult getLatestProcedureResult(ProcedureExecutionKey procedureKey);
    /**
     * Records a result together with the executor and arguments that produced it.
     */
    void saveResultToHistory(ProcedureResult result, Procedure executor, Arguments arguments);
    String resolveFileVersion(String packageName, String fileName) throws FileNotFoundException;
    /**
     * Declares both IOException and ADKException, so callers handle file and ADK failures
     * separately.
     */
    String resolveAndDecryptSql(String packageName, String fileName) throws IOException, ADKException;
        
    String getDomain();
    
    /**
     * Connection kept apart from the primary one.
     */
    Connection getAuxiliaryConnection();
   
}
