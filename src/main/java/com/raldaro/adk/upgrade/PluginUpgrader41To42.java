/*
 * Upgrade step run after the configuration is loaded that replaces the Lucy service's health-check
 * upload schedule. The new schedule keeps the sorted days of the existing daily schedule and uses
 * a time of 13 * 60 * 60 * 1000 = 46,800,000 ms, which is 13 hours. The updated definition is then
 * saved through the configuration store.
 */
package com.raldaro.adk.upgrade;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.Singleton;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.LucyComponent;
import com.raldaro.adk.configuration.component.schedule.DailyScheduleConfiguration;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.PersistentDefinition;

public class PluginUpgrader41To42 extends Upgrader {

	public PluginUpgrader41To42(AgentReport agentReport, ConfigurationStore configurationStore) {
		super(agentReport, configurationStore);
	}

	@Override
	protected void doUpgradeAfterConfigLoaded() throws ADKException {
		changeLucyUploadTime();
	}

	private void changeLucyUploadTime() throws ADKException {
		try {
			// The definition path is built from the simple name of the Lucy service's interface
			// class.
			DefinitionPath lucyServicePath = new DefinitionPath("/AGENT/SERVICE=" + Singleton.LUCY_SERVICE.getInterfaceClass().getSimpleName());
			PersistentDefinition serviceDefinition = getCfgStore().findDefinitionByPath(lucyServicePath);
			// Assertions run only when enabled; otherwise a missing value surfaces as a
			// NullPointerException, which the catch below wraps in an ADKException.
			assert serviceDefinition != null : "missing definition for Lucy service";

			LucyComponent lucyComponent = (LucyComponent) serviceDefinition.getComponent(ComponentType.LUCY);
			assert lucyComponent != null : "LucyComponent is missing";

			DailyScheduleConfiguration schedule = (DailyScheduleConfiguration) lucyComponent.getHealthCheckUploadSchedule();
			assert schedule != null : "Schedule is missing";

			DailyScheduleConfiguration newSchedule = new DailyScheduleConfiguration(13 * 60 * 60 * 1000L, schedule.getSortedDays());
			// A new component is built from the old one plus the new schedule, and then set on the
			// definition; without updateDefinition the change would not be stored.
			LucyComponent newLucyComponent = new LucyComponent(lucyComponent, newSchedule);
			serviceDefinition.setComponent(newLucyComponent);
			getCfgStore().updateDefinition(serviceDefinition);

		} catch (final ADKException adkException) {
			throw adkException;
		} catch (final Exception exception) {
			throw new ADKException("Change Lucy Upload Time failed : " + exception, exception);
		}
	}

}
