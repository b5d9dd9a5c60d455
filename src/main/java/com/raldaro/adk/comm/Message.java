package com.raldaro.adk.comm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.constants.GeneralConstants;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.util.Base64Codec;
import com.raldaro.adk.util.JSONUtil;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.security.Principal;
import com.raldaro.adk.util.security.Role;
import com.raldaro.adk.util.xml.EnhancedElement;
import com.raldaro.adk.util.xml.XMLHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Generic message class basically encapsulates a hashmap of properties with
 * methods to quickly access them. Data could be supplied as binary data or
 * structured data using XML.
 */
public class Message {
    /**
     * The message type
     */
    private MessageType type;

    /**
     * properties
     */
    private final Map<String, String> properties;

    /**
     * Object specific listener which gets called when the message has
     * been dispatched.
     */
    private MessageDispatchListener dispatchListener;

    /**
     * Holds the structured data if used.
     */
    private Element xmlElement;

    /**
     * Alternative to xmlElement to support very large xml
     */
    private CharSequence xmlCharSequence;

    /**
     * Holds the binary data if used.
     */
    private ByteBuffer binaryData;

    /** The client this message comes from (in case of a client message). */
    private Client client;

    private static final Log log = new Log(Message.class.getName());

    /**
     * Construct an empty message without a message type.
     */
    public Message() {
        this.properties = new HashMap<>();
    }

    /**
     * Construct a message with the specified message type.
     *
     * @param msgType     Message Type
     */
    public Message(MessageType msgType) {
        this(msgType, null, null, null, null);
    }

    public Message(Message request, MessageType msgType) {
        this(request, msgType, null, null, null, null);
    }

    /**
     * Construct a message with the specified message type.
     *
     * @param msgType Message Type
     * @param props   Message Properties
     */
    public Message(MessageType msgType, Map<String, String> props) {
        this(msgType, props, null, null, null);
    }

    /**
     * Construct a message with the specified message type.
     *
     * @param msgType Message Type
     * @param props   Message Properties
     */
    public Message(Message request, MessageType msgType, Map<String, String> props) {
        this(request, msgType, props, null, null, null);
    }

    /**
     * Construct a message with the specified parameters.
     *
     * @param msgType        Message Type
     * @param props          Message Properties
     * @param xmlElement     XML Element to send
     * @param data           Binary type property
     * @param dispatcher     Message dispatch listener
     */
    public Message(MessageType msgType,
                   Map<String, String> props,
                   Element xmlElement,
                   ByteBuffer data,
                   MessageDispatchListener dispatcher) {
        this(null, msgType, props, xmlElement, data, dispatcher);
    }

    /**
     * Construct a message with the specified parameters.
     *
     * @param request        Incoming Request to base new message on (maybe null)
     * @param msgType        Message Type
     * @param props          Message Properties
     * @param xmlElement     XML Element to send
     * @param data           Binary type property
     * @param dispatcher     Message dispatch listener
     */
    public Message(Message request,
                   MessageType msgType,
                   Map<String, String> props,
                   Element xmlElement,
                   ByteBuffer data,
                   MessageDispatchListener dispatcher) {
        this.properties = new HashMap<>();
        assert (msgType != null) : "Internal message must have a message type";
        type = msgType;
        binaryData = (data == null) ? null : data.slice();
        if (props != null)
            properties.putAll(props);

        setXMLData(xmlElement);

        dispatchListener = dispatcher;

        if (request != null)
        {
            // Propagate the sequence number
            setProperty("SequenceNumber", request.getProperty("SequenceNumber"));
        }
    }

