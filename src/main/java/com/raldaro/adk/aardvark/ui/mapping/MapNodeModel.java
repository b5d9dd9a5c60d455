/*
 * Supplies indexed map nodes, each with a backing object, icon and location, plus a shared
 * selection background, focus border and zoom handling.
 */
package com.raldaro.adk.aardvark.ui.mapping;

import java.awt.Color;
import java.awt.Point;

import javax.swing.Icon;
import javax.swing.border.Border;

public interface MapNodeModel
{
	public int getNodeCount();
	public Object getNodeObject(int index);
	public void setZoomFactor(double factor);
	public Icon getNodeIcon(int index);
	public Point getNodeLocation(int index);
	public Color getNodeSelectionBackground();
	public Border getNodeFocusBorder();
	public double getNodeZoomFactor(double factor);
}
