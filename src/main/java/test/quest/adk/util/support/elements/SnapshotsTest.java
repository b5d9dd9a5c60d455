/*
 * Tests the Snapshots element against real files in the snapshot directory. Before each test,
 * setUp creates six empty files there: five named "snapshot.snapshot_test.N.zip" for N from 1 to
 * 5, and one "snapshot.default.999.zip". tearDown deletes them again. Each test calls
 * produceSnapshotElement, then checks that every added file name starts with "snapshot.", ends
 * with ".zip" and does not contain "default". The count check is only a lower bound, because other
 * snapshot files already in the directory are added too. Mock bundle settings make the first test
 * file fail, and optionally make recording that failure fail as well.
 */
package test.quest.adk.util.support.elements;

import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.support.Snapshot;
import com.raldaro.adk.util.support.elements.Snapshots;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.util.support.MockSnapshotLogger;
import test.quest.fixtures.util.support.MockSupportBundle;

/**
 * @see com.raldaro.adk.util.support.elements.Snapshots
 */
public class SnapshotsTest extends MockBaseClass {

  /**
   * This class's version ID.
   */
  private static final String CLASS_VERSION = "$Revision: 3$ on " + "$Date: 2/11/2011 9:35:18 AM$";

  /**
   * Get the revision / date.
   * 
   * @return String Formatted revision number and time of check in.
   */
  public static String getClassVersion() {

    return CLASS_VERSION;
  }

  private final static Log log = new Log(SnapshotsTest.class.getName());

  private Snapshots snapshotElement;

  private MockSupportBundle bundle;

  private MockSnapshotLogger logger;

  /**
   * Names of the files created by createTestFiles, in creation order; index 0 is always
   * "snapshot.snapshot_test.1.zip". tearDown uses the same list to remove them.
   */
  private List<String> testFileNames;

  /**
   * Marker present in file names so can easily generate and remove test files.
   */
  private static final String TEST_FILE_ID = "snapshot_test.";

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

  /**
   * @throws java.lang.Exception
   */
  @Before
  public void setUp() throws Exception {

    // Files are created before the element and mocks. createTestFiles asserts that the snapshot
    // directory already exists, so a missing directory fails setUp.
    createTestFiles();

    snapshotElement = new Snapshots();

    bundle = new MockSupportBundle();
    logger = new MockSnapshotLogger();
  }

  @After
  public void tearDown() {

    // Removes the six test files after every test, so the next setUp starts from the same
    // directory contents.
    deleteTestFiles();
  }

  /**
   * Test method for
   * {@link com.raldaro.adk.util.support.elements.Snapshots#getSnapshotElementDescription()}
   * .
   */
  @Test
  public final void testGetSnapshotElementDescription() {

    String testName = "testGetSnapshotElementDescription";

    try {

      start(testName);

      // The expected description is the fixed string "Snapshots".
      assertEquals("Snapshot Element Description is incorrect", "Snapshots", snapshotElement.getSnapshotElementDescription());
    }
    finally {

      finish(testName);
    }
  }

  /**
   * Test method for
   * {@link com.raldaro.adk.util.support.elements.Snapshots#produceSnapshotElement}
   * .
   */
  @Test
  public final void testProduceSnapshotElement() {

    String testName = "testProduceSnapshotElement";

    try {

      start(testName);

      snapshotElement.produceSnapshotElement(bundle, logger);

      List<String> fileNames = bundle.getAddedFileNames();

      /*
       * The default snapshot is not expected among the added files.
       */
      assertTrue("Wrong number of files added", fileNames.size() >= testFileNames.size() - 1);

      // The lower bound above works out to 6 - 1 = 5. It uses >= because any other "snapshot."
      // file already in the directory is also added. The loop then checks the naming rules on
      // every added name.
      for (String fileName : fileNames) {

        assertTrue(fileName + " does not start with " + "snapshot.", fileName.startsWith("snapshot."));

        assertTrue(fileName + " does not end with " + ".zip", fileName.endsWith(".zip"));

        // contains() matches "default" anywhere in the name, so any added file with that text
        // fails the test, not just the one created here.
        assertFalse("Default snapshot is in the list of added files: " + fileName, fileName.contains("default"));
      }

      List<Exception> exceptions = bundle.getAddedExceptions();

      assertEquals("Wrong number of exceptions", 0, exceptions.size());

      assertEquals("Wrong number of error messages logged", 0, logger.getLogErrorCount());

      assertEquals("Wrong number of error exception messages logged", 0, logger.getLogErrorExceptionCount());

      assertEquals("Wrong number of warn messages logged", 0, logger.getLogWarnCount());

      assertEquals("Wrong number of info messages logged", 0, logger.getLogInfoCount());

      assertEquals("Wrong number of debug messages logged", 0, logger.getLogDebugCount());

      assertEquals("Wrong number of trace messages logged", 2, logger.getLogTraceCount());
    }
    finally {

      finish(testName);
    }
  }

