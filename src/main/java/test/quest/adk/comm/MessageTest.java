/*
 * Tests how Message stores properties and how it serializes itself to XML. Property tests read
 * back values set one by one or passed in a map at construction. For serialization, checkToXML
 * builds the expected document by hand from the message's getters and parses it. It then compares
 * that document with toXMLElement using deepEquals. Messages with properties only, binary data, no
 * content, XML data, and mixtures of these are each checked in turn.
 */
package test.quest.adk.comm;

import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.util.Base64Codec;
import com.raldaro.adk.util.xml.EnhancedElement;
import com.raldaro.adk.util.xml.XMLHelper;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class MessageTest extends MockBaseClass
{
	
	
	/**
	 * Test that a property set on a message can be read back
	 */
	@Test
	public void testCreateMessage()
	{
		Message msg = new Message(MessageType.SIMPLE_MESSAGE);
		msg.setProperty("foo", "bar");
		assertEquals("Property not created in message", "bar", msg.getProperty("foo"));
	}

	@Test
	public void testLocalProperties()
	{
		Map<String, String> props1 = new HashMap<String, String>();
		props1.put("test1", "val1");
		props1.put("test2", "val2");
		props1.put("test3", "val3");
		Message msg = new Message(MessageType.HISTORICAL_SNAPSHOT, props1, null, null, null);
		assertEquals("", msg.getProperty("test1"), "val1");

		// Changing the source map after construction must not change what the message returns.
		props1.put("test1", "BadVal");
		assertEquals("", msg.getProperty("test1"), "val1");
	}

	/**
	 * Test that toXML works correctly
	 * @throws Exception Any unexpected exception
	 */
	@Test
	public void testToXML() throws Exception
	{
		Message msg = new Message(MessageType.APPLICATION_CONFIGURATION_REQUEST);
		msg.setProperty("z", "zoom");
		msg.setProperty("xml", "<xml>");
		// These control characters are included to check that the property value is written the
		// same way the expected side encodes it.
		msg.setProperty("illegal", "\2\7"); // Illegal XML chars

		checkToXML(msg);

		msg = new Message(MessageType.BINARY_LOAD);
		ByteBuffer buffer = ByteBuffer.allocate(7);
		buffer.put((byte) 0);
		buffer.put((byte) 2);
		buffer.put((byte) 7);
		buffer.put((byte) 9);
		buffer.put((byte) 11);
		buffer.put((byte) 17);
		buffer.put((byte) 12);
		msg.setBinaryData(buffer);

		checkToXML(msg);

		msg = new Message(MessageType.SNOOZE_REQUEST);
		checkToXML(msg);

		msg = new Message(MessageType.CLIENT_STATUS_UPDATE);
		msg.setXMLData(XMLHelper.parse("<pi>3.whatever</pi>"));
		checkToXML(msg);

		EnhancedElement data = new EnhancedElement("Boy");
		data.setAttribute("dog", "billy");
		data.setAttribute("cat", "fred");
		data.createChildElement("Kids").setAttribute("Name", "Rose");
		data.createChildElement("Kids").setAttribute("Name", "Trevor");

		msg = new Message(MessageType.UPDATE_CUSTOMER_OBJECT);
		msg.setXMLData(data);
		checkToXML(msg);

		msg = new Message(MessageType.CONFIGURATION_VALUE);
		// An empty value checks that a blank property still produces its own ADK.Property element.
		msg.setProperty("z", "");
		msg.setProperty("xml", "<xml>");
		msg.setXMLData(data);
		checkToXML(msg);
	}

	private void checkToXML(Message message) throws Exception
	{
		StringBuilder stringBuilder = new StringBuilder(1000);
		// The expected order is ADK.Type with the numeric type code, then one ADK.Property per
		// property, then ADK.Binary, then the XML data, all inside ADK.Message.
		stringBuilder.append("<").append("ADK.Message").append("><").append("ADK.Type").append(">")
						.append(Integer.toString(message.getMessageType().getType())).append("</").append("ADK.Type")
						.append(">");
		Iterator<String> propertyNames = message.getPropertyNames();
		while (propertyNames.hasNext())
		{
			String name = propertyNames.next();
			// Encoding entities turns "<xml>" into text, so the parse below does not read it as a
			// child element.
			String value = XMLHelper.encodeXMLEntities(message.getProperty(name));
			stringBuilder.append("<").append("ADK.Property").append(" name='").append(name).append("'>").append(value)
							.append("</").append("ADK.Property").append(">");
		}
		if (message.getBinaryData() != null)
		{
			stringBuilder.append("<").append("ADK.Binary").append(">");
			// The binary payload is expected as its Base64 encoding inside ADK.Binary.
			stringBuilder.append(Base64Codec.encode(message.getBinaryData()));
			stringBuilder.append("</").append("ADK.Binary").append(">");
		}
		if (message.getXMLData() != null)
		{
			stringBuilder.append(XMLHelper.toUglyString(message.getXMLData()));
		}
		stringBuilder.append("</").append("ADK.Message").append(">");

		Element xml = message.toXMLElement();
		assertNotNull("XML was not created", xml);
		Element expectedXML = XMLHelper.parse(stringBuilder.toString());
		// deepEquals compares the element trees, so the two XML strings do not have to match
		// character for character.
		assertTrue("Wrong XML created; expected " + expectedXML + "\nbut got\n" + xml, XMLHelper.deepEquals(expectedXML, xml));
	}
}
