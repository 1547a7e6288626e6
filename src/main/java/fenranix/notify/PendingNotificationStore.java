/*
 * Keeps outstanding blocked-traffic notifications as a set of string keys in preferences, so they
 * survive beyond this object. Every change reads the stored set into a fresh HashSet, edits the
 * copy and writes it back only when something changed, all under one lock. addPending and
 * isPending build keys with notificationKey, while acknowledge uses acknowledgementKey, so a
 * notification stays pending until an acknowledgement yields the same string.
 */
package fenranix.notify;

import app.http.headers.UrlMatcher;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.PreferenceService;
import datausage.notify.AppDescriptor;
import datausage.notify.PackageDomain;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashSet;

import org.slf4j.Logger;

/**
 * This class maintains a collection of "pending" blocked traffic notifications. We don't send to
 * the same package/domain more than once, until that pending notification is acknowledged.
 */
public class PendingNotificationStore implements PendingNotifications
{
	public static final Logger logger = MoboLogger.INSTANCE.getLogger( PendingNotificationStore.class.getSimpleName() );

	/**
	 * The platform default charset is used for URLEncoder, so keys built under one default stay
	 * comparable only while that default stays the same.
	 */
	public final static String charsetName = Charset.defaultCharset().name();

	/**
	 * Serialises this instance's read-modify-write steps so two concurrent adds or removes cannot
	 * overwrite each other's change.
	 */
	public final Object lock = new Object();
	public final PreferenceService preferences;


	public PendingNotificationStore( final PreferenceService preferences )
	{
		this.preferences = preferences;
	}

	@Override
	public void clearPending()
	{
		synchronized ( lock )
		{
			preferences.putStringSet( MelvinorPreference.BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS, new HashSet<String>() );
		}

		logger.warn( "Cleared all pending notifications" );
	}

	@Override
	public boolean hasPending()
	{
		boolean havePendingNotifications;

		synchronized ( lock )
		{
			havePendingNotifications = !preferences.getStringSet( MelvinorPreference.BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS ).isEmpty();
		}

		if ( logger.isDebugEnabled() )
		{
			logger.debug( "havePendingNotifications=" + havePendingNotifications );
		}

		return havePendingNotifications;
	}

	@Override
	public void acknowledge( final PackageDomain notification )
	{
		boolean removed = false;

		// The copy is edited, never the set returned by preferences.
		final HashSet<String> pending = new HashSet<String>();

		synchronized ( lock )
		{
			pending.addAll( preferences.getStringSet( MelvinorPreference.BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS ));
			// Succeeds only on an exact key match; otherwise nothing is written.
			removed = pending.remove( acknowledgementKey( notification ));

			if ( removed )
			{
				preferences.putStringSet( MelvinorPreference.BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS, pending );
			}
		}

		logger.warn( "acknowledgeNotification: acknowledgement=" + notification.toString() + " removed=" + removed );
	}

	@Override
	public boolean isPending( final AppDescriptor notification )
	{
		boolean isPending;

		synchronized ( lock )
		{
			isPending = preferences.getStringSet( MelvinorPreference.BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS ).contains( notificationKey( notification ));
		}

		logger.warn( "isNotificationPending: notification=" + notification + " isPending=" + isPending );

		return isPending;
	}

	@Override
	public void addPending( final AppDescriptor notification )
	{
		boolean added = false;

		final HashSet<String> pending = new HashSet<String>();

		synchronized ( lock )
		{
			pending.addAll( preferences.getStringSet( MelvinorPreference.BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS ));
			// A duplicate key leaves added false and skips the write.
			added = pending.add( notificationKey( notification ));

			if ( added )
			{
				preferences.putStringSet( MelvinorPreference.BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS, pending );
			}
		}

		logger.warn( "addPendingNotification: notification=" + notification.toString() + " added=" + added );
	}

	/**
	 * Rejects a null or empty package or domain with IllegalArgumentException, reduces the domain
	 * to its base domain, then trims, lowercases and URL-encodes both parts and joins them as
	 * domain&package. Encoding turns any "&" inside a part into %26, so the separator stays
	 * unambiguous.
	 */
	public final String notificationKey( final AppDescriptor notification )
	{
		final String packageName = notification.packageName;
		final String domain = notification.domain;

		if ( packageName == null ||
			   packageName.isEmpty() ||
			   domain == null ||
			   domain.isEmpty() )
		{
			throw new IllegalArgumentException( "Invalid arguments: packageName=" + packageName + " domain=" + domain );
		}

		String key = UrlMatcher.getBaseDomain( domain );

		try
		{
			key = URLEncoder.encode( key.trim().toLowerCase(), charsetName ) + "&" + URLEncoder.encode( packageName.trim().toLowerCase(), charsetName );
		} catch( UnsupportedEncodingException e )
		{
			logger.warn( "Error encoding string " + e.getMessage() );

			key = packageName + "&" + key;
		}

		return key;
	}

	/**
	 * Uses the same trimming, lowercasing, encoding and domain&package order as notificationKey,
	 * but takes the domain as given without base-domain reduction and performs no null or empty
	 * check.
	 */
	public final String acknowledgementKey( final PackageDomain notification )
	{
		try
		{
			return URLEncoder.encode( notification.domain.trim().toLowerCase(), charsetName ) + "&" + URLEncoder.encode( notification.packageName.trim().toLowerCase(), charsetName );
		} catch( UnsupportedEncodingException e )
		{
			logger.warn( "Error encoding string " + e.getMessage() );
		}

		return notification.packageName + "&" + notification.domain;
	}
}
