/*
 * Supplies the SQL Server "SQLAnalysisConnection" settings to the hooks overridden from
 * OutOfProcessCollectorHandlerTst. String builders give the exact Connect, Disconnect and Execute
 * request strings for the SQLAnalysisOopCollector under test. The setup methods register jMock
 * expectations on the mocked Connection and Command. Those expectations return the same constants
 * the builders format, so any request the handler derives from the mocks can be compared with the
 * strings built here. A winAuth flag selects credential-free or username/password connection data.
 * A simple flag selects a one-word query or a multi-line trace query.
 */
package test.quest.adk.runtime.collector.oop;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.oop.Factory;
import com.raldaro.adk.runtime.collector.oop.OutOfProcessCollectorHandler;
import com.raldaro.adk.runtime.collector.oop.SQLAnalysisOopCollector;
import com.raldaro.adk.runtime.collector.oop.Utils;
import com.raldaro.adk.runtime.connection.Connection;

import java.text.MessageFormat;

import org.jmock.Expectations;

import test.quest.fixtures.EnhancedExpectations;

/**
 * Every constant is shared between the request builders and the mock expectations, so changing one
 * value changes both sides at once.
 */
public class SQLAnalysisOopCollectorTest extends OutOfProcessCollectorHandlerTst {

    private static final String TECHNOLOGY = "database/sqlserver";
    private static final String CO_NAME = "Host_instance";
    /**
     * The Java escape yields a single backslash, so the server name in requests is Host\instance.
     */
    private static final String DBADDRESS = "Host\\instance";
    private static final String USERNAME = "user";
    private static final String PASSWORD = "pass";

    private static final String PROCEDURE = "procedure";
    private static final String FILTERS = "0, 35, 0, %Foo%";
    private static final String EVENTS = "SQL:BatchCompleted, RPC:Completed";
    private static final String SIMPLE_QUERY = "droppedrows";
    /**
     * Newline-separated lines of name=value pairs after a leading "trace" line;
     * UtilsTest.testPrepareQuery expects the same shape, with an extra line, to become
     * "trace&filters=0, 35, 0, %Foo%&events=SQL:BatchCompleted, RPC:Completed".
     */
    private static final String COMPLEX_QUERY = "trace" + "\n" + "filters=" + FILTERS + "\n" + "events=" + EVENTS;

    @Override
    protected String getInterfaceName() {
        return "SQLAnalysisConnection";
    }

    @Override
    protected String getTechnology() {
        return TECHNOLOGY;
    }

    @Override
    protected String getConnectRequest(boolean winAuth) {
        // With winAuth=true this yields
        // "SQLAnalysisConnection/Connect?stateIdentifier=Host_instance&servername=Host\instance&winauth=true".
        // With winAuth=false, username=user&password=pass are appended, matching the extra
        // properties read in setupConnectExpectations.
        return winAuth ? MessageFormat.format("SQLAnalysisConnection/Connect?stateIdentifier={0}&servername={1}&winauth=true",
                                              CO_NAME, DBADDRESS) : MessageFormat.format(
                                                                                         "SQLAnalysisConnection/Connect?stateIdentifier={0}&servername={1}&winauth=false&username={2}&password={3}",
                                                                                         CO_NAME, DBADDRESS, USERNAME,
                                                                                         PASSWORD);
    }

    @Override
    protected String getDisconnectRequest() {
        return MessageFormat.format("SQLAnalysisConnection/Disconnect?stateIdentifier={0}", CO_NAME);
    }

    @Override
    protected String getExecuteRequest() throws ADKException {
        // MessageFormat renders 300L as "300", and the empty string leaves writeXML= with no
        // value. A number of 1000 or more would be formatted with a grouping separator in most
        // locales.
        return MessageFormat.format(
                "{0}/Execute?stateIdentifier={1}&procedureName={2}&timeout={3}&displayName={4}&writeXML={5}", getInterfaceName(),
                                    CO_NAME, PROCEDURE, 300L, "Command", "");
    }

    @Override
    protected byte[] getQuery(boolean simple) throws ADKException {
        // Chooses the query text by the flag, then runs it through Utils.prepareQuery before
        // Utils.toBytes, so the bytes carry the prepared form rather than the raw newline text.
        return Utils.toBytes(Utils.prepareQuery(simple ? SIMPLE_QUERY : COMPLEX_QUERY));
    }

    @Override
    protected OutOfProcessCollectorHandler getHandler(Factory factory) {
        return new SQLAnalysisOopCollector(factory);
    }

    @Override
    protected void setupConnectExpectations(final Connection connection, boolean winAuth) {
        // oneOf demands exactly one call per listed property. The winAuth=true branch reads only
        // winAuth, the entity name and dbaddress; the false branch also reads username and the
        // password through getEncryptedProperty.
        if (winAuth)
            context.checking(new Expectations() {
                {
                    oneOf(connection).getProperty("winAuth");
                    will(returnValue("true"));
                    oneOf(connection).getMonitoredEntityName();
                    will(returnValue(CO_NAME));
                    oneOf(connection).getProperty("dbaddress");
                    will(returnValue(DBADDRESS));
                }
            });
        else
            context.checking(new Expectations() {
                {
                    oneOf(connection).getProperty("winAuth");
                    will(returnValue("false"));
                    oneOf(connection).getMonitoredEntityName();
                    will(returnValue(CO_NAME));
                    oneOf(connection).getProperty("dbaddress");
                    will(returnValue(DBADDRESS));
                    oneOf(connection).getProperty("username");
                    will(returnValue(USERNAME));
                    oneOf(connection).getEncryptedProperty("password");
                    will(returnValue(PASSWORD));
                }
            });
        // Registered after the branch so both authentication modes share it; allowing accepts any
        // number of calls, including none.
        context.checking(new Expectations() {
            {
                allowing(connection).getTechnologyAndBrand();
                will(returnValue(TECHNOLOGY));
            }
        });
    }

    @Override
    protected void setupDisconnectExpectations(final Connection connection) {
        context.checking(new Expectations() {
            {
                // Disconnect needs only the entity name, which matches the single stateIdentifier
                // argument in getDisconnectRequest.
                oneOf(connection).getMonitoredEntityName();
                will(returnValue(CO_NAME));
            }
        });
    }

    @Override
    protected void setupExecuteExpectations(final Connection connection, final Command command, boolean simple) {
        // Both branches expect one entity-name lookup; they differ only in the command text and
        // the reported timeout.
        if (simple)
            context.checking(new EnhancedExpectations() {
                {
                    oneOf(connection).getMonitoredEntityName();
                    will(returnValue(CO_NAME));
                    allowing(command).getCommandText();
                    will(returnValue(SIMPLE_QUERY));
                    allowing(command).getTimeout();
                    // The command reports 300000, while getExecuteRequest formats timeout=300; the
                    // two differ by a factor of 1000.
                    will(returnValue(300 * 1000L));
                }
            });
        else
            context.checking(new EnhancedExpectations() {
                {
                    oneOf(connection).getMonitoredEntityName();
                    will(returnValue(CO_NAME));
                    allowing(command).getCommandText();
                    will(returnValue(COMPLEX_QUERY));
                    allowing(command).getTimeout();
                    // The complex query case reports a zero timeout.
                    will(returnValue(0L));
                }
            });
        checking(new EnhancedExpectations() {
            {
                // getFullName returns PROCEDURE, the same value getExecuteRequest places in
                // procedureName.
                allowing(command).getFullName();
                ret(PROCEDURE);
            }
        });
    }
}
