/*
 * Checks that Upgrader95To951 sets the retriesBeforeOutage connection property on each monitored
 * entity while keeping the other properties. For each entity the store lists, the upgrader reads
 * the technology and connection properties components and sets a new connection properties
 * component without propagating. It then reads the display name once and updates the definition,
 * and a real AgentReport collects the report. A Windows entity holding "0" must end with "3". A
 * SQL Server entity without the property must gain "0". A SQL Server entity with no component at
 * all must get a new one holding only that property.
 */
package test.quest.adk.upgrade;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.EncryptStyle;
import com.raldaro.adk.configuration.component.MEConnectionPropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.upgrade.AgentReport;
import com.raldaro.adk.upgrade.Upgrader95To951;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class Upgrader95To951Test extends MockBaseClass
{
    @Test
    public void testDoUpgrade()
    throws ADKException
    {
        // A real report is used instead of a mock, so report calls made during the upgrade need no
        // expectations.
        AgentReport agentReport         = new AgentReport();

        final ConfigurationStore configurationStore = mock(ConfigurationStore.class);
        final PersistentDefinition me1          = mock(PersistentDefinition.class, "me1");
        final PersistentDefinition me2          = mock(PersistentDefinition.class, "me2");
        final PersistentDefinition me3          = mock(PersistentDefinition.class, "me3");

        final TechnologyComponent windowsTech = new TechnologyComponent(new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows"));
        final TechnologyComponent ssTech      = new TechnologyComponent(new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=sqlserver"));
        // The Windows entity starts with a retry count of "0", and the assertions require it to
        // become "3".
        Property propertyRetry0 = new Property("retriesBeforeOutage", DataType.STRING, "retriesBeforeOutage", "retriesBeforeOutage", EncryptStyle.NONE, true, "0");
        // This unrelated property is shared by me1 and me2 to check that existing properties
        // survive the rebuild.
        Property propertyOther  = new Property("other", "stuff");

        MEConnectionPropertiesComponent me1ConnPr = new MEConnectionPropertiesComponent(propertyOther, propertyRetry0);
        MEConnectionPropertiesComponent me2ConnPr = new MEConnectionPropertiesComponent(propertyOther);

        // Each reference holds the component its entity receives through
        // setComponentWithoutPropagating.
        final AtomicReference<Component> me1Ref = new AtomicReference<Component>();
        final AtomicReference<Component> me2Ref = new AtomicReference<Component>();
        final AtomicReference<Component> me3Ref = new AtomicReference<Component>();

        checking(new EnhancedExpectations()
        {{
            one(configurationStore).findDefinitionsByType(DefinitionType.MONITORED_ENTITY); retList(me1, me2, me3);
            one(me1).getComponent(ComponentType.TECHNOLOGY); ret(windowsTech);
            // me2 and me3 share the SQL Server technology but differ in connection properties: me2
            // has a component without the retry property, and me3 has none.
            one(me2).getComponent(ComponentType.TECHNOLOGY); ret(ssTech);
            one(me3).getComponent(ComponentType.TECHNOLOGY); ret(ssTech);

            one(me1).getComponent(ComponentType.ME_CONNECTION_PROPERTIES); ret(me1ConnPr);
            one(me2).getComponent(ComponentType.ME_CONNECTION_PROPERTIES); ret(me2ConnPr);
            // A missing component must still lead to a set call, as the one(...) expectation for
            // me3 below demands.
            one(me3).getComponent(ComponentType.ME_CONNECTION_PROPERTIES); retNull();

            one(me1).setComponentWithoutPropagating(with(capture(any(Component.class), me1Ref)));
            one(me2).setComponentWithoutPropagating(with(capture(any(Component.class), me2Ref)));
            one(me3).setComponentWithoutPropagating(with(capture(any(Component.class), me3Ref)));

            one(me1).getDisplayName(); ret("me1");
            one(me2).getDisplayName(); ret("me2");
            one(me3).getDisplayName(); ret("me3");

            // Each entity is expected to be written back exactly once, matched against that
            // entity's mock.
            one(configurationStore).updateDefinition(me1);
            one(configurationStore).updateDefinition(me2);
            one(configurationStore).updateDefinition(me3);
        }});

        Upgrader95To951 upgrader91To951 = new Upgrader95To951(agentReport, configurationStore);
        Property                        property;

        // This runs the per-entity pass directly through the test accessor, and every expected
        // call and capture happens here.
        upgrader91To951.getTestAccessor().doUpgrade();
        assertNotNull("Expected a component", me1Ref.get());
        MEConnectionPropertiesComponent me1C = (MEConnectionPropertiesComponent)me1Ref.get();
        property = me1C.getProperty("retriesBeforeOutage");
        assertNotNull("Expected a property", property);
        // For the Windows entity, the existing "0" has become "3".
        assertEquals("Wrong retries value;",  "3", property.getValue());
        property = me1C.getProperty("other");
        assertNotNull("Expected other property to be preserved", property);

        assertNotNull("Expected a component", me2Ref.get());
        MEConnectionPropertiesComponent me2C = (MEConnectionPropertiesComponent)me2Ref.get();
        property = me2C.getProperty("retriesBeforeOutage");
        assertNotNull("Expected a property", property);
        // For the SQL Server entity, the missing property was added with "0" next to the kept
        // other property.
        assertEquals("Wrong retries value;",  "0", property.getValue());
        property = me2C.getProperty("other");
        assertNotNull("Expected other property to be preserved", property);

        assertNotNull("Expected a component", me3Ref.get());
        MEConnectionPropertiesComponent me3C = (MEConnectionPropertiesComponent)me3Ref.get();
        property = me3C.getProperty("retriesBeforeOutage");
        assertNotNull("Expected a property", property);
        assertEquals("Wrong retries value;",  "0", property.getValue());
        property = me3C.getProperty("other");
        // me3 started with no component, so the new one holds only the retry property.
        assertNull("Expected no other property", property);
    }
}
