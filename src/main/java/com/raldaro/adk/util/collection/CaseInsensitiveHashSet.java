/*
 * Keeps its members as the keys of a CaseInsensitiveHashMap with Boolean.TRUE as each value, so
 * membership tests, removal and iteration all go through that map's key folding.
 */
package com.raldaro.adk.util.collection;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;

/**
 * A Set of Strings whose members are matched ignoring case. A null member is allowed.
 * <p>
 * Adding a string that matches a member ignoring case leaves the set unchanged. Iteration shows
 * the members lower-cased. Removing in any case removes the member.
 */
public class CaseInsensitiveHashSet extends AbstractSet<String> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final CaseInsensitiveHashMap<Boolean> members = new CaseInsensitiveHashMap<Boolean>();

	@Override
	public boolean add (String member) {
		// The check gives add its false result; without it the put would still keep one entry, but
		// add could not report that nothing changed.
		if (members.containsKey(member)) {
			return false;
		}
		members.put(member, Boolean.TRUE);
		return true;
	} // add

	@Override
	public boolean contains (Object member) {
		return members.containsKey(member);
	} // contains

	@Override
	public boolean remove (Object member) {
		// Only TRUE is ever stored, so a non-null result means a member was removed.
		return members.remove(member) != null;
	} // remove

	@Override
	public void clear () {
		members.clear();
	} // clear

	@Override
	public Iterator<String> iterator () {
		return members.keySet().iterator();
	} // iterator

	@Override
	public int size () {
		return members.size();
	} // size
}
