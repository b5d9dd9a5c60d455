/*
 * Contract for the window that hosts work area panels. It shows a panel as a dialog with an icon
 * and title, notifies ClosureListeners when that dialog closes, shows the panel's actions, status
 * and titles, and tracks the editing mode. Panels register for closure to release their own
 * listeners.
 */
package com.raldaro.adk.aardvark.ui;

import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JPanel;

public interface WorkArea {

	public static interface ClosureListener {
		public void dialogClosed(JPanel main);
	}

	public static interface ClosureVetoable {
		public boolean canClose();
	}

	/**
	 * Settings key under which the last directory chosen in a file dialog is stored.
	 */
	public static final String PROP_FILEDIR = "FileDir";

	public static final int EDITING_MODE_IDLE = 0;
	public static final int EDITING_MODE_FILE = 1;
	public static final int EDITING_MODE_LOCAL_AGENT = 2;
	public static final int EDITING_MODE_REMOTE_AGENT = 3;

	public void displayDialog(
			WorkAreaPanel panel,
			Icon icon,
			String title);

	public void addClosureListener(ClosureListener listener);

	public void removeClosureListener(ClosureListener listener);

	public void updateTitle(String title);

	public void updateSource(String title);

	public void closeDialog();

	public WorkAreaPanel getCurrent();

	public void displayStatus(String msg);

	public void setVisibleActions(List<Action> actions);

	public void highlightObject(Object object);

	public boolean closeAgent(boolean ask);

	public void saveConfig();

	public void setEditingMode(int mode);

	public int getEditingMode();

	public JFrame getDialogParent();

	public void saveTreeState();

	public void restoreTreeState();
}
