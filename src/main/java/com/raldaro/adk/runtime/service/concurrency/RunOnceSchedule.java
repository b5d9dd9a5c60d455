package com.raldaro.adk.runtime.service.concurrency;

/**
 * a Schedule to run once, this might not be necessary since we could use
 * IntervalSchedule for running once
 *
 */
public class RunOnceSchedule extends AbstractSchedule {
    /**
     * This leaves the first run time at whatever AbstractSchedule sets by default.
     */
    public RunOnceSchedule() {
    }

    public RunOnceSchedule(String name, long runTime) {
        super(name);
        setFirstRunTime(runTime);
    }

    public RunOnceSchedule(long runTime) {
        setFirstRunTime(runTime);
    }

    @Override
    public boolean shouldResubmit() {
        // A run-once schedule is never requeued after it fires.
        return false;
    }

    @Override
    protected long calcNextRunTime(long refTime) {
        // 0 is returned as the next run time because there is never a later run.
        return 0;
    }

    /**
     * @return java.lang.String
     */
    @Override
    public String toString() {
        return super.toString("RunOnceSchedule[" + getNextRunTime() + "]");
    }
}
