/*
 * Tests SQLServerConnectionPool: building it from a property map, recognising its property names,
 * classifying duplicate-key errors, the JDBC connect string it produces, and the check in
 * lockConnection that refuses a playback database reported as in use by more than one server. The
 * @Before method builds a fresh pool through getJDBCConnectionPool for every test; that call also
 * fills the shared properties field and fetches the two test accessors used to read the pool's
 * internal state. The multi-server test replaces every DriverManager driver with TestJDBCDriver,
 * which returns one mocked Connection. It then scripts three rounds of statements and result sets
 * that lockConnection must consume. The connect-string tests compare the pool's output with
 * getExpectedConnectString, which rebuilds the expected string on its own from the same map.
 */
package test.quest.adk.data.store.playback;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.Build;
import com.raldaro.adk.data.store.EnhancedConnection;
import com.raldaro.adk.data.store.playback.PlaybackConnectionPool;
import com.raldaro.adk.data.store.playback.PlaybackDataTable;
import com.raldaro.adk.data.store.playback.PlaybackError;
import com.raldaro.adk.data.store.playback.SQLServerConnectionPool;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;
import com.raldaro.adk.util.security.Encryptor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Test;

import test.quest.fixtures.EnhancedExpectations;

/**
 * context, mock, getAgent and the assert methods are neither declared nor imported here, so they
 * come from PlaybackConnectionPoolTst; getJDBCConnectionPool below overrides that base class's
 * hook for creating the pool under test.
 */
public class SQLServerConnectionPoolTest extends PlaybackConnectionPoolTst {

    //Test connection properties
    private static final String TEST_ENABLED = "true";
    private static final String TEST_HOST = "testHost";
    /**
     * The part after ':' is a port; together with TEST_INSTANCE_WITH_PORT it lets the
     * connect-string tests check which port wins when both values carry one.
     */
    private static final String TEST_HOST_WITH_PORT = "testHost:1234";
    private static final String TEST_INSTANCE = "testInstance";
    private static final String TEST_INSTANCE_WITH_PORT = "testInstance:5678";
    private static final String TEST_DATABASE = "testDatabase";
    private static final String TEST_USERNAME = "testUser";
    private static final String TEST_PASSWORD = "testPassword";
    /**
     * Kept "false" so the expected connect string carries user and password entries instead of
     * integratedSecurity=true.
     */
    private static final String TEST_INTEGRATED_SECURITY = "false";
    private static final String TEST_APPLICATION_NAME = "testApplication";

    @Override
    protected SQLServerConnectionPool getJDBCConnectionPool(Agent agent) throws ADKException {

        // Assigns the shared field as a side effect, and testIsConnectionProperty iterates exactly
        // this map; the case-insensitive map also lets getExpectedConnectString read values back
        // with literal keys whose case may differ from the property names.
        properties = new CaseInsensitiveHashMap<String> ();

        properties.put(SQLServerConnectionPool.ConnectionProperty.ENABLED.getPropertyName(), TEST_ENABLED);
        properties.put(SQLServerConnectionPool.ConnectionProperty.HOST.getPropertyName(), TEST_HOST);
        properties.put(SQLServerConnectionPool.ConnectionProperty.INSTANCE.getPropertyName(), TEST_INSTANCE);
        properties.put(SQLServerConnectionPool.ConnectionProperty.DATABASENAME.getPropertyName(), TEST_DATABASE);
        properties.put(SQLServerConnectionPool.ConnectionProperty.USERNAME.getPropertyName(), TEST_USERNAME);
        properties.put(SQLServerConnectionPool.ConnectionProperty.PASSWORD.getPropertyName(), TEST_PASSWORD);
        properties.put(SQLServerConnectionPool.ConnectionProperty.INTEGRATED_SECURITY.getPropertyName(), TEST_INTEGRATED_SECURITY);
        properties.put(SQLServerConnectionPool.ConnectionProperty.APPLICATION_NAME.getPropertyName(), "Spotlight Diagnostic "
                + "Server");

        // The agent from the base class is passed through, whereas the connect-string tests build
        // their pools with a null agent.
        return new SQLServerConnectionPool(agent, properties);
    }

