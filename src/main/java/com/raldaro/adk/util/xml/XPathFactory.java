package com.raldaro.adk.util.xml;

import com.raldaro.adk.util.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.jaxen.BaseXPath;
import org.jaxen.JaxenException;
import org.jaxen.Navigator;

public class XPathFactory
{
  public static final String SLASH = "/";

  /**
   * Shared navigator used only to check XPath syntax.
   */
  private static final Navigator navigator = new CaseInsensitiveDocNav();

  /**
   * Tests the string given to see whether or not it represents a valid <code>XPath</code> string.
   *
   * @param xPath the XPath String to test.
   * @throws XPathException if the String given is not valid
   */

  private static void validateXPath(String xPath) throws XPathException
  {
    try
    {
      // The compiled XPath is thrown away. Only the JaxenException on invalid syntax matters.
      new BaseXPath(xPath, navigator);
    }
    catch (JaxenException e)
    {
      throw new XPathException(e);
    }
  }

  /**
   * Create the XPathFragments that make up this XPath.
   *
   * @param validXPath The XPath to decompose
   * @return the decomposed XPath
   */

  public static XPathFragment[] getFragments(String validXPath) throws XPathException
  {
    validateXPath(validXPath);
    StringTokenizer st = new StringTokenizer(validXPath, SLASH);
    // The tokenizer skips the leading slash, so this discards the first location step.
    // "/root/child" yields one fragment, for "child" only.
    st.nextToken();
    List<String> tokens = new ArrayList<String>();

    String next;
    while (st.hasMoreTokens())
    {
      next = st.nextToken();
      // An odd quote count means a slash inside a quoted value split the token. Following tokens
      // are rejoined with '/' until the quotes balance, so b[@n="x/y"] stays one fragment.
      if (countChars(next, '"') % 2 != 0)
        while (countChars(next, '"') % 2 != 0)
        {
          next += '/';
          next += st.nextToken();
        }

      tokens.add(next);
    }
    XPathFragment[] fragments = new XPathFragment[tokens.size()];
    for (int i = 0; i < tokens.size(); i++)
      fragments[i] = new XPathFragment(tokens.get(i));
    return fragments;
  }

  protected static int countChars(String string, char c)
  {
    int ret = 0;
    for (int i = 0; i < string.length(); i++)
      if (string.charAt(i) == c)
        ret++;
    return ret;
  }

  /**
   * Returns the trimmed text between the '(' after functionName and its matching ')'. Each nested
   * '(' pushes the end to the next ')'. Returns null when the name is absent or no closing ')' is
   * found. The name is matched anywhere in the fragment text, even inside a value.
   */
  private static String getFramentFunction(XPathFragment fragment, String functionName)
  {
    int ndx, end, inner;
    String path = fragment.toString();

    // find the start of the function (if any)
    ndx = path.indexOf(functionName);
    if (ndx == -1)
      return null;

    // locate the parameters
    ndx = path.indexOf('(', ndx + 1);
    end = path.indexOf(')', ndx + 1);
    inner = path.indexOf('(', ndx + 1);
    while (inner != -1 && inner < end)
    {
      inner = path.indexOf('(', inner + 1);
      end = path.indexOf(')', end + 1);
    }
    if (end != -1)
      return path.substring(ndx + 1, end).trim();
    return null;
  }

  public static String getMonitoredEntityTemplateType(XPathFragment fragment)
  {
    String type = fragment.getAttributeValue("type");
    if (Strings.isNullOrEmpty(type))
    {
      String fBody = getFramentFunction(fragment, "starts-with");
      if (fBody != null)
      {
        String prefix = "@type";
        int ndx = fBody.indexOf(',');
        // The comma must come after "@type" for the second argument to be taken.
        if (fBody.startsWith(prefix) && ndx >= prefix.length())
        {
          type = fBody.substring(ndx + 1).trim();
          type = type.replaceAll("\"", "");
        }
      }
    }
    return type;
  }
}
