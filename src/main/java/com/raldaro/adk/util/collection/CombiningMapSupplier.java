/*
 * Supplies fallback values that CombiningMap's get and containsKey consult for keys missing from
 * its wrapped map.
 */
package com.raldaro.adk.util.collection;

public interface CombiningMapSupplier {
	/**
	 * Receives the key's toString form; returning null makes CombiningMap report the key absent.
	 */
	public String getValueForCombiningMap (String pKey);
}
