/*
 * Tests a PlaybackConnectionPool built by a subclass hook against mocked JDBC objects, mainly how
 * the pool checks and upgrades the playback database schema and when it reports itself available.
 * before() mocks the agent, its environment and its configuration store, clears every recorded
 * PlaybackError, obtains the pool and its test accessor, and wraps a mocked Connection in an
 * EnhancedConnection. Each version test declares the JDBC calls the code under test must make,
 * calls validatePlaybackVersion through the accessor for a WRITE action, and then checks the text
 * held by PlaybackError.VERSION_ERROR or UPGRADE_ERROR. The upgrade tests also write small SQL
 * script files into the configuration directory, and their contents reappear as expected execute
 * strings. Each upgrade test deletes one of those files afterwards.
 */
package test.quest.adk.data.store.playback;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.Build;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.Environment;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.data.AlarmRow;
import com.raldaro.adk.data.AlarmRow.ObsoleteAlarmRowFactory;
import com.raldaro.adk.data.AlarmTransaction;
import com.raldaro.adk.data.StateTransaction;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.data.store.EnhancedConnection;
import com.raldaro.adk.data.store.playback.PlaybackAlarmTable.PlaybackAlarmColumn;
import com.raldaro.adk.data.store.playback.PlaybackConnectionPool;
import com.raldaro.adk.data.store.playback.PlaybackConnectionPool.PlaybackConnectionPoolTestAccessor;
import com.raldaro.adk.data.store.playback.PlaybackDataTable.DatabaseAction;
import com.raldaro.adk.data.store.playback.PlaybackError;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.PublishedState;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.Condition;
import com.raldaro.adk.util.FileUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.concurrent.atomic.AtomicInteger;

import org.jmock.Expectations;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.AlarmFixture;
import test.quest.fixtures.EnhancedExpectations;
import test.quest.fixtures.UnitTestUtilities;

/**
 * Abstract so that each subclass decides, through getJDBCConnectionPool, which concrete pool is
 * under test. before() and every test method are final, so a subclass reuses all scenarios
 * unchanged and reaches the mocked agent only through getAgent.
 */
public abstract class PlaybackConnectionPoolTst extends MockBaseClass {
    /**
     * Set only by the ignored deadlock test. The other tests go through testAccessor, which
     * before() obtains from the same pool with the same call.
     */
    private PlaybackConnectionPoolTestAccessor accessor;
    private Connection mockConnection;
    /**
     * JUnit 4 creates a fresh instance for each test, so this field is still null when before()
     * wraps the connection. Only the deadlock test assigns it, and it does so after that wrap.
     */
    private DatabaseAction action;
    private PreparedStatement mockStatement;
    private ResultSet mockResultSet;
    /**
     * Built by the subclass hook in before(), which requires it to be non-null. testAvailable and
     * the deadlock test call it directly; the other tests reach it through testAccessor.
     */
    private PlaybackConnectionPool connPool;
    private PlaybackConnectionPoolTestAccessor testAccessor;
    private Agent agent;
    private Environment env;
    private ConfigurationStore cfgStore;
    /**
     * Passed to every accessor call as the connection under test, so each JDBC call the pool makes
     * lands on mockConnection and must match a declared expectation.
     */
    private EnhancedConnection enhancedConnection;

   
    @Before
    public final void before() throws Exception {
        makeTestThreadSafe();
        agent = mock(Agent.class);
        env = mock(Environment.class);
        cfgStore = mock(ConfigurationStore.class);
        // The PlaybackError constants keep their error text beyond a single test. Several tests
        // assert that this text is null or equals an exact message, so anything left by an earlier
        // test must be cleared first.
        PlaybackError.clearAllErrors();

        // findDefinitionByPath answers only for a path equal to this one and returns the rule
        // definition built below. No expectation is declared for any other path.
        final DefinitionPath defnPath = new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=pkg/RULE=rule");
        final Definition defn = AlarmFixture.createRuleDefinition(defnPath.toString(), "rule", "help", false, "home", false);
        
        // allowing permits any number of calls, including none, so these lookups can happen while
        // the pool is built or later without tying each test to a call count.
        context.checking(new Expectations() {
            {
            allowing(agent).getEnvironment();
            will(returnValue(env));
            allowing(env).getConfigurationStore();
            will(returnValue(cfgStore));
            allowing(cfgStore).findDefinitionByPath(with(equal(defnPath)));
            will(returnValue(defn));           
            }
        });

        // Runs after the agent expectations are declared, so any environment or configuration
        // lookups the pool makes while being built are already permitted.
        connPool = getJDBCConnectionPool(agent);
        assertNotNull("Connection pool was null", connPool);
        testAccessor = connPool.getPlaybackConnectionPoolTestAccessor();
        assertNotNull("Test accessor was null", testAccessor);

        // These mocks are unnamed, so jMock derives their names from the type. Any further
        // PreparedStatement or ResultSet mock in a test must therefore get an explicit name, as
        // the upgrade tests do.
        mockStatement = context.mock(PreparedStatement.class);
        mockResultSet = context.mock(ResultSet.class);
        mockConnection = context.mock(Connection.class);
        // Every test drives the pool through this wrapper. Its action argument is whatever the
        // field holds at this moment, which is null as explained on the field.
        enhancedConnection = new EnhancedConnection(mockConnection, action);
    }

    /**
     * Supplies the pool under test for the mocked agent. before() fails the test if this returns
     * null or if the pool offers no test accessor.
     */
    protected abstract PlaybackConnectionPool getJDBCConnectionPool(Agent agent) throws ADKException;
    
