package com.raldaro.adk.util.stat;

import com.raldaro.adk.data.column.DataConverter;

/**
 * A mutable boolean statistic value.
 */
public class StatisticBoolean extends AbstractStatistic {

  /**
   * The default value for a mutable boolean statistic.
   */
  public static final boolean DEFAULT_VALUE = false;

  /**
   * The value of this statistic.
   */
  private boolean value = DEFAULT_VALUE;

  /**
   * Construct this statistic with the given name and type.
   * @param name the name of this statistic.
   * @param type the type of this statistic.
   */
  public StatisticBoolean(String name, String type) {
    super(name,type);
  }

  /**
   * Construct this mutable boolean statistic with the given name and
   * the default type.
   * @param name the name this statistic.
   */
  public StatisticBoolean(String name) {
    // Uses the default type "default".
    super(name);
  }

  /**
   * Return a general Object value of the statistic.
   * @return an Object representation of the statistic's value.
   */
  @Override
  public Object getValueObject() {
    // Boxed so the value fits the Object-based Statistic contract.
    return Boolean.valueOf(value);
  }

  /**
   * Get the value of this statistic.
   * 
   * @return a boolean containing the statistic value.
   */
  public boolean getValue() {
    return value;
  }

  /**
   * Set the value of this statistic.
   * @param valueObject the value to be set as an Object.
   */
  @Override
  public void setValueObject(Object valueObject) {
    // Conversion is left to DataConverter; the statistic name is passed along with the raw value.
    this.value = DataConverter.getBooleanValue(getName(), valueObject);
  }
  
  /**
   * Clear the value of this statistic.
   */
  @Override
  public void clear() {
    // Resets to false, the same as DEFAULT_VALUE.
    value = false;
  }

}
