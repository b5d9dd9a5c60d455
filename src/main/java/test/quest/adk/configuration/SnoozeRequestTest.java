package test.quest.adk.configuration;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.SnoozeRequest;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.RuleSnoozeComponent;
import com.raldaro.adk.configuration.component.Snooze;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.xml.XMLHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * JUnit test of the SnoozeRequest class.
 */
public class SnoozeRequestTest extends MockBaseClass {
	/**
	 * GregorianCalendar months are zero-based, so 1 is the second month. The tests only compare
	 * the millisecond value sent in SnoozedUntil with the one stored in each Snooze.
	 */
	private Date until1 = new GregorianCalendar(2040, 1, 2).getTime();

	/**
	 * JUnit creates a new test instance for each test method, so these mocks and the stubs from
	 * before() are fresh in every test.
	 */
	private ConfigurationStore configurationStore = mock(ConfigurationStore.class);
	/**
	 * These lower-case ME paths are the keys stubbed in before(). The ME path built from an
	 * alarm's monitoredEntity attribute must equal this form to find the ME definition.
	 */
	private DefinitionPath me1Path = new DefinitionPath("/agent/monitored_entity=me1");
	private DefinitionPath me2Path = new DefinitionPath("/agent/monitored_entity=me2");
	private DefinitionPath me3Path = new DefinitionPath("/agent/monitored_entity=me3");

	private DefinitionPath sqlServerPath = new DefinitionPath("/agent/package=sqlserver_spotlight");
	private DefinitionPath windowsPath = new DefinitionPath("/agent/package=windows");
	private DefinitionPath ssTechPath = new DefinitionPath("/agent/technology=database/technology=sqlserver");
	private DefinitionPath winTechPath = new DefinitionPath("/agent/technology=os/technology=windows");
	private PersistentDefinition sqlServerDefn = mock(PersistentDefinition.class, "sqlServerDefn");
	private PersistentDefinition windowsDefn = mock(PersistentDefinition.class, "windowsDefn");
	private TechnologyComponent ssTechnologyContentComponent = mock(TechnologyComponent.class, "ssTechnologyContentComponent");
	private TechnologyComponent winTechnologyContentComponent = mock(TechnologyComponent.class, "winTechnologyContentComponent");
	private PersistentDefinition me1Defn = mock(PersistentDefinition.class, "me1Defn");
	private PersistentDefinition me2Defn = mock(PersistentDefinition.class, "me2Defn");
	private PersistentDefinition me3Defn = mock(PersistentDefinition.class, "me3Defn");
	private MonitoredEntity me1 = mock(MonitoredEntity.class, "me1");
	private MonitoredEntity me2 = mock(MonitoredEntity.class, "me2");
	private MonitoredEntity me3 = mock(MonitoredEntity.class, "me3");
	private PersistentDefinition dtcstatusDefn = mock(PersistentDefinition.class, "dtcStatusDefn");
	private PersistentDefinition jobsfailedDefn = mock(PersistentDefinition.class, "jobsfailedDefn");
	private PersistentDefinition cpuDefn = mock(PersistentDefinition.class, "cpu");
	private Agent agent = mock(Agent.class);

	/**
	 * Do setup before every test.
	 */
	@Before
	public void before() {
        // allowing stubs any number of calls, including none, so these lookups serve every test
        // without constraining call counts.
        checking(new EnhancedExpectations() {{
			allowing (configurationStore).findDefinitionByPath(me1Path); ret(me1Defn);
			allowing (configurationStore).findDefinitionByPath(sqlServerPath); ret(sqlServerDefn);
			allowing (configurationStore).findDefinitionByPath(windowsPath); ret(windowsDefn);
			// A package and the MEs of its technology share one TechnologyComponent mock: me1 and
			// me2 go with sqlserver_spotlight, and me3 goes with windows.
			allowing (sqlServerDefn).getComponent(ComponentType.TECHNOLOGY); ret(ssTechnologyContentComponent);
			allowing (ssTechnologyContentComponent).getPath(); ret(ssTechPath);
			allowing (windowsDefn).getComponent(ComponentType.TECHNOLOGY); ret(winTechnologyContentComponent);
			allowing (winTechnologyContentComponent).getPath(); ret(winTechPath);
			allowing (me1Defn).getComponent(ComponentType.TECHNOLOGY); ret(ssTechnologyContentComponent);
			allowing (me1Defn).getDefinitionPath(); ret(me1Path);
			// Rule paths use upper-case segment names. The findDescendantDefinition expectations
			// pass the same strings, so the paths SnoozeRequest builds under an ME must equal
			// them.
			allowing (dtcstatusDefn).getDefinitionPath(); ret(new DefinitionPath("/AGENT/MONITORED_ENTITY=me1/PACKAGE=sqlserver_spotlight/RULE=dtcstatus"));
			allowing (jobsfailedDefn).getDefinitionPath(); ret(new DefinitionPath("/AGENT/MONITORED_ENTITY=me1/PACKAGE=sqlserver_spotlight/RULE=jobsfailed"));
			allowing (cpuDefn).getDefinitionPath(); ret(new DefinitionPath("/AGENT/MONITORED_ENTITY=me1/PACKAGE=windows/RULE=cpu"));
			allowing (configurationStore).findDefinitionByPath(me2Path); ret(me2Defn);
			allowing (me2Defn).getComponent(ComponentType.TECHNOLOGY); ret(ssTechnologyContentComponent);
			allowing (me2Defn).getDefinitionPath(); ret(me2Path);
			allowing (me3Defn).getComponent(ComponentType.TECHNOLOGY); ret(winTechnologyContentComponent);
			allowing (me3Defn).getDefinitionPath(); ret(me3Path);
			allowing (configurationStore).findDefinitionByPath(me3Path); ret(me3Defn);
		}});
	}

