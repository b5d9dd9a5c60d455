/*
 * Static helpers shared by the gateway handlers: URL-encoding a value, flattening multi-line
 * command text into one &-joined query line, and UTF-8 encoding.
 */
package com.raldaro.adk.runtime.collector.oop;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.util.log.Log;

import java.io.IOException;
import java.net.URLEncoder;

public class Utils
{
   private static final Log log = new Log(SQLAnalysisOopCollector.class);

   public static String encode(String value) throws ADKException
   {
      try
      {
         // UTF-8 is always supported, so the wrapping ADKException is only reached if the JVM
         // rejects the charset name.
         return URLEncoder.encode(value, "UTF-8");
      }
      catch (IOException ioe)
      {
         throw new ADKException("Failed to encode value: " + value, ioe);
      }
   }

   /**
    * transform queries so that they are parsed without error
    *
    * @param pQuery the query, first line followed by name=value lines
    * @return the first line joined with the non-empty parameters by '&'
    */
   public static String prepareQuery(String pQuery)
   {
      if (pQuery == null)
      {
         return null;
      }

      // For example, "Proc\nA=1\nB= \n=x\nC = 2 " gives "Proc&A=1&C =2": B has an empty value, and
      // =x has no name.
      String q[] = pQuery.split("\n");
      if (q.length <= 1)
      {
         // Single-line text is returned untouched, not even trimmed.
         return pQuery;
      }

      StringBuilder query = new StringBuilder();
      query.append(q[0].trim());

      for (int i = 1; i < q.length; i++)
      {
         String param = q[i];
         int ndx = param.indexOf("=");
         // A line with no '=' or starting with '=' is logged at error level and dropped; blank
         // lines between parameters fall here too.
         if (ndx <= 0)
         {
            if (log.isError())
            {
               log.error("Invalid parameter skipped: " + param);
            }

            continue;
         }

         String value = param.substring(ndx + 1);
         if (value.trim().length() == 0)
         {
            if (log.isDebug())
            {
               log.debug("Empty parameter skipped: " + param);
            }

            continue;
         }

         // Only the value is trimmed; the name part keeps its spaces and the '='.
         query.append("&").append(param.substring(0, ndx + 1)).append(value.trim());
      }
      return query.toString();
   }

   public static byte[] toBytes(String query) throws ADKException
   {
      try
      {
         // A null query, such as prepareQuery returns for null text, throws NullPointerException
         // here.
         return query.getBytes("UTF-8");
      }
      catch (IOException ioe)
      {
         throw new ADKException("Failed to get bytes for: " + query, ioe);
      }

   }
}
