/*
 * Serializes primitives, null markers and strings of any length onto the wrapped stream, for
 * DataInputter to read back in the same order. Every nullable write goes through
 * nullMarkerWrittenWasNotNull, whose result tells the caller whether to write the value next.
 * writeString and writeObjectAsString build on that method.
 */
package com.raldaro.adk.util.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the agent's binary persistence format, read back by {@link DataInputter}. Numbers are
 * written as by {@link DataOutputStream}, high byte first. Nothing is buffered here, so the bytes
 * are in the wrapped stream as soon as each write returns.
 * <p>
 * A nullable value is preceded by a null marker byte: 0 for null, 1 otherwise. A string is its
 * null marker, then {@link #SHORT_STRING} and the string as by writeUTF, or, when it may not fit
 * writeUTF's 65535 byte limit, {@link #LONG_STRING}, an int char count and the chars.
 */
public class DataOutputter extends DataOutputStream {

	static final byte NULL_MARKER = 0;
	static final byte NOT_NULL_MARKER = 1;
	static final byte SHORT_STRING = 46;
	static final byte LONG_STRING = 76;

	/**
	 * Strings up to this length always fit writeUTF, as no char takes more than 3 bytes.
	 */
	static final int MAX_SHORT_STRING_LENGTH = 65535 / 3;

	public DataOutputter(OutputStream outputStream) {
		super(outputStream);
	}

	/**
	 * Writes a null marker for the object.
	 *
	 * @return true when the object is not null, so its value should be written next
	 */
	public boolean nullMarkerWrittenWasNotNull(Object object) throws IOException {
		writeByte(object == null ? NULL_MARKER : NOT_NULL_MARKER);
		return object != null;
	}

	/**
	 * Writes a string that may be null; {@link DataInputter#readString()} reads it back.
	 */
	public void writeString(String string) throws IOException {
		if (nullMarkerWrittenWasNotNull(string)) {
			// Example: a 100-char string is written as 1, SHORT_STRING, a two-byte length and its
			// bytes. A 30000-char string is written as 1, LONG_STRING, the int 30000 and then
			// 60000 bytes of chars, high byte first.
			if (string.length() <= MAX_SHORT_STRING_LENGTH) {
				writeByte(SHORT_STRING);
				writeUTF(string);
			} else {
				writeByte(LONG_STRING);
				writeInt(string.length());
				writeChars(string);
			}
		}
	}

	/**
	 * Writes the object's toString() as by {@link #writeString(String)}, or a null string when the
	 * object is null.
	 */
	public void writeObjectAsString(Object object) throws IOException {
		writeString(object == null ? null : object.toString());
	}
}
