/*
 * Checks that constructing a HistoricalDataPublisher from a HISTORICAL_DATA_REQUEST message reads
 * the request's properties and XML body and checks its table arguments against those declared by
 * the data service. Construction then either registers a connection listener or throws
 * ProcessMessageException. The communications, thread and data services are jMock mocks held in
 * fields, and each test mocks its own request message. Every test declares exact oneOf or never
 * expectations, so a call that was not listed, or that is repeated, fails the test. The request
 * body comes from generateXMLData, and getValidArguments with TestArgument supplies the declared
 * argument set.
 */
package test.quest.adk.data;

import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.comm.ConnectionListener;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.HistoricalDataPublisher;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;
import org.jmock.Expectations;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * Test cases for HistoricalDataPublisher.
 */
public class HistoricalDataPublisherTest extends MockBaseClass {

    /**
     * These initializers use the inherited context, which exists because superclass fields are set
     * up before subclass fields. The names make an expectation failure identify which service was
     * called.
     */
    private final CommunicationsService mockCommsService = context.mock(CommunicationsService.class, "CommunicationsService");
    private final ThreadService mockThreadService = context.mock(ThreadService.class, "ThreadService");
    private final DataService mockDataService = context.mock(DataService.class, "DataService");

    /**
     * Test exception is thrown for null request Message object.
     */
    @Test
    public final void testHistoricalDataPublisherNullRequest() {
        // A null request is expected to be rejected with an AssertionError. A
        // ProcessMessageException counts as a failure because it means the null got past that
        // check.
        try {
            new HistoricalDataPublisher(mockCommsService, mockThreadService, mockDataService, null);
        } catch (AssertionError ae) {
            // Exception was thrown as expected so test was successfull.
        } catch (ProcessMessageException pme) {
            fail("Unexpected ProcessMessageException: " + pme.getMessage());
        }
    }

    /**
     * Test building HistoricalDataPublisher without addition of any arguments.
     */
    @Test
    public final void testHistoricalDataPublisher() {
        final Message mockRequest = context.mock(Message.class);
        final long now = System.currentTimeMillis();
        // The window is 24 × 3600 × 1000 = 86,400,000 ms, small enough to compute in int
        // arithmetic. Both ends are sent as decimal millisecond strings.
        final String startTime = Long.toString(now - (24 * 3600 * 1000));
        final String endTime = Long.toString(now);

        // Each request property is listed exactly once, so the constructor must read each one no
        // more than once. getPlaybackHistory has no will clause, so jMock supplies its default
        // result.
        context.checking(new Expectations() {{
            oneOf(mockRequest).getMessageType();
                will(returnValue(MessageType.HISTORICAL_DATA_REQUEST));
            oneOf(mockRequest).getProperty("Sender");
                will(returnValue("Sender"));
            oneOf(mockRequest).getProperty("StartTime");
                will(returnValue(startTime));
            oneOf(mockRequest).getProperty("EndTime");
                will(returnValue(endTime));
            oneOf(mockRequest).getProperty("PublishLatest");
                will(returnValue("false"));
            oneOf(mockRequest).getProperty("PublishDownTime");
                will(returnValue("false"));
            oneOf(mockRequest).getXMLData();
                will(returnValue(generateXMLData(false, false)));
            oneOf(mockRequest).getProperty("SequenceNumber");
                will(returnValue("1234"));
            // A successful construction ends with exactly one connection listener registered on
            // the communications service.
            oneOf(mockCommsService).addConnectionListener(with(any(ConnectionListener.class)));

            oneOf(mockDataService).getPlaybackHistory();
            oneOf(mockDataService).getArguments(with(any(Identifier.class)));
                // An empty map means the table declares no arguments, so a body with no arguments
                // element passes validation.
                will(returnValue(Collections.EMPTY_MAP));
        }});

        try {
            new HistoricalDataPublisher(mockCommsService, mockThreadService, mockDataService, mockRequest);
        } catch (ProcessMessageException pme) {
            fail("Unexpected ProcessMessageException: " + pme.getMessage());
        } catch (VirtualMachineError vme) {
            throw vme;
        }
        catch (Throwable te) {
            fail("Unexpected exception - " + te.getClass().getName() + ": " + te.getMessage());
        }
    }

