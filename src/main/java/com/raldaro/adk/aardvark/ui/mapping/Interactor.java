package com.raldaro.adk.aardvark.ui.mapping;

import java.awt.event.MouseEvent;
import java.util.List;

/**
 * An interface to implement a user interaction for a map display, such as selection
 * or dragging. The {@link #handleMouseEvent(MapStatusModel, MouseEvent, List)}
 * method is called for mouse events with a reference to the <code>MapStatusModel</code> that should contain the current
 * status objects, such as the current focus object, the list of selected objects and the Cursor that the display should use.
 * 
 * The <code>List</code> of {@link com.raldaro.adk.aardvark.ui.mapping.InteractableLayer}s is used to match mouse coordinates to
 * objects on the map.
 * 
 * Interactors may consume the <code>MouseEvent</code> if necessary, or may opt to allow it to pass to other Interactors.
 * 
 */
public interface Interactor {

	/**
	 * Get the abstract level of this interactor.
	 * 
	 * @return the level of this interactor
	 */
	public int getLevel();
	
	/**
	 * Handle a MouseEvent from the map display. This method may use the {@link com.raldaro.adk.aardvark.ui.mapping.MapStatusModel} 
	 * (for displaying or collecting data, for updating the cursor etc.) and {@link com.raldaro.adk.aardvark.ui.mapping.InteractableLayer}s
	 * (for hit tests, etc.) to implement behaviour for the map display.
	 * 
	 * @param status the MapStatusModel values for this interaction
	 * @param e the MouseEvent that the map display received
	 * @param layers the layers available for hit tests
	 * 
	 * @return whether the MouseEvent has been handled
	 */
	public boolean handleMouseEvent(MapStatusModel status, MouseEvent e, List<InteractableLayer> layers);
	
}
