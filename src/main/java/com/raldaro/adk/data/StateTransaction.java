/*
 * Wraps a State so it can be inserted as one row of the playback state table or written to and
 * read back from a data stream. The stream form writes the class simple name, then the base
 * transaction fields, then entity name, published-state value, severity ordinal and clear-alarms
 * flag; read takes the same fields in that order after the base fields. The insert SQL is built
 * once from the column enum, and insert fills its placeholders using each column's ordinal as the
 * parameter index.
 */
package com.raldaro.adk.data;

import com.raldaro.adk.data.store.playback.PlaybackStateTable;
import com.raldaro.adk.data.store.playback.PlaybackStateTable.PlaybackStateColumn;
import com.raldaro.adk.runtime.me.PublishedState;
import com.raldaro.adk.runtime.me.State;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;
import com.raldaro.adk.util.log.Log;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * implements {@linkplain Transaction} 
 */
public class StateTransaction extends AbstractTransaction
{
	/**
	 * SQL to insert instance of this class into DB
	 */
	public static final String INSERT_SQL;
	private static final Log log = new Log(StateTransaction.class);
	private State state;
	/**
	 * Builds "insert into <table> (c1, c2, ...) values (?, ?, ...)" with every column except
	 * STATE_ID, whose value is left to the table.
	 */
	static
	{
		StringBuilder sql = new StringBuilder("insert into " + PlaybackStateTable.getName() + " (");
		for (PlaybackStateColumn column : PlaybackStateColumn.values())
		{
			if (!column.equals(PlaybackStateColumn.STATE_ID) )
			{
				// A comma goes before every included column with ordinal above 1, so the list
				// comes out right only if STATE_ID is ordinal 0 and the first kept column is
				// ordinal 1.
				if (column.ordinal() > 1)
				{
					sql.append(", ");
				}
				sql.append(column.getColumnName());
			}
		}
		sql.append(") values (");
		for (PlaybackStateColumn column : PlaybackStateColumn.values())
		{
			if (!column.equals(PlaybackStateColumn.STATE_ID) )
			{
				if (column.ordinal() > 1)
				{
					sql.append(", ");
				}
				sql.append('?');
			}
		}
		sql.append(')');
		INSERT_SQL = sql.toString();
	}
	/**
	 * Default constructor for factory use
	 */
	public StateTransaction()
	{
		// Left null until read fills it.
		state = null;
	}
	/**
	 * Construct instance from state object
	 * @param pState
	 * @param pDomainName
	 */
	public StateTransaction(State pState, String pDomainName)
	{
		assert pState != null : "state is a required argument";
		assert pDomainName != null : "pDomainName is a required argument";
		state = pState;
		setDomainName(pDomainName);
		// The transaction timestamp is copied from the state, so both carry the same time.
		setTimestamp(state.getTimestamp());
	}
	/* (non-Javadoc)
	 * @see com.raldaro.adk.data.Transaction#close()
	 */
	@Override
	void close()
	{
	}
	/* (non-Javadoc)
	 * @see com.raldaro.adk.data.Transaction#getInsertSQL()
	 */
	@Override
	public String getInsertSQL()
	{
		return INSERT_SQL;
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
	 * @see com.raldaro.adk.data.AbstractTransaction#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!super.equals(obj))
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		StateTransaction other = (StateTransaction) obj;
		// True when exactly one of the two states is null.
		if (state == null != (other.state == null))
		{
			return false;
		}
		if (state == null)
		{
			// both are null
			return true;
		}
		if (!state.equals(other.state))
		{
			return false;
		}
		return true;
	}
	/* (non-Javadoc)
	 * @see com.raldaro.adk.data.AbstractTransaction#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		// Folds the state's hash into the base hash with the usual 31 multiplier, matching the
		// fields equals compares.
		result = prime * result + ((state == null) ? 0 : state.hashCode());
		return result;
	}
	/* (non-Javadoc)
	 * @see com.raldaro.adk.data.Transaction#insert(com.raldaro.adk.data.StorableHandler, java.sql.PreparedStatement, java.lang.String, int)
	 */
	@Override
	public <T extends Storable> void insert(StorableHandler<T> storableHandler, PreparedStatement insertStatement, String domainName, int databaseMajorVersion) throws SQLException, IOException
	{
		assert insertStatement != null : "Insert statement cannot be null";
		// The domain given here replaces any domain set at construction.
		setDomainName(domainName);
		if (log.isTrace())
		{
			log.trace("writing playback state: "+ this);
		}
		// The statement may be reused, so values from the previous row are cleared first.
		insertStatement.clearParameters();
		for (PlaybackStateColumn col : PlaybackStateColumn.values())
		{
			// Each column's ordinal is its JDBC parameter index; with STATE_ID at ordinal 0,
			// DOMAIN_NAME at 1 fills the first "?". STATE_ID has no case, so no parameter is set
			// for it.
			switch (col)
			{
			case DOMAIN_NAME:
				insertStatement.setString(col.ordinal(), domainName);
				break;
			case ME_NAME:
				insertStatement.setString(col.ordinal(), state.getMonitoredEntityName());
				break;
			case SEVERITY:
				// The severity is stored as its enum ordinal, so reordering Severity changes the
				// meaning of stored rows.
				insertStatement.setInt(col.ordinal(), state.getSeverity().ordinal());
				break;
			case STATE:
				insertStatement.setInt(col.ordinal(), state.getPublishedState().getValue());
				break;
			case TIMESTAMP:
				insertStatement.setTimestamp(col.ordinal(), new Timestamp(state.getTimestamp()));
				break;
			case CLEAR_ALARMS:
				insertStatement.setBoolean(col.ordinal(), state.isClearAlarms());
				break;
			}
		}
		insertStatement.executeUpdate();
	}
	/* (non-Javadoc)
	 * @see com.raldaro.adk.data.AbstractTransaction#read(com.raldaro.adk.util.io.DataInputter)
	 */
	@Override
	public void read(DataInputter dataInputStream) throws IOException
	{
		super.read(dataInputStream);
		String meName = dataInputStream.readString();
		PublishedState publishedState = PublishedState.findPublishedStateByValue(dataInputStream.readInt());
		// Fields must be read in exactly the order store writes them, and the ordinal indexes
		// Severity.values(), so an out-of-range value throws.
		Severity severity = Severity.values()[dataInputStream.readInt()];
		boolean clearAlarms = dataInputStream.readBoolean();
		// The timestamp comes from the base fields read above, not from the stream's state fields.
		state = new State(clearAlarms, meName, publishedState, severity, getTimestamp());
	}
	/* (non-Javadoc)
	 * @see com.raldaro.adk.data.AbstractTransaction#store(com.raldaro.adk.util.io.DataOutputter)
	 */
	@Override
	public void store(DataOutputter dataOutputter) throws IOException
	{
		// Checked before anything is written, so no partial record reaches the output.
		if (state == null)
		{
			throw new IOException("Cannot store a StateTransaction that has a null State");
		}
		dataOutputter.writeString(getClass().getSimpleName());
		super.store(dataOutputter);
		dataOutputter.writeString(state.getMonitoredEntityName());
		dataOutputter.writeInt(state.getPublishedState().getValue());
		dataOutputter.writeInt(state.getSeverity().ordinal());
		dataOutputter.writeBoolean(state.isClearAlarms());
	}
	/* (non-Javadoc)
	 * @see com.raldaro.adk.data.AbstractTransaction#toString()
	 */
	@Override
	public String toString()
	{
		return "StateTransaction [state=" + state + "]";
	}
}
