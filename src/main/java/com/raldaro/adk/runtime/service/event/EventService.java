/*
 * Declares firing of ADKEvents and adding or removing handlers for one or several event types.
 * start is redeclared from picocontainer's Startable, which also supplies stop.
 */
package com.raldaro.adk.runtime.service.event;

import java.util.List;

import org.picocontainer.Startable;

/**
 * Allows ADK applications to register for application-specific events.
 */
public interface EventService extends Startable {
    @Override
    void start();

    void fireEvent(ADKEvent event);

    void registerEventHandler(ADKEventHandler handler, EventType type);

    void registerEventHandler(ADKEventHandler handler, List<EventType> types);

    void deregisterEventHandler(ADKEventHandler handler, EventType type);

    void deregisterEventHandler(ADKEventHandler handler);
}
