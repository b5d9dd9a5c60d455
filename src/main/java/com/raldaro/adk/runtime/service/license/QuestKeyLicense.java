package com.raldaro.adk.runtime.service.license;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.runtime.product.Product;
import com.raldaro.adk.util.log.Log;

import java.io.File;
import java.io.IOException;

/**
 * New style license. The license text is a string containing 2 lines (separated by a \n). The first line contains
 * the license key. The 2nd line is the site message.
 */
public class QuestKeyLicense extends License implements LicensePersister
{
    /**
     * Executable name, with full path
     */
    private static final String EXECUTABLE_NAME;

    /** Logging */
    private static final Log log = new Log(License.class.getName());

    /**
     * Resolves the full path once at class load. On IOException, the bare name "QKT.exe" is used
     * instead.
     */
    static
    {
        String qktName = "QKT.exe";
        try
        {
            qktName = new File(AgentProperties.getExtDirectory() + File.separator + "QKT.exe").getCanonicalPath();
        }
        catch (IOException ioException)
        {
            log.error("Unable to resolve name of QKT.EXE", ioException);
        }

        EXECUTABLE_NAME = qktName;
    }

    /**
     * Instantiate a blank QuestKeyLicense.
     */
    public QuestKeyLicense()
    {
    }

    /**
     * Instantiate a QuestKeyLicense from the supplied data.
     * @param encodedLicenseText The license text.
     */
    public QuestKeyLicense(String encodedLicenseText)
    {
        super(encodedLicenseText);
    }

    /**
     * Retrieve the persister that is used to store this license.
     * @return LicensePersister
     */
    protected LicensePersister getLicensePersister()
    {
        return this;
    }

    /**
     * Operation not supported.
     * @throws ADKException always thrown
     */
    public void deleteLicenseFromPersistentStorage() throws ADKException
    {
        // Because this always throws, readAndEvaluateLicense only ever deletes the old style
        // license.
        throw new ADKException("This license type cannot be deleted.");
    }

    /**
     * Read the QuestKeyLicense using the QKT executable.
     * @return The license text that has been loaded.
     * @throws com.raldaro.adk.ADKException Thrown if an error occurs reading the store.
     */
    public String readLicenseFromPersistentStorage() throws ADKException
    {
        String licenseText = null;

        licenseText = executeCommand(new String[] {EXECUTABLE_NAME, Product.getProductNumber(),
                                            Product.getProduct().getProductName(), "read"});

        // Marked as existing whenever the command returns, whatever text it produced.
        setExists(true);

        return licenseText;
    }

    /**
     * Store the QuestKeyLicense using the QKT executable.
     * @return The output of the save command, or null if the license format is invalid or no longer supported.
     * @throws com.raldaro.adk.ADKException Thrown if it fails to store the license.
     */
    public String saveLicenseToPersistentStorage() throws ADKException
    {
        String[] strings = getLicenseText().split("\n");
        // Anything other than exactly two lines is marked invalid and is not stored.
        if (strings.length != 2)
        {
            setValid(false);
            setInvalidReason("Invalid license format.");
            return null;
        }

        // Detect older style licenses which are no longer supported on this system.
        if ((strings[0].length() == 25) && (strings[0].split("-").length == 5))
        {
            setValid(false);
            setInvalidReason("This license type is no longer supported.");
            return null;
        }

        // Double quotes in the site message become "~" before it is passed as a command argument.
        // The key is passed unchanged.
        return executeCommand(new String[] {EXECUTABLE_NAME, Product.getProductNumber(),
                                            Product.getProduct().getProductName(),
                                            "savex", strings[0], strings[1].replace("\"", "~")});
    }

}
