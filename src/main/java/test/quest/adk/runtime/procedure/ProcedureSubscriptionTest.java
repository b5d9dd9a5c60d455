/*
 * Unit tests that build ProcedureSubscription objects against jMock doubles and check
 * construction, equality, the interval chooser and the getters. Setup runs before each test. It
 * wires the agent mock to a shared Environment and ConfigurationStore and stubs the definitions
 * and declared arguments the constructor may look up. The early-subscription test adds its own
 * doubles to the same context. The expectations also record which collaborator calls are
 * permitted: "allowing" permits a call any number of times, "never" fails the test if the call
 * happens, and any unlisted call on a mock fails as unexpected.
 */
package test.quest.adk.runtime.procedure;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageSender;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.Environment;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ProcedureArgument;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureExecutionKey;
import com.raldaro.adk.runtime.procedure.ProcedureSubscription;
import com.raldaro.adk.util.xml.XMLHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;
import org.jmock.Expectations;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * Unit tests for the {@link ProcedureSubscription} class.
 */
public class ProcedureSubscriptionTest extends MockBaseClass
{
   /**
    * Two distinct senders, so equality can be checked between subscriptions that differ in sender
    * as well as in path; jMock needs same-typed mocks in one context to carry different names,
    * hence the names given in setup.
    */
   private MessageSender messageSender1;
   private MessageSender messageSender2;
   /**
    * Start of every lookup chain in setup: its environment leads to the configuration store, and
    * getMonitoredEntity("name") leads to monitoredEntity.
    */
   private Agent agent;
   private MonitoredEntity monitoredEntity;
   /**
    * Path of the monitored entity; its "name" step matches the entity name every test passes as
    * the fourth constructor argument.
    */
   private DefinitionPath mePath = new DefinitionPath(DefinitionPathConstants.AGENT,
                                                          DefinitionType.MONITORED_ENTITY,
                                                          "name");

   /**
    * Procedure doubles stubbed only with their full definition paths and, for the first, its
    * declared arguments; no stub hands them to a subscription, so tests use them only to build
    * expected execution keys.
    */
   private Procedure mockProcedure1;
   private Procedure mockProcedure2;
   /**
    * Full paths that include the MONITORED_ENTITY=name step; the constructor is given shorter
    * paths without it, and testGetDefinitionPath shows the subscription ends up holding this full
    * form.
    */
   private DefinitionPath procedurePath1;
   private DefinitionPath procedurePath2;
   /**
    * Created during field initialisation, before setup runs, so setup and testEarlySubscription
    * can both add stubs to the same environment and store.
    */
   private Environment environment = context.mock(Environment.class);
   private ConfigurationStore cfgStore = context.mock(ConfigurationStore.class);
   /**
    * Definitions the store returns for the two procedure paths, and the content components that
    * carry their declared arguments.
    */
   private PersistentDefinition procDefn1;
   private PersistentDefinition procDefn2;
   private ProcedureContentComponent procContent1;
   private ProcedureContentComponent procContent2;


