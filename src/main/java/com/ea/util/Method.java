/*
 * Pairs a method name with an argument array that can be replaced after construction.
 */
package com.ea.util;

public class Method {
	private final static Object[] emptyArguments = new Object[0];
	private final String name;
	private Object[] arguments;

	public Method(String name) {
		this.name = name;
		// Starts with a shared empty array, so arguments is not null before setArguments.
		this.arguments = emptyArguments;
	}
	
	public String getName() { return name; }
	
	public Object[] getArguments() { return arguments; }
	public void setArguments(Object[] arguments) {
		this.arguments = arguments;
	}
}
