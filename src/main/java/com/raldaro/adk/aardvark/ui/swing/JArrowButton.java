/*
 * Builds a fixed 20 by 20 pixel arrow button with no margin, whose enabled and disabled looks are
 * two ArrowIcon instances that differ only in their last argument.
 */
package com.raldaro.adk.aardvark.ui.swing;

import java.awt.Insets;

import javax.swing.JButton;

/**
 * A small square button showing an up arrow (NORTH) or a down arrow (any other direction), drawn
 * greyed while disabled.
 */
public class JArrowButton extends JButton {

    public JArrowButton(int direction) {
        // Every direction other than NORTH, including SOUTH, EAST and WEST, gives the down arrow.
        int dir = direction == NORTH ? ArrowIcon.DIR_UP : ArrowIcon.DIR_DOWN;
        setIcon(new ArrowIcon(this, dir, true));
        setDisabledIcon(new ArrowIcon(this, dir, false));
        setMargin(new Insets(0, 0, 0, 0));
        // ArrowIcon sizes itself from the button, so the button needs a fixed size of its own.
        SwingUtils.setComponentSize(this, 20, 20);
    }
}
