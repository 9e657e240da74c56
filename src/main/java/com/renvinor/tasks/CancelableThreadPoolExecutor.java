package com.renvinor.tasks;

import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * An Executor that can be cancelled with all its remaining unstarted tasks removed
 *
 */
public class CancelableThreadPoolExecutor extends ThreadPoolExecutor {
	/**
	 * The idle flag lets only one task reach the underlying pool at a time. Other tasks wait in
	 * pendingTasks, so cancelAll can drop everything not yet started.
	 */
	private volatile boolean idle = true;
	private final LinkedList<Runnable> pendingTasks = new LinkedList<Runnable>();

	public CancelableThreadPoolExecutor(final int corePoolSize, final int maximumPoolSize, final long keepAliveTime,
			final TimeUnit unit, final BlockingQueue<Runnable> workQueue, final ThreadFactory threadFactory) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
	}

	@Override
	public void execute(final Runnable command) {
		// The idle flag is read and written under the same lock as in afterExecute.
		synchronized (pendingTasks) {
			if (this.idle) {
				this.idle = false;
				super.execute(command);
			} else {
				pendingTasks.add(command);
			}
		}
	}

	@Override
	public void afterExecute(final Runnable r, final Throwable t) {
		super.afterExecute(r, t);
		// Each finished task hands off the next pending task in FIFO order. The pool is marked
		// idle only when nothing is left.
		synchronized (pendingTasks) {
			if (pendingTasks.size() == 0) {
				this.idle = true;
			} else {
				super.execute(pendingTasks.getFirst());
				pendingTasks.removeFirst();
			}
		}
	}

	// Use to cancel all remaining tasks
	public void cancelAll() {
		synchronized (pendingTasks) {
			pendingTasks.clear();
		}
	}
}
