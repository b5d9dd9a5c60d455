package com.raldaro.adk.util.xml;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A representation of a single fragment from an XPath expression. Consists of an Element name and an optional
 * attribute filter and position. No attempt is made to do anything generic here. We are only concerned with something
 * consisting of an encompassing Element name, and possibly an attribute filter.
 */
public class XPathFragment
{
  /**
   * Stored as the value of an attribute named in the filter without a value.
   */
  public static final String NULL_VALUE = ""; //$NON-NLS-1$

  /** The name of the container Element */
  protected String name;

  /** The attributes specified in the filter */
  protected Map<String, String> attributes;

  /** The position given in the fragment, or -1 when there is none */
  protected int index = -1;

  /** The original XPath string for this fragment (for debugging) */
  protected String path = null;

  /**
   * Return the container Element name.
   *
   * @return the container Element name
   */
  public String getName()
  {
    return name;
  }

  /**
   * Returns the Attribute with the given name or <code>null</code> when it does not exist.
   *
   * @param attributeName the name of the Attribute to return.
   * @return the Attribute with the given name or <code>null</code> when it does not exist.
   */
  public String getAttributeValue(String attributeName)
  {
    return attributes.get(attributeName);
  }

  /**
   * Create a new XPathFragent based upon the content of the Xpath string. This string is then decomposed into its
   * parts which are converted into the internal data structures.
   */

  public XPathFragment(String fragment)
  {
    path = fragment;
    // Quotes are delimiters only until the first attribute name is read. nextToken("[= ]") below
    // replaces the delimiter set for all later tokens, so later tokens keep their quotes.
    final StringTokenizer tokens = new StringTokenizer(path, "[=\" ]");
    name = tokens.nextToken();

    if (tokens.hasMoreElements())
    {

      // Only when "][" appears can a bare number in the filter be taken as the position.
      boolean positionPresent = path.indexOf("][") > -1;
      // Keeps attributes in the order they appear in the filter.
      attributes = new LinkedHashMap<String, String>(tokens.countTokens());

      String token;
      String attributeName = null; // holds the most recent attribute name (if any)
      while (tokens.hasMoreElements())
      {
        token = null;
        if (attributeName != null)
          token = tokens.nextToken("[= ]");
        else
          token = tokens.nextToken();

        // A token with exactly one quote is a quoted value split at a space. Following tokens are
        // appended with the space restored until a second quote appears.
        if (token.indexOf("\"") > -1 && token.lastIndexOf("\"") == token.indexOf("\""))
          while (token.lastIndexOf("\"") == token.indexOf("\""))
          {
            token += ' ';
            token += tokens.nextToken();
          }
        if (token.startsWith("\"") && token.endsWith("\""))
          token = token.substring(1, token.length() - 1);

        // "and"/"or" separate conditions and are matched ignoring case. A name still waiting for a
        // value is stored with NULL_VALUE.
        if ("or".equalsIgnoreCase(token) || "and".equalsIgnoreCase(token))
        {
          if (attributeName != null)
          {
            attributes.put(attributeName, NULL_VALUE);
            attributeName = null;
          }
          continue;
        }
        if (attributeName == null) // A new attribute name
        {
          // The leading '@' is stripped; names without '@' are accepted as they are.
          if (token.charAt(0) == '@')
          {
            attributeName = token.substring(1);
          }
          // Check if this is an index value
          else if (positionPresent)
          {
            try
            {
              // A numeric token is the position; anything else starts a new attribute name.
              index = Integer.parseInt(token);
            }
            catch (NumberFormatException nfe)
            {
              attributeName = token;
            }
          }
          else
            attributeName = token;
        }
        else
        {
          attributes.put(attributeName, token);
          attributeName = null;
        }
      }
      // If we have only the name of the attribute, and no value, use empty string
      if (attributeName != null && !positionPresent)
      {
        try
        {
          index = Integer.parseInt(attributeName);
        }
        catch (NumberFormatException nfe)
        {
          attributes.put(attributeName, NULL_VALUE);
        }
      }
    }

    else
      attributes = Collections.<String, String>emptyMap();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;

    if (!(obj instanceof XPathFragment))
      return false;

    final XPathFragment other = (XPathFragment) obj;
    // The original path text takes no part in equality. Fragments written differently but parsed
    // to the same name, position and attributes are equal.
    return index == other.index && name.equals(other.name)
        && (attributes == null ? other.attributes == null : attributes.equals(other.attributes));
  }

  @Override
  public int hashCode()
  {
    int result = 17;
    // Uses the same fields as equals, so equal fragments hash alike.
    result = 37 * result + index;
    result = 37 * result + (name == null ? 0 : name.hashCode());
    result = 37 * result + (attributes == null ? 0 : attributes.hashCode());
    return result;
  }

  /**
   * Return the original XPath string (for debugging).
   */
  @Override
  public String toString()
  {
    return path;
  }
}
