/*
 * Wraps one exclusion key as the text of a "key" element; the text is optional, so a null key is
 * allowed.
 */
package com.raldaro.adk.configuration.client;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name="key")
public class ClientExclusionDetail
{
    @Text(required=false)
    private String key;
    
    public ClientExclusionDetail(String exclusion)
    {
        key = exclusion;
    }
}
