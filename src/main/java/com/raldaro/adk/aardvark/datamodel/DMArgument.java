/*
 * Editable model of one procedure argument: its name, data type, required flag, default value and
 * SQL-injection check flag. It is built from an Argument and saved back as a ProcedureArgument.
 * The setters tie the default to the required flag: a required argument gets a null default, an
 * optional one an empty or given string.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.configuration.component.ProcedureArgument;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.util.Strings;

public class DMArgument extends DMObject {

  private String name;
  private DataType dataType;
  private boolean isRequired = false;
  private String defaultValue;
  private boolean checkedForSQLInjection = false;

  /**
   * Copies the fields as they are, without applying the rule the setters keep between the required
   * flag and the default value.
   */
  public DMArgument(Argument procedureArgument) {
    name = procedureArgument.getName();
    dataType = procedureArgument.getDataType();
    isRequired = procedureArgument.isRequired();
    defaultValue = procedureArgument.getDefaultValue();
    checkedForSQLInjection = procedureArgument.isCheckedForSQLInjection();
  }

  public DMArgument() {
  }

  @Override
  public String getShortText() {
    if (getName() == null)
      return "<New Argument>";
    return getName() + (getDataType() != null ? " " + getDataType() : "") + (isRequired() ? " (Required)" : "");
  }

  public Argument save() {
    // A null or empty default is written as "", so the null default of a required argument is
    // saved as an empty string.
    return new ProcedureArgument(name, dataType, Strings.isNullOrEmpty(defaultValue) ? "" : defaultValue, isRequired, checkedForSQLInjection);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String newName) throws ValidationException {
    // super.setName runs first, so if it throws ValidationException the local name keeps its old
    // value.
    super.setName(newName);
    name = newName;
  }

  public DataType getDataType() {
    return dataType;
  }

  public void setDataType(DataType value) {
    dataType = value;
  }

  public boolean isRequired() {
    return isRequired;
  }

  public boolean isCheckedForSQLInjection() {
    return checkedForSQLInjection;
  }

  public void setIsRequired(boolean required) {
    isRequired = required;
    // if it is not required and default value is null, set the default
    // value to ""
    if (!isRequired && defaultValue == null) {
      defaultValue = "";
    }
    // Otherwise if it is required and default value exists, null the
    // default value.
    else if (isRequired && defaultValue != null) {
      defaultValue = null;
    }
  }

  public void setCheckedForSQLInjection(boolean checkedForSQLInjection) {
    this.checkedForSQLInjection = checkedForSQLInjection;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(String value) {
    // E.g. setDefaultValue("5") on a required argument stores null, and setDefaultValue(null) on
    // an optional one stores "".
    if (isRequired) {
      defaultValue = null;
    }
    else if (value != null) {
      defaultValue = value;
    }
    else {
      defaultValue = "";
    }
  }

  @Override
  protected void doValidate() throws ValidationException {
    // The name is checked before super.doValidate and the data type after it, so a missing name is
    // reported first.
    if (Strings.isNullOrEmpty(name)) {
      throw new ValidationException(this, "Argument name must be defined");
    }
    super.doValidate();
    if (dataType == null) {
      throw new ValidationException(this, "Argument [" + name + "]: data type must be defined");
    }
  }

  @Override
  public DMArgument copy() throws DataModelException {
    // Fields are assigned directly, without the setters, and only the five fields declared here
    // are set.
    DMArgument copy = new DMArgument();
    copy.name = name;
    copy.dataType = dataType;
    copy.isRequired = isRequired;
    copy.defaultValue = defaultValue;
    copy.checkedForSQLInjection = checkedForSQLInjection;
    return copy;
  }

  @Override
  public String toString() {
    return "DMArgument[" + getName() + ", " + dataType + ", " + isRequired + ", " + defaultValue + ", "
            + checkedForSQLInjection + "]";
  }
}
