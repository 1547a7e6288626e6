/*
 * Delays a bonding-pause teardown on a worker thread. It sleeps for the configured reevaluate wait
 * and asks the controller's reevaluator whether to keep deferring. It repeats until deferral ends
 * or the maximum wait is exceeded. Unless the controller is paused, it then passes the stored
 * request's session and reason to the VPN service's teardown. Finally it clears the controller's
 * thread reference.
 */
package app.cache.manager;

import com.velledex.cacheengine.vpn.BaseVpnCacheService;
import com.velledex.common.config.GlobalConfig;

import app.preferences.Assertions;

public class TeardownDelayTask implements java.lang.Runnable {
    public final app.cache.manager.BondingPauseController service;
    public final com.velledex.common.config.GlobalConfig.VpnConfig config;
    public final app.cache.manager.BondingPauseController.PauseState.PauseResult request;

    public TeardownDelayTask(app.cache.manager.BondingPauseController service, com.velledex.common.config.GlobalConfig.VpnConfig config, app.cache.manager.BondingPauseController.PauseState.PauseResult request) {
        this.service = service;
        this.config = config;
        this.request = request;
    }

    @java.lang.Override
    public void run() {
        try {
            long startTime = System.currentTimeMillis();
            while (true) {
                java.lang.Thread.sleep(config.getBondingPauseReevaluateWaitMS());
                boolean defer = service.reevaluator.func(null).booleanValue();
                long waitTime = System.currentTimeMillis() - startTime;
                // Elapsed time is measured after each sleep and reevaluation. With a 1000 ms wait
                // and a 5000 ms maximum, the loop ends at the first check past 5000 ms, around the
                // sixth, even if defer stays true.
                if (!defer || (waitTime > config.getBondingPauseMaxWaitMS())) {
                    break;
                } else {
                    service.logger.info("Delaying teardown: defer={} delayed={}", defer, waitTime);
                }
            }
            service.logger.warn("Delayed teardown, trying again");
        } catch (InterruptedException e) {
            service.logger.warn("Delayed teardown interrupted, running now");
        }
        boolean paused;
        // Reading under the controller's lock means a pause set from another thread is seen here.
        synchronized (service.lock) {
            paused = service.paused;
        }
        if (!paused) {
            // The bonding session is the VPN service's teardown handler, which only accepts its own requests
            BaseVpnCacheService.BondingPauseSupport.SessionTeardown session = (BaseVpnCacheService.BondingPauseSupport.SessionTeardown) service.bondingSession;
            boolean isTeardownRequest = request instanceof BaseVpnCacheService.TeardownRequest;
            Assertions.check(isTeardownRequest);
            if (isTeardownRequest) {
                BaseVpnCacheService.TeardownRequest teardownRequest = (BaseVpnCacheService.TeardownRequest) request;
                session.service.teardown(teardownRequest.session, teardownRequest.reason);
            }
        }
        // Runs on every path, including when the controller is paused.
        service.thread = null;
    }
}