   /**
    * Setup mock objects for the tests.
    */
   @Before
   public void setup()
   {
      this.mockProcedure1 = mock(Procedure.class,
                                 "proc1");
      // These pieces make up /AGENT/MONITORED_ENTITY=name/PACKAGE=windows/PROCEDURE=proc1, the
      // same value testGetDefinitionPath parses from a string.
      this.procedurePath1 = new DefinitionPath(DefinitionPathConstants.AGENT,
                                                   DefinitionType.MONITORED_ENTITY,
                                                   "name",
                                                   DefinitionType.PACKAGE,
                                                   "windows",
                                                   DefinitionType.PROCEDURE,
                                                   "proc1");

      this.mockProcedure2 = mock(Procedure.class,
                                 "proc2");
      this.procedurePath2 = new DefinitionPath(DefinitionPathConstants.AGENT,
                                                   DefinitionType.MONITORED_ENTITY,
                                                   "name",
                                                   DefinitionType.PACKAGE,
                                                   "windows",
                                                   DefinitionType.PROCEDURE,
                                                   "proc2");

      this.messageSender1 = context.mock(MessageSender.class,
                                         "messageSender1");
      this.messageSender2 = context.mock(MessageSender.class,
                                         "messageSender2");
      this.agent = context.mock(Agent.class);

      this.monitoredEntity = context.mock(MonitoredEntity.class);

      // Named so that testEarlySubscription can add unnamed PersistentDefinition and
      // ProcedureContentComponent mocks of its own without a name clash in the shared context.
      this.procDefn1 = context.mock(PersistentDefinition.class,
                                "procDefn1");
      this.procDefn2 = context.mock(PersistentDefinition.class,
                                "procDefn2");
      this.procContent1 = context.mock(ProcedureContentComponent.class,
      "procContent1");
      this.procContent2 = context.mock(ProcedureContentComponent.class,
      "procContent2");

      // Declared arguments: two string arguments, arg1 and arg2. Both mockProcedure1 and
      // procContent1 return this map.
      final Map<String, Argument> arguments = new HashMap<String, Argument>();
      arguments.put("arg1",
                    new ProcedureArgument("arg1",
                                          DataType.STRING,
                                          "",
                                          false,
                                          false));
      arguments.put("arg2",
                    new ProcedureArgument("arg2",
                                          DataType.STRING,
                                          "",
                                          false,
                                          false));

      // Expectations for the setup-based tests; anything the subscription calls that is not listed
      // here fails the test.
      checking(new Expectations()
      {
         {
            // Allowed any number of times, including none, so tests need not touch the procedure
            // doubles at all.
            allowing(mockProcedure1).getDefinitionPath();
            will(returnValue(procedurePath1));
            allowing(mockProcedure1).getArguments();
            will(returnValue(arguments));

            allowing(mockProcedure2).getDefinitionPath();
            will(returnValue(procedurePath2));
            // Asking the second procedure double for its arguments at any point fails the test.
            never(mockProcedure2).getArguments();

            // The chain agent to environment to store is how a subscription reaches procedure
            // definitions; each link is allowed any number of times.
            allowing(agent).getEnvironment();
            will(returnValue(environment));
            allowing(environment).getConfigurationStore();
            will(returnValue(cfgStore));

            // The store matches only on the full path with the monitored-entity step removed by
            // toPathWithoutType. The subscription must produce exactly that form from the entity
            // name and the short path it was given; a lookup under any other path is an unexpected
            // call.
            allowing(cfgStore).findDefinitionByPath(with(equal(procedurePath1.toPathWithoutType(DefinitionType.MONITORED_ENTITY))));
            will(returnValue(procDefn1));
            allowing(cfgStore).findDefinitionByPath(with(equal(procedurePath2.toPathWithoutType(DefinitionType.MONITORED_ENTITY))));
            will(returnValue(procDefn2));
            // Both definitions return procContent1, so subscriptions to proc1 and to proc2 see the
            // same declared arguments, arg1 and arg2.
            allowing(procDefn1).getComponent(ComponentType.PROCEDURE_CONTENT);
            will(returnValue(procContent1));
            allowing(procDefn2).getComponent(ComponentType.PROCEDURE_CONTENT);
            will(returnValue(procContent1));

            allowing(procContent1).getArguments();
            will(returnValue(arguments));
            allowing(procContent2).getArguments();
            will(returnValue(Collections.emptyMap()));

            // Entity lookup by the name that every test passes to the constructor.
            allowing(agent).getMonitoredEntity("name");
            will(returnValue(monitoredEntity));

            allowing(monitoredEntity).getDefinitionPath();
            will(returnValue(mePath));
            // Neither construction nor the getters may fetch either procedure from the entity, so
            // subscriptions here work from the store's definitions without ever holding a live
            // Procedure.
            never(monitoredEntity).getProcedure(procedurePath1);
            never(monitoredEntity).getProcedure(procedurePath2);
         }
      });
   }


   /**
    * Test method for the {@link com.raldaro.adk.runtime.procedure.ProcedureSubscription} constructor.
    */
   @Test
   public final void testConstruction() throws Exception
   {
      // Arguments in order: agent, sender name, message sender, monitored-entity name, procedure
      // path without the entity step, an execution interval of 3000, and a null argument map.
      ProcedureSubscription procedureSubscription = new ProcedureSubscription(agent,
                                                                              "sender",
                                                                              messageSender1,
                                                                              "name",
                                                                              new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=proc1"),
                                                                              3000,
                                                                              null);
      // A constructor call can never yield null, so what this test really confirms is that
      // construction completes without any call beyond the stubs.
      assertNotNull("Constructor failed",
                    procedureSubscription);
   }


