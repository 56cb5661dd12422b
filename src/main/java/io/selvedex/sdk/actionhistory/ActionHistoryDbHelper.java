/*
 * Keeps a local SQLite table of action history rows and offers insert, query and delete operations
 * on it. Each method opens the database through SQLiteOpenHelper, which runs onCreate on first use
 * and onUpgrade when DATABASE_VERSION rises. Rows are keyed by a unique HistoryId, so inserting a
 * known id replaces the stored row. The IsServerSynced and IsRead flags are stored as integers,
 * readers treat only 1 as true, and the delete methods pick rows by the synced flag and the
 * timestamp.
 */
package io.selvedex.sdk.actionhistory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class ActionHistoryDbHelper extends SQLiteOpenHelper {

  public static class SyncGuard {}
  public SyncGuard guard = new SyncGuard();

  private static final String DATABASE_NAME = "ActionHistory.db";
  private static final int DATABASE_VERSION = 1; // schema 변경 등의 경우에 버전을 올려야 합니다. 임의로 올리면 테이블 자체가 증발합니다.
  public static final String ACTION_HISTORY = "ActionHistory";
  public static final String HISTORY_ID = "HistoryId";
  public static final String ACTION_TYPE = "ActionType";
  public static final String TIME_STAMP = "TimeStamp";
  public static final String CONTENTS = "Contents";
  /**
   * The SQL column is named CampaignRevisionNO, so SQL built here must use this constant rather
   * than a name guessed from the constant.
   */
  public static final String CAMPAIGN_REVISION_ID = "CampaignRevisionNO";
  public static final String CAMPAIGN_ID = "CampaignId";
  public static final String STEP_ID = "StepId";
  public static final String CYCLE_TIME = "CycleTime";
  public static final String GROUP_CODE = "GroupCode";
  public static final String IS_SERVER_SYNCED = "IsServerSynced";
  public static final String IS_READ = "IsRead";

  // 생성자
  public ActionHistoryDbHelper(@Nullable Context context){ super(context, DATABASE_NAME, null, DATABASE_VERSION); }



  /**
   * Writes one row with CONFLICT_REPLACE. Because HistoryId is UNIQUE, an existing row with the
   * same id is removed and the new one inserted, so every column, flags included, takes the new
   * values. The two booleans go in through ContentValues and are stored as 1 or 0, which matches
   * the == 1 checks in the queries. A result of -1 means SQLite inserted nothing; it is logged and
   * rethrown as a checked Exception so callers can react per row.
   */
  public void insertHistory(
      final String historyId,
      final String actionType,
      final String contents,
      final long timeStamp,
      final String campaignId,
      final int campaignRevisionId,
      final String stepId,
      final String cycleTime,
      final String groupCode,
      final boolean isServerSynced,
      final boolean isRead
  ) throws Exception {
    SQLiteDatabase db = getWritableDatabase();

    ContentValues values = new ContentValues();
    values.put(ActionHistoryDbHelper.HISTORY_ID, historyId);
    values.put(ActionHistoryDbHelper.ACTION_TYPE, actionType);
    values.put(ActionHistoryDbHelper.CONTENTS, contents);
    values.put(ActionHistoryDbHelper.TIME_STAMP, timeStamp);
    values.put(ActionHistoryDbHelper.CAMPAIGN_ID, campaignId);
    values.put(ActionHistoryDbHelper.CAMPAIGN_REVISION_ID, campaignRevisionId);
    values.put(ActionHistoryDbHelper.STEP_ID, stepId);
    values.put(ActionHistoryDbHelper.CYCLE_TIME, cycleTime);
    values.put(ActionHistoryDbHelper.GROUP_CODE, groupCode);
    values.put(ActionHistoryDbHelper.IS_SERVER_SYNCED, isServerSynced);
    values.put(ActionHistoryDbHelper.IS_READ, isRead);

    long newRowId = db.insertWithOnConflict(ACTION_HISTORY, null, values, SQLiteDatabase.CONFLICT_REPLACE);

    if(newRowId == -1) {
      String log = "Insert to ActionHistoryTable fail";
      AbxLog.d(log, true);
      throw new Exception(log);
    } else {
      String log = "Insert Success, newRowId in ActionHistoryTable : " + newRowId;
      AbxLog.d(log, true);
    }
  }


  @Override
  public void onCreate(SQLiteDatabase db) {
    // The UNIQUE on HistoryId is what lets insertHistory replace by id. The flag columns default
    // to 0, so a row inserted without them counts as unsynced and unread. IF NOT EXISTS lets
    // onUpgrade call this method again without failing.
    db.execSQL("CREATE TABLE IF NOT EXISTS " + ActionHistoryDbHelper.ACTION_HISTORY + " ("+
        ActionHistoryDbHelper.HISTORY_ID +" TEXT UNIQUE, " +
        ActionHistoryDbHelper.ACTION_TYPE +" TEXT ," +
        ActionHistoryDbHelper.TIME_STAMP +" INT, " +
        ActionHistoryDbHelper.STEP_ID +" TEXT, " +
        ActionHistoryDbHelper.CYCLE_TIME +" TEXT, " +
        ActionHistoryDbHelper.CONTENTS +" TEXT, " +
        ActionHistoryDbHelper.CAMPAIGN_REVISION_ID +" INT, " +
        ActionHistoryDbHelper.CAMPAIGN_ID +" TEXT, " +
        GROUP_CODE + " TEXT, " +
        IS_SERVER_SYNCED + " INT DEFAULT 0, " +
        ActionHistoryDbHelper.IS_READ + " INT DEFAULT 0)");
    AbxLog.d("ActionHistory Database onCreate", true);

  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Any version change drops the table with all its rows and rebuilds it empty; no data is
    // migrated.
    db.execSQL("DROP TABLE IF EXISTS " + ActionHistoryDbHelper.ACTION_HISTORY);
    onCreate(db);
    AbxLog.d("ActionHistory Database onUpgrade", true);
  }

  /**
   * The empty body replaces SQLiteOpenHelper's default downgrade, which throws, so opening with a
   * lower version leaves the existing table as it is.
   */
  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // 다운그레이드 할 경우..
  }




  /**
   * Returns one page of rows whose ActionType is in actionTypes. startNum is a row offset, not a
   * page number: startNum 40 with pageSize 20 gives LIMIT 20 OFFSET 40, which is rows 41 to 60.
   * The query has no ORDER BY, so the order across pages is whatever SQLite returns.
   */
  public List<ActionHistory> queryPagedByActionTypes(int startNum, int pageSize, List<String> actionTypes) {
    SQLiteDatabase db = getReadableDatabase();

    StringBuilder queryActionTypes = new StringBuilder();
    List<ActionHistory> actionHistories = new ArrayList<>();
    String[] selectionArgs = new String[actionTypes.size()];

    // Builds one placeholder per type and binds the values separately, so the types are never
    // spliced into the SQL. For ["a", "b"] the clause becomes IN (?, ?) with the args {"a", "b"}.
    for (int i = 0; i < actionTypes.size(); i++) {
      String actionType = actionTypes.get(i);
      queryActionTypes.append("?");
      selectionArgs[i] = String.valueOf(actionType);

      if (i < actionTypes.size() - 1) {
        queryActionTypes.append(", ");
      }
    }

    String sqlQuery = "SELECT * FROM " + ActionHistoryDbHelper.ACTION_HISTORY
      + " WHERE " + ActionHistoryDbHelper.ACTION_TYPE +
      " IN (" + queryActionTypes.toString() + ")" +
      " LIMIT " + pageSize + " OFFSET " + startNum;

    AbxLog.d("getActionHistoryQuery: " + sqlQuery, true);

    try (Cursor cursor = db.rawQuery(sqlQuery, selectionArgs)) {
      while (cursor.moveToNext()) {
        // Only id, type, contents, timestamp, group code and the two flags are read back; the
        // campaign, step and cycle-time columns are not part of the result. A flag is true only
        // when its stored integer is exactly 1.
        final ActionHistory data = new ActionHistory(
          cursor.getString(cursor.getColumnIndex(ActionHistoryDbHelper.HISTORY_ID)),
          cursor.getString(cursor.getColumnIndex(ActionHistoryDbHelper.ACTION_TYPE)),
          cursor.getString(cursor.getColumnIndex(ActionHistoryDbHelper.CONTENTS)),
          cursor.getLong(cursor.getColumnIndex(ActionHistoryDbHelper.TIME_STAMP)),
          CommonUtils.convertNullStringToNull(cursor.getString(cursor.getColumnIndex(ActionHistoryDbHelper.GROUP_CODE))),
          cursor.getInt(cursor.getColumnIndex(ActionHistoryDbHelper.IS_SERVER_SYNCED)) == 1,
          cursor.getInt(cursor.getColumnIndex(ActionHistoryDbHelper.IS_READ)) == 1);

        actionHistories.add(data);
      }
    }

    return actionHistories;
  }


  /**
   * Uses the same filter and row mapping as queryPagedByActionTypes but without LIMIT and OFFSET,
   * so every matching row is loaded into the list at once.
   */
  public List<ActionHistory> queryByActionTypes(List<String> actionTypes) {
    SQLiteDatabase db = getReadableDatabase();

    StringBuilder queryActionTypes = new StringBuilder();
    List<ActionHistory> actionHistories = new ArrayList<>();
    String[] selectionArgs = new String[actionTypes.size()];

    for (int i = 0; i < actionTypes.size(); i++) {
      String actionType = actionTypes.get(i);
      queryActionTypes.append("?");
      selectionArgs[i] = String.valueOf(actionType);

      if (i < actionTypes.size() - 1) {
        queryActionTypes.append(", ");
      }
    }

    String sqlQuery = "SELECT * FROM " + ActionHistoryDbHelper.ACTION_HISTORY
      + " WHERE " + ActionHistoryDbHelper.ACTION_TYPE +
      " IN (" + queryActionTypes.toString() + ")";

    AbxLog.d("getActionHistoryQuery: " + sqlQuery, true);

    try (Cursor cursor = db.rawQuery(sqlQuery, selectionArgs)) {
      while (cursor.moveToNext()) {
        final ActionHistory data = new ActionHistory(
          cursor.getString(cursor.getColumnIndex(ActionHistoryDbHelper.HISTORY_ID)),
          cursor.getString(cursor.getColumnIndex(ActionHistoryDbHelper.ACTION_TYPE)),
          cursor.getString(cursor.getColumnIndex(ActionHistoryDbHelper.CONTENTS)),
          cursor.getLong(cursor.getColumnIndex(ActionHistoryDbHelper.TIME_STAMP)),
          CommonUtils.convertNullStringToNull(cursor.getString(cursor.getColumnIndex(ActionHistoryDbHelper.GROUP_CODE))),
          cursor.getInt(cursor.getColumnIndex(ActionHistoryDbHelper.IS_SERVER_SYNCED)) == 1,
          cursor.getInt(cursor.getColumnIndex(ActionHistoryDbHelper.IS_READ)) == 1);

        actionHistories.add(data);
      }
    }

    return actionHistories;
  }


  /**
   * 로컬 DB에서 삭제하고자 하는 액션 히스토리의 ID와 TimeStamp를 받아 DB에서 삭제하는 메소드 입니다.
   * 서버와 Sync된 항목만 삭제됩니다.
   */
  public void deleteHistory(final String historyId, final long timeStamp) {
    // A row is deleted only when its id, timestamp and synced flag all match, so an unsynced row
    // with the same id and time stays. The id is bound as an argument, while the timestamp is
    // written into the clause as a number literal.
    SQLiteDatabase db = getWritableDatabase();

    String selectionWhereClause = ActionHistoryDbHelper.HISTORY_ID
      + " = ?"
      + " AND "
      + ActionHistoryDbHelper.TIME_STAMP
      + " = " + timeStamp
      + " AND "
      + ActionHistoryDbHelper.IS_SERVER_SYNCED
      + " = 1";
    int deletedRows = db.delete(ActionHistoryDbHelper.ACTION_HISTORY, selectionWhereClause,
      new String[]{String.valueOf(historyId)});
    String log =
      "deleteActionHistory: Deleted row count = " + deletedRows;
    AbxLog.d(log, true);
  }

  /**
   * 가장 최근에 서버와 Sync된 타임 스템프를 반환하는 메소드 입니다.
   *
   * @return 가장 최근 서버와 Sync된 Time stamp
   */
  public long getLastServerTimeStamp() {
    // MAX is an aggregate, so the query yields exactly one row even when no synced row exists, and
    // moveToFirst always finds that row. With no synced rows, its value is SQL NULL.
    SQLiteDatabase db = getReadableDatabase();
    String sqlQuery =
      "SELECT MAX(" + ActionHistoryDbHelper.TIME_STAMP + ") FROM "
        + ActionHistoryDbHelper.ACTION_HISTORY + " WHERE " + ActionHistoryDbHelper.IS_SERVER_SYNCED + " = 1";

    AbxLog.d("getLastServerTimeStampQuery: " + sqlQuery, true);

    try (Cursor cursor = db.rawQuery(sqlQuery, null)) {
      if (cursor != null) {
        cursor.moveToFirst();

        return cursor.getLong(0);
      } else {
        return 0;
      }
    }

  }


  /**
   * 서버와 Sync되지 않은 데이터 중 주어진 타임스탬프보다 오래된 데이터를 삭제합니다.
   *
   */
  public void deleteOutdatedPushData(final long currentTimestamp) {
    // Removes unsynced rows whose TimeStamp is strictly below the argument and never touches
    // synced rows. With currentTimestamp 1000, an unsynced row at 999 is deleted and one at 1000
    // is kept.
    SQLiteDatabase db = getWritableDatabase();

    String selectionWhereClause = IS_SERVER_SYNCED
        + " = 0"
        + " AND "
        + TIME_STAMP
        + " < "
        + currentTimestamp;

    int deletedRows = db.delete(ACTION_HISTORY, selectionWhereClause, null);
    String log =
        "deleteOutdatedPushData: Deleted row count = " + deletedRows;
    AbxLog.d(log, true);
  }


}