	/**
	 * Test the SnoozeRequest with a list of alarms.
	 * 
	 * @throws ADKException
	 */
	@Test
	public void testAlarms() throws ADKException {
	    // setup a snooze message for three alarms
    	Message msg = new Message(MessageType.SNOOZE_REQUEST);
		msg.setProperty("snoozed", "true");
		// The end time is sent as the decimal string of epoch milliseconds. Every checkSnooze call
		// compares against the same until1.getTime() value.
		msg.setProperty("SnoozedUntil", Long.toString(until1.getTime()));
		msg.setXMLData(XMLHelper.parse(
    			"<ADK.Data>" +
    			"   <alarm monitoredEntity='me1' rule='dtcstatus' package='sqlserver_spotlight'>" +
    			"       <snooze/>" +	// null key means snooze all currently present or new
        		"   </alarm>" +
    			"   <alarm monitoredEntity='me2' rule='jobsfailed' package='sqlserver_spotlight'>" +
    			"       <snooze key='ProcessSSRAnalysis database'/>" +	// non-null key means snooze the match
        		"   </alarm>" +
    			"   <alarm monitoredEntity='me3' rule='cpu' package='windows'>" +
    			"       <snooze key='1'/>" +	// non-null key means snooze the match
        		"   </alarm>" +
    			"</ADK.Data>"));

    	// setup a Component for jobsfailed snoozes
		RuleSnoozeComponent jobsfailedSnoozes = new RuleSnoozeComponent(
				CollectionUtils.createList(new Snooze("job1", true, "tester", 4444L)));

        // capture Components that must have been created and added to definitions
    	AtomicReference<Component> dtcComponentRef = new AtomicReference<Component>();
    	AtomicReference<Component> jobsfailedComponentRef = new AtomicReference<Component>();
    	AtomicReference<Component> cpuComponentRef = new AtomicReference<Component>();

    	// The request is built before the expectations below are registered, so the constructor
    	// may make only calls allowed in before().
    	SnoozeRequest snoozeRequest = new SnoozeRequest(msg, agent, configurationStore);

        // The agent has no expectations in this test, so alarm entries must reach ME definitions
        // through configurationStore.findDefinitionByPath alone. Any call on the agent fails the
        // test.
        checking(new EnhancedExpectations() {{
        	// capture the Component added by the 1st SnoozeRule - dtc where the ME snoozed it all
            one (me1Defn).findDescendantDefinition(new DefinitionPath("/AGENT/MONITORED_ENTITY=me1/PACKAGE=sqlserver_spotlight/RULE=dtcstatus"));
			ret(dtcstatusDefn);
            one (dtcstatusDefn).getComponent(ComponentType.RULE_SNOOZES); retNull();

            one (dtcstatusDefn).setComponentIfDifferent(with(capture(any(Component.class), dtcComponentRef)));
    		one (dtcstatusDefn).getComponents(); retList(dtcComponentRef.get());			// return the snooze

            // capture the Component added by the 2nd SnoozeRule
            one (me2Defn).findDescendantDefinition(new DefinitionPath("/AGENT/MONITORED_ENTITY=me2/PACKAGE=sqlserver_spotlight/RULE=jobsfailed"));
			ret(jobsfailedDefn);
            // The existing component already holds a job1 snooze, yet the captured component must
            // hold only the one snooze with the requested key. The job1 entry must not be carried
            // into it.
            one (jobsfailedDefn).getComponent(ComponentType.RULE_SNOOZES); ret(jobsfailedSnoozes);

            one (jobsfailedDefn).setComponentIfDifferent(with(capture(any(Component.class), jobsfailedComponentRef)));
    		one (jobsfailedDefn).getComponents(); retList(jobsfailedComponentRef.get());			// return the snooze

            // capture the Component added by the 3rd SnoozeRule
            one (me3Defn).findDescendantDefinition(new DefinitionPath("/AGENT/MONITORED_ENTITY=me3/PACKAGE=windows/RULE=cpu"));
			ret(cpuDefn);
            one (cpuDefn).getComponent(ComponentType.RULE_SNOOZES); retNull();

            one (cpuDefn).setComponentIfDifferent(with(capture(any(Component.class), cpuComponentRef)));
    		one (cpuDefn).getComponents(); retList(cpuComponentRef.get());			// return the snooze
        }});

        // process them and verify
        snoozeRequest.process();

        // check that the correct Components were added
        assertNotNull("Expected a RuleSnoozeComponent", dtcComponentRef.get());
        assertNotNull("Expected a RuleSnoozeComponent", jobsfailedComponentRef.get());
        assertNotNull("Expected a RuleSnoozeComponent", cpuComponentRef.get());

		RuleSnoozeComponent ruleSnoozeComponent = (RuleSnoozeComponent)dtcComponentRef.get();
    	Map<String, Snooze> snoozes = ruleSnoozeComponent.getSnoozes();
		assertEquals("Wrong number of snoozes;", 1, snoozes.size());
		Snooze snooze = snoozes.values().iterator().next();
		// A null key covers the whole rule rather than one alarm. snoozedBy stays null because no
		// message says who snoozed.
		checkSnooze(snooze, null, true, null, until1.getTime());

		ruleSnoozeComponent = (RuleSnoozeComponent)jobsfailedComponentRef.get();
    	snoozes = ruleSnoozeComponent.getSnoozes();
		assertEquals("Wrong number of snoozes;", 1, snoozes.size());
		snooze = snoozes.values().iterator().next();
		checkSnooze(snooze, "ProcessSSRAnalysis database", true, null, until1.getTime());

		ruleSnoozeComponent = (RuleSnoozeComponent)cpuComponentRef.get();
    	snoozes = ruleSnoozeComponent.getSnoozes();
		assertEquals("Wrong number of snoozes;", 1, snoozes.size());
		snooze = snoozes.values().iterator().next();
		checkSnooze(snooze, "1", true, null, until1.getTime());

	    // now send a snooze that removes the previous snoozes and verify
    	msg = new Message(MessageType.SNOOZE_REQUEST);
		// With snoozed=false and no SnoozedUntil, the matching snooze is to be removed.
		msg.setProperty("snoozed", "false");
		msg.setXMLData(XMLHelper.parse("<ADK.Data>" +
    			"   <alarm monitoredEntity='me2' rule='jobsfailed' package='sqlserver_spotlight'>" +
    			"       <snooze key='ProcessSSRAnalysis database'/>" +	// non-null means remove the match
        		"   </alarm></ADK.Data>"));

		checking(new EnhancedExpectations() {{
            // capture the Component - there are none
            one (me2Defn).findDescendantDefinition(new DefinitionPath("/AGENT/MONITORED_ENTITY=me2/PACKAGE=sqlserver_spotlight/RULE=jobsfailed"));
			ret(jobsfailedDefn);
            one (jobsfailedDefn).getComponent(ComponentType.RULE_SNOOZES); ret(jobsfailedSnoozes);

            // After the snooze component is removed, the definition reports no components, so the
            // whole definition is expected to be removed from the store.
            one (jobsfailedDefn).removeComponentWithoutPropagating(ComponentType.RULE_SNOOZES);
    		one (jobsfailedDefn).getComponents(); retList();			// return empty, snooze removed them all
            // jobsfailedDefn.getDefinitionPath() hits the stub from before() and is evaluated
            // here, while the expectations are being set up.
            one (configurationStore).removeDefinition(jobsfailedDefn.getDefinitionPath());
}});

		snoozeRequest = new SnoozeRequest(msg, agent, configurationStore);
		snoozeRequest.process();

	    // test with an unknown rule
    	msg = new Message(MessageType.SNOOZE_REQUEST);
		msg.setProperty("snoozed", "false");
		msg.setXMLData(XMLHelper.parse("<ADK.Data>" +
    			"   <alarm monitoredEntity='me2' rule='unknown' package='sqlserver_spotlight'>" +
    			"       <snooze key='you'/>" +
        		"   </alarm></ADK.Data>"));

		checking(new EnhancedExpectations() {{
          // An unknown rule yields no definition, and no further calls are expected. process must
          // skip the entry without touching the store and without throwing.
          one (me2Defn).findDescendantDefinition(new DefinitionPath("/AGENT/MONITORED_ENTITY=me2/PACKAGE=sqlserver_spotlight/RULE=unknown")); retNull();
			}});

		snoozeRequest = new SnoozeRequest(msg, agent, configurationStore);
		snoozeRequest.process();
	}

