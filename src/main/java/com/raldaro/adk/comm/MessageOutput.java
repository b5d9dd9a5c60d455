/*
 * Contract for writing character text, returning a count, and flushing pending output.
 */
package com.raldaro.adk.comm;

import java.io.IOException;

public interface MessageOutput
{
    public int write(CharSequence pText) throws IOException;
    public void flush() throws IOException;
}
