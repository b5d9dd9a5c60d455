/*
 * Thread that drains one process output stream into a shared buffer, polling every 100 ms until it
 * is interrupted, then closes its reader and ends. Lines are appended without separators, and each
 * is logged at debug level.
 */
package com.raldaro.adk.configuration.alarmaction;

import com.raldaro.adk.util.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Thread that runs and consumes output from a process. It consumes the output until it is interrupted, then closes the reader.
 */
public class ProcessOutputConsumer extends Thread
  {
  private BufferedReader reader;
  private StringBuffer outputBuffer;
  private Log log;

  public ProcessOutputConsumer(Log log, String name, InputStream stream, StringBuffer outputBuffer)
    {
    super(name);
    this.log = log;
    this.outputBuffer = outputBuffer;
    // Reads with the platform's default charset.
    reader = new BufferedReader(new InputStreamReader(stream));
    }

  @Override
  public void run()
    {
    String line;
    while (true)
      {
      try
      {
      if (reader.ready())
        {
        // Once ready, reads until end of stream. Later loops find nothing to read and simply sleep
        // until the interrupt arrives.
        while ((line = reader.readLine()) != null)
          {
          outputBuffer.append(line);
          if (log.isDebug()) log.debug(getName() + ": " + line);
          }
        }
      // The interrupt from ProcessExecuter normally lands here as InterruptedException.
      sleep(100L);
      }
    catch (IOException ioe)
      {
      // Read errors are logged, and the loop keeps polling.
      RunProgramOperation.log.error("IOException in reader " + getName(), ioe);
      }
    catch (InterruptedException ie)
      {
      if (reader != null)
        {
        try
        {
        reader.close();
        }
      catch (Exception e)
        {
        RunProgramOperation.log.error("Error closing reader", e);
        }
        }
      // The reader is closed before the thread exits, and a failure to close is only logged.
      return;
      }
      }
    }
  }
