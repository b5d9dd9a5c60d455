/*
 * Compares two XML files, or two directories file by file, and prints for each pair whether their
 * parsed trees match. The constructor does all the work. It checks that both paths are the same
 * kind. For directories it lists and sorts both sides case-insensitively, pairs entries by
 * position, skips subdirectories and hands each pair to compareFiles. compareFiles rewrites one
 * word, parses both texts with XMLHelper and prints the verdict from deepEquals. main only checks
 * the argument count and reports any exception.
 */
package com.raldaro.adk.util.xml;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Test utility that compares XML files and prints whether they are identical. To use this class, run the main method
 * with two arguments. Two file names or two directory names.
 */
public class XMLFileComparer
{
  /**
   * Accepts every name, so list returns subdirectories too; those are skipped inside the pairing
   * loop, not here.
   */
  FilenameFilter acceptAllFilter = new FilenameFilter()
  {
    @Override
    public boolean accept(File dir, String name)
    {
      return true;
    }
  };

  /**
   * Runs the whole comparison on construction; the first structural mismatch throws, so pairs
   * sorted after it are never compared.
   */
  public XMLFileComparer(String fileName1, String fileName2) throws Exception
  {
    File file1 = new File(fileName1);
    File file2 = new File(fileName2);
    // Only the directory flag is compared, so a path that is neither a file nor a directory passes
    // this check alongside a file.
    if (file1.isDirectory() != file2.isDirectory())
      throw new Exception("Can only compare two files or two directories");
    if (file1.isFile())
      compareFiles(fileName1, fileName2);
    else
    {
      List<String> fileNames = new ArrayList<String>();
      CollectionUtils.addAll(fileNames, file1.list(acceptAllFilter));
      // Both lists use the same case-insensitive order so they can be paired by position; e.g.
      // [b.xml, A.xml] and [B.xml, a.XML] both line up as A, b.
      Collections.sort(fileNames, String.CASE_INSENSITIVE_ORDER);
      List<String> fileNames2 = new ArrayList<String>();
      CollectionUtils.addAll(fileNames2, file2.list(acceptAllFilter));
      Collections.sort(fileNames2, String.CASE_INSENSITIVE_ORDER);
      // Equal sizes guarantee iterator.next below never runs past the second list.
      if (fileNames.size() != fileNames2.size())
        throw new Exception("Can only compare two directories containing the same number of files");
      Iterator<String> iterator = fileNames2.iterator();
      for (String fileName : fileNames)
      {
        String otherFileName = iterator.next();
        if (!fileName.equalsIgnoreCase(otherFileName))
          throw new Exception(
              "Can only compare two directories containing files with same names; the first directory has " + fileName
                  + " while the second directory has " + otherFileName);
        // Each side is resolved with its own spelling, so names that differ only in case still
        // open the right file.
        File f1 = new File(file1, fileName);
        File f2 = new File(file2, otherFileName);
        // Nested directories are skipped, not recursed into, though they still count in the size
        // and name checks above.
        if (f1.isDirectory() || f2.isDirectory())
          continue;
        compareFiles(f1.getCanonicalPath(), f2.getCanonicalPath());
      }
    }
  }

  private void compareFiles(String fileName1, String fileName2) throws IOException, ADKException
  {
    String contents1 = FileUtils.readFileContents(fileName1);
    String contents2 = FileUtils.readFileContents(fileName2);
    // Treat "persistable" and "persistentDefinition" as the same
    contents1 = contents1.replaceAll("persistable", "persistentDefinition");
    contents2 = contents2.replaceAll("persistable", "persistentDefinition");
    Element e1 = XMLHelper.parse(contents1);
    Element e2 = XMLHelper.parse(contents2);
    System.out.println();
    StringBuilder details = new StringBuilder();
    // details is only printed when the trees differ; the extra names are passed through to
    // deepEquals unchanged.
    if (XMLHelper.deepEquals(e1, e2, true, details, "class", "racAggregation", "notExecutableInteractively",
        "usingAuxiliaryConnection", "putInLucyHeader"))
    {
      System.out.println(fileName1 + " identical to  " + fileName2);
    }
    else
    {
      System.out.println(fileName1 + " differs from  " + fileName2 + " " + details);
    }
  }

  /**
   * Compares the two files or directories given as arguments.
   *
   * @param args the two file or directory names
   */
  public static void main(String[] args)
  {
    // A wrong argument count prints usage and returns normally.
    if (args.length != 2)
    {
      System.out.println("Usage is " + XMLFileComparer.class.getCanonicalName() + " XMLFileName1 XMLFileName2");
    }
    else
      try
      {
        new XMLFileComparer(args[0], args[1]);
      }
      catch (Exception e)
      {
        // Every failure, including a directory layout mismatch, ends here, so the program returns
        // normally instead of exiting with an exception.
        System.out.println("Comparison failed");
        e.printStackTrace();
      }
  }
}
