/*
 * Dumps the file named by the first argument as hex text into the file named by the second. The
 * input is read in 256-byte chunks, and each chunk is printed as lines of up to eight four-byte
 * groups, each line led by a decimal offset.
 */
package com.raldaro.adk.util.file;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Utility to dump a file (specified as the first argument) as hex to a text file (specified as the second argument).
 * 
 */
public class HexDumper
{
	private String	inputFileName;

	private String	outputFileName;

	public HexDumper(final String[] pArgs)
	{
		inputFileName = pArgs[0];
		outputFileName = pArgs[1];
	}

	private void dump() throws IOException
	{
		PrintWriter dumpWriter = new PrintWriter(outputFileName);

		DataInputStream inputStream = new DataInputStream(new FileInputStream(inputFileName));

		byte[] data = new byte[256];
		int bytesRead = 0;
		int byteNumber = 0;

		while ((bytesRead = inputStream.read(data)) > 0)
		{
			int byteIndex = 0;
			while (byteIndex < bytesRead)
			{
				// Each line opens with the running decimal byte offset, padded to eight
				// characters, so the second line of a full chunk starts with "      32 ".
				dumpWriter.printf("%8d ", byteNumber);
				for (int groupNo = 0; (groupNo < 8) && (byteIndex < bytesRead); groupNo++)
				{
					for (int byteInGroup = 0; (byteInGroup < 4) && (byteIndex < bytesRead); byteInGroup++)
					{
						byte b = data[byteIndex];
						// Bytes are signed, so a negative byte sign-extends: -1 gives "ffffffff",
						// which is cut to its last two characters "ff". A byte of 10 gives "a",
						// which is padded to "0a".
						String asHex = Integer.toHexString(b);
						if (asHex.length() > 2)
						{
							dumpWriter.print(asHex.substring(asHex.length() - 2));
						}
						else
						{
							if (asHex.length() < 2)
							{
								dumpWriter.print('0');
							}
							dumpWriter.print(asHex);
						}
						byteIndex++;
						byteNumber++;
					}

					dumpWriter.print(' ');
				}
				dumpWriter.println();
				dumpWriter.println();
				dumpWriter.println();
			}
		}

		dumpWriter.close();
		inputStream.close();
	}

	public static void main(String[] pArgs)
	{
		try
		{
			new HexDumper(pArgs).dump();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}
}
