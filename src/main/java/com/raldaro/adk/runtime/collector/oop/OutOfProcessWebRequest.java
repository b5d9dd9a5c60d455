/*
 * Sends one command to the out-of-process gateway as an HTTP POST and wraps the reply in a data
 * processor built by the injected factory. Every request goes to the same URL ending in
 * /CommandInBody. The command path, its arguments and its query travel in the body, each section
 * preceded by the delimiter bytes. The optional URL prefix is static, so a change reaches every
 * instance. On failure, an error body that parses as XML is kept as the result; otherwise a
 * collector-error processor is returned. Only a 411 reply with no error body causes a retry, up to
 * the configured limit.
 */
package com.raldaro.adk.runtime.collector.oop;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.XMLHelper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import javax.xml.bind.DatatypeConverter;

public class OutOfProcessWebRequest
{
   public static final String COMMAND_IN_BODY = "/CommandInBody";
   
   //-----------------------------------------------------------------------------.
   // Statics                                                                     |
   //-----------------------------------------------------------------------------'
   private static final Log log = new Log(OutOfProcessWebRequest.class);
   
   private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
   public static final byte[] COMMAND_DELIMITER_BYTES = "".getBytes(UTF8_CHARSET);
   
   private static final String PROPERTY_OOP_MAXIMUM_RETRIES = "com.raldaro.adk.OOPMaximumRetries";
   /**
    * Used when the system property is unset or is not a whole number.
    */
   private static final int DEFAULT_MAXIMUM_RETRIES = 5;

   private static String urlPrefix = "";

   private final Factory factory;
   private final long maximumRetries;

   public OutOfProcessWebRequest(Factory factory)
   {
      this.factory = factory;
      // Read once per instance, so a later change to the system property only affects instances
      // created afterwards; zero or a negative value means a 411 is never retried.
      maximumRetries = readSystemProperty(PROPERTY_OOP_MAXIMUM_RETRIES, DEFAULT_MAXIMUM_RETRIES);
   }

   @SuppressWarnings("all")
   private static long readSystemProperty(String name, long defaultValue)
   {
      // The default is passed as text so that an unset property parses to the same number. A value
      // such as "abc" or "5.0" fails to parse and also yields the default.
      String propertyString = System.getProperty(name, Long.toString(defaultValue));

      try
      {
         return Long.parseLong(propertyString);
      }
      catch (NumberFormatException e)
      {
         return defaultValue;
      }
   }

   /**
    * Synchronously perform an HTTP POST to the OOP Gateway and return the
    * returned data in a OutOfProcessDataProcessor instance
    *
    * @param config      the OutOfProcessCollectorConfiguration object for this connection
    * @param request     the request command, for example Replication/Connect?stateIdentifier=...
    *                    No leading slash.
    * @return an OutOfProcessDataProcessor representing the results of the invocation
    * @throws ADKException
    * @throws IOException
    */
   public OutOfProcessDataProcessor doRequest(final OutOfProcessCollectorConfiguration config, final String request) throws ADKException, IOException
   {
      // Convenience form with empty arguments and query sections, using the configuration's own
      // read timeout.
      return doRequest(config, request, null, null, config.getReadTimeout());
   }

