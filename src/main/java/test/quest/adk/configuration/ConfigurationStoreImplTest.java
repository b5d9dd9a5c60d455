/*
 * Exercises ConfigurationStoreImpl against real files and listener callbacks. The class registers
 * itself, or an anonymous listener, as a PersistenceListener, so the store's notifications land in
 * fields that the tests inspect. One test writes four XML definitions into per-type subfolders and
 * expects loadRootDefinition to expose them as four root children. Another expects a single added
 * callback for one addDefinition call. A third expects runPostStartJobs to move the build-specific
 * startup actions file away. The last expects each update's component transaction to list every
 * component type that was set, replaced or removed since the previous update.
 */
package test.quest.adk.configuration;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.Build;
import com.raldaro.adk.configuration.ConfigurationStoreImpl;
import com.raldaro.adk.configuration.component.ComponentTransaction;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.MEConnectionPropertiesComponent;
import com.raldaro.adk.configuration.component.MEEnabledComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistenceListener;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * Test case for ConfigurationStoreImpl.
 */
public class ConfigurationStoreImplTest extends MockBaseClass implements PersistenceListener
{
    /**
     * Filled only by persistentDefinitionAdded. testConfigurationChangeListener reads it to count
     * and identify add notifications.
     */
    private List<PersistentDefinition> definitionsAdded = new ArrayList<PersistentDefinition>();

    /**
     * Filled by persistentDefinitionChanged whenever this instance is the registered listener.
     */
    private List<PersistentDefinition> definitionsChanged = new ArrayList<PersistentDefinition>();

    /**
     * Filled by persistentDefinitionRemoved whenever this instance is the registered listener.
     */
    private List<PersistentDefinition> definitionsRemoved = new ArrayList<PersistentDefinition>();

    /**
     * Initialise the tests.
     */
    @Before
    public void beforeTest()
    {
        // This system property is set for the whole JVM and is never cleared here, so it stays in
        // force for any later test.
        System.setProperty("com.raldaro.adk.registry", "44");

        // Resets the recorded callbacks so that each test counts only the notifications it caused.
        definitionsAdded.clear();
        definitionsChanged.clear();
        definitionsRemoved.clear();
    }

    /**
     * Tests that definitions persisted to disk are loaded when the root definition is loaded.
     *
     * @throws ADKException if the configuration store encounters an error
     * @throws IOException  if an error occurs handling the test files
     */
    @Test
    public void testLoadRootDefinition() throws ADKException, IOException
    {
        // The layout is a test folder in the working directory with one subfolder per
        // DefinitionType name, which the test expects the store to scan. The results of mkdir are
        // ignored, so folders left over from an earlier run are reused.
        File testDir = new File(new File("."), "ConfigurationStoreImplTest");
        testDir.mkdir();
        File packageDir = new File(testDir, DefinitionType.PACKAGE.name());
        packageDir.mkdir();
        File serviceDir = new File(testDir, DefinitionType.SERVICE.name());
        serviceDir.mkdir();
        File productDir = new File(testDir, DefinitionType.PRODUCT.name());
        productDir.mkdir();

        try
        {
            ConfigurationStoreImpl configurationStoreImpl = new ConfigurationStoreImpl();
            // The directory must be set before loadRootDefinition, because that is where the store
            // is expected to look.
            configurationStoreImpl.setPersistentDefinitionDirectory(testDir);

            // The files are written after the store exists, so they only have to be present when
            // loadRootDefinition runs. Each file's base name matches the lowercase path fragment
            // inside its XML. For example, the file sqlserver_spotlight.xml has a name attribute
            // of 'SQLServer_SpotLight', yet the loop below expects the definition name
            // "sqlserver_spotlight".
            FileUtils.writeFile(new File(packageDir, "sqlserver_spotlight.xml"), sqlServerPackageDefn);
            FileUtils.writeFile(new File(packageDir, "windows.xml"), windowsPackageDefn);
            FileUtils.writeFile(new File(serviceDir, "eventservice.xml"), eventServiceDefn);
            FileUtils.writeFile(new File(productDir, "44.xml"), productDefn);

            configurationStoreImpl.loadRootDefinition();
            DefinitionProvider rootDefinition = configurationStoreImpl.getRootDefinition();
            assertNotNull("Failed to load root definition", rootDefinition);

            Collection<PersistentDefinition> children = rootDefinition.getChildren();
            assertNotNull("Expected root definition to have children", children);
            // Four files give four children: two PACKAGE, one SERVICE and one PRODUCT.
            assertEquals("root definition as wrong number of children;", 4, children.size());
            for (PersistentDefinition persistentDefinition : children)
            {
                // A child of any type other than the three written fails the test. The order of
                // the children is never assumed.
                if (persistentDefinition.getDefinitionType() != DefinitionType.PACKAGE && persistentDefinition
                    .getDefinitionType() != DefinitionType.SERVICE && persistentDefinition.getDefinitionType() !=
                    DefinitionType.PRODUCT)
                {
                    fail("Unexpected DefinitionType loaded");
                }

                // Each child's name must be one of the four written names. The four checks are
                // joined with AND, so a child fails only when it matches none of them.
                if (!persistentDefinition.getDefinitionPath().getDefinitionName().equals("sqlserver_spotlight") &&
                    !persistentDefinition.getDefinitionPath().getDefinitionName().equals("windows") &&
                    !persistentDefinition.getDefinitionPath().getDefinitionName().equals("eventservice") &&
                    !persistentDefinition.getDefinitionPath().getDefinitionName().equals("44"))
                {
                    fail("Unexpected DefinitionType loaded");
                }
            }
        }
        finally
        {
            // Delete the directory and any files in it and its children
            FileUtils.deleteFiles(packageDir.getCanonicalPath(), ".+");
            // The ".+" pattern matches every file name. Each subfolder is emptied before it is
            // deleted, and testDir is deleted last, because File.delete does nothing to a
            // directory that still has entries.
            packageDir.delete();
            FileUtils.deleteFiles(serviceDir.getCanonicalPath(), ".+");
            serviceDir.delete();
            FileUtils.deleteFiles(productDir.getCanonicalPath(), ".+");
            productDir.delete();
            testDir.delete();
        }
    }


