package com.raldaro.adk.runtime.me;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.LucyScheduleComponent;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.component.ProcedureMobileMonitoringComponent;
import com.raldaro.adk.configuration.component.ProcedureScheduleComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.component.TechnologyDefinitionType;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmOwner;
import com.raldaro.adk.data.alarm.MEAlarms;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.DuplicateTimestampException;
import com.raldaro.adk.data.column.FixedColumnFactory;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.collector.oop.Utils;
import com.raldaro.adk.runtime.connection.ConnectionOwner;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureExecutionKey;
import com.raldaro.adk.runtime.procedure.ProcedureHistory;
import com.raldaro.adk.runtime.procedure.ProcedureOwner;
import com.raldaro.adk.runtime.procedure.ProcedureResultHandler;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.JobFilter;
import com.raldaro.adk.runtime.service.concurrency.RemovalJobFilter;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.email.EmailService;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.lucy.LucyService;
import com.raldaro.adk.runtime.service.snmp.SnmpService;
import com.raldaro.adk.util.collection.CombiningMapSupplier;
import com.raldaro.adk.util.log.Log;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

public class MonitoredEntity extends RuntimeObject implements
   ConnectionOwner, ProcedureOwner, RuleOwner, AlarmOwner, CombiningMapSupplier, ProcedureResultHandler
{
   /**
    * Both limits are read from system properties once, when the class loads. Changing the
    * properties later has no effect.
    */
   private static final int TOP_SQL_TOTAL_ROW_LIMIT =
      Integer.getInteger("com.raldaro.adk.topSQLTotalRowLimit", 1000);
   private static final int TOP_SQL_CONNECTION_ROW_LIMIT =
      Integer.getInteger("com.raldaro.adk.topSQLConnectionRowLimit", 200);

   private static final Log log = new Log(MonitoredEntity.class);
   /**
    * This is static, so the encoded domain is computed once and shared by every MonitoredEntity,
    * whichever ME reaches it first. A failed encoding also stores a non-null value, so the
    * encoding is never retried.
    */
   private static AtomicReference<String> safeDomain = new AtomicReference<>();

   private final MEAlarms meAlarms;
   private final Map<DefinitionPath,Procedure> procedures = new HashMap<>(64, 0.5f);
   private final ConcurrentMap<ProcedureExecutionKey, ProcedureHistory> procedureHistories = new ConcurrentHashMap<>(64, 0.5f);
   private final Object procedureHistoriesMonitor = new Object();
   private final MonitoredEntityOwner meOwner;

   // Services.
   private final EventService eventService;
   private final DataService dataService;
   private final CommunicationsService communicationsService;
   private final EmailService emailService;
   private final SnmpService snmpService;
   private final ConfigurationStore configurationStore;
   private final ThreadService threadService;
   private final LucyService lucyService;

   /**
    * This variant removes jobs through a RemovalJobFilter rather than cancelling them, and reports
    * the filter's removal reason.
    */
   private void updateHealthCheckProcedureSchedule(Procedure procedure,
                                                   DefinitionPath procedureDefinitionPath,
                                                   boolean enabled)
   {
      if (procedure == null)
      {
         log.warn("Attempt to update the Health check schedule of a non-existent procedure.");
         return;
      }

      if (procedureDefinitionPath == null)
      {
         log.warn("Attempt to update the Health check schedule of a procedure without a definition path.");
         return;
      }

      RemovalJobFilter jobFilter = new RemovalJobFilter()
      {
         @Override
         public boolean matches(Job job)
         {
            // Jobs are matched by definition path equality, so every health-check job of this
            // procedure is affected.
            return job instanceof HealthCheckProcedureJob &&
               ((HealthCheckProcedureJob)job).getDefinitionPath().equals(procedureDefinitionPath);
         }

         @Override
         public String getRemovalReason()
         {
            return "Health check procedure disabled";
         }
      };

      // Enabling is idempotent: when jobs already exist they are rescheduled, not duplicated.
      if (enabled)
      {
         List<Job> matchingJobs = findMatchingJobs(jobFilter);
         if (matchingJobs.size() == 0)
         {
            scheduleHealthCheckProcedure(procedure);

            if (log.isDebug())
            {
               log.debug("Starting Health check procedure " + procedureDefinitionPath);
            }
         }
         else
         {
            for (Job job : matchingJobs)
            {
               ((HealthCheckProcedureJob)job).reschedule();
            }

            if (log.isDebug())
            {
               log.debug("Rescheduling Health check procedure " + procedureDefinitionPath);
            }
         }
      }
      else
      {
         removeMatchingJobs(jobFilter);

         if (log.isDebug())
         {
            log.debug("Stopping Health check procedure " + procedureDefinitionPath);
         }
      }
   }

   private void updateMobileMonitoringProcedureSchedule(Procedure procedure, boolean enabled)
   {
      // A null procedure passes a null path; the overload below logs it and returns.
      updateMobileMonitoringProcedureSchedule(procedure, procedure == null ? null : procedure.getDefinitionPath(), enabled);
   }

   private void updateMobileMonitoringProcedureSchedule(Procedure procedure,
                                                        DefinitionPath procedureDefinitionPath,
                                                        boolean enabled)
   {
      if (procedure == null)
      {
         log.warn("Attempt to update the mobile monitoring schedule of a non-existent procedure.");
         return;
      }

      if (procedureDefinitionPath == null)
      {
         log.warn("Attempt to update the mobile monitoring schedule of a procedure without a definition path.");
         return;
      }

      RemovalJobFilter jobFilter = new RemovalJobFilter()
      {
         @Override
         public boolean matches(Job job)
         {
            // Jobs are matched by definition path equality, so every mobile-monitoring job of this
            // procedure is affected.
            return job instanceof MobileMonitroingProcedureJob &&
               ((MobileMonitroingProcedureJob)job).getDefinitionPath().equals(procedureDefinitionPath);
         }

         @Override
         public String getRemovalReason()
         {
            return "mobile monitoring procedure disabled";
         }
      };

      if (enabled)
      {
         List<Job> matchingJobs = findMatchingJobs(jobFilter);
         if (matchingJobs.size() == 0)
         {
            scheduleMobileMonitoringProcedure(procedure);

            if (log.isDebug())
            {
               log.debug("Starting mobile monitoring procedure " + procedureDefinitionPath);
            }
         }
         else
         {
            for (Job job : matchingJobs)
            {
               ((MobileMonitroingProcedureJob)job).reschedule();
            }

            if (log.isDebug())
            {
               log.debug("Rescheduling mobile monitoring procedure " + procedureDefinitionPath);
            }
         }
      }
      else
      {
         removeMatchingJobs(jobFilter);

         if (log.isDebug())
         {
            log.debug("Stopping mobile monitoring procedure " + procedureDefinitionPath);
         }
      }
   }

   @Override
   public void updateProcedureScheduling(
      final DefinitionPath procedureDefinitionPath,
      ProcedureScheduleComponent procedureScheduleComponent)
   {
      // This is only checked when assertions are enabled.
      assert procedureDefinitionPath.containsType(DefinitionType.MONITORED_ENTITY) : "Procedure path (" +
         procedureDefinitionPath + ") must contain a monitored entity type";

      // Scheduling only applies while the ME is connected.
      if (getMonitoredEntityState() != MonitoredEntityState.CONNECTED)
      {
         return;
      }

      List<Job> matchingJobs = findMatchingJobs(new JobFilter()
      {
         @Override
         public boolean matches(Job job)
         {
            return job instanceof NonInteractiveProcedureJob
               && ((NonInteractiveProcedureJob)job).getDefinitionPath().equals(procedureDefinitionPath);
         }
      });

      // When enabled with no existing job, a new job is scheduled; when jobs exist, each is
      // rescheduled. When disabled, every matching job is cancelled. The procedure is looked up
      // only when a new job is needed.
      if (procedureScheduleComponent.isEnabled())
      {
         if (matchingJobs.size() == 0)
         {
            Procedure procedure = getProcedure(procedureDefinitionPath);
            if (procedure == null)
            {
               log.warn("Attempt to update the schedule of a non-existent procedure " + procedureDefinitionPath);
               return;
            }

            if (log.isDebug())
            {
               log.debug("Starting procedure " + procedureDefinitionPath);
            }
            scheduleProcedure(procedure);
         }
         else
         {
            if (log.isDebug())
            {
               log.debug("Rescheduling procedure " + procedureDefinitionPath);
            }
            for (Job job : matchingJobs)
            {
               ((NonInteractiveProcedureJob)job).reschedule();
            }
         }
      }
      else
      {
         if (log.isDebug())
         {
            log.debug("Stopping procedure " + procedureDefinitionPath);
         }

         for (Job job : matchingJobs)
         {
            job.cancelWithReason("procedure disabled");
         }
      }
   }

   @Override
   public void updateHealthCheckProcedureScheduling(
      final DefinitionPath procedureDefinitionPath,
      LucyScheduleComponent lucyScheduleComponent)
   {
      assert procedureDefinitionPath != null : "required argument procedureDefinitionPath is missing";
      assert lucyScheduleComponent != null : "required argument procedureLucyComponent is missing";

      // First, check to ensure this Procedure exists in this ME.
      Procedure procedure = getProcedure(procedureDefinitionPath);
      if (procedure == null)
      {
         log.error("Attempt to update the Health check schedule of a non-existent procedure " + procedureDefinitionPath);
         return;
      }

      // Now, retrieve any Health check jobs matching this Procedure.
      List<Job> matchingJobs = findMatchingJobs(new JobFilter()
      {
         @Override
         public boolean matches(Job job)
         {
            return job instanceof HealthCheckProcedureJob
               && ((HealthCheckProcedureJob)job).getDefinitionPath().equals(procedureDefinitionPath);
         }
      });

      // A health-check job needs both its own schedule and the service-wide health check to be
      // enabled. If either is off, the existing jobs are cancelled.
      if (lucyScheduleComponent.isEnabled() && lucyService.isHealthCheckEnabled())
      {
         // If there were no matching jobs, then this is a 'new' Health check procedure, so schedule it.
         if (matchingJobs.size() == 0)
         {
            scheduleHealthCheckProcedure(procedure);

            if (log.isDebug())
            {
               log.debug("Starting Health check procedure " + procedureDefinitionPath);
            }
         }

         // However, if a job was found, then the schedule must have changed in some way, so re-schedule it.
         else
         {
            for (Job job : matchingJobs)
            {
               ((HealthCheckProcedureJob)job).reschedule();
            }

            if (log.isDebug())
            {
               log.debug("Rescheduling Health check procedure " + procedureDefinitionPath);
            }
         }
      }
      else
      {
         for (Job job : matchingJobs)
         {
            job.cancelWithReason("Health check disabled");
         }

         if (log.isDebug())
         {
            log.debug("Stopping Health check procedure " + procedureDefinitionPath);
         }
      }
   }

   @Override
   public void updateMobileMonitoringProcedureScheduling(final DefinitionPath procedureDefinitionPath,
                                                         ProcedureMobileMonitoringComponent procedureCloudComponent)
   {
      assert procedureDefinitionPath != null : "required argument procedureDefinitionPath is missing";
      assert procedureCloudComponent != null : "required argument procedureCloudComponent is missing";

      // First, check to ensure this Procedure exists in this ME.
      Procedure procedure = getProcedure(procedureDefinitionPath);
      if (procedure == null)
      {
         log.error("Attempt to update the Cloud schedule of a non-existent procedure " + procedureDefinitionPath);
         return;
      }

      // Now, retrieve any Cloud jobs matching this Procedure.
      List<Job> matchingJobs = findMatchingJobs(new JobFilter()
      {
         @Override
         public boolean matches(Job job)
         {
            return job instanceof MobileMonitroingProcedureJob
               && ((MobileMonitroingProcedureJob)job).getDefinitionPath().equals(procedureDefinitionPath);
         }
      });

      // Mobile monitoring likewise needs both the procedure component and the service-wide switch
      // to be enabled.
      if (procedureCloudComponent.isEnabled() && lucyService.isMobileMonitoringEnabled())
      {
         // If there were no matching jobs, then this is a 'new' Cloud procedure, so schedule it.
         if (matchingJobs.size() == 0)
         {
            scheduleMobileMonitoringProcedure(procedure);

            if (log.isDebug())
            {
               log.debug("Starting Cloud procedure " + procedureDefinitionPath);
            }
         }

         // However, if a job was found, then the schedule must have changed in some way, so re-schedule it.
         else
         {
            for (Job job : matchingJobs)
            {
               ((MobileMonitroingProcedureJob)job).reschedule();
            }

            if (log.isDebug())
            {
               log.debug("Rescheduling Cloud procedure " + procedureDefinitionPath);
            }
         }
      }
      else
      {
         for (Job job : matchingJobs)
         {
            job.cancelWithReason("Cloud disabled");
         }

         if (log.isDebug())
         {
            log.debug("Stopping Cloud procedure " + procedureDefinitionPath);
         }
      }
   }

   @Override
   public DefinitionPath getTechnologyPath()
   {
      TechnologyComponent technologyComponent = getTechnologyComponent();

      // Without a technology component the ME reports the undefined technology path, version 0 and
      // an empty technology name.
      if (technologyComponent != null)
      {
         return technologyComponent.getPath();
      }
      else
      {
         return DefinitionPathConstants.UNDEFINED_TECHNOLOGY;
      }
   }

   @Override
   public double getTechnologyVersion()
   {
      TechnologyComponent technologyComponent = getTechnologyComponent();

      if (technologyComponent != null)
      {
         return technologyComponent.getVersion(configurationStore);
      }
      else
      {
         return 0;
      }
   }

   /**
    * This value is serialized under the JSON property "Technology".
    */
   @Override
   @JsonProperty("Technology")
   public String getTechnologyAndBrand()
   {
      TechnologyComponent technologyComponent = getTechnologyComponent();

      if (technologyComponent != null)
      {
         return technologyComponent.getTechnologyAndBrand();
      }
      else
      {
         return "";
      }
   }

   public TechnologyComponent getTechnologyComponent()
   {
      // Callers treat a null result as the ME having no technology component.
      return ((TechnologyComponent)getRuntimeDefinition().getComponent(ComponentType.TECHNOLOGY));
   }

   @Override
   public ColumnHistory getColumnHistory(Identifier identifier, Arguments arguments)
   {
      if (log.isDebug())
      {
         log.debug(toDebugString() + ".getColumnHistory(" + identifier + "," + arguments + ")");
      }

      ColumnHistory columnHistory = null;
      // The column identifier is reduced to its procedure's definition path, which is then used to
      // find the owning procedure.
      DefinitionPath procedurePath = new DefinitionPath(identifier);
      Procedure procedure = procedures.get(procedurePath);

      // With no procedure for this identifier the method returns null. A known procedure with no
      // history for these arguments gets an empty ColumnHistory instead.
      if (procedure == null)
      {
         if (log.isDebug())
         {
            log.debug("No ColumnHistory for " + identifier + "; no such procedure");
         }
      }
      else if (arguments == Arguments.ANY_ARGUMENTS)
      {
         // Go through the ProcedureHistories and pull out
         // all that contain the specific Identifier
         // required by the calling client.

         columnHistory = new ColumnHistory(identifier);

         for (ProcedureHistory procedureHistory : procedureHistories.values())
         {
            if (procedureHistory.getIdentifier().contains(identifier))
            {
               ColumnHistory oneCTS = procedureHistory.getColumnHistory(identifier);

               // Copy the columns to the one being returned.
               for (Column column : oneCTS.getColumns())
               {
                  boolean added = false;
                  while (!added)
                  {
                     try
                     {
                        columnHistory.addColumn(column);
                        added = true;
                     }
                     catch (DuplicateTimestampException exception)
                     {
                        // A column whose timestamp is already present is re-created one
                        // millisecond later and retried until it fits. For example, if two
                        // histories both hold a column at 1000, the second is added at 1001, or at
                        // 1002 if 1001 is also taken. Merged columns therefore keep distinct
                        // timestamps but may drift from their recorded times.
                        column = FixedColumnFactory.createFixedColumn(column, column.getTimeStamp() + 1);
                     }
                  }
               }
            }
         }
      }
      else
      {
         // Just return the ColumnHistory for the
         // given MonitoredEntity, Table name, and
         // Arguments.

         // Try to find ProcedureHistory for the
         // specified Arguments if it exists.

         synchronized (procedureHistoriesMonitor)
         {
            // The history lookup runs under the same monitor that guards other access to
            // per-argument histories.
            ProcedureHistory procedureHistory =
               getProcedureHistory(new ProcedureExecutionKey(procedure, arguments));

            if (procedureHistory == null)
            {
               columnHistory = new ColumnHistory(identifier);
            }
            else
            {
               if (log.isDebug())
               {
                  log.debug(this + ".getProcedureHistory - found " + procedureHistory);
               }

               columnHistory = procedureHistory.getColumnHistory(identifier);
            }
         }
      }

      if (log.isDebug())
      {
         log.debug(toDebugString() + ".getColumnHistory(" + identifier + "," + arguments + ")" + " - returned " + columnHistory);
      }
      return columnHistory;
   }

   /**
    * Returns all {@link Identifier} objects corresponding to all known columns this monitored entity supports.
    * <p>
    * @return a list containing all columns defined for this monitored entity.
    */
   public Collection<? extends Identifier> getDefinedColumns()
   {
      // The list is presized for 2000 entries. It is returned empty when the owner has no packages
      // for this technology.
      List<Identifier> columnIDList = new ArrayList<Identifier>(2000);

      MonitoredEntityDefinition meDefn = ((MonitoredEntityDefinition)getRuntimeDefinition());

      // Collect the packages assigned to this ME's technology.
      DefinitionPath technologyPath = meDefn.getTechnologyPath();
      Collection<PersistentDefinition> packagesByTechnology =
         meOwner.getPackagesByTechnology(technologyPath);
      if (packagesByTechnology != null)
      {
         // Build an identifier from each package/procedure/column name combination.
         for (PersistentDefinition packageDefinition : packagesByTechnology)
         {
            // Each identifier combines this ME's name with the package, procedure and column
            // names.
            String packageName = packageDefinition.getDefinitionPath().getDefinitionNameForType(DefinitionType.PACKAGE);

            for (PersistentDefinition procedureDefinition : packageDefinition.getChildren(DefinitionType.PROCEDURE))
            {
               // Every procedure under a package is used as if it carries a procedure-content
               // component; it is not null-checked.
               ProcedureContentComponent procedureContentComponent = (ProcedureContentComponent)procedureDefinition.getComponent(ComponentType.PROCEDURE_CONTENT);
               String procedureName = procedureDefinition.getDefinitionPath().getDefinitionNameForType(DefinitionType.PROCEDURE);
               List<String> columnNames = procedureContentComponent.getColumnNames();
               for (String columnName : columnNames)
               {
                  columnIDList.add(new FixedIdentifier(getMonitoredEntityName(), packageName, procedureName, columnName));
               }
            }
         }
      }

      return columnIDList;
   }

   public boolean containsTable(Identifier identifier)
   {
      // Both checks run only when assertions are enabled.
      assert identifier != null : "identifier is a required parameter";
      assert identifier.getMonitoredEntityName().equals(getMonitoredEntityName()) : "wrong MonitoredEntity";

      return procedureHistories.containsKey(identifier.getTableName());
   }

   @Override
   public String getProperty(String pName)
   {
      // Public lookups always search the full hierarchy.
      return getProperty(pName, true);
   }

   @Override
   public String getPropertyForTechnology(String name, DefinitionPath pTechnologyPath)
   {
      // If this ME's technology path starts with the requested one, it answers for itself.
      // Otherwise the request moves up the hosted-by chain, and null is returned once an ME has no
      // host.
      if (getTechnologyPath().startsWith(pTechnologyPath))
      {
         return getProperty(name);
      }

      MonitoredEntity hostME = getHostME();

      if (hostME != null)
      {
         return hostME.getPropertyForTechnology(name, pTechnologyPath);
      }

      return null;
   }

   public MonitoredEntity getHostME()
   {
      String hostName = getHostedByName();

      if (hostName != null)
      {
         // A host name that the owner does not know yields whatever getMonitoredEntity returns for
         // it.
         return meOwner.getMonitoredEntity(hostName);
      }

      return null;
   }

   @Override
   public String getValueForCombiningMap(String key)
   {
      // Combining-map keys resolve through the same full property lookup.
      return getProperty(key);
   }

   private String getProperty(String pName, boolean searchHeirarchy)
   {
      String value = null;

      if (pName != null)
      {
         // Names starting with '!' are read from persisted properties. If that read gives null,
         // the lookup still falls through to the property components below.
         if (pName.startsWith("!"))
         {
            value = getPersistedProperty(pName);
         }
         else if (pName.equalsIgnoreCase("monitoredEntityVersion"))
         {
            MonitoredEntityDefinition monitoredEntityDefinition = (MonitoredEntityDefinition)getRuntimeDefinition();
            DefinitionPath technologyPath = monitoredEntityDefinition.getTechnologyPath();
            // The version is taken from a segment of the technology path, not from a stored
            // property.
            value = TechnologyDefinitionType.VERSION.extractNameForTypeFromPath(technologyPath);
         }
         else if (pName.equalsIgnoreCase("monitoredEntityName"))
         {
            value = getRuntimeDefinition().getName();
         }
         else if (pName.equalsIgnoreCase("monitoredEntityDisplayName"))
         {
            value = getRuntimeDefinition().getDisplayName();
         }
         else if (pName.equalsIgnoreCase("topsqlrowlimit"))
         {
            int sqlServerCount = meOwner.countMEsWithTechnology(getTechnologyAndBrand());
            int limit = TOP_SQL_CONNECTION_ROW_LIMIT;
            // A count of zero keeps the per-connection cap, which avoids dividing by zero.
            if (sqlServerCount > 0)
            {
               // The total row budget is split evenly across all MEs of this technology and brand,
               // but no ME gets more than the per-connection cap. With the defaults, 3 MEs give
               // min(1000/3, 200) = min(333, 200) = 200, and 10 MEs give min(100, 200) = 100.
               // Integer division means more than 1000 MEs yield a limit of 0.
               limit = Math.min(TOP_SQL_TOTAL_ROW_LIMIT / sqlServerCount,
                                TOP_SQL_CONNECTION_ROW_LIMIT);
            }
            value = Integer.toString(limit);
         }
         else if (pName.equalsIgnoreCase("diagnostic_server"))
         {
            value = meOwner.getDomain();
         }
         else if (pName.equalsIgnoreCase("diagnostic_server_for_SQL"))
         {
            try
            {
               if (safeDomain.get() == null)
               {
                  // Colons are replaced before encoding. Any '%' produced by the encoding is then
                  // turned into '_' and any '+' is dropped.
                  safeDomain.set(Utils.encode(meOwner.getDomain().replaceAll(":", "_"))
                                         .replaceAll("%", "_")
                                         .replaceAll("\\+", ""));
               }
            }
            catch (ADKException exception)
            {
               safeDomain.set("");
            }
            value = safeDomain.get();
         }
         else if (pName.equalsIgnoreCase("essentialDisplayName"))
         {
            value = getMonitoredEntityDisplayName();
         }
      }

      // The lookup order is: special names, then the ME's own properties, then its connection
      // properties, then, if searchHeirarchy is set, the template and finally the package. The
      // first non-null value wins.
      if (value == null)
      {
         PropertiesComponent propertiesComponent =
            ((PropertiesComponent)getRuntimeDefinition().getComponent(ComponentType.PROPERTIES));
         if (propertiesComponent != null)
         {
            Property property = propertiesComponent.getProperty(pName);
            if (property != null)
            {
               value = property.getValue();
            }
         }
      }

      if (value == null)
      {
         PropertiesComponent connectionPropertiesComponent =
            ((PropertiesComponent)getRuntimeDefinition().getComponent(ComponentType.ME_CONNECTION_PROPERTIES));
         if (connectionPropertiesComponent != null)
         {
            Property property = connectionPropertiesComponent.getProperty(pName);
            if (property != null)
            {
               value = property.getValue();
            }
         }
      }

      if (searchHeirarchy && value == null)
      {
         // Fall back to the template property, then to the package property.

         value = getTemplateProperty(pName);

         if (value == null)
         {
            PersistentDefinition packageDefinition = configurationStore.findDefinitionByPath(getPackagePath());
            if (packageDefinition != null)
            {
               PropertiesComponent propertiesComponent =
                  (PropertiesComponent)packageDefinition.getComponent(ComponentType.PROPERTIES);
               if (propertiesComponent != null)
               {
                  value = propertiesComponent.getPropertyValue(pName);
               }
            }
         }
      }

      if (log.isDebug())
      {
         log.debug(this + ".getProperty(" + pName + ") = " + value);
      }

      return value;
   }

   // SERVICES IMPLEMENTATION

   @Override
   public DataService getDataService()
   {
      return dataService;
   }

   @Override
   public EventService getEventService()
   {
      return eventService;
   }

   @Override
   public CommunicationsService getCommunicationsService()
   {
      return communicationsService;
   }

   @Override
   public EmailService getEmailService()
   {
      return emailService;
   }

   @Override
   public SnmpService getSnmpService()
   {
      return snmpService;
   }

   @Override
   public ThreadService getThreadService()
   {
      return threadService;
   }

   @Override
   public void raiseAlarms(Rule rule, List<Alarm> alarmList, boolean snoozeStateChanged, long timeStamp)
   {
      meAlarms.raiseAlarms(rule, alarmList, snoozeStateChanged, timeStamp);
   }

}
