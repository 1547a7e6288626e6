package com.velledex.cacheengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The statistics content API: another app's query for the total traffic gets the one summary row,
 * with the unused columns at -1; the protected Wi-Fi count comes the same way. Waits for the graph
 * (InjectorComponent).
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsProviderTest {

    @Test
    public void totalTrafficQueryAnswersOneSummaryRow() {
        String authority = "com.melvinor.boost.valrovo.StatisticsProvider";
        Robolectric.setupContentProvider(StatisticsProvider.class, authority);
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse("content://" + authority + "/total_bytes_in_out_forwarded"), null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals(0L, cursor.getLong(cursor.getColumnIndexOrThrow("total_traffic")));
            assertEquals(-1, cursor.getInt(cursor.getColumnIndexOrThrow("protected_wifis")));
        }
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse("content://" + authority + "/total_wifis_protected"), null, "7", null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(-1, cursor.getInt(cursor.getColumnIndexOrThrow("total_traffic")));
            assertEquals(0L, cursor.getLong(cursor.getColumnIndexOrThrow("protected_wifis")));
        }
    }
}
