/*
 * Provides shared JUnit 4 and jMock tests for out-of-process collector handlers; each concrete
 * subclass supplies the handler through getHandler, along with the expected request strings, query
 * bytes and connection and command expectations, and inherits every test here. before() builds the
 * handler around a mocked Factory, so each connect, execute and disconnect call gets a mocked web
 * request whose doRequest result drives the path under test: a mocked data processor or a thrown
 * exception. Connect failures must surface as ConnectionException. Execute failures must be
 * recorded on the Command rather than thrown. Disconnect failures must not escape at all.
 */
package test.quest.adk.runtime.collector.oop;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.ConnectionException;
import com.raldaro.adk.runtime.collector.oop.Factory;
import com.raldaro.adk.runtime.collector.oop.OutOfProcessCollector;
import com.raldaro.adk.runtime.collector.oop.OutOfProcessCollectorErrorType;
import com.raldaro.adk.runtime.collector.oop.OutOfProcessCollectorHandler;
import com.raldaro.adk.runtime.collector.oop.OutOfProcessDataProcessor;
import com.raldaro.adk.runtime.collector.oop.OutOfProcessWebRequest;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.util.i18n.I18n;

import java.io.IOException;

import org.jmock.Expectations;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Abstract base class for all unit tests of the 
 * {@link OutOfProcessCollectorHandler} classes.
 */
public abstract class OutOfProcessCollectorHandlerTst extends MockBaseClass {

    /**
     * The command timeout.
     */
    protected static final int COMMAND_TIMEOUT = 300000;
    
    /**
     * The network read timeout.
     */
    protected static final int READ_TIMEOUT = 420000;
    
    /**
     * The request timeout.
     */
    protected static final int REQUEST_TIMEOUT = 300;
    
    /**
     * The {@link Command} object.
     */
    private Command command = context.mock(Command.class);
    
    /**
     * The {@link Connection} object.
     */
    private Connection connection = context.mock(Connection.class);
    
    /**
     * The {@link OutOfProcessCollector} object.
     */
    private OutOfProcessCollector oopCollector =
        context.mock(OutOfProcessCollector.class);
    
    /**
     * The {@link OutOfProcessDataProcessor} object.
     */
    private OutOfProcessDataProcessor dataProcessor =
        context.mock(OutOfProcessDataProcessor.class);
    
    /**
     * The {@link OutOfProcessWebRequest} object.
     */
    private OutOfProcessWebRequest webRequest =
        context.mock(OutOfProcessWebRequest.class);
    
    /**
     * The {@link Factory} object.
     */
    private Factory factory = context.mock(Factory.class);
    
    /**
     * The {@link OutOfProcessCollectorHandler} object being tested.
     */
    private OutOfProcessCollectorHandler oopCollectorHandler;
    
    /**
     * The test accessor for the {@link OutOfProcessCollectorHandler}.
     */
    private OutOfProcessCollectorHandler.TestAccessor testAccessor;
    
    /**
     * Abstract factory method for the {@link OutOfProcessCollectorHandler} object.
     * @param factory The {@link Factory} object.
     * @return The {@link OutOfProcessCollectorHandler} object.
     */
    protected abstract OutOfProcessCollectorHandler getHandler(
        Factory factory);
    
    /**
     * Abstract factory method for the connect request.
     * @param winAuth Windows authentication.
     * @return The connect request.
     */
    protected abstract String getConnectRequest(boolean winAuth);
    
    /**
     * Abstract factory method for the disconnect request.
     * @return The disconnect request.
     */
    protected abstract String getDisconnectRequest();
    
    /**
     * Abstract factory method for the execute request.
     * @return The execute request.
     * @throws ADKException if an error occurs.
     */
    protected abstract String getExecuteRequest() throws ADKException;
    
    /**
     * Abstract factory method for the query.
     * @param winAuth Windows authentication.
     * @return The query.
     * @throws ADKException if an error occurs.
     */
    protected abstract byte[] getQuery(boolean winAuth) throws ADKException;
    
    /**
     * Abstract method to setup the expectations for the connect method.
     * @param connection The {@link Connection} object.
     * @param winAuth Windows authentication.
     */
    protected abstract void setupConnectExpectations(Connection connection,
        boolean winAuth);
    
    /**
     * Abstract method to setup the expectations for the disconnect method.
     * @param connection The {@link Connection} object.
     */
    protected abstract void setupDisconnectExpectations(Connection connection);
    
