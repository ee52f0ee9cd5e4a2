package com.ea.util.structure;

/**
 * List-style names for PVector.
 */
public class ArrayList extends PVector {
	public void add(Object obj) {
		addElement(obj);
	}

	public Object get(int index) {
		return elementAt(index);
	}

	public void remove(int index) {
		removeElementAt(index);
	}

	public void remove(Object obj) {
		removeElement(obj);
	}

	public boolean isEmpty() {
		return length == 0;
	}

	/**
	 * Always a copy, unlike PVector's: Chat removes entries while it walks this snapshot.
	 */
	public Object[] toArray() {
		Object[] result = new Object[length];
		copyInto(result);
		return result;
	}
}
