package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Stand-in for the Windows-only JDK class com.sun.java.swing.plaf.windows.WindowsLookAndFeel, which
 * Linux JDKs lack; extends the Metal look and feel so components get a working UI on Linux.
 * SwingUtils only uses it as the base class for its file chooser icon lookups.
 */
public class WindowsLookAndFeel extends MetalLookAndFeel {
}
