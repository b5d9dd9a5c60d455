/*
 * A Swing window that takes pasted XML or a connection log and, on a button press, writes either
 * indented XML or wiki markup into a read-only area below the input. A document listener on the
 * input area enables both convert buttons only while the input is non-empty. The script path
 * splits the log at each INFO or TRACE level marker and copies ordinary entries through. For each
 * Sending: or Received: entry it extracts the message and uses WikiFormatter to write a link to
 * the message type, a placeholder purpose and the indented XML. Any exception during conversion is
 * swallowed, so the output area keeps its previous text.
 */
package com.raldaro.adk.aardvark.tools.xmlFormatter;

import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageExtractor;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.util.xml.XMLHelper;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.NumberFormatter;

public class XMLFormatter extends JFrame implements ActionListener, DocumentListener
{
	static final MessageType CREATE_CUSTOMER_OBJECT = MessageType.CREATE_CUSTOMER_OBJECT;

	// The Frame.
	protected final JFrame frame;

	//===================================================================
	// Widgets and Menus
	//===================================================================

	// Text areas
	private JTextArea xmlText;
	private JTextArea convertedText;

	// Buttons
	private JButton exitButton;
	private JButton convertButton;
	private JButton convertScriptButton;

	/**
	 * Constructor
	 */
	public XMLFormatter()
	{
		frame = this;

		// Simple stuff.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setSize(900, 700);
		setExtendedState(JFrame.NORMAL);
		setResizable(true);
		setLocationByPlatform(true);
		setTitle("Format XML text");

		// Pack app into the frame.
		setContentPane(initUI());
		// The window shows itself as soon as it is built, before the constructor returns.
		setVisible(true);
	}

	/**
	 * Create the UI
	 *
	 * @return Content Pane
	 */
	private JPanel initUI()
	{
		// Number formatting fields
		NumberFormatter numberFormatter = new NumberFormatter();
		DecimalFormat decimalFormat = new DecimalFormat();
		decimalFormat.setGroupingSize(0);
		numberFormatter.setFormat(decimalFormat);
		numberFormatter.setAllowsInvalid(false);
	
		// Labels
		JLabel inputLabel = new JLabel("XML or Connection Log Script to format:");
		inputLabel.setMaximumSize(new Dimension(200, 20));
		inputLabel.setAlignmentX(0.0f);

		JLabel outputLabel = new JLabel("Formatted text:");
	
		xmlText = new JTextArea();
		xmlText.setFont(xmlText.getFont().deriveFont(11.0f));
		// Routes every edit of the input to insertUpdate, removeUpdate and changedUpdate, which
		// keep the convert buttons in step with whether there is any input.
		xmlText.getDocument().addDocumentListener(this);
		xmlText.setWrapStyleWord(true);
		xmlText.setLineWrap(true);

		convertedText = new JTextArea();
		convertedText.setWrapStyleWord(true);
		convertedText.setLineWrap(true);
		convertedText.setFont(xmlText.getFont());
		convertedText.setEditable(false);

		// Buttons
		convertButton = new JButton("Convert ADK XML");
		convertButton.setMnemonic('c');
		convertButton.addActionListener(this);
		convertButton.setMaximumSize(new Dimension(130, 30));
		convertButton.setMinimumSize(new Dimension(130, 30));
		// Starts disabled because the input area starts empty; the document listener enables it
		// once text is typed or pasted.
		convertButton.setEnabled(false);

		convertScriptButton = new JButton("Convert Script");
		convertScriptButton.setMnemonic('s');
		convertScriptButton.addActionListener(this);
		convertScriptButton.setMaximumSize(new Dimension(130, 30));
		convertScriptButton.setMinimumSize(new Dimension(130, 30));
		convertScriptButton.setEnabled(false);
	
		exitButton = new JButton("Exit");
		exitButton.setMnemonic('X');
		exitButton.addActionListener(this);
		exitButton.setMaximumSize(new Dimension(130, 30));
		exitButton.setMinimumSize(new Dimension(130, 30));

		// Put the label panels in their own panels and set them left justified.
		JPanel inputPanel = SwingUtils.makePanel(0,
				Box.createHorizontalStrut(10),
				inputLabel,
				Box.createGlue()
		);
		SwingUtils.setComponentSize(inputPanel, Integer.MAX_VALUE, 20);

		JPanel outputPanel = SwingUtils.makePanel(0,
				Box.createHorizontalStrut(10),
				outputLabel,
				Box.createGlue()
		);
		SwingUtils.setComponentSize(outputPanel, Integer.MAX_VALUE, 20);

		// Put the buttons on a panel
		JPanel buttonPanel = SwingUtils.makePanel(0,
				Box.createGlue(),
				convertButton,
				Box.createHorizontalStrut(5),
				convertScriptButton,
				Box.createHorizontalStrut(5),
				exitButton,
				Box.createHorizontalStrut(5)
		);
		SwingUtils.setComponentSize(buttonPanel, Integer.MAX_VALUE, 20);

		// Main panel so that we can add a bit to the border.
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.add(SwingUtils.makePanel(1, true
						, inputPanel
						, new JScrollPane(xmlText)
						, outputPanel
						, new JScrollPane(convertedText)
						, buttonPanel
				)
		);

		return mainPanel;
	}

