/*
 * Exercises Alarm through JUnit tests that build alarms from fixture rule definitions or mocked
 * ones, then check what each alarm reports. The areas covered are constructor and copy-constructor
 * fields, equality, clearing and acknowledgement, snooze state in XML and transactions, update
 * classification by updateFromExisting, SSR facts and commit routing. They also cover ordering in
 * a SortedLinkedList, a store/read round trip, the persistence flag and alarm-name parsing. Mocks
 * live on the jMock context inherited from MockBaseClass, and each test registers its expectations
 * before constructing the Alarm, because the constructor itself queries the rule definition. The
 * fact and commit tests initialise the I18n singleton themselves so alarm text can be formatted.
 */
package test.quest.adk.data.alarm;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.component.RuleSnoozeComponent;
import com.raldaro.adk.configuration.component.Snooze;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.AbstractTransaction;
import com.raldaro.adk.data.AlarmTransaction;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmOwner;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.data.alarm.AlarmUpdateType;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.store.ssr.Fact;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.rule.RuleDefinition;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.collection.SortedLinkedList;
import com.raldaro.adk.util.i18n.I18n;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;
import org.jmock.Expectations;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.AlarmFixture;
import test.quest.fixtures.EnhancedExpectations;
import test.quest.fixtures.UnitTestUtilities;

/**
 * Each test builds its own alarms, fixtures and mocks. The I18n singleton is process-wide, so the
 * tests that need it initialise it themselves rather than relying on an earlier test having done
 * so.
 */
public class AlarmTest extends MockBaseClass {

	/**
	 * Runs before every test, ahead of any mock creation in the test bodies; makeTestThreadSafe is
	 * supplied by MockBaseClass.
	 */
	@Before
	public void init() {
		makeTestThreadSafe();
	}

	/**
	 * Uses the nine-argument constructor, whose fourth and fifth arguments are the key pair and
	 * the error code. Both are null here, so getErrorCode() must be null, and the help keyword
	 * comes from the fixture definition's third argument, "keyword". The value 7.7 with
	 * DataType.DOUBLE is passed but not checked.
	 */
	@Test
	public void testConstructAlarm() throws ADKException {
		Alarm alarm = new Alarm(AlarmFixture.createRuleDefinition(
				"/AGENT/PACKAGE=test/RULE=test", "test", "keyword", false, false),
				AlarmType.RULE, Severity.HIGH, null, null, "error text", 
				Double.valueOf(7.7), DataType.DOUBLE, "detail");

		assertEquals("wrong error text", "error text", alarm.getErrorText());
		assertEquals("wrong severity", Severity.HIGH, alarm.getSeverity());
		assertEquals("wrong error code", null, alarm.getErrorCode());
		assertEquals("wrong keyword", "keyword", alarm.getContextHelpKeyword());
		// The rule path is compared against a DefinitionPath parsed from the same string, so the
		// check relies on DefinitionPath equality rather than on object identity.
		assertEquals("Wrong definition path", 
				new DefinitionPath("/AGENT/PACKAGE=test/RULE=test"), 
				alarm.getRuleRuntimeDefnPath());
		assertEquals("wrong error detail", "detail", alarm.getDetailText());
	}

	/**
	 * Same nine-argument form, but with a null help keyword and "17" in the error-code slot. This
	 * shows the code passes through unchanged and that INFORMATION severity is kept exactly as
	 * given.
	 */
	@Test
	public void testConstructAlarm2() throws ADKException {
		Alarm alarm = new Alarm(AlarmFixture.createRuleDefinition(
				"/AGENT/PACKAGE=test/RULE=test", 
				"test", null, false, false),
				AlarmType.RULE, Severity.INFORMATION, null, "17", "error text", 
				Double.valueOf(7.7), DataType.DOUBLE, "detail");
		assertEquals("wrong error text", "error text", alarm.getErrorText());
		assertEquals("wrong severity", Severity.INFORMATION, alarm.getSeverity());
		assertEquals("wrong error code", "17", alarm.getErrorCode());
		assertEquals("wrong Definition path", 
				new DefinitionPath("/AGENT/PACKAGE=test/RULE=test"), 
				alarm.getRuleRuntimeDefnPath());
		assertEquals("wrong error detail", "detail", alarm.getDetailText());
	}

	/**
	 * Uses the sixteen-argument constructor. After "detail" come 66 (not asserted here), the
	 * acknowledged flag true, acknowledged-by "by", time acknowledged 60606, comment "reason",
	 * time condition cleared 7070 and a final null. The assertions tie each getter to its slot.
	 */
	@Test
	public void testConstructAlarm3() throws ADKException {
		Alarm alarm = new Alarm(AlarmFixture.createRuleDefinition(
				"/AGENT/PACKAGE=test/RULE=test", 
				"test", true),
				AlarmType.ALARM, Severity.HIGH, new KeyPair("dog"), "606", "error", 
				Double.valueOf(7.7), DataType.DOUBLE, "detail", 66, true, "by", 60606, "reason", 7070, null);

		// Requiring acknowledgement and already being acknowledged both hold at once for an alarm
		// built this way.
		assertTrue("wrong isRequiringAcknowledgement", alarm.isRequiringAcknowledgement());
		assertTrue("wrong isAcknowledged", alarm.isAcknowledged());
		assertEquals("wrong acknowledged by", "by", alarm.getAcknowledgedBy());
		assertEquals("wrong time acknowledged", 60606, alarm.getTimeAcknowledged());
		assertEquals("wrong acknowledged comment", "reason", alarm.getAcknowledgedComment());
		assertEquals("wrong time condition cleared", 7070, alarm.getTimeConditionCleared());
	}

	/**
	 * Copying with a new severity: the copy must carry every acknowledgement field and the clear
	 * time of the source unchanged. It differs only in severity, HIGH becoming MEDIUM.
	 */
	@Test
	public void testConstructAlarm4() throws ADKException {
		Alarm alarm = new Alarm(AlarmFixture.createRuleDefinition(
				"/AGENT/PACKAGE=test/RULE=test", 
				"test", true),
				AlarmType.ALARM, Severity.HIGH, new KeyPair("dog"), "606", "error", 
				Double.valueOf(7.7), DataType.DOUBLE, "detail", 66, true, "by", 60606, "reason", 7070, null);

		// The copy constructor takes the source alarm and the severity to use in place of the
		// source's.
		Alarm alarm2 = new Alarm(alarm, Severity.MEDIUM);
		assertTrue("wrong isRequiringAcknowledgement", alarm2.isRequiringAcknowledgement());
		assertTrue("wrong isAcknowledged", alarm2.isAcknowledged());
		assertEquals("wrong acknowledged by", "by", alarm2.getAcknowledgedBy());
		assertEquals("wrong time acknowledged", 60606, alarm2.getTimeAcknowledged());
		assertEquals("wrong acknowledged comment", "reason", alarm2.getAcknowledgedComment());
		assertEquals("wrong time condition cleared", 7070, alarm2.getTimeConditionCleared());
		assertEquals("wrong severity", Severity.MEDIUM, alarm2.getSeverity());
	}

	/**
	 * Copying with a boolean: passing false turns isRequiringAcknowledgement off on the copy. The
	 * acknowledgement details, the clear time 7070 and the HIGH severity stay those of the source.
	 */
	@Test
	public void testConstructAlarm5() throws ADKException {
		Alarm alarm = new Alarm(AlarmFixture.createRuleDefinition(
				"/AGENT/PACKAGE=test/RULE=test", 
				"test", true),
				AlarmType.ALARM, Severity.HIGH, new KeyPair("dog"), "606", "error", 
				Double.valueOf(7.7), DataType.DOUBLE, "detail", 66, true, "by", 60606, "reason", 7070, null);

		Alarm alarm2 = new Alarm(alarm, false);
		assertFalse("wrong isRequiringAcknowledgement", alarm2.isRequiringAcknowledgement());
		assertTrue("wrong isAcknowledged", alarm2.isAcknowledged());
		assertEquals("wrong acknowledged by", "by", alarm2.getAcknowledgedBy());
		assertEquals("wrong time acknowledged", 60606, alarm2.getTimeAcknowledged());
		assertEquals("wrong acknowledged comment", "reason", alarm2.getAcknowledgedComment());
		assertEquals("wrong time condition cleared", 7070, alarm2.getTimeConditionCleared());
		assertEquals("wrong severity", Severity.HIGH, alarm2.getSeverity());
	}

	/**
	 * Check that two alarms built with different times are not equal.
	 * @throws ADKException
	 */
	@Test
	public void testEquals() throws ADKException {
		// One fixture builds both alarms, and only setTime changes between the two buildAlarm
		// calls, from 55 to 66.
		AlarmFixture alarmFixture1 = new AlarmFixture("/AGENT/PACKAGE=test/RULE=test", "test");
		// The setters return the fixture itself, which is what lets these calls chain before the
		// time is set.
		alarmFixture1.setAlarmType(AlarmType.RULE).setSeverity(Severity.HIGH).setErrorText("test");
		Alarm alarm1 = alarmFixture1.setTime(55).buildAlarm();
		Alarm alarm2 = alarmFixture1.setTime(66).buildAlarm();

		assertFalse("Alarm.equals failed", alarm1.equals(alarm2));
	}

