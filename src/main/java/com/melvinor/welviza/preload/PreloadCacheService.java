package com.melvinor.welviza.preload;

import com.velledex.cacheengine.CacheService;
import com.velledex.cacheengine.app.wifisecurity.ValroVoDownNotificationActivity;

/**
 * The preload flavour's proxy-mode service (CacheServiceConfig picks it when proxyMode is set); the
 * secure-Wi-Fi-down screen is the one that command 401 opens.
 */
public class PreloadCacheService extends CacheService {

    @Override
    public Class<?> getValroVoActivityClass() {
        return ValroVoDownNotificationActivity.class;
    }
}
