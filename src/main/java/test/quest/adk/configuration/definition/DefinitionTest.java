/*
 * Tests the definition tree, where each test starts from the agent root and four children that
 * before() rebuilds. The tests check that name, type and path survive an XML copy made by
 * SimpleXMLUtils.serializeCopy, and that children added or removed through the root reach the
 * parent their path names. They also cover components stored one per ComponentType, and the change
 * actions measured against the components last committed by updateComponents. Three private
 * component classes at the end give fixed component types and controlled content comparisons, so
 * each assertion depends only on the behaviour under test.
 */
package test.quest.adk.configuration.definition;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.ChangeComponentAction;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.MEConnectionPropertiesComponent;
import com.raldaro.adk.configuration.component.MEEnabledComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.SetComponentAction;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.xml.SimpleXMLUtils;

import java.util.Collection;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

@SuppressWarnings({"AnonymousInnerClass", "AnonymousInnerClassMayBeStatic"})
public class DefinitionTest extends MockBaseClass {
    // Root built with a null path and null name; testGetDefinitionPath expects its path to be
    // "/AGENT".
    private PersistentDefinition defAgent;
    // Built exactly like defAgent, so despite its name it also has a null name and the path
    // "/AGENT".
    private PersistentDefinition defAgentNamed;
    private PersistentDefinition defService1;
    private PersistentDefinition defService2;
    private PersistentDefinition defPackage1;
    private PersistentDefinition defPackage2;
    // Holds all six definitions, both DefinitionProvider and plain PersistentDefinition, so each
    // loop below runs both branches of its instanceof check.
    private PersistentDefinition[] defs;

    @Before
    public void before() {
        // Runs before every test, so changes made in testChildren or testComponents never carry
        // over into another test.
        defAgent = new DefinitionProvider((DefinitionPath) null, DefinitionType.AGENT, null);
        defAgentNamed = new DefinitionProvider((DefinitionPath) null, DefinitionType.AGENT, null);
        // Children take the agent's path as their parent path, giving "/AGENT/SERVICE=Service1"
        // and so on. Building one does not attach it to the agent, since testChildren expects the
        // agent to start with no children.
        defService1 = new PersistentDefinition(defAgent.getDefinitionPath(), DefinitionType.SERVICE, "Service1");
        defService2 = new PersistentDefinition(defAgent.getDefinitionPath(), DefinitionType.SERVICE, "Service2");
        defPackage1 = new PersistentDefinition(defAgent.getDefinitionPath(), DefinitionType.PACKAGE, "Package1");
        defPackage2 = new PersistentDefinition(defAgent.getDefinitionPath(), DefinitionType.PACKAGE, "Package2");
        defs = new PersistentDefinition[] {defAgent, defAgentNamed, defService1, defService2, defPackage1, defPackage2};
    }

    @Test
    public void testGetName() throws Exception {
        assertNull("Invalid definition name", defAgent.getName());

        assertEquals("Invalid definition name", "Service1", defService1.getName());
        assertEquals("Invalid definition name", "Service2", defService2.getName());

        for (PersistentDefinition def: defs) {
            // The instanceof check picks the class passed to serializeCopy, so a provider is
            // rebuilt as a DefinitionProvider and not as its PersistentDefinition supertype.
            if (def instanceof DefinitionProvider) {
                DefinitionProvider defNew = SimpleXMLUtils.serializeCopy((DefinitionProvider)def, DefinitionProvider.class);
                assertEquals("Invalid definition name", def.getName(), defNew.getName());
            } else {
                // The copy is compared by name only; testXML compares whole copies with
                // deepEquals.
                assertEquals("Invalid definition name", def.getName(), SimpleXMLUtils.serializeCopy(def, PersistentDefinition.class).getName());
            }
        }
    }

