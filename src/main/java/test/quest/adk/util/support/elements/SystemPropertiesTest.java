/*
 * Tests the system-properties snapshot element: its description, the properties it writes into a
 * mock support bundle, and how it behaves when the bundle fails. Each test takes a fresh element,
 * bundle and logger from setUp and runs produceSnapshotElement against them. It then checks what
 * the mock bundle recorded (properties and exceptions) and how many messages the mock logger
 * counted at each level. Start and finish markers bracket each test in the class log, and the
 * finish marker sits in a finally block so it is written even when an assertion fails.
 */
package test.quest.adk.util.support.elements;

import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.support.elements.SystemProperties;

import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.util.support.MockSnapshotLogger;
import test.quest.fixtures.util.support.MockSupportBundle;

/**
 * assertEquals, assertNotNull and assertTrue are called without qualification or a static import,
 * so they must be inherited from MockBaseClass or its supertypes.
 */
public class SystemPropertiesTest extends MockBaseClass {

	private static final String CLASS_VERSION =
			  "$Revision: 3$ on $Date: 2/11/2011 9:35:18 AM$";

	public static String getClassVersion() {
		return CLASS_VERSION;
	}

	/** The class logger */
	private static final Log log = new Log(SystemPropertiesTest.class.getName());

	/** The snapshot element being tested */
	private SystemProperties snapshotElement;

	/** A mock support bundle for testing snapshot element output */
	private MockSupportBundle bundle;

	/** A mock snapshot logger for testing snapshot logging */
	private MockSnapshotLogger logger;

	/**
	 * Output cosmetic start marker in log
	 *
	 * @param testTitle The title of the test
	 */
	private void start(final String testTitle) {
		String title = "----- Starting " + testTitle + " -----";
		log.info(title);
	}

	/**
	 * Output cosmetic finish marker in log
	 *
	 * @param testTitle The title of the test
	 */
	private void finish(final String testTitle) {
		String title = "----- Finished " + testTitle + " -----";
		log.info(title);
	}

	/**
	 * JUnit runs this before every test, so each test starts with an empty bundle and zero logger
	 * counts; without it, recorded properties, exceptions and message counts would carry over
	 * between tests.
	 */
	@Before
	public void setUp() {
		this.snapshotElement = new SystemProperties();

		this.bundle = new MockSupportBundle();
		this.logger = new MockSnapshotLogger();
	}

	@Test
	public final void testGetSnapshotElementDescription() {
		String testName = "testGetSnapshotElementDescription";
		try {
			start(testName);

			// The comparison is exact and case-sensitive, so any change to the element's
			// description text breaks this test.
			assertEquals("Snapshot Element Description is incorrect", "SystemProperties",
					this.snapshotElement.getSnapshotElementDescription());

		} finally {
			finish(testName);
		}
	}

	@Test
	public final void testProduceSnapshotElement() {
		String testName = "testProduceSnapshotElement";
		try {
			start(testName);

			// Produce the snapshot element
			this.snapshotElement.produceSnapshotElement(this.bundle, this.logger);

			// Only a non-null, non-empty result is required here, not any particular number of
			// properties.
			Properties properties = this.bundle.getAddedProperties();
			assertNotNull("System properties were null", properties);
			assertTrue("No System properties", properties.size() > 0);

			List<Exception> exceptions = this.bundle.getAddedExceptions();
			assertEquals("Wrong number of exceptions", 0, exceptions.size());

			// Verify expected logger messages
			assertEquals("Wrong number of error messages logged", 0, this.logger
					.getLogErrorCount());
			assertEquals("Wrong number of error exception messages logged", 0, this.logger
					.getLogErrorExceptionCount());
			assertEquals("Wrong number of warn messages logged", 0, this.logger.getLogWarnCount());
			assertEquals("Wrong number of info messages logged", 0, this.logger.getLogInfoCount());
			assertEquals("Wrong number of debug messages logged", 0, this.logger.getLogDebugCount());
			// Exactly two trace messages and nothing at any other level are expected. The same
			// count appears in both failure tests, so the element's tracing must not depend on
			// whether adding succeeds.
			assertEquals("Wrong number of trace messages logged", 2, this.logger.getLogTraceCount());

		} finally {
			finish(testName);
		}
	}

	@Test
	public final void testProduceSnapshotElementWithException() {
		String testName = "testProduceSnapshotElementWithException";
		try {
			start(testName);

			// Once the mock is set to fail on properties, the test expects an empty but non-null
			// properties set and exactly one exception recorded in the bundle. No error message
			// may be logged.
			this.bundle.setThrowADKException("properties");

			// Produce the snapshot element
			this.snapshotElement.produceSnapshotElement(this.bundle, this.logger);

			Properties properties = this.bundle.getAddedProperties();
			assertNotNull("System properties were null", properties);
			assertEquals("Unexpected System properties", 0, properties.size());

			List<Exception> exceptions = this.bundle.getAddedExceptions();
			assertEquals("Wrong number of exceptions", 1, exceptions.size());

			// Verify expected logger messages
			assertEquals("Wrong number of error messages logged", 0, this.logger
					.getLogErrorCount());
			assertEquals("Wrong number of error exception messages logged", 0, this.logger
					.getLogErrorExceptionCount());
			assertEquals("Wrong number of warn messages logged", 0, this.logger.getLogWarnCount());
			assertEquals("Wrong number of info messages logged", 0, this.logger.getLogInfoCount());
			assertEquals("Wrong number of debug messages logged", 0, this.logger.getLogDebugCount());
			assertEquals("Wrong number of trace messages logged", 2, this.logger.getLogTraceCount());

		} finally {
			finish(testName);
		}
	}

	@Test
	public final void testProduceSnapshotElementWithExceptionWhenAddingException() {
		String testName = "testProduceSnapshotElementWithExceptionWhenAddingException";
		try {
			start(testName);

			this.bundle.setThrowADKException("properties");
			// This second failure makes recording the exception fail too, so the bundle ends with
			// no exceptions and the failure must appear as exactly one error-with-exception log
			// entry. No test in this class declares an expected exception, so
			// produceSnapshotElement must not let either failure escape.
			this.bundle.setThrowExceptionException("Oops!");

			// Produce the snapshot element
			this.snapshotElement.produceSnapshotElement(this.bundle, this.logger);

			Properties properties = this.bundle.getAddedProperties();
			assertNotNull("System properties were null", properties);
			assertEquals("Unexpected System properties", 0, properties.size());

			List<Exception> exceptions = this.bundle.getAddedExceptions();
			assertEquals("Wrong number of exceptions", 0, exceptions.size());

			// Verify expected logger messages
			assertEquals("Wrong number of error messages logged", 0, this.logger
					.getLogErrorCount());
			assertEquals("Wrong number of error exception messages logged", 1, this.logger
					.getLogErrorExceptionCount());
			assertEquals("Wrong number of warn messages logged", 0, this.logger.getLogWarnCount());
			assertEquals("Wrong number of info messages logged", 0, this.logger.getLogInfoCount());
			assertEquals("Wrong number of debug messages logged", 0, this.logger.getLogDebugCount());
			assertEquals("Wrong number of trace messages logged", 2, this.logger.getLogTraceCount());

		} finally {
			finish(testName);
		}
	}

}
