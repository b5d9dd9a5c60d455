/*
 * Answers a status-history request message with a STATUS_DATASET reply holding one
 * "monitoredEntity" XML element per entity, starting at the requested monitored entity and walking
 * up through its hosts. The constructor reads the mode, entity name, end time and two alarm flags
 * from message properties, and createReply picks one of three reply builders from them. Each
 * builder reads states, and in some modes alarms, from the data service's playback history and
 * hands them to buildMEStatusesXML, which merges them into a single list sorted by timestamp then
 * id. Alarm periods are wrapped so that a period's start and, once it has ended, its end appear as
 * separate timestamped entries.
 */
package com.raldaro.adk.data.alarm;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.AlarmRow;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.StateRow;
import com.raldaro.adk.data.Status;
import com.raldaro.adk.data.column.MutableIdentifier;
import com.raldaro.adk.data.store.playback.PlaybackHistory;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.me.MonitoredEntityDefinition;
import com.raldaro.adk.runtime.me.State;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.EnhancedElement;
import com.raldaro.adk.util.xml.XMLHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jdom.Element;

public class StatusHistoryRequest
{
    private static final Log log = new Log(StatusHistoryRequest.class.getName());
    /**
     * The comparator holds no state, so one shared instance serves every sort.
     */
    private static final StatusComparator statusComparator = new StatusComparator();
    
    /**
     * ALL returns full state history plus alarms when requested, OUTAGES returns state changes
     * only, and LATEST returns each package's last state with alarm periods read while excluding
     * terminated ones.
     */
    public enum StatusHistoryMode
    {
        ALL,
        OUTAGES,
        LATEST
    }
    
    private final StatusHistoryMode mode;
    private final long endTime;
    private final String meName;
    private final boolean includeAlarms;
    private final boolean terminateAlarms;
    