    @Test
    public void testGetDefinitionType() throws Exception {
        assertEquals("Invalid definition type", DefinitionType.AGENT, defAgent.getDefinitionType());
        assertEquals("Invalid definition type", DefinitionType.AGENT, defAgentNamed.getDefinitionType());

        assertEquals("Invalid definition type", DefinitionType.SERVICE, defService1.getDefinitionType());
        assertEquals("Invalid definition type", DefinitionType.SERVICE, defService2.getDefinitionType());

        for (PersistentDefinition def: defs) {
            if (def instanceof DefinitionProvider) {
                DefinitionProvider defNew = SimpleXMLUtils.serializeCopy((DefinitionProvider)def, DefinitionProvider.class);
                assertEquals("Invalid definition type", def.getDefinitionType(), defNew.getDefinitionType());
            } else {
                assertEquals("Invalid definition type", def.getDefinitionType(), SimpleXMLUtils.serializeCopy(def, PersistentDefinition.class).getDefinitionType());
            }
        }
    }

    @Test
    public void testGetDefinitionPath() throws Exception {
        // The root path renders as the bare type "/AGENT", with no "=name" segment.
        assertEquals("Invalid definition path", new DefinitionPath("/AGENT"), defAgent.getDefinitionPath());
        assertEquals("Invalid definition path", "/AGENT", defAgent.getDefinitionPath().toString());

        assertEquals("Invalid definition path", new DefinitionPath("/AGENT"), defAgentNamed.getDefinitionPath());
        assertEquals("Invalid definition path", "/AGENT", defAgentNamed.getDefinitionPath().toString());

        assertEquals("Invalid definition path", new DefinitionPath("/AGENT/SERVICE=Service1"), defService1.getDefinitionPath());
        // toString lower-cases the name segment ("Service1" becomes "service1") but keeps the type
        // in upper case. The path built from "Service1" still equals it, so equality does not
        // depend on the case of the name.
        assertEquals("Invalid definition path", "/AGENT/SERVICE=service1", defService1.getDefinitionPath().toString());

        assertEquals("Invalid definition path", new DefinitionPath("/AGENT/SERVICE=Service2"), defService2.getDefinitionPath());
        assertEquals("Invalid definition path", "/AGENT/SERVICE=service2", defService2.getDefinitionPath().toString());

        for (PersistentDefinition def: defs) {
            if (def instanceof DefinitionProvider) {
                DefinitionProvider defNew = SimpleXMLUtils.serializeCopy((DefinitionProvider)def, DefinitionProvider.class);
                assertEquals("Invalid definition path", def.getDefinitionPath(), defNew.getDefinitionPath());
            } else {
                assertEquals("Invalid definition path", def.getDefinitionPath(), SimpleXMLUtils.serializeCopy(def, PersistentDefinition.class).getDefinitionPath());
            }
        }
    }

