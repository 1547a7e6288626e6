package app.cache.di;

import com.melvinor.welviza.preload.ActivateMe;
import com.melvinor.welviza.preload.DataOptimizerMainScreen;
import com.melvinor.welviza.preload.DataOptimizerMainScreenImpl;
import com.melvinor.welviza.preload.EULAActivity;
import com.melvinor.welviza.preload.EulaService;
import com.melvinor.welviza.preload.PreloadServiceManager;
import com.melvinor.welviza.preload.PreloadSettings;
import com.melvinor.welviza.preload.PreloadSoftwareUpdateCheckIntentService;
import com.melvinor.welviza.preload.PreloadVpnServiceManager;
import com.melvinor.welviza.preload.SendSupportRequestActivity;
import com.melvinor.welviza.preload.smf.PubSubLicenseRefreshService;
import com.melvinor.welviza.preload.smf.PubSubNotificationReceiver;
import com.melvinor.sprint.valrovo.wifisecurity.PreloadValroVoSettings;
import com.velledex.cacheengine.vpn.BaseVpnCacheService;
import com.velledex.cacheengine.vpn.VpnPromptActivity;
import com.velledex.cacheengine.vpn.VpnSetupWizardActivity;

import app.di.AppSubcomponent;
import app.di.AppModule;

import dagger.Component;

import javax.inject.Singleton;

/**
 * Singleton scope means anything scoped here lives as long as this component instance, so one
 * component should be built per process.
 */
@Singleton
@Component(
    modules = {
      AppModule.class,
      PreloadModule.class
    }
)
public interface PreloadComponent extends AppSubcomponent {
  // Members-injection entry points; each target must have its injected fields or methods visible
  // to the generated code.
  void injectSoftwareUpdateCheck(PreloadSoftwareUpdateCheckIntentService softwareUpdateChkSvc);

  void injectEulaService(EulaService eulaService_p1);

  void injectVpnPrompt(VpnPromptActivity vpnPromptSvc);

  void injectVpnServiceManager(PreloadVpnServiceManager vpnServiceMgr);

  void injectValroVoSettings(PreloadValroVoSettings valroVoSettings);

  void injectSupportRequest(SendSupportRequestActivity sendSupportReqSvc);

  void injectOptimizerScreen(DataOptimizerMainScreen dataOptimizerScreen);

  void injectActivateMe(ActivateMe activationSvc);

  void injectServiceManager(PreloadServiceManager serviceMgr);

  void injectVpnCacheService(BaseVpnCacheService vpnCacheSvc);

  void injectEulaActivity(EULAActivity activity);

  void injectOptimizerScreenImpl(DataOptimizerMainScreenImpl screen);

  void injectVpnSetupWizard(VpnSetupWizardActivity setupWizard);

  // Takes the wifisecurity package type, which is a different class from the
  // PreloadValroVoSettings injected above despite the shared simple name.
  void injectWifiSecuritySettings(com.melvinor.welviza.preload.wifisecurity.PreloadValroVoSettings valroVoSettings);

  void injectPubSubReceiver(PubSubNotificationReceiver pubSubNotificationReceiver);

  void injectLicenseRefresh(PubSubLicenseRefreshService pubsubLicenseRefreshSvc);

  void injectPreloadSettings(PreloadSettings settings);
}
