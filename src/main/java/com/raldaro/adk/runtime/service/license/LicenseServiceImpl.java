package com.raldaro.adk.runtime.service.license;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.ClientStatus;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.constants.GeneralConstants;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.product.Product;
import com.raldaro.adk.runtime.service.Service;
import com.raldaro.adk.runtime.service.ServiceDefinition;
import com.raldaro.adk.runtime.service.concurrency.IntervalSchedule;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.QueueFullException;
import com.raldaro.adk.runtime.service.concurrency.Schedule;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This service manages licensing.
 */
public class LicenseServiceImpl extends Service implements LicenseService
{
    /**
     * Preference name
     */
    public static final String TRIAL_LICENSE_KEY = "TrialLicenseKey";

    /**
     * Preference name
     */
    public static final String TRIAL_SITE_MESSAGE = "TrialSiteMessage";

    /**
     * Polling interval for license. ms.
     */
    private static final long LICENSE_POLLING_INTERVAL = 30000;

    /**
     * Logging
     */
    private static final Log log = new Log(LicenseService.class);

    /**
     * The license. All changes are made while holding the license monitor; the variable is volatile so that
     * statistics gathering can read it without acquiring the monitor.
     */
    private volatile License license;

    /**
     * The runtime service that determines license expiry.
     */
    private volatile Job expiryJob;

    /**
     * Service used to broadcast messages
     */
    private final CommunicationsService commsService;

    /**
     * Service used to schedule licensing jobs
     */
    private final ScheduleService scheduleService;

    /**
     * License polling job (see class definition)
     */
    private LicensePollingJob licensePollingJob;

    /**
     * All access to the license is protected using this monitor.
     */
    private Object licenseMonitor = new Object();

    /**
     * Last-modified time of the product license file as last seen, or 0 if it was missing. The
     * polling job compares against this value.
     */
    protected AtomicLong lastTimeLicenseModified = new AtomicLong();

    /**
     * Constructor that specifies the services that this service will use.
     * @param agent The agent that this service belongs to - must not be null.
     * @param configurationStore This store provides access to the current configuration
     * @param scheduleService Service used to schedule jobs - must not be null.
     * @param commsService Service used to broadcast messages - must not be null.
     * @throws ADKException Thrown if a serious error occurs.
     */
    public LicenseServiceImpl(Agent agent, ConfigurationStore configurationStore,
                              ScheduleService scheduleService, CommunicationsService commsService)
            throws ADKException
    {
        super(configurationStore, new ServiceDefinition(configurationStore.getRootDefinition(), LicenseService.class));
        assert agent != null : "Agent must be specified";
        assert scheduleService != null : "Schedule service must be specified";
        assert commsService != null : "Communications service must be specified";
        this.scheduleService = scheduleService;
        this.commsService = commsService;
        // The agent goes to LicenseError before doStart can raise any license error.
        LicenseError.setAgent(agent);
    }

    /**
     * Overrides the base implementation to return statistics about the license component.
     * @return A modifiable map containing the license statistics and any license errors.
     */
    public Map<String, ?> getRuntimeStatistics()
    {
        if (log.isDebug())
        {
            log.debug("getRuntimeStatistics()");
        }

        // A new map on every call, so callers may modify it freely.
        Map<String, Object> stats = new HashMap<String, Object>();

        // Read without acquiring the license monitor.
        if (license == null)
        {
            stats.put("License", "Missing");
        }
        else
        {
            stats.putAll(license.getRuntimeStatistics());
        }

        // License errors are added after the license's own statistics.
        LicenseError.addRuntimeStatistics(stats);

        return stats;
    }

    /**
     * Start the Service.
     * <p/>
     * Read and evaluate the License; if that fails, an invalid license is used instead.
     */
    protected void doStart()
    {
        if (log.isDebug())
        {
            log.debug("doStart()");
        }

        try
        {
            // Nothing is broadcast at start-up.
            readAndEvaluateLicense(false);
        }
        catch (Exception exception)
        {
            LicenseError.INVALID_LICENSE_ERROR.raiseError(
                    "Reading the License failed : " + ADKException.getUserFriendlyMessage(exception));
            log.error("Reading the License failed : " + exception, exception);
            // Leaves license non-null after start. The message handlers and both jobs assert a
            // non-null license.
            license = new InvalidLicense();
        }
    }

