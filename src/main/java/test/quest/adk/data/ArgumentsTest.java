/*
 * Exercises the Arguments value type through JUnit 4 tests that build instances from plain string
 * maps or from maps of Argument definitions. The tests check identity against the shared
 * ANY_ARGUMENTS and EMPTY_ARGUMENTS constants, equality and hash codes, filling in defaults,
 * required-argument checks, and the special SSR, health-check and mobile-monitoring entries. Each
 * test builds its own maps and instances, so no state passes between tests. A varargs helper turns
 * name/value pairs into an Arguments, and the nested TestArgument supplies a minimal Argument
 * whose default and current value are one field.
 */
package test.quest.adk.data;

import com.raldaro.adk.configuration.component.ProcedureArgument;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.DataMgmtException;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * Assertion methods are called without static imports, so they come from the MockBaseClass
 * hierarchy.
 */
public class ArgumentsTest extends MockBaseClass {

	/**
	 * Constructor for ArgumentsTest.
	 */
	public ArgumentsTest() {
		super();
	}

	/**
	 * The shared ANY_ARGUMENTS constant must reject writes: the test passes only if putArgument
	 * throws UnsupportedOperationException. A write that succeeded would be visible to all code
	 * reading the static constant.
	 */
	@Test(expected=UnsupportedOperationException.class)
	public final void testAnyArguments() {

		Arguments arguments = Arguments.ANY_ARGUMENTS; 
		arguments.putArgument("any", "argument");
	}

	/**
	 * EMPTY_ARGUMENTS must reject writes the same way; otherwise later callers would find entries
	 * in the supposedly empty constant.
	 */
	@Test(expected=UnsupportedOperationException.class)
	public final void testEmptyArguments() {

		Arguments arguments = Arguments.EMPTY_ARGUMENTS;
		arguments.putArgument("empty", "argument");
	}

	@Test
	public final void testCreatingEmptyArguments() {

		// An empty map must still yield an object other than the two shared constants. Tests such
		// as testSSR call put methods on such an instance, and those calls would throw on a
		// constant.
		Arguments arguments = Arguments.createArguments(new HashMap(0));
		
		assertFalse("Created arguments is ANY-ARGUMENTS", arguments == Arguments.ANY_ARGUMENTS);
		assertFalse("Created arguments is EMPTY-ARGUMENTS", arguments == Arguments.EMPTY_ARGUMENTS);
	}

	@Test
	public final void testCreatingEmptyDummyArguments() {

		// The two-argument overload with true is checked the same way; only identity is asserted,
		// not contents.
		Arguments arguments = Arguments.createArguments(new HashMap(0), true);
		
		assertFalse("Created arguments is ANY-ARGUMENTS", arguments == Arguments.ANY_ARGUMENTS);
		assertFalse("Created arguments is EMPTY-ARGUMENTS", arguments == Arguments.EMPTY_ARGUMENTS);
	}

	@Test
	public final void testHashCode() {

		Map<String, String> basis = new HashMap<String, String>();

		basis.put("a", "a-a");
		basis.put("b", "b-b");
		
		
		Arguments arguments = Arguments.createArguments(basis);
		
		assertFalse("Created arguments is ANY-ARGUMENTS", arguments == Arguments.ANY_ARGUMENTS);
		assertFalse("Created arguments is EMPTY-ARGUMENTS", arguments == Arguments.EMPTY_ARGUMENTS);
		// Two ordinary entries must give a non-zero hash code; the exact value is not fixed.
		assertTrue("Wrong hashcode", arguments.hashCode() != 0);
	}

