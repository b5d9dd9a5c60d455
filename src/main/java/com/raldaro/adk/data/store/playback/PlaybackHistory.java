/*
 * Stores agent transactions in a playback database through a writer job, and reads playback
 * history back as data rows, alarms, states and normalised strings. open() creates the writer,
 * moves any transactions held in deferredTransactions into it, and schedules a cleaner job. Each
 * cleaner run that gets the write connection deletes alarms, states, data and strings older than
 * the history limit. close() removes both jobs from the schedule and closes the connection pool.
 * Direct queries lock the pool's READ connection and unlock it in a finally block, while cursor
 * reads go through DataCursor, AlarmCursor and StateCursor; most reads clear
 * PlaybackError.READ_ERROR on success and raise it on failure.
 */
package com.raldaro.adk.data.store.playback;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.Build;
import com.raldaro.adk.RuntimeStatisticsProvider;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.AbstractTransaction;
import com.raldaro.adk.data.AlarmRow;
import com.raldaro.adk.data.DataRow;
import com.raldaro.adk.data.StateRow;
import com.raldaro.adk.data.Status;
import com.raldaro.adk.data.alarm.AlarmSet;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.store.EnhancedConnection;
import com.raldaro.adk.data.store.playback.PlaybackAlarmTable.PlaybackAlarmColumn;
import com.raldaro.adk.data.store.playback.PlaybackDataTable.DatabaseAction;
import com.raldaro.adk.data.store.playback.PlaybackDataTable.PlaybackDataColumn;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.PublishedState;
import com.raldaro.adk.runtime.me.State;
import com.raldaro.adk.runtime.service.concurrency.IntervalSchedule;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.QueueFullException;
import com.raldaro.adk.runtime.service.concurrency.Schedule;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.util.MillisecondTimer;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUnits;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.jdbc.JDBCUtils;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.EnhancedElement;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jdom.Element;

/**
 * Persists transactions to the playback database and reads playback history back from it.
 */
public class PlaybackHistory implements RuntimeStatisticsProvider
{
	/**
	 * Counts alarm rows per ME and alarm name for one domain. The only parameter is the domain,
	 * which getAlarmStatistics binds to the unique agent ID, and the count column is aliased
	 * number so that AlarmStatistic can read it by that name.
	 */
	private static final String ALARM_STATISTICS_SQL = getCopyright("ALARM_STATISTICS_SQL") +
	"select pb_me_name, pb_alarm_name, count(*) as number from spotlight_playback_alarms " +
	"where pb_domain_name = ? group by pb_me_name, pb_alarm_name order by pb_me_name, pb_alarm_name ";
	private static final String SELECT_STRING_SQL = 
			getCopyright("SELECT_STRINGS_SQL") +
			"declare @hash nvarchar(200); \n" +
			"set @hash  = ? \n" +
			"select pb_string_compressed from spotlight_playback_strings st where pb_hash_key = @hash";	
	
	/**
	 * Used for maxHistoryDays until a dayHistoryLimit of 1 or more is applied.
	 */
	private static final int DEFAULT_HISTORY_DAYS = 7;

	/**
	 * One hour in milliseconds: 1000 × 60 × 60 = 3,600,000.
	 */
	public static final long MILLIS_PER_DELETE = 1000 * 60 * 60;	

	/**
	 * Deletes in batches of 25,000 rows, each batch in its own transaction, until a batch removes
	 * nothing. It first deletes the domain's data rows older than the date, then deletes rows of
	 * spotlight_playback_strings whose pb_last_used is older than the same date. The parameters
	 * are the domain and the cutoff timestamp.
	 */
	public static final String DELETE_DATA_SQL = 
			getCopyright("DELETE_DATA_SQL") +
			"declare @domain nvarchar(200); \n" +
			"declare @date datetime; \n" +
			" \n" +
			"set @domain=?; \n" + 
			"set @date=?; \n" + 
			"\n" +
			" \n" +
			"while (1 = 1) \n"+ 
			"begin \n"+
			"    begin tran \n" +
			" \n" + 
			"    delete top (25000) pd \n" +
			"        from spotlight_playback_data pd \n" +
			"        where pb_domain_name = @domain and pb_timestamp < @date  option (maxdop 1)  \n" +
			" \n" + 
			"    if @@ROWCOUNT = 0 \n" +
			"    begin \n" + 
			"        commit \n" +
			"        break; \n" +
			"    end \n" + 
			"    commit \n" +
			"end \n" +
			" \n" +
			"while (1 = 1) \n"+ 
			"begin \n"+
			"    begin tran \n" +
			" \n" + 
			"    delete top (25000) ps \n" +
			"        from spotlight_playback_strings ps \n" +
			"        where pb_last_used < @date  option (maxdop 1)  \n" +
			" \n" + 
			"    if @@ROWCOUNT = 0 \n" +
			"    begin \n" + 
			"        commit \n" +
			"        break; \n" +
			"    end \n" + 
			"    commit \n" +
			"end \n";


	/**
	 * Deletes a domain's states older than the date, but keeps one row per ME: the highest
	 * pb_state_id among that ME's rows at its latest timestamp before the date. For example, if ME
	 * a has ids 4 and 5 at time 100 and ids 7 and 9 at time 200, all before the date, only id 9
	 * survives.
	 */
	public static final String DELETE_STATES_SQL =
			getCopyright("DELETE_STATES_SQL") +
			"declare @domain nvarchar(200); \n" +
			"declare @date datetime; \n" +
			"set @domain=?; \n" + 
			"set @date=?; \n" + 	
			"DELETE FROM spotlight_playback_states \n" +
			"  WHERE pb_timestamp < @date AND pb_domain_name = @domain AND pb_state_id not in  \n" +
			" (SELECT B.pb_state_id from  \n" + 
			"      (SELECT max(pb_state_id) as pb_state_id, pb_me_name, pb_timestamp FROM spotlight_playback_states \n" +
			"      WHERE pb_timestamp < @date AND pb_domain_name = @domain \n" +
			"      group by pb_me_name, pb_timestamp) B   \n" +
			"  INNER JOIN  \n" +
			"       (SELECT pb_me_name, MAX(pb_timestamp) as pb_timestamp FROM spotlight_playback_states \n" +
			"        WHERE pb_timestamp < @date AND pb_domain_name = @domain GROUP BY pb_me_name) FO  \n" +
			"     ON FO.pb_me_name = B.pb_me_name and FO.pb_timestamp = B.pb_timestamp); ";

	/**
	 * This SQL statement deletes all alarms of the domain older than the specified date.
	 */
	public static final String DELETE_ALARMS_ABSOLUTE_SQL = getCopyright("DELETE_ALARMS_ABSOLUTE_SQL") + 
			"declare @domain nvarchar(200); \n" + 
			"declare @date datetime; \n" +
			"set @domain=?; \n" + 
			"set @date=?; \n" + 
			"DELETE FROM spotlight_playback_alarms WHERE pb_timestamp < @date AND pb_domain_name = @domain;";

