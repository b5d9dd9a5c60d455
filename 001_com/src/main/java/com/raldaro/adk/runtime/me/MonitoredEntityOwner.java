package com.raldaro.adk.runtime.me;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.collector.Collector;
import com.raldaro.adk.runtime.procedure.ProcedureResultHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;

/**
 * What a monitored entity reaches through its owner: other entities, collectors, packages and
 * persisted data.
 */
public interface MonitoredEntityOwner {
	
	 void stopMonitoredEntity(String pMEName, MonitoredEntity.MEStopType pStopType) throws ADKException;

	 RuntimeObject getRuntimeObject(DefinitionPath pDefinitionPath) throws ADKException;

	 Collector findCollector(String pTitle);

	 Collection<PersistentDefinition> getPackagesByTechnology(DefinitionPath pTechnologyPath);

	 void persistMonitoredEntityVersion(DefinitionPath pPath, TechnologyComponent pTechnologyComponent, PropertiesComponent pCC) throws ADKException;

	 ProcedureResultHandler getProcedureResultHandler();

	 MonitoredEntity getMonitoredEntity(String pString);

	 String getDomain();

	 long getAgentStartTime();

	 String resolveFileVersion(final File pSqlFile, final DefinitionPath pDefinitionPath, final String pFilename) throws FileNotFoundException;

	 void broadcastMEConfigurationChange(Message pConfigMessage);

	 /**
	  * The technology path is passed as a String here, unlike the DefinitionPath used elsewhere.
	  */
	 int countMEsWithTechnology(String pTechPath);

	 void havePersistentProperty(String pKey);

	 Collection<Property> readPersistedProperties(String pFileName) throws IOException;

	 File getPersistedAlarmsDir();
	 
	 String resolveAndDecryptSql(final File pSqlFile, final DefinitionPath pDefinitionPath, final String pFilename) throws IOException, ADKException;
}
