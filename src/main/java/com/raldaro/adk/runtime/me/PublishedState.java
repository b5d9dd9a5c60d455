/*
 * Defines the entity states as published to clients, each with a fixed integer code, plus lookup
 * and comparison helpers. The integer codes are exposed through an accessor marked for C# enum
 * generation.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.constants.generation.CSharpCommonFileGenerator;

public enum PublishedState {
    CONNECTED(1), DELETED(2), DISABLED(3), OUTAGE(4), PLANNED_OUTAGE(5);
    private final int value;

    PublishedState(int pValue) {
        value = pValue;
    }

    @CSharpCommonFileGenerator.CommonEnumGetNumVal
    public int getValue() {
        return value;
    }

    public boolean isOutage() {
        return this == OUTAGE || this == PLANNED_OUTAGE;
    }

    public static PublishedState findPublishedStateByValue(int value) {
        PublishedState[] values = values();
        for (PublishedState publishedState : values) {
            if (publishedState.getValue() == value) {
                return publishedState;
            }
        }
        // An unknown code returns null rather than throwing.
        return null;
    }

    public boolean isConnectedTransition(PublishedState otherState) {
        // True when exactly one side is CONNECTED or when the other state is null: CONNECTED
        // against OUTAGE gives true, OUTAGE against DISABLED gives false.
        return otherState == null || (this == CONNECTED) != (otherState == CONNECTED);
    }
}