	/**
	 * This SQL will delete alarms older than the specified date, except the latest record of each alarm
	 * when that record has a severity above 1.
	 */
	public static final String DELETE_ALARMS_SQL =
			getCopyright("DELETE_ALARMS_SQL") +
			"declare @domain nvarchar(200); \n" +
			"declare @date datetime; \n" +
			"set @domain=?; \n" + 
			"set @date=?; \n" + 
			"DELETE FROM spotlight_playback_alarms " +
			"WHERE pb_timestamp < @date AND pb_domain_name = @domain AND pb_alarm_id not in " +
			"(SELECT B.pb_alarm_id from " +
			"      (SELECT max(pb_alarm_id) as pb_alarm_id, pb_me_name, pb_alarm_name, isnull(pb_key, '') as pb_key, pb_timestamp FROM spotlight_playback_alarms " +
			"      WHERE pb_timestamp <  @date AND pb_domain_name = @domain AND pb_severity > 1 group by pb_me_name, pb_alarm_name, pb_key, pb_timestamp) B " +
			"     INNER JOIN " + 
			"      (SELECT pb_me_name, pb_alarm_name, isnull(pb_key, '') as pb_key, MAX(pb_timestamp) as pb_timestamp FROM spotlight_playback_alarms " +
			"        WHERE pb_timestamp <  @date AND pb_domain_name = @domain GROUP BY pb_me_name , pb_alarm_name, pb_key) FO " +
			"     ON FO.pb_me_name = B.pb_me_name and FO.pb_alarm_name = B.pb_alarm_name and FO.pb_key = B.pb_key and FO.pb_timestamp = B.pb_timestamp) ;";

	/**
	 * This SQL statement makes best attempt at returning the oldest timestamp for the Agent and ME specified.  Timestamps
	 * are considered from both the alarm and state tables.
	 */
	public static final String ALARMS_AND_STATES_ONE_ME_MIN_TIMESTAMP_SQL =
			getCopyright("ALARMS_AND_STATES_ONE_ME_MIN_TIMESTAMP_SQL") +
			"declare @domain nvarchar(200); \n" +
			"declare @me nvarchar(200); \n" +
			"set @domain=?; \n" +
			"set @me=?; \n" +
			"select min(t.mintimestamp) from " +
			"(" +
			"(select min( pb_timestamp ) AS mintimestamp from spotlight_playback_alarms " +
			"where pb_domain_name = @domain and pb_me_name = @me) " +
			"union (select min( pb_timestamp ) AS mintimestamp from spotlight_playback_states " +
			"where pb_domain_name = @domain and pb_me_name = @me) ) t";

	/**
	 * Caches the oldest alarm or state timestamp found for each ME, so status requests can start searching from there
	 * rather than from the origin.  Entries are never flushed.
	 */
	private static final ConcurrentMap<String,Long> firstMEStateTimestampMap = new ConcurrentHashMap<String, Long>();

	private static final Log log = new Log(PlaybackHistory.class);

	private final ConfigurationStore configurationStore;
	private final ScheduleService scheduleService;
	private final CommunicationsService commsService;
	private final Map<String,String> properties;
	/**
	 * Set by open() and cleared by close(), both of which are synchronized on this object.
	 */
	private volatile PlaybackCleanerJob playbackCleanerJob;
	private final PlaybackConnectionPool connectionPool;
	/**
	 * Declared volatile because addTransaction, startMaintenance and getRuntimeStatistics read it
	 * without holding the lock. While it is null, new transactions are dropped.
	 */
	private volatile PlaybackWriterJob playbackWriterJob;
	/**
	 * Counts only the transactions that were handed to a writer job. Nothing in this class resets
	 * it.
	 */
	private long statTransactionsAdded = 0;
	/**
	 * Read only when open() creates a writer, so a new value takes effect the next time a writer
	 * is created. The setters accept only values of 10 or more, so the initial value of 1 stays in
	 * place until such a value is set.
	 */
	private int writeIntervalSeconds = 1;
	/**
	 * Number of days of history the cleaner keeps. The setters accept only values of 1 or more.
	 */
	private int maxHistoryDays = DEFAULT_HISTORY_DAYS;
	private final PlaybackManager playbackManager;
	/**
	 * open() queues these transactions into a newly created writer in insertion order and then
	 * clears the list, holding the list's own lock while it does so.
	 */
	private final Collection<AbstractTransaction> deferredTransactions = new ArrayList<AbstractTransaction>();

	public PlaybackHistory(ConfigurationStore configurationStore, ThreadService threadService, ScheduleService scheduleService, CommunicationsService inCommsService,
			Agent inAgent, Map<String,String> inProperties)
	{
		// Builds the default SQLServerConnectionPool and PlaybackManager from the agent and the
		// services, then delegates to the full constructor.
		this(configurationStore, scheduleService, inCommsService, inProperties, new SQLServerConnectionPool(inAgent, inProperties),
				new PlaybackManager(scheduleService, threadService, inCommsService));
	}
	
	public PlaybackHistory(ConfigurationStore configurationStore, ScheduleService scheduleService, CommunicationsService inCommsService,
			Map<String,String> inProperties, PlaybackConnectionPool inConnectionPool, PlaybackManager inPlaybackManager)
	{
		// These checks run only when assertions are enabled.
		assert configurationStore != null : "Playback data must have a configuration store";
		assert scheduleService != null : "Playback data must have a schedule service";
		assert inConnectionPool != null : "Playback data must have a connection pool";
		assert inPlaybackManager != null : "Playback data must have a playback manager";

		this.configurationStore = configurationStore;
		this.scheduleService = scheduleService;
		commsService = inCommsService;
		// The copy is case-insensitive, so later lookups by property name ignore case.
		properties = new CaseInsensitiveHashMap<String>(inProperties);
		connectionPool = inConnectionPool;
		playbackManager = inPlaybackManager;
		// Both properties are applied after properties and connectionPool are assigned, because
		// setProperty writes to one and consults the other. Their names match earlier branches in
		// setProperty, so they never reach the connection branch that closes and reopens the
		// store.
		setProperty("dayHistoryLimit", inProperties.get("dayHistoryLimit"));
		setProperty("writeIntervalSeconds", inProperties.get("writeIntervalSeconds"));		
	}

	/**
	 * Opens the playback data, assuming a valid connection pool.
	 * @throws ADKException
	 */
	public synchronized void open() throws ADKException
	{
		// An unconfigured pool raises NOT_CONFIGURED and starts no jobs, so any transaction added
		// afterwards is dropped.
		if ( !connectionPool.isConfigured())
		{
			PlaybackError.NOT_CONFIGURED.raiseError();
			return;
		}
		PlaybackError.NOT_CONFIGURED.clearError();
		// A configured but disabled pool is treated as a normal state: all playback errors are
		// cleared and no jobs start.
		if ( !connectionPool.isEnabled())
		{
			PlaybackError.clearAllErrors();
			return;
		}

		// Because of the null checks, repeated open() calls keep the existing writer and cleaner
		// instead of creating new ones.
		if (playbackWriterJob == null)
		{
			// If createWriter throws, playbackWriterJob stays null and deferredTransactions keeps
			// its contents for a later open().
			playbackWriterJob = playbackManager.createWriter(connectionPool, writeIntervalSeconds);
			synchronized(deferredTransactions)
			{
				for (Iterator<AbstractTransaction> iterator = deferredTransactions.iterator(); iterator.hasNext();)
				{
					AbstractTransaction transaction = iterator.next();
					playbackWriterJob.queueTransaction(transaction);
				}
				deferredTransactions.clear();
			}
		}

		if (playbackCleanerJob == null)
		{
			playbackCleanerJob = new PlaybackCleanerJob();
			playbackManager.scheduleCleaner(playbackCleanerJob);
		}

		// Errors are cleared only after both jobs exist.
		PlaybackError.clearAllErrors();
	}