    @Test
    public void testChildren() throws Exception {
        // The agent starts with no children because building a child with the agent's path does
        // not register it.
        assertTrue("Agent's definition list should be empty", defAgent.getChildren().isEmpty());

        defAgent.addDefinition(defPackage1);
        assertEquals("Agent should have 1 child definition", 1, defAgent.getChildren().size());
        // Adding a definition whose path is already present leaves the count at 1, so children are
        // unique by path.
        defAgent.addDefinition(defPackage1);
        assertEquals("Agent should have 1 child definition", 1, defAgent.getChildren().size());
        defAgent.addDefinition(defPackage2);
        // The count is 2 here: Package2 is a second, distinct child.
        assertEquals("Agent should have 1 child definition", 2, defAgent.getChildren().size());
        assertEquals("Service1 should have no child definitions", 0, defPackage1.getChildren().size());

        // The child's parent path is Package1's path, so adding it through the agent places it
        // under Package1. The agent keeps 2 direct children and Package1 gets 1, which shows
        // getChildren counts direct children only.
        PersistentDefinition defChild1 = new PersistentDefinition(defPackage1.getDefinitionPath(), DefinitionType.RULE, "ServiceChild1");
        defAgent.addDefinition(defChild1);
        assertEquals("Agent should have 2 child definitions", 2, defAgent.getChildren().size());
        assertEquals("Service1 should have 1 child definition", 1, defPackage1.getChildren().size());

        // The lookup walks down the hierarchy and returns the registered instance itself, not a
        // copy.
        PersistentDefinition defChild2 = defAgent.findDefinitionInHierarchy(defChild1.getDefinitionPath());
        assertSame("Wrong definition", defChild1, defChild2);

        try {
            // Package3 was never added, so the parent lookup fails. The message shows the path
            // with its names lower-cased, e.g. "package3".
            PersistentDefinition badChild = new PersistentDefinition(new DefinitionPath("/AGENT/PACKAGE=Package3"), DefinitionType.RULE, "BadChild");
            defAgent.addDefinition(badChild);
            fail("Adding bad child should have failed");
        } catch (ADKException adke) {
            assertEquals("Wrong error message", "Unable to add definition [/AGENT/PACKAGE=package3/RULE=badchild] to [/AGENT] since parent [PACKAGE=package3] can not be found", adke.getMessage());
        }

        // Removal by path is also routed to the parent named in the path, so Package1 loses the
        // child while the agent keeps both packages.
        defAgent.removeDefinition(defChild1.getDefinitionPath());
        assertEquals("Service1 should have no child definitions", 0, defPackage1.getChildren().size());
        assertEquals("Agent should have 2 child definitions", 2, defAgent.getChildren().size());

        // Removing a path that is already gone, while its parent still exists, is a silent no-op.
        // Compare the removal below, whose parent is missing and which throws.
        defAgent.removeDefinition(defChild1.getDefinitionPath());

        assertEquals("Service1 should have no child definitions", 0, defPackage1.getChildren().size());
        assertEquals("Agent should have 2 child definitions", 2, defAgent.getChildren().size());

        defAgent.addDefinition(defChild1);
        assertEquals("Service1 should have 1 child definition", 1, defPackage1.getChildren().size());
        assertEquals("Agent should have 2 child definitions", 2, defAgent.getChildren().size());

        // Removing Package1 detaches it from the agent, but Package1 keeps its own child: a count
        // of 1 remains on the detached node.
        defAgent.removeDefinition(defPackage1.getDefinitionPath());
        assertEquals("Agent should have one child definition", 1, defAgent.getChildren().size());
        assertEquals("Agent should still have one child definition", 1, defPackage1.getChildren().size());

        defAgent.removeDefinition(defPackage2.getDefinitionPath());
        assertTrue("Agent's definition list should be empty", defAgent.getChildren().isEmpty());

        try {
            // Package1 is no longer in the agent's tree, so the parent lookup fails and an
            // ADKException is thrown instead of the silent no-op seen earlier.
            defAgent.removeDefinition(defChild1.getDefinitionPath());
            fail("Removing bad child should have failed");
        } catch (ADKException adke) {
            assertEquals("Wrong error message", "Unable to remove definition [/AGENT/PACKAGE=package1/RULE=servicechild1] from [/AGENT] since parent [PACKAGE=package1] can not be found", adke.getMessage());
        }
    }

