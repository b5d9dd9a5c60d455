package com.raldaro.adk.aardvark.ui.mapping;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

/**
 * A class to implement selection of objects on a map by select box or lasso.
 * Implements the {@link Interactor} interface. Uses the {@link MapStatusModel}
 * to store selection across layers.
 * 
 */
public class BoxLayerInteractor extends AbstractMapLayer implements Interactor {

	/** Selection tool index for rectangle-style selection. */
	public static final int SELECT_TOOL_RECTANGLE = 0;
	/** Selection tool index for lasso-style selection. */
	public static final int SELECT_TOOL_LASSO = 1;

	/**
	 * Creates a new BoxLayerInteractor.
	 */
	public BoxLayerInteractor() {
		depth = 10;
		visible = true;
	}

	protected int selectTool = SELECT_TOOL_RECTANGLE;

	/**
	 * {@inheritDoc}
	 */
	public int getLevel() {
		return 2;
	}

	/**
	 * Sets the tool used for selection, either
	 * {@link #SELECT_TOOL_RECTANGLE rectangle} or {@link #SELECT_TOOL_LASSO
	 * lasso}.
	 * 
	 * @param tool
	 *            the selection tool index
	 */
	public void setSelectTool(int tool) {
		selectTool = tool;
	}

	/**
	 * Gets the tool used for selection.
	 * 
	 * @return the selection tool, either {@link #SELECT_TOOL_RECTANGLE
	 *         rectangle} or {@link #SELECT_TOOL_LASSO lasso}
	 */
	public int getSelectTool() {
		return selectTool;
	}

	protected Color selHighlight = Color.lightGray, selShadow = Color.gray;

	/**
	 * Sets the highlight colour used to draw the selection rectangle or lasso.
	 * 
	 * @param c
	 *            the selection highlight colour
	 */
	public void setSelectionHighlight(Color c) {
		selHighlight = c;
	}

	/**
	 * Gets the highlight colour used to draw the selection rectangle or lasso.
	 * 
	 * @return the selection highlight colour
	 */
	public Color getSelectionHighlight() {
		return selHighlight;
	}

	/**
	 * Sets the shadow colour used to draw the selection rectangle or lasso.
	 * 
	 * @param c
	 *            the selection shadow colour
	 */
	public void setSelectionShadow(Color c) {
		selShadow = c;
	}

	/**
	 * Gets the shadow colour used to draw the selection rectangle or lasso.
	 * 
	 * @return the selection shadow colour
	 */
	public Color getSelectionShadow() {
		return selShadow;
	}

	protected boolean selecting;
	protected int dragX, dragY, selWidth, selHeight;
	protected Polygon lassoPath;

