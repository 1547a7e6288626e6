package fenranix.notify;

import datausage.notify.AppDescriptor;
import datausage.notify.PackageDomain;

/**
 * This interface tracks outstanding blocked traffic notifications and their corresponding acknowledgements.
 */
public interface PendingNotifications
{
	/**
	 * Tracks notifications that were sent but not yet acknowledged, so one package and domain pair
	 * is not notified twice.
	 */
	public void clearPending();
	public boolean hasPending();
	public void acknowledge( final PackageDomain domain );
	public boolean isPending( final AppDescriptor notification );
	public void addPending( final AppDescriptor notification );
}
