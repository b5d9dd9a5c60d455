/*
 * Tests the static helpers in Strings by passing fixed inputs and checking the results:
 * CharSequence prefix, suffix and index searches, trimming, case changes, matching, joining,
 * counting, shortening, replacing, compression round trips and hex conversion. setUp builds the
 * sample sequences from String, StringBuffer and CharBuffer, so the CharSequence helpers are
 * checked against more than one implementation. The error tests depend on the expected attribute
 * of @Test rather than catching exceptions themselves. Each test stands alone and relies only on
 * the fields setUp fills.
 */
package test.quest.adk.util;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.CharBuffer;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

/** 
 * Test for com.raldaro.adk.util.Strings.
 * 
 */
public class StringsTest extends MockBaseClass
{
    /**
     * seq1 "ABCDE12345", seq2 "54321EDCBA" and seq10 "ABCABCABC" are the texts searched; the
     * shorter sequences are prefixes, suffixes, inner pieces or absent patterns of them.
     */
    protected CharSequence seq1, seq2, seq3, seq4, seq5, seq6, seq7, seq8, seq9, seq10, seq11;

    /**
     * Rebuilt before every test, so a change a test makes to a StringBuffer's contents or a
     * CharBuffer's position cannot reach the next test.
     */
    @Before
    public void setUp()
    {
        seq1 = "ABCDE12345";
        seq2 = new StringBuffer("54321EDCBA");
        // rewind moves the position back to 0, so the buffer's CharSequence view covers the three
        // characters just put; without it the view would be empty. The cast restores the
        // CharSequence type of the chained call's result.
        seq3 = (CharSequence)CharBuffer.allocate(3).put('B').put('C').put('D').rewind();
        seq4 = "123";
        seq5 = (CharSequence)CharBuffer.allocate(1).put('A').rewind();
        seq6 = new StringBuffer("ABC");
        seq7 = "54";
        seq8 = (CharSequence)CharBuffer.allocate(3).put('3').put('4').put('5').rewind();
        seq9 = "CBA";
        seq10 = "ABCABCABC";
        seq11 = "B";
    }

    @After
    public void tearDown()
    {
        seq1 = null;
        seq2 = null;
        seq3 = null;
        seq4 = null;
        seq5 = null;
        seq6 = null;
        seq7 = null;
        seq8 = null;
        seq9 = null;
    }

    /**
     * Test method for {@link com.raldaro.adk.util.Strings#startsWith(CharSequence,CharSequence)}.
     */
    @Test
    public void testStartsWith()
    {
        assertTrue(Strings.startsWith(seq1, seq5));
        assertTrue(Strings.startsWith(seq1, seq6));
        assertFalse(Strings.startsWith(seq1, seq4));
        // seq2 begins with "54", not with seq8 "345", so the characters must match in order from
        // index 0.
        assertFalse(Strings.startsWith(seq2, seq8));
        assertTrue(Strings.startsWith(seq2, seq7));
        // A sequence longer than the text can never be its prefix.
        assertFalse(Strings.startsWith(seq6, seq1));
    }

    /**
     * Test method for {@link com.raldaro.adk.util.Strings#endsWith(CharSequence,CharSequence)}.
     */
    @Test
    public void testEndsWith()
    {
        assertTrue(Strings.endsWith(seq1, seq8));
        assertTrue(Strings.endsWith(seq2, seq9));
        assertFalse(Strings.endsWith(seq1, seq9));
        assertFalse(Strings.endsWith(seq7, seq9));
        // seq9 "CBA" ends with seq5 "A", while a sequence never ends with one longer than itself,
        // so seq7 and seq5 tested against seq2 give false.
        assertTrue(Strings.endsWith(seq9, seq5));
        assertFalse(Strings.endsWith(seq7, seq2));
        assertFalse(Strings.endsWith(seq5, seq2));
    }