   /**
    * Test method for {@link com.raldaro.adk.runtime.procedure.ProcedureSubscription#hashCode()}.
    */
   @Test
   public final void testHashCode() throws Exception
   {
      ProcedureSubscription procedureSubscription = new ProcedureSubscription(agent,
                                                                              "sender",
                                                                              messageSender1,
                                                                              "name",
                                                                              new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=proc1"),
                                                                              3000,
                                                                              null);
      // Only checks that the hash is nonzero; it does not check that equal subscriptions share a
      // hash.
      assertTrue("Hash code is wrong",
                 procedureSubscription.hashCode() != 0);
   }


   /**
    * Test method for {@link com.raldaro.adk.runtime.procedure.ProcedureSubscription#equals(java.lang.Object)}.
    */
   @Test
   public final void testEqualsObject() throws Exception
   {
      // Subscriptions 1 and 2 are built from identical values, as are 3 and 4, and 21 and 22. The
      // pairs differ either in procedure path (proc1 against proc2) or in both sender name and
      // message sender at once.
      ProcedureSubscription procedureSubscription1 = new ProcedureSubscription(agent,
                                                                               "sender",
                                                                               messageSender1,
                                                                               "name",
                                                                               new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=proc1"),
                                                                               3000,
                                                                               null);
      ProcedureSubscription procedureSubscription2 = new ProcedureSubscription(agent,
                                                                               "sender",
                                                                               messageSender1,
                                                                               "name",
                                                                               new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=proc1"),
                                                                               3000,
                                                                               null);
      ProcedureSubscription procedureSubscription3 = new ProcedureSubscription(agent,
                                                                               "sender",
                                                                               messageSender1,
                                                                               "name",
                                                                               new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=proc2"),
                                                                               3000,
                                                                               null);

      ProcedureSubscription procedureSubscription4 = new ProcedureSubscription(agent,
                                                                               "sender",
                                                                               messageSender1,
                                                                               "name",
                                                                               new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=proc2"),
                                                                               3000,
                                                                               null);
      ProcedureSubscription procedureSubscription21 = new ProcedureSubscription(agent,
                                                                                "sender2",
                                                                                messageSender2,
                                                                                "name",
                                                                                new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=proc2"),
                                                                                3000,
                                                                                null);
      ProcedureSubscription procedureSubscription22 = new ProcedureSubscription(agent,
                                                                                "sender2",
                                                                                messageSender2,
                                                                                "name",
                                                                                new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=proc2"),
                                                                                3000,
                                                                                null);

      // Reflexive and symmetric checks: subscriptions built from equal values must compare equal
      // in both directions.
      assertTrue("Equals failed",
                 procedureSubscription1.equals(procedureSubscription1));
      assertTrue("Equals failed",
                 procedureSubscription2.equals(procedureSubscription2));
      assertTrue("Equals failed",
                 procedureSubscription1.equals(procedureSubscription2));
      assertTrue("Equals failed",
                 procedureSubscription2.equals(procedureSubscription1));

      assertTrue("Equals failed",
                 procedureSubscription3.equals(procedureSubscription3));

      // 3 and 4 repeat the proc1 checks for proc2, so equality holds for more than one path.
      assertTrue("Equals failed",
                 procedureSubscription3.equals(procedureSubscription4));
      assertTrue("Equals failed",
                 procedureSubscription4.equals(procedureSubscription3));

      assertTrue("Equals failed",
                 procedureSubscription21.equals(procedureSubscription21));
      assertTrue("Equals failed",
                 procedureSubscription22.equals(procedureSubscription22));
      assertTrue("Equals failed",
                 procedureSubscription21.equals(procedureSubscription22));
      assertTrue("Equals failed",
                 procedureSubscription22.equals(procedureSubscription21));

      // Same sender, different procedure path: the subscriptions must differ in both directions.
      assertFalse("Equals failed",
                  procedureSubscription1.equals(procedureSubscription3));
      assertFalse("Equals failed",
                  procedureSubscription3.equals(procedureSubscription1));

      assertFalse("Equals failed",
                  procedureSubscription2.equals(procedureSubscription3));
      assertFalse("Equals failed",
                  procedureSubscription3.equals(procedureSubscription2));

      assertFalse("Equals failed",
                  procedureSubscription3.equals(procedureSubscription2));

      // 21 and 22 share proc2's path with 3 and 4 but use "sender2" and messageSender2, so the
      // sender side takes part in equality. Both values change together, so these checks do not
      // show which of the two counts.
      assertFalse("Equals failed",
                  procedureSubscription1.equals(procedureSubscription21));
      assertFalse("Equals failed",
                  procedureSubscription2.equals(procedureSubscription21));
      assertFalse("Equals failed",
                  procedureSubscription3.equals(procedureSubscription21));
      assertFalse("Equals failed",
                  procedureSubscription4.equals(procedureSubscription21));

      assertFalse("Equals failed",
                  procedureSubscription1.equals(procedureSubscription22));
      assertFalse("Equals failed",
                  procedureSubscription2.equals(procedureSubscription22));
      assertFalse("Equals failed",
                  procedureSubscription3.equals(procedureSubscription22));
      assertFalse("Equals failed",
                  procedureSubscription4.equals(procedureSubscription22));

      // These two maps share arg1=zoo. The second key differs, arg2 against z, but carries the
      // same value.
      Map<String, String> arguments1 = new HashMap<String, String>();
      arguments1.put("arg1",
                     "zoo");
      arguments1.put("arg2",
                     "able");

      Map<String, String> arguments2 = new HashMap<String, String>();
      arguments2.put("arg1",
                     "zoo");
      arguments2.put("z",
                     "able");

      ProcedureSubscription procedureSubscription5 = new ProcedureSubscription(agent,
                                                                               "sender",
                                                                               messageSender1,
                                                                               "name",
                                                                               new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=proc1"),
                                                                               3000,
                                                                               arguments1);
      ProcedureSubscription procedureSubscription6 = new ProcedureSubscription(agent,
                                                                               "sender",
                                                                               messageSender1,
                                                                               "name",
                                                                               new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=proc1"),
                                                                               3000,
                                                                               arguments2);

      // Same path, sender and interval, different argument maps: unequal, so the supplied
      // arguments take part in equality.
      assertTrue("Equals failed",
                 procedureSubscription5.equals(procedureSubscription5));
      assertFalse("Equals failed",
                  procedureSubscription5.equals(procedureSubscription6));
      assertFalse("Equals failed",
                  procedureSubscription6.equals(procedureSubscription5));

      // Built with the same arguments2 map as subscription 6, so 6 and 7 must be equal.
      // Subscription 7 must also differ from 1 to 4, built with a null map, and from 5, whose map
      // differs.
      ProcedureSubscription procedureSubscription7 = new ProcedureSubscription(agent,
                                                                               "sender",
                                                                               messageSender1,
                                                                               "name",
                                                                               new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=proc1"),
                                                                               3000,
                                                                               arguments2);
      assertTrue("Equals failed",
                 procedureSubscription7.equals(procedureSubscription6));
      assertFalse("Equals failed",
                  procedureSubscription1.equals(procedureSubscription7));
      assertFalse("Equals failed",
                  procedureSubscription2.equals(procedureSubscription7));
      assertFalse("Equals failed",
                  procedureSubscription3.equals(procedureSubscription7));
      assertFalse("Equals failed",
                  procedureSubscription4.equals(procedureSubscription7));
      assertFalse("Equals failed",
                  procedureSubscription5.equals(procedureSubscription7));
   }


