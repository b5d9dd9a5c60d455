/*
 * Runs SQLFiles.execute against a mocked agent, mocked monitored entities and canned procedure
 * results, and checks the calls it makes while filling the command's output columns. The first
 * expectation block makes the command resolve to entity "me", whose files procedure returns four
 * SQL Server file rows and whose host name "winner" is then used to look up a second entity. The
 * second block makes that host entity look enabled and connected, and answers a queued filesystems
 * procedure with five drive rows. The third block hands out empty output columns by name and
 * demands a single setValid(true). After execute, each output column is passed to dump, which does
 * nothing here.
 */
package test.quest.adk.runtime.collector.sqlserver;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.MutableColumnImpl;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.sqlserver.SQLFiles;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.me.MonitoredEntityState;
import com.raldaro.adk.runtime.me.PublishedState;
import com.raldaro.adk.runtime.me.State;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.RateReExecution;

import java.util.Collections;

import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Relies on MockBaseClass for mock and checking. The one test registers every expectation before
 * it calls execute.
 */
public class SQLFilesTest extends MockBaseClass
{
	/**
	 * Shared by all three expectation blocks, so stubs from each block apply to the same agent and
	 * command when execute runs.
	 */
	private Agent						agent	= mock(Agent.class);
	private Command						command	= mock(Command.class);