    /**
     * Read a new license from persistent storage. Do not change the license instance variable until all operations
     * have been performed successfully - this way there will be no change if things fail.
     * @throws ADKException Thrown if the License could not be parsed correctly or any other error occurs.
     * @param broadcastChanges whether to broadcast the changes when the license is updated.
     */
    void readAndEvaluateLicense(boolean broadcastChanges)
            throws ADKException
    {
        // Both candidates are built and read here. The license field is not touched until the
        // monitor is held below.
        License qsAuthoriseLicense = new QSAuthoriseLicense();
        License questKeyLicense = new QuestKeyLicense();
        Product product = Product.getProduct();

        // Otherwise the old style license is never read. The product supplies the new style text
        // directly.
        if (product.isUsingQuestKeyLicense())
        {
            qsAuthoriseLicense.readLicense();
            questKeyLicense.readLicense();
        }
        else
        {
            // If the product license is passed in, we set it directly to the QuestKeyLicense
            questKeyLicense.decodeAndParseLicense(product.getLicense());
        }

        // If both an old style license and a new style license are present, delete the old style license
        // unless it cannot expire and the new style license is only a trial.
        if (qsAuthoriseLicense.exists() &&
                questKeyLicense.exists() &&
                (qsAuthoriseLicense.canExpire() || !questKeyLicense.isTrial()))
        {
            // A permanent old style license is kept only when the new one is a trial. Deleting
            // clears the exists flag, so the selection below falls through to the new style
            // license. A failed delete throws before the current license changes.
            qsAuthoriseLicense.deleteLicense();
        }

        // Selection, evaluation and broadcast happen under the monitor, so a request never sees a
        // license that has not been evaluated.
        synchronized (licenseMonitor)
        {
            // In order of preference:
            // 1) Old style license
            // 2) "Persisted" new style license
            // 3) New style trial "license" from the service configuration (which gets "persisted" for next time)
            if (qsAuthoriseLicense.exists())
            {
                license = qsAuthoriseLicense;
            }
            else if (questKeyLicense.exists())
            {
                license = questKeyLicense;
            }
            else
            {
                // Both trial properties are required. If either is missing, this throws and the
                // previous license stays in place.
                String trialLicenseKey = getProperty(TRIAL_LICENSE_KEY);

                if (trialLicenseKey == null)
                {
                    throw new ADKException(
                            "Property '" + TRIAL_LICENSE_KEY + "' missing from License Service configuration.");
                }

                String trialSiteMessage = getProperty(TRIAL_SITE_MESSAGE);

                if (trialSiteMessage == null)
                {
                    throw new ADKException(
                            "Property '" + TRIAL_SITE_MESSAGE + "' missing from License Service configuration.");
                }

                // Builds the same two-line form that getLicenseKey and getLicenseSiteMessage
                // split, e.g. "KEY\nSite".
                questKeyLicense = new QuestKeyLicense(trialLicenseKey + "\n" + trialSiteMessage);
                // If saving throws, the previous license stays current.
                questKeyLicense.saveLicense();
                license = questKeyLicense;
            }

            // Clears errors and replaces the expiry and polling jobs for the newly chosen license.
            evaluateLicense();

            if (broadcastChanges)
            {
                Message msg = new Message(MessageType.LICENSE_CHANGED_NOTIFICATION);
                msg.setProperty("licenseText", license.getEncryptedLicenseText());
                commsService.broadcastMessage(msg);
            }
        }
    }

    /**
     * Return the key part (first line) of the current license text.
     * @return The license key, or an empty string if there is no license or the text does not have two lines.
     */
    public String getLicenseKey()
    {
        if (license == null)
        {
            return "";
        }

        // Exactly two lines are required, e.g. "ABC\nSite" gives "ABC". A third line gives "". A
        // single trailing newline is dropped by split, so it still counts as two lines.
        String[] licensePart = license.getLicenseText().split("\\n");
        if (licensePart.length == 2)
        {
            return licensePart[0];
        }

        return "";
    }

