/*
 * Exposes a content provider whose only working operation is update: the URI suffix selects
 * registration, unregistration, acknowledgement of a blocked-traffic notification, or replacement
 * of the whitelist or blacklist. Dependencies are injected on each update call, not in onCreate.
 * For list updates, package names in the ContentValues are resolved to uids first.
 */
package com.velledex.cacheengine.manager;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.di.AppSubcomponent;
import app.cache.manager.EventNotificationRegistry;
import fenranix.notify.PendingNotifications;
import fenranix.notify.UidFilterPolicy;
import app.cache.handler.AppIdResolver;
import datausage.notify.PackageDomain;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Content provider through which clients register for event notifications, acknowledge blocked traffic notifications
 * and update the notification whitelist and blacklist. All operations go through {@link #update}.
 */
public class EventNotificationManagerProvider extends ContentProvider {
	/**
	 * Static and set in onCreate, so it is null until the provider has been created.
	 */
	public static Logger logger;

	@Inject
	public EventNotificationRegistry registrationManager;

	@Inject
	public PendingNotifications acknowledgementHandler;

	@Inject
	public AppIdResolver uidResolver;

	@Inject
	public UidFilterPolicy notificationPolicy;

	/**
	 * Reads only String values and ignores the keys. Packages that can't be resolved are skipped,
	 * and duplicates collapse in the set. Example: values a="pkg.one", b="pkg.one", c=5 give a set
	 * holding one uid.
	 */
	public final Set<Integer> collectUids(final Logger logger, final ContentValues values) {
		final Set<Integer> uids = new HashSet<>();

		for (final Map.Entry<String, Object> entry : values.valueSet()) {
			if (entry.getValue() instanceof String) {
				final String appName = (String) entry.getValue();
				try {
					final int uid = this.uidResolver.resolveAppId(appName);
					uids.add(uid);

					if (logger.isDebugEnabled()) {
						logger.debug("Added " + appName + " uid=" + uid);
					}
				}
				catch (final NotFoundException e) {
					if (logger.isDebugEnabled()) {
						logger.debug(appName + " not installed");
					}
				}
			}
		}

		return uids;
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		// query, getType, insert and delete are no-ops that return null or 0.
		return null;
	}

	@Override
	public boolean onCreate() {
		// Initialises the application before anything else runs, then creates the shared logger.
		CacheUtilities.initApplication((Application) this.getContext().getApplicationContext());
		logger = MoboLogger.INSTANCE.getLogger(EventNotificationManagerProvider.class.getSimpleName());
		return true;
	}

	@Override
	public String getType(final Uri uri) {
		return null;
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		return null;
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		return 0;
	}

	/**
	 * Always returns 0, whatever the operation did, so callers can't learn the outcome from the
	 * return value.
	 */
	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {

		((AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(this.getContext().getApplicationContext()).getComponent())
				.injectEventNotificationManagerProvider(this);

		final String operation = uri.toString().toUpperCase();

		if (operation.endsWith("NOTIFICATION_REGISTER")) {
			final Logger logger = EventNotificationManagerProvider.logger;
			final String clientPkgName = values.getAsString("package");

			// A missing package is logged, and the registry is left unchanged.
			if (clientPkgName == null) {
				logger.error("Received invalid event registration (null)");
			}
			else {
				this.registrationManager.register(clientPkgName);

				logger.warn("Registered " + clientPkgName + " for event notification");
			}
		}
		else if (operation.endsWith("NOTIFICATION_UNREGISTER")) {
			final Logger logger = EventNotificationManagerProvider.logger;

			final String clientPkgName = values.getAsString("package");

			if (clientPkgName == null) {
				logger.error("Received invalid event unregistration (null)");
			}
			else {
				this.registrationManager.unregister(clientPkgName);

				logger.warn("Unregistered " + clientPkgName + " for event notification");
			}
		}
		else if (operation.endsWith("NOTIFICATION_ACKNOWLEDGE")) {
			final Logger logger = EventNotificationManagerProvider.logger;

			final String pkgName = values.getAsString("package");
			final String notifyDomain = values.getAsString("domain");

			try {
				// The package or domain may be null here. An IllegalArgumentException from
				// building or acknowledging is logged and not rethrown.
				this.acknowledgementHandler.acknowledge(new PackageDomain(pkgName, notifyDomain));

				logger.warn("Acknowledged notification: pkgName=" + pkgName + " domain=" + notifyDomain);
			}
			catch (final IllegalArgumentException e) {
				logger.error("Invalid blocked traffic notification acknowledgement " + e.toString());
			}
		}
		else if (operation.endsWith("NOTIFICATION_WHITELIST")) {
			final Logger logger = EventNotificationManagerProvider.logger;

			final Set<Integer> uids = this.collectUids(logger, values);
			// The own uid is passed along, or -1 if it can't be resolved. true marks the whitelist
			// and false the blacklist below.
			this.notificationPolicy.setConfig(uids, this.getOwnUid(), true);
		}
		else if (operation.endsWith("NOTIFICATION_BLACKLIST")) {
			final Logger logger = EventNotificationManagerProvider.logger;

			final Set<Integer> uids = this.collectUids(logger, values);
			this.notificationPolicy.setConfig(uids, this.getOwnUid(), false);
		}
		else {
			// Unknown operations are only logged, and the method still returns 0.
			logger.error("Invalid operation: " + operation);
		}

		return 0;
	}

	/**
	 * Looks up the provider's own package through the same resolver and falls back to -1 when it
	 * isn't found.
	 */
	public final int getOwnUid() {
		int ownUid = -1;
		final Context context = this.getContext().getApplicationContext();
		try {
			final int uid = this.uidResolver.resolveAppId(context.getPackageName());
			ownUid = uid;
		}
		catch (final NotFoundException e) {
			// Ignore
		}
		return ownUid;
	}
}
