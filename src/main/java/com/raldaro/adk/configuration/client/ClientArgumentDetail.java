/*
 * Copies a collector Argument's name, data type, required flag and default value into attributes
 * of an "argument" element. The copy is taken at construction, so later changes to the Argument
 * are not reflected.
 */
package com.raldaro.adk.configuration.client;

import com.raldaro.adk.data.DataType;
import com.raldaro.adk.runtime.collector.Argument;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="argument")
public class ClientArgumentDetail
{
    @Attribute(name="name")
    private String name;
    
    @Attribute(name="dataType")
    private DataType dataType;
    
    @Attribute(name="isRequired")
    private boolean isRequired;
    
    /**
     * Declared as a required attribute, so the argument's default value is expected to be present
     * when this element is written or read.
     */
    @Attribute(name="defaultValue")
    private String defaultValue;
    
    public ClientArgumentDetail(Argument argument)
    {
        this.name = argument.getName();
        this.dataType = argument.getDataType();
        this.isRequired = argument.isRequired();
        this.defaultValue = argument.getDefaultValue();
    }

}
