/*
 * Describes a set of indexed legend entries, each of which can be measured, painted into given
 * bounds, and given text and a description.
 */
package com.raldaro.adk.aardvark.ui.mapping;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

public interface LegendItem
{
	public int getLegendItemCount();
	public void paintLegendItem(MapStatusModel model, Graphics g, Rectangle bounds, int index);
	public Dimension measureLegendItem(int index);
	public String getLegendText(int index);
	public String getLegendDescription(int index);
}
