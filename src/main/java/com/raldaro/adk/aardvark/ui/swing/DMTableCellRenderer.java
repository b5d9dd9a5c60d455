package com.raldaro.adk.aardvark.ui.swing;

import com.raldaro.adk.aardvark.ui.DMObjectRenderer;

/**
 * Table renderer showing DMObjects by short text and icon, in red while invalid.
 */
public class DMTableCellRenderer extends DMObjectRenderer.DMTableCellRenderer {
}
