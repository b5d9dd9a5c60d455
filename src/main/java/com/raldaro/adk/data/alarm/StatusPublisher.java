/*
 * Base for publishers that push state and alarm data for one status subscription to a single
 * subscriber. Events delivered to handleEvent are queued when they match the current request, and
 * a job scheduled every 2000 ms calls the subclass's publishNewData, which sends results through
 * sendStatusMessage and sendMessage. start optionally publishes current data first and then
 * schedules the job; it is invoked when a message dispatch completes. stop cancels and removes the
 * job and deregisters the event handler, and sendMessage calls it when the subscriber is no longer
 * connected. Counts of sent and failed messages are exposed through addRuntimeStatistics.
 */
package com.raldaro.adk.data.alarm;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.ClientNotConnectedException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageDispatchListener;
import com.raldaro.adk.comm.MessageSender;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.configuration.MEConfigurationListener;
import com.raldaro.adk.configuration.MessageHandlerImpl;
import com.raldaro.adk.data.DataMgmtException;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.service.concurrency.IntervalSchedule;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.runtime.service.event.ADKEvent;
import com.raldaro.adk.runtime.service.event.ADKEventException;
import com.raldaro.adk.runtime.service.event.ADKEventHandler;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jdom.Element;

/**
 * StatusPublisher - Handle publishing status-based data (states and alarms). An
 * instance of this class is created to handle each response to a status
 * subscription request.
 */
