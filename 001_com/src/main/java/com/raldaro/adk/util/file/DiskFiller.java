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
    				// Writing one byte at free space minus the reserve grows the file to that
    				// offset plus one byte. For example, 1,000,000 bytes free gives a seek to
    				// 998,000.
    				long seekTo = currentDir.getFreeSpace() - remainder;
    				System.out.println("Attempting to fill " + seekTo + " bytes");
    				fillerRandomAccessFile.seek(seekTo);
    				fillerRandomAccessFile.write(0);
    			}
    			catch (IOException ex)
    			{
    				// Each failed attempt leaves 20000 more bytes in reserve before the next try.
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
