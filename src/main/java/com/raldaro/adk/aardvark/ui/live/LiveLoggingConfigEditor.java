/*
 * Shows the log4j logger hierarchy as a tree and streams the output of the selected logger into a
 * read-only text area. At construction, each logger name that LogManager reports is split on dots
 * into a chain of LoggingNode children under a node for the root logger. A single WriterAppender
 * feeding a LogWriter is attached to one logger at a time, and selecting a tree node moves it
 * there. The tree's popup menu sets the selected logger's level. The pause button toggles the
 * writer. Closing the window or calling dispose detaches and closes the appender.
 */
package com.raldaro.adk.aardvark.ui.live;

import com.raldaro.adk.aardvark.ui.ActionToolbar;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.aardvark.ui.WorkAreaPanel;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.aardvark.ui.swing.UIConstants;
import com.raldaro.adk.util.Strings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeSelectionModel;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

public class LiveLoggingConfigEditor extends JFrame implements TreeSelectionListener, WindowListener, ActionListener, WorkArea {

	/**
	 * Built in initUI only after topNode has been filled, so its model sees every node from the
	 * start.
	 */
	private PopupTree loggingConfigTree;
	
	/**
	 * One popup menu shared by the tree; this frame listens to each of its items and applies the
	 * chosen level to the selected node.
	 */
	private final JLevelMenu levelMenu = new JLevelMenu();
	private final JMenu menuActions = new JMenu("Action");	
	private final ActionToolbar toolBar = new ActionToolbar();
	/**
	 * Wraps the root logger; the tree hides this node, so the visible top rows are the first name
	 * segments of each logger.
	 */
	private final LoggingNode topNode = new LoggingNode(LogManager.getRootLogger());

	private JTextArea textArea;
	/**
	 * The only appender this frame creates; it moves between loggers and is never attached to two
	 * at once.
	 */
	private WriterAppender textAppender;
	/**
	 * The logger that textAppender is currently attached to; valueChanged detaches from it before
	 * reassigning, which keeps the pair in step.
	 */
	private Logger textLogger;
	private LogWriter logWriter;
	private JButton pauseButton = new JButton("Pause");
	/**
	 * Mirrors the pause button's state: true while the button reads "Show".
	 */
	private boolean paused = false;
	private JLabel label = new JLabel("logging");
	
	public LiveLoggingConfigEditor() {
		initUI();
	}
	
	/**
	 * clean up log handlers
	 */
	@Override
	public void dispose() {
		// The text appender is attached to whichever logger is selected; detaching and closing it
		// stops output into this frame.
		textLogger.removeAppender(textAppender);
		textAppender.close();
		super.dispose();
	}

