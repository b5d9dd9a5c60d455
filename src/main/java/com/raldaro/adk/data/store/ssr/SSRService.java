package com.raldaro.adk.data.store.ssr;

import java.util.Collection;
import java.util.Map;

/**
 * Defines the public interface for the Spotlight Statistics Repository ("SSR") service, which is used to write to the
 * Spotlight Statistics Repository.
 */
public interface SSRService
{
   /** The number of days worth of alarms to retain. */
   int ALARM_RETENTION_DAYS = 30;

   /** The table where alarms fact bases are written to. */
   String ALARM_TABLE_NAME = "alarms";

   /** The availability package name. */
   String AVAILABILITY_PACKAGE_NAME = "availability";

   /** The SSR argument. */
   String SSR_ARG = "SSR_ARG";

   /**
    * Queues the facts that should be written to the SSR.
    * 
    * @param facts The list of facts. May not be <code>null</code>/empty.
    */
   public void addFacts(Collection<Fact> facts);

   /**
    * SSRServiceImpl returns an empty map, not null, when no properties component is configured.
    */
   public Map<String, String> getProperties();

   /**
    * Answers whether SSR is enabled, taking into account whether SSR is enabled on the server and the enabled property
    * for SSR in the configuration.
    * 
    * @return <code>true</code> if SSR is enabled, <code>false</code> if not.
    */
   public boolean isSSREnabled();

   /**
    * Disables SSR writing.
    */
   public void disableSSR();

   /**
    * Triggers additional maintenance tasks.
    */
   public void startMaintenance();

}
