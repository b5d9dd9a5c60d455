/*
 * Tests how a Procedure uses its trigger-alarm configurations to decide, per alarm, whether to ask
 * its ProcedureOwner to spawn it. A jMock context stands in for the owner and its event service.
 * before() records the calls made while two procedures are built from definitions that
 * createProcedureDefinition assembles. Each test then adds spawnProcedure expectations and feeds
 * alarms to the procedure's TriggerAlarmsHandler, either through checkAlarm or handleEvent
 * directly, or through MEAlarms and TestEventService. Alarm paths join a monitored entity path
 * with the rule's package-relative path. The owner reports me2 and a HOSTED_BY relationship to
 * me1, so the tests expect alarms raised under me1 to match and alarms raised under me2 not to.
 */
package test.quest.adk.runtime.procedure;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.component.ProcedureLTHComponent;
import com.raldaro.adk.configuration.component.ProcedureScheduleComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Relationship;
import com.raldaro.adk.configuration.component.RelationshipType;
import com.raldaro.adk.configuration.component.RuleProcedureCallOverrideComponent;
import com.raldaro.adk.configuration.component.TriggerAlarmConfiguration;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.AbstractTransaction;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmOwner;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.data.alarm.DataPersister;
import com.raldaro.adk.data.alarm.MEAlarms;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.Procedure.ProcedureTestAccessor;
import com.raldaro.adk.runtime.procedure.Procedure.TriggerAlarmsHandler;
import com.raldaro.adk.runtime.procedure.ProcedureDefinition;
import com.raldaro.adk.runtime.procedure.ProcedureOwner;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.runtime.service.event.ADKEvent;
import com.raldaro.adk.runtime.service.event.ADKEventException;
import com.raldaro.adk.runtime.service.event.ADKEventHandler;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.event.EventType;
import com.raldaro.adk.util.security.Role;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jmock.Expectations;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.AlarmFixture;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Test the triggering of Procedures from Alarm events.
 */
public class TriggerAlarmTest extends MockBaseClass {

    /**
     * Names shared by the paths and mock answers below. The owner answers ME2_NAME, and its
     * relationship list holds only ME1_NAME.
     */
    private static final String PKG1_NAME = "pkg1";
    private static final String PROC1_NAME = "proc1";
    private static final String PROC2_NAME = "proc2";
    private static final String RULE1_NAME = "rule1";
    private static final String ME1_NAME = "me1";
    private static final String ME2_NAME = "me2";
    /**
     * The same type is used in every trigger configuration and in every getRelationships
     * expectation, so the two must stay equal for the mocked relationship lookups to be met.
     */
    private static final RelationshipType RELATIONSHIP_TYPE = RelationshipType.HOSTED_BY;
    private static final Severity SEVERITY = Severity.HIGH;
    /**
     * Provider handed to every Procedure built by createProcedure.
     */
    private static final DefinitionProvider defProv = new DefinitionProvider(null, DefinitionType.AGENT, null);
    /**
     * The package-relative part of this path is appended under me1Path or me2Path to build each
     * alarm's path.
     */
    private static final DefinitionPath rule1Path = new DefinitionPath("/AGENT/PACKAGE=" + PKG1_NAME + "/RULE=" + RULE1_NAME);
    private static final DefinitionPath me1Path = new DefinitionPath("/AGENT/MONITORED_ENTITY=" + ME1_NAME);
    private static final DefinitionPath me2Path = new DefinitionPath("/AGENT/MONITORED_ENTITY=" + ME2_NAME);
    /**
     * The only trigger of procedure1. It asks for HIGH on a severity match, so testMatchesOnMatch
     * expects a HIGH alarm from me1 to spawn once.
     */
    private static final TriggerAlarmConfiguration triggerConfig1 =
        new TriggerAlarmConfiguration(rule1Path, RELATIONSHIP_TYPE, SEVERITY, ExecuteMode.ON_SEVERITY_MATCH);
    /**
     * Both change-mode configs go to procedure2. Together they let testMatchesOnChange expect a
     * spawn on HIGH and a later spawn on MEDIUM.
     */
    private static final TriggerAlarmConfiguration triggerConfig2 =
        new TriggerAlarmConfiguration(rule1Path, RELATIONSHIP_TYPE, Severity.HIGH, ExecuteMode.ON_SEVERITY_CHANGE);
    private static final TriggerAlarmConfiguration triggerConfig3 =
        new TriggerAlarmConfiguration(rule1Path, RELATIONSHIP_TYPE, Severity.MEDIUM, ExecuteMode.ON_SEVERITY_CHANGE);

