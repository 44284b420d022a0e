/*
 * Chains several iterators into one that yields their elements in the order the iterators were
 * added. A queue holds the iterators still waiting; the head is taken off as the current one once
 * the previous current one runs dry.
 */
package spry.model.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * An iterator to iterate over a list of iterators.
 * 
 * @param <T>
 */
public class IteratorList<T> implements Iterator<T> {

	LinkedList<Iterator<T>> iterators = null;
	Iterator<T> currentIterator = null;

	public IteratorList() {
		iterators = new LinkedList<Iterator<T>>();
	}

	public void addIterator(Iterator<T> value) {
		iterators.add(value);
	}

	/**
	 * Pops from the head and skips over empty iterators. For example, with [empty, one-element],
	 * both are removed and the second becomes current. When the queue runs out,
	 * LinkedList.removeFirst throws NoSuchElementException.
	 */
	private void assignCurrentIterator() {
		currentIterator = iterators.removeFirst();
		while (!currentIterator.hasNext()) {
			currentIterator = iterators.removeFirst();
		}
	}

	@Override
	public boolean hasNext() {
		if (currentIterator == null || !currentIterator.hasNext()) {
			try {
				assignCurrentIterator();
			} catch (NoSuchElementException n) {
				return false;
			}
		}
		return currentIterator.hasNext();
	}

	@Override
	public T next() {
		// Unlike hasNext, this lets NoSuchElementException propagate, as the Iterator contract
		// expects.
		if (currentIterator == null || !currentIterator.hasNext()) 
			assignCurrentIterator();			
		return currentIterator.next();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
