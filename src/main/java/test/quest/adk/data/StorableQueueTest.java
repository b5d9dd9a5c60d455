/*
 * Exercises StorableQueue, which keeps up to a fixed number of storables in memory. When an add
 * finds memory full, the queue writes the whole memory batch to one timestamp-named file in its
 * storage subdirectory. Each test builds a fresh queue over an emptied storage directory in
 * before(), drives add, process, clear and addRuntimeStatistics through jMock expectations on
 * mocked storables, factory and handler, and inspects counts and files through the queue's
 * TestAccessor. Store expectations count what goes to disk, while readStorable expectations decide
 * what each file yields when read back, with a null return ending a file. Two nested helpers serve
 * the interrupt and concurrency tests.
 */
package test.quest.adk.data;

import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.data.Storable;
import com.raldaro.adk.data.StorableFactory;
import com.raldaro.adk.data.StorableHandler;
import com.raldaro.adk.data.StorableQueue;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicReference;

import org.hamcrest.Description;
import org.jmock.api.Action;
import org.jmock.api.Invocation;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Tests for StorableQueue
 */
public class StorableQueueTest extends MockBaseClass 
{
    /**
     * Name of the queue's subdirectory under the agent storage directory, as testConstructor
     * checks; testStartup reuses it so a second queue opens the same files.
     */
    private static final String DIR_NAME = "test";
    /**
     * Memory capacity given to every queue built here except the one-item queue in
     * testDataTruncationInFile; most tests read it back through the accessor, while
     * testConcurrentAdds uses the constant directly.
     */
    private static final int MEMORY_QUEUE_LIMIT = 100;
    
    /**
     * Rebuilt before each test; testStartup and testDataTruncationInFile replace it with another
     * instance mid-test.
     */
    private StorableQueue<Storable> queue;
    /**
     * Exposes internal sizes, limits, files and format strings of queue; it belongs to one queue
     * instance, so it is refetched whenever queue is replaced.
     */
    private StorableQueue<Storable>.TestAccessor testAccessor;
    /**
     * Mocked factory handed to each queue; its readStorable expectations define what is read back
     * from each stored file, independent of what was written.
     */
    private StorableFactory<Storable> storableFactory;
    
    /**
     * Constructor for JUnit test
     */
    public StorableQueueTest()
    {
        super();
    }

    /**
     * Set up the test case
     */
    @Before
    public void before()
    {
        // Called before any mock is created; testConcurrentAdds calls the shared mocked storable
        // from 100 threads at once.
        makeTestThreadSafe();
        // Deleting stored files first matters because a new queue picks up files already in its
        // directory, as testStartup shows; leftovers from an earlier test would inflate file
        // counts here.
        FileUtils.deleteDirectoryAndContents(new File(AgentProperties.getStorageDirectory()));
        storableFactory = mock(StorableFactory.class);
        queue = new StorableQueue<Storable>(DIR_NAME, storableFactory, MEMORY_QUEUE_LIMIT);
        testAccessor = queue.getTestAccessor();
        assertNotNull("Test accessor was null", testAccessor);
    }
    
    /**
     * Test constructor
     */
    @Test
    public void testConstructor()
    {
        // The factory must be kept as the same instance, not a copy.
        assertSame("Invalid storable factory", storableFactory, testAccessor.getStorableFactory());
        File dir = testAccessor.getStorableDirectory();
        assertNotNull("Storable directory was null", dir);
        // Expected path is the storage directory and DIR_NAME joined by the platform separator,
        // compared as a string.
        assertEquals("Invalid storable directory", 
                     AgentProperties.getStorageDirectory() + File.separatorChar + DIR_NAME, 
                     dir.getPath());
    }
    
