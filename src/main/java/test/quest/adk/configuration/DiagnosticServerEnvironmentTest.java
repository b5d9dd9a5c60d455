/*
 * Builds a UnitTestEnvironment, expects each of its six service getters to return a non-null
 * object, and then stops the environment.
 */
package test.quest.adk.configuration;

import com.raldaro.adk.configuration.Environment;

import org.junit.Assert;
import org.junit.Test;

import test.quest.fixtures.UnitTestEnvironment;

public class DiagnosticServerEnvironmentTest
{

    @Test
    public void testServiceName()
    {

        Environment env = new UnitTestEnvironment();
        Assert.assertNotNull(env.getCommunicationsService());
        Assert.assertNotNull(env.getDataService());
        Assert.assertNotNull(env.getEventService());
        Assert.assertNotNull(env.getScheduleService());
        Assert.assertNotNull(env.getThreadService());
        Assert.assertNotNull(env.getEmailService());
        env.stop();
    }
}
