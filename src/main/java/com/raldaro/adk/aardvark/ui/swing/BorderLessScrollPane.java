/*
 * Scroll pane that reports no border and returns the insets field, zero on all sides, so its
 * content fills it edge to edge.
 */
package com.raldaro.adk.aardvark.ui.swing;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.border.Border;

public class BorderLessScrollPane extends JScrollPane {

	protected Insets insets = new Insets(0,0,0,0);	// fuer zusaetzliches Padding

	
	public BorderLessScrollPane( Component c ) {
		super ( c );
	}
	
	
	public Border getBorder () {
		return null;
	}
	
	
	public Insets getInsets()
	{
		return insets;
	}
}
