/*
 * Shows a label's current text as its tooltip while the mouse is over it and clears the tooltip on
 * exit; the constructor registers the handler on the label.
 */
package com.raldaro.adk.aardvark.ui.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.ToolTipManager;

public class LabelToolTipHandler extends MouseAdapter {

    private JLabel label;

    public LabelToolTipHandler(JLabel label) {
        this.label = label;
        label.addMouseListener(this);
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        updateToolTip();
    }

    @Override
    public void mouseExited(MouseEvent e) {
        label.setToolTipText("");
    }

    protected void updateToolTip() {
        label.setToolTipText(label.getText());
    }

    static {
        // This changes the shared ToolTipManager, so no tooltip anywhere in the application is
        // hidden by a timeout.
        ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
    }
}
