/*
 * Runs queued WorkerTask entries one at a time, in order, on a thread created by start. Each step
 * sleeps for the head entry's wait time and then calls its run; the entry is dropped, with
 * onRemove, only when run returns true, and otherwise the same head is tried again. The lock is
 * held through the sleep and the run, so pushPoolTask blocks meanwhile. When the queue is empty
 * the loop stops itself, and start must be called again for later tasks.
 */
package com.ea.engine.worker;

import com.ea.util.Log;

import java.util.Vector;

public class WorkerPool implements Runnable {

	public WorkerPool(String name) {
	}

	public static final WorkerPool instance = new WorkerPool("workerPool");

	public boolean isCurrentThread() {
		if (Thread.currentThread() == thread) {
			return true;
		}
		return false;
	}

	/**
	 * 是否正在执行
	 * 
	 * @return
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * 运行时判断
	 */
	private volatile boolean running = false;

	private volatile Thread thread;

	private final Vector tasks = new Vector();

	public final Vector taskParameters = new Vector();

	/**
	 * 
	 * @param task
	 * @param taskID
	 * @param t
	 *            每次执行前等待的时间
	 */
	public void pushPoolTask(WorkerTask task, int taskID, long t) {
		synchronized (lock) {
			long[] parameters = { taskID, t };
			tasks.addElement(task);
			taskParameters.addElement(parameters);
		}
	}

	/**
	 * 开始线程
	 */
	public synchronized void start() {
		if (!running) {
			running = true;
			Thread thread = new Thread(this);
			this.thread = thread;
			thread.start();
		}
	}

	/**
	 * 停用线程
	 */
	public void sTop() {
		running = false;
	}

	private final Object lock = new Object();

	// 用途：线程执行方法
	public void run() {
		// Comparing against thread lets a thread from an earlier start exit once start has
		// replaced it.
		while (running && thread == Thread.currentThread()) {
			WorkerTask task = null;
			synchronized (lock) {
				try {
					if (!tasks.isEmpty()) {
						task = (WorkerTask) tasks.elementAt(0);

						long[] taskParameters = (long[]) this.taskParameters
								.elementAt(0);
						try {
							Thread.sleep(taskParameters[1]);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						if (task.run((int) taskParameters[0])) {
							this.tasks.removeElementAt(0);
							this.taskParameters.removeElementAt(0);
							task.onRemove((int) taskParameters[0]);
						}
					} else {
						this.sTop();
					}
				} catch (Exception ex) {
					Log.error("WorkerPool Exception ", ex);
				}
			}

		}
	}
}
