/*
 * Enum singleton that owns one scheduled executor and runs delayed, periodic or immediate tasks on
 * it. schedule wraps every task so a thrown error is reported through Assertions and swallowed;
 * submit delegates to schedule with period 0.
 */
package com.velledex.utilities;

import app.core.platform.environment.AndroidAndTest;
import app.preferences.Assertions;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public enum CommonTaskScheduler {
	INSTANCE;

	private ScheduledExecutorService scheduler;

	private CommonTaskScheduler() {
		// Both branches give a single worker thread, so tasks never run concurrently.
		if (AndroidAndTest.useSingleThreadScheduler()) {
			scheduler = Executors.newSingleThreadScheduledExecutor();
		} else {
			scheduler = Executors.newScheduledThreadPool(1);
		}
	}

	/**
	 * Synchronized only here. Afterwards scheduler is null, and schedule dereferences it without a
	 * check.
	 */
	public synchronized void onDestroy() {
		if (scheduler != null) {
			scheduler.shutdownNow();
			scheduler = null;
		}
	}

	public ScheduledFuture<?> schedule(final Runnable task, long delayInMili, long periodInMili) {

		// Errors thrown by the task are reported and swallowed so the scheduler keeps running
		final Runnable wrappedTask = new Runnable() {

			@Override
			public void run() {
				try {
					task.run();
				} catch (Throwable exp) {
					Assertions.checkConditionWithMessage(false,
							new StringBuilder("Unexpected error, ignoring: ").append(exp.getStackTrace()).toString());
				}
			}
		};

		// A period of 0 or less means one run: period 0 with delay 500 runs once after 500 ms.
		if (periodInMili <= 0) {
			return scheduler.schedule(wrappedTask, delayInMili, TimeUnit.MILLISECONDS);
		} else {
			return scheduler.scheduleAtFixedRate(wrappedTask, delayInMili, periodInMili, TimeUnit.MILLISECONDS);
		}
	}

	public ScheduledFuture<?> submit(final Runnable runnable) {
		return submit(runnable, 0);
	}

	public ScheduledFuture<?> submit(final Runnable runnable, long delay) {
		return schedule(runnable, delay, 0);
	}
}
