package com.raldaro.adk.util.xml;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.log.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

import org.jdom.Attribute;
import org.jdom.DefaultJDOMFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Contains useful functions for working with XML data.
 */
public class XMLHelper {

  public static final String PARSER_CLASS_NAME = "com.sun.org.apache.xerces.internal.parsers.SAXParser";

  static final String PARSER_PROPERTY_DISALLOW_DOCTYPE = "http://apache.org/xml/features/disallow-doctype-decl";

  private static final String[] XML_REPLACEMENT_TEXT = { "lt", "gt", "amp", "apos", "quot" };
  private static final char LESS_THAN = '<';
  private static final char GREATER_THAN = '>';
  private static final char AMPERSAND = '&';
  private static final char SINGLE_QUOTE = '\'';
  private static final char DOUBLE_QUOTE = '\"';
  private static final char[] XML_ESCAPABLE_TEXT = { LESS_THAN, GREATER_THAN, AMPERSAND, SINGLE_QUOTE, DOUBLE_QUOTE };

  private static final char[] VALID_NAME_CHAR = { '_', '-', '.' };
  private static final char REPLACEMENT_CHAR = '_';
  private static final String NAME_PREFIX = "__";

  private static final int MAX_XML_PARSERS = 20;

  private static final Semaphore semaphore = new Semaphore(MAX_XML_PARSERS);

  private static final Comparator<Element> ELEMENT_COMPARATOR = new Comparator<Element>() {
    @Override
    public int compare(Element e1, Element e2) {
      return e1.getName().compareTo(e2.getName());
    }
  };

  private static XMLOutputter niceXmlOutputter;
  private static XMLOutputter uglyXmlOutputter;
  private static XMLOutputter correctXmlOutputter;

  static {
    Arrays.sort(VALID_NAME_CHAR);
  }

  public static FileFilter XML_FILE_FILTER = new FileFilter() {
    @Override
    public boolean accept(File pathname) {
      return pathname.getName().toLowerCase().endsWith(".xml");
    }
  };

  private static final Log log = new Log(XMLHelper.class.getName());

  private static Pattern badXMLChars = Pattern
      .compile("[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F\\u007F-\\u0084\\u0086-\\u009F\\uFDD0-\\uFDDF\\uFFFE-\\uFFFF]");

  /**
   * XMLOutputter that orders attributes by their qualified names.
   *
   */
  private static class AttributeSortingXMLOutputter extends XMLOutputter {

    protected AttributeSortingXMLOutputter() {
      super();
    }

    protected void insertAttribute(List<Attribute> sorted, Attribute attr) {
      // This always inserts Attributes in order by their qualified names.
      boolean added = false;

      ListIterator<Attribute> lit = sorted.listIterator();

      while (lit.hasNext()) {
        Attribute other = lit.next();

        if (attr.getQualifiedName().compareTo(other.getQualifiedName()) < 0) {
          lit.previous();
          lit.add(attr);
          added = true;
          break;
        }
      }

      if (!added) {
        sorted.add(attr);
      }
    }

    private void printNamespace(Namespace ns, Writer out, NamespaceStack namespaces) throws IOException {
      String prefix = ns.getPrefix();
      String uri = ns.getURI();

      if (uri.equals(namespaces.getURI(prefix))) {
        // Already in scope
        return;
      }

      // Print the namespace
      out.write(" xmlns");

      if (!prefix.equals("")) {
        out.write(":");
        out.write(prefix);
      }

      out.write("=\"");
      out.write(uri);
      out.write("\"");

      // Add to currently in-scope namespaces
      namespaces.push(ns);
    }

    /**
     * Prints out the attributes sorted by their qualified names.
     *
     * @param out
     *          <code>Writer</code> to use.
     */
    @SuppressWarnings("rawtypes")
    @Override
    protected void printAttributes(Writer out, List attributes, Element parent, NamespaceStack namespaces)
        throws IOException {
      List<Attribute> sorted = new ArrayList<Attribute>(attributes.size());

      // We translate the attributes into a list
      // for sorting.
      for (Attribute attr : CollectionUtils.cast(attributes, Attribute.class)) {
        Namespace ns = attr.getNamespace();
        if ((ns != Namespace.NO_NAMESPACE) && (ns != Namespace.XML_NAMESPACE)) {
          printNamespace(ns, out, namespaces);
        }

        this.insertAttribute(sorted, attr);
      }

      super.printAttributes(out, sorted, parent, namespaces);
    }

  }

  private static class ADKJDOMFactory extends DefaultJDOMFactory {

    protected ADKJDOMFactory() {
      super();
    }

    /**
     * Creates Attribute objects with interned names.
     */
    @Override
    public Attribute attribute(String name, String value) {
      return super.attribute(name.intern(), value);
    }

