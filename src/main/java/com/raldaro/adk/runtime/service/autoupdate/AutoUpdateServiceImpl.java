/*
 * Schedules a periodic job that checks a remote version file, downloads checksum-verified zip
 * updates into the staging directory, and then asks the agent to restart. The job first reads the
 * remote version and compatible version into shared fields, compares them with the local
 * configuration version and the build version, and downloads only when both checks pass and the
 * failure count for that version is below the cap. Each download is validated against a decrypted
 * hash list, unpacked with path and overwrite filters, and finished by writing the new version
 * file. The static methods copy staged files into the agent directory and report the installed
 * configuration version.
 */
package com.raldaro.adk.runtime.service.autoupdate;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.AgentExitState;
import com.raldaro.adk.Build;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.AutoUpdateComponent;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.service.Service;
import com.raldaro.adk.runtime.service.ServiceDefinition;
import com.raldaro.adk.runtime.service.concurrency.IntervalSchedule;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.QueueFullException;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.JSONUtil;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.Version;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.security.Encryptor;
import com.raldaro.adk.util.security.RSAEncryptionUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.DigestException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Performs autoupdate tasks. This implementation retrieves the required configuration from a specified location and
 * stores it in a staging location. After this new configuration has been downloaded the agent should be gracefully
 * restarted in order to apply the changes.
 * 
 */
public class AutoUpdateServiceImpl extends Service implements AutoUpdateService {
	/**
	 * Name used in two places: the checksum list read from the conf directory, and any zip entry
	 * ending in conf/checksums.txt, which is appended to rather than overwritten.
	 */
	private static final String CHECKSUMS_FILENAME = "checksums.txt";
    private static final Log log = new Log(AutoUpdateServiceImpl.class);
    /**
     * Written into staging/conf only after every zip has been unpacked; read back from the conf
     * directory by getCurrentConfigVersion as the local version.
     */
    static final String AUTO_UPDATE_VERSION_FILENAME = "AutoUpdateVersion.txt";
    /**
     * Holds a single line of the form "<version> <count>" that records how many attempts to
     * install one remote version have failed.
     */
    private static final String AUTO_UPDATE_FAILED_FILENAME = "AutoUpdateFailed.txt";;
	/**
	 * The stored failure count must be below this value for another attempt, so counts 0, 1 and 2
	 * allow a download and a count of 3 stops it.
	 */
	private static final int MAX_AUTO_UPDATE_TRY_TIMES = 3;
	/**
	 * Key file used to decrypt the downloaded hash list; zip entries that end in bin/private.key
	 * are skipped so this file is never replaced by an update.
	 */
	private static final String AUTO_UPDATE_PRIVATE_KEY_FILENAME = AgentProperties.getBinDirectory()
            + File.separator + "private.key";

    /**
     * Used to add and remove the single auto update job; doStop removes the job through this
     * service.
     */
    private final ScheduleService scheduleService;
    /**
     * Holds the one scheduled job, or null when auto update is stopped or disabled.
     */
    private AutoUpdateJob autoUpdateJob;
    private Agent agent;
    /**
     * Set by readConfigVersion from the first line of the remote version file and read by runJob
     * straight afterwards in the same run.
     */
    private Version configVersionOnWeb;
    //The current version of Diagnostic Server can upgrade only those versions which are later than the compatibleVersion. 
    private Version compatibleVersion;
    /**
     * Provides the license key that addLicenseKey encrypts and adds to every request URI.
     */
    private LicenseService licenseService;

	/**
	 * Only stores the collaborators; nothing is scheduled until doStart or applyConfiguration
	 * runs.
	 */
	public AutoUpdateServiceImpl(Agent agent, ConfigurationStore configurationStore, ScheduleService scheduleService, LicenseService licenseService)
			throws ADKException {
        super(configurationStore, new ServiceDefinition(configurationStore.getRootDefinition(), AutoUpdateService.class));
        this.agent = agent;
        this.scheduleService = scheduleService;
        this.licenseService = licenseService;
    }

    /**
     * Applies the AUTO_UPDATE component from the runtime definition, if one exists; a scheduling
     * error is logged and not rethrown, so the service still starts without a job.
     */
    @Override
    public void doStart() {
        if (log.isDebug()) {
            log.debug(this + ".doStart()");
        }
        AutoUpdateComponent autoUpdateComponent = (AutoUpdateComponent) getRuntimeDefinition().getComponent(ComponentType.AUTO_UPDATE);
        if (autoUpdateComponent != null) {
            try {
                applyConfiguration(autoUpdateComponent);
            } catch (ADKException exception) {
                log.error("" + exception, exception);
            }
        }
    }

