package com.renvinor.tasks;

/**
 * Background task that the task pools may drop before it runs.
 */
public interface Task extends Runnable {
	/**
	 * @return true if the task may be dropped from the queue before it runs
	 */
	public boolean isCancelable();

	/**
	 * Called when the task is dropped from the queue; it will not run afterwards.
	 */
	public void cancel();
}