    /**
     * Test of add method, of class StorableQueue.
     */
    @Test
    public void testAdd()
    {
        try
        {
            final Storable storable = mock(Storable.class);
            
            context.checking(new EnhancedExpectations()
            {
                {
                    // While memory has room, adds must not write anything to disk.
                    never(storable).store(with(any(DataOutputter.class)));
                }
            });
            
            // Fills memory exactly to its limit, 100 adds of the same mock.
            for (int i = 0; i < testAccessor.getMemoryQueueLimit(); i++)
            {
                queue.add(storable);
            }
            
            assertEquals("Invalid queue size", testAccessor.getMemoryQueueLimit(), testAccessor.getMemoryQueueSize());
            
            final Storable newStorable = mock(Storable.class, "newStorable");
            
            context.checking(new EnhancedExpectations()
            {
                {
                    // The add that finds memory full must store all 100 held items once each; the
                    // never after it makes a 101st store fail.
                    exactly(testAccessor.getMemoryQueueLimit()).of(storable).store(with(any(DataOutputter.class)));
                    never(storable).store(with(any(DataOutputter.class)));
                }
            });
            
            // newStorable has no store expectation, so it must stay in memory rather than join the
            // flushed batch.
            queue.add(newStorable);
            
            // Trace: 100 in memory, one more add, the 100 go to one file, and memory then holds
            // only the new item while the file queue holds 1.
            assertEquals("Invalid queue size", 1, testAccessor.getMemoryQueueSize());
            assertSame("Invalid object in queue", newStorable, testAccessor.peekQueue());
            
            assertEquals("Invalid file queue size", 1, testAccessor.getFileQueueSize());
            
            File file = testAccessor.peekFileQueue();
            assertNotNull("File was null", file);
            assertTrue("File doesn't exist", file.exists());
            assertEquals("Invalid file location", testAccessor.getStorableDirectory(), file.getParentFile());
            
            // File names are timestamps in the queue's own format; if the name cannot be parsed,
            // parse throws ParseException and the catch below fails the test.
            SimpleDateFormat fileNameFormatter = new SimpleDateFormat(testAccessor.getFileNameFormat());
            Date date = fileNameFormatter.parse(file.getName());
            assertNotNull("Date was null", date);
        }
        catch(Exception e)
        {
            // Turns any checked or runtime exception into a test failure carrying its text; jMock
            // expectation errors and assertion errors are Errors, not Exceptions, and pass through
            // unchanged.
            fail(e.toString());
        }
    }
    
    /**
     * Test of add method when the queue is full, of class StorableQueue.
     */
    @Test
    public void testOverflow()
    {
        try
        {
            // Total the queue can hold: fileQueueLimit full files of memoryQueueLimit items each
            // plus one full memory batch; the product is computed in int and then widened.
            long maxCapacity = testAccessor.getMemoryQueueLimit() 
                            * (testAccessor.getFileQueueLimit() + 1);
        
            final Storable storable = mock(Storable.class);
            
            context.checking(new EnhancedExpectations()
            {
                {
                    // Every item except the last memory batch goes to disk, one batch of 100 per
                    // file.
                    exactly(testAccessor.getMemoryQueueLimit() 
                          * testAccessor.getFileQueueLimit()).of(storable).store(with(any(DataOutputter.class)));
                }
            });
            
            for (int i = 0; i < maxCapacity; i++)
            {
                queue.add(storable);
            }
            
            // After filling to capacity, memory is at its limit and the file queue at its own.
            assertEquals("Invalid queue size", testAccessor.getMemoryQueueLimit(), testAccessor.getMemoryQueueSize());
            assertEquals("Invalid file queue size", testAccessor.getFileQueueLimit(), testAccessor.getFileQueueSize());
            File[] files = testAccessor.getStorableDirectory().listFiles();
            assertNotNull("Files array was null", files);
            // Files on disk must match file queue entries one for one.
            assertEquals("Invalid number of files", testAccessor.getFileQueueLimit(), files.length);
            
            final Storable newStorable = mock(Storable.class, "newStorable");
            
            // Beyond capacity add refuses by returning false rather than throwing, and
            // newStorable, having no store expectation, must not be written.
            boolean added = queue.add(newStorable);
            
            assertFalse("Invalid add result", added);
        }
        catch(Exception e)
        {
            fail(e.toString());
        }
    }
    
