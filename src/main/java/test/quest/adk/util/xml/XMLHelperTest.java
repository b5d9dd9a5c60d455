/*
 * Unit tests for XMLHelper and EnhancedElement, built on MockBaseClass, that state the expected
 * behaviour as assertions. The tests cover entity encoding and decoding, removal of disallowed
 * control characters, moving attributes, properties, arguments, values and columns between JDOM
 * elements and maps, merging two element trees, parsing built strings, deep equality, and
 * size-bounded serialization. The concurrency test builds every config file on its own thread,
 * twice over. A shared Semaphore tracks completion: each builder takes a permit in its constructor
 * and gives it back when run ends, and the test then waits to take all permits back. A main method
 * runs an encoding comparison outside JUnit.
 */
package test.quest.adk.util.xml;

import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.data.store.playback.PlaybackAlarmTable;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.xml.EnhancedElement;
import com.raldaro.adk.util.xml.XMLHelper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * Tests XMLHelper
 *
 */
public class XMLHelperTest extends MockBaseClass {

	/*****************************
	 * Test utility methods
	 *****************************/

	/**
	 * Tests XMLHelper methods
	 * encodeXMLEntities
	 * decodeXMLEntities
	 */
	@Test
	public void testEncoding() {
		// The source is a block of XML markup with double-quoted attributes, so the test passes
		// only if every character that encodeXMLEntities rewrites is restored exactly by
		// decodeXMLEntities.
		String original = getTestString3();
		String encoded = XMLHelper.encodeXMLEntities(original);

		// Decode what was encoded.
		String decoded = XMLHelper.decodeXMLEntities(encoded);

		// Make sure the results are what was encoded.
		assertEquals("Decoded string differs from original", original, decoded);
	}

	/**
	 * The timeout makes the test fail instead of hanging if the two-argument decode does not
	 * return within five seconds on an ampersand that starts no entity.
	 */
	@Test(timeout = 5000)
	public void testDecodeUntilCosherLoneAmpersand() {
		assertEquals("Lone ampersand must be kept", "& Co", XMLHelper.decodeXMLEntities("& Co", true));
	}

	@Test
	public void test_stripBadXMLChars()	{
		// Appends every character from 0 to 33 in order; only tab (9), line feed (10), carriage
		// return (13), space (32) and '!' (33) are expected to survive, since XML 1.0 allows no
		// other character below 32.
		StringBuilder value = new StringBuilder();
		value.append((char) 0);
		value.append((char) 1);
		value.append((char) 2);
		value.append((char) 3);
		value.append((char) 4);
		value.append((char) 5);
		value.append((char) 6);
		value.append((char) 7);
		value.append((char) 8);
		value.append((char) 9);
		value.append((char) 10);
		value.append((char) 11);
		value.append((char) 12);
		value.append((char) 13);
		value.append((char) 14);
		value.append((char) 15);
		value.append((char) 16);
		value.append((char) 17);
		value.append((char) 18);
		value.append((char) 19);
		value.append((char) 20);
		value.append((char) 21);
		value.append((char) 22);
		value.append((char) 23);
		value.append((char) 24);
		value.append((char) 25);
		value.append((char) 26);
		value.append((char) 27);
		value.append((char) 28);
		value.append((char) 29);
		value.append((char) 30);
		value.append((char) 31);
		value.append((char) 32);
		value.append((char) 33);
		// Survivors are expected in their original relative order, so stripping must drop
		// characters without reordering the rest.
		StringBuilder strippedValue = new StringBuilder();
		strippedValue.append((char) 9);
		strippedValue.append((char) 10);
		strippedValue.append((char) 13);
		strippedValue.append((char) 32);
		strippedValue.append((char) 33);
		assertEquals("Did not strip characters as expected.", strippedValue.toString(), XMLHelper.stripBadXMLChars(value.toString()));

		// Input with nothing to strip must come back unchanged.
		String okText = "Nothing to strip";
		assertEquals("Stripped characters unexpectedly.", okText, XMLHelper.stripBadXMLChars(okText));
	}

	/*****************************
	 * Test extractor functions
	 *****************************/

