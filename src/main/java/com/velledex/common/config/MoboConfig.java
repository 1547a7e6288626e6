/*
 * Root configuration object holding the app, auth, proxy, global and localized-text sections.
 * Lookups scan the app and auth arrays in order and throw NotFoundException when nothing matches.
 * The default app and the proxy are filled in lazily on first access. validate() checks the
 * sections in a fixed order and enforces the non-empty app list that getDefaultApp() and the app
 * lookups assume.
 */
package com.velledex.common.config;

import com.velledex.utilities.exceptions.NotFoundException;

import app.preferences.StringUtils;
import app.preferences.SurveyManager;

public class MoboConfig implements MoboConfigBase {
   private static final long serialVersionUID = -1610030955580478174L;
   private static final Class<?>[] unused = {CacheConfig.class, CacheGetConfig.class, AppConfigId.class,
         ProxyConfig.class, SimRestrictionConfig.class, MoboAccountInfo.class, AccountInfoConfig.class,
         SurveyManager.class, BandwidthManagementConfig.class, DnsConfig.class, DnsProtocolConfig.class,
         DnsConfig.DnsMethods.class, BillingConfig.class, LocalizedTextConfig.class,
         BrandingConfig.StatusBarTextColor.class};
   private AppConfig[] apps;
   private AuthConfig[] auths;
   private ProxyConfig proxy;
   private GlobalConfig global;
   private LocalizedTextConfig localizedText;
   private static final String DEFAULT_APPNAME;
   private AppConfig defaultApp;
   private static String currentVersion;

   static {
      DEFAULT_APPNAME = AppConfig.AppConfigName.GENERIC.getName();
      currentVersion = "0.0.0.0";
   }

   public MoboConfig() {
      this.localizedText = new LocalizedTextConfig();
   }

   public static String getCurrentVersion() {
      return currentVersion;
   }

   public static void setCurrentVersion(String version) {
      currentVersion = version;
   }

   /**
    * Uses the same matching as getApp(). "*" matches any name, so the result is true whenever at
    * least one app exists; any other name is tested against each app name with
    * StringUtils.matches.
    */
   public boolean existsAppType(String appName) {
      AppConfig[] appConfigs = this.getApps();
      int count = appConfigs.length;

      for(int i = 0; i < count; ++i) {
         AppConfig app = appConfigs[i];
         if ("*".equals(appName) || StringUtils.matches(appName, app.getName())) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns the first matching app in array order; with "*" that is always the first element of
    * apps.
    */
   public AppConfig getApp(String appName) throws NotFoundException {
      AppConfig[] appConfigs = this.getApps();
      int count = appConfigs.length;

      for(int i = 0; i < count; ++i) {
         AppConfig app = appConfigs[i];
         if ("*".equals(appName) || StringUtils.matches(appName, app.getName())) {
            return app;
         }
      }

      throw new NotFoundException("App config not found: " + appName);
   }

   public AppConfig[] getApps() {
      return this.apps;
   }

   /**
    * Name comparison ignores case, e.g. "sso" finds an auth named "SSO"; the first match in array
    * order wins.
    */
   public AuthConfig getAuthByName(String name) throws NotFoundException {
      AuthConfig[] authConfigs = this.auths;
      int count = authConfigs.length;

      for(int i = 0; i < count; ++i) {
         AuthConfig authConfig = authConfigs[i];
         if (authConfig.getName().equalsIgnoreCase(name)) {
            return authConfig;
         }
      }

      throw new NotFoundException("No auth config matches name: " + name);
   }

   /**
    * Each auth's form-auth settings decide whether the URL is its login URL, and the first auth
    * that claims it is returned.
    */
   public AuthConfig getAuthByUrl(String url) throws NotFoundException {
      AuthConfig[] authConfigs = this.auths;
      int count = authConfigs.length;

      for(int i = 0; i < count; ++i) {
         AuthConfig authConfig = authConfigs[i];
         if (authConfig.getFormAuth().isLoginUrl(url)) {
            return authConfig;
         }
      }

      throw new NotFoundException("No auth config matches URL: " + url);
   }

   public AuthConfig[] getAuths() {
      return this.auths;
   }

   /**
    * Resolved once and then cached: the app matching the generic default name, or the first app
    * when none matches. Later setApps() calls do not clear the cache. Synchronized so that only
    * one thread fills it.
    */
   public synchronized AppConfig getDefaultApp() {
      if (this.defaultApp == null) {
         try {
            this.defaultApp = this.getApp(DEFAULT_APPNAME);
         } catch (NotFoundException e) {
            this.defaultApp = this.apps[0];
         }
      }

      return this.defaultApp;
   }

   public GlobalConfig getGlobal() {
      return this.global;
   }

   public LocalizedTextConfig getLocalizedText() {
      return this.localizedText;
   }

   /**
    * Creates an empty ProxyConfig when none was configured, so callers never receive null.
    */
   public ProxyConfig getProxy() {
      if (this.proxy == null) {
         this.proxy = new ProxyConfig();
      }

      return this.proxy;
   }

   public void setApps(AppConfig[] apps) {
      this.apps = apps;
   }

   public void setAuths(AuthConfig[] auths) {
      this.auths = auths;
   }

   public void setGlobal(GlobalConfig global) {
      this.global = global;
   }

   public void setLocalizedText(LocalizedTextConfig localizedText) {
      this.localizedText = localizedText;
   }

   public void setProxy(ProxyConfig proxy) {
      this.proxy = proxy;
   }

   @Override
   public void validate() {
      this.global.validate();
      // At least one app is required. Auths are optional and are validated only when present.
      if (this.apps == null || this.apps.length == 0) {
         throw new IllegalArgumentException("No apps configured");
      }

      AppConfig[] appConfigs = this.apps;
      int count = appConfigs.length;

      int i;
      for(i = 0; i < count; ++i) {
         AppConfig app = appConfigs[i];
         app.validate();
      }

      AuthConfig[] authConfigs = this.auths;
      if (authConfigs != null) {
         count = authConfigs.length;

         for(i = 0; i < count; ++i) {
            AuthConfig auth = authConfigs[i];
            auth.validate();
         }
      }

      // A missing proxy section is replaced before validation by the same default that getProxy()
      // supplies.
      if (this.proxy == null) {
         this.proxy = new ProxyConfig();
      }

      this.proxy.validate();
      this.localizedText.validate();
   }
}
