/*
 * Unit tests for HistoricalDataTransformer that feed it a sequence of historical snapshot messages
 * and check the JSON it builds from them. Each test mocks DataService and HistoricalDataRetriever,
 * builds a transformer, and swaps in the mock retriever through the test accessor. It then passes
 * XML snapshots to consumeMessage in order and calls retrieveData. Finally it reads the "Data"
 * array from the accessor's JSON and checks each entry's Time and its Columns. The Check helper
 * and checkData match expected columns to JSON columns by name, so column order in the output does
 * not matter.
 */
package test.quest.adk.runtime.service.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.HistoricalDataRetriever;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.runtime.service.web.HistoricalDataTransformer;
import com.raldaro.adk.runtime.service.web.WebException;

import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Inherits mock(), checking(), the assertion methods and createList() from MockBaseClass, so each
 * test builds its own mock context with no shared fields.
 */
public class HistoricalDataTransformerTest extends MockBaseClass
   {
      /**
       * Keyed snapshots with no row limit: rows are matched by the key column, so a key missing
       * from a later snapshot comes out as a null row instead of being dropped.
       */
      @Test
      public void testHistoricalDataTransformer() throws ADKException
         {
            // Mocked so the transformer never touches a real data source; only the calls allowed
            // below may be made on it.
            final DataService dataService = mock(DataService.class);

            final HistoricalDataRetriever retriever = mock(HistoricalDataRetriever.class);

            // Uses allowing rather than exact counts, so the test passes however many times the
            // transformer makes these calls, including none.
            checking(new EnhancedExpectations()
               {
                  {
                     // Playback history is null here, so no history data takes part in the
                     // results.
                     allowing(dataService).getPlaybackHistory();
                     retNull();
                     allowing(retriever).toShortString();
                     ret("retriever");
                     // Any table identifier gets the same one-name column list; the output columns
                     // come from the XML snapshots, not from this list.
                     allowing(dataService).getTableColumnNames(withAny(Identifier.class));
                     ret(createList("col1"));
                     // Allowed with no return value, so the transformer can start retrieval on the
                     // mock while the snapshots are fed in by hand.
                     allowing(retriever).retrieveData();
                  }
               });

            // Only the last four positional arguments before the trailing flags differ across
            // tests: the second boolean enables the disconnected entry in the down-time test, and
            // the count 3 with "free" gives the ranked output in the Top tests.
            HistoricalDataTransformer hdt = new HistoricalDataTransformer(dataService, "me", "package", "procedure",
                  0L, System.currentTimeMillis(), false, false, 0, null, null, false, false);
            HistoricalDataTransformer.TestAccessor testAccessor = hdt.getTestAccessor();
            // Must come before any consumeMessage or retrieveData call so the transformer uses the
            // mock and not a retriever it builds itself.
            testAccessor.setHistoricalDataRetriever(retriever);
            // In each snapshot, n is the column name, t the timestamp that appears as Time, v a
            // value, and vn a null value; kc='true' marks "name" as the key column. The empty
            // _errorcode column never shows up in the output, which is why each entry expects only
            // three columns.
            hdt.consumeMessage(
                  createMessage("<ADK.Data>   <c n='_errorcode' t='1000' tn='11'/>   <c n='free' t='1000' tn='11'>         <v>100</v>                         <vn/>                              <v>300</v>                         <v>400</v>                      </c>                               <c n='used' t='1000' tn='11'>         <v>1</v>                           <v>2</v>                           <v>3</v>                           <v>4</v>                        </c>                               <c n='name' t='1000' tn='11' kc='true'>      <v>A</v>                           <v>B</v>                           <v>C</v>                           <v>D</v>                        </c>                            </ADK.Data>"));
            // The rows come in key order C, A, D and key B is missing. D's "used" is vn. This
            // checks both realignment and null handling.
            hdt.consumeMessage(
                  createMessage("<ADK.Data>   <c n='_errorcode' t='2000' tn='11'/>   <c n='used' t='2000' tn='11'>         <v>31</v>                          <v>11</v>                          <vn/>                           </c>                               <c n='name' t='2000' tn='11' kc='true'>      <v>C</v>                           <v>A</v>                           <v>D</v>                        </c>                               <c n='free' t='2000' tn='11'>         <v>301</v>                         <v>101</v>                         <v>401</v>                      </c>                            </ADK.Data>"));
            // Back to all four keys, in another column order, with no nulls; this should produce
            // no IsNull array at all.
            hdt.consumeMessage(
                  createMessage("<ADK.Data>   <c n='_errorcode' t='3000' tn='11'/>   <c n='name' t='3000' tn='11' kc='true'>      <v>A</v>                           <v>B</v>                           <v>C</v>                           <v>D</v>                        </c>                               <c n='free' t='3000' tn='11'>         <v>102</v>                         <v>202</v>                         <v>302</v>                         <v>402</v>                      </c>                               <c n='used' t='3000' tn='11'>         <v>12</v>                          <v>22</v>                          <v>32</v>                          <v>42</v>                       </c>                            </ADK.Data>"));
            // Called after all snapshots are consumed; the JSON is read from the accessor
            // afterwards, not from a return value.
            hdt.retrieveData();

            ObjectNode json = testAccessor.getJSON();
            // findValue searches the whole tree, so "Data" is found wherever it sits under the
            // root object.
            ArrayNode dataArray = (ArrayNode) json.findValue("Data");
            assertNotNull("expected a data array", dataArray);
            // One entry for each snapshot consumed, in the order they came in.
            assertEquals("Data array has wrong size:", 3, dataArray.size());

            JsonNode data = dataArray.get(0);
            assertNotNull("expected data", data);
            assertEquals("Data has wrong time:", 1000, data.get("Time").intValue());
            ArrayNode columnArray = (ArrayNode) data.findValue("Columns");
            assertNotNull("expected a column array", columnArray);
            assertEquals("Column array has wrong size:", 3, columnArray.size());
            // At 1000 the vn on the second "free" value becomes an empty string with IsNull true.
            // Values at null positions are not compared, so "" is only a placeholder.
            checkData(columnArray, new Check("free", new String[]
               { "100", "", "300", "400" }, new boolean[]
               { false, true, false, false }), new Check("used", new String[]
               { "1", "2", "3", "4" }, null), new Check("name", new String[]
               { "A", "B", "C", "D" }, null));

            JsonNode data1 = dataArray.get(1);
            assertNotNull("expected data", data1);
            assertEquals("Data has wrong time:", 2000, data1.get("Time").asLong());
            ArrayNode columnArray1 = (ArrayNode) data1.findValue("Columns");
            assertNotNull("expected a column array", columnArray1);
            assertEquals("Column array has wrong size:", 3, columnArray1.size());
            // At 2000 the output is back in A, B, C, D order. A gets 101 and 11 from the second
            // input row, and C gets 301 and 31 from the first. B, which the snapshot lacks, is
            // null in both value columns. D's "used" is null because of its vn.
            checkData(columnArray1, new Check("free", new String[]
               { "101", "", "301", "401" }, new boolean[]
               { false, true, false, false }), new Check("used", new String[]
               { "11", "", "31", "" }, new boolean[]
               { false, true, false, true }), new Check("name", new String[]
               { "A", "B", "C", "D" }, null));

            JsonNode data2 = dataArray.get(2);
            assertNotNull("expected data", data2);
            assertEquals("Data has wrong time:", 3000, data2.get("Time").asLong());
            ArrayNode columnArray2 = (ArrayNode) data2.findValue("Columns");
            assertNotNull("expected a column array", columnArray2);
            assertEquals("Column array has wrong size:", 3, columnArray2.size());
            // With no nulls anywhere in the 3000 snapshot, all three Checks pass null, so an
            // IsNull array in any column would fail the test.
            checkData(columnArray2, new Check("free", new String[]
               { "102", "202", "302", "402" }, null), new Check("used", new String[]
               { "12", "22", "32", "42" }, null), new Check("name", new String[]
               { "A", "B", "C", "D" }, null));
         }

      /**
       * Same snapshots as the keyed test, but the transformer is built with a limit of 3 rows
       * ranked on "free".
       */
      @Test
      public void testHistoricalDataTransformerTop() throws ADKException
         {
            final DataService dataService = mock(DataService.class);

            final HistoricalDataRetriever retriever = mock(HistoricalDataRetriever.class);

            checking(new EnhancedExpectations()
               {
                  {
                     allowing(dataService).getPlaybackHistory();
                     retNull();
                     allowing(dataService).getTableColumnNames(withAny(Identifier.class));
                     ret(createList("col1"));
                     allowing(retriever).retrieveData();
                     allowing(retriever).toShortString();
                     ret("retriever");
                  }
               });

            // The 3 and "free" are the only changes from the keyed test's constructor call.
            HistoricalDataTransformer hdt = new HistoricalDataTransformer(dataService, "me", "package", "procedure",
                  0L, System.currentTimeMillis(), false, false, 3, "free", null, false, false);
            HistoricalDataTransformer.TestAccessor testAccessor = hdt.getTestAccessor();
            testAccessor.setHistoricalDataRetriever(retriever);
            hdt.consumeMessage(
                  createMessage("<ADK.Data>   <c n='_errorcode' t='1000' tn='11'/>   <c n='free' t='1000' tn='11'>         <v>100</v>                         <vn/>                              <v>300</v>                         <v>400</v>                      </c>                               <c n='used' t='1000' tn='11'>         <v>1</v>                           <v>2</v>                           <v>3</v>                           <v>4</v>                        </c>                               <c n='name' t='1000' tn='11' kc='true'>      <v>A</v>                           <v>B</v>                           <v>C</v>                           <v>D</v>                        </c>                            </ADK.Data>"));
            hdt.consumeMessage(
                  createMessage("<ADK.Data>   <c n='_errorcode' t='2000' tn='11'/>   <c n='used' t='2000' tn='11'>         <v>31</v>                          <v>11</v>                          <vn/>                           </c>                               <c n='name' t='2000' tn='11' kc='true'>      <v>C</v>                           <v>A</v>                           <v>D</v>                        </c>                               <c n='free' t='2000' tn='11'>         <v>301</v>                         <v>101</v>                         <v>401</v>                      </c>                            </ADK.Data>"));
            hdt.consumeMessage(
                  createMessage("<ADK.Data>   <c n='_errorcode' t='3000' tn='11'/>   <c n='name' t='3000' tn='11' kc='true'>      <v>A</v>                           <v>B</v>                           <v>C</v>                           <v>D</v>                        </c>                               <c n='free' t='3000' tn='11'>         <v>102</v>                         <v>202</v>                         <v>302</v>                         <v>402</v>                      </c>                               <c n='used' t='3000' tn='11'>         <v>12</v>                          <v>22</v>                          <v>32</v>                          <v>42</v>                       </c>                            </ADK.Data>"));
            hdt.retrieveData();

            ObjectNode json = testAccessor.getJSON();
            ArrayNode dataArray = (ArrayNode) json.findValue("Data");
            assertNotNull("expected a data array", dataArray);
            assertEquals("Data array has wrong size:", 3, dataArray.size());

            JsonNode data = dataArray.get(0);
            assertNotNull("expected data", data);
            assertEquals("Data has wrong time:", 1000, data.get("Time").asLong());
            ArrayNode columnArray = (ArrayNode) data.findValue("Columns");
            assertNotNull("expected a column array", columnArray);
            assertEquals("Column array has wrong size:", 3, columnArray.size());
            // All three entries expect keys D, C, B in that order. These are the top three by
            // "free" in the 3000 snapshot (402, 302, 202). At 1000 they are not: B is null there
            // while A has 100, yet B is kept and A is left out.
            checkData(columnArray, new Check("free", new String[]
               { "400", "300", "" }, new boolean[]
               { false, false, true }), new Check("used", new String[]
               { "4", "3", "2" }, null), new Check("name", new String[]
               { "D", "C", "B" }, null));

            JsonNode data1 = dataArray.get(1);
            assertNotNull("expected data", data1);
            assertEquals("Data has wrong time:", 2000, data1.get("Time").asLong());
            ArrayNode columnArray1 = (ArrayNode) data1.findValue("Columns");
            assertNotNull("expected a column array", columnArray1);
            assertEquals("Column array has wrong size:", 3, columnArray1.size());
            // At 2000 the same D, C, B rows are kept even though B is absent and A, with 101, is
            // present. B shows as null in both value columns and D's "used" is null from its vn.
            checkData(columnArray1, new Check("free", new String[]
               { "401", "301", "" }, new boolean[]
               { false, false, true }), new Check("used", new String[]
               { "", "31", "" }, new boolean[]
               { true, false, true }), new Check("name", new String[]
               { "D", "C", "B" }, null));

            JsonNode data2 = dataArray.get(2);
            assertNotNull("expected data", data2);
            assertEquals("Data has wrong time:", 3000, data2.get("Time").asLong());
            ArrayNode columnArray2 = (ArrayNode) data2.findValue("Columns");
            assertNotNull("expected a column array", columnArray2);
            assertEquals("Column array has wrong size:", 3, columnArray2.size());
            // The 3000 snapshot, with no nulls, gives plain descending "free" values 402, 302, 202
            // for D, C, B.
            checkData(columnArray2, new Check("free", new String[]
               { "402", "302", "202" }, null), new Check("used", new String[]
               { "42", "32", "22" }, null), new Check("name", new String[]
               { "D", "C", "B" }, null));
         }

      /**
       * Snapshots with no kc attribute and a single row each, so rows are taken as they come with
       * no key matching.
       */
      @Test
      public void testHistoricalDataTransformerUnkeyed() throws ADKException
         {
            final DataService dataService = mock(DataService.class);

            final HistoricalDataRetriever retriever = mock(HistoricalDataRetriever.class);

            checking(new EnhancedExpectations()
               {
                  {
                     allowing(dataService).getPlaybackHistory();
                     retNull();
                     allowing(dataService).getTableColumnNames(withAny(Identifier.class));
                     ret(createList("col1"));
                     allowing(retriever).retrieveData();
                     allowing(retriever).toShortString();
                     ret("retriever");
                  }
               });

            HistoricalDataTransformer hdt = new HistoricalDataTransformer(dataService, "me", "package", "procedure",
                  0L, System.currentTimeMillis(), false, false, 0, null, null, false, false);
            HistoricalDataTransformer.TestAccessor testAccessor = hdt.getTestAccessor();
            testAccessor.setHistoricalDataRetriever(retriever);
            // One row per column and no key column. Each output entry should simply copy the
            // values of its own snapshot.
            hdt.consumeMessage(
                  createMessage("<ADK.Data>   <c n='_errorcode' t='1000' tn='11'/>   <c n='free' t='1000' tn='11'>         <v>100</v>                      </c>                               <c n='used' t='1000' tn='11'>         <v>1</v>                        </c>                               <c n='name' t='1000' tn='11'>      <v>A</v>                        </c>                            </ADK.Data>"));
            hdt.consumeMessage(
                  createMessage("<ADK.Data>   <c n='_errorcode' t='2000' tn='11'/>   <c n='used' t='2000' tn='11'>         <v>31</v>                       </c>                               <c n='name' t='2000' tn='11'>      <v>C</v>                        </c>                               <c n='free' t='2000' tn='11'>         <v>301</v>                      </c>                            </ADK.Data>"));
            // Here "free" holds vn, so the 3000 entry should report that one value as null.
            hdt.consumeMessage(
                  createMessage("<ADK.Data>   <c n='_errorcode' t='3000' tn='11'/>   <c n='name' t='3000' tn='11'>      <v>A</v>                        </c>                               <c n='free' t='3000' tn='11'>         <vn/>    >                      </c>                               <c n='used' t='3000' tn='11'>         <v>12</v>                       </c>                            </ADK.Data>"));
            hdt.retrieveData();

            ObjectNode json = testAccessor.getJSON();
            ArrayNode dataArray = (ArrayNode) json.findValue("Data");
            assertNotNull("expected a data array", dataArray);
            assertEquals("Data array has wrong size:", 3, dataArray.size());

            JsonNode data = dataArray.get(0);
            assertNotNull("expected data", data);
            assertEquals("Data has wrong time:", 1000, data.get("Time").asLong());
            ArrayNode columnArray = (ArrayNode) data.findValue("Columns");
            assertNotNull("expected a column array", columnArray);
            assertEquals("Column array has wrong size:", 3, columnArray.size());
            // A single-row snapshot with no nulls gives one-value columns with no IsNull array.
            checkData(columnArray, new Check("free", new String[]
               { "100" }, null), new Check("used", new String[]
               { "1" }, null), new Check("name", new String[]
               { "A" }, null));

            JsonNode data1 = dataArray.get(1);
            assertNotNull("expected data", data1);
            assertEquals("Data has wrong time:", 2000, data1.get("Time").asLong());
            ArrayNode columnArray1 = (ArrayNode) data1.findValue("Columns");
            assertNotNull("expected a column array", columnArray1);
            assertEquals("Column array has wrong size:", 3, columnArray1.size());
            checkData(columnArray1, new Check("free", new String[]
               { "301" }, null), new Check("used", new String[]
               { "31" }, null), new Check("name", new String[]
               { "C" }, null));

            JsonNode data2 = dataArray.get(2);
            assertNotNull("expected data", data2);
            assertEquals("Data has wrong time:", 3000, data2.get("Time").asLong());
            ArrayNode columnArray2 = (ArrayNode) data2.findValue("Columns");
            assertNotNull("expected a column array", columnArray2);
            assertEquals("Column array has wrong size:", 3, columnArray2.size());
            // The vn in "free" gives an IsNull array of one true value; "used" and "name" have no
            // nulls and so no IsNull array.
            checkData(columnArray2, new Check("free", new String[]
               { "" }, new boolean[]
               { true }), new Check("used", new String[]
               { "12" }, null), new Check("name", new String[]
               { "A" }, null));
         }

      /**
       * Like the unkeyed test, but with the second boolean constructor argument set to true and a
       * message with no XML placed between the 2000 and 3000 snapshots.
       */
      @Test
      public void testHistoricalDataTransformerUnkeyedWithDownTime() throws ADKException
         {
            final DataService dataService = mock(DataService.class);

            final HistoricalDataRetriever retriever = mock(HistoricalDataRetriever.class);

            checking(new EnhancedExpectations()
               {
                  {
                     allowing(dataService).getPlaybackHistory();
                     retNull();
                     allowing(dataService).getTableColumnNames(withAny(Identifier.class));
                     ret(createList("col1"));
                     allowing(retriever).retrieveData();
                     allowing(retriever).toShortString();
                     ret("retriever");
                  }
               });

            // The true in this boolean position is the only change from the unkeyed test's
            // constructor call. It is what turns the XML-less message into a disconnected entry.
            HistoricalDataTransformer hdt = new HistoricalDataTransformer(dataService, "me", "package", "procedure",
                  0L, System.currentTimeMillis(), false, true, 0, null, null, false, false);
            HistoricalDataTransformer.TestAccessor testAccessor = hdt.getTestAccessor();
            testAccessor.setHistoricalDataRetriever(retriever);
            hdt.consumeMessage(
                  createMessage("<ADK.Data>   <c n='_errorcode' t='1000' tn='11'/>   <c n='free' t='1000' tn='11'>         <v>100</v>                      </c>                               <c n='used' t='1000' tn='11'>         <v>1</v>                        </c>                               <c n='name' t='1000' tn='11'>      <v>A</v>                        </c>                            </ADK.Data>"));
            hdt.consumeMessage(
                  createMessage("<ADK.Data>   <c n='_errorcode' t='2000' tn='11'/>   <c n='used' t='2000' tn='11'>         <v>31</v>                       </c>                               <c n='name' t='2000' tn='11'>      <v>C</v>                        </c>                               <c n='free' t='2000' tn='11'>         <v>301</v>                      </c>                            </ADK.Data>"));

            // Built directly rather than through createMessage, so it has properties but no XML
            // payload.
            Message message = new Message(MessageType.HISTORICAL_SNAPSHOT);
            // The TimeStamp property is given as a string and comes back as the numeric Time 1500.
            message.setProperty("TimeStamp", "1500");
            message.setProperty("description", "Error message");
            // Consumed after the 2000 snapshot. The output keeps arrival order, so this entry sits
            // at index 2 even though 1500 is earlier than 2000.
            hdt.consumeMessage(message);

            hdt.consumeMessage(
                  createMessage("<ADK.Data>   <c n='_errorcode' t='3000' tn='11'/>   <c n='name' t='3000' tn='11'>      <v>A</v>                        </c>                               <c n='free' t='3000' tn='11'>         <vn/>    >                      </c>                               <c n='used' t='3000' tn='11'>         <v>12</v>                       </c>                            </ADK.Data>"));
            hdt.retrieveData();

            ObjectNode json = testAccessor.getJSON();
            ArrayNode dataArray = (ArrayNode) json.findValue("Data");
            assertNotNull("expected a data array", dataArray);
            // Four entries: three snapshots plus the one disconnected entry.
            assertEquals("Data array has wrong size:", 4, dataArray.size());

            JsonNode data = dataArray.get(0);
            assertNotNull("expected data", data);
            assertEquals("Data has wrong time:", 1000, data.get("Time").asLong());
            ArrayNode columnArray = (ArrayNode) data.findValue("Columns");
            assertNotNull("expected a column array", columnArray);
            assertEquals("Column array has wrong size:", 3, columnArray.size());
            checkData(columnArray, new Check("free", new String[]
               { "100" }, null), new Check("used", new String[]
               { "1" }, null), new Check("name", new String[]
               { "A" }, null));

            JsonNode data1 = dataArray.get(1);
            assertNotNull("expected data", data1);
            assertEquals("Data has wrong time:", 2000, data1.get("Time").asLong());
            ArrayNode columnArray1 = (ArrayNode) data1.findValue("Columns");
            assertNotNull("expected a column array", columnArray1);
            assertEquals("Column array has wrong size:", 3, columnArray1.size());
            checkData(columnArray1, new Check("free", new String[]
               { "301" }, null), new Check("used", new String[]
               { "31" }, null), new Check("name", new String[]
               { "C" }, null));

            JsonNode data2 = dataArray.get(2);
            assertNotNull("expected data", data2);
            assertEquals("Data has wrong time:", 1500, data2.get("Time").asLong());
            // The disconnected entry has no Columns at all. It carries the description text as
            // Message and a Disconnected flag instead.
            assertFalse("expected no column array", data2.has("Columns"));
            assertEquals("wrong message:", "Error message", data2.get("Message").asText());
            assertTrue("Expected DISCONNECTED to be true", data2.get("Disconnected").asBoolean());

            JsonNode data3 = dataArray.get(3);
            assertNotNull("expected data", data3);
            assertEquals("Data has wrong time:", 3000, data3.get("Time").asLong());
            ArrayNode columnArray2 = (ArrayNode) data3.findValue("Columns");
            assertNotNull("expected a column array", columnArray2);
            assertEquals("Column array has wrong size:", 3, columnArray2.size());
            checkData(columnArray2, new Check("free", new String[]
               { "" }, new boolean[]
               { true }), new Check("used", new String[]
               { "12" }, null), new Check("name", new String[]
               { "A" }, null));
         }

      /**
       * Asks for a top-3 ranking on "free" when no column is marked as a key, and expects
       * retrieveData to reject it.
       */
      @Test
      public void testHistoricalDataTransformerUnkeyedTop() throws ADKException
         {
            final DataService dataService = mock(DataService.class);

            final HistoricalDataRetriever retriever = mock(HistoricalDataRetriever.class);

            checking(new EnhancedExpectations()
               {
                  {
                     allowing(dataService).getPlaybackHistory();
                     retNull();
                     allowing(dataService).getTableColumnNames(withAny(Identifier.class));
                     ret(createList("col1"));
                     allowing(retriever).retrieveData();
                     allowing(retriever).toShortString();
                     ret("retriever");
                  }
               });

            // Same ranked settings as the keyed Top test. The only difference is in the snapshots,
            // which have no kc attribute.
            HistoricalDataTransformer hdt = new HistoricalDataTransformer(dataService, "me", "package", "procedure",
                  0L, System.currentTimeMillis(), false, false, 3, "free", null, false, false);
            HistoricalDataTransformer.TestAccessor testAccessor = hdt.getTestAccessor();
            testAccessor.setHistoricalDataRetriever(retriever);
            hdt.consumeMessage(
                  createMessage("<ADK.Data>   <c n='_errorcode' t='1000' tn='11'/>   <c n='free' t='1000' tn='11'>         <v>100</v>                      </c>                               <c n='used' t='1000' tn='11'>         <v>1</v>                        </c>                               <c n='name' t='1000' tn='11'>      <v>A</v>                        </c>                            </ADK.Data>"));
            hdt.consumeMessage(
                  createMessage("<ADK.Data>   <c n='_errorcode' t='2000' tn='11'/>   <c n='used' t='2000' tn='11'>         <v>31</v>                       </c>                               <c n='name' t='2000' tn='11'>      <v>C</v>                        </c>                               <c n='free' t='2000' tn='11'>         <v>301</v>                      </c>                            </ADK.Data>"));
            hdt.consumeMessage(
                  createMessage("<ADK.Data>   <c n='_errorcode' t='3000' tn='11'/>   <c n='name' t='3000' tn='11'>      <v>A</v>                        </c>                               <c n='free' t='3000' tn='11'>         <vn/>    >                      </c>                               <c n='used' t='3000' tn='11'>         <v>12</v>                       </c>                            </ADK.Data>"));

            // Consuming the unkeyed snapshots succeeds. The failure is expected only once
            // retrieveData is called.
            try
               {
                  hdt.retrieveData();
                  // Reached only if retrieveData returns normally, which fails the test.
                  fail("Expected retrieveData() to thrown an exception");
               }
            catch (WebException webException)
               {
                  // The exception carries an HTTP status. 400 is the status the rejected ranking
                  // is expected to report.
                  assertEquals("Exception has wrong code:", 400, webException.getHttpErrorNumber());
               }
         }

      /**
       * Holds the expected name, values and null flags for one output column, and checks a JSON
       * column against them when the names match.
       */
      class Check
         {
            private String name;

            private String[] values;

            /**
             * One flag per value. A null array means the column must have no IsNull array at all,
             * not that every value is non-null.
             */
            private boolean[] nulls;

            /**
             * Set the first time this Check matches a column. Because checkData stops at the first
             * match, it only trips if the same Check object is used in a later match.
             */
            private boolean checked = false;

            public Check(String pName, String[] pValues, boolean[] pNulls)
               {
                  name = pName;
                  values = pValues;
                  nulls = pNulls;
               }

            /**
             * Returns false without asserting when the name differs, so checkData can try this
             * Check against every column until one matches. It returns true only after all
             * assertions on the matching column pass.
             */
            public boolean check(JsonNode column)
               {
                  // Compared ignoring case, so "Free" in the JSON would still match a Check for
                  // "free".
                  String nameInColumn = column.get("Name").asText();
                  if (!nameInColumn.equalsIgnoreCase(name))
                     {
                        return false;
                     }
                  assertFalse("Column " + name + " exists more than once", checked);
                  checked = true;
                  ArrayNode valueArray = (ArrayNode) column.findValue("Value");
                  assertNotNull("expected a value array", valueArray);
                  // Length is checked before the loop, so the loop below can index valueArray
                  // without running past its end.
                  assertEquals("In " + name + " value has wrong size:", values.length, valueArray.size());
                  ArrayNode isNullArray = null;
                  // IsNull is optional in the output, so its absence is kept as null instead of
                  // being read with findValue.
                  if (column.has("IsNull"))
                     {
                        isNullArray = (ArrayNode) column.findValue("IsNull");
                     }
                  // The expected and actual presence of IsNull must agree both ways: no flags
                  // expected means no array, and flags expected means an array.
                  if (nulls == null)
                     {
                        assertNull("expected no IsNull array", isNullArray);
                     }
                  else
                     {
                        assertNotNull("expected an IsNull array", isNullArray);
                     }
                  // Loops over the expected values, which has the same length as the output after
                  // the size check above.
                  for (int i = 0; i < values.length; i++)
                     {
                        if (nulls == null)
                           {
                              assertEquals("Value " + i + " has wrong value:", values[i], valueArray.get(i).asText());
                           }
                        else
                           {
                              // When flags are given, each position's null flag is checked before
                              // its value.
                              assertEquals("IsNull " + i + " has wrong value:", nulls[i],
                                    isNullArray.get(i).asBoolean());
                              // Values at null positions are skipped, so the empty strings in the
                              // expected arrays are never compared.
                              if (!nulls[i])
                                 {
                                    assertEquals("Value " + i + " has wrong value:", values[i], valueArray.get(i)
                                          .asText());
                                 }
                           }
                     }
                  // A true return tells checkData this Check found and verified its column.
                  return true;
               }
         }

      /**
       * Verifies that the output has exactly one column for each Check and that each Check finds a
       * column by name, whatever the column order.
       */
      private void checkData(ArrayNode columnArray, Check... checks)
         {
            // Fails early when the output has extra or missing columns, before any name matching.
            assertEquals("Column array has wrong size:", checks.length, columnArray.size());
            int checkCount = 0;
            // For each Check, columns are scanned in order and the scan stops at the first one
            // whose name matches.
            for (int checkI = 0; checkI < checks.length; checkI++)
               {
                  for (int colI = 0; colI < columnArray.size(); colI++)
                     {
                        JsonNode column = columnArray.get(colI);
                        assertNotNull("expected a column ", column);
                        // A false result only means the names differ; any other mismatch fails
                        // inside check itself.
                        if (checks[checkI].check(column))
                           {
                              checkCount++;
                              break;
                           }
                     }
               }
            // Falls short of the number of Checks when some expected name is not found among the
            // columns. For example, three Checks and only two matched names gives 2 against 3.
            assertEquals("Wrong number of columns were checked:", checkCount, checks.length);
         }

      /**
       * Wraps an XML snapshot in a HISTORICAL_SNAPSHOT message, the same type the down-time test
       * uses for its message with no XML.
       */
      private Message createMessage(String xml) throws ADKException
         {
            Message message = new Message(MessageType.HISTORICAL_SNAPSHOT);
            // The XML is set as the message payload as given, with no parsing here; any bad input
            // shows up only when the transformer consumes it.
            message.setXMLCharSequence(xml);
            return message;
         }
   }
