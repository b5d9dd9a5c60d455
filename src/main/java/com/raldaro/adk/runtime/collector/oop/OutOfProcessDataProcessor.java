package com.raldaro.adk.runtime.collector.oop;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.XMLHelper;

import java.io.InputStream;
import java.util.List;

import org.jdom.Element;

/**
 * Used to process the contents of the response from the Collector
 */
public class OutOfProcessDataProcessor {

  private final static Log log = new Log(OutOfProcessDataProcessor.class);

  public static final String CUSTOMCOUNTER = "CustomCounter";

  private String errorText;
  private OutOfProcessCollectorErrorType errorType;
  private Element elmTable;
  private int errorCode;

  /**
   * Construct a new OutOfProcessDataProcessor object.
   * 
   * @param httpStream
   *          the InputStream to read from
   * @throws ADKException
   *           thrown if there was a parsing error
   */
  public OutOfProcessDataProcessor(InputStream httpStream) throws ADKException {

    readStream(httpStream);
  }

  /**
   * Construct a new OutOfProcessDataProcessor object.
   * 
   * @param errorText
   *          the error text
   * @param errorType
   *          the error type
   */
  public OutOfProcessDataProcessor(String errorText, OutOfProcessCollectorErrorType errorType) {

    // Built without a response: the error code stays 0 and there is no table, so processColumns
    // has no effect.
    this.errorText = errorText;
    this.errorType = errorType;
  }

  /**
   * Read the contents of the stream and initialize this object
   * 
   * @param httpStream
   *          the stream
   * @throws ADKException
   *           thrown if there is a problem parsing the stream
   */
  private void readStream(InputStream httpStream) throws ADKException {

    try {

      Element elmRoot = XMLHelper.build(httpStream).getRootElement();

      if (log.isTrace()) {
        log.trace("New document received:\n" + XMLHelper.toNiceString(elmRoot));
      }

      Element elmStatus = elmRoot.getChild("status");

      // With no status element, the root text becomes the error message, so a plain-text error
      // body is reported as it is.
      if (elmStatus == null) {
        String text = elmRoot.getText();
        if (Strings.isNullOrEmpty(text)) {
          throw new ADKException("Element 'status' must be defined");
        } else {
          throw new ADKException(text);
        }
      }

      String res = elmStatus.getAttributeValue("res");
      if (Strings.isNullOrEmpty(res)) {
        throw new ADKException("Element 'status' must define non-empty attribute 'res'");
      }

      String err = elmStatus.getAttributeValue("err");
      if (Strings.isNullOrEmpty(err)) {
        throw new ADKException("Element 'status' must define non-empty attribute 'err'");
      }

      try {
        // res is an ordinal of OutOfProcessCollectorErrorType. An ordinal for which fromOrdinal
        // gives null becomes EXECUTION_ERROR, while non-numeric text is rejected.
        int result = Integer.parseInt(res);
        errorType = CollectionUtils.fromOrdinal(OutOfProcessCollectorErrorType.class, result);
        if (errorType == null) {
          errorType = OutOfProcessCollectorErrorType.EXECUTION_ERROR;
        }
      } catch (NumberFormatException nfe) {
        throw new ADKException("Invalid result value: " + res);
      }

      try {

        errorCode = Integer.parseInt(err);

      } catch (NumberFormatException e) {
        throw new ADKException("Invalid error code: " + err);
      }

      // msg may be missing only on a NONE reply; every other type must carry text.
      errorText = elmStatus.getAttributeValue("msg");
      if (Strings.isNullOrEmpty(errorText) && errorType != OutOfProcessCollectorErrorType.NONE) {
        throw new ADKException("Error text must be defined for non-normal reply");
      }

      // The table is kept only for NONE replies, so processColumns does nothing after an error
      // reply.
      if (errorType == OutOfProcessCollectorErrorType.NONE) {
        Element elmData = elmRoot.getChild("data");
        if (elmData != null) {
          elmTable = elmData.getChild("table");
        }
      }

    } catch (ADKException e) {
      // Rethrown unchanged so validation messages are not wrapped twice. Anything else, such as an
      // XML parse failure, is wrapped.
      throw e;
    } catch (Exception e) {
      throw new ADKException(e);
    }
  }

  /**
   * Get a flag indicating if there was an error
   * 
   * @return true if there was an error
   */
  public boolean isError() {
    return !isOK();
  }

  /**
   * Get a flag indicating if there was no error
   * 
   * @return true if there was no error
   */
  public boolean isOK() {
    return errorType == OutOfProcessCollectorErrorType.NONE;
  }

  /**
   * Get the error type.
   * 
   * @return the error type
   */
  public OutOfProcessCollectorErrorType getErrorType() {
    return errorType;
  }

  /**
   * Get the error message;
   * 
   * @return the error message.
   */
  public String getErrorMessage() {
    return errorText;
  }

  /**
   * Get the error code
   * 
   * @return the error code
   */
  public int getErrorCode() {
    return errorCode;
  }

