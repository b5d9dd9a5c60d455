package test.quest.adk.runtime.me;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ErrorInformation;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.ComponentTransaction;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.MEConnectionPropertiesComponent;
import com.raldaro.adk.configuration.component.MEEnabledComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.StateTransaction;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmOwner;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.data.alarm.DataPersister;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.runtime.collector.Collector;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.ConnectionException;
import com.raldaro.adk.runtime.collector.ConnectionState;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.connection.ConnectionOwner;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.me.MonitoredEntityOwner;
import com.raldaro.adk.runtime.me.MonitoredEntityState;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.ProcedureResultHandler;
import com.raldaro.adk.runtime.rule.OperationalRule;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.service.concurrency.DeferredExecutionQueue;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.email.EmailService;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.runtime.service.lucy.LucyService;
import com.raldaro.adk.runtime.service.snmp.SnmpService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

import test.quest.adk.runtime.RuntimeObjectAbstractCase;
import test.quest.fixtures.EnhancedExpectations;
import test.quest.fixtures.MonitoredEntityFixtures;
import test.quest.fixtures.UnitTestEnvironment;

/**
 * Passes itself to MonitoredEntity as the DataPersister, so alarm restore goes through
 * readPersistedAlarms below.
 */
public class MonitoredEntityTest extends RuntimeObjectAbstractCase implements DataPersister {
  private final UnitTestEnvironment env = new UnitTestEnvironment();


  private ConfigurationStore cfgStore;

  private MonitoredEntityFixtures.MEOwnerImpl meOwner;

  private CommunicationsService commsService;

  private ConfigurationStore configurationStore;

  private DataService dataService;

  private LicenseService licenseService = mock(LicenseService.class);

  private LucyService lucyService = mock(LucyService.class);

  private EmailService emailService;

  private SnmpService snmpService;

  private EventService eventService;

  private MonitoredEntityOwner mockMEOwner = mock(MonitoredEntityOwner.class);

  private DeferredExecutionQueue queue;

  private SSRService ssrService = mock(SSRService.class, "defaultSSR");

  private ThreadService threadService;

