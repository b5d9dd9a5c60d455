/*
 * Exposes the connection settings of a runtime definition by reading them from its
 * CONNECTION_CONTENT component. These settings are the connection type, collector name, idle
 * timeout, on-connect and on-disconnect procedure paths, and the version detection procedure. Each
 * getter looks the component up again and passes its value straight through, apart from the
 * collector name, which is lower-cased. Nothing is cached, so every call reflects the component
 * currently held by the definition.
 */
package com.raldaro.adk.runtime.connection;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ConnectionContentComponent;
import com.raldaro.adk.configuration.component.ConnectionType;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.util.Strings;

import java.util.List;

public class ConnectionDefinition extends RuntimeDefinition
{

	public ConnectionDefinition( DefinitionProvider pDefinitionProvider, DefinitionPath pDefinitionPath )
		throws ADKException
	{
		super(pDefinitionProvider, pDefinitionPath);
	}


	public ConnectionType getConnectionType()
	{
		// The assert only fires when assertions are enabled. With them off, a missing
		// CONNECTION_CONTENT component shows up as a NullPointerException on the next line. The
		// same holds for every getter below.
		ConnectionContentComponent ccc = (ConnectionContentComponent)getComponent(ComponentType.CONNECTION_CONTENT);
		assert ccc != null : "ConnectionContentComponent must be present in " + this;
		return ccc.getConnectionType();
	}

	/**
	 * 
	 * @return the collector name in lower case
	 */
	public String getCollectorName()
	{
		ConnectionContentComponent ccc = (ConnectionContentComponent)getComponent(ComponentType.CONNECTION_CONTENT);
		assert ccc != null : "ConnectionContentComponent must be present in " + this;
		// Unlike the other getters, this one does not return the stored value unchanged. It
		// lower-cases it, so two definitions whose collector names differ only in case return the
		// same string.
		return Strings.toLowerCase(ccc.getCollectorName());
	}

	public long getIdleTimeoutMS()
	{
		ConnectionContentComponent ccc = (ConnectionContentComponent)getComponent(ComponentType.CONNECTION_CONTENT);
		assert ccc != null : "ConnectionContentComponent must be present in " + this;
		return ccc.getIdleTimeoutMS();
	}

	/**
	 * 
	 * @return list of On Connect Procedures
	 */
	public List<DefinitionPath> getOnConnectProcedures()
	{
		ConnectionContentComponent ccc = (ConnectionContentComponent)getComponent(ComponentType.CONNECTION_CONTENT);
		assert ccc != null : "ConnectionContentComponent must be present in " + this;
		// The list comes straight from the component without being wrapped or rebuilt here.
		return ccc.getOnConnectProcedures();
	}

	/**
	 * 
	 * @return  list of On Disconnect Procedures
	 */
	public List<DefinitionPath> getOnDisconnectProcedures()
	{
		ConnectionContentComponent ccc = (ConnectionContentComponent)getComponent(ComponentType.CONNECTION_CONTENT);
		assert ccc != null : "ConnectionContentComponent must be present in " + this;
		return ccc.getOnDisconnectProcedures();

	}

	/**
	 * 
	 * @return  the version detection procedure definition path
	 */
	public DefinitionPath getVersionDetectionProc()
	{
		ConnectionContentComponent ccc = (ConnectionContentComponent)getComponent(ComponentType.CONNECTION_CONTENT);
		assert ccc != null : "ConnectionContentComponent must be present in " + this;
		return ccc.getVersionDetectionProc();
	}
}