    /**
     * Test method for {@link com.raldaro.adk.util.Strings#indexOf(CharSequence,CharSequence)}.
     */
    @Test
    public void testIndexOf()
    {
        // Results are zero-based start indexes or -1: in "ABCDE12345", "BCD" starts at 1, "123" at
        // 5 and "345" at 7.
        assertEquals(1, Strings.indexOf(seq1, seq3));
        assertEquals(5, Strings.indexOf(seq1, seq4));
        assertEquals(0, Strings.indexOf(seq1, seq5));
        assertEquals(0, Strings.indexOf(seq1, seq6));
        assertEquals(-1, Strings.indexOf(seq1, seq7));
        assertEquals(7, Strings.indexOf(seq1, seq8));
        assertEquals(-1, Strings.indexOf(seq1, seq9));

        // A pattern longer than the text gives -1.
        assertEquals(-1, Strings.indexOf(seq3, seq2));
        assertEquals(-1, Strings.indexOf(seq2, seq4));
        assertEquals(0, Strings.indexOf(seq2, seq7));
        assertEquals(7, Strings.indexOf(seq2, seq9));

        assertEquals(1, Strings.indexOf(seq10, seq11));
        // The third argument is an inclusive start index: "B" sits at 1, 4 and 7 in "ABCABCABC",
        // so starts 2 to 4 find 4 and start 5 finds 7.
        assertEquals(4, Strings.indexOf(seq10, seq11, 2));
        assertEquals(4, Strings.indexOf(seq10, seq11, 3));
        assertEquals(4, Strings.indexOf(seq10, seq11, 4));
        assertEquals(7, Strings.indexOf(seq10, seq11, 5));
    }

    /**
     * Test method for {@link com.raldaro.adk.util.Strings#fullTrim(String)}.
     */
    @Test
    public void testTrim()
    {
        // Spaces, newlines, tabs and carriage returns are all stripped from either end, and a
        // string of only such characters becomes empty.
        assertEquals("test", Strings.fullTrim("  \n \t  \rtest"));
        assertEquals("test", Strings.fullTrim("test  \n \t  \r"));
        assertEquals("test", Strings.fullTrim("  \n \t  \rtest  \n \t  \r"));
        assertEquals("test", Strings.fullTrim("test"));
        assertEquals("", Strings.fullTrim(""));
        assertEquals("", Strings.fullTrim("  \n \t  \r"));
    }

    /**
     * Test method for {@link com.raldaro.adk.util.Strings#countOccurrences(CharSequence,char)}.
     */
    @Test
    public void testCountOccurrences()
    {
        assertEquals(1, Strings.countOccurrences(seq1, 'A')); // only one
        // The index pair limits the count: starting at 1 skips seq1's only 'A', at index 0, while
        // seq2's 'A' at index 9 is still counted. For ten 'a's, 5 to 10 gives 5, which fits a
        // range whose end is exclusive.
        assertEquals(0, Strings.countOccurrences(seq1, 1, seq1.length(), 'A'));
        assertEquals(1, Strings.countOccurrences(seq2, 1, seq2.length(), 'A'));
        String str = "aaaaaaaaaa";
        assertEquals(10, Strings.countOccurrences(str, 'a'));
        assertEquals(5, Strings.countOccurrences(str, 5, 10, 'a'));
    }

    /**
     * Test method for {@link com.raldaro.adk.util.Strings#toLowerCase(String)}.
     */
    @Test
    public void testToLowerCase()
    {
        // null is passed straight through.
        assertTrue(Strings.toLowerCase(null) == null);
        assertTrue(Strings.toLowerCase("TEST").equals("test"));
    }

    /**
     * Test method for {@link com.raldaro.adk.util.Strings#toProperCase(String)}.
     */
    @Test
    public void testToProperCase()
    {
        assertTrue(Strings.toProperCase(null) == null);
        assertTrue(Strings.toProperCase("").equals(""));
        // The first character is upper-cased and the rest lower-cased, so " WORD " keeps its
        // leading space and the word itself becomes lower case.
        assertTrue(Strings.toProperCase("W").equals("W"));
        assertTrue(Strings.toProperCase("w").equals("W"));
        assertTrue(Strings.toProperCase(" ").equals(" "));
        assertTrue(Strings.toProperCase("WORD").equals("Word"));
        assertTrue(Strings.toProperCase("word").equals("Word"));
        assertTrue(Strings.toProperCase("Word").equals("Word"));
        assertTrue(Strings.toProperCase(" WORD ").equals(" word "));
    }