	/**
	 * Each job is removed from the schedule before it is stopped, so the scheduler cannot start it
	 * again afterwards. clearPlaybackQueue is passed to the writer's stop(); the property setters
	 * pass true only when the pool ended up disabled.
	 */
	public synchronized void close(boolean clearPlaybackQueue)
	{
		if (log.isDebug()) 
		{
			log.debug(this + ".close(" + clearPlaybackQueue + ")");
		}
		if (playbackWriterJob != null) 
		{
			scheduleService.removeJob(playbackWriterJob);	
			playbackWriterJob.stop(clearPlaybackQueue);
			playbackWriterJob = null;
		}
		if (playbackCleanerJob != null) 
		{
			scheduleService.removeJob(playbackCleanerJob);
			playbackCleanerJob.cancel();
			playbackCleanerJob = null;
		}
		if (connectionPool != null)
		{
			connectionPool.close();
		}
		PlaybackError.clearAllErrors();
	}

	/**
	 * Returns true if the playback connection pool is available.
	 * @return true if data storage is available
	 */
	public boolean isAvailable()
	{
		return connectionPool.isAvailable();
	}

	public int getDatabaseMajorVersion()
	{
		return connectionPool.getDatabaseMajorVersion();
	}

	/**
	 * Add a transaction to save in the transaction database if we can.
	 */
	public void addTransaction(AbstractTransaction inTransaction)
	{
		// Transactions that arrive while no writer exists are neither deferred nor counted.
		if (playbackWriterJob != null)
		{
			playbackWriterJob.queueTransaction(inTransaction);
			statTransactionsAdded++;
		}
	}

	/**
	 * Gets the oldest alarm or state timestamp for the active domain and the specified ME.
	 * 
	 * @param inMeName
	 * @return oldest alarm or state timestamp or -1 if none found
	 */
	private long getOldestAlarmOrStateTimestamp(String inMeName)
	{
		// Queries the smaller of the ME's oldest alarm time and oldest state time within the
		// agent's domain.
		assert inMeName != null : "meName is a required parameter";
		Timestamp timestamp = null;

		if (log.isDebug())
		{
			log.debug(ALARMS_AND_STATES_ONE_ME_MIN_TIMESTAMP_SQL);
		}

		EnhancedConnection connection = null;
		try
		{
			// Waits up to 30 seconds for the READ connection. If the lock is not obtained, the
			// method skips the query, clears READ_ERROR and returns -1.
			connection = connectionPool.lockConnection(DatabaseAction.READ, "PlaybackHistory.getTimestamp()", TimeUnits.seconds(30));
			if (connection != null)
			{
				String domain = commsService.getUniqueAgentID();
				PreparedStatement statement = connection.prepareStatement(ALARMS_AND_STATES_ONE_ME_MIN_TIMESTAMP_SQL);
				statement.setString(1, domain);
				statement.setString(2, inMeName);
				statement.setQueryTimeout(90);
				if ( !statement.execute())
				{
					throw new ADKException("no result set for statement: " + ALARMS_AND_STATES_ONE_ME_MIN_TIMESTAMP_SQL);
				}
				try (ResultSet resultSet = statement.getResultSet())
				{
					// An aggregate without GROUP BY always yields one row. When neither table has
					// rows for the ME, min is NULL, getTimestamp returns null, and the method
					// returns -1.
					resultSet.next();
					timestamp = resultSet.getTimestamp(1);
				}
			}
			PlaybackError.READ_ERROR.clearError();
		}
		catch(Exception exception)
		{
			// Any failure, including the ADKException for a missing result set, raises READ_ERROR,
			// drops the READ connection and returns -1. connection is set to null so that the
			// finally block does not unlock a connection that was cleared.
			PlaybackError.READ_ERROR.raiseError("Reading minimum timestamp from playback failed : " + ADKException.getUserFriendlyMessage(exception));
			connectionPool.clearConnection(DatabaseAction.READ);
			connection = null;
			return -1;
		}
		finally
		{
			if (connection != null)
			{
				connectionPool.unlockConnection(DatabaseAction.READ);
			}
		}

		return timestamp == null ? -1 : timestamp.getTime();
	}

	public long getOldestDataTimestamp()
	{
		return getOldestDataTimestamp(new FixedIdentifier());
	}

	/**
	 * Returns -1 when no rows match, when the lock is not obtained, or when the query fails.
	 * Failures are logged only at debug level.
	 */
	public long getOldestDataTimestamp(Identifier identifier)
	{
		long timestamp = -1;
		try	
		{
			timestamp = getDataTimestamp(identifier, "min");
		}
		catch (ADKException exception)
		{
			if (log.isDebug()) log.debug("Failed to get oldest data timestamp for " + identifier, exception);
		}
		return timestamp; 
	}

	/**
	 * Follows the same -1 rules as getOldestDataTimestamp.
	 */
	public long getNewestDataTimestamp(Identifier identifier)
	{
		long timestamp = -1;
		try	
		{
			timestamp = getDataTimestamp(identifier, "max");
		}
		catch (ADKException exception)
		{
			if (log.isDebug()) log.debug("Failed to get newest data timestamp for " + identifier, exception);
		}
		return timestamp;
	}

	/**
	 * Builds a query such as select max(<timestamp column>) from <data table> where <ME> = 'db1'
	 * and <domain> = '<agent id>'. minOrMax goes into the SQL text unquoted, so callers pass only
	 * "min" or "max".
	 */
	private long getDataTimestamp(Identifier identifier, String minOrMax) throws ADKException
	{
		StringBuilder sql = new StringBuilder();
		sql.append("select ").append(minOrMax).append("(").append(PlaybackDataColumn.TIMESTAMP.getColumnName()).append(")");
		sql.append(" from ").append(PlaybackDataTable.getName()).append(" ");
		sql.append(getIdentifierClause(identifier, "where"));

		Timestamp timestamp = null;
		if (log.isDebug()) log.debug(sql.toString());

		EnhancedConnection connection = null;
		try
		{
			// A null connection means the lock was not obtained; the query is then skipped and -1
			// is returned without error.
			connection = connectionPool.lockConnection(DatabaseAction.READ, "PlaybackHistory.getTimestamp()", TimeUtils.seconds(30));
			if (connection != null)
			{
				Statement statement = connection.createStatement();
				statement.setQueryTimeout(90);
				if ( !statement.execute(sql.toString()))
				{
					throw new ADKException("no result set for statement: " + sql);
				}
				ResultSet resultSet = statement.getResultSet();
				resultSet.next();
				timestamp = resultSet.getTimestamp(1);
				statement.close();
			}
			PlaybackError.READ_ERROR.clearError();
		}
		catch (SQLException exception)
		{
			// An SQLException raises READ_ERROR, clears the READ connection and is rethrown as
			// ADKException, which the public wrappers turn into -1.
			PlaybackError.READ_ERROR.raiseError("Reading " + minOrMax +  " timestamp from playback failed : " + ADKException.getUserFriendlyMessage(exception));
			connectionPool.clearConnection(DatabaseAction.READ);
			connection = null;
			throw new ADKException("failed to get " + minOrMax +  " timestamp from playback data: " + sql, exception);
		}
		finally
		{
			if (connection != null)
			{
				connectionPool.unlockConnection(DatabaseAction.READ);
			}
		}
		return timestamp == null ? -1 : timestamp.getTime();
	}