	/**
	 * Check "Clear" action actually sets "isCleared" and resets the severity.
	 * @throws ADKException
	 */
	@Test
	public void testClearing() throws ADKException {
		Alarm alarm = new Alarm(AlarmFixture.createRuleDefinition(
				"/AGENT/PACKAGE=test/RULE=test", "test", "keyword", false, false),
				AlarmType.RULE, Severity.HIGH, null, null, "error text", 
				Double.valueOf(7.7), DataType.DOUBLE, "detail");

		// The raise time is sampled before clearing. waitForClockToTick makes the clock advance,
		// so a clear landing in the same clock tick cannot leave the timestamp equal and make the
		// inequality check below fail spuriously.
		long timeLastRaised = alarm.getTimeLastRaised();
		UnitTestUtilities.waitForClockToTick();
		alarm.clear();
		long timeLastRaisedAfterClear = alarm.getTimeLastRaised();
		// Ensure the timestamp gets updated when we clear the alarm
		assertTrue("Expected timeLastRaised to be changed by clearing the alarm", 
				timeLastRaised != timeLastRaisedAfterClear);
		// The severity is reset to NORMAL specifically, not kept at the HIGH level the alarm was
		// raised with.
		assertEquals("Wrong severity;", Severity.NORMAL, alarm.getSeverity());
		assertTrue("Wrong isCleared", alarm.isCleared());
	}

	/**
	 * Checks the client XML for an unsnoozed key and a snoozed key. All mocks use allowing, so the
	 * constructor and toXML may call them any number of times, including not at all; only the
	 * returned values matter. The snooze mock answers isSnoozed by the raw key "key1", while the
	 * XML key attribute must show the pretty key.
	 */
	@Test
	public void testAlarmSnoozesClientXML() {
		final RuleDefinition mockRuleDefinition = context.mock(RuleDefinition.class);
		final RuleContentComponent mockRuleContent = context.mock(RuleContentComponent.class);
		// Three mocks stand in for the rule, its content component and its snooze component. The
		// rule mock hands out the other two from getComponent.
		final RuleSnoozeComponent mockSnoozeContent = context.mock(RuleSnoozeComponent.class);
		DefinitionPath ruleDefPath = new DefinitionPath(DefinitionPathConstants.AGENT, 
				DefinitionType.PACKAGE, "package", DefinitionType.RULE, "test");
		// The until value 100 and the user "snoozedby" are the exact values the snoozed XML must
		// carry, rendered as attribute strings.
		final Snooze snooze = new Snooze("prettyKey1", true, "snoozedby", 100);
		// Double-brace initialisation: an anonymous HashMap subclass whose instance initialiser
		// puts the single entry, keyed by the pretty key "prettyKey1".
		final Map<String,Snooze> snoozes = new HashMap<String,Snooze>() { 
				{ put("prettyKey1", snooze); } };

		// RULE_OPERATIONAL_CONTENT, RULE_PROCEDURE_CALL_OVERRIDE and RULE_ACKNOWLEDGEMENT return
		// null. The alarm is therefore built as if the rule had none of those components; only
		// content and snoozes are supplied.
		context.checking(new Expectations() {
			{
				// set up rule definition
				allowing(mockRuleDefinition).getDefinitionType(); 
					will(returnValue(DefinitionType.RULE));
				allowing(mockRuleDefinition).getDefinitionPath(); 
					will(returnValue(ruleDefPath));
				allowing(mockRuleDefinition).getDisplayName();
					will(returnValue("displayName"));
				allowing(mockRuleDefinition).getComponent(ComponentType.RULE_CONTENT); 
					will(returnValue(mockRuleContent));
				allowing(mockRuleDefinition).getComponent(ComponentType.RULE_OPERATIONAL_CONTENT);
					will(returnValue(null));
				allowing(mockRuleDefinition).getComponent(ComponentType.RULE_PROCEDURE_CALL_OVERRIDE); 
					will(returnValue(null));
				allowing(mockRuleDefinition).getComponent(ComponentType.RULE_ACKNOWLEDGEMENT); 
					will(returnValue(null));
				// The snooze component is the mock whose answers decide the snoozed, snoozedUntil
				// and snoozedBy attributes checked below.
				allowing(mockRuleDefinition).getComponent(ComponentType.RULE_SNOOZES); 
					will(returnValue(mockSnoozeContent));
				// set up rule content
				allowing(mockRuleContent).isInternal();
					will(returnValue(Boolean.FALSE));
				allowing(mockRuleContent).isEventRule();
					will(returnValue(Boolean.FALSE));
				allowing(mockRuleContent).getContextHelpKeyword();
					will(returnValue("contextHelpKeyword"));
				allowing(mockRuleContent).getDrilldownLocation();
					will(returnValue("drilldownLocation"));
				// set up snooze content
				allowing(mockSnoozeContent).getSnoozes();
					will(returnValue(snoozes));
				// Only the two raw keys used below are stubbed. A query for any other key would be
				// an unexpected invocation, which jMock reports as a failure.
				allowing(mockSnoozeContent).isSnoozed("keyUnknown");
					will(returnValue(Boolean.FALSE));
				allowing(mockSnoozeContent).isSnoozed("key1");
					will(returnValue(Boolean.TRUE));
				allowing(mockSnoozeContent).getSnooze("key1");
					will(returnValue(snooze));
			}
		});

		// no snooze
		Alarm alarm = new Alarm(mockRuleDefinition, AlarmType.ALARM, new KeyPair("keyUnknown", "prettyKeyUnknown"));
		// The three-argument constructor takes the rule definition, the alarm type and the key
		// pair. toXML then yields an element named "alarm" whose key attribute is the pretty key
		// "prettyKeyUnknown", not the raw "keyUnknown".
		Element xml = alarm.toXML();

		assertNotNull("xml should not be null", xml);
		assertEquals("top element is status", "alarm", xml.getName());
		assertNotNull("should have this attribute", xml.getAttribute("key"));
		assertEquals("attribute has wrong value", "prettyKeyUnknown", xml.getAttributeValue("key"));
		assertNotNull("status should have this attribute", xml.getAttribute("snoozed"));
		// Unsnoozed: the snoozed attribute is present with the text "false", while snoozedUntil
		// and snoozedBy are left out entirely rather than written empty.
		assertTrue("should not be snoozed", xml.getAttributeValue("snoozed").equals(Boolean.FALSE.toString()));
		assertNull("should not have this attribute", xml.getAttribute("snoozedUntil"));
		assertNull("should not have this attribute", xml.getAttribute("snoozedBy"));

		// snoozed keyPair
		alarm = new Alarm(mockRuleDefinition, AlarmType.ALARM, new KeyPair("key1", "prettyKey1"));
		// Rebuilt with the snoozed raw key "key1"; the XML must now show snoozed "true" and add
		// both snooze attributes.
		xml = alarm.toXML();

		assertNotNull("xml should not be null", xml);
		assertEquals("top element is status", "alarm", xml.getName());
		assertNotNull("should have this attribute", xml.getAttribute("key"));
		assertEquals("attribute has wrong value", "prettyKey1", xml.getAttributeValue("key"));
		assertNotNull("status should have this attribute", xml.getAttribute("snoozed"));
		assertTrue("should be snoozed", xml.getAttributeValue("snoozed").equals(Boolean.TRUE.toString()));
		assertNotNull("should have this attribute", xml.getAttribute("snoozedUntil"));
		// The until time 100 is written as the decimal string "100".
		assertEquals("snooze until value wrong", 
				"100", 	xml.getAttributeValue("snoozedUntil"));
		assertNotNull("should have this attribute", xml.getAttribute("snoozedBy"));
		assertEquals("snooze until value wrong", 
				"snoozedby", xml.getAttributeValue("snoozedBy"));
	}

	/**
	 * Same mock setup as the XML test, but the result is inspected through createAlarmTransaction
	 * on the test accessor. The transaction carries the raw key, "keyUnknown" or "key1", where the
	 * XML showed the pretty key.
	 */
	@Test
	public void testAlarmSnoozesDataTransaction() {
		final RuleDefinition mockRuleDefinition = context.mock(RuleDefinition.class);
		final RuleContentComponent mockRuleContent = context.mock(RuleContentComponent.class);
		final RuleSnoozeComponent mockSnoozeContent = context.mock(RuleSnoozeComponent.class);
		// This path puts a MONITORED_ENTITY level above the package; the assertions below concern
		// only the key and the snooze fields.
		DefinitionPath ruleDefPath = new DefinitionPath(DefinitionPathConstants.AGENT, 
				DefinitionType.MONITORED_ENTITY, "monitoredEntity", DefinitionType.PACKAGE, 
				"package", DefinitionType.RULE, "rule");
		final Snooze snooze = new Snooze("prettyKey1", true, "snoozedby", 100);
		final Map<String,Snooze> snoozes = new HashMap<String,Snooze>() { 
				{ put("prettyKey1", snooze); } };

		context.checking(new Expectations() {
			{
				// set up rule definition
				allowing(mockRuleDefinition).getDefinitionType(); 
					will(returnValue(DefinitionType.RULE));
				allowing(mockRuleDefinition).getDefinitionPath(); 
					will(returnValue(ruleDefPath));
				allowing(mockRuleDefinition).getDisplayName();
					will(returnValue("displayName"));
				allowing(mockRuleDefinition).getComponent(ComponentType.RULE_CONTENT); 
					will(returnValue(mockRuleContent));
				allowing(mockRuleDefinition).getComponent(ComponentType.RULE_OPERATIONAL_CONTENT);
					will(returnValue(null));
				allowing(mockRuleDefinition).getComponent(ComponentType.RULE_PROCEDURE_CALL_OVERRIDE); 
					will(returnValue(null));
				allowing(mockRuleDefinition).getComponent(ComponentType.RULE_ACKNOWLEDGEMENT); 
					will(returnValue(null));
				allowing(mockRuleDefinition).getComponent(ComponentType.RULE_SNOOZES); 
					will(returnValue(mockSnoozeContent));
				// set up rule content
				allowing(mockRuleContent).isInternal();
					will(returnValue(Boolean.FALSE));
				allowing(mockRuleContent).isEventRule();
					will(returnValue(Boolean.FALSE));
				allowing(mockRuleContent).getContextHelpKeyword();
					will(returnValue("contextHelpKeyword"));
				allowing(mockRuleContent).getDrilldownLocation();
					will(returnValue("drilldownLocation"));
				// set up snooze content
				allowing(mockSnoozeContent).getSnoozes();
					will(returnValue(snoozes));
				allowing(mockSnoozeContent).isSnoozed("keyUnknown");
					will(returnValue(Boolean.FALSE));
				allowing(mockSnoozeContent).isSnoozed("key1");
					will(returnValue(Boolean.TRUE));
				allowing(mockSnoozeContent).getSnooze("key1");
					will(returnValue(snooze));
			}
		});

		// no snooze
		Alarm alarm = new Alarm(mockRuleDefinition, AlarmType.ALARM, new KeyPair("keyUnknown", "prettyKeyUnknown"));
		// getTestAccessor exposes a test-only view of the alarm. createAlarmTransaction takes no
		// service arguments, so the transaction is inspected without a DataService.
		AlarmTransaction alarmTrans = alarm.getTestAccessor().createAlarmTransaction();

		assertNotNull("transaction should be created", alarmTrans);
		assertEquals("", "keyUnknown", alarmTrans.getKey());
		assertEquals("", Boolean.FALSE, Boolean.valueOf(alarmTrans.isSnoozed()));
		assertNull("", alarmTrans.getSnoozedBy());
		// An unsnoozed transaction reports snoozedBy null and snoozedUntil 0. The long is boxed so
		// that assertEquals compares two Long objects.
		assertEquals("", new Long(0), new Long(alarmTrans.getSnoozedUntil()));

		// snooze for keyPair
		alarm = new Alarm(mockRuleDefinition, AlarmType.ALARM, new KeyPair("key1", "prettyKey1"));
		alarmTrans = alarm.getTestAccessor().createAlarmTransaction();

		assertNotNull("transaction should be created", alarmTrans);
		assertEquals("", "key1", alarmTrans.getKey());
		assertEquals("", Boolean.TRUE, Boolean.valueOf(alarmTrans.isSnoozed()));
		assertEquals("", "snoozedby", alarmTrans.getSnoozedBy());
		// Snoozed: the user "snoozedby" and until 100 match the Snooze the mock returns from
		// getSnooze("key1").
		assertEquals("", new Long(100), new Long(alarmTrans.getSnoozedUntil()));
	}

