/*
 * Draws each Message in a list as one coloured line: a direction marker, a time, the message type,
 * its properties and, when present, the client. A Received property marks the message as incoming;
 * otherwise it is shown as outgoing. Values that are not messages keep the default rendering.
 */
package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.comm.Message;
import com.raldaro.adk.util.TimeUtils;

import java.awt.Color;
import java.awt.Component;
import java.util.Iterator;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renders Message objects in a JList as a 1-liner string.
 */
public class MessageListCellRenderer extends DefaultListCellRenderer
{
    /** The default color for received message */
    private static final Color MESSAGE_RECV_COLOR = Color.MAGENTA;

    /** The default color for sent message */
    private static final Color MESSAGE_SENT_COLOR = Color.BLUE;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        // The superclass sets the selection colours and default text; only Message values have
        // their text replaced.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        // If we have a message to render..
        if (value instanceof Message)
        {
            // Cast it
            Message msg = (Message) value;

            long recvDate;
            StringBuilder description = new StringBuilder();

            // incoming message has Received property
            String recvProperty = msg.getProperty("Received");
            // A Received property marks an incoming message, and its value is read as epoch
            // milliseconds.
            if (recvProperty != null)
            {
                recvDate = Long.parseLong(recvProperty);
                // Selected rows keep the selection foreground instead of the direction colour.
                if (!isSelected)
                {
                    setForeground(MESSAGE_RECV_COLOR);
                }

                description.append("<< ");
                description.append(TimeUtils.toDeveloperDateTimeString(recvDate));
                description.append(" Incoming:");
            }
            // outgoing message
            else
            {
                if (!isSelected)
                {
                    setForeground(MESSAGE_SENT_COLOR);
                }

                description.append(">> ");
                String sentProperty = msg.getProperty("Sent");
                // With no Sent property, the current time is shown instead.
                long sentDate = sentProperty != null ? Long.parseLong(sentProperty) : System.currentTimeMillis();
                description.append(TimeUtils.toDeveloperDateTimeString(sentDate));
                description.append(" Outgoing:");
            }

            // Add rest of the stuff
            description.append(" ");
            description.append(msg.getMessageType());
            description.append("   ");

            // Properties are written as name=value pairs joined by ", ".
            Iterator<String> it = msg.getPropertyNames();
            while (it.hasNext())
            {
                String name = it.next();
                description.append(name);
                description.append("=");
                description.append(msg.getProperty(name));
                description.append(", ");
            }

            String desc = description.toString();

            // The separator after the last property is removed, giving for example "<< time
            // Incoming: TYPE   A=1, B=2". A message with no properties keeps its trailing spaces
            // instead.
            if (desc.endsWith(", "))
            {
                desc = desc.substring(0, desc.length() - 2);
            }

            // if the message has a client info
            if (msg.getClient() != null)
            {
                // The client's text is appended after the properties, following " to ".
                desc += " to " + msg.getClient().toString();
            }

            // Update the text on the label
            this.setText(desc);
        }
        return this;
    }
}
