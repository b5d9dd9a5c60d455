/*
 * Supplies the VMWare interface's Connect and Disconnect paths and its query bytes. Connect reads
 * the address property, not dbaddress, and always asks for SSL. Command text is flattened by
 * Utils.prepareQuery before UTF-8 encoding.
 */
package com.raldaro.adk.runtime.collector.oop;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.util.log.Log;

import java.text.MessageFormat;

public class VMWareCollector extends OutOfProcessCollectorHandler
{
   public static final String INTERFACE_NAME = "VMWare";

   public static final String CONNECT_STRING = INTERFACE_NAME + "/Connect?stateIdentifier={0}&servername={1}&username={2}&password={3}&useSSL={4}";
   public static final String DISCONNECT_STRING = INTERFACE_NAME + "/Disconnect?stateIdentifier={0}";
   private static final Log log = new Log(ReplicationCollector.class);

   public VMWareCollector(Factory factory)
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
      String address = connection.getProperty("address");
      if(address != null && address.contains(" "))
      {
         // Every space is removed, so "host name" becomes "hostname".
         address = address.replace(" ", "");
      }
      // There is no winauth parameter here; useSSL is always the literal "true" whatever the
      // connection properties say.
      String connectString = MessageFormat.format(CONNECT_STRING,
         getStateIdentifier(connection),
         address,
         connection.getProperty("username"),
         connection.getEncryptedProperty("password"),
         "true");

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
      // Only the state identifier is sent, the same one Connect used.
      return MessageFormat.format(DISCONNECT_STRING, getStateIdentifier(connection));
   }

   @Override
   protected String getInterfaceName()
   {
      return INTERFACE_NAME;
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

}
