package test.quest.adk.util.support.elements;

import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.support.elements.ThreadDump;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import test.quest.fixtures.util.support.MockSnapshotLogger;
import test.quest.fixtures.util.support.MockSupportBundle;

/**
 * Tests for the ThreadDump snapshot element, using the same mock bundle and logger as the other
 * element tests.
 */
public class ThreadDumpTest {

	/** The class logger */
	private static final Log log = new Log(ThreadDumpTest.class.getName());

	/** The snapshot element being tested */
	private ThreadDump snapshotElement;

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
	 * A fresh element, bundle and logger for each test keep every count asserted below starting at
	 * zero.
	 */
	@Before
	public void setUp() {
		this.snapshotElement = new ThreadDump();

		this.bundle = new MockSupportBundle();
		this.logger = new MockSnapshotLogger();
	}

	@Test
	public final void testGetSnapshotElementDescription() {
		String testName = "testGetSnapshotElementDescription";
		// The finally block logs the finish marker even when an assertion fails.
		try {
			start(testName);

			// Lower case with a space, not the class name; it must match exactly.
			Assert.assertEquals("Snapshot Element Description is incorrect", "thread dump",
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

			// Verify a single thread dump file was added
			List<String> texts = this.bundle.getAddedText();
			// A successful run adds exactly one text entry to the bundle.
			Assert.assertEquals("Wrong number of files added", 1, texts.size());

			List<Exception> exceptions = this.bundle.getAddedExceptions();
			Assert.assertEquals("Wrong number of exceptions", 0, exceptions.size());

			// Verify expected logger messages
			Assert.assertEquals("Wrong number of error messages logged", 0, this.logger.getLogErrorCount());
			Assert.assertEquals("Wrong number of error exception messages logged", 0,
					this.logger.getLogErrorExceptionCount());
			Assert.assertEquals("Wrong number of warn messages logged", 0, this.logger.getLogWarnCount());
			Assert.assertEquals("Wrong number of info messages logged", 0, this.logger.getLogInfoCount());
			Assert.assertEquals("Wrong number of debug messages logged", 0, this.logger.getLogDebugCount());
			// Exactly two trace messages are expected here and on both failure paths.
			Assert.assertEquals("Wrong number of trace messages logged", 2, this.logger.getLogTraceCount());

		} finally {
			finish(testName);
		}
	}

	@Test
	public final void testProduceSnapshotElementWithException() {
		String testName = "testProduceSnapshotElementWithException";
		try {
			start(testName);

			// Makes the bundle throw an ADKException for byte-buffer adds. The element must record
			// it as one exception in the bundle and log nothing above trace.
			this.bundle.setThrowADKException("ByteBuffers");

			// Produce the snapshot element
			this.snapshotElement.produceSnapshotElement(this.bundle, this.logger);

			// Verify that a thread dump file was not added
			List<String> byteBuffers = this.bundle.getAddedByteBuffers();
			Assert.assertEquals("Wrong number of files added", 0, byteBuffers.size());

			// Verify that 1 ADKException was added
			List<Exception> exceptions = this.bundle.getAddedExceptions();
			Assert.assertEquals("Wrong number of exceptions", 1, exceptions.size());

			// Verify expected logger messages
			Assert.assertEquals("Wrong number of error messages logged", 0, this.logger.getLogErrorCount());
			Assert.assertEquals("Wrong number of error exception messages logged", 0,
					this.logger.getLogErrorExceptionCount());
			Assert.assertEquals("Wrong number of warn messages logged", 0, this.logger.getLogWarnCount());
			Assert.assertEquals("Wrong number of info messages logged", 0, this.logger.getLogInfoCount());
			Assert.assertEquals("Wrong number of debug messages logged", 0, this.logger.getLogDebugCount());
			Assert.assertEquals("Wrong number of trace messages logged", 2, this.logger.getLogTraceCount());

		} finally {
			finish(testName);
		}
	}

	@Test
	public final void testProduceSnapshotElementWithExceptionWhenAddingException() {
		String testName = "testProduceSnapshotElementWithExceptionWhenAddingException";
		try {
			start(testName);

			this.bundle.setThrowADKException("ByteBuffers");
			// Recording the exception fails as well. The element must catch this, log one error
			// with exception and return normally, leaving both bundle lists empty.
			this.bundle.setThrowExceptionException("Oops!");

			// Produce the snapshot element
			this.snapshotElement.produceSnapshotElement(this.bundle, this.logger);

			// Verify that a thread dump file was not added
			List<String> byteBuffers = this.bundle.getAddedByteBuffers();
			Assert.assertEquals("Wrong number of files added", 0, byteBuffers.size());

			// Verify that no exception was added
			List<Exception> exceptions = this.bundle.getAddedExceptions();
			Assert.assertEquals("Wrong number of exceptions", 0, exceptions.size());

			// Verify expected logger messages
			Assert.assertEquals("Wrong number of error messages logged", 0, this.logger.getLogErrorCount());
			Assert.assertEquals("Wrong number of error exception messages logged", 1,
					this.logger.getLogErrorExceptionCount());
			Assert.assertEquals("Wrong number of warn messages logged", 0, this.logger.getLogWarnCount());
			Assert.assertEquals("Wrong number of info messages logged", 0, this.logger.getLogInfoCount());
			Assert.assertEquals("Wrong number of debug messages logged", 0, this.logger.getLogDebugCount());
			Assert.assertEquals("Wrong number of trace messages logged", 2, this.logger.getLogTraceCount());

		} finally {
			finish(testName);
		}
	}
}
