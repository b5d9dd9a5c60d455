package com.raldaro.adk.data.store.ssr;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ServerMessageListener;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.product.Product;
import com.raldaro.adk.runtime.service.Service;
import com.raldaro.adk.runtime.service.concurrency.IntervalSchedule;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.QueueFullException;
import com.raldaro.adk.runtime.service.concurrency.Schedule;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.util.log.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementation of the Spotlight Statistics Repository service.
 */
public class SSRServiceImpl extends Service implements SSRService, ServerMessageListener
{
   /**
    * The logger is named after the interface, so output appears under SSRService.
    */
   private static final Log      log = new Log(SSRService.class.getName());
   private final Agent                agent;
   private final ScheduleService      scheduleService;
   private final ThreadService        threadService;
   private FactWriter                factWriter;
   private SSRWriterJob              ssrWriterJob;
   private final AtomicBoolean        isSSREnabled = new AtomicBoolean(false);

   /**
    * Constructs a new SSRServiceImpl
    * 
    * @param agent The current agent. May not be <code>null</code>.
    * @param configurationStore The configuration store. May not be <code>null</code>.
    * @param threadService The thread service. May not be <code>null</code>.
    * @param scheduleService The schedule service. May not be <code>null</code>.
    * @throws ADKException if an exception occurs
    */
   public SSRServiceImpl(Agent agent, ConfigurationStore configurationStore, ThreadService threadService,
    ScheduleService scheduleService) throws ADKException
   {
      // The definition is built from the store's root definition.
      this(agent, configurationStore, threadService, scheduleService,
       new SSRServiceDefinition(configurationStore.getRootDefinition()));
   }

   /**
    * Constructs a new SSRServiceImpl
    * 
    * @param agent The current agent. May not be <code>null</code>.
    * @param configurationStore The configuration store. May not be <code>null</code>.
    * @param threadService The thread service. May not be <code>null</code>.
    * @param scheduleService The schedule service. May not be <code>null</code>.
    * @param runtimeDefinition this service's definition. May not be <code>null</code>.
    */
   public SSRServiceImpl(Agent agent, ConfigurationStore configurationStore, ThreadService threadService,
    ScheduleService scheduleService, SSRServiceDefinition runtimeDefinition)
   {
      super(configurationStore, runtimeDefinition);

      // These checks run only when assertions are enabled. Otherwise null arguments are stored
      // without complaint.
      assert agent != null : "SSR service must have an agent";
      assert threadService != null : "SSR service must have a thread service";
      assert scheduleService != null : "SSR service must have a schedule service";

      this.agent = agent;
      this.threadService = threadService;
      this.scheduleService = scheduleService;

      // The agent is static in SSRError, so the most recently constructed service sets it for
      // every error.
      SSRError.setAgent(agent);
   }

   /* (non-Javadoc)
    * @see com.raldaro.adk.data.store.ssr.SSRService#addFacts(java.util.Collection) */
   @Override
   public void addFacts(Collection<Fact> facts)
   {
      if (log.isDebug())
      {
         log.debug("adding fact " + facts);
      }

      // Facts are dropped without notice while no writer job exists, i.e. before start, when
      // disabled, or after a failed schedule.
      SSRWriterJob writerJob = this.ssrWriterJob;
      if (writerJob != null)
      {
         writerJob.queueFacts(facts);
      }
   }

   /* (non-Javadoc)
    * @see com.raldaro.adk.data.store.ssr.SSRService#getProperties() */
   @Override
   public Map<String, String> getProperties()
   {
      PropertiesComponent propertiesComponent =
       (PropertiesComponent)getRuntimeDefinition().getComponent(ComponentType.PROPERTIES);

      if (propertiesComponent == null)
      {
         return new HashMap<String, String>();
      }
      else
      {
         return propertiesComponent.asMap();
      }
   }

