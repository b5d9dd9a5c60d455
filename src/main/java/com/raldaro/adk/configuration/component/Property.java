package com.raldaro.adk.configuration.component;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.aardvark.datamodel.DMProperty;
import com.raldaro.adk.constants.GeneralConstants;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.security.Encryptor;
import com.raldaro.adk.util.xml.EnhancedElement;

import java.io.IOException;
import java.util.Collection;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;
import org.simpleframework.xml.core.Validate;

/**
 * <P>This class defines a property.</P>
 */
@Root(name  = "property")
public class Property implements Cloneable, Comparable<Property>
{
    /**
     * Shared by all instances; used only to report decryption failures in getValue().
     */
    private static final Log log = new Log(Property.class);

    @Attribute private String name;
    @Attribute(required = false) protected DataType dataType;
    @Attribute(required = false) private String displayName;
    @Attribute(required = false) private String description;
    @Attribute(required = false) private EncryptStyle encryptStyle;
    @Attribute(name="hidden", required=false) protected boolean hidden;
    /**
     * For encrypted styles this holds the encrypted text, not the plain value.
     */
    @Text(required=false)
    private String value;

    /**
     * Constructs property.
     *
     * @param name name.
     * @param value value.
     */
    public Property(String name, String value)
    {
        // Display name falls back to the name. There is no description, no encryption, and the
        // property is visible.
        this(name, DataType.STRING, name, null, EncryptStyle.NONE, false, value);
    }

    /**
     * Constructs property.
     *
     * @param name name.
     * @param value value.
     */
    public Property(String name, boolean value)
    {
        // The boolean is kept as its string form, "true" or "false", with data type STRING.
        this(name, DataType.STRING, name, null, EncryptStyle.NONE, false, Boolean.toString(value));
    }

    /**
     * Constructs property.
     *
     * @param name Unique name for this property within the technology.
     * @param dataType Type of property.
     * @param displayName Label to be displayed inside the configuration tool.
     * @param description Description of property. Shown as a tooltip in the configuration tool.
     * @param encryptStyle Type of encryption that should be used on the value.
     * @param hidden indicates whether to hide it on GUI
     * @param value The property value.
     */
    public Property(String name, DataType dataType, String displayName, String description, EncryptStyle encryptStyle, boolean hidden, String value)
    {
        this.name = name;
        this.dataType = dataType;
        this.displayName = displayName;
        this.description = description;
        this.encryptStyle = encryptStyle;
        this.hidden = hidden;

        this.value = value;
        // encryptStyle must not be null here. An encrypted value is expected as ciphertext and is
        // re-encrypted after trimming.
        if (encryptStyle.isEncrypted())
        {
            this.value = reEncrypt(value);
        }
    }

    /** No-Argument constructor, to be used only by Simple XML conversion. */
    public Property()
    {
    }

    /**
     * Constructor.
     *
     * @param dmProp the property from the DataModel.
     */
    public Property(DMProperty dmProp)
    {
        // dmProp and its encrypt style must not be null, or construction fails before the value is
        // stored.
        this.name = dmProp.getName();
        this.displayName = dmProp.getDisplayName();
        this.description = dmProp.getDescription();
        this.dataType = dmProp.getDataType();
        this.encryptStyle = dmProp.getEncryptStyle();
        this.hidden = dmProp.isHidden();

        this.value = dmProp.getValue();
        if (encryptStyle.isEncrypted())
        {
            this.value = reEncrypt(value);
        }
    }

    /**
     * Constructor
     *
     * @param oldProperty the old property
     * @param newValue the new value
     */
    public Property(Property oldProperty, String newValue)
    {
        // Copies all metadata from oldProperty. newValue goes through the same re-encryption as in
        // the other constructors.
        this.name = oldProperty.getName();
        this.displayName = oldProperty.getDisplayName();
        this.description = oldProperty.getDescription();
        this.dataType = oldProperty.getDataType();
        this.encryptStyle = oldProperty.getEncryptStyle();
        this.hidden = oldProperty.isHidden();

        this.value = newValue;
        if (encryptStyle.isEncrypted())
        {
            this.value = reEncrypt(value);
        }
    }

    /**
     * Decrypts, trims and encrypts again. trim() strips every character up to U+0020 at both ends,
     * so leading or trailing spaces of a secret are lost.
     */
    private static String reEncrypt(String pText)
    {
        try
        {
            // Remove the control characters at the end of the decrypted text before encrypting it again.
            String text = Encryptor.getInstance().decrypt(pText).trim();
            return Encryptor.getInstance().encrypt(text);
        }
        catch (ADKException adke)
        {
            // If decryption fails, the input is kept unchanged, so constructing a property never
            // throws for a bad ciphertext.
            return pText;
        }
    }

