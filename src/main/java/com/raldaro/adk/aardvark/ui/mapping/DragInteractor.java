package com.raldaro.adk.aardvark.ui.mapping;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * A class to implement dragging of objects on a map. Implements the
 * {@link Interactor} interface. Uses the {@link DragModel} to do the actual dragging.
 *
 */
public class DragInteractor implements Interactor {

	/**
	 * Creates a new DragInteractor.
	 */
	public DragInteractor() {
	}

	/**
	 * Creates a new DragInteractor.
	 * @param dragModel the DragModel that this class will use to drag objects
	 */
	public DragInteractor(DragModel dragModel) {
		model = dragModel;
	}
	
	protected DragModel model;

	/**
	 * Sets the associated DragModel.
	 * @param dm the DragModel
	 */	
	public void setModel(DragModel dm) {
		model = dm;
	}

	/**
	 * Gets the associated DragModel.
	 * @return the DragModel
	 */	
	public DragModel getModel() {
		return model;
	}
	
	/* (non-Javadoc)
	 * @see com.raldaro.adk.aardvark.ui.mapping.Interactor#getLevel()
	 */
	public int getLevel() {
		return 4;
	}
	
	protected int dragX, dragY;
	protected boolean dragging = false;
	
	/* (non-Javadoc)
	 * @see com.raldaro.adk.aardvark.ui.mapping.Interactor#handleMouseEvent(com.raldaro.adk.aardvark.ui.mapping.MapStatusModel, MouseEvent, List)
	 */
	public boolean handleMouseEvent(MapStatusModel status, MouseEvent e, List<InteractableLayer> layers) {
		// Dragging starts only on a press that another interactor has already consumed. This is
		// the opposite of BoxLayerInteractor, which ignores consumed events.
		if (e.isConsumed() && e.getID() == MouseEvent.MOUSE_PRESSED) {
			// Start dragging - first get list of to-be-dragged objects
			List<Object> dragList = new ArrayList<Object>(1 + status.getSelectedObjects().length);
			for (int i=0;i<status.getSelectedObjects().length;i++) {
				dragList.add(status.getSelectedObjects()[i]);
			}
			if (status.getFocusObject() != null) {
				if (!dragList.contains(status.getFocusObject())) {
					dragList.add(status.getFocusObject());
				}
			}
			model.startDragging(dragList.toArray(), status.getZoomFactor());
			dragX = e.getX();
			dragY = e.getY();
			status.setCursor(model.getDraggingCursor(dragX, dragY));
			dragging = true;
		} else if (e.getID() == MouseEvent.MOUSE_DRAGGED && dragging) {
			// Deltas are measured since the previous event, and the anchor is then moved. A press
			// at 10 followed by drags to 15 and then 18 sends 5, then 3.
			model.dragObjects(e.getX() - dragX, e.getY() - dragY);
			dragX = e.getX();
			dragY = e.getY();
			status.setCursor(model.getDraggingCursor(dragX, dragY));
			status.updateDisplay();
			e.consume();
		} else if (e.getID() == MouseEvent.MOUSE_RELEASED && dragging) {
			// The end position is passed as absolute coordinates, not a delta.
			model.endDragging(e.getX(), e.getY());
			dragging = false;
			status.setCursor(Cursor.getDefaultCursor());
			status.updateDisplay();
			e.consume();
		}
		return true;
	}
}
