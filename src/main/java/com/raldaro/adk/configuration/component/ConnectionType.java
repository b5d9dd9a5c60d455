package com.raldaro.adk.configuration.component;

import com.raldaro.adk.util.Displayable;
import com.raldaro.adk.util.collection.CollectionUtils;

/**
 * Enum indicating the connection type.
 *
 */
public enum ConnectionType implements Displayable {
    VERSION_DETECT("Version detection"), 
    AVAILABILITY("Availability"), 
    ON_DEMAND("On demand"), 
    ON_DEMAND_AUXILIARY("On demand auxiliary"),
    ON_SUBSCRIBE("On subscribe");

    /**
     * Built once when the enum is initialized. It must follow the constants, as Java requires for
     * enum fields.
     */
    public static final String[] DISPLAY_NAMES = CollectionUtils.getDisplayNames(ConnectionType.class);
    
    /** The display name. */
    private String displayName;

    /**
     * Instantiates a new connection type.
     *
     * @param displayName the display name
     */
    private ConnectionType(final String displayName) {
        this.displayName = displayName;
    }

    /**
     * Gets the display name.
     *
     * @return the display name
     */
    @Override
    public String getDisplayName() {
        return displayName;
    }
    
    public boolean isAvailabilityConnection() {
        // Version detection counts as an availability connection.
        return this == AVAILABILITY || this == VERSION_DETECT;
    }
    
    public boolean isDynamicConnection() {
        // Every constant falls into exactly one of the two groups, availability or dynamic. A new
        // constant must be added to one of them.
        return this == ON_DEMAND || this == ON_SUBSCRIBE || this == ON_DEMAND_AUXILIARY;
    }
}
