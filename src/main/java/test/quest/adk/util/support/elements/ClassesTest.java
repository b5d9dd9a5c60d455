/*
 * Unit tests for Classes that check its description string and what produceSnapshotElement adds to
 * a MockSupportBundle. The result is checked as added streams rather than text, and the
 * MockSnapshotLogger records how many messages were logged at each level. setUp builds a fresh
 * element, bundle and logger for each test. Each produce test may arm the bundle to fail, calls
 * produceSnapshotElement once and checks stream, exception and log counts. This class does not
 * extend a base class, so it calls the org.junit.Assert methods by their qualified names.
 */
package test.quest.adk.util.support.elements;

import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.support.elements.Classes;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import test.quest.fixtures.util.support.MockSnapshotLogger;
import test.quest.fixtures.util.support.MockSupportBundle;

/**
 * Test the {@link com.raldaro.adk.util.support.elements.Classes} class.
 */
public class ClassesTest {
	/**
	 * Constant defining current version, revision and date.
	 * "$Revision: 4$ on $Date: 2/11/2011 9:35:18 AM$"
	 */
	@SuppressWarnings ( "unused" )
	private static final String CLASS_VERSION = "$Revision: 4$ on $Date: 2/11/2011 9:35:18 AM$"; // NOI18N
	/**
	 * Accessor to allow dumping of version info.
	 *
	 * @return Version info, in form $Revision: 4$ on $Date: 2/11/2011 9:35:18 AM$
	 */
	public static String getClassVersion () {
		return CLASS_VERSION;
	}

	/**
	 * Class-wide logger named after this class. Only the banner helpers use it, so it stays apart
	 * from the counts under test.
	 */
	private static final Log log = new Log (ClassesTest.class.getName ());
	
	/**
	 * Reassigned by setUp before each test, together with bundle and logger, so every test starts
	 * with empty recorded lists and zero counts.
	 */
	private Classes snapshotElement;
	private MockSupportBundle bundle;
	private MockSnapshotLogger logger;
	
	/**
	 * Logs a start banner at info level so that each test's output can be found in the shared log.
	 */
	private void start (String testTitle) {
		String title = "----- Starting " + testTitle + " -----"; // NOI18N
		log.info (title);
	}
	
	/**
	 * This is called from finally blocks, so the banner appears even when a test fails part way
	 * through.
	 */
	private void finish (String testTitle) {
		String title = "----- Finished " + testTitle + " -----"; // NOI18N
		log.info (title);
	}
	
	/* (non-Javadoc) 
	 * @see org.junit.Before
	 */
	@Before
	public void setUp () {
		snapshotElement = new Classes ();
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
			Assert.assertEquals ("Snapshot Element Description is incorrect", "Classes", // NOI18N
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
			List<String> streams = bundle.getAddedStreams ();
			// A clean run must add exactly one stream entry.
			Assert.assertEquals ("Wrong number of stream entries added", 1, streams.size ()); // NOI18N
			List<Exception> exceptions = bundle.getAddedExceptions ();
			// A clean run records no exceptions, and every level except trace logs nothing. Trace
			// must log exactly 2 messages.
			Assert.assertEquals ("Wrong number of exceptions", 0, exceptions.size ()); // NOI18N
			Assert.assertEquals ("Wrong number of error messages logged", 0, logger.getLogErrorCount ()); // NOI18N
			Assert.assertEquals ("Wrong number of error exception messages logged", 0, logger.getLogErrorExceptionCount ()); // NOI18N
			Assert.assertEquals ("Wrong number of warn messages logged", 0, logger.getLogWarnCount ()); // NOI18N
			Assert.assertEquals ("Wrong number of info messages logged", 0, logger.getLogInfoCount ()); // NOI18N
			Assert.assertEquals ("Wrong number of debug messages logged", 0, logger.getLogDebugCount ()); // NOI18N
			Assert.assertEquals ("Wrong number of trace messages logged", 2, logger.getLogTraceCount ()); // NOI18N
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
			bundle.setThrowStreamException ("Invalid input stream"); // NOI18N
			// Stream additions are armed to fail here. The assertions expect the call to return
			// normally, with no stream added and the failure kept as one bundle exception.
			snapshotElement.produceSnapshotElement (bundle, logger);
			// Verify
			List<String> streams = bundle.getAddedStreams ();
			Assert.assertEquals ("Wrong number of stream entries added", 0, streams.size ()); // NOI18N
			List<Exception> exceptions = bundle.getAddedExceptions ();
			// Exactly one exception is expected, which means the failed stream is recorded once
			// and not retried or duplicated.
			Assert.assertEquals ("Wrong number of exceptions", 1, exceptions.size ()); // NOI18N
			Assert.assertEquals ("Wrong number of error messages logged", 0, logger.getLogErrorCount ()); // NOI18N
			Assert.assertEquals ("Wrong number of error exception messages logged", 0, logger.getLogErrorExceptionCount ()); // NOI18N
			Assert.assertEquals ("Wrong number of warn messages logged", 0, logger.getLogWarnCount ()); // NOI18N
			Assert.assertEquals ("Wrong number of info messages logged", 0, logger.getLogInfoCount ()); // NOI18N
			Assert.assertEquals ("Wrong number of debug messages logged", 0, logger.getLogDebugCount ()); // NOI18N
			Assert.assertEquals ("Wrong number of trace messages logged", 2, logger.getLogTraceCount ()); // NOI18N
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
			bundle.setThrowStreamException ("Invalid input stream"); // NOI18N
			// Exception recording is armed to fail on top of the stream failure, so the failure
			// cannot be stored in the bundle.
			bundle.setThrowExceptionException ("Oops!"); // NOI18N
			snapshotElement.produceSnapshotElement (bundle, logger);
			// Verify
			List<String> streams = bundle.getAddedStreams ();
			Assert.assertEquals ("Wrong number of stream entries added", 0, streams.size ()); // NOI18N
			List<Exception> exceptions = bundle.getAddedExceptions ();
			Assert.assertEquals ("Wrong number of exceptions", 0, exceptions.size ()); // NOI18N
			Assert.assertEquals ("Wrong number of error messages logged", 0, logger.getLogErrorCount ()); // NOI18N
			// With the bundle unable to take the exception, the assertions expect it to reach the
			// logger as a single error-with-exception message. The other counts stay as in the
			// clean run.
			Assert.assertEquals ("Wrong number of error exception messages logged", 1, logger.getLogErrorExceptionCount ()); // NOI18N
			Assert.assertEquals ("Wrong number of warn messages logged", 0, logger.getLogWarnCount ()); // NOI18N
			Assert.assertEquals ("Wrong number of info messages logged", 0, logger.getLogInfoCount ()); // NOI18N
			Assert.assertEquals ("Wrong number of debug messages logged", 0, logger.getLogDebugCount ()); // NOI18N
			Assert.assertEquals ("Wrong number of trace messages logged", 2, logger.getLogTraceCount ()); // NOI18N
		} finally {
			finish (testName);
		}
	}

}
