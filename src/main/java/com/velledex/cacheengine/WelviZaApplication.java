package com.velledex.cacheengine;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import androidx.multidex.MultiDex;

import app.preferences.Assertions;
import app.di.AppModule;
import app.di.EventReceiver;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(customReportContent = {
        ReportField.APP_VERSION_CODE,   // Version code of the Application
        ReportField.APP_VERSION_NAME,        // Here the name of the version of the Application
        ReportField.ANDROID_VERSION,
        ReportField.PHONE_MODEL,   // To Know the exact Phone Model
        ReportField.STACK_TRACE,     // here we have the full Stack Trace
        ReportField.LOGCAT            // a short excerpt of the logcat
        },
     formKey="",
     mailTo = "problemreport@vendor.example")
public abstract class WelviZaApplication extends Application implements EventReceiver {

  public AppModule cacheEngine;
  public Object lock = new Object(); //Lock

  @Override
  public void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Multidex must be installed in attachBaseContext, before onCreate or any class from a
    // secondary dex is loaded.
    MultiDex.install(this);
    // Runs after the multidex install so it uses the base context already attached above.
    CacheUtilities.installSecondaryDexes(base);
  }

  @Override
  public void onCreate() {

    // Register this application as the context for other modules
    synchronized(lock){
      // Registered under lock before anything else in onCreate, so other modules reading the
      // context see this instance.
      MelvinorContextRegistry.INSTANCE.setMelvinorContext(this);

    }

    //Application specific configuration of Assertions.DEBUG and the shared preferences file name
    Assertions.DEBUG=false;
    CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME=null;

    if (isCrashReportingEnabled()) {
      ACRA.init(this);
    }

    // Strict mode is only applied when the subclass enables it
    if(isStrictModeEnabled()){
      StrictMode.ThreadPolicy.Builder thPolicyBuilder = new StrictMode.ThreadPolicy.Builder()
                                                            .detectDiskReads()
                                                            .detectNetwork()
                                                            .detectCustomSlowCalls()
                                                            .penaltyLog()
                                                            .penaltyFlashScreen();
      // Unbuffered I/O detection exists only from API 26 (O); calling it on older releases would
      // fail.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        thPolicyBuilder.detectUnbufferedIo();
      }
      StrictMode.setThreadPolicy(thPolicyBuilder.build());

      StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
          .detectLeakedSqlLiteObjects()
          .detectLeakedClosableObjects()
          .penaltyLog()
          .build());
    }

    // The cache engine and the subclass hook run only after super.onCreate, with crash reporting
    // and StrictMode already set up.
    super.onCreate();

    //Initialize the cache engine
    this.cacheEngine = CacheUtilities.initApplication(this);

    //Perform any application specific initializations in the subclass
    onAppInitialized();

  }

  // Called once per process, after cacheEngine is assigned, so subclasses may use it here.
  public abstract void onAppInitialized();

  // Off by default; subclasses override it to turn on ACRA reporting.
  public boolean isCrashReportingEnabled() {
      return false;
  }

  public abstract boolean isStrictModeEnabled();

}
