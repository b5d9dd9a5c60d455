package com.raldaro.adk.runtime.me;

import com.raldaro.adk.data.Status;
import com.raldaro.adk.data.store.playback.PlaybackStateTable;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.EnhancedElement;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.concurrent.atomic.AtomicLong;

import org.jdom.Element;

/**
 * The state of a monitored entity active in the Adk system.
 * <br>
 * From the domain runtime's perspective, a State is composed of the name of
 * the monitored entity, the <i>published state</i> of the monitored entity, a derived <i>severity</i>,
 * and a <i>timestamp</i>.
 *
 *
 * @see Severity
 * @see PublishedState
 */
public class State implements Status
{
    public static final Log log = new Log(State.class);
    /**
     * Shared by all instances; atomic, so concurrent constructions get distinct ids. States read
     * from the database take their stored id and don't advance it.
     */
    private static final AtomicLong nextId = new AtomicLong();
    
    private final String monitoredEntityName;
    private final PublishedState publishedState;
    private final Severity severity;
    private final long timestamp;
    private final boolean clearAlarms;
    private final long id;

    /**
     * Create a state object with the monitored entity name, published state and timestamp
     * @param pClearAlarms whether the state should clear alarms
     * @param pMonitoredEntityName the monitored entity name
     * @param pPublishedState the published state
     * @param pSeverity the severity
     * @param pTimestamp the timestamp
     * @see #State(boolean, State)
     */
    public State(final boolean pClearAlarms, final String pMonitoredEntityName, final PublishedState pPublishedState, final Severity pSeverity, final long pTimestamp) {
        clearAlarms = pClearAlarms;
        monitoredEntityName = pMonitoredEntityName;
        publishedState = pPublishedState;
        severity = pSeverity;
        timestamp = pTimestamp;
        // Each new instance gets a fresh id, including copies made from a basis State.
        id = nextId.getAndIncrement();
	}

    /**
     * Create a new State object based on a prior State. Indicate whether the State should be a <i>clear alarms</i> State.
     * @param pClearAlarms whether the state should clear alarms
     * @param basis the basis State
     */
    public State(boolean pClearAlarms, State basis)
    {
        // Copies name, published state, severity and timestamp, but not the basis id.
        this(pClearAlarms, basis.getMonitoredEntityName(), basis.getPublishedState(), basis.getSeverity(), basis.getTimestamp());
    }

    /**
     * Create a state from a set of results records stored in a database.
     * @param resultSet set of results from a query
     * @throws SQLException
     */
    public State(ResultSet resultSet) throws SQLException {
    	// Read as an int where any nonzero value means true; populateInsertStatement writes it
    	// with setBoolean.
    	clearAlarms = resultSet.getInt(PlaybackStateTable.PlaybackStateColumn.CLEAR_ALARMS.getColumnName()) != 0;
    	monitoredEntityName = resultSet.getString(PlaybackStateTable.PlaybackStateColumn.ME_NAME.getColumnName());
    	// Published state is stored by its value, while severity is stored by ordinal.
    	publishedState = PublishedState.findPublishedStateByValue(resultSet.getInt(PlaybackStateTable.PlaybackStateColumn.STATE.getColumnName()));
    	// Stored as an ordinal, so reordering Severity changes the meaning of existing rows.
    	severity = CollectionUtils.fromOrdinal(Severity.class, resultSet.getInt(PlaybackStateTable.PlaybackStateColumn.SEVERITY.getColumnName()));
    	Timestamp d = resultSet.getTimestamp(PlaybackStateTable.PlaybackStateColumn.TIMESTAMP.getColumnName());
    	
    	// A null stored date becomes timestamp 0.
    	if(d == null) {
    	    this.timestamp =0;
    	} else {
    	    this.timestamp = d.getTime();
    	}
    	
        this.id = resultSet.getLong(PlaybackStateTable.PlaybackStateColumn.STATE_ID.getColumnName());
    }
    
    /**
     * Create a state from a playback element. This assumes that
     * The root element is &lt;state&gt;
     * @param statusElement
     */
    public State(Element statusElement) {
    	// A missing clearAlarms attribute means false. A missing or non-numeric timestamp makes
    	// Long.parseLong throw NumberFormatException.
    	clearAlarms = Boolean.parseBoolean(statusElement.getAttributeValue("clearAlarms", "false"));
    	monitoredEntityName = statusElement.getAttributeValue("monitoredEntityName");
        publishedState = CollectionUtils.findEnum(PublishedState.class, statusElement.getAttributeValue("state"));
        severity = CollectionUtils.findEnum(Severity.class, statusElement.getAttributeValue("severity"));
        timestamp = Long.parseLong(statusElement.getAttributeValue("timestamp"));        
        id = nextId.getAndIncrement();
	}
    
    /**
     * Use this method to construct an XML representative of this state. The
     * XML structure is as follows:
     * <pre>
     * 	&lt;state clearAlarms=true (or false) state="published state" severity="severity" timestamp="timestamp" id="id"/&gt;
     * 
     * 	For example:
     * 	&lt;state clearAlarms=false state="WARNING" severity="WARNING" timestamp=1122330055 id="1"/&gt;
     * </pre> 
     */
    @Override
    public Element toXML() {
        return toXML(false, false);
    }
    
