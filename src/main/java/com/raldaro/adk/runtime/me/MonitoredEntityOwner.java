/*
 * Declares the services that sit one level above a single monitored entity. Other entities are
 * found by name, runtime objects by DefinitionPath, and collectors by their own name. The
 * interface also finds packages for a technology and reads persisted properties, alarms and
 * package files. Entities are keyed by their name string throughout, while configuration items go
 * by DefinitionPath.
 */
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
	
	 /**
	  * Stops another entity by name; unlike JobOwner.stop, it declares ADKException.
	  */
	 void stopMonitoredEntity(String pMEName, MonitoredEntity.MEStopType pStopType) throws ADKException;

	 RuntimeObject getRuntimeObject(DefinitionPath pDefinitionPath) throws ADKException;

	 Collector findCollector(String pCollectorName);

	 Collection<PersistentDefinition> getPackagesByTechnology(DefinitionPath pTechnologyPath);

	 void persistMonitoredEntityVersion(DefinitionPath pPath, TechnologyComponent pTechnologyComponent, PropertiesComponent pPropertiesComponent) throws ADKException;

	 ProcedureResultHandler getProcedureResultHandler();

	 MonitoredEntity getMonitoredEntity(String pMEName);

	 String getDomain();

	 long getAgentStartTime();

	 /**
	  * The file is found from a package directory and a technology path, and a missing file is
	  * reported as FileNotFoundException.
	  */
	 String resolveFileVersion(final File pPackageDir, final DefinitionPath pTechnologyPath, final String pFilename) throws FileNotFoundException;

	 void broadcastMEConfigurationChange(Message pConfigMessage);

	 /**
	  * The technology and brand is passed as a String, as getTechnologyAndBrand() gives it.
	  */
	 int countMEsWithTechnology(String pTechnologyAndBrand);

	 void havePersistentProperty(String pMEName);

	 /**
	  * Persisted properties are keyed by entity name, as in havePersistentProperty, and reading
	  * them can fail with IOException.
	  */
	 Collection<Property> readPersistedProperties(String pMEName) throws IOException;

	 File getPersistedAlarmsDir();
	 
	 /**
	  * Takes the same directory, technology path and filename as resolveFileVersion, but can also
	  * fail with ADKException.
	  */
	 String resolveAndDecryptSql(final File pPackageDir, final DefinitionPath pTechnologyPath, final String pFilename) throws IOException, ADKException;
}
