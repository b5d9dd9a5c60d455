/*
 * Checks that OutagesComponent.getNextOutage finds an outage when several one-off and
 * daily-recurring outages are added through the component's test accessor, and that a recurring
 * outage whose window contains the current time is reported active. All start times are offsets
 * from one now captured at the start, so every assertion compares against the same instant.
 */
package test.quest.adk.configuration.component;

import com.raldaro.adk.configuration.component.Outage;
import com.raldaro.adk.configuration.component.OutagesComponent;
import com.raldaro.adk.configuration.component.ReoccurenceType;
import com.raldaro.adk.configuration.component.schedule.IntervalScheduleConfiguration;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class OutagesComponentTest extends MockBaseClass {
    @Test
    public void testGetNextOutage() {
        long now = System.currentTimeMillis();
        OutagesComponent outagesComponent = new OutagesComponent();
        OutagesComponent.OutagesComponentTestAccessor outagesComponentTestAccessor = outagesComponent.getTestAccessor();
        // Due tomorrow
        outagesComponentTestAccessor.addOutage(new Outage("", now + 24 * 60 * 60 * 1000, 60 * 60 * 1000, false, null, null, "test"));
        // Due in an hour
        outagesComponentTestAccessor.addOutage(new Outage("", now + 60 * 60 * 1000, 60 * 60 * 1000, false, null, null, "test1"));
        // Was due 12 months + 1 hour back
        outagesComponentTestAccessor.addOutage(new Outage("", now - (365L * 24 * 60 * 60 * 1000) - 3600000, 2 * 60 * 60 * 1000, true, ReoccurenceType.DAILY, new IntervalScheduleConfiguration((long) 24 * 60 * 60 * 1000), "test2"));
        // Starts 62 minutes before now and lasts 60 minutes, so its window closed two minutes
        // before now.
        Outage outageIn8Minutes = new Outage("", now - 3600000 - (2 * 60 * 1000), 60 * 60 * 1000, false, null, null, "Next in 8 minutes");
        outagesComponentTestAccessor.addOutage(outageIn8Minutes);
        assertNotNull("There should be an outage due in the future", outagesComponent.getNextOutage());

        // Schedule recurring an hour active now
        Outage outageNow = new Outage("", now - 100, 60 * 60 * 1000, true, ReoccurenceType.DAILY, new IntervalScheduleConfiguration((long) 24 * 60 * 60 * 1000), "now");
        // Starts 100 ms before now and lasts an hour with a 24-hour interval, so now falls inside
        // its first window and isActive(now) on the returned outage is expected to be true.
        outagesComponentTestAccessor.addOutage(outageNow);
        assertNotNull("There should be an outage due in the future", outagesComponent.getNextOutage());
        assertTrue("Next outage due in the future should be active", outagesComponent.getNextOutage().isActive(now));
    }
}
