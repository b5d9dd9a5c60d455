/*
 * Delivers ADKEvents asynchronously. fireEvent looks up the handlers registered for the event's
 * type under a read lock, attaches a copy of that list to the event and queues it. One EventFirer
 * job, run in the thread pool, takes queued events and calls their handlers. Registration and
 * deregistration change the shared type-to-handlers map under the write lock, so lookups never see
 * a list mid-update. doStart must run before queued events are delivered, and doStop cancels the
 * job.
 */
package com.raldaro.adk.runtime.service.event;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.runtime.service.Service;
import com.raldaro.adk.runtime.service.ServiceDefinition;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class EventServiceImpl extends Service implements EventService {

    /**
     * Longest wait in milliseconds for one poll of an empty queue; it bounds how long the idle
     * firer takes to notice cancellation, about one second.
     */
    private static final long QUEUE_EMPTY_WAIT_TIME = 1000L;

    public static final String STAT_EVENTS_FIRED = "Fired Events";
    public static final String STAT_REGISTRATIONS = "Registrations";
    public static final String STAT_DEREGISTRATIONS = "Deregistrations";
    public static final String STAT_HANDLER_COUNT = "Event Handler Count";

    private static final Log log = new Log(EventServiceImpl.class.getName());
    
    /**
     * Volatile so that getRuntimeStatistics, called from other threads, reads recent counter
     * values.
     */
    private volatile long numFireEvents = 0;
    private volatile long numRegistrations = 0;
    private volatile long numDeregistrations = 0;

    private final ReentrantReadWriteLock eventHandlersLock = new ReentrantReadWriteLock();
    /**
     * Initial capacity 32 with load factor 0.5 allows 16 event types before a resize, well above
     * the three EventType constants.
     */
    private final Map<EventType, List<ADKEventHandler>> eventHandlers = new HashMap<EventType, List<ADKEventHandler>>(32, 0.5f);
    private final EventFirer eventFirer = new EventFirer();
    private final ThreadService threadService;

    public EventServiceImpl(ConfigurationStore configStore, ThreadService pThreadManager) throws ADKException {
        super (configStore, new ServiceDefinition(configStore.getRootDefinition(), EventService.class));
        threadService = pThreadManager;
    }

    @Override
    public void fireEvent(ADKEvent event) {
        assert (event != null) : "Event must be specified";
        // Every call is counted, including events that find no handlers and are never queued.
        ++numFireEvents;

        // Try to find any subscribers for this event.
        boolean foundHandlers = false;
        // Loops only to retry the read lock after an interrupt. Every path past the lock reaches
        // the return, so lookup and enqueue happen once.
        while (true) {
            try {
                eventHandlersLock.readLock().lockInterruptibly();
            } catch (InterruptedException ie) {
                log.debug("notifyEvent(" + event + ")", ie);
                //Keep trying until successful.
                continue;
            }
            try {
                List<ADKEventHandler> handlers = eventHandlers.get(event.getEventType());
                if (handlers != null) {
                    // Snapshot copy: later registrations or removals don't change who receives
                    // this event, and the firer thread iterates it without holding the lock.
                    event.setHandlers(new ArrayList<ADKEventHandler>(handlers));
                    foundHandlers = true;
                }
            } finally {
                eventHandlersLock.readLock().unlock();
            }

            try {
                if (foundHandlers) {
                    // Enqueued after the read lock is released, so registrations are not held up.
                    // The queue is unbounded, so put does not wait for space.
                    eventFirer.submitEvent(event);
                }
            } catch (InterruptedException ie) {
                // If interrupted while enqueueing, the event is logged and dropped.
                log.error("notifyEvent(" + event + ")", ie);
            }
            return;
        }
    }

    @Override
    public void registerEventHandler(ADKEventHandler handler, EventType type) {
        assert (handler != null) : "Event handler must be specified";
        assert (type != null) : "Event type must be specified";
        ++numRegistrations;

        // If interrupted while waiting for the write lock, the handler is not registered and only
        // the error is logged.
        try {
            eventHandlersLock.writeLock().lockInterruptibly();
            try {
                List<ADKEventHandler> actions = eventHandlers.get(type);
                if (actions == null) {
                    actions = new ArrayList<ADKEventHandler>();
                    eventHandlers.put(type, actions);
                }
                // Re-registering removes and re-adds the handler, so it stays listed once and
                // moves to the end, becoming the last one called for that type. Matching uses
                // equals.
                if (actions.contains(handler)) {
                    log.warn("EventServiceImpl - Re-registering same event handler; old handler replaced by : " + handler);
                    actions.remove(handler);
                }
                actions.add(handler);
            } finally {
                eventHandlersLock.writeLock().unlock();
            }
        } catch (InterruptedException ie) {
            log.error("registerAction(" + handler + ", " + type + ")", ie);
        }
    }

    @Override
    public void registerEventHandler(ADKEventHandler handler, List<EventType> types) {
        assert (handler != null) : "Event handler must be specified";
        assert (types != null && !types.isEmpty()) : "Event type must be specified";

        try {
            eventHandlersLock.writeLock().lockInterruptibly();
            try {
                for (EventType type : types) {
                    List<ADKEventHandler> actions = eventHandlers.get(type);
                    if (actions == null) {
                        actions = new ArrayList<ADKEventHandler>();
                        eventHandlers.put(type, actions);
                    }
                    if (actions.contains(handler)) {
                        log.warn("EventServiceImpl - Re-registering same event handler; old handler replaced by : " + handler);
                        actions.remove(handler);
                    }
                    actions.add(handler);
                    // Counted per type, so registering one handler for three types adds 3 to the
                    // registrations statistic.
                    ++numRegistrations;
                }
            } finally {
                eventHandlersLock.writeLock().unlock();
            }
        } catch (InterruptedException ie) {
            log.error("registerActions(" + handler + ", " + types + ")", ie);
        }
    }

    @Override
    public void deregisterEventHandler(ADKEventHandler handler, EventType type) {
        assert (handler != null) : "Event handler must be specified";
        // A null type widens the call to removal from every type.
        if (type == null) {
            deregisterEventHandler(handler);
            return;
        }
        // Counted before locking, so an attempt interrupted while waiting for the lock still
        // counts.
        ++numDeregistrations;

        try {
            eventHandlersLock.writeLock().lockInterruptibly();
            try {
                List<ADKEventHandler> actions = eventHandlers.get(type);
                if (actions != null) {
                    // An emptied list stays in the map. fireEvent then still finds a list and
                    // queues the event, which is processed with no handlers.
                    actions.remove(handler);
                }
            } finally {
                eventHandlersLock.writeLock().unlock();
            }
        } catch (InterruptedException ie) {
            log.error("removeAction(" + handler + ", " + type + ")", ie);
        }
    }

    @Override
    public void deregisterEventHandler(ADKEventHandler handler) {
        assert (handler != null) : "Event handler must be specified";
        try {
            eventHandlersLock.writeLock().lockInterruptibly();
            try {
                Iterator<List<ADKEventHandler>> it = eventHandlers.values().iterator();
                while (it.hasNext()) {
                    List<ADKEventHandler> actions = it.next();
                    actions.remove(handler);
                }
            } finally {
                // Counted once however many types held the handler, and in finally so it counts
                // even if removal throws.
                ++numDeregistrations;
                eventHandlersLock.writeLock().unlock();
            }
        } catch (InterruptedException ie) {
            log.error("removeAction(" + handler + ")", ie);
        }
    }

    @Override
    public Map<String, ?> getRuntimeStatistics() {

        Map<String, Object> stats = new HashMap<String, Object>();

        stats.put(STAT_EVENTS_FIRED, numFireEvents);
        stats.put(STAT_REGISTRATIONS, numRegistrations);
        stats.put(STAT_DEREGISTRATIONS, numDeregistrations);
        // Counts map entries, i.e. event types that have a handler list (emptied ones included),
        // not individual handlers.
        stats.put(STAT_HANDLER_COUNT, Long.valueOf(eventHandlers.size()));

        return stats;
    }
    
    @Override
    protected void doStart() throws ADKException {
        // Hands the firer to the pool. Events fired before this point wait in the queue until it
        // runs.
        threadService.runInThreadPool(eventFirer);
    }

    @Override
    protected void doStop() {
        // runJob checks isCancelled only between polls, so the loop can end only after the current
        // poll or event finishes. Events still queued are not delivered by it.
        eventFirer.cancel();
    }

    @Override
    public void applyConfiguration(Map<ComponentType, Component> components) {
    }

    /**
     * Owns the event queue: producers call submitEvent from any thread, and runJob drains it on
     * the pool thread.
     */
    private static class EventFirer extends Job {

        private final LinkedBlockingQueue<ADKEvent> eventQueue = new LinkedBlockingQueue<ADKEvent>();

        public EventFirer() {
            super("EventFirer");
        }

        void submitEvent(ADKEvent event) throws InterruptedException {
            assert event != null : "event is a required parameter";
            eventQueue.put(event);
        }

        @Override
        public void runJob() {
            while (!isCancelled()) {
                fireEvent();
            }
        }

        void fireEvent() {
            try {
                // A timed poll rather than a blocking take, so an idle loop returns to its
                // isCancelled check about once a second.
                ADKEvent event = eventQueue.poll(QUEUE_EMPTY_WAIT_TIME, TimeUnit.MILLISECONDS);
                if (event != null) {
                    event.handleEvent();
                }
            } catch (InterruptedException ie) {
                // dont bother, just go back
            } catch (RuntimeException re) {
                // A RuntimeException from a handler stops delivery of that event to its remaining
                // handlers, since handleEvent catches only ADKEventException. The exception is
                // logged here, and the loop moves on to the next event.
                log.error("EventFirer - event handling failed", re);
            }
        }
    }

    public EventServiceImplTestAccessor getTestAccessor() {
        return new EventServiceImplTestAccessor();
    }

    public class EventServiceImplTestAccessor {
        /**
         * Returns the live map without taking the lock.
         */
        public Map<EventType,List<ADKEventHandler>> getEventHandlers() {
            return eventHandlers;
        }
        public void fireEvent() {
            // Processes at most one queued event on the calling thread, waiting up to a second if
            // the queue is empty.
            eventFirer.fireEvent();
        }
    }
}
