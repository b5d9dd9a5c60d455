package com.raldaro.adk.runtime.collector.oop;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.ConnectionType;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.util.log.Log;

import java.text.MessageFormat;
import java.util.Map;

public class TSQLOopCollector extends OutOfProcessCollectorHandler
{
   public static final String INTERFACE_NAME = "SQLServerConnection"; 
   public static final String CONNECT_STRING = "/Connect?stateIdentifier={0}&servername={1}&winauth={2}&username={3}&password={4}&databaseName={5}&auxiliary={6}";
   public static final String DISCONNECT_STRING = "/Disconnect?stateIdentifier={0}";
   private static final Log log = new Log(TSQLOopCollector.class);

   public TSQLOopCollector(Factory factory)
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
         dbAddress = dbAddress.replace(" ", "");
      }
      String databaseName = connection.getProperty("databaseName");
      if (databaseName == null)
      {
         databaseName = "";      
      }
      
      String connectString = MessageFormat.format(
         getInterfaceName()+CONNECT_STRING,
         getStateIdentifier(connection),
         dbAddress,
         connection.getProperty("winAuth"),
         connection.getProperty("username"),
         connection.getEncryptedProperty("password"),
         databaseName,
         Boolean.toString(connection.getConnectionType() == ConnectionType.ON_DEMAND_AUXILIARY)
         );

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
      return MessageFormat.format(getInterfaceName()+DISCONNECT_STRING, getStateIdentifier(connection));
   }

   /**
    * Return the command text as UTF-8 bytes, unchanged.
    * 
    * @param command
    *       the command to prepare
    * @return the query
    */
   @Override
   protected byte[] getQuery(Command command) throws ADKException
   {
      if (log.isTrace())
      {
         log.trace("getQuery(" + command.getFullName() + "):\n" + command.getCommandText());
      }

      return Utils.toBytes(command.getCommandText());
   }


   @Override
   /**
    * Return the arguments whose names do not start with '_' as UTF-8 bytes.
    * Each argument is written as name, value and data type, every field
    * preceded by the command delimiter; the first character is removed.
    */
   protected byte[] getArguments(Command command) throws ADKException
   {
      if (log.isTrace())
      {
         log.trace("getArguments(" + command.getFullName() + "):\n" + command.getArguments());
      }

      Map<String, Argument> map = command.getArguments();
      StringBuilder arguments = new StringBuilder();
      for (Argument arg : map.values())
      {
         if (!arg.getName().startsWith("_"))
         {
            arguments.append("");
            arguments.append(arg.getName());
            arguments.append("");
            arguments.append(arg.getValue());
            arguments.append("");
            arguments.append(arg.getDataType());
         }
      }

      if (arguments.length() > 0)
      {
         arguments.deleteCharAt(0); // remove first delimiter for prettyness
      }

      return Utils.toBytes(arguments.toString());
   }

   @Override
   protected String getInterfaceName()
   {
      return INTERFACE_NAME;
   }

}