    /**
     * Return the site message part (second line) of the current license text.
     * @return The site message, or an empty string if there is no license or the text does not have two lines.
     */
    public String getLicenseSiteMessage()
    {
        if (license == null)
        {
            return "";
        }

        String[] licensePart = license.getLicenseText().split("\\n");
        if (licensePart.length == 2)
        {
            return licensePart[1];
        }

        return "";
    }

    /**
     * Overridden with a no-op
     * @throws ADKException Never thrown
     */
    protected void doStop()
            throws ADKException
    {
        // No-op
    }

    /**
     * Configuration changes do not re-read the license. The trial properties are only consulted
     * when no stored license exists.
     */
    public void applyConfiguration(Map<ComponentType, Component> components)
            throws ADKException
    {
        // No-op
    }

    /**
     * The MessageTypes that this service is registered to handle.
     * @return The LICENSE_REQUEST and LICENSE_UPDATE message types.
     */
    public Collection<MessageType> getMessageTypes()
    {
        List<MessageType> msgTypes = new ArrayList<MessageType>();
        msgTypes.add(MessageType.LICENSE_REQUEST);
        msgTypes.add(MessageType.LICENSE_UPDATE);

        return msgTypes;
    }

    /**
     * This method is passed a message for processing.
     * @param message Supported MessageTypes are LICENSE_REQUEST and LICENSE_UPDATE.
     * @return The reply message
     * @throws ProcessMessageException Thrown if a problem occurs processing a message. The caller is expected to send
     *                                 the message's sender a message indicating that an error has occurred.
     */
    public Message processMessage(Message message) throws ProcessMessageException
    {
        if (log.isTrace())
        {
            log.trace("processMessage(" + message.toCompleteString() + ")");
        }

        switch (message.getMessageType())
        {
            case LICENSE_REQUEST:
                return processLicenseRequest(message);
            case LICENSE_UPDATE:
                return processLicenseUpdate(message);
            default:
                // Only the types listed by getMessageTypes are routed here.
                throw new IllegalArgumentException("Unsupported message type: " + message.getMessageType());
        }
    }

    /**
     * @return A Message containing the current License
     */
    private Message processLicenseRequest(Message message)
    {
        if (log.isDebug())
        {
            log.debug("processLicenseRequest()");
        }

        Message msgReply = new Message(MessageType.LICENSE_REPLY);

        synchronized (licenseMonitor)
        {
            assert license != null : "License must not be null";

            msgReply.setProperty("licenseText", license.getEncryptedLicenseText());

            // Tell the client whether this is a remote connection.
            assert message.getClient() != null : "Client must not be null";
            // Sent as the text "true" or "false".
            msgReply.setProperty("remoteConnection", Boolean.toString(message.getClient().isRemoteConnection()));
        }

        return msgReply;
    }

    /**
     * Save the License provided in message and, if it is valid, make it the current License.
     *
     * @param message A message containing the new encrypted license text.
     * @return A simple response on success, or an error response if the new license is invalid
     * @throws ProcessMessageException Thrown if the license text is missing or there is a problem saving the new License.
     */
    private Message processLicenseUpdate(Message message)
            throws ProcessMessageException
    {
        if (log.isDebug())
        {
            log.debug("processLicenseUpdate(" + message + ")");
        }

        String licenseText = message.getProperty("licenseText");

        // Null or empty text is rejected before the monitor is taken and before anything is saved.
        if (Strings.isNullOrEmpty(licenseText))
        {
            throw new ProcessMessageException("Updating the license failed : The license text is missing.");
        }

        // Built now but broadcast only after the monitor is released.
        Message msg = new Message(MessageType.LICENSE_CHANGED_NOTIFICATION);

        synchronized (licenseMonitor)
        {
            License newLicense = null;

            try
            {
                newLicense = new QuestKeyLicense(licenseText);
                // The persister's save step can itself mark the license invalid, for example when
                // the text is badly formatted.
                newLicense.saveLicense();

                // An invalid license is saved but does not replace the current license.
                if (!newLicense.isValid())
                {
                    Message msgReply = new Message(MessageType.ERROR_RESPONSE);
                    msgReply.setProperty("ErrorInformation", newLicense.getInvalidReason());

                    return msgReply;
                }
            }
            catch (Exception e)
            {
                // The current license and its jobs are left unchanged.
                throw new ProcessMessageException("Updating the license failed : " + e, e);
            }

            license = newLicense;

            evaluateLicense();

            msg.setProperty("licenseText", license.getEncryptedLicenseText());

            // Records the product file's time so the polling job does not treat this update as an
            // outside change and reload.
            lastTimeLicenseModified.set(getProductLicenseFileLastModified());
        }

        // Broadcast outside the monitor so message delivery does not hold the license lock.
        commsService.broadcastMessage(msg);

        Message msgReply = new Message(MessageType.SIMPLE_RESPONSE);
        msgReply.setProperty("success", GeneralConstants.BOOLEAN_TRUE);

        return msgReply;
    }


