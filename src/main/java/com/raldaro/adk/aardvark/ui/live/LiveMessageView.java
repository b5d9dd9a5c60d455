/*
 * Shows messages passing through a CommunicationsService in a ConnectionLogPanel. The constructor
 * registers the window as both the incoming and the outgoing message listener. processMessage
 * copies each message, stamps it with a "Received" or "Sent" time and adds the copy to the panel.
 * Closing the window removes both registrations.
 */
package com.raldaro.adk.aardvark.ui.live;

import com.raldaro.adk.aardvark.ui.ActionToolbar;
import com.raldaro.adk.aardvark.ui.ConnectionLogPanel;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.aardvark.ui.WorkAreaPanel;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageListener;
import com.raldaro.adk.comm.ProcessMessageException;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class LiveMessageView extends JFrame implements MessageListener, WorkArea {
	
	private ConnectionLogPanel connectionPanel;
	private CommunicationsService commsService;
	
	private final JMenu menuActions = new JMenu("Action");	
	private final ActionToolbar toolBar = new ActionToolbar();
	
	public LiveMessageView(CommunicationsService communicationsService) {
		initUI();
		// commsService is assigned after initUI, which is enough because the closing handler reads
		// the field only when the event fires.
		this.commsService = communicationsService;
		commsService.addMessageListener(this);
		commsService.addOutgoingMessageListener(this);
	}
		
	private void initUI() {
				
		// Stop listening for messages when the window is closed.
		this.addWindowListener(new WindowAdapter() {

			public void windowClosing(WindowEvent e) {

				commsService.removeOutgoingMessageListener(LiveMessageView.this);
				commsService.removeMessageListener(LiveMessageView.this);
			}
		});

		this.setExtendedState(MAXIMIZED_BOTH);
		this.setMinimumSize(new Dimension(800,600));
		this.setTitle("Live Message View");

		JPanel main = new JPanel();
		main.setLayout(new BoxLayout(main, BoxLayout.Y_AXIS));
		this.add(main);
	
		connectionPanel = new ConnectionLogPanel(this);
		// The panel supplies the actions shown in both the Action menu and the toolbar; the panel
		// must exist before this call.
		this.setVisibleActions(connectionPanel.getLivePanelActions());

		main.add(toolBar);
		
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(menuActions);
		this.setJMenuBar(menuBar);

		main.add(connectionPanel);
	
		// Starts the view empty, so only messages that arrive after the window opens are listed.
		connectionPanel.clear();
		
		main.add(Box.createVerticalGlue());
	}
	
	/**
	 * A message with a client is stamped "Received" and one without is stamped "Sent", each as
	 * epoch milliseconds in a decimal string. The stamp goes on a clone, so the message passed in
	 * is left unchanged. The method returns null.
	 */
	public Message processMessage(Message message) throws ProcessMessageException {
		Message newMessage = message.clone(true, false);
		if (message.getClient() != null){
			newMessage.setProperty("Received", Long.toString(System.currentTimeMillis()));
		} else {
			newMessage.setProperty("Sent", Long.toString(System.currentTimeMillis()));
		}
		connectionPanel.addMessage(newMessage);
		return null;
	}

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
		toolBar.setActionList(actions);
	}

	@Override
	public void updateTitle(String newTitle) {
	}

	@Override
	public void updateSource(String pSource) {
	}

}