	private void initUI() {
		JMenuBar menuBar = new JMenuBar();
		toolBar.setActionList(new ArrayList<Action>());
		
		// MENU SETUP
		menuBar.add(menuActions);
		this.setJMenuBar(menuBar);
		
        // exitAction and refreshAction are field initializers, so they already exist when the
        // constructor calls initUI even though they are declared further down; the item text comes
        // from SHORT_DESCRIPTION, and a "MnemonicIndex" value is applied only when the action
        // defines one.
        JMenuItem item = new JMenuItem(exitAction);
        item.setText(exitAction.getValue(Action.SHORT_DESCRIPTION).toString());
        Integer idx = (Integer) exitAction.getValue("MnemonicIndex");
        if (idx != null) {
            item.setDisplayedMnemonicIndex(idx);
        }
        menuActions.add(item);

        item = new JMenuItem(refreshAction);
        item.setText(refreshAction.getValue(Action.SHORT_DESCRIPTION).toString());
        idx = (Integer) refreshAction.getValue("MnemonicIndex");
        if (idx != null) {
            item.setDisplayedMnemonicIndex(idx);
        }
        menuActions.add(item);
		
		this.setExtendedState(MAXIMIZED_BOTH);
		this.setMinimumSize(new Dimension(800,600));
		this.setTitle("Live Logging Configuration Editor");
		
		JPanel main = new JPanel();
		main.setLayout(new BoxLayout(main, BoxLayout.Y_AXIS));
		this.add(main);
		
		// Initial build adds every reported logger name, with no empty-name filter like the one in
		// loadTree.
		Enumeration loggers =  LogManager.getCurrentLoggers();
    	while (loggers.hasMoreElements()) {
    		Logger logger = (Logger) loggers.nextElement();
    		setNodes(topNode, logger.getName());
    	}
    	
		loggingConfigTree = new PopupTree(new DefaultTreeModel(topNode));
		loggingConfigTree.setRootVisible(false);
		loggingConfigTree.setShowsRootHandles(true);
		loggingConfigTree.setRowHeight(16);
		// Single selection lets getLastSelectedPathComponent name exactly one logger for both the
		// level menu and the appender.
		loggingConfigTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		loggingConfigTree.addTreeSelectionListener(this);
		loggingConfigTree.setCellRenderer(new LoggingCellRenderer());
		
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		main.add(splitPane);
		
		JScrollPane scroll = new JScrollPane(loggingConfigTree);
		scroll.setMinimumSize(new Dimension(200, 300));	
		splitPane.setLeftComponent(scroll);
		
		textArea = new JTextArea();
		textArea.setFont(UIConstants.SMALL_FONT);
		textArea.setEditable(false);

		pauseButton.setSize(new Dimension(200, 20));
		pauseButton.setMinimumSize(new Dimension(200, 20));
		JPanel buttonPanel = SwingUtils.makePanel(BoxLayout.X_AXIS,
				new Component[] { Box.createHorizontalStrut(5), 
					label, 
					Box.createGlue(), 
					pauseButton,
					Box.createHorizontalStrut(5) } );
		// Capping the height keeps the button row fixed so the vertical box gives the spare height
		// to the text area.
		buttonPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40)); 
	
		JPanel rightPanel = SwingUtils.makePanel(BoxLayout.Y_AXIS,
				new Component[] { Box.createVerticalStrut(5), 
					buttonPanel,
					Box.createVerticalStrut(5),
					new JScrollPane(textArea),
					Box.createVerticalStrut(5) } );
		
	    splitPane.setRightComponent(rightPanel);
	    main.add(splitPane);
		
		// send ROOT logger to text area
		logWriter = new LogWriter(textArea);
		textAppender = new WriterAppender(new PatternLayout(), logWriter);
		// Replaces the layout passed to the constructor: date, level padded to five characters,
		// thread, last segment of the logger name, then the message and a newline.
		textAppender.setLayout(new PatternLayout("%d{DATE} %-5p [%t] %c{1} - %m%n"));
		Logger.getRootLogger().addAppender(textAppender);
		textLogger = Logger.getRootLogger();
		
		// POPUP MENU SETUP
        loggingConfigTree.setPopupMenu(levelMenu);
        // Each level item reports to actionPerformed, which uses the item's action command as the
        // level name.
        for (MenuItem menuItem : levelMenu.getMenuItems()) {
        	menuItem.addActionListener(this);
        }
        
        addWindowListener(this);
        pauseButton.addActionListener(this);
	}

	/**
	 * Rebuilds the tree from the current logger set so loggers created since the last build
	 * appear; empty names are skipped, and reload makes the JTree discard its cached rows.
	 */
	private void loadTree() {
		Enumeration loggers =  LogManager.getCurrentLoggers();
		topNode.removeAllChildren();
		DefaultTreeModel treeModel = (DefaultTreeModel)loggingConfigTree.getModel();
    	while (loggers.hasMoreElements()) {
    		Logger logger = (Logger) loggers.nextElement();
    		if (!Strings.isNullOrEmpty(logger.getName())) {
    			setNodes(topNode, logger.getName());
    		}
    	}
    	treeModel.reload(topNode);
    	loggingConfigTree.invalidate();
	}

	/**
	 * Linear scan of the direct children, comparing each child's getCellName with one name
	 * segment.
	 */
	private boolean hasChild(LoggingNode node, String name) {
		Enumeration<LoggingNode> children = (Enumeration) node.children();
		while (children.hasMoreElements()) {
			LoggingNode child = children.nextElement();
			if (child.getCellName().equals(name)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same scan as hasChild but returns the matching child, or null when none matches.
	 */
	private LoggingNode getChild(LoggingNode node, String name) {
		Enumeration<LoggingNode> children = (Enumeration) node.children();
		while (children.hasMoreElements()) {
			LoggingNode child = children.nextElement();
			if (child.getCellName().equals(name)) {
				return child;
			}
		}
		return null;	
	}
	/**
	 * Walks the dot-separated segments from topNode, reusing an existing child where its cell name
	 * matches and otherwise adding a node. The new node's logger is named by the parent's logger
	 * name plus "." plus the segment, or by the bare segment when the parent name is null or
	 * empty. For example, under a node for "com.acme" the segment "db" adds a node for logger
	 * "com.acme.db". LogManager.getLogger creates intermediate loggers such as "com" if they do
	 * not exist yet.
	 */
	private void setNodes(LoggingNode topNode, String classPath) {
		LoggingNode currNode = topNode;
		for (String level : classPath.split("\\.")) {
			if (hasChild(currNode, level)) {
				currNode = getChild(currNode, level);
			} else {
				String name = currNode.getLoggerName();
				if (Strings.isNullOrEmpty(name)) {
					name = level;			
				} else {
					name = name + "." + level;
				}
				LoggingNode child = new LoggingNode(LogManager.getLogger(name));
				currNode.add(child);
				currNode = child;
			}
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Level items and the pause button both report here; they are told apart by event source.
		if (e.getSource() instanceof MenuItem) {
			MenuItem levelItem = (MenuItem)e.getSource();
			// The command was set from Level.toString, so the round trip yields the same level
			// constant.
			Level newLevel = Level.toLevel(levelItem.getActionCommand());
			LoggingNode node = (LoggingNode)loggingConfigTree.getLastSelectedPathComponent();
			// A level chosen with nothing selected is ignored.
			if (node == null) {
				return;
			}
			levelMenu.setLevel(newLevel);
			node.getLogger().setLevel(newLevel);
			loggingConfigTree.revalidate();
			loggingConfigTree.repaint();
		} else if (e.getSource() == pauseButton) {
			// Toggles the writer and relabels the button, so the label always names the action
			// that the next click performs.
			paused = !paused;
			pauseButton.setText(paused ? "Show" : "Pause");
			logWriter.setPaused(paused);
		}
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		LoggingNode node = (LoggingNode)loggingConfigTree.getLastSelectedPathComponent();
		// Null arrives when the selection is cleared; the appender then stays where it was.
		if (node == null) {
			return;
		}
		textArea.setText(null);
		textLogger.removeAppender(textAppender);
		textLogger = node.getLogger();
		textLogger.addAppender(textAppender);
		label.setText("logging " + textLogger.getName());
		levelMenu.setLevel(node.getLogLevel());
	}


    /**
     * A right click first selects the row under the pointer, so the level chosen from the popup
     * applies to that row; clicks outside any row are ignored.
     */
    private class PopupTree extends JTree {
        JLevelMenu popup;
        
        PopupTree(TreeModel model) {
            super(model);
            final JTree thisTree = this;
            addMouseListener(new MouseAdapter() {
                // Some platforms report the popup trigger on press rather than release.
                public void mousePressed(MouseEvent e) {
                    if (e.isPopupTrigger())
                        mouseReleased(e);
                }

                public void mouseReleased(MouseEvent e) {
                    int row = thisTree.getRowForLocation(e.getX(), e.getY());
                    if(row == -1) { return; }
                    thisTree.setSelectionRow(row);
                    if (e.isPopupTrigger()) {
                        if (popup != null) {
                        	popup.show((JComponent)e.getSource(), e.getX(), e.getY());
                        }
                    }
                }
            });
        }
    
        public void setPopupMenu(JLevelMenu menu) {
        	popup = menu;
        	// The AWT PopupMenu is added to the tree because show needs the menu to have a parent
        	// component.
        	this.add(popup);
        }
    }
    
    /**
     * Popup of log4j levels that shows the current one in bold. Items appear in the order they are
     * added, but getMenuItems returns HashMap values in no fixed order.
     */
    private class JLevelMenu extends PopupMenu {
    	private Map<Level, MenuItem> levelMap;
    	
    	public JLevelMenu() {
    		levelMap = new HashMap<>();
    		addMenuItem(Level.OFF);
    		addMenuItem(Level.DEBUG);
    		addMenuItem(Level.INFO);
    		addMenuItem(Level.TRACE);
    		addMenuItem(Level.WARN);
    		addMenuItem(Level.ERROR);
    		addMenuItem(Level.FATAL);
    		addMenuItem(Level.ALL);
    	}
    	private void addMenuItem(Level level) {
    		MenuItem menuItem = new MenuItem(level.toString());
    		menuItem.setActionCommand(level.toString());
    		this.add(menuItem);
    		levelMap.put(level, menuItem);
    	}
    	
    	public void setLevel(Level level) {
    		for (Map.Entry<Level, MenuItem> entry : levelMap.entrySet()) {
    			// Identity comparison works because log4j levels are shared constants; OFF is
    			// bolded when the given level is null.
    			if (entry.getKey() == level) {
    				entry.getValue().setFont(UIConstants.BOLD_FONT);
    			} else {
        			entry.getValue().setFont(UIConstants.PLAIN_FONT);
    			}
    		}
    		if (level == null) {
    			levelMap.get(Level.OFF).setFont(UIConstants.BOLD_FONT);
    		}
    	}
    	
    	public Collection<MenuItem> getMenuItems() {
    		return levelMap.values();
    	}
    }

    /**
     * Disposes the frame, which also detaches the log appender; F1 is its accelerator.
     */
    private Action exitAction = new AbstractAction() {
    	{
            putValue(Action.SHORT_DESCRIPTION, "Exit");
            putValue(Action.SMALL_ICON, ImageFinder.getImage("close_16.gif"));
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_E);
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("F1"));
    	}
        public void actionPerformed(ActionEvent e) {
    		LiveLoggingConfigEditor.this.dispose();
        }
    };

    /**
     * Rebuilds the logger tree via loadTree; F5 is its accelerator.
     */
    private Action refreshAction = new AbstractAction() {
    	{
            putValue(Action.SHORT_DESCRIPTION, "Refresh");
            putValue(Action.SMALL_ICON, ImageFinder.getImage("refresh_16.gif"));
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_R);
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("F5"));
    	}
        public void actionPerformed(ActionEvent e) {
        	LiveLoggingConfigEditor.this.loadTree();
        }
    };

    
	/**
	 * The WorkArea callbacks below either do nothing or return fixed values, except
	 * setVisibleActions.
	 */
	@Override
	public void addClosureListener(ClosureListener list) {
	}

	@Override
	public boolean closeAgent(boolean verify) {
		return false;
	}

	@Override
	public void closeDialog() {
	}

	@Override
	public void displayDialog(WorkAreaPanel main, Icon icn, String title) {
	}

	@Override
	public void displayStatus(String text) {
	}

	@Override
	public WorkAreaPanel getCurrent() {
		return null;
	}

	@Override
	public JFrame getDialogParent() {
		return null;
	}

	@Override
	public int getEditingMode() {
		return 0;
	}

	@Override
	public void highlightObject(Object object) {
	}

	@Override
	public void removeClosureListener(ClosureListener list) {
	}

	@Override
	public void restoreTreeState() {
	}

	@Override
	public void saveConfig() {
	}

	@Override
	public void saveTreeState() {
	}

	@Override
	public void setEditingMode(int mode) {
	}

	/**
	 * Replaces the whole Action menu, including the refresh item added in initUI, with the given
	 * actions, a separator and the exit item; the toolbar receives the same list.
	 */
	@Override
	public void setVisibleActions(List<Action> actions) {
		menuActions.removeAll();
		for (Action action : actions) {
	        JMenuItem item = new JMenuItem(action);
	        item.setText(action.getValue(Action.SHORT_DESCRIPTION).toString());
	        Integer idx = (Integer) action.getValue("MnemonicIndex");
	        if (idx != null) {
	            item.setDisplayedMnemonicIndex(idx);
	        }
	        menuActions.add(item);
		}
		
		menuActions.add(new JSeparator(SwingConstants.HORIZONTAL)); 
		
        JMenuItem item = new JMenuItem(exitAction);
        item.setText(exitAction.getValue(Action.SHORT_DESCRIPTION).toString());
        Integer idx = (Integer) exitAction.getValue("MnemonicIndex");
        if (idx != null) {
            item.setDisplayedMnemonicIndex(idx);
        }
        menuActions.add(item);
		
		toolBar.setActionList(actions);
	}

	@Override
	public void updateTitle(String newTitle) {
	}

	@Override
	public void windowActivated(WindowEvent e) {}
	@Override
	public void windowClosed(WindowEvent e) {}
	@Override
	public void windowClosing(WindowEvent e) {
		textLogger.removeAppender(textAppender);
		textAppender.close();
	}
	@Override
	public void windowDeactivated(WindowEvent e) {}
	@Override
	public void windowDeiconified(WindowEvent e) {}
	@Override
	public void windowIconified(WindowEvent e) {}
	@Override
	public void windowOpened(WindowEvent e) {}
	@Override
	public void updateSource(String pSource) {
	}
}
