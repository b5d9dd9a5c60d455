/*
 * Holds one int event id, fixed at construction, with no other state. equals is not overridden, so
 * two events compare by identity.
 */
package com.raldaro.adk.util.ntservice;

/**
 * An event from the Windows service control manager, identified by the event id the native service
 * layer passes to {@link SCMEventManager#dispatchSCMEvent(int)}.
 */
public class ServiceControlManagerEvent
{
    private final int eventID;

    public ServiceControlManagerEvent(int pEventID)
    {
        eventID = pEventID;
    }

    public int getEventID()
    {
        return eventID;
    }

    @Override
    public String toString()
    {
        return "ServiceControlManagerEvent(" + eventID + ")";
    }
}
