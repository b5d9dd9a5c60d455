package com.raldaro.adk.util.collection;

import java.util.Iterator;

/**
 * This Iterator decorator bounds a list (or any ordered set of elements) using
 * two enpoints.
 */
public class BoundedListIterator<E> implements Iterator<E> {
	/**
	 * The decorated iterator.
	 */
	protected Iterator<E> iter;
	/**
	 * The first element of the bounded list.
	 */
	protected E first;
	/**
	 * The last element of the bounded list.
	 */
	protected E last;
	/**
	 * The next element in the iterator.
	 */
	protected E next;
	/**
	 * Indicates whether or not there is another element in the iterator.
	 */
	protected boolean hasNext;
	/**
	 * This creates a BoundedListIterator that decorates the given
	 * <code>iterator</code> and bounds it using the <code>first</code> and
	 * <code>last</code> values. The <code>first</code>, <code>last</code> or
	 * both values may be either null or inclusive of the bounded list depending
	 * on the implementation of the content objects.
	 * 
	 * @param iterator
	 * @param first
	 * @param last
	 */
	public BoundedListIterator (Iterator<E> iterator, E first, E last) {
		this.iter = iterator;
		this.first = first;
		this.last = last;

		// Move the next pointer to the first value
		boolean foundFirst = false;
		// Elements are matched by identity (==), not equals(), so first must be the very instance
		// the wrapped iterator returns. If it is never seen, the wrapped iterator is used up and
		// hasNext stays false.
		while (this.iter.hasNext() && (!foundFirst)) {
			this.next = this.iter.next();
			foundFirst = (this.next == this.first);
		} // while
		this.hasNext = foundFirst;
	} // BoundedListIterator

	/* (non-Javadoc)
	 * 
	 * @see java.util.Iterator#hasNext() */
	public boolean hasNext () {
		return this.hasNext;
	} // hasNext

	/* (non-Javadoc)
	 * 
	 * @see java.util.Iterator#next() */
	public E next () {
		return calcNext();
	} // next

	/* (non-Javadoc)
	 * 
	 * @see java.util.Iterator#remove() */
	public void remove () {
		throw new UnsupportedOperationException();
	} // remove

	/**
	 * Moves the Iterator to the next element.
	 * 
	 * @return The element that was just passed.
	 */
	protected E calcNext () {
		E cNext = this.next;
		// The current element is handed out before this check. Reaching last (again by identity)
		// or the end of the wrapped iterator ends the range, so last itself is still returned.
		this.hasNext = (this.iter.hasNext() && (this.next != this.last));
		if (this.iter.hasNext()) {
			this.next = this.iter.next();
		} // if
		return cNext;
	} // calcNext
} // class BoundedListIterator
