package com.renvinor.tasks;

/**
 * A unit of work run on one of the task pools.
 */
public interface Task extends Runnable {

	/**
	 * Returns whether the task may be dropped before it has started.
	 */
	public boolean isCancelable();
}
