package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicTreeUI;

/**
 * Stand-in for the Windows-only JDK class com.sun.java.swing.plaf.windows.WindowsTreeUI, which
 * Linux JDKs lack; extends the Basic tree UI so trees get a working UI on Linux.
 */
public class WindowsTreeUI extends BasicTreeUI {
}
