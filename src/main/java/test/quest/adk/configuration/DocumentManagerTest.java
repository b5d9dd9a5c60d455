/*
 * Tests DocumentManager, which keeps XML documents as files in a DOCUMENT folder under the
 * directory named by the com.raldaro.adk.conf property. setUp points that property at TEST,
 * recreates an empty TEST/DOCUMENT folder and builds a fresh manager; tearDown deletes TEST. The
 * tests cover nested directory creation and lookup, saving, reading and removing documents, and
 * rejecting unparseable XML on both save and read. They also check the parent-path helper and the
 * notifications the manager broadcasts through a mocked CommunicationsService, which
 * MessageMatcher compares by message type and property map.
 */
package test.quest.adk.configuration;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.configuration.DocumentManager;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.xml.XMLHelper;

import java.io.File;

import org.hamcrest.Description;
import org.hamcrest.Factory;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;
import org.jdom.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Tests Document Management.
 */
public class DocumentManagerTest extends MockBaseClass
{
    private static final String DOCUMENT = "DOCUMENT";

    /**
     * Static, but setUp assigns a new manager before every test, so no state carries between
     * tests.
     */
    static DocumentManager manager;

    /**
     * Resolved against the working directory. setUp passes the same "TEST" name as the conf
     * property.
     */
    File testDir = new File("TEST");

    File documentDir = new File(testDir, DOCUMENT);

    /**
     * Setup for document manager tests.
     */
    @Before
    public void setUp()
    {

        // Must be set before the DocumentManager is built, since the file layout used by
        // testTryReadCorruptedDocument depends on it. The property is not restored afterwards.
        System.setProperty("com.raldaro.adk.conf", "TEST");

        // Removing leftovers from an aborted run first means directory listings start empty.
        FileUtils.deleteDirectoryAndContents(documentDir);
        documentDir.mkdir();

        manager = new DocumentManager();
    }

    /**
     * Deletes the temp test dir.
     */
    @After
    public void tearDown()
    {
        FileUtils.deleteDirectoryAndContents(testDir);
    }

    /**
     * test creating directories.
     */
    @Test
    public void testDirectories()
    {

        assertTrue("failed to create a subdirectory", manager.createDirectory("subdir"));
        // Uses a backslash separator for the nested path. testGetParentPath shows that both '/'
        // and '\' are accepted as separators.
        assertTrue("failed to create a sub-subdirectory", manager.createDirectory("subdir\\subsubdir"));

        assertTrue("failed to find a subdirectory", manager.isDirectoryOrFilePresent("subdir"));
        assertTrue("failed to find a sub-subdirectory", manager.isDirectoryOrFilePresent("subdir\\subsubdir"));

        // Names containing spaces must work for both creation and lookup.
        assertTrue("failed to create a subdirectory", manager.createDirectory("spaced out"));
        assertTrue("failed to find a subdirectory", manager.isDirectoryOrFilePresent("spaced out"));
    }

    /**
     * Tests reading and writing a document.
     *
     * @throws ADKException if an exception occurs reading a document
     */
    @Test
    public void testSaveDocument() throws ADKException
    {
        // Listing a missing directory is expected to return an empty array, not null and not an
        // exception.
        assertNotNull("", manager.listDocumentsInDirecory("doesn't exist"));
        assertTrue("", manager.listDocumentsInDirecory("doesn't exist").length == 0);
        manager.createDirectory("subdir");
        manager.saveDocument("subdir", "test", "\u00ef\u00bb\u00bf<Doc>Some</Doc>");

        // Each saved document appears as exactly one entry in the listing.
        assertTrue("one file should exist in subdir", manager.listDocumentsInDirecory("subdir").length == 1);

        Element document = manager.readDocument("subdir", "test");

        assertNotNull("should return a char sequence", document);
        assertEquals(
            "wrong document content",
            "<ADK.Data><test>\u00ef\u00bb\u00bf&lt;Doc&gt;Some&lt;/Doc&gt;</test></ADK.Data>",
            XMLHelper.toUglyString(document));

        manager.removeDocument("subdir", "test");

        assertTrue("no file should exist in subdir", manager.listDocumentsInDirecory("subdir").length == 0);
    }