	@Test
	public void test() throws ADKException
	{
		// Double-brace form: the inner braces are an instance initializer of an anonymous
		// EnhancedExpectations subclass, so each call below is recorded as an expectation when the
		// block is built, and the ret that follows sets its return value.
		checking(new EnhancedExpectations()
		{

			{

				// Named "Files" so it is told apart from the second ProcedureResult mock, named
				// "FilesSystems", in the next block.
				ProcedureResult result = mock(ProcedureResult.class, "Files");
				MonitoredEntity sqlME = mock(MonitoredEntity.class);

				// allowing permits any number of calls, while one, used further down, permits
				// exactly one call; a second call to a one expectation fails the test.
				allowing(command).getMonitoredEntityName();
				ret("me");

				allowing(agent).getMonitoredEntity("me");
				ret(sqlME);

				allowing(sqlME).getDefinitionPath();
				ret(new DefinitionPath("/agent/monitored_entity=me"));

				allowing(command).getArguments();
				ret(Collections.emptyMap());

				// Every argument must equal what SQLFiles passes: the upper-case path, empty
				// arguments, 0 as a long, TRUE, false, noisy failure, re-execution allowed and
				// false. Any difference makes the call unexpected.
				one(sqlME).executeProcedure(
						new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver_spotlight/PROCEDURE=files"),
						Arguments.EMPTY_ARGUMENTS, 0l, Boolean.TRUE, false, Failure.IS_NOISY, RateReExecution.ALLOWED, false);
				ret(result);

				// The column names must match exactly. Every helper returns four rows in the same
				// order, so row i of each column describes the same data file.
				one(result).getProcedureOutputColumn("FileGroup");
				ret(filegroup());

				one(result).getProcedureOutputColumn("DBName");
				ret(dbname());

				one(result).getProcedureOutputColumn("DBAndFile");
				ret(dbandfile());

				one(result).getProcedureOutputColumn("DBID");
				ret(dbid());

				one(result).getProcedureOutputColumn("File");
				ret(file());

				one(result).getProcedureOutputColumn("Type");
				ret(type());

				one(result).getProcedureOutputColumn("TotalKB");
				ret(totalkb());

				one(result).getProcedureOutputColumn("AutoGrow");
				ret(autogrow());

				one(result).getProcedureOutputColumn("MaxSize");
				ret(maxsize());

				one(result).getProcedureOutputColumn("MaxSizeValue");
				ret(maxsizevalue());

				one(result).getProcedureOutputColumn("GrowthIncrement");
				ret(growthincrement());

				one(result).getProcedureOutputColumn("GrowthIncrementValue");
				ret(growthincrementvalue());

				one(result).getProcedureOutputColumn("GrowthByPct");
				ret(growthbypct());

				one(result).getProcedureOutputColumn("Path");
				ret(path());

				one(result).getProcedureOutputColumn("FileUsedKB");
				ret(fileusedkb());

				// The host name returned here is the key the agent is asked for in the next block,
				// which links the SQL entity to the Windows entity.
				one(sqlME).getHostedByName();
				ret("winner");

			}

		});

		checking(new EnhancedExpectations()
		{

			{

				// Mocks of a type already mocked in this test need distinct names, hence
				// "FilesSystems" and "winME"; State is new, so its default name is enough.
				ProcedureResult result = mock(ProcedureResult.class, "FilesSystems");
				MonitoredEntity winME = mock(MonitoredEntity.class, "winME");
				State state = mock(State.class);

				allowing(command).getMonitoredEntityName();
				ret("winner");

				allowing(agent).getMonitoredEntity("winner");
				ret(winME);

				allowing(winME).getDefinitionPath();
				ret(new DefinitionPath("/agent/monitored_entity=winner"));

				// Whichever of disabled, entity state or published state SQLFiles consults, it
				// sees an enabled, connected host.
				allowing(winME).isDisabled();
				retFalse();

				allowing(winME).getMonitoredEntityState();
				ret(MonitoredEntityState.CONNECTED);

				allowing(winME).getState();
				ret(state);

				allowing(state).getPublishedState();
				ret(PublishedState.CONNECTED);

				// Unlike the SQL call, this one goes through executeProcedureViaQueue, with a
				// shorter argument list ending in true, and it is expected exactly once.
				one(winME).executeProcedureViaQueue(
						new DefinitionPath("/AGENT/MONITORED_ENTITY=winner/PACKAGE=windows/PROCEDURE=filesystems"),
						Arguments.EMPTY_ARGUMENTS, 0l, Boolean.TRUE, Failure.IS_NOISY, true);
				ret(result);

				// Only three columns are read from the filesystems result, each once: drive Name,
				// TotalKB and Freekb.
				one(result).getProcedureOutputColumn("Name");
				ret(name());

				one(result).getProcedureOutputColumn("TotalKB");
				ret(totalkbF());

				// Spelled "Freekb" with exact matching, so a differently cased name would be an
				// unexpected call.
				one(result).getProcedureOutputColumn("Freekb");
				ret(freekb());

			}

		});

		// mock the command so we can dump out what gets set.
		MutableColumnImpl dbAndFile = new MutableColumnImpl(DataType.STRING);
		// Each output column is created empty outside the expectations, so the test still holds a
		// reference after execute fills it. The outputs are named in MB, such as TotalMB and
		// FileUsedMB, while the procedure supplied TotalKB and FileUsedKB.
		MutableColumnImpl dbID = new MutableColumnImpl(DataType.DOUBLE);
		MutableColumnImpl dbName = new MutableColumnImpl(DataType.STRING);
		MutableColumnImpl file = new MutableColumnImpl(DataType.STRING);
		MutableColumnImpl fileGroup = new MutableColumnImpl(DataType.STRING);
		MutableColumnImpl type = new MutableColumnImpl(DataType.STRING);
		MutableColumnImpl totalMB = new MutableColumnImpl(DataType.DOUBLE);
		MutableColumnImpl autoGrow = new MutableColumnImpl(DataType.DOUBLE);
		MutableColumnImpl maxSize = new MutableColumnImpl(DataType.DOUBLE);
		MutableColumnImpl maxSizeValue = new MutableColumnImpl(DataType.DOUBLE);
		MutableColumnImpl growthIncrement = new MutableColumnImpl(DataType.DOUBLE);
		MutableColumnImpl growthByPct = new MutableColumnImpl(DataType.DOUBLE);
		MutableColumnImpl growthIncrementValue = new MutableColumnImpl(DataType.DOUBLE);
		MutableColumnImpl path = new MutableColumnImpl(DataType.STRING);
		MutableColumnImpl fileUsedMB = new MutableColumnImpl(DataType.DOUBLE);
		MutableColumnImpl fileFreeMB = new MutableColumnImpl(DataType.DOUBLE);
		MutableColumnImpl fileFreePct = new MutableColumnImpl(DataType.DOUBLE);
		MutableColumnImpl fileUsedPct = new MutableColumnImpl(DataType.DOUBLE);
		MutableColumnImpl dbNameAndID = new MutableColumnImpl(DataType.STRING);
		MutableColumnImpl dbAndFileGroup = new MutableColumnImpl(DataType.STRING);
		MutableColumnImpl fileInfoAvailable = new MutableColumnImpl(DataType.BOOLEAN);
		MutableColumnImpl diskPath = new MutableColumnImpl(DataType.STRING);
		MutableColumnImpl diskFreeKB = new MutableColumnImpl(DataType.DOUBLE);
		MutableColumnImpl diskTotalKB = new MutableColumnImpl(DataType.DOUBLE);
		MutableColumnImpl fileFreeKB = new MutableColumnImpl(DataType.DOUBLE);
		MutableColumnImpl diskFreeMB = new MutableColumnImpl(DataType.DOUBLE);
		MutableColumnImpl diskTotalMB = new MutableColumnImpl(DataType.DOUBLE);
		MutableColumnImpl maxSizeMB = new MutableColumnImpl(DataType.DOUBLE);
		MutableColumnImpl fixedDataUsed = new MutableColumnImpl(DataType.DOUBLE);
		MutableColumnImpl fixedLogUsed = new MutableColumnImpl(DataType.DOUBLE);
		MutableColumnImpl dynamicGrowthsRemaining = new MutableColumnImpl(DataType.DOUBLE);
		MutableColumnImpl maxGrowthAvailable = new MutableColumnImpl(DataType.DOUBLE);

		// allowing lets SQLFiles fetch any of these columns by name as often as it needs.
		checking(new EnhancedExpectations()
		{

			{

				allowing(command).getMandatoryColumn("DBAndFile");
				ret(dbAndFile);

				allowing(command).getMandatoryColumn("DBID");
				ret(dbID);

				allowing(command).getMandatoryColumn("DBName");
				ret(dbName);

				allowing(command).getMandatoryColumn("File");
				ret(file);

				allowing(command).getMandatoryColumn("FileGroup");
				ret(fileGroup);

				allowing(command).getMandatoryColumn("Type");
				ret(type);

				allowing(command).getMandatoryColumn("TotalMB");
				ret(totalMB);

				allowing(command).getMandatoryColumn("AutoGrow");
				ret(autoGrow);

				allowing(command).getMandatoryColumn("MaxSize");
				ret(maxSize);

				allowing(command).getMandatoryColumn("MaxSizeValue");
				ret(maxSizeValue);

				allowing(command).getMandatoryColumn("GrowthIncrement");
				ret(growthIncrement);

				allowing(command).getMandatoryColumn("GrowthByPct");
				ret(growthByPct);

				allowing(command).getMandatoryColumn("GrowthIncrementValue");
				ret(growthIncrementValue);

				allowing(command).getMandatoryColumn("Path");
				ret(path);

				allowing(command).getMandatoryColumn("FileUsedMB");
				ret(fileUsedMB);

				allowing(command).getMandatoryColumn("FileFreeMB");
				ret(fileFreeMB);

				allowing(command).getMandatoryColumn("FileFreePct");
				ret(fileFreePct);

				allowing(command).getMandatoryColumn("FileUsedPct");
				ret(fileUsedPct);

				allowing(command).getMandatoryColumn("DBNameAndID");
				ret(dbNameAndID);

				allowing(command).getMandatoryColumn("DBAndFileGroup");
				ret(dbAndFileGroup);

				allowing(command).getMandatoryColumn("FileInfoAvailable");
				ret(fileInfoAvailable);

				allowing(command).getMandatoryColumn("DiskPath");
				ret(diskPath);

				// "Diskfreekb" and "Disktotalkb" keep this exact lower-case spelling, unlike the
				// other names.
				allowing(command).getMandatoryColumn("Diskfreekb");
				ret(diskFreeKB);

				allowing(command).getMandatoryColumn("Disktotalkb");
				ret(diskTotalKB);

				allowing(command).getMandatoryColumn("FileFreeKB");
				ret(fileFreeKB);

				allowing(command).getMandatoryColumn("DiskFreeMB");
				ret(diskFreeMB);

				allowing(command).getMandatoryColumn("DiskTotalMB");
				ret(diskTotalMB);

				allowing(command).getMandatoryColumn("MaxSizeMB");
				ret(maxSizeMB);

				allowing(command).getMandatoryColumn("FixedDataUsed");
				ret(fixedDataUsed);

				allowing(command).getMandatoryColumn("FixedLogUsed");
				ret(fixedLogUsed);

				allowing(command).getMandatoryColumn("DynamicGrowthsRemaining");
				ret(dynamicGrowthsRemaining);

				allowing(command).getMandatoryColumn("MaxGrowthAvailable");
				ret(maxGrowthAvailable);

				// setValid(true) must be called exactly once. No other Command method is stubbed,
				// so any other call on command fails the test.
				one(command).setValid(true);

			}

		});

		SQLFiles sqlFiles = new SQLFiles();
		// Runs against all expectations registered above at once, with 0 passed as a long.
		sqlFiles.execute(command, agent, 0l);

		// dump out what got set
		dump(dbAndFile, "dbAndFile");
		dump(dbID, "dbID");
		dump(dbName, "dbName");
		dump(file, "file");
		dump(fileGroup, "fileGroup");
		dump(type, "type");
		dump(totalMB, "totalMB");
		dump(autoGrow, "autoGrow");
		dump(maxSize, "maxSize");
		dump(maxSizeValue, "maxSizeValue");
		dump(growthIncrement, "growthIncrement");
		dump(growthByPct, "growthByPct");
		dump(growthIncrementValue, "growthIncrementValue");
		dump(path, "path");
		dump(fileUsedMB, "fileUsedMB");
		dump(fileFreeMB, "fileFreeMB");
		dump(fileFreePct, "fileFreePct");
		dump(fileUsedPct, "fileUsedPct");
		dump(dbNameAndID, "dbNameAndID");
		dump(dbAndFileGroup, "dbAndFileGroup");
		dump(fileInfoAvailable, "fileInfoAvailable");
		dump(diskPath, "diskPath");
		dump(diskFreeKB, "diskFreeKB");
		dump(diskTotalKB, "diskTotalKB");
		dump(fileFreeKB, "fileFreeKB");
		dump(diskFreeMB, "diskFreeMB");
		dump(diskTotalMB, "diskTotalMB");
		dump(maxSizeMB, "maxSizeMB");
		dump(fixedDataUsed, "fixedDataUsed");
		dump(fixedLogUsed, "fixedLogUsed");
		dump(dynamicGrowthsRemaining, "dynamicGrowthsRemaining");
		dump(maxGrowthAvailable, "maxGrowthAvailable");

	}

