/*
 * Drives MessageHandlerImpl through its processMessage entry point with one kind of Message
 * request at a time, and checks both the reply and the calls the handler makes on its
 * collaborators. A handler is built and started in before() against jMock mocks of the
 * configuration store, agent, communications, schedule and event services, and it is stopped in
 * after(). Each test first declares through EnhancedExpectations which store and agent calls the
 * handler must or may make, then processes a request. Shared helpers build the create, update and
 * enable cases and check relationship and delete replies. Some tests call another test first so
 * they can build on the subscriptions it left in the handler.
 */
package test.quest.adk.configuration;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.Client;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.ConfigurationStoreImpl;
import com.raldaro.adk.configuration.Environment;
import com.raldaro.adk.configuration.MessageHandlerImpl;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.EncryptStyle;
import com.raldaro.adk.configuration.component.LongTermHistoryComponent;
import com.raldaro.adk.configuration.component.MEConnectionPropertiesComponent;
import com.raldaro.adk.configuration.component.MEEnabledComponent;
import com.raldaro.adk.configuration.component.MERelationshipsComponent;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.Relationship;
import com.raldaro.adk.configuration.component.RelationshipType;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.component.TechnologyContentComponent;
import com.raldaro.adk.configuration.component.TechnologyDefinitionType;
import com.raldaro.adk.configuration.component.TechnologyProperty;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.alarm.StatusPublisher;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.ProcedureSubscription;
import com.raldaro.adk.runtime.rule.RuleType;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.runtime.service.event.ADKEventHandler;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.event.EventType;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.security.Principal;
import com.raldaro.adk.util.security.Role;
import com.raldaro.adk.util.xml.EnhancedElement;
import com.raldaro.adk.util.xml.XMLHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.jdom.Element;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;
import test.quest.fixtures.UnitTestEnvironment;

/**
 * The mock, checking, ret, retNull, retList, retFalse, createList, createMap and capture helpers
 * used throughout are not declared here, so they come from MockBaseClass or its ancestors.
 * Expectations declared through checking are checked against every call the handler makes on a
 * mock, so any call on a mock with no matching expectation fails the test.
 */
public class MessageHandlerImplTest extends MockBaseClass
{
  /**
   * Used as the name property in the two customer-object tests that read and update "me1". It must
   * match the name inside the definition paths those tests use, such as
   * /AGENT/MONITORED_ENTITY=me1.
   */
  private static final String ME_NAME = "me1";
  /**
   * Static, so one environment serves every test in the class. It is stopped once in cleanup after
   * the last test, and testDatasetSubscribe4 also hands it out through the agent mock.
   */
  private static final UnitTestEnvironment environment = new UnitTestEnvironment();

  /**
   * Rebuilt and started for every test in before() and cleared in after().
   * testUpdateCustomerObject replaces it with a handler built over a real store, so after() stops
   * that replacement instead.
   */
  private MessageHandlerImpl messageHandler;
  private Agent agent;
  private CommunicationsService commService;
  private ConfigurationStore cfgStore;
  private DataService dataService;
  private EventService eventService;
  private ScheduleService schedService;
  private MEConnectionPropertiesComponent meConnPropsComp;
  private MEEnabledComponent meEnabledComp;
  private PersistentDefinition meDefn;
  private PropertiesComponent mePropsComp;
  private TechnologyComponent meTechComp;
  /**
   * Receives the ProcedureSubscription arguments captured by the subscribe and unsubscribe
   * expectations. It is a field rather than a local so that tests which first call
   * testDatasetSubscribe can read what that call captured. JUnit 4 creates a fresh instance for
   * each test method, so the list starts empty in every test.
   */
  private List<ProcedureSubscription> procedureSubscriptionList = new ArrayList<ProcedureSubscription>();
  /**
   * Assigned in testDatasetSubscribe and testDatasetSubscribe4. Tests that call
   * testDatasetSubscribe first reuse it, so that their subscribe and unsubscribe expectations are
   * placed on the same mock the handler got from agent.getMonitoredEntity("me").
   */
  private MonitoredEntity monitoredEntity;

  /**
   * Runs once after every test in the class has finished, and stops the shared static environment.
   */
  @AfterClass
  public static void cleanup()
  {
    if (environment != null)
    {
      environment.stop();
    }
  }

  @Before
  public void before()
  {
    makeTestThreadSafe();

    this.agent = mock(Agent.class);
    this.commService = mock(CommunicationsService.class);
    this.cfgStore = mock(ConfigurationStore.class);
    this.dataService = mock(DataService.class);
    this.eventService = mock(EventService.class);
    this.schedService = mock(ScheduleService.class);
    this.meConnPropsComp = mock(MEConnectionPropertiesComponent.class);
    this.meEnabledComp = mock(MEEnabledComponent.class);
    this.meDefn = mock(PersistentDefinition.class, "meDefn");
    this.mePropsComp = mock(PropertiesComponent.class, "mePropsComp");
    this.meTechComp = mock(TechnologyComponent.class);

    // The constructor asks the communications service for the agent ID exactly once. This
    // expectation must be in place before construction, because jMock checks each call when it
    // happens.
    checking(new EnhancedExpectations()
    {
      {
        one(commService).getUniqueAgentID();
        will(returnValue("agent"));
      }
    });
    // The fourth constructor argument is passed as null, so the dataService mock held in the field
    // is never given to this handler.
    this.messageHandler = new MessageHandlerImpl(cfgStore,
                                                 agent,
                                                 commService,
                                                 null,
                                                 schedService,
                                                 eventService);
    // Declared after construction and before start(). This way start() must register the handler
    // exactly once as a connection listener and once as a persistence listener, and a missing or
    // repeated registration fails the test.
    checking(new EnhancedExpectations()
    {
      {
        one(commService).addConnectionListener(messageHandler);
        one(cfgStore).registerPersistenceListener(messageHandler);
      }
    });

    // Starting here means every test begins with a handler that is already registered. Tests then
    // only declare the calls specific to their own request.
    this.messageHandler.start();
  }

  @After
  public void after()
  {
    // stop() must undo both registrations made by start(). With one(), a skipped or doubled
    // deregistration makes the test fail.
    checking(new EnhancedExpectations()
    {
      {
        one(commService).removeConnectionListener(messageHandler);
        one(cfgStore).deregisterPersistenceListener(messageHandler);
      }
    });
    this.messageHandler.stop();
    // Dropping the reference keeps a stopped handler from being reached by anything that runs
    // later on this instance.
    this.messageHandler = null;
  }

