package com.raldaro.adk.runtime.service.concurrency;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.runtime.service.Service;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.support.SupportBundle;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Schedule Manager Class. This class manages a set of Schedulable jobs (runnables). Runnables will be
 * executed at the scheduled time and then removed from the scheduler manager's list of active schedules. If a schedule
 * requests that it should be resubmitted, it may be reinserted back into the list of active schedules.
 * 
 */
public class ScheduleServiceImpl extends Service implements ScheduleService {

    /**
     * Shared by the service and its manager thread; the service is the only writer.
     */
    protected static final Log log = new Log(ScheduleServiceImpl.class.getName());

    private ThreadService threadService;
    private ScheduleManagerJob scheduleManagerJob;
    /**
     * Kept sorted by next run time, earliest first. Every change and every wait or notify happens
     * while holding this list's monitor.
     */
    private LinkedList<ScheduledEvent> activeSchedules;
    protected int m_IdleSleepTime;
    /**
     * Any negative value means no limit. Zero rejects every schedule.
     */
    protected int m_MaximumSchedules;

    public ScheduleServiceImpl(ConfigurationStore configStore, ThreadService threadMgr) throws ADKException {
        super(configStore, new ScheduleServiceDefinition(configStore.getRootDefinition()));
        assert (threadMgr != null) : "threadMgr must not be null";
        this.threadService = threadMgr;
        initializeProperties();
    }

    private void initializeProperties() {
        if (activeSchedules == null) {
            activeSchedules = new LinkedList<ScheduledEvent>();
        } else {
            clear();
        }
        ScheduleServiceDefinition defn = (ScheduleServiceDefinition) getRuntimeDefinition();
        m_IdleSleepTime = defn.getIdleSleepTime();
        m_MaximumSchedules = defn.getMaximumSchedules();
    }

    @Override
    protected void doStart() {
        this.scheduleManagerJob = new ScheduleManagerJob();
        try {
            // The manager loops until it is cancelled, so it gets its own thread rather than a
            // pool thread.
            threadService.runInNewThread(this.scheduleManagerJob);
        } catch (Exception e) {
            throw new ADKRuntimeException("Failed to start Schedule Manager Job", e);
        }
    }

    @Override
    protected void doStop() {
        if (scheduleManagerJob == null) {
            return;
        }
        scheduleManagerJob.cancel();
        // Wakes the manager if it is waiting on the list, so it sees the cancel flag without
        // sitting out a full wait.
        synchronized (activeSchedules) {
            activeSchedules.notify();
        }

        // Polls every 250 ms until the manager loop has actually exited, so doStop returns only
        // after no more jobs can be queued.
        while (scheduleManagerJob.isRunning()) {
            try {
                Thread.sleep(250);
            } catch (Exception e) {
            }
        }
        scheduleManagerJob = null;
    }

    /**
     * Add a new schedule to the list of active schedules to be monitored, using the default queue.
     * 
     * @param tSchedule
     *        - Schedule to add
     * @param tTask
     *        - Runnable to be called when the schedule matures
     * @throws QueueFullException
     *         - if maximum number of schedules is exceeded
     */
    @Override
    public synchronized void schedule(Schedule tSchedule, Job tTask) throws QueueFullException {
        // A null queue name is passed on unchanged to ThreadService.queue when the schedule fires.
        this.schedule(tSchedule, tTask, null);
    }

