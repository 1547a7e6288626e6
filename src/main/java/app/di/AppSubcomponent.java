package app.di;

import com.velledex.cacheengine.preference.DnsPreference;
import com.velledex.cacheengine.preference.VersionDialogPreference;

import dagger.Subcomponent;

import javax.inject.Singleton;

@Subcomponent(modules = {AppModule.class })
@Singleton
public interface AppSubcomponent extends AppSubcomponent2 {
  void injectVersionDialogPreference(VersionDialogPreference preference);

  void injectDnsPreference(DnsPreference preference);
}