    /**
     * Creates Attribute objects with interned names.
     */
    @Override
    public Attribute attribute(String name, String value, Namespace namespace) {
      return super.attribute(name.intern(), value, namespace);
    }

    /**
     * Creates Attribute objects with interned names.
     */
    @Override
    public Attribute attribute(String name, String value, int type) {
      return super.attribute(name.intern(), value, type);
    }

    /**
     * Creates Attribute objects with interned names.
     */
    @Override
    public Attribute attribute(String name, String value, int type, Namespace namespace) {
      return super.attribute(name.intern(), value, type, namespace);
    }

    /**
     * Creates Element objects with interned names.
     */
    public Element element(String name) {
      return new EnhancedElement(name.intern());
    }

    /**
     * Creates Element objects with interned names.
     */
    public Element element(String name, Namespace namespace) {
      return new EnhancedElement(name.intern(), namespace);
    }

    /**
     * Creates Element objects with interned names.
     */
    public Element element(String name, String uri) {
      return new EnhancedElement(name.intern(), uri.intern(), true);
    }

    /**
     * Creates Element objects with interned names.
     */
    public Element element(String name, String prefix, String uri) {
      return new EnhancedElement(name.intern(), prefix.intern(), uri.intern());
    }

  }

  public static void extractArgumentValues(Map<String, String> map, Element element) {
    Element groupElement = element.getChild("arguments");
    if (groupElement == null) {
      return;
    }

    if (groupElement.getChildren().size() > 0) {
      List<Element> children = CollectionUtils.cast(groupElement.getChildren(), Element.class);
      if (children != null && children.size() > 0) {
        for (Element arg : children) {
          String name = arg.getAttributeValue("name").trim();
          String[] values = extractValues(arg);
          if (values == null || values.length == 0) {
            // was just the text version
            String str = arg.getTextTrim();
            if (str == null || str.length() == 0) {
              map.put(name, "");
            } else {
              map.put(name, str);
            }
          } else {
            map.put(name, Strings.toString(values));
          }
        }
      }
    }
  }

  public static void extractArgumentsFromColumn(Map<String, String> map, Element columnElement) {
    Iterator<Element> it = columnElement.getChildren().iterator();
    while (it.hasNext()) {
      Element nameElement = it.next();
      it.next(); // skip the middle element
      Element valueElement = it.next(); // value

      map.put(nameElement.getTextTrim(), valueElement.getTextTrim());
    }
  }

  public static String[] extractValues(Element element) {
    List<Element> valueElements = CollectionUtils.cast(element.getChildren("value"), Element.class);
    if (valueElements == null || valueElements.size() == 0) {
      return null;
    }

    String[] values = new String[valueElements.size()];
    int k = 0;
    for (Element elm : valueElements) {
      values[k] = elm.getTextTrim();
      k++;
    }

    return values;
  }

  public static Map<String, String> extractProperties(Element element) {
    Map<String, String> map = new HashMap<String, String>(32);
    extractProperties(map, element);

    return map;
  }

  public static void extractProperties(Map<String, ? super String> map, Element element) {
    extractNameValuePairs(map, element, "properties", "property");
  }

  public static String extractPropertyValue(Element element, String name) {
    if (element == null || name == null) {
      throw new NullPointerException("null argument in extractPropertyValue()");
    }
    Element elmProps = element.getChild("properties");
    if (elmProps != null && elmProps.getChildren().size() > 0) {
      List<Element> children = CollectionUtils.cast(elmProps.getChildren("property"), Element.class);
      if (children != null && children.size() > 0) {
        for (Element elmProp : children) {
          if (name.equalsIgnoreCase(elmProp.getAttributeValue("name"))) {
            return elmProp.getTextTrim();
          }
        }
      }
    }
    return null; // not found
  }

  public static Map<String, String> extractNameValuePairs(Element element, String eltName) {
    Map<String, String> map = new HashMap<String, String>(32);
    extractNameValuePairs(map, element, eltName);
    return map;
  }

  public static Map<String, String> extractSingleValueColumns(Element element) {

    Map<String, String> columns = new HashMap<String, String>(32);
    Element valueElement = null;

    for (Element columnElement : CollectionUtils.cast(element.getChildren("c"), Element.class)) {
      // read the value
      String name = columnElement.getAttributeValue("n");

      if ((valueElement = columnElement.getChild("v")) != null) {
        columns.put(name, valueElement.getTextTrim());
      }
    }

    return columns;

  }

  public static void extractNameValuePairs(Map<String, ? super String> map, Element element, String groupEltName,
      String childEltName) {
    Element groupElement = element.getChild(groupEltName);
    extractNameValuePairs(map, groupElement, childEltName);
  }

