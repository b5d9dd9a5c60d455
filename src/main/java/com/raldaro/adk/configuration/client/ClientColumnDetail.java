/*
 * Describes one result column of a procedure. The data type and two persistence flags are written
 * as attributes, and the column name is the element's text.
 */
package com.raldaro.adk.configuration.client;

import com.raldaro.adk.data.DataType;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * strict=false lets reading skip XML content that has no matching field here.
 */
@Root(name="column", strict=false)
public class ClientColumnDetail
{
    @Attribute(name="dataType")
    private DataType dataType;
    
    /**
     * ClientProcedureDetail passes the column's long-term-history flag here and its
     * short-term-history flag as persistent.
     */
    @Attribute(name="lthPersistent")
    private boolean lthPersistent;
    
    @Attribute(name="persistent")
    private boolean persistent;
    
    @Text
    private String columnName;
    
    public ClientColumnDetail(DataType dataType, boolean lthPersistent, boolean persistent, String columnName)
    {
        this.dataType = dataType;
        this.lthPersistent = lthPersistent;
        this.persistent = persistent;
        this.columnName = columnName;
    }
}
