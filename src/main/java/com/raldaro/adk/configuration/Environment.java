/*
 * Central access point for the runtime: typed getters for each shared service, lookups by name for
 * collectors, services and singletons, and registration of singletons, collectors and event
 * handlers. It extends PicoContainer's Startable, so implementations take part in the container's
 * start and stop lifecycle.
 */
package com.raldaro.adk.configuration;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ApplicationController;
import com.raldaro.adk.RuntimeStatisticsProvider;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Collector;
import com.raldaro.adk.runtime.service.Service;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.email.EmailService;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.runtime.service.lucy.LucyService;
import com.raldaro.adk.runtime.service.snmp.SnmpService;

import java.util.Collection;

import org.picocontainer.Startable;

public interface Environment extends Startable {
    ConfigurationStore getConfigurationStore();

    ThreadService getThreadService();

    ScheduleService getScheduleService();

    CommunicationsService getCommunicationsService();

    DataService getDataService();

    SSRService getSSRService();

    EventService getEventService();

    EmailService getEmailService();

    SnmpService getSnmpService();

    LicenseService getLicenseService();

    LucyService getLucyService();

    ApplicationController getApplicationController();

    Collection<Service> getServices();

    Collection<RuntimeStatisticsProvider> getRuntimeStatisticsProviders();

    boolean isUnitTest();

    /**
     * Registers an object under the interface class it is to be found by.
     */
    void addTopmostSingleton(Class<?> interfaceClass, Object singleton);

    /**
     * Builds a collector from a persisted definition; a failure during creation surfaces as
     * ADKException.
     */
    Collector addCollector(PersistentDefinition collectorDefinition) throws ADKException;

    Collector findCollector(String collectorName);

    Service findService(String serviceName);

    <T> T findSingleton(String singletonName);

    Agent getAgent();

    /**
     * Returns an Environment, so handler registrations can be chained on the result.
     */
    Environment addEventHandler(EnvironmentEventHandler handler);
}
