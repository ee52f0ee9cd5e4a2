package com.ea.engine.ui;

import com.ea.engine.ui.widget.Widget;
import com.ea.util.structure.LinkedList;
import com.ea.util.structure.LinkedListItem;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Data behind widgets. A widget is bound by its name: its value is getValue(name), and a change
 * of a key is pushed to the widgets of that name. A key may also hold a list of item providers;
 * a List bound to it gets one item widget per item. Providers are themselves items of such
 * lists, hence the links.
 */
public class DataProvider implements LinkedListItem {
	private LinkedListItem next, previous;

	/** Plain values by key. */
	private final Hashtable values = new Hashtable();

	/** Item lists by key. */
	private final Hashtable itemLists = new Hashtable();

	/** Bound widgets that carry a binding name. */
	private final Vector widgets = new Vector();

	/**
	 * Binds a widget and its subtree to this provider and applies the bound values. Without force
	 * a widget that already has a provider keeps it. Item widgets that have their own provider
	 * are left to it.
	 */
	public void bind(Widget widget, boolean force) {
		if (widget == null) {
			return;
		}
		DataProvider old = widget.getDataProvider();
		if (force || old == null) {
			if (old != null && old != this) {
				old.unbind(widget);
			}
			widget.setDataProvider(this);
			if (widget.hasBindInstruction() && !widgets.contains(widget)) {
				widgets.addElement(widget);
			}
		}
		for (Widget w = widget.getChild(); w != null; w = w.next) {
			if (!w.isItem() || w.getDataProvider() == null) {
				bind(w, force);
			}
		}
		if (widget.getDataProvider() == this) {
			widget.processDataBindEvent();
		}
	}

	public void unbind(Widget widget) {
		widgets.removeElement(widget);
	}

	/**
	 * An item list gives an enumeration of its items, a value set here itself, anything else
	 * getUserDefinedValue.
	 */
	public Object getValue(String key) {
		LinkedList items = (LinkedList) itemLists.get(key);
		if (items != null) {
			return items.enumerate(null);
		}
		Object value = values.get(key);
		return value != null ? value : getUserDefinedValue(key);
	}

	/**
	 * Hook for subclasses that compute values; this one answers the values set here.
	 */
	public Object getUserDefinedValue(String key) {
		return values.get(key);
	}

	public int getIntValue(String key) {
		Object v = getValue(key);
		if (v instanceof Integer) {
			return ((Integer) v).intValue();
		}
		if (v instanceof String) {
			return Integer.parseInt(((String) v).trim());
		}
		return 0;
	}

	public String getStringValue(String key) {
		Object v = getValue(key);
		return v == null ? null : v.toString();
	}

	/**
	 * Sets a value (null removes it) and updates the widgets bound to the key.
	 */
	public void setValue(String key, Object value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
		dispatchUpdateEvent(key);
	}

	public void setValue(String key, int value) {
		setValue(key, new Integer(value));
	}

	/**
	 * The item list of a key, created empty when absent.
	 */
	public LinkedList getItemsValue(String key) {
		LinkedList items = (LinkedList) itemLists.get(key);
		if (items == null) {
			items = new LinkedList();
			itemLists.put(key, items);
		}
		return items;
	}

	/**
	 * Appends an item to a key's list; bound lists add a widget for it (event 1).
	 */
	public void addItem(String key, DataProvider item) {
		LinkedList items = getItemsValue(key);
		items.add(item);
		dispatchItemsUpdateEvent((byte) 1, key, item, items);
	}

	/**
	 * Tells the widgets bound to key (all when null) that its value changed.
	 */
	public void dispatchUpdateEvent(String key) {
		for (int i = widgets.size(); --i >= 0;) {
			if (i < widgets.size()) {
				((Widget) widgets.elementAt(i)).processModelUpdateEvent(key);
			}
		}
	}

	/**
	 * Tells the widgets bound to key about a change of its item list (1 = added).
	 */
	private void dispatchItemsUpdateEvent(byte event, String key, DataProvider item, LinkedList items) {
		for (int i = widgets.size(); --i >= 0;) {
			Widget w = (Widget) widgets.elementAt(i);
			if (key.equals(w.name)) {
				w.processItemsModelUpdateEvent(event, key, item, items.enumerate(null));
			}
		}
	}

	public LinkedListItem getNext() {
		return next;
	}

	public void setNext(LinkedListItem item) {
		next = item;
	}

	public LinkedListItem getPrevious() {
		return previous;
	}

	public void setPrevious(LinkedListItem item) {
		previous = item;
	}

	/**
	 * Providers have no order of their own.
	 */
	public int compareTo(LinkedListItem item, int order) {
		return 0;
	}
}