    /**
     * Returns the unique name for this property within this technology.
     *
     * @return unique name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the type of this property.
     *
     * @return type.
     */
    public DataType getDataType()
    {
        return dataType;
    }

    /**
     * Returns the display name for this property.
     *
     * @return display name.
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Returns the description of this property.
     *
     * @return description.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Returns the encryption style of this property.
     *
     * @return encryption style.
     */
    public EncryptStyle getEncryptStyle()
    {
        return encryptStyle;
    }

    /**
     * Whether this property is hidden or not.
     *
     * @return <code>True</code> if hidden, otherwise <code>False</code>.
     */
    public boolean isHidden()
    {
        return hidden;
    }

    /**
     * This method returns the encrypted value. The actual value can be obtain via getValue().
     *
     * @return encrypted value.
     */
    public String getEncryptedValue()
    {
        // For an unencrypted property this is the same text getValue() returns.
        return value;
    }

    /**
     * This method returns the value. If this property is encrypted, the encrypted value will
     * automatically be decrypted and returned. Use "getEncryptedValue()" to get the encrypted value.
     *
     * @return decrypted value or non-encrypted value.
     */
    public String getValue()
    {
        // If decryption fails, the error is logged and the stored encrypted text is returned
        // instead of throwing.
        if (encryptStyle.isEncrypted())
        {
            try
            {
                return Encryptor.getInstance().decrypt(value);
            }
            catch (ADKException exception)
            {
                log.error("Failed to decrypt property " + name, exception);
            }
        }

        return value;
    }


    /**
     * Returns int value of this property.
     *
     * @param defaultValue default value.
     *
     * @return int value of this property.
     */
    public int getValueAsint(int defaultValue)
    {
        try
        {
            // A null or malformed value, or one outside the int range (e.g. "2147483648"), makes
            // parseInt throw, and defaultValue is returned.
            return Integer.parseInt(getValue());
        }
        catch (NumberFormatException exception)
        {
            return defaultValue;
        }
    }

    /**
     * Returns long value of this property.
     *
     * @param defaultValue default value.
     *
     * @return long value of this property.
     */
    public long getValueAslong(long defaultValue)
    {
        try
        {
            // Same rule as for int. A null, malformed or out-of-range value, such as
            // "9223372036854775808", yields defaultValue.
            return Long.parseLong(getValue());
        }
        catch (NumberFormatException exception)
        {
            return defaultValue;
        }
    }

    /**
     * Sets optional field.
     */
    @Validate
    public void setOptionalFields()
    {
        // Simple XML calls this after reading the element. It fills the optional attributes so
        // later code can rely on non-null type and style.
        if (dataType == null)
        {
            dataType = DataType.STRING;
        }

        // An empty display name or description falls back to the name, which is a required
        // attribute.
        if (Strings.isNullOrEmpty(displayName))
        {
            displayName = name;
        }

        if (Strings.isNullOrEmpty(description))
        {
            description = name;
        }

        if (encryptStyle == null)
        {
            encryptStyle = EncryptStyle.NONE;
        }
    }

    @Override
    public String toString()
    {
        // Shows the stored text, so an encrypted property prints its ciphertext, never the
        // decrypted value.
        return name + "=\"" + value + "\"";
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (!(o instanceof Property))
        {
            return false;
        }

        Property other = (Property) o;

        // Compares the stored form, so encrypted properties are equal only when their ciphertexts
        // match.
        if (value == null? (other.value != null) : !value.equals(other.value))
        {
            return false;
        }
        if (name == null? other.name != null : !name.equals(other.name))
        {
            return false;
        }
        if (dataType == null? (other.dataType != null) : (dataType != other.dataType))
        {
            return false;
        }
        if (displayName == null? (other.displayName != null) : !displayName.equals(other.displayName))
        {
            return false;
        }
        if (description == null? (other.description != null) : !description.equals(other.description))
        {
            return false;
        }
        if (encryptStyle == null? (other.encryptStyle != null) : !encryptStyle.equals(other.encryptStyle))
        {
            return false;
        }
        if (hidden != other.hidden)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Uses exactly the fields that equals() compares, so equal properties give equal hash
        // codes.
        int hashCode = 17;

        hashCode = hashCode * 37 + (name != null? name.hashCode() : 0);
        hashCode = hashCode * 37 + (dataType != null? dataType.hashCode() : 0);
        hashCode = hashCode * 37 + (displayName != null? displayName.hashCode() : 0);
        hashCode = hashCode * 37 + (description != null? description.hashCode() : 0);
        hashCode = hashCode * 37 + (encryptStyle != null ? encryptStyle.hashCode() : 0);
        hashCode = hashCode * 37 + (hidden ? 1 : 0);
        hashCode = hashCode * 37 + (value != null? value.hashCode() : 0);

        return hashCode;
    }

