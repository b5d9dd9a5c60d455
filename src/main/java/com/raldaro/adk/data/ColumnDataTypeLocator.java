package com.raldaro.adk.data;

import com.raldaro.adk.data.column.Identifier;

/**
 * Locate the data type of a column with the specified identifier
 */
public interface ColumnDataTypeLocator {
  /**
   * What is returned for an identifier with no matching column is left to each implementation.
   */
  public DataType findColumnDataType(final Identifier identifier);
}
