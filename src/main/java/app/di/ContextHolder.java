package app.di;

import android.content.Context;

import com.velledex.utilities.logging.MoboLogger;

import javax.inject.Inject;

import org.slf4j.Logger;

public class ContextHolder {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(ContextHolder.class.getSimpleName());
    public final Context context;

    @Inject
    public ContextHolder(Context contextToStore)
    {
// Holds whatever Context is injected; it is not converted to the application context here.
context=contextToStore;

    }
}