  public static void extractNameValuePairs(Map<String, ? super String> map, Element element, String propEltName) {
    if (element == null) {
      return;
    }
    List<Element> children = CollectionUtils.cast(element.getChildren(propEltName), Element.class);
    if (children != null && !children.isEmpty()) {
      for (Element prop : children) {
        String name = prop.getAttributeValue("name").trim();
        String value = prop.getTextTrim();
        map.put(name.intern(), value);
      }
    }
  }

  public static void extractAttributesAndProperties(Map<String, ? super String> map, Element element) {
    extractAttributes(map, element);
    extractProperties(map, element);
  }

  public static Map<String, String> extractAttributesAndProperties(Element element) {
    Map<String, String> map = extractProperties(element);
    extractAttributes(map, element);
    return map;
  }

  public static Map<String, String> extractAttributes(Element element) {
    Map<String, String> map = new HashMap<String, String>(32);
    extractAttributes(map, element);
    return map;
  }

  public static void extractAttributes(Map<String, ? super String> map, Element element) {
    for (Attribute next : CollectionUtils.cast(element.getAttributes(), Attribute.class)) {
      map.put(next.getName().trim().intern(), next.getValue().trim());
    }
  }

  public static void populateAttributes(Map<String, ?> attributes, Element element) {
    for (Map.Entry<String, ?> entry : attributes.entrySet()) {
      Object value = entry.getValue();
      element.setAttribute(entry.getKey(), value != null ? value.toString() : null);
    }
  }

  public static void populateProperties(Map<String, ?> properties, Element element, boolean createProperties) {
    if (createProperties && element.getChild("properties") == null) {
      element.addContent(new Element("properties"));
    }
    populateProperties(properties, element);
  }

  /**
   * Post-op: properties in element are decomissioned in favor of the properties in the properties arg
   *
   * @param properties
   * @param element
   *          - assumed to have a properties peer or does have a properties child
   */
  public static void populateProperties(Map<String, ?> properties, Element element) {
    Element target = element;
    if (element.getChildren().size() > 0) {
      target = element.getChild("properties");
      if (target == null) {
        target = element;
      }
    }
    if (target.getChildren().size() > 0) {
      for (String propertyName : properties.keySet()) {
        for (Element property : CollectionUtils.cast(target.getChildren(), Element.class)) {
          String nameAttribute = property.getAttributeValue("name");
          if (propertyName.equals(nameAttribute)) {
            target.removeContent(property);
            break;
          }
        }
      }
    }

    for (Map.Entry<String, ?> entry : properties.entrySet()) {
      Element propertyElement = new Element("property");
      propertyElement.setAttribute("name", entry.getKey());
      Object value = entry.getValue();
      propertyElement.setText(value != null ? value.toString() : null);
      target.addContent(propertyElement);
    }
  }

  public static void createPropertyElements(Map<String, ?> properties, Element element) {
    if (element == null) {
      throw new NullPointerException();
    }

    if (properties == null || properties.isEmpty()) {
      return;
    }

    for (Map.Entry<String, ?> entry : properties.entrySet()) {
      Element property = new Element("property");
      property.setAttribute("name", entry.getKey());
      if (entry.getValue() != null) {
        property.setText(entry.getValue().toString());
      }
      element.addContent(property);
    }
  }

  /**
   * Returns the shared writer that uses the raw format.
   *
   * @return the ugly writer.
   */
  public static XMLOutputter getUglyXMLWriter() {
    if (uglyXmlOutputter == null) {
      uglyXmlOutputter = new XMLOutputter();
      uglyXmlOutputter.setFormat(Format.getRawFormat());
    }
    return uglyXmlOutputter;
  }

  /**
   * Returns the shared writer that uses the default format.
   *
   * @return the correct writer.
   */
  public static XMLOutputter getCorrectXMLWriter() {
    if (correctXmlOutputter == null) {
      correctXmlOutputter = new XMLOutputter();
    }
    return correctXmlOutputter;
  }

  /**
   * Returns the shared writer that uses the pretty format and sorts attributes.
   *
   * @return the nice writer.
   */
  public static XMLOutputter getNiceXMLWriter() {
    if (niceXmlOutputter == null) {
      niceXmlOutputter = new AttributeSortingXMLOutputter();
      niceXmlOutputter.setFormat(Format.getPrettyFormat());
    }
    return niceXmlOutputter;
  }

  public static Element getRootElement(Element element) {
    Element temp = element;

    while (!temp.isRootElement()) {
      temp = temp.getParentElement();
    }

    return temp;
  }

  public static Element findNamedChild(Element root, String name) {
    if (root == null || name == null) {
      return null;
    }
    for (Element elt : CollectionUtils.cast(root.getChildren(), Element.class)) {
      if (name.equalsIgnoreCase(elt.getAttributeValue("name"))) {
        return elt;
      }
    }
    return null;
  }