	/**
	 * A rule whose real snooze component holds one snooze, with a null key and an until time 60000
	 * ms ahead of now, yields an alarm that is built with a null key pair and has NORMAL severity.
	 */
	@Test
	public void testPublishSnoozedNormal() {
		final RuntimeDefinition ruleDefinition = context.mock(RuntimeDefinition.class);
		final RuleContentComponent ruleContentComponent = context.mock(RuleContentComponent.class);
		// The path yields monitored entity me1, package pkg1 and rule rule1; only the severity is
		// checked in this test.
		DefinitionPath ruleDefPath = new DefinitionPath("/AGENT/MONITORED_ENTITY=me1/PACKAGE=pkg1/RULE=rule1");

		Snooze snooze = new Snooze(null, true, "snoozedby", System.currentTimeMillis() + 60000);

		context.checking(new Expectations() {
			{
				// set up rule definition
				allowing(ruleDefinition).getDefinitionType(); 
					will(returnValue(DefinitionType.RULE));
				allowing(ruleDefinition).getDefinitionPath(); 
					will(returnValue(ruleDefPath));
				allowing(ruleDefinition).getDisplayName();
					will(returnValue("displayName"));
				allowing(ruleDefinition).getComponent(ComponentType.RULE_CONTENT); 
					will(returnValue(ruleContentComponent));
				allowing(ruleDefinition).getComponent(ComponentType.RULE_OPERATIONAL_CONTENT);
					will(returnValue(null));
				allowing(ruleDefinition).getComponent(ComponentType.RULE_PROCEDURE_CALL_OVERRIDE); 
					will(returnValue(null));
				allowing(ruleDefinition).getComponent(ComponentType.RULE_ACKNOWLEDGEMENT); 
					will(returnValue(null));
				allowing(ruleDefinition).getComponent(ComponentType.RULE_SNOOZES); 
					// A real RuleSnoozeComponent built from a singleton set replaces the mock used
					// earlier, so the snooze lookups run through the component's own code.
					will(returnValue(new RuleSnoozeComponent(Collections.singleton(snooze))));

				// set up rule content
				allowing(ruleContentComponent).isInternal();
					will(returnValue(Boolean.FALSE));
				allowing(ruleContentComponent).isEventRule();
					will(returnValue(Boolean.FALSE));
				allowing(ruleContentComponent).getContextHelpKeyword();
					will(returnValue("contextHelpKeyword"));
				allowing(ruleContentComponent).getDrilldownLocation();
					will(returnValue("drilldownLocation"));
			}
		});

		// Built with a null key pair; the snooze above also has a null key.
		Alarm alarm = new Alarm(ruleDefinition, AlarmType.ALARM, null);

		assertEquals("Wrong alarm severity", Severity.NORMAL, alarm.getSeverity());
	}

	/**
	 * Mirror of the previous test with the until time 60000 ms in the past. The severity is still
	 * NORMAL, so both cases agree on severity whether the snooze is current or expired.
	 */
	@Test
	public void testPublishUnsnoozedNormal() {
		final RuntimeDefinition ruleDefinition = context.mock(RuntimeDefinition.class);
		final RuleContentComponent ruleContentComponent = context.mock(RuleContentComponent.class);
		DefinitionPath ruleDefPath = new DefinitionPath("/AGENT/MONITORED_ENTITY=me1/PACKAGE=pkg1/RULE=rule1");

		// System.currentTimeMillis() minus one minute puts the snooze end before the alarm is
		// constructed.
		Snooze snooze = new Snooze(null, true, "snoozedby", System.currentTimeMillis() - 60000);

		context.checking(new Expectations() {
			{
				// set up rule definition
				allowing(ruleDefinition).getDefinitionType(); 
					will(returnValue(DefinitionType.RULE));
				allowing(ruleDefinition).getDefinitionPath(); 
					will(returnValue(ruleDefPath));
				allowing(ruleDefinition).getDisplayName();
					will(returnValue("displayName"));
				allowing(ruleDefinition).getComponent(ComponentType.RULE_CONTENT); 
					will(returnValue(ruleContentComponent));
				allowing(ruleDefinition).getComponent(ComponentType.RULE_OPERATIONAL_CONTENT);
					will(returnValue(null));
				allowing(ruleDefinition).getComponent(ComponentType.RULE_PROCEDURE_CALL_OVERRIDE); 
					will(returnValue(null));
				allowing(ruleDefinition).getComponent(ComponentType.RULE_ACKNOWLEDGEMENT); 
					will(returnValue(null));
				allowing(ruleDefinition).getComponent(ComponentType.RULE_SNOOZES); 
					will(returnValue(new RuleSnoozeComponent(Collections.singleton(snooze))));

				// set up rule content
				allowing(ruleContentComponent).isInternal();
					will(returnValue(Boolean.FALSE));
				allowing(ruleContentComponent).isEventRule();
					will(returnValue(Boolean.FALSE));
				allowing(ruleContentComponent).getContextHelpKeyword();
					will(returnValue("contextHelpKeyword"));
				allowing(ruleContentComponent).getDrilldownLocation();
					will(returnValue("drilldownLocation"));
			}
		});

		Alarm alarm = new Alarm(ruleDefinition, AlarmType.ALARM, null);

		assertEquals("Wrong alarm severity", Severity.NORMAL, alarm.getSeverity());
	}

