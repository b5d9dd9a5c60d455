package com.raldaro.adk.aardvark.ui.live;

import java.io.IOException;
import java.io.Writer;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

/**
 * This is a Writer which writes to a JTextArea.
 */
class LogWriter
        extends Writer {

    JTextArea textArea;
    private boolean paused = false;

    public LogWriter(JTextArea pTextArea) {
        textArea = pTextArea;
    }

    /**
     * Text goes straight into the text area, so there is nothing to flush or close.
     */
    public void close() throws IOException {
    }

    public void flush() throws IOException {
    }

    public void setPaused(boolean jPaused) {
        paused = jPaused;
    }

    /**
     * Write into a JTextArea, keeping it to 1000 lines.
     */
    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        // While paused, incoming text is discarded, not buffered, but trimming below still runs.
        if (!paused) {
            StringBuilder sb = new StringBuilder();
            for (int i = off; i < off + len; i++) {
                sb.append(cbuf[i]);
            }
            textArea.append(sb.toString());
        }
        // Now remove old lines
        try {
            // At most one line is removed per write. A write that adds many lines leaves the area
            // above 1000 until later writes trim it: 1005 lines become 1004.
            if (textArea.getLineCount() > 1000) {
                textArea.replaceRange(null, 0, textArea.getLineEndOffset(0) + 1);
            }
        } catch (BadLocationException e) {
            // Do nothing
        }

    }
}
