/*
 * An SQLite store of scheduled push notifications, with one helper per named instance kept in a
 * static map. createInstance must run for a name before getInstance returns anything other than
 * null for it. Each read, insert, update and delete runs under the object's lock, opens the
 * database and closes the helper in finally, so no connection stays open between calls. If an
 * SQLiteException or StackOverflowError hits any operation, it is logged and the database file is
 * deleted, and the caller gets -1 or the rows read so far. Reads turn rows into JSON objects keyed
 * id, eventId, notification_time, title and content.
 */
package com.igaworks.v2.core.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushDatabase extends SQLiteOpenHelper {
    public final static String TABLE_NAME = "push_store";
    private final static String COLUMN_TITLE = "title";
    private final static String COLUMN_CONTENT = "content";
    private final static String COLUMN_RESERVED_TIME = "reserved_time";
    private final static String COLUMN_EVENT_ID = "event_id";
    private final static String COLUMN_ID = "id";
    private final static String COLUMN_IS_STACKED = "is_stacked";
    public static final String DATABASE_FILE_NAME = "abrix.v2.sql";
    public static final int DATABASE_VERSION = 2;
    public static final String DEFAULT_INSTANCE_NAME = "default_instance";
    /**
     * SQLite assigns id. updateStacked writes only 0 or 1 to is_stacked, but insertPushEvent
     * stores whatever int it is given.
     */
    private static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
            + COLUMN_EVENT_ID + " INTEGER,"
            + COLUMN_RESERVED_TIME + " INTEGER,"
            + COLUMN_IS_STACKED + " INTEGER,"
            + COLUMN_TITLE + " TEXT,"
            + COLUMN_CONTENT + " TEXT"
            + ");";

    /**
     * Keyed by the normalized name, so 'Promo' and 'promo' share one helper. The static methods
     * that touch it lock on the class.
     */
    public final static Map<String, PushDatabase> instances = new HashMap<String, PushDatabase>();

    /**
     * The path of this instance's file, kept so deleteDatabaseFile can remove it after a failure.
     */
    private File databaseFile;

    public PushDatabase(Context context, String dbName) {
        super(context, databaseFileName(dbName), null, DATABASE_VERSION);
        this.databaseFile = context.getDatabasePath(databaseFileName(dbName));
    }

    /**
     * Only the first call for a name creates a helper, and later calls keep the existing one even
     * with another Context. The application context is passed so the helper does not keep a
     * shorter-lived context.
     */
    public synchronized static void createInstance(Context context, String instanceName) {
        instanceName = normalizeInstanceName(instanceName);
        PushDatabase dbInstance = instances.get(instanceName);
        if (dbInstance == null) {
            instances.put(instanceName, new PushDatabase(context.getApplicationContext(), instanceName));
        }
    }

    public synchronized static PushDatabase getInstance(String instanceName) {
        instanceName = normalizeInstanceName(instanceName);
        return instances.get(instanceName);
    }

    /**
     * Null or empty becomes default_instance, and the name is then lowercased with the English
     * locale: 'Main' gives 'main', so names that differ only in case collide.
     */
    private static String normalizeInstanceName(String instanceName) {
        if (CommonUtils.isNullOrEmpty(instanceName)) {
            instanceName = DEFAULT_INSTANCE_NAME;
        }

        return instanceName.toLowerCase(Locale.ENGLISH);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    /**
     * A target of version 1 or below keeps the table. Any upgrade to version 2 or above, or an old
     * version above the new one, drops and recreates it and discards every stored push; for
     * example, going from 1 to 2 empties the table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion > newVersion) {
            AbxLog.e("onUpgrade() with invalid oldVersion and newVersion", true);
            recreateTable(db);
            return;
        }

        if (newVersion <= 1) {
            return;
        }
        recreateTable(db);
    }

    public synchronized JSONArray getPushEvents() throws JSONException {
        return getEventsFrom(TABLE_NAME);

    }

    /**
     * Type 1 returns only rows with a nonzero is_stacked. Any other value returns all rows, as
     * getPushEvents does with 0.
     */
    public synchronized JSONArray getPushEventsFiltered(int type) throws JSONException {
        return queryEvents(TABLE_NAME, type);

    }


    /**
     * default_instance and a null or empty name map to abrix.v2.sql; 'promo' maps to
     * abrix.v2.sql_promo.
     */
    private static String databaseFileName(String instanceName) {
        if (CommonUtils.isNullOrEmpty(instanceName) || instanceName.equals(DEFAULT_INSTANCE_NAME)) {
            return DATABASE_FILE_NAME;
        } else {
            return DATABASE_FILE_NAME + "_" + instanceName;
        }
    }

    /**
     * It is unchecked, so it passes through the query methods' JSONException signature without
     * being declared.
     */
    public static class CursorWindowException extends RuntimeException {
        public CursorWindowException(String message) {
            super(message);
        }
    }

    /**
     * Never returns normally. A message starting with the cursor-window text becomes a
     * CursorWindowException, and any other exception, including one with a null message, is
     * rethrown unchanged.
     */
    private static void rethrowIfCursorWindowError(RuntimeException e) {
        String message = e.getMessage();
        if (!CommonUtils.isNullOrEmpty(message) && message.startsWith("Cursor window allocation of")) {
            throw new CursorWindowException(message);
        } else {
            throw e;
        }
    }

    private synchronized JSONArray queryEvents(String tableName, int type) throws JSONException {
        JSONArray queriedEvents = new JSONArray();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = getReadableDatabase();
            cursor = database.query(tableName, new String[]{
                    "id", COLUMN_EVENT_ID, COLUMN_RESERVED_TIME, COLUMN_TITLE, COLUMN_CONTENT, COLUMN_IS_STACKED
            }, null, null, null, null, "id ASC", null);
            // Rows arrive in id order. The column indexes follow the projection array above, so
            // reordering that array means changing the getX indexes too.
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                int eventId = cursor.getInt(1);
                long reservedTime = cursor.getLong(2);
                String title = cursor.getString(3);
                String body = cursor.getString(4);

                int isStacked = cursor.getInt(5);


                // is_stacked is used only for filtering and is not copied into the JSON object.
                if (type == 1) {
                    if (isStacked == 0) {
                        continue;
                    }
                }

                JSONObject mEvent = new JSONObject();
                mEvent.put("id", id);
                mEvent.put("eventId", eventId);
                mEvent.put("notification_time", reservedTime);
                mEvent.put("title", title);
                mEvent.put("content", body);

                queriedEvents.put(mEvent);
            }
        } catch (SQLiteException e) {
            AbxLog.w(String.format("getEvents from %s failed: %s", tableName, e.getMessage()), true);
            // The partly filled array is still returned after the file is deleted, and the next
            // open recreates an empty table through onCreate.
            deleteDatabaseFile();
        } catch (StackOverflowError e) {
            AbxLog.w(String.format("getEvents from %s failed: %s", tableName, e.getMessage()), true);
            deleteDatabaseFile();
        } catch (RuntimeException e) {
            // Cursor-window allocation failures surface as CursorWindowException, and other
            // runtime errors propagate as they are after the finally block closes everything.
            rethrowIfCursorWindowError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The cursor is closed first, and closing the helper here means every call reopens the
            // database.
            close();
        }
        return queriedEvents;
    }

    private synchronized JSONArray getEventsFrom(String tableName) throws JSONException {
        return queryEvents(tableName, 0);

    }

    private void recreateTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }


    public synchronized long insertPushEvent(String title, String content, int event_id, long reserved_time, int is_stacked) {
        // A null title returns -1 without opening the database, while a null content is stored as
        // NULL.
        if (title == null) return -1;

        long result = -1;
        try {
            SQLiteDatabase database = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(COLUMN_EVENT_ID, event_id);
            values.put(COLUMN_RESERVED_TIME, reserved_time);
            values.put(COLUMN_TITLE, title);
            values.put(COLUMN_CONTENT, content);
            values.put(COLUMN_IS_STACKED, is_stacked);

            // Returns the new row id, or -1 when SQLite reports a failed insert without throwing.
            result = database.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            if (result == -1) {
                AbxLog.w("insertOrReplacePushEventToTable Failed", true);
            }
        } catch (SQLiteException e) {
            AbxLog.w(String.format("insertOrReplacePushEvent in %s failed: %s", TABLE_NAME, e.getMessage()), true);
            deleteDatabaseFile();
        } catch (StackOverflowError e) {
            AbxLog.w(String.format("insertOrReplacePushEvent in %s failed: %s", TABLE_NAME, e.getMessage()), true);
            deleteDatabaseFile();
        } finally {
            close();
        }
        return result;
    }

    private void deleteDatabaseFile() {
        try {
            // The helper is closed before the file is deleted, and a SecurityException from the
            // delete is logged and swallowed.
            close();
            databaseFile.delete();
        } catch (SecurityException e) {
            AbxLog.w("delete failed: " + e.getMessage(), true);
        }
    }


    public synchronized long updateStacked(int row_id, boolean isStacked) {
        return updateStackedInTable(TABLE_NAME, row_id, isStacked);
    }

    private synchronized long updateStackedInTable(String tableName, int row_id, boolean isStacked) {
        long result = -1;
        try {
            SQLiteDatabase database = getWritableDatabase();

            ContentValues values = new ContentValues();
            if (isStacked) {
                values.put(COLUMN_IS_STACKED, 1);
            } else {
                values.put(COLUMN_IS_STACKED, 0);
            }

            // Returns the number of rows changed, which is 0 when no row has that id.
            result = database.update(tableName, values, "id=" + row_id, null);

            if (result == -1) {
                AbxLog.w("insertOrReplacePushEventToTable Failed", true);
            }
        } catch (SQLiteException e) {
            AbxLog.w(String.format("insertOrReplacePushEvent in %s failed: %s", tableName, e.getMessage()), true);
            deleteDatabaseFile();
        } catch (StackOverflowError e) {
            AbxLog.w(String.format("insertOrReplacePushEvent in %s failed: %s", tableName, e.getMessage()), true);
            deleteDatabaseFile();
        } finally {
            close();
        }
        return result;
    }


    /**
     * Matches on event_id, not the row id, so every row that shares that event id is removed.
     * Returns the count removed, or -1 on failure.
     */
    public synchronized long deletePushEvent(int eventId) {
        return deletePushEventsFromTable(TABLE_NAME, eventId);
    }

    private synchronized long deletePushEventsFromTable(String tableName, int eventId) {
        long result = -1;
        try {
            SQLiteDatabase database = getWritableDatabase();

            result = database.delete(tableName, COLUMN_EVENT_ID + "=?", new String[]{String.valueOf(eventId)});
        } catch (SQLiteException e) {
            AbxLog.w(String.format("deletePushEvent from %s failed: %s", tableName, e.getMessage()), true);
            deleteDatabaseFile();
        } catch (StackOverflowError e) {
            AbxLog.w(String.format("deletePushEvent from %s failed: %s", tableName, e.getMessage()), true);
            deleteDatabaseFile();
        } finally {
            close();
        }
        return result;
    }


}
