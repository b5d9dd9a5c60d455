/*
 * Tests the definition tree: how it saves to files, how it looks up definitions and components
 * through provider layers, and how it detects component changes. testSave writes a package
 * definition under an agent provider and compares the file's parsed XML with expected text. It
 * then checks that the file appears or disappears only when save is called. The two hierarchy
 * tests build the same three-layer setup: an agent-level package, a template whose provider is the
 * agent, and a monitored entity whose provider is the template. Each layer holds a
 * "package"/"rule" pair, and the tests remove and re-add definitions and components to see which
 * layer a lookup settles on. testConstruction and testIsComponentDifferent each cover one rule
 * with a single instance.
 */
package test.quest.adk.configuration.definition;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.ConfigurationStoreImpl;
import com.raldaro.adk.configuration.component.CommandLineActionConfiguration;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.RuleActionConfiguration;
import com.raldaro.adk.configuration.component.RuleActionsComponent;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.component.RuleEnabledComponent;
import com.raldaro.adk.configuration.component.RuleExclusionsComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.runtime.rule.RuleType;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.xml.XMLHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.jdom.Element;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * The tests inherit their assertion helpers (assertTrue, assertSame, fail and others) from
 * MockBaseClass rather than importing them.
 */
public class PersistentDefinitionTest extends MockBaseClass {

  /**
   * The XML expected for package "one" right after its first save. It has an empty child list, a
   * path made of an AGENT fragment with no text followed by the PACKAGE fragment "one", and no
   * components.
   */
  private static String package1DefinitionAsXML =
      "<?xml version='1.0'?>" +
      "<persistentDefinition definitionType='PACKAGE' name='one'>" +
      "   <childrenList/>" +
      "   <definitionPath>" +
      "      <fragment type='AGENT'/>" +
      "      <fragment type='PACKAGE'>one</fragment>" +
      "   </definitionPath>" +
      "   <components/>" +
      "</persistentDefinition>";


  /**
   * The XML expected for the package once Rule1 is attached and saved. The child list holds a
   * PersistentDefinitionProxy entry with only the rule's name and type, not the rule's full
   * content. The path and the empty components are the same as before.
   */
  private static String package1DefinitionAfterAddRule1AsXML =
      "<?xml version='1.0'?>" +
      "<persistentDefinition definitionType='PACKAGE' name='one'>" +
      "   <childrenList>" +
      "         <persistable class='com.raldaro.adk.configuration.definition.PersistentDefinitionProxy'>" +
      "         <name>Rule1</name>" +
      "         <type>RULE</type>" +
      "      </persistable>" +
      "   </childrenList>" +
      "   <definitionPath>" +
      "      <fragment type='AGENT'/>" +
      "      <fragment type='PACKAGE'>one</fragment>" +
      "   </definitionPath>" +
      "   <components/>" +
      "</persistentDefinition>";
  
