package com.raldaro.adk.util.collection;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * LinkedList implementation that will automatically maintain its sort order.
 * An optional flag makes it possible to set your preference for ascending
 * order or descending order.  
 * <p>
 * Per the LinkedList interface, the list is not synchronized. If multiple
 * threads access a list concurrently, and at least one of the threads modifies
 * the list structurally, it must be synchronized externally. (A structural
 * modification is any operation that adds or deletes one or more elements;
 * merely setting the value of an element is not a structural modification.)
 * This is typically accomplished by synchronizing on some object that
 * naturally encapsulates the list.
 */
public class SortedLinkedList<T extends Comparable<T>> extends LinkedList<T> {
	/**
	 * Either 1 or -1. It multiplies compareTo to flip the order and is ignored when a comparator
	 * is set.
	 */
	private int comparisonModifier = 1;
	
	/**
	 * Position of the most recent add, used by indexOf as a shortcut, and -1 while unknown or
	 * while an equal item comes before it.
	 */
	private volatile int lastAddedIndex = -1;

	private Comparator<T> comparator = null;
	
	public SortedLinkedList() {}
	
	/**
	 * @param descendingOrder
	 *          Whether or not you want the results in descending order
	 */
	public SortedLinkedList (boolean descendingOrder) {
		this.comparisonModifier = (descendingOrder ? -1 : 1);
	}	
	
	public SortedLinkedList (Comparator<T> comparator) {
		this.comparator = comparator;
	}

	/**
	 * Adds an item to the linked list in its sorted location. If an item is
	 * added with the identical comparability value, it will be placed after the
	 * older value.
	 */
	@Override
	public boolean add (T newItem) {
		lastAddedIndex = -1;
		int index = 0;
		// A new item goes before the first existing item that is strictly greater, so equal items
		// keep their insertion order. Breaking right after the insert stops the loop from touching
		// the iterator it has just invalidated. Each add is a linear scan.
		for (T item : this) {
			if (comparator != null ? comparator.compare(item, newItem) > 0 :
					item.compareTo(newItem)*comparisonModifier > 0) {
				super.add(index, newItem);
				lastAddedIndex = index;
				break;
			} // if
			index++;
		} // for
		if (lastAddedIndex < 0) {
			// super.addLast is used because this class's addLast always throws.
			super.addLast(newItem);
			lastAddedIndex = size()-1;
		} // if
		// An equal item placed earlier is the first occurrence, so indexOf must not return this one.
		if (super.indexOf(newItem) < lastAddedIndex) {
			lastAddedIndex = -1;
		} // if
		return true;
	} // add

	/**
	 * Adds all of the objects in the specified collection to this collection.
	 * 
	 * <p>
	 * This implementation iterates over the specified collection, and adds each
	 * object returned by the iterator to this collection, in the order that the
	 * iterator returns them.
	 * <p>
	 * This implementation will have identical runtime characteristics.
	 * <p>
	 * The behavior of this operation is undefined if the specified collection is
	 * modified while the operation is in progress. (This implies that the
	 * behavior of this call is undefined if the specified Collection is this
	 * Collection, and this Collection is nonempty.)
	 */
	@Override
	public boolean addAll (Collection<? extends T> newItems) {
		boolean listModified = false;
		for (T item : newItems)
			listModified = add(item);
		return listModified;
	}

	/**
	 * Returns the index in this list of the first occurrence of the specified element,
	 * or -1 if this list does not contain this element. The peg logic inside this method
	 * is designed to optimize the cost of lookback when the specified element is at the exact
	 * element added to the list. Note that the cost goes back to the default if there is any
	 * reassignment of anything.
	 */
	@Override
	public int indexOf(Object item) {
		// The bounds check is needed because removals leave lastAddedIndex unchanged. Calling
		// equals on item means a null argument throws.
		if (lastAddedIndex >= 0 && lastAddedIndex < size()) {
			if (item.equals(this.get(lastAddedIndex))) {
				return lastAddedIndex;
			} // if
		} // if
		return super.indexOf(item);
	} // indexOf

	/**
	 * Operation not support for a sorted linked list.
	 */
	@Override
	public void add(int index, T element) {
		throw new UnsupportedOperationException("indexed add operation not supported on SortedLinkedList");
	} // add

	/**
	 * Operation not supported for a sorted linked list.
	 */
	@Override
	public boolean addAll(int index, Collection<? extends T> c) {
		throw new UnsupportedOperationException("indexed add operation not supported on SortedLinkedList");
	} // addAll

	/**
	 * Operation not supported for a sorted linked list.
	 */
	@Override
	public void addFirst(T o) {
		throw new UnsupportedOperationException("first element is determined by sort order in SortedLinkedList");
	} // addFirst

	/**
	 * Operation not supported for a sorted linked list.
	 */
	@Override
	public void addLast(T o) {
		throw new UnsupportedOperationException("last element is determined by sort order in SortedLinkedList");
	} // addLast

	@SuppressWarnings ("unchecked")
	@Override
	public SortedLinkedList<T> clone() {
		// The copy is shallow and carries over the comparator, the order modifier and
		// lastAddedIndex.
		return (SortedLinkedList<T>) super.clone();
	} // clone

} // class SortedLinkedList