    /**
     * Tests that ConfigurationStores notify their listeners when a PersistentDefinition is added.
     *
     * @throws ADKException if creating the store fails
     */
    @Test
    public void testConfigurationChangeListener() throws ADKException
    {
        // Registering this test instance routes the store's add callback into definitionsAdded.
        ConfigurationStoreImpl configurationStoreImpl = new ConfigurationStoreImpl();
        configurationStoreImpl.setPersistentDefinitionDirectory(new File("."));
        configurationStoreImpl.registerPersistenceListener(this);

        DefinitionProvider definition = new DefinitionProvider(new DefinitionPath(DefinitionPathConstants.AGENT,
            DefinitionType.MONITORED_ENTITY, "me"));

        // A single add is expected to produce exactly one callback. That callback must carry the
        // very instance passed in, as assertSame checks, not an equal copy.
        configurationStoreImpl.addDefinition(definition);

        assertEquals("Wrong size for list of added PersistentDefinitions;", definitionsAdded.size(), 1);
        assertSame("Wrong PersistentDefinition", definition, definitionsAdded.get(0));
    }


    /**
     * Tests that the startup actions file is renamed once the post-start jobs run, so its actions are
     * taken at one start only.
     *
     * @throws Exception if the store or the test files fail
     */
    @Test
    public void testStartupActionsFileRenamedAfterStart() throws Exception
    {
        // A fresh temporary folder keeps this test from touching any real conf directory. The file
        // name embeds Build.getBuildVersion(), which is the name the test expects the store to act
        // on.
        File confDir = Files.createTempDirectory("startupactions").toFile();
        File actionsFile = new File(confDir, "StartupActions_" + Build.getBuildVersion() + ".xml");
        // The single action names this test class and an action called 'test'.
        FileUtils.writeFile(actionsFile, "<startupActions><startupAction className='" + getClass().getName() + "' actionName='test'/></startupActions>");
        // The previous value is saved so that the finally block can put it back for other tests.
        String confProperty = System.getProperty("com.raldaro.adk.conf");
        System.setProperty("com.raldaro.adk.conf", confDir.getPath());
        try
        {
            ConfigurationStoreImpl configurationStoreImpl = new ConfigurationStoreImpl();
            // Only the constructor and runPostStartJobs run here. The assertion checks just that
            // the original file name is gone, not what it was renamed to.
            configurationStoreImpl.runPostStartJobs();
            assertFalse("Startup actions file was not renamed", actionsFile.exists());
        }
        finally
        {
            // System.setProperty throws NullPointerException for a null value, so a property that
            // was absent must be cleared instead of set.
            if (confProperty == null)
            {
                System.clearProperty("com.raldaro.adk.conf");
            }
            else
            {
                System.setProperty("com.raldaro.adk.conf", confProperty);
            }
            // Deleting every file in the folder also removes the renamed actions file, whatever
            // its new name. The folder can then be deleted.
            FileUtils.deleteFiles(confDir.getCanonicalPath(), ".+");
            confDir.delete();
        }
    }


