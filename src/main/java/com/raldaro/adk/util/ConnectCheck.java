/*
 * Checks that a SQL Server database can be reached from the command line, and can optionally run
 * one statement given inline and one read from a file. The constructor parses "-key=value" or
 * "/key=value" arguments into fields and sets valid only when every argument parsed. main then
 * calls check, which builds a JDBC URL from those fields with getConnectString, connects, runs any
 * SQL and prints each result row. All output and errors go to standard output.
 */
package com.raldaro.adk.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

/**
 *  This class check connectivity to a database.
 */
public class ConnectCheck {
	
	/**
	 * Loaded by name in check before the connection is opened.
	 */
	public static final String DRIVER_NAME = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

	private String host;
	private String port;
	private String instance;
	private String userName;
	private String password;
	private boolean integratedSecurity;
	private String databaseName;
	/**
	 * Set to true only as the constructor's last step, so it stays false after the usage text or a
	 * parameter error; main runs check only when it is true.
	 */
	private boolean valid = false;
	private boolean showURL = false;
	private String sql;
	private String sqlFile;
	/**
	 * When true, statements run with execute and nothing is printed; otherwise they run with
	 * executeQuery and every row is printed.
	 */
	private boolean executeOnly = false;
	
	public ConnectCheck(String[] params) {
		System.out.println();
		// With no arguments the usage text is printed and valid stays false, so nothing is
		// checked.
		if (params.length == 0) {
			System.out.println("Usage is:");
			System.out.println();
			System.out.println("ConnectCheck [-host=HostName] [-user=UserName] [-password=Passsword]  [-port=PortNumber] [-instance=InstanceName] [-database=DatabaseName] [-sql=SQLToExecute]");
			System.out.println();
			return;
		}
		for (String param: params) {
			// Keys are matched on the lower-cased copy, while the value is cut from the original
			// argument, so values keep their case.
			String lc = param.toLowerCase();
			int eq = param.indexOf('=');
			if (eq < 0) {
				System.out.println("Error: parameter " + param +  " must contain an equals sign '='");
				System.out.println();
				return;
			} else {
				// Swapping "/" for "-" keeps the length unchanged, so the index of '=' found in
				// param still lines up with lc.
				if (lc.startsWith("/")) {
					lc = "-" +  lc.substring(1);
				}
				if (!lc.startsWith("-")) {
					System.out.println("Error: parameter " + param +  " must start with a hyphen '-' or slash '/'");
					System.out.println();
					return;
				}
				String value = param.substring(eq+1);
				// This test stands apart from the else-if chain below; a "-user=" argument then
				// matches none of the chain's keys.
				if (lc.startsWith("-user=")) {
					userName = value;
				}
				if (lc.startsWith("-database=")) {
					databaseName = value;
				} else if (lc.startsWith("-password=")) {
					password = value;
				} else if (lc.startsWith("-host=")) {
					host = value;
				} else if (lc.startsWith("-instance=")) {
					instance = value;
				} else if (lc.startsWith("-port=")) {
					port = value;
				} else if (lc.startsWith("-show=")) {
					showURL = true;
				} else if (lc.startsWith("-sql=")) {
					sql = value;
				} else if (lc.startsWith("-sqlfile=")) {
					sqlFile = value;
				} else if (lc.startsWith("-execute=")) {
					executeOnly = true;
				}
			}
		}
		
		// Without a user name the URL asks for integrated security, and any password given is left
		// out of it.
		integratedSecurity = userName == null;
		
		valid = true;
	}
	
	private String getConnectString() {
		StringBuilder sb = new StringBuilder("jdbc:");
			sb.append("sqlserver");
		sb.append("://");
		sb.append(host);
		if (port != null) {
			sb.append(":").append(port);			
		}
		if (instance != null) {
			sb.append(";instanceName=").append(instance);
		}
		if (databaseName != null) {
			sb.append(";databaseName=").append(databaseName);
		}
		if (integratedSecurity) {
			sb.append(";integratedSecurity=true");
		} else {
			sb.append(";user=").append(userName);
			sb.append(";password=").append(password);
		}
		return sb.toString();
		
	}

	
	private void check() {
		try {
			// A load failure is only printed; the method still goes on to build the URL and call
			// DriverManager.
			Class.forName(DRIVER_NAME);
		} catch (ClassNotFoundException exception) {
			System.out.println("Error: Cannot load SQL Server JDBC driver due to " + exception);
			System.out.println();
		}
		String url = getConnectString();
		
		Connection connection= null;
		try {
			if (showURL) {
				System.out.println("Connecting using " + url + "\n");
			}
			connection = DriverManager.getConnection(url);
			connection.setAutoCommit(true);
			if (sql != null) {
				System.out.println();
				System.out.println("Executing " + sql + "\n");
				Statement statement = connection.createStatement();
				if (executeOnly) {
					statement.execute(this.sql);
				} else {
					// Rows are numbered from 1 and columns printed by JDBC's 1-based index, up to
					// the column count from the result metadata.
					ResultSet result = statement.executeQuery(sql);
					if (result != null) {
						ResultSetMetaData rsmd = result.getMetaData();
						int rownum = 1;
						while (result.next()) {
							System.out.println("Row " + rownum);
							for (int i=1; i<=rsmd.getColumnCount(); i++) {
								System.out.println("  Column " + i + " = " +  result.getObject(i));
							}
							System.out.println();
							rownum++;
						}
					}
				}
				connection.commit();
				System.out.println();
				System.out.println("Executed successfully.\n");
			}
			if (sqlFile != null) {
				System.out.println();
				System.out.println("Executing " + sqlFile + "\n");
				Statement statement = connection.createStatement();
				// The whole file is sent as one statement string, with its lines joined by
				// readFileContents.
				String sql = readFileContents(new File(sqlFile));
				if (executeOnly) {
					statement.execute(sql);
				} else {
					ResultSet result = statement.executeQuery(sql);
					if (result != null) {
						ResultSetMetaData rsmd = result.getMetaData();
						int rownum = 1;
						while (result.next()) {
							System.out.println("Row " + rownum);
							for (int i=1; i<=rsmd.getColumnCount(); i++) {
								System.out.println("  Column " + i + " = " +  result.getObject(i));
							}
							System.out.println();
							rownum++;
						}
					}
				}
				connection.commit();
				System.out.println();
				System.out.println("Executed successfully.\n");
			}
			// Reached only if every step above succeeded; any exception jumps to the catch, which
			// prints it with its stack trace.
			connection.close();
			System.out.println("A connection to the database was successfully made and then disconnected");
			System.out.println();
		} catch (Exception exception) {
			System.out.println("Error: Cannot connect to database due to " + exception);
			System.out.println();
			exception.printStackTrace();
		}
	}
	
	private static String readFileContents(File file) throws IOException {
		// Lines are joined with the platform line separator and no separator follows the last
		// line, so a file holding "a", "b" gives "a" + separator + "b".
		final String lineSeparator = System.getProperty("line.separator", "\n");

		final StringBuilder contents = new StringBuilder(16384);
		final BufferedReader bIn = new BufferedReader(new FileReader(file));
		String sIn = bIn.readLine();
		while (sIn != null) {
			contents.append(sIn);
			sIn = bIn.readLine();
			
			if (sIn != null) {
				contents.append(lineSeparator);
			}
		}
		bIn.close();
		return contents.toString();
	}

	/**
	 * The constructor prints the usage text or parameter errors itself, so main only has to test
	 * valid.
	 */
	public static void main(String[] params) {
		ConnectCheck cc = new ConnectCheck(params);
		if (cc.valid) {
			cc.check();
		}
	}
}
