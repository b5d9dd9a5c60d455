/*
 * Tests ErrorInformation chains, where each link holds an exit status, a code and a text array. In
 * that array the first entry is a pattern with {n} placeholders and the rest are its parameters.
 * setCause links a link to the next one. getFullErrorText is expected to return one combined text,
 * made of the links' texts joined by ":- \n", followed by the parameters of every link from
 * outermost to root. The later cases expect a cloned link stacked on its original to appear only
 * once. The clone test expects a copy to render identically while not being equal.
 */
package test.quest.adk;

import com.raldaro.adk.ErrorInformation;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.i18n.I18n;

import org.junit.Test;

/**
 * Unit tests for {@link ErrorInformation}
 */
public class ErrorInformationTest extends MockBaseClass
{
  @Test
  public void testErrorMessage()
  {
    ErrorInformation em1 =
        new ErrorInformation(ExitStatus.EXECUTION_FAILURE, 1, new String[] { "Error Message 1" });
    // A link built with a text array must report itself as set.
    assertTrue("Invalid error message state", em1.isSet());
    assertEquals("Invalid error code", em1.getErrorCode(), 1);
    ErrorInformation em2 =
        new ErrorInformation(ExitStatus.EXECUTION_FAILURE, 2, new String[] {
            "Error Message 2: {0}", "Some (2) more text" });
    // Linking a cause must leave the outer link's own code unchanged.
    em2.setCause(em1);
    assertTrue("Invalid error message state", em1.isSet());
    assertEquals("Invalid error code", em2.getErrorCode(), 2);
  }

