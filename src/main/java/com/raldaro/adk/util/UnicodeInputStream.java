/*
 * Wraps a stream so that the first read, available or getEncoding call reads up to three bytes,
 * matches them against the UTF-8 and UTF-16 byte order marks, and pushes back every byte that is
 * not part of a mark. Detection runs once, guarded by checked, so later calls go straight to the
 * pushback stream.
 */
package com.raldaro.adk.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads past a leading UTF-8, UTF-16BE or UTF-16LE byte order mark (BOM) and reports the encoding
 * it names. A stream without a BOM is returned whole and reports the default encoding.
 */
public class UnicodeInputStream extends InputStream
{
    /**
     * The longest mark handled and the pushback capacity, so every byte read for detection can be
     * returned.
     */
    private static final int BOM_SIZE = 3;

    private final PushbackInputStream in;
    private final String defaultEncoding;
    private String encoding;
    private boolean checked = false;

    public UnicodeInputStream(InputStream in, String defaultEncoding)
    {
        this.in = new PushbackInputStream(in, BOM_SIZE);
        this.defaultEncoding = defaultEncoding;
    }

    /**
     * @return the encoding named by the BOM, or the default encoding (also when the stream cannot be
     *         read)
     */
    public String getEncoding()
    {
        if (!checked)
        {
            try
            {
                checkBOM();
            }
            catch (IOException e)
            {
                encoding = defaultEncoding;
            }
        }
        return encoding;
    }

    private void checkBOM() throws IOException
    {
        // Set first so that a failing read is not retried on every later call.
        checked = true;
        byte[] bom = new byte[BOM_SIZE];
        int n = 0;
        // Reads until three bytes are in, or read returns 0 or -1, since one read may return
        // fewer. The n tests below keep unfilled zero slots from matching.
        for (int r = in.read(bom, 0, BOM_SIZE); r > 0 && (n += r) < BOM_SIZE; r = in.read(bom, n, BOM_SIZE - n))
        {
            // a stream may return fewer bytes than asked for
        }
        int b0 = bom[0] & 0xFF, b1 = bom[1] & 0xFF, b2 = bom[2] & 0xFF;
        int bomLength;
        if (n >= 3 && b0 == 0xEF && b1 == 0xBB && b2 == 0xBF)
        {
            encoding = "UTF-8";
            bomLength = 3;
        }
        else if (n >= 2 && b0 == 0xFE && b1 == 0xFF)
        {
            encoding = "UTF-16BE";
            bomLength = 2;
        }
        else if (n >= 2 && b0 == 0xFF && b1 == 0xFE)
        {
            encoding = "UTF-16LE";
            bomLength = 2;
        }
        else
        {
            encoding = defaultEncoding;
            bomLength = 0;
        }
        // Bytes after the mark go back to the stream. FE FF 00 41 gives UTF-16BE with n = 3 and
        // bomLength 2, so 00 is read first; with no mark, all n bytes go back.
        if (n > bomLength)
        {
            in.unread(bom, bomLength, n - bomLength);
        }
    }

    @Override
    public int read() throws IOException
    {
        getEncoding();
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        getEncoding();
        return in.read(b, off, len);
    }

    @Override
    public int available() throws IOException
    {
        getEncoding();
        return in.available();
    }

    @Override
    public void close() throws IOException
    {
        in.close();
    }
}