	@Test
	@SuppressWarnings("unchecked")
	public void testExtractAttributes() {
		Element elt = new Element("temp");

		// Add some attributes
		elt.setAttribute("Name1", "Value1");
		elt.setAttribute("Name2", "Value2");

		// Extract attributes
		Map<String, String> props = new HashMap<String, String>();
		// extractAttributes fills the caller's map keyed by attribute name; exactly two entries
		// are expected, and a name that was never set must map to null.
		XMLHelper.extractAttributes(props, elt);

		// Check results
		assertEquals("Wrong number of attributes", Integer.valueOf(2), Integer.valueOf(props.size()));
		assertEquals("Value1", props.get("Name1"));
		assertEquals("Value2", props.get("Name2"));
		assertNull(props.get("Dummy"));

		// Now lets populate
		elt = new Element("temp");
		// The map filled above is written onto a fresh element, so this half checks that
		// populateAttributes reverses extractAttributes.
		XMLHelper.populateAttributes(props, elt);

		// Check results
		assertEquals("Wrong number of attributes", Integer.valueOf(2), Integer.valueOf(elt.getAttributes().size()));
		assertEquals("Value1", elt.getAttributeValue("Name1"));
		assertEquals("Value2", elt.getAttributeValue("Name2"));
	}


	@Test
	@SuppressWarnings("unchecked")
	public void testExtractProperties() {
		Element elt = new Element("temp");
		Element propsElt = new Element("properties");
		elt.addContent(propsElt);

		// Builds temp/properties/property, with the key in the name attribute and the value as
		// element text, which is the layout all three extraction calls below must read.
		Element value = new Element("property");
		value.setAttribute("name", "Name1");
		value.setText("Value1");
		propsElt.addContent(value);

		value = new Element("property");
		value.setAttribute("name", "Name2");
		value.setText("Value2");
		propsElt.addContent(value);

		// Extract attributes
		Map<String, String> props = XMLHelper.extractProperties(elt);

		// Check results
		assertEquals("Wrong number of attributes", Integer.valueOf(2), Integer.valueOf(props.size()));
		assertEquals("Value1", props.get("Name1"));
		assertEquals("Value2", props.get("Name2"));
		assertNull("Dummy property was not null", props.get("Dummy"));

		// This form is given the properties element itself and the child name, and returns a new
		// map.
		props = XMLHelper.extractNameValuePairs(propsElt, "property");

		// Check results
		assertEquals("Wrong number of attributes", Integer.valueOf(2), Integer.valueOf(props.size()));
		assertEquals("Value1", props.get("Name1"));
		assertEquals("Value2", props.get("Name2"));
		assertNull("Dummy property was not null", props.get("Dummy"));

		props.clear();
		// This form fills the supplied map, cleared first so leftovers cannot hide a missing pair,
		// and is given the outer element plus both the container and child names.
		XMLHelper.extractNameValuePairs(props, elt, "properties", "property");

		// Check results
		assertEquals("Wrong number of attributes", Integer.valueOf(2), Integer.valueOf(props.size()));
		assertEquals("Value1", props.get("Name1"));
		assertEquals("Value2", props.get("Name2"));
		assertNull("Dummy property was not null", props.get("Dummy"));
	}

	@Test
	public void testPopulateProperties() {
		Map<String, String> props = new HashMap<String, String>();
		props.put("Name1", "Value1");
		props.put("Name2", "Value2");

		Element elt = new Element("temp");
		XMLHelper.populateProperties(props, elt);

		List<Element> children = CollectionUtils.cast(elt.getChildren(), Element.class);
		assertEquals("Wrong number of properties", Integer.valueOf(2), Integer.valueOf(children.size()));
		// HashMap iteration order is unspecified, so children are checked by their name attribute
		// rather than by position.
		for (int i = 0; i < children.size(); i++) {
			Element e = children.get(i);
			assertEquals("property", e.getName());
			// The name is trimmed before comparison, so padding around the attribute value would
			// not fail the test.
			String name = e.getAttributeValue("name").trim();
			if (name.equals("Name1")) {
				assertEquals("Value1", e.getText());
			} else if (name.equals("Name2")) {
				assertEquals("Value2", e.getText());
			} else {
				// Any child whose name is neither expected key fails the test.
				assertTrue(false);
			}
		}
	}

