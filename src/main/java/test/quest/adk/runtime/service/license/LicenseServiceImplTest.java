/*
 * Tests for LicenseServiceImpl, which are driven through jMock expectations on mocked agent,
 * configuration, scheduling, communications and persistence collaborators. before() builds the
 * service against a definition tree with no sub-components and then swaps in a mock License
 * through the test accessor. The tests then check startup license loading, license evaluation with
 * expiry scheduling and alarms, and handling of LICENSE_UPDATE and LICENSE_REQUEST messages.
 * Expected broadcasts and schedules are checked by the two nested matchers. LicenseError's
 * raised/cleared state persists between calls, so the steps in testEvaluateLicense depend on each
 * other's order.
 */
package test.quest.adk.runtime.service.license;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.Client;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.service.concurrency.IntervalSchedule;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.Schedule;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.runtime.service.license.License;
import com.raldaro.adk.runtime.service.license.LicenseError;
import com.raldaro.adk.runtime.service.license.LicensePersister;
import com.raldaro.adk.runtime.service.license.LicenseServiceImpl;
import com.raldaro.adk.util.security.Encryptor;

import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

import static com.raldaro.adk.constants.GeneralConstants.BOOLEAN_TRUE;
import static com.raldaro.adk.util.Strings.isSame;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.util.Collections.emptyList;

/**
 * Test for license service implementation
 */
public class LicenseServiceImplTest extends MockBaseClass {

    /**
     * Rebuilt in before() for each test, so no service state carries across tests.
     */
    private LicenseServiceImpl licenseService;
    /**
     * Obtained from the service after construction; it reads and writes internals such as the
     * current license and the expiry job.
     */
    private LicenseServiceImpl.TestAccessor testAccessor;

    /**
     * Installed into the service by before(); every isValid/canExpire/getExpiryDate call the
     * service makes must match an expectation or the test fails.
     */
    private License license = mock(License.class);
    private Agent agent = mock(Agent.class);
    private CommunicationsService commsService = mock(CommunicationsService.class);
    private ConfigurationStore cfgStore = mock(ConfigurationStore.class);
    private ScheduleService scheduleService = mock(ScheduleService.class);
    /**
     * Handed to License statically in before(), so license reads, saves and deletes during a test
     * go to this mock.
     */
    private LicensePersister licensePersister = mock(LicensePersister.class);

    public static final String FULL_LICENSE_KEY = "DFASGE2SHQ0KWTKX3GKW4T8TCBB705BDG2-123-45678-CD";
    public static final String FULL_SITE_MESSAGE = "Example Corp <.@&\"'> - PROD\\JDOE";
    /**
     * Key and site message joined by a newline, the text form a LICENSE_UPDATE request carries in
     * its licenseText property.
     */
    public static final String FULL_LICENSE_KEY_AND_SITE_MESSAGE = FULL_LICENSE_KEY + "\n" + FULL_SITE_MESSAGE;
    private static final String TRIAL_LICENSE_KEY = "ECKDXLWVHBZQHXA7CM02M8QPMYCBH4H6MV-123-45678-A6";
    private static final String TRIAL_SITE_MESSAGE = "Trial Version";

