/*
 * Exercises FileUtils against real files in the working directory: safe file name encoding and its
 * reverse, byte and text comparison, concatenation and checksums. Most tests create small files
 * named one, two and three, marked for deletion at exit, and reuse those names across tests.
 * writeToFile is the shared helper that decides whether a name can actually be written on the
 * current file system.
 */
package test.quest.adk.util;

import com.raldaro.adk.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.DigestException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * Tests for file utilities.
 */
public class FileUtilsTest extends MockBaseClass {

    /**
     * Test method for {@link com.raldaro.adk.util.FileUtils#convertToSafeFileName(java.lang.String, boolean)}.
     */
    @Test
    public void testConvertToSafeFileName() {
        // Seeded with the clock, so each run tries different pairs of the nine reserved
        // characters.
        Random random = new Random(System.currentTimeMillis());
        for (int fi = 0; fi < 100; fi++) {
            // Builds names like "test*-?.tmp": two random reserved characters around a dash.
            String badName = "test" + "*\"|?<>:/\\".charAt(random.nextInt("*\"|?<>:/\\".length())) + "-"
                    + "*\"|?<>:/\\".charAt(random.nextInt("*\"|?<>:/\\".length())) + ".tmp";
            String goodName = FileUtils.convertToSafeFileName(badName, true);
            // The converted name must be writable and the raw one must not.
            writeToFile(goodName, false);
            writeToFile(badName, true);
        }
        // Each reserved character becomes its lowercase hex code framed by percent signs, for
        // example '*' gives "%2a%" and '|' gives "%7c%".
        assertEquals("Expected name to be converted", "%2a%%22%%7c%%3f%%3c%%3e%%3a%%2f%%5c%", FileUtils.convertToSafeFileName(
                "*\"|?<>:/\\", true));
    }

    /**
     * Test method for {@link com.raldaro.adk.util.FileUtils#convertFromSafeFileName(java.lang.String)}.
     */
    @Test
    public void testConvertFromSafeFileName() {
        Random random = new Random(System.currentTimeMillis());
        for (int fi = 0; fi < 100; fi++) {
            String badName = "test" + "*\"|?<>:/\\".charAt(random.nextInt("*\"|?<>:/\\".length())) + "-"
                    + "*\"|?<>:/\\".charAt(random.nextInt("*\"|?<>:/\\".length())) + ".tmp";
            // Same random name shapes as above, pushed through both conversions in turn.
            assertEquals("Double conversion should give the original name", FileUtils.convertFromSafeFileName(FileUtils.convertToSafeFileName(
                    badName, true)), badName);
        }
        assertEquals("Expected name to be converted", "*\"|?<>:/\\", FileUtils.convertFromSafeFileName("%2a%%22%%7c%%3f%%3c%%3e%%3a%%2f%%5c%"));
    }

    /**
     * Test method for {@link com.raldaro.adk.util.FileUtils#areFilesDifferent(File, File)}.
     */
    @Test
    public void testAreFilesDifferent() throws IOException {
        File f1 = new File("one");
        f1.deleteOnExit();
        FileUtils.writeFile(f1, "aaaa");
        // xxx is never created, so comparing with a missing file counts as different.
        assertTrue("areFilesDifferent failed", FileUtils.areFilesDifferent(f1, new File("xxx")));
        File f2 = new File("two");
        f2.deleteOnExit();
        FileUtils.writeFile(f2, "aaaa");
        assertFalse("areFilesDifferent failed", FileUtils.areFilesDifferent(f1, f2));
        File f3 = new File("three");
        f3.deleteOnExit();
        // Same text plus a newline: one extra byte makes the files differ.
        FileUtils.writeFile(f3, "aaaa\n");
        assertTrue("areFilesDifferent failed", FileUtils.areFilesDifferent(f1, f3));
        BufferedOutputStream bos1 = new BufferedOutputStream(new FileOutputStream(f1));
        // write(int) keeps only the low eight bits, so the bytes cycle through 0 to 255 over the
        // 33333 writes.
        for (int i = 0; i < 33333; i++)
            bos1.write(i);
        bos1.close();
        BufferedOutputStream bos2 = new BufferedOutputStream(new FileOutputStream(f2));
        for (int i = 0; i < 33333; i++)
            bos2.write(i);
        bos2.close();
        assertFalse("areFilesDifferent failed", FileUtils.areFilesDifferent(f1, f2));
        // Rewrites two with the same first 33332 bytes; the last byte is 42 where one has 33332
        // mod 256 = 52, so only the final byte differs.
        bos2 = new BufferedOutputStream(new FileOutputStream(f2));
        for (int i = 0; i < 33332; i++)
            bos2.write(i);
        bos2.write(42);
        bos2.close();
        assertTrue("areFilesDifferent failed", FileUtils.areFilesDifferent(f1, f2));
    }

