/*
 * Runnable that polls for MMC registration once per second for up to 10 seconds, then ends the
 * handler's foreground state whether or not registration happened.
 */
package app.cache.vpn.startup;

/**
 * Waits for registration.
 */
public final class RegistrationWaiter implements Runnable {

  public final VpnStartupHandler service;

  public RegistrationWaiter(VpnStartupHandler service) {
    this.service = service;
  }

  @Override
  public final void run() {
    long time = 0;
    // With POLL_INTERVAL_MS at 1000, time reaches 10000 after ten sleeps.
    while (time < 10000 && !service.isMmcRegistered()) {
      try {
        Thread.sleep(VpnStartupHandler.POLL_INTERVAL_MS);
      } catch (InterruptedException ignore) {
      }
      time += VpnStartupHandler.POLL_INTERVAL_MS;
    }
    service.stopForegroundService();
  }

}
