package com.raldaro.adk.util.stat;

import com.raldaro.adk.data.column.DataConverter;

/**
 * A mutable 64-bit long statistic value.
 */
public class StatisticLong extends AbstractStatistic {

  /**
   * The value of this statistic.
   */
  private long value = 0;

  /**
   * Construct this statistic with the given name and type.
   * @param name the name of this statistic.
   * @param type the type of this statistic.
   */
  public StatisticLong(String name, String type) {
    super(name,type);
  }

  /**
   * Return a general Object value of the statistic.
   * @return an Object representation of the statistic's value.
   */
  @Override
  public Object getValueObject() {
    return Long.valueOf(value);
  }

  /**
   * Get the value of this statistic.
   * 
   * @return a long containing the statistic value.
   */
  public long getValue() {
    return value;
  }

  /**
   * Set the value of this statistic.
   * 
   * @param value a long containing the value.
   */
  public void setValue(long value) {
    this.value = value;
  }

  /**
   * Increment the statistic by the given increment value.
   *
   * @param incrementValue the value by which to increment the statistic.
   */
  @Override
  public void increment(long incrementValue) {
    // Adds with Java long arithmetic, so a sum beyond Long.MAX_VALUE wraps to negative; a negative
    // increment lowers the value.
    this.value += incrementValue;
  }

  /**
   * Set the value of this statistic.
   * @param valueObject the value to be set as an Object.
   */
  @Override
  public void setValueObject(Object valueObject) {
    // Replaces rather than adds; conversion is left to DataConverter.
    this.value = DataConverter.getLongValue(getName(), valueObject);
  }
  
  /**
   * Increment the statistic by 1.
   */
  @Override
  public void increment() {
    // Same effect as increment(1).
    value++;
  }

  /**
   * Clear the value of this statistic.
   */
  @Override
  public void clear() {
    // Resets to 0, the initial value.
    value = 0;
  }
}
