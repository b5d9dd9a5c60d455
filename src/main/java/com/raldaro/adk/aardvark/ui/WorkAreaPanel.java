package com.raldaro.adk.aardvark.ui;

import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.JPanel;

/**
 * Base for panels shown in a WorkArea. By default a panel has no actions, asks for focus and loads
 * nothing lazily.
 */
public abstract class WorkAreaPanel extends JPanel {

	/**
	 * Get a list of Actions that should be added to the workarea tabs.
	 * @return A List of Actions; empty by default.
	 */
	public List<Action> getPanelActions() {
		// The empty list is immutable. Subclasses that offer actions return their own list.
		return Collections.<Action>emptyList();
	}

	/**
	 * Should the control be selected before displayed to the user?
	 * <p>
	 * Returns <code>true</code> by default.  Can be overridden as required.
	 * @return <code>true</code> if it wants to be selected
	 */
	public boolean shouldRequestFocus() {
		return true;
	}

	/**
	 * Load the children for a panel that could require work.
	 * <p>
	 * Default behaviour is to do nothing.
	 */
	public void loadChildren() {}
}
