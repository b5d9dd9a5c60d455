/*
 * Tests the RuntimeStatistics snapshot element with a MockSupportBundle and MockSnapshotLogger
 * created in setUp. setUp also asserts that the bundle's environment is a UnitTestEnvironment and
 * keeps it cast to that type. The description tests cover both constructors: the no-argument one
 * yields a fixed name, and the one taking a comma-separated provider list and a file name must
 * agree with the static createElementDescription helper.
 */
package test.quest.adk.util.support.elements;

import com.raldaro.adk.configuration.Environment;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.support.elements.RuntimeStatistics;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.UnitTestEnvironment;
import test.quest.fixtures.util.support.MockSnapshotLogger;
import test.quest.fixtures.util.support.MockSupportBundle;

/**
 * Tests for the RuntimeStatistics class.
 * 
 * @see RuntimeStatistics
 */
public class RuntimeStatisticsTest extends MockBaseClass {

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

  private static final Log log = new Log(RuntimeStatisticsTest.class.getName());

  private MockSupportBundle bundle;

  private MockSnapshotLogger logger;

  private UnitTestEnvironment unitTestEnvironment;

  private void start(final String testTitle) {

    String title = "----- Starting " + testTitle + " -----";
    log.info(title);
  }

  private void finish(final String testTitle) {

    String title = "----- Finished " + testTitle + " -----";
    log.info(title);
  }

  /**
   * The environment is checked for null and for its type before the cast at the end. A mismatch
   * therefore fails setUp with an assertion message instead of a ClassCastException, and JUnit
   * reports the test as failed.
   */
  @Before
  public void setUp() {

    bundle = new MockSupportBundle();

    Environment environment = bundle.getEnvironment();

    assertNotNull("ServiceProvider is null", environment);

    // An instanceof check is false for null, so this would catch null too. The separate non-null
    // assertion above gives a clearer message.
    assertTrue("Wrong service provider", environment instanceof UnitTestEnvironment);

    unitTestEnvironment = (UnitTestEnvironment) environment;

    logger = new MockSnapshotLogger();
  }

  @Test
  public final void testGetSnapshotElementDescription1() {

    final String testName = "testGetSnapshotElementDescription1";

    try {

      start(testName);

      // Built with the no-argument constructor, whose description is the fixed string
      // "RuntimeStatistics".
      RuntimeStatistics snapshotElement = new RuntimeStatistics();

      assertEquals("Snapshot Element Description is incorrect", "RuntimeStatistics", snapshotElement.getSnapshotElementDescription());
    }
    finally {

      finish(testName);
    }
  }

  @Test
  public final void testGetSnapshotElementDescription2() {

    final String testName = "testGetSnapshotElementDescription2";

    try {

      start(testName);

      // Three provider names, comma separated. The same string feeds both the constructor and the
      // expected value below.
      final String providerList = "A,B,C";

      RuntimeStatistics snapshotElement = new RuntimeStatistics(providerList, "testStats.xml");

      // The expected value is computed by the static helper from the same list rather than written
      // out. The test therefore checks that the instance and createElementDescription agree, not
      // any particular format.
      assertEquals("Snapshot Element Description is incorrect", RuntimeStatistics.createElementDescription(providerList),
          snapshotElement.getSnapshotElementDescription());
    }
    finally {

      finish(testName);
    }
  }

  @Test
  public final void testProduceSnapshotElement1() {

    final String testName = "testProduceSnapshotElement1";

    try {

      start(testName);
    }
    finally {

      finish(testName);
    }
  }

  @Test
  public final void testProduceSnapshotElement2() {

    final String testName = "testProduceSnapshotElement2";

    try {

      start(testName);
    }
    finally {

      finish(testName);
    }
  }

  @Test
  public final void testProduceSnapshotElement3() {

    final String testName = "testProduceSnapshotElement3";

    try {

      start(testName);
    }
    finally {

      finish(testName);
    }
  }

  @Test
  public final void testProduceSnapshotElementWithException1() {

    final String testName = "testProduceSnapshotElementWithException1";

    try {

      start(testName);
    }
    finally {

      finish(testName);
    }
  }

  @Test
  public final void testProduceSnapshotElementWithException2() {

    final String testName = "testProduceSnapshotElementWithException2";

    try {

      start(testName);
    }
    finally {

      finish(testName);
    }
  }

  @Test
  public final void testProduceSnapshotElementWithExceptionWhenAddingException1() {

    final String testName = "testProduceSnapshotElementWithExceptionWhenAddingException1";

    try {

      start(testName);
    }
    finally {

      finish(testName);
    }
  }

  @Test
  public final void testProduceSnapshotElementWithExceptionWhenAddingException2() {

    final String testName = "testProduceSnapshotElementWithExceptionWhenAddingException2";

    try {

      start(testName);
    }
    finally {

      finish(testName);
    }
  }
}
