package com.raldaro.adk.aardvark.ui.mapping;

import java.awt.Shape;
import java.util.Set;

/**
 * This interface is for implementation by any {@link com.raldaro.adk.aardvark.ui.mapping.MapLayer}
 * that acts in relation to mouse events (hit testing, drag & drop, etc.). This interface defines
 * methods necessary for hit-testing within the drawn items. 
 *
 */
public interface InteractableLayer {
	
	/**
	 * Gets the arbitrary depth of this layer.
	 * 
	 * @return the depth of this layer
	 */
	public int getInteractableDepth();
	
	/**
	 * Called to test the clicked point for the object (this could be anything within the
	 * programmer's context) that was clicked and may be selected/dragged/etc.<p>
	 * When multiple objects overlap the search point, an arbitrary object at the click
	 * point is returned.
	 * 
	 * @param status the current MapStatusModel
	 * 
	 * @param xp the x position that was clicked (in <em>pixels</em>)
	 * 
	 * @param yp the y position that was clicked (in <em>pixels</em>)
	 * 
	 * @return the clicked object (or <code>null</code> if none)
	 */
	public Object getObjectAt(MapStatusModel status, int xp, int yp);
	
	/**
	 * Called to find objects within a region when performing box/lasso selection.
	 * <code>bounds</code> is in <em>pixel space</em> relative to the top-left
	 * of the map component.<p>Return a {@link Set} containing zero-or-more objects (reference to objects, not copies);
	 * to reduce GC impact it is recommended that the same Set be returned each time.
	 * 
	 * @param status the current MapStatusModel
	 * 
	 * @param bounds the region to search
	 * 
	 * @return a set of selected objects
	 */
	public Set<Object> getObjectsIn(MapStatusModel status, Shape bounds);
	
}
