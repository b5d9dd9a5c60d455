/*
 * Reads one procedure's settings from the components attached to its definition and turns each
 * into a flag, a limit or a collection. Each accessor fetches one component by ComponentType
 * through getComponent and casts it to the matching component class. Most accessors treat a
 * missing component as "off" and answer false or an empty list. getSSRTextLimit and
 * isUsingAuxiliaryConnection instead require the content component to be present. Several
 * accessors share one component: PROCEDURE_CONTENT backs the save flags, the text limit, the
 * trigger alarms and the auxiliary-connection flag, and PROCEDURE_SSR backs both isRunForSSR and
 * isSSREnabled.
 */
package com.raldaro.adk.runtime.procedure;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.LucyProcedureComponent;
import com.raldaro.adk.configuration.component.LucyScheduleComponent;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.component.ProcedureIgnoredComponent;
import com.raldaro.adk.configuration.component.ProcedureLTHComponent;
import com.raldaro.adk.configuration.component.ProcedureMobileMonitoringComponent;
import com.raldaro.adk.configuration.component.ProcedureScheduleComponent;
import com.raldaro.adk.configuration.component.TriggerAlarmConfiguration;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.runtime.RuntimeDefinition;

import java.util.Collection;
import java.util.Collections;

public class ProcedureDefinition extends RuntimeDefinition
{
	/**
	 * Hands the provider and path to the RuntimeDefinition constructor, which may throw
	 * ADKException.
	 */
	public ProcedureDefinition(
		DefinitionProvider pProvider,
		DefinitionPath pPath
		)
		throws ADKException
	{
		super(pProvider, pPath);
	}
	
	/**
	 * Wraps an already built persistent definition and sets no provider.
	 */
	public ProcedureDefinition(
		PersistentDefinition definition
		)
	{
		super(definition);
	}

	/**
	 * Same as the single-argument constructor, but the provider is attached afterwards with
	 * setDefinitionProvider, because this superclass constructor takes only the definition.
	 */
	public ProcedureDefinition(
			DefinitionProvider pProvider,
			PersistentDefinition definition
			)
		{
			super(definition);
			setDefinitionProvider(pProvider);
		}

	
	/**
	 * False when no PROCEDURE_SCHEDULE component exists, otherwise its enabled flag, so it always
	 * gives the same answer as isRunInBackground.
	 */
	public boolean isEnabledForBackground()
	{
		ProcedureScheduleComponent scheduleComponent = (ProcedureScheduleComponent)getComponent(ComponentType.PROCEDURE_SCHEDULE);
		if(scheduleComponent == null)
		{
			return false;
		}
		return scheduleComponent.isEnabled();
	}
	
	public boolean isRunInBackground()
	{
		ProcedureScheduleComponent scheduleComponent = (ProcedureScheduleComponent)getComponent(ComponentType.PROCEDURE_SCHEDULE);
		return ((scheduleComponent != null) && scheduleComponent.isEnabled());
	}
	
	/**
	 * Tests the same PROCEDURE_SSR component and flag as isSSREnabled, so the two always agree.
	 */
	public boolean isRunForSSR()
	{
		ProcedureLTHComponent lthComponent = (ProcedureLTHComponent)getComponent(ComponentType.PROCEDURE_SSR);
		return ((lthComponent != null) && lthComponent.isEnabled());
	}
	
	/**
	 * Reads the LUCY_SCHEDULE component, not the procedure schedule, so it is independent of
	 * isRunInBackground.
	 */
	public boolean isRunForLucy()
	{
		LucyScheduleComponent lucyScheduleComponent = (LucyScheduleComponent)getComponent(ComponentType.LUCY_SCHEDULE);
		return ((lucyScheduleComponent != null) && lucyScheduleComponent.isEnabled());
	}
	
	public boolean isRunForMobileMonitoring()
	{
		ProcedureMobileMonitoringComponent procedureMobileMonitroingComponent = (ProcedureMobileMonitoringComponent)getComponent(ComponentType.PROCEDURE_MOBILE_MONITORING);
		return ((procedureMobileMonitroingComponent != null) && procedureMobileMonitroingComponent.isEnabled());
	}
	
