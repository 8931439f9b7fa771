/*
 * Serves as the SQLite open helper for options.db, version 1. It holds one table, location(id,
 * info), and the LocationDao that reads and writes it. open closes any previous instance before it
 * makes a new one, and geti returns the last one opened, or null before any call to open.
 */
package yo.lib.model.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import yo.lib.model.location.database.LocationDao;

/** The options database: one table of location ids and their infos' JSON. */
public class OptionsDatabase extends SQLiteOpenHelper {
    private static OptionsDatabase instance;
    private final LocationDao locationDao = new LocationDao(this);

    private OptionsDatabase(Context context) {
        super(context, "options.db", null, 1);
    }

    public static OptionsDatabase open(Context context) {
        if (instance != null) instance.close();
        instance = new OptionsDatabase(context);
        return instance;
    }

    public static OptionsDatabase geti() {
        return instance;
    }

    public LocationDao locationDao() {
        return locationDao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the primary key, so the CONFLICT_REPLACE insert in LocationDao overwrites the row
        // of an id that is already there.
        db.execSQL("CREATE TABLE location (id TEXT PRIMARY KEY NOT NULL, info TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