	@Test
	public final void testHashCodeAndEquals() {

		Map<String, String> basis = new HashMap<String, String>();

		basis.put("a", "aaa");
		basis.put("b", "bbb");
		basis.put("_d", "dog");
		
		Arguments argument1 = Arguments.createArguments(basis);

		basis = new HashMap<String, String>();

		basis.put("a", "aaa");
		basis.put("b", "bbb");
		basis.put("_e", "ear");

		Arguments argument2 = Arguments.createArguments(basis);
		
		assertTrue("Wrong hashcode", argument1.hashCode() != 0);
		assertTrue("Wrong hashcode", argument2.hashCode() != 0);
		
		// Keys beginning with an underscore are expected not to count. After _d and _e are
		// dropped, both sides reduce to {a=aaa, b=bbb}, so the hash codes must match and equals
		// must hold.
		assertEquals("Expected hashcodes to be equal;", argument1.hashCode(), argument2.hashCode());
		assertTrue("Expected equals to the true", argument1.equals(argument2));
	}

	
	@Test
	public final void testHashCodeAndEquals2() {

		Map<String, String> basis = new HashMap<String, String>();

		basis.put("a", "aaa");
		basis.put("_d", "dog");
		
		Arguments argument1 = Arguments.createArguments(basis);

		basis = new HashMap<String, String>();

		basis.put("a", "aaa");
		basis.put("b", "bbb");
		basis.put("_e", "ear");
		basis.put("_a", "ape");

		Arguments argument2 = Arguments.createArguments(basis);
		
		assertTrue("Wrong hashcode", argument1.hashCode() != 0);
		assertTrue("Wrong hashcode", argument2.hashCode() != 0);
		
		// Dropping _d, _e and _a leaves {a} against {a, b}, so equality must fail; b still counts.
		assertFalse("Expected equals to the false", argument1.equals(argument2));
	}

	
	@Test
	public final void testHashCodeAndEquals3() {

		Map<String, String> basis = new HashMap<String, String>();

		basis.put("a", "aaa");
		basis.put("b", "bbb");
		basis.put("_d", "dog");
		
		Arguments argument1 = Arguments.createArguments(basis);

		basis = new HashMap<String, String>();

		basis.put("a", "aaa");
		basis.put("b", "bbb");
		basis.put("_e", "ear");

		Arguments argument2 = Arguments.createArguments(basis);
		
		assertTrue("Wrong hashcode", argument1.hashCode() != 0);
		assertTrue("Wrong hashcode", argument2.hashCode() != 0);
		assertEquals("Expected hashcodes to be equal;", argument1.hashCode(), argument2.hashCode());
		assertTrue("Expected equals to the true", argument1.equals(argument2));

		// The health-check entry does take part in equals, unlike underscore keys, so the pair
		// that was equal just above must now differ.
		argument2.putHealthCheckArgument();

		assertFalse("Expected equals to the false", argument1.equals(argument2));
	}

	@Test
	public final void testHashCodeAndEquals4() {

		Map<String, String> basis = new HashMap<String, String>();

		basis.put("a", "aaa");
		basis.put("b", "bbb");
		basis.put("_d", "dog");
		
		Arguments argument1 = Arguments.createArguments(basis);

		basis = new HashMap<String, String>();

		basis.put("a", "aaa");
		basis.put("b", "bbb");
		basis.put("_e", "ear");

		Arguments argument2 = Arguments.createArguments(basis);
		
		assertTrue("Wrong hashcode", argument1.hashCode() != 0);
		assertTrue("Wrong hashcode", argument2.hashCode() != 0);
		assertEquals("Expected hashcodes to be equal;", argument1.hashCode(), argument2.hashCode());
		assertTrue("Expected equals to the true", argument1.equals(argument2));
		
		// An ordinary key added after creation also counts, even though the two objects started
		// out equal.
		argument2.putArgument("zz", "zoo");

		assertFalse("Expected equals to the false", argument1.equals(argument2));
	}
	
	@Test
	public final void testHashCodeAndEquals5() {

		Map<String, String> basis = new HashMap<String, String>();

		basis.put("a", "aaa");
		basis.put("b", "bbb");
		basis.put("_d", "dog");
		
		Arguments argument1 = Arguments.createArguments(basis);

		basis = new HashMap<String, String>();

		basis.put("a", "aaa");
		basis.put("b", "bbb");
		basis.put("_e", "ear");

		Arguments argument2 = Arguments.createArguments(basis);
		
		assertTrue("Wrong hashcode", argument1.hashCode() != 0);
		assertTrue("Wrong hashcode", argument2.hashCode() != 0);
		assertEquals("Expected hashcodes to be equal;", argument1.hashCode(), argument2.hashCode());
		assertTrue("Expected equals to the true", argument1.equals(argument2));
		
		// The mobile-monitoring entry also takes part in equality.
		argument2.putMobileMonitoringArgument();

		assertFalse("Expected equals to the false", argument1.equals(argument2));
	}
	
	@Test
	public final void testHashCodeAndEquals6() {

		Map<String, String> basis = new HashMap<String, String>();

		basis.put("a", "aaa");
		basis.put("b", "bbb");
		basis.put("_d", "dog");
		
		Arguments argument1 = Arguments.createArguments(basis);

		basis = new HashMap<String, String>();

		basis.put("a", "aaa");
		basis.put("b", "bbb");
		basis.put("_e", "ear");

		Arguments argument2 = Arguments.createArguments(basis);
		
		assertTrue("Wrong hashcode", argument1.hashCode() != 0);
		assertTrue("Wrong hashcode", argument2.hashCode() != 0);
		assertEquals("Expected hashcodes to be equal;", argument1.hashCode(), argument2.hashCode());
		assertTrue("Expected equals to the true", argument1.equals(argument2));
		
		// The SSR entry also takes part in equality.
		argument2.putSSRArgument();

		assertFalse("Expected equals to the false", argument1.equals(argument2));
	}
	
