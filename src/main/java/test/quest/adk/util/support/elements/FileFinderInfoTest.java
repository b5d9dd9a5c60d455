/*
 * Unit tests for FileFinderInfo that check its description string and what produceSnapshotElement
 * adds to a MockSupportBundle as text. A MockSnapshotLogger counts the messages logged at each
 * level. Each test starts from a fresh element, bundle and logger made in setUp. A produce test
 * may arm the bundle to fail, then calls produceSnapshotElement once and checks the text,
 * exception and log counts. The org.junit.Assert methods are called by their qualified names
 * because this class has no base class.
 */
package test.quest.adk.util.support.elements;

import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.support.elements.FileFinderInfo;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import test.quest.fixtures.util.support.MockSnapshotLogger;
import test.quest.fixtures.util.support.MockSupportBundle;

/**
 * Test the {@link com.raldaro.adk.util.support.elements.FileFinderInfo} class.
 */
public class FileFinderInfoTest {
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
	 * Class-wide logger named after this class. Only start and finish use it.
	 */
	private static final Log log = new Log (FileFinderInfoTest.class.getName ());
	
	/**
	 * Replaced in setUp before every test, together with bundle and logger, so the recorded lists
	 * and counts always start empty.
	 */
	private FileFinderInfo snapshotElement;
	private MockSupportBundle bundle;
	private MockSnapshotLogger logger;
	
	/**
	 * Logs the start banner at info level. It goes through the class logger, not the
	 * MockSnapshotLogger, so the asserted counts are not affected.
	 */
	private void start (String testTitle) {
		String title = "----- Starting " + testTitle + " -----"; // NOI18N
		log.info (title);
	}
	
	/**
	 * Called from finally, so the closing banner is written even when an assertion fails.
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
		snapshotElement = new FileFinderInfo ();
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
			Assert.assertEquals ("Snapshot Element Description is incorrect", "FileFinderInfo", // NOI18N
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
			List<String> texts = bundle.getAddedText ();
			// A clean run must add exactly one text entry, although the assertion message speaks
			// of files.
			Assert.assertEquals ("Wrong number of files added", 1, texts.size ()); // NOI18N
			List<Exception> exceptions = bundle.getAddedExceptions ();
			// A clean run records no exceptions and logs only at trace level, with exactly 2
			// messages.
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
			bundle.setThrowADKException ("FileFinder"); // NOI18N
			// Text additions are armed to fail. The call is expected to return normally, with the
			// failure caught and stored in the bundle.
			snapshotElement.produceSnapshotElement (bundle, logger);
			// Verify
			List<String> texts = bundle.getAddedText ();
			Assert.assertEquals ("Wrong number of text entries added", 0, texts.size ()); // NOI18N
			List<Exception> exceptions = bundle.getAddedExceptions ();
			// The assertions expect no text added and exactly one recorded exception.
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
			bundle.setThrowADKException ("FileFinder"); // NOI18N
			// Exception recording is armed to fail as well, so the caught failure cannot be stored
			// in the bundle.
			bundle.setThrowExceptionException ("Oops!"); // NOI18N
			snapshotElement.produceSnapshotElement (bundle, logger);
			// Verify
			List<String> text = bundle.getAddedText ();
			Assert.assertEquals ("Wrong number of text entries added", 0, text.size ()); // NOI18N
			List<Exception> exceptions = bundle.getAddedExceptions ();
			Assert.assertEquals ("Wrong number of exceptions", 0, exceptions.size ()); // NOI18N
			Assert.assertEquals ("Wrong number of error messages logged", 0, logger.getLogErrorCount ()); // NOI18N
			// The assertions expect the failure to go to the logger as one error-with-exception
			// message. The bundle is left with no text and no exceptions, and the trace count
			// stays at 2.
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
