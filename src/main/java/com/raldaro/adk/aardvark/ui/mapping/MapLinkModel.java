/*
 * Supplies indexed links for drawing, each with source and destination points, a direction flag, a
 * colour, a stroke and an enabled state.
 */
package com.raldaro.adk.aardvark.ui.mapping;

import java.awt.Color;
import java.awt.Point;
import java.awt.Stroke;

public interface MapLinkModel
{
	public int getLinkCount();
	public double getLinkZoomFactor(double factor);
	public Point getLinkSource(int index);
	public Point getLinkDestination(int index);
	public boolean isLinkDirected(int index);
	public Color getLinkColour(MapStatusModel model, int index);
	public Stroke getLinkStroke(int index);
	public boolean getLinkEnabled(MapStatusModel model, int index);
}
