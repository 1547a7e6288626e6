package app.wifi.vpn.prompt;

import android.app.Activity;
import android.content.Intent;

import com.velledex.cacheengine.app.SimpleBaseActivity;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.vpn.BaseVpnCacheService;
import com.velledex.cacheengine.vpn.VpnCacheService;
import com.velledex.cacheengine.vpn.VpnRunningException;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.account.ServiceDescriptor;
import app.cache.manager.ClientControl;
import app.cache.manager.PrivacyToggle;
import app.lifecycle.ServiceStarter;
import app.preferences.PreferenceService;

import org.slf4j.Logger;

public class VpnPromptHelper 
{
  
  public static Logger log = MoboLogger.INSTANCE.getLogger(VpnPromptHelper.class.getSimpleName());

  /**
   * Checks whether the VPN permission is granted, asking for it otherwise.
   * @return true if VPN already prepared
   */
  public static boolean checkVpn(Activity act, ClientControl cc, final PreferenceService prefs) 
  {
    Intent vpnIntent = null;
    try
    {
      // This uses the prompting form of prepare. If it throws, vpnIntent stays null and the VPN
      // counts as prepared.
      vpnIntent = BaseVpnCacheService.prepareVpn(act, cc.getRedirectState());
    }
    catch (VpnRunningException e)
    {
      log.error("checkVpn() error " + e);
    }

    if (vpnIntent == null) {
      log.warn("checkVpn() HASVPN true");
      prefs.putBoolean(MelvinorPreference.HASVPN, true);
      return true;
    } 
    else {
      log.warn("checkVpn() Setting HASVPN to false");
      prefs.putBoolean(MelvinorPreference.HASVPN, false);
      act.startActivityForResult(vpnIntent, 0);
      return false;
    }
  }

  /**
   * Does nothing when more than one feature is displayed. Otherwise opens the
   * provider activity if the VPN is not prepared, or starts the VPN once the
   * permission is granted.
   */
  public static void checkVpnAndStartIfNeeded(SimpleBaseActivity act, ClientControl cc, final PreferenceService prefs,
      PrivacyToggle privacyToggle, ServiceDescriptor serviceDescriptor) {
    // The check is skipped whenever more than one feature is shown.
    if (MoboConfigInstance.get().getGlobal().getFeatureUI().getNumberFeaturesDisplayed() > 1) {
      return;
    }
    // The check-only test runs first, so checkVpn here only confirms the permission and records
    // HASVPN without launching the consent screen.
    if (!WifiBoostVpnHandler.isVpnPrepared(act, cc)) {
      act.startActivity(new Intent(act, serviceDescriptor.getProviderClass()));
      act.finish();
    }
    else if (checkVpn(act, cc, prefs))
    {
      log.warn("checkVpnAndStartIfNeeded() Starting VPN");
      ServiceStarter.startServiceSafely(act, new Intent(act, VpnCacheService.class), privacyToggle, serviceDescriptor, false);
      // 111 is the same command startVpnService sends once the service is up.
      ServiceManager.sendCommand(act, 111);
    }
  }

}
