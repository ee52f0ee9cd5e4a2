/*
 * Stand-in for FSException of the FScript ME library (org.murlen.util.fscriptME), outside code
 * no registry serves; written from its callers. The error FScript.runCode throws for a script
 * that cannot run: its message names the line ("line 3: unknown variable x").
 */
package org.murlen.util.fscriptME;

public class FSException extends Exception {

	public FSException(String message) {
		super(message);
	}
}