  @Test
  public void testGetProperty() throws Exception {
    mockupMEDefinition();

    final MonitoredEntityOwner meOwner = mock(MonitoredEntityOwner.class, "meOwnerCP");

    final ConfigurationStore configurationStore = mock(ConfigurationStore.class, "configurationStoreTGP");
    final DefinitionProvider monitoredEntityDefinition = mock(DefinitionProvider.class, "meDefinition");
    final DefinitionPath mePath = new DefinitionPath("/AGENT/MONITORED_ENTITY=me1");
    final MEConnectionPropertiesComponent meConnectionPropertiesComponent =
        new MEConnectionPropertiesComponent(new Property("cp1", "cp-val1"), new Property("cp2", "cp-val2"));
    final PropertiesComponent mePropertiesComponent =
        new PropertiesComponent(new Property("me1", "me-val1"), new Property("me2", "me-val2"));

    final DefinitionPath techPath = new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows");
    final DefinitionProvider templateDefinition = mock(DefinitionProvider.class, "templateDefinition");
    final PropertiesComponent templatePropertiesComponent =
        new PropertiesComponent(new Property("template1", "template-val1"), new Property("template2", "template-val2"));

    final DefinitionProvider packageDefinition = mock(DefinitionProvider.class, "packageDefinition");
    final PropertiesComponent packagePropertiesComponent =
        new PropertiesComponent(new Property("package1", "package-val1"), new Property("package2", "package-val2"));

    final DefinitionProvider root = new DefinitionProvider();

    checking(new EnhancedExpectations() {
      {
        allowing(configurationStore).getRootDefinition();
        ret(root);

        allowing(configurationStore).findDefinitionsByType(DefinitionType.ACTION);
        ret(Collections.emptyList());

        allowing(configurationStore).findDefinitionByPath(mePath);
        ret(monitoredEntityDefinition);

        allowing(meOwner).getPackagesByTechnology(techPath);
        retList(packageDefinition);

        allowing(configurationStore).findDefinitionByPath(techPath);
        ret(packageDefinition);
        allowing(packageDefinition).getDefinitionPath();
        ret(techPath);

        allowing(packageDefinition).getComponent(ComponentType.PROPERTIES);
        ret(packagePropertiesComponent);

        allowing(monitoredEntityDefinition).toDefinitionProvider();
        ret(monitoredEntityDefinition);
        allowing(monitoredEntityDefinition).findDefinitionInHierarchy(mePath);
        ret(monitoredEntityDefinition);
        allowing(monitoredEntityDefinition).getDisplayName();
        ret("me1");
        // Relationship, outage, tag and SSR components are null here, so construction must
        // tolerate an ME that has none of them.
        allowing(monitoredEntityDefinition).findDefinitionComponent(mePath, ComponentType.ME_RELATIONSHIPS);
        retNull();

        allowing(monitoredEntityDefinition).findDefinitionComponent(mePath, ComponentType.ME_CONNECTION_PROPERTIES);
        ret(meConnectionPropertiesComponent);
        allowing(monitoredEntityDefinition).findDefinitionComponent(mePath, ComponentType.PROPERTIES);
        ret(mePropertiesComponent);
        allowing(monitoredEntityDefinition).findDefinitionComponent(mePath, ComponentType.ME_ENABLED);
        ret(new MEEnabledComponent(true));
        allowing(monitoredEntityDefinition).findDefinitionComponent(mePath, ComponentType.OUTAGES);
        retNull();
        allowing(monitoredEntityDefinition).findDefinitionComponent(mePath, ComponentType.TAGS);
        retNull();
        allowing(monitoredEntityDefinition).findDefinitionComponent(mePath, ComponentType.SSR);
        retNull();
        allowing(monitoredEntityDefinition).findDefinitionComponent(mePath, ComponentType.TECHNOLOGY);
        ret(new TechnologyComponent(techPath));


        allowing(configurationStore).findTemplateByTechnology(techPath);
        ret(templateDefinition);

        allowing(templateDefinition).getComponent(ComponentType.PROPERTIES);
        ret(templatePropertiesComponent);

        // No persisted properties are returned, so every value asserted below must come from the
        // definition, template or package components.
        allowing(meOwner).readPersistedProperties(with(any(String.class)));
        will(returnValue(Collections.emptyList()));
      }
    });

    // The same queue is passed for both queue arguments, so every deferred job runs only when the
    // test drains it.
    MonitoredEntity me1 =
        new MonitoredEntity(configurationStore, meOwner, "me1", queue, queue, eventService, dataService, commsService,
            emailService, snmpService, threadService, ssrService, licenseService, lucyService, this);
    // Each key exists in exactly one source (ME, connection, template, package), so this checks
    // that all four are searched but not which one wins on a clash; absent keys must give null.
    assertEquals("Invalid property", "me-val1", me1.getProperty("me1"));
    assertEquals("Invalid property", "me-val2", me1.getProperty("me2"));
    assertNull("Invalid property", me1.getProperty("me3"));

    assertEquals("Invalid property", "cp-val1", me1.getProperty("cp1"));
    assertEquals("Invalid property", "cp-val2", me1.getProperty("cp2"));
    assertNull("Invalid property", me1.getProperty("cp3"));

    assertEquals("Invalid property", "template-val1", me1.getProperty("template1"));
    assertEquals("Invalid property", "template-val2", me1.getProperty("template2"));
    assertNull("Invalid property", me1.getProperty("template3"));

    assertEquals("Invalid property", "package-val1", me1.getProperty("package1"));
    assertEquals("Invalid property", "package-val2", me1.getProperty("package2"));
    assertNull("Invalid property", me1.getProperty("package3"));
  }

