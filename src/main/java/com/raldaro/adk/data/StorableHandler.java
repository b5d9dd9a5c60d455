package com.raldaro.adk.data;

import com.raldaro.adk.ADKException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Provides {@link com.raldaro.adk.data.Storable} handling operations 
 * as a complement to the {@link com.raldaro.adk.data.Storable} interface itself
 */
public interface StorableHandler<Type extends Storable>
{
	/**
	 * Perform operation that is implementation and object-dependent
	 * @param storable the object
	 * @throws SQLException 
	 * @throws ADKException 
	 * @throws IOException 
	 */
	void handle(Type storable) throws SQLException, ADKException, IOException;
	/**
	 * Commit any data changes
	 * @throws SQLException 
	 * @throws ADKException 
	 */
	void commit() throws SQLException, ADKException;
	/**
	 * Allocate a PreparedStatement for an SQL statement
	 * @param sql the SQL
	 * @return the prepared statement
	 * @throws SQLException
	 */
	public PreparedStatement getPreparedStatement(String sql) throws SQLException;

}