	/**
	 * Conditions nest in a fixed order. A wild ME adds nothing, not even the domain. Otherwise the
	 * ME name and the domain are added, then the package only if it is not wild, then the table
	 * only if neither the package nor the table is wild. For example, ME db1 with package p and a
	 * wild table gives: where <ME> = 'db1' and <domain> = '<agent id>' and <package> = 'p'.
	 * startingWords supplies the keyword that opens the clause.
	 */
	private StringBuilder getIdentifierClause(Identifier identifier, String startingWords)
	{
		StringBuilder sql = new StringBuilder();
		if ( !identifier.isMonitoredEntityWild())
		{
			sql.append(" ").append(startingWords).append(" ").append(PlaybackDataColumn.ME_NAME.getColumnName())
			.append(" = \'").append(quoteSafe(identifier.getMonitoredEntityName())).append("\'")
			.append(" and ").append(PlaybackDataColumn.DOMAIN_NAME.getColumnName())
			.append(" = \'").append(quoteSafe(commsService.getUniqueAgentID())).append("\'");
			if ( !identifier.isPackageWild())
			{
				sql.append(" and ").append(PlaybackDataColumn.PACKAGE_NAME.getColumnName())
				.append(" = \'").append(quoteSafe(identifier.getPackageName())).append("\'");
				if ( !identifier.isTableWild())
				{
					sql.append(" and ").append(PlaybackDataColumn.TABLE_NAME.getColumnName())
					.append(" = \'").append(quoteSafe(identifier.getTableName())).append("\'");
				}
			}
		}
		return sql;
	}

	// Doubles single quotes so the value can be embedded in a quoted SQL literal
	private static String quoteSafe(Object value)
	{
		// String.valueOf turns null into the text null before quoting. For example, it's becomes
		// it''s.
		return String.valueOf(value).replace("'", "''");
	}

