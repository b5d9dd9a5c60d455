/*
 * Tests StatusCurrentRequest, which reads the "monitoredEntity", "ruleName" and "top" properties
 * of a request Message in its constructor and later builds a reply through createReply(Agent)
 * whose XML holds a "statuses" element. Each test scripts the Message, Agent and MonitoredEntity
 * mocks with jMock expectations, then runs the constructor or createReply and checks the resulting
 * XML tree. In ME mode the reply has one "monitoredEntity" element per entity: a "state" child
 * comes first, then alarms ordered by severity from highest down and, within one severity, by
 * newest timestamp first. A host entity reported by the Agent gets its own element after the
 * requested one. In rule mode the alarms for one rule are gathered from every enabled entity into
 * a single "rule" element, and "top" caps how many alarms each element lists.
 */
package test.quest.adk.data.alarm;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.data.DataMgmtException;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.data.alarm.StatusCurrentRequest;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.me.PublishedState;
import com.raldaro.adk.runtime.me.State;
import com.raldaro.adk.runtime.rule.Severity;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.AlarmFixture;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Gets the jMock context and the assertion helpers from MockBaseClass. Any call that is not
 * declared in an expectations block fails the test, so each block also proves which properties and
 * Agent methods the code under test leaves alone.
 */
public class StatusCurrentRequestTest extends MockBaseClass {

	// mocks 
	private	Agent				mockAgent;
	/**
	 * The incoming request. Its answers to getProperty and getIntProperty decide whether
	 * StatusCurrentRequest works per entity or per rule, and a new mock is made before each test.
	 */
	private Message				mockRequest;
	
	// test data
	private static final String ALARM_NAME = "packageName$ruleName";
	/**
	 * The entity name the request returns. The Agent mock is queried with this same name, so both
	 * must match for createReply to reach mockMe.
	 */
	private static final String ME_NAME = "me";
	/**
	 * Returned as the host of ME_NAME only in the host test, where it becomes the name attribute
	 * of the second monitoredEntity element.
	 */
	private static final String ME_HOST_NAME = "meHost";
	
	/**
	 * Makes new mocks for every test so that expectations declared in one test cannot satisfy or
	 * break another.
	 */
	@Before
	public void before() {
		mockAgent = context.mock(Agent.class);
		mockRequest = context.mock(Message.class);
	}
	
	/**
	 * Shared setup for ME mode. It uses up the single expected reads of "monitoredEntity" and
	 * "top", so a caller must not declare them again. Its constructed request is then driven only
	 * through createReply.
	 */
	private StatusCurrentRequest constructMERequest() throws DataMgmtException {
		context.checking(new EnhancedExpectations() {
			{
				oneOf(mockRequest).getProperty("monitoredEntity" );
				will(returnValue(ME_NAME));

				// -1 is the fallback passed in for a missing "top". The value 5 caps the alarms
				// listed per element, and the same-severity test depends on that cap.
				oneOf(mockRequest).getIntProperty("top", -1);
				will(returnValue(5));
			}
		});

		return new StatusCurrentRequest(mockRequest);
	}
	
	/**
	 * Because "ruleName" is never declared here, the test also shows that the constructor skips
	 * the rule lookup once an entity name is present.
	 */
	@Test
	public void testConstructorSuccessForME() throws DataMgmtException {
		context.checking(new EnhancedExpectations() {
			{
				oneOf(mockRequest).getProperty("monitoredEntity" );
				will(returnValue(ME_NAME));

				oneOf(mockRequest).getIntProperty("top", -1);
				will(returnValue(5));
			}
		});

		new StatusCurrentRequest(mockRequest);
	}

	/**
	 * A null entity name makes the constructor fall back to "ruleName", which here is a package
	 * and a rule joined by '$'. A valid "top" of 5 then completes the request.
	 */
	@Test
	public void testConstructorSuccessForAlarm() throws DataMgmtException {
		context.checking(new EnhancedExpectations() {
			{
				oneOf(mockRequest).getProperty("monitoredEntity" );
				will(returnValue(null));

				oneOf(mockRequest).getProperty("ruleName" );
				will(returnValue(ALARM_NAME));

				oneOf(mockRequest).getIntProperty("top", -1);
				will(returnValue(5));
			}
		});

		new StatusCurrentRequest(mockRequest);
	}

