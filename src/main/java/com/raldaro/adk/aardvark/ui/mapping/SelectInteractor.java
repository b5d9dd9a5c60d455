/*
 * Turns mouse presses and single-click releases into focus and selection changes on map layers,
 * asking the layers from last to first for the object under the pointer. A press remembers the hit
 * object and clears the drag flag. A release changes selection only when it hits that same object:
 * it toggles the selection after a plain click and forces it on after a drag. After a selection
 * change, focus moves to the release point on a separate thread half a second later.
 */
package com.raldaro.adk.aardvark.ui.mapping;

import java.awt.event.MouseEvent;
import java.util.List;

public class SelectInteractor implements Interactor
{

	@Override
	public int getLevel()
	{
		return 6;
	}
	protected Object lastMouseDown = null;
	protected boolean wasDragged;

	@Override
	public boolean handleMouseEvent( MapStatusModel status, MouseEvent e,List<InteractableLayer> layers )
	{
		if( e.getID() == MouseEvent.MOUSE_PRESSED )
		{
			lastMouseDown = null;
			for( int i = layers.size() - 1; i >= 0; i-- )
			{
				if( !e.isConsumed() )
				{
					InteractableLayer layer = layers.get( i );
					Object sel = layer.getObjectAt( status, e.getX(), e.getY() );
					if( sel != null )
					{
						status.setFocusObject( sel, e.isControlDown() );
						status.updateDisplay();
						lastMouseDown = sel;
						e.consume();
					}
				}
			}
			wasDragged = false;
		}
		else if( e.getID() == MouseEvent.MOUSE_DRAGGED )
		{
			// for moving selection clicks
			wasDragged = true;
		}
		else if( e.getID() == MouseEvent.MOUSE_RELEASED && e.getClickCount() == 1 )
		{
			if( !e.isConsumed() )
			{
				for( int i = layers.size() - 1; i >= 0; i-- )
				{
					InteractableLayer layer = layers.get( i );
					Object sel = layer.getObjectAt( status, e.getX(), e.getY() );
					// Identity comparison: the release counts only when it lands on the very
					// object the press picked, so pressing on one object and releasing on another
					// changes nothing.
					if( sel != null && sel == lastMouseDown )
					{
						if( wasDragged )
							status.updateSelection( sel, true, e.isControlDown() );
						else
							status.updateSelection( sel, !status.isSelected( sel ), e.isControlDown() );
						moveFocus( status, e.getX(), e.getY() );
						status.updateDisplay();
						e.consume();
					}
				}
			}
		}
		return true;
	}

	class FocusThread extends Thread
	{

		FocusThread( MapStatusModel aStatus, int ax, int ay )
		{
			status = aStatus;
			x = ax;
			y = ay;
		}
		private MapStatusModel status;
		private int x;
		private int y;

		public void run()
		{
			try
			{
				sleep( 500 );
			}
			catch( Exception e )
			{
			} // ignore
			status.setFocus( x, y );
		}
	}

	void moveFocus( MapStatusModel status, int x, int y )
	{
		FocusThread focus = new FocusThread( status, x, y );
		focus.start();
	}
}
