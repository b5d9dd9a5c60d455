/*
 * Supplies the SQLAnalysisConnection interface's Connect and Disconnect paths and its query bytes.
 * Connect uses one of two patterns, chosen by the connection's winAuth property. Command text is
 * flattened by Utils.prepareQuery before UTF-8 encoding.
 */
package com.raldaro.adk.runtime.collector.oop;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.util.log.Log;

import java.text.MessageFormat;

public class SQLAnalysisOopCollector extends OutOfProcessCollectorHandler
{
   public static final String INTERFACE_NAME = "SQLAnalysisConnection";

   public static final String WIN_AUTH_CONNECT_STRING = INTERFACE_NAME + "/Connect?stateIdentifier={0}&servername={1}&winauth=true";
   public static final String CONNECT_STRING = INTERFACE_NAME + "/Connect?stateIdentifier={0}&servername={1}&winauth=false&username={2}&password={3}";
   public static final String DISCONNECT_STRING = INTERFACE_NAME + "/Disconnect?stateIdentifier={0}";
   private static final Log log = new Log(SQLAnalysisOopCollector.class);

   public SQLAnalysisOopCollector(Factory factory)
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
      // selects the form that carries a user name and password.
      boolean winAuth = Boolean.parseBoolean(connection.getProperty("winAuth"));
      String connectRequest = null;

      if (winAuth)
      {
         // The Windows-authentication form sends no credentials, only the state identifier and
         // server address.
         connectRequest = MessageFormat.format(WIN_AUTH_CONNECT_STRING,
            getStateIdentifier(connection),
            connection.getProperty("dbaddress"));
      }
      else
      {
         // Here winauth is fixed to false in the pattern, and the password comes from
         // getEncryptedProperty rather than getProperty.
         connectRequest = MessageFormat.format(CONNECT_STRING,
            getStateIdentifier(connection),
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
      // Only the state identifier is sent, the same one Connect used for this connection.
      return MessageFormat.format(DISCONNECT_STRING, getStateIdentifier(connection));
   }

   @Override
   protected byte[] getQuery(Command command) throws ADKException
   {
      if (log.isTrace())
      {
         log.trace("getQuery(" + command.getFullName() + "):\n" + command.getCommandText());
      }
      // For example, "Proc\nA=1\nB=" becomes "Proc&A=1", because the empty B is dropped.
      return Utils.toBytes(Utils.prepareQuery(command.getCommandText()));
   }

   @Override
   protected String getInterfaceName()
   {
      return INTERFACE_NAME;
   }

}
