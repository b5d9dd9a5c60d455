package com.raldaro.adk.runtime.service.license;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.util.log.Log;

import java.io.File;
import java.io.IOException;

/**
* Old style license read from a key file in the configuration directory.
*/
public class QSAuthoriseLicense extends License implements LicensePersister
{
    /**
     * Common configuration directory
     */
    private static final String LICENSE_FILE_DIR = AgentProperties.getConfDirectory();

    /**
     * License filename
     */
    private static final String LICENSE_FILE_NAME = LICENSE_FILE_DIR + "\\QSAuthorize44.key";

    /**
     * Executable name
     */
    private static final String EXECUTABLE_NAME;

    /** Logging */
    private static final Log log = new Log(License.class.getName());

    /**
     * Resolves the full path once at class load. On IOException, the bare name "LR.exe" is used
     * instead.
     */
    static
    {
        String lrName = "LR.exe";
        try
        {
            lrName = new File(AgentProperties.getExtDirectory() + File.separator + "LR.exe").getCanonicalPath();
        }
        catch (IOException ioException)
        {
            log.error("Unable to resolve name of LR.EXE", ioException);
        }

        EXECUTABLE_NAME = lrName;
    }

    /** Command used to read the License */
    private static final String[] COMMAND = {EXECUTABLE_NAME, LICENSE_FILE_DIR};

    /**
     * Instantiate an empty but invalid license object.
     */
    public QSAuthoriseLicense()
    {
        super();
        // Not valid until a read evaluates it.
        setValid(false);
    }

    /**
     * Retrieve the persister that is used to store this license when it is valid.
     * @return LicensePersister
     */
    protected LicensePersister getLicensePersister()
    {
        return this;
    }

    /**
     * Read the QSAuthoriseLicense from a file.
     * @return The output of the license command, or null if the license file does not exist.
     * @throws ADKException Thrown if an error occurs reading the file.
     */
    public String readLicenseFromPersistentStorage() throws ADKException
    {
        if (log.isDebug())
        {
            log.debug("reading license key " + LICENSE_FILE_NAME);
        }

        String licenseText = null;

        File licenseFile = new File(LICENSE_FILE_NAME);

        if (licenseFile.exists())
        {
            // The command is given the configuration directory, not the key file itself.
            licenseText = executeCommand(COMMAND);
            setExists(true);
        }
        else
        {
            // With no key file, the text is null and the license is marked as not existing.
            setExists(false);
        }

        return licenseText;
    }

    /**
     * Store the QSAuthoriseLicense. This always fails as this license type is no longer supported.
     * @return Returns nothing since it always fails with an exception.
     * @throws com.raldaro.adk.ADKException Always thrown.
     */
    public String saveLicenseToPersistentStorage() throws ADKException
    {
        // This license can still be read or deleted, but never written.
        throw new ADKException("This license type is no longer supported.");
    }

    /**
     * Delete a QSAuthoriseLicense from persistent storage.
     * @throws ADKException Thrown if it fails to delete the license.
     */
    public void deleteLicenseFromPersistentStorage() throws ADKException
    {
        // Cleared before deleting, so the object counts as gone even if the delete fails.
        setExists(false);

        File licenseFile = new File(LICENSE_FILE_NAME);
        // A file that is already absent is not an error.
        if (licenseFile.exists() && !licenseFile.delete())
        {
            log.error("Deleting QSAuthorise License failed.");
            throw new ADKException("Deleting license failed");
        }
    }

}
