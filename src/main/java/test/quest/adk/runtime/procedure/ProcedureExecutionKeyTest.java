/*
 * Checks ProcedureExecutionKey, which pairs a Procedure with a map of argument values, for hash
 * codes, equality and the path it reports. before builds two named Procedure mocks whose
 * definition paths are equal by value but whose declared arguments differ: proc1 declares none and
 * proc2 declares the string arguments arg1 and arg2. The tests build keys from these mocks with
 * varied parameter maps and compare them.
 */
package test.quest.adk.runtime.procedure;

import com.raldaro.adk.configuration.component.ProcedureArgument;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureExecutionKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jmock.Expectations;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class ProcedureExecutionKeyTest extends MockBaseClass
{
    private Procedure mockProcedure1;
    private Procedure mockProcedure2;
    private DefinitionPath definitionPath1;
    private DefinitionPath definitionPath2;

    @Before
    public void before()
    {
        // jMock requires distinct names for two mocks of the same type, hence "proc1" and "proc2".
        mockProcedure1 = mock(Procedure.class, "proc1");
        mockProcedure2 = mock(Procedure.class, "proc2");
        definitionPath1 = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.PACKAGE, "Pack1", DefinitionType.PROCEDURE, "proc1");
        // Built from the same components as definitionPath1, so the two mocks report equal paths
        // and path alone cannot tell their keys apart.
        definitionPath2 = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.PACKAGE, "Pack1", DefinitionType.PROCEDURE, "proc1");
        Map<String,Argument> arguments = new HashMap<>();
        arguments.put("arg1", new ProcedureArgument("arg1", DataType.STRING, "", false, false));
        arguments.put("arg2", new ProcedureArgument("arg2", DataType.STRING, "", false, false));
        checking(new Expectations() {{
            allowing(mockProcedure1).getDefinitionPath();will(returnValue(definitionPath1));
            // proc1 declares no arguments while proc2 declares arg1 and arg2, which is the only
            // stubbed difference between the two mocks.
            allowing(mockProcedure1).getArguments();will(returnValue(Collections.emptyMap()));
            allowing(mockProcedure2).getDefinitionPath();will(returnValue(definitionPath2));
            allowing(mockProcedure2).getArguments();will(returnValue(arguments));
        }});
    }
    @Test
    public void testHashCode()
    {
        
        ProcedureExecutionKey procedureExecutionKey1 = new ProcedureExecutionKey(mockProcedure1, Arguments.EMPTY_ARGUMENTS);
        assertTrue("Wrong hashcode calculated", procedureExecutionKey1.hashCode() != 0);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("arg1", "one");
        // A null value is kept in the map, so the hash calculation must cope with null argument
        // values.
        parameters.put("arg2", null);
        ProcedureExecutionKey procedureExecutionKey2 = new ProcedureExecutionKey(mockProcedure2, parameters);
        assertTrue("Wrong hashcode calculated", procedureExecutionKey2.hashCode() != 0);
    }

    @Test
    public void testEqualsObject()
    {
        ProcedureExecutionKey procedureExecutionKey1 = new ProcedureExecutionKey(mockProcedure1, Arguments.EMPTY_ARGUMENTS);
        
        // cross check definitionPath 
        Map<String, String> parameters2 = new HashMap<>();
        parameters2.put("arg1", "one");
        parameters2.put("arg2", null);
        ProcedureExecutionKey procedureExecutionKey2 = new ProcedureExecutionKey(mockProcedure2, parameters2);
        assertFalse("Expected keys to be not equal", procedureExecutionKey1.equals(procedureExecutionKey2));
        Map<String, String> parameters3 = new HashMap<>();
        // Same entries as parameters2 put in the reverse order, so equal keys show that insertion
        // order does not affect equality.
        parameters3.put("arg2", null);
        parameters3.put("arg1", "one");
        ProcedureExecutionKey procedureExecutionKey3 = new ProcedureExecutionKey(mockProcedure2, parameters3);
        assertTrue("Expected keys to be equal", procedureExecutionKey2.equals(procedureExecutionKey3));

        // cross check args
        ProcedureExecutionKey procedureExecutionKey4 = new ProcedureExecutionKey(mockProcedure1, parameters2);
        assertFalse("Expected keys to be not equal", procedureExecutionKey1.equals(procedureExecutionKey2));
        ProcedureExecutionKey procedureExecutionKey5 = new ProcedureExecutionKey(mockProcedure1, parameters3);
        // Same procedure and maps with equal contents give equal keys, even though the map
        // instances differ.
        assertTrue("Expected keys to be equal", procedureExecutionKey4.equals(procedureExecutionKey5));
        ProcedureExecutionKey procedureExecutionKey6 = new ProcedureExecutionKey(mockProcedure2, parameters3);
        // These keys share the parameter map and report equal paths, differing only in the
        // procedure mock and its declared arguments, yet they are expected to be unequal.
        assertFalse("Expected keys to be not equal", procedureExecutionKey5.equals(procedureExecutionKey6));
    }

    @Test
    public void testGetDefinitionPath()
    {
        ProcedureExecutionKey procedureExecutionKey1 = new ProcedureExecutionKey(mockProcedure1, Arguments.EMPTY_ARGUMENTS);
        DefinitionPath definitionPath = procedureExecutionKey1.getDefinitionPath();
        assertNotNull("getDefinitionPath failed", definitionPath);
        // A freshly built path is compared, so the key's path is checked by value equality, not by
        // identity with definitionPath1.
        assertEquals("getDefinitionPath failed", new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.PACKAGE, "Pack1", DefinitionType.PROCEDURE, "proc1"), definitionPath);       
    }

}
