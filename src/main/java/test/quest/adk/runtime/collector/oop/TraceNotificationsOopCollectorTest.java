/*
 * Supplies the "TraceNotifications" settings for the TraceNotificationsOopCollector to the hooks
 * overridden from OutOfProcessCollectorHandlerTst. It uses the same SQL Server entity and
 * credential constants as the SQLAnalysis test, with a one-word DEADLOCKS query. Request builders
 * produce the expected Connect, Disconnect and Execute strings. The setup methods make the mocked
 * Connection and Command hand back those same constants. The simple flag has no effect on the
 * query or on the execute expectations.
 */
package test.quest.adk.runtime.collector.oop;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.oop.Factory;
import com.raldaro.adk.runtime.collector.oop.OutOfProcessCollectorHandler;
import com.raldaro.adk.runtime.collector.oop.TraceNotificationsOopCollector;
import com.raldaro.adk.runtime.collector.oop.Utils;
import com.raldaro.adk.runtime.connection.Connection;

import java.text.MessageFormat;

import org.jmock.Expectations;

import test.quest.fixtures.EnhancedExpectations;

public class TraceNotificationsOopCollectorTest extends OutOfProcessCollectorHandlerTst {

    private static final String TECHNOLOGY = "database/sqlserver";
    private static final String CO_NAME = "Host_instance";
    private static final String DBADDRESS = "Host\\instance";
    private static final String USERNAME = "user";
    private static final String PASSWORD = "pass";

    private static final String PROCEDURE = "procedure";
    /**
     * A single token with no name=value lines; the same text is used for both the simple and the
     * complex case.
     */
    private static final String QUERY = "DEADLOCKS";

    @Override
    protected String getInterfaceName() {
        return "TraceNotifications";
    }

    @Override
    protected String getTechnology() {
        return TECHNOLOGY;
    }

    @Override
    protected String getConnectRequest(boolean winAuth) {
        // With winAuth=true this gives
        // "TraceNotifications/Connect?stateIdentifier=Host_instance&servername=Host\instance&winauth=true".
        // The false form adds username=user&password=pass.
        return winAuth ? MessageFormat.format("TraceNotifications/Connect?stateIdentifier={0}&servername={1}&winauth=true",
                                              CO_NAME, DBADDRESS) : MessageFormat.format(
                "TraceNotifications/Connect?stateIdentifier={0}&servername={1}&winauth=false&username={2}&password={3}", CO_NAME, DBADDRESS, USERNAME,
                                                                                         PASSWORD);
    }

    @Override
    protected String getDisconnectRequest() {
        return MessageFormat.format("TraceNotifications/Disconnect?stateIdentifier={0}", CO_NAME);
    }

    @Override
    protected String getExecuteRequest() throws ADKException {
        // The interface name comes from getInterfaceName, so renaming it changes the expected path
        // prefix. The int 300 renders as "300", and writeXML is left empty.
        return MessageFormat.format(
                "{0}/Execute?stateIdentifier={1}&procedureName={2}&timeout={3}&displayName={4}&writeXML={5}", getInterfaceName(),
                                    CO_NAME, PROCEDURE, 300, "Command", "");
    }

    @Override
    protected byte[] getQuery(boolean simple) throws ADKException {
        // The simple flag is ignored.
        return Utils.toBytes(Utils.prepareQuery(QUERY));
    }

    @Override
    protected OutOfProcessCollectorHandler getHandler(Factory factory) {
        return new TraceNotificationsOopCollector(factory);
    }

    @Override
    protected void setupConnectExpectations(final Connection connection, boolean winAuth) {
        // Exactly one read of each listed property. Only the false branch asks for username and
        // the encrypted password, matching the longer connect string.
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
        // Registered outside the branch so both modes allow any number of technology lookups.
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
                // The disconnect identifier is the entity name alone, so this is the only value
                // read.
                oneOf(connection).getMonitoredEntityName();
                will(returnValue(CO_NAME));
            }
        });
    }

    @Override
    protected void setupExecuteExpectations(final Connection connection, final Command command, boolean simple) {
        // A single block for both query kinds. The command reports 300000 while the Execute
        // request carries 300, and getFullName returns the procedureName value.
        context.checking(new EnhancedExpectations() {
            {
                oneOf(connection).getMonitoredEntityName();
                will(returnValue(CO_NAME));
                allowing(command).getCommandText();
                will(returnValue(QUERY));
                allowing(command).getTimeout();
                will(returnValue(300 * 1000L));
                allowing(command).getFullName();
                ret(PROCEDURE);
            }
        });
    }
}
