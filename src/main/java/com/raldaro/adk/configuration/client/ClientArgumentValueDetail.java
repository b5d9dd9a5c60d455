/*
 * Holds one name/value pair as two attributes of an "argument" element; ClientActionDetail builds
 * one of these per procedure-call argument map entry.
 */
package com.raldaro.adk.configuration.client;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="argument")
public class ClientArgumentValueDetail
{
    @Attribute(name="name")
    private String name;
    
    @Attribute(name="value")
    private String value;

    public ClientArgumentValueDetail( String name, String value )
    {
        this.name = name;
        this.value = value;
    }
}
