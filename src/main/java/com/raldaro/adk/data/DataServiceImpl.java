/*
 * Answers data-store and playback-history request messages for an agent, and passes persistent
 * procedure results into a playback history. The constructor reads the service's properties and,
 * only when the product uses playback, builds a PlaybackHistory; doStart opens it and creates the
 * historical publisher queue, and doStop closes it. processMessage dispatches by message type to
 * private handlers, which query the agent's column histories and build jdom XML replies rooted at
 * ADK.Data. Table metadata (key column, arguments, column names, normalisation) comes from the
 * procedure-content component of the table's definition in the configuration store. Configuration
 * changes reach the playback history through a thread-pool job.
 */
package com.raldaro.adk.data;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.constants.ErrorCodes;
import com.raldaro.adk.constants.GeneralConstants;
import com.raldaro.adk.data.alarm.AlarmPeriod;
import com.raldaro.adk.data.alarm.AlarmSet;
import com.raldaro.adk.data.column.AbstractIdentifier;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.column.MutableIdentifier;
import com.raldaro.adk.data.store.playback.PlaybackError;
import com.raldaro.adk.data.store.playback.PlaybackHistory;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.product.Product;
import com.raldaro.adk.runtime.service.Service;
import com.raldaro.adk.runtime.service.ServiceDefinition;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.util.JSONUtil;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Data service registered under the DataService interface; apart from the agent and playback
 * history, all of its collaborators are fixed at construction.
 */
public class DataServiceImpl extends Service implements DataService
{
  /**
   * Name of the thread-service queue that doStart creates for historical data publishing, and only
   * when playback is in use.
   */
  public static final String HISTORICAL_PUBLISHER_EVENT_QUEUE = "*HistoricalDataPublisher*";

  private static final Log log = new Log(DataServiceImpl.class.getName());

  /*
   * Maximum length of normalised string values; may be overridden by the com.raldaro.adk.maxnormalized system property
   */
  private static int MAX_NORMALIZED_STRING_LENGH = 64;

  /**
   * Stays null unless the product used playback when this instance was built; the test accessor
   * can also replace it. Several methods check the playback flag first, and getRuntimeStatistics
   * tests for null.
   */
  private PlaybackHistory playbackHistory;

  private final Agent agent;

  private final CommunicationsService communicationsService;

  private final ConfigurationStore configurationStore;

  private final ThreadService threadService;

  public DataServiceImpl(Agent agent, ConfigurationStore configurationStore, ThreadService threadService, ScheduleService scheduleService,
      CommunicationsService communicationsService) throws ADKException
  {
    // The ServiceDefinition is built from the root definition and the DataService interface;
    // getRuntimeDefinition, used below, reads that definition.
    super(configurationStore, new ServiceDefinition(configurationStore.getRootDefinition(), DataService.class));

    this.agent = agent;

    // These checks run only when assertions are enabled; the agent itself is not checked.
    assert threadService != null : "thread service is required to create a data service";
    assert scheduleService != null : "schedule service is required to create a data service";
    assert communicationsService != null : "communications service is required to create a data service";

    this.configurationStore = configurationStore;
    this.threadService = threadService;
    this.communicationsService = communicationsService;

    PlaybackError.setAgent(agent);

    // The properties component may be absent, and an empty map is then used so that
    // PlaybackHistory always receives a map.
    PropertiesComponent propertiesComponent = (PropertiesComponent) getRuntimeDefinition()
        .getComponent(ComponentType.PROPERTIES);

    Map<String, String> properties = null;

    if(propertiesComponent != null)
    {
      properties = propertiesComponent.asMap();
    }
    else
    {
      properties = new HashMap<>();
    }

    // The playback flag is read here and again at start, stop, commit and reconfiguration, so
    // those steps run only when playback is in use.
    if(Product.getProduct().isUsingPlayback())
    {
      playbackHistory = new PlaybackHistory(configurationStore, threadService,
                                            scheduleService, communicationsService, agent, properties);
    }

    // Maximum length of normalised string values, overridable by system property
    MAX_NORMALIZED_STRING_LENGH = NumberUtils
        .parseInt(System.getProperty("com.raldaro.adk.maxnormalized"), MAX_NORMALIZED_STRING_LENGH);

  }