    /**
     * Abstract method to setup the expectations for the execute method.
     * @param connection The {@link Connection} object.
     * @param command The {@link Command} object.
     * @param winAuth Windows authentication.
     */
    protected abstract void setupExecuteExpectations(Connection connection,
        Command command, boolean winAuth);
    
    /**
     * Abstract getter for the interface name
     * @return the interface name.
     */
    protected abstract String getInterfaceName();
    
    /**
     * Abstract getter for the technology type. 
     * @return the technology type.
     */
    protected abstract String getTechnology();
    
    /**
     * Adds the technology to the connect request.
     * @param winAuth Windows auth.
     * @return The connect request with the technology.
     */
    private final String getConnectRequestWithTechnology(boolean winAuth) {
        // Builds the string that connect must pass to doRequest: the subclass's connect request
        // followed by the technology parameter, so "a=1" with technology "X" gives
        // "a=1&technology=X". testRequests compares the accessor's connect request without this
        // suffix, so the suffix is expected to be added by connect itself.
        return getConnectRequest(winAuth) + "&technology=" + getTechnology();
    }
    
    /**
     * One time setup done before any test case runs.
     */
    @BeforeClass
    public static final void beforeClass() {
        // Runs once per test class, before any test and before the per-test before(), so the I18n
        // singleton is initialized before any handler is constructed or exercised.
        I18n.getInstance().initialize();
    }

    /**
     * Setup done before each test case runs.
     */
    @Before
    public final void before() {
        // The subclass builds the handler around the mocked Factory, so any web request or data
        // processor the handler obtains through it comes from this fixture's mocks.
        oopCollectorHandler = getHandler(factory);
        // testConstructor and testRequests read handler internals through this accessor, so setup
        // stops at the assertion below if the handler returns none.
        testAccessor = oopCollectorHandler.getTestAccessor();
        
        assertNotNull("Test accessor was null", testAccessor);
        
        // These stubs use allowing, so the handler may call them any number of times or not at
        // all; each test then adds its own oneOf expectations on top of them.
        checking(new EnhancedExpectations() {
            {
                // Every command in these tests reports a null row limit and null XML-writing info
                // to the handler.
                allowing(command).getProperty("rowLimit");
                    retNull();
                allowing(command).getCollectorWritingXMLInfo();
                    retNull();
                // The display name is fixed to "Command" for any handler code that reads it.
                allowing(command).getDisplayName();
                    ret("Command");
                // Any newDataProcessor call, whatever its name and error-type arguments, yields
                // the shared dataProcessor mock; the ret on the next line belongs to this stub
                // despite its indentation.
                allowing(factory).newDataProcessor(with(any(String.class)), 
                    with(any(OutOfProcessCollectorErrorType.class)));
                ret(dataProcessor);
            }
        });
    }
    
    /**
     * Test the constructor.
     */
    @Test
    public final void testConstructor() {
        // The handler must report the subclass's interface name and hold the very Factory instance
        // passed to getHandler, hence assertSame for the factory.
        assertEquals("Invalid interface name:",
            getInterfaceName(), testAccessor.getInterfaceName());
        assertSame("Invalid web request factory:", factory,
            testAccessor.getWebRequestFactory());
    }
    
    /**
     * Test the request methods.
     */
    @Test
    public final void testRequests() {
        String connectRequest;
        String expected;
        String disconnectRequest;
        String executeRequest;
        
        // The same connection mock is reused throughout; each setup call adds expectations for the
        // next request, so the winAuth true case is configured and checked before the false case
        // is set up.
        try {
            setupConnectExpectations(connection, true);
            connectRequest = testAccessor.getConnectRequest(connection);
            expected = getConnectRequest(true);
            // The accessor's connect request is compared without the technology suffix that
            // connect adds before sending.
            assertEquals("Invalid connect request:", expected, connectRequest);
            
            setupConnectExpectations(connection, false);
            connectRequest = testAccessor.getConnectRequest(connection);
            expected = getConnectRequest(false);
            assertEquals("Invalid connect request:", expected, connectRequest);
            
            setupDisconnectExpectations(connection);
            disconnectRequest = testAccessor.getDisconnectRequest(connection);
            expected = getDisconnectRequest();
            assertEquals("Invalid disconnect request:",
                expected, disconnectRequest);
            
            // getExecuteRequest takes no winAuth flag, so the requests built after the true and
            // false setups are both compared with the same expected string.
            setupExecuteExpectations(connection, command, true);
            executeRequest = 
                testAccessor.getExecuteRequest(connection, command);
            expected = getExecuteRequest();
            assertEquals("Invalid execute request:", expected, executeRequest);

            setupExecuteExpectations(connection, command, false);
            executeRequest = 
                testAccessor.getExecuteRequest(connection, command);
            expected = getExecuteRequest();
            assertEquals("Invalid execute request:", expected, executeRequest);
        } catch (Exception e) {
            // jMock reports an unexpected call by throwing an ExpectationError, which is an Error
            // and so passes this catch; only exceptions thrown by the handler or the subclass
            // hooks land here, failing the test with their text.
            fail(e.toString());
        }
    }
    