	/**
	 * Test the SnoozeRequest with a list of rules.
	 * 
	 * @throws ADKException
	 */
	@Test
	public void testRules() throws ADKException {
	    // setup a snooze message for two rules
    	Message msg = new Message(MessageType.SNOOZE_REQUEST);
		msg.setProperty("snoozed", "true");
		msg.setProperty("SnoozedUntil", Long.toString(until1.getTime()));
		msg.setXMLData(XMLHelper.parse(
    			"<ADK.Data>" +
    			"   <rule rule='dtcstatus' package='sqlserver_spotlight'/>" +
    			"   <rule rule='cpu' package='windows'/>" +
    			"</ADK.Data>"));

    	// setup a Component for jobsfailed snoozes
		RuleSnoozeComponent jobsfailedSnoozes = new RuleSnoozeComponent(
				CollectionUtils.createList(new Snooze("job1", true, "tester", 4444L)));

        // capture Components that must have been created and added to definitions
    	AtomicReference<Component> dtcComponentRef = new AtomicReference<Component>();
    	AtomicReference<Component> jobsfailedComponentRef = new AtomicReference<Component>();
    	AtomicReference<Component> cpuComponentRef = new AtomicReference<Component>();
    	Alarm me1Alarm1 = mock(Alarm.class, "me1Alarm1");
    	Alarm me1Alarm2 = mock(Alarm.class, "me1Alarm2");
    	Alarm me2Alarm1 = mock(Alarm.class, "me2Alarm1");
    	Alarm me3Alarm1 = mock(Alarm.class, "me3Alarm1");

        checking(new EnhancedExpectations() {{
        	// for each agent, return a list of all MEs
        	allowing (agent).getAllMonitoredEntities(); retList(me1, me2, me3);
        	// Two rules are requested, so each ME's technology path is read once per rule: 3 MEs x
        	// 2 rules gives two reads each. The path is compared with the package's technology
        	// path stubbed in before(), so me1 and me2 match dtcstatus and me3 matches cpu.
        	two (me1).getTechnologyPath(); ret(ssTechPath);
        	two (me2).getTechnologyPath(); ret(ssTechPath);
        	two (me3).getTechnologyPath(); ret(winTechPath);

            // use the me definition path for each
        	one (me1).getDefinitionPath(); ret(me1Path);
        	one (me2).getDefinitionPath(); ret(me2Path);
        	one (me3).getDefinitionPath(); ret(me3Path);

        	// for each me, get the active alarms
        	// add snoozes if their rule definitions has one of the snooze rule definition names
        	one (me1).getAllAlarms(); retList(me1Alarm1, me1Alarm2);
        	// This alarm belongs to jobsfailed, which is not requested, so no getKey call is
        	// expected for it. Only alarms of a requested rule have their key read.
        	one (me1Alarm1).getRuleRuntimeDefnPath(); ret(jobsfailedDefn.getDefinitionPath());
        	one (me1Alarm2).getRuleRuntimeDefnPath(); ret(dtcstatusDefn.getDefinitionPath());
        	// A null alarm key yields a snooze with a null key, as checked below.
        	one (me1Alarm2).getKey(); retNull();

            // capture the ME snooze added by the 1st SnoozeRule
            one (me1Defn).findDescendantDefinition(new DefinitionPath("/AGENT/MONITORED_ENTITY=me1/PACKAGE=sqlserver_spotlight/RULE=dtcstatus"));
			ret(dtcstatusDefn);
            one (dtcstatusDefn).getComponent(ComponentType.RULE_SNOOZES); retNull();

            one (dtcstatusDefn).setComponentIfDifferent(with(capture(any(Component.class), dtcComponentRef)));
    		one (dtcstatusDefn).getComponents(); retList(dtcComponentRef.get());			// return the snooze

            one (me2).getAllAlarms(); retList(me2Alarm1);
        	// me2's only alarm is for jobsfailed, so me2 gets no snooze and its definition is
        	// never searched.
        	one (me2Alarm1).getRuleRuntimeDefnPath(); ret(jobsfailedDefn.getDefinitionPath());

            one (me3).getAllAlarms(); retList(me3Alarm1);
        	one (me3Alarm1).getRuleRuntimeDefnPath(); ret(cpuDefn.getDefinitionPath());
        	// The alarm key becomes the snooze key, so the cpu snooze is expected to carry "3".
        	one (me3Alarm1).getKey(); ret("3");

            // capture the ME snooze added by the 2nd SnoozeRule
            one (me3Defn).findDescendantDefinition(new DefinitionPath("/AGENT/MONITORED_ENTITY=me3/PACKAGE=windows/RULE=cpu"));
			ret(cpuDefn);
            one (cpuDefn).getComponent(ComponentType.RULE_SNOOZES); retNull();

            one (cpuDefn).setComponentIfDifferent(with(capture(any(Component.class), cpuComponentRef)));
    		one (cpuDefn).getComponents(); retList(cpuComponentRef.get());			// return the snooze
        }});

        // process them and verify
		SnoozeRequest snoozeRequest = new SnoozeRequest(msg, agent, configurationStore);
        snoozeRequest.process();

        // check that the correct Components were added; should be none in jobsfailedComponent
        assertNotNull("Expected a RuleSnoozeComponent", dtcComponentRef.get());
        // jobsfailed is not among the requested rules, so nothing may be set on its definition.
        assertNull("Expected no RuleSnoozeComponent", jobsfailedComponentRef.get());
        assertNotNull("Expected a RuleSnoozeComponent", cpuComponentRef.get());

        // assume ordering from the rules
		RuleSnoozeComponent ruleSnoozeComponent = (RuleSnoozeComponent)dtcComponentRef.get();
    	Map<String, Snooze> snoozes = ruleSnoozeComponent.getSnoozes();
		assertEquals("Wrong number of snoozes;", 1, snoozes.size());
		Snooze snooze = snoozes.values().iterator().next();
		checkSnooze(snooze, null, true, null, until1.getTime());

		ruleSnoozeComponent = (RuleSnoozeComponent)cpuComponentRef.get();
    	snoozes = ruleSnoozeComponent.getSnoozes();
		assertEquals("Wrong number of snoozes;", 1, snoozes.size());
		snooze = snoozes.values().iterator().next();
		checkSnooze(snooze, "3", true, null, until1.getTime());

	    // now send a snooze that removes all previous snoozes and verify
    	msg = new Message(MessageType.SNOOZE_REQUEST);
		msg.setProperty("snoozed", "false");
		// SnoozedUntil is still set, but snoozed=false must take the removal path regardless.
		msg.setProperty("SnoozedUntil", Long.toString(until1.getTime()));
		msg.setXMLData(XMLHelper.parse("<ADK.Data>" +
    			"   <rule rule='cpu' package='windows'/>" +
        		"</ADK.Data>"));

		checking(new EnhancedExpectations() {{
        	allowing (agent).getAllMonitoredEntities(); retList(me1, me2, me3);
        	// Only one rule is requested now, so each technology path is read once, and only me3
        	// matches windows.
        	one (me1).getTechnologyPath(); ret(ssTechPath);
        	one (me2).getTechnologyPath(); ret(ssTechPath);
        	one (me3).getTechnologyPath(); ret(winTechPath);

        	// for each me, get the active alarms
        	// add snoozes if their rule definitions has one of the snooze rule definition names
        	one (me3).getDefinitionPath(); ret(me3Path);
        	one (me3).getAllAlarms(); retList(me3Alarm1);
        	one (me3Alarm1).getRuleRuntimeDefnPath(); ret(cpuDefn.getDefinitionPath());
        	one (me3Alarm1).getKey(); ret("3");

            // capture the Component
            one (me3Defn).findDescendantDefinition(new DefinitionPath("/AGENT/MONITORED_ENTITY=me3/PACKAGE=windows/RULE=cpu"));
			ret(cpuDefn);
            one (cpuDefn).getComponent(ComponentType.RULE_SNOOZES); ret(new RuleSnoozeComponent());

            // remove all the snoozes
            one (cpuDefn).removeComponentWithoutPropagating(ComponentType.RULE_SNOOZES);
    		// Here the definition still reports a component after removal, so it is expected to be
    		// updated in the store rather than removed.
    		one (cpuDefn).getComponents(); retList(cpuComponentRef.get());			// return it
            one (configurationStore).addOrUpdateDefinition(cpuDefn);
}});

		snoozeRequest = new SnoozeRequest(msg, agent, configurationStore);
		snoozeRequest.process();
	}

