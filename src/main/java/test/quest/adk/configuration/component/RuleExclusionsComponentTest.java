package test.quest.adk.configuration.component;

import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.RuleEnabledComponent;
import com.raldaro.adk.configuration.component.RuleExclusionsComponent;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.alarm.KeyPair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Tests for <code>RuleExclusionsComponent</code> objects.<p>
 */
public class RuleExclusionsComponentTest extends MockBaseClass {

  /**
   * setup() recreates this before every test, so each test starts with an empty component.
   */
  private RuleExclusionsComponent ruleExclusionsComponent;
  
  /**
   * Generic setup for all tests.
   */
  @Before
  public void setup() {
    ruleExclusionsComponent = new RuleExclusionsComponent();
  }
  
  /**
   * Target: <code>getComponentType</code>.<p>
   * 
   * Description: check the type.<p>
   * 
   * Expectation: type is RULE_EXCLUSIONS.<p>
   */
  @Test
  public final void testGetComponentType() {
    assertEquals("RuleExclusionsComponent should have a ComponentType of RULE_EXCLUSIONS",
        ComponentType.RULE_EXCLUSIONS, ruleExclusionsComponent.getComponentType());
  }

  /**
   * Target: <code>isContentSameImpl</code>.<p>
   * 
   * Description: check compares work.<p>
   * 
   * Expectation: copies same, others different.<p>
   */
  @Test
  public final void testIsContentSameImpl() {
    // Compare to null or different class types
    assertFalse("Empty RuleExclusionsComponent should not have same content as null",
        ruleExclusionsComponent.isContentSame(null));
    // Content comparison fails across component types even when both hold nothing.
    assertFalse("Empty RuleExclusionsComponent should not have same content as a different component type",
        ruleExclusionsComponent.isContentSame(new PropertiesComponent()));

    // Compare to itself or another of the same type
    assertTrue("Empty RuleExclusionsComponent should have same content as itself",
        ruleExclusionsComponent.isContentSame(ruleExclusionsComponent));
    // Two empty components compare the same.
    assertTrue("Empty RuleExclusionsComponent should have same content as another empty RuleExclusionsComponent",
        ruleExclusionsComponent.isContentSame(new RuleExclusionsComponent()));
    
    List<String> exclusionList1 = new ArrayList<String>();
    exclusionList1.add("cat");
    exclusionList1.add("dog");
    exclusionList1.add("aardvark");
    
    // This is a separate list with the same entries in the same order, so a match must rest on
    // content, not on the list instance.
    List<String> exclusionList2 = new ArrayList<String>();
    exclusionList2.add("cat");
    exclusionList2.add("dog");
    exclusionList2.add("aardvark");

    // This is the first list plus one extra entry, so a longer list sharing the same leading
    // entries must not count as the same.
    List<String> exclusionList3 = new ArrayList<String>();
    exclusionList3.add("cat");
    exclusionList3.add("dog");
    exclusionList3.add("aardvark");
    exclusionList3.add("frog");
    
    // Compare to another RuleExclusionsComponent with same exclusion list
    assertTrue("RuleExclusionsComponent should have same content as another RuleExclusionsComponent with same exclusion list",
        new RuleExclusionsComponent(exclusionList1).isContentSame(new RuleExclusionsComponent(exclusionList2)));
    
    // Compare to another RuleExclusionsComponent with different exclusion list
    assertFalse("RuleExclusionsComponent should not have same content as another RuleExclusionsComponent with empty exclusion list",
        new RuleExclusionsComponent(exclusionList1).isContentSame(new RuleExclusionsComponent()));
    // Here the lists differ only by the trailing "frog".
    assertFalse("RuleExclusionsComponent should not have same content as another RuleExclusionsComponent with different exclusion list",
        new RuleExclusionsComponent(exclusionList1).isContentSame(new RuleExclusionsComponent(exclusionList3)));
 }

