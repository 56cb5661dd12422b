package com.evvolia.s1945iii_gg;

import static org.junit.Assert.*;

import android.os.Message;

import com.evvolia.utils.GameTestBase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.cocos2dx.lib.NativeSide;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class AppFirebaseTest extends GameTestBase {
	/**
	 * Eight characters of a random id keep this run's paths and accounts apart from those of other
	 * runs.
	 */
	private final String run = UUID.randomUUID().toString().substring(0, 8);

	/**
	 * Undoes what a test may leave behind: the database offline, a social login, a signed-in user.
	 */
	@After
	public void reconnect() {
		FirebaseDatabase.getInstance().goOnline();
		Strikers1945iii.setFacebookLogin(null, null);
		FirebaseAuth.getInstance().signOut();
	}

	/** The engine posts a request to the Firebase handler and takes the first answer after it. */
	private String ask(int what, int arg1, Object obj) throws Exception {
		// The index is taken before sending, so earlier calls are never mistaken for this answer.
		int before = NativeSide.calls.size();
		Strikers1945iii.getAppFirebase().sendMessage(Message.obtain(null, what, arg1, 0, obj));
		waitFor(() -> NativeSide.calls.size() > before);
		return NativeSide.calls.get(before);
	}

	/** A request with no answer to the engine. */
	private static void send(int what, Object obj) {
		Strikers1945iii.getAppFirebase().sendMessage(Message.obtain(null, what, obj));
		// No answer comes, so the test only lets the queued work run.
		idle();
	}

	/**
	 * Like ask, but with a second integer in arg2.
	 */
	private String askRead(int what, int arg1, int arg2, Object obj) throws Exception {
		int before = NativeSide.calls.size();
		Strikers1945iii.getAppFirebase().sendMessage(Message.obtain(null, what, arg1, arg2, obj));
		waitFor(() -> NativeSide.calls.size() > before);
		return NativeSide.calls.get(before);
	}

	private static List<Object> args(Object... items) {
		// Copied into an ArrayList because the list from List.of cannot be changed.
		return new ArrayList<>(List.of(items));
	}

	/** The JSON that a ReadValue call carries. */
	private static JSONObject json(String call) throws Exception {
		// From the first '{' to the last '}', so nested objects stay whole and the numbers after
		// them are dropped.
		return new JSONObject(call.substring(call.indexOf('{'), call.lastIndexOf('}') + 1));
	}

	private String uid() {
		return FirebaseAuth.getInstance().getCurrentUser().getUid();
	}

	@Test
	public void emailSignInFallsBackBetweenSignUpAndSignIn() throws Exception {
		String email = run + "@example.com";
		// Cleared so that the exact list of calls can be asserted.
		NativeSide.calls.clear();
		// A new email reports a created user, then the sign-in.
		ask(501, 1, args(email, "secret1"));
		waitFor(() -> NativeSide.calls.contains("nativeFirebaseAfterSignIn()"));
		assertEquals(List.of("nativeFirebaseCreateUser()", "nativeFirebaseAfterSignIn()"), NativeSide.calls);
		assertEquals("nativeFirebaseAfterSignOut()", ask(503, 0, null));
		assertNull(FirebaseAuth.getInstance().getCurrentUser());

		NativeSide.calls.clear();
		// The same email with arg1 0 gives the engine the same two calls.
		ask(501, 0, args(email, "secret1"));
		waitFor(() -> NativeSide.calls.contains("nativeFirebaseAfterSignIn()"));
		assertEquals(List.of("nativeFirebaseCreateUser()", "nativeFirebaseAfterSignIn()"), NativeSide.calls);
		assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());

		// A wrong password is answered with the email and the password it was given.
		assertEquals("nativeFirebaseWrongPassword(" + email + ", wrong1)", ask(501, 1, args(email, "wrong1")));
	}

	@Test
	public void socialLoginSignsInLinksAndSwitches() throws Exception {
		// not signed in: the social account gets a user of its own
		Strikers1945iii.setFacebookLogin("fb-" + run, "fb-" + run);
		assertEquals("nativeFirebaseAfterSignIn()", ask(502, 0, null));
		FirebaseUser social = FirebaseAuth.getInstance().getCurrentUser();
		// signed in with it already: done at once
		idle();
		assertEquals("nativeFirebaseAfterSignIn()", ask(502, 0, null));
		assertSame(social, FirebaseAuth.getInstance().getCurrentUser());

		// an email user links a new social account
		ask(503, 0, null);
		ask(501, 0, args("link-" + run + "@example.com", "secret1"));
		// Waits for the newest call, since the list was not cleared.
		waitFor(() -> NativeSide.calls.get(NativeSide.calls.size() - 1).equals("nativeFirebaseAfterSignIn()"));
		FirebaseUser emailUser = FirebaseAuth.getInstance().getCurrentUser();
		Strikers1945iii.setFacebookLogin("fb2-" + run, "fb2-" + run);
		assertEquals("nativeFirebaseAfterSignIn()", ask(502, 0, null));
		// The new social account is now one of the email user's providers.
		assertTrue(emailUser.getProviderData().stream().map(UserInfo::getUid).anyMatch(("fb2-" + run)::equals));

		// the first social account belongs to another user: sign in as that user instead
		Strikers1945iii.setFacebookLogin("fb-" + run, "fb-" + run);
		// fb- already has a user of its own, so the app switches to it instead of linking.
		assertEquals("nativeFirebaseAfterSignIn()", ask(502, 0, null));
		assertSame(social, FirebaseAuth.getInstance().getCurrentUser());

		// signed in with one social account, logged in with a new one: the new one gets its own user
		idle();
		Strikers1945iii.setFacebookLogin("fb3-" + run, "fb3-" + run);
		assertEquals("nativeFirebaseAfterSignIn()", ask(502, 0, null));
		FirebaseUser switched = FirebaseAuth.getInstance().getCurrentUser();
		// A different user object, and fb3 is not linked to the old one.
		assertNotSame(social, switched);
		assertTrue(switched.getProviderData().stream().map(UserInfo::getUid).anyMatch(("fb3-" + run)::equals));
		assertTrue(social.getProviderData().stream().map(UserInfo::getUid).noneMatch(("fb3-" + run)::equals));
	}

	@Test
	public void databaseWritesReadsCountsAndRanks() throws Exception {
		// Every path sits under run, so each run writes its own tree.
		String user = run + "/users/u1";
		// The answer echoes arg1 as the request number.
		assertEquals("nativeFirebaseWriteSuccess(7)", ask(511, 7, args(user, "{\"name\":\"kim\",\"sc\":5}")));
		assertEquals("nativeFirebaseWriteSuccess(8)", ask(512, 8, args(user, "{\"sc\":9}")));
		// 512 merges: name stays kim while sc becomes 9.
		JSONObject read = json(ask(515, 3, args(user, 11L)));
		assertEquals("kim", read.getString("name"));
		assertEquals(9, read.getInt("sc"));
		// A leaf is read bare: the value 9, then arg1 and the number passed with the path.
		assertEquals("nativeFirebaseReadValue(9, 3, 12)", ask(515, 3, args(user + "/sc", 12L)));
		send(592, args(run + "/text", "hello"));
		assertEquals("nativeFirebaseReadValue(hello, 3, 0)", ask(515, 3, args(run + "/text", 0L)));
		send(513, run + "/text");
		// A deleted path reads as an empty value.
		assertEquals("nativeFirebaseReadValue(, 3, 0)", ask(515, 3, args(run + "/text", 0L)));
		assertEquals("nativeFirebaseWriteSuccess(1)", ask(511, 1, args(run + "/mailbox", "{\"m1\":{\"gold\":10}}")));
		assertTrue(ask(515, 107, args(run + "/mailbox", 0L)).contains("gold"));
		// 107 reads and removes, so the second read finds the mailbox empty.
		assertEquals("nativeFirebaseReadValue(, 107, 0)", ask(515, 107, args(run + "/mailbox", 0L)));

		ask(511, 1, args(run + "/count", "{\"cnt\":1}"));
		// 514 adds one to cnt on each call: 1 becomes 2, then 3.
		assertEquals(2, json(ask(514, 5, run + "/count")).getInt("cnt"));
		assertEquals(3, json(ask(514, 5, run + "/count")).getInt("cnt"));

		StringBuilder board = new StringBuilder("{");
		// 25 users, u01 to u25, each with sc equal to its number.
		for (int i = 1; i <= 25; i++) board.append(i > 1 ? "," : "").append(String.format("\"u%02d\":{\"sc\":%d}", i, i));
		ask(511, 1, args(run + "/rank", board.append("}").toString()));
		// The top 20 by sc are u06 to u25, so u01 to u05 drop out.
		JSONObject top = json(askRead(516, 6, 2, run + "/rank"));
		assertEquals(20, top.length());
		assertFalse(top.has("u05"));
		assertTrue(top.has("u06") && top.has("u25"));
		// 517 reads the whole board, all 25 entries.
		assertEquals(25, json(ask(517, 6, run + "/rank")).length());
		JSONObject mine = json(askRead(518, 6, 10, run + "/rank"));
		assertEquals(9, mine.length()); // sc <= 10, and of the 10s only keys up to "sc"
		assertTrue(mine.has("u01") && mine.has("u09"));

		StringBuilder parts = new StringBuilder("{");
		// Keys "1" to "12", holding the texts p1 to p12.
		for (int i = 1; i <= 12; i++) parts.append(i > 1 ? "," : "").append("\"").append(i).append("\":\"p").append(i).append("\"");
		ask(511, 1, args(run + "/parts", parts.append("}").toString()));
		// 2 to 10 inclusive gives nine keys, with "11" and "12" left out.
		JSONObject range = json(ask(519, 6, args(run + "/parts", 2, 10)));
		assertEquals(9, range.length());
		assertTrue(range.has("2") && range.has("10") && !range.has("11"));

		String time = ask(550, 0, null);
		// The number between the parentheses is the time in milliseconds.
		double now = Double.parseDouble(time.substring(time.indexOf('(') + 1, time.indexOf(')')));
		// the app's clock is the host's (Robolectric's) clock; the in-process server has no offset
		assertEquals(ShadowSystem.currentTimeMillis(), now, 1000);
	}

	@Test
	public void mailsAreReadFromEachBox() throws Exception {
		// Signed in by email, so the firebase box below is keyed by this user's uid.
		ask(501, 0, args("mail-" + run + "@example.com", "secret1"));
		waitFor(() -> NativeSide.calls.contains("nativeFirebaseAfterSignIn()"));
		// The facebook box is keyed by this social id.
		Strikers1945iii.setFacebookLogin("fbm-" + run, "fbm-" + run);
		ask(511, 1, args("mails/firebase/" + uid(), "{\"a\":{\"gold\":1}}"));
		ask(511, 1, args("mails/whole", "{\"w\":{\"gold\":2}}"));
		ask(511, 1, args("mails/facebook/fbm-" + run, "{\"f\":{\"gold\":3}}"));
		NativeSide.calls.clear();
		// 521 reads all three boxes. The three answers are checked with contains, so their order
		// does not matter.
		Strikers1945iii.getAppFirebase().sendMessage(Message.obtain(null, 521));
		waitFor(() -> NativeSide.calls.size() == 3);
		// The last number tells the boxes apart: 2 for the uid box, 4 for mails/whole, 3 for the
		// facebook box.
		assertTrue(NativeSide.calls.contains("nativeFirebaseReadValue({\"a\":{\"gold\":1}}, 1, 2)"));
		assertTrue(NativeSide.calls.contains("nativeFirebaseReadValue({\"w\":{\"gold\":2}}, 1, 4)"));
		assertTrue(NativeSide.calls.contains("nativeFirebaseReadValue({\"f\":{\"gold\":3}}, 1, 3)"));
		// the personal boxes are emptied, the shared one stays
		assertEquals("nativeFirebaseReadValue(, 3, 0)", ask(515, 3, args("mails/firebase/" + uid(), 0L)));
		assertTrue(ask(515, 3, args("mails/whole", 0L)).contains("gold"));
	}

	@Test
	public void analyticsEventAndUserProperty() throws Exception {
		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(game);
		// 561 logs the event named by obj, with arg1 as its stage parameter.
		Strikers1945iii.getAppFirebase().sendMessage(Message.obtain(null, 561, 4, 0, "stage_clear"));
		send(562, args("plane", "p38"));
		assertTrue(analytics.events.contains("stage_clear {stage=4}"));
		assertEquals("p38", analytics.userProperties.get("plane"));
	}

	@Test
	public void editorSignsInAndReadsLastEntry() throws Exception {
		String email = "editor-" + run + "@example.com";
		ask(501, 0, args(email, "secret1"));
		waitFor(() -> NativeSide.calls.contains("nativeFirebaseAfterSignIn()"));
		// 591 signs in a second time, as editor, with the same account.
		assertEquals("nativeFirebaseEditorSignIn()", ask(591, 0, args(email, "secret1")));
		assertEquals("nativeFirebaseEditorFailed(로그인에 실패하였습니다.)", ask(591, 0, args(email, "wrong1")));
		ask(511, 1, args(run + "/notice", "{\"n1\":\"old\",\"n2\":\"new\"}"));
		// 593 answers with only the last entry under the path, n2.
		assertEquals("nativeFirebaseEditorReadString({\"n2\":\"new\"}, 4)", ask(593, 4, run + "/notice"));
	}

	@Test
	public void cloudSaveUploadsRefusesDownloadsAndMarks() throws Exception {
		String path = "saves/" + run;
		// 602 succeeds on a new path and fails with true once a save exists; 601 writes either
		// way.
		assertEquals("nativeFirebaseUploadStorageSuccess(2)", ask(602, 2, args(path, "{\"stage\":3}")));
		assertEquals("nativeFirebaseUploadStorageFailed(2, true)", ask(602, 2, args(path, "{\"stage\":4}")));
		assertEquals("nativeFirebaseUploadStorageSuccess(1)", ask(601, 1, args(path, "{\"stage\":5}")));
		assertEquals("nativeFirebaseDnloadStorageSuccess(" + path + ", {\"stage\":5}, 3)", ask(603, 3, path));
		// After 604 marks the save "syncing", downloads fail with false and 602 uploads again.
		send(604, args(path, "syncing"));
		assertEquals("nativeFirebaseDnloadStorageFailed(3, false)", ask(603, 3, path));
		assertEquals("nativeFirebaseUploadStorageSuccess(2)", ask(602, 2, args(path, "{\"stage\":6}")));
		// A path that was never saved also fails with false.
		assertEquals("nativeFirebaseDnloadStorageFailed(3, false)", ask(603, 3, "saves/none-" + run));
		// 10241 is one past 10 × 1024. 601 accepts it, but the download then fails with true.
		assertEquals("nativeFirebaseUploadStorageSuccess(1)", ask(601, 1, args(path, "x".repeat(10241))));
		assertEquals("nativeFirebaseDnloadStorageFailed(3, true)", ask(603, 3, path));
	}

	@Test
	public void watchersReportUnansweredRequestsWhileOffline() throws Exception {
		ask(511, 1, args(run + "/w", "{\"v\":1}"));
		// While offline, neither request below gets an answer until the watchers fire.
		FirebaseDatabase.getInstance().goOffline();
		idle();
		NativeSide.calls.clear();
		Strikers1945iii.getAppFirebase().sendMessage(Message.obtain(null, 515, 9, 0, args(run + "/w", 4L)));
		Strikers1945iii.getAppFirebase().sendMessage(Message.obtain(null, 511, 8, 0, args(run + "/w", "{\"v\":2}")));
		idle();
		// The test allows 5.5 seconds for both watchers to report.
		Thread.sleep(5500);
		waitFor(() -> NativeSide.calls.size() == 2);
		// A read failure echoes both numbers, 9 and 4.
		assertTrue(NativeSide.calls.contains("nativeFirebaseReadFailed(9, 4)"));
		assertTrue(NativeSide.calls.contains("nativeFirebaseWriteFailed(8, -25)"));

		// connected again: the cancelled write never lands, and the answer comes before any watcher
		FirebaseDatabase.getInstance().goOnline();
		idle();
		NativeSide.calls.clear();
		// Back online, the write made while offline is gone and v is still 1.
		assertEquals(1, json(ask(515, 9, args(run + "/w", 4L))).getInt("v"));
		Thread.sleep(5500);
		idle();
		// Only the read's answer arrives; no watcher reports after it.
		assertEquals(1, NativeSide.calls.size());
	}
}