  @Test
  public void testFullErrorMessage()
  {
    // Create test objects
    ErrorInformation em1 =
        new ErrorInformation(ExitStatus.EXECUTION_FAILURE, 1, new String[] { "Error Message 1" });
    ErrorInformation em2;
    ErrorInformation em3;
    ErrorInformation em4;
    ErrorInformation em4_1;
    ErrorInformation em5;
    String param2_1 = "Some (2) more text";
    String param3_1 = "Some (3) more text";
    String param3_2 = "Even more text";

    // Check first test object
    assertEquals("Wrong error message length", em1.getFullErrorText().length, 1);
    // With no parameters and no cause, the combined text is just the pattern and the array has one
    // entry.
    assertEquals("Wrong error message text", em1.getFullErrorText()[0], "Error Message 1");
    // Add another error message with the first message as its cause
    em2 =
        new ErrorInformation(ExitStatus.EXECUTION_FAILURE, 2, new String[] {
            "Error Message 2: {0}", param2_1 });
    em2.setCause(em1);
    // The cause's text must close the combined text, so the chain renders outermost first.
    assertTrue("em2.getFullErrorText() doesn't end with em1.getErrorText()",
        Strings.endsWith(em2.getFullErrorText()[0], em1.getErrorText()[0]));
    assertTrue("em2.getFullErrorText() doesn't end with em1.getFullErrorText()",
        Strings.endsWith(em2.getFullErrorText()[0], em1.getFullErrorText()[0]));
    // Two entries: the combined text plus em2's single parameter; em1 contributes none.
    assertEquals("Wrong error message length", em2.getFullErrorText().length, 2);
    assertEquals("Invalid message parameter", param2_1, em2.getFullErrorText()[1]);
    // A result above zero means the separator occurs somewhere after the start, between the two
    // link texts.
    assertTrue("\"caused by\\n\" not found", em2.getFullErrorText()[0].indexOf(":- \n") > 0);
    assertTrue("em2.getFullErrorText() doesn't start with em2.getErrorText()",
        Strings.startsWith(em2.getFullErrorText()[0], em2.getErrorText()[0]));
    // ...And another one
    em3 =
        new ErrorInformation(ExitStatus.EXECUTION_FAILURE, 3, new String[] {
            "Error Message 3: {0} as well as {1}", param3_1, param3_2 });
    em3.setCause(em2);
    assertTrue("em3.getFullErrorText() doesn't end with em1.getFullErrorText()",
        Strings.endsWith(em3.getFullErrorText()[0], em1.getFullErrorText()[0]));
    // em2's part, once embedded under em3, is expected not to reproduce em2's own combined text
    // verbatim.
    assertFalse("em3.getFullErrorText() ends with em2.getFullErrorText()",
        Strings.endsWith(em3.getFullErrorText()[0], em2.getFullErrorText()[0]));
    // Four entries: the combined text, em3's two parameters, then em2's one; the root adds
    // nothing.
    assertEquals("Wrong error message length", em3.getFullErrorText().length, 4);
    assertEquals("Invalid message parameter", param3_1, em3.getFullErrorText()[1]);
    assertEquals("Invalid message parameter", param3_2, em3.getFullErrorText()[2]);
    assertEquals("Invalid message parameter", param2_1, em3.getFullErrorText()[3]);
    assertTrue("\"caused by\\n\" not found", em3.getFullErrorText()[0].indexOf(":- \n") > 0);
    assertTrue("em3.getFullErrorText() doesn't start with em3.getErrorText()",
        Strings.startsWith(em3.getFullErrorText()[0], em3.getErrorText()[0]));

    // Add a clone at the end
    em4 = em3.clone();
    // em4 copies em3 and sits on top of it, yet the length stays 4 and the separator count 2, so
    // the repeated link is expected once.
    em4.setCause(em3);
    assertTrue("em4.getFullErrorText() doesn't end with em1.getFullErrorText()",
        Strings.endsWith(em4.getFullErrorText()[0], em1.getFullErrorText()[0]));
    assertFalse("em4.getFullErrorText() ends with em2.getFullErrorText()",
        Strings.endsWith(em4.getFullErrorText()[0], em2.getFullErrorText()[0]));
    assertEquals("Wrong error message length", em4.getFullErrorText().length, 4);
    assertEquals("Invalid message parameter", param3_1, em4.getFullErrorText()[1]);
    assertEquals("Invalid message parameter", param3_2, em4.getFullErrorText()[2]);
    assertEquals("Invalid message parameter", param2_1, em4.getFullErrorText()[3]);
    assertTrue("\"caused by\\n\" not found", em4.getFullErrorText()[0].indexOf(":- \n") > 0);
    assertTrue("em4.getFullErrorText() doesn't start with em4.getErrorText()",
        Strings.startsWith(em4.getFullErrorText()[0], em4.getErrorText()[0]));
    assertTrue("em4.getFullErrorText() doesn't start with em3.getErrorText()",
        Strings.startsWith(em4.getFullErrorText()[0], em3.getErrorText()[0]));
    // Two separators for three distinct texts: em3 (standing for em4 too), em2 and em1.
    assertEquals("Wrong number of \"caused by\\n\" inserts", Strings.countOccurences(
        em4.getFullErrorText()[0], ":- \n"), 2);

    // Add a clone at the end of its clone
    em4_1 = em4.clone();
    // A copy of a copy stacked again still collapses, so the counts match em4's.
    em4_1.setCause(em4);
    assertTrue("em4_1.getFullErrorText() doesn't end with em1.getFullErrorText()",
        Strings.endsWith(em4_1.getFullErrorText()[0], em1.getFullErrorText()[0]));
    assertFalse("em4_1.getFullErrorText() ends with em2.getFullErrorText()",
        Strings.endsWith(em4_1.getFullErrorText()[0], em2.getFullErrorText()[0]));
    assertEquals("Wrong error message length", em4_1.getFullErrorText().length, 4);
    assertEquals("Invalid message parameter", param3_1, em4_1.getFullErrorText()[1]);
    assertEquals("Invalid message parameter", param3_2, em4_1.getFullErrorText()[2]);
    assertEquals("Invalid message parameter", param2_1, em4_1.getFullErrorText()[3]);
    assertTrue("\"caused by\\n\" not found", em4.getFullErrorText()[0].indexOf(":- \n") > 0);
    assertTrue("em4_1.getFullErrorText() doesn't start with em4_1.getErrorText()",
        Strings.startsWith(em4_1.getFullErrorText()[0], em4_1.getErrorText()[0]));
    assertTrue("em4_1.getFullErrorText() doesn't start with em4.getErrorText()",
        Strings.startsWith(em4_1.getFullErrorText()[0], em4.getErrorText()[0]));
    assertTrue("em4_1.getFullErrorText() doesn't start with em3.getErrorText()",
        Strings.startsWith(em4_1.getFullErrorText()[0], em3.getErrorText()[0]));
    assertEquals("Wrong number of \"caused by\\n\" inserts", Strings.countOccurences(
        em4_1.getFullErrorText()[0], ":- \n"), 2);

    // Now clone the 2nd one in the chain
    em5 = em2.clone();
    // em5 copies em2 over em4, giving five entries: the combined text, em2's parameter, em3's two,
    // and em2's again. The three separators sit between em5, em3, em2 and em1.
    em5.setCause(em4);
    assertTrue("em5.getFullErrorText() doesn't end with em1.getFullErrorText()",
        Strings.endsWith(em5.getFullErrorText()[0], em1.getFullErrorText()[0]));
    assertFalse("em5.getFullErrorText() ends with em2.getFullErrorText()",
        Strings.endsWith(em5.getFullErrorText()[0], em2.getFullErrorText()[0]));
    assertEquals("Wrong error message length", em5.getFullErrorText().length, 5);
    assertEquals("Invalid message parameter", param2_1, em5.getFullErrorText()[1]);
    assertEquals("Invalid message parameter", param3_1, em5.getFullErrorText()[2]);
    assertEquals("Invalid message parameter", param3_2, em5.getFullErrorText()[3]);
    assertEquals("Invalid message parameter", param2_1, em5.getFullErrorText()[4]);
    assertTrue("\"caused by\\n\" not found", em5.getFullErrorText()[0].indexOf(":- \n") > 0);
    assertTrue("em5.getFullErrorText() doesn't start with em5.getErrorText()",
        Strings.startsWith(em5.getFullErrorText()[0], em5.getErrorText()[0]));
    assertEquals("Wrong number of \"caused by\\n\" inserts", Strings.countOccurences(
        em5.getFullErrorText()[0], ":- \n"), 3);
  }

