/*
 * Stores alarms through a content provider in one SQLite table, "alarm" in alarms.db. The open
 * helper is built in onCreate, and the database is opened on the first read or write. Query,
 * insert, update and delete each pass their selection straight to that table and ignore the given
 * URI. Each write then calls notifyChange, and each cursor from query is registered on
 * Alarms.CONTENT_URI, so open cursors and observers learn of every insert, update or delete.
 */
package yo.alarm.lib.data.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/** Holds the alarms in SQLite; every change notifies the observers of Alarms.CONTENT_URI. */
public class AlarmProvider extends ContentProvider {
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "alarms.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + Alarms.TABLE + " (_id INTEGER PRIMARY KEY, " + Alarms.HOUR + " INTEGER, "
						+ Alarms.MINUTES + " INTEGER, " + Alarms.ENABLED + " INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = helper.getReadableDatabase().query(Alarms.TABLE, projection, selection, selectionArgs, null, null, sortOrder);
		// Registers the cursor for change notifications on CONTENT_URI, so it is told of changes
		// by any later write through notifyChange.
		cursor.setNotificationUri(getContext().getContentResolver(), Alarms.CONTENT_URI);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(Alarms.TABLE, null, values);
		notifyChange();
		// SQLiteDatabase.insert gives -1 when the row can't be inserted, so the returned URI then
		// ends in -1.
		return ContentUris.withAppendedId(Alarms.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(Alarms.TABLE, values, selection, selectionArgs);
		notifyChange();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(Alarms.TABLE, selection, selectionArgs);
		notifyChange();
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(Alarms.CONTENT_URI, null);
	}
}
