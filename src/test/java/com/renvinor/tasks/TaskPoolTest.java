package com.renvinor.tasks;

import static org.junit.Assert.assertTrue;

import com.renvinor.components.Components;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The layers' task pool runs one task at a time and every task it is given.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskPoolTest {

	@Test
	public void aTaskGivenWhileTheRunningOneEndsStillRuns() throws Exception {
		final CancelableThreadPoolExecutor pool = new Components().vectorTaskPool;
		// The gap before the second task sweeps from 0 to 499 * 50 ns, about 25 microseconds, so
		// some rounds land just as the first task ends.
		for (int i = 0; i < 20000; i++) {
			// Counts both runs of the one task; if the second run is lost, the await times out.
			final CountDownLatch done = new CountDownLatch(2);
			final Runnable task = new Runnable() {
				@Override
				public void run() {
					done.countDown();
				}
			};
			pool.execute(task);
			// The second task comes a little later each time, across the end of the first
			for (final long until = System.nanoTime() + (i % 500) * 50; System.nanoTime() < until;) {
			}
			pool.execute(task);
			assertTrue("task " + i, done.await(1, TimeUnit.SECONDS));
		}
	}
}