    /**
     * Removing and nulling the job lets controlUpdateJob call this before every reschedule without
     * leaving a duplicate job behind.
     */
    @Override
    public void doStop() {
        if (log.isDebug()) {
            log.debug(this + ".doStop()");
        }
        if (autoUpdateJob != null) {
            scheduleService.removeJob(autoUpdateJob);
            autoUpdateJob = null;
        }
    }

    /**
     * This service reports no runtime statistics, so an empty map is always returned.
     */
    @Override
	public Map<String, ?> getRuntimeStatistics() {
        return new HashMap<>();
    }

    /**
     * Only AUTO_UPDATE components have an effect; each one replaces the current job, so when
     * several are given the last one processed wins.
     */
    @Override
    public void applyConfiguration(Map<ComponentType, Component> components) throws ADKException {
        if (log.isDebug()) {
            log.debug("applyConfiguration(" + components + ")");
        }
        for (Component component : components.values()) {
            final ComponentType type = component.getComponentType();
            switch (type) {
                case AUTO_UPDATE:
                    controlUpdateJob((AutoUpdateComponent) component);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stopping first means at most one job is ever scheduled, and a disabled component leaves
     * none.
     */
    private void controlUpdateJob(AutoUpdateComponent autoUpdateComponent) throws QueueFullException {
        doStop(); // clear any current configured jobs
        //now if the component is enabled configure the jobs
        if (autoUpdateComponent.isEnabled()) {
            autoUpdateJob = new AutoUpdateJob(autoUpdateComponent);
            // The interval comes from the component's check interval, so changing that value only
            // takes effect through another applyConfiguration call.
            scheduleService.schedule(new IntervalSchedule(getName(), autoUpdateComponent.getCheckInterval()),
                    autoUpdateJob);
        }
    }

    @Override
	public String toString() {
        return "AutoUpdateService";
    }

	@Override
	public ObjectNode toJSON() {
		// Serialises the configured component next to the installed configuration version, which
		// is read from disk on each call.
		AutoUpdateComponent autoUpdateComponent = (AutoUpdateComponent) getRuntimeDefinition().getComponent(ComponentType.AUTO_UPDATE);
		ObjectNode node = JSONUtil.mapper.createObjectNode();
		node.putPOJO("AutoUpdateService", autoUpdateComponent);
		node.put("AutoUpdateVersion", getCurrentConfigVersion());
		return node;
	}

	/*
     * Class representing running job look for update configuration changes
     */
    class AutoUpdateJob extends Job {
        /**
         * Supplies the version, hash and config URIs, plus the test-server switch that picks the
         * test variant of each.
         */
        private AutoUpdateComponent autoUpdateComponent;

        public AutoUpdateJob(AutoUpdateComponent autoUpdateComponent) {
            super("Auto Update Job");
            this.autoUpdateComponent = autoUpdateComponent;
        }

        /**
         * Decision chain: a remote version file must exist, the remote version must compare
         * greater than the local one, the build version must compare greater than the compatible
         * version, and the failure count must be below the cap. Only then does the download and
         * restart run. All IO and ADK errors end in the outer catch.
         */
        @Override
        public void runJob() {
            if (log.isDebug()) {
                log.debug(this + " checking for update on web");
            }
            try {
                if (readConfigVersion()) {
                    String versionString = getCurrentConfigVersion();
                    // An empty first line in the version file gives an empty string, so the build
                    // version and number are used as the local version instead.
                    if (Strings.isNullOrEmpty(versionString)) {
                        versionString = Build.getBuildVersion() + "." + Build.getBuildNumber();
                    }
                    Version configVersionLocally = new Version(versionString);
                    Version codeVersion = new Version(Build.getBuildVersion() + "." + Build.getBuildNumber());

                    if (configVersionOnWeb.compareToAll(configVersionLocally) > 0) {
                        if (codeVersion.compareToAll(compatibleVersion) > 0) {
                            if (log.isDebug()) {
                                log.debug(this + " found compatible later version (" + configVersionOnWeb + ")");
                            }

                            if (getAutoUpdateFailedTimes(configVersionOnWeb) < MAX_AUTO_UPDATE_TRY_TIMES) {
                                try {
                                    downloadConfiguration(configVersionOnWeb);
                                    log.warn("Restarting due to configuration update. Updating to version " + configVersionOnWeb);
                                    // The restart is requested only after the download has
                                    // succeeded; the staged files stay in the staging directory
                                    // until applyAutoUpdate copies them.
                                    agent.getEnvironment().getApplicationController().shutdown(AgentExitState.RESTART, true);
                                } // CHECKSTYLE:OFF - custom exception handling used
                                catch (IOException | ADKException exception) {
                                    // CHECKSTYLE:ON - custom exception handling used
                                    // Increase the auto update failed times if it is failed.
                                    increaseAutoUpdateFailedTimes(configVersionOnWeb);
                                    // Rethrown so the outer catch removes the partly staged files
                                    // and logs the failure.
                                    throw exception;
                                }
                            } else {
                                log.error("Auto update to version " + configVersionOnWeb.toString() + " failed for "
                                        + MAX_AUTO_UPDATE_TRY_TIMES + " times. Giving up autoupdating for this version.");
                            }
                        } else {
                            if (log.isDebug()) {
                                log.debug("The update available for download (" + configVersionOnWeb + ") is not compatible with this version of the Diagnostic Server");
                            }
                        }
                    } else {
                        if (log.isDebug()) {
                            log.debug("The update available for download (" + configVersionOnWeb
                                    + ") is earlier or equal to the version installed (" + configVersionLocally + ")");
                        }
                    }
                }
            }
            catch (IOException | ADKException exception) {
                // The whole staging directory is deleted, so a partial download can never be
                // picked up by applyAutoUpdate.
                FileUtils.deleteDirectoryAndContents(new File(AgentProperties.getStagingDirectory()));
                log.error("Auto update failed : " + exception, exception);
            }
        }

        /**
         * Returns the stored count only when the file names the same version. For example, "A 2"
         * checked against version A gives 2, which is still below the cap. A different version
         * deletes the file and returns 0, and a missing file also returns 0. Fewer than two tokens
         * raise an ADKException, which passes the catches below.
         */
        private int getAutoUpdateFailedTimes(Version updateVersion) throws IOException, ADKException {

            File autoUpdateFailed = new File(AgentProperties.getConfDirectory(), AUTO_UPDATE_FAILED_FILENAME);
            if (autoUpdateFailed.exists()) {
                try {
                    String contents = FileUtils.readFileContents(autoUpdateFailed, true);
                    if (null != contents) {
                        // The split is on a single whitespace character, so "A  2" with two spaces
                        // gives ["A", "", "2"], and parsing the empty second token throws
                        // NumberFormatException.
                        String[] contentArr = contents.trim().split("\\s");
                        if (contentArr.length >= 2) {
                            String failedVersion = contentArr[0];
                            int failedTimes = Integer.parseInt(contentArr[1]);
                            if (failedVersion.equalsIgnoreCase(updateVersion.toString())) {
                                return failedTimes;
                            } else {
                                autoUpdateFailed.delete();
                                return 0;
                            }
                        }
                    }
                    log.error("Invalid auto update failed file.");
                    throw new ADKException("Invalid auto update failed file.");

                } catch (IOException e) {
                    log.error("Get auto update failed times failed : " + e, e);
                    throw e;
                } catch (NumberFormatException e) {
                    log.error("Invalid auto update failed file: " + e, e);
                    throw new ADKException(e);
                }
            }

            return 0;
        }

        /**
         * A read failure of any kind resets the base to 0, so the file then records 1. Write
         * failures are only logged, so a failed write leaves the count unchanged without stopping
         * the job. Example: "A 1" becomes "A 2".
         */
        private void increaseAutoUpdateFailedTimes(Version updateVersion) {
            int currentFailedTimes = 0;
            try {
                currentFailedTimes = getAutoUpdateFailedTimes(updateVersion);
            } catch (Exception e) {
                log.error("Get auto update failed times failed when increasing auto update failed times: " + e, e);
                currentFailedTimes = 0;
            }
            try {
                currentFailedTimes += 1;
                FileUtils.writeFile(new File(AgentProperties.getConfDirectory(), AUTO_UPDATE_FAILED_FILENAME), updateVersion.toString() + " " + currentFailedTimes);
            } catch (Exception e) {
                log.error("Increase Auto Update Failed Times failed : " + e, e);
            }

        }

        /**
         * Returns false on HTTP 404, so a missing version file is treated as "no update" and not
         * as an error. Any other response that is not 200 throws. The body must hold the remote
         * version on line one and the compatible version on line two.
         */
        private boolean readConfigVersion() throws IOException, ADKException {
            String versionURI = autoUpdateComponent.getVersionURI();
            if (autoUpdateComponent.isTestServer()) {
                versionURI = autoUpdateComponent.getTestVersionURI();
            }
            final String encryptedKey = Encryptor.getInstance().encrypt(licenseService.getLicenseKey());
            String trimmedKey = encryptedKey;
            if (trimmedKey.startsWith("senc:")) {
                trimmedKey = trimmedKey.substring("senc:".length());
            }
            // The license parameter is added after the test-server choice, so both URIs get the
            // same query.
            versionURI = addLicenseKey(versionURI);
            if (log.isDebug()) {
                log.debug(this + ".readConfigVersion from " + versionURI);
            }
            // Goes through createHTTPSConnection, so the host check and the timeouts apply to
            // every request.
            HttpsURLConnection httpsConnection = createHTTPSConnection(new URL(versionURI));

            int responseCode = httpsConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                return false;
            } else if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new ADKException("reading version failed; got response " + responseCode + " - "
                        + httpsConnection.getResponseMessage() + " from URI " + versionURI);
            }

            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsConnection.getInputStream()))) {
                configVersionOnWeb = new Version(bufferedReader.readLine());
                compatibleVersion = new Version(bufferedReader.readLine());
            }

