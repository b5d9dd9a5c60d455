package com.raldaro.adk;

import java.util.Map;

/**
 * Implementations of this interface will be able to provide runtime statistics to the Controller.
 */
public interface RuntimeStatisticsProvider {

  /**
   * Returns the current runtime statistics as a Map.
   *
   * @return the current runtime statistics.
   */
  public Map<String, ?> getRuntimeStatistics();

  /**
   * The name of the provider.
   *
   * @return the name of the provider.
   */
  public String getName();

}
