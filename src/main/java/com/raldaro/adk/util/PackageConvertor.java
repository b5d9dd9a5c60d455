package com.raldaro.adk.util;

import com.raldaro.adk.ADKException;

/**
 * A utility that is no longer supported; {@link #convert(String[])} always
 * throws.
 */
public class PackageConvertor {
	/**
	 * Constructor - PackageConvertor
	 */
	public PackageConvertor() {
		super();
	}

	/**
	 * This always throws an unchecked exception, so it passes the ADKException catch in main and
	 * leaves main.
	 */
	public void convert(String[] args) throws ADKException {				
		throw new UnsupportedOperationException("PackageConvertor cannot be used any longer");
	}
	
	/**
	 * main method
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			// Exactly one argument is expected; any other count prints usage.
			if (args.length == 1) {
				new PackageConvertor().convert(args);
			} else {
				System.out.println("Usage is " + PackageConvertor.class.getName()
						+ " config-directory-name");
			}
		} catch (ADKException e) {
			e.printStackTrace();
		}
	}

}
