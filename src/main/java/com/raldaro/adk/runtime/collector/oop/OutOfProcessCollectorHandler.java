package com.raldaro.adk.runtime.collector.oop;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ErrorInformation;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.ConnectionException;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Handles requests/responses for OOPCollector.
 */
public abstract class OutOfProcessCollectorHandler {

  public static final String OOPCOLLECTOR_REQUEST_FAILED_PREFIX = "OOPCollector request failed : ";
  public static final String COMMON_EXECUTE_FORMAT = "{0}/Execute?stateIdentifier={1}&procedureName={2}&timeout={3}&displayName={4}&writeXML={5}";
  public static final String COMMON_EXECUTE_FORMAT_WITH_LIMIT = "{0}/Execute?stateIdentifier={1}&procedureName={2}&timeout={3}&displayName={4}&writeXML={5}&rowLimit={6}";

  private final static Log log = new Log(OutOfProcessCollectorHandler.class);
  public static final float READ_TIMEOUT_COEFFICIENT = 1.4F;
  private static final int DEFAULT_MAXIMUM_RETRIES = 5;
  private static final long DEFAULT_SLEEP_BETWEEN_RETRIES = 100L;
  private static final String PROPERTY_OOP_MAXIMUM_RETRIES = "com.raldaro.adk.OOPMaximumRetries";
  private static final String PROPERTY_OOP_RETRY_SLEEP_MS = "com.raldaro.adk.OOPRetrySleepMs";

  private final Factory factory;
  private OOPRequestStatistics connectStats = new OOPRequestStatistics("Connect");
  private OOPRequestStatistics disconnectStats = new OOPRequestStatistics("Disconnect");
  private OOPRequestStatistics executeStats = new OOPRequestStatistics("Execute");
  private final long maximumRetries;
  private final long sleepBetweenRetries;

  /**
   * Construct a new OutOfProcessCollectorHandler object.
   *
   * @param factory
   *          The factory for creating web requests.
   */
  public OutOfProcessCollectorHandler(Factory factory) {
    this.factory = factory;
    
    // by default we will retry the request 5 times with a sleep of 100ms after each one.
    maximumRetries = readSystemProperty(PROPERTY_OOP_MAXIMUM_RETRIES, DEFAULT_MAXIMUM_RETRIES);
    sleepBetweenRetries = readSystemProperty(PROPERTY_OOP_RETRY_SLEEP_MS, DEFAULT_SLEEP_BETWEEN_RETRIES);
  }

  /**
   * Add runtime statistics to reporting for the connection.
   *
   * @param runtimeStatistics
   *          Map to add statistics to.
   */
  public void addRuntimeStatistics(Map<String, Object> runtimeStatistics) {
    OOPRequestStatistics.addRuntimeStatistics(
      getInterfaceName(), runtimeStatistics, connectStats, disconnectStats, executeStats);
  }

  /**
   * Attempt to connect to an OOPCollector.
   *
   * @param configuration
   *          The configuration for the connection.
   * @param connection
   *          the collector connection
   * @return the data received from the collector
   * @throws ConnectionException
   *           if there is a connection error
   */
  public OutOfProcessDataProcessor connect(OutOfProcessCollectorConfiguration configuration, Connection connection)
    throws ConnectionException {

    OutOfProcessDataProcessor dataProcessor = null;
    try {

      // Time is measured around the whole retry loop, so it includes every attempt and the sleeps
      // between them.
      long start = System.currentTimeMillis();
      try {

        // The count goes up before the request is sent, so a request that fails or is retried
        // still counts exactly once.
        connectStats.incrementCount();
        connectStats.incrementOutstanding();

        // Technology is appended with '&', so the string from getConnectRequest must already
        // contain a query part.
        String request = getConnectRequest(connection) + "&technology=" + connection.getTechnologyAndBrand();

        dataProcessor = doRequest(configuration, request);

      } finally {

        // add the time taken to perform the request to our stats
        connectStats.addTime(System.currentTimeMillis() - start);
        // Done in finally so outstanding returns to its earlier value even when doRequest throws.
        // Without this, every failed request would leave outstanding one higher.
        connectStats.decrementOutstanding();
      }


      // An error reply is turned into a ConnectionException inside the try. It then goes through
      // the same catch as a failure thrown by the request, so it is counted there and can match
      // the 7654321 case.
      if (dataProcessor.isError()) {
        throw new ConnectionException(new ErrorInformation(ExitStatus.CONNECTION_ERROR,
                                                           dataProcessor.getErrorCode(),
                                                           new String[] { dataProcessor.getErrorMessage() }));
      }
    } catch (ConnectionException ce) {

      // A ConnectionException with error code 7654321 is not treated as a failure. connect then
      // returns an OK processor with empty error text and does not add to the exception count.
      // This applies whether the exception came from the request or from the error reply check
      // below.
      if (ce.getErrorCode() == 7654321) { // TODO: make this error code a public static final somewhere
        dataProcessor = factory.newDataProcessor("", OutOfProcessCollectorErrorType.NONE);
      } else {
        connectStats.incrementExceptions();
        throw ce;
      }
    } catch (ADKException e) {

      if (log.isWarn()) {
        log.warn("Failed to connect: " + connection, e);
      }
      // Failures after all retries are exhausted, and configuration errors, reach the caller as
      // ConnectionException.
      connectStats.incrementExceptions();
      throw new ConnectionException(e);
    }

    return dataProcessor;
  }

