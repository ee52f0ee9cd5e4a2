/*
 * Declares a doubly linked node: settable next and previous links, plus an ordered comparison.
 */
package com.ea.util.structure;

public interface LinkedListItem {
	public LinkedListItem getNext();
	public void setNext(LinkedListItem item1);
	public LinkedListItem getPrevious();
	public void setPrevious(LinkedListItem item1);
	public int compareTo(LinkedListItem item1, int order);
}