	@Test
	public void testExtractArgumentValues() {
		// One map is reused across all three calls, so the first two calls must add nothing for
		// the final count of 2 to hold.
		Map<String, String> results = new LinkedHashMap<String, String>();
		Element el = new Element("tmp");

		// Element does not have children properties
		XMLHelper.extractArgumentValues(results, el);
		// No arguments child at all must leave the map empty.
		assertEquals("Wrong number of arguments", Integer.valueOf(0), Integer.valueOf(results.size()));

		// Element does not have arguments
		Element argumentsEl = new Element("arguments");
		el.addContent(argumentsEl);
		// An arguments child with no argument children must also add nothing.
		XMLHelper.extractArgumentValues(results, el);
		assertEquals(Integer.valueOf(0), Integer.valueOf(results.size()));

		// Element has arguments
		Element argEl = new Element("argument");
		argEl.setAttribute("name", "simple");
		argEl.setText("text1");
		argumentsEl.addContent(argEl);

		// The second argument has no text of its own, only three value children, and must be read
		// as an array.
		argEl = new Element("argument");
		argEl.setAttribute("name", "array");
		argumentsEl.addContent(argEl);

		// Assign array
		Element valueEl = new Element("value");
		valueEl.setText("1");
		argEl.addContent(valueEl);

		valueEl = new Element("value");
		valueEl.setText("2");
		argEl.addContent(valueEl);

		valueEl = new Element("value");
		valueEl.setText("3");
		argEl.addContent(valueEl);

		// The simple argument maps to its text, and the array argument maps to its values joined
		// with ", " (1, 2, 3 gives "1, 2, 3").
		XMLHelper.extractArgumentValues(results, el);
		assertEquals("Number or <argument> elements should equal 2", Integer.valueOf(2), Integer.valueOf(results.size()));
		assertEquals("text1", results.get("simple"));

		// Array values are joined into a single string
		Object valueObject = results.get("array");

		assertNotNull(valueObject);
		assertTrue(valueObject instanceof String);
		String values = (String) valueObject;
		assertEquals(values, "1, 2, 3");
	}

	@Test
	public void testExtractValues() {
		// An element with text but no value children must yield null, not an empty array.
		Element el = new Element("tmp");
		el.setText("dummy");
		String[] values = XMLHelper.extractValues(el);
		assertNull("Values not null", values);

		// Element has arguments
		Element valueEl = new Element("value");
		valueEl.setText("1");
		el.addContent(valueEl);

		valueEl = new Element("value");
		valueEl.setText("2");
		el.addContent(valueEl);

		valueEl = new Element("value");
		valueEl.setText("3");
		el.addContent(valueEl);

		// Values are expected in document order.
		values = XMLHelper.extractValues(el);
		assertEquals("Wrong number of values", Integer.valueOf(3), Integer.valueOf(values.length));

		assertEquals("1", values[0]);
		assertEquals("2", values[1]);
		assertEquals("3", values[2]);

	}

	@Test
	public void testExtractSingleValueColumns() {
		Element dataset = new Element("dataset");
		// An empty dataset must still yield a map, not null.
		Map<String, String> columns = XMLHelper.extractSingleValueColumns(dataset);
		assertNotNull("empty column map is null", columns);
		// Adds one c element per enum column, named in attribute n with a single v child whose
		// text is the same column name, so each map value can be checked against its own key.
		for(PlaybackAlarmTable.PlaybackAlarmColumn col : PlaybackAlarmTable.PlaybackAlarmColumn.values()) {
			Element column = new Element("c");
			column.setAttribute("n", col.getColumnName());
			dataset.addContent(column);
			Element value = new Element("v");
			value.setText(col.getColumnName());
			column.addContent(value);
		}
		columns = XMLHelper.extractSingleValueColumns(dataset);
		assertNotNull("populated column map is null", columns);
		// Equal sizes also require the enum's column names to be distinct, since a repeated name
		// would collapse into one map key.
		assertEquals("column map has number of values", PlaybackAlarmTable.PlaybackAlarmColumn.values().length, columns.size());
		for(PlaybackAlarmTable.PlaybackAlarmColumn col : PlaybackAlarmTable.PlaybackAlarmColumn.values()) {
			assertTrue("column map is missing status column: " + col.getColumnName(), columns.containsKey(col.getColumnName()));
			assertEquals("column map has wrong value for status column: " + col.getColumnName(), col.getColumnName(), columns.get(col.getColumnName()));
		}
	}