    /**
     * Add a new schedule to the list of active schedules to be monitored. This method allows the caller to specify a
     * Thread Manager Queue to use to run the job.
     * 
     * @param tSchedule
     *        - Schedule to add
     * @param tTask
     *        - Runnable to be called when the schedule matures
     * @param queueName
     *        - name of the queue to use to run the job
     * @throws QueueFullException
     *         - if maximum number of schedules is exceeded
     */
    @Override
    public synchronized void schedule(Schedule tSchedule, Job tTask, String queueName) throws QueueFullException {
        assert (tSchedule != null) : "Schedule must not be null";
        assert (tTask != null) : "Job must not be null";

        if (activeSchedules == null) {
            return;
        }

        synchronized (activeSchedules) {
            // The check runs under the list lock, so concurrent callers cannot both pass it and
            // overshoot the limit.
            if ((m_MaximumSchedules > -1) && (activeSchedules.size() >= m_MaximumSchedules)) {
                throw new QueueFullException("Can't schedule item " + tSchedule.getName()
                    + ".  Maximum number of schedules (" + m_MaximumSchedules + ") exceeded.");
            }

            // Remember the head before inserting. The manager waits only until the head's run
            // time, so it needs waking only if the head changes.
            ScheduledEvent tFirst = null;
            if (!activeSchedules.isEmpty()) {
                tFirst = activeSchedules.getFirst();
            }

            ScheduledEvent tEvent = new ScheduledEvent(tSchedule, tTask, queueName);

            addEventToList(tEvent);

            if (log.isDebug()) {
                log.debug("Scheduled " + tTask + " to run using " + tSchedule);
            }

            // A null tFirst means the list was empty and the manager is in its idle wait.
            if ((tFirst == null) || (tFirst != activeSchedules.getFirst())) {
                activeSchedules.notify();
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // Remove a job from the schedule queue
    // ---------------------------------------------------------------------------------------------------
    @Override
    public void removeJob(Job tJob) {
        if (tJob == null) {
            return;
        }

        if (activeSchedules == null) {
            return;
        }

        synchronized (activeSchedules) {
            if (activeSchedules.isEmpty()) {
                return;
            }

            boolean removedFirst = false;
            ScheduledEvent tFirst = activeSchedules.getFirst();
            ScheduledEvent tEvent;
            Job thisRunnable;

            Iterator<ScheduledEvent> tS = activeSchedules.iterator();
            while (tS.hasNext()) {
                tEvent = tS.next();
                thisRunnable = tEvent.getJob();

                // Remove this runnable from any active schedules.  We iterate over all elements since
                // the same job may have been scheduled more than once.
                if (thisRunnable == tJob) {
                    tS.remove();
                    // The manager is waiting on the old head's time only when that head is
                    // removed, so only then is it woken.
                    removedFirst = removedFirst || (tEvent == tFirst);
                }
            }

            if (removedFirst) {
                // Not notifying for other removals is harmless, because the manager still wakes at
                // the head's original time.
                activeSchedules.notify();
            }
        }

        if (log.isDebug()) {
            log.debug("Removed Runnable " + tJob.toString());
        }
    }

    /**
     * Does not notify. A manager waiting on a head that has been cleared wakes at that head's time
     * and returns when it finds the list empty.
     */
    public void clear() {
        synchronized (activeSchedules) {
            activeSchedules.clear();
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // Returns the maximum number of scheduled items allowed
    // ---------------------------------------------------------------------------------------------------
    @Override
    public int getMaximumSchedules() {
        return m_MaximumSchedules;
    }

    // ---------------------------------------------------------------------------------------------------
    // Returns the number of schedules in the list
    // ---------------------------------------------------------------------------------------------------
    @Override
    public int getScheduleCount() {
        if (activeSchedules == null) {
            return 0;
        }

        synchronized (activeSchedules) {
            return activeSchedules.size();
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // Return runtime statistics
    // ---------------------------------------------------------------------------------------------------    
    @Override
    public Map<String, ?> getRuntimeStatistics() {
        Map<String, Object> stats = new HashMap<String, Object>();
        int counter = 0;

        stats.put("Active Schedules", getScheduleCount());
        stats.put("Maximum Schedules", m_MaximumSchedules);

        int reqdLength = 4;
        StringBuilder buf = new StringBuilder(reqdLength);
        long now = System.currentTimeMillis();
        for (ScheduledEvent tEvent : getActiveEvents()) {
            Schedule tS = tEvent.getSchedule();
            // Negative for an overdue schedule.
            long nextRun = tS.getNextRunTime() - now;
            String nextRunReadable = TimeUtils.toPrettyDuration(nextRun, false);
            // Padding the counter to reqdLength keeps the ScheduleOrder keys in run order. The
            // Sorted entries are keyed by name, so schedules sharing a name overwrite one another
            // there.
            stats.put("ScheduleOrder\u2022" + Strings.addLeadingSpaces(String.valueOf(counter), reqdLength, buf), tS
                .getName() + " next run in " + nextRunReadable);
            stats.put("Sorted\u2022" + tS.getName(), "Next run in " + nextRunReadable);

            counter++;
        }
        return stats;
    }
    
    // ---------------------------------------------------------------------------------------------------
    // Add diag information to the support bundle
    // ---------------------------------------------------------------------------------------------------
    @Override
    public void addSupportEntry(SupportBundle bundle) {
        try {
            bundle.addText("ScheduleManagerDefinition", getRuntimeDefinition().toString());
        }
        catch (Exception e) {
            log.error("Failed to add ScheduleManagerDefinition SupportEntry ", e);
        }
        
        try {
            StringWriter stringWriter = new StringWriter();
            dumpScheduledItems(new PrintWriter(stringWriter));
            bundle.addText("State.txt", stringWriter.toString());
        }
        catch (Exception e) {
            log.error("Failed to add State SupportEntry", e);
        }
    }
    
    private void dumpScheduledItems(PrintWriter writer) {
        long now = System.currentTimeMillis();
        writer.println("\tSchedule List at " + now);
        for (ScheduledEvent tEvent : getActiveEvents()) {
            Schedule tS = tEvent.getSchedule();
            // Whole seconds, truncated toward zero. For example, 1500 ms shows as 1 and -1500 ms
            // as -1.
            writer.println("* " + tEvent.toString() + " next run in " + ((int) ((tS.getNextRunTime() - now) / 1000)) + " secs");
            writer.println("\t" + tS.toString());
        }
        writer.flush();
    }

    // ---------------------------------------------------------------------------------------------------
    // Add an event to the list in the correct position
    // ---------------------------------------------------------------------------------------------------
    protected void addEventToList(ScheduledEvent event) {
        synchronized (activeSchedules) {
            // Relies on the list already being sorted. For run times [100, 200, 300], a new event
            // at 250 gives -3, so it is inserted at index 2. Among events with equal run times,
            // the insertion position is arbitrary.
            int idx = Collections.binarySearch(activeSchedules, event);
            if (idx < 0) {
                // Insertion point
                idx = -(idx + 1);
            }
            activeSchedules.add(idx, event);
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // Get a list of the schedules in the order they will run
    // ---------------------------------------------------------------------------------------------------
    public List<Schedule> getActiveSchedules() {
        List<Schedule> list = new ArrayList<Schedule>();
        synchronized (activeSchedules) {
            for (ScheduledEvent event : activeSchedules) {
                list.add(event.getSchedule());
            }
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------------------
    // Get a list of the scheduled events
    // ---------------------------------------------------------------------------------------------------
    public List<ScheduledEvent> getActiveEvents() {
        ArrayList<ScheduledEvent> list;
        synchronized (activeSchedules) {
            // A copy is taken so callers can iterate without holding the lock while the manager
            // changes the list.
            list = new ArrayList<ScheduledEvent>(activeSchedules);
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------------------
    // Get a list of the active runnable objects in the order they will run
    // ---------------------------------------------------------------------------------------------------
    public List<Job> getActiveRunnables() {
        List<Job> list = new ArrayList<Job>();
        synchronized (activeSchedules) {
            for (ScheduledEvent event : activeSchedules) {
                list.add(event.getJob());
            }
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------------------
    //  The job that performs the scheduled tasks
    // ---------------------------------------------------------------------------------------------------
    public class ScheduleManagerJob extends Job {
        private long lastSort;

        public ScheduleManagerJob() {
            super("Schedule Manager");
        }

        @Override
        public void runJob() {
            // Starting at zero forces a sort on the first pass.
            this.lastSort = 0;
            while (!isCancelled()) {
                checkSchedules();
            }
        }

        // ---------------------------------------------------------------------------------------------------
        // Check the schedule queue to see if any jobs are ready to fire off
        // ---------------------------------------------------------------------------------------------------
        private void checkSchedules() {
            // The lock is released between this block and the next, so the list may be emptied in
            // between. The getFirst below guards that case.
            synchronized (activeSchedules) {
                if (activeSchedules.isEmpty()) {
                    if (isCancelled()) {
                        return;
                    }
                    try {
                        // A wait of 0 blocks until schedule() or doStop() calls notify. Either way
                        // the method returns, so the loop re-checks the cancel flag.
                        activeSchedules.wait(m_IdleSleepTime);
                    } catch (Exception ignore) {
                    }
                    return;
                }
            }

            ScheduledEvent scheduledEvent = null;

            synchronized (activeSchedules) {
                try {
                    scheduledEvent = activeSchedules.getFirst();
                } catch (NoSuchElementException nse) {
                    return;
                }

                Schedule schedule = scheduledEvent.getSchedule();

                // See if it is time to run the job ...
                long time = System.currentTimeMillis();

                long waitTime = schedule.getNextRunTime() - time;

                if (waitTime > 0) {
                    // It is not time to run yet

                    try {
                        // NOTE: If the activeSchedules list has just had a new item added to it and that item happens to
                        // be first on the list (because it has the next run time) notify() will be called.
                        if (log.isDebug()) {
                            log.debug("Wait on job " + schedule.getName() + " for " + waitTime);
                        }
                        // wait releases the lock, so schedule and removeJob can change the list
                        // meanwhile. The wait may also end early on notify. This is why the head
                        // is fetched again and its time re-checked below.
                        activeSchedules.wait(waitTime);

                        // If the list is empty, someone has removed all schedules while we were waiting
                        if (activeSchedules.isEmpty()) {
                            return;
                        }
                        else {
                            if (log.isDebug()) {
                                log.debug("Wait on job " + schedule.getName() + " ended");
                            }
                        }
                    } catch (InterruptedException e) {
                        // Returning lets runJob re-check the cancel flag.
                        return;
                    } catch (Exception e) {
                        log.error("Failed to wait", e);
                    }
                }

                // Sometimes the schedule notification is triggered by a scheduler removal or addition and we
                // need to fetch the top one on the list.
                try {
                    // The head may now be a different event than the one waited on.
                    scheduledEvent = activeSchedules.getFirst();
                } catch (NoSuchElementException nse) {
                    return;
                }
                schedule = scheduledEvent.getSchedule();

                time = System.currentTimeMillis();
                // See if it is time to schedule this job
                if (schedule.isTimeToRun(time)) {
                    // Only schedule this job if it hasn't already been queued
                    if (scheduledEvent.getJob().isQueuedOrRunning()) {
                        if (log.isDebug()) {
                            log.debug("Job " + schedule.getName() + " is still running or waiting to be run");
                        }
                    }
                    else {
                        try {
                            if (log.isDebug()) {
                                long diff = time - schedule.getNextRunTime();
                                if (diff > 500) {
                                    log.debug("Job " + schedule.getName() + " missed scheduled time by " + diff);
                                }
                            }
                            threadService.queue(scheduledEvent.getJob(), scheduledEvent.getQueueName());
                            if (log.isDebug()) {
                                log.debug("Job " + schedule.getName() + " queued to threadManager ("
                                    + scheduledEvent.getQueueName() + ")");
                            }
                        } catch (Exception e) {
                            log.error("Error queueing task to ThreadManager " + schedule, e);
                        }
                    }

                    // Now that the schedule has been queue, we can remove it from the list of active
                    // schedules and resubmit it if needed
                    activeSchedules.remove(scheduledEvent);

                    try {
                        schedule.scheduleFired();
                    } catch (Exception e) {
                        log.error("Error in resetNextRunTime() " + schedule, e);
                        // The event is already out of the list, so a schedule whose scheduleFired
                        // throws is dropped for good.
                        return;
                    }

                    if (schedule.shouldResubmit()) {
                        if (log.isDebug()) {
                            log.debug("Schedule " + schedule.getName() + " rescheduled to "
                                + new Date(schedule.getNextRunTime()));
                        }
                        addEventToList(scheduledEvent);
                    }
                    else {
                        if (log.isDebug()) {
                            log.debug("Schedule " + schedule.getName() + " removed");
                        }
                    }

                }
                else if (schedule.getNextRunTime() < time) {
                    // You should remove the job from the list of scheduled jobs if it's time has passed and it has no intention
                    // of passing again.
                    if (!schedule.shouldResubmit()) {
                        // Runs on the thread already holding the list's monitor, which Java locks
                        // let it re-enter. It removes every event for this job, not just this one.
                        removeJob(scheduledEvent.getJob());
                    }
                }

                // Sort the list every 5 seconds or so in case there is a lot of activity on the
                // list.  this sort will cause the list to be sorted prior to looking for that 
                // run time the next time through the loop.
                // TODO: make this configurable
                long now = System.currentTimeMillis();
                // Run times can change without going through addEventToList. The periodic sort
                // restores the order that getFirst and binarySearch rely on.
                if (now - lastSort > 5000) {
                    Collections.sort(activeSchedules);
                    lastSort = now;
                }
            }
        }

        public ScheduleManagerJobTestAccessor getScheduleManagerJobTestAccessor() {
            return new ScheduleManagerJobTestAccessor();
        }

        /**
         * Lets tests drive one pass of the manager loop without starting its thread.
         */
        public class ScheduleManagerJobTestAccessor {
            public void checkSchedules() {
                ScheduleManagerJob.this.checkSchedules();
            }

        }

    }

    // ---------------------------------------------------------------------------------------------------
    // A structure used to hold the Schedule information in the schedule queue 
    // ---------------------------------------------------------------------------------------------------

    private static class ScheduledEvent implements Comparable<ScheduledEvent> {
        private Schedule schedule;
        private Job job;
        private String queueName;

        String getQueueName() {
            return queueName;
        }

        public ScheduledEvent(Schedule schedule, Job job, String queueName) {
            this.schedule = schedule;
            this.job = job;
            this.queueName = queueName;
        }

        public Schedule getSchedule() {
            return schedule;
        }

        public Job getJob() {
            return job;
        }

        @Override
        public int compareTo(ScheduledEvent other) {
            if (this == other) {
                return 0;
            }

            if (other == null) {
                // A null sorts after any event.
                return -1;
            }

            long tNext1 = schedule.getNextRunTime();
            long tNext2 = other.getSchedule().getNextRunTime();
            long diff = tNext1 - tNext2;
            if (diff < 0) {
                return -1;
            }
            else if (diff == 0) {
                return 0;
            }
            else {
                return 1;
            }
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((job == null) ? 0 : job.hashCode());
            result = prime * result + ((queueName == null) ? 0 : queueName.hashCode());
            result = prime * result + ((schedule == null) ? 0 : schedule.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            if (obj == this) {
                return true;
            }

            if (!(obj instanceof ScheduledEvent)) {
                return false;
            }

            final ScheduledEvent other = (ScheduledEvent) obj;

            // Equality follows ordering, so equals is true for any two events due at the same
            // time.
            return compareTo(other) == 0;
        }

        @Override
        public String toString() {
            return job.toString() + "\t @ " + schedule.toString();
        }
    }

    @Override
    public void applyConfiguration(Map<ComponentType, Component> components) {
        if (components.containsKey(ComponentType.PROPERTIES)) {
            // Empties the list, so every event scheduled before this point
            // is dropped.
            initializeProperties();
        }
    }
    
}