    /**
     * Test method for {@link com.raldaro.adk.util.FileUtils#areTextFilesDifferent(File, File)}.
     */
    @Test
    public void testAreTextFilesDifferent() throws IOException {
        File f1 = new File("one");
        f1.deleteOnExit();
        FileUtils.writeFile(f1, "aaaa");
        assertTrue("areTextFilesDifferent failed", FileUtils.areTextFilesDifferent(f1, new File("xxx")));
        File f2 = new File("two");
        f2.deleteOnExit();
        FileUtils.writeFile(f2, "aaaa");
        assertFalse("areTextFilesDifferent failed", FileUtils.areTextFilesDifferent(f1, f2));
        // "\r\n" and a lone "\r" count as the same line break, so these two compare equal.
        FileUtils.writeFile(f1, "aaaa\r\ncat");
        FileUtils.writeFile(f2, "aaaa\rcat");
        assertFalse("areTextFilesDifferent failed", FileUtils.areTextFilesDifferent(f1, f2));
        // A changed letter after the line break must still be detected.
        FileUtils.writeFile(f2, "aaaa\rsat");
        assertTrue("areTextFilesDifferent failed", FileUtils.areTextFilesDifferent(f1, f2));
        // A tab is not a line break, so this pair differs.
        FileUtils.writeFile(f2, "aaaa\tcat");
        assertTrue("areTextFilesDifferent failed", FileUtils.areTextFilesDifferent(f1, f2));
    }

    /**
     * Test method for {@link com.raldaro.adk.util.FileUtils#concatenate(String, String...)}.
     */
    @Test
    public void testConcatenate() throws IOException {
        File f1 = new File("one");
        f1.deleteOnExit();
        File f2 = new File("two");
        f2.deleteOnExit();
        // Every byte value 0..255, including those above 127, must come out unchanged.
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f1));
        for (int i = 0; i < 256; i++)
            bos.write(i);
        bos.close();
        // The first argument is the destination: two must end up as a byte-for-byte copy of one.
        FileUtils.concatenate(f2.getPath(), f1.getPath());
        assertFalse("concatenate changed the bytes", FileUtils.areFilesDifferent(f1, f2));
    }

    /**
     * Test method for {@link com.raldaro.adk.util.FileUtils#computeChecksum(String)}.
     */
    @Test
    public void testComputeChecksum() throws NoSuchAlgorithmException, DigestException, IOException {
        File f1 = new File("one");
        f1.deleteOnExit();
        FileUtils.writeFile(f1, "This is a test");
        
        // Fixed expected checksum for exactly the text written above; any change to that text
        // changes it.
        assertEquals("Wrong checksum;", "c36fbf21a1e2cb18e73bd3707555df4c",
                FileUtils.computeChecksum(f1.getCanonicalPath()));

        f1.delete();
    }

    /**
     * Write a test string to the specified file, and see if the write succeeded or failed.
     * @param name name of the file to write to
     * @param shouldFail if the write should fail
     */
    private void writeToFile(String name, boolean shouldFail) {
        try {
            File file = new File(name);
            // canonical path is interesting on Windows, but ignore this result.
            file.getCanonicalPath();
            file.deleteOnExit();
            // Creating the writer throws when the name cannot be opened for writing, which sends
            // control to the catch.
            PrintWriter pw = new PrintWriter(file);
            pw.println("test");
            pw.flush();
            pw.close();
            file.delete();
            // fail throws an AssertionError, which is not an Exception, so the catch below does
            // not swallow it.
            if (shouldFail) {
                fail("Unexpectedly wrote to " + name);
            }
        } catch (Exception exception) {
            // An exception here is the expected outcome when shouldFail is true, so nothing is
            // reported.
            if (!shouldFail) {
                fail("Failed to write to " + name);
            }
        }
    }
}
