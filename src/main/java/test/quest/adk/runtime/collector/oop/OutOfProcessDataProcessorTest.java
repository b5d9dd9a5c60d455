/*
 * Checks how the out-of-process data processor parses an XML reply stream into a status and column
 * values. Static helpers build replies with jdom and turn them into streams: a success reply with
 * result zero and a table of columns, a failure reply with a code and message, and broken replies
 * missing or garbling status fields. beforeClass turns the DATA table into a name-to-values map
 * once; before() then creates one mock Column and one jMock Sequence per name. The success test
 * expects each column to receive its values in order through addValueAndCoerce, and the failure
 * test expects the command to be left untouched.
 */
package test.quest.adk.runtime.collector.oop;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.oop.OutOfProcessCollectorErrorType;
import com.raldaro.adk.runtime.collector.oop.OutOfProcessDataProcessor;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.xml.XMLHelper;

import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jmock.Sequence;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

@SuppressWarnings("unchecked")
public class OutOfProcessDataProcessorTest extends MockBaseClass
{
    /**
     * Each row is one column: the first entry is its name and the rest are its values in order,
     * where null stands for a null value; Col6 holds a single null and Col7 no values, so its
     * column element in the reply has no children.
     */
    private static final String[][] DATA = {
        {"Col1", "Val11", "Val12", "Val13", "Val14", "Val15"},
        {"Col2", "Val21", "Val22", "Val23", "Val24", "Val25"},
        {"Col3", null, "Val32", null},
        {"Col4", null, "Val42", "Val43"},
        {"Col5", "Val51", null, "Val53"},
        {"Col6", null},
        {"Col7"}
    };
    
    /**
     * Filled once by beforeClass and shared by all tests; HashMap order sets the order of column
     * elements in the success reply, which the test does not depend on since each column has its
     * own sequence.
     */
    private static final Map<String, List<String>> data = new HashMap<String, List<String>>();
    
    /**
     * Builds an r root holding a status with res 0 and a data/table element with one c element per
     * column named by attribute n; a null value becomes an empty vn element and any other a v
     * element with that text, so Col3 becomes vn, v Val32, vn.
     */
    private static InputStream createSuccessStream(Map<String, List<String>> data)
    {
        Element elmRoot = new Element("r");
        Element elmStatus = new Element("status");
        elmRoot.addContent(elmStatus);
        elmStatus.setAttribute("res", "0");
        elmStatus.setAttribute("err", "3102");
        Element elmData = new Element("data");
        elmRoot.addContent(elmData);
        Element elmTable = new Element("table");
        elmData.addContent(elmTable);
        for (Map.Entry<String, List<String>> mapEntry : data.entrySet())
        {
            Element elmColumn = new Element("c");
            elmTable.addContent(elmColumn);
            elmColumn.setAttribute("n", mapEntry.getKey());
            for (String value : mapEntry.getValue())
            {
                if (value == null)
                {
                    elmColumn.addContent(new Element("vn"));
                }
                else
                {
                    Element elmValue = new Element("v");
                    elmValue.setText(value);
                    elmColumn.addContent(elmValue);
                }
            }
        }
        return toInputStream(elmRoot);
    }
    
    /**
     * The failure reply carries the code in res and the text in msg and has no data element;
     * testFailureReply passes an enum ordinal as the code, so the processor is expected to map res
     * back to the error type by ordinal.
     */
    private static InputStream createFailureStream(int errCode, String errMsg)
    {
        Element elmRoot = new Element("r");
        Element elmStatus = new Element("status");
        elmRoot.addContent(elmStatus);
        elmStatus.setAttribute("res", Integer.toString(errCode));
        elmStatus.setAttribute("msg", errMsg);
        elmStatus.setAttribute("err", "3102");
        return toInputStream(elmRoot);
    }
    
    /**
     * Each null argument leaves its attribute out and hasStatus false leaves out the whole status
     * element, letting testBrokenReply trigger one validation error at a time.
     */
    private static InputStream createBrokenStream(boolean hasStatus, String result, String errMsg, String err)
    {
        Element elmRoot = new Element("r");
        if (hasStatus)
        {
            Element elmStatus = new Element("status");
            elmRoot.addContent(elmStatus);
            if (result != null)
                elmStatus.setAttribute("res", result);
            if (errMsg != null)
                elmStatus.setAttribute("msg", errMsg);
            if (err != null)
                elmStatus.setAttribute("err", err);
        }
        return toInputStream(elmRoot);
    }
    