  /**
   * Lists the six request types that the switch in processMessage handles; a type listed here
   * without a matching case would make processMessage return null.
   */
  @Override
  public List<MessageType> getMessageTypes()
  {
    List<MessageType> ret = new ArrayList<>();
    ret.add(MessageType.DATASTORE_CONTENTS_REQUEST);
    ret.add(MessageType.DATASTORE_COLUMN_HISTORY_REQUEST);
    ret.add(MessageType.DATASTORE_COLUMN_DATA_REQUEST);
    ret.add(MessageType.HISTORICAL_DATA_REQUEST);
    ret.add(MessageType.HISTORICAL_INDEX_REQUEST);
    ret.add(MessageType.HISTORICAL_KILL_REQUEST);

    return ret;
  }

  /**
   * Opens the playback history before creating the publisher queue, so the queue is not created
   * when open fails. The checked ADKException is rethrown as ADKRuntimeException because doStart
   * declares no checked exception.
   */
  @Override
  protected void doStart()
  {
    try
    {
      log.debug("start()");

      if(Product.getProduct().isUsingPlayback())
      {
        playbackHistory.open();

        threadService.findOrCreateQueue(HISTORICAL_PUBLISHER_EVENT_QUEUE, 5000, 5);
      }

    }
    catch(ADKException exception)
    {
      throw new ADKRuntimeException(exception.getMessage(), exception);
    }

  }

  /**
   * Closes the playback history when playback is in use.
   */
  @Override
  public void doStop() throws ADKException
  {
    log.info("DataServiceImpl stopping");

    if(Product.getProduct().isUsingPlayback())
    {
      playbackHistory.close(false);
    }

    log
        .info("DataServiceImpl stopped");

  }

