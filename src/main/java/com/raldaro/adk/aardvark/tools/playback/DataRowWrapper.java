/*
 * Adapts a DataRow to RowData by wrapping each column in a DataColumn that forwards every call to
 * it. The wrappers are indexed in a TreeMap keyed case-insensitively by column name.
 */
package com.raldaro.adk.aardvark.tools.playback;

import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataRow;
import com.raldaro.adk.data.DataType;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Wraps a DataRow as RowData, with columns looked up case-insensitively by name.
 */
public class DataRowWrapper implements RowData
{
   private final DataRow dataRow;
   private final Map<String, ColumnData> columns;

   public DataRowWrapper(DataRow rowData)
   {
      // Names that differ only in case collide, and the later column replaces the earlier one.
      columns = new TreeMap<String, ColumnData>(String.CASE_INSENSITIVE_ORDER);

      dataRow = rowData;
      for (Column column : dataRow.getColumns())
      {
         columns.put(column.getName(), new DataColumn(column));
      }
   }

   public ColumnData getColumnByName(String columnName)
   {
      return columns.get(columnName);
   }

   public Collection<ColumnData> getColumns()
   {
      // Values come back in case-insensitive name order, not in the row's column order.
      return columns.values();
   }

   public long getTimestamp()
   {
      return dataRow.getTimestamp();
   }

   private static class DataColumn implements ColumnData
   {
      private final Column column;

      public DataColumn(Column column)
      {
         this.column = column;
      }

      public DataType getDataType()
      {
         return column.getDataType();
      }

      public String getName()
      {
         return column.getName();
      }

      public Object getValue(int row)
      {
         return column.getValue(row);
      }

      public boolean isKeyColumn()
      {
         return column.isKeyColumn();
      }

      public int size()
      {
         return column.size();
      }

   }
}
