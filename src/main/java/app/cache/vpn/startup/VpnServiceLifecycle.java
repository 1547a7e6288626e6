/*
 * Contract with two calls: handling a service start command, which returns the Service start mode,
 * and starting.
 */
package app.cache.vpn.startup;

import android.content.Intent;

public interface VpnServiceLifecycle {

  int handleStartCommand(Intent intent, int flags, int startId);

  void start();

}
