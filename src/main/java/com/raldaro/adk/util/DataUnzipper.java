/*
 * Copies a text file line by line to "<name>.unzipped", replacing any hex-encoded data that starts
 * with ZIPPED_DATA_PREFIX by the text Strings.toString reads from it. unzip first peeks at the
 * first two bytes to choose the charset, then reopens the file to convert it. HexStringInputStream
 * turns the hex characters after the "0x" back into bytes.
 */
package com.raldaro.adk.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * Unzips hex encoded zip chunks embedded in text files, writing the result to a <code>.unzipped</code> file.
 *
 */
public class DataUnzipper {

	public static final String ZIPPED_DATA_PREFIX = "0x504B030414";
	private final String fileName;

	public DataUnzipper(String pFileName) {
		fileName = pFileName;
	}

	public void unzip() throws IOException {
		String encoding = "UTF-8";
		try (InputStream fileStream = new FileInputStream(fileName)) {
			// An empty or one-byte file is rejected before any output file is created.
			int byte0 = fileStream.read();
			if (byte0 < 0) {
				throw new IOException("File is empty");
			}
			int byte1 = fileStream.read();
			if (byte1 < 0) {
				throw new IOException("File has only 1 byte");
			}
			// A leading 0xFF 0xFE byte pair switches the reader to Java's "UNICODE" charset; any
			// other file is read as UTF-8.
			if ((byte0 == 0xFF) && (byte1 == 0xFE)) {
				encoding = "UNICODE";
			}
		}

		final BufferedReader fileReader =
				new BufferedReader(new InputStreamReader(new FileInputStream(fileName), encoding), 64 * 1024);
		final PrintWriter printWriter = new PrintWriter(
				new BufferedWriter(new FileWriter(fileName + ".unzipped"), 64 * 1024));

		int lineCount = 0;
		String line = fileReader.readLine();
		while (line != null) {
			lineCount++;
			// Progress is printed after every 1000 lines.
			if ((lineCount % 1000) == 0) {
				System.out.println("Converted " + lineCount + " lines");
			}

			// Only the first occurrence in a line is handled, and everything from it to the end of
			// the line is taken as hex.
			final int index = line.indexOf(ZIPPED_DATA_PREFIX);
			if (index >= 0) {
				printWriter.print(line.substring(0, index));
				final String right = line.substring(index);
				final HexStringInputStream hsis = new HexStringInputStream(right);
				printWriter.println(Strings.toString(hsis));
				hsis.close();
			} else {
				printWriter.println(line);
			}

			line = fileReader.readLine();
		}

		System.out.println("Converted " + lineCount + " lines into " + fileName + ".unzipped");

		fileReader.close();
		printWriter.close();
	}

	public static void main(String[] args) {
		if (args.length != 1) {
			System.out.println("Usage is " + DataUnzipper.class + " FileName");
			return;
		}

		try {
			new DataUnzipper(args[0]).unzip();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static class HexStringInputStream extends InputStream {

		private final String hexString;
		/**
		 * Starts at 2 to skip the "0x" of the prefix.
		 */
		private int index = 2;

		public HexStringInputStream(String pHexString) {
			this.hexString = pHexString;
			this.index = 2;
		}

		@Override
		public int read() throws IOException {
			// Returns -1 once fewer than two characters remain; for "0x4A5" the stream gives 74
			// and then ends, dropping the odd "5".
			if (index >= (hexString.length() - 1)) {
				return -1;
			}
			int c1 = toInt(hexString.charAt(index++));
			int c2 = toInt(hexString.charAt(index++));
			return (c1*16+c2);
		}

		private int toInt(char c) {
			// Characters at or above 'A' count from 10 and others from '0', so "4A" gives 4*16+10
			// = 74.
			if (c >= 'A') {
				return (c - 'A' + 10);
			} else {
				return (c - '0');
			}
		}

	}
}
