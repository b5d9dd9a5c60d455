/*
 * Unchecked exception whose message is its own text, or the class name when that is null, followed
 * by the message of each cause in chain order, joined by " : ".
 */
package com.raldaro.adk;

/**
 * Base class to be used by all non-recoverable throwables
 */
public class ADKRuntimeException extends RuntimeException {

  private static final String STR_CAUSED_BY = " : ";

  public ADKRuntimeException(String message) {
    super(message);
  }

  public ADKRuntimeException(ADKException adkException) {
    super(adkException.getMessage(), adkException);
  }

  public ADKRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }

  @Override
  public String getMessage() {
    String s = super.getMessage();
    if (s == null) {
      s = getClass().getName();
    }

    StringBuilder buffer = new StringBuilder(s);
    Throwable cause = getCause();

    // Every level adds one segment, using the cause's class name when its message is null; "load
    // failed" with cause "timeout" yields "load failed : timeout".
    while (cause != null) {
      s = cause.getMessage();
      if (s == null) {
        s = cause.getClass().getName();
      }
      buffer.append(STR_CAUSED_BY + s);
      cause = cause.getCause();
    }
    return buffer.toString();
  }

}