  /**
   * Process the columns (if not custom) for a command
   * 
   * column elements look like this : <column n="datadisk\dd">
   * <v>...</v>
   * <v>...</v>
   * <v>...</v>
   * </column>
   * 
   * @param command
   *          the command that the columns belong to
   */
  public void processColumns(Command command) {

    if (elmTable != null) {

      // Columns are created before values are added, so newly created columns can be filled in the
      // same pass.
      if (command.isColumnCreationEnabled()) {
        createColumns(command);
      }

      // a command with the CustomCounter property is a custom counter
      if (command.getProperty(CUSTOMCOUNTER) == null) {
        processUsualColumns(command);
      } else {
        processCustomCounterColumns(command);
      }
    }
  }

  /**
   * Helper method for creating columns on the command when using OOPCollector.
   * 
   * @param command
   *          the command to create columns on.
   */
  private void createColumns(Command command) {

    // Only the first value element of each data column decides its type. A data column with no
    // value elements gets no column.
    for (Element element : XMLHelper.cast(elmTable.getChildren())) {
      String name = element.getAttributeValue("n");

      // Now need to make a guess at whether this is a string, long or a double !
      for (Element elmValue : XMLHelper.cast(element.getChildren())) {

        String text = elmValue.getText();

        DataType dataType = DataType.STRING;

        if (text != null) {
          // possibly a long ?
          try {
            long longValue = Long.parseLong(text);
            // an epoch time between roughly 10 years and 1 year ago is taken as a date
            if (longValue > (System.currentTimeMillis() - (long)3654 * 24 * 60 * 60 * 1000)
              && longValue < (System.currentTimeMillis() - (long)365 * 24 * 60 * 60 * 1000)) {
              dataType = DataType.DATE;
            } else {
              dataType = DataType.LONG;
            }
          } catch (NumberFormatException nfe) {
            // could be a double ?
            try {
              // parseDouble also accepts forms such as "1e3", "NaN" and "Infinity", which all give
              // DOUBLE.
              Double.parseDouble(text);
              dataType = DataType.DOUBLE;
            } catch (NumberFormatException nfe2) {
              // not a long, not a double so it must be a string !
              // default will be string
            }
          }

          command.createColumn(name, dataType);
          break;
        }
      }
    }
  }

  /**
   * Process the columns (if not custom) for a command. This is the 'standard' way of processing.
   * 
   * column elements look like this : <column n="datadisk\dd">
   * <v>...</v>
   * <v>...</v>
   * <v>...</v>
   * </column>
   * 
   * @param command
   *          the command that the columns belong to
   */
  private void processUsualColumns(Command command) {

    // Names are matched ignoring case, so data column "CPU" fills command column "cpu". Data
    // columns the command does not define are ignored.
    CaseInsensitiveHashMap<Element> elementMap = new CaseInsensitiveHashMap<Element>(64);
    // Build a map of the results so we can find columns easily.
    for (Element element : XMLHelper.cast(elmTable.getChildren())) {
      elementMap.put(element.getAttributeValue("n"), element);
    }

    for (Column column : command.getColumns()) {

      // Find a match for this column
      Element elmColumn = elementMap.get(column.getName());

      if (elmColumn == null) {
        if (log.isDebug()) {
          log.debug("processUsualColumns - no data for " + command + "." + column.getName());
        }
      } else { // Got a column, now add the values to the column.

        for (Element elmValue : XMLHelper.cast(elmColumn.getChildren())) {
          // A child that is not <v> still adds a null, keeping value positions aligned across
          // columns.
          String value = "v".equals(elmValue.getName()) ? elmValue.getText() : null;
          column.addValueAndCoerce(value);
        }
      }
    }

  }

  /**
   * process the columns for custom counters ( command with property CustomCounter )
   * 
   * @param command
   *          the command that the columns belong to
   */
  private void processCustomCounterColumns(Command command) {

    // only the first column is used because a custom counter returns one value
    List<Element> xmlColumns = CollectionUtils.cast(elmTable.getChildren(), Element.class);
    if (xmlColumns.size() < 1) {
      if (log.isDebug()) {
        log.debug("processCustomCounterColumns(" + command.getName() + "): no columns returned from execution");
      }
      return;
    }

    // Only the first data column and its first value are used. The column's name is ignored and
    // the value goes into CounterStringValue.
    Element elmColumn = xmlColumns.get(0);
    String name = elmColumn.getAttributeValue("n");

    // we only need to worry about the value reported in the StringValue and disregard the
    // 'name' of the column from the collector because we know this is a CustomCounter
    Column column = command.getColumn("CounterStringValue");

    // a configuration error for custom counter columns so stop trying to continue processing.
    if (column == null) { // the CounterStringValue must be there
      // Only the error code and text are set; this method does not change the command's validity.
      command.setErrorCode(300);
      command.setErrorText("Mandatory column 'CounterStringValue' not found");
      log.error("processCustomCounterColumns(" + command.getName() + "): column CounterStringValue not found; column unprocessed: " + name);
      return;
    }

    List<Element> columnValues = CollectionUtils.cast(elmColumn.getChildren(), Element.class);
    
    if(columnValues.size() < 1){      
      if (log.isDebug()) {
        log.debug("processCustomCounterColumns(" + command.getName() + "): no data for column " + name);
      }
    } else {
      
       Element elmValue = columnValues.get(0);     
       String value = "v".equals(elmValue.getName()) ? elmValue.getText() : null;
       column.addValueAndCoerce(value);             
    }   
  }
}