    /**
     * Test of add method when the queue is full and we encounter an IO exception, 
     * of class StorableQueue.
     */
    @Test
    public void testDiskFull()
    {
        try
        {
            // One instance is kept so the catch can check that the queue rethrows it unchanged
            // rather than wrapping it.
            final IOException ioException = new IOException("Disk is full!");
            final Storable storable = mock(Storable.class);
            
            context.checking(new EnhancedExpectations()
            {
                {
                    // The first 100 adds fit in memory and store nothing.
                    never(storable).store(with(any(DataOutputter.class)));
                }
            });
            
            for (int i = 0; i < testAccessor.getMemoryQueueLimit(); i++)
            {
                queue.add(storable);
            }
            
            context.checking(new EnhancedExpectations()
            {
                {
                    // allowing rather than an exact count, since how many stores run before the
                    // failure ends the flush is left to the queue.
                    allowing(storable).store(with(any(DataOutputter.class)));
                    will(throwException(ioException));
                }
            });
            
            try
            {
                // This add finds memory full and starts the flush whose store throws.
                queue.add(storable);
                fail("Exception was expected");
            }
            catch(IOException ioe)
            {
                assertSame("Invalid IO exception", ioException, ioe);
            }
        }
        catch(Exception e)
        {
            fail(e.toString());
        }
    }
    
    /**
     * Test of add method when the queue is full and we don't have enough disk space, 
     * of class StorableQueue.
     */
    @Test
    public void testNotEnoughDiskSpace()
    {
        try
        {
            // A mocked File replaces the storable directory so the free-space probe can be
            // controlled; it is set before any add so the flush uses it.
            final File dir = context.mock(File.class);
            testAccessor.setStorableDirectoryDir(dir);
    
            final Storable storable = mock(Storable.class);
            
            context.checking(new EnhancedExpectations()
            {
                {
                    never(storable).store(with(any(DataOutputter.class)));
                    // getName may be called any number of times, including during the filling
                    // adds.
                    allowing(dir).getName();
                }
            });
            
            for (int i = 0; i < testAccessor.getMemoryQueueLimit(); i++)
            {
                queue.add(storable);
            }
            
            context.checking(new EnhancedExpectations()
            {
                {
                    // The flush must call mkdirs, exists and getUsableSpace once each; these
                    // expectations do not fix their order.
                    oneOf(dir).mkdirs();
                    oneOf(dir).exists(); will(returnValue(new Boolean(true)));
                    // Reporting one byte below the minimum free size must make the queue refuse
                    // the flush.
                    oneOf(dir).getUsableSpace(); will(returnValue(testAccessor.getMinFreeDiskSize() - 1L));
                    // The refusal comes before any item is stored, so nothing is written.
                    never(storable).store(with(any(DataOutputter.class)));
                }
            });
            
            try
            {
                queue.add(storable);
                fail("Exception was expected");
            }
            catch(IOException ioe)
            {
                // The message is compared rather than the instance, because the queue creates this
                // IOException itself.
                assertEquals("Invalid IO exception text", 
                             testAccessor.getNotEnoughDiskSpaceErrorMessage(),
                             ioe.getMessage());
            }
        }
        catch(Exception e)
        {
            fail(e.toString());
        }
    }
    
    /**
     * Test of add method called from many threads at once,
     * of class StorableQueue.
     */
    @Test
    public void testConcurrentAdds()
    {
        try
        {
            // 100 threads each adding 3 items gives 300 adds: memory flushes at the 101st and
            // 201st add, so 200 stores, 2 files and 100 items left in memory.
            final int COUNT = 100;
        
            // Holds a failure from any worker thread; null means every add succeeded.
            final AtomicReference<Exception> exception = new AtomicReference<Exception>(null);
            // Releases all 100 threads together so their adds overlap as much as possible.
            final CyclicBarrier barrier = new CyclicBarrier(COUNT);
            // Each worker counts down after its adds; the test thread waits on it before checking
            // sizes.
            final CountDownLatch latch = new CountDownLatch(COUNT);
            final Storable storable = mock(Storable.class);
            
            context.checking(new EnhancedExpectations()
            {
                {
                    // Exact store count proves no item was written twice or lost under contention.
                    exactly((MEMORY_QUEUE_LIMIT * 2)).of(storable).store(with(any(DataOutputter.class)));
                }
            });
            
            for (int i = 0; i < COUNT; i++)
            {
                new Thread(new StorableQueueRunner(queue, 
                                                   storable, 
                                                   barrier, 
                                                   latch, 
                                                   exception)).start();
            }
            
            // Blocks until every worker has counted down.
            latch.await();
            assertNull("Exception was not null: " + exception.get(), exception.get());
            assertEquals("Invalid queue size", MEMORY_QUEUE_LIMIT, testAccessor.getMemoryQueueSize());
            // Final state must match a sequential run of 300 adds.
            assertEquals("Invalid file queue size", 2, testAccessor.getFileQueueSize());
            File[] files = testAccessor.getStorableDirectory().listFiles();
            assertNotNull("Files array was null", files);
            assertEquals("Invalid number of files", 2, files.length);
        }
        catch(Exception e)
        {
            fail(e.toString());
        }
    }
    
