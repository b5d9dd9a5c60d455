/*
 * Provides the Swing front end for connecting to a remote agent, downloading its configuration
 * into the DataModel and uploading local edits back to it. The connect dialog picks a location and
 * edition and can run local discovery, and its OK button leads to connect(). After a connection is
 * made, loadRemoteConfig() fills the model and installs a ChangeManager listener to record edits.
 * uploadConfig() reads the recorded changes from that ChangeManager, validates them, sends each as
 * a message and waits for its matching response, then reloads the configuration. disconnect()
 * undoes the listener, alarm subscription and connection in that order.
 */
package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.aardvark.ConnectManager;
import com.raldaro.adk.aardvark.GlobalSettings;
import com.raldaro.adk.aardvark.alarmcache.AlarmCache;
import com.raldaro.adk.aardvark.datamodel.ChangeManager;
import com.raldaro.adk.aardvark.datamodel.DMAgent;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.datamodel.DataModelException;
import com.raldaro.adk.aardvark.datamodel.RemoteDefinitionHandler;
import com.raldaro.adk.aardvark.ui.editors.PropertySheet;
import com.raldaro.adk.aardvark.ui.help.JHelpButton;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.aardvark.ui.swing.UIConstants;
import com.raldaro.adk.comm.CommsException;
import com.raldaro.adk.comm.CommunicationsServiceImpl;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageListener;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.comm.client.DiscoveryListener;
import com.raldaro.adk.comm.client.ErrorMessageListener;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.constants.GeneralConstants;
import com.raldaro.adk.runtime.service.license.Edition;
import com.raldaro.adk.util.log.Log;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * Acts as the listener for every button in both dialogs, telling them apart by event source, and
 * as the DiscoveryListener that collects agents found by local discovery.
 */
public class AgentConnector implements ActionListener, DiscoveryListener
{
	private static final Log log = new Log(AgentConnector.class.getName());

	/**
	 * Edition suffixes are appended to a bare location before connecting and stored with it, so
	 * the saved location (for example "agenthost,SoSS") can later select the matching radio button
	 * again.
	 */
	public static final String ENTERPRISE_EDITION = ",Enterprise";
    public static final String SOSS_EDITION = ",SoSS";
    public static final String PLUGIN_EDITION = ",SSMS Plugin";
    public static final String SOO_EDITION = ",SoO";
    public static final String TSS_EDITION = ",TSS";
	/**
	 * GlobalSettings key holding the last location that connected, including any edition suffix
	 * appended by connect().
	 */
	private static final String SETTING_LOCATION = "GlobalSetting_Location";

	private WorkArea workArea;
	private DataModel dataModel;
	/**
	 * Installed as a DataModel listener by loadRemoteConfig() and read by uploadConfig() to
	 * collect pending changes; null until a configuration has been loaded, and reset to null on
	 * disconnect.
	 */
	private ChangeManager remoteUpdater;
	/** Agents found by local discovery. */
	List<String> discoveredAgents = new ArrayList<String>(100);

	protected JDialog connectDialog;
	protected JComboBox<String>  cmbLocation = new JComboBox<String>();
	protected JRadioButton radioSoSS = new JRadioButton("Desktop Edition");
    protected JRadioButton radioEnterprise = new JRadioButton("Enterprise Edition");
    protected JRadioButton radioSSMSPlugin = new JRadioButton("SSMS Plugin Edition");
    protected JRadioButton radioSoO = new JRadioButton("SoO Edition");
    protected JRadioButton radioTSS = new JRadioButton("TSS Edition");
	protected JButton btnDiscover = new JButton("Discover");
    protected JButton btnOk = new JButton("OK");
	protected JButton btnCancel = new JButton("Cancel");

	protected JDialog configDialog;
	protected JTable configList = new JTable();
	protected JButton btnClose = new JButton("Close");
	protected JButton btnDetails = new JButton("Details");
    protected JCheckBox chkReloadMod = new JCheckBox(
        "Only reload modified documents(not entire config)");
    protected JCheckBox chkCloseAutomatically = new JCheckBox("Close automatically on successful update");
    protected MessagePropsPanel msgPane = new MessagePropsPanel();
    /**
     * Its maximum is set to the number of updates in uploadConfig(), and it advances by one for
     * each update the agent confirms.
     */
    protected JProgressBar progress = new JProgressBar();

    /**
     * When false, connect() opens the connection but does not download the agent configuration.
     */
    private boolean loadConfig = true;

    /**
     * Set when the connect dialog is cancelled and cleared each time the dialog is shown; volatile
     * so other threads polling isCancelled() see the change.
     */
    private volatile boolean cancelled = false;

    /**
     * Set when connect() catches a CommsException.
     */
    private volatile boolean failed = false;
    private ButtonGroup buttonGroup;

    /**
     * Chosen from the selected edition just before the discovery thread starts, which then reads
     * it.
     */
    private int discoveryPort;