  public static Element findChild(Element elmParent, String childName, boolean caseSensitive) {

    if (caseSensitive) {
      return elmParent.getChild(childName);
    }

    for (Element elmChild : CollectionUtils.cast(elmParent.getChildren(), Element.class)) {
      if (elmChild.getName().equalsIgnoreCase(childName)) {
        return elmChild;
      }
    }

    // not found, so it's null
    return null;
  }

  public static Element parse(File xmlFile) throws ADKException, IOException {
    return parse(FileUtils.readUTF8FileContents(xmlFile, true).replace("\uFEFF", ""));
  }

  /**
   * Returns the root element of the XML document
   *
   * @param xmlText
   *          the XML document
   * @return the root element, or <code>null</code> if the text was null or empty
   * @throws ADKException
   *           if the text could not be parsed
   */
  public static Element parse(CharSequence xmlText) throws ADKException {
    if (xmlText == null || xmlText.length() == 0) {
      return null;
    }
    try {

      Element e = build(new StringReader(xmlText.toString())).getRootElement();
      e.detach();
      return e;
    } catch (Exception exception) {
      throw new ADKException("Failed to parse XML:" + xmlText.subSequence(0, Math.min(20000, xmlText.length())), exception);
    }
  }

  public static Document build(Reader reader) throws Exception {
    try {
      acquireSemaphore();
      return createParser().build(reader);
    } finally {
      semaphore.release();
    }

  }

  private static void acquireSemaphore() {
    for (;;) {
      try {
        semaphore.acquire();
        return;
      } catch (InterruptedException interruptedException) {
      }
    }
  }

  public static Document build(File file, boolean validate) throws Exception {
    try {
      acquireSemaphore();
      return createParser().build(file);
    } finally {
      semaphore.release();
    }
  }

  public static Document build(InputStream inputStream) throws Exception {
    try {
      acquireSemaphore();
      return createParser().build(inputStream);
    } finally {
      semaphore.release();
    }
  }

  /**
   * Builds a document.
   *
   * @param xmlText
   *          the XML document
   * @return the built document, or null if the text was null or empty
   * @throws Exception
   */
  public static Document build(CharSequence xmlText) throws Exception {
    if (xmlText == null || xmlText.length() == 0) {
      return null;
    }

    return build(new StringReader(xmlText.toString()));
  }

  /**
   * Formats valid XML. If it can't recognise the string as valid XML, it just returns it.
   *
   * @param pXMLText
   *          the raw XML as a string.
   * @return valid XML or the argument.
   */

  public static String toNiceFormat(CharSequence pXMLText) {
    CharSequence xmlText = pXMLText;
    try {
      // strip a trailing NUL terminator
      if (xmlText != null && xmlText.length() > 0 && xmlText.charAt(xmlText.length() - 1) == 0) {
        xmlText = xmlText.subSequence(0, xmlText.length() - 1);
      }

      return toNiceString(parse(xmlText));
    } catch (Exception ex) {
      return (xmlText != null) ? xmlText.toString() : "XML not formatted: " + ex.getMessage();
    }
  }

  /**
   * Removes the characters that are not allowed in XML.
   * 
   * @param text
   *          string to strip bad xml chars from
   * @return string without invalid XML
   */
  public static String stripBadXMLChars(String text) {
    if (text == null) {
      return text;
    }
    StringBuilder strippedText = new StringBuilder(text.length());
    for (String s : badXMLChars.split(text)) {
      strippedText.append(s);
    }
    return strippedText.toString();
  }

  /**
   * Strips the characters that XML does not allow, then escapes the markup characters and writes the remaining control characters as hex
   * references.
   *
   * @param pOriginal
   *          the string to encode.
   * @return the cosher string.
   */
  public static String encodeXMLEntities(String pOriginal) {

    if (pOriginal == null) {
      return null;
    }

    String original = stripBadXMLChars(pOriginal);

    char[] originalChars = null;
    int length = original.length();
    int lastCopyPos = 0;
    int noToCopy;
    StringBuilder buffer = null;

    for (int ci = 0; ci < length; ci++) {
      char aChar = original.charAt(ci);
      int charNo = -1;

      if (aChar == LESS_THAN) {
        charNo = 0;
      } else if (aChar == GREATER_THAN) {
        charNo = 1;
      } else if (aChar == AMPERSAND) {
        charNo = 2;
      } else if (aChar == SINGLE_QUOTE) {
        charNo = 3;
      } else if (aChar == DOUBLE_QUOTE) {
        charNo = 4;
      }

      if (charNo >= 0) {

        if (buffer == null) {
          buffer = new StringBuilder(length + 100);
          originalChars = original.toCharArray();
        }

        noToCopy = ci - lastCopyPos;

        if (noToCopy > 0) {
          buffer.append(originalChars, lastCopyPos, noToCopy);
        }

        buffer.append(AMPERSAND);
        buffer.append(XML_REPLACEMENT_TEXT[charNo]);
        buffer.append(';');

        lastCopyPos = ci + 1;

      } else if (aChar < ' ') {

        if (buffer == null) {
          buffer = new StringBuilder(length + 100);
          originalChars = original.toCharArray();
        }

        noToCopy = ci - lastCopyPos;

        if (noToCopy > 0) {
          buffer.append(originalChars, lastCopyPos, noToCopy);
        }

        // filter invalid character
        if (aChar > 0 && aChar != 7) {
          buffer.append("&#x");
          buffer.append(Integer.toHexString(aChar));
          buffer.append(';');
        }

        lastCopyPos = ci + 1;
      }
    }

    if (buffer == null) {
      return original;
    }

    noToCopy = length - lastCopyPos;

    if (noToCopy > 0) {
      buffer.append(originalChars, lastCopyPos, noToCopy);
    }

    return buffer.toString();
  }

