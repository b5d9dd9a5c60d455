/*
 * Checks that XPathFactory splits a multi-step path into one fragment per element step and keeps
 * each step's element name in order.
 */
package test.quest.adk.util.xml;

import com.raldaro.adk.util.xml.XPathFactory;
import com.raldaro.adk.util.xml.XPathFragment;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * Test harness for XPathFactory 
 */
public class XPathFactoryTest extends MockBaseClass
	{
	/**
	 * Test handling of complicated XPaths
	 * @throws Exception if an error occurred
	 */
	@Test
	public void testComplications() throws Exception
		{
		// The last predicate's quoted value contains a slash. The expected count of 4 shows that
		// this slash does not start a new step and that the leading "./" yields no fragment.
		XPathFragment[] frags = XPathFactory.getFragments("./package[@name=\"foglightoracle\"]/procedure[@name=\"oralogfilter\"]/arguments[1]/argument[@dataType=\"string\" and @name=\"list:ora_logfilters/matchString\" and @isRequired=\"false\" and @default=\"2\" and @usage=\"macro_replacement\" and @isArray=\"false\"]");
		assertEquals(4,frags.length);
					 
		assertEquals("package", frags[0].getName());
		assertEquals("procedure", frags[1].getName());
		assertEquals("arguments", frags[2].getName());
		assertEquals("argument", frags[3].getName());
		}
	}