  /**
   * Reads one monitored entity with getProperties set. The reply must carry the ME's connection
   * properties, but not the plain property values held by mePropsComp.
   */
  @Test
  public void testGetCustomerObject()
  {
    try
    {
      // The name property selects the definition, so "me1" leads to the lookup of
      // /AGENT/MONITORED_ENTITY=me1 below. Setting getProperties to "true" is what brings the
      // properties into the reply.
      Message msgRequest = new Message(MessageType.GET_CUSTOMER_OBJECT);
      msgRequest.setProperty("applicationSubPath", "adk/products");
      msgRequest.setProperty("getProperties", "true");
      msgRequest.setProperty("name", ME_NAME);
      // This single-property component, holding only FullVersion, is what the definition returns
      // for PROPERTIES. Because of that, prop1 and prop2 have no route into the reply through this
      // lookup.
      PropertiesComponent pc = new PropertiesComponent(CollectionUtils.createList(new Property("FullVersion", "full")));

      checking(new EnhancedExpectations()
      {
        {
          // with(equal(...)) matches by equals. A path the handler builds for itself from the name
          // therefore matches this freshly built one.
          one(cfgStore).findDefinitionByPath(with(equal(new DefinitionPath("/AGENT/MONITORED_ENTITY=me1"))));
          will(returnValue(meDefn));
          one (meDefn).getName();
          will(returnValue("me1"));
          one(meDefn).getComponent(ComponentType.TECHNOLOGY);
          will(returnValue(meTechComp));
          one(meDefn).getComponent(ComponentType.ME_ENABLED);
          // The definition reports itself as enabled. ret is the helper form of
          // will(returnValue(...)) used elsewhere in this block.
          ret(new MEEnabledComponent(true));
          one(meDefn).getComponent(ComponentType.PROPERTIES);
          will(returnValue(pc));
          // mePropsComp is not returned by any getComponent lookup here. This expectation fails
          // the test if the handler reads its properties anyway.
          never(mePropsComp).getProperties();
          will(returnValue(Arrays.asList(new Property[]{new Property("prop1", "value1"),
                                                        new Property("prop2", "value2")})));
          // Connection properties come from their own component. The assertions below require
          // connProp1 and connProp2 to appear in the reply.
          one(meDefn).getComponent(ComponentType.ME_CONNECTION_PROPERTIES);
          will(returnValue(meConnPropsComp));
          one(meConnPropsComp).getProperties();
          will(returnValue(Arrays.asList(new Property[]{new Property("connProp1", "value1"),
                                                        new Property("connProp2", "value2")})));
          // Relationships and tags are optional, so they are stubbed with allowing and a null
          // result. The handler may ask for them any number of times, including never, and null
          // means the ME has neither.
          allowing(meDefn).getComponent(ComponentType.ME_RELATIONSHIPS);
          will(returnValue(null));
          allowing(meDefn).getComponent(ComponentType.TAGS);
          will(returnValue(null));
          // The technology path is read exactly once, to name the ME's technology in the reply.
          one(meTechComp).getPath();
          will(returnValue(new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=sqlserver/TECHNOLOGY=2005")));
        }
      });
      // All collaborator calls happen inside this single call. The expectations above are checked
      // as it runs.
      Message msgReply = messageHandler.processMessage(msgRequest);

      assertNotNull("Reply message was null", msgReply);

      Element elmReply = msgReply.getXMLData();
      assertNotNull("Null XML was returned", elmReply);

      // The reply is shaped as root, then monitoredEntities, then monitoredEntity. If
      // monitoredEntities were missing, getChild would return null and the chained call would
      // throw a NullPointerException, which the catch below turns into a failure.
      Element elmME = elmReply.getChild("monitoredEntities").getChild("monitoredEntity");
      assertNotNull("Null monitored entity element was returned", elmME);

      // Flattens the ME element's property children into a name-to-value map. The checks then only
      // need to test for keys.
      Map<String,String> props = XMLHelper.extractProperties(elmME);
      assertTrue("Connection property [connProp1] not found", props.containsKey("connProp1"));
      assertTrue("Connection property [connProp2] not found", props.containsKey("connProp2"));
      // prop1 and prop2 exist only on mePropsComp, which the handler never received. Their absence
      // confirms that the plain properties came from the FullVersion component alone.
      assertFalse("Unexpected property [prop1] found", props.containsKey("prop1"));
      assertFalse("Unexpected property [prop2] found", props.containsKey("prop2"));
    }
    catch (Exception e)
    {
      // Only Exception subclasses reach this catch. JUnit assertion failures and jMock expectation
      // errors are Errors, so they pass through unchanged.
      fail(e.toString());
    }
  }

  /**
   * Updates "me1" in a real ConfigurationStoreImpl rather than a mock. It checks that after the
   * update the stored definition has gained an SSR component and kept its properties.
   */
  @Test
  public void testUpdateCustomerObject() throws ADKException
  {
    // This local real store hides the mocked cfgStore field. From here on, the handler built below
    // reads and writes real definitions instead of answering to expectations.
    ConfigurationStore cfgStore = new ConfigurationStoreImpl();

    // Building a second handler calls getUniqueAgentID again on the shared communications mock, so
    // a fresh one() is needed for that call.
    checking(new EnhancedExpectations()
    {
      {
        one(commService).getUniqueAgentID();
        will(returnValue("agent"));
      }
    });
    // Replaces the handler created in before(). The after() hook will therefore stop this
    // instance.
    this.messageHandler = new MessageHandlerImpl(cfgStore,
                                                 agent,
                                                 commService,
                                                 null,
                                                 schedService,
                                                 eventService);
    checking(new EnhancedExpectations()
    {
      {
        one(commService).addConnectionListener(messageHandler);
        // The update may push ME relationships through the agent. allowing accepts any number of
        // those calls, including none.
        allowing(agent).uploadMERelationshipsToSpotlightEssentials();
      }
    });

    this.messageHandler.start();
    // The root definition is pointed at the working directory before any definition is added
    // beneath it.
    cfgStore.getRootDefinition().setPersistenceDirectory(new File("."));

    // The technology hierarchy database, sqlserver, 2005 is built parent first, so each path's
    // parent already exists when the child is added.
    PersistentDefinition techDefn = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=database"));
    cfgStore.getRootDefinition().addDefinition(techDefn);

    techDefn = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=sqlserver"));
    cfgStore.getRootDefinition().addDefinition(techDefn);

    techDefn = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=sqlserver/TECHNOLOGY=2005"));
    // The leaf technology declares connProp1 to connProp3 with null defaults, plus a nameFormat
    // that refers to connProp3.
    techDefn.setComponent(new PropertiesComponent(new Property("connProp1", null),
                                                  new Property("connProp2", null),
                                                  new Property("connProp3", null),
                                                  new Property("nameFormat", "{1},connProp3")));
    cfgStore.getRootDefinition().addDefinition(techDefn);
    DefinitionPath meDefnPath = new DefinitionPath("/AGENT/MONITORED_ENTITY=me1");
    // The ME starts with technology, properties, connection properties, enabled and long-term
    // history components, but no SSR component. That gap is what the later SSR check depends on.
    PersistentDefinition meDefn = new DefinitionProvider(meDefnPath);
    meDefn.setPersistenceDirectory(new File("."));
    meDefn.setComponent(new TechnologyComponent(new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=sqlserver/TECHNOLOGY=2005")));
    meDefn.setComponent(new PropertiesComponent(new Property("prop1", "value1"), new Property("prop2", "value2")));
    // connProp3 is set to "me1", which is the same as the ME name. The update request sends that
    // same value again.
    meDefn.setComponent(new MEConnectionPropertiesComponent(new Property("connProp1", "connValue1"), new Property("connProp2", "connValue2"), new Property("connProp3", "me1")));
    meDefn.setComponent(new MEEnabledComponent(true));
    meDefn.setComponent(new LongTermHistoryComponent(false));
    cfgStore.getRootDefinition().addDefinition(meDefn);


    // technologyPath uses the slash-separated form "database/sqlserver/2005" of the technology
    // path built above. The XML changes connProp1 and connProp2 and leaves connProp3 as "me1".
    Message msgRequest = new Message(MessageType.UPDATE_CUSTOMER_OBJECT);
    msgRequest.setProperty("name", ME_NAME);
    msgRequest.setProperty("technologyPath", "database/sqlserver/2005");
    msgRequest.setXMLData(XMLHelper.parse("<ADK.Data><properties><property name=\"connProp1\">newConnValue1</property><property name=\"connProp2\">newConnValue2</property><property name=\"connProp3\">me1</property></properties></ADK.Data>"));
    Message msgReply = messageHandler.processMessage(msgRequest);

    assertNotNull("Reply message was null", msgReply);
    // The definition is fetched again from the store, so the checks see what the update actually
    // stored rather than the local reference built above.
    meDefn = cfgStore.findDefinitionByPath(meDefnPath);
    assertNotNull("Updated ME was null", meDefn);
    // No SSR component was set before processing. Finding one now shows that the update added it.
    assertNotNull("SSR component was null", meDefn.getComponent(ComponentType.SSR));
    assertNotNull("Properties component was null", meDefn.getComponent(ComponentType.PROPERTIES));
  }

  /**
   * Runs a sequence of writes and reads against the application configuration tree, all through
   * one mocked Message. Each round declares new answers for the message type, path and flags
   * before calling processMessage.
   */
  @Test
  public void testApplicationConfiguration() throws ProcessMessageException
  {
    // Expectations pile up across the checking blocks. Each round's one() and exactly(2) entries
    // are used up by that round's call, so the next block's entries answer the following call.
    Message message = mock(Message.class);
    // The first payload is an ADK.Data root holding a single empty child named test.
    EnhancedElement elmRequest = new EnhancedElement("ADK.Data");
    elmRequest.createChildElement("test");

    checking(new EnhancedExpectations()
    {
      {
        allowing(message).toCompleteString();
        allowing(message).getProperty("SequenceNumber");
        // The handler reads the message type twice per request, and exactly(2) holds it to that
        // count.
        exactly(2).of(message).getMessageType();
        will(returnValue(MessageType.UPDATE_APPLICATION_ELEMENT));
        one(message).getProperty("path");
        will(returnValue("/applications/connections/test"));
        // An application element update may be broadcast to clients. allowing accepts any number
        // of broadcasts of any message.
        allowing(commService).broadcastMessage(with(any(Message.class)));
        one(message).getXMLData();
        ret(elmRequest);
        // The principal is stubbed with allowing, so it stays available to every later update
        // round without being declared again.
        allowing(message).getPrincipal();
        ret(new Principal(Role.ADMIN, "me1"));
      }
    });

    // First round: stores the test element under /applications/connections/test. A SIMPLE_RESPONSE
    // with success set to true confirms the write.
    Message msgReply = messageHandler.processMessage(message);
    assertNotNull("Reply was null", msgReply);
    assertEquals("Invalid message type", MessageType.SIMPLE_RESPONSE, msgReply.getMessageType());
    assertTrue("Invalid 'success' value", msgReply.getBooleanProperty("success"));

    // The flags are stubbed in both their plain and defaulted forms, because the handler reads
    // availabilityOnly both ways in this round.
    checking(new EnhancedExpectations()
    {
      {
        exactly(2).of(message).getMessageType();
        will(returnValue(MessageType.APPLICATION_CONFIGURATION_REQUEST));
        one(message).getProperty("path");
        will(returnValue("/applications/connections/test"));
        one(message).getBooleanProperty("childrenOnly", false);
        will(returnValue(Boolean.FALSE));
        one(message).getBooleanProperty("availabilityOnly");
        will(returnValue(Boolean.TRUE));
        one(message).getBooleanProperty("availabilityOnly", false);
        will(returnValue(Boolean.TRUE));
      }
    });

    // With availabilityOnly true on a path that was written, the reply is a SIMPLE_RESPONSE rather
    // than a value, and success is true because the path exists.
    msgReply = messageHandler.processMessage(message);
    assertNotNull("Reply was null", msgReply);
    assertEquals("Invalid message type", MessageType.SIMPLE_RESPONSE, msgReply.getMessageType());
    assertTrue("Invalid 'success' value", msgReply.getBooleanProperty("success"));
    //TODO Check 'availabilityOnly' - How to view its value?

    checking(new EnhancedExpectations()
    {
      {
        exactly(2).of(message).getMessageType();
        will(returnValue(MessageType.APPLICATION_CONFIGURATION_REQUEST));
        one(message).getProperty("path");
        will(returnValue("/applications/connections/test"));
        one(message).getBooleanProperty("childrenOnly", false);
        will(returnValue(Boolean.FALSE));
        one(message).getBooleanProperty("availabilityOnly");
        will(returnValue(Boolean.FALSE));
        one(message).getBooleanProperty("availabilityOnly", false);
        will(returnValue(Boolean.FALSE));
      }
    });
    // A full read of the same path returns APPLICATION_CONFIGURATION_VALUE. Its ADK.Data root
    // holds the stored test element, whose text is still empty.
    msgReply = messageHandler.processMessage(message);
    assertNotNull("Reply was null", msgReply);
    assertEquals("Invalid message type", MessageType.APPLICATION_CONFIGURATION_VALUE, msgReply.getMessageType());
    assertTrue("Invalid 'success' value", msgReply.getBooleanProperty("success"));
    Element elmReply = msgReply.getXMLData();
    assertNotNull("Reply XML was null", elmReply);
    assertEquals("Invalid element name", "ADK.Data", elmReply.getName());
    Element elmTest = elmReply.getChild("test");
    assertNotNull("Element test was null", elmTest);
    assertTrue("Unexpected document contents", Strings.isNullOrEmpty(elmTest.getText()));

    // Asks about availability of test2, which has never been written. Compare this with the
    // earlier round on test, which reported success.
    checking(new EnhancedExpectations()
    {
      {
        exactly(2).of(message).getMessageType();
        will(returnValue(MessageType.APPLICATION_CONFIGURATION_REQUEST));
        one(message).getProperty("path");
        will(returnValue("/applications/connections/test2"));
        one(message).getBooleanProperty("childrenOnly", false);
        will(returnValue(Boolean.FALSE));
        one(message).getBooleanProperty("availabilityOnly");
        will(returnValue(Boolean.TRUE));
        one(message).getBooleanProperty("availabilityOnly", false);
        will(returnValue(Boolean.TRUE));
      }
    });
    msgReply = messageHandler.processMessage(message);
    assertNotNull("Reply was null", msgReply);
    assertEquals("Invalid message type", MessageType.SIMPLE_RESPONSE, msgReply.getMessageType());
    // success is false here, so an availability query on an unknown path reports failure in the
    // reply rather than throwing.
    assertFalse("Invalid 'success' value", msgReply.getBooleanProperty("success"));

    // The payload is reused. Its content is cleared and a new test child is created whose text is
    // the view markup, as the later getText comparison confirms.
    elmRequest.removeContent();
    elmRequest.createChildElement("test", "<view stuff=\"blabla\"><sub>blablabla</sub></view>");

    // Only the type, path and payload are declared again. The earlier allowing entries for the
    // principal and for broadcasts never run out, so they still cover this update.
    checking(new EnhancedExpectations()
    {
      {

        allowing(message).toCompleteString();
        allowing(message).getProperty("SequenceNumber");
        exactly(2).of(message).getMessageType();
        will(returnValue(MessageType.UPDATE_APPLICATION_ELEMENT));
        one(message).getProperty("path");
        will(returnValue("/applications/connections/test"));
        one(message).getXMLData();
        ret(elmRequest);
      }
    });
    msgReply = messageHandler.processMessage(message);
    assertNotNull("Reply was null", msgReply);
    assertEquals("Invalid message type", MessageType.SIMPLE_RESPONSE, msgReply.getMessageType());
    assertTrue("Invalid 'success' value", msgReply.getBooleanProperty("success"));

    // Reading the path followed by test.xml returns the element written under the directory path.
    // So an entry stored at a path can be addressed by its name plus .xml beneath that path.
    checking(new EnhancedExpectations()
    {
      {
        exactly(2).of(message).getMessageType();
        will(returnValue(MessageType.APPLICATION_CONFIGURATION_REQUEST));
        one(message).getProperty("path");
        will(returnValue("/applications/connections/test/test.xml"));
        one(message).getBooleanProperty("childrenOnly", false);
        will(returnValue(Boolean.FALSE));
        one(message).getBooleanProperty("availabilityOnly");
        will(returnValue(Boolean.FALSE));
        one(message).getBooleanProperty("availabilityOnly", false);
        will(returnValue(Boolean.FALSE));
      }
    });
    msgReply = messageHandler.processMessage(message);
    assertNotNull("Reply was null", msgReply);
    assertEquals("Invalid message type", MessageType.APPLICATION_CONFIGURATION_VALUE, msgReply.getMessageType());
    assertTrue("Invalid 'success' value", msgReply.getBooleanProperty("success"));
    elmReply = msgReply.getXMLData();
    assertNotNull("Reply XML was null", elmReply);
    assertEquals("Invalid element name", "ADK.Data", elmReply.getName());
    elmTest = elmReply.getChild("test");
    assertNotNull("Element test was null", elmTest);
    // The returned text must equal the markup that was written, character for character.
    assertEquals("Unexpected document contents", elmRequest.getChild("test").getText(), elmTest.getText());

    // A second payload writes test2 to the same directory path, alongside the existing test entry.
    EnhancedElement elmRequest2 = new EnhancedElement("ADK.Data");
    elmRequest2.createChildElement("test2","<view stuff=\"blabla\"><sub>blablabla</sub></view>");
    checking(new EnhancedExpectations()
    {
      {
        allowing(message).toCompleteString();
        allowing(message).getProperty("SequenceNumber");
        exactly(2).of(message).getMessageType();
        will(returnValue(MessageType.UPDATE_APPLICATION_ELEMENT));
        one(message).getProperty("path");
        will(returnValue("/applications/connections/test"));
        one(message).getXMLData();
        ret(elmRequest2);
      }
    });
    msgReply = messageHandler.processMessage(message);
    assertNotNull("Reply was null", msgReply);
    assertEquals("Invalid message type", MessageType.SIMPLE_RESPONSE, msgReply.getMessageType());
    assertTrue("Invalid 'success' value", msgReply.getBooleanProperty("success"));

    // A full read of the directory now returns a test wrapper element that holds both stored
    // entries.
    checking(new EnhancedExpectations()
    {
      {
        exactly(2).of(message).getMessageType();
        will(returnValue(MessageType.APPLICATION_CONFIGURATION_REQUEST));
        one(message).getProperty("path");
        will(returnValue("/applications/connections/test"));
        one(message).getBooleanProperty("childrenOnly", false);
        will(returnValue(Boolean.FALSE));
        one(message).getBooleanProperty("availabilityOnly");
        will(returnValue(Boolean.FALSE));
        one(message).getBooleanProperty("availabilityOnly", false);
        will(returnValue(Boolean.FALSE));
      }
    });
    msgReply = messageHandler.processMessage(message);
    assertNotNull("Reply was null", msgReply);
    assertEquals("Invalid message type", MessageType.APPLICATION_CONFIGURATION_VALUE, msgReply.getMessageType());
    assertTrue("Invalid 'success' value", msgReply.getBooleanProperty("success"));
    elmReply = msgReply.getXMLData();
    assertNotNull("Reply XML was null", elmReply);
    assertEquals("Invalid element name", "ADK.Data", elmReply.getName());
    // The reply nests the entries one level deeper than the earlier single-entry read. The outer
    // test element stands for the directory and holds test and test2.
    Element elmTestDir = elmReply.getChild("test");
    assertNotNull("Element test was null", elmTestDir);
    elmTest = elmTestDir.getChild("test");
    assertNotNull("Element test was null", elmTest);
    assertEquals("Unexpected document contents", elmRequest.getChild("test").getText(), elmTest.getText());
    Element elmTest2 = elmTestDir.getChild("test2");
    assertNotNull("Element test2 was null", elmTest2);
    assertEquals("Unexpected document contents", elmRequest2.getChild("test2").getText(), elmTest2.getText());

    // childrenOnly is true in this round, and only the plain availabilityOnly read is declared.
    // The round therefore passes only if the handler makes no defaulted availabilityOnly read
    // here.
    checking(new EnhancedExpectations()
    {
      {
        exactly(2).of(message).getMessageType();
        will(returnValue(MessageType.APPLICATION_CONFIGURATION_REQUEST));
        one(message).getProperty("path");
        will(returnValue("/applications/connections/test"));
        one(message).getBooleanProperty("childrenOnly", false);
        will(returnValue(Boolean.TRUE));
        one(message).getBooleanProperty("availabilityOnly");
        will(returnValue(Boolean.FALSE));
      }
    });
    msgReply = messageHandler.processMessage(message);
    assertNotNull("Reply was null", msgReply);
    assertEquals("Invalid message type", MessageType.APPLICATION_CONFIGURATION_VALUE, msgReply.getMessageType());
    assertTrue("Invalid 'success' value", msgReply.getBooleanProperty("success"));
    elmReply = msgReply.getXMLData();
    assertNotNull("Reply XML was null", elmReply);
    assertEquals("Invalid element name", "ADK.Data", elmReply.getName());
    // The children-only reply lists the entries under a different top-level child. Each entry has
    // empty text, so only the entry names are returned.
    elmTestDir = elmReply.getChild("SoSSE");
    assertNotNull("Element test was null", elmTestDir);
    elmTest = elmTestDir.getChild("test");
    assertNotNull("Element test was null", elmTest);
    assertTrue("Unexpected document contents", Strings.isNullOrEmpty(elmTest.getText()));
    elmTest2 = elmTestDir.getChild("test2");
    assertNotNull("Element test was null", elmTest2);
    assertTrue("Unexpected document contents", Strings.isNullOrEmpty(elmTest2.getText()));

    // The path lacks the /applications prefix. No getXMLData is declared, so the handler must
    // reject the path before it reads the payload.
    checking(new EnhancedExpectations()
    {
      {

        allowing(message).toCompleteString();
        allowing(message).getProperty("SequenceNumber");
        exactly(2).of(message).getMessageType();
        will(returnValue(MessageType.UPDATE_APPLICATION_ELEMENT));
        one(message).getProperty("path");
        will(returnValue("/connections/test"));
      }
    });
    try
    {
      msgReply = messageHandler.processMessage(message);
      // This line is reached only if processMessage returns normally, which would mean the bad
      // path was accepted.
      fail("Expected process message exception");
    }
    catch (ProcessMessageException pme)
    {
      // The exception text names the handler step and echoes the rejected path.
      assertEquals("Invalid exception text",
                   "Unsupported path in updateApplicationElement: /connections/test",
                   pme.getMessage());
    }
  }

  /**
   * Asks for the distinct key values of rule "rule" in package "windows". The key column's values
   * come from column history served by the agent.
   */
  @Test
  public void testGetKeysRequest() throws ADKException
  {
    final PersistentDefinition ruleDefinition = mock(PersistentDefinition.class, "rule");
    final RuleContentComponent ruleContentComponent = mock(RuleContentComponent.class);
    final ColumnHistory columnHistory = mock(ColumnHistory.class);
    final Column column = mock(Column.class);

    checking(new EnhancedExpectations()
    {
      {
        // The rule is found at /AGENT/PACKAGE=windows/RULE=rule, a path built from the package and
        // rule attributes of request-details.
        allowing(cfgStore).findDefinitionByPath(new DefinitionPath("/AGENT/PACKAGE=windows/RULE=rule"));
        will(returnValue(ruleDefinition));
        allowing(cfgStore).findTemplateNameForPackageName("windows");
        ret("os/windows");
        allowing(ruleDefinition).getComponent(ComponentType.RULE_CONTENT);
        will(returnValue(ruleContentComponent));
        allowing(ruleContentComponent).getComponentType();
        will(returnValue(ComponentType.RULE_CONTENT));
        allowing(ruleContentComponent).getRuleType();
        will(returnValue(RuleType.THRESHOLD));
        // The key column name the handler receives is "key". Arguments passed to getColumnHistory
        // are matched with any, so any identifier and arguments return the same history.
        allowing(ruleContentComponent).getPrettyKeyColumnName(cfgStore);
        will(returnValue("key"));
        allowing(agent).getColumnHistory(with(any(Identifier.class)), with(any(Arguments.class)));
        will(returnValue(columnHistory));
        allowing(columnHistory).getColumns();
        will(returnValue(createList(column)));
        // The column holds three values: "zero" at index 0, null at index 1 and "two" at index 2.
        allowing(column).size();
        will(returnValue(Integer.valueOf(3)));
        allowing(column).getStringValue(0);
        will(returnValue("zero"));
        allowing(column).getStringValue(1);
        will(returnValue(null));
        allowing(column).getStringValue(2);
        will(returnValue("two"));
      }
    });

    // The request carries no properties. Everything the handler needs is in the attributes of
    // ADK.Data/request-details.
    EnhancedElement root = new EnhancedElement("ADK.Data");
    EnhancedElement requestDetails = root.createChildElement("request-details");
    requestDetails.setAttribute("monitoredEntity", "me");
    requestDetails.setAttribute("package", "windows");
    requestDetails.setAttribute("rule", "rule");
    // The Message constructor with five arguments takes the type, a property map, the XML payload
    // and two further values. This test passes null for all of them except the type and the XML.
    Message request = new Message(MessageType.GET_KEYS_REQUEST, null, root, null, null);
    Message reply = messageHandler.processMessage(request);
    assertNotNull("Reply message was null", reply);
    Element resultElement = reply.getXMLData();
    Element keysElement = resultElement.getChild("keys");
    assertNotNull("keys element was null", keysElement);
    // Each key element carries its value in a value attribute. The loop gathers those values into
    // a list of strings.
    List<Element> keyElementList = XMLHelper.cast(keysElement.getChildren("key"));
    List<String> keyList = new ArrayList<String>();
    for (Element keyElement : keyElementList)
    {
      keyList.add(keyElement.getAttributeValue("value"));
    }
    // Only "zero" and "two" are checked. The test does not settle how the null at index 1 is
    // reported.
    assertTrue("Key 'zero' not found", keyList.contains("zero"));
    assertTrue("Key 'two' not found", keyList.contains("two"));
  }

  /**
   * Reads one ME whose relationships component holds two HOST_TO links. The reply must describe
   * both of them.
   */
  @Test
  public void testGetCustomerObjectWithRelationship() throws ADKException
  {
    final String dee = "tweedle-dee";
    final String dum = "tweedle-dum";
    final PersistentDefinition meDefinition = mock(PersistentDefinition.class, "me");

    // Two HOST_TO relationships, one to tweedle-dee and one to tweedle-dum. createList puts both
    // into the component.
    Relationship r1 = new Relationship(dee,RelationshipType.HOST_TO);
    Relationship r2 = new Relationship(dum,RelationshipType.HOST_TO);
    final MERelationshipsComponent meRelationshipsComponent = new MERelationshipsComponent(createList(r1,r2));

    // Neither PROPERTIES nor ME_CONNECTION_PROPERTIES is stubbed. The request has no getProperties
    // flag, so it passes only if the handler reads neither component.
    checking(new EnhancedExpectations()
    {
      {
        allowing(cfgStore).findDefinitionByPath(new DefinitionPath("/AGENT/MONITORED_ENTITY=me"));
        will(returnValue(meDefinition));
        allowing(meDefinition).getName();
        will(returnValue("me"));
        allowing(meDefinition).getComponent(ComponentType.ME_ENABLED);
        will(returnValue(meEnabledComp));
        allowing(meEnabledComp).isEnabled();
        will(returnValue(Boolean.TRUE));
        allowing(meDefinition).getComponent(ComponentType.TECHNOLOGY);
        will(returnValue(meTechComp));
        allowing(meDefinition).getComponent(ComponentType.TAGS);
        retNull();
        allowing(meDefinition).getComponent(ComponentType.ME_RELATIONSHIPS);
        will(returnValue(meRelationshipsComponent));
      }
    });
    
    // The request carries only a name property and no XML. The ME is found at
    // /AGENT/MONITORED_ENTITY=me.
    Message request = new Message(MessageType.GET_CUSTOMER_OBJECT, createMap("name", "me"), null, null, null);
    Message reply = messageHandler.processMessage(request);
    assertNotNull("Reply message was null", reply);

    Element resultElement = reply.getXMLData();
    assertNotNull("Reply message had no XML", resultElement);

    Element customerObjectsElement = resultElement.getChild("monitoredEntities");
    assertNotNull("XML is missing element monitoredEntities", customerObjectsElement);

    List<Element> coElementList = XMLHelper.cast(customerObjectsElement.getChildren("monitoredEntity"));
    assertNotNull("XML is missing elements monitoredEntity", coElementList);
    // There must be exactly one monitoredEntity element, since the request named a single ME.
    assertEquals("Wrong number of elements named monitoredEntity", 1, coElementList.size());

    Element coElement = coElementList.get(0);
    assertNotNull("XML is missing first element named monitoredEntity", coElement);

    assertNotNull("Element is missing attribute named name", coElement.getAttributeValue("name"));

    Element relationshipsElement = coElement.getChild("relationships");
    assertNotNull("XML is missing first element named relationships", relationshipsElement);

    List<Element> relationshipElementList = XMLHelper.cast(relationshipsElement.getChildren("relationship"));
    // One relationship element is expected for each link in the component, so the count must be 2.
    assertEquals("XML has wrong number of elements named relationship", 2, relationshipElementList.size());

    boolean foundDee = false;
    boolean foundDum = false;
    // Both names are searched for instead of relying on position, so the reply may list the
    // relationships in any order. Each element must also carry a relationshipType attribute.
    for (Element element : relationshipElementList)
    {
      assertNotNull("Element is missing attribute named monitoredEntityName", element.getAttributeValue("monitoredEntityName"));
      if (element.getAttributeValue("monitoredEntityName").equals("tweedle-dee"))
      {
        foundDee = true;
      }
      else if (element.getAttributeValue("monitoredEntityName").equals("tweedle-dum"))
      {
        foundDum = true;
      }
      assertNotNull("Element is missing attribute named relationshipType", element.getAttributeValue("relationshipType"));
    }
    assertTrue("Relationship to tweedle-dee missing from XML", foundDee);
    assertTrue("Relationship to tweedle-dum missing from XML", foundDum);
  }

  /**
   * The host ME starts without relationships. After host_instance is created as HOSTED_BY host,
   * the host must hold exactly one HOST_TO link back to host_instance.
   */
  @Test
  public void testCreateCustomerObjectWithRelationship() throws ADKException
  {
    DefinitionProvider hostMEDefinition = new DefinitionProvider(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, "host");
    doCreateCO(hostMEDefinition);
    checkRelationship(hostMEDefinition, "host_instance", RelationshipType.HOST_TO);
  }

  /**
   * The host already has a HOST_TO link to other. Creating host_instance must add a second link
   * and keep the first.
   */
  @Test
  public void testCreateCustomerObjectWithRelationship2() throws ADKException
  {
    DefinitionProvider hostMEDefinition = new DefinitionProvider(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, "host");
    hostMEDefinition.setComponent(new MERelationshipsComponent(new Relationship("other", RelationshipType.HOST_TO)));
    doCreateCO(hostMEDefinition);
    MERelationshipsComponent meRelationshipsComponent = (MERelationshipsComponent)hostMEDefinition.getComponent(ComponentType.ME_RELATIONSHIPS);
    assertNotNull("ME created has no relationships component", meRelationshipsComponent);
    assertNotNull("Relationships component has no relationships", meRelationshipsComponent.getRelationships());
    assertEquals("Relationships component has wrong number of relationships", 2, meRelationshipsComponent.getRelationships().size());
    // Each name that is seen is removed from the set, so an empty set means other and
    // host_instance each appeared. Two iterator steps are safe because the size was already
    // checked to be 2.
    Set<String> meNames = CollectionUtils.createSet(new String[]{"host_instance", "other"});
    Iterator<Relationship>iterator = meRelationshipsComponent.getRelationships().iterator();
    Relationship relationship = iterator.next();
    assertEquals("Relationship has wrong type", RelationshipType.HOST_TO, relationship.getRelationshipType());
    meNames.remove(relationship.getMonitoredEntityName());
    relationship = iterator.next();
    assertEquals("Relationship has wrong type", RelationshipType.HOST_TO, relationship.getRelationshipType());
    meNames.remove(relationship.getMonitoredEntityName());
    assertTrue("Expected two relationships", meNames.size() == 0);
  }

  /**
   * Creates the ME that a request with technology database/sqlserver/2005 and address
   * host\instance describes, with a HOSTED_BY link to host. It checks that exactly one definition
   * was added and that it carries that link. The host definition passed in is whatever the handler
   * gets when it looks up host, so callers can inspect it afterwards.
   */
  public void doCreateCO(final PersistentDefinition hostMEDefinition) throws ADKException
  {
    // Slash-separated technology path. toDefinitionPath turns it into the technology definition
    // path that the store is asked for.
    final String TECH = "database/sqlserver/2005";
    final PersistentDefinition techDefinition = mock(PersistentDefinition.class, "techDefinition");
    final DefinitionProvider sqlServerPackageDefinition = mock(DefinitionProvider.class, "sqlServerPackageDefinition");
    // The technology content is a VERSION entry with the value 2005.0, and no third value is
    // given.
    final TechnologyContentComponent technologyContentComponent = new TechnologyContentComponent(TechnologyDefinitionType.VERSION, 2005.0d, null);
    final TechnologyComponent technologyComponent = new TechnologyComponent(TechnologyComponent.toDefinitionPath(TECH));
    // The technology declares name, username, address, winAuth, password and a nameFormat that
    // refers to address. Here password is a TechnologyProperty with explicit settings.
    final PropertiesComponent propertiesComponent = new PropertiesComponent(createList(new Property("name", "name"),
                                                                                      new Property("username", "username"),
                                                                                      new Property("address", "address"),
                                                                                      new Property("winAuth", "winAuth"),
                                                                                      new TechnologyProperty("password", DataType.STRING, "display name", "desc", EncryptStyle.NONE, false, "password", null, 0, true, null),
                                                                                      new Property("nameFormat", "{1},address")));
    // A template whose technology matches TECH and whose path is the package path. This lets the
    // handler find the package for the new ME.
    final PersistentDefinition templateDefinition = mock(PersistentDefinition.class, "templateDefinition");
    final DefinitionPath windowsDefinitionPath = new DefinitionPath("/AGENT/PACKAGE=sqlServerPackageDefinition");
    final DefinitionPath hostDefinitionPath = new DefinitionPath("/AGENT/MONITORED_ENTITY=host");
    // The new ME is expected at host_instance. The request sets address to host\instance, and the
    // expectations below look up and create the ME under that name.
    final DefinitionPath sqlServerDefinitionPath = new DefinitionPath("/AGENT/MONITORED_ENTITY=host_instance");
    EnhancedElement adkDataElement = new EnhancedElement("ADK.Data");
    EnhancedElement propertiesElement = adkDataElement.createChildElement("properties");
    addPropertyElement(propertiesElement, "username", "username");
    // The Java literal "host\\instance" holds a single backslash, so the address sent is
    // host\instance.
    addPropertyElement(propertiesElement, "address", "host\\instance");
    addPropertyElement(propertiesElement, "winAuth", "winAuth");
    EnhancedElement relationshipsElement = adkDataElement.createChildElement("relationships");
    // The request asks for the new ME to be HOSTED_BY host. The handler is expected to add the
    // matching HOST_TO link on host itself.
    relationshipsElement.addContent(new Relationship("host", RelationshipType.HOSTED_BY).toXMLElement());
    // Only technologyPath is set as a property. There is no name property, so the ME name must
    // come from the XML properties.
    final Message request = new Message(MessageType.CREATE_CUSTOMER_OBJECT, createMap("technologyPath", TECH), adkDataElement, null, null);
    // Filled by the capture on addDefinition, so the created definition can be examined after
    // processing.
    final List<DefinitionProvider> definitionProviderList = new ArrayList<DefinitionProvider>();

    checking(new EnhancedExpectations()
    {
      {
        allowing(cfgStore).findDefinitionByPath(TechnologyComponent.toDefinitionPath(TECH));
        ret(techDefinition);
        allowing(techDefinition).getComponent(ComponentType.TECHNOLOGY_CONTENT);
        ret(technologyContentComponent);
        allowing(techDefinition).getComponent(ComponentType.PROPERTIES);
        ret(propertiesComponent);
        allowing(techDefinition).getDefinitionPath();
        ret(TechnologyComponent.toDefinitionPath(TECH));


        allowing(cfgStore).findDefinitionsByType(DefinitionType.TEMPLATE);
        ret(createList(templateDefinition));
        allowing(templateDefinition).getComponent(ComponentType.TECHNOLOGY);
        ret(technologyComponent);
        allowing(templateDefinition).getDefinitionPath();
        ret(windowsDefinitionPath);
        allowing(cfgStore).findDefinitionByPath(windowsDefinitionPath);
        ret(sqlServerPackageDefinition);
        allowing(sqlServerPackageDefinition).toDefinitionProvider();
        ret(sqlServerPackageDefinition);
        // The host is looked up exactly once, to record the reverse relationship on it.
        one(cfgStore).findDefinitionByPath(hostDefinitionPath);
        ret(hostMEDefinition);
        // addDefinition must be called exactly once. Its DefinitionProvider argument is captured
        // into definitionProviderList.
        one(cfgStore).addDefinition(with(capture(any(DefinitionProvider.class), definitionProviderList)));
        // A null result means host_instance does not exist yet, so the request leads to a new
        // definition rather than an update of an existing one.
        one(cfgStore).findDefinitionByPath(sqlServerDefinitionPath);
        ret(null);
        // Any provider may be updated, which covers the host definition that gains the reverse
        // link.
        allowing(cfgStore).updateDefinition(with(any(DefinitionProvider.class)));
        allowing(agent).uploadMERelationshipsToSpotlightEssentials();
      }
    });
    Message reply = messageHandler.processMessage(request);
    assertNotNull("Reply message was null", reply);
    // A size of exactly 1 shows that a single ME was created, and get(0) is safe because of it.
    assertEquals("ME was not created", 1, definitionProviderList.size());
    DefinitionProvider sqlServerMEDefinition = definitionProviderList.get(0);
    checkRelationship(sqlServerMEDefinition, "host", RelationshipType.HOSTED_BY);
  }

  /**
   * Requires the definition to have a relationships component holding exactly one relationship,
   * with the given ME name and type. The cast throws ClassCastException if the ME_RELATIONSHIPS
   * slot holds any other component type.
   */
  private void checkRelationship(Definition definition, String meName, RelationshipType relationshipType)
  {
    MERelationshipsComponent meRelationshipsComponent = (MERelationshipsComponent)definition.getComponent(ComponentType.ME_RELATIONSHIPS);
    assertNotNull("ME created has no relationships component", meRelationshipsComponent);
    assertNotNull("Relationships component has no relationships", meRelationshipsComponent.getRelationships());
    assertEquals("Relationships component has wrong number of relationships", 1, meRelationshipsComponent.getRelationships().size());
    Relationship relationship = meRelationshipsComponent.getRelationships().iterator().next();
    assertEquals("Relationship has wrong ME name", meName, relationship.getMonitoredEntityName());
    assertEquals("Relationship has wrong type", relationshipType, relationship.getRelationshipType());
  }

  /**
   * Appends a property element whose name attribute is the given name and whose text is the value.
   * It has the same shape as the properties XML used in testUpdateCustomerObject.
   */
  private void addPropertyElement(EnhancedElement propertiesElement, String name, String text)
  {
    propertiesElement.createChildElement("property").setAttribute("name", name).setText(text);
  }

  /**
   * host_instance starts out HOSTED_BY old and is updated to be HOSTED_BY host. The host must gain
   * HOST_TO host_instance, and old must lose its relationships component.
   */
  @Test
  public void testCOUpdate() throws ADKException
  {
    DefinitionProvider hostMEDefinition = new DefinitionProvider(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, "host");
    DefinitionProvider sqlServerMEDefinition = new DefinitionProvider(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, "host_instance");
    sqlServerMEDefinition.setComponent(new MERelationshipsComponent(new Relationship("old", RelationshipType.HOSTED_BY)));
    // Persistence for the ME being updated is pointed at the working directory before the update
    // runs.
    sqlServerMEDefinition.setPersistenceDirectory(new File("."));
    doUpdateCO(hostMEDefinition, sqlServerMEDefinition, true, true);
    checkRelationship(hostMEDefinition, "host_instance", RelationshipType.HOST_TO);
  }

  /**
   * host and host_instance are already linked to each other, and the update sends an empty
   * relationships element. Both sides must end up with no relationships component at all.
   */
  @Test
  public void testCOUpdate2() throws ADKException
  {
    DefinitionProvider hostMEDefinition = new DefinitionProvider(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, "host");
    hostMEDefinition.setComponent(new MERelationshipsComponent(new Relationship("host_instance", RelationshipType.HOST_TO)));
    DefinitionProvider sqlServerMEDefinition = new DefinitionProvider(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, "host_instance");
    sqlServerMEDefinition.setComponent(new MERelationshipsComponent(new Relationship("host", RelationshipType.HOSTED_BY)));
    sqlServerMEDefinition.setPersistenceDirectory(new File("."));
    // Here addRelationship is false, so the relationships element is sent empty.
    // expectOldHostToUpdate is false, so any removeComponent call on old would be an unexpected
    // call.
    doUpdateCO(hostMEDefinition, sqlServerMEDefinition, false, false);
    MERelationshipsComponent hostRelationshipsComponent = (MERelationshipsComponent)hostMEDefinition.getComponent(ComponentType.ME_RELATIONSHIPS);
    assertNull("Host ME has no relationships component", hostRelationshipsComponent);
    MERelationshipsComponent meRelationshipsComponent = (MERelationshipsComponent)sqlServerMEDefinition.getComponent(ComponentType.ME_RELATIONSHIPS);
    assertNull("SQL Server ME has a relationships component", meRelationshipsComponent);
  }

  /**
   * Updates host_instance with the same technology stubs as doCreateCO, but the ME already exists.
   * addRelationship controls whether a HOSTED_BY host link is sent. expectOldHostToUpdate controls
   * whether old must drop its relationships component.
   */
  public void doUpdateCO(final PersistentDefinition hostMEDefinition, final PersistentDefinition sqlServerMEDefinition, final boolean addRelationship, final boolean expectOldHostToUpdate) throws ADKException
  {
    final String TECH = "database/sqlserver/2005";
    final PersistentDefinition techDefinition = mock(PersistentDefinition.class, "techDefinition");
    final DefinitionProvider sqlServerPackageDefinition = mock(DefinitionProvider.class, "sqlServerPackageDefinition");
    final TechnologyContentComponent technologyContentComponent = new TechnologyContentComponent(TechnologyDefinitionType.VERSION, 2005.0d, null);
    final TechnologyComponent technologyComponent = new TechnologyComponent(TechnologyComponent.toDefinitionPath(TECH));
    // Unlike in doCreateCO, password here is a plain Property, and the request XML below sets a
    // password value.
    final PropertiesComponent propertiesComponent = new PropertiesComponent(createList(new Property("name", "name"),
                                                                                      new Property("username", "username"),
                                                                                      new Property("address", "address"),
                                                                                      new Property("winAuth", "winAuth"),
                                                                                      new Property("password", "password"),
                                                                                      new Property("nameFormat", "{1},address")));
    final PersistentDefinition templateDefinition = mock(PersistentDefinition.class, "templateDefinition");
    final DefinitionPath windowsDefinitionPath = new DefinitionPath("/AGENT/PACKAGE=sqlServerPackageDefinition");
    final DefinitionPath hostDefinitionPath = new DefinitionPath("/AGENT/MONITORED_ENTITY=host");
    final DefinitionPath sqlServerDefinitionPath = new DefinitionPath("/AGENT/MONITORED_ENTITY=host_instance");
    final DefinitionProvider oldHostDefinition = mock(DefinitionProvider.class, "oldHostDefinition");
    EnhancedElement adkDataElement = new EnhancedElement("ADK.Data");
    EnhancedElement propertiesElement = adkDataElement.createChildElement("properties");
    addPropertyElement(propertiesElement, "username", "username");
    addPropertyElement(propertiesElement, "address", "host\\instance");
    addPropertyElement(propertiesElement, "winAuth", "winAuth");
    addPropertyElement(propertiesElement, "password", "password");
    // The relationships element is always sent, but it is empty when addRelationship is false.
    // That empty list is what clears existing links in testCOUpdate2.
    EnhancedElement relationshipsElement = adkDataElement.createChildElement("relationships");
    if (addRelationship)
    {
      relationshipsElement.addContent(new Relationship("host", RelationshipType.HOSTED_BY).toXMLElement());
    }
    final Message request = new Message(MessageType.UPDATE_CUSTOMER_OBJECT, createMap("technologyPath", TECH), adkDataElement, null, null);

    checking(new EnhancedExpectations()
    {
      {
        allowing(cfgStore).findDefinitionByPath(TechnologyComponent.toDefinitionPath(TECH));
        ret(techDefinition);
        allowing(techDefinition).getComponent(ComponentType.TECHNOLOGY_CONTENT);
        ret(technologyContentComponent);
        allowing(techDefinition).getComponent(ComponentType.PROPERTIES);
        ret(propertiesComponent);
        allowing(techDefinition).getDefinitionPath();
        ret(TechnologyComponent.toDefinitionPath(TECH));


        allowing(cfgStore).findDefinitionsByType(DefinitionType.TEMPLATE);
        ret(createList(templateDefinition));
        allowing(templateDefinition).getComponent(ComponentType.TECHNOLOGY);
        ret(technologyComponent);
        allowing(templateDefinition).getDefinitionPath();
        ret(windowsDefinitionPath);
        allowing(cfgStore).findDefinitionByPath(windowsDefinitionPath);
        ret(sqlServerPackageDefinition);
        allowing(sqlServerPackageDefinition).toDefinitionProvider();
        ret(sqlServerPackageDefinition);
        one(cfgStore).findDefinitionByPath(hostDefinitionPath);
        ret(hostMEDefinition);
        // The existing ME must be updated exactly once. This one() entry is declared before the
        // catch-all at 870, so it takes the first matching call for that exact object.
        one(cfgStore).updateDefinition(sqlServerMEDefinition);
        // Returning the existing definition sends the request down the update route, where it was
        // the create route in doCreateCO.
        one(cfgStore).findDefinitionByPath(sqlServerDefinitionPath);
        ret(sqlServerMEDefinition);
        allowing(cfgStore).updateDefinition(with(any(DefinitionProvider.class)));
        // The old host is reached only when host_instance's current relationships name old, as in
        // testCOUpdate.
        allowing(cfgStore).findDefinitionByPath(new DefinitionPath("/AGENT/MONITORED_ENTITY=old"));
        ret(oldHostDefinition);
        allowing(oldHostDefinition).getComponent(ComponentType.ME_RELATIONSHIPS);
        // old's only relationship points at host_instance. Once that link goes, nothing is left,
        // which is why the expected call is removeComponent rather than an update.
        ret(new MERelationshipsComponent(new Relationship("host_instance", RelationshipType.HOST_TO)));
        if (expectOldHostToUpdate)
        {
          one(oldHostDefinition).removeComponent(ComponentType.ME_RELATIONSHIPS);
        }
        allowing(agent).uploadMERelationshipsToSpotlightEssentials();
      }
    });
    Message reply = messageHandler.processMessage(request);
    assertNotNull("Reply message was null", reply);
    // A relationship is checked only when one was sent. testCOUpdate2 makes its own checks for the
    // empty case.
    if (addRelationship)
    {
      checkRelationship(sqlServerMEDefinition, "host", RelationshipType.HOSTED_BY);
    }
  }

  /**
   * Enabling with an explicit enabled=true leaves the ME with an enabled component that reports
   * true.
   */
  @Test
  public void testEnableME() throws ADKException
  {
    doEnable(true);
  }
  
  /**
   * Disabling with enabled=false still creates an enabled component, but one that reports false.
   */
  @Test
  public void testDisableME() throws ADKException
  {
    doEnable(false);
  }
  
  /**
   * The request has no enabled property, and the ME starts without an enabled component. The
   * handler must create one set to enabled.
   */
  @Test
  public void testEnableMEWithoutProperty() throws ADKException
  {
    final DefinitionProvider meDefinition = new DefinitionProvider(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, "me");
    Message request = new Message(MessageType.ENABLE_CUSTOMER_OBJECT, createMap("name", "me"), null, null, null);
    checking(new EnhancedExpectations()
    {
      {
        allowing(cfgStore).findDefinitionByPath(new DefinitionPath("/AGENT/MONITORED_ENTITY=me"));
        ret(meDefinition);
        allowing(cfgStore).updateDefinition(meDefinition);
      }
    });
    
    Message reply = messageHandler.processMessage(request);
    assertNotNull("Reply message was null", reply);
    {
      MEEnabledComponent meEnabledComponent = (MEEnabledComponent)meDefinition.getComponent(ComponentType.ME_ENABLED);
      assertNotNull("Expected enabled component to be created", meEnabledComponent);
      assertTrue("Expected ME to be enabled", meEnabledComponent.isEnabled());
    }
  }

  /**
   * The ME lookup returns null, as it would if the ME had been removed elsewhere. No update is
   * declared, so the handler must reply without updating any definition.
   */
  @Test
  public void testEnableMEDeletedByAnotherUser() throws ProcessMessageException
  {
    Message request = new Message(MessageType.ENABLE_CUSTOMER_OBJECT, createMap("name", "me", "enabled", Boolean.TRUE.toString()), null, null, null);
    checking(new EnhancedExpectations()
    {
      {
        allowing(cfgStore).findDefinitionByPath(new DefinitionPath("/AGENT/MONITORED_ENTITY=me"));
        retNull();
      }
    });
    Message reply = messageHandler.processMessage(request);
    assertNotNull("Reply message was null", reply);
  }

  /**
   * The ME's relationship lists are both stubbed from a null array, so no other ME depends on it.
   * It is removed exactly once, and the reply reports deletionStatus true with no text.
   */
  @Test
  public void testDeleteME() throws ADKException
  {
    final DefinitionProvider meDefinition = mock(DefinitionProvider.class);
    final MERelationshipsComponent meRelationshipsComponent = mock(MERelationshipsComponent.class);

    Message request = new Message(MessageType.DELETE_CUSTOMER_OBJECT, createMap("name", "me", "enabled", Boolean.TRUE.toString()), null, null, null);
    checking(new EnhancedExpectations()
    {
      {
        allowing(cfgStore).findDefinitionByPath(new DefinitionPath("/AGENT/MONITORED_ENTITY=me"));
        ret(meDefinition);
        allowing(meDefinition).getComponent(ComponentType.ME_RELATIONSHIPS);
        ret(meRelationshipsComponent);
        allowing(meRelationshipsComponent).getOneToManyRelationships();
        retList((Relationship[])null);
        allowing(meRelationshipsComponent).getManyToOneRelationships();
        retList((Relationship[])null);
        one(cfgStore).removeDefinition(new DefinitionPath("/AGENT/MONITORED_ENTITY=me"));
        allowing(agent).uploadMERelationshipsToSpotlightEssentials();
      }
    });
    Message reply = messageHandler.processMessage(request);
    assertNotNull("Reply message was null", reply);
    checkDeleteReply(reply, "true", null);
  }

  /**
   * The ME has no relationships component at all. Deletion goes ahead and reports success.
   */
  @Test
  public void testDeleteME2() throws ADKException
  {
    final DefinitionProvider meDefinition = mock(DefinitionProvider.class);

    Message request = new Message(MessageType.DELETE_CUSTOMER_OBJECT, createMap("name", "me", "enabled", Boolean.TRUE.toString()), null, null, null);
    checking(new EnhancedExpectations()
    {
      {
        allowing(cfgStore).findDefinitionByPath(new DefinitionPath("/AGENT/MONITORED_ENTITY=me"));
        ret(meDefinition);
        allowing(meDefinition).getComponent(ComponentType.ME_RELATIONSHIPS);
        retNull();
        one(cfgStore).removeDefinition(new DefinitionPath("/AGENT/MONITORED_ENTITY=me"));
        allowing(agent).uploadMERelationshipsToSpotlightEssentials();
      }
    });
    Message reply = messageHandler.processMessage(request);
    checkDeleteReply(reply, "true", null);
  }

  /**
   * me has a one-to-many HOST_TO link to gosh, and the agent reports gosh as a live ME. Deletion
   * must be refused with a message built from gosh's display name.
   */
  @Test
  public void testDeleteME3() throws ADKException
  {
    final DefinitionProvider meDefinition = mock(DefinitionProvider.class);
    final MERelationshipsComponent meRelationshipsComponent = mock(MERelationshipsComponent.class);
    final MonitoredEntity goshME = mock(MonitoredEntity.class, "goshME");
    final RuntimeDefinition goshMERuntimeDefinition = mock(RuntimeDefinition.class, "goshMERuntimeDefinition");

    Message request = new Message(MessageType.DELETE_CUSTOMER_OBJECT, createMap("name", "me", "enabled", Boolean.TRUE.toString()), null, null, null);
    checking(new EnhancedExpectations()
    {
      {
        allowing(cfgStore).findDefinitionByPath(new DefinitionPath("/AGENT/MONITORED_ENTITY=me"));
        ret(meDefinition);
        allowing(meDefinition).getComponent(ComponentType.ME_RELATIONSHIPS);
        ret(meRelationshipsComponent);
        allowing(meRelationshipsComponent).getOneToManyRelationships();
        retList(new Relationship("gosh", RelationshipType.HOST_TO));
        allowing(meRelationshipsComponent).getManyToOneRelationships();
        retList((Relationship[])null);
        // Cannot delete because gosh relies on me
        allowing(goshME).getRuntimeDefinition();
        ret(goshMERuntimeDefinition);
        allowing(goshMERuntimeDefinition).getDisplayName();
        ret("gosh");
        // No removeDefinition is declared in this test, so any attempt to remove me would be an
        // unexpected call and fail the test.
        allowing(agent).getMonitoredEntity("gosh");
        ret(goshME);

        allowing(agent).uploadMERelationshipsToSpotlightEssentials();
      }
    });
    Message reply = messageHandler.processMessage(request);
    checkDeleteReply(reply, "false", "Cannot delete me because it is being used by the monitored server gosh");
  }

  /**
   * Reads deletionStatus from monitoredEntities/monitoredEntity and compares it as a string. A
   * null expectedMessage means the element text must be null or empty; otherwise the text must
   * match exactly.
   */
  private void checkDeleteReply(Message reply, String expectedDeletionStatus, String expectedMessage)
  {
    assertNotNull("Reply message was null", reply);
    Element replyXML = reply.getXMLData();
    assertNotNull("Reply XML was null", replyXML);
    Element customerObjectsElement = replyXML.getChild("monitoredEntities");
    assertNotNull("Customer objects element missing from XML", customerObjectsElement);
    Element customerObjectElement = customerObjectsElement.getChild("monitoredEntity");
    assertNotNull("Customer object element missing from XML", customerObjectElement);
    String deletionStatus = customerObjectElement.getAttributeValue("deletionStatus");
    assertNotNull("Deletion status attribute missing from XML", deletionStatus);
    assertEquals("Wrong Deletion status;", expectedDeletionStatus, deletionStatus);
    if (expectedMessage == null)
    {
      assertTrue("Unexpected error message", Strings.isNullOrEmpty(customerObjectElement.getText()));
    }
    else
    {
      assertEquals("Wrong error message;", expectedMessage, customerObjectElement.getText());
    }
  }

  /**
   * The link is RAC_CLUSTER_CONTAINING gosh, but the agent returns null for gosh, so no live ME
   * depends on me. Deletion goes ahead and reports success.
   */
  @Test
  public void testDeleteME4() throws ADKException
  {
    final DefinitionProvider meDefinition = mock(DefinitionProvider.class);
    final MERelationshipsComponent meRelationshipsComponent = mock(MERelationshipsComponent.class);

    Message request = new Message(MessageType.DELETE_CUSTOMER_OBJECT, createMap("name", "me", "enabled", Boolean.TRUE.toString()), null, null, null);
    checking(new EnhancedExpectations()
    {
      {
        allowing(cfgStore).findDefinitionByPath(new DefinitionPath("/AGENT/MONITORED_ENTITY=me"));
        ret(meDefinition);
        allowing(meDefinition).getComponent(ComponentType.ME_RELATIONSHIPS);
        ret(meRelationshipsComponent);
        allowing(meRelationshipsComponent).getOneToManyRelationships();
        retList(new Relationship("gosh", RelationshipType.RAC_CLUSTER_CONTAINING));
        allowing(meRelationshipsComponent).getManyToOneRelationships();
        retList((Relationship[])null);
        allowing(agent).getMonitoredEntity("gosh");
        retNull();
        one(cfgStore).removeDefinition(new DefinitionPath("/AGENT/MONITORED_ENTITY=me"));
        allowing(agent).uploadMERelationshipsToSpotlightEssentials();
      }
    });
    Message reply = messageHandler.processMessage(request);
    checkDeleteReply(reply, "true", null);
  }

  /**
   * The ME does not exist. The reply still reports deletionStatus true with empty text, and no
   * removeDefinition call is declared.
   */
  @Test
  public void testDeleteNonExistentME() throws ADKException
  {
    Message request = new Message(MessageType.DELETE_CUSTOMER_OBJECT, createMap("name", "me", "enabled", Boolean.TRUE.toString()), null, null, null);
    checking(new EnhancedExpectations()
    {
      {
        allowing(cfgStore).findDefinitionByPath(new DefinitionPath("/AGENT/MONITORED_ENTITY=me"));
        retNull();
        allowing(agent).uploadMERelationshipsToSpotlightEssentials();
      }
    });
    Message reply = messageHandler.processMessage(request);
    checkDeleteReply(reply, "true", null);
  }
  
  /**
   * Updates an ME whose definition lookup returns null. The request's technology, properties and
   * nameFormat are all stubbed, and the only check is that some reply comes back.
   */
  @Test
  public void testUpdateNonExistentME() throws ADKException
  {
    final DefinitionProvider techDefinition = mock(DefinitionProvider.class, "techDefinition");
    final TechnologyContentComponent technologyContentComponent = mock(TechnologyContentComponent.class);
    final PropertiesComponent propertiesComponent = mock(PropertiesComponent.class);
    final Property nameProperty = new Property("name", "me");
    // The request spells Windows with a capital letter, while this stubbed path uses windows. The
    // technology lookup must arrive at this lower-case path to match the expectation.
    final DefinitionPath techPath = new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows/TECHNOLOGY=2005");


    Message request = new Message(MessageType.UPDATE_CUSTOMER_OBJECT, createMap("name", "me", "enabled", Boolean.TRUE.toString(), "technologyPath", "os/Windows/2005"), null, null, null);
    // Here the XML payload is the properties element itself, without an ADK.Data wrapper around
    // it.
    EnhancedElement propertiesElement = new EnhancedElement("properties");
    EnhancedElement nameElement = propertiesElement.createChildElement("property");
    nameElement.setAttribute("name", "name");
    nameElement.setText("me");
    request.setXMLData(propertiesElement);
    checking(new EnhancedExpectations()
    {
      {
        // With one(), the ME lookup by name happens exactly once and returns null.
        one(cfgStore).findDefinitionByPath(new DefinitionPath("/AGENT/MONITORED_ENTITY=me"));
        retNull();

        allowing(cfgStore).findDefinitionByPath(techPath);
        ret(techDefinition);
        allowing(cfgStore).findDefinitionsByType(DefinitionType.TEMPLATE);
        retList((PersistentDefinition[])null);

        allowing(techDefinition).getComponent(ComponentType.TECHNOLOGY_CONTENT);
        ret(technologyContentComponent);
        allowing(techDefinition).getComponent(ComponentType.PROPERTIES);
        ret(propertiesComponent);
        allowing(techDefinition).getDefinitionPath();
        ret(techPath);

        // getOverlaidProperties returns the same mocked component, so the name property "me" and
        // the nameFormat value are read from one place.
        allowing(propertiesComponent).getOverlaidProperties(cfgStore);
        ret(propertiesComponent);
        allowing(propertiesComponent).getProperties();
        retList(nameProperty);

        // The nameFormat read passes "{0}" as its fallback. The stub answers with a format that
        // refers to name.
        allowing(propertiesComponent).getPropertyValue("nameFormat", "{0}");
        ret("{1},name");
        allowing(propertiesComponent).getProperty("name");
        ret(nameProperty);

        allowing(agent).uploadMERelationshipsToSpotlightEssentials();

      }
    });
    Message reply = messageHandler.processMessage(request);
    assertNotNull("Reply message was null", reply);
  }

  /**
   * A one-to-many link names dummy, but the agent has no ME called dummy. The dangling link must
   * not block deletion, and removeDefinition happens once.
   */
  @Test
  public void testDeleteMeWithCorruptedRelationship() throws ADKException
  {
    final DefinitionProvider meDefinition = mock(DefinitionProvider.class);
    final MERelationshipsComponent meRelationshipsComponent = mock(MERelationshipsComponent.class);
    final Relationship relationship = new Relationship("dummy", RelationshipType.HOST_TO);
    final DefinitionPath mePath = new DefinitionPath("/AGENT/MONITORED_ENTITY=me");

    Message request = new Message(MessageType.DELETE_CUSTOMER_OBJECT, createMap("name", "me", "enabled", Boolean.TRUE.toString()), null, null, null);
    checking(new EnhancedExpectations()
    {
      {
        allowing(cfgStore).findDefinitionByPath(mePath);
        ret(meDefinition);
        allowing(meDefinition).getComponent(ComponentType.ME_RELATIONSHIPS);
        ret(meRelationshipsComponent);
        allowing(meRelationshipsComponent).getOneToManyRelationships();
        retList(relationship);
        allowing(agent).getMonitoredEntity("dummy");
        retNull();
        allowing(meRelationshipsComponent).getManyToOneRelationships();
        retList((Relationship[]) null);
        one(cfgStore).removeDefinition(mePath);
        allowing(agent).uploadMERelationshipsToSpotlightEssentials();
      }
    });
    Message reply = messageHandler.processMessage(request);
    assertNotNull("Reply message was null", reply);
  }

  /**
   * This time the dangling link is many-to-one, and dummy's definition lookup returns null.
   * Deletion must still go through.
   */
  @Test
  public void testDeleteMeWithCorruptedRelationship2() throws ADKException
  {
    final DefinitionProvider meDefinition = mock(DefinitionProvider.class);
    final MERelationshipsComponent meRelationshipsComponent = mock(MERelationshipsComponent.class);
    final Relationship relationship = new Relationship("dummy", RelationshipType.HOST_TO);
    final DefinitionPath mePath = new DefinitionPath("/AGENT/MONITORED_ENTITY=me");

    Message request = new Message(MessageType.DELETE_CUSTOMER_OBJECT, createMap("name", "me", "enabled", Boolean.TRUE.toString()), null, null, null);
    checking(new EnhancedExpectations()
    {
      {
        allowing(cfgStore).findDefinitionByPath(mePath);
        ret(meDefinition);
        allowing(meDefinition).getComponent(ComponentType.ME_RELATIONSHIPS);
        ret(meRelationshipsComponent);
        allowing(meRelationshipsComponent).getOneToManyRelationships();
        retList((Relationship[])null);
        allowing(cfgStore).findDefinitionByPath(new DefinitionPath("/AGENT/MONITORED_ENTITY=dummy"));
        retNull();
        allowing(meRelationshipsComponent).getManyToOneRelationships();
        retList(relationship);
        one(cfgStore).removeDefinition(mePath);
        allowing(agent).uploadMERelationshipsToSpotlightEssentials();
      }
    });
    Message reply = messageHandler.processMessage(request);
    assertNotNull("Reply message was null", reply);
  }

  /**
   * Sends enabled as the string "true" or "false" from Boolean.valueOf(enable).toString(), using a
   * real DefinitionProvider. Afterwards it reads the ME_ENABLED component back from that same
   * object.
   */
  private void doEnable(final boolean enable) throws ADKException
  {
    final DefinitionProvider meDefinition = new DefinitionProvider(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, "me");
    Message request = new Message(MessageType.ENABLE_CUSTOMER_OBJECT, createMap("name", "me", "enabled", Boolean.valueOf(enable).toString()), null, null, null);
    checking(new EnhancedExpectations()
    {
      {
        allowing(cfgStore).findDefinitionByPath(new DefinitionPath("/AGENT/MONITORED_ENTITY=me"));
        ret(meDefinition);
        allowing(cfgStore).updateDefinition(meDefinition);
      }
    });
    
    Message reply = messageHandler.processMessage(request);
    assertNotNull("Reply message was null", reply);
    {
      MEEnabledComponent meEnabledComponent = (MEEnabledComponent)meDefinition.getComponent(ComponentType.ME_ENABLED);
      assertNotNull("Expected enabled component to be created", meEnabledComponent);
      if (enable)
      {
        assertTrue("Expected ME to be enabled", meEnabledComponent.isEnabled());
      }
      else
      {
        assertFalse("Expected ME to be disabled", meEnabledComponent.isEnabled());
      }
    }
  }

  /**
   * Subscribes sender to dataset "subject" for ME me. The subscription is not made while
   * processMessage runs; it is made only when the reply's dispatch listener reports that the reply
   * was sent.
   */
  @Test
  public void testDatasetSubscribe() throws Exception
  {
    monitoredEntity = mock(MonitoredEntity.class);
    final Environment environment = mock(Environment.class);
    final PersistentDefinition procedureDefinition = mock(PersistentDefinition.class, "procedureDefinition");
    final ProcedureContentComponent procedureContentComponent = mock(ProcedureContentComponent.class);

    Message request = new Message(MessageType.DATASET_SUBSCRIBE,
                                  createMap("subject", "subject", "Sender", "sender"),
                                  null,
                                  null,
                                  null);

    // From defaultPackage Windows and expression table.column, the handler looks up
    // /AGENT/PACKAGE=windows/PROCEDURE=table. The package name is lower-cased and the procedure is
    // the part before the dot.
    request.setXMLData(XMLHelper.parse(" <ADK.Data>" +
                                      "   <request-details defaultPackage='Windows' " +
                                                          "publishRate='10000' " +
                                                          "monitoredEntity='me'/>" +
                                      "   <properties>" +
                                      "     <property name='Prop1'>Value1</property>" +
                                      "   </properties>" +
                                      "   <expressions>" +
                                      "     <expression name='Name1'>table.column</expression>" +
                                      "   </expressions>" +
                                      " </ADK.Data>"));

    checking(new EnhancedExpectations()
    {
      {
        allowing(agent).getMonitoredEntity("me");
        ret(monitoredEntity);

        // The configuration store is reached through agent.getEnvironment(), not only through the
        // store given to the constructor.
        allowing(agent).getEnvironment();
        ret(environment);
        allowing(environment).getConfigurationStore();
        ret(cfgStore);
        allowing(cfgStore).findDefinitionByPath(new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=table"));
        ret(procedureDefinition);
        allowing(procedureDefinition).getComponent(ComponentType.PROCEDURE_CONTENT);
        ret(procedureContentComponent);
        allowing(procedureContentComponent).getArguments();
        // The procedure takes no arguments, so the properties in the request have no argument to
        // fill.
        ret(Collections.emptyMap());
      }
    });


    Message reply = messageHandler.processMessage(request);
    assertNotNull("Reply message was null", reply);
    assertEquals("Wrong message type;", MessageType.SIMPLE_RESPONSE, reply.getMessageType());
    // A SIMPLE_RESPONSE carrying a dispatch listener means the subscription is waiting for the
    // reply to be delivered.
    assertNotNull("Expected dispatch listener was null", reply.getDispatchListener());

    // The subscribe expectation is declared only after processMessage. A subscribe call made
    // during processing would therefore have been unexpected and failed the test.
    checking(new EnhancedExpectations()
    {
      {
        one(monitoredEntity).subscribe(with(capture(any(ProcedureSubscription.class), procedureSubscriptionList)));
      }});
    // Simulates the reply being sent to client, which makes the handler call subscribe exactly
    // once. The captured subscription lands in procedureSubscriptionList.
    reply.getDispatchListener().messageDispatched(reply, "client", false);
  }

  /**
   * Repeats the same Sender and subject after a successful subscription. The duplicate must raise
   * ProcessMessageException, which the annotation expects.
   */
  @Test(expected = ProcessMessageException.class)
  public void testDatasetSubscribe2() throws Exception
  {
    testDatasetSubscribe();
    Message request = new Message(MessageType.DATASET_SUBSCRIBE,
                                  createMap("subject", "subject", "Sender", "sender"),
                                  null,
                                  null,
                                  null);

    request.setXMLData(XMLHelper.parse(" <ADK.Data>" +
                                      "   <request-details defaultPackage='Windows' " +
                                                          "publishRate='10000' " +
                                                          "monitoredEntity='me'/>" +
                                      "   <properties>" +
                                      "     <property name='Prop1'>Value1</property>" +
                                      "   </properties>" +
                                      "   <expressions>" +
                                      "     <expression name='Name1'>table.column</expression>" +
                                      "   </expressions>" +
                                      " </ADK.Data>"));
    messageHandler.processMessage(request);
  }

  /**
   * Subscribes to the same subject again, but from Sender "another". Because the sender differs,
   * the request is accepted rather than rejected as a duplicate.
   */
  @Test
  public void testDatasetSubscribe3() throws Exception
  {
    List<ProcedureSubscription> secondProcedureSubscriptionList = new ArrayList<ProcedureSubscription>();

    testDatasetSubscribe();

    Message request = new Message(MessageType.DATASET_SUBSCRIBE,
                                  createMap("subject", "subject", "Sender", "another"),
                                  null,
                                  null,
                                  null);

    request.setXMLData(XMLHelper.parse(" <ADK.Data>" +
                                      "   <request-details defaultPackage='Windows' " +
                                                          "publishRate='10000' " +
                                                          "monitoredEntity='me'/>" +
                                      "   <properties>" +
                                      "     <property name='Prop1'>Value1</property>" +
                                      "   </properties>" +
                                      "   <expressions>" +
                                      "     <expression name='Name1'>table.column</expression>" +
                                      "   </expressions>" +
                                      " </ADK.Data>"));
    Message reply = messageHandler.processMessage(request);
    assertNotNull("Reply message was null", reply);
    assertEquals("Wrong message type;", MessageType.SIMPLE_RESPONSE, reply.getMessageType());
    assertNotNull("Expected dispatch listener was null", reply.getDispatchListener());

    checking(new EnhancedExpectations()
    {
      {
        one(monitoredEntity).subscribe(with(capture(any(ProcedureSubscription.class), secondProcedureSubscriptionList)));
      }});
    reply.getDispatchListener().messageDispatched(reply, "client", false);

    // Subscription subjects are built as Sender/subject. So sender with subject gives
    // "sender/subject", and another with subject gives "another/subject".
    assertEquals("Wrong number of subscriptions;", 1, procedureSubscriptionList.size());
    assertEquals("Wrong subscription details;", "sender/subject", procedureSubscriptionList.get(0).getSubject());

    assertEquals("Wrong number of subscriptions;", 1, secondProcedureSubscriptionList.size());
    assertEquals("Wrong subscription details;", "another/subject", secondProcedureSubscriptionList.get(0).getSubject());
  }

  /**
   * Asks to subscribe for ME none, which does not exist. The reply must carry no dispatch
   * listener, and no subscription may be captured.
   */
  @Test
  public void testDatasetSubscribe4() throws Exception
  {
    monitoredEntity = mock(MonitoredEntity.class);

    checking(new EnhancedExpectations()
    {
      {
        allowing(agent).getMonitoredEntity("none");
        retNull();
        allowing(agent).monitoredEntityExists("none");
        retFalse();
        allowing(agent).getEnvironment();
        ret(environment);
      }});

    Message request = new Message(MessageType.DATASET_SUBSCRIBE,
                                  createMap("subject", "subject", "Sender", "another"),
                                  null,
                                  null,
                                  null);

    request.setXMLData(XMLHelper.parse(" <ADK.Data>" +
                                      "   <request-details defaultPackage='Windows' " +
                                                          "publishRate='10000' " +
                                                          "monitoredEntity='none'/>" +
                                      "   <properties>" +
                                      "     <property name='Prop1'>Value1</property>" +
                                      "   </properties>" +
                                      "   <expressions>" +
                                      "     <expression name='Name1'>table.column</expression>" +
                                      "   </expressions>" +
                                      " </ADK.Data>"));
    Message reply = messageHandler.processMessage(request);
    assertNotNull("Reply message was null", reply);
    assertEquals("Wrong message type;", MessageType.SIMPLE_RESPONSE, reply.getMessageType());
    assertNull("Unexpected dispatch listener", reply.getDispatchListener());

    assertEquals("Wrong number of subscriptions;", 0, procedureSubscriptionList.size());
  }

  /**
   * Unsubscribes the subscription that testDatasetSubscribe made, using the same Sender and
   * subject.
   */
  @Test
  public void testDatasetUnsubscribe() throws Exception
  {
    testDatasetSubscribe();

    Message request = new Message(MessageType.DATASET_UNSUBSCRIBE,
                                  createMap("subject", "subject", "Sender", "sender"),
                                  null,
                                  null,
                                  null);

    checking(new EnhancedExpectations()
    {
      {
        one(monitoredEntity).unsubscribe(with(capture(any(ProcedureSubscription.class), procedureSubscriptionList)));
      }});
    // The list is cleared after the first subscribe capture, so afterwards it holds only the
    // unsubscribe capture. Without this, the size check would see 2.
    procedureSubscriptionList.clear();

    Message reply = messageHandler.processMessage(request);
    assertNotNull("Reply message was null", reply);
    assertEquals("Wrong message type;", MessageType.SIMPLE_RESPONSE, reply.getMessageType());
    assertEquals("Wrong number of subscriptions;", 1, procedureSubscriptionList.size());
    // The unsubscribed entry has subject "sender/subject", the same key that the subscription was
    // made under.
    assertEquals("Wrong subscription details;", "sender/subject", procedureSubscriptionList.get(0).getSubject());
   }

  /**
   * Subscribes to status for every ME ("*") with a client attached. Exactly one status publisher
   * must then exist, holding the subject as sent.
   */
  @Test
  public void testAlarmSubscribe() throws Exception
  {
    final Client client = mock(Client.class);

    Message request = new Message(MessageType.STATUS_SUBSCRIBE,
                                  createMap("subject", "subject", "Sender", "sender", "monitoredEntity", "*"),
                                  null,
                                  null,
                                  null);
    request.setClient(client);

    checking(new EnhancedExpectations()
    {
      {
        allowing(dataService).getPlaybackHistory();
        retNull();

        allowing(eventService).registerEventHandler(with(any(ADKEventHandler.class)), with(any(EventType.class)));

        allowing(client).getUniqueName();
        ret("name");
      }
    });

    Message reply = messageHandler.processMessage(request);
    assertNotNull("Reply message was null", reply);
    assertEquals("Wrong message type;", MessageType.SIMPLE_RESPONSE, reply.getMessageType());
    // The test accessor exposes the handler's map of status publishers, so their number and
    // details can be checked directly.
    ConcurrentMap<String,StatusPublisher> statusPublishers = messageHandler.getTestAccessor().getStatusPublishers();
    assertNotNull("Publishers were null", statusPublishers);
    assertEquals("Wrong number of publishers;", 1, statusPublishers.size());
    StatusPublisher statusPublisher = (StatusPublisher)statusPublishers.values().toArray()[0];
    // Unlike dataset subjects, the publisher keeps the client subject as "subject", with no Sender
    // prefix.
    assertEquals("Wrong subject;", "subject", statusPublisher.getClientSubject());
   }

  /**
   * The status subscribe request has no subject property. It must raise ProcessMessageException.
   */
  @Test(expected = ProcessMessageException.class)
  public void testAlarmSubscribe2() throws Exception
  {
    final Client client = mock(Client.class);

    Message request = new Message(MessageType.STATUS_SUBSCRIBE,
                                  createMap("Sender", "sender", "monitoredEntity", "*"),
                                  null,
                                  null,
                                  null);
    request.setClient(client);

    checking(new EnhancedExpectations()
    {
      {
        allowing(dataService).getPlaybackHistory();
        retNull();

        allowing(eventService).registerEventHandler(with(any(ADKEventHandler.class)), with(any(EventType.class)));

        allowing(client).getUniqueName();
        ret("name");
      }
    });

    messageHandler.processMessage(request);
   }

  /**
   * Removes the publisher that testAlarmSubscribe created. The handler may deregister its event
   * handler and remove a job, and the map must end up empty.
   */
  @Test
  public void testAlarmUnsubscribe() throws Exception
  {
    testAlarmSubscribe();

    Message request = new Message(MessageType.STATUS_UNSUBSCRIBE,
                                  createMap("subject", "subject", "Sender", "sender"),
                                  null,
                                  null,
                                  null);

    checking(new EnhancedExpectations()
    {
      {
        allowing(eventService).deregisterEventHandler(with(any(ADKEventHandler.class)));
        // Only removeJob with a null argument is allowed. This matches the publisher here having
        // no scheduled job to remove.
        allowing(schedService).removeJob(null);
      }
    });

    Message reply = messageHandler.processMessage(request);
    assertNotNull("Reply message was null", reply);
    assertEquals("Wrong message type;", MessageType.SIMPLE_RESPONSE, reply.getMessageType());
    assertEquals("Wrong success property;", "true", reply.getProperty("success"));
    ConcurrentMap<String,StatusPublisher> statusPublishers = messageHandler.getTestAccessor().getStatusPublishers();
    assertNotNull("Publishers were null", statusPublishers);
    assertEquals("Wrong number of publishers;", 0, statusPublishers.size());
   }

  /**
   * No subscription exists in this handler. Unsubscribing reports success as "false", and no
   * collaborator calls are declared, so the handler must make none.
   */
  @Test
  public void testAlarmUnsubscribe2() throws ProcessMessageException
  {
    Message request = new Message(MessageType.STATUS_UNSUBSCRIBE,
                                  createMap("subject", "subject", "Sender", "sender"),
                                  null,
                                  null,
                                  null);

    Message reply = messageHandler.processMessage(request);
    assertNotNull("Reply message was null", reply);
    assertEquals("Wrong message type;", MessageType.SIMPLE_RESPONSE, reply.getMessageType());
    assertEquals("Wrong success property;", "false", reply.getProperty("success"));
   }
}