  @Test
  public void testDisableEnable() throws Exception {
    mockupMEDefinition();
    final DefinitionProvider definitionProvider = mock(DefinitionProvider.class);
    final MonitoredEntityFixtures.ExposedMonitoredEntity me = MonitoredEntityFixtures.createMonitoredEntity(cfgStore,
        meOwner, "me1", queue, env, null, licenseService, lucyService);
    me.getRuntimeDefinition().setDefinitionProvider(definitionProvider);
    assertNotNull("Failed to create Monitored Entity", me);

    me.start();
    // Two passes are needed before the state reaches CONNECTED; one pass is not enough for the
    // assertion below.
    queue.runAllQueuedJobs();
    queue.runAllQueuedJobs();

    assertEquals("Incorrect state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());

    checking(new EnhancedExpectations() {
      {
        // oneOf means the update must read ME_ENABLED exactly once; a second read fails the test.
        oneOf(definitionProvider).findDefinitionComponent(me.getDefinitionPath(), ComponentType.ME_ENABLED);
        ret(new MEEnabledComponent(false));
      }
    });
    me.getRuntimeDefinition().updateTypes(new ComponentTransaction(ComponentType.ME_ENABLED));
    // One pass is enough to go to DISABLED, while re-enabling below needs two passes to reach
    // CONNECTED again.
    queue.runAllQueuedJobs();

    assertEquals("Incorrect state", MonitoredEntityState.DISABLED, me.getMonitoredEntityState());

    checking(new EnhancedExpectations() {
      {
        oneOf(definitionProvider).findDefinitionComponent(me.getDefinitionPath(), ComponentType.ME_ENABLED);
        ret(new MEEnabledComponent(true));
      }
    });
    me.getRuntimeDefinition().updateTypes(new ComponentTransaction(ComponentType.ME_ENABLED));
    queue.runAllQueuedJobs();
    queue.runAllQueuedJobs();

    assertEquals("Incorrect state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());

  }

  @Test
  public void testSSRResheduling() throws Exception {
    // This local queue hides the field of the same name, so only this test's jobs run here.
    final DeferredExecutionQueue queue = new DeferredExecutionQueue();
    setupMEForSSRTest(true);
    MonitoredEntity me =
        new MonitoredEntity(configurationStore, mockMEOwner, "me", queue, queue, eventService, dataService, null,
            null, null, null, ssrService, licenseService, lucyService, this);

    me.start();
    // Expectations are set after start(), so start() itself must not commit a transaction or query
    // SSR before the queue runs.
    context.checking(new EnhancedExpectations() {
      {
        oneOf(dataService).commitTransaction(with(any(StateTransaction.class)));
        // The count is exact: the two startup passes must query isSSREnabled 11 times, and
        // changing the SSR procedures changes this number.
        exactly(11).of(ssrService).isSSREnabled();
        retTrue();
      }
    });

    queue.runAllQueuedJobs();
    queue.runAllQueuedJobs();
    assertEquals("Incorrect state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());

    context.checking(new EnhancedExpectations() {
      {
        // The next pass must push facts twice, each time as an empty list.
        oneOf(ssrService).addFacts(new ArrayList<>());
        oneOf(ssrService).addFacts(new ArrayList<>());
      }
    });
    queue.runAllQueuedJobs();

    context.checking(new EnhancedExpectations() {
      {
        // With SSR disabled, rescheduling queries 6 times and must push no facts, since no
        // addFacts is expected here.
        exactly(6).of(ssrService).isSSREnabled();
        retFalse();
      }
    });
    me.rescheduleSSRProcedures();
    queue.runAllQueuedJobs();

    context.checking(new EnhancedExpectations() {
      {
        // Once SSR is enabled again, the same reschedule must resume pushing facts, two empty
        // lists, over two passes.
        oneOf(ssrService).addFacts(new ArrayList<>());
        oneOf(ssrService).addFacts(new ArrayList<>());
        exactly(6).of(ssrService).isSSREnabled();
        retTrue();
      }
    });

    me.rescheduleSSRProcedures();
    queue.runAllQueuedJobs();
    queue.runAllQueuedJobs();

  }

  @Test
  public void testRuleActionFailure() throws ADKException {
    // The rule name is built from the rule type and "os/windows" and then used as the RULE segment
    // of the path.
    final String ruleName = OperationalRuleType.RULE_ACTION_FAILURE.getRuleName("os/windows");
    final DefinitionPath rulePath = new DefinitionPath("/AGENT/PACKAGE=windows/RULE=" + ruleName);

    final OperationalRule operationalRule = mock(OperationalRule.class);
    DeferredExecutionQueue queue = new DeferredExecutionQueue();
    MonitoredEntityFixtures.ExposedMonitoredEntity me = MonitoredEntityFixtures.createMonitoredEntity(cfgStore,
        meOwner, "ME1", queue, env, null, licenseService, lucyService);
    checking(new EnhancedExpectations() {
      {
        allowing(operationalRule).getDefinitionPath();
        ret(rulePath);
        allowing(operationalRule).getName();
        ret(ruleName);
      }
    });
    // Registers the rule with the ME so the call with a null rule below can find it.
    me.getTestAccessor().putOperationalRule(operationalRule);
    // No raiseAlarm expectation exists yet, so this call, which passes the rule explicitly, must
    // not call raiseAlarm on it.
    me.raiseOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE, null, "error", "error", operationalRule,
        true);
    checking(new EnhancedExpectations() {
      {
        oneOf(operationalRule).raiseAlarm(AlarmType.RULE, null, "error", "error", null, null, false, true);
      }
    });

    // With a null rule the ME must use the registered rule and call raiseAlarm once with
    // AlarmType.RULE and the arguments listed above.
    me.raiseOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE, null, "error", "error", null, true);
  }

  /**
   * Always returns a new empty list, so no earlier alarms are restored into the ME.
   */
  @Override
  public List<Alarm> readPersistedAlarms(String meName, AlarmOwner alarmOwner) {
    return new ArrayList<Alarm>();
  }

  /**
   * Counts handled results and always returns true.
   */
  private static class ProcResHandler implements ProcedureResultHandler {
    int counter = 0;

    @Override
    public boolean handleProcedureResult(DefinitionPath procedurePath, ProcedureResult procedureResult,
        Arguments arguments, Procedure procedure) {
      counter++;
      return true;
    }

    public int gethandleProcedureResultCount() {
      return counter;
    }
  }

  /**
   * Collector with no-op connect and lifecycle; every executed command is marked valid, so any
   * result comes out as valid data.
   */
  private static class MeCollector extends Collector {

    public MeCollector(ConfigurationStore configurationStore, String name) throws ADKException {
      super(configurationStore, name);
    }

    @Override
    public void connect(Connection connection) throws ConnectionException {
    }

    @Override
    public void execute(Connection connection, Command command, long overridingTimeStamp) throws ADKException {
      command.setValid(true);
    }

    @Override
    protected void doStart() throws ADKException {
    }

    @Override
    protected void doStop() throws ADKException {
    }
  }

  /**
   * Connection that starts in IN_ERROR with a stored error and never produces results.
   */
  private static class BrokenConnection extends Connection {

    public BrokenConnection(ConnectionOwner pConnectionOwner, DefinitionPath pPath) throws ADKException {
      super(pConnectionOwner, pPath);
      // State and error are set in the constructor, so the connection is in error before any
      // connect call.
      getTestAccessor().setState(ConnectionState.IN_ERROR);
      getTestAccessor().setErrorMessage(
          new ErrorInformation(ExitStatus.EXECUTION_FAILURE, 33, new String[] {"not good enough"}));
    }

    @Override
    public void connect() throws ConnectionException {
    }

    @Override
    public void execute(Command command, ProcedureResult procedureResult, Failure failure) {
      // Every execute reports an unplanned outage to the owner instead of filling the procedure
      // result.
      getConnectionOwner().startUnplannedOutage(this, new ConnectionException("Execute always fails"));
    }

    @Override
    public void disconnect() throws ConnectionException {
    }

  }
}
