/*
 * Tests DatabaseUpgrader.checkVersionAndUpgradeIfRequired by scripting jMock expectations for a
 * mocked UpgradableDatabaseManager, Connection, Statement and ResultSet, then checking which
 * manager callbacks the upgrader makes. Class setup points the com.raldaro.adk.conf system
 * property at ./conf and writes an upgrade script whose whole text is "upgrade", and class
 * teardown removes it again. In each test the current schema version comes from getInt(1) on the
 * version-check result, and the expected and minimum versions pick the path: query failure, too
 * new, too old, already current, missing script, failing script, successful upgrade, or an upgrade
 * whose final version check still reads the old number.
 */
package test.quest.adk.data.store;

import com.raldaro.adk.data.store.DatabaseUpgrader;
import com.raldaro.adk.data.store.UpgradableDatabaseManager;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.jmock.Expectations;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * The mock, checking, assertTrue and assertFalse methods used here are inherited from
 * MockBaseClass, since none are declared or imported in this class.
 */
public class DatabaseUpgraderTest extends MockBaseClass
{
	/**
	 * Handed back by every getLog expectation, so the upgrader logs through a real Log during the
	 * tests.
	 */
	private static final Log log = new Log(DatabaseUpgraderTest.class);
	/**
	 * An instance field, so JUnit 4 builds a fresh Connection mock for each test method; every
	 * test's expectations refer to this one connection.
	 */
	private Connection connection = mock(Connection.class);
	/**
	 * Records whether setupClass made ./conf itself, so tearDownClass removes the directory only
	 * in that case and leaves an existing one alone.
	 */
	private static boolean createdConf;

	@BeforeClass public static void setupClass() throws IOException
	{
		// getCanonicalPath does not need the directory to exist, so the property can be set before
		// the directory is made; the missing-file test builds its expected message from this same
		// property.
		System.setProperty("com.raldaro.adk.conf", new File("./conf").getCanonicalPath());
		createdConf = false;
		File confDir = new File("./conf");
		if(!confDir.exists())
		{
			confDir.mkdirs();
			createdConf = true;
		}
		// The single word "upgrade" becomes the one statement that the upgrade tests expect to be
		// passed to Statement.execute.
		FileUtils.writeFile("./conf/DatabaseUpgraderTest.sql", "upgrade");
	}

	@AfterClass public static void tearDownClass()
	{
		// The script is deleted in every case; the directory goes only when this class created it.
		FileUtils.delete("./conf/DatabaseUpgraderTest.sql");
		if(createdConf)
			FileUtils.delete("./conf");
	}

	/**
	 * createStatement throws, and getVersionCheckSQL has no expectation, so the upgrader must
	 * report versionCheckSQLFailed without ever asking for the query text once statement creation
	 * fails.
	 */
	@Test public final void testVersionCheckSQLFailed() throws SQLException
	{
		final UpgradableDatabaseManager upgradableDatabaseManager = mock(UpgradableDatabaseManager.class);
		checking(new Expectations()
		{
			{
				allowing(upgradableDatabaseManager).getConnection(); will(returnValue(connection));
				allowing(upgradableDatabaseManager).getDatabaseDescription(); will(returnValue("test"));
				oneOf(upgradableDatabaseManager).getLog(); will(returnValue(log));
				oneOf(upgradableDatabaseManager).versionCheckSQLFailed(with(any(Exception.class)));
				oneOf(connection).createStatement(); will(throwException(new SQLException("No good")));
			}
		});
		// With no sequence declared, jMock checks how often each call happens and what it is
		// passed, not the order of the calls.
		DatabaseUpgrader.checkVersionAndUpgradeIfRequired(upgradableDatabaseManager);
	}
	