	/**
	 * Creates the connector and its dialogs.
	 *
	 * @param work The work area
	 * @param model The data model
	 */
	public AgentConnector(WorkArea work, DataModel model)
	{
		if (log.isDebug()) log.debug("Initializing AgentToolbar");

		workArea = work;
		dataModel = model;
		// The connect dialog is built before the config dialog, but the two do not depend on each
		// other; both reuse the button fields above, so the constructor must run them before any
		// action can fire.
		initConnectDialog();
		initConfigDialog();
	}

    public void setLoadConfig(boolean loadConfig)
    {
       this.loadConfig = loadConfig;
    }

	protected void initConnectDialog()
	{
		// Modal, so setVisible(true) in showConnectDialog() blocks until OK, Cancel or Escape
		// hides the dialog.
		connectDialog = new JDialog(workArea.getDialogParent(), "Connect to remote agent", true);
		JPanel cp = (JPanel)connectDialog.getContentPane();
		cp.setLayout(new BoxLayout(cp, BoxLayout.Y_AXIS));
		cp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		JLabel lblLocation = new JLabel("Location:");
		lblLocation.setLabelFor(cmbLocation);
		lblLocation.setDisplayedMnemonic('L');
		cmbLocation.setEditable(true);
		SwingUtils.setComponentSize(cmbLocation,UIConstants.DEFAULT_COMBO_BOX_SIZE);
		cp.add(SwingUtils.makePanel(0,
			new Component[]{Box.createHorizontalStrut(10), lblLocation, Box.createHorizontalStrut(5),
			Box.createHorizontalGlue(), cmbLocation}));
		cp.add(Box.createVerticalStrut(5));
        // Grouping the radio buttons makes them exclusive, so the edition checks in
        // actionPerformed() and showConnectDialog() see at most one selected.
        buttonGroup = new ButtonGroup();
        buttonGroup.add(radioSoSS);
        buttonGroup.add(radioEnterprise);
        buttonGroup.add(radioSSMSPlugin);
        buttonGroup.add(radioSoO);
        buttonGroup.add(radioTSS);
        cp.add(SwingUtils.makePanel(0, new Component[]{
            radioSoSS, Box.createHorizontalGlue()}));
        cp.add(SwingUtils.makePanel(0, new Component[]{
            radioEnterprise, Box.createHorizontalGlue()}));
        cp.add(SwingUtils.makePanel(0, new Component[]{
            radioSSMSPlugin, Box.createHorizontalGlue()}));
        cp.add(SwingUtils.makePanel(0, new Component[]{
            radioSoO, Box.createHorizontalGlue()}));
        cp.add(SwingUtils.makePanel(0, new Component[]{
        		radioTSS, Box.createHorizontalGlue()}));
        cp.add(Box.createVerticalStrut(5));
		cp.add(SwingUtils.makePanel(0,
			new Component[]{btnDiscover, Box.createHorizontalGlue(),
            btnOk, Box.createHorizontalStrut(5), btnCancel}));

		cp.getRootPane().setDefaultButton(btnOk);
		btnOk.addActionListener(this);
		btnCancel.addActionListener(this);
		btnDiscover.addActionListener(this);
		btnDiscover.setMnemonic('D');
		btnOk.setMnemonic('O');
		btnCancel.setMnemonic('C');
		SwingUtils.mapEscToDispose(connectDialog);

		connectDialog.pack();
		connectDialog.setResizable(false);
	}


