/*
 * Loads and saves a Preferences object; either call may fail with IOException.
 */
package com.velledex.common.objectstore;

import com.velledex.common.database.preferences.Preferences;

import java.io.IOException;

public interface PreferencesStore {
    Preferences load() throws IOException;

    void save(Preferences preferences) throws IOException;
}
