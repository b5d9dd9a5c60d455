/*
 * Gives subclasses a Map in which every method fails unless it is overridden. A partial
 * implementation therefore throws on any operation it did not supply, instead of returning a wrong
 * answer. Each override replaces one throw, and the only code the methods share is the exception
 * factory.
 */
package com.raldaro.adk.util.collection;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A Map on which every operation, queries included, throws UnsupportedOperationException. A
 * subclass overrides just the operations its users need, for example get and containsKey for a
 * read-only view onto something that is not a map.
 */
public abstract class VeryAbstractMap<K, V> implements Map<K, V> {

	/**
	 * Builds a new exception on each call, so every stack trace points at the failing call site.
	 * getClass() names the runtime subclass, not VeryAbstractMap.
	 */
	private UnsupportedOperationException unsupported () {
		return new UnsupportedOperationException(getClass() + " does not support this operation");
	} // unsupported

	@Override
	public void clear () {
		throw unsupported();
	} // clear

	@Override
	public boolean containsKey (Object key) {
		throw unsupported();
	} // containsKey

	@Override
	public boolean containsValue (Object value) {
		throw unsupported();
	} // containsValue

	@Override
	public Set<Map.Entry<K, V>> entrySet () {
		throw unsupported();
	} // entrySet

	@Override
	public V get (Object key) {
		throw unsupported();
	} // get

	/**
	 * Neither size nor isEmpty is derived from the other here, so a subclass that overrides one
	 * must override both.
	 */
	@Override
	public boolean isEmpty () {
		throw unsupported();
	} // isEmpty

	@Override
	public Set<K> keySet () {
		throw unsupported();
	} // keySet

	@Override
	public V put (K key, V value) {
		throw unsupported();
	} // put

	@Override
	public void putAll (Map<? extends K, ? extends V> map) {
		throw unsupported();
	} // putAll

	@Override
	public V remove (Object key) {
		throw unsupported();
	} // remove

	@Override
	public int size () {
		throw unsupported();
	} // size

	@Override
	public Collection<V> values () {
		throw unsupported();
	} // values
}
