package com.raldaro.adk.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A simple subclass of LinkedHashMap that automatically
 * removes the eldest entry when size exceeds the max
 * size.
 */
public class BoundedLinkedHashMap<Key, Value>  extends LinkedHashMap<Key, Value> {

	private final int maxEntries;

	/**
	 * Constructor
	 * @param pMaxEntries maximum number of entries kept
	 * @param accessOrder true for access order, false for insertion order
	 */
	public BoundedLinkedHashMap(final int pMaxEntries, final boolean accessOrder) {
		// The initial capacity is fixed at 32 whatever the bound; accessOrder true makes the
		// eviction least recently used.
		super(32, 0.75f, accessOrder);
		this.maxEntries = pMaxEntries;
	}

	@Override
	protected boolean removeEldestEntry(final Map.Entry<Key, Value> eldest) {
		// Runs after each insert, so size never stays above maxEntries; with maxEntries 0 every
		// new entry is evicted at once.
		return size() > this.maxEntries;
	}
}