    /**
     * Construct a message object from a textual representation
     *
     * @param messageAsString The XML text for the message element
     * @throws ADKException if the String passed in doesn't represent a valid message
     */
    public Message(String messageAsString)
            throws ADKException
    {
        this.properties = new HashMap<>();

        assert (messageAsString != null) : "messageAsString must not be null";

        EnhancedElement messageElement = (EnhancedElement) XMLHelper.parse(messageAsString);

        if (messageElement == null) {
            throw new ADKException("Missing XML:\n" + messageAsString);
        }

        Element typeElement = messageElement.getChild("ADK.Type");
        if (typeElement == null) {
            throw new ADKException("Missing ADK.Type element:\n" + messageAsString);
        }

        type = MessageType.findMessageType(Integer.parseInt(typeElement.getText()));
        if (type == null) {
            throw new ADKException("Invalid message type: " + typeElement.getText() + ":\n" + messageAsString);
        }

        Element binaryElement = messageElement.getChild("ADK.Binary");
        if (binaryElement != null) {
            binaryData = Base64Codec.decode(binaryElement.getText());
        }

        List<Element> propertyList = XMLHelper.cast(messageElement.getChildren("ADK.Property"));
        for (Element propertyElement : propertyList) {
            properties.put(propertyElement.getAttributeValue("name"), propertyElement.getText());
        }

        xmlElement = messageElement.getChild("ADK.Data");
        // The message has now been parsed
    }

    /**
     * Construct a message object from a JSON object
     *
     * @param messageAsJSON the JSON representation of the message
     * @throws ADKException if the JSON passed in doesn't represent a valid message
     */
    public Message(ObjectNode messageAsJSON)
            throws ADKException
    {
        this.properties = new HashMap<>();
        type = MessageType.findMessageType(readIntFromJSON(messageAsJSON, "ADK.Type"));
        if (type == null) {
            throw new ADKException("Invalid message type");
        }
        if (messageAsJSON.has("Properties")) {
            ArrayNode propertiesArray = (ArrayNode) messageAsJSON.findValue("Properties");
            for (int pi = 0 ; pi < propertiesArray.size(); pi++) {
                JsonNode property = propertiesArray.get(pi);
                properties.put(readStringFromJSON(property, "Name"), readStringFromJSON(property, "Value"));
            }
        }
        if (messageAsJSON.has("ADK.Data")) {
            xmlElement = toXMLFromJSON(messageAsJSON.get("ADK.Data"));
        }
    }

    /**
     * Get the type of this message.
     *
     * @return the message type
     */
    public MessageType getMessageType() {
        return type;
    }

    /**
     * @return the {@link Client} this came from if one used, else null
     */
    public Client getClient() {
        return client;
    }

    /**
     * Get the string property value
     *
     * @param name This is the property name
     * @return The specified value
     */
    public synchronized String getProperty(String name) {
        return properties.get(name);
    }

    public synchronized String getMandatoryProperty(String name)
            throws ProcessMessageException
    {
        String property = properties.get(name);
        if (Strings.isNullOrEmpty(property)) {
            throw new ProcessMessageException("Mandatory property " + name + " is missing or empty");
        }
        return property;
    }

    public String getProperty(String name, String defaultValue) {
        String value = getProperty(name);
        if (value == null) {
            return defaultValue;
        } else {
            return value;
        }
    }

    public synchronized Map<String, String> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    /**
     * Retrieves this Boolean property.
     *
     * @param name This is the property name
     * @return The property value
     */
    public boolean getBooleanProperty(String name) {
        return Boolean.parseBoolean(getProperty(name));
    }

    public boolean getBooleanProperty(String name, boolean defaultValue) {
        String stringValue = getProperty(name);
        if (stringValue == null) {
            return defaultValue;
        }
        return Boolean.parseBoolean(stringValue);
    }

    public int getIntProperty(String name, int defaultValue) {
        String value = getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        return Integer.parseInt(value);
    }

