package com.raldaro.adk.data;

import com.raldaro.adk.data.store.playback.PlaybackStateTable.PlaybackStateColumn;
import com.raldaro.adk.runtime.me.PublishedState;
import com.raldaro.adk.runtime.me.State;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.NumberUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;

import org.jdom.Element;

/**
 * Read-side wrapper around a State together with its database id. Rows built from a State keep id
 * 0.
 */
public class StateRow implements Status
{
	private State state;
	private long id;
	/**
	 * Construct from state object
	 * @param pState
	 */
	public StateRow(State pState)
	{
		state = pState;
	}
	/**
	 * Construct from result set
	 * @param row
	 * @throws SQLException
	 */
	public StateRow(ResultSet row) throws SQLException
	{
		long timestamp = row.getTimestamp(PlaybackStateColumn.TIMESTAMP.getColumnName()).getTime();
		String meName = row.getString(PlaybackStateColumn.ME_NAME.getColumnName());
		// Severity is stored by its enum ordinal, so reordering the Severity constants changes the
		// meaning of existing rows. An out-of-range value throws ArrayIndexOutOfBoundsException.
		Severity severity = Severity.values()[row.getInt(PlaybackStateColumn.SEVERITY.getColumnName())];
		PublishedState publishedState = PublishedState.findPublishedStateByValue(row.getInt(PlaybackStateColumn.STATE.getColumnName()));
		boolean clearAlarms = row.getBoolean(PlaybackStateColumn.CLEAR_ALARMS.getColumnName());
		state = new State(clearAlarms, meName, publishedState, severity, timestamp);
		// This id is what the timestamp comparator uses to break ties.
		id = row.getLong(PlaybackStateColumn.STATE_ID.getColumnName());
	}
	/* (non-Javadoc)
	 * @see com.raldaro.adk.data.Status#toXML()
	 */
	@Override
	public Element toXML()
	{
		Element element = state.toXML();
		element.setAttribute("id", Long.toString(id));
		return element;
	}
	/**
	 * 
	 * @return the name of the monitored entity
	 */
	public String getMonitoredEntityName()
	{
		return state.getMonitoredEntityName();
	}
	/**
	 * 
	 * @return the state
	 */
	public PublishedState getPublishedState()
	{
		return state.getPublishedState();
	}
	/* (non-Javadoc)
	 * @see com.raldaro.adk.data.Status#getSeverity()
	 */
	@Override
	public Severity getSeverity()
	{
		return state.getSeverity();
	}
	/* (non-Javadoc)
	 * @see com.raldaro.adk.data.Status#getTimestamp()
	 */
	@Override
	public long getTimestamp()
	{
		return state.getTimestamp();
	}
	/**
	 * @return the clear alarms flag
	 */
	@Override
	public boolean isClearAlarms()
	{
		return state.isClearAlarms();
	}
	/**
	 * @param clearAlarms the clear alarms flag
	 */
	@Override
	public void setClearAlarms(boolean clearAlarms)
	{
		// The state is replaced with a copy that carries the new flag, not modified in place.
		state = new State(clearAlarms, state);
	}
	/**
	 * 
	 * @return the state
	 */
	public State getState()
	{
		return state;
	}
	/* (non-Javadoc)
	 * @see com.raldaro.adk.data.Status#getId()
	 */
	@Override
	public long getId()
	{
		return id;
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "StateRow(" + state + ")";
	}
	/**
	 * Create a comparator of StateRows, using the timestamp and then the id
	 * @return the comparator
	 */
	public static Comparator<StateRow> getTimestampComparator()
	{
		return new Comparator<StateRow>()
		{
			@Override
			public int compare(StateRow stateRow1, StateRow stateRow2)
			{
				// Rows with equal timestamps are ordered by id, so rows from the same millisecond
				// sort in id order. Rows built from a State all have id 0 and compare equal.
				long t1 = stateRow1.getTimestamp();
				long t2 = stateRow2.getTimestamp();
				if (t1 == t2)
				{
					return NumberUtils.compare(stateRow1.getId(), stateRow2.getId());
				}
				else
				{
					return NumberUtils.compare(t1, t2);
				}
			}
		};
	}
}
