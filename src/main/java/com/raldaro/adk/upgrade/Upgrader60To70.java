/*
 * Upgrade step that changes no configuration. In the after-load phase it deletes the playback and
 * repository folders under the storage directory, and it inherits the base class's empty
 * before-load hook.
 */
package com.raldaro.adk.upgrade;

import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.util.log.Log;

public class Upgrader60To70 extends Upgrader
	{
	//============================================================================
	//
	//	CLASS MEMBERS
	//
	//============================================================================
	
	static final Log log = new Log(Upgrader60To70.class);

	//============================================================================
	//
	//	PUBLIC METHODS
	//
	//============================================================================

	public Upgrader60To70(AgentReport pAgentReport, ConfigurationStore pCfgStore)
		{
		super(pAgentReport, pCfgStore);
		}

	//============================================================================
	//
	//	PROTECTED METHODS
	//
	//============================================================================

	@Override
	protected void doUpgradeAfterConfigLoaded()
		{
		// Neither call throws a checked exception, so this step fails only if the deletion throws
		// at run time.
		deletePlaybackDiskData();
		deleteSSRDiskData();
		}
	}
