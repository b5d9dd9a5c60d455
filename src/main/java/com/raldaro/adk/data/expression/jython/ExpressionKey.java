/*
 * Pairs a type string with an expression string as a map key. The hash is computed once in the
 * constructor and returned unchanged, and two keys are equal only when both strings match exactly.
 */
package com.raldaro.adk.data.expression.jython;

/**
 * Unique identifier for a (parsed) expression.
 */
class ExpressionKey
{
    private String type;
    private String expression;
    private int hashCode;
    
    public ExpressionKey( String pType, String pExpression )
    {
        type = pType;
        expression = pExpression;
        // Both arguments must be non-null, because their hashes are taken here. For example, a
        // type hash of 2 and an expression hash of 5 give 2 * 37 + 5 = 79.
        hashCode = pType.hashCode() * 37 + pExpression.hashCode();
    }
    
    public int hashCode()
    {
        return hashCode;
    }
    
    public boolean equals( Object pOther )
    {
        if ( this == pOther )
        {
            return true;
        }
        
        // Comparing the cached hashes first rejects most unequal keys before any string comparison
        // is made.
        if ( pOther == null
                || ( ! ( pOther instanceof ExpressionKey ) ) 
                || ( hashCode() != pOther.hashCode() ) )
        {
            return false;
        }
            
        ExpressionKey otherExpressionKey = (ExpressionKey)pOther;
        return type.equals( otherExpressionKey.type )
                && expression.equals( otherExpressionKey.expression );
    }
    
    public String toString()
    {
        return "ExpressionKey[" + type + "," + expression + "]";
    }
}