	protected void initConfigDialog()
	{
		// This cast requires the WorkArea to be a JFrame; the same cast is used again to center
		// both dialogs.
		configDialog = new JDialog((JFrame)workArea, "Remote configuration update", true);
		JPanel cp = (JPanel)configDialog.getContentPane();
		cp.setLayout(new BoxLayout(cp, BoxLayout.Y_AXIS));
		cp.setBorder(BorderFactory.createEmptyBorder(5, 3, 3, 3));
		cp.add(SwingUtils.makePanel(0, new Component[]{
			new JLabel("The following configuration changes will be made to the remote agent:"),
			Box.createHorizontalGlue()}));
		DefaultTableColumnModel tcm = new DefaultTableColumnModel();
		TableColumn tc = new TableColumn(0, 30);
		tc.setMaxWidth(30);
		tc.setMinWidth(30);
		tc.setResizable(false);
		// Renders the status column: a tick or cross Icon once an update has been answered, any
		// other value as text, and a blank cell for the null each row starts with.
		tc.setCellRenderer(new DefaultTableCellRenderer()
			{
                @Override
				protected void setValue(Object value)
				{
					setText("");
					setIcon(null);
					if (value instanceof Icon)
						setIcon((Icon)value);
					else if (value != null)
						setText(value.toString());
				}
			});
		tc.setHeaderValue("");
		tcm.addColumn(tc);
		tc = new TableColumn(1, 70);
		tc.setHeaderValue("Action");
		tc.setMaxWidth(70);
		tcm.addColumn(tc);
		tc = new TableColumn(2, 300);
		tc.setHeaderValue("XPath");
		tcm.addColumn(tc);
		// Only three columns are configured even though the table model has four; with
		// auto-creation off, column 3 (the change descriptor) stays hidden but readable by the
		// Details button.
		configList.setColumnModel(tcm);
		configList.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		configList.setAutoCreateColumnsFromModel(false);

		JScrollPane configListScrollPane = new JScrollPane(configList);
		configListScrollPane.setPreferredSize(new Dimension(500, 300));
		((JComponent)configList.getTableHeader().getDefaultRenderer()).
			setPreferredSize(new Dimension(0, 16));

		cp.add(configListScrollPane);
		cp.add(Box.createVerticalStrut(3));
		cp.add(SwingUtils.makePanel(0, new Component[]{btnDetails, Box.createHorizontalGlue()}));
		cp.add(Box.createVerticalStrut(3));
		cp.add(SwingUtils.makePanel(0, new Component[]{chkReloadMod, Box.createHorizontalGlue()}));
		chkReloadMod.setSelected(true);
		cp.add(SwingUtils.makePanel(0, new Component[]{chkCloseAutomatically, Box.createHorizontalGlue()}));
		String value = GlobalSettings.getValue("ShowUpdatesCompletedMessage");
		// The checkbox starts selected only when the completion message is explicitly turned off
		// in the settings; a missing setting leaves it unchecked.
		chkCloseAutomatically.setSelected((value != null) && value.equalsIgnoreCase(GeneralConstants.BOOLEAN_FALSE));
		cp.add(Box.createVerticalStrut(3));
        cp.add(SwingUtils.makeHorizontalSeparator());
        cp.add(Box.createVerticalStrut(3));
        cp.add(progress);
        cp.add(Box.createVerticalStrut(3));
		cp.add(SwingUtils.makeHorizontalSeparator());
		cp.add(Box.createVerticalStrut(3));
		cp.add(SwingUtils.makePanel(0,
			new Component[]{Box.createHorizontalGlue(), btnClose, Box.createHorizontalStrut(5), new JHelpButton("UploadDialog")}));

		btnClose.setMnemonic('C');
		btnClose.addActionListener(this);
		btnDetails.addActionListener(this);
		SwingUtils.mapEscToDispose(configDialog);

		// This size is only a starting value, because uploadConfig() calls pack() before showing
		// the dialog.
		configDialog.setSize(400, 300);
		configDialog.setResizable(false);
	}

    public void disconnect(String reason)
    {
        // Closes the connection and also clears the loaded configuration from the work area.
        disconnect(false, reason);
    }

    /**
     * Checks if is cancelled.
     *
     * @return true, if is cancelled
     */
    public boolean isCancelled()
    {
        return cancelled;
    }

    /**
     * Checks if is failed.
     *
     * @return true, if is failed
     */
    public boolean isFailed()
    {
        return failed;
    }

    /**
	 * Disconnects from any connection that is open.
	 */
	public void disconnect(boolean keepConfig, String reason)
	{
        // Teardown order: stop alarm updates first, then detach the change tracker so the close
        // and any model reset are not recorded as changes, then close the connection and clear
        // subscription details.
        AlarmCache.getInstance().unsubscribe();
        if (remoteUpdater != null)
        {
		    dataModel.removeDataModelListener(remoteUpdater);
            remoteUpdater = null;
        }
		ConnectManager.closeConnection(reason);
		SubscriptionDetail.getInstance().clear();
        // With keepConfig true, the downloaded configuration stays open in the work area after the
        // connection is gone.
        if (!keepConfig)
        {
		    workArea.closeAgent(false);
		    workArea.setEditingMode(0);

        }
	}


    /**
     * Show connect dialog.
     */
	public void showConnectDialog()
	{
		cancelled = false;

		// The saved value is split at its first comma; for example, "agenthost,TSS" selects the
		// TSS radio button and leaves "agenthost" as the location. A value with no comma, or one
		// that starts with a comma, is added unchanged and no radio selection is made.
		String location = GlobalSettings.getValue(SETTING_LOCATION);
		if (location != null && location.length() > 0)
		{
            int index=location.indexOf(",");
            if ( index > 0)
            {
                radioSoSS.setSelected(location.contains(SOSS_EDITION));
                radioEnterprise.setSelected(location.contains(ENTERPRISE_EDITION));
                radioSSMSPlugin.setSelected(location.contains(PLUGIN_EDITION));
                radioSoO.setSelected(location.contains(SOO_EDITION));
                radioTSS.setSelected(location.contains(TSS_EDITION));
                location=location.substring(0, index);
            }

			// addItem appends, so the stored location is added again each time the dialog is
			// opened.
			cmbLocation.addItem(location);
		}

        // Centers the dialog over the main frame: x = frame x + (frame width - dialog width) / 2,
        // so a frame at x=100 and 800 wide with a 300-wide dialog gives x=350; y is found the same
        // way.
        connectDialog.setLocation((((JFrame)workArea).getLocation().x + (((JFrame)workArea).getSize().width - connectDialog.getSize().width) / 2),
                (((JFrame)workArea).getLocation().y + (((JFrame)workArea).getSize().height - connectDialog.getSize().height) / 2));

		connectDialog.setEnabled(true);
		// Blocks here because the dialog is modal; by the time this returns, any OK-triggered
		// connect() has already run.
		connectDialog.setVisible(true);
	} // showConnectDialog

