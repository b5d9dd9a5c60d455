/*
 * Enumerates the lifecycle states of a monitored entity and maps each one to the state published
 * to clients and to the exit status reported for procedures run against it. Each state also
 * carries a startup flag and a storable flag. The two-argument constructor leaves these flags at
 * their field defaults, while the four-argument constructor sets them explicitly.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.runtime.procedure.ExitStatus;

public enum MonitoredEntityState {
    INITIALISING(true, false, PublishedState.CONNECTED, ExitStatus.EXECUTION_SUCCESS),
    INTERNALLY_CONNECTED(true, false, PublishedState.CONNECTED, ExitStatus.EXECUTION_SUCCESS),
    CONNECTED(PublishedState.CONNECTED, ExitStatus.EXECUTION_SUCCESS),
    PLANNED_OUTAGE(PublishedState.PLANNED_OUTAGE, ExitStatus.CUSTOMER_OBJECT_OUT),
    UNPLANNED_OUTAGE(PublishedState.OUTAGE, ExitStatus.CUSTOMER_OBJECT_NOT_AVAILABLE),
    DISABLED(PublishedState.DISABLED, ExitStatus.CUSTOMER_OBJECT_INACTIVE),
    DELETED(PublishedState.DELETED, ExitStatus.CUSTOMER_OBJECT_DELETED),
    DESTROYED(false, false, PublishedState.DELETED, ExitStatus.CUSTOMER_OBJECT_DELETED),
    /**
     * TRYING_TO_RECONNECT still publishes CONNECTED, but procedures get
     * CUSTOMER_OBJECT_NOT_AVAILABLE, so clients see no state change while executions are refused.
     */
    TRYING_TO_RECONNECT(false, false, PublishedState.CONNECTED, ExitStatus.CUSTOMER_OBJECT_NOT_AVAILABLE);

    /**
     * These initialisers are the values kept by states built with the two-argument constructor:
     * CONNECTED through DELETED are storable and are not startup states.
     */
    private boolean startupState = false;
    private boolean storableState = true;
    private final PublishedState publishedState;
    private final ExitStatus exitStatus;

    MonitoredEntityState(PublishedState pPublishedState, ExitStatus pExitStatus) {
        publishedState = pPublishedState;
        exitStatus = pExitStatus;
    }

    MonitoredEntityState(boolean pIsStartupState, boolean pIsStorableState, PublishedState pPublishedState, ExitStatus pExitStatus) {
        startupState = pIsStartupState;
        storableState = pIsStorableState;
        publishedState = pPublishedState;
        exitStatus = pExitStatus;
    }

    public boolean isStartupState() {
        return startupState;
    }

    public boolean isStorableState() {
        return storableState;
    }

    public PublishedState getPublishedState() {
        return publishedState;
    }

    public boolean inOutage() {
        return this == PLANNED_OUTAGE || this == UNPLANNED_OUTAGE;
    }

    /**
     * Both DELETED and DESTROYED count as destroyed; both publish PublishedState.DELETED, and only
     * DESTROYED is not storable.
     */
    public boolean isDestroyed() {
        return this == DELETED || this == DESTROYED;
    }

    public ExitStatus getExitStatus() {
        return exitStatus;
    }
}