	/**
	 * Tests XMLHelper.mergeDocuments with and without replacement.
	 */
	@Test
	public void testMergeDocuments() throws Exception {
		// Construct some dummy source document roots.
		String sourceXML = "<source>"
				+ "<parent name='error' attr2='attr2'>"
				+ "<child1 name='child1'><grandkids><gk1/><gk2/></grandkids></child1>"
				+ "<child2 name='error'/>"
				+ "</parent>"
				+ "</source>";
		// XMLHelper.parse returns the root element of the parsed string, so getChild below looks
		// directly under source and target.
		Element source = XMLHelper.parse(sourceXML);

		String targetXML = "<target>"
				+ "<parent name='parent'>"
				+ "<child1/>"
				+ "<child2 name='child2'/>"
				+ "</parent>"
				+ "</target>";
		Element target = XMLHelper.parse(targetXML);

		// Check the merge results.
		XMLHelper.mergeDocuments(target, source, false);

		// After a merge without replacement, existing target attributes win (parent keeps name
		// 'parent'), attributes missing in the target are added (attr2, child1's name), and
		// missing children are copied in (grandkids with both gk1 and gk2).
		Element parent = target.getChild("parent");
		assertNotNull("parent is missing from target document", parent);
		String name = parent.getAttribute("name").getValue();
		assertEquals("parent name was overwritten by source element", "parent", name);
		assertNotNull("attr2 was not added to parent", parent.getAttribute("attr2"));

		Element child1 = parent.getChild("child1");
		assertNotNull("child1 is missing from parent in target document", child1);
		name = child1.getAttribute("name").getValue();
		assertEquals("child1's name not updated in target document", "child1", name);
		Element grandkids = child1.getChild("grandkids");
		assertNotNull("grandkids are missing from child1 in target document", grandkids);
		assertEquals("seem to have mislaid some grandkids", Integer.valueOf(2), Integer.valueOf(grandkids.getChildren().size()));

		Element child2 = parent.getChild("child2");
		assertNotNull("child2 is missing from parent in target document", child2);
		assertEquals("child2's name was overwritten by source element", "child2", child2.getName());

		// Do the same operation but told to replace.
		source = XMLHelper.parse(sourceXML);
		target = XMLHelper.parse(targetXML);
		// Both trees are reparsed so the first merge leaves no trace; the roles are swapped and
		// replacement is on, so target's content overwrites source.
		XMLHelper.mergeDocuments(source, target, true);

		parent = source.getChild("parent");
		name = parent.getAttribute("name").getValue();
		// With replacement, parent's name becomes 'parent' instead of 'error'.
		assertEquals("parent name was not overwritten by source element", "parent", name);

		child1 = parent.getChild("child1");
		assertNotNull("child1 is missing from parent in source document", child1);
		// child1 is replaced by target's empty child1, so its grandkids must be gone.
		assertEquals("child1 not overwritten - still has children", Integer.valueOf(0), Integer.valueOf(child1.getChildren().size()));

		child2 = parent.getChild("child2");
		assertNotNull("child2 is missing from parent in source document", child2);
		assertEquals("child2 name not overwritten by source element", "child2", child2.getAttribute("name").getValue());
	}