    @Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == btnCancel)
		{
			cancelled = true;
			connectDialog.setVisible(false);
		}
		else if (e.getSource() == btnOk)
		{
            // A blank or missing location shows an error and returns while the dialog is still
            // open, so the user can correct it.
            if (cmbLocation.getSelectedItem() == null
                    || cmbLocation.getSelectedItem().toString().trim().length() == 0)
            {
                Dialogs.showErrorDialog(connectDialog, "The agent location must not be empty.", "", "Connection Error");
                return;
            }

			// connect() runs synchronously on the event thread, so the dialog is disabled until it
			// returns and then hidden.
			connectDialog.setEnabled(false);
            // Enterprise is the default edition, used both when its own button is selected and
            // when no button is selected at all.
            Edition edition = Edition.ENTERPRISE;
            if (radioSoSS.isSelected())
            {
                edition = Edition.SOSS;
            }
            else if (radioSoO.isSelected())
            {
                edition = Edition.SOO;
            }
            else if (radioSSMSPlugin.isSelected())
            {
                edition = Edition.SSMS;
            }
            else if (radioTSS.isSelected())
            {
                edition = Edition.TSS;
            }
			connect(cmbLocation.getSelectedItem().toString(), true, edition);
			connectDialog.setVisible(false);
		}
		else if (e.getSource() == btnClose)
		{
			configDialog.setVisible(false);
		}
		else if (e.getSource() == btnDetails)
		{
			if (configList.getSelectedRow() < 0)
				return;
			// Column 3 is the hidden model column where uploadConfig() stores each row's change
			// descriptor.
			ChangeManager.ConfigurationChangeDescriptor desc =
				(ChangeManager.ConfigurationChangeDescriptor)
					configList.getModel().getValueAt(configList.getSelectedRow(), 3);
			if (desc == null)
				return;
			// Builds the same update message that the upload thread sends, so the user sees
			// exactly what will go to the agent.
			msgPane.setMessage(desc.createConfigurationUpdateMessage());
			Dialogs.showPanelDialog(configDialog, "Configuration message properties", msgPane);
        }
		else if (e.getSource() == btnDiscover)
		{
            // do local discovery if possible
            discoveryPort=CommunicationsServiceImpl.ENTERPRISE_COMMS_PORT;

            // The discovery port follows the selected edition and falls back to the Enterprise
            // port, in the same order as the edition checks for OK.
            if (radioSoSS.isSelected())
            {
                discoveryPort=CommunicationsServiceImpl.SOSS_COMMS_PORT;
            }
            else if (radioSoO.isSelected())
            {
                discoveryPort=CommunicationsServiceImpl.SOO_COMMS_PORT;
            }
            else if (radioSSMSPlugin.isSelected())
            {
                discoveryPort=CommunicationsServiceImpl.SSMS_COMMS_PORT;
            } else if (radioTSS.isSelected()) {
            	
            	discoveryPort=CommunicationsServiceImpl.TSS_COMMS_PORT;
            }
            // The whole dialog is disabled while discovery runs, so no second discovery or connect
            // can start; the thread enables it again when it finishes.
            SwingUtils.enableAllChildren(connectDialog, false);

            new Thread(new Runnable(){

                public void run()
                {
                    // discoverLocalAgents calls discoveredAgent() on this object for each agent it
                    // finds, which fills this list; it is then sorted and replaces the combo box
                    // entries.
                    discoveredAgents.clear();

                    ConnectManager.discoverLocalAgents(discoveryPort, AgentConnector.this);
                    Collections.sort(discoveredAgents);
                    cmbLocation.removeAllItems();
                    for (String dAgent : discoveredAgents)
{
						cmbLocation.addItem(dAgent);
}
                    SwingUtils.enableAllChildren(connectDialog, true);

                }
            }, "Discovery").start();
		}
	} // actionPerformed

	/**
	 * Discovered agent.
	 *
	 * @param connectString the connect string
	 */
	public void discoveredAgent(String connectString)
	{
	    // Called back during ConnectManager.discoverLocalAgents; results are only used after that
	    // call returns.
	    discoveredAgents.add(connectString);
	}

	/**
	 * Connects to a remote agent.
	 *
	 * @param location The location string to use in establishing the connection
     * @param reportError If true, then a user friendly error dialog will pop up on
     * failure to connect.
     * @param edition The edition of the agent to connect to.
	 */
	public void connect(String location, boolean reportError, Edition edition)
	{
		// An existing connection is closed only after the user agrees, and that also clears the
		// loaded configuration; if the user declines, nothing changes.
		if (ConnectManager.getConnection() != null)
		{
			if (Dialogs.showQuestionDialog(workArea.getDialogParent(),
					"This will disconnect from the current agent.\nAre you sure?", "New agent connection"))
				disconnect("connecting again");
			else
				return;
		}

        long start = System.currentTimeMillis();
		try
		{
            String modifiedLocation = location;

            // add edition suffix to location if not explicitly specified, e.g. "localhost,Enterprise"
            if(modifiedLocation.indexOf(":") < 0 && modifiedLocation.indexOf(",") < 0)
            {
                   switch (edition)
                   {
                        case ENTERPRISE:
                            modifiedLocation += ENTERPRISE_EDITION;
                            break;
                        case SOSS:
                            modifiedLocation += SOSS_EDITION;
                            break;
                        case SSMS:
                            modifiedLocation += PLUGIN_EDITION;
                            break;
                        case SOO:
                            modifiedLocation += SOO_EDITION;
                            break;
                        case TSS:
                        	modifiedLocation += TSS_EDITION;
                        	break;
						default:
							break;
                   }
            }

			if (ConnectManager.connect(modifiedLocation))
			{
				// Saving only after a successful connect means showConnectDialog() offers the last
				// working location next time.
				GlobalSettings.setValue(SETTING_LOCATION, modifiedLocation);
			  	// add listener for shutdown messages from agent.
				ConnectManager.getConnection().addMessageListener(
					new MessageListener()
					{
						@Override
						public Message processMessage(Message msg)
						{
							// On an AGENT_STATUS_UPDATE whose status is "shutdown" (case ignored),
							// the user is told and the local side disconnects, clearing the
							// configuration. Returning null sends no reply.
							if (msg.getMessageType().equals(MessageType.AGENT_STATUS_UPDATE) &&
								msg.getProperty("status").equalsIgnoreCase("shutdown"))
							{
								Dialogs.showInfoDialog(Dialogs.getMainDialog(workArea),
									"The connected agent has been shut down remotely.\n" +
									"Closing off local connection.", "Connection lost");
								disconnect("agent shut down");
							}
							return null;
						}
					});


				// try to add error handler for privilege issues
				ConnectManager.getConnection().addErrorMessageListener(new ErrorMessageListener()
				{

					@Override
					public void errorMessageReceived(Message msg)
					{
						// Insufficient-privilege responses show only their ErrorInformation text,
						// general error responses show the whole message, and any other type is
						// reported by its type name.
						if (msg.getMessageType() == MessageType.INSUFFICIENT_PRIVILEGES_RESPONSE)
							Dialogs.showErrorDialog(
									Dialogs.getMainDialog(workArea),
									msg.getProperty("ErrorInformation"),
									"Error");

						else if (msg.getMessageType() == MessageType.ERROR_RESPONSE)
							Dialogs.showErrorDialog(
									Dialogs.getMainDialog(workArea),
									msg, "Error");

						// unexpected error response.
						else
							Dialogs.showErrorDialog(
								Dialogs.getMainDialog(workArea),
								"Unexpected error response of type "
										+ msg.getMessageType(), "Error");
					}
				});

				if (loadConfig)
                {
                    // Runs before the alarm cache is initialized, so the cache is built from the
                    // freshly downloaded model.
                    loadRemoteConfig(false);
                }

				// refresh alarm cache and subscribe listener
				AlarmCache aCache = AlarmCache.getInstance();
				aCache.initialize(dataModel);
				aCache.subscribe();
                // Elapsed time shown in seconds with two decimals; for example, 1234 ms gives
                // "1.23s". Because the integer digit is optional in "#.00s", 500 ms gives ".50s".
                long duration=System.currentTimeMillis()-start;
                double secs = duration / 1000.0;
                DecimalFormat format=new DecimalFormat("#.00s");
                workArea.displayStatus("Connected in " + format.format(secs));
			}
		}
		catch (CommsException ex)
		{
			// Only CommsException is handled here: it is logged, shown when reportError is true,
			// and sets failed.
			log.error("Failed to connect to agent at " + ConnectManager.getConnectionURL(), ex);
			if (reportError)
			{
                Dialogs.showErrorDialog(Dialogs.getMainDialog(workArea), "Failed to connect to agent", ex, "Connection error");
			}
            failed = true;
		}
	} // connect

	/**
	 * Loads the remote agent configuration
     * @param modifiedOnly if true, only modified configuration documents will be reloaded.
	 */
	public void loadRemoteConfig(final boolean modifiedOnly)
	{
        // Closes the open dialog in the work area before the model behind it is replaced or
        // reloaded.
        workArea.closeDialog();

		Dialogs.executeWithWaitingDialog(
			new Runnable()
			{
				@Override
				public void run()
				{

					try
					{
						// A dropped connection is turned into an exception so the catch below
						// reports it and closes the connection with that reason.
						if (!ConnectManager.getConnection().isConnected())
						{
                            throw new Exception("Connection failed : " +
                                    ConnectManager.getConnection().getDisconnectReason());
						}

						RemoteDefinitionHandler definitionHandler =
							new RemoteDefinitionHandler(ConnectManager.getConnection());

						DMAgent agent = null;

                        // Partial reload: only top-level file-root children modified anywhere in
                        // their subtree are fetched again and loaded in place. Tree expansion is
                        // saved beforehand and restored later on the event thread.
                        if (modifiedOnly)
                        {
                            workArea.saveTreeState();
                            agent = dataModel.getAgent();
                            // choose which configuration to reload, if any!
                            for (DMObject child: agent.getChildren())
                            {
                                if (dataModel.isModifiedRecursive(child) && child.isFileRoot())
                                {
                                    PersistentDefinition childDefn = null;
                                    try
                                    {
                                        childDefn = definitionHandler.loadPersistentDefinition(child.getDefinitionPath());
                                        childDefn.resolveChildren(true);
                                    }
                                    catch (DataModelException dme)
                                    {
                                        // If any single document fails to load, the handler is
                                        // closed and a full reload is started instead; that call
                                        // opens its own waiting dialog and this run stops.
                                        Dialogs.showSimpleErrorDialog(Dialogs.getMainDialog(workArea),
                                            "Unable to reload modified configuration only.\n" +
                                            "All agent configuration will be reloaded", "Configuration error");
                                        definitionHandler.close();
                                        loadRemoteConfig(false);
                                        return;
                                    }

                                    child.load(childDefn);
                                    dataModel.fireDataModelStructureChange(child, false);
                                }
                            }
                            // Modified flags are cleared because the reloaded documents now match
                            // the agent.
                            dataModel.resetModifiedFlags();
                            SwingUtilities.invokeLater(new Runnable()
                              {
                                public void run()
                                {
                                  workArea.restoreTreeState();
                                }
                              });
                        }
                        else
                        {
                            // Full reload builds a new agent from the root agent definition, marks
                            // it remote and replaces the model's agent.
                            agent = new DMAgent(definitionHandler.loadPersistentDefinition(DefinitionPathConstants.AGENT));
                            agent.setRemote(true);
					        dataModel.setAgent(agent);

                        }
						definitionHandler.close();

						// A new ChangeManager is installed after each load, so it only records
						// edits made since this download and uploadConfig() sends just those.
						if (remoteUpdater != null)
						{
							dataModel.removeDataModelListener(remoteUpdater);
							remoteUpdater = null;
						}
						remoteUpdater = new ChangeManager(dataModel);
						dataModel.addDataModelListener(remoteUpdater);
                        workArea.setEditingMode(3);

						// Load errors that do not abort the download are collected on the agent
						// and reported together; an empty string means there were none.
						String errors = agent.getLoadErrors().toString();
						if (errors.length() > 0)
						{
							log.error("One or more errors occurred whilst retrieving remote " +
								"agent configuration.\n" + errors);
							Dialogs.showErrorDialog(Dialogs.getMainDialog(workArea),
								"Configuration Download Error", errors, "Configuration Download Error");
						}
					}
					catch (Exception ex)
					{
						log.error("Failed to retrieve remote agent configuration.", ex);
                        Dialogs.showErrorDialog(Dialogs.getMainDialog(workArea),
                            "Failed to retrieve remote agent configuration", ex, "Connection error");
                        // Any failure while downloading also drops the connection, passing the
                        // exception text as the reason.
                        ConnectManager.closeConnection(ex.getLocalizedMessage());
					}
				}
			}, workArea, "Receiving Agent Configuration");
	} // loadRemoteConfig

	/**
	 * Uploads the current agent configuration.
	 */
	public void uploadConfig()
	{
        if (log.isDebug()) log.debug("uploadConfig()");

		// With no connection, this returns without doing anything.
		if (ConnectManager.getConnection() == null)
			return;

		// Commits any edits pending in the open property sheet, so they reach the model and are
		// recorded as changes before they are collected.
		if (workArea.getCurrent() instanceof PropertySheet)
			((PropertySheet)workArea.getCurrent()).saveProperties();

		final List<ChangeManager.ConfigurationChangeDescriptor> configUpdates =
			new ArrayList<ChangeManager.ConfigurationChangeDescriptor>();
        if (log.isDebug()) log.debug("uploadConfig() - before first dialog");
		// The Runnable cannot throw the checked exception, so it is passed back through this
		// reference and handled once the waiting dialog returns.
		final AtomicReference<DataModelException> exRef =
            new AtomicReference<DataModelException>(null);
        Dialogs.executeWithWaitingDialog(
            new Runnable()
            {
                public void run()
                {
                    try
                    {
                        remoteUpdater.getConfigurationChanges(configUpdates);
                    }
                    catch (DataModelException e)
                    {
                    	exRef.set(e);
                    }
                    if (log.isDebug()) log.debug("uploadConfig() - after first run()");
                }
            }, workArea, "Validating Configuration");
        if (log.isDebug()) log.debug("uploadConfig() - after first dialog");
        if (exRef.get() != null)
        {
            String msg = "Failed to retrieve configuration changes";
            log.error(msg, exRef.get());
            Dialogs.showErrorDialog(workArea.getDialogParent(), msg, exRef.get(), "Upload Configuration Error");
            return;
        }

        // With nothing to upload, the user is offered a full refresh, and modified flags are
        // cleared whether or not they accept.
        if (configUpdates.isEmpty())
        {
            if (Dialogs.showQuestionDialog(workArea.getDialogParent(),
                "There are no changes to upload.  Would you like to refresh " +
                        "Aardvark's configuration from the agent?", "Refresh configuration?"))
            {
                loadRemoteConfig(false);
            }
            dataModel.resetModifiedFlags();
            return;
        }

		final AtomicBoolean valid = new AtomicBoolean(true);
        // Keeps the validation exception so its message can be shown in the confirmation question
        // below.
        final DMEHolder dmeHolder = new DMEHolder();
        if (log.isDebug()) log.debug("uploadConfig() - before second dialog");
        Dialogs.executeWithWaitingDialog(
            new Runnable()
            {
                public void run()
                {
                    try
                    {
                        dataModel.getAgent().validate();
                        valid.set(true);
                    }
                    catch (DataModelException ex)
                    {
                        dmeHolder.setDataModelException(ex);
                        valid.set(false);
                    }
                    if (log.isDebug()) log.debug("uploadConfig() - after second run");
                }
            }, workArea, "Validating Configuration");
        if (log.isDebug()) log.debug("uploadConfig() - after second dialog");
		// Invalid configuration is uploaded only if the user confirms; otherwise the method
		// returns before anything is sent.
		if (!valid.get() &&
			!Dialogs.showQuestionDialog((JFrame)workArea,
				"The current agent configuration is not valid.\n\n" +
                (dmeHolder.getDataModelException() != null ? dmeHolder.getDataModelException().getMessage() : "") + "\n\n" +
				"Uploading invalid configuration to a running agent is not recommended.\n" +
				"Are you sure you wish to proceed?", "Invalid configuration"))
			return;

		// Four read-only columns: status icon (null at first), change type, definition path, and
		// the descriptor itself, which is hidden and used by Details.
		final DefaultTableModel model = new DefaultTableModel(0, 4)
			{
                @Override
				public boolean isCellEditable(int row, int column)
				{
					return false;
				}
			};
		for (ChangeManager.ConfigurationChangeDescriptor desc: configUpdates)
		{
			model.addRow(new Object[]{null, desc.type.toString(), desc.defnPath, desc});
		}
		progress.setMaximum(configUpdates.size());
		progress.setMinimum(0);
		progress.setValue(0);
		configList.setModel(model);

		configDialog.setLocation(
            (((JFrame)workArea).getLocation().x + (((JFrame)workArea).getSize().width - configDialog.getSize().width) / 2),
            (((JFrame)workArea).getLocation().y + (((JFrame)workArea).getSize().height - configDialog.getSize().height) / 2));
		// Acts as a completion flag shared with the upload thread; it becomes 1 only when every
		// update has been confirmed.
		final AtomicInteger success = new AtomicInteger();
        String value = GlobalSettings.getValue("ShowUpdatesCompletedMessage");
        final boolean showCompleted = (value != null) && value.equalsIgnoreCase(GeneralConstants.BOOLEAN_TRUE);
		final boolean closeAutomatically = chkCloseAutomatically.isSelected();
		// The upload runs on its own thread because configDialog is modal and the setVisible(true)
		// call below blocks the calling thread until the dialog is closed.
		new Thread(new Runnable()
			{
                @Override
				public void run()
				{
					ResponseListener listener =
						new ResponseListener(Thread.currentThread());
					try
					{
						ConnectManager.getConnection().addMessageListener(listener);
						int count=0;
						for (ChangeManager.ConfigurationChangeDescriptor desc: configUpdates)
						{
							Message msgUpdate = desc.createConfigurationUpdateMessage();
							// The received flag is cleared before sending, and the sequence id
							// returned by sendMessage is stored so the listener only accepts the
							// response to this message.
							listener.reset();
							listener.setNextSequenceId(ConnectManager.getConnection().sendMessage(msgUpdate));

							try
							{
								// Waits for the response by polling every 250 ms; the listener
								// also interrupts this thread, which ends the wait early through
								// the catch below.
								while (true)
								{
									synchronized (this)
									{
										wait(250);
										if (listener.responseReceived())
										{
											break;
										}
									}
								}
							}
							catch (InterruptedException ex)
							{
								// normal termination from listener. 
							}

							// Each row is marked in send order, so count is both the row index and
							// the number confirmed so far. For example, with three updates where
							// the second fails, row 0 gets a tick, progress reaches 1, row 1 gets
							// a cross, and the loop ends without setting success.
							if (listener.result && listener.errorMessage==null)
							{
								model.setValueAt(ImageFinder.getImage("tick_18.gif"), count, 0);
								count++;
								progress.setValue(count);
							}
							else
							{
								model.setValueAt(ImageFinder.getImage("crossed_18.gif"), count, 0);
								Dialogs.showErrorDialog(configDialog,
									"Could not update configuration " + desc.defnPath,
									listener.errorMessage !=null ? listener.errorMessage : "", "Upload error");
								// Returning here skips the success flag; the finally block still
								// removes the listener and enables Close again.
								return;
							}
						}
						success.incrementAndGet();
						if (showCompleted)
							Dialogs.showInfoDialog(configDialog, "Successfully uploaded configuration changes", "Success!");
						if (closeAutomatically)
							configDialog.setVisible(false);
					}
					catch (Exception ex)
					{
						log.error("Failed to upload configuration", ex);
						Dialogs.showErrorDialog(configDialog, "Error uploading agent configuration:\n", ex, "Upload error");
				    }
					finally
					{
						// Removes the response listener however the upload ends, so later messages
						// are not matched against a stale sequence id.
						ConnectManager.getConnection().removeMessageListener(listener);
						if (!showCompleted)
							btnClose.setEnabled(true);
					}
				}
			}).start();
		// When no completion message will be shown, Close is disabled until the upload thread
		// finishes.
		if (!showCompleted)
			btnClose.setEnabled(false);
        configDialog.pack();
        btnClose.requestFocus(false);
        btnClose.requestFocusInWindow();
		configDialog.setVisible(true);


        // After the dialog closes: a complete upload reloads either the modified documents or
        // everything, depending on the checkbox; a failed or incomplete one offers to save the
        // files locally and then reloads everything.
        if (success.get() == 1)
        {
            loadRemoteConfig(chkReloadMod.isSelected());
        }
        else
        {
			if (Dialogs.showQuestionDialog(configDialog,
					"Configuration upload has failed.\nYou could try to copy the new configuration files manually\nover the agent.\n" +
					"Would you like to save your configuration files?", "Upload failed"))
				workArea.saveConfig();

            loadRemoteConfig(false);
        }
	}

	/**
	 * Listener used to wait for responses to configuration updates. To prevent
	 * leaving messages on the queue, this links the received responses to the
	 * sent messages by use of sequence IDs.
	 */
    protected static class ResponseListener implements MessageListener
	{
		/**
		 * The upload thread that is interrupted when a matching response arrives.
		 */
		protected Thread toNotify;
		protected int sequenceId;
		protected boolean result;
		protected String errorMessage;
		protected boolean rspnseReceived = false;
        
		public ResponseListener(Thread thread)
		{
			toNotify = thread;
		}
        
		/**
		 * Called after each send, and also clears the error text left from the previous message.
		 */
		public void setNextSequenceId(int sequenceNumber)
		{
			sequenceId = sequenceNumber;
            errorMessage = null;
		}
        
        public void reset()
        {
           rspnseReceived = false;
        }

        public boolean responseReceived()
        {
          return rspnseReceived; 
        }
        
		public Message processMessage(Message msg)
			throws ProcessMessageException
		{
			// Messages without a SequenceNumber, or with one that differs from the last sent id,
			// are ignored.
			String sequenceNumber =	msg.getProperty("SequenceNumber");
			if (sequenceNumber == null || sequenceNumber.trim().length() == 0)
				return null;
			if (sequenceId != Integer.parseInt(sequenceNumber))
				return null;
            
			// A SIMPLE_RESPONSE takes its result from the "success" property, and an
			// ERROR_RESPONSE sets it to false and joins the three error properties with newlines.
			// Any other type with a matching number is still marked as received without changing
			// result.
			if (msg.getMessageType().equals(MessageType.SIMPLE_RESPONSE))
				result = Boolean.valueOf(msg.getProperty("success"));
			else if (msg.getMessageType().equals(MessageType.ERROR_RESPONSE))
			{
				result = false;
				errorMessage = msg.getProperty("ErrorInformation") + "\n" +
					msg.getProperty("ErrorDetails") +	"\n" +
					msg.getProperty("ErrorStackTrace");
			}
            rspnseReceived = true;
			// Wakes the upload thread out of its wait right away instead of at the next 250 ms
			// poll.
			toNotify.interrupt();
			return null;
		}
	}

	/**
	 * Property Holder object so we keep reference to DataModelException object.
	 *
	 */
	private static final class DMEHolder
	{
	    /**
	     * Written by the validation Runnable and read after executeWithWaitingDialog returns.
	     */
	    private DataModelException dme;

        /**
         * Sets the data model exception.
         *
         * @param dme the new data model exception
         */
        public void setDataModelException(DataModelException dme)
        {
            this.dme = dme;
        }

        /**
         * Gets the data model exception.
         *
         * @return the data model exception
         */
        public DataModelException getDataModelException()
        {
            return dme;
        }
	}
} // AgentConnector
