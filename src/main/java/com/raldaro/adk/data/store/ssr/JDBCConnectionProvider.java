package com.raldaro.adk.data.store.ssr;

import java.sql.Connection;

/**
 * Supplies SSR connections and classifies duplicate-row errors. getConnection may return null, so
 * callers must check it.
 */
public interface JDBCConnectionProvider
{
  
  /**
   * Get connections to the SSR.
   * @return a connection or null if one was not available.
   */
  public Connection getConnection();
  
  /**
   * Determine if a JDBC SQLException indicated a duplicate row error.
   * @param errorCode coming from JDBC
   * @return whether the error code indicated a duplicate row in the SSR database
   */
  public boolean isDuplicateRowErrorCode(int errorCode);
  
}