	public DataRow getRecentData(Identifier tableId, long noLaterThanTimestamp)
	{
		DataRow dataSet = null;
		try
		{
			// A non-positive timestamp makes the newest data timestamp the upper bound. That bound
			// is -1 when the table is empty or the read failed.
			long to = noLaterThanTimestamp <= 0 ? getNewestDataTimestamp(tableId) : noLaterThanTimestamp;
			// The cursor runs from time 0 up to the bound, newest first, and only its first row is
			// kept. The result is null when there are no rows or the read fails.
			AbstractCursor<DataRow> cursor = null;
			try
			{
				cursor = getHistory(tableId, 0, to, CursorMode.DESCENDING, "recentData:" + tableId);
				if (cursor.hasNext())
				{	
					dataSet = cursor.next();
				}
			}
			finally
			{
				// The cursor is closed even if hasNext() or next() throws.
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		catch (ADKException exception)
		{
			if (log.isDebug()) log.debug("failed to get the most recent data for table [" + tableId + "]", 
					exception);
		}
		return dataSet;
	}

	/**
	 * Gets an open cursor over playback data for a time period.
	 * 
	 * @param inIdentifier
	 * @param inTimestampFrom
	 * @param inTimestampTo
	 * @param inCursorMode
	 * @param inFinalDestination
	 * @throws ADKException
	 */
	public AbstractCursor<DataRow> getHistory(Identifier inIdentifier, long inTimestampFrom, long inTimestampTo, CursorMode inCursorMode, String inFinalDestination) throws ADKException
	{
		try
		{
			// Only an SQLException from open() is mapped to READ_ERROR. The caller owns the
			// returned open cursor and must close it, as getRecentData does.
			AbstractCursor<DataRow> cursor = new DataCursor(commsService.getUniqueAgentID(), connectionPool, inIdentifier, inTimestampFrom, inTimestampTo, inCursorMode, inFinalDestination).open(); 
			PlaybackError.READ_ERROR.clearError();
			return cursor;
		}
		catch (SQLException exception)
		{
			PlaybackError.READ_ERROR.raiseError("Creating a history cursor on playback failed : " + ADKException.getUserFriendlyMessage(exception));
			throw new ADKException("failed to get playback data for table: " + inIdentifier, exception);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + connectionPool + "]";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName()
	{
		// Also used as the prefix of the statistic keys this class adds.
		return getClass().getSimpleName();
	}

	/**
	 * Gets a list of alarm statistics ordered by monitored entity and alarm name.
	 * 
	 * @return a list of alarm statistics
	 */
	public Collection<AlarmStatistic> getAlarmStatistics()
	{
		// Never throws. A failed lock gives an empty list, and an exception part way through the
		// rows returns the rows read so far, logged at a level chosen by JDBCUtils. Unlike the
		// other reads, it leaves READ_ERROR untouched and does not clear the connection on
		// failure.
		if (log.isDebug()) 
		{
			log.debug("getAlarmStatistics");
		}
		List<AlarmStatistic> alarms = new ArrayList<AlarmStatistic>();	
		EnhancedConnection connection = null;
		try
		{
			connection = connectionPool.lockConnection(DatabaseAction.READ, "PlaybackHistory.getAlarmStatistics()", TimeUtils.seconds(30));
			if (connection != null)
			{
				String domain = commsService.getUniqueAgentID();
				PreparedStatement statement = connection.prepareStatement(ALARM_STATISTICS_SQL);
				statement.setString(1, domain);
				statement.setQueryTimeout(60);
				if ( !statement.execute())
				{
					throw new ADKException("no result set for statement: " + ALARM_STATISTICS_SQL);
				}
				ResultSet resultSet = statement.getResultSet();
				while (resultSet.next())
				{
					// AlarmStatistic reads the current row by column name, so the column names and
					// the number alias in the query must match what it expects.
					alarms.add(new AlarmStatistic(resultSet));
				}
				statement.close();
			}
		}
		catch(Exception exception)
		{
			log.log(JDBCUtils.getLogLevel(exception), "Reading alarm statistics failed", exception);
			return alarms;
		}
		finally
		{
			if (connection != null)
			{
				connectionPool.unlockConnection(DatabaseAction.READ);
			}
		}
		return alarms;
	}

	/**
	 * Returns a map of runtime statistics.
	 * 
	 * @return a map of runtime statistics
	 * @see com.raldaro.adk.RuntimeStatisticsProvider#getRuntimeStatistics()
	 */
	@Override
	public Map<String, ?> getRuntimeStatistics()
	{
		// LinkedHashMap keeps insertion order: error entries first, then the transaction count,
		// then pool and writer statistics. Keys join the name and a label with a bullet, for
		// example PlaybackHistory•Transactions Added.
		Map<String,Object> stats = new LinkedHashMap<String,Object>();
		PlaybackError.addRuntimeStatistics(stats);
		stats.put(getName() + "•" + "Transactions Added", statTransactionsAdded);
		if (connectionPool != null)
		{
			connectionPool.addRuntimeStatistics(getName(), stats);
		}
		if (playbackWriterJob != null)
		{
			playbackWriterJob.addRuntimeStatistics(stats);
		}
		return stats;
	}

	public boolean supportsProperty(String name)
	{
		// Matches the three tuning names case-insensitively and defers every other name to the
		// pool. MaintenanceTime is accepted, but the setters only store it in properties.
		return "dayHistoryLimit".equalsIgnoreCase(name) || 
			   "writeIntervalSeconds".equalsIgnoreCase(name) ||
			   "MaintenanceTime".equalsIgnoreCase(name) ||
			   connectionPool.isConnectionProperty(name);
	}

	/**
	 * Sets properties on the Playback store.  All properties are applied first,
	 * so the connection pool only needs closing and reopening once.
	 * 
	 * @param inPropertiesComponent
	 */
	public void setProperties(PropertiesComponent inPropertiesComponent)
	{
		boolean changedConnectionDetails = false;
		for (Property property : inPropertiesComponent.getProperties())
		{
			if (supportsProperty(property.getName()))
			{
				String value = property.getValue();
				String name = property.getName();
				String existingValue = properties.get(name);
				// Strings.isChanged compares the new value with the stored one, so that only a
				// real change to a connection property triggers a reopen.
				boolean changedValue = Strings.isChanged(value, existingValue);
				properties.put(name, value);
				if ("dayHistoryLimit".equalsIgnoreCase(name))
				{
					// A dayHistoryLimit below 1, or one that does not parse, is stored in
					// properties but leaves maxHistoryDays unchanged.
					int maxDays = NumberUtils.parseInt(value, -1);
					if (maxDays >= 1)
					{
						maxHistoryDays = maxDays;
					}
				}
				else if ("writeIntervalSeconds".equalsIgnoreCase(name))
				{
					int interval = NumberUtils.parseInt(value, -1);
					// Intervals under 10 seconds are ignored; for example, 5 keeps the current
					// interval. A new interval is used only by the next writer created in open(),
					// and a tuning change alone does not trigger open().
					if (interval >= 10)
					{
						writeIntervalSeconds = interval;
					}
				}
				else if (connectionPool.isConnectionProperty(name))
				{
					connectionPool.setProperty(name, value);
					if (changedValue)
					{
						changedConnectionDetails = true;
					}
				}
			}
		}

		// Performs a single close/open for any number of changed connection properties. close()
		// discards the writer's queue only when the pool is now disabled.
		if (changedConnectionDetails)
		{
			close(!connectionPool.isEnabled());
			try
			{
				open();
			}
			catch (ADKException exception)
			{
				log.warn("Failed to open playback data on properties change");
			}
		}
	}

	/**
	 * Sets a property on the Playback store. 
	 * @param name
	 * @param propertyValue
	 */
	public void setProperty(String name, String propertyValue)
	{
		// Unknown names are still stored. Unlike setProperties, any connection property closes and
		// reopens the store, even when its value is unchanged.
		properties.put(name, propertyValue);
		if ("dayHistoryLimit".equalsIgnoreCase(name))
		{
			int maxDays = NumberUtils.parseInt(propertyValue, -1);
			if (maxDays >= 1)
			{
				maxHistoryDays = maxDays;
			}
		}
		else if ("writeIntervalSeconds".equalsIgnoreCase(name))
		{
			int interval = NumberUtils.parseInt(propertyValue, -1);
			if (interval >= 10)
			{
				writeIntervalSeconds = interval;
			}
		}
		else if (connectionPool.isConnectionProperty(name))
		{
			connectionPool.setProperty(name, propertyValue);
			close(!connectionPool.isEnabled());
			try
			{
				open();
			}
			catch (ADKException exception)
			{
				log.warn("failed to open playback data on property change: " + name + "=[" + propertyValue + "]", exception);
			}
		}
	}

	public void startMaintenance()
	{
		// Does nothing while no writer exists.
		if (playbackWriterJob != null)
		{
			playbackWriterJob.startMaintenance();
		}
	}

	/**
	 * Gets a set of alarms within a period of time specified with timestampStart 
	 * and timestampEnd for the Monitored Entity specified by the Identifier.
	 */
	public AlarmSet getAlarmsForPeriod(Identifier identifier, long timestampStart, long timestampEnd, boolean outagesOnly)
	{
		// Passes no alarm levels, includes disabled alarms and keeps terminated ones.
		return getAlarmsForPeriod(identifier, timestampStart, timestampEnd, outagesOnly, null, true, false);
	}

	/**
	 * Gets a set of alarms within a period of time specified with timestampStart and timestampEnd 
	 * for the Monitored Entity specified by the Identifier, together with the states for that period.
	 * 
	 * @throws ADKRuntimeException if the identifier has no monitored entity
	 */
	public AlarmSet getAlarmsForPeriod(Identifier identifier, long timestampStart, long timestampEnd, 
			boolean outagesOnly, List<State> alarmLevels, boolean includeDisabled, boolean excludeTerminated)
	{
		if (log.isTrace())
		{
			log.trace("getAlarmsForPeriod(" + identifier + ", " + new Date(timestampStart) + ", " + new Date(timestampEnd) + ", " + outagesOnly + ")"); 
		}
		// A missing or wild ME is rejected before any database access, because the definition
		// lookup and both cursors need a single ME name.
		if (identifier == null || identifier.isMonitoredEntityWild()) 
		{
			throw new ADKRuntimeException("customer object name is required to get status data: [" + identifier + "]");
		}

		PersistentDefinition meDefinition  = configurationStore.getRootDefinition().getChild(DefinitionType.MONITORED_ENTITY, identifier.getMonitoredEntityName());

		assert meDefinition != null : "monitored entity definition is required [" + identifier + "]";

		// The result set is created before any query, so on failure it is returned holding
		// whatever alarm or state data was added before the error.
		AlarmSet resultSet = new AlarmSet(meDefinition, identifier, outagesOnly);
		String from = "periodAlarms:" + identifier;
		try
		{
			// outagesOnly selects DESCENDING_OUTAGES for alarms only; states always use
			// DESCENDING.
			CursorMode alarmCursorMode = outagesOnly ? CursorMode.DESCENDING_OUTAGES : CursorMode.DESCENDING;
			AbstractCursor<AlarmRow> cursor = new AlarmCursor(configurationStore, commsService.getUniqueAgentID(), connectionPool, identifier.getMonitoredEntityName(), timestampStart, timestampEnd, alarmCursorMode, from).open();
			try
			{
				resultSet.addAlarmData(cursor, includeDisabled, excludeTerminated);
			}
			finally
			{
				cursor.close();
			}
			// States start from limitStartTime, which is the later of timestampStart and the ME's
			// cached oldest alarm or state time. Alarms use timestampStart unchanged.
			AbstractCursor<StateRow> stateCursor = new StateCursor(commsService.getUniqueAgentID(), connectionPool, identifier.getMonitoredEntityName(), limitStartTime(identifier, timestampStart), timestampEnd, CursorMode.DESCENDING, from).open();
			try
			{
				// Rows are collected into a list sorted by StateRow's timestamp comparator.
				// addStateData also receives the cursor's own start and end times.
				List<StateRow> sortedStates = CollectionUtils.createSortedList(stateCursor, StateRow.getTimestampComparator());
				resultSet.addStateData(stateCursor.getStartTime(), stateCursor.getEndTime(), sortedStates, alarmLevels, excludeTerminated);
			}
			finally
			{
				stateCursor.close();
			}
			PlaybackError.READ_ERROR.clearError();
		}
		catch (Exception exception)
		{
			// Timeouts are logged only at debug level and do not raise READ_ERROR. Other failures
			// log an error and raise READ_ERROR.
			if (JDBCUtils.isTimeOut(exception))
			{
				log.debug("failed to get status data for [" + identifier + "]", exception);
			}
			else 
			{
				log.error("failed to get status data for [" + identifier + "]", exception);
				PlaybackError.READ_ERROR.raiseError("Getting alarms by period from playback failed : " + ADKException.getUserFriendlyMessage(exception));
			}
		}
		return resultSet;
	}

	/**
	 * Gets all alarms for a Monitored Entity within a period of time specified with timestampStart and
	 * timestampEnd.
	 */
	public Collection<AlarmRow> getAlarms(String inMeName, long inTimestampFrom, long inTimestampTo)
	{
		if (log.isDebug()) 
		{
			log.debug("getAlarms(" + inMeName + ", " + new Date(inTimestampFrom) + ", " + new Date(inTimestampTo) + ")");
		}
		// The cursor is passed unopened, because doGetStatuses calls open() itself.
		return doGetStatuses(new AlarmCursor(configurationStore, commsService.getUniqueAgentID(), connectionPool, inMeName, inTimestampFrom, inTimestampTo, CursorMode.DESCENDING, "getAlarms(" + inMeName + ")"), inMeName);
	}

	/**
	 * Gets the latest 1000 alarms for all MEs.
	 * @param timestampFrom
	 * @param timestampTo
	 */
	public Collection<AlarmRow> getLatest1000AlarmsForAllMEs(long timestampFrom, long timestampTo)
	{
		if (log.isDebug()) 
		{
			log.debug("getLatest1000AlarmsForAllMEs(" + new Date(timestampFrom) + ", " + new Date(timestampTo) + ")");
		}
		// The ME name * and the LATEST_1000_ALL_MES mode are handed to AlarmCursor; * also labels
		// failure logs.
		return doGetStatuses(new AlarmCursor(configurationStore, commsService.getUniqueAgentID(), connectionPool, "*", timestampFrom, timestampTo, CursorMode.LATEST_1000_ALL_MES, "getLatest1000AlarmsForAllMEs()"), "*");
	}
	
	/**
	 * Gets state objects for a Monitored Entity within a period of time specified with timestampStart
	 * and timestampEnd.
	 */
	public Collection<StateRow> getStates(String inMeName, long inTimestampFrom, long inTimestampTo)
	{
		if (log.isDebug()) 
		{
			log.debug("getStates(" + inMeName + ", " + new Date(inTimestampFrom) + ", " + new Date(inTimestampTo) + ")");
		}

		// The start time is raised to the ME's oldest known alarm or state time. The first request
		// for an ME can cost one extra query to find that time.
		return doGetStatuses(new StateCursor(commsService.getUniqueAgentID(), connectionPool, inMeName, limitStartTime(inMeName, inTimestampFrom), inTimestampTo, CursorMode.DESCENDING, "getStates(" + inMeName + ")"), inMeName);
	}
	
	/**
	 * Gets state objects for a Monitored Entity within a period of time specified with timestampStart
	 * and timestampEnd, however this method will only return changes of state.
	 * 
	 * @param meName
	 * @param inTimestampFrom
	 * @param inTimestampTo
	 * @return state collection
	 */
	public Collection<StateRow> getStateChangesOnly(String meName, long inTimestampFrom, long inTimestampTo)
	{
		if (log.isDebug()) 
		{
			log.debug("getStateChangesOnlys(" + meName + ", " + new Date(inTimestampFrom) + ", " + new Date(inTimestampTo) + ")");
		}

		// Same as getStates except for the DESCENDING_STATE_CHANGE mode. Its log label is also
		// getStates.
		return doGetStatuses(new StateCursor(commsService.getUniqueAgentID(), connectionPool, meName, limitStartTime(meName, inTimestampFrom), inTimestampTo, CursorMode.DESCENDING_STATE_CHANGE, "getStates(" + meName + ")"), meName);
	}

	/**
	 * Uses the firstMEStateTimestampMap to constrain requests made for status objects so as to start from the oldest timestamp for 
	 * this ME in the SQL tables.
	 *  
	 * @param identifier identifier holding the ME name
	 * @param timestampStart
	 * @return the later of timestampStart and the oldest alarm or state timestamp for the ME
	 */
	private long limitStartTime(Identifier identifier, long timestampStart)
	{
		// A wild ME fails this assertion only when assertions are enabled.
		assert !identifier.isMonitoredEntityWild() : "Identifer must have an MonitoredEntity";
		return limitStartTime(identifier.getMonitoredEntityName(), timestampStart);
	}

	private long limitStartTime(String meName, long startTime)
	{
		// Only positive oldest times are cached. When the ME has no rows, or the lookup fails and
		// returns -1, nothing is stored, the next call queries again, and startTime is returned as
		// given. For example, with 1000 cached, a start of 500 gives 1000 and a start of 1500
		// gives 1500. A cached value stays in use after the cleaner deletes older rows.
		Long firstMEStateTimestamp = firstMEStateTimestampMap.get(meName);
		if (firstMEStateTimestamp == null)
		{
			long oldestTimestamp = getOldestAlarmOrStateTimestamp(meName);	
			if (oldestTimestamp <= 0)
			{
				return startTime;
			}
			firstMEStateTimestamp = new Long(oldestTimestamp);
			firstMEStateTimestampMap.put(meName, firstMEStateTimestamp);
		}
		return Math.max(startTime, firstMEStateTimestamp);
	}

	/**
	 * Gets the latest state for an ME before the end time given.
	 * 
	 * @param meName
	 * @param endTime
	 * @return the latest state
	 */
	public StateRow getLatestState(String meName, long endTime)
	{
		if (log.isDebug()) 
		{
			log.debug("getLatestState(" + meName + ", " + new Date(endTime) + ")");
		}

		// A start of -1 leaves the lower bound to the LATEST cursor mode. The first row of the
		// list is returned; an empty list, including one left by a read failure, gives null.
		List<StateRow> states = doGetStatuses(new StateCursor(commsService.getUniqueAgentID(), connectionPool, meName, -1, endTime, CursorMode.LATEST, "getLatestState(" + meName + ")"), meName);
		return states.isEmpty() ? null : states.get(0);
	}

	/**
	 * Gets a list of ME status objects using a cursor.
	 * 
	 * @param cursor
	 * @param meName
	 * @return list of MEstatus objects
	 */
	private static <T extends Status> List<T> doGetStatuses(AbstractCursor<T> cursor, String meName)
	{
		// Opens the cursor and reads every row into a list. On failure it returns the rows read so
		// far instead of throwing. Timeouts are logged but do not raise READ_ERROR.
		LinkedList<T> statuses = new LinkedList<T>();
		try
		{
			cursor.open();
			while (cursor.hasNext())
			{
				statuses.add(cursor.next());
			}
			PlaybackError.READ_ERROR.clearError();
		}
		catch (Exception exception)
		{
			log.log(JDBCUtils.getLogLevel(exception), "Failed to get statuses for [" + meName + "]", exception);
			if ( !JDBCUtils.isTimeOut(exception))
			{
				PlaybackError.READ_ERROR.raiseError(ADKException.getUserFriendlyMessage(exception));
			}
		}
		return statuses;
	}

	/**
	 * Gets a list of strings from the SQL normalised strings table using the hash keys supplied
	 * as parameters.  Returns null if the connection can't be locked or an error occurs.
	 * @param pNormalisedStringKeySet
	 */
	public Map<String, String> retrieveNormalisedStrings(final Set<String> pNormalisedStringKeySet) 
	{
		if (log.isDebug()) 
		{
			log.debug("retrieveNormalisedStrings()");
		}

		EnhancedConnection connection = null;
		try
		{
        	connection = connectionPool.lockConnection(DatabaseAction.READ, "PlaybackHistory.retrieveNormalisedStrings()", TimeUtils.seconds(30));
        	// A failed lock returns null rather than an empty map, so callers must handle null.
        	if (connection == null)
        	{
        		log.warn("PlaybackHistory failed to lock connection for retrieveNormalisedStrings");
        		return null;
        	}
 
    		Map<String, String> normalisedStringMap = new HashMap<>();
    		// Runs one query per key on the same locked connection. Keys with no stored string map
    		// to null, and an exception on any key discards the whole map and returns null.
    		for (String hashKey : pNormalisedStringKeySet)
    		{
    			normalisedStringMap.put(hashKey, getNormalisedString(hashKey, connection));
    		}
 
    		return normalisedStringMap;
		}
		catch (Exception exception)
		{
			log.log(JDBCUtils.getLogLevel(exception), "retrieveNormalisedStrings() failed", exception);
		}
		finally
		{
			if (connection != null)
			{
				connectionPool.unlockConnection(DatabaseAction.READ);
			}
		}		
		return null;		
	}
		
	// return the string for the associated hash Key, or null if there's no string found.
	private String getNormalisedString(final String hashKey, EnhancedConnection connection) throws SQLException, ADKException, IOException
	{
        // An empty result gives null. Otherwise the first row's binary column is turned into a
        // string by Strings.toString.
        String stringVal = null;
        PreparedStatement statement = connection.prepareStatement(SELECT_STRING_SQL);
        statement.setString(1, hashKey );
        statement.setQueryTimeout(60);
        
        if ( !statement.execute())
        {
            throw new ADKException("no result set for statement: " + SELECT_STRING_SQL);
        }
       	try (ResultSet resultSet = statement.getResultSet())
       	{
        	if (resultSet.next() == false)
        	{
        		return null;
        	}
        
            InputStream is = resultSet.getBinaryStream(1);
            stringVal = Strings.toString(is);
        } 
       	return stringVal;
	}
	
	/**
	 * Builds lines of SQL comments holding the build version, the given statement name and the
	 * year from Now.getYear(), and prepends them to each statement. Because every line starts with
	 * --, the database ignores them. The constants evaluate this once, when the class is
	 * initialized.
	 */
	private static String getCopyright(final String fnName)
	{
		return "-- SoSSE " + Build.getFullBuildVersion() + " \n" +
		"-- File - PlaybackHistory." + fnName + "\n" +
		"-- *\n" +
		"-- * Copyright " + Now.getYear() + " Example Corp ALL RIGHTS RESERVED\n" +
		"-- *\n" +
		"\n";
	}

	/**
	 * Reads the outer connectionPool, commsService and maxHistoryDays on each run, so a new
	 * dayHistoryLimit applies from the next run. PlaybackManager.scheduleCleaner schedules it, and
	 * close() removes and cancels it.
	 */
	public class PlaybackCleanerJob extends Job
	{
		/**
		 * Zero means the system clock is used; any other value is used as the current time when
		 * computing the cutoff.
		 */
		private long presetCurrentTime = 0; 

		public PlaybackCleanerJob()
		{
			super("PlaybackDataCleaner");
		}

		// Unit test setup
		public void setPresetCurrentTime(long inPresetCurrentTime)
		{
			presetCurrentTime = inPresetCurrentTime;
		}
		
		@Override
		public void runJob()
		{
			EnhancedConnection connection = null;
			try
			{
				// Waits up to one minute for the WRITE connection and skips the run if the lock is
				// not obtained.
				connection = connectionPool.lockConnection(DatabaseAction.WRITE, "PlaybackHistory.DataCleaner", TimeUtils.MINUTE_MS);
				if (connection == null)
				{
					if (log.isDebug())
					{
						log.debug("Deletion skipped; couldn't get lock on write connection");
					}
				}
				else
				{
					doDelete(connectionPool, connection);
				}
			}
			catch (SQLException exception)
			{
				String errorText = "Deleting old playback data failed : ";
				log.error(errorText + connectionPool, exception);
				// An alarm is raised when there is no connection, or when the connection reports
				// that this exception warrants one.
				if (connection == null || connection.isAlarmToBeRaised(exception, connectionPool))
				{
					PlaybackError.UPDATE_ERROR.raiseError(errorText + ADKException.getUserFriendlyMessage(exception));
				}
				// The connection is kept, and unlocked in finally, unless it is closed or the pool
				// calls the error fatal. In that case it is cleared and set to null so that
				// finally does not unlock it. When there is no connection, there is nothing to
				// clear.
				if (connection == null || !isConnectionClosed(connection) && !connectionPool.isFatalError(exception))
				{
					return;
				}
				connectionPool.clearConnection(DatabaseAction.WRITE);
				connection = null;
			}
			finally
			{
				if (connection != null)
				{
					connectionPool.unlockConnection(DatabaseAction.WRITE);
				}
			}
		}

		private boolean isConnectionClosed(EnhancedConnection connection)
		{
			// A failed check counts as open, so the connection is kept unless the pool calls the
			// error fatal.
			try
			{
				return connection.isClosed();
			}
			catch (SQLException exception)
			{
				return false;
			}
		}

		private void doDelete(PlaybackConnectionPool connectionPool, EnhancedConnection connection) throws SQLException
		{
			// Runs the deletes in order and commits after each one: alarms before the agent's last
			// non-connected state, then alarms and states before the cutoff while keeping the
			// latest rows, then data and strings in batches. If a step throws, the later steps do
			// not run and the SQLException reaches runJob. Major version 8 is rejected with an
			// SQLException before anything is deleted.
			if (connectionPool.getDatabaseMajorVersion() == 8)
			{
				throw new SQLException("Using SQL Server 2000 to store playback data is no longer supported");			
			}
			MillisecondTimer deleteTimer = new MillisecondTimer("Playback Delete Timer");
			String domainId = commsService.getUniqueAgentID();
			deleteTimer.start();
			
			// For example, a current time of 1,000,000,000,000 ms with 7 days gives a cutoff of
			// 1,000,000,000,000 − 604,800,000 = 999,395,200,000.
			long now = presetCurrentTime == 0 ? System.currentTimeMillis() : presetCurrentTime;
			// DAY_MS is a long, which keeps the product in long arithmetic. For example, 7 days gives
			// 604,800,000 ms, but 25 days gives 2,160,000,000, which would overflow int.
			long cutoffTime = now - (maxHistoryDays * TimeUtils.DAY_MS);

			// Reads the latest states of the _agent ME, from 0 up to the cutoff, in LATEST mode.
			List<StateRow> states = doGetStatuses(new StateCursor(commsService.getUniqueAgentID(), connectionPool, "_agent", 0, cutoffTime, CursorMode.LATEST, "getLatestState(_agent)"), "_agent");
			// Stays 0 when no state is found or every state read is CONNECTED, which skips the
			// absolute alarm delete.
			long restartTime = 0;
			// Loop backwards from the end and find the first state that is not connected.
			for (int si = states.size() - 1; si >= 0; si--)
			{
				StateRow stateRow = states.get(si);

				if (stateRow.getState().getPublishedState() != PublishedState.CONNECTED)
				{		
					restartTime = stateRow.getTimestamp();
					break;
				}
			}
						
			// This step deletes every alarm of the domain older than restartTime, including the
			// latest rows that the next step would keep. It has a 600-second query timeout.
			if (restartTime > 0)
			{
				PreparedStatement deleteAlarmsAbsolute = connection.prepareStatement(DELETE_ALARMS_ABSOLUTE_SQL);
				deleteAlarmsAbsolute.setString(1, domainId);
				deleteAlarmsAbsolute.setDate(2, new java.sql.Date(restartTime));
				deleteAlarmsAbsolute.setQueryTimeout(600);
				JDBCUtils.executeAndDiscardResultSets(deleteAlarmsAbsolute);
				connection.commit();
			}

			Timestamp cutoffDate = new Timestamp(cutoffTime);
			PreparedStatement deleteAlarms = connection.prepareStatement(DELETE_ALARMS_SQL);
			deleteAlarms.setString(1, domainId);
			deleteAlarms.setTimestamp(2, cutoffDate);
			// The alarm, state and data deletes each get a query timeout of
			// TimeUtils.SECONDS_PER_HOUR.
			deleteAlarms.setQueryTimeout(TimeUtils.SECONDS_PER_HOUR);
			JDBCUtils.executeAndDiscardResultSets(deleteAlarms);
			connection.commit();
			
			PreparedStatement deleteStates = connection.prepareStatement(DELETE_STATES_SQL);
			deleteStates.setString(1, domainId);
			deleteStates.setTimestamp(2, cutoffDate);
			deleteStates.setQueryTimeout(TimeUtils.SECONDS_PER_HOUR);
			JDBCUtils.executeAndDiscardResultSets(deleteStates);
			connection.commit();
			
			if (log.isTrace())
			{
				// The split value is divided by 1000 so the trace reports seconds.
				double elapsedTime = deleteTimer.split() / 1000d;
				log.trace(this + ": deleting alarms and states older than " + TimeUtils.toDeveloperDateTimeString(cutoffTime) + " took " + elapsedTime + " seconds.");
			}
			
			// Scan over timespan in incremental steps. Max of 25,000 row at a time.
			PreparedStatement deleteDataStatement = connection.prepareStatement(DELETE_DATA_SQL);
			deleteDataStatement.setString(1, domainId);
			deleteDataStatement.setTimestamp(2, cutoffDate);
			deleteDataStatement.setQueryTimeout(TimeUtils.SECONDS_PER_HOUR);
			JDBCUtils.executeAndDiscardResultSets(deleteDataStatement);
					
			if (log.isTrace())
			{
				double lastElapsedTime = deleteTimer.split() / 1000d;
				log.trace(this + ": deleting data older than " + TimeUtils.toDeveloperDateTimeString(cutoffTime) + " took " + lastElapsedTime + " seconds.");
			}
			connection.commit();
			deleteTimer.stop();
			// UPDATE_ERROR is cleared only after every step has succeeded.
			PlaybackError.UPDATE_ERROR.clearError();
		}
	}

	/**
	 * Creates the writer job and schedules both the writer and the cleaner. Each runs on its own
	 * named queue, which is found or created through the thread service.
	 */
	public static class PlaybackManager
	{
		private static final String PLAYBACK_WRITER_QUEUE_NAME = "*PlaybackWriter*";
		private static final String PLAYBACK_CLEANER_QUEUE_NAME = "*PlaybackCleaner*";
	
		private final ScheduleService scheduleService;
		private final ThreadService threadService;
		private final CommunicationsService commsService;
		
		public PlaybackManager(ScheduleService scheduleService, ThreadService threadService, CommunicationsService commsService)
		{
			this.scheduleService = scheduleService;
			this.threadService = threadService;
			this.commsService = commsService;
		}
	
		public PlaybackWriterJob createWriter(PlaybackConnectionPool connectionPool, int writeIntervalSeconds) throws QueueFullException
		{
			threadService.findOrCreateQueue(PLAYBACK_WRITER_QUEUE_NAME, 10, 1);
			PlaybackWriterJob writer = new PlaybackWriterJob(connectionPool, commsService);
			// The interval is writeIntervalSeconds × SECOND_MS; for example, 30 seconds gives an
			// interval of 30 × SECOND_MS.
			Schedule writerSchedule = new IntervalSchedule("Playback Data Writer", writeIntervalSeconds * TimeUtils.SECOND_MS);
			scheduleService.schedule(writerSchedule, writer, PLAYBACK_WRITER_QUEUE_NAME);
			return writer;
		}
	
		public void scheduleCleaner(PlaybackCleanerJob playbackCleanerJob) throws QueueFullException
		{
			threadService.findOrCreateQueue(PLAYBACK_CLEANER_QUEUE_NAME, 10, 1);
			// The cleaner runs every 15 minutes, with the first run one minute after scheduling.
			Schedule cleanerSchedule = new IntervalSchedule("Playback Cleaner", 15 * TimeUtils.MINUTE_MS);
			cleanerSchedule.setFirstRunTime(System.currentTimeMillis() + TimeUtils.MINUTE_MS);
			scheduleService.schedule(cleanerSchedule, playbackCleanerJob, PLAYBACK_CLEANER_QUEUE_NAME);
		}
	}

	/**
	 * A container class used to represent a single alarm statistic.
	 */
	public class AlarmStatistic
	{
		private String meName;
		private String alarmName;
		int count;

		/**
		 * Reads the current row only; the caller advances the ResultSet.
		 */
		public AlarmStatistic(ResultSet inResultSet) throws SQLException
		{
			meName = inResultSet.getString(PlaybackAlarmColumn.ME_NAME.getColumnName());
			alarmName = inResultSet.getString(PlaybackAlarmColumn.ALARM_NAME.getColumnName());
			count = inResultSet.getInt("number");
		}

		public Element toXML()
		{
			// Produces an element such as <alarms name="db1" alarm="Disk" count="3"/>.
			EnhancedElement alarms = new EnhancedElement("alarms");
			alarms.setAttribute("name", meName);
			alarms.setAttribute("alarm", alarmName);
			alarms.setAttribute("count", count);
			return alarms;
		}
	}

	/**
	 * Gets an accessor that helps unit tests.
	 */
	public PlaybackHistoryTestAccessor getTestAccessor()
	{
		// Each call returns a new accessor with its own cleaner job.
		return new PlaybackHistoryTestAccessor();
	}

	public class PlaybackHistoryTestAccessor
	{		
		/**
		 * This cleaner is separate from the scheduled one, so running it does not affect the
		 * schedule.
		 */
		private final PlaybackCleanerJob cleaner = new PlaybackCleanerJob();
		
		public void setPlaybackWriterJob(PlaybackWriterJob pPlaybackWriterJob)
		{
			// Writes the outer field directly, with no synchronization and without open().
			playbackWriterJob = pPlaybackWriterJob;
		}
		
		public boolean isAvailable()
		{
			return connectionPool.isAvailable();
		}
		
		public Job getDataCleanerJob()
		{
			return cleaner;
		}

		public void runDataCleaner(long pCurrentTime)
		{
			// Runs the cleaner on the caller's thread, using the given time instead of the system
			// clock.
			cleaner.setPresetCurrentTime(pCurrentTime);
			cleaner.runJob();
		}

		public void setMaxHistoryDays(int pMaxHistoryDays)
		{
			// Bypasses the lower bound of 1 that the setters enforce; for example, 0 makes the
			// cutoff equal to the preset current time.
			maxHistoryDays = pMaxHistoryDays;
		}

		public String getVersionSQL()
		{
			// Calls the spotlight_playback_version stored procedure and selects its return value
			// as a column named Version.
			return "declare @x int exec @x = [dbo].[spotlight_playback_version] select @x Version";
		}

		public void clearFirstMEStateTimestampMap()
		{
			// The map is static, so clearing it empties the cache for every PlaybackHistory
			// instance.
			firstMEStateTimestampMap.clear();
		}
	}

}
