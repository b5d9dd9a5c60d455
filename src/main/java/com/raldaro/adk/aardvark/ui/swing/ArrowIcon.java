/*
 * Paints a filled triangular arrow, pointing up or down, sized from the host component minus 6
 * pixels each way and centred in it. The colour is the look and feel's dark shadow unless a
 * foreground is set, and the plain shadow colour when disabled. A disabled arrow also gets a
 * highlight line, and an enabled one an optional dark shadow line.
 */
package com.raldaro.adk.aardvark.ui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * This class is a UI-Element-Icon.
 */
public class ArrowIcon implements Icon
{
	
	public static final int DIR_UP = 0;
	public static final int DIR_DOWN = 1;
	
	protected int width;
	protected int height;
	protected int direction;
	protected Component comp;
	protected boolean enabled;
	protected Color foreground = null;
	protected boolean shadow = false;
	
	
	public ArrowIcon( Component parent, int dir, boolean isEnabled )
	{
		comp = parent;
		direction = dir;
		enabled = isEnabled;
	}
	
	
	public void setEnabled( boolean enable )
	{
		enabled = enable;
	}
	
	
	@Override
	public int getIconWidth()
	{
		calcSizes();
		return width;
	}
	
	
	@Override
	public int getIconHeight()
	{
		calcSizes();
		return height;
	}
	
	
	public void setForeground ( Color color )
	{
		foreground = color;
	}
	
	
	public void setShadow ( boolean show )
	{
		shadow = show;
	}
	
	
	protected void calcSizes()
	{
		// Size follows the component given to the constructor, so the reported size changes
		// whenever that component is resized; a 30x20 component gives a 24x14 icon.
		width = comp.getSize().width - 6;
		height = comp.getSize().height - 6;
	}
	
	
	@Override
	public void paintIcon( Component c, Graphics g, int x, int top )
	{
		int y = top;
		width = c.getSize().width - 6;    // subtract border and padding space
		height = c.getSize().height - 6;
		// The triangle is value rows tall, with the widest row 2*value-1 pixels; for a 24x14 area
		// value is 14, so the base is 27 pixels wide, mid is x+12 and y is shifted by (14-14)/2 =
		// 0.
		int value = Math.min( width, height ); // size of an icon
		int iy;
		
		if ( enabled )
		{
			if ( foreground == null ) 
				g.setColor( UIManager.getColor( "controlDkShadow" ) );
			else
				g.setColor( foreground );
		}
		else
			g.setColor( UIManager.getColor( "controlShadow" ) );
		
		// centering
		int mid = x + width / 2;
		y += (height - value ) / 2;
		
		switch ( direction )
		{
			case DIR_UP:
			{
				for ( iy = 0; iy < value; iy++ )
					g.drawLine( mid - iy, y + iy, mid + iy, y + iy );
				// white shadow on the right and at bottom /////////////////
				if ( ! enabled )
				{
					g.setColor( UIManager.getColor( "controlLtHighlight" ) );
					g.drawLine( mid - value + 1, y + value, mid + value, y + value );
				}
				else if ( shadow )
				{
					g.setColor( UIManager.getColor( "controlDkShadow" ) );
					g.drawLine( mid, y + value, mid + value, y );
				}
				break;
			}
			
			case DIR_DOWN:
			{
				for ( iy = 0; iy < value; iy++ )
				{
					int x1 = value - iy - 1;
					g.drawLine( mid - x1, y + iy, mid + x1, y + iy );
				}
				// white shadow on the left and at upper side /////////////
				if ( ! enabled )
				{
					g.setColor( UIManager.getColor( "controlLtHighlight" ) );
					g.drawLine( mid + value - 1, y, mid, y + value -1);
				}
				else if ( shadow )
				{
					g.setColor( UIManager.getColor( "controlDkShadow" ) );
					g.drawLine( mid, y + value, mid + value, y );
				}
				break;
			}
		}
	}
}
