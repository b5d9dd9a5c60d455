/*
 * Copies a text file line by line, replacing each run of thirteen digits that begins with "12"
 * with the text of a Date built from that number as milliseconds since the epoch. The input and
 * output paths are the first two arguments. main only prints a stack trace when reading or writing
 * fails.
 */
package com.raldaro.adk.aardvark.tools;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class TimeConvertor {

    public static void main(String[] args) {
        try {
            convert(args);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void convert(String[] args) throws IOException {
        // With fewer than two arguments it prints usage and returns before opening any file. Any
        // extra arguments are ignored.
        if (args.length < 2) {
            System.out.println("Usage is " + TimeConvertor.class.getName() + " input-file output-file");
            return;
        }

        BufferedReader reader = new BufferedReader(new FileReader(args[0]));
        PrintWriter writer = new PrintWriter(new FileWriter(args[1]));

        String line;
        int count = 0;
        for (line = reader.readLine(); line != null; line = reader.readLine()) {
            count++;

            // Replace each 13 digit number starting with "12" by its date representation.
            int timePos = line.indexOf("12");
            // The bound check stops the scan once fewer than 13 characters remain after a "12". A
            // short tail such as "1234" at the end of a line is left unchanged.
            while (timePos >= 0 && timePos + 13 <= line.length()) {
                String possibleTime = line.substring(timePos, timePos + 13);
                boolean isAllDigits = true;
                for (char c : possibleTime.toCharArray()) {
                    if (!Character.isDigit(c)) {
                        isAllDigits = false;
                        break;
                    }
                }

                if (isAllDigits) {
                    long time = Long.parseLong(possibleTime);
                    String dateString = new Date(time).toString();
                    // A longer digit run is split. In "12345678901234" the first 13 digits are
                    // replaced and the final "4" stays after the date text.
                    line = line.substring(0, timePos) + dateString + line.substring(timePos + 13);
                    // The search resumes after the inserted date text, so a "12" inside that text
                    // is never converted.
                    timePos = line.indexOf("12", timePos + dateString.length());
                } else {
                    timePos = line.indexOf("12", timePos + 3);
                }
            }

            writer.println(line);
        }

        reader.close();
        writer.close();
        System.out.println("Wrote " + count + " lines to " + args[1]);
    }

}