  /**
   * Builds a HISTORICAL_INDEX_REPLY for one monitored entity and package: an optional list of
   * outages, then the time span of each requested table. It uses playbackHistory without a
   * playback check, so it needs playback to be in use.
   */
  private Message processHistoricalIndexRequest(Message message) throws ProcessMessageException
  {
    Element replyRoot;

    Element msgRoot = message.getXMLData();

    if(msgRoot == null)
    {
      throw new ProcessMessageException("Failed to parse HISTORICAL_DATA_REQUEST message XML body", "Null root",
                                        "Messaging", ErrorCodes.ERROR_CODE_INVALID_REQUEST);
    }

    Element reqDetails = msgRoot.getChild("request-details");

    String pkgName = reqDetails.getAttributeValue("package");
    String meName = reqDetails.getAttributeValue("monitoredEntity");
    // A single mutable identifier is reused. Its table and column are overwritten for each table
    // and column below, so its state at any moment is whatever was set last. Both start out empty.
    MutableIdentifier reuseId = new MutableIdentifier(meName, pkgName, "", "");

    replyRoot = new Element("ADK.Data");

    // First do the (optional) availability portion.
    if(Boolean.valueOf(message.getProperty("showAvailability")).booleanValue() == true)
    {
      // Reached only when showAvailability equals "true" in any letter case; Boolean.valueOf gives
      // false for a missing property.
      Element avRoot = new Element("availability");

      // Alarms from time 1 up to now become state elements with up=false, the alarm start as the
      // timestamp, and the error text as the body. For example, an outage starting at 5000 with
      // the text "timeout" gives a state element with timestamp 5000 and the text "timeout".
      AlarmSet outages = playbackHistory.getAlarmsForPeriod(reuseId, 1L, System.currentTimeMillis(), true);

      for(AlarmPeriod outage : outages)
      {
        Element statusElt = new Element("state");
        statusElt.setAttribute("up", GeneralConstants.BOOLEAN_FALSE);
        statusElt.setAttribute("timestamp", "" + outage.getStartTime());
        statusElt.setText(outage.getErrorText());
        avRoot.addContent(statusElt);
      }

      // The availability element is added only when at least one outage was found, so its absence
      // means either no outages or no request for them.
      if(avRoot.getChildren().size() > 0)
      {
        replyRoot.addContent(avRoot);
      }
    }

    // Then the data portion
    Element data = msgRoot.getChild("data");

    // The data element is optional; without it, the reply holds at most the availability part.
    if(data != null)
    {
      // jdom returns a raw List, so the children are cast to Element.
      @SuppressWarnings("unchecked") List<Element> inRoot = data.getChildren("table");

      for(Element tableElt : CollectionUtils.cast(inRoot, Element.class))
      {
        // The column is cleared so that the oldest and newest timestamp lookups below are made at
        // table level.
        reuseId.setTableName(tableElt.getAttributeValue("name"));
        reuseId.setColumnName("");

        long startTime = playbackHistory.getOldestDataTimestamp(reuseId);
        long endTime = playbackHistory.getNewestDataTimestamp(reuseId);

        // Widen the time range with the history of every column of the table
        Collection<String> columnNames = getTableColumnNames(reuseId);

        if(columnNames == null)
        {
          continue;
        }

        // Each column's series widens the table bounds. Its minimum replaces startTime when
        // smaller, or when startTime is negative, and endTime takes the larger maximum. For
        // example, table bounds of -1 and 500 with a series spanning 100 to 800 give 100 and 800.
        for(String colName : columnNames)
        {
          reuseId.setColumnName(colName);

          ColumnHistory series = agent.getColumnHistory(reuseId, Arguments.ANY_ARGUMENTS);

          if((series != null) && (series.size() != 0))
          {
            if((startTime < 0L) || series.getMinimumTimeStamp() < startTime)
            {
              startTime = series.getMinimumTimeStamp();
            }

            endTime = Math.max(endTime, series.getMaximumTimeStamp());
          }
        }

        // A table is reported only when both bounds are positive. A table with no playback data
        // and no column series keeps startTime at its stored value, and is left out of the reply
        // if that value is not positive.
        if((startTime > 0L) && (endTime > 0L))
        {
          reuseId.setColumnName("");

          Element tableDescElt = new Element("table");
          tableDescElt.setAttribute("name", reuseId.getTableName());
          tableDescElt.setAttribute("startTime", "" + startTime);
          tableDescElt.setAttribute("endTime", "" + endTime);
          replyRoot.addContent(tableDescElt);
        }
      }
    }

    Message reply = new Message(MessageType.HISTORICAL_INDEX_REPLY);
    reply.setXMLData(replyRoot);

    return (reply);
  }

  /**
   * Sends no data itself. It returns an immediate success response and attaches a
   * HistoricalDataPublisher, built from the original request, as the reply's dispatch listener.
   */
  private Message processHistoricalDataRequest(Message message) throws ProcessMessageException
  {
    HistoricalDataPublisher pub = new HistoricalDataPublisher(communicationsService, threadService, this, message);

    Message msg = new Message(MessageType.SIMPLE_RESPONSE);
    msg.setProperty("success", GeneralConstants.BOOLEAN_TRUE);
    msg.setDispatchListener(pub);

    return (msg);
  }

  /**
   * Success is true only when a running publisher with the given JobSequenceId was found and
   * cancelled. An unknown id gives false rather than an error, and a missing id throws.
   */
  private Message processHistoricalKillRequest(Message message) throws ProcessMessageException
  {
    String seqId = message.getProperty("JobSequenceId");

    if(seqId == null)
    {
      throw new ProcessMessageException("Job to kill sequence Id not specified in message", "N/A", "Messaging", ErrorCodes.ERROR_CODE_INVALID_REQUEST);
    }

    HistoricalDataPublisher pub = HistoricalDataPublisher.findRunningPublisher(seqId);

    if(pub != null)
    {
      pub.cancel();
    }

    Message msg = new Message(MessageType.SIMPLE_RESPONSE);
    msg.setProperty("success", pub != null ? GeneralConstants.BOOLEAN_TRUE : GeneralConstants.BOOLEAN_FALSE);

    return (msg);
  }

