/*
 * Supplies the SQL Server specifics of the playback connection pool: it stores named connection
 * properties, builds the JDBC URL from them and classifies SQL errors for the base pool.
 * Properties arrive through setProperties or setConnectionProperty, and both paths feed one
 * synchronized switch that also resets the last connect attempt time. getConnectString splits an
 * optional port from the host or instance and decrypts the stored password, producing either a
 * masked form for logging or a full form carrying the application name and label. The application
 * name also decides canUpgradeOrWrite, while checkForDuplicateDS picks the query returned by
 * getCountDSSQL.
 */
package com.raldaro.adk.data.store.playback;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.security.Encryptor;

import java.sql.SQLException;
import java.util.BitSet;
import java.util.Map;

public class SQLServerConnectionPool extends PlaybackConnectionPool
{
	/** SQL Server error code for when a duplicate key is attempted to be inserted. */
	public static final int SQL_DUPLICATE_ERROR_CODE = 2627;

	public static final String PLAYBACK_APPLICATION_NAME = "Spotlight Diagnostic Server";

	/** sql server connection error codes. */
	private static final int[] SQL_CONNECTION_ERRORS = { 17832, 17825, 17824, 10058, 10054, 10053,
			1608, 232, 109, 10008, 10010, 10018, 10025, 233, 64, 3989 };

	/**
	 * Built once by an instance initializer so isFatalError can test an error code with a single
	 * bit lookup.
	 */
	private static final BitSet sqlConnectionErrors = new BitSet()
	{
		{
			for (int i : SQL_CONNECTION_ERRORS)
			{
				set(i);
			}
		}
	};

	private static final Log log = new Log(SQLServerConnectionPool.class);

	/**
	 * Fixed at TRUE, so isEnabled returns true; the ENABLED property has no case in the switch and
	 * only resets the connect time.
	 */
	private final Boolean enabled = Boolean.TRUE; // playback is always allowed.
	private String host;
	private String instance; // optional
	private String databaseName;
	private boolean integratedSecurity;
	private String userName;
	private String password;
	private String applicationName;
	/**
	 * setProperties visits every property, so a missing value leaves this TRUE and leaves
	 * applicationName at the default name.
	 */
	private Boolean checkForDuplicateDS;

	public SQLServerConnectionPool(Agent agent, Map<String, String> properties)
	{
		super(agent, properties);
	}

	@Override
	public boolean isConnectionProperty(String propertyName)
	{
		return ConnectionProperty.findByName(propertyName) != null;
	}

	@Override
	public void setProperties(Map<String, String> properties)
	{
		// Every enum constant is applied, so properties absent from the map become null or their
		// default, replacing earlier values.
		for (ConnectionProperty property : ConnectionProperty.values())
		{
			setConnectionProperty(property,	properties.get(property.getPropertyName()));
		}

		if (log.isDebug())
		{
			// write to debug log
			log.debug("Connection Properties: enabled=["
					+ enabled
					+ " host=["
					+ host
					+ "]"
					+ " instance="	+ instance
					+ " databaseName=" + databaseName
					+ " userName=" + userName
					+ " password="	+ "******"
					+ " integratedSecurity="	+ Boolean.toString(integratedSecurity));
		}
	}

	@Override
	protected String getDatabaseName()
	{
		return this.databaseName;
	}

	@Override
	public void setConnectionProperty(String name, String value)
	{
		// Unknown names are ignored, and matching ignores case.
		ConnectionProperty property = ConnectionProperty.findByName(name);
		if (property != null) 
		{
			setConnectionProperty(property, value);			
		}		
	}
	
	private synchronized void setConnectionProperty(ConnectionProperty property, String value)
	{
		switch (property)
		{
			case HOST:
				this.host = value;
				break;
			case INSTANCE:
				this.instance = value;
				break;
			case DATABASENAME:
				this.databaseName = value;
				break;
			case USERNAME:
				this.userName = value;
				break;
			case PASSWORD:
				this.password = value;
				break;
			case INTEGRATED_SECURITY:
				// parseBoolean gives false for null and for anything other than "true" in any
				// letter case.
				this.integratedSecurity = Boolean.parseBoolean(value);
				break;
			case APPLICATION_NAME:
				if (value == null)
				{
					this.applicationName = PLAYBACK_APPLICATION_NAME;
				}
				else
				{
					this.applicationName = value;
				}
				break;
			case CHECK_FOR_DUPLICATE_DIAGNOSTIC_SERVER:
				if (value == null)
				{
					this.checkForDuplicateDS = Boolean.TRUE;
				}
				else
				{
					this.checkForDuplicateDS = Boolean.valueOf(value);
				}
				break;
			default:
				break;
		}

		// as soon as property value changes, we should check for a connection
		// nb property could be reset to null, which will invalidate connection properties
		resetLastConnectAttemptTime();

		if (log.isDebug())
		{
			log.debug("setConnectionProperty: " + property + "=" + value);
		}
	}

