package com.raldaro.adk.util.file;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class creates an empty file to fill up the disk so that it's possible to test what happens when the disk is full.
 * 
 */
public class DiskFiller
{
	public static void stats(File pCurrentDir)
	{
		System.out.println(pCurrentDir);
		System.out.println("Total space = " + pCurrentDir.getTotalSpace());
		System.out.println("Used space  = " + (pCurrentDir.getTotalSpace() - pCurrentDir.getFreeSpace()));
		System.out.println("Free space  = " + pCurrentDir.getFreeSpace());
		System.out.println();
	}
	
	public static void main(String[] pArgs)
    {
    	try
    	{
    		File currentDir = new File(pArgs.length == 0 ? "." : pArgs[0]);
    		stats(currentDir);
    		
    		File fillerFile = new File(currentDir, "filler.dat");
    		if (fillerFile.exists())
    		{
    			fillerFile.delete();
    		}
    		RandomAccessFile fillerRandomAccessFile = new RandomAccessFile(fillerFile, "rw");
    		
    		long remainder = 2000;
    		while (true)
    		{
    			try
    			{
    				// Writing every byte up to free space minus the reserve makes the file take
    				// the space; a seek past the end would only make a sparse file. For example,
    				// 1,000,000 bytes free gives a file of 998,000 bytes.
    				long fillBytes = currentDir.getFreeSpace() - remainder;
    				System.out.println("Attempting to fill " + fillBytes + " bytes");
    				byte[] zeros = new byte[1 << 20];
    				for (long left = fillBytes; left > 0; left -= zeros.length)
    					fillerRandomAccessFile.write(zeros, 0, (int) Math.min(left, zeros.length));
    			}
    			catch (IOException ex)
    			{
    				// Each failed attempt is emptied, and the next try leaves 20000 more bytes in reserve.
    				fillerRandomAccessFile.setLength(0);
    				remainder += 20000;
    				continue;
    			}
    			break;
    		}
    		
    		fillerRandomAccessFile.close();
    		stats(currentDir);
		}
    	catch (Exception ex)
		{
			ex.printStackTrace();
		}
    }	
}
