package test.quest.adk.configuration.component;

import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.RuleProcedureCallOverrideComponent;
import com.raldaro.adk.configuration.definition.PersistentDefinition;

import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Tests for <code>RuleProcedureCallOverrideComponent</code> objects.<p>
 */
public class RuleProcedureCallOverrideComponentTest extends MockBaseClass {

  /**
   * Target: <code>getComponentType</code>.<p>
   * 
   * Description: check return.<p>
   * 
   * Expectation: RULE_PROCEDURE_CALL_OVERRIDE returned.<p>
   */
  @Test
  public void testGetComponentType() {
    assertEquals("Wrong component type", 
        ComponentType.RULE_PROCEDURE_CALL_OVERRIDE, 
        new RuleProcedureCallOverrideComponent().getComponentType());
  }

  /**
   * Target: <code>isContentSame</code>.<p>
   * 
   * Description: check compares.<p>
   * 
   * Expectation: compares pass as expected.<p>
   */
  @Test
  public void testIsContentSameImpl() {
    // Content is the single disabled flag: equal flags compare the same, and unequal flags do not,
    // in either order.
    assertTrue("isContentSame() failed", 
        new RuleProcedureCallOverrideComponent(true).isContentSame(
            new RuleProcedureCallOverrideComponent(true)));
    assertTrue("isContentSame() failed", 
        new RuleProcedureCallOverrideComponent(false).isContentSame(
            new RuleProcedureCallOverrideComponent(false)));
    assertFalse("isContentSame() failed", 
        new RuleProcedureCallOverrideComponent(true).isContentSame(
            new RuleProcedureCallOverrideComponent(false)));
    assertFalse("isContentSame() failed", 
        new RuleProcedureCallOverrideComponent(false).isContentSame(
            new RuleProcedureCallOverrideComponent(true)));
  }

  /**
   * Target: <code>isDisabled</code>.<p>
   * 
   * Description: check isDisabled.<p>
   * 
   * Expectation: scan as expected.<p>
   */
  @Test
  public void testIsDisabled() {
    // The constructor flag is exactly what isDisabled reports.
    assertTrue("isDisabled() failed", new RuleProcedureCallOverrideComponent(true).isDisabled());
    assertFalse("isDisabled() failed", new RuleProcedureCallOverrideComponent(false).isDisabled());
  }

  /**
   * Target: <code>isRemovable</code>.<p>
   * 
   * Description: check same as parent in def hierarchy is removeable.<p>
   * 
   * Expectation: scan as expected.<p>
   */
  @Test
  public void testIsRemovable() {
    final RuleProcedureCallOverrideComponent rpco = new RuleProcedureCallOverrideComponent();
    final PersistentDefinition owner = mock(PersistentDefinition.class);
    checking(new EnhancedExpectations() { { 
      // One lookup of this component type above the owner is expected.
      one(owner).findComponentHigherInHierarchy(ComponentType.RULE_PROCEDURE_CALL_OVERRIDE);
      // Both this component and the one above use the empty constructor, so their content matches
      // and this one is removable.
      ret(new RuleProcedureCallOverrideComponent());
    } } );
    rpco.setOwner(owner);
    assertTrue("isRemovable failed", rpco.isRemovable());
  }
  
  /**
   * Target: <code>isRemovable</code>.<p>
   * 
   * Description: check we are disabled and parent not disabled so is not removeable.<p>
   * 
   * Expectation: scan as expected.<p>
   */
  @Test
  public void testIsRemovable2() {
    final RuleProcedureCallOverrideComponent rpco = new RuleProcedureCallOverrideComponent(true);
    final PersistentDefinition owner = mock(PersistentDefinition.class);
    checking(new EnhancedExpectations() { { 
      one(owner).findComponentHigherInHierarchy(ComponentType.RULE_PROCEDURE_CALL_OVERRIDE);
      // The parent built by the empty constructor is not disabled, so this disabled component
      // differs from it and is not removable.
      ret(new RuleProcedureCallOverrideComponent());
    } } );
    rpco.setOwner(owner);
    assertFalse("isRemovable failed", rpco.isRemovable());
  }

  /**
   * Target: <code>isRemovable</code>.<p>
   * 
   * Description: check we are disabled and no parent found so is not removeable.<p>
   * 
   * Expectation: scan as expected.<p>
   */
  @Test
  public void testIsRemovable3() {
    final RuleProcedureCallOverrideComponent rpco = new RuleProcedureCallOverrideComponent(true);
    final PersistentDefinition owner = mock(PersistentDefinition.class);
    checking(new EnhancedExpectations() { { 
      one(owner).findComponentHigherInHierarchy(ComponentType.RULE_PROCEDURE_CALL_OVERRIDE);
      // When nothing is found above, a disabled component is not removable.
      retNull();
    } } );
    rpco.setOwner(owner);
    assertFalse("isRemovable failed", rpco.isRemovable());
  }
}
