package com.raldaro.adk.aardvark.ui.mapping;

import java.awt.Cursor;

/**
 * An interface to model objects which are draggable in a map or coordinate
 * system. The {@link com.raldaro.adk.aardvark.ui.mapping.DragInteractor} class
 * implements mouse-drag functionality for map displays, using the
 * {@link com.raldaro.adk.aardvark.ui.mapping.MapStatusModel} for selection
 * and the DragModel interface to actually move objects.
 *
 * @see com.raldaro.adk.aardvark.ui.mapping.DragInteractor
 * @see com.raldaro.adk.aardvark.ui.mapping.MapStatusModel
 */
public interface DragModel {

	/**
	 * Should flag to receiver that a dragging operation is beginning. When this
	 * is called, the DragModel should consider all objects after this point to
	 * be moving until {@link #endDragging(int, int)} is called.
	 * 
	 * @param dragObjects
	 *            the list of objects to be dragged
	 * @param zoomFactor
	 *            the current zoom factor of the map coordinate system
	 */
	void startDragging(Object[] dragObjects, double zoomFactor);

	/**
	 * Should update the receiver to indicate that the objects passed to
	 * {@link #startDragging(Object[], double)} are being moved by (x,y).
	 * Objects with coordinate spaces other than the map coordinates should be
	 * transformed correctly.
	 * 
	 * @param newX
	 *            the movement in the x axis since the previous drag position
	 * @param newY
	 *            the movement in the y axis since the previous drag position
	 */
	void dragObjects(int newX, int newY);

	/**
	 * Should flag to receiver that a dragging operation is complete. This will
	 * only be called if {@link #startDragging(Object[], double)} has previously
	 * been called.
	 * 
	 * @param newX
	 *            the x position at which dragging ended
	 * @param newY
	 *            the y position at which dragging ended
	 */
	void endDragging(int newX, int newY);

	/**
	 * Used to get the correct Cursor for the dragging operation. Called to
	 * update the status Cursor during the drag operation. Should return a
	 * {@link java.awt.Cursor} to represent the current position of the dragging
	 * operation.
	 * 
	 * @param dragX
	 *            the current drag position in the x axis
	 * @param dragY
	 *            the current drag position in the y axis
	 * @return the current Cursor to represent the dragging operation
	 */
	Cursor getDraggingCursor(int dragX, int dragY);

}
