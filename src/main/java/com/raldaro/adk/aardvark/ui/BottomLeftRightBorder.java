/*
 * Border adding a left edge to BottomRightBorder's lines, drawn in the same colour, with insets
 * that reserve all three edges.
 */
package com.raldaro.adk.aardvark.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

/**
 * BottomRightBorder plus a left edge, for a cell whose left neighbour draws no right edge.
 */
public class BottomLeftRightBorder extends BottomRightBorder
{
    public BottomLeftRightBorder(Color color)
    {
        super(color);
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        super.paintBorder(c, g, x, y, width, height);
        // Runs after super, which has set the colour; the line covers the full height, from y to y
        // + height - 1.
        g.drawLine(x, y, x, y + height - 1);
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets)
    {
        // The extra left pixel keeps the cell's content clear of the new line.
        insets.set(0, 1, 1, 1);
        return insets;
    }
}
