/*
 * Lists the classes held by the system class loader and each of its parents, writing a count for
 * each loader and then the sorted class names into "classes used by agent.txt" in the bundle's JVM
 * directory. produceSnapshotElement prints into an in-memory buffer through classesDump, then
 * passes the bytes to the bundle as a stream stamped with the current time. classesDump reads the
 * non-public classes field of ClassLoader by reflection. If that field is not found, nothing is
 * printed; if reading fails partway, the classes collected so far are still printed. classDump is
 * the per-class output hook that subclasses can override.
 */
package com.raldaro.adk.util.support.elements;

import com.raldaro.adk.util.ReflectLib;
import com.raldaro.adk.util.support.SnapshotLogger;
import com.raldaro.adk.util.support.SupportBundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Clients pass in a concrete implementation of this class to the SnapshotAgent
 * to create a snapshot element for Classes.
 */
public class Classes implements SnapshotElement
{
   public static final String DESCRIPTION = "Classes";
   
   public String getSnapshotElementDescription()
   {
      return DESCRIPTION;
   }

   public void produceSnapshotElement(SupportBundle bundle, SnapshotLogger snapshotLogger)
   {
      snapshotLogger.logTrace(getSnapshotElementDescription(), "starting");
      try
      {
         bundle.setCurrentDir(SupportBundle.ZIP_JVM_DIR);
         String tempFileName = "classes used by agent.txt"; 
         try
         {
            // All output is built in memory first, so the stream handed to addStream is complete
            // and its length is known.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            classesDump(new PrintStream(baos), snapshotLogger);
            InputStream threads = new ByteArrayInputStream(baos.toByteArray());
            bundle.addStream(tempFileName, System.currentTimeMillis(), threads);
         }
         catch (Exception e)
         {
            try
            {
               bundle.addException(tempFileName, e);
            }
            catch (Exception dontIgnore)
            {
               snapshotLogger.logErrorException(getSnapshotElementDescription(), "Error adding exception info", dontIgnore);
            }
         }
      }
      finally
      {
         snapshotLogger.logTrace(getSnapshotElementDescription(), "finished");
      }
   }

   protected void classesDump(PrintStream out, SnapshotLogger snapshotLogger)
   {
      List<Class<?>> classes = new ArrayList<Class<?>>(1000);

      try
      {
         // classes is a non-public ClassLoader field, read per loader
         Field classesMember = ReflectLib.findField(ClassLoader.class, "classes");
         // When the field lookup yields null, the method returns before anything is printed, so
         // the bundle receives an empty file.
         if (classesMember == null)
            return;
         classesMember.setAccessible(true);

         // iterate over the Classloaders, collecting classes as we go
         ClassLoader classLoader = ClassLoader.getSystemClassLoader();
         do
         {
            // Each loader holds its own list; a null list is skipped, but the walk still moves on
            // to the parent.
            Vector<Class<?>> classesVector = (Vector<Class<?>>)classesMember.get(classLoader);
            if (classesVector != null)
            {
               classes.addAll(classesVector);
               out.println("ClassLoader "+ classLoader + " classes: " + classesVector.size());
            }
            // The walk ends when getParent returns null, which happens at the top of the
            // delegation chain.
            classLoader = classLoader.getParent();
         } while (classLoader != null);
      }
      catch (Exception e)
      {
         snapshotLogger.logErrorException(getSnapshotElementDescription(), "classesDump", e);
      }

      // Dump the collected classes in lexicographic order
      Map<String, Class<?>> names = new TreeMap<String, Class<?>>(String.CASE_INSENSITIVE_ORDER);
      for (Class<?> clazz : classes)
      {
         names.put(clazz.getName(), clazz);
      }
      
      for (Class<?> clazz : names.values())
      {
         classDump(out, clazz);
      }
   }

   /**
    * Prints Class.toString, for example "class java.lang.String" or "interface java.util.List".
    */
   protected void classDump(PrintStream out, Class<?> clazz)
   {
      out.println(clazz);
   }
}
