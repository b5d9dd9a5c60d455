/*
 * Property sheet for a service: a General tab with the service name as identifier and a display
 * name, then a separator and whatever addGenericProperties adds.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.WorkArea;

public class PSService extends PropertySheet
{
	public PSService(WorkArea workArea, DataModel dataModel)
	{
		super(workArea, dataModel);
	}

	@Override
	protected void defineProperties()
	{
		startNewTab("General");
		addIdentifierProperty("Service name", "Name");
		addTextProperty("Display name", "DisplayName");
		addSeparator();
		addGenericProperties();
	}
}
