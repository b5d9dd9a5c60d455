/*
 * Holds a guard expression as element text, with the message to show when the guard fails as a
 * required attribute.
 */
package com.raldaro.adk.configuration.client;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name="guardExpression")
public class ClientGuardExpressionDetail
{
    @Attribute(name="guardFailureMessage")
    private String guardFailureMessage;
    
    @Text
    private String expression;
    
    public ClientGuardExpressionDetail(final String guardFailureMessage, 
                                       final String expression)
    {
        this.guardFailureMessage = guardFailureMessage;
        this.expression = expression;
    }
}
