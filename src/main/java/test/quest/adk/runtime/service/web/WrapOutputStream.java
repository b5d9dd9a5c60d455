package test.quest.adk.runtime.service.web;

import java.io.PrintWriter;
import java.io.StringWriter;

class WrapOutputStream extends PrintWriter {

    /**
     * Shared by every instance. toString returns the text collected so far and empties the
     * buffer.
     */
    public static StringWriter writer = new StringWriter();

    public WrapOutputStream() {
        super(writer,false);
    }

    @Override
    public String toString() {
        String temp = writer.toString();
        writer.getBuffer().setLength(0); //reset!
        return temp;
    }
}