    private static InputStream toInputStream(Element elm)
    {
        // The element is rendered to a string by XMLHelper.toUglyString and wrapped in a stream
        // for the processor's constructor.
        return new StringBufferInputStream(XMLHelper.toUglyString(elm));
    }
    
    @BeforeClass
    public static void beforeClass()
    {
        for (String[] column : DATA)
        {
            // Skips rows with no name, so an empty row adds nothing to the map.
            if (column == null || column.length <= 0)
                continue;
            
            String name = column[0];
            final List<String> values = new ArrayList<String>();
            // Starts at index 1 to drop the name; for Col3 this yields null, Val32, null, keeping
            // nulls in place.
            for (int i = 1; i < column.length; i++)
            {
                values.add(column[i]);
            }
            data.put(name, values);
        }
    }
    
    /**
     * Field initializers run after the MockBaseClass constructor, so the context already exists;
     * JUnit creates a fresh test instance, and therefore fresh mocks and maps, for each test
     * method.
     */
    private Command command = context.mock(Command.class);
    private final Map<String, Column> columns = new HashMap<String, Column>();
    private final Map<String, Sequence> sequences = new HashMap<String, Sequence>();
    private OutOfProcessDataProcessor dataProcessor;
    
    @Before
    public void before()
    {
        for (String colName : data.keySet())
        {
            // Each mock is named after its column because jMock rejects two mocks of one type
            // under the same default name; the name also appears in failure messages.
            Column column = context.mock(Column.class, colName);
            columns.put(colName, column);
            
            // One sequence per column: values of a single column must arrive in order, while calls
            // for different columns may interleave.
            Sequence sequence = context.sequence(colName);
            sequences.put(colName, sequence);
        }
    }
    
    @Test
    public void testSuccessfulReply()
    {
        try
        {
            InputStream stream = createSuccessStream(data);
            dataProcessor = new OutOfProcessDataProcessor(stream);
            
            // Status res 0 yields OK, error type NONE and an empty message, all checked before any
            // column work.
            assertTrue("isOK() should return true:", dataProcessor.isOK());
            assertFalse("isError() should return false:", dataProcessor.isError());
            assertEquals("Invalid error type:", OutOfProcessCollectorErrorType.NONE, dataProcessor.getErrorType());
            assertTrue("Error message should be empty:", Strings.isNullOrEmpty(dataProcessor.getErrorMessage()));
            
            context.checking(new EnhancedExpectations()
            {{
                // getColumns is expected once and returns every mock, and column creation is
                // reported as disabled on every query.
                oneOf(command).getColumns();
                will(returnValue(columns.values()));
                
                allowing(command).isColumnCreationEnabled();
                retFalse();
                
                for (Map.Entry<String, Column> mapEntry : columns.entrySet())
                {
                    final String columnName = mapEntry.getKey();
                    Column column = mapEntry.getValue();
                    // Each column mock allows exactly one getName call.
                    oneOf(column).getName();
                    will(returnValue(columnName));
                    
                    List<String> values = data.get(columnName);
                    Sequence sequence = sequences.get(columnName);
                    for (String value : values)
                    {
                        // Nulls are expected too: a vn element must reach addValueAndCoerce as
                        // null in its place among the column's values, and Col7 gets no call at
                        // all.
                        oneOf(column).addValueAndCoerce(value);
                        inSequence(sequence);
                    }
                }
                
                // The processor may ask for this property any number of times and receives null.
                allowing(command).getProperty("CustomCounter");
                will(returnValue(null));
            }});
            
            // An unexpected or out-of-order call throws jMock's ExpectationError, an Error that
            // the catch for Exception below does not swallow.
            dataProcessor.processColumns(command);
        }
        catch (Exception ex)
        {
            fail(ex.toString()); // Fail the test
        }
    }