   /**
    * Test method for {@link com.raldaro.adk.runtime.procedure.ProcedureSubscription#shorterExecutionInterval(long)}.
    */
   @Test
   public final void testShorterExecutionInterval() throws Exception
   {
      // The interval of 3000 is the value compared against below.
      ProcedureSubscription procedureSubscription = new ProcedureSubscription(agent,
                                                                              "sender",
                                                                              messageSender1,
                                                                              "name",
                                                                              new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=proc1"),
                                                                              3000,
                                                                              null);

      // Returns the smaller of the subscription's own interval and the one passed in: 4000 gives
      // 3000, the tie at 3000 gives 3000, and 25 gives 25.
      assertEquals("Wrong interval returned;",
                   3000L,
                   procedureSubscription.shorterExecutionInterval(4000L));
      assertEquals("Wrong interval returned;",
                   3000L,
                   procedureSubscription.shorterExecutionInterval(3000L));
      assertEquals("Wrong interval returned;",
                   25L,
                   procedureSubscription.shorterExecutionInterval(25L));
   }


   /**
    * Test method for {@link com.raldaro.adk.runtime.procedure.ProcedureSubscription#getArguments()}.
    */
   @Test
   public final void testGetArguments() throws Exception
   {
      // The names x and y are not among arg1 and arg2, the arguments procContent1 declares.
      Map<String, String> arguments = new HashMap<String, String>();
      arguments.put("x",
                     "zoo");
      arguments.put("y",
                     "able");

      ProcedureSubscription procedureSubscription = new ProcedureSubscription(agent,
                                                                              "sender",
                                                                              messageSender1,
                                                                              "name",
                                                                              new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=proc1"),
                                                                              3000,
                                                                              arguments);

      assertNotNull("No arguments name returned;",
                    procedureSubscription.getArguments());
      // The expected value is Arguments.createArguments over the same map, undeclared names
      // included, so getArguments must equal that conversion of every supplied entry.
      assertEquals("Wrong arguments returned;",
                   Arguments.createArguments(arguments),
                   procedureSubscription.getArguments());
   }


