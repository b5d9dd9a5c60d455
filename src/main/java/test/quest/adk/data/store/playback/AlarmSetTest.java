/*
 * Tests AlarmSet against jMock mocks. Setup stubs one monitored-entity definition tree. Each test
 * then scripts alarm rows, and in two tests state rows, onto cursor mocks, feeds them to an
 * AlarmSet and compares the resulting alarm periods with a hand-built expected list.
 * createAlarmRow and createStateRow each queue one hasNext/next pair, and every test ends the
 * script with a hasNext returning false before the cursors are read. Expected periods are inserted
 * at the front of their list, so verifyAlarms expects the set to iterate newest start first.
 */
package test.quest.adk.data.store.playback;

import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.component.QueryConfiguration;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.AlarmRow;
import com.raldaro.adk.data.StateRow;
import com.raldaro.adk.data.alarm.AlarmPeriod;
import com.raldaro.adk.data.alarm.AlarmSet;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.store.playback.AlarmCursor;
import com.raldaro.adk.data.store.playback.StateCursor;
import com.raldaro.adk.runtime.me.PublishedState;
import com.raldaro.adk.runtime.me.State;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import org.jmock.Expectations;
import org.junit.Before;
import org.junit.ComparisonFailure;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class AlarmSetTest extends MockBaseClass {

	// constants for the identifier
	private static final DefinitionPath AGENT_PATH = new DefinitionPath(null, DefinitionType.AGENT, "_agent");

	private static final String ME_NAME = "testME";

	private static final DefinitionPath ME_PATH = new DefinitionPath(AGENT_PATH, DefinitionType.MONITORED_ENTITY,
			ME_NAME);
	private static final String PACKAGE_NAME = "testPackage";
	private static final DefinitionPath PACKAGE_PATH = new DefinitionPath(ME_PATH, DefinitionType.PACKAGE, PACKAGE_NAME);
	private static final String CONNECTION_NAME = "testConnection";
	private static final String TABLE_NAME = "testTable";
	private static final String INDEPENDENT_TABLE_NAME = "testOtherTable";
	private static final String RULE_NAME = "testRule";
	private static final String PROCEDURE_FAILURE_RULE_NAME = "procedureFailure";
	private static final String CONNECTION_FAILURE_RULE_NAME = "connectionFailure";
	private static final String ME_OUTAGE_RULE_NAME = "meOutageFailure";
	/**
	 * The identifier of the default set built in setup. It names one table, testTable, inside
	 * testPackage of testME.
	 */
	private static final Identifier TABLE_ID = new FixedIdentifier(ME_NAME, PACKAGE_NAME, TABLE_NAME);
	private static final long START_TIME = 1000; // time the alarm set begins
	private static final long END_TIME = 2000; // time the alarm set ends
	/**
	 * Tables are modelled as PROCEDURE definitions. The ME definition mock resolves this path to
	 * mockTableDefinition.
	 */
	private static final DefinitionPath TABLE_PATH = new DefinitionPath(PACKAGE_PATH, DefinitionType.PROCEDURE, TABLE_NAME);
	/**
	 * A second table in the same package. Its procedure content has no query tying it to
	 * testConnection, so alarms on it are not expected in the single-table set.
	 */
	private static final DefinitionPath INDEPENDENT_TABLE_PATH = new DefinitionPath(PACKAGE_PATH, DefinitionType.PROCEDURE, INDEPENDENT_TABLE_NAME);
	private static final DefinitionPath RULE_PATH = new DefinitionPath(PACKAGE_PATH, DefinitionType.RULE, RULE_NAME);
	private static final DefinitionPath CONNECTION_PATH = new DefinitionPath(PACKAGE_PATH, DefinitionType.CONNECTION, CONNECTION_NAME);
	/**
	 * Path of the procedureFailure rule, built from DefinitionPathConstants.AGENT rather than
	 * AGENT_PATH. Procedure-failure alarm rows in every test resolve their definition through this
	 * path.
	 */
	private final static DefinitionPath rulePath = new DefinitionPath(DefinitionPathConstants.AGENT,
																	DefinitionType.MONITORED_ENTITY,
																		"testME",
																	DefinitionType.PACKAGE,
																		"testPackage",
																	DefinitionType.RULE,
																		"procedureFailure");


	// mocks and the alarm set under test
	private AlarmCursor alarmCursor;
	private StateCursor stateCursor;
	private PersistentDefinition mockMEDefinition;

	private PersistentDefinition mockConnectionDefinition;
	private PersistentDefinition mockTableDefinition;
	private PersistentDefinition mockOtherTableDefinition;
	private PersistentDefinition mockRuleDefinition;
	private ProcedureContentComponent mockProcedureContent;
	private ProcedureContentComponent mockOtherProcedureContent;
	private QueryConfiguration mockQuery;
	private AlarmSet alarmSet;
	/**
	 * Test-only view of the set's internals. verifyAlarms uses it to read the identifier and the
	 * raw alarm list size.
	 */
	private AlarmSet.StatusSetTestAccessor accessor;
	/**
	 * Built newest first by each test. An entry's endTime stays Long.MAX_VALUE until a later step
	 * in the test closes it.
	 */
	private List<ExpectedPeriod> expectedAlarms;

	/**
	 * Runs before every test. It rebuilds all mocks and a table-scoped set, so tests that need a
	 * different identifier replace alarmSet and accessor themselves.
	 */
	@Before
	public void createAlarmSet() {

		// make alarm and state cursor mock objects; mockMEDefinition is used in creating the alarm set
		alarmCursor = mock(AlarmCursor.class);
		stateCursor = mock(StateCursor.class);
		// jMock needs distinct names for several mocks of the same type, hence the explicit names
		// on every PersistentDefinition and ProcedureContentComponent mock.
		mockMEDefinition = mock(PersistentDefinition.class, "mockMEDefinition");
		mockConnectionDefinition = mock(PersistentDefinition.class, "mockConnectionDefinition");
		mockTableDefinition = mock(PersistentDefinition.class, "mockTableDefinition");
		mockOtherTableDefinition = mock(PersistentDefinition.class, "mockOtherTableDefinition");
		mockRuleDefinition = mock(PersistentDefinition.class, "mockRuleDefinition");
		mockProcedureContent = mock(ProcedureContentComponent.class, "mockProcedureContent");
		mockOtherProcedureContent = mock(ProcedureContentComponent.class, "mockOtherProcedureContent");
		mockQuery = mock(QueryConfiguration.class);

		List<QueryConfiguration> mockQueries = new ArrayList<QueryConfiguration>();
		mockQueries.add(mockQuery);
		// All stubs here are allowing, so the set may query them any number of times or not at
		// all. Call counts are checked only for the cursor expectations added by the tests.
		checking(new EnhancedExpectations() {{

			// expected states: cursor start and end, me definition name and type
			allowing(alarmCursor).getStartTime();
			// Both cursors report the window 1000 to 2000. The set takes its own start and end
			// from this, as the includesTime assertions check.
			will(returnValue(START_TIME));

			allowing(alarmCursor).getEndTime();
			will(returnValue(END_TIME));

			allowing(stateCursor).getStartTime();
			// ret is the EnhancedExpectations shorthand for will(returnValue(...)).
			ret(new Long(START_TIME));

			allowing(stateCursor).getEndTime();
			ret(new Long(END_TIME));

			allowing(mockMEDefinition).getDefinitionPath();
			will(returnValue(ME_PATH));

			allowing(mockMEDefinition).getName();
			will(returnValue(ME_NAME));

			allowing(mockMEDefinition).getDefinitionType();
			will(returnValue(DefinitionType.MONITORED_ENTITY));

			// The ME definition is the single lookup point: each path the set asks for is mapped
			// here to its mock definition. Alarm rows add further mappings in createAlarmRow.
			allowing(mockMEDefinition).findDefinitionInHierarchy(CONNECTION_PATH);
			will(returnValue(mockConnectionDefinition));

			allowing(mockConnectionDefinition).getName();
			will(returnValue(CONNECTION_NAME));

			allowing(mockConnectionDefinition).getDefinitionType();
			will(returnValue(DefinitionType.CONNECTION));

			allowing(mockConnectionDefinition).getDefinitionPath();
			will(returnValue(
					new DefinitionPath(PACKAGE_PATH, DefinitionType.CONNECTION, CONNECTION_NAME)));

			allowing(mockMEDefinition).findDefinitionInHierarchy(TABLE_PATH);
			will(returnValue(mockTableDefinition));

			allowing(mockTableDefinition).getName();
			will(returnValue(TABLE_NAME));

			allowing(mockTableDefinition).getDefinitionType();
			will(returnValue(DefinitionType.PROCEDURE));

			allowing(mockTableDefinition).getDefinitionPath();
			will(returnValue(new DefinitionPath(PACKAGE_PATH, DefinitionType.PROCEDURE, TABLE_NAME)));

			// The table's procedure content exposes one query whose connection name is
			// testConnection. That is the only link in the mocks between the table and the
			// connection whose failure testTableOutages expects in the table's set.
			allowing(mockTableDefinition).findComponentInHeirarchy(ComponentType.PROCEDURE_CONTENT);
			will(returnValue(mockProcedureContent));

			// No return value is given, so jMock supplies its default for this call.
			allowing(mockProcedureContent).getDependentOnProcedures();
			allowing(mockProcedureContent).getQueries();
			will(returnValue(mockQueries));

			allowing(mockQuery).getConnectionName();
			will(returnValue(CONNECTION_NAME));

			allowing(mockMEDefinition).findDefinitionInHierarchy(INDEPENDENT_TABLE_PATH);
			will(returnValue(mockOtherTableDefinition));

			allowing(mockOtherTableDefinition).getName();
			will(returnValue(INDEPENDENT_TABLE_NAME));

			allowing(mockOtherTableDefinition).getDefinitionType();
			will(returnValue(DefinitionType.PROCEDURE));

			allowing(mockOtherTableDefinition).getDefinitionPath();
			will(returnValue(new DefinitionPath(PACKAGE_PATH, DefinitionType.PROCEDURE, INDEPENDENT_TABLE_NAME)));

			allowing(mockOtherTableDefinition).findComponentInHeirarchy(ComponentType.PROCEDURE_CONTENT);
			will(returnValue(mockOtherProcedureContent));

			// Neither call has a return value, so the independent table gets jMock defaults and no
			// query naming testConnection.
			allowing(mockOtherProcedureContent).getDependentOnProcedures();
			allowing(mockOtherProcedureContent).getQueries();

			allowing(mockMEDefinition).findDefinitionInHierarchy(RULE_PATH);
			will(returnValue(mockRuleDefinition));

			allowing(mockRuleDefinition).getName();
			will(returnValue(RULE_NAME));

			allowing(mockRuleDefinition).getDefinitionType();
			will(returnValue(DefinitionType.RULE));

			allowing(mockRuleDefinition).getDefinitionPath();
			will(returnValue(new DefinitionPath(PACKAGE_PATH, DefinitionType.RULE, RULE_NAME)));

		}});

		// make a status set
		alarmSet = new AlarmSet(mockMEDefinition, TABLE_ID, true);
		accessor = alarmSet.getStatusSetTestAccessor();

	}

	/**
	 * Table-scoped set over times 1000 to 1025. p1 is a table failure from 1000 to 1009, closed
	 * when the connection failure p2 starts at 1010. p2 runs to 1014, when the ME outage p3
	 * starts. p3 ends at 1019 because the ME reconnects at 1020. p4 is a new table failure at
	 * 1025, left open. The other table's alarm at 1005 yields no period, giving four periods,
	 * newest first.
	 */
	@Test
	public void testTableOutages() {
		expectedAlarms = new ArrayList<ExpectedPeriod>();
		long time = START_TIME;
		createAlarmRow(time, PROCEDURE_FAILURE_RULE_NAME, AlarmType.PROCEDURE, Severity.LOW, rulePath,
						false, "", 0, TABLE_NAME);
		ExpectedPeriod p1 = new ExpectedPeriod("p1", PROCEDURE_FAILURE_RULE_NAME,
				DefinitionType.RULE, time, Severity.LOW, false, "", 0, TABLE_NAME);
		expectedAlarms.add(0, p1);

		time += 5;
		createAlarmRow(time, PROCEDURE_FAILURE_RULE_NAME, AlarmType.PROCEDURE, Severity.LOW, rulePath,
						false, "", 0, INDEPENDENT_TABLE_NAME);
		// no expected alarm; not of this status set

		time += 5;
		DefinitionPath rulePath2 = new DefinitionPath(DefinitionPathConstants.AGENT,
				DefinitionType.MONITORED_ENTITY,
					"testME",
				DefinitionType.PACKAGE,
					"testPackage",
				DefinitionType.RULE,
					"connectionFailure");

		createAlarmRow(time, CONNECTION_FAILURE_RULE_NAME, AlarmType.CONNECTION, Severity.LOW, rulePath2,
						false, "", 0, CONNECTION_NAME);
		ExpectedPeriod p2 = new ExpectedPeriod("p2", CONNECTION_FAILURE_RULE_NAME,
				DefinitionType.RULE, time, Severity.LOW, false, "", 0, CONNECTION_NAME);
		expectedAlarms.add(0, p2);
		// An alarm on a related object ends the previous period one millisecond before its own
		// start: 1010 - 1 = 1009.
		p1.endTime = time -1;

		time += 5;
		DefinitionPath rulePath3 = new DefinitionPath(DefinitionPathConstants.AGENT,
				DefinitionType.MONITORED_ENTITY,
					"testME",
				DefinitionType.PACKAGE,
					"testPackage",
				DefinitionType.RULE,
					"meOutageFailure");

		createAlarmRow(time, ME_OUTAGE_RULE_NAME, AlarmType.MONITORED_ENTITY, Severity.HIGH, rulePath3,
						false, "", 0, ME_NAME);

		// The outage state is stamped 1015 - 1000 = 15, well before the window, while p3 is still
		// expected to start at the alarm time 1015.
		createStateRow(time-1000, ME_NAME, true, PublishedState.OUTAGE, Severity.HIGH);
		ExpectedPeriod p3 = new ExpectedPeriod("p3", ME_OUTAGE_RULE_NAME,
				DefinitionType.RULE, time, Severity.HIGH, false, "", 0, ME_NAME);
		expectedAlarms.add(0, p3);
		p2.endTime = time -1;

		time += 5;
		// The CONNECTED state at 1020 ends the outage period at 1019, with no alarm row needed.
		createStateRow(time, ME_NAME, true, PublishedState.CONNECTED, Severity.NORMAL);
		p3.endTime = time -1;


		time += 5;
		createAlarmRow(time, PROCEDURE_FAILURE_RULE_NAME, AlarmType.PROCEDURE, Severity.LOW, rulePath,
						false, "", 0, TABLE_NAME);

		ExpectedPeriod p4 = new ExpectedPeriod("p4", PROCEDURE_FAILURE_RULE_NAME,
				DefinitionType.RULE, time, Severity.LOW, false, "", 0, TABLE_NAME);
		expectedAlarms.add(0, p4);


		// Declared after every queued row, so the cursors hand back all scripted rows before
		// reporting the end.
		checking(new Expectations() {{
			oneOf(alarmCursor).hasNext();
			will(returnValue(false));
			oneOf(stateCursor).hasNext();
			will(returnValue(false));
		}});

		// fill in the missing info and call the addAlarmData method
		alarmSet.addAlarmData(alarmCursor, true, false);
		// Call addStateData to add adjust for outages
		alarmSet.addStateData(stateCursor.getStartTime(),
								stateCursor.getEndTime(),
								CollectionUtils.createSortedList(stateCursor,StateRow.getTimestampComparator()),
								null,
								false);

		// simple assertions to start out with
		assertEquals("table identifier was not set by constructor:", TABLE_ID, accessor.getIdentifier());
		assertEquals("start time was not set by constructor:", START_TIME, alarmSet.getStartTime());
		assertEquals("end time was not set by constructor:", END_TIME, alarmSet.getEndTime());
		// includesTime is inclusive at both ends. 999 and 2001 fall outside, while 1000, 1015 and
		// 2000 fall inside.
		assertFalse("time range should not include before start time", alarmSet.includesTime(START_TIME - 1));
		assertTrue("time range should include start time", alarmSet.includesTime(START_TIME));
		assertTrue("time range should include median value", alarmSet.includesTime(START_TIME + 15));
		assertTrue("time range should include end time", alarmSet.includesTime(END_TIME));
		assertFalse("time range should not include after end time", alarmSet.includesTime(END_TIME + 1));
		verifyAlarms();
	}


	/**
	 * ME-wide set, with a wildcard package and table. An outage alarm at 1000 opens p1. The
	 * procedure failure at 1005 and the rule alarm at 1010 are expected to add no periods. At 1015
	 * a NORMAL outage alarm and a CONNECTED state close p1 at 1014, leaving exactly one period.
	 */
	@Test
	public void testMEOutages() {
		Identifier meIdentifier = new FixedIdentifier(ME_NAME, "*", "*");
		alarmSet = new AlarmSet(mockMEDefinition, meIdentifier, true);
		accessor = alarmSet.getStatusSetTestAccessor();

		expectedAlarms = new ArrayList<ExpectedPeriod>();
		long time = START_TIME;
		DefinitionPath outageRulePath = new DefinitionPath(DefinitionPathConstants.AGENT,
				DefinitionType.MONITORED_ENTITY,
					"testME",
				DefinitionType.PACKAGE,
					"testPackage",
				DefinitionType.RULE,
					"meOutageFailure");
		createAlarmRow(time, ME_OUTAGE_RULE_NAME, AlarmType.MONITORED_ENTITY, Severity.HIGH, outageRulePath, false, "", 0, ME_NAME);
		createStateRow(time-1000, ME_NAME, true, PublishedState.OUTAGE, Severity.HIGH);
		ExpectedPeriod p1 = new ExpectedPeriod("p1", ME_OUTAGE_RULE_NAME,
				DefinitionType.RULE, time, Severity.HIGH, false, "", 0, ME_NAME);
		expectedAlarms.add(0, p1);

		time += 5;
		createAlarmRow(time, PROCEDURE_FAILURE_RULE_NAME, AlarmType.PROCEDURE, Severity.MEDIUM, rulePath, false, "", 0, TABLE_NAME);

		time += 5;
		createAlarmRow(time, RULE_NAME, AlarmType.ALARM, Severity.MEDIUM, RULE_PATH, false, "", 0, "");

		time += 5;
		// The same outage rule now reports NORMAL severity. Together with the CONNECTED state at
		// the same time, it ends the outage period instead of starting a new one.
		createAlarmRow(time, ME_OUTAGE_RULE_NAME, AlarmType.MONITORED_ENTITY, Severity.NORMAL, outageRulePath, false, "", 0, ME_NAME);
		createStateRow(time, ME_NAME, true, PublishedState.CONNECTED, Severity.NORMAL);
		p1.endTime = time - 1;


		checking(new Expectations() {{
			oneOf(alarmCursor).hasNext();
			will(returnValue(false));
			oneOf(stateCursor).hasNext();
			will(returnValue(false));
		}});

		// fill in the missing info and call the addAlarmData method
		alarmSet.addAlarmData(alarmCursor, true, false);
		// Call addStateData to add adjust for outages
		alarmSet.addStateData(stateCursor.getStartTime(),
								stateCursor.getEndTime(),
								CollectionUtils.createSortedList(stateCursor,StateRow.getTimestampComparator()),
								null,
								false);
		// simple assertions to start out with
		assertEquals("table identifier was not set by constructor:", meIdentifier, accessor.getIdentifier());
		assertEquals("start time was not set by constructor:", START_TIME, alarmSet.getStartTime());
		assertEquals("end time was not set by constructor:", END_TIME, alarmSet.getEndTime());
		assertFalse("time range should not include before start time", alarmSet.includesTime(START_TIME - 1));
		assertTrue("time range should include start time", alarmSet.includesTime(START_TIME));
		assertTrue("time range should include median value", alarmSet.includesTime(START_TIME + 15));
		assertTrue("time range should include end time", alarmSet.includesTime(END_TIME));
		assertFalse("time range should not include after end time", alarmSet.includesTime(END_TIME + 1));
		verifyAlarms();
	}

	/**
	 * Wildcard identifier with the flag false, and no state data. Five alarms at 1000, 1005, 1010,
	 * 1015 and 1020 each become a period. Only the table period is closed early, at 1014, by the
	 * connection failure. The ME outage at 1020 closes the other three at 1019 and stays open
	 * itself.
	 */
	@Test
	public void testAllAlarms() {
		Identifier coIdentifier = new FixedIdentifier(ME_NAME, "*", "*");
		alarmSet = new AlarmSet(mockMEDefinition, coIdentifier, false);
		accessor = alarmSet.getStatusSetTestAccessor();

		expectedAlarms = new ArrayList<ExpectedPeriod>();
		long time = START_TIME;
		createAlarmRow(time, PROCEDURE_FAILURE_RULE_NAME, AlarmType.PROCEDURE, Severity.LOW, rulePath, false, "", 0, TABLE_NAME);
		ExpectedPeriod pTable = new ExpectedPeriod("", PROCEDURE_FAILURE_RULE_NAME,
				DefinitionType.RULE, time, Severity.LOW, false, "", 0, TABLE_NAME);
		expectedAlarms.add(0, pTable);

		time += 5;
		createAlarmRow(time, PROCEDURE_FAILURE_RULE_NAME, AlarmType.PROCEDURE, Severity.MEDIUM, rulePath, false, "", 0, INDEPENDENT_TABLE_NAME);
		// make an open-ended expected alarm
		ExpectedPeriod pIndTable = new ExpectedPeriod("", PROCEDURE_FAILURE_RULE_NAME,
				DefinitionType.RULE, time, Severity.MEDIUM, false, "", 0, INDEPENDENT_TABLE_NAME);
		expectedAlarms.add(0, pIndTable);

		time += 5;
		// Here the rule alarm uses AlarmType.RULE, unlike AlarmType.ALARM in testMEOutages, and it
		// is expected to produce a period.
		createAlarmRow(time, RULE_NAME, AlarmType.RULE, Severity.MEDIUM, RULE_PATH, false, "", 0, "");
		ExpectedPeriod pRule = new ExpectedPeriod("", RULE_NAME,
				DefinitionType.RULE, time, Severity.MEDIUM, false, "", 0, "");
		expectedAlarms.add(0, pRule);

		time += 5;
		DefinitionPath rulePath3 = new DefinitionPath(DefinitionPathConstants.AGENT,
				DefinitionType.MONITORED_ENTITY,
					"testME",
				DefinitionType.PACKAGE,
					"testPackage",
				DefinitionType.RULE,
					"connectionFailure");
		createAlarmRow(time, CONNECTION_FAILURE_RULE_NAME, AlarmType.CONNECTION, Severity.LOW, rulePath3, false, "", 0, CONNECTION_NAME);
		ExpectedPeriod pConnection = new ExpectedPeriod("", CONNECTION_FAILURE_RULE_NAME,
				DefinitionType.RULE, time, Severity.LOW, false, "", 0, CONNECTION_NAME);
		expectedAlarms.add(0, pConnection);
		pTable.endTime = time - 1;


		time += 5;
		DefinitionPath outageRulePath = new DefinitionPath(DefinitionPathConstants.AGENT,
				DefinitionType.MONITORED_ENTITY,
					"testME",
				DefinitionType.PACKAGE,
					"testPackage",
				DefinitionType.RULE,
					"meOutageFailure");

		createAlarmRow(time, ME_OUTAGE_RULE_NAME, AlarmType.MONITORED_ENTITY, Severity.HIGH, outageRulePath, false, "", 0, ME_NAME);
		ExpectedPeriod pCO = new ExpectedPeriod("", ME_OUTAGE_RULE_NAME,
				DefinitionType.RULE, time, Severity.HIGH, false, "", 0, ME_NAME);
		expectedAlarms.add(0, pCO);


		// the monitored entity outage closes the remaining periods at time - 1
		pRule.endTime = time - 1;
		pIndTable.endTime = time - 1;
		pConnection.endTime = time - 1;

		// The state cursor is never read in this test, so only the alarm cursor needs its
		// terminating hasNext.
		checking(new Expectations() {{
			oneOf(alarmCursor).hasNext();
			will(returnValue(false));
		}});

		// fill in the missing info and call the addAlarmData method
		alarmSet.addAlarmData(alarmCursor, true, false);

		// simple assertions to start out with
		assertEquals("table identifier was not set by constructor:", coIdentifier, accessor.getIdentifier());
		assertEquals("start time was not set by constructor:", START_TIME, alarmSet.getStartTime());
		assertEquals("end time was not set by constructor:", END_TIME, alarmSet.getEndTime());
		assertFalse("time range should not include before start time", alarmSet.includesTime(START_TIME - 1));
		assertTrue("time range should include start time", alarmSet.includesTime(START_TIME));
		assertTrue("time range should include median value", alarmSet.includesTime(START_TIME + 15));
		assertTrue("time range should include end time", alarmSet.includesTime(END_TIME));
		assertFalse("time range should not include after end time", alarmSet.includesTime(END_TIME + 1));
		verifyAlarms();
	}


	/**
	 * Checks the count through the accessor, then walks the set's own iterator in step with
	 * expectedAlarms. Entry i of the set must match entry i of the newest-first list.
	 */
	private void verifyAlarms() {
		// verify the status set itself
		assertNotNull("must have a status set to test", alarmSet);
		assertEquals("status set has unexpected number of status periods:",
				expectedAlarms.size(), accessor.getAlarms().size());

			int index = 0;
		for (AlarmPeriod period : alarmSet) {
			assertNotNull("alarm period #" + index + " is null", period);
			ExpectedPeriod expected = expectedAlarms.get(index);
			try {
				assertEquals(expected.getDescription() + " has wrong name:",
						expected.alarmName.toLowerCase(), period.getDefinition().getName().toLowerCase());
				assertEquals(expected.getDescription() + " has wrong type:",
						expected.type, period.getDefinition().getDefinitionType());
				// Times are compared as formatted date strings, so a mismatch shows readable
				// timestamps rather than raw millisecond values.
				assertEquals(expected.getDescription() + " has wrong start time:",
						TimeUtils.toDeveloperDateTimeString(expected.startTime),
						TimeUtils.toDeveloperDateTimeString(period.getStartTime()));
				assertEquals(expected.getDescription() + " has wrong end time:",
						TimeUtils.toDeveloperDateTimeString(expected.endTime),
						TimeUtils.toDeveloperDateTimeString(period.getEndTime()));
				assertEquals(expected.getDescription() + " has wrong severity:",
						expected.severity, period.getSeverity());
				assertEquals(expected.getDescription() + " has wrong snoozed:",
						Boolean.valueOf(expected.snoozed), Boolean.valueOf(period.isSnoozed()));
				assertEquals(expected.getDescription() + " has wrong snoozedBy:",
						expected.snoozedBy, period.getSnoozedBy());
				assertEquals(expected.getDescription() + " has wrong snoozedUntil:",
						expected.snoozedUntil, period.getSnoozedUntil());
				assertEquals(expected.getDescription() + " has wrong key:",
						expected.keyPair, period.getKeyPair());
				// Advanced only after all checks pass. The printed index is therefore the position
				// of the period that failed.
				index++;
			} catch (ComparisonFailure e) {
				System.out.println("Failed on period index #" + index);
				System.out.println("  - alarmSet: " + period);
				System.out.println("  - expected: " + expected);
				throw e;
			}
		}
	}

	@Test
	public void testToString() throws Exception {
		// check generic methods
		assertEquals("toString() method has not been implemented", AlarmSet.class,
				AlarmSet.class.getMethod("toString").getDeclaringClass());
		assertFalse("toString() method must not be null or empty", Strings.isNullOrEmpty(alarmSet.toString()));
	}

	/**
	 * Queues one alarm row on alarmCursor. It also maps definitionPath to a fresh definition mock
	 * under the ME definition, so the set can resolve the row's rule. Rows come back in the order
	 * this method is called, so callers must call it in time order and add the terminating hasNext
	 * afterwards.
	 */
	private void createAlarmRow(final long time, final String alarmName, final AlarmType type, Severity severity,
			final DefinitionPath definitionPath,
			boolean snoozed, String snoozedBy, long snoozedUntil, String key) {

		final PersistentDefinition definition;
		// Monitored-entity alarms get a DefinitionProvider mock. It is assigned to a
		// PersistentDefinition variable, so DefinitionProvider is a subtype of it.
		if (type == AlarmType.MONITORED_ENTITY)
			definition = mock(DefinitionProvider.class, "DefinitionProvider" + alarmName + time);
		else
			definition = mock(PersistentDefinition.class, "PersistentDefinition" + alarmName + time);
		// The key is passed twice and the time also serves as the row's identifying string.
		// ExpectedPeriod builds its KeyPair from the same key string.
		final AlarmRow alarmRow = new AlarmRow(null, time, null, "testPackage", "testME",
				alarmName,
				type,
				key,
				key,
				severity,
				Long.toString(time),
				"1",
				snoozed,
				snoozedBy,
				snoozedUntil,
				time,
				time,
				1, false, false, null, 0L, null, 0L);


		final RuleContentComponent ruleContentComponent = mock(RuleContentComponent.class, "RuleContentComponent"+ time);

		checking(new EnhancedExpectations(){{
			allowing(mockMEDefinition).findDefinitionInHierarchy(definitionPath);
			will(returnValue(definition));

			oneOf(alarmCursor).hasNext();
				will(returnValue(true));

			oneOf(alarmCursor).next();
				will(returnValue(alarmRow));

			allowing(definition).getDefinitionPath();
				ret(definitionPath);

			allowing(definition).getDefinitionType();
				ret(definitionPath.getDefinitionType());

			allowing(definition).getDisplayName();
				ret(alarmName+time);

			allowing(definition).getName();
				ret(alarmName);

			// Only rule definitions get a rule content component. Its trigger procedure path is
			// null, so no triggering procedure is tied to these alarms.
			if (definitionPath.getDefinitionType() == DefinitionType.RULE) {
				allowing(definition).findComponentInHeirarchy(ComponentType.RULE_CONTENT);
					ret(ruleContentComponent);

				allowing(ruleContentComponent).getTriggerProcedurePath();
					retNull();
			}

		}});
	}

	/**
	 * Queues one state row on stateCursor. The sorted list built in each test contains the rows
	 * from all calls, in timestamp order.
	 */
	private void createStateRow(long time, String name, boolean clearAlarm, PublishedState publishedState, Severity severity) {
		final StateRow stateRow = new StateRow(new State(clearAlarm, name, publishedState, severity, time));
		checking(new EnhancedExpectations() {{
			oneOf(stateCursor).hasNext();
			will(returnValue(true));
			oneOf(stateCursor).next();
			will(returnValue(stateRow));
		}});

	}

	/**
	 * Mutable expectation record. Tests set endTime after construction, once a later event in the
	 * script determines when the period closes.
	 */
	private static class ExpectedPeriod {
		private final String description;
		protected String alarmName;
		protected DefinitionType type;
		protected long startTime;
		protected long endTime;
		protected Severity severity;
		protected boolean snoozed;
		protected String snoozedBy;
		protected long snoozedUntil;
		/**
		 * Compared with the period's key pair by equals in verifyAlarms.
		 */
		protected KeyPair keyPair;

		public ExpectedPeriod(String pDescription,
				String alarmName,
				DefinitionType type,
				long startTime,
				Severity severity,
				boolean snoozed,
				String snoozedBy,
				long snoozedUntil,
				String key) {

			this.description = pDescription;
			this.alarmName = alarmName;
			this.type = type;
			this.startTime = startTime;
			this.endTime = Long.MAX_VALUE; // open-ended until the test closes it
			this.severity = severity;
			this.snoozed = snoozed;
			this.snoozedBy = snoozedBy;
			this.snoozedUntil = snoozedUntil;
			this.keyPair = new KeyPair(key);
		}

		@Override
		public String toString() {
			// Long.MAX_VALUE means the test never closed the period. It prints as **OPEN** instead
			// of a far-future date.
			String endTimeString = (endTime == Long.MAX_VALUE) ? "**OPEN**" : TimeUtils.toDeveloperDateTimeString(endTime);
			StringBuilder sb = new StringBuilder(description);
			sb.append(" : ").append(alarmName);
			sb.append(" : ").append(TimeUtils.toDeveloperDateTimeString(startTime)).append(" - ").append(endTimeString);
			sb.append(" : ").append(severity);
			return sb.toString();
		}

		/**
		 * Prefixes every assertion message. Entries built with an empty description, as in
		 * testAllAlarms, read just "Alarm period".
		 */
		public String getDescription() {
			return "Alarm period " + description;
		}
	}


}