	/**
	 * No entity and no rule name must throw. "top" is not declared, so the exception has to come
	 * before the constructor reads it, or jMock would report an unexpected call instead.
	 */
	@Test(expected=DataMgmtException.class)
	public void testConstructorFail1() throws DataMgmtException {
		context.checking(new EnhancedExpectations() {
			{
				oneOf(mockRequest).getProperty("monitoredEntity" );
				will(returnValue(null));

				oneOf(mockRequest).getProperty("ruleName" );
				will(returnValue(null));
			}
		});

		new StatusCurrentRequest(mockRequest);
	}

	/**
	 * An entity name with "top" equal to -1, the fallback value, is rejected. A request therefore
	 * has to carry a usable "top".
	 */
	@Test(expected=DataMgmtException.class)
	public void testConstructorFail2() throws DataMgmtException {
		context.checking(new EnhancedExpectations() {
			{
				oneOf(mockRequest).getProperty("monitoredEntity" );
				will(returnValue("me"));
		
				oneOf(mockRequest).getIntProperty("top", -1);
				will(returnValue(-1));
			}
		});

		new StatusCurrentRequest(mockRequest);
	}
	
	/**
	 * A rule name without the '$'-joined package/rule shape of ALARM_NAME is rejected before "top"
	 * is read, since "top" is again not declared.
	 */
	@Test(expected=DataMgmtException.class)
	public void testConstructorFail3() throws DataMgmtException {
		context.checking(new EnhancedExpectations() {
			{
				oneOf(mockRequest).getProperty("monitoredEntity" );
				will(returnValue(null));
		
				oneOf(mockRequest).getProperty("ruleName" );
				will(returnValue("badRuleIdentifier"));
			}
		});

		new StatusCurrentRequest(mockRequest);
	}	

	/**
	 * An entity with an empty alarm list still produces its element, holding only the "state"
	 * child.
	 */
	@Test
	public void testGetMEAlarmsNoAlarms() throws DataMgmtException {
		StatusCurrentRequest request = constructMERequest();

		final MonitoredEntity	mockMe = context.mock(MonitoredEntity.class);
		final List<Alarm> alarms = new ArrayList<Alarm>();

		context.checking(new EnhancedExpectations() {
			{
				// first get will check the ME name wether it exists on the ME table
				oneOf(mockAgent).getMonitoredEntity(ME_NAME);
				will(returnValue(mockMe));
				
				oneOf(mockAgent).monitoredEntityExists(ME_NAME);
				will(returnValue(true));
				
				oneOf(mockMe).getState();
				will(returnValue(new State(false, ME_NAME, PublishedState.CONNECTED, Severity.MEDIUM, 100L)));
				
				oneOf(mockMe).isDisabled();
				retFalse();
				
				// A null host name ends the lookup, so the reply holds exactly one monitoredEntity
				// element.
				oneOf(mockAgent).getHostMonitoredEntityName(ME_NAME);
				will(returnValue(null));
				
				oneOf(mockMe).getAllAlarms();
				will(returnValue(alarms));
			}
		});
		
		// The Agent is handed over only at reply time, so the constructor itself never touches
		// agent data.
		Message m = request.createReply(mockAgent);

		Element adkData = m.getXMLData();
		assertNotNull(adkData);
		
		// Every entity or rule element sits under this "statuses" child of the message's XML data.
		Element statuses = adkData.getChild("statuses");
		assertNotNull(statuses);
		
		@SuppressWarnings("unchecked")
		List<Element> meList = (List<Element>) statuses.getChildren();
		assertNotNull(meList);
		assertEquals(1, meList.size());
		
		Element me = meList.get(0);
		assertTrue(me.getName().equals("monitoredEntity"));
		
		@SuppressWarnings("unchecked")
		List<Element> alarmList = (List<Element>) me.getChildren();
		assertNotNull(alarmList);
		// One child here means the state element was written even with no alarms to list.
		assertEquals(1, alarmList.size());

		// check that only one element is there and that is the ME state
		assertEquals("state", alarmList.get(0).getName());
	}
	
	/**
	 * Checks only the tag name and the severity attribute, which is compared against the enum
	 * constant's name().
	 */
	private void checkAlarmElement(Element alarmElement, Severity severity) {
		assertNotNull(alarmElement);
		assertTrue(alarmElement.getName().equals("alarm"));
		assertNotNull(alarmElement.getAttribute("severity"));
		assertEquals(severity.name(), alarmElement.getAttributeValue("severity"));		
	}

