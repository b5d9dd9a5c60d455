/*
 * Wraps a monitored entity's definition, found by path in the configuration store, and answers
 * questions from its components: whether it is enabled, its technology path, whether SSR is on,
 * whether it is a test entity, and its display name. getDisplayName computes the name once and
 * caches it in overRiddenDisplayName until applyChanges clears the cache.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.ChangeComponentAction;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.LongTermHistoryComponent;
import com.raldaro.adk.configuration.component.MEConnectionPropertiesComponent;
import com.raldaro.adk.configuration.component.MEEnabledComponent;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.component.TechnologyDefinitionType;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.util.Collection;

/**
 * Run-time Monitored Entity definition.
 */
public class MonitoredEntityDefinition extends RuntimeDefinition {
	
	private static final Log log = new Log(MonitoredEntityDefinition.class);
	
	/**
	 * Cached display name; null means it must be computed again.
	 */
	private String overRiddenDisplayName;
	
	public MonitoredEntityDefinition(final ConfigurationStore cfgStore, final DefinitionPath path) throws ADKException {
		super(cfgStore.findDefinitionByPath(path).toDefinitionProvider(), path);
	}
	
	public boolean isEnabled() {
		final MEEnabledComponent ec = (MEEnabledComponent) getComponent(ComponentType.ME_ENABLED);
		// A missing component counts as disabled.
		return ((ec != null) && ec.isEnabled());
	}
	
	public DefinitionPath getTechnologyPath() {
		final TechnologyComponent techComp = (TechnologyComponent) getComponent(ComponentType.TECHNOLOGY);
		if (techComp == null) return null;
		return techComp.getPath();
	}

	public boolean isSSREnabled() {
		
		// SSR needs both the entity and its SSR component enabled.
		if(!isEnabled())
			return false;
		
		LongTermHistoryComponent ssrComponent = (LongTermHistoryComponent) getComponent(ComponentType.SSR);
		return ssrComponent != null && ssrComponent.isEnabled();
	}
	
    @Override
    public void applyChanges(Collection<ChangeComponentAction> pActions) throws ADKException {
    	// Cleared before the changes are applied, so the next getDisplayName reads the new
    	// components.
    	overRiddenDisplayName = null;
    	super.applyChanges(pActions);
    }
	
	@Override
	public String getDisplayName(){
		if(overRiddenDisplayName != null){
			return overRiddenDisplayName;
		}
		
		// Starting from the base name keeps it as the result whenever no address is found.
		overRiddenDisplayName = super.getDisplayName();
		
		final MEConnectionPropertiesComponent connectionProperitesComponent = (MEConnectionPropertiesComponent) getComponent(ComponentType.ME_CONNECTION_PROPERTIES);
		final DefinitionPath technologyPath = getTechnologyPath();
		
		//if we don't have the technology name or connection properties, we can't reliably determine the address -> default to name
		if( technologyPath != null  && connectionProperitesComponent != null){
			if(TechnologyDefinitionType.isWindowsPath(technologyPath) ||
					TechnologyDefinitionType.isVMWarePath(technologyPath) ||
					TechnologyDefinitionType.isHyperVPath(technologyPath)){
				// Windows, VMware and Hyper-V entities take the "address" property, uppercased;
				// database entities take "dbaddress".
				final String address = connectionProperitesComponent.getPropertyValue("address".toLowerCase());
				if(address == null){
					log.warn("Failed to obtain display name. Missing address property; using " + super.getDisplayName());
				} else {
					overRiddenDisplayName = address.toUpperCase();
				}
			}
			else if(TechnologyDefinitionType.isDatabasePath(technologyPath)){
				final String address = connectionProperitesComponent.getPropertyValue("dbaddress");
				if(address == null){
					log.warn("Failed to obtain display name. Missing dbaddress property; using " + super.getDisplayName());
				} else {
					overRiddenDisplayName = address.toUpperCase();
				}
			} else{
				// An entity named "_agent" in any case gets a fixed name; any other unknown
				// technology keeps the base name and logs a warning.
				if(!this.getName().equalsIgnoreCase("_agent")){
					log.warn("Failed to obtain display name. Unknown technology; using " + super.getDisplayName());
				}else{
					overRiddenDisplayName = "Diagnostic Server";
				}
			}
		} else{
			log.warn("Failed to obtain display name. No connection properties or technology path; using " + super.getDisplayName());
		}
		
		if(Strings.isNullOrEmpty(overRiddenDisplayName)){
			// The replacement is a regex string meaning one literal backslash. For example,
			// "srv_inst_sqlserver" becomes "SRV_INST_SQLSERVER", then "SRV_INST", then "SRV\INST".
			overRiddenDisplayName = getName().toUpperCase().replace("_SQLSERVER", "").replaceFirst("_", "\\\\");
			log.warn("Failed to obtain display name. No display name set; using " + overRiddenDisplayName);
		}
		
		return overRiddenDisplayName;
	}
	

	public boolean isTestME() {
		final MEConnectionPropertiesComponent cp = (MEConnectionPropertiesComponent) getComponent(ComponentType.ME_CONNECTION_PROPERTIES);
		// Only the presence of the testconnection property matters, not its value.
		return cp != null && cp.getProperty("testconnection") != null;
	}
}
