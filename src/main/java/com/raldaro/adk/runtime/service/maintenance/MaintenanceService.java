package com.raldaro.adk.runtime.service.maintenance;

import org.picocontainer.Startable;

/*******************************************************************************
 * Service for performing maintenance
 *
 ******************************************************************************/
public interface MaintenanceService extends Startable {

}
