/*
 * Feeds timed samples into a RollingAverager and checks getAverage as the times cross 100-unit
 * boundaries. Each expected value is the mean of the sums of the two latest finished intervals,
 * leaving out the interval still filling.
 */
package test.quest.adk.util.stat;

import com.raldaro.adk.util.stat.RollingAverager;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class RollingAveragerTest extends MockBaseClass
{

    /**
     * Tests {@link RollingAverager#getAverage()}, {@link RollingAverager#add(long, int)} and the constructor.
     *
     */
    @Test
    public void testAverage()
    {
        RollingAverager rollingAverager = new RollingAverager(3, 100L);

        rollingAverager.add( 1L, 7);
        rollingAverager.add( 11L, 3);
        // The groups sum to 16 (times 1 to 21), 6 (101 to 121) and 36 (222 to 287), so the first
        // check expects (16+6)/2 = 11.
        rollingAverager.add( 21L, 6);

        rollingAverager.add( 101L, 1);
        rollingAverager.add( 111L, 2);
        rollingAverager.add( 121L, 3);

        rollingAverager.add( 222L, 11);
        rollingAverager.add( 230L, 13);
        rollingAverager.add( 287L, 12);

        double average = rollingAverager.getAverage();

        assertEquals("Incorrect average of intervals 1 & 2", 11.0, average, 0.001);

        rollingAverager.add(317L, 5);
        rollingAverager.add(378L, 11);
        // The 300s interval now fills, and the finished 100s and 200s give (6+36)/2 = 21.
        rollingAverager.add(390L, 9);

        assertEquals("Incorrect average of intervals 2 & 3", 21.0, rollingAverager.getAverage(), 0.001);

        // Time 431 closes the 300s interval (5+11+9 = 25), giving (36+25)/2 = 30.5.
        rollingAverager.add(431L, 7);

        assertEquals("Incorrect average of intervals 4 & 5", 30.5, rollingAverager.getAverage(), 0.001);
    }

}