    /**
     * Test method for {@link com.raldaro.adk.util.Strings#isNullOrEmpty(String)}.
     */
    @Test
    public void testIsNullOrEmpty()
    {
        assertTrue("should be true", Strings.isNullOrEmpty(null));
        assertTrue("should be true", Strings.isNullOrEmpty(""));
        // Strings made only of spaces count as empty.
        assertTrue("should be true", Strings.isNullOrEmpty(" "));
        assertTrue("should be true", Strings.isNullOrEmpty("             "));
        assertFalse("should be false", Strings.isNullOrEmpty("test"));
        assertFalse("should be false", Strings.isNullOrEmpty(" test"));
    }

    /**
     * Test method for {@link com.raldaro.adk.util.Strings#matches(String,String,boolean)}.
     * Checks both case sensitive and insensitive matches.
     */
    @Test
    public void testMatches()
    {
        // A null or empty string on either side never matches, whatever the case flag.
        assertFalse("should be false", Strings.matches(null, null, true));
        assertFalse("should be false", Strings.matches(null, null, false));
        assertFalse("should be false", Strings.matches("", null, false));
        assertFalse("should be false", Strings.matches(null, "", false));
        assertFalse("should be false", Strings.matches("", "", false));
        assertFalse("should be false", Strings.matches("", null, true));
        assertFalse("should be false", Strings.matches(null, "", true));
        assertFalse("should be false", Strings.matches("", "", true));
        assertTrue("should be true", Strings.matches("ABC", "ABC", true));
        assertTrue("should be true", Strings.matches("ABC", "ABC", false));
        assertTrue("should be true", Strings.matches("ABC", "abc", false));
        assertFalse("should be false", Strings.matches("ABC", "abc", true));
        assertFalse("should be false", Strings.matches("", "abc", false));
        // In case-insensitive mode, space-padded and partial first arguments still match, while
        // case-sensitive mode rejects "abc" against "ABC".
        assertTrue("should be true", Strings.matches(" abc", "abc", false));
        assertTrue("should be true", Strings.matches(" ABC", "abc", false));
        assertTrue("should be true", Strings.matches("A", "ABC", false));
        assertTrue("should be true", Strings.matches("AB", "ABC", false));
        assertTrue("should be true", Strings.matches("BC", "ABC", false));
        assertFalse("should be false", Strings.matches("xyz", "abc", true));
    }

    /**
     * Test method for 
     * {@link com.raldaro.adk.util.Strings#join(String,String[])}.
     */
    @Test
    public void testJoin()
    {
        String NULL_ARRAY[] = null;
        String EMPTY_ARRAY[] = new String[0];

        // A null or empty array joins to an empty result; the separator goes only between
        // elements, so a single element gets none.
        assertEquals("", Strings.join("-", NULL_ARRAY).toString());
        assertEquals("", Strings.join("-", EMPTY_ARRAY).toString());
        final String ONE_STR_ARRAY[] = new String[] { "test" };
        assertEquals("", "test", Strings.join("-", ONE_STR_ARRAY).toString());
        final String TWO_STR_ARRAY[] = new String[] { "test1", "test2" };
        assertEquals("", "test1-test2", Strings.join("-", TWO_STR_ARRAY).toString());
        final String THREE_STR_ARRAY[] = new String[] { "test1", "test2", "test3" };
        assertEquals("", "test1-test2-test3", Strings.join("-", THREE_STR_ARRAY).toString());
    }

    /**
     * Test method for {@link com.raldaro.adk.util.Strings#countOccurences(String,String)}.
     */
    @Test
    public void testCountOccurencesSimple()
    {
        // An empty or null text or pattern gives 0.
        assertEquals("", 0, Strings.countOccurences("", ""));
        assertEquals("", 0, Strings.countOccurences("test", ""));
        assertEquals("", 0, Strings.countOccurences("", "test"));

        assertEquals("", 0, Strings.countOccurences((String)null, null));
        assertEquals("", 0, Strings.countOccurences("test", null));
        assertEquals("", 0, Strings.countOccurences((String)null, "test"));

        assertEquals("", 3, Strings.countOccurences("TTT", "T"));   // sequential
        assertEquals("", 3, Strings.countOccurences(" T   T    T    ", "T"));   // spaced
        // Matching is case-sensitive, so "t" is not found in "TTT".
        assertEquals("", 0, Strings.countOccurences("TTT", "t"));   // wrong case
        assertEquals("", 1, Strings.countOccurences("test", "test"));   // exact
        assertEquals("", 2, Strings.countOccurences("testtest", "test"));   // adjoining
        assertEquals("", 3, Strings.countOccurences("testtesttest", "test"));   // adjoining
        assertEquals("", 3, Strings.countOccurences("testXXXXtestXXXXXtest", "test"));    // remainders
        // "test" starts at 0, 3 and 6 in "testestest", each match sharing a 't' with the next, so
        // overlapping matches are counted.
        assertEquals("", 3, Strings.countOccurences("testestest", "test"));   // overlapped
    }

