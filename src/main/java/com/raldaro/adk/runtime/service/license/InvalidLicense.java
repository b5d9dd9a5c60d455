/*
 * A License whose isValid always returns false and which supplies no persister.
 */
package com.raldaro.adk.runtime.service.license;

public class InvalidLicense extends License {

    @Override
    protected LicensePersister getLicensePersister() {
        // N/A
        return null;
    }

    @Override
    public boolean isValid() {
        return false;
    }

}
