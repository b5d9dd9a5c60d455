package com.raldaro.adk.util.stat;

/**
 * An enum of Statistic types.
 * 
 */
public enum StatisticType {

  /**
   * Indicates that the value is just something we care about...
   */
  VALUE,

  /**
   * Indicates that the value is just a count...
   */
  COUNT,

  /**
   * Indicates that the value is a duration...
   */
  DURATION,

  /**
   * Indicates that the value is a datetime...
   */
  TIME
}
