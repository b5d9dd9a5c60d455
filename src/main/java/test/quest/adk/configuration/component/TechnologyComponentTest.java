/*
 * Tests technology configuration components against a definition tree held in memory. Each test
 * builds PersistentDefinition nodes keyed by DefinitionPath, attaches components with
 * setComponent, and links children with addDefinition beneath a root registered on a
 * DefinitionProvider. It then wraps that provider in a MockConfigurationStore so that components
 * can resolve values along their path. The tests cover component types, property overlay down a
 * three-level chain, version lookup per level, conversion between slash-separated technology paths
 * and /AGENT definition paths, and the product code taken from a path. One ignored method builds
 * larger definition trees and serializes their roots to XML files.
 */
package test.quest.adk.configuration.component;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.EncryptStyle;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.component.TechnologyContentComponent;
import com.raldaro.adk.configuration.component.TechnologyDefinitionType;
import com.raldaro.adk.configuration.component.TechnologyProperty;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.DataType;

import java.io.FileWriter;
import java.io.IOException;

import org.junit.Ignore;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.adk.configuration.definition.MockConfigurationStore;

/**
 * Assertion methods come through MockBaseClass, since there are no static imports; the class
 * declares no fields and each test builds its own provider, store and definitions.
 */
public class TechnologyComponentTest extends MockBaseClass
{
	/**
	 * This method tests that the correct component type is given
	 */
	@Test
	public void testGetDefinitionComponentType()
	{
	  	// Default-constructed instances are enough here, because getComponentType takes no path or
	  	// store.
	  	assertEquals("Wrong type for component.", new TechnologyComponent().getComponentType(), ComponentType.TECHNOLOGY);	  
	  	assertEquals("Wrong type for component.", new TechnologyContentComponent().getComponentType(), ComponentType.TECHNOLOGY_CONTENT);	  
	}

	/**
	 * This method tests that properties are overlaid correctly
	 */
	@Test
	public void testGetOverlaidProperties() throws ADKException
	{
		// The provider is built with null first and last arguments; the test relies on definitions
		// added to it later being reachable through a store that wraps it.
		DefinitionProvider defProv = new DefinitionProvider(null, DefinitionType.AGENT, null);
		MockConfigurationStore configStore = new MockConfigurationStore(defProv);
		PropertiesComponent techComp = new PropertiesComponent();
	  	// Baseline case: a component attached to no definition must give a non-null but empty
	  	// overlay, so callers can iterate the result without a null check.
	  	PropertiesComponent properties = techComp.getOverlaidProperties(configStore);
	  	assertNotNull("properties should not be null.", properties);
	  	assertEquals("There should be no properties in the properties.", properties.getProperties().size(), 0);

	  	// Check that a property at one definition level is correct
		PropertiesComponent pc = new PropertiesComponent(
				new TechnologyProperty("testpropcommon", "testvalcommon1"),
				new TechnologyProperty("testpropcommon2", "testvalcommon2.3"),
				new TechnologyProperty("testprop1new", "testval1new"));
		// Only this root goes onto the provider directly at the next steps; pd2 and pd3 are
		// reachable only as its descendants through addDefinition.
		PersistentDefinition pd1 = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=testtech1"));
		pd1.setComponent(pc);
	  	defProv.addDefinition(pd1);

	  	// The middle level redefines both shared names and adds one name of its own.
	  	pc = new PropertiesComponent(
				new TechnologyProperty("testpropcommon", "testvalcommon2"),
				new TechnologyProperty("testpropcommon2", "testvalcommon2.2"),
				new TechnologyProperty("testprop2new", "testval2new"));
		// Each child path repeats its parent's full path and adds one TECHNOLOGY segment.
		PersistentDefinition pd2 = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=testtech1/TECHNOLOGY=testtech2"));
		pd2.setComponent(pc);
	  	pd1.addDefinition(pd2);

	  	// The deepest level overrides testpropcommon again but leaves out testpropcommon2, so that
	  	// value has to come from the middle level.
	  	pc = new PropertiesComponent(
				new TechnologyProperty("testpropcommon", "testvalcommon3"),
				new TechnologyProperty("testprop3new", "testval3new"));
		PersistentDefinition pd3 = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=testtech1/TECHNOLOGY=testtech2/TECHNOLOGY=testtech3"));
		pd3.setComponent(pc);
	  	pd2.addDefinition(pd3);

		// A fresh store is built over the provider, which now holds the whole three-level chain.
		configStore = new MockConfigurationStore(defProv);
	  	// pc now refers to the component set on pd3, so the overlay is taken for the deepest path,
	  	// with its ancestors pd2 and pd1 contributing the names it lacks.
	  	properties = pc.getOverlaidProperties(configStore);

	  	// We need 5 properties in "properties"
	  	assertNotNull("properties should not be null.", properties);
	  	// Worked count: the levels supply 3 + 3 + 2 = 8 entries, but testpropcommon appears three
	  	// times and testpropcommon2 twice, which leaves 5 distinct names. The nearest level wins
	  	// for each name, so testpropcommon is testvalcommon3 (from pd3) and testpropcommon2 is
	  	// testvalcommon2.2 (from pd2).
	  	assertEquals("There should be 5 properties.", 5, properties.getProperties().size());
		assertNotNull("property should exist", properties.getProperty("testpropcommon"));
		assertEquals("property value should be as given.", "testvalcommon3", properties.getPropertyValue("testpropcommon"));
		assertNotNull("property should exist", properties.getProperty("testprop3new"));
		assertEquals("property value should be as given.", "testval3new", properties.getPropertyValue("testprop3new"));
		assertNotNull("property should exist", properties.getProperty("testprop2new"));
		assertEquals("property value should be as given.", "testval2new", properties.getPropertyValue("testprop2new"));
		assertNotNull("property should exist", properties.getProperty("testprop1new"));
		assertEquals("property value should be as given.", "testval1new", properties.getPropertyValue("testprop1new"));
		assertNotNull("property should exist", properties.getProperty("testpropcommon2"));
		assertEquals("property value should be as given.", "testvalcommon2.2", properties.getPropertyValue("testpropcommon2"));
  	}
	