    @Test
    public void testComponents() throws Exception {
        assertEquals("Invalid number of components", 0, defAgent.getComponents().size());
        assertEquals("Invalid number of components", 0, defAgentNamed.getComponents().size());
        assertEquals("Invalid number of components", 0, defService1.getComponents().size());
        assertEquals("Invalid number of components", 0, defService2.getComponents().size());

        // Components are keyed by ComponentType, so a second PropertiesComponent replaces the
        // first and the count stays at 1.
        defAgent.setComponent(new PropertiesComponent());
        assertEquals("Invalid number of components", 1, defAgent.getComponents().size());
        defAgent.setComponent(new PropertiesComponent());
        assertEquals("Invalid number of components", 1, defAgent.getComponents().size());

        defAgent.removeComponent(ComponentType.PROPERTIES);
        assertEquals("Invalid number of components", 0, defAgent.getComponents().size());
        // Removing a type that is not present changes nothing and does not throw.
        defAgent.removeComponent(ComponentType.PROPERTIES);
        assertEquals("Invalid number of components", 0, defAgent.getComponents().size());

        //  Test auto-generation of ME_ENABLED and ME_CONNECTION_PROPERTIES components for MEs
        DefinitionProvider defMonEnt = new DefinitionProvider(new DefinitionPath("/AGENT/MONITORED_ENTITY=Test"));
        // A single set on a MONITORED_ENTITY path yields 2 components: the one given and a
        // generated ME_ENABLED one.
        defMonEnt.setComponent(new MEAddressComponent());
        assertEquals("Invalid number of components", 2, defMonEnt.getComponents().size());
        defMonEnt.setComponent(new MEAddressComponent());
        assertEquals("Invalid number of components", 2, defMonEnt.getComponents().size());
        // This replaces the generated ME_ENABLED component, since the count stays at 2.
        defMonEnt.setComponent(new METestEnabledComponent());
        assertEquals("Invalid number of components", 2, defMonEnt.getComponents().size());

        // The cast succeeds only because the instance set just above replaced the generated
        // ME_ENABLED component.
        METestEnabledComponent compareComponent = (METestEnabledComponent)defMonEnt.getComponent(ComponentType.ME_ENABLED);
        // METestEnabledComponent.isContentSameImpl always returns true, so this check mostly
        // confirms that a component of that kind is stored.
        assertTrue("Invalid component by type", new METestEnabledComponent().isContentSame(compareComponent));

        // The XML copy keeps both ME components.
        DefinitionProvider defCopy = SimpleXMLUtils.serializeCopy(defMonEnt, DefinitionProvider.class);
        assertEquals("Invalid number of components", 2, defCopy.getComponents().size());
        assertTrue("Invalid component by type", new MEAddressComponent().isContentSame(defCopy.getComponent(ComponentType.ME_CONNECTION_PROPERTIES)));

        // Removing the connection properties leaves the ME_ENABLED component in place, and a
        // second removal of the same type is a no-op.
        defMonEnt.removeComponent(ComponentType.ME_CONNECTION_PROPERTIES);
        assertEquals("Invalid number of components", 1, defMonEnt.getComponents().size());
        defMonEnt.removeComponent(ComponentType.ME_CONNECTION_PROPERTIES);
        assertEquals("Invalid number of components", 1, defMonEnt.getComponents().size());

        defMonEnt.removeComponent(ComponentType.ME_ENABLED);
        // Nothing is generated again on removal, so the count can reach 0.
        assertEquals("Invalid number of components", 0, defMonEnt.getComponents().size());
    }

    @Test
    public void testXML() throws Exception {
        for (PersistentDefinition def: defs) {
            if (def instanceof DefinitionProvider) {
                DefinitionProvider defNew = SimpleXMLUtils.serializeCopy((DefinitionProvider) def, DefinitionProvider.class);
                // deepEquals compares the copy with the original as a whole, not field by field as
                // the earlier tests do.
                assertTrue("Definitions are not equal", def.deepEquals(defNew));
            } else {
                Definition defNew = SimpleXMLUtils.serializeCopy(def, PersistentDefinition.class);
                assertTrue("Definitions are not equal", def.deepEquals(defNew));
            }
        }
    }

    @Test
    public void testFindSelf() {
        for (PersistentDefinition def: defs) {
            // Finding its own path returns the same instance for the root and for each unattached
            // child alike.
            PersistentDefinition result = def.findDefinitionInHierarchy(def.getDefinitionPath());
            assertNotNull("Find self by path returned null", result);
            assertSame("Find self by path returned different instance", def, result);
        }
    }

