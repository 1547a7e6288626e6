package app.cache.di;

import com.melvinor.welviza.preload.DataOptimizerMainScreen;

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
  void injectOptimizerScreen(DataOptimizerMainScreen dataOptimizerScreen);
}
