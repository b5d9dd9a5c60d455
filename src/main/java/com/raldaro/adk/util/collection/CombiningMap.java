package com.raldaro.adk.util.collection;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * CombiningMap is a read-only Java Map implementation that adds a level of indirection for
 * keys. If it encounters a key that is not found in the internal map, it will
 * invoke the {@link CombiningMapSupplier} that was passed in during
 * initialization. This allows you to take a regular java.util.Map and compose
 * it with another Map pulled from an alternative source which is cleaner and
 * less intrusive than using a composite pattern.
 * <p>
 * Only {@link #get(Object)} and {@link #containsKey(Object)} currently look
 * at the {@link CombiningMapSupplier} for supplied values.
 */
public class CombiningMap implements Map<String, String> {

	private final CombiningMapSupplier combiningMapSupplier;
	private final Map<String, String> encapsulatedMap;

	public CombiningMap (final CombiningMapSupplier pCombiningMapSupplier, final Map<String, String> pSuppliedMap) {
		assert pCombiningMapSupplier != null : "pCombiningMapSupplier is a required argument";
		assert pSuppliedMap != null : "pSuppliedMap is a required argument";
		combiningMapSupplier = pCombiningMapSupplier;
		encapsulatedMap = pSuppliedMap;
	} // CombiningMap

	public CombiningMap (final CombiningMapSupplier pCombiningMapSupplier) {
		this(pCombiningMapSupplier, Collections.<String, String> emptyMap());
	} // CombiningMap

	@Override
	public boolean containsKey (final Object pKey) {
		// The wrapped map always wins, and the supplier is asked only on a miss. A null key throws
		// NullPointerException when toString() is called on it.
		if (encapsulatedMap.containsKey(pKey)) {
			return true;
		}

		String value = combiningMapSupplier.getValueForCombiningMap(pKey.toString());
		if (value != null) {
			return true;
		}
		return false;
	} // containsKey

	@Override
	public String get (final Object pKey) {
		String value = encapsulatedMap.get(pKey);
		if (value != null) {
			return value;
		}
		// A null value in the wrapped map also falls through to the supplier. The supplier is
		// called on every miss, and nothing is cached.
		value = combiningMapSupplier.getValueForCombiningMap(pKey.toString());
		if (value != null) {
			return value;
		}
		return null;
	} // get

	@Override
	public Set<java.util.Map.Entry<String, String>> entrySet () {
		// Only the wrapped map's entries are listed, never supplied values.
		return encapsulatedMap.entrySet();
	} // entrySet

	@Override
	public void clear () {
		throwUnsupportedOperationException();
	} // clear

	private void throwUnsupportedOperationException () {
		// Every mutator and most queries route here. The returns that follow it are never reached.
		throw new UnsupportedOperationException(getClass() + " does not support this operation");
	} // throwUnsupportedOperationException

	@Override
	public boolean containsValue (final Object pValue) {
		throwUnsupportedOperationException();
		return false;
	} // containsValue

	@Override
	public boolean isEmpty () {
		throwUnsupportedOperationException();
		return false;
	} // isEmpty

	@Override
	public Set<String> keySet () {
		throwUnsupportedOperationException();
		return encapsulatedMap.keySet();
	} // keySet

	@Override
	public String put (final String pKey, final String pValue) {
		throwUnsupportedOperationException();
		return null;
	} // put

	@Override
	public void putAll (final Map<? extends String, ? extends String> pM) {
		throwUnsupportedOperationException();
	} // putAll

	@Override
	public String remove (final Object pKey) {
		throwUnsupportedOperationException();
		return null;
	} // remove

	@Override
	public int size () {
		throwUnsupportedOperationException();
		return 0;
	} // size

	@Override
	public Collection<String> values () {
		throwUnsupportedOperationException();
		return null;
	} // values

} // class CombiningMap
