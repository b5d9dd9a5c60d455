package com.raldaro.adk.constants;

import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;

public class DefinitionPathConstants
{
	/*
	 * Root path of all definitions held by the agent
	 */
	public static final DefinitionPath AGENT = new DefinitionPath(null, DefinitionType.AGENT, null);
	
	/*
	 * The default technology is currently the agent (i.e. root definition).
	 */
	public static final DefinitionPath DEFAULT_TECHNOLOGY = AGENT;
	
	/*
	 * Technology path used when the actual technology is not known.
	 */
	public static final DefinitionPath UNDEFINED_TECHNOLOGY = new DefinitionPath("/AGENT/TECHNOLOGY=undefined");
	
	/*
	 * System defined template definitions
	 */
	public static final DefinitionPath DATABASE_SQLSERVER_TEMPLATE = new DefinitionPath("/AGENT/TEMPLATE=database//sqlserver");
	/**
	 * Uses the same "//" form as the SQL Server template, and new template paths should keep it.
	 */
	public static final DefinitionPath DATABASE_ORACLE_TEMPLATE = new DefinitionPath("/AGENT/TEMPLATE=database//oracle");
	public static final DefinitionPath OS_WINDOWS_TEMPLATE = new DefinitionPath("/AGENT/TEMPLATE=os//windows");
	
}