    private Procedure procedure1;
    private Procedure procedure2;
    private ProcedureOwner procOwner;
    private ProcedureTestAccessor procAccessor1;
    private ProcedureTestAccessor procAccessor2;
    private EventService eventService;
    /**
     * Shared with the MEAlarms built in testExecute. before() allows any number of
     * commitTransaction calls on it.
     */
    private DataService dataService = mock(DataService.class);
    private SSRService ssrService = mock(SSRService.class);
    /**
     * Used only to build MEAlarms in testExecute.
     */
    private AlarmOwner alarmOwner = new TestAlarmOwner();

    /**
     * Passed to MEAlarms.raise in testExecute, where its definition path decides which entity the
     * raised alarm belongs to.
     */
    private final Rule rule = mock(Rule.class);

	private DataPersister alarmPersister = mock(DataPersister.class);

    /**
     * AlarmOwner with fixed answers: entity name "Test", SSR disabled, no rule runtime definition,
     * and every callback a no-op. MEAlarms can therefore run without side effects on an owner.
     */
    private static class TestAlarmOwner implements AlarmOwner {
        @Override
        public String getMonitoredEntityName() {
            return "Test";
        }

        @Override
        public boolean isSSREnabled() {
            return false;
        }

        @Override
        public void severityChanged(final Severity maxSeverity, final long timestamp, final boolean commitState) {
        }

        @Override
        public RuntimeDefinition findRuleRuntimeDefinition(final DefinitionPath rulePath) {
            return null;
        }

        @Override
        public void setPreviousSeverityForRule(final Alarm pAlarm) {
        }

        @Override
        public void alarmCleared(final Alarm pAlarm) {
        }

        @Override
        public void alarmDeleted(final Alarm pAlarm) {
        }

        @Override
        public void alarmConditionCleared(final Alarm pAlarm) {
        }

    }

