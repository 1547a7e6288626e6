/*
 * Routes two broadcast actions to a WifiCommandListener: command broadcasts supply a command code,
 * an int and a string extra, and state-change broadcasts supply a state int. Register the receiver
 * with stateChangeFilter, because only that filter matches both actions.
 */
package com.velledex.cacheengine.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import app.cache.manager.WifiCommandListener;

/**
 * Receives state change and command broadcasts and forwards them to a {@link WifiCommandListener}.
 */
public class CacheStateReceiver extends BroadcastReceiver {
	public final IntentFilter stateChangeFilter = new IntentFilter("com.velledex.cacheengine.STATE_CHANGE");

	public final WifiCommandListener listener;

	public CacheStateReceiver(final WifiCommandListener listener) {
		this.listener = listener;

		// The filter starts with the state-change action, so adding the command action here lets a
		// single registration deliver both.
		this.stateChangeFilter.addAction("com.velledex.cacheengine.ACTION_COMMAND");
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();

		// A broadcast without an action is only logged and never reaches the listener.
		if (action == null) {
			Log.e("CacheStateReceiver", "Invalid broadcast received");
		}
		else if (action.equals("com.velledex.cacheengine.ACTION_COMMAND")) {
			// Missing extras fall back to 0 for the ints and null for the string, so the listener
			// must accept those defaults.
			this.listener.onCommand(context, intent.getIntExtra("command", 0),
					intent.getIntExtra("int", 0),
					intent.getStringExtra("string"));
		}
		else if (action.equals("com.velledex.cacheengine.STATE_CHANGE")) {
			this.listener.onStateChanged(context, intent.getIntExtra("state", 0));
		}
	}
}
