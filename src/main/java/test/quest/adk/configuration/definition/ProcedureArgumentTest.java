package test.quest.adk.configuration.definition;

import com.raldaro.adk.configuration.component.ProcedureArgument;
import com.raldaro.adk.data.DataType;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class ProcedureArgumentTest extends MockBaseClass {

  @Test
  public void testEquals() {
    String defaultValue = "defaultValue";
    
    // Each case below changes one argument from this baseline. The fifth boolean stays false
    // throughout, so its effect on equals is not covered.
    ProcedureArgument arg1 = new ProcedureArgument("Name", DataType.BOOLEAN, defaultValue, true, false);
    
    // Try a valid match.  All data values are equal.
    assertTrue("Equals failed", 
               arg1.equals(new ProcedureArgument("Name", DataType.BOOLEAN, defaultValue, true, false)));
    
    // Never equal to null.
    assertFalse("Equals failed", arg1.equals(null));
    
    // Never equal because of class.
    assertFalse("Equals failed", arg1.equals("hi"));
    
    // Test wrong name
    assertFalse("Equals failed", 
               arg1.equals(new ProcedureArgument("Name1", DataType.BOOLEAN, defaultValue, true, false)));

    // Test null name
    assertFalse("Equals failed", 
                arg1.equals(new ProcedureArgument(null, DataType.BOOLEAN, defaultValue, true, false)));

    // Test null type
    assertFalse("Equals failed", 
                arg1.equals(new ProcedureArgument("Name", null, defaultValue, true, false)));

    // Test type
    assertFalse("Equals failed", 
                arg1.equals(new ProcedureArgument("Name", DataType.DATE, defaultValue, true, false)));

    // Test null default value
    assertFalse("Equals failed", 
                arg1.equals(new ProcedureArgument("Name", DataType.BOOLEAN, null, true, false)));

    // Test default value
    assertFalse("Equals failed", 
                arg1.equals(new ProcedureArgument("Name", DataType.BOOLEAN, "someOtherValue", true, false)));

    // Test validation values don't match.
    assertFalse("Equals failed", 
                arg1.equals(new ProcedureArgument("Name", DataType.BOOLEAN, defaultValue, false, false)));
  }
  
  @Test
  public void testHashCode() {
    String defaultValue = "defaultValue";
    // Each case changes one field and expects the hash to change too. A hash that ignores a field,
    // or happens to collide, fails here.
    int hash1 = new ProcedureArgument("Name", DataType.BOOLEAN, defaultValue, true, false).hashCode();
    
    assertEquals("hashCode was computed incorrectly", 
                 hash1, 
                 new ProcedureArgument("Name", DataType.BOOLEAN, defaultValue, true, false).hashCode());
    
    // assertNotEquals is wrong because sometimes unequal objects will hash to the same value.
    // So we use assertFalse and be attentative about the failures.
    
    // Test bad name
    assertFalse("hashCode was computed incorrectly", 
                 hash1 == new ProcedureArgument("Name1", DataType.BOOLEAN, defaultValue, true, false).hashCode());

    // Test null name
    assertFalse("hashCode was computed incorrectly", 
                 hash1 == new ProcedureArgument(null, DataType.BOOLEAN, defaultValue, true, false).hashCode());

    // Test null type
    assertFalse("hashCode was computed incorrectly", 
                hash1 == new ProcedureArgument("Name", null, defaultValue, true, false).hashCode());

    // Test type
    assertFalse("hashCode was computed incorrectly", 
                hash1 == new ProcedureArgument("Name", DataType.DATE, defaultValue, true, false).hashCode());

    // Test null default value
    assertFalse("hashCode was computed incorrectly", 
                hash1 == new ProcedureArgument("Name", DataType.BOOLEAN, null, true, false).hashCode());

    // Test default value
    assertFalse("hashCode was computed incorrectly", 
                hash1 == new ProcedureArgument("Name", DataType.BOOLEAN, "someOtherValue", true, false).hashCode());

    // Test validation values don't match.
    assertFalse("hashCode was computed incorrectly", 
                hash1 == new ProcedureArgument("Name", DataType.BOOLEAN, defaultValue, false, false).hashCode());
  }
  
  
  /**
   * The fifth argument is true only here. The default value holds a single quote, which getValue
   * returns and the check reports.
   */
  @Test
  public void testSQLInjection() {
    ProcedureArgument procedureArgument = 
      new ProcedureArgument("Name", 
                            DataType.BOOLEAN, 
                            "don't allow this", 
                            true, 
                            true);
    
    String checkForSQLInjection = 
      procedureArgument.possiblyCheckForSQLInjection(procedureArgument.getValue());
    assertNotNull("Expected possiblyCheckForSQLInjection to return a non-null message",
                  checkForSQLInjection);
    // The exact message text is compared, so rewording it in ProcedureArgument breaks this test.
    assertEquals("Wrong message;", 
                 "Invalid character (') in filter", 
                 checkForSQLInjection);
  }
  
}