    /**
     * Initialize the objects.
     * @throws ADKException if there is an error
     */
    @Before
    public void before() throws ADKException {
        // Rebuilt before every test, so expectation counts in one test never carry into another.
        procOwner = context.mock(ProcedureOwner.class);
        assertNotNull("Procedure owner is null:", procOwner);

        eventService = context.mock(EventService.class);

        // The counts cover building both procedures in order. Each build asks once for the entity
        // name and the event service, and registers one handler, so each of those appears twice.
        // getRelationships appears three times, one per trigger config: one for procedure1 plus
        // two for procedure2. testManyAlarms makes the same one-call-per-config pairing.
        context.checking(new EnhancedExpectations() {
            {
                two(procOwner).getMonitoredEntityName();
                will(returnValue(ME2_NAME));
                three(procOwner).getRelationships(RELATIONSHIP_TYPE);
                will(returnValue(Collections.singletonList(new Relationship(ME1_NAME, RELATIONSHIP_TYPE))));
                two(procOwner).getEventService();
                will(returnValue(eventService));
                two(eventService).registerEventHandler(with(any(TriggerAlarmsHandler.class)),
                                                       with(same(EventType.ALARM_EVENT)));
                allowing(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });

        // Both procedures are built after the expectations above are recorded, because their
        // constructors make the recorded calls.
        procedure1 = createProcedure(PKG1_NAME, PROC1_NAME, triggerConfig1);
        assertNotNull("Procedure 1 is null:", procedure1);
        procAccessor1 = procedure1.getTestAccessorForProcedure();
        assertNotNull("Procedure accessor 1 is null:", procAccessor1);

        procedure2 = createProcedure(PKG1_NAME, PROC1_NAME, triggerConfig2, triggerConfig3); // Note Procedure 1 name used
        assertNotNull("Procedure 2 is null:", procedure2);
        procAccessor2 = procedure2.getTestAccessorForProcedure();
        assertNotNull("Procedure accessor 2 is null:", procAccessor2);
    }

    /**
     * @param pkgName the package name
     * @param procName the procedure name
     * @param triggerAlarms an array of Trigger alarm configurations
     * @return procedure
     * @throws ADKException if there is an error
     */
    private Procedure createProcedure(final String pkgName, final String procName,
                                      final TriggerAlarmConfiguration... triggerAlarms)
        throws ADKException {
        // The definition carries the trigger configs inside its content component, which is where
        // the Procedure reads them from.
        final PersistentDefinition procDefn = createProcedureDefinition(pkgName, procName, triggerAlarms);
        assertNotNull("Procedure definition is null:", procDefn);

        return new Procedure(new ProcedureDefinition(new DefinitionProvider(), procDefn), procOwner, defProv);
    }

    /**
     * Test that alarms match the configuration.
     * @throws ADKException if there is an error
     */
    @Test
    public void testMatchesOnMatch() throws ADKException {

        // procedure1 holds a single ON_SEVERITY_MATCH config for HIGH.
        final TriggerAlarmsHandler alarmHandler = procAccessor1.getTriggerAlarmsHandler();
        assertNotNull("Trigger alarm handler is null:", alarmHandler);

        // The alarm sits under me1, the entity related to the owner, so it is the case expected to
        // match.
        DefinitionPath alarmPath = new DefinitionPath(me1Path, rule1Path.createPackageRelativePath());
        Alarm alarm = new Alarm(AlarmFixture.createRuleDefinition(alarmPath.toString(), "test", null, false, false),
            AlarmType.RULE, SEVERITY, null, "Unit test", 4.4D, DataType.DOUBLE);

        // Exactly one spawn is allowed, stamped with this alarm's first-raised time. A second
        // spawn from the repeat check below would break the expectation.
        checking(new Expectations() {
            {
                oneOf(procOwner).spawnProcedure(procedure1, alarm.getTimeFirstRaised());
            }
        });
        assertTrue("Trigger alarm handler doesn't match alarm: " + alarm + ":", alarmHandler.checkAlarm(alarm));
        // The same alarm again must not spawn the procedure
        checking(new Expectations() {
            {
                never(procOwner).spawnProcedure(procedure2, alarm.getTimeFirstRaised());
            }
        });

        assertFalse("Trigger alarm handler matched the same alarm: " + alarm + ":", alarmHandler.checkAlarm(alarm));

        // Severity.values()[SEVERITY.ordinal() - 1] picks the constant just before HIGH in enum
        // order, so HIGH must not be the first constant. Since it differs from the configured
        // HIGH, the match-mode config rejects it.
        final Alarm alarm2 =
            new Alarm(AlarmFixture.createRuleDefinition(alarmPath.toString(), "test", null, false, false),
                AlarmType.RULE, Severity.values()[SEVERITY.ordinal() - 1], null, "Unit test", 4.4D, DataType.DOUBLE);
        assertFalse("Trigger alarm handler matches alarm: " + alarm2 + ":", alarmHandler.checkAlarm(alarm2));

        // Under me2 the alarm belongs to the owner's own entity, not the HOSTED_BY-related me1, so
        // it is expected not to match even at HIGH.
        alarmPath = new DefinitionPath(me2Path, rule1Path.createPackageRelativePath());

        final Alarm alarm3 = new Alarm(AlarmFixture.createRuleDefinition(alarmPath.toString(), "test", null,
            false, false), AlarmType.RULE, SEVERITY, null, "Unit test", 4.4D, DataType.DOUBLE);
        assertFalse("Trigger alarm handler matches alarm: " + alarm3 + ":", alarmHandler.checkAlarm(alarm3));

    }

    /**
     * Test that the procedure responds when the content is applied.
     * @throws ADKException if there is an error
     */
    @Test
    public void testListener() throws ADKException {
        TriggerAlarmsHandler alarmHandler = procAccessor1.getTriggerAlarmsHandler();
        assertNotNull("Trigger alarm handler is null:", alarmHandler);

        // Building a procedure with no trigger configs asks only for the entity name. No
        // relationship lookup or handler registration is expected for it.
        context.checking(new Expectations() {
            {
                oneOf(procOwner).getMonitoredEntityName();
                will(returnValue(ME2_NAME));

            }
        });

        final Procedure proc = createProcedure(PKG1_NAME, PROC2_NAME);
        assertNotNull("Procedure is null:", proc);
        ProcedureTestAccessor pa = proc.getTestAccessorForProcedure();
        assertNotNull("Procedure accessor is null:", pa);
        alarmHandler = pa.getTriggerAlarmsHandler();
        // With an empty config list no TriggerAlarmsHandler is created.
        assertNull("Trigger alarm handler is not null:", alarmHandler);

        // The runtime definition is given the same empty content that is applied next.
        procedure1.getRuntimeDefinition().setComponent(new ProcedureContentComponent());
        // Applying content with no trigger configs is expected to fetch the event service and
        // deregister the existing handler once.
        context.checking(new Expectations() {
            {
                oneOf(procOwner).getEventService();
                will(returnValue(eventService));
                oneOf(eventService).deregisterEventHandler(with(any(TriggerAlarmsHandler.class)));
                oneOf(procOwner).getMonitoredEntityName();

            }
        });

        procedure1.applyConfiguration(new ProcedureContentComponent());
        alarmHandler = procAccessor1.getTriggerAlarmsHandler();
        assertNull("Trigger alarm handler is not null:", alarmHandler);
    }

    /**
     * Test that many alarms are handled.
     * @throws ADKException if there is an error
     */
    @Test
    public void testManyAlarms() throws ADKException {
        // One match-mode config per Severity constant, so the count follows the size of the enum.
        final Collection<TriggerAlarmConfiguration> alarms = new ArrayList<TriggerAlarmConfiguration>();

        for (final Severity sev : Severity.values()) {
            alarms.add(new TriggerAlarmConfiguration(rule1Path, RELATIONSHIP_TYPE, sev, ExecuteMode.ON_SEVERITY_MATCH));
        }

        context.checking(new Expectations() {
            {
                oneOf(procOwner).getMonitoredEntityName();
                will(returnValue(ME2_NAME));

                // One relationship lookup per config, in step with the count checked in before().
                for (int i = 0; i < alarms.size(); i++) {
                    oneOf(procOwner).getRelationships(RELATIONSHIP_TYPE);
                    will(returnValue(Collections.singletonList(new Relationship(ME1_NAME, RELATIONSHIP_TYPE))));
                }

                oneOf(procOwner).getEventService();
                will(returnValue(eventService));
                oneOf(eventService).registerEventHandler(with(any(TriggerAlarmsHandler.class)),
                                                         with(same(EventType.ALARM_EVENT)));
            }
        });

        final Procedure proc = createProcedure(PKG1_NAME, PROC1_NAME, alarms.toArray(new TriggerAlarmConfiguration[alarms.size()]));
        assertNotNull("Procedure is null:", proc);
        ProcedureTestAccessor pa = proc.getTestAccessorForProcedure();
        assertNotNull("Procedure accessor is null:", pa);
        TriggerAlarmsHandler alarmHandler = pa.getTriggerAlarmsHandler();
        assertNotNull("Trigger alarm handler is null:", alarmHandler);

        DefinitionPath alarmPath = new DefinitionPath(me1Path, rule1Path.createPackageRelativePath());

        checking(new Expectations() {
            {
                // allowing, not oneOf, because every loop pass may spawn. 7L matches the last
                // argument given to each Alarm below.
                allowing(procOwner).spawnProcedure(proc, 7L);
            }
        });

        // Each pass builds a fresh alarm. Every pass is expected to match, unlike the repeated
        // alarm in testMatchesOnMatch.
        for (TriggerAlarmConfiguration alarmConfig : alarms) {
            Alarm alarm =
                new Alarm(AlarmFixture.createRuleDefinition(alarmPath.toString(), null, null, false, false),
                    AlarmType.RULE, null, 7L);
            assertTrue("Trigger alarm configuration can't be matched: " + alarmConfig + ":",
                       alarmHandler.checkAlarm(alarm));
        }
    }

    /**
     * Test that the procedure only executes for the correct Monitored Entity and Severity changes.
     * @throws ADKException if there is an error
     */
    @Test
    public void testExecute() throws ADKException {
        TriggerAlarmsHandler alarmHandler = procAccessor1.getTriggerAlarmsHandler();
        assertNotNull("Trigger alarm handler is null:", alarmHandler);

        // MEAlarms sends the events it fires through TestEventService, which hands them straight
        // to procedure1's handler. Raising an alarm therefore reaches the handler without a real
        // event service.
        MEAlarms meAlarms = new MEAlarms(new TestEventService(alarmHandler), dataService, ssrService, alarmOwner,
            alarmPersister);

        DefinitionPath alarmPath = new DefinitionPath(me1Path, rule1Path.createPackageRelativePath());
        Alarm alarm = new Alarm(AlarmFixture.createRuleDefinition(alarmPath.toString(), "test", null, false, false),
                                AlarmType.RULE, SEVERITY, null, "Unit test", 4.4D, DataType.DOUBLE);

        // oneOf bounds the whole test to a single spawn, covering both the event fired by the
        // first raise and the direct handleEvent call after it.
        context.checking(new EnhancedExpectations() {
            {
                oneOf(procOwner).spawnProcedure(with(any(Procedure.class)), with(any(Long.class)));
                allowing(procOwner).getMonitoredEntityName();
                will(returnValue(me1Path));

                allowing(rule).isEventRule();
                retFalse();

                allowing(rule).isRequiringAcknowledgement();
                retFalse();

                // Two calls match the two raises that use alarmPath; the third raise gets its own
                // expectation below.
                two(rule).getDefinitionPath();
                ret(alarmPath);
            }
        });

        // Check it happens
        meAlarms.raise(rule, alarm, false);
        alarmHandler.handleEvent(new ADKEvent("me1", EventType.ALARM_EVENT, alarm));

        // A severity one step below HIGH, raised on the same rule path, so it no longer satisfies
        // the HIGH match.
        alarm =
            new Alarm(AlarmFixture.createRuleDefinition(alarmPath.toString(), "test", null, false, false),
                AlarmType.RULE, Severity.values()[SEVERITY.ordinal() - 1], null, "Unit test", 4.4D, DataType.DOUBLE);
        meAlarms.raise(rule, alarm, false);

        // Check it doesn't happen
        context.checking(new Expectations() {
            {
                // Spawning again would exceed the earlier oneOf as well as break this never.
                never(procOwner).spawnProcedure(with(any(Procedure.class)), with(any(Long.class)));
            }
        });

        alarmHandler.handleEvent(new ADKEvent("me1", EventType.ALARM_EVENT, alarm));

        // Under me2 the alarm is on the owner's own entity rather than the related one.
        DefinitionPath alarmPath2 = new DefinitionPath(me2Path, rule1Path.createPackageRelativePath());

        context.checking(new EnhancedExpectations() {
            {
                // Answers the third raise, so MEAlarms files this alarm under me2.
                oneOf(rule).getDefinitionPath();
                ret(alarmPath2);
            }
        });

        alarm =
            new Alarm(AlarmFixture.createRuleDefinition(alarmPath2.toString(), "test", null, false, false),
                AlarmType.RULE, SEVERITY, null, "Unit test", 4.4D, DataType.DOUBLE);
        meAlarms.raise(rule, alarm, false);

        // Check it doesn't happen
        context.checking(new Expectations() {
            {
                never(procOwner).spawnProcedure(with(any(Procedure.class)), with(any(Long.class)));
            }
        });

        alarmHandler.handleEvent(new ADKEvent("me2", EventType.ALARM_EVENT, alarm));
    }

    /**
     * Test matching on change configuration.
     * @throws Exception if there is an error
     */
    @Test
    public void testMatchesOnChange() throws Exception {
        // procedure2 holds the HIGH and MEDIUM ON_SEVERITY_CHANGE configs.
        TriggerAlarmsHandler alarmHandler = procAccessor2.getTriggerAlarmsHandler();
        assertNotNull("Trigger alarm handler is null:", alarmHandler);

        DefinitionPath alarmPath = new DefinitionPath(me1Path, rule1Path.createPackageRelativePath());
        Alarm alarm = new Alarm(AlarmFixture.createRuleDefinition(alarmPath.toString(), "test", null, false, false),
            AlarmType.RULE, SEVERITY, null, "Unit test", 4.4D, DataType.DOUBLE);

        // The first HIGH alarm counts as a change and is expected to spawn once.
        checking(new Expectations() {
            {
                oneOf(procOwner).spawnProcedure(procedure2, alarm.getTimeFirstRaised());
            }
        });
        assertTrue("Trigger alarm handler doesn't match alarm: " + alarm + ":", alarmHandler.checkAlarm(alarm));

        checking(new Expectations() {
            {
                never(procOwner).spawnProcedure(procedure2, alarm.getTimeFirstRaised());
            }
        });
        assertFalse("Trigger alarm handler matched the same alarm: " + alarm + ":", alarmHandler.checkAlarm(alarm));

        // A different alarm with an unchanged severity should not match
        final Alarm alarm2 =
            new Alarm(AlarmFixture.createRuleDefinition(alarmPath.toString(), "test", null, false, false),
                AlarmType.RULE, SEVERITY, null, "Unit test", 4.4D, DataType.DOUBLE);
        assertFalse("Trigger alarm handler matches alarm: " + alarm2 + ":", alarmHandler.checkAlarm(alarm2));

        // Now should match
        final Alarm alarm3 =
            new Alarm(AlarmFixture.createRuleDefinition(alarmPath.toString(), "test", null, false, false),
                AlarmType.RULE, Severity.MEDIUM, null, "Unit test", 4.4D, DataType.DOUBLE);
        checking(new Expectations() {
            {
                oneOf(procOwner).spawnProcedure(procedure2, alarm3.getTimeFirstRaised());
            }
        });
        assertTrue("Trigger alarm handler didn't match the alarm: " + alarm3 + ":", alarmHandler.checkAlarm(alarm3));

        // Should not spawn the procedure because the override is set
        final Definition ruleDefinition =
            AlarmFixture.createRuleDefinition(alarmPath.toString(), "test", null, false, false);
        ruleDefinition.setComponent(new RuleProcedureCallOverrideComponent(true));
        final Alarm alarm4 = new Alarm(ruleDefinition, AlarmType.RULE, Severity.HIGH, null, "Unit test", 4.4D,
                DataType.DOUBLE);
        checking(new Expectations() {
            {
                never(procOwner).spawnProcedure(procedure2, alarm4.getTimeFirstRaised());
            }
        });
        assertFalse("Trigger alarm handler matches the alarm: " + alarm4 + ":", alarmHandler.checkAlarm(alarm4));

        // The me2 case is checked last, after the handler has seen several severities under me1.
        alarmPath = new DefinitionPath(me2Path, rule1Path.createPackageRelativePath());

        final Alarm alarm5 = new Alarm(AlarmFixture.createRuleDefinition(alarmPath.toString(), "test", null, false,
            false), AlarmType.RULE, SEVERITY, null, "Unit test", 4.4D, DataType.DOUBLE);
        assertFalse("Trigger alarm handler matches alarm: " + alarm5 + ":", alarmHandler.checkAlarm(alarm5));

    }

    /**
     * Passes fired events straight to the given handler; registration calls are ignored.
     */
    class TestEventService implements EventService {
        AtomicInteger highest = new AtomicInteger();
        /**
         * The single handler that receives every fired event, whatever type the event is.
         */
        private final ADKEventHandler eventHandler;

        public TestEventService(final ADKEventHandler pADKEventHandler) {
            eventHandler = pADKEventHandler;
        }

        @Override
        public void deregisterEventHandler(final ADKEventHandler handler, final EventType type) {
        }

        @Override
        public void deregisterEventHandler(final ADKEventHandler handler) {
        }

        /**
         * Delivers synchronously on the caller's thread. A checked ADKEventException becomes a
         * test failure instead of propagating.
         */
        @Override
        public void fireEvent(final ADKEvent event) {
            try {
                eventHandler.handleEvent(event);
            } catch (final ADKEventException exception) {
                fail("Failed due to " + exception);
            }
        }

        /**
         * Registration is a no-op, since delivery always goes to the handler given to the
         * constructor.
         */
        @Override
        public void registerEventHandler(final ADKEventHandler handler, final EventType type) {
        }

        @Override
        public void registerEventHandler(final ADKEventHandler handler, final List<EventType> types) {
        }

        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }

    }

    /**
     * @param pkgName the package name
     * @param procName the Procedure name
     * @param triggerAlarms an array of triggered alarms
     * @return Procedure Definition
     * @throws ADKException if there is an error
     */
    private static PersistentDefinition createProcedureDefinition(final String pkgName, final String procName,
                                                                  final TriggerAlarmConfiguration... triggerAlarms)
        throws ADKException {

        // The path puts the procedure under the given package, as the Procedure's definition path.
        PersistentDefinition defn =
            new PersistentDefinition(new DefinitionPath("/AGENT/PACKAGE=" + pkgName + "/PROCEDURE=" + procName));

        // A null or empty varargs array becomes an empty list, which leads to no
        // TriggerAlarmsHandler being built, as testListener checks. Otherwise the array is wrapped
        // as a fixed-size list.
        List<TriggerAlarmConfiguration> alarms;
        if (triggerAlarms == null || triggerAlarms.length == 0) {
            alarms = Collections.emptyList();
        } else {
            alarms = Arrays.asList(triggerAlarms);
        }

        // The trigger configs go in as the alarms argument. Every other argument is empty, zero,
        // false or null, except the retention mode and the single true flag.
        defn.setComponent(new ProcedureContentComponent(null, false, Collections.emptyList(),
            Collections.emptyList(), null, null, Role.NONE, null,
            Collections.emptyList(), Collections.emptyMap(),
            Collections.emptyList(), alarms, 0L, true, false, false, false, null, 0,
            Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false));

        // The remaining components are added empty alongside the content component.
        defn.setComponent(new ProcedureLTHComponent());

        defn.setComponent(new ProcedureScheduleComponent());

        defn.setComponent(new PropertiesComponent());

        return defn;
    }
}
