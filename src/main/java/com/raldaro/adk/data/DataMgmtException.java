package com.raldaro.adk.data;

import com.raldaro.adk.ADKException;

/**
 * Exception raised by the data-mgmt layer.
 * 
 */
public class DataMgmtException extends ADKException {

  /**
   * Thrown by Arguments.checkRequiredArgumentsSupplied with the missing argument's name in the
   * message.
   */
  public DataMgmtException(final String message) {
    super(message);
  }

}