	/**
	 * Empty hook: because it is protected, a subclass can override it to print or check a column.
	 * As written, the test only checks the mock interactions.
	 */
	protected void dump(MutableColumnImpl column, String name)
	{}

	/**
	 * The fourth value, -1, sits where maxsize() reads "Unlimited". The first value times 1024 is
	 * 52475 × 1024 = 53734400, the first FileUsedKB, so that file's used size equals its max size.
	 */
	private Column maxsizevalue()
	{
		Column c = new MutableColumnImpl(DataType.DOUBLE);
		c.addDoubleValue(52475.0);
		c.addDoubleValue(91997.0);
		c.addDoubleValue(146820.0);
		c.addDoubleValue(-1);
		return c;
	}

	/**
	 * Text that pairs with growthincrementvalue(). Only the fourth file, the one with AutoGrow
	 * "Yes", has a nonzero increment of "512.00 MB".
	 */
	private Column growthincrement()
	{
		Column c = new MutableColumnImpl(DataType.STRING);
		c.addValue("0.00 MB");
		c.addValue("0.00 MB");
		c.addValue("0.00 MB");
		c.addValue("512.00 MB");
		return c;
	}

	/**
	 * Used sizes in KB. The second value, 94204928, is 91997 × 1024, the second MaxSizeValue.
	 */
	private Column fileusedkb()
	{
		Column c = new MutableColumnImpl(DataType.DOUBLE);
		c.addDoubleValue(53734400);
		c.addDoubleValue(94204928);
		c.addDoubleValue(149711168);
		c.addDoubleValue(192805952);
		return c;
	}

