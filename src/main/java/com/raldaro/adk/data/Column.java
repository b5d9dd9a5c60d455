package com.raldaro.adk.data;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;

import java.io.IOException;

/**
 * Represents the arrays of values returned by check methods.
 * 
 */
public interface Column extends Storable {

  /**
   * Each name here also appears in STANDARD_COLUMNS, and the first two also appear in
   * STATUS_COLUMNS.
   */
  public static final String ERROR_CODE = "_errorcode";
  public static final String ERROR_TEXT = "_errortext";
  public static final String EXECUTION_TIME = "_executetime";
  public static final String EXIT = "_exit";
  public static final String ARGUMENTS = "_arguments";
  /**
   * All standard column names start with _. STANDARD_COLUMNS_WITHOUT_ARGUMENTS is the same list
   * minus ARGUMENTS, so keep the two in step when adding a column.
   */
  public static final String[] STANDARD_COLUMNS = { ERROR_CODE, ERROR_TEXT,
      EXECUTION_TIME, EXIT, ARGUMENTS };
  public static final String[] STANDARD_COLUMNS_WITHOUT_ARGUMENTS = { ERROR_CODE, ERROR_TEXT,
    EXECUTION_TIME, EXIT};
  
  
  /**
   * Starts with _ like the standard column names, unlike AVAILABILITY_TABLE_NAME.
   */
  public static final String STATUS_TABLE_NAME = "_status";
  
  public static final String AVAILABILITY_TABLE_NAME = "availability";
  public static final String DEFINITION_PATH = "definitionPath";
  public static final String DISPLAY_NAME = "displayName";
  public static final String FIRST_RAISED = "firstRaised";
  public static final String KEY = "key";
  public static final String KEYWORD = "keyword";
  public static final String LAST_RAISED = "lastRaised";
  public static final String NAME = "name";
  /**
   * The string value, not the constant's name, is the column name used.
   */
  public static final String OCCURENCES = "occurrences";
  public static final String PACKAGE = "package";
  public static final String SEVERITY = "severity";
  public static final String STATUS = "status";
  public static final String TYPE = "type";
  public static final String SNOOZED = "snoozed";
  public static final String SNOOZED_BY = "snoozedBy";
  public static final String SNOOZED_UNTIL = "snoozedUntil";
  public static final String ACKNOWLEDGED = "acknowledged";
  public static final String ACKNOWLEDGED_BY = "acknowledgedBy";
  public static final String ACKNOWLEDGED_COMMENT = "acknowledgedComment";
  public static final String REQUIRES_ACKNOWLEDGEMENT = "requiresAcknowledgement";
  public static final String TIME_ACKNOWLEDGED = "timeAcknowledged";
  public static final String TIME_CONDITION_CLEARED = "timeConditionCleared";
  /**
   * Mixes ERROR_CODE and ERROR_TEXT, which start with _, with the plain status names. Any code
   * that reads this array by position depends on this order.
   */
  public static final String[] STATUS_COLUMNS = {
    NAME, DISPLAY_NAME, TYPE, 
    PACKAGE, SEVERITY, ERROR_CODE, 
    ERROR_TEXT, KEY, KEYWORD, 
    FIRST_RAISED, LAST_RAISED, OCCURENCES,
    SNOOZED, SNOOZED_BY, SNOOZED_UNTIL,
    ACKNOWLEDGED, ACKNOWLEDGED_BY, ACKNOWLEDGED_COMMENT,
    REQUIRES_ACKNOWLEDGEMENT, TIME_ACKNOWLEDGED, TIME_CONDITION_CLEARED};

  /**
   * The two values differ, -1 and 0, so an unset timestamp can be told apart from one that is not
   * overridden. Real timestamps must avoid both values.
   */
  public static final long NO_TIMESTAMP_SET = -1l;
  public static final long TIMESTAMP_NOT_OVERRIDDEN = 0l;
  
