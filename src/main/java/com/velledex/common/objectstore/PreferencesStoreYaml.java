/*
 * Persists preferences as a YAML file at a fixed path using SnakeYAML. Every read and write holds
 * one private lock, so load, save and init on the same instance do not interleave. init writes
 * default Preferences built from the global config when the file is absent or empty, which load
 * relies on because it opens the file directly. save dumps the object as a plain map, and load
 * maps that map back to Preferences. Errors from closing the file are swallowed in both.
 */
package com.velledex.common.objectstore;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.logging.MoboLogger;

import app.cache.common.io.StreamUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.slf4j.Logger;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.Tag;

public class PreferencesStoreYaml implements PreferencesStore {
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(PreferencesStoreYaml.class.getSimpleName());
    private final Yaml mapper = new Yaml();
    private final Object lock = new Object();
    private final File preferencesPath;

    public PreferencesStoreYaml(File preferencesPath) {
        this.preferencesPath = preferencesPath;
    }

    public void init(GlobalConfig globalConfig) throws IOException {
        synchronized (this.lock) {
            // A zero-length file is treated like a missing one; an existing non-empty file is left
            // as it is.
            if (!this.preferencesPath.exists() || this.preferencesPath.length() < 1) {
                LOGGER.warn("INIT prefs yaml. exists={} size={}", Boolean.valueOf(this.preferencesPath.exists()),
                        Long.valueOf(this.preferencesPath.length()));
                // save takes the same lock again, which is allowed because Java monitors are
                // reentrant.
                save(new Preferences(globalConfig));
            }
        }
    }

    @Override // com.velledex.common.objectstore.PreferencesStore
    public Preferences load() throws IOException {
        Preferences preferences;
        synchronized (this.lock) {
            // FileReader here and FileWriter in save both use the platform default charset, so
            // files written and read on one machine agree.
            FileReader fr = new FileReader(this.preferencesPath);
            try {
                preferences = this.mapper.loadAs(fr, Preferences.class);
            } finally {
                // value not used
                int mode = StreamUtils.MODE;
                try {
                    fr.close();
                } catch (IOException e) {
                }
            }
        }
        return preferences;
    }

    @Override // com.velledex.common.objectstore.PreferencesStore
    public void save(Preferences preferences) throws IOException {
        synchronized (this.lock) {
            FileWriter fw = new FileWriter(this.preferencesPath);
            try {
                // Tag.MAP writes the root as an untagged map, which is why load passes
                // Preferences.class to loadAs to rebuild the type.
                fw.write(this.mapper.dumpAs(preferences, Tag.MAP, DumperOptions.FlowStyle.AUTO));
            } finally {
                // value not used
                int mode = StreamUtils.MODE;
                try {
                    fw.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