  /**
   * Returns null for any other message type; processMessage only routes the contents type here.
   */
  private Message processDataStoreContentsRequest(Message message)
  {
    if(!message.getMessageType().equals(MessageType.DATASTORE_CONTENTS_REQUEST))
    {
      return (null);
    }

    Message reply = new Message(MessageType.DATASTORE_CONTENTS_REPLY);

    Element root = new Element("ADK.Data");

    for(Identifier id : agent.getDefinedColumns())
    {
      Element elt = new Element("identifier");
      elt.setAttribute("monitoredEntity", id.getMonitoredEntityName());
      elt.setAttribute("package", id.getPackageName());
      elt.setAttribute("table", id.getTableName());
      elt.setAttribute("column", id.getColumnName());

      // Goes through this class's getColumnHistory, which returns null before start, so each size
      // is then reported as 0.
      ColumnHistory columnHistory = getColumnHistory(id, Arguments.ANY_ARGUMENTS);

      if(columnHistory == null)
      {
        elt.setAttribute("size", "0");
      }
      else
      {
        elt.setAttribute("size", "" + columnHistory.size());
      }

      root.addContent(elt);
    }

    reply.setXMLData(root);

    return (reply);
  }

  /**
   * Replies with the identifier, plus one timestamp child for each column of the series, in series
   * order. A missing series gives an identifier with no timestamps. The monitoredEntity property
   * name is lower case, unlike the other three.
   */
  private Message processDataStoreColumnsHistoryRequest(Message message)
  {
    Message reply = new Message(MessageType.DATASTORE_COLUMN_HISTORY_REPLY);

    String custObj = message.getProperty("monitoredEntity");
    String pkg = message.getProperty("Package");
    String table = message.getProperty("TableName");
    String column = message.getProperty("Column");

    ColumnHistory series = agent.getColumnHistory(new FixedIdentifier(custObj, pkg, table, column),
        Arguments.ANY_ARGUMENTS);

    Element root = new Element("ADK.Data");

    Element id = new Element("identifier");
    id.setAttribute("monitoredEntity", custObj);
    id.setAttribute("package", pkg);
    id.setAttribute("table", table);
    id.setAttribute("column", column);
    root.addContent(id);

    if(series != null)
    {
      // Only adjacent columns are compared. Equal timestamps are logged at debug level, but both
      // timestamps are still written to the reply.
      Column prevColumn = null;
      for(Column col : series.getColumns())
      {
        // Report columns sharing the same timestamp
        if(prevColumn != null && prevColumn.getTimeStamp() == col.getTimeStamp())
        {
          if(log
              .isDebug())
          {
            log.debug("processDataStoreColumnsHistoryRequest():\n" + "\t"
                + AbstractIdentifier.asString(custObj, pkg, table, column) + "\n" + "\tprevColumn: "
                + prevColumn.toString() + "\n" + "\tcurrColumn: " + col.toString());
          }
        }
        prevColumn = col;

        Element ts = new Element("timestamp");
        ts.setText(col.getTimeStamp() + "");
        id.addContent(ts);
      }
    }

    reply.setXMLData(root);

    return (reply);
  }

  /**
   * Returns at most one column, and only on an exact timestamp match. A missing or non-numeric
   * TimeStamp property makes Long.parseLong throw NumberFormatException.
   */
  private Message processDataStoreColumnDataRequest(Message message)
  {
    Message reply = new Message(MessageType.DATASTORE_COLUMN_DATA_REPLY);

    String custObj = message.getProperty("monitoredEntity");
    String pkg = message.getProperty("Package");
    String table = message.getProperty("TableName");
    String column = message.getProperty("Column");

    Identifier columnIdentifier = new FixedIdentifier(custObj, pkg, table, column);

    ColumnHistory series = agent.getColumnHistory(columnIdentifier, Arguments.ANY_ARGUMENTS);

    if(series == null && log.isWarn())
    {
      log.warn("Failed to find ColumnHistory for " + columnIdentifier);
    }

    long timestamp = Long.parseLong(message.getProperty("TimeStamp"));

    if(series != null)
    {
      // Content is built only when a series exists; otherwise the reply carries no XML data.
      DataSetMessageContent content = new DataSetMessageContent(message.getProperty("Locale"), false);

      // Look up the nearest column and accept it only on an exact timestamp match
      Column col = series.findNearestColumn(timestamp);

      // The nearest column is accepted only on an exact match. For example, a request for 1000
      // whose nearest column is at 990 logs a warning and still sends the empty content.
      if(col != null && col.getTimeStamp() == timestamp)
      {
        content.addColumn(col.getName(), col);
      }
      else
      {
        log.warn("Failed to find column at " + new Date(timestamp) + " for " + columnIdentifier);
      }

      reply.setXMLData(content.getXML());
    }

    return (reply);
  }

