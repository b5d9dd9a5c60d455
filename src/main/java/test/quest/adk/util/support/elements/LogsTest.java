/*
 * Unit tests for Logs that create real files in a log directory and check which of them
 * produceSnapshotElement adds to a MockSupportBundle. The log directory is set once for the class.
 * setUp creates the files, builds the pattern list and constructs Logs with it and a fixed
 * description suffix. Each produce test may arm the bundle to fail on one file name, calls
 * produceSnapshotElement once, and checks the added file names, recorded exceptions and log
 * counts. The mock and assert methods come from MockBaseClass.
 */
package test.quest.adk.util.support.elements;

import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.support.elements.Logs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.util.support.MockSnapshotLogger;
import test.quest.fixtures.util.support.MockSupportBundle;

/**
 * Test the {@link com.raldaro.adk.util.support.elements.Logs} class.
 */
public class LogsTest extends MockBaseClass {
	private static final Log log = new Log (LogsTest.class.getName ());
	
	private Logs snapshotElement;
	private MockSupportBundle bundle;
	private MockSnapshotLogger logger;
	/**
	 * Holds the patterns handed to the Logs constructor, and setUp refills it before every test.
	 */
	private Collection<String> logsToCollect = new ArrayList<String> ();
	/**
	 * Passed both to the constructor and to Logs.createElementDescription, so the description test
	 * compares two values built from the same suffix.
	 */
	private static final String DESCRIPTION_SUFFIX = "test"; // NOI18N
	
	private void start (String testTitle) {
		String title = "----- Starting " + testTitle + " -----"; // NOI18N
		log.info (title);
	}
	
	private void finish (String testTitle) {
		String title = "----- Finished " + testTitle + " -----"; // NOI18N
		log.info (title);
	}
	
	/**
	 * Creates four empty files in the configured log directory and returns the patterns to
	 * collect. The files are not deleted, so they stay there between tests and between runs.
	 */
	private Collection<String> createLogsToCollect () throws IOException {
		String logDir = System.getProperty ("com.raldaro.adk.logdir");           // NOI18N
		ArrayList<String> logs = new ArrayList<String> ();
		File fileLog = new File (logDir);
		// The directory must already exist. Because the property is read as a relative path, this
		// depends on the working directory holding a log folder.
		assertTrue ("Log directory does not exist", fileLog.exists ());        // NOI18N
		// Add log file entries to be collected
		File file = new File (logDir + "/testa.test");
		// createNewFile returns false without throwing when the file already exists. Calling setUp
		// again therefore leaves the same four files, and the ignored return value makes no
		// difference.
		file.createNewFile ();
		file = new File (logDir + "/testb.test");
		file.createNewFile ();
		file = new File (logDir + "/testc.test");
		file.createNewFile ();
		file = new File (logDir + "/testd.test");
		file.createNewFile ();
		// Add the log file patterns to collect.
		logs.add ("*.test");                                                   // NOI18N
		logs.add ("aaa.*");                                                    // NOI18N
		return logs;
	}
	
	/* (non-Javadoc)
	 * @see org.junit.BeforeClass
	 */
	@BeforeClass
	public static void setUpBeforeClass () {
		// Must run before any setUp, because createLogsToCollect reads this property to find the
		// log directory.
		System.setProperty ("com.raldaro.adk.logdir", "./log");
	}
	
	/* (non-Javadoc) 
	 * @see org.junit.Before
	 */
	@Before
	public void setUp () throws Exception {
		// Clearing first means the list holds only the patterns from this setUp, with no
		// duplicates left from an earlier one.
		logsToCollect.clear ();
		logsToCollect.addAll (createLogsToCollect ());
		snapshotElement = new Logs (logsToCollect, DESCRIPTION_SUFFIX);
		bundle = new MockSupportBundle ();
		logger = new MockSnapshotLogger ();
	}
	
	/**
	 * Test snapshot elements are defined.
	 */
	@Test
	public final void testGetSnapshotElementDescription () {
		// Setup
		final String testName = "testGetSnapshotElementDescription"; // NOI18N
		try {
			start (testName);
			// Test
			assertEquals ("Snapshot Element Description is incorrect", Logs.createElementDescription (DESCRIPTION_SUFFIX),
					snapshotElement.getSnapshotElementDescription ());
		} finally {
			finish (testName);
		}
	}

