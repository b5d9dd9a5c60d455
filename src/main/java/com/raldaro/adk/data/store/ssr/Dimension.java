package com.raldaro.adk.data.store.ssr;

import com.raldaro.adk.ADKRuntimeException;

import java.util.Arrays;

/**
 * Dimension implementation which maintains a reference to a dimension id, a dimension value and
 * an array of extra values of other dimension fields that helps maintain a fully denormalised cache.
 */
public class Dimension {
    
    private final long id;
    
    private final Object value;
    
    /**
     * This holds the caller's array itself, not a copy. Changes made through the array passed in,
     * or the one returned by getExtraValues, affect this dimension.
     */
    private Object[] extraValues;

    /** The last time this Dimension got some sort of activity */
    private long timeLastAccessed = System.currentTimeMillis(); // closest thing to a initial value

    /**
     * Creates a new dimension, storing a dimension ID, a dimension value and potentially empty
     * values of other dimension columns which will be resolved later.
     * @param id the dimension ID, usually a surrogate primary key. Dimension keys are unique
     * identifiers only within a specific dimension.
     * @param value the dimension value string identifying uniquely the dimension
     * @param extraValues the array of values of other dimension columns useful to denormalise the dimensions cache
     */
    public Dimension( final long id, final Object value, final Object ... extraValues ) {
        this.id = id;
        // String values are trimmed, so " web01 " and "web01" are stored as the same value.
        if ( value instanceof String ) {
            this.value = ( ( (String) value ).trim() );
        } else {
            this.value = value;
        }
        this.extraValues = extraValues;
    }

    /**
     * @return the dimension ID, usually a surrogate primary key. Dimension keys are unique
     * identifiers only within a specific dimension. 
     */
    public long getId() {
        // Every accessor refreshes the access time, and isTooOld uses it to decide eviction. A
        // read keeps a dimension cached; toString and isTooOld do not count as reads.
        timeLastAccessed = System.currentTimeMillis();
        return id;
    }
    
    /**
     * @return the dimension ID as an int, usually a surrogate primary key. Dimension keys are unique
     * identifiers only within a specific dimension.
     * @throws ADKRuntimeException if the dimension ID is too large to fit in an integer
     */
    public int getIdAsInt() throws ADKRuntimeException {
        timeLastAccessed = System.currentTimeMillis();
        // Only the upper bound is checked. For example, id 2147483648 throws, while 2147483647 is
        // returned unchanged.
        if ( this.id > Integer.MAX_VALUE ) {
            throw new ADKRuntimeException( "id is too large for int: " + this.id );
        }
        return (int) this.id;
    }

    /**
     * @return the dimension value string identifying uniquely the dimension
     */
    public Object getValue() {
        timeLastAccessed = System.currentTimeMillis();
        return value;
    }

    /**
     * @return the array of values of other dimension columns useful to denormalise the dimensions
     * cache
     */
    public Object[] getExtraValues() {
        timeLastAccessed = System.currentTimeMillis();
        return this.extraValues;
    }

    /**
     * @param pExtraColumnValues the array of values of other dimension columns useful to denormalise the dimensions
     * cache
     */
    public void setExtraValues(final Object[] pExtraColumnValues) {
        this.extraValues = pExtraColumnValues;
        timeLastAccessed = System.currentTimeMillis();
    }
    
    /**
     * Sets an individual extra value. It saves some array copying compared to getting a whole array dump
     * setting it locally and send it off to setExtraValues()
     */
    public void setExtraValue(final int index, final Object value) {
        timeLastAccessed = System.currentTimeMillis();
        // An index outside the extraValues array fails with ArrayIndexOutOfBoundsException.
        this.extraValues[index] = value;
    }
    
    /**
     * Returns an individual extra value. It saves some array copying compared to getting a whole array dump
     */
    public Object getExtraValue(final int index) {
        timeLastAccessed = System.currentTimeMillis();
        return this.extraValues[index];
    }    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
	    String extraValueString = "";
	    // This covers both a null array and the empty array produced when the constructor gets no
	    // extras.
	    if ((extraValues != null) && (extraValues.length > 0)) {
	        extraValueString = ":" + Arrays.toString(extraValues);
	    }
        return "" + this.id + " [" + this.value.toString() + extraValueString + "] " + this.value.getClass().getName();
    }

    /**
     * Returns {@code true} if this dimension has not been accessed since the given time
     * @param cutoffTime The time to compare ones last access to
     * @return {@code true} if this dimension was last accessed before the given time
     */
    public boolean isTooOld(final long cutoffTime) {
        // The comparison is strict, so a dimension last accessed exactly at cutoffTime is kept.
        return this.timeLastAccessed < cutoffTime;
    }
    
    /**
     * Returns access to test only methods. <b>DO NOT CALL FROM production code</b>
     */
    public TestAccessor getTestAccessor() {
        return new TestAccessor();
    }
    
    /**
     * Provides access to Dimension variables for strict test code to manipulate. Please don't
     * call from production code, obviously.
     */
    public class TestAccessor {
        
        /**
         * As an inner class, this writes the field of the Dimension that created it.
         */
        public void setTimeLastAccessed(final long time) {
            timeLastAccessed = time;
        }
        
    }

}
