/*
 * Unit tests for the runtime Connection, which sits between a ConnectionOwner and a Collector.
 * jMock mocks stand in for the owner, its definition provider, the connection content component
 * and the collector, and each test scripts the calls Connection must make on them.
 * createConnection runs before every test and builds a fresh Connection, which the tests find in
 * state DISCONNECTED, from the mocked owner and CONNECTION_PATH. Several tests call
 * testConnectSuccessful first to reach CONNECTED, which adds its expectations to the same mock
 * context, so its counts add to those of the calling test. The tests cover connect, disconnect,
 * verify with idle timeouts, error text accumulation, properties and reconfiguration.
 */
package test.quest.adk.runtime;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ErrorInformation;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ConnectionContentComponent;
import com.raldaro.adk.configuration.component.ConnectionType;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.runtime.collector.Collector;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.ConnectionException;
import com.raldaro.adk.runtime.collector.ConnectionState;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.connection.ConnectionDefinition;
import com.raldaro.adk.runtime.connection.ConnectionOwner;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.i18n.I18n;

import java.util.ArrayList;
import java.util.List;

import org.jmock.Expectations;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class ConnectionTest extends MockBaseClass{
    
    /**
     * Monitored entity name the owner returns; testGetProperty expects it back for the
     * CustomerObjectName property.
     */
    private static final String TEST_ME_NAME = "testME";
    /**
     * Path of the connection under test; its CONNECTION value lower-cased, testconnection, is the
     * key expected on every connection-failure alarm in these tests.
     */
    private static final DefinitionPath CONNECTION_PATH = new DefinitionPath("/AGENT/PACKAGE=testPackage/CONNECTION=testConnection");
    private static final DefinitionPath CONNECTION_OWNER_PATH = new DefinitionPath("/AGENT/MONITORED_ENTITY=testME");
    /**
     * The owner is stubbed to return the collector only for the lower-cased form of this name, so
     * the lookup in Connection has to lower-case the name read from the content component or jMock
     * sees an unexpected call.
     */
    private static final String COLLECTOR_NAME = "testCollector";
    /**
     * Idle timeout handed out by the content component; testVerifyTimeout sleeps 500 + 200 = 700
     * ms so the connection has been idle longer than this.
     */
    private static final long IDLE_TIMEOUT_MS = 500;
    
    private Collector mockCollector;
    private ConnectionOwner mockConnectionOwner;
    private DefinitionProvider mockDefinitionProvider;
    private ConnectionContentComponent mockContentComponent;
    private ConnectionDefinition mockConnectionDefinition;
    
    final DefinitionPath onConnectProcedure1Path = new DefinitionPath("/AGENT/PACKAGE=testPackage/PROCEDURE=testOnConnect1");
    final DefinitionPath onConnectProcedure2Path = new DefinitionPath("/AGENT/PACKAGE=testPackage/PROCEDURE=testOnConnect2");
    /**
     * Version detection procedure that the connect tests expect to run once when the connection
     * type is VERSION_DETECT.
     */
    final DefinitionPath versionProcedurePath = new DefinitionPath("/AGENT/PACKAGE=testPackage/PROCEDURE=testVersionDetect");
    
    /**
     * On-connect procedures returned by the content component; each test that connects expects one
     * executeProcedure per entry, so adding a path here needs a matching expectation in those
     * tests.
     */
    final List <DefinitionPath> onConnectProcedures = new ArrayList <DefinitionPath> (){
        {
            add(onConnectProcedure1Path);
            add(onConnectProcedure2Path);
        }
    };
    
    private Connection connection;

    /**
     * Builds the Connection against the constructor's expected calls: the owner's definition
     * provider is fetched once, the CONNECTION_CONTENT and PROPERTIES components are looked up
     * once each and the definition hierarchy is read once. Owner lookups and content component
     * reads are allowed any number of times because later tests repeat them.
     */
    @Before
    public void createConnection() throws Exception{
        
        mockCollector = context.mock(Collector.class);
        mockConnectionOwner = context.mock(ConnectionOwner.class);
        mockDefinitionProvider = context.mock(DefinitionProvider.class);
        mockContentComponent = context.mock(ConnectionContentComponent.class);
        
        // Runs before the Connection is constructed, so code reached from the constructor or any
        // test body finds the i18n singleton initialised.
        I18n.getInstance().initialize();
        
        checking (new EnhancedExpectations(){
            {
                oneOf(mockConnectionOwner).getDefinitionProvider();
                will(returnValue(mockDefinitionProvider));
                allowing(mockConnectionOwner).getDefinitionPath();
                will(returnValue(CONNECTION_OWNER_PATH));
                allowing(mockConnectionOwner).findCollector(COLLECTOR_NAME.toLowerCase());
                will(returnValue(mockCollector));
                allowing(mockConnectionOwner).getMonitoredEntityName();
                will(returnValue(TEST_ME_NAME));
                
                oneOf(mockDefinitionProvider).findDefinitionComponent(CONNECTION_PATH, ComponentType.CONNECTION_CONTENT);
                will(returnValue(mockContentComponent));
                oneOf(mockDefinitionProvider).findDefinitionComponent(CONNECTION_PATH, ComponentType.PROPERTIES);
                // retNull comes from EnhancedExpectations; here it makes the PROPERTIES lookup
                // answer null, so the connection is built without a properties component.
                retNull();
                oneOf(mockDefinitionProvider).findDefinitionInHierarchy(CONNECTION_PATH);
                will(returnValue(mockConnectionDefinition));
                allowing(mockContentComponent).getComponentType();
                will(returnValue(ComponentType.CONNECTION_CONTENT));
                // Any Definition is accepted, so the test does not pin which definition becomes
                // the owner of the content component.
                allowing(mockContentComponent).setOwner(with(any(Definition.class)));
                allowing(mockContentComponent).getCollectorName();
                will(returnValue(COLLECTOR_NAME));                
            }
        });
        
        connection = new Connection(mockConnectionOwner, CONNECTION_PATH);
    }
    
    /**
     * Drives DISCONNECTED to CONNECTED for a VERSION_DETECT connection: the collector connects
     * once, the version procedure and both on-connect procedures run once each, and the
     * connection-failure alarm is cleared. The exact counts, four getConnectionType reads and
     * three getVersionDetectionProc reads, pin how often Connection reads them during one connect,
     * and the second connect at the end must add no collector call because connect is expected
     * only once.
     */
    @Test
    public void testConnectSuccessful() throws ADKException{
        context.checking(new Expectations(){
            {
                oneOf(mockCollector).connect(connection);
                exactly(4).of(mockContentComponent).getConnectionType();
                will(returnValue(ConnectionType.VERSION_DETECT));
                exactly(3).of(mockContentComponent).getVersionDetectionProc();
                will(returnValue(versionProcedurePath));
                // Each procedure runs through the owner with these exact argument values,
                // including the 0, null and false flags and Failure.IS_SILENT, or jMock rejects
                // the call.
                oneOf(mockConnectionOwner).executeProcedure(versionProcedurePath, Arguments.EMPTY_ARGUMENTS, 0, null, false, Failure.IS_SILENT, RateReExecution.DISALLOWED, false);
                oneOf(mockContentComponent).getOnConnectProcedures();
                will(returnValue(onConnectProcedures));
                oneOf(mockConnectionOwner).executeProcedure(onConnectProcedure1Path, Arguments.EMPTY_ARGUMENTS, 0, null, false, Failure.IS_SILENT, RateReExecution.DISALLOWED, false);
                oneOf(mockConnectionOwner).executeProcedure(onConnectProcedure2Path, Arguments.EMPTY_ARGUMENTS, 0, null, false, Failure.IS_SILENT, RateReExecution.DISALLOWED, false);
                // A successful connect clears the connection-failure alarm keyed by the
                // lower-cased connection name.
                oneOf(mockConnectionOwner).clearOperationalAlarm(OperationalRuleType.CONNECTION_FAILURE, new KeyPair("testconnection", "testconnection"));
                // With no will clause jMock answers these owner queries with a default value; the
                // test does not pin which paths are checked or how often.
                allowing(mockConnectionOwner).isProcedureScheduledForSSR(with(any(DefinitionPath.class)));
                allowing(mockConnectionOwner).isProcedureScheduledForHealthCheck(with(any(DefinitionPath.class)));
                allowing(mockConnectionOwner).isProcedureScheduledForMobileMonitoring(with(any(DefinitionPath.class)));
                allowing(mockConnectionOwner).isProcedureIgnored(with(any(DefinitionPath.class)));
            }
        });
        assertEquals("connection has wrong state:", ConnectionState.DISCONNECTED, connection.getState());
        connection.connect();
        // A positive last-used time shows that connect records when the connection was last used.
        assertTrue("last used time was not updated", connection.getTestAccessor().getLastUsedTimeMS() > 0);
        assertEquals("connection has wrong state:", ConnectionState.CONNECTED, connection.getState());
        
        //calling connect a second time should be a no op as the connection is already open
        connection.connect();
    }
        
    /**
     * Connects through testConnectSuccessful, then disconnects twice. The collector's disconnect
     * is expected exactly once, so the second disconnect on an already DISCONNECTED connection
     * must not reach the collector; assertIsSatisfied after each call checks the counts at that
     * point.
     */
    @Test
    public void testDisconnectSuccessful() throws ADKException {
        testConnectSuccessful();
        context.checking(new EnhancedExpectations(){
            {
                allowing(mockContentComponent).getOnDisconnectProcedures();
                // retList comes from EnhancedExpectations and answers the on-disconnect lookup; no
                // procedure run is expected in this block.
                retList();
                oneOf(mockCollector).disconnect(connection);
            }
        });
        
        connection.disconnect();
        assertEquals("connection has wrong state:", ConnectionState.DISCONNECTED, connection.getState());
        context.assertIsSatisfied();
        connection.disconnect();
        assertEquals("connection has wrong state:", ConnectionState.DISCONNECTED, connection.getState());
        context.assertIsSatisfied();
    }
    
    /**
     * A collector that throws on connect must leave the connection IN_ERROR and let a
     * ConnectionException with the same message escape connect; the catch checks both and rethrows
     * so the expected-exception rule still applies.
     */
    @Test(expected = ConnectionException.class)
    public void testConnectFailure() throws ADKException{
        
        final String exceptionText = "intended connection sabotage!!";
        
        context.checking(new Expectations(){
            {
                // allowing rather than oneOf, so the test does not pin whether Connection
                // disconnects or retries after the failure.
                allowing(mockCollector).connect(connection);
                will(throwException(new ConnectionException(exceptionText)));                
                allowing(mockCollector).disconnect(connection);
                allowing(mockContentComponent).getConnectionType();
                will(returnValue(ConnectionType.VERSION_DETECT));
            }
        });
        
        assertEquals("connection has wrong state:", ConnectionState.DISCONNECTED, connection.getState());
        
        try{        
            connection.connect();
        }
        catch(ConnectionException e){
            assertEquals("connection has wrong state:", ConnectionState.IN_ERROR, connection.getState());
            assertEquals("exception has wrong message: " + e.getMessage(), exceptionText, e.getMessage());
            throw e;            
        }
    }
    
    /**
     * Same scripted connect failure as testConnectFailure, checking only that connect lets the
     * ConnectionException escape.
     */
    @Test(expected = ConnectionException.class)
    public void testConnectSilentFailure() throws ADKException{
        
        final String exceptionText = "intended connection sabotage!!";
        
        context.checking(new Expectations(){
            {
                allowing(mockCollector).connect(connection);
                will(throwException(new ConnectionException(exceptionText)));                
                allowing(mockCollector).disconnect(connection);
                allowing(mockContentComponent).getConnectionType();
                will(returnValue(ConnectionType.VERSION_DETECT));
            }
        });
        
        assertEquals("connection has wrong state:", ConnectionState.DISCONNECTED, connection.getState());
        
        connection.connect();         
    }

    /**
     * A failing collector disconnect on a connected connection must raise the connection-failure
     * alarm once, keyed by testconnection and carrying the exception text, leave the state
     * IN_ERROR and rethrow an exception with the same message.
     */
    @Test(expected = ConnectionException.class)
    public void testDisconnectFailure() throws ADKException{
        
        final String exceptionText = "intended disconnection sabotage!!";
        
        testConnectSuccessful();
        
        context.checking(new EnhancedExpectations(){
            {
                oneOf(mockConnectionOwner).raiseOperationalAlarm(
                        OperationalRuleType.CONNECTION_FAILURE, 
                        new KeyPair("testconnection", "testconnection"), 
                        "0", 
                        exceptionText, 
                        null, 
                        true);
                allowing(mockContentComponent).getOnDisconnectProcedures();
                retList();
                allowing(mockCollector).disconnect(connection);
                will(throwException(new ConnectionException(exceptionText)));  
            }
        });
        
        try{        
            connection.disconnect();
        }
        catch(ConnectionException e){
            assertEquals("connection has wrong state:", ConnectionState.IN_ERROR, connection.getState());
            assertEquals("exception has wrong message: " + e.getMessage(), exceptionText, e.getMessage());
            throw e;            
        }
    }
    
    /**
     * disconnectWithoutRaisingAlarm with a failing collector; unlike testDisconnectFailure no
     * raiseOperationalAlarm is expected. The test passes whether or not the exception escapes, but
     * if it does the state must be IN_ERROR and the message unchanged.
     */
    @Test
    public void testDisconnectSilentFailure() throws ADKException{
        final String exceptionText = "intended disconnection sabotage!!";
        
        testConnectSuccessful();
        
        context.checking(new EnhancedExpectations(){
            {
                allowing(mockContentComponent).getOnDisconnectProcedures();
                retList();
                allowing(mockCollector).disconnect(connection);
                will(throwException(new ConnectionException(exceptionText)));                
            }
        });
        
        try{
            connection.disconnectWithoutRaisingAlarm();
        }
        catch(ConnectionException e){
            assertEquals("connection has wrong state:", ConnectionState.IN_ERROR, connection.getState());
            assertEquals("exception has wrong message: " + e.getMessage(), exceptionText, e.getMessage());
        }
    }
    
    /**
     * Once connected, isAvailable must answer true without touching the collector again, since no
     * expectations are added after testConnectSuccessful and its single connect is already used.
     */
    @Test
    public void testIsAvailableSuccessful() throws ADKException{
        testConnectSuccessful();
        assertTrue("isAvailable should be true", connection.isAvailable());
        assertTrue("last used time was not updated", connection.getTestAccessor().getLastUsedTimeMS() > 0);
        assertEquals("connection has wrong state:", ConnectionState.CONNECTED, connection.getState());
        context.assertIsSatisfied();        
    }
    
    /**
     * On a DISCONNECTED connection isAvailable tries to connect; when the collector throws it
     * returns false instead of propagating, still updates the last-used time and leaves the state
     * IN_ERROR. getConnectionType is read exactly once on this path.
     */
    @Test
    public void testIsAvailableFailure() throws ADKException{
        final String exceptionText = "deliberate failure";
        
        context.checking(new Expectations(){
            {
                allowing(mockCollector).connect(connection);                
                will(throwException(new ConnectionException(exceptionText)));                
                allowing(mockCollector).disconnect(connection);                
                exactly(1).of(mockContentComponent).getConnectionType();
                will(returnValue(ConnectionType.VERSION_DETECT)); 
            }
        });
        assertFalse("isAvailable should be false", connection.isAvailable());
        assertTrue("last used time was not updated", connection.getTestAccessor().getLastUsedTimeMS() > 0);
        assertEquals("connection has wrong state:", ConnectionState.IN_ERROR, connection.getState());
        context.assertIsSatisfied();        
    }
    
    /**
     * verify on an IN_ERROR connection reconnects. With the type now ON_DEMAND no version
     * detection is expected, only the collector connect, both on-connect procedures and clearing
     * the alarm, ending CONNECTED.
     */
    @Test
    public void testVerifyAfterError() throws ADKException{
        testConnectSuccessful();
        
        context.checking(new Expectations(){
            {
                allowing(mockCollector).connect(connection);
                allowing(mockContentComponent).getConnectionType();
                will(returnValue(ConnectionType.ON_DEMAND)); 
                oneOf(mockContentComponent).getOnConnectProcedures();
                will(returnValue(onConnectProcedures));
                oneOf(mockConnectionOwner).executeProcedure(onConnectProcedure1Path, Arguments.EMPTY_ARGUMENTS, 0, null, false, Failure.IS_SILENT, RateReExecution.DISALLOWED, false);
                oneOf(mockConnectionOwner).executeProcedure(onConnectProcedure2Path, Arguments.EMPTY_ARGUMENTS, 0, null, false, Failure.IS_SILENT, RateReExecution.DISALLOWED, false);
                oneOf(mockConnectionOwner).clearOperationalAlarm(OperationalRuleType.CONNECTION_FAILURE, new KeyPair("testconnection", "testconnection"));

            }
        });
        
        // setState forces the error state directly, so verify is the only thing that can bring the
        // connection back.
        connection.setState(ConnectionState.IN_ERROR);
        
        connection.verify();
        
        assertTrue("last used time was not updated", connection.getTestAccessor().getLastUsedTimeMS() > 0);
        assertEquals("connection has wrong state:", ConnectionState.CONNECTED, connection.getState());
        context.assertIsSatisfied();                
    }
    
    /**
     * verify on a CONNECTED ON_DEMAND connection reads the idle timeout once, updates the
     * last-used time and must never call the collector's connect; the state is set directly rather
     * than through connect.
     */
    @Test
    public void testVerifyConnected() throws ADKException{
        context.checking(new Expectations(){
            {
                allowing(mockContentComponent).getConnectionType();
                will(returnValue(ConnectionType.ON_DEMAND));
                oneOf(mockContentComponent).getIdleTimeoutMS();
                will(returnValue(IDLE_TIMEOUT_MS));
                never(mockCollector).connect(connection);
            }
        });
        
        connection.setState(ConnectionState.CONNECTED);
        
        connection.verify();
        
        assertTrue("last used time was not updated", connection.getTestAccessor().getLastUsedTimeMS() > 0);
        assertEquals("connection has wrong state:", ConnectionState.CONNECTED, connection.getState());
        context.assertIsSatisfied();                
    }

    /**
     * verify leaves a DISCONNECTED connection alone: neither connect nor disconnect may reach the
     * collector, and with no getIdleTimeoutMS expectation the timeout must not be read either.
     */
    @Test
    public void testVerifyDisconnected() throws ADKException{
        context.checking(new Expectations(){
            {                
                allowing(mockContentComponent).getConnectionType();
                will(returnValue(ConnectionType.ON_DEMAND));
                never(mockCollector).connect(connection);
                never(mockCollector).disconnect(connection);
            }
        });
        
        connection.setState(ConnectionState.DISCONNECTED);
        
        connection.verify();        
        
        assertEquals("connection has wrong state:", ConnectionState.DISCONNECTED, connection.getState());
        context.assertIsSatisfied();                
    }
    
    /**
     * Connects an ON_DEMAND connection, lets it sit idle for 700 ms against the 500 ms timeout,
     * then expects verify to read the timeout once and disconnect through the collector once. The
     * test takes real wall-clock time and depends on the sleep being longer than the timeout.
     */
    @Test
    public void testVerifyTimeout() throws ADKException, InterruptedException{
        
        context.checking(new EnhancedExpectations(){
            {                
                allowing(mockContentComponent).getConnectionType();
                will(returnValue(ConnectionType.ON_DEMAND));
                oneOf(mockContentComponent).getIdleTimeoutMS();
                will(returnValue(IDLE_TIMEOUT_MS));
                oneOf(mockCollector).connect(connection);
                
                oneOf(mockCollector).disconnect(connection);
                oneOf(mockContentComponent).getOnConnectProcedures();
                will(returnValue(onConnectProcedures));
                allowing(mockContentComponent).getOnDisconnectProcedures();
                retList();
                oneOf(mockConnectionOwner).executeProcedure(onConnectProcedure1Path, Arguments.EMPTY_ARGUMENTS, 0, null, false, Failure.IS_SILENT, RateReExecution.DISALLOWED, false);
                oneOf(mockConnectionOwner).executeProcedure(onConnectProcedure2Path, Arguments.EMPTY_ARGUMENTS, 0, null, false, Failure.IS_SILENT, RateReExecution.DISALLOWED, false);
                oneOf(mockConnectionOwner).clearOperationalAlarm(OperationalRuleType.CONNECTION_FAILURE, new KeyPair("testconnection", "testconnection"));
                allowing(mockConnectionOwner).isProcedureScheduledForSSR(with(any(DefinitionPath.class)));
                allowing(mockConnectionOwner).isProcedureScheduledForHealthCheck(with(any(DefinitionPath.class)));
                allowing(mockConnectionOwner).isProcedureScheduledForMobileMonitoring(with(any(DefinitionPath.class)));
                allowing(mockConnectionOwner).isProcedureIgnored(with(any(DefinitionPath.class)));
            }
        });
        
        connection.connect();
        
        //sleep thread to allow time for timeout.
        Thread.sleep(IDLE_TIMEOUT_MS + 200);        
        
        //timeout should have occurred, so this
        //verify should disconnect
        connection.verify();
        
        assertEquals("connection has wrong state:", ConnectionState.DISCONNECTED, connection.getState());
        context.assertIsSatisfied();                
    }
    
    /**
     * An idle timeout of 0 must not cause an idle disconnect: verify right after connect reads the
     * timeout once and the connection stays CONNECTED, with no collector disconnect expected.
     */
    @Test
    public void testVerifyWithNoTimeout() throws ADKException{
        
        context.checking(new Expectations(){
            {                
                allowing(mockContentComponent).getConnectionType();
                will(returnValue(ConnectionType.ON_DEMAND));
                oneOf(mockContentComponent).getIdleTimeoutMS();
                will(returnValue(0L));
                oneOf(mockCollector).connect(connection);
                
                oneOf(mockContentComponent).getOnConnectProcedures();
                will(returnValue(onConnectProcedures));
                oneOf(mockConnectionOwner).executeProcedure(onConnectProcedure1Path, Arguments.EMPTY_ARGUMENTS, 0, null, false, Failure.IS_SILENT, RateReExecution.DISALLOWED, false);
                oneOf(mockConnectionOwner).executeProcedure(onConnectProcedure2Path, Arguments.EMPTY_ARGUMENTS, 0, null, false, Failure.IS_SILENT, RateReExecution.DISALLOWED, false);
                oneOf(mockConnectionOwner).clearOperationalAlarm(OperationalRuleType.CONNECTION_FAILURE, new KeyPair("testconnection", "testconnection"));
                allowing(mockConnectionOwner).isProcedureScheduledForSSR(with(any(DefinitionPath.class)));
                allowing(mockConnectionOwner).isProcedureScheduledForHealthCheck(with(any(DefinitionPath.class)));
                allowing(mockConnectionOwner).isProcedureScheduledForMobileMonitoring(with(any(DefinitionPath.class)));
                allowing(mockConnectionOwner).isProcedureIgnored(with(any(DefinitionPath.class)));
            }
        });
        
        connection.connect();
        
        connection.verify();
        
        assertEquals("connection has wrong state:", ConnectionState.CONNECTED, connection.getState());
        context.assertIsSatisfied();                
    }
     
    /**
     * The type is read straight from the content component.
     */
    @Test
    public void testGetConnectionType(){
        context.checking(new Expectations(){{                
            allowing(mockContentComponent).getConnectionType();
            will(returnValue(ConnectionType.ON_DEMAND));
        }});
        
        assertEquals("unexpected type", ConnectionType.ON_DEMAND, connection.getConnectionType());
    }
    
    /**
     * getIdleTimeoutMS forwards the content component's value, read exactly once.
     */
    @Test
    public void testGetIdleTimeout(){
        context.checking(new Expectations(){
            {
                oneOf(mockContentComponent).getIdleTimeoutMS();
                will(returnValue(IDLE_TIMEOUT_MS));
            }
        });
        
        assertEquals("unexpected timeout", IDLE_TIMEOUT_MS, connection.getIdleTimeoutMS());
    }
    
    /**
     * Error text accumulates. A fresh connection has empty ErrorInformation with code 0;
     * raiseError with null text adds nothing, an empty string adds one empty entry, and each
     * further raise appends, so test1, test2 and test3 give three entries in that order.
     * clearError empties the text and resets the code checked here.
     */
    @Test
    public void testRaiseError(){
        ErrorInformation errorInfo = connection.getErrorInformation();
        assertNotNull("", errorInfo);
        assertEquals("", 0, errorInfo.getErrorText().length);
        assertNull("", errorInfo.getCause());
        assertEquals("", 0, errorInfo.getCauseDepth());
        assertEquals("", 0, errorInfo.getErrorCode());
        
        // A null text leaves the text array empty, unlike the empty string raised next, which
        // yields one entry.
        connection.raiseError(0, null);
        errorInfo = connection.getErrorInformation();
        
        assertNotNull("", errorInfo);
        assertEquals("", 0, errorInfo.getErrorText().length);
        assertNull("", errorInfo.getCause());
        assertEquals("", 0, errorInfo.getCauseDepth());
        assertEquals("", 0, errorInfo.getErrorCode());
        
        connection.raiseError(0, "");
        errorInfo = connection.getErrorInformation();
        
        assertNotNull("", errorInfo);
        assertEquals("", 1, errorInfo.getErrorText().length);
        assertEquals("", "", errorInfo.getErrorText()[0]);
        assertNull("", errorInfo.getCause());
        assertEquals("", 0, errorInfo.getCauseDepth());
        assertEquals("", 0, errorInfo.getErrorCode());
        
        // Drops the empty entry so the next raise starts from an empty list and errorText1 lands
        // at index 0.
        connection.clearError();
        
        connection.raiseError(0, "errorText1");
        errorInfo = connection.getErrorInformation();
        
        assertNotNull("", errorInfo);
        assertEquals("", 1, errorInfo.getErrorText().length);
        assertEquals("", "errorText1", errorInfo.getErrorText()[0]);
        assertNull("", errorInfo.getCause());
        assertEquals("", 0, errorInfo.getCauseDepth());
        assertEquals("", 0, errorInfo.getErrorCode());
        
        connection.clearError();
        errorInfo = connection.getErrorInformation();
        
        assertNotNull("", errorInfo);
        assertEquals("", 0, errorInfo.getErrorText().length);
        assertNull("", errorInfo.getCause());
        assertEquals("", 0, errorInfo.getCauseDepth());
        assertEquals("", 0, errorInfo.getErrorCode());
        
        // errorInfo is not fetched again from here on, so these checks rely on the object from
        // getErrorInformation reflecting later raiseError and clearError calls; the code 100
        // passed here is what getErrorCode reports.
        connection.raiseError(100, "errorText2");
        assertNotNull("", errorInfo);
        assertEquals("", 1, errorInfo.getErrorText().length);
        assertEquals("", "errorText2", errorInfo.getErrorText()[0]);
        assertNull("", errorInfo.getCause());
        assertEquals("", 0, errorInfo.getCauseDepth());
        assertEquals("", 100, errorInfo.getErrorCode());
        
        connection.clearError();
        assertEquals("", 0, errorInfo.getErrorText().length);
        
        connection.raiseError(100, "test1");
        assertEquals("", 1, errorInfo.getErrorText().length);
        assertEquals("", "test1", errorInfo.getErrorText()[0]);
        
        // A second raise appends rather than replacing: two entries, oldest first.
        connection.raiseError(100, "test2");
        assertEquals("", 2, errorInfo.getErrorText().length);
        assertEquals("", "test1", errorInfo.getErrorText()[0]);
        assertEquals("", "test2", errorInfo.getErrorText()[1]);
        
        connection.raiseError(100, "test3");
        assertEquals("", 3, errorInfo.getErrorText().length);
        assertEquals("", "test1", errorInfo.getErrorText()[0]);
        assertEquals("", "test2", errorInfo.getErrorText()[1]);
        assertEquals("", "test3", errorInfo.getErrorText()[2]);
    }
    
    /**
     * The collector is the mock the owner returns from findCollector for testcollector, as stubbed
     * in createConnection.
     */
    @Test
    public void testGetCollector(){
        assertNotNull(connection.getCollector());
        assertEquals("", mockCollector, connection.getCollector());
    }
    
    /**
     * The context starts null and setContext stores any object; 1000 is autoboxed to an Integer,
     * which equals compares by value.
     */
    @Test
    public void testContext(){
        Object obj = 1000;
        
        assertNull("", connection.getContext());
        
        connection.setContext(obj);
        
        assertNotNull("", connection.getContext());
        assertEquals("", obj, connection.getContext());
    }
    
    /**
     * toString must give a non-empty string; its content is not checked.
     */
    @Test
    public void testToString(){
        assertNotNull("", connection.toString());
        assertFalse("", Strings.isNullOrEmpty(connection.toString()));
    }
    
    /**
     * getProperty forwards names to the owner's getConnectionProperty, null included, but answers
     * CustomerObjectName itself with the monitored entity name, since no owner lookup is expected
     * for that key.
     */
    @Test
    public void testGetProperty(){
        context.checking(new Expectations(){
            {
                oneOf(mockConnectionOwner).getConnectionProperty(null);
                will(returnValue(null));
                oneOf(mockConnectionOwner).getConnectionProperty("test");
                will(returnValue("result"));
            }
        });
        
        assertNull("", connection.getProperty(null));
        assertEquals("", "result", connection.getProperty("test"));
        assertEquals("", TEST_ME_NAME, connection.getProperty("CustomerObjectName"));
    }
    
    /**
     * execute must pass the command, result and failure mode to the collector once, with the
     * connection itself as the first argument.
     */
    @Test
    public void testSuccessfulExecute(){
        
        final Command mockCommand = context.mock(Command.class);
        final ProcedureResult mockProcResult = context.mock(ProcedureResult.class);
        
        context.checking(new Expectations(){
            {
                oneOf(mockCollector).execute(connection, mockCommand, mockProcResult, Failure.IS_SILENT);
            }
        });
        
        connection.execute(mockCommand, mockProcResult, Failure.IS_SILENT);
    }
    
    /**
     * Applies a configuration three times: first on the fresh DISCONNECTED connection, then twice
     * after a disconnect and reconnect through testConnectSuccessful, whose own expectations are
     * added on top of the ones declared here. jMock hands each call to the first listed
     * expectation that matches and can still take it, so the order of the oneOf entries decides
     * which disconnect throws.
     */
    @Test
    public void testApplyConfiguration() throws ADKException{
        
        // getComponentType on this mock is allowed without a will clause, so it answers with
        // jMock's default result.
        final Component mockComponent = context.mock(Component.class);
        
        context.checking(new EnhancedExpectations(){
            {
                allowing(mockComponent).getComponentType();                
                oneOf(mockCollector).connect(connection);                
                oneOf(mockContentComponent).getOnConnectProcedures();
                will(returnValue(new ArrayList <DefinitionPath> ()));
                
                allowing(mockContentComponent).getOnDisconnectProcedures();
                retList();
                oneOf(mockCollector).disconnect(connection); 
                
                oneOf(mockCollector).connect(connection);                
                oneOf(mockCollector).disconnect(connection); 
                
                oneOf(mockContentComponent).getOnConnectProcedures();
                will(returnValue(new ArrayList <DefinitionPath> ()));
                oneOf(mockCollector).disconnect(connection); 
                
                // The fourth disconnect listed throws failed; it is expected to raise the single
                // connection-failure alarm with that text, and a connect follows it.
                oneOf(mockCollector).disconnect(connection);   
                will(throwException(new ConnectionException("failed")));
                
                oneOf(mockCollector).connect(connection);   
                
                exactly(3).of(mockConnectionOwner).clearOperationalAlarm(OperationalRuleType.CONNECTION_FAILURE, new KeyPair("testconnection", "testconnection"));
                
                oneOf(mockConnectionOwner).raiseOperationalAlarm(OperationalRuleType.CONNECTION_FAILURE, new KeyPair("testconnection", "testconnection"), "0", "failed", null, true);  
                
                oneOf(mockContentComponent).getOnConnectProcedures();
                will(returnValue(new ArrayList <DefinitionPath> ()));
                
                oneOf(mockCollector).disconnect(connection); 
                
                // Nine reads each of the type and version procedure and three version procedure
                // runs in this block; changing how often Connection reads them during
                // reconfiguration breaks these exact counts.
                exactly(9).of(mockContentComponent).getConnectionType();
                will(returnValue(ConnectionType.VERSION_DETECT));
                exactly(9).of(mockContentComponent).getVersionDetectionProc();
                will(returnValue(versionProcedurePath));
                exactly(3).of(mockConnectionOwner).executeProcedure(versionProcedurePath, Arguments.EMPTY_ARGUMENTS, 0, null, false, Failure.IS_SILENT, RateReExecution.DISALLOWED, false);               
            }
        });
        
        // The first apply runs on the fresh DISCONNECTED connection.
        connection.applyConfiguration(mockComponent); 
        
        connection.disconnect();
        // Reconnecting through testConnectSuccessful also adds that test's expectations to the
        // context before the next apply.
        testConnectSuccessful();
        connection.applyConfiguration(mockComponent);
        
        connection.disconnect();
        testConnectSuccessful();
        connection.applyConfiguration(mockComponent); 
    }
}