            return true;
        }
        
        //Add the key value pair "at" and corresponding encrypted license key 
        private String addLicenseKey(String uri) throws ADKException{
        	// The encrypted key has its leading "senc:" marker removed before it becomes the "at"
        	// parameter. The configured URI is expected to carry no query string, because "?" is
        	// added unconditionally.
        	final String encryptedKey = Encryptor.getInstance().encrypt(licenseService.getLicenseKey());
            String trimmedKey = encryptedKey;
            if (trimmedKey.startsWith("senc:")) {
                trimmedKey = trimmedKey.substring("senc:".length());
            }
            return uri + "?" + "at=" + trimmedKey;
        }
        
        /**
         * Downloads the hash list, decrypts it with the local private key, and builds a map from
         * zip file name to checksum. Lines are split on either \n or \r, so CRLF input gives empty
         * entries, which then fail the two-field check and are dropped.
         */
        private Map<String, String> getHash() throws ADKException, IOException {
            String hashURI = autoUpdateComponent.getHashURI();
            if (autoUpdateComponent.isTestServer()) {
                hashURI = autoUpdateComponent.getTestHashURI();
            }
            hashURI = addLicenseKey(hashURI);
            if (log.isDebug()) {
                log.debug(this + ".getHash from " + hashURI);
            }
            HttpsURLConnection httpsConnection = createHTTPSConnection(new URL(hashURI));
            int responseCode = httpsConnection.getResponseCode();
            // Unlike the version request, a 404 here is an error, because a download cannot be
            // checked without the hashes.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new ADKException("reading hash failed; got response " + responseCode + " - "
                        + httpsConnection.getResponseMessage() + " from URI " + hashURI);
            }
            String hash;
            try {
            	//Decrypt the downloaded hash list.
                hash = RSAEncryptionUtil.decrypt(httpsConnection.getInputStream(), AUTO_UPDATE_PRIVATE_KEY_FILENAME);
			} catch (Exception e) {
				throw new ADKException(e);
			}
            String[] hashPerFiles = hash.split("\n|\r");
            Map<String,String> zipFileHashs = new HashMap<>();
            for(String hashPerFile : hashPerFiles){
            	// Splits on a pipe with optional surrounding spaces: "update.zip | ab12" maps
            	// "update.zip" to "ab12", while a line with two pipes yields three fields and is
            	// ignored.
            	String[] zipFileHash = hashPerFile.split("\\s*\\|\\s*");
            	if(zipFileHash.length == 2){
            		//zipFileHash[0].trim() is the zip file name, zipFileHash[1].trim() is its checksum.
            		zipFileHashs.put(zipFileHash[0].trim(), zipFileHash[1].trim());
            	}
            }
            return zipFileHashs;
        }

        /**
         * Loads the hash map and the current checksum list, then handles each configured zip in
         * turn: download to a temp file, verify the checksum, and unpack into staging under the
         * filter. The version file is written last, so it appears only when every zip has
         * succeeded.
         */
        private void downloadConfiguration(Version configVersionOnWeb) throws IOException, ADKException {
        	Map<String, String> zipFileHashs = getHash();
            File confDir = new File(AgentProperties.getConfDirectory());
            File checksumsFile = new File(confDir, CHECKSUMS_FILENAME);
            // The checksum list is read before unpacking, so the filter uses the installed list
            // and not any appended staging copy.
            CaseInsensitiveHashMap<AutoUpdateFileDetails> fileDetailsMap = readChecksumsFile(confDir.getParentFile(), checksumsFile);

            final AutoUpdateFileFilter auff = new AutoUpdateFileFilter(fileDetailsMap);
            String configURIText = autoUpdateComponent.getConfigURI();
            if (autoUpdateComponent.isTestServer()) {
                configURIText = autoUpdateComponent.getTestConfigURI();
            }
            // The config URI may list several zips separated by commas with optional spaces, and
            // they are processed in that order.
            String[] configuURIs = configURIText.split(",\\s*");
            for (String configURI : configuURIs) {
        		int lastSlashIndex = configURI.lastIndexOf('/');
        		String zipFileName = configURI;
        		if (-1 != lastSlashIndex) {
        			zipFileName = configURI.substring(lastSlashIndex + 1);
        		}
            	configURI = addLicenseKey(configURI);
                if (log.isDebug()) {
                    log.debug(this + ".downloadConfiguration from " + configURI);
                }
                URL url = new URL(configURI);
                HttpsURLConnection httpsConnection = createHTTPSConnection(url);
                int responseCode = httpsConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new ADKException("reading configuration failed; got response " + responseCode + " - "
                            + httpsConnection.getResponseMessage() + " from URI " + configURI);
                }
                // Each zip goes to its own temp file, and the user's temp directory is used rather
                // than the staging directory.
                final File tempZipFile = File.createTempFile("DiagnosticServerUpgrade", ".zip");
            	FileOutputStream tempFileStream = null;
            	try {
            		tempFileStream = new FileOutputStream(tempZipFile);
            		FileUtils.copyStream(httpsConnection.getInputStream(), tempFileStream);
            		// Closing before the checksum makes sure every byte has been written; setting
            		// the stream to null stops the finally block from closing it a second time.
            		tempFileStream.close();
            		tempFileStream = null;
            		//Need to check whether the downloaded upgrade file is correct or not. 
            		String computedChecksum = FileUtils.computeChecksum(tempZipFile.getCanonicalPath());
            		// A zip whose name has no entry in the hash map gets null here, so equals
            		// fails and the file is rejected the same way as a mismatch.
            		if (!computedChecksum.equals(zipFileHashs.get(zipFileName))) {
            			//This scenario seems like some illegal attempts to modify the diagnostic server.
            			agent.raiseOperationalAlarm(OperationalRuleType.AUTO_UPDATE_FAILURE, null, null, "The upgrade file is illegal.", true);
            			log.error("Auto upgrade failed: illegal upgrade file.");
            			FileUtils.delete(tempZipFile.getCanonicalPath());
            			throw new ADKException("Auto upgrade failed: illegal upgrade file.");
            		}
            		try (ZipInputStream zipStream = new ZipInputStream(new FileInputStream(tempZipFile))) {
            			ZipEntry entry = null;
            			while (null != (entry = zipStream.getNextEntry())) {
            				final String name = entry.getName();
            				final File stagingDir = new File(AgentProperties.getStagingDirectory());
            				final File configFile = new File(stagingDir, name);
            				// Compares canonical paths, so an entry named "../x" that resolves
            				// outside staging throws instead of being written.
            				if (!isInsideDirectory(stagingDir, configFile)) {
            					throw new IOException("Zip entry is outside of the staging directory: " + name);
            				}
            				// Parent folders are created first, because zip entries can name
            				// nested files without separate directory entries.
            				configFile.getParentFile().mkdirs();
            				// Directory entries end in either separator, depending on the tool
            				// that built the zip, and only need creating.
            				if (name.endsWith("\\") || name.endsWith("/")) {
            					configFile.mkdirs();
            					continue;
            				}

            				if (name.toLowerCase().endsWith("bin\\private.key") 
            						|| name.toLowerCase().endsWith("bin/private.key")) {
            					//Do not overwrite the existing private.key.
            					continue;
            				}
            				//Because the file checksums.txt is firstly copied to staging/conf/
            				//And then copied to conf/.
            				//In order not to lost the original checksums.txt, we append the file content instead of directly overwriting.
            				boolean append = false;
                            // Matching both separators catches the checksum list wherever it sits
                            // under a conf folder; appending keeps existing staged content in
                            // place of overwriting it.
                            if (name.endsWith("conf\\" + CHECKSUMS_FILENAME)
                                || name.endsWith("conf/" + CHECKSUMS_FILENAME)) {
                                    append = true;
                            }
            				// The stream is opened before the filter decides, so a rejected file
            				// is still created and then only marked for removal when the JVM
            				// exits.
            				try (FileOutputStream configFileStream = new FileOutputStream(configFile, append)) {
            					// The filter looks up the staged path in the installed checksum
            					// list, so files marked not updateable are never filled.
            					if (auff.accept(configFile)) {
            						FileUtils.copyStream(zipStream, configFileStream);
            					} else {
            						configFile.deleteOnExit();
            					}
            				}
            			}
            		}
            	} 
            	catch(IOException exception) {
            		//It seems that failed to create or read the temp zip file
            		FileUtils.deleteContents(new File(AgentProperties.getStagingDirectory()));
            		throw exception;
            	} 
            	catch(NoSuchAlgorithmException | DigestException exception) {
            		// Checksum algorithm errors are wrapped as ADKException after the staging
            		// contents have been cleared.
            		FileUtils.deleteContents(new File(AgentProperties.getStagingDirectory()));
            		throw new ADKException(exception);
            	}
            	finally {
            		if(null != tempFileStream){
            			tempFileStream.close();
            		}
            	}
            }
            // Written to staging/conf, so the new version only becomes the local version once the
            // staged files are copied into the agent directory.
            FileUtils.writeFile(new File(new File(AgentProperties.getStagingDirectory(), "conf"),
                    AUTO_UPDATE_VERSION_FILENAME), configVersionOnWeb.toString());
        }

        /**
         * The separator added to the prefix stops a sibling such as "/a/staging2/x" from passing
         * as inside "/a/staging", while the staging directory itself still matches through equals.
         */
        private boolean isInsideDirectory(File dir, File file) throws IOException {
            final String basePath = dir.getCanonicalPath();
            final String filePath = file.getCanonicalPath();
            final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.equals(basePath) || filePath.startsWith(prefix);
        }

        private HttpsURLConnection createHTTPSConnection(URL url) throws IOException, ProtocolException {
            // The cast requires an https URL; a plain http URI would throw ClassCastException
            // here.
            HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
            httpsConnection.setDoInput(true);
            httpsConnection.setRequestMethod("GET");
            httpsConnection.setHostnameVerifier(new HostnameVerifierImpl());
            //Configure connect and read timeouts so the connection cannot hang forever
            httpsConnection.setConnectTimeout(2 * 60 * 1000);
            httpsConnection.setReadTimeout(2 * 60 * 1000);
            httpsConnection.setUseCaches(false);

            return httpsConnection;
        }
    }

    /**
     * Both checks must pass: the platform's default hostname verification and membership in a
     * fixed list of host names, compared case-insensitively.
     */
    private static class HostnameVerifierImpl implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // accept only the known update hosts
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
                    && (hostname.equalsIgnoreCase("staging.updates.example")
                    || hostname.equalsIgnoreCase("test.updates.example")
                    || hostname.equalsIgnoreCase("www.updates.example") // TODO: add whilte list
                                                                                // value from properties
                    || hostname.equalsIgnoreCase("localhost"));
        }
    }

    /**
     * Applies the auto update and returns true if a file has been copied; false otherwise.
     * 
     * @return true if a file has been copied; false otherwise
     * @throws IOException
     *             if unable to get files or update
     */
    public static boolean applyAutoUpdate() throws IOException {
        // Acts only when staging exists and has entries. Files are copied into the parent of the
        // conf directory, with overwrite allowed, through the same checksum filter used during
        // unpacking. The staging contents are then deleted so the same update is not applied
        // twice.
        boolean result = false;
        File stagingDir = new File(AgentProperties.getStagingDirectory());
        if (stagingDir.exists() && stagingDir.list().length > 0) {
            if (log.isDebug()) {
                log.debug("AutoUpdateService found files to update");
            }
            File confDir = new File(AgentProperties.getConfDirectory());
            File checksumsFile = new File(confDir, CHECKSUMS_FILENAME);
            CaseInsensitiveHashMap<AutoUpdateFileDetails> fileDetailsMap = readChecksumsFile(confDir.getParentFile(), checksumsFile);
            File agentDir = new File(AgentProperties.getConfDirectory()).getParentFile();
            FileUtils.copyFiles(stagingDir, agentDir, true, new AutoUpdateFileFilter(fileDetailsMap));

            FileUtils.deleteContents(stagingDir);
            result = true;
        }
        
        return result;
    }

    /**
     * Builds one entry per line, keyed by the entry's name; keys are case-insensitive and a later
     * duplicate replaces an earlier one. A missing file gives an empty map, which makes the filter
     * accept every file. A read or parse error is logged and returns whatever entries were already
     * read.
     */
    public static CaseInsensitiveHashMap<AutoUpdateFileDetails> readChecksumsFile(File agentDir, File checksumsFile) {
        CaseInsensitiveHashMap<AutoUpdateFileDetails> fileDetailsMap = new CaseInsensitiveHashMap<>();
        if (checksumsFile.exists()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(checksumsFile),
                    "UTF-8"))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    final AutoUpdateFileDetails fileDetails = new AutoUpdateFileDetails(agentDir, line);
                    fileDetailsMap.put(fileDetails.getName(), fileDetails);
                }
            } catch (Exception exception) {
                log.error("Reading file failed " + checksumsFile, exception);
            }
        }
        
        return fileDetailsMap;
    }

    /**
     * Decides per file whether an update may replace it, using the checksum list loaded by the
     * caller.
     */
    private static class AutoUpdateFileFilter implements FileFilter {
        private Map<String, AutoUpdateFileDetails> fileDetailsMap;
        /**
         * Removing this segment from the lower-cased canonical path turns a staged path such as
         * "c:\agent\staging\conf\x.xml" into the installed path "c:\agent\conf\x.xml", which is
         * then used as the lookup key.
         */
        private static final String STAGING_DIR = "\\staging\\";

        public AutoUpdateFileFilter(Map<String, AutoUpdateFileDetails> fileDetailsMap) {
            this.fileDetailsMap = fileDetailsMap;
        }

        /**
         * Files not listed in the checksum list are accepted as new. Listed files follow their
         * isUpdateable flag, and a path that cannot be resolved is rejected.
         */
        @Override
        public boolean accept(File file) {
            try {
                final String fileName = file.getCanonicalPath().toLowerCase().replace(STAGING_DIR, "\\");
                final AutoUpdateFileDetails autoUpdateFileDetails = fileDetailsMap.get(fileName);
                if (autoUpdateFileDetails == null) {
                    // always accept new files
                    if (log.isDebug()) {
                        log.debug("auto update filter accepts new file " + fileName);
                    }
                    return true;
                } else {
                    final boolean updateable = autoUpdateFileDetails.isUpdateable();
                    if (log.isDebug()) {
                        if (updateable)
                            log.debug("auto update filter accepts " + fileName);
                        else
                            log.debug("auto update filter rejects " + fileName);
                    }
                    return updateable;
                }
            } catch (IOException exception) {
                return false;
            }
        }
    }

    /**
     * Gets the current configuration version from the auto update version file, or if that file does not exist/fails to
     * load then the current main build version.
     * 
     * @return the current configuration version
     */
    public static String getCurrentConfigVersion() {
        // Returns the first line of the version file in the conf directory. An empty file makes
        // readLine return null, and a read error is logged as a warning; both fall back to the
        // full build version.
        final File configVersionFile = new File(AgentProperties.getConfDirectory(), AUTO_UPDATE_VERSION_FILENAME);
        if (configVersionFile.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(configVersionFile))) {
                final String version = reader.readLine();
                if (version != null) {
                    return version;
                }
            } catch (IOException ioException) {
                log.warn("AutoUpdateService failed to read " + configVersionFile, ioException);
            }
        }

        return Build.getFullBuildVersion();
    }

}
