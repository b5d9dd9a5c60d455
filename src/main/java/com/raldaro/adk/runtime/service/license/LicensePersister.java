package com.raldaro.adk.runtime.service.license;

import com.raldaro.adk.ADKException;

/**
 * Read and save return the encrypted license XML that License decodes. A null return leaves the
 * License state unchanged.
 */
public interface LicensePersister {

    /**
     * Read the license from persistent storage.
     * 
     * @throws com.raldaro.adk.ADKException
     *             Thrown if there was a problem reading the license.
     */
    String readLicenseFromPersistentStorage()
        throws ADKException;

    /**
     * Save the license to persistent storage.
     * 
     * @throws com.raldaro.adk.ADKException
     *             Thrown if there was a problem saving the license.
     */
    String saveLicenseToPersistentStorage()
        throws ADKException;

    void deleteLicenseFromPersistentStorage()
        throws ADKException;

}
