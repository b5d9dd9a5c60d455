/*
 * Encodes character text with a strict charset encoder and writes the bytes to a socket channel in
 * bounded chunks, blocking on a selector before each write. Bad characters make write throw a
 * CharacterCodingException instead of being replaced. Writes go straight to the channel, while
 * flush acts on the output stream taken from the channel's socket.
 */
package com.raldaro.adk.comm;

import com.raldaro.adk.util.log.AgentLogManager;
import com.raldaro.adk.util.log.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

import org.apache.log4j.Level;

public class MessageOutputter implements MessageOutput
{
    private static final Log log = new Log(MessageOutputter.class);

    private final CharsetEncoder encoder;
    private OutputStream outputStream;

    private final SocketChannel socketChannel;
    private final Selector writeSelector;

    public static final int SEND_BLOCK_SIZE = 16 * 1024;

    public MessageOutputter(SocketChannel pSocketChannel, Selector pWriteSelector, Charset charset) throws IOException
    {
        socketChannel = pSocketChannel;

        writeSelector = pWriteSelector;

        // REPORT makes encode throw on bad input, so with UTF-8 a lone surrogate fails rather than
        // becoming a replacement byte.
        encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);

        outputStream = socketChannel.socket().getOutputStream();
    }

    @Override
    public int write(CharSequence pText) throws IOException
    {
        int byteCount = 0;
        // Chunks are 8192 characters, or one fewer so a surrogate pair is not split. For 20000
        // characters the loop sends 0–8192 and 8192–16384,
        // and the final step sends the last 3616.
        int blocksize = SEND_BLOCK_SIZE / 2;
        int textLength = pText.length();

        int offset = 0;
        while (textLength - offset > blocksize)
        {
            // Blocks in select() before each chunk; its return value is ignored, so any wakeup
            // goes on to write.
            writeSelector.select();
            int end = offset + blocksize;
            // A chunk that would end on a high surrogate stops one character earlier, so the pair
            // is encoded whole in the next chunk and the strict encoder never sees a split half.
            if (Character.isHighSurrogate(pText.charAt(end - 1)))
            {
                end--;
            }
            ByteBuffer encodedText = encoder.encode(CharBuffer.wrap(pText.subSequence(offset, end)));
            // The encoded buffer's limit is the byte count to send, which exceeds the character
            // count for multi-byte characters.
            int requestedBytes = encodedText.limit();
            int actualBytes = socketChannel.write(encodedText);
            // The channel may take only part of the buffer, so each retry waits on the selector
            // and writes from the buffer's advanced position.
            while (actualBytes < requestedBytes)
            {
                writeSelector.select();
                actualBytes += socketChannel.write(encodedText);
            }
            if (log.isTrace())
            {
                AgentLogManager.printHexDump(log, Level.TRACE, "Bytes sent", encodedText.array(), actualBytes);
            }
            if (actualBytes < requestedBytes)
            {
                log.warn("Failed to write all bytes");
            }
            byteCount += actualBytes;
            offset = end;
        }
        writeSelector.select();
        // Sends the remainder; empty input still selects once and returns 0.
        ByteBuffer encodedText = encoder.encode(CharBuffer.wrap(pText.subSequence(offset, textLength)));
        int requestedBytes = encodedText.limit();
        int actualBytes = socketChannel.write(encodedText);
        while (actualBytes < requestedBytes)
        {
            writeSelector.select();
            actualBytes += socketChannel.write(encodedText);
        }
        if (log.isTrace())
        {
            AgentLogManager.printHexDump(log, Level.TRACE, "Bytes sent", encodedText.array(), actualBytes);
        }
        if (actualBytes < requestedBytes)
        {
            log.warn("Failed to write all bytes");
        }
        byteCount += actualBytes;

        // Total bytes written, not characters.
        return byteCount;
    }

    @Override
    public void flush() throws IOException
    {
        outputStream.flush();
    }
}