	@Override
	public boolean isEnabled()
	{
		return this.enabled != null && this.enabled.booleanValue();
	}

	@Override
	public boolean isConfigured()
	{
		// Checks the required settings in order and reports only the first one missing. Instance,
		// password and application name are optional; host must be non-empty, while the database
		// name only has to be non-null; a user name is required only without integrated security.
		if (this.enabled != null && !this.enabled) return true;

		ConnectionProperty unconfigured = null;
		if (this.enabled == null)
		{
			unconfigured = ConnectionProperty.ENABLED;
		}
		else if (Strings.isNullOrEmpty(this.host))
		{
			unconfigured = ConnectionProperty.HOST;
		}
		else if (this.databaseName == null)
		{
			unconfigured = ConnectionProperty.DATABASENAME;
		}
		else if (!this.integratedSecurity && Strings.isNullOrEmpty(this.userName))
		{
			unconfigured = ConnectionProperty.USERNAME;
		}

		if (unconfigured != null && log.isDebug())
		{
			log.debug("connection pool is not configured: missing [" + unconfigured + "]");
		}
		return unconfigured == null;
	}

	@Override
	protected synchronized String getConnectString(boolean visible, String label)
	{
		StringBuilder sb = new StringBuilder("jdbc:sqlserver://");

		String portStr = null;

		// a port may follow the host or the instance, separated by ',' or ':'
		String hostStr = this.host;		
		if (hostStr != null)
		{
			hostStr = hostStr.replace(',',':');
			
			int idx = hostStr.indexOf(':');
			if (idx > -1)
			{
				portStr = hostStr.substring(idx + 1);
				hostStr = hostStr.substring(0,idx);
			}
		}
		
		String instanceStr = this.instance;
		if (instanceStr != null)
		{
			instanceStr = instanceStr.replace(',',':');

			int idx = instanceStr.indexOf(':');
			if (idx > -1)
			{
				if (portStr == null)
				{
					portStr = instanceStr.substring(idx + 1);
				}
				instanceStr = instanceStr.substring(0,idx);
			}
		}
		
		if (portStr != null)
		{
			hostStr = hostStr + ":" + portStr;
		}
		
		sb.append(hostStr);

		if (!Strings.isNullOrEmpty(instanceStr)) sb.append(";instanceName=").append(instanceStr);
		sb.append(";databaseName=").append(this.databaseName);
		if (this.integratedSecurity)
		{
			sb.append(";integratedSecurity=true");
		}
		else
		{
			sb.append(";user=").append(this.userName);

			String pw = null;
			try
			{
				Encryptor encryptor = Encryptor.getInstance();
				pw = encryptor.decrypt(this.password);
			}
			catch (ADKException ae)
			{
				log.warn("unable to decrypt password for connection: " + sb.toString(), ae);
				pw = "???";
			}

			sb.append(";password=");
			// In the visible form, each decrypted character becomes one asterisk (a failed decrypt
			// gives "???", so three asterisks), and the application name and label are left out.
			if (!visible)
				sb.append(pw);
			else
				for (int n = pw.length(); n > 0; n--)
					sb.append('*');
		}
		
		if (!visible)
		{
			sb.append(";responseBuffering=adaptive");			
			
			sb.append(";applicationName=");			
			sb.append(this.applicationName);			
			
			// getCountDSSQL looks for program names starting with the default application name
			// followed by " (Playback <action>", which this suffix produces when the label begins
			// with "Playback <action>".
			if (label != null)
			{
				sb.append(" (").append(label).append(')');
			}
		}		

		// only the masked form is logged, the other one holds the plain password
		if (log.isDebug() && visible) log.debug("getConnectString: " + sb);
		return sb.toString();
	}

	@Override
	public String getUserConnectString(boolean showAuthentication)
	{
		// Human-readable target: host "db01", instance "inst" and user "reporter" without
		// integrated security give "db01\inst as the user reporter"; an empty host yields the
		// empty string.
		StringBuilder sb = new StringBuilder(this.host == null ? "" : this.host);
		if (!Strings.isNullOrEmpty(this.host))
		{
			if (!Strings.isNullOrEmpty(this.instance))
				sb.append('\\').append(this.instance);

			if (showAuthentication)
			{
				if (this.integratedSecurity)
				{
					sb.append(" as the Diagnostic Server user");
				}
				else
				{
					sb.append(" as the user ").append(this.userName);
				}
			}
		}
		return sb.toString();
	}