    @Test
    public void testFailureReply()
    {
        try
        {
            // Builds the code from CONNECTION_ERROR's ordinal, so the error-type assertion below
            // holds only if the processor maps res back to the enum that way.
            InputStream stream = createFailureStream(OutOfProcessCollectorErrorType.CONNECTION_ERROR.ordinal(), "Failed to connect");
            dataProcessor = new OutOfProcessDataProcessor(stream);
            
            assertTrue("isError() should return true:", dataProcessor.isError());
            assertFalse("isOK() should return false:", dataProcessor.isOK());
            assertEquals("Invalid error type:", OutOfProcessCollectorErrorType.CONNECTION_ERROR, dataProcessor.getErrorType());
            assertEquals("Invalid error message:", "Failed to connect", dataProcessor.getErrorMessage());
            
            // No expectations are set on command, so processColumns on an error reply must not
            // call it at all; any call would fail the test.
            dataProcessor.processColumns(command);
        }
        catch (Exception ex)
        {
            fail(ex.toString()); // Fail the test
        }
    }
    
    @Test
    public void testBrokenReply()
    {
        try
        {
            InputStream stream = null;

            try
            {
                // Neither "status" element is given:
                stream = createBrokenStream(false, null, null, null);
                dataProcessor = new OutOfProcessDataProcessor(stream);
                // fail throws an AssertionError, which escapes both this ADKException catch and
                // the outer Exception catch, so a reply that parses without complaint fails the
                // test.
                fail("ADKException should have being thrown for broken reply");
            }
            catch (ADKException adke)
            {
                assertEquals("Invalid error message:", "Element 'status' must be defined", adke.getMessage());
            }

            try
            {
                // "status" element is defined, but neither its "res" attribute is given:
                stream = createBrokenStream(true, null, null, null);
                dataProcessor = new OutOfProcessDataProcessor(stream);
                fail("ADKException should have being thrown for broken reply");
            }
            catch (ADKException adke)
            {
                assertEquals("Invalid error message:", "Element 'status' must define non-empty attribute 'res'", adke.getMessage());
            }

            try
            {
                // "status" element is defined and its "res" attribute is given in broken format:
                stream = createBrokenStream(true, "aaa", "some error text", "3102");
                // The rejected res text is echoed verbatim in the exception message.
                dataProcessor = new OutOfProcessDataProcessor(stream);
                fail("ADKException should have being thrown for broken reply");
            }
            catch (ADKException adke)
            {
                assertEquals("Invalid error message:", "Invalid result value: aaa", adke.getMessage());
            }

            try
            {
                // "status" element is defined and its "res" attribute is given, but no error message:
                stream = createBrokenStream(true, "1", null, "3102");
                // A res of 1 is a non-normal result, so a message becomes required; err is
                // supplied so that only the missing text is at fault.
                dataProcessor = new OutOfProcessDataProcessor(stream);
                fail("ADKException should have being thrown for broken reply");
            }
            catch (ADKException adke)
            {
                assertEquals("Invalid error message:", "Error text must be defined for non-normal reply", adke.getMessage());
            }

            try
            {
                // "status" element is defined and its "res" attribute is given, but no "err" attribute:
                stream = createBrokenStream(true, "1", "valid message", null);
                // With the text now present, validation reaches the err attribute and reports that
                // it is absent.
                dataProcessor = new OutOfProcessDataProcessor(stream);
                fail("ADKException should have being thrown for broken reply");
            }
            catch (ADKException adke)
            {
                assertEquals("Invalid error message:", "Element 'status' must define non-empty attribute 'err'", adke.getMessage());
            }

            try
            {
                // "status" element is defined, its "res" and "err" attributes are given, but "err" has a broken format:
                stream = createBrokenStream(true, "1", "valid message", "turkey");
                // err must parse as a number just as res does, and the bad value is echoed in the
                // message.
                dataProcessor = new OutOfProcessDataProcessor(stream);
                fail("ADKException should have being thrown for broken reply");
            }
            catch (ADKException adke)
            {
                assertEquals("Invalid error message:", "Invalid error code: turkey", adke.getMessage());
            }
        }
        catch (Exception ex)
        {
            // Catches only exceptions raised outside the expected ADKException paths, such as
            // while building the streams.
            fail(ex.toString()); // Fail the test
        }
    }
}