    /**
     * Test of process method, of class StorableQueue.
     */
    @Test
    public void testProcess()
    {
        try
        {
            // 202 items: two full flushes of 100 each, with 2 items left in memory.
            long capacity = (testAccessor.getMemoryQueueLimit() * 2) + 2;
        
            final Storable storable = mock(Storable.class);
            
            context.checking(new EnhancedExpectations()
            {
                {
                    // Only the two flushes store; the last 2 adds stay in memory.
                    exactly(testAccessor.getMemoryQueueLimit() * 2).of(storable).store(with(any(DataOutputter.class)));
                }
            });
            
            for (int i = 0; i < capacity; i++)
            {
                queue.add(storable);
            }
            
            // No storable is handled until process runs, so the handler mock is created here.
            final StorableHandler<Storable> handler = mock(StorableHandler.class);
            
            context.checking(new EnhancedExpectations()
            {
                {
                    // jMock uses the first matching expectation that still accepts calls, so each
                    // pass makes readStorable return the storable 5 times and then null, ending
                    // that file; 5 is what the mock yields, not what was written.
                    for (int i = 0; i < 2; i++)
                    {
                        exactly(5).of(storableFactory).readStorable(with(any(DataInputter.class)));
                        will(returnValue(storable));
                        
                        oneOf(storableFactory).readStorable(with(any(DataInputter.class)));
                        will(returnValue(null));
                        
                        exactly(5).of(handler).handle(with(same(storable)));
                        // Each file's items are committed once after they are handled.
                        oneOf(handler).commit();
                    }
                    
                    // Then the 2 in-memory items are handled with a third commit, for totals of 12
                    // handles and 3 commits.
                    exactly(2).of(handler).handle(with(same(storable)));
                    oneOf(handler).commit();
                }
            });
            
            queue.process(handler);
            
            // After a successful process both queues are empty and every file is deleted;
            // listFiles may return null if the directory itself is gone.
            assertEquals("Invalid file queue size", 0, testAccessor.getFileQueueSize());
            assertEquals("Invalid queue size", 0, testAccessor.getMemoryQueueSize());
            File[] files = testAccessor.getStorableDirectory().listFiles();
            assertTrue("There should be no files", files == null || files.length == 0);
        }
        catch(Exception e)
        {
            fail(e.toString());
        }
    }
    
    /**
     * Test the process method when there is a handler error
     */
    @Test
    public void testHandler()
    {
        try
        {
            Storable storable = mock(Storable.class);
            Storable storable2 = mock(Storable.class, "storable2");
            
            // checking and mock are called without context here, as helpers inherited from the
            // base class.
            checking(new EnhancedExpectations()
            {{
                // Two adds fit in memory, so nothing is stored.
                never(storable).store(with(any(DataOutputter.class)));
                never(storable2).store(with(any(DataOutputter.class)));
            }});
            
            queue.add(storable);
            queue.add(storable2);
            final Exception ex = new SQLException("Failed to handle");
            StorableHandler<Storable> handler = mock(StorableHandler.class);
            
            checking(new EnhancedExpectations()
            {{
                // The handler fails on the first item: storable2 is never reached and nothing is
                // committed.
                oneOf(handler).handle(with(same(storable)));
                will(throwException(ex));
                never(handler).handle(with(same(storable2)));
                never(handler).commit();
            }});
            
            try
            {
                queue.process(handler);
                fail("Failed to throw exception");
            }
            catch(Exception ex2)
            {
                // process rethrows the handler's exception unchanged.
                assertSame("Invalid exception", ex, ex2);
            }
            
            // Items not committed are kept, so both remain in memory for the next process.
            assertEquals("Invalid queue size", 2, testAccessor.getMemoryQueueSize());
            
            checking(new EnhancedExpectations()
            {{
                // On retry both are handled again, in an order these expectations leave open, but
                // commit throws; process must pass that exception up as well.
                oneOf(handler).handle(with(same(storable2)));
                oneOf(handler).handle(with(same(storable)));
                oneOf(handler).commit();
                will(throwException(ex));
            }});
            
            try
            {
                queue.process(handler);
                fail("Failed to throw exception");
            }
            catch(Exception ex2)
            {
                assertSame("Invalid exception", ex, ex2);
            }
        }
        catch(Exception e)
        {
            fail(e.toString());
        }
    }
    
