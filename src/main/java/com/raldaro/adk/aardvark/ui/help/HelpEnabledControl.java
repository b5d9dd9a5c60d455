/*
 * Lets a component supply the help context ID used for F1 lookup.
 */
package com.raldaro.adk.aardvark.ui.help;

public interface HelpEnabledControl {
	String getHelpContextID();
}
