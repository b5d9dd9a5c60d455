/*
 * Opens a maximized window hosting a MonitoringPanel for the given Launcher. The panel's actions
 * populate both the Action menu and the toolbar, and the menu also gets an exit item that disposes
 * the window. The communications service argument is accepted but not stored.
 */
package com.raldaro.adk.aardvark.ui.live;

import com.raldaro.adk.Launcher;
import com.raldaro.adk.aardvark.ui.ActionToolbar;
import com.raldaro.adk.aardvark.ui.MonitoringPanel;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.aardvark.ui.WorkAreaPanel;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.comm.CommunicationsService;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

public class LiveStatisticsView extends JFrame implements WorkArea {
	
	private MonitoringPanel monitoringPanel;
	private Launcher launcher;
	
	private final JMenu menuActions = new JMenu("Action");	
	private final ActionToolbar toolBar = new ActionToolbar();
	
	public LiveStatisticsView(Launcher launcher, CommunicationsService communicationsService) {
		// launcher must be set before initUI because the MonitoringPanel constructor receives it.
		this.launcher = launcher;
		initUI();
	}
	
	/**
	 * An instance field initializer, so it exists before the constructor body calls initUI and
	 * setVisibleActions adds its menu item.
	 */
	private Action exitAction = new AbstractAction() {
		{
	        putValue(Action.SHORT_DESCRIPTION, "Exit");
	        putValue(Action.SMALL_ICON, ImageFinder.getImage("close_16.gif"));
	        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_E);
	        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("F1"));
		}
	    public void actionPerformed(ActionEvent e) {
	    	LiveStatisticsView.this.dispose();
	    }
	};
	
	private void initUI() {			
		this.setExtendedState(MAXIMIZED_BOTH);
		this.setMinimumSize(new Dimension(800,600));
		this.setTitle("Live Statistics View");

		JPanel main = new JPanel();
		main.setLayout(new BoxLayout(main, BoxLayout.Y_AXIS));
		this.add(main);
	
		// The panel is initialized and then resumed before its actions are read, so monitoring is
		// running by the time the window is built.
		monitoringPanel = new MonitoringPanel(this, launcher);
		monitoringPanel.init();
		monitoringPanel.resume();
		this.setVisibleActions(monitoringPanel.getPanelActions());

		main.add(toolBar);
		
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(menuActions);
		this.setJMenuBar(menuBar);

		main.add(monitoringPanel);
		main.add(Box.createVerticalGlue());
	}
	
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
	public void updateSource(String pSource) {
	}

}
