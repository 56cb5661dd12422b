package com.evvolia.utils;

import static org.junit.Assert.*;

import android.content.Intent;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.GamesServer;
import com.google.android.gms.games.LeaderboardsClient;

import java.util.List;

import org.cocos2dx.lib.NativeSide;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameSignInTest extends GameTestBase {
	private static final String PLAYER = "player:alice@example.com";

	@Test
	public void parkedScoreReplaysAfterSignInAndSilentSignInFollows() {
		// nobody signed in on this device yet: the silent sign-in at start fails
		assertTrue(NativeSide.calls.contains("nativeLeaveSignIn(, -1)"));
		NativeUtils.submitScore("board1", 500);
		// Without a signed-in player the score is parked under SUBMIT_SCORE and the sign-in screen
		// is started.
		assertEquals(UtilActivity.SUBMIT_SCORE, game.valueKey);
		NativeSide.calls.clear();
		signInScreenAnswers("alice@example.com");
		// The screen's sign-in reports the account and code 1 with an empty player id. The parked
		// score is then sent, its leaderboard shown and valueKey cleared to 0.
		assertEquals(List.of("nativeAccountName(alice@example.com)", "nativeLeaveSignIn(, 1)"), NativeSide.calls);
		assertEquals(Long.valueOf(500), GamesServer.scores.get(PLAYER + "/board1"));
		Intent shown = nextForResult().intent;
		assertEquals("board1", shown.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID));
		assertEquals(0, game.valueKey);

		// the next start signs in silently with the kept account and the player id
		NativeSide.calls.clear();
		// Resuming triggers the silent sign-in, which reports code 0 and the player id.
		controller.pause().resume();
		idle();
		assertEquals(List.of("nativeAccountName(alice@example.com)", "nativeLeaveSignIn(" + PLAYER + ", 0)"), NativeSide.calls);

		game.signOutGooglePlay();
		idle();
		assertFalse(game.getSignedIn());
		NativeSide.calls.clear();
		controller.pause().resume();
		idle();
		// After sign-out the silent sign-in on resume fails with -1.
		assertEquals(List.of("nativeLeaveSignIn(, -1)"), NativeSide.calls);
	}

	@Test
	public void cancelledSignInDropsTheParkedAction() {
		NativeUtils.unlockAchievement("ach1");
		assertEquals(UtilActivity.UNLOCK_ACHIEVEMENT, game.valueKey);
		NativeSide.calls.clear();
		// A cancelled sign-in reports -1, clears the parked action and never sends the unlock.
		signInScreenAnswers(null);
		assertEquals(List.of("nativeLeaveSignIn(, -1)"), NativeSide.calls);
		assertEquals(0, game.valueKey);
		assertFalse(game.getSignedIn());
		assertTrue(GamesServer.unlocked.isEmpty());
	}

	@Test
	public void scoresGoToLeaderboardsWhichShow() {
		signIn();
		NativeUtils.submitScore("board1", 300);
		NativeUtils.submitScore("board1", 200);
		// A lower score does not replace a higher one: 200 after 300 leaves 300.
		assertEquals(Long.valueOf(300), GamesServer.scores.get(PLAYER + "/board1"));
		NativeUtils.showLeaderboard("board2");
		idle();
		assertEquals("board2", nextForResult().intent.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID));
		NativeUtils.showLeaderboards();
		idle();
		assertEquals(LeaderboardsClient.ACTION_SHOW_ALL_LEADERBOARDS, nextForResult().intent.getAction());
	}

	@Test
	public void achievementsUnlockIncrementAndShow() {
		signIn();
		NativeUtils.unlockAchievement("first_win");
		NativeUtils.incrementAchievement("hundred_kills", 2);
		NativeUtils.incrementAchievement("hundred_kills", 3);
		assertEquals(List.of(PLAYER + "/first_win"), GamesServer.unlocked);
		// Increments add up on the server: 2 + 3 = 5 steps.
		assertEquals(Integer.valueOf(5), GamesServer.achievementSteps.get(PLAYER + "/hundred_kills"));
		NativeUtils.showAchievements();
		idle();
		assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, nextForResult().intent.getAction());
	}
}
