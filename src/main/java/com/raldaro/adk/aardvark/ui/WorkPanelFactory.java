/*
 * Builds the work area panel that shows a given data model object and class within a work area.
 */
package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DataModel;

public interface WorkPanelFactory {

	public WorkAreaPanel createPanel(
			WorkArea area,
			DataModel model,
			DMObject dmObject,
			Class<?> objClass
	);

}