	/**
	 * Builds four alarms in turn and feeds each the previous one through updateFromExisting, to
	 * see how snooze changes are classified. RULE_SNOOZES is stubbed with oneOf and re-stubbed
	 * before each construction, so each constructor must consult it exactly once. A second lookup
	 * would find no expectation left and jMock would fail the test.
	 */
	@Test
	public void testUpdateAlarmOnSnoozeChange() {
		final RuntimeDefinition ruleDefinition = context.mock(RuntimeDefinition.class);
		final RuleContentComponent ruleContentComponent = context.mock(RuleContentComponent.class);
		DefinitionPath ruleDefPath = new DefinitionPath("/AGENT/MONITORED_ENTITY=me1/PACKAGE=pkg1/RULE=rule1");

		context.checking(new Expectations() {
			{
				// set up rule definition

				allowing(ruleDefinition).getDefinitionType(); 
					will(returnValue(DefinitionType.RULE));
				allowing(ruleDefinition).getDefinitionPath(); 
					will(returnValue(ruleDefPath));
				allowing(ruleDefinition).getDisplayName();
					will(returnValue("displayName"));
				allowing(ruleDefinition).getComponent(ComponentType.RULE_CONTENT); 
					will(returnValue(ruleContentComponent));
				allowing(ruleDefinition).getComponent(ComponentType.RULE_OPERATIONAL_CONTENT);
					will(returnValue(null));
				allowing(ruleDefinition).getComponent(ComponentType.RULE_PROCEDURE_CALL_OVERRIDE); 
					will(returnValue(null));
				allowing(ruleDefinition).getComponent(ComponentType.RULE_ACKNOWLEDGEMENT); 
					will(returnValue(null));
				// First construction: the rule has no snooze component at all.
				oneOf(ruleDefinition).getComponent(ComponentType.RULE_SNOOZES); 
					will(returnValue(null));

				// set up rule content
				allowing(ruleContentComponent).isInternal();
					will(returnValue(Boolean.FALSE));
				allowing(ruleContentComponent).isEventRule();
					will(returnValue(Boolean.FALSE));
				allowing(ruleContentComponent).getContextHelpKeyword();
					will(returnValue("contextHelpKeyword"));
				allowing(ruleContentComponent).getDrilldownLocation();
					will(returnValue("drilldownLocation"));
			}
		});

		Alarm alarm1 = new Alarm(ruleDefinition, AlarmType.ALARM, null);

		// check snoozing is off
		assertEquals("Wrong alarm severity", Severity.NORMAL, alarm1.getSeverity());
		// With no snooze component isSnoozed is false, and the severity is NORMAL.
		assertFalse("Wrong alarm configuration", alarm1.getTestAccessor().isSnoozed());

		// Snooze with a null key and an until time one minute ahead; the alarm built below with a
		// null key pair must report isSnoozed true against it.
		Snooze snooze = new Snooze(null, true, "snoozedby", System.currentTimeMillis() + 60000);

		context.checking(new Expectations() {
			{
				// turn snoozing on
				oneOf(ruleDefinition).getComponent(ComponentType.RULE_SNOOZES); 
					// New expectations are added for the next construction only, because the first
					// oneOf has already been used.
					will(returnValue(new RuleSnoozeComponent(Collections.singleton(snooze))));
			}
		});

		Alarm alarm2 = new Alarm(ruleDefinition, AlarmType.ALARM, null);

		// check that snoozing is on
		assertEquals("Wrong alarm severity", Severity.NORMAL, alarm2.getSeverity());
		assertTrue("Wrong alarm configuration", alarm2.getTestAccessor().isSnoozed());
		// check that this is a publishable change.
		alarm2.updateFromExisting(alarm1);
		assertEquals("updateWithChanges should've returned true", 
				AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, alarm2.getUpdateType());

		context.checking(new Expectations() {
			{
				// leave same as before
				oneOf(ruleDefinition).getComponent(ComponentType.RULE_SNOOZES); 
					// The same Snooze instance again, so alarm3's snooze state matches alarm2's
					// exactly.
					will(returnValue(new RuleSnoozeComponent(Collections.singleton(snooze))));
			}
		});

		Alarm alarm3 = new Alarm(ruleDefinition, AlarmType.ALARM, null);

		// no change as snoozing still on
		assertEquals("Wrong alarm severity", Severity.NORMAL, alarm3.getSeverity());
		assertTrue("Wrong alarm configuration", alarm3.getTestAccessor().isSnoozed());
		// An unchanged snooze gives INSIGNIFICANT_UPDATE.
		alarm3.updateFromExisting(alarm2);
		assertEquals("updateWithChanges should've returned false", 
				AlarmUpdateType.INSIGNIFICANT_UPDATE, alarm3.getUpdateType());

		// Same null key, same user and still snoozed, but until two minutes ahead instead of one;
		// only the until time differs from the previous snooze.
		Snooze snooze2 = new Snooze(null, true, "snoozedby", System.currentTimeMillis() + 120000);

		context.checking(new Expectations() {
			{
				// change the time on the snooze
				oneOf(ruleDefinition).getComponent(ComponentType.RULE_SNOOZES); 
					will(returnValue(new RuleSnoozeComponent(Collections.singleton(snooze2))));
			}
		});

		Alarm alarm4 = new Alarm(ruleDefinition, AlarmType.ALARM, null);

		// change to snooze time is significant
		assertEquals("Wrong alarm severity", Severity.NORMAL, alarm4.getSeverity());
		assertTrue("Wrong alarm configuration", alarm4.getTestAccessor().isSnoozed());
		// A changed until time alone is enough for PUBLISHABLE_AND_COMMITABLE_UPDATE.
		alarm4.updateFromExisting(alarm3);
		assertEquals("updatedWithSignificantChanges failed", 
				AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, alarm4.getUpdateType());
	}

	@Test
	public void testUpdateAlarmOnAcknowledgeChange() {
	}

	/**
	 * Checks the SSR facts for an alarm without a key. One fact is expected per SSRColumn
	 * constant, each sharing identifier, timestamp and key column, and the switch then checks
	 * value and data type column by column. Columns absent from the switch get only the shared
	 * checks, and any exception is turned into a test failure carrying its text.
	 */
	@Test
	public void testCreateFactsNonKeyed() {
		// Assign
		I18n.getInstance().initialize();

		// I18n has just been initialised, before the alarm is built, so that the TEXT fact can be
		// formatted from the raw message pattern.
		try {
            Alarm alarm1 = new Alarm(
					AlarmFixture.createRuleDefinition("/AGENT/MONITORED_ENTITY=me1/PACKAGE=pkg1/RULE=rule1", 
					"Rule 1", "keyword", false, false),
					AlarmType.RULE, Severity.HIGH, null, null, 
					"error {0}: {1}/**DELIMITER**/text/**DELIMITER**/Help!!!", 
					Double.valueOf(7.7), DataType.DOUBLE, null, 12, null);
            // Expected identifier: the monitored entity me1 from the rule path, plus the parts
            // "availability" and "alarms".
            Identifier alarmID = new FixedIdentifier("me1", "availability", "alarms");

            Alarm.AlarmTestAccessor testAccessor = alarm1.getTestAccessor();
            assertNotNull("Test accessor was null", testAccessor);

            // Act
            Collection<Fact> facts = testAccessor.createFacts();

            // Assert
            assertNotNull("Facts were null", facts);
            // The count must equal the number of SSRColumn constants, so adding a constant without
            // emitting a fact for it fails here.
            assertEquals("Invalid number of facts", Alarm.SSRColumn.values().length, facts.size());

            for (Fact f : facts) {
                assertEquals("Invalid identifier: ", alarmID, f.getIdentifier());
                assertEquals("Invalid timestamp: ", 12, f.getTimestamp());
                assertEquals("Invalid key column name: ", "alarm", f.getKeyColumnName());
                assertEquals("Invalid key column data type: ", Alarm.SSR_KEY_COLUMN_DATA_TYPE, f.getKeyDataType());
                // The key value joins the package and rule names with "$": PACKAGE=pkg1 and
                // RULE=rule1 give "pkg1$rule1", and with no key nothing further is appended.
                assertEquals("Invalid key value: ", "pkg1$rule1", f.getKeyValue());

                 // fromColumnName maps a fact's column name back to its enum constant; a null
                 // result means the name matched no column.
                 Alarm.SSRColumn ssrColumn = Alarm.SSRColumn.fromColumnName(f.getColumnName());
                assertNotNull("SSRColumn not found", ssrColumn);
                switch (ssrColumn) {
                    case ALARM:
                        assertEquals("Invalid alarm:", "pkg1$rule1", f.getValue());
                        assertEquals("Invalid alarm data type:", DataType.STRING, f.getDataType());
                        break;

                    case KEY:
                        // Without a key pair the KEY fact is null, yet it is still typed STRING.
                        assertNull("Key wasn't NULL", f.getValue());
                        assertEquals("Invalid key data type:", DataType.STRING, f.getDataType());
                        break;

                    case SEVERITY:
                        // Severity is stored as its enum ordinal under DataType.LONG, so
                        // reordering the Severity constants would change the stored values.
                        assertEquals("Invalid severity:", Severity.HIGH.ordinal(), f.getValue());
                        assertEquals("Invalid severity data type:", DataType.LONG, f.getDataType());
                        break;

                    case RULE:
                        assertEquals("Invalid rule:", "Rule 1", f.getValue());
                        assertEquals("Invalid rule data type:", DataType.STRING, f.getDataType());
                        break;

                    case RAW_TEXT:
                        // RAW_TEXT keeps the undivided message, delimiters included, typed
                        // I18N_STRING.
                        assertEquals("Invalid raw text:", "error {0}: {1}/**DELIMITER**/text/**DELIMITER**/Help!!!", f.getValue());
                        assertEquals("Invalid raw text data type:", DataType.I18N_STRING, f.getDataType());
                        break;

                    case TEXT:
                        // TEXT is the formatted message: the pattern "error {0}: {1}" with the
                        // arguments "text" and "Help!!!" gives "error text: Help!!!".
                        assertEquals("Invalid text:", "error text: Help!!!", f.getValue());
                        assertEquals("Invalid text data type:", DataType.STRING, f.getDataType());
                        break;

                    case ACTION:
                        // An alarm that is neither snoozed nor acknowledged records the action
                        // "changed".
                        assertEquals("Invalid action:", "changed", f.getValue());
                        assertEquals("Invalid action data type:", DataType.STRING, f.getDataType());
                        break;

                    case USER:
                        // With no snooze or acknowledgement, USER, UNTIL and ACKNOWLEDGED_COMMENT
                        // are null, while USER and UNTIL keep their STRING and DATE types.
                        assertNull("User wasn't NULL", f.getValue());
                        assertEquals("Invalid user data type:", DataType.STRING, f.getDataType());
                        break;

                    case UNTIL:
                        assertNull("Until wasn't NULL", f.getValue());
                        assertEquals("Invalid until data type:", DataType.DATE, f.getDataType());
                        break;

                    case ACKNOWLEDGED_COMMENT:
                        // Only the value is asserted for this column; its data type is left
                        // unchecked.
                        assertNull("Acknowledged comment wasn't NULL", f.getValue());
                        break;
                }
            }
        } catch (Exception e) {
		  fail(e.toString());
        }
	}