   /**
    * Test method for {@link com.raldaro.adk.runtime.procedure.ProcedureSubscription#getDefinitionPath()}.
    */
   @Test
   public final void testGetDefinitionPath() throws Exception
   {
      // Given the short path and the entity name "name".
      ProcedureSubscription procedureSubscription = new ProcedureSubscription(agent,
                                                                              "sender",
                                                                              messageSender1,
                                                                              "name",
                                                                              new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=proc1"),
                                                                              3000,
                                                                              null);

      // The entity step is inserted after AGENT: /AGENT/PACKAGE=windows/PROCEDURE=proc1 with
      // entity "name" becomes /AGENT/MONITORED_ENTITY=name/PACKAGE=windows/PROCEDURE=proc1.
      assertEquals("getDefinitionPath() failed;",
                   new DefinitionPath("/AGENT/MONITORED_ENTITY=name/PACKAGE=windows/PROCEDURE=proc1"),
                   procedureSubscription.getDefinitionPath());
   }


   /**
    * Test method for {@link com.raldaro.adk.runtime.procedure.ProcedureSubscription#getMessageSender()}.
    */
   @Test
   public final void testGetMessageSender() throws Exception
   {
      ProcedureSubscription procedureSubscription = new ProcedureSubscription(agent,
                                                                              "sender",
                                                                              messageSender1,
                                                                              "name",
                                                                              new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=proc1"),
                                                                              3000,
                                                                              null);
      // The first check only asks that some sender comes back.
      assertNotNull("Expected MessageSender to be non null",
                    procedureSubscription.getMessageSender());

      // An anonymous sender whose sendTo does nothing, giving a known instance that is not a jMock
      // double to compare against.
      MessageSender messageSender = new MessageSender()
      {
         @Override
         public void sendTo(java.lang.String recipient,
                            Message message)
            {
         }
      };
      // Same values as the first subscription except for the sender.
      ProcedureSubscription procedureSubscription2 = new ProcedureSubscription(agent,
                                                                               "sender",
                                                                               messageSender,
                                                                               "name",
                                                                               new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=proc1"),
                                                                               3000,
                                                                               null);

      assertNotNull("Expected MessageSender to be non-null",
                    procedureSubscription2.getMessageSender());
      // The getter must return a sender equal to the one passed to the constructor.
      assertEquals("Wrong MessageSender returned",
                   messageSender,
                   procedureSubscription2.getMessageSender());
   }


   /**
    * Test method for {@link com.raldaro.adk.runtime.procedure.ProcedureSubscription#getProcedureExecutionKey()}.
    */
   @Test
   public final void testGetProcedureExecutionKey() throws Exception
   {
      // Unlike the other tests, this path already carries MONITORED_ENTITY=name.
      DefinitionPath definitionPath = new DefinitionPath("/AGENT/MONITORED_ENTITY=name/PACKAGE=windows/PROCEDURE=proc1");

      ProcedureSubscription procedureSubscription = new ProcedureSubscription(agent,
                                                                              "sender",
                                                                              messageSender1,
                                                                              "name",
                                                                              definitionPath,
                                                                              3000,
                                                                              null);

      // With a null argument map, the key must equal one built from mockProcedure1 and
      // Arguments.EMPTY_ARGUMENTS, so null arguments count as empty. No stub hands mockProcedure1
      // to the subscription, so this equality cannot rest on the subscription holding that same
      // mock.
      assertEquals("getProcedureExecutionKey() failed;",
                   new ProcedureExecutionKey(mockProcedure1,
                                             Arguments.EMPTY_ARGUMENTS),
                   procedureSubscription.getProcedureExecutionKey());

      // x and y again lie outside the declared arg1 and arg2.
      Map<String, String> arguments1 = new HashMap<String, String>();
      arguments1.put("x",
                     "zoo");
      arguments1.put("y",
                     "able");

      ProcedureSubscription procedureSubscription2 = new ProcedureSubscription(agent,
                                                                               "sender",
                                                                               messageSender1,
                                                                               "name",
                                                                               definitionPath,
                                                                               3000,
                                                                               arguments1);

      // This expected key is built from the raw map, while the first check used the Arguments
      // constant.
      assertEquals("getProcedureExecutionKey() failed;",
                   new ProcedureExecutionKey(mockProcedure1,
                                             arguments1),
                   procedureSubscription2.getProcedureExecutionKey());
   }

