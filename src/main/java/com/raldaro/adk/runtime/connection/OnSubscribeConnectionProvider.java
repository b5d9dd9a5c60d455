/*
 * Maps a connection definition path to a Connection. The lookup may throw ADKException.
 */
package com.raldaro.adk.runtime.connection;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.DefinitionPath;

public interface OnSubscribeConnectionProvider
{

	public Connection findConnection( DefinitionPath pConnectionDefinitionPath ) throws ADKException;

}