	/**
	 * Test the SnoozeRequest with a list of monitored entities
	 * @throws ADKException
	 */
	@Test
	public void testMEs() throws ADKException {
	    // setup a snooze message for two MEs
    	Message msg = new Message(MessageType.SNOOZE_REQUEST);
		msg.setProperty("snoozed", "true");
		msg.setProperty("SnoozedUntil", Long.toString(until1.getTime()));
		msg.setXMLData(XMLHelper.parse(
    			"<ADK.Data>" +
    			"   <monitoredEntity>me1</monitoredEntity>" +
    			"   <monitoredEntity>me3</monitoredEntity>" +
    			"</ADK.Data>"));

        // capture Components that must have been created and added to definitions
    	AtomicReference<Component> dtcComponentRef = new AtomicReference<Component>();
    	AtomicReference<Component> jobsfailedComponentRef = new AtomicReference<Component>();
    	AtomicReference<Component> cpuComponentRef = new AtomicReference<Component>();
    	Alarm me1Alarm1 = mock(Alarm.class, "me1Alarm1");
    	Alarm me1Alarm2 = mock(Alarm.class, "me1Alarm2");
    	Alarm me2Alarm1 = mock(Alarm.class, "me2Alarm1");
    	Alarm me3Alarm1 = mock(Alarm.class, "me3Alarm1");

        // setup a RuleSnoozeComponent for jobsfailed with a job snooze
		RuleSnoozeComponent jobsfailedSnoozes = new RuleSnoozeComponent(
				CollectionUtils.createList(new Snooze("job1", true, "tester", 4444L)));

        checking(new EnhancedExpectations() {{
        	// for each agent, return a list of all MEs, and lookup the me in the agent if known
        	allowing (agent).getAllMonitoredEntities(); retList(me1, me2, me3);

            // get the definition path for specific ME snoozes
            allowing (agent).getMonitoredEntity("me1"); ret(me1);
        	// A listed ME is looked up by name on the agent. No technology path read is expected,
        	// so ME entries are not filtered by package.
        	one (me1).getDefinitionPath(); ret(me1Path);
            allowing (agent).getMonitoredEntity("me3"); ret(me3);
        	one (me3).getDefinitionPath(); ret(me3Path);

        	// for each me, get the active alarms
        	// add snoozes if their rule definitions has one of the snooze rule definition names
        	allowing (me1).getAllAlarms(); retList(me1Alarm1, me1Alarm2);
        	allowing (me1Alarm1).getRuleRuntimeDefnPath(); ret(jobsfailedDefn.getDefinitionPath());
        	allowing (me1Alarm1).getKey(); ret("job1");	// matches the active alarm
        	allowing (me1Alarm2).getRuleRuntimeDefnPath(); ret(dtcstatusDefn.getDefinitionPath());
        	allowing (me1Alarm2).getKey(); retNull();

            // capture the Components - 1 snooze job1
            one (me1Defn).findDescendantDefinition(new DefinitionPath("/AGENT/MONITORED_ENTITY=me1/PACKAGE=sqlserver_spotlight/RULE=jobsfailed"));
			ret(jobsfailedDefn);
            // The existing component already holds job1 and the alarm key is also job1, yet the
            // captured component must still hold exactly one snooze.
            one (jobsfailedDefn).getComponent(ComponentType.RULE_SNOOZES); ret(jobsfailedSnoozes);
            one (jobsfailedDefn).setComponentIfDifferent(with(capture(any(Component.class), jobsfailedComponentRef)));
    		one (jobsfailedDefn).getComponents(); retList(jobsfailedComponentRef.get());			// return the snooze

            // capture the Components for dtcstatus
            one (me1Defn).findDescendantDefinition(new DefinitionPath("/AGENT/MONITORED_ENTITY=me1/PACKAGE=sqlserver_spotlight/RULE=dtcstatus"));
			ret(dtcstatusDefn);
            one (dtcstatusDefn).getComponent(ComponentType.RULE_SNOOZES); retNull();
            one (dtcstatusDefn).setComponentIfDifferent(with(capture(any(Component.class), dtcComponentRef)));
    		one (dtcstatusDefn).getComponents(); retList(dtcComponentRef.get());			// return the snooze

            // me2 is not listed, so its alarms are never read; any call on it would fail the test.
            allowing (me3).getAllAlarms(); retList(me3Alarm1);
        	one (me3Alarm1).getRuleRuntimeDefnPath(); ret(cpuDefn.getDefinitionPath());
        	one (me3Alarm1).getKey(); ret("3");

            // capture the Components for cpu
            one (me3Defn).findDescendantDefinition(new DefinitionPath("/AGENT/MONITORED_ENTITY=me3/PACKAGE=windows/RULE=cpu"));
			ret(cpuDefn);
            one (cpuDefn).getComponent(ComponentType.RULE_SNOOZES); retNull();

            one (cpuDefn).setComponentIfDifferent(with(capture(any(Component.class), cpuComponentRef)));
    		one (cpuDefn).getComponents(); retList(cpuComponentRef.get());			// return the snooze
        }});

        // process them and verify
		SnoozeRequest snoozeRequest = new SnoozeRequest(msg, agent, configurationStore);
        snoozeRequest.process();

        // check that the correct Components were added
        assertNotNull("Expected a RuleSnoozeComponent", dtcComponentRef.get());
        assertNotNull("Expected a RuleSnoozeComponent", jobsfailedComponentRef.get());
        assertNotNull("Expected a RuleSnoozeComponent", cpuComponentRef.get());

		RuleSnoozeComponent ruleSnoozeComponent = (RuleSnoozeComponent)dtcComponentRef.get();
    	Map<String, Snooze> snoozes = ruleSnoozeComponent.getSnoozes();
		assertEquals("Wrong number of snoozes;", 1, snoozes.size());
		Snooze snooze = snoozes.values().iterator().next();
		checkSnooze(snooze, null, true, null, until1.getTime());

		ruleSnoozeComponent = (RuleSnoozeComponent)jobsfailedComponentRef.get();
    	snoozes = ruleSnoozeComponent.getSnoozes();
		assertEquals("Wrong number of snoozes;", 1, snoozes.size());
		snooze = snoozes.values().iterator().next();
		checkSnooze(snooze, "job1", true, null, until1.getTime());

		ruleSnoozeComponent = (RuleSnoozeComponent)cpuComponentRef.get();
    	snoozes = ruleSnoozeComponent.getSnoozes();
		assertEquals("Wrong number of snoozes;", 1, snoozes.size());
		snooze = snoozes.values().iterator().next();
		checkSnooze(snooze, "3", true, null, until1.getTime());
	}

