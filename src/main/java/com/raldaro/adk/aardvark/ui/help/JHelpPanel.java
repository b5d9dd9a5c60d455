/*
 * A panel whose fixed context ID is found by the F1 walk when focus is inside it.
 */
package com.raldaro.adk.aardvark.ui.help;

import javax.swing.JPanel;

public class JHelpPanel extends JPanel implements HelpEnabledControl {

	protected String helpContextID;
	
	public JHelpPanel(String contextID) {
		helpContextID = contextID;
	}
	
	public String getHelpContextID() {
		return helpContextID;
	}

}