  @Test
  public void testSave() throws ADKException, Exception {
    // The agent provider is the root that the package is added to, so the package's path starts
    // from the AGENT constant.
    DefinitionProvider agentDefinition =
        new DefinitionProvider(DefinitionPathConstants.AGENT);
    // The package file is written under this directory, which is also the directory passed to
    // makePersistentFile below. If the two differ, the existence checks look in the wrong place.
    agentDefinition.setPersistenceDirectory(new File("."));
    PersistentDefinition package1Definition =
        new PersistentDefinition(agentDefinition.getDefinitionPath(),
                                 DefinitionType.PACKAGE,
                                 "one");    
    agentDefinition.addDefinition(package1Definition);
    
    // The first save of a package that has no children; the file written here is checked against
    // package1DefinitionAsXML.
    package1Definition.save(false, false, false);
    
    // Builds the same file location that save used, from the directory, the definition type, the
    // path and the path's last name ("one"). The test can then check the file without asking the
    // definition where it wrote.
    File packageFile = PersistentDefinition.makePersistentFile(new File("."),
        DefinitionType.PACKAGE,
        package1Definition.getDefinitionPath(),
        package1Definition.getDefinitionPath().getDefinitionName(),
        false);
    
    assertTrue("Persistent file was not written out", packageFile.exists());
    checkFileContents(packageFile, package1DefinitionAsXML);
    // The file is removed here so the assertFalse after addDefinition can show that adding a child
    // does not write the package file.
    packageFile.delete();
    
    PersistentDefinition rule1Definition =
        new PersistentDefinition(package1Definition.getDefinitionPath(),
                                 DefinitionType.RULE,
                                 "Rule1");
    
    // Attaching Rule1 only changes the package in memory; the next assertion expects no file to
    // exist yet.
    package1Definition.addDefinition(rule1Definition);
    assertFalse("Service XML file should not have been saved", packageFile.exists());
    
    // Saving the child rule is expected to rewrite its parent package's file, which now lists
    // Rule1 as a proxy child. The file name comes from the package, not from the rule.
    rule1Definition.save(false, false, false);
    assertTrue("Service XML file should have been saved", packageFile.exists());
    checkFileContents(packageFile, package1DefinitionAfterAddRule1AsXML);

    
    // Takes the package off the agent. Its file is checked only after the agent itself is saved,
    // so the test expects the agent's save to delete files of children it no longer holds.
    agentDefinition.removeDefinition(package1Definition);
    agentDefinition.save(false, false, false);
    assertFalse("Service XML file should have been deleted", packageFile.exists());

    // Re-attaching the same package instance and saving it again should recreate the file. A
    // removed definition can therefore be reused.
    agentDefinition.addDefinition(package1Definition);
    package1Definition.save(false, false, false);
    assertTrue("Service XML file should have been saved", packageFile.exists());

  }

  /**
   * Reads the whole file and compares it with the expected XML as parsed element trees rather than
   * as raw text. Each line gets "\n" back because readLine strips line endings.
   */
  private void checkFileContents(File persistentFile, String expectedContents) throws Exception {
    StringBuilder fileContent = new StringBuilder(1000);
    BufferedReader bufferedReader =
        new BufferedReader(new FileReader(persistentFile));
    for(String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
      fileContent.append(line);
      fileContent.append("\n");
    }
    bufferedReader.close();

    // Both sides go through XMLHelper.parse, so the file and the expected string are compared in
    // the same parsed form.
    Element fileXML = XMLHelper.parse(fileContent);
    Element expectedXML = XMLHelper.parse(expectedContents);
    
    assertTrue(persistentFile + " had wrong content", XMLHelper.deepEquals(fileXML, expectedXML));
  }
  
  /**
   * A PersistentDefinition built from the bare AGENT path is expected to fail with an
   * AssertionError. The agent level is created through DefinitionProvider or the store instead.
   */
  @Test
  public void testConstruction() {
    try {
      new PersistentDefinition(DefinitionPathConstants.AGENT);
      fail("Expected creation of PersistentDefinition of type AGENT to throw AssertionError");
    }
    catch (AssertionError assertionError) {
      // Expected
    }
  }
  
