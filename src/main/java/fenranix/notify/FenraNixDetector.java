/*
 * Watches network events for one app at a time. When a response or exception matches the
 * blocked-traffic rules in the current config, it notifies every registered package. onEvent
 * records whether the uid passes the filter and stores the package, app and domain; onResponse and
 * the exception handlers then report against those stored values. onConfigUpdate must run before
 * any call that reads config. For an exception with nothing pending, an active test runs first and
 * reaches notifyBlocked through its callback, and the pending store stops a repeat notification
 * for the same package and domain.
 */
package fenranix.notify;

import com.velledex.common.config.FenraNixDetectionConfig;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpResponse;

import app.cache.manager.EventNotificationRegistry;
import app.cache.manager.NetworkEventListener;
import datausage.notify.AppDescriptor;

import java.net.MalformedURLException;
import java.net.SocketAddress;
import java.net.URL;

import org.slf4j.Logger;

/**
 * This class inspects HTTP responses and errors and notifies registered packages that a
 * blocked traffic event has been witnessed.
 */
public class FenraNixDetector implements NetworkEventListener
{
	public static final Logger logger = MoboLogger.INSTANCE.getLogger( FenraNixDetector.class.getSimpleName() );

	public final EventNotificationRegistry packageProvider;
	public final PackageNotifier notifier;
	public final PendingNotifications pendingStore;
	public final FenraNixTester tester;
	public final UidFilterPolicy uidFilter;

	/**
	 * Set by onConfigUpdate; other methods dereference it and fail before that is called.
	 */
	public FenraNixDetectionConfig config;

	/**
	 * Kept from onToggle and passed to config.isFenraNixException, so whether an exception counts
	 * as blocked traffic can depend on connectivity.
	 */
	public boolean networkConnected = false;
	public boolean ignoredApp = false;

	public String packageName;
	public String appName;
	public String domain;


	public FenraNixDetector( final EventNotificationRegistry packageProvider,
			                           final PendingNotifications pendingStore,
			                           final PackageNotifier notifier,
			                           final FenraNixTester tester,
			                           final UidFilterPolicy uidFilter )
	{
		this.packageProvider = packageProvider;
		this.pendingStore = pendingStore;
		this.notifier = notifier;
		this.uidFilter = uidFilter;
		this.tester = tester;
	}

	@Override
	public void onEvent( final int uid, final String packageName, final String appName, final String domain )
	{
		ignoredApp = false;

		if ( !uidFilter.isCandidate( uid ))
		{
			if ( logger.isDebugEnabled() )
			{
				logger.debug( "Ignored app: " + packageName );
			}

			// The flag becomes true here and is cleared at the start of each event, so only the
			// ignored app stays ignored.
			ignoredApp = true;
		}

		// These are stored even for an ignored app, and later response and exception callbacks use
		// whichever event came last.
		this.packageName = packageName;
		this.appName = appName;
		this.domain = domain;

		if ( config.isEnabled() )
		{
			if ( logger.isDebugEnabled() )
			{
				logger.debug( "inspectionEnabled=true packageName=" + packageName + " appName=" + appName + " domain=" + domain + " ignoredApp=" + ignoredApp );
			}
		}
	}

	@Override
	public void onToggle( final boolean connected )
	{
		this.networkConnected = connected;
	}

	@Override
	public boolean isActive()
	{
		return isEnabled();
	}

	public final boolean isEnabled()
	{
		// True only when inspection is enabled and the uid of the most recent event passed the
		// filter; every detection path checks this first.
		return config.isEnabled() && !ignoredApp;
	}

	@Override
	public void onConfigUpdate( final FenraNixDetectionConfig config )
	{
		this.config = config;

		if ( logger.isDebugEnabled() )
		{
			logger.debug( "initialize: inspectionEnabled=" + this.config.isEnabled() );
		}

		// Resets the filter result so a new config does not stay suppressed by the last event's
		// uid.
		ignoredApp = false;
	}

	@Override
	public void onResponse( final HttpResponse response )
	{
		if ( isEnabled() && config.isFenraNixResponse( response ))
		{
			if ( logger.isDebugEnabled() )
			{
				logger.debug( "Blocked traffic response: " + response.getHeadersString() );
			}

			notifyBlocked( response, packageName, appName, domain );
		}
	}

	@Override
	public void onConnectFailed( final SocketAddress address, final Exception exception )
	{
		handleException( exception );
	}

	@Override
	public void onError( final Exception exception )
	{
		handleException( exception );
	}

	@Override
	public void onException( final Exception exception )
	{
		handleException( exception );
	}

	public final void handleException( final Exception exception )
	{
		if ( isEnabled() && config.isFenraNixException( networkConnected, exception ))
		{
			if ( logger.isDebugEnabled() )
			{
				logger.debug( "Blocked traffic exception: " + exception.toString() );
			}

			// An exception may be a false positive, so while nothing is pending,
			// confirm with an active test before notifying
			if ( !pendingStore.hasPending() )
			{
				// The callback captures the current package, app and domain, so a later onEvent
				// that overwrites the fields does not change what the test reports.
				tester.runTest( packageName, appName, domain, config, new NotifyAfterTestCallback( this, packageName, appName, domain ));
			}
			else
			{
				// With a notification already pending, the test is skipped and notifyBlocked runs
				// directly, where its own pending check still drops exact duplicates.
				notifyBlocked( null, packageName, appName, domain );
			}
		}
	}

	public final boolean isRefererBlocked( final HttpResponse response )
	{
		if ( response != null &&
			   response.getHeaders() != null )
		{
			final String refererUrlString = response.getHeaders().getValue( HttpHeaders.HttpHeaderType.REFERER );

			if ( refererUrlString != null )
			{
				try
				{
					final URL refererUrl = new URL( refererUrlString );
					final AppDescriptor refererNotification =  new AppDescriptor( packageName, appName, refererUrl.getHost() );

					return pendingStore.isPending( refererNotification );
				}
				catch( final MalformedURLException e )
				{
					// Ignore, the header holds no valid URL
				}
				catch( final IllegalArgumentException e )
				{
					// Raised when the stored package name or the Referer host is null or empty,
					// because the pending store rejects such keys.
					logger.warn( "Invalid notification " + e.getMessage() );
				}
			}
		}

		return false;
	}

	public final void notifyBlocked( final HttpResponse response, final String packageName, final String appName, final String domain )
	{
		try
		{
			final AppDescriptor notification = new AppDescriptor( packageName, appName, domain );

			// On the exception path the response is null, so only the exact package and domain
			// pair is checked.
			if ( pendingStore.isPending( notification ) ||
					 isRefererBlocked( response ))
			{
				logger.warn( "Skipping notification, already pending, notification=" + notification.toString() );
			}
			else
			{
				// Marked pending before any package is notified, so an event arriving during the
				// loop finds it and is skipped.
				pendingStore.addPending( notification );

				for ( final String processPackageName : packageProvider.getRegisteredPackages() )
				{
					notifier.notifyPackage( processPackageName, notification );
				}
			}
		}
		catch( final IllegalArgumentException e )
		{
			// An empty or null package or domain reaches here, and no package is notified.
			logger.error( "Invalid notification: " + e.getMessage() );
		}
	}
}
