/*
 * Supplies the SessionTrace interface's Connect, Disconnect and Execute paths and its query bytes.
 * Every path joins the state identifier and the connection's spid property as {0}_{1}; for
 * example, "abc" and "57" give stateIdentifier=abc_57. Connect picks the Windows or
 * SQL-authentication pattern from winAuth. Command text is flattened by Utils.prepareQuery.
 */
package com.raldaro.adk.runtime.collector.oop;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.util.log.Log;

import java.text.MessageFormat;

public class SessionTraceOopCollector extends OutOfProcessCollectorHandler
{
   public static final String INTERFACE_NAME = "SessionTrace";

   public static final String WIN_AUTH_CONNECT_STRING = INTERFACE_NAME + "/Connect?stateIdentifier={0}_{1}&servername={2}&winauth=true";
   public static final String SQL_AUTH_CONNECT_STRING = INTERFACE_NAME + "/Connect?stateIdentifier={0}_{1}&servername={2}&winauth=false&username={3}&password={4}";
   public static final String DISCONNECT_STRING = INTERFACE_NAME + "/Disconnect?stateIdentifier={0}_{1}";
   public static final String EXECUTE_STRING = INTERFACE_NAME + "/Execute?stateIdentifier={0}_{1}&procedureName={2}&timeout={3}";

   private static final Log log = new Log(SessionTraceOopCollector.class);

   public SessionTraceOopCollector(Factory factory)
   {
      super(factory);
   }

   /**
    * @param connection
    * @return the full endpoint for a ${Connect} request
    */
   @Override
   protected String getConnectRequest(Connection connection)
   {
      // parseBoolean is true only for "true" in any letter case. A missing or any other value
      // selects the SQL-authentication pattern with user name and password.
      boolean winAuth = Boolean.parseBoolean(connection.getProperty("winAuth"));
      String connectRequest = null;
      if (winAuth)
      {
         // The spid is a separate argument that fills {1}, so it lands after the underscore.
         connectRequest = MessageFormat.format(WIN_AUTH_CONNECT_STRING,
            getStateIdentifier(connection),
            connection.getProperty("spid"),
            connection.getProperty("dbaddress"));
      }
      else
      {
         connectRequest = MessageFormat.format(SQL_AUTH_CONNECT_STRING,
            getStateIdentifier(connection),
            connection.getProperty("spid"),
            connection.getProperty("dbaddress"),
            connection.getProperty("username"),
            connection.getEncryptedProperty("password"));
      }
      return connectRequest;
   }

   /**
    * @param connection
    * @return the full endpoint for a ${Disconnect} request
    */
   @Override
   protected String getDisconnectRequest(Connection connection)
   {
      // Rebuilds the same identifier_spid pair as Connect, so a change to the spid property
      // between the two calls gives a different identifier.
      return MessageFormat.format(DISCONNECT_STRING, getStateIdentifier(connection),
         connection.getProperty("spid"));
   }

   @Override
   protected String getExecuteRequest(Connection connection, Command command)
   {
      // The command's full name becomes procedureName. The timeout is converted from milliseconds
      // to whole seconds by truncation (90000 gives 90, 1500 gives 1) and passed as a string, so
      // MessageFormat applies no locale grouping such as 1,234.
      return MessageFormat.format(EXECUTE_STRING,
         getStateIdentifier(connection),
         connection.getProperty("spid"),
         command.getFullName(),
         Long.toString(command.getTimeout() / 1000L));
   }

   @Override
   protected byte[] getQuery(Command command) throws ADKException
   {
      if (log.isTrace())
      {
         log.trace("getQuery(" + command.getFullName() + "):\n" + command.getCommandText());
      }
      // Multi-line text is joined into one &-separated line before UTF-8 encoding.
      return Utils.toBytes(Utils.prepareQuery(command.getCommandText()));
   }

   @Override
   protected String getInterfaceName()
   {
      return INTERFACE_NAME;
   }
}
