package com.raldaro.adk.util.stat;

/**
 * Abstract class providing basic functionality to ease Statistic 
 * implementations.
 */
public abstract class AbstractStatistic implements Statistic {

  private final String name;

  private final String type;

  /**
   * Name and type are stored exactly as given; neither is checked for null.
   */
  public AbstractStatistic(String name, String type) {
    this.name = name;
    this.type = type;
  }

  /**
   * Falls back to Statistic.DEFAULT_STATISTIC_TYPE, so the statistic is grouped under "default".
   */
  public AbstractStatistic(String name) {
    this(name, Statistic.DEFAULT_STATISTIC_TYPE);
  }

  @Override
  public String getType() {
    return this.type;
  }

  @Override
  public String getName() {
    return this.name;
  }

  public abstract void setValueObject(Object valueObject);

  /**
   * Default implementation to increment the statistic. Only valid for some statistic types. Throw an
   * exception to indicate when this is not valid.
   */
  public void increment() {
    throw new UnsupportedOperationException("Unable to increment this type of statistic: "
        + this.getClass().getSimpleName());
  }

  /**
   * Default implementation to increment the statistic by the given increment value. Only valid
   * for some statistic types. Throw an exception to indicate when this is not valid.
   *
   * @param incrementValue the value by which to increment the statistic.
   */
  public void increment(long incrementValue) {
    throw new UnsupportedOperationException("Unable to increment this type of statistic: "
        + this.getClass().getSimpleName());
  }

  public abstract void clear();

  /**
   * Get the statistic as a String.
   *
   * @return the statistic's name=value, as a String.
   */
  @Override
  public String toString() {
    // Renders through getValueObject, so each subclass decides the value text; an unset timestamp
    // prints as "name=null".
    return getName() + "=" + getValueObject();
  }
}
