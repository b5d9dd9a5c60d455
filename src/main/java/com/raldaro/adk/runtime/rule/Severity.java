package com.raldaro.adk.runtime.rule;

import com.raldaro.adk.util.Displayable;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.awt.Color;

/**
 * An enumeration that represents the severity of an event. An event can have one of the display values specified here.
 * 
 */
public enum Severity implements Displayable
{
    /** The Disabled display severity. */
    DISABLED("Disabled", new Color(108, 108, 108)),
    /** The Normal display severity. */
    NORMAL("Normal", new Color(0, 128, 1)),
    /** The Information display severity. */
    INFORMATION("Information", new Color(6, 159, 171)),
    /** The Low display severity. */
    LOW("Low", new Color(191, 168, 6)),
    /** The Medium display severity. */
    MEDIUM("Medium", new Color(181, 100, 0)),
    /** The High display severity. */
    HIGH("High", new Color(199, 21, 12));

    /** The display names of this enumeration. */
    private static final String[] DISPLAY_NAMES = CollectionUtils.getDisplayNames(Severity.class);

    /**
     * Returns the display names of the Severity constants.
     * 
     * @return the display names of the Severity constants.
     */
    public static String[] getDisplayNames()
    {
        // Returns the same array instance on every call.
        return DISPLAY_NAMES;
    }

    /**
     * Determines which of Severity1 and Severity2 has the highest severity.
     * 
     * @param severity1
     *            the first severity.
     * @param severity2
     *            the second severity.
     * @return the greatest of the two severities based on natural order.
     */
    public static Severity max(final Severity severity1, final Severity severity2)
    {
        // Null counts as lower than every severity, so max(null, LOW) is LOW and max(null, null)
        // is null.
        if (severity1 == null)
        {
            return severity2;
        }
        if (severity2 == null)
        {
            return severity1;
        }
        // Ordering follows the order the constants are declared in, from DISABLED to HIGH, so
        // reordering them changes max and isError. On a tie severity1 is returned; max(LOW, HIGH)
        // is HIGH.
        return severity1.compareTo(severity2) >= 0 ? severity1 : severity2;
    }

    /** Used for display purposes. */
    private final String displayName;

    /**
     * The Color associated with the severity.
     */
    private final Color color;

    /**
     * Initializes a severity.
     * 
     * @param displayName
     *            the display value of the severity.
     * @param color
     *            the Color associated with the severity.
     */
    private Severity(final String displayName, final Color color)
    {
        this.displayName = displayName;
        this.color = color;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Returns the color associated with this severity.
     * 
     * @return the Color associated with this severity.
     */
    public Color getColor()
    {
        return color;
    }

    /**
     * @return {@code true} if this severity represents an error, {@code false} otherwise.
     */
    public boolean isError()
    {
        // Everything above NORMAL counts as an error, including INFORMATION; only DISABLED and
        // NORMAL do not.
        return compareTo(NORMAL) > 0;
    }
}