	@Test
	public final void testArgumentsMapOfStringArgument() {

		Map<String, Argument> basis = new HashMap<String, Argument>();

		// TestArgument returns the same field as both default and current value, so aaa and b-b
		// serve as both.
		basis.put("a", new TestArgument("a", "aaa", true, false));
		basis.put("b", new TestArgument("b", "b-b", true, false));
		
		Arguments arguments = Arguments.createArguments(basis, true);

		assertFalse("Created arguments is ANY-ARGUMENTS", arguments == Arguments.ANY_ARGUMENTS);
		assertFalse("Created arguments is EMPTY-ARGUMENTS", arguments == Arguments.EMPTY_ARGUMENTS);
		assertTrue("Wrong hashcode", arguments.hashCode() != 0);
	}

	@Test
	public final void testToArgumentsWithDefaults() {

		Map<String, String> basis = new HashMap<String, String>();

		basis.put("a", "aValue");
		basis.put("b", "bValue");

		Arguments arguments = Arguments.createArguments(basis);

		assertFalse("Created arguments is ANY-ARGUMENTS", arguments == Arguments.ANY_ARGUMENTS);
		assertFalse("Created arguments is EMPTY-ARGUMENTS", arguments == Arguments.EMPTY_ARGUMENTS);

		Map<String, Argument> argumentDefs = new HashMap<String, Argument>();

		argumentDefs.put("a", new TestArgument("a", "aDef" , false, false));
		argumentDefs.put("b", new TestArgument("b", "bDef" , false, false));
		argumentDefs.put("c", new TestArgument("c", "cDef" , false, false));

		// All three definitions are optional here. The supplied aValue and bValue win over aDef
		// and bDef, and only the missing c is filled with cDef. The added c is why the result no
		// longer equals the original.
		Arguments argumentsWithDefaults = arguments.toArgumentsWithDefaults(argumentDefs);

		assertFalse("Created arguments is ANY-ARGUMENTS", argumentsWithDefaults == Arguments.ANY_ARGUMENTS);
		assertFalse("Created arguments is EMPTY-ARGUMENTS", argumentsWithDefaults == Arguments.EMPTY_ARGUMENTS);
		assertFalse("Defaults were not added", arguments.equals(argumentsWithDefaults));
		assertEquals("Wrong value for a;", "aValue", argumentsWithDefaults.getArgument("a"));
		assertEquals("Wrong value for b;", "bValue", argumentsWithDefaults.getArgument("b"));
		assertEquals("Wrong value for c;", "cDef" , argumentsWithDefaults.getArgument("c"));

		Map<String, String> basis1 = new HashMap<String, String>();

		basis1.put("a", "aValue");
		basis1.put("b", "bValue");

		Arguments arguments1 = Arguments.createArguments(basis1);

		// With no definitions at all, a and b become undefined. The result must equal
		// EMPTY_ARGUMENTS and share its hash, yet getArgument still returns their values. Equality
		// therefore looks only at defined entries, while lookup sees every entry.
		Arguments argumentsWithDefaults1 = arguments1.toArgumentsWithDefaults(new HashMap());

		assertEquals("Equals should ignore undefined arguments", Arguments.EMPTY_ARGUMENTS, argumentsWithDefaults1);
		assertEquals("Wrong hashcode;", Arguments.EMPTY_ARGUMENTS.hashCode(), argumentsWithDefaults1.hashCode());
		assertEquals("Wrong value for a;", "aValue", argumentsWithDefaults1.getArgument("a"));
		assertEquals("Wrong value for b;", "bValue", argumentsWithDefaults1.getArgument("b"));

		Map<String, String> basis2 = new HashMap<String, String>();

		basis2.put("a", "aValue");
		basis2.put("SSR_ARG", "SSR_ARG");
		basis2.put("HEALTH_CHECK_ARG", "HEALTH_CHECK_ARG");
		basis2.put("MOBILE_MONITORING_ARG", "MOBILE_MONITORING_ARG");

		Arguments arguments2 = Arguments.createArguments(basis2);

		// Only a is undefined here; the three special entries still count for equality. The result
		// must therefore equal an instance built from the same map with a removed.
		Arguments argumentsWithDefaults2 = arguments2.toArgumentsWithDefaults(new HashMap());

		basis2.remove("a");

		Arguments procedureTypeArguments = Arguments.createArguments(basis2);
		
		assertEquals("Equals should ignore undefined arguments", procedureTypeArguments, argumentsWithDefaults2);
		assertEquals("Wrong hashcode;", procedureTypeArguments.hashCode(), argumentsWithDefaults2.hashCode());
		assertEquals("Wrong value for a;", "aValue", argumentsWithDefaults2.getArgument("a"));
		assertEquals("Wrong value for SSR_ARG;", "SSR_ARG", "SSR_ARG");
		assertEquals("Wrong value for HEALTH_CHECK_ARG;", "HEALTH_CHECK_ARG", "HEALTH_CHECK_ARG");
		assertEquals("Wrong value for MOBILE_MONITORING_ARG;", "MOBILE_MONITORING_ARG", "MOBILE_MONITORING_ARG");
		
		Map<String, String> basis3 = new HashMap<String, String>();

		basis3.put("a", "aValue");
		basis3.put("b", "bValue");
		basis3.put("c", "cValue");

		Arguments arguments3 = Arguments.createArguments(basis3);

		Map<String, Argument> argumentDefs1 = new HashMap<String, Argument>();

		// Each definition is flagged required (third argument true). Since a, b and c are all
		// supplied, the supplied values are kept rather than the defaults.
		argumentDefs1.put("a", new TestArgument("a", "aDef" , true, false));
		argumentDefs1.put("b", new TestArgument("b", "bDef" , true, false));
		argumentDefs1.put("c", new TestArgument("c", "cDef" , true, false));

		Arguments argumentsWithDefaults3 = arguments3.toArgumentsWithDefaults(argumentDefs1);

		assertEquals("Wrong value for a;", "aValue", argumentsWithDefaults3.getArgument("a"));
		assertEquals("Wrong value for b;", "bValue", argumentsWithDefaults3.getArgument("b"));
		assertEquals("Wrong value for c;", "cValue", argumentsWithDefaults3.getArgument("c"));

		final Arguments arguments4 = Arguments.EMPTY_ARGUMENTS;

		Map<String, Argument> argumentDefs2 = new HashMap<String, Argument>();

		argumentDefs2.put("a", new TestArgument("a", "aDef" , false, false));
		argumentDefs2.put("b", new TestArgument("b", "bDef" , false, false));
		argumentDefs2.put("c", new TestArgument("c", "cDef" , false, false));

		// Defaults applied to the EMPTY_ARGUMENTS constant must come back in a separate object.
		// The constant stays unequal to the result, and the result holds aDef, bDef and cDef.
		final Arguments argumentsWithDefaults4 = arguments4.toArgumentsWithDefaults(argumentDefs2);

		assertFalse("Defaults were added", arguments4.equals(argumentsWithDefaults4));
		assertEquals("Wrong value for a;", "aDef", argumentsWithDefaults4.getArgument("a"));
		assertEquals("Wrong value for b;", "bDef", argumentsWithDefaults4.getArgument("b"));
		assertEquals("Wrong value for c;", "cDef" , argumentsWithDefaults4.getArgument("c"));

		Map<String, Argument> argumentDefs3 = new HashMap<String, Argument>();

		argumentDefs3.put("a", new TestArgument("a", "aDef" , false, false));
		argumentDefs3.put("b", new TestArgument("b", "bDef" , false, false));
		argumentDefs3.put("c", new TestArgument("c", "cDef" , false, false));

		final Arguments argumentsWithDefaults5 = Arguments.EMPTY_ARGUMENTS.toArgumentsWithDefaults(argumentDefs3);

		assertFalse("Defaults were added", Arguments.EMPTY_ARGUMENTS.equals(argumentsWithDefaults5));
		assertEquals("Wrong value for a;", "aDef", argumentsWithDefaults5.getArgument("a"));
		assertEquals("Wrong value for b;", "bDef", argumentsWithDefaults5.getArgument("b"));
		assertEquals("Wrong value for c;", "cDef" , argumentsWithDefaults5.getArgument("c"));

		Map<String, Argument> argumentDefs21 = new HashMap<String, Argument>();

		argumentDefs21.put("a", new TestArgument("a", "a2Def" , false, false));
		argumentDefs21.put("b", new TestArgument("b", "b2Def" , false, false));
		argumentDefs21.put("c", new TestArgument("c", "c2Def" , false, false));

		// Different defaults (a2Def and so on) applied to the same constant must appear in the
		// result, so defaults from the earlier calls do not carry over.
		final Arguments argumentsWithDefaults21 = Arguments.EMPTY_ARGUMENTS.toArgumentsWithDefaults(argumentDefs21);

		assertFalse("Defaults were added", Arguments.EMPTY_ARGUMENTS.equals(argumentsWithDefaults21));
		assertEquals("Wrong value for a;", "a2Def", argumentsWithDefaults21.getArgument("a"));
		assertEquals("Wrong value for b;", "b2Def", argumentsWithDefaults21.getArgument("b"));
		assertEquals("Wrong value for c;", "c2Def" , argumentsWithDefaults21.getArgument("c"));
		
		// The same definitions applied again to an instance that already holds those defaults must
		// return that very instance, not an equal copy.
		final Arguments argumentsWithDefaults31 = argumentsWithDefaults21.toArgumentsWithDefaults(argumentDefs21);

		assertSame("Calling toArgumentsWithDefaults() twice should yield the same object", argumentsWithDefaults21, argumentsWithDefaults31);

	}

