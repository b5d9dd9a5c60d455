/*
 * Holds a column name and its expression text for XML storage, and tells whether the expression
 * calls rate or delta. Equality and hashCode pass the expression through Strings.toNonNullString
 * first, so an instance read back from XML compares equal to the one written.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.util.ObjectUtil;
import com.raldaro.adk.util.Strings;

import java.util.regex.Pattern;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The expression that calculates one column of a query's result.
 */
@Root
public class ColumnExpression
{
    /**
     * "rate" or "delta", in any case, at the start or after a character that is not a letter,
     * digit or underscore, followed by optional whitespace and "(".
     */
    private static final Pattern RATE_OR_DELTA = Pattern.compile("\\b(rate|delta)\\s*\\(", Pattern.CASE_INSENSITIVE);

    @Attribute
    private String columnName;

    /**
     * Written as a CDATA section so the expression keeps its characters unescaped.
     */
    @Element(required = false, data = true)
    private String expression;

    /**
     * Used when reading XML.
     */
    public ColumnExpression()
    {
    }

    public ColumnExpression(String pColumnName, String pExpression)
    {
        columnName = pColumnName;
        expression = pExpression;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public String getExpression()
    {
        return expression;
    }

    /**
     * @return true if the expression calls rate() or delta(), which need the previous values
     */
    public boolean hasRateOrDelta()
    {
        // find searches anywhere in the text, so "x + Rate (y)" matches, while "prorate(" does
        // not, because \b needs a non-word character before the r.
        return expression != null && RATE_OR_DELTA.matcher(expression).find();
    }

    /**
     * A missing and an empty expression are the same: no expression (XML reads an empty one back
     * as missing).
     */
    @Override
    public int hashCode()
    {
        // Uses the same normalised expression as equals, so equal objects hash alike.
        return ObjectUtil.hashCode(columnName, Strings.toNonNullString(expression));
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }
        final ColumnExpression other = (ColumnExpression) obj;
        // Both sides are normalised before comparing, so a null expression on one side and an
        // empty one on the other are equal.
        return ObjectUtil.equal(columnName, other.columnName)
                && Strings.toNonNullString(expression).equals(Strings.toNonNullString(other.expression));
    }

    @Override
    public String toString()
    {
        return "ColumnExpression(" + columnName + " = " + expression + ")";
    }
}