  /**
   * Refuses all messages until the service has started. Types without a case fall to default and
   * return null.
   */
  @Override
  public Message processMessage(Message message) throws ProcessMessageException
  {
    if(log.isDebug())
    {
      log.debug("processMessage(" + message + ")");
    }

    if(!isStarted())
    {
      throw new ProcessMessageException(toString() + ": Not running.", message.toString(), "Messaging", ErrorCodes.ERROR_CODE_MESSAGING);
    }

    Message ret = null;

    switch(message.getMessageType())
    {
      case HISTORICAL_INDEX_REQUEST:
      ret = processHistoricalIndexRequest(message);
      break;

      case HISTORICAL_DATA_REQUEST:
      ret = processHistoricalDataRequest(message);
      break;

      case HISTORICAL_KILL_REQUEST:
      ret = processHistoricalKillRequest(message);
      break;

      case DATASTORE_CONTENTS_REQUEST:
      ret = processDataStoreContentsRequest(message);
      break;

      case DATASTORE_COLUMN_HISTORY_REQUEST:
      ret = processDataStoreColumnsHistoryRequest(message);
      break;

      case DATASTORE_COLUMN_DATA_REQUEST:
      ret = processDataStoreColumnDataRequest(message);
      break;
      default:
      break;
    }

    return (ret);
  }

  /**
   * False means the result is not persistent and is left unhandled here. True means it was taken,
   * even when playback is off and the data is therefore not stored.
   */
  @Override
  public boolean handleProcedureResult(DefinitionPath procedurePath, ProcedureResult procedureResult,
                                       Arguments arguments, Procedure procedure)
  {
    assert procedureResult != null : "procedure result must be provided to the data service";

    if(!procedureResult.isPersistent())
    {      // Not handled
      return false;
    }

    // Without playback there is nothing to store, but the result still counts as handled
    if(!Product.getProduct().isUsingPlayback())
    {
      return true;
    }

    // Create a transaction object from the procedure result
    AbstractTransaction transaction = new DataTransaction(procedureResult);

    // commitTransaction checks the playback flag again before adding the transaction.
    commitTransaction(transaction);

    return true;
  }

  /**
   * Commits a transaction to the playback history.
   *
   * @param transaction
   *          - the transaction to persist
   */
  @Override
  public void commitTransaction(AbstractTransaction transaction)
  {
    assert transaction != null : "transaction is a required parameter";
    // Both assertions run only when assertions are enabled; the timestamp must be greater than the
    // given millisecond constant.
    assert transaction.getTimestamp() > 315705600000L : "transaction data is incorrect: "
        + new Date(transaction.getTimestamp());

    // If and only if playback is enabled
    if(Product.getProduct().isUsingPlayback())
    {
      playbackHistory.addTransaction(transaction);
    }
  }

  /**
   * Returns null until the service has started, then delegates to the agent. The message handlers
   * in this class call the agent directly, except the contents handler.
   */
  @Override
  public ColumnHistory getColumnHistory(Identifier id, Arguments arguments)
  {
    if(!isStarted())
    {
      return (null);
    }

    if(log.isTrace())
    {
      log.trace("getColumnHistory(" + id + "," + arguments + ")");
    }

    return agent.getColumnHistory(id, arguments);
  }

