/*
 * Property sheet for an auto-update service, covering name, display name, the enable flag,
 * production and test URIs, and a check interval, followed by the generic properties. The interval
 * is stored in milliseconds but edited in whole minutes through a hyper-rule editor with no check
 * box.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMAutoUpdateService;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.WorkArea;

@SuppressWarnings("serial")
public class PSAutoUpdateService extends PropertySheet {

	public PSAutoUpdateService(final WorkArea pWorkArea, final DataModel pDataModel) {
		super(pWorkArea, pDataModel);
	}

	@Override
	protected void defineProperties() {
		startNewTab("General");

		addIdentifierProperty("Service name", "Name");
		addTextProperty("Display name", "DisplayName");
		addSeparator();
		addBooleanProperty("Is enabled", "Enabled");
		addTextProperty("Config URI", "ConfigURI");
		addTextProperty("Version URI", "VersionURI");
		addTextProperty("Hash URI", "HashURI");
		addBooleanProperty("Using Test server", "TestServer");
		addTextProperty("Test Config URI", "TestConfigURI");
		addTextProperty("Test Version URI", "TestVersionURI");
		addTextProperty("Test Hash URI", "TestHashURI");

		// Given an empty label because the rule text carries its own wording.
		addPropertyEditor("", new CheckForUpdateScheduleEditor());

		addSeparator();
		addGenericProperties();
	}

	private static class CheckForUpdateScheduleEditor extends HyperRuleEditor {
		public CheckForUpdateScheduleEditor() {
			super("Check for update every %I% minutes", false);
		}

		public void loadProperty(final DMObject pObject) {
			DMAutoUpdateService dmProcedure = (DMAutoUpdateService) pObject;

			// Converts milliseconds to minutes, for example 300,000 ms to 5; any remainder under a
			// minute is dropped.
			getHyperRule().setValue(0, new Integer((int) (dmProcedure.getCheckInterval() / (60 * 1000))));
		}

		public boolean saveProperty(final DMObject pObject) {
			DMAutoUpdateService dmAutoUpdateService = (DMAutoUpdateService) pObject;

			// The long constant makes the multiplication long, so 5 becomes 300,000 ms. The method
			// returns true only when the interval actually changed.
			long newInterval = getHyperRule().getIntValue(0) * (60 * 1000L);
			if (dmAutoUpdateService.getCheckInterval() != newInterval) {
				dmAutoUpdateService.setCheckInterval(newInterval);
				return true;
			}
			return false;
		}
	}
}