    /**
     * Test the connect method success.
     */
    @Test
    public final void testConnectSuccess() {
        try {
            // connect must send the connect request plus the technology parameter, built for
            // winAuth true to match the connection expectations set up next.
            final String connectRequest =
                getConnectRequestWithTechnology(true);
            
            setupConnectExpectations(connection, true);
            // Exactly one web request is created for the operation; its doRequest answers with the
            // shared data processor, and isError false selects the success path.
            context.checking(new Expectations() {
                {
                    oneOf(factory).newWebRequest();
                        will(returnValue(webRequest));
                    oneOf(webRequest).doRequest(oopCollector, connectRequest);
                        will(returnValue(dataProcessor));
                    oneOf(dataProcessor).isError();
                        will(returnValue(false));
                }});
            
            // connect must return normally; any further call on the mocks, such as reading an
            // error message, would be unexpected and fail the test.
            oopCollectorHandler.connect(oopCollector, connection);
           
        } catch (Exception e) {
            fail(e.toString());
        }
    }
    
    /**
     * Test the connect method failure, returning error code.
     */
    @Test
    public final void testConnectFail() {
        try {       
            String errMessage = "Failed to connect";
            final String connectRequest =
                getConnectRequestWithTechnology(true);
            
            setupConnectExpectations(connection, true);
            context.checking(new Expectations() {
                {
                    oneOf(factory).newWebRequest();
                        will(returnValue(webRequest));
                    oneOf(webRequest).doRequest(oopCollector, connectRequest);
                        will(returnValue(dataProcessor));
                    // isError true selects the failure path, and the handler may read the message
                    // and the code once each from the processor.
                    oneOf(dataProcessor).isError();
                        will(returnValue(true));
                    oneOf(dataProcessor).getErrorMessage();
                        will(returnValue("Failed to connect"));
                    oneOf(dataProcessor).getErrorCode();
                        will(returnValue(3));
                }});
            
            try {
                oopCollectorHandler.connect(oopCollector, connection);
                // fail throws an AssertionError, which the outer catch of Exception does not
                // absorb, so a connect that returns normally fails the test here.
                fail("Expected ConnectionException to be thrown");
            } catch (ConnectionException ce) {
                // The exception's code is checked against the CONNECTION_ERROR ordinal rather than
                // the 3 the mock returned, while its message must be the processor's text
                // unchanged; the same ordinal must also appear in the attached error information.
                assertEquals("Unexpected error code", 
                    OutOfProcessCollectorErrorType.CONNECTION_ERROR.ordinal(), 
                    ce.getErrorCode());
                assertEquals("Unexpected exit status", 
                    ExitStatus.CONNECTION_ERROR, 
                    ce.getExitStatus());
                assertEquals("Unexpected error message", 
                    errMessage, 
                    ce.getMessage());
                assertEquals("Unexpected error code", 
                    OutOfProcessCollectorErrorType.CONNECTION_ERROR.ordinal(),
                    ce.getErrorInformation().getErrorCode());
            }
        } catch (Exception e) {
            fail(e.toString());
        }
    }
    
