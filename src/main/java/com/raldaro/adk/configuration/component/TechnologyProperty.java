/*
 * Extends Property with four optional attributes: a default value, a group name, an index and a
 * required flag. Instances are built from a bare name and value, from every field, or from a
 * DMTechnologyProperty data-model object, or are filled by Simple XML through the empty
 * constructor. equals and hashCode add those four fields to the superclass results.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.aardvark.datamodel.DMTechnologyProperty;
import com.raldaro.adk.data.DataType;

import org.simpleframework.xml.Attribute;

public class TechnologyProperty extends Property {
    @Attribute(required = false) private int index;
    @Attribute(required = false) private boolean required;
    @Attribute(required = false) private String groupProperty;
    @Attribute(required = false) private String defaultValue;

    public TechnologyProperty(String name, String value) {
        // The shortcut gives type STRING, uses the name as display name and description, and sets
        // no encryption, not hidden, no default or group, index 0 and not required.
        this(name, DataType.STRING, name, name, EncryptStyle.NONE, false, null, null, 0, false, value);
    }

    public TechnologyProperty(
            String name, DataType dataType, String displayName, String description, EncryptStyle encryptStyle, boolean hidden, String defaultValue,
            String groupProperty, int index, boolean required, String value) {
        super(name, dataType, displayName, description, encryptStyle, hidden, value);
        this.defaultValue = defaultValue;
        this.groupProperty = groupProperty;
        this.index = index;
        this.required = required;
    }

    public TechnologyProperty() {
	}

	/**
	 * Copies the base fields through Property's constructor, then the four extra ones from the
	 * data-model object.
	 */
	public TechnologyProperty(DMTechnologyProperty dmProp) {
		super(dmProp);
		defaultValue = dmProp.getDefaultValue();
		groupProperty = dmProp.getGroup();
		index = dmProp.getIndex();
		required = dmProp.getRequired();
    }

	public String getDefaultValue() {
		return defaultValue;
	}

	public int getIndex() {
		return index;
	}

	public boolean isRequired() {
		return required;
	}

	@Override
	public TechnologyProperty clone() throws CloneNotSupportedException {
		return (TechnologyProperty)super.clone();
	}

	public String getGroupProperty() {
		return groupProperty;
	}

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((defaultValue == null) ? 0 : defaultValue.hashCode());
        result = prime * result + ((groupProperty == null) ? 0 : groupProperty.hashCode());
        result = prime * result + index;
        // 1231 and 1237 are Boolean.hashCode's values for true and false.
        result = prime * result + (required ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // Exact class match, so an instance of any subclass never equals a TechnologyProperty even
        // with equal fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        TechnologyProperty other = (TechnologyProperty) obj;
        // Null-safe comparison: two null default values count as equal.
        if (defaultValue == null) {
            if (other.defaultValue != null) {
                return false;
            }
        } else if (!defaultValue.equals(other.defaultValue)) {
            return false;
        }
        if (groupProperty == null) {
            if (other.groupProperty != null) {
                return false;
            }
        } else if (!groupProperty.equals(other.groupProperty)) {
            return false;
        }
        if (index != other.index) {
            return false;
        }
        if (required != other.required) {
            return false;
        }
        return true;
    }

}
