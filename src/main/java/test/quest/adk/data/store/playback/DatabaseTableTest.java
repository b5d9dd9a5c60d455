/*
 * Pins the playback table's fixed identifiers: the table name and five pb_-prefixed column names.
 * It also checks that initialising a connection for writing and then for reading switches
 * auto-commit off exactly once in total.
 */
package test.quest.adk.data.store.playback;

import com.raldaro.adk.data.store.EnhancedConnection;
import com.raldaro.adk.data.store.playback.PlaybackDataTable;

import org.jmock.Expectations;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class DatabaseTableTest extends MockBaseClass {

	@Test
	public void testTableName() {
		assertEquals("database table name is wrong", "spotlight_playback_data", PlaybackDataTable.getName());
	}

	@Test
	public void testInitialiseConnection() throws Exception {
		final EnhancedConnection mockConnection = context.mock(EnhancedConnection.class);

		// jMock allows exactly one setAutoCommit(false) and no other call on this mock across both
		// initialise calls below, so only one of WRITE and READ may touch the connection.
		context.checking(new Expectations() {
			{
				oneOf(mockConnection).setAutoCommit(false);
			}
		});
		PlaybackDataTable.DatabaseAction.WRITE.initialiseConnection(mockConnection);
		PlaybackDataTable.DatabaseAction.READ.initialiseConnection(mockConnection);
	}

	@Test
	public void testDatabaseColumnNames() {
		// Each expected string is the literal identifier getColumnName must return; renaming a
		// column in PlaybackDataTable means changing it here too.
		assertEquals("timestamp column name is wrong:", "pb_timestamp", PlaybackDataTable.PlaybackDataColumn.TIMESTAMP.getColumnName());
		assertEquals("ME name column name is wrong:", "pb_me_name", PlaybackDataTable.PlaybackDataColumn.ME_NAME.getColumnName());
		assertEquals("package name column name is wrong:", "pb_package_name", PlaybackDataTable.PlaybackDataColumn.PACKAGE_NAME.getColumnName());
		assertEquals("table name column name is wrong:", "pb_table_name", PlaybackDataTable.PlaybackDataColumn.TABLE_NAME.getColumnName());
		assertEquals("data column name is wrong:", "pb_data", PlaybackDataTable.PlaybackDataColumn.DATA.getColumnName());
	}

}
