/*
 * Stand-in for FScript of the FScript ME library (org.murlen.util.fscriptME), outside code no
 * registry serves: a small interpreter written from its callers (com.ea.engine.script.Script).
 *
 * A script is text, one statement a line; blank lines and lines starting with # or // are
 * skipped. Statements:
 *   name = expr              assignment (variables live for one run of runCode)
 *   name(arg, ...)           a call: callFunction(name, args) gets the evaluated arguments
 *   if expr / else / endif   a condition, may nest
 *   while expr / endwhile    a loop
 *   exit [expr]              ends the run; runCode returns the value (null without one)
 * Expressions: "strings" (escapes \" \\ \n), integers (Integer), null, variables, calls
 * name(arg, ...) whose value is what callFunction returns, parentheses, and the operators from
 * lowest to highest: ||, &&, one comparison (== != < > <= >=), + -, * / %, unary - and !.
 * + joins strings when either side is a string; == and != compare with equals; && and || do
 * not evaluate their right side when the left decides. null, 0 and "" are false, every other
 * value is true; comparisons, && || and ! give 1 or 0. A variable read before it is set, a
 * syntax error or a type mismatch stops the run with an FSException naming the line; a name
 * callFunction does not know stops it with one naming the function.
 * Example:
 *   r = say("", "Will you help?", "", "ok=Yes|no=No")
 *   if r == "ok" && _random(2) == 0
 *     gettask()
 *   else
 *     exit
 *   endif
 */
package org.murlen.util.fscriptME;

import java.util.Hashtable;
import java.util.Vector;

public class FScript {

	private static final Object NULL = new Object();

	private static final Integer ZERO = new Integer(0), ONE = new Integer(1);

	private final Vector lines = new Vector();

	/** Raised by every run and every exit; a run holding an older number stops at its next line. */
	private int runs;

	private Object exitValue;

	public void addLines(String code) {
		int start = 0;
		while (start <= code.length()) {
			int end = code.indexOf('\n', start);
			if (end < 0)
				end = code.length();
			lines.addElement(code.substring(start, end).trim());
			start = end + 1;
		}
	}

	/** Runs the script from its first line and returns the exit value (null when none). */
	public Object runCode() throws FSException {
		int run;
		synchronized (this) {
			run = ++runs;
			exitValue = null;
		}
		new Run(run).go();
		return exitValue;
	}

	/** Ends the current run, from the script's own thread or another one, with the given value. */
	public void exit(Object value) throws FSException {
		synchronized (this) {
			exitValue = value;
			runs++;
		}
	}

	/** Called for every name(args) in a script; subclasses supply the functions. */
	public Object callFunction(String name, Vector args) throws FSException {
		throw new FSException("unknown function " + name);
	}

	private synchronized boolean current(int run) {
		return run == runs;
	}

	private static boolean isNameChar(char c) {
		return c == '_' || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
				|| (c >= '0' && c <= '9') || c > 127;
	}

	private static String keyword(String line) {
		int q = 0;
		while (q < line.length() && isNameChar(line.charAt(q)))
			q++;
		return line.substring(0, q);
	}

	private static boolean truth(Object v) {
		return v != null && !ZERO.equals(v) && !"".equals(v);
	}

	private static Integer bool(boolean b) {
		return b ? ONE : ZERO;
	}

	/** One run of the script: its variables and the position in the line being read. */
	private class Run {

		private final int run;

		private final Hashtable vars = new Hashtable();

		private int line;

		private String s;

		private int p;

		/** Set while reading a right side of && or || that is not evaluated. */
		private boolean dry;

		Run(int run) {
			this.run = run;
		}

		void go() throws FSException {
			for (line = 0; line < lines.size() && current(run); line++) {
				s = (String) lines.elementAt(line);
				p = 0;
				if (s.length() == 0 || s.startsWith("#") || s.startsWith("//"))
					continue;
				try {
					String w = name();
					if ("if".equals(w) || "while".equals(w)) {
						if (!truth(expr()))
							line = block(w.equals("if"));
					} else if ("else".equals(w)) {
						line = block(false);
					} else if ("endwhile".equals(w)) {
						line = loopStart() - 1;
					} else if ("exit".equals(w)) {
						exitValue = p < s.length() ? expr() : null;
						return;
					} else if (!"endif".equals(w)) {
						space();
						if (w.length() > 0 && s.startsWith("=", p) && !s.startsWith("==", p)) {
							p++;
							Object v = expr();
							vars.put(w, v == null ? NULL : v);
						} else {
							p = 0;
							expr();
						}
						space();
						if (p < s.length())
							throw err("unexpected " + s.substring(p));
					}
				} catch (RuntimeException e) {
					throw err(e.toString());
				}
			}
		}

