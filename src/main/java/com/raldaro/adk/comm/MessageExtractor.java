package com.raldaro.adk.comm;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to extract Message objects from a StringBuilder.
 */
public class MessageExtractor
{

    /**
     * Standard Constructor.
     */
    private MessageExtractor()
    {
    }

    // Constants
    /**
     * Start of message marker
     */
    public static final String MESSAGE_STRING = "<ADK.Message>";
    /**
     * End of message marker
     */
    public static final String END_MESSAGE_STRING = "</ADK.Message>";
    /**
     * Start of message type marker
     */
    public static final String TYPE_STRING = "<ADK.Type>";
    /**
     * End of message type marker
     */
    public static final String END_TYPE_STRING = "</ADK.Type>";
    /**
     * Name marker
     */
    public static final String NAME_STRING = "name=\"";
    /**
     * Start of message property marker
     */
    public static final String PROPERTY_NAME_STRING = "<ADK.Property name=\"";
    /**
     * End of message property marker
     */
    public static final String END_PROPERTY_STRING = "</ADK.Property>";

    // Static Data Members
    /**
     * Logger
     */
    private static final Log log = new Log(MessageExtractor.class.getName());

    /**
     * Extract complete ADK messages from a StringBuilder buffer.  ADK messages are XML documents beginning with the string "<ADK.Message>" and ending with"</ADK.Message>".
     *
     * @param incomingData StringBuilder buffer from which to extract complete ADK messages (XML documents)
     * @return List of extracted messages
     */
    public static List<Message> extractMessages(StringBuilder incomingData)
    {
        // Collects every complete message in the buffer; a trailing partial message stays in the
        // buffer for a later call.
        List<Message> foundMessages = new ArrayList<Message>();
        boolean matchedMsg = false;
        int searchFromIndex = 0;
        // Number of characters of the snapshot already removed from the buffer
        int deletedLength = 0;

        //If buffer contains more than one complete message, all of them need to be extracted

        String messages = incomingData.toString();
        // Offsets below refer to the snapshot in messages, not to the buffer, which shrinks as
        // messages are removed.
        do
        {
            if (log.isTrace())
            {
                log.trace("extractMessages: " + incomingData.toString());
            }
            matchedMsg = false;
            // Any text before the start marker is removed together with the message that follows
            // it.
            int startMessageIndex = messages.indexOf(MESSAGE_STRING, searchFromIndex);

            if (startMessageIndex >= 0)
            {
                int endMessageIndex = messages.indexOf(END_MESSAGE_STRING, startMessageIndex + MESSAGE_STRING.length());
                if (endMessageIndex >= 0)
                {
                    // Set even if the Message constructor throws, so an invalid message is still
                    // removed and the loop moves on to the next one.
                    matchedMsg = true;
                    try
                    {
                        foundMessages.add(new Message(messages.substring(startMessageIndex, endMessageIndex + END_MESSAGE_STRING.length())));
                    }
                    catch (ADKException adke)
                    {
                        log.error("Invalid message received : " + adke.toString(), adke);
                    }
                }
                // If no end marker was found this gives 0, but the loop then ends because
                // matchedMsg is false.
                searchFromIndex = endMessageIndex + 1;

                // Remove the found message from the buffer if found correctly
                if (matchedMsg)
                {
                    synchronized (incomingData)
                    {
                        // Snapshot offsets are shifted by what was already removed. For example,
                        // if the first message ends at offset 50 and the second at 120, the calls
                        // are delete(0, 50) and then delete(0, 70).
                        incomingData.delete(0, endMessageIndex + END_MESSAGE_STRING.length() - deletedLength);
                    }
                    deletedLength = endMessageIndex + END_MESSAGE_STRING.length();
                }
            }
        }
        while (matchedMsg);

        return foundMessages;
    }
}
