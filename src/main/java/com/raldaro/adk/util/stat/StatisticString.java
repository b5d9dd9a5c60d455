package com.raldaro.adk.util.stat;

/**
 * A mutable indefinitely sized character statistic value.
 */
public class StatisticString extends AbstractStatistic {

  /**
   * The default value for a mutable String statistic.
   */
  private static final String DEFAULT_VALUE = "<not set>";

  /**
   * The value of this statistic.
   */
  private String value = DEFAULT_VALUE;

  /**
   * Construct this statistic with the given name and type.
   * @param name the name of this statistic.
   * @param type the type of this statistic.
   */
  public StatisticString(String name, String type) {
    super(name,type);
  }

  /**
   * Return a general Object value of the statistic.
   * @return an Object representation of the statistic's value.
   */
  @Override
  public Object getValueObject() {
    return value;
  }

  /**
   * Get the value of this statistic.
   * 
   * @return a String representing the value of this statistic.
   */
  public String getValue() {
    return value;
  }

  /**
   * Set the value of this statistic.
   * 
   * @param value a String containing the value.
   */
  public void setValue(String value) {
    this.value = value;
  }

  /**
   * Concat value(s) to the this statistic.
   */
  public void concat(String value) {
    // Appends to whatever is held, including the "<not set>" default; if the value is null the
    // result begins with "null", per Java string concatenation.
    this.value = this.value + value;
  }

  /**
   * Set the value of this statistic.
   * @param valueObject the value to be set as an Object.
   */
  @Override
  public void setValueObject(Object valueObject) {
    // A null object stores null, not the default text; only clear restores "<not set>".
    value = valueObject != null ? valueObject.toString() : null;
  }

  /**
   * Clear the value of this statistic.
   */
  @Override
  public void clear() {
    value = DEFAULT_VALUE;
  }

}
