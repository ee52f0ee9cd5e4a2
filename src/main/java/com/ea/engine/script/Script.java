/*
 * Wraps an FScript interpreter so that a named script with a carrier object runs either on the
 * caller's thread or on its own worker thread. Function calls from the script are answered here:
 * names starting with an underscore return built-in values, print and println write to standard
 * output, and any other name goes to the registered action handler. The script thread can block
 * itself with pause until resume or exit notifies the shared lock.
 */
package com.ea.engine.script;

import com.ea.util.Log;

import java.util.Random;
import java.util.Vector;

import org.murlen.util.fscriptME.FSException;
import org.murlen.util.fscriptME.FScript;

public class Script extends FScript implements Runnable {

	public static final String _RANDOM = "_random";

	public static final String _CARRIER = "_carrier";

	public static final String _TRIGGER = "_trigger";

	private String name;

	private Object carrier;

	private Object trigger;

	private ScriptActionHandler actionHandler;

	private Thread thread;

	public Script(String n, String code, Object co) {
		name = n;
		carrier = co;
		addLines(code);
	}

	/**
	 * 
	 * 执行脚本
	 * @param sync 是否等待脚本执行完成
	 */
	public void execute(boolean sync) {
		if (sync) {
			run();
		} else {
			// Before a new async run, a live script thread is stopped and joined. The join is
			// skipped when the caller is that thread, since it would wait on itself forever.
			if (thread != null && thread.isAlive()) {
				Thread old = thread;
				exit();
				if (old != Thread.currentThread()) {
					try {
						old.join();
					} catch (InterruptedException ex) {
						Log.innerDebug(name + " script join", ex);
					}
				}
			}
			// exit clears the thread field, and a finished thread cannot be started again, so
			// either case gets a fresh Thread.
			if (thread == null || !thread.isAlive())
				thread = new Thread(this);
			thread.start();
		}
	}

	public void run() {
		try {
			runCode();
		} catch (FSException e) {
			Log.error("执行脚本" + name + "出错 " + carrier, e);
		}
	}

	public void setActionHandler(ScriptActionHandler ach) {
		actionHandler = ach;
	}

	public Object callFunction(String name, Vector args) {
		try {
			// Unknown underscore names return null and never reach the action handler.
			if (name.startsWith("_")) {
				if (_RANDOM.equals(name)) {
					Random random = new Random();
					// Masking the sign bit keeps the value non-negative, so _random(6) gives 0 to
					// 5. A zero argument throws, is logged, and yields null.
					return new Integer((random.nextInt() & 0x7FFFFFFF)
							% ((Integer) args.elementAt(0)).intValue());
				} else if (_CARRIER.equals(name)) {
					return carrier;
				} else if (_TRIGGER.equals(name)) {
					return this.trigger;
				}
				return null;
			}
			if ("print".equals(name)) {
				System.out.print(args.elementAt(0));
				return null;
			} else if ("println".equals(name)) {
				System.out.println(args.elementAt(0));
				return null;
			} else if (actionHandler == null) {
				return null;
			} else {
				Object[] argA = new Object[args.size()];
				args.copyInto(argA);
				return actionHandler.onScriptAction(this, name, argA);
			}
		} catch (Exception e) {
			Log.error(this.name + " callFunction " + name + ","
					+ this.actionHandler, e);
			return null;
		}
	}

	public String getName() {
		return name;
	}

	public Object getCarrier() {
		return carrier;
	}

	public void setTrigger(Object trigger2) {
		this.trigger = trigger2;
	}

	public Object getTrigger() {
		return trigger;
	}

	private final Object lock = new Object();

	/**
	 * Script 暂停
	 */
	public void pause() {
		synchronized (lock) {
			try {
				// Waits with no timeout until resume or exit notifies. notify wakes only one
				// waiting thread.
				lock.wait();
			} catch (InterruptedException ex) {
				Log.innerDebug("Script wait", ex);
			}
		}
	}

	public void pause(int time) {
		synchronized (lock) {
			try {
				lock.wait(time);
				return;
			} catch (InterruptedException ex) {
				Log.innerDebug("Script wait", ex);
			}
		}
	}

	public void resume() {
		synchronized (lock) {
			lock.notify();
		}
	}

	public void exit() {
		try {
			super.exit(null);
		} catch (FSException e) {
			Log.innerDebug(name + " script exit", e);
		} finally {
			// Clearing the field and calling resume wakes a script blocked in pause.
			thread = null;
			resume();
		}
	}

}
