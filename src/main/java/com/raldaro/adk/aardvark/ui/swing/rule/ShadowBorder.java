/*
 * Paints a translucent shadow strip along the right and bottom edges and reserves that space as
 * the border insets, leaving the top and left without inset.
 */
package com.raldaro.adk.aardvark.ui.swing.rule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * A translucent drop shadow along the right and bottom edges, offset by its own width so the
 * popup seems to float above what lies under it. The component must be non-opaque for the
 * corners to stay see-through.
 */
public class ShadowBorder extends AbstractBorder {

    protected static final int SIZE = 4;
    protected static final Color SHADOW = new Color(0, 0, 0, 64);

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        g.setColor(SHADOW);
        // With width 100 and height 50, the right strip covers x 96-99, y 4-49 and the bottom
        // strip x 4-95, y 46-49, so they meet without overlap and the corner is not darkened
        // twice.
        g.fillRect(x + width - SIZE, y + SIZE, SIZE, height - SIZE);
        g.fillRect(x + SIZE, y + height - SIZE, width - 2 * SIZE, SIZE);
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        insets.set(0, 0, SIZE, SIZE);
        return insets;
    }
}
