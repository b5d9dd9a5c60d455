/*
 * Pins the exact bytes that DataOutputter emits for each value type. Each test writes into a
 * ByteArrayOutputStream, closes the outputter and walks the captured array with a running index b.
 * Numbers appear big-endian, most significant byte first, and booleans as a single 0 or 1 byte.
 * Strings appear as a marker byte, and for non-null strings this is followed by a further marker,
 * a two-byte length and the characters. Each test calls close() before toByteArray, so every write
 * is in the array it checks.
 */
package test.quest.adk.util.io;

import com.raldaro.adk.util.io.DataOutputter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class DataOutputterTest extends MockBaseClass {

    private DataOutputter dataOutputter;
    /**
     * Captures the raw output; setup passes it straight to the DataOutputter constructor, so the
     * bytes examined are exactly what that outputter produced.
     */
    private ByteArrayOutputStream byteArrayOutputStream;

    @Before
    public void setup() {
        byteArrayOutputStream = new ByteArrayOutputStream();
        dataOutputter = new DataOutputter(byteArrayOutputStream);
    }

    @Test
    public final void testDataOutputter() {
        assertNotNull("Expected a DataOutputter to be created", dataOutputter);
    }

    @Test
    public final void testWriteString() throws IOException {
        dataOutputter.writeString(null);
        dataOutputter.writeString("a");
        dataOutputter.writeString("cat");
        dataOutputter.close();
        byte[] bytes = byteArrayOutputStream.toByteArray();
        int b = 0;
        // A null string writes the single byte 0 and nothing else; the next value starts
        // immediately with the marker 1.
        assertEquals("Expected a null byte marker;", 0, bytes[b++]);
        assertEquals("Expected a null byte marker;", 1, bytes[b++]);
        assertEquals("Expected a short string marker;", 46, bytes[b++]);
        // Java evaluates the two b++ operands left to right, so the first is the high byte; for
        // these short strings it is 0, giving 0 * 255 + 1 = 1.
        assertEquals("Wrong UTF string length;", 1, bytes[b++] * 255 + bytes[b++]);
        assertEquals("Wrong UTF character;", 'a', bytes[b++]);
        assertEquals("Expected a null byte marker;", 1, bytes[b++]);
        assertEquals("Expected a short string marker;", 46, bytes[b++]);
        // "cat" uses the same layout: marker 1, the byte 46, length 0 * 255 + 3 = 3, then one byte
        // per ASCII character.
        assertEquals("Wrong UTF string length;", 3, bytes[b++] * 255 + bytes[b++]);
        assertEquals("Wrong UTF character;", 'c', bytes[b++]);
        assertEquals("Wrong UTF character;", 'a', bytes[b++]);
        assertEquals("Wrong UTF character;", 't', bytes[b++]);
    }

    @Test
    public final void testWriteInt() throws IOException {
        dataOutputter.writeInt(303);
        dataOutputter.writeInt(Integer.MAX_VALUE);
        dataOutputter.writeInt(0);
        dataOutputter.close();
        byte[] bytes = byteArrayOutputStream.toByteArray();
        int b = 0;
        // 303 = 1 * 256 + 47, so its four bytes are 0, 0, 1, 47.
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        assertEquals("Wrong byte value;", 1, bytes[b++]);
        assertEquals("Wrong byte value;", 47, bytes[b++]);
        // Integer.MAX_VALUE is 0x7FFFFFFF: the byte 127 followed by three 0xFF bytes, each of
        // which reads as -1 in Java's signed byte.
        assertEquals("Wrong byte value;", 127, bytes[b++]);
        assertEquals("Wrong byte value;", -1, bytes[b++]);
        assertEquals("Wrong byte value;", -1, bytes[b++]);
        assertEquals("Wrong byte value;", -1, bytes[b++]);
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        assertEquals("Wrong byte value;", 0, bytes[b++]);
    }

    @Test
    public final void testWriteLong() throws IOException {
        dataOutputter.writeLong(303L);
        dataOutputter.writeLong(0L);
        dataOutputter.close();
        byte[] bytes = byteArrayOutputStream.toByteArray();
        int b = 0;
        // A long takes eight bytes; 303 fills only the last two, 1 and 47, after six zero bytes,
        // and 0L is eight zeros.
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        assertEquals("Wrong byte value;", 1, bytes[b++]);
        assertEquals("Wrong byte value;", 47, bytes[b++]);
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        assertEquals("Wrong byte value;", 0, bytes[b++]);
    }

    @Test
    public final void testWriteByte() throws IOException {
        dataOutputter.writeByte((byte) 3);
        dataOutputter.writeByte((byte) -44);
        dataOutputter.close();
        byte[] bytes = byteArrayOutputStream.toByteArray();
        int b = 0;
        // Bytes go out unchanged, so -44 stays -44.
        assertEquals("Wrong byte value;", 3, bytes[b++]);
        assertEquals("Wrong byte value;", -44, bytes[b++]);
    }

    @Test
    public final void testWriteBoolean() throws IOException {
        dataOutputter.writeBoolean(false);
        dataOutputter.writeBoolean(true);
        dataOutputter.close();
        byte[] bytes = byteArrayOutputStream.toByteArray();
        int b = 0;
        // false is written as 0 and true as 1, one byte each.
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        assertEquals("Wrong byte value;", 1, bytes[b++]);
    }

    @Test
    public final void testWriteDouble() throws IOException {
        dataOutputter.writeDouble(0.0);
        dataOutputter.writeDouble(9993.555);
        dataOutputter.close();
        byte[] bytes = byteArrayOutputStream.toByteArray();
        int b = 0;
        // Positive 0.0 is all zero bits in IEEE 754, giving eight zero bytes before the bytes for
        // 9993.555.
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        // The test expects 9993.555 as these eight signed bytes, most significant first; changing
        // the value means recomputing all eight.
        assertEquals("Wrong byte value;", 64, bytes[b++]);
        assertEquals("Wrong byte value;", -61, bytes[b++]);
        assertEquals("Wrong byte value;", -124, bytes[b++]);
        assertEquals("Wrong byte value;", -57, bytes[b++]);
        assertEquals("Wrong byte value;", 10, bytes[b++]);
        assertEquals("Wrong byte value;", 61, bytes[b++]);
        assertEquals("Wrong byte value;", 112, bytes[b++]);
        assertEquals("Wrong byte value;", -92, bytes[b++]);
    }

    @Test
    public final void testWriteFloat() throws IOException {
        dataOutputter.writeFloat(0.0f);
        dataOutputter.writeFloat(9993.555f);
        dataOutputter.close();
        byte[] bytes = byteArrayOutputStream.toByteArray();
        int b = 0;
        // A float takes four bytes, so 0.0f gives four zeros and 9993.555f fills the next four.
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        assertEquals("Wrong byte value;", 0, bytes[b++]);
        assertEquals("Wrong byte value;", 70, bytes[b++]);
        assertEquals("Wrong byte value;", 28, bytes[b++]);
        assertEquals("Wrong byte value;", 38, bytes[b++]);
        assertEquals("Wrong byte value;", 56, bytes[b++]);
    }
}
