/*
 * Tests the Services snapshot element against a MockSupportBundle and a MockSnapshotLogger, both
 * rebuilt by setUp before every test along with a fresh Services. Each produce test may first set
 * failure messages on the bundle, then calls produceSnapshotElement once. It then checks what the
 * bundle recorded, namely added maps and added exceptions, and how many messages the logger
 * counted at each level. The start and finish helpers write marker lines to a separate class
 * logger, and finish sits in a finally block so the end marker appears even when an assertion
 * fails.
 */
package test.quest.adk.util.support.elements;

import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.support.elements.Services;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import test.quest.fixtures.util.support.MockSnapshotLogger;
import test.quest.fixtures.util.support.MockSupportBundle;

/**
 * @see com.raldaro.adk.util.support.elements.Services
 */
public class PluginsTest {

  /**
   * This class's version ID.
   */
  private static final String CLASS_VERSION = "$Revision: 4$ on " + "$Date: 2/11/2011 9:35:18 AM$";

  /**
   * Get the revision / date.
   * 
   * @return String Formatted revision number and time of check in.
   */
  public static String getClassVersion() {

    return CLASS_VERSION;
  }

  /**
   * Class logger used only for the start and finish markers; its output is not counted, unlike the
   * MockSnapshotLogger whose per-level counts the tests assert.
   */
  private static final Log log = new Log(PluginsTest.class.getName());

  /**
   * Reassigned by setUp before each test, so no test sees maps, exceptions or log counts left over
   * from another.
   */
  private Services snapshotElement;

  private MockSupportBundle bundle;

  private MockSnapshotLogger logger;

  /**
   * Log the start of a test.
   * 
   * @param testTitle
   *          The title of the test
   */
  private void start(final String testTitle) {

    String title = "----- Starting " + testTitle + " -----";
    log.info(title);
  }

  /**
   * Log the end of a test.
   * 
   * @param testTitle
   *          The title of the test
   */
  private void finish(final String testTitle) {

    String title = "----- Finished " + testTitle + " -----";
    log.info(title);

  }

  @Before
  public void setUp() {

    snapshotElement = new Services();
    bundle = new MockSupportBundle();
    logger = new MockSnapshotLogger();
  }

  /**
   * Test method for
   * {@link com.raldaro.adk.util.support.elements.Services#getSnapshotElementDescription()}
   * .
   */
  @Test
  public final void testGetSnapshotElementDescription() {

    String testName = "testGetSnapshotElementDescription";

    // The finally block pairs every start marker with a finish marker, even when an assertion
    // throws AssertionError.
    try {

      start(testName);

      // The expected description is the fixed string "Services".
      Assert.assertEquals("Snapshot Element Description is incorrect", "Services", snapshotElement.getSnapshotElementDescription());
    }
    finally {

      finish(testName);
    }
  }

  /**
   * Test method for
   * {@link com.raldaro.adk.util.support.elements.Services#produceSnapshotElement}
   * .
   */
  @Test
  public final void testProduceSnapshotElement() {

    String testName = "testProduceSnapshotElement";

    try {

      start(testName);

      snapshotElement.produceSnapshotElement(bundle, logger);

      List<String> maps = bundle.getAddedMaps();

      // The expected map count comes from the mock's own environment, one map per service listed
      // there. For example, an environment with 3 services requires exactly 3 added maps.
      Assert.assertEquals("Wrong number of maps added", bundle.getEnvironment().getServices().size(), maps.size());

      List<Exception> exceptions = bundle.getAddedExceptions();

      // The long literal 0L selects the assertEquals(String, long, long) overload, and the int
      // size widens to long for the comparison.
      Assert.assertEquals("Wrong number of exceptions", 0L, exceptions.size());

      Assert.assertEquals("Wrong number of error messages logged", 0L, logger.getLogErrorCount());

      Assert.assertEquals("Wrong number of error exception messages logged", 0L, logger.getLogErrorExceptionCount());

      Assert.assertEquals("Wrong number of warn messages logged", 0L, logger.getLogWarnCount());

      Assert.assertEquals("Wrong number of info messages logged", 0L, logger.getLogInfoCount());

      Assert.assertEquals("Wrong number of debug messages logged", 0L, logger.getLogDebugCount());

      // In the successful path only the trace level is used, exactly twice; every other level must
      // stay at zero.
      Assert.assertEquals("Wrong number of trace messages logged", 2L, logger.getLogTraceCount());
    }
    finally {

      finish(testName);
    }
  }

