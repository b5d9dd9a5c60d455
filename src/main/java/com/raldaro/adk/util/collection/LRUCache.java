package com.raldaro.adk.util.collection;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Least Recently Used cache that automatically drops items out that has been least recently used.  
 * <p>
 * Example:
 * When created with a limit of two elements: 
 * <pre>
 *   LRUCache&lt;Integer, String&gt; lruCache = new LRUCache&lt;Integer, String&gt(2);
 *   String Null0 = lruCache.put(0,"zero");
 *   String Null1 = lruCache.put(1,"one");
 *   String "one" = lruCache.get(1);
 *   String Null3 = lruCache.put(3,"three");
 *   String null = lruCache.get(0);
 * </pre>
 * That produces a transaction log like this with the current LRU set on the right...
 * <pre>
 *   NULL =&gt; lruCache.put(0,"Zero")    {0=zero}
 *   NULL =&gt; lruCache.put(1,"one")     {0=zero, 1=one}
 *   "one" =&gt; lruCache.get(1)          {0=zero, 1=one}
 *   NULL =&gt; lruCache.put(3,"three")   {1=one,  3=three}
 *   NULL =&gt; lruCache.get(0)           {1=one,  3=three}
 * </pre>
 * <p>
 * Notice that 1 is left if it is accessed.
 * <p>
 * This implementation is not thread safe.
 * @param <Key> The data structure for the key in the internal Hash Map
 * @param <Value> The data structure for the value in the internal Hash Map
 */
@SuppressWarnings ("serial")
public class LRUCache<Key,Value> extends LinkedHashMap<Key,Value> {
	private int maximumSize;
	
	public LRUCache(int pMaximumSize) {
		// The third argument true selects access order, so get() moves an entry to the newest end.
		// The 128 initial capacity is unrelated to maximumSize.
		super(128,0.75f,true); // enable access ordered LRU linked hash map
		this.maximumSize = pMaximumSize;
	}
	
	@Override
	protected boolean removeEldestEntry (Map.Entry<Key, Value> pEldest) {
		// This runs after each insertion and drops one eldest entry once size exceeds maximumSize.
		// With a maximum of 0, every put is removed straight away.
		return size() > maximumSize;
	} // removeEldestEntry
} // class LRUCache
