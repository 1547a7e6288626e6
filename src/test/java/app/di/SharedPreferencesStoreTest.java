package app.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * A batch from the preferences editor lands in the shared preferences with each value's own type.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesStoreTest {

    @Test
    public void editorBatchIsWrittenWithEachType() {
        SharedPreferences shared = RuntimeEnvironment.getApplication().getSharedPreferences("store-test", Context.MODE_PRIVATE);
        PreferencesEditor editor = new PreferencesEditor(new SharedPreferencesStore(shared));
        editor.putBoolean("enabled", true).putInt("level", 3).putLong("last", 7L).putFloat("ratio", 0.5f)
                .putString("owner", "o-1").putStringSet("ssids", Collections.singleton("home"));
        assertTrue(editor.commit());

        assertTrue(shared.getBoolean("enabled", false));
        assertEquals(3, shared.getInt("level", 0));
        assertEquals(7L, shared.getLong("last", 0L));
        assertEquals(0.5f, shared.getFloat("ratio", 0f), 0f);
        assertEquals("o-1", shared.getString("owner", null));
        assertEquals(Collections.singleton("home"), shared.getStringSet("ssids", null));
        // the buffer is empty after the commit
        assertTrue(editor.pendingValues.isEmpty());
    }

    /** A key removed through the editor leaves the shared preferences, on commit and on apply. */
    @Test
    public void removedKeysLeaveTheStore() {
        SharedPreferences shared = RuntimeEnvironment.getApplication().getSharedPreferences("store-test", Context.MODE_PRIVATE);
        shared.edit().putString("owner", "o-1").putInt("level", 3).commit();
        PreferencesEditor editor = new PreferencesEditor(new SharedPreferencesStore(shared));
        assertTrue(editor.remove("owner").commit());
        assertFalse(shared.contains("owner"));
        editor.remove("level").apply();
        assertFalse(shared.contains("level"));
    }
}
