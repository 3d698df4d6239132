package com.dalmeria.studio.data;

import java.util.ArrayList;

/**
 * A list with a cursor, such as the steps of a form. The cursor starts before the first item (-1);
 * next and prev move it and return the item they land on. Inserting or removing items does not
 * move the cursor.
 */
public class OrderedArray<T> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;

	private int mPointer = -1;

	public void push(T item) {
		add(item);
	}

	/**
	 * Inserts the item at index; the items from index on move one place up.
	 */
	public void put(T item, int index) {
		add(index, item);
	}

	public T get() {
		return get(mPointer);
	}

	public T next() {
		T item = get(mPointer + 1);
		mPointer++;
		return item;
	}

	public T prev() {
		T item = get(mPointer - 1);
		mPointer--;
		return item;
	}

	public int getPointerPosition() {
		return mPointer;
	}

	/**
	 * Drops every item after the cursor.
	 */
	public void truncateForward() {
		removeRange(mPointer + 1, size());
	}
}