	/**
	 * Also checks the timestamp. The single time passed to the Alarm constructor must appear as
	 * both "firstRaised" and "lastRaised" in the reply.
	 */
	private void checkAlarmElement(Element alarmElement, Severity severity, long timestamp) {
		assertNotNull(alarmElement);
		assertTrue(alarmElement.getName().equals("alarm"));
		assertNotNull(alarmElement.getAttribute("severity"));
		assertEquals(severity.name(), alarmElement.getAttributeValue("severity"));
		assertEquals(timestamp, Long.parseLong(alarmElement.getAttributeValue("firstRaised")));
		assertEquals(timestamp, Long.parseLong(alarmElement.getAttributeValue("lastRaised")));
	}

	/**
	 * Adds a check on the "name" attribute, which rule-mode replies fill with the "package$rule"
	 * name from the request.
	 */
	private void checkAlarmElement(Element alarmElement, String alarmName, Severity severity, long timestamp) {
		assertNotNull(alarmElement);
		assertTrue(alarmElement.getName().equals("alarm"));
		assertNotNull(alarmElement.getAttribute("name"));
		assertEquals(alarmName, alarmElement.getAttributeValue("name"));		
		assertNotNull(alarmElement.getAttribute("severity"));
		assertEquals(severity.name(), alarmElement.getAttributeValue("severity"));
		assertEquals(timestamp, Long.parseLong(alarmElement.getAttributeValue("firstRaised")));
		assertEquals(timestamp, Long.parseLong(alarmElement.getAttributeValue("lastRaised")));

	}

	/**
	 * Six alarms of six different severities are added out of order. This checks both the severity
	 * ordering and which severities are left out of the reply.
	 */
	@Test
	public void testGetMEAlarmsSeverityAlarms() throws ADKException {
		StatusCurrentRequest request = constructMERequest();

		final MonitoredEntity	mockMe = context.mock(MonitoredEntity.class);
		final List<Alarm> alarms = new ArrayList<Alarm>();

		// This Alarm constructor takes no timestamp, so only severity can decide the order in this
		// test.
		Alarm alarmLow = new Alarm(AlarmFixture.createRuleDefinition("/AGENT/PACKAGE=test/RULE=test", "", null, false, false), AlarmType.RULE, Severity.LOW, null, "11", "error text", 7.7, DataType.DOUBLE, "detail");
		Alarm alarmInformation = new Alarm(AlarmFixture.createRuleDefinition("/AGENT/PACKAGE=test/RULE=test", "", null, false, false), AlarmType.RULE, Severity.INFORMATION, null, "11", "error text", 7.7, DataType.DOUBLE, "detail");
		Alarm alarmHigh = new Alarm(AlarmFixture.createRuleDefinition("/AGENT/PACKAGE=test/RULE=test", "", null, false, false), AlarmType.RULE, Severity.HIGH, null, "11", "error text", 7.7, DataType.DOUBLE, "detail");
		Alarm alarmNormal = new Alarm(AlarmFixture.createRuleDefinition("/AGENT/PACKAGE=test/RULE=test", "", null, false, false), AlarmType.RULE, Severity.NORMAL, null, "11", "error text", 7.7, DataType.DOUBLE, "detail");
		Alarm alarmDisabled = new Alarm(AlarmFixture.createRuleDefinition("/AGENT/PACKAGE=test/RULE=test", "", null, false, false), AlarmType.RULE, Severity.DISABLED, null, "11", "error text", 7.7, DataType.DOUBLE, "detail");
		Alarm alarmMedium = new Alarm(AlarmFixture.createRuleDefinition("/AGENT/PACKAGE=test/RULE=test", "", null, false, false), AlarmType.RULE, Severity.MEDIUM, null, "11", "error text", 7.7, DataType.DOUBLE, "detail");

		alarms.add(alarmLow);
		alarms.add(alarmInformation);
		alarms.add(alarmHigh);
		alarms.add(alarmNormal);
		alarms.add(alarmDisabled);
		alarms.add(alarmMedium);
		
		context.checking(new EnhancedExpectations() {
			{
				// first get will check the ME name wether it exists on the ME table
				oneOf(mockAgent).getMonitoredEntity(ME_NAME);
				will(returnValue(mockMe));
				
				oneOf(mockAgent).monitoredEntityExists(ME_NAME);
				will(returnValue(true));
				
				oneOf(mockMe).getState();
				will(returnValue(new State(false, ME_NAME, PublishedState.CONNECTED, Severity.MEDIUM, 100L)));
				
				oneOf(mockMe).isDisabled();
				retFalse();
				
				oneOf(mockAgent).getHostMonitoredEntityName(ME_NAME);
				will(returnValue(null));
				
				oneOf(mockMe).getAllAlarms();
				will(returnValue(alarms));
			}
		});
		
		Message m = request.createReply(mockAgent);

		Element adkData = m.getXMLData();
		assertNotNull(adkData);
		
		Element statuses = adkData.getChild("statuses");
		assertNotNull(statuses);
		
		@SuppressWarnings("unchecked")
		List<Element> meList = (List<Element>) statuses.getChildren();
		assertNotNull(meList);
		assertEquals(1, meList.size());
		
		Element me = meList.get(0);
		assertEquals("monitoredEntity", me.getName());

		@SuppressWarnings("unchecked")
		List<Element> alarmList = (List<Element>) me.getChildren();
		assertNotNull(alarmList);
		// Five children means the state plus four alarms. NORMAL and DISABLED are dropped by
		// severity, not by the "top" cap of 5, which is never reached here.
		assertEquals(5, alarmList.size());

		assertEquals("state", alarmList.get(0).getName());
		
		// ensure that the alarms are present in the expected order
		checkAlarmElement(alarmList.get(1), Severity.HIGH);
		checkAlarmElement(alarmList.get(2), Severity.MEDIUM);
		checkAlarmElement(alarmList.get(3), Severity.LOW);
		checkAlarmElement(alarmList.get(4), Severity.INFORMATION);
	}

