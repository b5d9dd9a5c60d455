/*
 * Declares what a connection needs from the entity that owns it. That covers raising normal and
 * operational alarms, clearing operational ones, finding collectors and connection properties,
 * running procedures, reporting unplanned outages, and asking how a procedure is scheduled or
 * whether it is ignored. The interface holds no state, so how each call behaves is left to
 * implementations.
 */
package com.raldaro.adk.runtime.connection;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.runtime.collector.Collector;
import com.raldaro.adk.runtime.collector.ConnectionException;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.rule.Rule;

public interface ConnectionOwner
{

	public void raiseAlarm( Rule pRule, Alarm pAlarm );

	public String getMonitoredEntityName();

	public Collector findCollector( String pCollectorName );

	public DefinitionProvider getDefinitionProvider();
	
	public DefinitionPath getDefinitionPath();
	
	/**
	 * Looks up one property by name. What an unknown name returns is up to the implementation.
	 */
	public String getConnectionProperty( String pPropertyName );
	
	/**
	 * Runs a procedure through the owner. The call is declared to throw ADKException.
	 */
	public ProcedureResult executeProcedure(DefinitionPath pProcDefPath, Arguments pArguments, long timestamp,
											Boolean persistResult, boolean calledFromAnotherME, Failure failureContext, 
											RateReExecution reExecution, boolean ignoreRecentResults ) throws ADKException;

	/**
	 * Receives both the failing connection and the exception that describes the failure.
	 */
	public void startUnplannedOutage( Connection pConnection, ConnectionException pConnectionException );

	/**
	 * Takes the rule type and raised key that clearOperationalAlarm later accepts, along with an
	 * error code, text, the rule and a persistence flag.
	 */
	public void raiseOperationalAlarm(	final OperationalRuleType pOpMonRule, final KeyPair pRaisedKey, final String pErrorCode, final String pErrorText,
										final Rule pRule, final boolean pPersistent );

	public void clearOperationalAlarm( OperationalRuleType pOpMonRule, final KeyPair pRaisedKey );
	
	public String getTechnologyAndBrand();


	/**
	 * 
	 * @param pProcedureDefinitionPath
	 * @return  true if this procedure is scheduled for Second Save Rollover, otherwise false
	 */
	boolean isProcedureScheduledForSSR( DefinitionPath pProcedureDefinitionPath );

	/**
	 * 
	 * @param pProcedureDefinitionPath
	 * @return  true if this procedure is scheduled for Health Check, otherwise false
	 */
	boolean isProcedureScheduledForHealthCheck( DefinitionPath pProcedureDefinitionPath );

	/**
	 * Like the SSR and health-check queries above, answers per procedure definition path.
	 */
	public boolean isProcedureScheduledForMobileMonitoring( DefinitionPath pProcDefPath );

	boolean isProcedureIgnored( DefinitionPath pDefinitionPath );

}
