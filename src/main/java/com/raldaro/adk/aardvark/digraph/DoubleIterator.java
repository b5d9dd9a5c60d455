package com.raldaro.adk.aardvark.digraph;

import java.util.Iterator;

/**
*  A simple iterator implementation that takes two separate iterators
*  and sequences through them rather than over two Objects in a Collection.
*  Good if you don't want to instantiate a new data structure.
*  If either iterator is null, the other (non-null)
*  iterator will be used.
*/
class DoubleIterator<T>  implements Iterator<T> {
    // Instance Data
    private Iterator<? extends T> it;
    /**
     * Null once the switch to the second iterator has happened, or when only one iterator was
     * given; the switch therefore happens at most once.
     */
    private Iterator<? extends T> nextIt;
    /** The iterator that returned the last element from next, used by remove. */
    private Iterator<? extends T> lastIt;

/**
*  Deep constructor.
*
*  @param  pIterator1 First of two iterators
*  @param  pIterator2 Second iterator
*/
    protected DoubleIterator(Iterator<? extends T> pIterator1, Iterator<? extends T> pIterator2) {
        Iterator<? extends T> it1 = pIterator1, it2 = pIterator2;

        // A null first iterator is replaced by the second, so it is never null afterwards. Passing
        // two nulls throws IllegalArgumentException.
        if (it1 == null) {
            if (it2 == null)
                throw new IllegalArgumentException("Two null iterator arguments to DoubleIterator");
            it1 = it2;
            it2 = null;
        }
        it = it1;
        nextIt = it2;
        // Skips an already empty first iterator before the first hasNext call.
        checkEmpty();
    }

    /**
    *  Returns <tt>true</tt> if the iteration has more elements.
    *  (In other words, returns <tt>true</tt> if <tt>next</tt> would
    *  return an element rather than throwing an exception.)
    *
    *  @return  <tt>true</tt> if the iterator has more elements.
    */
    @Override
    public boolean hasNext() {
        // Only the current iterator is asked. checkEmpty runs after every next, so the current one
        // is empty only when both are.
        return it.hasNext();
    }

    /**
    *  Returns the next element in the iteration.
    *  Calling this method repeatedly until the hasNext() method
    *  returns false will iterate through all the elements in the Collection.
    *
    *  @return  The next element in the iteration.
    */
    @Override
    public T next() {
        T o = it.next();
        lastIt = it;

        // The switch is made eagerly, right after each element, rather than inside hasNext.
        checkEmpty();
        return o;
    }

    /**
    *  Removes from the underlying collection the last element
    *  returned by the iterator. This method can be called only
    *  once per call to next.  The behavior of an iterator is
    *  unspecified if the underlying collection is modified while
    *  the iteration is in progress in any way other than by calling
    *  this method.
    */
    @Override
    public void remove() {
        (lastIt != null ? lastIt : it).remove();
    }

    // Switches to the second iterator once the first one is exhausted.
    private void checkEmpty() {
        if (nextIt != null) {
            if (!it.hasNext()) {
                it = nextIt;
                nextIt = null;
            }
        }
    }
} // end DoubleIterator class