    /**
     * Test the connect method failure, returning bad connection.
     */
    @Test
    public final void testConnectFailBadConnection() {
        try {       
            String errMessage = "Failed to connect";
            final String connectRequest =
                getConnectRequestWithTechnology(true);
            
            setupConnectExpectations(connection, true);
            // Declares the same expectations as testConnectFail with getErrorCode and
            // getErrorMessage in the other order; jMock does not bind oneOf calls to declaration
            // order, so the handler may read them either way.
            context.checking(new Expectations() {
                {
                    oneOf(factory).newWebRequest();
                        will(returnValue(webRequest));
                    oneOf(webRequest).doRequest(oopCollector, connectRequest);
                        will(returnValue(dataProcessor));
                    oneOf(dataProcessor).isError();
                        will(returnValue(true));
                    oneOf(dataProcessor).getErrorCode();
                        will(returnValue(3));
                    oneOf(dataProcessor).getErrorMessage();
                        will(returnValue("Failed to connect"));
                }});
            
            try {
                oopCollectorHandler.connect(oopCollector, connection);
                fail("Expected ConnectionException to be thrown");
            } catch (ConnectionException ce) {
                // The same assertions as testConnectFail apply: code and exit status from
                // CONNECTION_ERROR, message taken from the processor.
                assertEquals("Unexpected error code", 
                    OutOfProcessCollectorErrorType.CONNECTION_ERROR.ordinal(), 
                    ce.getErrorCode());
                assertEquals("Unexpected exit status", 
                    ExitStatus.CONNECTION_ERROR, 
                    ce.getExitStatus());
                assertEquals("Unexpected error message", 
                    errMessage, 
                    ce.getMessage());
                assertEquals("Unexpected error code", 
                    OutOfProcessCollectorErrorType.CONNECTION_ERROR.ordinal(),
                    ce.getErrorInformation().getErrorCode());
            }
        } catch (Exception e) {
            fail(e.toString());
        }
        
    }
    
    /**
     * Test the connect method failure, when connection 
     * already present.
     * @throws ADKException if an error occurs. 
     * @throws IOException if an IO error occurs. 
     */
    @Test
    public final void testConnectionAlreadyExists()
        throws ADKException, IOException {
        
        final String connectRequest =
            getConnectRequestWithTechnology(true);
        
        setupConnectExpectations(connection, true);
        context.checking(new EnhancedExpectations() {
            {
                oneOf(factory).newWebRequest();
                    will(returnValue(webRequest));
                // doRequest throws a ConnectionException instead of returning a processor, so the
                // handler must not call isError or read any error details.
                oneOf(webRequest).doRequest(oopCollector, connectRequest);
                    will(throwException(new ConnectionException(7654321,
                        "already connected")));
            }});
        
        // This test has no catch and declares its exceptions, so any exception leaving connect
        // fails it; connect is therefore expected to absorb a ConnectionException thrown by
        // doRequest.
        oopCollectorHandler.connect(oopCollector, connection); 
    }
    
    /**
     * Test the connect method failure, when exception thrown.
     */
    @Test
    public final void testConnectFailWithException() {
        try {       
            String errMessage = "Failed to connect";
            // The exception instance is kept so the test can check that connect wraps this exact
            // object as the cause of the ConnectionException it throws.
            ADKException adke = new ADKException(errMessage);
            final String connectRequest =
                getConnectRequestWithTechnology(true);
            
            setupConnectExpectations(connection, true);
            context.checking(new Expectations() {
                {
                    oneOf(factory).newWebRequest();
                        will(returnValue(webRequest));
                    oneOf(webRequest).doRequest(oopCollector, connectRequest);
                        will(throwException(adke));
                }});
            
            try {
                oopCollectorHandler.connect(oopCollector, connection);
                fail("Expected exception to be thrown");
            } catch (ConnectionException ce) {
                assertNotNull("Null exception cause:", ce.getCause());
                // assertSame requires the very same exception object as the cause, not merely one
                // with an equal message.
                assertSame("Invalid exception thrown:", adke, ce.getCause());
            }
        } catch (Exception e) {
            fail(e.toString());
        }
    }
    
    /**
     * Test the execute method success.
     */
    @Test
    public final void testExecuteSuccess() {
        try {
            // The execute request and the query bytes are built for winAuth true, matching the
            // expectations set up below.
            final String executeRequest = getExecuteRequest();
            final byte[] query = getQuery(true);
            
            setupExecuteExpectations(connection, command, true);
            context.checking(new Expectations() {
                {
                    oneOf(factory).newWebRequest();
                        will(returnValue(webRequest));
                    // Execute uses the five-argument doRequest: the execute request, a null third
                    // argument, the query bytes and 420000, the value of READ_TIMEOUT.
                    oneOf(webRequest).doRequest(oopCollector,
                        executeRequest, null, query, 420000);
                        will(returnValue(dataProcessor));
                    // isOK true must lead to processColumns on the command and to setValid(true);
                    // no error accessors are expected on this path.
                    oneOf(dataProcessor).isOK();
                        will(returnValue(true));
                    oneOf(dataProcessor).processColumns(command);
                    oneOf(command).setValid(true);
                }});
            
            oopCollectorHandler.execute(oopCollector, connection, command);
        } catch (Exception e) {
            fail(e.toString());
        }
    }
    