  /**
   * Attempt to execute a command via the collector
   *
   * @param config
   *          the collector configuration
   * @param connection
   *          the connection
   * @param command
   *          the command to execute
   */
  public void execute(OutOfProcessCollectorConfiguration config, Connection connection, Command command) {

    execute(config, connection, command, true);
  }

  private void execute(OutOfProcessCollectorConfiguration config, Connection connection, Command command,
                       boolean tryToReconnect) {

    try {

      // The command timeout is in milliseconds, since the URL sends it divided by 1000. The read
      // timeout is 1.4 times that: 10000 ms gives 14000 ms. A product above Integer.MAX_VALUE is
      // cut to Integer.MAX_VALUE by the float-to-int cast.
      long timeout = command.getTimeout();

      // allow the read to take somewhat longer than the command timeout
      int readTimeout = (int)(timeout * READ_TIMEOUT_COEFFICIENT);

      OutOfProcessDataProcessor dataProcessor;

      long start = System.currentTimeMillis();
      try {

        executeStats.incrementCount();
        executeStats.incrementOutstanding();

        dataProcessor = doRequest(config,
                                  getExecuteRequest(connection, command),
                                  getArguments(command),
                                  getQuery(command),
                                  readTimeout
        );

      } finally {

        // add the time taken to perform the request to our stats
        executeStats.addTime(System.currentTimeMillis() - start);
        executeStats.decrementOutstanding();
      }

      if (dataProcessor.isOK()) {
        dataProcessor.processColumns(command);
        command.setValid(true);
      } else {

        // If we were disconnected then try to reconnect before we finally give up
        if (dataProcessor.getErrorType() == OutOfProcessCollectorErrorType.CONNECTION_DISCONNECTED && tryToReconnect) {

          // connect either returns an OK processor or throws, so a reply from it always leads to
          // the single re-execute below. The re-execute passes false, so a second disconnect reply
          // is not followed by another reconnect.
          dataProcessor = connect(config, connection);
          if (dataProcessor.isOK()) {

            // now we have connected ok then execute again
            execute(config, connection, command, false);
            return;
          }
        }

        // if it is a connection error then set this connection to error state
        if ((dataProcessor.getErrorType() == OutOfProcessCollectorErrorType.CONNECTION_ERROR)
            && !connection.isInErrorState()) {
          connection.raiseError(dataProcessor.getErrorCode(), dataProcessor.getErrorMessage());
        }

        // otherwise just set the command in error state
        command.setValid(false);
        // The command gets the collector's own code and text, whether or not the connection was
        // also put into error state.
        command.setErrorText(dataProcessor.getErrorMessage());
        command.setErrorCode(dataProcessor.getErrorCode());
      }

    } catch (ADKException e) {

      if (log.isWarn()) {
        log.warn("Failed to execute: " + command, e);
      }
      executeStats.incrementExceptions();

      // put the connection in error state and tally up the error
      if (!connection.isInErrorState()) {
        // The code is the enum ordinal, the same numbering used when the collector's 'res'
        // attribute is mapped to a type.
        connection.raiseError(OutOfProcessCollectorErrorType.CONNECTION_ERROR.ordinal(), e.getMessage());
      }

      command.setValid(false);
      command.setErrorCode(OutOfProcessCollectorErrorType.CONNECTION_ERROR.ordinal());
      command.setErrorText("Execution failed : " + e.getMessage());
    }
  }