  @Test
  public void testHierarchySearching() throws ADKException {
    // A fresh store supplies the agent root definition; the provider paths resolve against this
    // store.
    ConfigurationStore store = new ConfigurationStoreImpl();
    
    PersistentDefinition agentDefinition = store.getRootDefinition();
    
    // Create a package definition a rule within that.
    PersistentDefinition packageDefinition = 
      new PersistentDefinition(agentDefinition.getDefinitionPath(), 
                               DefinitionType.PACKAGE,
                               "package");
    // Layer three of the fallback chain: a package at agent level whose rule is the last place a
    // lookup can reach.
    agentDefinition.addDefinition(packageDefinition);
    
    // This constructor takes the parent definition, not a path. The rule's path is therefore
    // AGENT/package/rule, the same shape as the paths built for the other layers.
    PersistentDefinition ruleInPackage = new PersistentDefinition(packageDefinition,
                                                                  DefinitionType.RULE,
                                                                  "rule");
    packageDefinition.addDefinition(ruleInPackage);
    
    
    // The second constructor argument ("package", "template", "me") is the only value that differs
    // between the three rule contents. assertSame is what tells them apart in the checks.
    RuleContentComponent ruleContentInPackage = 
      new RuleContentComponent(RuleType.THRESHOLD, 
                               "package",
                               ExecuteMode.ON_SEVERITY_CHANGE,
                               false,
                               false,
                               null,
                               false,
                               null,
                               null,
                               null,
                               null,
                               null,
                               null,
                               null,
                               false);
    ruleInPackage.setComponent(ruleContentInPackage);
    
    // Create a Template definition with a package definition with a 
    // Rule in the Package definition in the Template definition.
    DefinitionProvider templateDefinition = 
    new DefinitionProvider(agentDefinition.getDefinitionPath(), 
                           DefinitionType.TEMPLATE,
                           "template");
    // The template's provider is the agent, so lookups that miss in the template continue at agent
    // level.
    templateDefinition.setDefinitionProviderPath(agentDefinition.getDefinitionPath());
    // Resolving after the provider path is set lets the store link the template to the agent
    // definition. Without it, the later lookups that expect the agent-level rule would have no
    // layer to fall back to.
    templateDefinition.resolveDependencies(store);
    agentDefinition.addDefinition(templateDefinition);
    
    PersistentDefinition packageInTemplateDefinition = 
      new PersistentDefinition(templateDefinition.getDefinitionPath(),
                               DefinitionType.PACKAGE,
                               "package");
    templateDefinition.addDefinition(packageInTemplateDefinition);
    
    PersistentDefinition ruleInTemplate = 
      new PersistentDefinition(packageInTemplateDefinition,
                               DefinitionType.RULE,
                               "rule");
    templateDefinition.addDefinition(packageInTemplateDefinition);
    packageInTemplateDefinition.addDefinition(ruleInTemplate);
    
    RuleContentComponent ruleContentInTemplate = 
      new RuleContentComponent(RuleType.THRESHOLD, 
                               "template",
                               ExecuteMode.ON_SEVERITY_CHANGE,
                               false,
                               false,
                               null,
                               false,
                               null,
                               null,
                               null,
                               null,
                               null,
                               null,
                               null,
                               false);
    ruleInTemplate.setComponent(ruleContentInTemplate);
    
    
    // Create a Monitored Entity with a package and a rule in that package.
    DefinitionProvider meDefinition = 
    new DefinitionProvider(agentDefinition.getDefinitionPath(), 
                           DefinitionType.MONITORED_ENTITY,
                           "me");
    // The monitored entity's provider is the template, which gives the chain ME, then template,
    // then agent. That order is checked step by step below.
    meDefinition.setDefinitionProviderPath(templateDefinition.getDefinitionPath());
    meDefinition.resolveDependencies(store);
    agentDefinition.addDefinition(meDefinition);

    PersistentDefinition packageInME = 
      new PersistentDefinition(meDefinition.getDefinitionPath(),
                               DefinitionType.PACKAGE,
                               "package");
    PersistentDefinition ruleInME =
      new PersistentDefinition(packageInME,
                               DefinitionType.RULE,
                               "rule");
    meDefinition.addDefinition(packageInME);
    // Only the ME copy of the rule gets a component for now. The template and agent copies already
    // have theirs, so every layer starts out holding a RULE_CONTENT.
    packageInME.addDefinition(ruleInME);

    RuleContentComponent ruleContentInME = 
      new RuleContentComponent(RuleType.THRESHOLD, 
                               "me",
                               ExecuteMode.ON_SEVERITY_CHANGE,
                               false,
                               false,
                               null,
                               false,
                               null,
                               null,
                               null,
                               null,
                               null,
                               null,
                               null,
                               false);
    ruleInME.setComponent(ruleContentInME);
    
    
    // Now we know there is a RuleContentComponent in each of the package
    // and rule definitions in the ME.  See if the searching for the definition
    // walks the higherhierarchy correctly.
    DefinitionPath rulePath = 
      new DefinitionPath(DefinitionPathConstants.AGENT,
                         DefinitionType.MONITORED_ENTITY,
                         "me",
                         DefinitionType.PACKAGE,
                         "package",
                         DefinitionType.RULE,
                         "rule");
    // The lookup asks with a path rooted at the ME. The ME holds a rule at that path, so the ME's
    // own instance is expected.
    PersistentDefinition foundDefinition = meDefinition.findDefinitionInHierarchy(rulePath);
    assertNotNull("Expected to find definition", foundDefinition);
    assertSame("Wrong definition found", ruleInME, foundDefinition);
    
    Component foundComponent = meDefinition.findDefinitionComponent(rulePath,
                                                                    ComponentType.RULE_CONTENT);
    assertNotNull("Expected to find component", foundComponent);
    assertSame("Wrong component found", ruleContentInME, foundComponent);
    
    // Start removing layers of hierarchy by comparing to check the 
    // searching and finding works.
    ruleInME.removeComponent(ComponentType.RULE_CONTENT);
    foundComponent = meDefinition.findDefinitionComponent(rulePath,
                                                          ComponentType.RULE_CONTENT);
    assertNotNull("Expected to find component", foundComponent);
    assertSame("Wrong component found", ruleContentInTemplate, foundComponent);

    // Once the ME rule itself is gone, even the definition lookup falls through to the template's
    // rule at the matching relative path package/rule.
    meDefinition.removeDefinition(rulePath);
    foundDefinition = meDefinition.findDefinitionInHierarchy(rulePath);
    assertNotNull("Expected to find definition", foundDefinition);
    assertSame("Wrong definition found", ruleInTemplate, foundDefinition);
    foundComponent = meDefinition.findDefinitionComponent(rulePath,
                                                          ComponentType.RULE_CONTENT);
    assertNotNull("Expected to find component", foundComponent);
    assertSame("Wrong component found", ruleContentInTemplate, foundComponent);

    // Emptying the template rule too leaves the agent-level rule as the only holder, so the
    // component now comes from layer three.
    ruleInTemplate.removeComponent(ComponentType.RULE_CONTENT);
    foundComponent = meDefinition.findDefinitionComponent(rulePath,
                                                          ComponentType.RULE_CONTENT);
    assertNotNull("Expected to find component", foundComponent);
    assertSame("Wrong component found", ruleContentInPackage, foundComponent);
    
    // The removal path is rooted at the template, not at the ME, because each provider removes by
    // its own path. The ME lookup then reaches the agent-level rule directly.
    templateDefinition.removeDefinition(new DefinitionPath(DefinitionPathConstants.AGENT,
                                                           DefinitionType.TEMPLATE,
                                                           "template",
                                                           DefinitionType.PACKAGE,
                                                           "package",
                                                           DefinitionType.RULE,
                                                           "rule"));
    foundDefinition = meDefinition.findDefinitionInHierarchy(rulePath);
    assertNotNull("Expected to find definition", foundDefinition);
    assertSame("Wrong definition found", ruleInPackage, foundDefinition);
    foundComponent = meDefinition.findDefinitionComponent(rulePath,
                                                          ComponentType.RULE_CONTENT);
    assertNotNull("Expected to find component", foundComponent);
    assertSame("Wrong component found", ruleContentInPackage, foundComponent);
    
    // With no RULE_CONTENT on any layer, the lookup returns null rather than failing.
    ruleInPackage.removeComponent(ComponentType.RULE_CONTENT);
    foundComponent = meDefinition.findDefinitionComponent(rulePath,
                                                          ComponentType.RULE_CONTENT);
    assertNull("Expected to find no component", foundComponent);

    // Likewise add a layer of hierarchy and check that we find the component.
    ruleInPackage.setComponent(ruleContentInPackage);
    // The rule is added straight to the template, not to its package. Because it was built with
    // the template's package as parent, the ME lookup still finds it at package/rule. It has no
    // component yet, so the content still comes from the agent layer.
    templateDefinition.addDefinition(ruleInTemplate);
    foundDefinition = meDefinition.findDefinitionInHierarchy(rulePath);
    assertNotNull("Expected to find definition", foundDefinition);
    assertSame("Wrong definition found", ruleInTemplate, foundDefinition);
    foundComponent = meDefinition.findDefinitionComponent(rulePath,
                                                          ComponentType.RULE_CONTENT);
    assertNotNull("Expected to find component", foundComponent);
    assertSame("Wrong component found", ruleContentInPackage, foundComponent);
    
    ruleInTemplate.setComponent(ruleContentInTemplate);
    foundComponent = meDefinition.findDefinitionComponent(rulePath,
                                                          ComponentType.RULE_CONTENT);
    assertNotNull("Expected to find component", foundComponent);
    assertSame("Wrong component found", ruleContentInTemplate, foundComponent);
    
    // The ME rule, which lost its component at the start, is back in place. The definition lookup
    // stops at the ME, but the component lookup still continues to the template.
    packageInME.addDefinition(ruleInME);
    foundDefinition = meDefinition.findDefinitionInHierarchy(rulePath);
    assertNotNull("Expected to find definition", foundDefinition);
    assertSame("Wrong definition found", ruleInME, foundDefinition);
    foundComponent = meDefinition.findDefinitionComponent(rulePath,
                                                          ComponentType.RULE_CONTENT);
    assertNotNull("Expected to find component", foundComponent);
    assertSame("Wrong component found", ruleContentInTemplate, foundComponent);
    
    // Restoring the ME's component brings the setup back to its starting state, where the nearest
    // layer wins for both lookups.
    ruleInME.setComponent(ruleContentInME);
    foundComponent = meDefinition.findDefinitionComponent(rulePath,
                                                          ComponentType.RULE_CONTENT);
    assertNotNull("Expected to find component", foundComponent);
    assertSame("Wrong component found", ruleContentInME, foundComponent);

  }
  