  @Test
  public void testClone()
  {
    // Create test object
    ErrorInformation root =
        new ErrorInformation(ExitStatus.EXECUTION_FAILURE, 666, new String[] { "I'm the {0} of them {1}",
            "evil", "all" });
    // Create test object
    ErrorInformation em1 =
        new ErrorInformation(ExitStatus.EXECUTION_FAILURE, 42, new String[] {
            "The placeholder {0} for the mesage {1}", "one", "one" });
    em1.setCause(root);

    // Now clone the 1st one in the chain
    ErrorInformation em2 = em1.clone();
    // The clone must be a separate object of exactly the same runtime class.
    assertNotSame("Must not be the same object", em1, em2);
    assertSame("Must be the same class", em1.getClass(), em2.getClass());
    // The clone is not equal to the original, but renders the same text
    assertFalse("Should not be equal", em1.equals(em2));
    // Even though equals is false, plain rendering of the whole chain must match.
    assertEquals("em1.toString() differs from em2.toString()", em1.toString(), em2.toString());
    I18n i18nInstance = I18n.getInstance();
    // The shared I18n instance is initialized before localized rendering is compared.
    i18nInstance.initialize();
    assertEquals("em1.toLocalizedString() differs from em2.toLocalizedString()", em1
        .toLocalizedString(null, true), em2.toLocalizedString(null, true));
  }
}
