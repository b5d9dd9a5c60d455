/*
 * Runs maintenance for the playback data store and the SSR store on a configured schedule. The
 * schedule comes from the MAINTENANCE_SCHEDULE component, either at start or whenever new
 * configuration is applied. Both paths go through applySchedule, which replaces any earlier job
 * before registering a new one with the ScheduleService. The inner job calls startMaintenance on
 * each store that is both marked for maintenance and in use by the product. It also records how
 * many times it ran and when, and getRuntimeStatistics reports these counts.
 */
package com.raldaro.adk.runtime.service.maintenance;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.MaintenanceScheduleComponent;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.runtime.product.Product;
import com.raldaro.adk.runtime.service.Service;
import com.raldaro.adk.runtime.service.ServiceDefinition;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.Schedule;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/*******************************************************************************
 * Maintenance service implementation
 *
 ******************************************************************************/
public class MaintenanceServiceImpl extends Service implements MaintenanceService {

    private static final Log log = new Log(MaintenanceServiceImpl.class);
    private final SSRService ssrService;
    private final DataService dataService;
    private final ScheduleService scheduleService;
    /**
     * The only job this service registers. It is replaced on each schedule change and is left null
     * until a schedule that maintains something is applied.
     */
    private MaintenanceJob maintenanceJob;
    /**
     * AtomicLong lets the scheduled job update these counters while getRuntimeStatistics reads
     * them, without locking.
     */
    private final AtomicLong numberOfTimesRanStatistic = new AtomicLong();
    /**
     * Epoch milliseconds of the last run. The initial 0 is reported as "Never".
     */
    private final AtomicLong lastTimeRanStatistic = new AtomicLong();

    /*******************************************************************************
     * Constructor
     *
     * @param pConfigurationStore ConfigurationStore
     * @param pScheduleService ScheduleService
     * @param pSSRService SSRService
     * @param pDataService DataService
     * @throws ADKException If referenced components unavailable
     ******************************************************************************/
    public MaintenanceServiceImpl(ConfigurationStore pConfigurationStore, ScheduleService pScheduleService, SSRService pSSRService, DataService pDataService) throws ADKException {
        super(pConfigurationStore, new ServiceDefinition(pConfigurationStore.getRootDefinition(), MaintenanceService.class));
        scheduleService = pScheduleService;
        ssrService = pSSRService;
        dataService = pDataService;
    }

    /*******************************************************************************
     * {@inheritDoc}
     ******************************************************************************/
    @Override
    public void applyConfiguration(Map<ComponentType, Component> pRelevantComponents) throws ADKException {
        // Only the MAINTENANCE_SCHEDULE component matters here; every other component type in the
        // map is ignored.
        for (Component component : pRelevantComponents.values()) {
            switch (component.getComponentType()) {
            case MAINTENANCE_SCHEDULE:
                applySchedule((MaintenanceScheduleComponent) component);
                break;
            default:
                //nothing
            }
        }
    }

    /*******************************************************************************
     * {@inheritDoc}
     ******************************************************************************/
    @Override
    protected void doStart() throws ADKException {
        // The component may be missing from the runtime definition. In that case nothing is
        // scheduled until applyConfiguration supplies one.
        MaintenanceScheduleComponent maintenanceScheduleComponent = (MaintenanceScheduleComponent) getRuntimeDefinition().getComponent(ComponentType.MAINTENANCE_SCHEDULE);
        if (maintenanceScheduleComponent != null) {
            applySchedule(maintenanceScheduleComponent);
        }
    }

    /*******************************************************************************
     * {@inheritDoc}
     ******************************************************************************/
    @Override
    protected void doStop() throws ADKException {
    }

    /*******************************************************************************
     * {@inheritDoc}
     ******************************************************************************/
    @Override
    public Map<String, ?> getRuntimeStatistics() {
        Map<String, Object> statistics = new HashMap<String, Object>();
        statistics.put("Number of times maintenance ran", new Long(numberOfTimesRanStatistic.get()));
        long lastTime = lastTimeRanStatistic.get();
        statistics.put("Last time maintenance ran", lastTime == 0 ? "Never" : TimeUtils.toDeveloperDateTimeString(lastTime));
        // Reports the schedule component object itself, as currently held by the runtime
        // definition.
        statistics.put("Schedule", getRuntimeDefinition().getComponent(ComponentType.MAINTENANCE_SCHEDULE));
        return statistics;
    }

    /*******************************************************************************
     * Called when a new component needs to be applied
     *
     * @param pMaintenanceScheduleComponent MaintenanceScheduleComponent
     * @throws ADKException If there is a configuration error
     ******************************************************************************/
    private void applySchedule(MaintenanceScheduleComponent pMaintenanceScheduleComponent) throws ADKException {
        if (log.isDebug()) {
            log.debug(this + ".applySchedule(" + pMaintenanceScheduleComponent + ")");
        }

        // The earlier job is cancelled and removed first, so a changed schedule never leaves two
        // maintenance jobs running.
        if (maintenanceJob != null) {
            maintenanceJob.cancel();
            scheduleService.removeJob(maintenanceJob);
        }

        // When no store is marked for maintenance, no new job is scheduled. Any previous job has
        // still been cancelled above.
        if (pMaintenanceScheduleComponent.isAnyMaintained()) {
            maintenanceJob = new MaintenanceJob(pMaintenanceScheduleComponent);
            // The schedule is named after the job class, "MaintenanceJob".
            Schedule maintenanceSchedule = pMaintenanceScheduleComponent.getSchedule().createSchedule(maintenanceJob.getClass().getSimpleName());
            scheduleService.schedule(maintenanceSchedule, maintenanceJob, "*default*");
            if (log.isDebug()) {
                log.debug(this + ".applySchedule() - scheduled job at " + maintenanceSchedule);
            }
        }
    }

    /*******************************************************************************
     * {@inheritDoc}
     ******************************************************************************/
    @Override
    public String toString() {
        return "MaintenanceService";
    }

    /*******************************************************************************
     * Maintenance Job
     *
     ******************************************************************************/
    private class MaintenanceJob extends Job {
        private final MaintenanceScheduleComponent maintenanceScheduleComponent;

        /*******************************************************************************
         * Constructor
         *
         * @param pMaintenanceScheduleComponent MaintenanceScheduleComponent
         ******************************************************************************/
        public MaintenanceJob(MaintenanceScheduleComponent pMaintenanceScheduleComponent) {
            // The delay is taken from the component once, when the job is created, and passed to
            // Job with the name "Maintenance".
            super("Maintenance", pMaintenanceScheduleComponent.timeUntilNextExecution());
            maintenanceScheduleComponent = pMaintenanceScheduleComponent;
        }

        /*******************************************************************************
         * {@inheritDoc}
         ******************************************************************************/
        @Override
        public void runJob() {
            if (log.isDebug()) {
                log.debug(this + ".runJob()");
            }

            // Both checks must pass: the schedule asks for playback maintenance and the product
            // actually uses playback. The SSR branch below follows the same rule independently.
            if (maintenanceScheduleComponent.isPlaybackMaintained() && Product.getProduct().isUsingPlayback()) {
                dataService.startMaintenance();
            }

            if (maintenanceScheduleComponent.isSSRMaintained() && Product.getProduct().isUsingSSR()) {
                ssrService.startMaintenance();
            }

            // The counters advance on every run, even when neither store was maintained.
            numberOfTimesRanStatistic.incrementAndGet();
            lastTimeRanStatistic.set(System.currentTimeMillis());
        }
    }
}
