/*
 * Holds a fixed key string with a display form. Equality and hashing use both fields, but ordering
 * uses only the key.
 */
package com.raldaro.adk.data.alarm;

import com.raldaro.adk.util.ObjectUtil;

public class KeyPair implements Comparable<KeyPair> {
	private final String	key;
	private final String	prettyKey;

	/**
	 * Shared instance whose key and display form are both null.
	 */
	public static final KeyPair EMPTY_KEY_PAIR = new KeyPair();

	public KeyPair() {
		this.key = null;
		this.prettyKey = null;
	}

	public KeyPair(final String pKey, final String pPrettyKey) {
		this.key = pKey;
		this.prettyKey = pPrettyKey;
	}

	public KeyPair(final String pKey) {
		this.key = pKey;
		// With one argument, the key doubles as its own display form.
		this.prettyKey = pKey;
	}

	/**
	 * Converts each argument with toString, keeping null as null; two String arguments select the
	 * String constructor instead.
	 */
	public KeyPair(final Object pKey, final Object pPrettyKey) {
		this.key = pKey == null ? null : pKey.toString();
		this.prettyKey = pPrettyKey == null ? null : pPrettyKey.toString();
	}

	public String getKey() {
		return key;
	}

	public String getPrettyKey() {
		return prettyKey;
	}

	@Override
	public String toString() {
		return "Keys(" + key + ", " + prettyKey + ")";
	}

	@Override
	public int hashCode() {
		// Combines both fields with the usual multiplier 31, counting a null field as 0.
		int result = 0;
		result = 31 * result + (key == null ? 0 : key.hashCode());
		result = 31 * result + (prettyKey == null ? 0 : prettyKey.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		KeyPair other = (KeyPair) obj;

		if (!ObjectUtil.equal(key, other.key))
			return false;
		if (!ObjectUtil.equal(prettyKey, other.prettyKey))
			return false;

		return true;
	}

	@Override
	public int compareTo(KeyPair other) {
		// A null key sorts as the empty string, so it ties with "" and comes before any non-empty
		// key; the display form is ignored.
		final String thisKey = key == null ? "" : key;
		final String otherKey = other.key == null ? "" : other.key;
		return thisKey.compareTo(otherKey);
	}
}
