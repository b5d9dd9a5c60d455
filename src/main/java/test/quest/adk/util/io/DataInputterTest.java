/*
 * Round-trip tests that write values with DataOutputter into an in-memory buffer and read them
 * back with DataInputter, expecting identical values in the same order. Each test queues its
 * writes on the outputter built in setUp, then calls createDataInputter once, which closes the
 * outputter and wraps a copy of the written bytes. Reads follow the same order and types as the
 * writes. The cases cover null and non-ASCII strings, numeric extremes, end of input and a string
 * longer than 32768 characters.
 */
package test.quest.adk.util.io;

import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class DataInputterTest extends MockBaseClass {

    /**
     * Collects every byte the outputter writes; setUp builds a fresh buffer for each test, so the
     * tests stay independent.
     */
    private ByteArrayOutputStream baos;
    private DataOutputter dataOutputter;

    @Before
    public void setUp() {
        baos = new ByteArrayOutputStream();
        dataOutputter = new DataOutputter(new DataOutputStream(baos));
    }

    /**
     * Closes the outputter before taking the byte snapshot, so the inputter sees everything
     * written so far; toByteArray copies the buffer, so bytes added after this call are not
     * visible to the returned inputter.
     */
    private DataInputter createDataInputter() throws IOException {
        dataOutputter.close();
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        return new DataInputter(bais);

    }

    @Test
    public final void testDataInputter() throws IOException {
        assertNotNull("Expected a DataInputter to be created", createDataInputter());
    }


    @Test
    public final void testReadString() throws IOException {
        // Nulls are interleaved with text, so the reader must tell a null apart from a real string
        // and then resume correctly at the next value.
        dataOutputter.writeString(null);
        dataOutputter.writeString("some text");
        dataOutputter.writeString(null);
        dataOutputter.writeString("more text with Unicode \u1234");
        DataInputter dataInputter = createDataInputter();
        assertNull("Expected a null string", dataInputter.readString());
        assertEquals("Wrong string;", "some text", dataInputter.readString());
        assertNull("Expected a null string", dataInputter.readString());
        assertEquals("Wrong string;", "more text with Unicode \u1234", dataInputter.readString());
    }

    @Test
    public final void testReadInt() throws IOException {
        dataOutputter.writeInt(0);
        // MAX_VALUE (0x7FFFFFFF) and MIN_VALUE (0x80000000, sign bit only) cover both ends of the
        // signed range.
        dataOutputter.writeInt(Integer.MAX_VALUE);
        dataOutputter.writeInt(Integer.MIN_VALUE);
        dataOutputter.writeInt(303030303);
        DataInputter dataInputter = createDataInputter();
        assertEquals("Wrong value;", 0, dataInputter.readInt());
        assertEquals("Wrong value;", Integer.MAX_VALUE, dataInputter.readInt());
        assertEquals("Wrong value;", Integer.MIN_VALUE, dataInputter.readInt());
        assertEquals("Wrong value;", 303030303, dataInputter.readInt());
    }


    @Test
    public final void testReadLong() throws IOException {
        dataOutputter.writeLong(Long.MAX_VALUE);
        dataOutputter.writeLong(Long.MIN_VALUE);
        dataOutputter.writeLong(0L);
        dataOutputter.writeLong(-4434987546L);
        DataInputter dataInputter = createDataInputter();
        assertEquals("Wrong value;", Long.MAX_VALUE, dataInputter.readLong());
        assertEquals("Wrong value;", Long.MIN_VALUE, dataInputter.readLong());
        assertEquals("Wrong value;", 0L, dataInputter.readLong());
        assertEquals("Wrong value;", -4434987546L, dataInputter.readLong());
    }

    @Test
    public final void testReadByte() throws IOException {
        dataOutputter.writeByte((byte) 0);
        dataOutputter.writeByte((byte) -44);
        dataOutputter.writeByte((byte) 127);
        DataInputter dataInputter = createDataInputter();
        // assertEquals(long, long) widens the returned byte, so -44 passes only if its sign
        // survives the round trip.
        assertEquals("Wrong value;", 0, dataInputter.readByte());
        assertEquals("Wrong value;", -44, dataInputter.readByte());
        assertEquals("Wrong value;", 127, dataInputter.readByte());
    }

    @Test
    public final void testReadBoolean() throws IOException {
        dataOutputter.writeBoolean(false);
        dataOutputter.writeBoolean(true);
        DataInputter dataInputter = createDataInputter();
        // Wrapping both sides in Boolean makes assertEquals compare them as objects.
        assertEquals("Wrong value;", new Boolean(false), new Boolean(dataInputter.readBoolean()));
        assertEquals("Wrong value;", new Boolean(true), new Boolean(dataInputter.readBoolean()));
    }

    @Test
    public final void testReadDouble() throws IOException {
        dataOutputter.writeDouble(0.0);
        dataOutputter.writeDouble(Double.MAX_VALUE);
        dataOutputter.writeDouble(-Double.MIN_VALUE);
        DataInputter dataInputter = createDataInputter();
        // A delta of 0.0 demands exact equality, including for the smallest negative subnormal,
        // -Double.MIN_VALUE.
        assertEquals("Wrong value;", 0.0, dataInputter.readDouble(), 0.0);
        assertEquals("Wrong value;", Double.MAX_VALUE, dataInputter.readDouble(), 0.0);
        assertEquals("Wrong value;", -Double.MIN_VALUE, dataInputter.readDouble(), 0.0);
    }

    @Test
    public final void testReadFloat() throws IOException {
        dataOutputter.writeFloat(0.0f);
        dataOutputter.writeFloat(-Float.MAX_VALUE);
        dataOutputter.writeFloat(Float.MIN_VALUE);
        DataInputter dataInputter = createDataInputter();
        // The float results and constants are widened to double for the comparison; widening is
        // exact, so a zero delta still checks the original float values.
        assertEquals("Wrong value;", 0.0, dataInputter.readFloat(), 0.0);
        assertEquals("Wrong value;", -Float.MAX_VALUE, dataInputter.readFloat(), 0.0);
        assertEquals("Wrong value;", Float.MIN_VALUE, dataInputter.readFloat(), 0.0);
    }

    /**
     * Passes only if the third readString throws EOFException; its assertion is never reached,
     * because only two strings were written.
     */
    @Test(expected = EOFException.class)
    public final void testEOF() throws IOException {
        dataOutputter.writeString("one");
        dataOutputter.writeString("two");
        DataInputter dataInputter = createDataInputter();
        assertEquals("Wrong value;", "one", dataInputter.readString());
        assertEquals("Wrong value;", "two", dataInputter.readString());
        assertEquals("Wrong value;", "two", dataInputter.readString());
    }

    @Test
    public final void testVeryBigString() throws IOException {
        // Create a string longer than 32768 characters
        StringBuilder stringBuilder = new StringBuilder(1 << 20);
        // The seed holds 13 characters, two of them non-ASCII; twelve doublings grow it to 13 *
        // 4096 = 53248 characters, which fits inside the 1 << 20 capacity.
        stringBuilder.append("1234567890A\u1234\uff55");
        for (int i = 0; i < 12; i++) {
            stringBuilder.append(stringBuilder.toString());
        }
        assertTrue("String isn't big enough", stringBuilder.length() > 1 << 15);
        String bigString = stringBuilder.toString();
        // Writing "one" before and "two" after the big string checks that the reader consumes
        // exactly the big string's bytes and stays aligned for the next value.
        dataOutputter.writeString("one");
        dataOutputter.writeString(bigString);
        dataOutputter.writeString("two");
        DataInputter dataInputter = createDataInputter();
        assertEquals("Wrong value;", "one", dataInputter.readString());
        assertEquals("Wrong value;", bigString, dataInputter.readString());
        assertEquals("Wrong value;", "two", dataInputter.readString());
    }
}