    /**
     * Escapes the site message before it is placed into a single-quoted value attribute; for
     * example "<.@&" becomes "&lt;.@&amp;", because & is handled before < and > are.
     */
    private static String enocodeXMLEntities(String string) {
        return string
                .replace("'", "&apos;")
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /**
     * Registered license built from the full key and escaped site message; its encryption is what
     * the tests expect to be persisted, broadcast or returned.
     */
    private static final String VALID_FULL_LICENSE_XML =
            "<License>" +
            "     <AuthorizationKey value='" + FULL_LICENSE_KEY + "'/>" +
            "     <SiteMessage value='" + enocodeXMLEntities(FULL_SITE_MESSAGE) + "'/>" +
            "     <Magnitude value='100'/>" +
            "     <state value='Registered'/>" +
            "</License>";

    /**
     * Registered license whose key and site message are both the literal QSAuthorise; the startup
     * tests serve it first and expect it to stay in effect unless a registered replacement
     * follows.
     */
    private static final String QSAUTHORISE_LICENSE_XML =
            "<License>" +
            "     <AuthorizationKey value='QSAuthorise'/>" +
            "     <SiteMessage value='QSAuthorise'/>" +
            "     <Magnitude value='100'/>" +
            "     <state value='Registered'/>" +
            "</License>";

    /**
     * Trial-state license. In testStartUp3 it does not replace the QSAuthorise license, and
     * elsewhere it serves only as encrypted text returned from the mock license.
     */
    private static final String VALID_TRIAL_LICENSE_XML =
            "<License>" +
            "     <AuthorizationKey value='" + TRIAL_LICENSE_KEY + "'/>" +
            "     <SiteMessage value='" + enocodeXMLEntities(TRIAL_SITE_MESSAGE) + "'/>" +
            "     <Magnitude value='1'/>" +
            "     <state value='Trial'/>" +
            "</License>";

    /**
     * The expectations must be registered before the constructor runs, because the constructor
     * reads the root definition, four component types (each returned as null), the hierarchy
     * definition and its display name, all exactly once.
     */
    @Before
    public void before() {
        DefinitionPath path = new DefinitionPath("AGENT/SERVICE=licenseservice");

        final DefinitionProvider defnProvider = mock(DefinitionProvider.class);

        // Set before the service is constructed so that any license loading goes to the mock
        // persister instead of real storage.
        License.setTestLicensePersister(licensePersister);

        try {
            checking(new EnhancedExpectations() {{
                oneOf(cfgStore).getRootDefinition();
                will(returnValue(defnProvider));

                oneOf(defnProvider).findDefinitionComponent(path, ComponentType.PROPERTIES);
                will(returnValue(null));

                oneOf(defnProvider).findDefinitionComponent(path, ComponentType.MAINTENANCE_SCHEDULE);
                will(returnValue(null));

                oneOf(defnProvider).findDefinitionComponent(path, ComponentType.LUCY);
                will(returnValue(null));

                oneOf(defnProvider).findDefinitionComponent(path, ComponentType.AUTO_UPDATE);
                will(returnValue(null));

                oneOf(defnProvider).findDefinitionInHierarchy(path);
                will(returnValue(defnProvider));

                oneOf(defnProvider).getDisplayName();
                will(returnValue("licenseservice"));
            }});

            licenseService = new LicenseServiceImpl(agent, cfgStore, scheduleService, commsService);

            testAccessor = licenseService.getTestAccessor();

            assertNotNull("Test accessor can't be null", testAccessor);

            // Replaces whatever license the constructor set up, so later license calls hit the
            // mock.
            testAccessor.setLicense(license);

        } catch (Exception e) {
            // Any construction or expectation failure ends the test with the exception text
            // instead of leaving licenseService null.
            fail(e.toString());
        }
    }

    /**
     * Startup with a QSAuthorise license first and a registered full license second: the full
     * license should win, and the stored copy is deleted.
     */
    @Test
    public void testStartUp() throws ADKException {
        final Client client = mock(Client.class);
        checking(new EnhancedExpectations() {{
            oneOf(cfgStore).getStartupActions(LicenseServiceImpl.class); ret(emptyList());
            // jMock consumes identical oneOf expectations in the order declared, so the first read
            // returns the QSAuthorise license and the second returns the full one.
            oneOf(licensePersister).readLicenseFromPersistentStorage(); ret(Encryptor.getInstance().encrypt(QSAUTHORISE_LICENSE_XML));
            oneOf(licensePersister).readLicenseFromPersistentStorage(); ret(Encryptor.getInstance().encrypt(VALID_FULL_LICENSE_XML));
            oneOf(licensePersister).deleteLicenseFromPersistentStorage();
            oneOf(client).isRemoteConnection(); retTrue();
        }});

        licenseService.start();

        Message requestMessage = new Message(MessageType.LICENSE_REQUEST);
        requestMessage.setClient(client);
        // The reply's licenseText shows which license start() kept; the request needs a client
        // because the reply also reports isRemoteConnection.
        Message replyMessage = licenseService.processMessage(requestMessage);
        assertNotNull("Expected a reply to a LICENSE_REQUEST message", replyMessage);
        assertEquals("Wrong license text",
                Encryptor.getInstance().encrypt(VALID_FULL_LICENSE_XML),
                replyMessage.getProperty("licenseText")
        );
    }

    /**
     * Same startup, but the second read returns null, so the QSAuthorise license must remain and
     * nothing is deleted.
     */
    @Test
    public void testStartUp2() throws ADKException {
        final Client client = mock(Client.class);
        checking(new EnhancedExpectations() {{
            oneOf(cfgStore).getStartupActions(LicenseServiceImpl.class); ret(emptyList());
            oneOf(licensePersister).readLicenseFromPersistentStorage(); ret(Encryptor.getInstance().encrypt(QSAUTHORISE_LICENSE_XML));
            oneOf(licensePersister).readLicenseFromPersistentStorage(); retNull();
            oneOf(client).isRemoteConnection(); retTrue();
        }});

        licenseService.start();

        Message requestMessage = new Message(MessageType.LICENSE_REQUEST);
        requestMessage.setClient(client);
        Message replyMessage = licenseService.processMessage(requestMessage);
        assertNotNull("Expected a reply to a LICENSE_REQUEST message", replyMessage);
        assertEquals("Wrong license text",
                Encryptor.getInstance().encrypt(QSAUTHORISE_LICENSE_XML),
                replyMessage.getProperty("licenseText")
        );
    }

    /**
     * Same startup with a trial license on the second read. The trial must not replace
     * QSAuthorise, and storage must not be deleted.
     */
    @Test
    public void testStartUp3() throws ADKException {
        final Client client = mock(Client.class);
        checking(new EnhancedExpectations() {{
            oneOf(cfgStore).getStartupActions(LicenseServiceImpl.class); ret(emptyList());
            oneOf(licensePersister).readLicenseFromPersistentStorage(); ret(Encryptor.getInstance().encrypt(QSAUTHORISE_LICENSE_XML));
            oneOf(licensePersister).readLicenseFromPersistentStorage(); ret(Encryptor.getInstance().encrypt(VALID_TRIAL_LICENSE_XML));
            never(licensePersister).deleteLicenseFromPersistentStorage();
            oneOf(client).isRemoteConnection(); retTrue();
        }});

        licenseService.start();

        Message requestMessage = new Message(MessageType.LICENSE_REQUEST);
        requestMessage.setClient(client);
        Message replyMessage = licenseService.processMessage(requestMessage);
        assertNotNull("Expected a reply to a LICENSE_REQUEST message", replyMessage);
        assertEquals("Wrong license text",
                Encryptor.getInstance().encrypt(QSAUTHORISE_LICENSE_XML),
                replyMessage.getProperty("licenseText")
        );
    }

    /**
     * Walks the evaluation cycle in sequence: valid, invalid, expiring in the future, expired by
     * the job, reinstalled with a past date, expired again, then non-expiring. Each step's
     * expected alarm clear depends on the error the previous step raised.
     */
    @Test
    public void testEvaluateLicense() throws ADKException {
        checking(new EnhancedExpectations() {{
            oneOf(license).isValid(); will(returnValue(TRUE));
            oneOf(license).canExpire(); will(returnValue(FALSE));
        }});

        // A valid license that cannot expire should leave no errors and schedule no expiry job.
        testAccessor.evaluateLicense();

        assertTrue("There should be no license errors", LicenseError.isErrorFree());
        assertNull("Expiry job should be null", testAccessor.getExpiryJob());

        //Now test invalid license
        checking(new EnhancedExpectations() {{
            oneOf(license).isValid(); will(returnValue(FALSE));
            oneOf(license).getInvalidReason(); will(returnValue("Invalid"));
            // An invalid license must short-circuit evaluation, so expiry is never queried; the
            // alarm key is the INVALID_LICENSE_ERROR display name.
            never(license).canExpire();

            oneOf(agent).raiseOperationalAlarm(
                    with(same(OperationalRuleType.LICENSE)),
                    with(equal(new KeyPair(LicenseError.INVALID_LICENSE_ERROR.getDisplayName()))),
                    with(any(String.class)),
                    with(any(String.class)),
                    with(any(Boolean.class))
            );
        }});

        testAccessor.evaluateLicense();

        assertTrue("There should be INVALID_LICENSE error raised", LicenseError.INVALID_LICENSE_ERROR.isRaised());
        assertNull("Expiry job should be null", testAccessor.getExpiryJob());

        //Test valid license which can expire in the future
        final long licenseExpiryDate = System.currentTimeMillis() + 2000;
        // Expiry is 2000 ms ahead, so ScheduleMatcher requires the job's next run time to equal it
        // exactly.
        final Matcher<Schedule> scheduleMatcher = new ScheduleMatcher(licenseExpiryDate);

        checking(new EnhancedExpectations() {{
            // Expected only because the previous step raised INVALID_LICENSE_ERROR; re-evaluating
            // a valid license clears it before the expiry job is scheduled.
            oneOf(agent).clearOperationalAlarm(
                    with(same(OperationalRuleType.LICENSE)),
                    with(equal(new KeyPair(LicenseError.INVALID_LICENSE_ERROR.getDisplayName())))
            );

            oneOf(license).isValid(); will(returnValue(TRUE));
            oneOf(license).canExpire(); will(returnValue(TRUE));
            oneOf(license).getExpiryDate(); will(returnValue(licenseExpiryDate));

            try {
                oneOf(scheduleService).schedule(with(scheduleMatcher), with(any(Job.class)));
            } catch (Exception e) {
                fail(e.toString());
            }
        }});

        testAccessor.evaluateLicense();

        assertTrue("There should be no license errors", LicenseError.isErrorFree());
        assertNotNull("Expiry job should not be null", testAccessor.getExpiryJob());

        //Run the expiry job
        final String encryptedLicenseText = Encryptor.getInstance().encrypt(VALID_TRIAL_LICENSE_XML);

        // Running the expiry job should re-evaluate the license, raise the expired alarm and
        // broadcast a change notification carrying the license text.
        checking(new EnhancedExpectations() {{
            oneOf(license).evaluate();
            oneOf(agent).raiseOperationalAlarm(
                    with(same(OperationalRuleType.LICENSE)),
                    with(equal(new KeyPair(LicenseError.EXPIRED_LICENSE_ERROR.getDisplayName()))),
                    with(any(String.class)),
                    with(any(String.class)),
                    with(any(Boolean.class))
            );

            oneOf(license).getEncryptedLicenseText(); will(returnValue(encryptedLicenseText));
            // The matcher encrypts its argument again, so the broadcast's licenseText must equal
            // the encryption of encryptedLicenseText, not encryptedLicenseText itself.
            oneOf(commsService).broadcastMessage(with(new LicenseChangedMessageMatcher(encryptedLicenseText)));
        }});

        testAccessor.getExpiryJob().runJob();

        assertTrue("There should be EXPIRED_LICENSE error raised", LicenseError.EXPIRED_LICENSE_ERROR.isRaised());

        //Reinstall license with past expiry date
        final long licenseExpiryDate2 = System.currentTimeMillis() - 2000;
        // The expiry is now 2000 ms in the past, so the matcher accepts any next run time between
        // that expiry and the moment of matching.
        final Matcher<Schedule> scheduleMatcher2 = new ScheduleMatcher(licenseExpiryDate2);

        checking(new EnhancedExpectations() {{
            oneOf(agent).clearOperationalAlarm(
                    with(same(OperationalRuleType.LICENSE)),
                    with(equal(new KeyPair(LicenseError.EXPIRED_LICENSE_ERROR.getDisplayName())))
            );

            // A job already exists from the earlier step, so re-evaluation must remove it before
            // scheduling a new one; the accessor still returns the old job while the expectation
            // is built.
            oneOf(scheduleService).removeJob(testAccessor.getExpiryJob());

            oneOf(license).isValid(); will(returnValue(TRUE));
            oneOf(license).canExpire(); will(returnValue(TRUE));
            oneOf(license).getExpiryDate(); will(returnValue(licenseExpiryDate2));

            try {
                oneOf(scheduleService).schedule(with(scheduleMatcher2), with(any(Job.class)));
            } catch (Exception e) {
                fail(e.toString());
            }
        }});

        testAccessor.evaluateLicense();

        assertTrue("There should be no license errors", LicenseError.isErrorFree());
        assertNotNull("Expiry job should not be null", testAccessor.getExpiryJob());

        //Manually run the expiry job with old expiry date
        checking(new EnhancedExpectations() {{
            oneOf(license).evaluate();
            oneOf(agent).raiseOperationalAlarm(
                    with(same(OperationalRuleType.LICENSE)),
                    with(equal(new KeyPair(LicenseError.EXPIRED_LICENSE_ERROR.getDisplayName()))),
                    with(any(String.class)),
                    with(any(String.class)),
                    with(any(Boolean.class))
            );

            oneOf(license).getEncryptedLicenseText(); will(returnValue(encryptedLicenseText));
            oneOf(commsService).broadcastMessage(with(new LicenseChangedMessageMatcher(encryptedLicenseText)));
        }});

        // The job is run by hand even though it has a past date, and it should raise
        // EXPIRED_LICENSE_ERROR again just as the future-dated job did.
        testAccessor.getExpiryJob().runJob();

        assertTrue("There should be EXPIRED_LICENSE error raised", LicenseError.EXPIRED_LICENSE_ERROR.isRaised());

        //Reinstall a license which cannot expire, to ensure we cancel the previous expiry job
        checking(new EnhancedExpectations() {{
            oneOf(agent).clearOperationalAlarm(
                    with(same(OperationalRuleType.LICENSE)),
                    with(equal(new KeyPair(LicenseError.EXPIRED_LICENSE_ERROR.getDisplayName())))
            );

            // The previous expiry job must be removed even though no replacement will be
            // scheduled.
            oneOf(scheduleService).removeJob(testAccessor.getExpiryJob());

            oneOf(license).isValid(); will(returnValue(TRUE));
            oneOf(license).canExpire(); will(returnValue(FALSE));
            never(license).getExpiryDate();

            try {
                never(scheduleService).schedule(with(any(Schedule.class)), with(any(Job.class)));
            } catch (Exception e) {
                fail(e.toString());
            }
        }});

        testAccessor.evaluateLicense();

        assertTrue("There should be no license errors", LicenseError.isErrorFree());
        // After a non-expiring license is evaluated, the accessor must report no job, which shows
        // that the service drops its reference as well as unscheduling the job.
        assertNull("Expiry job should be null", testAccessor.getExpiryJob());
    }

    /**
     * A LICENSE_UPDATE carrying key and site text should be saved, broadcast as a change carrying
     * the encryption of VALID_FULL_LICENSE_XML, and answered with a successful SIMPLE_RESPONSE.
     */
    @Test
    public void testProcessUpdateLicense() {
        try {
            Message msgRequest = new Message(MessageType.LICENSE_UPDATE);
            msgRequest.setProperty("licenseText", FULL_LICENSE_KEY_AND_SITE_MESSAGE);

            // Passing the plain XML means the broadcast must carry its encryption; so the test
            // expects the service to turn the newline-joined key and site message into exactly
            // this XML, entities included.
            final Matcher<Message> messageMatcher = new LicenseChangedMessageMatcher(VALID_FULL_LICENSE_XML);

            checking(new EnhancedExpectations() {{
                oneOf(commsService).broadcastMessage(with(messageMatcher));
                oneOf(licensePersister).saveLicenseToPersistentStorage();
                ret(Encryptor.getInstance().encrypt(VALID_FULL_LICENSE_XML));
            }});

            Message msgReply = licenseService.processMessage(msgRequest);

            assertNotNull("Reply message was null", msgReply);
            // An update is answered with a generic SIMPLE_RESPONSE whose success property parses
            // as true; it is not a LICENSE_REPLY.
            assertEquals("Invalid message type", MessageType.SIMPLE_RESPONSE, msgReply.getMessageType());
            assertTrue("Success property was false", Boolean.parseBoolean(msgReply.getProperty("success")));

        } catch (Exception e) {
            fail(e.toString());
        }
    }

    /**
     * A LICENSE_REQUEST is answered from the current license's encrypted text and from the
     * requesting client's connection type.
     */
    @Test
    public void testProcessRequestLicense() {
        try {
            Message msgRequest = new Message(MessageType.LICENSE_REQUEST);
            final Client client = mock(Client.class);
            msgRequest.setClient(client);

            checking(new EnhancedExpectations() {{
                oneOf(license).getEncryptedLicenseText(); will(returnValue(Encryptor.getInstance().encrypt(VALID_FULL_LICENSE_XML)));
                oneOf(client).isRemoteConnection(); will(returnValue(TRUE));
            }});

            Message msgReply = licenseService.processMessage(msgRequest);

            assertNotNull("Reply message was null", msgReply);
            assertEquals("Invalid message type", MessageType.LICENSE_REPLY, msgReply.getMessageType());
            assertEquals("Invalid license text",
                    Encryptor.getInstance().encrypt(VALID_FULL_LICENSE_XML),
                    msgReply.getProperty("licenseText")
            );
            // The remoteConnection property is compared against the BOOLEAN_TRUE string constant,
            // so the service must write exactly that form when isRemoteConnection returns true.
            assertEquals("Invalid remote connection property", BOOLEAN_TRUE, msgReply.getProperty("remoteConnection"));
        } catch (Exception e) {
            fail(e.toString());
        }
    }

    /**
     * Accepts only one-shot IntervalSchedules timed for the expected expiry.
     */
    private static class ScheduleMatcher extends BaseMatcher<Schedule> {
        private final long timeToRun;

        public ScheduleMatcher(long timeToRun) {
            this.timeToRun = timeToRun;
        }

        @Override
        public boolean matches(Object item) {
            if (item instanceof IntervalSchedule) {
                IntervalSchedule schedule = (IntervalSchedule) item;
                // A fire count other than 1 means a repeating schedule, which is rejected.
                if (schedule.getFireCount() != 1) return false;
                long now = System.currentTimeMillis();
                // A past expiry cannot be scheduled at that exact time, so a window is accepted
                // instead. For example, with timeToRun = now - 2000, any next run time in
                // [timeToRun, now] passes, and a later one fails.
                if (timeToRun < now) {
                    //should be a few ms late
                    if (schedule.getNextRunTime() < timeToRun || schedule.getNextRunTime() > now) return false;
                } else {
                    // A future expiry must be scheduled at exactly the expiry time, with no
                    // tolerance.
                    if (schedule.getNextRunTime() != timeToRun) return false;
                }
                return true;
            }
            return false;
        }

        @Override
        public void describeTo(Description description) {
            description.appendText("matches: " + timeToRun);
        }
    }

    /**
     * Matches LICENSE_CHANGED_NOTIFICATION messages whose licenseText equals a precomputed
     * encryption.
     */
    private static class LicenseChangedMessageMatcher extends BaseMatcher<Message> {
        private final String encryptedLicenseText;

        /**
         * Encrypts the given text once at construction, so callers pass the text as it was before
         * the service's broadcast was encrypted, and matching involves no further encryption.
         */
        public LicenseChangedMessageMatcher(String licenseText) throws ADKException {
            encryptedLicenseText = Encryptor.getInstance().encrypt(licenseText);
        }

        @Override
        public boolean matches(Object item) {
            if (item instanceof Message) {
                Message msg = (Message) item;
                if (msg.getMessageType() != MessageType.LICENSE_CHANGED_NOTIFICATION) return false;
                // Uses isSame rather than equals on the property value, and any mismatch rejects
                // the message.
                if (!isSame(encryptedLicenseText, msg.getProperty("licenseText"))) return false;
                return true;
            }
            return false;
        }

        @Override
        public void describeTo(Description description) {
            description.appendText("matches: " + encryptedLicenseText);
        }
    }

}
