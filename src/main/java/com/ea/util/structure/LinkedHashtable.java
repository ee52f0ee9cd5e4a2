package com.ea.util.structure;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A Hashtable that keeps its keys in insertion order; replacing a value keeps the key's place.
 */
public class LinkedHashtable {
	private final Hashtable table = new Hashtable();
	private final Vector order = new Vector();

	public Object put(Object key, Object value) {
		Object old = table.put(key, value);
		if (old == null) {
			order.addElement(key);
		}
		return old;
	}

	public Object get(Object key) {
		return table.get(key);
	}

	public Object remove(Object key) {
		Object old = table.remove(key);
		if (old != null) {
			order.removeElement(key);
		}
		return old;
	}

	public boolean containsKey(Object key) {
		return table.containsKey(key);
	}

	public Enumeration keys() {
		return order.elements();
	}

	/**
	 * Values in key order, as they are now.
	 */
	public Enumeration elements() {
		Vector values = new Vector(order.size());
		for (int i = 0; i < order.size(); i++) {
			values.addElement(table.get(order.elementAt(i)));
		}
		return values.elements();
	}

	/**
	 * The value of the index-th key.
	 */
	public Object elementAt(int index) {
		return table.get(order.elementAt(index));
	}

	public int size() {
		return order.size();
	}

	public void clear() {
		table.clear();
		order.removeAllElements();
	}
}