    /**
     * Evaluate the license. Any errors of the license are raised using the LicenseError class. For a valid license,
     * the expiry job is scheduled if the license can expire, and if remote connections are not allowed the remote
     * clients are disconnected and the license polling job is scheduled.
     */
    private void evaluateLicense()
    {
        // If this method is being called, then the caller is already holding the
        // license monitor.

        assert license != null : "License must not be null";

        // Only errors raised by this evaluation remain afterwards.
        LicenseError.clearAllErrors();

        // Remove old jobs, in particular the expiry job.
        if (expiryJob != null)
        {
            // Old jobs are always removed first. Re-evaluation therefore never leaves duplicates,
            // and an invalid license leaves no jobs scheduled.
            scheduleService.removeJob(expiryJob);
            expiryJob = null;
        }

        if (licensePollingJob != null)
        {
            scheduleService.removeJob(licensePollingJob);
            licensePollingJob = null;
        }

        if (!license.isValid())
        {
            LicenseError.INVALID_LICENSE_ERROR.raiseError(license.getInvalidReason());
            // An invalid license schedules no expiry or polling job and does not disconnect remote
            // clients.
            return;
        }

        if (license.canExpire())
        {
            // If the license has already expired, run the expiry job now.
            long expiryDate = Math.max(license.getExpiryDate(), System.currentTimeMillis());

            expiryJob = new ExpiryJob();
            Schedule expirySchedule = new IntervalSchedule("License Expiry Job", expiryDate, 1);
            // First run is at the expiry time, or immediately if that time has already passed.
            expirySchedule.setFirstRunTime(expiryDate);

            try
            {
                scheduleService.schedule(expirySchedule, expiryJob);
            }
            catch (QueueFullException e)
            {
                // The license stays current. No expiry error will be raised for it until the next
                // evaluation.
                log.error("Failed to schedule license expiry job", e);
            }
        }

        // Query the product each time to see if remote connections are allowed.
        if (!Product.getProduct().isRemoteConnectionAllowed())
        {
            // Explicitly disconnect the remote clients.
            commsService.disconnectRemoteClients(ClientStatus.REMOTE_NOT_ALLOWED.getDefaultText());

            // Periodically check the license file so that a license fixed manually is picked up automatically.
            licensePollingJob = new LicensePollingJob();
            // Polls every 30000 ms, i.e. every 30 s. Constructing the job resets
            // lastTimeLicenseModified to the file's current time.
            Schedule pollingSchedule = new IntervalSchedule("LicensePolling", LICENSE_POLLING_INTERVAL, 999999);
            // The first poll comes one interval after scheduling, not immediately.
            pollingSchedule.setFirstRunTime(System.currentTimeMillis() + LICENSE_POLLING_INTERVAL);
            try
            {
                scheduleService.schedule(pollingSchedule, licensePollingJob);
            }
            catch (QueueFullException e)
            {
                log.error("Failed to schedule license expiry job", e);
            }
        }
    }