    public StatusHistoryRequest(Message pRequestMessage)
    {
        assert pRequestMessage != null : "Request message must be specified";
        
        // If the "mode" property is missing or matches no constant, the assertion catches it only
        // when assertions are on; a null mode reaching the switches in createReply makes Java
        // throw NullPointerException.
        mode = CollectionUtils.findEnum(StatusHistoryMode.class, pRequestMessage.getProperty("mode"));
        assert mode != null : "Request mode must be specified";
        
        meName = pRequestMessage.getProperty("monitoredEntity");
        assert meName != null : "Request monitored entity must be specified";
        // The "EndTime" property bounds every history query; when it is absent or unparsable the
        // current time is used as the default.
        endTime = NumberUtils.parseLong(pRequestMessage.getProperty("EndTime"), System.currentTimeMillis());
        includeAlarms = pRequestMessage.getBooleanProperty("includeAlarms");
        terminateAlarms = pRequestMessage.getBooleanProperty("terminateAlarms");
        
        if (log.isDebug())
        {
            log.debug(this + "- Constructed");
        }
    }
    
    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + meName+ "," + mode
            + ", " + TimeUtils.toDeveloperDateTimeString(endTime) + ", " + includeAlarms + ", " + terminateAlarms + "]";
    }
    
    /**
     * Process this Request, creating a reply and populating with data up to the
     * time specified in the request.
     * 
     * @return The reply message.
     */
    public Message createReply(final Agent pAgent, final DataService pDataService)
        throws ADKException
    {
        // Both flags together route ALL to the terminated-alarms builder with nothing excluded and
        // every state kept; LATEST and OUTAGES are rejected in that combination.
        if (terminateAlarms && includeAlarms)
        {
            switch (mode)
            {
                case ALL:
                    return createTerminatedAlarmsReply(pAgent, pDataService, false, false);
                case LATEST:
                    throw new IllegalArgumentException("Unsupported mode: " + mode);
                case OUTAGES:
                    throw new IllegalArgumentException("Unsupported mode: " + mode);
                default:
                    throw new IllegalArgumentException("Unknown status history mode: " + mode);
            }
        }
        
        // With at most one flag set, LATEST ignores includeAlarms and still returns alarms,
        // because its builder always collects them.
        switch (mode)
        {
            case ALL:
                return createAllReply(pAgent, pDataService);
            case LATEST:
                return createTerminatedAlarmsReply(pAgent, pDataService, true, true);
            case OUTAGES:
                return createOutagesReply(pAgent, pDataService);
            default:
                throw new IllegalArgumentException("Unknown status history mode: " + mode);
        }
    }
    
    /**
     * Unlike the other builders, this one requires the starting entity to exist and throws
     * ADKException when the agent no longer knows it.
     */
    private Message createTerminatedAlarmsReply(final Agent pAgent, final DataService pDataService,
        boolean pExcludeTerminated, boolean pLastStateOnly)
        throws ADKException
    {
        MonitoredEntity monitoredEntity = pAgent.getMonitoredEntity(meName);
        if (monitoredEntity == null)
        {
            throw new ADKException("Monitored server " + meName + " no longer exists");
        }
        
        EnhancedElement statusesElement = new EnhancedElement("statuses");
        String monitoredEntityName = meName;
        while (monitoredEntityName != null && monitoredEntity != null)
        {
            MonitoredEntityDefinition monitoredEntityDefinition =
                (MonitoredEntityDefinition) monitoredEntity.getRuntimeDefinition();
            DefinitionPath technologyPath = monitoredEntityDefinition.getTechnologyPath();
            // One "monitoredEntity" element is added per package of the entity's technology, so an
            // entity can appear several times in the reply, or not at all when no packages are
            // returned.
            Collection<PersistentDefinition> packagesByTechnology = pAgent.getPackagesByTechnology(technologyPath);
            if (packagesByTechnology != null)
            {
                for (PersistentDefinition packageDefinition : packagesByTechnology)
                {
                    MutableIdentifier id = new MutableIdentifier();
                    id.setMonitoredEntityName(monitoredEntityName);
                    id.setPackageName(packageDefinition.getName());
                    id.setText("*");
                    id.setColumnName("");
                    
                    PlaybackHistory pbHistory = pDataService.getPlaybackHistory();
                    // The list is passed into getAlarmsForPeriod and read afterwards as the
                    // entity's states for the period; 200 is only an initial capacity.
                    List<State> states = new ArrayList<State>(200);
                    AlarmSet alarmsForPeriod = pbHistory.getAlarmsForPeriod(id, 1, endTime, false, states, false,
                        pExcludeTerminated);
                    
                    Collection<Status> alarms = new ArrayList<Status>();
                    // Each period gives a start entry, and a period that is no longer active also
                    // gives an end entry; a period from 1000 to 5000 therefore yields two entries
                    // that sort independently among the states.
                    for (AlarmPeriod alarmPeriod : alarmsForPeriod)
                    {
                        alarms.add(new AlarmPeriodWrapper(alarmPeriod, true));
                        
                        if (!alarmPeriod.isActive())
                        {
                            alarms.add(new AlarmPeriodWrapper(alarmPeriod, false));
                        }
                    }
                    
                    if (pLastStateOnly)
                    {
                        List<State> lastState = new ArrayList<State>(1);
                        // With no states the list stays empty and the element carries only alarm
                        // entries.
                        if (states.size() > 0)
                        {
                            lastState.add(states.get(states.size() - 1));
                        }
                        statusesElement.addContent(buildMEStatusesXML(monitoredEntityName, lastState, alarms));
                    }
                    else
                    {
                        statusesElement.addContent(buildMEStatusesXML(monitoredEntityName, states, alarms));
                    }
                }
            }
            
            // A null host name, or a host the agent does not know, ends the walk.
            monitoredEntityName = pAgent.getHostMonitoredEntityName(monitoredEntityName);
            // The lookup runs only for a non-null host name; if it returns null the loop condition
            // ends the walk on the next check.
            if (monitoredEntityName != null)
            {
                monitoredEntity = pAgent.getMonitoredEntity(monitoredEntityName);
            }
        }
        Message reply = new Message(MessageType.STATUS_DATASET);
        reply.setXMLData(statusesElement);
        
        if (log.isDebug())
        {
            log.debug(this + ".createTerminatedAlarmsReply\n" + reply.toCompleteString());
        }
        
        return reply;
    }
    
    /**
     * Reads states from time 0 to endTime for each entity up the host chain; alarms are fetched
     * only when includeAlarms is set, otherwise null is passed and buildMEStatusesXML skips them.
     * No existence check is made on the entities here.
     */
    private Message createAllReply(final Agent pAgent, final DataService pDataService)
    {
        if (log.isDebug())
        {
            log.debug("createAllReply()");
        }
        
        EnhancedElement elmStatuses = new EnhancedElement("statuses");
        String monitoredEntityName = meName;
        while (monitoredEntityName != null)
        {
            // get history
            PlaybackHistory pbHistory = pDataService.getPlaybackHistory();
            Collection<StateRow> states = pbHistory.getStates(monitoredEntityName, 0, endTime);
            Collection<AlarmRow> alarms =
                includeAlarms ? pbHistory.getAlarms(monitoredEntityName, 0, endTime) : null;
            
            // convert it to xml
            elmStatuses.addContent(buildMEStatusesXML(monitoredEntityName, states, alarms));
            
            // follow the association relationship
            monitoredEntityName = pAgent.getHostMonitoredEntityName(monitoredEntityName);
        }
        Message reply = new Message(MessageType.STATUS_DATASET);
        reply.setXMLData(elmStatuses);
        return reply;
    }
    
    /**
     * Same host walk as createAllReply but with state changes only and never alarms.
     */
    private Message createOutagesReply(final Agent pAgent, final DataService pDataService)
    {
        if (log.isDebug())
        {
            log.debug("createOutagesReply()");
        }
        
        EnhancedElement elmStatuses = new EnhancedElement("statuses");
        String monitoredEntityName = meName;
        while (monitoredEntityName != null)
        {
            // get history
            PlaybackHistory pbHistory = pDataService.getPlaybackHistory();
            Collection<StateRow> states = pbHistory.getStateChangesOnly(monitoredEntityName, 0, endTime);
            
            // convert it to xml
            elmStatuses.addContent(buildMEStatusesXML(monitoredEntityName, states, null));
            
            // follow the association relationship
            monitoredEntityName = pAgent.getHostMonitoredEntityName(monitoredEntityName);
        }
        Message reply = new Message(MessageType.STATUS_DATASET);
        reply.setXMLData(elmStatuses);
        return reply;
    }
    
    /**
     * Null collections are skipped, so an entity with neither states nor alarms still yields an
     * empty named element.
     */
    private static Element buildMEStatusesXML(final String pMEName, final Collection<? extends Status> pStates,
        final Collection<? extends Status> pAlarms)
    {
        EnhancedElement elmMEStatuses = new EnhancedElement("monitoredEntity");
        elmMEStatuses.setAttribute("name", pMEName);
        
        // Merging into a new list lets the sort run without reordering the callers' collections.
        List<Status> statuses = new ArrayList<Status>();
        
        if (pStates != null)
        {
            statuses.addAll(pStates);
        }
        
        if (pAlarms != null)
        {
            statuses.addAll(pAlarms);
        }
        
        // oldest first; statuses with the same timestamp are ordered by id
        Collections.sort(statuses, statusComparator);
        
        for (Status status : statuses)
        {
            elmMEStatuses.addContent(status.toXML());
            if (log.isDebug())
            {
                log.debug("buildMEStatusesXML - added " + status);
            }
        }
        
        return elmMEStatuses;
    }
    
    /**
     * Orders by ascending timestamp and passes ties to NumberUtils.compare on ids; for timestamps
     * 1000, 900, 1000 the 900 entry comes first and the two 1000 entries are ordered by id.
     */
    private static class StatusComparator
        implements Comparator<Status>
    {
        @Override
        public int compare(Status s1, Status s2)
        {
            if (s1.getTimestamp() < s2.getTimestamp())
            {
                return -1;
            }
            if (s1.getTimestamp() > s2.getTimestamp())
            {
                return 1;
            }
            return NumberUtils.compare(s1.getId(), s2.getId());
        }
    }
    
    /**
     * Presents one end of an AlarmPeriod as a Status: isStart chooses the start time and toXML, or
     * the end time and toEndXML. Both wrappers of a period share its id, so when start and end
     * times are equal the comparator returns 0 and the stable Collections.sort keeps the start
     * entry, added first, ahead of the end entry.
     */
    private static class AlarmPeriodWrapper
        implements Status
    {
        
        private final boolean isStart;
        private final AlarmPeriod alarmPeriod;
        
        public AlarmPeriodWrapper(final AlarmPeriod pAlarmPeriod, final boolean pIsStart)
        {
            alarmPeriod = pAlarmPeriod;
            isStart = pIsStart;
        }
        
        @Override
        public long getTimestamp()
        {
            if (isStart)
            {
                return alarmPeriod.getStartTime();
            }
            else
            {
                return alarmPeriod.getEndTime();
            }
        }
        
        @Override
        public Element toXML()
        {
            if (isStart)
            {
                return alarmPeriod.toXML();
            }
            else
            {
                return alarmPeriod.toEndXML();
            }
        }
        
        @Override
        public String toString()
        {
            return XMLHelper.toNiceString(toXML());
        }
        
        @Override
        public Severity getSeverity()
        {
            // same severity regardless of start/end
            return alarmPeriod.getSeverity();
        }

        /**
         * Wrapped alarm periods never report clear-alarms, and the setter below rejects changes,
         * so the wrapper is read-only.
         */
        @Override
        public boolean isClearAlarms()
        {
            return false;
        }

        @Override
        public long getId()
        {
            return alarmPeriod.getId();
        }

        @Override
        public void setClearAlarms(boolean clear)
        {
            throw new UnsupportedOperationException("setClearAlarms not supported in class" + getClass());
        }
    }
}
