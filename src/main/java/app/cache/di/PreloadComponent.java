/*
 * Declares the singleton-scoped Dagger component that combines AppModule and PreloadModule and
 * inherits the methods of AppSubcomponent. Each method here is a members-injection entry point:
 * Dagger generates code that fills the injectable fields and methods of the object passed in. The
 * matching method must be called before that object uses any injected member; otherwise those
 * members stay null.
 */
package app.cache.di;

import com.melvinor.welviza.preload.DataOptimizerMainScreen;

import app.di.AppSubcomponent;
import app.di.AppModule;

import dagger.Component;

import javax.inject.Singleton;
import com.melvinor.welviza.preload.SendSupportRequestActivity;
import com.melvinor.welviza.preload.smf.PubSubLicenseRefreshService;
import com.melvinor.welviza.preload.smf.PubSubNotificationReceiver;
import com.melvinor.sprint.valrovo.wifisecurity.PreloadValroVoSettings;
import com.melvinor.welviza.preload.PreloadSoftwareUpdateCheckIntentService;
import com.melvinor.welviza.preload.DataOptimizerMainScreenImpl;
import com.melvinor.welviza.preload.PreloadSettings;
import com.velledex.cacheengine.vpn.VpnPromptActivity;
import com.velledex.cacheengine.vpn.BaseVpnCacheService;
import com.velledex.cacheengine.vpn.VpnSetupWizardActivity;
import com.melvinor.welviza.preload.EulaService;
import com.melvinor.welviza.preload.PreloadVpnServiceManager;
import com.melvinor.welviza.preload.ActivateMe;
import com.melvinor.welviza.preload.PreloadServiceManager;
import com.melvinor.welviza.preload.EULAActivity;

@Singleton
@Component(
    modules = {
      AppModule.class,
      PreloadModule.class
    }
)
public interface PreloadComponent extends AppSubcomponent {
  void injectOptimizerScreen(DataOptimizerMainScreen dataOptimizerScreen);

  void injectSupportRequest(SendSupportRequestActivity sendSupportReqSvc);

  void injectPubSubReceiver(PubSubNotificationReceiver pubSubNotificationReceiver);

  void injectLicenseRefresh(PubSubLicenseRefreshService pubsubLicenseRefreshSvc);

  void injectValroVoSettings(PreloadValroVoSettings valroVoSettings);

  void injectSoftwareUpdateCheck(PreloadSoftwareUpdateCheckIntentService softwareUpdateChkSvc);

  void injectOptimizerScreenImpl(DataOptimizerMainScreenImpl screen);

  void injectPreloadSettings(PreloadSettings settings);

  void injectVpnPrompt(VpnPromptActivity vpnPromptSvc);

  // Members injection is done for the declared type, so only the @Inject members visible on
  // BaseVpnCacheService and its supertypes are filled, not those added by a subclass.
  void injectVpnCacheService(BaseVpnCacheService vpnCacheSvc);

  void injectVpnSetupWizard(VpnSetupWizardActivity setupWizard);

  // Takes the wifisecurity package type, which is a different class from the
  // PreloadValroVoSettings injected above despite the shared simple name.
  void injectWifiSecuritySettings(com.melvinor.welviza.preload.wifisecurity.PreloadValroVoSettings valroVoSettings);

  void injectEulaService(EulaService eulaService_p1);

  void injectVpnServiceManager(PreloadVpnServiceManager vpnServiceMgr);

  void injectActivateMe(ActivateMe activationSvc);

  void injectServiceManager(PreloadServiceManager serviceMgr);

  void injectEulaActivity(EULAActivity activity);
}
