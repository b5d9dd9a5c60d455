/*
 * Tests the RunCommand snapshot element. The element is built with four values: an output file
 * path in the snapshots work directory, a Windows command that appends a recursive directory
 * listing of the snapshot directory to that file, a description suffix, and a wait time. setUp
 * requires the output file to be absent, and cleanUp deletes it after each test, so the two must
 * keep running as a pair. Each produce test runs the command through produceSnapshotElement. It
 * then checks that the file now exists, which files and exceptions the mock bundle recorded, and
 * the per-level counts of the mock logger.
 */
package test.quest.adk.util.support.elements;

import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.support.Snapshot;
import com.raldaro.adk.util.support.elements.RunCommand;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.util.support.MockSnapshotLogger;
import test.quest.fixtures.util.support.MockSupportBundle;

/**
 * Tests for the RunCommand class.
 * 
 * @see RunCommand
 */
public class RunCommandTest extends MockBaseClass {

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

  private static final Log log = new Log(RunCommandTest.class.getName());

  /**
   * Resolved once when the class loads: the snapshots work directory, the platform separator, then
   * "Directory.txt".
   */
  private static final String OUTPUT_FILE_NAME = Snapshot.getSnapshotsWorkDirectoryName() + File.separator + "Directory.txt";

  /**
   * The array holds the program, its "/c" switch, and the whole command line as one element. The
   * ">>" redirection appends the listing to OUTPUT_FILE_NAME and lets the shell create the file if
   * it is missing.
   */
  private static final String[] COMMAND = {"cmd", "/c", "DIR /L/N/O:N/T:W/S " + Snapshot.getSnapshotDirectoryName() + " >> " + OUTPUT_FILE_NAME};

  private static final String DESCRIPTION_SUFFIX = "DirectoryListing";

  /**
   * Passed to RunCommand as its wait-time argument.
   */
  private static final long DIRECTORY_LISTING_WAIT_TIME = 5000L;

  private RunCommand snapshotElement;

  private MockSupportBundle bundle;

  private MockSnapshotLogger logger;

  private void start(final String testTitle) {

    String title = "----- Starting " + testTitle + " -----";
    log.info(title);
  }

  private void finish(final String testTitle) {

    String title = "----- Finished " + testTitle + " -----";
    log.info(title);
  }

  @Before
  public void setUp() {

    snapshotElement = new RunCommand(OUTPUT_FILE_NAME, COMMAND, DESCRIPTION_SUFFIX, DIRECTORY_LISTING_WAIT_TIME);

    bundle = new MockSupportBundle();
    logger = new MockSnapshotLogger();

    File file = new File(OUTPUT_FILE_NAME);

    // The file must be absent before each test; otherwise the later exists() checks could pass
    // without the command having written anything.
    assertFalse("File was found", file.exists());
  }

  @After
  public void cleanUp() {

    File file = new File(OUTPUT_FILE_NAME);

    // Deletes only an existing file and ignores the boolean from delete(), so cleanup never fails
    // a test.
    if (file.exists()) {

      file.delete();
    }
  }

  @Test
  public final void testGetSnapshotElementDescription() {

    String testName = "testGetSnapshotElementDescription";

    try {

      start(testName);

      // The description is the fixed prefix "RunCommand_" followed by the suffix, here
      // "RunCommand_DirectoryListing".
      assertEquals("Snapshot Element Description is incorrect", "RunCommand_" + DESCRIPTION_SUFFIX, snapshotElement
          .getSnapshotElementDescription());
    }
    finally {

      finish(testName);
    }
  }

  @Test
  public final void testProduceSnapshotElement() {

    String testName = "testProduceSnapshotElement";

    try {

      start(testName);

      snapshotElement.produceSnapshotElement(bundle, logger);

      File file = new File(OUTPUT_FILE_NAME);

      // The file's existence shows the command actually ran and wrote its output.
      assertTrue("File was not found", file.exists());

      List<String> files = bundle.getAddedFileNames();

      // On success exactly one file name reaches the bundle, with no exceptions and only two trace
      // messages logged.
      assertEquals("Wrong number of files added", 1, files.size());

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

  @Test
  public final void testProduceSnapshotElementWithException() {

    String testName = "testProduceSnapshotElementWithException";

    try {

      start(testName);

      // Sets the mock to fail with FileNotFoundException for the output file. The command still
      // creates the file, but the assertions expect no file added and the failure recorded once in
      // the bundle's exception list.
      bundle.setThrowFileNotFoundException(OUTPUT_FILE_NAME);

      snapshotElement.produceSnapshotElement(bundle, logger);

      File file = new File(OUTPUT_FILE_NAME);

      assertTrue("File was not found", file.exists());

      List<String> files = bundle.getAddedFileNames();

      assertEquals("Wrong number of files added", 0, files.size());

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

  @Test
  public final void testProduceSnapshotElementWithExceptionWhenAddingException() {

    String testName = "testProduceSnapshotElementWithExceptionWhenAddingException";

    try {

      start(testName);

      bundle.setThrowFileNotFoundException(OUTPUT_FILE_NAME);

      // Also sets a failure on adding the exception. The expectations then shift: the exception
      // list stays empty, and the logger counts one error-exception message instead.
      bundle.setThrowExceptionException("Oops!");

      snapshotElement.produceSnapshotElement(bundle, logger);

      File file = new File(OUTPUT_FILE_NAME);

      assertTrue("File was not found", file.exists());

      List<String> files = bundle.getAddedFileNames();

      assertEquals("Wrong number of files added", 0, files.size());

      List<Exception> exceptions = bundle.getAddedExceptions();

      assertEquals("Wrong number of exceptions", 0, exceptions.size());

      assertEquals("Wrong number of error messages logged", 0, logger.getLogErrorCount());

      // This single error-exception message is the only trace of the failure once recording it in
      // the bundle has also failed.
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
}