	/**
	 * 1-pixel dashed line: 5 pixels on, 2 off.
	 */
	protected Stroke selectionStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 5, 2 }, 0);

	/**
	 * Sets the stroke used to draw the selection rectangle.
	 * 
	 * @param s
	 *            the selection stroke
	 */
	public void setSelectionStroke(Stroke s) {
		selectionStroke = s;
	}

	/**
	 * {@inheritDoc}
	 */
	public void paintLayer(MapStatusModel status, JComponent comp, Graphics g, Rectangle viewport) {
		if (selecting) {
			Graphics2D g2 = (Graphics2D) g;
			Stroke defStroke = g2.getStroke();
			switch (selectTool) {
			case SELECT_TOOL_RECTANGLE:
				int cx = (int) Math.round(dragX * status.getZoomFactor());
				int cy = (int) Math.round(dragY * status.getZoomFactor());
				int cw = (int) Math.round(selWidth * status.getZoomFactor());
				int ch = (int) Math.round(selHeight * status.getZoomFactor());
				// Normalises a drag up or left. For example, dragging from 100 to 60 gives cw -40,
				// which becomes cx 60, cw 40.
				if (cw < 0) {
					cx += cw;
					cw = -cw;
				}
				if (ch < 0) {
					cy += ch;
					ch = -ch;
				}
				// Clips to the viewport so the edges and handles stay visible. Right and bottom
				// are kept one pixel inside because drawRect covers width + 1 pixels.
				if (cx < viewport.getX()) {
					cw -= (viewport.getX() - cx);
					cx = (int) viewport.getX();
				}
				if (cx + cw >= viewport.getMaxX() - 1) {
					cw = (int) (viewport.getMaxX() - 1 - cx);
				}
				if (cy < viewport.getY()) {
					ch -= (viewport.getY() - cy);
					cy = (int) viewport.getY();
				}
				if (cy + ch >= viewport.getMaxY() - 1) {
					ch = (int) (viewport.getMaxY() - 1 - cy);
				}
				g2.setStroke(selectionStroke);
				g2.setColor(selShadow);
				g2.drawRect(cx, cy, cw, ch);
				g2.setStroke(defStroke);
				g2.setColor(selHighlight);
				// 5x5 handles are drawn roughly centred on each corner: filled with the highlight
				// colour, then outlined with the shadow colour.
				g2.fillRect(cx - 2, cy - 2, 5, 5);
				g2.fillRect(cx - 2, cy + ch - 3, 5, 5);
				g2.fillRect(cx + cw - 3, cy - 2, 5, 5);
				g2.fillRect(cx + cw - 3, cy + ch - 3, 5, 5);
				g2.setColor(selShadow);
				g2.drawRect(cx - 2, cy - 2, 5, 5);
				g2.drawRect(cx - 2, cy + ch - 3, 5, 5);
				g2.drawRect(cx + cw - 3, cy - 2, 5, 5);
				g2.drawRect(cx + cw - 3, cy + ch - 3, 5, 5);
				break;
			case SELECT_TOOL_LASSO:
				int x1 = (int) Math.round(lassoPath.xpoints[0] * status.getZoomFactor());
				int y1 = (int) Math.round(lassoPath.ypoints[0] * status.getZoomFactor());
				int x2, y2;
				// Runs npoints times; the last segment returns to the first point to close the
				// lasso. A single point draws one zero-length segment.
				for (int i = 1; i < lassoPath.npoints + 1; i++) {
					if (i < lassoPath.npoints) {
						x2 = (int) Math.round(lassoPath.xpoints[i] * status.getZoomFactor());
						y2 = (int) Math.round(lassoPath.ypoints[i] * status.getZoomFactor());
					} else {
						x2 = (int) Math.round(lassoPath.xpoints[0] * status.getZoomFactor());
						y2 = (int) Math.round(lassoPath.ypoints[0] * status.getZoomFactor());
					}
					g2.setColor(selHighlight);
					g2.drawLine(x1, y1, x2, y2);
					g2.setColor(selShadow);
					// The shadow line is offset by one pixel, down and right, under the highlight.
					g2.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
					x1 = x2;
					y1 = y2;
				}
				break;
			}
		}
	}

	/**
	 * Holds only the objects this drag has selected, so leaving the area deselects just those.
	 */
	protected List<Object> selectList = new ArrayList<Object>();

	/**
	 * {@inheritDoc}
	 * <p>
	 * This implementation drags a rectangle if the
	 * {@link #SELECT_TOOL_RECTANGLE rectangle selection} tool is in use, or a
	 * lasso line if {@link #SELECT_TOOL_LASSO lasso selection} is active. Hit
	 * tests are performed as the mouse is dragged and all objects whose bounds
	 * (on screen) intersect the chosen area are selected.
	 * 
	 */
	public boolean handleMouseEvent(MapStatusModel status, MouseEvent e, List<InteractableLayer> layers) {
		// Events already consumed by another interactor are ignored but still reported as handled.
		if (e.isConsumed()) {
			return true;
		}
		if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			selecting = true;
			selectList.clear();
			dragX = e.getX();
			dragY = e.getY();
			switch (selectTool) {
			case SELECT_TOOL_RECTANGLE:
				selWidth = 0;
				selHeight = 0;
				break;
			case SELECT_TOOL_LASSO:
				lassoPath = new Polygon();
				lassoPath.addPoint(dragX, dragY);
				break;
			}
			if (!e.isControlDown()) {
				// Holding Ctrl keeps the current focus when a new selection starts.
				status.setFocusObject(null, false);
			}
		} else if (e.getID() == MouseEvent.MOUSE_DRAGGED && selecting) {
			// Holding Ctrl skips this reset, so the area adds to the existing selection.
			if (!e.isControlDown()) {
				status.updateSelection(null, true, false);
			}
			Set<Object> newSelList = new HashSet<Object>(5);
			switch (selectTool) {
			case SELECT_TOOL_RECTANGLE:
				selWidth = e.getX() - dragX;
				selHeight = e.getY() - dragY;
				int cx = dragX;
				int cy = dragY;
				int cw = selWidth;
				int ch = selHeight;
				if (cw < 0) {
					cx += cw;
					cw = -cw;
				}
				if (ch < 0) {
					cy += ch;
					ch = -ch;
				}
				Rectangle selRect = new Rectangle(cx, cy, cw, ch);
				for (Iterator<InteractableLayer> it = layers.iterator(); it.hasNext();) {
					// getObjectsIn may return a reused set, so its contents are copied at once.
					newSelList.addAll((it.next()).getObjectsIn(status, selRect));
				}
				break; // Rectangle selection
			case SELECT_TOOL_LASSO:
				// A lasso point is added only after moving more than 10 pixels in x or y from the
				// last point, which keeps the polygon small.
				if (lassoPath.npoints > 0 && (Math.abs(e.getX() - lassoPath.xpoints[lassoPath.npoints - 1]) > 10 || Math.abs(e.getY() - lassoPath.ypoints[lassoPath.npoints - 1]) > 10)) {
					lassoPath.addPoint(e.getX(), e.getY());
				}
				for (InteractableLayer layer : layers) {
					newSelList.addAll(layer.getObjectsIn(status, lassoPath));
				}
				break; // Lasso selection
			}
			// Losing selection?
			selectList.removeAll(newSelList);
			for (Iterator<?> it = selectList.iterator(); it.hasNext();) {
				status.updateSelection(it.next(), false, true);
			}
			// Updated to selection in box
			selectList.clear();
			selectList.addAll(newSelList);
			for (Iterator<?> it = selectList.iterator(); it.hasNext();) {
				status.updateSelection(it.next(), true, true);
			}
			status.updateDisplay();
		} else if (e.getID() == MouseEvent.MOUSE_RELEASED && selecting) {
			selecting = false;
			status.updateDisplay();
		}
		return true;
	}
}
