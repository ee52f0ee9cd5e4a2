package com.ea.util.structure;

import com.ea.util.Filter;

/**
 * Doubly linked list whose items carry the links themselves (LinkedListItem), so an item is in
 * at most one list at a time. Adding it to another list takes its links over and leaves the old
 * list's ends and length as they were (Package moves its slots into a new list so); adding it
 * again to this list moves it to the end.
 */
public class LinkedList {
	private LinkedListItem first;
	private LinkedListItem last;
	private int length;

	/**
	 * Appends the item at the end.
	 */
	public void add(LinkedListItem item) {
		for (LinkedListItem linked = first; linked != null; linked = linked.getNext()) {
			if (linked == item) {
				remove(item);
				break;
			}
		}
		item.setPrevious(last);
		item.setNext(null);
		if (last == null) {
			first = item;
		} else {
			last.setNext(item);
		}
		last = item;
		length++;
	}

	/**
	 * Unlinks an item of this list.
	 */
	public void remove(LinkedListItem item) {
		LinkedListItem previous = item.getPrevious();
		LinkedListItem next = item.getNext();
		if (previous == null) {
			first = next;
		} else {
			previous.setNext(next);
		}
		if (next == null) {
			last = previous;
		} else {
			next.setPrevious(previous);
		}
		item.setPrevious(null);
		item.setNext(null);
		length--;
	}

	public LinkedListItem getFirst() {
		return first;
	}

	public LinkedListItem getLast() {
		return last;
	}

	/**
	 * The item at the index, or null past the end.
	 */
	public LinkedListItem getItem(int index) {
		LinkedListItem item = first;
		while (item != null && --index >= 0) {
			item = item.getNext();
		}
		return item;
	}

	public int getLength() {
		return length;
	}

	public boolean isEmpty() {
		return first == null;
	}

	/**
	 * Enumerates the items the filter accepts (accept != 0); a null filter accepts all.
	 */
	public LinkedListEnumeration enumerate(Filter filter) {
		return new LinkedListEnumeration(filter);
	}

	/**
	 * Walks the list as it is when each item is fetched; reset starts over.
	 */
	public class LinkedListEnumeration {
		private final Filter filter;
		private LinkedListItem current;
		private LinkedListItem next;

		LinkedListEnumeration(Filter filter) {
			this.filter = filter;
			reset();
		}

		public void reset() {
			current = null;
			next = null;
		}

		public boolean hasNextItems() {
			return following() != null;
		}

		/**
		 * The next accepted item, or null after the last.
		 */
		public LinkedListItem nextItem() {
			LinkedListItem item = following();
			if (item != null) {
				current = item;
				next = item.getNext();
			}
			return item;
		}

		private LinkedListItem following() {
			if (current == null) {
				return seek(first);
			}
			if (current == first || current.getPrevious() != null) {
				return seek(current.getNext());
			}
			// the last fetched item was unlinked: go on from the item that followed it
			return seek(next);
		}

		public LinkedList getList() {
			return LinkedList.this;
		}

		private LinkedListItem seek(LinkedListItem item) {
			while (item != null && filter != null && filter.accept(item) == 0) {
				item = item.getNext();
			}
			return item;
		}
	}
}