  /**
   * Target: <code>RuleExclusionsComponent</code>.<p>
   * 
   * Description: check constructor.<p>
   * 
   * Expectation: object created.<p>
   */
  @Test
  public final void testRuleExclusionsComponent() {
    List<String> exclusionList1 = new ArrayList<String>();
    exclusionList1.add("cat");
    exclusionList1.add("dog");
    exclusionList1.add("aardvark");
    
    // Checks the instance built by setup().
    assertNotNull("RuleExclusionsComponent constructor failed", ruleExclusionsComponent);
    assertNotNull("RuleExclusionsComponent constructor failed", new RuleExclusionsComponent(exclusionList1));
  }

  /**
   * Target: <code>isKeyIgnored</code>.<p>
   * 
   * Description: check rules covered by this exclusions file.<p>
   * 
   * Expectation: data processed or ignored correctly.<p>
   */
  @Test
  public void testShouldIgnoreKey() {
    List<String> exclusionList1 = new ArrayList<String>();
    exclusionList1.add("cat");
    exclusionList1.add("dog");
    exclusionList1.add("aardvark");

    RuleExclusionsComponent rec = new RuleExclusionsComponent(exclusionList1);
    
    assertTrue("expected shouldIgnoreKey(cat) call to return true", rec.isKeyIgnored(new KeyPair("cat"))); //  $NON-NLS-1$
    // Matching ignores case: "Cat" here and "CAT" below both hit the lower-case entry "cat".
    assertTrue("expected shouldIgnoreKey(Cat) call to return true", rec.isKeyIgnored(new KeyPair("Cat"))); //  $NON-NLS-1$
    // The first part of this two-part key is not listed, so a match on the second part alone is
    // enough to ignore the key.
    assertTrue("expected shouldIgnoreKey(CAT) call to return true", rec.isKeyIgnored(new KeyPair("pussy", "CAT"))); //  $NON-NLS-1$
    assertTrue("expected shouldIgnoreKey(dog) call to return true", rec.isKeyIgnored(new KeyPair("dog"))); //  $NON-NLS-1$
    assertFalse("expected shouldIgnoreKey(mouse) call to return false", rec.isKeyIgnored(new KeyPair("mouse"))); //  $NON-NLS-1$
    // A null key is reported as not ignored rather than raising an error.
    assertFalse("expected shouldIgnoreKey(null) call to return false", rec.isKeyIgnored(null)); //  $NON-NLS-1$

    // Check empty exclusion list
    RuleExclusionsComponent rec2 = new RuleExclusionsComponent();
    // With no exclusions, nothing is ignored.
    assertFalse("expected shouldIgnoreKey(cat) call to return false", rec2.isKeyIgnored(new KeyPair("cat"))); //  $NON-NLS-1$
    assertFalse("expected shouldIgnoreKey(mouse) call to return false", rec2.isKeyIgnored(new KeyPair("mouse"))); //  $NON-NLS-1$
    assertFalse("expected shouldIgnoreKey(null) call to return false", rec2.isKeyIgnored(null)); //  $NON-NLS-1$
} 