    public Element toXML(boolean forceClearAlarms, boolean outageIgnored) {
        EnhancedElement Element = new EnhancedElement("state");
				
		// forceClearAlarms only changes the XML output; the object's own flag stays unchanged.
		if (forceClearAlarms) 
			Element.setAttribute("clearAlarms", true);
		else
			Element.setAttribute("clearAlarms", clearAlarms);
        
		Element.setAttribute("state", publishedState.toString());
        Element.setAttribute("severity", severity.toString());
        Element.setAttribute("timestamp", timestamp);
        
        // outageIgnored is written only for OUTAGE states.
        if (publishedState == PublishedState.OUTAGE)
            Element.setAttribute("outageIgnored", outageIgnored);
        Element.setAttribute("id",Long.toString(id));
        
        // Readable timestamp added only when debug logging is on.
        if (log.isDebug())
            Element.setAttribute("ztimestampAsDate", TimeUtils.toDeveloperDateTimeString(timestamp));

        return Element;
	}

    /**
     * Should this state clear alarms of the same type?
     * @return clear alarm flag
     */
    @Override
	public boolean isClearAlarms() {
		return clearAlarms;
	}

	public String getMonitoredEntityName()
    {
        return monitoredEntityName;
    }

    public PublishedState getPublishedState()
    {
        return publishedState;
    }

    /* (non-Javadoc)
     * @see com.raldaro.adk.data.Status#getSeverity()
     */
    @Override
    public Severity getSeverity() {
        return severity;
    }

    /* (non-Javadoc)
     * @see com.raldaro.adk.data.Status#setClearAlarms(boolean)
     */
    @Override
    public void setClearAlarms(boolean clear) {
        // State is immutable; this setter always throws.
        throw new UnsupportedOperationException("setClearAlarms not supported in class" + getClass());
    }

    /* (non-Javadoc)
     * @see com.raldaro.adk.data.Status#getTimestamp()
     */
    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public long getId()
    {
        return id;
    }

    /**
     * Populate the <code>insertStatement</code> using the specified <code>domainName</code>
     *.
     * @param insertStatement
     * @param domainName
     * @throws SQLException
     */
    public void populateInsertStatement(PreparedStatement insertStatement, String domainName) throws SQLException {
        // The parameter index is the column's ordinal, so the statement's placeholders must follow
        // the enum order. Columns without a case, such as STATE_ID, are left unset.
        for(PlaybackStateTable.PlaybackStateColumn col : PlaybackStateTable.PlaybackStateColumn.values()) {
            switch (col) {
                case CLEAR_ALARMS:
                    insertStatement.setBoolean(col.ordinal(), clearAlarms);
                    break;
                case ME_NAME:
                    insertStatement.setString(col.ordinal(), monitoredEntityName);
                    break;
                case DOMAIN_NAME:
                    insertStatement.setString(col.ordinal(), domainName);
                    break;
                case STATE:
                    insertStatement.setInt(col.ordinal(), publishedState.getValue());
                    break;
                case SEVERITY:
                    insertStatement.setInt(col.ordinal(), severity.ordinal());
                    break;
                case TIMESTAMP:
                    insertStatement.setTimestamp(col.ordinal(), new Timestamp(timestamp));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public String toString()
    {
        return "State[me=" + monitoredEntityName + ", PublishedState=" + publishedState + ", Severity=" + severity + ", ClearAlarms=" + clearAlarms + " @ "
                + TimeUtils.toDeveloperDateTimeString(timestamp) + "]";
    }

	/**
	 * Excludes id, matching equals, so states with the same content but different ids are equal
	 * and hash alike.
	 */
	@Override
    public int hashCode() {
	    final int prime = 31;
	    int result = 1;
	    // 1231 and 1237 are the values Boolean.hashCode uses.
	    result = prime * result + (clearAlarms ? 1231 : 1237);
	    result = prime * result + ((monitoredEntityName == null) ? 0 : monitoredEntityName.hashCode());
	    result = prime * result + ((publishedState == null) ? 0 : publishedState.hashCode());
	    result = prime * result + ((severity == null) ? 0 : severity.hashCode());
	    // Folds the high and low 32 bits, as Long.hashCode does.
	    result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
	    return result;
    }

	@Override
    public boolean equals(Object obj) {
	    if (this == obj)
		    return true;
	    if (obj == null)
		    return false;
	    // Exact class match, so a subclass instance never equals a State.
	    if (getClass() != obj.getClass())
		    return false;
	    State other = (State) obj;
	    if (clearAlarms != other.clearAlarms)
		    return false;
	    if (monitoredEntityName == null) {
		    if (other.monitoredEntityName != null)
			    return false;
	    } else if (!monitoredEntityName.equals(other.monitoredEntityName))
		    return false;
	    if (publishedState == null) {
		    if (other.publishedState != null)
			    return false;
	    } else if (!publishedState.equals(other.publishedState))
		    return false;
	    if (severity == null) {
		    if (other.severity != null)
			    return false;
	    } else if (!severity.equals(other.severity))
		    return false;
	    if (timestamp != other.timestamp)
		    return false;
	    return true;
    }
	
    /**
     * Return true if the <i>other</i> state is the same as <i>this</i> state, ignoring
     * differences in <i>timestamp</i>.
     */
    public boolean equalsIgnoringTimestamp(State other) {
        // Does no class check, unlike equals, and also ignores id.
        if (this == other)
            return true;
        if (other == null)
            return false;
        if (clearAlarms != other.clearAlarms)
            return false;
        if (monitoredEntityName == null) {
            if (other.monitoredEntityName != null)
                return false;
        } else if (!monitoredEntityName.equals(other.monitoredEntityName))
            return false;
        if (publishedState == null) {
            if (other.publishedState != null)
                return false;
        } else if (!publishedState.equals(other.publishedState))
            return false;
        if (severity == null) {
            if (other.severity != null)
                return false;
        } else if (!severity.equals(other.severity))
            return false;
        return true;
    }
}
