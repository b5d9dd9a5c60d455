/*
 * Lists the command names the agent takes, plus the key "Command" under which a command is given.
 * Logging has its own set of sub-command names at the end.
 */
package com.raldaro.adk.constants;

public interface ControlCommands {
	public static final String COMMAND = "Command";
	public static final String GC = "gc";
	public static final String MONITOR = "monitor";
	public static final String SHUTDOWN = "shutdown";
	public static final String SUPPORT = "support";

	/**
	 * These command values do not match their constant names, which are EXTDIR and CONFDIR.
	 */
	public static final String EXTDIR = "getextdir";
	public static final String CONFDIR = "getconfdir";


	public static final String PING = "ping";
	public static final String LOGGING = "logging";
	public static final String OUT_OF_MEMORY = "outOfMemory";
	public static final String THREAD_DEADLOCK = "deadlock";
	public static final String BLOCKING = "blocking";
	public static final String CLEAR_VERSIONED_FILENAMES = "clearVersionedFilenames";
	
	/**
	 * Sub-commands of LOGGING, kept apart from the top-level command names.
	 */
	public static final String LOGGING_SET_LEVEL = "setLevel";
	public static final String LOGGING_RELOAD_CONF = "reloadConfiguration";
}
