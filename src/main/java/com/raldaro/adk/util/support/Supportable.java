package com.raldaro.adk.util.support;

/**
 * This interface must be implemented by any java component to be included in
 * the Agent's support bundle.
 * 
 */
public interface Supportable
{
	/**
	 * The support interface is passed a support bundle to add their information
	 * to. The Component is not responsible for cleaning up the zip bundle.
	 * 
	 * @param bundle
	 *            The support bundle to add to.
	 */
	public void addSupportEntry(SupportBundle bundle);
}