   /**
    * Builds a subscription directly from a request message while the monitored entity returns no
    * procedure for any path, and checks that construction completes without an exception.
    */
   @Test
   public void testEarlySubscription() throws ADKException {
       // The local mocks shadow the fields. This Agent is named "earlyAgent" because setup already
       // created an unnamed Agent mock, and jMock rejects two mocks with the same name in one
       // context. MonitoredEntity is named for the same reason. The other types were either named
       // in setup or not mocked there, so their default names are free.
       final Agent agent = context.mock(Agent.class, "earlyAgent");
       final MessageSender msgSender = context.mock(MessageSender.class);
       final Message request = context.mock(Message.class);
       final MonitoredEntity me1 = context.mock(MonitoredEntity.class, "me1");
       final PersistentDefinition procDefn = context.mock(PersistentDefinition.class);
       // The request body gives entity me1, default package pkg1, publish rate 15000, and one
       // expression named "name" that reads Proc.Col.
       final Element msgContents = XMLHelper.parse(
               "<ADKMessage><request-details monitoredEntity=\"me1\" defaultPackage=\"pkg1\" publishRate=\"15000\" /><expressions><expression name=\"name\">Proc.Col</expression></expressions></ADKMessage>");
       // This is the only path the store lookup is stubbed for. It combines the request's entity
       // and package with Proc, the part of the expression before the dot, so any store lookup
       // that construction makes must use this path.
       final DefinitionPath procPath = new DefinitionPath("/AGENT/MONITORED_ENTITY=me1/PACKAGE=pkg1/PROCEDURE=Proc");
       final ProcedureContentComponent procContent = context.mock(ProcedureContentComponent.class);

       // These allowances add to the ones from setup, so environment and cfgStore answer this
       // agent as well as the field agent.
       context.checking(new Expectations() {{
            allowing(agent).getEnvironment();
            will(returnValue(environment));
            allowing(environment).getConfigurationStore();
            will(returnValue(cfgStore));
            allowing(cfgStore).findDefinitionByPath(with(equal(procPath.toPathWithoutType(DefinitionType.MONITORED_ENTITY))));
            will(returnValue(procDefn));
            allowing(procDefn).getComponent(ComponentType.PROCEDURE_CONTENT);
            will(returnValue(procContent));
            
            // Proc declares no arguments.
            allowing(procContent).getArguments();
            will(returnValue(Collections.emptyMap()));
            // Message body and header properties the constructor may read. All are stubbed with
            // allowing, so reading any subset of them, or none, passes.
            allowing(request).getXMLData();
            will(returnValue(msgContents));
            allowing(request).getProperty("Sender");
            will(returnValue("Sender"));
            allowing(request).getProperty("subject");
            will(returnValue("subject"));
            allowing(request).getProperty("Locale");
            will(returnValue("au"));
            allowing(request).getProperty("SequenceNumber");
            will(returnValue("1"));
            
            allowing(agent).getMonitoredEntity("me1");
            will(returnValue(me1));
            // getProcedure returns null for every path, so construction has to succeed while the
            // entity holds no procedure yet.
            allowing(me1).getProcedure(with(any(DefinitionPath.class)));
            will(returnValue(null));
        }});
        // Any exception is turned into a failure that carries its text, so a thrown ADKException
        // is reported as a failed assertion with its message.
        try {
            new ProcedureSubscription(agent, msgSender, request);
        }
        catch (Exception e) {
            fail(e.toString());
        }
    }

}