    /**
     * Test the execute method with an execution error returned.
     */
    @Test
    public final void testExecuteWithFailExecuteError() {
        try {
            final String executeRequest = getExecuteRequest();
            final byte[] query = getQuery(true);
            String errMessage1 = "Failed to execute";
            // The processor reports the EXECUTION_ERROR ordinal as its code, so the command must
            // receive that same value.
            final int errCode = OutOfProcessCollectorErrorType.
                EXECUTION_ERROR.ordinal();
            
            setupExecuteExpectations(connection, command, true);
            context.checking(new Expectations() {
                {
                    oneOf(factory).newWebRequest();
                        will(returnValue(webRequest));
                    oneOf(webRequest).doRequest(oopCollector,
                        executeRequest, null, query, 420000);
                        will(returnValue(dataProcessor));
                    oneOf(dataProcessor).isOK();
                        will(returnValue(false));
                    // getErrorType may be called any number of times and reports an execution
                    // error; this test adds no raiseError expectation on the connection, so the
                    // error is to be recorded only on the command.
                    allowing(dataProcessor).getErrorType();
                        will(returnValue(
                            OutOfProcessCollectorErrorType.EXECUTION_ERROR));
                    oneOf(dataProcessor).getErrorMessage();
                        will(returnValue("Failed to execute"));
                    oneOf(dataProcessor).getErrorCode();
                        will(returnValue(errCode));
                    // The command is marked invalid and given the processor's message and code,
                    // and execute itself must not throw.
                    oneOf(command).setValid(false);
                    oneOf(command).setErrorText(errMessage1);
                    oneOf(command).setErrorCode(errCode);

                }});
            
            oopCollectorHandler.execute(oopCollector, connection, command);
        } catch (Exception e) {
            fail(e.toString());
        }
    }
    
    /**
     * Test the execute method with a connection error returned.
     */
    @Test
    public final void testExecuteWithFailConnectionError() {
        try {
            final String executeRequest = getExecuteRequest();
            final byte[] query = getQuery(true);
            final String errMessage2 = "Failed to connect";
            final int errCode = OutOfProcessCollectorErrorType.
                CONNECTION_ERROR.ordinal();
            
            setupExecuteExpectations(connection, command, true);
            context.checking(new Expectations() {
                {
                    oneOf(factory).newWebRequest();
                        will(returnValue(webRequest));
                    oneOf(webRequest).doRequest(oopCollector,
                        executeRequest, null, query, 420000);
                        will(returnValue(dataProcessor));
                    oneOf(dataProcessor).isOK();
                        will(returnValue(false));
                    allowing(dataProcessor).getErrorType();
                        will(returnValue(
                            OutOfProcessCollectorErrorType.CONNECTION_ERROR));
                    // With a connection-type error the code is read twice. jMock uses the first
                    // matching expectation that still has calls left, so the first getErrorCode
                    // returns 3 and the second returns the CONNECTION_ERROR ordinal. The message
                    // must be read exactly twice.
                    oneOf(dataProcessor).getErrorCode();
                        will(returnValue(3));
                    exactly(1).of(dataProcessor).getErrorCode();
                        will(returnValue(errCode));
                    exactly(2).of(dataProcessor).getErrorMessage();
                        will(returnValue("Failed to connect"));
                    // With the connection not in error state, the handler must raise the error on
                    // it using the CONNECTION_ERROR ordinal and the processor's message, and give
                    // the command the same code and message.
                    allowing(connection).isInErrorState();
                        will(returnValue(false));
                    oneOf(connection).raiseError(errCode, errMessage2);
                    oneOf(command).setValid(false);
                    oneOf(command).setErrorText(errMessage2);
                    oneOf(command).setErrorCode(errCode);
                }});
            
            oopCollectorHandler.execute(oopCollector, connection, command);
        } catch (Exception e) {
            fail(e.toString());
        }
    }
    
