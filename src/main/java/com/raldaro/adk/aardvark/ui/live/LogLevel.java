package com.raldaro.adk.aardvark.ui.live;

import com.raldaro.adk.aardvark.ui.images.ImageFinder;

import java.awt.Color;

import javax.swing.ImageIcon;

import org.apache.log4j.Level;

/**
 * Maps each log4j Level to the colour and icon used in the live view.
 */
public enum LogLevel {
    OFF(Level.OFF, Color.black, "level_off_16.gif"),
    TRACE(Level.TRACE, Color.darkGray, "level_trace_16.gif"),
    DEBUG(Level.DEBUG, Color.gray, "level_debug_16.gif"),
    INFO(Level.INFO, Color.green, "level_info_16.gif"),
    WARN(Level.WARN, Color.orange, "level_warn_16.gif"),
    ERROR(Level.ERROR, Color.red, "level_error_16.gif"),
    FATAL(Level.FATAL, Color.yellow, "level_fatal_16.gif"),
    ALL(Level.ALL, Color.blue, "level_all_16.gif");

    private Level level;
    private Color color;
    private ImageIcon icon;

    /**
     * This constructor is used to create a LogLevel internally
     */
    private LogLevel(Level pLevel, Color pColor, String iconFileName) {
        level = pLevel;
        color = pColor;
        // Icons are looked up once, when the enum is first used, and shared by every caller.
        icon = ImageFinder.getImage(iconFileName);
    }


    //---------------------------------------------------------------------------
    // PUBLIC ACCESSORS
    //---------------------------------------------------------------------------
    public Level getLevel() {
        return level;
    }

    public Color getColor() {
        return color;
    }

    public ImageIcon getIcon() {
        return icon;
    }

    //---------------------------------------------------------------------------

    /**
     * Get the correct LogLevel based on a given log level. This static method will always return
     * one of the internal log levels -- it will never return <pre>null</pre>, but it will return
     * <pre>LogLevel.OFF</pre> if no match is found
     */
    public static LogLevel getLevelByRealLevel(Level level) {
        // Matches by identity against the log4j Level constants. A null level, or a Level object
        // that is not one of those constants, falls through to OFF.
        for (LogLevel logLevel : values()) {
            if (logLevel.getLevel() == level) {
                return logLevel;
            }
        }
        return OFF;
    }

    //---------------------------------------------------------------------------

}
