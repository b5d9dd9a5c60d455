/*
 * Exception type for refused connections in the web utilities; each constructor passes its
 * message, cause or message source straight to the matching ADKException constructor.
 */
package com.raldaro.adk.util.web;

import com.raldaro.adk.ADKException;

public class ConnectionRefusedException
    extends ADKException {

public ConnectionRefusedException() {
}

public ConnectionRefusedException(String pMessage) {
    super(pMessage);
}

public ConnectionRefusedException(Throwable pCause) {
    super(pCause);
}

public ConnectionRefusedException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
}

public ConnectionRefusedException(String pMessage, Throwable pMessageSource, Throwable pCause) {
    super(pMessage, pMessageSource, pCause);
}
}
