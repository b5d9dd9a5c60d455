/*
 * Property sheet for the agent that defines only an empty "General" tab.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.WorkArea;

@SuppressWarnings("serial")
public class PSAgent extends PropertySheet {

	public PSAgent(final WorkArea pWorkArea, final DataModel pDataModel) {
		super(pWorkArea, pDataModel);
	}

	@Override
	protected void defineProperties() {
		startNewTab("General");
	}
}