	/**
	 * Three LOW and three INFORMATION alarms with distinct times test ordering within one severity
	 * and the "top" cap together.
	 */
	@Test
	public void testGetMEAlarmsSameSeverityAlarms() throws ADKException {
		StatusCurrentRequest request = constructMERequest();

		final MonitoredEntity	mockMe = context.mock(MonitoredEntity.class);
		final List<Alarm> alarms = new ArrayList<Alarm>();

		// The trailing 500L is the alarm's time. The checks later read it back as firstRaised and
		// lastRaised.
		Alarm lowFirst		= new Alarm(AlarmFixture.createRuleDefinition("/AGENT/PACKAGE=test/RULE=test", "", null, false, false), AlarmType.RULE, Severity.LOW, null, "11", "error text", 7.7, DataType.DOUBLE, "detail", 500L, null);
		Alarm lowSecond		= new Alarm(AlarmFixture.createRuleDefinition("/AGENT/PACKAGE=test/RULE=test", "", null, false, false), AlarmType.RULE, Severity.LOW, null, "11", "error text", 7.7, DataType.DOUBLE, "detail", 400L, null);
		Alarm lowThird		= new Alarm(AlarmFixture.createRuleDefinition("/AGENT/PACKAGE=test/RULE=test", "", null, false, false), AlarmType.RULE, Severity.LOW, null, "11", "error text", 7.7, DataType.DOUBLE, "detail", 300L, null);
		Alarm disabledFirst = new Alarm(AlarmFixture.createRuleDefinition("/AGENT/PACKAGE=test/RULE=test", "", null, false, false), AlarmType.RULE, Severity.INFORMATION, null, "11", "error text", 7.7, DataType.DOUBLE, "detail", 1000L, null);
		Alarm disabledSecond = new Alarm(AlarmFixture.createRuleDefinition("/AGENT/PACKAGE=test/RULE=test", "", null, false, false), AlarmType.RULE, Severity.INFORMATION, null, "11", "error text", 7.7, DataType.DOUBLE, "detail", 900L, null);
		Alarm disabledThird = new Alarm(AlarmFixture.createRuleDefinition("/AGENT/PACKAGE=test/RULE=test", "", null, false, false), AlarmType.RULE, Severity.INFORMATION, null, "11", "error text", 7.7, DataType.DOUBLE, "detail", 800L, null);

		alarms.add(lowFirst);
		alarms.add(lowSecond);
		alarms.add(lowThird);
		alarms.add(disabledFirst);
		alarms.add(disabledSecond);
		alarms.add(disabledThird);
		
		context.checking(new EnhancedExpectations() {
			{
				// first get will check the ME name wether it exists on the ME table
				oneOf(mockAgent).getMonitoredEntity(ME_NAME);
				will(returnValue(mockMe));
				
				oneOf(mockAgent).monitoredEntityExists(ME_NAME);
				will(returnValue(true));
				
				oneOf(mockMe).getState();
				will(returnValue(new State(false, ME_NAME, PublishedState.CONNECTED, Severity.MEDIUM, 100L)));
				
				oneOf(mockMe).isDisabled();
				retFalse();
				
				oneOf(mockAgent).getHostMonitoredEntityName(ME_NAME);
				will(returnValue(null));
				
				oneOf(mockMe).getAllAlarms();
				will(returnValue(alarms));
			}
		});
		
		Message m = request.createReply(mockAgent);

		Element adkData = m.getXMLData();
		assertNotNull(adkData);
		
		Element statuses = adkData.getChild("statuses");
		assertNotNull(statuses);
		
		@SuppressWarnings("unchecked")
		List<Element> meList = (List<Element>) statuses.getChildren();
		assertNotNull(meList);
		assertEquals(1, meList.size());
		
		Element me = meList.get(0);
		assertEquals("monitoredEntity", me.getName());

		@SuppressWarnings("unchecked")
		List<Element> alarmList = (List<Element>) me.getChildren();
		assertNotNull(alarmList);
		// Six children means the state plus five alarms. With top = 5, the oldest INFORMATION
		// alarm (800L) is cut off the end.
		assertEquals(6, alarmList.size());

		// ensure that the ME state and alarms are present in the expected order
		assertEquals("state", alarmList.get(0).getName());
		checkAlarmElement(alarmList.get(1), Severity.LOW, 500L);
		checkAlarmElement(alarmList.get(2), Severity.LOW, 400L);
		checkAlarmElement(alarmList.get(3), Severity.LOW, 300L);
		// INFORMATION follows LOW even though 1000L is newer than 500L, so severity ranks above
		// time. Inside INFORMATION the order is 1000L and then 900L.
		checkAlarmElement(alarmList.get(4), Severity.INFORMATION, 1000L);
		checkAlarmElement(alarmList.get(5), Severity.INFORMATION, 900L);
	}
	
