/*
 * Supplies the "SessionTrace" settings for the SessionTraceOopCollector to the hooks overridden
 * from OutOfProcessCollectorHandlerTst. Unlike the other database collectors, every request's
 * stateIdentifier joins the entity name and a session id, "Host_instance_51". For that reason the
 * connect, disconnect and execute expectations all read the spid property from the mocked
 * Connection. The query is the same whatever the simple flag is, and the execute expectations are
 * registered in a single block.
 */
package test.quest.adk.runtime.collector.oop;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.oop.Factory;
import com.raldaro.adk.runtime.collector.oop.OutOfProcessCollectorHandler;
import com.raldaro.adk.runtime.collector.oop.SessionTraceOopCollector;
import com.raldaro.adk.runtime.collector.oop.Utils;
import com.raldaro.adk.runtime.connection.Connection;

import java.text.MessageFormat;

import org.jmock.Expectations;

import test.quest.fixtures.EnhancedExpectations;

public class SessionTraceOopCollectorTest extends OutOfProcessCollectorHandlerTst {

    private static final String TECHNOLOGY = "database/sqlserver";
    private static final String CO_NAME = "Host_instance";
    private static final String DBADDRESS = "Host\\instance";
    private static final String USERNAME = "user";
    private static final String PASSWORD = "pass";

    private static final String PROCEDURE = "procedure";
    /**
     * Session id used both as the spid property value and as the suffix of stateIdentifier.
     */
    private static final String SPID = "51";
    /**
     * Its parts are joined by a literal '+' rather than by the newline separator used in the
     * SQLAnalysis complex query.
     */
    private static final String QUERY = "trace+spid=51";

    @Override
    protected String getInterfaceName() {
        return "SessionTrace";
    }

    @Override
    protected String getTechnology() {
        return TECHNOLOGY;
    }

    @Override
    protected String getConnectRequest(boolean winAuth) {
        // With winAuth=true this gives
        // "SessionTrace/Connect?stateIdentifier=Host_instance_51&servername=Host\instance&winauth=true".
        // The false form appends username and password as {3} and {4}.
        return winAuth ? MessageFormat.format("SessionTrace/Connect?stateIdentifier={0}_{1}&servername={2}&winauth=true",
                                              CO_NAME, SPID, DBADDRESS) : MessageFormat.format(
                "SessionTrace/Connect?stateIdentifier={0}_{1}&servername={2}&winauth=false&username={3}&password={4}", CO_NAME, SPID, DBADDRESS, USERNAME,
                                                                                                                       PASSWORD);
    }

    @Override
    protected String getDisconnectRequest() {
        // Gives "SessionTrace/Disconnect?stateIdentifier=Host_instance_51", so disconnect also
        // needs SPID.
        return MessageFormat.format("SessionTrace/Disconnect?stateIdentifier={0}_{1}", CO_NAME, SPID);
    }

    @Override
    protected String getExecuteRequest() throws ADKException {
        // Unlike the other collectors, this request has no displayName or writeXML parameters, and
        // the interface name is written literally. The int 300 formats as "300".
        return MessageFormat.format(
                "SessionTrace/Execute?stateIdentifier={0}_{1}&procedureName={2}&timeout={3}", CO_NAME, SPID, PROCEDURE,
                                    300);
    }

    @Override
    protected byte[] getQuery(boolean simple) throws ADKException {
        // The simple flag is ignored; both cases prepare and encode the same QUERY.
        return Utils.toBytes(Utils.prepareQuery(QUERY));
    }

    @Override
    protected OutOfProcessCollectorHandler getHandler(Factory factory) {
        return new SessionTraceOopCollector(factory);
    }

    @Override
    protected void setupConnectExpectations(final Connection connection, boolean winAuth) {
        // The spid read appears in both branches because it forms part of the stateIdentifier in
        // either authentication mode.
        if (winAuth)
            context.checking(new Expectations() {
                {
                    oneOf(connection).getProperty("winAuth");
                    will(returnValue("true"));
                    oneOf(connection).getMonitoredEntityName();
                    will(returnValue(CO_NAME));
                    oneOf(connection).getProperty("spid");
                    will(returnValue(SPID));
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
                    oneOf(connection).getProperty("spid");
                    will(returnValue(SPID));
                    oneOf(connection).getProperty("dbaddress");
                    will(returnValue(DBADDRESS));
                    oneOf(connection).getProperty("username");
                    will(returnValue(USERNAME));
                    oneOf(connection).getEncryptedProperty("password");
                    will(returnValue(PASSWORD));
                }
            });
        // Shared by both branches; any number of calls returns TECHNOLOGY.
        context.checking(new Expectations() {
            {
                allowing(connection).getTechnologyAndBrand();
                will(returnValue(TECHNOLOGY));
            }
        });
    }

    @Override
    protected void setupDisconnectExpectations(final Connection connection) {
        // Exactly one read each of the entity name and spid, the two parts of the disconnect
        // identifier.
        context.checking(new Expectations() {
            {
                oneOf(connection).getMonitoredEntityName();
                will(returnValue(CO_NAME));
                oneOf(connection).getProperty("spid");
                will(returnValue(SPID));
            }
        });
    }

    @Override
    protected void setupExecuteExpectations(final Connection connection, final Command command, boolean simple) {
        // No branch on simple, matching getQuery. The timeout reported is 300000, whereas the
        // Execute request expects 300.
        context.checking(new EnhancedExpectations() {
            {
                oneOf(connection).getMonitoredEntityName();
                will(returnValue(CO_NAME));
                oneOf(connection).getProperty("spid");
                will(returnValue(SPID));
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
