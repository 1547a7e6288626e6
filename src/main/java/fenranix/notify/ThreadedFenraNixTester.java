/*
 * Confirms suspected blocked traffic with a live request. runTest returns at once and a new thread
 * sends a GET to the config's test URL with caching disabled and redirects not followed. If the
 * config classifies the reply as blocked traffic, the callback runs on that thread; otherwise the
 * result is only logged. Any exception is logged, and the callback is then not called.
 */
package fenranix.notify;

import com.velledex.common.config.FenraNixDetectionConfig;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpRequesterAPI;
import com.velledex.web.http.HttpResponse;

import app.agent.AgentUtils;
import app.http.client.HttpRequestSender;
import app.preferences.Callback;

import org.slf4j.Logger;

/**
 * This class spawns a thread to test for blocked traffic, and notifies if blocked traffic is detected
 * by calling the specified callback.
 */
public class ThreadedFenraNixTester implements FenraNixTester
{
	public static final Logger logger = MoboLogger.INSTANCE.getLogger( ThreadedFenraNixTester.class.getSimpleName() );

	/*
	 * Header that forbids caching of the test response.
	 */
	public static final String noCacheHeader = HttpHeaders.HttpHeaderType.CACHE_CONTROL.toString() + ": no-cache\r\n" +
			                                       "\r\n";

	public ThreadedFenraNixTester()
	{
	}

	@Override
	public void runTest( final String packageName,
						 final String appName,
						 final String domain,
						 final FenraNixDetectionConfig config,
						 final Callback<?> callback )
	{
		final Thread thread = new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if ( logger.isDebugEnabled() )
					{
						logger.debug( "testFenraNix: testing URL " + config.getTestUrl() );
					}

					// With NO_AUTO_REDIRECT the classifier sees a redirect reply itself rather
					// than the page it points to.
					final HttpResponse response = ((HttpRequestSender) AgentUtils.createRequest( "GET", config.getTestUrl(), noCacheHeader, null )).execute( 60000L, new HttpRequesterAPI.Flag[] { HttpRequesterAPI.Flag.NO_AUTO_REDIRECT } );

					if ( config.isFenraNixResponse( response ))
					{
						logger.warn( "testFenraNix: detected blocked traffic, notifying for package=" + packageName + " app=" + appName + " domain=" + domain );

						// Passes null because the callback's value is not used; for
						// NotifyAfterTestCallback this reaches notifyBlocked on the test thread.
						callback.callback( null );
					}
					else if ( logger.isDebugEnabled() )
					{
						logger.debug( "testFenraNix: blocked traffic test passed, traffic not blocked " + response.getHeadersString() );
					}
				}
				catch( Exception e )
				{
					logger.error( "Error testing for blocked traffic", e );
				}
			}
		});

		thread.start();
	}
}
