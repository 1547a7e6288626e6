package app.di;

import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;

import app.util.FileReaders;
import app.cache.common.io.StreamUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Installs a dex file shipped in the APK assets onto the app class loader at runtime.
 */
public class DexInstaller {
    public static final String LOG_TAG = "f.e.m.v";

    /**
     * Copies the dex asset into the given directory if it is not there yet and adds it to the
     * class loader through MultiDex's private installSecondaryDexes method.
     * A missing asset is ignored unless {@code failIfMissing} is set.
     */
    public static void installAssetDex(Context app, String dex, final String dir, boolean failIfMissing) {
        InputStream is;
        File destDexDir = new File(dir);
        try {
            is = app.getAssets().open(dex);
        } catch (FileNotFoundException ffe) {
            // A missing asset is a silent no-op unless failIfMissing is set. Any other open error
            // always throws IllegalStateException.
            if (failIfMissing) {
                Log.e(LOG_TAG, "Error opening " + dex, ffe);
                throw new IllegalStateException(ffe);
            }
            return;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error opening " + dex, e);
            throw new IllegalStateException(e);
        }

        final List<File> additionalClassPathEntries = new ArrayList<File>();
        final File destDex = new File(destDexDir, dex);
        additionalClassPathEntries.add(destDex);

        // The copy happens only when the target is absent. An existing file of that name is reused
        // as is, whatever its contents.
        if (!destDex.exists()) {
            try {
                FileOutputStream out = FileReaders.openForWrite(destDex, false);
                try {
                    StreamUtils.copy(is, out);
                    out.close();
                } finally {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Unable to copy to " + destDex, e);
                throw new IllegalStateException(e);
            } finally {
                if (null != is) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        final ClassLoader classLoader = app.getClassLoader();

        // This depends on MultiDex keeping a private static installSecondaryDexes(ClassLoader,
        // File, List). A rename or a signature change surfaces here as IllegalStateException.
        try {
            final Method setupMethod = MultiDex.class.getDeclaredMethod("installSecondaryDexes",
                    ClassLoader.class, File.class, List.class);
            setupMethod.setAccessible(true);
            setupMethod.invoke(null, classLoader, destDexDir,
                    additionalClassPathEntries);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error invoking installSecondaryDexes", e);
            throw new IllegalStateException(e);
        }
    }

}
