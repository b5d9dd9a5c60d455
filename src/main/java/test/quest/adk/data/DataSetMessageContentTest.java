/*
 * Checks the XML that DataSetMessageContent writes for the columns added to it. Each test builds
 * an empty content, adds a LONG column and a second column, then compares getXML with a
 * hand-written document after cleanString has stripped spaces and line breaks from both. The
 * second test fills a string column with every character code from 0 to 33, plus &, < and >, and
 * checks how each character is written into the v element.
 */
package test.quest.adk.data;

import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataSetMessageContent;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.I18NColumnImpl;
import com.raldaro.adk.data.column.LongColumnImpl;
import com.raldaro.adk.util.i18n.I18n;

import org.junit.Assert;
import org.junit.Test;

public class DataSetMessageContentTest {

    private DataSetMessageContent tdsmc;

    /**
     * Removes line breaks and spaces so that the strings can be compared
     * regardless of formatting.
     */
    private String cleanString(String toClean) {
        // Spaces are removed everywhere, including inside values and between attributes, so the
        // comparison cannot tell whether a value contained spaces.
        String rtnVal = toClean.replaceAll("\n", "");
        rtnVal = rtnVal.replaceAll("\r", "");
        rtnVal = rtnVal.replaceAll(" ", "");
        return rtnVal;
    }

    @Test
    public void testAddColumn() {

        // Only the first column is expected to carry a t attribute; 8 is the tn number the data
        // tests use for LONG columns.
        String tExpected = "<ADK.Data>" + "<c n=\"TestColumn\" tn=\"8\" t=\"1\">" + "<v>1</v>" + "</c>"
                + "<c n=\"TestColumn2\" tn=\"8\">" + "<v>2</v>" + "</c>" + "</ADK.Data>";
        Column tCol = new LongColumnImpl("TestColumn", 1L, Long.valueOf(1L));
        tdsmc = new DataSetMessageContent(null, false);
        // Columns are added under their names, and the expected XML lists them in the order they
        // were added.
        tdsmc.addColumn("TestColumn", tCol);
        Column tCol2 = new LongColumnImpl("TestColumn2", 2L, Long.valueOf(2L));
        tdsmc.addColumn("TestColumn2", tCol2);

        String text = tdsmc.getXML().toString();

        Assert.assertEquals("Data message content was not as expected after adding columns", cleanString(tExpected),
                cleanString(text));
    }

    @Test
    public void testAddNaughtyStringData() {
        // Initialized before the I18N column is built and written.
        I18n.getInstance().initialize();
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
        value.append('\n');
        value.append((char) 11);
        value.append((char) 12);
        value.append('\r');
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
        value.append(((char) 33));
        value.append((char) 38);
        value.append((char) 60);
        value.append((char) 62);

        // Expected encoding: tab and newline kept, carriage return as a character reference, other
        // control characters dropped, markup characters escaped. cleanString strips the newline
        // and space from both sides, so the compared value is tab, &#xD;, !, &amp;, &lt;, &gt;.
        StringBuilder encodedVal = new StringBuilder();
        encodedVal.append('\t');
        encodedVal.append('\n');
        encodedVal.append("&#xD;");
        encodedVal.append("!");
        encodedVal.append("&amp;");
        encodedVal.append("&lt;");
        encodedVal.append("&gt;");

        // The type number comes from DataType rather than a literal, so the expected text follows
        // the enum.
        String tExpected = "<ADK.Data>" + "<c n=\"TestColumn\" tn=\"8\" t=\"1\">" + "<v>1</v>" + "</c>"
                + "<c n=\"TestColumn2\" tn=\"" + DataType.I18N_STRING.getNumber() + "\">" + "<v>"
                + encodedVal.toString() + "</v>" + "</c>" + "</ADK.Data>";
        Column tCol = new LongColumnImpl("TestColumn", 1L, Long.valueOf(1L));
        tdsmc = new DataSetMessageContent(null, false);
        tdsmc.addColumn("TestColumn", tCol);
        // Timestamp 2, holding the raw control-character string as its value.
        Column tCol2 = new I18NColumnImpl("TestColumn2", 2L, value.toString());
        tdsmc.addColumn("TestColumn2", tCol2);

        String text = tdsmc.getXML().toString();

        Assert.assertEquals("Data message content was not as expected after adding columns", cleanString(tExpected),
                cleanString(text));

    }
}
