/*
 * Turns binary buffers into Base64 text and back, leaving the caller's buffer position unchanged.
 */
package com.raldaro.adk.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 encoding of byte buffers for binary message content.
 */
public final class Base64Codec
{
    private Base64Codec()
    {
    }

    /**
     * Encodes the bytes from the buffer's position to its limit; the buffer itself is not moved.
     */
    public static String encode(ByteBuffer data)
    {
        // duplicate shares the bytes but keeps its own position, so the caller's buffer is not
        // moved. Base64 output is ASCII, so ISO-8859-1 maps each byte to one character.
        return StandardCharsets.ISO_8859_1.decode(Base64.getEncoder().encode(data.duplicate())).toString();
    }

    /**
     * Decodes text, ignoring line breaks and other characters outside the Base64 alphabet.
     * 
     * @return a buffer positioned at 0 whose capacity is the decoded length
     */
    public static ByteBuffer decode(String text)
    {
        return ByteBuffer.wrap(Base64.getMimeDecoder().decode(text));
    }
}
