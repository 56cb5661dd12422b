/*
 * Gives read access to a SQLite database expected to hold string_store and events tables, plus
 * helpers that normalize event JSON. The constructor opens the database once. If opening fails,
 * database stays null, and getStringValue then returns null while hasTables returns false. The
 * lifecycle callbacks are empty, so the tables must already exist. normalizeJson rebuilds an
 * object, rewriting string values through resolveTypedKey and recursing into nested objects and
 * item arrays.
 */
package io.selvedex.sdk.socket;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.component.AbxLog;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventDbHelper extends SQLiteOpenHelper {
    /**
     * Null when opening failed; every reader checks it before querying.
     */
    public SQLiteDatabase database;

    public EventDbHelper(Context context, String dbName, SQLiteDatabase.CursorFactory factory, int schemaVersion) {
        super(context, dbName, null, schemaVersion);
        try {
            database = getReadableDatabase();
        } catch (Exception e) {
            database = null;
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

    }

    /**
     * Returns the value of the first row whose key matches. It returns null when there is no
     * database, no matching row, or the query throws; errors are logged, not rethrown.
     */
    public String getStringValue(String key) {
        String value = null;
        if (database == null) {
            return value;
        }
        try {
            String table = "string_store";
            String[] columns = new String[]{"key", "value"};
            String selection = "key = ?";
            String[] selectionArgs = new String[]{key};

            Cursor cursor = database.query(
                    table,
                    columns,
                    selection,
                    selectionArgs,
                    null, null, null, null);

            try {
                if (cursor.moveToFirst()) {
                    // Index 1 is "value", because the columns array lists key first and value
                    // second.
                    value = cursor.getString(1);
                }
            } finally {
                // Closing in finally releases the cursor even when reading the column throws.
                cursor.close();
            }
        } catch (SQLiteException e) {
            AbxLog.w(String.format("getValue from %s failed: %s", "string_store", e.getMessage()), true);
        } catch (StackOverflowError e) {
            AbxLog.w(String.format("getValue from %s failed: %s", "string_store", e.getMessage()), true);
        } catch (RuntimeException e) {
            AbxLog.w(String.format("getValue from %s failed: %s", "string_store", e.getMessage()), true);
        }
        return value;
    }

    /**
     * Builds a new object and leaves the input unchanged. Example:
     * {"event":"age_l","param":{"x":"y_s"}} becomes {"event":"long:age","param":{"x":"string:y"}}.
     * A JSONException stops the walk, and the caller gets whatever was copied before it.
     */
    public final JSONObject normalizeJson(JSONObject json) {
        JSONObject newJson = new JSONObject();
        try {

            Iterator keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                // These three keys are expected to hold objects. Any other value under them, such
                // as a string, is replaced with JSON null rather than copied.
                if(key.equals("param") || key.equals("user_properties") || key.equals("location")){
                    if(json.optJSONObject(key) != null){
                        newJson.put(key,normalizeJson(json.optJSONObject(key)));
                    } else {
                        newJson.put(key, JSONObject.NULL);
                    }
                } else if(key.equals("abx:items")) {
                    // If abx:items is not an array, or an entry is not an object, the get call
                    // throws and normalization ends through the catch below.
                    JSONArray oldArray = json.getJSONArray(key);
                    JSONArray normalized = new JSONArray();
                    for(int i = 0; i < oldArray.length(); i ++) {
                        JSONObject item = oldArray.getJSONObject(i);
                        if(item != null){
                            normalized.put(normalizeJson(item));
                        }
                    }
                    newJson.put(key, normalized);
                } else {
                    Object value = json.get(key);
                    // Only string values are rewritten; numbers, booleans and other arrays are
                    // copied as they are. The suffix rule applies to values, not to the keys they
                    // sit under.
                    if(value instanceof String){
                        value = resolveTypedKey((String) value);
                    }
                    newJson.put(key, value);
                }
            }
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
        return newJson;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Turns a two-letter type suffix into a prefix, e.g. "age_l" becomes "long:age". Other strings
     * come back unchanged, as do strings under two characters.
     */
    public final String resolveTypedKey(String originalKey) {
        if (originalKey.length() < 2) return originalKey;
        // The trimmed text is computed before any suffix test. For the two-character input "_s" it
        // is empty, so the result is "string:".
        String trimmedKey = originalKey.substring(0, originalKey.length() - 2);
        String finalKey = originalKey;
        if(originalKey.endsWith("_s")) {
            finalKey = "string:" + trimmedKey;
        } else if(originalKey.endsWith("_l")) {
            finalKey = "long:" + trimmedKey;
        } else if(originalKey.endsWith("_d")) {
            finalKey = "double:" + trimmedKey;
        } else if(originalKey.endsWith("_b")) {
            finalKey = "boolean:" + trimmedKey;
        }
        return finalKey;
    }

    /**
     * Returns true when a table named string_store or one named events exists; one of the two is
     * enough. Both cursors are opened before either is checked, and both are closed in the finally
     * blocks.
     */
    public boolean hasTables() {
        if (database == null) {
            return false;
        }
        Cursor cursorStringStore = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'string_store'", null);
        try {
            Cursor cursorEvents = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'events'", null);
                try {
                    if (cursorStringStore == null || cursorEvents == null)
                        return false;

                    return (cursorStringStore.getCount() > 0 || cursorEvents.getCount() > 0);
            } finally {
                if (cursorEvents != null) {
                    cursorEvents.close();
                }
            }
        } finally {
            if (cursorStringStore != null) {
                cursorStringStore.close();
            }
        }
    }
}