	/**
	 * Test the SnoozeRequest with lists of rules, MEs and alarms
	 * @throws ADKException
	 */
	@Test
	public void testAll() throws ADKException {
	    // setup a snooze message for one ME, one rule and one alarm
    	Message msg = new Message(MessageType.SNOOZE_REQUEST);
		msg.setProperty("snoozed", "true");
		msg.setProperty("SnoozedUntil", Long.toString(until1.getTime()));
		msg.setXMLData(XMLHelper.parse(
    			"<ADK.Data>" +
    			"   <monitoredEntity>me1</monitoredEntity>" +
    			"   <rule rule='cpu' package='windows'/>" +
    			"   <alarm monitoredEntity='me2' rule='jobsfailed' package='sqlserver_spotlight'>" +
    			"       <snooze key='ProcessSSRAnalysis database'/>" +
        		"   </alarm>" +
    			"</ADK.Data>"));

    	// setup a Component for jobsfailed snoozes
		RuleSnoozeComponent jobsfailedSnoozes = new RuleSnoozeComponent(
				CollectionUtils.createList(new Snooze("job1", true, "tester", 4444L)));

        // capture Components that must have been created and added to definitions
    	AtomicReference<Component> dtcComponentRef = new AtomicReference<Component>();
    	// jobsfailedDefn is returned for both the me1 and the me2 lookups, so
    	// setComponentIfDifferent on it is called twice. A list keeps both captures, where an
    	// AtomicReference would keep only the last one.
    	List<Component> jobsfailedComponentList = new ArrayList<Component>();
    	AtomicReference<Component> cpuComponentRef = new AtomicReference<Component>();
    	Alarm me1Alarm1 = mock(Alarm.class, "me1Alarm1");
    	Alarm me1Alarm2 = mock(Alarm.class, "me1Alarm2");
    	Alarm me2Alarm1 = mock(Alarm.class, "me2Alarm1");
    	Alarm me3Alarm1 = mock(Alarm.class, "me3Alarm1");
    	Component me1JobFailedComponent = mock(Component.class, "me1JobFailedComponent");
    	Component me2JobFailedComponent = mock(Component.class, "me2JobFailedComponent");

        checking(new EnhancedExpectations() {{
        	// for each agent, return a list of all MEs, and lookup the me in the agent if known
        	allowing (agent).getAllMonitoredEntities(); retList(me1, me2, me3);
        	// Only one rule is requested, so each ME's technology path is read once.
        	one (me1).getTechnologyPath(); ret(ssTechPath);
        	one (me2).getTechnologyPath(); ret(ssTechPath);
        	one (me3).getTechnologyPath(); ret(winTechPath);

            // get the definition path for specific ME snoozes
            allowing (agent).getMonitoredEntity("me1"); ret(me1);
        	one (me1).getDefinitionPath(); ret(me1Path);
        	// me3 is not listed as an ME, so its definition path is read only for the cpu rule
        	// match.
        	one (me3).getDefinitionPath(); ret(me3Path);

        	// for each me, get the active alarms
        	// add snoozes if their rule definitions has one of the snooze rule definition names
        	allowing (me1).getAllAlarms(); retList(me1Alarm1, me1Alarm2);
        	allowing (me1Alarm1).getRuleRuntimeDefnPath(); ret(jobsfailedDefn.getDefinitionPath());
        	allowing (me1Alarm1).getKey(); ret("job1");	// matches the active alarm
        	allowing (me1Alarm2).getRuleRuntimeDefnPath(); ret(dtcstatusDefn.getDefinitionPath());
        	allowing (me1Alarm2).getKey(); retNull();

            one (me1Defn).findDescendantDefinition(new DefinitionPath("/AGENT/MONITORED_ENTITY=me1/PACKAGE=sqlserver_spotlight/RULE=jobsfailed"));
			ret(jobsfailedDefn);
            one (jobsfailedDefn).getComponent(ComponentType.RULE_SNOOZES); ret(jobsfailedSnoozes);
            // capture the Component; add to 'jobsfailedComponent'
            one (jobsfailedDefn).setComponentIfDifferent(with(capture(any(Component.class), jobsfailedComponentList)));
    		one (jobsfailedDefn).getComponents(); retList(me1JobFailedComponent);			// return the snooze

            one (me1Defn).findDescendantDefinition(new DefinitionPath("/AGENT/MONITORED_ENTITY=me1/PACKAGE=sqlserver_spotlight/RULE=dtcstatus"));
			ret(dtcstatusDefn);
            one (dtcstatusDefn).getComponent(ComponentType.RULE_SNOOZES); retNull();
            // capture the Component; add to 'dtcComponent'
            one (dtcstatusDefn).setComponentIfDifferent(with(capture(any(Component.class), dtcComponentRef)));
    		one (dtcstatusDefn).getComponents(); retList(dtcComponentRef.get());			// return the snooze

            one (me2Defn).findDescendantDefinition(new DefinitionPath("/AGENT/MONITORED_ENTITY=me2/PACKAGE=sqlserver_spotlight/RULE=jobsfailed"));
			ret(jobsfailedDefn);
            one (jobsfailedDefn).getComponent(ComponentType.RULE_SNOOZES); ret(jobsfailedSnoozes);
            // capture the Component; add to 'jobsfailedComponent'
            one (jobsfailedDefn).setComponentIfDifferent(with(capture(any(Component.class), jobsfailedComponentList)));
    		one (jobsfailedDefn).getComponents(); retList(me2JobFailedComponent);			// return the snooze

            allowing (me3).getAllAlarms(); retList(me3Alarm1);
        	one (me3Alarm1).getRuleRuntimeDefnPath(); ret(cpuDefn.getDefinitionPath());
        	one (me3Alarm1).getKey(); ret("3");

            one (me3Defn).findDescendantDefinition(new DefinitionPath("/AGENT/MONITORED_ENTITY=me3/PACKAGE=windows/RULE=cpu"));
			ret(cpuDefn);
            one (cpuDefn).getComponent(ComponentType.RULE_SNOOZES); retNull();
            // capture the Component; add to 'cpuComponent'
            one (cpuDefn).setComponentIfDifferent(with(capture(any(Component.class), cpuComponentRef)));
    		one (cpuDefn).getComponents(); retList(cpuComponentRef.get());			// return the snooze
        }});

        // process them and verify
		SnoozeRequest snoozeRequest = new SnoozeRequest(msg, agent, configurationStore);
        snoozeRequest.process();

        // check that the correct Components were added
        assertNotNull("Expected a RuleSnoozeComponent", dtcComponentRef.get());
        // There is one capture per jobsfailed update: me1's from the monitoredEntity entry and
        // me2's from the alarm entry.
        assertEquals("Expected some RuleSnoozeComponent;", 2, jobsfailedComponentList.size());
        assertNotNull("Expected a RuleSnoozeComponent", cpuComponentRef.get());

        // assume ordering from the rules
		RuleSnoozeComponent ruleSnoozeComponent = (RuleSnoozeComponent)dtcComponentRef.get();
    	Map<String, Snooze> snoozes = ruleSnoozeComponent.getSnoozes();
		assertEquals("Wrong number of snoozes;", 1, snoozes.size());
		Snooze snooze = snoozes.values().iterator().next();
		checkSnooze(snooze, null, true, null, until1.getTime());

		// Captures are appended in call order, so index 0 must be the me1 snooze with key job1.
		// This requires the monitoredEntity entry to be applied before the alarm entry for me2.
		ruleSnoozeComponent = (RuleSnoozeComponent)jobsfailedComponentList.get(0);
    	snoozes = ruleSnoozeComponent.getSnoozes();
		assertEquals("Wrong number of snoozes;", 1, snoozes.size());
		snooze = snoozes.values().iterator().next();
		checkSnooze(snooze, "job1", true, null, until1.getTime());

		ruleSnoozeComponent = (RuleSnoozeComponent)cpuComponentRef.get();
    	snoozes = ruleSnoozeComponent.getSnoozes();
		assertEquals("Wrong number of snoozes;", 1, snoozes.size());
		snooze = snoozes.values().iterator().next();
		checkSnooze(snooze, "3", true, null, until1.getTime());
}

	/**
	 * Check the fields of a Snooze against the expected values.
	 */
	private void checkSnooze(Snooze snooze, String key, boolean snoozed, String snoozedBy,
			long snoozedUntil) {
		assertEquals("Wrong key in snooze;", key, snooze.getKey());
		assertEquals("Wrong snoozed flag in snooze;", snoozed, snooze.isSnoozed());
		assertEquals("Wrong snoozed by in snooze;", snoozedBy, snooze.getSnoozedBy());
		assertEquals("Wrong snoozed until in snooze;", snoozedUntil, snooze.getSnoozedUntil());
	}
}
