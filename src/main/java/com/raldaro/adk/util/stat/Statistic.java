package com.raldaro.adk.util.stat;

/**
 * Defines the interface for all statistic implementations. Concrete
 * statistic classes implement this interface.
 */
public interface Statistic {

  /**
   * All statistics may be grouped by type. This default statistic type will be
   * used where a statistic object created without specifying a statistic type.
   */
  public static final String DEFAULT_STATISTIC_TYPE = "default";

  /**
   * Return a general Object value of the statistic.
   * @return an Object representation of the statistic's value.
   */
  public Object getValueObject();

  /**
   * Returns the type of the statistic. Statistics may be categorised
   * into types. This value can be used for grouping.
   * @return a String representation of the type of statistic.
   */
  public String getType();

  /**
   * Returns the name of the statistic.
   * @return a String representation of the type of statistic.
   */
  public String getName();

}
