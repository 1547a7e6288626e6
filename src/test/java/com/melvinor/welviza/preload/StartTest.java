package com.melvinor.welviza.preload;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.paths.MoboPaths;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.di.AppModule;

/** The start: the manifest's Application runs initApplication once. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startSetsFoldersLoadsTheBundledConfigOnce() {
        Application app = RuntimeEnvironment.getApplication();
        AppModule module = ((PreloadApplication) app).cacheEngine;
        assertSame(module, CacheUtilities.initApplication(app));
        assertTrue(new File(MoboPaths.BIN_DIR + "mobo_config_base.yml").isFile());
        assertTrue(MoboPaths.BIN_DIR.toString().startsWith(app.getFilesDir().getPath()));
        assertNotNull(MoboConfigInstance.get().getGlobal());
    }
}