    /**
     * Records the PersistentDefinition added.
     * {@inheritDoc}
     */
    @Override
    public void persistentDefinitionAdded(PersistentDefinition persistentDefinition) throws ADKException
    {
        definitionsAdded.add(persistentDefinition);
    }

    /**
     * Records the PersistentDefinition changes.
     * {@inheritDoc}
     */
    @Override
    public void persistentDefinitionChanged(
        PersistentDefinition persistentDefinition,
        ComponentTransaction pComponentTransaction) throws ADKException
    {
        // The transaction argument is ignored here. testComponentChangeTransaction installs its
        // own listener to capture it.
        definitionsChanged.add(persistentDefinition);
    }

    /**
     * Records the PersistentDefinition deleted.
     * {@inheritDoc}
     */
    @Override
    public void persistentDefinitionRemoved(PersistentDefinition persistentDefinition) throws ADKException
    {
        definitionsRemoved.add(persistentDefinition);
    }

    /**
     * Written by the anonymous listener in testComponentChangeTransaction. It is reset to null
     * before each update, so a non-null value afterwards proves that this particular update fired
     * a changed callback.
     */
    protected ComponentTransaction componentTransaction;

    /**
     * Tests component change transactions work correctly.
     *
     * @throws ADKException If notified of an error
     */
    @Test
    public void testComponentChangeTransaction() throws ADKException
    {
        ConfigurationStoreImpl configurationStoreImpl = new ConfigurationStoreImpl();
        // Auto-save is switched off through the test accessor before any definition is added. The
        // checks below rely only on listener callbacks.
        configurationStoreImpl.getTestAccessor().setAutoSave(false);
        configurationStoreImpl.setPersistentDefinitionDirectory(new File("."));
        componentTransaction = null;
        // This listener keeps only the transaction from changed callbacks. Add and remove
        // callbacks are ignored.
        configurationStoreImpl.registerPersistenceListener(new PersistenceListener()
        {
            @Override
            public void persistentDefinitionAdded(PersistentDefinition pPersistentDefinition) throws ADKException
            {
            }

            @Override
            public void persistentDefinitionChanged(
                PersistentDefinition pPersistentDefinition,
                ComponentTransaction pComponentTransaction) throws ADKException
            {
                componentTransaction = pComponentTransaction;
            }

            @Override
            public void persistentDefinitionRemoved(PersistentDefinition pPersistentDefinition) throws ADKException
            {
            }
        });

        DefinitionProvider persistentDefinition = new DefinitionProvider(DefinitionPathConstants.AGENT,
            DefinitionType.MONITORED_ENTITY, "test");

        // Sets the baseline state, with ME_ENABLED false, before the definition is added to the
        // store.
        persistentDefinition.setComponent(new MEEnabledComponent(false));
        configurationStoreImpl.addDefinition(persistentDefinition);

        // Cleared so that any notification caused by the add cannot satisfy the check that
        // follows.
        componentTransaction = null;
        // One update carries two edits: ME_ENABLED is replaced (false to true) and PROPERTIES is
        // newly added. The transaction should name both types.
        persistentDefinition.setComponent(new MEEnabledComponent(true));
        persistentDefinition.setComponent(new PropertiesComponent(new Property("new", "value")));
        configurationStoreImpl.updateDefinition(persistentDefinition);

        assertNotNull("Call to changeDefinition() should generate a transaction", componentTransaction);

        // The for-each loops show that a ComponentTransaction iterates ComponentType values.
        // Collecting them into a set makes the checks independent of order and duplicates; 11 is
        // only an initial capacity.
        Set<ComponentType> typesChanged = new HashSet<ComponentType>(11);
        for (ComponentType componentType : componentTransaction)
        {
            typesChanged.add(componentType);
        }

        assertTrue(
            "Transaction should contain a change for type " + ComponentType.ME_ENABLED,
            typesChanged.contains(ComponentType.ME_ENABLED));
        assertTrue(
            "Transaction should contain a change for type " + ComponentType.PROPERTIES,
            typesChanged.contains(ComponentType.PROPERTIES));

        // Cleared so the second update's types are not mixed with the first update's.
        typesChanged.clear();

        componentTransaction = null;
        // The second update removes ME_ENABLED and adds ME_CONNECTION_PROPERTIES. A removal is
        // expected to appear in the transaction just like a change. PROPERTIES is left untouched,
        // and its absence is not asserted.
        persistentDefinition.removeComponent(ComponentType.ME_ENABLED);
        persistentDefinition.setComponent(new MEConnectionPropertiesComponent(new Property("host", "xxx")));
        configurationStoreImpl.updateDefinition(persistentDefinition);

        assertNotNull("Call to changeDefinition() should generate a transaction", componentTransaction);

        for (ComponentType componentType : componentTransaction)
        {
            typesChanged.add(componentType);
        }

        assertTrue(
            "Transaction should contain a change for type " + ComponentType.ME_ENABLED,
            typesChanged.contains(ComponentType.ME_ENABLED));
        assertTrue(
            "Transaction should contain a change for type " + ComponentType.ME_CONNECTION_PROPERTIES,
            typesChanged.contains(ComponentType.ME_CONNECTION_PROPERTIES));
    }


