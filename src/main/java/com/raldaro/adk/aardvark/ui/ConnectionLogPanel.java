/*
 * Shows sent and received message traffic in a list, loaded either from a session log file or from
 * the live connection's history and listener callbacks. Every loaded message is kept in
 * fullMessageList, which also serves as the lock for every access to it. filterList copies the
 * messages that the MessageTypeTableModel accepts, by type name, direction and full text, into a
 * fresh list model shown in msgLog. Selecting a row shows that message in the MessagePropsPanel
 * below the list. The filter controls and popup menu items change the table model's settings, and
 * the Filter button applies and saves them. For live use, init takes the history and registers the
 * listener, and dialogClosed removes it again.
 */
package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.aardvark.ConnectManager;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageExtractor;
import com.raldaro.adk.comm.MessageListener;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.EnhancedElement;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

/**
 * This panel allows the user to view inbound and outbound message traffic.
 */
public class ConnectionLogPanel extends WorkAreaPanel implements ListSelectionListener, MessageListener,
		ActionListener, WorkArea.ClosureListener, ClipboardOwner {
	public static final String TITLE = "Connection Log";

	// pattern which breaks session .log files apart into messages
	private static final Pattern messagePattern = Pattern
			.compile("(.*) TRACE (Sent|Received): (.*)");

	/**
	 * Used to break log files into entries suitable for parsing
	 * against messagePattern.
	 */
	private static final Pattern entryPattern = Pattern
			.compile("^(\\d{2}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}) (TRACE|DEBUG|INFO|WARN|ERROR) (.*)");
	private static final Log log = new Log(ConnectionLogPanel.class.getName());

	/**
	 * Cap enforced only by addMessage, which drops the oldest message first.
	 */
	private static final int MAX_NUM_MESSAGES = 1000;

	private final WorkArea workArea;
	/**
	 * Unfiltered store of every loaded message; msgLog's model holds only the filtered subset.
	 */
	private final List<Message> fullMessageList = new ArrayList<Message>();
	/**
	 * Set by initFromFile and read again each time refreshAction runs.
	 */
	private File logFile;
	/**
	 * Returned by getLivePanelActions; initUI adds liveRefreshAction to it.
	 */
	private List<Action> liveActionList = new ArrayList<Action>();
	private final JList<Message> msgLog = new JList<Message>();
	private final MessagePropsPanel msgProps = new MessagePropsPanel(false);
	private final JButton btnAllProviders = new JButton("All");

	private final JButton btnNoProviders = new JButton("None");
	private final JButton btnApplyFilter = new JButton("Filter");

	private final JCheckBox chkFilterXML = new JCheckBox("Message contains:");

	private final JCheckBox chkRegExpression = new JCheckBox("reg exp");
	private final JCheckBox chkIncoming = new JCheckBox("show incoming");

	private final JCheckBox chkOutgoing = new JCheckBox("show outgoing");

	private final JTextField txtXMLFilter = new JTextField();
	private final MessageTypeTableModel messageTypeTableModel = new MessageTypeTableModel();

	private final JTable messageTypeTable = new JTable(messageTypeTableModel);
	private final JPopupMenu mnuMessages = new JPopupMenu();
	private JMenuItem mnuItemCopy;
	private JMenuItem mnuIncludeInFilter;
	private JMenuItem mnuExcludeFromFilter;
	/**
	 * Installed as the work area's action by initFromFile; F5 rereads the same file, and a read
	 * failure is only logged, leaving whatever the load had reached.
	 */
	private Action refreshAction = new AbstractAction() {
		{
			putValue(SHORT_DESCRIPTION, "Reload File");
			putValue(SMALL_ICON, ImageFinder.getImage("refresh_16.gif"));
			putValue(MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_R));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				loadFromFile(logFile);
			} catch (IOException ioe) {
				log.error("Failed to load from file ["
						+ logFile.getAbsolutePath() + "]", ioe);
			}
		}
	};
	/**
	 * Same key and icon as refreshAction, but it reapplies the current filter settings instead of
	 * reading a file.
	 */
	private Action liveRefreshAction = new AbstractAction() {
		{
			putValue(SHORT_DESCRIPTION, "Refresh");
			putValue(SMALL_ICON, ImageFinder.getImage("refresh_16.gif"));
			putValue(MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_R));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			filterBtnClicked();
		}
	};

	/**
	 * Only the components are built here; content arrives later through initFromFile or init.
	 */
	public ConnectionLogPanel(WorkArea wa) {
		workArea = wa;
		initUI();
	}

	/**
	 * Initialize the UI.
	 */
	public void initUI() {
		liveActionList.add(liveRefreshAction);
		setLayout(new BorderLayout());

		messageTypeTable.setShowGrid(false);
		TableColumnModel tcModel = messageTypeTable.getColumnModel();
		// A width of zero or less from the model leaves that column without a maximum.
		for (int n = 0; n < tcModel.getColumnCount(); n++) {
			int width = messageTypeTableModel.getColumnWidth(n);
			if (width > 0) {
				tcModel.getColumn(n).setMaxWidth(width);
			}
		}

		// The text filter starts off, so the regex box and text field stay disabled until
		// chkFilterXML is toggled in actionPerformed.
		chkFilterXML.setSelected(false);
		chkRegExpression.setSelected(false);
		chkRegExpression.setEnabled(false);
		chkIncoming.setSelected(true);
		chkOutgoing.setSelected(true);
		txtXMLFilter.setEditable(false);
		// Capping the height keeps BoxLayout from stretching the field vertically.
		txtXMLFilter.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
		chkFilterXML.addActionListener(this);
		txtXMLFilter.addActionListener(this);
		chkIncoming.addActionListener(this);
		chkOutgoing.addActionListener(this);
		btnAllProviders.setMnemonic('A');
		btnAllProviders.addActionListener(this);
		btnNoProviders.setMnemonic('N');
		btnNoProviders.addActionListener(this);
		btnApplyFilter.setMnemonic('F');
		btnApplyFilter.addActionListener(this);

		JScrollPane scrollPane = new JScrollPane(messageTypeTable);
		JPanel textFilteringPanel = SwingUtils.makePanel(BoxLayout.X_AXIS,
				new Component[] { chkFilterXML, Box.createHorizontalStrut(3),
						txtXMLFilter, Box.createGlue(), chkRegExpression,
						Box.createGlue() });
		textFilteringPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
		JPanel directionFilteringPanel = SwingUtils.makePanel(
				BoxLayout.X_AXIS, new Component[] { chkIncoming,
						Box.createHorizontalStrut(3), chkOutgoing,
						Box.createGlue() });
		directionFilteringPanel.setOpaque(true);
		directionFilteringPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
		
		JPanel providerButtonPanel = SwingUtils.makePanel(
				BoxLayout.X_AXIS, new Component[] { Box.createGlue(),
						btnAllProviders, Box.createGlue(),
						btnNoProviders, Box.createGlue(),
						btnApplyFilter, Box.createGlue() });
		providerButtonPanel.setOpaque(false);
		providerButtonPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		providerButtonPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));

		JPanel messageFilteringPanel = new JPanel(new BorderLayout());
		messageFilteringPanel.setMinimumSize(new Dimension(300, 200));
		messageFilteringPanel.setPreferredSize(new Dimension(350, 200));
		messageFilteringPanel.setBorder(BorderFactory
				.createTitledBorder("Select message types to view"));
		messageFilteringPanel.add(SwingUtils.makePanel(BoxLayout.Y_AXIS,
				new Component[] { textFilteringPanel,
						Box.createVerticalStrut(5),
						directionFilteringPanel, Box.createVerticalStrut(5),
						scrollPane, Box.createVerticalStrut(5),
						providerButtonPanel, Box.createVerticalStrut(5) }));

		JPanel logPanel = new JPanel();
		logPanel.setLayout(new BorderLayout());
		logPanel.add(new JScrollPane(msgLog));
		msgLog.setVisibleRowCount(8);
		msgLog.getSelectionModel().setSelectionMode(
				ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		msgLog.addListSelectionListener(this);
		msgLog.setCellRenderer(new MessageListCellRenderer());

		mnuItemCopy = new JMenuItem("Copy");
		mnuItemCopy.addActionListener(this);
		mnuItemCopy.setMnemonic('c');
		mnuMessages.add(mnuItemCopy);
		mnuExcludeFromFilter = new JMenuItem("Filter Out This Message Type");
		mnuExcludeFromFilter.addActionListener(this);
		mnuExcludeFromFilter.setMnemonic('f');
		mnuMessages.add(mnuExcludeFromFilter);
		mnuIncludeInFilter = new JMenuItem("Include This Message Type");
		mnuIncludeInFilter.addActionListener(this);
		mnuIncludeInFilter.setMnemonic('c');
		mnuMessages.add(mnuIncludeInFilter);
		// The popup opens only when the list has a selection.
		msgLog.addMouseListener(new MouseAdapter() {
			// Some platforms report the popup trigger on press rather than release.
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger())
					mouseReleased(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (!msgLog.getSelectionModel().isSelectionEmpty()
						&& e.isPopupTrigger()) {
					showPopupMenu(e.getX(), e.getY());
				}
			}
		});

		// Filter settings sit to the left of the list, with the selected message's properties
		// below both.
		JSplitPane logSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		logSplit.setLeftComponent(messageFilteringPanel);
		logSplit.setRightComponent(logPanel);
		JSplitPane mainSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		mainSplit.setDividerSize(8);
		mainSplit.setTopComponent(logSplit);
		mainSplit.setBottomComponent(msgProps);
		mainSplit.setDividerLocation(600);
		add(mainSplit);
	}

	/**
	 * Handler for the popup menu activation
	 */
	protected void showPopupMenu(int x, int y) {
		// Guards direct calls as well; a press with nothing selected shows no menu.
		if (msgLog.getSelectedIndex() >= 0) {
			mnuMessages.show(msgLog, x, y);
		}
	}

	/**
	 * Load the information from the specified file into memory. This is done as
	 * part of initialization.
	 */
	public void initFromFile(File logFile) throws IOException {
		// logFile is stored before loading so refreshAction can reread it even if this first load
		// throws.
		workArea.updateSource(logFile.getAbsolutePath());
		workArea.setVisibleActions(Collections.singletonList(refreshAction));
		this.logFile = logFile;
		loadFromFile(logFile);
	}

	/**
	 * Filter the list of messages against the filter settings in the dialog
	 */
	private void filterList() {
		// A new model is built rather than editing the current one; processMessage relies on it
		// being a DefaultListModel.
		DefaultListModel<Message> newModel = new DefaultListModel<Message>();
		// Remembered by value so the same message can be reselected after the model is replaced.
		Message msg = msgLog.getSelectedValue();

		synchronized (fullMessageList) {
			for (Message message : fullMessageList) {
				if (messageTypeTableModel.isDisplayed(message.getMessageType()
						.name(), message.getMessageType().getDirection(),
						message.toCompleteString())) {
					newModel.addElement(message);
				}
			}
		}
		msgLog.setModel(newModel);
		repaint();
		msgLog.setSelectedValue(msg, false);
	}

	/**
	 * Load the messages from the specified log file into memory.
	 */
	protected void loadFromFile(File logFile) throws IOException {
		// The lock is held for the whole file read, so live callbacks wait until loading ends.
		synchronized (fullMessageList) {
			fullMessageList.clear();

			Collection<String> entries = parseLogFile(logFile);

			for (String text : entries) {
				Matcher matcher = messagePattern.matcher(text);
				if (matcher.matches()) {
					try {
						// The timestamp becomes milliseconds and is stored under a property named
						// after the direction, so an entry "... TRACE Received: text" gives
						// property "Received".
						long msgTime = TimeUtils.fromDateTimeString(matcher
								.group(1));
						String msgTimeProperty = matcher.group(2).equals("Sent") ? "Sent"
								: "Received";
						// One entry can hold several messages; each gets the same time property.
						List<Message> messages = MessageExtractor
								.extractMessages(new StringBuilder(matcher
										.group(3)));
						for (Message msg : messages) {
							msg.setProperty(msgTimeProperty,
									Long.toString(msgTime));
							fullMessageList.add(msg);
						}
					} catch (RuntimeException e) {
						// If an entry can't be parsed, skip it and go on
						// to the next.
						log.error("Failed to parse log file", e);
					}
				}
			}
		}

		// Called outside the lock because filterList takes the same lock itself.
		filterList();
	}

	/**
	 * Parses log files into entries -- each entry starts with a date/time stamp
	 */
	private static Collection<String> parseLogFile(File file)
			throws IOException {
		// Example: lines "S TRACE Sent: x", "  y", "" and "T INFO z", where S and T are stamps,
		// give two entries, "S TRACE Sent: x  y" and "T INFO z"; the blank line is dropped.
		Collection<String> entries = new ArrayList<String>();

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));

			StringBuilder entry = null;
			String line = null;

			// Counts lines from 1, used only in the warning text.
			int ndx = 0;
			while ((line = br.readLine()) != null) {
				ndx++;
				if (entryPattern.matcher(line).matches()) {
					// Because we detected a new line which starts with a date,
					// then we know we are done with the last message.
					if (entry != null && entry.length() != 0) {
						entries.add(entry.toString());
					}

					entry = new StringBuilder(line);
				} else {
					// Blank lines are ignored; text before the first stamped line is logged and
					// dropped.
					if (line.trim().length() > 0) {
						if (entry != null && entry.length() != 0) {
							entry.append(line);
						} else {
							log.warn(file.getCanonicalPath()
									+ ": Suspicous entry at line [" + ndx + "]");
						}
					}
				}
			}

			// Add the final entry...
			if (entry != null && entry.length() > 0) {
				entries.add(entry.toString());
			}
		} finally {
			// The reader is closed even if reading throws.
			if (br != null) {
				br.close();
			}
		}

		return entries;
	}

	/**
	 * Initializes the panel by loading up any messages from the current session
	 * and registering for new ones.
	 */
	public void init() {
		// Left holding the last history message so the list scrolls to the newest one, or null
		// when the history is empty.
		Message msg = null;
		synchronized (fullMessageList) {
			fullMessageList.clear();
			Iterator<Message> it = ConnectManager.getMessageHistory();
			while (it.hasNext()) {
				msg = it.next();
				fullMessageList.add(msg);
			}
		}

		// filterList runs before the listener is registered, so msgLog already has the
		// DefaultListModel that processMessage casts to.
		filterList();
		msgLog.setSelectedValue(msg, true);

		// The listener is added only if a connection exists when init runs.
		if (ConnectManager.getConnection() != null) {
			ConnectManager.getConnection().addMessageListener(this);
		}
		workArea.addClosureListener(this);
	}

	/**
	 * ClosureListener implementation.
	 */
	@Override
	public void dialogClosed(JPanel main) {
		// Undoes both registrations made by init.
		workArea.removeClosureListener(this);
		if (ConnectManager.getConnection() != null) {
			ConnectManager.getConnection().removeMessageListener(this);
		}
	}

	/**
	 * MessageListener callback handler. Any messages which come our way are
	 * added to the output.
	 */
	public Message processMessage(Message message)
			throws ProcessMessageException {
		// Appends to both the full list and the visible model without checking the filter, so the
		// message shows until the next filterList call. Monitor commands are stored as a clone
		// whose XML data is replaced by a placeholder element. Returns null.
		synchronized (fullMessageList) {
			if (message.getMessageType().equals(MessageType.CONTROL_COMMAND)
					&& message.getProperty("Command").equalsIgnoreCase(
							"monitor")) {
				// Withhold the XML data of monitor commands.
				Message msgClone = message.clone(false, false);
				EnhancedElement adkDataElement = new EnhancedElement("ADK.Data");
				adkDataElement.setText("XML data withheld");
				msgClone.setXMLData(adkDataElement);
				((DefaultListModel<Message>) msgLog.getModel())
						.addElement(msgClone);
				fullMessageList.add(msgClone);
			} else {
				((DefaultListModel<Message>) msgLog.getModel())
						.addElement(message);
				fullMessageList.add(message);
			}
		}

		return null;
	}

	/**
	 * JList.ListSelectionListener callback, which we use to initialize the
	 * MessagePropsPanel.
	 */
	@Override
	public void valueChanged(ListSelectionEvent e) {
		// With several rows selected, getSelectedValue supplies the first one.
		if (msgLog.isSelectionEmpty()) {
			msgProps.clear();
		} else {
			msgProps.setMessage(msgLog.getSelectedValue());
		}
	}

	/**
	 * Handler for the filter button.
	 */
	private void filterBtnClicked() {
		// The pattern is compiled only to test it; on failure an error dialog is shown and the
		// settings stay unchanged.
		if (chkRegExpression.isSelected()) {
			try {
				Pattern.compile(txtXMLFilter.getText());
			} catch (Exception e1) {
				Dialogs.showErrorDialog("Problem with regular expression", e1);
				return;
			}
		}
		
		// The settings are applied before filterList reads them, then saved.
		messageTypeTableModel.setFilterXML(chkFilterXML.isSelected(),
				txtXMLFilter.getText(), chkIncoming.isSelected(),
				chkOutgoing.isSelected(), chkRegExpression.isSelected());
		filterList();
		messageTypeTableModel.saveSettings();
	}

	/**
	 * ActionListener implementation.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// All and None change and save the type statuses but do not refilter; the Filter button
		// does that. Events from the text field and direction boxes match no branch, since their
		// values are read only when the filter is applied.
		Object source = e.getSource();
		if (source == btnAllProviders) {
			messageTypeTableModel.setAllMessageTypeStatuses(Boolean.TRUE);
			messageTypeTableModel.saveSettings();
		} else if (source == btnNoProviders) {
			messageTypeTableModel.setAllMessageTypeStatuses(Boolean.FALSE);
			messageTypeTableModel.saveSettings();
		} else if (source == btnApplyFilter) {
			filterBtnClicked();
		} else if (source == chkFilterXML) {
			chkRegExpression.setEnabled(chkFilterXML.isSelected());
			txtXMLFilter.setEditable(chkFilterXML.isSelected());
		} else if (source == mnuItemCopy) {
			Clipboard clipboard = Toolkit.getDefaultToolkit()
					.getSystemClipboard();

			// Each selected message is preceded by a dashed rule, with a blank line between
			// messages and CRLF line endings.
			String s = "";
			for (Message message : msgLog.getSelectedValuesList()) {
				if (s != "") {
					s += "\r\n\r\n";
				}
				s += "------------------------------------------------------------------------------\r\n";
				s += message.toCompleteString();
			}
			clipboard.setContents(new StringSelection(s), this);
		} else if (source == mnuExcludeFromFilter) {
			// Changes type statuses for every selected message without saving or refiltering.
			for (Message message : msgLog.getSelectedValuesList()) {
				messageTypeTableModel.setMessageTypeStatus(message.getMessageType().name(), Boolean.FALSE);
			}
		} else if (source == mnuIncludeInFilter) {
			for (Message message : msgLog.getSelectedValuesList()) {
				messageTypeTableModel.setMessageTypeStatus(message.getMessageType().name(), Boolean.TRUE);
			}
		}
	}

	/**
	 * ClipboardOwner implementation; nothing to do.
	 */
	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}

	/**
	 * Clear out the message list and reset this com log to its initial state.
	 */
	public void clear() {
		// The list is emptied under the lock, and filterList replaces the visible model with an
		// empty one.
		synchronized (fullMessageList) {
			fullMessageList.clear();
			filterList();
		}
	}

	/**
	 * Adds the specified message to the message list. Also enforced to be below
	 * the limit.
	 */
	public void addMessage(Message message) {
		// Example: with 1000 messages held, index 0 is removed before the new one is added, so the
		// count stays at 1000. The visible list is not updated until the next filterList call.
		synchronized (fullMessageList) {
			if (fullMessageList.size() >= MAX_NUM_MESSAGES) {
				fullMessageList.remove(0);
			}
			fullMessageList.add(message);
		}
	}

	public List<Action> getLivePanelActions() {
		return liveActionList;
	}

}
