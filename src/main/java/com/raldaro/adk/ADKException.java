package com.raldaro.adk;

import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.lang.reflect.InvocationTargetException;
import java.net.UnknownHostException;
import java.sql.SQLException;

/**
 * General exception for ADK. Extends java Exception
 */
public class ADKException extends Exception {

  private static final Log log = new Log(ADKException.class);

  public static final String NULL_POINTER_MESSAGE = "Internal error; null pointer";
  private static final String EXCEPTION_TEXT = "Exception:";

  private static final String STR_CAUSED_BY = " : ";

  public ADKException() {
  }

  public ADKException(String message) {
    super(message);
  }

  public ADKException(Throwable cause) {
    super(cause);
  }

  public ADKException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * For the case where a message prefix is needed, and the real cause was determined to be given by the &quot;getTargetException()&quot; of <code>cause</code>
   *
   * @param message descriptive text to be used as first part of the "message" property
   * @param messageSource Throwable object containing the "getMessage()" text to be appended to <code>message</code>
   * @param cause Throwable mapped to the getCause() -- can be the same as messageSource
   */
  public ADKException(String message, Throwable messageSource, Throwable cause) {
    // The message source's text is appended straight after the prefix with no separator, so the
    // prefix should end with its own spacing or punctuation. An InvocationTargetException cause is
    // unwrapped so that getCause() reports the exception thrown by the reflected call.
    super(message + toBetterMessage(messageSource), cause instanceof InvocationTargetException ? ((InvocationTargetException) cause).getTargetException() : cause);
  }

  @Override
  public String getMessage() {
    // Walks the whole cause chain, adding each cause message after " : ". A message is skipped
    // when it equals or ends the previous one. For example, new ADKException(new IOException("disk
    // full")) has the message "java.io.IOException: disk full", so the cause's "disk full" is not
    // repeated.
    String msg = super.getMessage();
    if (msg == null) {
      msg = getClass().getName();
    }
    String previousMsg = msg;
    StringBuilder buffer = new StringBuilder(msg);
    Throwable cause = getCause();

    while (cause != null) {
      msg = cause.getMessage();
      if (msg == null) {
        msg = cause.toString();
      }
      if (!msg.equals(previousMsg) && !previousMsg.endsWith(msg)) {
        buffer.append(STR_CAUSED_BY + msg);
      }
      previousMsg = msg;
      cause = cause.getCause();
    }
    return buffer.toString();
  }

  public String getUserFriendlyMessage() {
    return getUserFriendlyMessage(this);
  }

  /**
   * Null input gives null. Empty messages fall back to the simple class name, so the result is
   * never blank for a non-null throwable.
   */
  public static String getUserFriendlyMessage(Throwable t) {
    if (t == null) {
      return null;
    }
    if (t instanceof NullPointerException) {
      log.warn("getUserFriendlyMessage() for NullPointerException", t);
      return NULL_POINTER_MESSAGE;
    }
    if (t instanceof ArrayIndexOutOfBoundsException) {
      return "Array index out of range: " + t.getMessage();
    }
    if (Strings.isNullOrEmpty(t.getMessage()) == true) {
      return t.getClass().getSimpleName();
    }
    return getUserFriendlyMessage(t.getMessage());
  }

  /**
   * Adds the vendor error code in brackets, or the SQL state when the code is 0. No suffix is
   * added when the SQL state is null.
   */
  public static String getUserFriendlyMessage(SQLException sqlE) {
    if (sqlE == null) {
      return null;
    }
    String userFriendlyMessage = getUserFriendlyMessage(sqlE.getMessage());
    if (sqlE.getSQLState() == null) {
      return userFriendlyMessage;
    }
    if (sqlE.getErrorCode() == 0) {
      userFriendlyMessage += " [" + sqlE.getSQLState() + "]";
    } else {
      userFriendlyMessage += " [" + sqlE.getErrorCode() + "]";
    }
    return userFriendlyMessage;
  }

  // removes all java package type names prior to Exception: from the message and returns the updated message
  static String getUserFriendlyMessage(String message) {
    if (message == null) {
      return null;
    }

    int exceptionIndex = message.indexOf(EXCEPTION_TEXT);
    if (exceptionIndex < 0) {
      return message;             // no "Exception:" in the message; return the original
    }

    String convertedMessage = message;
    while (exceptionIndex >= 0) {

      int savedExceptionIndex = exceptionIndex;

      // find the first character of the text before "Exception:" in this format: java.io.IOException:
      int cutTo = exceptionIndex;
      boolean hasDot = false;
      for (int ci = exceptionIndex - 1; ci >= 0; ci--) {
        char c = convertedMessage.charAt(ci);
        cutTo = ci;
        if (c == '.') {
          hasDot = true;
        } else //noinspection StatementWithEmptyBody
          if (c == '.' || Character.isJavaIdentifierPart(c) || Character.isJavaIdentifierStart(c)) {
            // still part of the class name -- keep scanning backwards
          } else {
            cutTo = ci + 1;           // not part of a class name... so put "cutTo" after this index instead of before
            break;                    // javaIdentifiers can have $ and _ but not begin with a number.
          }
      }

      if (hasDot) {
        // if java package name was there -- remove it from the message
        convertedMessage = convertedMessage.substring(0, cutTo) + convertedMessage.substring(exceptionIndex + EXCEPTION_TEXT.length());
        // This equals cutTo, because the removed text started there.
        exceptionIndex = savedExceptionIndex - (savedExceptionIndex - cutTo);
      } else {
        exceptionIndex = savedExceptionIndex;
      }

      // The search starts one past the previous position, so an occurrence that was kept is not
      // found again and the loop ends.
      exceptionIndex = convertedMessage.indexOf(EXCEPTION_TEXT, exceptionIndex + 1);
    }

    // if there was no java package at the beginning of "Exception:" it would leave ": nested exception..." -- get rid of that.
    while (convertedMessage.startsWith(":") || convertedMessage.startsWith(" ")) {
      convertedMessage = convertedMessage.substring(1);
    }

    if (convertedMessage.trim().length() == 0) {
      return message;               // never return blank message -- return original
    }
    return convertedMessage;
  }

  // single place to do generic Throwable toString() message treatment
  public static String toBetterMessage(Throwable t) {
    if (t == null) {
      return "";
    }
    if (t instanceof NullPointerException) {
      return NULL_POINTER_MESSAGE;
    }
    if (t instanceof ArrayIndexOutOfBoundsException) {
      return "Array index out of range: " + t.getMessage();
    }
    if (t instanceof InvocationTargetException) {             // unwrap exceptions thrown from reflection calls
      return toBetterMessage(((InvocationTargetException) t).getTargetException());
    }
    if (t instanceof UnknownHostException) {
      return "Unknown host " + t.getMessage();
    }
    if (Strings.isNullOrEmpty(t.getMessage())) {
      return t.getClass().getSimpleName();
    }
    return getUserFriendlyMessage(t.getMessage());
  }

}
