package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.configuration.component.EncryptStyle;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.security.Encryptor;

/**
 * Data model representation of a property.
 */
public class DMProperty extends DMObject {

	/** The name of the property */
	private String name;
	/** The data type of the property, can be optionally used by subclasses */
	private DataType dataType;
	/** The display name of the property */
	private String displayName;
	/** The description of the property */
	private String description;
	/**
	 * Values are unencrypted unless a style is set. Values are hidden in the GUI by default.
	 */
	private EncryptStyle encryptStyle = EncryptStyle.NONE;
	/** Controls if the property value is hidden using asterisks, etc in the GUI. */
	private boolean hidden = true;
	/** The value of the property */
	private String value;

	/**
	 * No-arg constructor.
	 */
	public DMProperty() {
	}

	/**
	 * Creates a DMProperty with the given name and blank value.
	 * 
	 * @param name
	 *            must be provided
	 */
	public DMProperty(final String name) {
		// The default value is the empty string, not null.
		this(name, "");
	}

	/**
	 * Creates a DMProperty with the given name and value.
	 * 
	 * @param name
	 *            as above
	 * @param value
	 *            the value to set
	 */
	public DMProperty(final String name, final String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Creates a DM Property from an XML-backed Property.
	 * 
	 * @param prop
	 *            The Property to copy from
	 */
	public DMProperty(final Property prop) {
		this.name = prop.getName();
		this.dataType = prop.getDataType();
		this.displayName = prop.getDisplayName();
		this.description = prop.getDescription();
		this.hidden = prop.isHidden();
		this.encryptStyle = prop.getEncryptStyle();
		this.value = prop.getValue();
		// prop's encrypt style must be non-null. An encrypted value is held decrypted and trimmed.
		// If decryption fails, the value is kept exactly as read.
		if (encryptStyle.isEncrypted()) {
			try {
				this.value = Encryptor.getInstance().decrypt(this.value).trim();
			} catch (Exception ex) {
				// the value is kept as read when it cannot be decrypted
			}
		}
	}

	@Override
	public String getCategory() {
		return "property";

	}

	@Override
	public void setName(final String name) throws ValidationException {
		super.setName(name);
		this.name = name;
	}

	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * Returns the data type if defined.
	 * 
	 * @return the dataType
	 */
	public DataType getDataType() {
		return this.dataType;
	}

	/**
	 * Sets the data type of the property.
	 * 
	 * @param dataType
	 *            the dataType to set
	 */
	public void setDataType(final DataType dataType) {
		this.dataType = dataType;
	}

	/**
	 * Sets the display name of the property.
	 * 
	 * @param displayName
	 *            the displayName to set
	 */
	public void setDisplayName(final String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Returns the display name if not blank, otherwise the name of the property.
	 * 
	 * @return the displayName
	 */
	public String getDisplayName() {
		// A null or whitespace-only display name falls back to the name.
		return displayName != null && displayName.trim().length() > 0 ? displayName : name;
	}

	/**
	 * Sets the description of the property.
	 * 
	 * @param description
	 *            the description to set
	 */
	public void setDescription(final String description) {
		this.description = description;
	}

	/**
	 * Returns the description of the property.
	 * 
	 * @return the description
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * Sets the value of the property.
	 * 
	 * @param value
	 *            the value to set
	 */
	public void setValue(final String value) {
		this.value = value;
	}

	/**
	 * Returns the property value.
	 * 
	 * @return the value
	 */
	public String getValue() {
		return this.value;
	}

	/**
	 * Returns whether the property is marked as hidden in the GUI.
	 * 
	 * @return the hidden
	 */
	public boolean isHidden() {
		return this.hidden;
	}

	/**
	 * Sets the hidden status of the property.
	 * 
	 * @param hidden
	 *            the hidden to set
	 */
	public void setHidden(final boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * Sets the encryption style for the property value.
	 * 
	 * @param style
	 *            The encryption style to use for the property.
	 */
	public void setEncryptStyle(EncryptStyle style) {
		this.encryptStyle = style;
	}

	/**
	 * Returns the encryption style for the property value.
	 * 
	 * @return The current encrypt style.
	 */
	public EncryptStyle getEncryptStyle() {
		return this.encryptStyle;
	}

	@Override
	public DMProperty copy() {
		// Fields are assigned directly, skipping setName validation. The parent is not copied.
		final DMProperty copy = new DMProperty();
		copy.name = this.name;
		copy.description = this.description;
		copy.displayName = this.displayName;
		copy.hidden = this.hidden;
		copy.dataType = this.dataType;
		copy.value = this.value;
		copy.encryptStyle = this.encryptStyle;
		return copy;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DMProperty)) {
			return false;
		}
		final DMProperty other = (DMProperty)o;
		// Display names match if they are the same, or if one side's display name equals the
		// other's name. For example, {name "Port", no display name} matches {name "Port", display
		// name "Port"}.
		return Strings.isSame(this.value, other.value, true) && Strings.isSame(name, other.name, false)
				&& Strings.isSame(description, other.description, true)
				&& (Strings.isSame(displayName, other.displayName, true)
						|| Strings.isSame(displayName, other.name, false) || Strings.isSame(name, other.displayName,
							false)) && this.hidden == other.hidden && this.encryptStyle == other.encryptStyle
				&& this.dataType == other.dataType;

	}

	@Override
	public int hashCode() {
		int result = 17;
		// Name and display name are lowercased, so values differing only in case hash alike.
		result = 37 * result + (name == null ? 0 : name.toLowerCase().hashCode());
		result = 37 * result + (dataType == null ? 0 : dataType.hashCode());
		result = 37 * result + (displayName == null ? 0 : displayName.toLowerCase().hashCode());
		result = 37 * result + (description == null ? 0 : description.hashCode());
		result = 37 * result + (encryptStyle == null ? 0 : encryptStyle.hashCode());
		result = 37 * result + (hidden ? 1 : 0);
		result = 37 * result + (value == null ? 0 : value.hashCode());
		return result;
	}

	@Override
	protected void doValidate() throws ValidationException {
		// Only the name is checked, and super.doValidate is not called.
		if (Strings.isNullOrEmpty(name)) {
			throw new ValidationException(this, "Property must have a name");
		}
	}
}