    /**
     * Test the process method when interrupted
     */
    @Test
    public void testInterrupt()
    {
        try
        {
            final Storable storable = mock(Storable.class);
            
            context.checking(new EnhancedExpectations()
            {
                {
                    never(storable).store(with(any(DataOutputter.class)));
                }
            });
            
            // Two items in memory, none stored.
            for (int i = 0; i < 2; i++)
            {
                queue.add(storable);
            }
            
            final StorableHandler<Storable> handler = mock(StorableHandler.class);
            
            context.checking(new EnhancedExpectations()
            {
                {
                    // Handling the first item interrupts the queue; the never after it forbids
                    // handling the second, yet commit still runs once for the item already
                    // handled.
                    oneOf(handler).handle(with(same(storable)));
                    will(new StorableQueueInterrupter(queue));
                    never(handler).handle(with(any(Storable.class)));
                    oneOf(handler).commit();
                }
            });
            
            queue.process(handler);
            
            // Whether 0, 1 or 2 items remain from the interrupted run, these 202 adds cause two
            // flushes of 100, so the store count is 200 either way.
            long capacity = (testAccessor.getMemoryQueueLimit() * 2) + 2;
        
            context.checking(new EnhancedExpectations()
            {
                {
                    exactly(testAccessor.getMemoryQueueLimit() * 2).of(storable).store(with(any(DataOutputter.class)));
                }
            });
            
            for (int i = 0; i < capacity; i++)
            {
                queue.add(storable);
            }
            
            context.checking(new EnhancedExpectations()
            {
                {
                    // The first item read from a file interrupts the queue while it is handled;
                    // the earlier interrupt did not stop this run before its first item.
                    oneOf(storableFactory).readStorable(with(any(DataInputter.class)));
                    will(returnValue(storable));
                    
                    oneOf(handler).handle(with(same(storable)));
                    will(new StorableQueueInterrupter(queue));
                    
                    // The interrupt does not cut the file short: its other 4 items are read and
                    // handled, the null ends it and one commit follows.
                    exactly(4).of(storableFactory).readStorable(with(any(DataInputter.class)));
                    will(returnValue(storable));
                    
                    oneOf(storableFactory).readStorable(with(any(DataInputter.class)));
                    will(returnValue(null));
                    
                    exactly(4).of(handler).handle(with(same(storable)));
                    oneOf(handler).commit();
                    
                    // After that file the run stops: no second file is read and no memory item is
                    // handled or committed.
                    never(storableFactory).readStorable(with(any(DataInputter.class)));
                    
                    never(handler).handle(with(same(storable)));
                    never(handler).commit();
                }
            });
            
            queue.process(handler);
        }
        catch(Exception e)
        {
            fail(e.toString());
        }
    }
    
