/*
 * Turns an action button into a flat toolbar button. The mouse listener switches border and fill
 * together through setFloating, and the constructor also calls setFloating so the button starts
 * flat.
 */
package com.raldaro.adk.aardvark.ui.swing;

import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A flat toolbar button for an action: its border and background show only while the mouse floats
 * over it and it is enabled. The action's text is hidden when it has an icon; its short
 * description is the tooltip.
 */
public class JFloatOverButton extends JButton {

    public JFloatOverButton(Action action) {
        super(action);
        setHideActionText(getIcon() != null);
        // Not focusable, so a click leaves the keyboard focus where it was.
        setFocusable(false);
        setMargin(new Insets(2, 2, 2, 2));
        setFloating(false);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // A disabled button stays flat even under the mouse. If it is enabled later, its
                // border shows only after the mouse enters again.
                setFloating(isEnabled());
            }

            @Override
            public void mouseExited(MouseEvent e) {
                setFloating(false);
            }
        });
    }

    protected void setFloating(boolean over) {
        setBorderPainted(over);
        setContentAreaFilled(over);
    }
}