    /**
     * Test method for {@link com.raldaro.adk.util.Strings#countOccurences(String[],String)}.
     */
    @Test
    public void testCountOccurencesArray()
    {
        // This overload counts elements equal to the whole target, case-sensitively, with no
        // substring search, so {"testestest"} holds no "test".
        final String NULL_ARRAY[] = null;
        final String EMPTY_ARRAY[] = new String[0];
        final String ONE_STR_ARRAY[] = new String[] { "test" };
        // A null target matches null elements, so this array gives 1 for null but 0 for "" and
        // "test".
        final String ONE_NULL_ARRAY[] = new String[] { null };
        final String THREE_STR_ARRAY[] = new String[] { "test1", "test2", "test3" };
        final String DUPLICATE_STR_ARRAY[] = new String[] { "test1", "test", "test", "test2", "test" };
        final String ONE_OVERLAP_ARRAY[] = new String[] { "testestest" };

        // null array
        assertEquals("", 0, Strings.countOccurences(NULL_ARRAY, null));
        assertEquals("", 0, Strings.countOccurences(NULL_ARRAY, ""));
        assertEquals("", 0, Strings.countOccurences(NULL_ARRAY, "test"));

        // empty array
        assertEquals("", 0, Strings.countOccurences(EMPTY_ARRAY, null));
        assertEquals("", 0, Strings.countOccurences(EMPTY_ARRAY, ""));
        assertEquals("", 0, Strings.countOccurences(EMPTY_ARRAY, "test"));

        // one null array
        assertEquals("", 1, Strings.countOccurences(ONE_NULL_ARRAY, null));
        assertEquals("", 0, Strings.countOccurences(ONE_NULL_ARRAY, ""));
        assertEquals("", 0, Strings.countOccurences(ONE_NULL_ARRAY, "test"));

        // single string array
        assertEquals("", 0, Strings.countOccurences(ONE_STR_ARRAY, null));
        assertEquals("", 0, Strings.countOccurences(ONE_STR_ARRAY, ""));
        assertEquals("", 1, Strings.countOccurences(ONE_STR_ARRAY, "test"));
        assertEquals("", 0, Strings.countOccurences(ONE_STR_ARRAY, "test1"));
        assertEquals("", 0, Strings.countOccurences(ONE_STR_ARRAY, "TEST"));

        // multiple string arrays
        assertEquals("", 0, Strings.countOccurences(THREE_STR_ARRAY, null));
        // A null or empty target matches no element of an array of non-empty strings.
        assertEquals("", 0, Strings.countOccurences(THREE_STR_ARRAY, ""));
        assertEquals("", 1, Strings.countOccurences(THREE_STR_ARRAY, "test1"));
        assertEquals("", 1, Strings.countOccurences(THREE_STR_ARRAY, "test2"));
        assertEquals("", 1, Strings.countOccurences(THREE_STR_ARRAY, "test3"));
        assertEquals("", 0, Strings.countOccurences(THREE_STR_ARRAY, "test5"));
        assertEquals("", 0, Strings.countOccurences(THREE_STR_ARRAY, "TEST1"));

        // duplicate string array
        assertEquals("", 3, Strings.countOccurences(DUPLICATE_STR_ARRAY, "test"));
        
        // overlap array
        assertEquals("", 0, Strings.countOccurences(ONE_OVERLAP_ARRAY, "test"));
        assertEquals("", 1, Strings.countOccurences(ONE_OVERLAP_ARRAY, "testestest"));
    }

