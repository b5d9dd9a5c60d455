package com.raldaro.adk.runtime.service.license;

import com.raldaro.adk.ServerMessageListener;

/**
 * This class is responsible for presenting information relating to the licence.
 */
public interface LicenseService extends ServerMessageListener {

    /**
     * @return The license key.
     */
    String getLicenseKey();

    /**
     * @return The site message.
     */
    String getLicenseSiteMessage();

    /**
     * @return UOM of license
     */
    String getLicenseType();

    /**
     * @return Magnitude of license
     */
    long getLicenseMagnitude();

}
