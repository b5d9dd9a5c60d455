/*
 * Checks two helpers of Utils against known outputs. Utils.encode must agree with
 * URLEncoder.encode using UTF-8, both for text that needs no escaping and for text that does.
 * Utils.prepareQuery must leave a single-line query unchanged and join newline-separated lines
 * with '&'. A line with no '=' must be dropped from the output. Each test turns any thrown
 * exception into a failure carrying the exception text.
 */
package test.quest.adk.runtime.collector.oop;

import com.raldaro.adk.runtime.collector.oop.Utils;

import java.net.URLEncoder;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class UtilsTest extends MockBaseClass {

    @Test
    public void testEncode() {
        try {
            // Letters only, so neither encoder changes it and all three strings must match.
            String origStr = "Hello";
            String uniqueStr = Utils.encode(origStr);
            String urlStr = URLEncoder.encode(origStr, "UTF-8");
            assertEquals("Encoded string should be equal to original:", origStr, uniqueStr);
            assertEquals("Encoded string should be equal to original:", origStr, urlStr);
            assertEquals("Encoded string should be equal to original:", uniqueStr, urlStr);

            // URLEncoder turns the space into '+' and '!' into "%21", giving "Hello+World%21";
            // Utils.encode must produce the same.
            origStr = "Hello World!";
            uniqueStr = Utils.encode(origStr);
            urlStr = URLEncoder.encode(origStr, "UTF-8");
            assertFalse("Encoded string should not be equal to original:", origStr.equals(uniqueStr));
            assertFalse("Encoded string should not be equal to original:", origStr.equals(urlStr));
            assertEquals("Encoded strings should be equal:", uniqueStr, urlStr);
        } catch (Exception ex) {
            fail(ex.toString());
        }
    }

    @Test
    public void testPrepareQuery() {
        try {
            String origStr = "trace";
            String uniqueStr = Utils.prepareQuery(origStr);
            assertEquals("Prepared query should be equal to original:", origStr, uniqueStr);

            // One newline between two parts; the expected result replaces it with '&'.
            origStr = "trace\nspid=51";
            uniqueStr = Utils.prepareQuery(origStr);
            String urlStr = "trace&spid=51";
            assertFalse("Prepared query should not be equal to original:", origStr.equals(uniqueStr));
            assertFalse("Prepared query should not be equal to original:", origStr.equals(urlStr));
            assertEquals("Prepared queries should be equal:", uniqueStr, urlStr);

            // The final "emptyParam" line has no '=' and is absent from the expected string.
            // Spaces and '%' inside values are kept as-is rather than escaped.
            origStr = "trace" + "\n" + "filters=0, 35, 0, %Foo%" + "\n" + "events=SQL:BatchCompleted, RPC:Completed" + "\n" + "emptyParam";
            uniqueStr = Utils.prepareQuery(origStr);
            urlStr = "trace&filters=0, 35, 0, %Foo%&events=SQL:BatchCompleted, RPC:Completed";
            assertFalse("Prepared query should not be equal to original:", origStr.equals(uniqueStr));
            assertFalse("Prepared query should not be equal to original:", origStr.equals(urlStr));
            assertEquals("Prepared queries should be equal:", uniqueStr, urlStr);
        } catch (Exception ex) {
            fail(ex.toString());
        }
    }
}
