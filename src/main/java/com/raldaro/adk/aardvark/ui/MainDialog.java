/*
 * Builds and runs the main window: a split pane with the configuration tree (ManagementPanel) on
 * the left, a desktop area on the right that holds one WorkAreaPanel at a time, toolbars, menus
 * and a two-part status bar. A configuration is loaded from a directory, created from the default
 * definition or received by connecting to an agent through AgentConnector. An integer editing mode
 * records which of these is active, and setEditingMode turns menu items and actions on or off to
 * match. Window geometry, recent directories, recent agent URLs and bookmarks are kept in
 * GlobalSettings. Tree selections are recorded in a history list that drives the Back and Forward
 * actions.
 */
package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.AgentExitState;
import com.raldaro.adk.Build;
import com.raldaro.adk.aardvark.ConnectManager;
import com.raldaro.adk.aardvark.GlobalSettings;
import com.raldaro.adk.aardvark.datamodel.DMAgent;
import com.raldaro.adk.aardvark.datamodel.DMCollector;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.datamodel.DataModelException;
import com.raldaro.adk.aardvark.datamodel.DefinitionHandler;
import com.raldaro.adk.aardvark.ui.actions.ProcedureActions;
import com.raldaro.adk.aardvark.ui.editors.PropertySheet;
import com.raldaro.adk.aardvark.ui.help.HelpEnabledControl;
import com.raldaro.adk.aardvark.ui.help.HelpManager;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.comm.CommsException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.constants.GeneralConstants;
import com.raldaro.adk.runtime.service.license.Edition;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.XMLHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.MenuKeyEvent;
import javax.swing.event.MenuKeyListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.jdom.Element;

/**
 * Acts as its own WorkArea, menu ActionListener, menu-item MouseListener, tree selection listener
 * and uncaught exception handler, so nearly all events end up in methods of this one instance.
 */
