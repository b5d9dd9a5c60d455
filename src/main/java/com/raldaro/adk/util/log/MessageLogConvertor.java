/*
 * Converts each .log file in the directory named by the first argument into a .txt copy where
 * 13-digit millisecond values after timestamp, lastRaised and firstRaised attributes become
 * readable date/time text. The constructor does all the work: it lists the files, passes every
 * line through replaceTime once per attribute, writes it out and prints each converted path. main
 * only forwards the arguments and prints any IOException.
 */
package com.raldaro.adk.util.log;

import com.raldaro.adk.util.TimeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

public class MessageLogConvertor
{
    public MessageLogConvertor(String[] pArgs) throws IOException
    {
        File directory = new File(pArgs[0]);
        if (directory.exists())
        {
            // The suffix test lowercases the path, so names ending in .LOG are converted too.
            File[] logs = directory.listFiles(new FileFilter()
            {
                public boolean accept(File pPathname)
                {
                    return pPathname.toString().toLowerCase().endsWith(".log");
                }
            });

            for (File file : logs)
            {
                // The output name appends .txt to the input path, so a.log becomes a.log.txt
                // beside it.
                PrintWriter logWriter = new PrintWriter(new File(file.toString() + ".txt"));
                BufferedReader logReader = new BufferedReader(new FileReader(file));

                String line = logReader.readLine();
                while (line != null)
                {
                    // Only the first occurrence of each attribute in a line is considered.
                    line = replaceTime(line, "timestamp=\"");
                    line = replaceTime(line, "lastRaised=\"");
                    line = replaceTime(line, "firstRaised=\"");

                    logWriter.println(line);
                    line = logReader.readLine();
                }
                logReader.close();
                logWriter.close();

                System.out.println("Converted " + file.getCanonicalPath());
            }
        }
    }

    /**
     * Replace a 13 digit millisecond timestamp following the given text with a readable date/time
     */
    private String replaceTime(String pLine, String pText)
    {
        String result = pLine;

        int textPos = pLine.indexOf(pText);
        if (textPos >= 0)
        {
            int pos = pLine.indexOf('"', textPos + pText.length() + 1);
            // The value must be exactly 13 characters: with timestamp=" at 0 (length 11), digits
            // fill 11 to 23 and the quote at 24 gives 24-0-11=13.
            if ((pos >= 0) && ((pos - textPos - pText.length()) == 13))
            {
                // Non-digit characters here make parseLong throw NumberFormatException.
                long time = Long.parseLong(pLine.substring(textPos + pText.length(), textPos + pText.length() + 13));
                result = (pLine.substring(0, textPos + pText.length()) + TimeUtils.toDeveloperDateTimeString(time) + pLine.substring(textPos + pText.length() + 13));
            }
        }

        return result;
    }

    /**
     * Convert the message logs in the directory given as the first argument
     * 
     * @param args
     *            String[]
     */
    public static void main(String[] args)
    {
        try
        {
            new MessageLogConvertor(args);
        }
        catch (IOException exception)
        {
            exception.printStackTrace();
        }

    }

}
