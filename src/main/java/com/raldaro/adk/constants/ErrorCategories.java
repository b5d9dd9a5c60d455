/*
 * Category labels held as String constants, which are inlined into each class that uses them, so
 * changing a value means recompiling the callers.
 */
package com.raldaro.adk.constants;

public interface ErrorCategories
{
	public static final String COMMS = "Communications";
	public static final String INTERNAL = "Internal";
	public static final String MESSAGING = "Messaging";
	public static final String PUBLISHING = "Publishing";
	public static final String LICENSING = "Licensing";
}