	private Column type()
	{
		Column c = new MutableColumnImpl(DataType.STRING);
		c.addValue("Data");
		c.addValue("Data");
		c.addValue("Data");
		c.addValue("Data");
		return c;
	}

	/**
	 * Strings with units, paired row by row with the numbers in maxsizevalue().
	 */
	private Column maxsize()
	{
		Column c = new MutableColumnImpl(DataType.STRING);
		c.addValue("52475.00 MB");
		c.addValue("91997.00 MB");
		c.addValue("146820.00 MB");
		c.addValue("Unlimited");
		return c;
	}

	private Column file()
	{
		Column c = new MutableColumnImpl(DataType.STRING);
		c.addValue("DBA_DB");
		c.addValue("DBA_DB2");
		c.addValue("DBA_DB3");
		c.addValue("DBA_DB4");
		return c;
	}

	private Column growthbypct()
	{
		Column c = new MutableColumnImpl(DataType.DOUBLE);
		c.addDoubleValue(0);
		c.addDoubleValue(0);
		c.addDoubleValue(0);
		c.addDoubleValue(0);
		return c;
	}

	/**
	 * Each path begins with a drive letter found in name(), here D:, F:, H: and K: in row order.
	 * The doubled backslashes are Java escapes for one backslash.
	 */
	private Column path()
	{
		Column c = new MutableColumnImpl(DataType.STRING);
		c.addValue("D:\\SQLData\\MSSQL11.DBA2012\\MSSQL\\DATA\\DBA_DB.mdf");
		c.addValue("F:\\SQLData\\MSSQL11.DBA2012\\MSSQL\\Data\\DBA_DB_2.mdf");
		c.addValue("H:\\SQLData\\MSSQL11.DBA2012\\MSSQL\\Data\\DBA_DB_3.mdf");
		c.addValue("K:\\SQLData\\MSSQL11.DBA2012\\MSSQL\\Data\\DBA_DB_4.mdf");
		return c;
	}