    /**
     * Test building HistoricalDataPublisher with arguments that match those in request.
     */
    @Test
    public final void testHistoricalDataPublisherValidArguments() {
        final Message mockRequest = context.mock(Message.class);
        final long now = System.currentTimeMillis();
        final String startTime = Long.toString(now - (24 * 3600 * 1000));
        final String endTime = Long.toString(now);

        context.checking(new Expectations() {{
            oneOf(mockRequest).getMessageType();
                will(returnValue(MessageType.HISTORICAL_DATA_REQUEST));
            oneOf(mockRequest).getProperty("Sender");
                will(returnValue("Sender"));
            oneOf(mockRequest).getProperty("StartTime");
                will(returnValue(startTime));
            oneOf(mockRequest).getProperty("EndTime");
                will(returnValue(endTime));
            oneOf(mockRequest).getProperty("PublishLatest");
                will(returnValue("false"));
            oneOf(mockRequest).getProperty("PublishDownTime");
                will(returnValue("false"));
            oneOf(mockRequest).getXMLData();
                // The body carries arg1, which matches the single required argument returned by
                // getValidArguments.
                will(returnValue(generateXMLData(true, false)));
            oneOf(mockRequest).getProperty("SequenceNumber");
                will(returnValue("1234"));
            oneOf(mockCommsService).addConnectionListener(with(any(ConnectionListener.class)));

            oneOf(mockDataService).getPlaybackHistory();
            oneOf(mockDataService).getArguments(with(any(Identifier.class)));
                will(returnValue(getValidArguments()));
        }});

        try {
            new HistoricalDataPublisher(mockCommsService, mockThreadService, mockDataService, mockRequest);
        } catch (ProcessMessageException pme) {
            fail("Unexpected ProcessMessageException: " + pme.getMessage());
        } catch (VirtualMachineError vme) {
            throw vme;
        }
        catch (Throwable te) {
            fail("Unexpected exception - " + te.getClass().getName() + ": " + te.getMessage());
        }
    }

    /**
     * Test building HistoricalDataPublisher with one invalid argument in the request arguments.
     */
    @Test
    public final void testHistoricalDataPublisherInvalidArguments() {
        final Message mockRequest = context.mock(Message.class);
        final long now = System.currentTimeMillis();
        final String startTime = Long.toString(now - (24 * 3600 * 1000));
        final String endTime = Long.toString(now);
        // The table is named in lower case in this message even though the body uses "TestPackage"
        // and "testTable".
        final String expectedExceptionText = "Failed to parse HISTORICAL_DATA_REQUEST message arguments, required argument [arg1] must be specified " +
            "for table: *:testpackage$testtable";

        context.checking(new Expectations() {{
            oneOf(mockRequest).getMessageType();
                will(returnValue(MessageType.HISTORICAL_DATA_REQUEST));
            oneOf(mockRequest).getProperty("Sender");
                will(returnValue("Sender"));
            oneOf(mockRequest).getProperty("StartTime");
                will(returnValue(startTime));
            oneOf(mockRequest).getProperty("EndTime");
                will(returnValue(endTime));
            oneOf(mockRequest).getProperty("PublishLatest");
                will(returnValue("false"));
            oneOf(mockRequest).getProperty("PublishDownTime");
                will(returnValue("false"));
            oneOf(mockRequest).getXMLData();
                // The body sends only arg2 while the declared required argument is arg1, so
                // validation must fail.
                will(returnValue(generateXMLData(false, true)));
            // There are no expectations for the listener, getPlaybackHistory or SequenceNumber
            // here. The constructor must therefore throw before reaching any of those calls, or
            // the mock context reports an unexpected call.
            never(mockCommsService).addConnectionListener(with(any(ConnectionListener.class)));

            oneOf(mockDataService).getArguments(with(any(Identifier.class)));
                will(returnValue(getValidArguments()));
        }});

        try {
            new HistoricalDataPublisher(mockCommsService, mockThreadService, mockDataService, mockRequest);
        } catch (ProcessMessageException pme) {
            // The full message text is compared, so any change to its wording or to how the table
            // name is formatted breaks this test.
            assertEquals("Unexpected ProcessMessageException - expected invalid argments message", expectedExceptionText, pme.getMessage());
        } catch (VirtualMachineError vme) {
            throw vme;
        }
        catch (Throwable te) {
            fail("Unexpected exception - " + te.getClass().getName() + ": " + te.getMessage());
        }
    }