  /**
   * Attempt to disconnect from an OOPCollector
   *
   * @param config
   *          the collector configuration
   * @param connection
   *          the connection to disconnect
   */
  public void disconnect(OutOfProcessCollectorConfiguration config, Connection connection) {

    try {

      long start = System.currentTimeMillis();
      OutOfProcessDataProcessor dataProcessor;
      try {

        disconnectStats.incrementCount();
        disconnectStats.incrementOutstanding();

        String request = getDisconnectRequest(connection);
        dataProcessor = doRequest(config, request);
      } finally {

        // add the time taken to perform the request to our stats
        disconnectStats.addTime(System.currentTimeMillis() - start);
        disconnectStats.decrementOutstanding();
      }

      if (dataProcessor.isError()) {
        throw new ConnectionException(new ErrorInformation(ExitStatus.CONNECTION_ERROR,
                                                           dataProcessor.getErrorCode(),
                                                           new String[] { dataProcessor.getErrorMessage() }));
      }

    } catch (Exception e) {

      // if something went wrong then tally the error
      disconnectStats.incrementExceptions();
      if (log.isDebug()) {
        log.debug("Failed to disconnect: " + connection, e);
      }
    }
  }

  /**
   * Get the request string for connecting for the specified collector interface (subclasses should implement)
   *
   * @param connection
   *          the Connection to connect to
   * @return the request string
   * @throws ADKException
   *           if there is a configuration error
   */
  protected abstract String getConnectRequest(Connection connection) throws ADKException;

  /**
   * Get the request string for disconnecting for the specified collector interface (Subclasses should implement)
   *
   * @param connection
   *          the Connection to disconnect
   * @return the request string.
   * @throws ADKException
   *           if there is a configuration error.
   */
  protected abstract String getDisconnectRequest(Connection connection) throws ADKException;

  /**
   * Get the server to run the collector on.
   *
   * @param connection
   *          with host info like user name, password and host from connection
   * @param configuration
   *          with host info like user name, password and host from configuration
   * @return the application server instance(host).
   */
  protected String getOOPCollectorRemoteHost(Connection connection, OutOfProcessCollectorConfiguration configuration) {
    return null;
  }

  /**
   * Get the request string to execute the command (subclasses can override)
   *
   * @param connection
   *          the connection to execute will send things to the collector about the connection (like stateIdentifier)
   * @param command
   *          things to send the the collector about the command
   * @return the URL string
   * @throws ADKException
   *           if there is a configuration error
   */
  protected String getExecuteRequest(Connection connection, Command command) throws ADKException {

    if (log.isTrace()) {
      log.trace("getExecuteRequest(" + command.getFullName() + ")");
    }

    String rowLimit = command.getProperty("rowLimit");
    String writeXML = "";
    String writeXMLValue = command.getCollectorWritingXMLInfo();
    // writeXML is filled only when the command has both writing info and a HEALTH_CHECK_ARG
    // argument. Otherwise the URL carries an empty "writeXML=".
    if (writeXMLValue != null && command.getArgument("HEALTH_CHECK_ARG") != null) {
      writeXML = writeXMLValue;
    }

    // Long.toString keeps the timeout out of MessageFormat's number formatting, which would add
    // grouping separators. The division truncates: 1500 ms is sent as "1", anything under 1000 ms
    // as "0". Only displayName is encoded; the other values go into the URL unchanged.
    if (rowLimit == null) {
      return MessageFormat.format(COMMON_EXECUTE_FORMAT,
                                  getInterfaceName(),
                                  getStateIdentifier(connection),
                                  command.getFullName(),
                                  Long.toString(command.getTimeout() / 1000),
                                  Utils.encode(command.getDisplayName()),
                                  writeXML);
    } else {
      return MessageFormat.format(COMMON_EXECUTE_FORMAT_WITH_LIMIT,
                                  getInterfaceName(),
                                  getStateIdentifier(connection),
                                  command.getFullName(),
                                  Long.toString(command.getTimeout() / 1000),
                                  Utils.encode(command.getDisplayName()),
                                  writeXML,
                                  rowLimit);
    }
  }

  /**
   * Get the collector interface name (subclasses should override). e.g. OOPCollector
   *
   * @return the interface name
   */
  protected abstract String getInterfaceName();

  /**
   * Get the unique identifier to send to the collector for a connection.
   *
   * @param connection
   *          the connection
   * @return the identifier
   */
  protected String getStateIdentifier(Connection connection) {
    return connection.getMonitoredEntityName();
  }

  /**
   * Get the query XML for a particular command (subclasses should implement). Note : this should return null if there is no query
   *
   * @param command
   *          the command
   * @return the query
   * @throws ADKException
   *           if XML can't be built
   */
  protected abstract byte[] getQuery(Command command) throws ADKException;

