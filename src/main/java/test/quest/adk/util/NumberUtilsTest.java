/*
 * Pins the fallback behaviour of the NumberUtils parsers and the results of its rounding, summing
 * and comparing helpers with fixed inputs. Each parser is expected to return the supplied default
 * when the text is not a number of its type.
 */
package test.quest.adk.util;

import com.raldaro.adk.util.NumberUtils;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class NumberUtilsTest extends MockBaseClass {

	@Test
	public void testParseInt() {
		assertEquals("parseInt() failed:", 42, NumberUtils.parseInt("42", 0));
		// A decimal string is not truncated; the whole parse fails and the default 0 comes back.
		assertEquals("parseInt() failed:", 0, NumberUtils.parseInt("42.42", 0));
		assertEquals("parseInt() failed:", -1, NumberUtils
				.parseInt("Aurthur Dent", -1));
	}

	@Test
	public void testParseLong() {
		assertEquals("parseLong() failed:", 42L, NumberUtils.parseLong("42", 0L));
		assertEquals("parseLong() failed:", 0L, NumberUtils.parseLong("42.42",
				0L));
		assertEquals("parseLong() failed:", -1L, NumberUtils.parseLong(
				"Aurthur Dent", -1L));
	}

	@Test
	public void testParseDouble() {
		// The trailing 0 is the allowed delta, so parsed and rounded values must match the
		// expected doubles exactly.
		assertEquals("parseDouble() failed:", 42, NumberUtils.parseDouble("42",
				0), 0);
		assertEquals("parseDouble() failed:", 42.42, NumberUtils.parseDouble(
				"42.42", 0), 0);
		assertEquals("parseDouble() failed:", -1, NumberUtils.parseDouble(
				"Aurthur Dent", -1), 0);
	}

	@Test
	public void testRound() {
		assertEquals("round() failed:", 42, NumberUtils.round(42.421234, 0), 0);
		assertEquals("round() failed:", 42.42, NumberUtils
				.round(42.421234, 2), 0);
		assertEquals("round() failed:", 42.421234, NumberUtils.round(
				42.421234, 6), 0);
	}

	@Test
	public void testSumAll() {
		// sums[i] is 0 + 1 + ... + (n - 1) for n = ints[i]; for example n = 4 gives 0+1+2+3 = 6,
		// and n = 0 or 1 gives 0.
		int ints[] =  {0, 1, 2, 3,  4,  5,  6,  7, 8, 9, 10};
		long sums[] = {0, 0, 1, 3, 6, 10, 15, 21, 28, 36, 45};
		for (int i=0; i < ints.length; i++) {
			assertEquals(sums[i], NumberUtils.sumAll(ints[i]));
		}
		
	}

	@Test
	public void testCompare() {
	    // Only the sign of each result is checked, not its size.
	    assertTrue("Compare failed", NumberUtils.compare(100L, -100L) > 0);
	    assertTrue("Compare failed", NumberUtils.compare(100L, 99L) > 0);

	    assertTrue("Compare failed", NumberUtils.compare(-100L, -100L) == 0);
	    assertTrue("Compare failed", NumberUtils.compare(100L, 100L) == 0);
	    assertTrue("Compare failed", NumberUtils.compare(0L, 0L) == 0);

	    assertTrue("Compare failed", NumberUtils.compare(-100L, 100L) < 0);
	    assertTrue("Compare failed", NumberUtils.compare(99L, 100L) < 0);
	    assertTrue("Compare failed", NumberUtils.compare(-100L, -99L) < 0);
	} 
}