  public static String decodeXMLEntities(String pOriginal, boolean pUntilCosher) {
    if (pOriginal == null) {
      return null;
    }
    String result = decodeXMLEntities(pOriginal);

    if (pUntilCosher) {
      while (result.startsWith("&")) {
        String previous = result;
        result = decodeXMLEntities(result);
        if (result.equals(previous)) {
          break;
        }
      }
    }

    return result;
  }

  /**
   * Simple decoder that handles the XML 1.0's predefined entities and hex character references; other entities are left as they are.
   *
   * @param pOriginal
   *          the XML fragment. (Could be complete XML.)
   * @return the unescaped string.
   */
  public static String decodeXMLEntities(String pOriginal) {
    String original = pOriginal;

    if (original == null) {
      return null;
    }

    int ampPos = original.indexOf("&");

    if (ampPos < 0) {
      return original;
    }

    StringBuilder result = new StringBuilder(original.length() + 100);

    while (ampPos >= 0) {
      int semiPos = original.indexOf(";", ampPos);

      if (semiPos >= 0) {
        String text = original.substring(ampPos + 1, semiPos);

        boolean found = false;

        for (int ri = 0; ri < XML_REPLACEMENT_TEXT.length; ri++) {

          if (text.equalsIgnoreCase(XML_REPLACEMENT_TEXT[ri])) {
            result.append(original.substring(0, ampPos));
            result.append(XML_ESCAPABLE_TEXT[ri]);
            found = true;
            break;
          }
        }

        if (!found && text.toLowerCase().startsWith("#x")) {
          try {
            int i = Integer.parseInt(text.substring(2), 16);
            result.append(original.substring(0, ampPos));
            result.append((char)i);
            found = true;
          } catch (Exception e) {
            if (log.isWarn()) {
              log.warn("failed to decode hex value in " + text);
            }
          }
        }

        if (!found) {
          result.append(original.substring(0, semiPos + 1));
        }

        original = original.substring(semiPos + 1);

      } else {
        result.append(original.substring(0, ampPos + 1));
        original = original.substring(ampPos + 1);
      }

      ampPos = original.indexOf("&");
    }

    result.append(original);

    return result.toString();
  }

  public static boolean readBooleanAttribute(Element elm, String attrName) {
    return Boolean.parseBoolean(elm.getAttributeValue(attrName));
  }

  public static int readIntAttribute(Element elm, String attrName) {
    return NumberUtils.parseInt(elm.getAttributeValue(attrName), 0);
  }

  public static long readLongAttribute(Element elm, String attrName) {
    return NumberUtils.parseLong(elm.getAttributeValue(attrName), 0L);
  }

  /**
   * Returns a formatted string representation of the given XML.
   *
   * @param elm
   *          the element to convert to string (can be null)
   * @return the formatted string, or <code>null</code> if <code>elm</code> was null
   */
  public static String toNiceString(Element elm) {
    if (elm == null) {
      return null;
    }

    return getNiceXMLWriter().outputString(elm);
  }

  /**
   * Returns an unformatted string representation of the given XML. The string length will not exceed given limit.
   *
   * @param element
   *          (can be null).
   * @param limit
   *          Limit on number of characters.
   * @return the unformatted string, or <code>null</code> if element was null.
   * @throws IOException
   */
  public static String toBoundedString(Element element, int limit) throws IOException {
    if (element == null) {
      return null;
    }
    StringWriter writer = new BoundedStringWriter(limit);
    getUglyXMLWriter().output(element, writer);
    return writer.toString();
  }