public class MainDialog extends JFrame implements
	WorkArea,
	ActionListener,
	MouseListener,
	HelpEnabledControl,
	Thread.UncaughtExceptionHandler,
	TreeSelectionListener
{
	/**
	 * Keys under which window layout and recent-item lists are stored in GlobalSettings; the two
	 * list keys are prefixes that get a number from 1 appended.
	 */
	private static final String
		PROP_DIVIDER_LOCATION = "Divider",
		PROP_WINDOW_STATUS = "WindowStatus",
		PROP_WINDOW_X = "X",
		PROP_WINDOW_Y = "Y",
		PROP_WINDOW_WIDTH = "WIDTH",
		PROP_WINDOW_HEIGHT = "HEIGHT",
		PROP_LAST_FILE = "LastOpenFile",
		PROP_LAST_AGENT = "LastAgent";

	private static final Log log = new Log(MainDialog.class.getName());

	// UI Components
	private final DataModel dataModel = new DataModel();
	/**
	 * Lets anonymous inner classes pass this frame where a WorkArea is expected.
	 */
	private final WorkArea workArea = this;

	private final JPanel desktop = new JPanel();
	/**
	 * Field initializers run in textual order, so dataModel above is already built when it is
	 * handed to the connector here.
	 */
	private final AgentConnector connector = new AgentConnector(this, dataModel);
	private final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
	private final ManagementPanel mgmtPane = new ManagementPanel(this);
	private final JPanel mainToolbar = new JPanel();
	private final ActionToolbar commonToolbar = new ActionToolbar();
	private final ActionToolbar specificToolbar = new ActionToolbar();
	
	/**
	 * Uses a null layout; layoutStatusBar places its two labels by hand.
	 */
	private final JPanel statusBar = new JPanel();
	private final JLabel status = new JLabel();
	private final JLabel lblEditingMode = new JLabel();
	private final JMenuBar mainMenu = new JMenuBar();

	// Panels and dialogs	
	private final LegendPanel legendPanel = new LegendPanel();
	/**
	 * Listeners told when the current panel leaves the desktop; notifyDialogClosure iterates over
	 * a copy of this list.
	 */
	private final List<ClosureListener> closureListeners = new ArrayList<>();
	/**
	 * The single panel shown on the desktop, or null when there is none.
	 */
	private WorkAreaPanel currentDialog;

	/**
	 * 0 means nothing is loaded, 1 a configuration directory is being edited, 2 a local agent is
	 * connected and 3 a remote agent is connected, as listed in setEditingMode.
	 */
	private int editingMode = 0;
	/**
	 * Empty while nothing is loaded; closeAgent resets it and the load and create paths set it
	 * before they switch to mode 1 or 2.
	 */
	private String agentPath = ""; // Agent directory

	// Main menu components
	private final JMenu menuFile = new JMenu("File");
	/**
	 * HelpMenuItem keeps the third argument as the status-bar help text, and the optional fourth
	 * becomes the keyboard accelerator.
	 */
	private final JMenuItem
		fileNew = new HelpMenuItem(
			"New Configuration...",
			'N',
			"Create a new agent configuration",
			"control N"
		),
		fileLoad = new HelpMenuItem(
			"Load Configuration...",
			'L',
			"Load an existing agent configuration",
			"control L"
		),
		fileClose = new HelpMenuItem(
			"Close Configuration",
			'C',
			"Close the current agent configuration document, or agent connection"
		),
		fileSave = new HelpMenuItem(
			"Save Configuration",
			'S',
			"Save the current agent configuration to disk"
		),
		fileSaveAs = new HelpMenuItem(
			"Save Configuration As...",
			'A',
			"Save the current agent configuration to disk",
			"F12"
		),
		fileExit = new HelpMenuItem("Exit", 'x', "Quit AarDvarK", "alt F4");
		
	/**
	 * These submenus are rebuilt from GlobalSettings; EnableAwareMenu passes enable and disable on
	 * to the items already inside them.
	 */
	private final JMenu
		fileReload = new EnableAwareMenu("Reload Configuration"),
		fileSetBookmark = new EnableAwareMenu("Set Bookmark"),
		fileGoToBookmark = new EnableAwareMenu("Go To Bookmark");
		
	private final JMenu menuAgent = new JMenu("Agent");
	private final JMenuItem
		agentConnect = new HelpMenuItem("Connect...", 'C', "Connect to an agent"),
		agentDisconnect = new HelpMenuItem("Disconnect", 'D', "Disconnect from the current agent"),
		agentShutdown = new HelpMenuItem("Shutdown", 'S', "Disconnect from, and shutdown the agent"),
		agentLogMenuReload = new HelpMenuItem("Reload Logging Configuration", 'L', "control R"),
		agentClearVersionedFiles = new HelpMenuItem(
			"Clear Versioned file cache",
			'V',
			"Clear the cache of versioned file names"
		);
		
	private final JMenu agentReconnect = new EnableAwareMenu("Reconnect");

	private final JMenu menuEdit = new JMenu("Edit");
	private final JMenuItem
		moveEditableFlag = new HelpMenuItem(
			"Move Editable Flag...",
			'M',
			"Move Editable Falg from user editable component to immutable component"
		),
		fixSENames = new HelpMenuItem("Fix SE names...", 'M', "Fix the SE names in the product over-rides"),
		generateOID = new HelpMenuItem("Generate OID...", 'G', "Generate OID for every rule"),
		editRefactor = new HelpMenuItem(
			"Refactor...",
			'R',
			"Refactor a set of objects by globally changing some of their properties"
		);
		
	/**
	 * Uses EnableAwareMenu so that disabling View in modes 0 and 1 also disables each item it
	 * holds at that moment.
	 */
	private final JMenu menuView = new EnableAwareMenu("View");
	private final JMenuItem
		viewMonitor = new HelpMenuItem("Runtime Statistics", 'M', "Monitor the statistics on the agent", "control M"),
		viewSupport = new HelpMenuItem(
			"Generate Support Bundle",
			'n',
			"Generate a support bundle on the agent, and view its contents"
		),
		viewMessage = new HelpMenuItem("Send Any Message", 'S', "Send any arbitrary message to the agent");

	private final JMenu
		menuActions = new JMenu("Action"),
		menuTools = new JMenu("Tools"),
		menuHelp = new JMenu("Help");

	private final JMenuItem
		helpLegend = new HelpMenuItem("Legend", 'L', "Display the legend for each configuration item"),
		helpAbout = new HelpMenuItem("About", 'A', "Tells you about this product");

	/**
	 * History of selected tree paths for Back and Forward; treePathIndex points at the current
	 * entry and is -1 when the history is empty.
	 */
	private List<TreePath> treePathList = new ArrayList<>();
	private int treePathIndex = -1;
	/**
	 * Connection URL or directory path that updateTitle appends to window titles; it is empty when
	 * nothing is loaded.
	 */
	private String source = "";
	
	/**
	 * All field initializers, including the Action fields declared at the end of the class, have
	 * run before this body starts, so initUI can add those actions to the toolbar.
	 */
	public MainDialog()
	{
		super("AarDvarK");

		if (log.isDebug())
		{
			log.debug("Initializing MainDialog");
		}

		// Sets the size before initUI, which computes the default divider position from getWidth()
		// and keeps this size when no saved bounds can be parsed.
		setSize(800, 600);

		// The panel is created during field initialization with only this frame, so the model is
		// attached here before any tree is built.
		mgmtPane.setDataModel(dataModel);
		initUI();

		// Now the ui object has been created, set the contextual help
		HelpManager.enableContextualHelp(getRootPane(), "MainDialog");

		// Track the tree selection history, and reset it when the tree changes
		mgmtPane.getTree().addTreeSelectionListener(this);
		// Node insertions keep the history, but removed, changed or restructured nodes clear it,
		// so Back and Forward never reselect a path recorded before those changes.
		mgmtPane.getTree().getModel().addTreeModelListener(new TreeModelListener()
		{
			public void treeStructureChanged(final TreeModelEvent pE)
			{
				clearTreePaths();
			}

			public void treeNodesRemoved(final TreeModelEvent pE)
			{
				clearTreePaths();
			}

			public void treeNodesInserted(final TreeModelEvent pE) {}
			
			public void treeNodesChanged(final TreeModelEvent pE)
			{
				clearTreePaths();
			}
		});
	}

	/**
	 * Empties the history and disables both Back and Forward, because an index of -1 with an empty
	 * list fails both checks in checkBackForwardEnabled.
	 */
	private void clearTreePaths() {
		this.treePathIndex = -1;
		this.treePathList.clear();
		this.checkBackForwardEnabled();
	}

	/**
	 * Must be called once after construction; it puts the window into its empty state and may then
	 * reconnect to the last agent.
	 */
	public void initialize() {
		// Passing false skips every confirmation prompt, since there is nothing yet to confirm.
		this.closeAgent(false);
		this.setEditingMode(0);
		// Closing the window only calls exitApp through the listener below, so a refused close or
		// unsaved changes can keep the application open.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		// Set the exit handler
		this.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(final WindowEvent e)
			{
				exitApp();
			}
		});

		// StartupAction is parsed as an integer; a value that is absent or not a number leaves
		// action at 0 and nothing happens.
		String startPref = GlobalSettings.getValue("StartupAction");
		if (startPref != null) {
			int action = 0;
			try {
				action = Integer.parseInt(startPref);
			} catch (NumberFormatException ex) {}
			
			// Any value of 1 or more reconnects to the most recent agent URL (LastAgent1). Errors
			// are not reported and the recent list is not reordered.
			if (action >= 1) {
				List<String> files = getRecentFileList("LastAgent");
				if (files != null && files.size() > 0) {
					this.connectToAgent(files.get(0), false, false);
				}
			}
		}
	}
		
	// From HelpEnabledControl
	public String getHelpContextID() {
		return "MainDialog";
	}

	/**
	 * Splits the inner width 70/30 between the status text and the editing-mode label with a
	 * 2-pixel gap; for example, an 800-wide bar with 1-pixel side insets gives width 798, a status
	 * label 556 wide at x=1 and a mode label 240 wide at x=559.
	 */
	private void layoutStatusBar() {
		int width = statusBar.getSize().width - statusBar.getInsets().left - statusBar.getInsets().right;
		status.setBounds(
			statusBar.getInsets().left,
			statusBar.getInsets().top,
			(int) (width * 0.7f) - 2,
			statusBar.getSize().height - statusBar.getInsets().top - statusBar.getInsets().bottom
		);

		lblEditingMode.setBounds(
			status.getLocation().x + status.getSize().width + 2,
			statusBar.getInsets().top,
			width - (int) (width * 0.7f),
			status.getSize().height
		);
	}

	/**
	 * Builds the status bar, toolbars, split pane and menus, then restores the saved divider
	 * position, window bounds and maximized state from GlobalSettings.
	 */
	@SuppressWarnings("serial")
	private void initUI() {
    	this.setIconImage(ImageFinder.getImage("adk-icn-agent.gif").getImage());

		// Status bar
		statusBar.setBorder(BorderFactory.createEmptyBorder(2, 1, 1, 1));
		statusBar.setLayout(null);
		statusBar.add(status);
		statusBar.add(lblEditingMode);

		statusBar.setMinimumSize(new Dimension(0, 22));
		statusBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
		// Fixing minimum, maximum and preferred heights at 22 keeps the BorderLayout SOUTH area
		// the same height whatever the labels hold.
		statusBar.setPreferredSize(new Dimension(Integer.MAX_VALUE, 22));

		status.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createBevelBorder(
				BevelBorder.RAISED,
				UIManager.getColor("controlShadow"),
				UIManager.getColor("control"),
				UIManager.getColor("controlHighlight"),
				UIManager.getColor("control")
			),
			BorderFactory.createEmptyBorder(2, 5, 2, 5)
		));
		lblEditingMode.setBorder(status.getBorder());
		// Runs once now and again on every resize through the listener below, because the null
		// layout never repositions the labels by itself.
		layoutStatusBar();

		statusBar.addComponentListener(new ComponentAdapter()
		{
			public void componentResized(final ComponentEvent e)
			{
				layoutStatusBar();
			}
		});

		// Main layout		
		this.getContentPane().setLayout(new BorderLayout());

		// These actions appear in the common toolbar in this order; specificToolbar is filled
		// later by setVisibleActions with the current panel's actions.
		List<Action> actions = new ArrayList<>();
		actions.add(backAction);
		actions.add(forwardAction);
		actions.add(agentUploadAction);
		actions.add(dataSubAction);
		actions.add(procExecAction);
		actions.add(exprEvalAction);
		actions.add(currentAlarmsAction);
		actions.add(dataStoreAction);
		commonToolbar.setActionList(actions);

		mainToolbar.setLayout(new BoxLayout(mainToolbar, BoxLayout.X_AXIS));

		mainToolbar.add(commonToolbar);
		// Capping the maximum size at the preferred size stops the X_AXIS BoxLayout from
		// stretching the common toolbar; the glue added after specificToolbar takes the spare
		// width instead.
		commonToolbar.setMaximumSize(new Dimension(
			commonToolbar.getPreferredSize().width,
			commonToolbar.getPreferredSize().height
		));
		mainToolbar.add(Box.createHorizontalStrut(2));

		final JSeparator sep = new JSeparator(JSeparator.VERTICAL);
		mainToolbar.add(sep);
		mainToolbar.add(Box.createHorizontalStrut(2));

		mainToolbar.add(specificToolbar);
		mainToolbar.add(Box.createHorizontalGlue());

		JPanel p = new JPanel(new BorderLayout());
		p.add(split);

		this.getContentPane().add(mainToolbar, BorderLayout.NORTH);		

		this.getContentPane().add(p);
		this.getContentPane().add(statusBar, BorderLayout.SOUTH);

		desktop.setLayout(new BorderLayout());

		split.setRightComponent(desktop);
		split.setLeftComponent(mgmtPane);
		split.setDividerSize(4);

		// A missing or non-numeric saved divider falls back to a third of the width divided by
		// 3.5, for example 800 / 3.5 = 228.57, truncated to 228.
		String prop = GlobalSettings.getValue(PROP_DIVIDER_LOCATION);
		if (prop != null) {
			try {
				split.setDividerLocation(Integer.parseInt(prop));
			} catch (NumberFormatException ex) {
				split.setDividerLocation((int) (this.getWidth() / 3.5));
			}
		} else {
			split.setDividerLocation((int) (this.getWidth() / 3.5));
		}
		
		menuFile.setMnemonic('F');
		menuEdit.setMnemonic('E');
		fileReload.setMnemonic('R');
		fileGoToBookmark.setMnemonic('B');
		menuView.setMnemonic('V');
		menuAgent.setMnemonic('A');
		agentReconnect.setMnemonic('R');
		menuActions.setMnemonic('C');
		menuTools.setMnemonic('o');
		menuHelp.setMnemonic('H');

		// Every item wired here is handled by the source-identity dispatch in actionPerformed.
		fileNew.addActionListener(this);
		fileLoad.addActionListener(this);
		fileClose.addActionListener(this);
		fileSave.addActionListener(this);
		fileSaveAs.addActionListener(this);
		fileExit.addActionListener(this);
		editRefactor.addActionListener(this);
		moveEditableFlag.addActionListener(this);
		fixSENames.addActionListener(this);
		generateOID.addActionListener(this);
		viewMonitor.addActionListener(this);
		viewMessage.addActionListener(this);
		viewSupport.addActionListener(this);
		agentShutdown.addActionListener(this);
		agentConnect.addActionListener(this);
		agentDisconnect.addActionListener(this);
		agentLogMenuReload.addActionListener(this);
		agentClearVersionedFiles.addActionListener(this);
		helpLegend.addActionListener(this);
		helpAbout.addActionListener(this);

		agentShutdown.setIcon(ImageFinder.getImage("stop_16.gif"));
		this.setJMenuBar(mainMenu);
		mainMenu.add(menuFile);
		menuFile.add(fileNew);
		menuFile.add(fileLoad);
		menuFile.add(fileReload);

		menuFile.add(fileClose);
		menuFile.add(fileSave);
		menuFile.add(fileSaveAs);

		menuFile.addSeparator();
		menuFile.add(fileSetBookmark);
		menuFile.add(fileGoToBookmark);

		menuFile.addSeparator();
		menuFile.add(fileExit);

		mainMenu.add(menuEdit);
		menuEdit.add(editRefactor);
		menuEdit.add(moveEditableFlag);
		menuEdit.add(fixSENames);
		menuEdit.add(generateOID);

		mainMenu.add(menuView);
		// These View and Agent items wrap the same Action objects as the toolbar, so enabling or
		// disabling an action in setEditingMode updates both places.
		menuView.add(new HelpMenuItem(
			dataSubAction,
			"View and edit the current data subscriptions made with the remote agent"
		));
		menuView.add(new HelpMenuItem(currentAlarmsAction, "Show current alarms on remote agent"));
		menuView.add(new HelpMenuItem(exprEvalAction, "Evaluate an arbitrary expression on the remote agent"));
		menuView.add(new HelpMenuItem(procExecAction, "Execute an arbitrary procedure on the remote agent"));
		menuView.add(viewMessage);

		menuView.addSeparator();
		menuView.add(new HelpMenuItem(
			dataStoreAction,
			"Browse the contents of the in-memory data store on the agent"
		));
		menuView.add(viewMonitor);
		menuView.add(viewSupport);

		mainMenu.add(menuAgent);
		menuAgent.add(agentConnect);
		menuAgent.add(agentReconnect);
		menuAgent.add(agentDisconnect);

		menuAgent.addSeparator();
		menuAgent.add(agentShutdown);

		menuAgent.addSeparator();
		menuAgent.add(new HelpMenuItem(
			agentUploadAction,
			"Upload the current configuration changes to the remote agent, whilst keeping the agent running"
		));
		menuAgent.add(agentLogMenuReload);
		menuAgent.add(agentClearVersionedFiles);

		mainMenu.add(menuActions);
		mainMenu.add(menuTools);
		mainMenu.add(menuHelp);

		menuHelp.add(helpLegend);
		menuHelp.add(helpAbout);

		// Fills the Reload, Bookmark and Reconnect submenus from GlobalSettings; they are rebuilt
		// again whenever those lists change.
		setReopenMenu();
		setBookmarkMenus();
		setReconnectMenu();

		// Set the mouse listeners to be sure that the status bar is updated
		// when contextual menus close without firing events
		for (int i = 0; i < mainMenu.getComponentCount(); i++)
		{
			// Covers only the items present at this point in each top-level menu. Items added
			// later, such as those built by setVisibleActions, and entries inside submenus get
			// none of these listeners.
			if (!(mainMenu.getComponent(i) instanceof JMenu))
			{
				continue;
			}

			JMenu menu = (JMenu) mainMenu.getComponent(i);
			for (int j = 0 ; j < menu.getItemCount(); j++)
			{
				// JMenu.getItem returns null for separators and other components that are not menu
				// items, so those are skipped.
				if (menu.getItem(j) == null)
				{
					continue;
				}
				// The frame's mouseEntered puts the item's help text in the status bar, and
				// mousePressed and mouseExited clear it.
				menu.getItem(j).addMouseListener(this);
				menu.getItem(j).addMenuKeyListener(new MenuKeyListener()
				{
					public void menuKeyTyped(final MenuKeyEvent e)
					{
						displayStatus("");
					}

					public void menuKeyPressed(final MenuKeyEvent e)
					{
						displayStatus("");
					}

					public void menuKeyReleased(final MenuKeyEvent e)
					{
						displayStatus("");
					}
				});
				
				// Clears the help text when the popup hides without a mouse event, for example
				// when it is closed with Escape.
				menu.getItem(j).addComponentListener(new ComponentAdapter()
				{
					public void componentHidden(final ComponentEvent e)
					{
						displayStatus("");
					}
				});
			}
		}

		// If any of the four saved values is missing or not a number, parseInt throws, the
		// exception is swallowed and the 800x600 size stays. Valid values are clamped: x and y at
		// least 0, and width and height from 100 up to the screen size, so a saved width of 3000
		// on a 1920-wide screen becomes 1920.
		try {
			int x = Integer.parseInt(GlobalSettings.getValue(PROP_WINDOW_X));
			int y = Integer.parseInt(GlobalSettings.getValue(PROP_WINDOW_Y));
			int width = Integer.parseInt(GlobalSettings.getValue(PROP_WINDOW_WIDTH));
			int height = Integer.parseInt(GlobalSettings.getValue(PROP_WINDOW_HEIGHT));

			if (x < 0) {
				x = 0;
			}

			if (y < 0) {
				y = 0;
			}

			Dimension max = Toolkit.getDefaultToolkit().getScreenSize();
			if (width > max.width) {
				width = max.width;
			}

			if (height > max.height) {
				height = max.height;
			}

			if (width < 100) {
				width = 100;
			}

			if (height < 100) {
				height = 100;
			}

			this.setBounds(x, y, width, height);
		} catch (Exception ex) {}

		// Restores the saved extended state, such as maximized, after the bounds, so the bounds
		// become the normal size to return to.
		prop = GlobalSettings.getValue(PROP_WINDOW_STATUS);
		if (prop != null) {
			try {
				this.setExtendedState(Integer.parseInt(prop));
			} catch (NumberFormatException ex) {}
		}
	}

	// From WorkArea
	public void addClosureListener(final ClosureListener list) {
		closureListeners.add(list);
	}

	// From WorkArea
	public void removeClosureListener(final ClosureListener list) {
		closureListeners.remove(list);
	}

	// From TreeSelectionListener
	public void valueChanged(final TreeSelectionEvent treeSelectionEvent) {
		// Only newly added paths are recorded, and the flag set by Back and Forward stops their
		// own programmatic selections from being recorded as new history.
		if (treeSelectionEvent.isAddedPath() && !ignoreTreeSelection) {
			TreePath path = treeSelectionEvent.getPath();
			if (path != null) {
				treePathIndex++;
				if (treePathIndex >= treePathList.size()) {
					treePathList.add(path);
				} else {
					// Selecting after going back drops the forward entries: with history [A, B, C]
					// at index 0, selecting D moves the index to 1, cuts the list to [A] and
					// appends D, giving [A, D].
					treePathList = treePathList.subList(0, treePathIndex);
					treePathList.add(path);
				}
				checkBackForwardEnabled();
			}
		}
	}

	/**
	 * Forward is enabled only when an entry exists after the index, and Back only when the index
	 * is above 0.
	 */
	private void checkBackForwardEnabled() {
		forwardAction.setEnabled(
			!treePathList.isEmpty() && (treePathIndex < treePathList.size() - 1)
		);
		backAction.setEnabled(!treePathList.isEmpty() && treePathIndex > 0);
	}

	private void notifyDialogClosure(final JPanel panel) {
		// Iterates over a copy so a listener can call removeClosureListener from dialogClosed
		// without disturbing the loop.
		for (ClosureListener p : (new ArrayList<>(closureListeners)))
		{
			p.dialogClosed(panel);
		}
	}

	private String getTitlePrefix() {
		// Every window title starts with this name and the build version and number from Build.
		return "AarDvarK " + Build.getBuildVersion() + "." + Build.getBuildNumber();
	}

	// From WorkArea
	public synchronized void displayDialog(final WorkAreaPanel main, final Icon icn, final String title) {
		// Showing the panel that is already current does nothing, and a ClosureVetoable panel that
		// refuses to close keeps its place.
		if (currentDialog == main) {
			return;
		}

		if (!this.canCloseCurrentDialog()) {
			return;
		}

		// The old panel is removed and its listeners notified before the new panel is added, so
		// the desktop holds at most one panel.
		this.closeDialog();
		this.currentDialog = main;

		desktop.add(currentDialog);
		desktop.revalidate();

		// The Action menu and the specific toolbar switch to the new panel's actions before the
		// title is set.
		setVisibleActions(main.getPanelActions());

		if (currentDialog.shouldRequestFocus()) {
			currentDialog.requestFocus();
		}

		this.updateTitle(title);
	}

	// From WorkArea
	public void closeDialog() {
		if (currentDialog != null)
		{
			notifyDialogClosure(currentDialog);
			desktop.remove(currentDialog);
			this.repaint();
		}
		// The title falls back to the bare prefix, and the Action menu and specific toolbar are
		// emptied, even when no panel was showing.
		this.setTitle(getTitlePrefix());

		setVisibleActions(Collections.emptyList());
		currentDialog = null;
	}

	public boolean canCloseCurrentDialog() {
		// Panels that do not implement ClosureVetoable, and the null case when nothing is shown,
		// can always close.
		if (currentDialog instanceof ClosureVetoable)
		{
			return ((ClosureVetoable) currentDialog).canClose();
		}
		return true;
	}

	// From WorkArea
	public WorkAreaPanel getCurrent() {
		return this.currentDialog;
	}

	// From WorkArea
	public JFrame getDialogParent() {
		return this;
	}

	// From WorkArea
	public void updateTitle(final String newTitle) {
		String text = newTitle;
		// For example, the title "Alarms" with source "conf/agent1" gives "<prefix> - Alarms -
		// conf/agent1". An empty title, as sent by setEditingMode, leaves an empty section between
		// the dashes.
		if (source.length() > 0) {
			text = text + " - " + source;
		}

		this.setTitle(getTitlePrefix() + " - " + text);
	}

	// From WorkArea
	public void updateSource(final String pSource) {
		this.source = pSource;
	}
	
	// From WorkArea
	public void displayStatus(final String text) {
		status.setText(text);
	}

	/**
	 * Returns without doing anything if closeAgent is refused; otherwise it saves the layout and
	 * ends the JVM.
	 */
	private void exitApp() {
		if (!this.closeAgent(true)) {
			return;
		}

		// Values are stored as strings through the + "" conversion and read back with
		// Integer.parseInt in initUI.
		GlobalSettings.setValue(PROP_DIVIDER_LOCATION, split.getDividerLocation() + "");
		GlobalSettings.setValue(PROP_WINDOW_STATUS, this.getExtendedState() + "");
		GlobalSettings.setValue(PROP_WINDOW_X, this.getBounds().x + "");
		GlobalSettings.setValue(PROP_WINDOW_Y, this.getBounds().y + "");
		GlobalSettings.setValue(PROP_WINDOW_WIDTH, this.getBounds().width + "");
		GlobalSettings.setValue(PROP_WINDOW_HEIGHT, this.getBounds().height + "");
		System.exit(0);
	}

	// From WorkArea
	public void setEditingMode(final int mode) {
		// Each switch below sets one group of controls: the File save and close items, then the
		// agent and View controls, then the Edit and Action menus and the mode label.
		editingMode = mode;

		switch (editingMode)
		{
			case 0: // nothing loaded
				fileSave.setEnabled(false);
				fileSaveAs.setEnabled(false);
				fileClose.setEnabled(false);
			break;

			case 1: // editing a configuration directory
			case 2: // connected to a local agent
				fileSave.setEnabled(true);
				fileSaveAs.setEnabled(true);
				fileClose.setEnabled(true);
			break;

			case 3: // connected to a remote agent
				fileSave.setEnabled(false);
				fileSaveAs.setEnabled(true);
				fileClose.setEnabled(true);
			break;
			
			default:
		}

		// Go To Bookmark is enabled in every mode, and EnableAwareMenu enables each bookmark item
		// it contains.
		fileGoToBookmark.setEnabled(true);

		switch (editingMode)
		{
			case 2:
			case 3:
				agentConnect.setEnabled(false);
				// Disconnect, upload, shutdown, clear versioned files and log reload need a remote
				// connection (mode 3); the local-agent mode 2 leaves them disabled.
				agentDisconnect.setEnabled(editingMode == 3);

				// Enable the view menu
				menuView.setEnabled(true);
				currentAlarmsAction.setEnabled(true);

				agentUploadAction.setEnabled(editingMode == 3);
				dataSubAction.setEnabled(true);
				procExecAction.setEnabled(true);
				exprEvalAction.setEnabled(true);
				dataStoreAction.setEnabled(true);
				agentShutdown.setEnabled(editingMode == 3);
				agentClearVersionedFiles.setEnabled(editingMode == 3);
				agentLogMenuReload.setEnabled(editingMode == 3);
			break;

			default:
				agentConnect.setEnabled(true);
				agentDisconnect.setEnabled(false);
				menuView.setEnabled(false);
				agentUploadAction.setEnabled(false);
				dataSubAction.setEnabled(false);
				procExecAction.setEnabled(false);
				exprEvalAction.setEnabled(false);
				currentAlarmsAction.setEnabled(false);
				dataStoreAction.setEnabled(false);
				agentShutdown.setEnabled(false);
				agentLogMenuReload.setEnabled(false);
				agentClearVersionedFiles.setEnabled(false);
		}

		// The Edit menu's commands call dataModel.getAgent() directly, so the menu stays disabled
		// in mode 0, where closeAgent has set the agent to null.
		menuEdit.setEnabled(editingMode != 0);
		menuActions.setEnabled(editingMode != 0);
		switch (editingMode)
		{
			case 1:
				lblEditingMode.setText("Editing " + agentPath);
				updateSource(agentPath);
			break;
			
			case 2:
				lblEditingMode.setText("Connected to local agent ( " + agentPath + " )");
				updateSource(agentPath);
			break;
			
			case 3:
				lblEditingMode.setText("Connected to " + ConnectManager.getConnectionURL());
				updateSource(ConnectManager.getConnectionURL());
			break;
			
			default:
				lblEditingMode.setText("");
				updateSource("");
		}
		// Enables both buttons whenever any history exists, without checking the index;
		// checkBackForwardEnabled sets the exact state again on the next selection or navigation.
		forwardAction.setEnabled(!treePathList.isEmpty());
		backAction.setEnabled(!treePathList.isEmpty());

		this.updateTitle("");
	}

	public int getEditingMode() {
		return this.editingMode;
	}

	/**
	 * Returns false, with nothing changed, if the current panel vetoes or the user declines a
	 * prompt. Passing false skips every check and prompt. On success it disconnects, clears the
	 * panel, history, tree, agent and agentPath, but leaves editingMode alone, so callers call
	 * setEditingMode themselves.
	 */
	public boolean closeAgent(final boolean pVerify) {
		boolean verify = pVerify;

		// Must have permission to close the dialog
		if (verify && !this.canCloseCurrentDialog()) {
			return false;
		}

		// The lost-changes prompt appears only when the model reports modifications on the current
		// agent.
		if (verify && dataModel.anyModificationsMade(dataModel.getAgent())) {
			if (!Dialogs.showQuestionDialog(
				this,
				"Any changes in the current configuration will be lost.\nAre you sure?",
				"Configuration changed"
			)) {
				return false;
			}
		}
		
		// Must be able to disconnect first
		if (ConnectManager.getConnection() != null) {
			// The disconnect prompt is shown only when ShowUpdatesCompletedMessage is present and
			// equals the true constant; an absent setting skips the prompt and disconnects without
			// asking.
			if (verify) {
				String value = GlobalSettings.getValue("ShowUpdatesCompletedMessage");
				verify = (value != null && value.equalsIgnoreCase(GeneralConstants.BOOLEAN_TRUE));
			}

			if (verify && !Dialogs.showQuestionDialog(
				this,
				"This will disconnect from the remote agent.\nAre you sure?",
				"Connected to remote agent"
			)) {
				return false;
			}
			connector.disconnect("user disconnected");
		}

		// The teardown runs after the disconnect, so it happens whether or not an agent was
		// connected.
		this.closeDialog();
		this.clearTreePaths();
		mgmtPane.clear();
		this.dataModel.setAgent(null);
		this.agentPath = "";

		return true;
	}

	/**
	 * Closes the current configuration, asks for a target directory and builds a new configuration
	 * there; it returns false if closing is refused, the chooser is cancelled or newAgentTo fails.
	 */
	private boolean newAgent() {
		// Prompt for a new directory name to save to
		if (!this.closeAgent(true)) {
			return false;
		}
		this.setEditingMode(0);

		JFileChooser chooser = new JFileChooser();
		String dir = GlobalSettings.getValue("FileDir");
		if (dir != null) {
			File dirFile = new File(dir);
			if (dirFile.exists())
			{
				chooser.setCurrentDirectory(dirFile);
			}
		}
		chooser.setFileView(Dialogs.FILE_VIEW);
		chooser.setFileFilter(Dialogs.AGENT_DIR_FILTER);
		chooser.setMultiSelectionEnabled(false);
		chooser.setDialogTitle("Choose target directory");
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			// Remembers the directory being browsed, not the selected folder, as the starting
			// point for the next chooser.
			GlobalSettings.setValue("FileDir", chooser.getCurrentDirectory().getAbsolutePath());
			return this.newAgentTo(chooser.getSelectedFile());
		}

		return false;
	}

	/**
	 * A file path is replaced by its parent directory, and a missing path is created as a
	 * directory. If that is still not a directory, the call returns false.
	 */
	private boolean newAgentTo(final File pDirectoryToSaveTo) {
		// If this is a file rather than a directory, set to be the parent
		File directoryToSaveTo = pDirectoryToSaveTo;
		if (directoryToSaveTo.isFile())
		{
			directoryToSaveTo = directoryToSaveTo.getParentFile();
		}

		if (!directoryToSaveTo.exists())
		{
			directoryToSaveTo.mkdirs();
		}

		// This must be a directory to continue
		if (!directoryToSaveTo.isDirectory())
		{
			return false;
		}

		// Load the default configuration
		String configurationDirectory = null;
		String agentDirName = ".";
		try {
			// Check to see if this is an installed system - if it is there will be a conf dir here
			configurationDirectory = AgentProperties.USER_DIR_NAME + File.separator +
				"conf" + File.separator + "default" + File.separator;
			// A conf/default directory under the user directory takes precedence; if it is missing
			// or not a directory, the default folder under FileUtils.findXMLDir() is used.
			File configurationDirectoryFile = new File(configurationDirectory);
			if (!configurationDirectoryFile.exists() || !configurationDirectoryFile.isDirectory()) {
				configurationDirectory = FileUtils.findXMLDir().getAbsolutePath() + File.separator + 
					"default" + File.separator;
			}

			// Load the default agent definition
			DefinitionHandler definitionHandler = new DefinitionHandler(new File(configurationDirectory));
			definitionHandler.loadDefinition();

			// The agent is built from the default definition and then cut down: every collector
			// except the one named ScriptCollector (case-insensitive) is removed, and all packages
			// are removed.
			DMAgent agent = new DMAgent();
			agent.load(definitionHandler.loadDefinition());

			// Only keep the script collector
			Collection<DMCollector> toRemove = new ArrayList<>();
			for (DMCollector collector : agent.getCollectors())
			{
				if (!"ScriptCollector".equalsIgnoreCase(collector.getName()))
				{
					toRemove.add(collector);
				}
			}
			// Removal happens in a second loop over the collected list so the collector collection
			// is not changed while getCollectors() is being iterated.
			for (DMCollector collector : toRemove)
			{
				agent.removeCollector(collector);
			}

			// Remove all packages
			agent.removeAllPackages();
			// The trimmed agent is written to disk right away, so the new directory holds a
			// complete configuration before editing starts.
			dataModel.setAgent(agent);
			this.saveConfigTo(directoryToSaveTo);

			// Track the name of the loaded agent
			this.agentPath = directoryToSaveTo.getCanonicalPath();
		} catch (Exception ex) {
			String message = "Error loading default agent file: " + configurationDirectory + agentDirName;
			log.error(message, ex);
			Dialogs.showErrorDialog(this, message, ex, "Load error");
			return false;
		}

		// Mode 1 is set after agentPath so the status label and title show the canonical path.
		this.setEditingMode(1);

		List<String> files = this.getRecentFileList(PROP_LAST_FILE);

		// Remove any duplicates
		int i = 0;
		// Moves the path to the front of the recent list: with [A, B, C] and B as the new path, B
		// is found at index 1 and removed, then reinserted to give [B, A, C]. A new path is simply
		// prepended.
		for (String path : files)
		{
			if (path.equals(agentPath))
			{
				break;
			}
			i++;
		}
		if (i < files.size())
		{
			files.remove(i);
		}

		// Add in the new agent
		files.add(0, this.agentPath);
		// Writes the list back under LastOpenFile1, LastOpenFile2 and so on; getRecentFileList
		// reads back only keys 1 to 9.
		this.putRecentFileList(files, PROP_LAST_FILE);
		this.setReopenMenu();
		return true;
	}

	/**
	 * Reads keys prefix1 to prefix9 and skips missing or blank values, so gaps close up and the
	 * first entry is the most recent.
	 */
	private List<String> getRecentFileList(final String prefix) {
		List<String> ret = new ArrayList<>(9);
		for (int i = 1; i <= 9; i++)
		{
			String value = GlobalSettings.getValue(prefix + i);
			if (value != null && value.trim().length() > 0)
			{
				ret.add(value);
			}
		}
		return ret;
	}

	/**
	 * Numbering starts at 1 to match getRecentFileList, and keys past the end of the list are left
	 * untouched.
	 */
	private void putRecentFileList(final List<String> files, final String prefix) {
		int i = 0;
		for (String path : files)
		{
			GlobalSettings.setValue(prefix + (i + 1), path);
			i++;
		}
	}

	// Handle the history
	protected final ActionListener fileReopenListener = new ActionListener()
	{
		// Each Reload item's action command is its directory path; after the current configuration
		// is closed, the load runs inside a waiting dialog that loadFromFile hides in its finally
		// block.
		public void actionPerformed(final ActionEvent e) {
			if (!MainDialog.this.closeAgent(true)) {
				return;
			}

			final String reopenPath = e.getActionCommand();
			Dialogs.executeWithWaitingDialog(
				new Runnable()
				{
					public void run()
					{
						loadFromFile(reopenPath);
					}
				},
				workArea,
				"Reopening - " + e.getActionCommand()
			);
		}
	};

	// Handle the bookmarks
	protected final ActionListener fileBookmarkListener = new ActionListener()
	{
		// Commands come from setBookmarkMenus as "goto N" or "set N"; a number that fails to parse
		// is ignored. Setting a bookmark rebuilds both bookmark menus so the new label appears.
		public void actionPerformed(final ActionEvent e) {
			String[] strings = e.getActionCommand().split(" ");

			try {
				int bookmarkNo = Integer.parseInt(strings[1]);

				if (strings[0].equalsIgnoreCase("goto")) {
					mgmtPane.goToBookmark(bookmarkNo);
				} else if (strings[0].equalsIgnoreCase("set"))
				{
					mgmtPane.setBookmark(bookmarkNo);
					setBookmarkMenus();
				}
			} catch (NumberFormatException ex) {}
		}
	};

	/**
	 * Does nothing unless a connection is open; otherwise it moves the connection URL to the front
	 * of the LastAgent list, as in newAgentTo, and rebuilds the Reconnect menu.
	 */
	private void updateRecentConnections() {
		if (ConnectManager.getConnection() != null)
		{
			// Update last file settings
			final List<String> files = getRecentFileList(PROP_LAST_AGENT);
			String url = ConnectManager.getConnectionURL();

			// Remove any duplicates
			int i = 0;
			for (String path : files)
			{
				if (path.equals(url))
				{
					break;
				}
				i++;
			}
			if (i < files.size())
			{
				files.remove(i);
			}
			files.add(0, url);
			putRecentFileList(files, PROP_LAST_AGENT);
			setReconnectMenu();
		}
	}
	
	// Handle the reconnections
	protected final ActionListener agentReconnectListener = new ActionListener()
	{
		// The tree state is saved before closeAgent clears the tree, and it is restored only when
		// the new URL matches the old one by Strings.matches, so the expanded nodes and selection
		// come back only for the same agent.
		public void actionPerformed(ActionEvent e) {
			String oldURL = ConnectManager.getConnectionURL();
			
			MainDialog.this.mgmtPane.saveState();
			if (!MainDialog.this.closeAgent(true)) {
				return;
			}
			MainDialog.this.setEditingMode(0);
			
			// Unlike the startup reconnect, this reports errors and reorders the recent-agent
			// list.
			MainDialog.this.connectToAgent(e.getActionCommand(), true, true);

			String newURL = ConnectManager.getConnectionURL();
			
			if (Strings.matches(oldURL, newURL, false)) {
				MainDialog.this.mgmtPane.restoreState();
			}
		}
	};

	public void connectToAgent(final String url, final boolean reportError, final boolean updateRecentConnections) {
		int idx = url.indexOf("://");
		if (idx < 0) {
			connector.connect(url, reportError, Edition.ENTERPRISE);
		} else {
			connector.connect(url.substring(idx+3), reportError, Edition.ENTERPRISE);
		}

		if (updateRecentConnections) {
			this.updateRecentConnections();
		}
	}

	/**
	 * Old items are unhooked from the shared listener before removeAll so no discarded item keeps
	 * a reference to it. New items are numbered from 0 with a matching mnemonic and a control
	 * shift digit accelerator, and each item's action command is the full path.
	 */
	private void setReopenMenu() {
		final List<String> files = getRecentFileList(PROP_LAST_FILE);

		// Clear up the current menu
		for (int i = 0; i < fileReload.getMenuComponentCount(); i++)
		{
			((JMenuItem) fileReload.getMenuComponent(i)).removeActionListener(fileReopenListener);
		}
		fileReload.removeAll();

		// Set up the new menu
		int i = 0;
		for (String path : files)
		{
			JMenuItem item = new JMenuItem(i + " " + path, '0' + i);
			item.setActionCommand(path);
			item.addActionListener(fileReopenListener);
			item.setAccelerator(KeyStroke.getKeyStroke("control shift " + i));
			fileReload.add(item);

			i++;
		}
	}
	
	/**
	 * Works like setReopenMenu, but the accelerators are control plus the digit, so control 0
	 * reconnects to the most recent agent.
	 */
	private void setReconnectMenu() {
		final List<String> files = getRecentFileList(PROP_LAST_AGENT);

		// Clear up the current menu
		for (int i = 0; i < agentReconnect.getMenuComponentCount(); i++)
		{
			((JMenuItem) agentReconnect.getMenuComponent(i)).removeActionListener(agentReconnectListener);
		}
		agentReconnect.removeAll();

		// Set up the new menu
		int i = 0;
		for (String path : files)
		{
			JMenuItem item = new JMenuItem(i + " " + path, '0' + i);
			item.setActionCommand(path);
			item.addActionListener(agentReconnectListener);
			item.setAccelerator(KeyStroke.getKeyStroke("control " + i));
			agentReconnect.add(item);

			i++;
		}
	}

	/**
	 * Turns a stored bookmark into a readable chain. The part before the first "~" is dropped, and
	 * each later part keeps the text before a ":" if it has one, else the text after "] ", else
	 * itself. For example, "x~Agent~Rules:42~[R] Check" becomes "Agent->Rules->Check". A null
	 * bookmark gives an empty string.
	 */
	private String printableBookmark(final String bookmark) {
		StringBuffer buffer = new StringBuffer("");
		if (bookmark != null) {
			String[] nodeNames = bookmark.split("~");
			for (int n = 1; n < nodeNames.length; n++) {
				if (n > 1) {
					buffer.append("->");
				}

				// Append proper name
				String[] bits = nodeNames[n].split(":");
				if (bits.length > 1)
				{
					buffer.append(bits[0]);
				}
				else
				{
					bits = nodeNames[n].split("] ");
					if (bits.length > 1)
					{
						buffer.append(bits[1]);
					}
					else
					{
						buffer.append(nodeNames[n]);
					}
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Ten slots, 0 to 9, are read from Bookmark0 to Bookmark9. Go To lists only the slots that are
	 * set (accelerator alt N), while Set always lists all ten, with "(not set)" for empty ones
	 * (accelerator control alt N).
	 */
	private void setBookmarkMenus() {
		// Clear up the current menu
		fileGoToBookmark.removeAll();
		fileSetBookmark.removeAll();

		for (int bookmarkNo = 0; bookmarkNo < 10; bookmarkNo++) {
			// Goto
			String bookmark = printableBookmark(GlobalSettings.getValue("Bookmark" + bookmarkNo));
			if (bookmark != null && bookmark.length() > 0) {
				JMenuItem goToItem = new JMenuItem(bookmarkNo + "  " + bookmark, '0' + bookmarkNo);
				goToItem.setActionCommand("goto " + bookmarkNo);
				goToItem.addActionListener(fileBookmarkListener);
				goToItem.setAccelerator(KeyStroke.getKeyStroke("alt " + bookmarkNo));
				fileGoToBookmark.add(goToItem);
			} else {
				bookmark = "(not set)";
			}

			// Set
			JMenuItem setItem = new JMenuItem(bookmarkNo + "  " + bookmark, '0' + bookmarkNo);
			setItem.setActionCommand("set " + bookmarkNo);
			setItem.addActionListener(fileBookmarkListener);
			setItem.setAccelerator(KeyStroke.getKeyStroke("control alt " + bookmarkNo));
			fileSetBookmark.add(setItem);
		}
	}

	// From ActionListener
	public void actionPerformed(final ActionEvent e) {
		// Dispatches on the identity of the event source, so each item registered in initUI needs
		// its own branch here.
		Object eventSource = e.getSource();

		// Main file menu
		if (eventSource == fileExit) {
			exitApp();
		} else if (eventSource == fileLoad) {
			loadFromFile();
		} else if (eventSource == fileClose) {
			// The mode is reset to 0 only when the close succeeded; a refused close leaves the
			// configuration and its mode in place.
			if (this.closeAgent(true)) {
				this.setEditingMode(0);
			}
		} else if (eventSource == fileSave) {
			executeFileSave();
		} else if (eventSource == fileSaveAs) {
			// Saves pending property-sheet edits into the model before the Save As chooser opens.
			if (this.getCurrent() instanceof PropertySheet) {
				((PropertySheet) this.getCurrent()).saveProperties();
			}

			this.saveConfig();
		} else if (eventSource == fileNew) {
			this.newAgent();
		}

		// Help menu
		else if (eventSource == helpLegend) {
			// Only the first showing positions the legend, with its right edge at the frame's
			// right edge and 30 pixels below the frame's top; later requests just bring it to the
			// front.
			if (legendPanel.isVisible()) {
				legendPanel.toFront();
			} else {
				legendPanel.setVisible(true);
				legendPanel.setLocation(
					getLocation().x + getSize().width - legendPanel.getSize().width,
					getLocation().y + 30
				);
			}
		}

		// View menu
		else if (eventSource == viewMonitor) {
			// Each panel branch calls displayDialog and then init on the new panel, so init runs
			// after the panel has been added to the desktop.
			MonitoringPanel mp = new MonitoringPanel(this);
			this.displayDialog(mp, null, "Agent monitoring status");
			mp.init();
		}
		// Help menu
		else if (eventSource == helpAbout) {
			final AboutBox box = new AboutBox();
			SwingUtils.centreDialog(box);
			box.setVisible(true);
		} else if (eventSource == viewMessage) {
			final AgentMessagePanel mp = new AgentMessagePanel(this);
			this.displayDialog(mp, null, "Agent messages");
			mp.init();
		} else if (eventSource == agentShutdown) {
			executeAgentShutdown();
		} else if (eventSource == agentDisconnect) {
			// This is the only branch that disconnects without closeAgent, so the loaded
			// configuration and editing mode stay as they are.
			connector.disconnect("agent disconnected");
		} else if (eventSource == agentClearVersionedFiles)
		{
			executeAgentClearVeersionedFiles();
		} else if (eventSource == agentConnect) {
			// Connect first closes the current configuration. After the connect dialog returns,
			// the recent-agent list is updated, which does nothing if no connection was made.
			if (!this.closeAgent(true)) {
				return;
			}
			this.setEditingMode(0);
			connector.showConnectDialog();

			// Update last file settings
			this.updateRecentConnections();
		} else if (eventSource == agentLogMenuReload) {
			// Sends the reloadConfiguration logging property with a null value.
			sendLogControlMessage("reloadConfiguration", null);
		} else if (eventSource == viewSupport) {
			final SupportBundlePanel sp = new SupportBundlePanel(this);
			this.displayDialog(sp, null, "Support Bundle");
			sp.init();
		} else if (eventSource == editRefactor) {
			new RefactorDialog(this, dataModel).setVisible(true);
		}
		// Edit menu
		else if (eventSource == moveEditableFlag) {
			// The three Edit commands act on the loaded agent in place.
			dataModel.getAgent().moveEditableFlags();
		} else if (eventSource == fixSENames) {
			dataModel.getAgent().fixSENames();
		} else if (eventSource == generateOID) {
			dataModel.getAgent().generateOID();
		}
	}

	private void executeAgentShutdown() {
		String value = GlobalSettings.getValue("ShowUpdatesCompletedMessage");
		// An absent ShowUpdatesCompletedMessage counts as true here, so the confirmation is shown
		// by default, unlike in closeAgent.
		boolean verify = value == null || value.equalsIgnoreCase(GeneralConstants.BOOLEAN_TRUE);

		if (!verify || (verify && Dialogs.showQuestionDialog(
			this,
			"This will disconnect from, and shutdown the remote agent.\nAre you sure?",
			"Shutdown agent"
		))) {
			// Sends the shutdown command only when a connection exists. A send failure is logged
			// and shown, and the disconnect below runs in every case once the user has agreed.
			final Message msg = new Message(MessageType.CONTROL_COMMAND);
			msg.setProperty("Command", "shutdown");
			try {
				if (ConnectManager.getConnection() != null) {
					ConnectManager.getConnection().sendMessage(msg);
				}
			} catch (CommsException ce) {
				log.error(ce);
				Dialogs.showErrorDialog(this, "Failed to shutdown remote agent", ce, "Error");
			}

			connector.disconnect("agent shutdown");
		}
	}

	/**
	 * Sends clearVersionedFilenames with no confirmation. Nothing is sent when there is no
	 * connection, and a CommsException is logged and shown.
	 */
	private void executeAgentClearVeersionedFiles() {
		Message msg = new Message(MessageType.CONTROL_COMMAND);
		msg.setProperty("Command", "clearVersionedFilenames");
		try {
			if (ConnectManager.getConnection() != null) {
				ConnectManager.getConnection().sendMessage(msg);
			}
		} catch (CommsException ce) {
			log.error(ce);
			Dialogs.showErrorDialog(this, "Failed to clear versioned file cache", ce, "Error");
		}
	}
	
	private void loadFromFile() {
		// When connected, the disconnect is confirmed here first, before closeAgent runs its own
		// checks.
		if (ConnectManager.getConnection() != null) {
			boolean proceed = Dialogs.showQuestionDialog(
				this,
				"This will disconnect from the remote agent.\nAre you sure?",
				"Disconnect"
			);
			if (!proceed) {
				return;
			}
		}

		// Once closing succeeds, the connector is told to disconnect with reason "load agent"
		// before the chooser opens.
		if (!this.closeAgent(true)) {
			return;
		}

		// Disconnect from remote agent
		connector.disconnect("load agent");

		JFileChooser chooser = new JFileChooser();
		String dir = GlobalSettings.getValue("FileDir");
		if (dir != null) {
			File dirFile = new File(dir);
			if (dirFile.exists()) {
				chooser.setCurrentDirectory(dirFile);
			}
		}
		// The accept-all filter is turned off so the agent-directory filter is the only choice
		// offered.
		chooser.resetChoosableFileFilters();
		chooser.setAcceptAllFileFilterUsed(false);

		// Directory selection
		chooser.setFileFilter(Dialogs.AGENT_DIR_FILTER);
		chooser.addChoosableFileFilter(Dialogs.AGENT_DIR_FILTER);

		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle("Load");
		
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			// Stores the directory being browsed as FileDir, then loads the selected directory
			// directly, without a waiting dialog.
			GlobalSettings.setValue("FileDir", chooser.getCurrentDirectory().getAbsolutePath());
			this.loadFromFile(chooser.getSelectedFile().getAbsolutePath());
		}
	}

	/**
	 * Loads a configuration directory into the model and switches to mode 1. A path that is not a
	 * directory shows the no-longer-supported error, and a load failure leaves the model without
	 * an agent in mode 0.
	 */
	private void loadFromFile(final String confDirectory) {
		DMAgent agent;

		// Locks on the model so that two loads cannot interleave their close, set and mode steps.
		synchronized (dataModel)
		{
			// Disconnect automatically
			try {
				// closeAgent runs again here because this method is also reached from the reopen
				// menu and the chooser path.
				if (!MainDialog.this.closeAgent(true)) {
					return;
				}
				setEditingMode(0);

				File dirToLoadFrom = new File(confDirectory);
				try {
					if (dirToLoadFrom.isDirectory()) {
						// Called only on the directory path, before the definition is read.
						ProcedureActions.resetLatestME();

						DefinitionHandler definitionHandler = new DefinitionHandler(dirToLoadFrom);
						agent = new DMAgent(definitionHandler.loadDefinition());
						// The absolute path becomes agentPath, but the recent list below stores
						// confDirectory exactly as passed, so duplicates are matched on that raw
						// string.
						agentPath = dirToLoadFrom.getAbsolutePath();
						dataModel.setAgent(agent);
						definitionHandler.close();

						// Mode 1 is set only after the agent and agentPath are in place, so the
						// label and title show the loaded directory.
						setEditingMode(1);

						// Track the name of the loaded agent
						List<String> files = getRecentFileList(PROP_LAST_FILE);

						// Remove any duplicates
						int i = 0;
						for (String path : files)
						{
							if (path.equals(confDirectory))
							{
								break;
							}
							i++;
						}
						if (i < files.size())
						{
							files.remove(i);
						}
						files.add(0, confDirectory);
						putRecentFileList(files, PROP_LAST_FILE);
						setReopenMenu();
					} else {
						// Both this branch and the catch block return; the finally block still
						// runs and hides the waiting dialog.
						showLoadFormFileError();
						return;
					}
				} catch (Exception ex) {
					// The waiting dialog is hidden before the error dialog is shown, and the agent
					// is cleared so no partly loaded configuration remains.
					String s = "Error loading agent file: " + dirToLoadFrom.toString();
					log.error(s, ex);
					Dialogs.hideWaitingDialog();
					Dialogs.showErrorDialog(this, s, ex, "Load error");
					dataModel.setAgent(null);
					return;
				}
			} finally
			{
				// Runs on every exit, including the early returns, so a waiting dialog opened by
				// the reopen listener is always dismissed.
				Dialogs.hideWaitingDialog();
			}
		}
	}

	/**
	 * Hides any waiting dialog before showing the error, so the error is not left behind it.
	 */
	private void showLoadFormFileError() {
        Dialogs.hideWaitingDialog();
        Dialogs.showErrorDialog(
			this,
			"Desupported",
			"Loading the configuration from a file is no longer supported\n\n" +
			"Select a directory to load from instead.",
			"Feature not available"
		);
	}

	/**
	 * Saves to the directory the configuration was loaded from or created in, after pending
	 * property-sheet edits are stored. fileSave is enabled only in modes 1 and 2, which have a
	 * non-empty agentPath.
	 */
	private void executeFileSave() {
		if (getCurrent() instanceof PropertySheet) {
			((PropertySheet) getCurrent()).saveProperties();
		}

		saveConfigTo(new File(agentPath));
	}

	/**
	 * Wraps one property in an ADK.Data element inside a logging control command. A null value is
	 * allowed, because HashMap accepts null values.
	 */
	private void sendLogControlMessage(final String propertyName, final String propertyValue) {
		final Message msg = new Message(MessageType.CONTROL_COMMAND);
		msg.setProperty("Command", "logging");
		Element element = new Element("ADK.Data");

		Map<String, String> properties = new HashMap<>();
		properties.put(propertyName, propertyValue);

		XMLHelper.createPropertyElements(properties, element);
		msg.setXMLData(element);

		try {
			if (ConnectManager.getConnection() != null) {
				ConnectManager.getConnection().sendMessage(msg);
			}
		} catch (CommsException ce) {
			log.error(ce);
			Dialogs.showErrorDialog(
				this,
				"Failed to change logging properties on remote agent",
				ce,
				"Error"
			);
		}
	}

	/**
	 * Save As: an error is shown if no agent is loaded. Otherwise pending sheet edits are saved
	 * and the user picks a target directory.
	 */
	public void saveConfig() {
		if (dataModel.getAgent() == null) {
			Dialogs.showErrorDialog(this, "No current agent configuration to save", "Save error");
			return;
		}

		this.checkSave();
		JFileChooser chooser = new JFileChooser();
		String dir = GlobalSettings.getValue("FileDir");
		if (dir != null) {
			File dirFile = new File(dir);
			if (dirFile.exists()) {
				chooser.setCurrentDirectory(dirFile);
			}
		}

		chooser.setFileView(Dialogs.FILE_VIEW);
		
		// Directory only
		chooser.setFileFilter(Dialogs.AGENT_DIR_FILTER);
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle("Choose target directory");

		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			// Unlike the other choosers, this stores the selected folder as FileDir, not the
			// directory being browsed.
			GlobalSettings.setValue("FileDir", chooser.getSelectedFile().getAbsolutePath());
			saveConfigTo(chooser.getSelectedFile());
		}
	}

	/**
	 * An existing file is replaced by its parent directory and a missing path is created, then the
	 * agent is written through a DefinitionHandler. .properties files are copied over when the
	 * agent's recorded directory differs from the destination.
	 */
	private void saveConfigTo(final File pDestination) {
		File destination = pDestination;
		if (destination.exists()) {
			if (!destination.isDirectory()) {
				// Use the parent directory
				destination = destination.getParentFile();
			}
		} else {
			destination.mkdirs();
		}

		try {
			final DefinitionHandler definitionHandler = new DefinitionHandler(destination);
			dataModel.getAgent().save(definitionHandler);

			try {
				// Backup any props files
				String agentDirectoryName = dataModel.getAgent().getAgentDirectoryName();
				// The copy is skipped when the agent records no directory of its own, as is the
				// case for one made by newAgentTo.
				if (!Strings.isNullOrEmpty(agentDirectoryName)) {
					File oldDir = new File(agentDirectoryName);
					if (!oldDir.equals(destination)) {
						// Copy over any props files
						FileUtils.copyFiles(oldDir, destination, false, ".properties");
					}
				}
			} catch (Exception ex) {
				// A failed properties copy is reported separately, and the configuration files
				// already written stay in place.
				log.error("Unable to copy properties files", ex);
				Dialogs.showErrorDialog(this, "Error saving properties files", ex, "Save error");
			}
		} catch (DataModelException ex) {
			log.error("Failed to save files", ex);
			Dialogs.showErrorDialog(this, "Error generating agent files", ex, "Save error");
		}

		// Runs whether or not the save above succeeded, and clears the flags that closeAgent
		// checks before it warns about lost changes.
		dataModel.resetModifiedFlags();
	}

	/**
	 * Rebuilds the Action menu and the specific toolbar from the same list. Each action must have
	 * a SHORT_DESCRIPTION, used as the menu text, and may have an Integer "MnemonicIndex" that
	 * sets which character is underlined.
	 */
	public void setVisibleActions(final List<Action> actions) {
		// Set the appropriate menu items accordingly
		menuActions.removeAll();
		
		for (Action action : actions)
		{
			JMenuItem item = new JMenuItem(action);
			item.setText(action.getValue(Action.SHORT_DESCRIPTION).toString());
			Integer idx = (Integer) action.getValue("MnemonicIndex");
			if (idx != null)
			{
				item.setDisplayedMnemonicIndex(idx.intValue());
			}
			menuActions.add(item);
		}

		specificToolbar.setActionList(actions);
	}

	// From WorkArea
	public void highlightObject(final Object object) {
		// Objects that are not DMObject instances, including null, are ignored.
		if (!(object instanceof DMObject))
		{
			return;
		}

		mgmtPane.select((DMObject) object);
	}

	/**
	 * Stores the edits in an open property sheet into the model so a save that follows includes
	 * them.
	 */
	private void checkSave() {
		if (currentDialog instanceof PropertySheet)
		{
			((PropertySheet) currentDialog).saveProperties();
		}
	}

	// From WorkArea
	public void saveTreeState() {
		mgmtPane.saveState();
	}

	// From WorkArea
	public void restoreTreeState() {
		mgmtPane.restoreState();
	}

	// From MouseListener (contextual menu items)
	public void mouseClicked(final MouseEvent e) {}

	// From MouseListener (contextual menu items)
	public void mousePressed(final MouseEvent e) {
		this.displayStatus("");
	}

	// From MouseListener (contextual menu items)
	public void mouseReleased(final MouseEvent e) {}

	// From MouseListener (contextual menu items)
	public void mouseExited(final MouseEvent e) {
		this.displayStatus("");
	}

	// From MouseListener (contextual menu items)
	public void mouseEntered(final MouseEvent e) {
		// Items that are not HelpMenuItems clear the status text instead of leaving old help
		// visible.
		if (e.getSource() instanceof HelpMenuItem) {
			this.displayStatus(((HelpMenuItem) e.getSource()).getHelpText());
		} else {
			this.displayStatus("");
		}
	}

	// From UncaughtExceptionHandler - report to the logger
	public void uncaughtException(Thread thread, final Throwable throwable) {
		// Null and ThreadDeath are ignored; ThreadDeath is what Thread.stop throws and is not
		// treated as an error.
		if (throwable == null) {
			return;
		}

		if (throwable instanceof ThreadDeath) {
			return;
		}

		// VirtualMachineErrors end with Runtime.halt and the OUT_OF_MEMORY exit code, which skips
		// shutdown hooks. The halt also runs if reporting throws.
		if (throwable instanceof VirtualMachineError) {
			try {
				// Special handling for virtual machine errors such as out-of-memory
				System.err.println("Exiting after VirtualMachineError");
				System.out.println("Exiting after VirtualMachineError");
				throwable.printStackTrace();
				// Requests a collection so the logging and dialog calls below may get memory to
				// run in.
				System.gc();

				log.error(thread, throwable);
				Dialogs.showErrorDialog(this.getDialogParent(), thread.toString(), throwable, "Uncaught exception");

				// Force termination
				Runtime.getRuntime().halt(AgentExitState.OUT_OF_MEMORY.getCode());
			} catch (Throwable anotherThrowable) {
				// Force termination
				Runtime.getRuntime().halt(AgentExitState.OUT_OF_MEMORY.getCode());
			}
		} else {
			// Other throwables are logged and shown in a dialog. If reporting fails, both stack
			// traces are printed and the thread is left to end.
			try {
				log.error(thread, throwable);
				Dialogs.showErrorDialog(this.getDialogParent(), thread.toString(), throwable, "Uncaught exception");
			} catch (final Exception e) {
				throwable.printStackTrace();
				e.printStackTrace();
			}
		}
	}

	/**
	 * A menu item that carries the help text shown in the status bar while the mouse is over it.
	 */
	private static class HelpMenuItem extends JMenuItem
	{
		protected String helpText;
		
		public HelpMenuItem(final String title, final char mnemonic, final String helpText)
		{
			super(title, mnemonic);
			this.helpText = helpText;
		}

		public HelpMenuItem(
			final String title,
			final char mnemonic,
			final String helpText,
			final String accelerator
		)
		{
			this(title, mnemonic, helpText);
			setAccelerator(KeyStroke.getKeyStroke(accelerator));
		}

		/**
		 * Uses SHORT_DESCRIPTION for the menu text because the actions' NAME values are short
		 * toolbar labels such as "Eval " or " ".
		 */
		public HelpMenuItem(Action action, String helpText)
		{
			super(action);
			setText(action.getValue(Action.SHORT_DESCRIPTION).toString());
			this.helpText = helpText;
		}

		public String getHelpText()
		{
			return this.helpText;
		}
	}

    /**
     * A menu whose setEnabled also applies to each item it holds at the time of the call; items
     * added later keep their own default state.
     */
    @SuppressWarnings("serial")
	private static class EnableAwareMenu extends JMenu
	{
		public EnableAwareMenu(final String title)
		{
			super(title);
		}

		public void setEnabled(final boolean b)
		{
			super.setEnabled(b);
			// setBookmarkMenus and the reopen and reconnect builders add items after setEnabled
			// has run, so this cascade does not reach those new items.
			for (int i = 0; i < this.getMenuComponentCount(); i++)
			{
				Component comp = this.getMenuComponent(i);
				if (comp instanceof JMenuItem)
				{
					((JMenuItem) comp).setEnabled(b);
				}
			}
		}
	}
	
    /**
     * Opens the expression evaluation panel on the remote agent. Like the other panel actions
     * below, it is enabled only in modes 2 and 3.
     */
    @SuppressWarnings("serial")
	private final Action exprEvalAction = new AbstractAction()
	{
		{
			this.putValue(Action.SHORT_DESCRIPTION, "Evaluate Expression");
			this.putValue(Action.LONG_DESCRIPTION, "Evaluate Expression");
			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_E);
			this.putValue(Action.SMALL_ICON, ImageFinder.getImage("adk-icn-execute.gif"));
			this.putValue(Action.NAME, "Eval ");
			this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control shift E"));
		}

		public void actionPerformed(final ActionEvent e) {
			EvaluateExpressionPanel eep = new EvaluateExpressionPanel(MainDialog.this, dataModel);
			MainDialog.this.displayDialog(eep, null, "Evaluate Expression");
			eep.init();
		}
	};

    /**
     * Uses workArea, which is this frame, so it ends up in the same displayDialog as the other
     * actions.
     */
    @SuppressWarnings("serial")
	private final Action dataSubAction = new AbstractAction()
	{
		{
			this.putValue(Action.SHORT_DESCRIPTION, "Subscribe to Expressions");
			this.putValue(Action.LONG_DESCRIPTION, "Subscribe to Expressions");
			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
			this.putValue(Action.SMALL_ICON, ImageFinder.getImage("adk-icn-proc.gif"));
			this.putValue(Action.NAME, "Sub ");
			this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control shift U"));
		}

		public void actionPerformed(final ActionEvent e) {
			SubscriptionPanel mp = new SubscriptionPanel(workArea, dataModel);
			workArea.displayDialog(mp, null, "Data Subscription");
			mp.init();
		}
	};

    @SuppressWarnings("serial")
	private final Action procExecAction = new AbstractAction() {
		{
			this.putValue(Action.SHORT_DESCRIPTION, "Execute Procedure");
			this.putValue(Action.LONG_DESCRIPTION, "Execute Procedure");
			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
			this.putValue(Action.SMALL_ICON, ImageFinder.getImage("adk-icn-execute.gif"));
			this.putValue(Action.NAME, "Exec ");
			this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control shift P"));
		}

		public void actionPerformed(final ActionEvent e) {
			final ProcedureExecutionPanel p = new ProcedureExecutionPanel(dataModel, MainDialog.this);
			MainDialog.this.displayDialog(p, null, "Execute Procedure");
			p.init();
		}
	};
	
    /**
     * Opens the alarms panel; it has a control shift A accelerator and is enabled only in modes 2
     * and 3.
     */
    @SuppressWarnings("serial")
	private final Action currentAlarmsAction = new AbstractAction() {
		{
			this.putValue(Action.SHORT_DESCRIPTION, "Show Current Alarms");
			this.putValue(Action.LONG_DESCRIPTION, "Show Current Alarms");
			this.putValue(Action.MNEMONIC_KEY, 97);
			this.putValue(Action.SMALL_ICON, ImageFinder.getImage("adk-icn-rule-generic.gif"));
			this.putValue(Action.NAME, "Alarms ");
			this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control shift A"));
		}

		public void actionPerformed(final ActionEvent e) {
			final AlarmsPanel pnlAlarms = new AlarmsPanel(MainDialog.this);
			MainDialog.this.displayDialog(pnlAlarms, null, "Alarms");
			pnlAlarms.init();
		}
	};

    /**
     * Has no accelerator, so it is reached only from the toolbar or the View menu.
     */
    @SuppressWarnings("serial")
	private final Action dataStoreAction = new AbstractAction() {
		{
			this.putValue(Action.SHORT_DESCRIPTION, "Data Store Browser");
			this.putValue(Action.LONG_DESCRIPTION, "Data Store Browser");
			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_B);
			this.putValue(Action.SMALL_ICON, ImageFinder.getImage("qco_icn_dbdisconnected_16.gif"));
			this.putValue(Action.NAME, " Data ");
		}

		public void actionPerformed(final ActionEvent e) {
			final DataStoreBrowserPanel mp = new DataStoreBrowserPanel(MainDialog.this, dataModel);
			MainDialog.this.displayDialog(mp, null, "Data Store Browser");
			mp.init();
		}
	};

    /**
     * Has no NAME, so the toolbar shows only its icon. It is enabled only in mode 3, and the
     * upload itself is done by the connector.
     */
    @SuppressWarnings("serial")
	private final Action agentUploadAction = new AbstractAction() {
		{
			this.putValue(Action.SHORT_DESCRIPTION, "Update Agent Configuration");
			this.putValue(Action.LONG_DESCRIPTION, "Update Agent Configuration Dynamically");
			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_U);
			this.putValue(Action.SMALL_ICON, ImageFinder.getImage("adk-icn-update-agent.gif"));
			this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control U"));
		}

		public void actionPerformed(final ActionEvent e) {
			connector.uploadConfig();
		}
	};

    /**
     * Moves one entry forward in the selection history. The ignore flag is set around
     * setSelectionPath so valueChanged does not record this selection as a new entry.
     */
    @SuppressWarnings("serial")
	private final Action forwardAction = new AbstractAction() {
		{
			this.putValue(Action.SHORT_DESCRIPTION, "Forward");
			this.putValue(Action.LONG_DESCRIPTION, "Forward");
			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_F);
			this.putValue(Action.SMALL_ICON, ImageFinder.getImage("adk-icn-forward.gif"));
			this.putValue(Action.NAME, " ");
			this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control shift right"));
		}

		public void actionPerformed(final ActionEvent e) {
			if (treePathIndex < treePathList.size() - 1) {
				treePathIndex++;
				ignoreTreeSelection = true;
				TreePath treePath = treePathList.get(treePathIndex);
				mgmtPane.getTree().setSelectionPath(treePath);
				mgmtPane.getTree().scrollPathToVisible(treePath);
				ignoreTreeSelection = false;
				checkBackForwardEnabled();
			}
		}
	};
	/**
	 * True only while Back or Forward sets the tree selection; valueChanged skips recording while
	 * it is set.
	 */
	protected boolean ignoreTreeSelection;

    /**
     * The mirror of forwardAction: it steps the index down by one, reselects and scrolls to that
     * path with recording suppressed, then updates both buttons.
     */
    @SuppressWarnings("serial")
	private final Action backAction = new AbstractAction() {
		{
			this.putValue(Action.SHORT_DESCRIPTION, "Back");
			this.putValue(Action.LONG_DESCRIPTION, "BAck");
			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_B);
			this.putValue(Action.SMALL_ICON, ImageFinder.getImage("adk-icn-back.gif"));
			this.putValue(Action.NAME, " ");
			this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control shift left"));
		}

		public void actionPerformed(final ActionEvent e) {
			if (treePathIndex > 0) {
				treePathIndex--;
				TreePath treePath = treePathList.get(treePathIndex);
				ignoreTreeSelection = true;
				mgmtPane.getTree().setSelectionPath(treePath);
				mgmtPane.getTree().scrollPathToVisible(treePath);
				ignoreTreeSelection = false;
				checkBackForwardEnabled();
			}
		}
	};
}
