/*
 * Passes linked = true to the protected CaseInsensitiveHashMap constructor, which backs the map
 * with a LinkedHashMap; all reads and writes are inherited.
 */
package com.raldaro.adk.util.collection;

/**
 * A {@link CaseInsensitiveHashMap} that iterates in insertion order. Replacing an entry, with a
 * key in any case, keeps the entry's original position.
 */
public class CaseInsensitiveLinkedHashMap<V> extends CaseInsensitiveHashMap<V> {

	private static final long serialVersionUID = 1L;

	public CaseInsensitiveLinkedHashMap () {
		// Same defaults as the plain map: capacity 16 and load factor 0.75.
		super(16, 0.75f, true);
	} // CaseInsensitiveLinkedHashMap

	public CaseInsensitiveLinkedHashMap (int initialCapacity) {
		super(initialCapacity, 0.75f, true);
	} // CaseInsensitiveLinkedHashMap

	public CaseInsensitiveLinkedHashMap (int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor, true);
	} // CaseInsensitiveLinkedHashMap
}
