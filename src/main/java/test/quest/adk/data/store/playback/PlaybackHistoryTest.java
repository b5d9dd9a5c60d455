/*
 * Tests PlaybackHistory by building it around mocked configuration, scheduling, communications,
 * connection-pool and playback-manager objects, then stating exactly which pool, connection,
 * statement and result-set calls each scenario must make. Setup gives every test a fresh instance
 * and resets the class-level PlaybackError flags, which the tests then read to check how each
 * operation ended. The scenarios cover availability, opening and reopening after property changes,
 * the oldest-timestamp query, period alarm lookups that chain a minimum-timestamp query, an alarm
 * query and a state-cursor query, and the data cleaner's latest-state query followed by its alarm,
 * state and data deletes.
 */
package test.quest.adk.data.store.playback;

import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.alarm.AlarmPeriod;
import com.raldaro.adk.data.alarm.AlarmSet;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.store.EnhancedConnection;
import com.raldaro.adk.data.store.playback.PlaybackConnectionPool;
import com.raldaro.adk.data.store.playback.PlaybackDataTable;
import com.raldaro.adk.data.store.playback.PlaybackError;
import com.raldaro.adk.data.store.playback.PlaybackHistory;
import com.raldaro.adk.data.store.playback.PlaybackWriterJob;
import com.raldaro.adk.data.store.playback.StateCursor;
import com.raldaro.adk.runtime.me.State;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.util.TimeUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class PlaybackHistoryTest extends MockBaseClass
{
	private ConfigurationStore configurationStore;
	/**
	 * Receives createWriter and scheduleCleaner when an open succeeds, so a test that declares
	 * neither fails if an open goes that far.
	 */
	private PlaybackHistory.PlaybackManager playbackManager;
	private ScheduleService scheduleService;
	private CommunicationsService commsService;
	private PlaybackConnectionPool connectionPool;
	/**
	 * One mocked connection is returned by every lockConnection expectation, so all statements in
	 * a test are prepared or created on this object.
	 */
	private EnhancedConnection connection;
	/**
	 * Shared result set reused by several queries within one test, so its next() expectations are
	 * counted across all of them: two false returns are declared in the alarm tests, one for the
	 * alarm rows and one for the state rows.
	 */
	private ResultSet resultSet;
	private PlaybackHistory playbackHistory;
	/**
	 * Accessor used to reach internal state and jobs that the public API does not expose, such as
	 * the cleaner job, the writer job and the history-day limit.
	 */
	private PlaybackHistory.PlaybackHistoryTestAccessor testAccessor;

	/**
	 * Runs before each test so mocks, the PlaybackHistory instance and the shared error flags
	 * start from a known state.
	 */
	@Before
	public void createTestInstance()
	{
		// PlaybackError flags are read through the class rather than through the instance, so they
		// outlive a single test; clearing them first keeps an error raised earlier from failing a
		// later isErrorFree check.
		PlaybackError.clearAllErrors();
		
		configurationStore = mock(ConfigurationStore.class);
		playbackManager = mock(PlaybackHistory.PlaybackManager.class);
		scheduleService = mock(ScheduleService.class);
		connectionPool = mock(PlaybackConnectionPool.class);
		connection = mock(EnhancedConnection.class);
		resultSet = mock(ResultSet.class);
		commsService = mock(CommunicationsService.class);
		
		Map<String, String> properties = new HashMap<>();
		// The key is stored lower-cased, as "databasename", and is the only property passed to the
		// constructor.
		properties.put("databaseName".toLowerCase(), "dbname");
		// The pool and the manager are passed in here, so every database and scheduling action of
		// the instance goes through mocks whose allowed calls each test declares.
		playbackHistory = new PlaybackHistory(configurationStore, scheduleService, commsService, properties, connectionPool, playbackManager);
		testAccessor = playbackHistory.getTestAccessor();
		
		// The later tests reach internals only through this accessor, so a null here would turn
		// every such test into a NullPointerException instead of a clear failure.
		assertNotNull("Test accessor must not be null", testAccessor);
		// Empties the first-ME-state timestamp map before any test runs; the alarm-period tests
		// each expect the minimum-timestamp query for ME "me" to be prepared exactly once.
		playbackHistory.getTestAccessor().clearFirstMEStateTimestampMap();
	}

	/**
	 * Checks that availability is taken from the pool's isAvailable with exactly one call and that
	 * checking it raises no PlaybackError.
	 */
	@Test
	public void testAvailable()
	{
		checking(new EnhancedExpectations()
		{
			{
				oneOf(connectionPool).isAvailable(); will(returnValue(true));
			}
		});

		assertTrue("playback should be open", testAccessor.isAvailable());
		assertTrue("should be no outstanding alarms after successful open:", PlaybackError.isErrorFree());
	}
	
	/**
	 * Declares the calls of a successful open: the pool reports configured and enabled, a writer
	 * is created on the pool and a cleaner job is scheduled. It only records expectations; the
	 * caller must still trigger the open, as testReopen does through setProperty.
	 */
	private void setConfiguredOpenExpectations() throws Exception
	{
		checking(new EnhancedExpectations()
		{
			{
				oneOf(connectionPool).isConfigured(); will(returnValue(true));
				oneOf(connectionPool).isEnabled(); will(returnValue(true));
				// The int argument is matched with any, so the writer count or size passed by
				// PlaybackHistory is not fixed by this test.
				oneOf(playbackManager).createWriter(with(any(PlaybackConnectionPool.class)), with(any(int.class)));
				oneOf(playbackManager).scheduleCleaner(with(any(PlaybackHistory.PlaybackCleanerJob.class)));
			}
		});
	}

	/**
	 * An unconfigured pool must stop the open after isConfigured and raise NOT_CONFIGURED; since
	 * isEnabled, createWriter and scheduleCleaner are not expected here, calling any of them would
	 * fail the test.
	 */
	@Test
	public void testUnconfiguredOpen() throws Exception
	{
		checking(new EnhancedExpectations()
		{
			{
				oneOf(connectionPool).isConfigured(); will(returnValue(false));
			}
		});

		playbackHistory.open();

		assertTrue("alarm should indicate unconfigured playback:", PlaybackError.NOT_CONFIGURED.isActive());
	}

	/**
	 * Covers both kinds of property change: a non-connection property must leave the pool alone,
	 * while a connection property must be copied to the pool and cause a close followed by a full
	 * open.
	 */
	@Test
	public void testReopen() throws Exception
	{
		assertTrue("playback should be error free", PlaybackError.isErrorFree());

		final String propertyName = "name";
		final String propertyValue = "value";
		checking(new EnhancedExpectations()
		{
			{
				// The pool decides whether the name is a connection property; answering false must
				// mean no setProperty, close or reopen, which the never clauses enforce.
				oneOf(connectionPool).isConnectionProperty(propertyName); will(returnValue(false));
				never(connectionPool).setProperty(propertyName, propertyValue);
				never(connectionPool).close();
				never(connectionPool).isConfigured();
				never(connectionPool).isEnabled();
			}
		});

		playbackHistory.setProperty(propertyName, propertyValue);
		// nothing should happen
		assertTrue("playback should be error free", PlaybackError.isErrorFree());

		// Reuses the unconfigured-open scenario so NOT_CONFIGURED is active before the reopen; its
		// expectations join the same mock context.
		testUnconfiguredOpen();

		// For a connection property the pool receives the value, is asked whether it is enabled,
		// and is closed; together with the open expectations below, isEnabled is expected twice in
		// this phase.
		checking(new EnhancedExpectations()
		{
			{
				oneOf(connectionPool).isConnectionProperty(propertyName); will(returnValue(true));
				oneOf(connectionPool).setProperty(propertyName, propertyValue);
				oneOf(connectionPool).isEnabled(); will(returnValue(true));
				oneOf(connectionPool).close();
			}
		});
		setConfiguredOpenExpectations();

		playbackHistory.setProperty(propertyName, propertyValue);

		// Passing this check after NOT_CONFIGURED was active shows that the successful reopen
		// clears the earlier error.
		assertTrue("playback should be error free", PlaybackError.isErrorFree());
	}
	
	/**
	 * A configured but disabled pool must open without raising anything and without creating a
	 * writer, since createWriter is not expected; a second open with an unconfigured pool must
	 * then leave an error active.
	 */
	@Test
	public void testOpenNotEnabled() throws Exception
	{
		checking(new EnhancedExpectations()
		{
			{
				oneOf(connectionPool).isConfigured(); will(returnValue(true));
				oneOf(connectionPool).isEnabled(); will(returnValue(false));
			}
		});

		// First open: isConfigured true and isEnabled false, so the open must end there.
		playbackHistory.open();

		assertTrue("disabled playback should raise no alarms after open:", PlaybackError.isErrorFree());
		
		checking(new EnhancedExpectations()
		{
			{
				oneOf(connectionPool).isConfigured(); will(returnValue(false));
			}
		});
		
		// Second open on the same instance: isConfigured now returns false, and only that call is
		// expected, so no enabled check may follow.
		playbackHistory.open();
		
		assertFalse("playback history had no errors", PlaybackError.isErrorFree());
	}
	
	/**
	 * Checks that the oldest data timestamp is returned unchanged from the first column of the
	 * query result.
	 */
	@Test
	public void testGetOldestTimestamp() throws Exception
	{
		// 42 * 60000 is 2,520,000 ms, so the expected value is 42 minutes before now and fits in
		// an int product without overflow.
		long expectedTime = System.currentTimeMillis() - (42 * 60000);
		setOldestTimestampExpectations(expectedTime);

		long actualTime = playbackHistory.getOldestDataTimestamp();
		
		assertEquals("getOldestTimestamp() returned the wrong value:", expectedTime, actualTime);
	}
	
	/**
	 * When the query's execute throws, getOldestDataTimestamp must pass an exception to its caller
	 * and still unlock the READ connection once.
	 */
	@Test
	public void testGetOldestTimestampFails() throws Exception
	{
		final Statement mockStatement = mock(Statement.class, "OldestTimestampFailsStatement");
		
		checking(new EnhancedExpectations()
		{
			{
				// The read lock is requested with the label "PlaybackHistory.getTimestamp()" and a
				// timeout built with TimeUtils.seconds(30).
				oneOf(connectionPool).lockConnection(PlaybackDataTable.DatabaseAction.READ, "PlaybackHistory.getTimestamp()", TimeUtils.seconds(30));
				will(returnValue(connection));
				oneOf(connectionPool).unlockConnection(PlaybackDataTable.DatabaseAction.READ);
				oneOf(connection).createStatement();
				will(returnValue(mockStatement));
				// Reads use a 90-second query timeout; the cleaner's deletes below use 3600.
				oneOf(mockStatement).setQueryTimeout(90);
				oneOf(mockStatement).execute(with(any(String.class)));
				will(throwException(new Exception()));
			}
		});
		
		// The flag records whether any exception reached this method; the test fails if the call
		// returns normally.
		boolean failed = false;
		try
		{
			playbackHistory.getOldestDataTimestamp();
		}
		catch (Exception e)
		{
			failed = true;
		}
		
		assertTrue(failed);
	}
	
	/**
	 * Declares a full successful oldest-timestamp read: lock READ for 30000 ms, create a
	 * statement, set a 90-second timeout, execute, read column 1 of the first row, close the
	 * statement, and unlock, each expected exactly once.
	 */
	private void setOldestTimestampExpectations(final long time) throws Exception
	{
		final Statement mockStatement = mock(Statement.class, "OldestTimestampStatement");

		checking(new EnhancedExpectations()
		{
			{
				oneOf(connectionPool).lockConnection(PlaybackDataTable.DatabaseAction.READ, "PlaybackHistory.getTimestamp()", 30000L);
				will(returnValue(connection));
				oneOf(connectionPool).unlockConnection(PlaybackDataTable.DatabaseAction.READ);
				oneOf(connection).createStatement();
				will(returnValue(mockStatement));
				oneOf(mockStatement).setQueryTimeout(90);
				oneOf(mockStatement).execute(with(any(String.class)));
				will(returnValue(true));
				oneOf(mockStatement).getResultSet();
				will(returnValue(resultSet));
				oneOf(resultSet).next();
				// Only one next() returning true is declared, so the method must read just the
				// first row and not call next() again.
				will(returnValue(true));
				oneOf(resultSet).getTimestamp(1);
				will(returnValue(new Timestamp(time)));
				oneOf(mockStatement).close();
			}
		});
	}

	/**
	 * With the filter flag set to true, the alarm query must limit pb_type to 1, 2 and 3, and the
	 * one row returned must yield exactly one AlarmPeriod.
	 */
	@Test
	public void testGetAlarmsForPeriodOutageOnly() throws SQLException
	{
		Identifier alarmId = new FixedIdentifier("me", "windows", "cpu");
		long start = 1;
		long end = 8000;
		List<State> states = new ArrayList<>();
		final DefinitionProvider rootDefinition = mock(DefinitionProvider.class, "rootDefinition");
		final DefinitionProvider meDefinition = mock(DefinitionProvider.class, "meDefinition");
		final PreparedStatement alarmsPreparedStatement = mock(PreparedStatement.class);
		final PersistentDefinition ruleDefinition = mock(PersistentDefinition.class, "ruleDefinition");
		final DefinitionPath rulePath = new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=windows/RULE=error");

		final PreparedStatement minStatement = mock(PreparedStatement.class, "minStatement");
		final ResultSet minResultSet = mock(ResultSet.class, "minResult");
		
		checking(new EnhancedExpectations()
		{{
			// Two lock expectations with the same label mean two separate READ locks: one for the
			// minimum-timestamp query and one for the alarm query.
			oneOf(connectionPool).lockConnection(PlaybackDataTable.DatabaseAction.READ, "periodAlarms:me:windows$cpu", 30000L); will(returnValue(connection));
			
			// The root definition leads to the definition of ME "me", which is later searched for
			// the rule named in the alarm row.
			allowing(configurationStore).getRootDefinition(); ret(rootDefinition);
			oneOf(rootDefinition).getChild(DefinitionType.MONITORED_ENTITY, "me"); ret(meDefinition);
			allowing(commsService).getUniqueAgentID(); ret("agent");
			
			allowing(connectionPool).isAvailable(); retTrue();
			
			oneOf(connectionPool).lockConnection(PlaybackDataTable.DatabaseAction.READ, "periodAlarms:me:windows$cpu", 30000L); will(returnValue(connection));
			// The minimum-timestamp query is bound to the agent ID and ME name and returns 1100,
			// which later becomes the lower bound of the state query.
			oneOf(connection).prepareStatement(PlaybackHistory.ALARMS_AND_STATES_ONE_ME_MIN_TIMESTAMP_SQL); will(returnValue(minStatement));
			oneOf(minStatement).setString(1, "agent");
			oneOf(minStatement).setString(2, "me");
			oneOf(minStatement).setQueryTimeout(90);
			oneOf(minStatement).execute(); retTrue();
			oneOf(minStatement).getResultSet(); ret(minResultSet);
			oneOf(minResultSet).next(); retTrue();
			oneOf(minResultSet).getTimestamp(1); ret(new Timestamp(1100));
			oneOf(minResultSet).close();
			oneOf(connectionPool).unlockConnection(PlaybackDataTable.DatabaseAction.READ);
			
			// The SQL text must match exactly, including spacing; "top 5000" caps the rows and
			// "order by pb_timestamp desc" returns the newest alarms first.
			oneOf(connection).prepareStatement("select top 5000 pb_alarm_id, pb_domain_name, pb_timestamp, pb_package_name, pb_me_name"
				+  ",  pb_alarm_name, pb_type, pb_key, pb_pretty_key, pb_severity, pb_error_text, pb_error_code"
				+  ",  pb_snoozed, pb_snoozed_by, pb_snoozed_until, pb_first_raised, pb_last_raised, pb_occurences"
				+ ",  pb_acknowledged, pb_acknowledged_by, pb_acknowledged_comment, pb_requires_acknowledgement, pb_time_acknowledged, pb_time_condition_cleared"
				+ "  from spotlight_playback_alarms where pb_domain_name = ? and pb_me_name = ? and pb_timestamp between ? and ? and pb_type in (1,2,3) "
				+ " order by pb_timestamp desc")
			; will(returnValue(alarmsPreparedStatement));
			
			oneOf(alarmsPreparedStatement).setString(1, "agent");
			oneOf(alarmsPreparedStatement).setString(2, "me");
			// The requested start 1 and end 8000 are bound unchanged as the alarm query's time
			// range.
			oneOf(alarmsPreparedStatement).setTimestamp(3, new Timestamp(1));
			oneOf(alarmsPreparedStatement).setTimestamp(4, new Timestamp(8000));
			oneOf(alarmsPreparedStatement).setQueryTimeout(90);
			oneOf(alarmsPreparedStatement).execute(); retTrue();
			
			oneOf(alarmsPreparedStatement).getResultSet(); ret(resultSet);
			// One row is returned and every column is read once, except pb_last_raised, which is
			// read twice; the next() returning false below ends the loop.
			oneOf(resultSet).next(); retTrue();
			oneOf(resultSet).getTimestamp("pb_last_raised"); ret(new Timestamp(2000));
			oneOf(resultSet).getString("pb_me_name"); ret("me");
			oneOf(resultSet).getString("pb_package_name"); ret("windows");
			// Type and severity are stored as enum ordinals, so the row is mapped back through
			// AlarmType and Severity positions.
			oneOf(resultSet).getInt("pb_type"); ret(AlarmType.MONITORED_ENTITY.ordinal());
			oneOf(resultSet).getString("pb_key"); retNull();
			oneOf(resultSet).getString("pb_pretty_key"); retNull();
			oneOf(resultSet).getInt("pb_severity"); ret(Severity.HIGH.ordinal());
			oneOf(resultSet).getString("pb_error_text"); ret("error");
			oneOf(resultSet).getString("pb_error_code"); ret("error");
			oneOf(resultSet).getBoolean("pb_snoozed"); retFalse();
			oneOf(resultSet).getString("pb_snoozed_by"); retNull();
			oneOf(resultSet).getTimestamp("pb_snoozed_until"); ret(new Timestamp(0));
			oneOf(resultSet).getTimestamp("pb_first_raised"); ret(new Timestamp(2000));
			oneOf(resultSet).getTimestamp("pb_last_raised"); ret(new Timestamp(2000));
			oneOf(resultSet).getInt("pb_occurences"); ret(1);
			oneOf(resultSet).getString("pb_alarm_name"); ret("error");
			oneOf(resultSet).getLong("pb_alarm_id"); ret(1L);

			oneOf(resultSet).getBoolean("pb_requires_acknowledgement"); retFalse();
			oneOf(resultSet).getBoolean("pb_acknowledged"); retFalse();
			oneOf(resultSet).getString("pb_acknowledged_by"); retNull();
			oneOf(resultSet).getString("pb_acknowledged_comment"); retNull();
			oneOf(resultSet).getTimestamp("pb_time_acknowledged"); ret(new Timestamp(0));
			oneOf(resultSet).getTimestamp("pb_time_condition_cleared"); ret(new Timestamp(0));

			oneOf(resultSet).next(); retFalse();
			oneOf(resultSet).close();
			
			// clearConnection is allowed but not required, so this test passes whether or not the
			// alarm read clears a connection.
			allowing(connectionPool).clearConnection(with(any(PlaybackDataTable.DatabaseAction.class)));
			oneOf(connectionPool).unlockConnection(PlaybackDataTable.DatabaseAction.READ);
			
			// if there is an outage, we look up the rule to determine if it raises an alarm, so mock up some things to allow us to do that		
			oneOf(meDefinition).findDefinitionInHierarchy(rulePath); ret(ruleDefinition);
			oneOf(ruleDefinition).getDefinitionPath(); ret(rulePath);
			oneOf(meDefinition).getDefinitionPath(); ret(new DefinitionPath("/AGENT/MONITORED_ENTITY=me"));
			
			// The state lookup takes its own READ lock with the label
			// "PlaybackHistory.getTimestamp()".
			oneOf(connectionPool).lockConnection(PlaybackDataTable.DatabaseAction.READ, "PlaybackHistory.getTimestamp()", 30000L); will(returnValue(connection));
			final PreparedStatement stateStatement = mock(PreparedStatement.class, "stateStatement");
			oneOf(connection).prepareStatement(StateCursor.DESCENDING_SQL); ret(stateStatement);
			oneOf(stateStatement).setString(1, "me");
			oneOf(stateStatement).setString(2, "agent");
			oneOf(stateStatement).setString(3, "me");
			// The state range starts at 1100 from the minimum-timestamp query rather than at the
			// requested start of 1, and ends at the requested 8000.
			oneOf(stateStatement).setTimestamp(4, new Timestamp(1100));
			oneOf(stateStatement).setTimestamp(5, new Timestamp(8000));
			oneOf(stateStatement).setQueryTimeout(90);
			oneOf(stateStatement).execute(); retTrue();
			oneOf(stateStatement).getResultSet(); ret(resultSet);
			// The state query returns no rows, so the one alarm period must come from the alarm
			// row alone.
			oneOf(resultSet).next(); retFalse();
			oneOf(resultSet).close();
			oneOf(connectionPool).unlockConnection(PlaybackDataTable.DatabaseAction.READ);
	
		}});
		
		// Arguments are the identifier, range 1 to 8000, the pb_type filter flag (true here), an
		// empty state list and two further flags.
		AlarmSet set = playbackHistory.getAlarmsForPeriod(alarmId, start, end, true, states, false, true);
		
		// READ_ERROR's own text is used as the failure message so a failing read shows its error.
		assertFalse(PlaybackError.READ_ERROR.getErrorText(), PlaybackError.READ_ERROR.isActive());
		
		// Exactly one AlarmPeriod must come out of the single alarm row.
		Iterator<AlarmPeriod> itr = set.iterator();
		assertTrue("Wrong number of alarms;", itr.hasNext());
		itr.next();
		assertFalse("Wrong number of alarms;", itr.hasNext());
	}
	
	/**
	 * Same flow as the outage-only test but with the filter flag false, so the alarm SQL has no
	 * pb_type clause; everything else, including the 1100 lower bound for states, is unchanged.
	 */
	@Test
	public void testGetAlarmsForPeriodAll() throws SQLException
	{
		Identifier alarmId = new FixedIdentifier("me", "windows", "cpu");
		long start = 1;
		long end = 8000;
		List<State> states = new ArrayList<>();
		final DefinitionProvider rootDefinition = mock(DefinitionProvider.class, "rootDefinition");
		final DefinitionProvider meDefinition = mock(DefinitionProvider.class, "meDefinition");
		final PreparedStatement alarmsStatement = mock(PreparedStatement.class, "alarmsStatement");
		final PreparedStatement minStatement = mock(PreparedStatement.class, "minStatement");
		final ResultSet minResult = mock(ResultSet.class, "minResult");
		final PreparedStatement stateStatement = mock(PreparedStatement.class, "stateStatement");
		final PersistentDefinition ruleDefinition = mock(PersistentDefinition.class, "ruleDefinition");
		final DefinitionPath rulePath = new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=windows/RULE=error");
		
		checking(new EnhancedExpectations()
		{{
			allowing(configurationStore).getRootDefinition(); ret(rootDefinition);
			oneOf(rootDefinition).getChild(DefinitionType.MONITORED_ENTITY, "me"); ret(meDefinition);
			allowing(commsService).getUniqueAgentID(); ret("agent");
			
			allowing(connectionPool).isAvailable(); retTrue();
			
			oneOf(connectionPool).lockConnection(PlaybackDataTable.DatabaseAction.READ, "periodAlarms:me:windows$cpu", 30000L); will(returnValue(connection));
			oneOf(connection).prepareStatement(PlaybackHistory.ALARMS_AND_STATES_ONE_ME_MIN_TIMESTAMP_SQL); will(returnValue(minStatement));
			oneOf(minStatement).setString(1, "agent");
			oneOf(minStatement).setString(2, "me");
			oneOf(minStatement).setQueryTimeout(90);
			oneOf(minStatement).execute(); retTrue();
			oneOf(minStatement).getResultSet(); ret(minResult);
			oneOf(minResult).next(); retTrue();
			oneOf(minResult).getTimestamp(1); ret(new Timestamp(1100));
			oneOf(minResult).close();
			oneOf(connectionPool).unlockConnection(PlaybackDataTable.DatabaseAction.READ);
			
			oneOf(connectionPool).lockConnection(PlaybackDataTable.DatabaseAction.READ, "periodAlarms:me:windows$cpu", 30000L); will(returnValue(connection));

			// Differs from the outage-only SQL only in the missing "pb_type in (1,2,3)" clause.
			oneOf(connection).prepareStatement("select top 5000 pb_alarm_id, pb_domain_name, pb_timestamp, pb_package_name, pb_me_name"
				+  ",  pb_alarm_name, pb_type, pb_key, pb_pretty_key, pb_severity, pb_error_text, pb_error_code"
				+  ",  pb_snoozed, pb_snoozed_by, pb_snoozed_until, pb_first_raised, pb_last_raised, pb_occurences"
				+  ",  pb_acknowledged, pb_acknowledged_by, pb_acknowledged_comment, pb_requires_acknowledgement, pb_time_acknowledged, pb_time_condition_cleared"
				+ "  from spotlight_playback_alarms where pb_domain_name = ? and pb_me_name = ? and pb_timestamp between ? and ? order by pb_timestamp desc")
			; will(returnValue(alarmsStatement));
			
			oneOf(alarmsStatement).setString(1, "agent");
			oneOf(alarmsStatement).setString(2, "me");
			oneOf(alarmsStatement).setTimestamp(3, new Timestamp(1));
			oneOf(alarmsStatement).setTimestamp(4, new Timestamp(8000));
			oneOf(alarmsStatement).setQueryTimeout(90);
			oneOf(alarmsStatement).execute(); retTrue();
			
			oneOf(alarmsStatement).getResultSet(); ret(resultSet);
			oneOf(resultSet).next(); retTrue();
			oneOf(resultSet).getTimestamp("pb_last_raised"); ret(new Timestamp(2000));
			oneOf(resultSet).getString("pb_me_name"); ret("me");
			oneOf(resultSet).getString("pb_package_name"); ret("windows");
			oneOf(resultSet).getInt("pb_type"); ret(AlarmType.MONITORED_ENTITY.ordinal());
			oneOf(resultSet).getString("pb_key"); retNull();
			oneOf(resultSet).getString("pb_pretty_key"); retNull();
			oneOf(resultSet).getInt("pb_severity"); ret(Severity.HIGH.ordinal());
			oneOf(resultSet).getString("pb_error_text"); ret("error");
			oneOf(resultSet).getString("pb_error_code"); ret("error");
			oneOf(resultSet).getBoolean("pb_snoozed"); retFalse();
			oneOf(resultSet).getString("pb_snoozed_by"); retNull();
			oneOf(resultSet).getTimestamp("pb_snoozed_until"); ret(new Timestamp(0));
			oneOf(resultSet).getTimestamp("pb_first_raised"); ret(new Timestamp(2000));
			oneOf(resultSet).getTimestamp("pb_last_raised"); ret(new Timestamp(2000));
			oneOf(resultSet).getInt("pb_occurences"); ret(1);
			oneOf(resultSet).getString("pb_alarm_name"); ret("error");
			oneOf(resultSet).getLong("pb_alarm_id"); ret(1L);

			oneOf(resultSet).getBoolean("pb_requires_acknowledgement"); retFalse();
			oneOf(resultSet).getBoolean("pb_acknowledged"); retFalse();
			oneOf(resultSet).getString("pb_acknowledged_by"); retNull();
			oneOf(resultSet).getString("pb_acknowledged_comment"); retNull();
			oneOf(resultSet).getTimestamp("pb_time_acknowledged"); ret(new Timestamp(0));
			oneOf(resultSet).getTimestamp("pb_time_condition_cleared"); ret(new Timestamp(0));

			oneOf(resultSet).next(); retFalse();
			oneOf(resultSet).close();

			allowing(connectionPool).clearConnection(with(any(PlaybackDataTable.DatabaseAction.class)));
			oneOf(connectionPool).unlockConnection(PlaybackDataTable.DatabaseAction.READ);
			
			// if there is an outage, we look up the rule to determine if it raises an alarm, so mock up some things to
			// allow us to do that
			oneOf(meDefinition).findDefinitionInHierarchy(rulePath); ret(ruleDefinition);
			oneOf(ruleDefinition).getDefinitionPath(); ret(rulePath);
			oneOf(meDefinition).getDefinitionPath(); ret(new DefinitionPath("/AGENT/MONITORED_ENTITY=me"));
			oneOf(connectionPool).lockConnection(PlaybackDataTable.DatabaseAction.READ, "PlaybackHistory.getTimestamp()", 30000L); will(returnValue(connection));
			oneOf(connection).prepareStatement(StateCursor.DESCENDING_SQL); ret(stateStatement);
			oneOf(stateStatement).setString(1, "me");
			oneOf(stateStatement).setString(2, "agent");
			oneOf(stateStatement).setString(3, "me");
			oneOf(stateStatement).setTimestamp(4, new Timestamp(1100));
			oneOf(stateStatement).setTimestamp(5, new Timestamp(8000));
			oneOf(stateStatement).setQueryTimeout(90);
			oneOf(stateStatement).execute(); retTrue();
			oneOf(stateStatement).getResultSet(); ret(resultSet);
			oneOf(resultSet).next(); retFalse();
			oneOf(resultSet).close();
			oneOf(connectionPool).unlockConnection(PlaybackDataTable.DatabaseAction.READ);
		}});
		
		// The fourth argument false selects the unfiltered alarm query.
		AlarmSet set = playbackHistory.getAlarmsForPeriod(alarmId, start, end, false, states, false, true);
		
		assertFalse(PlaybackError.READ_ERROR.getErrorText(), PlaybackError.READ_ERROR.isActive());

		Iterator<AlarmPeriod> itr = set.iterator();
		assertTrue("Wrong number of alarms;", itr.hasNext());
		itr.next();
		assertFalse("Wrong number of alarms;", itr.hasNext());
	}

	/**
	 * A failing alarm delete in the cleaner job must go through the connection's error handling
	 * and leave UPDATE_ERROR active with the SQL message in its text.
	 */
	@Test
	public void testPlaybackCleanerFails() throws SQLException
	{
		final Statement mockStatement = mock(Statement.class, "FailedStatement");
		final PreparedStatement latestStatement = mock(PreparedStatement.class, "PreparedStatement(latest)");
		final PreparedStatement deleteAlarmsStatement = mock(PreparedStatement.class, "PreparedStatement(delete alarms)");
		
		checking(new EnhancedExpectations()
		{
			{
				// Any lock request returns the mocked connection and any unlock is allowed, so
				// this test checks the statements rather than the locking.
				allowing(connectionPool).lockConnection(with(any(PlaybackDataTable.DatabaseAction.class)), with(any(String.class)), withAnyLong());
					will(returnValue(connection));
				allowing(connectionPool).lockConnection(with(any(PlaybackDataTable.DatabaseAction.class)), with(any(String.class)), with(any(Long.class)));
					will(returnValue(connection));
				
				allowing(connectionPool).unlockConnection(with(any(PlaybackDataTable.DatabaseAction.class)));
				
				allowing(connectionPool).getDatabaseMajorVersion(); ret(9);

				oneOf(connection).prepareStatement(with(StateCursor.LATEST_SQL)); will(returnValue(latestStatement));
				
				// The latest-state query alternates "_agent" with the agent ID across its five
				// string parameters.
				oneOf(latestStatement).setString(with(1), with("_agent"));
				oneOf(latestStatement).setString(with(2), with("domain_name"));
				oneOf(latestStatement).setString(with(3), with("_agent"));
				oneOf(latestStatement).setString(with(4), with("domain_name"));
				oneOf(latestStatement).setString(with(5), with("_agent"));
				oneOf(latestStatement).setTimestamp(with(any(Integer.class)), with(any(Timestamp.class)));
				oneOf(latestStatement).setQueryTimeout(90);
				oneOf(latestStatement).execute(); retTrue();
				oneOf(latestStatement).getResultSet(); ret(resultSet);
				// No latest-state rows are returned, so the cleaner goes on to the alarm delete.
				oneOf(resultSet).next(); retFalse();
				oneOf(resultSet).close();
				
				oneOf(connection).prepareStatement(with(PlaybackHistory.DELETE_ALARMS_SQL)); will(returnValue(deleteAlarmsStatement));
				
				oneOf(deleteAlarmsStatement).setString(with(1), with("domain_name"));
				oneOf(deleteAlarmsStatement).setTimestamp(with(any(Integer.class)), with(any(Timestamp.class)));
				// Deletes use a 3600-second query timeout, forty times the 90 seconds used for
				// reads.
				oneOf(deleteAlarmsStatement).setQueryTimeout(3600);
				
				// The delete throws, and no state or data delete is declared, so the cleaner must
				// not prepare those statements after this failure.
				oneOf(deleteAlarmsStatement).execute(); will(throwException(new SQLException("failed to run SQL")));
				
				// The connection reports that it is open and that the exception should raise an
				// alarm; the WRITE connection must then be cleared once and the pool asked once
				// whether the error is fatal.
				allowing(connection).isClosedExternally(); retFalse();
				allowing(connection).isClosed(); retFalse();
				allowing(connection).isAlarmToBeRaised(withAny(Exception.class), withAny(PlaybackConnectionPool.class)); retTrue();
				oneOf(connectionPool).clearConnection(PlaybackDataTable.DatabaseAction.WRITE);
				
				allowing(connectionPool).isAvailable(); retTrue();
				oneOf(connectionPool).isFatalError(withAny(SQLException.class)); retTrue();
				
				allowing(commsService).getUniqueAgentID(); will(returnValue("domain_name"));
			}
		});
		
		// The cleaner job is taken from the accessor and run directly, without the schedule
		// service.
		Job job = playbackHistory.getTestAccessor().getDataCleanerJob();
		
		job.runJob();
		
		assertTrue("should have raised playback error", PlaybackError.UPDATE_ERROR.isActive());
		// The error text must contain the SQLException message, showing that the failure reason is
		// carried into the alarm.
		assertTrue("should have raised playback error", PlaybackError.UPDATE_ERROR.getErrorText().contains("failed to run SQL"));
	}

	/**
	 * A full cleaner run with a two-day limit: the latest-state query, then deletes of alarms,
	 * states and data, each bound to the agent ID and committed.
	 */
	@Test
	public void testDataCleaner() throws Exception
	{
		long CURRENT_TIME = System.currentTimeMillis();
		int MAX_DAYS_KEPT = 2;
		testAccessor.setMaxHistoryDays(MAX_DAYS_KEPT);

		// 2 * 60 * 60 * 24 * 1000 is 172,800,000 ms; the 60L makes the product long arithmetic.
		final long DAYS_TO_KEEP_IN_MS = (MAX_DAYS_KEPT * 60L * 60 * 24 * 1000);
		final long CUTOFF_MS_TIME = CURRENT_TIME - DAYS_TO_KEEP_IN_MS;
		final PlaybackWriterJob mockPlaybackWriterJob = mock(PlaybackWriterJob.class);

		final String DOMAIN_ID = "domain_id";

		checking(new EnhancedExpectations()
		{
			{
				allowing(commsService).getUniqueAgentID(); will(returnValue(DOMAIN_ID));
				
				allowing(connectionPool).lockConnection(with(any(PlaybackDataTable.DatabaseAction.class)), with(any(String.class)), with(any(Long.class)));
					will(returnValue(connection));
				allowing(connectionPool).lockConnection(with(any(PlaybackDataTable.DatabaseAction.class)), with(any(String.class)), with(any(Long.class)));
					will(returnValue(connection));
				
				allowing(connectionPool).unlockConnection(with(any(PlaybackDataTable.DatabaseAction.class)));
				
				allowing(connectionPool).getDatabaseMajorVersion(); ret(9);

				allowing(connectionPool).isAvailable(); retTrue();
				// Only READ clears are allowed; a WRITE clear would be an unexpected call and fail
				// the test.
				allowing(connectionPool).clearConnection(PlaybackDataTable.DatabaseAction.READ);
				
				final PreparedStatement latestStatement = mock(PreparedStatement.class, "latestStatement");
				oneOf(connection).prepareStatement(StateCursor.LATEST_SQL);
				will(returnValue(latestStatement));
					oneOf(latestStatement).setString(with(1), with("_agent"));
					oneOf(latestStatement).setString(with(2), with(DOMAIN_ID));
					oneOf(latestStatement).setString(with(3), with("_agent"));
					oneOf(latestStatement).setString(with(4), with(DOMAIN_ID));
					oneOf(latestStatement).setString(with(5), with("_agent"));
					oneOf(latestStatement).setTimestamp(with(any(Integer.class)), with(any(Timestamp.class)));
					oneOf(latestStatement).setQueryTimeout(90);
					oneOf(latestStatement).execute(); retTrue();
					oneOf(latestStatement).getResultSet(); ret(resultSet);
					oneOf(resultSet).next(); retFalse();
					oneOf(resultSet).close();

				final PreparedStatement deleteAlarmsStatement = mock(PreparedStatement.class, "deleteAlarmsStatement");
				// Each delete is prepared, bound to the agent ID and a timestamp, executed with a
				// 3600-second timeout and committed once.
				oneOf(connection).prepareStatement(PlaybackHistory.DELETE_ALARMS_SQL); ret(deleteAlarmsStatement);
					oneOf(deleteAlarmsStatement).setString(with(1), with(DOMAIN_ID));
					oneOf(deleteAlarmsStatement).setTimestamp(with(any(Integer.class)), with(any(Timestamp.class)));
					oneOf(deleteAlarmsStatement).setQueryTimeout(3600);
					oneOf(deleteAlarmsStatement).execute(); retTrue();
					oneOf(deleteAlarmsStatement).getResultSet(); ret(resultSet);
					oneOf(resultSet).next(); retFalse();
					oneOf(resultSet).close();
					oneOf(connection).commit();
					// getMoreResults false with update count -1 is the standard JDBC signal that a
					// statement has no further results, which ends the loop over this delete's
					// results.
					oneOf(deleteAlarmsStatement).getMoreResults(); retFalse();
					oneOf(deleteAlarmsStatement).getUpdateCount(); ret(-1);

				final PreparedStatement deleteStatesStatement = mock(PreparedStatement.class, "deleteStatesStatement");
				// States are deleted with their own statement and commit after alarms.
				oneOf(connection).prepareStatement(PlaybackHistory.DELETE_STATES_SQL); ret(deleteStatesStatement);

					oneOf(deleteStatesStatement).setString(with(1), with(DOMAIN_ID));
					oneOf(deleteStatesStatement).setTimestamp(with(any(Integer.class)), with(any(Timestamp.class)));
					oneOf(deleteStatesStatement).setQueryTimeout(3600);
					oneOf(deleteStatesStatement).execute(); retTrue();
					oneOf(deleteStatesStatement).getResultSet(); ret(resultSet);
					oneOf(resultSet).next(); retFalse();
					oneOf(resultSet).close();
					oneOf(connection).commit();
					oneOf(deleteStatesStatement).getMoreResults(); retFalse();
					oneOf(deleteStatesStatement).getUpdateCount(); ret(-1);

				final PreparedStatement deleteDataStatement = mock(PreparedStatement.class, "deleteDataStatement");
				// Data rows are deleted last, again with a separate statement and commit.
				oneOf(connection).prepareStatement(PlaybackHistory.DELETE_DATA_SQL); ret(deleteDataStatement);

					oneOf(deleteDataStatement).setString(with(1), with(DOMAIN_ID));
					oneOf(deleteDataStatement).setTimestamp(with(any(Integer.class)), with(any(Timestamp.class)));
					oneOf(deleteDataStatement).setQueryTimeout(3600);
					oneOf(deleteDataStatement).execute(); retTrue();
					oneOf(deleteDataStatement).getResultSet(); ret(resultSet);
					oneOf(resultSet).next(); retFalse();
					oneOf(resultSet).close();
					oneOf(connection).commit();
					oneOf(deleteDataStatement).getMoreResults(); retFalse();
					oneOf(deleteDataStatement).getUpdateCount(); ret(-1);
			}
		});

		// The writer job is set before the cleaner runs because the cleaner is given access to it;
		// the mock declares no calls, so none may be made on it.
		testAccessor.setPlaybackWriterJob(mockPlaybackWriterJob);
		// The current time is passed in, so the two-day cutoff is taken from CURRENT_TIME.
		testAccessor.runDataCleaner(CURRENT_TIME);		

	}

	/**
	 * When every lock returns null the cleaner must give up without any call on the connection,
	 * statements or writer job, since none are declared; the test passes if no exception or
	 * unexpected call occurs.
	 */
	@Test
	public void testDataCleanerWithNoAccess()
	{
		final PlaybackWriterJob mockPlaybackWriterJob = mock(PlaybackWriterJob.class);

		checking(new EnhancedExpectations()
		{{
			allowing(connectionPool).lockConnection(with(any(PlaybackDataTable.DatabaseAction.class)), with(any(String.class)), with(any(Long.class)));
				will(returnValue(null));
		}});

		testAccessor.setPlaybackWriterJob(mockPlaybackWriterJob);
		testAccessor.runDataCleaner(System.currentTimeMillis());
	}

}
