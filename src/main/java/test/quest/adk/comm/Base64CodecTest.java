/*
 * Round-trips the byte sequence 0..n-1 through Base64Codec.encode and decode for n = 100, 101, 102
 * and 103, and checks every decoded byte. These lengths leave remainders 1, 2, 0 and 1 when
 * divided by 3, so every way the last Base64 group can end is covered.
 */
package test.quest.adk.comm;

import com.raldaro.adk.util.Base64Codec;

import java.nio.ByteBuffer;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class Base64CodecTest extends MockBaseClass
{
	@Test
	public void testCodec1()
	{
		// flip sets the limit to the 100 bytes written and moves the position back to 0; without
		// it the position would sit at the end of the data.
		ByteBuffer data = ByteBuffer.allocate(100);
		for (int i = 0; i < 100; i++)
		{
			data.put((byte) i);
		}
		data.flip();

		String encoded = Base64Codec.encode(data);

		ByteBuffer dec = Base64Codec.decode(encoded);
		for (int i = 0; i < 100; i++)
		{
			// All values stay below 128, so the byte from get() widens to the same int as i; a
			// byte such as (byte) 200 would come back as -56.
			assertEquals(i, dec.get());
		}
	}

	@Test
	public void testCodec2()
	{
		ByteBuffer data = ByteBuffer.allocate(101);
		for (int i = 0; i < 101; i++)
		{
			data.put((byte) i);
		}
		data.flip();

		String encoded = Base64Codec.encode(data);

		ByteBuffer dec = Base64Codec.decode(encoded);
		for (int i = 0; i < 101; i++)
		{
			assertEquals(i, dec.get());
		}
	}

	@Test
	public void testCodec3()
	{
		ByteBuffer data = ByteBuffer.allocate(102);
		for (int i = 0; i < 102; i++)
		{
			data.put((byte) i);
		}
		data.flip();

		String encoded = Base64Codec.encode(data);

		ByteBuffer dec = Base64Codec.decode(encoded);
		for (int i = 0; i < 102; i++)
		{
			assertEquals(i, dec.get());
		}
	}

	@Test
	public void testCodec4()
	{
		ByteBuffer data = ByteBuffer.allocate(103);
		for (int i = 0; i < 103; i++)
		{
			data.put((byte) i);
		}
		data.flip();

		String encoded = Base64Codec.encode(data);

		ByteBuffer dec = Base64Codec.decode(encoded);
		for (int i = 0; i < 103; i++)
		{
			assertEquals(i, dec.get());
		}
	}
}