    /**
     * Tests reading and writing an invalid document.
     */
    @Test
    public void testSaveBadDocument()
    {
        assertNotNull("", manager.listDocumentsInDirecory("doesn't exist"));
        assertTrue("", manager.listDocumentsInDirecory("doesn't exist").length == 0);
        manager.createDirectory("subdir");
        try
        {
            // The element is never closed. The catch takes Exception, so the AssertionError thrown
            // by fail() is not swallowed and still fails the test.
            manager.saveDocument("subdir", "test", "<Doc>SomeXXXXXXXXXXXXXXXXXXXX");

            fail("Expected saving bad XML document to fail");
        }
        catch (Exception exception)
        {
            assertNotNull(exception);
            assertTrue(
                "Expected message to contain Failed to parse XML",
                exception.getMessage().contains("Failed to parse XML"));
        }
    }

    /**
     * test trying to load a corrupted document.
     *
     * @throws Exception if creating directories fails
     */
    @Test
    public void testTryReadCorruptedDocument() throws Exception
    {
        assertNotNull("", manager.listDocumentsInDirecory("doesn't exist"));
        assertTrue("", manager.listDocumentsInDirecory("doesn't exist").length == 0);
        manager.createDirectory("subdir");

        File subDir = new File(documentDir, "subdir");
        File badFile = new File(subDir, "bad.xml");
        // Written straight to disk to bypass saveDocument, which would reject this content.
        // Reading it must fail with the same parse message.
        FileUtils.writeFile(badFile, "not XML");

        try
        {
            manager.readDocument("subdir", "bad.xml");

            fail("Expected reading bad XML document to fail");
        }
        catch (Exception exception)
        {
            assertNotNull(exception);
            assertTrue(
                "Expected message to contain Failed to parse XML",
                exception.getMessage().contains("Failed to parse XML"));
        }
    }

    /**
     * Uses the test accessor of DocumentManager to test getting the parent dir.
     */
    @Test
    public void testGetParentPath()
    {
        DocumentManager docMan = new DocumentManager();

        // Null, empty text and a lone separator all yield an empty parent.
        assertEquals(docMan.getTestAccessor().getParent(null), "");
        assertEquals(docMan.getTestAccessor().getParent(""), "");
        assertEquals(docMan.getTestAccessor().getParent("/"), "");

        assertEquals(docMan.getTestAccessor().getParent("test1/test2"), "test1");
        // With a trailing separator, "test1/" yields "test1", while "test1/test2/test3/" yields
        // "test1/test2".
        assertEquals(docMan.getTestAccessor().getParent("test1/"), "test1");
        assertEquals(docMan.getTestAccessor().getParent("test1"), "");
        assertEquals(docMan.getTestAccessor().getParent("test1/test2/test3"), "test1/test2");
        assertEquals(docMan.getTestAccessor().getParent("test1/test2/test3/"), "test1/test2");

        assertEquals(docMan.getTestAccessor().getParent("\\"), "");
        assertEquals(docMan.getTestAccessor().getParent("test1\\test2"), "test1");
        assertEquals(docMan.getTestAccessor().getParent("test1\\"), "test1");
        assertEquals(docMan.getTestAccessor().getParent("test1"), "");
        // Backslash input comes back with forward slashes; for example, "test1\\test2\\test3"
        // gives "test1/test2".
        assertEquals(docMan.getTestAccessor().getParent("test1\\test2\\test3"), "test1/test2");
        assertEquals(docMan.getTestAccessor().getParent("test1\\test2\\test3\\"), "test1/test2");
    }