	/**
	 * This method tests reading technology attributes
	 * 
	 * @throws ADKException
	 */
	@Test
	public void testTechAttribs() throws ADKException
	{
		DefinitionProvider defProv = new DefinitionProvider(null, DefinitionType.AGENT, null);
		TechnologyComponent techComp = new TechnologyComponent(new DefinitionPath("/AGENT/TECHNOLOGY=testtech1"));
		// Each level gets a distinct version, 1.0, 2.0 and 3.0, so the assertions below can tell
		// which level a lookup read from.
		TechnologyContentComponent tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY, 1.0, null);
		PersistentDefinition pd1 = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=testtech1"));
		pd1.setComponent(tdc);
	  	defProv.addDefinition(pd1);

	  	PersistentDefinition pd2 = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=testtech1/TECHNOLOGY=testtech2"));
	  	tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY, 2.0, null);
		pd2.setComponent(tdc);
	  	// The chain is linked parent to child as in testGetOverlaidProperties; only pd1 sits on
	  	// the provider.
	  	pd1.addDefinition(pd2);

		PersistentDefinition pd3 = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=testtech1/TECHNOLOGY=testtech2/TECHNOLOGY=testtech3"));
	  	tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY, 3.0, null);
		pd3.setComponent(tdc);
	  	pd2.addDefinition(pd3);

		// The store is built after the whole tree is in place.
		MockConfigurationStore configStore = new MockConfigurationStore(defProv);

		// The component holds only a path, so getVersion needs the store to find the content
		// component for that path.
		techComp = new TechnologyComponent(new DefinitionPath("/AGENT/TECHNOLOGY=testtech1/TECHNOLOGY=testtech2/TECHNOLOGY=testtech3"));
	  	// A delta of 0.0 requires an exact double match. The deepest path must give 3.0, its own
	  	// version, not one inherited from an ancestor.
	  	assertEquals("display name not set correctly", 3.0, techComp.getVersion(configStore), 0.0);

		techComp = new TechnologyComponent(new DefinitionPath("/AGENT/TECHNOLOGY=testtech1/TECHNOLOGY=testtech2"));
	  	// The middle path gives 2.0, so a lookup neither falls through to the root nor picks up
	  	// the deeper child's value.
	  	assertEquals("display name not set correctly", 2.0, techComp.getVersion(configStore), 0.0);

		techComp = new TechnologyComponent(new DefinitionPath("/AGENT/TECHNOLOGY=testtech1"));
	  	// The root path gives 1.0 even though its descendants carry higher versions.
	  	assertEquals("display name not set correctly", 1.0, techComp.getVersion(configStore), 0.0);
	}

	/** 
	 * This is not a test. It is code that generates the definition
	 * files. It will not be run by the normal JUnit test suite because
	 * it has the @Ignore annotation.  
	 */
	@Test
	@Ignore
	public void genXML()
	{
		// Both checked exceptions are caught and only printed, so neither makes this method fail.
		try
		{
			// Top of the database tree. setComponent is called twice on this definition, once with
			// a content component that has no version and once with a properties component.
			PersistentDefinition pd_database = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=database"));
			TechnologyContentComponent tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY);
			pd_database.setComponent(tdc);
			PropertiesComponent pc = new PropertiesComponent(
					new TechnologyProperty("updateTime", DataType.LONG, null, "Timestamp of last configuration change", EncryptStyle.NONE, true, null, null, 0, false, null));
			pd_database.setComponent(pc);
				// Indentation mirrors tree depth: each child is created with its full path and
				// then linked to its parent with addDefinition.
				PersistentDefinition pd_database_sqlserver = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=sqlserver"));
				tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY);
				pd_database_sqlserver.setComponent(tdc);
				pd_database.addDefinition(pd_database_sqlserver);
					PersistentDefinition pd_database_sqlserver_7 = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=sqlserver/TECHNOLOGY=7"));
					// Versioned leaves use the three-argument constructor with a plain double and
					// null, while the intermediate node above uses the one-argument form with no
					// version.
					tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY, 7.0, null);
					pd_database_sqlserver_7.setComponent(tdc);
					pd_database_sqlserver.addDefinition(pd_database_sqlserver_7);
					PersistentDefinition pd_database_sqlserver_2000 = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=sqlserver/TECHNOLOGY=2000"));
					tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY, 2000.0, null);
					pd_database_sqlserver_2000.setComponent(tdc);
					pd_database_sqlserver.addDefinition(pd_database_sqlserver_2000);
					PersistentDefinition pd_database_sqlserver_2000SP3 = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=sqlserver/TECHNOLOGY=2000SP3"));
					tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY, 2001.0, null);
					pd_database_sqlserver_2000SP3.setComponent(tdc);
					pd_database_sqlserver.addDefinition(pd_database_sqlserver_2000SP3);
					PersistentDefinition pd_database_sqlserver_2000SP4 = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=sqlserver/TECHNOLOGY=2000SP4"));
					tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY, 2002.0, null);
					pd_database_sqlserver_2000SP4.setComponent(tdc);
					pd_database_sqlserver.addDefinition(pd_database_sqlserver_2000SP4);
					PersistentDefinition pd_database_sqlserver_2005 = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=sqlserver/TECHNOLOGY=2005"));
					tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY, 2005.0, null);
					pd_database_sqlserver_2005.setComponent(tdc);
					pd_database_sqlserver.addDefinition(pd_database_sqlserver_2005);

			// The os tree starts the same way as the database tree: a content component and a
			// properties component on the root, then nested children.
			PersistentDefinition pd_os = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=os"));
			tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY);
			pd_os.setComponent(tdc);
			// Each TechnologyProperty here takes a name, a DataType, two descriptive strings, an
			// EncryptStyle and then positional values; the password entry is the only one in this
			// group with EncryptStyle.DISK.
			pc = new PropertiesComponent(
					new TechnologyProperty("address", DataType.STRING, "address", "Network location of the host", EncryptStyle.NONE, false, null, "OS Connection Details", 0, true, null),
					new TechnologyProperty("user", DataType.STRING, "User", "Host account name", EncryptStyle.NONE, false, null, "OS Connection Details", 1, true, null),
					new TechnologyProperty("password", DataType.STRING, "Password", "Password for host account", EncryptStyle.DISK, false, null, "OS Connection Details", 2, true, null),
					new TechnologyProperty("collect", DataType.STRING, "Collect", "Collect OS data", EncryptStyle.NONE, true, "true", null, 0, false, null),
					new TechnologyProperty("updateTime", DataType.LONG, null, "Timestamp of last configuration change", EncryptStyle.NONE, true, "0", null, 0, false, null));
			pd_os.setComponent(pc);
			PersistentDefinition pd_os_windows = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows"));
			tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY);
			pd_os_windows.setComponent(tdc);
			pd_os.addDefinition(pd_os_windows);
			// This child level redefines address and password under the same names. By the overlay
			// rule checked in testGetOverlaidProperties, its entries would replace the parent's
			// for any path at or beneath it.
			pc = new PropertiesComponent(
					new TechnologyProperty("address", DataType.STRING, "Address", "Network location of the host", EncryptStyle.NONE, false, null, "OS Connection Details", 1, true, null),
					new TechnologyProperty("winAuth", DataType.BOOLEAN, "Use Diagnostic Server credentials", "Use agent credentials to collect OS data", EncryptStyle.NONE, false, "false", "OS Connection Details", 2, false, null),
					new TechnologyProperty("username", DataType.STRING, "User", "Host account name", EncryptStyle.NONE, false, null, "OS Connection Details", 3, false, null),
					new TechnologyProperty("password", DataType.STRING, "Password", "Password for host account", EncryptStyle.DISK, false, null, "OS Connection Details", 4, false, null),
					new TechnologyProperty("isDomainServer", DataType.BOOLEAN, "Domain Server", "Indicates this host is a domain server", EncryptStyle.NONE, false, "false", null, 0, false, null));
			pd_os_windows.setComponent(pc);
			PersistentDefinition pd_os_windows_95 = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows/TECHNOLOGY=95"));
			tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY, 0.95, null);
			pd_os_windows_95.setComponent(tdc);
			pd_os_windows.addDefinition(pd_os_windows_95);
			PersistentDefinition pd_os_windows_98 = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows/TECHNOLOGY=98"));
			tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY, 0.98, null);
			pd_os_windows_98.setComponent(tdc);
			pd_os_windows.addDefinition(pd_os_windows_98);
			PersistentDefinition pd_os_windows_me = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows/TECHNOLOGY=me"));
			// Unlike its versioned siblings, this leaf uses the constructor with no version.
			tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY);
			pd_os_windows_me.setComponent(tdc);
			pd_os_windows.addDefinition(pd_os_windows_me);
			PersistentDefinition pd_os_windows_nt = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows/TECHNOLOGY=nt"));
			tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY, 4.0, null);
			pd_os_windows_nt.setComponent(tdc);
			pd_os_windows.addDefinition(pd_os_windows_nt);
			PersistentDefinition pd_os_windows_2000 = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows/TECHNOLOGY=2000"));
			tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY, 5.0, null);
			pd_os_windows_2000.setComponent(tdc);
			pd_os_windows.addDefinition(pd_os_windows_2000);
			// Fourth-level nodes are linked to their third-level parent, here pd_os_windows_2000,
			// not to pd_os_windows.
			PersistentDefinition pd_os_windows_2000_advanced = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows/TECHNOLOGY=2000/TECHNOLOGY=advanced"));
			tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY, 5.01, null);
			pd_os_windows_2000_advanced.setComponent(tdc);
			pd_os_windows_2000.addDefinition(pd_os_windows_2000_advanced);
			PersistentDefinition pd_os_windows_2000_data = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows/TECHNOLOGY=2000/TECHNOLOGY=data"));
			tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY, 5.02, null);
			pd_os_windows_2000_data.setComponent(tdc);
			pd_os_windows_2000.addDefinition(pd_os_windows_2000_data);
			PersistentDefinition pd_os_windows_2000_professional = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows/TECHNOLOGY=2000/TECHNOLOGY=professional"));
			tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY, 5.03, null);
			pd_os_windows_2000_professional.setComponent(tdc);
			pd_os_windows_2000.addDefinition(pd_os_windows_2000_professional);
			PersistentDefinition pd_os_windows_2000_server = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows/TECHNOLOGY=2000/TECHNOLOGY=server"));
			tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY, 5.04, null);
			pd_os_windows_2000_server.setComponent(tdc);
			pd_os_windows_2000.addDefinition(pd_os_windows_2000_server);
			PersistentDefinition pd_os_windows_xp = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows/TECHNOLOGY=xp"));
			tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY, 5.1, null);
			pd_os_windows_xp.setComponent(tdc);
			pd_os_windows.addDefinition(pd_os_windows_xp);
			// The same pattern repeats under pd_os_windows_xp: each grandchild is created with the
			// full four-segment path and linked to its direct parent.
			PersistentDefinition pd_os_windows_xp_pro = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows/TECHNOLOGY=xp/TECHNOLOGY=pro"));
			tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY, 5.11, null);
			pd_os_windows_xp_pro.setComponent(tdc);
			pd_os_windows_xp.addDefinition(pd_os_windows_xp_pro);
			PersistentDefinition pd_os_windows_xp_home = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows/TECHNOLOGY=xp/TECHNOLOGY=home"));
			tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY, 5.12, null);
			pd_os_windows_xp_home.setComponent(tdc);
			pd_os_windows_xp.addDefinition(pd_os_windows_xp_home);
			PersistentDefinition pd_os_windows_2003 = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows/TECHNOLOGY=2003"));
			tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY, 5.2, null);
			pd_os_windows_2003.setComponent(tdc);
			pd_os_windows.addDefinition(pd_os_windows_2003);
			// The pd_os_windows_2003 node gets four children in the same way.
			PersistentDefinition pd_os_windows_2003_data = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows/TECHNOLOGY=2003/TECHNOLOGY=data"));
			tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY, 5.21, null);
			pd_os_windows_2003_data.setComponent(tdc);
			pd_os_windows_2003.addDefinition(pd_os_windows_2003_data);
			PersistentDefinition pd_os_windows_2003_enterprise = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows/TECHNOLOGY=2003/TECHNOLOGY=enterprise"));
			tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY, 5.22, null);
			pd_os_windows_2003_enterprise.setComponent(tdc);
			pd_os_windows_2003.addDefinition(pd_os_windows_2003_enterprise);
			PersistentDefinition pd_os_windows_2003_standard = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows/TECHNOLOGY=2003/TECHNOLOGY=standard"));
			tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY, 5.23, null);
			pd_os_windows_2003_standard.setComponent(tdc);
			pd_os_windows_2003.addDefinition(pd_os_windows_2003_standard);
			PersistentDefinition pd_os_windows_2003_web = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows/TECHNOLOGY=2003/TECHNOLOGY=web"));
			tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY, 5.24, null);
			pd_os_windows_2003_web.setComponent(tdc);
			pd_os_windows_2003.addDefinition(pd_os_windows_2003_web);
			PersistentDefinition pd_os_windows_vista = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows/TECHNOLOGY=vista"));
			tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY, 6.0, null);
			pd_os_windows_vista.setComponent(tdc);
			pd_os_windows.addDefinition(pd_os_windows_vista);

			// The cluster tree has one property on its root and a single child with a content
			// component and no properties.
			PersistentDefinition pd_cluster = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=cluster"));
			tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY);
			pd_cluster.setComponent(tdc);
			pc = new PropertiesComponent(
					new TechnologyProperty("externalName", DataType.STRING, null, "External name of the cluster", EncryptStyle.NONE, false, null, null, 0, true, null));
			pd_cluster.setComponent(pc);
				PersistentDefinition pd_cluster_windows = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=cluster/TECHNOLOGY=windows"));
				tdc = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY);
				pd_cluster_windows.setComponent(tdc);
				pd_cluster.addDefinition(pd_cluster_windows);
			
			// The inner try handles IOException from file output separately from the ADKException
			// handled by the outer try.
			try {
				// Only the three roots are serialized; their descendants are reached only through
				// the links made by addDefinition. The writer and the same file path, as a string,
				// are both passed in.
				pd_database.serializeToWriter(new FileWriter("C:/temp/database.xml"), "C:/temp/database.xml");
				pd_os.serializeToWriter(new FileWriter("C:/temp/os.xml"), "C:/temp/os.xml");
				pd_cluster.serializeToWriter(new FileWriter("C:/temp/cluster.xml"), "C:/temp/cluster.xml");
			} catch (IOException e) {
				e.printStackTrace();
			} // try
		} catch (ADKException e) {
			e.printStackTrace();
		} // try
	} // genXML
	
	/**
	 * tests the toDefinitionPath() and toTechnologyPath() methods
	 */
	@Test
	public void testToFromTechnologyPath()
	{
		// first, the OS technology stuff
		String oldOSPath = "os/windows";
		// Conversion prefixes /AGENT and turns each slash-separated segment into a TECHNOLOGY=
		// segment: "os/windows" becomes /AGENT/TECHNOLOGY=os/TECHNOLOGY=windows. The comparison
		// relies on DefinitionPath equality through assertEquals.
		DefinitionPath newOSPath = TechnologyComponent.toDefinitionPath(oldOSPath);
		assertNotNull("Expected toDefinitionPath to return a DefinitionPath", newOSPath);
		assertEquals("Conversion incorrect", new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows"), newOSPath);
		
		// The reverse conversion must return exactly the original string, with no leading slash
		// and no /AGENT prefix.
		String oldOSPathAgain = TechnologyComponent.toTechnologyPath(newOSPath);
		assertNotNull("Expected toTechnologyPath to return a path", oldOSPathAgain);
		assertEquals("Conversion incorrect", oldOSPath, oldOSPathAgain);
		
		// now, the SQL Server technology stuff
		String oldOSPath1 = "database/sqlserver/2005";
		// Three segments check that the mapping works for more than two levels:
		// "database/sqlserver/2005" becomes three TECHNOLOGY= segments under /AGENT.
		DefinitionPath newOSPath1 = TechnologyComponent.toDefinitionPath(oldOSPath1);
		assertNotNull("Expected toDefinitionPath to return a DefinitionPath", newOSPath1);
		assertEquals("Conversion incorrect", new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=sqlserver/TECHNOLOGY=2005"), newOSPath1);
		
		// The round trip must again reproduce the input exactly, segment order included.
		String oldOSPathAgain1 = TechnologyComponent.toTechnologyPath(newOSPath1);
		assertNotNull("Expected toTechnologyPath to return a path", oldOSPathAgain1);
		assertEquals("Conversion incorrect", oldOSPath1, oldOSPathAgain1);
		
	} // testToFromTechnologyPath
	
	/**
	 * tests the getProduct() method
	 */
	@Test
	public void testProduct()
	{
		// getProduct is called without a store, so the code comes from the path alone.
		TechnologyComponent windowsTechnologyComponent = new TechnologyComponent(new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows"));
		assertEquals("Wrong product", "CWA", windowsTechnologyComponent.getProduct());
		
		TechnologyComponent sqlTechnologyComponent = new TechnologyComponent(new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=sqlserver/TECHNOLOGY=2005"));
		// A deeper path under a different top-level technology must give a different literal code.
		assertEquals("Wrong product", "CSSA", sqlTechnologyComponent.getProduct());		
	} // testProduct
}