    @Override
    public Property clone() throws CloneNotSupportedException
    {
        // Shallow copy. All fields are strings, enums or a boolean, so the copy shares nothing
        // that can be changed.
        return (Property)super.clone();
    }

    @Override
    public int compareTo(Property otherProperty)
    {
        // A null name sorts after a non-null one, and two null names compare as equal.
        if (name == null)
        {
            if (otherProperty.getName() == null)
            {
                return 0;
            }

            return 1;
        }

        return name.compareTo(otherProperty.getName());
    }

    public void store(DataOutputter dataOutputter) throws IOException
    {
        // The field order must match read() exactly. Enums are stored by ordinal, so reordering
        // DataType or EncryptStyle constants changes what stored data means.
        dataOutputter.writeInt(dataType.ordinal());
        dataOutputter.writeString(description);
        dataOutputter.writeString(displayName);
        dataOutputter.writeInt(encryptStyle.ordinal());
        dataOutputter.writeBoolean(hidden);
        dataOutputter.writeString(name);
        dataOutputter.writeString(value);
    }

    public void read(DataInputter dataInputter) throws IOException
    {
        // Reads back in store() order. An ordinal outside the enum range throws
        // ArrayIndexOutOfBoundsException. The value is taken as stored, without re-encryption.
        dataType = DataType.values()[dataInputter.readInt()];
        description = dataInputter.readString();
        displayName = dataInputter.readString();
        encryptStyle = EncryptStyle.values()[dataInputter.readInt()];
        hidden = dataInputter.readBoolean();
        name = dataInputter.readString();
        value = dataInputter.readString();
    }

    /**
     * Lets tests set fields directly, bypassing the defaulting and re-encryption done by the
     * constructors.
     */
    public PropertyTestAccessor getTestAccessor()
    {
        return new PropertyTestAccessor();
    }

    public class PropertyTestAccessor
    {
        public void setName(String value)
        {
            Property.this.name = value;
        }

        public void setDataType(DataType value)
        {
            Property.this.dataType = value;
        }

        public void setDisplayName(String value)
        {
            Property.this.displayName = value;
        }

        public void setDescription(String value)
        {
            Property.this.description = value;
        }

        public void setEncryptStyle(EncryptStyle value)
        {
            Property.this.encryptStyle = value;
        }

        public void setHidden(boolean value)
        {
            Property.this.hidden = value;
        }

        public void setValue(String pValue)
        {
            // This assigns the enclosing Property's value as given, with no encryption applied.
            value = pValue;
        }
    }

    /**
     * Add properties element.
     *
     * @param properties properties.
     * @param parentElement parent element.
     */
    public static void addPropertiesElement(Collection<Property> properties, EnhancedElement parentElement)
    {
        // The "properties" child is always created, even when the collection is empty or every
        // property is hidden.
        EnhancedElement propertiesElement = parentElement.createChildElement("properties");

        for(Property property : properties)
        {
            // Hidden properties are left out entirely. Only metadata is written, and the value
            // itself is never included.
            if (!property.isHidden())
            {
                EnhancedElement propertyElement = propertiesElement.createChildElement("property");
                propertyElement.setAttribute("name", property.getName());
                propertyElement.setAttribute("dataType", property.getDataType().toString());
                propertyElement.setAttribute("description", property.getDescription());
                propertyElement.setAttribute("displayName", property.getDisplayName());
                // Any style other than NONE is reported as encrypted.
                propertyElement.setAttribute("encrypted", Boolean.toString(property.getEncryptStyle() != EncryptStyle.NONE));
                // Every written property is marked required.
                propertyElement.setAttribute("required", GeneralConstants.BOOLEAN_TRUE);

                if (property instanceof TechnologyProperty)
                {
                    TechnologyProperty technologyProperty = (TechnologyProperty)property;

                    if(technologyProperty.getGroupProperty() == null)
                    {
                        // A missing group is written as a single space rather than omitting the
                        // attribute.
                        propertyElement.setAttribute("groupProperty", " ");
                    }
                    else
                    {
                        propertyElement.setAttribute("groupProperty", technologyProperty.getGroupProperty());
                    }

                    propertyElement.setAttribute("index", Integer.toString(technologyProperty.getIndex()));
                    String defaultValue = technologyProperty.getDefaultValue();

                    // The default attribute is omitted when there is no default value.
                    if (defaultValue != null)
                    {
                        propertyElement.setAttribute("default", defaultValue);
                    }
                }
                else
                {
                    // Plain properties get the same placeholders as a TechnologyProperty with no
                    // group, at index 0.
                    propertyElement.setAttribute("groupProperty", " ");
                    propertyElement.setAttribute("index", "0");
                }
            }
        }
    }
}
