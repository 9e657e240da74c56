/*
 * Creates each pool thread as a daemon at minimum priority, named after the pool plus a running
 * number, so pool threads never keep the process alive.
 */
package com.renvinor.tasks;

import java.util.concurrent.ThreadFactory;

/**
 * Makes the named, low-priority daemon threads of a task pool.
 */
public class TaskPoolThreadFactory implements ThreadFactory {
	private final String name;
	private int count;

	public TaskPoolThreadFactory(final String name) {
		this.name = name;
	}

	@Override
	public synchronized Thread newThread(final Runnable runnable) {
		// The method is synchronized, so concurrent calls each get a distinct number, starting at
		// 1.
		final Thread thread = new Thread(runnable, name + " task " + (++count));
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY);
		return thread;
	}
}
