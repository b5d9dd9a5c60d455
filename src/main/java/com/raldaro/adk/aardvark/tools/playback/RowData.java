/*
 * Exposes one record's timestamp and its columns, looked up by name.
 */
package com.raldaro.adk.aardvark.tools.playback;

import java.util.Collection;

public interface RowData {

	public Collection<ColumnData> getColumns();
	public long getTimestamp();
	public ColumnData getColumnByName(String columnName);

}
