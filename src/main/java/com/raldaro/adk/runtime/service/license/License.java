package com.raldaro.adk.runtime.service.license;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.RuntimeStatisticsProvider;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.io.AsynchronousStreamReader;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.security.Encryptor;
import com.raldaro.adk.util.xml.XMLHelper;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * Subclasses supply the storage. All state below is filled in by decodeAndParseLicense, and each
 * read or save replaces it.
 */
public abstract class License implements RuntimeStatisticsProvider {

    /**
     * The decoded "state" value is looked up against these names. A value that matches none makes
     * the license invalid.
     */
    @SuppressWarnings("PMD.UnusedPrivateField")
    private enum LicenseState {
        REGISTERED, TRIAL, INVALID, EXPIRED, TRIAL_COUNT_EXCEEDED, SEAT_BASED, TERM
    }

    private static final String STAT_INVALID_REASON = "Invalid Reason";
    private static final String STAT_EXPIRY_DATE = "Expiry Date";
    private static final String STAT_LICENSE_TEXT = "License Text";
    private static final String STAT_EXPIRED = "Expired";
    private static final String STAT_VALID = "Valid";
    private static final String STAT_TRIAL = "Trial";
    private static final String TRIAL_SITE_MESSAGE = "Trial Version";
    public static final int NUM_CONNECTIONS_NOT_SET = -1;
    public static final int EXPIRY_DATE_NOT_SET = -1;

    private static final Log log = new Log(License.class.getName());
    /**
     * This is static, so it is shared by every License instance. While non-null, it replaces
     * getLicensePersister() for read, save and delete.
     */
    private static LicensePersister testLicensePersister = null;

    private String licenseText;

    private String encryptedLicenseText;

    private long expiryDate;

    /**
     * This currently should only ever be used by unit tests. It provides a way of supplying a pre-configured LicensePersister for
     * use during tests.
     * 
     * Setting this to null reverts to the license persister returned by {@link #getLicensePersister()}.
     * 
     * @param licensePersister
     *            The new test licensePersister to use.
     */
    public static void setTestLicensePersister(LicensePersister licensePersister) {
        testLicensePersister = licensePersister;
    }

    /* States */
    private boolean trial = false;
    private boolean term = false;
    private boolean valid = false;
    private boolean expired = false;
    private String invalidReason = null;
    private boolean exists = false;

    private String licenseType = "";
    private long licenseMagnitude;

    public License(String pLicenseText) {
        this.licenseText = pLicenseText;
    }

    /**
     * Empty constructor (needed for {@link InvalidLicense}.
     */
    public License() {}

    public String getLicenseType() {
        return licenseType;
    }