    @Test
    public void testGetComponentsThatDiffer() throws ADKException {
        // On a monitored-entity path, the ME_CONNECTION_PROPERTIES and ME_ENABLED slots are the
        // ones compared below.
        DefinitionProvider def1 = new DefinitionProvider(new DefinitionPath("/AGENT/MONITORED_ENTITY=x"));
        MEConnectionPropertiesComponent zooCarTableComponent = new MEConnectionPropertiesComponent(new Property("x", "zoo"), new Property("y", "car"), new Property("z", "table"));
        def1.setComponent(zooCarTableComponent);
        // TestDefinitionComponent reports ME_ENABLED, so it fills the ME_ENABLED slot.
        def1.setComponent(new TestDefinitionComponent("far"));
        // updateComponents commits the current components, so right afterwards no change actions
        // are reported.
        def1.updateComponents();
        Collection<ChangeComponentAction> changes = def1.getTestAccessor().getChangeComponentActions();
        assertNotNull("Should return a collection", changes);
        assertEquals("Should be no differences", 0, changes.size());

        MEConnectionPropertiesComponent walkCarTableComponent = new MEConnectionPropertiesComponent(new Property("x", "walk"), new Property("y", "car"), new Property("z", "table"));
        // Only property x differs ("walk" against the committed "zoo"), which gives one
        // SetComponentAction for ME_CONNECTION_PROPERTIES.
        def1.setComponent(walkCarTableComponent);
        changes = def1.getTestAccessor().getChangeComponentActions();
        assertNotNull("Should return a collection", changes);
        assertEquals("Should be one difference;", 1, changes.size());
        for (ChangeComponentAction action : changes) {
            assertEquals("Invalid change class", SetComponentAction.class, action.getClass());
            SetComponentAction.TestAccessor accessor = ((SetComponentAction) action).getTestAccessor();
            assertEquals("Incorrect component type", ComponentType.ME_CONNECTION_PROPERTIES, accessor.getComponent().getComponentType());
        }
        // "away" differs from the committed "far", so a second action is added for ME_ENABLED
        // while the ME_CONNECTION_PROPERTIES action remains.
        def1.setComponent(new TestDefinitionComponent("away"));
        changes = def1.getTestAccessor().getChangeComponentActions();
        assertNotNull("Should return a collection", changes);
        assertEquals("Should be two differences;", 2, changes.size());
        // The order of the actions is not relied on, so the loop below records each type it finds
        // in a flag.
        ChangeComponentAction[] differences = changes.toArray(new ChangeComponentAction[changes.size()]);
        boolean foundAddress = false;
        boolean foundEnabled = false;
        for (int di = 0; di < differences.length; di++) {
            ChangeComponentAction action = differences[di];
            assertEquals("Invalid change class", SetComponentAction.class, action.getClass());
            SetComponentAction.TestAccessor accessor = ((SetComponentAction) action).getTestAccessor();
            ComponentType componentType = accessor.getComponent().getComponentType();
            if (componentType.equals(ComponentType.ME_CONNECTION_PROPERTIES)) {
                foundAddress = true;
            } else if (componentType.equals(ComponentType.ME_ENABLED)) {
                foundEnabled = true;
            }
        }
        assertTrue("Expected to find a ADDRESS ComponentType", foundAddress);
        assertTrue("Expected to find a ENABLED ComponentType", foundEnabled);

        // Restoring the committed "zoo" component drops its action. Changes are measured per type
        // against the last commit, not logged per call, so only the ME_ENABLED action is left.
        def1.setComponent(zooCarTableComponent);
        changes = def1.getTestAccessor().getChangeComponentActions();
        assertNotNull("Should return a collection", changes);
        assertEquals("Should be one differences;", 1, changes.size());
        for (ChangeComponentAction action : changes) {
            assertEquals("Invalid change class", SetComponentAction.class, action.getClass());
            SetComponentAction.TestAccessor accessor = ((SetComponentAction) action).getTestAccessor();
            ComponentType componentType = accessor.getComponent().getComponentType();
            assertTrue("Incorrect different component type", componentType.equals(ComponentType.ME_ENABLED));
        }
        // With both slots back to their committed content, the difference falls to 0.
        def1.setComponent(new TestDefinitionComponent("far"));
        changes = def1.getTestAccessor().getChangeComponentActions();
        assertNotNull("Should return a collection", changes);
        assertEquals("Should be no differences", 0, changes.size());
    }