    @Test
    public void testShortenedString()
    {
        // null stays null, and text within the limit is returned whole; longer text keeps its
        // first two and last two characters around "...", so limit 5 turns "1234567890" into
        // "12...90".
        assertNull("", Strings.shortenedString(null,10));
        assertEquals("", 0, Strings.shortenedString("", 10).length());
        assertEquals("", "1234567890", Strings.shortenedString("1234567890",10));
        assertEquals("", "1234567890", Strings.shortenedString("1234567890",20));
        assertEquals("", "12...90", Strings.shortenedString("1234567890",5));
    }

    @Test
    public void testReplaceString()
    {
        // A null source gives null; a null search string leaves the source as it is, and a null
        // replacement acts like an empty one.
        assertEquals("", null, Strings.replaceString(null, "test", "test"));
        assertEquals("", null, Strings.replaceString(null, null, "test"));
        assertEquals("", null, Strings.replaceString(null, "test", null));
        
        assertEquals("", "test", Strings.replaceString("test", null, null));
        assertEquals("", "", Strings.replaceString("test", "test", null));
        assertEquals("", "", Strings.replaceString("test", "test", ""));
        
        // A search string that does not occur, including one longer than the source, leaves the
        // source unchanged.
        assertEquals("", "test", Strings.replaceString("test", "x", "y"));
        assertEquals("", "test", Strings.replaceString("test", "testtest", "y"));
        assertEquals("", "test", Strings.replaceString("test", " test ", "y"));
        
        assertEquals("", "TEST", Strings.replaceString("test", "test", "TEST"));
        assertEquals("", "TesT", Strings.replaceString("test", "t", "T"));
        assertEquals("", "done done done", Strings.replaceString("test test test", "test", "done"));
        // Matches in "testestest" start at 0, 3 and 6; replacing at 0 uses up characters 0 to 3,
        // so the overlapping match at 3 is skipped and the scan finds 6, leaving "es" between two
        // "done"s.
        assertEquals("", "doneesdone", Strings.replaceString("testestest", "test", "done"));
    }

    @Test
    public void testEndsWithArray()
    {
        final String NULL_ARRAY[] = null;
        final String EMPTY_ARRAY[] = new String[0];
        final String ONE_STR_ARRAY[] = new String[] { "test" };
        final String ONE_STR_UPPER_ARRAY[] = new String[] { "TEST" };
        final String ONE_NULL_ARRAY[] = new String[] { null };
        final String THREE_STR_ARRAY[] = new String[] { "test1", "test2", "test" };
        final String DUPLICATE_STR_ARRAY[] = new String[] { "test1", "test", "test", "test2", "test" };
        final String IN_MIDDLE_ARRAY[] = new String[] { "test1", "test", "test3" };
        final String END_ARRAY[] = new String[] { "test", "test3" };

        // A null array on either side gives false, and a suffix longer than the array gives false.
        assertFalse("", Strings.endsWith(NULL_ARRAY, NULL_ARRAY));
        assertFalse("", Strings.endsWith(NULL_ARRAY, ONE_STR_ARRAY));
        assertFalse("", Strings.endsWith(ONE_STR_ARRAY, NULL_ARRAY));
        assertFalse("", Strings.endsWith(EMPTY_ARRAY, ONE_STR_ARRAY));

        // Elements are compared from the end, with null equal to null and case mattering, so two
        // empty arrays also count as a match.
        assertTrue("", Strings.endsWith(ONE_NULL_ARRAY, ONE_NULL_ARRAY));
        assertTrue("", Strings.endsWith(EMPTY_ARRAY, EMPTY_ARRAY));
        assertTrue("", Strings.endsWith(ONE_STR_ARRAY, ONE_STR_ARRAY));
        assertTrue("", Strings.endsWith(THREE_STR_ARRAY, ONE_STR_ARRAY));
        assertTrue("", Strings.endsWith(DUPLICATE_STR_ARRAY, ONE_STR_ARRAY));

        assertFalse("", Strings.endsWith(ONE_STR_ARRAY, ONE_STR_UPPER_ARRAY));
        assertFalse("", Strings.endsWith(THREE_STR_ARRAY, ONE_STR_UPPER_ARRAY));
        assertFalse("", Strings.endsWith(DUPLICATE_STR_ARRAY, ONE_STR_UPPER_ARRAY));

        assertFalse("", Strings.endsWith(IN_MIDDLE_ARRAY, ONE_STR_ARRAY));
        // Only the trailing elements count: {"test","test3"} ends the middle array, but {"test"}
        // alone does not.
        assertTrue("", Strings.endsWith(IN_MIDDLE_ARRAY, END_ARRAY));
        assertFalse("", Strings.endsWith(END_ARRAY, IN_MIDDLE_ARRAY));
    }
    