  /**
   * Test method for
   * {@link com.raldaro.adk.util.support.elements.Snapshots#produceSnapshotElement}
   * .
   */
  @Test
  public final void testProduceSnapshotElementWithException() {

    String testName = "testProduceSnapshotElementWithException";

    try {

      start(testName);

      // The failure is tied to index 0, "snapshot.snapshot_test.1.zip". The expected outcome is
      // one recorded exception while the other files still get added.
      bundle.setThrowFileNotFoundException(testFileNames.get(0));

      snapshotElement.produceSnapshotElement(bundle, logger);

      List<String> fileNames = bundle.getAddedFileNames();

      /*
       * Neither the default snapshot nor the failing file is expected among the added files.
       */
      assertTrue("Wrong number of files added", fileNames.size() >= testFileNames.size() - 2);

      // With the failing file also excluded, the bound becomes 6 - 2 = 4.
      for (String fileName : fileNames) {

        assertTrue(fileName + " does not start with " + "snapshot.", fileName.startsWith("snapshot."));

        assertTrue(fileName + " does not end with " + ".zip", fileName.endsWith(".zip"));

        assertFalse("Default snapshot is in the list of added files: " + fileName, fileName.contains("default"));
      }

      List<Exception> exceptions = bundle.getAddedExceptions();

      assertEquals("Wrong number of exceptions", 1, exceptions.size());

      assertEquals("Wrong number of error messages logged", 0, logger.getLogErrorCount());

      assertEquals("Wrong number of error exception messages logged", 0, logger.getLogErrorExceptionCount());

      assertEquals("Wrong number of warn messages logged", 0, logger.getLogWarnCount());

      assertEquals("Wrong number of info messages logged", 0, logger.getLogInfoCount());

      assertEquals("Wrong number of debug messages logged", 0, logger.getLogDebugCount());

      assertEquals("Wrong number of trace messages logged", 2, logger.getLogTraceCount());
    }
    finally {

      finish(testName);
    }
  }

  /**
   * Test method for
   * {@link com.raldaro.adk.util.support.elements.Snapshots#produceSnapshotElement}
   * .
   */
  @Test
  public final void testProduceSnapshotElementWithExceptionWhenAddingException() {

    String testName = "testProduceSnapshotElementWithExceptionWhenAddingException";

    try {

      start(testName);

      bundle.setThrowFileNotFoundException(testFileNames.get(0));

      // With adding the exception also set to fail, the expected outcome changes to an empty
      // exception list and one error-exception log message, matching RunCommandTest.
      bundle.setThrowExceptionException("Oops!");

      snapshotElement.produceSnapshotElement(bundle, logger);

      List<String> fileNames = bundle.getAddedFileNames();

      /*
       * Neither the default snapshot nor the failing file is expected among the added files.
       */
      assertTrue("Wrong number of files added", fileNames.size() >= testFileNames.size() - 2);

      for (String fileName : fileNames) {

        assertTrue(fileName + " does not start with " + "snapshot.", fileName.startsWith("snapshot."));

        assertTrue(fileName + " does not end with " + ".zip", fileName.endsWith(".zip"));

        assertFalse("Default snapshot is in the list of added files: " + fileName, fileName.contains("default"));
      }

      List<Exception> exceptions = bundle.getAddedExceptions();

      assertEquals("Wrong number of exceptions", 0, exceptions.size());

      assertEquals("Wrong number of error messages logged", 0, logger.getLogErrorCount());

      assertEquals("Wrong number of error exception messages logged", 1, logger.getLogErrorExceptionCount());

      assertEquals("Wrong number of warn messages logged", 0, logger.getLogWarnCount());

      assertEquals("Wrong number of info messages logged", 0, logger.getLogInfoCount());

      assertEquals("Wrong number of debug messages logged", 0, logger.getLogDebugCount());

      assertEquals("Wrong number of trace messages logged", 2, logger.getLogTraceCount());
    }
    finally {

      finish(testName);
    }
  }

  /**
   * Create some snapshot files to test with.
   * 
   * @throws Exception
   *           as necessary
   */
  private void createTestFiles() throws Exception {

    // The directory is only checked, never created, so the test requires an existing snapshot
    // directory.
    File file = new File(Snapshot.getSnapshotDirectoryName());

    assertTrue(Snapshot.getSnapshotDirectoryName() + " does not exist or is not a directory", file.exists() && file.isDirectory());

    testFileNames = new ArrayList<String>();

    // The loop runs iCount from 1 to 5, so for example iCount 3 gives
    // "snapshot.snapshot_test.3.zip".
    for (int iCount = 1; iCount < 6; iCount++) {

      testFileNames.add("snapshot." + TEST_FILE_ID + iCount + ".zip");
    }

    /*
     * Default snapshot, expected to be left out by Snapshots.
     */
    testFileNames.add("snapshot.default.999.zip");

    for (String fileName : testFileNames) {

      // Each file is created empty, and the boolean from createNewFile is ignored, so a file left
      // from an earlier run is reused. The "/" separator is accepted by java.io.File on Windows as
      // well.
      new File(Snapshot.getSnapshotDirectoryName() + "/" + fileName).createNewFile();
    }
  }

  /**
   * Delete the test files.
   */
  private void deleteTestFiles() {

    // Each delete() result is ignored, so a file that is already gone does not fail teardown.
    for (String fileName : testFileNames) {

      new File(Snapshot.getSnapshotDirectoryName() + "/" + fileName).delete();
    }
  }
}
