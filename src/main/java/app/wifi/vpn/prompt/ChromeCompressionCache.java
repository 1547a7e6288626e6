/*
 * Settings fragment whose Chrome data-compression proxy caching flag comes from the global config,
 * and which always reports DNS support.
 */
package app.wifi.vpn.prompt;

import com.velledex.common.config.MoboConfigInstance;

import app.daltavel.SettingsFragment;

public class ChromeCompressionCache extends SettingsFragment
{

  @Override
  public boolean hasChromeDcpCaching()
  {
    return MoboConfigInstance.get().getGlobal().isEnableChromeDataCompressionProxyCaching();
  }

  @Override
  public boolean hasDnsSupport()
  {
    return true;
  }
}
