/*
 * Checks that each ADKException constructor sets message and cause. Also checks that the static
 * getUserFriendlyMessage strips qualified exception class names from messages while leaving
 * ordinary text alone. The assert methods are called unqualified and come through MockBaseClass.
 */
package test.quest.adk;

import com.raldaro.adk.ADKException;

import org.junit.Test;

public class ADKExceptionTest extends MockBaseClass
{
  @Test
  public final void testADKException()
  {
    ADKException testException = new ADKException();
    // With no arguments the message must equal the fully qualified class name.
    assertTrue("default message set", ADKException.class.getName().equals(testException.getMessage()));
    testException = new ADKException("test");
    assertNotNull("message set", testException.getMessage());
    assertTrue("message set to 'test'", testException.getMessage().equals("test"));
    Throwable throwable = new Exception("throwable");
    testException = new ADKException(throwable);
    // The cause-only form need only contain the cause's text in its message, not equal it.
    assertTrue("message set to 'throwable'", testException.getMessage().contains("throwable"));
    assertEquals("can get throwable", throwable, testException.getCause());
    testException = new ADKException("test2", throwable);
    assertTrue("message contains 'test2'", testException.getMessage().contains("test2"));
    // With both arguments the message must carry both the given text and the cause's text.
    assertTrue("message contains 'test2'", testException.getMessage().contains("throwable"));
    assertEquals("can get throwable", throwable, testException.getCause());

  }

  @Test
  public final void testGetUserFriendlyMessage()
  {
    String message1 =
        "The Spotlight Statistics Repository could not be connected to. The error is :com.microsoft.sqlserver.jdbc.SQLServerException: The TCP/IP connection to the host  has failed. java.net.SocketException: No buffer space available (maximum connections reached?): connect";
    // Each dotted class name followed by a colon is expected to vanish while the spaces around it
    // stay, which leaves two spaces before "No buffer".
    String message1Converted =
        "The Spotlight Statistics Repository could not be connected to. The error is :"
            + " The TCP/IP connection to the host  has failed. "
            + " No buffer space available (maximum connections reached?): connect";
    assertEquals("Wrong message;", message1Converted, ADKException.getUserFriendlyMessage(new Exception(message1)));
    // An exception with no message is expected to yield its simple class name.
    assertEquals("Wrong message;", "Exception", ADKException.getUserFriendlyMessage(new Exception()));
    assertEquals("Wrong message;", "Exception was not removed",
        ADKException.getUserFriendlyMessage(new Exception("Exception was not removed")));
    assertEquals("Wrong message;", "My Exception was not removed",
        ADKException.getUserFriendlyMessage(new Exception("My Exception was not removed")));
    // A qualified name with nothing after it, with or without a trailing colon, is expected to be
    // kept as is.
    assertEquals("Wrong message;", "com.raldaro.adk.ADKException",
        ADKException.getUserFriendlyMessage(new Exception("com.raldaro.adk.ADKException")));
    assertEquals("Wrong message;", "com.raldaro.adk.ADKException:",
        ADKException.getUserFriendlyMessage(new Exception("com.raldaro.adk.ADKException:")));
    assertEquals("Wrong message;", "Some text baby",
        ADKException.getUserFriendlyMessage(new Exception("Some text baby")));

    // A message-less NullPointerException maps to a fixed description rather than its class name.
    assertEquals("Wrong message;", "Internal error; null pointer",
        ADKException.getUserFriendlyMessage(new NullPointerException()));
  }
}