  /**
   * Test method for
   * {@link com.raldaro.adk.util.support.elements.Services#produceSnapshotElement}
   * .
   */
  @Test
  public final void testProduceSnapshotElementWithException() {

    String testName = "testProduceSnapshotElementWithException";

    try {

      start(testName);

      // Sets the mock's ADK exception message. With it set, the checks below expect no maps and no
      // recorded exceptions, and expect the same two trace messages as a normal run.
      bundle.setThrowADKException("Faulty Plugin");

      snapshotElement.produceSnapshotElement(bundle, logger);

      List<String> maps = bundle.getAddedMaps();

      // Zero maps, whatever the environment holds, so none of the services produce a map once this
      // failure is configured.
      Assert.assertEquals("Wrong number of maps added", 0L, maps.size());

      List<Exception> exceptions = bundle.getAddedExceptions();

      // The failure does not reach the bundle's exception list, nor the error or error-exception
      // log counts.
      Assert.assertEquals("Wrong number of exceptions", 0L, exceptions.size());

      Assert.assertEquals("Wrong number of error messages logged", 0L, logger.getLogErrorCount());

      Assert.assertEquals("Wrong number of error exception messages logged", 0L, logger.getLogErrorExceptionCount());

      Assert.assertEquals("Wrong number of warn messages logged", 0L, logger.getLogWarnCount());

      Assert.assertEquals("Wrong number of info messages logged", 0L, logger.getLogInfoCount());

      Assert.assertEquals("Wrong number of debug messages logged", 0L, logger.getLogDebugCount());

      Assert.assertEquals("Wrong number of trace messages logged", 2L, logger.getLogTraceCount());
    }
    finally {

      finish(testName);
    }
  }

  /**
   * Test method for
   * {@link com.raldaro.adk.util.support.elements.Services#produceSnapshotElement}
   * .
   */
  @Test
  public final void testProduceSnapshotElementWithExceptionWhenAddingException() {

    String testName = "testProduceSnapshotElementWithExceptionWhenAddingException";

    try {

      start(testName);

      bundle.setThrowADKException("Faulty Plugin");

      // Also sets the mock's exception-when-adding message. Every assertion below matches the
      // previous test, so with an empty exception list this second setting changes nothing
      // observable.
      bundle.setThrowExceptionException("Oops!");

      snapshotElement.produceSnapshotElement(bundle, logger);

      List<String> maps = bundle.getAddedMaps();

      Assert.assertEquals("Wrong number of maps added", 0L, maps.size());

      List<Exception> exceptions = bundle.getAddedExceptions();

      Assert.assertEquals("Wrong number of exceptions", 0L, exceptions.size());

      Assert.assertEquals("Wrong number of error messages logged", 0L, logger.getLogErrorCount());

      Assert.assertEquals("Wrong number of error exception messages logged", 0L, logger.getLogErrorExceptionCount());

      Assert.assertEquals("Wrong number of warn messages logged", 0L, logger.getLogWarnCount());

      Assert.assertEquals("Wrong number of info messages logged", 0L, logger.getLogInfoCount());

      Assert.assertEquals("Wrong number of debug messages logged", 0L, logger.getLogDebugCount());

      Assert.assertEquals("Wrong number of trace messages logged", 2L, logger.getLogTraceCount());
    }
    finally {

      finish(testName);
    }
  }
}
