/*
 * Supplies the "WindowsWMIWQL" settings for a WMIWQLOopCollector to the hooks overridden from
 * OutOfProcessCollectorHandlerTst. The target is a Windows host reached by address and WMI
 * namespace. Here the stateIdentifier is the entity name and namespace joined by a comma. The
 * namespace is therefore read from the mocked Connection during connect, disconnect and execute.
 * The query is sent as raw bytes without prepareQuery. The procedure name is whatever the mocked
 * Command's getFullName returns.
 */
package test.quest.adk.runtime.collector.oop;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.oop.Factory;
import com.raldaro.adk.runtime.collector.oop.OutOfProcessCollectorHandler;
import com.raldaro.adk.runtime.collector.oop.Utils;
import com.raldaro.adk.runtime.collector.oop.WMIWQLOopCollector;
import com.raldaro.adk.runtime.connection.Connection;

import java.text.MessageFormat;

import org.jmock.Expectations;

import test.quest.fixtures.EnhancedExpectations;

public class WMIWQLOopCollectorTest extends OutOfProcessCollectorHandlerTst {

    private static final String TECHNOLOGY = "os/windows";
    private static final String CO_NAME = "Host";
    private static final String ADDRESS = "Host";
    private static final String USERNAME = "user";
    private static final String PASSWORD = "pass";
    /**
     * Java escapes give \root\cimv2, so the identifier becomes "Host,\root\cimv2".
     */
    private static final String NAMESPACE = "\\root\\cimv2";
    private static final String QUERY = "select CurrentClockSpeed, Name from Win32_Processor";

    /**
     * Patterns hold the path and parameter names so the connect and disconnect builders share
     * them; {2} is the namespace in both connect forms.
     */
    private static final String WIN_AUTH_CONNECT_STRING = "WindowsWMIWQL/Connect?stateIdentifier={0}&servername={1}&namespace={2}&winauth=true";
    private static final String CONNECT_STRING = "WindowsWMIWQL/Connect?stateIdentifier={0}&servername={1}&namespace={2}&winauth=false&username={3}&password={4}";
    private static final String DISCONNECT_STRING = "WindowsWMIWQL/Disconnect?stateIdentifier={0}";

    @Override
    protected String getInterfaceName() {
        return "WindowsWMIWQL";
    }

    @Override
    protected String getTechnology() {
        return TECHNOLOGY;
    }

    @Override
    protected String getConnectRequest(boolean winAuth) {
        // The identifier is built by concatenation before formatting. For example, winAuth=true
        // gives
        // "WindowsWMIWQL/Connect?stateIdentifier=Host,\root\cimv2&servername=Host&namespace=\root\cimv2&winauth=true".
        return winAuth ? MessageFormat.format(WIN_AUTH_CONNECT_STRING, CO_NAME + "," + NAMESPACE, ADDRESS, NAMESPACE) : MessageFormat.format(
                CONNECT_STRING, CO_NAME + "," + NAMESPACE, ADDRESS, NAMESPACE, USERNAME, PASSWORD);
    }

    @Override
    protected String getDisconnectRequest() {
        return MessageFormat.format(DISCONNECT_STRING, CO_NAME + "," + NAMESPACE);
    }

    @Override
    protected String getExecuteRequest() throws ADKException {
        // procedureName is "test", matching getFullName in setupExecuteExpectations, and the
        // timeout formats as "300".
        return MessageFormat.format(
                "{0}/Execute?stateIdentifier={1}&procedureName={2}&timeout={3}&displayName={4}&writeXML={5}", getInterfaceName(),
                                    CO_NAME + "," + NAMESPACE, "test", 300, "Command", "");
    }

    @Override
    protected byte[] getQuery(boolean simple) throws ADKException {
        // Encoded directly, without Utils.prepareQuery, unlike the database collector tests; the
        // simple flag is ignored.
        return Utils.toBytes(QUERY);
    }

    @Override
    protected OutOfProcessCollectorHandler getHandler(Factory factory) {
        // The interface name is passed to the constructor and must equal getInterfaceName for the
        // request prefixes to match.
        return new WMIWQLOopCollector("WindowsWMIWQL", factory);
    }

    @Override
    protected void setupConnectExpectations(final Connection connection, boolean winAuth) {
        // The address comes from the "address" property rather than "dbaddress". The namespace is
        // registered with two(...), while connect requests contain the namespace both in
        // stateIdentifier and as the namespace parameter.
        if (winAuth)
            context.checking(new EnhancedExpectations() {
                {
                    oneOf(connection).getProperty("winAuth");
                    will(returnValue("true"));
                    oneOf(connection).getMonitoredEntityName();
                    will(returnValue(CO_NAME));
                    oneOf(connection).getProperty("address");
                    will(returnValue(ADDRESS));
                    two(connection).getProperty("namespace");
                    will(returnValue(NAMESPACE));
                }
            });
        else
            context.checking(new EnhancedExpectations() {
                {
                    oneOf(connection).getProperty("winAuth");
                    will(returnValue("false"));
                    oneOf(connection).getMonitoredEntityName();
                    will(returnValue(CO_NAME));
                    oneOf(connection).getProperty("address");
                    will(returnValue(ADDRESS));
                    oneOf(connection).getProperty("username");
                    will(returnValue(USERNAME));
                    oneOf(connection).getEncryptedProperty("password");
                    will(returnValue(PASSWORD));
                    two(connection).getProperty("namespace");
                    will(returnValue(NAMESPACE));
                }
            });
        // Shared by both branches; any number of calls returns "os/windows".
        context.checking(new Expectations() {
            {
                allowing(connection).getTechnologyAndBrand();
                will(returnValue(TECHNOLOGY));
            }
        });
    }
    
    @Override
    protected void setupDisconnectExpectations(final Connection connection) {
        // One read of the entity name and one of the namespace, the two parts of the disconnect
        // identifier.
        context.checking(new Expectations() {
            {
                oneOf(connection).getMonitoredEntityName();
                will(returnValue(CO_NAME));
                oneOf(connection).getProperty("namespace");
                will(returnValue(NAMESPACE));
            }
        });
    }

    @Override
    protected void setupExecuteExpectations(final Connection connection, final Command command, boolean simple) {
        // Uses plain Expectations with will(returnValue(...)) for getFullName. The reported
        // timeout of 300000 sits against the 300 in the Execute request.
        context.checking(new Expectations() {
            {
                oneOf(connection).getMonitoredEntityName();
                will(returnValue(CO_NAME));
                oneOf(connection).getProperty("namespace");
                will(returnValue(NAMESPACE));
                allowing(command).getCommandText();
                will(returnValue(QUERY));
                allowing(command).getFullName();
                will(returnValue("test"));
                allowing(command).getTimeout();
                will(returnValue(300L * 1000L));
            }
        });
    }
}
