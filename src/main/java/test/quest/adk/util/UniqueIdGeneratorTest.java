/*
 * Checks that the UniqueIdGenerator singleton hands out consecutive ids, the first expected after
 * resetSequence being 1. The static m_NextId mirrors the generator and, after each test, equals
 * the last id it returned. Each test therefore continues the sequence left by the tests before it.
 */
package test.quest.adk.util;

import com.raldaro.adk.util.UniqueIdGenerator;

import org.junit.BeforeClass;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class UniqueIdGeneratorTest extends MockBaseClass
{
    @BeforeClass
    public static void beforeClass()
    {
        UniqueIdGenerator.getInstance().resetSequence();
    }

    /**
     * Shared by all tests; after testNextId1 and testNextId2 it holds 2.
     */
    private static long m_NextId = 0L;

    @Test
    public void testNextId1()
    {
        assertEquals(++m_NextId, UniqueIdGenerator.getInstance().getNextId());
    }

    @Test
    public void testNextId2()
    {
        assertEquals(++m_NextId, UniqueIdGenerator.getInstance().getNextId());
    }

    @Test
    public void testNextId3()
    {
        // Moves to the next expected id. With m_NextId at 2, the asserts expect 3 to 10 and then
        // 11, leaving m_NextId at 11, the last id returned.
        m_NextId += 1L;
        assertEquals(m_NextId++, UniqueIdGenerator.getInstance().getNextId());
        assertEquals(m_NextId++, UniqueIdGenerator.getInstance().getNextId());
        assertEquals(m_NextId++, UniqueIdGenerator.getInstance().getNextId());
        assertEquals(m_NextId++, UniqueIdGenerator.getInstance().getNextId());
        assertEquals(m_NextId++, UniqueIdGenerator.getInstance().getNextId());
        assertEquals(m_NextId++, UniqueIdGenerator.getInstance().getNextId());
        assertEquals(m_NextId++, UniqueIdGenerator.getInstance().getNextId());
        assertEquals(m_NextId++, UniqueIdGenerator.getInstance().getNextId());
        assertEquals(m_NextId, UniqueIdGenerator.getInstance().getNextId());
    }

    @Test
    public void testNextId4() throws Exception
    {
        // The collection and the one-second pause come before any id is drawn, so the sequence
        // must continue unbroken across them.
        System.gc();
        Thread.sleep(1000);
        m_NextId += 1L;
        assertEquals(m_NextId++, UniqueIdGenerator.getInstance().getNextId());
        assertEquals(m_NextId++, UniqueIdGenerator.getInstance().getNextId());
        assertEquals(m_NextId++, UniqueIdGenerator.getInstance().getNextId());
        assertEquals(m_NextId, UniqueIdGenerator.getInstance().getNextId());
    }
}
