/*
 * Supplies the Replication interface's Connect and Disconnect paths, built from connection
 * properties, and turns a command's text into query bytes. It does this by overriding the hooks of
 * OutOfProcessCollectorHandler. Command text goes through Utils.prepareQuery, so multi-line text
 * becomes one &-joined line.
 */
package com.raldaro.adk.runtime.collector.oop;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.util.log.Log;

import java.text.MessageFormat;

public class ReplicationCollector extends OutOfProcessCollectorHandler
{
   public static final String INTERFACE_NAME = "Replication";

   public static final String CONNECT_STRING = INTERFACE_NAME + "/Connect?stateIdentifier={0}&servername={1}&winauth={2}&username={3}&password={4}";
   public static final String DISCONNECT_STRING = INTERFACE_NAME + "/Disconnect?stateIdentifier={0}";
   private static final Log log = new Log(ReplicationCollector.class);

   public ReplicationCollector(Factory factory)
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
      // remove white spaces from connection string
      String dbAddress = connection.getProperty("dbaddress");
      if(dbAddress != null && dbAddress.contains(" "))
      {
         // Every space is removed, so "my server,1433" becomes "myserver,1433".
         dbAddress = dbAddress.replace(" ", "");
      }
      // MessageFormat fills the five placeholders in order and writes a null property as the text
      // null; for example, an unset winAuth gives winauth=null.
      String connectString = MessageFormat.format(CONNECT_STRING,
         getStateIdentifier(connection),
         dbAddress,
         connection.getProperty("winAuth"),
         connection.getProperty("username"),
         connection.getEncryptedProperty("password"));

      if (log.isDebug())
      {
         log.debug("getConnectRequest(" + connection + ") returned " + connectString);
      }

      return connectString;
   }

   /**
    * @param connection
    * @return the full endpoint for a ${Disconnect} request
    */
   @Override
   protected String getDisconnectRequest(Connection connection)
   {
      return MessageFormat.format(DISCONNECT_STRING, getStateIdentifier(connection));
   }

   @Override
   protected byte[] getQuery(Command command) throws ADKException
   {
      if (log.isTrace())
      {
         log.trace("getQuery(" + command.getFullName() + "):\n" + command.getCommandText());
      }
      // Multi-line command text is joined into one &-separated line, then encoded as UTF-8.
      return Utils.toBytes(Utils.prepareQuery(command.getCommandText()));
   }

   @Override
   protected String getInterfaceName()
   {
      return INTERFACE_NAME;
   }
}
