package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.aardvark.ui.swing.JFloatOverButton;

import java.awt.Dimension;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Displays a set of buttons for actions.
 */
public class ActionToolbar extends JPanel
{
	/**
	 * May be null, in which case the toolbar shows no buttons.
	 */
	protected List<Action> actions;

	/**
	 * Constructor
	 */
	public ActionToolbar()
	{
		layoutToolbar();
	}

	/**
	 * Set the list of action, also allows one to modify the list
	 * and call revalidate.
	 *
	 * @param lst List of actions
	 */
	public void setActionList(java.util.List<Action> lst)
	{
		// The list is kept as given; later changes to it appear only when layoutToolbar runs
		// again.
		actions = lst;
		layoutToolbar();
	}

	/**
	 * Layout the buttons
	 */
	protected void layoutToolbar()
	{
		// Clears the old buttons first so that laying out again doesn't duplicate them.
		removeAll();

		// use a box so we can add glue
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(Box.createVerticalStrut(2));
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.add(Box.createHorizontalStrut(2));

		if (actions != null)
		{
			for (Action action : actions)
			{
				JFloatOverButton btn = new JFloatOverButton(action);
				btn.setMnemonic(0);
				p.add(btn);
				p.add(Box.createHorizontalStrut(2));
			}
		}

		p.add(Box.createHorizontalGlue());
		add(p);
		add(Box.createVerticalStrut(2));
		revalidate();

		// Height is pinned to 28 pixels while the width can stretch; the preferred width follows
		// the button row.
		setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
		setMinimumSize(new Dimension(0, 28));
		setPreferredSize(new Dimension(p.getPreferredSize().width, 28));
	}
}
