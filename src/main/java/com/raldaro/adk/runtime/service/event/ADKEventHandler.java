/*
 * Callback invoked with each delivered event of a registered type.
 */
package com.raldaro.adk.runtime.service.event;

public interface ADKEventHandler {
    void handleEvent(ADKEvent event) throws ADKEventException;
}