	/**
	 * The database reports version 2 against an expected version of 1. getMinimumVersion is not
	 * allowed, so the too-new branch must be decided without reading the minimum.
	 */
	@Test public final void testVersionTooNew() throws SQLException
	{
		final UpgradableDatabaseManager upgradableDatabaseManager = mock(UpgradableDatabaseManager.class);
		final Statement statement = mock(Statement.class);
		final ResultSet resultSet = mock(ResultSet.class);
		checking(new Expectations()
		{
			{
				allowing(upgradableDatabaseManager).getConnection(); will(returnValue(connection));
				allowing(upgradableDatabaseManager).getDatabaseDescription(); will(returnValue("test"));
				oneOf(upgradableDatabaseManager).getLog(); will(returnValue(log));
				oneOf(upgradableDatabaseManager).getVersionCheckSQL(); will(returnValue("SQL"));
				allowing(upgradableDatabaseManager).getExpectedVersion(); will(returnValue(new Integer(1)));
				// The manager receives the version actually read (2), not the expected one.
				oneOf(upgradableDatabaseManager).versionTooNew(2);
				oneOf(upgradableDatabaseManager).setCurrentSchemaVersion(2);
				oneOf(connection).createStatement(); will(returnValue(statement));
				oneOf(statement).execute("SQL"); will(returnValue(true));
				oneOf(statement).getResultSet(); will(returnValue(resultSet));
				oneOf(resultSet).next(); will(returnValue(true));
				oneOf(resultSet).getInt(1); will(returnValue(new Integer(2)));
				// The statement must be closed even though the version check ends here.
				oneOf(statement).close();
			}
		});
		DatabaseUpgrader.checkVersionAndUpgradeIfRequired(upgradableDatabaseManager);
	}

	/**
	 * Current version 2 is below minimum 4 (expected 7), so versionTooOld(2) follows and no
	 * upgrade starts. getDatabaseDescription has no expectation here, so this path must not call
	 * it.
	 */
	@Test public final void testVersionTooOld() throws SQLException
	{
		final UpgradableDatabaseManager upgradableDatabaseManager = mock(UpgradableDatabaseManager.class);
		final Statement statement = mock(Statement.class);
		final ResultSet resultSet = mock(ResultSet.class);
		checking(new Expectations()
		{
			{
				allowing(upgradableDatabaseManager).getConnection(); will(returnValue(connection));
				oneOf(upgradableDatabaseManager).getLog(); will(returnValue(log));
				oneOf(upgradableDatabaseManager).getVersionCheckSQL(); will(returnValue("SQL"));
				allowing(upgradableDatabaseManager).getExpectedVersion(); will(returnValue(new Integer(7)));
				allowing(upgradableDatabaseManager).getMinimumVersion(); will(returnValue(new Integer(4)));
				oneOf(upgradableDatabaseManager).versionTooOld(2);
				oneOf(upgradableDatabaseManager).setCurrentSchemaVersion(2);
				oneOf(connection).createStatement(); will(returnValue(statement));
				oneOf(statement).execute("SQL"); will(returnValue(true));
				oneOf(statement).getResultSet(); will(returnValue(resultSet));
				oneOf(resultSet).next(); will(returnValue(true));
				oneOf(resultSet).getInt(1); will(returnValue(new Integer(2)));
				oneOf(statement).close();
			}
		});
		DatabaseUpgrader.checkVersionAndUpgradeIfRequired(upgradableDatabaseManager);
	}

	/**
	 * Current and expected are both 2 and the minimum is 0, so the only callback is
	 * setCurrentSchemaVersion(2); with no upgradeStarted expectation, an attempt to upgrade would
	 * fail the test.
	 */
	@Test public final void testVersionOK() throws SQLException
	{
		final UpgradableDatabaseManager upgradableDatabaseManager = mock(UpgradableDatabaseManager.class);
		final Statement statement = mock(Statement.class);
		final ResultSet resultSet = mock(ResultSet.class);
		checking(new Expectations()
		{
			{
				allowing(upgradableDatabaseManager).getConnection(); will(returnValue(connection));
				allowing(upgradableDatabaseManager).getDatabaseDescription(); will(returnValue("test"));
				oneOf(upgradableDatabaseManager).getLog(); will(returnValue(log));
				oneOf(upgradableDatabaseManager).getVersionCheckSQL(); will(returnValue("SQL"));
				allowing(upgradableDatabaseManager).getExpectedVersion(); will(returnValue(new Integer(2)));
				allowing(upgradableDatabaseManager).getMinimumVersion(); will(returnValue(new Integer(0)));
				oneOf(upgradableDatabaseManager).setCurrentSchemaVersion(2);
				oneOf(connection).createStatement(); will(returnValue(statement));
				oneOf(statement).execute("SQL"); will(returnValue(true));
				oneOf(statement).getResultSet(); will(returnValue(resultSet));
				oneOf(resultSet).next(); will(returnValue(true));
				oneOf(resultSet).getInt(1); will(returnValue(new Integer(2)));
				oneOf(statement).close();
			}
		});
		DatabaseUpgrader.checkVersionAndUpgradeIfRequired(upgradableDatabaseManager);
	}
	