    /**
     * Same checks for an alarm keyed "key1" on a rule whose snooze component snoozes that key. The
     * key is appended to the alarm name, and the snooze decides the ACTION, USER and UNTIL facts.
     */
    @Test
    public void testCreateFactsKeyedSnoozed() {
        // Assign
        I18n.getInstance().initialize();

        try {
            // The fixture definition accepts extra components. The snooze component is set before
            // the Alarm is constructed, since testUpdateAlarmOnSnoozeChange shows the constructor
            // reads RULE_SNOOZES.
            Definition ruleDefinition = AlarmFixture.createRuleDefinition("/AGENT/MONITORED_ENTITY=me1/PACKAGE=pkg1/RULE=rule1", "Rule 1", "keyword", false, false);

            // until is kept in a local so the UNTIL fact can be compared with the exact long
            // value.
            long until = System.currentTimeMillis() + 60000;
            Snooze snooze = new Snooze("key1", true, "user1", until);
            RuleSnoozeComponent rsc = new RuleSnoozeComponent(Collections.singleton(snooze));
            ruleDefinition.setComponent(rsc);

            Alarm alarm1 = new Alarm(ruleDefinition,
                    AlarmType.RULE, Severity.HIGH, new KeyPair("key1"), null,
                    "error {0}: {1}/**DELIMITER**/text/**DELIMITER**/Help!!!", Double.valueOf(7.7), DataType.DOUBLE, null, 12, null);
            Identifier alarmID = new FixedIdentifier("me1", "availability", "alarms");

            Alarm.AlarmTestAccessor testAccessor = alarm1.getTestAccessor();
            assertNotNull("Test accessor was null", testAccessor);

            // Act
            Collection<Fact> facts = testAccessor.createFacts();

            // Assert
            assertNotNull("Facts were null", facts);
            assertEquals("Invalid number of facts", Alarm.SSRColumn.values().length, facts.size());

            for (Fact f : facts) {
                assertEquals("Invalid identifier: ", alarmID, f.getIdentifier());
                assertEquals("Invalid timestamp: ", 12, f.getTimestamp());
                assertEquals("Invalid key column name: ", "alarm", f.getKeyColumnName());
                assertEquals("Invalid key column data type: ", Alarm.SSR_KEY_COLUMN_DATA_TYPE, f.getKeyDataType());
                // With a key the key value gains "@" and the key: "pkg1$rule1@key1".
                assertEquals("Invalid key value: ", "pkg1$rule1@key1", f.getKeyValue());

                if (f.getColumnName().equals("")) {
                    //  Skip the dummy fact with an empty column name
                    continue;
                }

                 Alarm.SSRColumn ssrColumn = Alarm.SSRColumn.fromColumnName(f.getColumnName());
                assertNotNull("SSRColumn not found", ssrColumn);
                switch (ssrColumn) {
                    case ALARM:
                        assertEquals("Invalid alarm:", "pkg1$rule1@key1", f.getValue());
                        assertEquals("Invalid alarm data type:", DataType.STRING, f.getDataType());
                        break;

                    case KEY:
                        // KEY now holds the raw key "key1" rather than null.
                        assertEquals("Invalid key:", "key1", f.getValue());
                        assertEquals("Invalid key data type:", DataType.STRING, f.getDataType());
                        break;

                    case SEVERITY:
                        assertEquals("Invalid severity:", Severity.HIGH.ordinal(), f.getValue());
                        assertEquals("Invalid severity data type:", DataType.LONG, f.getDataType());
                        break;

                    case RULE:
                        assertEquals("Invalid rule:", "Rule 1", f.getValue());
                        assertEquals("Invalid rule data type:", DataType.STRING, f.getDataType());
                        break;

                    case RAW_TEXT:
                        assertEquals("Invalid raw text:", "error {0}: {1}/**DELIMITER**/text/**DELIMITER**/Help!!!", f.getValue());
                        assertEquals("Invalid raw text data type:", DataType.I18N_STRING, f.getDataType());
                        break;

                    case TEXT:
                        assertEquals("Invalid text:", "error text: Help!!!", f.getValue());
                        assertEquals("Invalid text data type:", DataType.STRING, f.getDataType());
                        break;

                    case ACTION:
                        // The active snooze turns the action into "snoozed", and USER comes from
                        // the snooze's user "user1".
                        assertEquals("Invalid action:", "snoozed", f.getValue());
                        assertEquals("Invalid action data type:", DataType.STRING, f.getDataType());
                        break;

                    case USER:
                        assertEquals("Invalid user:", "user1", f.getValue());
                        assertEquals("Invalid user data type:", DataType.STRING, f.getDataType());
                        break;

                    case UNTIL:
                        // assertEquals boxes until to a Long, so the fact value must itself be a
                        // Long holding the same milliseconds for this to pass.
                        assertEquals("Invalid until:", until, f.getValue());
                        assertEquals("Invalid until data type:", DataType.DATE, f.getDataType());
                        break;

                    case ACKNOWLEDGED_COMMENT:
                        assertNull("Acknowledged comment wasn't NULL", f.getValue());
                        break;
                }
            }
        } catch (Exception e) {
            fail(e.toString());
        }
    }

    /**
     * Keyed alarm without a snooze, built acknowledged by "by" at 50505 with the comment "reason";
     * the facts must report the acknowledgement instead of a snooze.
     */
    @Test
    public void testCreateFactsAcknowledged() {
        // Assign
        I18n.getInstance().initialize();

        try {
            Definition ruleDefinition = AlarmFixture.createRuleDefinition("/AGENT/MONITORED_ENTITY=me1/PACKAGE=pkg1/RULE=rule1", "Rule 1", "keyword", false, false);

            // Sixteen-argument form: time 12, acknowledged true, "by", 50505, "reason", condition
            // cleared 60606.
            Alarm alarm1 = new Alarm(ruleDefinition,
                    AlarmType.RULE, Severity.HIGH, new KeyPair("key1"), null,
                    "error {0}: {1}/**DELIMITER**/text/**DELIMITER**/Help!!!", Double.valueOf(7.7), DataType.DOUBLE, null, 12, true, "by", 50505, "reason", 60606, null);

            Identifier alarmID = new FixedIdentifier("me1", "availability", "alarms");

            Alarm.AlarmTestAccessor testAccessor = alarm1.getTestAccessor();
            assertNotNull("Test accessor was null", testAccessor);

            // Act
            Collection<Fact> facts = testAccessor.createFacts();

            // Assert
            assertNotNull("Facts were null", facts);
            assertEquals("Invalid number of facts", Alarm.SSRColumn.values().length, facts.size());

            for (Fact f : facts) {
                assertEquals("Invalid identifier: ", alarmID, f.getIdentifier());
                assertEquals("Invalid timestamp: ", 12, f.getTimestamp());
                assertEquals("Invalid key column name: ", "alarm", f.getKeyColumnName());
                assertEquals("Invalid key column data type: ", Alarm.SSR_KEY_COLUMN_DATA_TYPE, f.getKeyDataType());
                assertEquals("Invalid key value: ", "pkg1$rule1@key1", f.getKeyValue());

                if (f.getColumnName().equals("")) {
                    //  Skip the dummy fact with an empty column name
                    continue;
                }

                 Alarm.SSRColumn ssrColumn = Alarm.SSRColumn.fromColumnName(f.getColumnName());
                assertNotNull("SSRColumn not found", ssrColumn);
                switch (ssrColumn) {
                    case ALARM:
                        assertEquals("Invalid alarm:", "pkg1$rule1@key1", f.getValue());
                        assertEquals("Invalid alarm data type:", DataType.STRING, f.getDataType());
                        break;

                    case KEY:
                        assertEquals("Invalid key:", "key1", f.getValue());
                        assertEquals("Invalid key data type:", DataType.STRING, f.getDataType());
                        break;

                    case SEVERITY:
                        assertEquals("Invalid severity:", Severity.HIGH.ordinal(), f.getValue());
                        assertEquals("Invalid severity data type:", DataType.LONG, f.getDataType());
                        break;

                    case RULE:
                        assertEquals("Invalid rule:", "Rule 1", f.getValue());
                        assertEquals("Invalid rule data type:", DataType.STRING, f.getDataType());
                        break;

                    case RAW_TEXT:
                        assertEquals("Invalid raw text:", "error {0}: {1}/**DELIMITER**/text/**DELIMITER**/Help!!!", f.getValue());
                        assertEquals("Invalid raw text data type:", DataType.I18N_STRING, f.getDataType());
                        break;

                    case TEXT:
                        assertEquals("Invalid text:", "error text: Help!!!", f.getValue());
                        assertEquals("Invalid text data type:", DataType.STRING, f.getDataType());
                        break;

                    case ACTION:
                        // Acknowledgement yields the action "acknowledged", and USER is the
                        // acknowledging user rather than a snoozing one.
                        assertEquals("Invalid action:", "acknowledged", f.getValue());
                        assertEquals("Invalid action data type:", DataType.STRING, f.getDataType());
                        break;

                    case USER:
                        assertEquals("Invalid user:", "by", f.getValue());
                        assertEquals("Invalid user data type:", DataType.STRING, f.getDataType());
                        break;

                    case UNTIL:
                        // No snooze is configured, so UNTIL is null while still typed DATE.
                        assertNull("Invalid until:", f.getValue());
                        assertEquals("Invalid until data type:", DataType.DATE, f.getDataType());
                        break;

                    case ACKNOWLEDGED_COMMENT:
                        // Here the comment is present, typed STRING, and matches the value given
                        // at construction.
                        assertEquals("Invalid acknowledged comment:", "reason", f.getValue());
                        assertEquals("Invalid acknowledged comment type:", DataType.STRING, f.getDataType());
                        break;
                }
            }
        } catch (Exception e) {
            fail(e.toString());
        }
    }

