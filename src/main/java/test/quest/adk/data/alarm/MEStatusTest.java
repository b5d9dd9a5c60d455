/*
 * Tests MEStatus objects, which track alarm state for monitored entities and link to the statuses
 * of other entities as sources. Setup builds three statuses over mocked entities, each
 * construction expected to read the entity name and its empty alarm list once, and lets the mocked
 * agent resolve meName0 to meName2 to those entities. testUpdated wires the three together through
 * a mocked MEStatusCreator and checks that one outage alarm on status0 marks all three updated.
 * testAddAlarmSeverityCounts reuses that state and checks the severity and outage totals that
 * status0 reports.
 */
package test.quest.adk.data.alarm;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.data.alarm.MEStatus;
import com.raldaro.adk.data.alarm.MEStatusCreator;
import com.raldaro.adk.data.alarm.StatusSubscriptionRequest;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.rule.Severity;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.AlarmFixture;
import test.quest.fixtures.EnhancedExpectations;

public class MEStatusTest extends MockBaseClass {
	private MEStatusCreator meStatusCreator = context.mock(MEStatusCreator.class);
	private MEStatus status0;
	private MonitoredEntity monitoredEntity0 = context.mock(MonitoredEntity.class, "monitoredEntity0");
	private MEStatus status1;
	private MonitoredEntity monitoredEntity1 = context.mock(MonitoredEntity.class, "monitoredEntity1");
	private MEStatus status2;
	private MonitoredEntity monitoredEntity2 = context.mock(MonitoredEntity.class, "monitoredEntity2");
	private Agent agent = context.mock(Agent.class, "agent");

	@Before
	public void init() {
		checking(new EnhancedExpectations() {
			{
				oneOf(monitoredEntity0).getMonitoredEntityName();
				ret("monitoredEntity0");
				oneOf(monitoredEntity0).getAllAlarms();
				retList();
			}
		});
		// Each constructor call consumes the oneOf expectations registered just before it, so
		// every checking block must stay paired with its constructor and come ahead of it.
		status0 = new MEStatus(monitoredEntity0, false, false,
				context.mock(StatusSubscriptionRequest.class, "Request0"), agent, meStatusCreator);
		checking(new EnhancedExpectations() {
			{
				oneOf(monitoredEntity1).getMonitoredEntityName();
				ret("monitoredEntity1");
				oneOf(monitoredEntity1).getAllAlarms();
				retList();
			}
		});
		status1 = new MEStatus(monitoredEntity1, false, false,
				context.mock(StatusSubscriptionRequest.class, "Request1"), agent, meStatusCreator);
		checking(new EnhancedExpectations() {
			{
				oneOf(monitoredEntity2).getMonitoredEntityName();
				ret("monitoredEntity2");
				oneOf(monitoredEntity2).getAllAlarms();
				retList();
			}
		});
		status2 = new MEStatus(monitoredEntity2, false, false,
				context.mock(StatusSubscriptionRequest.class, "Request2"), agent, meStatusCreator);
		// allowing permits any number of lookups, so later code can resolve these names as often
		// as it needs.
		checking(new EnhancedExpectations() {
			{
				allowing(agent).getMonitoredEntity("meName0");
				ret(monitoredEntity0);
				allowing(agent).getMonitoredEntity("meName1");
				ret(monitoredEntity1);
				allowing(agent).getMonitoredEntity("meName2");
				ret(monitoredEntity2);
			}
		});
	}

	@Test
	public void testAddAlarmSeverityCounts() throws ADKException {
		// Runs testUpdated first so status0 already holds the HIGH outage alarm before counting.
		testUpdated();
		final int[] alarmSeverityCounts = new int[Severity.values().length];
		final AtomicInteger activeOutageAlarmCount = new AtomicInteger();
		checking(new EnhancedExpectations() {
			{
				// This time status0 reports meName1 and meName2 as sources, and neither has
				// sources of its own, so each entity's list is expected to be read exactly once
				// during the count.
				oneOf(monitoredEntity0).getStatusSourceMEs();
				retList("meName1", "meName2");
				oneOf(monitoredEntity1).getStatusSourceMEs();
				retList();
				oneOf(monitoredEntity2).getStatusSourceMEs();
				retList();
			}
		});
		status0.addAlarmSeverityCounts(alarmSeverityCounts, activeOutageAlarmCount);
		// One HIGH outage alarm was processed, so exactly one count is expected at index 5 and the
		// outage counter is expected to read 1.
		assertTrue("status0 with a High severity.", alarmSeverityCounts[5] == 1);
		assertTrue("status0 with activeOutageAlarmCount: 1.", activeOutageAlarmCount.intValue() == 1);
	}

	public void testUpdated() throws ADKException {
		Alarm alarm0 = new Alarm(AlarmFixture.createRuleDefinition("/AGENT/PACKAGE=test/RULE=test", "test", "keyword",
				false, false), AlarmType.RULE, Severity.HIGH, null, null, "error text", new Double(0.0), DataType.DOUBLE, "detail");

		// Flagged as an outage alarm so that it also counts toward activeOutageAlarmCount later.
		alarm0.setOutageAlarm(true);
		checking(new EnhancedExpectations() {
			{
				// status0 has no sources, while status1 and status2 each name meName0, which the
				// creator resolves back to status0.
				oneOf(monitoredEntity0).getStatusSourceMEs();
				retList();
				allowing(meStatusCreator).getOrCreateMEStatus("meName0");
				ret(status0);
				allowing(meStatusCreator).getOrCreateMEStatus("meName1");
				ret(status1);
				oneOf(monitoredEntity1).getStatusSourceMEs();
				retList("meName0");
				oneOf(monitoredEntity2).getStatusSourceMEs();
				retList("meName0");
				allowing(meStatusCreator).getOrCreateMEStatus("meName2");
				ret(status2);
			}
		});
		// All three statuses are connected before the alarm is processed, so the links to status0
		// are already in place when it changes.
		status0.connectToSourceStatus();
		status1.connectToSourceStatus();
		status2.connectToSourceStatus();
		status0.processAlarm(alarm0);
		// The alarm is given only to status0, so status1 and status2 becoming updated shows the
		// change reaching statuses that list it as a source.
		assertTrue("status0 is updated should be true.", status0.isUpdated());
		assertTrue("status1 is updated should be true.", status1.isUpdated());
		assertTrue("status2 is updated should be true.", status2.isUpdated());
	}
}