    /**
     * PACKAGE definition written as PACKAGE/sqlserver_spotlight.xml. It carries a PROPERTIES
     * component and a TECHNOLOGY component whose path is AGENT/database/sqlserver.
     */
    private String sqlServerPackageDefn =
        "<?xml version='1.0'?><persistentDefinition definitionType='PACKAGE' name='SQLServer_SpotLight' " +
            "displayName='SQL Server'>   <definitionPath>      <fragment type='AGENT'/>      " +
            "<fragment type='PACKAGE'>sqlserver_spotlight</fragment>   </definitionPath>   <components>      <entry>" +
            "         <componentType>PROPERTIES</componentType>         " +
            "<component class='com.raldaro.adk.configuration.component.PropertiesComponent'>            " +
            "<properties>               <entry>                  <string>description</string>                  " +
            "<property name='description' dataType='STRING' displayName='description' description='description' " +
            "encryptStyle='NONE' hidden='false'>Spotlight for SQL Server</property>               </entry>        " +
            "    </properties>         </component>      </entry>      <entry>         " +
            "<componentType>TECHNOLOGY</componentType>         " +
            "<component class='com.raldaro.adk.configuration.component.TechnologyComponent'>            <path>        " +
            "       <fragment type='AGENT'/>               <fragment type='TECHNOLOGY'>database</fragment>         " +
            "      <fragment type='TECHNOLOGY'>sqlserver</fragment>            </path>         </component>      " +
            "</entry>   </components>   <childrenList/></persistentDefinition>";

    /**
     * Second PACKAGE definition, written as PACKAGE/windows.xml. Its TECHNOLOGY path is
     * AGENT/os/windows.
     */
    private String windowsPackageDefn =
        "<?xml version='1.0'?><persistentDefinition definitionType='PACKAGE' name='Windows' displayName='SQL Server'>" +
            "   <definitionPath>      <fragment type='AGENT'/>      <fragment type='PACKAGE'>windows</fragment>" +
            "   </definitionPath>   <components>      <entry>         <componentType>PROPERTIES</componentType>" +
            "         <component class='com.raldaro.adk.configuration.component.PropertiesComponent'>            " +
            "<properties>               <entry>                  <string>description</string>                  " +
            "<property name='description' dataType='STRING' displayName='description' description='description' " +
            "encryptStyle='NONE' hidden='false'>Windows</property>               </entry>            </properties>" +
            "         </component>      </entry>      <entry>         <componentType>TECHNOLOGY</componentType>" +
            "         <component class='com.raldaro.adk.configuration.component.TechnologyComponent'>" +
            "            <path>               <fragment type='AGENT'/>               " +
            "<fragment type='TECHNOLOGY'>os</fragment>               " +
            "<fragment type='TECHNOLOGY'>windows</fragment>            </path>" +
            "         </component>      </entry>   </components>   <childrenList/></persistentDefinition>";


    /**
     * SERVICE definition with an empty properties list, written as SERVICE/eventservice.xml.
     */
    private String eventServiceDefn =
        "<?xml version='1.0'?><persistentDefinition definitionType='SERVICE' name='EventService' " +
            "displayName='Event Service'>   <definitionPath>      <fragment type='AGENT'/>      " +
            "<fragment type='SERVICE'>eventservice</fragment>   </definitionPath>   <components>      <entry>         " +
            "<componentType>PROPERTIES</componentType>         " +
            "<component class='com.raldaro.adk.configuration.component.PropertiesComponent'>           " +
            " <properties/>         </component>      </entry>   </components>   " +
            "<childrenList/></persistentDefinition>";

    /**
     * Written as PRODUCT/44.xml. Unlike the other three, its root element is definitionProvider,
     * and it adds a definitionProviderPath pointing at AGENT.
     */
    private String productDefn =
        "<?xml version='1.0' encoding='UTF-8'?><definitionProvider definitionType='PRODUCT' displayName='Spotlight " +
            "on SQL Server Enterprise' name='44'>   <definitionPath>      <fragment type='AGENT'/>      " +
            "<fragment type='PRODUCT'>44</fragment>   </definitionPath>   <components>   </components>   " +
            "<childrenList>   </childrenList>   <definitionProviderPath>      " +
            "<fragment type='AGENT'/>   </definitionProviderPath></definitionProvider>";

}
