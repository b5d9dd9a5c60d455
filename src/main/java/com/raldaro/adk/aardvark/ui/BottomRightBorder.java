/*
 * Swing border that draws one-pixel lines in a single colour along the bottom and right edges and
 * reserves exactly those pixels as insets.
 */
package com.raldaro.adk.aardvark.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * One-pixel lines along the bottom and right edges, so adjacent cells share a single grid line.
 */
public class BottomRightBorder extends AbstractBorder
{
    protected final Color color;

    public BottomRightBorder(Color color)
    {
        this.color = color;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        g.setColor(color);
        // drawLine includes both end points, so the last pixel is at width - 1: with x 0 and width
        // 10, the line runs from 0 to 9.
        g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
        g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets)
    {
        // The insets match the painted pixels, so content never overlaps either line.
        insets.set(0, 0, 1, 1);
        return insets;
    }
}
