/*
 * Checks that MessageHandlerImpl routes each message type it reports to a matching
 * MessageProcessor method, and that it carries a request's SequenceNumber over to the reply. Each
 * test gets jMock mocks for the handler's collaborators from before() and sets call expectations
 * on the shared context. It then builds the handler and swaps a mock processor in through the test
 * accessor before sending any message. The processor mock returns a canned reply, so the tests see
 * only what the handler adds or leaves out.
 */
package test.quest.adk.configuration;

import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.MessageHandlerImpl;
import com.raldaro.adk.configuration.MessageHandlerImpl.MessageProcessor;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.runtime.service.event.EventService;

import org.jmock.Expectations;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

/*
 * MessageProcessor is an inner class. This test verifies that the switch &
 * MessageProcessor calls do fit together.
 */
public class MessageHandlerImplSwitchingTest extends MockBaseClass {

    /**
     * Fresh mocks for each test. Beyond the agent ID lookup and, in testBigSwitch, the agent
     * upload call, no expectations are set on them, so any other call the handler makes on them
     * fails as unexpected.
     */
    private ConfigurationStore mockConfigurationStore;
    private Agent mockAgent;
    private CommunicationsService mockCommunicationsService;

    private ScheduleService mockScheduleService;
    private EventService mockEventService;

    @Before
    public void before() {
        this.mockConfigurationStore = context.mock(ConfigurationStore.class);
        this.mockAgent = context.mock(Agent.class);
        this.mockCommunicationsService = context
                .mock(CommunicationsService.class);
        this.mockScheduleService = context.mock(ScheduleService.class);
        this.mockEventService = context.mock(EventService.class);

    }

    /**
     * To be sure that the entire switch (and each call to a MessageProcessor
     * method) does map to a handling method, must iterate over the entire enum
     * list of MessageType's.
     */
    @Test
    public void testBigSwitch() throws ProcessMessageException {
        // Each test makes its own processor mock, which takes the place of the handler's
        // processor, so dispatch can be observed without running real handling.
        final MessageProcessor mockProcessor = context
                .mock(MessageProcessor.class);
        // The canned reply that every processor method returns; its SequenceNumber of "1" means
        // each reply already carries that property before the handler sees it.
        final Message returnMsg = new Message();

        returnMsg.setProperty("SequenceNumber", "1");

        context.checking(new Expectations() {
            {
                // Expected exactly once in the test and answered with "ID"; a second call from the
                // handler would fail as unexpected.
                oneOf(mockCommunicationsService).getUniqueAgentID();
                will(returnValue("ID"));

                // One expectation per processor method, each allowed exactly once. A message type
                // routed to the wrong method, or two types routed to the same one, makes a second
                // call that jMock rejects.
                oneOf(mockProcessor)
                        .acknowledgementRequest(with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor)
                        .configurationRequest(with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor).configurationUpdate(with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor)
                        .packageDetailRequest(with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor).interactiveProcedure(with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor)
                        .monitoredEntityConfigRequest(with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor)
                        .getConfigurationListRequest(with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor)
                        .setConfigurationListRequest(with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor)
                        .expressionExecutionRequest(with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor)
                        .applicationConfigurationRequest(with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor)
                        .meChangedSubscriptionRequest(with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor)
                        .createCustomerObject(with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor)
                        .deleteMonitoredEntity(with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor).deleteMonitoredEntities(
                        with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor).enableMonitoredEntity(
                        with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor)
                        .getMonitoredEntity(with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor).listMonitoredEntities(
                        with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor).removeApplicationElement(
                        with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor).renameApplicationElement(
                        with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor).technologyDefinitionRequest(
                        with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor).updateApplicationElement(
                        with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor).updateMonitoredEntity(
                        with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor).arbitraryProcedure(with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor).getKeysRequest(with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor).technologyPropertyRequest(
                        with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor).snoozeRequest(with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor).datasetSubscribe(with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor).datasetUnsubscribe(with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor).statusSubscribe(with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor).statusUnsubscribe(with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor).statusHistoryRequest(
                        with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor)
                        .statusCurrentRequest(with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor).getConfigDocumentRequest(
                        with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor).testEmail(with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor)
                        .testCustomerObject(with(any(Message.class)));
                will(returnValue(returnMsg));

                oneOf(mockProcessor).testSNMP(with(any(Message.class)));
                will(returnValue(returnMsg));

                // Allowed any number of times, including none, so whichever message types lead the
                // handler to this agent call do not fail the test.
                allowing(mockAgent).uploadMERelationshipsToSpotlightEssentials();
            }
        });

        // The handler is built only after the expectations are registered, so any call its
        // constructor makes on the mocks is already covered.
        MessageHandlerImpl messageHandler = new MessageHandlerImpl(
                mockConfigurationStore, this.mockAgent,
                mockCommunicationsService, null, mockScheduleService,
                mockEventService);

        // This must happen before the first processMessage call, or the mock processor sees none
        // of the dispatched messages.
        messageHandler.getTestAccessor().setMessageProcessor(mockProcessor);

        // Iterates the types the handler itself reports, so a type added there without a matching
        // processor method or expectation shows up here. Each message carries only its type and no
        // properties.
        for (MessageType messageType : messageHandler.getMessageTypes()) {
            Message message = new Message(messageType);

            messageHandler.processMessage(message);
        }
    }

    @Test
    public void testSequenceNumber() throws ProcessMessageException {
        // Two ARBITRARY_PROCEDURE messages go through the handler, one without and one with a
        // SequenceNumber, and the test checks what the handler puts on each reply.
        final MessageProcessor mockProcessor = context
                .mock(MessageProcessor.class);
        // Unlike in testBigSwitch, this canned reply has no SequenceNumber, so any such property
        // on a reply comes from the handler rather than from the processor.
        final Message returnMsg = new Message();

        context.checking(new Expectations() {
            {
                oneOf(mockCommunicationsService).getUniqueAgentID();
                will(returnValue("ID"));

                // Matches the two processMessage calls below, each of which dispatches to
                // arbitraryProcedure once.
                exactly(2).of(mockProcessor).arbitraryProcedure(
                        with(any(Message.class)));
                will(returnValue(returnMsg));
            }
        });

        MessageHandlerImpl messageHandler = new MessageHandlerImpl(
                mockConfigurationStore, this.mockAgent,
                mockCommunicationsService, null, mockScheduleService,
                mockEventService);

        messageHandler.getTestAccessor().setMessageProcessor(mockProcessor);
        Message message;
        Message reply;
        int value;

        // A request without a SequenceNumber: the reply must not have one either.
        message = new Message(MessageType.ARBITRARY_PROCEDURE);
        reply = messageHandler.processMessage(message);

        assertNotNull("Did not return a reply", reply);

        assertNull("Set a sequence number property", reply
                .getProperty("SequenceNumber"));

        // A request with SequenceNumber "99": the reply must carry it, and it must parse to the
        // integer 99.
        message = new Message(MessageType.ARBITRARY_PROCEDURE);
        message.setProperty("SequenceNumber", "99");
        reply = messageHandler.processMessage(message);
        assertNotNull("Did not return a reply", reply);
        assertNotNull("Did not set a sequence number property", reply
                .getProperty("SequenceNumber"));
        // Integer.parseInt throws NumberFormatException if the property is not a decimal number,
        // which fails the test with an error rather than an assertion failure.
        value = Integer.parseInt(reply.getProperty("SequenceNumber"));
        assertEquals("Did not return correct sequence number", value, 99);
    }

}
