package com.renvinor.tasks2;

import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs submitted tasks strictly one at a time in submission order, keeping waiting tasks in its
 * own list instead of the pool queue.
 */
public final class SerialExecutor extends ThreadPoolExecutor {
	
	private volatile boolean idle = true;
	private final LinkedList<Runnable> pending = new LinkedList<Runnable>();
	
	// We rely on the fact that everything is done on java with a constant core/max-pool size of 1!
	public SerialExecutor(final int corePoolSize, final int maximumPoolSize, final long keepAliveTime, final TimeUnit unit, final BlockingQueue<Runnable> workQueue, final ThreadFactory threadFactory) {
		// The pool arguments are ignored; core and max pool size are forced to 1 with zero
		// keep-alive.
		super(1, 1, 0, unit, workQueue, threadFactory);

		
	}

	@Override
	public final void execute(final Runnable command) {	
		// The idle check and the update happen under the pending lock, as in afterExecute.
		synchronized (pending) {
			if (idle) {
				idle = false;
				super.execute(command);
			} else {
				pending.add(command);	
			}
		}	
	}
	
	@Override
	public final void afterExecute(final Runnable r, final Throwable t) {
		super.afterExecute(r, t);
		synchronized (pending) {
			if (pending.size() == 0) {
				idle = true;
			} else {
				// The next task is started from the worker that just finished, so each task starts
				// only after the previous one has completed.
				super.execute(pending.getFirst());
				pending.removeFirst();
			}
		}
	}
	
	/**
	 * Drops only tasks not yet started; the running task continues.
	 */
	public final void clearQueue() {
		synchronized (pending) {
			pending.clear();
		}
	}
	
}
