package com.ea.engine.script;

/**
 * Receives the script functions Script does not handle itself.
 */
public interface ScriptActionHandler {
	/**
	 * @param action the function name
	 * @param args its arguments
	 * @return the function's result, or null
	 */
	public Object onScriptAction(Script script, Object action, Object[] args);
}
