/*
 * Unit tests for BuildDetails that check its description string and what produceSnapshotElement
 * reports to a MockSupportBundle and a MockSnapshotLogger. Each test gets a fresh element, bundle
 * and logger from setUp, may arm the bundle to throw, calls produceSnapshotElement once, and then
 * checks what the bundle recorded and how many messages were logged at each level. In all three
 * produce tests the trace count stays at 2, while the failure path moves one step at a time. The
 * unqualified assert methods are inherited from MockBaseClass.
 */
package test.quest.adk.util.support.elements;

import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.support.elements.BuildDetails;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.util.support.MockSnapshotLogger;
import test.quest.fixtures.util.support.MockSupportBundle;

/**
 * Test the {@link com.raldaro.adk.util.support.elements.BuildDetails} class.
 */
public class BuildDetailsTest extends MockBaseClass {
	/**
	 * Constant defining current version, revision and date.
	 * "$Revision: 3$ on $Date: 2/11/2011 9:35:18 AM$"
	 */
	@SuppressWarnings ( "unused" )
	private static final String CLASS_VERSION = "$Revision: 3$ on $Date: 2/11/2011 9:35:18 AM$"; // NOI18N
	/**
	 * Accessor to allow dumping of version info.
	 *
	 * @return Version info, in form $Revision: 3$ on $Date: 2/11/2011 9:35:18 AM$
	 */
	public static String getClassVersion () {
		return CLASS_VERSION;
	}

	/**
	 * One logger shared by all tests of this class and named after it. It is used only for the
	 * start and finish banners.
	 */
	private static final Log log = new Log (BuildDetailsTest.class.getName ());
	
	/**
	 * setUp rebuilds this before every test, and the bundle and logger with it, so no recorded
	 * text, exceptions or counts carry over from one test to the next.
	 */
	private BuildDetails snapshotElement;
	private MockSupportBundle bundle;
	private MockSnapshotLogger logger;
	
	/**
	 * Writes the opening banner at info level through the class logger rather than the
	 * MockSnapshotLogger, so the banners never change the counts the tests assert on.
	 */
	private void start (String testTitle) {
		String title = "----- Starting " + testTitle + " -----"; // NOI18N
		log.info (title);
	}
	
	/**
	 * Each test calls this from its finally block, so the closing banner is logged even when an
	 * assertion throws.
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
		snapshotElement = new BuildDetails ();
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
			assertEquals ("Snapshot Element Description is incorrect", "build details",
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
			List<String> text = bundle.getAddedText ();
			// A clean run must add exactly one text block. Its first line must end in CR LF
			// whatever the host line separator is, because the next check compares with
			// startsWith.
			assertEquals ("Wrong number of text entries added", 1, text.size ());
			String addedText = text.get (0);
			assertTrue ("Wrong text added", addedText.startsWith ("***************** Build Information *****************\r\n"));
			List<Exception> exceptions = bundle.getAddedExceptions ();
			// A clean run records no exceptions and logs nothing at error, warn, info or debug
			// level. Only the two trace messages are expected.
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
			bundle.setThrowADKException ("Invalid text"); // NOI18N
			// Text additions are armed to fail, and the call is still expected to return normally.
			// The assertions expect no text and the failure stored as exactly one bundle
			// exception.
			snapshotElement.produceSnapshotElement (bundle, logger);
			// Verify
			List<String> text = bundle.getAddedText ();
			assertEquals ("Wrong number of text entries added", 0, text.size ());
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
			bundle.setThrowADKException ("Invalid text"); // NOI18N
			// Exception recording is armed to fail as well, which pushes the failure one step
			// further. The assertions then expect nothing stored in the bundle at all.
			bundle.setThrowExceptionException ("Oops!"); // NOI18N
			snapshotElement.produceSnapshotElement (bundle, logger);
			// Verify
			List<String> text = bundle.getAddedText ();
			assertEquals ("Wrong number of text entries added", 0, text.size ());
			List<Exception> exceptions = bundle.getAddedExceptions ();
			assertEquals ("Wrong number of exceptions", 0, exceptions.size ());
			assertEquals ("Wrong number of error messages logged", 0, logger.getLogErrorCount ());
			// The second failure must show up as exactly one error-with-exception log, while the
			// trace count stays at 2.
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
