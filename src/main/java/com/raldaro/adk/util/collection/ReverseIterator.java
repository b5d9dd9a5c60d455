package com.raldaro.adk.util.collection;

import com.raldaro.adk.ADKRuntimeException;

import java.util.Iterator;
import java.util.List;

/**
 * Iterator to iterator in reverse order. This is useful for lists in general
 * but quite efficient with an ArrayList. 
 *
 */
public class ReverseIterator<Type> implements Iterator<Type> {

	private final List<Type> list;
	private final int size;
	private int index;
	
	public ReverseIterator(List<Type> pList) {
		this.list = pList;
		// The size is captured once, so later changes to the list are not reflected.
		this.size = list.size();
		this.index = size-1;
	}
	
	@Override
	public boolean hasNext () {
		return index >= 0;
	}

	@Override
	public Type next () {
		// Returns the current element and then steps back. Calling next() after the start has been
		// passed asks the list for index -1.
		return list.get(index--);
	}

	@Override
	public void remove () {
		throw new ADKRuntimeException("remove() is unsupported");
	}

} // class ReverseIterator
