/*
 * Shared Swing appearance constants: fonts derived from one face and size, text colours, button
 * label strings, and dimensions built on a single control height. Interface fields are implicitly
 * public, static and final, so classes can reference them directly or implement the interface.
 * Changing DEFAULT_FONT_SIZE or DEFAULT_CONTROL_HEIGHT changes every font or dimension derived
 * from it.
 */
package com.raldaro.adk.aardvark.ui.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public interface UIConstants {
    static final int DEFAULT_FONT_SIZE = 11;
    static final String DEFAULT_FONT_FACE = "Dialog";
    static final String DEFAULT_MONOSPACED_FONT_FACE = "Courier New";

    static final Font BOLD_FONT = new Font(DEFAULT_FONT_FACE, Font.BOLD, DEFAULT_FONT_SIZE);
    static final Font PLAIN_FONT = new Font(DEFAULT_FONT_FACE, Font.PLAIN, DEFAULT_FONT_SIZE);
    /**
     * One point below the default size, so 10 with the current value.
     */
    static final Font SMALL_FONT = new Font(DEFAULT_FONT_FACE, Font.PLAIN, DEFAULT_FONT_SIZE - 1);
    static final Font ITALIC_FONT = new Font(DEFAULT_FONT_FACE, Font.ITALIC, DEFAULT_FONT_SIZE);
    static final Font BOLD_ITALIC_FONT = new Font(DEFAULT_FONT_FACE, Font.BOLD | Font.ITALIC, DEFAULT_FONT_SIZE);
    static final Font MONOSPACED_FONT = new Font(DEFAULT_MONOSPACED_FONT_FACE, Font.PLAIN, DEFAULT_FONT_SIZE);

    static final Color DISABLED_COLOUR = Color.gray;
    static final Color ERROR_COLOUR = Color.red;
    static final Color NORMAL_COLOUR = Color.black;

    static final String CANCEL = "CANCEL";
    static final String NO = "No";
    static final String OK = "OK";
    static final String YES = "Yes";

    static final int DEFAULT_CONTROL_HEIGHT = 22;
    /**
     * Square 22 by 22, matching the control height.
     */
    static final Dimension SQUARE_BUTTON_SIZE = new Dimension(DEFAULT_CONTROL_HEIGHT, DEFAULT_CONTROL_HEIGHT);
    static final Dimension LARGE_BUTTON_SIZE = new Dimension(130, DEFAULT_CONTROL_HEIGHT);
    static final Dimension MEDIUM_BUTTON_SIZE = new Dimension(70, DEFAULT_CONTROL_HEIGHT);
    static final Dimension SMALL_BUTTON_SIZE = new Dimension(50, DEFAULT_CONTROL_HEIGHT);

    /**
     * Empty border with 2 pixels top and bottom and 4 pixels left and right.
     */
    static final Border DEFAULT_PANEL_PADDING = BorderFactory.createEmptyBorder(2, 4, 2, 4);

    static final Dimension DEFAULT_COMBO_BOX_SIZE = new Dimension(200, 22);
    static final Dimension LARGE_COMBO_BOX_SIZE = new Dimension(300, 22);
    
    /**
     * As a maximum size, this lets a control grow to any width while its height stays capped at
     * the control height.
     */
    static final Dimension MAXIMUM_SLIM_SIZE = new Dimension(Integer.MAX_VALUE, DEFAULT_CONTROL_HEIGHT);
    static final Dimension MAXIMUM_SIZE = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    
    static final int NARROW_CONTROL_WIDTH = 100;
    static final Dimension NARROW_CONTROL_SIZE = new Dimension(NARROW_CONTROL_WIDTH, DEFAULT_CONTROL_HEIGHT); 
}