	/**
	 * Convert the script to a formatted wiki page.
	 *
	 * @param script String as copied from a script.
	 *
	 * @return Formatted Wiki text.
	 */
	private String convertScript(String script)
	{
		WikiFormatter result = new WikiFormatter();
		// Each split point is a newline plus the rest of the next line up to and including INFO or
		// TRACE and a space, so each element begins just after a level marker. For example,
		// "start\n10:00 INFO Sending: <x/>" gives "start" and "Sending: <x/>". Text before the
		// first marker is kept as the first element.
		String [] scriptLines = script.split("\n[^\n]*(INFO|TRACE) ");
		Message message;

		for (String line : scriptLines)
		{
			// Entries that are neither sent nor received are copied unchanged; the newline is
			// re-added because split consumed it.
			if (! (line.contains("Sending:") || line.contains("Received:")))
			{
				result.addText(line);
				result.addText("\n");
			}
			else if (line.contains("Sending:"))
			{
				// Send by agent.
				result.addBold("Agent replies: ");
				// Takes everything from the first '<'. If there is none, substring throws, and
				// actionPerformed discards the whole conversion.
				String xml = line.substring(line.indexOf('<'));

				List<Message> messages = MessageExtractor.extractMessages(new StringBuilder(xml));
				// The link and XML block are written only when exactly one message is extracted;
				// otherwise only the bold heading appears for this entry.
				if (messages != null && messages.size() == 1)
				{
					message = messages.get(0);
					// The link title is the type's description followed by its type value in
					// parentheses.
					result.addLink(message.getMessageType().getDescription() + " (" + message.getMessageType().getType() + ")");
					result.addText("\n");
					result.addBold("Purpose:");
					result.addText(" TO DO\n");
					result.addBold("XML:");
					// addPreformattedText begins the block on a fresh line and ends it with a
					// blank line, so the next entry starts separately.
					result.addPreformattedText(toNiceFormat(xml));
				}
			}
			else
			{
				// Send by client.
				result.addLine();
				result.addBold("Client sends: ");
				String xml = line.substring(line.indexOf('<'));

				List<Message> messages = MessageExtractor.extractMessages(new StringBuilder(xml));
				if (messages != null && messages.size() == 1)
				{
					message = messages.get(0);
					result.addLink(message.getMessageType().getDescription() + " (" + message.getMessageType().getType() + ")");
					result.addText("\n");
					result.addBold("Purpose:");
					result.addText(" TO DO\n");
					result.addBold("XML:");
					result.addPreformattedText(toNiceFormat(xml));
				}
			}
		}

		return result.getFormattedText();
	}

	/**
	 * Format XML message with indents and new lines.
	 *
	 * @param msgXML String holding the XML message
	 *
	 * @return The formatted XML.
	 */
	private String toNiceFormat(String msgXML)
	{
		return XMLHelper.toNiceFormat(msgXML);
	}

	public void actionPerformed(ActionEvent e)
	{
		if(e.getSource() == convertButton)
		{
			try
			{
				// The whole input is treated as one XML document. On failure the exception is
				// ignored and the previous output stays.
				convertedText.setText(toNiceFormat(xmlText.getText()));
			}
			catch (Exception ex)
			{
				// We gave it a try :)
			}
		}
		else if(e.getSource() == convertScriptButton)
		{
			try
			{
				// If conversion fails partway, nothing is shown, because the text is set only
				// after convertScript returns.
				convertedText.setText(convertScript(xmlText.getText()));
			}
			catch (Exception ex)
			{
				// We gave it a try :)
			}
		}
		else if(e.getSource() == exitButton)
		{
			dispose();
		}
	}

	public void insertUpdate(DocumentEvent e)
	{
		// Each of the three listener methods recomputes state from the full text rather than from
		// the event, so inserts, removals and attribute changes all give the same result. The
		// script button simply mirrors the convert button.
		convertButton.setEnabled(xmlText.getText().length() > 0);
		convertScriptButton.setEnabled(convertButton.isEnabled());
	}

	public void removeUpdate(DocumentEvent e)
	{
		convertButton.setEnabled(xmlText.getText().length() > 0);
		convertScriptButton.setEnabled(convertButton.isEnabled());
	}

	public void changedUpdate(DocumentEvent e)
	{
		convertButton.setEnabled(xmlText.getText().length() > 0);
		convertScriptButton.setEnabled(convertButton.isEnabled());
	}

	/**
	 * main method allows us to run as a standalone demo.
	 * @param args Args.
	 */
	@SuppressWarnings("UnusedDeclaration")
    public static void main(String[] args)
    {
	    // Adjusts the look and feel before any component is created, so the new window picks it
	    // up.
	    SwingUtils.tweakPLAF();
		XMLFormatter xmlFormatter = new XMLFormatter();
		xmlFormatter.setVisible(true);
    }
}