  /**
   * Get the arguments for a particular command (subclasses can override). Note : this should return null if there are no arguments
   *
   * @param command
   *          the command
   * @return the arguments
   * @throws ADKException
   *           if XML can't be built
   */
  protected byte[] getArguments(Command command) throws ADKException {
    return null;
  }

  /**
   * Perform a web request based on the specified URL String
   *
   * @param config
   *          the configuration
   * @param request
   *          the request URL String
   * @return a data processor containing the result of the request
   * @throws ADKException
   *           if there is a problem with the IO
   */
  private OutOfProcessDataProcessor doRequest(OutOfProcessCollectorConfiguration config,
                                              String request) throws ADKException {
    // Only IOException is retried; an ADKException from the web request passes straight through.
    // With the defaults that is up to 6 attempts and 500 ms of sleep. A retry setting of 0 or less
    // means a single attempt.
    int attemptNumber = 0;
    while (true) {
      try {
        return factory.newWebRequest().doRequest(config, request);
      } catch (IOException e) {
        attemptNumber++;
        if (attemptNumber <= maximumRetries) {
          // The sleep comes before each new attempt, so there is no sleep after the last failure.
          TimeUtils.deepSleep(sleepBetweenRetries);
          if (log.isDebug()) {
            log.debug("OutOfProcessCollectorHandler - retry #" + attemptNumber + " for request " + request
                    + " after exception " + e, e);
          }
        } else {
          throw new ADKException(OOPCOLLECTOR_REQUEST_FAILED_PREFIX + ADKException.getUserFriendlyMessage(e), e);
        }
      }
    }
  }

  /**
   * Perform a web request based on the specified URL String, arguments byte[] and query byte[]
   *
   * @param configuration
   *          the collector configuration
   * @param request
   *          the URL String
   * @param arguments
   *          the arguments byte[]
   * @param query
   *          the query byte[]
   * @param readTimeoutMS
   *          the timeout in MS for the IO
   * @return a data processor containing the result of the request
   * @throws ADKException
   *           if there is a problem with the IO
   */
  private OutOfProcessDataProcessor doRequest(
      OutOfProcessCollectorConfiguration configuration,
      String request,
      byte[] arguments,
      byte[] query,
      int readTimeoutMS) throws ADKException {

    // Same retry rule as the two-argument doRequest. A new web request is built for each attempt
    // with the same read timeout.
    int attemptNumber = 0;
    while (true) {
      try {
        return factory.newWebRequest().doRequest(configuration, request, arguments, query, readTimeoutMS);
      } catch (IOException e) {
        attemptNumber++;
        if (attemptNumber <= maximumRetries) {
          TimeUtils.deepSleep(sleepBetweenRetries);
          if (log.isDebug()) {
            log.debug("OutOfProcessCollectorHandler - retry #" + attemptNumber + " for request " + request
                    + " after exception " + e, e);
          }
        } else {
          throw new ADKException(OOPCOLLECTOR_REQUEST_FAILED_PREFIX + ADKException.getUserFriendlyMessage(e), e);
        }
      }
    }
  }

  /**
   * Class for storing statistics on requests
   */
  private static class OOPRequestStatistics {

    /**
     * Atomic counters let several threads update the stats without locking. outstanding is the
     * number of requests currently in progress.
     */
    private final AtomicLong count = new AtomicLong();
    private final AtomicLong time = new AtomicLong();
    private final AtomicLong exceptions = new AtomicLong();
    private final AtomicLong outstanding = new AtomicLong();
    private final String name;

    /**
     * Construct a new OOPRequestStatistics object.
     *
     * @param name
     *          the stats object name
     */
    public OOPRequestStatistics(String name) {
      this.name = name;
    }

    /**
     * Increment the number of requests made
     */
    public void incrementCount() {
      count.incrementAndGet();
    }

    /**
     * Add an amount of time to the total time taken for all requests
     *
     * @param time
     *          the time taken
     */
    public void addTime(long time) {
      this.time.addAndGet(time);
    }

    /**
     * Increment the total number of requests threw exceptions
     */
    public void incrementExceptions() {
      exceptions.incrementAndGet();
    }

    /**
     * Increment the number of outstanding requests
     */
    public void incrementOutstanding() {
      outstanding.incrementAndGet();
    }

    /**
     * Decrement the number of outstanding requests
     */
    public void decrementOutstanding() {
      outstanding.decrementAndGet();
    }

