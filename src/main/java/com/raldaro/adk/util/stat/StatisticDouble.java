package com.raldaro.adk.util.stat;

import com.raldaro.adk.data.column.DataConverter;

/**
 * A mutable 64-bit double precision floating point statistic value.
 */
public class StatisticDouble extends AbstractStatistic {

  /**
   * The default value for a mutable double statistic.
   */
  private static final int DEFAULT = 0;

  /**
   * The value of this statistic.
   */
  private double value = DEFAULT;

  /**
   * Construct this statistic with the given name and type.
   * @param name the name of this statistic.
   * @param type the type of this statistic.
   */
  public StatisticDouble(String name, String type) {
    // Only a name-and-type constructor exists, so callers always choose the type.
    super(name,type);
  }

  /**
   * Return a general Object value of the statistic.
   * @return an Object representation of the statistic's value.
   */
  @Override
  public Object getValueObject() {
    return Double.valueOf(value);
  }

  /**
   * Get the value of this statistic.
   * 
   * @return a double containing the statistic value.
   */
  public double getValue() {
    return value;
  }

  /**
   * Set the value of this statistic.
   * 
   * @param value a double containing the value.
   */
  public void setValue(double value) {
    // increment is not overridden here, so calling it throws the inherited
    // UnsupportedOperationException.
    this.value = value;
  }

  /**
   * Set the value of this statistic.
   * @param valueObject the value to be set as an Object.
   */
  @Override
  public void setValueObject(Object valueObject) {
    this.value = DataConverter.getDoubleValue(getName(), valueObject);
  }
  
  /**
   * Clear the value of this statistic.
   */
  @Override
  public void clear() {
    // Resets to 0.0, matching the int DEFAULT widened to double.
    value = 0;
  }

}
