package com.raldaro.adk.data;

import com.raldaro.adk.comm.Message;

/**
 * Interface implemented by classes interested in picking up values from a replay 
 * 
 *
 */
public interface HistoricalDataConsumer {
    void consumeMessage(Message msg_);
    /**
     * Receives the message together with the exception tied to it.
     */
    void consumeErrorMessage(Message msg_, Exception ex_);
}
