package com.raldaro.adk.util.stat;

import com.raldaro.adk.data.column.DataConverter;
import com.raldaro.adk.util.TimeUtils;

/**
 * A mutable 64-bit long statistic value representing a time-stamp.
 * 
 */
public class StatisticTimestamp extends AbstractStatistic {

  /**
   * The default value for a mutable time statistic.
   */
  private static final int DEFAULT = 0;

  /**
   * The value of this statistic.
   */
  private long value = DEFAULT;

  /**
   * Construct this statistic with the given name and type.
   * @param name the name of this statistic.
   * @param type the type of this statistic.
   */
  public StatisticTimestamp(String name, String type) {
    super(name,type);
  }

  /**
   * Return a general Object value of the statistic.
   * @return an Object representation of the statistic's value.
   */
  @Override
  public Object getValueObject() {
    // 0 means unset and yields null; any other value is returned as a formatted date-time String,
    // not a Long.
    return value == 0 ? null : TimeUtils.toDeveloperDateTimeString(value);
  }

  /**
   * Get the value of this statistic.
   * 
   * @return a long containing the statistic value.
   */
  public long getValue() {
    // Raw long value, unlike getValueObject.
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
   * Set the value of this statistic.
   * @param valueObject the value to be set as an Object.
   */
  @Override
  public void setValueObject(Object valueObject) {
    // DataConverter turns the object into the long time value.
    this.value = DataConverter.getDateValue(getName(), valueObject);
  }

  /**
   * Clear the value of this statistic.
   */
  @Override
  public void clear() {
    // Back to 0, the unset marker, so getValueObject returns null again.
    value = 0;
  }

}
