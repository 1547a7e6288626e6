package app.di;

import android.content.Context;
import android.content.SharedPreferences;

import com.velledex.utilities.logging.MoboLogger;

import dagger.Module;

import org.slf4j.Logger;

@Module
public class AppModule {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(AppModule.class.getName());
    public final Context context;
    public final SharedPreferences sharedPreferences;


            /**
             * Both values are kept as given; RawSharedPreferencesFactory later rejects a null
             * preferences object at provision time.
             */
            public AppModule(Context applicationContext,
                    SharedPreferences preferences) {
        LOG.debug("MelvinorBaseModule constructor");
        context = applicationContext;
        sharedPreferences = preferences;


    }


}
