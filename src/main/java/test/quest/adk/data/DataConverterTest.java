package test.quest.adk.data;

import com.raldaro.adk.data.column.DataConverter;
import com.raldaro.adk.util.TimeUtils;

import java.text.NumberFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * Tests DataConverter's conversions. Every call passes null as the first argument except the
 * threaded one, which passes "test".
 */
public class DataConverterTest extends MockBaseClass {

    /**
     * <p>Tests the conversion of localized data to doubles.
     * </p>
     */
    public void testLocalizedData(){
        // The default locale is process-wide, so it is saved here and set back after the checks.
        Locale orig = Locale.getDefault();
        double d = .1;
        Locale.setDefault(new Locale("de"));
        // German formats 0.1 with a comma as the decimal separator, giving "0,1".
        String s = NumberFormat.getNumberInstance(Locale.getDefault()).format(d);
        assertEquals("Invalid German float representation","0,1",s);
        // A result of 0.1 means the string was parsed under the current default locale. Parsing
        // the comma as in English would not give 0.1.
        double converted = DataConverter.getDoubleValue(null, s);
        assertEquals("Invalid converted value",d,converted,0.001);
        Locale.setDefault(orig);
    }

    /**
     * <p>Tests the conversion of the values passed into the method for getBooleanValue.
     * </p>
     */
    @Test
    public void testGetBooleanValue() {
        boolean result = DataConverter.getBooleanValue(null, null);
        assertFalse("null date value did not produce false:", result);
        result = DataConverter.getBooleanValue(null, "");
        assertFalse("Empty string date value did not produce false:", result);
        // Any nonzero Integer converts to true, and the Double 0.0 below converts to false.
        result = DataConverter.getBooleanValue(null, Integer.valueOf(42));
        assertTrue("Integer class was not converted successfully:", result);
        result = DataConverter.getBooleanValue(null, Double.valueOf(0.0));
        assertFalse("Double class was not converted successfully:", result);
        result = DataConverter.getBooleanValue(null, true);
        assertTrue("Boolean class did not convert true successfully:", result);
        result = DataConverter.getBooleanValue(null, false);
        assertFalse("Boolean class did not convert false successfully:", result);
        result = DataConverter.getBooleanValue(null, "true");
        assertTrue("True string was not converted successfully:", result);
        result = DataConverter.getBooleanValue(null, "false");
        assertFalse("False string was not converted successfully:", result);
    }

    /**
     * <p>Tests the conversion of the values passed into the method for getDateValue.
     * </p>
     */
    @Test
    public void testGetDateValue() {
        long result = 0L;
        result = DataConverter.getDateValue(null, null);
        assertEquals("null date value did not produce zero:", 0L, result);
        result = DataConverter.getDateValue(null, "");
        assertEquals("Empty string value did not produce zero:", 0L, result);
        result = DataConverter.getDateValue(null, Integer.valueOf(42));
        // An Integer is taken as a millisecond count, so 42 comes back unchanged.
        assertEquals("Integer class was not converted successfully:", 42, result);
        result = DataConverter.getDateValue(null, Double.valueOf(4242.0));
        assertEquals("Double class was not converted successfully:", 4242L, result);
        result = DataConverter.getDateValue(null, new Date(42));
        assertEquals("Date class was not converted successfully:", 42, result);
        // Calendar months start at 0, so 10 is November: 14 November 2008, 13:29 in the default
        // zone. 1226629740000 ms is 02:29 UTC that day, so this expectation holds only where the
        // default zone is 11 hours ahead of UTC on that date.
        result = DataConverter.getDateValue(null, new GregorianCalendar(2008, 10, 14, 13, 29));
        assertEquals("Calendar class was not converted successfully:", 1226629740000L, result);
        String resultString = TimeUtils.toDeveloperDateTimeString(1226629740000L); //convert to local time to see if we can pull it back.
        // Formatting to the developer string and parsing it back must return the same millisecond
        // value.
        result = DataConverter.getDateValue(null, resultString); // pass in the developer time string to see if we can convert it back.
        assertEquals("Date class was not converted successfully:", 1226629740000L, result);
        // A numeric string is read as milliseconds, not as a date text.
        result = DataConverter.getDateValue(null, "42");
        assertEquals("Numeric string was not converted successfully:", 42, result);
    }

    /**
     * <p>Tests the conversion of the values passed into the method for getDoubleValue without exponents.
     * </p>
     */
    @Test
    public void testGetDoubleValue2() {
        double result = 0.0;
        result = DataConverter.getDoubleValue(null, null);
        assertEquals("null double value did not produce zero:", 0.0, result, 0.001);
        result = DataConverter.getDoubleValue(null, "");
        assertEquals("Empty string double value did not produce zero:", 0.0, result, 0.001);
        result = DataConverter.getDoubleValue(null, Integer.valueOf(42));
        assertEquals("Integer class was not converted successfully:", 42.0, result, 0.001);
        result = DataConverter.getDoubleValue(null, Double.valueOf(4242.5));
        assertEquals("Double class was not converted successfully:", 4242.5, result, 0.001);
        result = DataConverter.getDoubleValue(null, "42.84");
        assertEquals("Numeric string was not converted successfully:", 42.84, result, 0.001);
    }

