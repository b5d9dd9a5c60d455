/*
 * Unit tests for Configuration. They point the configuration property at a test directory and then
 * check, with mock expectations, which calls produceSnapshotElement makes on a SupportBundle. The
 * property is set once, before any Configuration is constructed. Each test gets its own element,
 * MockSupportBundle and MockSnapshotLogger. The mock, checking and assert methods are inherited
 * from MockBaseClass.
 */
package test.quest.adk.util.support.elements;

import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.support.SupportBundle;
import com.raldaro.adk.util.support.elements.Configuration;

import java.io.File;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;
import test.quest.fixtures.util.support.MockSnapshotLogger;
import test.quest.fixtures.util.support.MockSupportBundle;

/**
 * Test the {@link com.raldaro.adk.util.support.elements.Configuration} class.
 */
public class ConfigurationTest extends MockBaseClass {
	private static final Log log = new Log (ConfigurationTest.class.getName ());
	
	private Configuration snapshotElement;
	private MockSupportBundle bundle;
	private MockSnapshotLogger logger;
	/**
	 * Static so that the class-level setup can fill it and testProduceSnapshotElement can read it
	 * when it builds its expected addDir argument.
	 */
	private static File testDir;
	
	private void start (String testTitle) {
		String title = "----- Starting " + testTitle + " -----"; // NOI18N
		log.info (title);
	}
	
	private void finish (String testTitle) {
		String title = "----- Finished " + testTitle + " -----"; // NOI18N
		log.info (title);
	}
	
	/* (non-Javadoc)
	 * @see org.junit.BeforeClass
	 */
	@BeforeClass
	public static void setUpBeforeClass () throws Exception {
		// The directory is resolved against the working directory, so the property holds a
		// different absolute path depending on where the tests run.
		File current = new File (".");                                          // NOI18N
		testDir = new File (current, "ConfigurationTest");                      // NOI18N
		// The canonical path is used here and also in the addDir expectation, so both strings
		// match exactly. getCanonicalPath can throw IOException, which is why this method declares
		// Exception.
		System.setProperty ("com.raldaro.adk.conf", testDir.getCanonicalPath ()); // NOI18N
	}
	
	/* (non-Javadoc) 
	 * @see org.junit.Before
	 */
	@Before
	public void setUp () {
		snapshotElement = new Configuration ();
		bundle = new MockSupportBundle ();
		logger = new MockSnapshotLogger ();
	}
	
	/**
	 * Test configuration elements are defined.
	 */
	@Test
	public final void testGetSnapshotElementDescription () {
		// Setup
		final String testName = "testGetSnapshotElementDescription"; // NOI18N
		try {
			start (testName);
			// Test
			assertEquals ("Snapshot Element Description is incorrect", "Configuration", // NOI18N
					snapshotElement.getSnapshotElementDescription ());
		} finally {
			finish (testName);
		}
	}

	/**
	 * Test configuration elements are produced to bundle.
	 *
	 * @throws Exception if the test fails.
	 */
	@Test
	public final void testProduceSnapshotElement () throws Exception {
		// Setup
		final String testName = "testProduceSnapshotElement"; // NOI18N
		start (testName);
		// Test
		final SupportBundle supportBundle = mock (SupportBundle.class);
		checking (new EnhancedExpectations () {{
			// Exactly one setCurrentDir call is expected. Its path is built with the platform
			// separator, for example agent/installation on a system that uses a forward slash.
			exactly (1).of (supportBundle).setCurrentDir ("agent" + File.separator + "installation");
			// Exactly one addDir call is expected with the configured directory, the flag true and
			// the label PreviousVersionConf.
			exactly (1).of (supportBundle).addDir (testDir.getCanonicalPath (), true, "PreviousVersionConf");
		}});
		snapshotElement.produceSnapshotElement (supportBundle, logger);
		finish (testName);
	}

	/**
	 * Test configuration elements are produced to bundle.
	 */
	@Test
	public final void testProduceSnapshotElementWithException () {
		// Setup
		final String testName = "testProduceSnapshotElementWithException"; // NOI18N
		try {
			start (testName);
		} finally {
			finish (testName);
		}
	}

	/**
	 * Test configuration elements are produced to bundle.
	 */
	@Test
	public final void testProduceSnapshotElementWithExceptionWhenAddingException () {
		// Setup
		final String testName = "testProduceSnapshotElementWithExceptionWhenAddingException"; // NOI18N
		try {
			start (testName);
		} finally {
			finish (testName);
		}
	}

}
