package com.valsaro.pr.eventcollector.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The collector's store of events waiting for upload.
 */
public class EventDatabase extends SQLiteOpenHelper {

    public static final String NAME = "event_collector.db";

    private final EventDao eventDao = new EventDao(this);

    public EventDatabase(Context context) {
        super(context, NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + EventDao.TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, has_envelope INTEGER NOT NULL,"
                + " insert_time INTEGER NOT NULL, event_name TEXT NOT NULL, json_str TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public EventDao getEventDao() {
        return eventDao;
    }
}