    /**
     * Replaced both by getJDBCConnectionPool and by each connect-string test, so it always holds
     * the map from the most recent pool built in the current test.
     */
    private Map<String, String> properties;
    private SQLServerConnectionPool connPool;
    /**
     * Test accessors expose the pool's parsed settings and internal helpers such as
     * getConnectString and getVersionSQL, which the tests assert against without going through a
     * database.
     */
    private SQLServerConnectionPool.SQLServerConnectionPoolTestAccessor sqlPoolAccessor;
    private PlaybackConnectionPool.PlaybackConnectionPoolTestAccessor playbckPoolAccessor;

    @Before
    public void createSQLServerConnection() throws Exception {
        // Runs before every test, so no test sees a pool, accessor or properties map left over
        // from another test.
        connPool = getJDBCConnectionPool(getAgent());
        assertNotNull("Connection pool was null", connPool);
        sqlPoolAccessor = connPool.getSQLServerConnectionPoolTestAccessor();
        assertNotNull("SQL connection pool test accessor was null", sqlPoolAccessor);
        playbckPoolAccessor = connPool.getPlaybackConnectionPoolTestAccessor();
        assertNotNull("Playback connection pool test accessor was null", playbckPoolAccessor);
    }

    @Test
    public void testConstruction() {

        //Verify enabled
        assertNotNull("enabled should be configured:", sqlPoolAccessor.getEnabled());
        // The not-null check just above is needed because booleanValue on a null Boolean would
        // throw NullPointerException instead of failing with the assertion's message.
        assertTrue("should be enabled:", sqlPoolAccessor.getEnabled().booleanValue());

        //Verify host
        assertEquals("host is wrong:", TEST_HOST, sqlPoolAccessor.getHost());

        //Verify instance
        assertEquals("instance is wrong:", TEST_INSTANCE, sqlPoolAccessor.getInstance());

        //Verify database
        assertEquals("database is wrong:", TEST_DATABASE, sqlPoolAccessor.getDatabaseName());

        //Verify user
        assertEquals("user is wrong:", TEST_USERNAME, sqlPoolAccessor.getUserName());

        //Verify password
        assertEquals("password is wrong:", TEST_PASSWORD, sqlPoolAccessor.getPassword());

        //Verify integrated security
        assertEquals("integrated security is wrong:", Boolean.parseBoolean(TEST_INTEGRATED_SECURITY),
                sqlPoolAccessor.isIntegratedSecurity());
    }

    @Test
    public void testIsConnectionProperty() {
        //Test all of the connection properties in the test property map
        for (String name : properties.keySet()) {
            // Every key set in getJDBCConnectionPool must be recognised, including ENABLED and
            // APPLICATION_NAME, which are not connection-string parts in getExpectedConnectString.
            assertTrue(name + " should be a connection property", connPool.isConnectionProperty(name));
        }
        //Test one that isn't a connection property
        assertFalse("fubar is not a connection property", connPool.isConnectionProperty("fubar"));
    }

    @Test
    public void testDuplicateDetection() {
        // Only getErrorCode is scripted, so isDuplicateKeyException is expected to decide from the
        // error code alone; any other call on this mock would fail the test.
        final SQLException sqlException = context.mock(SQLException.class);

        context.checking(new EnhancedExpectations() {
            {
                oneOf(sqlException).getErrorCode();
                // The test expects code 2627 to be classified as a duplicate key and code 2727,
                // scripted next, not to be.
                will(returnValue(2627));
            }
        });

        assertTrue("first call should be true", connPool.isDuplicateKeyException(sqlException));

        context.checking(new EnhancedExpectations() {
            {
                oneOf(sqlException).getErrorCode();
                will(returnValue(2727));
            }
        });

        assertFalse("second call should be false", connPool.isDuplicateKeyException(sqlException));
    }