    @Test
    public void testCompression() throws IOException
    {
        // The numbers 0 to 999,999 with commas come to 6,888,890 characters (5,888,890 digits plus
        // 1,000,000 commas), so the builder grows past its initial capacity. toCompressedStream
        // and then toString must give back the text unchanged.
        StringBuilder stringBuilder = new StringBuilder(1200000);
        for (int i = 0; i < 1000000; i++)
        {
            stringBuilder.append(i);
            stringBuilder.append(",");
        }
        String text = stringBuilder.toString();
        InputStream compressedStream = Strings.toCompressedStream(text);
        String result = Strings.toString(compressedStream);
        assertEquals("Compressing and uncompressing lost data",text, result);
    }

    @Test
    public void testToString() throws IOException
    {
        // Thirteen short inputs, each round-tripped separately, whose length grows by one once i
        // reaches two digits.
        for (int i = 0; i < 13; i++)
        {
            InputStream compressedStream = Strings.toCompressedStream("hello there number " + i);
            String result = Strings.toString(compressedStream);
            assertEquals("Compressing and uncompressing lost data","hello there number " + i, result);
        }
    }
    
    @Test
    public void testToHex()
    {
        // Each byte is expected to become two upper-case hex digits with leading zeros kept, so
        // seven bytes give fourteen characters; values above 0x7f need a cast because Java bytes
        // are signed.
        byte [] bytes = new byte[7];
        bytes[0] = 0x00;
        bytes[1] = 0x03;
        bytes[2] = (byte)0xff;
        bytes[3] = (byte)0xa3;
        bytes[4] = (byte)0x66;
        bytes[5] = (byte)0x99;
        bytes[6] = (byte)0x7f;
        assertEquals("toHex failed","0003FFA366997F",Strings.toHex(bytes));
    }
    
    @Test
    public void testToByte() throws ADKException
    {
        // The reverse of toHex: the same fourteen-digit string must give back the same seven
        // bytes.
        byte [] actual = Strings.toBytes("0003FFA366997F");
        byte [] expected = new byte[7];
        expected[0] = 0x00;
        expected[1] = 0x03;
        expected[2] = (byte)0xff;
        expected[3] = (byte)0xa3;
        expected[4] = (byte)0x66;
        expected[5] = (byte)0x99;
        expected[6] = (byte)0x7f;
        assertTrue("toBytes failed",Arrays.equals(actual,expected));
    }

    @Test(expected = ADKException.class)
    public void testToByte2() throws ADKException
    {
        // One hex digit cannot form a whole byte, so the call must throw ADKException.
        Strings.toBytes("A");
    }

    @Test(expected = ADKException.class)
    public void testToByte3() throws ADKException
    {
        // A character that is not a hex digit must also throw ADKException.
        Strings.toBytes("Z");
    }
    
    @Test(expected = AssertionError.class)
    public void testToByte4() throws ADKException
    {
        // null is expected to end in AssertionError rather than ADKException.
        Strings.toBytes(null);
    }
    
    @Test
    public void testReplaceLast()
    {
        // Only the last occurrence is replaced: in "what is this cat" that is the "is" inside
        // "this", giving "that"; a missing target leaves the text unchanged, and a single
        // occurrence at the start is replaced.
        assertEquals("ReplaceLast failed",Strings.replaceLast("what is this is","is", "now"),"what is this now");
        assertEquals("ReplaceLast failed",Strings.replaceLast("what is this cat","is", "at"),"what is that cat");
        assertEquals("ReplaceLast failed",Strings.replaceLast("what is this cat","dog", "four"),"what is this cat");
        assertEquals("ReplaceLast failed",Strings.replaceLast("what is this cat","what", "here"),"here is this cat");
    }
    
    
}
