package fenranix.notify;

import datausage.notify.AppDescriptor;

/**
 * This interface exposes a method that notifies the specified app package
 * that traffic was blocked for the specified domain and app.
 */
public interface PackageNotifier
{
	/**
	 * Notifies the named registered package about the blocked traffic described by notification.
	 */
	public void notifyPackage( final String packageName, final AppDescriptor notification );
}
