/*
 * Extends jaxen's JDOM navigator so that XPath name tests on the child and attribute axes compare
 * local names without regard to case. Each override builds a fresh list of matching nodes and
 * gives jaxen its iterator. Every other axis and step is left to DocumentNavigator.
 */
package com.raldaro.adk.util.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jaxen.jdom.DocumentNavigator;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

/**
 * A JDOM navigator for jaxen whose named child and attribute steps match names ignoring case, so
 * "package/@name" also finds &lt;Package Name="..."&gt;. Namespace URIs still have to match
 * exactly.
 */
public class CaseInsensitiveDocNav extends DocumentNavigator
{
  private static final long serialVersionUID = 1L;

  private static boolean matches(String name, String namespaceUri, String localName, String namespaceURI)
  {
    // A null namespaceURI from jaxen means no namespace, and it matches only nodes whose JDOM
    // namespace URI is the empty string. namespacePrefix plays no part in matching. Example:
    // localName "name" with a null URI matches an attribute Name that has no namespace.
    return name.equalsIgnoreCase(localName) && namespaceUri.equals(namespaceURI == null ? "" : namespaceURI);
  }

  @Override
  public Iterator getChildAxisIterator(Object contextNode, String localName, String namespacePrefix, String namespaceURI)
  {
    List<Element> children = new ArrayList<Element>();
    if (contextNode instanceof Element)
    {
      for (Object child : ((Element) contextNode).getChildren())
      {
        Element element = (Element) child;
        if (matches(element.getName(), element.getNamespaceURI(), localName, namespaceURI))
          children.add(element);
      }
    }
    else if (contextNode instanceof Document && ((Document) contextNode).hasRootElement())
    {
      Element root = ((Document) contextNode).getRootElement();
      if (matches(root.getName(), root.getNamespaceURI(), localName, namespaceURI))
        children.add(root);
    }
    return children.iterator();
  }

  @Override
  public Iterator getAttributeAxisIterator(Object contextNode, String localName, String namespacePrefix, String namespaceURI)
  {
    List<Attribute> attributes = new ArrayList<Attribute>();
    // Only elements have attributes, so any other context node gives an empty iterator.
    if (contextNode instanceof Element)
    {
      for (Object attribute : ((Element) contextNode).getAttributes())
      {
        Attribute candidate = (Attribute) attribute;
        if (matches(candidate.getName(), candidate.getNamespaceURI(), localName, namespaceURI))
          attributes.add(candidate);
      }
    }
    return attributes.iterator();
  }
}
