/*
 * Stores objects in a growable array with no synchronization, filling slots 0 to length-1 of
 * elements. Adds either append or shift later entries right, growing the array first when it is
 * full. Removals shift later entries left and null the freed slot. Lookups match null by identity
 * and other values with equals, scanning from the front.
 */
package com.ea.util.structure;

/**
 * 与Vector基本类似，但删除了同步部分，即非线程安全的。
 */

public class PVector {

	public PVector() {
		this(8);
	}

	public PVector(int capacity) {
		this.elements = new Object[capacity];
		this.length = 0;
	}

	public boolean contains(Object obj) {
		if (indexOf(obj, 0) != -1)
			return true;
		return false;
	}

	public Object elementAt(int index) {
		if ((index >= this.length) || (index < 0))
			throw new ArrayIndexOutOfBoundsException(index);
		return this.elements[index];
	}

	public void addElement(Object obj) {
		if (this.length >= this.elements.length)
			grow();
		this.elements[this.length++] = obj;
	}

	public void insertElementAt(Object obj, int index) {
		if ((index > this.length) || (index < 0))
			throw new ArrayIndexOutOfBoundsException(index);
		if (this.length >= this.elements.length)
			grow();
		// Index may equal length, which appends; the copy moves entries index..length-1 up one
		// before the slot is overwritten.
		System.arraycopy(this.elements, index, this.elements, index + 1, this.length - index);

		this.length += 1;
		this.elements[index] = obj;
	}

	public void setElementAt(Object obj, int index) {
		if ((index >= this.length) || (index < 0))
			throw new ArrayIndexOutOfBoundsException(index);
		this.elements[index] = obj;
	}

	public void removeElementAt(int index) {
		if ((index >= this.length) || (index < 0))
			throw new ArrayIndexOutOfBoundsException(index);
		this.length -= 1;
		System.arraycopy(this.elements, index + 1, this.elements, index, this.length - index);

		// Clears the vacated last slot so the array holds no stale reference past length.
		this.elements[this.length] = null;
	}

	/**
	 * Removes only the first match; a null argument matches null slots by identity, and no match
	 * leaves the vector unchanged.
	 */
	public void removeElement(Object obj) {
		int j;
		if (obj == null) {
			j = 0;
			while (true) {
				if (j < this.length) {
					if (this.elements[j] == null) {
						this.length -= 1;
						System.arraycopy(this.elements, j + 1, this.elements, j, this.length - j);

						this.elements[this.length] = null;
						return;
					}
				} else
					return;
				j++;
			}

		}

		j = 0;
		while (true) {
			if (j < this.length) {
				if (obj.equals(this.elements[j])) {
					this.length -= 1;
					System.arraycopy(this.elements, j + 1, this.elements, j, this.length - j);

					this.elements[this.length] = null;
					return;
				}
			} else
				return;
			j++;
		}

	}

	public int indexOf(Object obj) {
		return indexOf(obj, 0);
	}

	public int indexOf(Object obj, int startIndex) {
		int j;
		if (obj == null) {
			j = startIndex;
			while (true) {
				if (j < this.length) {
					if (this.elements[j] == null)
						return j;
				} else
					return -1;
				j++;
			}
		}
		j = startIndex;
		while (true) {
			if (j < this.length) {
				if (obj.equals(this.elements[j])) {
					return j;
				}
			} else
				return -1;
			j++;
		}

	}

	public void removeAllElements() {
		for (int j = this.length; --j >= 0;)
			this.elements[j] = null;
		this.length = 0;
	}

	public int size() {
		return this.length;
	}

	public Object[] toArray() {
		// When the array is exactly full, the backing array itself is returned, so changes to it
		// show in this vector.
		if (this.length == this.elements.length)
			return this.elements;
		Object[] result = new Object[this.length];
		System.arraycopy(this.elements, 0, result, 0, this.length);
		return result;
	}

	public void copyInto(Object[] array) {
		// The target must hold at least length slots, or System.arraycopy throws.
		System.arraycopy(this.elements, 0, array, 0, this.length);
	}

	public void trimToSize() {
		Object[] newElements = new Object[this.length];
		System.arraycopy(this.elements, 0, newElements, 0, this.length);
		this.elements = null;
		this.elements = newElements;
	}

	private void grow() {
		// Capacity doubles, e.g. 8 becomes 16; max lets a zero-length array, as left by trimToSize
		// on an empty vector, grow to 1.
		Object[] newElements = new Object[Math.max(1, this.elements.length << 1)];
		System.arraycopy(this.elements, 0, newElements, 0, this.elements.length);
		this.elements = null;
		this.elements = newElements;
	}

	public Object[] elements;
	public int length;
}