	/**
	 * All four files share database id 15, matching the single name DBA_DB in dbname().
	 */
	private Column dbid()
	{
		Column c = new MutableColumnImpl(DataType.DOUBLE);
		c.addDoubleValue(15);
		c.addDoubleValue(15);
		c.addDoubleValue(15);
		c.addDoubleValue(15);
		return c;
	}

	private Column dbandfile()
	{
		Column c = new MutableColumnImpl(DataType.STRING);
		c.addValue("DBA_DB.DBA_DB");
		c.addValue("DBA_DB.DBA_DB2");
		c.addValue("DBA_DB.DBA_DB3");
		c.addValue("DBA_DB.DBA_DB4");
		return c;
	}

	private Column growthincrementvalue()
	{
		Column c = new MutableColumnImpl(DataType.DOUBLE);
		c.addDoubleValue(0.0);
		c.addDoubleValue(0.0);
		c.addDoubleValue(0.0);
		c.addDoubleValue(512.0);
		return c;
	}

	private Column dbname()
	{
		Column c = new MutableColumnImpl(DataType.STRING);
		c.addValue("DBA_DB");
		c.addValue("DBA_DB");
		c.addValue("DBA_DB");
		c.addValue("DBA_DB");
		return c;
	}

	private Column filegroup()
	{
		Column c = new MutableColumnImpl(DataType.STRING);
		c.addValue("PRIMARY");
		c.addValue("PRIMARY");
		c.addValue("PRIMARY");
		c.addValue("PRIMARY");
		return c;
	}

	/**
	 * Only the fourth row is "Yes", the same row that has the Unlimited max size and the 512 MB
	 * increment.
	 */
	private Column autogrow()
	{
		Column c = new MutableColumnImpl(DataType.STRING);
		c.addValue("No");
		c.addValue("No");
		c.addValue("No");
		c.addValue("Yes");
		return c;
	}

	/**
	 * Per-file totals in KB for the four file rows. They are kept apart from totalkbF(), which
	 * holds drive totals for the filesystems result.
	 */
	private Column totalkb()
	{
		Column c = new MutableColumnImpl(DataType.DOUBLE);
		c.addDoubleValue(314439616);
		c.addDoubleValue(314439616);
		c.addDoubleValue(314569664);
		c.addDoubleValue(314569664);
		return c;

	}

	/**
	 * Five rows, one per drive in name() order, so C: is last with 42013208 KB free. D: has
	 * 99720512 KB free of 314439616, about 31.7 percent.
	 */
	private Column freekb()
	{
		Column c = new MutableColumnImpl(DataType.DOUBLE);
		c.addDoubleValue(99720512);
		c.addDoubleValue(120044480);
		c.addDoubleValue(89052608);
		c.addDoubleValue(120487104);
		c.addDoubleValue(42013208);
		return c;
	}

	/**
	 * Drive totals in KB, parallel to name() and freekb(). The last row, C:, matches no path in
	 * path().
	 */
	private Column totalkbF()
	{
		Column c = new MutableColumnImpl(DataType.DOUBLE);
		c.addDoubleValue(314439616);
		c.addDoubleValue(314569664);
		c.addDoubleValue(262140864);
		c.addDoubleValue(314569664);
		c.addDoubleValue(142632956);
		return c;
	}

	/**
	 * Five drives against four files, so the data includes a drive, C:, that holds no SQL file.
	 */
	private Column name()
	{
		Column c = new MutableColumnImpl(DataType.STRING);
		c.addValue("D:");
		c.addValue("F:");
		c.addValue("H:");
		c.addValue("K:");
		c.addValue("C:");
		return c;
	}

}
