/*
 * Makes the ProxyManager controller a ProxyTestHandler named "ProxyManagerSvc".
 */
package com.velledex.cacheengine.manager;

import app.cache.manager.HeartbeatService;
import app.cache.manager.ProxyTestHandler;

public class VpnProxyManager extends ProxyManager {

    @Override
    public HeartbeatService createController() {
        return new ProxyTestHandler("ProxyManagerSvc");
    }
}