public abstract class StatusPublisher
    implements MessageDispatchListener, ADKEventHandler, MEConfigurationListener
{
    
    public static final String STATUS_SUBJECT_PREFIX = "status/";
    
    private static final Log log = new Log(StatusPublisher.class);
    
    /**
     * Volatile so that a request replaced through setStatusRequest is seen by threads running
     * handleEvent and the scheduled job.
     */
    private volatile StatusSubscriptionRequest statusSubscriptionRequest;
    private final MessageSender messageSender;
    private final EventService eventService;
    private final ScheduleService scheduleService;
    private final String clientSubject;
    private final String subject;
    
    private final String subscriberID;
    
    /**
     * Null until start creates it; start asserts it is still null, so each instance expects a
     * single start.
     */
    private StatusPublisherJob statusPublisherJob;
    
    /**
     * Failure count and successful-send count, both updated in sendMessage and reported by
     * addRuntimeStatistics.
     */
    private int statPubError;
    private int statPubStatusChange;
    private final Agent agent;
    private final boolean publishCurrentOnStart;
    private final int sequenceNumber;
    /**
     * A concurrent queue lets event threads add through handleEvent while the scheduled job reads
     * on its own thread.
     */
    private final ConcurrentLinkedQueue<ADKEvent> eventQueue = new ConcurrentLinkedQueue<ADKEvent>();
    
    /**
     * StatusPublisher.
     * 
     * @param pPublishCurrentOnStart If true, publishCurrentData is called when the publisher is started.
     */
    public StatusPublisher(final String pSubscriberID, final Agent pAgent, final MessageSender pMessageSender,
        final EventService pEventService, final StatusSubscriptionRequest pStatusSubscriptionRequest,
        final ScheduleService pScheduleManager, final int pSequenceNumber, boolean pPublishCurrentOnStart)
    {
        subscriberID = pSubscriberID;
        agent = pAgent;
        sequenceNumber = pSequenceNumber;
        publishCurrentOnStart = pPublishCurrentOnStart;
        // Both subjects are captured once from the initial request; a request swapped in later
        // through setStatusRequest does not change them, although toString and the job name read
        // the current request's subject.
        clientSubject = pStatusSubscriptionRequest.getClientSubject();
        subject = pStatusSubscriptionRequest.getSubject();
        
        messageSender = pMessageSender;
        eventService = pEventService;
        statusSubscriptionRequest = pStatusSubscriptionRequest;
        scheduleService = pScheduleManager;
        
        if (log.isDebug())
        {
            log.debug(this + ".AlarmPublisher()");
        }
    }
    
    public final Agent getAgent()
    {
        return agent;
    }
    
    public final StatusSubscriptionRequest getStatusSubscriptionRequest()
    {
        return statusSubscriptionRequest;
    }
    
    /**
     * Publish the current data that conforms to this requests status
     * specification.
     * 
     * @throws ADKException Indicates publication related failures.
     */
    public abstract void publishCurrentData()
        throws ADKException;
    
    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "(" + statusSubscriptionRequest.getSubject() + ")";
    }
    
    protected final StatusSubscriptionRequest getStatusRequest()
    {
        return statusSubscriptionRequest;
    }
    
    protected ConcurrentLinkedQueue<ADKEvent> getEventQueue()
    {
        return eventQueue;
    }
    
    public final String getClientSubject()
    {
        return clientSubject;
    }
    
    public final String getSubject()
    {
        return subject;
    }
    
    /**
     * start - Begin processing new data events.
     */
    public final void start()
    {
        if (log.isDebug())
        {
            log.debug(this + ".start()");
        }
        
        assert statusPublisherJob == null : "statusPublisherJob must be null";
        
        try
        {
            // If publishCurrentData throws ADKException, the catch below skips job creation and
            // scheduling, so the publisher never runs periodically.
            if (publishCurrentOnStart)
            {
                publishCurrentData();
            }
            
            statusPublisherJob = new StatusPublisherJob();
            
            // schedule periodic publishing of new data
            if (scheduleService != null)
            {
                scheduleService.schedule(new IntervalSchedule(toString(), 2000L), statusPublisherJob);
            }
        }
        catch (ADKException pException)
        {
            log.error("Unable to start " + this, pException);
        }
    }
    
    /**
     * stop - Stop processing data events.
     */
    public final void stop()
    {
        if (log.isDebug())
        {
            log.debug(this + ".stop()");
        }
        
        // Guards the case where start never created a job, for example when publishCurrentData
        // failed; stop may also be reached from sendMessage during a job run.
        if (statusPublisherJob != null)
        {
            statusPublisherJob.cancel();
        }
        
        if (eventService != null)
        {
            eventService.deregisterEventHandler(this);
        }
        
        if (scheduleService != null)
        {
            scheduleService.removeJob(statusPublisherJob);
        }
    }
    
    @Override
    public final void handleEvent(ADKEvent event)
        throws ADKEventException
    {
        // Events that do not match the current request are dropped and only logged at trace level.
        if (statusSubscriptionRequest.matches(event))
        {
            eventQueue.add(event);
            
            if (log.isDebug())
            {
                log.debug(this + ".eventFired() - matched " + event);
            }
        }
        else if (log.isTrace())
        {
            log.trace(this + ".eventFired(" + event + ") - no match");
        }
    }
    
    /**
     * Publish any new data that conforms to this requests status specification.
     * 
     * @throws ADKException Indicates publication related failures.
     */
    protected abstract void publishNewData()
        throws ADKException;
    
    /**
     * A send that succeeds bumps the sent count; a disconnected client stops this publisher, while
     * any other exception is logged and counted and publishing continues.
     */
    protected final void sendMessage(final Message pMessage)
    {
        if (log.isDebug())
        {
            log.debug(this + ".publishToSubscriber(" + pMessage.toCompleteString() + "," + subscriberID + ")");
        }
        try
        {
            messageSender.sendTo(subscriberID, pMessage);
            statPubStatusChange++;
        }
        catch (ClientNotConnectedException pException)
        {
            if (log.isDebug())
            {
                log.debug(this + ".publishToSubscriber(" + subscriberID + ") - client no longer connected");
            }
            stop();
        }
        catch (Exception pException)
        {
            log.error("Publishing dataset for " + this + " failed:", pException);
            statPubError++;
        }
    }
    
    /**
     * Completion of a dispatch starts the publisher, and start requires that no job exists yet.
     */
    @Override
    public final void messageDispatched(Message pMsg, String pTarget, boolean pIsSubject)
    {
        start();
    }
    
    /**
     * A failed dispatch is ignored, so the publisher is never started.
     */
    @Override
    public final void messageDispatchError(Message pMsg, String pTarget, boolean pIsSubject)
    {
    }
    
    /**
     * Identity equality, made final so subclasses keep it when publishers are compared or
     * deregistered.
     */
    @Override
    public final boolean equals(Object pObject)
    {
        return super.equals(pObject);
    }
    
    @Override
    public final int hashCode()
    {
        return super.hashCode();
    }
    
    public void addRuntimeStatistics(final Map<String, Object> stats)
    {
        // Keys combine a fixed label, the subject and the statistic name with bullet separators;
        // subject X gives "Status Publishers•X•Errors".
        String prefix = "Status Publishers\u2022" + subject + "\u2022";
        stats.put(prefix + "Errors", statPubError);
        stats.put(prefix + "Messages Sent", statPubStatusChange);
        stats.put(prefix + "Subscriber", subscriberID);
        stats.put(prefix + "Client Subject", clientSubject);
        stats.put(prefix + "DS Subject", subject);
        stats.put(prefix + "Request", statusSubscriptionRequest.toString());
    }
    
    public final boolean isUsedBySubscriber(final String pSubscriberID)
    {
        return Strings.isSame(pSubscriberID, subscriberID, false);
    }
    
    public EventService getEventService()
    {
        return eventService;
    }
    
    /**
     * Both "dataSetName" and "subject" carry the client subject, and the sequence number travels
     * as a decimal string, so 5 becomes "5".
     */
    protected final void sendStatusMessage(final Element pStatusesElement)
    {
        Message statusMessage = new Message(MessageType.STATUS_DATASET);
        statusMessage.setProperty("dataSetName", clientSubject);
        statusMessage.setProperty("subject", clientSubject);
        statusMessage.setProperty("SequenceNumber", Integer.toString(sequenceNumber));
        statusMessage.setXMLData(pStatusesElement);
        sendMessage(statusMessage);
    }
    
    /**
     * Always throws, and isMEConfigurationChangeListener returns false for this base class.
     */
    @Override
    public void configurationChanged(Message message)
        throws DataMgmtException
    {
        throw new DataMgmtException("configurationChanged is not implemented");
    }
    
    public boolean isMEConfigurationChangeListener()
    {
        return false;
    }
    
    protected void setStatusRequest(final StatusSubscriptionRequest modifiedRequest)
    {
        statusSubscriptionRequest = modifiedRequest;
    }
    
    /**
     * The key combines the concrete subclass with the subject captured at construction.
     */
    public MessageHandlerImpl.MEConfigurationListenerKey createListenerKey()
    {
        return new MessageHandlerImpl.MEConfigurationListenerKey(getClass(), getSubject());
    }
    
    private class StatusPublisherJob
        extends Job
    {
        public StatusPublisherJob()
        {
            super("StatusPublisherJob(" + statusSubscriptionRequest.getSubject() + ")");
        }
        
        /**
         * ADKException from publishNewData is logged rather than thrown out of runJob; other
         * exceptions are not caught here.
         */
        @Override
        public void runJob()
        {
            if (log.isDebug())
            {
                log.debug(StatusPublisher.this + ".runJob()");
            }
            
            try
            {
                publishNewData();
            }
            catch (ADKException pException)
            {
                log.error("Publishing data failed : " + ADKException.getUserFriendlyMessage(pException), pException);
            }
        }
    }
    
    public TestAccessor getTestAccessor()
    {
        return new TestAccessor();
    }
    
    /**
     * publish calls publishNewData directly without the scheduler, and getEvents returns a copy of
     * the queue, so reading it does not consume queued events.
     */
    public class TestAccessor
    {
        
        public void publish()
            throws ADKException
        {
            StatusPublisher.this.publishNewData();
        }
        
        public List<ADKEvent> getEvents()
        {
            return new ArrayList<ADKEvent>(eventQueue); 
        }
    }
}
