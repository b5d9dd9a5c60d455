/*
 * Collects bytes written one at a time in a 1024-byte heap buffer and passes them to a
 * WritableByteChannel only when the buffer is full or flush is called.
 */
package com.raldaro.adk.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

public class WritableByteChannelOutputStream extends OutputStream {

	private final WritableByteChannel channel;

	private final ByteBuffer byteBuffer;

	public WritableByteChannelOutputStream(WritableByteChannel pChannel) {
		channel = pChannel;
		byteBuffer = ByteBuffer.allocate(1024);
		byteBuffer.clear();
	}

	@Override
	public void write(int pByte) throws IOException {
		// After clear(), the limit is the capacity, so position equal to limit means full.
		if (byteBuffer.position() == byteBuffer.limit()) {
			writeBuffer();
		}
		byteBuffer.put((byte) pByte);
	}

	private void writeBuffer() throws IOException {
		byteBuffer.flip();
		// A channel may accept only part of the buffer in one write, so writing repeats until
		// nothing remains.
		while (byteBuffer.hasRemaining()) {
			channel.write(byteBuffer);
		}
		byteBuffer.clear();
	}

	@Override
	public void flush() throws IOException {
		if (byteBuffer.position() > 0) {
			writeBuffer();
		}
	}
}