   /**
    * Each pass of the loop opens a fresh connection and rebuilds the body. Every path returns
    * except a retried 411, so with maximumRetries 5 there are at most six POSTs: attemptNumber 1
    * through 5 continue, and 6 gives up.
    */
   public OutOfProcessDataProcessor doRequest(final OutOfProcessCollectorConfiguration config, final String command, final byte[] arguments, final byte[] query, final int readTimeoutMS) throws ADKException, IOException
   {
      int attemptNumber = 0;

      while (true)
      {
         if (log.isTrace())
         {
            log.trace("doRequest(" + command + ")");
         }

         String host = config.getIPAddress();
         // A null or empty address falls back to the local machine.
         if (Strings.isNullOrEmpty(host)) host = "localhost";
         String requestURL = "http://" + host + ":" + config.getPort() + urlPrefix + COMMAND_IN_BODY;

         URL url = new URL(requestURL);

         HttpURLConnection httpConnection = factory.openConnection(url);

         if (config.useAuthentication())
         {
            // Basic authentication with a fixed user name and the configured password, sent only
            // when the configuration asks for it.
            String userPassword = "questds:" + config.getPassword();
            String encoding = DatatypeConverter.printBase64Binary(userPassword.getBytes());
            httpConnection.setRequestProperty("Authorization", "Basic " + encoding);
         }

         httpConnection.setConnectTimeout(config.getConnectTimeout());
         httpConnection.setReadTimeout(readTimeoutMS);
         httpConnection.setDoOutput(true); // this is a POST
         httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
         httpConnection.setRequestProperty("Connection", "Keep-Alive");
         httpConnection.setRequestProperty("Keep-Alive", "timeout=300, max=600");

         OutOfProcessDataProcessor dataProcessor = null;

         try
         {
            // build up the request body

            int size = (command.length() * 2) + (COMMAND_DELIMITER_BYTES.length * 2) + 1;
            // The initial capacity is only an estimate; ByteArrayOutputStream grows as needed, so
            // a wrong size affects allocation, not content.
            if (query != null) size += query.length;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
            BufferedOutputStream out = new BufferedOutputStream(baos);

            // write command info

            out.write(COMMAND_DELIMITER_BYTES);
            // Body layout: delimiter, command, newline, delimiter, arguments, newline, delimiter,
            // query. The query gets no trailing newline, and null arguments or a null query leave
            // their sections empty.
            out.write(command.getBytes(UTF8_CHARSET));
            out.write('\n');

            // write arguments info

            out.write(COMMAND_DELIMITER_BYTES);
            if (arguments != null) out.write(arguments);
            out.write('\n');

            // write query info

            out.write(COMMAND_DELIMITER_BYTES);
            if (query != null) out.write(query);

            // Closing flushes the BufferedOutputStream into baos; without it, baos.size() and the
            // bytes written below could miss the buffered tail.
            out.close();

            if (log.isTrace())
            {
               // Locking on a shared constant keeps the dumped lines of concurrent requests from
               // interleaving in the trace log.
               synchronized (COMMAND_IN_BODY)
               {
                  log.trace("-----------------------");
                  log.trace("doRequest");

                  ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                  BufferedReader reader = new BufferedReader(new InputStreamReader(bais, FileUtils.createUTF8Decoder()));
                  String line = reader.readLine();
                  while (line != null)
                  {
                     log.trace(line);
                     line = reader.readLine();
                  }

                  log.trace("-----------------------");
               }
            }

            // Set before getOutputStream, because HttpURLConnection refuses new request properties
            // once it is connected.
            httpConnection.setRequestProperty("Content-Length", Integer.toString(baos.size()));
            OutputStream outputStream = httpConnection.getOutputStream();
            baos.writeTo(outputStream);
            outputStream.flush();
            outputStream.close();

            // read results

            InputStream in = new DataInputStream(httpConnection.getInputStream());
            // The stream is closed as soon as the factory returns.
            dataProcessor = factory.newDataProcessor(in);
            in.close();
         }
         catch (IOException ioe)
         {
            if (log.isDebug())
            {
               try
               {
                  // Response details are gathered only for the debug log, and any failure here is
                  // swallowed so that the original IOException still drives the handling below.
                  int responseCode = httpConnection.getResponseCode();
                  String reponseMessage = httpConnection.getResponseMessage();

                  String errorMsg = Integer.toString(responseCode) + " " + reponseMessage;
                  log.debug(errorMsg, ioe);
               }
               catch (Exception ignore)
               {
               } // just eat it if we cant't log for some reason
            }

            String errorText = "OOPCollector request failed : ";

            // getErrorStream returns null when the server supplied no error body, for example when
            // the connection failed before a reply.
            InputStream errorStream = httpConnection.getErrorStream();

            if (errorStream == null) //possible cause - network connection closed or broken
            {
               // Unlike in the debug block above, an IOException thrown here is not caught and
               // propagates to the caller.
               int responseCode = httpConnection.getResponseCode();

               if (responseCode == 200) // request succeeded, but for some reason we got an IOException
               {
                  errorText += ADKException.getUserFriendlyMessage(ioe);
               }
               else if (responseCode == 411) // 411 Length Required, retry
               {
                  ++attemptNumber;
                  // Only this branch loops; once the limit is passed it falls through and reports
                  // the 411 like any other status.
                  if (attemptNumber <= maximumRetries) continue;
                  errorText += Integer.toString(responseCode) + " - " + httpConnection.getResponseMessage();
               }
               else
               {
                  errorText += Integer.toString(responseCode) + " - " + httpConnection.getResponseMessage();
               }

               log.error(errorText);

               // The failure becomes a result rather than an exception, so callers must check the
               // processor's error type.
               dataProcessor = factory.newDataProcessor(errorText, OutOfProcessCollectorErrorType.COLLECTOR_ERROR);
            }
            else //data was returned via error stream
            {
               String text = "";
               // Reads the whole error body and restores a newline after every line, including the
               // last.
               BufferedReader in = new BufferedReader(new InputStreamReader(errorStream));
               String line = in.readLine();
               while (line != null)
               {
                  text += line;
                  text += "\n";
                  line = in.readLine();
               }
               in.close();

               // only valid XML from the error stream is passed on as a result

               try
               {
                  // The parse result is discarded; the call only checks that the text is XML
                  // before it is handed on as an ordinary reply.
                  XMLHelper.parse(text);
                  dataProcessor = factory.newDataProcessor(new ByteArrayInputStream(text.getBytes()));
               }
               catch (ADKException cantParse)
               {
                  // Non-XML error text is appended after the fixed prefix and reported as a
                  // collector error.
                  errorText += text;
                  log.error(errorText);
                  dataProcessor = factory.newDataProcessor(errorText, OutOfProcessCollectorErrorType.COLLECTOR_ERROR);
               }
            }
         }

         // Reached on success and on every failure path except a retried 411.
         return dataProcessor;
      }
   }
   
   /**
    * Sets the prefix inserted between host:port and the command path.
    * @param pURLPrefix - the new prefix
    */
   static void setURLPrefix(String pURLPrefix)
   {
      // Package-private. Because the URL is rebuilt on each pass, the new prefix applies to every
      // instance from its next request on.
      urlPrefix = pURLPrefix;
   }
}
