/*
 * Runs a frame loop on its own thread that fires registered WorkerTask callbacks according to
 * timing rules. Every pushTask overload ends in addTask, which appends the task to tasks and a
 * seven-slot long array to the parallel taskParameters vector, so both stay index-aligned. Each
 * frame, run walks the list by taskIndex, skipping, running or removing entries, then sleeps for
 * the rest of frameDuration. The removal methods shift taskIndex so that removing an entry during
 * a frame does not make the walk skip one. Registering with Log lets callback report the current
 * task list.
 */
package com.ea.engine.worker;

import com.ea.util.CallbackListener;
import com.ea.util.Log;

import java.util.Vector;

public class Worker extends Thread implements CallbackListener, Runnable {

	private final String name;

	/**
	 * 
	 * @param name
	 */
	public Worker(String name) {
		this.name = name;
		// Registering here is what lets Log call callback, which summarises the queued tasks.
		Log.getInstance().addInformationListener(this);
	}

	public static final Worker instance = new Worker("incWorker");
	
	
	// 用途：主线程任务
	public static final Worker mainWorker = new Worker("mainWorker");

	/**
	 * 当前线程是否为本线程
	 * 
	 * @return
	 */
	public boolean isCurrentThread() {
		if (currentThread() == this) {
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
	 * 每帧的时间(毫秒)
	 * == 30帧率 33 == 60帧率 16
	 */
	private static int frameDuration = 50;

	/**
	 * 帧计数器
	 */
	public int frameCount = 0;

	/**
	 * 取得每帧的时间
	 * 
	 * @return
	 */
	public int getFrameDuration() {
		return frameDuration;
	}

	/**
	 * 设置帧率
	 * 
	 * @param frameDuration
	 */
	public static void setFrameDuration(int frameDuration) {
		// frameDuration is static, so setting it changes the frame length of every Worker, both
		// instance and mainWorker included.
		Worker.frameDuration = frameDuration;
	}

	/**
	 * 运行时判断
	 */
	private boolean running = false;

	/**
	 * Holds the WorkerTask objects; element i pairs with the long array at index i of
	 * taskParameters.
	 */
	private final Vector tasks = new Vector();

	/**
	 * Each entry holds [0] taskID, [1] time added, [2] first-run delay, [3] interval, [4]
	 * duration, [5] remaining runs and [6] last run time; -1 in slots 2 to 4 turns that rule off,
	 * and a negative count never reaches the 0 that ends a task.
	 */
	public final Vector taskParameters = new Vector();

	/**
	 * 
	 * @param task
	 * @param taskID
	 */
	public void pushTask(WorkerTask task, int taskID) {
		// With no delay, interval, duration or count, the task runs every frame until its run
		// returns true or it is removed.
		pushTask(task, taskID, -1);
	}

	/**
	 * 
	 * @param task
	 * @param taskID
	 * @param t
	 *            首次执行前的延迟
	 */
	public void pushTask(WorkerTask task, int taskID, long t) {
		pushTask(task, taskID, t, -1);
	}

	/**
	 * 首次延迟和执行间隔
	 * 
	 * @param task
	 * @param t
	 * @param interval
	 */
	public void pushTask(WorkerTask task, int taskID, long t, long interval) {
		addTask(task, taskID, t, interval, -1, -1);
	}

	/**
	 * 
	 * @param task
	 * @param t
	 * @param interval
	 * @param duration
	 */
	public void pushTask(WorkerTask task, int taskID, long t, long interval,
			long duration) {
		addTask(task, taskID, t, interval, duration, -1);
	}

	/**
	 * 
	 * @param task
	 * @param t
	 * @param interval
	 * @param runCount
	 *            运行次数
	 */
	public void pushTask(WorkerTask task, int taskID, long t, long interval,
			int runCount) {
		// A literal int count selects this overload over the long duration one, so a count passed
		// as long would set a duration instead. Example: runCount 3 runs the task three times, and
		// on the next eligible pass slot 5 reads 0 and the entry is removed.
		addTask(task, taskID, t, interval, -1, runCount);
	}

	/**
	 * 
	 * @param task
	 * @param t
	 * @param interval
	 * @param duration
	 * @param count
	 */
	private void addTask(WorkerTask task, int taskID, long t, long interval,
			long duration, int count) {
		synchronized (lock) {
			long now = System.currentTimeMillis();
			// lastRunTime starts at -1, so now minus it exceeds any interval and the first run is
			// gated only by the delay.
			long[] parameters = { taskID, now, t, interval, duration, count,
					-1 /* lastRunTime */};
			tasks.addElement(task);
			taskParameters.addElement(parameters);
		}
	}

	/**
	 * 删除指定的task
	 * 
	 * @param task
	 */
	public boolean removeTask(WorkerTask task) {
		boolean isRemoved = false;
		synchronized (lock) {
			int index = -1;
			// Repeats until no copy is left, so every entry holding this task goes, whatever its
			// taskID.
			while ((index = tasks.indexOf(task)) != -1) {
				long[] parameters = (long[]) this.taskParameters
						.elementAt(index);
				this.tasks.removeElementAt(index);
				taskParameters.removeElementAt(index);
				task.onRemove((int) parameters[0]);
				// Shifting taskIndex back keeps run's walk in step: with taskIndex 2 and index 0
				// removed, taskIndex becomes 1, and the next increment reaches the entry that
				// moved from slot 3 to slot 2.
				if (index <= taskIndex) {
					taskIndex--;
				}
				isRemoved = true;
			}
		}
		return isRemoved;
	}

	public boolean removeTask(WorkerTask task, int taskID) {
		boolean isRemoved = false;
		synchronized (lock) {
			for (int i = 0; i < tasks.size(); i++) {
				long[] p = (long[]) this.taskParameters.elementAt(i);
				WorkerTask t = (WorkerTask) this.tasks.elementAt(i);
				// Removes only the first entry whose task and taskID both match.
				if (p[0] == taskID && t == task) {
					this.tasks.removeElementAt(i);
					taskParameters.removeElementAt(i);
					task.onRemove((int) p[0]);
					if (i <= taskIndex) {
						taskIndex--;
					}
					isRemoved = true;
					break;
				}
			}
		}
		return isRemoved;
	}

	/**
	 * 在线程运行时,删除当前索引上的任务
	 * 
	 * @param task
	 */
	private void removeRunningTask(WorkerTask task) {
		if (taskIndex >= tasks.size()) {
			return;
		}
		try {
			synchronized (lock) {
				long[] parameters = (long[]) this.taskParameters
						.elementAt(taskIndex);
				this.tasks.removeElementAt(taskIndex);
				taskParameters.removeElementAt(taskIndex);
				// Decrementing lets the increment in run's finally block land on the entry that
				// slid into this slot.
				taskIndex--;
				task.onRemove((int) parameters[0]);
			}
		} catch (Exception ex) {
			Log.error("removeRunningTask " + task.getTaskName() + "," + tasks.size()
					+ "," + taskIndex, ex);
		}
	}

	/**
	 * 清除所有的任务
	 */
	public void removeAllTasks() {
		// Does nothing while the thread is running; onRemove is called for each entry before both
		// vectors are cleared.
		if (!isRunning()) {
			int count = tasks.size();
			for (int i = 0; i < count; i++) {
				long[] parameters = (long[]) taskParameters.elementAt(i);
				((WorkerTask) tasks.elementAt(i)).onRemove((int) parameters[0]);
			}
			tasks.removeAllElements();
			taskParameters.removeAllElements();
		}
	}

	/**
	 * 任务列表是否包含指定的任务
	 * 
	 * @param task
	 * @return
	 */
	public boolean containTask(WorkerTask task) {
		return tasks.contains(task);
	}

	/**
	 * 
	 * @param task
	 * @param taskID
	 * @return
	 */
	public boolean containTask(WorkerTask task, int taskID) {
		boolean isContain = false;
		synchronized (lock) {
			for (int i = 0; i < tasks.size(); i++) {
				long[] p = (long[]) this.taskParameters.elementAt(i);
				WorkerTask t = (WorkerTask) this.tasks.elementAt(i);
				if (p[0] == taskID && t == task) {
					isContain = true;
					break;
				}
			}
		}
		return isContain;
	}

	/**
	 * 当前任务列表大小
	 * 
	 * @return
	 */
	public int getTaskCount() {
		return tasks.size();
	}

	/**
	 * 开始线程
	 */
	public void start() {
		// sTop only clears the flag; run finishes its current pass over the tasks and then exits
		// without sleeping.
		if (!running) {
			running = true;
			frameCount = 0;
			super.start();
		}
	}

	/**
	 * 停用线程
	 */
	public void sTop() {
		running = false;
	}

	private final Object lock = new Object();

	private int taskIndex = -1;

	// 用途：线程执行方法
	public void run() {
		while (running) {
			// deadline first holds the frame start; after the task pass it becomes the elapsed
			// time.
			long deadline = System.currentTimeMillis();
			if (!tasks.isEmpty()) {
				long[] parameters = null;
				this.taskIndex = 0;
				while (true) {
					WorkerTask task = null;
					try {
						synchronized (lock) {
							if (taskIndex >= tasks.size()) {
								break;
							}
							// The pair is read under lock so task and parameters come from the
							// same index; the task itself runs outside the lock, so it can push or
							// remove tasks.
							task = (WorkerTask) tasks.elementAt(taskIndex);
							parameters = (long[]) this.taskParameters
									.elementAt(taskIndex);
						}
						long now = System.currentTimeMillis();
						// 1.限制第一次
						if (parameters[2] != -1
								&& (now - parameters[1] < parameters[2])) {
							// continue still runs the finally block, so taskIndex also advances
							// past skipped entries.
							continue;
						}
						// 2.限制每次
						if (parameters[3] != -1
								&& (now - parameters[6]) < parameters[3]) {
							continue;
						}
						// 3.限制结束
						if (parameters[4] != -1
								&& (now - parameters[1]) > parameters[4]) {
							// Example: a duration of 1000 removes the entry on the first pass more
							// than 1000 ms after it was added.
							removeRunningTask(task);
							continue;
						}
						// 4.限制次数
						if (parameters[5] == 0) {
							removeRunningTask(task);
							continue;
						}
						// Decrementing before the run means a count of 1 allows exactly one run.
						parameters[5]--;
						parameters[6] = now;
						if (task.run((int) parameters[0])
								&& taskParameters.contains(parameters)) {
							removeRunningTask(task);
						}
					} catch (Exception ex) {
						// An Exception is logged, the task stays queued and the walk moves on to
						// the next entry.
						if (task == null || parameters == null) {
							Log.error(task + "," + String.valueOf(parameters)
									+ " Worker Exception ", ex);
						} else {
							Log.error(task.getTaskName() + ".run("
									+ parameters[0] + ") Worker Exception "
									+ task.toString(), ex);
						}
					} catch (Error err) {
						if (task == null || parameters == null) {
							Log.error(task + "," + String.valueOf(parameters)
									+ " Worker Error ", err);
							break;
						} else {
							Log.error(task.getTaskName() + ".run("
									+ parameters[0] + ") Worker Error "
									+ task.toString(), err);
							// An Error removes the failing task and ends this frame's pass; the
							// remaining tasks wait for the next frame.
							synchronized (lock) {
								this.taskIndex = -1;
								removeTask(task);
								break;
							}
						}
					} finally {
						synchronized (lock) {
							this.taskIndex++;
						}
					}
				}
				synchronized (lock) {
					// taskIndex -1 marks that no pass is in progress.
					this.taskIndex = -1;
				}
			}
			if (running) {
				// frameCount wraps to 0 after Integer.MAX_VALUE instead of overflowing.
				frameCount = frameCount < Integer.MAX_VALUE ? frameCount + 1
						: 0;
				deadline = System.currentTimeMillis() - deadline;
				try {
					// Example: with frameDuration 50, a 20 ms pass sleeps for 30 ms, and a pass
					// over 50 ms sleeps for only 1 ms.
					sleep(running && deadline <= frameDuration ? frameDuration
							- deadline : 1);
				} catch (InterruptedException ex) {
					Log.error("", ex);
				}
			}
		}
	}

	public Object callback(int informationID, Object argv1, Object argv2) {
		switch (informationID) {
		case Log.CALLBACK_INFORMATION: {
			Object[] taskArray;
			Object[] paramArray;
			// Both vectors are copied under lock, so the summary comes from one consistent
			// snapshot.
			synchronized (lock) {
				taskArray = new Object[tasks.size()];
				paramArray = new Object[taskArray.length];
				tasks.copyInto(taskArray);
				taskParameters.copyInto(paramArray);
			}
			int count = taskArray.length;
			StringBuffer info = new StringBuffer("<定时任务数").append(count)
					.append("个:");
			for (int i = 0; i < count; i++) {
				StringBuffer sb;
				sb = new StringBuffer(taskArray[i].getClass().getName());
				sb.append("[").append(((long[]) paramArray[i])[0])
						.append("];");
				info.append(sb.toString());
				if (Log.infoEnable()) {
					Log.info(sb.toString());
				}
			}
			info.append(">");
			return info.toString();
		}
		default:
			break;
		}
		// Any other informationID yields an empty string.
		return "";
	}

	public String toString() {
		return new StringBuffer().append(super.toString()).append("^")
				.append("name=").append(this.name).toString();
	}
}
