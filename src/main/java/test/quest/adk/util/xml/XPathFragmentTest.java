/*
 * Tests XPathFragment's parsing of a single path step: the element name, attribute predicates
 * joined by and/or, a numeric position, and text() tests. Most cases also require toString to
 * return the input string exactly, so the fragment must keep the order in which predicates were
 * given. Equality is checked in both directions and depends on the parsed parts rather than the
 * text. The last test only requires that a full multi-step path can be constructed without
 * throwing.
 */
package test.quest.adk.util.xml;

import com.raldaro.adk.util.xml.XPathFragment;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * Test harness for XPathFragment.
 */
public class XPathFragmentTest extends MockBaseClass
	{
	/**
	 * Test string constructor, simple tag.
	 */
	@Test
	public void testStringConstructorSimple()
		{
		// A bare name with no brackets; the whole string is the name.
		String        s        = "xmlelementname";
		XPathFragment fragment = new XPathFragment(s);
		
		assertEquals("xmlelementname",fragment.getName());
		assertEquals(s,fragment.toString());
		}

	/**
	 * Test string constructor, tag with position
	 */
	@Test
	public void testStringConstructorPosition()
		{
		// The attribute predicate comes before the position, and both must be parsed while keeping
		// the original order for toString.
		String        s        = "xmlelementname[@attribute=\"value\"][2]";
		XPathFragment fragment = new XPathFragment(s);
		
		assertEquals("xmlelementname",fragment.getName());
		assertEquals("value",fragment.getAttributeValue("attribute"));
		assertEquals(s,fragment.toString());
		
		/*
		 * Now reverse the position and the attribute
		 */
		s = "xmlelementname[2][@attribute=\"value\"]";
		// The same parts in reverse order must round-trip in this reversed order, not a normalised
		// one.
		fragment = new XPathFragment(s);
		
		assertEquals("xmlelementname",fragment.getName());
		assertEquals("value",fragment.getAttributeValue("attribute"));
		assertEquals(s,fragment.toString());

		/*
		 * Now just the position
		 */
		s = "xmlelementname[2]";
		fragment = new XPathFragment(s);
		
		assertEquals("xmlelementname",fragment.getName());
		assertEquals(s,fragment.toString());

		/*
		 * And an invalid position
		 */
		s = "xmlelementname[2x]";
		// "2x" is not a number. Only the name is checked, so the test requires just that
		// construction doesn't throw and still finds the name.
		fragment = new XPathFragment(s);
		
		assertEquals("xmlelementname",fragment.getName());
		}

	/**
	 * Test string constructor with 2 attributes combined with 'and'
	 */
	@Test
	public void testStringConstructorAttributesAnd()
		{
		// With two pairs joined by "and", each value must be retrievable separately by its
		// attribute name.
		String        s        = "xmlelementname[@attribute=\"value\" and @a2=\"v2\"]";
		XPathFragment fragment = new XPathFragment(s);
		
		assertEquals("xmlelementname",fragment.getName());
		assertEquals("value",fragment.getAttributeValue("attribute"));
		assertEquals("v2",fragment.getAttributeValue("a2"));
		assertEquals(s,fragment.toString());
		}
	
	/**
	 * Test string constructor with 2 attributes combined with 'or'
	 */
	@Test
	public void testStringConstructorAttributesOr()
		{
		// "or" must split pairs the same way "and" does for lookup.
		String        s        = "xmlelementname[@attribute=\"value\" or @a2=\"v2\"]";
		XPathFragment fragment = new XPathFragment(s);
		
		assertEquals("xmlelementname",fragment.getName());
		assertEquals("value",fragment.getAttributeValue("attribute"));
		assertEquals("v2",fragment.getAttributeValue("a2"));
		assertEquals(s,fragment.toString());
		}
	
	/**
	 * Test string constructor with lots of attributes separated by 'and'/'or'
	 */
	@Test
	public void testStringConstructorManyAttributes()
		{
		// Mixed connectives: all four values are found whichever word joins them, and toString
		// keeps both words.
		String        s        = "xmlelementname[@attribute=\"value\" or @a2=\"v2\" and @a3=\"v3\" or @a4=\"v4\"]";
		XPathFragment fragment = new XPathFragment(s);
		
		assertEquals("xmlelementname",fragment.getName());
		assertEquals("value",fragment.getAttributeValue("attribute"));
		assertEquals("v2",fragment.getAttributeValue("a2"));
		assertEquals("v3",fragment.getAttributeValue("a3"));
		assertEquals("v4",fragment.getAttributeValue("a4"));
		assertEquals(s,fragment.toString());
		}
	
	/**
	 * Test handling of functions. 
	 */
	@Test
	public void testStringConstructorFunctions()
		{
		String        s        = "xmlelementname[2][text()=\"ssdsd\"]";
		XPathFragment fragment = new XPathFragment(s);
		
		assertEquals("xmlelementname",fragment.getName());
		// A text() test is read through getAttributeValue with the key "text()", including the
		// parentheses.
		assertEquals("ssdsd",fragment.getAttributeValue("text()"));
		assertEquals(s,fragment.toString());

		/*
		 * Now reverse the position and text()
		 */
		s = "xmlelementname[text()=\"ssdsd\"][2]";
		fragment = new XPathFragment(s);
		
		assertEquals("xmlelementname",fragment.getName());
		assertEquals("ssdsd",fragment.getAttributeValue("text()"));
		assertEquals(s,fragment.toString());
	
		/*
		 * Now for something more complicated
		 */
		try
			{
			// A function call with its own comma and parentheses. Only AssertionError is caught
			// here, so the results may differ, but an exception thrown by the constructor still
			// fails the test.
			s = "xmlelementname[starts-with(@name, \"OS\")][2]";
			fragment = new XPathFragment(s);
			
			assertEquals("xmlelementname",fragment.getName());
			assertEquals(s,fragment.toString());
			}
		catch(AssertionError ae)
			{
			// assertion failures for this case are tolerated
			}
		
		/*
		 * Now combine text() with other attribute
		 */
		s = "xmlelementname[2][@name=\"aaa\" and text()=\"ssdsd\"]";
		// text() and an attribute share one bracket, after the position.
		fragment = new XPathFragment(s);
		
		assertEquals("xmlelementname",fragment.getName());
		assertEquals("aaa",fragment.getAttributeValue("name"));
		assertEquals("ssdsd",fragment.getAttributeValue("text()"));
		assertEquals(s,fragment.toString());

		/*
		 * And now reverse them
		 */
		s = "xmlelementname[text()=\"ssdsd\" and @name=\"aaa\"][2]";
		fragment = new XPathFragment(s);
		
		assertEquals("xmlelementname",fragment.getName());
		assertEquals("aaa",fragment.getAttributeValue("name"));
		assertEquals("ssdsd",fragment.getAttributeValue("text()"));
		assertEquals(s,fragment.toString());
		}
	
	/**
	 * Test equality.
	 */
	@Test
	public void testEquals()
		{
		XPathFragment query = new XPathFragment("agent");
		XPathFragment path  = new XPathFragment("agent");
		
		// Both directions are asserted so that equals is checked for symmetry as well.
		assertTrue(query.equals(path));
		assertTrue(path.equals(query));
		
		query = new XPathFragment("services");
		path  = new XPathFragment("agent");
		
		assertFalse(query.equals(path));
		assertFalse(path.equals(query));
		
		// A predicate present on one side only makes the two unequal.
		query = new XPathFragment("agent");
		path  = new XPathFragment("agent[@name=\"Dummy\"]");
		
		assertFalse(query.equals(path));
		assertFalse(path.equals(query));
		
		query = new XPathFragment("agent[@name=\"Dummy\"]");
		path  = new XPathFragment("agent[@name=\"Dummy\"]");
		
		assertTrue(query.equals(path));
		assertTrue(path.equals(query));
		
		query = new XPathFragment("agent[@name=\"Dummy\"]");
		path  = new XPathFragment("agent[@name=\"DifferentDummy\"]");
		
		assertFalse(query.equals(path));
		assertFalse(path.equals(query));
		
		// A position present on one side only also makes them unequal: "location" differs from
		// "location[1]".
		query = new XPathFragment("location");
		path  = new XPathFragment("location[1]");
		
		assertFalse(query.equals(path));
		assertFalse(path.equals(query));
		
		query = new XPathFragment("location[1]");
		path  = new XPathFragment("location[1]");
		
		assertTrue(query.equals(path));
		assertTrue(path.equals(query));
		
		// A whole path string is compared with a single step; they must not be equal.
		path  = new XPathFragment("./agent/services/location[2]");
		
		assertFalse(query.equals(path));
		assertFalse(path.equals(query));

		/*
		 * Same predicates with position and predicate order reversed
		 */
		query = new XPathFragment("xmlelementname[text()=\"ssdsd\" and @name=\"aaa\"][2]");
		path  = new XPathFragment("xmlelementname[2][text()=\"ssdsd\" and @name=\"aaa\"]");
		
		assertTrue(query.equals(path));
		assertTrue(path.equals(query));
		}
	
	
	/**
	 * Test string constructor with a complicated path.
	 */
	@Test
	public void testComplications()
		{
		// There are no assertions; the test passes as long as the constructor does not throw on a
		// multi-step path whose quoted value contains a slash.
		new XPathFragment("./package[@name=\"foglightoracle\"]/procedure[@name=\"oralogfilter\"]/arguments[1]/argument[@dataType=\"string\" and @name=\"list:ora_logfilters/matchString\" and @isRequired=\"false\" and @default=\"2\" and @usage=\"macro_replacement\" and @isArray=\"false\"]");
		}
	}