    /**
     * Test the execute method with a connection error returned, with bad
     * connection.
     */
    @Test
    public final void testExecuteWithFailBadConnection() {
        try {       
            final String executeRequest = getExecuteRequest();
            final byte[] query = getQuery(true);
            final String errMessage2 = "Failed to connect";
            
            setupExecuteExpectations(connection, command, true);
            context.checking(new Expectations() {
                {
                    oneOf(factory).newWebRequest();
                        will(returnValue(webRequest));
                    oneOf(webRequest).doRequest(oopCollector,
                        executeRequest, null, query, 420000);
                        will(returnValue(dataProcessor));
                    oneOf(dataProcessor).isOK();
                        will(returnValue(false));
                    allowing(dataProcessor).getErrorType();
                        will(returnValue(
                            OutOfProcessCollectorErrorType.CONNECTION_ERROR));
                    oneOf(dataProcessor).getErrorCode();
                        will(returnValue(OutOfProcessCollectorErrorType.
                            CONNECTION_ERROR.ordinal()));
                    oneOf(dataProcessor).getErrorMessage();
                        will(returnValue("Failed to connect"));
                    // The connection is already in error state and no raiseError expectation is
                    // declared, so the handler must not raise the error again; here the code and
                    // the message are each read once, and the command is still marked invalid.
                    allowing(connection).isInErrorState();
                        will(returnValue(true));
                    oneOf(command).setValid(false);
                    oneOf(command).setErrorText(errMessage2);
                    oneOf(command).setErrorCode(OutOfProcessCollectorErrorType.
                        CONNECTION_ERROR.ordinal());
                }});
            
            oopCollectorHandler.execute(oopCollector, connection, command);
        } catch (Exception e) {
            fail(e.toString());
        }
        
    }
    
    /**
     * Test the execute method with ADKException
     */
    @Test
    public final void testExecuteWithFailException() {
        try {       
            final String executeRequest = getExecuteRequest();
            final byte[] query = getQuery(true);
            String errMessage2 = "Failed to connect";
            // doRequest throws this exception instead of returning a processor, so no
            // data-processor calls are expected.
            final ADKException adke = new ADKException(errMessage2);
            
            setupExecuteExpectations(connection, command, true);
            context.checking(new Expectations() {
                {
                    oneOf(factory).newWebRequest();
                        will(returnValue(webRequest));
                    oneOf(webRequest).doRequest(oopCollector,
                        executeRequest, null, query, 420000);
                        will(throwException(adke));
                    // A thrown exception is treated as a connection error. With the connection not
                    // in error state, the handler raises the CONNECTION_ERROR ordinal with the
                    // exception's message. The command's text is that message with a prefix,
                    // giving "Execution failed : Failed to connect".
                    allowing(connection).isInErrorState();
                        will(returnValue(false));
                    oneOf(connection).raiseError(OutOfProcessCollectorErrorType.
                        CONNECTION_ERROR.ordinal(), "Failed to connect");
                    oneOf(command).setValid(false);
                    oneOf(command).setErrorText(
                        "Execution failed : Failed to connect");
                    oneOf(command).setErrorCode(OutOfProcessCollectorErrorType.
                        CONNECTION_ERROR.ordinal());
                }});
            
            oopCollectorHandler.execute(oopCollector, connection, command);
        } catch (Exception e) {
            fail(e.toString());
        }
    }
    
    /**
     * Test the execute method with ADKException, with bad connection
     */
    @Test
    public final void testExecuteWithFailException2() {
        try {       
            final String executeRequest = getExecuteRequest();
            final byte[] query = getQuery(true);
            String errMessage2 = "Failed to connect";
            final ADKException adke = new ADKException(errMessage2);
            
            setupExecuteExpectations(connection, command, true);
            context.checking(new Expectations() {
                {
                    oneOf(factory).newWebRequest();
                        will(returnValue(webRequest));
                    oneOf(webRequest).doRequest(oopCollector,
                        executeRequest, null, query, 420000);
                        will(throwException(adke));
                    // With the same exception but the connection already in error state,
                    // raiseError is not expected, yet the command still gets the prefixed text and
                    // the CONNECTION_ERROR ordinal.
                    allowing(connection).isInErrorState();
                        will(returnValue(true));
                    oneOf(command).setValid(false);
                    oneOf(command).setErrorText("Execution failed : " + 
                        errMessage2);
                    oneOf(command).setErrorCode(OutOfProcessCollectorErrorType.
                        CONNECTION_ERROR.ordinal());
                }});
            
            // execute must handle the exception itself; anything it rethrows lands in the catch
            // below and fails the test.
            oopCollectorHandler.execute(oopCollector, connection, command);
        } catch (Exception e) {
            fail(e.toString());
        }
    }
    