	/**
	 * Tests XMLHelper.build(StringBuffer)
	 */
	@Test
	public void testParsingEncodedCharacters() {
		// Counts failures from two independent builds; both must parse for the count to stay 0.
		int numExceptions = 0;

		try {
			StringBuffer buf = new StringBuffer("<ADKMessage>");
			// Test string 1 holds <, > and &, which must be escaped to parse as element text.
			buf.append(XMLHelper.encodeXMLEntities(getTestString1()));
			buf.append("</ADKMessage>");
			XMLHelper.build(buf);
		} catch (Exception ie) {
			numExceptions++;
		}

		try {
			StringBuffer buf = new StringBuffer("<ADKMessage>");
			// Test string 2 holds a newline, two tabs and three NUL characters; NUL is not a legal
			// XML 1.0 character, yet the build must still succeed.
			buf.append(XMLHelper.encodeXMLEntities(getTestString2()));
			buf.append("</ADKMessage>");
			Document doc = XMLHelper.build(buf);

			// The root element is fetched only to confirm the document can be used; the value is
			// discarded.
			doc.getRootElement();
		} catch (Exception ie) {
			numExceptions++;
		}

		assertEquals(Integer.valueOf(0), Integer.valueOf(numExceptions));
	}
	
	@Test
	public void testToString() throws Exception {
		// createChildElement returns the new child, so the chain builds root/One/Two.
		EnhancedElement root = new EnhancedElement("root");
		EnhancedElement oneElement = root.createChildElement("One");
		// '<' in an attribute, the literal text "&amp;" as a value, and markup-like text with a
		// double quote must all be escaped by toNiceString; the test passes if build raises no
		// exception.
		oneElement.setAttribute("a", "44<55");
		oneElement.setAttribute("b", "&amp;");
		EnhancedElement twoElement = oneElement.createChildElement("Two");
		twoElement.setText("Is this <allowed> or not!!\"");

		// Attribute values containing < and a literal "&amp;", and text containing markup, must
		// serialize into a form that parses again.
		XMLHelper.build(XMLHelper.toNiceString(root));
	}
	
	
	/**
	 * This test creates several XMLBuilders.  Each XMLBuilder parses a
	 * config file on its own thread.  The test ensures that each background 
	 * thread finds no XML parsing errors when using the ADK APIs.
	 */
	
	protected static int cntCreated = 0;
	/**
	 * Each config file is built this many times, one thread per build.
	 */
	private static final int RUN_COUNT = 2;
	
	/**
	 * The constructor takes one permit on the creating thread and run releases it in finally, so
	 * the semaphore tracks how many builders are still unfinished.
	 */
	private static class TestXMLBuilder implements Runnable {
		protected File srcFile;
		protected String caughtError = null;
		/**
		 * Ids come from a static counter bumped in the field initializer; all builders are
		 * constructed on the test thread, so the increments happen one after another, and the
		 * counter carries over between runs in one JVM.
		 */
		private int id = ++cntCreated;
		private final Semaphore finishedSemaphore;
	
		/**
		 * @param srcFile - File to test.
		 * @param pFinishedSemaphore - Test concurrency control mechanism.
		 * Expected to have the same number of permits as there are builders
		 * @throws InterruptedException
		 */
		public TestXMLBuilder(File srcFile, Semaphore pFinishedSemaphore) throws InterruptedException {
			this.srcFile = srcFile;
			finishedSemaphore = pFinishedSemaphore;

			// The permit is taken before the thread starts; if run took it instead, the test's
			// tryAcquire could grab every permit before any worker began.
			finishedSemaphore.acquire();
		}
		
		@Override
		public void run() {
			try {
				// Any exception is recorded rather than rethrown, because an exception on a worker
				// thread would not fail the JUnit test.
				XMLHelper.build(srcFile, false);
			} catch (Exception e) {
				System.err.println("[" + padID(id, 3) + "] failed: " + e.getMessage());
				this.caughtError = e.getMessage();
			} finally {
				// Releasing in finally returns the permit on failure too; without it a failed
				// build would make the test wait the full 60 seconds and fail on the timeout.
				finishedSemaphore.release();
			}
		}	

		/**
		 * Left-pads with spaces up to len, e.g. id 7 with len 3 gives "  7"; an id already len
		 * digits or longer is returned as is, e.g. "1234".
		 */
		private static String padID(int id, int len) {
			StringBuffer sb = new StringBuffer(len);
				sb.append(id);
				
			while(sb.length() < len) {
				sb.insert(0, " ");
			}
			return sb.toString();
		}

	}
	