    public long getLicenseMagnitude() {
        return licenseMagnitude;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setInvalidReason(String invalidReason) {
        this.invalidReason = invalidReason;
    }

    protected abstract LicensePersister getLicensePersister();

    /**
     * Save the license to persistent storage.
     * 
     * @throws com.raldaro.adk.ADKException
     *             Thrown if there was a problem saving the license.
     */
    public void saveLicense()
        throws ADKException {

        String licenseText = null;

        if (testLicensePersister == null) {
            // Production code path
            licenseText = getLicensePersister().saveLicenseToPersistentStorage();
        } else {
            // Test-specified path
            licenseText = testLicensePersister.saveLicenseToPersistentStorage();
        }

        // A null text from the persister leaves the current state untouched.
        if (licenseText != null) {
            decodeAndParseLicense(licenseText);
        }
    }

    /**
     * Read the license from persistent storage.
     * 
     * @throws com.raldaro.adk.ADKException
     *             Thrown if there was a problem reading the license.
     */
    public void readLicense()
        throws ADKException {

        String licenseText = null;

        if (testLicensePersister == null) {
            // Production code path
            licenseText = getLicensePersister().readLicenseFromPersistentStorage();
        } else {
            // Test-specified path
            licenseText = testLicensePersister.readLicenseFromPersistentStorage();
        }

        if (licenseText != null) {
            decodeAndParseLicense(licenseText);
        }
    }

    /**
     * Delete the license from persistent storage.
     * 
     * @throws com.raldaro.adk.ADKException
     *             Thrown if there was a problem deleting the license.
     */
    public void deleteLicense()
        throws ADKException {

        if (testLicensePersister == null) {
            // Production code path
            getLicensePersister().deleteLicenseFromPersistentStorage();
        } else {
            // Test-specified path
            testLicensePersister.deleteLicenseFromPersistentStorage();
        }

        // Only the exists flag is cleared here. Validity, trial and expiry keep their last parsed
        // values.
        exists = false;
    }

    /**
     * Decode the given encrypted textual XML license, and extract the various elements and attributes.
     * 
     * @param encryptedLicenseXML
     *            The license key as XML which has been encrypted.
     */
    protected void decodeAndParseLicense(String encryptedLicenseXML)
        throws ADKException {

        // The encrypted text is kept before decryption, so it holds the latest input even if
        // parsing then fails.
        this.encryptedLicenseText = encryptedLicenseXML;
        this.valid = true;
        String decryptedXML = Encryptor.getInstance().decrypt(encryptedLicenseXML);

        Element licenseElement = null;
        try {
            // Parse failures surface as ADKException. A null result is treated as an invalid
            // license rather than an error.
            licenseElement = XMLHelper.parse(decryptedXML);
        } catch (Exception e) {
            // This is a 'bad license'
            throw new ADKException("License decryption failed : " + e, e);
        }

        if (licenseElement == null) {
            invalidReason = "The license tool did not return the correct XML.";
            this.valid = false;
            return;
        }

        // UOM and Magnitude are read before the state checks, so they are set even when the
        // license ends up invalid. Magnitude falls back to 0 when absent or not numeric.
        licenseType = textFromValueAttribute(licenseElement, "UOM");
        licenseMagnitude = NumberUtils.parseLong(textFromValueAttribute(licenseElement, "Magnitude"), 0L);

        String stateValue = textFromValueAttribute(licenseElement, "state");

        // Without a state, the ErrorMessage text becomes the reason. A message containing "not
        // found" marks the license as not existing.
        if (stateValue == null) {
            Element errorMessageElement = licenseElement.getChild("ErrorMessage");

            if (errorMessageElement == null) {
                invalidReason = "The license key state is missing.";
            } else {
                invalidReason = errorMessageElement.getText();
                if (invalidReason.contains("not found")) {
                    this.exists = false;
                }
            }

            this.valid = false;
            return;
        }

        String siteMessage = textFromValueAttribute(licenseElement, "SiteMessage");
        LicenseState state = CollectionUtils.findEnum(LicenseState.class, stateValue);

        if (state == null) {
            invalidReason = "The license key state is incorrect : '" + stateValue + "'.";
            this.valid = false;
            return;
        }

        // The license text stays empty on every early return below. It gets a value only at the
        // end of a successful parse.
        this.licenseText = "";

        String authKey = textFromValueAttribute(licenseElement, "AuthorizationKey");

        if (authKey == null) {
            invalidReason = "The license key is missing.";
            this.valid = false;
            return;
        }

        // These flags are reset on each parse so that a previous license's state does not carry
        // over into this one.
        this.exists = true;
        this.valid = true;
        this.expired = false;

        /* Track the current State */
        this.trial = false;
        this.term = false;

        switch (state) {

            case REGISTERED :
                // no-op
                break;

            // Expired trial license.
            case EXPIRED :
                // EXPIRED leaves valid true at this point. Because trial makes canExpire() true,
                // validity is then decided by the ExpirationDate check below.
                this.trial = true;
                this.expired = true;
                break;

            case INVALID :
                this.valid = false;
                Element errorMessageElement = licenseElement.getChild("ErrorMessage");
                if (errorMessageElement == null) {
                    invalidReason = "Unknown license error.";
                } else {
                    invalidReason = errorMessageElement.getText();
                }

                if (invalidReason.contains("not found")) {
                    this.exists = false;
                }
                break;

            case TRIAL :
                // A TRIAL license always shows this message, whatever SiteMessage held.
                siteMessage = TRIAL_SITE_MESSAGE;
                this.trial = true;
                break;

            case TRIAL_COUNT_EXCEEDED :
                this.trial = true;
                this.valid = false;
                this.invalidReason = "Too many trial licenses have been entered.";
                break;

            case SEAT_BASED :
                // no-op
                break;

            case TERM :
                this.term = true;
                break;

            default :
                break;
        }

        // The expiry is reset on every parse. It is only set for licenses that are still valid and
        // are trial or term.
        this.expiryDate = EXPIRY_DATE_NOT_SET;

        /* Only trial or term licenses can expire */
        if (this.valid && canExpire()) {
            String expiryDateStr = textFromValueAttribute(licenseElement, "ExpirationDate");

            if (expiryDateStr == null) {
                this.invalidReason = "The license expiry date is missing.";
                this.valid = false;
                return;
            }

            try {
                this.expiryDate = Long.parseLong(expiryDateStr);
            } catch (NumberFormatException e) {
                this.invalidReason = "The license expiry date is invalid.";
                this.valid = false;
                return;
            }

            if ((this.expiryDate < System.currentTimeMillis())) {
                this.invalidReason = "This license has expired.";
                this.valid = false;
                return;
            }

        }

        if (siteMessage == null) {
            siteMessage = "";
        }

        // For example, key "ABC" on a TRIAL license gives "ABC\nTrial Version". A missing
        // SiteMessage gives "ABC\n".
        this.licenseText = authKey + "\n" + siteMessage;

    }

    /**
     * Returns the "value" attribute of the named child element, or null if either the child or the
     * attribute is missing. Any literal "&apos;" is turned into an apostrophe.
     */
    private String textFromValueAttribute(Element parentElement, String elementName) {
        Element element = parentElement.getChild(elementName);

        if (element == null) {
            return null;
        }

        String attributeValue = element.getAttributeValue("value");

        if (attributeValue == null) {
            return null;
        }

        return attributeValue.replace("&apos;", "'");
    }

    /**
     * Executes a command and returns a response.
     * 
     * @param commandAndArgs
     *            Command to run
     * @return Command response
     */
    protected String executeCommand(String[] commandAndArgs)
        throws ADKException {

        if (log.isDebug()) {
            log.debug("Running command");
        }

        try {

            String stdOutput = "";

            ProcessBuilder processBuilder = new ProcessBuilder(commandAndArgs);
            processBuilder.command();

            Process process = processBuilder.start();
            // Standard output is drained on its own thread so the child process cannot stall on a
            // full pipe.
            AsynchronousStreamReader reader = new AsynchronousStreamReader(process.getInputStream(), log);

            new Thread(reader, "Reader for " + commandAndArgs[0]).start();

            // There is no timeout, so a command that never exits blocks this call indefinitely.
            int exitCode = process.waitFor(); // Wait for ever for response.
            stdOutput = reader.toString();

            if (exitCode != 0) {
                String msg = "Command '" + toString(commandAndArgs) + "' failed : " + stdOutput + " [" + exitCode + "]";
                log.error(msg + "\n" + toString(commandAndArgs));
                throw new ADKException(msg);
            }

            // Output that is empty or only whitespace counts as failure even when the exit code is
            // 0.
            if (stdOutput.trim().length() == 0) {
                throw new ADKException("Reading license failed : The license decoder failed to return data.");
            }

            // Strip newlines from the output.
            return stdOutput.replace("\n", "");

        } catch (ADKException adkException) {
            // ADKExceptions raised above are rethrown unchanged so they are not wrapped twice.
            throw adkException;

        } catch (Exception exception) {

            String msg = "License command '" + toString(commandAndArgs) + "' failed : " + exception.getMessage();

            log.error(msg + "\n" + toString(commandAndArgs), exception);
            throw new ADKException(msg, exception);

        }
    }

    /**
     * Joins the entries with a trailing space. For example, {"a", "b"} gives "a b ".
     */
    private String toString(String[] array) {
        StringBuilder result = new StringBuilder();

        for (String string : array) {
            result.append(string);
            result.append(' ');
        }

        return result.toString();
    }

    public String getLicenseText() {
        return licenseText;
    }

    public String getEncryptedLicenseText() {
        return encryptedLicenseText;
    }

    /**
     * @return the expiry date of the license in milliseconds since epoch time (midnight GMT on 01/01/1970) or EXPIRY_DATE_NOT_SET
     *         if not set.
     */
    public long getExpiryDate() {
        return expiryDate;
    }

    public boolean canExpire() {
        return this.trial || this.term;
    }

    public boolean isTrial() {
        return trial;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean exists() {
        return exists;
    }

    protected void setExists(boolean exists) {
        this.exists = exists;
    }

    public boolean isExpired() {
        return expired;
    }

    public String getInvalidReason() {
        return invalidReason;
    }

    @Override
    public String toString() {
        return "License[expires:" + TimeUtils.toDeveloperDateTimeString(this.expiryDate) + ", isTrial:" + this.trial + "]";
    }

    @Override
    public String getName() {
        return License.class.getSimpleName();
    }

    @Override
    public Map<String, ?> getRuntimeStatistics() {
        // Values may be null, for example the invalid reason of a valid license. HashMap accepts
        // null values.
        Map<String, String> stats = new HashMap<String, String>();

        stats.put(STAT_TRIAL, Boolean.toString(this.trial));
        stats.put(STAT_VALID, Boolean.toString(valid));
        stats.put(STAT_EXPIRED, Boolean.toString(expired));
        stats.put(STAT_LICENSE_TEXT, licenseText);
        stats.put(STAT_EXPIRY_DATE, (expiryDate == EXPIRY_DATE_NOT_SET ? "EXPIRY_DATE_NOT_SET" : TimeUtils
            .toDeveloperDateTimeString(expiryDate)));
        stats.put(STAT_INVALID_REASON, invalidReason);

        return stats;
    }

    /**
     * Attempt to read the License and reach a conclusion about the validity of the License.
     * 
     * If the License cannot be read, an error will be logged.
     */
    public void evaluate() {
        try {
            readLicense();

        } catch (ADKException exception) {
            log.error("Failed to evaluate License", exception);
        }
    }

    /**
     * Use in testing to access protected methods.
     * 
     * @return A test accessor for this instance.
     */
    public TestAccessor getTestAccessor() {
        return new TestAccessor();
    }

    /**
     * Test accessor. Allows the developer to destructively change the state of the license instance and should only be used in
     * testing. Consumers must produce the correct formatted encrypted license text.
     */
    public class TestAccessor {

        public void decodeKey(String encryptedKeyXML)
            throws ADKException {
            decodeAndParseLicense(encryptedKeyXML);
        }
    }
}