    /**
     * Test restarting with stored files
     */
    @Test
    public void testStartup()
    {
        try
        {
            // 202 items: two files of 100 and 2 items held only in memory.
            long capacity = (testAccessor.getMemoryQueueLimit() * 2) + 2;
        
            final Storable storable = mock(Storable.class);
            
            context.checking(new EnhancedExpectations()
            {
                {
                    exactly(testAccessor.getMemoryQueueLimit() * 2).of(storable).store(with(any(DataOutputter.class)));
                }
            });
            
            for (int i = 0; i < capacity; i++)
            {
                queue.add(storable);
            }
            
            // A second queue over the same directory and limit, as after a restart; the first
            // instance is simply dropped.
            queue = new StorableQueue<Storable>(DIR_NAME, storableFactory, MEMORY_QUEUE_LIMIT);
            
            testAccessor = queue.getTestAccessor();
            assertNotNull("Test accessor was null", testAccessor);
            
            // Both files are found on disk, but the 2 items held only in the old queue's memory
            // are not carried over.
            assertEquals("Invalid file queue size", 2, testAccessor.getFileQueueSize());
            assertEquals("Invalid queue size", 0, testAccessor.getMemoryQueueSize());
            File[] files = testAccessor.getStorableDirectory().listFiles();
            assertNotNull("Files array was null", files);
            assertEquals("Invalid number of files", 2, files.length);
            
            final StorableHandler<Storable> handler = mock(StorableHandler.class);
            
            context.checking(new EnhancedExpectations()
            {
                {
                    // Same read pattern as testProcess: 5 items then null per file, with one
                    // commit per file.
                    for (int i = 0; i < 2; i++)
                    {
                        exactly(5).of(storableFactory).readStorable(with(any(DataInputter.class)));
                        will(returnValue(storable));

                        oneOf(storableFactory).readStorable(with(any(DataInputter.class)));
                        will(returnValue(null));

                        exactly(5).of(handler).handle(with(same(storable)));
                        oneOf(handler).commit();
                    }
                    
                    // With memory empty there is no third batch, so no further handle or commit.
                    never(handler).handle(with(same(storable)));
                    never(handler).commit();
                }
            });
            
            queue.process(handler);
        }
        catch(Exception e)
        {
            fail(e.toString());
        }
    }
    
    /**
     * Test of clear methods, of class StorableQueue.
     */
    @Test
    public void testClear()
    {
        try
        {
            // 300 adds: 200 stored in 2 files and 100 left in memory.
            long capacity = testAccessor.getMemoryQueueLimit() * 3;
        
            final Storable storable = mock(Storable.class);
            
            context.checking(new EnhancedExpectations()
            {
                {
                    exactly(testAccessor.getMemoryQueueLimit() * 2).of(storable).store(with(any(DataOutputter.class)));
                }
            });
            
            for (int i = 0; i < capacity; i++)
            {
                queue.add(storable);
            }
            
            assertEquals("Invalid queue size", testAccessor.getMemoryQueueLimit(), testAccessor.getMemoryQueueSize());
            assertEquals("Invalid file queue size", 2, testAccessor.getFileQueueSize());
            File[] files = testAccessor.getStorableDirectory().listFiles();
            assertNotNull("Files array was null", files);
            assertEquals("Invalid number of files", testAccessor.getFileQueueSize(), files.length);
            
            // clear takes no handler: it empties memory, forgets the file queue and deletes its
            // files without handling any item.
            queue.clear();
            
            assertEquals("Invalid queue size", 0, testAccessor.getMemoryQueueSize());
            assertEquals("Invalid file queue size", 0, testAccessor.getFileQueueSize());
            files = testAccessor.getStorableDirectory().listFiles();
            // listFiles may return null if the directory was removed along with the files.
            assertTrue("There should be no files", files == null || files.length == 0);
        }
        catch(Exception e)
        {
            fail(e.toString());
        }
    }
    
