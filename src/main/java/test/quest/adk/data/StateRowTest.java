/*
 * Tests StateRow along two paths: building it from a JDBC ResultSet and building it from a State
 * and then writing it out as XML. The ResultSet is a jMock mock made from the base class's
 * context, so each column read is scripted together with the value it returns.
 */
package test.quest.adk.data;

import com.raldaro.adk.data.StateRow;
import com.raldaro.adk.data.store.playback.PlaybackStateTable;
import com.raldaro.adk.runtime.me.PublishedState;
import com.raldaro.adk.runtime.me.State;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.xml.EnhancedElement;
import com.raldaro.adk.util.xml.XMLHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.jmock.Expectations;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class StateRowTest extends MockBaseClass
{
	private static final int TIMESTAMP  = 100;
	private static final String MON_EN_NAME = "monEnName";

	@Before
	public void init()
	{
		makeTestThreadSafe();
	}

	@Test
	public void testResultSetConstructor() throws SQLException
	{
		final ResultSet mockResultSet = context.mock(ResultSet.class);
		final Timestamp timestamp = new Timestamp(100);

		// Each oneOf allows exactly one read of that column name; a second read of any of these,
		// or a read of any other column, fails as an unexpected call.
		context.checking(new Expectations()
		{
			{
				oneOf(mockResultSet)
					.getTimestamp(PlaybackStateTable.PlaybackStateColumn.TIMESTAMP.getColumnName());
				will(returnValue(timestamp));

				oneOf(mockResultSet)
					.getString(PlaybackStateTable.PlaybackStateColumn.ME_NAME.getColumnName());
				will(returnValue(MON_EN_NAME));

				oneOf(mockResultSet)
					.getInt(PlaybackStateTable.PlaybackStateColumn.STATE.getColumnName());
				// The test expects StateRow to map the state column through PublishedState values
				// and the severity column through Severity ordinals.
				will(returnValue(PublishedState.OUTAGE.getValue()));

				oneOf(mockResultSet)
					.getInt(PlaybackStateTable.PlaybackStateColumn.SEVERITY.getColumnName());
				will(returnValue(Severity.MEDIUM.ordinal()));

				oneOf(mockResultSet)
					.getBoolean(PlaybackStateTable.PlaybackStateColumn.CLEAR_ALARMS.getColumnName());
				will(returnValue(Boolean.TRUE));
				
				oneOf(mockResultSet)
					.getLong(PlaybackStateTable.PlaybackStateColumn.STATE_ID.getColumnName());
				// The state id is supplied, but no assertion below checks it.
				will(returnValue(1L));
			}
		});

		StateRow row = new StateRow(mockResultSet);
		assertEquals("Wrong outage:", PublishedState.OUTAGE, row.getPublishedState());
		assertEquals("Wrong Severity:", Severity.MEDIUM, row.getSeverity());
		assertEquals("Wrong ME name:", MON_EN_NAME, row.getMonitoredEntityName());
		assertEquals("Wrong timestamp:", 100L, row.getTimestamp());
		assertTrue("Wrong clear alarms flag:", true == row.isClearAlarms());
	}

	@Test
	public void testGetXML()
	{
		// The State arguments give clearAlarms true and timestamp 100L, which the expected
		// attributes mirror as "true" and TIMESTAMP.
		StateRow row = new StateRow(new State(true, MON_EN_NAME, PublishedState.CONNECTED, Severity.HIGH, 100L));

		EnhancedElement stateElement = new EnhancedElement("state")
				.setAttribute("clearAlarms", "true")
				.setAttribute("state", PublishedState.CONNECTED.name())
				.setAttribute("severity", Severity.HIGH.name())
				.setAttribute("id", "0")
				.setAttribute("timestamp", Integer.toString(TIMESTAMP));
		// ztimestampAsDate is added to the expected element only when State's log is at debug
		// level, so the comparison matches at either log level.
		if (State.log.isDebug())
		{
				stateElement.setAttribute("ztimestampAsDate", TimeUtils.toDeveloperDateTimeString(100L));
		}

		// errorBuilder gathers the mismatch text from deepEquals and is appended to the failure
		// message.
		StringBuilder errorBuilder = new StringBuilder();
		boolean result = XMLHelper.deepEquals(stateElement, row.toXML(), true, errorBuilder);
		assertTrue("Wrong XML:" + errorBuilder, result);
	}
}