    @Test
    public void test2DSUsingSamePlaybackDB() throws SQLException {

        final Connection mockConnection = context.mock(Connection.class, "sqlServerConnection");
        final TestJDBCDriver testJDBCDriver = new TestJDBCDriver(mockConnection);
        final DatabaseMetaData databaseMetaData = mock(DatabaseMetaData.class);

        //Deregister any installed Driver, since we only want the SQLServerConnectionPoolTest ones
        Enumeration<Driver> drivers = DriverManager.getDrivers();
        while (drivers.hasMoreElements()) {
            DriverManager.deregisterDriver(drivers.nextElement());
        }

        //Register the new driver so we can use custom connections
        DriverManager.registerDriver(testJDBCDriver);

        // The finally block removes the test driver even when an assertion fails, so it cannot
        // answer connection requests in later tests.
        try {
            //Create a connection pool
            Map<String, String> properties = new CaseInsensitiveHashMap<String>();
            properties.put(SQLServerConnectionPool.ConnectionProperty.HOST.getPropertyName(), "host:1111");
            properties.put(SQLServerConnectionPool.ConnectionProperty.ENABLED.getPropertyName(), "true");
            properties.put(SQLServerConnectionPool.ConnectionProperty.DATABASENAME.getPropertyName(), "database");
            properties.put(SQLServerConnectionPool.ConnectionProperty.INSTANCE.getPropertyName(), "instance");
            properties.put(SQLServerConnectionPool.ConnectionProperty.INTEGRATED_SECURITY.getPropertyName(), "false");
            properties.put(SQLServerConnectionPool.ConnectionProperty.PASSWORD.getPropertyName(), "pass");
            properties.put(SQLServerConnectionPool.ConnectionProperty.USERNAME.getPropertyName(), "username");
            properties.put(SQLServerConnectionPool.ConnectionProperty.APPLICATION_NAME.getPropertyName(), "Spotlight "
                    + "Diagnostic Server");

            // The exposed subclass reports TestJDBCDriver as its driver name, so the pool is
            // pointed at the mock driver instead of a real one.
            final ExposedSQLServerConnectionPool pool = new ExposedSQLServerConnectionPool(getAgent(), properties);

            final Statement mockStatement = context.mock(Statement.class, "sqlServerStatement");
            final ResultSet mockResultset = context.mock(ResultSet.class, "sqlServerResultSet");

            // Try to get a connection and do a query, this should fail since 2 diagnostic servers are using the same DB
            context.checking(new EnhancedExpectations() {
                {
                    //Check the connection to make sure it is valid by creating a Statement, getting the metadata etc.
                    two(mockConnection).createStatement();
                    // Both createStatement calls return the same mock statement, so the close
                    // expectations below count closes across every statement the pool creates in
                    // this round.
                    will(returnValue(mockStatement));
                    oneOf(mockConnection).getMetaData();
                    ret(databaseMetaData);
                    oneOf(databaseMetaData).getDriverName();
                    ret("driver");
                    allowing(databaseMetaData).getDriverVersion();
                    ret("version");
                    allowing(databaseMetaData).getDatabaseProductVersion();
                    ret("version");
                    allowing(databaseMetaData).getDatabaseMajorVersion();
                    ret(8);
                    // Expected only with READ_UNCOMMITTED; setting any other isolation level on
                    // the connection would be an unexpected call and fail the test.
                    allowing(mockConnection).setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);

                    // Because TestJDBCDriver hands back the same mock each time, this close and
                    // the one at the end of the round both count against the single mocked
                    // connection.
                    oneOf(mockConnection).close();

                    //Query the database
                    allowing(mockStatement).setQueryTimeout(60);
                    // Any SQL text is accepted for this query; the pool is expected to read its
                    // result as a count of servers using the database.
                    oneOf(mockStatement).executeQuery(with(any(String.class)));
                    will(returnValue(mockResultset));
                    oneOf(mockStatement).close();

                    // The pool must run exactly this command once, on its own statement, which is
                    // then closed.
                    oneOf(mockStatement).execute("set nocount off");
                    retTrue();
                    oneOf(mockStatement).close();

                    // Report that more than one diagnostic server is using the database
                    oneOf(mockResultset).next();
                    will(returnValue(Boolean.TRUE));
                    // Row one, column one holds 2; a count above one is the case lockConnection
                    // must refuse.
                    oneOf(mockResultset).getInt(1);
                    will(returnValue(2));

                    oneOf(mockConnection).close();
                }
            });

            // With a count of 2 the pool must return null and close the connection instead of
            // handing it to the caller.
            EnhancedConnection conn = pool.lockConnection(PlaybackDataTable.DatabaseAction.READ, "purpose", 30L);

            // The connection should be null.
            assertNull("Connection wasn't null", conn);

            // The failure is reported through the static PlaybackError constant rather than an
            // exception, so the test checks its active flag and text.
            assertTrue("Expected playback error was not raised", PlaybackError.CONNECTION_ERROR.isActive());
            assertTrue("Invalid playback error message", PlaybackError
                    .CONNECTION_ERROR.getErrorText().contains("Another Diagnostic Server is using this Spotlight playback " +
                            "database."));

            // The failed check keeps the back-off: a retry at once neither reconnects nor is the
            // pool reported available. Setting a connection property clears the back-off.
            assertNull("Retry within the back-off wasn't null", pool.lockConnection(PlaybackDataTable.DatabaseAction.READ, "purpose", 30L));
            // No new expectations were added before the retry, so it runs only against the
            // leftover allowing entries; any fresh validation round would hit an unexpected call.
            assertFalse("Pool should not be available after a failed check", pool.isAvailable());
            // Setting HOST to its current value is enough to clear the back-off; the next round
            // depends on this, or lockConnection would return null without touching the mocks.
            pool.setProperty(SQLServerConnectionPool.ConnectionProperty.HOST.getPropertyName(), "host:1111");

            context.checking(new EnhancedExpectations() {
                {
                    //Check the connection to make sure it is valid by creating a Statement, getting the metadata etc.
                    two(mockConnection).createStatement();
                    will(returnValue(mockStatement));
                    // No return value is scripted for getMetaData in this round.
                    oneOf(mockConnection).getMetaData();

                    oneOf(mockConnection).close();

                    oneOf(mockStatement).execute("set nocount off");
                    retTrue();
                    oneOf(mockStatement).close();

                    //Throw an exception when querying the database
                    oneOf(mockStatement).executeQuery(with(any(String.class)));
                    // The count query fails here, yet the statement and the connection must still
                    // be closed once each.
                    throwException(new SQLException("bad sql"));
                    oneOf(mockStatement).close();
                    oneOf(mockConnection).close();
                }
            });

            conn = pool.lockConnection(PlaybackDataTable.DatabaseAction.READ, "purpose", 30L);

            // The connection should be null.
            assertNull("Connection wasn't null", conn);

            // A failed count query is expected to raise the same error text as a count of 2.
            assertTrue("Expected playback error was not raised", PlaybackError.CONNECTION_ERROR.isActive());
            assertTrue("Invalid playback error message", PlaybackError
                    .CONNECTION_ERROR.getErrorText().contains("Another Diagnostic Server is using this Spotlight playback " +
                            "database."));

            // Clears the back-off left by the failed count query.
            pool.setProperty(SQLServerConnectionPool.ConnectionProperty.HOST.getPropertyName(), "host:1111");

            // Each round registers a fresh set of expectations, and the earlier oneOf entries are
            // already used up, so every call in this round must be listed here.
            context.checking(new EnhancedExpectations() {
                {
                    //Check the connection to make sure it is valid by creating a Statement, getting the metadata etc.
                    two(mockConnection).createStatement();
                    will(returnValue(mockStatement));
                    oneOf(mockConnection).getMetaData();

                    // Unlike the two failing rounds, this one scripts no connection close, because
                    // the accepted connection stays open for the caller.
                    oneOf(mockStatement).execute("set nocount off");
                    retTrue();
                    oneOf(mockStatement).close();

                    //Query the database
                    oneOf(mockStatement).executeQuery(with(any(String.class)));
                    will(returnValue(mockResultset));
                    oneOf(mockStatement).close();

                    // Report that only one diagnostic server is using the database
                    oneOf(mockResultset).next();
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockResultset).getInt(1);
                    // A count of exactly 1 is taken to mean only this pool uses the database, so
                    // the check passes.
                    will(returnValue(1));

                    //Get a Statement and ResultSet to query the playback version
                    oneOf(mockConnection).createStatement();
                    // A third createStatement supplies the statement for the version check, which
                    // goes through execute and getResultSet rather than executeQuery.
                    will(returnValue(mockStatement));
                    oneOf(mockStatement).execute(playbckPoolAccessor.getVersionSQL());
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockStatement).getResultSet();
                    will(returnValue(mockResultset));

                    //Make sure the version is good
                    oneOf(mockResultset).next();
                    will(returnValue(Boolean.TRUE));
                    oneOf(mockResultset).getInt(1);
                    // Returning the build's own playback version makes the version check pass; a
                    // different number would lead lockConnection to another outcome that this
                    // round does not script.
                    will(returnValue(Build.getPlaybackVersion()));

                    oneOf(mockStatement).close();

                    //Return an agent ID
                    oneOf(getAgent()).getAgentID();
                    // getAgent returns a mock, so the agent ID read during a successful lock must
                    // be scripted too.
                    will(returnValue("agentID"));
                }
            });

            EnhancedConnection queryConnection = pool.lockConnection(PlaybackDataTable.DatabaseAction.READ, "purpose", 30L);

            assertNotNull("lockConnection failed to return a connection", queryConnection);
            // Releases the READ lock taken above before the finally block removes the driver.
            pool.unlockConnection(PlaybackDataTable.DatabaseAction.READ);
        } finally {
            //Deregister the test driver
            DriverManager.deregisterDriver(testJDBCDriver);
        }
    }

    @Test
    public void testGetConnectString() {
        // Any exception is captured and then asserted null, so a failure is reported through the
        // assertion, with the exception's message, rather than as a test error.
        Exception exceptionThrown = null;
        try {
            properties = new CaseInsensitiveHashMap<String> ();

            properties.put(SQLServerConnectionPool.ConnectionProperty.ENABLED.getPropertyName(), TEST_ENABLED);
            properties.put(SQLServerConnectionPool.ConnectionProperty.HOST.getPropertyName(), TEST_HOST);
            properties.put(SQLServerConnectionPool.ConnectionProperty.INSTANCE.getPropertyName(), TEST_INSTANCE);
            properties.put(SQLServerConnectionPool.ConnectionProperty.DATABASENAME.getPropertyName(), TEST_DATABASE);
            properties.put(SQLServerConnectionPool.ConnectionProperty.USERNAME.getPropertyName(), TEST_USERNAME);
            properties.put(SQLServerConnectionPool.ConnectionProperty.PASSWORD.getPropertyName(), TEST_PASSWORD);
            properties.put(SQLServerConnectionPool.ConnectionProperty.INTEGRATED_SECURITY.getPropertyName(),
                    TEST_INTEGRATED_SECURITY);
            properties.put(SQLServerConnectionPool.ConnectionProperty.APPLICATION_NAME.getPropertyName(), TEST_APPLICATION_NAME);

            // The pool is built with a null agent; the test expects construction and
            // getConnectString to succeed without one.
            SQLServerConnectionPool pool = new SQLServerConnectionPool(null, properties);

            assertEquals("Invalid jdbc connect string", getExpectedConnectString(properties),
                    pool.getSQLServerConnectionPoolTestAccessor().getConnectString(false, null));
        } catch (Exception ake) {
            exceptionThrown = ake;
        }

        String exceptionThrownMessage = exceptionThrown == null ? "" : exceptionThrown.getMessage();
        assertNull("Unexpected exception was thrown: " + exceptionThrownMessage, exceptionThrown);
    }

    @Test
    public void testGetConnectString2() {
        Exception exceptionThrown = null;
        try {
            properties = new CaseInsensitiveHashMap<String> ();

            properties.put(SQLServerConnectionPool.ConnectionProperty.ENABLED.getPropertyName(), TEST_ENABLED);
            properties.put(SQLServerConnectionPool.ConnectionProperty.HOST.getPropertyName(), TEST_HOST_WITH_PORT);
            properties.put(SQLServerConnectionPool.ConnectionProperty.INSTANCE.getPropertyName(), TEST_INSTANCE);
            properties.put(SQLServerConnectionPool.ConnectionProperty.DATABASENAME.getPropertyName(), TEST_DATABASE);
            properties.put(SQLServerConnectionPool.ConnectionProperty.USERNAME.getPropertyName(), TEST_USERNAME);
            properties.put(SQLServerConnectionPool.ConnectionProperty.PASSWORD.getPropertyName(), TEST_PASSWORD);
            properties.put(SQLServerConnectionPool.ConnectionProperty.INTEGRATED_SECURITY.getPropertyName(),
                    TEST_INTEGRATED_SECURITY);
            properties.put(SQLServerConnectionPool.ConnectionProperty.APPLICATION_NAME.getPropertyName(), TEST_APPLICATION_NAME);

            SQLServerConnectionPool pool = new SQLServerConnectionPool(null, properties);

            assertEquals("Invalid jdbc connect string", getExpectedConnectString(properties),
                    pool.getSQLServerConnectionPoolTestAccessor().getConnectString(false, null));
        } catch (Exception ake) {
            exceptionThrown = ake;
        }

        String exceptionThrownMessage = exceptionThrown == null ? "" : exceptionThrown.getMessage();
        assertNull("Unexpected exception was thrown: " + exceptionThrownMessage, exceptionThrown);
    }

    @Test
    public void testGetConnectString3() {
        Exception exceptionThrown = null;
        try {
            properties = new CaseInsensitiveHashMap<String> ();

            properties.put(SQLServerConnectionPool.ConnectionProperty.ENABLED.getPropertyName(), TEST_ENABLED);
            properties.put(SQLServerConnectionPool.ConnectionProperty.HOST.getPropertyName(), TEST_HOST);
            properties.put(SQLServerConnectionPool.ConnectionProperty.INSTANCE.getPropertyName(),
                    TEST_INSTANCE_WITH_PORT);
            properties.put(SQLServerConnectionPool.ConnectionProperty.DATABASENAME.getPropertyName(), TEST_DATABASE);
            properties.put(SQLServerConnectionPool.ConnectionProperty.USERNAME.getPropertyName(), TEST_USERNAME);
            properties.put(SQLServerConnectionPool.ConnectionProperty.PASSWORD.getPropertyName(), TEST_PASSWORD);
            properties.put(SQLServerConnectionPool.ConnectionProperty.INTEGRATED_SECURITY.getPropertyName(),
                    TEST_INTEGRATED_SECURITY);
            properties.put(SQLServerConnectionPool.ConnectionProperty.APPLICATION_NAME.getPropertyName(), TEST_APPLICATION_NAME);

            SQLServerConnectionPool pool = new SQLServerConnectionPool(null, properties);

            assertEquals("Invalid jdbc connect string", getExpectedConnectString(properties),
                    pool.getSQLServerConnectionPoolTestAccessor().getConnectString(false, null));
        } catch (Exception ake) {
            exceptionThrown = ake;
        }

        String exceptionThrownMessage = exceptionThrown == null ? "" : exceptionThrown.getMessage();
        assertNull("Unexpected exception was thrown: " + exceptionThrownMessage, exceptionThrown);
    }

    @Test
    public void testGetConnectString4() {
        Exception exceptionThrown = null;
        try {
            properties = new CaseInsensitiveHashMap<String> ();

            properties.put(SQLServerConnectionPool.ConnectionProperty.ENABLED.getPropertyName(), TEST_ENABLED);
            // Both values carry a port; the host's port wins, giving
            // testHost:1234;instanceName=testInstance, and 5678 is dropped.
            properties.put(SQLServerConnectionPool.ConnectionProperty.HOST.getPropertyName(), TEST_HOST_WITH_PORT);
            properties.put(SQLServerConnectionPool.ConnectionProperty.INSTANCE.getPropertyName(),
                    TEST_INSTANCE_WITH_PORT);
            properties.put(SQLServerConnectionPool.ConnectionProperty.DATABASENAME.getPropertyName(), TEST_DATABASE);
            properties.put(SQLServerConnectionPool.ConnectionProperty.USERNAME.getPropertyName(), TEST_USERNAME);
            properties.put(SQLServerConnectionPool.ConnectionProperty.PASSWORD.getPropertyName(), TEST_PASSWORD);
            properties.put(SQLServerConnectionPool.ConnectionProperty.INTEGRATED_SECURITY.getPropertyName(),
                    TEST_INTEGRATED_SECURITY);
            properties.put(SQLServerConnectionPool.ConnectionProperty.APPLICATION_NAME.getPropertyName(), TEST_APPLICATION_NAME);

            SQLServerConnectionPool pool = new SQLServerConnectionPool(null, properties);

            assertEquals("Invalid jdbc connect string", getExpectedConnectString(properties),
                    pool.getSQLServerConnectionPoolTestAccessor().getConnectString(false, null));
        } catch (Exception ake) {
            exceptionThrown = ake;
        }

        String exceptionThrownMessage = exceptionThrown == null ? "" : exceptionThrown.getMessage();
        assertNull("Unexpected exception was thrown: " + exceptionThrownMessage, exceptionThrown);
    }

    @Test
    public void testGetConnectString5() {
        Exception exceptionThrown = null;
        try {
            properties = new CaseInsensitiveHashMap<String> ();

            properties.put(SQLServerConnectionPool.ConnectionProperty.ENABLED.getPropertyName(), TEST_ENABLED);
            properties.put(SQLServerConnectionPool.ConnectionProperty.HOST.getPropertyName(), TEST_HOST);
            properties.put(SQLServerConnectionPool.ConnectionProperty.INSTANCE.getPropertyName(),
                    TEST_INSTANCE);
            properties.put(SQLServerConnectionPool.ConnectionProperty.DATABASENAME.getPropertyName(), TEST_DATABASE);
            properties.put(SQLServerConnectionPool.ConnectionProperty.USERNAME.getPropertyName(), TEST_USERNAME);
            properties.put(SQLServerConnectionPool.ConnectionProperty.PASSWORD.getPropertyName(), TEST_PASSWORD);
            properties.put(SQLServerConnectionPool.ConnectionProperty.INTEGRATED_SECURITY.getPropertyName(),
                    TEST_INTEGRATED_SECURITY);
            properties.put(SQLServerConnectionPool.ConnectionProperty.APPLICATION_NAME.getPropertyName(), TEST_APPLICATION_NAME);

            // Start out with host without port number
            SQLServerConnectionPool pool = new SQLServerConnectionPool(null, properties);

            assertEquals("Invalid jdbc connect string", getExpectedConnectString(properties),
                    pool.getSQLServerConnectionPoolTestAccessor().getConnectString(false, null));

            // Change host to have port number
            properties.put(SQLServerConnectionPool.ConnectionProperty.HOST.getPropertyName(), TEST_HOST_WITH_PORT);
            pool.setConnectionProperty(SQLServerConnectionPool.ConnectionProperty.HOST.getPropertyName(),
                    TEST_HOST_WITH_PORT);

            assertEquals("Invalid jdbc connect string", getExpectedConnectString(properties),
                    pool.getSQLServerConnectionPoolTestAccessor().getConnectString(false, null));

            // Change host to not have a port number
            properties.put(SQLServerConnectionPool.ConnectionProperty.HOST.getPropertyName(), TEST_HOST);
            pool.setConnectionProperty(SQLServerConnectionPool.ConnectionProperty.HOST.getPropertyName(), TEST_HOST);

            assertEquals("Invalid jdbc connect string", getExpectedConnectString(properties),
                    pool.getSQLServerConnectionPoolTestAccessor().getConnectString(false, null));

            // Change host to have port number
            properties.put(SQLServerConnectionPool.ConnectionProperty.HOST.getPropertyName(), TEST_HOST_WITH_PORT);
            pool.setConnectionProperty(SQLServerConnectionPool.ConnectionProperty.HOST.getPropertyName(),
                    TEST_HOST_WITH_PORT);

            assertEquals("Invalid jdbc connect string", getExpectedConnectString(properties),
                    pool.getSQLServerConnectionPoolTestAccessor().getConnectString(false, null));

            // Change host to not have a port number, but be a different host than previously had port
            properties.put(SQLServerConnectionPool.ConnectionProperty.HOST.getPropertyName(),
                    "anotherHostWithDefaultPort");
            pool.setConnectionProperty(SQLServerConnectionPool.ConnectionProperty.HOST.getPropertyName(),
                    "anotherHostWithDefaultPort");

            assertEquals("Invalid jdbc connect string", getExpectedConnectString(properties),
                    pool.getSQLServerConnectionPoolTestAccessor().getConnectString(false, null));

            // Change host to have port number
            properties.put(SQLServerConnectionPool.ConnectionProperty.HOST.getPropertyName(), TEST_HOST_WITH_PORT);
            pool.setConnectionProperty(SQLServerConnectionPool.ConnectionProperty.HOST.getPropertyName(),
                    TEST_HOST_WITH_PORT);

            assertEquals("Invalid jdbc connect string", getExpectedConnectString(properties),
                    pool.getSQLServerConnectionPoolTestAccessor().getConnectString(false, null));

            // Change host to have port number, but be a different host than previously had port
            properties.put(SQLServerConnectionPool.ConnectionProperty.HOST.getPropertyName(),
                    "anotherHostWithPort:7001");
            // A new host with its own port must replace the old one entirely, giving
            // anotherHostWithPort:7001 rather than a mix of the old and new values.
            pool.setConnectionProperty(SQLServerConnectionPool.ConnectionProperty.HOST.getPropertyName(),
                    "anotherHostWithPort:7001");

            assertEquals("Invalid jdbc connect string", getExpectedConnectString(properties),
                    pool.getSQLServerConnectionPoolTestAccessor().getConnectString(false, null));
        } catch (Exception ake) {
            exceptionThrown = ake;
        }

        String exceptionThrownMessage = exceptionThrown == null ? "" : exceptionThrown.getMessage();
        assertNull("Unexpected exception was thrown: " + exceptionThrownMessage, exceptionThrown);
    }

    /**
     * Differs from SQLServerConnectionPool only in the driver name it reports, so the rest of
     * lockConnection runs unchanged against the mock driver.
     */
    private static class ExposedSQLServerConnectionPool extends SQLServerConnectionPool {
        public ExposedSQLServerConnectionPool(Agent agent, Map<String, String> properties) {
            super(agent, properties);
        }

        @Override
        protected String getDriverName() {
            return TestJDBCDriver.class.getName();
        }
    }

    private String getExpectedConnectString(Map<String, String> properties) throws ADKException {
        StringBuilder sb = new StringBuilder("jdbc:sqlserver://");

        // host[:port]
        String portStr = null;
        // The literal keys must match the ConnectionProperty names, ignoring case, or these
        // lookups return null and the expected string will not match.
        String hostStr = properties.get("host");
        if (hostStr != null) {
            // Splits at the first colon only: "testHost:1234" gives host testHost and port 1234.
            int idx = hostStr.indexOf(':');
            if (idx > -1) {
                portStr = hostStr.substring(idx + 1);
                hostStr = hostStr.substring(0, idx);
            }
        }

        // [instanceName|port]
        String instanceStr = properties.get("instance");
        if (instanceStr != null) {
            int idx = instanceStr.indexOf(':');
            if (idx > -1) {
                // A port already taken from the host has priority, so an instance port is used
                // only when the host had none; the instance name is stripped of its port either
                // way.
                if (portStr == null) {
                    portStr = instanceStr.substring(idx + 1);
                }
                instanceStr = instanceStr.substring(0, idx);
            }
        }

        // add port
        if (portStr != null) {
            // The port is always attached to the host part, even when it came from the instance
            // value.
            hostStr += (":" + portStr);
        }
        sb.append(hostStr);

        // add instance name, if it is set SQL Server will ignore the default port
        if (!Strings.isNullOrEmpty(instanceStr)) {
            sb.append(";instanceName=").append(instanceStr);
        }

        // add DB
        sb.append(";databaseName=").append(properties.get("databaseName"));

        // Boolean.parseBoolean yields false for null or any text other than "true" in any case, so
        // a missing setting falls through to user and password.
        boolean integratedSecurity = Boolean.parseBoolean(properties.get("integratedSecurity"));
        if (integratedSecurity == true) {
            sb.append(";integratedSecurity=true");
        } else {
            sb.append(";user=").append(properties.get("username"));

            String pw = null;
            try {
                // The expected password is the decrypted stored value, so the assertion holds only
                // when the pool puts the same decrypted text into its string; a decryption failure
                // is rethrown and shows up through the test's captured exception.
                Encryptor encryptor = Encryptor.getInstance();
                pw = encryptor.decrypt(properties.get("password"));
            } catch (ADKException ae) {
                throw new ADKException("Error setting password", ae);
            }
            sb.append(";password=");
            sb.append(pw);
        }

        // Fixed suffix ending with the application name; a missing name would be appended as the
        // text null.
        sb.append(";responseBuffering=adaptive");
        sb.append(";applicationName=");
        sb.append(properties.get("applicationName"));

        return sb.toString();
    }

    /**
     * JDBC driver that accepts every URL and always hands out the given connection.
     */
    private static class TestJDBCDriver implements Driver {

        /**
         * The one connection returned for every connect call, whatever URL or properties are
         * passed.
         */
        private final Connection connection;

        public TestJDBCDriver(Connection connection) {
            this.connection = connection;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.sql.Driver#acceptsURL(java.lang.String)
         */
        @Override
        public boolean acceptsURL(String url) throws SQLException {
            // Accepting every URL means DriverManager picks this driver for the pool's URL
            // whatever host or instance the test configures.
            return true;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.sql.Driver#connect(java.lang.String, java.util.Properties)
         */
        @Override
        public Connection connect(String url, Properties info) throws SQLException {
            // Returns the same instance each time instead of a new connection, which is why every
            // round's connection expectations count against one mock.
            return connection;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.sql.Driver#getMajorVersion()
         */
        @Override
        public int getMajorVersion() {
            return 0;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.sql.Driver#getMinorVersion()
         */
        @Override
        public int getMinorVersion() {
            return 0;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.sql.Driver#getPropertyInfo(java.lang.String, java.util.Properties)
         */
        @Override
        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
            // Returns null instead of an empty array.
            return null;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.sql.Driver#jdbcCompliant()
         */
        @Override
        public boolean jdbcCompliant() {
            // Reports that the driver is not JDBC compliant.
            return false;
        }

        @Override
        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
            // Returns null rather than throwing SQLFeatureNotSupportedException.
            return null;
        }

    }
}
