/*
 * Defines a named log cleaner that takes filter strings, can be started and stopped, and runs
 * single passes.
 */
package com.raldaro.adk.util.log;

public interface LogFileCleaner
{

    public abstract String getName();

    public abstract void add(String pLogFileFilter);

    public abstract void start();

    public abstract void stop();

    public abstract void runOnce(final int pParam, final boolean pReduceAdkLog);

}