	/**
	 * Config files excluded from the synchronization test.
	 */
	private static final String[] FILES_TO_IGNORE = 
		new String[]{
		"technologies.xml",
		"historicalarchiveconfiguration.xml",
	};

	@Test
	@SuppressWarnings("unchecked")
	public void testSynchronization() throws Exception {

		
		// Entries whose keys equal a name in FILES_TO_IGNORE are removed from the map through its
		// key view.
		Map<String, File> cfgFiles = FileUtils.getConfigFiles(new FileUtils.ExtensionFileFilter(".xml"));
		cfgFiles.keySet().removeAll(Arrays.asList(FILES_TO_IGNORE));
		// For example, 10 remaining files give 20 builders, and the semaphore starts with 20
		// permits, which the constructors take one by one.
		int numberOfBuilders = cfgFiles.size() * RUN_COUNT;
		Semaphore finishedSemaphore = new Semaphore(numberOfBuilders);
		
		TestXMLBuilder[] builders = new TestXMLBuilder[numberOfBuilders];

		int counter = 0;
		for (int ic = 0; ic < RUN_COUNT; ic++) {
			for (File file : cfgFiles.values()) {
				builders[counter] = new TestXMLBuilder(file, finishedSemaphore);
				
				// Each thread starts as soon as its builder exists, so builds of the same file
				// from both rounds can overlap.
				Thread t = new Thread(builders[counter]);
				t.start();
				counter++;
			}
		}
	
		// Taking all permits back succeeds only after every run has released its permit; with no
		// config files the count is 0 and the call returns true at once.
		assertTrue("Not all builders finished within the time limit", 
				finishedSemaphore.tryAcquire(numberOfBuilders, 60L, TimeUnit.SECONDS));

		for(TestXMLBuilder builder: builders) {
			if(builder != null) {
				// The assertion message carries the file name and the worker's exception message.
				assertNull("Builder for file " + builder.srcFile.getName() + " failed\n" + builder.caughtError, builder.caughtError);
			}
		}
	}

	/*
	 * Element name test data
	 */
	public static final String[] ELEMENT_NAME_TEST_DATA = { 
		"localhost (host)",
		"10.20.5.192",
		"host01.prod,corp.example"
	};

