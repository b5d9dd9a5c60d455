/*
 * Unit tests for OperationalRule that build the rule against mocked RuntimeDefinition, component
 * and RuleOwner objects through the inherited expectation context. setUp stubs the definition
 * lookups shared by every test. Each test then calls one of two helpers, which add the threshold,
 * keyed and exclusion stubs and construct the rule. The test then declares which owner calls
 * raiseAlarm or clearAlarm must make. Expectations pile up across successive context.checking
 * blocks, so a oneOf already used by an earlier call makes any repeat of that call unexpected.
 */
package test.quest.adk.runtime.rule;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.component.RuleEnabledComponent;
import com.raldaro.adk.configuration.component.RuleExclusionsComponent;
import com.raldaro.adk.configuration.component.RuleThresholdContentComponent;
import com.raldaro.adk.configuration.component.RuleThresholdsComponent;
import com.raldaro.adk.configuration.component.Threshold;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.expression.ExpressionException;
import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.me.PublishedState;
import com.raldaro.adk.runtime.me.State;
import com.raldaro.adk.runtime.rule.OperationalRule;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.Filter;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.hamcrest.Factory;
import org.hamcrest.Matcher;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.AlarmFixture;
import test.quest.fixtures.EnhancedExpectations;
import test.quest.fixtures.UnitTestEnvironment;

/**
 * Test for OperationalRule
 */
public class OperationalRuleTest extends MockBaseClass {

	private final RuntimeDefinition ruleDefinition = mock(RuntimeDefinition.class);
	private final RuleContentComponent ruleContentComponent = mock(RuleContentComponent.class);

	private final RuleThresholdContentComponent ruleThresholdContentComponent = mock(RuleThresholdContentComponent.class);

	private final RuleEnabledComponent ruleEnabledComponent = mock(RuleEnabledComponent.class);

	/**
	 * Left null unless a test assigns it before calling a setup helper, because each helper reads
	 * this field when it stubs the RULE_EXCLUSIONS lookup.
	 */
	private RuleExclusionsComponent ruleExclusionsComponent = null;
	private final RuleOwner ruleOwner = mock(RuleOwner.class);

	/**
	 * Serves both as the definition path of the rule and as the path the tests expect in owner
	 * calls such as clearAlarm and getLatestAlarm.
	 */
	private DefinitionPath rulePath = new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=pack/RULE=or1");
	private OperationalRule operationalRule;
	private RuleThresholdsComponent ruleThresholdsComponent;
	private Identifier tableIdentifier = new FixedIdentifier("name", "windows", "table");

	private UnitTestEnvironment unitTestEnvironment = new UnitTestEnvironment();

