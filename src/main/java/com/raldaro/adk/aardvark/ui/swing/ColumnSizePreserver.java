/*
 * Records each table column's current width, keyed by header value, when constructed. Later calls
 * apply those widths as preferred widths to columns with a matching header value, whatever their
 * position. Columns that share a header value keep only the last width recorded.
 */
package com.raldaro.adk.aardvark.ui.swing;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ColumnSizePreserver
{
	private final JTable jTable;

	private final Map<Object, Integer> sizeMap = new HashMap<Object, Integer>();

	public ColumnSizePreserver( JTable pJTable )
	{
		assert pJTable != null : "pJTable is a required parameter";
		this.jTable = pJTable;
		TableColumnModel tableColumnModel = jTable.getColumnModel();
		for( int pos = 0; pos < tableColumnModel.getColumnCount(); pos++ )
		{
			TableColumn tableColumn = tableColumnModel.getColumn( pos );
			sizeMap.put( tableColumn.getHeaderValue(), tableColumn.getWidth() );
		}
	}

	public void restoreColumnSizes()
	{
		TableColumnModel tableColumnModel = jTable.getColumnModel();
		for( int pos = 0; pos < tableColumnModel.getColumnCount(); pos++ )
		{
			TableColumn tableColumn = tableColumnModel.getColumn( pos );
			// Columns added since construction have no entry and keep their width.
			if( sizeMap.containsKey( tableColumn.getHeaderValue() ) )
				tableColumn.setPreferredWidth( sizeMap.get( tableColumn.getHeaderValue() ) );
		}
	}
}
