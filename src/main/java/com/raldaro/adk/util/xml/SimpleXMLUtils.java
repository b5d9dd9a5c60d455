/*
 * Moves objects between Simple XML serialization, text and JDOM. Every direction goes through a
 * String, and the Element variants only add a parse or print step through XMLHelper. A new
 * Persister is made for each call, so no serializer state is shared between calls.
 */
package com.raldaro.adk.util.xml;

import java.io.StringWriter;

import org.jdom.Element;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Converts objects annotated for Simple XML to and from XML text and JDOM elements, with the
 * default Persister format and no XML header.
 */
public class SimpleXMLUtils
{
  /**
   * Serializes the object to XML text.
   */
  public static String toString(Object object) throws Exception
  {
    Serializer serializer = new Persister();
    StringWriter writer = new StringWriter();
    serializer.write(object, writer);
    return writer.toString();
  }

  /**
   * Serializes the object to a detached JDOM element.
   */
  public static Element toXML(Object object) throws Exception
  {
    return XMLHelper.parse(toString(object));
  }

  /**
   * Deserializes an object of the given type from XML text.
   */
  public static <T> T fromXML(String xml, Class<T> type) throws Exception
  {
    return new Persister().read(type, xml);
  }

  /**
   * Deserializes an object of the given type from a JDOM element.
   */
  public static <T> T fromXML(Element element, Class<T> type) throws Exception
  {
    // The element is first printed in XMLHelper's raw format, and that text is then parsed by the
    // Persister.
    return fromXML(XMLHelper.toUglyString(element), type);
  }

  /**
   * Makes a deep copy of the object by writing it to XML and reading that back as the given type.
   */
  public static <T> T serializeCopy(Object object, Class<T> type) throws Exception
  {
    // Only what the Simple XML annotations serialize is carried into the copy.
    return fromXML(toString(object), type);
  }
}
