package com.raldaro.adk.util;

/**
 * A helper class for getting the information out of a stream of information
 */
public interface StreamListener {
    /**
     * Notify the listener of another piece of information
     * 
     * @param line the information that has been read from the stream
     */
    void println(final CharSequence line);
}
