/*
 * Exercises InstalledDotNETVersions in two ways. The scanning tests read what the real machine
 * reports and run only on Windows. The version tests inject lists through the test accessor, then
 * check what the getters return and how satisfies32bit and satisfies64bit judge a required major
 * and minor version. Each step grows one list and converts it again, checking count, order and the
 * newest entry before asking whether 3.5 is met. The expectations pin two rules: an equal or
 * higher entry meets a requirement, and malformed entries such as "5.5" or "v4" never count.
 */
package test.quest.adk.util;

import com.raldaro.adk.util.InstalledDotNETVersions;

import java.util.LinkedList;
import java.util.List;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class InstalledDotNETVersionsTest extends MockBaseClass {
	/**
	 * Each constant uses the v-prefixed form the class accepts. The order matters because each
	 * step appends the next constant and expects it at the last index.
	 */
	private final static String v10 = "v1.0.3705";
	private final static String v11 = "v1.1.4322";
	private final static String v20 = "v2.0.50727";
	private final static String v30 = "v3.0";
	private final static String v35 = "v3.5";
	private final static String v40 = "v4.0.30319";
	
	private final static String VERCOUNTFAIL = "Incorrect version count";
	private final static String VERMISMATCH = "Versions not matching";
	private final static String VERCOMPFAIL = "Version comparison logic failed";

	InstalledDotNETVersions versions;
	/**
	 * This hook comes from the instance itself, and its setters replace the lists that this same
	 * instance's getters and satisfies methods read.
	 */
	InstalledDotNETVersions.TestAccessor accessor;

	/**
	 * JUnit runs this before every test, so each test starts from a new instance and injected
	 * lists never carry over between tests.
	 */
	@Before
	public void prepare() {
		versions = new InstalledDotNETVersions();
		accessor = versions.getTestAccessor();
	}

	@Test
	public void testScanning32() {
		// Skips rather than fails when WINDIR is unset, so the real scan is only checked on
		// Windows.
		Assume.assumeTrue(System.getenv("WINDIR") != null);
		assertTrue("Expected at least one .NET version installed", versions.get32bitVersions().length > 0);
	}

	@Test
	public void testScanning64() {
		Assume.assumeTrue(System.getenv("WINDIR") != null);
		// Also skipped unless the JVM reports a 64-bit data model through sun.arch.data.model.
		Assume.assumeTrue(System.getProperty("sun.arch.data.model").equals("64"));
		assertTrue("Expected at least one .NET version installed", versions.get64bitVersions().length > 0);
	}

	@Test
	public void test32bitVersions() {
		// The required version is 3.5: the list must reach v3.5 or a later entry before
		// satisfies32bit turns true.
		int major = 3;
		int minor = 5;

		List<String> vers = new LinkedList<String>();
		// The empty typed array only fixes the result type; toArray allocates a new String[] sized
		// to the list on every call.
		String[] arr = new String[0];

		vers.add(v10);
		accessor.set32bitVersions(vers.toArray(arr));
		String[] res = versions.get32bitVersions();
		assertEquals(VERCOUNTFAIL, 1, res.length);
		assertEquals(VERMISMATCH, v10, res[0]);
		assertFalse(VERCOMPFAIL, versions.satisfies32bit(major, minor));

		vers.add(v11);
		accessor.set32bitVersions(vers.toArray(arr));
		res = versions.get32bitVersions();
		assertEquals(VERCOUNTFAIL, 2, res.length);
		assertEquals(VERMISMATCH, v11, res[1]);
		assertFalse(VERCOMPFAIL, versions.satisfies32bit(major, minor));

		vers.add(v20);
		accessor.set32bitVersions(vers.toArray(arr));
		res = versions.get32bitVersions();
		assertEquals(VERCOUNTFAIL, 3, res.length);
		assertEquals(VERMISMATCH, v20, res[2]);
		assertFalse(VERCOMPFAIL, versions.satisfies32bit(major, minor));
		// With v1.0, v1.1 and v2.0 the highest entry is 2.0, so a 2.0 requirement is met while the
		// 3.5 one above is not.
		assertTrue(VERCOMPFAIL, versions.satisfies32bit(2, 0));

		vers.add(v30);
		accessor.set32bitVersions(vers.toArray(arr));
		res = versions.get32bitVersions();
		assertEquals(VERCOUNTFAIL, 4, res.length);
		assertEquals(VERMISMATCH, v30, res[3]);
		// v3.0 matches major 3, but its minor 0 is below 5, so the check still fails.
		assertFalse(VERCOMPFAIL, versions.satisfies32bit(major, minor));

		vers.add(v35);
		accessor.set32bitVersions(vers.toArray(arr));
		res = versions.get32bitVersions();
		assertEquals(VERCOUNTFAIL, 5, res.length);
		assertEquals(VERMISMATCH, v35, res[4]);
		assertTrue(VERCOMPFAIL, versions.satisfies32bit(major, minor));

		vers.add(v40);
		accessor.set32bitVersions(vers.toArray(arr));
		res = versions.get32bitVersions();
		assertEquals(VERCOUNTFAIL, 6, res.length);
		assertEquals(VERMISMATCH, v40, res[5]);
		assertTrue(VERCOMPFAIL, versions.satisfies32bit(major, minor));

		//check any numbered version satisfies
		vers.clear();
		// Alone, v4.0.30319 meets 3.5 through its higher major even though its minor 0 is below 5,
		// so the lower entries were not what made the earlier checks pass.
		vers.add(v40);
		accessor.set32bitVersions(vers.toArray(arr));
		res = versions.get32bitVersions();
		assertEquals(VERCOUNTFAIL, 1, res.length);
		assertEquals(VERMISMATCH, v40, res[0]);
		assertTrue(VERCOMPFAIL, versions.satisfies32bit(major, minor));

	}

	@Test
	public void test64bitVersions() {
		int major = 3;
		int minor = 5;

		List<String> vers = new LinkedList<String>();
		String[] arr = new String[0];

		vers.add(v10);
		accessor.set64bitVersions(vers.toArray(arr));
		String[] res = versions.get64bitVersions();
		assertEquals(VERCOUNTFAIL, 1, res.length);
		assertEquals(VERMISMATCH, v10, res[0]);
		// Same progression as the 32-bit test, run against the 64-bit list, which has its own
		// setter on the accessor.
		assertFalse(VERCOMPFAIL, versions.satisfies64bit(major, minor));

		vers.add(v11);
		accessor.set64bitVersions(vers.toArray(arr));
		res = versions.get64bitVersions();
		assertEquals(VERCOUNTFAIL, 2, res.length);
		assertEquals(VERMISMATCH, v11, res[1]);
		assertFalse(VERCOMPFAIL, versions.satisfies64bit(major, minor));

		vers.add(v20);
		accessor.set64bitVersions(vers.toArray(arr));
		res = versions.get64bitVersions();
		assertEquals(VERCOUNTFAIL, 3, res.length);
		assertEquals(VERMISMATCH, v20, res[2]);
		assertFalse(VERCOMPFAIL, versions.satisfies64bit(major, minor));
		assertTrue(VERCOMPFAIL, versions.satisfies64bit(2, 0));

		vers.add(v30);
		accessor.set64bitVersions(vers.toArray(arr));
		res = versions.get64bitVersions();
		assertEquals(VERCOUNTFAIL, 4, res.length);
		assertEquals(VERMISMATCH, v30, res[3]);
		assertFalse(VERCOMPFAIL, versions.satisfies64bit(major, minor));

		vers.add(v35);
		accessor.set64bitVersions(vers.toArray(arr));
		res = versions.get64bitVersions();
		assertEquals(VERCOUNTFAIL, 5, res.length);
		assertEquals(VERMISMATCH, v35, res[4]);
		assertTrue(VERCOMPFAIL, versions.satisfies64bit(major, minor));

		//check any numbered version satisfies
		vers.clear();
		vers.add(v40);
		accessor.set64bitVersions(vers.toArray(arr));
		res = versions.get64bitVersions();
		assertEquals(VERCOUNTFAIL, 1, res.length);
		assertEquals(VERMISMATCH, v40, res[0]);
		assertTrue(VERCOMPFAIL, versions.satisfies64bit(major, minor));
	}

	@Test
	public void testBadVersionFormat() {
		// No v prefix and no dot, so the entry is rejected.
		String[] vers = { "55555" };
		accessor.set32bitVersions(vers);
		assertFalse(VERCOMPFAIL, versions.satisfies32bit(2, 0));

		// Numeric major and minor but no v prefix, so it is rejected even though 5.5 is above 2.0.
		vers = new String[] { "5.5" };
		accessor.set32bitVersions(vers);
		assertFalse(VERCOMPFAIL, versions.satisfies32bit(2, 0));

		// Has the prefix but no minor part.
		vers = new String[] { "v4" };
		accessor.set32bitVersions(vers);
		assertFalse(VERCOMPFAIL, versions.satisfies32bit(2, 0));

		// A third part that is not a number spoils an otherwise valid v3.5.
		vers = new String[] { "v3.5.notallowed" };
		accessor.set32bitVersions(vers);
		assertFalse(VERCOMPFAIL, versions.satisfies32bit(2, 0));
	}
}