  /**
   * Target: <code>isKeyIgnored</code>.<p>
   * 
   * Description: check rules covered by this exclusions file that uses wildcards.<p>
   * 
   * Expectation: data processed or ignored correctly.<p>
   */
  @Test
  public void testShouldIgnoreKeyWithWildcards() {
    List<String> exclusionList1 = new ArrayList<String>();
    exclusionList1.add("start*");
    exclusionList1.add("d?g");
    exclusionList1.add("aardvark");

    RuleExclusionsComponent rec = new RuleExclusionsComponent(exclusionList1);
    
    // "*" matches any run of characters including none, so "start*" also covers "start" itself.
    assertTrue("expected shouldIgnoreKey(start) call to return true", rec.isKeyIgnored(new KeyPair("start"))); //  $NON-NLS-1$
    assertTrue("expected shouldIgnoreKey(startup) call to return true", rec.isKeyIgnored(new KeyPair("startup"))); //  $NON-NLS-1$
    // "?" matches exactly one character: "dog" and "dig" match "d?g", while "dogs" below does not.
    assertTrue("expected shouldIgnoreKey(dog) call to return true", rec.isKeyIgnored(new KeyPair("dog"))); //  $NON-NLS-1$
    assertTrue("expected shouldIgnoreKey(dig) call to return true", rec.isKeyIgnored(new KeyPair("dig"))); //  $NON-NLS-1$
    assertFalse("expected shouldIgnoreKey(mouse) call to return false", rec.isKeyIgnored(new KeyPair("mouse"))); //  $NON-NLS-1$
    assertFalse("expected shouldIgnoreKey(dogs) call to return false", rec.isKeyIgnored(new KeyPair("dogs"))); //  $NON-NLS-1$
    // Patterns must match the whole key: "nostart" contains "start" but is not matched.
    assertFalse("expected shouldIgnoreKey(nostart) call to return false", rec.isKeyIgnored(new KeyPair("nostart"))); //  $NON-NLS-1$
  } 
  
  @Test
  public void testShouldIgnoreKeyWithWildcardsAndPathCharacters() {
    // Characters other than '*' and '?' in a wildcard exclusion match literally.
    RuleExclusionsComponent rec = new RuleExclusionsComponent(Arrays.asList("C:\\Temp*", "Disk (D:)*"));
    assertTrue(rec.isKeyIgnored(new KeyPair("C:\\Temp\\logs")));
    assertTrue(rec.isKeyIgnored(new KeyPair("Disk (D:) free")));
    assertFalse(rec.isKeyIgnored(new KeyPair("C:\\Data")));
  }

  /**
   * Target: <code>isRemovable</code>.<p>
   * 
   * Description: test whether it can be removed from definition.<p>
   * 
   * Expectation: a different component higher in the hierarchy means we cannot remove.<p>
   */
  @Test
  public  void testIsRemovable() {
    List<String> exclusionList1 = new ArrayList<String>();
    exclusionList1.add("start*");
    exclusionList1.add("d?g");
    exclusionList1.add("aardvark");

    // The mock expects one lookup of RULE_EXCLUSIONS above the owner, and the component under test
    // makes that call through setOwner.
    final PersistentDefinition owner = mock(PersistentDefinition.class);
    checking(new EnhancedExpectations() { { 
      one(owner).findComponentHigherInHierarchy(ComponentType.RULE_EXCLUSIONS); 
      // A component of another type found above means this exclusion list cannot be dropped.
      ret(new RuleEnabledComponent());
    } } ); 
    RuleExclusionsComponent rec = new RuleExclusionsComponent(exclusionList1);
    rec.setOwner(owner);
    assertFalse("isRemovable failed", rec.isRemovable());
  }

  /**
   * Target: <code>isRemovable</code>.<p>
   * 
   * Description: test that can be removed from definition.<p>
   * 
   * Expectation: can remove as the component higher in the hierarchy has the same exclusion list.<p>
   */
  @Test
  public  void testIsRemovable2() {
    List<String> exclusionList1 = new ArrayList<String>();
    exclusionList1.add("start*");
    exclusionList1.add("d?g");
    exclusionList1.add("aardvark");

    final PersistentDefinition owner = mock(PersistentDefinition.class);
    checking(new EnhancedExpectations() { { 
      one(owner).findComponentHigherInHierarchy(ComponentType.RULE_EXCLUSIONS); 
      // The component found higher up holds the same exclusions, so this one adds nothing and may
      // be removed.
      ret(new RuleExclusionsComponent(exclusionList1));
    } } ); 
    RuleExclusionsComponent rec = new RuleExclusionsComponent(exclusionList1);
    rec.setOwner(owner);
    assertTrue("isRemovable failed", rec.isRemovable());
  }
}