    @Test
    public void testUpdateDefinition() throws ADKException {
        DefinitionProvider def1 = new DefinitionProvider(new DefinitionPath("/AGENT/MONITORED_ENTITY=x"));
        MEConnectionPropertiesComponent zooCarTableComponent = new MEConnectionPropertiesComponent(new Property("x", "zoo"), new Property("y", "car"), new Property("z", "table"));
        def1.setComponent(zooCarTableComponent);
        def1.setComponent(new TestDefinitionComponent("far"));
        // Commits the "zoo" and "far" components, the base for the comparisons that follow.
        def1.updateComponents();
        Collection<ChangeComponentAction> changes = def1.getTestAccessor().getChangeComponentActions();
        assertNotNull("Should return a collection", changes);
        assertEquals("Should be no differences", 0, changes.size());

        MEConnectionPropertiesComponent walkCarTableComponent = new MEConnectionPropertiesComponent(new Property("x", "walk"), new Property("y", "car"), new Property("z", "table"));
        def1.setComponent(walkCarTableComponent);
        changes = def1.getTestAccessor().getChangeComponentActions();
        assertNotNull("Should return a collection", changes);
        assertEquals("Should be one difference;", 1, changes.size());
        for (ChangeComponentAction action : changes) {
            assertEquals("Invalid change class", SetComponentAction.class, action.getClass());
            SetComponentAction.TestAccessor accessor = ((SetComponentAction) action).getTestAccessor();
            ComponentType componentType = accessor.getComponent().getComponentType();
            assertTrue("Incorrect different component type", componentType.equals(ComponentType.ME_CONNECTION_PROPERTIES));
        }
        // Committing again makes the "walk" component the base, so the change list empties without
        // restoring anything.
        def1.updateComponents();
        changes = def1.getTestAccessor().getChangeComponentActions();
        assertNotNull("Should return a collection", changes);
        assertEquals("Should be no differences", 0, changes.size());
        // After the commit, the stored connection component must match "walk" while ME_ENABLED
        // still holds "far".
        Component[] components = def1.getComponents().toArray(new Component[0]);
        for (int ci = 0; ci < components.length; ci++) {
            Component component = components[ci];
            if (component.getComponentType().equals(ComponentType.ME_CONNECTION_PROPERTIES)) {
                assertTrue("def1 has wrong component of type ComponentType.ADDRESS", walkCarTableComponent.isContentSame(component));
            } else if (component.getComponentType().equals(ComponentType.ME_ENABLED)) {
                assertTrue("def1 has wrong component of type ComponentType.ENABLED", new TestDefinitionComponent("far").isContentSame(component));
            }
        }
    }

    // Reports ME_CONNECTION_PROPERTIES and treats the content of any two instances as the same, so
    // tests that use it depend only on the component type.
    private static class MEAddressComponent extends MEConnectionPropertiesComponent {
        public MEAddressComponent() {}

        @Override
        public ComponentType getComponentType() {
            return ComponentType.ME_CONNECTION_PROPERTIES;
        }

        @Override
        protected boolean isContentSameImpl(Component other) {
            return true;
        }
    }

    // Reports ME_ENABLED with the same always-equal content check, so it can stand in for the
    // generated ME_ENABLED component.
    private static class METestEnabledComponent extends MEEnabledComponent {
        public METestEnabledComponent() {}

        @Override
        public ComponentType getComponentType() {
            return ComponentType.ME_ENABLED;
        }

        @Override
        protected boolean isContentSameImpl(Component other) {
            return true;
        }
    }

    // Fills the ME_ENABLED slot with content reduced to a single name, so that changing the name
    // is the only thing that produces a difference.
    private static class TestDefinitionComponent extends Component {
        private final String name;

        public TestDefinitionComponent(String pName) {
            this.name = pName;
        }

        @Override
        public ComponentType getComponentType() {
            return ComponentType.ME_ENABLED;
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        protected boolean isContentSameImpl(Component other) {
            // Precondition: other must be a TestDefinitionComponent, or the cast throws
            // ClassCastException. The tests meet it because the ME_ENABLED slot they compare
            // against always holds one of these.
            return Strings.isSame(this.name, ((TestDefinitionComponent) other).name, true);
        }
    }
}
