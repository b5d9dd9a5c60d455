package com.raldaro.adk.runtime.me;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageDispatchListener;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ConnectionType;
import com.raldaro.adk.configuration.component.MERelationshipsComponent;
import com.raldaro.adk.configuration.component.Outage;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.Relationship;
import com.raldaro.adk.configuration.component.RelationshipType;
import com.raldaro.adk.configuration.component.TagsComponent;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmOwner;
import com.raldaro.adk.data.alarm.MEAlarms;
import com.raldaro.adk.data.column.AbstractColumn;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.collector.JavaCollector;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.connection.ConnectionOwner;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureExecutionKey;
import com.raldaro.adk.runtime.procedure.ProcedureOwner;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.ProcedureResultHandler;
import com.raldaro.adk.runtime.procedure.QueryOwner;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.Filter;
import com.raldaro.adk.util.JSONUtil;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CombiningMapSupplier;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.security.Principal;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class MonitoredEntity extends RuntimeObject implements ConnectionOwner, ProcedureOwner, RuleOwner, AlarmOwner, CombiningMapSupplier, ProcedureResultHandler {

	private static final Log log = new Log(MonitoredEntity.class);
	
	private final MEAlarms meAlarms;
	private final Map<DefinitionPath, Connection> connections = new HashMap<>(16);
	private final MonitoredEntityOwner meOwner;

	private volatile Severity overallSeverity = Severity.NORMAL;
   private volatile boolean haveCachedHostedBy = false;
   private volatile String hostedByName;
   private final ConfigurationStore configurationStore;
   private final JobOwner jobOwner = new MonitoredEntityJobOwner();
   /**
    * Stays at -1 unless set elsewhere.
    */
   private long auxiliaryTimeout = -1;

   private void addPlannedOutageState(String prefix, Map<String, Object> stats) {
      // Stat keys take the form prefix•OutageState•outageId, so prefix "me1" and outage "o7" give
      // "me1•OutageState•o7", one entry per outage.
      String newPrefix = prefix + "•" + "OutageState" + "•";
		for (Outage outage : getOutages().values()) {
			stats.put(newPrefix + outage.getId(), outage.getState());
		}
	}

   private void addConnectionSummary(String pPrefix, Map<String, Object> stats) {
	   String curMETechAndBrand = getTechnologyAndBrand();

      // Only these two technology and brand pairs get a connection summary; any other entity adds
      // nothing to stats.
      if (curMETechAndBrand.equals("os/windows") ||
            curMETechAndBrand.equals("database/sqlserver")) {

			Map<String, String[]> connectionMap = new HashMap<String, String[]>();

			if (curMETechAndBrand.equals("os/windows")) {
				connectionMap.put("windows", new String[] { "Memory", "OperatingSystem", "PhysicalDiskDrive" });
			} else {
				connectionMap.put("sqlserver_spotlight", new String[] { "GeneralDBStats", "SQLConnections", "SQLVersionInfo" });
			}

			for (Map.Entry<String, String[]> entrySet : connectionMap.entrySet()) {
				for (String procedureName : entrySet.getValue()) {
					// The key has empty properties and no arguments, so only the latest result
					// stored under that key is read; a missing result skips the procedure.
					ProcedureExecutionKey procedureKey = new ProcedureExecutionKey(JavaCollector.createChildProcedurePath(this, entrySet.getKey(), procedureName), new HashMap<>(), Arguments.EMPTY_ARGUMENTS);

					ProcedureResult windowsResult = getLatestProcedureResult(procedureKey);
					if (windowsResult != null) {
						for (Column column : windowsResult.getOutputColumns()) {
							// Exclude standard columns
							if (!AbstractColumn.isStandardColumn(column.getName())) {
								for (int i = 0; i < column.size(); i++) {
									// The row index is part of the key so rows don't overwrite
									// each other; for example "p•Info•Memory•0•Available", then
									// "p•Info•Memory•1•Available".
									stats.put(pPrefix + "•" + "Info" + "•" + procedureName + "•" +i + "•" + column.getName(), column.getStringValue(i));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * This holds the lowercased reported host name until a matching entity is found, then that
	 * entity's exact name.
	 */
	private AtomicReference<String> clusterHostName = new AtomicReference<String>();
	private volatile boolean clusterHostFound;
	
	
	public void setPhysicalHost(String pPhysicalHostName) {
		// Only dynamic hosts take a physical host, and a null name is ignored, keeping the
		// previous host.
		if (!isDynamicHost() || pPhysicalHostName == null) {
			return;
		}
		
		// The name is lowercased before being compared with the host name in the current HOSTED_BY
		// relationship.
		clusterHostName.set(pPhysicalHostName.toLowerCase());
		
		MERelationshipsComponent meRelationshipsComponent = (MERelationshipsComponent)getRuntimeDefinition().getComponent(ComponentType.ME_RELATIONSHIPS);
		if (meRelationshipsComponent == null) {
			meRelationshipsComponent = new MERelationshipsComponent();
		}
		
		String oldHostName = "";
		Relationship hostedByRelationship = meRelationshipsComponent.getManyToOneRelationshipByType(RelationshipType.HOSTED_BY);
		if (hostedByRelationship != null) {
			oldHostName = hostedByRelationship.getMonitoredEntityName();
		}
		
		// Only a change of host does the search, the relationship rewrite and the alarm work; the
		// same host reported again does nothing. The old name is "" when there is no HOSTED_BY
		// relationship.
		if (Strings.isChanged(clusterHostName.get(), oldHostName)) {
			haveCachedHostedBy = true;	// Don't query the DB yet
			hostedByName  = null;	// ... so ensure the new cache is valid.

			boolean foundHost = false;
			// Only os/windows entities can be the host, and names are matched without their domain
			// part, so "db01.corp" matches an entity named "db01".
			for (PersistentDefinition anMEDefinition : configurationStore.findDefinitionsByType(DefinitionType.MONITORED_ENTITY)) {
				TechnologyComponent techComp = (TechnologyComponent)anMEDefinition.getComponent(ComponentType.TECHNOLOGY);
				if (techComp == null ||
						!techComp.getTechnologyAndBrand().equals("os/windows")) {
					continue;
				}
				
				String name = anMEDefinition.getName();
				if (toUnqualifiedHostName(clusterHostName.get()).equals(toUnqualifiedHostName(name))) {
					// The stored entity name replaces the reported one, so later path lookups and
					// relationships use the name as it exists in the store.
					clusterHostName.set(name);
					foundHost = true;
					break;
				}
			}
			
			//Flag if Host was found
			clusterHostFound = foundHost;

			updateHostedByRelationship(meRelationshipsComponent);
			if (clusterHostFound) {
				clearOperationalAlarm(OperationalRuleType.HOST_MISSING, null);
			}
			else {
				raiseOperationalAlarm(
					OperationalRuleType.HOST_MISSING,
					null,
					"",
					"The SQL Server cluster connection '" + getMonitoredEntityDisplayName()
                  + "' is running on physical host '" + pPhysicalHostName
                  + "' but an OS connection for that host cannot be found.",
					null,
					true);
			}
			
			// Severity is re-evaluated after the HOST_MISSING alarm is raised or cleared.
			obtainHighestRelatedSeverityAndReEvaluate();
		}
	}
	
	private String toUnqualifiedHostName(String name) {
		// "db01.corp.local" gives "db01". A name with no dot, or one starting with a dot, comes
		// back unchanged.
		int dotIndex = name.indexOf(".");
		if (dotIndex > 0) {
			return name.substring(0, dotIndex);
		}
		else {
			return name;
		}
	}
	
	/**
	 * Updates the relationship ensuring that MEs around that host are known about the relationship.
	 * This will also set/clear the OldHostName property. If the host is now known then the hosted by
	 * will be set.
	 */
	private void updateHostedByRelationship(MERelationshipsComponent meRelationshipsComponent) {
		
		/*
		 * Get the definition and check it is available - fail if it is not
		 */
		PersistentDefinition meDefinition = configurationStore.findDefinitionByPath(getDefinitionPath());
		// This check runs only when assertions are enabled; without them execution carries on.
		assert meDefinition != null : "PersistentDefinition missing for " + getMonitoredEntityName();
		
		try {
			
			/*
			 * Retrieve the old hostname, working on a copy of the relationships list
			 */
			String oldHostName = null;
			// The edits go to a copy, so the component passed in is left untouched. Only the first
			// HOSTED_BY relationship is removed.
			List<Relationship> relationships = new ArrayList<Relationship>(meRelationshipsComponent.getRelationships());
			
			Iterator<Relationship> iterator = relationships.iterator();
			while (iterator.hasNext()) {
				Relationship existingRelationship = iterator.next();
				
				if (existingRelationship.getRelationshipType() == RelationshipType.HOSTED_BY) {
					oldHostName = existingRelationship.getMonitoredEntityName();
					iterator.remove();
					break;
				}
			}
	
			/*
			 * Add the new relationship if the host is available
			 */
			if (clusterHostFound) {
				relationships.add(new Relationship(clusterHostName.get(), RelationshipType.HOSTED_BY));
			}
	
			// Update the ME Definition's component (discarding the old one)
			meDefinition.setComponent(new MERelationshipsComponent(relationships));
			
			// A null or empty old host name removes the OldHostName property.
			updateProperty("OldHostName", oldHostName, meDefinition);
	
			// Store the updated definition
			configurationStore.updateDefinition(meDefinition);

			// Get, modify, and put the relationship component for the old host (if known) to the store so to break its set link.
			if (oldHostName != null) {
				PersistentDefinition oldHostDefinition = configurationStore.findDefinitionByPath(DefinitionPath.createMEPath(oldHostName));
				if (oldHostDefinition != null) {
					MERelationshipsComponent oldRelationshipsComponent = (MERelationshipsComponent)oldHostDefinition.getComponent(ComponentType.ME_RELATIONSHIPS);
					if (oldRelationshipsComponent != null) {
						oldHostDefinition.setComponent(oldRelationshipsComponent.toMERelationshipsComponentWithout(getMonitoredEntityName()));
						configurationStore.updateDefinition(oldHostDefinition);
					}
				}
			}

			// Now handle the new host
			if (clusterHostFound) {
				PersistentDefinition newHostDefinition = configurationStore.findDefinitionByPath(DefinitionPath.createMEPath(clusterHostName.get()));
				if (newHostDefinition != null) {
					MERelationshipsComponent newRelationshipsComponent = (MERelationshipsComponent)newHostDefinition.getComponent(ComponentType.ME_RELATIONSHIPS);
					if (newRelationshipsComponent == null) {
						newRelationshipsComponent = new MERelationshipsComponent();
					}
		
					newHostDefinition.setComponent(newRelationshipsComponent.toMERelationshipsComponentWith(getMonitoredEntityName(), RelationshipType.HOST_TO));
		
					// Store the updated host definition
					configurationStore.updateDefinition(newHostDefinition);
				}
	
				// Broadcast the relationship change
				meOwner.broadcastMEConfigurationChange(Relationship.createRelationshipChangedMessage(getMonitoredEntityName(), oldHostName, clusterHostName.get(), RelationshipType.HOSTED_BY));
				
				// The cached name is set to match the stored relationship.
				hostedByName = clusterHostName.get();
			} else {
				// Broadcast the relationship change
				meOwner.broadcastMEConfigurationChange(Relationship.createRelationshipChangedMessage(getMonitoredEntityName(), oldHostName, "", RelationshipType.HOSTED_BY));
				hostedByName = null;
			}
			haveCachedHostedBy  = true;
		} catch (ADKException exception) {
			log.error("Updating the hosted by relationship for " + getMonitoredEntityName() + " failed : " + exception, exception);
		}
	}

	private void updateProperty(String propertyName, String propertyValue, PersistentDefinition meDefinition) throws ADKException {
		PropertiesComponent propertiesComponent = (PropertiesComponent) meDefinition.getComponent(ComponentType.PROPERTIES);
		// A null or empty value removes the named property, and the whole properties component
		// goes once its last property is removed.
		if (Strings.isNullOrEmpty(propertyValue)) {
			if (propertiesComponent != null) {
				List<Property> propertyList = new ArrayList<Property>(propertiesComponent.getProperties());
				Iterator<Property> iterator = propertyList.iterator();
				while (iterator.hasNext()) {
					Property property = iterator.next();
					if (property.getName().equals(propertyName)) {
						iterator.remove();
						break;
					}
				}
				if (propertyList.isEmpty()) {
					meDefinition.removeComponent(ComponentType.PROPERTIES);
				}
				else {
					meDefinition.setComponent(new PropertiesComponent(propertyList));
				}
			}
		} 
		else {
			// A non-empty value is added to a copy of the list, and the rebuilt component replaces
			// the old one.
			Property oldHostProperty = new Property(propertyName, propertyValue);
			if (propertiesComponent == null) {
				propertiesComponent = new PropertiesComponent(oldHostProperty);
			} 
			else {
				List<Property> propertyList = new ArrayList<Property>(propertiesComponent.getProperties());
				propertyList.add(oldHostProperty);
				propertiesComponent = new PropertiesComponent(propertyList);
			}
			meDefinition.setComponent(propertiesComponent);
		}
	}
	
	/**
	 * Returns the stored old host ("" when none) and records the current host for the next call.
	 * If the stored value is "hostA" and the entity is now hosted by "hostB", it returns "hostA"
	 * and stores "hostB".
	 */
	public String getAndUpdateOldHost() {
		String oldHostName = getProperty("OldHostName", false);
		if (oldHostName == null) {
			oldHostName = "";
		}
		String currentHostName = getHostedByName();
		if (Strings.isChanged(oldHostName, currentHostName)) {
			this.setProperty("OldHostName",  currentHostName);
		}
		
		return oldHostName;
	}
	
	/**
	 * This acts only while a reported cluster host is still unmatched, matching by name without
	 * domain. The relationship work runs later as a queued job, not on the caller's thread.
	 */
	public void meCreated(String pMeName) {
		if (clusterHostName.get() != null && !clusterHostFound &&
			toUnqualifiedHostName(pMeName).equals(toUnqualifiedHostName(clusterHostName.get()))) {
			clusterHostName.set(pMeName);
			queueJob(new ClusterHostCreatedJob(jobOwner), "cluster host");
		}
	}
	
	private void clusterHostCreated() {
		MERelationshipsComponent meRelationshipsComponent = (MERelationshipsComponent)getRuntimeDefinition().getComponent(ComponentType.ME_RELATIONSHIPS);
		if (meRelationshipsComponent == null) {
			meRelationshipsComponent = new MERelationshipsComponent();
		}

		// The flag is set first because updateHostedByRelationship adds the HOSTED_BY relationship
		// only when it is true.
		clusterHostFound = true;
		clearOperationalAlarm(OperationalRuleType.HOST_MISSING, null);
		updateHostedByRelationship(meRelationshipsComponent);
		obtainHighestRelatedSeverityAndReEvaluate();
	}
	
	/**
	 * Severity is recomputed after the host alarm or the relationships change, using the current
	 * overall severity and the current time.
	 */
	private void obtainHighestRelatedSeverityAndReEvaluate() {
		obtainHighestRelatedSeverity();
		reevaluateOverallSeverity(overallSeverity, System.currentTimeMillis(), true);
	}
	
	public Collection<String> getStatusSinkMEs() {
		MonitoredEntityDefinition meDefn = (MonitoredEntityDefinition)getRuntimeDefinition();
		MERelationshipsComponent comp = (MERelationshipsComponent)meDefn.getComponent(ComponentType.ME_RELATIONSHIPS);
		if (comp != null) {
			return comp.getStatusSinkMEs();
		}
		
		return Collections.emptyList();
	}
	
	public Collection<String> getStatusSourceMEs() {
		MonitoredEntityDefinition meDefn = (MonitoredEntityDefinition)getRuntimeDefinition();
		MERelationshipsComponent comp = (MERelationshipsComponent)meDefn.getComponent(ComponentType.ME_RELATIONSHIPS);
		if (comp != null) {
			return comp.getStatusSourceMEs();
		}
		
		return Collections.emptyList();
	}

	public ObjectNode toJSON() throws JsonProcessingException, IOException {
		// Serialising to a string and reading it back yields a mutable ObjectNode of the bean's
		// fields, which the extra fields below are added to.
		ObjectNode me = (ObjectNode) JSONUtil.mapper.readTree(JSONUtil.mapper.writeValueAsString(this));
		me.put("Enabled", !isDisabled());
		String property = getConnectionProperty("winAuth");
		if (property == null) {
			// A missing winAuth property is reported as the string "false".
			me.put("winAuth", "false");
		}
		else {
			me.put("winAuth", property);
		}

		TechnologyComponent technologyComponent = getTechnologyComponent();
		if (technologyComponent != null) {
			me.put("TechnologyDisplayName", technologyComponent.getTechnologyDisplayName());
		}
		
		String user = getConnectionProperty("username");
		if (user != null) {
			me.put("UserName", user);
		}

		PropertiesComponent component = (PropertiesComponent)getRuntimeDefinition().getComponent(ComponentType.ME_CONNECTION_PROPERTIES);
		for (Property otherProperty : component.getProperties()) {
			// Windows authentication and user name are already added above.
			if (otherProperty.getName().equals("winAuth")) continue;
			if (otherProperty.getName().equals("username")) continue;

			if (otherProperty.getName().equals("password")) {
				// The password is written as its encrypted value. Other properties with null
				// values are left out.
				me.put(otherProperty.getName(), otherProperty.getEncryptedValue());
			} else {
				if (otherProperty.getValue() != null) {
					me.put(otherProperty.getName(), otherProperty.getValue());
				}
			}
		}
		
		TagsComponent tagComponent = (TagsComponent)getRuntimeDefinition().getComponent(ComponentType.TAGS);
		if (tagComponent != null) {
			me.putPOJO("Tags", tagComponent.getTags());
		}
		
		MERelationshipsComponent meRelationshipsComponent = (MERelationshipsComponent)getRuntimeDefinition().getComponent(ComponentType.ME_RELATIONSHIPS);
		// Relationships are written only when there is at least one.
		if (meRelationshipsComponent != null && meRelationshipsComponent.getRelationships().size() > 0) {
			me.putPOJO("Relationships", meRelationshipsComponent.getRelationships());
		}

		return me;
	}

	@Override
	public void clearMatchingAlarms(Filter<Alarm> filter) {
		meAlarms.clearMatchingAlarms(filter);
	}

	@Override
	public String getDomain() {
		return meOwner.getDomain();
	}


	public long getAuxiliaryTimeout() {
		return auxiliaryTimeout;
	}

	@Override
	public Connection getAuxiliaryConnection() {
		// Only return the first found.
		for (Connection connection : connections.values()) {
			if (connection.getConnectionType() == ConnectionType.ON_DEMAND_AUXILIARY) {
				return connection;
			}
		}
		return null;
	}

	@Override
	public boolean isProcedureScheduledForSSR(DefinitionPath definitionPath) {
		Procedure procedure = getProcedure(definitionPath);
		if (null != procedure) {
			return procedure.isRunForSSR();
		}
		return false;
	}
	@Override
	public boolean isProcedureScheduledForHealthCheck(DefinitionPath definitionPath) {
		Procedure procedure = getProcedure(definitionPath);
		if (null != procedure) {
			return procedure.isRunForHealthCheck();
		}
		return false;
	}

	@Override
	public boolean isProcedureScheduledForMobileMonitoring(DefinitionPath definitionPath) {
		Procedure procedure = getProcedure(definitionPath);
		if (null != procedure) {
			return procedure.isRunForMobileMonitoring();
		}
		return false;
	}

	@Override
	public boolean isProcedureIgnored(DefinitionPath definitionPath) {
		Procedure procedure = getProcedure(definitionPath);
		if (null != procedure) {
			return procedure.isIgnored();
		}
		// An unknown procedure counts as ignored, while the scheduling checks above return false
		// for it.
		return true;
	}

	private boolean usingExtendedEvents = false;

	public boolean isUsingExtendedEvents() {
		return usingExtendedEvents;
	}
	
	/**
	 * Tags each result with its RAC instance number, queues it and counts down the shared latch
	 * once, so a waiter on the latch knows every expected result has arrived.
	 */
	class RacProcedureResultHandler implements ProcedureResultHandler {

		private ConcurrentLinkedQueue<ProcedureResult> queue;
		private CountDownLatch latch;
		private String racInstanceNum;

		public RacProcedureResultHandler(String pRacInstanceNum, ConcurrentLinkedQueue<ProcedureResult> pQueue, CountDownLatch pLatch) {
			racInstanceNum = pRacInstanceNum;
			queue = pQueue;
			latch = pLatch;
		}

		@Override
		public boolean handleProcedureResult(DefinitionPath procedurePath, ProcedureResult procedureResult,
				Arguments arguments, Procedure procedure) {
			// Results are handled through handle(ProcedureResult)
			return true;
		}

		public boolean handle(ProcedureResult procedureResult) {
			procedureResult.setAttachObject(racInstanceNum);
			queue.add(procedureResult);
			latch.countDown();
			return true;
		}
	}

	private class InteractiveProcedureMessageDispatchListener implements MessageDispatchListener {

		private final Procedure procedure;
		private final DefinitionPath procedureDefinitionPath;
		private final Arguments arguments;
		private final ProcedureResultHandler procedureResultHandler;
		private final Principal principal;

		public InteractiveProcedureMessageDispatchListener(final Procedure pProcedure, final DefinitionPath pProcedureDefinitionPath, final Arguments pArguments, final ProcedureResultHandler pProcedureResultHandler, final Principal pPrincipal) {
			procedure = pProcedure;
			procedureDefinitionPath = pProcedureDefinitionPath;
			arguments = pArguments;
			procedureResultHandler = pProcedureResultHandler;
			principal = pPrincipal;
		}

		@Override
		public void messageDispatchError(Message pMsg, String pSubject, boolean pDispatchIgnored) {
			// Dispatch errors are dropped; the result handler is not called.
			return;
		}

		@Override
		public void messageDispatched(Message pMsg, String pSubject, boolean pDispatchIgnored) {
			// A recent result is handed over straight away. For a disabled entity no job is queued
			// and the handler is never called.
			ProcedureResult recentProcedureResult = getRecentProcedureResult(new ProcedureExecutionKey(procedure, arguments));
			if (recentProcedureResult != null) {
				procedureResultHandler.handleProcedureResult(procedureDefinitionPath, recentProcedureResult, arguments, procedure);
			} else if (isDisabled()) {
				// Do nothing silently
			} else {
				queueJob(new InteractiveProcedureJob(jobOwner, procedure, arguments, procedureResultHandler, principal), "interactive procedure");
			}
		}

	}

	private class InteractiveProcedureFailedResultListener implements MessageDispatchListener {

		private final QueryOwner queryOwner;
		private final DefinitionPath procedureDefinitionPath;
		private final ProcedureResultHandler procedureResultHandler;

		public InteractiveProcedureFailedResultListener(final QueryOwner pQueryOwner, final DefinitionPath pProcedureDefinitionPath, final ProcedureResultHandler pProcedureResultHandler) {
			queryOwner = pQueryOwner;
			procedureDefinitionPath = pProcedureDefinitionPath;
			procedureResultHandler = pProcedureResultHandler;
		}

		@Override
		public void messageDispatchError(Message pMsg, String pSubject, boolean pDispatchIgnored) {
		}

		@Override
		public void messageDispatched(Message pMsg, String pSubject, boolean pDispatchIgnored) {
			// The failure result carries the entity's current exit status and message and the time
			// now. The handler gets null arguments and a null procedure.
			ProcedureResult procedureResult = new ProcedureResult(queryOwner, getMonitoredEntityState().getExitStatus(), getMonitoredEntityState().getExitStatus().getExitMessage(), System.currentTimeMillis(), Failure.IS_NOISY);
			procedureResultHandler.handleProcedureResult(procedureDefinitionPath, procedureResult, null, null);
		}

	}

}
