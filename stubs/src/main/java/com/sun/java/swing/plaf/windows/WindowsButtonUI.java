package com.sun.java.swing.plaf.windows;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Stand-in for the Windows-only JDK class com.sun.java.swing.plaf.windows.WindowsButtonUI, which
 * SwingUtils.tweakPLAF installs by name as "ButtonUI"; extends the Basic button UI so buttons get
 * a working UI on Linux.
 */
public class WindowsButtonUI extends BasicButtonUI {

    /**
     * In this stub each call returns a new UI. The JDK's WindowsButtonUI instead shares one
     * instance per AppContext.
     */
    public static ComponentUI createUI(JComponent c) {
        return new WindowsButtonUI();
    }
}
