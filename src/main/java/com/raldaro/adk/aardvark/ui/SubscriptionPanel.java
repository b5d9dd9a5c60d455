/*
 * Builds a data-set subscription request from the selected package, monitored entity, refresh
 * rate, locale, column expressions, procedure arguments and generic properties, sends it over the
 * shared connection, and displays the DATASET messages that come back for each subscribed subject.
 * sendRequest keeps a copy of the request XML in lastestRequest. When processMessage sees the
 * first DATASET for an unknown dataSetName, it files that copy in the static subjectMap under that
 * name, so the subject list, shared by every panel instance, grows only when the agent replies.
 * Selecting a subject reloads the form from its stored request and rebuilds its history from the
 * connection's message history. Selecting a history entry shows that entry's table. init registers
 * the panel as a listener and dialogClosed removes it again; two actions import and export the
 * form as an XML definition file.
 */
package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.aardvark.ConnectManager;
import com.raldaro.adk.aardvark.GlobalSettings;
import com.raldaro.adk.aardvark.datamodel.DMArgument;
import com.raldaro.adk.aardvark.datamodel.DMColumn;
import com.raldaro.adk.aardvark.datamodel.DMMonitoredEntity;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMPackage;
import com.raldaro.adk.aardvark.datamodel.DMProcedure;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.editors.EditTable;
import com.raldaro.adk.aardvark.ui.editors.ExpressionCellEditor;
import com.raldaro.adk.aardvark.ui.editors.NumericDocument;
import com.raldaro.adk.aardvark.ui.help.HelpEnabledControl;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.BorderLessScrollPane;
import com.raldaro.adk.aardvark.ui.swing.DMListCellRenderer;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.aardvark.ui.swing.ResultTable;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.aardvark.ui.swing.TableToolTipHandler;
import com.raldaro.adk.aardvark.ui.swing.UIConstants;
import com.raldaro.adk.comm.CommsException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageListener;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.constants.GeneralConstants;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.UniqueIdGenerator;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.i18n.I18n;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.XMLHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The class is the listener for its own buttons, combo box and lists, and the message listener for
 * the connection, so most behaviour is dispatched on the event source.
 */
public class SubscriptionPanel extends WorkAreaPanel implements MessageListener, WorkArea.ClosureListener, ActionListener, ListSelectionListener, HelpEnabledControl
{
  private static final Log log = new Log(SubscriptionPanel.class.getName());
  /**
   * Static and shared by every open panel. The key is the dataSetName reported by the agent and
   * the value is the request root that was sent for it. The value can be null when a DATASET for a
   * new name arrives with no request pending. Entries leave the map only on Unsubscribe or
   * clearSubscriptions.
   */
  private final static Map<String, Element> subjectMap = new HashMap<String, Element>();

  private final DataModel dataModel;
  private final WorkArea workArea;
  /**
   * Holds the import and export actions, added in doInitUI and handed out unchanged by
   * getPanelActions.
   */
  private final List<Action> actionList = new ArrayList<Action>(2);

  /**
   * Decides whether processMessage pops an information dialog when a new subject is first seen.
   */
  private boolean showSubscribedDialog = true;

  private final JComboBox<DMPackage> defaultPackage = new JComboBox<DMPackage>();
  private final JComboBox<Object> customerObject = new JComboBox<Object>();
  /**
   * Holds the refresh rate in seconds, restricted by NumericDocument and starting at 15.
   * sendRequest multiplies it by 1000 for the publishRate attribute, and loading a stored request
   * divides by 1000 again.
   */
  private final JTextField refreshRate = new JTextField(new NumericDocument(), "15", 10);
  /**
   * Not final because it is built inside createSubscriptionPanel, which needs dataModel and
   * workArea to be set first.
   */
  private ExpressionsTable expTable;
  private final PropertiesTable propsTable = new PropertiesTable();
  /**
   * Also built in createSubscriptionPanel, so the constructor can only call
   * argsTable.setInterfaces after doInitUI has run.
   */
  private ArgumentsTable argsTable;
  private final JButton btnSend = new JButton("Send Subscription Request", ImageFinder.getImage("adk-icn-execute.gif"));
  private final JList<DataEntry> historyList = new JList<DataEntry>();
  private final JCheckBox chkTranspose = new JCheckBox("Transpose");
  private final ResultTable dataTable = new ResultTable();
  private final JList<String> subjectJList = new JList<String>();
  private final JTabbedPane mainTab = new JTabbedPane();
  private final JComboBox<String> requestLocale = new JComboBox<String>();

  // Controls to allow control of / removal of subscription
  private final JButton btnUnsubscribe = new JButton("Unsubscribe");
  /**
   * Clicking this only refreshes the subject list, and only when the text field is not empty and a
   * connection exists.
   */
  private final JButton btnSubscribe = new JButton("Subscribe");
  private final JTextField existingSubject = new JTextField("");
  /**
   * Shows the selected subject and doubles as a memo: valueChanged reloads the form from the
   * stored request only when the newly selected subject differs from this label's text.
   */
  private final JLabel selectedSubject = new JLabel();
  /**
   * Shows exit information for the displayed data set; it is cleared whenever the data table is
   * emptied.
   */
  private final ProcedureExitLabel exitLabel = new ProcedureExitLabel();

  /**
   * Copy of the most recently sent request root. It waits here until the first DATASET for a new
   * subject arrives, then it moves into subjectMap and the field is set back to null.
   */
  private Element lastestRequest;

  /**
   * Reads the dialog setting before building the UI. setInterfaces must follow doInitUI because
   * argsTable does not exist until the form is built.
   */
  public SubscriptionPanel(WorkArea wa, DataModel dm)
  {
    this.dataModel = dm;
    this.workArea = wa;

    String showUpdates = GlobalSettings.getValue("ShowUpdatesCompletedMessage"); //$NON-NLS-1$
    // A missing setting leaves the dialog on. Only a value equal to
    // GeneralConstants.BOOLEAN_FALSE, ignoring case, turns it off.
    showSubscribedDialog = showUpdates == null || !showUpdates.equalsIgnoreCase(GeneralConstants.BOOLEAN_FALSE);

    doInitUI();

    argsTable.setInterfaces(wa, dm);
  }

  /**
   * Index 1 is the Subscribed Subjects tab because doInitUI adds it second; every other index
   * falls back to the general topic.
   */
  public String getHelpContextID()
  {
    switch (mainTab.getSelectedIndex())
    {
      case 1:
        return "SubscriptionPanel.Results"; //$NON-NLS-1$

      default:
        return "SubscriptionPanel"; //$NON-NLS-1$
    }
  }

  /**
   * Sets the entity and the procedure's parent package, then replaces the expression rows with the
   * procedure's columns. JComboBox.setSelectedItem notifies action listeners when the selection
   * changes, so actionPerformed also rescopes the expression editor to the package.
   */
  public void loadProcedure(DMProcedure proc, DMMonitoredEntity cust)
  {
    customerObject.setSelectedItem(cust);
    defaultPackage.setSelectedItem(dataModel.findParent(proc));
    expTable.loadColumns(proc);
  }

  /**
   * The order of the tabs is relied on elsewhere: processMessage, the unsubscribe handler and
   * getHelpContextID all treat index 1 as the subjects tab.
   */
  private void doInitUI()
  {
    setLayout(new BorderLayout());
    mainTab.add("Subscription Request", createSubscriptionPanel()); //$NON-NLS-1$
    mainTab.add("Subscribed Subjects", createSubjectPanel()); //$NON-NLS-1$
    add(mainTab);

    actionList.add(importFlashlightAction);
    actionList.add(exportFlashlightAction);
  }

  /**
   * Returns the live list, not a copy, so the caller sees the same two Action instances this panel
   * uses.
   */
  public List<Action> getPanelActions()
  {
    return actionList;
  }