  /**
   * The identifier must name one column, not a wildcard; this is checked only by assertion.
   */
  @Override
  public DataType findColumnDataType(Identifier columnIdentifier)
  {
    assert columnIdentifier != null : "columnIdentifier is a required parameter";
    assert !columnIdentifier.isColumnWild() : "Cann";
    return agent.findColumnDataType(columnIdentifier);
  }

  /**
   * True when the agent holds data for the table. This differs from tableExists, which only asks
   * whether a definition exists.
   */
  @Override
  public boolean tableDataExists(Identifier id)
  {
    return agent.containsTable(id);
  }

  /**
   * Removes the monitored-entity segment from the identifier's path, so a table is found once it
   * is defined, whether or not it has data yet. The lookup uses the agent environment's
   * configuration store.
   */
  @Override
  public boolean tableExists(Identifier id)
  {
    DefinitionPath definitionPath = id.toDefinitionPath().toPathWithoutType(DefinitionType.MONITORED_ENTITY);

    return agent.getEnvironment().getConfigurationStore().findDefinitionByPath(definitionPath) != null;
  }

  /**
   * Returns null when no definition exists at the table definition path. It throws
   * ADKRuntimeException when a definition exists but lacks a procedure-content component. The
   * public lookups below treat null as an unknown table.
   */
  private ProcedureContentComponent getProcedureContent(Identifier id)
  {
    Definition procedureDefinition = this.configurationStore.findDefinitionByPath(id.getTableDefinitionPath());

    ProcedureContentComponent content = null;

    if(procedureDefinition != null)
    {
      content = (ProcedureContentComponent) procedureDefinition.getComponent(ComponentType.PROCEDURE_CONTENT);

      if(content == null)
      {
        throw new ADKRuntimeException("No procedure content component for definition: " + procedureDefinition);
      }
    }

    return content;
  }

  @Override
  public String getKeyColumnName(Identifier id)
  {
    // Null when the table has no definition.
    ProcedureContentComponent content = getProcedureContent(id);
    return content == null ? null : content.getKeyColumnName();
  }

  @Override
  public Map<String, Argument> getArguments(Identifier id)
  {
    // An unknown table gives an immutable empty map rather than null.
    ProcedureContentComponent content = getProcedureContent(id);
    return content == null ? Collections.<String, Argument>emptyMap() : content.getArguments();
  }

  /**
   * Never returns null. It returns the configured column names, or else the identifier's own
   * column when it is not a wildcard, or else an empty list. For example, an undefined table with
   * column "cpu" gives ["cpu"].
   */
  @Override
  public List<String> getTableColumnNames(Identifier id)
  {
    List<String> columnNames = new ArrayList<>();
    ProcedureContentComponent content = getProcedureContent(id);

    if(content != null)
    {
      columnNames.addAll(content.getColumnNames());
    }
    else if(!id.isColumnWild())
    {
      columnNames.add(id.getColumnName());
    }

    return columnNames;
  }

  /**
   * False for an unknown table; otherwise true when any configured column is normalised.
   */
  @Override
  public boolean isNormalised(Identifier id)
  {
    ProcedureContentComponent content = getProcedureContent(id);

    if(content != null)
    {
      return content.isAnyColumnNormalised();
    }

    return false;
  }

  @Override
  public PlaybackHistory getPlaybackHistory()
  {
    return (playbackHistory);
  }

  /**
   * Copies the playback statistics into a new map, which is empty when there is no playback
   * history.
   */
  @Override
  public Map<String, ?> getRuntimeStatistics()
  {
    final Map<String, Object> stats = new HashMap<>();
    if(playbackHistory != null)
    {
      stats.putAll(playbackHistory.getRuntimeStatistics());
    }

    return stats;
  }

