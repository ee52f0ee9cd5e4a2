package com.ea.engine.worker;

/**
 * A job the Worker runs on its schedule (Worker.pushTask).
 */
public interface WorkerTask {
	/**
	 * Runs once for the entry with this id; returning true removes the entry.
	 */
	public boolean run(int taskId);

	/**
	 * Called when the entry with this id leaves the worker.
	 */
	public void onRemove(int taskId);

	public String getTaskName();
}