  @Test
  public void testFindComponentInHeirarchy() throws ADKException {
    // Same three-layer setup as testHierarchySearching, but the components differ by layer:
    // RULE_ENABLED at agent level, RULE_EXCLUSIONS only in the template, and both calls are made
    // on the rule itself.
    ConfigurationStore store = new ConfigurationStoreImpl();
    
    PersistentDefinition agentDefinition = store.getRootDefinition();
    
    // Create a package definition a rule within that with a RuleEnabledComponent.
    PersistentDefinition packageDefinition = 
      new PersistentDefinition(agentDefinition.getDefinitionPath(), 
                               DefinitionType.PACKAGE, 
                               "package");
    agentDefinition.addDefinition(packageDefinition);

    PersistentDefinition ruleInPackage = new PersistentDefinition(packageDefinition,
                                                                  DefinitionType.RULE,
                                                                  "rule");
    packageDefinition.addDefinition(ruleInPackage);
    
    RuleContentComponent ruleContentInPackage = 
      new RuleContentComponent(RuleType.THRESHOLD, 
                               "package",
                               ExecuteMode.ON_SEVERITY_CHANGE,
                               false,
                               false,
                               null,
                               false,
                               null,
                               null,
                               null,
                               null,
                               null,
                               null,
                               null,
                               false);
    ruleInPackage.setComponent(ruleContentInPackage);
    // Gives the agent-level rule a second component type, so a lookup that skips the ME and
    // template layers has something to land on.
    RuleEnabledComponent ruleEnabledInPackage = new RuleEnabledComponent(false);
    ruleInPackage.setComponent(ruleEnabledInPackage);

    // Create a Template definition with a rule in a package with a 
    // RuleContent component and a RuleExclusions component.
    DefinitionProvider templateDefinition = 
    new DefinitionProvider(agentDefinition.getDefinitionPath(), 
                           DefinitionType.TEMPLATE, 
                           "template");
    templateDefinition.setDefinitionProviderPath(agentDefinition.getDefinitionPath());
    templateDefinition.resolveDependencies(store);
    agentDefinition.addDefinition(templateDefinition);

    PersistentDefinition packageInTemplateDefinition = 
      new PersistentDefinition(templateDefinition.getDefinitionPath(),
                               DefinitionType.PACKAGE,
                               "package");
    templateDefinition.addDefinition(packageInTemplateDefinition);

    PersistentDefinition ruleInTemplate = 
      new PersistentDefinition(packageInTemplateDefinition,
                               DefinitionType.RULE,
                               "rule");
    templateDefinition.addDefinition(packageInTemplateDefinition);
    packageInTemplateDefinition.addDefinition(ruleInTemplate);

    RuleContentComponent ruleContentInTemplate = 
      new RuleContentComponent(RuleType.THRESHOLD, 
                               "template",
                               ExecuteMode.ON_SEVERITY_CHANGE,
                               false,
                               false,
                               null,
                               false,
                               null,
                               null,
                               null,
                               null,
                               null,
                               null,
                               null,
                               false);
    ruleInTemplate.setComponent(ruleContentInTemplate);
    
    // RULE_EXCLUSIONS exists only on the template's rule. Both the inclusive and the higher-only
    // lookup must therefore return this same instance.
    RuleExclusionsComponent exclusionsInTemplate = new RuleExclusionsComponent();
    ruleInTemplate.setComponent(exclusionsInTemplate);

    // Create a Monitored Entity with a package and a rule in that package.
    DefinitionProvider meDefinition = 
    new DefinitionProvider(agentDefinition.getDefinitionPath(), 
                           DefinitionType.MONITORED_ENTITY,
                           "me");
    meDefinition.setDefinitionProviderPath(templateDefinition.getDefinitionPath());
    // The provider must be resolved before the rule's hierarchy lookups run; they reach the
    // template and agent layers through this link.
    meDefinition.resolveDependencies(store);
    agentDefinition.addDefinition(meDefinition);

    PersistentDefinition packageInME = 
      new PersistentDefinition(meDefinition.getDefinitionPath(),
                               DefinitionType.PACKAGE,
                               "package");
    PersistentDefinition ruleInME =
      new PersistentDefinition(packageInME,
                               DefinitionType.RULE,
                               "rule");
    meDefinition.addDefinition(packageInME);
    packageInME.addDefinition(ruleInME);

    RuleContentComponent ruleContentInME = 
      new RuleContentComponent(RuleType.THRESHOLD, 
                               "me",
                               ExecuteMode.ON_SEVERITY_CHANGE,
                               false,
                               false,
                               null,
                               false,
                               null,
                               null,
                               null,
                               null,
                               null,
                               null,
                               null,
                               false);
    ruleInME.setComponent(ruleContentInME);

    // Now we know there is a RuleContentComponent in each of the package
    // and rule definitions in the ME.  See if the searching for either the
    // RuleEnabledComponent finds the one in the Rule in the ME or the RuleExclusionsComponent in
    // the rule in the Template.
    RuleEnabledComponent ruleEnabledInRule = new RuleEnabledComponent(true);
    // Now the ME rule holds its own RULE_ENABLED, so the two search methods can be told apart on
    // it.
    ruleInME.setComponent(ruleEnabledInRule);
    // findComponentInHeirarchy checks the rule itself first, so it returns the component just set
    // on it.
    Component foundEnabledComponent = ruleInME.findComponentInHeirarchy(ComponentType.RULE_ENABLED);
    assertNotNull("Expected to find a RuleEnabledComponent", foundEnabledComponent);
    assertSame("findComponentInHeirarchy failed", ruleEnabledInRule, foundEnabledComponent);
    // findComponentHigherInHierarchy skips the rule's own components. The template rule has no
    // RULE_ENABLED, so the search reaches the agent-level one set to false.
    foundEnabledComponent = ruleInME.findComponentHigherInHierarchy(ComponentType.RULE_ENABLED);
    assertNotNull("Expected to find a RuleEnabledComponent", foundEnabledComponent);
    assertSame("findComponentHigherInHierarchy failed", ruleEnabledInPackage, foundEnabledComponent);

    // The ME rule has no exclusions, so the inclusive search also goes up and stops at the
    // template.
    foundEnabledComponent = ruleInME.findComponentInHeirarchy(ComponentType.RULE_EXCLUSIONS);
    assertNotNull("Expected to find a RuleExclusionsComponent", foundEnabledComponent);
    assertSame("findComponentInHeirarchy failed", exclusionsInTemplate, foundEnabledComponent);
    
    foundEnabledComponent = ruleInME.findComponentHigherInHierarchy(ComponentType.RULE_EXCLUSIONS);
    assertNotNull("Expected to find a RuleExclusionsComponent", foundEnabledComponent);
    assertSame("findComponentHigherInHierarchy failed", exclusionsInTemplate, foundEnabledComponent);

    // No layer has RULE_BOOLEAN_CONTENT, so both search methods are expected to return null.
    assertNull("Expected to not find a RuleBooleanContentComponent", 
               ruleInME.findComponentInHeirarchy(ComponentType.RULE_BOOLEAN_CONTENT));

    assertNull("Expected to not find a RuleBooleanContentComponent", 
                     ruleInME.findComponentHigherInHierarchy(ComponentType.RULE_BOOLEAN_CONTENT));
  }
  