    /**
     * For all supplied OOPRequestStatistics : Add the specified statistics to the specified Map (Adding totals too)
     *
     * @param prefix
     *          for stat names
     * @param runtimeStatistics
     *          the Map to add the http stats to
     * @param statisticsArray
     *          the OOPRequestStatistics
     */
    public static void addRuntimeStatistics(String prefix, Map<String, Object> runtimeStatistics, OOPRequestStatistics... statisticsArray) {

      long totalCount = 0;
      long totalTime = 0;
      long totalExceptions = 0;
      long totalOutstanding = 0;

      for (OOPRequestStatistics statistics : statisticsArray) {

        // Keys are the prefix, a bullet, the stat name and a space, e.g. "OOPCollector•Execute
        // count".
        String statName = prefix + "\u2022" + statistics.name + " ";
        runtimeStatistics.put(statName + "count", statistics.count.toString());
        runtimeStatistics.put(statName + "exceptions", statistics.exceptions.toString());
        runtimeStatistics.put(statName + "outstanding", statistics.outstanding.toString());

        runtimeStatistics.put(statName + "time", statistics.time.toString());

        // With a count of zero this is 0.0/0.0 and is stored as "NaN". Time and count are read at
        // different moments, so a request finishing in between can shift the ratio slightly.
        double timePerRequest = (double)(statistics.time.get()) / (double)(statistics.count.get());

        runtimeStatistics.put(statName + "time per request", Double.toString(timePerRequest));

        totalCount += statistics.count.get();
        totalTime += statistics.time.get();
        totalExceptions += statistics.exceptions.get();
        totalOutstanding += statistics.outstanding.get();
      }

      double totalTimePerRequest = (double)totalTime / (double)totalCount;

      // Totals are stored as Long objects, while per-stat values and both time-per-request figures
      // are Strings. Code reading the map has to handle both types.
      runtimeStatistics.put(prefix + "\u2022" + "Total count", totalCount);
      runtimeStatistics.put(prefix + "\u2022" + "Total exceptions", totalExceptions);
      runtimeStatistics.put(prefix + "\u2022" + "Total outstanding", totalOutstanding);

      runtimeStatistics.put(prefix + "\u2022" + "Total time", totalTime);
      runtimeStatistics.put(prefix + "\u2022" + "Total time per request", Double.toString(totalTimePerRequest));
    }
  }

  /**
   * Read once per handler, at construction. A value that is not a whole number, such as "2.5",
   * falls back to the default.
   */
  private static long readSystemProperty(String propertyName, long defaultValue) {
    final String propertyString = System.getProperty(propertyName, Long.toString(defaultValue));
    try {
      return Long.parseLong(propertyString);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /**
   * Access internal state of this manager.
   */
  public TestAccessor getTestAccessor() {
    // Each call returns a new accessor bound to this handler. It exposes the protected request
    // builders for tests.
    return new TestAccessor();
  }

  /**
   * Access internal state for a {@link OutOfProcessCollectorHandler}.
   *
   */
  public class TestAccessor {

    /**
     * Get the interface name.
     *
     * @return the interface name
     */
    public String getInterfaceName() {
      return OutOfProcessCollectorHandler.this.getInterfaceName();
    }

    /**
     * Get the web request factory.
     *
     * @return the web request factory.
     */
    public Factory getWebRequestFactory() {
      return OutOfProcessCollectorHandler.this.factory;
    }

    /**
     * Get the connect request.
     *
     * @param connection
     *          the connection
     * @return the connection request
     * @throws ADKException
     *           thrown if there is a problem.
     */
    public String getConnectRequest(Connection connection) throws ADKException {
      return OutOfProcessCollectorHandler.this.getConnectRequest(connection);
    }

    /**
     * Get the execute request.
     *
     * @param connection
     *          the connection to execute
     * @param command
     *          the command to execute
     * @return the execute request
     * @throws ADKException
     *           thrown if there is a problem
     */
    public String getExecuteRequest(Connection connection, Command command) throws ADKException {
      return OutOfProcessCollectorHandler.this.getExecuteRequest(connection, command);
    }

    /**
     * Get the disconnect request.
     *
     * @param connection
     *          the connection to disconnect
     * @return the disconnect request
     * @throws ADKException
     *           thrown if there is a problem
     */
    public String getDisconnectRequest(Connection connection) throws ADKException {
      return OutOfProcessCollectorHandler.this.getDisconnectRequest(connection);
    }
  }
}
