package com.raldaro.adk.aardvark.ui.mapping;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * Represents a layer within a map view, each layer having a specified depth and
 * being enabled and disabled.
 */
public interface MapLayer {

	/**
	* Called when the zoom factor for the viewer has changed.
	* @param model	The current viewer
	*/
	public void updateZoomFactor(MapStatusModel model);

	/**
	* Returns the depth of this layer. Layers are sorted by depth so
	* that the lowest layer (0) is painted first, and then considered
	* during user interaction last.
	* @return	The depth of this layer
	*/
	public float getDepth();

	/**
	* Returns whether this layer is visible.
	* @return	True if visible
	*/
	public boolean isVisible();

	/**
	* Sets whether this layer is visible.
	* @param isVisible	true to make the layer visible
	*/
	public void setVisible(boolean isVisible);
	
	/**
	* Paints this layer. This is called when the viewer needs to be repainted on the specified graphics context.
	* @param model  The data model for this layer
	* @param owner  The component this layer is for
	* @param g	The graphics context to use for this paint operation
	* @param clip   The clipping rectangle to use for the paint operation
	*/
	public void paintLayer(MapStatusModel model, JComponent owner, Graphics g, Rectangle clip);
}