	@Override
	protected String getDriverName()
	{
		return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	}

	@Override
	public boolean isDuplicateKeyException(SQLException exception)
	{
		// Compares only the vendor error code, not the SQL state.
		return exception.getErrorCode() == SQL_DUPLICATE_ERROR_CODE;
	}

	@Override
	protected String getCountDSSQL(PlaybackDataTable.DatabaseAction action)
	{
		// When enabled, counts sessions on this database whose program name marks a writer for the
		// same action; the database name is spliced into the SQL text, so it is escaped first.
		// When disabled, "select 1" yields a constant in place of a count.
		if (this.checkForDuplicateDS)
		{
			return "select count(*) from master..sysprocesses p "
					+ "inner join master..sysdatabases d on d.dbid = p.dbid "
					+ "where d.name = '"
					+ escapeStringLiteral(this.databaseName)
					+ "' and p.program_name like '" + PLAYBACK_APPLICATION_NAME + " (Playback " + action + "%'";
		}
		else
		{
			return "select 1";
		}
	}

	private static String escapeStringLiteral(String value)
	{
		// Doubles each single quote, e.g. O'Brien becomes O''Brien; null stays null.
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	protected boolean canUpgradeOrWrite()
	{
		// A custom name set through the applicationName property makes this return false.
		return PLAYBACK_APPLICATION_NAME.equals(this.applicationName);
	}

	@Override
	public boolean isFatalError(Exception exception)
	{
		// null is not fatal and any non-SQL exception is; a SQL error is fatal when its code is in
		// the connection-error set or its message mentions a closed statement.
		if (exception == null) return false;

		if (exception instanceof SQLException)
		{
			SQLException sqlException = (SQLException) exception;

			// if connection error, then return fatal
			if (sqlConnectionErrors.get(sqlException.getErrorCode())) return true;

			// a closed statement is also treated as fatal
			return (sqlException.getMessage() != null && sqlException.getMessage().contains("statement is closed"));
		}
		else
		{
			// if this is a non-sql exception, then assume connection is invalid
			return true;
		}
	}

	@Override
	public boolean isFatalButIgnorableError(Exception exception)
	{
		// Among SQL errors only code 3989 qualifies, and that code is also in the fatal
		// connection-error set; every non-SQL exception qualifies as well.
		if (exception == null) return false;

		if (exception instanceof SQLException)
		{
			SQLException sqlException = (SQLException) exception;

			// error 3989 is fatal for the connection but can be ignored
			if (sqlException.getErrorCode() == 3989)
			{
				return true;
			}
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Names are stored in lower case and findByName ignores case, so "HOST", "Host" and "host" all
	 * match; setProperties looks up map keys with the lower-cased name, so it finds only keys
	 * written in lower case.
	 */
	public enum ConnectionProperty
	{
		ENABLED("playbackEnabled"),
		HOST("host"),
		INSTANCE("instance"),
		APPLICATION_NAME("applicationName"),
		DATABASENAME("databaseName"),
		USERNAME("username"),
		PASSWORD("password"),
		CHECK_FOR_DUPLICATE_DIAGNOSTIC_SERVER("checkForDuplicateDS"),
		INTEGRATED_SECURITY("integratedSecurity");

		private String propertyName;

		public static ConnectionProperty findByName(String propertyName)
		{
			for (ConnectionProperty property : ConnectionProperty.values())
			{
				// A null name never matches, so findByName(null) returns null.
				if (property.propertyName.equalsIgnoreCase(propertyName))
				{
					return property;
				}
			}
			return null;
		}
		
		ConnectionProperty(String propertyName)
		{
			this.propertyName = propertyName.toLowerCase();
		}

		public String getPropertyName()
		{
			return propertyName;
		}
	}

	public SQLServerConnectionPoolTestAccessor getSQLServerConnectionPoolTestAccessor()
	{
		return new SQLServerConnectionPoolTestAccessor();
	}

	/**
	 * Read-only view of the current field values for tests; the no-argument getConnectString
	 * delegates to the base pool's variant.
	 */
	public class SQLServerConnectionPoolTestAccessor
	{

		//@formatter:off
		public Boolean getEnabled()				{ return enabled; }

        public String getHost()                 { return host; }

        public String getInstance()             { return instance; }

        public String getDatabaseName()         { return databaseName; }

        public boolean isIntegratedSecurity()   { return integratedSecurity; }

        public String getUserName()             { return userName; }

        public String getPassword()             { return password; }

        public String getConnectString()        { return SQLServerConnectionPool.this.getConnectString(); }

        public String getConnectString(boolean visible, String label) { return SQLServerConnectionPool.this.getConnectString(visible, label); }

        //@formatter:on

	}
}
