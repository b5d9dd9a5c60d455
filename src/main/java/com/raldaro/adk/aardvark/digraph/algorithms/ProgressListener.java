package com.raldaro.adk.aardvark.digraph.algorithms;

/** An alternative representation of a listener. */
public interface ProgressListener {
    /**
     * ForceDirectedLayout passes itself as source and a percentage from 0 to 100.
     */
    void setProgress(Object source, int percentage);
}
