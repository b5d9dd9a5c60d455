/*
 * Tests LucyComponent's component type, its full constructor and its constructor that copies from
 * an existing component, checking the copy field by field. A randomized test builds pairs of
 * components from RandomGaggle pools. It expects isContentSame to be true exactly when every drawn
 * pair matched.
 */
package test.quest.adk.configuration.component;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.DaysOfWeek;
import com.raldaro.adk.configuration.component.LucyComponent;
import com.raldaro.adk.configuration.component.schedule.DailyScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.IntervalScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;
import com.raldaro.adk.util.collection.RandomGaggle;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class LucyComponentTest extends MockBaseClass {

	@Test
	public void testGetComponentType ()
	{
		LucyComponent lucyComponent = new LucyComponent ();
		assertEquals ("Wrong component type", ComponentType.LUCY, lucyComponent.getComponentType ());
	}

	@Test
	public void testLucyComponent()
	{
		LucyComponent lucyComponent = new LucyComponent ();
		assertNotNull ("Constructor failed", lucyComponent);
	}

	@Test
	public void testLucyComponentBooleanStringStringStringStringStringScheduleConfigurationStringBoolean() throws ADKException
	{
		// The randomized test below fills these positions from pools named enabled, schedule,
		// proxy, displayed, landing date and user token, and leaves the last four as false, false,
		// null, null.
		LucyComponent lucyComponent = new LucyComponent (false, new DailyScheduleConfiguration(), "proxy", true, 3000L, "token", false, false, null, null);
		assertNotNull ("Constructor failed", lucyComponent);
	}

	@Test
	public void testLucyComponentLucyComponentBooleanStringStringBoolean() throws ADKException
	{
		DailyScheduleConfiguration dailyScheduleConfiguration = new DailyScheduleConfiguration (22L, DaysOfWeek.THUR);
		LucyComponent lucyComponent1 = new LucyComponent (false, dailyScheduleConfiguration, "proxy", true, 2000L, "token", false, false, null, null);
		// Built from lucyComponent1 with explicit flags, a timeout and a new token. The assertions
		// show that enabled and the token come from the arguments and that proxy and schedule
		// carry over from lucyComponent1. The displayed flag is false even though lucyComponent1
		// passed true as its fourth argument.
		LucyComponent lucyComponent2 = new LucyComponent (lucyComponent1, true, false, 2000L, "token2", false);

		assertNotNull ("Constructor failed", lucyComponent2);
		assertTrue ("Constructor failed to set field", lucyComponent2.isEnabled ());
		assertEquals ("Constructor failed to set field", "token2", lucyComponent2
				.getUserToken ());
		assertEquals ("Constructor failed to set field", "proxy", lucyComponent2
				.getProxyHostName ());
		// Uses assertEquals, so the schedule only has to equal the one given to lucyComponent1,
		// not be the same instance.
		assertEquals ("Constructor failed to set field", dailyScheduleConfiguration, lucyComponent2
				.getHealthCheckUploadSchedule ());
		assertFalse ("Constructor failed to set field", lucyComponent2.isLandingPageDisplayed ());
	}

    @Test public final void testIsContentSameImpl() throws ADKException {
        RandomGaggle<Boolean> enableds = new RandomGaggle<Boolean> (true, false);
        RandomGaggle<String> hosts = new RandomGaggle<String> (null, "host1", "host2", "host3");
        RandomGaggle<String> blobs = new RandomGaggle<String> (null, "blob1", "blob2", "blob3");
        RandomGaggle<String> userTokens = new RandomGaggle<String> (null, "token1", "token2", "token3");
        RandomGaggle<String> proxys = new RandomGaggle<String> (null, "proxy1", "proxy2", "proxy3");
        RandomGaggle<ScheduleConfiguration> schedules = new RandomGaggle<ScheduleConfiguration> (null, new DailyScheduleConfiguration(5L, DaysOfWeek.MON), new IntervalScheduleConfiguration(5555L));
        RandomGaggle<Boolean> displayeds = new RandomGaggle<Boolean> (true, false);
        // Landing dates are boxed explicitly and include no null because each is unboxed with
        // longValue; the two boolean pools likewise hold no null.
        RandomGaggle<Long> landingDates = new RandomGaggle<Long> (new Long(1L), new Long(10L), new Long(11121L));
        
        RandomGaggle.RandomGaggleSimilarityChecker checker = new RandomGaggle.RandomGaggleSimilarityChecker();
        // 70000 iterations cover many combinations of matching and differing values across the six
        // compared pairs.
        for (int index = 0; index < 70000; ++index) {
            checker.setValuesSame (true);
            RandomGaggle.RandomPair<Boolean> enabled = enableds.getRandomPair (checker);
            // Host and blob pairs are drawn with their own fresh checkers and then discarded. They
            // never influence wereValuesSame and are not passed to either component.
            hosts.getRandomPair (new RandomGaggle.RandomGaggleSimilarityChecker());
            blobs.getRandomPair (new RandomGaggle.RandomGaggleSimilarityChecker());
            RandomGaggle.RandomPair<String> userToken = userTokens.getRandomPair (checker);
            RandomGaggle.RandomPair<ScheduleConfiguration> schedule = schedules.getRandomPair (checker);
            RandomGaggle.RandomPair<String> proxy = proxys.getRandomPair (checker);
            RandomGaggle.RandomPair<Boolean> displayed = displayeds.getRandomPair (checker);
            RandomGaggle.RandomPair<Long> landingDate = landingDates.getRandomPair (checker);
            // Both components get identical trailing arguments, so only the six drawn values can
            // make their content differ.
            LucyComponent lucy1 = new LucyComponent (enabled.getFirstValue().booleanValue(), schedule.getFirstValue(), proxy.getFirstValue(), displayed.getFirstValue().booleanValue(), landingDate.getFirstValue().longValue(), userToken.getFirstValue(), false, false, null, null);
            LucyComponent lucy2 = new LucyComponent (enabled.getSecondValue().booleanValue(), schedule.getSecondValue(), proxy.getSecondValue(), displayed.getSecondValue().booleanValue(), landingDate.getSecondValue().longValue(), userToken.getSecondValue(), false, false, null, null);

            // Routine
            boolean result = lucy1.isContentSame (lucy2);

            // Validation
            if (checker.wereValuesSame()) {
                // The messages embed both components' string forms, so the failing combination can
                // be read from the output.
                assertTrue ("call to isContentSame should return true when both have same content (" + lucy1 + " == " + lucy2 + ")", result);
            }
            else {
                assertFalse ("call to isContentSame should return false when both have different content (" + lucy1 + " != " + lucy2 + ")", result);
            }
        }
    }
}