    /**
     * test Broadcast.
     *
     * @throws ADKException if a document operation fails
     */
    @Test
    public void testBroadcast() throws ADKException
    {
        // jMock's oneOf means each listed broadcast must happen exactly once. Without a Sequence,
        // jMock does not enforce the order of the calls.
        final CommunicationsService communicationsService = mock(CommunicationsService.class);

        checking(
            new EnhancedExpectations()
            {
                {
                    // The expected mapping runs as follows. The first save of doc1 gives ADDED and
                    // the second gives CHANGED, each reported as "test/doc1". The rename gives
                    // RENAMED and the removal gives DELETED, both under the new path "test/doc2".
                    final String viewPath = "test/doc1";

                    oneOf(communicationsService).broadcastMessage(
                        with(
                            messageEquals(
                                new Message(
                                    MessageType.VIEW_CHANGED_NOTIFICATION,
                                    DocumentManagerTest.this.createMap(
                                        "Action",
                                        DocumentManager.DocumentAction.ADDED.name(),
                                        "viewPath",
                                        viewPath)))));

                    oneOf(communicationsService).broadcastMessage(
                        with(
                            messageEquals(
                                new Message(
                                    MessageType.VIEW_CHANGED_NOTIFICATION,
                                    DocumentManagerTest.this.createMap(
                                        "Action",
                                        DocumentManager.DocumentAction.CHANGED.name(),
                                        "viewPath",
                                        viewPath)))));

                    final String viewPath2 = "test/doc2";

                    oneOf(communicationsService).broadcastMessage(
                        with(
                            messageEquals(
                                new Message(
                                    MessageType.VIEW_CHANGED_NOTIFICATION,
                                    DocumentManagerTest.this.createMap(
                                        "Action",
                                        DocumentManager.DocumentAction.RENAMED.name(),
                                        "viewPath",
                                        viewPath2)))));

                    oneOf(communicationsService).broadcastMessage(
                        with(
                            messageEquals(
                                new Message(
                                    MessageType.VIEW_CHANGED_NOTIFICATION,
                                    DocumentManagerTest.this.createMap(
                                        "Action",
                                        DocumentManager.DocumentAction.DELETED.name(),
                                        "viewPath",
                                        viewPath2)))));

                    // Removing "test" from "." is expected to report the path "test", not
                    // "./test".
                    final String viewPath3 = "test";

                    oneOf(communicationsService).broadcastMessage(
                        with(
                            messageEquals(
                                new Message(
                                    MessageType.VIEW_CHANGED_NOTIFICATION,
                                    DocumentManagerTest.this.createMap(
                                        "Action",
                                        DocumentManager.DocumentAction.DELETED.name(),
                                        "viewPath",
                                        viewPath3)))));
                }
            });

        // Built with the mock so that its broadcasts are checked against the expectations above;
        // the manager from setUp is not used here.
        DocumentManager documentManager = new DocumentManager(communicationsService);
        documentManager.createDirectory("test");
        documentManager.saveDocument("test", "doc1", "<xml>how green is my document?</xml>");
        documentManager.saveDocument("test", "doc1", "<xml>how blue is my document?</xml>");
        documentManager.renameDocument("test", "doc1", "doc2");
        documentManager.removeDocument("test", "doc2");
        // The folder is removed through removeDocument, with "test" treated as an entry of "." By
        // this point doc2 has already been removed.
        documentManager.removeDocument(".", "test");
    }

    // Matches messages by type and properties
    @Factory
    public static Matcher<Message> messageEquals(Message message)
    {
        return new MessageMatcher(message);
    }

    /**
     * Matches on message type and property map only, so the test never depends on Message's own
     * equals.
     */
    static class MessageMatcher extends TypeSafeMatcher<Message>
    {
        private Message messageToMatch;

        public MessageMatcher(Message pMessage)
        {
            messageToMatch = pMessage;
        }

        @Override
        public boolean matchesSafely(Message message)
        {
            // Type is compared by identity and properties with Map.equals, so every key and value
            // must match. For example, Action=ADDED together with viewPath=test/doc1.
            return message.getMessageType() == messageToMatch.getMessageType() && message.getProperties().equals(messageToMatch.getProperties());
        }

        @Override
        public void describeTo(Description description)
        {
            // This text appears in jMock's failure report when no broadcast matches.
            description.appendText("match Message");
        }
    }
}
