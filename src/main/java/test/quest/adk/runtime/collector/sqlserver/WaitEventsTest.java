/*
 * Checks that the SQL Server wait-events collector turns an XML result from the waiteventsraw
 * procedure into output rows. Each test first appends events to a shared XML buffer, then
 * registers mock expectations, then runs WaitEvents against the mocks. checkStart wires the
 * command, agent and monitored entity so that the procedure's target_data column returns the
 * finished XML. checkOneSetOfColumns and checkForValues together describe one expected output row,
 * so a test calls them once for each row it expects. The XML must be fully built before
 * checkStart, because checkStart closes it.
 */
package test.quest.adk.runtime.collector.sqlserver;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.sqlserver.WaitEvents;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.ProcedureException;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.RateReExecution;

import java.util.Map;

import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * The mocking helpers used below, such as checking, one, allowing and ret, come from MockBaseClass
 * and EnhancedExpectations; any call not expected by them fails the test.
 */
public class WaitEventsTest extends MockBaseClass
{
	private Command command = mock(Command.class);
	private Agent agent = mock(Agent.class);
	private MonitoredEntity me = mock(MonitoredEntity.class);
	/**
	 * An empty argument map, handed back whenever the collector asks the command for its
	 * arguments.
	 */
	private Map<String, Argument> args = Arguments.EMPTY_ARGUMENTS.toArgumentMapWithoutDefaults();
	private ProcedureResult result = mock(ProcedureResult.class);
	/**
	 * Stands in for the procedure's target_data output column, whose single string value carries
	 * the whole XML document.
	 */
	private Column column = mock(Column.class);
	/**
	 * Each output column mock gets its own name, so that a failed expectation points to the column
	 * that went wrong.
	 */
	final Column client_app_nameCol = mock(Column.class, "client_app_nameCol");
	final Column client_hostnameCol = mock(Column.class, "client_hostnameCol");
	final Column collect_system_timeCol = mock(Column.class, "collect_system_timeCol");
	final Column database_nameCol = mock(Column.class, "database_nameCol");
	final Column durationCol = mock(Column.class, "durationCol");
	final Column plan_handleCol = mock(Column.class, "plan_handleCol");
	final Column query_hashCol = mock(Column.class, "query_hashCol");
	final Column query_plan_hashCol = mock(Column.class, "query_plan_hashCol");
	final Column session_idCol = mock(Column.class, "session_idCol");
	final Column signal_durationCol = mock(Column.class, "signal_durationCol");
	final Column sql_textCol = mock(Column.class, "sql_textCol");
	final Column usernameCol = mock(Column.class, "usernameCol");
	final Column wait_typeCol = mock(Column.class, "wait_typeCol");
	final Column timeStampCol = mock(Column.class, "timeStampCol");
	final Column identifierCol = mock(Column.class, "identifierCol");
	final Column planHandleCol = mock(Column.class, "planHandleCol");

	/**
	 * The test XML is built here across several calls, and the root element is opened only once,
	 * in the constructor. JUnit 4 makes a new instance for each test method, so every test starts
	 * from a fresh buffer.
	 */
	private StringBuilder xml = new StringBuilder();

	public WaitEventsTest()
	{
		xml.append("<xml>");
	}

	@Test
	public void test() throws ADKException
	{
		// The collect_system_time and database_id values are written into the XML, but
		// checkForValues has no expectation for them.
		putValuesIntoXML("app1", "host1", 200, "1", "msdb", 20000, "planH", "qhash", "qphash", 44, 2000, "select * from there", 0, "user1", "PAGE_EX");
		checkStart();
		checkOneSetOfColumns();
		checkForValues("app1", "host1", "msdb", 20000, "planH", "qhash", "qphash", 44, 2000, "select * from there", 0, "user1", "PAGE_EX");
		// execute runs the collector against the mocks, and the expectations registered above are
		// what it is checked against.
		WaitEvents waitEvents = new WaitEvents(false);
		waitEvents.execute(command, agent, 0);
	}
	
