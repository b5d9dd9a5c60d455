/*
 * Unit tests drive AlarmActionExecutor against a mocked rule owner, configuration store and
 * definitions. They check which owner calls and operation executions follow from executeIfMatched,
 * addAction, deleteAction and possiblyExecuteDeferredStuff. init stubs the lookups that every test
 * shares: the store's root provider resolves actionPath to actionDefinition, and the rule
 * definition reports rulePath and its components. Each test then stubs the action list and the
 * ActionComponent it needs, builds the executor, and uses one, oneOf, two or never to state how
 * often the owner or an operation must be called. Deferred behaviour is tested by sleeping past a
 * 500 ms AlarmActiveCriterion before calling possiblyExecuteDeferredStuff, with a temporary
 * directory returned as the persisted-alarm directory.
 */
package test.quest.adk.configuration.alarmaction;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.alarmaction.AbstractCriterion;
import com.raldaro.adk.configuration.alarmaction.AbstractOperation;
import com.raldaro.adk.configuration.alarmaction.ActionInterface;
import com.raldaro.adk.configuration.alarmaction.AlarmActionExecutor;
import com.raldaro.adk.configuration.alarmaction.AlarmActiveCriterion;
import com.raldaro.adk.configuration.alarmaction.AlarmNameCriterion;
import com.raldaro.adk.configuration.alarmaction.DecreaseSeverityOperation;
import com.raldaro.adk.configuration.alarmaction.RunActionsAgainOperation;
import com.raldaro.adk.configuration.alarmaction.SetComparison;
import com.raldaro.adk.configuration.alarmaction.StopProcessingOperation;
import com.raldaro.adk.configuration.component.ActionComponent;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.component.RuleOperationalContentComponent;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.Filter;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * mock, checking and the assert methods are neither declared nor statically imported here, so they
 * come from MockBaseClass.
 */