	/**
	 * The Agent names a host for the requested entity. The host's own entity, state and alarms
	 * then follow as a second element.
	 */
	@Test
	public void testGetMEAlarmsWithHostMe() throws ADKException {
		StatusCurrentRequest request = constructMERequest();

		// The name strings are required because jMock refuses two mocks of one type that have the
		// same default name.
		final MonitoredEntity	mockMe = context.mock(MonitoredEntity.class, "mockMe");
		final MonitoredEntity	mockHostMe = context.mock(MonitoredEntity.class, "mockHostMe");
		

		Alarm lowFirst		= new Alarm(AlarmFixture.createRuleDefinition("/AGENT/PACKAGE=test/RULE=test", "", null, false, false), AlarmType.RULE, Severity.HIGH, null, "11", "error text", 7.7, DataType.DOUBLE, "detail", 500L, null);
		Alarm lowSecond		= new Alarm(AlarmFixture.createRuleDefinition("/AGENT/PACKAGE=test/RULE=test", "", null, false, false), AlarmType.RULE, Severity.MEDIUM, null, "11", "error text", 7.7, DataType.DOUBLE, "detail", 400L, null);
		final List<Alarm> meAlarms = new ArrayList<Alarm>();
		meAlarms.add(lowFirst);
		meAlarms.add(lowSecond);

		Alarm lowThird		= new Alarm(AlarmFixture.createRuleDefinition("/AGENT/PACKAGE=test/RULE=test", "", null, false, false), AlarmType.RULE, Severity.LOW, null, "11", "error text", 7.7, DataType.DOUBLE, "detail", 300L, null);
		Alarm disabledFirst = new Alarm(AlarmFixture.createRuleDefinition("/AGENT/PACKAGE=test/RULE=test", "", null, false, false), AlarmType.RULE, Severity.LOW, null, "11", "error text", 7.7, DataType.DOUBLE, "detail", 1000L, null);
		final List<Alarm> meHostAlarms = new ArrayList<Alarm>();
		meHostAlarms.add(lowThird);
		meHostAlarms.add(disabledFirst);

		
		context.checking(new EnhancedExpectations() {
			{
				// first get will check the ME name wether it exists in the ME table
				oneOf(mockAgent).getMonitoredEntity(ME_NAME);
				will(returnValue(mockMe));
				
				oneOf(mockAgent).monitoredEntityExists(ME_NAME);
				will(returnValue(true));
				
				oneOf(mockMe).getState();
				will(returnValue(new State(false, ME_NAME, PublishedState.CONNECTED, Severity.MEDIUM, 100L)));
				
				oneOf(mockMe).isDisabled();
				retFalse();
				
				oneOf(mockAgent).getHostMonitoredEntityName(ME_NAME);
				// A non-null host name sends createReply through the same lookup chain again, this
				// time for ME_HOST_NAME.
				will(returnValue(ME_HOST_NAME));
				
				// Declared with allowing, so any number of host lookups passes. The same is true
				// of isDisabled on the host below.
				allowing(mockAgent).getMonitoredEntity(ME_HOST_NAME);
				will(returnValue(mockHostMe));
				
				oneOf(mockAgent).monitoredEntityExists(ME_HOST_NAME);
				will(returnValue(true));
				

				oneOf(mockHostMe).getState();
				will(returnValue(new State(false, ME_HOST_NAME, PublishedState.CONNECTED, Severity.MEDIUM, 100L)));
				
				allowing(mockHostMe).isDisabled();
				retFalse();
				
				// The host has no host of its own, which ends the chain after two entities.
				oneOf(mockAgent).getHostMonitoredEntityName(ME_HOST_NAME);
				retNull();
				
				oneOf(mockMe).getAllAlarms();
				will(returnValue(meAlarms));
				
				
				// Unlike the single oneOf for mockMe, the host's alarm list is declared through
				// two(...).
				two(mockHostMe).getAllAlarms();
				will(returnValue(meHostAlarms));
			}
		});
		
		Message m = request.createReply(mockAgent);

		Element adkData = m.getXMLData();
		assertNotNull(adkData);
		
		Element statuses = adkData.getChild("statuses");
		assertNotNull(statuses);
		
		@SuppressWarnings("unchecked")
		List<Element> meList = (List<Element>) statuses.getChildren();
		assertNotNull(meList);
		// One element each for the requested entity and its host, in that order.
		assertEquals(2, meList.size());
		
		Element meElement = meList.get(0);
		assertEquals("monitoredEntity", meElement.getName());
		assertEquals(ME_NAME, meElement.getAttributeValue("name"));

		@SuppressWarnings("unchecked")
		List<Element> alarmList = (List<Element>) meElement.getChildren();
		assertNotNull(alarmList);
		assertEquals(3, alarmList.size());

		// ensure that the ME state and alarms are present in the expected order
		assertEquals("state", alarmList.get(0).getName());
		// The requested entity's alarms come first: HIGH at 500L, then MEDIUM at 400L.
		checkAlarmElement(alarmList.get(1), Severity.HIGH, 500L);
		checkAlarmElement(alarmList.get(2), Severity.MEDIUM, 400L);
		
		meElement = meList.get(1);
		assertEquals("monitoredEntity", meElement.getName());
		assertEquals(ME_HOST_NAME, meElement.getAttributeValue("name"));

		@SuppressWarnings("unchecked")
		List<Element> meHostAlarmList = (List<Element>) meElement.getChildren();
		assertNotNull(meHostAlarmList);
		assertEquals(3, meHostAlarmList.size());

		// ensure that the ME state and alarms are present in the expected order
		assertEquals("state", meHostAlarmList.get(0).getName());
		// The alarm at 1000L was added after the one at 300L but is listed first, because equal
		// LOW severities fall back to newest first.
		checkAlarmElement(meHostAlarmList.get(1), Severity.LOW, 1000L);
		checkAlarmElement(meHostAlarmList.get(2), Severity.LOW, 300L);
	}
	