	@Test
	public void test2() throws ADKException
	{
		// scenario - one value read
		putValuesIntoXML("app1", "host1", 200, "1", "msdb", 20000, "planH", "qhash", "qphash", 44, 2000, "select * from there", 0, "user1", "PAGE_EX");
		// add a second value
		putValuesIntoXML("app2", "host2", 177, "2", "hero", 400000, "planB", "qhashB", "qphashB", 17, 12000, "abort", 0, "user2", "PAGE_SH");

		// checkOneSetOfColumns is called twice because two distinct events should give two rows,
		// and each call expects every column to be fetched exactly once more.
		checkStart();
		checkOneSetOfColumns();
		checkOneSetOfColumns();

		checkForValues("app1", "host1", "msdb", 20000, "planH", "qhash", "qphash", 44, 2000, "select * from there", 0, "user1", "PAGE_EX");
		checkForValues("app2", "host2", "hero", 400000, "planB", "qhashB", "qphashB", 17, 12000, "abort", 0, "user2", "PAGE_SH");
		
		WaitEvents waitEvents = new WaitEvents(false);
		waitEvents.execute(command, agent, 0);
	}	
	
	@Test
	public void test3() throws ADKException
	{
		// scenario - two events for the same query, their durations are summed
		putValuesIntoXML("app1", "host1", 200, "1", "msdb", 20000, "planH", "qhash", "qphash", 44, 2000, "select * from there", 0, "user1", "PAGE_EX");
		putValuesIntoXML("app2", "host2", 177, "2", "hero", 400000, "planB", "qhashB", "qphashB", 17, 12000, "abort", 0, "user2", "PAGE_SH");
		// Same query as the previous event, with duration 200000 and signal duration 14000, so
		// this event should merge into the earlier row and not add a third one.
		putValuesIntoXML("app2", "host2", 303, "2", "hero", 200000, "planB", "qhashB", "qphashB", 13, 14000, "abort", 0, "user2", "PAGE_SH");

		checkStart();
		checkOneSetOfColumns();
		checkOneSetOfColumns();


		checkForValues("app1", "host1", "msdb", 20000, "planH", "qhash", "qphash", 44, 2000, "select * from there", 0, "user1", "PAGE_EX");
		// The merged row sums durations, 400000 + 200000 = 600000 and 12000 + 14000 = 26000. The
		// session id stays 17, the value from the first event, not 13.
		checkForValues("app2", "host2", "hero", 600000, "planB", "qhashB", "qphashB", 17, 26000, "abort", 0, "user2", "PAGE_SH");
		
		WaitEvents waitEvents = new WaitEvents(false);
		waitEvents.execute(command, agent, 0);
	}	
	
	@Test
	public void test4() throws ADKException
	{
		// scenario - two events for the same query, their durations are summed
		putValuesIntoXML("app1", "host1", 200, "1", "msdb", 20000, "planH", "qhash", "qphash", 44, 2000, "select * from there", 0, "user1", "PAGE_EX");
		putValuesIntoXML("app2", "host2", 177, "2", "hero", 400000, "planB", "qhashB", "qphashB", 17, 12000, "abort", 0, "user2", "PAGE_SH");
		putValuesIntoXML("app2", "host2", 303, "2", "hero", 200000, "planB", "qhashB", "qphashB", 13, 14000, "abort", 0, "user2", "PAGE_SH");
		// Repeats the first query out of order, after other events, so merging must not depend on
		// the events being next to each other.
		putValuesIntoXML("app1", "host1", 10, "1", "msdb", 40000, "planH", "qhash", "qphash", 44, 5000, "select * from there", 0, "user1", "PAGE_EX");

		checkStart();
		checkOneSetOfColumns();
		checkOneSetOfColumns();

		// 20000 + 40000 = 60000 and 2000 + 5000 = 7000 for the app1 query, while the app2 row is
		// the same as in test3.
		checkForValues("app1", "host1", "msdb", 60000, "planH", "qhash", "qphash", 44, 7000, "select * from there", 0, "user1", "PAGE_EX");
		checkForValues("app2", "host2", "hero", 600000, "planB", "qhashB", "qphashB", 17, 26000, "abort", 0, "user2", "PAGE_SH");
		
		WaitEvents waitEvents = new WaitEvents(false);
		waitEvents.execute(command, agent, 0);
	}	
	