	/**
	 * Test snapshot elements are produced to bundle.
	 */
	@Test
	public final void testProduceSnapshotElement () {
		// Setup
		final String testName = "testProduceSnapshotElement"; // NOI18N
		try {
			start (testName);
			// Test
			snapshotElement.produceSnapshotElement (bundle, logger);
			// Verify
			List<String> files = bundle.getAddedFileNames ();
			// All four created files must be added, and nothing may be recorded or logged apart
			// from the two trace messages.
			assertEquals ("Wrong number of files added", 4, files.size ());
			List<Exception> exceptions = bundle.getAddedExceptions ();
			assertEquals ("Wrong number of exceptions", 0, exceptions.size ());
			assertEquals ("Wrong number of error messages logged", 0, logger.getLogErrorCount ());
			assertEquals ("Wrong number of error exception messages logged", 0, logger.getLogErrorExceptionCount ());
			assertEquals ("Wrong number of warn messages logged", 0, logger.getLogWarnCount ());
			assertEquals ("Wrong number of info messages logged", 0, logger.getLogInfoCount ());
			assertEquals ("Wrong number of debug messages logged", 0, logger.getLogDebugCount ());
			assertEquals ("Wrong number of trace messages logged", 2, logger.getLogTraceCount ());
		} finally {
			finish (testName);
		}
	}

	/**
	 * Test snapshot elements are produced to bundle.
	 */
	@Test
	public final void testProduceSnapshotElementWithException () {
		// Setup
		final String testName = "testProduceSnapshotElementWithException"; // NOI18N
		try {
			start (testName);
			// Test
			bundle.setThrowFileNotFoundException ("testc.test");
			snapshotElement.produceSnapshotElement (bundle, logger);
			// Verify
			List<String> files = bundle.getAddedFileNames ();
			// Four matches minus the one failing file leaves 3 added. The single failure is
			// recorded as one bundle exception.
			assertEquals ("Wrong number of files added", 3, files.size ());
			List<Exception> exceptions = bundle.getAddedExceptions ();
			assertEquals ("Wrong number of exceptions", 1, exceptions.size ());
			assertEquals ("Wrong number of error messages logged", 0, logger.getLogErrorCount ());
			assertEquals ("Wrong number of error exception messages logged", 0, logger.getLogErrorExceptionCount ());
			assertEquals ("Wrong number of warn messages logged", 0, logger.getLogWarnCount ());
			assertEquals ("Wrong number of info messages logged", 0, logger.getLogInfoCount ());
			assertEquals ("Wrong number of debug messages logged", 0, logger.getLogDebugCount ());
			assertEquals ("Wrong number of trace messages logged", 2, logger.getLogTraceCount ());
		} finally {
			finish (testName);
		}
	}

	/**
	 * Test snapshot elements are produced to bundle.
	 */
	@Test
	public final void testProduceSnapshotElementWithExceptionWhenAddingException () {
		// Setup
		final String testName = "testProduceSnapshotElementWithExceptionWhenAddingException"; // NOI18N
		try {
			start (testName);
			// Test
			bundle.setThrowFileNotFoundException ("testc.test");
			// Recording the exception is armed to fail too. The three good files are still added,
			// but the failure now goes to the logger instead of the bundle.
			bundle.setThrowExceptionException ("Oops!"); // NOI18N
			snapshotElement.produceSnapshotElement (bundle, logger);
			// Verify
			List<String> files = bundle.getAddedFileNames ();
			assertEquals ("Wrong number of files added", 3, files.size ());
			List<Exception> exceptions = bundle.getAddedExceptions ();
			assertEquals ("Wrong number of exceptions", 0, exceptions.size ());
			assertEquals ("Wrong number of error messages logged", 0, logger.getLogErrorCount ());
			// Exactly one error-with-exception message is expected for testc.test, with no bundle
			// exceptions and the same two trace messages.
			assertEquals ("Wrong number of error exception messages logged", 1, logger.getLogErrorExceptionCount ());
			assertEquals ("Wrong number of warn messages logged", 0, logger.getLogWarnCount ());
			assertEquals ("Wrong number of info messages logged", 0, logger.getLogInfoCount ());
			assertEquals ("Wrong number of debug messages logged", 0, logger.getLogDebugCount ());
			assertEquals ("Wrong number of trace messages logged", 2, logger.getLogTraceCount ());
		} finally {
			finish (testName);
		}
	}

}
