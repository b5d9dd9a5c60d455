/*
 * Lists the event kinds and the data class whose instances each one's payload must be, e.g.
 * STATUS_EVENT requires AlarmAndState.
 */
package com.raldaro.adk.runtime.service.event;

import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmAndState;

public enum EventType {

    ALARM_EVENT(Alarm.class),
    ALARM_DELETED_EVENT(Alarm.class),
    STATUS_EVENT(AlarmAndState.class);

    private final Class<?> eventClass;

    EventType(Class<?> pEventClass) {
        eventClass = pEventClass;
    }

    @Override
    public String toString() {
        return super.toString() + "(" + eventClass + ")";
    }

    /**
     * Both checks are Java assertions, so with assertions disabled any data passes. Subclasses of
     * the expected class are accepted.
     */
    public void assertDataTypeIsCorrect(Object data) {
        assert (data != null) : "data is a required argument";
        assert eventClass.isAssignableFrom(data.getClass()) : "Wrong data type: expected " + eventClass + " but got " + data.getClass();
    }
}