    /**
     * <p>Tests the conversion of the values passed into the method for getDoubleValue.
     * </p>
     */
    @Test
    public void testGetDoubleValue() {
        double result = 0.0;
        result = DataConverter.getDoubleValue(null, null);
        assertEquals("null double value did not produce zero:", 0.0, result, 0.001);
        result = DataConverter.getDoubleValue(null, "");
        assertEquals("Empty string double value did not produce zero:", 0.0, result, 0.001);
        result = DataConverter.getDoubleValue(null, Integer.valueOf(42));
        assertEquals("Integer class was not converted successfully:", 42.0, result, 0.001);
        result = DataConverter.getDoubleValue(null, Double.valueOf(4242.5));
        assertEquals("Double class was not converted successfully:", 4242.5, result, 0.001);
        result = DataConverter.getDoubleValue(null, "42.84");
        assertEquals("Numeric string was not converted successfully:", 42.84, result, 0.001);
        // 42567e125 equals 4.2567e129, written here as 42.567e128. At that size the 0.001
        // tolerance allows nothing but exact double agreement.
        result = DataConverter.getDoubleValue(null, "42567e125");
        assertEquals("Numeric string was not converted successfully:", 42.567e128, result, 0.001);
        result = DataConverter.getDoubleValue(null, "10034e-17");
        assertEquals("Numeric string was not converted successfully:", 10034e-17, result, 0.001);
    }

    /**
     * <p>Tests the conversion of the values passed into the method for getLongValue.
     * </p>
     */
    @Test
    public void testGetLongValue() {
        long result = 0L;
        result = DataConverter.getLongValue(null, null);
        assertEquals("null value did not produce zero:", 0L, result);
        result = DataConverter.getLongValue(null, "");
        assertEquals("Empty string value did not produce zero:", 0L, result);
        result = DataConverter.getLongValue(null, Integer.valueOf(42));
        assertEquals("Integer class was not converted successfully:", 42L, result);
        result = DataConverter.getLongValue(null, Double.valueOf(4242.0));
        assertEquals("Double class was not converted successfully:", 4242L, result);
        // 4242424242 is above Integer.MAX_VALUE (2147483647), so the string must be parsed as a
        // long.
        result = DataConverter.getLongValue(null, "4242424242");
        assertEquals("Numeric string was not converted successfully:", 4242424242L, result);
    }

    @Test
    public void testGetLongValueAboveDoublePrecision() {
        // 2^53 + 1 has no exact double, so it must not be parsed through one.
        assertEquals(9007199254740993L, DataConverter.getLongValue(null, "9007199254740993"));
    }

    /**
     * <p>Ensures that DataConverter.getLongValue can be used concurrently
     * from many threads.</p>
     *
     * @throws InterruptedException if the test should await on the result of
     *         multiple threads to join the result
     */
    @Test
    public void testMultiThreaded() throws InterruptedException {

        final int noOfThreads = 100;

        // The barrier has one party per runner. No runner starts converting until all 100 have
        // reached await, so the conversions overlap.
        final CyclicBarrier cyclicBarrier = new CyclicBarrier(noOfThreads);

        final DataConverterRunner[] dataConverterRunner = new DataConverterRunner[noOfThreads];

        for (int i = 0; i < dataConverterRunner.length; i++) {
            dataConverterRunner[i] = new DataConverterRunner(cyclicBarrier);
            dataConverterRunner[i].start();
        }

        for (int i = 0; i < dataConverterRunner.length; i++) {
            // Each join waits at most 20 s, and then the runner's recorded exception is checked.
            dataConverterRunner[i].join(20000);
            if (dataConverterRunner[i].getConverterException() != null) {
                fail(dataConverterRunner[i].getConverterException().toString());
            }
        }
    }

    /**
     * <p>Utility inner-class that spawns a new thread that attempts to
     * perform concurrent DataConverter operations.</p>
     */
    private static class DataConverterRunner extends Thread {

        /**
         * The converter exception that occurred, or null if none occurred.
         */
        private Exception converterException;

        /**
         * A cyclic barrier on which all threads wait before starting their
         * conversions.
         */
        private final CyclicBarrier cyclicBarrier;

        /**
         * <p>Constructs a DataConverterRunner using the given objects.</p>
         *
         * @param pCyclicBarrier the cyclic barrier with which all threads
         *        should wait on
         */
        public DataConverterRunner(final CyclicBarrier pCyclicBarrier) {
            cyclicBarrier = pCyclicBarrier;
        }

        /** {@inheritDoc} */
        @Override
        public void run() {
            //Wait here and monitor for all Threads to 'catch up'.
            try {
                // If the wait is interrupted or the barrier breaks, the trace is printed and the
                // conversions still run.
                cyclicBarrier.await();
            } catch (final InterruptedException exception1) {
                exception1.printStackTrace();
            } catch (final BrokenBarrierException exception1) {
                exception1.printStackTrace();
            }

            final int startNumber = 0;
            final int endNumber = 20000;

            for (int i = startNumber; i < endNumber; i++) {
                // Each runner converts "0" to "19999", so 100 runners make 2,000,000 calls in all.
                final String iAsString = i + "";
                // Only java.lang.Exception instances are caught and stored
                // for later analysis; java.lang.Error instances are not
                // recorded here.

                try {
                    final long intValue = DataConverter.getLongValue("test", iAsString);

                    // A wrong value is thrown as an Exception so that it is recorded the same way
                    // as a failure inside getLongValue.
                    if (intValue != i) {
                        throw new Exception("Converted "
                                + iAsString
                                + " to incorrect value "
                                + intValue);
                    }
                } catch (final Exception exception) {
                    // A later failure replaces an earlier one, so only the last is kept, and the
                    // loop goes on.
                    converterException = exception;
                }
            }
        }

        /**
         * <p>Retrieves the exception that occurred while attempting to
         * convert the values.</p>
         *
         * @return the exception that occurred, or null if none occurred
         */
        public Exception getConverterException() {
            // A null result means every conversion in this runner returned its own number.
            return converterException;
        }
    }
}
