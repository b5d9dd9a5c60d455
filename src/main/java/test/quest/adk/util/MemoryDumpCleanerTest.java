/*
 * Checks MemoryDumpCleaner against real files in the working directory. Each test deletes anything
 * the cleaner matches, writes ten files named from the cleaner's own prefix and suffix, runs
 * cleanUp, and counts what the cleaner's filter still matches. The cleaner itself is the filter
 * for every listing, so created, counted and deleted files all follow its naming rule. The finally
 * blocks repeat the deletion so files do not outlive a failed assertion.
 */
package test.quest.adk.util;

import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.util.MemoryDumpCleaner;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class MemoryDumpCleanerTest extends MockBaseClass {
	private MemoryDumpCleaner memoryDumpCleaner;
	private MemoryDumpCleaner.MemoryDumpCleanerTestAccessor testAccessor;

	@Before
	public void setUp() {
		// cleanUp is called directly, so a mock schedule service is enough to build the cleaner.
		ScheduleService scheduleService = mock(ScheduleService.class);
		memoryDumpCleaner = new MemoryDumpCleaner(scheduleService);
		testAccessor = memoryDumpCleaner.getTestAccessor();
	}

	@Test
	public final void testCleanUp() throws Exception {
		cleanupTestingDumpFiles();

		assertEquals("Matching Dump files already exist in the working directory", 0, checkDumpFiles());

		try {
			int numToCreate = 10;
			createDumpFiles(numToCreate);

			int numCreated = checkDumpFiles();
			assertEquals("Wrong number files created", numToCreate, numCreated);

			memoryDumpCleaner.cleanUp();

			int numLeft = checkDumpFiles();
			// Fresh files are trimmed by count alone, so the expected remainder is the cleaner's
			// own keep setting.
			assertEquals("Wrong number of files left", testAccessor.getNumberOfFilesToKeep(), numLeft);
		}
		finally {
			cleanupTestingDumpFiles();
		}
	}

	@Test
	public final void testAgedCleanUp() throws Exception {
		cleanupTestingDumpFiles();

		assertEquals("Matching Dump files already exist in the working directory", 0, checkDumpFiles());

		try {
			int numToCreate = 10;
			createDumpFiles(numToCreate);

			int numCreated = checkDumpFiles();
			assertEquals("Wrong number files created", numToCreate, numCreated);

			// Moving every file two calendar months back brings the age rule into play; the test
			// expects it to remove even the files the count rule would keep.
			ageDumpFiles();

			memoryDumpCleaner.cleanUp();

			int numLeft = checkDumpFiles();
			assertEquals("Wrong number of files left", 0, numLeft);
		}
		finally {
			cleanupTestingDumpFiles();
		}
	}

	private void ageDumpFiles() {
		File file = new File(".");
		File dumpFiles[] = file.listFiles(memoryDumpCleaner);
		Calendar c = Calendar.getInstance();
		for (File fileToAge: dumpFiles) {
			c.setTimeInMillis(fileToAge.lastModified());
			c.add(Calendar.MONTH, -2);
			fileToAge.setLastModified(c.getTimeInMillis());
		}
	}

	private void cleanupTestingDumpFiles() {
		File file = new File(".");
		File dumpFiles[] = file.listFiles(memoryDumpCleaner);
		for (File fileToDelete: dumpFiles) {
			// Fails loudly because a leftover file would break the zero-count check at the start
			// of the next test.
			if (!fileToDelete.delete()) {
				fail("File " + fileToDelete.getAbsolutePath() + " was not deleted during the cleanup!!");
			}

		}
	}

	private int checkDumpFiles() {
		File file = new File(".");
		File dumpFiles[] = file.listFiles(memoryDumpCleaner);
		return dumpFiles.length;
	}

	private void createDumpFiles(int numToCreate) throws Exception {
		String prefix = testAccessor.getMemoryDumpFileNamePrefix();
		String suffix = testAccessor.getMemoryDumpFileNameSuffix();
		for (int iCount = 1; iCount <= numToCreate; iCount++) {
			// Names run from prefix_1suffix to prefix_10suffix, and the cleaner's filter must
			// match all of them for the counts to agree.
			String name = prefix + "_" + iCount + suffix;
			PrintWriter pw = null;
			try {
				pw = new PrintWriter(new FileWriter(name));
				pw.println("This is some dummy text\nand some more just for fun.");
			}
			finally {
				if (pw != null) {
					pw.close();
				}
			}
		}
	}
}
