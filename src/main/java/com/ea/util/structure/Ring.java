/*
 * Bounded queue on a synchronized Vector that keeps only the newest capacity elements, evicting
 * the oldest when addElement finds it full.
 */
package com.ea.util.structure;

import java.util.Vector;

/**
 * 循环队列
 * 采用Vector数据结构
 */
public class Ring extends Vector {

	public Ring() {
		this(8);
	}

	public Ring(int capacity) {
		this.capacity = capacity;
	}

	/**
	 * 如果满了，则将第一个元素删除
	 * @param object
	 */
	public synchronized void addElement(Object object) {
		if (size() >= capacity)
			removeElementAt(0);
		super.addElement(object);
	}

	/**
	 * 获取当前的元素的数列
	 * @return
	 */
	public synchronized Object[] getAllElement() {
		// Copies the elements into a new array.
		Object[] objArray = new Object[size()];
		copyInto(objArray);
		return objArray;
	}

	public int capacity;
}
