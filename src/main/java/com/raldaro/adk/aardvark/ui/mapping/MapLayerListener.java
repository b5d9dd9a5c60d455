package com.raldaro.adk.aardvark.ui.mapping;

/**
 * Provides a base interface to listen for changes in the selection on a map.
 */
public interface MapLayerListener
{
	/**
	* Indicates a selection change has occurred in the viewer.
	* @param obj	The object who's status has changed
	* @param selected	Whether the object is selected
	* @param multiTrigger	Inidicates control pressed when arriving here
	*/
	public void mapSelectionChanged(Object obj, boolean selected, boolean multiTrigger);

	/**
	* Indicates the focus on the viewer has changed.
	* @param obj The new focus object
	*/
	public void mapFocusChanged(Object obj);
}
