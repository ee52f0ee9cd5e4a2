package com.ea.util.structure;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Values by key: ints, longs, strings and objects. A missing int or long reads 0, a missing
 * string "", a missing object null; setting null removes the value.
 */
public class Attribute {
	private final Hashtable values;

	public Attribute() {
		values = new Hashtable();
	}

	/**
	 * Sized for the given tags, e.g. a record template's.
	 */
	public Attribute(String[] tags) {
		values = new Hashtable(tags.length);
	}

	public int getIntValue(String key) {
		Object value = values.get(key);
		return value instanceof Integer ? ((Integer) value).intValue() : 0;
	}

	public void setIntValue(String key, int value) {
		values.put(key, new Integer(value));
	}

	public long getLongValue(String key) {
		Object value = values.get(key);
		return value instanceof Long ? ((Long) value).longValue() : 0;
	}

	public void setLongValue(String key, long value) {
		values.put(key, new Long(value));
	}

	public String getStringValue(String key) {
		Object value = values.get(key);
		return value == null ? "" : value.toString();
	}

	public void setStringValue(String key, String value) {
		setObjectValue(key, value);
	}

	public Object getObjectValue(Object key) {
		return values.get(key);
	}

	public void setObjectValue(Object key, Object value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	public void removeValue(Object key) {
		values.remove(key);
	}

	public void clean() {
		values.clear();
	}

	/**
	 * Copies the values (not the objects they name) into target, or into a new Attribute when
	 * target is null, and returns it.
	 */
	public Attribute clone(Attribute target) {
		Attribute result = target == null ? new Attribute() : target;
		for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			result.values.put(key, values.get(key));
		}
		return result;
	}
}
