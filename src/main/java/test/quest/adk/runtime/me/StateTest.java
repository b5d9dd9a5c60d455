/*
 * Tests State, which holds a monitored entity's published state, severity, clear-alarms flag and
 * timestamp. It is built directly, from a mocked JDBC ResultSet and from its own XML. The tests
 * also check the fields it binds into a PreparedStatement and its comparison that ignores the
 * timestamp. Column names from PlaybackStateColumn are used for reading, and column ordinals serve
 * as parameter indices for writing.
 */
package test.quest.adk.runtime.me;

import com.raldaro.adk.data.store.playback.PlaybackStateTable.PlaybackStateColumn;
import com.raldaro.adk.runtime.me.PublishedState;
import com.raldaro.adk.runtime.me.State;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.xml.EnhancedElement;
import com.raldaro.adk.util.xml.XMLHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.jdom.Element;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class StateTest extends MockBaseClass
{

    @Test
    public final void testConstructor()
    {
        // The arguments are, in order, clear alarms, entity name, published state, severity and
        // timestamp in ms. The getters below confirm each position.
        State state = new State(true, "Name", PublishedState.CONNECTED, Severity.HIGH, 4004);
        
        assertTrue("Wrong isClearAlarm ", state.isClearAlarms());
        assertEquals("Wrong ME name:", "Name", state.getMonitoredEntityName());
        assertEquals("Wrong published state:", PublishedState.CONNECTED, state.getPublishedState());
        assertEquals("Wrong severity:", Severity.HIGH, state.getSeverity());
        assertEquals("Wrong timestamp:", 4004, state.getTimestamp());
     }
    
    @Test
    public final void testConstructor2() throws SQLException
    {
        final ResultSet resultSet = mock(ResultSet.class);
        checking(new EnhancedExpectations()
        {
            {
                oneOf(resultSet).getInt(PlaybackStateColumn.CLEAR_ALARMS.getColumnName());
                // Clear alarms is stored as an int, and 1 must read back as true.
                ret(1);
                
                oneOf(resultSet).getString(PlaybackStateColumn.ME_NAME.getColumnName());
                ret("Name");
                
                oneOf(resultSet).getInt(PlaybackStateColumn.STATE.getColumnName());
                // State is stored as the PublishedState value and severity as the Severity
                // ordinal. Reordering the Severity constants would therefore change how stored
                // rows decode.
                ret(PublishedState.CONNECTED.getValue());
                
                oneOf(resultSet).getInt(PlaybackStateColumn.SEVERITY.getColumnName());
                ret(Severity.HIGH.ordinal());
                
                // The timestamp is read through getTimestamp and must come back as the same 4004 ms.
                oneOf(resultSet).getTimestamp(PlaybackStateColumn.TIMESTAMP.getColumnName());
                ret(new Timestamp(4004));
                
                oneOf(resultSet).getLong(PlaybackStateColumn.STATE_ID.getColumnName());
                // The row id is read here, but no assertion covers it.
                ret(400L);
            }
        });
        
        State state = new State(resultSet);
        
        assertTrue("Wrong isClearAlarm ", state.isClearAlarms());
        assertEquals("Wrong ME name:", "Name", state.getMonitoredEntityName());
        assertEquals("Wrong published state:", PublishedState.CONNECTED, state.getPublishedState());
        assertEquals("Wrong severity:", Severity.HIGH, state.getSeverity());
        assertEquals("Wrong timestamp:", 4004, state.getTimestamp());
     }
    
    @Test
    public final void testConstructor3()
    {
        State state = new State(true, "Name", PublishedState.CONNECTED, Severity.HIGH, 4004);
        
        Element xml = state.toXML();
        // toXML does not write the entity name, as testToXML's expected element shows, so it is
        // put back before the round trip.
        xml.setAttribute("monitoredEntityName", state.getMonitoredEntityName());
        
        State state2 = new State(xml);
        
        // The round trip only works if the XML constructor restores every field that equals
        // compares.
        assertEquals("Wrong state created:", state, state2);

     }

    @Test
    public void testToXML()
    {
        State state = new State(true, "Name", PublishedState.CONNECTED, Severity.HIGH, 4004);
        Element element = state.toXML();
        assertNotNull("Expect an XML element", element);
        
        StringBuilder errorBuilder = new StringBuilder();
        // The expected XML gives state and severity by enum name, not by number, and gives the
        // timestamp as milliseconds in text.
        EnhancedElement enhancedElement = new EnhancedElement("state")
            .setAttribute("clearAlarms", "true").setAttribute("state", PublishedState.CONNECTED.name())
            .setAttribute("severity", Severity.HIGH.name()).setAttribute("id", "0").setAttribute("timestamp", "4004");
        
        // At debug level, toXML adds a readable date attribute, so the expected element must carry
        // it too.
        if (State.log.isDebug())
        {
            enhancedElement.setAttribute("ztimestampAsDate", TimeUtils.toDeveloperDateTimeString(4004L));
        }
        
        boolean same = XMLHelper.deepEquals(enhancedElement, element, true, errorBuilder, "id");
        assertTrue("Wrong XML: " + errorBuilder, same);
        
    }
    
    @Test
    public void testPopulateInsertStatement() throws SQLException
    {
        final PreparedStatement preparedStatement = mock(PreparedStatement.class);
        final State state = new State(true, "Name", PublishedState.CONNECTED, Severity.HIGH, 4004);
        checking(new EnhancedExpectations()
        {
            {
                // PlaybackStateTable, the value owned by that table.
                oneOf(preparedStatement).setString(PlaybackStateColumn.DOMAIN_NAME.ordinal(), "domain");
                
                // State
                oneOf(preparedStatement).setString(PlaybackStateColumn.ME_NAME.ordinal(), "Name");
                oneOf(preparedStatement).setInt(PlaybackStateColumn.SEVERITY.ordinal(),
                    Severity.HIGH.ordinal());
                oneOf(preparedStatement).setInt(PlaybackStateColumn.STATE.ordinal(),
                    PublishedState.CONNECTED.getValue());
                // The timestamp is bound as a java.sql.Timestamp, and clear alarms is bound as a
                // boolean, although it is read back as an int.
                oneOf(preparedStatement).setTimestamp(PlaybackStateColumn.TIMESTAMP.ordinal(), new Timestamp(4004));
                oneOf(preparedStatement).setBoolean(PlaybackStateColumn.CLEAR_ALARMS.ordinal(), true);
            }
        });
        state.populateInsertStatement(preparedStatement, "domain");
    }
    
    @Test
    public void testEqualsIgnoringTimestamp()
    {
        State state1 = new State(true, "me", PublishedState.CONNECTED, Severity.HIGH, 1000L);
        State state2 = new State(true, "me", PublishedState.CONNECTED, Severity.HIGH, 2000L);
        
        // The states differ only in timestamp (1000 vs 2000), so they count as equal. Each later
        // case changes one field.
        assertTrue("equalsIgnoringTimestamp failed:", state1.equalsIgnoringTimestamp(state2));
        assertTrue("equalsIgnoringTimestamp failed:", state1.equalsIgnoringTimestamp(state1));
        state2 = new State(false, "me", PublishedState.CONNECTED, Severity.HIGH, 2000L);
        assertFalse("equalsIgnoringTimestamp failed:", state1.equalsIgnoringTimestamp(state2));
        state2 = new State(true, "me2", PublishedState.CONNECTED, Severity.HIGH, 2000L);
        assertFalse("equalsIgnoringTimestamp failed:", state1.equalsIgnoringTimestamp(state2));
        state2 = new State(true, "me", PublishedState.DELETED, Severity.HIGH, 2000L);
        assertFalse("equalsIgnoringTimestamp failed:", state1.equalsIgnoringTimestamp(state2));
        state2 = new State(true, "me", PublishedState.CONNECTED, Severity.DISABLED, 2000L);
        assertFalse("equalsIgnoringTimestamp failed:", state1.equalsIgnoringTimestamp(state2));
        // A null field in the other state, or a null argument, must give false rather than throw.
        state2 = new State(true, null, PublishedState.CONNECTED, Severity.HIGH, 2000L);
        assertFalse("equalsIgnoringTimestamp failed:", state1.equalsIgnoringTimestamp(state2));
        state2 = new State(true, "me", null, Severity.HIGH, 2000L);
        assertFalse("equalsIgnoringTimestamp failed:", state1.equalsIgnoringTimestamp(state2));
        state2 = new State(true, "me", PublishedState.CONNECTED, null, 2000L);
        assertFalse("equalsIgnoringTimestamp failed:", state1.equalsIgnoringTimestamp(state2));
        assertFalse("equalsIgnoringTimestamp failed:", state1.equalsIgnoringTimestamp(null));
        
    }
}