	@Before
	public void setUp() {
		// Gives the shared ExpressionFactory singleton the test environment's data service before
		// any rule is constructed; it is global state, not per-test.
		ExpressionFactory.getInstance().setDataService(unitTestEnvironment.getDataService());

		// The tests mostly work off the operational rule unless declared otherwise
		context.checking(new EnhancedExpectations() {
			{
				allowing(ruleDefinition).getDefinitionPath();
				will(returnValue(rulePath));
				allowing(ruleDefinition).getDefinitionType();
				will(returnValue(DefinitionType.RULE));
				allowing(ruleDefinition).setRuntimeObject(with(any(RuntimeObject.class)));
				// Components stubbed to return null make the rule see no boolean or operational
				// content, actions, acknowledgement, procedure-call settings or snoozes.
				// RULE_THRESHOLDS, RULE_EXCLUSIONS and isKeyed are left to the setup helpers
				// because they differ between keyed and non-keyed rules.
				allowing(ruleDefinition).getComponent(ComponentType.RULE_CONTENT);
				will(returnValue(ruleContentComponent));
				allowing(ruleDefinition).getComponent(ComponentType.RULE_THRESHOLD_CONTENT);
				will(returnValue(ruleThresholdContentComponent));
				allowing(ruleDefinition).getComponent(ComponentType.RULE_BOOLEAN_CONTENT);
				will(returnValue(null));
				allowing(ruleDefinition).getComponent(ComponentType.RULE_OPERATIONAL_CONTENT);
				will(returnValue(null));
				allowing(ruleDefinition).getComponent(ComponentType.RULE_ACTIONS);
				will(returnValue(null));
				allowing(ruleDefinition).getComponent(ComponentType.RULE_ACKNOWLEDGEMENT);
				will(returnValue(null));
				allowing(ruleDefinition).getComponent(ComponentType.RULE_PROCEDURE_CALL_ACTIONS);
				will(returnValue(null));
				allowing(ruleDefinition).getComponent(ComponentType.RULE_PROCEDURE_CALL_OVERRIDE);
				will(returnValue(null));
				allowing(ruleDefinition).getComponent(ComponentType.RULE_ENABLED);
				will(returnValue(ruleEnabledComponent));
				allowing(ruleDefinition).getComponent(ComponentType.RULE_SNOOZES);
				will(returnValue(null));
				allowing(ruleDefinition).getName();
				will(returnValue("or1"));

				allowing(ruleThresholdContentComponent).getGuardExpressionText();
				will(returnValue("true"));
				allowing(ruleContentComponent).isBooleanRule();
				will(returnValue(Boolean.FALSE));
				allowing(ruleThresholdContentComponent).getThresholdExpressionText();
				will(returnValue(""));
				allowing(ruleContentComponent).isAlwaysEnabled();
				will(returnValue(Boolean.FALSE));
				allowing(ruleContentComponent).isInternal();
				will(returnValue(Boolean.FALSE));
				allowing(ruleEnabledComponent).isEnabled();
				will(returnValue(Boolean.TRUE));

				allowing(ruleOwner).getMonitoredEntityName();
				will(returnValue("me"));
				allowing(ruleOwner).getTableIdentifier();
				will(returnValue(tableIdentifier));
			}
		});

	}

	@Test
	public final void testOperationalRule() throws ExpressionException {
		setupNonKeyedOperationalRule();

		assertNotNull("Expected an OperationalRule to be created", operationalRule);
	}

	/**
	 * Builds a non-keyed rule whose single default threshold is MEDIUM with the message the raise
	 * tests later expect on the alarm.
	 */
	private void setupNonKeyedOperationalRule() throws ExpressionException {
		ruleThresholdsComponent = new RuleThresholdsComponent(CollectionUtils.createList(new Threshold(Severity.MEDIUM, 0, 0,
				"default threshold message", true)));
		context.checking(new EnhancedExpectations() {
			{
				allowing(ruleDefinition).getComponent(ComponentType.RULE_THRESHOLDS);
				will(returnValue(ruleThresholdsComponent));
				allowing(ruleContentComponent).isKeyed();
				will(returnValue(Boolean.FALSE));
				allowing(ruleDefinition).getComponent(ComponentType.RULE_EXCLUSIONS);
				will(returnValue(ruleExclusionsComponent));
			}
		});
		operationalRule = new OperationalRule(ruleDefinition, ruleOwner);
	}

	/**
	 * Builds a keyed rule with a MEDIUM default threshold plus a LOW threshold for key "key1".
	 * testRaiseKeyed expects alarms for key1 to carry LOW and the key1 message, so the per-key
	 * threshold is chosen over the default.
	 */
	private void setupKeyedOperationalRule() throws ExpressionException {
		Map<String, List<Threshold>> keyedThresholds = new HashMap<String, List<Threshold>>();
		keyedThresholds.put("key1",
				CollectionUtils.createList(new Threshold(Severity.LOW, 0, 0, "key1 threshold message", true)));

		ruleThresholdsComponent = new RuleThresholdsComponent(
				CollectionUtils.createList(new Threshold(Severity.MEDIUM, 0, 0, "default threshold message", true)),
				keyedThresholds);
		context.checking(new EnhancedExpectations() {
			{
				allowing(ruleDefinition).getComponent(ComponentType.RULE_THRESHOLDS);
				will(returnValue(ruleThresholdsComponent));
				allowing(ruleContentComponent).isKeyed();
				will(returnValue(Boolean.TRUE));
				allowing(ruleOwner).getKeyColumnName();
				will(returnValue("table.key1"));
				allowing(ruleOwner).getPrettyKeyColumnName();
				will(returnValue("PrettyKeyColumnName"));
				allowing(ruleDefinition).getComponent(ComponentType.RULE_EXCLUSIONS);
				will(returnValue(ruleExclusionsComponent));
			}
		});
		operationalRule = new OperationalRule(ruleDefinition, ruleOwner);
	}

