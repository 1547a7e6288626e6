package com.velledex.util;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.utilities.logging.MoboLogger;

import app.account.ServiceDescriptor;
import app.cache.manager.PrivacyToggle;
import app.di.AppSubcomponent;
import app.lifecycle.ServiceStarter;
import app.lifecycle.StateHolder;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Starts the app's service after a boot once a network is there (scheduled by ServiceManager on
 * Android O and later, where a receiver may no longer start it directly).
 */
public class StartServiceJob extends JobService {

	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(StartServiceJob.class.getSimpleName());

	private static final long START_WAIT_MILLIS = 30000L;

	@Inject
	public StateHolder startServiceWaitLock;

	@Inject
	public PrivacyToggle platformRestrictions;

	@Inject
	public ServiceDescriptor clientContext;

	@Override
	public boolean onStartJob(final JobParameters params) {
		Object component = MelvinorContextRegistry.INSTANCE
				.getMelvinorContext(getApplicationContext())
				.getAppLocalSubcomponent();
		((AppSubcomponent) component).injectStartServiceJob(this);
		LOGGER.warn("StartServiceJob: starting {}", clientContext.getServiceClass());
		Intent intent = new Intent(this, clientContext.getServiceClass());
		ServiceStarter.startServiceSafely(this, intent, platformRestrictions, clientContext, true);
		// The service marks the wait lock once it is created (on the main thread, so the job
		// waits for it elsewhere) and the job ends then, or after the wait runs out.
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (startServiceWaitLock.lock) {
					long end = System.currentTimeMillis() + START_WAIT_MILLIS;
					try {
						while (!startServiceWaitLock.initialized && System.currentTimeMillis() < end) {
							startServiceWaitLock.lock.wait(end - System.currentTimeMillis());
						}
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				LOGGER.warn("StartServiceJob: service started? {}", startServiceWaitLock.initialized);
				jobFinished(params, false);
			}
		}, "StartServiceJob").start();
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}
}
