/*
 * Supplies the Windows-registry details to the generic out-of-process collector handler test it
 * extends. These are the request strings a WinRegistryOopCollector is expected to build for
 * connect, disconnect and execute, the query bytes, and the jMock expectations on the Connection
 * and Command mocks that feed those strings. Each setup method stubs exactly the values its
 * matching request string is built from, so the two must be changed together. For example, the
 * monitored entity name Host becomes stateIdentifier=Host in every request.
 */
package test.quest.adk.runtime.collector.oop;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.oop.Factory;
import com.raldaro.adk.runtime.collector.oop.OutOfProcessCollectorHandler;
import com.raldaro.adk.runtime.collector.oop.Utils;
import com.raldaro.adk.runtime.collector.oop.WinRegistryOopCollector;
import com.raldaro.adk.runtime.connection.Connection;

import java.text.MessageFormat;

import org.jmock.Expectations;

public class WinRegistryOopCollectorTest extends OutOfProcessCollectorHandlerTst
{

    /**
     * Used both as getTechnology's result and as the mocked connection's getTechnologyAndBrand
     * answer, so the two always agree.
     */
    private static final String TECHNOLOGY = "os/windows";
    private static final String CO_NAME = "Host";
    private static final String ADDRESS = "Host";
    private static final String USERNAME = "user";
    private static final String PASSWORD = "pass";
    private static final String QUERY = "select CurrentClockSpeed, Name from Win32_Processor";

    @Override
    protected String getInterfaceName()
    {
        return "WindowsRegistryConnection";
    }

    @Override
    protected String getTechnology()
    {
        return TECHNOLOGY;
    }

    @Override
    protected String getConnectRequest(boolean winAuth)
    {
        // With Windows authentication, only the entity name and server go in the request, giving
        // ...&servername=Host&winauth=true. Otherwise the username and password are appended,
        // giving ...&winauth=false&username=user&password=pass. Each branch must match the
        // properties read in the same branch of setupConnectExpectations.
        return (winAuth ? MessageFormat.format(
                "WindowsRegistryConnection/Connect?stateIdentifier={0}&servername={1}&winauth=true", CO_NAME, ADDRESS) : MessageFormat.format(
                "WindowsRegistryConnection/Connect?stateIdentifier={0}&servername={1}&winauth=false&username={2}&password={3}",
                CO_NAME, ADDRESS, USERNAME, PASSWORD));
    }

    @Override
    protected String getDisconnectRequest()
    {
        return MessageFormat.format("WindowsRegistryConnection/Disconnect?stateIdentifier={0}", CO_NAME);
    }

    @Override
    protected String getExecuteRequest() throws ADKException
    {
        // The timeout 300 pairs with the command's mocked timeout of 300000 in
        // setupExecuteExpectations, so the expected request carries that value divided by 1000.
        // MessageFormat applies the locale's digit grouping, so a value of 1000 or more would
        // render with a separator. Passing an empty string for writeXML leaves that parameter with
        // no value.
        return MessageFormat.format("{0}/Execute?stateIdentifier={1}&procedureName={2}&timeout={3}&displayName={4}&writeXML={5}",
                "WindowsRegistryConnection", CO_NAME, "test", 300, "Command", "");
    }

    @Override
    protected byte[] getQuery(boolean simple) throws ADKException
    {
        // The simple flag is ignored, so both variants expect the same query text converted by
        // Utils.toBytes.
        return Utils.toBytes(QUERY);
    }

    @Override
    protected OutOfProcessCollectorHandler getHandler(Factory factory)
    {
        return new WinRegistryOopCollector(factory);
    }

    @Override
    protected void setupConnectExpectations(final Connection connection, boolean winAuth)
    {
        if (winAuth)
        {
            // oneOf allows each property read only once, so reading a property twice fails the
            // test.
            context.checking(new Expectations()
            {
                {
                    oneOf(connection).getProperty("winAuth");
                    will(returnValue("true"));
                    oneOf(connection).getMonitoredEntityName();
                    will(returnValue(CO_NAME));
                    oneOf(connection).getProperty("address");
                    will(returnValue(ADDRESS));
                }
            });
        }
        else
        {
            context.checking(new Expectations()
            {
                {
                    oneOf(connection).getProperty("winAuth");
                    will(returnValue("false"));
                    oneOf(connection).getMonitoredEntityName();
                    will(returnValue(CO_NAME));
                    oneOf(connection).getProperty("address");
                    will(returnValue(ADDRESS));
                    oneOf(connection).getProperty("username");
                    will(returnValue(USERNAME));
                    // The password is read through getEncryptedProperty rather than getProperty,
                    // and the value returned is what getConnectRequest expects after password=.
                    oneOf(connection).getEncryptedProperty("password");
                    will(returnValue(PASSWORD));
                }
            });
        }
        // Registered after either branch with allowing, so the handler may ask for the technology
        // any number of times, including not at all.
        context.checking(new Expectations()
        {
            {
                allowing(connection).getTechnologyAndBrand();
                will(returnValue(TECHNOLOGY));
            }
        });
    }

    @Override
    protected void setupDisconnectExpectations(final Connection connection)
    {
        context.checking(new Expectations()
        {
            {
                // Disconnect reads only the entity name, which becomes the stateIdentifier in
                // getDisconnectRequest.
                oneOf(connection).getMonitoredEntityName();
                will(returnValue(CO_NAME));
            }
        });
    }

    @Override
    protected void setupExecuteExpectations(final Connection connection, final Command command, boolean simple)
    {
        context.checking(new Expectations()
        {
            {
                oneOf(connection).getMonitoredEntityName();
                will(returnValue(CO_NAME));
                allowing(command).getCommandText();
                will(returnValue(QUERY));
                // The full name test becomes procedureName=test in getExecuteRequest. The allowing
                // clauses tolerate repeated reads, while the entity name may be read only once.
                allowing(command).getFullName();
                will(returnValue("test"));
                allowing(command).getTimeout();
                will(returnValue(300000L));
            }
        });
    }
}
