package com.raldaro.adk.comm;

/**
 * An incoming message handler is a class that will want
 * to know when its messages have been dispatched.
 */
public interface MessageDispatchListener {
    /**
     * Called when a specific message has been dispatched.
     * @param msg   the msg that has been dispatched
     * @param target the target for the messages
     * @param isSubject whether the target string is a subject.
     */
    void messageDispatched(Message msg, String target, boolean isSubject);

    /**
     * Called when a specific message has failed dispatching.
     *
     * @param msg the message that produced an error
     * @param target the target for the message
     * @param isSubject whether the target string is a subject.
     */
    void messageDispatchError(Message msg, String target, boolean isSubject);
}