		/** The line of the else (if wanted) or end closing the block opened at the current line. */
		private int block(boolean toElse) {
			int depth = 0;
			for (int j = line + 1; j < lines.size(); j++) {
				String k = keyword((String) lines.elementAt(j));
				if (k.equals("if") || k.equals("while"))
					depth++;
				else if (k.equals("endif") || k.equals("endwhile")) {
					if (depth-- == 0)
						return j;
				} else if (toElse && depth == 0 && k.equals("else"))
					return j;
			}
			return lines.size();
		}

		private int loopStart() throws FSException {
			int depth = 0;
			for (int j = line - 1; j >= 0; j--) {
				String k = keyword((String) lines.elementAt(j));
				if (k.equals("endif") || k.equals("endwhile"))
					depth++;
				else if (k.equals("if") || k.equals("while")) {
					if (depth-- == 0)
						return j;
				}
			}
			throw err("endwhile without while");
		}

		private FSException err(String message) {
			return new FSException("line " + (line + 1) + ": " + message);
		}

		private void space() {
			while (p < s.length() && s.charAt(p) <= ' ')
				p++;
		}

		private boolean eat(String t) {
			space();
			if (!s.startsWith(t, p))
				return false;
			p += t.length();
			return true;
		}

		private String name() {
			space();
			int q = p;
			while (p < s.length() && isNameChar(s.charAt(p)))
				p++;
			return s.substring(q, p);
		}

		private Object expr() throws FSException {
			Object a = and();
			while (eat("||")) {
				boolean was = dry, t = truth(a);
				dry = was || t;
				Object b = and();
				dry = was;
				a = bool(t || truth(b));
			}
			return a;
		}

		private Object and() throws FSException {
			Object a = compare();
			while (eat("&&")) {
				boolean was = dry, t = truth(a);
				dry = was || !t;
				Object b = compare();
				dry = was;
				a = bool(t && truth(b));
			}
			return a;
		}

		private Object compare() throws FSException {
			Object a = sum();
			String[] ops = { "==", "!=", "<=", ">=", "<", ">" };
			for (int i = 0; i < ops.length; i++)
				if (eat(ops[i]))
					return op(ops[i], a, sum());
			return a;
		}

		private Object sum() throws FSException {
			Object a = term();
			while (true) {
				if (eat("+"))
					a = op("+", a, term());
				else if (eat("-"))
					a = op("-", a, term());
				else
					return a;
			}
		}

		private Object term() throws FSException {
			Object a = unary();
			while (true) {
				if (eat("*"))
					a = op("*", a, unary());
				else if (eat("/"))
					a = op("/", a, unary());
				else if (eat("%"))
					a = op("%", a, unary());
				else
					return a;
			}
		}

		private Object unary() throws FSException {
			if (eat("-"))
				return op("-", ZERO, unary());
			if (eat("!"))
				return bool(!truth(unary()));
			return primary();
		}

		private Object op(String o, Object a, Object b) {
			if (dry)
				return null;
			if (o.equals("=="))
				return bool(a == null ? b == null : a.equals(b));
			if (o.equals("!="))
				return bool(!(a == null ? b == null : a.equals(b)));
			if (o.equals("+") && (a instanceof String || b instanceof String))
				return "" + a + b;
			int x = ((Integer) a).intValue(), y = ((Integer) b).intValue();
			switch (o.charAt(0)) {
			case '+':
				return new Integer(x + y);
			case '-':
				return new Integer(x - y);
			case '*':
				return new Integer(x * y);
			case '/':
				return new Integer(x / y);
			case '%':
				return new Integer(x % y);
			case '<':
				return bool(o.length() == 1 ? x < y : x <= y);
			default:
				return bool(o.length() == 1 ? x > y : x >= y);
			}
		}

		private Object primary() throws FSException {
			space();
			if (p >= s.length())
				throw err("value missing");
			char c = s.charAt(p);
			if (c == '(') {
				p++;
				Object v = expr();
				if (!eat(")"))
					throw err(") missing");
				return v;
			}
			if (c == '"') {
				StringBuffer b = new StringBuffer();
				for (p++;; p++) {
					if (p >= s.length())
						throw err("unclosed string");
					c = s.charAt(p);
					if (c == '"')
						break;
					if (c == '\\' && p + 1 < s.length()) {
						c = s.charAt(++p);
						if (c == 'n')
							c = '\n';
					}
					b.append(c);
				}
				p++;
				return b.toString();
			}
			int q = p;
			if (c >= '0' && c <= '9') {
				while (p < s.length() && s.charAt(p) >= '0' && s.charAt(p) <= '9')
					p++;
				return new Integer(Integer.parseInt(s.substring(q, p)));
			}
			String w = name();
			if (w.length() == 0)
				throw err("unexpected " + s.substring(p));
			if (eat("(")) {
				Vector args = new Vector();
				if (!eat(")")) {
					do
						args.addElement(expr());
					while (eat(","));
					if (!eat(")"))
						throw err(") missing");
				}
				return dry ? null : callFunction(w, args);
			}
			if (w.equals("null") || dry)
				return null;
			Object v = vars.get(w);
			if (v == null)
				throw err("unknown variable " + w);
			return v == NULL ? null : v;
		}
	}
}
