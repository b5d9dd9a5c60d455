/*
 * Pairs a column name with its data type as an XML element. The name is a required attribute and
 * the type is optional, so dataType can be null after reading. Two instances are equal when both
 * fields match, and hashCode uses the same two fields.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.data.DataType;
import com.raldaro.adk.util.ObjectUtil;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The data type of one output column of a query.
 */
@Root
public class ColumnDataType
{
    @Attribute
    private String columnName;

    @Attribute(required = false)
    private DataType dataType;

    /**
     * Used when reading XML.
     */
    public ColumnDataType()
    {
    }

    public ColumnDataType(String pColumnName, DataType pDataType)
    {
        columnName = pColumnName;
        dataType = pDataType;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public DataType getDataType()
    {
        return dataType;
    }

    @Override
    public int hashCode()
    {
        return ObjectUtil.hashCode(columnName, dataType);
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
        final ColumnDataType other = (ColumnDataType) obj;
        // The type is compared with ==, so two null types count as equal.
        return ObjectUtil.equal(columnName, other.columnName) && dataType == other.dataType;
    }

    @Override
    public String toString()
    {
        return "ColumnDataType(" + columnName + ", " + dataType + ")";
    }
}
