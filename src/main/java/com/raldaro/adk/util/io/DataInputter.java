/*
 * Reads back, in the writer's exact order, values written by DataOutputter. A nullable value
 * starts with a marker byte. A string then has a type byte that selects either the writeUTF form
 * or an int count followed by two-byte chars. Nothing in the stream labels fields, so reads must
 * mirror the writes one for one.
 */
package com.raldaro.adk.util.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the agent's binary persistence format written by {@link DataOutputter}. Reading past the
 * end of the stream throws {@link java.io.EOFException}.
 */
public class DataInputter extends DataInputStream {

	public DataInputter(InputStream inputStream) {
		super(inputStream);
	}

	/**
	 * Reads a null marker written by {@link DataOutputter#nullMarkerWrittenWasNotNull(Object)}.
	 *
	 * @return true when a value follows, false when the object was null
	 */
	public boolean isNextObjectNotNull() throws IOException {
		// Any byte other than NULL_MARKER counts as non-null, not only NOT_NULL_MARKER.
		return readByte() != DataOutputter.NULL_MARKER;
	}

	/**
	 * Reads a string written by {@link DataOutputter#writeString(String)}, which may be null.
	 */
	public String readString() throws IOException {
		if (!isNextObjectNotNull()) {
			return null;
		}
		byte type = readByte();
		if (type == DataOutputter.SHORT_STRING) {
			return readUTF();
		}
		if (type != DataOutputter.LONG_STRING) {
			throw new IOException("Unknown string type " + type + " in stream");
		}
		int length = readInt();
		// A negative count would make the StringBuilder constructor throw. This check reports it
		// as a stream error instead.
		if (length < 0) {
			throw new IOException("Invalid string length " + length + " in stream");
		}
		StringBuilder builder = new StringBuilder(length);
		for (int ci = 0; ci < length; ci++) {
			builder.append(readChar());
		}
		return builder.toString();
	}
}
