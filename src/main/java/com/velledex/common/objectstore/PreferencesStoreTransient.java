/*
 * Keeps preferences only in memory, returning and storing clones rather than the caller's object.
 * One of the init methods must run before load, because preferences starts out null.
 */
package com.velledex.common.objectstore;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.database.preferences.Preferences;

import java.io.IOException;

public class PreferencesStoreTransient implements PreferencesStore {
    private Preferences preferences;

    public void init(GlobalConfig globalConfig) {
        this.preferences = new Preferences(globalConfig);
    }

    @Override // com.velledex.common.objectstore.PreferencesStore
    public Preferences load() throws IOException {
        return (Preferences) this.preferences.clone();
    }

    @Override // com.velledex.common.objectstore.PreferencesStore
    public void save(Preferences preferences) throws IOException {
        this.preferences = (Preferences) preferences.clone();
    }

    /**
     * Builds default Preferences with the no-argument constructor, unlike init(GlobalConfig).
     */
    public void init() {
        this.preferences = new Preferences();
    }
}
