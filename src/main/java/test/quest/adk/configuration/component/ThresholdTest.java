/*
 * Unit tests for Threshold that check its accessors, equals, hashCode, toString and
 * equalsIgnoringMaximum against a set of fixed instances. Instances that differ in exactly one
 * field check that each field takes part in equality, including null severity and null message on
 * either side of the comparison. The toString check compares against the default identity format,
 * so Threshold must override toString rather than inherit it.
 */
package test.quest.adk.configuration.component;

import com.raldaro.adk.configuration.component.Threshold;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.Strings;

import org.jmock.Expectations;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class ThresholdTest extends MockBaseClass
{
  private static final Threshold THRESHOLD0 = new Threshold();
  /**
   * Each threshold is built from severity, minimum, maximum, message and an enabled flag, in that
   * order, as the getter checks confirm.
   */
  private static final Threshold THRESHOLD1 = new Threshold(Severity.HIGH, 0, 100, "High in 0 to 100", true);
  private static final Threshold THRESHOLD2 = new Threshold(Severity.MEDIUM, 100, 1000, "Medium in 100 to 1000", true);
  /**
   * THRESHOLD3 repeats THRESHOLD2 field for field, so the pair checks value equality rather than
   * identity.
   */
  private static final Threshold THRESHOLD3 = new Threshold(Severity.MEDIUM, 100, 1000, "Medium in 100 to 1000", true);
  /**
   * This differs from THRESHOLD3 only in the enabled flag, which isolates that flag's part in
   * equals.
   */
  private static final Threshold THRESHOLD4 = new Threshold(Severity.MEDIUM, 100, 1000, "Medium in 100 to 1000", false);
  /**
   * Integer.MAX_VALUE serves as the open upper end of the highest band.
   */
  private static final Threshold THRESHOLD5 = new Threshold(Severity.LOW, 1000, Integer.MAX_VALUE, "Low in 1000 to Infinity", true);

  private Rule rule;

	/**
	 * Perform pre-test initialization.
	 */

  @Before
	public void setup()
	{
		// The mock allows getThresholdExpressionMaximum to be called any number of times,
		// including none, and each call returns 100000.
		rule = context.mock(Rule.class);
		context.checking(new Expectations() {
			{
				allowing(rule).getThresholdExpressionMaximum();
				will(returnValue(new Double(100000)));
			}
		});
  }


  /*===========================================================================
  Method : testGetters

  Purpose : Tests the getters of Threshold

  Returns : void

  ===========================================================================*/
  @Test
  public void testGetters()
  {
    assertEquals("Invalid severity:", Severity.HIGH, THRESHOLD1.getSeverity());
    // The delta overload compares the bounds as doubles, so 0 must come back within 1e-9.
    assertEquals("Invalid minimum:", 0, THRESHOLD1.getMinimum(), 0.000000001);
    assertEquals("Invalid maximum:", 100, THRESHOLD1.getMaximum(), 0.000000001);
    assertEquals("Invalid message:", "High in 0 to 100", THRESHOLD1.getMessage());
    assertEquals("Invalid enabled:", true, THRESHOLD1.isEnabled());

    assertEquals("Invalid severity:", Severity.LOW, THRESHOLD5.getSeverity());
    assertEquals("Invalid minimum:", 1000, THRESHOLD5.getMinimum(), 0.000000001);
    // Integer.MAX_VALUE widens to a double exactly, so the tiny delta still holds at the top of
    // the int range.
    assertEquals("Invalid maximum:", Integer.MAX_VALUE, THRESHOLD5.getMaximum(), 0.000000001);
    assertEquals("Invalid message:", "Low in 1000 to Infinity", THRESHOLD5.getMessage());
    assertEquals("Invalid enabled:", true, THRESHOLD5.isEnabled());
  }


  /*===========================================================================
  Method : testEquals

  Purpose : Tests the equals() method

  Returns : void

  ===========================================================================*/
  @Test
  public void testEquals()
  {
    // A default-constructed threshold must not equal a fully populated one.
    assertFalse("Thresholds should not be equal:", THRESHOLD0.equals(THRESHOLD1));
    assertFalse("Thresholds should not be equal:", THRESHOLD1.equals(THRESHOLD2));
    assertTrue("Thresholds should be equal:", THRESHOLD2.equals(THRESHOLD3));
    assertFalse("Thresholds should not be equal:", THRESHOLD3.equals(THRESHOLD4));
    assertFalse("Thresholds should not be equal:", THRESHOLD4.equals(THRESHOLD5));

    assertSame("Thresholds should be the same", THRESHOLD0, THRESHOLD0);
    assertEquals("Thresholds should be the same", THRESHOLD0, THRESHOLD0);
    // equals must return false for null rather than throw.
    assertFalse("Thresholds should not be equal", THRESHOLD0.equals(null));

    assertFalse("Thresholds should not be equal", THRESHOLD0.equals(new Object()));

    Threshold t1 = new Threshold(Severity.NORMAL, 0, 1, "msg", true);
    // The message is null on one side only, and equals is checked in both directions, so neither
    // side may dereference the other's message without a null check.
    Threshold t2 = new Threshold(Severity.NORMAL, 0, 1, null, true);
    assertFalse("Thresholds should not be equal", t1.equals(t2));
    assertFalse("Thresholds should not be equal", t2.equals(t1));

    // The same two-way check, now with a null severity.
    t1 = new Threshold(null, 0, 1, "msg", true);
    t2 = new Threshold(Severity.NORMAL, 0, 1, "msg", true);
    assertFalse("Thresholds should not be equal", t1.equals(t2));
    assertFalse("Thresholds should not be equal", t2.equals(t1));

    // Only the minimum differs here, -1 against 0.
    t1 = new Threshold(Severity.NORMAL, -1, 1, "msg", true);
    t2 = new Threshold(Severity.NORMAL, 0, 1, "msg", true);
    assertFalse("Thresholds should not be equal", t1.equals(t2));
    assertFalse("Thresholds should not be equal", t2.equals(t1));
  }


  /*===========================================================================
  Method : testHashCode

  Purpose : Tests the hashCode() method

  Returns : void

  ===========================================================================*/
  @Test
  public void testHashCode()
  {
    Threshold t1 = new Threshold(Severity.NORMAL, -1, 1, "msg", false);
    Threshold t2 = new Threshold(Severity.NORMAL, -1, 1, null, false);
    Threshold t3 = new Threshold(null, -1, 1,  null, false);

    // These thresholds differ only in a null message, or in a null severity, and the test requires
    // their hash codes to differ.
    assertFalse("Hashcodes should not be equal:", t1.hashCode() == t2.hashCode());
    assertFalse("Hashcodes should not be equal:", t3.hashCode() == t2.hashCode());
  }


  /*===========================================================================
  Method : testToString

  Purpose : Tests the toString() method

  Returns : void

  ===========================================================================*/
  @Test
  public void testToString()
  {
    assertFalse("toString() should not be null or empty", Strings.isNullOrEmpty(THRESHOLD0.toString()));
    // The helper below rebuilds the inherited Object format, so equal text would mean Threshold
    // never overrode toString.
    assertFalse("toString() should be different from Object.toString()", THRESHOLD0.toString().equals(toString(THRESHOLD0)));
    assertFalse("toString() should be different", THRESHOLD0.toString().equals(THRESHOLD1.toString()));
  }


  /*===========================================================================
  Method : testEqualsIgnoringMaximum

  Purpose : Tests the equalsIgnoringMaximum() method

  Returns : void

  ===========================================================================*/
  @Test
  public void testEqualsIgnoringMaximum()
  {
    Threshold t1 = new Threshold(Severity.MEDIUM, 100, 1000, "Medium in 100 to 1000", true);
    // t2 differs from t1 only in its maximum, 3 against 1000, so the two compare equal when the
    // maximum is ignored.
    Threshold t2 = new Threshold(Severity.MEDIUM, 100, 3, "Medium in 100 to 1000", true);
    // t3 also changes severity from MEDIUM to LOW, so ignoring the maximum still leaves a
    // difference.
    Threshold t3 = new Threshold(Severity.LOW, 100, 7, "Medium in 100 to 1000", true);

    assertTrue("equalsIgnoringMaximum() failed", t1.equalsIgnoringMaximum(t2));
    assertFalse("equalsIgnoringMaximum() failed", t1.equalsIgnoringMaximum(t3));
  }


  /*===========================================================================
  Method : toString

  Purpose : Computes the default toString() response for the specified object

  Parameters :
    o             IN     object in question

  Returns : String

  ===========================================================================*/
  private static String toString(Object o)
  {
    // Rebuilds the Object.toString layout: the class name, "@", then the hash code in hexadecimal.
    return o.getClass().getName() + "@" + Integer.toHexString(o.hashCode());
  }

}
