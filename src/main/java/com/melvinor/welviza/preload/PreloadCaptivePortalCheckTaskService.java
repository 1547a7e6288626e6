package com.melvinor.welviza.preload;

import com.velledex.cacheengine.manager.CaptivePortalCheckTaskService;

/**
 * The preload flavour's captive-portal check (CacheServiceConfig.getConfigClass() names it); the
 * check itself is the base service's.
 */
public class PreloadCaptivePortalCheckTaskService extends CaptivePortalCheckTaskService {
}
