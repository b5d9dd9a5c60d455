/*
 * Parses number text with a default in place of an exception, and adds small numeric helpers:
 * comparison, half-up rounding, clamping to 0..100, the sum of 0..n-1 and an unsigned radix 64
 * form. All methods are static and share no state besides the digit table.
 */
package com.raldaro.adk.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Static helpers for parsing, comparing and rounding numbers. The parse methods never throw: text
 * that is null or not a number of the right kind gives the default.
 */
public final class NumberUtils
{
    /** Digits of the radix 64 form */
    private static final char[] RADIX64_DIGITS =
        "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz+/".toCharArray();

    private NumberUtils()
    {
    }

    public static int parseInt(String text, int defaultValue)
    {
        try {
            return text == null ? defaultValue : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Parses hexadecimal text, without any "0x" prefix.
     */
    public static int parseHexInt(String text, int defaultValue)
    {
        try {
            // A leading minus is accepted, so "-1A" gives -26, but "FFFFFFFF" is past the int
            // range and gives the default, not -1.
            return text == null ? defaultValue : Integer.parseInt(text.trim(), 16);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long parseLong(String text, long defaultValue)
    {
        try {
            return text == null ? defaultValue : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static Long parseLongObject(String text, Long defaultValue)
    {
        try {
            return text == null ? defaultValue : Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static double parseDouble(String text, double defaultValue)
    {
        try {
            return text == null ? defaultValue : Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @return negative, zero or positive as the first value is less than, equal to or greater than
     *         the second
     */
    public static int compare(long value1, long value2)
    {
        return Long.compare(value1, value2);
    }

    /**
     * Rounds half up to the given number of decimal places, e.g. 3.14159 at 2 places gives 3.14.
     */
    public static double round(double value, int decimalPlaces)
    {
        // BigDecimal.valueOf throws on NaN and infinities, so they are returned unchanged.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        // valueOf goes through Double.toString, so 2.675 rounds to 2.68 at 2 places; HALF_UP takes
        // ties away from zero, so -2.5 gives -3.0 at 0 places.
        return BigDecimal.valueOf(value).setScale(decimalPlaces, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * @return the value limited to the range 0 to 100
     */
    public static double limit0To100(double value)
    {
        // NaN passes through both Math.min and Math.max, so it comes back as NaN.
        return Math.max(0.0, Math.min(100.0, value));
    }

    /**
     * @return 0 + 1 + ... + (n - 1)
     */
    public static long sumAll(int n)
    {
        // Widening n to long before the multiply keeps a large n such as 65536 from overflowing
        // int; n = 4 gives 4 * 3 / 2 = 6.
        return n <= 0 ? 0 : (long) n * (n - 1) / 2;
    }

    /**
     * @return the value, read as unsigned, in radix 64 (at most 6 digits)
     */
    public static String toStringRadix64(int value)
    {
        long unsigned = value & 0xFFFFFFFFL;
        StringBuilder sb = new StringBuilder(6);
        // Digits come out six bits at a time, least significant first, and are reversed at the
        // end; the do-while makes 0 give "0". For 64 this yields '0' then '1', so "10".
        do {
            sb.append(RADIX64_DIGITS[(int) (unsigned & 63)]);
            unsigned >>>= 6;
        } while (unsigned != 0);
        return sb.reverse().toString();
    }
}