    /**
     * Commits the same alarm twice to check that SSR facts are sent only when the owner reports
     * SSR enabled. Each commit must commit one transaction through the DataService and ask
     * isSSREnabled exactly once.
     */
    @Test
    public void testCommit() {
        // Assign
        I18n.getInstance().initialize();

        try {
            final DataService dataService = mock(DataService.class);
            SSRService ssrService = mock(SSRService.class);
            final AlarmOwner alarmOwner = mock(AlarmOwner.class);

            // Unkeyed alarm at time 12; the fixture path supplies me1, pkg1 and rule1.
            Alarm alarm1 = new Alarm(
                    AlarmFixture.createRuleDefinition("/AGENT/MONITORED_ENTITY=me1/PACKAGE=pkg1/RULE=rule1",
                            "Rule 1", "keyword", false, false),
                    AlarmType.RULE, Severity.HIGH, null, null,
                    "error {0}: {1}/**DELIMITER**/text/**DELIMITER**/Help!!!",
                    Double.valueOf(7.7), DataType.DOUBLE, null, 12, null);

            // First round: SSR is enabled, so exactly one addFacts call with any collection is
            // expected.
            context.checking(new Expectations() {{
                oneOf(dataService).commitTransaction(with(any(AbstractTransaction.class)));
                oneOf(alarmOwner).isSSREnabled();
                will(returnValue(Boolean.TRUE));

                oneOf(ssrService).addFacts(with(any(Collection.class)));
            }});

            // Act
            alarm1.commit(dataService, ssrService, alarmOwner);

            // These expectations are added to the first set. The earlier oneOf entries are already
            // used up, so these match the second commit, and never makes any addFacts call a
            // failure when SSR is disabled.
            context.checking(new Expectations() {{
                oneOf(dataService).commitTransaction(with(any(AbstractTransaction.class)));
                oneOf(alarmOwner).isSSREnabled();
                will(returnValue(Boolean.FALSE));

                never(ssrService).addFacts(with(any(Collection.class)));
            }});

            // Act
            alarm1.commit(dataService, ssrService, alarmOwner);
        } catch (Exception e) {
            fail(e.toString());
        }
    }

