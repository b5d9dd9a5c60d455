/*
 * Button that registers an action listener at construction and can also set the component name,
 * saving the separate calls.
 */
package com.raldaro.adk.aardvark.ui.swing;

import java.awt.event.ActionListener;

import javax.swing.JButton;

public class ActionButton extends JButton
{
	public ActionButton( String text, ActionListener listener )
	{
		super( text );
		addActionListener( listener );
	}
	
	public ActionButton( String text, ActionListener listener, String name )
	{
		super( text );
		addActionListener( listener );
		setName( name );
	}
	
	
}
