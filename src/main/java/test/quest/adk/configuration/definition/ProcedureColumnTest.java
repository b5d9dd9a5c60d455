/*
 * Checks that ProcedureColumn equality and hash codes follow the first four constructor arguments
 * (a name, a DataType and two booleans), using one base column compared against copies that differ
 * in exactly one of them. The assertion methods are inherited through MockBaseClass.
 */
package test.quest.adk.configuration.definition;

import com.raldaro.adk.configuration.component.ProcedureColumn;
import com.raldaro.adk.data.DataType;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * The type Procedure column test.
 */
public class ProcedureColumnTest extends MockBaseClass
{
    /**
     * Test equals.
     */
    @Test
    public void testEquals()
    {
        // base
        ProcedureColumn col1 = new ProcedureColumn("one", DataType.BOOLEAN, true, true, false, false, false, false);

        // An identical copy must compare equal. The last four boolean arguments are false in every
        // column here, so none of these cases shows whether they take part in equals.
        assertTrue("Equals failed", col1.equals(new ProcedureColumn("one", DataType.BOOLEAN, true, true, false, false, false, false)));
        // Null and an object of another type must both give false rather than throw.
        assertFalse("Equals failed", col1.equals(null));
        assertFalse("Equals failed", col1.equals("hi"));
        assertFalse("Equals failed", col1.equals(new ProcedureColumn("one1", DataType.BOOLEAN, true, true, false, false, false, false)));
        // The null name is only on the argument side, so this expects equals to handle a null name
        // in the other column without an exception. The base column's name is never null.
        assertFalse("Equals failed", col1.equals(new ProcedureColumn(null, DataType.BOOLEAN, true, true, false, false, false, false)));
        assertFalse("Equals failed", col1.equals(new ProcedureColumn("one", null, true, true, false, false, false, false)));
        // Changing only the third argument, the first boolean, must break equality. The next case
        // does the same for the fourth argument.
        assertFalse("Equals failed", col1.equals(new ProcedureColumn("one", DataType.BOOLEAN, false, true, false, false, false, false)));
        assertFalse("Equals failed", col1.equals(new ProcedureColumn("one", DataType.BOOLEAN, true, false, false, false, false, false)));
    }

    /**
     * Test hash code.
     */
    @Test
    public void testHashCode()
    {
        // The base hash is computed once and then compared with fresh instances, so the hash must
        // not depend on object identity.
        int hash = new ProcedureColumn("one", DataType.BOOLEAN, true, true, false, false, false, false).hashCode();

        assertEquals("hashCode was computed incorrectly", hash, new ProcedureColumn("one", DataType.BOOLEAN, true, true, false, false, false, false).hashCode());
        // Each inequality expects that changing one of the first four arguments also changes the
        // hash. That is stricter than the hashCode contract, so a collision on these exact values
        // would fail the test.
        assertFalse("hashCode was computed incorrectly", hash == new ProcedureColumn("one1", DataType.BOOLEAN, true, true, false, false, false, false).hashCode());
        assertFalse("hashCode was computed incorrectly", hash == new ProcedureColumn(null, DataType.BOOLEAN, true, true, false, false, false, false).hashCode());
        assertFalse("hashCode was computed incorrectly", hash == new ProcedureColumn("one", null, true, true, false, false, false, false).hashCode());
        assertFalse("hashCode was computed incorrectly", hash == new ProcedureColumn("one", DataType.BOOLEAN, false, true, false, false, false, false).hashCode());
        assertFalse("hashCode was computed incorrectly", hash == new ProcedureColumn("one", DataType.BOOLEAN, true, false, false, false, false, false).hashCode());
    }
}
