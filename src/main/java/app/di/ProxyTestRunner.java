/*
 * Launches a DcpTestThread whenever onResult fires, handing it the six collaborators captured at
 * construction together with the caller's start flag and string callback. The manual flag picks
 * how it runs: true calls start, false calls run directly, so the caller blocks until the test
 * completes. The AppModule argument is not stored.
 */
package app.di;

import com.velledex.common.config.DataCompressionProxyManager;

import app.cache.config.ConnectionStateManager;
import app.cache.manager.ResultCallback;
import app.network.captiveprobe.DcpAddressState;
import app.network.captiveprobe.DcpTestCallback;
import app.network.captiveprobe.DcpTestThread;
import app.preferences.Callback;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;

public class ProxyTestRunner implements ResultCallback {

    public final DataCompressionProxyManager proxyManager;
    public final ConnectionStateManager settings;
    public final PreferenceService api;
    public final DcpAddressState status;
    public final DcpTestCallback registry;
    public final NetworkPolicy compressionSettings;

    public ProxyTestRunner(
            AppModule appModule,
            ConnectionStateManager settings, PreferenceService api, DcpAddressState status,
            DcpTestCallback registry, DataCompressionProxyManager proxyManager,
            NetworkPolicy compressionSettings
    ) {
        this.settings = settings;
        this.api = api;
        this.status = status;
        this.registry = registry;
        this.proxyManager = proxyManager;
        this.compressionSettings = compressionSettings;
    }

    /**
     * startImmediately is forwarded to the task unchanged; only manual changes how it executes.
     */
    @Override
    public void onResult(
            boolean startImmediately,
            Callback<String> callback,
            boolean manual
    ) {
        // Each call builds its own task, so overlapping results produce separate tests that share
        // the same status, registry and settings objects.
        DcpTestThread task = new DcpTestThread(
                settings, api, status, registry, proxyManager, compressionSettings, startImmediately, callback
        );
        // Either on its own thread or on the caller's
        if (manual) task.start();
        else task.run();
    }

}
