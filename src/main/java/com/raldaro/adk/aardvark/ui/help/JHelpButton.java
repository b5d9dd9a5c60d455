/*
 * A "Help" button that opens its own context ID when pressed and, once added to a window, installs
 * F1 handling there with that ID as the fallback.
 */
package com.raldaro.adk.aardvark.ui.help;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class JHelpButton extends JButton implements ActionListener {

    protected String contextHelpID;

    public JHelpButton() {
        // With an empty ID, F1 depends on the focus walk finding a mapped ID.
        this("");
    }

    public JHelpButton(String helpID) {
        super("Help");
        contextHelpID = helpID;
        addActionListener(this);
    }

    public void addNotify() {
        super.addNotify();
        HelpManager.enableContextualHelp(getRootPane(), contextHelpID);
    }

    public void actionPerformed(ActionEvent e) {
        HelpManager.launchHelpForID(this, contextHelpID);
    }
}
