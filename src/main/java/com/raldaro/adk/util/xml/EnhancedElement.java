/*
 * Extends the JDOM Element so that trees can be built and read in fewer calls. The constructors
 * cover each namespace form, and createChildElement appends new EnhancedElement children and
 * returns them. The typed setAttribute overloads convert their values and call the String version.
 * toString prints the XML through XMLHelper's raw writer rather than Element's own description.
 */
package com.raldaro.adk.util.xml;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * A JDOM Element with shortcuts for building and reading XML. The setAttribute methods return
 * this EnhancedElement, so calls can be chained, and accept primitive values.
 */
public class EnhancedElement extends Element
{
  private static final long serialVersionUID = 1L;

  public EnhancedElement(String name)
  {
    super(name);
  }

  /**
   * Creates an element holding the given text.
   */
  public EnhancedElement(String name, String text)
  {
    super(name);
    setText(text);
  }

  public EnhancedElement(String name, Namespace namespace)
  {
    super(name, namespace);
  }

  /**
   * Creates an element in the namespace with the given URI. The flag only tells this constructor
   * apart from {@link #EnhancedElement(String, String)}, which takes text.
   */
  public EnhancedElement(String name, String uri, boolean namespaceUri)
  {
    // The flag's value is ignored; true and false both give the same namespaced element.
    super(name, uri);
  }

  public EnhancedElement(String name, String prefix, String uri)
  {
    super(name, prefix, uri);
  }

  /**
   * Creates a child element with the given name, adds it after the existing content and returns
   * it.
   */
  public EnhancedElement createChildElement(String name)
  {
    EnhancedElement child = new EnhancedElement(name);
    addContent(child);
    return child;
  }

  /**
   * As {@link #createChildElement(String)}, giving the child the text, which is kept as text
   * even when it looks like markup.
   */
  public EnhancedElement createChildElement(String name, String text)
  {
    EnhancedElement child = createChildElement(name);
    child.setText(text);
    return child;
  }

  @Override
  public EnhancedElement setAttribute(String name, String value)
  {
    super.setAttribute(name, value);
    return this;
  }

  /**
   * Example: setAttribute("on", true).setAttribute("size", 12L) sets on="true" and size="12" on
   * the same element.
   */
  public EnhancedElement setAttribute(String name, boolean value)
  {
    return setAttribute(name, Boolean.toString(value));
  }

  public EnhancedElement setAttribute(String name, long value)
  {
    return setAttribute(name, Long.toString(value));
  }

  /**
   * @return this element and its content as XML text in the raw format, without a declaration
   */
  @Override
  public String toString()
  {
    return XMLHelper.getUglyXMLWriter().outputString(this);
  }

  /**
   * @return true only when the attribute is present and "true", ignoring case
   */
  public boolean getBooleanAttribute(String name)
  {
    // Boolean.parseBoolean gives false for a missing attribute and for any text other than "true",
    // such as "yes" or " true" with a leading space.
    return Boolean.parseBoolean(getAttributeValue(name));
  }

  /**
   * @return the attribute as a long, or defaultValue when the attribute is missing
   */
  public long getLongAttribute(String name, long defaultValue)
  {
    String value = getAttributeValue(name);
    // Surrounding spaces are trimmed, so " 42 " gives 42. An empty or non-numeric value throws
    // NumberFormatException rather than falling back to the default.
    return value == null ? defaultValue : Long.parseLong(value.trim());
  }
}
