package com.velledex.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.preferences.PreferenceResolver;

import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.paths.MoboPaths;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bundled base YAML, loaded as the app loads it, gives the preference defaults the jobs start from. */
@RunWith(RobolectricTestRunner.class)
public class BaseConfigTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File bin;

    @Before
    public void setUp() throws Exception {
        bin = tmp.newFolder("bin");
        MoboPaths.BIN_DIR.setValue(bin.getPath() + File.separator);
        MoboPaths.USER_DIR.setValue(tmp.newFolder("user").getPath() + File.separator);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("assets/mobo_config_base.yml")) {
            Files.copy(in != null ? in : Files.newInputStream(new File("src/main/assets/mobo_config_base.yml").toPath()),
                    new File(bin, "mobo_config_base.yml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        MoboConfigInstance.setConfigParserFactory(new MoboConfigParserFactoryImpl());
        MoboConfigInstance.reset();
    }

    @Test
    public void baseYamlGivesTheDefaults() {
        PreferenceResolver resolver = new PreferenceResolver();
        assertTrue(resolver.resolve(MelvinorPreference.ENABLED).getBooleanValue());
        assertFalse(resolver.resolve(MelvinorPreference.LICENSE_ACTIVE).getBooleanValue());
        assertEquals("127.0.0.1", resolver.resolve(MelvinorPreference.MMC_ADDRESS).getStringValue());
        assertEquals("AUTO", resolver.resolve(MelvinorPreference.DCP_SERVER_REGION).getStringValue());
        assertEquals("9", resolver.resolve(MelvinorPreference.OPTIMIZATION_LEVEL).getStringValue());
        assertEquals("1500", resolver.resolve(MelvinorPreference.VPN_MTU).getStringValue());
        // a fresh install: no version upgraded from (an upgrade parses it)
        assertNull(resolver.resolve(MelvinorPreference.PREVIOUS_APP_VERSION).getStringValue());
    }

    @Test
    public void partnerYamlIsMergedOverTheBase() throws Exception {
        Files.write(new File(bin, "mobo_config.yml").toPath(), "global:\n  vpn:\n    mtu: 1400\n".getBytes());
        GlobalConfig global = MoboConfigInstance.get().getGlobal();
        assertEquals(1400, global.getVpn().getMtu());
        assertEquals("http://127.0.0.1:8080/generate_204", global.getVpn().getProxyTestUrl());
        assertEquals("127.0.0.1", global.getMmcConfig().getHostAddr());
    }
}
