package com.valsaro.pr.eventcollector.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stored JSON events: insert, load by event-name filter (SQL LIKE) in arrival order, delete.
 */
public class EventDao {

    static final String TABLE = "events";

    private final SQLiteOpenHelper helper;

    public EventDao(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    public synchronized void insertEvent(EventReference reference) {
        ContentValues values = new ContentValues();
        values.put("has_envelope", reference.hasEnvelope);
        values.put("insert_time", reference.insertTime);
        values.put("event_name", reference.eventName);
        values.put("json_str", reference.jsonStr);
        reference.id = (int) helper.getWritableDatabase().insert(TABLE, null, values);
    }

    public synchronized EventReference[] loadJSONEvents(String filter, long limit) {
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE,
                new String[]{"id", "has_envelope", "insert_time", "event_name", "json_str"},
                "event_name LIKE ?", new String[]{filter}, null, null, "id", String.valueOf(limit))) {
            EventReference[] references = new EventReference[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                EventReference reference = new EventReference();
                reference.id = cursor.getInt(0);
                reference.hasEnvelope = cursor.getInt(1);
                reference.insertTime = cursor.getLong(2);
                reference.eventName = cursor.getString(3);
                reference.jsonStr = cursor.getString(4);
                reference.filter = filter;
                references[i] = reference;
            }
            return references;
        }
    }

    public synchronized void deleteEvent(EventReference reference) {
        helper.getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(reference.id)});
    }
}
