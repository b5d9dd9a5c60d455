/*
 * A property with extra technology metadata: a default value, a group, an index and a required
 * flag. It is built either from a name and value or from a persisted TechnologyProperty. equals
 * and hashCode fold the extra fields into the base identity. copy duplicates every field, and
 * toProperty drops the technology-specific ones.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.configuration.component.TechnologyProperty;
import com.raldaro.adk.util.Strings;

public class DMTechnologyProperty extends DMProperty {
  private String defaultValue;
  private String group;
  private int index;
  /**
   * Properties are required unless a loaded definition or setRequired says otherwise.
   */
  private boolean required = true;

  public DMTechnologyProperty() {

  }

  public DMTechnologyProperty(String name, String value) {
    super(name, value);
  }

  /**
   * The base constructor copies the common fields; the technology-specific fields are copied here.
   */
  public DMTechnologyProperty(TechnologyProperty prop) {
    super(prop);
    defaultValue = prop.getDefaultValue();
    group = prop.getGroupProperty();
    index = prop.getIndex();
    required = prop.isRequired();
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(String s) {
    group = s;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int i) {
    index = i;
  }

  public boolean getRequired() {
    return required;
  }

  public void setRequired(boolean b) {
    required = b;
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof DMTechnologyProperty)) {
      return false;
    }

    // The base comparison runs first, so the extra fields are compared only when the common ones
    // already match.
    if (!super.equals(o)) {
      return false;
    }

    DMTechnologyProperty other = (DMTechnologyProperty) o;

    return Strings.isSame(defaultValue, other.defaultValue, false) && Strings.isSame(group, other.group, false) && (index == other.index) && (required == other.required);
  }

  public int hashCode() {
    int result = super.hashCode();
    // Lowercasing means a default value or group that differs only in case adds the same amount to
    // the hash.
    result = result * 37 + (defaultValue == null ? 0 : defaultValue.toLowerCase().hashCode());
    result = result * 37 + (group == null ? 0 : group.toLowerCase().hashCode());
    result = result * 37 + index;
    // A required property adds 0 and an optional one adds 1 at this last step.
    result = result * 37 + (required ? 0 : 1);

    return result;
  }

  public DMTechnologyProperty copy() {
    DMTechnologyProperty copy = new DMTechnologyProperty();
    // setNameWithoutException is used so copying cannot fail on name validation.
    copy.setNameWithoutException(getName());
    copy.setDescription(getDescription());
    copy.setDisplayName(getDisplayName());
    copy.setHidden(isHidden());
    copy.setDataType(getDataType());
    copy.setValue(getValue());
    copy.setEncryptStyle(getEncryptStyle());
    copy.defaultValue = defaultValue;
    copy.group = group;
    copy.index = index;
    copy.required = required;

    return copy;
  }

  public DMProperty toProperty() {
    // Yields a plain DMProperty carrying only the base fields; default value, group, index and
    // required are lost.
    DMProperty prop = new DMProperty();
    prop.setNameWithoutException(getName());
    prop.setDescription(getDescription());
    prop.setDisplayName(getDisplayName());
    prop.setHidden(isHidden());
    prop.setDataType(getDataType());
    prop.setValue(getValue());
    prop.setEncryptStyle(getEncryptStyle());

    return prop;
  }
}
