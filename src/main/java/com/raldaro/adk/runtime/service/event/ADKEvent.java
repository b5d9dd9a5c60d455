/*
 * Carries one event's notifier name, type, data and creation time. After the event service
 * attaches its handler list, the event delivers itself to each handler in list order.
 */
package com.raldaro.adk.runtime.service.event;

import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.util.List;

public class ADKEvent {
    private static final Log log = new Log(ADKEvent.class.getName());

    private final String eventNotifier;

    private final EventType eventType;

    private final Object eventData;

    private long timestamp;

    private String adkEventAsString;

    private List<ADKEventHandler> handlers;

    public ADKEvent(String notifierName, EventType type, Object data) {
        eventNotifier = notifierName;
        eventType = type;
        eventData = data;
        timestamp = System.currentTimeMillis();

        // The data is checked against the type only when Java assertions are enabled.
        type.assertDataTypeIsCorrect(data);
    }

    public String getNotifierName() {
        return eventNotifier;
    }

    public EventType getEventType() {
        return eventType;
    }

    @SuppressWarnings("unchecked")
    public <T> T getEventData() {
        return (T) eventData;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setHandlers(List<ADKEventHandler> handlers) {
        this.handlers = handlers;
    }

    @Override
    public String toString() {
        // Built once and cached, since the fields it reads never change after construction.
        if (adkEventAsString == null) {
            adkEventAsString = eventNotifier + " caused event " + eventType + " at " + TimeUtils.toDeveloperDateTimeString(timestamp) + " with data " + (eventData == null ? "null" : eventData.toString());
        }
        return adkEventAsString;
    }

    public void handleEvent() {
        assert handlers != null : "No handlers to handle event " + this;
        for (ADKEventHandler handler : handlers) {
            try {
                handler.handleEvent(this);
            } catch (ADKEventException e) {
                log.error(handler + " failed to handle event " + this, e);
            }
        }
    }
}
