/*
 * Box with helpers that add spacing fillers and ready-sized rows, so a form layout takes only a
 * few calls. A field row places a label and a component in a line, separated by SwingUtils.DIM_5
 * rigid areas. A button row pushes its buttons to the trailing end.
 */
package com.raldaro.adk.aardvark.ui.swing;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class EnhancedBox extends Box
{

	public EnhancedBox( int pAxis )
	{
		super( pAxis );
	}
	
	/* Rigid Area
	 * * * * * * */
	
	public void addRigidArea( Dimension dimension )
	{
		add( Box.createRigidArea( dimension ) );
	}

	
	/* Glue
	 * * * * * * */

	public void addHorizontalGlue()
	{
		add( Box.createHorizontalGlue() );
	}
	public void addVerticalGlue()
	{
		add( Box.createVerticalGlue() );
	}
	
	
	/* Strut
	 * * * * * * */
	
	public void addHorizontalStrut( int width )
	{
		add( Box.createHorizontalStrut( width ) );
	}
	public void addVerticalStrut( int height )
	{
		add( Box.createVerticalStrut( height ) );
	}
	
	
	/* Labeled Boxes
	 * * * * * * */
	
	public void addFieldPanel( String label, int labelWidth, JComponent component, int componentMax  )
	{
		add( createFieldPanel( label, labelWidth, component, componentMax ) );
	}
	
	private JPanel createFieldPanel( String label, int labelWidth, JComponent component, int componentMax )
	{
		JPanel p = new JPanel();
		p.setLayout( new BoxLayout( p, BoxLayout.LINE_AXIS ) );
		p.add( Box.createRigidArea( SwingUtils.DIM_5 ) );
		JLabel l = new JLabel( label );
		SwingUtils.setComponentSize( l, labelWidth, 25 );
		p.add( l );
		p.add( Box.createRigidArea( SwingUtils.DIM_5 ) );
		// The same componentMax is passed for every width and 25 for every height, so the
		// component is given one size throughout.
		SwingUtils.setComponentSize( component, componentMax, 25, componentMax, 25, componentMax, 25 );
		p.add( component );
		p.add( Box.createRigidArea( SwingUtils.DIM_5 ) );
		return p;
	}
	
	/**
	 * Leading glue pushes the buttons to the end of the row. A strut of gap follows every button,
	 * including the last, so with gap 5 the last button sits 5 units from the edge.
	 */
	public void addButtonPanel( int gap, JButton...buttons )
	{
		EnhancedBox buttonPanel = new EnhancedBox( BoxLayout.X_AXIS );
		buttonPanel.addHorizontalGlue();
		for( JButton button : buttons )
		{
			buttonPanel.add( button );
			buttonPanel.addHorizontalStrut( gap );
		}
		add( buttonPanel );
	}
	
	/**
	 * Overloads of add that size the component through SwingUtils before adding it.
	 */
	public void add( JComponent component, int width, int height )
	{
		SwingUtils.setComponentSize( component, width, height );
		add( component );
	}

	public void add( JComponent component, int minWidth, int minHeight, int preferredWidth, int preferredHeight,
					 int maxWidth, int maxHeight )
	{
		SwingUtils.setComponentSize( component, minWidth, minHeight, preferredWidth, preferredHeight,
										  maxWidth, maxHeight );
		add( component );
	}
	
}