    /**
     * Generate a JDOM element representing a valid Historical Data request.
     *
     * @param setValidArguments flag creates a table element with a valid argument 'arg1'.
     * @param setInvalidArguments flag creates a table element with an invalid argument 'arg2'.
     * @return an Element containing a valid ADK historical data request.
     */
    private Element generateXMLData(boolean setValidArguments, boolean setInvalidArguments) {
        // Three columns are added, named column1 to column3.
        final int numColumns = 3;

        Element columnElement;
        Element dataElement;
        Element adkDataElement;
        Element requestDetailsElement;
        Element tableElement;

        // The built tree has ADK.Data as its root, holding request-details (with package and
        // monitoredEntity attributes) and data. Data holds a table with its name, its columns and
        // an optional arguments element.
        adkDataElement = new Element("ADK.Data");
        requestDetailsElement = new Element("request-details");
        requestDetailsElement.setAttribute("package", "TestPackage");
        requestDetailsElement.setAttribute("monitoredEntity", "TestCustomerObject");
        adkDataElement.addContent(requestDetailsElement);

        dataElement = new Element("data");
        tableElement = new Element("table");
        tableElement.setAttribute("name", "testTable");
        for(int colCount = 1; colCount <= numColumns; colCount++) {
            columnElement = new Element("column");
            columnElement.setAttribute("name", "column" + colCount);
            tableElement.addContent(columnElement);
        }
        // If both flags are set, the else-if adds only arg1, so the valid case takes precedence.
        if (setValidArguments || setInvalidArguments) {
            Element arguments = new Element("arguments");
            if (setValidArguments) {
                Element arg = new Element("argument");
                arg.setAttribute("name", "arg1");
                arg.setText("someText");
                arguments.addContent(arg); 
            } else if (setInvalidArguments) {
                Element arg = new Element("argument");
                arg.setAttribute("name", "arg2");
                arg.setText("someOtherText");
                arguments.addContent(arg);
            }
            tableElement.addContent(arguments);
        }
        dataElement.addContent(tableElement);
        adkDataElement.addContent(dataElement);

        return adkDataElement;
    }

    /**
     * Build an argument map holding a single required argument 'arg1'.
     */
    private Map<String, Argument> getValidArguments() {
        // The map is keyed by argument name, and "arg1" agrees with the name TestArgument reports.
        Map<String, Argument> args = new HashMap<String, Argument>();
        Argument argument = new TestArgument(true);
        args.put("arg1", argument);

        return args;
    }

    /**
     * Basic implementation of Argument interface to support testing.
     */
    private class TestArgument implements Argument {
        /**
         * Only the required flag and the name carry meaningful values. Every other member returns
         * null, 0 or false, or does nothing, which is enough for the required-argument check.
         */
        private final boolean isRequired; 
        protected TestArgument(boolean required) {
            isRequired = required;
        }
                
        @Override
        public DataType getDataType() {
            return null;
        }

        @Override
        public int getDataTypeAsInt() {
            return 0;
        }

        @Override
        public String getDefaultValue() {
            return null;
        }

        @Override
        public String getName() {
            // The name is fixed at "arg1" whatever the constructor is given.
            return "arg1";
        }

        @Override
        public String getValue() {
            return null;
        }

        @Override
        public boolean isRequired() {
            return this.isRequired;
        }

        @Override
        public void setValue(String argumentValue) {
        }

        @Override
        public String possiblyCheckForSQLInjection(String valueToCheck) {
            // The method returns null instead of the checked value, since these tests never use
            // it.
            return null;
        }

        @Override
        public boolean isCheckedForSQLInjection() {
            return false;
        }

    }
}
