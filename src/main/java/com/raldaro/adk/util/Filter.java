package com.raldaro.adk.util;

/**
 * Marks an object as filter that can be called to test if a given input    
 * <i>matches</i> or it <i>does not match</i> the filter criteria.
 * 
 */
public interface Filter<Type> {

    /**
     * @return true if the method argument <i>object</i> matches the filter.
     */
    public boolean matches(Type object);
}