	/**
	 * Pairs a new alarm with an existing one on a rule built with the last fixture flag false,
	 * then checks update type, first-raised time and occurrence count. Across the cases a severity
	 * change, including to or from NORMAL, is PUBLISHABLE_AND_COMMITABLE_UPDATE; a text change at
	 * equal severity is PUBLISHABLE_UPDATE; a change of time alone is INSIGNIFICANT_UPDATE.
	 */
	@Test
	public void testUpdatedWithSignificantChanges() throws ADKException {
		Definition ruleDefinition = AlarmFixture.createRuleDefinition(
				"/AGENT/PACKAGE=test/RULE=test", "test", "keyword", false, false);
		Alarm existing = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.NORMAL,
				null, null, "error text", Double.valueOf(7.7), 
				DataType.DOUBLE, "detail", 2000, null);
		Alarm newAlarm = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.NORMAL,
				null, null, "error text", Double.valueOf(7.7), 
				DataType.DOUBLE, "detail", 3000, null);
		newAlarm.updateFromExisting(existing);
		// Cos the severity hasn't changed - it should be regarded as
		// an insignificant difference
		assertEquals("Expected no significant update",
				AlarmUpdateType.INSIGNIFICANT_UPDATE, newAlarm.getUpdateType());
		// The new alarm takes the existing alarm's first-raised time, 2000, in place of its own
		// 3000.
		assertEquals("Expected time first raised to be copied:", 
				2000, newAlarm.getTimeFirstRaised());

		Alarm existing1 = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.HIGH,
				null, null, "error text", Double.valueOf(7.7), 
				DataType.DOUBLE, "detail", 4000, null);
		Alarm newAlarm1 = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.NORMAL,
				null, null, "error text", Double.valueOf(7.7), 
				DataType.DOUBLE, "detail", 3000, null);
		newAlarm1.updateFromExisting(existing1);
		// Cos the severity has changed - it should be regarded as
		// a significant difference
		assertEquals("Expected a significant update",
				AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, newAlarm1.getUpdateType());
		// The existing time is copied even when it is later than the new alarm's: 4000 replaces
		// 3000.
		assertEquals("Expected time first raised to be copied:", 
				4000, newAlarm1.getTimeFirstRaised());

		Alarm existing2 = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.HIGH,
				null, null, "error text", Double.valueOf(7.7), 
				DataType.DOUBLE, "detail", 4000, null);
		Alarm newAlarm2 = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.LOW,
				null, null, "error text", Double.valueOf(7.7), 
				DataType.DOUBLE, "detail", 5000, null);
		newAlarm2.updateFromExisting(existing2);
		// Cos the severity has changed - it should be regarded as
		// a significant difference
		assertEquals("Expected a significant update",
				AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, newAlarm2.getUpdateType());
		// HIGH to LOW, not only a move to NORMAL, is significant, and the first-raised time 4000
		// is again inherited.
		assertEquals("Expected time first raised to be copied:", 
				4000, newAlarm2.getTimeFirstRaised());

		Alarm existing3 = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.HIGH,
				null, null, "error text", Double.valueOf(7.7), 
				DataType.DOUBLE, "detail",  1000, null);
		Alarm newAlarm3 = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.HIGH,
				null, null, "error text 2", Double.valueOf(7.7), 
				DataType.DOUBLE, "detail", 2000, null);
		// A text change at the same HIGH severity yields PUBLISHABLE_UPDATE, not
		// PUBLISHABLE_AND_COMMITABLE_UPDATE.
		newAlarm3.updateFromExisting(existing3);
		// Cos the error text has changed - it should be regarded as a significant difference
		assertEquals("Expected a significant update",
				AlarmUpdateType.PUBLISHABLE_UPDATE, newAlarm3.getUpdateType());
		// After the update the alarm keeps its own new text, "error text 2", not the existing
		// alarm's.
		assertEquals("Invalid message:", "error text 2", newAlarm3.getErrorText());

		Alarm existing4 = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.HIGH,
				null, null, "error text", Double.valueOf(7.7), 
				DataType.DOUBLE, "detail", 1000, null);
		Alarm newAlarm4 = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.HIGH,
				null, null, "error text", Double.valueOf(7.7), 
				DataType.DOUBLE, "detail", 2000, null);
		newAlarm4.updateFromExisting(existing4);

		// Nothing but the time has changed - only the occurrence count goes up
		assertEquals("Expected no significant update",
				AlarmUpdateType.INSIGNIFICANT_UPDATE, newAlarm4.getUpdateType());
		// An insignificant repeat at 2000 after 1000 brings the occurrence count to 2.
		assertEquals("Invalid occurrences:", 2, newAlarm4.getOccurrences());

		Alarm existing5 = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.NORMAL,
				null, null, "", Double.valueOf(7.7), 
				DataType.DOUBLE, "", 1000, null);
		Alarm newAlarm5 = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.HIGH,
				null, null, "error text", Double.valueOf(7.7), 
				DataType.DOUBLE, "detail", 2000, null);
		newAlarm5.updateFromExisting(existing5);
		// Cos the alarm has changed from normal to something else - it should be regarded as a significant difference
		assertEquals("Expected a significant update",
				AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, newAlarm5.getUpdateType());
		// A significant change leaves the count at 1 instead of adding to the existing alarm's
		// count; the next case shows the same on the return to NORMAL.
		assertEquals("Invalid occurrences:", 1, newAlarm5.getOccurrences());

		Alarm existing6 = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.HIGH,
				null, null, "error text", Double.valueOf(7.7), 
				DataType.DOUBLE, "detail", 2000, null);
		Alarm newAlarm6 = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.NORMAL,
				null, null, "", Double.valueOf(7.7), 
				DataType.DOUBLE, "", 3000, null);
		newAlarm6.updateFromExisting(existing6);
		// Cos the alarm has reset to normal - it should be regarded as a significant difference
		assertEquals("Expected a significant update",
				AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, newAlarm6.getUpdateType());
		assertEquals("Invalid occurrences:", 1, newAlarm6.getOccurrences());
	}

	/**
	 * Same style of cases on a rule whose fixture's last flag is true. An unchanged NORMAL pair
	 * still gives INSIGNIFICANT_UPDATE. The later cases, including a text-only change and a bare
	 * repeat, all give PUBLISHABLE_AND_COMMITABLE_UPDATE, and their occurrence counts stay at 1.
	 */
	@Test
	public void testUpdatedForAlwaysSaved() throws ADKException {
		Definition ruleDefinition = AlarmFixture.createRuleDefinition(
				"/AGENT/PACKAGE=test/RULE=test", "test", "keyword", false, true);
		Alarm normal1 = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.NORMAL,
				null, null, "error text", Double.valueOf(7.7), 
				DataType.DOUBLE, "detail", 2000, null);
		Alarm normal2 = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.NORMAL,
				null, null, "error text", Double.valueOf(7.7), 
				DataType.DOUBLE, "detail", 3000, null);
		normal2.updateFromExisting(normal1);
		// Cos the severity hasn't changed - it should be regarded as
		// an insignificant difference
		assertEquals("Expected no significant update",
				AlarmUpdateType.INSIGNIFICANT_UPDATE, normal2.getUpdateType());
		// The first-raised time 2000 is copied, as with the false flag.
		assertEquals("Expected time first raised to be copied:", 
				2000, normal2.getTimeFirstRaised());

		Alarm high1 = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.HIGH,
				null, null, "error text", Double.valueOf(7.7), 
				DataType.DOUBLE, "detail", 4000, null);
		normal1.updateFromExisting(high1);
		assertEquals("Expected a significant update",
				AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, high1.getUpdateType());
		assertEquals("Expected time first raised not to be copied:", 
				4000, high1.getTimeFirstRaised());

		UnitTestUtilities.waitForClockToTick();
		Alarm low1 = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.LOW,
				null, null, "error text", Double.valueOf(7.7), 
				DataType.DOUBLE, "detail", 5000, null);
		// Unlike the false-flag HIGH to LOW case, the new alarm keeps its own first-raised time,
		// 5000, instead of inheriting the existing 4000.
		low1.updateFromExisting(high1);
		assertEquals("Expected a significant update",
				AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, low1.getUpdateType());
		assertEquals("Expected time first raised not to be copied:", 
				5000, low1.getTimeFirstRaised());

		Alarm normal3 = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.NORMAL,
				null, null, "error text", Double.valueOf(7.7), 
				DataType.DOUBLE, "detail", 6000, null);
		// low1 is updated a second time, now from a NORMAL alarm at 6000. It stays
		// PUBLISHABLE_AND_COMMITABLE_UPDATE and still keeps 5000.
		low1.updateFromExisting(normal3);
		assertEquals("Expected a significant update",
				AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, low1.getUpdateType());
		assertEquals("Expected time first raised not to be copied:", 
				5000, low1.getTimeFirstRaised());

		Alarm original = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.HIGH,
				null, null, "error text", Double.valueOf(7.7), 
				DataType.DOUBLE, "detail", 1000, null);
		Alarm newAlarm = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.HIGH,
				null, null, "error text 2", Double.valueOf(7.7), 
				DataType.DOUBLE, "detail", 2000, null);
		// With this flag the text-only change is PUBLISHABLE_AND_COMMITABLE_UPDATE, where the
		// false flag gave PUBLISHABLE_UPDATE.
		newAlarm.updateFromExisting(original);
		// Cos the error text has changed - it should be regarded as a significant difference
		assertEquals("Expected a significant update",
				AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, newAlarm.getUpdateType());
		assertEquals("Invalid message:", "error text 2", newAlarm.getErrorText());

		Alarm original1 = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.HIGH,
				null, null, "error text", Double.valueOf(7.7), 
				DataType.DOUBLE, "detail", 1000, null);
		Alarm newAlarm1 = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.HIGH,
				null, null, "error text", Double.valueOf(7.7), 
				DataType.DOUBLE, "detail", 2000, null);
		newAlarm1.updateFromExisting(original1);
		// The rule is always saved, so every update is treated as
		// a significant change
		assertEquals("Expected a significant update",
				AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, newAlarm1.getUpdateType());
		// A bare repeat leaves occurrences at 1, where the false flag gave 2 for the same pair of
		// alarms.
		assertEquals("Invalid occurrences:", 1, newAlarm1.getOccurrences());

		Alarm original2 = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.NORMAL,
				null, null, "", Double.valueOf(7.7), 
				DataType.DOUBLE, "", 1000, null);
		Alarm newAlarm2 = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.HIGH,
				null, null, "error text", Double.valueOf(7.7), 
				DataType.DOUBLE, "detail", 2000, null);
		newAlarm2.updateFromExisting(original2);
		// The rule is always saved, so every update is treated as
		// a significant change
		assertEquals("Expected a significant update",
				AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, newAlarm2.getUpdateType());
		assertEquals("Invalid occurrences:", 1, newAlarm2.getOccurrences());

		Alarm original3 = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.HIGH,
				null, null, "error text", Double.valueOf(7.7), 
				DataType.DOUBLE, "detail", 2000, null);
		Alarm newAlarm3 = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.NORMAL,
				null, null, "", Double.valueOf(7.7), 
				DataType.DOUBLE, "", 3000, null);
		newAlarm3.updateFromExisting(original3);
		// The rule is always saved, so every update is treated as
		// a significant change
		assertEquals("Expected a significant update",
				AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, newAlarm3.getUpdateType());
		assertEquals("Invalid occurrences:", 1, newAlarm3.getOccurrences());
	}

	/**
	 * Adds six alarms to a SortedLinkedList and checks the iteration order. Higher severity comes
	 * first, and within a severity the later time comes first: HIGH 3000 (alarm3) precedes HIGH
	 * 2000 (alarm1), and LOW 2000 (alarm2) precedes LOW 1000 (alarm5).
	 */
	@Test
	public void testSorting() throws ADKException {
		Definition ruleDefinition = AlarmFixture.createRuleDefinition(
				"/AGENT/PACKAGE=test/RULE=test", "test", "keyword", false, false);

		// All six share one definition and no key, so only severity, text and time vary between
		// them.
		Alarm alarm1 = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.HIGH,
				null, null, "alarm1", 
				Double.valueOf(7.7), DataType.DOUBLE, "alarm1", 2000, null);
		Alarm alarm2 = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.LOW,
				null, null, "alarm2", 
				Double.valueOf(7.7), DataType.DOUBLE, "alarm2", 2000, null);
		Alarm alarm3 = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.HIGH,
				null, null, "alarm3", 
				Double.valueOf(7.7), DataType.DOUBLE, "alarm3", 3000, null);
		Alarm alarm4 = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.MEDIUM,
				null, null, "alarm4", 
				Double.valueOf(7.7), DataType.DOUBLE, "alarm4", 2000, null);
		Alarm alarm5 = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.LOW,
				null, null, "alarm5", 
				Double.valueOf(7.7), DataType.DOUBLE, "alarm5", 1000, null);
		Alarm alarm6 = new Alarm(ruleDefinition,
				AlarmType.RULE, Severity.MEDIUM,
				null, null, "alarm6", 
				Double.valueOf(7.7), DataType.DOUBLE, "alarm6", 2000, null);

		// Alarms are added in numeric order; the list, not the insertion order, must produce the
		// order checked below.
		SortedLinkedList<Alarm> alarmList = new SortedLinkedList<Alarm>();
		alarmList.add(alarm1);
		alarmList.add(alarm2);
		alarmList.add(alarm3);
		alarmList.add(alarm4);
		alarmList.add(alarm5);
		alarmList.add(alarm6);

		Iterator<Alarm> iterator = alarmList.iterator();
		assertSame("Expected alarm 3", alarm3, iterator.next());
		assertSame("Expected alarm 1", alarm1, iterator.next());
		// alarm6 and alarm4 are both MEDIUM at 2000 and differ only in text and insertion order.
		// The expected order puts alarm6 first, so the order of that tie is fixed by this test
		// too.
		assertSame("Expected alarm 6", alarm6, iterator.next());
		assertSame("Expected alarm 4", alarm4, iterator.next());
		assertSame("Expected alarm 2", alarm2, iterator.next());
		assertSame("Expected alarm 5", alarm5, iterator.next());
	}

	/**
	 * Starts from an unacknowledged alarm that requires acknowledgement. acknowledge("by",
	 * "reason") must then clear the requirement, record the user, comment and current time, and
	 * make isCleared true, while the condition-cleared time 7070 stays untouched.
	 */
	@Test
	public void testAcknowledgement() throws ADKException {
		Alarm alarm = new Alarm(AlarmFixture.createRuleDefinition(
				"/AGENT/PACKAGE=test/RULE=test", 
				"test", true),
				AlarmType.ALARM, Severity.HIGH, new KeyPair("dog"), "606", "error", 
				Double.valueOf(7.7), DataType.DOUBLE, "detail", 66, false, null, 0, null, 7070, null);

		assertTrue("wrong isRequiringAcknowledgement", alarm.isRequiringAcknowledgement());
		assertFalse("wrong isAcknowledged", alarm.isAcknowledged());
		assertNull("wrong acknowledged by", alarm.getAcknowledgedBy());
		assertEquals("wrong time acknowledged", 0, alarm.getTimeAcknowledged());
		assertNull("wrong acknowledged comment", alarm.getAcknowledgedComment());
		assertEquals("wrong time condition cleared", 7070, alarm.getTimeConditionCleared());
		// isCleared is false before acknowledgement even though a condition-cleared time of 7070
		// was supplied.
		assertFalse("wrong isCleared", alarm.isCleared());

		alarm.acknowledge("by", "reason");
		assertFalse("wrong isRequiringAcknowledgement", alarm.isRequiringAcknowledgement());
		assertTrue("wrong isAcknowledged", alarm.isAcknowledged());
		assertEquals("wrong acknowledged by", "by", alarm.getAcknowledgedBy());
		// The acknowledgement time comes from the clock, so it is only checked to lie within 60000
		// ms of now.
		assertTrue("wrong time acknowledged", 
				Math.abs(System.currentTimeMillis() - alarm.getTimeAcknowledged()) < 60000);
		assertEquals("wrong acknowledged comment", "reason", alarm.getAcknowledgedComment());
		assertEquals("wrong time condition cleared", 7070, alarm.getTimeConditionCleared());
		// Acknowledging is what makes isCleared true here; nothing else changed since the false
		// check above.
		assertTrue("wrong isCleared", alarm.isCleared());
	}

	/**
	 * Writes an alarm with store and reads it into an alarm made by the no-argument constructor.
	 * It then calls resolvedRule so the copy can find its rule through the owner, and compares
	 * every getter between the two.
	 */
	@Test
	public void testPersistence() throws ADKException, IOException {
		final AlarmOwner alarmOwner = mock(AlarmOwner.class);
		final RuntimeDefinition ruleDefinition = mock(RuntimeDefinition.class);

		context.checking(new EnhancedExpectations() {
			{
				// resolvedRule must ask the owner for the rule runtime definition exactly once;
				// any path argument matches.
				oneOf(alarmOwner).findRuleRuntimeDefinition(
						with(any(DefinitionPath.class)));
				ret(ruleDefinition);

				// The returned mock reports the same path the stored alarm was built with.
				allowing(ruleDefinition).getDefinitionPath();
				ret(new DefinitionPath("/AGENT/PACKAGE=test/RULE=test"));
			}
		});

		Alarm alarm1 = new Alarm(AlarmFixture.createRuleDefinition(
						"/AGENT/PACKAGE=test/RULE=test", 
						"test", true),
						AlarmType.ALARM, Severity.HIGH, new KeyPair("dog"), "606", "error", 
						Double.valueOf(7.7), DataType.DOUBLE, "detail", 66, false, null, 0, null, 7070, null);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputter dataOutputter = new DataOutputter(baos);
		// store writes into an in-memory byte array that is then replayed through DataInputter, so
		// read must consume the fields in the order store wrote them.
		alarm1.store(dataOutputter);

		ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		DataInputter dataInputter = new DataInputter(bais);
		Alarm alarm2 = new Alarm();
		alarm2.read(dataInputter);
		// resolvedRule runs after read and before any comparison, using the owner mock set up
		// above.
		alarm2.resolvedRule(alarmOwner);

		assertEquals("Wrong Acknowledged;", alarm1.isAcknowledged(), alarm2.isAcknowledged());
		assertEquals("Wrong AcknowledgedBy;", alarm1.getAcknowledgedBy(), alarm2.getAcknowledgedBy());
		assertEquals("Wrong AcknowledgedComment;", 
				alarm1.getAcknowledgedComment(), alarm2.getAcknowledgedComment());
		assertEquals("Wrong Active;", alarm1.isActive(), alarm2.isActive());
		assertEquals("Wrong AlarmType;", alarm1.getAlarmType(), alarm2.getAlarmType());
		assertEquals("Wrong ContextHelpKeyword;", 
				alarm1.getContextHelpKeyword(), alarm2.getContextHelpKeyword());
		assertEquals("Wrong DetailText;", alarm1.getDetailText(), alarm2.getDetailText());
		assertEquals("Wrong DisplayName;", alarm1.getDisplayName(), alarm2.getDisplayName());
		assertEquals("Wrong DrilldownLocation;", 
				alarm1.getDrilldownLocation(), alarm2.getDrilldownLocation());
		assertEquals("Wrong ErrorCode;", alarm1.getErrorCode(), alarm2.getErrorCode());
		assertEquals("Wrong ErrorText;", alarm1.getErrorText(), alarm2.getErrorText());
		assertEquals("Wrong EventAlarm;", alarm1.isEventAlarm(), alarm2.isEventAlarm());
		assertEquals("Wrong HyperLink;", alarm1.getHyperLink(), alarm2.getHyperLink());
		assertEquals("Wrong HyperText;", alarm1.getHyperText(), alarm2.getHyperText());
		assertEquals("Wrong Internal;", alarm1.isInternal(), alarm2.isInternal());
		assertEquals("Wrong Cleared;", alarm1.isCleared(), alarm2.isCleared());
		assertEquals("Wrong KeyPair;", alarm1.getKeyPair(), alarm2.getKeyPair());
		assertEquals("Wrong Occurrences;", alarm1.getOccurrences(), alarm2.getOccurrences());
		assertEquals("Wrong ParentRuntimeDefnPath;", 
				alarm1.getParentRuntimeDefnPath(), alarm2.getParentRuntimeDefnPath());
		assertEquals("Wrong ProcedureTriggeringEnabled;", 
				alarm1.isProcedureTriggeringEnabled(), alarm2.isProcedureTriggeringEnabled());
		assertEquals("Wrong RequiringAcknowledgement;", 
				alarm1.isRequiringAcknowledgement(), alarm2.isRequiringAcknowledgement());
		assertEquals("Wrong SequenceNumber;", alarm1.getSequenceNumber(), alarm2.getSequenceNumber());
		assertEquals("Wrong Severity;", alarm1.getSeverity(), alarm2.getSeverity());
		assertEquals("Wrong Snoozed;", alarm1.isSnoozed(), alarm2.isSnoozed());
		assertEquals("Wrong SnoozedBy;", alarm1.getSnoozedBy(), alarm2.getSnoozedBy());
		assertEquals("Wrong SnoozedUntil;", alarm1.getSnoozedUntil(), alarm2.getSnoozedUntil());
		assertEquals("Wrong TimeAcknowledged;", 
				alarm1.getTimeAcknowledged(), alarm2.getTimeAcknowledged());
		assertEquals("Wrong TimeConditionCleared;", 
				alarm1.getTimeConditionCleared(), alarm2.getTimeConditionCleared());
		assertEquals("Wrong TimeFirstRaised;", 
				alarm1.getTimeFirstRaised(), alarm2.getTimeFirstRaised());
		assertEquals("Wrong TimeLastRaised;", 
				alarm1.getTimeLastRaised(), alarm2.getTimeLastRaised());

	}

	/**
	 * Four alarms differing only in severity and, for the last one, an explicit setPersistent
	 * call. Every other argument is identical, so in these cases the default depends on severity
	 * alone.
	 */
	@Test
	public void testIsPersistent() throws ADKException {
		Alarm alarm = new Alarm(AlarmFixture.createRuleDefinition(
				"/AGENT/PACKAGE=test/RULE=test", 
				"test", true),
				AlarmType.ALARM, Severity.HIGH, new KeyPair("dog"), "606", "error", 
				Double.valueOf(7.7), DataType.DOUBLE, "detail", 66, false, null, 0, null, 7070, null);

		// HIGH severity alarm = persistent
		assertTrue("wrong is isPersistent", alarm.isPersistent());

		alarm = new Alarm(AlarmFixture.createRuleDefinition(
				"/AGENT/PACKAGE=test/RULE=test", 
				"test", true),
				AlarmType.ALARM, Severity.NORMAL, new KeyPair("dog"), "606", "error", 
				Double.valueOf(7.7), DataType.DOUBLE, "detail", 66, false, null, 0, null, 7070, null);

		// NORMAL severity alarm = not persistent
		assertFalse("wrong is isPersistent", alarm.isPersistent());

		alarm = new Alarm(AlarmFixture.createRuleDefinition(
				"/AGENT/PACKAGE=test/RULE=test", 
				"test", true),
				AlarmType.ALARM, Severity.DISABLED, new KeyPair("dog"), "606", "error", 
				Double.valueOf(7.7), DataType.DOUBLE, "detail", 66, false, null, 0, null, 7070, null);

		// DISABLED alarm = not persistent
		assertFalse("wrong is isPersistent", alarm.isPersistent());

		alarm = new Alarm(AlarmFixture.createRuleDefinition(
				"/AGENT/PACKAGE=test/RULE=test", 
				"test", true),
				AlarmType.ALARM, Severity.HIGH, new KeyPair("dog"), "606", "error", 
				Double.valueOf(7.7), DataType.DOUBLE, "detail", 66, false, null, 0, null, 7070, null);
		// The explicit setting is applied after construction and replaces the default of a HIGH
		// alarm.
		alarm.setPersistent(false);

		// setting persistent setting overrides default setting
		assertFalse("wrong is isPersistent", alarm.isPersistent());
	}
	
	/**
	 * parseAlarmName splits "package$rule@key^firstRaised" into a four-element array in that
	 * order. A missing part comes back null and does not shift the parts that are present.
	 */
	@Test
	public void testParseAlarmName() throws ADKException{
		
		String alarmName = "package-name$rule-name@key^firstRaised";
		String[] result = Alarm.parseAlarmName(alarmName);
		// Putting the expected literal first means a null element fails the assertion instead of
		// throwing NullPointerException.
		assertTrue("result[0] should be package-name",  "package-name".equals(result[0]));
		assertTrue("result[1] should be rule-name",  "rule-name".equals(result[1]));
		assertTrue("result[2] should be key",  "key".equals(result[2]));
		assertTrue("result[3] should be firstRaised",  "firstRaised".equals(result[3]));
		
		// Without "^" the fourth element is null while the key is still found.
		alarmName = "package-name$rule-name@key";
		String[] result1 = Alarm.parseAlarmName(alarmName);
		assertTrue("result1[0] should be package-name",  "package-name".equals(result1[0]));
		assertTrue("result1[1] should be rule-name",  "rule-name".equals(result1[1]));
		assertTrue("result1[2] should be key",  "key".equals(result1[2]));
		assertTrue("result1[3] should be null",  result1[3]==null);
		
		alarmName = "package-name$rule-name";
		String[] result2 = Alarm.parseAlarmName(alarmName);
		assertTrue("result2[0] should be package-name",  "package-name".equals(result2[0]));
		assertTrue("result2[1] should be rule-name",  "rule-name".equals(result2[1]));
		assertTrue("result2[2] should be null",  result2[2]==null);
		assertTrue("result2[3] should be null",  result2[3]==null);
		
		// A trailing "^" with nothing after it gives null, not an empty string, for firstRaised.
		alarmName = "package-name$rule-name@key^";
		String[] result3 = Alarm.parseAlarmName(alarmName);
		assertTrue("result3[0] should be package-name but "+result3[0],  "package-name".equals(result3[0]));
		assertTrue("result3[1] should be rule-name but "+result3[1],  "rule-name".equals(result3[1]));
		assertTrue("result3[2] should be key but "+result3[2],  "key".equals(result3[2]));
		assertTrue("result3[3] should be null but ",  result3[3]==null);
		
		// A trailing "@" likewise gives a null key, and firstRaised is null too.
		alarmName = "package-name$rule-name@";
		String[] result4 = Alarm.parseAlarmName(alarmName);
		assertTrue("result4[0] should be package-name but "+result4[0],  "package-name".equals(result4[0]));
		assertTrue("result4[1] should be rule-name but "+result4[1],  "rule-name".equals(result4[1]));
		assertTrue("result4[2] should be null but "+result4[2],  result4[2]==null);
		assertTrue("result4[3] should be null but "+result4[3],  result4[3]==null);
		
		// The key can be absent while firstRaised is present: index 2 is then null and index 3
		// still holds "firstRaised".
		alarmName = "package-name$rule-name^firstRaised";
		String[] result5 = Alarm.parseAlarmName(alarmName);
		assertTrue("result5[0] should be package-name but "+result5[0],  "package-name".equals(result5[0]));
		assertTrue("result5[1] should be rule-name but "+result5[1],  "rule-name".equals(result5[1]));
		assertTrue("result5[2] should be null but "+result5[2],  result5[2]==null);
		assertTrue("result5[3] should be firstRaised but "+result5[3],  "firstRaised".equals(result5[3]));
	}
	

}
