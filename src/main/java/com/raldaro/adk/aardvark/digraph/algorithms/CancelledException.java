package com.raldaro.adk.aardvark.digraph.algorithms;

/** Exception used by layout algorithm when processing is stopped. */
public class CancelledException extends Exception {

    /**
     * Thrown from ForceDirectedLayout.layoutNodes after stopProcessing() is called.
     */
    public CancelledException() { }
    
    public CancelledException(String s) { super(s); }
}