    /**
     * Tests the adding of runtime statistics
     */
    @Test
    public void testRuntimeStatistics()
    {
        try
        {
            Storable storable = mock(Storable.class);
            
            checking(new EnhancedExpectations()
            {{
                never(storable).store(with(any(DataOutputter.class)));
            }});
            
            // Three adds stay in memory, so nothing is stored yet.
            for (int i = 0; i < 3; i++)
            {
                queue.add(storable);
            }
            
            Map<String, Object> stats = new HashMap<String, Object>();
            queue.addRuntimeStatistics("Test", stats);
            // Keys join the given prefix, the queue's simple class name and the stat name with
            // U+2022 bullet characters.
            String statsPrefix = "Test\u2022" + queue.getClass().getSimpleName() + "\u2022";
            
            // Exactly 11 entries are added, and every value is a string.
            assertEquals("Wrong number of stats", 11, stats.size());
            assertEquals("Invalid storable directory", testAccessor.getStorableDirectory().getAbsolutePath(), stats.get(statsPrefix + "Directory"));
            assertEquals("Invalid file queue limit", Integer.toString(testAccessor.getFileQueueLimit()), stats.get(statsPrefix + "File queue limit"));
            // Max sizes are high-water marks: no file yet gives 0, and memory has peaked at 3.
            assertEquals("Invalid file queue max size", Long.toString(0), stats.get(statsPrefix + "File queue max size"));
            assertEquals("Invalid file queue size", Integer.toString(testAccessor.getFileQueueSize()), stats.get(statsPrefix + "File queue size"));
            assertEquals("Invalid queue limit", Integer.toString(testAccessor.getMemoryQueueLimit()), stats.get(statsPrefix + "Memory queue limit"));
            assertEquals("Invalid queue max size", Long.toString(3), stats.get(statsPrefix + "Memory queue max size"));
            assertEquals("Invalid queue size", Integer.toString(testAccessor.getMemoryQueueSize()), stats.get(statsPrefix + "Memory queue size"));
            assertEquals("Invalid total files deleted count", Integer.toString(0), stats.get(statsPrefix + "Total files deleted"));
            assertEquals("Invalid total files read count", Integer.toString(0), stats.get(statsPrefix + "Total files read"));
            assertEquals("Invalid total files written", Integer.toString(0), stats.get(statsPrefix + "Total files written"));
            assertEquals("Invalid missed storables", Integer.toString(0), stats.get(statsPrefix + "Missed storables"));
            
            // 200 more adds on top of 3: the 98th flushes 100 items, the 198th flushes another
            // 100, leaving 3 in memory; that gives 2 files written, a memory max of 100 and a file
            // max of 2.
            long capacity = testAccessor.getMemoryQueueLimit() * 2;
        
            checking(new EnhancedExpectations()
            {{
                exactly(testAccessor.getMemoryQueueLimit() * 2).of(storable).store(with(any(DataOutputter.class)));
            }});
            
            for (int i = 0; i < capacity; i++)
            {
                queue.add(storable);
            }
            
            // Emptied so the count of 11 reflects only this second call.
            stats.clear();
            queue.addRuntimeStatistics("Test", stats);
            
            assertEquals("Wrong number of stats", 11, stats.size());
            assertEquals("Invalid storable directory", testAccessor.getStorableDirectory().getAbsolutePath(), stats.get(statsPrefix + "Directory"));
            assertEquals("Invalid file queue limit", Integer.toString(testAccessor.getFileQueueLimit()), stats.get(statsPrefix + "File queue limit"));
            assertEquals("Invalid file queue max size", Long.toString(2), stats.get(statsPrefix + "File queue max size"));
            assertEquals("Invalid file queue size", Integer.toString(testAccessor.getFileQueueSize()), stats.get(statsPrefix + "File queue size"));
            assertEquals("Invalid queue limit", Integer.toString(testAccessor.getMemoryQueueLimit()), stats.get(statsPrefix + "Memory queue limit"));
            assertEquals("Invalid queue max size", Long.toString(testAccessor.getMemoryQueueLimit()), stats.get(statsPrefix + "Memory queue max size"));
            assertEquals("Invalid queue size", Integer.toString(3), stats.get(statsPrefix + "Memory queue size"));
            assertEquals("Invalid total files deleted count", Integer.toString(0), stats.get(statsPrefix + "Total files deleted"));
            assertEquals("Invalid total files read count", Integer.toString(0), stats.get(statsPrefix + "Total files read"));
            // Written and read totals are cumulative counters, separate from current sizes;
            // nothing has been read or deleted yet.
            assertEquals("Invalid total files written", Integer.toString(2), stats.get(statsPrefix + "Total files written"));
            assertEquals("Invalid missed storables", Integer.toString(0), stats.get(statsPrefix + "Missed storables"));
        }
        catch(Exception e)
        {
            fail(e.toString());
        }
    }
    
    /**
     * Tests the case where a storable handler generates a data truncation exception.
     */
    @Test
    public void testDataTruncation() throws Exception
    {
        final Storable bigData = mock(Storable.class);
        final StorableHandler<Storable> handler = mock(StorableHandler.class);
        // A mocked SQLException lets the test choose the error code the handler reports.
        final SQLException exception = mock(SQLException.class);
        
        checking(new EnhancedExpectations()
        {{
            // handle throws an SQLException with error code 8152; the test has no catch, so
            // process must absorb it and still commit once.
            oneOf(handler).handle(bigData);
            will(throwException(exception));
            allowing(exception).getErrorCode();
            ret(8152);
            // fillInStackTrace and printStackTrace are allowed so the queue may fill in or print
            // the mocked exception's trace without an unexpected call.
            allowing(exception).fillInStackTrace();
            allowing(exception).printStackTrace(with(any(PrintWriter.class)));
            oneOf(handler).commit();
        }});
        
        // The single item stays in memory, so no store expectation is needed.
        queue.add(bigData);
        queue.process(handler);
    }
    