	/**
	 * Tests XMLHelper.deepEquals()
	 */
	@Test
	public void testDeepEquals() {
		Element e1 = new Element("elementName");
		Element e2 = new Element("otherElementName");

		// Check element names.
		assertFalse("elements with different names should not be equal", XMLHelper.deepEquals(e1, e2));
		e2 = new Element("elementName");
		assertTrue("elements with same names should be equal", XMLHelper.deepEquals(e1, e2));

		// Check text
		e1.setText("\n");
		// By default a whitespace-only text ("\n" against none) is ignored; passing false as the
		// third argument makes it a difference.
		assertTrue("text whitespace should be ignored by default", XMLHelper.deepEquals(e1, e2));
		assertFalse("text whitespace should not be ignored on request", XMLHelper.deepEquals(e1, e2, false));
		e2.setText(e1.getText());
		assertTrue("text whitespace should be ignored by default", XMLHelper.deepEquals(e1, e2));
		assertTrue("text whitespace should be tested on request", XMLHelper.deepEquals(e1, e2, false));

		e1.setText("element text");
		e2.setText("other element text");
		assertFalse("elements with different text should not be equal", XMLHelper.deepEquals(e1, e2));
		e2.setText(e1.getText());
		assertTrue("elements with same text should be equal", XMLHelper.deepEquals(e1, e2));

		// Check attributes
		e1.setAttribute("attributeName", "attributeValue");
		// One attribute on one side only must make the elements unequal; the next steps check a
		// differing name and then a differing value.
		assertFalse("elements with different attribute counts should not be equal", XMLHelper.deepEquals(e1, e2));
		e2.setAttribute("otherAttributeName", "attributeValue");
		assertFalse("elements with different attribute names should not be equal", XMLHelper.deepEquals(e1, e2));
		e2.removeAttribute("otherAttributeName");
		e2.setAttribute("attributeName", "otherAttributeValue");
		assertFalse("elements with different attribute values should not be equal", XMLHelper.deepEquals(e1, e2));
		e2.setAttribute("attributeName", "attributeValue");
		assertTrue("elements with same attributes should be equal", XMLHelper.deepEquals(e1, e2));

		// Check children
		Element e1Child1 = new Element("elementChildName");
		e1.addContent(e1Child1);
		// An extra child makes the content counts differ; a child of another name makes the
		// content itself differ.
		assertFalse("elements with different content counts should not be equal", XMLHelper.deepEquals(e1, e2));

		Element e2Child1 = new Element("otherElementChildName");
		e2.addContent(e2Child1);
		assertFalse("elements with different content should not be equal", XMLHelper.deepEquals(e1, e2));

		e2.removeContent(e2Child1);
		e2Child1 = new Element(e1Child1.getName());
		e2.addContent(e2Child1);
		// Equal children by name and attributes make the parents equal again.
		assertTrue("elements with same content should be equal", XMLHelper.deepEquals(e1, e2));

		// Check child attributes
		e1Child1.setAttribute("childAttributeName", "childAttributeValue");
		assertFalse("elements with different content attributes should not be equal", XMLHelper.deepEquals(e1, e2));
		e2Child1.setAttribute("childAttributeName", "childAttributeValue");
		assertTrue("elements with same content attributes should be equal", XMLHelper.deepEquals(e1, e2));

		// Check multiple children - even order
		Element e1Child2 = new Element("elementChildName");
		e1.addContent(e1Child2);
		Element e2Child2 = new Element("elementChildName");
		e2.addContent(e2Child2);
		// Two children each, with the attribute on the first child of both, are equal.
		assertTrue("elements with same content should be equal", XMLHelper.deepEquals(e1, e2));

		// Check multiple children - uneven order
		e2Child1.removeAttribute("childAttributeName");
		e2Child2.setAttribute("childAttributeName", "childAttributeValue");
		// Moving the attribute from e2's first child to its second must still compare equal, so
		// children are expected to match regardless of their order.
		assertTrue("elements with same content should be equal", XMLHelper.deepEquals(e1, e2));

		// Check multiple children - uneven order - difference
		e2Child1.setAttribute("childAttributeName", "other child attribute value");

		// After this step e1's children carry (value, none, other) and e2's carry (other, value,
		// none): the same set in a different order, so equality is expected. The mickeyMouse
		// attribute added next exists only on e1Child3, and the call that names it in the trailing
		// arguments must ignore it.
		Element e1Child3 = new Element("elementChildName");
		e1Child3.setAttribute("childAttributeName", "other child attribute value");
		e1.addContent(e1Child3);

		Element e2Child3 = new Element("elementChildName");
		e2.addContent(e2Child3);

		assertTrue("elements with same content should be equal", XMLHelper.deepEquals(e1, e2));

		// Add an attribute present on one side only
		e1Child3.setAttribute("mickeyMouse", "a mouse");

		// Exclude the attribute by suppling a name.
		assertTrue("elements with same content should be equal", XMLHelper.deepEquals(e1, e2, true, null, "mickeyMouse"));
	}

	@Test(expected = ADKRuntimeException.class)
	public void testToLimitedSizeString1() throws IOException {
		// Two empty children under root must not fit in 40 characters, so toBoundedString is
		// expected to throw ADKRuntimeException.
		EnhancedElement test1 = new EnhancedElement("root");
		test1.createChildElement("of_all_evil");
		test1.createChildElement("and_then_some");
		XMLHelper.toBoundedString(test1, 40);
	}

	@Test
	public void testToLimitedSizeString2() throws IOException {
		EnhancedElement test1 = new EnhancedElement("root");
		test1.createChildElement("of_all_evil");
		test1.createChildElement("and_then_some");
		// The same tree must fit in 55 characters, and the result is checked against that limit.
		String result = XMLHelper.toBoundedString(test1, 55);
		assertTrue("", result.length() <= 55);
	}

