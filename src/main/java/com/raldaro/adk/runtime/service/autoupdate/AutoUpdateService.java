package com.raldaro.adk.runtime.service.autoupdate;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.picocontainer.Startable;

/**
 *  Automatic update service.
 *  
 */
public interface AutoUpdateService extends Startable 
{
    /** Returns the state of the AutoUpdateService as an object node */ 
    ObjectNode toJSON();
}