    /**
     * Lets subclasses add their own expectations on the same mocked agent that before()
     * configured.
     */
    protected final Agent getAgent() {
    	return agent;
    }
    
    
    /**
     * Checks that closing the pool from another thread neither blocks on nor releases a connection
     * this thread holds. close must finish within the wait, the lock must still belong to this
     * thread afterwards, and only clearConnection removes it.
     */
    @Ignore
    @Test
    public final void testClearAndCloseDeadlock() throws SQLException {
        accessor = connPool.getPlaybackConnectionPoolTestAccessor();
        action = DatabaseAction.READ;

        // Locks are recorded per action, owning thread name and purpose. That is why the checks
        // below pass Thread.currentThread().getName() together with the same purpose string.
        accessor.lockConnection(action, "Purpose", enhancedConnection);

        // isClosed is expected exactly once, and nothing else is declared on the connection before
        // close runs.
        checking(new EnhancedExpectations() {
            {
                oneOf(mockConnection).isClosed();
                retTrue();
            }
        });

        Thread closeThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // The close expectation is declared inside the close thread, just before
                    // connPool.close(). This allows exactly one close of the underlying connection
                    // for that call.
                    context.checking(new Expectations() {
                        {
                            oneOf(mockConnection).close();
                        }
                    });
                    connPool.close();
                } catch (Exception sqle) {
                    fail(sqle.toString());
                }
            }
        });
        closeThread.setName("closeThread");
        closeThread.start();
        // Checked while the close thread may still be running, so the lock must hold no matter how
        // far close has got.
        assertTrue("Connection was not locked by current thread:",
                accessor.isConnectionLocked(action, Thread.currentThread().getName(), "Purpose"));
        // Polls until the close thread ends, giving it up to 44000 ms. The assertFalse that
        // follows turns a timeout into a test failure.
        UnitTestUtilities.waitForCondition(new Condition() {
            public boolean isTrue() {
                return !closeThread.isAlive();
            }
        }, 44000);
        assertFalse("close thread should be stopped", closeThread.isAlive());
        assertTrue("Connection was not locked by current thread:",
                accessor.isConnectionLocked(action, Thread.currentThread().getName(), "Purpose"));
        // Releasing through clearConnection on the owning thread is the step that finally drops
        // the lock that close left in place.
        connPool.clearConnection(action);
        assertFalse("Connection was locked by current thread:",
                accessor.isConnectionLocked(action, Thread.currentThread().getName(), "Purpose"));
    }
    
    /**
     * When the version query throws, validatePlaybackVersion must not propagate the exception.
     * Instead it records in VERSION_ERROR a fixed prefix, the separator ' : ' and the SQLException
     * message.
     */
    @Test
    public final void testVersionQueryFailure() throws Exception {
        context.checking(new Expectations() {
            {
                oneOf(agent).getAgentID();
                will(returnValue("agentID"));

                oneOf(mockConnection).createStatement();
                will(returnValue(mockStatement));
                // The version SQL comes from the accessor, so this expectation follows whatever
                // statement the pool uses. Nothing on a result set is declared after this call
                // throws.
                oneOf(mockStatement).execute(testAccessor.getVersionSQL());
                will(throwException(new SQLException("test version query execution failure")));
            }
        });
        testAccessor.validatePlaybackVersion(enhancedConnection, DatabaseAction.WRITE);
        
        // Worked example: the SQLException message 'test version query execution failure' becomes
        // the text after 'Verifying version of playback database failed : '.
        assertEquals("verification should fail",
        		"Verifying version of playback database failed : test version query execution failure",
        		PlaybackError.VERSION_ERROR.getErrorText());
    }

    /**
     * Covers resuming an upgrade that is already under way. The stored version is 6, and the
     * upgrade-info stored procedure exists and reports state START for 'agentID (WRITE)'. The
     * expectations therefore skip the START script that testUpgradeSuccess runs and go straight to
     * table creation, followed by the ALARMS, STATES and STORED_PROCS phases, the object script
     * and a final version check.
     */
    @Test
    public final void testUpgradeInProgressSuccess() throws Exception {
        // Installs the mock as the factory AlarmRow uses for rows in the old alarm layout. Each
        // converted row then comes back as mockAlarmRow, so its inserts can be counted.
        ObsoleteAlarmRowFactory mockAlarmFactory = context.mock(AlarmRow.ObsoleteAlarmRowFactory.class);
        AlarmRow.setObsoleteAlarmRowFactory(mockAlarmFactory);

        final AlarmRow mockAlarmRow = context.mock(AlarmRow.class);
        // Named because before() already created an unnamed PreparedStatement mock. The three
        // names keep the alarm insert, the state insert and the per-entity select apart.
        final PreparedStatement mockInsertAlarmStatement = context.mock(PreparedStatement.class, "insertAlarmStatement");
        final PreparedStatement mockInsertStateStatement = context.mock(PreparedStatement.class, "insertStateStatement");
        final PreparedStatement mockSelectStatement = context.mock(PreparedStatement.class, "selectStatement");
        final ResultSet mockAlarmsResultSet = context.mock(ResultSet.class, "alarmsResultSet");
        
        // expectedVersion is what the final check must read back. actualVersion is the stored
        // version that sends validation down the upgrade path.
        final int expectedVersion = Build.getPlaybackVersion();
        final int actualVersion = 6;
        
        // setup files
        boolean createdConf = false;
        File confDir = new File("./conf");
        // createdConf becomes true only when ./conf is missing. The empty then-branch means mkdir
        // runs only in that case, and the flag later decides whether the finally block removes the
        // directory.
        if (!(createdConf = !confDir.exists())) {
        } else {
            confDir.mkdir();
        }
        // CreateAlarmAndStateTables.sql supplies 'select 1' and UpgradePlaybackDatabaseObjects.sql
        // supplies 'select 2'. Each of these strings reappears verbatim in an execute expectation
        // below. The finally block deletes through ./conf paths, so getConfDirectory() is expected
        // to resolve to that same directory.
        FileUtils.writeFile(AgentProperties.getConfDirectory() + File.separator + "CreateAlarmAndStateTables.sql",
                "select 1");
        // Per-phase template. With the mocked agent id 'agentID' and this WRITE validation, the
        // ALARMS phase expects exactly select 'agentID (WRITE)' as AgentID, 'ALARMS' as
        // UpgradeState.
        FileUtils.writeFile(AgentProperties.getConfDirectory() + File.separator + "SetupPlaybackUpgrade.sql",
                "select '{{AGENT_ID}}' as AgentID, '{{UPGRADE_STATE}}' as UpgradeState");
        FileUtils.writeFile(AgentProperties.getConfDirectory() + File.separator + "UpgradePlaybackDatabaseObjects.sql",
                "select 2");
        // Declared before the main block. It fixes the rows returned by the per-entity alarm query
        // and yields the timestamp the state insert must carry.
        final long timestamp = setupLoadAlarmExpectations(mockAlarmsResultSet, 2);

        try {
            
            context.checking(new EnhancedExpectations() {
                {
                    oneOf(agent).getAgentID();
                    will(returnValue("agentID"));

                    // PlaybackVersionManager.lockDatabase
                    oneOf(mockConnection).createStatement();
                    will(returnValue(mockStatement));
                    // Validation opens by reading the stored schema version with the accessor's
                    // SQL. getInt(1) returns actualVersion, and the expectations that follow treat
                    // that value as needing an upgrade.
                    oneOf(mockStatement).execute(testAccessor.getVersionSQL());
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockStatement).getResultSet();
                    will(returnValue(mockResultSet));
                    oneOf(mockResultSet).next();
                    oneOf(mockResultSet).getInt(1);
                    will(returnValue(actualVersion));

                    // closeQueryItems
                    allowing(mockStatement).getUpdateCount();
                    // These allowing clauses make draining remaining results permissive for the
                    // whole test. Every getUpdateCount returns -1 and every getMoreResults returns
                    // false, the JDBC signal that no results remain, however often statements are
                    // closed.
                    ret(-1);

                    allowing(mockStatement).getMoreResults();
                    retFalse();
                    // Each oneOf close on the shared mockStatement adds one permitted call, and
                    // identical declarations across phases add up. Adding or removing a phase
                    // means adjusting these counts.
                    oneOf(mockStatement).close();

                    // check for StartUpgrade stored procedure
                    oneOf(mockConnection).createStatement();
                    will(returnValue(mockStatement));
                    // Asks whether the upgrade-info stored procedure exists. The single row's
                    // Exists column is read as a string, and the value 'true' here leads to the
                    // procedure being executed below.
                    oneOf(mockStatement).execute(testAccessor.getUpgradeInfoSPExistsSQL());
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockStatement).getResultSet();
                    will(returnValue(mockResultSet));
                    oneOf(mockResultSet).next();
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockResultSet).getString("Exists");
                    will(returnValue("true"));
                    oneOf(mockResultSet).next();
                    will(returnValue(Boolean.FALSE));
                    oneOf(mockStatement).close();

                    // PlaybackVersionManager.upgradeInProgress
                    oneOf(mockConnection).createStatement();
                    will(returnValue(mockStatement));
                    // The procedure is invoked as 'exec ' followed by the accessor's SQL. Its row
                    // says the upgrade reached START under 'agentID (WRITE)', the same id this run
                    // uses, and the run continues from that state.
                    oneOf(mockStatement).execute("exec " + testAccessor.getUpgradeInfoSPSQL());
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockStatement).getResultSet();
                    will(returnValue(mockResultSet));
                    oneOf(mockResultSet).next();
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockResultSet).getString("UpgradeState");
                    will(returnValue("START"));
                    oneOf(mockResultSet).getString("AgentID");
                    will(returnValue("agentID (WRITE)"));
                    oneOf(mockResultSet).next();
                    will(returnValue(Boolean.FALSE));
                    oneOf(mockStatement).close();

                    // lockDatabase
                    oneOf(mockConnection).getAutoCommit();
                    // Lock pattern: auto-commit and isolation are read first, and auto-commit is
                    // forced on for the script. Afterwards setAutoCommit and
                    // setTransactionIsolation put back the values that were read, here true and
                    // READ_COMMITTED. testUpgradeFailure shows a saved false being restored.
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockConnection).getTransactionIsolation();
                    ret(Connection.TRANSACTION_READ_COMMITTED);
                    oneOf(mockConnection).setAutoCommit(true);

                    // executeSimpleSQL
                    oneOf(mockConnection).createStatement();
                    will(returnValue(mockStatement));
                    // 'select 1' is the text of CreateAlarmAndStateTables.sql. It runs without the
                    // single-user bracket that the phase scripts get.
                    oneOf(mockStatement).execute("select 1");
                    oneOf(mockConnection).isClosed();
                    will(returnValue(Boolean.FALSE));
                    // closeQueryItems
                    oneOf(mockStatement).close();

                    oneOf(mockConnection).setAutoCommit(true);
                    oneOf(mockConnection).setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                    oneOf(mockConnection).getAutoCommit();
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockConnection).getTransactionIsolation();
                    ret(Connection.TRANSACTION_READ_COMMITTED);
                    oneOf(mockConnection).setAutoCommit(true);

                    // executeSimpleSQL
                    oneOf(mockConnection).createStatement();
                    will(returnValue(mockStatement));
                    // Each phase script is bracketed. The code switches to master and sets the
                    // database single-user, runs the filled template, then switches to master
                    // again, returns the database to multi-user and switches back. USE [master] is
                    // therefore declared twice per phase.
                    oneOf(mockStatement).execute("USE [master]");
                    oneOf(mockStatement).execute("ALTER DATABASE [testDatabase] SET SINGLE_USER WITH ROLLBACK IMMEDIATE");
                    // ALARMS phase: the template with agent id 'agentID (WRITE)' and state ALARMS
                    // filled in.
                    oneOf(mockStatement).execute("select '" + "agentID (WRITE)"
                            + "' as AgentID, 'ALARMS' as UpgradeState");
                    oneOf(mockConnection).isClosed();
                    will(returnValue(Boolean.FALSE));
                    oneOf(mockStatement).execute("USE [master]");
                    oneOf(mockStatement).execute("ALTER DATABASE [testDatabase] SET MULTI_USER WITH ROLLBACK IMMEDIATE");
                    oneOf(mockStatement).execute("USE [testDatabase]");
                    // closeQueryItems
                    oneOf(mockStatement).close();

                    oneOf(mockConnection).setAutoCommit(true);
                    oneOf(mockConnection).setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

                    // upgradeState - creating temp tables
                    oneOf(mockConnection).getAutoCommit();
                    // Alarm conversion runs on a forward-only, updatable statement whose cursor is
                    // held over commit, with auto-commit turned off. This lets rows be deleted
                    // through the cursor while the converted inserts are committed together.
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockConnection).getTransactionIsolation();
                    ret(Connection.TRANSACTION_READ_COMMITTED);
                    oneOf(mockConnection)
                            .createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE,
                                    ResultSet.HOLD_CURSORS_OVER_COMMIT);
                    will(returnValue(mockStatement));
                    oneOf(mockConnection).setAutoCommit(false);
                    oneOf(mockStatement).executeQuery(testAccessor.getSelectAlarmsSQL());
                    will(returnValue(mockResultSet));
                    // Trace for two old rows. next() returns true, the factory converts the row,
                    // the row is inserted with the single prepared statement, and the cursor row
                    // is deleted; then the same again. next() then returns false, which ends the
                    // loop, followed by one commit and the closing of both statements.
                    exactly(2).of(mockResultSet).next();
                    will(returnValue(Boolean.TRUE));
                    exactly(2).of(mockAlarmFactory).fromObsoletePlaybackData(cfgStore, mockResultSet);
                    will(returnValue(mockAlarmRow));
                    oneOf(mockAlarmRow).getInsertSQL();
                    will(returnValue(AlarmTransaction.INSERT_SQL));
                    // getInsertSQL and prepareStatement are each declared once against two
                    // inserts. The prepared statement must therefore be created once and reused
                    // for every converted row.
                    oneOf(mockConnection).prepareStatement(AlarmTransaction.INSERT_SQL);
                    will(returnValue(mockInsertAlarmStatement));
                    // Each insert receives null, the shared prepared statement, the agent id
                    // 'agentID' without the action suffix, and 0.
                    exactly(2).of(mockAlarmRow).insert(null, mockInsertAlarmStatement, "agentID", 0);
                    exactly(2).of(mockResultSet).deleteRow();
                    oneOf(mockResultSet).next();
                    will(returnValue(Boolean.FALSE));
                    oneOf(mockConnection).commit();
                    oneOf(mockStatement).close();
                    oneOf(mockInsertAlarmStatement).close();
                    oneOf(mockConnection).setAutoCommit(true);
                    oneOf(mockConnection).setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

                    // upgradeState
                    oneOf(mockConnection).getAutoCommit();
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockConnection).getTransactionIsolation();
                    ret(Connection.TRANSACTION_READ_COMMITTED);
                    oneOf(mockConnection).setAutoCommit(true);

                    // executeSimpleSQL
                    oneOf(mockConnection).createStatement();
                    will(returnValue(mockStatement));
                    oneOf(mockStatement).execute("USE [master]");
                    oneOf(mockStatement).execute("ALTER DATABASE [testDatabase] SET SINGLE_USER WITH ROLLBACK IMMEDIATE");
                    // STATES phase marker, bracketed the same way as the ALARMS phase.
                    oneOf(mockStatement).execute("select '" + "agentID (WRITE)"
                            + "' as AgentID, 'STATES' as UpgradeState");
                    oneOf(mockConnection).isClosed();
                    will(returnValue(Boolean.FALSE));
                    oneOf(mockStatement).execute("USE [master]");
                    oneOf(mockStatement).execute("ALTER DATABASE [testDatabase] SET MULTI_USER WITH ROLLBACK IMMEDIATE");
                    oneOf(mockStatement).execute("USE [testDatabase]");
                    // closeQueryItems
                    oneOf(mockStatement).close();

                    oneOf(mockConnection).setAutoCommit(true);
                    oneOf(mockConnection).setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

                    // dropAndCreatePlaybackTables
                    oneOf(mockConnection).getAutoCommit();
                    // State rebuild: existing state rows are deleted and committed. Then, with
                    // auto-commit off, the entities that have alarms are listed, and the mock
                    // yields exactly one, 'meName'.
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockConnection).getTransactionIsolation();
                    ret(Connection.TRANSACTION_READ_COMMITTED);

                    oneOf(mockConnection).createStatement();
                    will(returnValue(mockStatement));
                    oneOf(mockStatement).executeUpdate(testAccessor.getDeleteStatesSQL());
                    oneOf(mockConnection).commit();

                    oneOf(mockConnection).setAutoCommit(false);
                    oneOf(mockStatement).executeQuery(testAccessor.getSelectAlarmMEsSQL());
                    will(returnValue(mockResultSet));
                    oneOf(mockResultSet).next();
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockResultSet).getString(1);
                    will(returnValue("meName"));

                    // insertRowsInStateTable
                    oneOf(mockConnection).createStatement();
                    will(returnValue(mockSelectStatement));
                    // The per-entity alarm query is built by replacing every '?' in the accessor's
                    // SQL with the entity name and is run on a plain statement. It returns the
                    // rows set up by setupLoadAlarmExpectations.
                    oneOf(mockSelectStatement).executeQuery(testAccessor.getSelectMEAlrmsSQL().replace("?", "meName"));
                    will(returnValue(mockAlarmsResultSet));
                    // One state row is expected for meName out of the two alarm rows. It carries
                    // the agent id, the alarms' timestamp, the entity name, DISABLED state and
                    // severity, and true, which matches the '_medisabled' row with DISABLED
                    // severity that the helper supplies.
                    oneOf(mockConnection).prepareStatement(StateTransaction.INSERT_SQL);
                    will(returnValue(mockInsertStateStatement));
                    oneOf(mockInsertStateStatement).clearParameters();
                    oneOf(mockInsertStateStatement).setString(1, "agentID");
                    // new Timestamp(timestamp) equals the helper's LAST_RAISED value, so the state
                    // row takes its time from the alarm rows, ten minutes before the test started.
                    oneOf(mockInsertStateStatement).setTimestamp(2, new Timestamp(timestamp));
                    oneOf(mockInsertStateStatement).setString(3, "meName");
                    oneOf(mockInsertStateStatement).setInt(4, PublishedState.DISABLED.getValue());
                    oneOf(mockInsertStateStatement).setInt(5, Severity.DISABLED.ordinal());
                    oneOf(mockInsertStateStatement).setBoolean(6, true);
                    oneOf(mockInsertStateStatement).executeUpdate();
                    will(returnValue(1));
                    oneOf(mockResultSet).next();
                    will(returnValue(Boolean.FALSE));

                    // cleanup
                    oneOf(mockConnection).commit();
                    // Once the entity loop ends, a single commit covers the state inserts and both
                    // per-entity statements are closed.
                    oneOf(mockInsertStateStatement).close();
                    oneOf(mockSelectStatement).close();

                    // stored procs
                    oneOf(mockStatement).close();

                    oneOf(mockConnection).setAutoCommit(true);
                    oneOf(mockConnection).setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                    oneOf(mockConnection).getAutoCommit();
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockConnection).getTransactionIsolation();
                    ret(Connection.TRANSACTION_READ_COMMITTED);
                    oneOf(mockConnection).setAutoCommit(true);

                    // createStoredProcedures
                    oneOf(mockConnection).createStatement();
                    will(returnValue(mockStatement));
                    oneOf(mockStatement).execute("USE [master]");
                    oneOf(mockStatement).execute("ALTER DATABASE [testDatabase] SET SINGLE_USER WITH ROLLBACK IMMEDIATE");
                    // STORED_PROCS phase marker, bracketed like the other phases.
                    oneOf(mockStatement).execute("select '" + "agentID (WRITE)"
                            + "' as AgentID, 'STORED_PROCS' as UpgradeState");
                    oneOf(mockConnection).isClosed();
                    will(returnValue(Boolean.FALSE));
                    oneOf(mockStatement).execute("USE [master]");
                    oneOf(mockStatement).execute("ALTER DATABASE [testDatabase] SET MULTI_USER WITH ROLLBACK IMMEDIATE");
                    oneOf(mockStatement).execute("USE [testDatabase]");
                    // closeQueryItems
                    oneOf(mockStatement).close();

                    oneOf(mockConnection).setAutoCommit(true);
                    oneOf(mockConnection).setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

                    // upgradeState
                    oneOf(mockConnection).getAutoCommit();
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockConnection).getTransactionIsolation();
                    ret(Connection.TRANSACTION_READ_COMMITTED);
                    oneOf(mockConnection).setAutoCommit(true);

                    // executeSQLScript
                    oneOf(mockConnection).createStatement();
                    will(returnValue(mockStatement));
                    oneOf(mockStatement).execute("USE [master]");
                    oneOf(mockStatement).execute("ALTER DATABASE [testDatabase] SET SINGLE_USER WITH ROLLBACK IMMEDIATE");
                    // 'select 2' is the text of UpgradePlaybackDatabaseObjects.sql and runs inside
                    // the same single-user bracket.
                    oneOf(mockStatement).execute("select 2");
                    oneOf(mockConnection).isClosed();
                    will(returnValue(Boolean.FALSE));
                    oneOf(mockStatement).execute("USE [master]");
                    oneOf(mockStatement).execute("ALTER DATABASE [testDatabase] SET MULTI_USER WITH ROLLBACK IMMEDIATE");
                    oneOf(mockStatement).execute("USE [testDatabase]");
                    // closeQueryItems
                    oneOf(mockStatement).close();

                    // unlockDatabase
                    oneOf(mockConnection).setAutoCommit(true);
                    // Final restore of auto-commit and isolation after the last script.
                    oneOf(mockConnection).setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

                    // verifySchema
                    //verify version of playback DB
                    oneOf(mockConnection).createStatement();
                    // The final check reads the version again. Returning expectedVersion here lets
                    // the run finish with neither UPGRADE_ERROR nor VERSION_ERROR set.
                    will(returnValue(mockStatement));
                    oneOf(mockStatement).execute(testAccessor.getVersionSQL());
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockStatement).getResultSet();
                    will(returnValue(mockResultSet));
                    oneOf(mockResultSet).next();
                    oneOf(mockResultSet).getInt(1);
                    will(returnValue(expectedVersion));
                    oneOf(mockStatement).close();
                }
            });

            // test
            testAccessor.validatePlaybackVersion(enhancedConnection, DatabaseAction.WRITE);
            // Null text for both errors is the success signal, and it depends on before() having
            // cleared them.
            assertEquals("no error should be raised.", null, PlaybackError.UPGRADE_ERROR.getErrorText());
            assertEquals("no error should be raised.", null, PlaybackError.VERSION_ERROR.getErrorText());
        } finally {
            // Only this script file is removed. The directory itself is removed only when this
            // test created it.
            FileUtils.delete("./conf/UpgradePlaybackDatabaseObjects.sql");
            if (createdConf) {
                FileUtils.delete("./conf");
            }
        }
    }

	/**
	 * Declares the reads that a converted alarm query makes for count rows, and returns the
	 * millisecond time shared by their timestamp columns. Callers pass 2 and feed the result set
	 * to the per-entity alarm query.
	 */
	private long setupLoadAlarmExpectations(final ResultSet mockAlarmsResultSet, final int count)
			throws Exception {
		// Ten minutes (600000 ms) before now, fixed once so that every timestamp column and the
		// expected state insert agree.
		final Timestamp timestamp = new Timestamp(System.currentTimeMillis() - 600000L);
		// getAndIncrement runs while the expectation block is being built, not on each call. As a
		// result, every alarm name after the first returns alarmName0 and every key returns key1.
		final AtomicInteger ndx = new AtomicInteger(0);
        // next() is true count times and then false once, through the last declaration. For count
        // 2, a reader sees two rows and stops.
        context.checking(new Expectations() {
        	{
		// loadAlarms - create temp tables
		exactly(count).of(mockAlarmsResultSet).next();
		will(returnValue(Boolean.TRUE));
		exactly(count).of(mockAlarmsResultSet).getTimestamp(PlaybackAlarmColumn.LAST_RAISED.getColumnName());
		will(returnValue(timestamp));
		exactly(count).of(mockAlarmsResultSet).getString(PlaybackAlarmColumn.ME_NAME.getColumnName());
		will(returnValue("meName"));
		exactly(count).of(mockAlarmsResultSet).getString(PlaybackAlarmColumn.PACKAGE_NAME.getColumnName());
		will(returnValue("pkgName"));
		// The first ALARM_NAME read returns '_medisabled' and the remaining count - 1 reads return
		// alarmName0. For count 2 that is one of each.
		oneOf(mockAlarmsResultSet).getString(PlaybackAlarmColumn.ALARM_NAME.getColumnName());
		will(returnValue("_medisabled"));
		exactly(count - 1).of(mockAlarmsResultSet).getString(PlaybackAlarmColumn.ALARM_NAME.getColumnName());
		will(returnValue("alarmName" + ndx.getAndIncrement()));
		exactly(count).of(mockAlarmsResultSet).getInt(PlaybackAlarmColumn.TYPE.getColumnName());
		will(returnValue(AlarmType.ALARM.ordinal()));
		exactly(count).of(mockAlarmsResultSet).getString(PlaybackAlarmColumn.KEY.getColumnName());
		will(returnValue("key" + ndx.getAndIncrement()));
		exactly(count).of(mockAlarmsResultSet).getString(PlaybackAlarmColumn.PRETTY_KEY.getColumnName());
		will(returnValue("prettyKey"));
		// Severity follows the same split: DISABLED on the first read and HIGH on the remaining
		// count - 1 reads.
		oneOf(mockAlarmsResultSet).getInt(PlaybackAlarmColumn.SEVERITY.getColumnName());
		will(returnValue(Severity.DISABLED.ordinal()));
		exactly(count - 1).of(mockAlarmsResultSet).getInt(PlaybackAlarmColumn.SEVERITY.getColumnName());
		will(returnValue(Severity.HIGH.ordinal()));
		exactly(count).of(mockAlarmsResultSet).getString(PlaybackAlarmColumn.ERROR_TEXT.getColumnName());
		will(returnValue("errorText"));
		exactly(count).of(mockAlarmsResultSet).getString(PlaybackAlarmColumn.ERROR_CODE.getColumnName());
		will(returnValue("errorCode"));
		exactly(count).of(mockAlarmsResultSet).getBoolean(PlaybackAlarmColumn.SNOOZED.getColumnName());
		will(returnValue(Boolean.FALSE));
		exactly(count).of(mockAlarmsResultSet).getString(PlaybackAlarmColumn.SNOOZED_BY.getColumnName());
		will(returnValue("snoozedBy"));
		exactly(count).of(mockAlarmsResultSet).getTimestamp(PlaybackAlarmColumn.SNOOZED_UNTIL.getColumnName());
		will(returnValue(new Timestamp(0)));
		exactly(count).of(mockAlarmsResultSet).getTimestamp(PlaybackAlarmColumn.FIRST_RAISED.getColumnName());
		will(returnValue(timestamp));
		// A second LAST_RAISED declaration. Together with the earlier one it permits 2 * count
		// reads, four for count 2, all returning the same timestamp.
		exactly(count).of(mockAlarmsResultSet).getTimestamp(PlaybackAlarmColumn.LAST_RAISED.getColumnName());
		will(returnValue(timestamp));
		exactly(count).of(mockAlarmsResultSet).getBoolean(
				PlaybackAlarmColumn.REQUIRES_ACKNOWLEDGEMENT.getColumnName());
		will(returnValue(Boolean.FALSE));
		exactly(count).of(mockAlarmsResultSet).getTimestamp(PlaybackAlarmColumn.TIME_ACKNOWLEDGED.getColumnName());
		will(returnValue(timestamp));
		exactly(count).of(mockAlarmsResultSet).getTimestamp(
				PlaybackAlarmColumn.TIME_CONDITION_CLEARED.getColumnName());
		will(returnValue(timestamp));
		exactly(count).of(mockAlarmsResultSet).getBoolean(PlaybackAlarmColumn.ACKNOWLEDGED.getColumnName());
		will(returnValue(Boolean.FALSE));
		exactly(count).of(mockAlarmsResultSet).getString(PlaybackAlarmColumn.ACKNOWLEDGED_BY.getColumnName());
		will(returnValue("acknowledged"));
		exactly(count).of(mockAlarmsResultSet).getString(
				PlaybackAlarmColumn.ACKNOWLEDGED_COMMENT.getColumnName());
		will(returnValue("acknowledgedComment"));
		exactly(count).of(mockAlarmsResultSet).getInt(PlaybackAlarmColumn.OCCURENCES.getColumnName());
		will(returnValue(1));
		exactly(count).of(mockAlarmsResultSet).getLong(PlaybackAlarmColumn.ALARM_ID.getColumnName());
		will(returnValue(1L));
		oneOf(mockAlarmsResultSet).next();
		will(returnValue(Boolean.FALSE));
        	}
        });
		// Callers rebuild a Timestamp from this value for the state insert expectation.
		return timestamp.getTime();
	}
    
    /**
     * Covers a full upgrade from version 5 with no upgrade already under way. The stored procedure
     * check reports 'false', so the START template runs first, followed by the same steps as
     * testUpgradeInProgressSuccess.
     */
    @Test
    public final void testUpgradeSuccess() throws Exception {
        ObsoleteAlarmRowFactory mockAlarmFactory = context.mock(AlarmRow.ObsoleteAlarmRowFactory.class);
        AlarmRow.setObsoleteAlarmRowFactory(mockAlarmFactory);

        final AlarmRow mockAlarmRow = context.mock(AlarmRow.class);
        final PreparedStatement mockInsertAlarmStatement = context.mock(PreparedStatement.class, "insertAlarmStatement");
        final PreparedStatement mockInsertStateStatement = context.mock(PreparedStatement.class, "insertStateStatement");
        final PreparedStatement mockSelectStatement = context.mock(PreparedStatement.class, "selectStatement");
        final ResultSet mockAlarmsResultSet = context.mock(ResultSet.class, "alarmsResultSet");
        
        final int expectedVersion = Build.getPlaybackVersion();
        // Version 5 is stored here. Only the START phase and the lack of an in-progress record
        // differ from the version 6 test.
        final int actualVersion = 5;
        
        // setup files
        boolean createdConf = false;
        File confDir = new File("./conf");
        if (!(createdConf = !confDir.exists())) {
        } else {
            confDir.mkdir();
        }
        FileUtils.writeFile(AgentProperties.getConfDirectory() + File.separator + "CreateAlarmAndStateTables.sql",
                "select 1");
        FileUtils.writeFile(AgentProperties.getConfDirectory() + File.separator + "SetupPlaybackUpgrade.sql",
                "select '{{AGENT_ID}}' as AgentID, '{{UPGRADE_STATE}}' as UpgradeState");
        FileUtils.writeFile(AgentProperties.getConfDirectory() + File.separator + "UpgradePlaybackDatabaseObjects.sql",
                "select 2");
        final long timestamp = setupLoadAlarmExpectations(mockAlarmsResultSet, 2);

        try {
            
            context.checking(new EnhancedExpectations() {
                {
                    oneOf(agent).getAgentID();
                    will(returnValue("agentID"));

                    // PlaybackVersionManager.lockDatabase
                    oneOf(mockConnection).createStatement();
                    will(returnValue(mockStatement));
                    oneOf(mockStatement).execute(testAccessor.getVersionSQL());
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockStatement).getResultSet();
                    will(returnValue(mockResultSet));
                    oneOf(mockResultSet).next();
                    oneOf(mockResultSet).getInt(1);
                    will(returnValue(actualVersion)); // will cause upgrade to run

                    // closeQueryItems
                    allowing(mockStatement).getUpdateCount();
                    ret(-1);

                    allowing(mockStatement).getMoreResults();
                    retFalse();
                    oneOf(mockStatement).close();

                    // check for StartUpgrade stored procedure
                    oneOf(mockConnection).createStatement();
                    will(returnValue(mockStatement));
                    oneOf(mockStatement).execute(testAccessor.getUpgradeInfoSPExistsSQL());
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockStatement).getResultSet();
                    will(returnValue(mockResultSet));
                    oneOf(mockResultSet).next();
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockResultSet).getString("Exists");
                    will(returnValue("false")); // does not exist will force creation
                    // With 'false', no 'exec' of the upgrade-info procedure is declared, so the
                    // code must go straight to the START phase.
                    oneOf(mockResultSet).next();
                    will(returnValue(Boolean.FALSE));
                    oneOf(mockStatement).close();

                    // PlaybackVersionManager.upgradeInProgress
                    oneOf(mockConnection).getAutoCommit();
                    // START phase: lock, run the template with state START inside the single-user
                    // bracket, then restore the connection settings.
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockConnection).getTransactionIsolation();
                    ret(Connection.TRANSACTION_READ_COMMITTED);
                    oneOf(mockConnection).setAutoCommit(true);

                    // executeScript
                    //   executeUserSQL
                    oneOf(mockConnection).createStatement();
                    will(returnValue(mockStatement));
                    //   executeSimpleSQL
                    oneOf(mockStatement).execute("USE [master]");
                    oneOf(mockStatement).execute("ALTER DATABASE [testDatabase] SET SINGLE_USER WITH ROLLBACK IMMEDIATE");
                    // Worked example: the template filled with 'agentID (WRITE)' and START.
                    oneOf(mockStatement).execute("select '" + "agentID (WRITE)"
                            + "' as AgentID, 'START' as UpgradeState");
                    oneOf(mockConnection).isClosed();
                    will(returnValue(Boolean.FALSE));
                    //   unlockDatabase
                    oneOf(mockStatement).execute("USE [master]");
                    oneOf(mockStatement).execute("ALTER DATABASE [testDatabase] SET MULTI_USER WITH ROLLBACK IMMEDIATE");
                    oneOf(mockStatement).execute("USE [testDatabase]");
                    oneOf(mockStatement).close(); // executeUserSQL
                    oneOf(mockConnection).setAutoCommit(true);
                    oneOf(mockConnection).setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                    //   lockDatabase
                    oneOf(mockConnection).getAutoCommit();
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockConnection).getTransactionIsolation();
                    ret(Connection.TRANSACTION_READ_COMMITTED);
                    oneOf(mockConnection).setAutoCommit(true);
                    
                    //   executeSimpleSQL
                    oneOf(mockConnection).createStatement();
                    will(returnValue(mockStatement));
                    // Table creation from CreateAlarmAndStateTables.sql runs after START, just as
                    // in the in-progress test.
                    oneOf(mockStatement).execute("select 1");
                    oneOf(mockConnection).isClosed();
                    will(returnValue(Boolean.FALSE));
                    //      closeQueryItems
                    oneOf(mockStatement).close();
                    //   unlockDatabase
                    oneOf(mockConnection).setAutoCommit(true);
                    oneOf(mockConnection).setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                    //  end executeSimpleSQL
                    
                    // lockDatabase
                    oneOf(mockConnection).getAutoCommit();
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockConnection).getTransactionIsolation();
                    ret(Connection.TRANSACTION_READ_COMMITTED);
                    oneOf(mockConnection).setAutoCommit(true);

                    // executeSimpleSQL
                    oneOf(mockConnection).createStatement();
                    will(returnValue(mockStatement));
                    oneOf(mockStatement).execute("USE [master]");
                    oneOf(mockStatement).execute("ALTER DATABASE [testDatabase] SET SINGLE_USER WITH ROLLBACK IMMEDIATE");
                    oneOf(mockStatement).execute("select '" + "agentID (WRITE)"
                            + "' as AgentID, 'ALARMS' as UpgradeState");
                    oneOf(mockConnection).isClosed();
                    will(returnValue(Boolean.FALSE));
                    oneOf(mockStatement).execute("USE [master]");
                    oneOf(mockStatement).execute("ALTER DATABASE [testDatabase] SET MULTI_USER WITH ROLLBACK IMMEDIATE");
                    oneOf(mockStatement).execute("USE [testDatabase]");
                    // closeQueryItems
                    oneOf(mockStatement).close();

                    oneOf(mockConnection).setAutoCommit(true);
                    oneOf(mockConnection).setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

                    // upgradeState - creating temp tables
                    oneOf(mockConnection).getAutoCommit();
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockConnection).getTransactionIsolation();
                    ret(Connection.TRANSACTION_READ_COMMITTED);
                    oneOf(mockConnection)
                            .createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE,
                                    ResultSet.HOLD_CURSORS_OVER_COMMIT);
                    will(returnValue(mockStatement));
                    // From here on, the alarm conversion, STATES phase, state rebuild,
                    // STORED_PROCS phase, object script and final check repeat the in-progress
                    // test call for call.
                    oneOf(mockConnection).setAutoCommit(false);
                    oneOf(mockStatement).executeQuery(testAccessor.getSelectAlarmsSQL());
                    will(returnValue(mockResultSet));
                    exactly(2).of(mockResultSet).next();
                    will(returnValue(Boolean.TRUE));
                    exactly(2).of(mockAlarmFactory).fromObsoletePlaybackData(cfgStore, mockResultSet);
                    will(returnValue(mockAlarmRow));
                    oneOf(mockAlarmRow).getInsertSQL();
                    will(returnValue(AlarmTransaction.INSERT_SQL));
                    oneOf(mockConnection).prepareStatement(AlarmTransaction.INSERT_SQL);
                    will(returnValue(mockInsertAlarmStatement));
                    exactly(2).of(mockAlarmRow).insert(null, mockInsertAlarmStatement, "agentID", 0);
                    exactly(2).of(mockResultSet).deleteRow();
                    oneOf(mockResultSet).next();
                    will(returnValue(Boolean.FALSE));
                    oneOf(mockConnection).commit();
                    oneOf(mockStatement).close();
                    oneOf(mockInsertAlarmStatement).close();
                    oneOf(mockConnection).setAutoCommit(true);
                    oneOf(mockConnection).setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

                    // upgradeState
                    oneOf(mockConnection).getAutoCommit();
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockConnection).getTransactionIsolation();
                    ret(Connection.TRANSACTION_READ_COMMITTED);
                    oneOf(mockConnection).setAutoCommit(true);

                    // executeSimpleSQL
                    oneOf(mockConnection).createStatement();
                    will(returnValue(mockStatement));
                    oneOf(mockStatement).execute("USE [master]");
                    oneOf(mockStatement).execute("ALTER DATABASE [testDatabase] SET SINGLE_USER WITH ROLLBACK IMMEDIATE");
                    oneOf(mockStatement).execute("select '" + "agentID (WRITE)"
                            + "' as AgentID, 'STATES' as UpgradeState");
                    oneOf(mockConnection).isClosed();
                    will(returnValue(Boolean.FALSE));
                    oneOf(mockStatement).execute("USE [master]");
                    oneOf(mockStatement).execute("ALTER DATABASE [testDatabase] SET MULTI_USER WITH ROLLBACK IMMEDIATE");
                    oneOf(mockStatement).execute("USE [testDatabase]");
                    // closeQueryItems
                    oneOf(mockStatement).close();

                    oneOf(mockConnection).setAutoCommit(true);
                    oneOf(mockConnection).setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

                    // dropAndCreatePlaybackTables
                    oneOf(mockConnection).getAutoCommit();
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockConnection).getTransactionIsolation();
                    ret(Connection.TRANSACTION_READ_COMMITTED);

                    oneOf(mockConnection).createStatement();
                    will(returnValue(mockStatement));
                    oneOf(mockStatement).executeUpdate(testAccessor.getDeleteStatesSQL());
                    oneOf(mockConnection).commit();

                    oneOf(mockConnection).setAutoCommit(false);
                    oneOf(mockStatement).executeQuery(testAccessor.getSelectAlarmMEsSQL());
                    will(returnValue(mockResultSet));
                    oneOf(mockResultSet).next();
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockResultSet).getString(1);
                    will(returnValue("meName"));

                    // insertRowsInStateTable
                    oneOf(mockConnection).createStatement();
                    will(returnValue(mockSelectStatement));
                    oneOf(mockSelectStatement).executeQuery(testAccessor.getSelectMEAlrmsSQL().replace("?", "meName"));
                    will(returnValue(mockAlarmsResultSet));
                    oneOf(mockConnection).prepareStatement(StateTransaction.INSERT_SQL);
                    will(returnValue(mockInsertStateStatement));
                    oneOf(mockInsertStateStatement).clearParameters();
                    oneOf(mockInsertStateStatement).setString(1, "agentID");
                    oneOf(mockInsertStateStatement).setTimestamp(2, new Timestamp(timestamp));
                    oneOf(mockInsertStateStatement).setString(3, "meName");
                    oneOf(mockInsertStateStatement).setInt(4, PublishedState.DISABLED.getValue());
                    oneOf(mockInsertStateStatement).setInt(5, Severity.DISABLED.ordinal());
                    oneOf(mockInsertStateStatement).setBoolean(6, true);
                    oneOf(mockInsertStateStatement).executeUpdate();
                    will(returnValue(1));
                    oneOf(mockResultSet).next();
                    will(returnValue(Boolean.FALSE));

                    // cleanup
                    oneOf(mockConnection).commit();
                    oneOf(mockInsertStateStatement).close();
                    oneOf(mockSelectStatement).close();

                    // stored procs
                    oneOf(mockStatement).close();

                    oneOf(mockConnection).setAutoCommit(true);
                    oneOf(mockConnection).setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                    oneOf(mockConnection).getAutoCommit();
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockConnection).getTransactionIsolation();
                    ret(Connection.TRANSACTION_READ_COMMITTED);
                    oneOf(mockConnection).setAutoCommit(true);

                    // createStoredProcedures
                    oneOf(mockConnection).createStatement();
                    will(returnValue(mockStatement));
                    oneOf(mockStatement).execute("USE [master]");
                    oneOf(mockStatement).execute("ALTER DATABASE [testDatabase] SET SINGLE_USER WITH ROLLBACK IMMEDIATE");
                    oneOf(mockStatement).execute("select '" + "agentID (WRITE)"
                            + "' as AgentID, 'STORED_PROCS' as UpgradeState");
                    oneOf(mockConnection).isClosed();
                    will(returnValue(Boolean.FALSE));
                    oneOf(mockStatement).execute("USE [master]");
                    oneOf(mockStatement).execute("ALTER DATABASE [testDatabase] SET MULTI_USER WITH ROLLBACK IMMEDIATE");
                    oneOf(mockStatement).execute("USE [testDatabase]");
                    // closeQueryItems
                    oneOf(mockStatement).close();

                    oneOf(mockConnection).setAutoCommit(true);
                    oneOf(mockConnection).setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

                    // upgradeState
                    oneOf(mockConnection).getAutoCommit();
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockConnection).getTransactionIsolation();
                    ret(Connection.TRANSACTION_READ_COMMITTED);
                    oneOf(mockConnection).setAutoCommit(true);

                    // executeSQLScript
                    oneOf(mockConnection).createStatement();
                    will(returnValue(mockStatement));
                    oneOf(mockStatement).execute("USE [master]");
                    oneOf(mockStatement).execute("ALTER DATABASE [testDatabase] SET SINGLE_USER WITH ROLLBACK IMMEDIATE");
                    oneOf(mockStatement).execute("select 2");
                    oneOf(mockConnection).isClosed();
                    will(returnValue(Boolean.FALSE));
                    oneOf(mockStatement).execute("USE [master]");
                    oneOf(mockStatement).execute("ALTER DATABASE [testDatabase] SET MULTI_USER WITH ROLLBACK IMMEDIATE");
                    oneOf(mockStatement).execute("USE [testDatabase]");
                    // closeQueryItems
                    oneOf(mockStatement).close();

                    // unlockDatabase
                    oneOf(mockConnection).setAutoCommit(true);
                    oneOf(mockConnection).setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

                    // verifySchema
                    //verify version of playback DB
                    oneOf(mockConnection).createStatement();
                    will(returnValue(mockStatement));
                    oneOf(mockStatement).execute(testAccessor.getVersionSQL());
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockStatement).getResultSet();
                    will(returnValue(mockResultSet));
                    oneOf(mockResultSet).next();
                    oneOf(mockResultSet).getInt(1);
                    // Returns the build's playback version, so the final check finds the schema
                    // current.
                    will(returnValue(expectedVersion));
                    oneOf(mockStatement).close();
                }
            });

            // test
            testAccessor.validatePlaybackVersion(enhancedConnection, DatabaseAction.WRITE);
            // Both error texts must stay null after the whole sequence.
            assertEquals("no error should be raised.", null, PlaybackError.UPGRADE_ERROR.getErrorText());
            assertEquals("no error should be raised.", null, PlaybackError.VERSION_ERROR.getErrorText());
        } finally {
            FileUtils.delete("./conf/UpgradePlaybackDatabaseObjects.sql");
            if (createdConf) {
                FileUtils.delete("./conf");
            }
        }
    }

    /**
     * Covers an upgrade whose first script fails. The only script file written is a one-line
     * SetupPlaybackUpgrade.sql, and executing it throws. That must end the upgrade and leave a
     * message in UPGRADE_ERROR.
     */
    @Test
    public final void testUpgradeFailure() throws Exception {
        final int actualVersion = 5;
        
        // setup files
        boolean createdConf = false;
        File confDir = new File("./conf");
        if (!(createdConf = !confDir.exists())) {
        } else {
            confDir.mkdir();
        }
        // 'select 1' has no placeholders, so the START phase executes it unchanged.
        FileUtils.writeFile(AgentProperties.getConfDirectory() + File.separator + "SetupPlaybackUpgrade.sql", "select 1");

        try {
            context.checking(new EnhancedExpectations() {
                {
                    oneOf(agent).getAgentID();
                    will(returnValue("agentID"));

                    // PlaybackVersionManager.lockDatabase
                    oneOf(mockConnection).createStatement();
                    will(returnValue(mockStatement));
                    oneOf(mockStatement).execute(testAccessor.getVersionSQL());
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockStatement).getResultSet();
                    will(returnValue(mockResultSet));
                    oneOf(mockResultSet).next();
                    oneOf(mockResultSet).getInt(1);
                    will(returnValue(actualVersion)); // will cause upgrade to run

                    // closeQueryItems
                    allowing(mockStatement).getUpdateCount();
                    ret(-1);

                    oneOf(mockStatement).close();

                    // check for StartUpgrade stored procedure
                    oneOf(mockConnection).createStatement();
                    will(returnValue(mockStatement));
                    oneOf(mockStatement).execute(testAccessor.getUpgradeInfoSPExistsSQL());
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockStatement).getResultSet();
                    will(returnValue(mockResultSet));
                    oneOf(mockResultSet).next();
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockResultSet).getString("Exists");
                    will(returnValue("false")); // does not exist will force creation
                    oneOf(mockResultSet).next();
                    will(returnValue(Boolean.FALSE));
                    oneOf(mockStatement).close();

                    // PlaybackVersionManager.upgradeInProgress
                    oneOf(mockConnection).getAutoCommit();
                    // Auto-commit is reported as false here, unlike in the success tests, so the
                    // final restore is expected as setAutoCommit(false).
                    will(returnValue(Boolean.FALSE));
                    
                    // unlockDatabase
                    oneOf(mockConnection).getTransactionIsolation();
                    ret(Connection.TRANSACTION_READ_COMMITTED);
                    // Auto-commit is still forced on for the script itself.
                    oneOf(mockConnection).setAutoCommit(true);

                    // executeScript
                    //   executeUserSQL
                    oneOf(mockConnection).createStatement();
                    will(returnValue(mockStatement));
                    //   executeSimpleSQL
                    oneOf(mockStatement).execute("USE [master]");
                    oneOf(mockStatement).execute("ALTER DATABASE [testDatabase] SET SINGLE_USER WITH ROLLBACK IMMEDIATE");
                    // Declared through EnhancedExpectations' two(...). Every permitted execution
                    // of 'select 1' throws the same SQLException, and its message ends up in
                    // UPGRADE_ERROR.
                    two(mockStatement).execute("select 1");
                    will(throwException(new SQLException("select 1 failed")));
                    // The return to multi-user and the switch back to the database are still
                    // declared after the failing statement.
                    oneOf(mockStatement).execute("USE [master]");
                    oneOf(mockStatement).execute("ALTER DATABASE [testDatabase] SET MULTI_USER WITH ROLLBACK IMMEDIATE");
                    oneOf(mockStatement).execute("USE [testDatabase]");
                    // closeQueryItems
                    oneOf(mockConnection).isClosed();
                    will(returnValue(Boolean.FALSE));
                    oneOf(mockStatement).close();
                    
                    // unlockDatabase
                    oneOf(mockConnection).setAutoCommit(false);
                    oneOf(mockConnection).setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                }
            });
            
            // test
            testAccessor.validatePlaybackVersion(enhancedConnection, DatabaseAction.WRITE);
            // Only the prefix is checked: the standard error text, ' : ' and the exception
            // message. Anything appended after that is not examined.
            assertTrue("verification should fail", PlaybackError.UPGRADE_ERROR.getErrorText().startsWith(PlaybackError.UPGRADE_ERROR.getStandardErrorText() + 
            		" : select 1 failed"));
        } finally {
            FileUtils.delete("./conf/SetupPlaybackUpgrade.sql"); // this is the last file created
            if (createdConf) {
                FileUtils.delete("./conf");
            }
        }
    }

    /**
     * A stored version newer than the build's must be reported in VERSION_ERROR, and no upgrade
     * step is declared.
     */
    @Test
    public final void testSchemaVersionMismatch() throws Exception {
        final int expectedVersion = Build.getPlaybackVersion();
        // Example: with build version N the database reports N + 1, and the expected message names
        // both numbers.
        final int actualVersion = expectedVersion + 1;
        
        context.checking(new Expectations() {
            {
                // Only the version read and one close are declared, so any upgrade-related call
                // would be unexpected.
                oneOf(mockConnection).createStatement();
                will(returnValue(mockStatement));
                oneOf(mockStatement).execute(testAccessor.getVersionSQL());
                will(returnValue(Boolean.TRUE));
                oneOf(mockStatement).getResultSet();
                will(returnValue(mockResultSet));
                oneOf(mockResultSet).next();
                oneOf(mockResultSet).getInt(1);
                will(returnValue(actualVersion));
                oneOf(mockStatement).close();

                // getAgentID is still expected once even though no upgrade script runs.
                oneOf(agent).getAgentID();
                will(returnValue("agentID"));
            }
        });
        
        testAccessor.validatePlaybackVersion(enhancedConnection, DatabaseAction.WRITE);
        
        assertEquals("verification should fail",
        		"Playback database version is newer than expected : expected version " + expectedVersion + ", actual version is " + actualVersion + ".", 
        		PlaybackError.VERSION_ERROR.getErrorText());
    }

    /**
     * Availability follows the host property, not playbackEnabled. Both 'false' and 'true' leave
     * the pool available, a null host makes it unavailable, and any host value restores
     * availability.
     */
    @Test
    public final void testAvailable() {
        assertTrue("Pool should be available", connPool.isAvailable());

        connPool.setProperty("playbackEnabled", "false");
        assertTrue("Pool should be available", connPool.isAvailable());

        connPool.setProperty("playbackEnabled", "true");
        assertTrue("Pool should be available", connPool.isAvailable());

        connPool.setProperty("host", null);
        assertFalse("Pool should not be available", connPool.isAvailable());

        connPool.setProperty("host", "some");
        assertTrue("Pool should be available", connPool.isAvailable());
    }
}