  /**
   * Acts only when playback is in use and the update contains a properties component. The
   * properties are applied on a pool thread. If the job cannot be submitted, they are applied on
   * the caller's thread instead, so the update is applied in either case.
   */
  @Override
  public void applyConfiguration(Map<ComponentType, Component> components)
  {
    if(Product.getProduct().isUsingPlayback() && components.containsKey(ComponentType.PROPERTIES))
    {
      final PropertiesComponent propertiesComponent = (PropertiesComponent) components.get(ComponentType.PROPERTIES);

      assert propertiesComponent != null : "Properties must be defined for " + getName();

      try
      {
        threadService.runInThreadPool(new Job("DataServiceConfigUpdater")
        {
          @Override
          public void runJob()
          {
            playbackHistory.setProperties(propertiesComponent);
          }
        });
      }
      catch(ADKException exception)
      {
        log.error("Error running job to update playback configuration; updated directly instead", exception);
        playbackHistory.setProperties(propertiesComponent);
      }
    }
  }

  /**
   * Non-static inner class bound to its enclosing service. It lets tests replace the playback
   * history and call the private index handler.
   */
  public class DataServiceImplTestAccessor
  {
    public void setPlaybackHistory(PlaybackHistory pPlaybackHistory)
    {
      DataServiceImpl.this.playbackHistory = pPlaybackHistory;
    }

    public Message processHistoricalIndexRequest(Message message) throws ProcessMessageException
    {
      return DataServiceImpl.this.processHistoricalIndexRequest(message);
    }

    public String getName()
    {
      return DataServiceImpl.this.getName();
    }
  }

  /**
   * Each call returns a new accessor, and every accessor acts on this same service instance.
   */
  @Override
  public DataServiceImplTestAccessor getTestAccessor()
  {
    return new DataServiceImplTestAccessor();
  }

  /**
   * Starts maintenance of the playback history.
   */
  @Override
  public void startMaintenance()
  {
    // Needs playback to be in use, because playbackHistory is only created in that case.
    playbackHistory.startMaintenance();
  }

  /**
   * Reads the DataService definition under the agent path and returns {"DataService": {...}}, with
   * each stored property mapped to a fixed key. Absent properties take the defaults shown. The
   * Boolean settings default to true, and any value other than "true" in some letter case becomes
   * false.
   */
  @Override
  public ObjectNode toJSON()
  {
    final DefinitionPath dataPath = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.SERVICE, "DataService");
    final PersistentDefinition serviceDefinition = getConfigurationStore().findDefinitionByPath(dataPath);

    assert serviceDefinition != null : "missing definition for Data service";

    final PropertiesComponent dataComponent = (PropertiesComponent) serviceDefinition.getComponent(ComponentType.PROPERTIES);

    assert dataComponent != null : "missing properties component for Data service";

    final ObjectNode data = JSONUtil.mapper.createObjectNode();
    final ObjectNode config = JSONUtil.mapper.createObjectNode();

    // A non-numeric value falls back to 7; for example, "abc" gives 7 and "14" gives 14.
    config.put("DayHistoryLimit",
               NumberUtils.parseInt(dataComponent.getPropertyValue("dayHistoryLimit", "7"), 7));
    config.put("PlayBackEnabled", Boolean.parseBoolean(dataComponent.getPropertyValue("playbackEnabled", "true")));
    config.put("Host", dataComponent.getPropertyValue("host", ""));
    config.put("Instance", dataComponent.getPropertyValue("instance", ""));
    config.put("Username", dataComponent.getPropertyValue("username", ""));
    config.put("Password", dataComponent.getPropertyValue("password", ""));
    config.put("DatabaseName", dataComponent.getPropertyValue("databaseName", ""));
    config.put("IntegratedSecurity",
               Boolean.parseBoolean(dataComponent.getPropertyValue("integratedSecurity", "true")));
    config.put("CheckForDuplicateDS",
               Boolean.parseBoolean(dataComponent.getPropertyValue("checkForDuplicateDS", "true")));

    data.putPOJO("DataService", config);

    return data;
  }

  /**
   * Returns 64 until a DataServiceImpl is constructed. Each construction then re-reads
   * com.raldaro.adk.maxnormalized, and keeps the current value when the property is absent or not
   * a number.
   */
  public static int getMaxNormalisedStringLength()
  {
    return MAX_NORMALIZED_STRING_LENGH;
  }
}
