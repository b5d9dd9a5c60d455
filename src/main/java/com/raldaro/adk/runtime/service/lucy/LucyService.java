package com.raldaro.adk.runtime.service.lucy;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.ServerMessageListener;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;

/**
 * Service for periodic health checks
 *
 */
public interface LucyService extends ServerMessageListener {

    /**
     * This is the argument name for health checks. Its value is the same as its name.
     */
    public static final String HEALTH_CHECK_ARG = "HEALTH_CHECK_ARG";

    /**
     * This is the argument name for mobile monitoring. Its value is the same as its name.
     */
    public static final String MOBILE_MONITORING_ARG = "MOBILE_MONITORING_ARG";

    /*******************************************************************************
     * Do not check for last result.
     * <p/>
     * This will cause the ADK to attempt to start the Lucy service, but not wait for the results of
     * the start process.
     ******************************************************************************/
    public void startWhenReady();

    /*******************************************************************************
     * Adds a procedure result to be sent to Lucy.
     *
     * @param result The procedure result
     * @param healthcheckId The health check identifier
     ******************************************************************************/
    public void addProcedureResultToHealthCheck(ProcedureResult result, String healthcheckId);

    /*******************************************************************************
     * Returns true if health checks are enabled.
     * @return True if enabled, false if not.
     ******************************************************************************/
    public boolean isHealthCheckEnabled();

    /*******************************************************************************
     * Converts the Lucy schema to a JSON object.
     * @return A JSON object
     ******************************************************************************/
    public ObjectNode toJSON();

    /*******************************************************************************
     * Retrieves the stored User token.
     * @return User Token
     ******************************************************************************/
    public String getUserToken() throws ADKException;

    /*******************************************************************************
     * Sets and stores a User Token.
     * @param pUserToken User Token
     ******************************************************************************/
    public void setUserToken(String pUserToken) throws ADKException;
    
    /**
     * Adds a procedure result, together with the procedure that produced it, to mobile monitoring.
     */
    public void addProcedureResultToMobileMonitoring(ProcedureResult result, Procedure procedure);
    
    /**
     * Returns true if mobile monitoring is enabled, false if not.
     */
    public boolean isMobileMonitoringEnabled();
    
    /**
     * Uploads the ME relationships. It returns nothing and declares no checked exception, so
     * callers get no result from it.
     */
    public void uploadMERelationshipsToSpotlightEssentials();
}