  /**
   * Lays out the request form as a vertical box of labelled rows, the three edit tables and the
   * Send button, wrapped in a border-less scroll pane so a short window can still reach every
   * field.
   */
  private JComponent createSubscriptionPanel()
  {
    JPanel pane = new JPanel();
    pane.setBorder(UIConstants.DEFAULT_PANEL_PADDING);
    pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));

    JLabel lbl = new JLabel("Default package:"); //$NON-NLS-1$
    // A fixed 100 pixel label width lines up the fields of the following rows.
    lbl.setPreferredSize(new Dimension(100, lbl.getPreferredSize().height));

    JPanel p = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[]
    {
        lbl, defaultPackage, Box.createHorizontalGlue()
    });

    DefaultComboBoxModel<DMPackage> model = new DefaultComboBoxModel<DMPackage>();
    // Packages are inserted sorted into a fresh model. Listening on the combo box afterwards lets
    // package changes reach the expression editor's scope.
    for (DMPackage pkg : dataModel.getAgent().getPackages())
      SwingUtils.insertSorted(model, pkg);
    defaultPackage.setModel(model);
    defaultPackage.setRenderer(new DMListCellRenderer());
    defaultPackage.setMaximumSize(UIConstants.DEFAULT_COMBO_BOX_SIZE);
    defaultPackage.setPreferredSize(UIConstants.DEFAULT_COMBO_BOX_SIZE);
    defaultPackage.addActionListener(this);
    pane.add(p);
    pane.add(Box.createVerticalStrut(5));

    lbl = new JLabel("Customer object:"); //$NON-NLS-1$
    lbl.setPreferredSize(new Dimension(100, lbl.getPreferredSize().height));

    p = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[]
    {
        lbl, customerObject, Box.createHorizontalGlue()
    });
    DefaultComboBoxModel<Object> meModel = new DefaultComboBoxModel<Object>();
    // The "*" entry is added before the monitored entities are inserted. Because it is not a
    // DMMonitoredEntity, sendRequest and the export action write it out through toString.
    meModel.addElement("*"); //$NON-NLS-1$
    for (DMMonitoredEntity me : dataModel.getAgent().getMonitoredEntities())
      SwingUtils.insertSorted(meModel, me);
    customerObject.setModel(meModel);
    customerObject.setRenderer(new DMListCellRenderer());
    customerObject.setPreferredSize(UIConstants.DEFAULT_COMBO_BOX_SIZE);
    customerObject.setMaximumSize(UIConstants.DEFAULT_COMBO_BOX_SIZE);
    pane.add(p);
    pane.add(Box.createVerticalStrut(4));
    pane.add(SwingUtils.makeHorizontalSeparator());
    pane.add(Box.createVerticalStrut(3));

    p = new JPanel();
    p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
    p.add(new JLabel("Table columns to subscribe to:")); //$NON-NLS-1$
    p.add(Box.createHorizontalGlue());
    // Caps the height of the caption row so the vertical BoxLayout gives spare space to the tables
    // instead of stretching the caption.
    p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
    pane.add(p);

    expTable = new ExpressionsTable(dataModel, workArea);
    pane.add(expTable);

    pane.add(Box.createVerticalStrut(5));
    lbl = new JLabel("Refresh rate:"); //$NON-NLS-1$
    lbl.setPreferredSize(new Dimension(100, lbl.getPreferredSize().height));
    p = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[]
    {
        lbl, Box.createHorizontalStrut(10), refreshRate, Box.createHorizontalStrut(5), new JLabel("seconds"), Box.createHorizontalGlue(),
    });
    refreshRate.setMaximumSize(new Dimension(200, 22));
    pane.add(p);

    pane.add(Box.createVerticalStrut(5));
    lbl = new JLabel("Request locale:"); //$NON-NLS-1$
    lbl.setPreferredSize(new Dimension(100, lbl.getPreferredSize().height));
    p = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[]
    {
        lbl, Box.createHorizontalStrut(10), requestLocale, Box.createHorizontalGlue(),
    });
    requestLocale.setMaximumSize(new Dimension(160, 22));
    // The combo box holds display strings rather than Locale objects. sendRequest turns the chosen
    // string back into an id with I18n.toLocaleId, and the JVM default locale is preselected.
    Locale[] locs = Locale.getAvailableLocales();
    DefaultComboBoxModel<String> cmodel = new DefaultComboBoxModel<String>();
    for (int i = 0; i < locs.length; i++)
    {
      SwingUtils.insertSorted(cmodel, I18n.toDisplayString(locs[i]));
    }
    requestLocale.setModel(cmodel);
    requestLocale.setSelectedItem(I18n.toDisplayString(Locale.getDefault()));
    pane.add(p);

    pane.add(Box.createVerticalStrut(4));
    pane.add(SwingUtils.makeHorizontalSeparator());
    pane.add(Box.createVerticalStrut(3));

    p = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[]
    {
        new JLabel("Request procedure arguments:"), Box.createHorizontalGlue()
    }); //$NON-NLS-1$
    // Same height cap as the other caption rows, for the same reason.
    p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
    pane.add(p);

    argsTable = new ArgumentsTable();
    pane.add(argsTable);

    pane.add(Box.createVerticalStrut(5));
    p = new JPanel();
    p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
    p.add(new JLabel("Generic request properties:")); //$NON-NLS-1$
    p.add(Box.createHorizontalGlue());
    p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
    pane.add(p);

    pane.add(propsTable);

    pane.add(Box.createVerticalStrut(4));
    pane.add(SwingUtils.makeHorizontalSeparator());
    pane.add(Box.createVerticalStrut(6));

    p = new JPanel();
    p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
    p.add(btnSend);
    p.add(Box.createHorizontalGlue());
    // Capping the button at its preferred size stops the horizontal box from stretching it across
    // the row.
    btnSend.setMaximumSize(btnSend.getPreferredSize());
    btnSend.addActionListener(this);
    btnSend.setMnemonic('S');
    pane.add(p);
    pane.add(Box.createVerticalGlue());

    return new BorderLessScrollPane(pane);
  }

  /**
   * Lays out the subjects view: the subject list, a row with Unsubscribe and the existing-subject
   * field, and below them the history list at a fixed 200 pixels beside the exit label and data
   * table.
   */
  private JComponent createSubjectPanel()
  {
    JPanel pane = new JPanel();
    pane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));

    JPanel panel1 = new JPanel();
    panel1.setLayout(new BoxLayout(panel1, BoxLayout.X_AXIS));
    panel1.add(new JLabel("Subjects currently subscribed to:")); //$NON-NLS-1$
    panel1.add(Box.createHorizontalGlue());
    pane.add(panel1);

    pane.add(Box.createVerticalStrut(5));

    pane.add(new JScrollPane(subjectJList));

    pane.add(Box.createVerticalStrut(5));
    subjectJList.addListSelectionListener(this);
    // Single selection keeps valueChanged and the Unsubscribe handler working on exactly one
    // subject.
    subjectJList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // Add in second row with buttons for unsubscribe and subscribe
    panel1 = new JPanel();
    // The 22 pixel height cap keeps the button row from growing when the window is resized.
    panel1.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
    existingSubject.setMaximumSize(new Dimension(Integer.MAX_VALUE, existingSubject.getPreferredSize().height));

    panel1.setLayout(new BoxLayout(panel1, BoxLayout.X_AXIS));
    panel1.add(btnUnsubscribe);
    panel1.add(Box.createHorizontalGlue());

    panel1.add(Box.createHorizontalStrut(80));
    panel1.add(new JLabel("Existing Subject:")); //$NON-NLS-1$
    panel1.add(Box.createHorizontalStrut(3));
    panel1.add(existingSubject);
    panel1.add(Box.createHorizontalStrut(5));
    panel1.add(btnSubscribe);
    btnSubscribe.addActionListener(this);

    btnUnsubscribe.setMaximumSize(btnUnsubscribe.getPreferredSize());
    btnUnsubscribe.addActionListener(this);
    // Starts disabled; valueChanged enables it only while a subject is selected.
    btnUnsubscribe.setEnabled(false);
    btnUnsubscribe.setMnemonic('U');

    pane.add(panel1);

    // End of new subscribe / unsubscribe row

    pane.add(Box.createVerticalStrut(5));
    JSeparator sep = new JSeparator();

    sep.setMaximumSize(new Dimension(Integer.MAX_VALUE, 2));
    pane.add(sep);
    pane.add(Box.createVerticalStrut(5));

    panel1 = new JPanel(new BorderLayout(0, 5));
    panel1.add(new JLabel("Data sets received for subject "), BorderLayout.WEST); //$NON-NLS-1$
    panel1.add(selectedSubject, BorderLayout.CENTER);
    panel1.add(chkTranspose, BorderLayout.EAST);
    selectedSubject.setFont(UIConstants.BOLD_FONT);
    pane.add(panel1);
    pane.add(Box.createVerticalStrut(5));

    JPanel panel3 = new JPanel();
    panel3.setLayout(new BoxLayout(panel3, BoxLayout.X_AXIS));
    JScrollPane scroll = new JScrollPane(historyList);
    panel3.add(scroll);
    // Maximum, minimum and preferred widths are all 200, so the history column keeps its width
    // while the data table takes the rest.
    scroll.setMaximumSize(new Dimension(200, Integer.MAX_VALUE));
    scroll.setMinimumSize(new Dimension(200, 0));
    scroll.setPreferredSize(new Dimension(200, scroll.getPreferredSize().height));
    panel3.add(Box.createHorizontalStrut(5));

    JPanel panel4 = new JPanel();
    panel4.setLayout(new BoxLayout(panel4, BoxLayout.Y_AXIS));

    panel4.add(exitLabel);
    panel4.add(Box.createVerticalStrut(5));
    panel4.add(new JScrollPane(dataTable));
    panel3.add(panel4);
    panel3.add(Box.createHorizontalGlue());

    pane.add(panel3);
    // With auto-resize off, column widths stay as the user sets them; valueChanged carries them
    // over by header name when another entry is shown.
    dataTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    dataTable.setDefaultRenderer(Object.class, new NullDataTableCellRenderer());
    new TableToolTipHandler(dataTable);

    historyList.addListSelectionListener(this);
    historyList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // The check box starts from the static ResultTable.isTransposed state, and toggling it
    // transposes the table currently shown.
    chkTranspose.setSelected(ResultTable.isTransposed());
    chkTranspose.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        dataTable.transposeTable(chkTranspose.isSelected());
      }
    });

    return pane;
  }

  /**
   * Registers for messages only if a connection exists now, so a connection opened later will not
   * reach this panel. It then fills the subject list from the shared map, which lets a newly
   * opened panel show subscriptions made in another one.
   */
  public void init()
  {
    if (ConnectManager.getConnection() != null)
      ConnectManager.getConnection().addMessageListener(this);

    workArea.addClosureListener(this);

    setSubjectList();
  }

  /**
   * Undoes both registrations made in init, so a closed panel stops receiving messages.
   */
  public void dialogClosed(JPanel main)
  {
    workArea.removeClosureListener(this);
    if (ConnectManager.getConnection() != null)
      ConnectManager.getConnection().removeMessageListener(this);
  }

  /**
   * Rebuilds the subject list sorted by name from the shared map. It also empties the history, the
   * data table and the exit label, because installing a new list model drops the previous
   * selection.
   */
  private void setSubjectList()
  {
    DefaultListModel<String> model = new DefaultListModel<String>();
    List<String> subjects = new ArrayList<String>(subjectMap.keySet());
    Collections.sort(subjects);
    for (String subject : subjects)
      model.addElement(subject);

    subjectJList.setModel(model);
    historyList.setModel(new DefaultListModel<DataEntry>());
    dataTable.setModel(new DefaultTableModel());
    exitLabel.clear();
  }

  /**
   * Only two message types are handled: DATASET, which may register a new subject and append to
   * the history, and ERROR_RESPONSE, which shows a dialog. The method returns null in every case.
   */
  public Message processMessage(Message msg) throws ProcessMessageException
  {
    if (msg.getMessageType().equals(MessageType.DATASET))
    {
      String dataSetName = msg.getProperty("dataSetName"); //$NON-NLS-1$
      if (dataSetName != null)
      {
        // For example, after a request is sent, the agent's first DATASET with dataSetName "X"
        // finds no "X" key. The pending request copy is then stored under "X" and the panel
        // switches to the subjects tab with "X" selected.
        if (!subjectMap.containsKey(dataSetName))
        {
          // This is a deferred operation
          subjectMap.put(dataSetName, lastestRequest);
          lastestRequest = null;
          if (showSubscribedDialog)
          {
            Dialogs.showInfoDialog(this, "You have been subscribed to the following subject:\n " + dataSetName, //$NON-NLS-1$
                "Request successful"); //$NON-NLS-1$
          }

          setSubjectList();
          // Switching tabs before selecting matters: the checks below drop the message unless tab
          // 1 is showing and this subject is selected.
          mainTab.setSelectedIndex(1);
          subjectJList.setSelectedValue(dataSetName, true);

          // Clears whatever the selection change loaded, so the entry appended below starts the
          // new subject's history.
          historyList.setModel(new DefaultListModel<DataEntry>());
        }

        // Messages arriving while the request tab is showing are not added to the list; they are
        // rebuilt from the message history the next time a subject is selected.
        if (mainTab.getSelectedIndex() != 1)
          return null;

        if (subjectJList.isSelectionEmpty())
          return null;

        String testSubject = subjectJList.getSelectedValue().toString();

        if (dataSetName.equals(testSubject))
        {
          DataEntry entry = makeDataEntry(msg);
          // Follows the tail only when the list is empty or its last entry is selected. With three
          // entries and index 2 selected, the new entry at index 3 becomes selected; if index 0 is
          // selected, the selection stays there.
          boolean onLast = historyList.getModel().getSize() == 0 || historyList.getSelectedIndex() == historyList.getModel().getSize() - 1;
          ((DefaultListModel<DataEntry>) historyList.getModel()).addElement(entry);
          if (onLast)
            historyList.setSelectedIndex(historyList.getModel().getSize() - 1);
        }
      }
    }
    else if (msg.getMessageType().equals(MessageType.ERROR_RESPONSE))
    {
      Dialogs.showErrorDialog(this, msg, "Agent error"); //$NON-NLS-1$
    }

    return null;
  }

  /**
   * Dispatches on the event source: send, package change, unsubscribe and subscribe. Events from
   * any other source are ignored.
   */
  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() == btnSend)
    {
      sendRequest();
    }
    else if (e.getSource() == defaultPackage)
    {
      // The check is needed because setSelectedPackage can place a plain String name in the combo
      // box when no matching package exists.
      if (defaultPackage.getSelectedItem() instanceof DMPackage)
      {
        expTable.setPackage((DMPackage) defaultPackage.getSelectedItem());
      }
    }
    else if (e.getSource() == btnUnsubscribe)
    {
      if (subjectJList.isSelectionEmpty())
        return;

      String testSubject = subjectJList.getSelectedValue().toString();
      // The subject is taken out of the shared map first, and then the agent is sent a
      // DATASET_UNSUBSCRIBE naming it.
      subjectMap.remove(testSubject);

      if (ConnectManager.getConnection() != null)
      {
        try
        {
          Message message = new Message(MessageType.DATASET_UNSUBSCRIBE);
          message.setProperty("subject", testSubject); //$NON-NLS-1$
          ConnectManager.getConnection().sendMessage(message);
          setSubjectList();
          // When the last subject is gone, the view returns to the request tab.
          if (subjectJList.getModel().getSize() == 0)
          {
            mainTab.setSelectedIndex(0);
          }
        }
        catch (CommsException ex)
        {
          log.error("Failed to unsubscribe from subject " + testSubject, ex); //$NON-NLS-1$
          Dialogs.showErrorDialog(this, "Failed to unsubscribe from " + testSubject, ex, "Communications error"); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
    }
    else if (e.getSource() == btnSubscribe)
    {
      String testSubject = existingSubject.getText();

      if (testSubject != null && testSubject.length() > 0)
      {
        if (ConnectManager.getConnection() != null)
        {
          setSubjectList();
        }
      }
    }
  }

  /**
   * Validates the form in order: package and entity chosen, rate present, rate parses and is above
   * zero, then at least one expression. The first failure shows a dialog and returns before
   * anything is sent or cleared. It then builds an ADK.Data root holding request-details,
   * expressions, and the optional arguments and properties, sets the Locale and subject properties
   * and sends the message.
   */
  protected void sendRequest()
  {
    // Validate parameters
    if (defaultPackage.getSelectedItem() == null || customerObject.getSelectedItem() == null)
    {
      Dialogs.showErrorDialog(this, "Undefined package or customer object", "Validation error"); //$NON-NLS-1$ //$NON-NLS-2$
      return;
    }
    // A refresh rate made of spaces only counts as undefined.
    if (refreshRate.getText() == null || refreshRate.getText().trim().length() == 0)
    {
      Dialogs.showErrorDialog(this, "Undefined refresh rate", "Validation error"); //$NON-NLS-1$ //$NON-NLS-2$
      return;
    }

    int rate = 0;

    try
    {
      // Input that NumericDocument lets through can still fail here, for example a value too large
      // for an int, which ends in the NumberFormatException branch.
      rate = Integer.valueOf(refreshRate.getText());
      if (rate <= 0)
      {
        Dialogs.showErrorDialog(this, "Refresh rate must be greater than 0", "Validation error"); //$NON-NLS-1$ //$NON-NLS-2$
        return;
      }
    }
    catch (NumberFormatException ex)
    {
      Dialogs.showErrorDialog(this, "Unparseable refresh rate", ex, "Validation error"); //$NON-NLS-1$ //$NON-NLS-2$
      return;
    }

    // Build message
    Element root = new Element("ADK.Data"); //$NON-NLS-1$
    Element req = new Element("request-details"); //$NON-NLS-1$
    root.addContent(req);

    Object selection = defaultPackage.getSelectedItem();
    // A name that matched no package is sent as typed, through toString.
    req.setAttribute("defaultPackage", selection instanceof DMPackage ? ((DMPackage) selection).getName() : selection.toString()); //$NON-NLS-1$

    if (refreshRate.getText() != null && refreshRate.getText().length() > 0)
    {
      // The rate is sent in milliseconds: 15 seconds becomes "15000".
      req.setAttribute("publishRate", "" + rate * 1000); //$NON-NLS-1$ //$NON-NLS-2$
    }

    selection = customerObject.getSelectedItem();
    req.setAttribute("monitoredEntity", selection instanceof DMMonitoredEntity ? ((DMMonitoredEntity) selection).getName() : selection.toString()); //$NON-NLS-1$

    Element exprs = null;

    try
    {
      exprs = expTable.createElement();
    }
    catch (Exception e)
    {
      Dialogs.showErrorDialog(this, e.getMessage(), "Validation error"); //$NON-NLS-1$
      return;
    }

    // createElement returns null only when the expression table has no rows, so an empty table
    // ends here.
    if (exprs == null)
    {
      Dialogs.showErrorDialog(this, "At least one expression must be defined for the data set", "Validation error"); //$NON-NLS-1$ //$NON-NLS-2$
      return;
    }

    root.addContent(exprs);

    Element args = null;
    try
    {
      args = argsTable.createElement();
    }
    catch (Exception e)
    {
      Dialogs.showErrorDialog(this, e.getMessage(), "Validation error"); //$NON-NLS-1$
      return;
    }
    // Arguments and properties are optional: an empty table returns null and the element is left
    // out of the request.
    if (args != null)
      root.addContent(args);

    Element props = null;
    try
    {
      props = propsTable.createElement();
    }
    catch (Exception e)
    {
      Dialogs.showErrorDialog(this, e.getMessage(), "Validation error"); //$NON-NLS-1$
      return;
    }
    if (props != null)
      root.addContent(props);

    Message request = new Message(MessageType.DATASET_SUBSCRIBE);
    request.setXMLData(root);
    String localeDisplayString = (String)requestLocale.getSelectedItem();
    request.setProperty("Locale", I18n.toLocaleId(localeDisplayString)); //$NON-NLS-1$
    // Each request carries a fresh generated subject id. subjectMap is keyed by the dataSetName
    // the agent returns, not by this value.
    request.setProperty("subject", "DataSubscription#" + UniqueIdGenerator.getInstance().getNextIdAsString()); //$NON-NLS-1$ //$NON-NLS-2$

    // The history, table and exit label are cleared before sending, so the results area is empty
    // until the new subject's data arrives.
    historyList.setModel(new DefaultListModel<DataEntry>());
    dataTable.setModel(new DefaultTableModel());
    exitLabel.clear();

    // Kept as a detached copy until processMessage files it under the returned dataSetName. It is
    // set even when no connection exists and nothing is sent.
    lastestRequest = (Element) root.clone();

    try
    {
      if (ConnectManager.getConnection() != null)
        ConnectManager.getConnection().sendMessage(request);
    }
    catch (CommsException ex)
    {
      log.error("Failed to send message to agent", ex); //$NON-NLS-1$

      SubscriptionDetail.getInstance().getTemp();

      Dialogs.showErrorDialog(this, "Failed to send message to agent", ex, "Communications error"); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  /**
   * Handles both lists. A subject selection reloads the form and history for that subject; a
   * history selection shows that entry's table.
   */
  public void valueChanged(ListSelectionEvent e)
  {
    if (e.getSource() == subjectJList)
    {
      btnUnsubscribe.setEnabled(!subjectJList.isSelectionEmpty());

      if (subjectJList.isSelectionEmpty())
      {
        selectedSubject.setText("[ None ]"); //$NON-NLS-1$
        historyList.setModel(new DefaultListModel<DataEntry>());
        dataTable.setModel(new DefaultTableModel());
        exitLabel.clear();
        return;
      }

      DefaultListModel<DataEntry> model = new DefaultListModel<DataEntry>();

      String testSubject = subjectJList.getSelectedValue().toString();

      // Reselecting the subject already shown keeps the user's edits to the form, but the history
      // below is still rebuilt.
      if (!selectedSubject.getText().equals(testSubject))
      {
        selectedSubject.setText(testSubject);
        Element request = subjectMap.get(testSubject);
        // A null request means the subject was registered with no pending request copy, so the
        // form is left as it is.
        if (request != null)
        {
          Element details = request.getChild("request-details"); //$NON-NLS-1$
          setSelectedPackage(details.getAttributeValue("defaultPackage").trim());//$NON-NLS-1$
          setSelectedCustomerObject(details.getAttributeValue("monitoredEntity").trim());//$NON-NLS-1$
          String ref = details.getAttributeValue("publishRate").trim();//$NON-NLS-1$
          if (ref != null && ref.length() > 0)
            refreshRate.setText("" + Integer.valueOf(ref).intValue() / 1000); //$NON-NLS-1$

          expTable.populateFromActiveRequest(request.getChild("expressions"));//$NON-NLS-1$
          argsTable.populateFromActiveRequest(request.getChild("arguments"));//$NON-NLS-1$
          propsTable.populateFromActiveRequest(request.getChild("properties"));//$NON-NLS-1$
        }
      }

      // The history is rebuilt from the connection's retained messages, keeping only DATASET
      // messages whose dataSetName matches, in the iterator's order.
      Iterator<Message> it = ConnectManager.getMessageHistory();

      while (it.hasNext())
      {
        Message msg = it.next();

        if (msg.getMessageType().equals(MessageType.DATASET) && testSubject != null && testSubject.equals(msg.getProperty("dataSetName"))) //$NON-NLS-1$
        {
          model.addElement(makeDataEntry(msg));
        }
      }

      historyList.setModel(model);
      return;
    }
    else if (e.getSource() == historyList)
    {
      if (historyList.isSelectionEmpty())
      {
        dataTable.setModel(new DefaultTableModel());
        exitLabel.clear();
        return;
      }

      DataEntry entry = historyList.getSelectedValue();

      if (entry.dataModel != null)
      {
        // Column widths are captured by header before the model is swapped. For example, a "CPU"
        // column dragged to 150 pixels is given a preferred width of 150 in the newly shown entry.
        Map<Object, TableColumn> oldCols = SwingUtils.getMapOfHeadersToColumns(dataTable.getColumnModel());
        dataTable.setModel(entry.dataModel);
        // Cached entries, those with newData false, are drawn in grey and fresh ones in black.
        dataTable.setForeground(entry.newData ? Color.BLACK : Color.GRAY);
        TableColumnModel model = dataTable.getColumnModel();

        int width;
        for (int pos = 0; pos < model.getColumnCount(); pos++)
        {
          TableColumn newCol = model.getColumn(pos);
          if (oldCols.containsKey(newCol.getHeaderValue()))
          {
            width = oldCols.get(newCol.getHeaderValue()).getWidth();
            newCol.setPreferredWidth(width);
          }
        }

        exitLabel.load(entry.dataModel);
      }
      else
      {
        // Entries with no table model show an empty table, and the exit label keeps its previous
        // content.
        dataTable.setModel(new DefaultTableModel());
      }
    }
  }

  /**
   * When no package has that name, the raw name is selected instead, so a stored request still
   * shows and resends its package name.
   */
  protected void setSelectedPackage(String pkgName)
  {
    DMPackage pkg = dataModel.getAgent().findPackage(pkgName);
    if (pkg != null)
      defaultPackage.setSelectedItem(pkg);
    else
      defaultPackage.setSelectedItem(pkgName);
  }

  /**
   * A name with no matching entity, such as "*", is selected as a String, which equals the
   * wildcard entry already in the model.
   */
  protected void setSelectedCustomerObject(String coName)
  {
    DMMonitoredEntity co = dataModel.getAgent().findMonitoredEntity(coName);
    if (co != null)
      customerObject.setSelectedItem(co);
    else
      customerObject.setSelectedItem(coName);
  }

  /**
   * Turns a message into a history list entry. For a DATASET, each "c" child becomes one table
   * column named by its "n" attribute. Columns are sorted by name ignoring case, and the newest
   * "t" timestamp becomes the entry's time. Other message types take their time from the
   * "Received" property and are marked " (no change)".
   */
  public static DataEntry makeDataEntry(Message msg)
  {
    if (msg == null)
      throw new NullPointerException("msg"); //$NON-NLS-1$

    DataEntry entry = new DataEntry();
    entry.subject = msg.getProperty("dataSetName"); //$NON-NLS-1$
    entry.customerObjectName = msg.getProperty("monitoredEntity"); //$NON-NLS-1$

    long time = -1;
    String noChange = null;

    if (msg.getMessageType().equals(MessageType.DATASET))
    {
      String strNewData = msg.getProperty("newData");//$NON-NLS-1$
      // A missing newData property counts as new data; otherwise it must equal
      // GeneralConstants.BOOLEAN_TRUE, ignoring case.
      entry.newData = strNewData == null || strNewData.equalsIgnoreCase(GeneralConstants.BOOLEAN_TRUE);

      Element root = null;
      try
      {
        root = msg.getXMLData();
        // The anonymous subclass makes every cell read-only. The model exists even when the
        // message has no XML, which then gives an empty table.
        entry.dataModel = new DefaultTableModel(0, 0)
        {
          public boolean isCellEditable(int r, int c)
          {
            return false;
          };
        };

        if (root != null)
        {
          List<Element> cols = new ArrayList<Element>();
          for (Element col : CollectionUtils.cast(root.getChildren("c"), Element.class)) //$NON-NLS-1$
          {
            // Sorting works on detached clones, so the message's own XML tree is left as it was.
            cols.add((Element) col.clone());
          }
          Collections.sort(cols, new ResultElementComparator());

          for (Element col : cols)
          {
            // A missing or unparseable "t" becomes -1 and never wins. With "t" values 1000 and
            // 2500, time ends at 2500.
            long ts = NumberUtils.parseLong(col.getAttributeValue("t"), -1); //$NON-NLS-1$
            if (ts > time)
              time = ts;

            List<Element> values = CollectionUtils.cast(col.getChildren(), Element.class);

            // The array is sized by all children, but only "v" children fill a slot. Other
            // children leave null at their position, which keeps values aligned with child order.
            Object[] rowData = new Object[values.size()];
            int i = 0;
            for (Element elt : values)
            {
              if (elt.getName().equalsIgnoreCase("v")) //$NON-NLS-1$
              {
                rowData[i] = elt.getText();
              }
              i++;
            }

            // DefaultTableModel.addColumn grows the row count to the longest column and pads
            // shorter columns with null.
            entry.dataModel.addColumn(col.getAttributeValue("n"), rowData); //$NON-NLS-1$
          }
        }
      }
      catch (Exception ex)
      {
        // A parse failure is only logged; the entry keeps whatever columns were added before the
        // error.
        log.error("Failed to parse DATASET message", ex); //$NON-NLS-1$
      }
    }
    else
    {
      try
      {
        time = Long.parseLong(msg.getProperty("Received")); //$NON-NLS-1$
      }
      catch (Exception ex)
      {
        time = -1;
      }

      noChange = " (no change)";//$NON-NLS-1$
    }

    // When no usable timestamp was found, the entry is labelled with the current time.
    if (time < 0)
      time = System.currentTimeMillis();

    StringBuilder myText = new StringBuilder(TimeUtils.toDeveloperDateTimeString(time));

    // For subjects beginning with '*', the entity name from the message is appended, so entries
    // from different entities can be told apart.
    if (entry.subject != null && entry.subject.indexOf('*') == 0)
    {
      myText.append(": ").append(entry.customerObjectName); //$NON-NLS-1$
    }

    // Cached takes precedence: a cached entry never gets the no-change suffix. A DATASET with
    // newData "false" ends in " [cached]".
    if (!entry.newData)
      myText.append(" [cached]"); //$NON-NLS-1$

    else if (noChange != null)
      myText.append(noChange);

    entry.text = myText.toString();

    return entry;
  }

  /**
   * Reads an XML data-set definition into the form. It uses the package, monitoredEntity and
   * publishRate attributes of the root and the expression children of its "bindings" element.
   */
  private final Action importFlashlightAction = new AbstractAction()
  {
    {
      putValue(Action.SHORT_DESCRIPTION, "Import XML data set definition"); //$NON-NLS-1$
      putValue(Action.MNEMONIC_KEY, KeyEvent.VK_I);
      putValue(Action.SMALL_ICON, ImageFinder.getImage("adk-icn-xml.gif")); //$NON-NLS-1$
    }

    public void actionPerformed(ActionEvent e)
    {
      JFileChooser chooser = new JFileChooser();

      String dir = GlobalSettings.getValue("FileDir"); //$NON-NLS-1$
      if (dir != null)
      {
        File dirFile = new File(dir);
        if (dirFile.exists())
          chooser.setCurrentDirectory(dirFile);
      }

      chooser.setFileView(Dialogs.FILE_VIEW);
      chooser.setFileFilter(Dialogs.XML_FILE_FILTER);
      chooser.setMultiSelectionEnabled(false);

      if (chooser.showOpenDialog(SubscriptionPanel.this) == JFileChooser.APPROVE_OPTION)
      {
        // Remembers the chosen directory so both file actions open there next time.
        GlobalSettings.setValue("FileDir", chooser.getCurrentDirectory().getAbsolutePath()); //$NON-NLS-1$
        File f = chooser.getSelectedFile();

        try
        {
          Document doc = XMLHelper.build(f, false);
          String pkg = doc.getRootElement().getAttributeValue("package"); //$NON-NLS-1$
          if (pkg != null)
          {
            // Matches package names ignoring case. A name that matches no package leaves the
            // current selection unchanged.
            for (int i = 0; i < defaultPackage.getModel().getSize(); i++)
            {
              DMPackage dmp = defaultPackage.getModel().getElementAt(i);
              if (dmp.getName().equalsIgnoreCase(pkg))
              {
                defaultPackage.setSelectedItem(dmp);
                break;
              }
            }
          }

          String co = doc.getRootElement().getAttributeValue("monitoredEntity"); //$NON-NLS-1$
          if (co != null)
          {
            for (int i = 0; i < customerObject.getModel().getSize(); i++)
            {
              // The model also holds the "*" wildcard entry, which is not an entity
              Object item = customerObject.getModel().getElementAt(i);
              if (item instanceof DMMonitoredEntity && ((DMMonitoredEntity) item).getName().equalsIgnoreCase(co))
              {
                customerObject.setSelectedItem(item);
                break;
              }
            }
          }

          // publishRate is in milliseconds and is shown in whole seconds through integer division:
          // "30000" gives 30 and "1500" gives 1. A non-numeric value leaves the field unchanged.
          String rate = doc.getRootElement().getAttributeValue("publishRate"); //$NON-NLS-1$
          if (rate != null)
          {
            try
            {
              int value = Integer.parseInt(rate);
              refreshRate.setText("" + value / 1000); //$NON-NLS-1$
            }
            catch (NumberFormatException ex)
            {
            }
          }
          Element bindingsElt = doc.getRootElement().getChild("bindings"); //$NON-NLS-1$
          if (bindingsElt != null)
          {
            List<Element> expressionElements = CollectionUtils.cast(bindingsElt.getChildren("expression"), Element.class); //$NON-NLS-1$
            if (expressionElements != null)
            {
              // loadExpressions clears the table first, so the file's expressions replace the
              // current rows rather than adding to them.
              expTable.loadExpressions(expressionElements);
            }
          }
        }
        catch (Exception ex)
        {
          // Any read or parse failure is printed to the error stream only, with no dialog.
          ex.printStackTrace();
        }
      }
    }
  };

  /**
   * Saves the form as an XML data-set definition file, in the same format the import action reads.
   */
  private final Action exportFlashlightAction = new AbstractAction()
  {
    {
      putValue(Action.SHORT_DESCRIPTION, "Save XML data set definition"); //$NON-NLS-1$
      putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
      putValue(Action.SMALL_ICON, ImageFinder.getImage("save_16.gif")); //$NON-NLS-1$
    }

    public void actionPerformed(ActionEvent e)
    {
      JFileChooser chooser = new JFileChooser();
      String dir = GlobalSettings.getValue("FileDir"); //$NON-NLS-1$
      if (dir != null)
      {
        File dirFile = new File(dir);
        if (dirFile.exists())
          chooser.setCurrentDirectory(dirFile);
      }
      chooser.setFileView(Dialogs.FILE_VIEW);
      chooser.setFileFilter(Dialogs.XML_FILE_FILTER);
      chooser.setMultiSelectionEnabled(false);

      if (chooser.showSaveDialog(SubscriptionPanel.this) == JFileChooser.APPROVE_OPTION)
      {
        GlobalSettings.setValue("FileDir", chooser.getCurrentDirectory().getAbsolutePath()); //$NON-NLS-1$

        try
        {
          Element eltRoot = new Element("dataset"); //$NON-NLS-1$

          Object selection = defaultPackage.getSelectedItem();
          eltRoot.setAttribute("package", selection instanceof DMPackage ? ((DMPackage) selection).getName() : selection.toString()); //$NON-NLS-1$
          selection = customerObject.getSelectedItem();
          eltRoot.setAttribute("monitoredEntity", selection instanceof DMMonitoredEntity ? ((DMMonitoredEntity) selection).getName() : selection.toString()); //$NON-NLS-1$
          // Turns seconds into milliseconds by appending "000", so 15 is saved as "15000", which
          // the import action divides back to 15.
          eltRoot.setAttribute("publishRate", refreshRate.getText() + "000"); //$NON-NLS-1$ //$NON-NLS-2$

          Element eltBind = new Element("bindings");//$NON-NLS-1$
          // The file format stores each expression in a "text" attribute, unlike the request,
          // which puts it in element text.
          expTable.populateFlashlightExpressions(eltBind);
          eltRoot.addContent(eltBind);

          File f = chooser.getSelectedFile();

          // Adds the .xml extension when the chosen path does not already end with it.
          if (!f.getCanonicalPath().endsWith(".xml"))//$NON-NLS-1$
            f = new File(f.getCanonicalPath() + ".xml");//$NON-NLS-1$

          // Try-with-resources closes the stream even when writing fails; the IOException is then
          // logged and reported in a dialog.
          try (FileOutputStream out = new FileOutputStream(f))
          {
            XMLHelper.getNiceXMLWriter().output(eltRoot, out);
          }
        }
        catch (IOException ex)
        {
          ex.printStackTrace();
          log.error("Failed to save data set definition", ex); //$NON-NLS-1$
          Dialogs.showErrorDialog(SubscriptionPanel.this, "Failed to save data set definition", ex, "File error"); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
    }
  };

  /*-+
   *  Inner classes
   *  ~~~~~~~~~~~~~
   */

  private class PropertiesTable extends EditTable
  {
    /**
     * Two free-text columns, Name and Value, sent as generic request properties.
     */
    public PropertiesTable()
    {
      super(new String[]
      {
          "Name", "Value" //$NON-NLS-1$ //$NON-NLS-2$
      });
    }

    protected boolean isAppendable()
    {
      return true;
    }

    @Override
    protected int getColumnWidth(int col)
    {
      // The Name column is held at 100 pixels and the Value column uses the inherited widths.
      return col == 0 ? 100 : super.getColumnWidth(col);
    }

    @Override
    protected int getMaxColumnWidth(int col)
    {
      return col == 0 ? 100 : super.getMaxColumnWidth(col);
    }

    /**
     * Returns null for an empty table, which leaves properties out of the request. A row with
     * either cell null throws an exception naming the 1-based row, which sendRequest shows as a
     * validation error.
     */
    public Element createElement() throws Exception
    {
      if (getRowCount() == 0)
        return null;

      Element exprs = new Element("properties");//$NON-NLS-1$
      for (int i = 0; i < getRowCount(); i++)
      {
        Object[] data = getRowData(i);
        if (data[0] == null || data[1] == null)
          throw new Exception("Invalid property on row " + (i + 1)); //$NON-NLS-1$
        Element expr = new Element("property");//$NON-NLS-1$
        expr.setAttribute("name", data[0].toString());//$NON-NLS-1$
        expr.setText(data[1].toString());
        exprs.addContent(expr);
      }

      return exprs;
    }

    /**
     * Clears the table first, then adds one row per child, using its trimmed name attribute and
     * trimmed text.
     */
    public void populateFromActiveRequest(Element props)
    {
      clear();

      if (props != null)
      {
        for (Element child : CollectionUtils.cast(props.getChildren(), Element.class))
        {
          addRow(child.getAttributeValue("name").trim(), child.getTextTrim());//$NON-NLS-1$
        }
      }
    }

    /**
     * The DMObject load and save hooks do nothing here, and saveProperty reports false.
     */
    public void loadProperty(DMObject obj)
    {
    }

    public boolean saveProperty(DMObject obj)
    {
      return false;
    }
  }

  /**
   * Orders result columns by their "n" attribute ignoring case, so "cpu" comes before "Mem".
   */
  private static class ResultElementComparator implements Comparator<Element>
  {
    public int compare(Element a, Element b)
    {
      String nameA = a.getAttributeValue("n");//$NON-NLS-1$
      String nameB = b.getAttributeValue("n");//$NON-NLS-1$
      return nameA.compareToIgnoreCase(nameB);
    }
  }

  /**
   * One history list entry. toString supplies the list text, and dataModel is the table shown when
   * the entry is selected.
   */
  private static class DataEntry
  {
    private String text;
    /**
     * Stays null for messages that are not DATASET; valueChanged then shows an empty table.
     */
    private DefaultTableModel dataModel;
    private String subject;
    private String customerObjectName;
    private boolean newData = true;

    public String toString()
    {
      return text;
    }
  }

  /**
   * Serves as both renderer and editor for the argument name column. Editing shows the argument
   * name with a "..." button that opens a modal tree of packages, procedures and arguments. OK on
   * an argument leaf builds an ArgumentDescriptor and stops editing; any other outcome cancels.
   */
  private static class ArgDescEditor extends AbstractCellEditor implements TableCellEditor, TableCellRenderer, ActionListener
  {
    private JPanel editorPane;
    private final JLabel title = new JLabel();
    private final JButton btnPopup = new JButton("..."); //$NON-NLS-1$
    private ArgumentDescriptor desc;
    private final DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
    /**
     * Created in setInterfaces, which must run before the "..." button is used.
     */
    private JDialog dialog;

    private final JTree tree = new JTree();
    private final JButton btnOk = new JButton("OK"); //$NON-NLS-1$
    private final JButton btnCancel = new JButton("Cancel"); //$NON-NLS-1$

    public ArgDescEditor()
    {
      editorPane = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[]
      {
          title, Box.createHorizontalGlue(), btnPopup
      });
      btnPopup.setMargin(new Insets(0, 0, 0, 0));
      editorPane.setOpaque(false);
      btnPopup.addActionListener(this);
    }

    public void setInterfaces(WorkArea workArea, DataModel dataModel)
    {
      // The dialog is modal, so dialog.setVisible(true) in actionPerformed returns only after the
      // dialog has been hidden by OK, Cancel or closing.
      dialog = new JDialog(workArea.getDialogParent(), "Select arguments to send", true); //$NON-NLS-1$

      dialog.addWindowListener(new WindowAdapter()
      {
        // Closing the window behaves the same as Cancel.
        public void windowClosing(WindowEvent e)
        {
          dialog.setVisible(false);
          cancelCellEditing();
        }
      });

      dialog.setSize(300, 300);
      JComponent cp = (JComponent) dialog.getContentPane();
      cp.setLayout(new BorderLayout());
      cp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      cp.add(new JScrollPane(tree));

      JPanel p = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[]
      {
          Box.createHorizontalGlue(), btnOk, Box.createHorizontalStrut(5), btnCancel
      });
      p.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
      cp.add(p, BorderLayout.SOUTH);

      btnOk.addActionListener(this);
      btnCancel.addActionListener(this);

      tree.setRootVisible(false);
      tree.setShowsRootHandles(true);
      tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      tree.setCellRenderer(new DMObjectRenderer.DMTreeCellRenderer());

      // Populate tree
      DefaultMutableTreeNode root = new DefaultMutableTreeNode();
      // Only procedures that take arguments appear in the tree. A package node is created on its
      // first such procedure, so packages without any are left out.
      for (DMPackage pkg : dataModel.getAgent().getPackages())
      {
        DefaultMutableTreeNode pkgNode = null;
        for (DMProcedure proc : pkg.getProcedures())
        {
          Collection<DMArgument> args = proc.getArguments();
          if (!args.isEmpty())
          {
            if (pkgNode == null)
            {
              pkgNode = new DefaultMutableTreeNode(pkg);
              SwingUtils.insertSorted(root, pkgNode);
            }

            DefaultMutableTreeNode procNode = new DefaultMutableTreeNode(proc);
            SwingUtils.insertSorted(pkgNode, procNode);
            for (DMArgument arg : args)
            {
              SwingUtils.insertSorted(procNode, new DefaultMutableTreeNode(arg));
            }
          }
        }
      }

      // The root node is hidden and its children show handles, so packages appear as the top
      // level.
      tree.setModel(new DefaultTreeModel(root));
    }

    public Object getCellEditorValue()
    {
      return desc;
    }

    public void actionPerformed(ActionEvent e)
    {
      if (e.getSource() == btnPopup)
      {
        SwingUtils.centreDialog(dialog);
        dialog.setVisible(true);
      }
      else if (e.getSource() == btnCancel)
      {
        dialog.setVisible(false);
        cancelCellEditing();
      }
      else if (e.getSource() == btnOk)
      {
        dialog.setVisible(false);
        DefaultMutableTreeNode node = null;

        if (!tree.isSelectionEmpty())
          node = (DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent();

        // Only an argument leaf counts as a choice. Nothing selected, or a package or procedure
        // node, cancels the edit.
        if (node == null || node.getUserObject() == null || !(node.getUserObject() instanceof DMArgument))
        {
          cancelCellEditing();
        }
        else
        {
          desc = new ArgumentDescriptor();

          DMArgument arg = (DMArgument) node.getUserObject();
          desc.argumentName = arg.getName();
          desc.dataType = arg.getDataType().name();
          desc.isRequired = arg.isRequired();

          // Walks up from the argument to its procedure and then its package to fill in the
          // descriptor's names.
          node = (DefaultMutableTreeNode) node.getParent();

          if (node.getUserObject() instanceof DMProcedure)
            desc.procedureName = ((DMProcedure) node.getUserObject()).getName();

          node = (DefaultMutableTreeNode) node.getParent();

          if (node.getUserObject() instanceof DMPackage)
            desc.packageName = ((DMPackage) node.getUserObject()).getName();

          // Stopping the edit makes ArgumentsTable.editingStopped run.
          stopCellEditing();
        }
      }
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      if (value instanceof ArgumentDescriptor)
      {
        ArgumentDescriptor argDesc = (ArgumentDescriptor) value;

        // For example, an argument "host" of type STRING that is required renders as "host STRING
        // (Required)". Values other than descriptors keep the default text.
        String text = argDesc.argumentName + (argDesc.dataType != null ? " " + argDesc.dataType : "") + (argDesc.isRequired ? " (Required)" : ""); //$NON-NLS-1$

        renderer.setText(text);
      }

      return renderer;
    }

    /**
     * Searches only the direct children of root and returns the first whose rendered label text
     * equals text, or null. Matching works only while the tree renderer's label text equals the
     * object's name.
     */
    protected DefaultMutableTreeNode findPath(DefaultMutableTreeNode root, String text)
    {
      for (int i = 0; i < root.getChildCount(); i++)
      {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) root.getChildAt(i);
        String str = ((JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree, node.getUserObject(), false, false, false, 0, false)).getText();
        if (str.equals(text))
          return node;
      }

      return null;
    }

    /**
     * Clears the tree selection, then tries to reselect the stored argument by going down through
     * package, procedure and argument names. If any step finds nothing, the tree is left with no
     * selection.
     */
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
      tree.clearSelection();

      if (value instanceof ArgumentDescriptor)
      {
        desc = (ArgumentDescriptor) value;
        title.setText(desc.argumentName);

        DefaultMutableTreeNode node = findPath((DefaultMutableTreeNode) tree.getModel().getRoot(), desc.packageName);

        if (node != null)
        {
          node = findPath(node, desc.procedureName);
          if (node != null)
          {
            node = findPath(node, desc.argumentName);
          }
        }

        if (node != null)
        {
          tree.setSelectionPath(new TreePath(node.getPath()));
        }
      }
      else
      {
        desc = null;
        title.setText(""); //$NON-NLS-1$
      }

      return editorPane;
    }
  }

  /**
   * Two-column table of result name and column expression that supplies the request's
   * "expressions" element. The Column cell is edited with an ExpressionCellEditor.
   */
  private static class ExpressionsTable extends EditTable
  {
    private ExpressionCellEditor expEditor;
    private final DataModel dataModel;
    private final WorkArea workArea;

    public ExpressionsTable(DataModel dataModel, WorkArea workArea)
    {
      super(true, new String[]
      {
          "Name", "Column" //$NON-NLS-1$ //$NON-NLS-2$
      }, false);

      this.dataModel = dataModel;
      this.workArea = workArea;

      initUI(true);
    }

    protected boolean isAppendable()
    {
      return true;
    }

    @Override
    protected int getPreferredTableHeight()
    {
      // The initial height is five rows; the table then expands vertically with the form.
      return table.getRowHeight() * 5;
    }

    @Override
    protected boolean shouldExpandVertically()
    {
      return true;
    }

    @Override
    protected int getColumnWidth(int col)
    {
      return col == 0 ? 100 : super.getColumnWidth(col);
    }

    @Override
    protected int getMaxColumnWidth(int col)
    {
      return col == 0 ? 100 : super.getMaxColumnWidth(col);
    }

    @Override
    protected TableCellEditor getCellEditor(int column)
    {
      // The expression editor is created on first use and reused for every row of the Column cell.
      if (column == 1)
      {
        if (expEditor == null)
          expEditor = createExpEditor();
        return expEditor;
      }

      return super.getCellEditor(column);
    }

    protected ExpressionCellEditor createExpEditor()
    {
      return new ExpressionCellEditor(dataModel, workArea, null);
    }

    /**
     * Returns null for an empty table, which sendRequest reports as missing expressions. A null
     * cell throws an exception naming the 1-based row.
     */
    public Element createElement() throws Exception
    {
      if (getRowCount() == 0)
        return null;

      Element exprs = new Element("expressions");//$NON-NLS-1$
      for (int i = 0; i < getRowCount(); i++)
      {
        Object[] data = getRowData(i);
        if (data[0] == null || data[1] == null)
          throw new Exception("Invalid expression on row " + (i + 1)); //$NON-NLS-1$
        Element expr = new Element("expression");//$NON-NLS-1$
        expr.setAttribute("name", data[0].toString());//$NON-NLS-1$
        expr.setText(data[1].toString());
        exprs.addContent(expr);
      }

      return exprs;
    }

    /**
     * Replaces the rows with one row per result column, with the column name mapped to
     * "proc.column", followed by the fixed underscore rows. For example, procedure "p" with column
     * "a" gives ("a", "p.a"), ("_exit", "p._exit") and so on. "_arguments" is added only when the
     * procedure takes arguments.
     */
    public void loadColumns(DMProcedure proc)
    {
      clear();

      for (DMColumn col : proc.getResultColumns())
      {
        addRow(col.getText(), proc.getName() + "." + col.getText()); //$NON-NLS-1$
      }
      addRow("_exit", proc.getName() + "." + "_exit"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      addRow("_executetime", proc.getName() + "." + "_executetime"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      addRow("_errorcode", proc.getName() + "." + "_errorcode"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      addRow("_errortext", proc.getName() + "." + "_errortext"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      if (!proc.getArguments().isEmpty())
        addRow("_arguments", proc.getName() + "." + "_arguments"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Reads the file format, in which name and text are attributes. Elements missing either
     * attribute are skipped.
     */
    public void loadExpressions(List<Element> elementList)
    {
      clear();

      for (Element elt : elementList)
      {
        String name = elt.getAttributeValue("name");//$NON-NLS-1$
        String text = elt.getAttributeValue("text");//$NON-NLS-1$

        if (name != null && text != null)
          addRow(name, text);
      }
    }

    /**
     * Writes each row in the file format, with the expression in a "text" attribute.
     */
    public void populateFlashlightExpressions(Element rootElt)
    {
      for (int i = 0; i < getRowCount(); i++)
      {
        Object[] data = getRowData(i);
        Element elt = new Element("expression");//$NON-NLS-1$
        elt.setAttribute("name", data[0].toString());//$NON-NLS-1$
        elt.setAttribute("text", data[1].toString());//$NON-NLS-1$
        rootElt.addContent(elt);
      }
    }

    /**
     * Reads the request format, in which the expression is the element's trimmed text.
     */
    public void populateFromActiveRequest(Element expressions)
    {
      clear();

      for (Element child : CollectionUtils.cast(expressions.getChildren(), Element.class))
      {
        addRow(child.getAttributeValue("name").trim(), child.getTextTrim());//$NON-NLS-1$
      }
    }

    public void loadProperty(DMObject obj)
    {
    }

    public boolean saveProperty(DMObject obj)
    {
      return false;
    }

    /**
     * Narrows the expression editor's scope to the chosen package.
     */
    public void setPackage(DMPackage pkg)
    {
      expEditor.setScope(pkg);
    }
  }

  /**
   * Describes the argument picked in ArgDescEditor. toString returns only the argument name, which
   * is what ArgumentsTable.createElement sends as the name.
   */
  private static class ArgumentDescriptor
  {
    public String packageName;
    public String procedureName;
    public String argumentName;

    public boolean isRequired;
    public String dataType;

    public String toString()
    {
      return argumentName;
    }
  }

  /**
   * Two-column table of procedure argument and value that supplies the request's "arguments"
   * element. Column 0 uses one shared ArgDescEditor for both rendering and editing.
   */
  private static class ArgumentsTable extends EditTable implements CellEditorListener
  {
    private ArgDescEditor argEditor;

    public ArgumentsTable()
    {
      super(true, new String[]
      {
          "Name", "Value" //$NON-NLS-1$ //$NON-NLS-2$
      }, false);
      super.initUI(true);
    }

    public void setInterfaces(WorkArea wa, DataModel dm)
    {
      argEditor.setInterfaces(wa, dm);
    }

    protected boolean isAppendable()
    {
      return true;
    }

    @Override
    protected TableCellEditor getCellEditor(int column)
    {
      // The shared editor is created on first use by either getCellEditor or getCellRenderer, and
      // this table listens to it.
      switch (column)
      {
        case 0:
          if (argEditor == null)
          {
            argEditor = new ArgDescEditor();
            argEditor.addCellEditorListener(this);
          }
          return argEditor;
      }

      return super.getCellEditor(column);
    }

    @Override
    protected TableCellRenderer getCellRenderer(int column)
    {
      switch (column)
      {
        case 0:
          if (argEditor == null)
          {
            argEditor = new ArgDescEditor();
            argEditor.addCellEditorListener(this);
          }
          return argEditor;
      }

      return super.getCellRenderer(column);
    }

    /**
     * After an argument is chosen, any value cell that is not a String, whether null or a String
     * array, is set to "".
     */
    public void editingStopped(ChangeEvent e)
    {
      int row = table.getSelectedRow();
      int col = table.getSelectedColumn();

      // The blank value means a fresh row does not fail createElement's null check.
      if (col == 0 && !(table.getValueAt(row, 1) instanceof String))
        tableModel.setValueAt("", row, 1); //$NON-NLS-1$
    }

    public void editingCanceled(ChangeEvent e)
    {
    }

    public void loadProperty(DMObject obj)
    {
    }

    public boolean saveProperty(DMObject obj)
    {
      return false;
    }

    /**
     * Returns null for an empty table. A String array value becomes one "value" child per element;
     * any other value is written as text. A null cell throws an exception naming the 1-based row.
     */
    public Element createElement() throws Exception
    {
      if (getRowCount() == 0)
        return null;

      Element elt = new Element("arguments");//$NON-NLS-1$
      for (int i = 0; i < getRowCount(); i++)
      {
        Element arg = new Element("argument");//$NON-NLS-1$
        Object[] rowData = getRowData(i);

        if (rowData[0] == null || rowData[1] == null)
          throw new Exception("Invalid argument on row " + (i + 1)); //$NON-NLS-1$

        arg.setAttribute("name", rowData[0].toString());//$NON-NLS-1$
        if (rowData[1] instanceof String[])
        {
          String[] values = (String[]) rowData[1];
          for (int j = 0; j < values.length; j++)
          {
            Element valElt = new Element("value"); //$NON-NLS-1$
            valElt.setText(values[j]);
            arg.addContent(valElt);
          }
        }
        else
        {
          arg.setText(rowData[1].toString());
        }
        elt.addContent(arg);
      }

      return elt;
    }

    /**
     * The reverse of createElement: an argument with child elements becomes a String array row.
     * For example, two value children "a" and "b" give the value ["a", "b"]. The name cell is
     * filled with a plain String, not an ArgumentDescriptor.
     */
    public void populateFromActiveRequest(Element args)
    {
      clear();
      if (args != null)
      {
        for (Element child : CollectionUtils.cast(args.getChildren(), Element.class))
        {
          int childCount = child.getChildren().size();
          if (childCount > 0)
          {
            String[] vals = new String[childCount];
            for (int j = 0; j < childCount; j++)
            {
              Element val = (Element) child.getChildren().get(j);
              vals[j] = val.getTextTrim();
            }
            addRow(child.getAttributeValue("name").trim(), vals);//$NON-NLS-1$
          }
          else
          {
            addRow(child.getAttributeValue("name").trim(), child.getTextTrim());//$NON-NLS-1$
          }
        }
      }
    }
  }

  /**
   * Empties the map shared by every panel. Open subject lists change only when setSubjectList next
   * runs.
   */
  public static void clearSubscriptions()
  {
    subjectMap.clear();
  }
}
