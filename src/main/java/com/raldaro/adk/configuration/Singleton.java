/*
 * Registers each agent service as an enum constant that ties a service interface to its
 * implementing class and to a definition path built from the interface name. Static lookups scan
 * values() in declaration order and map an implementation class, or an interface's simple name in
 * any case, back to the interface or to its constant. They return null when nothing matches. The
 * class stores only Class objects and paths, and the shown code never instantiates them.
 */
package com.raldaro.adk.configuration;

import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.comm.CommunicationsServiceImpl;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataServiceImpl;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.data.store.ssr.SSRServiceImpl;
import com.raldaro.adk.runtime.service.autoupdate.AutoUpdateService;
import com.raldaro.adk.runtime.service.autoupdate.AutoUpdateServiceImpl;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.runtime.service.concurrency.ScheduleServiceImpl;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.concurrency.ThreadServiceImpl;
import com.raldaro.adk.runtime.service.email.EmailService;
import com.raldaro.adk.runtime.service.email.EmailServiceImpl;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.event.EventServiceImpl;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.runtime.service.license.LicenseServiceImpl;
import com.raldaro.adk.runtime.service.lucy.LucyService;
import com.raldaro.adk.runtime.service.lucy.LucyServiceImpl;
import com.raldaro.adk.runtime.service.maintenance.MaintenanceService;
import com.raldaro.adk.runtime.service.maintenance.MaintenanceServiceImpl;
import com.raldaro.adk.runtime.service.snmp.SnmpService;
import com.raldaro.adk.runtime.service.snmp.SnmpServiceImpl;
import com.raldaro.adk.runtime.service.web.WebService;
import com.raldaro.adk.runtime.service.web.WebServiceImpl;
import com.raldaro.adk.util.log.LogFileCleaner;
import com.raldaro.adk.util.log.LogFileCleanerImpl;

/**
 * Each constant pairs a service interface with its implementation and derives a definition path
 * from the interface's simple name, so DATA_SERVICE gets "/AGENT/SERVICE=DataService". Renaming an
 * interface changes that path.
 */
public enum Singleton {
    /**
     * Declaration order is the order values() returns, so it decides which constant a lookup
     * reaches first; adding or reordering constants also shifts their ordinal() values.
     */
    AUTO_UPDATE_SERVICE(AutoUpdateService.class, AutoUpdateServiceImpl.class),
    COMMUNICATIONS_SERVICE(CommunicationsService.class, CommunicationsServiceImpl.class),
    DATA_SERVICE(DataService.class, DataServiceImpl.class),
    EMAIL_SERVICE(EmailService.class, EmailServiceImpl.class),
    SNMP_SERVICE(SnmpService.class, SnmpServiceImpl.class),
    EVENT_SERVICE(EventService.class, EventServiceImpl.class),
    LICENSE_SERVICE(LicenseService.class, LicenseServiceImpl.class),
    LOG_CLEANER(LogFileCleaner.class, LogFileCleanerImpl.class),
    LUCY_SERVICE(LucyService.class, LucyServiceImpl.class),
    MAINTENANCE_SERVICE(MaintenanceService.class, MaintenanceServiceImpl.class),
    MESSAGE_HANDLER(MessageHandler.class, MessageHandlerImpl.class),
    SCHEDULE_SERVICE(ScheduleService.class, ScheduleServiceImpl.class),
    SSR_SERVICE(SSRService.class, SSRServiceImpl.class),
    TEST_MESSAGE_HANDLER(TestMessageHandler.class, TestMessageHandlerImpl.class),
    THREAD_SERVICE(ThreadService.class, ThreadServiceImpl.class),
    WEB_SERVICE(WebService.class, WebServiceImpl.class);

    /**
     * Both class references are fixed for each constant when the enum is initialized.
     */
    private final Class<?> interfaceClass;
    private final Class<?> implementingClass;
    private final DefinitionPath definitionPath;

    /**
     * The path is built once per constant at enum initialization.
     */
    Singleton(Class<?> interfaceClass, Class<?> implementingClass) {
        this.interfaceClass = interfaceClass;
        this.implementingClass = implementingClass;
        // getSimpleName drops the package, so THREAD_SERVICE gets "/AGENT/SERVICE=ThreadService";
        // two interfaces with the same simple name in different packages would get the same path.
        definitionPath = new DefinitionPath("/AGENT/SERVICE=" + interfaceClass.getSimpleName());
    }

    public Class<?> getInterfaceClass() {
        return interfaceClass;
    }

    public Class<?> getImplementingClass() {
        return implementingClass;
    }

    /**
     * The same DefinitionPath instance is returned on every call, so all callers share it.
     */
    public DefinitionPath getDefinitionPath() {
        return definitionPath;
    }

    /**
     * Linear scan matching the exact implementation class, not subclasses; null when none is
     * registered.
     */
    public static Class<?> findInterfaceClass(Class<?> implementingClass) {
        // Class.equals is identity, so a class loaded by another class loader does not match; a
        // null argument matches nothing and yields null.
        for (Singleton service : Singleton.values())
            if (service.implementingClass.equals(implementingClass))
                return service.interfaceClass;
        return null;
    }

    /**
     * Case-insensitive on simple names only, so "dataservice" finds DataService.class; if two
     * interfaces shared a simple name, the first in declaration order would win. Null when nothing
     * matches.
     */
    public static Class<?> findSingletonInterfaceClassByName(String interfaceName) {
        // equalsIgnoreCase(null) is false, so null input returns null; "SNMPSERVICE" returns
        // SnmpService.class.
        for (Singleton singleton : Singleton.values()) {
            if (singleton.getInterfaceClass().getSimpleName().equalsIgnoreCase(interfaceName))
                return singleton.getInterfaceClass();
        }
        return null;
    }

    /**
     * Same match as findSingletonInterfaceClassByName, but returns the constant.
     */
    public static Singleton findSingletonByInterfaceName(String interfaceName) {
        // This repeats the comparison in findSingletonInterfaceClassByName, so a change to the
        // matching rule must be made in both to keep the two lookups consistent; "lucyservice"
        // returns LUCY_SERVICE.
        for (Singleton singleton : Singleton.values()) {
            if (singleton.getInterfaceClass().getSimpleName().equalsIgnoreCase(interfaceName))
                return singleton;
        }
        return null;
    }
}