	/**
	 * Version 2 against expected 3 (minimum 0) starts an upgrade, but the script name points at a
	 * file that does not exist in the conf directory.
	 */
	@Test public final void testUpgradeSQLFileNotFound() throws SQLException
	{
		final UpgradableDatabaseManager upgradableDatabaseManager = mock(UpgradableDatabaseManager.class);
		final Statement statement = mock(Statement.class);
		final ResultSet resultSet = mock(ResultSet.class);
		checking(new Expectations()
		{
			{
				oneOf(upgradableDatabaseManager).upgradeStarted();
				allowing(upgradableDatabaseManager).getConnection(); will(returnValue(connection));
				allowing(upgradableDatabaseManager).getDatabaseDescription(); will(returnValue("test"));
				allowing(upgradableDatabaseManager).getDatabaseName(); will(returnValue("TheTestDatabase"));
				allowing(upgradableDatabaseManager).getLog(); will(returnValue(log));
				oneOf(upgradableDatabaseManager).getVersionCheckSQL(); will(returnValue("SQL"));
				// A null variable map is allowed here, because opening the file fails before any
				// substitution would matter.
				allowing(upgradableDatabaseManager).getReplaceableVariables(); will(returnValue(null));
				oneOf(upgradableDatabaseManager).getUpgradeSQLFileName(); will(returnValue("NoSuchFile.sql"));
				oneOf(upgradableDatabaseManager).setCurrentSchemaVersion(2);
				allowing(upgradableDatabaseManager).getExpectedVersion(); will(returnValue(new Integer(3)));
				allowing(upgradableDatabaseManager).getMinimumVersion(); will(returnValue(new Integer(0)));
				// The failure text is the message of the exception raised while opening the file,
				// with the name resolved under the com.raldaro.adk.conf directory. Only one
				// createStatement is allowed, so no version check may follow the failure.
				oneOf(upgradableDatabaseManager).upgradeFailed(System.getProperty("com.raldaro.adk.conf")+File.separator+"NoSuchFile.sql (The system cannot find the file specified)");
				
				// This single createStatement is the initial version check; the upgrade never
				// reaches a second statement.
				oneOf(connection).createStatement(); will(returnValue(statement));
				oneOf(statement).execute("SQL"); will(returnValue(true));
				oneOf(statement).getResultSet(); will(returnValue(resultSet));
				oneOf(resultSet).next(); will(returnValue(true));
				oneOf(resultSet).getInt(1); will(returnValue(new Integer(2)));
				// isSimpleUpgrade and useSingleUserMode are each asked once before the script is
				// opened; useSingleUserMode returns the mock default here.
				oneOf(upgradableDatabaseManager).isSimpleUpgrade(); will(returnValue(true));
				oneOf(upgradableDatabaseManager).useSingleUserMode();
				
				oneOf(statement).close();
			}
		});
		DatabaseUpgrader.checkVersionAndUpgradeIfRequired(upgradableDatabaseManager);
	}

