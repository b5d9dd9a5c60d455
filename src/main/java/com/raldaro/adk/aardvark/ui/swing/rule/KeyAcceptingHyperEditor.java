/*
 * Lets an editor accept a key press and show its value.
 */
package com.raldaro.adk.aardvark.ui.swing.rule;

import java.awt.event.KeyEvent;

public interface KeyAcceptingHyperEditor {
	
	public boolean acceptKeyPress(KeyEvent evt);

	public void displayKeyPressValue(KeyEvent evt);

}
