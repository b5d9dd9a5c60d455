/*
 * Drives SQLServerFactWriter against mocked JDBC objects (Connection, Statement,
 * PreparedStatement, ResultSet) and a mocked Agent, checking the exact SQL it issues and the
 * operational alarms it raises or clears. setup builds a writer from host and database-name
 * properties and injects the mock connection through its test accessor. Private helpers queue the
 * expectations for a normal open: a version query, an upgrade-info query and six dimension loads.
 * Each test then adds expectations for maintenance, version checks, schema upgrades, dimension
 * deletion or fact writes. SSRError keeps static state and a static agent, so tearDown resets both
 * after each test.
 */
package test.quest.adk.data.store.ssr;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.Build;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.store.ssr.Dimension;
import com.raldaro.adk.data.store.ssr.Fact;
import com.raldaro.adk.data.store.ssr.FactWriter;
import com.raldaro.adk.data.store.ssr.SQLServerFactWriter;
import com.raldaro.adk.data.store.ssr.SSRError;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.me.MonitoredEntityDefinition;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class SQLServerFactWriterTest extends MockBaseClass {
  private final Agent agent = mock(Agent.class);
  private final SSRService ssrService = mock(SSRService.class);
  private final Connection connection = mock(Connection.class);
  private final Statement statement = mock(Statement.class);
  /**
   * The six statements prepared while dimensions load during open all return this one mock, and
   * the fact-write expectations target it too. A write is therefore checked on this mock whichever
   * of those statements the writer picks. Its name keeps it apart from the other PreparedStatement
   * mocks the tests create.
   */
  private final PreparedStatement preparedStatement = mock(PreparedStatement.class, "LoadDimPrepStmt");
  private FactWriter factWriter;
  private Identifier factIdentifier;
  private MonitoredEntity me;
  private MonitoredEntityDefinition meDefn;
  private DatabaseMetaData databaseMetaData = mock(DatabaseMetaData.class);
  /**
   * Most tests report this major version, with product version "9.00", so the server passes the
   * writer's version gate. testUpgradeFailed2000 reports 8 instead to reach the unsupported-server
   * path.
   */
  private int databaseMajorVersion = 9;

  @Before
  public void setup() throws IOException, SQLException {
    // The upgrade tests write and delete script files under ./conf. Pointing this property at the
    // same directory, as an absolute path, lets the writer find those scripts.
    System.setProperty("com.raldaro.adk.conf", new File("./conf").getCanonicalPath());
    // SSRError routes raiseError and clear calls to this agent. That is why tests that call
    // SSRError.X.raiseError first expect a matching raiseOperationalAlarm on the mock agent.
    SSRError.setAgent(agent);
    Map<String, String> properties = new HashMap<String, String>();
    properties.put("host", "host");
    properties.put("databaseName", "dbname");

    factWriter = new SQLServerFactWriter(agent, ssrService);
    factWriter.setProperties(properties);
    // With the mock injected here, open works on this connection, and every JDBC call the writer
    // makes has to match an expectation.
    factWriter.getTestAccessor().setConnection(connection);

    // Any test may read connection metadata any number of times, so these calls are allowed rather
    // than counted. The driver name and version are fixed values.
    checking(new EnhancedExpectations() {
      {
        allowing(connection).getMetaData();
        ret(databaseMetaData);
        allowing(databaseMetaData).getDriverVersion();
        ret("1.0");
        allowing(databaseMetaData).getDriverName();
        ret("MockDriver");
      }
    });

    // The write expectations answer getMonitoredEntity only for "co1". The fact-writing tests
    // therefore depend on the writer looking up this identifier's first part "CO1" in lower case.
    factIdentifier = new FixedIdentifier("CO1", "Pkg1", "Table1", "Col1");
    me = mock(MonitoredEntity.class, "CO1");
    meDefn = mock(MonitoredEntityDefinition.class);
  }

  @After
  public void tearDown() {
    SSRError.setAgent(null);
    // Without this reset, an error raised but never cleared in one test would carry into the next
    // test through SSRError's static state.
    SSRError.clearAllErrors();
  }

  @Test
  public final void testRunMaintenance() throws Exception {

    // Two full rounds of open expectations are queued, which matches the two closes expected on
    // the connection below.
    setupWriterOpenExpectations(2);
    factWriter.open();
    assertTrue("Failed to initialize FactWriter", factWriter.initialised());

    checking(new EnhancedExpectations() {
      {
        // This loose match absorbs the alarm raised when MAINTENANCE_ERROR is put into its raised
        // state further down.
        oneOf(agent).raiseOperationalAlarm(with(equal(OperationalRuleType.SSR)), with(any(KeyPair.class)),
                                           with(any(String.class)), with(any(String.class)), with(any(Boolean.class)));
        oneOf(connection).isClosed();
        will(returnValue(false));
        oneOf(connection).setAutoCommit(true);
        oneOf(connection).createStatement();
        will(returnValue(statement));
        oneOf(statement).execute("exec dbo.spotlight_daily_ssr_maintenance;");
        // In JDBC, an update count of -1 means there are no more results. Any loop over the
        // procedure's results therefore stops after one pass.
        allowing(statement).getUpdateCount();
        ret(-1);
        two(connection).close();
        // After the maintenance procedure succeeds, the writer is expected to clear the
        // maintenance alarm. This only shows up because the error was raised beforehand.
        oneOf(agent).clearOperationalAlarm(OperationalRuleType.SSR, new KeyPair(SSRError.MAINTENANCE_ERROR.getDisplayName()));
      }
    });

    // The error is raised before maintenance runs so that the writer has an active alarm to clear.
    SSRError.MAINTENANCE_ERROR.raiseError("");
    factWriter.runMaintenance();

  }

  @Test
  public final void testVersionSQLFailure() throws SQLException {

    checking(new EnhancedExpectations() {
      {
        allowing(databaseMetaData).getDatabaseMajorVersion();
        ret(databaseMajorVersion);
        allowing(databaseMetaData).getDatabaseProductVersion();
        ret(databaseMajorVersion + ".00");

        oneOf(connection).createStatement();
        will(returnValue(statement));
        oneOf(connection).close();

        oneOf(statement).execute("declare @x int\nexec @x = [dbo].[spotlight_ssr_version]\nselect @x Version");
        will(throwException(new SQLException("No good")));
        oneOf(agent).raiseOperationalAlarm(OperationalRuleType.SSR, new KeyPair(SSRError.VERSION_ERROR.getDisplayName()),
                                           null, "Verifying version of Spotlight Statistics Repository failed : No good", false);
      }
    });

    factWriter.open();

  }

  @Test
  public final void testVersionTooNew() throws SQLException {
    final ResultSet resultSet = mock(ResultSet.class);
    checking(new EnhancedExpectations() {
      {
        allowing(databaseMetaData).getDatabaseMajorVersion();
        ret(databaseMajorVersion);
        allowing(databaseMetaData).getDatabaseProductVersion();
        ret(databaseMajorVersion + ".00");

        oneOf(connection).createStatement();
        will(returnValue(statement));
        oneOf(connection).close();

        oneOf(statement).execute("declare @x int\nexec @x = [dbo].[spotlight_ssr_version]\nselect @x Version");
        will(returnValue(true));
        oneOf(statement).getResultSet();
        will(returnValue(resultSet));
        oneOf(resultSet).next();
        will(returnValue(true));
        oneOf(resultSet).getInt(1);
        will(returnValue(Integer.MAX_VALUE));

        oneOf(agent).raiseOperationalAlarm(OperationalRuleType.SSR, new KeyPair(SSRError.VERSION_ERROR.getDisplayName()),
                                           null, "Spotlight Statistics Repository version is newer than expected : " +
                                                 "expected version " + Build.getSSRVersion() + ", actual version is " +
                                                 Integer.MAX_VALUE + ".", false);
        oneOf(statement).close();
      }
    });

    factWriter.open();
  }

  @Test
  public final void testVersionOK() throws SQLException {

    checking(new EnhancedExpectations() {
      {
        allowing(databaseMetaData).getDatabaseMajorVersion();
        ret(databaseMajorVersion);
        allowing(databaseMetaData).getDatabaseProductVersion();
        ret(databaseMajorVersion + ".00");

        oneOf(agent).raiseOperationalAlarm(OperationalRuleType.SSR, new KeyPair(SSRError.VERSION_ERROR.getDisplayName()),
                                           null, "Boo!", false);
      }
    });
    SSRError.VERSION_ERROR.raiseError("Boo!");

    setupWriterOpenExpectations(1);

    checking(new EnhancedExpectations() {
      {

        oneOf(agent).clearOperationalAlarm(OperationalRuleType.SSR, new KeyPair(SSRError.VERSION_ERROR.getDisplayName()));
      }

    });
    factWriter.open();
    assertTrue("Failed to initialize FactWriter", factWriter.initialised());

  }

  /**
   * Queues the expectations for one fact write. The mocked monitored entity has SSR enabled,
   * technology "os/windows" and no relationships component, and the fact is a STRING with no key
   * column and timestamp 0. getValue is expected exactly twice per write, once here and once
   * further down. The final execute either succeeds or throws the given exception, which lets
   * tests drive both the success path and the error path.
   */
  private void setupWriteFactExpectations(final Fact fact, final Exception exception, final boolean wideString) throws SQLException {
    context.checking(new EnhancedExpectations() {

      {
        oneOf(fact).getValue();
        will(returnValue("value"));

        allowing(agent).getAgentID();
        will(returnValue("agentID"));
        allowing(fact).getIdentifier();
        will(returnValue(factIdentifier));

        allowing(agent).getMonitoredEntity("co1");
        will(returnValue(me));
        allowing(me).getRuntimeDefinition();
        will(returnValue(meDefn));
        allowing(meDefn).isSSREnabled();
        will(returnValue(true));
        allowing(me).getMETechnologyAndBrand();
        will(returnValue("os/windows"));
        allowing(meDefn).getComponent(ComponentType.ME_RELATIONSHIPS);
        will(returnValue(null));
        allowing(meDefn).getDisplayName();
        will(returnValue("co1"));
        allowing(meDefn).getName();
        will(returnValue("co1"));

        allowing(fact).getColumnName();
        will(returnValue(factIdentifier.getColumnName()));
        allowing(fact).getDataType();
        will(returnValue(DataType.STRING));
        allowing(fact).getKeyColumnName();
        will(returnValue(null));
        allowing(fact).getTimestamp();
        will(returnValue(0L));
        allowing(fact).isWideStringInSSR();ret(new Boolean(wideString));

        // Parameter binding is allowed with any index and value. Only the number of execute calls
        // is checked.
        allowing(preparedStatement).clearParameters();
        allowing(preparedStatement).setInt(with(any(Integer.class)), with(any(Integer.class)));
        allowing(preparedStatement).setNull(with(any(Integer.class)), with(any(Integer.class)));
        allowing(preparedStatement).setTimestamp(with(any(Integer.class)), with(any(Timestamp.class)));
        allowing(preparedStatement).setObject(with(any(Integer.class)), with(any(Object.class)), with(any(Integer.class)));

        oneOf(fact).getValue();
        will(returnValue("value"));

        oneOf(preparedStatement).execute();
        // A null exception means a successful insert; otherwise execute throws exactly the
        // instance the caller supplied, so the test can compare identity later.
        if (exception==null) {
          will(returnValue(true));
        } else {
          will(throwException(exception));
        }

      }
    });
  }
  /**
   * The version query returns exactly Build.getSSRVersion(), parsed as an Integer, so the
   * repository reads as current and no upgrade is attempted.
   */
  private void setupVersionOKExpectations(final ResultSet resultSet) throws SQLException {
    checking(new EnhancedExpectations() {
      {
        oneOf(connection).createStatement();
        will(returnValue(statement));
        oneOf(statement).execute("declare @x int\nexec @x = [dbo].[spotlight_ssr_version]\nselect @x Version");
        will(returnValue(true));
        oneOf(statement).getResultSet();
        will(returnValue(resultSet));
        oneOf(resultSet).next();
        will(returnValue(true));
        oneOf(resultSet).getInt(1);
        will(returnValue(Integer.valueOf(Build.getSSRVersion())));
        oneOf(statement).close();
      }
    });
  }

  /**
   * The upgrade-info procedure returns one row whose first column names the agent running an
   * upgrade. setupWriterOpenExpectations passes "", and that open succeeds.
   * testConnectWhileUpgrating passes "agentID" while this agent reports "anotherAgent", and that
   * open fails.
   */
  private void setupUpgradingAgentExpectations(final ResultSet resultSet, final String agentID) throws SQLException {
    checking(new EnhancedExpectations() {
      {
        oneOf(connection).createStatement();
        will(returnValue(statement));
        oneOf(statement).executeQuery("exec dbo.spotlight_ssr_upgrade_info");
        will(returnValue(resultSet));
        oneOf(resultSet).next();
        will(returnValue(true));
        oneOf(resultSet).getString(1);
        will(returnValue(agentID));
        oneOf(statement).close();
      }
    });
  }

  /**
   * Open is expected to load exactly six dimension tables. For each one it makes a statement, runs
   * a query, finds no rows on the first next(), closes the statement and prepares one statement.
   * Changing how many tables the writer loads breaks every test that opens the writer.
   */
  private void setupLoadDimensionsExpectations(final ResultSet resultSet) throws SQLException {

    checking(new EnhancedExpectations() {
      {
        exactly(6).of(connection).createStatement();
        will(returnValue(statement));
        exactly(6).of(statement).executeQuery(with(any(String.class)));
        will(returnValue(resultSet));
        exactly(6).of(resultSet).next();
        will(returnValue(false));
        exactly(6).of(statement).close();
        exactly(6).of(connection).prepareStatement(with(any(String.class)));
        will(returnValue(preparedStatement));
      }
    });

  }

  /**
   * Each round queues one complete successful open: the version check, then the upgrade-info
   * query, then the dimension loads. The ResultSet mocks are created once, outside the loop, and
   * shared by all rounds, because creating them inside it would give several mocks the same name.
   */
  private void setupWriterOpenExpectations(int count) throws SQLException {

    checking(new EnhancedExpectations() {
      {
        // Major version 9 keeps every round on the supported-server path.
        allowing(databaseMetaData).getDatabaseMajorVersion();
        ret(databaseMajorVersion);
        allowing(databaseMetaData).getDatabaseProductVersion();
        ret(databaseMajorVersion + ".00");
      }
    });

    final ResultSet versionResultSet = mock(ResultSet.class, "VersionResultSet");
    final ResultSet upgradingAgentResultSet = mock(ResultSet.class, "UpgradingAgentResultSet");
    final ResultSet loadDimResultSet = mock(ResultSet.class, "LoadDimResultSet");

    for (int i = 0; i < count; i  ++) {
      setupVersionOKExpectations(versionResultSet);
      setupUpgradingAgentExpectations(upgradingAgentResultSet, "");
      setupLoadDimensionsExpectations(loadDimResultSet);
    }

  }

  /**
   * Dimension inserts prepare their statement with RETURN_GENERATED_KEYS, and the key comes back
   * through getResultSet and getLong(1). noOfReads sets exactly how many next() calls may return
   * true. For example, 7 queues seven oneOf expectations, and an eighth call would fail the test.
   * Every key read returns 1.
   */
  private void setupInsertDimensionExpectations(final ResultSet resultSet, final PreparedStatement preparedStatement,
                                                final  int noOfReads) throws SQLException {

    checking(new EnhancedExpectations() {

      {
        allowing(connection).prepareStatement(with(any(String.class)), with(equal(Statement.RETURN_GENERATED_KEYS)));
        will(returnValue(preparedStatement));
        allowing(preparedStatement).setObject(with(any(Integer.class)), with(any(Object.class)));
        allowing(preparedStatement).setNull(with(any(Integer.class)), with(any(Integer.class)));
        allowing(preparedStatement).setLong(with(any(Integer.class)), with(any(Long.class)));
        allowing(preparedStatement).execute();
        allowing(preparedStatement).executeUpdate();
          will(returnValue(1));
        allowing(connection).commit();
          allowing(preparedStatement).getResultSet();
          will(returnValue(resultSet));
          for (int readIndex = 0; readIndex < noOfReads; readIndex++) {
            oneOf(resultSet).next();
            will(returnValue(true));
          }

          allowing(resultSet).getLong(1);
          will(returnValue(1L));

      }
    });

  }
  @SuppressWarnings("nls")
  @Test
  public final void testUpgradeFailed() throws SQLException {
    final ResultSet resultSet = mock(ResultSet.class);
    // The repository is made to report one version below the build version. That makes the writer
    // try an upgrade, and the setup script it needs has been deleted.
    final int version = Integer.parseInt(Build.getSSRVersion());

    // Removing the setup script ensures the upgrade cannot go ahead, whatever an earlier test left
    // in ./conf.
    FileUtils.delete("./conf/SetupSSRUpgrade.sql");

    final AtomicReference<String> errorMessageRef = new AtomicReference<String>();

    checking(new EnhancedExpectations() {
      {
        allowing(databaseMetaData).getDatabaseMajorVersion();
        ret(databaseMajorVersion);
        allowing(databaseMetaData).getDatabaseProductVersion();
        ret(databaseMajorVersion + ".00");

        // Only the alarm text matters in this test, so it is captured into errorMessageRef and
        // checked afterwards to contain UPGRADE_ERROR's standard text.
        oneOf(agent).raiseOperationalAlarm(with(any(OperationalRuleType.class)),
                                           with(any(KeyPair.class)),
                                           with(any(String.class)),
                                           with(capture(any(String.class), errorMessageRef)),
                                           with(any(Boolean.class)));
        oneOf(connection).createStatement();
        will(returnValue(statement));
        oneOf(connection).close();
        oneOf(statement).execute("declare @x int\nexec @x = [dbo].[spotlight_ssr_version]\nselect @x Version");
        will(returnValue(true));
        oneOf(statement).getResultSet();
        will(returnValue(resultSet));
        oneOf(resultSet).next();
        will(returnValue(true));
        oneOf(resultSet).getInt(1);
        will(returnValue(version - 1));
        oneOf(statement).close();
      }
    });

    factWriter.open();
    assertTrue("Wrong error message",
               errorMessageRef.get().contains(SSRError.UPGRADE_ERROR.getStandardErrorText()));
  }

  @Test
  public final void testUpgradeFailed2000() throws SQLException {
    final int numericVersion = 8;
    checking(new EnhancedExpectations() {
      {
        allowing(databaseMetaData).getDatabaseMajorVersion();
        ret(numericVersion);
        allowing(databaseMetaData).getDatabaseProductVersion();
        ret(numericVersion + ".00");
      }
    });
    checking(new EnhancedExpectations() {
      {
        allowing(agent).getAgentID();
        will(returnValue("agentID"));
        oneOf(agent).raiseOperationalAlarm(OperationalRuleType.SSR, new KeyPair(SSRError.SS_2000_NOT_SUPPORTED_ERROR.getDisplayName()),
            null, "Using a SQL Server 2000 instance for the Spotlight Statistics Repository is no longer supported", false);
        oneOf(connection).close();
      }
    });

    assertFalse("Expected upgrade from 2000 to fail",  factWriter.open());
  }

  @Test
  public final void testUpgradeSucceeded2005() throws SQLException, FileNotFoundException, ADKException {
    testUpgradeSucceeded(9, "2005");
  }

  @Test
  public final void testUpgradeSucceeded2008() throws SQLException, FileNotFoundException, ADKException {
    testUpgradeSucceeded(10, "2008");
  }

  @Test
  public final void testUpgradeSucceeded2012() throws SQLException, FileNotFoundException, ADKException {
    testUpgradeSucceeded(11, "2012");
  }

  @SuppressWarnings("nls")
  private void testUpgradeSucceeded(final int numericVersion, final String stringVersion) throws SQLException, FileNotFoundException, ADKException {

    checking(new EnhancedExpectations() {
      {
        allowing(databaseMetaData).getDatabaseMajorVersion();
        ret(numericVersion);
        allowing(databaseMetaData).getDatabaseProductVersion();
        ret(numericVersion + ".00");

        oneOf(agent).raiseOperationalAlarm(OperationalRuleType.SSR, new KeyPair(SSRError.UPGRADE_ERROR.getDisplayName()),
                                           null, "Unable to upgrade the Spotlight Statistics Repository : Boo!", false);
      }
    });
    SSRError.UPGRADE_ERROR.raiseError("Boo!");
    final ResultSet resultSet = mock(ResultSet.class);
    final int version = Integer.parseInt(Build.getSSRVersion());
    // In case we aren't in a deployed environment, and the conf directory doesn't exist.
    File confDir = new File("./conf");
    boolean createdConf = !confDir.exists();
    if (createdConf) {
      confDir.mkdir();
    }

    // The writer is expected to execute this file's contents as a single SQL string, so the text
    // has to match the execute expectation below.
    FileUtils.writeFile("./conf/SetupSSRUpgrade.sql", "upgrade");
    FileUtils.writeFile("./conf/UpgradeSSRDatabaseObjects.sql", "upgrade2");

    try {
      checking(new EnhancedExpectations() {
        {

          oneOf(connection).createStatement();
          will(returnValue(statement));
          oneOf(statement).execute("declare @x int\nexec @x = [dbo].[spotlight_ssr_version]\nselect @x Version");
          will(returnValue(true));
          oneOf(statement).getResultSet();
          will(returnValue(resultSet));
          oneOf(resultSet).next();
          will(returnValue(true));
          oneOf(resultSet).getInt(1);
          // One version below the build version marks the repository as needing an upgrade.
          will(returnValue(version - 1));
          allowing(statement).getUpdateCount();
          ret(-1);

          oneOf(statement).close();

          allowing(agent).getAgentID();
          will(returnValue("agentID"));
          // The writer saves the current autocommit and isolation settings, switches to autocommit
          // for the upgrade, and restores both afterwards (false and READ_UNCOMMITTED).
          oneOf(connection).getAutoCommit();
          will(returnValue(false));
          oneOf(connection).getTransactionIsolation();ret(Connection.TRANSACTION_READ_UNCOMMITTED);
          oneOf(connection).setAutoCommit(true);
          oneOf(connection).createStatement();
          will(returnValue(statement));
          oneOf(statement).execute("USE [master]");
          // The database name in these commands comes from the "databaseName" property set in
          // setup. Single-user mode is set before the setup script runs and multi-user mode after
          // it, and both are issued from master.
          oneOf(statement).execute("ALTER DATABASE [dbname] SET SINGLE_USER WITH ROLLBACK IMMEDIATE");
          oneOf(statement).execute("upgrade");
          oneOf(statement).execute("USE [master]");
          oneOf(statement).execute("ALTER DATABASE [dbname] SET MULTI_USER WITH ROLLBACK IMMEDIATE");
          oneOf(statement).execute("USE [dbname]");
          oneOf(connection).isClosed();
          will(returnValue(false));
          oneOf(statement).close();
          oneOf(connection).setAutoCommit(false);
          oneOf(connection).setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);

          oneOf(connection).createStatement();
          will(returnValue(statement));
          oneOf(statement).execute("declare @x int\nexec @x = [dbo].[spotlight_ssr_version]\nselect @x Version");
          will(returnValue(true));
          oneOf(statement).getResultSet();
          will(returnValue(resultSet));
          oneOf(resultSet).next();
          will(returnValue(true));
          oneOf(resultSet).getInt(1);
          // The version query is run again after the script, and this time it reports the build
          // version. That lets the writer clear UPGRADE_ERROR.
          will(returnValue(version));
          oneOf(statement).close();

          oneOf(agent).clearOperationalAlarm(OperationalRuleType.SSR, new KeyPair(SSRError.UPGRADE_ERROR.getDisplayName()));
          // The in-progress alarm names this agent's own ID. It stays raised until the second
          // stage clears it in runUpgradeIfRequired.
          oneOf(agent).raiseOperationalAlarm(OperationalRuleType.SSR, new
              KeyPair(SSRError.UPGRADE_IN_PROGRESS.getDisplayName()), null, "The Spotlight Statistics Repository is " +
                                      "being upgraded by Diagnostic Server : agentID", false);
        }
      });

      final ResultSet upgradingAgentResultSet = mock(ResultSet.class, "UpgradingAgentResultSet");
      // The upgrading agent reported here matches getAgentID, so open goes on to load dimensions
      // instead of failing as it does in testConnectWhileUpgrating.
      setupUpgradingAgentExpectations(upgradingAgentResultSet, "agentID");
      final ResultSet loadDimResultSet = mock(ResultSet.class, "LoadDimResultSet");
      setupLoadDimensionsExpectations(loadDimResultSet);

      factWriter.open();
      assertTrue("Failed to initialize FactWriter", factWriter.initialised());

      checking(new EnhancedExpectations() {
        {
          oneOf(connection).isClosed();
          will(returnValue(false));
          oneOf(connection).getAutoCommit();
          will(returnValue(false));
          oneOf(connection).getTransactionIsolation();ret(Connection.TRANSACTION_READ_UNCOMMITTED);
          oneOf(connection).setAutoCommit(true);
          oneOf(connection).createStatement();
          will(returnValue(statement));
          // The second script runs with the same save, autocommit and restore pattern as the
          // first. When it finishes, UPGRADE_IN_PROGRESS is cleared.
          oneOf(statement).execute("upgrade2");
          allowing(statement).getUpdateCount();
          ret(-1);
          oneOf(connection).isClosed();
          will(returnValue(false));
          oneOf(statement).close();
          oneOf(connection).setAutoCommit(false);
          oneOf(connection).setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
          oneOf(agent).clearOperationalAlarm(OperationalRuleType.SSR, new KeyPair(SSRError.UPGRADE_IN_PROGRESS.getDisplayName()));

        }
      });

      factWriter.runUpgradeIfRequired();
    } finally {
      FileUtils.delete("./conf/SetupSSRUpgrade.sql");
      FileUtils.delete("./conf/UpgradeSSRDatabaseObjects.sql");

      // ./conf is removed only when this test created it, so an existing deployment directory is
      // left in place.
      if (createdConf) {
        FileUtils.delete("./conf");
      }
    }
  }

  @Test
  public void testDeleteMEDimension() throws Exception {
    setupWriterOpenExpectations(1);
    factWriter.open();
    assertTrue("Failed to initialize FactWriter", factWriter.initialised());

    final Dimension me1 = mock(Dimension.class, "me1");

    final ResultSet insertDimResultSet = mock(ResultSet.class, "InsertDimResultSet");
    final PreparedStatement insertDimPrepStmt = mock(PreparedStatement.class, "InsertDimPrepStmt");
    setupInsertDimensionExpectations(insertDimResultSet, insertDimPrepStmt, 1);

    final PreparedStatement stmt = mock(PreparedStatement.class);

    context.checking(new EnhancedExpectations() {
      {

        oneOf(agent).getAgentID(); will(returnValue("agent:54321"));

        oneOf(me1).getId(); will(returnValue(1L));

        // The writer must first clear the parent link on child rows and then delete the entity's
        // own row, so that no remaining row points at the deleted id. Both ids are 1, which is
        // me1's id and also the key the insert helper returns, and each statement is closed after
        // use.
        oneOf(connection).prepareStatement("update dbo.spotlight_monitored_objects set parent_monitored_object_id = NULL where" +
                                           " parent_monitored_object_id = ? and domain_id = ?");
          will(returnValue(stmt));
          oneOf(stmt).setLong(1, 1L);
          oneOf(stmt).setLong(2, 1L);
          oneOf(stmt).executeUpdate();
          oneOf(stmt).close();

        oneOf(connection).prepareStatement("delete from dbo.spotlight_monitored_objects where monitored_object_id = ? and domain_id = ?");
          will(returnValue(stmt));
          oneOf(stmt).setLong(1, 1L);
          oneOf(stmt).setLong(2, 1L);
          oneOf(stmt).executeUpdate();
          oneOf(stmt).close();
      }
    });

    factWriter.deleteMonitoredEntityDimension(me1);

  }

  @Test
  public void testCloseWhileWriting() throws Exception {
    final Fact fact = mock(Fact.class);

    setupWriterOpenExpectations(1);
    factWriter.open();
    assertTrue("Failed to initialize FactWriter", factWriter.initialised());

    final ResultSet insertDimResultSet = mock(ResultSet.class, "InsertDimResultSet");
    final PreparedStatement insertDimPrepStmt = mock(PreparedStatement.class, "InsertDimPrepStmt");
    // The first write reads seven generated keys.
    setupInsertDimensionExpectations(insertDimResultSet, insertDimPrepStmt, 7);

    setupWriteFactExpectations(fact, null, false);

    factWriter.write(fact);

    // Close is expected to close the connection exactly once.
    context.checking(new EnhancedExpectations() {{
      oneOf(connection).close();
    }});

    factWriter.close();

    // After close, a write must fail before it reads the fact's value or executes anything.
    context.checking(new EnhancedExpectations() {{
      never(fact).getValue();
      never(preparedStatement).execute();
    }});

    try {
      factWriter.write(fact);
      fail("ADKException was expected");
    } catch (ADKException expected) {
      assertEquals("Invalid error message", "Not connected to Spotlight Statistics Repository", expected.getMessage());
    }
  }

  @Test
  public void testConnectWhileUpgrating() throws SQLException {
    context.checking(new EnhancedExpectations() {{
      allowing(databaseMetaData).getDatabaseMajorVersion();
      ret(databaseMajorVersion);
      allowing(databaseMetaData).getDatabaseProductVersion();
      ret(databaseMajorVersion + ".00");
      oneOf(agent).raiseOperationalAlarm(OperationalRuleType.SSR, new
                       KeyPair(SSRError.UPGRADE_IN_PROGRESS.getDisplayName()), null, "The Spotlight Statistics Repository is " +
                       "being upgraded by Diagnostic Server : agentID", false);
      oneOf(agent).getAgentID(); will(returnValue("anotherAgent"));
      oneOf(connection).close();
    }});
    final ResultSet versionResultSet = mock(ResultSet.class, "VersionResultSet");
    setupVersionOKExpectations(versionResultSet);
    final ResultSet upgradingAgentResultSet = mock(ResultSet.class, "UpgradingAgentResultSet");
    setupUpgradingAgentExpectations(upgradingAgentResultSet, "agentID");
    boolean opened = factWriter.open();
    assertFalse("Open should have failed", opened);
  }

  @Test
  public void testConnectionError() throws SQLException, ADKException {
    final Fact fact1 = mock(Fact.class, "fact1");
    final Fact fact2 = mock(Fact.class, "fact2");
    // SQLState "08S01" is in class 08, which the SQL standard assigns to connection exceptions.
    // The writer must treat it as a connection failure: roll back, close the connection and
    // rethrow the same instance.
    final SQLException sqlException = new SQLException("bad", "08S01", 0);

    setupWriterOpenExpectations(1);
    factWriter.open();
    assertTrue("Failed to initialize FactWriter", factWriter.initialised());

    final ResultSet insertDimResultSet = mock(ResultSet.class, "InsertDimResultSet");
    final PreparedStatement insertDimPrepStmt = mock(PreparedStatement.class, "InsertDimPrepStmt");
    setupInsertDimensionExpectations(insertDimResultSet, insertDimPrepStmt, 7);

    setupWriteFactExpectations(fact1, null, false);
    factWriter.write(fact1);
    context.checking(new EnhancedExpectations() {{
      oneOf(connection).rollback();
      oneOf(connection).close();
    }});

    setupWriteFactExpectations(fact2, sqlException, false);
    try {
      factWriter.write(fact2);
      fail("Expected second write to throw an exception");
    } catch (SQLException actual) {
      assertSame("Wrong exception", sqlException, actual);
    }
  }

  @Test
  public void testSkipDataError() throws SQLException, ADKException {
    final Fact fact1 = mock(Fact.class, "fact1");
    final Fact fact2 = mock(Fact.class, "fact2");
    // The mocked exception reports SQLState "ok", which is outside the connection class. The
    // writer is expected to swallow it and count it as a data error instead of rethrowing.
    final SQLException sqlException = mock(SQLException.class);

    setupWriterOpenExpectations(1);
    factWriter.open();
    assertTrue("Failed to initialize FactWriter", factWriter.initialised());

    final ResultSet insertDimResultSet = mock(ResultSet.class, "InsertDimResultSet");
    final PreparedStatement insertDimPrepStmt = mock(PreparedStatement.class, "InsertDimPrepStmt");
    setupInsertDimensionExpectations(insertDimResultSet, insertDimPrepStmt, 7);

    setupWriteFactExpectations(fact1, null, false);
    factWriter.write(fact1);
    context.checking(new EnhancedExpectations() {{
      oneOf(sqlException).fillInStackTrace();
      allowing(sqlException).getErrorCode();
      oneOf(sqlException).getMessage(); ret("message");
      // getSQLState is expected exactly twice while the writer handles this failure.
      exactly(2).of(sqlException).getSQLState(); ret("ok");
    }});

    setupWriteFactExpectations(fact2, sqlException, false);
    factWriter.write(fact2);

    Map<String, Object> stats = new HashMap<String, Object>();
    factWriter.addRuntimeStatistics(stats);
    // The one failed write in this test should be counted once under this key, as a Long.
    Object stat = stats.get("FactWriter.dataErrors");
    assertNotNull("Expected a data error statistic", stat);
    Long value = (Long)stat;
    assertEquals("Expected the data error statistic to be 1", 1L, value.longValue());
  }
}