	/**
	 * The script file exists, but every execution of its "upgrade" statement throws, so the
	 * upgrade must end in upgradeFailed with some message and no final version check.
	 */
	@Test public final void testUpgradeSQLFails() throws SQLException
	{
		final UpgradableDatabaseManager upgradableDatabaseManager = mock(UpgradableDatabaseManager.class);
		final Statement statement = mock(Statement.class);
		final ResultSet resultSet = mock(ResultSet.class);
		final Map<String,String> vars = new HashMap<String,String>();
		// DATABASE_NAME maps to the same name getDatabaseName returns, and that name appears
		// inside the brackets of the USE and ALTER statements below.
		vars.put("DATABASE_NAME", "TheTestDatabase");
		checking(new EnhancedExpectations()
		{
			{
				oneOf(upgradableDatabaseManager).upgradeStarted();
				allowing(upgradableDatabaseManager).getConnection(); will(returnValue(connection));
				allowing(upgradableDatabaseManager).getDatabaseDescription(); will(returnValue("test"));
				allowing(upgradableDatabaseManager).getDatabaseName(); will(returnValue("TheTestDatabase"));
				allowing(upgradableDatabaseManager).getLog(); will(returnValue(log));
				oneOf(upgradableDatabaseManager).getVersionCheckSQL(); will(returnValue("SQL"));
				allowing(upgradableDatabaseManager).getReplaceableVariables(); will(returnValue(vars));
				// The script name is read exactly twice on this path, unlike the missing-file test
				// where one read is enough.
				exactly(2).of(upgradableDatabaseManager).getUpgradeSQLFileName(); will(returnValue("DatabaseUpgraderTest.sql"));
				oneOf(upgradableDatabaseManager).setCurrentSchemaVersion(2);
				allowing(upgradableDatabaseManager).getExpectedVersion(); will(returnValue(new Integer(3)));
				allowing(upgradableDatabaseManager).getMinimumVersion(); will(returnValue(new Integer(0)));
				oneOf(upgradableDatabaseManager).upgradeFailed(with(any(String.class)));
				// a simple isolated upgrade
				oneOf(upgradableDatabaseManager).useSingleUserMode(); will(returnValue(true));
				oneOf(connection).createStatement(); will(returnValue(statement));
				// Auto-commit and isolation are each read once; the setters below receive the same
				// values (true, READ_COMMITTED).
				oneOf(connection).getAutoCommit(); will(returnValue(true));
				oneOf(connection).getTransactionIsolation(); ret(Connection.TRANSACTION_READ_COMMITTED);
				oneOf(statement).close();
				oneOf(connection).createStatement(); will(returnValue(statement));
				oneOf(connection).setAutoCommit(true);
				oneOf(connection).setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
				oneOf(statement).execute("SQL"); will(returnValue(true));
				oneOf(statement).getResultSet(); will(returnValue(resultSet));
				oneOf(statement).execute("USE [master]");
				oneOf(statement).execute("ALTER DATABASE [TheTestDatabase] SET SINGLE_USER WITH ROLLBACK IMMEDIATE");
				oneOf(statement).execute("USE [master]");
				oneOf(statement).execute("ALTER DATABASE [TheTestDatabase] SET MULTI_USER WITH ROLLBACK IMMEDIATE");
				oneOf(statement).execute("USE [TheTestDatabase]");
				// Both expected executions of the script text throw the same SQLException.
				two(statement).execute("upgrade");
				will(throwException(new SQLException("Upgrade SQL failed")));
				// A getUpdateCount of -1 is the JDBC signal that no further results remain after
				// an execute.
				allowing(statement).getUpdateCount(); ret(-1);
				// After the failure the connection is checked for being open before
				// setAutoCommit(true) is called again.
				oneOf(connection).isClosed(); will(returnValue(false));
				oneOf(connection).setAutoCommit(true);
				
				// These result-set calls belong to the initial version check, which reads 2; no
				// later check may run because each is expected once.
				oneOf(resultSet).next(); will(returnValue(true));
				oneOf(resultSet).getInt(1); will(returnValue(new Integer(2)));
				oneOf(upgradableDatabaseManager).isSimpleUpgrade(); will(returnValue(true));
				oneOf(statement).close();
			}
		});
		DatabaseUpgrader.checkVersionAndUpgradeIfRequired(upgradableDatabaseManager);
	}

