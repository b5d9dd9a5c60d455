/*
 * Keeps a ring of per-interval totals and averages the completed intervals. Time is cut into ticks
 * of intervalMs, and each tick maps to slot tick % noOfIntervals. add clears stale slots and then
 * adds into the current slot. getAverage skips the slot still filling and divides by noOfIntervals
 * - 1.
 */
package com.raldaro.adk.util.stat;

import java.util.Arrays;

/**
 * Calculate rolling average for collection of values.
 * 
 */
public class RollingAverager {

    private int values[];
    private int noOfIntervals = 0;
    private long intervalMs = 0;
    private int currentInterval = -1;
    private long currentTick = -1;

    public RollingAverager(int pNoOfIntervals, long pIntervalMs) {
        noOfIntervals = pNoOfIntervals;
        intervalMs =  pIntervalMs;
        values = new int[noOfIntervals];
        Arrays.fill(values, 0);
    }

    public synchronized void add(int pValue) {
        add(System.currentTimeMillis(), pValue);
    }
    
    public synchronized void increment() {
        add(System.currentTimeMillis(), 1);
    }
    
    public synchronized void add(long pTime, int pValue) {
        // Example: with 4 slots of 1000 ms, time 5500 gives tick 5 and slot 1. A later 8200 gives
        // tick 8 and slot 0, which clears slots 0, 3 and 2 but keeps slot 1.
        long tick = pTime / intervalMs;
        int interval = (int)(tick % noOfIntervals);
        if (tick != currentTick) {
            // Entering a slot wipes what it held one cycle earlier, along with any slots skipped since the last value.
            long steps = tick > currentTick ? Math.min(tick - currentTick, noOfIntervals) : 1;
            // A tick earlier than currentTick clears only its own slot. The first call, starting
            // from tick -1, clears up to noOfIntervals slots.
            for (long s = 0; s < steps; s++) {
                values[(int)((tick - s) % noOfIntervals)] = 0;
            }
            currentInterval = interval;
            currentTick = tick;
        }
        values[currentInterval] += pValue;
    }

    public synchronized double getAverage() {
        int sum = 0;
        for (int vi=0; vi < values.length; vi++) {
            if (vi != currentInterval) {
                sum += values[vi];
            }
        }
        return (double)sum / (double)(noOfIntervals - 1);
    }
}
