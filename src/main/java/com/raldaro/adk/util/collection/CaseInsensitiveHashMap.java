/*
 * Stores every entry in an inner map keyed on a case-folded form of the key, with the entry
 * itself, its key folded too, as the value. get, put, containsKey and remove all fold the caller's
 * key before touching the inner map. entrySet iterates the inner map's values, so AbstractMap's
 * keySet, values and lookups by value run off those same entries. A subclass picks a LinkedHashMap
 * for insertion order through the protected constructor.
 */
package com.raldaro.adk.util.collection;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A Map with String keys that are matched ignoring case, in the same way as
 * {@link String#equalsIgnoreCase(String)}. A null key is allowed.
 * <p>
 * Keys are stored lower-cased, so keySet() and entrySet() show them in lower case. A put with a
 * key that matches an existing key ignoring case replaces that entry rather than adding one.
 * <p>
 * This implementation is not thread safe.
 */
public class CaseInsensitiveHashMap<V> extends AbstractMap<String, V> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Entries keyed on the folded key. Each entry holds the folded key too. */
	private final Map<Object, Map.Entry<String, V>> entries;

	public CaseInsensitiveHashMap () {
		this(16, 0.75f, false);
	} // CaseInsensitiveHashMap

	public CaseInsensitiveHashMap (int initialCapacity) {
		this(initialCapacity, 0.75f, false);
	} // CaseInsensitiveHashMap

	public CaseInsensitiveHashMap (int initialCapacity, float loadFactor) {
		this(initialCapacity, loadFactor, false);
	} // CaseInsensitiveHashMap

	/**
	 * Copies the given map. Keys in it that differ only by case collapse into one entry, and the
	 * last one met wins.
	 */
	public CaseInsensitiveHashMap (Map<? extends String, ? extends V> map) {
		// Twice the source size, at least 16, leaves room at load factor 0.75 so putAll need not
		// resize.
		this(Math.max(2 * map.size(), 16), 0.75f, false);
		putAll(map);
	} // CaseInsensitiveHashMap

	/**
	 * @param linked true to keep the entries in insertion order
	 */
	protected CaseInsensitiveHashMap (int initialCapacity, float loadFactor, boolean linked) {
		entries = linked ? new LinkedHashMap<Object, Map.Entry<String, V>>(initialCapacity, loadFactor)
				: new HashMap<Object, Map.Entry<String, V>>(initialCapacity, loadFactor);
	} // CaseInsensitiveHashMap

	/**
	 * Folds a String key char by char as equalsIgnoreCase compares it. Other keys are left as they
	 * are, so they simply match nothing.
	 */
	private static Object fold (Object key) {
		if (!(key instanceof String)) {
			return key;
		}
		String string = (String) key;
		char[] chars = null;
		for (int ci = 0; ci < string.length(); ci++) {
			char folded = Character.toLowerCase(Character.toUpperCase(string.charAt(ci)));
			if (chars == null && folded != string.charAt(ci)) {
				// Copied only once a char changes, so an already folded key is used as it is.
				chars = string.toCharArray();
			}
			if (chars != null) {
				chars[ci] = folded;
			}
		}
		// "ABC" gives a new "abc", while "abc" is returned as the same object.
		return chars == null ? string : new String(chars);
	} // fold

	@Override
	public V get (Object key) {
		Map.Entry<String, V> entry = entries.get(fold(key));
		// A missing key and a key mapped to null both give null here; containsKey tells them
		// apart.
		return entry == null ? null : entry.getValue();
	} // get

	@Override
	public boolean containsKey (Object key) {
		return entries.containsKey(fold(key));
	} // containsKey

	@Override
	public V put (String key, V value) {
		// The entry is replaced in place, so a linked map keeps the original position.
		Map.Entry<String, V> old = entries.put(fold(key), new SimpleEntry<String, V>((String) fold(key), value));
		return old == null ? null : old.getValue();
	} // put

	@Override
	public V remove (Object key) {
		// A non-String key folds to itself and matches no entry, so null is returned.
		Map.Entry<String, V> old = entries.remove(fold(key));
		return old == null ? null : old.getValue();
	} // remove

	@Override
	public void clear () {
		entries.clear();
	} // clear

	@Override
	public int size () {
		return entries.size();
	} // size

	@Override
	public Set<Map.Entry<String, V>> entrySet () {
		// A live view: removing through its iterator removes from this map, and setValue on an
		// entry writes through.
		return new AbstractSet<Map.Entry<String, V>>() {
			@Override
			public Iterator<Map.Entry<String, V>> iterator () {
				// The inner map's values are the entries themselves, so no copy is built and the
				// order follows the inner map.
				return entries.values().iterator();
			}

			@Override
			public int size () {
				return entries.size();
			}
		};
	} // entrySet
}