	/**
	 * A full upgrade from version 2 to 3 in single-user mode. Each execute returns false followed
	 * by getUpdateCount -1, the JDBC way of saying there are no more results, so every statement
	 * is consumed once.
	 */
	@Test public final void testUpgradeSQLSucceeds() throws SQLException
	{
		final UpgradableDatabaseManager upgradableDatabaseManager = mock(UpgradableDatabaseManager.class);
		final Statement statement = mock(Statement.class);
		final ResultSet resultSet = mock(ResultSet.class);
		final Map<String,String> vars = new HashMap<String,String>();
		vars.put("DATABASE_NAME", "TheTestDatabase");
		checking(new EnhancedExpectations()
		{
			{
				allowing(upgradableDatabaseManager).getLog(); ret(log);
				allowing(upgradableDatabaseManager).getConnection(); ret(connection);
				// The first statement serves only the initial version check and is closed before
				// the upgrade opens a second one.
				oneOf(connection).createStatement(); ret(statement);
				oneOf(upgradableDatabaseManager).getVersionCheckSQL(); ret("version");
				oneOf(statement).execute("version"); retTrue();
				oneOf(statement).getResultSet(); ret(resultSet);
				oneOf(resultSet).next(); retTrue();
				oneOf(resultSet).getInt(1); ret(2);
				oneOf(statement).close();
				allowing(upgradableDatabaseManager).getExpectedVersion(); ret(3);
				allowing(upgradableDatabaseManager).getMinimumVersion(); ret(0);
				allowing(upgradableDatabaseManager).getDatabaseName(); ret("TheTestDatabase");
				oneOf(upgradableDatabaseManager).upgradeStarted();
				oneOf(upgradableDatabaseManager).isSimpleUpgrade(); retTrue();
				oneOf(upgradableDatabaseManager).useSingleUserMode(); retTrue();
				oneOf(upgradableDatabaseManager).setCurrentSchemaVersion(2);
				allowing(upgradableDatabaseManager).getDatabaseDescription(); ret("test");
				allowing(upgradableDatabaseManager).getReplaceableVariables(); ret(vars);
				allowing(upgradableDatabaseManager).getUpgradeSQLFileName(); ret("DatabaseUpgraderTest.sql");
				oneOf(connection).getAutoCommit(); retTrue();
				oneOf(connection).getTransactionIsolation(); ret(Connection.TRANSACTION_READ_COMMITTED);
				// setAutoCommit(true) is expected twice in this test, once here and once after the
				// upgrade statement is created.
				oneOf(connection).setAutoCommit(true);
				oneOf(connection).createStatement(); ret(statement);
				oneOf(connection).setAutoCommit(true);
				oneOf(connection).setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
				oneOf(statement).execute("upgrade"); retFalse();
				oneOf(statement).getUpdateCount(); ret(-1);
				oneOf(statement).execute("USE [master]"); retFalse();
				oneOf(statement).getUpdateCount(); ret(-1);
				oneOf(statement).execute("ALTER DATABASE [TheTestDatabase] SET SINGLE_USER WITH ROLLBACK IMMEDIATE"); retFalse();
				oneOf(statement).getUpdateCount(); ret(-1);
				oneOf(statement).execute("USE [master]"); retFalse();
				oneOf(statement).getUpdateCount(); ret(-1);
				// The first switch back to multi-user throws. jMock matches expectations in the
				// order they are declared, so the next call uses the succeeding duplicate below,
				// and the upgrader must retry this ALTER instead of giving up.
				oneOf(statement).execute("ALTER DATABASE [TheTestDatabase] SET MULTI_USER WITH ROLLBACK IMMEDIATE");
				will(throwException(new SQLException("First ALTER back to multi-user mode failed")));

				oneOf(statement).execute("ALTER DATABASE [TheTestDatabase] SET MULTI_USER WITH ROLLBACK IMMEDIATE"); retFalse();
				oneOf(statement).getUpdateCount(); ret(-1);
				oneOf(statement).execute("USE [TheTestDatabase]"); retFalse();
				oneOf(statement).getUpdateCount(); ret(-1);
				oneOf(statement).close();
				// A third statement reruns the version query after the upgrade. Reading 3 leads to
				// setCurrentSchemaVersion(3) and upgradeSucceeded, and the method returns true.
				oneOf(connection).createStatement(); ret(statement);
				oneOf(upgradableDatabaseManager).getVersionCheckSQL(); ret("version");
				oneOf(statement).execute("version"); retTrue();
				oneOf(statement).getResultSet(); ret(resultSet);
				oneOf(resultSet).next(); retTrue();
				oneOf(resultSet).getInt(1); ret(3);
				oneOf(connection).isClosed(); retFalse();
				oneOf(statement).close();
				oneOf(upgradableDatabaseManager).setCurrentSchemaVersion(3);
				oneOf(upgradableDatabaseManager).upgradeSucceeded();
			}
		});
		assertTrue("should succeed", DatabaseUpgrader.checkVersionAndUpgradeIfRequired(upgradableDatabaseManager));
	}

