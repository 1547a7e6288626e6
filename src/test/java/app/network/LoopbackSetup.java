package app.network;

import android.preference.PreferenceManager;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.MoboConfigParserFactoryImpl;
import com.velledex.utilities.paths.MoboPaths;

import app.di.SharedPreferencesStore;
import app.preferences.DefaultPreferenceService;
import app.preferences.OptimizationLevelGuard;
import app.preferences.PreferenceResolver;
import app.preferences.PreferenceService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

/** The setup the loopback tests of the proxy, DNS and captive-portal jobs share. */
public final class LoopbackSetup {
    private LoopbackSetup() {
    }

    /** Paths under tmp and the shipped base config, loaded fresh. */
    public static void loadBaseConfig(TemporaryFolder tmp) throws IOException {
        File bin = tmp.newFolder("bin");
        MoboPaths.BIN_DIR.setValue(bin.getPath() + File.separator);
        MoboPaths.USER_DIR.setValue(tmp.newFolder("user").getPath() + File.separator);
        try (InputStream in = Files.newInputStream(new File("src/main/assets/mobo_config_base.yml").toPath())) {
            Files.copy(in, new File(bin, "mobo_config_base.yml").toPath());
        }
        MoboConfigInstance.setConfigParserFactory(new MoboConfigParserFactoryImpl());
        MoboConfigInstance.reset();
    }

    /** The app's preferences on the default shared preferences, with the shipped defaults. */
    public static PreferenceService preferences() {
        PreferenceResolver defaults = new PreferenceResolver();
        return new DefaultPreferenceService(new SharedPreferencesStore(
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())), defaults,
                new OptimizationLevelGuard(defaults));
    }

    /** An implementation of type: handler's answer, else the type's default, a nested fake for an interface. */
    public static <T> T fake(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            Object r = handler.invoke(p, m, a);
            Class<?> rt = m.getReturnType();
            if (r != null || rt == void.class) return r;
            if (rt.isPrimitive()) return Array.get(Array.newInstance(rt, 1), 0);
            return rt.isInterface() ? fake(rt, (q, n, b) -> null) : null;
        }));
    }
}