    /**
     * Test the disconnect method success.
     */
    @Test
    public final void testDisconnectSuccess() {
        try {
            final String disconnectRequest = getDisconnectRequest();
            
            setupDisconnectExpectations(connection);
            context.checking(new Expectations() {
                {
                    oneOf(factory).newWebRequest();
                        will(returnValue(webRequest));
                    // Disconnect uses the two-argument doRequest with the subclass's disconnect
                    // request and no technology suffix; isError false is the success path.
                    oneOf(webRequest).doRequest(oopCollector, disconnectRequest);
                        will(returnValue(dataProcessor));
                    oneOf(dataProcessor).isError();
                        will(returnValue(false));
                }});
            
            oopCollectorHandler.disconnect(oopCollector, connection);
           
        } catch (Exception e) {
            fail(e.toString());
        }
    }
    
    /**
     * Test the disconnect method where failure code is returned.
     */
    @Test
    public final void testDisconnectFail() {
        try {   
            final String disconnectRequest = getDisconnectRequest();
            String errMessage = "Failed to disconnect";
            
            setupDisconnectExpectations(connection);
            context.checking(new Expectations() {
                {
                    oneOf(factory).newWebRequest();
                        will(returnValue(webRequest));
                    oneOf(webRequest).doRequest(oopCollector, disconnectRequest);
                        will(returnValue(dataProcessor));
                    // An error response must not make disconnect throw, since any Exception
                    // reaching the catch fails the test; the handler may read the code and the
                    // message once each.
                    oneOf(dataProcessor).isError();
                        will(returnValue(true));
                    oneOf(dataProcessor).getErrorCode();
                        will(returnValue(3));
                    oneOf(dataProcessor).getErrorMessage();
                        will(returnValue("Failed to disconnect"));
                }});
            
            oopCollectorHandler.disconnect(oopCollector, connection);
    
        } catch (Exception e) {
            fail(e.toString());
        }
    }
 
    /**
     * Test the disconnect method where failure code is returned,
     * and there is a bad connection.
     */
    @Test
    public final void testDisconnectFailBadConnection() {
        try {   
            final String disconnectRequest = getDisconnectRequest();
            String errMessage = "Failed to disconnect";
            
            setupDisconnectExpectations(connection);
            context.checking(new Expectations() {
                {
                    // Declares the same mock expectations as testDisconnectFail.
                    oneOf(factory).newWebRequest();
                        will(returnValue(webRequest));
                    oneOf(webRequest).doRequest(oopCollector, disconnectRequest);
                        will(returnValue(dataProcessor));
                    oneOf(dataProcessor).isError();
                        will(returnValue(true));
                    oneOf(dataProcessor).getErrorCode();
                        will(returnValue(3));
                    oneOf(dataProcessor).getErrorMessage();
                        will(returnValue("Failed to disconnect"));
                }});
            
            oopCollectorHandler.disconnect(oopCollector, connection);
    
        } catch (Exception e) {
            fail(e.toString());
        }
        
    }
    
    /**
     * Test the disconnect method when an exception is thrown.
     */
    @Test
    public final void testDisconnectFailWithException() {
        try {   
            final String disconnectRequest = getDisconnectRequest();
            String errMessage = "Failed to disconnect";
            ADKException adke = new ADKException(errMessage);
            
            setupDisconnectExpectations(connection);
            context.checking(new Expectations() {
                {
                    oneOf(factory).newWebRequest();
                        will(returnValue(webRequest));
                    oneOf(webRequest).doRequest(oopCollector, disconnectRequest);
                        // doRequest throws an ADKException; because the outer catch fails the test
                        // on any Exception, disconnect must absorb it rather than rethrow.
                        will(throwException(adke));
                }});
            
            oopCollectorHandler.disconnect(oopCollector, connection);
    
        } catch (Exception e) {
            fail(e.toString());
        }
    }
}
