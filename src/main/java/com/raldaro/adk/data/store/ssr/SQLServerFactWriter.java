/*
 * Reads SQL Server connection settings from a property map and builds a JDBC connect string from
 * them, either a usable one or a masked one for display. It also sorts SQLExceptions into
 * duplicate-row errors and connection errors. It supplies the driver name and database name
 * through overrides of FactWriter.
 */
package com.raldaro.adk.data.store.ssr;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.security.Encryptor;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

/**
 * A SQLServerFactWriter writes Facts to the SQLServer SSR.
 */
public class SQLServerFactWriter extends FactWriter
{
  private static final String DRIVER_NAME = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
  private static final int ERROR_CODE_DUPLICATE_ROW = 2601;
  // Must stay sorted: searched with Arrays.binarySearch
  private static final int[] CONNECTION_ERROR_CODES =
  {
    64,     // ERROR_NETNAME_DELETED
    109,    // ERROR_BROKEN_PIPE  
    232,    // ERROR_NO_DATA 'the pipe is being closed'
    233,    // ERROR_PIPE_NOT_CONNECTED 'no process on the other end of the pipe'
    1608,
    10008,
    10010,
    10018,
    10025,
    10053,  // WSAECONNABORTED
    10054,  // WSAECONNRESET
    10058,
    17824,
    17825,
    17832
  };
  private static final Log log = new Log(SQLServerFactWriter.class);
  
  public static final String COMMUNICATIONS_ERROR = "08S01";

  private String userName;
  private String host;
  private String password;
  private String instance;
  /**
   * Boolean.parseBoolean gives false for a missing value or any text other than "true" in any
   * case. A false value sends getConnectString down the user and password path.
   */
  private boolean integratedSecurity;
  private String databaseName;

  public SQLServerFactWriter(Agent agent, SSRService ssr)
  {
    super(agent, ssr);
  }
  
  @Override
  public void setProperties(Map<String, String> properties)
  {
    // A missing key leaves its field null. Only host is checked by isConnectionConfigured.
    userName = properties.get("username");
    host = properties.get("host");
    instance = properties.get("instance");
    databaseName = properties.get("databaseName");
    password = properties.get("password");
    integratedSecurity = Boolean.parseBoolean(properties.get("integratedSecurity"));
    // The password is logged only as a mask, never as its value.
    if (log.isDebug())
    {
      log.debug("Connection Properties: host=" + (Strings.isNullOrEmpty(host) ? "null or empty" : host)
                + " instance=" + (Strings.isNullOrEmpty(instance) ? "null or empty" : instance)
                + " databaseName=" + (Strings.isNullOrEmpty(databaseName) ? "null or empty" : databaseName)
                + " userName=" + (Strings.isNullOrEmpty(userName) ? "null or empty" : userName)
                + " password=" + (Strings.isNullOrEmpty(password) ? "null or empty" : "******")
                + " integratedSecurity=" + Boolean.toString(integratedSecurity));
    }
  }

  @Override
  protected boolean isConnectionConfigured()
  {
    return !Strings.isNullOrEmpty(host);
  }

  @Override
  public String getConnectString(boolean displayOnly)
  {
    StringBuilder sb = new StringBuilder("jdbc:");
    sb.append("sqlserver://");
    String portStr = null;
    String hostStr = host;
    if (hostStr != null)
    {
      // Coerce the host string to use a colon instead of comma separator between server and port
      hostStr = hostStr.replace(',', ':');
      int idx = hostStr.indexOf(':');
      if (idx > -1)
      {
        portStr = hostStr.substring(idx + 1);
        hostStr = hostStr.substring(0, idx);
      }
    }
    String instanceStr = instance;
    if (instanceStr != null)
    {
      // Coerce the instance string to use a colon instead of comma separator between server and port
      instanceStr = instanceStr.replace(',', ':');
      int idx = instanceStr.indexOf(':');
      if (idx > -1)
      {
        // A port given in host takes priority over one given in instance.
        if (portStr == null)
        {
          portStr = instanceStr.substring(idx + 1);
        }
        instanceStr = instanceStr.substring(0, idx);
      }
    }
    // Now assemble the correct connection string
    if (portStr != null)
    {
      hostStr = hostStr + ":" + portStr;
    }
    sb.append(hostStr);
    if (!Strings.isNullOrEmpty(instanceStr))
    {
      sb.append(';').append("instanceName").append('=').append(instanceStr);
    }
    if (!Strings.isNullOrEmpty(databaseName))
    {
      sb.append(';').append("databaseName").append('=').append(databaseName);
    }
    if (integratedSecurity)
    {
      sb.append(';').append("integratedSecurity").append('=').append("true");
    }
    else
    {
      // userName is appended as it is, even when it was never set.
      sb.append(';').append("user").append('=').append(userName);
      String pw = null;
      try
      {
        Encryptor encryptor = Encryptor.getInstance();
        // The configured password is held encrypted and is decrypted on each call.
        pw = encryptor.decrypt(password);
      }
      catch (ADKException ae)
      {
        log.warn("unable to decrypt password for connection: " + sb.toString(), ae);
        // Lets the string still be built after a failed decrypt. In display mode this placeholder
        // shows as three asterisks.
        pw = "???";
      }
      sb.append(';').append("password").append('=');
      if (!displayOnly)
      {
        sb.append(pw);
      }
      else
      {
        // Masks the password with one '*' per character, so "secret" shows as six asterisks and
        // its length stays visible.
        for (int n=pw.length(); n>0; n--)
        {
          sb.append('*');
        }
      }
    }
    // The application name appears only in the string used to connect, not in the display form.
    if (!displayOnly)
    {
      sb.append(';').append("applicationName").append('=').append("Spotlight Diagnostic Server (Repository WRITE)");
    }
    return sb.toString();
  }

  @Override
  protected String getDriverName()
  {
    return DRIVER_NAME;
  }
  
  @Override
  protected String getDatabaseName()
  {
    return databaseName;
  }
  
  @Override
  public boolean isDuplicateRowErrorCode(int errorCode)
  {
    return errorCode == ERROR_CODE_DUPLICATE_ROW;
  }

  @Override
  public boolean isConnectionError(SQLException sqlException)
  {
    // Check actual error code
    int errorCode = sqlException.getErrorCode();
    // binarySearch returns a non-negative index only on an exact match in the array.
    if (Arrays.binarySearch(CONNECTION_ERROR_CODES, errorCode) >= 0)
    {
      return true;
    }

    // Check sql state. 08S01 associated with any type of communication error.
    if (COMMUNICATIONS_ERROR.equals(sqlException.getSQLState()))
    {
      return true;
    }
    return false;
  }
}
