package com.raldaro.adk.configuration.client;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 *
 * ClientPropertyDetail is a class that represents either a property or
 * an attribute for the client represented by a ClientPackageDetail
 *
 * @see ClientPackageDetail
 *
 */

@Root(name = "property")
public class ClientPropertyDetail implements Cloneable {

	/**
	 * Field-by-field copy from Object.clone. Every field is a String or a boolean, so the copy
	 * shares nothing mutable with the original.
	 */
	@Override
    public ClientPropertyDetail clone() throws CloneNotSupportedException {
		return (ClientPropertyDetail) super.clone();
	}

	/**
	 * The name of the property.
	 */
    @Attribute(name = "name")
    private String name;
    
    /**
     *  Flag indicating whether or not this property isAttribute.
     */
    @Attribute(name = "isAttribute")
    private boolean isAttribute;

    /**
     * the contents of this element represent the 
     * value of the property.
     */
    @Text(required = false)
    private String value;
    
    /**
     * The value may be null, since the element text is optional in XML.
     */
    public void setValue(String value) {
        this.value = value;
    }

	/**
	 * Tells whether this entry stands for an attribute rather than a property of the client.
	 */
	public boolean isAttribute() {
		return isAttribute;
	}
	
	@Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + ", " + isAttribute + ", " + value + "]";
    }

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
