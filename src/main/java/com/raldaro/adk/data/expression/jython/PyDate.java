/*
 * Holds a date as a JythonNumber; getDateValue casts the stored number back to a long.
 */
package com.raldaro.adk.data.expression.jython;

/**
 * A Python Date class.
 */
public class PyDate extends JythonNumber
{
    public PyDate(long date)
    {
        super(date);
    }

    public long getDateValue()
    {
        return (long) getValue();
    }
}