	@Test
	public void test5() throws ADKException
	{
		// scenario - one legit value and one with CLR_SEMAPHORE event
		putValuesIntoXML("app1", "host1", 200, "1", "msdb", 20000, "planH", "qhash", "qphash", 44, 2000, "select * from there", 0, "user1", "CLR_SEMAPHORE");
		// Only this event is expected to produce output. Just one column set and one value set are
		// registered, so any row written for the CLR_SEMAPHORE event would be an unexpected call.
		putValuesIntoXML("app2", "host2", 177, "2", "hero", 400000, "planB", "qhashB", "qphashB", 17, 12000, "abort", 0, "user2", "PAGE_SH");

		checkStart();
		checkOneSetOfColumns();
		checkForValues("app2", "host2", "hero", 400000, "planB", "qhashB", "qphashB", 17, 12000, "abort", 0, "user2", "PAGE_SH");
		
		WaitEvents waitEvents = new WaitEvents(false);
		waitEvents.execute(command, agent, 0);
	}	
	
	/**
	 * Sets the expectations for the collector's setup path: resolve the monitored entity from the
	 * command through the agent, run the raw procedure once, and read one string from its
	 * target_data column.
	 */
	private void checkStart() throws ProcedureException
	{
		checking(new EnhancedExpectations()
		{
			{
				allowing(command).getMonitoredEntityName();
				ret("me");
				allowing(agent).getMonitoredEntity("me"); ret(me);
				allowing(me).getDefinitionPath();
				ret(new DefinitionPath(DefinitionPath.AGENT, DefinitionType.MONITORED_ENTITY, "me"));
				allowing(command).getArguments();
				ret(args);
				// The procedure path is fixed under the entity "me" and has to match exactly,
				// along with every flag and enum passed.
				one(me).executeProcedure(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver_spotlight/PROCEDURE=waiteventsraw"), Arguments.EMPTY_ARGUMENTS, 0, Boolean.TRUE, false, Failure.IS_NOISY, RateReExecution.ALLOWED, false); ret(result);
				one(result).getProcedureOutputColumn("target_data");
				ret (column);
				// size returns 1, so only index 0 should be read, and it is expected exactly once.
				allowing(column).size();
				ret(1);
				one(column).getStringValue(0);
				// getXML is evaluated here while the expectations are being built, not when the
				// collector reads the value. Events appended after checkStart would be missed, and
				// a second call would append another closing tag.
				ret(getXML());
				// The command is expected to be marked valid once, after a successful read.
				one(command).setValid(true);
			}
		});
	}

	/**
	 * Closes the root element and returns the whole buffer, so it must be called only once per
	 * test.
	 */
	private String getXML()
	{
		xml.append("</xml>");
		return xml.toString();
	}
	/**
	 * Appends one event element with one data/value pair for each argument. The values go in
	 * unescaped, so strings containing XML markup would break the document.
	 */
	private void putValuesIntoXML(
			final String client_app_name,
			final String client_hostname,
			final long collect_system_time,
			final String database_id,
			final String database_name,
			final  long duration,
			final  String plan_handle,
			final  String query_hash,
			final  String query_plan_hash,
			final  long session_id,
			final  long signal_duration,
			final  String sql_text,
			final  long timestamp,
			final  String username,
			final  String wait_type)
	{
		xml.append("<event>");
		xml.append(" <data name='client_app_name' ><value>");
		xml.append(client_app_name);
		xml.append("</value></data>");

		xml.append(" <data name='client_hostname' ><value>");
		xml.append(client_hostname);
		xml.append("</value></data>");

		// Numeric arguments go in as their decimal text, for example 200 becomes
		// <value>200</value>.
		xml.append(" <data name='collect_system_time' ><value>");
		xml.append(collect_system_time);
		xml.append("</value></data>");

		xml.append(" <data name='database_id' ><value>");
		xml.append(database_id);
		xml.append("</value></data>");

		xml.append(" <data name='database_name' ><value>");
		xml.append(database_name);
		xml.append("</value></data>");

		xml.append(" <data name='duration' ><value>");
		xml.append(duration);
		xml.append("</value></data>");

		xml.append(" <data name='plan_handle' ><value>");
		xml.append(plan_handle);
		xml.append("</value></data>");

		xml.append(" <data name='query_hash' ><value>");
		xml.append(query_hash);
		xml.append("</value></data>");


		xml.append(" <data name='query_plan_hash' ><value>");
		xml.append(query_plan_hash);
		xml.append("</value></data>");
		
		xml.append(" <data name='session_id' ><value>");
		xml.append(session_id );
		xml.append("</value></data>");

		xml.append(" <data name='signal_duration' ><value>");
		xml.append(signal_duration);
		xml.append("</value></data>");

		xml.append(" <data name='sql_text' ><value>");
		xml.append(sql_text);
		xml.append("</value></data>");

		xml.append(" <data name='username' ><value>");
		xml.append(username);
		xml.append("</value></data>");

		xml.append(" <data name='wait_type' ><value>");
		xml.append(wait_type);
		xml.append("</value></data>");

		xml.append("</event>");
	}

	/**
	 * Expects each of the 14 output columns to be fetched by name exactly once for each call.
	 * collect_system_time and database_id are not among them.
	 */
	private void checkOneSetOfColumns() throws ADKException
	{
		checking(new EnhancedExpectations()
		{
			{
				// creation of the columns
				one(command).getMandatoryColumn("client_app_name"); ret(client_app_nameCol);
				one(command).getMandatoryColumn("client_hostname"); ret(client_hostnameCol);
				one(command).getMandatoryColumn("database_name"); ret(database_nameCol);
				one(command).getMandatoryColumn("duration"); ret(durationCol);
				one(command).getMandatoryColumn("plan_handle"); ret(plan_handleCol);
				one(command).getMandatoryColumn("query_hash"); ret(query_hashCol);
				one(command).getMandatoryColumn("query_plan_hash"); ret(query_plan_hashCol);
				one(command).getMandatoryColumn("session_id"); ret(session_idCol);
				one(command).getMandatoryColumn("signal_duration"); ret(signal_durationCol);
				one(command).getMandatoryColumn("sql_text"); ret(sql_textCol);
				one(command).getMandatoryColumn("username"); ret(usernameCol);
				one(command).getMandatoryColumn("wait_type"); ret(wait_typeCol);
				// time_stamp and identifier are output columns that have no matching data element
				// in the XML.
				one(command).getMandatoryColumn("time_stamp"); ret(timeStampCol);
				one(command).getMandatoryColumn("identifier"); ret(identifierCol);
			}
		});
	}
	
	/**
	 * Registers one expected addValue for each column, for one output row. Numeric values are
	 * boxed as Long, so the collector has to add Long objects and not int or String.
	 */
	private void checkForValues(
			final String client_app_name,
			final String client_hostname,
			final String database_name,
			final  long duration,
			final  String plan_handle,
			final  String query_hash,
			final  String query_plan_hash,
			final  long session_id,
			final  long signal_duration,
			final  String sql_text,
			final  long timeStamp,
			final  String username,
			final  String wait_type)
	{
		checking(new EnhancedExpectations()
		{
			{
				// values added to the columns
				one(client_app_nameCol).addValue(client_app_name);
				one(client_hostnameCol).addValue(client_hostname);
				one(database_nameCol).addValue(database_name);
				one(durationCol).addValue(new Long(duration));
				one(plan_handleCol).addValue(plan_handle);
				one(query_hashCol).addValue(query_hash);
				one(query_plan_hashCol).addValue(query_plan_hash);
				one(session_idCol).addValue(new Long(session_id));
				one(signal_durationCol).addValue(new Long(signal_duration));
				one(sql_textCol).addValue(sql_text);
				one(usernameCol).addValue(username);
				one(wait_typeCol).addValue(wait_type);
				// The timestamp's value is not checked, and any long is accepted.
				one(timeStampCol).addValue(new Long(withAnyLong()));
				// The identifier column is expected to receive the literal text "plan_handle", not
				// the event's plan handle value.
				one(identifierCol).addValue("plan_handle");
			}
		});
	}
}
