package fenranix.notify;

import app.preferences.Callback;

/**
 * The purpose of this callback is to notify the detector of blocked traffic once an
 * active test has detected it.
 */
public class NotifyAfterTestCallback implements Callback<Void>
{
	/**
	 * Runs after an active test confirms blocking and sends the notification with the values
	 * captured at construction.
	 */
	public final FenraNixDetector detector;
	public final String packageName;
	public final String appName;
	public final String domain;


	public NotifyAfterTestCallback( final FenraNixDetector detector, final String packageName, final String appName, final String domain )
	{
		this.detector = detector;
		this.packageName = packageName;
		this.appName = appName;
		this.domain = domain;
	}

	@Override
	public void callback( final Void value )
	{
		// There is no response here, so the referer check in notifyBlocked is skipped.
		detector.notifyBlocked( null, packageName, appName, domain );
	}
}