	/**
	 * This and the next three save flags all read PROCEDURE_CONTENT and are false when that
	 * component is absent.
	 */
	public boolean isSavedToPlayback()
	{
		ProcedureContentComponent procedureContentComponent = (ProcedureContentComponent)getComponent(ComponentType.PROCEDURE_CONTENT);
		return ((procedureContentComponent != null) && (procedureContentComponent.isSavedToPlayback()));
	}

	public boolean isAlwaysSaveToSSR()
	{
		ProcedureContentComponent procedureContentComponent = (ProcedureContentComponent)getComponent(ComponentType.PROCEDURE_CONTENT);
		return ((procedureContentComponent != null) && (procedureContentComponent.isAlwaysSaveToSSR()));
	}

	public boolean isAlwaysSaveToLucy()
	{
		ProcedureContentComponent procedureContentComponent = (ProcedureContentComponent)getComponent(ComponentType.PROCEDURE_CONTENT);
		return ((procedureContentComponent != null) && (procedureContentComponent.isAlwaysSaveToLucy()));
	}
	
	public boolean isSSRDataSavedToLucy()
	{
		ProcedureContentComponent procedureContentComponent = (ProcedureContentComponent)getComponent(ComponentType.PROCEDURE_CONTENT);
		return ((procedureContentComponent != null) && procedureContentComponent.isSSRDataSavedToLucy());
	}

	public boolean isSSREnabled()
	{
		ProcedureLTHComponent ssrComponent = (ProcedureLTHComponent)getComponent(ComponentType.PROCEDURE_SSR);
		return ((ssrComponent != null) && ssrComponent.isEnabled());
	}
	
	/**
	 * Reads the LUCY_PROCEDURE component; an absent component gives false.
	 */
	public boolean isOnlyCollectedIfSSRNotCollected()
	{
		LucyProcedureComponent lucyProcedureComponent = (LucyProcedureComponent)getComponent(ComponentType.LUCY_PROCEDURE);
		return ((lucyProcedureComponent != null) && lucyProcedureComponent.isOnlyCollectedIfSSRNotCollected());
	}
	
	/**
	 * Precondition: a PROCEDURE_CONTENT component must exist, because there is no null check and a
	 * missing one ends in a NullPointerException instead of a default limit.
	 */
	public int getSSRTextLimit()
	{
		ProcedureContentComponent procedureContentComponent = (ProcedureContentComponent)getComponent(ComponentType.PROCEDURE_CONTENT);
		return procedureContentComponent.getLthTextLimit();
	}
	
	/**
	 * Returns an immutable empty list when there is no content component, so callers can iterate
	 * the result without a null check.
	 */
	public Collection<TriggerAlarmConfiguration> getTriggerAlarms() 
	{
		ProcedureContentComponent pcc = (ProcedureContentComponent)getComponent(ComponentType.PROCEDURE_CONTENT);
		if (pcc != null) 
		{
			return pcc.getTriggerAlarms();
		}
		else 
		{
			return Collections.emptyList();
		}
	}
	
	public boolean hasTriggerAlarms() 
	{
		// Both branches of getTriggerAlarms yield a collection, so a missing component simply
		// gives false here.
		return  (!getTriggerAlarms().isEmpty());
	}
	
	/**
	 * Same precondition as getSSRTextLimit: the PROCEDURE_CONTENT component must be present.
	 */
	public boolean isUsingAuxiliaryConnection()
	{
		ProcedureContentComponent procedureContentComponent = (ProcedureContentComponent)getComponent(ComponentType.PROCEDURE_CONTENT);
		return procedureContentComponent.isUsingAuxiliaryConnection();
	}
	
	/**
	 * returns true if the ignored component exists and has ignored set  
	 */
	public boolean isIgnored()
	{
		ProcedureIgnoredComponent pdc = (ProcedureIgnoredComponent)getComponent(ComponentType.PROCEDURE_IGNORED);
		return (pdc !=null && pdc.isIgnored());
	}
	
	/**
	 * Reads the PROCEDURE_MOBILE_MONITORING component, not the content component, and is true only
	 * when it exists and its isCopyBackgroundToMobileMonitoring flag is set.
	 */
	public boolean isCopyBackgroundToCloud() 
	{
		ProcedureMobileMonitoringComponent pcc = (ProcedureMobileMonitoringComponent)getComponent(ComponentType.PROCEDURE_MOBILE_MONITORING);
		return (pcc !=null && pcc.isCopyBackgroundToMobileMonitoring());
	}
}
