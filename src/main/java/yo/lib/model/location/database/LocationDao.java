/*
 * Reads and writes LocationEntity rows of the location table through the helper it is given. Each
 * row stores the id and the info as JSON text, and getAll parses that text back into a new
 * LocationInfo. insertAll writes all entities in one transaction, while delete removes them one
 * statement at a time.
 */
package yo.lib.model.location.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.json.JsonUtil;
import kotlinx.serialization.json.JsonObject;
import yo.lib.mp.model.location.LocationInfo;

public class LocationDao {
    private static final String TABLE = "location";
    private final SQLiteOpenHelper helper;

    public LocationDao(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /** Rows with the same id are replaced. */
    public void insertAll(LocationEntity... entities) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // If any insert throws, endTransaction runs without setTransactionSuccessful, so none of
        // this call's rows are kept.
        db.beginTransaction();
        try {
            for (LocationEntity entity : entities) {
                ContentValues values = new ContentValues();
                values.put("id", entity.locationId);
                // LocationInfo.toString is its writeJson text, the same JSON that getAll parses
                // back.
                values.put("info", entity.locationInfo.toString());
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<LocationEntity> getAll() {
        List<LocationEntity> result = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"id", "info"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                LocationEntity entity = new LocationEntity();
                entity.locationId = cursor.getString(0);
                // Built with null data, so it starts from an empty server node before readJson
                // fills it from the stored text.
                entity.locationInfo = new LocationInfo(null);
                entity.locationInfo.readJson((JsonObject) JsonUtil.parse(cursor.getString(1)));
                result.add(entity);
            }
        }
        return result;
    }

    public int getCount() {
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE, null)) {
            // COUNT(*) returns one row even for an empty table, so moveToFirst succeeds and an
            // empty table gives 0.
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    public void delete(LocationEntity... entities) {
        SQLiteDatabase db = helper.getWritableDatabase();
        for (LocationEntity entity : entities) {
            db.delete(TABLE, "id = ?", new String[]{entity.locationId});
        }
    }
}