    /**
     * Tests the case where a storable handler generates a data truncation exception
     * for a storable that was read back from file.
     */
    @Test
    public void testDataTruncationInFile() throws Exception
    {
        final Storable smallData = mock(Storable.class, "smallData");
        final Storable bigData = mock(Storable.class, "bigData");
        final StorableHandler<Storable> handler = mock(StorableHandler.class);
        final SQLException exception = mock(SQLException.class);
        
        // Memory limit 1 means the second add already finds memory full.
        queue = new StorableQueue<Storable>(DIR_NAME, storableFactory, 1);
        
        checking(new EnhancedExpectations()
        {{
            // Write the big data to the queue which will immediately push it to file
            oneOf(bigData).store(with(any(DataOutputter.class)));
            
            // When reading from the queue, the big data
            oneOf(storableFactory).readStorable(with(any(DataInputter.class)));
            ret(bigData);
            
            // Then the end of the file
            oneOf(storableFactory).readStorable(with(any(DataInputter.class)));
            retNull();
            
            // Process the small data first and then the big data, get the exception
            oneOf(handler).handle(smallData);
            // The handle order of smallData and bigData is not fixed by these expectations; only
            // bigData fails.
            oneOf(handler).handle(bigData);
            will(throwException(exception));
            allowing(exception).getErrorCode();
            ret(8152);
            allowing(exception).fillInStackTrace();
            allowing(exception).printStackTrace(with(any(PrintWriter.class)));
            // allowing leaves the commit count open.
            allowing(handler).commit();
        }});
        
        // Trace: bigData goes to memory; adding smallData finds it full, so bigData is stored to a
        // file and smallData takes its place; process then handles one item from memory and one
        // read from the file, and must finish without throwing.
        queue.add(bigData);
        queue.add(smallData);
        queue.process(handler);
    }
    
    /**
     * jMock Action that calls interrupt on the given queue when the mocked handler's handle runs,
     * letting a test stop processing partway through.
     */
    private static class StorableQueueInterrupter implements Action
    {
        private StorableQueue<Storable> queue;
        
        public StorableQueueInterrupter(StorableQueue<Storable> queue)
        {
            this.queue = queue;
        }

        /**
         * Text jMock shows for this action in its failure reports.
         */
        public void describeTo(Description description)
        {
            description.appendText("Interrupting queue");
        }

        /**
         * Returns null as the mocked call's result after interrupting.
         */
        public Object invoke(Invocation invocation) throws Throwable
        {
            queue.interrupt();
            return null;
        }
    }
    
    /**
     * Worker for testConcurrentAdds: it waits at the shared barrier, adds the same storable 3
     * times, records any failure and counts down the latch.
     */
    private static class StorableQueueRunner implements Runnable
    {
        private final StorableQueue<Storable> queue;
        private final Storable storable;
        private final CyclicBarrier barrier;
        private final CountDownLatch latch;
        private final AtomicReference<Exception> exception;
        
        public StorableQueueRunner(StorableQueue<Storable> queue,
                                   Storable storable, 
                                   CyclicBarrier barrier,
                                   CountDownLatch latch,
                                   AtomicReference<Exception> exception)
        {
            this.queue = queue;
            this.storable = storable;
            this.barrier = barrier;
            this.latch = latch;
            this.exception = exception;
        }
        
        @Override
        public void run()
        {
            try
            {
                // Each worker blocks here until all 100 have arrived, so their adds start
                // together.
                barrier.await();
            }
            catch(Exception e)
            {
                // On a barrier failure the worker ends without adding and without counting down.
                return;
            }
            
            try
            {
                for (int i = 0; i < 3; i++)
                {
                    queue.add(storable);
                }
            }
            catch(Exception e)
            {
                // Each set overwrites the previous one, so only the latest failure is kept; any
                // non-null value fails the test.
                exception.set(e);
            }
            
            // Runs after the adds whether they succeeded or failed.
            latch.countDown();
        }
    }
}
