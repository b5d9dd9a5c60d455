/*
 * Gives subclasses one final test that gets a runtime object through the abstract getRuntimeObject
 * and checks that it exists and returns a non-null runtime definition.
 */
package test.quest.adk.runtime;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.RuntimeObject;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 *  Test the behavior of RuntimeObject.
 *
 */
public abstract class RuntimeObjectAbstractCase extends MockBaseClass {

    protected abstract RuntimeObject getRuntimeObject()
        throws ADKException;

    @Test
    public final void testRuntimeObject() throws ADKException
    {
        RuntimeObject ro = getRuntimeObject();
        assertNotNull("Unable to create RuntimeObject", ro);
        assertNotNull("RuntimeObject has null RuntimeDefinition",
                      ro.getRuntimeDefinition());
    }
}
