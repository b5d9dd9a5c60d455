package com.raldaro.adk.util;

import com.raldaro.adk.util.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 *
 * This class is used for reading the output from another process.
 *
 */
public class ProcessReader extends Thread {
    private static final Log log = new Log(ProcessReader.class);

    private BufferedReader reader;
    private List<String> messages;
    private ProcessMessageListener listener = null;

    /**
     * Create a process reader with a stream where input is read from
     *
     * @param name the name of the process whose input we are reading
     * @param inputStream
     */
    public ProcessReader(String name, InputStream inputStream, List<String> messages) {
        // The thread name is the name handed to the listener with each line.
        super(name);
        reader = new BufferedReader(new InputStreamReader(inputStream));
        this.messages = messages;
    }

    /**
     * Set an listener for the messages. The listener is called in addition to populating the
     * messages list.
     *
     * @param listener
     */
    public void setListener(ProcessMessageListener listener) {
        this.listener = listener;
    }

    /**
     * Read data from the reader until it is interrupted. Add each record to the messages list.
     * If a {@link ProcessMessageListener} has been registered then call it.
     *
     */
    public void run() {
        String line;
        while (true) {
            try {
                while (true) {
                    // Checking ready() first keeps the thread out of readLine while nothing is
                    // buffered, so it reaches sleep(), where an interrupt can land.
                    if (reader.ready()) {
                        while (reader.ready() && (line = reader.readLine()) != null) {
                            // messages may be null. A list that is also read by other threads is
                            // written from this reader thread.
                            if (messages != null) {
                                messages.add(line);
                            }
                            if (listener != null) {
                                listener.messageRead(getName(), line);
                            }
                        }
                    }

                    // wait for a bit before looking for more records
                    sleep(100);
                }
            } catch (IOException ioe) {
                // After an IOException the thread stops reading and ends.
                log.error("IOException in reader " + getName(), ioe);
                return;
            } catch (InterruptedException ie) {
                // An interrupt during sleep() ends run(). It closes the reader
                // before returning.
                if (reader != null)
                    try {
                        reader.close();
                    } catch (Exception e) {
                        log.error("Error closing reader", e);
                    }
                return;
            }
        }
    }
}
