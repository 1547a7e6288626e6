package com.velledex.util;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.net.ConnectivityManager;

import com.velledex.utilities.logging.MoboLogger;

import app.lifecycle.ConnectivityCallback;

import org.slf4j.Logger;

/**
 * Watches the default network while the app runs (ConnectivityCallback reports each change to
 * ConnectivityPoller). While its callback is registered the service may leave the foreground.
 */
public class ConnectivityJob extends JobService {

	public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ConnectivityJob.class.getSimpleName());

	public ConnectivityManager connectivityManager;

	private ConnectivityCallback callback;

	@Override
	public boolean onStartJob(JobParameters params) {
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			callback = new ConnectivityCallback(this);
			connectivityManager.registerDefaultNetworkCallback(callback);
			ConnectivityPoller.registered = Boolean.TRUE;
		} catch (RuntimeException e) {
			LOGGER.warn("ConnJob: unable to register", e);
			ConnectivityPoller.registered = Boolean.FALSE;
			return false;
		}
		// keeps running until the system stops it
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		if (callback != null) {
			try {
				connectivityManager.unregisterNetworkCallback(callback);
			} catch (RuntimeException e) {
				LOGGER.warn("ConnJob: unable to unregister", e);
			}
			callback = null;
		}
		ConnectivityPoller.registered = Boolean.FALSE;
		return true;
	}
}