  /**
   * set Column Name
   * 
   * @param name
   */
  public void setName(final String name);
  
  /**
   * get Column Name
   * 
   * @return Column Name
   */
  public String getName();
  
  /**
   * set Data Type
   * 
   *
   * @param dataType
   */
  public void setDataType(DataType dataType);

  /**
   * get Data Type
   * 
   * @return Data Type
   */
  public DataType getDataType();
  
  /**
   * Get data type as integer
   *
   * @return
   */
  public int getDataTypeAsInt();

  /**
   * has column been flagged as a key column?
   * 
   * @return true or false
   */
  public boolean isKeyColumn();

  /**
   * Get the timestamp for a column.
   * 
   * @return timestamp for column.
   */
  public long getTimeStamp();

  /**
   * Set the timestamp for a column.
   * 
   * @param timestamp for the column.
   */
  public void setTimeStamp(final long timestamp);

  /**
   * How big is the Column?
   * 
   * @return the size
   */
  public int size();

  /**
   * addValue
   * 
   * @param value
   *          the column cell value
   */
  public void addValue(Object value);

  /**
   * addValue
   * 
   * @param value
   *          the column cell value
   */
  public void addDoubleValue(double value);

  /**
   * adds a string representation of a value, attempting to coerce the value
   * into correct internal representation
   * 
   * @param value
   */
  public void addValueAndCoerce(String value);

  /**
   * Get Value from Column
   * 
   * @param index
   *          - 0 indexed
   * @return the value
   */
  public Object getValue(int index);

  /**
   * Get Value from Column
   * 
   * @param index
   *          - 0 indexed
   * @return the value
   */
  public long getLongValue(int index);

  /**
   * Get Value from Column
   * 
   * @param index
   *          - 0 indexed
   * @return the value
   */
  public double getDoubleValue(int index);

  /**
   * Get Value from Column
   * 
   * @param index
   *          - 0 indexed
   * @return the value
   */
  public boolean getBooleanValue(int index);

  /**
   * Get value as string
   * 
   * @param index
   *          - 0 indexed
   * @return the value
   */
  public String getStringValue(int index);

  /**
   * is an element null
   * 
   * @param index
   *          - 0 indexed
   * @return true or false
   */
  public boolean isNull(int index);

  /**
   * Does the column represent numeric values?
   * 
   * @return true or false
   */
  public boolean isNumericColumnType();
  
  /**
   * Does the column represent integer values?
   * 
   * @return true or false
   */
  public boolean isIntegerColumnType();
   
  /**
   * find data value
   * 
   * @param value
   *          - search string
   * @return location of data value (0 indexed) or -1 if not found
   */
  public int findRow(String value);

  /**
   * Get the size of this column in bytes. (Strings are two bytes per char,
   * Longs are 8 bytes etc)
   * 
   * @return size of this column
   */
  public long getRawDataSize();

  /**
   * Get the value of a Column element as an XML compatible string
   * 
   * @param index
   *          index of element in Column
   * @return the XML compatible string
   */
  public String getXMLCompatibleStringValue(int index);

  /**
   * is this Column immutable / mutable
   * 
   * @return true or false
   */
  public boolean isMutable();

  /**
   * is this Column normalised
   * 
   * @return true or false
   */
  public boolean isNormalised();

  /**
   * set Column and its Tables to normalised or otherwise
   * 
   * @param normalised
   */
  public void setNormalised(boolean normalised);

  /**
   * save Column state
   * 
   * @param outputter
   */
  public void store(DataOutputter outputter) throws IOException;

  /**
   * read Column state
   * 
   * @param inputter
   */
  public void read(DataInputter inputter) throws IOException;

  /**
   * @return JSON object of Column state
   */
  public ObjectNode toJSON() throws JsonProcessingException, IOException;

  /**
   * returns the JSON formatted value at 'index'
   * 
   * @param index
   * @return JSON formatted value
   */
  public abstract String getJSONValue(int index);

}