   /**
    * Evaluates whether SSR should be enabled, starts or stops the writer job accordingly and reschedules the SSR
    * procedures of all monitored entities.
    */
   synchronized private void evaluateEnabledState()
   {
      // The flag is recomputed from product and configuration first, which also overrides any
      // earlier disableSSR call.
      checkIsSSREnabled();

      if (isSSREnabled.get())
      {
         // A job that is still running is kept. Only a missing or ended job is replaced.
         if (this.ssrWriterJob == null || this.ssrWriterJob.isFinishedOrCancelled())
         {
            try
            {
               scheduleWriterJob();
            }
            catch (QueueFullException e)
            {
               log.error("Failed to schedule writer job", e);
               // The partly set-up job is removed and the field is left null, so the next
               // evaluation tries again.
               stopWriterJob(false);
            }
         }
      }
      else
      {
         if (this.ssrWriterJob != null)
         {
            // Queued facts are discarded when SSR is disabled, unlike in doStop.
            stopWriterJob(true);
         }

         // This relies on factWriter having already been created by doStart.
         if (this.factWriter.isConnected())
         {
            this.factWriter.close();
         }

         SSRError.clearAllErrors();
      }
      
      // This runs on both paths, so every entity reschedules under the new state.
      for (MonitoredEntity monitoredEntity : this.agent.getAllMonitoredEntities())
      {
         monitoredEntity.rescheduleSSRProcedures();
      }
   }

   /* (non-Javadoc)
    * @see com.raldaro.adk.data.store.ssr.SSRService#isSSREnabled() */
   @Override
   public boolean isSSREnabled()
   {
      return isSSREnabled.get();
   }

   /* (non-Javadoc)
    * @see com.raldaro.adk.data.store.ssr.SSRService#disableSSR() */
   @Override
   public void disableSSR()
   {
      // Only the flag changes. The writer job keeps running, and the next evaluateEnabledState may
      // set the flag back to true.
      isSSREnabled.set(false);
   }

   /* (non-Javadoc)
    * @see com.raldaro.adk.data.store.ssr.SSRService#startMaintenance() */
   @Override
   public void startMaintenance()
   {
      SSRWriterJob writerJob = this.ssrWriterJob;
      if (writerJob != null)
      {
         writerJob.startMaintenance();
      }
   }

   /**
    * Creates the fact writer and starts the writer job if SSR is enabled.
    * 
    * @throws QueueFullException unused
    */
   @Override
   protected void doStart() throws QueueFullException
   {
      if (log.isTrace())
      {
         log.trace(this + ".doStart()");
      }

      // The writer must exist and hold its properties before evaluateEnabledState, which uses it.
      factWriter = new SQLServerFactWriter(this.agent, this);
      factWriter.setProperties(getProperties());

      evaluateEnabledState();

      if (log.isTrace())
      {
         log.trace(this + ".doStart() finished");
      }
   }

   private void scheduleWriterJob() throws QueueFullException
   {
      // Stopping any previous job first keeps two jobs from being scheduled at once.
      if (this.ssrWriterJob != null)
      {
         stopWriterJob(false);
      }

      this.ssrWriterJob = new SSRWriterJob(this.factWriter, this.scheduleService, this.agent);

      // The queue name must match the one passed to schedule below.
      this.threadService.findOrCreateQueue("* SSR Writer *", 1, 1);
      Schedule ssrWriterSchedule =
       new IntervalSchedule(ssrWriterJob.getClass().getSimpleName(), 15000L);
      // The first run comes one interval (15 s) after scheduling, not immediately.
      ssrWriterSchedule.setFirstRunTime(System.currentTimeMillis() + 15000L);
      scheduleService.schedule(ssrWriterSchedule, ssrWriterJob, "* SSR Writer *");
   }

   private synchronized void stopWriterJob(boolean clearQueue)
   {
      if (this.ssrWriterJob != null)
      {
         //Need to remove the job from the scheduleService as well to prevent orphan schedules
         //(which would otherwise execute - and log warnings - even if the actual job has been canceled)
         this.scheduleService.removeJob(this.ssrWriterJob);
         this.ssrWriterJob.stop(clearQueue);
         this.ssrWriterJob = null;
      }
   }

   /**
    * Stops the writer job and clears all SSR errors.
    */
   @Override
   protected void doStop() throws ADKException
   {
      if (log.isTrace())
      {
         log.trace(this + ".doStop()");
      }

      // Queued facts are kept on stop (clearQueue false), unlike when SSR is disabled.
      stopWriterJob(false);
      SSRError.clearAllErrors();

      if (log.isTrace())
      {
         log.trace(this + ".doStop() finished");
      }
   }

