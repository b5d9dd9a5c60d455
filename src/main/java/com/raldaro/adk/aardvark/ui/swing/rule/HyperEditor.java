package com.raldaro.adk.aardvark.ui.swing.rule;

import java.awt.Rectangle;
import java.awt.event.FocusListener;

import javax.swing.JComponent;

/**
 * Implementations are built through HyperCharManager, so each needs a public constructor taking
 * the definition String.
 */
public interface HyperEditor {

	/**
	 * Returns the value of the editor in its display form. For example if the field
	 * represents the runtime value of a returned field object, then this function
	 * might return the User Name for the user ID. It just needs to return a String
	 * that we want to display in the UI.
	 */
	public String getDisplayValue();

	/**
	 * Returns the Object representing the value of the HyperEditor. The exact type
	 * of the Object in this case depends on the editor.
	 */
	public Object getValue();
	
	/**
	 * Value used when none was set, e.g. the text after ':' in an HEString definition.
	 */
	public Object getDefaultValue();

	/**
	 * Sets the value of the editor. The expected type of the Object depends on
	 * the editor and its definition string.
	 */
	public void setValue(Object value);

	public void showEditor(JComponent parent, Rectangle hyperBounds);
	public void hideEditor();
	
	public void addHEFocusListener(FocusListener list);
	public void removeHEFocusListener(FocusListener list);
	
	public boolean lastCancelled();
	
	public boolean testOptionString(String optionstring);

}