  /**
   * Returns a formatted string representation of the given XML.
   *
   * @param elements
   *          - elements to convert to a string.
   * @return the formatted string or null if given <code>elements</code> is null.
   */
  public static String toNiceString(Collection<Element> elements) {
    if (elements == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(elements.size() * 1024); // almost certainly too big.

    for (Element elm : elements) {
      if (sb.length() > 0) {
        sb.append("\n");
      }

      sb.append(toNiceString(elm));
    }

    return sb.toString();
  }

  /**
   * Returns an unformatted string representation of the given XML.
   *
   * @param elm
   *          the element to convert to string (can be null)
   * @return the formatted string, or <code>null</code> if <code>elm</code> was null
   */
  public static String toUglyString(Element elm) {
    if (elm == null) {
      return null;
    }

    return getUglyXMLWriter().outputString(elm);
  }

  /**
   * Returns a formatted string representation of the given XML.
   *
   * @param doc
   *          the Document to convert to string (can be null)
   * @return the formatted string, or <code>null</code> if <code>doc</code> was null
   */
  public static String toNiceString(Document doc) {
    if (doc == null) {
      return null;
    }

    return getNiceXMLWriter().outputString(doc);
  }

  /**
   * Merges two documents. The source elements will be added to the target document element. If overwriteTarget argument is specified, and if the
   * target document contains the same element with attributes, then the source attributes will overwrite the corresponding target document
   * attributes.
   *
   * @param pTarget
   *          documentElement
   * @param source
   *          document element
   * @param overwriteTarget
   *          if true target attributes will be overridden with the same source attributes
   */
  public static void mergeDocuments(Element pTarget, Element source, boolean overwriteTarget) {
    Element target = pTarget;

    if (source != null && target != null) {
      for (Attribute sourceAttribute : CollectionUtils.cast(source.getAttributes(), Attribute.class)) {
        Attribute targetAttribute = target.getAttribute(sourceAttribute.getName());

        if (targetAttribute != null && !overwriteTarget) {
          continue;
        }

        target.setAttribute(sourceAttribute.getName(), sourceAttribute.getValue());
      }

      for (Element sourceChild : CollectionUtils.cast(source.getChildren(), Element.class)) {
        Element targetChild = target.getChild(sourceChild.getName());

        if (targetChild == null) {
          target.addContent(((Element)sourceChild.clone()).detach());
        } else {
          if (overwriteTarget) {
            target.removeContent(targetChild);
            target.addContent(((Element)sourceChild.clone()).detach());
          }
          if (sourceChild.getChildren() != null) {
            mergeDocuments(targetChild, sourceChild, overwriteTarget);
          }
        }
      }
    }
  }

  public static String toElementName(String name) {
    return toElementName(name, false);
  }

  public static String toElementName(String name, boolean test) {
    if (Strings.isNullOrEmpty(name)) {
      return null;
    }

    // let JDOM check whether the name is already valid
    if (test) {
      try {
        new Element(name);
        return name;
      } catch (Exception ignore) {
        // not a valid name, convert it below
      }
    }

    StringBuilder result = new StringBuilder(name.length() + 2);

    char[] src = name.toCharArray();
    if (!Character.isLetter(src[0]) && src[0] != '_') {
      result.append(NAME_PREFIX);
    }
    if (Character.isLetterOrDigit(src[0]) || Arrays.binarySearch(VALID_NAME_CHAR, src[0]) >= 0) {
      result.append(src[0]);
    } else {
      result.append(REPLACEMENT_CHAR);
    }

    for (int i = 1; i < src.length; i++) {
      if (Character.isLetterOrDigit(src[i]) || Arrays.binarySearch(VALID_NAME_CHAR, src[i]) >= 0) {
        result.append(src[i]);
      } else {
        result.append(REPLACEMENT_CHAR);
      }
    }

    return result.toString();
  }

  public static boolean deepEquals(Element e1, Element e2) {
    return deepEquals(e1, e2, true);
  }

  public static boolean deepEquals(Element e1, Element e2, boolean ignoreWhitespace) {
    return deepEquals(e1, e2, ignoreWhitespace, null);
  }

  public static boolean deepEquals(Element e1, Element e2, boolean ignoreWhitespace, StringBuilder errorBuffer) {
    return deepEquals(e1, e2, ignoreWhitespace, errorBuffer, Strings.EMPTY_STRING_ARRAY);
  }

  public static boolean deepEquals(Element e1, Element e2, boolean ignoreWhitespace, StringBuilder errorBuffer, String... ignoreAttributes) {
    if (e1 == null && e2 == null) {
      return true;
    }

    if (e1 == null || e2 == null) {
      if (errorBuffer != null) {
        if (e1 == null) {
          errorBuffer.append("Elements are not equal: null, <").append(e2.getName()).append(">");
        } else {
          errorBuffer.append("Elements are not equal: <").append(e1.getName()).append(">, null");
        }
      }
      return false;
    }

    if (!e1.getName().equals(e2.getName())) {
      if (errorBuffer != null) {
        errorBuffer.append("Element names are not equal: ").append("<").append(e1.getName()).append(">, ").append("<").append(e2.getName()).append(">");
      }
      return false;
    }
    //
    // compare the direct elements text (if any)
    //
    String t1 = e1.getText();
    if (ignoreWhitespace && t1 != null && t1.trim().length() == 0) {
      t1 = null;
    }
    String t2 = e2.getText();
    if (ignoreWhitespace && t2 != null && t2.trim().length() == 0) {
      t2 = null;
    }

    if (t1 == null && t2 != null) {
      if (errorBuffer != null) {
        errorBuffer.append("Text (1) in ").append("<").append(e1.getName()).append(">").append(" is null whereas ").append("<").append(e2.getName())
        .append(">").append(" is ").append(t2);
      }
      return false;
    } else if (t1 != null && !t1.equals(t2)) {
      if (errorBuffer != null) {
        errorBuffer.append("Text (2) in ").append("<").append(e2.getName()).append(">").append(" is '").append(t2).append("' whereas ")
        .append("<").append(e1.getName()).append(">").append(" is '").append(t1).append("'");
      }
      return false;
    }

    // compare the attributes
    if (ignoreAttributes.length == 0 && e1.getAttributes().size() != e2.getAttributes().size()) {
      if (errorBuffer != null) {
        errorBuffer.append("Number of attributes in ").append("<").append(e1.getName()).append(createAttributesBuilder(e1)).append(">")
        .append(" differs from ").append("<").append(e2.getName()).append(createAttributesBuilder(e2)).append(">");
      }
      return false;
    }

    if (areAttributesDifferent(e1, e2, errorBuffer, ignoreAttributes)) {
      return false;
    }
    if (ignoreAttributes.length != 0) {
      if (areAttributesDifferent(e2, e1, errorBuffer, ignoreAttributes)) {
        return false;
      }
    }
    List<Element> e1Children = CollectionUtils.cast(e1.getChildren(), Element.class);
    List<Element> e2Children = CollectionUtils.cast(e2.getChildren(), Element.class);

    if (e1Children.size() != e2Children.size()) {
      if (errorBuffer != null) {
        StringBuilder attribs = createAttributesBuilder(e1);
        StringBuilder kids = new StringBuilder();
        for (Element e1Child : e1Children) {
          kids.append(" ").append(e1Child.getName());
        }
        StringBuilder attribs2 = createAttributesBuilder(e2);
        StringBuilder kids2 = new StringBuilder();
        for (Element e2Child : e2Children) {
          kids2.append(" ").append(e2Child.getName());
        }
        errorBuffer.append("Element ")
        .append("<").append(e1.getName()).append(attribs).append(">")
        .append(" has different number of children (").append(e1Children.size()).append(": ").append(kids)
        .append(") to element ")
        .append("<").append(e2.getName()).append(attribs2).append(">")
        .append(" (").append(e2Children.size()).append(": ").append(kids2).append(")");
      }
      return false;
    }

    e1Children = new ArrayList<Element>(e1Children);
    Collections.sort(e1Children, elementComparator);
    Iterator<Element> e1Iterator = e1Children.iterator();

    e2Children = new ArrayList<Element>(e2Children);
    Collections.sort(e2Children, elementComparator);
    Iterator<Element> e2Iterator = e2Children.iterator();

    while (e1Iterator.hasNext()) {
      Element e1Child = e1Iterator.next();
      Element e2Child = e2Iterator.next();
      if (!deepEquals(e1Child, e2Child, ignoreWhitespace, errorBuffer, ignoreAttributes)) {
        return false;
      }
    }
    return true;
  }

  private static StringBuilder createAttributesBuilder(Element element) {
    StringBuilder attribs = new StringBuilder(" ");
    for (Attribute a1 : CollectionUtils.cast(element.getAttributes(), Attribute.class)) {
      attribs.append(a1.getName()).append("='").append(a1.getValue()).append("' ");
    }
    return attribs;
  }

  private static boolean areAttributesDifferent(Element e1, Element e2, StringBuilder errorBuffer, String... ignoreAttributes) {
    for (Attribute a1 : CollectionUtils.cast(e1.getAttributes(), Attribute.class)) {

      Attribute a2 = e2.getAttribute(a1.getName(), a1.getNamespace());
      boolean ignore = false;
      if (ignoreAttributes.length > 0) {
        for (String ignoreAttribute : ignoreAttributes) {
          if (a1.getName().equalsIgnoreCase(ignoreAttribute)) {
            ignore = true;
            break;
          }
        }
      }
      if (a2 == null && !ignore) {
        if (errorBuffer != null) {
          errorBuffer.append("In element ").append("<").append(e2.getName()).append(">").append(" attribute '").append(a1.getName())
          .append("'").append(" not found");
        }
        return true;
      } else if (!ignore && a2 != null && !a1.getValue().equals(a2.getValue())) {
        if (errorBuffer != null) {
          errorBuffer.append("In element ").append("<").append(e2.getName()).append(">").append(" attribute '").append(a1.getName())
          .append("'").append(" has different value \"").append(a1.getValue()).append("\" != \"").append(a2.getValue()).append("\"");
        }
        return true;
      }
    }
    return false;
  }

  protected static int getNameAttribueHashCode(Element e) {
    String name = e.getAttributeValue("name");
    return name != null ? name.hashCode() : 0;
  }

  private static Comparator<Element> elementComparator = new Comparator<Element>() {
    @Override
    public int compare(Element e1, Element e2) {
      int result = e1.getName().compareTo(e2.getName());
      if (result == 0) {
        result = NumberUtils.compare(getNameAttribueHashCode(e1), getNameAttribueHashCode(e2));
      }
      if (result == 0) {
        result = NumberUtils.compare(e1.getAttributes().size(), e2.getAttributes().size());
      }
      if (result == 0) {
        int h1 = 0;
        for (Attribute attribute : CollectionUtils.cast(e1.getAttributes(), Attribute.class)) {
          h1 ^= attribute.getName().hashCode() ^ attribute.getValue().hashCode();
        }
        int h2 = 0;
        for (Attribute attribute : CollectionUtils.cast(e2.getAttributes(), Attribute.class)) {
          h2 ^= attribute.getName().hashCode() ^ attribute.getValue().hashCode();
        }
        result = NumberUtils.compare(h1, h2);
      }
      return result;
    }
  };

  private static SAXBuilder createParser() {
    SAXBuilder builder = new SAXBuilder(PARSER_CLASS_NAME, false);
    // use interned (factory; attribute and element) names.
    builder.setFactory(new ADKJDOMFactory());
    builder.setFeature(PARSER_PROPERTY_DISALLOW_DOCTYPE, true);
    return builder;
  }

  public static List<Element> cast(List rowList) {
    return CollectionUtils.cast(rowList, Element.class);
  }

  public static List<Element> sort(List rowList) {
    List<Element> result = cast(rowList);
    Collections.sort(result, ELEMENT_COMPARATOR);
    return result;
  }

  public static List<Element> sort(List rowList, final String attributeName) {
    List<Element> result = new ArrayList<Element>(cast(rowList));
    Collections.sort(result, new Comparator<Element>() {

      @Override
      public int compare(Element e1, Element e2) {
        return e1.getAttributeValue(attributeName).toLowerCase().compareTo(e2.getAttributeValue(attributeName).toLowerCase());
      }
    });
    return result;
  }

  public static List<Element> sort(List rowList, Comparator<Element> comparator) {
    List<Element> result = new ArrayList<Element>(rowList);
    Collections.sort(result, comparator);
    return result;
  }

  public static Iterator<Element> iterator(List list) {
    return cast(list).iterator();
  }

  public static List<EnhancedElement> castEnhanced(List rowList) {
    return CollectionUtils.cast(rowList, EnhancedElement.class);
  }

  public static Iterator<EnhancedElement> iteratorEnhanced(List list) {
    return castEnhanced(list).iterator();
  }

  public static CaseInsensitiveHashMap<String> extractGCSProperties(Element parentElement) {
    CaseInsensitiveHashMap<String> props = new CaseInsensitiveHashMap<String>();

    Element propertiesElement = parentElement.getChild("properties");

    if (propertiesElement != null) {
      for (Element propertyElement : XMLHelper.cast(propertiesElement.getChildren())) {
        props.put(propertyElement.getName(), propertyElement.getTextTrim());
      }
    }

    return props;
  }

  public static boolean isAttributeTrue(Element element, String attributeName) {
    String attributeValue = element.getAttributeValue(attributeName);
    if (attributeValue != null) {
      return Boolean.parseBoolean(attributeValue);
    }

    return false;
  }

  static class BoundedStringWriter extends StringWriter {

    private int bound;
    private int size;

    public BoundedStringWriter(int pBound) {
      super();
      bound = pBound;
    }

    @Override
    public void write(int c) {
      // a single character is written
      addAndCheckSize(1);
      super.write(c);
    }

    private void addAndCheckSize(int length) {
      size += length;
      if (size > bound) {
        throw new ADKRuntimeException("Size limit (" + bound + ") exceeded");
      }
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
      addAndCheckSize(len);
      super.write(cbuf, off, len);
    }

    @Override
    public void write(String str) {
      addAndCheckSize(str.length());
      super.write(str);
    }

    @Override
    public void write(String str, int off, int len) {
      addAndCheckSize(len);
      super.write(str, off, len);
    }

  }

}