    /**
     * Returns 0 when the file is absent, so the file appearing or disappearing counts as a change.
     * The path uses Windows separators.
     */
    private static long getProductLicenseFileLastModified()
    {
        // USERPROFILE takes precedence over the user.home property
        String homeDir = System.getenv("USERPROFILE");
        if (Strings.isNullOrEmpty(homeDir))
        {
            // Falls back to the current directory if user.home is not set.
            homeDir = System.getProperty("user.home", ".");
        }

        File licenseFile = new File(new File(homeDir), "\\AppData\\Local\\{08439167-4CA5-48E9-A810-A3A7C0B80B06}\\ProductLicenses.xml");
        if (licenseFile.exists())
        {
            return licenseFile.lastModified();
        }

        return 0;
    }

    /**
     * Job that re-evaluates the license at its expiry time and raises the expiry error. The change notification is
     * broadcast after the license monitor has been released.
     */
    private class ExpiryJob extends Job
    {
        private static final String NAME = "License Expiry Job";

        public ExpiryJob()
        {
            super(NAME);
        }

        /**
         * Evaluate the current license and raise an expiry error.
         */
        public void runJob()
        {
            Message msg = new Message(MessageType.LICENSE_CHANGED_NOTIFICATION);

            synchronized (licenseMonitor)
            {
                assert license != null : "License must not be null";
                // Calls license.evaluate() directly rather than evaluateLicense, so errors are not
                // cleared and the polling job keeps running.
                license.evaluate();

                // Raised whatever the evaluation found.
                LicenseError.EXPIRED_LICENSE_ERROR.raiseError();

                msg.setProperty("licenseText", license.getEncryptedLicenseText());
            }

            // Sent after the monitor is released.
            commsService.broadcastMessage(msg);
        }
    }

    /**
     * A job to periodically check if the license file has been changed and re-evaluate
     * the new license if it has.
     */
    private class LicensePollingJob extends Job
    {
        /**
         * Record the current modification time of the product license file
         */
        public LicensePollingJob()
        {
            super("License Polling Job");
            // Constructed inside evaluateLicense, which runs under the monitor. Only changes after
            // scheduling trigger a reload.
            lastTimeLicenseModified.set(getProductLicenseFileLastModified());
        }

        public void runJob()
        {
            try
            {

                // The monitor is re-entrant, so readAndEvaluateLicense can take it again. That
                // call replaces this job with a new polling job.
                synchronized (licenseMonitor)
                {
                    long modified = getProductLicenseFileLastModified();
                    if (modified != lastTimeLicenseModified.get())
                    {
                        // Stored before reading, so a failed read is not retried until the file
                        // changes again.
                        lastTimeLicenseModified.set(modified);
                        // True so that other clients are told about the reloaded license.
                        readAndEvaluateLicense(true);
                    }
                }
            }
            catch (ADKException exception){
                // Only ADKException is caught here. Any other exception leaves this method.
                log.error("Polling license failed : " + exception, exception);
            }
        }
    }

    /**
     * @return Returns an accessor for unit/integration testing.
     */
    public TestAccessor getTestAccessor()
    {
        return new TestAccessor();
    }

    /**
     * An accessor for unit/integration testing.
     */
    public class TestAccessor
    {
        /** Sets the license. */
        public void setLicense(License license)
        {
            // Sets the field without taking the monitor and without evaluating.
            LicenseServiceImpl.this.license = license;
        }

        /** Evaluates the license. */
        public void evaluateLicense()
        {
            // Runs without the license monitor.
            LicenseServiceImpl.this.evaluateLicense();
        }

        /** Calls the LicenseService doStart method. */
        public void doStart()
        {
            LicenseServiceImpl.this.doStart();
        }

        /**
         * Gets the ExpiryJob.
         * @return added for testing only
         */
        public Job getExpiryJob()
        {
            return expiryJob;
        }
    }

    /**
     * Return the type of the current license.
     * @return A String containing the type of the current license; an empty String if there is no license
     */
    public String getLicenseType()
    {
        if (null != license)
        {
            return license.getLicenseType();
        }

        return "";
    }

    /**
     * Return the magnitude of the current license.
     * @return A long providing the magnitude of the current license, Returns 0 if there is no license
     */
    public long getLicenseMagnitude()
    {
        if (null != license)
        {
            return license.getLicenseMagnitude();
        }

        return 0L;
    }
}
