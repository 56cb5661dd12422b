package io.selvedex.sdk;

import static org.junit.Assert.*;

import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkActionHistoryTest extends SdkTestBase {

    /**
     * Blocks up to 10 s and casts to Success, so an Error result fails the test with a
     * ClassCastException.
     */
    static List<ActionHistory> all() throws Exception {
        CompletableFuture<Result<List<ActionHistory>>> listed = new CompletableFuture<>();
        CoreWrapper.getAllActionHistory(List.of("PUSH_ANDROID", "IN_APP"), listed::complete);
        return ((Success<List<ActionHistory>>) listed.get(10, TimeUnit.SECONDS)).value;
    }

    /**
     * One history as the list endpoint returns it; contents is a nested object, and its title and
     * campaign id come from the id.
     */
    static JSONObject history(String id, String type, long timestamp) throws Exception {
        return new JSONObject().put("id", id).put("type", type).put("timestamp", timestamp)
                .put("contents", new JSONObject().put("title", "t " + id)).put("campaign_id", "c-" + id);
    }

    @Test
    public void historiesAreFetchedStoredPagedAndDeleted() throws Exception {
        start(activity);
        SERVER.answer("/api/v6/ActionHistory/List", new JSONObject().put("histories", new JSONArray()
                .put(history("h1", "PUSH_ANDROID", 1700000001000L))
                .put(history("h2", "PUSH_ANDROID", 1700000002000L))
                .put(history("h3", "IN_APP", 1700000003000L))).toString());
        CompletableFuture<Result<List<ActionHistory>>> fetched = new CompletableFuture<>();
        // The token is passed with its "Bearer " prefix; both types are asked for.
        CoreWrapper.fetchActionHistoryFromServer("Bearer u-1", ActionHistoryIdType.USER_ID, List.of("PUSH_ANDROID", "IN_APP"), fetched::complete);
        List<ActionHistory> handed = ((Success<List<ActionHistory>>) fetched.get(10, TimeUnit.SECONDS)).value;
        assertNotNull(SERVER.await("POST /api/v6/ActionHistory/List"));
        // the caller's list and the stored rows carry the server's ids, types and contents
        assertEquals("{\"title\":\"t h3\"}", handed.get(2).contents);
        assertEquals(List.of("h1", "h2", "h3"), handed.stream().map(history -> history.historyId).collect(Collectors.toList()));
        assertEquals("IN_APP", handed.get(2).actionType);
        // Equal string forms mean the stored rows match the handed list, in the same order.
        assertEquals(handed.toString(), all().toString());

        CompletableFuture<Result<List<ActionHistory>>> page = new CompletableFuture<>();
        // Asked with 0 and 2 over three stored rows, it returns two.
        CoreWrapper.getActionHistory(0, 2, List.of("PUSH_ANDROID", "IN_APP"), page::complete);
        assertEquals(2, ((Success<List<ActionHistory>>) page.get(10, TimeUnit.SECONDS)).value.size());

        // routed as (token, history id, timestamp): the local row goes, then the server's DELETE
        CompletableFuture<Result<Empty>> deleted = new CompletableFuture<>();
        CoreWrapper.deleteActionHistory("Bearer u-1", "h1", 1700000001000L, deleted::complete);
        deleted.get(10, TimeUnit.SECONDS);
        // The request log is the failure message, so a miss shows what was sent instead.
        assertNotNull(SERVER.requests.toString(), SERVER.await("DELETE /api/v6/actionhistory/"));
        // Three rows minus the deleted h1.
        assertEquals(2, all().size());

        CompletableFuture<Result<Empty>> cleared = new CompletableFuture<>();
        CoreWrapper.clearSyncedActionHistoryInLocalDB(cleared::complete);
        assertTrue(cleared.get(10, TimeUnit.SECONDS).isSucceeded());
        // No callback here; the empty list from all() right after is what shows it ran.
        CoreWrapper.clearAllActionHistoryInLocalDB();
        assertEquals(List.of(), all());

        CompletableFuture<Result<Empty>> deletedAll = new CompletableFuture<>();
        CoreWrapper.deleteAllActionHistory("Bearer u-1", ActionHistoryIdType.USER_ID, deletedAll::complete);
        deletedAll.get(10, TimeUnit.SECONDS);
        // Two DELETEs in all: the single one above and this one for every history.
        assertEquals(2, SERVER.requests.stream().filter(r -> r.startsWith("DELETE /api/v6/actionhistory/")).count());
    }
}