   /**
    * Tells the SSR service to apply new properties from the ConfigurationStore. The new properties are passed to the
    * fact writer and the enabled state is evaluated again.
    */
   @Override
   public void applyConfiguration(Map<ComponentType, Component> components)
   {
      // Only a properties change triggers an update. Other component types are ignored.
      if (components.containsKey(ComponentType.PROPERTIES))
      {
         final PropertiesComponent propertiesComponent =
          (PropertiesComponent)components.get(ComponentType.PROPERTIES);
         assert propertiesComponent != null : "Properties must be defined for " + getName();

         // The configuration update runs as a job in the thread pool; if that fails we fall back to updating directly.
         try
         {
            // The update runs asynchronously, so this method returns before the new properties
            // take effect.
            this.threadService.runInThreadPool(new Job("SSRServiceConfigUpdater")
            {
               @Override
               public void runJob()
               {
                  factWriter.updateProperties(propertiesComponent.asMap());
                  evaluateEnabledState();
               }
            });
         }
         catch (ADKException exception)
         {
            // The fallback runs the same two steps on the caller's thread.
            log.error("Error running job to update playback configuration; updated directly instead", exception);
            factWriter.updateProperties(propertiesComponent.asMap());
            evaluateEnabledState();
         }
      }
   }

   /**
    * Returns statistics about this SSR service.
    */
   @Override
   public Map<String, ?> getRuntimeStatistics()
   {
      final Map<String, Object> statistics = new HashMap<String, Object>();

      SSRError.addRuntimeStatistics(statistics);

      if (factWriter != null)
      {
         factWriter.addRuntimeStatistics(statistics);
      }

      SSRWriterJob writerJob = this.ssrWriterJob;
      if (writerJob != null)
      {
         writerJob.addRuntimeStatistics(statistics);
      }

      // The flag is reported under the key "is SSR enabled".
      statistics.put("is SSR enabled", Boolean.valueOf(isSSREnabled()));

      return statistics;
   }

   /**
    * Returns the list of message types that this service can process.
    * 
    * @return a singleton list containing {@link MessageType#IMMEDIATE_SSR_EXECUTE}
    */
   @Override
   public List<MessageType> getMessageTypes()
   {
      return Collections.singletonList(MessageType.IMMEDIATE_SSR_EXECUTE);
   }

   /**
    * Processes a {@link MessageType#IMMEDIATE_SSR_EXECUTE} message to perform the requested immediate SSR procedure
    * executions.
    * 
    * @param message the message to be processed
    * @return the reply message to be sent back
    * @throws ProcessMessageException in case of error
    */
   @Override
   public Message processMessage(Message message) throws ProcessMessageException
   {
      assert message.getMessageType() == MessageType.IMMEDIATE_SSR_EXECUTE : "Unsupported message type: " +
       message.getMessageType();
      return startImmediateSSRExecution(message);
   }

   /**
    * Requests the immediate SSR procedure executions from the agent and returns a reply containing whether the
    * request succeeded.
    * 
    * @param message The message. May not be <code>null</code>.
    * @return the reply message of type {@link MessageType#SIMPLE_RESPONSE} containing a boolean success indicator
    */
   private Message startImmediateSSRExecution(Message message)
   {
      String meName = message.getProperty("monitoredEntity");
      String procName = message.getProperty("procedure");

      // The reply carries whatever the agent returns; this method does no retry or validation.
      boolean success = (this.agent != null) && this.agent.doImmediateSSRProcedureExecutions(meName, procName);

      if (log.isDebug())
      {
         log.debug("Immediate SSR execution for (" + meName + ", " + procName + ") returned: " + success);
      }

      Message reply = new Message(MessageType.SIMPLE_RESPONSE);
      reply.setBooleanProperty("success", success);
      return reply;
   }

   private void checkIsSSREnabled()
   {
      // If the product does not use SSR, SSR stays disabled whatever the configuration says.
      if (Product.getProduct().isUsingSSR())
      {
         SSRServiceDefinition defn = (SSRServiceDefinition)getRuntimeDefinition();
         isSSREnabled.set(defn.isEnabled());
      }
      else
      {
         isSSREnabled.set(false);
      }

   }

   public SSRServiceImplTestAccessor getSSRServiceTestAccessor()
   {
      return new SSRServiceImplTestAccessor();
   }

   public class SSRServiceImplTestAccessor
   {
      public void doStart() throws ADKException
      {
         SSRServiceImpl.this.doStart();
      }

      public void doStop() throws ADKException
      {
         SSRServiceImpl.this.doStop();
      }

      public void setFactWriter(FactWriter factWriter)
      {
         SSRServiceImpl.this.factWriter = factWriter;
      }
   }

}