public class AlarmActionExecutorTest extends MockBaseClass {
	private final Rule rule = mock(Rule.class);
	private final RuleOwner ruleOwner = mock(RuleOwner.class);
	/**
	 * Not final because tests 3 and 6 assign a new component before declaring their expectations.
	 * ret(actionComponent) reads the field when the expectation block runs, so an assignment made
	 * after that block would never reach the stub. By default the component has no criteria and no
	 * operations.
	 */
	private ActionComponent actionComponent = new ActionComponent("id", "action", 1, Collections.<AbstractCriterion> emptyList(), Collections.<AbstractOperation> emptyList());
	private final Definition ruleDefinition = mock(Definition.class, "ruleDefinition");
	private final ConfigurationStore configurationStore = mock(ConfigurationStore.class);
	private final DefinitionProvider rootDefinitionProvider = mock(DefinitionProvider.class, "rootDefinitionProvider");
	private final PersistentDefinition actionDefinition = mock(PersistentDefinition.class, "actionDefinition");
	/**
	 * init makes the root provider resolve this path back to actionDefinition, so the action can
	 * be looked up by path.
	 */
	private final DefinitionPath actionPath = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.ACTION, "action");
	/**
	 * The path names package "x" and rule "wow"; test 3 builds its AlarmNameCriterion value
	 * "x$wow" from these two names.
	 */
	private final DefinitionPath rulePath = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.PACKAGE, "x", DefinitionType.RULE, "wow");

	@Before
	public void init() {
		// Every clause here is allowing, so none of these calls is required. They only give each
		// test the same answers for the rule definition, the action definition and the owner's
		// entity name.
		checking(new EnhancedExpectations() {
			{
				allowing(configurationStore).getRootDefinition();
				ret(rootDefinitionProvider);

				allowing(actionDefinition).getDefinitionPath();
				ret(actionPath);

				allowing(rootDefinitionProvider).findDefinitionInHierarchy(actionPath);
				ret(actionDefinition);

				allowing(actionDefinition).getDisplayName();
				ret("Action");

				allowing(ruleDefinition).getDefinitionPath();
				ret(rulePath);
				allowing(ruleDefinition).getDefinitionType();
				ret(DefinitionType.RULE);
				// The rule definition returns empty content components and null for snoozes,
				// procedure-call override and acknowledgement, so the rule carries none of those
				// three components.
				allowing(ruleDefinition).getComponent(ComponentType.RULE_CONTENT);
				ret(new RuleContentComponent());
				allowing(ruleDefinition).getDisplayName();
				ret("wow");
				allowing(ruleDefinition).getComponent(ComponentType.RULE_OPERATIONAL_CONTENT);
				ret(new RuleOperationalContentComponent());
				allowing(ruleDefinition).getComponent(ComponentType.RULE_SNOOZES);
				retNull();
				allowing(ruleDefinition).getComponent(ComponentType.RULE_PROCEDURE_CALL_OVERRIDE);
				retNull();
				allowing(ruleDefinition).getComponent(ComponentType.RULE_ACKNOWLEDGEMENT);
				retNull();

				allowing(ruleOwner).getMonitoredEntityName();
				ret("me");
			}
		});
	}

	/**
	 * Uses the default component with no criteria and no operations. Passing true as the third
	 * argument of executeIfMatched must make the owner raise the list exactly once, with false and
	 * 1000 as the last two arguments.
	 */
	@Test
	public void testExecuteAlarmActions1() throws ADKException {
		List<Alarm> alarmList = new ArrayList<Alarm>();
		boolean raiseAlarms = true;
		boolean snoozeStateChanged = false;

		checking(new EnhancedExpectations() {
			{
				allowing(configurationStore).findDefinitionsByType(DefinitionType.ACTION);
				retList(actionDefinition);
				allowing(rootDefinitionProvider).findDefinitionComponent(actionPath, ComponentType.ACTION);
				ret(actionComponent);
			}
		});

		AlarmActionExecutor alarmActionExecutor = new AlarmActionExecutor(ruleOwner, configurationStore);

		Alarm alarm = new Alarm(ruleDefinition, AlarmType.RULE, Severity.HIGH, new KeyPair(), "", "bad", new Double(1.3), DataType.DOUBLE, "", 3030, null);

		checking(new EnhancedExpectations() {
			{
				// The expectation holds the same list object, so the alarm added after it is still
				// part of the argument that is matched when the call happens.
				oneOf(ruleOwner).raiseAlarms(rule, alarmList, false, 1000);
			}
		});

		alarmList.add(alarm);
		alarmActionExecutor.executeIfMatched(rule, alarmList, true, false, 1000L);
	}

	/**
	 * Same set-up as test 1, but with false as the third argument; raiseAlarms must then never be
	 * called.
	 */
	@Test
	public void testExecuteAlarmActions2() throws ADKException {
		List<Alarm> alarmList = new ArrayList<Alarm>();
		boolean raiseAlarms = false;
		boolean snoozeStateChanged = false;

		checking(new EnhancedExpectations() {
			{
				allowing(configurationStore).findDefinitionsByType(DefinitionType.ACTION);
				retList(actionDefinition);
				allowing(rootDefinitionProvider).findDefinitionComponent(actionPath, ComponentType.ACTION);
				ret(actionComponent);
			}
		});

		AlarmActionExecutor alarmActionExecutor = new AlarmActionExecutor(ruleOwner, configurationStore);

		Alarm alarm = new Alarm(ruleDefinition, AlarmType.RULE, Severity.HIGH, new KeyPair(), "", "bad", new Double(1.3), DataType.DOUBLE, "", 3030, null);

		checking(new EnhancedExpectations() {
			{
				never(ruleOwner).raiseAlarms(rule, alarmList, false, 1000);
			}
		});

		alarmList.add(alarm);
		alarmActionExecutor.executeIfMatched(rule, alarmList, false, false, 1000L);
	}

	@Test
	public void testExecuteAlarmActions3() throws ADKException {
		List<Alarm> alarmList = new ArrayList<Alarm>();
		boolean raiseAlarms = true;
		boolean snoozeStateChanged = false;
		// The action's single operation asks for the actions to run again after 3000 ms. Its name
		// criterion matches the rule's package and rule names, so the alarm qualifies.
		AbstractOperation runActionsAgainOperation = new RunActionsAgainOperation(3000);
		AbstractCriterion alarmNameCriterion = new AlarmNameCriterion(SetComparison.IN, "x$wow");
		this.actionComponent = new ActionComponent("id", "name", 0, CollectionUtils.createList(alarmNameCriterion), CollectionUtils.createList(runActionsAgainOperation));

		checking(new EnhancedExpectations() {
			{
				allowing(configurationStore).findDefinitionsByType(DefinitionType.ACTION);
				retList(actionDefinition);
				allowing(rootDefinitionProvider).findDefinitionComponent(actionPath, ComponentType.ACTION);
				ret(actionComponent);
			}
		});

		AlarmActionExecutor alarmActionExecutor = new AlarmActionExecutor(ruleOwner, configurationStore);

		// The alarm's time argument is 3000 here. The assertions below compare the run-again check
		// time against this value.
		Alarm alarm = new Alarm(ruleDefinition, AlarmType.RULE, Severity.HIGH, new KeyPair(), "", "bad", new Double(1.3), DataType.DOUBLE, "", 3000, null);
		alarmList.add(alarm);

		checking(new EnhancedExpectations() {
			{
				// The list is raised once. clearOperationalAlarm may happen any number of times
				// with any arguments, so the test does not depend on it.
				one(ruleOwner).raiseAlarms(rule, alarmList, false, 1000);
				allowing(ruleOwner).clearOperationalAlarm(with(any(OperationalRuleType.class)), with(any(KeyPair.class)));
			}
		});

		alarmList.add(alarm);
		alarmActionExecutor.executeIfMatched(rule, alarmList, true, false, 1000L);

		// The test accessor exposes the executor's pending run-again pairs. Exactly one pair is
		// expected for the matching alarm.
		Collection<AlarmActionExecutor.RuleAlarmPair> runAgainPairs = alarmActionExecutor.getTestAccessor().getRunAgainPairs();
		assertNotNull("Expected some RuleAlarmPairs", runAgainPairs);
		assertEquals("Expected one RuleAlarmPair", 1, runAgainPairs.size());
		AlarmActionExecutor.RuleAlarmPair ruleAlarmPair = runAgainPairs.iterator().next();
		// Worked bounds: the check time must be later than the alarm time of 3000. It also must
		// not lie more than 3000 ms before the current clock; for example, a check time of
		// now+3000 gives a difference of -3000, which passes.
		assertTrue("Wrong time in RuleAlarmPair", ruleAlarmPair.getTimeToCheckAt() > 3000);
		assertTrue("Wrong time in RuleAlarmPair", System.currentTimeMillis() - ruleAlarmPair.getTimeToCheckAt() <= 3000);
	}

	@Test
	public void testExecuteAlarmActions4() throws ADKException, IOException {
		// Scratch directory for persisted alarms, removed afterwards
		File dir = new File(File.createTempFile("test", null).getPath() + ".dir");
		dir.mkdir();

		try {
			checking(new EnhancedExpectations() {
				{
					allowing(configurationStore).findDefinitionsByType(DefinitionType.ACTION);
					retList(actionDefinition);
					// The action component lookup for actionPath is allowed exactly once, while
					// the only executor calls in this test are the constructor and deleteAction.
					one(rootDefinitionProvider).findDefinitionComponent(actionPath, ComponentType.ACTION);
					
					ret(actionComponent);
					// Deleting an action must clear the owner's alarms exactly once, through a
					// Filter that the test accepts with any value.
					one(ruleOwner).clearMatchingAlarms(with(any(Filter.class)));
					
					// The owner reports the scratch directory as its persisted-alarm directory, so
					// anything written there is removed in the finally block.
					allowing(ruleOwner).getPersistedAlarmsDir();
					ret(dir);
				}
			});

			AlarmActionExecutor alarmActionExecutor = new AlarmActionExecutor(ruleOwner, configurationStore);

			alarmActionExecutor.deleteAction(actionPath);

			// After the only configured action is deleted, the executor must hold zero actions.
			assertEquals("Expected no actions", 0, alarmActionExecutor.getTestAccessor().getActionCount());

		} finally {
			// Runs even when an expectation or assertion fails, so the temporary directory does
			// not outlive the test.
			FileUtils.deleteDirectoryAndContents(dir);
		}
	}

	@Test
	public void testExecuteAlarmActions5() throws ADKException {
		// A second action definition that is not in the store's action list; it reaches the
		// executor only through addAction.
		final PersistentDefinition actionDefinition2 = mock(PersistentDefinition.class, "actionDefinition2");
		final ActionComponent actionComponent2 = new ActionComponent("id2", "name2", 1, Collections.<AbstractCriterion> emptyList(), Collections.<AbstractOperation> emptyList());
		final DefinitionPath actionPath2 = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.ACTION, "action2");

		checking(new EnhancedExpectations() {
			{
				allowing(configurationStore).findDefinitionsByType(DefinitionType.ACTION);
				retList(actionDefinition);
				one(rootDefinitionProvider).findDefinitionComponent(actionPath, ComponentType.ACTION);
				ret(actionComponent);
				// Each call on actionDefinition2 and on its path is allowed exactly once, which
				// fixes how much addAction may query for one added action.
				one(actionDefinition2).getComponent(ComponentType.ACTION);
				ret(actionComponent2);
				one(actionDefinition2).getDefinitionPath();
				ret(actionPath2);

				one(rootDefinitionProvider).findDefinitionInHierarchy(actionPath2);
				ret(actionDefinition2);

				one(actionDefinition2).getDisplayName();
				ret("Action 2");

				one(rootDefinitionProvider).findDefinitionComponent(actionPath2, ComponentType.ACTION);
				ret(actionComponent2);
			}
		});

		AlarmActionExecutor alarmActionExecutor = new AlarmActionExecutor(ruleOwner, configurationStore);

		alarmActionExecutor.addAction(actionDefinition2);

		// One action comes from findDefinitionsByType at construction and one from addAction,
		// giving a count of 2.
		assertEquals("Expected 2 actions", 2, alarmActionExecutor.getTestAccessor().getActionCount());
	}

	@Test
	public void testExecuteAlarmActions6() throws ADKException {
		List<Alarm> alarmList = new ArrayList<Alarm>();
		Alarm alarm1 = new Alarm(ruleDefinition, AlarmType.RULE, Severity.NORMAL, new KeyPair(), "", "bad", new Double(1.3), DataType.DOUBLE, "", 3030, null);
		Alarm alarm2 = new Alarm(ruleDefinition, AlarmType.RULE, Severity.INFORMATION, new KeyPair(), "", "bad", new Double(1.3), DataType.DOUBLE, "", 3030, null);

		// A mocked operation lets the test capture which alarms the action is applied to.
		final AbstractOperation op = mock(AbstractOperation.class, "operation");
		this.actionComponent = new ActionComponent("id", "action", 1, Collections.<AbstractCriterion> emptyList(), CollectionUtils.createList(op));

		final List<Alarm> alarmsOperatedOn = new ArrayList<Alarm>();

		checking(new EnhancedExpectations() {
			{
				allowing(configurationStore).findDefinitionsByType(DefinitionType.ACTION);
				retList(actionDefinition);
				allowing(rootDefinitionProvider).findDefinitionComponent(actionPath, ComponentType.ACTION);
				ret(actionComponent);

				// The operation reports that it neither changes alarm state nor ignores severity
				// changes.
				allowing(op).isChangingAlarmState();
				retFalse();
				allowing(op).isIgnoringSeverityChange();
				retFalse();

				one(ruleOwner).clearOperationalAlarm(withAny(OperationalRuleType.class), withAny(KeyPair.class));
				one(ruleOwner).raiseAlarms(rule, alarmList, false, 1000L);
				
				// The operation must run exactly once. withCaptureAny records the alarm it is
				// given into alarmsOperatedOn.
				one(op).execute(withAny(ActionInterface.class), withCaptureAny(Alarm.class, alarmsOperatedOn), withAny(Rule.class), withAny(RuleOwner.class), withAny(KeyPair.class), withAny(AtomicBoolean.class));
			}
		});


		AlarmActionExecutor alarmActionExecutor = new AlarmActionExecutor(ruleOwner, configurationStore);

		alarmList.add(alarm1);
		alarmList.add(alarm2);
		alarmActionExecutor.executeIfMatched(rule, alarmList, true, false, 1000L);

		// Worked case: two alarms with severities NORMAL and INFORMATION go in, but only one
		// reaches the operation, and it must be the INFORMATION alarm.
		assertEquals("Expected 1 alarm", 1, alarmsOperatedOn.size());
		assertEquals("Wrong alarm operated on", alarmsOperatedOn.get(0).getSeverity(), Severity.INFORMATION);
	}

	@Test
	public void testExecuteAlarmActions7() throws ADKException {
		List<Alarm> alarmList = new ArrayList<Alarm>();
		Alarm alarm1 = new Alarm(ruleDefinition, AlarmType.RULE, Severity.NORMAL, new KeyPair("a"), "", "bad", new Double(1.3), DataType.DOUBLE, "", 3030, null);
		Alarm alarm2 = new Alarm(ruleDefinition, AlarmType.RULE, Severity.INFORMATION, new KeyPair("b"), "", "bad", new Double(1.3), DataType.DOUBLE, "", 3030, null);

		// The first action stops further processing. The second action's mocked operation must
		// then never execute.
		final AbstractOperation op1 = new StopProcessingOperation();
		final AbstractOperation op2 = mock(AbstractOperation.class, "neverOperation");

		final PersistentDefinition actionDefinition2 = mock(PersistentDefinition.class, "actionDefinition2");
		final DefinitionPath actionPath2 = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.ACTION, "action2");

		// A local component hides the field, so this test's stubs return a component holding
		// StopProcessingOperation rather than the field's default.
		final ActionComponent actionComponent = new ActionComponent("id", "action", 1, Collections.<AbstractCriterion> emptyList(), CollectionUtils.createList(op1));
		final ActionComponent actionComponent2 = new ActionComponent("id2", "action2", 1, Collections.<AbstractCriterion> emptyList(), CollectionUtils.createList(op2));

		final List<Alarm> alarmsOperatedOn = new ArrayList<Alarm>();

		checking(new EnhancedExpectations() {
			{
				allowing(configurationStore).findDefinitionsByType(DefinitionType.ACTION);
				// The store lists the two actions in this order, so the stop operation belongs to
				// the first action returned.
				retList(actionDefinition, actionDefinition2);
				allowing(rootDefinitionProvider).findDefinitionComponent(actionPath, ComponentType.ACTION);
				ret(actionComponent);

				allowing(rootDefinitionProvider).findDefinitionComponent(actionPath2, ComponentType.ACTION);
				ret(actionComponent2);

				allowing(actionDefinition2).getDefinitionPath();
				ret(actionPath2);

				allowing(rootDefinitionProvider).findDefinitionInHierarchy(actionPath2);
				ret(actionDefinition2);

				allowing(actionDefinition2).getDisplayName();
				ret("action two");

				allowing(op2).isChangingAlarmState();
				retFalse();

				one(ruleOwner).clearOperationalAlarm(withAny(OperationalRuleType.class), withAny(KeyPair.class));
				one(ruleOwner).raiseAlarms(rule, alarmList, false, 1000L);
				
				// Declaring never with a capture list asserts that the second action's operation
				// is skipped for both alarms.
				never(op2).execute(withAny(ActionInterface.class), withCaptureAny(Alarm.class, alarmsOperatedOn), withAny(Rule.class), withAny(RuleOwner.class), withAny(KeyPair.class),
						withAny(AtomicBoolean.class));
			}
		});

		AlarmActionExecutor alarmActionExecutor = new AlarmActionExecutor(ruleOwner, configurationStore);

		alarmList.add(alarm1);
		alarmList.add(alarm2);
		alarmActionExecutor.executeIfMatched(rule, alarmList, true, false, 1000L);


		// Send them back with different severities
		Alarm alarm1b = new Alarm(ruleDefinition, AlarmType.RULE, Severity.HIGH, new KeyPair("a"), "", "bad", new Double(1.3), DataType.DOUBLE, "", 3030, null);
		Alarm alarm2b = new Alarm(ruleDefinition, AlarmType.RULE, Severity.LOW, new KeyPair("b"), "", "bad", new Double(1.3), DataType.DOUBLE, "", 3030, null);

		alarmList.clear();
		alarmList.add(alarm1b);
		alarmList.add(alarm2b);

		// New expectations for the second pass. The owner must raise the changed list once more,
		// and the second operation's never clause from the first block still applies.
		checking(new EnhancedExpectations() {
			{
				one(ruleOwner).raiseAlarms(rule, alarmList, false, 1000L);
				allowing(ruleOwner).clearOperationalAlarm(withAny(OperationalRuleType.class), withAny(KeyPair.class));
			}
		});

		alarmActionExecutor.executeIfMatched(rule, alarmList, true, false, 1000L);

	}

	@Test
	public void testExecuteAlarmActions8() throws ADKException, IOException {
		long time = System.currentTimeMillis();
		List<Alarm> alarmList = new ArrayList<Alarm>();
		Alarm alarm1 = new Alarm(ruleDefinition, AlarmType.RULE, Severity.LOW, new KeyPair("a"), "", "bad", new Double(1.3), DataType.DOUBLE, "", time, null);
		Alarm alarm2 = new Alarm(ruleDefinition, AlarmType.RULE, Severity.INFORMATION, new KeyPair("b"), "", "bad", new Double(1.3), DataType.DOUBLE, "", time, null);

		// The action matches only alarms that have been active for 500 ms, so nothing operates at
		// the first pass and the check is deferred.
		AbstractCriterion crit = new AlarmActiveCriterion(500);
		// Unnamed mock operation, so it is told apart only by its type in expectation failures.
		final AbstractOperation op = mock(AbstractOperation.class);
		final ActionComponent actionComponent = new ActionComponent("id", "action", 1, CollectionUtils.createList(crit), CollectionUtils.createList(op));
		final List<Alarm> alarmsOperatedOn = new ArrayList<Alarm>();

		// Scratch directory for persisted alarms, removed afterwards
		File dir = new File(File.createTempFile("test", null).getPath() + ".dir");
		dir.mkdir();

		try {
			checking(new EnhancedExpectations() {
				{
					allowing(configurationStore).findDefinitionsByType(DefinitionType.ACTION);
					retList(actionDefinition);
					allowing(rootDefinitionProvider).findDefinitionComponent(actionPath, ComponentType.ACTION);
					ret(actionComponent);

					// Exactly one raise is expected over the whole test, with 1000 as the last
					// argument and any rule, list and flag.
					one(ruleOwner).raiseAlarms(withAny(Rule.class), withAny(List.class), withAnyBoolean(), with(1000L));

					allowing(op).isChangingAlarmState();
					retFalse();
					allowing(op).isIgnoringSeverityChange();
					retFalse();
					allowing(ruleOwner).getPersistedAlarmsDir();
					ret(dir);
				}
			});

			AlarmActionExecutor alarmActionExecutor = new AlarmActionExecutor(ruleOwner, configurationStore);
			alarmList.add(alarm1);
			alarmList.add(alarm2);
			alarmActionExecutor.executeIfMatched(rule, alarmList, true, false, 1000L);

			time = System.currentTimeMillis();
			// Send them back with different severities
			Alarm alarm1b = new Alarm(ruleDefinition, AlarmType.RULE, Severity.HIGH, new KeyPair("a"), "", "bad b", new Double(1.3), DataType.DOUBLE, "", time, null);
			Alarm alarm2b = new Alarm(ruleDefinition, AlarmType.RULE, Severity.LOW, new KeyPair("b"), "", "bad b", new Double(1.3), DataType.DOUBLE, "", time, null);

			alarmList.clear();
			alarmList.add(alarm1b);
			alarmList.add(alarm2b);

			checking(new EnhancedExpectations() {
				{
					// Each original alarm must be looked up exactly once when the deferred check
					// runs. The owner answers with its updated version.
					one(ruleOwner).findExistingAlarm(alarm1);
					ret(alarm1b);
					one(ruleOwner).findExistingAlarm(alarm2);
					ret(alarm2b);

					allowing(ruleOwner).clearOperationalAlarm(withAny(OperationalRuleType.class), withAny(KeyPair.class));

					// After the delay, both alarms satisfy the 500 ms criterion, so the operation
					// must run exactly twice.
					two(op).execute(withAny(ActionInterface.class), withCaptureAny(Alarm.class, alarmsOperatedOn), withAny(Rule.class), withAny(RuleOwner.class), withAny(KeyPair.class),
							withAny(AtomicBoolean.class));
				}
			});

			// Sleeping 550 ms puts both alarms past the 500 ms active threshold before the
			// deferred check.
			TimeUtils.deepSleep(550);
			time = System.currentTimeMillis();
			// The deferred check is what triggers the two lookups and two operation executions
			// declared above.
			alarmActionExecutor.possiblyExecuteDeferredStuff(true);
		} finally {
			FileUtils.deleteDirectoryAndContents(dir);
		}
	}

	@Test
	public void testDeferredSeverityChangeIsRaised() throws ADKException, IOException {
		// A check-later pair becomes due and its action lowers the severity: the changed alarm
		// must be raised to the owner.
		final Alarm alarm = new Alarm(ruleDefinition, AlarmType.RULE, Severity.HIGH, new KeyPair("a"), "", "bad", new Double(1.3), DataType.DOUBLE, "", System.currentTimeMillis(), null);
		// Matches only after 500 ms active and lowers severity to LOW, so the severity change can
		// happen only during the deferred check.
		final ActionComponent actionComponent = new ActionComponent("id", "action", 1, CollectionUtils.<AbstractCriterion> createList(new AlarmActiveCriterion(500)),
				CollectionUtils.<AbstractOperation> createList(new DecreaseSeverityOperation(Severity.LOW)));
		// Scratch persisted-alarm directory, deleted in the finally block.
		File dir = new File(File.createTempFile("test", null).getPath() + ".dir");
		dir.mkdir();
		try {
			checking(new EnhancedExpectations() {
				{
					allowing(configurationStore).findDefinitionsByType(DefinitionType.ACTION);
					retList(actionDefinition);
					allowing(rootDefinitionProvider).findDefinitionComponent(actionPath, ComponentType.ACTION);
					ret(actionComponent);
					allowing(ruleOwner).getPersistedAlarmsDir();
					ret(dir);
					// The owner returns the same alarm object, so the severity change made during
					// the deferred run is visible on alarm itself.
					allowing(ruleOwner).findExistingAlarm(alarm);
					ret(alarm);
					allowing(ruleOwner).clearOperationalAlarm(withAny(OperationalRuleType.class), withAny(KeyPair.class));
					// Arguments are evaluated when the expectation is declared, so the raise must
					// carry a one-element list with this alarm and the time it was last raised,
					// read at that point.
					one(ruleOwner).raiseAlarms(rule, CollectionUtils.createList(alarm), false, alarm.getTimeLastRaised());
				}
			});
			AlarmActionExecutor alarmActionExecutor = new AlarmActionExecutor(ruleOwner, configurationStore);
			// false as the third argument means this call raises nothing. The single expected
			// raise must therefore come from the deferred run.
			alarmActionExecutor.executeIfMatched(rule, CollectionUtils.createList(alarm), false, false, 1000L);
			TimeUtils.deepSleep(550);
			alarmActionExecutor.possiblyExecuteDeferredStuff(true);
			// The deferred DecreaseSeverityOperation must have changed the alarm from HIGH to LOW.
			assertEquals("Wrong severity", Severity.LOW, alarm.getSeverity());
		} finally {
			FileUtils.deleteDirectoryAndContents(dir);
		}
	}
}