    public int getSequenceNumber() {
        String sequenceNumber = getProperty("SequenceNumber");
        if (sequenceNumber == null) {
            log.warn("Sequence number property is not present\n" + toCompleteString(), new Exception("Stack trace"));
            return Integer.MIN_VALUE;
        }
        try {
            return Integer.parseInt(sequenceNumber);
        } catch (NumberFormatException exception)
        {
            log.warn("Sequence number property is not numeric " + sequenceNumber + "\n" + toCompleteString(), new Exception("Stack trace"));
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Constructs a Principal object from this command.
     *
     * @return a Principal
     */
    public Principal getPrincipal() {
        String origin = getProperty("Sender");
        Role role = CollectionUtils.findEnum(Role.class, getProperty("role"), Role.NONE);
        return new Principal(role, origin);
    }

    /**
     * Set a String property value
     *
     * @param name  This is the property name
     * @param value This is the property value
     */
    public synchronized void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public synchronized void setProperties(Map<String, String> newProperties) {
        properties.putAll(newProperties);
    }

    /**
     * Set a Boolean property value
     *
     * @param name  This is the property name
     * @param value This is the property value
     */
    public synchronized void setBooleanProperty(String name, boolean value) {
        properties.put(name, (value ? GeneralConstants.BOOLEAN_TRUE : GeneralConstants.BOOLEAN_FALSE));
    }

    /**
     * Return an Iterator over all the property names.
     *
     * @return an iterator over all property names in this message
     */
    public Iterator<String> getPropertyNames() {
        return properties.keySet().iterator();
    }

    /**
     * @return A SortedMap of the properties for this object
     */
    public SortedMap<String, String> getSortedProperties() {
        SortedMap<String, String> sm = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        sm.putAll(properties);

        return sm;
    }

    public void setDispatchListener(MessageDispatchListener listener) {
        this.dispatchListener = listener;
    }

    public MessageDispatchListener getDispatchListener() {
        return this.dispatchListener;
    }

    void notifySend(ThreadService threadService, String target, boolean isSubject,
            boolean isError) {
        if (dispatchListener != null) {
            if (threadService != null) {
                try {
                    threadService.runInThreadPool(new Dispatcher(dispatchListener, target, isSubject, this, isError));
                } catch (Exception ex) {
                    log.error("Failed to queue Dispatcher", ex);
                }
            } else {
                if (isError)
                {
                    dispatchListener.messageDispatchError(this, target, isSubject);
                }
                else
                {
                    dispatchListener.messageDispatched(this, target, isSubject);
                }
            }
            dispatchListener = null;
        }
    }

    /**
     * Store in this message a structured representation of the data or object.
     * To be used instead of <code>setXMLCharSequence</code> when
     * you already have a DOM representation
     *
     * @param element This is the XML Element to add to the XML document object.
     * @see #setXMLCharSequence
     */
    public void setXMLData(Element element) {
        if (element != null) {
            assert (xmlCharSequence == null) : "Cannot call setXMLData once setXMLCharSequence has been called";
            if (element.getName().equals("ADK.Data")) {
                xmlElement = element;
            } else {
                xmlElement = new Element("ADK.Data");
                element.detach();
                xmlElement.addContent(element);
            }
        }
    }

    /**
     * Returns the structured data object for this message object
     *
     * @return the DOM element
     */
    public Element getXMLData() {
        return xmlElement;
    }

    /**
     * Set the binary data for this message. Normally used with
     * {@link MessageType#BINARY_LOAD} messages.
     *
     * @param data The ByteBuffer used to store the data
     */
    public void setBinaryData(ByteBuffer data) {
        assert (type == MessageType.BINARY_LOAD) : "Only messages of type BINARY_LOAD can have binary data";
        binaryData = data.slice();
    }

    /**
     * Get the binary data associated with this message.
     *
     * @return the binary data, maybe null
     */
    public ByteBuffer getBinaryData() {
        if (binaryData != null)
        {
            binaryData.rewind();
        }
        return binaryData;
    }

    /**
     * Return a String representation of this message. This is different to
     * {@link #toCompleteString()} because it truncates xml data longer than 1024 characters
     */
    @Override
    public String toString() {
        return toLongOrShortString(false, false);
    }

    public String toCompleteStringWithHiddenPassword() {
        return toLongOrShortString(true, true);
    }

    public String toCompleteString() {
        return toLongOrShortString(true, false);
    }

    /**
     * This method returns a string representation of this Message object
     *
     * @param longFormat
     * @param hidePassword
     * @return a string representation of this Message object
     */
    private String toLongOrShortString(boolean longFormat, boolean hidePassword) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<").append("ADK.Message").append(">");
        stringBuilder.append("\n");

        // Dump the type
        if (type == null) {
            stringBuilder.append("    ");
            stringBuilder.append("<").append("ADK.Type").append(">");
            stringBuilder.append("null").append("</").append("ADK.Type").append(">");
        } else {
            stringBuilder.append("    ");
            stringBuilder.append("<").append("ADK.Type").append(">");
            stringBuilder.append(type.getType()).append("</").append("ADK.Type").append(">");

            stringBuilder.append(" <TypeAsString>   ").append(type).append("   </TypeAsString>");
        }
        stringBuilder.append("\n");

        // Dump the structured data
        String xmlAsString = null;
        if (xmlElement != null) {
            xmlAsString = XMLHelper.toNiceString(xmlElement);
        } else if (xmlCharSequence != null) {
            xmlAsString = xmlCharSequence.toString();
        }
        if (xmlAsString != null) {
            if (hidePassword) {
                while (xmlAsString.contains("senc:")) {
                    String encryptedPassword = Strings.extractStringBetween(xmlAsString, "senc:", "<");
                    xmlAsString = xmlAsString.replace("senc:" + encryptedPassword, "******");
                }
            }

            stringBuilder.append("\n    ");
            if ((!longFormat) && (xmlAsString.length() >= 1024)) {
                stringBuilder.append(xmlAsString.subSequence(0, 1024));
                stringBuilder.append("...");
            } else {
                stringBuilder.append(xmlAsString);
            }

            stringBuilder.append("\n");
        }

        // Dump the properties
        for (String propertyKey : properties.keySet()) {
            stringBuilder.append("    ");
            stringBuilder.append("<").append("ADK.Property").append(" name=\"").append(propertyKey).append("\">");
            String value = properties.get(propertyKey);
            if (value != null) {
                stringBuilder.append(XMLHelper.encodeXMLEntities(value));
            }
            stringBuilder.append("</").append("ADK.Property").append(">");

            // Add 'AsDate' attribute on some values which are known to be dates
            if ((value != null)
                    && ((propertyKey.equals("TimeStamp")) || (propertyKey.equals("StartTime")) || (propertyKey
                            .equals("EndTime")))) {
                try {
                    long time = Long.parseLong(value);
                    Date date = new Date(time);
                    stringBuilder.append("<AsDate>").append(date).append("</AsDate>");
                } catch (NumberFormatException ignore) {
                    // ignore if we fail to parse the timestamp
                }
            }

            stringBuilder.append("\n");
        }
        if (binaryData != null) {
            stringBuilder.append("    <").append("ADK.Binary").append(" size='").append(binaryData.capacity())
                    .append("'/>\n");
        }
        stringBuilder.append("</").append("ADK.Message").append(">");
        stringBuilder.append("\n");

        return stringBuilder.toString();
    }

    /**
     * Create a new message object base on this object.
     *
     * @param keepXML    Whether the xml data for this object should be
     *                   copied into the new object.
     * @param keepBinary Whether the binary data for this object should be
     *                   copied into the new object.
     * @return the cloned message
     */
    public Message clone(boolean keepXML, boolean keepBinary) {
        Message other = new Message(getMessageType());

        synchronized (this) {
            other.setProperties(getProperties());

            if (keepXML && xmlElement != null) {
                other.setXMLData((Element) xmlElement.clone());
            }

            if (keepBinary && binaryData != null) {
                other.setBinaryData(getBinaryData());
            }
        }

        return other;
    }

    /**
     * @return this Message as a Element
     * @throws ADKException
     */
    public Element toXMLElement()
            throws ADKException
    {
        MessageOutputter messageOutputter = new MessageOutputter();
        try {
            writeMessage(messageOutputter, false);
        } catch (Exception exception) {
            throw new ADKException("Failed to write message", exception);
        }

        return XMLHelper.parse(messageOutputter.getTextWritten());
    }

    /**
     * @return this Message as a JSON object
     * @throws ADKException
     */
    public ObjectNode toJSON()
            throws ADKException
    {
        ObjectNode adkMessage = JSONUtil.mapper.createObjectNode();

        adkMessage.put("ADK.Type", type.getType());

        if (xmlElement != null) {
            adkMessage.put("ADK.Data", xmlToJSON(xmlElement));
        }
        else if (xmlCharSequence != null) {
            adkMessage.put("ADK.Data", xmlToJSON(XMLHelper.parse(xmlCharSequence)));
        }
        for (Map.Entry<String, String> property : properties.entrySet())
        {
            ObjectNode propertyJSON = JSONUtil.mapper.createObjectNode();
            propertyJSON.put("Name", property.getKey());
            propertyJSON.put("Value", property.getValue());
            adkMessage.withArray("Properties").add(propertyJSON);
        }


        return adkMessage;
    }

    /**
     * Convert the XML into JSON
     *
     * @param xmlElement
     * @return
     */
    private ObjectNode xmlToJSON(Element xmlElement) {
        ObjectNode xml = JSONUtil.mapper.createObjectNode();

        xml.put("Name",xmlElement.getName());
        if (Strings.isNotEmpty(xmlElement.getText())) {
            xml.put("Text",xmlElement.getText());
        }

        // Map the Attributes
        List<Attribute> attributes = xmlElement.getAttributes();
        for (Attribute attribute : attributes)
        {
            ObjectNode attributeJ = JSONUtil.mapper.createObjectNode();
            attributeJ.put("Name",attribute.getName());
            attributeJ.put("Value",attribute.getValue());
            xml.withArray("Attributes").add(attributeJ);
        }

        // Map the children
        List<Element> children = XMLHelper.cast(xmlElement.getChildren());
        for (Element child : children)
        {
            xml.withArray("Children").add(xmlToJSON(child));
        }

        return xml;
    }

    /**
     * Basic validation for some of the required Message properties.
     *
     * @return the validation result of the message type for this message
     */
    public String validateProperties() {
        return type.validateMessageProperties(this);
    }

    /**
     * Writes the passed Message object to the current OutputStream or downstream Message handler.
     *
     * @param messageOutput
     * @return the number of characters written
     * @throws Exception is thrown if the message cannot be written
     */
    public int writeMessage(MessageOutput messageOutput)
            throws Exception
    {
        return writeMessage(messageOutput, true);
    }

    private synchronized int writeMessage(MessageOutput pMessageOutput, boolean appendNull)
            throws Exception
    {
        // Optimization (somewhat)
        // We do all the Elements first using StringBuilder but do the binaries separately
        // We don't want to put them into StringBuilder as they can be huge
        // The optimization (somewhat) is limiting the number of calls to flush() and write at the Stream level for
        // the small items (which are by far in the majority)
        MessageOutput messageOutput = type.equals(MessageType.BINARY_LOAD) ? pMessageOutput : new StringBuilderOutput(pMessageOutput);
        int bytesWritten = 0;

        bytesWritten += messageOutput.write("<");
        bytesWritten += messageOutput.write("ADK.Message");
        bytesWritten += messageOutput.write(">");

        // Output the type
        {
            EnhancedElement typeElement = new EnhancedElement("ADK.Type");
            typeElement.setText(Integer.toString(type.getType()));
            bytesWritten += messageOutput.write(XMLHelper.toUglyString(typeElement));
        }

        // output the Data element
        if (xmlElement != null) {
            bytesWritten += messageOutput.write(XMLHelper.toUglyString(xmlElement));
        }
        if (xmlCharSequence != null) {
            bytesWritten += messageOutput.write(xmlCharSequence);
        }

        // Output all the properties
        Iterator<String> it = getPropertyNames();
        while (it.hasNext()) {
            String key = it.next();
            String value = getProperty(key);

            EnhancedElement propertyElement = new EnhancedElement("ADK.Property");
            propertyElement.setAttribute("name", key);
            propertyElement.setText(XMLHelper.stripBadXMLChars(value));

            bytesWritten += messageOutput.write(XMLHelper.toUglyString(propertyElement));
        }

        if (type.equals(MessageType.BINARY_LOAD)) {
            String binaryDataFileName = getProperty("binaryDataPath");
            if (Strings.isNullOrEmpty(binaryDataFileName))
            {
                if (binaryData == null)
                {
                    log.warn("Message of type " + MessageType.BINARY_LOAD + "' has no binary data : " + this);
                }
                else
                {
                    EnhancedElement binaryElement = new EnhancedElement("ADK.Binary");
                    binaryElement.setText(Base64Codec.encode(binaryData));
                    bytesWritten += messageOutput.write(XMLHelper.toUglyString(binaryElement));
                }
            }
            else
            {
                bytesWritten += streamBinaryDataFile(messageOutput);
            }
        }

        bytesWritten += messageOutput.write("</");
        bytesWritten += messageOutput.write("ADK.Message");
        bytesWritten += messageOutput.write(">\r\n");

        if (appendNull) // When sending direct we append this (terminator) for processing by the client
        {
            bytesWritten += messageOutput.write("\u0004\u0000");
        }

        messageOutput.flush();
        setProperty("Sent", Long.toString(System.currentTimeMillis()));

        return bytesWritten;
    }

    private int streamBinaryDataFile(MessageOutput messageOutput) {

        String binaryDataFileName = getProperty("binaryDataPath");
        File binaryDataFile = new File(binaryDataFileName);
        if (!binaryDataFile.exists()) {

            log.warn("Unable to send file '" + binaryDataFileName + "'; file does not exist");
            return 0;
        }

        if (log.isDebug()) {
            log.debug(this + " streaming Binary Data File " + binaryDataFileName);
        }

        int bytesWritten = 0;
        FileChannel binaryInputChannel = null;

        try (FileInputStream inputStream = new FileInputStream(binaryDataFile)) {

            //////////////////////////
            // Start to do the file //
            //////////////////////////

            // Add element tags for the binary data
            bytesWritten += messageOutput.write("<");
            bytesWritten += messageOutput.write("ADK.Binary");
            bytesWritten += messageOutput.write(">");

            binaryInputChannel = inputStream.getChannel();

            // Read up to 3000 bytes, as this is a multiple of 3 I don't have to worry about data spilling over to the next base64 string
            ByteBuffer binaryDataBuffer = ByteBuffer.allocate(3000);

            // Initialise a bunch of variables we need for this to work
            int totalBinaryBytesRead = 0;
            int totalEncodedBytesWritten = 0;
            binaryDataBuffer.clear();
            int bytesRead = binaryInputChannel.read(binaryDataBuffer);
            int previousBytesRead = 0;

            // Read the file
            while (bytesRead > 0) {

                // Sanity check, you should only ever read less than 3000 (a multiple of 3) from the last read in the file
                if ((previousBytesRead % 3) != 0) {
                    throw new IOException("Only the last buffer read can contain a number of bytes that is not a multiple of 3");
                }

                previousBytesRead = bytesRead;

                // Update our quick stats of how much we have read in
                totalBinaryBytesRead += bytesRead;

                // Set the position to zero, set the "limit" (i.e. where to read to / write from) to the last read in position
                // This way when we call encode() we just read in from zero up to this limit.
                binaryDataBuffer.flip();

                // Write the encoded bytes out to the message; we should find this returns a string of (bytesRead * 4/3)
                bytesWritten += messageOutput.write(Base64Codec.encode(binaryDataBuffer));

                // Reset the limit to the capacity and the position to zero
                binaryDataBuffer.clear();

                // Read in some more data
                bytesRead = binaryInputChannel.read(binaryDataBuffer);
            }

            if (log.isDebug()) {
                log.debug(this + " wrote " + totalBinaryBytesRead + " binary bytes encoded into "
                        + totalEncodedBytesWritten + " bytes");
            }

            // Close the ADK.Binary elements.

            bytesWritten += messageOutput.write("</");
            bytesWritten += messageOutput.write("ADK.Binary");
            bytesWritten += messageOutput.write(">");
        } catch (IOException ioException) {

            log.error("Error sending file '" + binaryDataFileName + "'; " + ioException, ioException);
        } finally {

            // Always close the file channel in case we got an exception.
            try {
                if (binaryInputChannel != null) {
                    binaryInputChannel.close();
                }
                // Delete the file if necessary
                if (Boolean.parseBoolean(getProperty("shouldDeleteBinaryData"))) {
                    binaryDataFile.delete();
                }
            } catch (IOException ignore) {
                if (log.isDebug()) {
                    log.debug(this + ".streamMessageContents() - closing", ignore);
                }
            }
        }
        return bytesWritten;
    }


    private static class StringBuilderOutput implements MessageOutput {

        private StringBuilder stringBuilder  = new StringBuilder(2000);
        private final MessageOutput messageOutput;

        public StringBuilderOutput(MessageOutput pMessageOutput) {
            messageOutput = pMessageOutput;
        }

        @Override
        public void flush() throws IOException {
            messageOutput.write(stringBuilder);
            messageOutput.flush();
            stringBuilder.setLength(0); // Clear the buffer
        }

        @Override
        public int write(CharSequence text) throws IOException {
            stringBuilder.append(text);
            return text.length();
        }
    }

    /** Notifies the {@link MessageDispatchListener} of the outcome of a dispatch */
    protected static class Dispatcher extends Job {

        protected MessageDispatchListener listener;
        protected String target;
        protected boolean isSubject;
        protected Message msg;

        protected boolean error;    // true if its an error, else its just dispatched

        public Dispatcher(MessageDispatchListener messageDispatchListener, String target, boolean isSubject, Message msg,
                boolean error) {
            super("Dispatcher: " + target);
            this.listener = messageDispatchListener;
            this.target = target;
            this.isSubject = isSubject;
            this.msg = msg;
            this.error = error;
        }

        @Override
        public void runJob() {
            if (!isCancelled())
            {
                if (error)
                {
                    listener.messageDispatchError(msg, target, isSubject);
                }
                else
                {
                    listener.messageDispatched(msg, target, isSubject);
                }
            }
        }
    }

    /** Used to set the client on a message */
    public void setClient(Client pClient) {
        this.client = pClient;
    }

    /**
     * Set the XMLCharSequence for this message. To be used instead of
     * <code>setXMLData</code> for really large xml that you don't want
     * to instantiate into a org.jdom.Element
     *
     * @param xml The content to set
     * @throws ADKException if the message cannot contain XMLCharSequences (only valid for {@link MessageType#HISTORICAL_SNAPSHOT})
     */
    public void setXMLCharSequence(CharSequence xml) throws ADKException {
        assert (xmlElement == null) : "Cannot call setXMLCharSequence once setXMLData has been called";
        if (type != MessageType.HISTORICAL_SNAPSHOT) {
            throw new ADKException("This method can only be called for messages of type "
                    + MessageType.HISTORICAL_SNAPSHOT);
        }
        xmlCharSequence = xml;
    }

    /** @return the mandatory String field presumed to be in the JSON */
    private static String readStringFromJSON(JsonNode json, String name)
            throws ADKException
    {
        if (!json.has(name)) {
            throw new ADKException("Missing mandatory string named " + name);
        }
        return json.get(name).asText();
    }

    /** @return the mandatory Integer field presumed to be in the JSON */
    private static int readIntFromJSON(JsonNode json, String name)
            throws ADKException
    {
        if (!json.has(name)) {
            throw new ADKException("Missing mandatory int named " + name);
        }
        return json.get(name).asInt();
    }

    /** Convert a JSON object to an XML Element */
    private static Element toXMLFromJSON(JsonNode json)
            throws ADKException
    {
        Element element = new Element(json.get("Name").asText());
        if (json.has("Text")) {
            element.setText(json.get("Text").asText());
        }
        if (json.has("Attributes")) {
            ArrayNode attributes = (ArrayNode) json.findValue("Attributes");
            for (int ai = 0 ; ai < attributes.size(); ai++) {
                JsonNode attributeJ = attributes.get(ai);
                Attribute attribute = new Attribute(readStringFromJSON(attributeJ, "Name"), readStringFromJSON(attributeJ, "Value"));
                element.setAttribute(attribute);
            }
        }
        if (json.has("Children")) {
            ArrayNode children = (ArrayNode) json.findValue("Children");
            for (int ci = 0 ; ci < children.size(); ci++) {
                element.addContent(toXMLFromJSON(children.get(ci)));
            }
        }
        return element;
    }

    /** Used by automated testing - NOT FOR PRODUCTION CODE */
    public TestAccessor getTestAccessor() {
        return new TestAccessor();
    }

    /** Used by automated testing - NOT FOR PRODUCTION CODE */
    public class TestAccessor {
        public void setClient(Client pClient) {
            Message.this.setClient(pClient);
        }
    }

    /** Only used for {@link #toXMLElement()} as the underlying {@link #writeMessage(MessageOutput, boolean)} method requires a non-null {@link MessageOutput} */
    static class MessageOutputter implements MessageOutput {

        StringBuilder stringBuilder = new StringBuilder();

        @Override
        public void flush() throws IOException {
            // nothing to do
        }

        @Override
        public int write(CharSequence text) throws IOException {
            stringBuilder.append(text);
            return text.length();
        }
        
        public String getTextWritten() {
            return stringBuilder.toString();
        }
    }
}