	/**
	 * Same script run as the success test with no retry needed, but the version query after the
	 * upgrade still reads 2.
	 */
	@Test public final void testUpgradeSQLFailsFinalVersionCheck() throws SQLException
	{
		final UpgradableDatabaseManager upgradableDatabaseManager = mock(UpgradableDatabaseManager.class);
		final Statement statement = mock(Statement.class);
		final ResultSet resultSet = mock(ResultSet.class);
		final Map<String,String> vars = new HashMap<String,String>();
		vars.put("DATABASE_NAME", "TheTestDatabase");
		checking(new EnhancedExpectations()
		{
			{
				allowing(upgradableDatabaseManager).getLog(); ret(log);
				allowing(upgradableDatabaseManager).getConnection(); ret(connection);
				oneOf(connection).createStatement(); ret(statement);
				oneOf(upgradableDatabaseManager).getVersionCheckSQL(); ret("version");
				oneOf(statement).execute("version"); retTrue();
				oneOf(statement).getResultSet(); ret(resultSet);
				oneOf(resultSet).next(); retTrue();
				oneOf(resultSet).getInt(1); ret(2);
				oneOf(statement).close();
				allowing(upgradableDatabaseManager).getExpectedVersion(); ret(3);
				allowing(upgradableDatabaseManager).getMinimumVersion(); ret(0);
				allowing(upgradableDatabaseManager).getDatabaseName(); ret("TheTestDatabase");
				oneOf(upgradableDatabaseManager).upgradeStarted();
				oneOf(upgradableDatabaseManager).isSimpleUpgrade(); retTrue();
				oneOf(upgradableDatabaseManager).useSingleUserMode(); retTrue();
				allowing(upgradableDatabaseManager).getDatabaseDescription(); ret("test");
				allowing(upgradableDatabaseManager).getReplaceableVariables(); ret(vars);
				allowing(upgradableDatabaseManager).getUpgradeSQLFileName(); ret("DatabaseUpgraderTest.sql");
				
				// Only version 2 is ever reported, since the final check does not reach the
				// expected 3.
				oneOf(upgradableDatabaseManager).setCurrentSchemaVersion(2);
				oneOf(connection).getAutoCommit(); retTrue();
				oneOf(connection).getTransactionIsolation(); ret(Connection.TRANSACTION_READ_COMMITTED);
				oneOf(connection).setAutoCommit(true);
				oneOf(connection).createStatement(); ret(statement);
				oneOf(connection).setAutoCommit(true);
				oneOf(connection).setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
				oneOf(statement).execute("upgrade"); retFalse();
				oneOf(statement).getUpdateCount(); ret(-1);
				oneOf(statement).execute("USE [master]"); retFalse();
				oneOf(statement).getUpdateCount(); ret(-1);
				oneOf(statement).execute("ALTER DATABASE [TheTestDatabase] SET SINGLE_USER WITH ROLLBACK IMMEDIATE"); retFalse();
				oneOf(statement).getUpdateCount(); ret(-1);
				oneOf(statement).execute("USE [master]"); retFalse();
				oneOf(statement).getUpdateCount(); ret(-1);
				// Here the multi-user ALTER succeeds on the first attempt, so it is expected only
				// once.
				oneOf(statement).execute("ALTER DATABASE [TheTestDatabase] SET MULTI_USER WITH ROLLBACK IMMEDIATE"); retFalse();
				oneOf(statement).getUpdateCount(); ret(-1);
				oneOf(statement).execute("USE [TheTestDatabase]"); retFalse();
				oneOf(statement).getUpdateCount(); ret(-1);
				oneOf(statement).close();
				oneOf(connection).createStatement(); ret(statement);
				oneOf(upgradableDatabaseManager).getVersionCheckSQL(); ret("version");
				oneOf(statement).execute("version"); retTrue();
				oneOf(statement).getResultSet(); ret(resultSet);
				oneOf(resultSet).next(); retTrue();
				// The post-upgrade read of 2 is lower than the expected 3.
				oneOf(resultSet).getInt(1); ret(2);
				oneOf(connection).isClosed(); retFalse();
				oneOf(statement).close();
				// The mismatch is reported with this exact message, and upgradeSucceeded must not
				// be called.
				oneOf(upgradableDatabaseManager).upgradeFailed("database does not have expected version");
			}
		});
		// The upgrader's return value distinguishes this case from success, which asserts true.
		assertFalse("should fail", DatabaseUpgrader.checkVersionAndUpgradeIfRequired(upgradableDatabaseManager));
	}
}
