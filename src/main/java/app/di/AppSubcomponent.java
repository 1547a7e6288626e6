package app.di;

import com.velledex.cacheengine.preference.DnsPreference;
import com.velledex.cacheengine.preference.VersionDialogPreference;
import com.velledex.cacheengine.app.trial.SimpleIconTextActivity;
import com.velledex.cacheengine.app.blacklist.DomainBlacklistDialogActivity;
import com.velledex.cacheengine.app.datasaver.SimpleDataSaversPreferenceFragment;
import com.velledex.cacheengine.app.wifiboost.SimpleWifiBoostPreferenceFragment;
import com.velledex.cacheengine.app.misc.SettingsActivity;
import com.velledex.cacheengine.ui.mitm.MITMWarningActivity;

import app.wifisecurity.ui.WebViewFragment;

import dagger.Subcomponent;

import javax.inject.Singleton;
import app.daltavel.DaltaVelDialog;
import com.velledex.cacheengine.app.wifisecurity.DoNotWarnListActivity;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;
import com.velledex.cacheengine.app.wifisecurity.UnsecuredWifiNetworkActivity;
import com.velledex.cacheengine.app.safeweb.SimpleSafeWebPreferenceFragment;
import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.app.misc.ManageSpaceActivity;
import com.velledex.cacheengine.app.misc.SendSupportRequestActivity;

@Subcomponent(modules = {AppModule.class })
@Singleton
public interface AppSubcomponent extends AppSubcomponent2 {
  void injectVersionDialogPreference(VersionDialogPreference preference);

  void injectDnsPreference(DnsPreference preference);

  void injectSimpleIconTextActivity(SimpleIconTextActivity activity);

  void injectDomainBlacklistDialogActivity(DomainBlacklistDialogActivity activity);

  void injectSimpleDataSaversPreferenceFragment(SimpleDataSaversPreferenceFragment holder);

  void injectSimpleWifiBoostPreferenceFragment(SimpleWifiBoostPreferenceFragment holder);

  void injectSettingsActivity(SettingsActivity settingsActivity);

  void injectWebViewFragment(WebViewFragment target);

  void injectMITMWarningActivity(MITMWarningActivity activity);

  // Matched by the DaltaVelDialog parameter type; the method name plays no part in which fields
  // are filled.
  void injectStatusTarget(DaltaVelDialog target);

  void injectDoNotWarnListActivity(DoNotWarnListActivity activity);

  void injectSubscriptionsActivity(SubscriptionsActivity subscriptionsActivity);

  void injectUnsecuredWifiNetworkActivity(UnsecuredWifiNetworkActivity fragment);

  void injectSimpleSafeWebPreferenceFragment(SimpleSafeWebPreferenceFragment preferenceFragment);

  void injectHelpActivity(HelpActivity helpActivity);

  void injectManageSpaceActivity(ManageSpaceActivity activity);

  void injectSendSupportRequestActivity(SendSupportRequestActivity sendSupportRequestActivity);
}
