package com.raldaro.adk.util.xml;

import com.raldaro.adk.ADKException;

/**
 * ADKException thrown when we fail to create an XPath from a String.
 */
public class XPathException extends ADKException
{
  public XPathException()
  {
    super();
  }

  /**
   * Wraps the JaxenException raised when an XPath string fails to compile.
   */
  public XPathException(Exception cause)
  {
    super(cause);
  }
}