	@Test(expected = ADKRuntimeException.class)
	public void testToLimitedSizeString3() throws IOException {
		EnhancedElement test1 = new EnhancedElement("root");
		EnhancedElement childElement1 = test1.createChildElement("of_all_evil");
		// Adding one attribute to the tree that fitted in 55 must make the same limit fail with
		// ADKRuntimeException.
		childElement1.setAttribute("bad", true);
		test1.createChildElement("and_then_some");
		XMLHelper.toBoundedString(test1, 55);
	}

	/**
	 * Runs the encoding comparison directly, outside JUnit; no timing is recorded in code.
	 */
	public static void main(String[] args) {
		XMLHelperTest t = new XMLHelperTest();
		t.encodePerformanceTester();
	}

	private void encodePerformanceTester() {
		// 100000 copies of the 34-character short string give a 3,400,000-character long string.
		int count = 100000;

		String shortString = "<ADK.Property>value</ADK.Property>";
		String longString = buildEncodeTestingString(shortString, count);

		String result1 = XMLHelper.encodeXMLEntities(longString);
		// Comparing against a plain <-and-> replacement holds only because the input has no &,
		// quotes or other characters needing entities.
		String result2 = longString.replaceAll("<", "&lt;").replaceAll(">", "&gt;");

		assertEquals(result1, result2);

		String result3 = null;

		// Each loop repeats the same short encode 100000 times; only the last results are kept and
		// compared.
		for (int i = 0; i < count; i++) {
			result3 = XMLHelper.encodeXMLEntities(shortString);
		}

		String result4 = null;

		for (int i = 0; i < count; i++) {
			result4 = shortString.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
		}

		assertEquals(result3, result4);
	}

	private String buildEncodeTestingString(String s, int count) {
		// Capacity is preset to the final length, e.g. 34 * 100000 = 3,400,000, so the buffer
		// never has to grow while appending.
		StringBuffer sb = new StringBuffer(s.length() * count);

		for (int i = 0; i < count; i++) {
			sb.append(s);
		}
		return sb.toString();
	}

	private String getTestString1() {
		// Holds all three characters that must be escaped in element text.
		return "This is a test with <, >, &";
	}

	private String getTestString2() {
		// Mixes legal whitespace with NUL characters, which XML 1.0 does not allow.
		StringBuffer buf = new StringBuffer();
		buf.append("This is a test with some unusual chars: ");
		buf.append('\n');
		buf.append('\t');
		buf.append('\t');
		buf.append('\0');
		buf.append('\0');
		buf.append('\0');
		buf.append(" :some more text");
		return buf.toString();
	}

	private String getTestString3() {
		// A nested package/connection/property tree with many double-quoted attributes and some
		// text content, used as the encode/decode round-trip input.
		String xml =
			"<package background=\"true\" name=\"Windows\">"
				+ "<connection name=\"WindowsPerfConnection\">"
				+ "<property encryptStyle=\"DISK\" encrypted=\"false\" name=\"username\" protected=\"false\"/>"
				+ "<property encryptStyle=\"MEMORY\" encrypted=\"true\" name=\"password\" protected=\"false\"/>"
				+ "<property encryptStyle=\"DISK\" encrypted=\"false\" name=\"maxconnections\" protected=\"false\">1</property>"
				+ "<property encryptStyle=\"DISK\" encrypted=\"false\" name=\"availabilitypool\" protected=\"false\">true</property>"
				+ "</connection>"
				+ "<connection name=\"WindowsWMIConnection\">"
				+ "<property encryptStyle=\"DISK\" encrypted=\"false\" name=\"username\" protected=\"false\"/>"
				+ "<property encryptStyle=\"MEMORY\" encrypted=\"true\" name=\"password\" protected=\"false\"/>"
				+ "<property encryptStyle=\"DISK\" encrypted=\"false\" name=\"maxconnections\" protected=\"false\">1</property>"
				+ "<property encryptStyle=\"DISK\" encrypted=\"false\" name=\"availabilitypool\" protected=\"false\">true</property>"
				+ "</connection>"
				+ "</package>";
		return xml;
	}
}