	@Test
	public final void testToArgumentMapWithDefaults() {
	}

	@Test
	public final void testSSR() {

		Arguments arguments = Arguments.createArguments(new HashMap(0));

		// A fresh empty instance reports no SSR entry until putSSRArgument adds one.
		assertFalse("hasSSR failed", arguments.hasSSR());

		arguments.putSSRArgument();

		assertTrue("hasSSR failed", arguments.hasSSR());
	}

	@SuppressWarnings("unchecked")
	@Test(expected=AssertionError.class)
	public final void testSSR2() {

		// The key SSR_ARG with value xx must be refused with an AssertionError at creation.
		Arguments.createArguments(CollectionUtils.createMap("SSR_ARG", "xx"));
	}

	@SuppressWarnings("unchecked")
	@Test(expected=AssertionError.class)
	public final void testSSR2a() {

		// The lowercase spelling of the key must be refused too, so the check does not depend on
		// the key's case.
		Arguments.createArguments(CollectionUtils.createMap("SSR_ARG".toLowerCase(), "xx"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public final void testSSR3() {

		// When the value equals the key name SSR_ARG, creation succeeds and hasSSR reports true.
		Arguments arguments = Arguments.createArguments(CollectionUtils.createMap("SSR_ARG", "SSR_ARG"));

		assertTrue("hasSSR failed", arguments.hasSSR());
	}

	@SuppressWarnings("unchecked")
	@Test
	public final void testSSR3a() {

		// A lowercase key with the uppercase value must also be recognised by hasSSR.
		Arguments arguments = Arguments.createArguments(CollectionUtils.createMap("SSR_ARG".toLowerCase(), "SSR_ARG"));

		assertTrue("hasSSR failed", arguments.hasSSR());
	}

	@Test(expected=AssertionError.class)
	public final void testSSR4() {

		Arguments arguments = Arguments.createArguments(new HashMap(0));

		// Setting the SSR entry through the generic putArgument must fail even with value true;
		// putSSRArgument is the route these tests accept.
		arguments.putArgument("SSR_ARG", "true");
	}

	@Test(expected=AssertionError.class)
	public final void testSSR4a() {

		Arguments arguments = Arguments.createArguments(new HashMap(0));

		// The lowercase key must be refused through putArgument as well.
		arguments.putArgument("SSR_ARG".toLowerCase(), "true");
	}

	@SuppressWarnings("unchecked")
	@Test(expected=AssertionError.class)
	public final void testSSR5() {

		Map<String, Argument> args = new HashMap<String, Argument>();

		// An Argument definition named SSR_ARG with default true is refused when building from
		// definitions.
		args.put("SSR_ARG", new ProcedureArgument("SSR_ARG", DataType.STRING, "true", false, false));

		Arguments.createArguments(args, true);
	}

	@SuppressWarnings("unchecked")
	@Test(expected=AssertionError.class)
	public final void testSSR5a() {

		Map<String, Argument> args = new HashMap<String, Argument>();

		// Here the map key stays SSR_ARG but the definition's own name is lowercased, and creation
		// must still fail.
		args.put("SSR_ARG", new ProcedureArgument("SSR_ARG".toLowerCase(), DataType.STRING, "true", false, false));

		Arguments.createArguments(args, true);
	}

	@SuppressWarnings("unchecked")
	@Test(expected=AssertionError.class)
	public final void testSSR6() {

		// A case-insensitive source map from CollectionUtils with key SSR_ARG and value xx is
		// refused as well.
		Arguments.createArguments(CollectionUtils.createCaseInsensitiveMap("SSR_ARG", "xx"));
	}

	
	@Test(expected=AssertionError.class)
	public final void testSSRAndLucy() {
		Map<String, Argument> args = new HashMap<String, Argument>();

		Arguments arguments = Arguments.createArguments(args, true);
		
		arguments.putSSRArgument();
		
		// The SSR and health-check entries exclude each other: adding the health-check entry after
		// SSR must raise AssertionError.
		arguments.putHealthCheckArgument();
	}

	
	@Test(expected=AssertionError.class)
	public final void testSSRAndLucy2() {
		Map<String, Argument> args = new HashMap<String, Argument>();

		Arguments arguments = Arguments.createArguments(args, true);
		
		arguments.putHealthCheckArgument();
		
		// The reverse order, health-check first and then SSR, must fail too.
		arguments.putSSRArgument();
	}
	
	
	@Test
	public final void testEqualsObject() {

		assertTrue("equals failed", Arguments.EMPTY_ARGUMENTS.equals(Arguments.createArguments(new HashMap())));
		// ANY_ARGUMENTS must equal an empty created instance, just as EMPTY_ARGUMENTS and another
		// empty instance do.
		assertTrue("equals failed this time", Arguments.ANY_ARGUMENTS.equals(Arguments.createArguments(new HashMap())));
		assertTrue("now equals failed", Arguments.createArguments(new HashMap()).equals(Arguments.createArguments(new HashMap())));

		Map<String, String> basis = new HashMap<String, String>();

		basis.put("a", "aValue");
		basis.put("b", "bValue");

		Map<String, String> basis2 = new HashMap<String, String>();

		basis2.put("c", "cValue");
		basis2.put("d", "dValue");

		// Ordinary keys against no keys, or against disjoint ordinary keys, make two instances
		// unequal.
		assertFalse("another equals failed", Arguments.createArguments(basis2).equals(Arguments.createArguments(new HashMap())));
		assertFalse("still another equals failed", Arguments.createArguments(basis).equals(Arguments.createArguments(new HashMap())));
		assertFalse("what can I say", Arguments.createArguments(basis2).equals(Arguments.createArguments(basis)));

		// putHealthCheckArgument and putSSRArgument return an Arguments, which allows the chained
		// equals. Either special entry makes the instance differ from a plain copy, and the SSR
		// and health-check entries differ from each other.
		assertFalse("equals failed", Arguments.createArguments(basis).putHealthCheckArgument().equals(Arguments.createArguments(basis)));
		assertFalse("equals failed", Arguments.createArguments(basis).putSSRArgument().equals(Arguments.createArguments(basis)));
		assertFalse("equals failed", Arguments.createArguments(basis).putSSRArgument().equals(Arguments.createArguments(basis).putHealthCheckArgument()));

		// Both directions are checked so that equals stays symmetric. After _a, _d and _e are
		// dropped, each side reduces to {b=bValue}.
		assertTrue("equals failed", createArguments("_a", "aValue", "b", "bValue").equals(createArguments("b", "bValue", "_d", "dValue", "_e", "dValue")));
		assertTrue("equals failed", createArguments("b", "bValue", "_d", "dValue", "_e", "dValue").equals(createArguments("_a", "aValue", "b", "bValue")));

		// Once the underscore keys are dropped, {b} against {c} must differ in both directions.
		assertFalse("equals failed", createArguments("_a", "aValue", "b", "bValue").equals(createArguments("c", "cValue", "_d", "dValue", "_e", "dValue")));
		assertFalse("equals failed", createArguments("c", "cValue", "_d", "dValue", "_e", "dValue").equals(createArguments("_a", "aValue", "b", "bValue")));

		// Plain a is not ignored, so {a, b} against {b} must be unequal once _d and _e are
		// dropped.
		assertFalse("equals failed", createArguments("a", "aValue", "b", "bValue").equals(createArguments("b", "bValue", "_d", "dValue", "_e", "dValue")));
	}
	
	/**
	 * Builds an Arguments from alternating name and value strings. For example, ("_a", "aValue",
	 * "b", "bValue") gives the map {_a=aValue, b=bValue}. An odd count fails the assertion before
	 * any map is built, and a repeated name keeps the value from its last pair.
	 */
	public Arguments createArguments(String... values) {
		assertTrue("Expect name/values pairs", values.length % 2 == 0);
		Map<String, String> basis = new HashMap<String, String>();

		for (int i = 0; i < values.length; i += 2) {
			basis.put(values[i], values[i + 1]);
		}
		return Arguments.createArguments(basis);
	}
	/**
	 * Method equalsIgnoring
	 */
	@SuppressWarnings("unchecked")
	@Test
	public final void testEqualsIgnoring() {


		Arguments a = Arguments.createArguments(CollectionUtils.createMap("a", "aValue", "b", "bValue", "c", "c1"));
		Arguments b = Arguments.createArguments(CollectionUtils.createMap("a", "aValue", "b", "bValue", "c", "c2"));

		// Only c differs (c1 versus c2), and c is in the ignored set, so the rest compares equal.
		assertTrue("equalsIgnoring failed", a.equalsIgnoring(b, CollectionUtils.createSet("c")));

		a = Arguments.createArguments(CollectionUtils.createMap("a", "a1", "b", "bValue", "c", "c1"));
		b = Arguments.createArguments(CollectionUtils.createMap("a", "aValue", "b", "bValue", "c", "c2"));

		assertTrue("equalsIgnoring failed", a.equalsIgnoring(b, CollectionUtils.createSet("a","c")));

		a = Arguments.createArguments(CollectionUtils.createMap("a", "a1", "b", "bValue", "c", "c1"));
		b = Arguments.createArguments(CollectionUtils.createMap("a", "aValue", "b", "bValue", "c", "c2"));

		// a differs as well (a1 versus aValue), but only c is ignored, so the result must be
		// false.
		assertFalse("equalsIgnoring failed", a.equalsIgnoring(b, CollectionUtils.createSet("c")));

		a = Arguments.createArguments(CollectionUtils.createMap("z", "z", "b", "bValue", "c", "c1"));
		b = Arguments.createArguments(CollectionUtils.createMap("a", "aValue", "b", "bValue", "c", "c2"));

		// Key z on one side and key a on the other are not ignored, so the remaining key sets
		// differ.
		assertFalse("equalsIgnoring failed", a.equalsIgnoring(b, CollectionUtils.createSet("c")));

		a = Arguments.createArguments(CollectionUtils.createMap("a", "aValue", "b", "bValue", "c", "c1"));
		b = Arguments.createArguments(CollectionUtils.createMap("q", "q", "b", "bValue", "c", "c2"));

		assertFalse("equalsIgnoring failed", a.equalsIgnoring(b, CollectionUtils.createSet("c")));

		a = Arguments.createArguments(CollectionUtils.createMap("a", "aValue", "b", "bValue", "c", "c1"));
		b = Arguments.createArguments(CollectionUtils.createMap("q", "q", "b", "bValue", "c", "c2"));

		// Ignoring a, c and q leaves only b=bValue on both sides; an ignored key may appear on
		// just one side.
		assertTrue("equalsIgnoring failed", a.equalsIgnoring(b, CollectionUtils.createSet("a", "c", "q")));

		a = Arguments.createArguments(Collections.<String, String>emptyMap());
		b = Arguments.createArguments(CollectionUtils.createMap("q", "q", "b", "bValue", "c", "c2"));

		// Against the empty instance, ignoring a and b still leaves q and c unmatched.
		assertFalse("equalsIgnoring failed", a.equalsIgnoring(b, CollectionUtils.createSet("a", "b")));

		// Ignoring every key the other side holds makes the empty instance match it.
		assertTrue("equalsIgnoring failed", a.equalsIgnoring(b, CollectionUtils.createSet("q", "b", "c")));
	}

	/**
	 * Method getArgument
	 */
	@SuppressWarnings("unchecked")
	@Test
	public final void testGetArgument() {

		Map<String, String> basis = new HashMap<String, String>();

		basis.put("a", "aValue");
		basis.put("b", "bValue");

		Arguments arguments = Arguments.createArguments(basis);

		assertEquals("Wrong value for a;", "aValue", arguments.getArgument("a"));
		assertEquals("Wrong value for b;", "bValue", arguments.getArgument("b"));
		// A name that was never put returns null from getArgument rather than throwing.
		assertNull("Wrong value for c;", arguments.getArgument("c"));
	}

	/**
	 * Method checkRequiredArgumentsSupplied
	 * @throws DataMgmtException
	 */
	@Test
	public final void testCheckRequiredArgumentsSupplied1() throws DataMgmtException {


		Map<String, String> basis = new HashMap<String, String>();

		basis.put("a", "");
		basis.put("b", "bValue");

		Arguments arguments = Arguments.createArguments(basis);

		Map<String, Argument> definedArguments = new HashMap<String, Argument>();

		definedArguments.put("a",new ProcedureArgument("a", DataType.STRING, null, false, false));
		definedArguments.put("b",new ProcedureArgument("b", DataType.STRING, null, true, false));

		// a is empty but its definition is not flagged (fourth ProcedureArgument argument false);
		// b is flagged and holds bValue. The check must complete without an exception.
		arguments.checkRequiredArgumentsSupplied(definedArguments);
	}

	@Test(expected=DataMgmtException.class)
	public final void testCheckRequiredArgumentsSupplied2() throws DataMgmtException {


		Map<String, String> basis = new HashMap<String, String>();

		basis.put("a", "aValue");

		Arguments arguments = Arguments.createArguments(basis);

		Map<String, Argument> definedArguments = new HashMap<String, Argument>();

		definedArguments.put("a",new ProcedureArgument("a", DataType.STRING, null, false, false));
		definedArguments.put("b",new ProcedureArgument("b", DataType.STRING, null, true, false));

		// b is flagged but absent from the supplied values, so DataMgmtException is expected.
		arguments.checkRequiredArgumentsSupplied(definedArguments);
	}

	@Test(expected=DataMgmtException.class)
	public final void testCheckRequiredArgumentsSupplied3() throws DataMgmtException {


		Map<String, String> basis = new HashMap<String, String>();

		basis.put("a", "aValue");
		basis.put("b", "");

		Arguments arguments = Arguments.createArguments(basis);

		Map<String, Argument> definedArguments = new HashMap<String, Argument>();

		definedArguments.put("a",new ProcedureArgument("a", DataType.STRING, null, false, false));
		definedArguments.put("b",new ProcedureArgument("b", DataType.STRING, null, true, false));

		// b is present but empty, and an empty string for a flagged argument must also raise
		// DataMgmtException.
		arguments.checkRequiredArgumentsSupplied(definedArguments);
	}

	@Test
	public final void testCheckRequiredArgumentsSupplied4() throws DataMgmtException {


		Map<String, String> basis = new HashMap<String, String>();

		basis.put("b", "bValue");

		Arguments arguments = Arguments.createArguments(basis);

		Map<String, Argument> definedArguments = new HashMap<String, Argument>();

		definedArguments.put("a",new ProcedureArgument("a", DataType.STRING, null, false, false));
		definedArguments.put("b",new ProcedureArgument("b", DataType.STRING, null, true, false));

		// An unflagged argument may be missing entirely: only b is supplied and the check passes.
		arguments.checkRequiredArgumentsSupplied(definedArguments);
	}

	/**
	 * Class TestArgument
	 */
	static class TestArgument implements Argument {
		private final String name;
		/**
		 * getDefaultValue and getValue both return this field, and setValue replaces it, so
		 * setting a value also changes the default this object reports.
		 */
		private String value;
		private final boolean required;
		/**
		 * Taken from pCheckForSQLInjection and only reported back by isCheckedForSQLInjection;
		 * every construction in these tests passes false.
		 */
		private final boolean checkedForSQLInjection;

		/**
		 * Constructor for TestArgument.
		 * @param name
		 * @param value
		 */
		public TestArgument(String name, String value, boolean required, boolean pCheckForSQLInjection) {
			super();
			this.name = name;
			this.value = value;
			this.required = required;
			this.checkedForSQLInjection = pCheckForSQLInjection;
		}

		/**
		 * @see com.raldaro.adk.runtime.collector.Argument#getDataType()
		 */
		@Override
		public DataType getDataType() {
			// The type is fixed to STRING whatever the name or value.
			return DataType.STRING;
		}

		/**
		 * @see com.raldaro.adk.runtime.collector.Argument#getDataTypeAsInt()
		 */
		@Override
		public int getDataTypeAsInt() {
			// The integer form is the ordinal of the STRING enum constant, so it stays consistent
			// with getDataType.
			return DataType.STRING.ordinal();
		}

		/**
		 * @see com.raldaro.adk.runtime.collector.Argument#getDefaultValue()
		 */
		@Override
		public String getDefaultValue() {
			return value;
		}

		/**
		 * @see com.raldaro.adk.runtime.collector.Argument#getName()
		 */
		@Override
		public String getName() {
			return name;
		}

		/**
		 * @see com.raldaro.adk.runtime.collector.Argument#getValue()
		 */
		@Override
		public String getValue() {
			return value;
		}

		/**
		 * @see com.raldaro.adk.runtime.collector.Argument#isRequired()
		 */
		@Override
		public boolean isRequired() {
			return required;
		}

		/**
		 * @see com.raldaro.adk.runtime.collector.Argument#setValue(java.lang.String)
		 */
		@Override
		public void setValue(String argumentValue) {
			// Overwrites the single value field, so the default returned by getDefaultValue
			// changes with it.
			value = argumentValue;
		}

		@Override
		public String possiblyCheckForSQLInjection(String valueToCheck) {
			return null;
		}

		@Override
		public boolean isCheckedForSQLInjection() {
			return checkedForSQLInjection;
		}
	}
}