	@Test(expected = UnsupportedOperationException.class)
	public final void testEvaluate() throws ExpressionException {
		setupNonKeyedOperationalRule();
		operationalRule.evaluate(null, 0, false);
	}

	@Test
	public final void testRaiseUnkeyed() throws ADKException {
		final AtomicReference<State> stateRef = new AtomicReference<State>();
		setupNonKeyedOperationalRule();

		context.checking(new EnhancedExpectations() {
			{
				allowing(ruleContentComponent).isInternal();
				will(returnValue(Boolean.FALSE));
				allowing(ruleContentComponent).isEventRule();
				will(returnValue(Boolean.FALSE));
				allowing(ruleContentComponent).getContextHelpKeyword();
				will(returnValue("OperationalRule1"));
				allowing(ruleContentComponent).getDrilldownLocation();
				will(returnValue("drilldownLocation"));
				allowing(ruleContentComponent).getAdditionalTextExpression();
				retNull();
				allowing(ruleContentComponent).getEMailAttachmentExpression();
				retNull();
				allowing(ruleDefinition).getDisplayName();
				will(returnValue("Operational Rule 1"));

				// The matcher requires the default threshold's message and MEDIUM severity, not
				// the "message 1" passed to raiseAlarm.
				oneOf(ruleOwner).raiseOutageAlarm(
                                    with(any(Rule.class)),
                                    with(alarmEquals(new Alarm(AlarmFixture.createRuleDefinition(
										rulePath.toString(), "Operational Rule 1", "OperationalRule1", false,
										"drilldownLocation", false), AlarmType.RULE, Severity.MEDIUM, null,
										"default threshold message", 3.3, DataType.DOUBLE))),
					with(any(State.class)), with(any(Boolean.class)));
				oneOf(ruleOwner).getState();
				// Starts from NORMAL severity so the assertions show that the setState value took
				// its severity from the threshold.
				ret(new State(false, "me", PublishedState.CONNECTED, Severity.NORMAL, 70707));
				oneOf(ruleOwner).setState(with(capture(any(State.class), stateRef)));
				allowing(ruleOwner).findLatestAlarm(with(any(Alarm.class)));
				retNull();
				oneOf(ruleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class),
						withAnyBoolean(), withAnyBoolean(), withAnyLong());
			}
		});
		operationalRule.raiseAlarm(AlarmType.RULE, null, null, "message 1", PublishedState.OUTAGE, null,
				false, true);

		assertNotNull("Expected a State", stateRef.get());
		assertEquals("Wrong Severity:", Severity.MEDIUM, stateRef.get().getSeverity());
		assertEquals("Wrong clear alarm flag:", Boolean.TRUE, stateRef.get().isClearAlarms());
		assertEquals("Wrong PublishedState:", PublishedState.OUTAGE, stateRef.get().getPublishedState());

