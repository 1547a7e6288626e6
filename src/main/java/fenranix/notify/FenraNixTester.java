package fenranix.notify;

import com.velledex.common.config.FenraNixDetectionConfig;

import app.preferences.Callback;

/**
 * An injectable interface that defines the behavior required to run a test of
 * blocked traffic, and invoke the specified callback when blocked traffic is
 * detected.
 */
public interface FenraNixTester
{
	/**
	 * Implementations invoke callback only when the test detects blocked traffic and may return
	 * before the test completes.
	 */
	void runTest( final String packageName,
			      final String appName,
			      final String domain,
			      final FenraNixDetectionConfig config,
			      final Callback<?> callback );
}
