/*
 * Stores action history JSON sent by the server in the local SQLite table held by
 * ActionHistoryDbHelper, and clears rows already synced with the server. Both operations report
 * through Result instead of throwing.
 */
package io.selvedex.sdk.actionhistory;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import io.selvedex.sdk.socket.OptionalValue;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.domain.model.ActionHistoryError;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionHistoryRepository {


  public Context context;
  public ActionHistoryDbHelper dbHelper;

  public ActionHistoryRepository(Context context, DataRegistry dataRegistry) {
    this.context = context;
    this.dbHelper = new ActionHistoryDbHelper(context);
  }


  /**
   * 액션 히스토리들을 서버와 Sync된 상태로 DB에 저장합니다.
   * 저장에 실패한 항목이 있어도 나머지 항목은 계속 저장하며, 이 경우 에러 결과를 반환합니다.
   *
   * @param action 액션 히스토리 JSON 배열
   */
  public Result<Empty> insertHistories(final @Nullable JSONArray action) {
    // Starts as success and switches to the query error when any row fails. Later rows are still
    // inserted, and the result does not say which rows failed.
    Result<Empty> result = Success.empty();

    for (int index = 0; index < action.length(); index++) {

      try {
        JSONObject data = action.getJSONObject(index);
        // Every row is stored with the synced flag true. Missing JSON fields fall back to
        // optString's empty string, 0 or false, and a missing contents object becomes an empty
        // string.
        dbHelper.insertHistory(data.optString("id"),
          data.optString("type"),
          OptionalValue.of(data.optJSONObject("contents"))
            .map(JSONObject::toString).orElseGet(() -> ""),
          data.optLong("timestamp"),
          data.optString("campaign_id"),
          data.optInt("campaign_revision_no"),
          data.optString("step_id"),
          data.optString("cycle_time"),
          data.optString("action_group"),
          true,
          data.optBoolean("is_read"));
      } catch (final Exception e) {
        result = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
      }
    }

    return result;
  }


  /**
   * 서버와 Sync된 액션 히스토리를 SQLite에서 삭제하는 메소드 입니다.
   */
  public Result<Empty> deleteSyncedHistories() {
    try {
      // Deletes through the helper's database using only the synced condition, so unsynced rows of
      // any age are kept.
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      String selection = ActionHistoryDbHelper.IS_SERVER_SYNCED + " = 1";
      int deletedRows = db.delete(ActionHistoryDbHelper.ACTION_HISTORY, selection, null);
      String log =
        "clearSyncedActionHistoryInLocalDB: Deleted row count = " + deletedRows;
      AbxLog.d(log, true);

      return Success.empty();
    } catch (final Exception e) {
      return ActionHistoryError.SQLITE_QUERY_ERROR.getError();
    }
  }




}