	/**
	 * Rule mode. Sixteen alarms of one rule spread over two entities must be merged, ordered and
	 * cut to "top" inside one "rule" element.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testGetAlarmsForRule() throws ADKException
	{
		// Every alarm here points at package1/rule1 on entity me1 or me2. The old/new pairs differ
		// only in time, so the ordering within a severity can be checked.
		Alarm me1_pack1_rule1_NORMAL_old = new Alarm(AlarmFixture.createRuleDefinition("/AGENT/MONITORED_ENTITY=me1/PACKAGE=package1/RULE=rule1", "", null, false, false), AlarmType.RULE, Severity.NORMAL, null, "11", "error text", 7.7, DataType.DOUBLE, "detail", 100L, null);
		Alarm me1_pack1_rule1_NORMAL_new = new Alarm(AlarmFixture.createRuleDefinition("/AGENT/MONITORED_ENTITY=me1/PACKAGE=package1/RULE=rule1", "", null, false, false), AlarmType.RULE, Severity.NORMAL, null, "11", "error text", 7.7, DataType.DOUBLE, "detail", 200L, null);
		Alarm me1_pack1_rule1_LOW_old = new Alarm(AlarmFixture.createRuleDefinition("/AGENT/MONITORED_ENTITY=me1/PACKAGE=package1/RULE=rule1", "", null, false, false), AlarmType.RULE, Severity.LOW, null, "11", "error text", 7.7, DataType.DOUBLE, "detail", 100L, null);
		Alarm me1_pack1_rule1_LOW_new = new Alarm(AlarmFixture.createRuleDefinition("/AGENT/MONITORED_ENTITY=me1/PACKAGE=package1/RULE=rule1", "", null, false, false), AlarmType.RULE, Severity.LOW, null, "11", "error text", 7.7, DataType.DOUBLE, "detail", 200L, null);
		Alarm me1_pack1_rule1_MEDIUM_old = new Alarm(AlarmFixture.createRuleDefinition("/AGENT/MONITORED_ENTITY=me1/PACKAGE=package1/RULE=rule1", "", null, false, false), AlarmType.RULE, Severity.MEDIUM, null, "11", "error text", 7.7, DataType.DOUBLE, "detail", 100L, null);
		Alarm me1_pack1_rule1_MEDIUM_new = new Alarm(AlarmFixture.createRuleDefinition("/AGENT/MONITORED_ENTITY=me1/PACKAGE=package1/RULE=rule1", "", null, false, false), AlarmType.RULE, Severity.MEDIUM, null, "11", "error text", 7.7, DataType.DOUBLE, "detail", 200L, null);
		Alarm me1_pack1_rule1_HIGH_old = new Alarm(AlarmFixture.createRuleDefinition("/AGENT/MONITORED_ENTITY=me1/PACKAGE=package1/RULE=rule1", "", null, false, false), AlarmType.RULE, Severity.HIGH, null, "11", "error text", 7.7, DataType.DOUBLE, "detail", 400L, null);
		Alarm me1_pack1_rule1_HIGH_new = new Alarm(AlarmFixture.createRuleDefinition("/AGENT/MONITORED_ENTITY=me1/PACKAGE=package1/RULE=rule1", "", null, false, false), AlarmType.RULE, Severity.HIGH, null, "11", "error text", 7.7, DataType.DOUBLE, "detail", 500L, null);
		Alarm me2_pack1_rule1_NORMAL_old = new Alarm(AlarmFixture.createRuleDefinition("/AGENT/MONITORED_ENTITY=me2/PACKAGE=package1/RULE=rule1", "", null, false, false), AlarmType.RULE, Severity.NORMAL, null, "11", "error text", 7.7, DataType.DOUBLE, "detail", 1000L, null);
		Alarm me2_pack1_rule1_NORMAL_new = new Alarm(AlarmFixture.createRuleDefinition("/AGENT/MONITORED_ENTITY=me2/PACKAGE=package1/RULE=rule1", "", null, false, false), AlarmType.RULE, Severity.NORMAL, null, "11", "error text", 7.7, DataType.DOUBLE, "detail", 2000L, null);
		Alarm me2_pack1_rule1_LOW_old = new Alarm(AlarmFixture.createRuleDefinition("/AGENT/MONITORED_ENTITY=me2/PACKAGE=package1/RULE=rule1", "", null, false, false), AlarmType.RULE, Severity.LOW, null, "11", "error text", 7.7, DataType.DOUBLE, "detail", 1000L, null);
		Alarm me2_pack1_rule1_LOW_new = new Alarm(AlarmFixture.createRuleDefinition("/AGENT/MONITORED_ENTITY=me2/PACKAGE=package1/RULE=rule1", "", null, false, false), AlarmType.RULE, Severity.LOW, null, "11", "error text", 7.7, DataType.DOUBLE, "detail", 2000L, null);
		Alarm me2_pack1_rule1_MEDIUM_old = new Alarm(AlarmFixture.createRuleDefinition("/AGENT/MONITORED_ENTITY=me2/PACKAGE=package1/RULE=rule1", "", null, false, false), AlarmType.RULE, Severity.MEDIUM, null, "11", "error text", 7.7, DataType.DOUBLE, "detail", 1000L, null);
		Alarm me2_pack1_rule1_MEDIUM_new = new Alarm(AlarmFixture.createRuleDefinition("/AGENT/MONITORED_ENTITY=me2/PACKAGE=package1/RULE=rule1", "", null, false, false), AlarmType.RULE, Severity.MEDIUM, null, "11", "error text", 7.7, DataType.DOUBLE, "detail", 2000L, null);
		Alarm me2_pack1_rule1_HIGH_old = new Alarm(AlarmFixture.createRuleDefinition("/AGENT/MONITORED_ENTITY=me2/PACKAGE=package1/RULE=rule1", "", null, false, false), AlarmType.RULE, Severity.HIGH, null, "11", "error text", 7.7, DataType.DOUBLE, "detail", 4000L, null);
		Alarm me2_pack1_rule1_HIGH_new = new Alarm(AlarmFixture.createRuleDefinition("/AGENT/MONITORED_ENTITY=me2/PACKAGE=package1/RULE=rule1", "", null, false, false), AlarmType.RULE, Severity.HIGH, null, "11", "error text", 7.7, DataType.DOUBLE, "detail", 5000L, null);
		
		final List<Alarm> mockMe1Alarms = new ArrayList<Alarm>();
		mockMe1Alarms.add(me1_pack1_rule1_NORMAL_old);
		mockMe1Alarms.add(me1_pack1_rule1_NORMAL_new);
		mockMe1Alarms.add(me1_pack1_rule1_LOW_old);
		mockMe1Alarms.add(me1_pack1_rule1_LOW_new);
		mockMe1Alarms.add(me1_pack1_rule1_MEDIUM_old);
		mockMe1Alarms.add(me1_pack1_rule1_MEDIUM_new);
		mockMe1Alarms.add(me1_pack1_rule1_HIGH_old);
		mockMe1Alarms.add(me1_pack1_rule1_HIGH_new);
		
		final List<Alarm> mockMe2Alarms = new ArrayList<Alarm>();
		mockMe2Alarms.add(me2_pack1_rule1_NORMAL_old);
		mockMe2Alarms.add(me2_pack1_rule1_NORMAL_new);
		mockMe2Alarms.add(me2_pack1_rule1_LOW_old);
		mockMe2Alarms.add(me2_pack1_rule1_LOW_new);
		mockMe2Alarms.add(me2_pack1_rule1_MEDIUM_old);
		mockMe2Alarms.add(me2_pack1_rule1_MEDIUM_new);
		mockMe2Alarms.add(me2_pack1_rule1_HIGH_old);
		mockMe2Alarms.add(me2_pack1_rule1_HIGH_new);
		
		// Named separately for the same reason as the two mocks in the host test.
		final MonitoredEntity mockME1 = context.mock(MonitoredEntity.class, "mockME1");
		final MonitoredEntity mockME2 = context.mock(MonitoredEntity.class, "mockME2");
		final List<MonitoredEntity> monitoredEntities = new ArrayList<MonitoredEntity>();
		monitoredEntities.add(mockME1);
		monitoredEntities.add(mockME2);
		
		context.checking(new EnhancedExpectations() {
			{
				// With no entity, the constructor reads "ruleName". Unlike the ME tests, this one
				// builds its request directly instead of calling constructMERequest.
				oneOf(mockRequest).getProperty("monitoredEntity");       will(returnValue(null));
				oneOf(mockRequest).getProperty("ruleName");              will(returnValue("package1$rule1"));
				oneOf(mockRequest).getIntProperty("top", -1);            will(returnValue(5));
				
				// In rule mode the Agent is asked for its enabled entities instead of one entity
				// by name, and neither the state nor the host lookups are expected.
				oneOf(mockAgent).getEnabledMonitoredEntities();          will(returnValue(monitoredEntities));
				oneOf(mockME1).getAllAlarms();                           will(returnValue(mockMe1Alarms));
				oneOf(mockME2).getAllAlarms();                           will(returnValue(mockMe2Alarms));
			}
		});

		StatusCurrentRequest request = new StatusCurrentRequest(mockRequest);
		Message reply = request.createReply(mockAgent);
		Element adkData = reply.getXMLData();
		assertNotNull(adkData);
		
		Element statuses = adkData.getChild("statuses");
		assertNotNull(statuses);
		
		List<Element> ruleList = statuses.getChildren();
		assertNotNull(ruleList);
		// A single rule element shows that the alarms of both entities are merged rather than
		// grouped per entity.
		assertEquals(1, ruleList.size());
		
		Element ruleElement = ruleList.get(0);
		assertEquals("rule", ruleElement.getName());
		assertEquals("package1$rule1", ruleElement.getAttributeValue("name"));
		
		List<Element> alarmList = (List<Element>) ruleElement.getChildren();
		assertNotNull(alarmList);
		// Sixteen alarms are collected and top = 5 keeps the first five after sorting.
		assertEquals(5, alarmList.size());
		
		// Trace: the four HIGH alarms across both entities rank first as 5000, 4000, 500 and 400.
		// The fifth slot goes to the newest MEDIUM, 2000L from me2, ahead of 1000, 200 and 100.
		checkAlarmElement(alarmList.get(0), "package1$rule1", Severity.HIGH, 5000L);
		checkAlarmElement(alarmList.get(1), "package1$rule1", Severity.HIGH, 4000L);
		checkAlarmElement(alarmList.get(2), "package1$rule1", Severity.HIGH, 500L);
		checkAlarmElement(alarmList.get(3), "package1$rule1", Severity.HIGH, 400L);
		checkAlarmElement(alarmList.get(4), "package1$rule1", Severity.MEDIUM, 2000L);
	}
}