		// alarm from template
		context.checking(new EnhancedExpectations() {
			{
				oneOf(ruleOwner).raiseAlarm(with(any(Rule.class)), with(any(Alarm.class)),
						with(any(Boolean.class)));
				oneOf(ruleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class),
						withAnyBoolean(), withAnyBoolean(), withAnyLong());
			}
		});
		// With a null published state the rule must use plain raiseAlarm. Another getState or
		// setState call would exceed the oneOf limits set above and fail the test.
		operationalRule.raiseAlarm(AlarmType.RULE, null, null, null, null, null, false, true);

		// raising alarm with key specified
		try {
			// If no error is raised, fail throws an AssertionError that the catch also traps. Its
			// message then differs from the expected one, so the assertEquals still fails the
			// test.
			operationalRule.raiseAlarm(AlarmType.RULE, new KeyPair("bad"), null, "message 1", null, null,
					false, true);
			fail("Raising alarm on non-keyed operational alarm with key specified should have failed");
		} catch (AssertionError e) {
			assertEquals("Unexpected error", "key must be null for a non-keyed OperationalRule", e
					.getMessage());
		}
	}

	@Test
	public final void testRaiseKeyed() throws ADKException {
		setupKeyedOperationalRule();
		context.checking(new EnhancedExpectations() {
			{
				allowing(ruleContentComponent).isInternal();
				will(returnValue(Boolean.FALSE));
				allowing(ruleContentComponent).isEventRule();
				will(returnValue(Boolean.FALSE));
				allowing(ruleContentComponent).getContextHelpKeyword();
				will(returnValue("OperationalRule1"));
				allowing(ruleContentComponent).getAdditionalTextExpression();
				retNull();
				allowing(ruleContentComponent).getEMailAttachmentExpression();
				retNull();
				allowing(ruleContentComponent).getDrilldownLocation();
				will(returnValue("drilldownLocation"));
				allowing(ruleDefinition).getDisplayName();
				will(returnValue("Operational Rule 1"));

				// LOW severity and the key1 message come from the per-key threshold set up in
				// setupKeyedOperationalRule, not from the MEDIUM default.
				oneOf(ruleOwner).raiseAlarm(
                                    with(any(Rule.class)),
                                    with(alarmEquals(new Alarm(AlarmFixture.createRuleDefinition(
										rulePath.toString(), "Operational Rule 1", "OperationalRule1", false,
										"drilldownLocation", false), AlarmType.RULE, Severity.LOW,
										new KeyPair("key1"), "key1 threshold message", 3.3, DataType.DOUBLE))),
					with(any(Boolean.class)));
				allowing(ruleOwner).findLatestAlarm(with(any(Alarm.class)));
				retNull();

				oneOf(ruleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class),
						withAnyBoolean(), withAnyBoolean(), withAnyLong());
			}
		});
		operationalRule.raiseAlarm(AlarmType.RULE, new KeyPair("key1"), null, "message 1", null, null, false,
				true);

		// alarm from template
		context.checking(new EnhancedExpectations() {
			{
				oneOf(ruleOwner).raiseAlarm(with(any(Rule.class)), with(any(Alarm.class)),
						with(any(Boolean.class)));
				oneOf(ruleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class),
						withAnyBoolean(), withAnyBoolean(), withAnyLong());
			}
		});
		operationalRule.raiseAlarm(AlarmType.RULE, new KeyPair("key1"), null, null, null, null, false, true);

		// raising alarm with key not specified
		try {
			// A keyed rule rejects a null key on raise, while testClearKeyed shows that clearAlarm
			// accepts null on the same kind of rule.
			operationalRule.raiseAlarm(AlarmType.RULE, null, null, "message 1", null, null, false, true);
			fail("Raising alarm on keyed operational alarm with null key should have failed");
		} catch (AssertionError e) {
			assertEquals("Unexpected error", "key must be non-null for a keyed OperationalRule", e
					.getMessage());
		}
	}

	@Test
	public final void testRaiseKeyed2() throws ADKException {
		final AlarmFixture alarmFixture = new AlarmFixture(rulePath.toString(),
				"test");
		alarmFixture.setSeverity(Severity.HIGH);
		alarmFixture.setErrorText("bad");
		alarmFixture.setRequiringAcknowledgement(true);
		final Alarm alarm = alarmFixture.buildAlarm();
		// Must be assigned before setupKeyedOperationalRule, which stubs the exclusions lookup
		// with this field's value at that moment.
		ruleExclusionsComponent = new RuleExclusionsComponent(CollectionUtils.createList("key1"));

		setupKeyedOperationalRule();
		context.checking(new EnhancedExpectations() {
			{
				allowing(ruleContentComponent).isInternal();
				will(returnValue(Boolean.FALSE));
				allowing(ruleContentComponent).isEventRule();
				will(returnValue(Boolean.FALSE));
				allowing(ruleContentComponent).getContextHelpKeyword();
				will(returnValue("OperationalRule1"));
				allowing(ruleContentComponent).getDrilldownLocation();
				will(returnValue("drilldownLocation"));

				allowing(ruleOwner).getLatestAlarm(rulePath, "key1");
				ret(alarm);

				allowing(ruleDefinition).getDisplayName();
				will(returnValue("Operational Rule 1"));

			}
		});

		operationalRule.raiseAlarm(AlarmType.RULE, new KeyPair("key1"), null, "message 1", null, null, false,
				true);
	}

	@Test
	public final void testClearUnkeyed() throws ExpressionException {
		setupNonKeyedOperationalRule();
		context.checking(new EnhancedExpectations() {
			{
				oneOf(ruleOwner).clearAlarm(rulePath, null);
				oneOf(ruleOwner).getMETechnologyAndBrand();
				will(returnValue("os/windows"));
				oneOf(ruleOwner).getLatestAlarm(rulePath, null);
				retNull();
			}
		});
		operationalRule.clearAlarm(null);
	}

	@Test
	public final void testClearKeyed() throws ExpressionException {
		setupKeyedOperationalRule();
		context.checking(new EnhancedExpectations() {
			{
				oneOf(ruleOwner).clearAlarm(rulePath, "key1");
				oneOf(ruleOwner).getMETechnologyAndBrand();
				will(returnValue("os/windows"));
				allowing(ruleOwner).getLatestAlarm(rulePath, "key1");
				retNull();
			}
		});
		operationalRule.clearAlarm(new KeyPair("key1"));

		// clearing with key not specified
		context.checking(new EnhancedExpectations() {
			{
				oneOf(ruleOwner).clearAlarm(rulePath, null);
				oneOf(ruleOwner).getMETechnologyAndBrand();
				will(returnValue("os/windows"));
				allowing(ruleOwner).getLatestAlarm(rulePath, null);
				retNull();
			}
		});
		operationalRule.clearAlarm(null);
	}

	@Test
	public final void testClearKeyed2() throws ADKException {
		setupKeyedOperationalRule();

		final AlarmFixture alarmFixture = new AlarmFixture(rulePath.toString(),
				"test");
		alarmFixture.setSeverity(Severity.HIGH);
		alarmFixture.setErrorText("bad");
		alarmFixture.setRequiringAcknowledgement(true);
		final Alarm alarm = alarmFixture.buildAlarm();

		context.checking(new EnhancedExpectations() {
			{
				oneOf(ruleOwner).clearAlarm(rulePath, "key1");
				never(ruleOwner).getMETechnologyAndBrand();
				allowing(ruleOwner).getLatestAlarm(rulePath, "key1");
				ret(alarm);
				never(ruleOwner).clearMatchingAlarms(with(any(DefinitionPath.class)),
						with(any(Filter.class)));
				allowing(ruleOwner).findLatestAlarm(with(any(Alarm.class)));
				retNull();
			}
		});
		operationalRule.clearAlarm(new KeyPair("key1"));
	}

	/**
	 * Wraps AlarmMatcher so an expected Alarm can be passed to with(...) in expectations,
	 * comparing the argument against this alarm instead of matching any Alarm.
	 */
	@Factory
	public static Matcher<Alarm> alarmEquals(Alarm alarm) {
		return new AlarmMatcher(alarm);
	}
}