  @Test
  public void testIsComponentDifferent() throws ADKException {
    // These definitions are not added to any store or parent; a detached rule is enough for the
    // change-detection checks.
    PersistentDefinition packageDefinition = 
      new PersistentDefinition(DefinitionPathConstants.AGENT, DefinitionType.PACKAGE, "package");

    PersistentDefinition ruleDefinition = 
      new PersistentDefinition(packageDefinition.getDefinitionPath(), DefinitionType.RULE, "one");
    
    // Built with one severity and the command "command". The second configuration below changes
    // the name, severity and command, so its content does not match this one.
    RuleActionConfiguration ruleActionConfiguration = 
      new CommandLineActionConfiguration("name", 
                                         ExecuteMode.ON_SEVERITY_CHANGE,
                                         CollectionUtils.createList(Severity.DISABLED),
                                         "command",
                                         false);
    RuleActionsComponent ruleActionsComponent = 
      new RuleActionsComponent(CollectionUtils.createList(ruleActionConfiguration));
    
    // Since component does not exist, isComponentDifferent will return true
    assertTrue("isComponentDifferent failed", 
               ruleDefinition.isComponentDifferent(ruleActionsComponent));
    // Now save the data, which is different and thus should set the component
    assertTrue("setComponentIfDifferent failed", 
               ruleDefinition.setComponentIfDifferent(ruleActionsComponent));
    // Since now the component and its data already exist, nothing is different.
    assertFalse("isComponentDifferent failed", 
                ruleDefinition.isComponentDifferent(ruleActionsComponent));
    
    // Now change the component
    RuleActionConfiguration ruleActionConfiguration2 = 
      new CommandLineActionConfiguration("name2", 
                                         ExecuteMode.ON_SEVERITY_CHANGE,
                                         CollectionUtils.createList(Severity.MEDIUM),
                                         "stuff",
                                         false);
    RuleActionsComponent ruleActionsComponent2 = 
      new RuleActionsComponent(CollectionUtils.createList(ruleActionConfiguration2));
    // A component of the same type whose configuration differs from the stored one counts as
    // different.
    assertTrue("isComponentDifferent failed", 
               ruleDefinition.isComponentDifferent(ruleActionsComponent2));
    
    // If the component no longer exists and any component has real data
    // isComponentDifferent should always be true.
    ruleDefinition.removeComponent(ComponentType.RULE_ACTIONS);
    assertTrue("isComponentDifferent failed", 
               ruleDefinition.isComponentDifferent(ruleActionsComponent2));
    
    
  }

}
