/*
 * Builds a three-level chain of definition providers in a configuration store: the agent, a
 * template whose provider path points at the agent, and a monitored entity whose provider path
 * points at the template. Each level gets the same Pkg1/Proc1/Conn1 definitions. The tests then
 * place and remove components at different levels. They check that findDefinitionComponent on the
 * monitored entity's path returns the exact instance from the nearest level that has one, or null
 * when no level has one. before() rebuilds the whole setup for each test, so components set in one
 * test never leak into another.
 */
package test.quest.adk.configuration.definition;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.ConfigurationStoreImpl;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;

import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class DefinitionProviderTest extends MockBaseClass {


    /**
     * The agent provider is taken from the store. Every definition in before() is added through
     * it, including the template's and the monitored entity's children.
     */
    private DefinitionProvider defProvAgent;
    private PersistentDefinition defAgentPkg1, defAgentProc1, defAgentConn1;

    /**
     * Monitored entity provider, the bottom of the lookup chain. It is the one queried in
     * testFindDefinitionComponent1.
     */
    private DefinitionProvider defProvME1;
    private PersistentDefinition defMEPkg1, defMEProc1, defMEConn1;

    /**
     * Template provider, the middle level between the monitored entity and the agent.
     */
    private DefinitionProvider defProvMETemplate1;
    private PersistentDefinition defMETemplatePkg1, defMETemplateProc1, defMETemplateConn1;

    @Before
    public void before() throws Exception {

        ConfigurationStore configurationStore = new ConfigurationStoreImpl();
        // Auto-save is turned off through the test accessor before any definition is added.
        configurationStore.getTestAccessor().setAutoSave(false);

        // =================================================================================
        // Create the Agent, its Package, Procedure and Connection instances

        defProvAgent = (DefinitionProvider) configurationStore.findDefinitionByPath(DefinitionPathConstants.AGENT);

        // The package path is derived from the agent's path. Proc1 and Conn1 are then parented on
        // the package path, not on the provider path.
        defAgentPkg1 = new PersistentDefinition(defProvAgent.getDefinitionPath(), DefinitionType.PACKAGE, "Pkg1");
        defProvAgent.addDefinition(defAgentPkg1);

        defAgentProc1 = new PersistentDefinition(defAgentPkg1.getDefinitionPath(), DefinitionType.PROCEDURE, "Proc1");
        defProvAgent.addDefinition(defAgentProc1);

        defAgentConn1 = new PersistentDefinition(defAgentPkg1.getDefinitionPath(), DefinitionType.CONNECTION, "Conn1");
        defProvAgent.addDefinition(defAgentConn1);

        // =================================================================================
        // Create a Monitored Entity Template, its Package, Procedure and Connection instances

        defProvMETemplate1 =
            new DefinitionProvider(new DefinitionPath("/AGENT"), DefinitionType.TEMPLATE, "METemplate1");
        // The template is registered in the store directly and is also added as a child of the
        // agent provider at 191.
        configurationStore.addDefinition(defProvMETemplate1);
        defProvMETemplate1.setDefinitionProviderPath(defProvAgent.getDefinitionPath());
        defProvAgent.addDefinition(defProvMETemplate1);

        defMETemplatePkg1 =
            new PersistentDefinition(defProvMETemplate1.getDefinitionPath(), DefinitionType.PACKAGE, "Pkg1");
        // The names Pkg1/Proc1/Conn1 repeat under each provider, so lookups can line up
        // definitions of the same name across levels.
        defProvAgent.addDefinition(defMETemplatePkg1);

        defMETemplateProc1 =
            new PersistentDefinition(defMETemplatePkg1.getDefinitionPath(), DefinitionType.PROCEDURE, "Proc1");
        defProvAgent.addDefinition(defMETemplateProc1);

        defMETemplateConn1 =
            new PersistentDefinition(defMETemplatePkg1.getDefinitionPath(), DefinitionType.CONNECTION, "Conn1");
        defProvAgent.addDefinition(defMETemplateConn1);

        // =================================================================================
        // Create a Monitored Entity, its Package, Procedure and Connection instances

        defProvME1 = new DefinitionProvider(new DefinitionPath("/AGENT"), DefinitionType.MONITORED_ENTITY, "Me1");
        configurationStore.addDefinition(defProvME1);
        // The monitored entity's provider is the template, not the agent. The agent is reached
        // only through the template.
        defProvME1.setDefinitionProviderPath(defProvMETemplate1.getDefinitionPath());
        defProvAgent.addDefinition(defProvME1);

        defMEPkg1 = new PersistentDefinition(defProvME1.getDefinitionPath(), DefinitionType.PACKAGE, "Pkg1");
        defProvAgent.addDefinition(defMEPkg1);

        defMEProc1 = new PersistentDefinition(defMEPkg1.getDefinitionPath(), DefinitionType.PROCEDURE, "Proc1");
        defProvAgent.addDefinition(defMEProc1);

        defMEConn1 = new PersistentDefinition(defMEPkg1.getDefinitionPath(), DefinitionType.CONNECTION, "Conn1");
        defProvAgent.addDefinition(defMEConn1);

        // =================================================================================

        defProvMETemplate1.resolveDependencies(configurationStore);
        // Dependencies are resolved for the template first, then for the monitored entity, after
        // all definitions exist.
        defProvME1.resolveDependencies(configurationStore);
    }

    /**
     * Walks the fallback order step by step. Only the agent has a component, then agent and
     * template, then all three. After that only the template has one, and finally none.
     */
    @Test
    public void testFindDefinitionComponent1() throws ADKException {

        Component comp = null;

        // Add content to Agent definition

        defAgentProc1.setComponent(new ProcedureContentComponent());
        // The monitored entity's Proc1 has no component, nor does the template's, so the lookup
        // falls back to the agent's Proc1. assertSame shows that the agent's own instance is
        // returned.
        comp = defProvME1.findDefinitionComponent(defMEProc1.getDefinitionPath(), ComponentType.PROCEDURE_CONTENT);
        assertNotNull("comp should not be null", comp);
        assertTrue("Agent's defn comp should be equal to ME's one", defAgentProc1.getComponent(
            ComponentType.PROCEDURE_CONTENT).isContentSame(comp));
        assertSame("Agent's defn comp should be the same instance as the ME's one", defAgentProc1
            .getComponent(ComponentType.PROCEDURE_CONTENT), comp);

        // Add content to Monitored Entity Template

        defMETemplateProc1.setComponent(new ProcedureContentComponent());
        // The template is now nearer than the agent, so its instance wins even though the agent
        // still has one.
        comp = defProvME1.findDefinitionComponent(defMEProc1.getDefinitionPath(), ComponentType.PROCEDURE_CONTENT);
        assertNotNull("comp should not be null", comp);
        assertTrue("METemplate's defn comp should be equal to ME's one", defMETemplateProc1.getComponent(
            ComponentType.PROCEDURE_CONTENT).isContentSame(comp));
        assertNotSame(
            "Agent's defn comp should not be the same instance as the ME's one",
            defAgentProc1.getComponent(ComponentType.PROCEDURE_CONTENT), comp);
        assertSame("METemplate's defn comp should be the same instance as the ME's one", defMETemplateProc1
            .getComponent(ComponentType.PROCEDURE_CONTENT), comp);

        // Add content to Monitored Entity itself

        defMEProc1.setComponent(new ProcedureContentComponent());
        // The monitored entity's own component takes precedence over both levels above it.
        comp = defProvME1.findDefinitionComponent(defMEProc1.getDefinitionPath(), ComponentType.PROCEDURE_CONTENT);
        assertNotNull("comp should not be null", comp);
        assertSame("ME's defn comp should be the same instance as the ME's one", 
                defMEProc1.getComponent(ComponentType.PROCEDURE_CONTENT), comp);
        assertNotSame(
            "Agent's defn comp should not be the same instance as the ME's one",
            defAgentProc1.getComponent(ComponentType.PROCEDURE_CONTENT), comp);
        assertNotSame(
            "METemplate's defn comp should not be the same instance as the ME's one",
            defMETemplateProc1.getComponent(ComponentType.PROCEDURE_CONTENT), comp);

        // Remove content from Monitored Entity and Agent

        defMEProc1.removeComponent(ComponentType.PROCEDURE_CONTENT);
        // With the monitored entity and the agent both cleared, only the template still holds a
        // component.
        defAgentProc1.removeComponent(ComponentType.PROCEDURE_CONTENT);
        comp = defProvME1.findDefinitionComponent(defMEProc1.getDefinitionPath(), ComponentType.PROCEDURE_CONTENT);
        assertNotNull("comp should not be null", comp);
        assertTrue("METemplate's defn comp should be equal to ME's one", defMETemplateProc1.getComponent(
            ComponentType.PROCEDURE_CONTENT).isContentSame(comp));
        assertSame("METemplate's defn comp should be the same instance as the ME's one", defMETemplateProc1
            .getComponent(ComponentType.PROCEDURE_CONTENT), comp);

        // Remove content from Monitored Entity Template

        defMETemplateProc1.removeComponent(ComponentType.PROCEDURE_CONTENT);
        // No level has a PROCEDURE_CONTENT component any more, so the lookup yields null.
        comp = defProvME1.findDefinitionComponent(defMEProc1.getDefinitionPath(), ComponentType.PROCEDURE_CONTENT);
        assertNull("Found unknown component", comp);

    }

    /**
     * Ignored test. The agent's Conn1 holds a component while the template has one only on Proc1.
     * A lookup for the monitored entity's Conn1 is expected to resolve to the agent's Conn1,
     * passing over the template's Proc1.
     */
    @Test
    @Ignore
    public void testFindDefinitionComponent2() throws ADKException {

        Component comp = null;

        // Add content to Agent definition and template

        defAgentConn1.setComponent(new ProcedureContentComponent());
        defMETemplateProc1.setComponent(new ProcedureContentComponent());
        // Looks up by the Conn1 path, so only Conn1 definitions along the chain should match.
        comp = defProvME1.findDefinitionComponent(defMEConn1.getDefinitionPath(), ComponentType.PROCEDURE_CONTENT);
        assertNotNull("comp should not be null", comp);
        assertTrue("Agent's defn comp should be equal to ME's one", defAgentConn1.getComponent(
            ComponentType.PROCEDURE_CONTENT).isContentSame(comp));
        assertSame("Agent's defn comp should be the same instance as the ME's one", defAgentConn1
            .getComponent(ComponentType.PROCEDURE_CONTENT), comp);

        // Look for component when component is unknown

        comp = defProvAgent.findDefinitionComponent(defAgentProc1.getDefinitionPath(), ComponentType.PROCEDURE_CONTENT);
        // The agent's Proc1 has no component in this test, and the agent sits at the top of the
        // chain with nothing above it, so the lookup is expected to return null.
        assertNull("Found unknown component", comp);
    }
}
